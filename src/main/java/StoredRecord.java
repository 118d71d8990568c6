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
    public int version;
    public long timestamp;
    public long checksum;
    public String[] extras;   // null when absent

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

    /** Returns true when {@code other}'s fields and extras match this record. */
    public final boolean matches(OperationRecord other) {
        if (version != other.ownerId ||
            timestamp != other.amount ||
            checksum  != other.fee)
            return false;

        // Both extras arrays are compared element by element. Null elements equal only null
        // elements.
        if (extras != null && other.params != null) {
            if (extras.length != other.params.length) return false;
            for (int i = 0; i < extras.length; i++) {
                String mine = extras[i];
                if (mine == null ? other.params[i] != null : !mine.equals(other.params[i]))
                    return false;
            }
            return true;
        }

        // both null → equal; one null, other not → unequal
        return extras == other.params;
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    public final void copyFrom(OperationRecord r) {
        // The extras array reference is shared with the source record, not copied.
        extras    = r.params;
        version   = r.ownerId;
        timestamp = r.amount;
        checksum  = r.fee;
    }

    // -------------------------------------------------------------------------
    // Serialization
    // -------------------------------------------------------------------------

    public StoredRecord(int recordId, byte[] data) throws IOException {
        // The store ID comes from the caller and isn't part of the bytes.
        storeId = recordId;

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        name      = in.readUTF();
        version   = in.readInt();
        timestamp = in.readLong();
        checksum  = in.readLong();

        // A count of 0 reads back as null. A record saved with an empty extras array therefore
        // comes back with null extras.
        int n = in.readByte();
        if (n == 0) {
            extras = null;
        } else {
            extras = new String[n];
            for (int i = 0; i < n; i++) extras[i] = in.readUTF();
        }
    }

    /** Serialized form (everything except the store ID). */
    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream      out = new DataOutputStream(bos);

        // The field order here must match the reading constructor exactly: name, version,
        // timestamp, checksum, then count-prefixed extras.
        out.writeUTF(name);
        out.writeInt(version);
        out.writeLong(timestamp);
        out.writeLong(checksum);

        if (extras == null) {
            out.writeByte(0);
        } else {
            // Only the low 8 bits of the length are written, so the count occupies one byte.
            out.writeByte(extras.length);
            for (int i = 0; i < extras.length; i++) out.writeUTF(extras[i]);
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
