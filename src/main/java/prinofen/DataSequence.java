/*
 * An ordered list of steps, fed to a model one after another.
 */
package prinofen;

import java.util.ArrayList;
import java.util.List;

public class DataSequence 
{
	public List<DataStep> steps;
	
	public DataSequence()
	{
		steps = new ArrayList<DataStep>();
	}
	
	public DataSequence(List<DataStep> steps)
	{
		this.steps = steps;
	}
}
