/**
 * Arithmetic on unsigned multi-word integers held in int arrays, with the least significant 32-bit
 * word at index 0 and the length passed separately, so an array can be longer than the number.
 * Comparison, addition, subtraction and single-word multiply and divide each walk the words while
 * keeping a carry or borrow. knuthReduce builds long division from divideLongByInt and
 * subtractMultiple. gcd builds a binary gcd from trailingZeros, the shift helpers,
 * compareMagnitude and subtractArrays. Most routines write into a result array supplied by the
 * caller, and several allow that array to be one of the inputs.
 */
public final class BigIntArrays {
	
	/**
	 * Unsigned comparison of the low len words, scanning from the top word down and deciding at
	 * the first difference; it returns 1, -1 or 0, and 0 when len is 0. XOR with Integer.MIN_VALUE
	 * flips the sign bit so that signed > orders unsigned words: 0xFFFFFFFF becomes 0x7FFFFFFF and
	 * 1 becomes 0x80000001, so 0xFFFFFFFF ranks higher.
	 */
	public static int compareMagnitude(int[] a, int[] b, int len) {
		int i = len;
		
		while (--i >= 0) {
			int ai = a[i];
			int bi = b[i];
			
			if (ai != bi) {
				if ((ai ^ Integer.MIN_VALUE) > (bi ^ Integer.MIN_VALUE)) {
					return 1;
				}
				return -1;
			}
		}
		return 0;
	}
	
	/**
	 * Orders by word count first, so the result is a true order of magnitude only when neither
	 * number has zero top words; equal counts fall through to the word-by-word comparison.
	 */
	public static int compareSized(int[] a, int len, int[] b, int blen) {
		if (len > blen) {
			return 1;
		}
		if (len < blen) {
			return -1;
		}
		return compareMagnitude(a, b, len);
	}
	
	/**
	 * Writes value times word into the low vlen words of a and returns the final carry, which is
	 * the word above them. Each step fits in a long read as unsigned: at most (2^32-1)^2 +
	 * (2^32-1) = 2^64 - 2^32, hence the carry is taken with >>>. Since a[i] is written only after
	 * value[i] is read, a may be value itself.
	 */
	public static int multiplyByWord(int[] a, int[] value, int vlen, int word) {
		long mult = word & 4294967295L;
		long carry = 0L;
		
		for (int i = 0; i < vlen; i++) {
			long product = carry + (value[i] & 4294967295L) * mult;
			
			a[i] = (int) product;
			carry = product >>> 32;
		}
		return (int) carry;
	}
	
	/**
	 * Schoolbook product of a (alen words) and b (blen words, at least one) into c[0 ..
	 * alen+blen). The first row, from multiplyByWord, fills c up to c[alen]. Each later row i adds
	 * a times b[i] into c from c[i] on and puts its carry in c[i+alen], a word no earlier row
	 * wrote. c must be a separate array, because a and b are read again after c has been written.
	 */
	public static void multiplyInto(int[] c, int[] a, int alen, int[] b, int blen) {
		c[alen] = multiplyByWord(c, a, alen, b[0]);
		
		for (int i = 1; i < blen; i++) {
			long mult = b[i] & 4294967295L;
			long carry = 0L;
			
			for (int j = 0; j < alen; j++) {
				// Worst case is (2^32-1)^2 + 2(2^32-1) = 2^64-1, so product plus carry plus the
				// existing word still fits in an unsigned long.
				long product = carry + (a[j] & 4294967295L) * mult + (c[i + j] & 4294967295L);
				
				c[i + j] = (int) product;
				carry = product >>> 32;
			}
			c[i + alen] = (int) carry;
		}
	}
	
	/**
	 * Divides the vlen-word value by one unsigned word, writes the quotient words into a and
	 * returns the remainder. It runs from the top word down, each step passing divideLongByInt a
	 * two-word dividend, and the packed result gives both the quotient word and the next
	 * remainder.
	 */
	public static int divideByWord(int[] a, int[] value, int vlen, int divisor) {
		int i = vlen - 1;
		
		long limit = value[i];
		long quot;
		// A top word below the divisor gives quotient word 0 and becomes the starting remainder;
		// e.g. value {5} with divisor 7 stores a[0] = 0, skips the loop and returns 5.
		if ((limit & 4294967295L) < (divisor & 4294967295L)) {
			a[i--] = 0;
			quot = limit << 32;
		} else {
			quot = 0L;
		}
		
		long intermediate = quot;
		for (int j = i; j >= 0; j--) {
			// remainder of the previous step stays in the high word
			quot = intermediate & 0xFFFFFFFF00000000L | value[j] & 4294967295L;
			intermediate = divideLongByInt(quot, divisor);
			
			a[j] = (int) intermediate;
		}
		return (int) (intermediate >> 32);
	}
	
	/**
	 * Counts by halving: at shifts 16, 8, 4, 2 and 1 it keeps the upper part if nonzero, otherwise
	 * adds the shift to the count. For 1 every upper part is zero, giving 16+8+4+2+1 = 31. The
	 * last bit needs no test because num is nonzero.
	 */
	public static int numberOfLeadingZeros(int num) {
	    int count = 0;
	    int i;

	    if (num == 0)
	        return 32;

	    for (int shift = 16; shift > 0; shift >>= 1) {
	        if ((i = num >>> shift) != 0) {
	            num = i;
	        }
	        else {
	        	count += shift;
	        }
	    }
	    
	    return count;
	}

	/**
	 * Shifts v[0 .. len) left by bits into a[offset .. offset+len) and returns the bits pushed out
	 * of the top word, which the caller stores at a[offset+len]. Words are written from the top
	 * down, each above its source, so a may be v. bits must be 1..31, since a >>> by 32 shifts by
	 * 0. Example: v {0x80000001} with bits 1 stores 2 and returns 1.
	 */
	public static int shiftLeftInto(int[] a, int offset, int[] v, int len, int bits) {
		int right = 32 - bits;
		
		int i = len - 1;
		int j = offset + 1;
		int limit = v[i];
		int res = limit >>> right;
		
		for (; --i >= 0; ) {
			int val = v[i];
			a[(j + i)] = (limit << bits | val >>> right);
			limit = val;
		}

		a[(j + i)] = (limit << bits);
		return res;
	}
	
	/**
	 * Shifts v[offset .. offset+len) right by bits into a[0 .. len), working upward so a may be v;
	 * the returned word holds the dropped bottom bits in its high bits. bits must be 1..31, as for
	 * the left shift.
	 */
	private static int shiftRightInto(int[] a, int[] v, int offset, int len, int bits) {
		int right = 32 - bits;
		
		int i = 0;
		int limit = v[(offset + i)];
		int res = limit << right;
		
		for (i = 1; i < len; i++) {
			int j = v[(offset + i)];
			a[(i - 1)] = (limit >>> bits | j << right);
			
			limit = j;
		}
		
		a[i - 1] = (limit >>> bits);
		return res;
	}
	
	/**
	 * Moves len words starting at v[offset] down to a[0] and shifts them right; with bits 0 it
	 * only moves the words, since shiftRightInto cannot shift by 0.
	 */
	public static void shiftBits(int[] a, int[] v, int offset, int len, int bits) {
		if (bits > 0) {
			shiftRightInto(a, v, offset, len, bits);
		} else {
			for (int i = 0; i < len; i++) {
				a[i] = v[(i + offset)];
			}
		}
	}
	
	// Unsigned division of a long by an int; remainder in the high word, quotient in the low word
	private static long divideLongByInt(long dividend, int divisor) {
	    // The high word must be below the divisor as unsigned values, or the quotient does not fit
	    // in 32 bits.
	    long r;
	    long dh = dividend >>> 32;
	    long dl = dividend & 0xFFFFFFFFL;

	    long q;
	    // For a divisor below 2^31, signed long division is exact once dividend>>>31 is below the
	    // divisor. Otherwise divisor<<31 is subtracted first, and adding Integer.MIN_VALUE
	    // restores the quotient's top bit, which the final mask turns into +2^31.
	    if (divisor >= 0) {
	        if (dh < (divisor - dh - (dl >>> 31)
	                                  & 0xFFFFFFFFL)) {
	            q = dividend / divisor;
	            r = dividend % divisor;
	        } else {
	            q = dividend - ((long) divisor << 31);
	            r = q % divisor;
	            q = q / divisor + Integer.MIN_VALUE;
	        }
	    } else {
	        // A divisor of 2^31 or more is negative as an int, so the dividend and divisor are
	        // both halved to divide with signed longs, and the results are then corrected for the
	        // dropped low bits.
	        long qh = divisor >>> 1;
	        long half = dividend >>> 1;
	        
	        if (dh < qh || dh >> 1 < qh) {
	            if (dh < qh) {
	                q = half / qh;
	                r = half % qh;
	            } else {	                
	                // half - qh·2^32 is negative here, and signed division would round toward
	                // zero. Dividing its complement gives the floor quotient ~tq and remainder
	                // qh-1-tr, and the final mask drops the 2^32 removed from the quotient.
	                long t = ~(half - (qh << 32));
	                long tq = t / qh;
	                long tr = t % qh;

	                q = ~tq & 0xFFFFFFFFL;
	                r = qh - 1 - tr;
	            }
	            // Doubling and adding the dividend's dropped bit restores the remainder. For an
	            // odd divisor 2qh+1, dividend = q(2qh+1) + (2r + bit - q), so q is taken from the
	            // remainder; if that would go negative, the divisor is added once or twice and q
	            // lowered to match.
	            r = r * 2 + (dl & 0x1);
	            if ((divisor & 0x1) != 0) {
	                if (r < q) {
	                    if (q - r <= (divisor & 0xFFFFFFFFL)) {
	                        r = r - q + divisor;
	                        q--;
	                    } else {
	                        r = r - q + divisor + divisor;
	                        q -= 2;
	                    }
	                } else {
	                    r -= q;
	                }
	            }
	        }
	        else {
	            // Here the high word is at least 2qh, so the quotient is 0xFFFFFFFF or 0xFFFFFFFE,
	            // chosen by comparing the low word with 2^32 minus the divisor; the divisor added
	            // next completes the remainder.
	            if (dl >= (-divisor & 0xFFFFFFFFL)) {
	            	q = -1;
	            	r = dl;
	            } else {
	            	q = -2;
	            	r = dl + divisor;
	            }
	            r += divisor;
	        }
	    }

	    return (r << 32) | (q & 0xFFFFFFFFL);
	}
	
	/**
	 * Long division of r (words 0..rl) by the dl-word d, in place. For each i from rl down to dl
	 * it estimates one quotient word from r[i], r[i-1] and the top word of d, subtracts q·d from
	 * the dl words below r[i], then stores q in r[i]. At the end r[dl..rl] holds the quotient and
	 * r[0..dl) the remainder.
	 */
	public static void knuthReduce(int[] r, int rl, int[] d, int dl) {
		int i = rl;
		do {
			int q;
			// Equal top words would give a two-word quotient, so the largest word 0xFFFFFFFF is
			// used as the estimate.
			if (r[i] == d[(dl - 1)]) {
				q = -1;
			} else {
				long N = ((long) r[i] << 32) + (r[(i - 1)] & 4294967295L);
				
				q = (int) divideLongByInt(N, d[(dl - 1)]);
			}
			if (q != 0) {
				
				int borrow = subtractMultiple(r, i - dl, d, dl, q);
				
				// A borrow that does not match r[i] means the estimate was too large and the
				// remainder wrapped, so d is added back and q lowered until the addition carries
				// out of the top (sum 1), which ends the loop.
				long t = r[i] & 4294967295L;
				long b = borrow & 4294967295L;
				
				while (t - b != 0L) {
					q--;
					int ri = i - dl;
					long sum = 0L;
					int di = 0;
					for (int j = 0; j < dl; j++) {
						sum += (r[ri] & 4294967295L) + (d[di] & 4294967295L);
						r[ri] = ((int) sum);
						sum >>>= 32;
						ri++;di++;
					}
					r[i] += sum;
					t = sum;
					b = 1L;
				}
			}
			r[i] = q;
			i--;
		} while (i >= dl);
	}
	
	/**
	 * Adds len words with the carry kept in the upper half of a long and returns the final carry,
	 * 0 or 1; c may alias a or b, since each index is read before it is written.
	 */
	public static int addArrays(int[] c, int[] a, int[] b, int len) {
		long c1 = 0L;
		for (int i = 0; i < len; i++) {
			c1 += (a[i] & 4294967295L) + (b[i] & 4294967295L);
			c[i] = (int)c1;
			c1 >>>= 32;
		}
		return (int) c1;
	}

	/**
	 * Subtracts q·d (dl words, at least one because of the do-while) from r starting at r[ri] and
	 * returns what must be borrowed from r[ri+dl]: the high half of the last product plus the
	 * carries.
	 */
	private static int subtractMultiple(int[] r, int ri, int[] d, int dl, int q) {
		long mult = q & 4294967295L;
		
		int b = 0;
		int di = 0;
		do {
			long product = (d[di] & 4294967295L) * mult;
			int sub = (int) product + b;
			// An unsigned sum below the addend b means it wrapped, so one is added to the high
			// product word carried forward.
			b = ((sub ^ Integer.MIN_VALUE) < (b ^ Integer.MIN_VALUE) ? 1 : 0) + (int) (product >> 32);
			
			int x = r[ri + di];
			int diff = x - sub;
			// A difference above x as unsigned means the subtraction wrapped, so one more is
			// borrowed.
			if ((diff ^ Integer.MIN_VALUE) > (x ^ Integer.MIN_VALUE)) {
				b++;
			}
			r[ri + di] = diff;
		} while (++di < dl);
		
		return b;
	}
					
	/**
	 * Two's-complement bit length of one word, complementing negative values first: 5 gives 3, 0
	 * and -1 give 0, and 0x80000000 gives 31.
	 */
	public static int bitLength(int num) {
		return 32 - numberOfLeadingZeros(num < 0 ? ~num : num);
	}
	
	/**
	 * Full words below the top plus the top word's bitLength, e.g. len 2 with top word 1 gives 33;
	 * the sign rule of bitLength applies to the top word.
	 */
	public static int bitLengthAt(int[] val, int len) {
		return 32 * (len - 1) + bitLength(val[(len - 1)]);
	}

	/**
	 * Index of the lowest set bit in the whole array, e.g. words {0, 8} give 32 + 3 = 35; without
	 * a nonzero word the scan runs past the end.
	 */
	public static int lowestSetBitIndex(int[] a) {
		int i=0;

		while (a[i] == 0) i++;
		
		return 32*i + trailingZeros(a[i]);
	}
	
	/**
	 * Counts four zero bits at a time, then two, then one; e.g. 0x50 gives 4. The word must be
	 * nonzero, because the nibble loop stops only on a set bit.
	 */
	public static int trailingZeros(int i) {
	    int n = 0;
	    while ((i & 0xF) == 0) { n +=4; i >>= 4; }
	    if ((i & 3) == 0)      { n +=2; i >>= 2; }
	    if ((i & 1) == 0)        n +=1;
	    
	    return n;
	}
	
	/**
	 * Binary gcd of two nonzero len-word numbers; it overwrites both arrays, leaves the result in
	 * a and returns its length in words. It removes the common power of two, keeps the odd number
	 * as tmpA and, in each pass, makes tmpB odd and keeps the difference of the two in tmpB, until
	 * both are equal. It then shifts the common factor back in.
	 */
	public static int gcd(int[] a, int[] b, int len) {
		int left = 0, right;

		// The lowest word where either number is nonzero sets the common factor: left zero words
		// plus the trailing zeros of that word's OR.
		do {
			right = a[left] | b[left]; 
			left++;
		} 
		while (right == 0);
		left--;
		int offset = left;
		
		int remainder = trailingZeros(right);		
		// len -= left drops the zero words, so both numbers now start at index 0.
		shiftBits(a, a, left, len -= left, remainder);
		shiftBits(b, b, left, len, remainder);
		
		int[] tmpA, tmpB;
		// With the common factor removed at least one number is odd, and it stays tmpA as an odd
		// value.
		if ((a[0] & 1) != 0) { tmpA = a; tmpB = b; }
		else				 { tmpA = b; tmpB = a; }
		
		do {
			// Whole zero words are moved out first, because the bit shift below handles fewer than
			// 32 bits.
			for (left = 0; tmpB[left] == 0; left++) {
			 	// Do nothing;
			}
			
			if (left > 0) {
				int j;
				
				for (j = 0; j < len - left; j++) {
					tmpB[j] = tmpB[(j + left)];
				}
				
				for (; j < len; j++) {
					tmpB[j] = 0;
				}
			}
			
			int shift;
			if ((shift = trailingZeros(tmpB[0])) > 0) {
				shiftRightInto(tmpB, tmpB, 0, len, shift);
			}
			
			int k = compareMagnitude(tmpA, tmpB, len);
			if (k == 0) {
				break;
			}
			
			// tmpA minus tmpB is even, so after the swap it is tmpB and gets reduced next pass,
			// while the old odd tmpB becomes tmpA.
			if (k > 0) {
				subtractArrays(tmpA, tmpA, tmpB, len);
				
				int[] T = tmpA; 
				tmpA = tmpB; 
				tmpB = T;
			} else {
				subtractArrays(tmpB, tmpB, tmpA, len);
			}
			
			// Trims zero top words shared by both, so later passes handle fewer words.
			while (tmpA[(len - 1)] == 0 && tmpB[(len - 1)] == 0) {
				len--;
			}
		} while (true);
		
		// At the break both arrays hold the gcd, so a holds it either way. The factor 2^(32·offset
		// + remainder) is restored by shifting into a at offset, storing any spilled word above
		// and zeroing the words below offset.
		if (offset + remainder > 0) {
			if (remainder > 0) {
				int r;
				if ((r = shiftLeftInto(a, offset, a, len, remainder)) != 0) {
					a[(len++ + offset)] = r;
				}
			} else {
				int j = len;
				while (--j >= 0) {
					a[(j + offset)] = a[j];
				}
			}
			
			int j = offset;
			while (--j >= 0) {
				a[j] = 0;
			}
			
			len += offset;
		}
		
		return len;
	}
	
	public static int subtractArrays(int[] result, int[] a, int[] b, int len) {
		int borrow = 0;
		for (int i=0; i < len; i++) {
			int aval=a[i], bval=b[i];
			int sub = bval + borrow;
			int carry = ((sub ^ Integer.MIN_VALUE) < (borrow ^ Integer.MIN_VALUE)? 1:0);
			int diff = aval - sub;
			borrow = carry + ((diff ^ Integer.MIN_VALUE) > (aval ^ Integer.MIN_VALUE)? 1:0);			
			result[i] = diff;
		}		
		return borrow;
	}
	
	/**
	 * Piecewise table, non-increasing in bitLength: 2 or less gives 32, 3 gives 20, 4 gives 16, 5
	 * to 7 give 13, 12 and 11, 8 to 9 give 10, 10 to 11 give 9, up to 16 gives 8, up to 23 gives
	 * 7, up to 40 gives 6, up to 256 gives 4, and longer gives 1.
	 */
	public static int windowSizeFor(int bitLength) {
		int windowSize;
		
		if (bitLength < 10) {
			if (bitLength < 8) {
				if (bitLength <= 2) {
					windowSize = 32;
				} else if (bitLength == 3) {
					windowSize = 20;
				} else if (bitLength == 4) {
					windowSize = 16;
				} else {
					windowSize = 18 - bitLength;
				}
			} else {
				windowSize = 10;
			}
		} else {
			if (bitLength < 12) {
				windowSize=9;
			} else {
				if (bitLength <= 16) {
					windowSize = 8;
				} else {
					if (bitLength <= 23) {
						windowSize = 7;
					} else {
						if (bitLength <= 40) {
							windowSize = 6;
						} else {
							if (bitLength <= 256) {
								windowSize = 4;
							} else {
								windowSize = 1;
							}
						}
					}
				}
			}
		}
		return windowSize;
	}
}
