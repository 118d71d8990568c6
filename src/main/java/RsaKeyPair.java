/*
 * Implements textbook RSA with BigNum arithmetic, 512-bit moduli and fixed 64-byte blocks. encrypt
 * splits data into 63-byte chunks, puts a 0x01 marker before each and raises it to the pair's
 * exponent; decrypt reverses this and checks the marker. A pair holds a modulus and an exponent,
 * and a null exponent, as built by fromPublicBytes, means the default exponent. Keys serialize to
 * 128 bytes (modulus and private exponent) or 64 bytes (modulus only).
 */
import java.io.IOException;
import java.util.Random;

public final class RsaKeyPair {
    public BigNum modulus, exponent;

    private RsaKeyPair() { }
    
    private RsaKeyPair(BigNum modulus, BigNum exponent) {
        this.modulus = modulus;
        this.exponent = exponent;
    }

    /**
     * Output is 64 bytes for each started 63-byte chunk: 100 input bytes give two chunks and 128
     * output bytes, with the second chunk holding 37 data bytes followed by 26 zeros.
     */
    public final byte[] encrypt(byte data[]) {
        BigNum expo = exponent == null ? defaultExponent : exponent;
        int count = data.length / 63;
        if(data.length % 63 != 0)
            count++;
        byte out[] = new byte[count * 64];
        for(int i = 0; i < out.length; i++)
            out[i] = 0;
        // each 63-byte chunk gets a 0x01 marker and is encrypted into a 64-byte block
        byte tmp[] = new byte[65];
        for(int inPos = 0, outPos = 0; inPos < data.length;) {
            // Every block is reset, so a short final chunk is padded with zeros.
            tmp[0] = 0;
            tmp[1] = 1;
            for (int i = 2; i < tmp.length; i++)
                tmp[i] = 0;
            int toCopy = data.length - inPos;
            if(toCopy > 63)
                toCopy = 63;
            System.arraycopy(data, inPos, tmp, 2, toCopy);
            // Advancing a full 63 ends the loop after the last, possibly short, chunk.
            inPos += 63;
            BigNum bb = new BigNum(tmp);
            BigNum bb2 = bb.modPow(expo, modulus);
            byte res[] = bb2.toByteArray();
            bb = bb2 = null;
            // Shorter results are left-padded with zeros; longer ones keep their last 64 bytes.
            if(res.length < 64) {
                int delta = 64 - res.length;
                for(int i = 0; i < delta; i++)
                    out[outPos++] = 0;
                System.arraycopy(res, 0, out, outPos, res.length);
                outPos += res.length;
            } else {
                System.arraycopy(res, res.length - 64, out, outPos, 64);
                outPos += (64);
            }
        }
        System.gc();
        return out;
    }

    /**
     * Input must be whole 64-byte blocks, and each yields 63 bytes, so zero padding added by
     * encrypt stays at the end of the output.
     */
    public final byte[] decrypt(byte data[]) throws ServerException {
        if(data.length % 64 != 0)
    	    throw new ServerException("Decrypt: bad length:" + data.length);
        BigNum expo = exponent == null ? defaultExponent : exponent;
        byte out[] = new byte[(data.length / 64) * 63];
        byte tmp[] = new byte[65];
        tmp[0] = 0;
        for(int inPos = 0, outPos = 0; inPos < data.length;) {
            System.arraycopy(data, inPos, tmp, 1, 64);
            inPos += 64;
            BigNum bb = new BigNum(tmp);
            BigNum bb2 = bb.modPow(expo, modulus);
            byte res[] = bb2.toByteArray();
            bb = bb2 = null;
            if(res.length < 64)
                throw new ServerException("Decrypt: bad blocks length:"+res.length);
            // off skips any extra leading bytes, so the marker is read at the start of the last
            // 64.
            int off = res.length - 64;
            if(res[off] != 1)
    	        throw new ServerException("Decrypt: bad magic:"+res[off]);
            System.arraycopy(res, off + 1, out, outPos, 63);
            outPos += (63);
        }
        System.gc();
        return out;
    }

    /**
     * The layout is the 64-byte modulus followed by the exponent right-aligned in 64 bytes. A
     * 65-byte modulus drops its first byte, and a 3-byte exponent lands in out[125..127].
     */
    public final byte[] toPrivateBytes() throws IOException {
        byte out[] = new byte[128];
        byte mod[] = modulus.toByteArray();
	if(mod.length < 64)
            throw new IOException("RSA: mod too small ("+mod.length+")");
        if(mod.length > 65)
            throw new IOException("RSA: mod too big ("+mod.length+")");
	System.arraycopy(mod, mod.length - 64, out, 0, 64);
	byte exp[] = exponent.toByteArray();
        if(exp.length > 65)
            throw new IOException("RSA: exp too big ("+exp.length+")");
	// a shorter exponent keeps leading zeros, as out starts zeroed
	if(exp.length < 64)
	    System.arraycopy(exp, 0, out, 128 - exp.length, exp.length);
	else
	    System.arraycopy(exp, exp.length - 64, out, 64, 64);
	return out;
    }
    
    /**
     * Reads the toPrivateBytes layout starting at off, putting a zero byte before each 64-byte
     * half when building the numbers.
     */
    public static RsaKeyPair fromPrivateBytes(byte bb[], int off) throws IOException {
	if(bb.length - off < 128)
            throw new IOException("Bad key size!!!");
        byte modb[] = new byte[65];
	modb[0] = 0;
	System.arraycopy(bb, off, modb, 1, 64);
	BigNum mod = new BigNum(modb);
	System.arraycopy(bb, off + 64, modb, 1, 64);
	BigNum exp = new BigNum(modb);
	return new RsaKeyPair(mod, exp);
    }

    /**
     * A 64-byte encoding is returned as it is; a 65-byte one drops its first byte; other lengths
     * throw.
     */
    public final byte[] toPublicBytes() throws IOException {
        byte mod[] = modulus.toByteArray();
        if(mod.length == 64)
            return mod;
        if(mod.length < 64)
            throw new IOException("RSA: mod too small ("+mod.length+")");
        if(mod.length > 65)
            throw new IOException("RSA: mod too big ("+mod.length+")");
        byte out[] = new byte[64];
        System.arraycopy(mod, mod.length - 64, out, 0, 64);
        return out;
    }

    /**
     * The exponent is left null, so encrypt and decrypt use defaultExponent.
     */
    public static RsaKeyPair fromPublicBytes(byte bb[], int off) throws IOException {
        if(bb.length - off < 64)
            throw new IOException("Bad key size!!!");
        byte modb[] = new byte[65];
	modb[0] = 0;
	System.arraycopy(bb, off, modb, 1, 64);
	BigNum mod = new BigNum(modb);
	return new RsaKeyPair(mod, null);
    }

    /**
     * p is an odd 256-bit candidate, kept only if it lies within [2^255, 2^256-1], passes
     * PrimeChecker and isProbablePrime(2), and is coprime to the public exponent. q must be odd,
     * give a 512-bit product, pass PrimeChecker and be coprime too. The private exponent d is the
     * inverse of the public exponent modulo (p-1)(q-1) and is returned with n. PrimeChecker's
     * table is built first and cleared once both primes are found.
     */
    public static RsaKeyPair generateKeyPair() throws Exception {
        Random rnd = new Random();
        PrimeChecker.buildSmallPrimes();
        BigNum minP = BigNum.TWO.pow(255);
        BigNum maxP = BigNum.TWO.pow(256).subtract(BigNum.ONE);
        BigNum u, p, q, n, d;
        while(true) {
            p = new BigNum(256, rnd).setBit(0);
            if(p.compareTo(minP) < 0 || p.compareTo(maxP) > 0)
                continue;
            if(!PrimeChecker.isPrime(p))
                continue;
            if(!p.isProbablePrime(2))
                continue;
            u = p.gcd(defaultExponent);
            if(!u.equalTo(BigNum.ONE))
                continue;
            break;
        }
        while(true) {
            q = new BigNum(256, rnd).setBit(0);
            n = BigNum.multiply(p, q);
            if(n.bitLength() != 512)
                continue;
            if(!PrimeChecker.isPrime(q))
                continue;
            u = q.gcd(defaultExponent);
            if(!u.equalTo(BigNum.ONE))
                continue;
            break;
        }
        PrimeChecker.clearPrimes();
        System.gc();
        u = BigNum.multiply(p.subtract(BigNum.ONE), q.subtract(BigNum.ONE));
        d = defaultExponent.modInverse(u).mod(n);
        System.gc();
        return new RsaKeyPair(n, d);
    }

    public static final byte PUBLIC_EXPONENT_BYTES[] = new byte[] { 0, 0x01, 0x00, 0x01 }; // 65537
    public static final BigNum defaultExponent = new BigNum(PUBLIC_EXPONENT_BYTES);
}
