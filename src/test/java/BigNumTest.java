/*
 * Checks BigNum's arithmetic, its primality tests and the RSA keys built on it against
 * java.math.BigInteger, and PasswordHasher's SHA-256 against the platform MessageDigest. Values
 * cross between the two types only as two's-complement byte arrays, through big and ref. Every
 * random input comes from a fixed seed, so each run tests the same numbers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Random;

import org.junit.Test;

/**
 * BigNum against java.math.BigInteger, and the RSA keys built on it.
 */
public class BigNumTest {

	/**
	 * BigInteger.toByteArray is big-endian two's complement, so a positive value whose top bit is
	 * set gets a leading zero byte that BigNum's constructor must read as a sign byte.
	 */
	private static BigNum big(BigInteger value) {
		return new BigNum(value.toByteArray());
	}

	/**
	 * new BigInteger(bytes) reads a sign, so BigNum.toByteArray must keep that leading zero byte,
	 * or a value such as 0x80 would come back as -128.
	 */
	private static BigInteger ref(BigNum value) {
		return new BigInteger(value.toByteArray());
	}

	@Test
	public void generatedKeyRoundTripsBothWaysAndMatchesBigInteger() throws Exception {
		RsaKeyPair key = RsaKeyPair.generateKeyPair();
		assertEquals(512, key.modulus.bitLength());
		// A key rebuilt from the public bytes at offset 0, so the checks below encrypt with one
		// half and decrypt with the other.
		RsaKeyPair pub = RsaKeyPair.fromPublicBytes(key.toPublicBytes(), 0);
		byte[] data = new byte[100];
		new Random(7).nextBytes(data);

		byte[] sealed = key.encrypt(data);
		// Each block carries 63 data bytes and comes out as 64 bytes, the modulus size, so 100
		// bytes need two blocks: 2 × 64 = 128.
		assertEquals(128, sealed.length);
		byte[] opened = pub.decrypt(sealed);
		// The opened bytes fill whole blocks and can be longer than the input, so only the first
		// 100 are compared.
		assertArrayEquals(data, java.util.Arrays.copyOf(opened, data.length));
		assertArrayEquals(data, java.util.Arrays.copyOf(key.decrypt(pub.encrypt(data)), data.length));

		// the first block, computed by BigInteger
		byte[] block = new byte[65];
		// A zero sign byte, then the marker 1, then 63 data bytes; with a top byte of 1 the value
		// stays below 2^505, under the 512-bit modulus.
		block[1] = 1;
		System.arraycopy(data, 0, block, 2, 63);
		BigInteger expected = new BigInteger(block).modPow(ref(key.exponent), ref(key.modulus));
		assertEquals(expected, new BigInteger(1, java.util.Arrays.copyOf(sealed, 64)));
		// the public exponent undoes the private one
		BigInteger m = new BigInteger(1, data);
		BigInteger n = ref(key.modulus);
		// The 100-byte m is larger than n, so it is reduced first; raising to the private exponent
		// and then to 65537 must give it back.
		assertEquals(m.mod(n), m.modPow(ref(key.exponent), n).modPow(BigInteger.valueOf(65537), n));
	}

	@Test
	public void arithmeticMatchesBigInteger() {
		Random rnd = new Random(42);
		// a may be zero, b is at least 1, so mod and gcd never divide by zero, and m, b with bit 0
		// set, is odd.
		for (int i = 0; i < 300; i++) {
			BigInteger a = new BigInteger(1 + rnd.nextInt(600), rnd);
			BigInteger b = new BigInteger(1 + rnd.nextInt(300), rnd).add(BigInteger.ONE);
			BigInteger m = b.setBit(0);
			assertEquals(a, ref(big(a)));
			// a difference below zero, as modInverse makes, reduced again
			assertEquals(a.subtract(b).mod(m), ref(big(a).subtract(big(b)).mod(big(m))));
			assertEquals(a.multiply(b), ref(BigNum.multiply(big(a), big(b))));
			assertEquals(a.mod(b), ref(big(a).mod(big(b))));
			assertEquals(a.gcd(b), ref(big(a).gcd(big(b))));
			assertEquals(a.and(b), ref(big(a).and(big(b))));
			// Shifts from 0 to 69 cross 32-bit word boundaries.
			assertEquals(a.shiftRight(i % 70), ref(big(a).shiftRight(i % 70)));
			assertEquals(a.setBit(i), ref(big(a).setBit(i)));
			assertEquals(a.bitLength(), big(a).bitLength());
			assertEquals(b.getLowestSetBit(), big(b).getLowestSetBit());
			assertEquals(a.intValue(), big(a).intValue());
			assertEquals(a.compareTo(b), big(a).compareTo(big(b)));
			assertEquals(a.pow(3), ref(big(a).pow(3)));
			BigInteger exp = new BigInteger(1 + rnd.nextInt(520), rnd).setBit(0);
			assertEquals(a.modPow(exp, m), ref(big(a).modPow(big(exp), big(m))));
			// The inverse is only checked where it exists; the case without one is tested
			// separately.
			if (a.gcd(m).equals(BigInteger.ONE)) {
				assertEquals(a.modInverse(m), ref(big(a).modInverse(big(m))));
			}
		}
	}

	@Test
	public void primalityAgreesWithBigInteger() {
		PrimeChecker.buildSmallPrimes();
		Random rnd = new Random(3);
		for (int i = 0; i < 200; i++) {
			BigInteger n = new BigInteger(2 + rnd.nextInt(120), rnd);
			boolean prime = n.isProbablePrime(50);
			assertEquals(n.toString(), prime, PrimeChecker.isPrime(big(n)));
			if (n.testBit(0) && n.bitLength() > 2) {
				assertEquals(n.toString(), prime, big(n).isProbablePrime(50));
			}
		}
		// a Carmichael number passes Fermat's test for every base prime to it
		assertFalse(PrimeChecker.isPrime(BigNum.valueOf(41041L)));
		// 2^31 - 1, a known prime.
		assertTrue(PrimeChecker.isPrime(BigNum.valueOf(2147483647L)));
	}

	@Test(expected = ArithmeticException.class)
	public void noInverseWithoutCoprimality() {
		// gcd(6, 9) is 3, so 6 has no inverse mod 9.
		BigNum.valueOf(6).modInverse(BigNum.valueOf(9));
	}

	@Test
	public void passwordDigestsAreSha256AndDiffer() throws Exception {
		java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
		byte[] message = new byte[200];
		new Random(1).nextBytes(message);
		// 200 bytes pad to (200 + 9 + 63) / 64 = 4 blocks, so the block loop runs more than once.
		assertArrayEquals(sha.digest(message), PasswordHasher.sha256(message));
		assertFalse(java.util.Arrays.equals(PasswordHasher.hashPassword("1234"), PasswordHasher.deriveKey("1234")));
	}
}
