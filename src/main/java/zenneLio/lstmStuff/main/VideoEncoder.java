/*
 * Streams images into an ffmpeg child process that encodes them as H.264 video. The constructor
 * starts ffmpeg reading raw rgb24 frames of (width * scale) x (height * scale) pixels from
 * standard input. Each encodeFrame call writes one frame's bytes in order, and finishEncode must
 * be called once at the end to close the pipe and wait for ffmpeg to exit.
 */
package zenneLio.lstmStuff.main;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Records frames as an H.264 MP4 through an ffmpeg child process that reads raw RGB frames on its
 * standard input. Each frame is enlarged scale times, nearest neighbour.
 */
public class VideoEncoder {
	private Process ffmpeg;
	private OutputStream frameOut;
	private int width;
	private int height;
	private int scale;
	
	public VideoEncoder(File output, int fps, int width, int height, int scale, String preset, int crf, boolean showOutput) throws IOException {
		this.width = width;
		this.height = height;
		this.scale = scale;
		ProcessBuilder pb = new ProcessBuilder("ffmpeg", "-y", "-loglevel", showOutput ? "info" : "error",
			"-f", "rawvideo", "-pix_fmt", "rgb24", "-s", Integer.toString(width * scale) + "x" + Integer.toString(height * scale),
			"-r", Integer.toString(fps), "-i", "-",
			"-c:v", "libx264", "-preset", preset, "-crf", Integer.toString(crf), "-pix_fmt", "yuv420p",
			output.getPath());
		pb.redirectOutput(showOutput ? ProcessBuilder.Redirect.INHERIT : ProcessBuilder.Redirect.DISCARD);
		// Errors are always shown, so a failed encode says why.
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		ffmpeg = pb.start();
		frameOut = new BufferedOutputStream(ffmpeg.getOutputStream());
	}
	
	public void encodeFrame(BufferedImage frame) throws IOException {
		if(frame.getWidth() != width || frame.getHeight() != height) {
			throw new IOException("Frame is " + frame.getWidth() + "x" + frame.getHeight() + ", expected " + width + "x" + height);
		}
		// One enlarged row: with width 640 and scale 2 it holds 1280 pixels, 3840 bytes, and x /
		// scale maps each pixel back to its source column.
		byte[] row = new byte[width * scale * 3];
		for(int y = 0; y < height; y++) {
			for(int x = 0; x < width * scale; x++) {
				int rgb = frame.getRGB(x / scale, y);
				row[x * 3] = (byte) (rgb >> 16);
				row[x * 3 + 1] = (byte) (rgb >> 8);
				row[x * 3 + 2] = (byte) rgb;
			}
			// Writing the row scale times repeats it vertically, so height source rows become the
			// height * scale rows that ffmpeg expects per frame.
			for(int i = 0; i < scale; i++) {
				frameOut.write(row);
			}
		}
	}
	
	public void finishEncode() throws Exception {
		// ffmpeg only finishes the file once its input ends, so the close must come before
		// waitFor.
		frameOut.close();
		int exitCode = ffmpeg.waitFor();
		if(exitCode != 0) {
			throw new Exception("ffmpeg exited with code " + Integer.toString(exitCode));
		}
	}
}
