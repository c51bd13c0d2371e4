/*
 * Classification error for reporting: measure gives 0 or 1, and backward always throws, so it
 * cannot train.
 */
package loss;

import matrix.Matrix;

/**
 * 0 when the largest entries of actual and target share an index, else 1.
 */
public class LossArgMax implements Loss {

    @Override
    public void backward(Matrix actualOutput, Matrix targetOutput) throws Exception {
        throw new Exception("LossArgMax has no gradient");
    }

    @Override
    public double measure(Matrix actualOutput, Matrix targetOutput) throws Exception {
        return argmax(actualOutput) == argmax(targetOutput) ? 0.0d : 1.0d;
    }

    private static int argmax(Matrix m) {
        // Ties keep the lowest index; e.g. 0.3, 0.7, 0.7 gives 1.
        int indx = 0;
        for (int i = 1; i < m.w.length; i++) {
            if (m.w[i] > m.w[indx]) {
                indx = i;
            }
        }
        return indx;
    }

}
