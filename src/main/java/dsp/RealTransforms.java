package dsp;

import android.app.Activity;

public class RealTransforms {
    /*
     * Mode 1: transforms x, doubles bins 1 .. n/2-1, clears the bins above n/2
     * and transforms back. Any other mode returns the negated mode-1 result.
     */
    private static double[] transform(final double[] x, final int inverse, int scaling, Activity a) {
        int n = x.length;

        Signal signal = new Signal(x, Signal.CopyMode.DEEP, a, 0, Signal.ContentType.UNKNOWN);

        // Bins 0 and n/2 are kept as they are; only the bins between them are doubled, and those
        // above n/2 are cleared.
        if (inverse == 1) {
            Dft.transform(n, 1, signal, 0);
            for (int i = 1; i < n / 2; ++i) {
                signal.samples[i] *= 2.0;
            }
            for (int i = n / 2 + 1; i < n; ++i) {
                signal.samples[i] = 0;
            }
            Dft.transform(n, -1, signal, 0);
            return signal.samples;
        } else {
            // Any mode other than 1 recurses once into mode 1 and negates that result.
            double[] xx = transform(x, 1, 0, a);
            for (int i = 0; i < xx.length; i++) {
                xx[i] = -xx[i];
            }
            return xx;
        }
    }

    public static double[] fftDoubles(final double x[], Activity a) {

        double[] real = transform(x, 1, 0, a);

        return real;
    }
}
