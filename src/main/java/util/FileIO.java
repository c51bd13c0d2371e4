package util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import model.ConvNet;
import model.NeuralNetwork;

public class FileIO {
	
	/**
	 * Reads the file located in the path as a String
	 * 
	 * @param path The location of the file to read
	 */
	public static String readAllText(String path) throws Exception {
		String text = "";
		FileInputStream fis = new FileInputStream(new File(path));
		// Each byte becomes one char, so multi-byte text such as UTF-8 is not decoded. available()
		// is used as the end-of-file test.
		while(fis.available() > 0)
			text += (char)fis.read();
		fis.close();
		return text;
	}
	
	/**
	 * Writes a String to the file located in the path
	 * 
	 * @param path The location of the file to write
	 * @param text The String to save
	 */
	public static void writeAllText(String path, String text) throws Exception {
		FileOutputStream fos = new FileOutputStream(new File(path));
		for(char c : text.toCharArray()) {
			// Only the low 8 bits of each char are written, so characters above 255 lose their
			// high byte. Each byte is flushed as it is written.
			fos.write((byte)c);
			fos.flush();
		}
		fos.close();
	}
	
	/**
	 * Loads a NeuralNetwork from a file located in the path
	 * 
	 * @param path The location of the file to load
	 * @param network The NeuralNetwork to initialize
	 */
	public static void loadNeuralNetwork(String path, NeuralNetwork network) throws Exception {
		// The network decides the stream layout. The file must come from the matching saveState of
		// the same network type.
		try(DataInputStream fis = new DataInputStream(new FileInputStream(new File(path)))) {
			network.loadState(fis);
		}
	}
	
	/**
	 * Saves a NeuralNetwork to a file in the path
	 * 
	 * @param path The location to save the file
	 * @param network The NeuralNetwork to save
	 */
	public static void saveNeuralNetwork(String path, NeuralNetwork network) throws Exception {
		// The stream is closed even if saveState throws.
		try(DataOutputStream fos = new DataOutputStream(new FileOutputStream(new File(path)))) {
			network.saveState(fos);
		}
	}
	
	/**
	 * Loads a ConvNet from a file located in the path
	 * 
	 * @param path The location of the file to load
	 * @param network The ConvNet to initialize
	 */
	public static void loadNeuralNetwork(String path, ConvNet network) throws Exception {
		// This overload is chosen at compile time by the declared ConvNet type. A ConvNet held in
		// a NeuralNetwork variable would not reach it.
		try(DataInputStream fis = new DataInputStream(new FileInputStream(new File(path)))) {
			network.loadState(fis);
		}
	}
	
	/**
	 * Saves a ConvNet to a file in the path
	 * 
	 * @param path The location to save the file
	 * @param network The ConvNet to save
	 */
	public static void saveNeuralNetwork(String path, ConvNet network) throws Exception {
		try(DataOutputStream fos = new DataOutputStream(new FileOutputStream(new File(path)))) {
			network.saveState(fos);
		}
	}
}
