/*
 * Counterpart of DataSet for tensor inputs, used by the convolutional trainer; sizes are width,
 * height and depth triples.
 */
package prinofen;

import java.util.List;
import java.util.Random;

import loss.Loss;

import model.ConvNet;

import oblero.Nonlinearity;

public abstract class TensorDataSet 
{
	/**
	 * Holds three extents as given, unchecked.
	 */
	public static class TensorDimensions
	{
		public int width;
		public int height;
		public int depth;
		
		public TensorDimensions(int width, int height, int depth)
		{
			this.width = width;
			this.height = height;
			this.depth = depth;
		}
	}
	
	public TensorDimensions inputDimension;
	public TensorDimensions outputDimension;
	public Loss lossTraining;
	public Loss lossReporting;
	public List<TensorDataSequence> training;
	
	public abstract void DisplayReport(ConvNet model, Random rng) throws Exception;
	
	public abstract Nonlinearity getModelOutputUnitToUse();
}
