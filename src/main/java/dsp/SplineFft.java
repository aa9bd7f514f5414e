/*
 * Turns a sampled spectrum description into real FIR taps, and weights a re/im spectrum into a
 * band, using an in-place complex FFT defined alongside. interpolate checks the knot table and
 * resamples it onto an evenly spaced grid through SplineInterpolator. It then mirrors the result
 * across the full FFT length, calls fft and reorders the real parts into centred taps. fft sends
 * power-of-two lengths to fftRadix2 and other lengths to fftMixedRadix; both run their butterflies
 * in place, leave outputs in scrambled order and then reorder them through bitReversePermute or
 * permuteCycles. applyBandFilter does not use the FFT; it scales interleaved re/im pairs with
 * Blackman windows from blackmanWindow.
 */
package dsp;

import android.app.Activity;

import app.audio.WaveSettings;

import app.core.DeviceDiagnostics;
import app.core.FileStorage;

import dsp.Complex.ComplexList;
import dsp.Signal.SymmetryType;

/**
 * Holds no state besides the log tag; every method is static and works only on its arguments.
 */
class SplineFft {
    /**
     * Selects the spline kind and axis scaling in interpolate; the three modes named Logarithmic
     * use log-x/log-y scaling, so they leave the zero-frequency grid point out of the
     * interpolation.
     */
    enum InterpType {
        IpTypLinear, IpTypPCHIPLogarithmic, IpTypLogarithmic, IpTypSplineLinear, IpTypSplineLogarithmic,
        IpTypPCHIPLinear
    }

    /**
     * Tag handed to every FileStorage.logError call in this class; the numeric prefix of each
     * message tells the failing check apart.
     */
    private static final String TAG = "e";

    /*
     * Mixed-radix Cooley-Tukey transform for lengths that are not a power of two.
     * The result is divided by n.
     */
    static Boolean fftMixedRadix(ComplexList x, int n) {
        // Stages peel off the smallest factors first: for n = 12 the radices are 2, 2, 3 with m =
        // 6, 3, 1 and l = 1, 2, 4, and the loop stops once l takes the value u = 12.
        int radix = smallestFactor(n);
        int m = n / radix;
            /* Cooley-Tukey mixed radix approach to compute the matrix
             decomposition of the DFT. */
        for (int l = 1; l < n; ) {
            int u = radix * l;
            if (radix == 2) {
                // The first radix-2 stage needs no twiddle, so element a is paired with element m
                // + a across the two halves.
                if (l == 1) {
                    for (int a = 0; a < m; ++a) {
                        Complex c = x.items.get(m + a);
                        x.items.set(m + a, Complex.subtract(x.items.get(a), c));
                        x.items.set(a, Complex.add(x.items.get(a), c));
                    }
                } else {
                    for (int a = 0; a < l; ++a) {
                        // Group a starts at its digit-reversed position times radix * m, so
                        // results land in scrambled order that permuteCycles undoes at the end.
                        int ca = digitReverse(a, l) * radix * m;
                        Complex w = Complex.rootOfUnity(a, u);
                        for (int c = ca, end = ca + m; c < end; ++c) {
                            Complex wc = Complex.multiply(w, x.items.get(m + c));
                            x.items.set(m + c, Complex.subtract(x.items.get(c), wc));
                            x.items.set(c, Complex.add(x.items.get(c), wc));
                        }
                    }
                }
            } else {
                ComplexList wN = new ComplexList(radix);
                for (int a = 0; a < l; ++a) {
                    int ca = digitReverse(a, l) * radix * m;
                    for (int c = ca, end = ca + m; c < end; ++c) {
                        // All radix inputs spaced m apart are copied into wN before any of them is
                        // overwritten, so the in-place update never reads a value already replaced
                        // in the same group.
                        for (int i = 0; i < radix; ++i) {
                            wN.items.set(i, x.items.get(c + i * m));
                        }
                        for (int i = 0; i < radix; ++i) {
                            // Horner evaluation at rootOfUnity(a + i*l, u) makes output i the sum
                            // of input k times that root to the power k, which folds the stage
                            // twiddle and the radix-point DFT into one step.
                            Complex p = evaluateHorner(wN, radix, Complex.rootOfUnity(a + i * l, u));
                            x.items.set(c + i * m, p);
                        }
                    }
                }
            }
            // When m reaches 1, smallestFactor(1) returns 1, m stays 1 and l becomes n, which ends
            // the loop; a prime n runs a single stage with radix n.
            radix = smallestFactor(m);
            m /= radix;
            l = u;
        }
        // Stage outputs sit at digit-reversed positions; permuteCycles moves each into natural
        // order before the division by n.
        permuteCycles(x, n);
        // divide the result by n
        for (int i = 0; i < n; ++i) {
            x.items.set(i, Complex.divide(x.items.get(i), n));
        }
        return Boolean.TRUE;
    }

    /**
     * Requires n to be a power of two, as fft guarantees; for n = 1 no butterfly runs and the
     * value is only divided by 1.
     */
    static void fftRadix2(ComplexList _x, int n) {
        int m = n >> 1;
        // compute the first iteration of the Cooley-Tukey algorithm
        for (int i = 0; i < m; ++i) {
            Complex c = _x.items.get(m + i);
            _x.items.set(m + i, Complex.subtract(_x.items.get(i), c));
            _x.items.set(i, Complex.add(_x.items.get(i), c));
        }
        m >>= 1;
        // compute the rest of the Cooley-Tukey algorithm
        int u = 2;
        // Each pass doubles u, the number of groups, and halves m, the half-width of a group,
        // until u reaches n; for n = 8 the passes use (u, m) = (2, 2) and then (4, 1).
        for (; u < n; u <<= 1, m >>= 1) {
            // compute the matrix decomposition of the DFT
            for (int j = 0; j < u; ++j) {
                Complex w = Complex.rootOfUnity(j, u << 1);
                // Group j begins at index 2 * bitReverse(j, u) * m and pairs a with m + a inside
                // it; for u = 2 and j = 1 the group begins at 2 * m.
                int ja = bitReverse(j, u) << 1;
                for (int a = ja * m, end = a + m; a < end; ++a) {
                    Complex wa = Complex.multiply(w, _x.items.get(m + a));
                    _x.items.set(m + a, Complex.subtract(_x.items.get(a), wa));
                    _x.items.set(a, Complex.add(_x.items.get(a), wa));
                }
            }
        }
        // The butterflies leave their outputs at bit-reversed positions, so this swap pass must
        // run before the division and before any caller reads the bins.
        bitReversePermute(_x, n);
        // divide the result by n
        for (int i = 0; i < n; ++i) {
            _x.items.set(i, Complex.divide(_x.items.get(i), n));
        }
    }

    /**
     * Returns 1 for n below 2, 2 for even n, otherwise the smallest odd divisor found by trial
     * division up to the square root, or n itself when none exists: 15 gives 3, 25 gives 5, 7
     * gives 7.
     */
    static int smallestFactor(int n) {
        // find the smallest factor of n
        if (n < 2) {
            return 1;
        }
        if (n % 2 == 0) {
            return 2;
        }
        int factor = 3;
        while (true) {
            int root = n / factor;
            // factor > n / factor means factor has passed the square root, so n is prime and is
            // returned itself; for 7 this happens at factor 3 with root 2.
            if (factor > root || n % factor == 0) {
                return factor <= root ? factor : n;
            }
            factor += 2;
        }
    }

    static Boolean fft(
            ComplexList x,
            int n) {
        // (n - 1) & n clears the lowest set bit, so it is zero for powers of two (and for 0): 8
        // gives 7 & 8 = 0 and uses radix 2, while 12 gives 11 & 12 = 8 and uses mixed radix.
        if ((n - 1 & n) > 0) {
            return fftMixedRadix(x, n);
        } else {
            fftRadix2(x, n);
            return Boolean.valueOf(true);
        }
    }

    /**
     * Writes j in a mixed base whose digits run over the factors of n from smallest to largest and
     * reads the digits back in reverse order; for n = 6 (factors 2, 3) it maps 0..5 to 0, 3, 1, 4,
     * 2, 5.
     */
    static int digitReverse(int j, int n) {
        if (n < 2) {
            return j;
        }
            /* digit reversal permutation on j; for radix r=2, j is
             bit-reversed */
        int r = 0, c = smallestFactor(n);
        // p is the place value of the current digit of j and q its weight in the result; the loop
        // ends when p reaches n because the factors multiply back to n.
        int p = 1, q = n / c;
        while (p < n) {
            r += (j / p % c) * q;
            p *= c;
            c = smallestFactor(q);
            q /= c;
        }
        return r;
    }

    /**
     * Rearranges x so that the new element i is the old element at digitReverse(i, n), following
     * each permutation cycle once; indices 0 and n - 1 map to themselves and are skipped.
     */
    static void permuteCycles(ComplexList x, int n) {
        for (int j = 1; j < n - 1; ++j) {
            int k2 = digitReverse(j, n);
            // The walk stops at the first cycle member not below j, so j == k2 only when every
            // other member of j's cycle is smaller; for n = 6 only j = 4 moves the cycle 1, 3, 4,
            // 2.
            while (j > k2) {
                k2 = digitReverse(k2, n);
            }
            // only the smallest index of each cycle moves the cycle
            if (j == k2) {
                k2 = digitReverse(j, n);
                Complex p = x.items.get(j);
                int i = j;
                // Each step pulls in the value from the next index on the cycle and the saved
                // first value closes it; for n = 6 this sets x[4], x[2], x[1], x[3] from old x[2],
                // x[1], x[3], x[4].
                while (j != k2) {
                    x.items.set(i, x.items.get(k2));
                    i = k2;
                    k2 = digitReverse(k2, n);
                }
                x.items.set(i, p);
            }
        }
    }

    /**
     * Returns wN[0] + wN[1]*w + ... + wN[radix-1]*w^(radix-1); for radix 3 the loop builds w*wN[2]
     * + wN[1], then w times that plus wN[0]. A radix of zero or less gives 0.
     */
    static Complex evaluateHorner(ComplexList wN, int radix, Complex w) {
        // evaluate the polynomial with coefficients wN at w (Horner's scheme)
        Complex p = new Complex(0, 0);
        if (radix > 0) {
            p = wN.items.get(radix - 1);
            for (int i = radix - 1; i > 0; --i) {
                p = Complex.add(Complex.multiply(w, p), wN.items.get(i - 1));
            }
        }
        return p;
    }

    /**
     * Swaps only when i < ii so each pair is exchanged once; fixed points such as 0 stay put.
     */
    static void bitReversePermute(ComplexList x, int n) {
        for (int i = 0; i < n; ++i) {
            int ii = bitReverse(i, n);
            if (i < ii) {
                Complex p = x.items.get(i);
                x.items.set(i, x.items.get(ii));
                x.items.set(ii, p);
            }
        }
    }

    /**
     * Mirrors the log2(n) low bits of i, with n a power of two: for n = 8, i = 3 (011) becomes 6
     * (110) and i = 1 becomes 4.
     */
    static int bitReverse(int i, int n) {
        // compute the bit reversal of n bits of number i
        int j = 0, h = n >> 1;
        for (int p = 1; p < n; p <<= 1, h >>= 1) {
            if ((i & p) != 0) {
                j |= h;
            }
        }
        return j;
    }

    /**
     * Writes source element i to result index i + 1, leaving result index 0 untouched, so result
     * must be at least one longer than source; interpolate uses it to put a one-shorter table back
     * into its full array.
     */
    static void copyShiftedComplex(Activity a, ComplexList /*input*/ source, ComplexList /*output*/ result) {
        for (int i = 0; i < source.items.size(); i++) {
            result.items.set(1 + i, source.items.get(i));
        }
    }

    /**
     * Same shift as copyShiftedComplex for sample arrays: result.samples[i + 1] takes
     * source.samples[i] and index 0 is unchanged.
     */
    static void copyShiftedDoubles(Activity a, Signal /*input*/ source, Signal /*output*/ result) {
        for (int i = 0; i < source.samples.length; i++) {
            result.samples[1 + i] = source.samples[i];
        }
    }

    /*
     * Interpolates the spectrum given by _f onto an FFT grid, mirrors it to the
     * negative frequencies, transforms it and returns _order real taps.
     */
    public static Signal interpolate(Activity a,
                                     int _order,
                                     WaveSettings.FilterSet _f,
                                     int _np,
                                     int _fftLen,
                                     InterpType itp_type, String _TAG) {
        // Rejects fewer than two taps or knots, a first knot frequency other than 0, a last one
        // other than 1, and any descending step; equal neighbours pass.
        if (_order < 2 || _np < 2) {
            FileStorage.logError(a, TAG, "94056 _order=" + _order + " _np=" + _np, null);
            return null;
        }
        if (_f.low.samples[0] != 0 || _f.low.samples[_np - 1] != 1) {
            FileStorage.logError(a, TAG, "94057 _f.value[0]=" + _f.low.samples[0] + " _f.value[_np - 1]=" + _f.low.samples[_np - 1], null);
            return null;
        }
        for (int i = 0; i < _np - 1; ++i) {
            if (_f.low.samples[i] > _f.low.samples[1 + i]) {
                // The _f data must be in ascending order
                FileStorage.logError(a, TAG, "94058 _f.value[" + i + "]=" + _f.low.samples[i] + " _f.value[next]=" + _f.low.samples[1 + i], null);
                return null;
            }
        }

        // With _fftLen 0 the half length is the smallest power of two not below _order: 100 gives
        // 128, 2 gives 2. A given _fftLen is used as is, so it may not be a power of two, and fft
        // then takes the mixed-radix path.
        int _fftLen_p2;
        if (_fftLen == 0) {
            _fftLen_p2 = 1;
            while (_fftLen_p2 < _order) {
                _fftLen_p2 = _fftLen_p2 * 2;
            }
        } else {
            _fftLen_p2 = _fftLen;
        }
        // A given length below _order cannot hold the taps, so null is returned without a log
        // entry.
        if (_fftLen_p2 < _order) {
            return null;
        }
        // The table spans both halves of the spectrum: entries 0.._fftLen_p2 - 1 come from
        // interpolation, entry _fftLen_p2 comes from the last knot and the rest from mirroring.
        final int _fft_len = 2 * _fftLen_p2;
        ComplexList frequency_table = new ComplexList(_fft_len);
        Signal X = new Signal(_fftLen_p2, a);

        // Grid points are evenly spaced from 0 to 1 inclusive; the divisor is at least 1 because
        // _fftLen_p2 >= _order >= 2.
        for (int i = 0; i < _fftLen_p2; i++) {
            X.samples[i] = (i / ((double) (_fftLen_p2 - 1)));
        }
        switch (itp_type) {
            case IpTypLinear: {
                // Linear-axis modes interpolate the whole grid, including 0, straight into the
                // first _fftLen_p2 table entries.
                SplineInterpolator.interpolateInto(a, _f.low, _f.mid, _f.high, _np, X, _fftLen_p2, frequency_table,
                        SplineInterpolator.SplineType.SplineTypeLinear, SplineInterpolator.AxisScaling.AxTyLinXLinY);
                break;
            }
            case IpTypPCHIPLinear: {
                if (!SplineInterpolator.interpolateInto(a, _f.low, _f.mid, _f.high, _np, X, _fftLen_p2, frequency_table,
                        SplineInterpolator.SplineType.SplineTypeHermite, SplineInterpolator.AxisScaling.AxTyLinXLinY)) {

                    FileStorage.logError(a, TAG, "94062", null);
                    return null;
                }
                break;
            }
            // Log axes cannot take frequency 0, so knot 0 is moved to the first grid point X[1],
            // with its values read off the input curves by linear interpolation there.
            case IpTypLogarithmic: {
                Signal XX = new Signal(_np, a);
                Signal YY0 = new Signal(_np, a);
                Signal YY1 = new Signal(_np, a);
                XX.samples[0] = SplineInterpolator.evaluateLinear(_f.low, _f.low, _np, X.samples[1]);
                YY0.samples[0] = SplineInterpolator.evaluateLinear(_f.low, _f.mid, _np, X.samples[1]);
                YY1.samples[0] = SplineInterpolator.evaluateLinear(_f.low, _f.high, _np, X.samples[1]);
                for (int i = 1; i < _np; i++) {
                    XX.samples[i] = _f.low.samples[i];
                    YY0.samples[i] = _f.mid.samples[i];
                    YY1.samples[i] = _f.high.samples[i];
                }
                // Bin 0 takes the mid and high values of knot 0 combined by Complex.polar, because
                // the log-axis interpolation below does not reach it.
                frequency_table.items.set(0, Complex.polar(_f.mid.samples[0], _f.high.samples[0]));
                // Grid and table lose their first entry so interpolation fills positions
                // 1.._fftLen_p2 - 1; for _fftLen_p2 = 128 that is 127 points from 1/127 to 1.
                Signal Xskip1 = dropFirstSamples(a, X);
                ComplexList freqTab1Skip1 = dropFirstComplex(a, frequency_table);
                if (!SplineInterpolator.interpolateInto(a, XX, YY0, YY1, _np, Xskip1, _fftLen_p2 - 1, freqTab1Skip1,
                        SplineInterpolator.SplineType.SplineTypeLinear, SplineInterpolator.AxisScaling.AxTyLogXLogY)) {

                    FileStorage.logError(a, TAG, "94059", null);
                    return null;
                }
                // Copying back with a one-place shift restores the full grid and table while
                // keeping bin 0.
                copyShiftedDoubles(a, Xskip1, X);
                copyShiftedComplex(a, freqTab1Skip1, frequency_table);
                break;
            }
            case IpTypSplineLinear: {
                if (!SplineInterpolator.interpolateInto(a, _f.low, _f.mid, _f.high, _np, X, _fftLen_p2, frequency_table,
                        SplineInterpolator.SplineType.SplineTypeCubicApproxC2, SplineInterpolator.AxisScaling.AxTyLinXLinY)) {

                    FileStorage.logError(a, TAG, "94060", null);
                    return null;
                }
                break;
            }
            // Same steps as IpTypLogarithmic, using the SplineTypeCubicApproxC2 spline.
            case IpTypSplineLogarithmic: {
                Signal XX = new Signal(_np, a);
                Signal YY0 = new Signal(_np, a);
                Signal YY1 = new Signal(_np, a);
                XX.samples[0] = SplineInterpolator.evaluateLinear(_f.low, _f.low, _np, X.samples[1]);
                YY0.samples[0] = SplineInterpolator.evaluateLinear(_f.low, _f.mid, _np, X.samples[1]);
                YY1.samples[0] = SplineInterpolator.evaluateLinear(_f.low, _f.high, _np, X.samples[1]);
                for (int i = 1; i < _np; i++) {
                    XX.samples[i] = _f.low.samples[i];
                    YY0.samples[i] = _f.mid.samples[i];
                    YY1.samples[i] = _f.high.samples[i];
                }
                frequency_table.items.set(0, Complex.polar(_f.mid.samples[0], _f.high.samples[0]));
                Signal Xskip1 = dropFirstSamples(a, X);
                ComplexList freqTab1Skip1 = dropFirstComplex(a, frequency_table);
                if (!SplineInterpolator.interpolateInto(a, XX, YY0, YY1, _np, Xskip1, _fftLen_p2 - 1, freqTab1Skip1,
                        SplineInterpolator.SplineType.SplineTypeCubicApproxC2, SplineInterpolator.AxisScaling.AxTyLogXLogY)) {

                    FileStorage.logError(a, TAG, "94061", null);
                    return null;
                }
                copyShiftedDoubles(a, Xskip1, X);
                copyShiftedComplex(a, freqTab1Skip1, frequency_table);
                break;
            }
            // Same steps as IpTypLogarithmic, using the SplineTypeHermite spline.
            case IpTypPCHIPLogarithmic: {
                Signal XX = new Signal(_np, a);
                Signal YY0 = new Signal(_np, a);
                Signal YY1 = new Signal(_np, a);
                XX.samples[0] = SplineInterpolator.evaluateLinear(_f.low, _f.low, _np, X.samples[1]);
                YY0.samples[0] = SplineInterpolator.evaluateLinear(_f.low, _f.mid, _np, X.samples[1]);
                YY1.samples[0] = SplineInterpolator.evaluateLinear(_f.low, _f.high, _np, X.samples[1]);
                for (int i = 1; i < _np; i++) {
                    XX.samples[i] = _f.low.samples[i];
                    YY0.samples[i] = _f.mid.samples[i];
                    YY1.samples[i] = _f.high.samples[i];
                }
                frequency_table.items.set(0, Complex.polar(_f.mid.samples[0], _f.high.samples[0]));
                Signal Xskip1 = dropFirstSamples(a, X);
                ComplexList freqTab1Skip1 = dropFirstComplex(a, frequency_table);
                if (!SplineInterpolator.interpolateInto(a, XX, YY0, YY1, _np, Xskip1, _fftLen_p2 - 1, freqTab1Skip1,
                        SplineInterpolator.SplineType.SplineTypeHermite, SplineInterpolator.AxisScaling.AxTyLogXLogY)) {

                    FileStorage.logError(a, TAG, "94063", null);
                    return null;
                }
                copyShiftedDoubles(a, Xskip1, X);
                copyShiftedComplex(a, freqTab1Skip1, frequency_table);
                break;
            }
            default: {
                break;
            }
        }

        // make mirror (2* _fftLen_p2 data)
        ComplexList fftCooleyTukey = frequency_table;
        // For even _order, bin _fft_len - i gets (-re, im) of bin i for i from 1 to _fftLen_p2 -
        // 1; with _fft_len = 256, bin 255 mirrors bin 1 and bin 129 mirrors bin 127.
        if (_order % 2 == 0) {
            for (int i = 1; i < _fftLen_p2; i++) {
                fftCooleyTukey.items.set(_fft_len - i, new Complex(-fftCooleyTukey.items.get(i).real, fftCooleyTukey.items.get(i).imag));
            }
            // The centre bin of the doubled table is set from the last knot, at frequency 1,
            // because the mirror loop stops short of it.
            fftCooleyTukey.items.set(_fftLen_p2, Complex.polar(_f.mid.samples[_np - 1], _f.high.samples[_np - 1]));
            // rotate every bin by a half-sample phase

            for (int i = 0; i < _fft_len; i++) {
                // The factor rootOfUnity(i, 2 * _fft_len) is half the phase step between
                // neighbouring bins; it runs after the centre bin is set, so that bin is rotated
                // too.
                fftCooleyTukey.items.set(i, Complex.multiply(fftCooleyTukey.items.get(i), Complex.rootOfUnity(i, 2 * _fft_len)));
            }
        } else {
            // Odd tap counts mirror by plain conjugation, changing the fields of the Complex
            // objects already stored in the upper half rather than replacing them.
            for (int i = 1; i < _fftLen_p2; i++) {
                fftCooleyTukey.items.get(_fft_len - i).real = fftCooleyTukey.items.get(i).real;
                fftCooleyTukey.items.get(_fft_len - i).imag = -fftCooleyTukey.items.get(i).imag;
            }
            fftCooleyTukey.items.set(_fftLen_p2, Complex.polar(_f.mid.samples[_np - 1], _f.high.samples[_np - 1]));
        }
        // fft divides the outputs by _fft_len, and only their real parts are used below.
        if (!fft(fftCooleyTukey, _fft_len)) {
            FileStorage.logError(a, TAG, "94064", null);
            return null;
        }
        // centre the taps: the last m1 bins come first
        int m1 = (_order) / 2;
        // Taps are centred on output 0: with _order = 5, m1 = 2 and _fft_len = 16, answer holds
        // the real parts of outputs 14, 15, 0, 1, 2.
        Signal answer = new Signal(_order, a);
        for (int i = 0; i < m1; i++) {
            answer.samples[i] = fftCooleyTukey.items.get(_fft_len - m1 + i).real;
        }
        for (int i = m1; i < _order; i++) {
            answer.samples[i] = fftCooleyTukey.items.get(i - m1).real;
        }
        return answer;
    }

    /**
     * Applies the band filter selected by _filterCharacteristic to a re/im spectrum.
     * <p>
     * Bins in the transition bands are weighted with Blackman windows, bins in the
     * pass band are copied, all other bins stay zero. Both halves of the spectrum
     * are handled.
     */
    public static Signal applyBandFilter(Activity a, double _crossover, int _filterCharacteristic, Signal _fr_ReImag, int _ffttest) {
        // Any exception inside, such as an index past the end of an array, is logged under code
        // 44896 and yields null.
        try {
            int fftLenP2 = _fr_ReImag.samples.length;
            int fftLengthHalf = fftLenP2 / 2;
            Signal.ParityPair symmetry = _fr_ReImag.symmetry();
            SymmetryType imagS = symmetry.imagParity;
            // The input must be the spectrum of a real signal: real parts even and imaginary parts
            // odd or nearly zero, as reported by Signal.symmetry.
            DeviceDiagnostics.check((imagS == SymmetryType.ODD || imagS == SymmetryType.NEAR_ZERO) &&
                            symmetry.realParity == SymmetryType.EVEN,
                    "_fr_ReImag wron symmetry: imagS =" + symmetry.imagParity + " realS=" + symmetry.realParity);
            DeviceDiagnostics.check(_filterCharacteristic >= 1, "_filterCharacteristic=" + _filterCharacteristic);
            DeviceDiagnostics.check(fftLenP2 > 1, "_fr_ReImag.value.length=" + _fr_ReImag.samples.length);
            // Codes 2xxx have no lower transition (its = itee = 0) and codes 1xxx have no upper
            // one (iis = iie = half length).
            Boolean implicit_stop =
                    _filterCharacteristic == 2006 || _filterCharacteristic == 2003 ||
                            _filterCharacteristic == 2102 || _filterCharacteristic == 2001;
            Boolean implicit_pass =
                    _filterCharacteristic == 1006 || _filterCharacteristic == 1003 ||
                            _filterCharacteristic == 1102 || _filterCharacteristic == 1001;

            final double prefilter_octaves_higher = 0.2;
            double lower_crossover;
            double octave_ratio;
            // Codes 1 and 3 spread the band one or three octaves around _crossover: for code 1 and
            // _crossover 1000 the edges become about 707 and 1414, and the transition ratio is
            // 2^0.1.
            if (_filterCharacteristic == 1 || _filterCharacteristic == 3) {
                double pow = Math.pow(2.0, (_filterCharacteristic == 1 ? 1 : 3) / 2.0);
                lower_crossover = _crossover / pow;
                _crossover = pow * _crossover;
                octave_ratio = Math.pow(2.0, prefilter_octaves_higher * (_filterCharacteristic != 1 ? 3 : 1) / 2.0);
            } else if (_filterCharacteristic == 2006 || _filterCharacteristic == 1006) {
                // The remaining codes keep a single edge and set the transition ratio to 1/12,
                // 1/6, 1/2 or one octave.
                octave_ratio = Math.pow(2.0, 0.08333333333333333);
                lower_crossover = _crossover;
            } else if (_filterCharacteristic == 2003 || _filterCharacteristic == 1003) {
                octave_ratio = Math.pow(2.0, 0.16666666666666666);
                lower_crossover = _crossover;
            } else if (_filterCharacteristic == 2001 || _filterCharacteristic == 1001) {
                octave_ratio = Math.pow(2.0, 0.5);
                lower_crossover = _crossover;
            } else if (_filterCharacteristic == 2102 || _filterCharacteristic == 1102) {
                octave_ratio = Math.pow(2.0, 1.0);
                lower_crossover = _crossover;
            } else {
                // Any other code gives NaN widths; Java casts NaN to int as 0, so every bound
                // below is 0 and no element of data is written.
                lower_crossover = _crossover;
                octave_ratio = Double.NaN;
            }
            double transition = octave_ratio - 1.0;
            double lower_width = lower_crossover * transition;
            double upper_width = transition * _crossover;
            // _ffttest serves as the sample rate, and hz_per_bin divides it by the number of
            // doubles in the array.
            double hz_per_bin = (double) _ffttest / fftLenP2;

            Signal data = new Signal(fftLenP2, a, _ffttest, Signal.ContentType.RE_IMAG);

            // Edges are divided by hz_per_bin, halved, floored and doubled to land on the start of
            // a re/im pair; for code 1001, _crossover 1000, _ffttest 48000 and 4096 doubles,
            // hz_per_bin is 11.71875, its = 48 and itee = 122, giving a window of order 37.
            int i;
            // bin indices are rounded to even numbers (re/im pairs)
            int its = implicit_stop ? 0 : (int) ((lower_crossover - lower_width) / hz_per_bin / 2.0) * 2;
            int itee = implicit_stop ? 0 : (int) ((lower_crossover + lower_width) / hz_per_bin / 2.0 + 1.0) * 2;
            int iis = implicit_pass ? fftLengthHalf : (int) ((_crossover - upper_width) / hz_per_bin / 2.0) * 2;
            int iie = implicit_pass ? fftLengthHalf : (int) ((_crossover + upper_width) / hz_per_bin / 2.0 + 1.0) * 2;
            // A kernel left null belongs to a transition whose loop bounds are equal, so its loops
            // run zero times and the null is never read.
            FirKernel FIR_kernel_upper_prefilter =
                    implicit_stop ? null :
                            blackmanWindow(a, (itee - its) / 2, FirKernel.FilterType.HIGH_PASS);
            FirKernel FIR_kernel_lower_prefilter =
                    implicit_pass ? null :
                            blackmanWindow(a, (iie - iis) / 2, FirKernel.FilterType.LOW_PASS);

            // multiply with window to avoid jumps in the data domain
            for (i = its; i < Math.min(itee, fftLengthHalf); i += 2) {
                // One window coefficient scales both values of a pair, with (i - its) / 2 counting
                // pairs from the window start; positions are offset by 2, so elements 0 and 1 are
                // never written here.
                data.samples[2 + i] = _fr_ReImag.samples[2 + i] * FIR_kernel_upper_prefilter.coefficients[(i - its) / 2];
                data.samples[3 + i] = _fr_ReImag.samples[3 + i] * FIR_kernel_upper_prefilter.coefficients[(i - its) / 2];
            }
            // The pass band copies every element between the two windows one by one, without
            // weighting.
            for (i = itee; i < Math.min(iis, fftLengthHalf); i += 1) {
                data.samples[2 + i] = _fr_ReImag.samples[2 + i];
            }
            for (i = iis; i < Math.min(iie, fftLengthHalf); i += 2) {
                data.samples[2 + i] = _fr_ReImag.samples[2 + i] * FIR_kernel_lower_prefilter.coefficients[(i - iis) / 2];
                data.samples[3 + i] = _fr_ReImag.samples[3 + i] * FIR_kernel_lower_prefilter.coefficients[(i - iis) / 2];
            }

            // the same for the other half of the spectrum
            for (i = its; i < Math.min(itee, fftLengthHalf); i += 2) {
                // The pair at 2 + i in the lower half corresponds to the pair at fftLenP2 - 2 - i
                // in the upper half, so i = 0 maps elements 2, 3 to fftLenP2 - 2, fftLenP2 - 1.
                data.samples[fftLenP2 - 2 - i] = _fr_ReImag.samples[fftLenP2 - 2 - i] * FIR_kernel_upper_prefilter.coefficients[(i - its) / 2];
                data.samples[fftLenP2 - 1 - i] = _fr_ReImag.samples[fftLenP2 - 1 - i] * FIR_kernel_upper_prefilter.coefficients[(i - its) / 2];
            }
            for (i = itee; i < Math.min(iis, fftLengthHalf); i += 1) {
                data.samples[fftLenP2 - 1 - i] = _fr_ReImag.samples[fftLenP2 - 1 - i];
            }
            for (i = iis; i < Math.min(iie, fftLengthHalf); i += 2) {
                data.samples[fftLenP2 - 2 - i] = _fr_ReImag.samples[fftLenP2 - 2 - i] * FIR_kernel_lower_prefilter.coefficients[(i - iis) / 2];
                data.samples[fftLenP2 - 1 - i] = _fr_ReImag.samples[fftLenP2 - 1 - i] * FIR_kernel_lower_prefilter.coefficients[(i - iis) / 2];
            }
            return data;
        } catch (Exception e) {
            FileStorage.logError(a, TAG, "44896 ", e);
            return null;
        }
    }

    /**
     * Returns a new list holding source's elements from index 1 on; source is left unchanged, and
     * an empty or one-item source gives an empty list.
     */
    static ComplexList dropFirstComplex(Activity a, ComplexList /*input*/  source) {
        ComplexList ret = new ComplexList();
        for (int i = 1; i < source.items.size(); i++) ret.items.add(source.items.get(i));
        return ret;
    }

    /**
     * Copies samples 1..end into a new Signal one shorter, keeping the sample rate and content
     * type; source needs at least one sample.
     */
    public static Signal dropFirstSamples(Activity a, Signal /*input*/  source) {
        Signal ret = new Signal(source.samples.length - 1, a, source.sampleRate, source.content);
        for (int i = 0; i < ret.samples.length; i++) ret.samples[i] = source.samples[1 + i];
        return ret;
    }

    /**
     * Builds a Blackman window kernel of the given order with ZERO_TO_ONE normalisation; a failing
     * constructor is logged under code 65856 and yields null.
     */
    public static FirKernel blackmanWindow(Activity a, int order, FirKernel.FilterType t) {
        try {
            return new FirKernel(FirKernel.WindowType.BLACKMAN, order, t, FirKernel.Normalization.ZERO_TO_ONE);
        } catch (Exception e) {
            FileStorage.logError(a, TAG, "65856 ", e);
            return null;
        }
    }
}
