package oblero;

/*
 * An implementation of a Leaky ReLu unit. If the slope is 0, then this is a ReLu unit.
 */
public class ReLuUnit implements Nonlinearity{

	private double slope;

	/**
	 * Slope 0 gives plain ReLU: negative inputs map to 0 and get gradient 0.
	 */
	public ReLuUnit() {
		this.slope = 0;
	}

	public ReLuUnit(double slope) {
		this.slope = slope;
	}

	@Override
	public double forward(double x) {
		// Zero takes the identity branch, so forward(0) is 0 and backward(0) is 1 rather than the
		// slope.
		if(x >= 0)
			return x;
		else
			return x * slope;
	}

	@Override
	public double backward(double x) {
		// Gradient depends only on the sign of x, e.g. slope 0.01 gives 0.01 for any negative
		// input.
		if(x >= 0)
			return 1;
		else
			return slope;
	}

}
