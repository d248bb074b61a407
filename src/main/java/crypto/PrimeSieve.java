/*
 * Yields numbers of the form start + k·step, up to end, that the sieve has not struck out by a
 * small odd prime, sieving a window of at most 32768 terms at a time. The constructor builds the
 * prime table once and sieves the first window. nextCandidate scans the window from cursor. Once
 * the window is used up, it moves start past the window and sieves again, returning null when
 * start passes end.
 */
package crypto;

import java.math.BigInteger;

public class PrimeSieve
{
	public int[] smallPrimes;
	public boolean[] composite;
	public int cursor;
	public BigInteger start;
	public BigInteger end;
	public BigInteger step;

	public PrimeSieve(BigInteger min, BigInteger max, BigInteger gap) throws TlsException
	{
		smallPrimes = new int[3511];
		start = min;
		end = max;
		step = gap;
		cursor = 0;
		// Entry 0 is 1; its modular inverse is 0, so sieve() skips it through the inv > 0 test.
		smallPrimes[0] = 1;
		int count = 1;
		int capacity = 1;
		int candidate = 3;
		while (candidate <= 32719)
		{
			// trial division only by the first (at most 54) primes found so far
			int divisible = 1;
			while ((divisible < capacity) && ((candidate % smallPrimes[divisible]) != 0))
			{
				divisible++;
			}
			if (divisible == capacity)
			{
				smallPrimes[count] = candidate;
				capacity = ((54 < count) ? 54 : count);
				count++;
			}
			candidate += 2;
		}
		sieve();
	}
	public void sieve() throws TlsException
	{
		if (step.equals(BigInteger.ZERO))
		{
			throw new TlsException(XorDecoder.decode("", 0, 26, 113));
		}
		// For example, start 10, end 100 and step 3 give 90 / 3 + 1 = 31 terms.
		int size = end.subtract(start).divide(step).add(BigInteger.ONE).intValue();
		composite = new boolean[(size >= 32768) ? 32768 : size];
		for (int i = 0; i < 3511; i++)
		{
			BigInteger modInv = step.modInverse(BigInteger.valueOf(smallPrimes[i]));
			boolean[] comp = composite;
			int prime = smallPrimes[i];
			BigInteger start_ = start;
			BigInteger gap = step;
			int inv = modInv.intValue();
			if (inv > 0)
			{
				// First index k with start + k·step divisible by prime: start 10, step 3, prime 7
				// give (7 − 3) · 5 % 7 = 6, and 10 + 18 = 28.
				int offset = (prime - start_.mod(BigInteger.valueOf(prime)).intValue()) * inv % prime;
				// When start fits in one 32-bit word and the term at offset is the prime itself,
				// that term is left unmarked and marking begins one prime further on.
				boolean skip = ((start_.bitLength() + 31) / 32 <= 1) && (start_.add(gap.multiply(BigInteger.valueOf(offset))).intValue() == prime);
				while (true)
				{
					if (skip)
					{
						offset += prime;
						skip = false;
						continue;
					}
					if (offset >= composite.length)
					{
						break;
					}
					comp[offset] = true;
					// After each mark, the next pass adds prime, so every prime-th index is
					// marked.
					skip = true;
				}
			}
		}
	}
	public BigInteger nextCandidate() throws TlsException
	{
		int idx = cursor;
		while (idx < composite.length)
		{
			if (!composite[idx])
			{
				cursor = idx;
				break;
			}
			idx++;
		}
		if (idx == composite.length)
		{
			start = start.add(step.multiply(BigInteger.valueOf(composite.length)));
			if (start.compareTo(end) > 0)
			{
				return null;
			}
			cursor = 0;
			sieve();
			return nextCandidate();
		}
		else
		{
			cursor++;
			// cursor is advanced first, so cursor − 1 is the index of the returned term.
			return start.add(step.multiply(BigInteger.valueOf(cursor-1)));
		}
	}
}
