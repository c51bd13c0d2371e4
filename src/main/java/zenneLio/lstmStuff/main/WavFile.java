/*
 * Reads or writes uncompressed PCM WAV audio, converting between little-endian integer samples and
 * doubles. openWavFile makes a reader by walking the RIFF chunks up to the data chunk, leaving the
 * stream at the first sample. newWavFile makes a writer by writing the whole header up front from
 * the frame count it is given. Either kind then advances frameCounter through readFrames or
 * writeFrames, which both stop at numFrames, and close comes last.
 */
package zenneLio.lstmStuff.main;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes PCM WAV files. Samples are doubles in [-1, 1], channels interleaved.
 */
public class WavFile {
	/**
	 * Exactly one of in and out is set: in for an instance from openWavFile, out for one from
	 * newWavFile.
	 */
	private InputStream in;
	private OutputStream out;
	private int numChannels;
	private int bytesPerSample;
	private long numFrames;
	private long frameCounter = 0;
	
	private WavFile() {}
	
	public static WavFile openWavFile(File file) throws IOException {
		WavFile wav = new WavFile();
		wav.in = new BufferedInputStream(new FileInputStream(file));
		if(!wav.readId().equals("RIFF")) {
			wav.in.close();
			throw new IOException("Not a RIFF file: " + file.getPath());
		}
		wav.readLE(4);
		if(!wav.readId().equals("WAVE")) {
			wav.in.close();
			throw new IOException("Not a WAVE file: " + file.getPath());
		}
		while(true) {
			String id = wav.readId();
			long size = wav.readLE(4);
			if(id.equals("fmt ")) {
				int format = (int) wav.readLE(2);
				wav.numChannels = (int) wav.readLE(2);
				wav.readLE(4 + 4 + 2);	//sample rate, byte rate, block align
				int validBits = (int) wav.readLE(2);
				// Bits are rounded up to whole bytes, so 12 bits give 2 and 24 give 3.
				wav.bytesPerSample = (validBits + 7) / 8;
				// The 16 bytes just read are the standard format fields; anything past them, plus
				// a pad byte when the size is odd, is skipped.
				wav.skip(size - 16 + (size & 1));
				if(format != 1 || wav.bytesPerSample < 1 || wav.bytesPerSample > 4) {
					wav.in.close();
					throw new IOException("Only 8 to 32 bit PCM is supported: " + file.getPath());
				}
			} else if(id.equals("data")) {
				if(wav.bytesPerSample == 0) {
					wav.in.close();
					throw new IOException("Data chunk before format chunk: " + file.getPath());
				}
				// A frame is one sample per channel, so 12 data bytes at 2 channels of 16 bits
				// give 3 frames.
				wav.numFrames = size / (wav.bytesPerSample * wav.numChannels);
				return wav;
			} else {
				// Chunks are padded to an even length.
				wav.skip(size + (size & 1));
			}
		}
	}
	
	public static WavFile newWavFile(File file, int numChannels, long numFrames, int validBits, long sampleRate) throws IOException {
		WavFile wav = new WavFile();
		wav.out = new BufferedOutputStream(new FileOutputStream(file));
		wav.numChannels = numChannels;
		wav.numFrames = numFrames;
		wav.bytesPerSample = (validBits + 7) / 8;
		long blockAlign = wav.bytesPerSample * numChannels;
		long dataSize = numFrames * blockAlign;
		
		wav.writeId("RIFF");
		// The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
		// plus the data and its pad, so 12 data bytes give 48.
		wav.writeLE(36 + dataSize + (dataSize & 1), 4);
		wav.writeId("WAVE");
		wav.writeId("fmt ");
		wav.writeLE(16, 4);
		wav.writeLE(1, 2);	//PCM
		wav.writeLE(numChannels, 2);
		wav.writeLE(sampleRate, 4);
		wav.writeLE(sampleRate * blockAlign, 4);
		wav.writeLE(blockAlign, 2);
		wav.writeLE(validBits, 2);
		wav.writeId("data");
		wav.writeLE(dataSize, 4);
		return wav;
	}
	
	public long getNumFrames() {
		return numFrames;
	}
	
	/**
	 * Returns the number of frames read, fewer than asked at the end of the data.
	 */
	public int readFrames(double[] buffer, int numFramesToRead) throws IOException {
		int indx = 0;
		for(int f = 0; f < numFramesToRead; f++) {
			if(frameCounter == numFrames) return f;
			for(int c = 0; c < numChannels; c++) {
				long raw = readLE(bytesPerSample);
				// 8-bit WAV samples are unsigned around 128, so 0 maps to -1 and 255 to 127/128.
				if(bytesPerSample == 1) {
					buffer[indx++] = (raw - 128) / 128.0;
				} else {
					// Sign-extends the raw value: for 16 bits the shift is 48, so 0xFFFF becomes
					// -1 and is then divided by 32768.
					long shift = 64 - 8 * bytesPerSample;
					buffer[indx++] = ((raw << shift) >> shift) / (double) (1L << (8 * bytesPerSample - 1));
				}
			}
			frameCounter++;
		}
		return numFramesToRead;
	}
	
	/**
	 * Writes at most up to the declared frame count and returns the number of frames written.
	 */
	public int writeFrames(double[] buffer, int numFramesToWrite) throws IOException {
		int indx = 0;
		for(int f = 0; f < numFramesToWrite; f++) {
			if(frameCounter == numFrames) return f;
			for(int c = 0; c < numChannels; c++) {
				writeSample(buffer[indx++]);
			}
			frameCounter++;
		}
		return numFramesToWrite;
	}
	
	/**
	 * A writer fills the frames not yet written with silence, so the file matches its header.
	 */
	public void close() throws IOException {
		if(in != null) {
			in.close();
		}
		if(out != null) {
			// Zero becomes 128 in 8-bit mode and 0 otherwise, the midpoint in both cases.
			for(; frameCounter < numFrames; frameCounter++) {
				for(int c = 0; c < numChannels; c++) {
					writeSample(0);
				}
			}
			// This is the same pad byte that the RIFF size counts.
			if(((numFrames * numChannels * bytesPerSample) & 1) != 0) {
				out.write(0);
			}
			out.close();
		}
	}
	
	private void writeSample(double sample) throws IOException {
		if(sample > 1) sample = 1;
		if(sample < -1) sample = -1;
		// Clamped samples are scaled by 127 or by 2^(n-1) - 1, so in 16 bits 1.0 and -1.0 become
		// 32767 and -32767.
		if(bytesPerSample == 1) {
			writeLE(Math.round(sample * 127) + 128, 1);
		} else {
			writeLE(Math.round(sample * ((1L << (8 * bytesPerSample - 1)) - 1)), bytesPerSample);
		}
	}
	
	private String readId() throws IOException {
		byte[] id = new byte[4];
		for(int i = 0; i < 4; i++) {
			id[i] = (byte) readByte();
		}
		return new String(id, "US-ASCII");
	}
	
	private long readLE(int bytes) throws IOException {
		long val = 0;
		for(int i = 0; i < bytes; i++) {
			// Bytes are ORed in as non-negative values, so a 4-byte size up to 0xFFFFFFFF stays
			// positive in the long.
			val |= ((long) readByte()) << (8 * i);
		}
		return val;
	}
	
	private int readByte() throws IOException {
		int b = in.read();
		// A truncated header, chunk or sample therefore ends in this exception instead of a -1
		// value.
		if(b < 0) throw new IOException("Unexpected end of WAV file");
		return b;
	}
	
	private void skip(long bytes) throws IOException {
		for(long i = 0; i < bytes; i++) {
			readByte();
		}
	}
	
	private void writeId(String id) throws IOException {
		out.write(id.getBytes("US-ASCII"));
	}
	
	private void writeLE(long val, int bytes) throws IOException {
		for(int i = 0; i < bytes; i++) {
			out.write((int) (val >> (8 * i)) & 0xFF);
		}
	}
}
