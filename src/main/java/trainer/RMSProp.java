package trainer;

import java.util.List;

import matrix.Matrix;

import model.ConvNet;
import model.NeuralNetwork;

/**
 * Keeps the running mean of the squared gradient in stepCache[0..w.length).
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
		update(network.getParameters(), learningRate);
	}
	
	@Override
	public void updateParameters(ConvNet network, double learningRate, int batchSize) throws Exception
	{
		update(network.getParameters(), learningRate);
	}
	
	private void update(List<Matrix> parameters, double learningRate)
	{
		for(Matrix m: parameters)
		{
			for(int i = 0;i < m.w.length;i++)
			{
				double mdwi = m.dw[i];
				m.stepCache[i] = m.stepCache[i]*decayRate + (1-decayRate)*mdwi*mdwi;
				if(mdwi > gradientClipValue)
					mdwi = gradientClipValue;
				if(mdwi < -gradientClipValue)
					mdwi = -gradientClipValue;
				m.w[i] -= learningRate*mdwi/Math.sqrt(m.stepCache[i] + smoothEpsilon);
				m.dw[i] = 0;
			}
		}
	}
}
