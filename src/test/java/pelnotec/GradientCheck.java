/*
 * Verifies backpropagation numerically. One pass with backprop records the analytic gradients,
 * then each input entry is nudged both ways and the projected output is measured again with
 * backprop off. Forward must rebuild the outputs from the current input values on every call and
 * keep their sizes, because the projection is sized from the first run.
 */
package pelnotec;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Random;

import matrix.Matrix;

/**
 * Compares the gradients that a Graph's backward pass leaves in the inputs' dw with central
 * finite differences of sum(output * projection), a fixed random projection.
 */
public class GradientCheck {

    public interface Forward {
        List<Matrix> run(Graph g) throws Exception;
    }

    public static void check(Forward f, List<Matrix> inputs) throws Exception {
        for (Matrix m : inputs) {
            // Clears dw first, so after backward it holds only this pass's gradient.
            java.util.Arrays.fill(m.dw, 0);
        }
        Random rng = new Random(7);
        Graph g = new Graph(true);
        List<Matrix> outputs = f.run(g);
        double[][] projection = new double[outputs.size()][];
        for (int o = 0; o < outputs.size(); o++) {
            projection[o] = new double[outputs.get(o).w.length];
            for (int i = 0; i < projection[o].length; i++) {
                projection[o][i] = rng.nextGaussian();
                // Seeding each output's dw with its projection makes backward yield the gradient
                // of sum(output * projection).
                outputs.get(o).dw[i] = projection[o][i];
            }
        }
        g.backward();
        double h = 1e-6;
        for (Matrix m : inputs) {
            for (int i = 0; i < m.w.length; i++) {
                double old = m.w[i];
                m.w[i] = old + h;
                double plus = project(f, projection);
                m.w[i] = old - h;
                double minus = project(f, projection);
                // Restoring the entry keeps every later difference taken at the original point.
                m.w[i] = old;
                assertEquals("gradient of entry " + i, (plus - minus) / (2 * h), m.dw[i], 1e-5);
            }
        }
    }

    private static double project(Forward f, double[][] projection) throws Exception {
        List<Matrix> outputs = f.run(new Graph(false));
        double sum = 0;
        for (int o = 0; o < outputs.size(); o++) {
            for (int i = 0; i < projection[o].length; i++) {
                sum += outputs.get(o).w[i] * projection[o][i];
            }
        }
        return sum;
    }
}
