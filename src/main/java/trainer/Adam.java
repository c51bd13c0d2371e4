/*
 * Applies an Adam step to every parameter matrix of either network type; both overloads are the
 * same. stepCache must be at least twice the weight count because its second half holds the
 * squared-gradient average, and dw is zeroed after each use so gradients for the next batch start
 * fresh.
 */
package trainer;

import matrix.Matrix;

import model.ConvNet;
import model.NeuralNetwork;

public class Adam extends TrainingMethod
{
	private double decayRateB1; //Beta1
	private double decayRateB2; //Beta2
	private final double epsilon; //For numerical stability
	
	public Adam(double decayRateB1,double decayRateB2,double epsilon)
	{
		this.decayRateB1 = decayRateB1;
		this.decayRateB2 = decayRateB2;
		this.epsilon = epsilon;
	}
	
	public Adam()
	{
		decayRateB1 = 0.9;
		decayRateB2 = 0.999;
		epsilon = 1e-8;
	}
	
	@Override
	public void updateParameters(NeuralNetwork network, double learningRate, int batchSize) throws Exception
	{
		/*
		 * stepCache[i] holds the first moment, stepCache[i+size] the second moment.
		 * */
		double decayB1Pow = Math.pow(decayRateB1,network.t-1);
		double decayB2Pow = Math.pow(decayRateB2,network.t-1);
		// This is the bias-corrected rate, and one minus it equals (1-b1)/(1-b1^t). With b1=0.9,
		// t=1 gives 0 and t=2 gives 0.09/0.19, about 0.474. It needs t of at least 1.
		double decayB1_fixed = ((decayRateB1)*(1-decayB1Pow))/(1-decayB1Pow*decayRateB1);
		double decayB2_fixed = ((decayRateB2)*(1-decayB2Pow))/(1-decayB2Pow*decayRateB2);
		for(Matrix m: network.getParameters())
		{
			for(int i = 0;i < m.w.length;i++)
			{
				m.stepCache[i] = decayB1_fixed*m.stepCache[i] + (1-decayB1_fixed)*m.dw[i];
				m.stepCache[i+m.w.length] = decayB2_fixed*m.stepCache[i+m.w.length] + (1-decayB2_fixed)*(m.dw[i]*m.dw[i]); //v_t
				// Epsilon sits inside the square root here, unlike in AMSGrad. On the first step
				// the caches hold dw and dw squared, so each weight moves by about learningRate
				// times the sign of its gradient.
				m.w[i] -= learningRate*m.stepCache[i]/(Math.sqrt(m.stepCache[i+m.w.length] + epsilon));
				m.dw[i] = 0;
			}
		}
	}
	
	@Override
	public void updateParameters(ConvNet network, double learningRate, int batchSize) throws Exception
	{
		/*
		 * stepCache[i] holds the first moment, stepCache[i+size] the second moment.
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
				m.stepCache[i+m.w.length] = decayB2_fixed*m.stepCache[i+m.w.length] + (1-decayB2_fixed)*(m.dw[i]*m.dw[i]); //v_t
				m.w[i] -= learningRate*m.stepCache[i]/(Math.sqrt(m.stepCache[i+m.w.length] + epsilon));
				m.dw[i] = 0;
			}
		}
	}
}
