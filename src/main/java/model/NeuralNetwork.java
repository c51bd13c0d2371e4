/*
 * Chains models in sequence, feeding each layer's output into the next, and runs reset, parameter
 * collection, cloning and saved state over the layers in list order.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import matrix.Matrix;

public class NeuralNetwork implements Model {
	
	private List<Model> layers = new ArrayList<Model>();
	
	/**
	 * Counter that is copied, cloned and stored first in the saved state.
	 */
	public int t = 0;
	
	public NeuralNetwork(List<Model> layers){
		// Keeps the given list itself, so later addLayer calls also add to the caller's list.
		this.layers = layers;
	}
	
	public NeuralNetwork(){
	}
	
	public NeuralNetwork(NeuralNetwork original){
		for(int i = 0; i < original.layers.size(); i++){
			// Shares the original's layer objects; clone makes independent copies instead.
			layers.add(original.layers.get(i));
		}
		t = original.t;
	}
	
	public void addLayer(Model layer){
		layers.add(layer);
	}
	
	@Override
	public Matrix forward(Matrix input, Graph g) throws Exception {
		
		Matrix prev = input;
		for(Model layer: layers){
			prev = layer.forward(prev, g);
		}
		
		return prev;
		
	}

	@Override
	public void resetState() {
		for(Model layer: layers){
			layer.resetState();
		}
	}

	@Override
	public List<Matrix> getParameters() {
		
		List<Matrix> result = new ArrayList<Matrix>();
		for(Model layer: layers){
			List<Matrix> p = layer.getParameters();
			if(p != null){
				result.addAll(p);
			}
		}
		
		return result;
		
	}

	@Override
	public Model clone() {
		
		NeuralNetwork clone = new NeuralNetwork();
		clone.t = this.t;
		for(int i = 0; i < layers.size(); i++){
			clone.addLayer(layers.get(i).clone());
		}
		
		return clone;
		
	}
	
	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		
		fos.writeInt(t);
		for(Model layer: layers){
			layer.saveState(fos);
		}
		
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		
		// Reads t and then each layer in list order, matching saveState, so the layer list must be
		// built the same way beforehand.
		t = fis.readInt();
		for(Model layer: layers){
			layer.loadState(fis);
		}
		
	}

}
