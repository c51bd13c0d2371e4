package loss;

import matrix.Matrix;

/**
 * This loss is for binary data.
 */
public class LossCrossEntropy implements Loss {

    /**
     * Every actualOutput value must lie strictly between 0 and 1, or a term divides by zero. The
     * loop runs over the target length, so actualOutput must be at least that long.
     */
    @Override
    public void backward(Matrix actualOutput, Matrix targetOutput) throws Exception {
        for (int i = 0; i < targetOutput.w.length; i++) {
            actualOutput.dw[i] = -1.0d * (targetOutput.w[i] * (1.0d / actualOutput.w[i]) - (1.0d - targetOutput.w[i]) * (1.0d / (1.0d - actualOutput.w[i])));
        }
    }

    /**
     * Every actualOutput value must lie strictly between 0 and 1, because Math.log of 0 gives
     * negative infinity. The returned sum is negated, so a better prediction gives a lower loss.
     */
    @Override
    public double measure(Matrix actualOutput, Matrix targetOutput) throws Exception {
        double sum = 0.0d;
        for (int i = 0; i < targetOutput.w.length; i++) {
            sum += targetOutput.w[i] * Math.log(actualOutput.w[i]) + (1.0d - targetOutput.w[i]) * Math.log(1.0d - actualOutput.w[i]);
        }
        return -sum;
    }
    
}
