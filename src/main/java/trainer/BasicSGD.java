/*
 * Performs momentum gradient descent on every parameter matrix of either network type, then clears
 * each gradient.
 */
package trainer;

import matrix.Matrix;

import model.ConvNet;
import model.NeuralNetwork;

public class BasicSGD extends TrainingMethod
{
	private double momentum;

	public BasicSGD()
	{
		momentum = 0;
	}
	
	public BasicSGD(double momentum)
	{
		this.momentum = momentum;
	}
	
	@Override
	public void updateParameters(NeuralNetwork network, double learningRate, int batchSize) throws Exception
	{
		for(Matrix m: network.getParameters())
		{
			for(int i = 0;i < m.w.length;i++)
			{
				// The step is momentum times the previous step plus the gradient; with momentum
				// 0.9 and dw of 1 twice, the steps are 1 and then 1.9.
				m.stepCache[i] = m.stepCache[i]*momentum + m.dw[i];
				m.w[i] -= m.stepCache[i];
				m.dw[i] = 0;
			}
		}
	}
	
	@Override
	public void updateParameters(ConvNet network, double learningRate, int batchSize) throws Exception
	{
		for(Matrix m: network.getParameters())
		{
			for(int i = 0;i < m.w.length;i++)
			{
				m.stepCache[i] = m.stepCache[i]*momentum + m.dw[i];
				m.w[i] -= m.stepCache[i];
				m.dw[i] = 0;
			}
		}
	}
}
