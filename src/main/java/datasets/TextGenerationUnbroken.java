/*
 * Builds a next-character training set from one UTF-8 text file and samples text from a trained
 * model. The constructor takes the sorted distinct characters as the vocabulary, sizes input and
 * output to it, picks softmax losses and cuts random stretches into one-hot step pairs;
 * generateText and DisplayReport map outputs back through the same vocabulary.
 */
package datasets;

import pelnotec.Graph;

import prinofen.DataSequence;
import prinofen.DataSet;
import prinofen.DataStep;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Random;
import java.util.TreeSet;

import loss.LossSoftmax;

import matrix.Matrix;

import model.Model;

import oblero.LinearUnit;
import oblero.Nonlinearity;

/**
 * Stretches of one text at random starts; each step is a one-hot character whose target is the
 * one-hot next character.
 */
public class TextGenerationUnbroken extends DataSet 
{
	/**
	 * Shared by every instance; when false, DisplayReport skips the perplexity pass over all
	 * training sequences.
	 */
	public static boolean reportPerplexity = true;
	public static int reportSequenceLength = 100;
	
	// Sorted, so that a net saved by one run fits the next.
	private char[] vocabulary;
	
	public TextGenerationUnbroken(String path, int totalSequences, int sequenceMinLength, int sequenceMaxLength, Random rng) throws Exception
	{
		String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		
		TreeSet<Character> chars = new TreeSet<Character>();
		for (char c : text.toCharArray())
		{
			chars.add(c);
		}
		vocabulary = new char[chars.size()];
		int indx = 0;
		for (char c : chars)
		{
			vocabulary[indx++] = c;
		}
		
		inputDimension = vocabulary.length;
		outputDimension = vocabulary.length;
		lossTraining = new LossSoftmax();
		lossReporting = new LossSoftmax();
		
		training = new ArrayList<DataSequence>();
		for (int i = 0; i < totalSequences; i++)
		{
			// end is clipped to text.length() - 1 so charAt(j + 1) stays in range; e.g. text
			// "hello", start 3, length 4 gives end 4 and one step, 'l' to 'o'. A one-character or
			// empty text gives empty sequences.
			int start = rng.nextInt(Math.max(1, text.length() - 1));
			// sequenceMaxLength below sequenceMinLength makes the bound less than 1, and nextInt
			// throws.
			int length = sequenceMinLength + rng.nextInt(sequenceMaxLength - sequenceMinLength + 1);
			int end = Math.min(start + length, text.length() - 1);
			
			DataSequence seq = new DataSequence();
			for (int j = start; j < end; j++)
			{
				seq.steps.add(new DataStep(oneHot(text.charAt(j)), oneHot(text.charAt(j + 1))));
			}
			training.add(seq);
		}
	}
	
	private double[] oneHot(char c)
	{
		double[] result = new double[vocabulary.length];
		for (int i = 0; i < vocabulary.length; i++)
		{
			if (vocabulary[i] == c)
			{
				result[i] = 1;
			}
		}
		return result;
	}
	
	public String generateText(Model model, int steps, boolean argmax, double temperature, Random rng) throws Exception
	{
		model.resetState();
		Graph g = new Graph(false);
		// The first input is all zeros, so generation starts from no character.
		Matrix input = new Matrix(vocabulary.length);
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < steps; i++)
		{
			Matrix probs = LossSoftmax.getSoftmaxProbs(model.forward(input, g), temperature);
			int indx = 0;
			if (argmax)
			{
				for (int j = 1; j < probs.w.length; j++)
				{
					if (probs.w[j] > probs.w[indx])
					{
						indx = j;
					}
				}
			}
			else
			{
				double r = rng.nextDouble();
				double cumulative = probs.w[0];
				// Walks the cumulative distribution up to r; e.g. probs 0.2, 0.5, 0.3 with r = 0.6
				// stops at index 1 (0.2, then 0.7). The index bound stops rounding from running
				// past the last entry.
				while (cumulative < r && indx < probs.w.length - 1)
				{
					indx++;
					cumulative += probs.w[indx];
				}
			}
			result.append(vocabulary[indx]);
			input = new Matrix(vocabulary.length);
			input.w[indx] = 1;
		}
		model.resetState();
		return result.toString();
	}
	
	@Override
	public void DisplayReport(Model model, Random rng) throws Exception 
	{
		if (reportPerplexity)
		{
			System.out.println("Median perplexity: " + Double.toString(LossSoftmax.calculateMedianPerplexity(model, training)));
		}
		System.out.println(generateText(model, reportSequenceLength, false, 1.0, rng));
	}

	@Override
	public Nonlinearity getModelOutputUnitToUse() 
	{
		// Raw outputs, since LossSoftmax applies the softmax itself.
		return new LinearUnit();
	}
}
