/*
 * Checks the loss classes against hand-computed values: softmax cross-entropy and its gradient,
 * the binary cross-entropy gradient, median perplexity over a model's outputs, and the argmax
 * measure.
 */
package loss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import matrix.Matrix;
import model.FeedForwardLayer;
import oblero.LinearUnit;
import prinofen.DataSequence;
import prinofen.DataStep;

public class LossTest {

    /**
     * Builds a one-column matrix whose w is the given array itself.
     */
    private static Matrix column(double... values) {
        Matrix m = new Matrix(values.length);
        m.w = values;
        return m;
    }

    @Test
    public void softmaxMeasuresAndDifferentiatesTheTargetProbability() throws Exception {
        LossSoftmax loss = new LossSoftmax();
        Matrix logits = column(1, 2, 0);
        double sum = Math.exp(1) + Math.exp(2) + 1;
        // Softmax of (1, 2, 0) divides each exp by their sum, and the loss is minus the log of the
        // target's probability, here entry 0.
        assertEquals(-Math.log(Math.exp(1) / sum), loss.measure(logits, column(1, 0, 0)), 1e-12);
        loss.backward(logits, column(1, 0, 0));
        // The gradient left in dw is the softmax minus the one-hot target, so only entry 0 loses
        // 1.
        assertArrayEquals(new double[] { Math.exp(1) / sum - 1, Math.exp(2) / sum, 1 / sum }, logits.dw, 1e-12);
        assertThrows(Exception.class, () -> loss.measure(logits, column(0, 0, 0)));
    }

    @Test
    public void crossEntropyGradientPushesEachPredictionTowardItsTarget() throws Exception {
        Matrix actual = column(0.5, 0.25);
        // With a = (0.5, 0.25) and t = (0, 1), the formula gives 1 / 0.5 = 2 and -1 / 0.25 = -4.
        new LossCrossEntropy().backward(actual, column(0, 1));
        // d/da of -(t log a + (1 - t) log(1 - a)) is (1 - t) / (1 - a) - t / a
        assertArrayEquals(new double[] { 2, -4 }, actual.dw, 1e-12);
    }

    @Test
    public void medianPerplexityOfUniformOutputsIsTheClassCount() throws Exception {
        // Zero weights give equal logits, so each step has probability 1/4 for its target.
        FeedForwardLayer model = new FeedForwardLayer(2, 4, new LinearUnit(), 0.0, new Random(1));
        List<DataSequence> sequences = new ArrayList<DataSequence>();
        for (int i = 0; i < 3; i++) {
            DataSequence seq = new DataSequence();
            seq.steps.add(new DataStep(new double[] { 1, i }, new double[] { 0, 0, 1, 0 }));
            seq.steps.add(new DataStep(new double[] { i, 1 }, null));
            sequences.add(seq);
        }
        // A target probability of 1/4 gives a perplexity of 4 in every sequence, so the median is
        // 4 as well.
        assertEquals(4.0, LossSoftmax.calculateMedianPerplexity(model, sequences), 1e-9);
    }

    @Test
    public void argMaxComparesTheLargestEntriesAndHasNoGradient() throws Exception {
        LossArgMax loss = new LossArgMax();
        // The measure is 0 when the largest entries of output and target share an index (1 and 1
        // here) and 1 when they differ (0 against 1).
        assertEquals(0.0, loss.measure(column(0.1, 0.7, 0.2), column(0, 1, 0)), 0);
        assertEquals(1.0, loss.measure(column(0.8, 0.1, 0.2), column(0, 1, 0)), 0);
        assertThrows(Exception.class, () -> loss.backward(column(1), column(1)));
    }
}
