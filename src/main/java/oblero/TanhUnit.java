/*
 * Tanh activation; derivative computed as 1 / cosh squared.
 */
package oblero;

public class TanhUnit implements Nonlinearity{

	@Override
	public double forward(double x) {
		return Math.tanh(x);
	}

	@Override
	public double backward(double x) {
		double coshx = Math.cosh(x);
		return 1 / (coshx * coshx);
	}

}
