package dsp;

import android.app.Activity;

import java.util.Vector;

public class SplineInterpolator {

    public enum SplineType {
        SplineTypeLinear,              // y(x) := linear interpolation between x-nodes
        SplineTypeCubicC2,
        SplineTypeCubicApproxC2,
        SplineTypeCatmullRom,
        SplineTypeHermite            // Use a nonlinear spline with consideration of consecutive y-values
    }

    public enum BoundaryType {
        SplineBDef, // f'(x) at two endpoints
        SplineBNat  // zero second derivative at endpoints
    }

    /**
     * A Log axis is interpolated as log10 of that coordinate. For LogY the results are raised back
     * with 10^y.
     */
    public enum AxisScaling {
        AxTyLinXLinY,
        AxTyLogXLinY,
        AxTyLinXLogY,
        AxTyLogXLogY
    }

    /// <summary>
    /// Performs a Catmull-Rom spline interpolation for the given abscissas and coordinates
    /// </summary>
    /// <param name="x">known x values</param>
    /// <param name="y">known y values</param>
    /// <param name="size">number of known values</param>
    /// <param name="xq">Unknown X</param>
    /// <param name="sizeq">length of unknown x/y</param>
    /// <param name="yq">Unknown Y</param>
    static void interpolateCatmullRom(Signal x, Signal y, int size, Signal xq, int sizeq, Signal yq) {
        int k;
        int klo;
        int khi;
        double a;
        double b;
        double c;
        double d;
        int i = 0;
        // klo carries over between queries and only moves right, so xq must be ascending and x
        // strictly ascending with at least two nodes. Queries outside [x[0], x[size-1]] use the
        // first or last interval and are extrapolated.
        klo = 0;
        double x1 = 0, x2 = 0, y1 = 0, y2 = 0, y0 = 0, y3 = 0;
        while (i < sizeq) {
            double xq1 = xq.samples[i];
            khi = size - 1;
            while (khi - klo > 1) {
                k = (khi + klo) >> 1;
                if (x.samples[k] > xq1) khi = k;
                else
                    klo = k;
            }
            x1 = x.samples[klo];
            x2 = x.samples[khi];
            y1 = y.samples[klo];
            y2 = y.samples[khi];
            // Missing outer neighbours are continued linearly. For example, y[0] = 3 and y[1] = 5
            // give y0 = 1.
            y0 = klo > 0 ? y.samples[klo - 1] : 2 * y.samples[0] - y.samples[1];
            y3 = khi + 1 < size ? y.samples[khi + 1] : 2 * y.samples[size - 1] - y.samples[size - 2];
            double xl1 = x2 - x1;
            // find the end of the query points lying in the current interval
            int kend = sizeq - 1;
            int qlo = i;
            int qhi = kend;
            // Narrows [i, sizeq-1] towards the first query beyond x2; a query equal to x2 stays in
            // this interval. Indices i to qhi-1 are evaluated with this interval's coefficients.
            while (qhi - qlo > 1) {
                k = (qhi + qlo) >> 1;
                if (xq.samples[k] > x2) {
                    qhi = k;
                }
                else
                    qlo = k;
            }
            // the last interval also takes the remaining query points
            if (khi == size - 1 || xq.samples[qhi] <= x2) qhi++;
            for (; i < qhi; i++) {
                double t = (xq.samples[i] - x1) / xl1;
                double t2 = t * t;
                double t3 = t2 * t;
                // These are Catmull-Rom weights times 2, and they sum to 2 for every t. At t=0
                // only b = 2 remains and at t=1 only c = 2, so the curve passes through y1 and y2.
                a = -t3 + 2.0 * t2 - t;
                b = 3.0 * t3 - 5.0 * t2 + 2.0;
                c = -3.0 * t3 + 4.0 * t2 + t;
                d = t3 - t2;
                yq.samples[i] = (a * y0 + b * y1 + c * y2 + d * y3) / 2.0;
            }
        }
    }

    /// <param name="x">known x values</param>
    /// <param name="y">known y values</param>
    /// <param name="size">number of known values</param>
    /// <param name="xq">Unknown X</param>
    /// <param name="sizeq">length of unknown x/y</param>
    /// <param name="yq">Unknown Y</param>
    static Boolean interpolateCubicApprox(Activity a, Signal x, Signal y, int size,
                                          Signal xq, int sizeq, Signal yq) {

        Signal secondDer = new Signal(sizeq, a);
        // Evaluates the B-spline with the abscissas as control points, so secondDer holds the
        // curve's x coordinate at each query parameter, not second derivatives.
        computeSecondDerivatives(x, x, size, xq, sizeq, secondDer);
        // yq is borrowed as scratch for the parameter matching each kept curve x; the last call
        // overwrites it.
        yq.samples[0] = xq.samples[0];
        int l = 0;
        // keep only the strictly increasing values
        for (int i = 1; i < sizeq; i++) {
            // The kept pairs must rise strictly because the Hermite step searches them as
            // abscissas and divides by their spacing.
            if (secondDer.samples[i] > secondDer.samples[l]) {
                secondDer.samples[++l] = secondDer.samples[i];
                yq.samples[l] = xq.samples[i];
            }
        }
        Signal pt = new Signal(sizeq, a);
        // Inverts that map: pt is the parameter at which the smoothed curve's x equals each query
        // x, so the final call yields the curve's y at that x.
        interpolateHermite(secondDer, yq, l + 1, xq, sizeq, pt);
        computeSecondDerivatives(x, y, size, pt, sizeq, yq);

        return true;
    }

    // Evaluates the uniform cubic B-spline with the control points y at the query points
    static void computeSecondDerivatives(Signal x, Signal y, int size,
                                         Signal xq, int sizeq, Signal yq) {
        int klo, khi, k;
        double a, b, c, d;
        // The same interval search and query grouping as the Catmull-Rom routine, with the same
        // ascending-order rules.
        klo = 0;

        double x1 = 0, x2 = 0, y1 = 0, y2 = 0, y0 = 0, y3 = 0;
        int i = 0;
        while (i < sizeq) {
            double xq1 = xq.samples[i];
            khi = size - 1;
            while (khi - klo > 1) {
                k = (khi + klo) >> 1;
                if (x.samples[k] > xq1) khi = k;
                else klo = k;
            }

            x1 = x.samples[klo];
            x2 = x.samples[khi];
            y1 = y.samples[klo];
            y2 = y.samples[khi];
            y0 = klo > 0 ? y.samples[klo - 1] : 2 * y.samples[0] - y.samples[1];
            y3 = khi + 1 < size ? y.samples[khi + 1] : 2 * y.samples[size - 1] - y.samples[size - 2];

            double xl1 = x2 - x1;
            // find the end of the query points lying in the current interval
            int kend = sizeq - 1;
            int qlo = i;
            int qhi = kend;
            while (qhi - qlo > 1) {
                k = (qhi + qlo) >> 1;
                if (xq.samples[k] > x2) {
                    qhi = k;
                }
                else {
                    qlo = k;
                }
            }
            // the last interval also takes the remaining query points
            if (khi == size - 1 || xq.samples[qhi] <= x2) qhi++;
            for (; i < qhi; i++) {
                double t = (xq.samples[i] - x1) / xl1;
                double t2 = t * t;
                double t3 = t2 * t;
                // These are uniform B-spline weights times 6, and they sum to 6 for every t. At
                // t=0 they are 1, 4, 1, 0, so the result (y0 + 4*y1 + y2)/6 generally does not hit
                // the node values.
                a = -t3 + 3 * t2 - 3 * t + 1;
                b = 3 * t3 - 6 * t2 + 4;
                c = -3 * t3 + 3 * t2 + 3 * t + 1;
                d = t3;
                yq.samples[i] = (a * y0 + b * y1 + c * y2 + d * y3) / 6.0;
            }
        }
    }

    /// <summary>
    /// Performs a linear interpolation for the given abscissas and coordinates
    /// </summary>
    /// <param name="x">known x values</param>
    /// <param name="y">known y values</param>
    /// <param name="size">number of known values</param>
    /// <param name="xq">Unknown X</param>
    /// <param name="sizeq">length of unknown x/y</param>
    /// <param name="yq">Unknown Y</param>
    static void interpolateLinear(Signal x, Signal y, int size, Signal xq, int sizeq, Signal yq) {
        int klo, khi, k;
        double xlo, xhi, ylo, yhi, xl1;
        int i = 0;
        klo = 0;
        while (i < sizeq) {
            double xq1 = xq.samples[i];
            khi = size - 1;
            while (khi - klo > 1) {
                k = (khi + klo) >> 1;
                if (x.samples[k] > xq1)
                    khi = k;
                else
                    klo = k;
            }
            xlo = x.samples[klo];
            xhi = x.samples[khi];
            ylo = y.samples[klo];
            yhi = y.samples[khi];
            xl1 = xhi - xlo;
            // find the end of the query points lying in the current interval
            int kend = sizeq - 1;
            int qlo = i;
            int qhi = kend;
            while (qhi - qlo > 1) {
                k = (qhi + qlo) >> 1;
                if (xq.samples[k] > xhi)
                    qhi = k;
                else
                    qlo = k;
            }
            // the last interval also takes the remaining query points
            if (khi == size - 1 || xq.samples[qhi] <= xhi) qhi++;
            for (; i < qhi; i++) {
                double xqi = xq.samples[i];
                yq.samples[i] = (xqi - xlo) / xl1 * (yhi - ylo) + ylo;
            }
        }
    }

    /// <summary>
    /// Computes the Piecewise Hermite Interpolating Polynomial slopes for the interpolator derivatives.
    /// </summary>
    /// <param name="x">known x values</param>
    /// <param name="y">known y values</param>
    /// <param name="size">number of known values</param>
    /// <param name="xq">Unknown X</param>
    /// <param name="sizeq">length of unknown x/y</param>
    /// <param name="yq">Unknown Y</param>
    static void interpolateHermite(Signal x, Signal y, int size, Signal xq, int sizeq, Signal yq) {
        int klo, k, khi;
        double xlo, xhi, ylo, yhi, xl1;
        double c, d;
        double delta, dzero, dzero1, dzero2, deltam1, xm;
        int i = 0;
        klo = 0;
        while (i < sizeq) {
            double xq1 = xq.samples[i];
            khi = size - 1;
            while (khi - klo > 1) {
                k = (khi + klo) >> 1;
                if (x.samples[k] > xq1) khi = k;
                else klo = k;
            }
            xlo = x.samples[klo];
            xhi = x.samples[khi];
            ylo = y.samples[klo];
            yhi = y.samples[khi];
            xl1 = xhi - xlo;
            delta = (yhi - ylo) / xl1;
            dzero = 0.0;
            // the slope estimation for intermediate interpolation nodes
            if (size == 2) {
                dzero1 = delta;
                dzero = dzero1;
            }
            else {
                // slope at the left node
                if (klo == 0) {
                    xm = x.samples[khi + 1] - xhi;
                    deltam1 = (y.samples[khi + 1] - yhi) / xm;
                    dzero2 = xl1 + xm;
                    dzero1 = ((dzero2 + xl1) * delta - deltam1 * xl1) / dzero2;
                    // preserve the monotonicity of the function
                    if (sign(dzero1, delta) > 0) {
                        // A slope opposing the secant is zeroed. When the first two secants differ
                        // in sign it is also capped at 3 * delta.
                        if (sign(delta, deltam1) < 0) {
                            double limit = delta * 3.0;
                            if (Math.abs(dzero1) > Math.abs(limit)) {
                                dzero1 = limit;
                            }
                        }
                    }
                    else dzero1 = 0.0;
                }
                else {
                    xm = xlo - x.samples[klo - 1];
                    deltam1 = (ylo - y.samples[klo - 1]) / xm;
                    // Weighted harmonic mean of the two adjacent secants. It is zero when they
                    // differ in sign or one is zero (sign returns 0), so a local extremum gets a
                    // flat tangent. Example: spacing 1 on both sides with secants 1 and 2 gives
                    // weights 0.5 each, and 1 / (0.5*0.5 + 0.5*1) = 1.333, the harmonic mean of 1
                    // and 2.
                    if (sign(deltam1, delta) > 0) {
                        double adm1 = Math.abs(deltam1);
                        double ad = Math.abs(delta);
                        if (adm1 < ad) {
                            double tmp = adm1;
                            adm1 = ad;
                            ad = tmp;
                        }
                        dzero2 = xm + xl1;
                        dzero1 = ad / ((dzero2 + xm) / (3.0 * dzero2) * (deltam1 / adm1)
                                + (dzero2 + xl1) / (3.0 * dzero2) * (delta / adm1));
                    }
                    else dzero1 = 0.0;
                }
                // slope at the right node
                if (khi == size - 1) {
                    xm = xlo - x.samples[klo - 1];
                    deltam1 = (ylo - y.samples[klo - 1]) / xm;
                    dzero2 = xm + xl1;
                    double dend = ((dzero2 + xl1) * delta - deltam1 * xl1) / dzero2;
                    // preserve the monotonicity of the function
                    if (sign(dend, delta) > 0) {
                        if (sign(deltam1, delta) < 0) {
                            dzero = delta * 3.0;
                            if (!(Math.abs(dend) > Math.abs(dzero))) {
                                dzero = dend;
                            }
                        }
                        else
                            dzero = dend;
                    }
                }
                else {
                    xm = x.samples[khi + 1] - xhi;
                    deltam1 = (y.samples[khi + 1] - yhi) / xm;
                    // This is the same harmonic mean with the interval roles swapped. Otherwise
                    // dzero stays 0.
                    if (sign(delta, deltam1) > 0) {
                        double adm1 = Math.abs(delta);
                        double ad = Math.abs(deltam1);
                        if (adm1 < ad) {
                            double tmp = adm1;
                            adm1 = ad;
                            ad = tmp;
                        }
                        dzero2 = xl1 + xm;
                        dzero = ad / ((dzero2 + xl1) / (3.0 * dzero2) * (delta / adm1)
                                + (dzero2 + xm) / (3.0 * dzero2) * (deltam1 / adm1));
                    }
                }
            }
            // division of correction coefficients
            double slopeLo = (dzero1 - delta) / xl1;
            double slopeHi = (dzero - delta) / xl1;
            c = -(slopeLo + slopeLo + slopeHi);
            d = (slopeLo + slopeHi) / xl1;
            // find the end of the query points lying in the current interval
            int kend = sizeq - 1;
            int qlo = i;
            int qhi = kend;
            while (qhi - qlo > 1) {
                k = (qhi + qlo) >> 1;
                if (xq.samples[k] > xhi)
                    qhi = k;
                else
                    qlo = k;
            }
            // the last interval also takes the remaining query points
            if (khi == size - 1 || xq.samples[qhi] <= xhi) qhi++;
            // yq assessment using Hermite interopolating polynomial
            for (; i < qhi; i++) {
                double dx = xq.samples[i] - xlo;
                yq.samples[i] = ylo + dx * ((dx * d + c) * dx + dzero1);
            }
        }
    }

    /// <summary>
    /// Performs a spline interpolation for the given abscissas and coordinates
    /// </summary>
    /// <param name="x">known x values</param>
    /// <param name="y">known y values</param>
    /// <param name="size">number of known values</param>
    /// <param name="k">second derivatives at the known values</param>
    /// <param name="xq">Unknown X</param>
    /// <param name="sizeq">length of unknown x/y</param>
    /// <param name="yq">Unknown Y</param>
    static void interpolateCubicC2(Signal x, Signal y, int size, Signal k,
                                   Signal xq, int sizeq, Signal yq) {
        int klo, khi, i, mid;
        double h, a, b, y2k, yk, y0, y1;
        klo = 0;
        i = 0;
        while (i < sizeq) {
            double xq1 = xq.samples[i];
            khi = size - 1;
            while (khi - klo > 1) {
                mid = (khi + klo) >> 1;
                if (x.samples[mid] > xq1) khi = mid;
                else klo = mid;
            }
            double xlo = x.samples[klo];
            double xhi = x.samples[khi];
            h = xhi - xlo;
            double h2 = h * h;

            y0 = y.samples[klo];
            y1 = y.samples[khi];

            y2k = k.samples[klo];
            yk = k.samples[khi];

            // find the end of the query points lying in the current interval
            int kend = sizeq - 1;
            int qlo = i;
            int qhi = kend;

            while (qhi - qlo > 1) {
                mid = (qhi + qlo) >> 1;
                if (xq.samples[mid] > xhi)
                    qhi = mid;
                else
                    qlo = mid;
            }

            // the last interval also takes the remaining query points
            if (khi == size - 1 || xq.samples[qhi] <= xhi) qhi++;
            for (; i < qhi; i++) {
                double xqi = xq.samples[i];
                // a + b = 1, and the cubic terms (a^3 - a) and (b^3 - b) vanish at both nodes, so
                // the curve passes through y0 and y1.
                a = (xhi - xqi) / h;
                b = (xqi - xlo) / h;
                yq.samples[i] = a * y0 + b * y1 + ((a * a * a - a) * y2k + (b * b * b - b) * yk) * h2 / 6.0;
            }
        }
    }

    /// <summary>
    /// Performs the interpolation function, and handles logarithmic axes
    /// </summary>
    /// <param name="x">known x values</param>
    /// <param name="y">known y values</param>
    /// <param name="size">number of known values</param>
    /// <param name="xq">Unknown X</param>
    /// <param name="sizeq">length of unknown x/y</param>
    /// <param name="yq">Unknown Y</param>
    /// <param name="splineType">Interpolation function to use: cubic, etc.</param>
    /// <param name="axType">Axis scaling</param>
    static Boolean interpolate(Activity a, Signal x, Signal y, int size,
                               Signal xq, int sizeq, Signal yq, SplineType splineType,
                               AxisScaling axType) {

        Signal localX, localY, localXq;
        Boolean success = true;

        // Each branch builds its own Signals, so the caller's x, y and xq stay unchanged. Log axes
        // use log10, so those values must be positive: zero gives -Infinity and a negative value
        // NaN.
        switch (axType) {
            case AxTyLinXLinY:
                localX = new Signal(x, Signal.CopyMode.DEEP, a);
                localY = new Signal(y, Signal.CopyMode.DEEP, a);
                localXq = new Signal(xq, Signal.CopyMode.DEEP, a);
                break;
            case AxTyLogXLinY: {
                localX = new Signal(size, a);
                localXq = new Signal(sizeq, a);
                for (int i = 0; i < size; i++)
                    localX.samples[i] = Math.log10(x.samples[i]);
                for (int i = 0; i < sizeq; i++)
                    localXq.samples[i] = Math.log10(xq.samples[i]);
                localY = new Signal(y, Signal.CopyMode.DEEP, a);
                break;
            }
            case AxTyLinXLogY: {
                localY = new Signal(size, a);
                for (int i = 0; i < size; i++)
                    localY.samples[i] = Math.log10(y.samples[i]);
                localX = new Signal(x, Signal.CopyMode.DEEP, a);
                localXq = new Signal(xq, Signal.CopyMode.DEEP, a);
                break;
            }
            case AxTyLogXLogY: {
                localX = new Signal(size, a);
                localXq = new Signal(sizeq, a);
                localY = new Signal(size, a);
                for (int i = 0; i < size; i++)
                    localX.samples[i] = Math.log10(x.samples[i]);
                for (int i = 0; i < size; i++)
                    localY.samples[i] = Math.log10(y.samples[i]);
                for (int i = 0; i < sizeq; i++)
                    localXq.samples[i] = Math.log10(xq.samples[i]);
                break;
            }
            default: {
                localX = null;
                localY = null;
                localXq = null;
            }
        }
        switch (splineType) {
            case SplineTypeLinear:
                interpolateLinear(localX, localY, size, localXq, sizeq, yq);
                break;
            case SplineTypeCatmullRom:
                interpolateCatmullRom(localX, localY, size, localXq, sizeq, yq);
                break;
            case SplineTypeCubicApproxC2:
                success = interpolateCubicApprox(a, localX, localY, size, localXq, sizeq, yq);
                break;

            case SplineTypeCubicC2: {
                Signal k = new Signal(size, a);
                // SplineBNat ignores the two 0.0 endpoint slopes.
                success = prepareSecondDerivatives(a, localX, localY, size, 0.0, 0.0, BoundaryType.SplineBNat, k);
                interpolateCubicC2(localX, localY, size, k, localXq, sizeq, yq);
                break;
            }
            case SplineTypeHermite:
                interpolateHermite(localX, localY, size, localXq, sizeq, yq);
                break;

            default:
                break;
        }
        // Only a log-y transform needs undoing, since log-x changes where values are sampled, not
        // their scale.
        switch (axType) {
            case AxTyLinXLogY:
                for (int i = 0; i < sizeq; i++)
                    yq.samples[i] = Math.pow(10.0, yq.samples[i]);
                break;
            case AxTyLogXLogY: {
                for (int i = 0; i < sizeq; i++)
                    yq.samples[i] = Math.pow(10.0, yq.samples[i]);
                break;
            }
            default:
                break;
        }
        return success;
    }

    /// <summary>
    /// Performs a spline interpolation, storing the result in the resulting PointSeries
    /// </summary>
    /// <param name="x">known x values</param>
    /// <param name="y">known values of the first component</param>
    /// <param name="xq">known values of the second component</param>
    /// <param name="size">number of known values</param>
    /// <param name="yq">Unknown X</param>
    /// <param name="sizeq">length of unknown x</param>
    /// <param name="ps">the resulting points</param>
    /// <param name="splineType">Interpolation function to use: cubic, etc.</param>
    /// <param name="axType">Axis scaling</param>
    static Boolean interpolateInto(Activity a, Signal x, Signal y,
                                   Signal xq, int size, Signal yq, int sizeq, Complex.ComplexList ps,
                                   SplineType splineType, AxisScaling axType) {
        Signal r;
        r = new Signal(sizeq, a);
        // yq is passed as the query abscissas. The first component's results are parked in real
        // until the second pass supplies its partner, so ps must hold at least sizeq points.
        if (interpolate(a, x, y, size, yq, sizeq, r, splineType, axType) == false)
            return false;
        for (int i = 0; i < sizeq; i++) {
            ps.items.get(i).real = r.samples[i];
            ps.items.get(i).imag = 0.0;
        }
        AxisScaling altAxType;
        // Log-y scaling is dropped for the second component, so its values may be zero or
        // negative. Log-x is kept.
        switch (axType) {
            case AxTyLinXLogY:
                altAxType = AxisScaling.AxTyLinXLinY;
                break;
            case AxTyLogXLogY:
                altAxType = AxisScaling.AxTyLogXLinY;
                break;
            default:
                altAxType = axType;
                break;
        }
        if (interpolate(a, x, xq, size, yq, sizeq, r, splineType, altAxType) == false)
            return false;
        for (int i = 0; i < sizeq; i++) {
            // Each point is rebuilt by Complex.polar from the first and second components.
            ps.items.set(i, Complex.polar(ps.items.get(i).real, r.samples[i]));
        }
        return true;
    }

    /// <summary>
    /// Computes the second derivative of the interpolator at the data points
    /// </summary>
    /// <param name="x">wavelengths</param>
    /// <param name="y">values</param>
    /// <param name="size">number of values</param>
    /// <param name="bCoefficient">value of first derivative for f(x) at the first endpoint</param>
    /// <param name="c">value of first derivative for f(x) at the last endpoint</param>
    /// <param name="bt">boundary type</param>
    /// <param name="k">an output parameter: second derivative of the interpolating function</param>
    /// <param name="u">work array of size - 1 values</param>
    static void computeSecondDerivativesBoundary(Activity a, Signal x, Signal y, int size, double bCoefficient, double c, BoundaryType bt, Signal k, Signal u) {
        // Solves the tridiagonal system for the spline's second derivatives. During decomposition
        // k holds the elimination factors and u the reduced right side; back substitution then
        // turns k into the result. x must be strictly increasing, size >= 2, and u needs size - 1
        // entries.
        double p, qn, sig, un;
        switch (bt) {
            case SplineBDef:
                k.samples[0] = -0.5;
                // Clamped start: this first row forces f'(x[0]) = bCoefficient.
                u.samples[0] = (3.0 / (x.samples[1] - x.samples[0]))
                        * ((y.samples[1] - y.samples[0]) / (x.samples[1] - x.samples[0]) - bCoefficient);
                break;
            case SplineBNat:
                k.samples[0] = 0.0;
                u.samples[0] = 0.0;
                break;
            default:
                break;
        }

        // decomposition loop of the tridiagonal system
        for (int i = 1, j = 0, k1 = 2; i < size - 1; i++, j++, k1++) {
            // j and k1 are the nodes left and right of i.
            sig = (x.samples[i] - x.samples[j]) / (x.samples[k1] - x.samples[j]);
            p = sig * k.samples[j] + 2.0;
            k.samples[i] = (sig - 1.0) / p;
            u.samples[i] = (y.samples[k1] - y.samples[i]) / (x.samples[k1] - x.samples[i])
                    - (y.samples[i] - y.samples[j]) / (x.samples[i] - x.samples[j]);
            u.samples[i] = (6.0 * u.samples[i] / (x.samples[k1] - x.samples[j]) - sig * u.samples[j]) / p;
        }

        switch (bt) {
            case SplineBDef:
                qn = 0.5;
                un = (3.0 / (x.samples[size - 1] - x.samples[size - 2]))
                        * (c - (y.samples[size - 1] - y.samples[size - 2]) / (x.samples[size - 1] - x.samples[size - 2]));
                break;
            default:
                qn = 0.0;
                un = 0.0;
                break;
        }
        // With the natural boundary qn = un = 0, so k[size-1] becomes 0.
        k.samples[size - 1] = (un - qn * u.samples[size - 2]) / (qn * k.samples[size - 2] + 1.0);
        // back substitution
        for (int j = size - 2, k1 = size - 1; j >= 0; j--, k1--) {
            k.samples[j] = k.samples[j] * k.samples[k1] + u.samples[j];
        }
    }

    /// <param name="x">known x values</param>
    /// <param name="y">known y values</param>
    /// <param name="size">number of known values</param>
    /// <param name="xq">unknown x value</param>
    static double evaluateLinear(Signal x, Signal y, int size, double xq) {

        // Outside the node range the end segment is extended. This needs size >= 2 and strictly
        // ascending x.
        int klo, khi, k;

        klo = 0;
        khi = size - 1;
        while (khi - klo > 1) {
            k = (khi + klo) >> 1;
            if (x.samples[k] > xq) khi = k;
            else klo = k;
        }

        return y.samples[klo] + (xq - x.samples[klo]) / (x.samples[khi] - x.samples[klo]) * (y.samples[khi] - y.samples[klo]);
    }

    /// <summary>
    /// Convenience method for subclasses to compute the second derivative for spline interpolations
    /// </summary>
    /// <param name="x">variable abscissa</param>
    /// <param name="y">yq values to interpolate</param>
    /// <param name="size">dimension of x and y</param>
    /// <param name="bCoxefficient">first derivative at the first endpoint (SplineBDef)</param>
    /// <param name="c">first derivative at the last endpoint (SplineBDef)</param>
    /// <param name="bt">boundary type</param>
    /// <param name="k">the output array of second derivatives</param>
    static Boolean prepareSecondDerivatives(Activity a, Signal x, Signal y,
                                            int size, double bCoxefficient, double c, BoundaryType bt, Signal k) {
        // The boundary solver uses u[0..size-2], hence size - 1 entries. This method always
        // returns true.
        Signal lb = new Signal(size - 1, a);

        computeSecondDerivativesBoundary(a, x, y, size, bCoxefficient, c, bt, k, lb);
        return true;
    }

    /// <summary>
    /// Basic double-precision cubic interpolation over integer abscissas.
    /// Output positions not covered by the abscissas are set to NaN.
    /// </summary>
    /// <param name="x">an array of integer abscissas to interpolate</param>
    /// <param name="y">curve values of which corresponding to the x-values</param>
    /// <param name="outy">an output array to hold the result</param>
    public static void interpolateFiniteDifference(
            Vector<Integer> x,
            Vector<Double> y,
            double[] outy
    ) {
        // outy is indexed directly by the integer abscissas, so they must be ascending and
        // nonnegative. Positions at or beyond outy.length are skipped, and positions before x[0]
        // stay NaN. Once any abscissa is given, at least two are needed.
        final int length = outy.length;
        final int size = x.size();

        // Setting the output vector
        for (int i = 0; i < outy.length; i++)
            outy[i] = Double.NaN;

        // Step through each input and interpolate in turn
        for (int i = 0; i < size; i++) {
            // spacing at both ends, used to extrapolate missing neighbours
            int dxx = x.get(1) - x.get(0);
            int dxy = x.get(size - 1) - x.get(size - 2);

            int Ai = x.get(i);
            int Bi;
            // The last node gets a segment dxy long: By and Cy repeat y[size-1] and both tangents
            // are zero, so x[size-1] to x[size-1]+dxy-1 hold that value.
            if (i + 1 < size)
                Bi = x.get(i + 1);
            else
                Bi = x.get(size - 1) + (i - size + 2) * dxy;
            int Ci;
            if (i + 2 < size)
                Ci = x.get(i + 2);
            else
                Ci = x.get(size - 1) + (i - size + 3) * dxy;
            int Di;
            if (i - 1 >= 0)
                Di = x.get(i - 1);
            else
                Di = x.get(0) - dxx;

            double Ay = y.get(i), By;
            if (i + 1 < size)
                By = y.get(i + 1);
            else
                By = y.get(size - 1);
            double Cy;
            if (i + 2 < size)
                Cy = y.get(i + 2);
            else
                Cy = y.get(size - 1);
            double Dy;
            if (i - 1 >= 0)
                Dy = y.get(i - 1);
            else
                Dy = y.get(0);

            // tangents at A and B
            double dx = Bi - Ai;
            double slope = (By - Ay) / dx * 0.5;
            // An interior tangent averages the secants on either side. At node 0 it is half the
            // forward secant.
            double m0 = ((i != 0 && i != size - 1 ? (Ay - Dy) / (Ai - Di) : 0.0) * 0.5 + slope) * dx;
            double m1 = (slope + (Cy - By) / (Ci - Bi) * 0.5) * dx;

            for (int x1 = Ai; x1 < Bi && x1 < outy.length; x1++) {
                // dx is double, so this division does not truncate. A segment with Bi <= Ai is
                // skipped.
                double t = (x1 - Ai) / dx;
                outy[x1] = (2.0 * Ay - 2.0 * By + m0 + m1) * t * t * t
                        + (-3.0 * Ay + 3.0 * By - 2.0 * m0 - m1) * t * t
                        + t * m0 + Ay;
            }
        }
    }

    /// <summary>
    /// auxiliary sign function
    /// </summary>
    static int sign(double a, double b) {
        // Returns 1 for strictly equal signs and -1 for strictly opposite signs. It returns 0 when
        // either value is zero or NaN.
        if ((a > 0.0 && b > 0.0) || (a < 0.0 && b < 0.0)) return 1;
        else if ((a > 0.0 && b < 0.0) || (a < 0.0 && b > 0.0)) return -1;
        else return 0;
    }

}
