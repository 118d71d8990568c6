/**
 * Probabilistic primality checker (trial division + Miller-Rabin).
 *
 * <p>The public API is {@link #isPrime(BigNum)}.  Call
 * {@link #buildSmallPrimes()} once before first use; {@link #clearPrimes()}
 * discards the table to free RAM after a batch of checks is done.
 */
public final class PrimeChecker {

    // Shared constants so we don't allocate them on every call.
    private static final BigNum ONE = BigNum.ONE;
    /**
     * Used both as the base-2 witness and as the exponent for squaring.
     */
    private static final BigNum TWO = BigNum.valueOf(2L);

    /** First 50 primes 2 … 229. */
    private static BigNum[] smallPrimes;

    private PrimeChecker() {}

    // -------------------------------------------------------------------------
    // Setup / teardown
    // -------------------------------------------------------------------------

    /** Generates the small-prime table.  No-op when already built. */
    public static void buildSmallPrimes() {
        if (smallPrimes != null) return;
        smallPrimes = new BigNum[50];
        // Index 0 is 2; the loop fills indices 1-49 with odd primes.
        smallPrimes[0] = TWO;
        int candidate = 3;
        int count = 0;
        nextPrime:
        while (true) {
            count++;
            smallPrimes[count] = BigNum.valueOf(candidate);
            if (count >= 49) return;
            // advance to the next odd number with no odd prime factor up to its root
            while (true) {
                candidate += 2;
                int prime = 1;
                while (true) {
                    // Trial division uses only the odd primes already in the table, starting with
                    // 3.
                    int p = smallPrimes[prime].intValue();
                    // The candidate is divisible, so it's composite; try the next odd number.
                    if (candidate % p == 0) break;
                    // The quotient is no larger than p, so p² ≥ candidate and no smaller factor
                    // exists. For example, 5/3 = 1 ≤ 3 makes 5 prime.
                    if (candidate / p <= p) continue nextPrime;
                    prime++;
                }
            }
        }
    }

    /** Drops the small-prime table to free memory. */
    public static void clearPrimes() {
        smallPrimes = null;
    }

    // -------------------------------------------------------------------------
    // Miller-Rabin test
    // -------------------------------------------------------------------------

    /**
     * Miller-Rabin test with the first 13 primes as bases; the base-2 step is
     * specialised by the residue of n modulo 8.  Expects an odd n.
     *
     * @return {@code false} if n is definitely composite, {@code true} otherwise
     */
    private static boolean millerRabin(BigNum n) {
        BigNum nm1    = n.subtract(ONE);  // n - 1
        // n is odd, so (n-1) mod 8 is 0, 2, 4 or 6. This decides how the base-2 check runs.
        int low = nm1.and(BigNum.valueOf(7L)).intValue();
        int firstBase = 1;
        int shift;     // number of squarings allowed per base
        BigNum d;

        if ((low & 7) != 0) {
            d = nm1.shiftRight(1);
            BigNum r = TWO.modPow(d, n);
            // When n ≡ 7 (mod 8), 2^((n-1)/2) must be 1 for a prime; a bit length of 1 means the
            // value is 1. (n-1)/2 is already odd here.
            if ((low & 7) == 6) {
                if (r.bitLength() != 1)
                    return false;
                shift = 1;
            } else {
                // When n ≡ 3 or 5 (mod 8), 2^((n-1)/2) must be n-1 for a prime. For n ≡ 5, d is
                // halved once more to reach the odd part, so two squarings are allowed.
                if (!r.equalTo(nm1))
                    return false;
                shift = 1;
                if ((low & 4) != 0) {
                    d = d.shiftRight(1);
                    shift = 2;
                }
            }
        } else {
            // When n ≡ 1 (mod 8), the check starts from 2^((n-1)/4). A result other than 1 or n-1
            // proves n composite.
            BigNum quarter = nm1.shiftRight(2);
            BigNum r = TWO.modPow(quarter, n);
            if (r.bitLength() == 1) {
                firstBase = 0;     // base 2 still needs the full test
            } else if (!r.equalTo(nm1)) {
                return false;
            }
            // d becomes the odd part of n-1, and shift becomes the exponent of 2 in n-1.
            shift = quarter.getLowestSetBit();
            d = quarter.shiftRight(shift);
            shift += 2;
        }

        nextBase:
        for (int i = firstBase; i < 13; i++) {
            BigNum r = smallPrimes[i].modPow(d, n);
            // r == 1 passes for this base. Otherwise r must reach n-1 within shift - 1 squarings.
            if (r.bitLength() != 1) {
                int bits = shift;
                do {
                    if (r.equalTo(nm1)) continue nextBase;
                    if (--bits == 0) return false;
                } while ((r = r.modPow(TWO, n)).bitLength() != 1);
                return false;
            }
        }
        return true;
    }

    // -------------------------------------------------------------------------
    // Public test
    // -------------------------------------------------------------------------

    /**
     * Returns {@code true} if {@code n} is (probably) prime.
     *
     * <p>Algorithm: comparison with and trial division by the first 50
     * primes, then a Miller-Rabin test.
     */
    public static boolean isPrime(BigNum n) {
        // The small-prime table must have been built by buildSmallPrimes() before this is called.
        if (n == null) return false;
        if (n.isZero() || n.isOne()) return false;

        // trial division
        for (int i = 0; i < 50; i++)
            if (n.equalTo(smallPrimes[i])) return true;
        // Once the equality checks are done, any n divisible by one of the small primes is
        // composite. This also ensures millerRabin only sees odd n.
        for (int i = 0; i < 50; i++)
            if (n.mod(smallPrimes[i]).isZero()) return false;

        return millerRabin(n);
    }
}
