/*
 * Holds a stack of depth equally sized matrices, each built as Matrix(height, width), and
 * addresses single values by (x, y, z), where z picks the slice and y and x go to that slice as
 * row then column. rand fills a new tensor with Gaussian noise scaled by initParamStdDev. save
 * writes three ints and then each slice in order, and load reads them back in that same order, so
 * load must be given a stream written by save.
 */
package matrix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.Random;

/**
 * The Tensor is laid out like a list of (d)epth matrices, with size w*h
 */
public class Tensor implements Serializable {

    private Matrix[] matrices;
    private int width;
    private int height;
    private int depth;
    
    public Tensor(int width, int height, int depth) {
        this.width = width;
        this.height = height;
        this.depth = depth;
        matrices = new Matrix[depth];
        for (int i = 0; i < depth; i++) {
            matrices[i] = new Matrix(height, width);
        }
    }
    
    public static Tensor rand(int width, int height, int depth, double initParamStdDev, Random random) {
        Tensor toReturn = new Tensor(width, height, depth);
        // getMatrices returns the internal array itself, so these writes go straight into
        // toReturn.
        for (Matrix m : toReturn.getMatrices()) {
            for (int i = 0; i < m.w.length; i++) {
                m.w[i] = random.nextGaussian() * initParamStdDev;
            }
        }
        return toReturn;
    }
    
    public Matrix[] getMatrices() {
        return this.matrices;
    }
    
    public int getWidth() {
        return width;
    }
    
    public int getHeight() {
        return height;
    }
    
    public int getDepth() {
        return depth;
    }
    
    public Matrix getMatrixAt(int z) {
        // An out-of-range z gives null rather than an exception, so callers must check the result.
        if (z >= 0 && z < matrices.length) {
            return matrices[z];
        } else {
            return null;
        }
    }
    
    public void setMatrixAt(int z, Matrix m) {
        // An out-of-range z is ignored without any error.
        if (z >= 0 && z < matrices.length) {
            matrices[z] = m;
        }
    }
    
    public double getValueAt(int x, int y, int z) {
        // The coordinates are swapped here: y goes first as the row.
        return matrices[z].getW(y, x);
    }
    
    public void setValueAt(int x, int y, int z, double val) {
        matrices[z].setW(y, x, val);
    }
    
    public void save(DataOutputStream fos) throws Exception {
        fos.writeInt(width);
        fos.writeInt(height);
        fos.writeInt(depth);
        for (Matrix m : matrices) {
            m.save(fos);
        }
    }
    
    public void load(DataInputStream fis) throws Exception {
        width = fis.readInt();
        height = fis.readInt();
        depth = fis.readInt();
        // Any earlier slices are dropped, and the new array is sized by the depth just read.
        matrices = new Matrix[depth];
        for (int i = 0; i < matrices.length; i++) {
            matrices[i] = new Matrix(height, width);
            matrices[i].load(fis);
        }
    }
    
    @Override
    public Tensor clone() {
        Tensor clone = new Tensor(width, height, depth);
        for (int i = 0; i < depth; i++) {
            clone.setMatrixAt(i, matrices[i].clone());
        }
        return clone;
    }
    
}
