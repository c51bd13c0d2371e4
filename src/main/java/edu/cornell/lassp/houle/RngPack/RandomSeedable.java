package edu.cornell.lassp.houle.RngPack;

/**
 * Base of the seedable generators: subclasses supply raw(), a uniform double in [0, 1).
 */
public abstract class RandomSeedable {

	public abstract double raw();

	/**
	 * A whole number from lo up to but not including hi.
	 */
	public int choose(int lo, int hi) {
		// For example, lo 3 and hi 7 give 3 to 6. Since raw() is below 1, hi is never returned,
		// and hi equal to lo always returns lo.
		return lo + (int) (raw() * (hi - lo));
	}
}
