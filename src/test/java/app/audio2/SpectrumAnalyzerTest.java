/*
 * Feeds synthetic 16-bit sines into a SpectrumAnalyzer and checks its peak frequency and peak
 * level, and one bin's magnitude, against the expected dB values.
 */
package app.audio2;

import static org.junit.Assert.assertEquals;

import dsp.FirKernel;

import org.junit.Test;

/** A steady sine through the analyzer: the peak readout shows its frequency and level. */
public class SpectrumAnalyzerTest {

    private static SpectrumAnalyzer analyze(double hz, double amplitude) {
        // At 4096 points and 48 kHz each bin is 11.71875 Hz wide.
        int n = 4096, fs = 48000;
        SpectrumAnalyzer sa = new SpectrumAnalyzer(n, fs, FirKernel.WindowType.HANNING, 1);
        short[] buffer = new short[n];
        for (int frame = 0; frame < 2; frame++) {
            for (int i = 0; i < n; i++)
                buffer[i] = (short) Math.round(32768 * amplitude * Math.sin(2 * Math.PI * hz * (frame * n + i) / fs));
            sa.addSamples(buffer);
        }
        return sa;
    }

    @Test
    public void sineOnABinShowsItsFrequencyAndPeakLevel() {
        // bin 100 of 4096 at 48 kHz
        SpectrumAnalyzer sa = analyze(1171.875, 0.5);
        assertEquals(1171.875, sa.peakFrequency, 0.01);
        assertEquals(20 * Math.log10(0.5), sa.peakLevel, 0.05);
        assertEquals(20 * Math.log10(0.5), sa.magnitudes[100], 0.05);
    }

    @Test
    public void averagingTwoFramesHalvesTheToneAfterSilence() {
        SpectrumAnalyzer sa = new SpectrumAnalyzer(4096, 48000, FirKernel.WindowType.HANNING, 2);
        short[] tone = new short[4096]; // bin 100 at half scale
        for (int i = 0; i < tone.length; i++)
            tone[i] = (short) Math.round(16384 * Math.sin(2 * Math.PI * 100 * i / 4096));
        sa.addSamples(new short[4096]);
        sa.addSamples(tone);
        // Averaging silence with a half-scale tone halves the power: -6.02 dB - 3.01 dB ≈ -9.03
        // dB.
        assertEquals(20 * Math.log10(0.5) - 10 * Math.log10(2), sa.peakLevel, 0.05);
    }

    @Test
    public void sineBetweenBinsIsInterpolated() {
        // 1000 Hz falls at bin 85.33, between 996.1 Hz and 1007.8 Hz, so both the frequency and
        // the level come from interpolating between bins.
        SpectrumAnalyzer sa = analyze(1000, 0.25);
        assertEquals(1000, sa.peakFrequency, 1.0);
        assertEquals(20 * Math.log10(0.25), sa.peakLevel, 0.5);
    }
}
