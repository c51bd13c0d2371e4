/*
 * Checks Graph operations and an LSTM against finite differences, and checks the Graph's error
 * handling in backward and mul.
 */
package pelnotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Arrays;
import java.util.Random;

import matrix.Matrix;
import model.LstmLayer;
import oblero.SigmoidUnit;
import oblero.TanhUnit;

public class GraphTest {

    /**
     * JUnit 4 creates a new instance for each test, so every test draws from a fresh Random seeded
     * with 1.
     */
    private final Random rng = new Random(1);

    @Test
    public void operationGradientsMatchFiniteDifferences() throws Exception {
        Matrix a = Matrix.rand(3, 4, 1, rng);
        Matrix b = Matrix.rand(4, 2, 1, rng);
        Matrix c = Matrix.rand(3, 2, 1, rng);
        Matrix d = Matrix.rand(3, 2, 1, rng);
        // out = tanh(a b + c) .* sigmoid(d)
        GradientCheck.check(g -> Arrays.asList(
                g.elmul(g.nonlin(new TanhUnit(), g.add(g.mul(a, b), c)), g.nonlin(new SigmoidUnit(), d))),
                Arrays.asList(a, b, c, d));
    }

    @Test
    public void lstmGradientsThroughTimeMatchFiniteDifferences() throws Exception {
        LstmLayer lstm = new LstmLayer(3, 2, 0.5, rng);
        Matrix x1 = Matrix.rand(3, 1, 1, rng);
        Matrix x2 = Matrix.rand(3, 1, 1, rng);
        Matrix x3 = Matrix.rand(3, 1, 1, rng);
        GradientCheck.check(g -> {
            // Resetting on every run makes each finite-difference evaluation start from the same
            // LSTM state as the recorded pass.
            lstm.resetState();
            lstm.forward(x1, g);
            lstm.forward(x2, g);
            return Arrays.asList(lstm.forward(x3, g));
        }, lstm.getParameters());
        // Only the output at x3 is returned, so the gradients of x1 and x2 reach them through the
        // recurrent state alone.
        GradientCheck.check(g -> {
            lstm.resetState();
            lstm.forward(x1, g);
            lstm.forward(x2, g);
            return Arrays.asList(lstm.forward(x3, g));
        }, Arrays.asList(x1, x2));
    }

    @Test
    public void backwardRethrowsAStoredException() {
        Graph g = new Graph(true);
        Exception stored = new Exception("step failed");
        g.addBackprop(() -> g.setBackpropException(stored));
        // backward must throw the very exception that a step stored.
        assertEquals(stored, assertThrows(Exception.class, g::backward));
    }

    @Test
    public void mulRejectsMismatchedDimensions() {
        // Two 2x3 shapes don't chain either way round, because the inner sizes are 3 and 2.
        Exception e = assertThrows(Exception.class, () -> new Graph(false).mul(new Matrix(2, 3), new Matrix(2, 3)));
        assertEquals("matrix dimension mismatch", e.getMessage());
    }
}
