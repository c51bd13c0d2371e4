/*
 * Dense layer with no recurrent state: forward records a multiply, an add and the nonlinearity in
 * the graph, and getParameters hands W and b to the trainer.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import matrix.Matrix;

import oblero.Nonlinearity;

/**
 * Computes f(W x + b) through the graph.
 */
public class FeedForwardLayer implements Model {

	private Matrix W;
	private Matrix b;
	private Nonlinearity f;
	
	public FeedForwardLayer(int inputDimension, int outputDimension, Nonlinearity f, double initParamsStdDev, Random rng){
		// W is outputDimension x inputDimension, so W times a column input is an outputDimension
		// column; b starts at zero.
		W = Matrix.rand(outputDimension, inputDimension, initParamsStdDev, rng);
		b = new Matrix(outputDimension);
		this.f = f;
	}
	
	@Override
	public Matrix forward(Matrix input, Graph g) throws Exception {
		return g.nonlin(f, g.add(g.mul(W, input), b));
	}

	@Override
	public void resetState() {
	}

	@Override
	public List<Matrix> getParameters() {
		List<Matrix> result = new ArrayList<Matrix>();
		result.add(W);
		result.add(b);
		return result;
	}

	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		W.save(fos);
		b.save(fos);
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		W.load(fis);
		b.load(fis);
	}

	@Override
	public Model clone() {
		// The dummy 1 x 1 weights are replaced by copies of this layer's.
		FeedForwardLayer clone = new FeedForwardLayer(1, 1, f, 1.0, new Random());
		clone.W = W.clone();
		clone.b = b.clone();
		return clone;
	}

}
