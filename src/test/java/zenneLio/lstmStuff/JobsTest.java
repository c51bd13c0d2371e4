/*
 * Exercises each program of the project end to end. run starts a main in a child JVM with this
 * JVM's classpath, native library path and a 4 GB heap, inside a folder filled with generated
 * input, and requires exit code 0. Programs that would run too long are rebuilt in-process from
 * their data set, layer and trainer classes. newPrivate reaches private nested data set classes by
 * reflection. Some tests need a display, the xdotool command, or x86-64 natives, and one is
 * skipped on other architectures.
 */
package zenneLio.lstmStuff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import com.sun.net.httpserver.HttpServer;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import datasets.CifarDataset;
import datasets.TextGenerationUnbroken;
import model.ConvDropout;
import model.ConvFlatten;
import model.ConvLayer;
import model.ConvNet;
import model.ConvNonlinLayer;
import model.Dropout;
import model.FeedForwardLayer;
import model.LstmLayer;
import model.Model;
import model.NeuralNetwork;
import model.PoolLayer;
import oblero.LinearUnit;
import oblero.ReLuUnit;
import oblero.SigmoidUnit;
import prinofen.DataSet;
import prinofen.DataStep;
import trainer.AMSGrad;
import trainer.Adam;
import trainer.GradientNoise;
import trainer.NewTrainer;
import trainer.RMSProp;
import util.CifarLoader;
import util.FileIO;
import zenneLio.lstmStuff.gui.ResourceDisplay;
import zenneLio.lstmStuff.main.CryptoAI;
import zenneLio.lstmStuff.main.WavFile;

/**
 * One test a program: a short-lived main runs as a child java process in a folder of made input;
 * a long-running one goes through its parts as its main joins them, on tiny data.
 */
public class JobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String run(File dir, long seconds, String... mainAndArgs) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-Xmx4g",
                "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path")));
        cmd.addAll(Arrays.asList(mainAndArgs));
        // The log sits beside the working folder, not in it, so a program that lists its own
        // folder never sees it.
        File log = new File(dir.getParentFile(), dir.getName() + ".log");
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        // A child still running at the timeout is killed, and its exit value then fails the check
        // below.
        if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        String out = new String(Files.readAllBytes(log.toPath()));
        // The whole log is the failure message, so a nonzero exit shows what the program printed.
        assertEquals(out, 0, p.exitValue());
        return out;
    }

    private static Object newPrivate(String className, Object... args) throws Exception {
        // Takes the first declared constructor, so the target class should declare just one and
        // args must match its parameters in order.
        Constructor<?> c = Class.forName(className).getDeclaredConstructors()[0];
        c.setAccessible(true);
        return c.newInstance(args);
    }

    @Test
    public void midiTestPrintsNoteLengthsAsMultiplesOfTheShortest() throws Exception {
        File dir = tmp.newFolder("midi");
        // On a system whose separator is '/', this Windows-style path is a single folder name with
        // backslashes inside dir. A program run with dir as its working folder resolves the same
        // literal path to it.
        File folder = new File(dir, "E:\\midis\\playables");
        folder.mkdir();
        // Each pair is {start tick, length}: lengths 240, 480, 960 and 240, so the distinct
        // lengths are 240, 480 and 960.
        int[][] notes = { { 0, 240 }, { 240, 480 }, { 720, 960 }, { 1680, 240 } };
        for (String name : new String[] { "song_easy.mid", "song_hard.mid" }) {
            Sequence seq = new Sequence(Sequence.PPQ, 480);
            Track track = seq.createTrack();
            for (int[] n : notes) {
                // Middle C (note 60) on channel 0; its NOTE_OFF falls at start + length.
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 100), n[0]));
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), n[0] + n[1]));
            }
            MidiSystem.write(seq, 1, new File(folder, name));
        }
        String out = run(dir, 60, "zenneLio.lstmStuff.main.MIDITest");
        // At 480 ticks a quarter, lengths are doubled to a 960 basis: 480, 960 and 1920.
        assertTrue(out, out.startsWith("1.0\n2.0\n4.0\nShortest: 480\n---"));
        // Two files are written, yet the output must name a shortest length exactly once.
        assertEquals(out, 1, out.split("Shortest").length - 1);
    }

    @Test
    public void gpuTesterMultipliesOnTheCpuAndThroughClBlast() throws Exception {
        String arch = System.getProperty("os.arch");
        // Skips rather than fails where the native library cannot load.
        Assume.assumeTrue("CLBlast's binding has natives for x86-64 only, not " + arch,
                arch.equals("amd64") || arch.equals("x86_64"));
        String out = run(tmp.newFolder("gpu"), 300, "zenneLio.lstmStuff.main.GPUTester");
        // Each expected block of result rows must split the output into three pieces, that is
        // occur twice away from the very end, matching the two ways of multiplying the test names.
        assertEquals(out, 3, out.split("16.0\t13.0\t10.0\t7.0\t\n").length);
        assertEquals(out, 3, out.split("20.0\t\n60.0\t\n100.0\t\n140.0\t\n").length);
        assertTrue(out, out.contains("Total OpenCL processing time"));
    }

    @Test
    public void deconvTestConvertModeUpscalesEvery16By16Png() throws Exception {
        File dir = tmp.newFolder("deconv");
        new File(dir, "minceraft/inputs").mkdirs();
        new File(dir, "minceraft/outputs").mkdirs();
        // As in the MIDI test, the Windows path becomes folder names inside dir. Each sub-folder
        // is created as its own name, with base and sub joined.
        String base = "C:\\Users\\someuser\\workspace\\LSTMStuff\\minceraft\\test\\";
        for (String sub : new String[] { "blocks\\", "items\\" }) {
            File folder = new File(dir, base + sub);
            folder.mkdir();
            ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", new File(folder, "a.png"));
            // Each folder gets one 16x16 ARGB image and one 8x8 RGB image. Only the 16x16 one must
            // be converted.
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "b.png"));
        }
        String out = run(dir, 120, "zenneLio.lstmStuff.main.DeconvTest", "LOLXD");
        assertTrue(out, out.endsWith("50%\nDone.\n"));
        for (String sub : new String[] { "blocks\\_out", "items\\_out" }) {
            File[] made = new File(dir, base + sub).listFiles();
            // Exactly one output per folder, doubled from 16 to 32 on each side.
            assertEquals(1, made.length);
            BufferedImage image = ImageIO.read(made[0]);
            assertEquals(32, image.getWidth());
            assertEquals(32, image.getHeight());
        }
    }

    @Test
    public void wrapperTest10FollowsTheStandInGameUntilItLeavesTheStage() throws Exception {
        // Runs in a fixed folder under the working directory, not a temporary one, because the
        // th10 executable has to be built there beforehand.
        File dir = new File("stubs/th10").getAbsoluteFile();
        assertTrue("build the stand-in first (README)", new File(dir, "th10").exists());
        String out = run(dir, 60, "zenneLio.lstmStuff.main.WrapperTest10");
        assertTrue(out, out.startsWith("10\n10\n10\n"));
        assertTrue(out, out.contains("Extra lives: 3\n"));
        String[] scores = out.split("Score: ");
        assertTrue(out, scores.length >= 4);
        // scores[0] is the text before the first "Score: "; each later piece starts with a score,
        // read up to its newline.
        int first = Integer.parseInt(scores[1].split("\n")[0]);
        int last = Integer.parseInt(scores[scores.length - 1].split("\n")[0]);
        // Scores must be positive, rise from first to last, and end on a multiple of 10.
        assertTrue(out, first > 0 && last > first && last % 10 == 0);
    }

    private static ConvNet convTestNet(Random r) throws Exception {
        // The layer stack of ConvTest.main
        ConvNet net = new ConvNet();
        // Shapes: 32x32x3 → 28x28x16 after the 5x5 convolution → 14x14x16 after pooling → 10x10x20
        // → 5x5x20 → 1x1x10, which ConvFlatten turns into 10 outputs.
        net.addLayer(new ConvLayer(32, 32, 3, 5, 5, 16, 1, 0, 0.08, r, true, 4));
        net.addLayer(new ConvNonlinLayer(new ReLuUnit()));
        net.addLayer(new ConvDropout(0.1));
        net.addLayer(new PoolLayer(28, 28, 16, 2, 2, 2));
        net.addLayer(new ConvLayer(14, 14, 16, 5, 5, 20, 1, 0, 0.08, r, true, 4));
        net.addLayer(new ConvNonlinLayer(new ReLuUnit()));
        net.addLayer(new ConvDropout(0.1));
        net.addLayer(new PoolLayer(10, 10, 20, 2, 2, 2));
        net.addLayer(new ConvLayer(5, 5, 20, 5, 5, 10, 1, 0, 0.08, r, true, 4));
        net.addLayer(new ConvNonlinLayer(new ReLuUnit()));
        net.addLayer(new ConvFlatten(1, 1, 10));
        return net;
    }

    @Test
    public void convTestTrainsOnCifarAndItsTestModeReportsAccuracy() throws Exception {
        File dir = tmp.newFolder("conv");
        File cifar = new File(dir, "cifar");
        cifar.mkdir();
        // Each record is one label byte followed by 32x32x3 = 3072 pixel bytes, as in the CIFAR-10
        // binary format. Random bytes fill the pixels, and each label is then set to i % 10 so it
        // stays within the ten classes.
        byte[] records = new byte[10000 * 3073];
        new Random(1).nextBytes(records);
        for (int i = 0; i < 10000; i++) {
            records[i * 3073] = (byte) (i % 10);
        }
        try (FileOutputStream fos = new FileOutputStream(new File(cifar, "data_batch_3.bin"))) {
            fos.write(records);
        }
        CifarLoader loader = new CifarLoader(cifar);
        loader.load(3, 20);
        CifarDataset data = new CifarDataset(loader, 10);
        ConvNet net = convTestNet(new Random(2));
        String ser = new File(dir, "cifar_test.ser").getPath();
        // Trains two rounds and writes the net to cifar_test.ser inside dir, the working folder of
        // the ConvTest run below.
        double loss = new NewTrainer(new RMSProp(0.999, 5.0, 1e-4)).trainConvNet(net, 0.001, 2, data, 2, ser, false, true, new Random(3));
        assertTrue(loss > 0 && loss < 10);
        // Loading into a differently seeded net of the same stack must succeed, so the file fits
        // this layer layout.
        FileIO.loadNeuralNetwork(ser, convTestNet(new Random(4)));

        // Test mode ends in a modal dialog at (0, 0): click its Close button, which is in the
        // second or third row of the dialog's layout, depending on the label's width.
        Thread closer = new Thread(() -> {
            try {
                // Waits until a window titled exactly "Result" exists, then clicks at two
                // positions a second apart.
                new ProcessBuilder("xdotool", "search", "--sync", "--name", "^Result$", "sleep", "1",
                        "mousemove", "112", "74", "click", "1", "sleep", "1", "mousemove", "112", "48", "click", "1")
                        .inheritIO().start().waitFor(300, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Started before the child so it is already waiting when the dialog opens. Otherwise the
        // child would stay blocked until run's timeout.
        closer.start();
        String out = run(dir, 300, "zenneLio.lstmStuff.main.ConvTest", "true");
        assertTrue(out, out.contains("Done. Model accuracy is "));
        assertTrue(out, out.endsWith("Program done. Exiting.\n"));
        // One weight image and one numbered image are expected per parameter matrix of the net.
        for (int i = 0; i < net.getParameters().size(); i++) {
            assertTrue(new File(dir, "weight" + i + ".png").exists());
            assertTrue(new File(dir, i + ".png").exists());
        }
    }

    @Test
    public void mnistDemoNetLearnsFromIdxFiles() throws Exception {
        File images = tmp.newFile("images.dat");
        File labels = tmp.newFile("labels.dat");
        try (java.io.DataOutputStream im = new java.io.DataOutputStream(new FileOutputStream(images));
                java.io.DataOutputStream lb = new java.io.DataOutputStream(new FileOutputStream(labels))) {
            // IDX headers: magic 2051 for images and 2049 for labels, then the item count, then 28
            // rows and 28 columns for images only.
            im.writeInt(2051);
            im.writeInt(10000);
            im.writeInt(28);
            im.writeInt(28);
            lb.writeInt(2049);
            lb.writeInt(10000);
            for (int i = 0; i < 10000; i++) {
                byte[] pixels = new byte[784];
                // digit d: a bright column at x = 2 + 2d
                for (int y = 4; y < 24; y++) {
                    // Pixel index is y * 28 + x. For example, digit 3 lights column 8 in rows 4 to
                    // 23, so each class is separable by a single column.
                    pixels[y * 28 + 2 + 2 * (i % 10)] = (byte) 255;
                }
                im.write(pixels);
                lb.write(i % 10);
            }
        }
        DataSet data = (DataSet) newPrivate("zenneLio.lstmStuff.main.MnistDemo$MNISTDataset", images, labels);
        assertEquals(2, data.training.size());
        NeuralNetwork net = new NeuralNetwork();
        net.addLayer(new FeedForwardLayer(784, 25, new SigmoidUnit(), .08, new Random(1)));
        net.addLayer(new FeedForwardLayer(25, 10, new SigmoidUnit(), .08, new Random(2)));
        NewTrainer trainer = new NewTrainer(new AMSGrad(0.99, 0.999, 1e-8));
        String ser = new File(tmp.getRoot(), "mnist.dat").getPath();
        double first = trainer.train(net, 0.001, 1, data, 5, ser, false, true, new Random(3));
        // The same net object trains again with its seventh argument set to true, keeping the
        // weights from the first run. Its returned loss must fall below the first.
        double second = trainer.train(net, 0.001, 1, data, 5, ser, true, true, new Random(3));
        assertTrue(second < first);
    }

    @Test
    public void textLstmNetTrainsAndGeneratesFromItsVocabulary() throws Exception {
        File text = tmp.newFile("voyager.txt");
        Files.write(text.toPath(), "engage. make it so. engage. ".getBytes());
        TextGenerationUnbroken data = new TextGenerationUnbroken(text.getPath(), 15, 5000, 20000, new Random(1));
        Random rng = new Random(2);
        List<Model> layers = new ArrayList<Model>();
        layers.add(new FeedForwardLayer(data.inputDimension, 128, new ReLuUnit(), 0.08, rng));
        layers.add(new Dropout(0.10));
        layers.add(new LstmLayer(128, 150, 0.08, rng));
        layers.add(new Dropout(0.10));
        layers.add(new LstmLayer(150, 128, 0.08, rng));
        layers.add(new Dropout(0.10));
        layers.add(new FeedForwardLayer(128, data.outputDimension, data.getModelOutputUnitToUse(), 0.08, rng));
        NeuralNetwork lstm = new NeuralNetwork(layers);
        // Static settings outlive this test within the same JVM.
        TextGenerationUnbroken.reportPerplexity = true;
        TextGenerationUnbroken.reportSequenceLength = 20;
        double loss = new NewTrainer(new GradientNoise(new AMSGrad(0.99, 0.999, 0.000001)))
                .train(lstm, 1e-3, 2, data, 2, new File(tmp.getRoot(), "voyager.ser").getPath(), false, true, rng);
        // ln(outputDimension) is the cross-entropy of a uniform guess over all outputs, so the
        // loss must be within 0.5 of chance or better.
        assertTrue(loss < Math.log(data.outputDimension) + 0.5);
        String generated = data.generateText(lstm, 50, false, 0.7, rng);
        assertEquals(50, generated.length());
        // Every generated character must be one that occurs in the training text.
        assertTrue(generated, generated.matches("[engag. mkitso]*"));
    }

    @Test
    public void textLstmConvertWaitsForPagesWhoseBodyComesLate() throws Exception {
        // Port 0 lets the system choose a free loopback port, read back below for the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Length 0 makes HttpServer send a chunked body. The half-second sleep before writing
            // means a reader that takes only what has arrived at once gets nothing.
            exchange.sendResponseHeaders(200, 0);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            exchange.getResponseBody().write(("<p>" + exchange.getRequestURI().getPath() + "</p>").getBytes());
            exchange.close();
        });
        server.start();
        File dir = tmp.newFolder("convert");
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Files.write(new File(dir, "episodes.txt").toPath(), (base + "/one\n" + base + "/two\n").getBytes());
        run(dir, 60, "zenneLio.lstmStuff.main.TextLSTM", "convert");
        server.stop(0);
        // Each page's paragraph text appears padded by spaces and followed by a @@@ line, in the
        // order of episodes.txt.
        assertEquals(" /one \n@@@\n /two \n@@@\n", new String(Files.readAllBytes(new File(dir, "voyager.txt").toPath())));
    }

    @Test
    public void wavAiTrainsOnAWavAndGeneratesAMinute() throws Exception {
        File wav = tmp.newFile("1.wav");
        // Mono, 16-bit, 8000 frames per second, 63500 frames.
        WavFile out = WavFile.newWavFile(wav, 1, 63500, 16, 8000);
        double[] samples = new double[63500];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = 0.5 * Math.sin(i * 0.3);
        }
        out.writeFrames(samples, samples.length);
        out.close();
        DataSet data = (DataSet) newPrivate("zenneLio.lstmStuff.main.WavAI$WavDataset", 500, 500,
                new WavFile[] { WavFile.openWavFile(wav) });
        assertEquals(1, data.training.size());
        List<DataStep> steps = data.training.get(0).steps;
        // 63500 samples make 127 chunks of 500. Each step pairs a chunk with the next one, giving
        // 127 − 1 = 126 steps.
        assertEquals(126, steps.size());
        // Samples map from [-1, 1] to [0, 1], and each target is the next step's input.
        assertEquals(0.5, steps.get(0).input.w[0], 1e-4);
        assertEquals((0.5 * Math.sin(500 * 0.3) + 1) / 2, steps.get(0).targetOutput.w[0], 1e-4);
        assertArrayEquals(steps.get(0).targetOutput.w, steps.get(1).input.w, 0);
        Random rng = new Random(1);
        List<Model> layers = new ArrayList<Model>();
        layers.add(new FeedForwardLayer(500, 256, new ReLuUnit(), 0.08, rng));
        layers.add(new LstmLayer(256, 256, 0.08, rng));
        layers.add(new LstmLayer(256, 500, .08, rng));
        layers.add(new FeedForwardLayer(500, 500, new ReLuUnit(), 0.08, rng));
        NeuralNetwork net = new NeuralNetwork(layers);
        new NewTrainer(new RMSProp(0.99, 3.0, 1e-8)).train(net, 0.001, 1, data, 4, "unused", false, false, rng);

        File generated = new File(tmp.getRoot(), "generated_wav.wav");
        Method generate = data.getClass().getMethod("generate", String.class, NeuralNetwork.class, int.class, Random.class);
        // The method is public but its class is a private nested one, so reflection needs
        // setAccessible before invoke.
        generate.setAccessible(true);
        generate.invoke(data, generated.getPath(), net, 60, rng);
        // 60 seconds at 8000 frames per second is 480000 frames. At 2 bytes per mono 16-bit frame
        // plus a 44-byte header, the file is 960044 bytes.
        assertEquals(480000, WavFile.openWavFile(generated).getNumFrames());
        assertEquals(44 + 960000, generated.length());
    }

    @Test
    public void cryptoAiPlaysSessionsAndTrainsOnTheirReplays() throws Exception {
        File folder = tmp.newFolder("cryptos");
        StringBuilder gold = new StringBuilder("date,usd,eur\n");
        StringBuilder coin = new StringBuilder("date,open,high,cap,price\n");
        for (int day = 1; day <= 40; day++) {
            // Month is 1 + day / 28 and day of month 1 + day % 28. For example, day 27 gives month
            // 01 day 28, and day 28 gives month 02 day 01.
            String date = String.format("2017-%02d-%02d", 1 + day / 28, 1 + day % 28);
            // An empty last column falls back to the one before it.
            gold.append(date).append(",1200,").append(day % 2 == 0 ? "" : 1100 + day).append('\n');
            // Price swings between 800 and 1000 along a sine; the cap column is price × 1e6.
            double price = 900 + 100 * Math.sin(day / 5.0);
            coin.append(date).append(",0,0,").append(price * 1e6).append(',').append(price).append('\n');
        }
        Files.write(new File(folder, "Gold.csv").toPath(), gold.toString().getBytes());
        Files.write(new File(folder, "BTC.csv").toPath(), coin.toString().getBytes());
        File save = new File(tmp.getRoot(), "crypto.ser");
        File replays = new File(tmp.getRoot(), "crypto");
        CryptoAI ai = new CryptoAI(folder, save, replays, new GradientNoise(new Adam(0.9, 0.999, 1e-8)));
        double loss = ai.autoTrain(0.001, 2, 3);
        assertTrue(loss >= 0 && loss <= 1);
        assertTrue(save.exists());
        // The run must leave exactly two replay files.
        assertEquals(2, replays.listFiles().length);
    }

    @Test
    public void breakoutAiPlaysCatchAndRecordsIt() throws Exception {
        File dir = tmp.newFolder("breakout");
        // Allowed ten minutes because the game runs to its end in the child.
        String out = run(dir, 600, "zenneLio.lstmStuff.gameThingy.BreakoutAI", "play");
        assertTrue(out, out.contains("[DEBUG]: Final score was "));
        List<String> scores = Files.readAllLines(new File(dir, "scores.csv").toPath());
        assertEquals(2, scores.size());
        // Play mode keeps main's epsilon of 0: every action is the network's.
        for (String row : scores) {
            assertEquals(row, "0.0", row.split(",")[5]);
        }
        // A recording over 1000 bytes shows that frames were written, not just an empty container.
        assertTrue(new File(dir, "training.mp4").length() > 1000);
    }

    @Test
    public void resourceDisplayShowsItsGraphs() throws Exception {
        ResourceDisplay rd = new ResourceDisplay();
        rd.showFrame();
        // Gives the window time to appear before its visibility is checked.
        Thread.sleep(1500);
        assertTrue(rd.isVisible());
        rd.closeFrame();
    }
}
