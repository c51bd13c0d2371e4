/*
 * Zeroes randomly chosen entries of the input tensor in place during training and records them in
 * a mask of the same shape. A closure registered on the graph later uses that mask to zero the
 * matching gradients, so dropped entries pass nothing back. The input object itself is returned,
 * so the next layer sees the zeroed values.
 */
package model;

import pelnotec.Graph;

import edu.cornell.lassp.houle.RngPack.RanMT;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

/**
 * This tensorlayer randomly drops some number of pixels (weights) by setting them to 0 and ensuring they don't influence the backward pass either.
 */
public class ConvDropout implements TensorLayer {
    
    private double chance;
    private RanMT rng;

    public ConvDropout(double chance) {
        this.chance = chance;
        this.rng = new RanMT();
    }

    @Override
    public Tensor forward(final Tensor input, Graph g) throws Exception {
        // In this mask, 1.0 marks a zeroed entry, and the backward step tests only for that value.
        final Tensor dropouts = new Tensor(input.getWidth(), input.getHeight(), input.getDepth());
        // Values are dropped only while training; with backprop off the input passes unchanged.
        for (int i = 0; g.applyBackprop() && i < input.getWidth(); i++) {
            for (int j = 0; j < input.getHeight(); j++) {
                for (int k = 0; k < input.getDepth(); k++) {
                    // Each entry gets its own draw, and a larger chance drops more entries.
                    if (rng.raw() <= chance) {
                        input.getMatrixAt(k).setW(j, i, 0.0d);
                        dropouts.setValueAt(i, j, k, 1.0d);
                    }
                }
            }
        }
        if (g.applyBackprop()) {
            g.addBackprop(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < input.getWidth(); i++) {
                        for (int j = 0; j < input.getHeight(); j++) {
                            for (int k = 0; k < input.getDepth(); k++) {
                                if (dropouts.getValueAt(i, j, k) == 1.0d) {
                                    // This overwrites whatever gradient the later layer left at
                                    // this position.
                                    input.getMatrixAt(k).setDW(j, i, 0.0d);
                                }
                            }
                        }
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
        return new ConvDropout(chance);
    }

    /**
     * Only chance is saved; the generator is a fresh RanMT made on construction and on clone.
     */
    @Override
    public void saveState(DataOutputStream fos) throws Exception {
        fos.writeDouble(chance);
    }

    @Override
    public void loadState(DataInputStream fis) throws Exception {
        chance = fis.readDouble();
    }
    
}
