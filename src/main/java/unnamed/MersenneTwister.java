/*
 * Generates pseudo-random ints with the MT19937 twist and tempering over a 624-word state. When
 * the index runs out, nextInt refills all 624 words in one twist, seeding with 4357 first if seed
 * was never called. It then tempers one word and reduces it modulo the bound, giving 0 to
 * upperBound - 1 for a positive bound.
 */
package unnamed;

public final class MersenneTwister {
	private long[] state = new long[624];
	private long[] twistMag = new long[2];
	/**
	 * 625 marks the generator as never seeded. seed leaves the index at 624, so the next call
	 * twists without reseeding.
	 */
	private int index = 625;

	public MersenneTwister() {
		twistMag[0] = 0L;
		twistMag[1] = 0x9908b0dfL;
	}

	public final void seed(long seedValue) {
		state[0] = seedValue & 0xffffffffL;

		for (index = 1; index < 624; ++index) {
			state[index] = 69069L * state[index - 1] & 0xffffffffL;
		}
	}

	public final int nextInt(int upperBound) {
		long value;
		long mixed;
		long result;

		if (index >= 624) {
			if (index == 625) {
				seed(4357L);
			}

			int k;

			for (k = 0; k < 227; ++k) {
				mixed = state[k] & ~0x7fffffffL | state[k + 1] & 0x7fffffffL;
				state[k] = state[k + 397] ^ mixed >> 1 ^ twistMag[(int) (mixed & 1L)];
			}

			while (k < 623) {
				mixed = state[k] & ~0x7fffffffL | state[k + 1] & 0x7fffffffL;
				state[k] = state[k - 227] ^ mixed >> 1 ^ twistMag[(int) (mixed & 1L)];
				++k;
			}

			mixed = state[623] & ~0x7fffffffL | state[0] & 0x7fffffffL;
			state[623] = state[396] ^ mixed >> 1 ^ twistMag[(int) (mixed & 1L)];
			index = 0;
		}

		value = state[index++];
		value ^= shiftRight11(value);
		value ^= shiftLeft7(value) & 0x9d2c5680L;
		value ^= shiftLeft15(value) & 0xefc60000L;
		result = value ^ shiftRight18(value);
		return (int) (result % upperBound);
	}

	private static long shiftRight11(long value) {
		return value >> 11;
	}

	private static long shiftLeft7(long value) {
		return value << 7;
	}

	private static long shiftLeft15(long value) {
		return value << 15;
	}

	private static long shiftRight18(long value) {
		return value >> 18;
	}
}
