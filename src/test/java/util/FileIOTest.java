/*
 * Checks that a network written by FileIO.saveNeuralNetwork and read back by
 * FileIO.loadNeuralNetwork into a second network behaves exactly like the first. Both builders
 * take only a Random, so the loaded copy has the same layer shapes but different starting weights.
 * Any match after loading therefore comes from the file. The first test compares forward outputs
 * for a convolutional net and a feed-forward/LSTM stack. The second takes one optimizer step on
 * both the original and the loaded net and compares every weight.
 */
package util;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import matrix.Matrix;
import matrix.Tensor;
import model.ConvFlatten;
import model.ConvLayer;
import model.ConvNet;
import model.ConvNonlinLayer;
import model.FeedForwardLayer;
import model.LstmLayer;
import model.NeuralNetwork;
import model.PoolLayer;
import oblero.ReLuUnit;
import oblero.TanhUnit;
import pelnotec.Graph;
import trainer.Adam;

public class FileIOTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sizes chain through the stack: a 6x6x2 input becomes 4x4x2 after the 3x3 convolution, 2x2x2
     * after 2x2 pooling, and 8 values after flattening, which is the 8-wide input of the final
     * 3-output layer.
     */
    private static ConvNet convNet(Random rng) {
        ConvNet net = new ConvNet();
        net.addLayer(new ConvLayer(6, 6, 2, 3, 3, 2, 1, 0, 0.5, rng));
        net.addLayer(new ConvNonlinLayer(new ReLuUnit()));
        net.addLayer(new PoolLayer(4, 4, 2, 2, 2, 2));
        net.addLayer(new ConvFlatten(2, 2, 2));
        NeuralNetwork fc = new NeuralNetwork();
        fc.addLayer(new FeedForwardLayer(8, 3, new TanhUnit(), 0.5, rng));
        net.setFullyConnected(fc);
        return net;
    }

    /**
     * Widths run 3 → 4 → 5 → 4 → 2, so inputs must be 3x1 matrices.
     */
    private static NeuralNetwork lstmNet(Random rng) {
        NeuralNetwork net = new NeuralNetwork();
        net.addLayer(new FeedForwardLayer(3, 4, new ReLuUnit(), 0.5, rng));
        net.addLayer(new LstmLayer(4, 5, 0.5, rng));
        net.addLayer(new LstmLayer(5, 4, 0.5, rng));
        net.addLayer(new FeedForwardLayer(4, 2, new TanhUnit(), 0.5, rng));
        return net;
    }

    @Test
    public void savedNetsGiveTheSameOutputsAfterLoading() throws Exception {
        String path = new File(tmp.getRoot(), "conv.ser").getPath();
        ConvNet conv = convNet(new Random(1));
        FileIO.saveNeuralNetwork(path, conv);
        // Seed 2 differs from the saved net's seed 1, so equal outputs below can only come from
        // weights read from the file.
        ConvNet convLoaded = convNet(new Random(2));
        FileIO.loadNeuralNetwork(path, convLoaded);
        Tensor in = Tensor.rand(6, 6, 2, 1, new Random(3));
        // A tolerance of 0 demands bit-identical outputs.
        assertArrayEquals(conv.forward(in, new Graph(false)).getMatrixAt(0).w,
                convLoaded.forward(in, new Graph(false)).getMatrixAt(0).w, 0);

        path = new File(tmp.getRoot(), "lstm.ser").getPath();
        NeuralNetwork lstm = lstmNet(new Random(1));
        FileIO.saveNeuralNetwork(path, lstm);
        NeuralNetwork lstmLoaded = lstmNet(new Random(2));
        FileIO.loadNeuralNetwork(path, lstmLoaded);
        // The three inputs go through each net in the same order. If the nets carry anything from
        // one forward call to the next, that must match too.
        for (int step = 0; step < 3; step++) {
            Matrix x = Matrix.rand(3, 1, 1, new Random(step));
            assertArrayEquals(lstm.forward(x, new Graph(false)).w, lstmLoaded.forward(x, new Graph(false)).w, 0);
        }
    }

    /**
     * Fills every parameter's gradient with one value and applies a single Adam update at rate
     * 0.01. It then advances t, the same way each step in this test moves it on.
     */
    private static void stepWithGradient(NeuralNetwork net, double grad) throws Exception {
        for (Matrix m : net.getParameters()) {
            Arrays.fill(m.dw, grad);
        }
        new Adam().updateParameters(net, 0.01, 1);
        net.t++;
    }

    @Test
    public void aLoadedNetTakesTheSameNextOptimizerStep() throws Exception {
        String path = new File(tmp.getRoot(), "trained.ser").getPath();
        NeuralNetwork net = lstmNet(new Random(1));
        // t starts at 1 before the first step; the loaded net must end up with whatever t and
        // optimizer-related values the saved one holds.
        net.t = 1;
        stepWithGradient(net, 0.5);
        FileIO.saveNeuralNetwork(path, net);
        NeuralNetwork loaded = lstmNet(new Random(2));
        FileIO.loadNeuralNetwork(path, loaded);
        // Both nets take the same -0.2 step from their own current state; each step builds a fresh
        // Adam, so only what the nets themselves hold can differ.
        stepWithGradient(net, -0.2);
        stepWithGradient(loaded, -0.2);
        for (int i = 0; i < net.getParameters().size(); i++) {
            assertArrayEquals(net.getParameters().get(i).w, loaded.getParameters().get(i).w, 0);
        }
    }
}
