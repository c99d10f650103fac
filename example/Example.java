import java.io.IOException;

import com.ibm.osg.service.log.LoggedException;

/**
 * Wraps an IOException inside a RuntimeException and prints what the log would get.
 */
public class Example {
	public static void main(String[] args) {
		LoggedException logged = new LoggedException(new RuntimeException("request failed", new IOException("disk full")));
		System.out.println("toString: " + logged);
		System.out.println("nested:   " + logged.getNestedException());
		logged.printStackTrace(System.out);
	}
}
