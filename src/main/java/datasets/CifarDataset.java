/*
 * Turns a loaded CIFAR image set into sequences of 32x32x3 inputs with one-hot 10-class targets
 * scored by softmax loss, and reports accuracy on those same training images.
 */
package datasets;

import pelnotec.Graph;

import prinofen.TensorDataSequence;
import prinofen.TensorDataSet;
import prinofen.TensorDataStep;

import java.util.ArrayList;
import java.util.Random;

import loss.LossSoftmax;

import matrix.Matrix;
import matrix.Tensor;

import model.ConvNet;

import oblero.LinearUnit;
import oblero.Nonlinearity;

import util.CifarLoader;

public class CifarDataset extends TensorDataSet 
{	
	public CifarDataset(CifarLoader loader, int maxImagesPerSequence)
	{
		inputDimension = new TensorDimensions(32,32,3);
		outputDimension = new TensorDimensions(1,10,1);
		
		lossTraining	= new LossSoftmax();
		lossReporting   = new LossSoftmax();
		
		training = new ArrayList<TensorDataSequence>();
		training.add(new TensorDataSequence());
		
		for (int i = 0; i < loader.getImageCount(); i++)
		{
			Tensor output = new Tensor(1, 10, 1);
			// One-hot target: category 3, say, sets w[3] to 1 and leaves the other nine slots 0.
			output.getMatrixAt(0).w[loader.getCategory(i)] = 1; 
			// Steps go to the newest sequence; the check below opens another after each nonzero
			// index that is a multiple of maxImagesPerSequence, and a value of zero makes that
			// modulo throw ArithmeticException.
			training.get(training.size() - 1).addDataStep(new TensorDataStep(CifarLoader.asTensor(loader.getImage(i)), output));
			
			// Start a new data sequence every maxImagesPerSequence images.
			if (i % maxImagesPerSequence == 0 && i != 0)
			{
				training.add(new TensorDataSequence());
			}
		}
	}
	
	/**
	 * Prints the share of the training images whose largest output is their category.
	 */
	@Override
	public void DisplayReport(ConvNet model, Random rng) throws Exception 
	{
		int correct = 0;
		int total = 0;
		Graph g = new Graph(false);
		for (TensorDataSequence seq : training)
		{
			for (int i = 0; i < seq.getSequenceLength(); i++)
			{
				TensorDataStep step = seq.getDataStep(i);
				Matrix output = model.forward(step.input, g).getMatrixAt(0);
				Matrix target = step.targetOutput.getMatrixAt(0);
				// Argmax over the scores; the strict comparison keeps the lowest index on ties.
				int best = 0;
				for (int j = 1; j < output.w.length; j++)
				{
					if (output.w[j] > output.w[best]) best = j;
				}
				if (target.w[best] == 1) correct++;
				total++;
			}
		}
		// With no steps at all, total is 0 and the percentage prints as NaN.
		System.out.println("Training accuracy: " + Double.toString(100.0 * correct / total) + "% (" + Integer.toString(correct) + "/" + Integer.toString(total) + ")");
	}

	@Override
	public Nonlinearity getModelOutputUnitToUse() 
	{
		return new LinearUnit();
	}
}
