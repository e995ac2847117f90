package de.norrivia.eric.wrapper.exception;

/**
 * ERiC-Exception, die zusätzlich die Antwort des Servers enthält.
 *
 */
public class ResponseException extends EricException {

	private static final long serialVersionUID = 1766161277337242446L;
	private final String serverRepsonse;

	public ResponseException(int rc, String errorMessage, String serverRepsonse) {
		super(rc, errorMessage);
		this.serverRepsonse = serverRepsonse;
	}

	/**
	 * Ermittelt die Antwort des Servers als String.
	 *
	 * @return Die Serverantwort.
	 */
	public String getServerRepsonse() {
		return serverRepsonse;
	}

	@Override
	public String toString() {
		// Shows only the server response; the error message and code from EricException are not
		// included here.
		return "Serverantwort:\n" + serverRepsonse;
	}
}
