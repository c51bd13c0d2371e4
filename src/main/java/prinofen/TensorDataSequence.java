/*
 * Ordered list of data steps forming one sequence. The list constructor keeps the given list
 * itself, so later changes to that list show through here.
 */
package prinofen;

import java.util.ArrayList;
import java.util.List;

public class TensorDataSequence 
{
	private List<TensorDataStep> steps;
		
	public TensorDataSequence()
	{
		steps = new ArrayList<TensorDataStep>();
	}
	
	public TensorDataSequence(List<TensorDataStep> steps)
	{
		this.steps = steps;
	}
	
	public void addDataStep(TensorDataStep tdp)
	{
		steps.add(tdp);
	}
	
	public TensorDataStep getDataStep(int indx)
	{
		return steps.get(indx);
	}
	
	public int getSequenceLength()
	{
		return steps.size();
	}
}
