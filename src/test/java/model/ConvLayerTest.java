/*
 * Tests the convolutional, pooling, dropout, flatten and deconvolution layers against each other,
 * against hand-traced values, and against finite differences through GradientCheck. A forward pass
 * builds a Graph. Setting dw on the outputs and calling backward then fills the dw of the inputs
 * and parameters, which the tests compare.
 */
package model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

import matrix.Matrix;
import matrix.Tensor;
import pelnotec.GradientCheck;
import pelnotec.Graph;

public class ConvLayerTest {

    /**
     * Joins a tensor's depth slices with a parameter list, so one gradient check covers both the
     * input and the weights.
     */
    private static List<Matrix> with(Tensor t, List<Matrix> more) {
        List<Matrix> result = new ArrayList<Matrix>(Arrays.asList(t.getMatrices()));
        result.addAll(more);
        return result;
    }

    @Test
    public void singleAndMultiThreadedPassesAgree() throws Exception {
        ConvLayer single = new ConvLayer(7, 6, 2, 3, 3, 3, 2, 1, 0.5, new Random(3));
        ConvLayer multi = new ConvLayer(7, 6, 2, 3, 3, 3, 2, 1, 0.5, new Random(3), true, 2);
        Tensor in1 = Tensor.rand(7, 6, 2, 1, new Random(4));
        Tensor in2 = in1.clone();
        Graph g1 = new Graph(true);
        Graph g2 = new Graph(true);
        Tensor out1 = single.forward(in1, g1);
        Tensor out2 = multi.forward(in2, g2);
        for (int i = 0; i < out1.getDepth(); i++) {
            assertArrayEquals(out1.getMatrixAt(i).w, out2.getMatrixAt(i).w, 1e-12);
            // A different gradient for each output channel (1, 2, 3, ...) makes any channel mix-up
            // show in the input and weight gradients.
            Arrays.fill(out1.getMatrixAt(i).dw, i + 1);
            Arrays.fill(out2.getMatrixAt(i).dw, i + 1);
        }
        g1.backward();
        g2.backward();
        for (int i = 0; i < in1.getDepth(); i++) {
            assertArrayEquals(in1.getMatrixAt(i).dw, in2.getMatrixAt(i).dw, 1e-12);
        }
        for (int i = 0; i < single.getParameters().size(); i++) {
            assertArrayEquals(single.getParameters().get(i).dw, multi.getParameters().get(i).dw, 1e-12);
        }
    }

    @Test
    public void strideAndPadGiveOutputSizeAndGradients() throws Exception {
        // (28 + 2*2 - 5) / 2 + 1 = 14
        assertEquals(14, new ConvLayer(28, 28, 1, 5, 5, 1, 2, 2, 0.1, new Random(1)).getOutWidth());
        // The same formula gives 3 for both sides here: (5 + 2 - 3) / 2 + 1 and (4 + 2 - 2) / 2 +
        // 1.
        ConvLayer conv = new ConvLayer(5, 4, 2, 3, 2, 2, 2, 1, 0.5, new Random(5));
        assertEquals(3, conv.getOutWidth());
        assertEquals(3, conv.getOutHeight());
        Tensor in = Tensor.rand(5, 4, 2, 1, new Random(6));
        GradientCheck.check(g -> Arrays.asList(conv.forward(in, g).getMatrices()), with(in, conv.getParameters()));
    }

    @Test
    public void poolPassesTheGradientToTheMaximumOnly() throws Exception {
        PoolLayer pool = new PoolLayer(4, 2, 1, 2, 2, 2);
        Tensor in = new Tensor(4, 2, 1);
        in.getMatrixAt(0).w = new double[] { 1, 5, 2, 0, 3, 4, 7, 6 };
        Graph g = new Graph(true);
        Tensor out = pool.forward(in, g);
        // The two windows hold maxima 5 at entry 1 and 7 at entry 6.
        assertArrayEquals(new double[] { 5, 7 }, out.getMatrixAt(0).w, 0);
        out.getMatrixAt(0).dw = new double[] { 10, 20 };
        g.backward();
        // Only the maxima receive gradient: 10 goes to entry 1 and 20 to entry 6, and every other
        // entry stays 0.
        assertArrayEquals(new double[] { 0, 10, 0, 0, 0, 0, 20, 0 }, in.getMatrixAt(0).dw, 0);

        // Overlapping windows: each adds its gradient to its own maximum, onto what is there.
        PoolLayer overlapping = new PoolLayer(3, 1, 1, 2, 1, 1);
        Tensor row = new Tensor(3, 1, 1);
        row.getMatrixAt(0).w = new double[] { 1, 2, 3 };
        row.getMatrixAt(0).dw = new double[] { 0.5, 0.5, 0.5 };
        Graph g2 = new Graph(true);
        overlapping.forward(row, g2).getMatrixAt(0).dw = new double[] { 1, 10 };
        g2.backward();
        // Windows (1, 2) and (2, 3) have their maxima at entries 1 and 2, so 0.5 + 1 = 1.5 and 0.5
        // + 10 = 10.5, while entry 0 keeps its 0.5.
        assertArrayEquals(new double[] { 0.5, 1.5, 10.5 }, row.getMatrixAt(0).dw, 0);
    }

    @Test
    public void theIdleWorkersOfAClonedLayerEnd() throws Exception {
        // This records the threads alive before the layer exists, so after removeAll only the
        // threads started since remain.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ConvLayer clone = (ConvLayer) new ConvLayer(4, 4, 1, 2, 2, 2, 1, 0, 0.5, new Random(1), true, 2).clone();
        clone.forward(Tensor.rand(4, 4, 1, 1, new Random(2)), new Graph(false));
        List<Thread> workers = new ArrayList<Thread>(Thread.getAllStackTraces().keySet());
        workers.removeAll(before);
        // Threads from the default executor factory are named pool-N-thread-M, so this keeps only
        // executor workers.
        workers.removeIf(t -> !t.getName().startsWith("pool-"));
        // Without this, a clone that started no workers would pass the loop below trivially.
        assertFalse(workers.isEmpty());
        for (Thread t : workers) {
            t.join(5000);
            assertFalse(t.getName(), t.isAlive());
        }
    }

    @Test
    public void dropoutLeavesValuesAloneWithBackpropOff() throws Exception {
        Tensor in = Tensor.rand(3, 2, 2, 1, new Random(7));
        // The copy is taken before forward, and exact equality then shows that forward changed
        // nothing with backprop off.
        Tensor copy = in.clone();
        new ConvDropout(1.0).forward(in, new Graph(false));
        for (int i = 0; i < in.getDepth(); i++) {
            assertArrayEquals(copy.getMatrixAt(i).w, in.getMatrixAt(i).w, 0);
        }
        Matrix m = Matrix.rand(5, 1, 1, new Random(8));
        double[] w = m.w.clone();
        new Dropout(1.0).forward(m, new Graph(false));
        assertArrayEquals(w, m.w, 0);
    }

    @Test
    public void aFailingPathThrowsItsError() {
        MultipathLayer layer = new MultipathLayer(3, 2, false, 1, 0.1, new Random(1));
        // The mismatch inside the path must reach the caller with its own message.
        Exception e = assertThrows(Exception.class, () -> layer.forward(new Matrix(4), new Graph(false)));
        assertEquals("matrix dimension mismatch", e.getMessage());
    }

    @Test
    public void flattenAndDeconvMapGradientsBackToTheirCells() throws Exception {
        ConvFlatten flatten = new ConvFlatten(2, 3, 2);
        Tensor in = Tensor.rand(2, 3, 2, 1, new Random(8));
        Graph g = new Graph(true);
        Matrix out = flatten.forward(in, g).getMatrixAt(0);
        for (int i = 0; i < out.dw.length; i++) {
            // Setting dw[i] = i makes each input cell's gradient equal to its flat index.
            out.dw[i] = i;
        }
        g.backward();
        // (x, y, z) lands at z*W*H + x*H + y
        assertEquals(in.getValueAt(1, 2, 1), out.w[11], 0);
        // Cell (1, 2, 1) maps to 1*6 + 1*3 + 2 = 11, and getDW takes (y, x), so slice 1 reads 11
        // at (2, 1). Cell (1, 1, 0) maps to 0 + 3 + 1 = 4.
        assertEquals(11, in.getMatrixAt(1).getDW(2, 1), 0);
        assertEquals(4, in.getMatrixAt(0).getDW(1, 1), 0);

        DeconvLayer deconv = new DeconvLayer(2, 3, 2, 1, 3, 3, 2, 1, 1, 0.5, new Random(9));
        Tensor small = Tensor.rand(3, 2, 1, 1, new Random(10));
        GradientCheck.check(g2 -> Arrays.asList(deconv.forward(small, g2).getMatrices()), with(small, deconv.getParameters()));
    }
}
