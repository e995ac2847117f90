package de.norrivia.eric.wrapper.jna;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Arrays;
import java.util.List;

/**
 * Diese Schnittstelle beschreibt die verfügbaren Funktionen der nativen ERiC
 * Bibliothek.
 * 
 */
public interface EricapiLibrary extends Library {

	/**
	 * Bit flags for the flags argument of EricBearbeiteVorgang, combined with bitwise OR; e.g.
	 * ERIC_VALIDIERE | ERIC_SENDE gives 6.
	 */
	int ERIC_VALIDIERE = 2;
	int ERIC_SENDE = 4;
	int ERIC_DRUCKE = 32;

	int EricBearbeiteVorgang(String bearbeitungsNutzdaten, String datenartVersion, int flags,
			eric_druck_parameter_t drucken, eric_verschluesselungs_parameter_t verschluessele,
			IntByReference transferHandle, PointerByReference pRueckgabePuffer,
			PointerByReference pServerDatenPuffer);

	int EricEinstellungSetzen(String schluessel, String wert);

	/**
	 * Overload that passes the value as raw bytes, bypassing the String-to-char* conversion JNA
	 * applies with its configured encoding.
	 */
	int EricEinstellungSetzen(String schluessel, byte[] wert);

	int EricHoleFehlerText(int errorCode, PointerByReference fehlerpuffer);

	PointerByReference EricRueckgabepufferErzeugen();

	String EricRueckgabepufferInhalt(PointerByReference pRueckgabePuffer);

	int EricRueckgabepufferLaenge(PointerByReference hRueckgabePuffer);

	int EricRueckgabepufferFreigeben(PointerByReference pRueckgabePuffer);

	int EricHoleFinanzamtLandNummern(PointerByReference puffer);

	int EricHoleFinanzaemter(String land, PointerByReference puffer);

	int EricHoleFinanzamtsdaten(String finanzamtsnummer, PointerByReference puffer);

	int EricPruefeSteuernummer(String nummer);

	int EricGetAuswahlListen(String list, String par1, PointerByReference auswahlListe);

	int EricGetHandleToCertificate(IntByReference phCert, IntByReference pfilter, byte[] params);

	int EricCloseHandleToCertificate(int hCert);

	/**
	 * The callback object must stay strongly referenced while registered; once garbage-collected,
	 * JNA releases its native stub and later native calls hit freed code.
	 */
	int EricRegistriereFortschrittCallback(EricFortschrittCallback fpCb, Pointer pCbData);

	int EricRegistriereGlobalenFortschrittCallback(EricFortschrittCallback fpCb, Pointer pCbData);

	int EricHoleZertifikatEigenschaften(int hCert, String name, PointerByReference pValue);

	int EricInitialisiere(String versionClient, String logPath);

	int EricBeende();

	int EricDekodiereDaten(int modus, String dateiName, String password, PointerByReference options);

	int EricGetPublicKey(eric_verschluesselungs_parameter_t encryptionParameter, PointerByReference publicKey);

	/**
	 * Parameter für die Verschlüsselung der Daten.
	 */
	class eric_verschluesselungs_parameter_t extends Structure {
		/**
		 * Versionsnummer der aufrufenden Struktur.
		 */
		public int version;

		/**
		 * Handle auf Zertifikat.
		 */
		public int zertifikatHandle;

		/**
		 * PIN des Zertifikats.
		 */
		public String pin;

		/**
		 * Abrufcode.
		 */
		public String abrufCode;

		@Override
		protected List<String> getFieldOrder() {
			// JNA lays out fields in exactly this order; each name must match a public field, and
			// the order must match the native struct or values land at wrong offsets.
			return Arrays.asList("version", "zertifikatHandle", "pin", "abrufCode");
		}
	}

	/**
	 * Parameter für die Optionen zum Druck der Daten.
	 */
	class eric_druck_parameter_t extends Structure {
		/**
		 * Versionsnummer der aufrufenden Struktur.
		 */
		public int version;

		/**
		 * 1 setzen, wenn Entwurf gedruckt werden soll.
		 */
		public int vorschau;

		/**
		 * Angabe zur ersten Seite des Drucks.
		 */
		public int ersteSeite;

		/**
		 * 1 setzen, wenn der Druck beidseitig erfolgen soll.
		 */
		public int duplexDruck;

		/**
		 * Pointer auf 0-terminierten String mit dem PDF-Namen.
		 */
		public Pointer pdfName;

		/**
		 * Angabe des Fußtextes für die gedruckten Seiten.
		 */
		public String fussText;

		@Override
		protected List<String> getFieldOrder() {
			// Same rule as above: this order defines the native memory layout.
			return Arrays.asList("version", "vorschau", "ersteSeite", "duplexDruck", "pdfName", "fussText");
		}
	}

	/**
	 * Callback-Funktion, die von der ERiC-Bibliothek aufgerufen wird.
	 */
	static interface EricFortschrittCallback extends Callback {
		void invoke(int id, int pos, int max, Pointer pCbData);
	}

}
