package com.ibm.osg.service.log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Exception that is used to wrap an exception so that it can be logged. This
 * generic class encapsulates the stack trace of the original exception so that
 * it can be sent to the log service.
 * 
 */
public class LoggedException extends Throwable implements Cloneable {
	static Class throwableClass;

	String message;

	String stackTrace;

	String exceptionClassName;

	LoggedException nestedException;

	/**
	 * Creates the exception from a throwable object.
	 */
	public LoggedException(Throwable throwable) {
		if (throwable.getMessage() != null)
			message = new String(throwable.getMessage().toCharArray());
		if (throwable instanceof LoggedException) {
			LoggedException loggedEx = (LoggedException) throwable;
			exceptionClassName = loggedEx.exceptionClassName;
			// Rewrapping a LoggedException keeps the original class name and trace instead of
			// naming this class. Its nested exception is found again by the loop below through
			// getNestedException.
			stackTrace = new String(loggedEx.stackTrace.toCharArray());
		} else {
			exceptionClassName = throwable.getClass().getName();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			// The trace is rendered to text immediately, so later printing needs no reference to
			// the original throwable.
			throwable.printStackTrace(ps);
			ps.close();
			stackTrace = baos.toString();
		}
		exceptionClassName = new String(exceptionClassName.toCharArray());

		// See if this exception has a nested exception
		Method methods[] = throwable.getClass().getMethods();
		int nrOfMethods = methods.length;
		// The Throwable class is looked up once and kept in the static field.
		if(throwableClass == null)
			throwableClass = classForName("java.lang.Throwable");
		for (int mi = 0; mi < nrOfMethods; mi++) {
			// can we access this method at all
			Method method = methods[mi];
			if(!Modifier.isPublic(method.getModifiers())) 
				continue;
			// is this method the kind of getter method that returns a throwable?
			if (!method.getName().startsWith("get")
					|| !throwableClass.isAssignableFrom(method.getReturnType())
					|| method.getParameterTypes().length != 0)
				continue;
			try {
				Throwable returnedThrowable = (Throwable) method.invoke(throwable, null);
				// A getter that returns the exception itself is skipped, which would otherwise
				// recurse without end. Only the first non-null throwable getter becomes the nested
				// exception.
				if (returnedThrowable != null && returnedThrowable != throwable) {
					nestedException = new LoggedException(returnedThrowable);
					break;
				}
			} catch (IllegalAccessException ex) {
			} catch (InvocationTargetException ex) {
			}
		}
	}

	/**
	 * Throwable class override to trim the call-stack.
	 */
	public Throwable fillInStackTrace() {
		// The wrapper's own call stack is never captured. Only the original exception's trace
		// text, stored at construction, is ever printed.
		return this;
	}

	/**
	 * Returns the name of the wrapped exception.
	 */
	public String getExceptionClassName() {
		return exceptionClassName;
	}

	/**
	 * Returns the description of the wrapped exception.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * If the wrapped exception has a (getter method for a) nested exception
	 * then this method returns a logged exception wrapping that nested
	 * exception. Otherwise this method returns null.
	 */
	public Throwable getNestedException() {
		return nestedException;
	}

	public void printStackTrace() {
		printStackTrace(System.err);
	}

	public void printStackTrace(PrintStream s) {
		synchronized (s) {
			s.println(stackTrace);
		}
	}

	/**
	 * Prints out the stacktrace of the original exception.
	 */
	public void printStackTrace(PrintWriter s) {
		synchronized (s) {
			s.println(stackTrace);
		}
	}

	/**
	 * Returns the class name of the wrapped exception, followed by its
	 * message if there is one.
	 */
	public String toString() {
		if (message == null)
			return exceptionClassName;

		// The 2 is for ": ". For example, "java.io.IOException" (19) plus "disk full" (9) gives
		// 30.
		int requiredLength = (exceptionClassName.length() + message.length() + 2);
		return new StringBuffer(requiredLength).append(exceptionClassName).append(": ").append(message).toString();
	}

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnex) {
			throw new NoClassDefFoundError(cnex.getMessage());
		}
	}
}
