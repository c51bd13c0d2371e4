package edu.cornell.lassp.houle.RngPack;

import java.io.Serializable;
import java.util.Date;

/**
 * Generates random numbers using the Mersenne Twister algorithm (MT19937).
 */
public class RanMT extends RandomSeedable implements Serializable {

	/**
	 * Parameters of the generator
	 */
	private static final int N = 624;
	private static final int M = 397;
	private static final int MATRIX_A = 0x9908b0df;
	private static final int UPPER_MASK = 0x80000000;
	private static final int LOWER_MASK = 0x7fffffff;
	private static final int TEMPERING_MASK_B = 0x9d2c5680;
	private static final int TEMPERING_MASK_C = 0xefc60000;

	/**
	 * State vector
	 */
	private int[] mt;

	/**
	 * Current position
	 */
	private int mti;

	/**
	 * MAG01[x] = x * MATRIX_A for x=0,1
	 */
	private int[] mag01;

	/**
	 * Create a new rng seeded by the system timer.
	 */
	public RanMT() {
		setSeed(new int[] { (int) (System.nanoTime() >> 32), (int) System.currentTimeMillis() });
	}

	/**
	 * Creates a new rng from a specified seed (one 64-bit number).
	 * 
	 * @param seed
	 */
	public RanMT(long seed) {
		// The high and low 32-bit halves go through array seeding, so all 64 bits of the seed
		// count.
		setSeed(new int[] { (int) (seed >> 32), (int) seed });
	}

	/**
	 * Creates a new rng from a specified seed (date).
	 * 
	 * @param d Date to use as seed.
	 */
	public RanMT(Date d) {
		// Goes through setSeed(long), which keeps only the low 28 bits of the millisecond time.
		// Dates 2^28 ms (about 3.1 days) apart give the same sequence.
		setSeed(d.getTime());
	}

	/**
	 * Construct a new instance specifying the seed as an array of integers.
	 * 
	 * @param array
	 *            Seed array.
	 */
	public RanMT(int[] array) {
		setSeed(array);
	}

	/**
	 * Only the 28 least significant bits of the seed are used.
	 * 
	 * @param seed
	 */
	private void setSeed(long seed) {
		mt = new int[N];

		mag01 = new int[2];
		mag01[0] = 0x0;
		mag01[1] = MATRIX_A;

		mt[0] = (int) (seed & 0x0fffffff);
		// Ends with mti == N, so the first raw() call regenerates the state before any output.
		for (mti = 1; mti < N; ++mti) {
			// int overflow wraps mod 2^32, which is the arithmetic the recurrence relies on.
			mt[mti] = (1812433253 * (mt[mti - 1] ^ (mt[mti - 1] >>> 30)) + mti);
			mt[mti] &= 0xffffffff;
		}
	}

	/**
	 * Initialize the rng with an array of int's. The array is reused cyclically
	 * when it holds fewer than 624 values.
	 * 
	 * @param array Array of seeds.
	 */
	private void setSeed(int[] array) {
		setSeed(19650218);
		int i = 1;
		int j = 0;
		// Runs max(624, length) times so each element is mixed in at least once; a 2-element array
		// has each element used 312 times. An empty array throws at array[j].
		int t = N > array.length ? N : array.length;

		for (; t != 0; t--) {
			mt[i] = (mt[i] ^ ((mt[i - 1] ^ (mt[i - 1] >>> 30)) * 1664525)) + array[j] + j; /* non linear */
			mt[i] &= 0xffffffff; /* for WORDSIZE > 32 machines */
			i++;
			j++;
			if (i >= N) {
				// i restarts at 1, so slot 0 is refreshed from slot 623 instead of being mixed
				// directly.
				mt[0] = mt[N - 1];
				i = 1;
			}
			if (j >= array.length)
				j = 0;
		}

		for (t = N - 1; t != 0; t--) {
			mt[i] = (mt[i] ^ ((mt[i - 1] ^ (mt[i - 1] >>> 30)) * 1566083941)) - i; /* non linear */
			mt[i] &= 0xffffffff; /* for WORDSIZE > 32 machines */
			i++;
			if (i >= N) {
				mt[0] = mt[N - 1];
				i = 1;
			}
		}

		mt[0] = 0x80000000; /* MSB is 1; assuring non-zero initial array */
	}

	/**
	 * Generates one pseudorandom real number (double) which is uniformly
	 * distributed on [0,1)-interval, for each call, built from two 32-bit outputs
	 * of the generator. Note that the result is a random grid of floating-point
	 * values.
	 */
	@Override
	public final double raw() {
		int kk, _y, _y2;

		// All 624 words are used up, so the whole state is regenerated in place.
		if (mti >= N) {
			/*
			 * generate N words at one time
			 */
			for (kk = 0; kk < N - M; kk++) {
				// The top bit of this word is joined with the low 31 bits of the next; mag01 adds
				// MATRIX_A when the low bit is set, without a branch.
				_y = (mt[kk] & UPPER_MASK) | (mt[kk + 1] & LOWER_MASK);
				mt[kk] = mt[kk + M] ^ (_y >>> 1) ^ mag01[_y & 0x1];
			}

			// For the last N-M words, kk + (M - N) reaches back to words already regenerated at
			// the start.
			for (; kk < N - 1; kk++) {
				_y = (mt[kk] & UPPER_MASK) | (mt[kk + 1] & LOWER_MASK);
				mt[kk] = mt[kk + (M - N)] ^ (_y >>> 1) ^ mag01[_y & 0x1];
			}

			_y = (mt[N - 1] & UPPER_MASK) | (mt[0] & LOWER_MASK);
			mt[N - 1] = mt[M - 1] ^ (_y >>> 1) ^ mag01[_y & 0x1];

			mti = 0;
		}

		_y = mt[mti++];
		_y ^= _y >>> 11; /* TEMPERING_SHIFT_U(_y) */
		_y ^= (_y << 7) & TEMPERING_MASK_B; /* TEMPERING_SHIFT_S(_y) */
		_y ^= (_y << 15) & TEMPERING_MASK_C; /* TEMPERING_SHIFT_T(_y) */
		_y ^= (_y >>> 18);

		// Checked again because the first word may have taken the last slot.
		if (mti >= N) {
			/*
			 * generate N words at one time
			 */
			for (kk = 0; kk < N - M; kk++) {
				_y2 = (mt[kk] & UPPER_MASK) | (mt[kk + 1] & LOWER_MASK);
				mt[kk] = mt[kk + M] ^ (_y2 >>> 1) ^ mag01[_y2 & 0x1];
			}

			for (; kk < N - 1; kk++) {
				_y2 = (mt[kk] & UPPER_MASK) | (mt[kk + 1] & LOWER_MASK);
				mt[kk] = mt[kk + (M - N)] ^ (_y2 >>> 1) ^ mag01[_y2 & 0x1];
			}

			_y2 = (mt[N - 1] & UPPER_MASK) | (mt[0] & LOWER_MASK);
			mt[N - 1] = mt[M - 1] ^ (_y2 >>> 1) ^ mag01[_y2 & 0x1];

			mti = 0;
		}

		_y2 = mt[mti++];
		_y2 ^= _y2 >>> 11; /* TEMPERING_SHIFT_U(_y) */
		_y2 ^= (_y2 << 7) & TEMPERING_MASK_B; /* TEMPERING_SHIFT_S(_y) */
		_y2 ^= (_y2 << 15) & TEMPERING_MASK_C; /* TEMPERING_SHIFT_T(_y) */
		_y2 ^= (_y2 >>> 18);

		// 26 bits of the first word above 27 of the second form a 53-bit integer below 2^53, so
		// the result lies in [0, 1). >>> avoids sign extension, and the long cast keeps << 27 from
		// overflowing.
		return (((long) (_y >>> 6) << 27) + (_y2 >>> 5)) / (double) (1L << 53);
	}
}
