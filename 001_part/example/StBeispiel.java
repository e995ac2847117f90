/**
 * Beispiel zu St: Lohnabzuege eines Monatsbruttos fuer 2024, Steuerklasse I, keine Kinder, West.
 * Aufruf: java -cp 001_part/target/classes 001_part/example/StBeispiel.java 3000
 */
public class StBeispiel {
    public static void main(String[] args) {
        double brutto = Double.parseDouble(args[0]);
        int jahr = 2024;
        St st = new St();
        // Monat (lzz 2), Steuerklasse 1, 0 Kinder, West, gesetzlich versichert, kinderlos,
        // Zusatzbeitrag 1.7 %; soli 0 liefert die Lohnsteuer, soli 1 den Solidaritaetszuschlag.
        int lohnsteuer = st.stcent(brutto, 0, 2, jahr, 1, 0, 0, 0, 0, 1990, "w", 0, 0, false, true, 1.7, 1, 0);
        int soli = st.stcent(brutto, 0, 2, jahr, 1, 0, 0, 1, 0, 1990, "w", 0, 0, false, true, 1.7, 1, 0);
        System.out.printf("Bruttolohn:                %10.2f%n", brutto);
        System.out.printf("Lohnsteuer:                %10.2f%n", lohnsteuer / 100.0);
        System.out.printf("Solidaritaetszuschlag:     %10.2f%n", soli / 100.0);
        System.out.printf("Rentenversicherung:        %10.2f%n", st.getRv(brutto, jahr) / 100.0);
        System.out.printf("Arbeitslosenversicherung:  %10.2f%n", st.getAv(brutto, jahr) / 100.0);
        System.out.printf("Pflegeversicherung:        %10.2f%n", st.getPvAN(brutto, jahr, 1, false, 0) / 100.0);
    }
}
