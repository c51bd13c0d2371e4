/*
 * Trains a text model, a stack of feed-forward, dropout and two LSTM layers, on voyager.txt and
 * samples text from it, with the first argument choosing the mode. The convert mode downloads each
 * URL listed in episodes.txt, strips the HTML tags and writes each page to voyager.txt followed by
 * a line of @@@. Otherwise main makes 15 calls to train, each building a fresh network, and logs
 * each returned loss, then prints 1000 generated characters. train and generate build the same
 * layer stack, so the weights in voyager.ser fit both.
 */
package zenneLio.lstmStuff.main;

import datasets.TextGenerationUnbroken;

import prinofen.DataSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import model.Dropout;
import model.FeedForwardLayer;
import model.LstmLayer;
import model.Model;
import model.NeuralNetwork;

import oblero.ReLuUnit;

import trainer.AMSGrad;
import trainer.Adam;
import trainer.GradientNoise;
import trainer.NewTrainer;

import util.FileIO;

public class TextLSTM {
	/**
	 * train reads this field rather than taking a parameter, so main must assign it before the
	 * first train call.
	 */
	private static NewTrainer trainer;
	
	/**
	 * Okay, args are weird in this one so:
     *     no args - basic AMSGrad, and train + generate
     *     "Adam"  - Adam Trainer, and train + generate
     *     "Generate" - generate only
     *     "convert" - download the pages listed in "episodes.txt" (a list of URLs, separated by newline, in the working directory) into "voyager.txt"
     */
	public static void main(String[] args) {
		if(args.length > 0 && args[0].equalsIgnoreCase("convert")) {
			try {
				BufferedWriter bw = new BufferedWriter(new FileWriter(new File("voyager.txt")));
				BufferedReader br = new BufferedReader(new FileReader("episodes.txt"));
				
				while(true) {
					String link = br.readLine();
					System.err.println(link == null?"Done.":link);
					if(link == null) {br.close();break;}
					URL url = new URL(link);
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					InputStream in = con.getInputStream();
					byte[] buffer = new byte[1024];
					ByteArrayOutputStream page = new ByteArrayOutputStream();
					// Reads until the end of the page; read waits for bytes that have not arrived yet.
					// The page is decoded once, whole, so no character is split between two reads.
					int read;
					while((read = in.read(buffer)) != -1) {
						page.write(buffer, 0, read);
					}
					in.close();
					// Decoded with the platform default charset.
					String allCode = page.toString();
					// Replaces each tag, or run of tags separated only by whitespace, with one
					// space: a<b> <i>c becomes a c.
					allCode = allCode.replaceAll("(?s)<[^>]*>(\\s*<[^>]*>)*", " ");
					bw.write(allCode);
					bw.newLine();
					// A line holding only @@@ follows each page, marking where one download ends
					// in voyager.txt.
					bw.write("@@@");
					bw.newLine();
				}
				
				bw.close();
			}catch(Exception e) {
				System.err.println("Error downloading episode transcripts: ");
				e.printStackTrace();
				System.exit(1);
			}
			System.exit(0);
		}
		
		// Default optimizer is AMSGrad wrapped in GradientNoise; the Adam argument replaces it
		// with plain Adam.
		trainer = new NewTrainer(new GradientNoise(new AMSGrad(0.99, 0.999,0.000001)));
		if(args.length > 0 && args[0].equalsIgnoreCase("Adam")) {
			trainer = new NewTrainer(new Adam(0.9, 0.999, 0.00001));
		}
		
		int counter = 0;
		double learningRate = 1e-3;
		double currLoss = Double.MAX_VALUE;
		boolean logging = true;
		
		BufferedWriter logWriter = null;
		
		try {
			logWriter = new BufferedWriter(new FileWriter(new File("train log.txt")));
		}catch(Exception e) {
			System.err.println("Error creating logger (disabling logging): ");
			e.printStackTrace();
			logging = false;
		}
		
		try {
			if(args.length > 0 && args[0].equalsIgnoreCase("Generate")) {
				System.out.println(generate(15000, new File("voyager.txt"), new Random(), 0.65));
				System.exit(0); //don't bother training if we are generating.
			}
		}catch(Exception e) {
			System.err.println("Error generating output: ");
			e.printStackTrace();
			System.exit(1);
		}
		
		for(int i = 0; i < 15; i++) {
			// counter always equals i here; each train call runs 2 epochs, so the printed total is
			// counter * 2, for example 6 after three calls.
			System.out.println(Integer.toString(counter) + " training iterations have passed (That's " + Integer.toString(counter * 2) + " epochs in total)");
			System.out.println("Time is: " + LocalDateTime.now().toString());
			
			try {
				currLoss = train(learningRate, 2, new File("voyager.txt"), new Random());
			}catch(Exception e) {
				// Only this exact message lowers the rate, 1e-3 to 1e-4 on the first match; on any
				// failure currLoss keeps its last value, Double.MAX_VALUE before any success, and
				// that value is logged.
				if(e.getMessage() != null && e.getMessage().equals("WARNING: invalid value for training loss. Try lowering learning rate.")) {
					learningRate /= 10;
				}
				e.printStackTrace();
			}
			
			if(logging) {
				try {
					// A newline goes before every value but the first, so the log holds one loss
					// per line with no trailing newline.
					if(counter != 0) {
						logWriter.newLine();
					}
					logWriter.write(Double.toString(currLoss));
					logWriter.flush();
				}catch(Exception e) {
					System.err.println("Error logging message: ");
					e.printStackTrace();
				}
			}
			
			counter++;
		}
		
		try {
			logWriter.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			System.out.println(generate(1000, new File("voyager.txt"), new Random(), 0.7));
		} catch (Exception e) {e.printStackTrace();}
		
		System.exit(0);
	}
	
	/**
	 * Rebuilds the dataset and a freshly initialised network on every call, hands the trainer the
	 * save path and whether voyager.ser exists, and returns the trainer's loss.
	 */
	public static double train(double learningRate, int epochs, File f, Random random) throws Exception {
		DataSet data = new TextGenerationUnbroken(f.getPath(), 15, 5000, 20000, random);
		System.gc();
		
		String savePath = "voyager.ser";
		// These are static, so they set report behaviour for every TextGenerationUnbroken
		// instance, including the one generate creates.
		TextGenerationUnbroken.reportPerplexity = false;
		TextGenerationUnbroken.reportSequenceLength = 100;

		Random rng = new Random();
		
		List<Model> layers = new ArrayList<>();
		layers.add(new FeedForwardLayer(data.inputDimension, 128, new ReLuUnit(), 0.08, rng));
		layers.add(new Dropout(0.10));
		layers.add(new LstmLayer(128, 150, 0.08, rng));
		layers.add(new Dropout(0.10));
		layers.add(new LstmLayer(150, 128, 0.08, rng));
		layers.add(new Dropout(0.10));
		layers.add(new FeedForwardLayer(128, data.outputDimension, data.getModelOutputUnitToUse(), 0.08, rng));
		
		NeuralNetwork lstm = new NeuralNetwork(layers);
		
		int reportEveryNthEpoch = 3;
		
		double loss = trainer.train(lstm, learningRate, epochs, data, reportEveryNthEpoch, savePath, new File(savePath).exists(), true, rng);
		
		return loss;
	}
	
	/**
	 * Builds the same layers as train in the same order and sizes, since the weights from
	 * voyager.ser are loaded into them. The dataset is rebuilt to supply the input and output
	 * dimensions and the generateText sampling.
	 */
	public static String generate(int stringLength, File f, Random random, double temperature) throws Exception {
		System.out.println(f.getPath());
		System.gc();
		
		String savePath = "voyager.ser";
		
		TextGenerationUnbroken data = new TextGenerationUnbroken(f.getPath(), 15, 5000, 20000, random);
		List<Model> layers = new ArrayList<>();
		layers.add(new FeedForwardLayer(data.inputDimension, 128, new ReLuUnit(), 0.08, random));
		layers.add(new Dropout(0.10));
		layers.add(new LstmLayer(128, 150, 0.08, random));
		layers.add(new Dropout(0.10));
		layers.add(new LstmLayer(150, 128, 0.08, random));
		layers.add(new Dropout(0.10));
		layers.add(new FeedForwardLayer(128, data.outputDimension, data.getModelOutputUnitToUse(), 0.08, random));
		
		NeuralNetwork lstm = new NeuralNetwork(layers);
		
		FileIO.loadNeuralNetwork(savePath, lstm);
		
		return data.generateText(lstm, stringLength, false, temperature, random);
	}
}
