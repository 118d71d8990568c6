import java.util.Random;

/**
 * Arbitrary-precision signed integer for CLDC, which has no java.math. Each member means what the
 * BigInteger member of the same name means, for the values that RsaKeyPair and PrimeChecker pass:
 * only subtract, and modInverse through it, make negative values. The value is a sign and a
 * magnitude of 32-bit words, least significant word first, with no leading zero words; the word
 * arithmetic is BigIntArrays's.
 */
public final class BigNum {

	/**
	 * valueOf and the constructor read no static field, so ONE, TWO and ZERO can be built in any
	 * order during class initialisation.
	 */
	public static final BigNum ONE = valueOf(1L);
	public static final BigNum TWO = valueOf(2L);
	private static final BigNum ZERO = valueOf(0L);

	/**-1, 0 or 1*/
	private final int sign;

	/**Magnitude words, least significant first; empty for zero*/
	private final int[] mag;

	/**
	 * Leading zero words are trimmed so each value has one form, and an empty magnitude always
	 * gets sign 0. When nothing is trimmed the given array becomes the magnitude itself, so every
	 * caller passes a fresh array or one that is never changed afterwards.
	 */
	private BigNum(int sign, int[] words) {
		int len = words.length;
		while (len > 0 && words[len - 1] == 0) {
			len--;
		}
		if (len != words.length) {
			int[] trimmed = new int[len];
			System.arraycopy(words, 0, trimmed, 0, len);
			words = trimmed;
		}
		this.mag = words;
		this.sign = (len == 0) ? 0 : sign;
	}

	/**
	 * Reads a big-endian two's-complement value; a set top bit makes it negative.
	 */
	public BigNum(byte[] value) {
		// An empty array gives sign 1 with no words, which the constructor turns into zero.
		this(toMagnitudeSign(value), toMagnitude(value));
	}

	/**
	 * A random value from 0 to 2^numBits - 1, each equally likely.
	 */
	public BigNum(int numBits, Random rnd) {
		this(1, randomWords(numBits, rnd));
	}

	private static int toMagnitudeSign(byte[] value) {
		return (value.length > 0 && value[0] < 0) ? -1 : 1;
	}

	private static int[] toMagnitude(byte[] value) {
		boolean negative = toMagnitudeSign(value) < 0;
		// Four bytes per word, rounded up: 5 bytes need 2 words.
		int[] words = new int[(value.length + 3) / 4];
		for (int i = 0; i < value.length; i++) {
			// Byte i counts from the least significant end and lands in word i / 4 at bit 8 * (i %
			// 4). For example, i = 5 goes to word 1, bit 8.
			int b = value[value.length - 1 - i] & 0xFF;
			words[i >> 2] |= (negative ? (~b & 0xFF) : b) << ((i & 3) << 3);
		}
		// For example, {(byte) 0x80} inverts to 0x7F and becomes 128, so the value is -128. The
		// inverted top byte is always below 0x80, so the carry never runs past the last word.
		if (negative) {
			// the magnitude of a negative value is its inverted bits plus one
			for (int i = 0; i < words.length && ++words[i] == 0; i++) {
				// carry on
			}
		}
		return words;
	}

	private static int[] randomWords(int numBits, Random rnd) {
		// Zero bits give no words, which is the value zero.
		int[] words = new int[(numBits + 31) / 32];
		for (int i = 0; i < words.length; i++) {
			words[i] = rnd.nextInt();
		}
		// This clears the unused high bits of the top word with an unsigned shift. For numBits =
		// 40 there are 2 words, extra = 24, and the top word keeps 8 random bits.
		int extra = words.length * 32 - numBits;
		if (extra > 0) {
			words[words.length - 1] >>>= extra;
		}
		return words;
	}

	/** A value from 0 up. */
	public static BigNum valueOf(long value) {
		// Low word first. valueOf(0) trims both words away and gets sign 0.
		return new BigNum(1, new int[] { (int) value, (int) (value >>> 32) });
	}

	// -------------------------------------------------------------------------
	// Conversion and inspection
	// -------------------------------------------------------------------------

	/**
	 * The shortest big-endian bytes of a value from 0 up, with a leading zero bit.
	 */
	public final byte[] toByteArray() {
		// bitLength / 8 + 1 bytes always leave the top bit clear. 255 has 8 bits and gives {0x00,
		// 0xFF}, 127 has 7 bits and gives {0x7F}, and zero gives {0x00}. Only the magnitude is
		// written.
		int byteLen = bitLength() / 8 + 1;
		byte[] out = new byte[byteLen];
		for (int i = 0; i < byteLen; i++) {
			int w = i >> 2;
			// Byte positions past the last word read as zero.
			int word = (w < mag.length) ? mag[w] : 0;
			out[byteLen - 1 - i] = (byte) (word >>> ((i & 3) << 3));
		}
		return out;
	}

	public final int intValue() {
		// These are the low 32 bits of the magnitude; the sign is not applied.
		return (mag.length == 0) ? 0 : mag[0];
	}

	public final int bitLength() {
		if (mag.length == 0) {
			return 0;
		}
		// the top word is unsigned here, where BigIntArrays.bitLength reads it as signed
		return 32 * mag.length - BigIntArrays.numberOfLeadingZeros(mag[mag.length - 1]);
	}

	public final int getLowestSetBit() {
		return BigIntArrays.lowestSetBitIndex(mag);
	}

	public final boolean isZero() {
		return sign == 0;
	}

	public final boolean isOne() {
		// With no leading zero words, a single word equal to 1 is the only form of one.
		return sign > 0 && mag.length == 1 && mag[0] == 1;
	}

	public final boolean equalTo(BigNum other) {
		return compareTo(other) == 0;
	}

	public final int compareTo(BigNum other) {
		// Differing signs decide the order alone, as -1 < 0 < 1.
		if (sign != other.sign) {
			return sign > other.sign ? 1 : -1;
		}
		return compareMagnitudes(mag, other.mag);
	}

	private static int compareMagnitudes(int[] a, int[] b) {
		return BigIntArrays.compareSized(a, a.length, b, b.length);
	}

	private boolean testBit(int n) {
		// n / 32 picks the word and n % 32 the bit, so n = 37 is word 1, bit 5. Bits beyond the
		// magnitude read as clear.
		int w = n >>> 5;
		return w < mag.length && (mag[w] & (1 << (n & 31))) != 0;
	}

	// -------------------------------------------------------------------------
	// Arithmetic
	// -------------------------------------------------------------------------

	private BigNum negate() {
		// This shares the magnitude array, which no member ever changes.
		return new BigNum(-sign, mag);
	}

	private BigNum add(BigNum other) {
		if (other.sign == 0) {
			return this;
		}
		if (sign == 0) {
			return other;
		}
		if (sign == other.sign) {
			return new BigNum(sign, addMagnitudes(mag, other.mag));
		}
		// With opposite signs the smaller magnitude comes off the larger one, and the result takes
		// the larger one's sign.
		int c = compareMagnitudes(mag, other.mag);
		if (c == 0) {
			return ZERO;
		}
		return c > 0 ? new BigNum(sign, subtractMagnitudes(mag, other.mag))
				: new BigNum(other.sign, subtractMagnitudes(other.mag, mag));
	}

	public final BigNum subtract(BigNum other) {
		return add(other.negate());
	}

	public static BigNum multiply(BigNum a, BigNum b) {
		if (a.sign == 0 || b.sign == 0) {
			return ZERO;
		}
		return new BigNum(a.sign * b.sign, multiplyMagnitudes(a.mag, b.mag));
	}

	/**
	 * Square-and-multiply over the exponent bits. Exponent 0 gives ONE. For 5 (binary 101) the
	 * result is x times x^4, and the last squaring is skipped.
	 */
	public final BigNum pow(int exponent) {
		BigNum result = ONE;
		BigNum square = this;
		while (exponent != 0) {
			if ((exponent & 1) != 0) {
				result = multiply(result, square);
			}
			exponent >>>= 1;
			if (exponent != 0) {
				square = multiply(square, square);
			}
		}
		return result;
	}

	/**
	 * The remainder from 0 to m - 1.
	 */
	public final BigNum mod(BigNum m) {
		// The magnitude remainder keeps this value's sign, and a negative one is moved up by m.
		// For -7 mod 5 the remainder -2 becomes 3. A zero remainder has sign 0 and is left as it
		// is.
		BigNum r = new BigNum(sign, divide(mag, m.mag, false));
		return (r.sign < 0) ? r.add(m) : r;
	}

	public final BigNum modPow(BigNum exponent, BigNum m) {
		BigNum base = mod(m);
		int bits = exponent.bitLength();
		// A sliding window over the exponent, never longer than the exponent itself.
		int window = Math.min(BigIntArrays.windowSizeFor(bits), bits);
		// oddPowers[k] holds base^(2k + 1). Window 3 gives 4 entries: base, base^3, base^5,
		// base^7.
		BigNum[] oddPowers = new BigNum[1 << (window - 1)];
		oddPowers[0] = base;
		if (oddPowers.length > 1) {
			BigNum square = multiply(base, base).mod(m);
			for (int i = 1; i < oddPowers.length; i++) {
				oddPowers[i] = multiply(oddPowers[i - 1], square).mod(m);
			}
		}
		BigNum result = ONE;
		for (int i = bits - 1; i >= 0;) {
			if (!exponent.testBit(i)) {
				result = multiply(result, result).mod(m);
				i--;
				continue;
			}
			// the longest run from bit i down that ends with a set bit
			int low = Math.max(i - window + 1, 0);
			while (!exponent.testBit(low)) {
				low++;
			}
			int value = 0;
			for (int j = i; j >= low; j--) {
				result = multiply(result, result).mod(m);
				value = (value << 1) | (exponent.testBit(j) ? 1 : 0);
			}
			// value ends in a set bit, so it is odd, and value >> 1 indexes base^value. For the
			// run 1101, result is squared 4 times and then multiplied by oddPowers[6], which is
			// base^13.
			result = multiply(result, oddPowers[value >> 1]).mod(m);
			i = low - 1;
		}
		return result;
	}

	/**
	 * The x from 0 to m - 1 with this * x = 1 (mod m), by the extended Euclidean algorithm.
	 */
	public final BigNum modInverse(BigNum m) {
		// a and b stay from 0 up, so quotients can come from the magnitudes alone. x0 and x1 may
		// go negative, which the final mod undoes. For 3 mod 7, the loop ends with a = 1 and x0 =
		// -2, which gives 5.
		BigNum a = mod(m);
		BigNum b = m;
		BigNum x0 = ONE;
		BigNum x1 = ZERO;
		while (b.sign != 0) {
			BigNum q = new BigNum(1, divide(a.mag, b.mag, true));
			BigNum r = a.subtract(multiply(q, b));
			a = b;
			b = r;
			BigNum x2 = x0.subtract(multiply(q, x1));
			x0 = x1;
			x1 = x2;
		}
		// The loop leaves gcd(this, m) in a; only 1 allows an inverse.
		if (!a.isOne()) {
			throw new ArithmeticException("Not invertible");
		}
		return x0.mod(m);
	}

	public final BigNum gcd(BigNum other) {
		// The gcd of zero and x is the magnitude of x.
		if (sign == 0) {
			return other.sign < 0 ? other.negate() : other;
		}
		if (other.sign == 0) {
			return sign < 0 ? negate() : this;
		}
		int len = Math.max(mag.length, other.mag.length);
		int[] a = new int[len + 1];
		int[] b = new int[len + 1];
		System.arraycopy(mag, 0, a, 0, mag.length);
		System.arraycopy(other.mag, 0, b, 0, other.mag.length);
		// The result is read from the first resultLen words of a, and it is never negative.
		int resultLen = BigIntArrays.gcd(a, b, len);
		int[] result = new int[resultLen];
		System.arraycopy(a, 0, result, 0, resultLen);
		return new BigNum(1, result);
	}

	// -------------------------------------------------------------------------
	// Bits
	// -------------------------------------------------------------------------

	/** Bitwise AND. */
	public final BigNum and(BigNum other) {
		// The same width for both right-aligns their bytes and keeps a zero top bit, so new
		// BigNum(byte[]) reads the result from 0 up.
		int len = Math.max(bitLength(), other.bitLength()) / 8 + 1;
		byte[] a = signExtended(len);
		byte[] b = other.signExtended(len);
		for (int i = 0; i < len; i++) {
			a[i] &= b[i];
		}
		return new BigNum(a);
	}

	public final BigNum shiftRight(int n) {
		// Whole words are dropped first, then n % 32 bits: n = 40 drops 1 word and shifts by 8.
		int words = n >>> 5;
		if (words >= mag.length) {
			return ZERO;
		}
		int len = mag.length - words;
		int[] result = new int[len];
		BigIntArrays.shiftBits(result, mag, words, len, n & 31);
		return new BigNum(1, result);
	}

	public final BigNum setBit(int n) {
		// The width holds bit n plus a clear top bit. n = 8 on zero gives 2 bytes, with bit 0 of
		// bytes[0] set.
		byte[] bytes = signExtended(Math.max(bitLength(), n + 1) / 8 + 1);
		bytes[bytes.length - 1 - (n >>> 3)] |= (byte) (1 << (n & 7));
		return new BigNum(bytes);
	}

	/** The bytes widened to len. */
	private byte[] signExtended(int len) {
		byte[] bytes = toByteArray();
		byte[] out = new byte[len];
		System.arraycopy(bytes, 0, out, len - bytes.length, bytes.length);
		return out;
	}

	/**
	 * Miller-Rabin with random bases for an odd value above 3: a composite passes with a
	 * probability below 2^-certainty.
	 */
	public final boolean isProbablePrime(int certainty) {
		BigNum n = this;
		// Writes n - 1 as d * 2^s with d odd: 13 - 1 = 12 = 3 * 4, so s = 2 and d = 3.
		BigNum nm1 = n.subtract(ONE);
		int s = nm1.getLowestSetBit();
		BigNum d = nm1.shiftRight(s);
		Random rnd = new Random();
		int bits = n.bitLength();
		// each round lets a composite through with a probability of at most 1/4
		for (int round = 0; round < (certainty + 1) / 2; round++) {
			BigNum a;
			do {
				// Draws repeat until the base lies from 2 to n - 2.
				a = new BigNum(bits, rnd);
			} while (a.compareTo(ONE) <= 0 || a.compareTo(nm1) >= 0);
			BigNum x = a.modPow(d, n);
			// A start at 1 or n - 1 passes the round.
			if (x.isOne() || x.equalTo(nm1)) {
				continue;
			}
			int j = 1;
			while (j < s && !x.equalTo(nm1)) {
				x = multiply(x, x).mod(n);
				// Reaching 1 before n - 1 means a square root of 1 other than plus or minus 1, so
				// n is composite.
				if (x.isOne()) {
					return false;
				}
				j++;
			}
			if (!x.equalTo(nm1)) {
				return false;
			}
		}
		return true;
	}

	// -------------------------------------------------------------------------
	// Magnitude arithmetic
	// -------------------------------------------------------------------------

	private static int[] addMagnitudes(int[] a, int[] b) {
		int len = Math.max(a.length, b.length);
		int[] x = new int[len];
		int[] y = new int[len];
		System.arraycopy(a, 0, x, 0, a.length);
		System.arraycopy(b, 0, y, 0, b.length);
		// One more word than the longer operand holds the final carry; the constructor trims it
		// when it is zero.
		int[] sum = new int[len + 1];
		sum[len] = BigIntArrays.addArrays(sum, x, y, len);
		return sum;
	}

	/** a - b, where a is not smaller than b. */
	private static int[] subtractMagnitudes(int[] a, int[] b) {
		// b is zero-extended to the length of a. The borrow out is dropped, which is why a must
		// not be smaller.
		int[] y = new int[a.length];
		System.arraycopy(b, 0, y, 0, b.length);
		int[] difference = new int[a.length];
		BigIntArrays.subtractArrays(difference, a, y, a.length);
		return difference;
	}

	private static int[] multiplyMagnitudes(int[] a, int[] b) {
		// An m-word times an n-word magnitude always fits m + n words.
		int[] product = new int[a.length + b.length];
		BigIntArrays.multiplyInto(product, a, a.length, b, b.length);
		return product;
	}

	/**
	 * Divides magnitude a by the non-zero magnitude b and returns the quotient, or the remainder
	 * when quotient is false.
	 */
	private static int[] divide(int[] a, int[] b, boolean quotient) {
		if (compareMagnitudes(a, b) < 0) {
			// When a is the smaller one, the remainder is a itself, with its array shared.
			return quotient ? new int[0] : a;
		}
		int al = a.length;
		int bl = b.length;
		if (bl == 1) {
			int[] q = new int[al];
			int r = BigIntArrays.divideByWord(q, a, al, b[0]);
			return quotient ? q : new int[] { r };
		}
		// Knuth's algorithm D: shift both so that the divisor's top bit is set, reduce, and the
		// quotient ends in the upper words and the shifted remainder in the lower ones.
		int shift = BigIntArrays.numberOfLeadingZeros(b[bl - 1]);
		int[] d = new int[bl];
		// One extra word takes the bits shifted out of the top word of a.
		int[] r = new int[al + 1];
		if (shift > 0) {
			BigIntArrays.shiftLeftInto(d, 0, b, bl, shift);
			r[al] = BigIntArrays.shiftLeftInto(r, 0, a, al, shift);
		} else {
			System.arraycopy(b, 0, d, 0, bl);
			System.arraycopy(a, 0, r, 0, al);
		}
		BigIntArrays.knuthReduce(r, al, d, bl);
		int[] result;
		if (quotient) {
			result = new int[al - bl + 1];
			// The quotient is words bl to al of r, which is al - bl + 1 words.
			System.arraycopy(r, bl, result, 0, result.length);
		} else {
			result = new int[bl];
			// The remainder in the low bl words is still shifted left, and this shifts it back.
			BigIntArrays.shiftBits(result, r, 0, bl, shift);
		}
		return result;
	}
}
