/*
 * One LSTM layer whose forward call advances hidden and cell state by one time step through the
 * graph. Each of four gates mixes the input and the previous hidden state with its own weights;
 * the new cell adds the retained old cell to gated new content, and the output is returned and
 * kept as the next hidden state. Callers reset state between sequences, as NewTrainer does.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import matrix.Matrix;

import oblero.SigmoidUnit;
import oblero.TanhUnit;

/**
 * LSTM cell. The hidden output and the cell carry over between forward calls until resetState.
 */
public class LstmLayer implements Model {

	/**
	 * Kept so clone can build a layer of the same shape.
	 */
	private int inputDimension;
	private int outputDimension;
	
	/**
	 * Per gate: input weights (outputDimension x inputDimension), recurrent weights
	 * (outputDimension x outputDimension) and a zero bias.
	 */
	private Matrix Wix, Wih, bi;
	private Matrix Wfx, Wfh, bf;
	private Matrix Wox, Woh, bo;
	private Matrix Wcx, Wch, bc;
	
	/**
	 * The previous step's graph results, so backward carries gradient into earlier steps of the
	 * same graph.
	 */
	private Matrix hiddenContent;
	private Matrix cellContent;
	
	private SigmoidUnit fInputGate = new SigmoidUnit();
	private SigmoidUnit fForgetGate = new SigmoidUnit();
	private SigmoidUnit fOutputGate = new SigmoidUnit();
	private TanhUnit fCellInput = new TanhUnit();
	private TanhUnit fCellOutput = new TanhUnit();
	
	public LstmLayer(int inputDimension, int outputDimension, double initParamsStdDev, Random rng){
		this.inputDimension = inputDimension;
		this.outputDimension = outputDimension;
		Wix = Matrix.rand(outputDimension, inputDimension, initParamsStdDev, rng);
		Wih = Matrix.rand(outputDimension, outputDimension, initParamsStdDev, rng);
		bi = new Matrix(outputDimension);
		Wfx = Matrix.rand(outputDimension, inputDimension, initParamsStdDev, rng);
		Wfh = Matrix.rand(outputDimension, outputDimension, initParamsStdDev, rng);
		bf = new Matrix(outputDimension);
		Wox = Matrix.rand(outputDimension, inputDimension, initParamsStdDev, rng);
		Woh = Matrix.rand(outputDimension, outputDimension, initParamsStdDev, rng);
		bo = new Matrix(outputDimension);
		Wcx = Matrix.rand(outputDimension, inputDimension, initParamsStdDev, rng);
		Wch = Matrix.rand(outputDimension, outputDimension, initParamsStdDev, rng);
		bc = new Matrix(outputDimension);
		resetState();
	}
	
	@Override
	public Matrix forward(Matrix input, Graph g) throws Exception {
		
		//input gate
		Matrix inputGate = g.nonlin(fInputGate, g.add(g.add(g.mul(Wix, input), g.mul(Wih, hiddenContent)), bi));
		
		//forget gate
		Matrix forgetGate = g.nonlin(fForgetGate, g.add(g.add(g.mul(Wfx, input), g.mul(Wfh, hiddenContent)), bf));
		
		//output gate
		Matrix outputGate = g.nonlin(fOutputGate, g.add(g.add(g.mul(Wox, input), g.mul(Woh, hiddenContent)), bo));
		
		//write operation on cells
		Matrix cellInput = g.nonlin(fCellInput, g.add(g.add(g.mul(Wcx, input), g.mul(Wch, hiddenContent)), bc));
		
		//compute new cell activation
		Matrix retainCell = g.elmul(forgetGate, cellContent);
		Matrix writeCell = g.elmul(inputGate, cellInput);
		// Because the old cell enters by addition, gradient reaches it scaled only by the forget
		// gate.
		Matrix cellAct = g.add(retainCell, writeCell);
		
		//compute hidden state as gated, saturated cell activations
		Matrix output = g.elmul(outputGate, g.nonlin(fCellOutput, cellAct));
		
		//rollover activations for next iteration
		hiddenContent = output;
		// Set after the output is computed; the next call reads them as the previous step.
		cellContent = cellAct;
		
		return output;
	}

	@Override
	public void resetState() {
		// New zero matrices rather than zeroing the old ones, so a graph still holding the old
		// state keeps its values.
		hiddenContent = new Matrix(outputDimension);
		cellContent = new Matrix(outputDimension);
	}

	@Override
	public List<Matrix> getParameters() {
		List<Matrix> result = new ArrayList<Matrix>();
		result.add(Wix);
		result.add(Wih);
		result.add(bi);
		result.add(Wfx);
		result.add(Wfh);
		result.add(bf);
		result.add(Wox);
		result.add(Woh);
		result.add(bo);
		result.add(Wcx);
		result.add(Wch);
		result.add(bc);
		return result;
	}

	/**
	 * The weights are written in getParameters order, and loadState reads them in that order.
	 */
	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		for(Matrix m : getParameters()){
			m.save(fos);
		}
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		// load replaces each matrix's arrays in place, so the layer's fields keep pointing at the
		// loaded weights.
		for(Matrix m : getParameters()){
			m.load(fis);
		}
	}

	@Override
	public Model clone() {
		// Its random weights are overwritten below; its recurrent state starts cleared, not
		// copied.
		LstmLayer clone = new LstmLayer(inputDimension, outputDimension, 1.0, new Random());
		List<Matrix> params = getParameters();
		List<Matrix> cloneParams = clone.getParameters();
		for(int i = 0; i < params.size(); i++){
			Matrix p = params.get(i);
			Matrix c = cloneParams.get(i);
			c.w = p.w.clone();
			c.dw = p.dw.clone();
			c.stepCache = p.stepCache.clone();
		}
		return clone;
	}

}
