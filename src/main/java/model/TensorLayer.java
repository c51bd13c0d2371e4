package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

/**
 * The same set of methods the Model implementations here provide, but taking and returning Tensor.
 */
public interface TensorLayer {

	//forward propagates through this layer
	public abstract Tensor forward(Tensor input, Graph g) throws Exception;
	
	//should reset state variables in case this layer contains them
	public abstract void resetState();
	
	//gets the parameters of this layer
	public abstract List<Matrix> getParameters();
	
	//gets a deep copy of this layer
	public abstract TensorLayer clone();
	
	//saves and loads the state of this layer
	public abstract void saveState(DataOutputStream fos) throws Exception;
	public abstract void loadState(DataInputStream fis) throws Exception;
	
}
