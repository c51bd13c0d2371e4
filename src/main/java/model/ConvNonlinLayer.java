/*
 * Applies one Nonlinearity through the Graph to every depth slice of the input, building a new
 * tensor of the same width, height and depth. It has no weights or state, so it saves and loads
 * nothing and a clone shares the same Nonlinearity object.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

import oblero.Nonlinearity;

public class ConvNonlinLayer
    implements TensorLayer {

    private Nonlinearity nonlin;

    public ConvNonlinLayer(Nonlinearity nonlin) {
        this.nonlin = nonlin;
    }

    @Override
    public Tensor forward(Tensor t, Graph g)
        throws Exception {

        Tensor toReturn = new Tensor(t.getWidth(), t.getHeight(), t.getDepth());

        for (int i = 0; i < t.getDepth(); i++) {
            toReturn.setMatrixAt(i, g.nonlin(nonlin, t.getMatrixAt(i)));
        }

        return toReturn;
    }

    @Override
    public void resetState() {
        // Nothing to reset
    }

    /**
     * Returns null rather than an empty list; ConvNet.getParameters skips null.
     */
    @Override
    public List<Matrix> getParameters() {
        // No params
        return null;
    }

    @Override
    public TensorLayer clone()
    {
        return new ConvNonlinLayer(nonlin);
    }

    @Override
    public void saveState(DataOutputStream fos)
        throws Exception {

        // Nothing saved
    }

    @Override
    public void loadState(DataInputStream fis)
        throws Exception {

        // Nothing to load
    }
}
