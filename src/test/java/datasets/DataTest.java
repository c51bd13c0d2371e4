/*
 * Checks data conversions: image pixels to tensor channels and back, text into one-hot steps, WAV
 * samples written and read again, and the range of RandomSeedable.choose.
 */
package datasets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cornell.lassp.houle.RngPack.RandomSeedable;
import matrix.Tensor;
import prinofen.DataStep;
import util.CifarLoader;
import zenneLio.lstmStuff.main.WavFile;

public class DataTest {

    /**
     * Each test gets a fresh temporary folder for its text and WAV files, and the folder is
     * removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cifarTensorAndImageRoundTrip() {
        BufferedImage image = new BufferedImage(4, 6, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 5, 0xFF8000);
        image.setRGB(0, 1, 0x0033CC);
        Tensor t = CifarLoader.asTensor(image);
        // setRGB takes (x, y) but getW takes (row, column), so pixel (3, 5) is read at (5, 3).
        // Channels 0, 1 and 2 are red, green and blue, each divided by 255.
        assertEquals(1.0, t.getMatrixAt(0).getW(5, 3), 0);
        assertEquals(128 / 255.0, t.getMatrixAt(1).getW(5, 3), 0);
        assertEquals(0xCC / 255.0, t.getMatrixAt(2).getW(1, 0), 0);
        BufferedImage back = CifarLoader.asImage(t);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 6; y++) {
                assertEquals(image.getRGB(x, y), back.getRGB(x, y));
            }
        }
    }

    @Test
    public void textStepsAreOneHotOverTheSortedVocabulary() throws Exception {
        File text = tmp.newFile("text.txt");
        Files.write(text.toPath(), "cab".getBytes());
        TextGenerationUnbroken data = new TextGenerationUnbroken(text.getPath(), 4, 5, 10, new Random(1));
        // The text "cab" has three distinct characters, so each one-hot vector has three entries.
        assertEquals(3, data.inputDimension);
        assertEquals(4, data.training.size());
        for (int i = 0; i < data.training.size(); i++) {
            for (DataStep step : data.training.get(i).steps) {
                // c->a or a->b, with vocabulary a, b, c
                if (step.input.w[2] == 1) {
                    assertArrayEquals(new double[] { 1, 0, 0 }, step.targetOutput.w, 0);
                } else {
                    assertArrayEquals(new double[] { 1, 0, 0 }, step.input.w, 0);
                    assertArrayEquals(new double[] { 0, 1, 0 }, step.targetOutput.w, 0);
                }
            }
        }
    }

    @Test
    public void wavWrittenThenReadGivesTheSamplesBack() throws Exception {
        File file = tmp.newFile("test.wav");
        // Two channels at 16 bits make 4-byte frames, so three frames are 12 data bytes after the
        // 44-byte header.
        WavFile out = WavFile.newWavFile(file, 2, 3, 16, 8000);
        double[] samples = { 0.5, -0.5, 1.0, -1.0, 0.25, 0, 0.1, 0.2 };
        // Four frames offered, three declared: the fourth is dropped.
        assertEquals(3, out.writeFrames(samples, 4));
        out.close();
        assertEquals(44 + 3 * 4, file.length());

        WavFile in = WavFile.openWavFile(file);
        assertEquals(3, in.getNumFrames());
        double[] read = new double[8];
        assertEquals(3, in.readFrames(read, 4));
        in.close();
        for (int i = 0; i < 6; i++) {
            // 1.0 is written as 32767 and read back as 32767 / 32768, so every sample returns
            // within 1/32767.
            assertEquals(samples[i], read[i], 1.0 / 32767);
        }
    }

    @Test
    public void chooseStaysBelowItsUpperBound() {
        double[] raw = { 0.0 };
        // raw is a one-element array, so the anonymous subclass sees each new value that the test
        // sets.
        RandomSeedable r = new RandomSeedable() {
            @Override
            public double raw() {
                return raw[0];
            }
        };
        // Raw values at both ends of [0, 1) give the lowest and the highest result, so the upper
        // argument itself is never returned.
        assertEquals(0, r.choose(0, 3));
        raw[0] = Math.nextDown(1.0);
        assertEquals(2, r.choose(0, 3));
        assertEquals(7, r.choose(5, 8));
    }
}
