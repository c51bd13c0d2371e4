/*
 * Upsamples a tensor by spreading each input cell onto a grid sizeMultiplier times wider and
 * taller, then runs an inner ConvLayer over that grid. forward builds the spread tensor, registers
 * a backprop step that routes gradients from the spread positions back to the input, and passes
 * the result to the convolution. Parameters, threading settings, output size and reset all
 * delegate to the inner convolution.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;
import java.util.Random;

import matrix.Matrix;
import matrix.Tensor;

public class DeconvLayer implements TensorLayer {

	private ConvLayer conv;
	private int sizeMultiplier;
	
	public DeconvLayer(int sizeMultiplier, int inWidth, int inHeight, int inDepth, int filterWidth, int filterHeight, int numFiltersPerDepth, 
			int stride, int pad, double initParamsStdDev, Random rng){

		this.sizeMultiplier = sizeMultiplier;
		// The convolution is sized for the enlarged grid: a 4x5 input with sizeMultiplier 2 gives
		// a convolution expecting 8x10.
		this.conv = new ConvLayer(inWidth*sizeMultiplier, inHeight*sizeMultiplier, inDepth, 
				filterWidth, filterHeight, numFiltersPerDepth, stride, pad, initParamsStdDev, rng);
		
	}
	public DeconvLayer(int sizeMultiplier, int inWidth, int inHeight, int inDepth, int filterWidth, int filterHeight, int numFiltersPerDepth, 
			int stride, int pad, double initParamsStdDev, Random rng, boolean multithreading, int cores){

		this.sizeMultiplier = sizeMultiplier;
		this.conv = new ConvLayer(inWidth*sizeMultiplier, inHeight*sizeMultiplier, inDepth, 
				filterWidth, filterHeight, numFiltersPerDepth, stride, pad, initParamsStdDev, rng, multithreading, cores);
		
	}
	
	@Override
	public Tensor forward(Tensor input, Graph g) throws Exception {
		
		//first, patch tensor
		final Tensor patchedTensor = new Tensor(input.getWidth()*sizeMultiplier, input.getHeight()*sizeMultiplier, input.getDepth());
		
		for(int i = 0; i < input.getDepth(); i++){
			
			Matrix patchedMatrix = patchedTensor.getMatrixAt(i);
			Matrix toPatch = input.getMatrixAt(i);
			
			for(int j = 0; j < toPatch.rows; j++){
				for(int k = 0; k < toPatch.cols; k++){
					
					// Input cell (j,k) lands at (j*sizeMultiplier, k*sizeMultiplier), so with
					// multiplier 3 cell (1,2) goes to (3,6); cells in between are left as the new
					// Tensor created them.
					patchedMatrix.setW(j*sizeMultiplier, k*sizeMultiplier, toPatch.getW(j, k));
					
				}
			}
			
		}
		
		if(g.applyBackprop()){
			
			g.addBackprop(new Runnable(){

				@Override
				public void run() {
					
					for(int i = 0; i < input.getDepth(); i++){
						
						Matrix toReverse = patchedTensor.getMatrixAt(i);
						Matrix reversedMatrix = input.getMatrixAt(i);
						
						for(int j = 0; j < reversedMatrix.rows; j++){
							for(int k = 0; k < reversedMatrix.cols; k++){
								
								// Reads the gradient only from the spread positions and sets,
								// rather than adds to, the input's gradient for that cell.
								reversedMatrix.setDW(j, k, toReverse.getDW(j*sizeMultiplier, k*sizeMultiplier));
								
							}
						}
						
					}
					
				}
				
			});
			
		}
		
		// The spreading backprop step is registered before the convolution registers its own.
		return conv.forward(patchedTensor, g);

	}

	@Override
	public void resetState() {
		
		conv.resetState();
		
	}

	public int getOutWidth(){
		return conv.getOutWidth();
	}

	public int getOutHeight(){
		return conv.getOutHeight();
	}
	
	@Override
	public List<Matrix> getParameters() {
		
		return conv.getParameters();
		
	}

	public void setCores(int cores) throws Exception{
		conv.setCores(cores);
	}
	
	public boolean isMultithreading(){
		return conv.isMultithreading();
	}

	public void setMultithreading(boolean mt) throws Exception{
		conv.setMultithreading(mt);
	}
	
	@Override
	public TensorLayer clone(){
		
		// The size arguments only satisfy the constructor; the convolution it builds is then
		// replaced by a clone of this layer's convolution.
		DeconvLayer clone = new DeconvLayer(sizeMultiplier, 1, 1, 1, 1, 1, 1, 1, 0, 1.0, new Random());
		clone.conv = (ConvLayer) conv.clone();
		
		return clone;
		
	}
	
	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		
		conv.saveState(fos);
		fos.writeInt(sizeMultiplier);
		
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		
		// Reads in the order saveState writes: convolution state first, then the multiplier.
		conv.loadState(fis);
		sizeMultiplier = fis.readInt();
		
	}
	
}
