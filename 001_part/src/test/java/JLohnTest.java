/*
 * Integration tests that run JLohn.main in-process with swapped standard streams, typing the PIN
 * as the only input line. senden pulls the TransferTicket out of the output and fails if there is
 * none. protokoll fetches the protocol for a given certificate, and eingaenge counts its Eingang
 * elements. Together these let tests compare the server's record before and after a send, and
 * check that particular tickets appear in it.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts JLohn's two ELSTER tasks as its users do, against ERiC's stand-in in stubs/ericapi. The
 * stand-in's server keeps what it receives below the working directory, target/.
 */
class JLohnTest {
    private static final String ERIC_DIR = System.getProperty("eric.dir");
    /**
     * Paths.get throws if the basedir property is unset, which fails the class's initialisation.
     */
    private static final String LSTB = Paths.get(System.getProperty("basedir"), "lstb.xml").toString();
    /**
     * Captures the text up to the next tag, for example ET123 from
     * <TransferTicket>ET123</TransferTicket>.
     */
    private static final Pattern TICKET = Pattern.compile("<TransferTicket>([^<]+)</TransferTicket>");

    /**
     * Shared by every run within one test, so it holds the error output of all runs so far. JUnit
     * creates a fresh instance for each test method.
     */
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    /** Runs JLohn and types the PIN at its prompt. */
    private String run(String pin, String... args) throws Exception {
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        InputStream stdin = System.in;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, UTF_8));
        System.setErr(new PrintStream(err, true, UTF_8));
        // The trailing newline ends the line that readLine waits for.
        System.setIn(new ByteArrayInputStream((pin + "\n").getBytes(UTF_8)));
        try {
            JLohn.main(args);
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
            System.setIn(stdin);
        }
        return out.toString(UTF_8);
    }

    private String senden(String pin) throws Exception {
        String out = run(pin, "senden", ERIC_DIR, ERIC_DIR + "/test.pfx", LSTB);
        Matcher ticket = TICKET.matcher(out);
        // On failure, the assertion message shows both the output and the error text.
        assertTrue(ticket.find(), out + err.toString(UTF_8));
        return ticket.group(1);
    }

    private String protokoll(String certificate) throws Exception {
        return run("123456", "protokoll", ERIC_DIR, ERIC_DIR + "/" + certificate);
    }

    private static int eingaenge(String protokoll) {
        // Limit -1 keeps trailing empty pieces. "a<Eingang>b<Eingang>" splits into three pieces,
        // giving 2; with the default limit the last piece would be dropped and the count would
        // fall to 1.
        return protokoll.split("<Eingang>", -1).length - 1;
    }

    @Test
    void sendsTheLohnsteuerbescheinigung() throws Exception {
        String ticket = senden("123456");
        assertTrue(ticket.startsWith("ET"), ticket);
    }

    @Test
    void protocolListsWhatWasSent() throws Exception {
        String first = senden("123456");
        String protokoll = protokoll("test.pfx");
        assertTrue(protokoll.contains("<TransferTicket>" + first + "</TransferTicket>"), protokoll);
        String second = senden("123456");
        protokoll = protokoll("test.pfx");
        // The first ticket must still be listed after a second send, so the protocol adds entries
        // rather than replacing them.
        assertTrue(protokoll.contains("<TransferTicket>" + first + "</TransferTicket>"), protokoll);
        assertTrue(protokoll.contains("<TransferTicket>" + second + "</TransferTicket>"), protokoll);
    }

    @Test
    void wrongPinSendsNothing() throws Exception {
        // Compares counts rather than expecting an absolute number, since the protocol also lists
        // earlier sends with this certificate.
        int before = eingaenge(protokoll("test.pfx"));
        String out = run("000000", "senden", ERIC_DIR, ERIC_DIR + "/test.pfx", LSTB);
        assertFalse(out.contains("<TransferTicket>"), out);
        assertTrue(err.toString(UTF_8).contains("ERIC_CRYPT_E_PIN_WRONG"), err.toString(UTF_8));
        assertEquals(before, eingaenge(protokoll("test.pfx")));
    }

    @Test
    void protocolOfACertificateThatSentNothingIsEmpty() throws Exception {
        senden("123456");
        // The send just before uses test.pfx, so the protocol for test2.pfx must still hold no
        // entry.
        String protokoll = protokoll("test2.pfx");
        assertTrue(protokoll.contains("<Protokoll>"), protokoll);
        assertEquals(0, eingaenge(protokoll));
    }

    @Test
    void wrongArgumentsPrintTheUsage() throws Exception {
        // Only two arguments follow "senden", so main prints the usage and returns without reading
        // the PIN.
        assertTrue(run("", "senden", ERIC_DIR).startsWith("Aufruf: java -jar JLohn.jar senden"));
    }
}
