/*
 * Squared-error loss: measure sums half the squared differences, backward adds actual minus target
 * to dw.
 */
package loss;

import matrix.Matrix;

public class LossSumOfSquares implements Loss {

    @Override
    public void backward(Matrix actualOutput, Matrix targetOutput) throws Exception {
        for (int i = 0; i < targetOutput.w.length; i++) {
            // Accumulates, so gradient already in dw is kept; the loop runs over target's length.
            actualOutput.dw[i] += actualOutput.w[i] - targetOutput.w[i];
        }
    }

    /**
     * The sum of half the squared differences.
     */
    @Override
    public double measure(Matrix actualOutput, Matrix targetOutput) throws Exception {
        double sum = 0.0d;
        for (int i = 0; i < targetOutput.w.length; i++) {
            double errDelta = actualOutput.w[i] - targetOutput.w[i];
            sum += 0.5d * errDelta * errDelta;
        }
        return sum;
    }

}
