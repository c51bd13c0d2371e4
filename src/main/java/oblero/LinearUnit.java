/*
 * Identity activation with slope 1, for raw output logits.
 */
package oblero;

public class LinearUnit implements Nonlinearity{

	@Override
	public double forward(double x) {
		return x;
	}

	@Override
	public double backward(double x) {
		return 1;
	}

}
