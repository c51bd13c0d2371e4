/*
 * Runs deep Q-learning on the catch game. Each step stacks the four most recent 84x84 grayscale
 * frames into a tensor, and the convolutional net turns it into three action values. The agent
 * acts on the best one, or on a random action with probability epsilon, and appends the transition
 * to a sliding replay buffer. From the second episode on, every step trains on randomly sampled
 * consecutive pairs, with targets taken from a copy of the model that is refreshed once per
 * episode. Per-episode statistics go to scores.csv and every frame to training.mp4, while weights
 * and the completed-episode count are saved periodically.
 */
package zenneLio.lstmStuff.gameThingy;

import pelnotec.Graph;

import edu.cornell.lassp.houle.RngPack.RanMT;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.UIManager;

import loss.Loss;
import loss.LossSumOfSquares;

import matrix.Matrix;
import matrix.Tensor;

import model.ConvDropout;
import model.ConvFlatten;
import model.ConvLayer;
import model.ConvNet;
import model.ConvNonlinLayer;
import model.Dropout;
import model.FeedForwardLayer;
import model.Model;
import model.NeuralNetwork;
import model.TensorLayer;

import oblero.LinearUnit;
import oblero.ReLuUnit;

import zenneLio.lstmStuff.gui.NeuralNetworkDisplay;
import zenneLio.lstmStuff.gui.ResourceDisplay;
import zenneLio.lstmStuff.main.VideoEncoder;

import trainer.AMSGrad;
import trainer.GradientNoise;
import trainer.TrainingMethod;

import util.FileIO;

/*
 * This class plays, trains, and saves the AI on Catch.
 */
public class BreakoutAI implements Runnable {

	/*
	 * This class displays a certain index of the tensor as a neural network display.
	 */
	public static class ViewerLayer implements TensorLayer {

		/**
		 * Display that receives the selected feature maps; the same instance is shared with any
		 * clone of this layer.
		 */
		NeuralNetworkDisplay dp;
		/**
		 * Channel indices to show; only the first three are ever used, and an empty array shows
		 * nothing.
		 */
		int[] indices;
		private boolean showGradients;

		/**
		 * Copies the varargs into its own array, so the array passed in can be changed later
		 * without affecting this layer.
		 */
		public ViewerLayer(NeuralNetworkDisplay dp, boolean showGradients, int... indexes) {
			this.dp = dp;
			this.showGradients = showGradients;
			this.dp.setShowGradients(showGradients);

			indices = new int[indexes.length];
			for (int i = 0; i < indexes.length; i++)
				indices[i] = indexes[i];
		}

		@Override
		public Tensor forward(final Tensor input, Graph g) throws Exception {
			// With four or more indices, the first branch fires and the extra indices are ignored;
			// the three checks never overlap because lengths 1, 2 and 3+ are exclusive.
			if(!showGradients) {	//If needed: display feature graphs in forward pass.
				if(indices.length >= 3)
					dp.showFeatures(input.getMatrixAt(indices[0]), input.getMatrixAt(indices[1]), input.getMatrixAt(indices[2]));

				if(indices.length == 2)
					dp.showFeatures(input.getMatrixAt(indices[0]), input.getMatrixAt(indices[1]));

				if(indices.length == 1)
					dp.showFeatures(input.getMatrixAt(indices[0]));
			}

			// Only when the graph records backprop is a callback registered; it runs during the
			// graph's backward pass and shows the same captured input matrices at that time.
			if(showGradients && g.applyBackprop()) {	//If needed: display feature graphs in backwards pass.
				g.addBackprop(new Runnable() {
					@Override
					public void run() {
						if(indices.length >= 3)
							dp.showFeatures(input.getMatrixAt(indices[0]), input.getMatrixAt(indices[1]), input.getMatrixAt(indices[2]));

						if(indices.length == 2)
							dp.showFeatures(input.getMatrixAt(indices[0]), input.getMatrixAt(indices[1]));

						if(indices.length == 1)
							dp.showFeatures(input.getMatrixAt(indices[0]));
					}
				});
			}

			// Returning the very same tensor keeps this layer from altering values or gradients
			// flowing through the network.
			return input;	//This layer just returns its input.
		}

		public boolean isShowGradients() {
			return showGradients;
		}

		public void setShowGradients(boolean showGradients) {
			this.showGradients = showGradients;
			dp.setShowGradients(showGradients);
		}

		@Override
		public void resetState() {	}

		@Override
		public List<Matrix> getParameters() {
			// Returns null rather than an empty list to mean there are no trainable parameters.
			return null;
		}

		@Override
		public TensorLayer clone() {
			// The clone draws on the same display, so a copied network would update the same
			// window.
			return new ViewerLayer(dp, showGradients, indices);
		}

		@Override
		public void saveState(DataOutputStream fos) throws Exception {	}

		@Override
		public void loadState(DataInputStream fis) throws Exception {	}

	}

	private CatchGame game;

	/**
	 * The trained network; every action choice and gradient update goes through it.
	 */
	private ConvNet model;
	/**
	 * Fixed copy of the model used only for bootstrap values in train, so targets don't shift with
	 * each update; re-cloned at the start of run and after every episode.
	 */
	private ConvNet targetModel;

	private String savePath;
	private File replaySavePath;
	private double epsilon = 1.0;	//Random action probability.
	private boolean training = true;	//Enable or disable training.
	private TrainingMethod method;
	/**
	 * Persisted in the ".a" settings file and used as the input of the epsilon schedule.
	 */
	private int ts = 0;	//Training episodes that have been completed.
	private int maxPlays = 5;	//How many episodes to play maximum.
	private Loss lossToUse;
	private final int batchSize = 10;

	private static NeuralNetworkDisplay dp;
	private static NeuralNetworkDisplay dp2;
	private static NeuralNetworkDisplay dp3;

	/**
	 * Buffer slides left on each insert, so the newest frame is at the last index and unfilled
	 * slots are the leading nulls.
	 */
	private final int bufferSize = 400;	//Replay buffer capacity.
	private ReplayFrame[] replayBuffer;	//Used for the replay of moves.

	double spareA;
	double spareB;

	/**
	 * Loads saved weights and the episode count only if their files exist, so a first run starts
	 * from the model's initial weights with ts at 0.
	 */
	public BreakoutAI(ConvNet model, String savePath, String replaySavePath, double epsilon, TrainingMethod method) throws Exception {
		this.model = model;
		this.savePath = savePath;
		this.epsilon = epsilon;
		this.method = method;

		this.lossToUse = new LossSumOfSquares();

		if(new File(savePath).exists())
			FileIO.loadNeuralNetwork(savePath, model);

		this.replaySavePath = new File(replaySavePath);

		if(!this.replaySavePath.exists())
			this.replaySavePath.mkdirs();

		if(new File(savePath + ".a").exists())	//Is there a settings file?
			loadSettings();
	}

	//Load the completed training episodes.
	private void loadSettings() {
		// The settings file holds a single int; any read failure falls back to 0 episodes.
		try(DataInputStream dis = new DataInputStream(new FileInputStream(new File(savePath + ".a")))) {
			ts = dis.readInt();
		}catch(Exception e) {
			System.err.println("Error loading settings (using defaults): ");
			e.printStackTrace();

			ts = 0;
		}
	}

	//Save the completed training episodes.
	private void saveSettings() {
		// Overwrites the file each time, so it always holds just the latest count.
		try(DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(savePath + ".a")))) {
			dos.writeInt(ts);
		}catch(Exception e) {
			System.err.println("Error saving settings: ");
			e.printStackTrace();
		}
	}

	/**
	 * Must run before stopGame or any use of game; run calls it itself.
	 */
	public void startGame() {
		game = new CatchGame();

		game.create();
		game.init();

		game.renderNextFrame();
	}

	/**
	 * Throws a NullPointerException if startGame was never called.
	 */
	public void stopGame() {
		game.destroy();
		game = null;
	}

	@Override
	public void run() {
		model.resetState();

		targetModel = (ConvNet) model.clone();	//Clone the model into the target network.
		targetModel.resetState();

		startGame();
		game.renderNextFrame();

		BufferedImage t = null;

		// Four channels hold a frame history: slot 0 oldest, slot 3 newest.
		Tensor inBuffer = new Tensor(84, 84, 4);
		Matrix outBuffer = null;

		double previousScore = 0;

		replayBuffer = new ReplayFrame[bufferSize];

		// Graph without backprop, so action selection records nothing for gradients.
		Graph g = new Graph(false);

		RanMT random = new RanMT();

		int trainStepCounter = 0;

		// Sum and count of training losses in the current episode, giving the mean written to the
		// CSV.
		double nomLoss = 0;
		double denomLoss = 0;

		// In training, epsilon given to the constructor or setter is overridden here, so the first
		// episode is fully random; play mode keeps the epsilon it was given.
		if(training)
			epsilon = 1;

		try {
			// One encoder for the whole run, so all episodes end up back to back in one file.
			VideoEncoder enc = new VideoEncoder(new File("training.mp4"), 30, 84, 84, 4, "medium", 18, false);
			game.renderNextFrame();

			// Opened in append mode, so scores from earlier runs are kept.
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File("scores.csv"), true));

			for(int x = 0; x < maxPlays; x++) {
				int stillCount = 0;
				int rightCount = 0;
				int leftCount = 0;
				int stepCounter = 0;

				// Starting each episode with zeroed history; the warm-up frames then fill slots 1
				// to 3, so the first input holds them and only slot 0 is blank.
				inBuffer = new Tensor(84, 84, 4);	//Clear the data.

				// Each pass takes the current frame then advances the game, so after three passes
				// t must be re-read below to get the newest frame.
				for(int i = 0; i < 3; i++) {
					t = game.getCurrentFrame();

					game.renderNextFrame();

					Matrix t_m = grayscale(t);

					// Adds a value between 0 and 0.05 to each pixel, so noise only brightens.
					for(int j = 0; j < t_m.w.length; j++)	//Add some noise.
						t_m.w[j] += random.raw() * 0.05;

					inBuffer.setMatrixAt(i + 1, t_m);
				}

				// This frame becomes slot 3 on the first loop step.
				t = game.getCurrentFrame();

				enc.encodeFrame(t);	//Starting frame.

				System.out.println(Integer.toString(x + 1) + "," + Integer.toString(maxPlays));

				previousScore = 0;

				while(!game.isGameOver()) {	//Loop until the game is finished...
					if(!training)
						Thread.sleep(32);	//Slow down so we can see the action.

					stepCounter++;

					// Copying from low to high index lets each slot take its neighbour's old
					// content before that neighbour is overwritten.
					inBuffer.setMatrixAt(0, inBuffer.getMatrixAt(1));	//Shift over
					inBuffer.setMatrixAt(1, inBuffer.getMatrixAt(2));
					inBuffer.setMatrixAt(2, inBuffer.getMatrixAt(3));

					Matrix t_m = grayscale(t);

					for(int i = 0; i < t_m.w.length; i++)	//Add some noise.
						t_m.w[i] += random.raw() * 0.05;

					inBuffer.setMatrixAt(3, t_m);

					outBuffer = model.forward(inBuffer, g).getMatrixAt(0);

					// Index of the largest of the three outputs: 0 stay, 1 right, 2 left.
					int netAction = argmax(outBuffer);

					int usedAction = netAction;

					// Any random value outside 0 to 2 reaches the final else branch and is treated
					// as standing still.
					if(random.raw() < epsilon)	//Random action?
						usedAction = random.choose(0, 3);

					// Counts the network's own choice, not the executed one, so the percentages
					// reflect the policy even when epsilon is high.
					if(netAction == 0)	//Count the network's chosen actions.
						stillCount++;

					if(netAction == 1)
						rightCount++;

					if(netAction == 2)
						leftCount++;

					//Take our action.
					if(usedAction == 0) {
						game.setRight(false);
						game.setLeft(false);
					}else if(usedAction == 1) {
						game.setRight(true);
						game.setLeft(false);
					}else if(usedAction == 2) {
						game.setRight(false);
						game.setLeft(true);
					}else {
						game.setRight(false);
						game.setLeft(false);
					}

					game.renderNextFrame();	//Continue game.

					// Reward is the score change caused by this one step; the first step of an
					// episode compares against 0.
					double reward = game.getScore() - previousScore;
					previousScore = game.getScore();

					if(training) {
						// Stores the pre-action state with the executed action; the next buffer
						// entry then serves as the following state in train.
						ReplayFrame rf = new ReplayFrame(inBuffer.clone(), reward, netAction, usedAction, game.isGameOver());

						//Cycle the replay buffer down.
						for(int i = 0; i < bufferSize - 1; i++)
							replayBuffer[i] = replayBuffer[i + 1];

						replayBuffer[replayBuffer.length - 1] = rf;	//Add new frame to end.
					}

					// Episode 0 only fills the buffer, and in training it is played fully at
					// random since epsilon was set to 1.
					if(training && x > 0) {
						dp.setFrozen(true);
						dp2.setFrozen(true);
						dp3.setFrozen(true);

						//The training method.
						double loss = train(random, 0.0001, 10);

						dp.setFrozen(false);
						dp2.setFrozen(false);
						dp3.setFrozen(false);

						// A non-finite loss ends the run without saving, so the stored weights and
						// settings are not overwritten.
						if(Double.isInfinite(loss) || Double.isNaN(loss)) {
							System.err.println("[ERR]: Invalid loss of " + Double.toString(loss) + "!");
							enc.finishEncode();
							bw.close();

							return;
						}

						nomLoss += loss;
						denomLoss += 1;

						trainStepCounter++;

						// model.t advances once per 64 training steps.
						if(trainStepCounter >= 64) {
							model.t++;
							trainStepCounter = 0;
						}
					}

					t = game.getCurrentFrame();	//GRAB NEW FRAME

					enc.encodeFrame(t);	//ENCODE
				}

				System.out.println("[DEBUG]: Final score was " + Double.toString(game.getScore()));

				// When no training step ran, as in play mode or episode 0, the loss column is 0/0
				// = NaN; a percentage is e.g. 30 right moves in 120 steps giving 25.0.
				bw.write(Double.toString(game.getScore()) + "," + Double.toString(nomLoss / denomLoss) + "," + Double.toString(((double)rightCount / stepCounter) * 100) + "," + Double.toString(((double)leftCount / stepCounter) * 100) + "," + Double.toString(((double)stillCount / stepCounter) * 100) + "," + Double.toString(epsilon) + ",");	//Write final score, average loss, action percentages and epsilon.
				bw.newLine();
				bw.flush();

				// Restarts the same game object for the next episode.
				game.init();

				model.resetState();

				targetModel = (ConvNet) model.clone();	//Clone the model into the target network.
				targetModel.resetState();

				if(training) {
					ts++;
					// Epsilon follows |sin(ts)| and swings rather than decaying: ts=1 gives 0.841,
					// ts=2 gives 0.909, ts=3 gives 0.141.
					epsilon = Math.abs(Math.sin(ts));	//Recalculate epsilon.

					System.out.println("[DEBUG]: Epsilon: " + epsilon);
					System.out.println("[DEBUG]: Current loss is: " + Double.toString(nomLoss / denomLoss));

					nomLoss = 0;
					denomLoss = 0;
				}

				// Keyed on the loop index, so saves happen after episodes 0, 8, 16 and so on,
				// regardless of ts.
				if(x % 8 == 0 && training) {
					System.out.println("[DEBUG]: Autosaving...");

					FileIO.saveNeuralNetwork(savePath, model);
					saveSettings();
				}
			}

			enc.finishEncode();
			bw.close();

			System.out.println("[DEBUG]: Autosaving...");

			// Play mode never writes the model or settings.
			if(training) {
				FileIO.saveNeuralNetwork(savePath, model);
				saveSettings();
			}
		}catch(Exception e) {
			System.err.println("Error while playing game: ");
			e.printStackTrace();
		}
	}

	/**
	 * Strict comparison keeps the first index on ties; NaN entries are skipped, and an empty or
	 * all-NaN matrix gives 0.
	 */
	private int argmax(Matrix m) {
		double largest = Double.NEGATIVE_INFINITY;
		int largestIndex = 0;

		for(int i = 0; i < m.w.length; i++) {
			if(m.w[i] > largest) {
				largestIndex = i;
				largest = m.w[i];
			}
		}

		return largestIndex;
	}

	/**
	 * Returns negative infinity for an empty matrix.
	 */
	private double max(Matrix m) {
		double largest = Double.NEGATIVE_INFINITY;

		for(int i = 0; i < m.w.length; i++) {
			if(m.w[i] > largest) {
				largest = m.w[i];
			}
		}

		return largest;
	}

	/**
	 * Averages R, G and B equally and scales to [0, 1], ignoring alpha: white gives 1.0 and pure
	 * red gives 85/255 ≈ 0.333. Rows are image height, hence setW(j, i).
	 */
	private Matrix grayscale(BufferedImage in) throws Exception {
		Matrix toReturn = new Matrix(in.getHeight(), in.getWidth());

		for(int i = 0; i < in.getWidth(); i++) {
			for(int j = 0; j < in.getHeight(); j++) {
				int argb = in.getRGB(i, j);

				int r = (argb >> 16) & 0xFF;
				int g = (argb >> 8) & 0xFF;
				int b = (argb >> 0) & 0xFF;

				double gray = (double)r / 3.0f + (double)g / 3.0f + (double)b / 3.0f;

				toReturn.setW(j, i, gray / 255.0);	//Grayscale.
			}
		}

		return toReturn;
	}

	public double getEpsilon() {
		return epsilon;
	}

	public void setEpsilon(double epsilon) {
		this.epsilon = epsilon;
	}

	public boolean isTraining() {
		return training;
	}

	public void setIsTraining(boolean training) {
		this.training = training;
	}

	public int getMaxPlays() {
		return maxPlays;
	}

	public void setMaxPlays(int maxPlays) {
		this.maxPlays = maxPlays;
	}

	/*
	 * This class represents a frame for our replay buffer.
	 */
	private class ReplayFrame{

		/**
		 * State before the action, cloned so later shifts of inBuffer don't change it.
		 */
		private Tensor frame;
		private double reward;
		private int netAction;
		/**
		 * The executed action; train uses this one, not netAction, to pick which output receives
		 * the target.
		 */
		private int usedAction;
		private boolean gameOver;

		private ReplayFrame(Tensor frame, double reward, int netAction, int usedAction, boolean gameOver) {
			this.frame = frame;
			this.reward = reward;
			this.netAction = netAction;
			this.usedAction = usedAction;
			this.gameOver = gameOver;
		}

		public Tensor getFrame() {
			return frame;
		}

		public double getReward() {
			return reward;
		}

		public int getNetAction() {
			return netAction;
		}

		public int getUsedAction() {
			return usedAction;
		}

		public boolean isGameOver() {
			return gameOver;
		}

	}

	double spareC = 0;
	int spareD;
	int spareE;
	int spareF = 0;

	/**
	 * Each of the epochs samples one transition and accumulates its gradient in g; one backward
	 * pass and one parameter update follow, so epochs acts as the batch size. Returns 1 without
	 * updating while the buffer holds fewer than five frames.
	 */
	private double train(RanMT random, double learningRate, int epochs) throws Exception {
		// Makes sure t is at least 1 before the optimizer runs.
		if(model.t == 0)
			model.t = 1;

		double numLoss = 0;
		double denomLoss = 0;

		// g records the online model for backprop; g2 does not, so the target network gets no
		// gradients.
		Graph g = new Graph(true);
		Graph g2 = new Graph(false);

		Matrix out = null;

		for(int epoch = 0; epoch < epochs; epoch++) {
			model.resetState();	//Start with a fresh model.

			ReplayFrame[] replayFrames = new ReplayFrame[2];

			int randomReplay = 0;

			// The buffer fills from the end, so a non-null entry five from the end means at least
			// five frames are stored.
			if(replayBuffer[replayBuffer.length - 5] == null)	//Not enough replay frames.
				return 1;

			do {
				// The upper bound of length-2 keeps randomReplay+1 in range; the loop ends because
				// the stored frames are contiguous at the end.
				randomReplay = random.choose(0, replayBuffer.length - 2);
			}while(replayBuffer[randomReplay] == null || replayBuffer[randomReplay + 1] == null);

			replayFrames[0] = replayBuffer[randomReplay];
			replayFrames[1] = replayBuffer[randomReplay + 1];

			Tensor netInput = replayFrames[0].getFrame();
			out = model.forward(netInput, g).getMatrixAt(0);	//Enable gradients.

			// Copying the output means only the executed action's entry differs, so the other
			// outputs contribute zero error.
			Matrix targetOutput = out.clone();

			double target = 0;

			target = replayFrames[0].getReward();	//Start with reward.

			// A terminal frame's target is just its reward; otherwise, e.g., reward 1 and a best
			// next value of 2 give 1 + 0.85 * 2 = 2.7.
			if(!replayFrames[0].isGameOver()) {
				netInput = replayFrames[1].getFrame();
				Matrix res = targetModel.forward(netInput, g2).getMatrixAt(0);

				double max = max(res);

				target += 0.85 * max;	//Continue to add rewards with discounts.
			}

			targetOutput.w[replayFrames[0].getUsedAction()] = target;

			numLoss += lossToUse.measure(out, targetOutput);
			denomLoss++;

			lossToUse.backward(out, targetOutput);
		}

		// One backward over all samples recorded in g during the loop.
		g.backward();

		method.updateParameters(model, learningRate, 10);
		// Clears the recorded steps so the next call starts with an empty graph.
		g.cleanUp();
		model.resetState();	//Reset the model's internal state.

		return numLoss / denomLoss;
	}

	/**
	 * Convolution sizes chain as (84-8)/4+1 = 20, (20-4)/2+1 = 9 and (9-3)/1+1 = 7, matching the
	 * display sizes and the 7*7*64 = 3136 flattened inputs.
	 */
	public static void main(String[] args) {
		System.out.println(starPattern(5, false) + "\n\n" + starPattern(5, true));

		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}catch(Exception e) {
			e.printStackTrace();
		}

		dp = new NeuralNetworkDisplay(20, 20, 12);
		dp2 = new NeuralNetworkDisplay(9, 9, 27);
		dp3 = new NeuralNetworkDisplay(7, 7, 35);

		dp.setTitle(0, 0, 1, 2);
		dp.setLocation(700, 150);

		dp2.setTitle(1, 0, 1, 2);
		dp2.setLocation(700, 300);

		dp3.setTitle(2, 0, 1, 2);
		dp3.setLocation(700, 450);

		Random random = new Random();
		int cores = 8;

		ConvNet model = new ConvNet();

		model.addLayer(new ConvLayer(84, 84, 4, 8, 8, 32, 4, 0, 0.08, random, true, cores));
		model.addLayer(new ConvNonlinLayer(new ReLuUnit()));
		model.addLayer(new ViewerLayer(dp, false, 0, 1, 2));
		model.addLayer(new ConvDropout(0.1));

		model.addLayer(new ConvLayer(20, 20, 32, 4, 4, 64, 2, 0, 0.08, random, true, cores));
		model.addLayer(new ConvNonlinLayer(new ReLuUnit()));
		model.addLayer(new ViewerLayer(dp2, false, 0, 1, 2));
		model.addLayer(new ConvDropout(0.1));

		model.addLayer(new ConvLayer(9, 9, 64, 3, 3, 64, 1, 0, 0.08, random, true, cores));
		model.addLayer(new ConvNonlinLayer(new ReLuUnit()));
		model.addLayer(new ViewerLayer(dp3, false, 0, 1, 2));
		model.addLayer(new ConvDropout(0.1));

		model.addLayer(new ConvFlatten(7, 7, 64));

		List<Model> fcLayers = new ArrayList<Model>();	//Fully connected layers after convolution and flattening.

		// Flattened features go to 512 hidden units, then to 3 linear outputs, one per action.
		fcLayers.add(new FeedForwardLayer(7 * 7 * 64, 512, new ReLuUnit(), 0.08, random));
		fcLayers.add(new Dropout(0.1));
		fcLayers.add(new FeedForwardLayer(512, 3, new LinearUnit(), 0.08, random));

		NeuralNetwork fc = new NeuralNetwork(fcLayers);

		model.setFullyConnected(fc);

		long total = 0;

		// Sums the entries of every parameter matrix to report the model size.
		for(Matrix m : model.getParameters())
			total += m.w.length;

		System.out.println(Long.toString(total) + " total parameters.");

		ResourceDisplay rd = null;

		// A failing resource display is not fatal; rd stays null and is skipped at shutdown.
		try {
			rd = new ResourceDisplay(null, "Intel(R) Xeon(R) CPU E5-1620 v4", "DDR4 SDRAM PC4-17000, ECC, registered");
			rd.setLocation(650, 16);

			rd.showFrame();
		}catch(Exception e) {
			System.err.println("Error creating resource display: ");
			e.printStackTrace();

			rd = null;
		}

		dp.setVisible(true);
		dp2.setVisible(true);
		dp3.setVisible(true);

		BreakoutAI ai = null;

		try {
			// The 0.15 epsilon only lasts in play mode; run resets it to 1 when training.
			ai = new BreakoutAI(model, "BreakoutAI.ser", "BreakoutAI/", 0.15, new GradientNoise(new AMSGrad(0.99, 0.999, 0.00001)));
		}catch(Exception e) {
			System.err.println("Error creating AI: ");
			e.printStackTrace();

			System.exit(1);
		}

		boolean playOnly = false;

		// "play" runs two greedy episodes without training; otherwise 64 training episodes.
		if(args.length > 0 && args[0].equalsIgnoreCase("play"))	//Testing/playing mode?
			playOnly = true;

		try {
			if(playOnly) {
				ai.setEpsilon(0);
				ai.setIsTraining(false);
				ai.setMaxPlays(2);
			}else
				ai.setMaxPlays(64);
		}catch(Exception e) {
			System.err.println("Error starting game: ");
			e.printStackTrace();

			System.exit(1);
		}

		int x = random.nextInt(20);
		int y = random.nextInt(20);

		boolean flag = (x > 5);
		flag = flag || (y < 10);
		flag = flag && (x != y);

		if(Boolean.toString(!flag).startsWith("f") == Boolean.parseBoolean("false"))
			System.out.println("aaaaaa");

		// The agent runs on its own thread while main waits for it.
		final Thread t = new Thread(ai);
		t.start();

		try {
			t.join();
		}catch(Exception e) {
			e.printStackTrace();
		}

		try {
			// game is non-null here because run always calls startGame first.
			Thread.sleep(1000);
			ai.stopGame();
		}catch(Exception e) {
			System.err.println("Error closing game: ");
			e.printStackTrace();

			System.exit(1);
		}

		if(rd != null)
			rd.closeFrame();

		if(dp != null)
			dp.setVisible(false);

		if(dp2 != null)
			dp2.setVisible(false);

		if(dp3 != null)
			dp3.setVisible(false);

		// Exits explicitly because the Swing windows would otherwise keep the JVM alive.
		System.exit(0);
	}

	//Builds a small text pattern of n columns (horizontal) or n rows (vertical).
	public static String starPattern(int n, boolean vertical) {
		// For n=5, horizontal gives five " * ", a newline, then fifteen stars; vertical alternates
		// " * " and "***" lines starting with " * ".
		String result = "";

		if(!vertical) {
			for(int i = 0; i < 3; i++) {
				for(int j = 0; j < n; j++)
					result += (i == 1 ? (j == 0 ? "\n" : "") : (i == 0 ? " * " : "***"));
			}

			return result;
		}

		for(int i = 0; i < n; i++)
			result += (i % 2 == 0 ? " * \n" : "***\n");

		return result;
	}

}
