/*
 * Trains a small convolution/deconvolution network to map 16x16 RGB images to 32x32 RGB images,
 * which it reads in pairs from an inputs and an outputs folder. main builds the dataset and
 * assembles the layer stack into a ConvNet. It restores the weights from the save file when one
 * exists, then either converts two folders with the net and exits, or trains and writes a sample
 * input, its output and each parameter matrix as PNG files. Both the conversion and the final
 * sample run inference through FaithfulDataSet.generate, and any exception ends in a stack trace
 * and exit code 1.
 */
package zenneLio.lstmStuff.main;

import pelnotec.Graph;

import prinofen.TensorDataSequence;
import prinofen.TensorDataSet;
import prinofen.TensorDataStep;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import loss.LossSumOfSquares;

import matrix.Matrix;
import matrix.Tensor;

import model.ConvDropout;
import model.ConvLayer;
import model.ConvNet;
import model.DeconvLayer;
import model.TensorLayer;

import oblero.Nonlinearity;
import oblero.ReLuUnit;

import trainer.AMSGrad;
import trainer.NewTrainer;

import util.CifarLoader;
import util.FileIO;

@SuppressWarnings("unused")
public class DeconvTest {
	public static void main(String[] args){
		try{
			// The folder must hold inputs and outputs subfolders; 64 caps how many image pairs
			// share one training sequence.
			FaithfulDataSet dataset = new FaithfulDataSet(new File("minceraft/"), 64);
			
			Random random = new Random();
			String savefile = "deconvTest.dat";
				
			List<TensorLayer> layers = new ArrayList<TensorLayer>();
			
			layers.add(new ConvLayer(16, 16, 3, 4, 4, 5, 2, 1, 0.08, random, true, 4));
			layers.add(new ConvDropout(0.1));
			layers.add(new DeconvLayer(2, 8, 8, 5, 5, 5, 5, 1, 2, 0.08, random, true, 4));
			layers.add(new ConvDropout(0.1));
			layers.add(new DeconvLayer(2, 16, 16, 5, 5, 5, 3, 1, 2, 0.08, random, true, 4));
			
			ConvNet net = new ConvNet(layers);
			
			// Weights are restored only when the save file exists; otherwise both conversion and
			// training start from the random weights set by the layer constructors.
			if(new File(savefile).exists()){
				FileIO.loadNeuralNetwork(savefile, net);
			}
			System.out.println("Neural network loaded");
			
			//test the converter
			if(args.length != 0){
				// Conversion runs only when the first argument equals this exact token, and it
				// exits before any training, so it uses whatever weights were just restored.
				if(args[0].equals("LOLXD")){
					dataset.convertAll(new File("C:\\Users\\someuser\\workspace\\LSTMStuff\\minceraft\\test\\blocks\\"), net);
					System.out.println("50%");
					dataset.convertAll(new File("C:\\Users\\someuser\\workspace\\LSTMStuff\\minceraft\\test\\items\\"), net);
					System.out.println("Done.");
					System.exit(0);
				}
			}
			
			NewTrainer trainer = new NewTrainer(new AMSGrad(0.9, 0.999, 0.0001));
			
			int iterations = 150;
			int epochs = 1;
			// Each of the 150 iterations is one trainConvNet call with one epoch; the model is
			// also saved at iterations 25, 50, 75, 100 and 125 (0 is skipped) and once more after
			// the loop.
			for(int i = 0; i < iterations; i++){
				System.err.println("Iteration " + Integer.toString(i) + "/" + Integer.toString(iterations));
				trainer.trainConvNet(net, 0.001, 1, dataset, epochs, savefile, false, false, random);
				if(i % 25 == 0 && i != 0){
					FileIO.saveNeuralNetwork(savefile, net);
					System.out.println("Model saved");
				}
			}
			
			System.out.println("Done training");
			FileIO.saveNeuralNetwork(savefile, net);
			System.out.println("Model saved");
			
			//manually write an image.
			TensorDataSequence randSeq = dataset.training.get(random.nextInt(dataset.training.size()));
			Tensor randTensor = randSeq.getDataStep(random.nextInt(randSeq.getSequenceLength())).input;
			BufferedImage img = CifarLoader.asImage(randTensor);
			BufferedImage res = CifarLoader.asImage(dataset.generate(randTensor, net));
			
			ImageIO.write(img, "png", new File("deconvTest_original.png"));
			ImageIO.write(res, "png", new File("deconvTest_output.png"));
			
			int cntr = 0;
			for(Matrix m : net.getParameters()){
				ImageIO.write(toGrayImage(m), "png", new File("weight"+Integer.toString(cntr)+".png"));
				cntr++;
			}
			
			System.exit(0);
		}catch(Exception e){
			System.err.println("Error: ");
			e.printStackTrace();
			System.exit(1);
		}
	}
	
/**
 * Width is cols and height is rows, with getW(row, col) going to pixel x=col, y=row; values are
 * clamped to 0..1 and scaled by 255 with truncation, so 0.5 gives gray 127 and -2 gives black.
 */
private static BufferedImage toGrayImage(Matrix m){
		
		BufferedImage bi = new BufferedImage(m.cols, m.rows, BufferedImage.TYPE_INT_RGB);
		
		for(int i = 0; i < bi.getHeight(); i++){
			for(int j = 0; j < bi.getWidth(); j++){
				double value = m.getW(i, j);
				
				if(value < 0) value = 0;
				if(value > 1) value = 1;
				
				bi.setRGB(j, i, new Color((int)(value*255), (int)(value*255), (int)(value*255)).getRGB());
			}
		}
		
		return bi;
	} 
	
	/**
	 * Pairs each 16x16 input with the same-named 32x32 image from outputs, scored with
	 * sum-of-squares loss for both training and reporting.
	 */
	private static class FaithfulDataSet extends TensorDataSet{
		public FaithfulDataSet(File folder, int maxImagesPerSequence) throws Exception{
			inputDimension = new TensorDimensions(16, 16, 3);
			outputDimension = new TensorDimensions(32, 32, 3);
			
			lossTraining = new LossSumOfSquares();
			lossReporting = new LossSumOfSquares();
			
			training = new ArrayList<TensorDataSequence>();
			training.add(new TensorDataSequence());
			
			List<BufferedImage> originals = new ArrayList<BufferedImage>();
			List<BufferedImage> faithful = new ArrayList<BufferedImage>();
			
			File inputs = new File(folder.getPath()+"/inputs");
			File outputs = new File(folder.getPath()+"/outputs");
			
			int cntr = 0;
			
			// A pair is kept only for a .png input of exactly 16x16 that has a same-named 32x32
			// file in outputs; originals and faithful are appended together, so their indices stay
			// aligned.
			for(File f : inputs.listFiles()){
				if(f.getName().endsWith(".png")){
					BufferedImage bi = ImageIO.read(f);
					if(bi.getWidth() == 16 && bi.getHeight() == 16){
						File outfile = new File(outputs.getPath()+"/"+f.getName());
						if(outfile.exists()){
							BufferedImage biOut = ImageIO.read(outfile);
							
							if(biOut.getWidth() == 32 && biOut.getHeight() == 32){
								originals.add(fixTransparency(bi));
								faithful.add(fixTransparency(biOut));
								cntr++;
							}
						}
					}
				}
			}
			
			System.out.println("Loaded " + Integer.toString(cntr) + " images");
			
			// With 130 pairs and 64 per sequence the split is 64, 64 and 2; with exactly 128 pairs
			// it is 64 and 64.
			for(int i = 0; i < originals.size(); i++){
				TensorDataStep step = new TensorDataStep(CifarLoader.asTensor(originals.get(i)), CifarLoader.asTensor(faithful.get(i)));
				training.get(training.size()-1).addDataStep(step);
				// Each sequence holds maxImagesPerSequence steps, the last one the rest. A new
				// sequence is opened after every full one unless no image is left for it.
				if((i+1) % maxImagesPerSequence == 0 && i+1 < originals.size()){
					training.add(new TensorDataSequence());
				}
			}
			
			System.out.println("Dataset loaded\r\n" + Integer.toString(training.size()) + " sequences");
		}
		
		/**
		 * Writes each 16x16 PNG's network output under the same name into a sibling folder named
		 * after the input path plus _out; the mkdir result is not checked.
		 */
		private void convertAll(File folder, ConvNet n) throws Exception{
			File outputFolder = new File(folder.getPath()+"_out/");
			outputFolder.mkdir();
			for(File f : folder.listFiles()){
				if(f.getName().endsWith(".png")){
					BufferedImage bi = ImageIO.read(f);
					if(bi.getWidth() == 16 && bi.getHeight() == 16){
						
						File outfile = new File(outputFolder.getPath()+"/"+f.getName());
						
						BufferedImage out = CifarLoader.asImage(generate(CifarLoader.asTensor(fixTransparency(bi)), n));
						ImageIO.write(out, "png", outfile);
					}
				}
			}
		}
		
		/**
		 * Draws the image over black into an opaque RGB copy, so transparent pixels become black;
		 * training and conversion both pass their images through here.
		 */
		private BufferedImage fixTransparency(BufferedImage in){
			BufferedImage toReturn = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics g = toReturn.getGraphics();
			g.drawImage(in, 0, 0, toReturn.getWidth(), toReturn.getHeight(), Color.BLACK, null);
			g.dispose();
			return toReturn;
		}
		
		/**
		 * Resets net state before and after the forward pass, so the call neither sees nor leaves
		 * state from other passes.
		 */
		public Tensor generate(Tensor t, ConvNet net) throws Exception{
			net.resetState();
			Graph g = new Graph(false);
			Tensor toReturn = net.forward(t, g);
			net.resetState();
			return toReturn;
		}

		@Override
		public void DisplayReport(ConvNet model, Random rng) throws Exception {
			System.err.println("a");
		}

		@Override
		public Nonlinearity getModelOutputUnitToUse() {
			return new ReLuUnit();
		}
		
	}
}
