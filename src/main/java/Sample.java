import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * One day's report: the count and the sum for each of the five kinds that
 * ResourceLoader.statusLabels names. The store ID is not part of the bytes.
 */
public abstract class Sample {
	public int storeId;

	/**The day*/
	public Amount day;

	/**
	 * Indexed by kind, and the constructor always reads exactly five.
	 */
	public int[] counts = new int[5];
	public long[] sums = new long[5];

	public Sample() {
	}

	/**
	 * Reads the bytes that toBytes writes: the day, then a short count and a long sum per kind.
	 */
	public Sample(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		day = Amount.readFrom(in);
		for (int i = 0; i < 5; ++i) {
			// A count is stored as a short, so it reads back within -32768..32767.
			counts[i] = in.readShort();
			sums[i] = in.readLong();
		}
	}

	public abstract byte[] toBytes() throws IOException;
}
