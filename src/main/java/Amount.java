/*
 * Holds a timestamp as six signed bytes with a two-digit year. It can be built from the current
 * clock or from a day.month.year string, formatted as DD.MM.YY and hh:mm:ss, and stored as six raw
 * bytes. writeTo and readFrom share the order year, month, day, hour, minute, second, so a record
 * written by one reads back through the other. A null timestamp is written as the all-zero EMPTY
 * record, and readFrom turns such a record back into null, so callers of both must expect null.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

// Timestamp stored as two-digit year, month, day, hour, minute and second.
public final class Amount {

    private static final byte[] DAY_IN_MONTH = {
            31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
    };
    private static final byte[] DAY_IN_LEAP_MONTH = {
            31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
    };
    /**
     * These are the ranges isValid accepts: day 1..31, month 1..12, hour 0..23, minute and second
     * 0..59.
     */
    public byte day, month, hour, minute, second;
    /**
     * Holds the last two digits of the year, 0..99 from now() and today(); 2024 is stored as 24.
     */
    public byte year;
    /**
     * All-zero sentinel: writeTo writes it in place of a null timestamp, and readFrom maps it back
     * to null, so it never comes back as a real date.
     */
    public static final Amount EMPTY = new Amount((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);

    private Amount() {
    }

    private Amount(byte year, byte month, byte day, byte hour, byte minute, byte second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public static Amount now() {
        Amount date = new Amount();
        Calendar c = Calendar.getInstance();
        date.year = (byte) (c.get(Calendar.YEAR) % 100);
        // Calendar months count from zero, so March (2) is stored as 3.
        date.month = (byte) (c.get(Calendar.MONTH) + 1);
        date.day = (byte) c.get(Calendar.DAY_OF_MONTH);
        date.hour = (byte) c.get(Calendar.HOUR_OF_DAY);
        date.minute = (byte) c.get(Calendar.MINUTE);
        date.second = (byte) c.get(Calendar.SECOND);
        return date;
    }

    /**
     * Gives the same date as now() with hour, minute and second set to zero, which is midnight of
     * the current day.
     */
    public static Amount today() {
        Amount date = new Amount();
        Calendar c = Calendar.getInstance();
        date.year = (byte) (c.get(Calendar.YEAR) % 100);
        date.month = (byte) (c.get(Calendar.MONTH) + 1);
        date.day = (byte) c.get(Calendar.DAY_OF_MONTH);
        date.hour = 0;
        date.minute = 0;
        date.second = 0;
        return date;
    }

    /**
     * Compares all six fields; readFrom uses it to detect the EMPTY record.
     */
    private boolean sameAs(Amount date) {
        if (date.year != year ||
                date.month != month ||
                date.day != day ||
                date.hour != hour ||
                date.minute != minute ||
                date.second != second) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Ignores the time fields, so values from now() and today() taken on the same day match; a
     * null argument gives false.
     */
    public final boolean sameDate(Amount date) {
        if (date == null) {
            return false;
        } else {
            return (date.year == year &&
                    date.month == month &&
                    date.day == day);
        }
    }

    /**
     * Orders by year, then month, then day, and returns -1, 0 or 1. The argument must be non-null
     * because its fields are read directly. Years compare as stored two-digit values, so 24 is
     * after 23.
     */
    public final int compareDate(Amount date) {
        if (year > date.year) {
            return 1;
        } else if (year < date.year) {
            return -1;
        } else if (month > date.month) {
            return 1;
        } else if (month < date.month) {
            return -1;
        } else if (day > date.day) {
            return 1;
        } else if (day < date.day) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Pads each field to two digits: day 5, month 3, year 7 give "05.03.07".
     */
    public final String formatDate() {
        StringBuffer buffer = new StringBuffer();
        if (day < 10) {
            buffer.append('0');
        }
        buffer.append(day);
        buffer.append('.');
        if (month < 10) {
            buffer.append('0');
        }
        buffer.append(month);
        buffer.append('.');
        if (year < 10) {
            buffer.append('0');
        }
        buffer.append(year);
        return buffer.toString();
    }

    private String formatTime() {
        StringBuffer buffer = new StringBuffer();
        if (hour < 10) {
            buffer.append('0');
        }
        buffer.append(hour);
        buffer.append(':');
        if (minute < 10) {
            buffer.append('0');
        }
        buffer.append(minute);
        buffer.append(':');
        if (second < 10) {
            buffer.append('0');
        }
        buffer.append(second);
        return buffer.toString();
    }

    /**
     * Joins the date and time with one space, e.g. "05.03.07 14:09:00".
     */
    public final String formatDateTime() {
        return new StringBuffer().append(formatDate()).append(" ").append(formatTime()).toString();
    }

    public static Amount parseDate(String s) throws NumberFormatException {
        int year, month, day;
        try {
            int index = 0, next;

            // A missing dot makes indexOf return -1 and substring throw; the catch turns that, and
            // any parse error, into a NumberFormatException with the format message.
            next = s.indexOf('.', index);
            day = Integer.parseInt(s.substring(index, next));

            index = next + 1;
            next = s.indexOf('.', index);
            month = Integer.parseInt(s.substring(index, next));

            index = next + 1;
            next = s.length();
            year = Integer.parseInt(s.substring(index, next));

            // Four-digit years keep their last two digits: "5.3.2024" gives day 5, month 3, year
            // 24.
            if (year > 100) year %= 100;
        } catch (Exception e) {
            throw new NumberFormatException("Неверный формат даты, требуется ДД.ММ.ГГ");
        }

        // The day must be 1..31 and the month 1..12, and a negative year such as in "1.1.-5" is
        // rejected; the time fields are set to zero.
        if (day < 1 || day > 31 || month < 1 || month > 12 || year < 0) {
            throw new NumberFormatException("Неверно указана дата");
        }
        return new Amount((byte) year, (byte) month, (byte) day, (byte) 0, (byte) 0, (byte) 0);
    }

    /**
     * Year 0 (2000) passes, as parseDate and now() give it; the all-zero record is EMPTY.
     */
    private boolean isValid() {
        if (second < 0 || second >= 60 ||
                minute < 0 || minute >= 60 ||
                hour < 0 || hour >= 24 ||
                day <= 0 || day >= 32 ||
                month <= 0 || month >= 13 ||
                year < 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Writes six single bytes in field order; OutputStream.write keeps only the low eight bits of
     * each value.
     */
    public static void writeTo(OutputStream stream, Amount date) throws IOException {
        if (date == null) date = EMPTY;

        stream.write(date.year);
        stream.write(date.month);
        stream.write(date.day);
        stream.write(date.hour);
        stream.write(date.minute);
        stream.write(date.second);

    }

    /**
     * Reads exactly six bytes; a stream that ends early throws EOFException before any validation.
     */
    public static Amount readFrom(InputStream stream) throws IOException {
        Amount date = new Amount();

        for (int i = 0, n; i < 6; ++i) {
            n = stream.read();
            if (n < 0) throw new EOFException();

            switch (i) {
                case 0:
                    // The read value 0..255 is cast to byte, so values above 127 become negative
                    // and then fail isValid.
                    date.year = (byte) n;
                    break;
                case 1:
                    date.month = (byte) n;
                    break;
                case 2:
                    date.day = (byte) n;
                    break;
                case 3:
                    date.hour = (byte) n;
                    break;
                case 4:
                    date.minute = (byte) n;
                    break;
                case 5:
                    date.second = (byte) n;
                    break;
            }
        }

        // an all-zero record stands for a missing timestamp
        if (date.sameAs(EMPTY)) {
            return null;
        } else if (!date.isValid()) {
            throw new IOException("Timestamp corrupted");
        } else {
            return date;
        }
    }
}
