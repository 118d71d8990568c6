/*
 * Models one operation on a product as a record that moves through thirteen states, from intake
 * through processing to completion, rejection, cancellation or refund. The state byte is the index
 * into STATE_NAMES, STATE_COLORS and STATE_IMAGES, and getTitle, getIcon and getColor use those
 * tables for list display. nextState maps a numeric result code to the state the record should
 * take next, and the isActive, isEditable and isFinished checks read the current state. toBytes
 * and the (int, byte[]) constructor form a matched writer and reader for storage. toShortBytes
 * writes a shorter form with a status code in place of the state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class OperationRecord implements ListItem {

    /**
     * Display names indexed by the state byte 0..12, in the order of the STATE_ constants; a state
     * outside that range throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] STATE_NAMES = {
            "Принятая.",
            "Обрабатывается ОС.",
            "Обрабатывается ОС.",
            "Обрабатывается ОС.",
            "Отклоненная.",
            "Исполненная.",
            "Деньги возвращены.",
            "Деньги возвращены.",
            "Обрабатывается ОС.",
            "Отложенная.",
            "Отмененная",
            "Проверяется Провайдером",
            "Исполняется Провайдером"
    };

    /**
     * Each pair is {background, foreground}, because getColor picks index 1 when asked for the
     * foreground.
     */
    public static final int[] WHITE_COLORS = {0xFFFFFF, 0xFFFFFF};
    public static final int[] ACTIVE_COLORS = {0x71FF71, 0x00ff00};
    public static final int[] ERROR_COLORS = {0xFF8D8D, 0xFF1C1C};

    /**
     * Has one row per state, indexed like STATE_NAMES.
     */
    public static final int[][] STATE_COLORS = {
            WHITE_COLORS,
            ACTIVE_COLORS,
            ACTIVE_COLORS,
            ACTIVE_COLORS,
            ERROR_COLORS,
            ACTIVE_COLORS,
            ACTIVE_COLORS,
            ACTIVE_COLORS,
            ACTIVE_COLORS,
            ERROR_COLORS,
            ERROR_COLORS,
            ACTIVE_COLORS,
            ACTIVE_COLORS,
    };

    /**
     * Filled by the static block; it stays null if the image cannot be loaded before the array is
     * assigned, and getIcon then returns null.
     */
    public static Image[] STATE_IMAGES = null;

    static {
        int[] warnColors = {0xFFCC00, 0xFFCC00};
        int[] markColors = {0xEECC00, 0xDDDDDD, 0x99FF99, 0xFF9999};
        int[] markSelectedColors = {0xFFEE00, 0xEEEEEE, 0x33FF33, 0xFF3333};
        try {
            Image i = Image.createImage("/state.png");

            // the strip holds square icons side by side
            int n = i.getHeight();
            // The icon size is the strip height, so a 112x16 strip yields 7 icons of 16x16.
            Image[] images = new Image[i.getWidth() / n];

            for (int j = 0, x = 0; j < images.length; ++j, x += n) {
                images[j] = Image.createImage(i, x, 0, n, n, 0);
            }

            STATE_IMAGES = new Image[13];
            // Maps each state to an icon in the strip, so several states share one icon; index 6
            // is the highest used, so the strip needs at least 7 icons.
            int[] index = {0, 1, 1, 1, 4, 3, 5, 5, 1, 6, 2, 1, 1};

            for (int j = 0; j < 13; ++j) {
                STATE_IMAGES[j] = images[index[j]];
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static String stateName(byte state) {
        return STATE_NAMES[state];
    }

    public final String getStateName() {
        return stateName(this.state);
    }

    public final int getStateGroup() {
        return stateGroup(this.state);
    }

    /**
     * Group 0 is incoming, 1 is the processing and checking states, 2 is postponed, and 3 is
     * everything else: fatal, completed, both refund states and cancelled.
     */
    private static int stateGroup(byte state) {
        switch (state) {
            case STATE_INCOMING:
                return 0;
            case STATE_COMPUTE_PROCESS:
            case STATE_PENDING_PROCESS:
            case STATE_DELIVERY_PROCESS:
            case STATE_REFUND_CHECK:
            case STATE_PROBLEM_CHECK:
            case STATE_PROBLEM_PROCESS:
                return 1;
            case STATE_POSTPONED:
                return 2;
            default:
                return 3;
        }
    }

    /**
     * These values are table indices and are also written to storage, so renumbering them would
     * break stored records and every lookup.
     */
    public static final byte STATE_INCOMING = 0;
    public static final byte STATE_COMPUTE_PROCESS = 1;
    public static final byte STATE_PENDING_PROCESS = 2;
    public static final byte STATE_DELIVERY_PROCESS = 3;
    public static final byte STATE_FATAL = 4;
    public static final byte STATE_COMPLETED = 5;
    public static final byte STATE_REFUND = 6;
    public static final byte STATE_REFUND_ASYNC = 7;
    public static final byte STATE_REFUND_CHECK = 8;
    public static final byte STATE_POSTPONED = 9;
    public static final byte STATE_CANCELLED = 10;
    public static final byte STATE_PROBLEM_CHECK = 11;
    public static final byte STATE_PROBLEM_PROCESS = 12;

    /**
     * Not written by toBytes; it is supplied separately to the byte-array constructor.
     */
    public transient int id = 0;

    public long createdAt;
    public byte state;
    public String[] params;
    public int productId;
    /**
     * Set to 0x01 by the constructor for periodic products with equal start and end values;
     * otherwise it is 0.
     */
    public long flag;
    public long amount, netAmount;

    /**
     * May be null; toBytes writes a null date as the all-zero record, and reading it back gives
     * null again.
     */
    public Amount startDate, endDate, paidDate;

    /**
     * -1 means no code; hasCode is true only for values of 0 or more.
     */
    public short code;
    public long deadline;
    public String comment, note;


    /**
     * Takes the parameters and amount from the stored record, so the same pricing rules apply as
     * for a new record.
     */
    public OperationRecord(Product product, StoredRecord record) {
        this(
                product,
                record.params,
                record.amount
        );
    }

    /**
     * A new record starts as INCOMING with code -1 (none, see hasCode). With equal start and end
     * values, the product price is the net amount and the given amount is ignored. Otherwise the
     * given amount includes tax and the net amount is derived from it.
     */
    public OperationRecord(Product product, String[] params, long amount) {
        this.state = STATE_INCOMING;
        this.code = -1;
        this.createdAt = System.currentTimeMillis();
        this.endDate = null;
        this.paidDate = null;

        productId = product.id;
        this.params = params;
        this.flag = 0;

        if (product.hasSameValues()) {
            netAmount = product.startValue;
            this.amount = product.addTax(this.netAmount);
            if (product.isPeriodic()) this.flag = 0x01;
        } else {
            this.amount = amount;
            this.netAmount = product.stripTax(amount);
        }
    }

    /**
     * Leaves every field at its default, for callers that fill the fields themselves.
     */
    public OperationRecord() {
    }

    public final boolean hasCode() {
        if (code >= 0) return true;
        else return false;
    }

    /**
     * The field order here is the storage format read by the (int, byte[]) constructor. Null
     * params are written as a count of 0, and null comment or note as an empty string, so both
     * read back as null.
     */
    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);

        stream.write(state);
        stream.writeLong(createdAt);
        stream.writeInt(productId);
        stream.writeLong(amount);
        stream.writeLong(netAmount);
        stream.writeLong(flag);

        if (params == null) stream.writeByte(0);
        else {
            stream.writeByte(params.length);
            for (int i = 0; i < params.length; ++i) {
                stream.writeUTF(params[i]);
            }
        }

        stream.writeShort(code);
        stream.writeLong(deadline);
        stream.writeUTF(comment == null ? "" : comment);
        stream.writeUTF(note == null ? "" : note);

        Amount.writeTo(stream, startDate);
        Amount.writeTo(stream, endDate);
        Amount.writeTo(stream, paidDate);

        // Closing flushes the DataOutputStream into the buffer before its bytes are taken.
        stream.close();
        return buffer.toByteArray();
    }

    /**
     * Reads fields in exactly the order toBytes writes them; any change to one side must be made
     * in the other.
     */
    public OperationRecord(int id, byte[] data) throws IOException {
        this.id = id;

        int n;
        ByteArrayInputStream buffer = new ByteArrayInputStream(data);
        DataInputStream stream = new DataInputStream(buffer);

        state = stream.readByte();
        createdAt = stream.readLong();
        productId = stream.readInt();
        amount = stream.readLong();
        netAmount = stream.readLong();
        flag = stream.readLong();

        n = stream.readByte();
        if (n == 0) {
            params = null;
        } else {
            params = new String[n];
            for (int i = 0; i < params.length; ++i) {
                params[i] = stream.readUTF();
            }
        }

        code = stream.readShort();
        deadline = stream.readLong();
        comment = stream.readUTF();
        note = stream.readUTF();
        // Empty strings map back to null, matching how toBytes writes null texts.
        if (comment.length() == 0) comment = null;
        if (note.length() == 0) note = null;

        // Each call returns null for an all-zero date and throws IOException for an out-of-range
        // one.
        startDate = Amount.readFrom(stream);
        endDate = Amount.readFrom(stream);
        paidDate = Amount.readFrom(stream);
    }

    public final boolean isActive(boolean archive) {
        return checkActive(this.state, archive);
    }

    /**
     * Intake, processing, checking and REFUND states are active. POSTPONED is active only when
     * archive is false: when archive is true it falls through into default. Completed, fatal,
     * REFUND_ASYNC and cancelled are inactive.
     */
    private static boolean checkActive(byte state, boolean archive) {
        boolean active = true;

        switch (state) {
            case STATE_INCOMING:
            case STATE_COMPUTE_PROCESS:
            case STATE_PENDING_PROCESS:
            case STATE_DELIVERY_PROCESS:
            case STATE_REFUND:
            case STATE_REFUND_CHECK:
            case STATE_PROBLEM_CHECK:
            case STATE_PROBLEM_PROCESS:
                break;
            case STATE_POSTPONED:
                if (!archive) break;
            default:
                active = false;
                break;
        }
        return active;
    }

    /**
     * Only intake, compute, delivery, refund-check, postponed and problem-check states are
     * editable; pending, problem-process and all final states are not.
     */
    public final boolean isEditable() {
        boolean editable = false;

        switch (state) {
            case STATE_INCOMING:
            case STATE_COMPUTE_PROCESS:
            case STATE_DELIVERY_PROCESS:
            case STATE_REFUND_CHECK:
            case STATE_POSTPONED:
            case STATE_PROBLEM_CHECK:
                editable = true;
                break;
            default:
                editable = false;
                break;
        }

        return editable;
    }

    /**
     * True only for fatal and cancelled; isRejected gives the same answer.
     */
    public final boolean isFinished() {
        return (this.state == STATE_FATAL || this.state == STATE_CANCELLED);
    }

    public final boolean isRejected() {
        return isFinished();
    }


    // Maps a result code (grouped by thousands) to the state it moves this record into.
    public final byte nextState(short action) {
        byte n = this.state;
        // Integer division groups codes by thousands: 0..999 is group 0 and 2000..2999 is group 2.
        // Java truncates toward zero, so -500 also lands in group 0, while -1500 gives -1 and
        // keeps the state.
        switch (action / 1000) {
            case 0:
                // Success completes the record unless it is already completed, fatal, refunded or
                // cancelled.
                switch (this.state) {
                    default:
                        n = STATE_COMPLETED;
                        break;
                    case STATE_COMPLETED:
                    case STATE_FATAL:
                    case STATE_REFUND:
                    case STATE_REFUND_ASYNC:
                    case STATE_CANCELLED:
                        break;
                }
                break;
            case 1:
                switch (this.state) {
                    default:
                        // Exactly 1000 cancels and any other 1xxx code is fatal; a completed
                        // record is not in the hold list below, so it can still become fatal or
                        // cancelled.
                        n = (action == 1000 ? STATE_CANCELLED : STATE_FATAL);
                        break;
                    case STATE_FATAL:
                    case STATE_REFUND:
                    case STATE_REFUND_ASYNC:
                    case STATE_CANCELLED:
                        break;
                }
                break;
            case 2:
                switch (this.state) {
                    default:
                        // For example, 2001 on INCOMING gives POSTPONED, and 2500 on INCOMING
                        // gives REFUND_CHECK, while 2500 on COMPUTE_PROCESS leaves the state
                        // unchanged.
                        switch (action) {
                            case 2001:
                                n = STATE_POSTPONED;
                                break;
                            case 2002:
                                n = STATE_PROBLEM_PROCESS;
                                break;
                            case 2020:
                                n = STATE_PROBLEM_CHECK;
                                break;
                            default:
                                if (this.state == STATE_INCOMING) {
                                    n = STATE_REFUND_CHECK;
                                }
                        }
                        break;
                    case STATE_PENDING_PROCESS:
                    case STATE_FATAL:
                    case STATE_COMPLETED:
                    case STATE_REFUND:
                    case STATE_REFUND_ASYNC:
                    case STATE_CANCELLED:
                        break;
                }
                break;
            case 3:
                // 3xxx codes resume processing only from intake, refund check, postponed or
                // problem check.
                switch (this.state) {
                    case STATE_INCOMING:
                    case STATE_REFUND_CHECK:
                    case STATE_POSTPONED:
                    case STATE_PROBLEM_CHECK:
                        n = STATE_COMPUTE_PROCESS;
                        break;
                    default:
                        n = this.state;
                        break;
                }
                break;
            case 4:
                // 4xxx codes affect only REFUND, which moves to REFUND_ASYNC.
                switch (this.state) {
                    case STATE_REFUND:
                        n = STATE_REFUND_ASYNC;
                        break;
                    default:
                        n = this.state;
                        break;
                }
                break;
            default:
                n = this.state;
                break;
        }

        return n;
    }

    public final int getColor(boolean foreground) {
        return STATE_COLORS[this.state][foreground ? 1 : 0];
    }

    /**
     * The first parameter is the title, so params must be non-null and non-empty here.
     */
    public final String getTitle() {
        return params[0];
    }

    public final Image getIcon() {
        return (STATE_IMAGES == null ? null : STATE_IMAGES[this.state]);
    }

    /**
     * Writes a status code instead of the state: 2 for pending, 3 for delivery, 4 for refund and 1
     * for all other states. It is followed by the same leading fields as toBytes, ending with
     * params, without code, deadline, texts or dates.
     */
    public final byte[] toShortBytes() throws IOException {
        int n;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);

        switch (state) {
            case STATE_PENDING_PROCESS:
                n = 2;
                break;
            case STATE_DELIVERY_PROCESS:
                n = 3;
                break;
            case STATE_REFUND:
                n = 4;
                break;
            default:
                n = 1;
                break;
        }

        stream.writeByte(n);
        stream.writeLong(createdAt);
        stream.writeInt(productId);
        stream.writeLong(amount);
        stream.writeLong(netAmount);
        stream.writeLong(flag);

        if (params == null) stream.writeByte(0);
        else {
            stream.writeByte(params.length);
            for (int i = 0; i < params.length; ++i) {
                stream.writeUTF(params[i]);
            }
        }

        stream.close();
        return buffer.toByteArray();
    }
}
