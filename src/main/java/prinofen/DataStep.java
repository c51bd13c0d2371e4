package prinofen;

import matrix.Matrix;

public class DataStep 
{
	public Matrix input = null;
	public Matrix targetOutput = null;
	
	/**
	 * Both arrays become column vectors; a null targetOutput leaves targetOutput null.
	 */
	public DataStep(double[] input, double[] targetOutput)
	{
		this.input = new Matrix(input.length);
		// w becomes the caller's array, so later changes to that array show in the step.
		this.input.w = input;
		
		if(targetOutput != null)
		{
			this.targetOutput = new Matrix(targetOutput.length);
			this.targetOutput.w = targetOutput;
		}
	}
}
