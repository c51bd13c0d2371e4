/*
 * Pairs an input tensor with its target tensor, built either from ready tensors or by packing
 * matrix arrays into one tensor each.
 */
package prinofen;

import matrix.Matrix;
import matrix.Tensor;

public class TensorDataStep 
{
	public Tensor input = null;
	public Tensor targetOutput = null;
	
	public TensorDataStep(){}
	
	public TensorDataStep(Tensor input, Tensor targetOutput)
	{
		this.input = input;
		this.targetOutput = targetOutput;
	}
	
	public TensorDataStep(Matrix[] input, Matrix[] targetOutput)
	{
		// Sizes come from the first matrix, so an empty array throws here; a null targetOutput
		// leaves the target null.
		this.input = new Tensor(input[0].cols, input[0].rows, input.length);
		for(int i = 0; i < input.length; i++)
		{
			this.input.setMatrixAt(i, input[i]);
		}
		
		if(targetOutput != null)
		{
			this.targetOutput = new Tensor(targetOutput[0].cols, targetOutput[0].rows, targetOutput.length);
			for(int i = 0; i < targetOutput.length; i++)
			{
				this.targetOutput.setMatrixAt(i, targetOutput[i]);
			}
		}
	}
}
