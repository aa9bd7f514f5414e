/*
 * Holds reference room-curve tables as parallel short arrays. Each frequency table lists ascending
 * frequencies, and the gain table at the same position in gainTables holds one value per
 * frequency, so both arrays of a pair have equal length. descriptionsEnglish and
 * descriptionsGerman give one caption per pair in that same order.
 */
package app.audio;

public class RoomCurveTables {

    /**
     * 33 entries, matching the 33 values of harmanGains; the last value, 32000, still fits in a
     * short, whose maximum is 32767.
     */
    public static short[] thirdOctaveFreqs = {
            16, 20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 315, 400, 500, 630,
            800, 1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300,
            8000, 10000, 12500, 16000, 20000, 32000
    };
    public static short[] harmanGains = {
            9000, 9000, 9000, 9000, 9000, 8750, 7750, 5500, 3500, 1500, 250, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, -100, -300, -650, -1050, -1600,
            -2200, -2850, -3650, -4700, -5900, -9100
    };
    /**
     * 31 entries, paired with the 31 values of bruelKjaerGains.
     */
    public static short[] sweepFreqs = {
            20, 25, 31, 40, 50, 63, 80, 100, 125, 160, 200, 250, 315, 400, 500, 630,
            800, 1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300,
            8000, 10000, 12500, 16000, 20000
    };
    public static short[] bruelKjaerGains = {
            2500, 2800, 2900, 3000, 3000, 3000, 2900, 2800, 2700, 2600, 2500, 2200, 2000,
            1900, 1800, 1400, 1100, 900, 700, 200, 0, -200, -700, -1000,
            -1200, -1800, -2000, -2200, -2700, -3000, -3200
    };
    /**
     * The cutoff pair has five points, the limit pair six and the curve pair eight, so a reader of
     * a pair must use that pair's own length rather than a shared one.
     */
    public static short[] cutoffFreqs = {16, 20, 2000, 20000, 32000};
    public static short[] cutoffGains = {0, 0, 0, -6000, -6000};
    public static short[] limitFreqs = {30, 60, 180, 10000, 12000, 20000};
    public static short[] limitGains = {11000, 11000, 0, 3000, 4000, 0};
    public static short[] curveFreqs = {30, 60, 180, 1000, 2000, 8000, 12500, 20000};
    public static short[] curveGains = {5000, 5000, 2500, -1000, -4000, -3000, -2500, -7000};
    // frequencyTables, gainTables and the descriptions share the same index
    public static short[][] frequencyTables = {thirdOctaveFreqs, sweepFreqs, cutoffFreqs, limitFreqs, curveFreqs};
    public static short[][] gainTables = {harmanGains, bruelKjaerGains, cutoffGains, limitGains, curveGains};
    /**
     * Five captions, one per table pair, in the same order as descriptionsGerman.
     */
    public static String[] descriptionsEnglish = {
            "Developed by Harman International in listening tests.",

            "Bruel+Kjaer Developed 1974",

            "EBU Tech. 3276: Listening conditions for the assessment of sound programme material",

            "Subjectively-preferred steady-state room curves, Olive, et al.: Untrained listeners",

            "Subjectively-preferred steady-state room curves, Olive, et al.: Trained listeners"
    };
    public static String[] descriptionsGerman = {
            "Von Harman International in Hörtests entwickelt.",

            "Von Bruel+Kjaer 1974 entwickelt",

            "EBU Tech. 3276: Abhörbedingungen für die Beurteilung von Tonprogrammmaterial",

            "Olive, et al: Subjektiv bevorzugte stationäre Raumkurven von untrainierten Hörern",

            "Olive, et al: Subjektiv bevorzugte stationäre Raumkurven von trainierten Hörern"
    };

}
