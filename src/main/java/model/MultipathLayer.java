/*
 * Runs several independent layers on the same input in parallel, one thread per path, and returns
 * the sum of their outputs. Each path records backprop steps in its own Graph carrying the
 * caller's backprop flag; after each thread is joined, its steps are appended to the caller's
 * graph in path order, and the outputs are then added on the caller's graph.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import matrix.Matrix;

import oblero.ReLuUnit;

public class MultipathLayer implements Model {

	/**
	 * Must hold at least one path; forward reads allOutputs[0], which fails when there are zero
	 * paths.
	 */
	private Model[] layers;
	
	public MultipathLayer(int inputDimension, int outputDimension, boolean recurrent, int paths, double initParamsStdDev, Random rng){
		
		this.layers = new Model[paths];
		
		for(int i = 0; i < paths; i++){
			if(recurrent){
				layers[i] = new LstmLayer(inputDimension, outputDimension, initParamsStdDev, rng);
			} else {
				layers[i] = new FeedForwardLayer(inputDimension, outputDimension, new ReLuUnit(), initParamsStdDev, rng);
			}
		}
		
	}

	private class ForwarderThread implements Runnable{

		private Matrix m;
		private Graph g;
		public Matrix output;
		private int indx;
		
		public Exception e = null;
		
		public ForwarderThread(Matrix m, Graph g, int indx) throws Exception {
			
			this.m = m;
			// A separate Graph per thread keeps the paths from adding backprop steps to one shared
			// graph at the same time.
			this.g = new Graph(g.applyBackprop());
			this.indx = indx;
			
			this.e = null;
			
		}

		@Override
		public void run() {
			
			try{
				output = layers[indx].forward(m, g);
			} catch(Exception e){
				// The failure is stored and rethrown by forward on the calling thread, since run
				// cannot throw checked exceptions.
				this.e = e;
			}
			
		}
		
	}
	
	@Override
	public Matrix forward(Matrix input, Graph g) throws Exception {
		
		Matrix[] allOutputs = new Matrix[layers.length];
		Thread[] ts = new Thread[layers.length];
		ForwarderThread[] fts = new ForwarderThread[layers.length];
		
		for(int i = 0; i < layers.length; i++){
			
			fts[i] = new ForwarderThread(input, g, i);
			ts[i] = new Thread(fts[i]);
			
		}
		for(int i = 0; i < layers.length; i++){
			ts[i].start();
		}
		
		for(int i = 0; i < layers.length; i++){
			
			try {
				ts[i].join();
				if(fts[i].e != null){
					throw fts[i].e;
				} else {
					// Joining before reading output and backprops makes the thread's writes
					// visible on this thread.
					g.addBackprops(fts[i].g.getBackprops());
					allOutputs[i] = fts[i].output;
				}
			} catch (Exception e) {
				throw e;
			}
			
		}
		
		Matrix finalOutput = allOutputs[0];
		
		for(int i = 1; i < allOutputs.length; i++){
			// Sums left to right: with three paths the result is (o0+o1)+o2.
			finalOutput = g.add(finalOutput, allOutputs[i]);
		}
		
		return finalOutput;
		
	}

	@Override
	public void resetState() {
		
		for(Model l: layers){
			l.resetState();
		}
		
	}

	@Override
	public List<Matrix> getParameters() {
		
		List<Matrix> toReturn = new ArrayList<Matrix>();
		
		for(Model l: layers){
			toReturn.addAll(l.getParameters());
		}
		
		return toReturn;
		
	}

	@Override
	public Model clone() {
		
		MultipathLayer clone = new MultipathLayer(1, 1, false, 1, 1.0, new Random());
		
		clone.layers = new Model[layers.length];
		for(int i = 0; i < layers.length; i++){
			// Each path is copied with its own clone method, replacing the single path the
			// constructor built.
			clone.layers[i] = layers[i].clone();
		}
		
		return clone;
		
	}
	
	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		
		for(Model l: layers){
			l.saveState(fos);
		}
		
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		
		for(int i = 0; i < layers.length; i++){
			// Paths load in the order saveState wrote them, so the path count and layer types must
			// match.
			layers[i].loadState(fis);
		}
		
	}
	
}
