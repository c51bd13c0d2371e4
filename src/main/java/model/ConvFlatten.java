/*
 * Turns a width-by-height-by-depth tensor into a tensor one wide and one deep whose single matrix
 * holds all inWidth * inHeight * inDepth values. It first checks that the input matches the
 * configured shape. The forward loop and the backprop closure walk the values in the same order:
 * depth outermost, then x, then y innermost. Because of this, gradient entry loc on the flat
 * matrix returns to the cell that supplied value loc, and both loops must stay in step if either
 * is changed.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

/**
 * This tensorlayer transforms a tensor to a matrix.
 */
public class ConvFlatten implements TensorLayer {
    
    private int inWidth;
    private int inHeight;
    private int inDepth;
    private int outSize;

    public ConvFlatten(int inWidth, int inHeight, int inDepth) {
        this.outSize = inWidth * inHeight * inDepth;
        this.inWidth = inWidth;
        this.inHeight = inHeight;
        this.inDepth = inDepth;
    }

    @Override
    public Tensor forward(final Tensor t, Graph g) throws Exception {
        // A shape mismatch throws before any copying, so a wrong layer size shows up at the first
        // forward call.
        if (t.getDepth() != inDepth) {
            throw new Exception("Invalid tensor depth: Is " + Integer.toString(t.getDepth()) + ", expected: " + Integer.toString(inDepth));
        }
        if (t.getWidth() != inWidth) {
            throw new Exception("Invalid tensor width: Is " + Integer.toString(t.getWidth()) + ", expected: " + Integer.toString(inWidth));
        }
        if (t.getHeight() != inHeight) {
            throw new Exception("Invalid tensor height: Is " + Integer.toString(t.getHeight()) + ", expected: " + Integer.toString(inHeight));
        }
        final Tensor toReturn = new Tensor(1, outSize, 1);
        // This replaces the slice the Tensor constructor allocated with a matrix sized by outSize
        // alone.
        Matrix outMatrix = new Matrix(outSize);
        int loc = 0;
        for (int k = 0; k < inDepth; k++) {
            for (int i = 0; i < inWidth; i++) {
                for (int j = 0; j < inHeight; j++) {
                    // Example with inWidth 2, inHeight 3, inDepth 2: the cell at x 1, y 2, z 1
                    // lands at loc 1*6 + 1*3 + 2 = 11, the last of 12.
                    outMatrix.w[loc] = t.getMatrixAt(k).getW(j, i);
                    loc++;
                }
            }
        }
        toReturn.setMatrixAt(0, outMatrix);
        if (g.applyBackprop()) {
            g.addBackprop(new Runnable() {
                @Override
                public void run() {
                    // Reads the gradients that later layers wrote on the flat matrix returned
                    // above.
                    Matrix inMatrix = toReturn.getMatrixAt(0);
                    int loc = 0;
                    for (int k = 0; k < inDepth; k++) {
                        for (int i = 0; i < inWidth; i++) {
                            for (int j = 0; j < inHeight; j++) {
                                t.getMatrixAt(k).setDW(j, i, inMatrix.dw[loc]);
                                loc++;
                            }
                        }
                    }
                }
            });
        }
        return toReturn;
    }
    
    public int getOutSize() {
        return outSize;
    }

    @Override
    public void resetState() {}

    @Override
    public List<Matrix> getParameters() {
        return null;
    }

    @Override
    public TensorLayer clone() {
        return new ConvFlatten(inWidth, inHeight, inDepth);
    }

    @Override
    public void saveState(DataOutputStream fos) throws Exception {
        fos.writeInt(inDepth);
        fos.writeInt(inHeight);
        fos.writeInt(inWidth);
    }

    @Override
    public void loadState(DataInputStream fis) throws Exception {
        inDepth = fis.readInt();
        inHeight = fis.readInt();
        inWidth = fis.readInt();
        // outSize is not saved, so it is rebuilt from the three sizes just read.
        outSize = inWidth * inHeight * inDepth;
    }
    
}
