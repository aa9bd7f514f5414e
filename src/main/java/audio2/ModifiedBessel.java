package audio2;

/**
 * Modified Bessel function of the first kind, order zero, for the Kaiser windows of FirKernel.
 */
public class ModifiedBessel {

	/**
	 * I0(x) = sum over k of ((x/2)^k / k!)^2. The series converges for every x; it stops once a term
	 * no longer changes the sum.
	 */
	public static double i0(double x) {
		double q = x * x / 4, term = 1, sum = 1;
		for (int k = 1; term > sum * 1e-17; k++) {
			term *= q / ((double) k * k);
			sum += term;
		}
		return sum;
	}
}
