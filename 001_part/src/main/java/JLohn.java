/*
 * Command-line tool that either sends a Lohnsteuerbescheinigung file to ELSTER or fetches the
 * protocol of what was sent, both authenticated with a certificate and its PIN. main picks the
 * task from the arguments, reads the PIN from standard input into the shared field pin, then runs
 * the task on a new thread and waits for it. Each ELSTER method opens its own Eric instance, sends
 * through sendAndPrint without printing, and prints the server's answer. Try-with-resources shuts
 * ERiC down again even when sending throws.
 */
import de.norrivia.eric.wrapper.CertificateParameters;
import de.norrivia.eric.wrapper.Eric;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Das Lohnprogramm mit seinen ELSTER-Aufgaben: Lohnsteuerbescheinigung senden und ihr Protokoll
 * anfordern, authentifiziert mit dem Zertifikat und seiner PIN.
 */
public class JLohn {
	/**
	 * Die Protokollanforderung: eine Datenabholung der gesendeten Lohnsteuerbescheinigungen.
	 */
	private static final String PROTOKOLLANFORDERUNG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<Elster xmlns=\"http://www.elster.de/elsterxml/schema/v11\">"
			+ "<TransferHeader version=\"11\"><Verfahren>ElsterDatenabholung</Verfahren>"
			+ "<DatenArt>Datenabholung</DatenArt><Vorgang>send-Auth</Vorgang></TransferHeader>"
			+ "<DatenTeil><Nutzdatenblock><NutzdatenHeader version=\"11\"><NutzdatenTicket>1</NutzdatenTicket>"
			+ "</NutzdatenHeader><Nutzdaten><Abholung><DatenArt>LStB</DatenArt></Abholung></Nutzdaten>"
			+ "</Nutzdatenblock></DatenTeil></Elster>";

	/**
	 * Set before a task runs; the tasks read it when they run.
	 */
	String pin;

	/**
	 * Directory holding the ERiC library, passed as ericPath to every Eric this class opens.
	 */
	private final String ericPath;
	private final String certificate;
	/**
	 * Path of the file to send; null for the protocol task, whose method never reads it.
	 */
	private final String lstbFile;

	JLohn(String ericPath, String certificate, String lstbFile) {
		this.ericPath = ericPath;
		this.certificate = certificate;
		this.lstbFile = lstbFile;
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		JLohn jlohn;
		Runnable task;
		// The argument count decides as well: "senden" followed by anything other than three
		// values falls through to the usage text.
		if (args.length == 4 && args[0].equals("senden")) {
			jlohn = new JLohn(args[1], args[2], args[3]);
			task = new JLohnSenden3(jlohn);
		} else if (args.length == 3 && args[0].equals("protokoll")) {
			jlohn = new JLohn(args[1], args[2], null);
			task = new JLohnProtokollanfordern3(jlohn);
		} else {
			System.out.println("Aufruf: java -jar JLohn.jar senden <ERiC-Verzeichnis> <Zertifikat> <LStB-Datei>"
					+ " | protokoll <ERiC-Verzeichnis> <Zertifikat>");
			// Returns before the PIN prompt, so wrong arguments never wait on standard input.
			return;
		}
		System.out.print("PIN des Zertifikats: ");
		System.out.flush();
		// readLine yields null at end of input. The field is written before start(), which makes
		// the value visible to the new thread.
		jlohn.pin = new BufferedReader(new InputStreamReader(System.in)).readLine();
		Thread thread = new Thread(task);
		thread.start();
		// join keeps main waiting until the task ends, so all of its output is written when main
		// returns.
		thread.join();
	}

	/**
	 * Sendet die Lohnsteuerbescheinigung authentifiziert; die Serverantwort enthaelt das
	 * TransferTicket.
	 */
	void lstbSenden3(String pin) throws Exception {
		// Read as ISO-8859-15, as the demo reads its data.
		String daten = new String(Files.readAllBytes(Paths.get(lstbFile)), "ISO-8859-15");
		// The absolute working directory becomes ERiC's log path.
		try (Eric eric = new Eric(ericPath, getCurrentDirectory())) {
			// The data type version is "LStB_" followed by St's getMaxJahr. sendAndPrint validates
			// the data before sending it.
			Eric.SendResponse response = eric.sendAndPrint("LStB_" + new St().getMaxJahr(), daten,
					new CertificateParameters(certificate, pin), null);
			System.out.println(response.getEricResult());
			System.out.println("Serverantwort:");
			System.out.println(response.getServerResponse());
		}
	}

	/**
	 * Fordert das Protokoll der gesendeten Lohnsteuerbescheinigungen an.
	 */
	void lstbProtokollanfordern3(String pin) throws Exception {
		try (Eric eric = new Eric(ericPath, getCurrentDirectory())) {
			// Sends the fixed request under the data type Datenabholung; only the server's answer
			// is printed.
			Eric.SendResponse response = eric.sendAndPrint("Datenabholung", PROTOKOLLANFORDERUNG,
					new CertificateParameters(certificate, pin), null);
			System.out.println("Protokoll:");
			System.out.println(response.getServerResponse());
		}
	}

	private static String getCurrentDirectory() {
		return new File(".").getAbsolutePath();
	}
}
