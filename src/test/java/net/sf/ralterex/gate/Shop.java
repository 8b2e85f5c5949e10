/*
 * Plain service methods for the gateway tests to call: addition overloaded for ints and strings, a
 * varargs sum, a method that throws, an identity check, a call counter and a bean result.
 */
package net.sf.ralterex.gate;

import java.io.IOException;

/**
 * Business service of the tests, named in gate/Gate.test.xml
 */
public class Shop {

	/**
	 * Counts calls to count() on this instance; the method is synchronized so concurrent requests
	 * never skip or repeat a value.
	 */
	private int calls;

	public int add(int a, int b) {
		return a + b;
	}

	public String add(String a, String b) {
		return a + b;
	}

	public int sum(int... numbers) {
		int total = 0;
		for (int n : numbers) {
			total += n;
		}
		return total;
	}

	public void fail(boolean declared) throws IOException {
		if (declared) {
			throw new IOException("declared");
		}
		// Reached only when declared is false: an unchecked exception that the signature does not
		// list.
		throw new IllegalStateException("undeclared");
	}

	public String tag(String name, int quantity) {
		return name + quantity;
	}

	public int id() {
		// Differs between instances, so it shows whether calls reach the same Shop object.
		return System.identityHashCode(this);
	}

	public synchronized int count() {
		return ++calls;
	}

	public Item item() {
		return new Item("pen", 2);
	}

	/**
	 * A bean result
	 */
	public static class Item {
		private String name;
		private int quantity;

		public Item(String name, int quantity) {
			this.name = name;
			this.quantity = quantity;
		}
	}
}
