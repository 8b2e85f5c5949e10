package example;

/**
 * A plain business service: Gate exposes it as the service "Calculator".
 */
public class Calculator {

	/**
	 * Creates a calculator; Gate calls this constructor.
	 */
	public Calculator() {
	}

	/**
	 * Adds two numbers.
	 *
	 * @param a the first number
	 * @param b the second number
	 * @return a + b
	 */
	public int add(int a, int b) {
		// Overflow wraps silently: Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE.
		return a + b;
	}

	/**
	 * Joins two strings.
	 *
	 * @param a the first string
	 * @param b the second string
	 * @return a followed by b
	 */
	public String add(String a, String b) {
		// A null argument is joined as the text "null".
		return a + b;
	}

	/**
	 * Adds any count of numbers.
	 *
	 * @param numbers the numbers to add
	 * @return their sum, 0 for none
	 */
	public int sum(int... numbers) {
		int total = 0;
		for (int n : numbers) {
			total += n;
		}
		return total;
	}

	/**
	 * Divides one whole number by another.
	 *
	 * @param a the dividend
	 * @param b the divisor
	 * @return a / b, rounded toward zero
	 * @throws ArithmeticException if b is 0
	 */
	public int divide(int a, int b) {
		// Integer.MIN_VALUE / -1 overflows and returns Integer.MIN_VALUE without throwing.
		return a / b;
	}
}
