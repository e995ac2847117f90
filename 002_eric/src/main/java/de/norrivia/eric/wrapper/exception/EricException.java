package de.norrivia.eric.wrapper.exception;

import de.norrivia.eric.wrapper.Errorcode;

/**
 * Die Basisklasse für die von ERiC gemeldeten Fehler.
 *
 */
public class EricException extends Exception {

	private static final long serialVersionUID = -3756339869987293751L;
	/**
	 * Stored as the raw native return code and mapped to an Errorcode only when read, here and in
	 * toString.
	 */
	private final int rc;
	private final String errorMessage;

	public EricException(int rc, String errorMessage) {
		super(errorMessage);
		this.rc = rc;
		// Kept beside the superclass message so getErrorMessage returns it exactly as passed.
		this.errorMessage = errorMessage;
	}

	/**
	 * Ermittelt den Fehlercode der ERiC-Exception.
	 *
	 * @return Den Fehlercode der ERiC-Exception.
	 */
	public Errorcode getErrorCode() {
		return Errorcode.getErrorcode(rc);
	}

	/**
	 * Ermittelt den Fehlertext der ERiC-Exception.
	 *
	 * @return Den Fehlertext der ERiC-Exception.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return "ERiC-Exception: " + errorMessage + " (Fehlercode: " + Errorcode.getErrorcode(rc) + ")";
	}
}
