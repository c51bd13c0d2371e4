/*
 * Tests the optimizers, gradient noise and NewTrainer on a tiny linear network. An optimizer reads
 * the gradient left in dw, moves the weights against it and leaves dw at zero. NewTrainer runs a
 * DataSet through the network and returns a loss that should fall as it learns.
 */
package trainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Random;

import org.junit.Test;

import loss.LossSumOfSquares;
import matrix.Matrix;
import model.FeedForwardLayer;
import model.Model;
import model.NeuralNetwork;
import oblero.LinearUnit;
import oblero.Nonlinearity;
import prinofen.DataSequence;
import prinofen.DataSet;
import prinofen.DataStep;

public class TrainerTest {

    /**
     * A 2-input, 1-output linear layer from a fixed seed, so every call gives the same start; t =
     * 1 puts the optimizers at their first step.
     */
    private static NeuralNetwork oneLayer() {
        NeuralNetwork net = new NeuralNetwork();
        net.addLayer(new FeedForwardLayer(2, 1, new LinearUnit(), 1.0, new Random(1)));
        net.t = 1;
        return net;
    }

    @Test
    public void optimizersStepAgainstTheGradient() throws Exception {
        for (TrainingMethod method : new TrainingMethod[] { new Adam(), new AMSGrad(), new RMSProp(0.9, 5.0, 1e-8) }) {
            NeuralNetwork net = oneLayer();
            Matrix weights = net.getParameters().get(0);
            double[] before = weights.w.clone();
            // Opposite signs check the direction for each weight: a positive gradient must lower
            // it and a negative one must raise it.
            weights.dw[0] = 0.5;
            weights.dw[1] = -2.0;
            method.updateParameters(net, 0.01, 1);
            assertTrue(method.getClass().getSimpleName(), weights.w[0] < before[0]);
            assertTrue(method.getClass().getSimpleName(), weights.w[1] > before[1]);
            assertEquals(0, weights.dw[0], 0);
        }
        // Decay 0 makes the cache the squared gradient, so the clipped step is rate * clip / |dw|.
        NeuralNetwork net = oneLayer();
        Matrix weights = net.getParameters().get(0);
        double before = weights.w[0];
        weights.dw[0] = 10;
        new RMSProp(0.0, 1.0, 0.0).updateParameters(net, 0.5, 1);
        // The cache is 100, so the clipped gradient 1 over sqrt(100) times the rate 0.5 gives
        // 0.05.
        assertEquals(before - 0.05, weights.w[0], 1e-12);
        // At t = 1 the bias-corrected decay is 0 as well, so a gradient under the clip moves the
        // weight by the learning rate, not by 1 / sqrt(1 - 0.999) times that.
        net = oneLayer();
        weights = net.getParameters().get(0);
        before = weights.w[0];
        weights.dw[0] = 0.5;
        new RMSProp(0.999, 5.0, 1e-8).updateParameters(net, 0.01, 1);
        // 0.5 over sqrt(0.25) is 1, so the step is exactly the rate of 0.01.
        assertEquals(before - 0.01, weights.w[0], 1e-6);
    }

    @Test
    public void gradientNoiseIsCentredOnZero() throws Exception {
        NeuralNetwork net = new NeuralNetwork();
        net.addLayer(new FeedForwardLayer(100, 100, new LinearUnit(), 0.0, new Random(1)));
        net.t = 1;
        // Plain SGD moves each zero weight by minus its noise, so the weights' mean is the noise's.
        new GradientNoise(new BasicSGD()).updateParameters(net, 1.0, 1);
        double sum = 0;
        for (double w : net.getParameters().get(0).w) {
            sum += w;
        }
        // The mean of 10000 entries must lie within 0.05 of zero, and w[0] being nonzero shows
        // that noise was added at all.
        assertEquals(0, sum / 10000, 0.05);
        assertTrue(net.getParameters().get(0).w[0] != 0);
    }

    private static DataSet dataSet(double target) {
        DataSet data = new DataSet() {
            @Override
            public void DisplayReport(Model model, Random rng) {
            }

            @Override
            public Nonlinearity getModelOutputUnitToUse() {
                return new LinearUnit();
            }
        };
        data.inputDimension = 2;
        data.outputDimension = 1;
        data.lossTraining = new LossSumOfSquares();
        data.lossReporting = new LossSumOfSquares();
        data.training = new ArrayList<DataSequence>();
        // The first sequence stays empty; the second has one scored step and one step with a null
        // target.
        data.training.add(new DataSequence());
        data.training.add(new DataSequence());
        data.training.get(1).steps.add(new DataStep(new double[] { 1, 0.5 }, new double[] { target }));
        data.training.get(1).steps.add(new DataStep(new double[] { 0.2, 1 }, null));
        return data;
    }

    @Test
    public void trainerSkipsEmptySequencesAndRejectsAnInvalidLoss() throws Exception {
        NeuralNetwork net = oneLayer();
        net.t = 0;
        NewTrainer trainer = new NewTrainer(new Adam());
        double first = trainer.train(net, 0.05, 1, dataSet(3), 0, "unused", false, false, new Random(1));
        double last = trainer.train(net, 0.05, 20, dataSet(3), 0, "unused", false, false, new Random(1));
        // The two calls, given 1 and 20, bring t from 0 to 21.
        assertEquals(21, net.t);
        assertTrue(last < first);

        Exception e = assertThrows(Exception.class,
                () -> trainer.train(oneLayer(), 0.05, 1, dataSet(Double.NaN), 0, "unused", false, false, new Random(1)));
        assertEquals("WARNING: invalid value for training loss. Try lowering learning rate.", e.getMessage());
    }
}
