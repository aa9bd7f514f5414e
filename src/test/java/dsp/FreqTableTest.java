package dsp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The response curves' frequency grid and the index lookup that the reflection windows use. */
public class FreqTableTest {
    private static final double[] F = FreqTable.frequencies;

    @Test
    public void gridIsTwentyFourPointsPerOctave() {
        assertEquals(20.0, F[0], 1e-9);
        assertEquals(40.0, F[24], 1e-9);
        assertEquals(2 * F[100], F[124], 1e-9);
    }

    @Test
    public void findIndexReturnsTheFirstEntryNotBelowAndStaysInTheRange() {
        int n = F.length;
        // reflection distances in metres lie far below the grid: the window starts at from
        assertEquals(0, FreqTable.findIndex(0.5, 0, n, 0));
        assertEquals(0, FreqTable.findIndex(F[0], 0, n, 0));
        assertEquals(24, FreqTable.findIndex(40.0, 0, n, 0));
        assertEquals(25, FreqTable.findIndex(40.01, 0, n, 0));
        assertEquals(n - 1, FreqTable.findIndex(F[n - 1], 0, n, 0));
        assertEquals(n - 1, FreqTable.findIndex(1e6, 0, n, 0));
        // a sub-range clamps to its own ends
        assertEquals(10, FreqTable.findIndex(1.0, 10, 20, 0));
        assertEquals(19, FreqTable.findIndex(1e6, 10, 20, 0));
    }
}
