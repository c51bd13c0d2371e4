/*
 * Reads a gold-price CSV and one CSV per cryptocurrency into in-memory series. It then alternates
 * between simulated trading sessions, each written to the replay folder as a binary file, and
 * training passes over replay files picked at random. play and train both rebuild the network
 * through loadModel, so weights carry over between them only through the save file: train saves
 * after its updates, and the next play loads them. Both build the same five scaled inputs, so
 * training sees what a session saw. main trains with high epsilon for a fixed wall-clock time,
 * then runs one greedy session that is not recorded.
 */
package zenneLio.lstmStuff.main;

import pelnotec.Graph;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import loss.Loss;
import loss.LossArgMax;
import loss.LossSumOfSquares;

import matrix.Matrix;

import model.FeedForwardLayer;
import model.LstmLayer;
import model.NeuralNetwork;

import oblero.ReLuUnit;
import oblero.TanhUnit;

import trainer.Adam;
import trainer.GradientNoise;
import trainer.TrainingMethod;

import util.FileIO;

/**
 * Crypto trading AI.
 * Loads historical crypto prices and gold prices from CSV files, plays trading
 * sessions to fill a replay memory folder and trains an LSTM network on it.
 */
public class CryptoAI {
	/**
	 * Filled by load in the constructor and never emptied; play picks one entry at random, so an
	 * empty list makes nextInt(0) throw.
	 */
	private List<Cryptocurrency> allCryptos;
	/**
	 * Maps a date string to a gold price; it must be filled by loadGold before any load call,
	 * which looks dates up in it, and the constructor keeps that order.
	 */
	private Map<String, Double> datedGoldPrices = null;
	/**
	 * Replaced by a freshly built network on every loadModel call.
	 */
	private NeuralNetwork model;
	private File savefile;
	private File replayMemoryFolder;

	// Epsilon-greedy strategy:
	// Probability of picking a random action instead of the predicted one
	private double epsilon = 0.25;

	// Number of steps the AI is allowed to trade for in one session
	private int tradingTime = 30;

	// Starting capital in USD
	private double startingCaptial = 1000;

	private static final Loss lossToUse = new LossSumOfSquares();

	private TrainingMethod method;

	// Make sure Gold.csv is the only non-crypto file in this folder
	static final FilenameFilter csvFilter = new FilenameFilter() {
		// The match ignores case, so any file whose name ends in .csv in any case is accepted.
		public boolean accept(File dir, String name) {
			String lowercaseName = name.toLowerCase();
			if (lowercaseName.endsWith(".csv")) { return true; }
			else { return false; }
		}
	};

	/**
	 * A failed mkdir is only printed, not rethrown. If folder is not a directory, listFiles
	 * returns null and the loop throws NullPointerException.
	 */
	public CryptoAI(File folder, File savefile, File replayMemory, TrainingMethod method) throws Exception {
		this.allCryptos = new ArrayList<>();
		this.replayMemoryFolder = replayMemory;
		try { if (!replayMemory.exists()) { replayMemory.mkdir(); } }
		catch (Exception e) { e.printStackTrace(); }

		File goldFile = new File(folder.getPath()+"/Gold.csv");
		if (!goldFile.exists()) { throw new Exception("CSV with historical Gold prices not found!"); }
		this.loadGold(goldFile);

		for (File f : folder.listFiles(csvFilter)) {
			// The gold file also ends in .csv, so it must be skipped here or load would parse it
			// with the crypto column layout.
			if (f.equals(goldFile)) { continue; }
			this.load(f);
		}

		this.savefile = savefile;
		this.method = method;
	}

	/**
	 * Runs one session of tradingTime steps on a random window of one currency. The position is
	 * always all cash or all coin, because buy spends all money and sell converts all holdings.
	 * When training is true, the steps are saved as a replay file.
	 */
	private void play(boolean silent, boolean training) throws Exception {
		double money = this.startingCaptial;
		double cryptoOwnings = 0.0;

		// Reloading here makes each session use the latest saved weights; with no save file the
		// weights are freshly random.
		this.loadModel(this.savefile);
		this.model.resetState(); // Always make sure it's the case

		// Pick a random cryptocurrency to trade for
		Random rng = new Random();
		Cryptocurrency crypto = this.allCryptos.get(rng.nextInt(this.allCryptos.size()));
		int startPos = 0;
		// The bound keeps the window in range: with 100 entries and 30 steps, nextInt(69) gives
		// 0..68, and the last position used is at most 97. Fewer than tradingTime+2 entries makes
		// the bound non-positive and nextInt throws.
		startPos = rng.nextInt(crypto.numEntries()-tradingTime-1);
		int pos = startPos;

		// Output index 0 means sell, 1 means buy, and any other index means hold.
		Matrix inBuffer = new Matrix(5);
		Matrix outBuffer = new Matrix(3);

		List<Transition> replayMemory = new ArrayList<Transition>();

		// Built with false here and with true in train, the only place backward is called.
		Graph g = new Graph(false);

		System.out.println("Starting forward pass using "+crypto.getName()+"...");
		double lastReward = 0;
		while (true) {
			// Load inputs for AI
			double currValue = crypto.getPrice(pos);
			double currCap = crypto.getMarketCap(pos);
			double currGoldValue = crypto.getGoldPrice(pos);
			// Fixed divisors bring the inputs near unit scale; market cap is already divided by
			// its series maximum in load.
			inBuffer.w[0] = money / 1000;
			inBuffer.w[1] = cryptoOwnings / 100;
			inBuffer.w[2] = currValue / 10000;
			inBuffer.w[3] = currCap;
			inBuffer.w[4] = currGoldValue / 2000;

			// Forward pass
			outBuffer = this.model.forward(inBuffer, g);

			// Select action
			int selectedAction = this.argmax(outBuffer);
			int action = selectedAction;
			// The random action may equal the selected one. Both are recorded so replays know
			// which action was actually taken.
			if (rng.nextDouble() < this.epsilon) { action = rng.nextInt(3); }

			// Simulate
			double reward = 0.0;
			double moneyPrev = money;
			double owningsPrev = cryptoOwnings;

			// Selling with no holdings or buying with no money changes nothing, the same as hold.
			if (action == 0) {
				// Sell
				if (cryptoOwnings > 0) {
					if (!silent) { System.out.println("Action: sell"); }
					money = cryptoOwnings * currValue;
					cryptoOwnings = 0.0;
				}
			} else if (action == 1) {
				// Buy
				if (money > 0) {
					if (!silent) { System.out.println("Action: buy"); }
					cryptoOwnings = money / currValue;
					money = 0.0;
				}
			} else { if (!silent) { System.out.println("Action: hold"); } }

			// Subtracting lastReward makes the reward the per-step change in normalised gain, and
			// lastReward accumulates the total. For example, starting at 1000: f=1050 gives reward
			// 0.05 and total 0.05; then f=1020 gives 0.02-0.05 = -0.03 and total 0.02.
			double f = money+(cryptoOwnings*currValue);
			reward = (f-startingCaptial) / 1000; // Normalise
			reward -= lastReward;
			lastReward += reward;
			if (!silent) { System.out.println("Reward="+Double.toString(reward)); }
			if (!silent) { System.out.println(f); }

			// Stores the state from before the action, matching the inputs the network saw at this
			// step.
			replayMemory.add(new Transition(currValue, moneyPrev, currCap, owningsPrev, currGoldValue, action, selectedAction, reward));
			pos++;
			// Stopping here means each replay file holds exactly tradingTime transitions.
			if (pos-startPos >= tradingTime) { break; }
			if (!silent) { Thread.sleep(100); }
		}
		// Valued at the price of the last traded position, pos-1, since pos moved on after it.
		double f = money+(cryptoOwnings*crypto.getPrice(pos-1));
		System.out.println("Finished.\nFinal balances: "+Double.toString(money)+"USD and "+Double.toString(cryptoOwnings)+" "+crypto.getName()+" ("+Double.toString(cryptoOwnings*crypto.getPrice(pos-1))+"). Total: "+Double.toString(f)+
			"USD, "+(f>=this.startingCaptial?"+":"")+Double.toString(((f/this.startingCaptial)*100)-100));

		if (training) { this.saveTransitions(replayMemory, new File(this.replayMemoryFolder.getPath()+"/"+Long.toString(System.currentTimeMillis())+".dat")); }
		this.model.resetState();
	}

	/**
	 * Strict comparison keeps the lowest index on ties; the -1000 start lies below any tanh
	 * output, so the first element always sets the initial maximum.
	 */
	private int argmax(Matrix m) {
		double largest = -1000;
		int largestIndx = 0;
		for (int i = 0; i < m.w.length; i++) {
			if (m.w[i] > largest) {
				largest = m.w[i];
				largestIndx = i;
			}
		}
		return largestIndx;
	}

	private double max(Matrix m) {
		double largest = -1000;
		for (int i = 0; i < m.w.length; i++) {
			if (m.w[i] > largest) { largest = m.w[i]; }
		}
		return largest;
	}

	/**
	 * Each iteration replays one randomly chosen file, which may be picked again, through a
	 * network reset to fresh state. The target equals the current output except at the used
	 * action, which becomes the reward plus half the best next output. The untaken actions
	 * therefore contribute no error. Returns the mean argmax-loss over all steps of all
	 * iterations.
	 */
	private double train(int iterations, double learningRate) throws Exception {
		LossArgMax testLoss = new LossArgMax();
		this.loadModel(this.savefile);
		
		double numLoss = 0;
		double denomLoss = 0;

		// Every file in the folder is treated as a replay; an empty folder makes nextInt(0) throw.
		File[] replays = this.replayMemoryFolder.listFiles();
		Random rng = new Random();
		Matrix inBuffer = new Matrix(5);
		Matrix outBuffer = new Matrix(3);
		
		for (int i = 0; i < iterations; i++) {
			File replay = replays[rng.nextInt(replays.length)];
			List<Transition> transitions = this.loadTransitions(replay);
			// A recording graph is needed so that backward, run after the whole sequence,
			// propagates gradients through every step.
			Graph g = new Graph(true);
			this.model.resetState();

			inBuffer.w[0] = transitions.get(0).getCurrMoney() / 1000;
			inBuffer.w[1] = transitions.get(0).getCurrCryptoOwnings() / 100;
			inBuffer.w[2] = transitions.get(0).getCurrValue() / 10000;
			inBuffer.w[3] = transitions.get(0).getCurrMarketCap();
			inBuffer.w[4] = transitions.get(0).getCurrGoldValue() / 2000;
			outBuffer = this.model.forward(inBuffer, g);

			for (int j = 0; j < transitions.size(); j++) {
				// Build target from the current output and the recorded reward
				Matrix targetOutput = new Matrix(3);
				for (int k = 0; k < targetOutput.w.length; k++) { targetOutput.w[k] = outBuffer.w[k]; }
				// The target is set at the action actually taken, not the network's own choice.
				targetOutput.w[transitions.get(j).getUsedAction()] = transitions.get(j).getReward();

				System.out.println(outBuffer);

				Matrix newOutBuffer = null;
				if (j != transitions.size()-1) {
					inBuffer.w[0] = transitions.get(j+1).getCurrMoney() / 1000;
					inBuffer.w[1] = transitions.get(j+1).getCurrCryptoOwnings() / 100;
					inBuffer.w[2] = transitions.get(j+1).getCurrValue() / 10000;
					inBuffer.w[3] = transitions.get(j+1).getCurrMarketCap();
					inBuffer.w[4] = transitions.get(j+1).getCurrGoldValue() / 2000;
					newOutBuffer = this.model.forward(inBuffer, g);
					// Discount 0.5: a reward of 0.02 and a best next output of 0.4 give a target
					// of 0.22. The last step has no next state, so its target is the reward alone.
					targetOutput.w[transitions.get(j).getUsedAction()] += 0.5*this.max(newOutBuffer); // Future predicted rewards
				}

				// Measured on outputs from before this iteration's update.
				numLoss += testLoss.measure(outBuffer, targetOutput);
				denomLoss++;

				this.lossToUse.backward(outBuffer, targetOutput);
				// The next step's output becomes current; after the last step it is null and the
				// loop ends.
				outBuffer = newOutBuffer;
			}

			this.model.t += 1;
			g.backward();
			// Passes the sequence length, one count per step that fed loss gradients.
			this.method.updateParameters(this.model, learningRate, transitions.size());
		}

		this.model.resetState();
		this.saveModel(this.savefile);

		// With zero iterations this is 0/0, which is NaN, and autoTrain then throws.
		return numLoss / denomLoss;
	}

	/**
	 * Each round records one session at the current epsilon, then trains on the whole replay
	 * folder. Returns the last round's loss, or 0 if plays is 0.
	 */
	public double autoTrain(double learningRate, int plays, int epochs) throws Exception {
		double loss = 0;
		for (int i = 0; i < plays; i++) {
			System.out.println(Integer.toString(i+1)+"/"+Integer.toString(plays));
			this.play(true, true);
			loss = this.train(epochs, learningRate);
			if (Double.isNaN(loss)) { throw new Exception("NaN loss"); }
			System.out.println("Loss: "+Double.toString(loss));
		}
		return loss;
	}

	private void loadModel(File f) throws Exception {
		Random rng = new Random();
		this.model = new NeuralNetwork();
		// The layer sizes must match those in the save file, since FileIO loads into this
		// structure: 5 inputs, 64 ReLU units, LSTMs of 32 and 16, and 3 tanh outputs.
		this.model.addLayer(new FeedForwardLayer(5, 64, new ReLuUnit(), 0.08, rng));
		this.model.addLayer(new LstmLayer(64, 32, 0.08, rng));
		this.model.addLayer(new LstmLayer(32, 16, 0.08, rng));
		this.model.addLayer(new FeedForwardLayer(16, 3, new TanhUnit(), 0.08, rng));

		if (f.exists()) { FileIO.loadNeuralNetwork(f.getPath(), this.model); }
	}

	private void saveModel(File f) throws Exception {
		FileIO.saveNeuralNetwork(f.getPath(), this.model);
	}

	/**
	 * Skips the header and stops at end of file or at the first empty line. Column 2 is preferred
	 * and column 1 is used when it is empty. A repeated date keeps the later row.
	 */
	private void loadGold(File csv) throws Exception {
		this.datedGoldPrices = new HashMap<>();

		BufferedReader reader = new BufferedReader(new FileReader(csv));
		String l = reader.readLine();
		l = reader.readLine();
		while (l != null && !l.isEmpty()) {
			// The -1 limit keeps a trailing empty column, so the fallback below can see it.
			String ls[] = l.split(",", -1);
			String date = ls[0];
			double value = 0;
			if (!ls[2].isEmpty()) { value = Double.parseDouble(ls[2]); }
			else { value = Double.parseDouble(ls[1]); }
			this.datedGoldPrices.put(date, value);
			l = reader.readLine();
		}
		reader.close();
	}

	/**
	 * Names the currency by the file name before its first dot. It reads the date from column 0,
	 * market cap from 3 and price from 4. Rows are kept in file order, with no sorting by date.
	 */
	private void load(File csv) throws Exception {
		Cryptocurrency crypto = new Cryptocurrency(csv.getName().split("\\.")[0]);
		BufferedReader reader = new BufferedReader(new FileReader(csv));
		String l = reader.readLine();
		l = reader.readLine();
		// Taken over every row, including the pre-2017 rows that are not stored, so stored caps
		// may end below 1.
		double largestCap = 0;
		double previousGoldPrice = 0;
		while (l != null && !l.isEmpty()) {
			String ls[] = l.split(",");
			double value = Double.parseDouble(ls[4]);
			double marketCap = Double.parseDouble(ls[3]);
			if (marketCap > largestCap) { largestCap = marketCap; }
			String date = ls[0];
			int year = Integer.parseInt(date.split("-")[0]);
			if (year >= 2017) { // Only use data from 2017 on
				double goldPrice = 0;
				// Before the first dated match, previousGoldPrice is still 0.
				if (this.datedGoldPrices.get(date) == null) { goldPrice = previousGoldPrice; } // No gold price for this date: reuse the previous one
				else { goldPrice = this.datedGoldPrices.get(date); }
				crypto.addData(value, marketCap, goldPrice);
				previousGoldPrice = goldPrice;
			}
			l = reader.readLine();
		}
		reader.close();

		for (int i = 0; i < crypto.numEntries(); i++) {
			// Divides each stored cap by the largest cap: a largest cap of 200 turns 50 into 0.25.
			crypto.marketCaps.set(i, crypto.marketCaps.get(i)/largestCap);
		}

		this.allCryptos.add(crypto);
	}

	/**
	 * Holds one step of a session; its field order matches the binary replay layout.
	 */
	private class Transition {
		private double currValue, currMoney, currMarketCap, currCryptoOwnings, currGoldValue;
		private int usedAction, selectedAction;
		private double reward;

		public Transition(double currValue, double currMoney, double currMarketCap, double currCryptoOwnings, double currGoldValue,
			int usedAction, int selectedAction, double reward) {
			this.currValue = currValue;
			this.currMoney = currMoney;
			this.currMarketCap = currMarketCap;
			this.currCryptoOwnings = currCryptoOwnings;
			this.currGoldValue = currGoldValue;
			this.usedAction = usedAction;
			this.selectedAction = selectedAction;
			this.reward = reward;
		}

		public double getCurrValue() { return this.currValue; }
		public double getCurrMoney() { return this.currMoney; }
		public double getCurrMarketCap() { return this.currMarketCap; }
		public double getCurrCryptoOwnings() { return this.currCryptoOwnings; }
		public double getCurrGoldValue() { return this.currGoldValue; }
		public int getUsedAction() { return this.usedAction; }
		public int getSelectedAction() { return this.selectedAction; }
		public double getReward() { return this.reward; }
	}

	/**
	 * Writes a count, then per transition five doubles, two ints and a double, in big-endian
	 * order. That is 56 bytes each, so a 30-step session makes a 4+1680 = 1684 byte file.
	 */
	private void saveTransitions(List<Transition> transitions, File f) throws Exception {
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(f));
		dos.writeInt(transitions.size());
		for (Transition t : transitions) {
			dos.writeDouble(t.getCurrValue());
			dos.writeDouble(t.getCurrMoney());
			dos.writeDouble(t.getCurrMarketCap());
			dos.writeDouble(t.getCurrCryptoOwnings());
			dos.writeDouble(t.getCurrGoldValue());
			dos.writeInt(t.getUsedAction());
			dos.writeInt(t.getSelectedAction());
			dos.writeDouble(t.getReward());
		}
		dos.close();
	}

	/**
	 * Must read fields in exactly the order saveTransitions writes them.
	 */
	private List<Transition> loadTransitions(File f) throws Exception {
		List<Transition> transitions = new ArrayList<Transition>();

		DataInputStream dis = new DataInputStream(new FileInputStream(f));
		int l = dis.readInt();
		for (int i = 0; i < l; i++) {
			double currValue = dis.readDouble();
			double currMoney = dis.readDouble();
			double currMarketCap = dis.readDouble();
			double currCryptoOwnings = dis.readDouble();
			double currGoldValue = dis.readDouble();
			int usedAction = dis.readInt();
			int selectedAction = dis.readInt();
			double reward = dis.readDouble();
			transitions.add(new Transition(currValue, currMoney, currMarketCap, currCryptoOwnings, currGoldValue, usedAction, selectedAction, reward));
		}
		dis.close();

		return transitions;
	}

	/**
	 * Keeps three parallel lists aligned by addData; numEntries uses the price list. load rescales
	 * marketCaps in place.
	 */
	private class Cryptocurrency {
		private List<Double> prices, marketCaps, goldPrices;
		private String name;

		public Cryptocurrency(String name) {
			this.prices = new ArrayList<Double>();
			this.marketCaps = new ArrayList<Double>();
			this.goldPrices = new ArrayList<Double>();
			this.name = name;
		}

		private void addData(double price, double marketCap, double goldPrice) {
			this.prices.add(price);
			this.marketCaps.add(marketCap);
			this.goldPrices.add(goldPrice);
		}

		public String getName() { return this.name; }
		public int numEntries() { return this.prices.size(); }
		public double getPrice(int index) { return this.prices.get(index); }
		public double getMarketCap(int index) { return this.marketCaps.get(index); }
		public double getGoldPrice(int index) { return this.goldPrices.get(index); }
	}

	public static void main(String[] args) {
		CryptoAI ai = null;
		try { ai = new CryptoAI(new File("cryptos/"), new File("D:/crypto.ser"), new File("D:/crypto/"), new GradientNoise(new Adam(0.9, 0.999, 1e-8))); }
		catch (Exception e) { System.err.println("Error loading csv files: "); e.printStackTrace(); System.exit(1); }

		// A failed constructor exits above, so ai is set here.
		for (Cryptocurrency c : ai.allCryptos) { System.out.println(c.getName()); }

		double loss = 0.0;
		double bestLoss = Double.POSITIVE_INFINITY;
		try {
			ai.epsilon = 0.7;
			int totalPlays = 0;
			long startTime = System.currentTimeMillis();
			// Time is checked only between autoTrain calls, so the run can exceed 300000 ms (five
			// minutes).
			while (System.currentTimeMillis()-startTime <= 300000) { // Trains AI for 5 minutes
				loss = ai.autoTrain(0.001, 5, 15);
				totalPlays += 5;
				if (loss < bestLoss) { bestLoss = loss; }
			}
			System.out.println("Total plays: "+Integer.toString(totalPlays));
			// Each play is followed by 15 training iterations, so this prints the total number of
			// iterations.
			System.out.println(Integer.toString(totalPlays*15));
		}
		catch (Exception e) { System.err.println("Error training AI: "); e.printStackTrace(); System.exit(1); }

		// With epsilon 0 every action is the network's own choice, and passing false keeps this
		// session out of the replay folder.
		try { ai.epsilon = 0; ai.play(false, false); }
		catch (Exception e) { System.err.println("Error testing AI: "); e.printStackTrace(); System.exit(1); }

		System.out.println("Last recorded loss was: "+Double.toString(loss));
		System.out.println("Best loss was: "+Double.toString(bestLoss));
	}
}
