/*
 * Command-line demo that runs the Eric wrapper from start to finish. JCommander fills the
 * annotated fields from the arguments. run then either prints usage with examples, or opens an
 * Eric instance on the library and log directories. With that instance it checks tax numbers,
 * lists Finanzämter, dumps certificate properties when -c was given, and reads, validates and
 * optionally sends a tax data file, in that order. Eric is closed by try-with-resources, and an
 * EricException or WrapperException from any step is printed to stderr rather than rethrown.
 */
package de.norrivia.eric.demo;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;

import de.norrivia.eric.wrapper.CertificateParameters;
import de.norrivia.eric.wrapper.Eric;
import de.norrivia.eric.wrapper.EricResult;
import de.norrivia.eric.wrapper.Errorcode;
import de.norrivia.eric.wrapper.Finanzamt;
import de.norrivia.eric.wrapper.FinanzamtLand;
import de.norrivia.eric.wrapper.PrintParameters;
import de.norrivia.eric.wrapper.exception.EricException;
import de.norrivia.eric.wrapper.exception.WrapperException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Main {

    /**
     * Positional arguments: index 0 is the Datenart version and index 1 is the tax data file.
     * Missing entries fall back to defaults in validateAndSendTaxCase.
     */
    @Parameter(description = "[DatenartVersion] [Steuersatzdatei]")
    private List<String> params = new ArrayList<String>();

    @Parameter(names = { "-c", "--certificate" }, description = "Pfad zu einem Benutzerzertifikat")
    private String certificate;

    @Parameter(names = { "-p", "--pin" }, description = "PIN fuer das Benutzerzertifikat")
    private String certificatePin;

    /**
     * The default is the absolute path of the working directory, set when Main is constructed.
     * JCommander overwrites it only if -d is given.
     */
    @Parameter(names = { "-d", "--dir" }, description = "Verzeichnis der ERiC-Bibliotheken")
    private String ericPath = getCurrentDirectory();

    /**
     * Same default rule as ericPath, overridden only by -l.
     */
    @Parameter(names = { "-l", "--logdir" }, description = "Verzeichnis fuer die ERiC-Protokolldateien")
    private String logPath = getCurrentDirectory();

    @Parameter(names = "--help", help = true, description = "Kommandozeilen Hilfe anzeigen")
    private boolean help;

    public static void main(String[] args) {
        Main main = new Main();
        // The constructor parses args into main's fields, so a parse error throws here before run
        // is reached.
        JCommander commander = new JCommander(main, args);
        main.run(commander);
    }

    private void run(JCommander commander) {
        if (help) {
            commander.usage();
            System.out.println("");
            System.out.println("Beispiele:");
            System.out.println("      java -jar EricDemo.jar ESt_2011 steuersatz.xml");
            System.out.println("      java -jar EricDemo.jar -c cert.pfx -p 123456 ESt_2011 steuersatz.xml");
            System.out.println("");
            System.out.println("Die Steuersatzdatei muss einen XML-Steuersatz beinhalten. "
                    + "Die Datenartversion muss passend zur Steuersatzdatei angegeben werden.");
        } else {
            // Eric is closed after the last step and also when a step throws. The catches below
            // end the run at the first failing step, so later steps are skipped.
            try (Eric eric = new Eric(ericPath, logPath)) {
                checkStNrs(eric);
                printFinanzaemter(eric);
                if (certificate != null) {
                    printCertificateProperties(eric);
                }
                validateAndSendTaxCase(eric);
            } catch (EricException e) {
                System.err.println("Eric Fehler:");
                e.printStackTrace(System.err);
            } catch (WrapperException e) {
                System.err.println("Unerwartete Java-Ausnahme:");
                e.printStackTrace(System.err);
            }
        }
    }

    /**
     * Prints "gueltig" only for ERIC_OK. Any other error code counts as invalid and is only
     * printed, never thrown, so the run goes on.
     */
    private void checkStNr(Eric eric, String stNr) {
        Errorcode errorcode = eric.checkStNr(stNr);
        System.out.print("Steuernummer " + stNr);
        if (errorcode == Errorcode.ERIC_OK)
            System.out.println(" gueltig");
        else
            System.out.println(" ungueltig");
    }

    private void printFinanzaemter(Eric eric) throws EricException, WrapperException {
        List<FinanzamtLand> finanzamtLaender = eric.getFinanzamtLaender();
        System.out.println("Finanzamt-Laender:");
        // Only the first and last entries are printed around an ellipsis, so a list with a single
        // entry shows it twice.
        if (finanzamtLaender.isEmpty())
            System.out.println(" Keine Laender erhalten.");
        else {
            System.out.println(finanzamtLaender.get(0));
            System.out.println(" ...");
            System.out.println(finanzamtLaender.get(finanzamtLaender.size() - 1));
        }

        // Collects the offices of every Land with one getFinanzaemter call per Land id. The
        // combined list is empty only when every Land returned none.
        List<Finanzamt> finanzaemter = new ArrayList<>();
        for (FinanzamtLand finanzamtLand : finanzamtLaender) {
            finanzaemter.addAll(eric.getFinanzaemter(finanzamtLand.id));
        }
        System.out.println("Finanzaemter:");
        if (finanzaemter.isEmpty())
            System.out.println(" Keine Finanzaemter erhalten.");
        else {
            System.out.println(finanzaemter.get(0));
            // Detail data is fetched by office id only for the two entries that are printed.
            System.out.println(eric.getFinanzamtsdaten(finanzaemter.get(0).getId()));
            System.out.println(" ...");
            System.out.println(finanzaemter.get(finanzaemter.size() - 1));
            System.out.println(eric.getFinanzamtsdaten(finanzaemter.get(finanzaemter.size() - 1).getId()));
        }
    }

    private void printCertificateProperties(Eric eric) throws EricException, WrapperException {
        System.out.println("Zertifikateigenschaften:");
        // The PIN is null when -p is omitted and is passed on unchanged.
        String xml = eric.getCertInfoXml(certificate, certificatePin);
        System.out.println(xml);
    }

    private void validateAndSendTaxCase(Eric eric) throws EricException, WrapperException {
        // Example: with no positional arguments, steuersatz.xml is validated as ESt_2011. With one
        // argument, only the version changes and the file stays steuersatz.xml.
        final String datenartVersion = params.size() > 0 ? params.get(0) : "ESt_2011";
        final String file = params.size() > 1 ? params.get(1) : "steuersatz.xml";

        System.out.println("Lese Steuersatz...");

        final String nutzdaten;
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(file));
            // The bytes are decoded as ISO-8859-15 into the Nutzdaten string. A read failure
            // prints the error and returns before validation.
            nutzdaten = new String(bytes, "ISO-8859-15");
        } catch (UnsupportedEncodingException e) {
            System.err.println("Unerwartete Java-Ausnahme:");
            e.printStackTrace(System.err);
            return;
        } catch (IOException e) {
            System.err.println("Konnte Eingabedatensatz nicht einlesen:");
            e.printStackTrace(System.err);
            return;
        }

        System.out.println("Validiere Steuersatz...");
        EricResult validateResult = eric.validate(datenartVersion, nutzdaten);
        // Reached only when validate returns normally. A thrown exception skips the prompt and the
        // send and goes to the catches in run.
        System.out.println("Validierung erfolgreich.");
        System.out.println(validateResult);

        System.out.println("Soll der Steuerdatensatz gedruckt und versendet werden? (Ja,Nein)?");
        final char c;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
            // Only the first character is read, so "Ja", "ja", "Yes" and "y" all count as yes. At
            // end of input, read returns -1, which casts to a char that matches no answer. The try
            // block closes the reader and, with it, System.in.
            c = (char) reader.read();
        } catch (IOException e) {
            System.err.println("Fehler beim Einlesen eines Zeichens:");
            e.printStackTrace(System.err);
            return;
        }
        if (c == 'Y' || c == 'y' || c == 'J' || c == 'j') {

            System.out.println("Sende und drucke den Steuerdatensatz...");

            // Stays null without -c, so sendAndPrint then gets no certificate parameters.
            CertificateParameters certificateParameters = null;
            if (certificate != null) {
                System.out.println("Sende authentifiziert");
                certificateParameters = new CertificateParameters(certificate, certificatePin);
            }

            PrintParameters printParameters = new PrintParameters(0, 0, 0, "ericprint.pdf", null);
            // Uses the same version and Nutzdaten that were validated. The response bundles the
            // Eric result with the server's reply, both printed below.
            Eric.SendResponse sendResponse =
                    eric.sendAndPrint(datenartVersion, nutzdaten, certificateParameters, printParameters);

            System.out.println("Senden und Drucken erfolgreich.");
            System.out.println(sendResponse.getEricResult());
            System.out.println("Serverantwort:");
            System.out.println(sendResponse.getServerResponse());
        }
    }

    private void checkStNrs(Eric eric) {
        System.out.println("Pr\u00fcfe Steuernummern...");
        // Two fixed sample numbers. Each result is printed, and neither outcome stops the run.
        checkStNr(eric, "1234567890123");
        checkStNr(eric, "5133051000020");
    }

    private static String getCurrentDirectory() {
        return new File(".").getAbsolutePath();
    }
}
