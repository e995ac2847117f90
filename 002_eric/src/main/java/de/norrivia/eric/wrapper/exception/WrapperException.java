package de.norrivia.eric.wrapper.exception;

/**
 * Exception, welche Fehler anzeigt, die nicht von ERiC selbst geworfen werden.
 * 
 */
public class WrapperException extends Exception {

	private static final long serialVersionUID = 6262168713530251181L;

	public WrapperException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying exception as cause so its stack trace is not lost.
	 */
	public WrapperException(String message, Throwable cause) {
		super(message, cause);
	}
}
