import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Expected values are worked out by hand from the tariff formulas, rates and ceilings of each
 * year, as the comments show.
 */
class StTest {
    private final St st = new St();

    /** 2024, West, statutory insurance, Zusatzbeitrag 1.7 %, not childless, Soli 0. */
    private int lohnsteuer(double brutto, int lzz, int vpjahr, int stkl, int soli, int alter1, int gebj,
                           int pkv, int pkpv) {
        return st.stcent(brutto, 0, lzz, vpjahr, stkl, 0, 0, soli, alter1, gebj, "w", pkv, pkpv, false, false,
                1.7, 1, 0);
    }

    @Test
    void lohnsteuerForOnePayPeriod() {
        // 3000 a month = 36000: Vorsorgepauschale RV 36000 * 9.3 % = 3348, KV/PV 36000 * 9.55 % = 3438;
        // zvE 36000 - 6786 - 36 - 1230 = 27948; (181.19 * 1.0943 + 2397) * 1.0943 + 1025.38 = 3865.39;
        // 3865 / 12 = 322.08.
        assertEquals(32208, lohnsteuer(3000, 2, 2024, 1, 0, 0, 1980, 0, 0));
        // Age relief for born 1950: min(1140, 24 % of 40000); 38860 * 9.55 % + 3720 = 7431.13 -> 7432;
        // zvE 38860 - 7432 - 1266 = 30162 -> 4492.76.
        assertEquals(449200, lohnsteuer(40000, 3, 2024, 1, 0, 1, 1950, 0, 0));
        // Born 1959, 64 in 2023: from 2020 the relief falls by 0.8 % and 38 a year, min(608, 12.8 % of 40000);
        // 39392 * 9.55 % + 3720 = 7481.94 -> 7482; zvE 39392 - 7482 - 1266 = 30644 -> 4631.70.
        assertEquals(463100, lohnsteuer(40000, 3, 2024, 1, 0, 1, 1959, 0, 0));
    }

    @Test
    void solidaritaetszuschlag() {
        // 100000: RV capped at 90600 * 9.3 % = 8425.8, KV/PV at 62100 * 9.55 % = 5930.55 -> 14357;
        // zvE 84377 * 0.42 - 10602.13 = 24836; Soli (24836 - 18130) * 11.9 % = 798.01 < 5.5 %.
        assertEquals(79801, lohnsteuer(100000, 3, 2024, 1, 1, 0, 1980, 0, 0));
        // 150000: zvE 134377 -> 45836; the full 5.5 % = 2520.98 is below (45836 - 18130) * 11.9 %.
        assertEquals(252098, lohnsteuer(150000, 3, 2024, 1, 1, 0, 1980, 0, 0));
        // 40000: tax 4791 lies below the threshold of 18130.
        assertEquals(0, lohnsteuer(40000, 3, 2024, 1, 1, 0, 1980, 0, 0));
        // Steuerklasse 3 doubles the threshold: 100000 gives 2 * 8210 = 16420, above 18130 but below 36260.
        assertEquals(0, lohnsteuer(100000, 3, 2024, 3, 1, 0, 1980, 0, 0));
    }

    @Test
    void socialInsuranceSharesAndRates() {
        assertEquals(27900, st.getRv(3000, 2024));
        assertEquals(3900, st.getAv(3000, 2024));
        assertEquals(6900, st.getPvAN(3000, 2024, 1, false, 0));
        assertEquals(5100, st.getPvAG(3000, 2024, 1, false));
        assertEquals(1.2, st.getPrPvAG(2024, 1, true), 1e-9);
        // The tables' 2024 rates: 1.7 + 0.6 childless = 2.3 %, the employer's 1.7 %, Sachsen's 2.2 %.
        assertEquals(6900, st.getPvAN(3000, 2024, false, true));
        assertEquals(5100, st.getPvAG(3000, 2024, false));
        assertEquals(6600, st.getPvAN(3000, 2024, true));
        assertEquals(14.6, st.getPrKv(2024), 1e-9);
        assertEquals(14.0, st.getPrKverm(2024), 1e-9);
        assertEquals(0.06, st.getPrInsolvenz(2024), 1e-9);
        assertEquals(900, st.getSonderbeitrag(1000, 2010));
        assertEquals(.15, st.getMinirv(2024, 1), 1e-9);
        assertEquals(.13, st.getMinikv(2024, 1), 1e-9);
        assertEquals(32500, st.getGverdgrenze(2024));
    }

    @Test
    void careRateFallsPerChildUpToTheFifth() {
        assertEquals(1.7, st.getPrPvAN(2024, 1, false, 1), 1e-9);
        assertEquals(0.95, st.getPrPvAN(2024, 1, false, 4), 1e-9);
        assertEquals(0.7, st.getPrPvAN(2024, 1, false, 6), 1e-9);
        assertEquals(1.2, st.getPrPvAN(2024, 1, true, 7), 1e-9);
        // Before the change of June 2023 the table rate holds for any number of children.
        assertEquals(1.525, st.getPrPvAN(2023, 5, false, 6), 1e-9);
    }

    @Test
    void midYearRates() {
        assertEquals(2.3, st.getPrPvAN(2023, 6, false, 0), 1e-9);
        assertEquals(1.875, st.getPrPvAN(2023, 5, false, 0), 1e-9);
        assertEquals(1.7, st.getPrPvAG(2023, 6, false), 1e-9);
        assertEquals(3.4, st.getPrPv(2023, 6), 1e-9);
        assertEquals(3.05, st.getPrPv(2023, 5), 1e-9);
        assertEquals(14.9, st.getPrKv(2009, 6), 1e-9);
        assertEquals(15.5, st.getPrKv(2009, 5), 1e-9);
    }

    @Test
    void midiJobAssessmentBase() {
        // 2010: F * 400 + (2 - F) * (600 - 400) with F = .7585.
        assertEquals(551.7, st.getSvgleit(600, 2010, 1, 2), 1e-9);
        // The same month as a yearly amount.
        assertEquals(6620.4, st.getSvgleit(7200, 2010, 1, 3), 1e-9);
        // 2015: F * 450 + (2.125 - 1.125 * F) * 150.
        assertEquals(532.078125, st.getSvgleit(600, 2015, 1, 2), 1e-9);
        assertEquals(300, st.getSvgleit(300, 2015, 1, 2), 1e-9);
        // From 2019: F * G + (OG / (OG - G) - G / (OG - G) * F) * (1000 - G).
        // 2019, G 450, OG 1300, F .7566: 340.47 + 1.128859 * 550 = 961.34.
        assertEquals(961.34, st.getSvgleit(1000, 2019, 1, 2), 0.005);
        // 2022 from stmo 9, G 520, OG 1600, F .7009: 364.468 + 1.144011 * 480 = 913.59.
        assertEquals(913.59, st.getSvgleit(1000, 2022, 9, 2), 0.005);
        // 2024, G 538, OG 2000, F .6846: 368.3148 + 1.116062 * 462 = 883.94; at OG the base is the wage.
        assertEquals(883.94, st.getSvgleit(1000, 2024, 1, 2), 0.005);
        assertEquals(2000, st.getSvgleit(2000, 2024, 1, 2), 1e-9);
    }

    @Test
    void contributionCeilings() {
        assertEquals(7550, st.getRvWest(2024, 2), 1e-9);
        assertEquals(90600, st.getRvWest(2024, 3), 1e-9);
        assertEquals(7450, st.getRvOst(2024, 2), 1e-9);
        assertEquals(62100, st.getKvWest(2024, 3), 1e-9);
        // One ceiling for East and West since 2001.
        assertEquals(4237.5, st.getKvWest(2016, 2), 1e-9);
        assertEquals(4237.5, st.getKvOst(2016, 2), 1e-9);
    }

    @Test
    void tariffAtTheStartOfTheSecondZone() {
        assertEquals(1025.140968, st.uptab05(17004, 27, 14, .42), 1e-6);
        assertEquals(1025.38, st.uptab05(17005, 27, 14, .42), 1e-6);
        assertEquals(1025.6197018, st.uptab05(17006, 27, 14, .42), 1e-6);
    }

    @Test
    void tariffAboveTheSecondZoneIn2007() {
        // 42 % minus 7914 up to 250000, then 45 % minus 15414.
        assertEquals(17286, st.uptab05(60000, 10, 15, .42), 1e-6);
        assertEquals(119586, st.uptab05(300000, 10, 15, .42), 1e-6);
    }

    @Test
    void steuerklasse3Splitting() {
        // zvE (40000 - 7540 - 36 - 1230) / 2 = 15597: (922.98 * .3993 + 1400) * .3993 = 706.18; 2 * 706.
        assertEquals(141200, lohnsteuer(40000, 3, 2024, 3, 0, 0, 1980, 0, 0));
    }

    @Test
    void steuerklasse6IsCappedAboveTheFirstLimit() {
        // zvE 20000 - 3770 = 16230: 2 * (ESt(20287.5) - ESt(12172.5)) = 3498, capped at
        // tax(13279) = 14 % = 1859 plus (16230 - 13279) * 0.42 = 1239.
        assertEquals(309800, lohnsteuer(20000, 3, 2024, 6, 0, 0, 1980, 0, 0));
    }

    @Test
    void privateHealthInsurance() {
        // 500.00 a month privately: 6000 + 3720 = 9720; zvE 40000 - 9720 - 1266 = 29014 -> 4165.24.
        assertEquals(416500, lohnsteuer(40000, 3, 2024, 1, 0, 0, 1980, 1, 50000));
        // With the employer's subsidy (pkv 2): 6000 - 40000 * (7 % + 1.7 %) = 2520; 2520 + 3720 = 6240;
        // zvE 40000 - 6240 - 1266 = 32494 -> 5172.78.
        assertEquals(517200, lohnsteuer(40000, 3, 2024, 1, 0, 0, 1980, 2, 50000));
        // Sachsen's employer care rate is 1.2 %: 6000 - 40000 * 8.2 % = 2720; zvE 32294 -> 5113.69.
        assertEquals(511300, st.stcent(40000, 0, 3, 2024, 1, 0, 0, 0, 0, 1980, "w", 2, 50000, true, false, 1.7, 1, 0));
    }

    @Test
    void before2004IncomeBandsAndProvision() {
        // 2003: 30000 -> band 29988, upper end 30023; provision 1334 + 667 = 2001 -> 1980 in steps of 36;
        // 29988 - 1980 - 36 - 1044 = 26928, + 18 = 26946: (278.65 * 1.773 + 2300) * 1.773 + 432 = 5385.84.
        assertEquals(538500, lohnsteuer(30000, 3, 2003, 1, 0, 0, 1960, 0, 0));
    }
}
