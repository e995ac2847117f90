/**
 * Looks up year-indexed rates, ceilings and factors, and combines them in steuer into a per-period
 * amount for a given period income. Most tables are arrays indexed by year minus 1997 whose index
 * 28 (year 2025) holds 999, so for those a year outside 1997..2025 throws
 * ArrayIndexOutOfBoundsException. steuer turns the income into a yearly figure through lzz1 and
 * subtracts a deduction built from the rate lookups and fixed allowances. It then runs the
 * remainder through uptab05, directly or via up56int for stkl 5 and 6, and divides the result back
 * to the period; stcent scales that to hundredths. DEBUG only gates console output.
 */
public class St {
    /**
     * Returns the last year before the 999 entries at index 28 of the year tables.
     */
    public int getMaxJahr() {
        return 2024;
    }

    /**
     * 2024 and later give 538, 2023 gives 520 and every earlier year gives 450; getSvgleit calls
     * this only for years after 2022.
     */
    public int getGzAnfang(int vpjahr) {
        return vpjahr > 2023 ? 538 : vpjahr > 2022 ? 520 : 450;
    }

    /**
     * Years after 2022 give 2000 and all others 1600.
     */
    public int getGzEnde(int vpjahr) {
        return vpjahr > 2022 ? 2000 : 1600;
    }

    /**
     * Read by every method that prints; it changes no result, only whether intermediate values go
     * to standard output.
     */
    boolean DEBUG = false;
    /**
     * Periods per year for lzz 0..3. Multiplying a period amount by lzz1[lzz] gives a yearly one
     * and dividing gives it back, so lzz 2 means 12 periods and lzz 3 one. Any other lzz throws
     * ArrayIndexOutOfBoundsException wherever this array is read.
     */
    int[] lzz1 = {360, 52, 12, 1};

    public int getGverdgrenze(int vpjahr) {
        // 1997..2001 give 0, 2002 gives 40000, 2003..2024 give 32500, and 2025 reads the 999
        // entry.
        int[] vpjtab = {0, 0, 0, 0, 0, 40000,
                32500, 32500, 32500, 32500, 32500, 32500, 32500, 32500, 32500, 32500, 32500,
                32500, 32500, 32500, 32500, 32500, 32500, 32500, 32500, 32500, 32500, 32500, 999};
        return vpjtab[vpjahr - 1997];
    }

    public double getPrInsolvenz(int vpjahr) {
        // Index 12 (2009) is the first non-zero rate; 2022 and 2023 (indices 25, 26) give 0.09 and
        // 0.06.
        double[] vpikktab = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.1, 0.41, 0, 0.04, 0.15, 0.15, 0.15, 0.12, 0.09, 0.06, 0.06, 0.06, 0.12, 0.09, 0.06, 0.06, 999};
        return vpikktab[vpjahr - 1997];
    }

    public double getPrVors2(int jahr) {
        // Years after 2022 give 100, 2005..2022 rise by 4 per year from 20 (2010 gives 40.0, 2022
        // gives 88.0), and 2004 or earlier give 0. steuer divides the result by 100.
        double x = jahr > 2022 ? 100 : jahr > 2004 ? (jahr - 2000) * 4.0 : 0.0;
        if (DEBUG) {
            System.out.println("getprvors2 " + x);
        }
        return x;
    }

    public double getTAB4(int gebj) {
        double x;
        // The year tested is gebj + 64. Up to 2004 the value stays at 0.4.
        if (gebj + 64 < 2005) {
            x = 0.4;
        } else if (gebj + 64 < 2020) {
            // Falls by 0.016 per year from 2005 and reaches 0.16 at 2019, where the next zone
            // starts. For example, gebj 1950 gives 2014 and 0.4 - 0.016 * 10 = 0.24.
            x = 0.4 - 0.016 * (gebj + 64 - 2004);
        } else if (gebj + 64 < 2040) {
            // From 0.16 it falls by 0.008 per year, to 0 at 2039. For example, gebj 1959 gives 0.128.
            x = 0.16 - 0.008 * (gebj + 64 - 2019);
        } else {
            x = 0.0;
        }
        if (DEBUG) {
            System.out.println("gettab4 " + x);
        }
        return x;
    }

    public int getTAB5(int gebj) {
        int x;
        if (gebj + 64 < 2005) {
            x = 1900;
        } else if (gebj + 64 < 2020) {
            // Falls by 76 per year and reaches 760 at 2019, where the next zone starts. For
            // example, gebj 1950 gives 1900 - 760 = 1140.
            x = 1900 - 76 * (gebj + 64 - 2004);
        } else if (gebj + 64 < 2040) {
            // From 760 it falls by 38 per year, to 0 at 2039. For example, gebj 1959 gives 608.
            x = 760 - 38 * (gebj + 64 - 2019);
        } else {
            x = 0;
        }
        if (DEBUG) {
            System.out.println("gettab5 " + x);
        }
        return x;
    }

    public double getPrSoli(int vpjahr) {
        // 1997 gives 7.5 and 1998..2024 give 5.5; steuer divides the value by 100.
        double[] soli = {7.5,
                5.5, 5.5, 5.5, 5.5, 5.5, 5.5, 5.5, 5.5, 5.5,
                5.5, 5.5, 5.5, 5.5, 5.5, 5.5, 5.5, 5.5, 5.5,
                5.5, 5.5, 5.5, 5.5, 5.5, 5.5, 5.5, 5.5, 5.5, 999};
        return soli[vpjahr - 1997];
    }

    public double getPrRv(int vpjahr) {
        // Values are percentages, so callers either divide them by 100 or get a result 100 times
        // the share.
        double[] rvprtab = {20.3, 20.3, 19.5, 19.3, 19.1, 19.1, 19.5, 19.5, 19.5, 19.5, 19.9, 19.9, 19.9, 19.9, 19.9, 19.6, 18.9, 18.9, 18.7, 18.7, 18.7, 18.6, 18.6, 18.6, 18.6, 18.6, 18.6, 18.6, 999};
        return rvprtab[vpjahr - 1997];
    }

    public int getRv(double brutto, int vpjahr) {
        // Half the percentage times brutto, with no division by 100, so the result is 100 times
        // the share. For example, 2024 (18.6) and brutto 1000 give 0.5 * 18.6 * 1000 = 9300.
        return rundekaufmann(.5 * getPrRv(vpjahr) * brutto);
    }

    public int getSonderbeitrag(double brutto, int vpjahr) {
        // Same scaling as getRv but without the halving, so only 2005..2014 give a non-zero
        // result.
        return rundekaufmann(getPrSonder(vpjahr) * brutto);
    }

    public double getPrSonder(int vpjahr) {
        // Non-zero (0.9) only at indices 8..17, that is 2005..2014.
        double[] sonder = {0, 0, 0, 0, 0, 0, 0, 0, .9, .9, .9, .9, .9, .9, .9, .9, .9, .9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 999};
        return sonder[vpjahr - 1997];
    }

    public double getPrKv(int vpjahr, int stmo) {
        // From month 6 of 2009 a fixed 14.9 replaces the table sum, which for 2009 is 8.2 + 7.3 =
        // 15.5. Years before 2009 sum two zeros and give 0.
        return (vpjahr == 2009 && stmo > 5) ? 14.9 : getPrKv(vpjahr);
    }

    public double getPrKvAN(int vpjahr) {
        // Index 12 (2009) is the first non-zero entry; 2015 onward gives 7.3.
        double[] kvpr = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8.2, 7.9, 8.2, 8.2, 8.2, 8.2, 7.3, 7.3, 7.3, 7.3, 7.3, 7.3, 7.3, 7.3, 7.3, 7.3, 999};
        return kvpr[vpjahr - 1997];
    }

    public double getPrKvAG(int vpjahr) {
        double[] kvpr = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7.3, 7.0,
                7.3, 7.3, 7.3, 7.3, 7.3, 7.3, 7.3, 7.3, 7.3, 7.3, 7.3, 7.3, 7.3, 7.3, 999};
        return kvpr[vpjahr - 1997];
    }

    public double getPrKv(int vpjahr) {
        // Sum of the two shares. For 2024 that is 7.3 + 7.3 = 14.6.
        return getPrKvAG(vpjahr) + getPrKvAN(vpjahr);
    }

    public double getPrKverm(int vpjahr, int stmo) {
        // From month 6 of 2009 a fixed 14.3 replaces the 2009 table entry of 14.9.
        return (vpjahr == 2009 && stmo > 5) ? 14.3 : getPrKverm(vpjahr);
    }

    public double getPrKverm(int vpjahr) {
        double[] vpkvtab = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14.9, 14.3, 14.9, 14.9, 14.9, 14.9, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 999};
        return vpkvtab[vpjahr - 1997];
    }

    public double getPrAv(int vpjahr) {
        // Percentages by year; 2024 gives 2.6.
        double[] vpavtab = {6.5, 6.5, 6.5, 6.5, 6.5, 6.5, 6.5, 6.5, 6.5, 6.5, 4.2, 3.3, 2.8, 2.8, 3.0, 3.0, 3.0, 3.0, 3.0, 3.0, 3.0, 3.0, 2.5, 2.4, 2.4, 2.4, 2.6, 2.6, 999};
        return vpavtab[vpjahr - 1997];
    }

    public int getAv(double brutto, int vpjahr) {
        // Halved and scaled like getRv. For example, 2024 (2.6) and brutto 1000 give 1300.
        return rundekaufmann(.5 * getPrAv(vpjahr) * brutto);
    }

    /**
     * Shared by the AG and AN lookups when sachsen is false. The two sachsen tables below are this
     * table minus and plus 0.5, so their sum for a year equals twice this entry.
     */
    double[] pvtab = {0.85, 0.85, 0.85, 0.85, 0.85, 0.85, 0.85, 0.85, 0.85, 0.85, 0.85, 0.85, 0.975,
            0.975, 0.975, 0.975, 1.025, 1.025, 1.175, 1.175, 1.275, 1.275, 1.525, 1.525, 1.525, 1.525, 1.525,
            1.7, 999};
    /**
     * 0.25 for 1997..2021, 0.35 for 2022 and 2023, 0.6 for 2024.
     */
    double[] pvkinderlos = {0.25, 0.25, 0.25, 0.25, 0.25, 0.25, 0.25, 0.25, 0.25, 0.25, 0.25, 0.25, 0.25,
            0.25, 0.25, 0.25, 0.25, 0.25, 0.25, 0.25, 0.25, 0.25, 0.25, 0.25, 0.25, 0.35, 0.35, 0.6, 999};
    double[] pvtabsachsenag = {0.35, 0.35, 0.35, 0.35, 0.35, 0.35, 0.35, 0.35, 0.35, 0.35, 0.35, 0.35,
            0.475, 0.475, 0.475, 0.475, 0.525, 0.525, 0.675, 0.675, 0.775, 0.775, 1.025, 1.025, 1.025, 1.025,
            1.025, 1.2, 999};
    double[] pvtabsachsenan = {1.35, 1.35, 1.35, 1.35, 1.35, 1.35, 1.35, 1.35, 1.35, 1.35, 1.35, 1.35,
            1.475, 1.475, 1.475, 1.475, 1.525, 1.525, 1.675, 1.675, 1.775, 1.775, 2.025, 2.025, 2.025, 2.025,
            2.025, 2.2, 999};

    public double getPrPvAG(int vpjahr, boolean sachsen) {
        // Plain table lookup; the month overload below adds the 2023 switch.
        return sachsen ? pvtabsachsenag[vpjahr - 1997] : pvtab[vpjahr - 1997];
    }

    public double getPrPvAG(int vpjahr, int stmo, boolean sachsen) {
        double x;
        if (sachsen == false) {
            // The test holds for month 6 of 2023 and for every later year, so 2024 never reads the
            // table here. 1.7 and 1.2 equal the 2024 table entries, while 2023 before month 6
            // reads 1.525 or 1.025.
            x = (vpjahr == 2023 && stmo > 5 || vpjahr > 2023) ? 1.7 : getPrPvAG(vpjahr, sachsen);
        } else {
            x = (vpjahr == 2023 && stmo > 5 || vpjahr > 2023) ? 1.2 : getPrPvAG(vpjahr, sachsen);
        }

        return x;
    }

    public int getPvAG(double brutto, int vpjahr, int stmo, boolean sachsen) {
        // Uses the month-aware rate; like getRv, the result is 100 times the share because the
        // percentage is not divided by 100.
        return rundekaufmann(brutto * getPrPvAG(vpjahr, stmo, sachsen));
    }

    public int getPvAG(double brutto, int vpjahr, boolean sachsen) {
        int x;
        // No month handling here, so a mid-year change is only seen through the stmo overload.
        if (sachsen) {
            x = rundekaufmann(pvtabsachsenag[vpjahr - 1997] * brutto);
        } else {
//Standard
            x = rundekaufmann(pvtab[vpjahr - 1997] * brutto);
        }
        return x;
    }

    /**
     * Returns brutto unchanged unless the monthly base bemessung lies inside that year's band, in
     * which case it returns a reduced amount for the same period. Before 2003 it always returns
     * brutto.
     */
    public double getSvgleit(double brutto, int jahr, int stmo, int lzz) {
        double x;
        double f = getFaktorF(jahr, stmo);
        double bemessung;
        // lzz must be 0..3. bemessung is the monthly amount.
        bemessung = (brutto) * lzz1[lzz] / 12;
        // From 2019 the range runs from g to og, where the base meets brutto: 450 to 1300, from
        // stmo 9 of 2022 520 to 1600, from 2023 getGzAnfang to getGzEnde.
        double g = jahr > 2022 ? getGzAnfang(jahr) : jahr == 2022 && stmo > 8 ? 520 : 450;
        double og = jahr > 2022 ? getGzEnde(jahr) : jahr == 2022 && stmo > 8 ? 1600 : 1300;

        if (jahr < 2003) {
            x = brutto;
        } else if (jahr < 2013) {
            if (bemessung < 400.01 || bemessung > 800) {
                x = brutto;
            } else {
                // The reduced base rises linearly from f * 400 at 400 to exactly 800 at 800, since
                // f * 400 + (2 - f) * 400 = 800, so it meets brutto at the top of the band.
                x = 12 * (f * 400 + (2 - f) * (bemessung - 400)) / lzz1[lzz];
            }
        } else if (jahr < 2019) {
            if (bemessung < 450.01 || bemessung > 850) {
                x = brutto;
            } else {
                // At bemessung 850 this gives f * 450 + (2.125 - 1.125 * f) * 400 = 850, so the
                // upper end matches brutto.
                x = 12 * (f * 450 + (2.125 - 1.125 * f) * (bemessung - 450)) / lzz1[lzz];
            }
        } else if (bemessung < g + .01 || bemessung > og) {
            x = brutto;
        } else {
            // At bemessung = og it yields og and at g it yields f * g. For 2024 (g 538, og 2000, f
            // 0.6846) and a monthly bemessung of 1269, the slope is about 1.1161, giving 368.31 +
            // 815.84 = 1184.15 before the period conversion.
            x = 12 * (f * g + (og / (og - g) - g / (og - g) * f) * (bemessung - g)) / lzz1[lzz];
        }
        return x;
    }

    public double getPrPvAN(int vpjahr, int stmo, boolean sachsen) {
        double x;
        // From month 6 of 2008 the fixed 0.975 and 1.475 replace the 2008 table entries; they
        // equal the 2009 entries of the two tables.
        if (vpjahr == 2008 && stmo > 5 && sachsen == false) {
            x = 0.975;
        } else if (vpjahr == 2008 && stmo > 5 && sachsen == true) {
            x = 1.475;
        } else {
            x = getPrPvAN(vpjahr, sachsen);
        }
        return x;
    }

    public double getPrPvKinderlos(int vpjahr) {
        // Read directly as the amount added for kinderlos in the PV lookups; steuer uses its own
        // fixed additions instead.
        return pvkinderlos[vpjahr - 1997];
    }

    public double getPrPvAN(int vpjahr, boolean sachsen, boolean kinderlos) {
        double x;
        if (kinderlos) {
            // The surcharge for the same year is added to the table rate, with no month rule.
            x = getPrPvAN(vpjahr, sachsen) + pvkinderlos[vpjahr - 1997];
        } else {
            x = getPrPvAN(vpjahr, sachsen);
        }
        return x;
    }

    public double getPrPvAN(int vpjahr, int stmo, boolean sachsen, boolean kinderlos) {
        double x;
        if (kinderlos) {
            // Same as the overload above, but the base rate comes from the month-aware lookup.
            x = getPrPvAN(vpjahr, stmo, sachsen) + pvkinderlos[vpjahr - 1997];
        } else {
            x = getPrPvAN(vpjahr, stmo, sachsen);
        }
        return x;
    }

    public double getPrPvAN(int vpjahr, boolean sachsen) {
        return sachsen ? pvtabsachsenan[vpjahr - 1997] : pvtab[vpjahr - 1997];
    }

    public int getPvAN(double brutto, int vpjahr, boolean sachsen) {
        int x;
        if (sachsen) {
            // Uses pvtabsachsenan when sachsen is set, otherwise pvtab, which the AG side shares.
            x = rundekaufmann(pvtabsachsenan[vpjahr - 1997] * brutto);
        } else {
//Standard
            x = rundekaufmann(pvtab[vpjahr - 1997] * brutto);
        }
        return x;
    }

    public int getPvAN(double brutto, int vpjahr, boolean sachsen, boolean kinderlos) {
        double ant;
        // Chooses the rate like getPrPvAN(vpjahr, sachsen) and adds the same-year pvkinderlos
        // value when kinderlos is set.
        ant = sachsen ? pvtabsachsenan[vpjahr - 1997] : pvtab[vpjahr - 1997];
        if (kinderlos) {
            ant = ant + pvkinderlos[vpjahr - 1997];
        }
        return rundekaufmann(ant * brutto);
    }

    public int getPvANalt(double brutto, int vpjahr, int stmo, boolean sachsen, boolean kinderlos) {
        double ant;
        // Repeats the 2008 month-6 rule of getPrPvAN(vpjahr, stmo, sachsen) inline and then adds
        // the kinderlos surcharge, so it gives the same result as rounding getPrPvAN(vpjahr, stmo,
        // sachsen, kinderlos) * brutto.
        if (sachsen && vpjahr == 2008 && stmo > 5) {
            ant = 1.475;
        } else if (sachsen == false && vpjahr == 2008 && stmo > 5) {
            ant = 0.975;
        } else {
            ant = sachsen ? pvtabsachsenan[vpjahr - 1997] : pvtab[vpjahr - 1997];
        }
        if (kinderlos) {
            ant = ant + pvkinderlos[vpjahr - 1997];
        }
        return rundekaufmann(ant * brutto);
    }

    public int getPvAN(double brutto, int vpjahr, int stmo, boolean sachsen, int kind) {
        // Takes an int kind instead of the kinderlos flag and scales like the other amount
        // methods.
        return rundekaufmann(getPrPvAN(vpjahr, stmo, sachsen, kind) * brutto);
    }

    /**
     * From stmo 6 of 2023, fixed rates apply, each child from the second to the fifth lowering
     * the rate by 0.25; more than five children keep the rate for five. Before that, the table
     * branch applies, where only kind 0 adds the childless surcharge.
     */
    public double getPrPvAN(int vpjahr, int stmo, boolean sachsen, int kind) {
// in 2023 ab 6. Monat Erhöhung
        double x = 0;
        // A negative kind matches none of the fixed-rate branches and falls through to the table
        // branch below, where it counts as non-zero, so no surcharge is added.
        if ((vpjahr == 2023 && stmo > 5 || vpjahr > 2023) && sachsen == false && kind == 0) {
            x = 2.3;
        } else if ((vpjahr == 2023 && stmo > 5 || vpjahr > 2023) && sachsen == false && kind == 1) {
            x = 1.7;
        } else if ((vpjahr == 2023 && stmo > 5 || vpjahr > 2023) && sachsen == false && kind == 2) {
            x = 1.45;
        } else if ((vpjahr == 2023 && stmo > 5 || vpjahr > 2023) && sachsen == false && kind == 3) {
            x = 1.2;
        } else if ((vpjahr == 2023 && stmo > 5 || vpjahr > 2023) && sachsen == false && kind == 4) {
            x = 0.95;
        } else if ((vpjahr == 2023 && stmo > 5 || vpjahr > 2023) && sachsen == false && kind >= 5) {
            x = 0.7;
        } else if ((vpjahr == 2023 && stmo > 5 || vpjahr > 2023) && sachsen == true && kind == 0) {
            x = 2.8;
        } else if ((vpjahr == 2023 && stmo > 5 || vpjahr > 2023) && sachsen == true && kind == 1) {
            x = 2.2;
        } else if ((vpjahr == 2023 && stmo > 5 || vpjahr > 2023) && sachsen == true && kind == 2) {
            x = 1.95;
        } else if ((vpjahr == 2023 && stmo > 5 || vpjahr > 2023) && sachsen == true && kind == 3) {
            x = 1.7;
        } else if ((vpjahr == 2023 && stmo > 5 || vpjahr > 2023) && sachsen == true && kind == 4) {
            x = 1.45;
        } else if ((vpjahr == 2023 && stmo > 5 || vpjahr > 2023) && sachsen == true && kind >= 5) {
            x = 1.2;
        } else if (sachsen) {
            if (kind == 0) {
                x = pvtabsachsenan[vpjahr - 1997] + pvkinderlos[vpjahr - 1997];
            } else {
                x = pvtabsachsenan[vpjahr - 1997];
            }
        } else {
//Standard
            if (kind == 0) {
                x = pvtab[vpjahr - 1997] + pvkinderlos[vpjahr - 1997];
            } else {
                x = pvtab[vpjahr - 1997];
            }
        }
        return x;
    }

    public double getPrPv(int vpjahr, int stmo) {
        // Month 6 onward of 2008 gives 1.95 and of 2023 gives 3.4; 2024 reads 3.4 from the table.
        return vpjahr == 2008 && stmo > 5 ? 1.95 : vpjahr == 2023 && stmo > 5 ? 3.4 : getPrPv(vpjahr);
    }

    public double getPrPv(int vpjahr) {
        // Each entry is twice the pvtab entry of the same year, for example 2 * 1.7 = 3.4 for
        // 2024.
        double[] pvtb = {1.7, 1.7, 1.7, 1.7, 1.7, 1.7, 1.7, 1.7, 1.7, 1.7, 1.7, 1.7, 1.95, 1.95, 1.95, 1.95, 2.05, 2.05,
                2.35, 2.35, 2.55, 2.55, 3.05, 3.05, 3.05, 3.05, 3.05, 3.4, 999};
        return pvtb[vpjahr - 1997];
    }

    public int rundekaufmann(double betrag) {
        // Adds 0.5 and truncates toward zero, so 2.5 gives 3 and 2.49 gives 2. For negative input
        // truncation moves toward zero, so -2.7 gives -2. A value beyond the int range saturates
        // at Integer.MIN_VALUE or MAX_VALUE.
        return (int) (betrag + 0.5);
    }

    public double eurodown(double x) {
        if (DEBUG) {
            System.out.println("eurodown " + x + " " + (int) x);
        }
        // Truncation toward zero, returned as a double: 12.9 gives 12.0 and -12.9 gives -12.0.
        return (int) x;
    }

    public double euroup(double x) {
        if (DEBUG) {
            System.out.println("euroup " + x);
        }
        if (DEBUG) {
            System.out.println("euroup " + x + " " + (int) (x + .999));
        }
        // Rounds up only when the fraction is at least 0.001: 12.001 gives 13.0, while 12.0005
        // gives 12.0.
        return (int) (x + .999);
    }

    public double getFaktorF(int jahr) {
        // Indices 0..5 (1997..2002) are 0; getSvgleit never reads them, since it returns brutto
        // for those years first.
        double[] fktf = {0, 0, 0, 0, 0, 0, 0.5995, 0.5952, 0.5952, .7160, .7673, .7732, .7472, .7585, .7435, .7491,
                .7605, .7605, .7585, .7547, .7509, .7547, .7566, .7547, .7509, .7509, .6922, .6846, 999};
        return fktf[jahr - 1997];
    }

    public double getFaktorF(int vpjahr, int stmo) {
        // Two mid-year exceptions: before month 6 of 2006 the value is 0.5967, and after month 8
        // of 2022 it is 0.7009.
        return vpjahr == 2006 && stmo < 6 ? 0.5967 : vpjahr == 2022 && stmo > 8 ? 0.7009 : getFaktorF(vpjahr);
    }

    public double getMinist(int vpjahr, int stmo) {
        // Returns .02 for every input; both parameters are ignored.
        return .02;
    }

    public double getMinikv(int vpjahr, int stmo) {
        // .13 from month 6 of 2006 onward, .11 before.
        return (vpjahr == 2006 && stmo > 5) || vpjahr > 2006 ? .13 : .11;
    }

    public double getMinirv(int vpjahr, int stmo) {
        // .15 from month 6 of 2006 onward, .12 before.
        return (vpjahr == 2006 && stmo > 5) || vpjahr > 2006 ? .15 : .12;
    }

    public double getRvWest(int jahr, int lzz) {
        double[] bbgrv = {8200, 8400, 8500, 8600, 8700, 4500, 5100, 5150, 5200, 5250, 5250, 5300, 5400, 5500,
                5500, 5600, 5800, 5950, 6050, 6200, 6350, 6500, 6700, 6900, 7100, 7050, 7300, 7550, 999};
        // Turns the monthly ceiling into one for the period. For 2024 West, lzz 3 gives 90600
        // and lzz 2 gives 7550.
        return bbgrv[jahr - 1997] * 12.0 / lzz1[lzz];
    }

    public double getRvOst(int jahr, int lzz) {
        double[] bbgrv = {7100, 7000, 7200, 7100, 7300, 3750, 4250, 4350, 4400, 4400, 4550, 4500, 4550,
                4650, 4800, 4800, 4900, 5000, 5200, 5400, 5700, 5800, 6150, 6450, 6700, 6750, 7100, 7450, 999};
        // Same conversion as getRvWest. For example, 2024 with lzz 0 gives 7450 * 12 / 360 =
        // 248.33.
        return bbgrv[jahr - 1997] * 12.0 / lzz1[lzz];
    }

    public double getKvWest(int jahr, int lzz) {
        // getKvOst uses the same values from index 4 (2001) on; the two tables differ only in the
        // first four years.
        double[] bbgkvpv = {6150, 6300, 6375, 6450, 6525, 3375, 3450, 3487.5, 3525, 3562.5, 3562.5, 3600,
                3675, 3750, 3712.5, 3825, 3937.5, 4050, 4125, 4237.5, 4350, 4425, 4537.5, 4687.5, 4837.5, 4837.5,
                4987.5, 5175, 999};
        return bbgkvpv[jahr - 1997] * 12.0 / lzz1[lzz];
    }

    public double getKvOst(int jahr, int lzz) {
        double[] bbgkvpv = {5325, 5250, 5400, 5325, 6525, 3375, 3450, 3487.5, 3525, 3562.5, 3562.5, 3600, 3675,
                3750, 3712.5, 3825, 3937.5, 4050, 4125, 4237.5, 4350, 4425, 4537.5, 4687.5, 4837.5, 4837.5, 4987.5, 5175, 999};
        return bbgkvpv[jahr - 1997] * 12.0 / lzz1[lzz];
    }

    public int stcent(double re4j, double jfreib, int lzz, int vpjahr, int stkl, double kinder, int rvar, int soli,
                      int alter1, int gebj, String rechtskreis, int pkv, int pkpv, boolean sachsen, boolean kinderlos, double zusatzbeitrag,
                      int stmo, int pva) {
        // Scales to hundredths and truncates. The 1e-6 that steuer adds keeps a result such as
        // 123.45 that lands just below its value in floating point from dropping to 12344.
        return (int) (steuer(re4j, jfreib, lzz, vpjahr, stkl, kinder, rvar, soli, alter1, gebj, rechtskreis, pkv, pkpv, sachsen, kinderlos, zusatzbeitrag, stmo, pva) * 100);
    }

    /**
     * Running example used in the comments below: 2024, lzz 2, re4j 2900, jfreib 0, stkl 1, kinder
     * 0, rvar 0, soli 0, alter1 0, pkv 0, kinderlos false, zusatzbeitrag 1.7, pva 0. re4j is a
     * period amount; the method works on yearly figures and divides only at the end.
     */
    public double steuer(double re4j, double jfreib, int lzz, int vpjahr, int stkl, double kinder, int rvar,
                         int soli, int alter1, int gebj, String rechtskreis, int pkv, int pkpv, boolean sachsen, boolean kinderlos, double zusatzbeitrag,
                         int stmo, int pva) {
        if (DEBUG) {
            System.out.println("stpfl  " + re4j);
        }
        if (DEBUG) {
            System.out.println("freib  " + jfreib);
        }
        if (DEBUG) {
            System.out.println("zeit   " + lzz);
        }
        if (DEBUG) {
            System.out.println("jahr   " + vpjahr);
        }
        if (DEBUG) {
            System.out.println("stkl   " + stkl);
        }
        if (DEBUG) {
            System.out.println("kinder " + kinder);
        }
        if (DEBUG) {
            System.out.println("krv    " + rvar);
        }
        if (DEBUG) {
            System.out.println("soli   " + soli);
        }
        if (DEBUG) {
            System.out.println("alter1 " + alter1);
        }
        if (DEBUG) {
            System.out.println("gebjahr" + gebj);
        }
        if (DEBUG) {
            System.out.println("rechtk." + rechtskreis);
        }
        if (DEBUG) {
            System.out.println("pkv    " + pkv);
        }
        if (DEBUG) {
            System.out.println("pkpv   " + pkpv);
        }
        if (DEBUG) {
            System.out.println("sachsen" + sachsen);
        }
        if (DEBUG) {
            System.out.println("kinderl" + kinderlos);
        }
        if (DEBUG) {
            System.out.println("zusatzbeitrag" + zusatzbeitrag);
        }
        if (DEBUG) {
            System.out.println("pva " + pva);
        }

        int mzest;

        double zx;


        // Shared row index for all local tables and for up56int and uptab05.
        int vpjahri = vpjahr - 1997;
        // Indexed by lzz and added to re4j only before 2008; lzz 3 adds 0.
        double[] ancoef = {.0056, .0089, .0067, 0};
        double[] grenze1 = {25.9, 25.9, 23.9, 22.9, 19.9, 19.9, 19.9, 16.0, 15.0, 15.0, 15.0, 15.0, 14.0, 14,
                14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 999};
        double[] grenzbetrag = {.53, .53, .53, .51, .485, .485, .485, .45, .42, .42, .42, .42, .42, .42, .42, .42,
                .42, .42, .42, .42, .42, .42, .42, .42, .42, .42, .42, .42, 999};
        double[] grenzbetrag1 = {.53, .53, .53, .51, .485, .485, .485, .45, .42, .42, .45, .45, .45, .45, .45, .45,
                .45, .45, .45, .45, .45, .45, .45, .45, .45, .45, .45, .45, 999};
        double[] zzxgrenzba = {62856, 63342, 64476, 57348, 53784, 27306, 27306, 26072, 25812, 25812, 25812, 25812,
                26276, 26441, 26441, 26441, 26441, 26441, 26441, 26832, 27029, 27475, 27980, 28526, 28959,
                29298, 31404, 33380, 999};
        // Both tables are subtracted from the yearly base in mvfrei; lohnsteuergz only for stkl 2.
        int[] lohnsteuergz = {5616, 5616, 5616, 5616, 5616, 2340, 2340, 1308, 1308, 1308, 1308, 1308, 1308,
                1308, 1308, 1308, 1308, 1308, 1308, 1908, 1908, 1908, 1908, 1908, 1908, 4008, 4260, 4260, 999};
        int[] lohnsteuerarbverhgz = {2000, 2000, 2000, 2000, 2000, 1044, 1044, 920, 920, 920, 920, 920, 920,
                920, 920, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1200, 1230, 1230, 999};
        double zzxgrenze = zzxgrenzba[vpjahri];
        double grenze1x = grenze1[vpjahri];
        double grenz1 = grenzbetrag[vpjahri];
        double grenz1a = grenzbetrag1[vpjahri];

        int parm2;
        // Selects the second entry of parm10, parms6, parms7 and parms8 from 2002 on, and makes
        // k1xe read the k1 table.
        parm2 = vpjahr > 2001 ? 1 : 0;
        int[] parm10 = {108, 36};
        // Order matters: the input 1 becomes 2 first, and only then does an "o"/"O" rechtskreis
        // turn 0 into 1. Reversed, an "o" 0 would end as 2. Afterwards 0 selects the West ceiling,
        // 1 the Ost ceiling, and 2 skips vsp1. A null rechtskreis throws NullPointerException.
        if (rvar == 1) {
            rvar = 2;
        }
        if ((rechtskreis.equals("o") || rechtskreis.equals("O")) && rvar == 0) {
            rvar = 1;
        }

        double[] k1 = {5808, 5808, 5808, 5808, 5808, 5808, 5808, 5808, 5808, 5808, 5808, 5808, 6024, 7008, 7008,
                7008, 7008, 7008, 7008, 7248, 7356, 7428, 7620, 7812, 8388, 8388, 8952, 9312, 999};
        // Before 2002 a fixed 6912 is used instead of the table.
        double k1xe = parm2 == 0 ? 6912.0 : k1[vpjahri];
        if (DEBUG) {
            System.out.println("kfb " + k1xe);
        }
        // 54 before 2002, 36 for 2002 and 2003, 1 from 2004. With 1, the later rounding to
        // multiples of grup56 only truncates to whole numbers.
        int grup56 = vpjahr < 2002 ? 54 : vpjahr > 2003 ? 1 : 36;
        // 2024 gives 18130, 2023 gives 17543, 2021 and 2022 give 16956, 2002..2020 give 972, 1997
        // gives 1332 and 1998..2001 give 1836.
        double eckw5 = vpjahr > 2023 ? 18130 : vpjahr > 2022 ? 17543 : vpjahr > 2020 ? 16956 : vpjahr > 2001 ? 972.0 : vpjahr == 1997 ? 1332.0 : 1836;


        eckw5 = stkl == 3 ? 2 * eckw5 : eckw5;


        // Yearly income after jfreib. In the running example, (2900 - 0) * 12 = 34800.
        double re4jx = vpjahr > 2007 ? (re4j - jfreib) * lzz1[lzz] : (re4j + ancoef[lzz] - jfreib) * lzz1[lzz];

// Altersentlastungsbetrag
        double tab5 = 0;
        if (alter1 != 0 && vpjahr > 2001) {
            if (DEBUG) {
                System.out.println(gebj);
            }
            if (DEBUG) {
                System.out.println(getTAB4(gebj));
            }
            if (DEBUG) {
                System.out.println(getTAB5(gebj));
            }
            // The smaller of the cap and the share. For example, gebj 1959 with re4jx 34800 gives
            // min(608, 0.128 * 34800 = 4454.4) = 608.
            tab5 = Math.min(getTAB5(gebj), getTAB4(gebj) * re4jx);
        }

        // zre4j also subtracts tab5 and feeds mvfrei through re4u.
        double zre4j = vpjahr > 2007 ? (re4j - jfreib) * lzz1[lzz] - tab5 : (re4j + ancoef[lzz] - jfreib) * lzz1[lzz] - tab5;
        // Keeps jfreib in but subtracts tab5; it is the base for the vsp2 and vspmax shares and
        // for kvra.
        double zre4jv = vpjahr > 2007 ? (re4j) * lzz1[lzz] - tab5 : (re4j + ancoef[lzz]) * lzz1[lzz] - tab5;
        if (DEBUG) {
            System.out.println("re4lzzv:" + zre4jv);
        }

        // Plain yearly income with neither jfreib nor tab5 removed; only vsp1 caps it.
        double re4jlzz = re4j * lzz1[lzz];
        if (DEBUG) {
            System.out.println("zre4j:" + re4jlzz);
        }

        double re4u;
        double re4o;

        // From 2004 the values are used unrounded; before 2001 both are zre4j.
        if (vpjahr > 2003) {
            re4u = zre4j;
            re4o = re4jx;
        } else if (vpjahr > 2000) {
            // Rounds down to a step of grup56 and puts re4o at the top of that step. For example,
            // 34800 with grup56 36 gives re4u 34776 and re4o 34811. re4o starts from re4jx, so it
            // ignores tab5.
            re4u = grup56 * (((int) zre4j / grup56));
            re4o = grup56 * (((int) re4jx / grup56)) + grup56 - 1;
        } else {
            re4u = zre4j;
            re4o = zre4j;
        }
        if (DEBUG) {
            System.out.println("rv1:" + zre4j);
        }
        if (DEBUG) {
            System.out.println("re4u:" + re4u);
        }

        double y;

        int x1;

        // The doubling factor for stkl 3: allowances are doubled, mvfrei is halved and the uptab05
        // result is doubled again.
        x1 = stkl == 3 ? 2 : 1;

        // Index 0 is used before 2002 and index 1 afterwards in the pre-2005 branch. The
        // 2005..2009 schedule below always uses index 1.
        int[] parms6 = {6000, 3068};
        int[] parms7 = {2610, 1334};
        int[] parms8 = {1305, 667};

        double parm5 = (vpjahr > 2001) ? 1134 : 2214;

        if (vpjahr > 2004) {
            double vsp1 = 0;
            double vsp2 = 0;
            double vspn = 0;
            double vsp;
            double pkv_betrag;
            // For stkl 5 and 6 up to 2009, the deduction is 0 and mzest becomes 0.
            if (stkl >= 5 && vpjahr <= 2009) {
                vsp = 0;
            } else {
// RV
                if (rvar == 2) {
                    vsp1 = 0;
                } else {
                    // Half the rate as a fraction: 18.6 / 200 = 0.093 for 2024.
                    double prvaa = getPrRv(vpjahr) / 200;
                    // 2005 uses zre4jv capped at 62400 times 0.2 * 0.0975 regardless of rvar.
                    // Later years cap re4jlzz at the yearly West or Ost ceiling and take
                    // getPrVors2 percent of the half rate. In the running example, 34800 * 100 *
                    // 0.093 / 100 = 3236.4.
                    vsp1 = vpjahr == 2005 ? Math.min(zre4jv, 62400) * 0.2 * 0.0975 : ((rvar == 0) ? Math.min(re4jlzz, getRvWest(vpjahr, 3)) : Math.min(re4jlzz, getRvOst(vpjahr, 3))) * getPrVors2(vpjahr) * prvaa / 100;
                }
// Mindestvorsorge
                double vsp2max = vpjahr < 2010 ? 1500.0 * x1 : Math.min(1900.0 * x1, 3000);
                vsp2 = vpjahr < 2010 ? 0.11 * zre4jv : 0.12 * zre4jv;
                if (vsp2 > vsp2max) {
                    vsp2 = vsp2max;
                }
                // Rounds the sum up to a whole number. In the running example, vsp2 is 0.12 *
                // 34800 = 4176 capped to 1900, so 3236.4 + 1900 gives 5137.
                vspn = (int) (vsp1 + vsp2 + 0.99999);

// KV
                double kvsatzan;
                double pvsatzan;
                double kvra;
                if (vpjahr < 2010) {
                    // Worked case with x1 1 and zre4jv 30000: vspmax 6000, vorweg 0, and rest 6000
                    // exceeds 1334. The half (6000 - 1334) / 2 = 2333 is capped at 667, so vsp =
                    // 1334 + 667 = 2001.
                    double vspmax = zre4jv * 0.2;
                    double vorwegabzug = parms6[1] * x1;
                    double grundhoechst = parms7[1] * x1;
                    double haelftig = parms8[1] * x1;
                    double vsprente = parm5 * x1;
                    if (rvar == 2) {
                        if (vspmax > vsprente) {
                            vsp = vsprente;
                        } else {
                            vsp = eurodown(vspmax);
                        }
                    } else {
                        // The allowance shrinks by 16% of zre4jv and is floored at 0 just below.
                        double vorweg = vorwegabzug - zre4jv * 0.16;
                        if (vorweg < 0) {
                            vorweg = 0;
                        }
                        if (vspmax > vorweg) {
                            double rest = vspmax - vorweg;
                            if (rest > grundhoechst) {
                                double haelfte = (rest - grundhoechst) / 2;
                                if (haelfte > haelftig) {
                                    vsp = vorweg + grundhoechst + haelftig;
                                } else {
                                    vsp = vorweg + grundhoechst + haelfte;
                                }
                            } else {
                                vsp = vorweg + rest;
                            }
                        } else {
                            vsp = vspmax;
                        }
                    }
                } else {
                    // Capped at the yearly West KV ceiling for every rvar; the Ost variant is not
                    // read here.
                    kvra = zre4jv;

                    if (kvra > getKvWest(vpjahr, 3)) {
                        kvra = getKvWest(vpjahr, 3);
                    }
                    if (pkv > 0) {
                        if (stkl == 6) {
                            pkv_betrag = 0;
                        } else {
                            // Integer arithmetic: pkpv * 12 / 100 truncates before the result is
                            // stored as a double. For example, 45678 gives 5481, not 5481.36.
                            pkv_betrag = pkpv * 12 / 100;
//KV AG
                            if (pkv == 2) {
                                // The rate as a fraction minus 0.003; for 2024 that is 0.073 -
                                // 0.003 = 0.07. The employer-side amount on kvra is subtracted
                                // from the entered pkpv value.
                                double kvsatzag = (getPrKvAG(vpjahr) / 100) - 0.003;
                                double pvsatzag = getPrPvAG(vpjahr, sachsen) / 100;
                                if ((vpjahr == 2023 && stmo > 5)) {
                                    // Only 2023 from month 6 is overridden, with one value for lzz
                                    // 3 and another for other periods. 2024 reads the table (1.7
                                    // becomes 0.017).
                                    pvsatzag = (lzz != 3) && !sachsen ? 0.017 : (lzz != 3) && sachsen ? .012 : (lzz == 3) && !sachsen ? 0.016125 : 0.011125;
                                }
                                if (DEBUG) {
                                    System.out.println("kvsatzag:" + kvsatzag);
                                }
                                if (DEBUG) {
                                    System.out.println("pvsatzag:" + pvsatzag);
                                }
                                pkv_betrag -= kvra * (kvsatzag + pvsatzag);
                            }
                        }

                    } else if (vpjahr < 2019) {
                        // Before 2019 the whole zusatzbeitrag percentage is added; from 2019 only
                        // half of it is added to the rate.
                        kvsatzan = (getPrKvAN(vpjahr) / 100) - 0.003;
                        pvsatzan = getPrPvAN(vpjahr, sachsen) / 100;
                        if (kinderlos) {
                            pvsatzan = pvsatzan + 0.0025;
                        }
                        pkv_betrag = kvra * (kvsatzan + pvsatzan + (zusatzbeitrag / 100));
                        if (DEBUG) {
                            System.out.println("kvsatzan:" + kvsatzan);
                        }
                        if (DEBUG) {
                            System.out.println("pvsatzan:" + pvsatzan);
                        }
                        if (DEBUG) {
                            System.out.println("zusatz:" + zusatzbeitrag / 100);
                        }
                    } else if (vpjahr < 2022) {
                        // Running example rates: 0.07 + 1.7 / 200 = 0.0785 for KV and 0.017 for
                        // PV.
                        kvsatzan = (getPrKvAN(vpjahr) / 100) - 0.003 + (zusatzbeitrag / 200);
                        pvsatzan = getPrPvAN(vpjahr, sachsen) / 100;
                        if (kinderlos) {
                            pvsatzan = pvsatzan + 0.0025;
                        }
                        pkv_betrag = kvra * (kvsatzan + pvsatzan);
                        if (DEBUG) {
                            System.out.println("kvsatzan:" + kvsatzan);
                        }
                        if (DEBUG) {
                            System.out.println("pvsatzan:" + pvsatzan);
                        }
                        if (DEBUG) {
                            System.out.println("zusatz:" + zusatzbeitrag / 100);
                        }
                    } else if ((vpjahr == 2023 && stmo > 5)) {
                        kvsatzan = (getPrKvAN(vpjahr) / 100) - 0.003 + (zusatzbeitrag / 200);
                        // Fixed fractions replace the table for this part of 2023, and the
                        // kinderlos additions below also depend on whether lzz is 3.
                        pvsatzan = (lzz != 3) && !sachsen ? 0.017 : (lzz != 3) && sachsen ? .022 : (lzz == 3) && !sachsen ? 0.016125 : 0.021125;
                        if (kinderlos && lzz != 3) {
                            pvsatzan = pvsatzan + 0.006;
                        } else if (kinderlos && lzz == 3) {
                            pvsatzan = pvsatzan + 0.00475;
                        }
                        pkv_betrag = kvra * (kvsatzan + pvsatzan);
                        if (DEBUG) {
                            System.out.println("kvsatzan:" + kvsatzan);
                        }
                        if (DEBUG) {
                            System.out.println("pvsatzan:" + pvsatzan);
                        }
                        if (DEBUG) {
                            System.out.println("zusatz:" + zusatzbeitrag / 100);
                        }
                    } else if ((vpjahr > 2023)) {
                        kvsatzan = (getPrKvAN(vpjahr) / 100) - 0.003 + (zusatzbeitrag / 200);
                        double pvsockelsatz = sachsen ? .022 : 0.017;
                        // Each unit of pva lowers the rate by 0.0025. For example, 2
                        // gives 0.017 - 0.005 = 0.012. The childless case ignores it, and no lower
                        // bound is applied.
                        pvsatzan = kinderlos ? pvsockelsatz + 0.006 : pvsockelsatz - pva * (0.0025);

                        pkv_betrag = kvra * (kvsatzan + pvsatzan);
                        if (DEBUG) {
                            System.out.println("kvsatzan:" + kvsatzan);
                        }
                        if (DEBUG) {
                            System.out.println("pvsatzan:" + pvsatzan);
                        }
                        if (DEBUG) {
                            System.out.println("zusatz:" + zusatzbeitrag / 100);
                        }
                    } else {
                        // Reached for 2022 and for 2023 before month 6. The 0.0035 kinderlos
                        // addition matches pvkinderlos / 100 for those years.
                        kvsatzan = (getPrKvAN(vpjahr) / 100) - 0.003 + (zusatzbeitrag / 200);
                        pvsatzan = getPrPvAN(vpjahr, sachsen) / 100;
                        if (kinderlos) {
                            pvsatzan = pvsatzan + 0.0035;
                        }
                        pkv_betrag = kvra * (kvsatzan + pvsatzan);
                        if (DEBUG) {
                            System.out.println("kvsatzan:" + kvsatzan);
                        }
                        if (DEBUG) {
                            System.out.println("pvsatzan:" + pvsatzan);
                        }
                        if (DEBUG) {
                            System.out.println("zusatz:" + zusatzbeitrag / 100);
                        }
                    }
                    if (DEBUG) {
                        System.out.println("vsp:" + pkv_betrag);
                    }
                    // In the running example, 34800 * (0.0785 + 0.017) = 3323.4 plus 3236.4 gives
                    // euroup(6559.8) = 6560.
                    vsp = euroup((pkv_betrag + vsp1));
                }
                // The rounded minimum vspn acts as a floor for both the schedule path and the rate
                // path.
                if (vspn > vsp) {
                    vsp = vspn;
                }

                if (vpjahr > 2006) {
                    // From 2007 the result is cut to a whole number; the running example keeps
                    // 6560.
                    vsp = eurodown(vsp);
                }


                if (DEBUG) {
                    System.out.println("re4u: " + re4u);
                    System.out.println("re4o: " + re4o);
                    System.out.println("vsp: " + vsp);
                    System.out.println("vspn: " + vspn);
                    System.out.println("vsp1: " + vsp1);
                    System.out.println("vsp2: " + vsp2);
                }

            }

            // Truncates to int; this value is subtracted from re4u below.
            mzest = (int) vsp;

        } else {
            // The same three-step schedule as the 2005..2009 branch, written with min/max, using
            // parm2 to pick the year's parameters. For example, 2003, x1 1 and re4o 30000 give 0 +
            // 1334 + 667 = 2001.
            double mialv = Math.max(0, Math.min(.2 * re4o, parms6[parm2] * x1 - .16 * re4o));
            double mialv2 = Math.min(.2 * re4o - mialv, parms7[parm2] * x1);
            double mialv3 = Math.min((.2 * re4o - mialv - mialv2) / 2, parms8[parm2] * x1);

            if (rvar != 2) {
                // Rounded down to a multiple of grup56: 2001 with grup56 36 gives 1980.
                mzest = grup56 * (((int) (mialv + mialv2 + mialv3) / grup56));
            } else {
                // For rvar 2 only the smaller of x1 * parm5 and 20% of re4o counts, rounded to
                // grup56.
                mzest = grup56 * ((int) Math.min(x1 * parm5, .2 * re4o) / grup56);
            }
        }


        double mvfrei;

        if (stkl == 1) {
            // Running example: 34800 - 6560 - 36 - 1230 = 26974.
            mvfrei = re4u - mzest - parm10[parm2] - lohnsteuerarbverhgz[vpjahri];
        } else if (stkl == 2) {
            mvfrei = re4u - mzest - parm10[parm2] - lohnsteuerarbverhgz[vpjahri] - lohnsteuergz[vpjahri];
        } else if (stkl == 3 && vpjahr < 2010) {
            // For stkl 3 the result is halved, so the later uptab05 call works on half the income
            // before the result is doubled by x1.
            mvfrei = (re4u - mzest - parm10[parm2] * x1 - lohnsteuerarbverhgz[vpjahri]) / x1;
        } else if (stkl == 3 && vpjahr >= 2010) {
            mvfrei = (re4u - mzest - parm10[parm2] - lohnsteuerarbverhgz[vpjahri]) / x1;
        } else if (stkl == 4) {
            mvfrei = re4u - mzest - parm10[parm2] - lohnsteuerarbverhgz[vpjahri];
        } else if (stkl == 5 && vpjahr < 2010) {
            // Before 2010 stkl 5 subtracts only lohnsteuerarbverhgz; mzest is 0 there anyway.
            mvfrei = re4u - lohnsteuerarbverhgz[vpjahri];
        } else if (stkl == 5 && vpjahr >= 2010) {
            mvfrei = re4u - mzest - parm10[parm2] - lohnsteuerarbverhgz[vpjahri];
        } else if (stkl != 6) {
            mvfrei = re4u - mzest;
        } else if (vpjahr < 2002) {
            mvfrei = re4u - 2;
        } else if (vpjahr < 2010) {
            mvfrei = re4u;
        } else {

            mvfrei = re4u - mzest;
        }


        // kinder is a double, so 0.5 subtracts half of k1xe. stkl 3 and 4 subtract half, while
        // stkl 5 and above subtract nothing.
        if (stkl < 3) {
            y = mvfrei - (kinder * k1xe);
        } else if (stkl < 5) {
            y = mvfrei - (kinder * k1xe / 2);
        } else {
            y = mvfrei;
        }
        double zve1;
        // The int cast truncates toward zero, so a negative y such as -5.5 becomes -5 before any
        // grup56 rounding.
        zve1 = grup56 * (((int) y / grup56));

        // Start of the capped zone for stkl 5 and 6; 2024 gives 13279.
        double zx5 = (new double[]{9144, 9144, 9144, 9144, 9144, 9144, 9144, 9144, 9144, 9144, 9144, 9144, 9225, 9429, 9429, 9429, 9550, 9763, 9763, 10070, 10240, 10440, 10635, 10898, 11237, 11793, 12485, 13279, 999})[vpjahri];


        if (DEBUG) {
            System.out.println("zzx5 " + zx5);
        }
        // 2022..2024 all give 222260, and years before 2009 give 200000. Only the stkl 5 and 6
        // branches above zzxgrenze use it.
        double x10 = 0;
        if (vpjahr < 2009) {
            x10 = 200000;
        } else if (vpjahr >= 2024) {
            x10 = 222260;
        } else if (vpjahr >= 2023) {
            x10 = 222260;
        } else if (vpjahr >= 2022) {
            x10 = 222260;
        } else if (vpjahr >= 2021) {
            x10 = 219690;
        } else if (vpjahr >= 2020) {
            x10 = 216400;
        } else if (vpjahr >= 2019) {
            x10 = 212261;
        } else if (vpjahr >= 2018) {
            x10 = 208426;
        } else if (vpjahr >= 2017) {
            x10 = 205043;
        } else if (vpjahr >= 2016) {
            x10 = 203557;
        } else if (vpjahr >= 2010) {
            x10 = 200584;
        } else if (vpjahr == 2009) {
            x10 = 200320;
        }
        // Adds half a step: 27 in 2001, 18 in 2002 and 2003, and 0 from 2004 because grup56 / 2 is
        // integer division of 1. For stkl above 4 the step is skipped when zve1 is 54 or less.
        if (vpjahr > 2000 && ((stkl > 4 && zve1 > 54) || stkl < 5)) {
            zve1 = zve1 + grup56 / 2;
        }

        if (stkl > 6) {
            zx = 0;
        } else if (stkl < 5) {
            // The int cast comes before the doubling for stkl 3. In the running example,
            // uptab05(26974) is about 3595.02, which gives 3595.
            zx = (int) uptab05(zve1, vpjahri, grenze1x, grenz1) * x1;
        } else if (zve1 < zzxgrenze) {
// Steuerklasse V und VI: Mindeststeuer bzw. Deckelung ab zzx5
            zx = Math.max(zve1 * grenze1x / 100, up56int(zve1, vpjahri, grenze1x, grenz1));
            if (DEBUG) {
                System.out.println("zzx: " + zzxgrenze);
            }
            if (DEBUG) {
                System.out.println("zzx5: " + zx5);
            }
            if (DEBUG) {
                System.out.println("stbiszzx5:" + up56int(zx5, vpjahri, grenze1x, grenz1));
            }
            if (DEBUG) {
                System.out.println("stabzzx5:" + ((zve1 - zx5) * grenz1));
            }
            // Worked case for 2024 and zve1 20000: up56int(13279) = 1859 and r2 = 6721 * 0.42 =
            // 2822.82, so r3 = 4681. The first term is max(2800, up56int(20000) = 4951), so zx
            // ends at 4681.
            double r = up56int(zx5, vpjahri, grenze1x, grenz1);
            double r2 = ((zve1 - zx5) * grenz1);
            double r3 = r + (int) r2;

            if (DEBUG) {
                System.out.println("stp56 " + zve1 + " r: " + zx + " r2: " + r3 + " bis ab  zzx5 " + r + " +  " + r2);
            }
            // The cap applies only above zx5, where the linear part r2 is positive.
            if (zve1 > zx5) {
                zx = Math.min(zx, r3);
            }

        } else if (zve1 < x10) {
            // Between zzxgrenze and x10 the amount grows linearly at grenz1 from
            // up56int(zzxgrenze); the linear part is truncated.
            zx = up56int(zzxgrenze, vpjahri, grenze1x, grenz1) + (int) ((zve1 - zzxgrenze) * grenz1);
        } else {
            // Above x10 the part beyond x10 uses grenz1a instead of grenz1, and nothing is
            // truncated here.
            zx = up56int(zzxgrenze, vpjahri, grenze1x, grenz1) + (x10 - zzxgrenze) * grenz1 + (zve1 - x10) * grenz1a;
        }


        double ergebnis;
        // Truncated to a whole number before the optional replacement below.
        ergebnis = ((int) zx);


// Solidaritätszuschlag: bei soli == 1 wird er statt der Lohnsteuer geliefert
        if (soli == 1 && vpjahr > 2020) {
            // The smaller of a slope on the excess over eckw5 and the full percentage. For
            // example, 2024 with ergebnis 20000 gives min(1870 * 0.119 = 222.53, 1100) = 222.53.
            // Nothing is truncated here.
            ergebnis = Math.min(Math.max(0, (ergebnis - eckw5) * 0.119), ergebnis * (getPrSoli(vpjahr) / 100));
        }
        if (soli == 1 && vpjahr < 2021) {
            // Same shape with slope 0.2 for years up to 2020.
            ergebnis = Math.min(Math.max(0, (ergebnis - eckw5) * 0.2), ergebnis * (getPrSoli(vpjahr) / 100));
        }

        if (DEBUG) {
            System.out.println("r nach soli  " + ergebnis);
        }
        if (DEBUG) {
            System.out.println("r /lzz1  " + ergebnis / lzz1[lzz]);
        }
        if (DEBUG) {
            System.out.println("stp: " + zve1);
        }
        if (DEBUG) {
            System.out.println("stp1: " + y);
        }
        if (DEBUG) {
            System.out.println("steuerpflichtig: " + zve1);
        }


        // Back to the period. In the running example, 3595 / 12 gives 299.58 plus 1e-6, which
        // stcent turns into 29958.
        return ergebnis / lzz1[lzz] + 1e-6;
    }


    /**
     * vpjahri is the table index (year minus 1997), as in steuer, so the year test adds 1997
     * back. The result is twice the gap between the tariff at 125% and at 75% of the income.
     * From index 26 (year 2023) on, it is at least 14% of the income.
     */
    public int up56int(double x, int vpjahri, double w, double w2) {
        // Both calls pass the same row and rates, only the income is scaled.
        double st125 = uptab05(x * 1.25, vpjahri, w, w2);
        double st075 = uptab05(x * 0.75, vpjahri, w, w2);
        // Applies from 2023 onward.
        double mist = vpjahri + 1997 > 2022 ? x * .14 : 0.0;

        if (DEBUG) System.out.println("up56stp: " + x);
        if (DEBUG) System.out.println("st125: " + st125);
        if (DEBUG) System.out.println("st075: " + st075);
        if (DEBUG) System.out.println("(st125-st075 * 2): " + (2 * (st125 - st075)));
        if (DEBUG) System.out.println("mist: " + x * .14);
        // Truncates the larger value. For 2024 and x 13279, 2 * (929.53 - 0) = 1859.05 is below
        // mist 1859.06, so the result is 1859.
        return (int) Math.max(mist, 2 * (st125 - st075));
    }


    /**
     * vpjahri is the table index (year minus 1997), as in steuer. Indices
     * 0..27 give real rows, and index 28 reads the 999 entries. Zones, in order: zero below
     * grenzew, quadratic up to grenzew2, quadratic up to grenzab, then linear.
     */
    public double uptab05(double x, int vpjahri, double w, double w2) {
        double y, rw;
        double zx;
        double stformb, stformc, stformd, stforma;
        double drost5;
        int grenzew, grenzew2, grenzew3, grenzab;
        // Each table is rebuilt on every call and read at one index; the last entry, 999, sits at
        // index 28.
        stforma = (new double[]{86.63, 91.19, 350.35, 262.76, 387.89, 768.85, 768.85, 793.1, 883.74, 883.74, 883.74, 883.74, 939.68, 912.17, 912.17, 912.17, 933.7, 974.58, 974.58, 993.62, 1007.27, 997.8, 980.14, 972.87, 995.21, 1088.67, 976.18, 922.98, 999})[vpjahri];
        stformb = (new double[]{151.91, 151.96, 151.93, 133.74, 142.49, 278.65, 278.65, 265.78,
                228.74, 228.74, 228.74, 228.74, 228.74, 228.74, 228.74, 228.74, 228.74, 228.74, 228.74,
                225.4, 223.76, 220.13, 216.16, 212.02, 208.85, 206.43, 192.59, 181.19, 999})[vpjahri];
        stformc = (new double[]{3346, 3434, 3669, 2500, 2300, 2300, 2300, 2405,
                2397, 2397, 2397, 2397, 2397, 2397, 2397, 2397, 2397, 2397,
                2397, 2397, 2397, 2397, 2397, 2397, 2397, 2397, 2397, 2397, 999})[vpjahri];
        stformd = (new double[]{12949, 13938, 16637, 957, 857, 432, 432, 1016, 989, 989, 989, 989, 1007, 1038, 1038, 1038, 1014, 971, 971, 952.48, 939.57, 948.49, 965.58, 972.79, 950.96, 869.32, 966.53, 1025.38, 999})[vpjahri];
        drost5 = (new double[]{22842, 22843, 22886, 20575, 19299, 9872, 9872, 8845, 7914, 7914, 7914, 7914, 8064, 8172, 8172, 8172, 8196, 8196, 8239, 8394.14, 8475.44, 8621.75, 8780.9, 8963.74, 9136.63, 9336.45, 9972.98, 10602.13, 999})[vpjahri];
        grenzew = (new int[]{12042, 12312, 13014, 13446, 14040, 7200, 7200, 7664, 7664, 7664, 7664, 7664, 7834, 8004, 8004, 8004, 8130, 8354, 8354, 8652, 8820, 9000, 9168, 9408, 9744, 10347, 10908, 11604, 999})[vpjahri];
        grenzew2 = (new int[]{55674, 58590, 17010, 17442, 18036, 9216, 9216, 12740, 12739, 12739, 12739, 12739, 13139, 13469, 13469, 13469, 13469, 13469, 13469, 13669, 13769, 13996, 14254, 14532, 14753, 14926, 15999, 17005, 999})[vpjahri];
        grenzew3 = (new int[]{55674, 58590, 66312, 17442, 18036, 9216, 9216, 12739, 12739, 12739, 12739, 12739, 13139, 13469, 13469, 13469, 13469, 13469, 13469, 13669, 13769, 13996, 14254, 14532, 14753, 14926, 15999, 17005, 999})[vpjahri];
        grenzab = (new int[]{120042, 120042, 120042, 114696, 107567, 55007, 55007, 52151, 52151, 52151, 52151, 52151, 52551, 52881, 52881, 52881, 52881, 52881, 52881, 53665, 54057, 54949, 55961, 57052, 57919, 58597, 61972, 66761, 999})[vpjahri];
        // Read only in the top branch, which requires a year after 2006, so index 10 or more; the
        // zeros at indices 0..9 are never used. It is unrelated to x1 in steuer.
        double x1 = (new double[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15414, 15414, 15576, 15694, 15694, 15694, 15718, 15761, 15761, 16027.52, 16164.53, 16437.7, 16740.68, 17078.74, 17374.99, 17671.2, 18307.73, 18936.88, 999})[vpjahri];

        // Same guard as x1: the zeros at indices 0..9 are never read.
        int[] stgrg = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 250000, 250000, 250400, 250730, 250730, 250730, 250730, 250730, 250730, 254446, 256304, 260533, 265327, 270501, 274613, 277826, 277826, 277826, 999};

        rw = 0;
        y = 0;
        // The branches are tested in order, so each lower bound is the previous upper one.
        if (x < grenzew) {
// Grundfreibetrag
            zx = 0;
        } else if (x < grenzew2) {
// erste Progressionszone
            y = (x - grenzew) / 10000;
            // w is grenze1x, so 14 becomes 1400 here. For 2024 and x 15000: y = 0.3396, rw is
            // about 1713.44, and zx is about 581.89.
            rw = y * stforma + w * 100;
            zx = y * rw;
        } else if (x < grenzew3) {
            // The fixed 17010 equals grenzew2 of index 2. Index 2 is the only row where grenzew3
            // lies above grenzew2, so no other row reaches this branch.
            zx = (101.31 * (x - 17010.0) / 10000 + 2670.0) * (x - 17010.0) / 10000 + 1011.0;
        } else if (x <= grenzab) {
// zweite Progressionszone
            zx = (stformb * (x - grenzew3) / 10000 + stformc) * (x - grenzew3) / 10000 + stformd;
        } else if (vpjahri + 1997 > 2006 && (x > stgrg[vpjahri])) {
// Spitzensteuersatz
            zx = 0.45 * x - x1;
        } else {
            // w2 is grenz1 from steuer. For 2024 and x 100000: 42000 - 10602.13 = 31397.87.
            zx = x * w2 - drost5;
        }


        if (DEBUG) {
            System.out.println("stp: " + x + " r: " + zx);
        }
        if (DEBUG) {
            System.out.println("stp: " + x + " r: " + zx);
        }
        if (DEBUG) {
            System.out.println("y: " + y);
        }
        if (DEBUG) {
            System.out.println("rw: " + rw);
        }
        if (DEBUG) {
            System.out.println("stforma: " + stforma);
        }
        if (DEBUG) {
            System.out.println("stp-stformy: " + (x - grenzew));
        }
        if (DEBUG) {
            System.out.println("stformy: " + grenzew);
        }
        if (DEBUG) {
            System.out.println("stformb: " + stformb);
        }
        if (DEBUG) {
            System.out.println("stformza: " + grenzew3);
        }
        if (DEBUG) {
            System.out.println("stformc: " + stformc);
        }
        if (DEBUG) {
            System.out.println("stformd: " + stformd);
        }
        if (DEBUG) {
            System.out.println("steuer56: " + zx);
        }

        return zx;
    }
}
