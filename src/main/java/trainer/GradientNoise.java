/*
 * Wraps another training method and perturbs every gradient with uniform noise before handing the
 * network to it.
 */
package trainer;

import edu.cornell.lassp.houle.RngPack.RanMT;

import matrix.Matrix;

import model.ConvNet;
import model.NeuralNetwork;

public class GradientNoise extends TrainingMethod
{
	private TrainingMethod method;
	private RanMT random;
	
	public GradientNoise(TrainingMethod method)
	{
		this.method = method;
		random = new RanMT();
	}
	
	@Override
	public void updateParameters(NeuralNetwork network, double learningRate, int batchSize) throws Exception
	{
		for(Matrix m: network.getParameters())
		{
			for(int i = 0;i < m.w.length;i++)
			{
				// Noise spans plus or minus learningRate/t and shrinks as t grows; learningRate
				// 0.01 at t=10 gives at most 0.001. It must be added before delegating, because
				// the shown methods zero dw after use.
				m.dw[i] += (random.raw()*2-1)*learningRate/network.t;
			}
		}
		method.updateParameters(network,learningRate,batchSize);
	}
	
	@Override
	public void updateParameters(ConvNet network, double learningRate, int batchSize) throws Exception
	{
		for(Matrix m: network.getParameters())
		{
			for(int i = 0;i < m.w.length;i++)
			{
				m.dw[i] += (random.raw()*2-1)*learningRate/network.t;
			}
		}
		method.updateParameters(network,learningRate,batchSize);
	}
}
