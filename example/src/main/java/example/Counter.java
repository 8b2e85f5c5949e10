package example;

/**
 * Counts calls; the descriptor makes it SESSION scoped, so each HTTP session
 * has its own count.
 */
public class Counter {

	private int count;

	/**
	 * Creates a counter that starts at 0.
	 */
	public Counter() {
	}

	/**
	 * Returns the next number: 1 on the first call, then 2, 3...
	 *
	 * @return the next number of this counter
	 */
	public synchronized int next() {
		// Synchronized, so concurrent calls in one session never get the same number.
		return ++count;
	}
}
