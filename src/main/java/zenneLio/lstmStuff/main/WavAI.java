/*
 * Trains a recurrent network on four WAV files to predict the next block of audio samples from the
 * current one, and can write generated audio to a new WAV file. The nested dataset cuts each file
 * into 500-sample blocks, rescales them from -1..1 to 0..1, and pairs each block as input with the
 * following block as target, grouped into sequences of at most 500 steps. main builds the network
 * and loads wav.dat when present. With first argument g it generates audio and exits; otherwise it
 * trains 100 rounds of five epochs, saving the weights after each round.
 */
package zenneLio.lstmStuff.main;

import pelnotec.Graph;

import prinofen.DataSequence;
import prinofen.DataSet;
import prinofen.DataStep;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import loss.LossSumOfSquares;

import matrix.Matrix;

import model.FeedForwardLayer;
import model.LstmLayer;
import model.Model;
import model.NeuralNetwork;

import oblero.LinearUnit;
import oblero.Nonlinearity;
import oblero.ReLuUnit;

import trainer.NewTrainer;
import trainer.RMSProp;

import util.FileIO;

public class WavAI {
	public static void main(String[] args) {
		try {
			String savefile = "wav.dat";
			
			String[] audioFiles = new String[] {
				"1.wav",
				"2.wav",
				"3.wav",
				"4.wav"
			};
			WavFile[] wavFiles = new WavFile[audioFiles.length];
			for(int i = 0; i < wavFiles.length; i++) {
				wavFiles[i] = WavFile.openWavFile(new File(audioFiles[i]));
			}
			System.out.println("Loaded files");
			
			// Both sizes are 500: each step carries 500 samples and each sequence at most 500
			// steps.
			WavDataset dataset = new WavDataset(500, 500, wavFiles);
			// The dataset has read every frame, so the files are closed.
			for(WavFile wavFile : wavFiles) {
				wavFile.close();
			}
			System.out.println("Loaded dataset");
			
			//Build a neural network
			Random rng = new Random();
			List<Model> networkLayers = new ArrayList <>();
			
			networkLayers.add(new FeedForwardLayer(dataset.inputDimension, 256, new ReLuUnit(), 0.08, rng));
			networkLayers.add(new LstmLayer(256, 256, 0.08, rng));
			networkLayers.add(new LstmLayer(256, 500, .08, rng));
			networkLayers.add(new FeedForwardLayer(500, dataset.outputDimension, new ReLuUnit(), 0.08,rng));
			
			NeuralNetwork net = new NeuralNetwork(networkLayers);
			
			if(new File(savefile).exists()) {
				FileIO.loadNeuralNetwork(savefile, net);
			}
			
			if(args.length != 0 && args[0].equals("g")) {
				System.out.println("Generating");
				dataset.generate("generated_wav.wav", net, 60, rng);
				System.out.println("Done.");
				System.exit(0);
			}
			
			NewTrainer trainer = new NewTrainer(new RMSProp(0.99, 3.0, 1e-8));
			
			int iterations = 100;
			int epochs = 5;
			for(int i = 0; i < iterations; i++) {
				System.out.println("Iteration " + Integer.toString(i+1) + "/" + Integer.toString(iterations));
				trainer.train(net, 0.001, epochs, dataset, 4, savefile, false, false,rng);
				FileIO.saveNeuralNetwork(savefile, net);
			}
				
			System.out.println("Done.");
		}catch(Exception e) {
			System.err.println("Error: ");
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	private static class WavDataset extends DataSet {
		private int samplesPerInput;
		
		public WavDataset(int maxSequenceLength, int samplesPerInput, WavFile... wavs) throws Exception {
			this.samplesPerInput = samplesPerInput;
			
			inputDimension = samplesPerInput;
			outputDimension = samplesPerInput;
			
			training = new ArrayList<>();
			lossTraining = new LossSumOfSquares();
			lossReporting = new LossSumOfSquares();
			
			for(int o = 0; o < wavs.length; o++){
				WavFile wav = wavs[o];
				// For a file of 1,000,000 frames this is 2000 blocks; one is read before the loop
				// and 1999 inside it, giving 1999 input and target steps.
				int sequenceNum = (int) (wav.getNumFrames() / samplesPerInput); //technically you are dropping the last few samples but whatever
				double[] sampleBuffer = new double[samplesPerInput];
				double[] nextSampleBuffer = new double[samplesPerInput];
				List<DataStep> currentSequence = new ArrayList<>();
				
				wav.readFrames(sampleBuffer, samplesPerInput);
				for(int j = 0; j < sampleBuffer.length; j++) {
					// Shifts samples from -1..1 into 0..1: -1 becomes 0, 0 becomes 0.5 and 1 stays
					// 1.
					sampleBuffer[j] = (sampleBuffer[j] + 1) /2;
				}
				
				for(int i = 0; i < sequenceNum - 1; i++) {
					wav.readFrames(nextSampleBuffer, samplesPerInput);
					for(int j = 0; j < nextSampleBuffer.length; j++) {
						nextSampleBuffer[j] = (nextSampleBuffer[j] + 1) / 2;
					}
					
					// A full sequence is flushed before the next step is added, so 1999 steps give
					// three sequences of 500 and a tail of 499.
					if(currentSequence.size() >= maxSequenceLength) {
						//write current one out and reset
						training.add(new DataSequence(currentSequence));
						currentSequence = new ArrayList<>();
					}
					//so we aren't constantly referencing same array
					double[] inputSamples = new double[samplesPerInput];
					System.arraycopy(sampleBuffer, 0, inputSamples, 0, samplesPerInput);
					double[] targetSamples = new double[samplesPerInput];
					System.arraycopy(nextSampleBuffer, 0, targetSamples, 0, samplesPerInput);
					
					currentSequence.add(new DataStep(
						inputSamples,
						targetSamples
					));
					// The target block becomes the next step's input, so each block is a target
					// once and then an input.
					System.arraycopy(nextSampleBuffer, 0, sampleBuffer, 0, samplesPerInput);
				}
				// The tail is kept only above 500 / 4 = 125 steps, so a 499-step tail stays and a
				// 100-step one is dropped.
				if(currentSequence.size() > maxSequenceLength / 4) { //only take the last if it is long enough.
					training.add(new DataSequence(currentSequence));
				}
				System.out.println("Processed " + Integer.toString(o+1) +"/" + Integer.toString(wavs.length));
			}
			
			System.out.println("Num sequences: " + Integer.toString(training.size()));
		}
		
		@Override
		public void DisplayReport(Model model, Random rng) throws Exception {
			System.out.println("a");
		}
		
		/**
		 * Not consulted by main, which gives the last layer a ReLU unit itself.
		 */
		@Override
		public Nonlinearity getModelOutputUnitToUse() {
			return new LinearUnit();
		}
		
		/**
		 * Needs a stored sequence with more than 5 steps, because nextInt(size - 5) requires a
		 * positive bound; the start index leaves room for steps randomStep to randomStep + 5.
		 */
		public void generate(String wavFileName, NeuralNetwork net, int length, Random rng) throws Exception {
			int randomSeq = rng.nextInt(training.size());
			int randomStep = rng.nextInt(training.get(randomSeq).steps.size() - 5);
			WavFile wav = WavFile.newWavFile(new File(wavFileName), 1, length * 8_000, 16, 8_000);
			Graph g = new Graph(false);
			// Clears recurrent state so nothing from earlier forward passes carries into
			// generation; it is cleared again once writing ends.
			net.resetState();
			
			//seed LSTM with a few inputs
			for(int i = 0; i < 5; i++) {
				// The five seed steps build up recurrent state; their own inputs, mapped back to
				// -1..1, are written out rather than the network's outputs.
				Matrix buffer = training.get(randomSeq).steps.get(randomStep + i).input;
				net.forward(buffer, g);
				double[] samples = new double[buffer.w.length];
				for(int j = 0; j < samples.length; j++) {
					samples[j] = ((buffer.w[j] * 2) - 1);
				}
				wav.writeFrames(samples, samples.length);
			}
			
			Matrix buffer = training.get(randomSeq).steps.get(randomStep + 5).input;
			// With length 60 this is 480000 / 500 = 960 generated blocks.
			for(int i = 0; i < (length * 8_000) / samplesPerInput; i++) {
				Matrix out = net.forward(buffer, g);
				double[] samples = new double[out.w.length];
				for(int j = 0; j < samples.length; j++) {
					// An exact 0, which the final ReLU gives for any negative value, becomes 0.5,
					// the rescaled value of silence; the change is made in out.w, so the fed-back
					// clone carries it too.
					if(out.w[j] == 0) {out.w[j] = 0.5;}
					samples[j] = ((out.w[j] * 2) - 1);
				}
				wav.writeFrames(samples, samples.length);
				buffer = out.clone();
			}
			
			net.resetState();
			wav.close();
		}
	}
}
