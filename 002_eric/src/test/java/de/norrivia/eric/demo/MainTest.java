/*
 * Runs the demo's Main.main in-process with redirected standard streams. The options -d for the
 * ERiC directory and -l for a per-test temporary directory come before each test's arguments.
 * Standard input supplies the answer to the demo's send question, J or N, while output and error
 * text are captured for assertions. Effects on the server are checked by counting the XML files
 * under logDir/elster-server. Modified input files are written to the same temporary directory, so
 * every test starts from unchanged sample data.
 */
package de.norrivia.eric.demo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Runs the demo as its users do, against ERiC's stand-in in stubs/ericapi.
 */
class MainTest {
    private static final String ERIC_DIR = System.getProperty("eric.dir");
    private static final String CERTIFICATE = ERIC_DIR + "/test.pfx";
    /**
     * Read and written as ISO-8859-15 wherever the tests change it.
     */
    private static final Path STEUERSATZ = Paths.get(System.getProperty("basedir"), "steuersatz.xml");

    /**
     * JUnit creates and later deletes a fresh directory for each test, so logs and kept data sets
     * never carry over between tests.
     */
    @TempDir
    Path logDir;

    /**
     * Collects the error output of every run within one test, which lets a test assert on errors
     * from two runs at once.
     */
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    /** Starts the demo with ERiC from stubs/ericapi, its log and server data in logDir. */
    private String[] demo(String... args) {
        // For example, demo("ESt_2011", "f.xml") gives [-d, dir, -l, log, ESt_2011, f.xml].
        String[] options = { "-d", ERIC_DIR, "-l", logDir.toString() };
        String[] all = Arrays.copyOf(options, options.length + args.length);
        System.arraycopy(args, 0, all, options.length, args.length);
        return all;
    }

    /** Runs the demo, answering its question with input. */
    private String run(String input, String... args) {
        return run(new ByteArrayInputStream(input.getBytes(UTF_8)), args);
    }

    /**
     * Streams are restored in finally, so an exception from Main leaves later tests with the real
     * console.
     */
    private String run(InputStream input, String... args) {
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        InputStream stdin = System.in;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, UTF_8));
        System.setErr(new PrintStream(err, true, UTF_8));
        System.setIn(input);
        try {
            Main.main(args);
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
            System.setIn(stdin);
        }
        return out.toString(UTF_8);
    }

    private Path steuersatz(String from, String to) throws IOException {
        Path file = logDir.resolve("steuersatz.xml");
        // String.replace changes every occurrence, and the ISO-8859-15 round trip keeps the
        // umlauts' bytes as they were.
        Files.write(file, new String(Files.readAllBytes(STEUERSATZ), "ISO-8859-15").replace(from, to)
                .getBytes("ISO-8859-15"));
        return file;
    }

    private long keptDataSets() throws IOException {
        Path server = logDir.resolve("elster-server");
        // Files.list throws if the server directory does not exist. The stream is closed by
        // try-with-resources to release the directory handle.
        try (var files = Files.list(server)) {
            return files.filter(f -> f.toString().endsWith(".xml")).count();
        }
    }

    @Test
    void help() {
        // Empty input: the help path must not read an answer.
        String out = run("", "--help");
        assertTrue(out.contains("Usage:"), out);
        assertTrue(out.contains("java -jar EricDemo.jar -c cert.pfx -p 123456 ESt_2011 steuersatz.xml"), out);
    }

    @Test
    void checksTaxNumbers() {
        String out = run("N", demo("ESt_2011", STEUERSATZ.toString()));
        assertTrue(out.startsWith("Prüfe Steuernummern...\nSteuernummer 1234567890123 ungueltig\n"
                + "Steuernummer 5133051000020 gueltig\n"), out);
    }

    @Test
    void listsLaenderAndFinanzaemterWithTheFirstAndLastDetails() {
        String out = run("N", demo("ESt_2011", STEUERSATZ.toString()));
        // Only the first and last Land appear, with " ..." marking the ones left out.
        assertTrue(out.contains("Finanzamt-Laender:\n11 Berlin\n ...\n51 Nordrhein-Westfalen\n"), out);
        assertTrue(out.contains("Finanzaemter:\n1127 Charlottenburg\n"), out);
        assertTrue(out.contains("<Strasse>Bismarckstraße 48</Strasse>"), out);
        // The Finanzamt list is shortened in the same way, and the details of both ends are
        // printed.
        assertTrue(out.contains(" ...\n5147 Düsseldorf-Süd\n"), out);
        assertTrue(out.contains("<Strasse>Kruppstraße 110</Strasse>"), out);
    }

    @Test
    void showsCertificateProperties() {
        String out = run("N", demo("-c", CERTIFICATE, "-p", "123456", "ESt_2011", STEUERSATZ.toString()));
        assertTrue(out.contains("Zertifikateigenschaften:"), out);
        assertTrue(out.contains("<Subject>CN=test</Subject>"), out);
    }

    @Test
    void wrongPinIsAnEricError() {
        // The answer J is given, yet validation must never start, because the wrong PIN fails
        // earlier at the certificate step.
        String out = run("J", demo("-c", CERTIFICATE, "-p", "654321", "ESt_2011", STEUERSATZ.toString()));
        assertTrue(err.toString(UTF_8).contains("Eric Fehler:"), err.toString(UTF_8));
        assertTrue(err.toString(UTF_8).contains("ERIC_CRYPT_E_PIN_WRONG"), err.toString(UTF_8));
        assertFalse(out.contains("Validiere"), out);
    }

    @Test
    void validatesAndStopsWithoutJa() throws IOException {
        // With N, the demo validates and prints ERiC's answer but sends nothing, so no data set is
        // kept.
        String out = run("N", demo("ESt_2011", STEUERSATZ.toString()));
        assertTrue(out.contains("Validierung erfolgreich.\n<?xml"), out);
        assertTrue(out.contains("<Nutzdatenticket>1</Nutzdatenticket>"), out);
        assertFalse(out.contains("Sende und drucke"), out);
        assertEquals(0, keptDataSets());
    }

    @Test
    void listsValidationErrors() throws IOException {
        // Empties the first name and inserts a tax number that fails the check, giving exactly two
        // numbered errors and no third.
        Path file = steuersatz("<Vorname>Max</Vorname>", "<Vorname/><StNr>5133151000020</StNr>");
        String out = run("J", demo("ESt_2011", file.toString()));
        String errors = err.toString(UTF_8);
        assertTrue(errors.contains("1. Validierungsfehler: \nNutzdatenticket: 1\n"
                + "Feldidentifikator: /Elster/DatenTeil/Nutzdatenblock/Nutzdaten/ESt/Vorname\n"), errors);
        assertTrue(errors.contains("2. Validierungsfehler: \nNutzdatenticket: 1\n"
                + "Feldidentifikator: /Elster/DatenTeil/Nutzdatenblock/Nutzdaten/ESt/StNr\n"), errors);
        assertFalse(errors.contains("3. Validierungsfehler"), errors);
        assertFalse(out.contains("Validierung erfolgreich"), out);
    }

    @Test
    void reportsAFileThatCannotBeRead() {
        // Names a file that was never created in the temporary directory.
        run("J", demo("ESt_2011", logDir.resolve("fehlt.xml").toString()));
        assertTrue(err.toString(UTF_8).contains("Konnte Eingabedatensatz nicht einlesen:"), err.toString(UTF_8));
    }

    @Test
    void reportsEricErrorsWithTheirText() throws IOException {
        // Two runs in one test. The data type version does not match the data, and removing the
        // closing root tag makes the XML unparseable; err holds both messages.
        run("J", demo("LStB_2024", STEUERSATZ.toString()));
        run("J", demo("ESt_2011", steuersatz("</Elster>", "").toString()));
        String errors = err.toString(UTF_8);
        assertTrue(errors.contains("(Fehlercode: ERIC_GLOBAL_DATENARTVERSION_XML_INKONSISTENT)"), errors);
        assertTrue(errors.contains("(Fehlercode: ERIC_IO_PARSE_FEHLER)"), errors);
    }

    @Test
    void sendsAndPrintsAuthenticatedAfterJa() throws IOException {
        // Deleted first, so the check below sees only the PDF written by this run in the working
        // directory.
        Path pdf = Paths.get("ericprint.pdf");
        Files.deleteIfExists(pdf);
        String out = run("J", demo("-c", CERTIFICATE, "-p", "123456", "ESt_2011", STEUERSATZ.toString()));
        assertTrue(out.contains("Sende authentifiziert\n"), out);
        assertTrue(out.contains("1/5: XML einlesen\n"), out);
        assertTrue(out.contains("5/5: Drucken\n"), out);
        assertTrue(out.contains("[###"), out);
        assertTrue(out.contains("Senden und Drucken erfolgreich."), out);
        // (?s) lets .* cross line breaks, so the ticket may appear anywhere after the heading.
        assertTrue(out.matches("(?s).*Serverantwort:\n.*<TransferTicket>ET\\d+</TransferTicket>.*"), out);
        assertArrayEquals("%PDF".getBytes(UTF_8), Arrays.copyOf(Files.readAllBytes(pdf), 4));
        assertEquals(1, keptDataSets());
    }

    @Test
    void showsProgressAfterAGarbageCollection() {
        // The answer is read once the callbacks are registered; a collection then must not free them.
        InputStream ja = new ByteArrayInputStream("J".getBytes(UTF_8)) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Forces a collection at each bulk read, which is when the demo is waiting for the
                // answer.
                System.gc();
                return super.read(b, off, len);
            }
        };
        String out = run(ja, demo("ESt_2011", STEUERSATZ.toString()));
        assertTrue(out.contains("1/5: XML einlesen\n[###"), out);
    }

    @Test
    void sendsUnauthenticatedWithoutCertificate() throws IOException {
        // A lowercase j must be accepted as well.
        String out = run("j", demo("ESt_2011", STEUERSATZ.toString()));
        assertFalse(out.contains("Sende authentifiziert"), out);
        assertTrue(out.contains("<TransferTicket>ET"), out);
        assertEquals(1, keptDataSets());
    }

    @Test
    void serverRefusesAnUnknownEmpfaenger() throws IOException {
        // The server rejects the unknown recipient 9999. Its answer goes to the error stream and
        // no data set is kept.
        run("J", demo("ESt_2011", steuersatz(">5133</Empfaenger>", ">9999</Empfaenger>").toString()));
        String errors = err.toString(UTF_8);
        assertTrue(errors.contains("Serverantwort:"), errors);
        assertTrue(errors.contains("9999"), errors);
        assertEquals(0, keptDataSets());
    }

    @Test
    void missingLibraryIsAWrapperError() {
        // No -l option, and -d points at a directory with no library, so loading fails inside
        // Eric's constructor.
        run("J", "-d", logDir.toString(), "ESt_2011", STEUERSATZ.toString());
        assertTrue(err.toString(UTF_8).contains("Unerwartete Java-Ausnahme:"), err.toString(UTF_8));
        assertTrue(err.toString(UTF_8).contains("ERiC-Bibliothek konnte nicht geladen werden"), err.toString(UTF_8));
    }
}
