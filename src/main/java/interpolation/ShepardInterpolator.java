package interpolation;

/**
 * Shepard's inverse distance weighting over samples at pixel positions: each sample weighs
 * 1 / distance^power, and a pixel on a sample takes its value.
 */
public class ShepardInterpolator {

    private final int[] x;
    private final int[] y;
    private final double[] z;
    private final double zMin;
    private final double power;

    /**
     * @param zMin  value of every pixel when there are no samples
     * @param power exponent of the distance in the weights; larger values keep each sample's
     *              value further around it
     */
    public ShepardInterpolator(int[] x, int[] y, double[] z, double zMin, double power) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.zMin = zMin;
        this.power = power;
    }

    public double shepardValue(int px, int py) {
        double sum = 0;
        double weights = 0;
        for (int i = 0; i < z.length; i++) {
            double d2 = (double) (x[i] - px) * (x[i] - px) + (double) (y[i] - py) * (y[i] - py);
            if (d2 == 0) {
                return z[i];
            }
            double w = Math.pow(d2, -power / 2);
            sum += w * z[i];
            weights += w;
        }
        return z.length == 0 ? zMin : sum / weights;
    }

    /** The value of the nearest sample. */
    public double uninterpolatedValue(int px, int py) {
        double best = Double.MAX_VALUE;
        double value = zMin;
        for (int i = 0; i < z.length; i++) {
            double d2 = (double) (x[i] - px) * (x[i] - px) + (double) (y[i] - py) * (y[i] - py);
            if (d2 < best) {
                best = d2;
                value = z[i];
            }
        }
        return value;
    }
}
