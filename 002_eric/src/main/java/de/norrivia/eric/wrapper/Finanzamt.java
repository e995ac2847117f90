/*
 * Holds an office's number and name; toString joins them with a space for listings.
 */
package de.norrivia.eric.wrapper;

/**
 * Ein Finanzamt mit seiner Bundesfinanzamtsnummer.
 */
public class Finanzamt {
	private final String id;
	private final String name;

	public Finanzamt(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return id + " " + name;
	}
}
