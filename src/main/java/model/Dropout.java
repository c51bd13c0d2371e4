/*
 * Randomly zeroes entries of the input matrix in place during training and blocks the gradient of
 * those entries, returning the same matrix object it was given.
 */
package model;

import pelnotec.Graph;

import edu.cornell.lassp.houle.RngPack.RanMT;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import matrix.Matrix;

/**
 * Zeroes each entry with probability chance on every forward call with backprop on.
 */
public class Dropout implements Model {
	
	private double chance;
	private RanMT rng;
	
	public Dropout(double chance){
		
		this.chance = chance;
		this.rng = new RanMT();
		
	}
	
	@Override
	public Matrix forward(final Matrix input, Graph g) throws Exception {
		
		// Mask read by the backprop step; a position counts as dropped exactly when its value is
		// 1.
		final Matrix dropouts = new Matrix(input.rows, input.cols);
		
		// Entries are dropped only while training; with backprop off the input passes unchanged.
		for(int i = 0; g.applyBackprop() && i < input.w.length; i++){
			// raw() gives a uniform draw, so with chance 0.25 about a quarter of the entries are
			// dropped.
			if(rng.raw() <= chance){
				input.w[i] = 0;
				dropouts.w[i] = 1;
			}
		}
		
		if(g.applyBackprop()){
			
			g.addBackprop(new Runnable(){
				
				@Override
				public void run() {
					
					for(int i = 0; i < input.dw.length; i++){
						if(dropouts.w[i] == 1){
							input.dw[i] = 0;
						}
					}
					
				}
				
			});
			
		}
		
		return input;

	}
	
	@Override
	public void resetState() {
	}

	@Override
	public List<Matrix> getParameters() {
		
		// Has no parameters; NeuralNetwork.getParameters skips a null result.
		return null;
		
	}

	@Override
	public Model clone() {
		// The copy gets its own fresh generator, so its drop pattern is independent of this one's.
		return new Dropout(chance);
	}
	
	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		
		fos.writeDouble(chance);
		
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		
		chance = fis.readDouble();
		
	}
	
}
