/*
 * Checks that a LoggedException built from a Throwable reports that Throwable's class name,
 * message and string form, exposes the chained exceptions as further LoggedExceptions through
 * getNestedException, and prints the wrapped exception's trace rather than its own. The three
 * nested exception classes each offer one public Throwable getter, which returns a fresh
 * exception, the exception itself, or throws; the tests expect only the first to be followed. The
 * printed helper turns printStackTrace output into a string so traces can be compared.
 */
package com.ibm.osg.service.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

public class LoggedExceptionTest {
	public static class ReasonException extends Exception {
		public Throwable getReason() {
			// A new instance is built on every call, so the test compares its string form, not
			// identity.
			return new IOException("no reason");
		}
	}

	public static class SelfException extends Exception {
		public Throwable getSelf() {
			// The test expects this self-reference to give a null nested exception rather than the
			// same exception again.
			return this;
		}
	}

	public static class BrokenGetterException extends Exception {
		public Throwable getBroken() {
			// The test expects this throw not to escape, with getNestedException returning null
			// instead.
			throw new IllegalStateException();
		}
	}

	/**
	 * An autoflushing PrintStream over an in-memory buffer; toString decodes it with the platform
	 * default charset.
	 */
	static String printed(LoggedException logged) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		logged.printStackTrace(new PrintStream(out, true));
		return out.toString();
	}

	@Test
	public void wrapKeepsClassNameAndMessage() {
		LoggedException logged = new LoggedException(new IOException("disk full"));
		assertEquals("java.io.IOException", logged.getExceptionClassName());
		assertEquals("disk full", logged.getMessage());
		assertEquals("java.io.IOException: disk full", logged.toString());
	}

	@Test
	public void noMessageGivesClassNameAlone() {
		LoggedException logged = new LoggedException(new IllegalStateException());
		assertNull(logged.getMessage());
		assertEquals("java.lang.IllegalStateException", logged.toString());
	}

	@Test
	public void nestedExceptionsAreFoundDownTheChain() {
		// The InvocationTargetException has no message of its own, so its string is the class name
		// alone, yet the IOException is still reached through it.
		LoggedException logged = new LoggedException(new RuntimeException(new InvocationTargetException(new IOException("disk full"))));
		LoggedException target = (LoggedException) logged.getNestedException();
		assertEquals("java.lang.reflect.InvocationTargetException", target.toString());
		LoggedException innermost = (LoggedException) target.getNestedException();
		assertEquals("java.io.IOException: disk full", innermost.toString());
		assertNull(innermost.getNestedException());
	}

	@Test
	public void ownGettersAreUsedAndSelfOrThrowingOnesSkipped() {
		assertEquals("java.io.IOException: no reason", new LoggedException(new ReasonException()).getNestedException().toString());
		assertNull(new LoggedException(new SelfException()).getNestedException());
		assertNull(new LoggedException(new BrokenGetterException()).getNestedException());
	}

	@Test
	public void rewrapKeepsTheOriginal() {
		LoggedException first = new LoggedException(new RuntimeException("request failed", new IOException("disk full")));
		// Wrapping again must match the first wrap in string, printed trace and nested chain.
		LoggedException again = new LoggedException(first);
		assertEquals("java.lang.RuntimeException: request failed", again.toString());
		assertEquals(printed(first), printed(again));
		assertEquals("java.io.IOException: disk full", again.getNestedException().toString());
	}

	@Test
	public void printsTheOriginalTrace() {
		LoggedException logged = new LoggedException(new RuntimeException("request failed", new IOException("disk full")));
		String trace = printed(logged);
		assertTrue(trace, trace.startsWith("java.lang.RuntimeException: request failed"));
		// The frame of this method shows that the trace of the original RuntimeException is kept.
		assertTrue(trace, trace.contains("at " + getClass().getName() + ".printsTheOriginalTrace"));
		assertTrue(trace, trace.contains("Caused by: java.io.IOException: disk full"));
		// The wrapper's own stack trace is empty, so every printed frame comes from the wrapped
		// exception.
		assertEquals(0, logged.getStackTrace().length);
		StringWriter writer = new StringWriter();
		logged.printStackTrace(new PrintWriter(writer, true));
		assertEquals(trace, writer.toString());
		// System.err is restored in finally, so a failing print cannot leave later output in the
		// buffer.
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			logged.printStackTrace();
		} finally {
			System.setErr(err);
		}
		assertEquals(trace, out.toString());
	}
}
