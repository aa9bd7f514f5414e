/*
 * Turns a T60 range code into its caption. The auto and four preset codes have fixed texts; any
 * other code shows its low byte as dB below the peak or the level, in English or German by locale.
 */
package com.calvirio.hifiapps;

import app.core.DeviceDiagnostics;
import dsp.Measurement.ResponseFlags;

/** Captions of the T60 evaluation ranges (the start and end codes of Measurement.ResponseFlags). */
public class T60Labels {
    public static String format(int code) {
        switch (code) {
            case ResponseFlags.AUTO_RANGE: return "Auto";
            case ResponseFlags.RANGE_EDT: return "EDT (0...-10 dB)";
            case ResponseFlags.RANGE_T10: return "T10 (-5...-15 dB)";
            case ResponseFlags.RANGE_T20: return "T20 (-5...-25 dB)";
            case ResponseFlags.RANGE_T30: return "T30 (-5...-35 dB)";
        }
        // For example, FROM_PEAK | 20 = 0x214 gives "-20 dB from peak".
        int db = code & 0xff;
        if ((code & ResponseFlags.FROM_PEAK) != 0)
            return "-" + db + DeviceDiagnostics.chooseStringByLocale(" dB from peak", " dB vom Maximum");
        return "-" + db + DeviceDiagnostics.chooseStringByLocale(" dB from level", " dB vom Pegel");
    }
}
