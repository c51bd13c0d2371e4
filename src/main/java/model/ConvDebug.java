/*
 * Passes its input tensor through unchanged. When forward is set, it prints each slice's values on
 * the forward pass. When the graph runs its backprop step, it prints each slice's gradients. When
 * crash is set, the process stops after either print.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

/**
 * This tensorlayer optionally prints the forward and backward input and optionally terminates the program on the first run.
 */
public class ConvDebug implements TensorLayer {
    
    private boolean crash = false;
    private boolean forward;

    public ConvDebug(boolean crash, boolean forward) {
        this.crash = crash;
        this.forward = forward;
    }
    
    @Override
    public Tensor forward(Tensor input, Graph g) throws Exception {
        if (forward) {
            for (int i = 0; i < input.getDepth(); i++) {
                System.out.println(input.getMatrixAt(i).toString() + "\n");
            }
            // Exiting here means the gradient printer below is never registered, so with both
            // flags set only values are printed.
            if (crash) {
                System.exit(0);
            }
        }
        if (g.applyBackprop()) {
            g.addBackprop(new Runnable() {
                @Override
                public void run() {
                    // This runs whether or not forward is set, so crash alone stops the process at
                    // the first backprop.
                    for (int i = 0; i < input.getDepth(); i++) {
                        System.out.println(input.getMatrixAt(i).dwToString() + "\n");
                    }
                    if (crash) {
                        System.exit(0);
                    }
                }
            });
        }
        return input;
    }

    @Override
    public void resetState() {}

    @Override
    public List<Matrix> getParameters() {
        return null;
    }
    
    @Override
    public TensorLayer clone() {
        return new ConvDebug(this.crash, this.forward);
    }

    /**
     * Neither flag is written, so saved state carries nothing for this layer.
     */
    @Override
    public void saveState(DataOutputStream fos) throws Exception {}

    @Override
    public void loadState(DataInputStream fis) throws Exception {}
    
}
