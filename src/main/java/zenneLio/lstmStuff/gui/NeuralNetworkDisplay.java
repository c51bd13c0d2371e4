/*
 * Renders Matrix values as a picture stretched over a window whose size is fixed at construction.
 * Each channel is divided by its own largest entry, scaled to 0–255 and clamped, with image x
 * taken from the column and y from the row. One matrix gives grey, and two or three give colour
 * channels. While frozen, every title and drawing call returns at once, so the window keeps its
 * last picture and title. showGradients picks between w and dw, but only for grey pictures.
 */
package zenneLio.lstmStuff.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

import matrix.Matrix;

public class NeuralNetworkDisplay extends JFrame {
	private boolean frozen = false;
	/**
	 * Read only by matrixToImage, so it affects showFeature and one-channel showFeatures but not
	 * the colour paths.
	 */
	private boolean showGradients = false;
	/**
	 * The pane is scale times the matrix size, for example 28x28 at scale 10 gives 280x280.
	 */
	public NeuralNetworkDisplay(int width, int height, int scale) {
		super("Layer 0, feature 0");
		getContentPane().setPreferredSize(new Dimension(scale*width,scale*height));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setResizable(false);
		pack();
	}
	public void setTitle(int layer, int feature) {
		if (frozen) return;
		setTitle("Layer " + Integer.toString(layer) + ", output " + Integer.toString(feature));
	}
	/**
	 * A call with exactly one output resolves to the fixed-arity overload above. Two outputs {1,4}
	 * on layer 2 give "Layer 2, outputs 1,4", with no trailing comma.
	 */
	public void setTitle(int layer, int... outputs) {
		if (frozen) return;
		String s = "Layer " + Integer.toString(layer) + ", outputs ";
		for (int i = 0; i < outputs.length; i++) {
			s += Integer.toString(outputs[i]) + (i==outputs.length-1?"":",");
		}
		setTitle(s);
	}
	public void showFeature(Matrix m) {
		if (frozen) return;
		// The Graphics is taken here and disposed right after the single stretched draw.
		Graphics graphics = getContentPane().getGraphics();
		graphics.drawImage(matrixToImage(m),0,0,getContentPane().getWidth(),getContentPane().getHeight(),this);
		graphics.dispose();
	}
	public void showFeatures(Matrix... channels) {
		if (frozen) return;
		// Lengths other than one, two or three draw nothing.
		if (channels.length == 3) {
			Graphics graphics = getContentPane().getGraphics();
			graphics.drawImage(matricesToImage(channels[0], channels[1], channels[2]),0,0,getContentPane().getWidth(),getContentPane().getHeight(),this);
			graphics.dispose();
		}
		if (channels.length == 2) {
			Graphics graphics = getContentPane().getGraphics();
			// The blue channel is a new Matrix of the first channel's shape.
			graphics.drawImage(matricesToImage(channels[0],channels[1],new Matrix(channels[0].rows,channels[0].cols)),0,0,getContentPane().getWidth(),getContentPane().getHeight(),this);			
			graphics.dispose();
		}
		if (channels.length == 1) {
			showFeature(channels[0]);
		}
	}
	/**
	 * The image size comes from r, and g and b are read at the same indices.
	 */
	private BufferedImage matricesToImage(Matrix r, Matrix g, Matrix b) {
		BufferedImage result = new BufferedImage(r.cols,r.rows,BufferedImage.TYPE_INT_RGB);
		double largestr = -10000.0d;
		for (double d : r.w) {
			if (d > largestr) largestr = d;
		}
		double largestg = -10000.0d;
		for (double d : g.w) {
			if (d > largestg) largestg = d;
		}
		double largestb = -10000.0d;
		for (double d : b.w) {
			if (d > largestb) largestb = d;
		}
		
		for (int i = 0; i < r.cols; i++) {
			for (int j = 0; j < r.rows; j++) {
				// Example: a value of 0.5 with a largest of 2.0 gives 0.5/2*255 = 63.75, cast to
				// 63. Negative results clamp to 0.
				int red = (int) (r.getW(j, i) / largestr * 255.0d);
				int green = (int) (g.getW(j, i) / largestg * 255.0d);
				int blue = (int) (b.getW(j, i) / largestb * 255.0d);
				if (red > 255) red = 255;
				if (red < 0) red = 0;
				if (green > 255) green = 255;
				if (green < 0) green = 0;
				if (blue > 255) blue = 255;
				if (blue < 0) blue = 0;
				result.setRGB(i, j, (new Color(red,green,blue)).getRGB());
			}
		}
		return result;
	}
	private BufferedImage matrixToImage(Matrix m) {
		BufferedImage result = new BufferedImage(m.cols,m.rows,BufferedImage.TYPE_INT_RGB);
		double largest = -10000.0d;
		// The largest entry is taken from the same array that is drawn below.
		for (double d : (showGradients?m.dw:m.w)) {
			if (d > largest) largest = d;
		}
		for (int i = 0; i < m.cols; i++) {
			for (int j = 0; j < m.rows; j++) {
				int color = (int) ((showGradients?m.getDW(j, i):m.getW(j, i)) / largest * 255.0d);
				if (color > 255) color = 255;
				if (color < 0) color = 0;
				result.setRGB(i, j, (new Color(color,color,color)).getRGB());
			}
		}
		return result;
	}
	public boolean isFrozen() {
		return frozen;
	}
	public void setFrozen(boolean frozen) {
		this.frozen = frozen;
	}
	public boolean isShowGradients() {
		return showGradients;
	}
	public void setShowGradients(boolean showGradients) {
		this.showGradients = showGradients;
	}
}
