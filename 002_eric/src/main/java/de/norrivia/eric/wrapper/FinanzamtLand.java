/*
 * Holds a state's number, exposed as the public field id, and a name joined by toString.
 */
package de.norrivia.eric.wrapper;

/**
 * Ein Land mit seiner Finanzamt-Landesnummer.
 */
public class FinanzamtLand {
	public final String id;
	private final String name;

	public FinanzamtLand(String id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public String toString() {
		return id + " " + name;
	}
}
