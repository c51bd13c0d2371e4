/*
 * What a trainer needs from a sequence data set: vector sizes, training and reporting losses,
 * training sequences, a report hook and the output activation.
 */
package prinofen;

import java.util.List;
import java.util.Random;

import loss.Loss;

import model.Model;

import oblero.Nonlinearity;

public abstract class DataSet 
{
	public int inputDimension;
	public int outputDimension;
	public Loss lossTraining;
	public Loss lossReporting;
	public List<DataSequence> training;
	
	public abstract void DisplayReport(Model model, Random rng) throws Exception;
	
	public abstract Nonlinearity getModelOutputUnitToUse();
}
