/*
 * Holder of the print settings that Eric.sendAndPrint copies field by field into
 * eric_druck_parameter_t. Passing an instance also adds the print flag to the request. A null
 * pdfName leaves the struct's PDF name unset, and a null footer text is passed on unchanged.
 */
package de.norrivia.eric.wrapper;

/**
 * Die Angaben fuer den Druck, wie sie in eric_druck_parameter_t uebergeben werden.
 */
public class PrintParameters {
	private final int vorschau;
	private final int ersteSeite;
	private final int duplexDruck;
	private final String pdfName;
	private final String fussText;

	public PrintParameters(int vorschau, int ersteSeite, int duplexDruck, String pdfName, String fussText) {
		this.vorschau = vorschau;
		this.ersteSeite = ersteSeite;
		this.duplexDruck = duplexDruck;
		this.pdfName = pdfName;
		this.fussText = fussText;
	}

	public int getVorschau() {
		return vorschau;
	}

	public int getErsteSeite() {
		return ersteSeite;
	}

	public int getDuplexDruck() {
		return duplexDruck;
	}

	public String getPdfName() {
		return pdfName;
	}

	public String getFussText() {
		return fussText;
	}
}
