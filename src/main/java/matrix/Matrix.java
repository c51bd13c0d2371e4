/*
 * Dense matrix holding values, gradients and optimizer scratch side by side, with Gaussian or
 * constant initialization, deep copy and binary save/load. Graph operations read w and accumulate
 * into dw, trainers read dw and stepCache to change w, and layers persist their weights through
 * save and load.
 */
package matrix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.Random;

/**
 * Row-major matrix: entry (r, c) is w[r * cols + c]. dw holds the gradient, and stepCache, twice
 * as long as w, holds an optimizer's moments.
 */
public class Matrix implements Serializable {

    public int rows;
    public int cols;
    public double[] w;
    public double[] dw;
    /**
     * The optimizer in RMSProp uses only its first half.
     */
    public double[] stepCache;

    public Matrix(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
        // All three arrays start zeroed.
        this.w = new double[rows * cols];
        this.dw = new double[rows * cols];
        this.stepCache = new double[rows * cols * 2];
    }

    /**
     * A dim x 1 column vector.
     */
    public Matrix(int dim) {
        this(dim, 1);
    }

    /**
     * Entries are normal with mean 0 and standard deviation initParamsStdDev.
     */
    public static Matrix rand(int rows, int cols, double initParamsStdDev, Random rng) {
        Matrix result = new Matrix(rows, cols);
        for (int i = 0; i < result.w.length; i++) {
            result.w[i] = rng.nextGaussian() * initParamsStdDev;
        }
        return result;
    }

    public static Matrix uniform(int rows, int cols, double s) {
        Matrix result = new Matrix(rows, cols);
        for (int i = 0; i < result.w.length; i++) {
            result.w[i] = s;
        }
        return result;
    }

    public double getW(int row, int col) {
        return w[row * cols + col];
    }

    public void setW(int row, int col, double val) {
        w[row * cols + col] = val;
    }

    public double getDW(int row, int col) {
        return dw[row * cols + col];
    }

    public void setDW(int row, int col, double val) {
        dw[row * cols + col] = val;
    }

    @Override
    public Matrix clone() {
        // Every array is copied, so the clone's gradient and moments change apart from this
        // matrix's.
        Matrix result = new Matrix(rows, cols);
        result.w = w.clone();
        result.dw = dw.clone();
        result.stepCache = stepCache.clone();
        return result;
    }

    /**
     * rows, cols, the values of w, then those of stepCache, so a loaded matrix keeps its optimizer's
     * moments; load reads them back in the same order.
     */
    public void save(DataOutputStream fos) throws Exception {
        // The gradient dw is not written.
        fos.writeInt(rows);
        fos.writeInt(cols);
        for (double d : w) {
            fos.writeDouble(d);
        }
        for (double d : stepCache) {
            fos.writeDouble(d);
        }
    }

    public void load(DataInputStream fis) throws Exception {
        rows = fis.readInt();
        cols = fis.readInt();
        // Arrays are replaced, so the shape comes from the stream and dw comes back zeroed.
        w = new double[rows * cols];
        dw = new double[rows * cols];
        stepCache = new double[rows * cols * 2];
        for (int i = 0; i < w.length; i++) {
            w[i] = fis.readDouble();
        }
        for (int i = 0; i < stepCache.length; i++) {
            stepCache[i] = fis.readDouble();
        }
    }

    @Override
    public String toString() {
        // One row per line, tab-separated; e.g. a 2 x 1 matrix of 1 and 2 prints "1.0", tab,
        // newline, "2.0", tab, newline.
        return valuesToString(w);
    }

    public String dwToString() {
        return valuesToString(dw);
    }

    private String valuesToString(double[] values) {
        StringBuilder result = new StringBuilder();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                result.append(values[r * cols + c]).append('\t');
            }
            result.append('\n');
        }
        return result.toString();
    }

}
