package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import matrix.Matrix;

public interface Model {

	//forward propagates through this model
	public abstract Matrix forward(Matrix input, Graph g) throws Exception;
	
	//should reset state variables in case this model contains them
	public abstract void resetState();
	
	//gets the parameters of this model
	public abstract List<Matrix> getParameters();
	
	//saves and loads the state of this model
	public abstract void saveState(DataOutputStream fos) throws Exception;
	/**
	 * loadState must read fields in the exact order saveState wrote them, because the stream holds
	 * no field tags.
	 */
	public abstract void loadState(DataInputStream fis) throws Exception;
	
	//gets a deep copy of this model
	public abstract Model clone();
	
}
