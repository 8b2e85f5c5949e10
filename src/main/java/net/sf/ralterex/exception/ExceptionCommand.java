package net.sf.ralterex.exception;

/**
 * A command that is handed an exception built by {@link ExceptionBuilder},
 * for example to log it before it is thrown.
 */
public interface ExceptionCommand {

	/**
	 * Acts on the given exception
	 * 
	 * @param e the exception built
	 */
	void execute(Exception e);
}
