/*
 * Softmax cross-entropy over logit outputs with one-hot targets. getSoftmaxProbs is shared by
 * measure, backward, the perplexity pass and TextGenerationUnbroken's sampling; targetIndex finds
 * the target class.
 */
package loss;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import matrix.Matrix;

import model.Model;

import pelnotec.Graph;

import prinofen.DataSequence;
import prinofen.DataStep;

/**
 * Treats the output as logits; the target is one-hot.
 */
public class LossSoftmax implements Loss {

    @Override
    public void backward(Matrix actualOutput, Matrix targetOutput) throws Exception {
        Matrix probs = getSoftmaxProbs(actualOutput, 1.0d);
        for (int i = 0; i < probs.w.length; i++) {
            // Cross-entropy through softmax gives probs minus the one-hot target; e.g. probs 0.7,
            // 0.3 with target 0, 1 gives 0.7, -0.7. It assigns dw rather than adding to it.
            actualOutput.dw[i] = probs.w[i] - targetOutput.w[i];
        }
    }

    @Override
    public double measure(Matrix actualOutput, Matrix targetOutput) throws Exception {
        Matrix probs = getSoftmaxProbs(actualOutput, 1.0d);
        // Natural log; a zero probability gives infinity.
        return -Math.log(probs.w[targetIndex(targetOutput)]);
    }

    /**
     * For each sequence, the perplexity (2 to the mean of -log2 of the target's probability) of
     * its steps that have a target; returns the median over the sequences.
     */
    public static double calculateMedianPerplexity(Model model, List<DataSequence> sequences) throws Exception {
        List<Double> perplexities = new ArrayList<Double>();
        for (DataSequence seq : sequences) {
            double sum = 0;
            int count = 0;
            // Each sequence starts from cleared state and a graph that records nothing.
            model.resetState();
            Graph g = new Graph(false);
            for (DataStep step : seq.steps) {
                Matrix output = model.forward(step.input, g);
                if (step.targetOutput != null) {
                    Matrix probs = getSoftmaxProbs(output, 1.0d);
                    // Dividing by ln 2 gives bits, matching the base-2 power below.
                    sum += -Math.log(probs.w[targetIndex(step.targetOutput)]) / Math.log(2);
                    count++;
                }
            }
            // Sequences without targets are left out of the median.
            if (count > 0) {
                perplexities.add(Math.pow(2, sum / count));
            }
        }
        model.resetState();
        if (perplexities.isEmpty()) {
            return Double.NaN;
        }
        Collections.sort(perplexities);
        int mid = perplexities.size() / 2;
        if (perplexities.size() % 2 == 1) {
            return perplexities.get(mid);
        }
        // Even count: mean of the two middle values, e.g. 2, 3, 5, 8 gives 4.
        return (perplexities.get(mid - 1) + perplexities.get(mid)) / 2;
    }

    public static Matrix getSoftmaxProbs(Matrix logits, double temperature) {
        Matrix result = new Matrix(logits.rows, logits.cols);
        double max = Double.NEGATIVE_INFINITY;
        for (double d : logits.w) {
            if (d > max) {
                max = d;
            }
        }
        double sum = 0;
        for (int i = 0; i < logits.w.length; i++) {
            // Subtracting the largest logit keeps exp from overflowing without changing the
            // ratios; temperature above 1 flattens, below 1 sharpens.
            result.w[i] = Math.exp((logits.w[i] - max) / temperature);
            sum += result.w[i];
        }
        for (int i = 0; i < result.w.length; i++) {
            result.w[i] /= sum;
        }
        return result;
    }

    private static int targetIndex(Matrix targetOutput) throws Exception {
        for (int i = 0; i < targetOutput.w.length; i++) {
            // Exact comparison: the first entry equal to 1.0 is the class.
            if (targetOutput.w[i] == 1.0d) {
                return i;
            }
        }
        throw new Exception("target has no entry equal to 1");
    }

}
