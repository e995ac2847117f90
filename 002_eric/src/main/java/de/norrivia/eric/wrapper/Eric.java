/*
 * Wraps the ERiC native library loaded through JNA. The constructor loads and initialises it,
 * close shuts it down, and the public methods turn ERiC calls into Java values or exceptions.
 * Functions that answer in a return buffer go through holePuffer, which creates the buffer, checks
 * the code and frees the buffer; XML answers are then parsed with DOM into small value objects.
 * sendAndPrint builds the print and encryption structs and opens a certificate handle for that
 * call only. It hands everything to bearbeite, which maps ERiC's return code onto
 * ValidationException, ResponseException or EricException.
 */
package de.norrivia.eric.wrapper;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import de.norrivia.eric.wrapper.exception.EricException;
import de.norrivia.eric.wrapper.exception.ResponseException;
import de.norrivia.eric.wrapper.exception.ValidationException;
import de.norrivia.eric.wrapper.exception.WrapperException;
import de.norrivia.eric.wrapper.jna.EricapiLibrary;
import de.norrivia.eric.wrapper.jna.EricapiLibrary.eric_druck_parameter_t;
import de.norrivia.eric.wrapper.jna.EricapiLibrary.eric_verschluesselungs_parameter_t;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.ToIntFunction;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Laedt die ERiC-Bibliothek und bietet ihre Funktionen an. close() beendet ERiC wieder.
 */
public class Eric implements AutoCloseable {
	/**
	 * Written into the version field of both parameter structs passed to EricBearbeiteVorgang.
	 */
	private static final int STRUKTUR_VERSION = 2;

	private final EricapiLibrary ericapiLib;
	private final CallbackHandler callbackHandler;

	/**
	 * Strings go to ERiC as UTF-8, whatever the platform's default encoding is.
	 */
	public Eric(String ericPath, String logPath) throws WrapperException, EricException {
		// The file name for ericapi comes from OsHelper and is resolved inside ericPath.
		String libraryPath = new File(ericPath, OsHelper.getOsSharedLibraryName("ericapi")).getAbsolutePath();
		try {
			ericapiLib = Native.load(libraryPath, EricapiLibrary.class,
					Collections.singletonMap(Library.OPTION_STRING_ENCODING, StandardCharsets.UTF_8.name()));
		} catch (UnsatisfiedLinkError e) {
			// Keeps the full path in the message. MainTest checks this text when the directory
			// holds no library.
			throw new WrapperException("ERiC-Bibliothek konnte nicht geladen werden: " + libraryPath, e);
		}
		// A non-OK code from initialisation becomes an EricException carrying ERiC's own text for
		// that code.
		check(ericapiLib.EricInitialisiere(ericPath, logPath));
		callbackHandler = new CallbackHandler(ericapiLib);
	}

	@Override
	public void close() {
		callbackHandler.close();
		ericapiLib.EricBeende();
	}

	public Errorcode checkStNr(String stNr) {
		// Returns the code as an Errorcode instead of throwing, so callers decide what counts as
		// invalid.
		return Errorcode.getErrorcode(ericapiLib.EricPruefeSteuernummer(stNr));
	}

	public List<FinanzamtLand> getFinanzamtLaender() throws EricException, WrapperException {
		List<FinanzamtLand> laender = new ArrayList<>();
		// Each FinanzamtLand element must have Landesnummer and Name children. text fails with a
		// NullPointerException when one is absent, because item(0) is then null.
		for (Element land : parse(holePuffer(ericapiLib::EricHoleFinanzamtLandNummern), "FinanzamtLand")) {
			laender.add(new FinanzamtLand(text(land, "Landesnummer"), text(land, "Name")));
		}
		return laender;
	}

	public List<Finanzamt> getFinanzaemter(String landId) throws EricException, WrapperException {
		List<Finanzamt> finanzaemter = new ArrayList<>();
		for (Element finanzamt : parse(holePuffer(puffer -> ericapiLib.EricHoleFinanzaemter(landId, puffer)),
				"Finanzamt")) {
			finanzaemter.add(new Finanzamt(text(finanzamt, "BuFaNummer"), text(finanzamt, "Name")));
		}
		return finanzaemter;
	}

	public String getFinanzamtsdaten(String finanzamtId) throws EricException {
		// Returns the raw XML unparsed.
		return holePuffer(puffer -> ericapiLib.EricHoleFinanzamtsdaten(finanzamtId, puffer));
	}

	public String getCertInfoXml(String certificatePath, String pin) throws EricException {
		int handle = openCertificate(certificatePath);
		try {
			return holePuffer(puffer -> ericapiLib.EricHoleZertifikatEigenschaften(handle, pin, puffer));
		} finally {
			// The handle is closed in finally, so it is released even when reading the properties
			// fails.
			ericapiLib.EricCloseHandleToCertificate(handle);
		}
	}

	public EricResult validate(String datenartVersion, String nutzdaten) throws EricException, WrapperException {
		// Validation only: no print or encryption struct is passed, and only ERiC's answer is
		// returned.
		return bearbeite(datenartVersion, nutzdaten, EricapiLibrary.ERIC_VALIDIERE, null, null).getEricResult();
	}

	/**
	 * Validiert und versendet die Nutzdaten; mit PrintParameters werden sie auch gedruckt, mit
	 * CertificateParameters authentifiziert versendet.
	 */
	public SendResponse sendAndPrint(String datenartVersion, String nutzdaten,
			CertificateParameters certificateParameters, PrintParameters printParameters)
			throws EricException, WrapperException {
		// Flags combine bitwise; a print request adds ERIC_DRUCKE to validate and send.
		int flags = EricapiLibrary.ERIC_VALIDIERE | EricapiLibrary.ERIC_SENDE;
		eric_druck_parameter_t druck = null;
		if (printParameters != null) {
			flags |= EricapiLibrary.ERIC_DRUCKE;
			druck = new eric_druck_parameter_t();
			druck.version = STRUKTUR_VERSION;
			druck.vorschau = printParameters.getVorschau();
			druck.ersteSeite = printParameters.getErsteSeite();
			druck.duplexDruck = printParameters.getDuplexDruck();
			if (printParameters.getPdfName() != null) {
				// Native.toByteArray appends a terminating NUL. The Memory block is sized to
				// include it, so ERiC reads a proper C string in UTF-8.
				byte[] pdfName = Native.toByteArray(printParameters.getPdfName(), StandardCharsets.UTF_8);
				druck.pdfName = new Memory(pdfName.length);
				druck.pdfName.write(0, pdfName, 0, pdfName.length);
			}
			druck.fussText = printParameters.getFussText();
		}
		if (certificateParameters == null) {
			// Without certificate parameters, no handle is opened and the data goes out
			// unauthenticated.
			return bearbeite(datenartVersion, nutzdaten, flags, druck, null);
		}
		// The certificate handle is opened for this call only.
		int handle = openCertificate(certificateParameters.getCertificatePath());
		try {
			eric_verschluesselungs_parameter_t krypto = new eric_verschluesselungs_parameter_t();
			krypto.version = STRUKTUR_VERSION;
			krypto.zertifikatHandle = handle;
			krypto.pin = certificateParameters.getPin();
			krypto.abrufCode = certificateParameters.getAbrufCode();
			return bearbeite(datenartVersion, nutzdaten, flags, druck, krypto);
		} finally {
			ericapiLib.EricCloseHandleToCertificate(handle);
		}
	}

	private SendResponse bearbeite(String datenartVersion, String nutzdaten, int flags,
			eric_druck_parameter_t druck, eric_verschluesselungs_parameter_t krypto)
			throws EricException, WrapperException {
		// Two separate buffers: one for ERiC's own answer and one for the server's. Both are freed
		// in finally whatever the outcome.
		PointerByReference rueckgabe = ericapiLib.EricRueckgabepufferErzeugen();
		PointerByReference serverantwort = ericapiLib.EricRueckgabepufferErzeugen();
		try {
			// The fresh IntByReference is an out-parameter whose value is never read afterwards.
			int rc = ericapiLib.EricBearbeiteVorgang(nutzdaten, datenartVersion, flags, druck, krypto,
					new IntByReference(), rueckgabe, serverantwort);
			// Both contents are read before the code is checked, so the exceptions below can carry
			// them.
			String rueckgabeXml = ericapiLib.EricRueckgabepufferInhalt(rueckgabe);
			String serverXml = ericapiLib.EricRueckgabepufferInhalt(serverantwort);
			// A rule-check failure collects every FehlerRegelpruefung element in document order.
			// Two broken fields give a list of two, as MainTest expects.
			if (rc == Errorcode.ERIC_GLOBAL_PRUEF_FEHLER.getErrorcode()) {
				List<ValidationError> validationErrors = new ArrayList<>();
				for (Element fehler : parse(rueckgabeXml, "FehlerRegelpruefung")) {
					validationErrors.add(new ValidationError(text(fehler, "Nutzdatenticket"),
							text(fehler, "Feldidentifikator"), text(fehler, "Text")));
				}
				throw new ValidationException(rc, getFehlerText(rc), validationErrors);
			}
			// Checked before the generic case, so a rejection that came with a server answer keeps
			// that answer in the exception.
			if (rc != Errorcode.ERIC_OK.getErrorcode() && !serverXml.isEmpty()) {
				throw new ResponseException(rc, getFehlerText(rc), serverXml);
			}
			if (rc != Errorcode.ERIC_OK.getErrorcode()) {
				// ERiC's answer, such as the parser's message, follows the text for the code.
				throw new EricException(rc, rueckgabeXml.isEmpty() ? getFehlerText(rc)
						: getFehlerText(rc) + System.lineSeparator() + rueckgabeXml);
			}
			// Reached only with ERIC_OK; the server answer may be empty, for example when nothing
			// was sent.
			return new SendResponse(new EricResult(rueckgabeXml), serverXml);
		} finally {
			ericapiLib.EricRueckgabepufferFreigeben(rueckgabe);
			ericapiLib.EricRueckgabepufferFreigeben(serverantwort);
		}
	}

	private int openCertificate(String certificatePath) throws EricException {
		IntByReference handle = new IntByReference();
		// The path goes to ERiC as NUL-terminated UTF-8 bytes. The second out-parameter is not
		// read.
		check(ericapiLib.EricGetHandleToCertificate(handle, new IntByReference(),
				Native.toByteArray(certificatePath, StandardCharsets.UTF_8)));
		return handle.getValue();
	}

	/**
	 * Calls an ERiC function that writes into a return buffer and gives back the buffer's content.
	 */
	private String holePuffer(ToIntFunction<PointerByReference> aufruf) throws EricException {
		PointerByReference puffer = ericapiLib.EricRueckgabepufferErzeugen();
		try {
			// The content is read only after check passes, and the buffer is freed in every case.
			check(aufruf.applyAsInt(puffer));
			return ericapiLib.EricRueckgabepufferInhalt(puffer);
		} finally {
			ericapiLib.EricRueckgabepufferFreigeben(puffer);
		}
	}

	private void check(int rc) throws EricException {
		if (rc != Errorcode.ERIC_OK.getErrorcode()) {
			throw new EricException(rc, getFehlerText(rc));
		}
	}

	private String getFehlerText(int rc) {
		PointerByReference puffer = ericapiLib.EricRueckgabepufferErzeugen();
		try {
			// The return code of EricHoleFehlerText itself is ignored, so a failure there yields
			// whatever the buffer holds.
			ericapiLib.EricHoleFehlerText(rc, puffer);
			return ericapiLib.EricRueckgabepufferInhalt(puffer);
		} finally {
			ericapiLib.EricRueckgabepufferFreigeben(puffer);
		}
	}

	/**
	 * The default factory is not namespace-aware, so plain tag names match. Returns all matching
	 * elements in document order, or an empty list if there are none. Unparseable input becomes a
	 * WrapperException that includes the XML.
	 */
	private static List<Element> parse(String xml, String tagName) throws WrapperException {
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getElementsByTagName(tagName);
			List<Element> elements = new ArrayList<>();
			for (int i = 0; i < nodes.getLength(); i++) {
				elements.add((Element) nodes.item(i));
			}
			return elements;
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new WrapperException("Antwort des ERiC nicht lesbar: " + xml, e);
		}
	}

	private static String text(Element element, String tagName) {
		return element.getElementsByTagName(tagName).item(0).getTextContent();
	}

	/**
	 * Das Ergebnis eines Versands: die Antwort des ERiC und die des Servers.
	 */
	public static class SendResponse {
		private final EricResult ericResult;
		private final String serverResponse;

		public SendResponse(EricResult ericResult, String serverResponse) {
			this.ericResult = ericResult;
			this.serverResponse = serverResponse;
		}

		public EricResult getEricResult() {
			return ericResult;
		}

		public String getServerResponse() {
			return serverResponse;
		}
	}
}
