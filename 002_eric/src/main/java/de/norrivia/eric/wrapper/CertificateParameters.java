/*
 * Immutable holder for a certificate path, its PIN and an optional abrufCode.
 */
package de.norrivia.eric.wrapper;

public class CertificateParameters {
    private final String certificatePath;
    private final String pin;
    private final String abrufCode;

    public CertificateParameters(String certificatePath, String pin, String abrufCode) {
        this.certificatePath = certificatePath;
        this.pin = pin;
        this.abrufCode = abrufCode;
    }

    /**
     * Leaves abrufCode null; the two-argument form is the one Main uses.
     */
    public CertificateParameters(String certificatePath, String pin) {
        this(certificatePath, pin, null);
    }

    public String getCertificatePath() {
        return certificatePath;
    }

    public String getPin() {
        return pin;
    }

    public String getAbrufCode() {
        return abrufCode;
    }
}
