package unnamed;

import java.util.Random;

/**
 * Random source with a bounded integer method
 */
public final class SeededRandom extends Random {
/**
 * Generates a bounded integer from 16 pseudorandom bits
 * @param range the upper bound (exclusive) for a positive range
 * @return integer within specified range
 */
	public final int nextBounded(int range) {
		// Next(16) gives 0..65535, so the result lies in 0..range-1; range 6 with bits 40000 gives
		// 3.
		return (next(16)*range) >> 16;
	}
}
