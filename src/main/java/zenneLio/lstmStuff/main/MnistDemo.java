/*
 * Trains a two-layer, fully connected network to classify 28 by 28 handwritten-digit images and
 * shows its progress in a small window. The nested dataset reads 10000 images and their labels
 * from two binary files into steps with pixel inputs and one-hot targets, and scores them with
 * softmax loss. main builds the network, restores weights from mnist.dat when that file exists,
 * then runs 50 rounds of five epochs each. After every round it draws a random training image,
 * enlarged ten times, labelled with the network's top digit and the round's loss.
 */
package zenneLio.lstmStuff.main;

import pelnotec.Graph;

import prinofen.DataSequence;
import prinofen.DataSet;
import prinofen.DataStep;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.JFrame;

import loss.LossSoftmax;

import model.FeedForwardLayer;
import model.Model;
import model.NeuralNetwork;

import oblero.Nonlinearity;
import oblero.SigmoidUnit;

import zenneLio.utils.math.ByteConverters;

import trainer.AMSGrad;
import trainer.NewTrainer;

import util.FileIO;

/**
 * Note: you'll unfortunately have to download the MNIST dataset 
 * from somewhere ;/
 */
public class MnistDemo {
	public static void main(String[] args) {
		try {
			MNISTDataset dataset = new MNISTDataset(
				new File("mnist-images.dat"),
				new File("mnist-labels.dat")
			);
			
			System.out.println("Dataset loaded\nInitalizing network");
			
			NeuralNetwork net = new NeuralNetwork();
			net.addLayer(new FeedForwardLayer(784, 25,  new SigmoidUnit(), .08, new Random()));
		
			System.out.println("Fully connected; 784 --> 25; Sigmoid;");
			net.addLayer(new FeedForwardLayer(25, 10, new SigmoidUnit(), .08, new Random()));
			System.out.println("Fully connected; 25 --> 10; Sigmoid;");
			System.out.println();
			String savefile = "mnist.dat";
			
			if(new File(savefile).exists()) {
				System.out.println("Loading model from saved state");
				// The network is built first and passed in, so the layer sizes above must agree
				// with those of the saved state.
				FileIO.loadNeuralNetwork(savefile, net);
				System.out.println("Loaded");
			}
			
			System.out.println("Using optimizer \"AMSGrad\" and loss \"Softmax\""); 
			NewTrainer trainer = new NewTrainer(new AMSGrad(0.99,0.999,1e-8));
			
			System.out.println("Learning rate is 0.001");
		
			Thread.sleep(10000);
			
			int iters = 50;
			
			JFrame frame = new JFrame("a");
			frame.getContentPane().setLayout(null);
			frame.getContentPane().setPreferredSize(new Dimension(280, 280));
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame.setResizable(false);
			frame.pack();
			frame.setVisible(true);
			
			Random rng = new Random();
			Graph g = new Graph(false);
			BufferedImage displayImg = new BufferedImage(280, 280, BufferedImage.TYPE_INT_RGB);
			Graphics2D gr = (Graphics2D) displayImg.getGraphics();
			
			for(int i = 0; i < iters; i++) {
				System.out.println("Iteration " + Integer.toString(i+1) + "/" + Integer.toString(iters));
				frame.setTitle("Iteration " + Integer.toString(i+1) + "/" + Integer.toString(iters));
				double loss = trainer.train(net, 0.001, 5, dataset, 5, savefile, false, true, rng);
				
				// Reports after rounds i = 2, 4, 6 and so on, which are rounds 3, 5, 7 in the
				// printed count; i = 0 is skipped even though 0 % 2 is 0.
				if(i != 0 && i % 2 == 0) {
					dataset.DisplayReport(net, new Random());
				}
				// Gives an index from 0 to 3999 in the first sequence, which holds 5001 steps, so
				// the step always exists.
				int indx = rng.nextInt(4000);
				gr.drawImage(dataset.asImage(dataset.training.get(0).steps.get(indx).input.w), 0, 0, 280, 280, frame);
				double[] netPrediction = net.forward(dataset.training.get(0).steps.get(indx).input, g).w;
				int argmax = 0;
				double max = Double.NEGATIVE_INFINITY;
				// Picks the index of the largest output; the strict comparison keeps the lower
				// digit on ties, so outputs 0.2, 0.7, 0.7 give 1.
				for(int digit = 0; digit < 10; digit++) {
					if(netPrediction[digit] > max) {
						max = netPrediction[digit];
						argmax = digit;
					}
				}
				gr.setColor(Color.WHITE);
				gr.drawString(Integer.toString(argmax) + "   -   " + Double.toString(loss), 12, 265);
				
				frame.getContentPane().getGraphics().drawImage(displayImg, 0, 0, 280, 280, null);
			}
			
			Thread.sleep(5000);
			frame.setVisible(false);
			System.out.println("All done");
			System.exit(0);
		}catch(Exception e) {
			System.err.println("Error: ");
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Holds the images and labels as DataSteps, read in step so image i pairs with label i, with
	 * 784 pixel inputs in 0 to 1 and a ten-slot one-hot target.
	 */
	private static class MNISTDataset extends DataSet {
		public MNISTDataset(File images, File labels) throws Exception {
			training = new ArrayList<>();
			training.add(new DataSequence());
			lossTraining = new LossSoftmax();
			lossReporting = new LossSoftmax();
			
			FileInputStream fisImages = new FileInputStream(images);
			byte[] intBuffer = new byte[4];
			
			fisImages.read(intBuffer);
			// The first four bytes must decode to the expected constant, otherwise the streams
			// opened so far are closed and loading fails.
			if(ByteConverters.bytesToInt(intBuffer) != 2051) {
				fisImages.close();
				throw new Exception("Invalid magic no.");
			}
			fisImages.skip(4 * 3); //we don't care about num rows or no. so skip those
			
			FileInputStream fisLabels = new FileInputStream(labels);
			
			fisLabels.read(intBuffer);
			if(ByteConverters.bytesToInt(intBuffer) != 2049) {
				fisImages.close();
				fisLabels.close();
				throw new Exception("Invalid magic no.");
			}
			fisLabels.skip(4); //we don't care about number of label items so skip those
			
			// Exactly 10000 pairs are read whatever the headers say; past the end of a file read()
			// returns -1, which the mask turns into 255.
			for(int i = 0; i < 10000; i++) {
				double[] newInputVec = new double[28 * 28];
				for(int j = 0; j < 28 * 28; j++) {
					int col = fisImages.read() & 255;
					newInputVec[j] = col / 255.0;
				}
				
				int label = fisLabels.read() & 255;
				double[] newOutputVec = new double[10];
				newOutputVec[label] = 1;
				
				training.get(training.size() - 1).steps.add(new DataStep(newInputVec, newOutputVec));
				// The new sequence is opened only after step 5000 is added, so the first sequence
				// holds steps 0 to 5000 (5001 of them) and the second the other 4999.
				if(i != 0 && i % 5000 == 0) {
					System.out.println(Integer.toString(i) + "/" + 10000);
					training.add(new DataSequence());
				}
			}
			
			fisImages.close();
			fisLabels.close();
		}
		
		/**
		 * Maps pixel j to x = j % 28 and y = j / 28, so j = 30 lands at (2, 1); values must lie in
		 * 0 to 1, since Color rejects channels outside 0 to 255.
		 */
		public BufferedImage asImage(double[] arr) {
			BufferedImage newImage = new BufferedImage(28,28, BufferedImage.TYPE_INT_RGB);
			for(int j = 0; j < 28 * 28; j++) {
				int col = (int) (arr[j] * 255);
				newImage.setRGB(j % 28, j / 28, new Color(col, col, col).getRGB());
			}
			return newImage;
		}
		
		/**
		 * Prints the median perplexity of the model over every training sequence, both parts of
		 * the split included.
		 */
		@Override
		public void DisplayReport(Model model, Random rng) throws Exception {
			System.out.println("Median perplexity: " + Double.toString(
				LossSoftmax.calculateMedianPerplexity(model, training)
			));
		}

		@Override
		public Nonlinearity getModelOutputUnitToUse() {
			return new SigmoidUnit();
		}
	}
}
