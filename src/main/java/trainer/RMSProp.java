package trainer;

import java.util.List;

import matrix.Matrix;

import model.ConvNet;
import model.NeuralNetwork;

/**
 * Keeps the running mean of the squared gradient in stepCache[0..w.length). Like Adam, it folds
 * the bias correction into the decay rate from the network's t, so the first update moves each
 * weight by about the learning rate.
 */
public class RMSProp extends TrainingMethod
{
	private double decayRate;
	private double gradientClipValue;
	private final double smoothEpsilon; //For numerical stability
	
	public RMSProp(double decayRate, double gradientClipValue, double smoothEpsilon)
	{
		this.decayRate = decayRate;
		this.gradientClipValue = gradientClipValue;
		this.smoothEpsilon = smoothEpsilon;
	}
	
	@Override
	public void updateParameters(NeuralNetwork network, double learningRate, int batchSize) throws Exception
	{
		update(network.getParameters(), learningRate, network.t);
	}
	
	@Override
	public void updateParameters(ConvNet network, double learningRate, int batchSize) throws Exception
	{
		update(network.getParameters(), learningRate, network.t);
	}
	
	private void update(List<Matrix> parameters, double learningRate, int t)
	{
		// Bias correction: t = 1 gives decay_fixed 0, so the cache becomes dw² and the first step
		// is about learningRate times the sign of dw. With decayRate 0.9, t = 2 gives 0.09 / 0.19,
		// about 0.47, and it approaches decayRate as t grows. Expects t of at least 1.
		double decayPow = Math.pow(decayRate,t-1);
		double decay_fixed = ((decayRate)*(1-decayPow))/(1-decayPow*decayRate);
		for(Matrix m: parameters)
		{
			for(int i = 0;i < m.w.length;i++)
			{
				double mdwi = m.dw[i];
				// The cache takes the unclipped gradient; only the step's numerator is clipped.
				m.stepCache[i] = m.stepCache[i]*decay_fixed + (1-decay_fixed)*mdwi*mdwi;
				if(mdwi > gradientClipValue)
					mdwi = gradientClipValue;
				if(mdwi < -gradientClipValue)
					mdwi = -gradientClipValue;
				m.w[i] -= learningRate*mdwi/Math.sqrt(m.stepCache[i] + smoothEpsilon);
				// Clearing dw here is what lets the next sequence's backward pass start from zero.
				m.dw[i] = 0;
			}
		}
	}
}
