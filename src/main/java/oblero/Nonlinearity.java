package oblero;

public interface Nonlinearity {

	/**
	 * Graph.nonlin passes backward the pre-activation input, not the forward output.
	 */
	double forward(double x);

	//derivative at input x
	double backward(double x);

}
