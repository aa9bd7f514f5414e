package dsp;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

/** The real forward FFT behind the spectrum analyzer: half-complex layout, no scaling. */
public class WaveTableTest {

    @Test
    public void transformMatchesTheDftInHalfComplexLayout() {
        int n = 64;
        double[] x = new double[n];
        Random random = new Random(7);
        for (int i = 0; i < n; i++)
            x[i] = random.nextDouble() - 0.5;
        double[] r = x.clone();
        new WaveTable(n).transform(r);
        for (int k = 0; k <= n / 2; k++) {
            double re = 0, im = 0;
            for (int j = 0; j < n; j++) {
                re += x[j] * Math.cos(2 * Math.PI * j * k / n);
                im -= x[j] * Math.sin(2 * Math.PI * j * k / n);
            }
            if (k == 0) {
                assertEquals(re, r[0], 1e-9);
            } else if (k == n / 2) {
                assertEquals(re, r[n - 1], 1e-9);
            } else {
                assertEquals("re " + k, re, r[2 * k - 1], 1e-9);
                assertEquals("im " + k, im, r[2 * k], 1e-9);
            }
        }
    }
}
