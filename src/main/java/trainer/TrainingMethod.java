/*
 * Weight-update strategy, called once per sequence with the network and the sequence length as
 * batchSize.
 */
package trainer;

import model.ConvNet;
import model.NeuralNetwork;

public abstract class TrainingMethod
{
	public abstract void updateParameters(NeuralNetwork network, double learningRate, int batchSize) throws Exception;
	
	public abstract void updateParameters(ConvNet network, double learningRate, int batchSize) throws Exception;
}
