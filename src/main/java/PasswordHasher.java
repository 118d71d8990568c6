import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Password digests by SHA-256 (FIPS 180-4), since CLDC has no java.security. The stored check
 * value and the key that masks the stored keys are digests of the password under two different
 * purpose bytes, so one can't be had from the other.
 */
public final class PasswordHasher {

	/**
	 * One constant per round of the 64-round loop below, read as K[t].
	 */
	private static final int[] K = {
		0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
		0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
		0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
		0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
		0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
		0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
		0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
		0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
	};

	private PasswordHasher() {
	}

	/** The digest that is stored to check the password later. */
	public static byte[] hashPassword(String password) {
		return digest(1, password);
	}

	/** The digest that is XORed over the stored key bytes. */
	public static byte[] deriveKey(String password) {
		return digest(2, password);
	}

	/**
	 * The purpose byte comes first and writeUTF puts a two-byte length before the password, so the
	 * inputs for purposes 1 and 2 always differ.
	 */
	private static byte[] digest(int purpose, String password) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {
			out.writeByte(purpose);
			out.writeUTF(password);
			out.close();
		} catch (IOException e) {
			// a byte array stream doesn't fail
		}
		return sha256(bos.toByteArray());
	}

	static byte[] sha256(byte[] message) {
		int[] h = { 0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19 };
		// the message, a 1 bit, zeros, and the bit length in the last 8 bytes of a 64-byte block
		int blocks = (message.length + 9 + 63) / 64;
		// The message plus 9 fixed bytes, rounded up to whole blocks. 55 bytes give (55 + 72) / 64
		// = 1 block; 56 bytes need 2.
		byte[] padded = new byte[blocks * 64];
		System.arraycopy(message, 0, padded, 0, message.length);
		padded[message.length] = (byte) 0x80;
		// Kept as a long because 8 * length overflows an int for arrays over 256 MB.
		long bits = (long) message.length * 8;
		for (int i = 0; i < 8; i++) {
			// Big-endian, so the lowest byte of the length goes into the last byte.
			padded[padded.length - 1 - i] = (byte) (bits >>> (8 * i));
		}
		// Reused for every block; all 64 entries are rewritten each time.
		int[] w = new int[64];
		for (int block = 0; block < blocks; block++) {
			for (int t = 0; t < 16; t++) {
				int p = block * 64 + t * 4;
				// The & 0xFF stops a byte above 127 from sign-extending over the higher bytes.
				w[t] = (padded[p] & 0xFF) << 24 | (padded[p + 1] & 0xFF) << 16 | (padded[p + 2] & 0xFF) << 8
						| (padded[p + 3] & 0xFF);
			}
			for (int t = 16; t < 64; t++) {
				int s0 = rotr(w[t - 15], 7) ^ rotr(w[t - 15], 18) ^ (w[t - 15] >>> 3);
				int s1 = rotr(w[t - 2], 17) ^ rotr(w[t - 2], 19) ^ (w[t - 2] >>> 10);
				// Int additions wrap modulo 2^32, as the standard's additions do.
				w[t] = w[t - 16] + s0 + w[t - 7] + s1;
			}
			int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4], f = h[5], g = h[6], hh = h[7];
			for (int t = 0; t < 64; t++) {
				int t1 = hh + (rotr(e, 6) ^ rotr(e, 11) ^ rotr(e, 25)) + ((e & f) ^ (~e & g)) + K[t] + w[t];
				int t2 = (rotr(a, 2) ^ rotr(a, 13) ^ rotr(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
				hh = g;
				g = f;
				f = e;
				e = d + t1;
				d = c;
				c = b;
				b = a;
				a = t1 + t2;
			}
			h[0] += a;
			h[1] += b;
			h[2] += c;
			h[3] += d;
			h[4] += e;
			h[5] += f;
			h[6] += g;
			h[7] += hh;
		}
		byte[] out = new byte[32];
		for (int i = 0; i < 32; i++) {
			// Big-endian words. For example, i = 5 takes h[1] >>> 16.
			out[i] = (byte) (h[i >> 2] >>> (24 - 8 * (i & 3)));
		}
		return out;
	}

	private static int rotr(int x, int n) {
		return (x >>> n) | (x << (32 - n));
	}
}
