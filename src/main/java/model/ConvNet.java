/*
 * Chains TensorLayers: forward feeds each layer's output tensor to the next in list order. When a
 * NeuralNetwork is attached and the last tensor has depth 1, that single slice goes through the
 * network and the resulting matrix is wrapped back into a depth-1 tensor. Parameters, reset,
 * clone, save and load all walk the layers in the same order and then the attached network. A
 * saved stream therefore loads only into a ConvNet already built with matching layers.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

public class ConvNet
    implements TensorLayer {

    private List<TensorLayer> layers;
    private NeuralNetwork fullyConnected;

    /**
     * Public counter that is copied by clone and written first by saveState; forward never reads
     * it.
     */
    public int t;

    public ConvNet() {
        this.layers = new ArrayList<TensorLayer>();
        fullyConnected = null;
        t = 0;
    }

    public ConvNet(List<TensorLayer> layers) {
        this.layers = layers;
        fullyConnected = null;
        t = 0;
    }

    @Override
    public Tensor forward(Tensor t, Graph g)
        throws Exception {

        // With no layers the input passes straight through, or straight to the attached network.
        Tensor prev = t;

        // Go in ordered sequence
        for (TensorLayer l : layers)
        {
            prev = l.forward(prev, g);
        }

        // If the last tensor has depth other than 1, the network is skipped and that tensor is
        // returned unchanged.
        if (fullyConnected != null && prev.getDepth() == 1)
        {
            Matrix out = fullyConnected.forward(prev.getMatrixAt(0), g);
            // Tensor takes width then height, so the network's column count becomes the width and
            // its row count the height.
            Tensor toReturn = new Tensor(out.cols, out.rows, 1);
            toReturn.setMatrixAt(0, out);
            return toReturn;
        }

        return prev;
    }

    public void addLayer(TensorLayer layer)
    {
        layers.add(layer);
    }

    public TensorLayer getLayer(int indx)
    {
        return layers.get(indx);
    }

    public int getLayerCount()
    {
        return layers.size();
    }

    /**
     * Returns the live list, so changes to it change the net.
     */
    public synchronized List<TensorLayer> getLayers()
    {
        return layers;
    }

    public void setFullyConnected(NeuralNetwork nn)
    {
        fullyConnected = nn;
    }

    public synchronized NeuralNetwork getFullyConnected()
    {
        return fullyConnected;
    }

    @Override
    public void resetState()
    {
        for (TensorLayer l : layers)
            l.resetState();

        if (fullyConnected != null) fullyConnected.resetState();
    }

    @Override
    public List<Matrix> getParameters()
    {
        List<Matrix> toReturn = new ArrayList<Matrix>();
        for (TensorLayer l : layers)
        {
            List<Matrix> params = l.getParameters();
            // Layers without weights may return null and are skipped.
            if (params != null) toReturn.addAll(params);
        }

        if (fullyConnected != null) toReturn.addAll(fullyConnected.getParameters());

        return toReturn;
    }

    @Override
    public TensorLayer clone()
    {
        ConvNet clone = new ConvNet();
        clone.t = t;
        // Copies both the layers and the network, so training the clone leaves this net untouched.
        clone.fullyConnected = fullyConnected != null ? (NeuralNetwork) fullyConnected.clone() : null;
        for (int i = 0; i < layers.size(); i++)
            clone.layers.add(layers.get(i).clone());

        return clone;
    }

    @Override
    public void saveState(DataOutputStream fos)
        throws Exception {

        fos.writeInt(t);
        for (TensorLayer tl : layers)
            tl.saveState(fos);

        fos.writeInt(fullyConnected != null ? 1 : 0);
        if (fullyConnected != null) fullyConnected.saveState(fos);
    }

    @Override
    public void loadState(DataInputStream fis)
        throws Exception {

        t = fis.readInt();
        for (TensorLayer tl : layers)
            tl.loadState(fis);

        // When the flag is 1, fullyConnected must already be set or this call throws.
        if (fis.readInt() == 1) fullyConnected.loadState(fis);
    }
}
