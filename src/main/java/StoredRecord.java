import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A single stored record: a name plus the fields copied from an
 * {@link OperationRecord}.
 *
 * <p>The store ID ({@link #storeId}) is passed in when the record is read
 * back and is not part of the serialized bytes.
 */
public final class StoredRecord implements ListItem {

    /** Record identifier in the underlying record store. */
    public int storeId;

    /** Display name. */
    public String name;

    /**
     * These fields are compared by matches() and copied by copyFrom().
     */
    public int productId;
    public long amount;
    public long netAmount;
    public String[] params;   // null when absent

    // -------------------------------------------------------------------------
    // Construction
    // -------------------------------------------------------------------------

    public StoredRecord() {}

    /**
     * The operator name becomes the display name; every other field comes from the record.
     */
    public StoredRecord(String operatorName, OperationRecord r) {
        name = operatorName;
        copyFrom(r);
    }

    /** Returns true when {@code other}'s fields and params match this record. */
    public final boolean matches(OperationRecord other) {
        if (productId != other.productId ||
            amount    != other.amount ||
            netAmount != other.netAmount)
            return false;

        // Both params arrays are compared element by element. Null elements equal only null
        // elements.
        if (params != null && other.params != null) {
            if (params.length != other.params.length) return false;
            for (int i = 0; i < params.length; i++) {
                String mine = params[i];
                if (mine == null ? other.params[i] != null : !mine.equals(other.params[i]))
                    return false;
            }
            return true;
        }

        // both null → equal; one null, other not → unequal
        return params == other.params;
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    public final void copyFrom(OperationRecord r) {
        // The params array reference is shared with the source record, not copied.
        params    = r.params;
        productId = r.productId;
        amount    = r.amount;
        netAmount = r.netAmount;
    }

    // -------------------------------------------------------------------------
    // Serialization
    // -------------------------------------------------------------------------

    public StoredRecord(int recordId, byte[] data) throws IOException {
        // The store ID comes from the caller and isn't part of the bytes.
        storeId = recordId;

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        name      = in.readUTF();
        productId = in.readInt();
        amount    = in.readLong();
        netAmount = in.readLong();

        // A count of 0 reads back as null. A record saved with an empty params array therefore
        // comes back with null params.
        int n = in.readByte();
        if (n == 0) {
            params = null;
        } else {
            params = new String[n];
            for (int i = 0; i < n; i++) params[i] = in.readUTF();
        }
    }

    /** Serialized form (everything except the store ID). */
    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream      out = new DataOutputStream(bos);

        // The field order here must match the reading constructor exactly: name, productId,
        // amount, netAmount, then count-prefixed params.
        out.writeUTF(name);
        out.writeInt(productId);
        out.writeLong(amount);
        out.writeLong(netAmount);

        if (params == null) {
            out.writeByte(0);
        } else {
            // Only the low 8 bits of the length are written, so the count occupies one byte.
            out.writeByte(params.length);
            for (int i = 0; i < params.length; i++) out.writeUTF(params[i]);
        }
        out.close();
        return bos.toByteArray();
    }

    // -------------------------------------------------------------------------
    // ListItem
    // -------------------------------------------------------------------------

    public final String getTitle()              { return name; }
    /**
     * Stored records use colour 0 and have no icon.
     */
    public final int    getColor(boolean sel)   { return 0; }
    public final Image  getIcon()               { return null; }
}
