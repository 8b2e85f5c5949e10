/*
 * Exercises ExceptionBuilder: filling message placeholders, setting a GateException code, throwing
 * a checked exception from a method with no throws clause, attaching a cause, and passing the
 * built exception to an ExceptionCommand.
 */
package net.sf.ralterex.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import net.sf.ralterex.gate.shared.GateException;

import org.junit.Test;

public class ExceptionBuilderTest {

	@Test
	public void throwsFilledCheckedGateExceptionWithItsCode() {
		try {
			// The %1! and %2! markers take the fill arguments in order, giving "a of b".
			ExceptionBuilder.with(GateException.class).fill("%1! of %2!", "a", "b").code(403).throwIt();
			fail();
		} catch (Exception e) {
			// declared nowhere, the checked exception still gets through
			GateException thrown = (GateException) e;
			assertEquals("a of b", thrown.getMessage());
			assertEquals(403, thrown.getCode());
			// Code 403 is expected to put the exception in category 4.
			assertEquals(4, thrown.getCategory());
		}
	}

	@Test
	public void buildsOnceWithCauseAndHandsItToTheCommand() {
		final List<Exception> seen = new ArrayList<Exception>();
		Throwable cause = new RuntimeException("root");
		// IllegalStateException is made through (String, Throwable), NoSuchFieldException through (String) and initCause
		ExceptionBuilder builder = ExceptionBuilder.with(IllegalStateException.class, cause).message("m").execute(new ExceptionCommand() {
			public void execute(Exception e) {
				seen.add(e);
			}
		});
		// build returns the same instance the command already received, so the exception is made
		// only once per builder.
		assertSame(seen.get(0), builder.build());
		assertSame(cause, builder.build().getCause());
		assertSame(cause, ExceptionBuilder.with(NoSuchFieldException.class, cause).build().getCause());
	}
}
