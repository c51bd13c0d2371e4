/*
 * Max pooling over each depth slice of a tensor: every output cell takes the largest value in its
 * filterWidth by filterHeight window, and the backprop step passes each output gradient to the
 * input cell that held that maximum. Sizes are fixed at construction, and forward rejects tensors
 * of any other size.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

public class PoolLayer implements TensorLayer {

	private int stride;
	private int inWidth, inHeight, inDepth;
	private int filterWidth, filterHeight;
	private int outWidth, outHeight;
	
	public PoolLayer(int inWidth, int inHeight, int inDepth, int filterWidth, int filterHeight, int stride){
		
		this.stride = stride;
		this.inWidth = inWidth;
		this.inHeight = inHeight;
		this.inDepth = inDepth;
		this.filterHeight = filterHeight;
		this.filterWidth = filterWidth;
		
		// Integer division drops windows that do not fit: inWidth 7, filterWidth 2, stride 2 gives
		// 5/2+1 = 3 columns, so the last input column is never read.
		this.outWidth = (inWidth-filterWidth)/stride + 1;
		this.outHeight = (inHeight-filterHeight)/stride + 1;
		
	}
	
	@Override
	public Tensor forward(final Tensor t, Graph g) throws Exception {
		
		final Tensor toReturn = new Tensor(outWidth, outHeight, inDepth);
		// Sized like the output. Each cell holds the input position (row*inWidth+col) chosen as
		// its window's maximum, for use in backprop.
		final Tensor maximums = new Tensor(outWidth, outHeight, inDepth);
		
		if(t.getDepth() != inDepth){
			throw new Exception("Invalid tensor depth: Is "+Integer.toString(t.getDepth())+", expected: "+Integer.toString(inDepth));
		}
		if(t.getWidth() != inWidth){
			throw new Exception("Invalid tensor width: Is "+Integer.toString(t.getWidth())+", expected: "+Integer.toString(inWidth));
		}
		if(t.getHeight() != inHeight){
			throw new Exception("Invalid tensor height: Is "+Integer.toString(t.getHeight())+", expected: "+Integer.toString(inHeight));
		}
		
		for(int j = 0; j < inDepth; j++){
			
			for(int k = 0; k < outHeight; k++){
				for(int l = 0; l < outWidth; l++){
					
					// A window whose values are all at or below -1000000 outputs -1000000 and
					// records maxM = maxN = -1, which matches no input position, so it passes no
					// gradient.
					double maximum=-1000000;
					int maxM = -1;
					int maxN = -1;
					
					for(int m = 0; m < filterHeight; m++){
						for(int n = 0; n < filterWidth; n++){
							
							double w2 = t.getMatrixAt(j).getW(k*stride+m, l*stride+n);
							// Strict comparison keeps the first maximum in row-major scan order
							// when values tie.
							if(w2 > maximum){
								maximum = w2; maxM=k*stride+m; maxN = l*stride+n;
							}
							
						}
					}
									
					toReturn.getMatrixAt(j).setW(k, l, maximum);
					// With inWidth 6, a maximum at row 2, column 3 is stored as 2*6+3 = 15.
					maximums.getMatrixAt(j).setW(k, l, maxM*inWidth+maxN);
					
				}
			}
			
		}
		
		if(g.applyBackprop()){
			
			g.addBackprop(new Runnable(){
				
				@Override
				public void run() {
					
					for(int j = 0; j < inDepth; j++){

						for(int k = 0; k < outHeight; k++){
							for(int l = 0; l < outWidth; l++){

								for(int m = 0; m < filterHeight; m++){
									for(int n = 0; n < filterWidth; n++){
										
										// The gradient of each output cell is added only to the
										// input position chosen as its own window's maximum.
										if(maximums.getMatrixAt(j).getW(k, l) == (k*stride+m)*inWidth+l*stride+n){
											// Gradients are added, not set, so an input cell that
											// wins several overlapping windows (stride below
											// filter size) collects all of their gradients.
											t.getMatrixAt(j).setDW(k*stride+m, l*stride+n, t.getMatrixAt(j).getDW(k*stride+m, l*stride+n) + toReturn.getMatrixAt(j).getDW(k, l));
										}
										
									}
								}
								
							}
						}

					}
					
				}
				
			});
			
		}
		
		return toReturn;

	}

	@Override
	public void resetState() {
		//doesn't do anything
	}

	@Override
	public List<Matrix> getParameters() {
		
		return null; //no parameters
		
	}
	
	@Override
	public TensorLayer clone(){
		return new PoolLayer(inWidth, inHeight, inDepth, filterWidth, filterHeight, stride);
	}

	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		
		fos.writeInt(stride);
		fos.writeInt(inWidth);
		fos.writeInt(inHeight);
		fos.writeInt(inDepth);
		fos.writeInt(filterWidth);
		fos.writeInt(filterHeight);
		// The output size is stored and read back rather than recomputed from the other fields.
		fos.writeInt(outWidth);
		fos.writeInt(outHeight);
		
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		
		// Fields are read in exactly the order saveState writes them.
		stride = fis.readInt();
		inWidth = fis.readInt();
		inHeight = fis.readInt();
		inDepth = fis.readInt();
		filterWidth = fis.readInt();
		filterHeight = fis.readInt();
		outWidth = fis.readInt();
		outHeight = fis.readInt();
		
	}
	
}
