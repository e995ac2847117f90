/*
 * One rule-check failure, built by Eric from a FehlerRegelpruefung element. toString prints
 * ticket, field and text on three lines, each ended by the system line separator.
 */
package de.norrivia.eric.wrapper;

/**
 * Ein Fehler der Regelpruefung (FehlerRegelpruefung) zu einem Feld der Nutzdaten.
 */
public class ValidationError {
	private final String nutzdatenticket;
	private final String feldidentifikator;
	private final String text;

	public ValidationError(String nutzdatenticket, String feldidentifikator, String text) {
		this.nutzdatenticket = nutzdatenticket;
		this.feldidentifikator = feldidentifikator;
		this.text = text;
	}

	@Override
	public String toString() {
		final String lineSeparator = System.getProperty("line.separator");
		return "Nutzdatenticket: " + nutzdatenticket + lineSeparator + "Feldidentifikator: " + feldidentifikator
				+ lineSeparator + "Text: " + text + lineSeparator;
	}
}
