/*
 * Applies an AMSGrad step to every parameter matrix of a fully connected or convolutional network,
 * using the network's step counter t plus each matrix's gradient dw and its persistent stepCache,
 * which must hold at least twice as many entries as w. The two overloads do identical work: they
 * fold bias correction into the decay rates, keep the larger of the stored and new second-moment
 * estimates, move the weights and then zero dw so the next batch accumulates from nothing.
 */
package trainer;

import matrix.Matrix;

import model.ConvNet;
import model.NeuralNetwork;

public class AMSGrad extends TrainingMethod
{
	private double decayRateB1; //Beta1
	private double decayRateB2; //Beta2
	private final double epsilon; //For numerical stability
	
	public AMSGrad(double decayRateB1,double decayRateB2,double epsilon)
	{
		this.decayRateB1 = decayRateB1;
		this.decayRateB2 = decayRateB2;
		this.epsilon = epsilon;
	}
	
	public AMSGrad()
	{
		decayRateB1 = 0.9;
		decayRateB2 = 0.999;
		epsilon = 1e-8;
	}
	
	@Override
	public void updateParameters(NeuralNetwork network, double learningRate, int batchSize) throws Exception
	{
		/*
		 * stepCache[i] holds the first moment, stepCache[i+size] the maximum of the second moment.
		 * */
		double decayB1Pow = Math.pow(decayRateB1,network.t-1);
		double decayB2Pow = Math.pow(decayRateB2,network.t-1);
		// Equals b1*(1-b1^(t-1))/(1-b1^t), so the cache always holds an already bias-corrected
		// average; at t=1 it is 0 and the first step stores dw itself. t must be at least 1, since
		// t=0 makes the denominator zero.
		double decayB1_fixed = ((decayRateB1)*(1-decayB1Pow))/(1-decayB1Pow*decayRateB1);
		double decayB2_fixed = ((decayRateB2)*(1-decayB2Pow))/(1-decayB2Pow*decayRateB2);
		for(Matrix m: network.getParameters())
		{
			for(int i = 0;i < m.w.length;i++)
			{
				m.stepCache[i] = decayB1_fixed*m.stepCache[i] + (1-decayB1_fixed)*m.dw[i];
				double v_t = decayB2_fixed*m.stepCache[i+m.w.length] + (1-decayB2_fixed)*(m.dw[i]*m.dw[i]); //v_t
				// The new average is built from this stored maximum, and the stored value never
				// decreases, so a weight's effective step size can only shrink.
				m.stepCache[i+m.w.length] = Math.max(m.stepCache[i+m.w.length],v_t);
				m.w[i] -= learningRate*m.stepCache[i]/(Math.sqrt(m.stepCache[i+m.w.length]) + epsilon);
				m.dw[i] = 0;
			}
		}
	}
	
	@Override
	public void updateParameters(ConvNet network, double learningRate, int batchSize) throws Exception
	{
		/*
		 * stepCache[i] holds the first moment, stepCache[i+size] the maximum of the second moment.
		 * */
		double decayB1Pow = Math.pow(decayRateB1,network.t-1);
		double decayB2Pow = Math.pow(decayRateB2,network.t-1);
		double decayB1_fixed = ((decayRateB1)*(1-decayB1Pow))/(1-decayB1Pow*decayRateB1);
		double decayB2_fixed = ((decayRateB2)*(1-decayB2Pow))/(1-decayB2Pow*decayRateB2);
		for(Matrix m: network.getParameters())
		{
			for(int i = 0;i < m.w.length;i++)
			{
				m.stepCache[i] = decayB1_fixed*m.stepCache[i] + (1-decayB1_fixed)*m.dw[i];
				double v_t = decayB2_fixed*m.stepCache[i+m.w.length] + (1-decayB2_fixed)*(m.dw[i]*m.dw[i]); //v_t
				m.stepCache[i+m.w.length] = Math.max(m.stepCache[i+m.w.length],v_t);
				m.w[i] -= learningRate*m.stepCache[i]/(Math.sqrt(m.stepCache[i+m.w.length]) + epsilon);
				m.dw[i] = 0;
			}
		}
	}
}
