package de.norrivia.eric.wrapper;

/**
 * Die Antwort des ERiC (Rueckgabepuffer) auf einen Bearbeitungsvorgang.
 */
public class EricResult {
	private final String rueckgabe;

	public EricResult(String rueckgabe) {
		this.rueckgabe = rueckgabe;
	}

	@Override
	public String toString() {
		return rueckgabe;
	}
}
