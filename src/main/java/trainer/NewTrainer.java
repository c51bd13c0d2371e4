/*
 * Runs training epochs: for each non-empty sequence it clears the model's state, runs every step
 * forward through one recording graph, lets the training loss seed gradients at steps with
 * targets, backpropagates, bumps the model's t and has the TrainingMethod update the weights.
 * After each epoch it prints the mean reported loss and may show a report and save the model.
 */
package trainer;

import pelnotec.Graph;

import prinofen.DataSequence;
import prinofen.DataSet;
import prinofen.DataStep;
import prinofen.TensorDataSequence;
import prinofen.TensorDataSet;
import prinofen.TensorDataStep;

import java.util.Random;

import matrix.Matrix;
import matrix.Tensor;

import model.ConvNet;
import model.NeuralNetwork;

import util.FileIO;

/**
 * Trains a model over every sequence of a data set: one recorded Graph and one parameter update
 * per sequence.
 */
public class NewTrainer
{
	private TrainingMethod method;
	
	public NewTrainer(TrainingMethod method)
	{
		this.method = method;
	}
	
	public double train(NeuralNetwork model, double learningRate, int trainingEpochs, DataSet data, int reportEveryNthEpoch, String savePath, boolean initFromSaved, boolean overwriteSaved, Random rng) throws Exception
	{
		if(initFromSaved)
		{
			// Loaded once, before the first epoch.
			FileIO.loadNeuralNetwork(savePath, model);
		}
		double loss = 0;
		for(int epoch = 0; epoch < trainingEpochs; epoch++)
		{
			double numLoss = 0;
			double denomLoss = 0;
			for(DataSequence seq : data.training)
			{
				// Skipped sequences add no update and do not advance t.
				if(seq.steps.isEmpty())
					continue;
				// A fresh state and graph per sequence, so no gradient crosses sequences.
				model.resetState();
				Graph g = new Graph(true);
				for(DataStep step : seq.steps)
				{
					Matrix output = model.forward(step.input, g);
					if(step.targetOutput != null)
					{
						numLoss += data.lossReporting.measure(output, step.targetOutput);
						denomLoss++;
						// Only lossTraining seeds gradients; lossReporting just measures.
						data.lossTraining.backward(output, step.targetOutput);
					}
				}
				// One backward pass after all steps, so gradient flows through the recurrent state
				// over the whole sequence.
				g.backward();
				// Incremented before the update, so the method sees this update's count.
				model.t++;
				method.updateParameters(model, learningRate, seq.steps.size());
			}
			loss = endEpoch(epoch, trainingEpochs, numLoss, denomLoss);
			if(reportEveryNthEpoch > 0 && (epoch + 1) % reportEveryNthEpoch == 0)
				data.DisplayReport(model, rng);
			// The saved file is overwritten after every epoch.
			if(overwriteSaved)
				FileIO.saveNeuralNetwork(savePath, model);
		}
		return loss;
	}
	
	public double trainConvNet(ConvNet model, double learningRate, int trainingEpochs, TensorDataSet data, int reportEveryNthEpoch, String savePath, boolean initFromSaved, boolean overwriteSaved, Random rng) throws Exception
	{
		if(initFromSaved)
		{
			FileIO.loadNeuralNetwork(savePath, model);
		}
		double loss = 0;
		for(int epoch = 0; epoch < trainingEpochs; epoch++)
		{
			double numLoss = 0;
			double denomLoss = 0;
			for(TensorDataSequence seq : data.training)
			{
				if(seq.getSequenceLength() == 0)
					continue;
				model.resetState();
				Graph g = new Graph(true);
				for(int i = 0; i < seq.getSequenceLength(); i++)
				{
					TensorDataStep step = seq.getDataStep(i);
					Tensor output = model.forward(step.input, g);
					if(step.targetOutput != null)
					{
						// Each depth slice is scored as its own matrix, but the step counts once
						// in the mean.
						for(int j = 0; j < step.targetOutput.getDepth(); j++)
						{
							numLoss += data.lossReporting.measure(output.getMatrixAt(j), step.targetOutput.getMatrixAt(j));
							data.lossTraining.backward(output.getMatrixAt(j), step.targetOutput.getMatrixAt(j));
						}
						denomLoss++;
					}
				}
				g.backward();
				model.t++;
				method.updateParameters(model, learningRate, seq.getSequenceLength());
			}
			loss = endEpoch(epoch, trainingEpochs, numLoss, denomLoss);
			if(reportEveryNthEpoch > 0 && (epoch + 1) % reportEveryNthEpoch == 0)
				data.DisplayReport(model, rng);
			if(overwriteSaved)
				FileIO.saveNeuralNetwork(savePath, model);
		}
		return loss;
	}
	
	/**
	 * The epoch's loss is the mean over the steps that have a target.
	 */
	private double endEpoch(int epoch, int trainingEpochs, double numLoss, double denomLoss) throws Exception
	{
		// No steps with targets gives 0/0, NaN, which the check below turns into an exception.
		double loss = numLoss / denomLoss;
		System.out.println("Epoch " + Integer.toString(epoch + 1) + "/" + Integer.toString(trainingEpochs) + ", training loss: " + Double.toString(loss));
		if(Double.isNaN(loss) || Double.isInfinite(loss))
			throw new Exception("WARNING: invalid value for training loss. Try lowering learning rate.");
		return loss;
	}
}
