/**
 * Converts between longs holding fixed-point numbers and decimal strings, where the lowest digits
 * of the long are the fraction.
 */
public final class Formatter {

    /**
     * Assumes two fraction digits: 5 is padded to "005" and becomes "0.05", and 12345 becomes
     * "123.45".
     */
    public static String formatFixed(long n) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(n);
        while (buffer.length() < 3) {
            buffer.insert(0, '0');
        }
        buffer.insert(buffer.length() - 2, '.');
        return buffer.toString();
    }

    public static String formatFixedDigits(long n, int digits) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(n);
        if (digits > 0) {
            while (buffer.length() < digits + 1) {
                buffer.insert(0, '0');
            }
            // With digits 3, the value 7 becomes "0007" and then "0.007"; digits of 0 or less
            // leave the plain number.
            buffer.insert(buffer.length() - digits, '.');
        }
        return buffer.toString();
    }

    // Parses a decimal string into a fixed-point value with the given number of fraction digits.
    public static long parseFixed(String s, int digits) throws NumberFormatException {
        long r;
        int exp, i;

        exp = s.length();
        if (exp == 0) throw new NumberFormatException("Поле не заполнено");

        exp = s.indexOf(".");

        if (exp >= 0) {
            r = (exp > 0 ? Long.parseLong(s.substring(0, exp)) : 0);

            // Trace "12.5" with 2 digits: the integer part 12 is scaled to 1200 here, then the
            // fraction "5" is scaled to 50 and added, giving 1250.
            for (i = 0; i < digits; ++i) r *= 10;
            // Any digits past the allowed precision must be zero: "1.230" passes with 2 digits,
            // but "1.234" throws.
            for (i = exp + 1 + digits; i < s.length(); ) {
                if (s.charAt(i++) != '0')
                    throw new NumberFormatException("Превышена допустимая точность числа(" + digits + ")");
            }

            if (exp + 1 < s.length()) {
                int n;
                long d;

                n = s.length() - exp - 1;

                if (n > digits) {
                    d = Long.parseLong(s.substring(exp + 1, exp + 1 + digits));
                } else {
                    d = Long.parseLong(s.substring(exp + 1, s.length()));
                    for (i = n; i < digits; ++i) d *= 10;
                }

                // the fraction takes the sign of the whole value, so "-0.50" gives -50
                r += (s.charAt(0) == '-') ? -d : d;
            }
        } else {
            r = Long.parseLong(s);
            for (i = 0; i < digits; ++i) r *= 10;
        }

        // Negative input is rejected only after parsing, so "-1" fails here.
        if (r < 0) throw new NumberFormatException("Требуется неотрицательное число");

        return r;
    }
}
