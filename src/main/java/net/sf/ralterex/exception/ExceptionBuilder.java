package net.sf.ralterex.exception;

import java.lang.reflect.Constructor;

import net.sf.ralterex.gate.shared.GateException;

/**
 * Fluent builder of one exception of a given class, for example:
 * <code>ExceptionBuilder.with(GateException.class).fill("%1! of %2!", "a", "b").code(403).throwIt();</code>
 */
public class ExceptionBuilder {

	private Class<? extends Exception> type;
	private Throwable cause;
	private String message;
	/**
	 * -1 until code(int) is called; build passes it to a GateException even then.
	 */
	private int code = -1;
	private Exception built;

	private ExceptionBuilder(Class<? extends Exception> type, Throwable cause) {
		this.type = type;
		this.cause = cause;
	}

	/**
	 * Starts a builder of the given exception type
	 * 
	 * @param type exception class
	 * @return builder
	 */
	public static ExceptionBuilder with(Class<? extends Exception> type) {
		return new ExceptionBuilder(type, null);
	}

	/**
	 * Starts a builder of the given exception type with its cause
	 * 
	 * @param type exception class
	 * @param cause cause of the exception
	 * @return builder
	 */
	public static ExceptionBuilder with(Class<? extends Exception> type, Throwable cause) {
		return new ExceptionBuilder(type, cause);
	}

	/**
	 * Sets the message
	 * 
	 * @param message message
	 * @return this builder
	 */
	public ExceptionBuilder message(String message) {
		this.message = message;
		return this;
	}

	/**
	 * Sets the message as the pattern whose %1!, %2!, ... are replaced by the
	 * first, second, ... argument
	 * 
	 * @param pattern message pattern
	 * @param args arguments
	 * @return this builder
	 */
	public ExceptionBuilder fill(String pattern, Object... args) {
		String msg = pattern;
		// from the last so that %1! does not replace the start of %10!
		for (int i = args.length; i > 0; i--) {
			// A null argument becomes "null". A placeholder with no argument stays as text. An
			// argument whose value contains a lower placeholder, such as "%1!" inside the second
			// argument, is replaced again by a later pass.
			msg = msg.replace("%" + i + "!", String.valueOf(args[i - 1]));
		}
		this.message = msg;
		return this;
	}

	/**
	 * Sets the code of a {@link GateException}; no effect on other types
	 * 
	 * @param code exception code
	 * @return this builder
	 */
	public ExceptionBuilder code(int code) {
		this.code = code;
		// After build, the already built instance gets the new code as well.
		if (built instanceof GateException) {
			((GateException) built).code(code);
		}
		return this;
	}

	/**
	 * Builds the exception once; later calls return the same instance
	 * 
	 * @return the exception
	 */
	public Exception build() {
		// Message and cause set after the first build are ignored.
		if (built != null) {
			return built;
		}
		try {
			try {
				// Prefers the (String, Throwable) constructor; without one, the (String)
				// constructor and initCause are used instead.
				Constructor<? extends Exception> ctor = type.getConstructor(String.class, Throwable.class);
				built = ctor.newInstance(message, cause);
			} catch (NoSuchMethodException e) {
				built = type.getConstructor(String.class).newInstance(message);
				if (cause != null) {
					built.initCause(cause);
				}
			}
		} catch (ReflectiveOperationException e) {
			// Also covers a type with neither public constructor and a constructor that throws.
			throw new IllegalArgumentException("Exception " + type.getName() + " couldn't be built", e);
		}
		if (built instanceof GateException) {
			((GateException) built).code(code);
		}
		return built;
	}

	/**
	 * Hands the built exception to the command
	 * 
	 * @param command command to execute
	 * @return this builder
	 */
	public ExceptionBuilder execute(ExceptionCommand command) {
		command.execute(build());
		return this;
	}

	/**
	 * Throws the built exception; a checked one is thrown undeclared
	 */
	public void throwIt() {
		// The cast to RuntimeException is erased, so a checked exception leaves undeclared; this
		// call never returns normally.
		ExceptionBuilder.<RuntimeException> sneakyThrow(build());
	}

	@SuppressWarnings("unchecked")
	private static <T extends Exception> void sneakyThrow(Exception e) throws T {
		throw (T) e;
	}
}
