/*
 * Logistic activation; its derivative reuses the forward value, s(1 - s).
 */
package oblero;

public class SigmoidUnit implements Nonlinearity{

	@Override
	public double forward(double x) {
		return 1 / (1 + Math.exp(-x));
	}

	@Override
	public double backward(double x) {
		double act = forward(x);
		return act * (1 - act);
	}

}
