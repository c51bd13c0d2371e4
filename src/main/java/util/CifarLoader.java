package util;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import matrix.Tensor;

public class CifarLoader {
	
	private File folder;
	private BufferedImage[] images;
	private int[] categories;
	
	public static final int AIRPLANE = 0;
	public static final int AUTOMOBILE = 1;
	public static final int BIRD = 2;
	public static final int CAT = 3;
	public static final int DEER = 4;
	public static final int DOG = 5;
	public static final int FROG = 6;
	public static final int HORSE = 7;
	public static final int SHIP = 8;
	public static final int TRUCK = 9;
	
	/**
	 * Class used for loading the CIFAR-10 datasets<br>
	 * Expects the binary version of the datasets in the given folder<br><br>
	 * There are 6 dataset files of 10000 images each
	 * 
	 * 
	 */
	public CifarLoader(File folder) {
		this.folder = folder;
	}
	
	/**
	 * Loads one of the 6 CIFAR-10 dataset file
	 * 
	 * @param batch The batch number of the dataset
	 * @param imageCountToLoad Number of images to load
	 * @return true if loaded successfully
	 * @throws Exception Folder is not found
	 */
	public boolean load(int batch, int imageCountToLoad) throws Exception {
		// Counts above 10000 are clamped to one batch file's size. A negative count makes the
		// array allocation throw.
		if(imageCountToLoad > 10000) imageCountToLoad = 10000;
		if(!folder.exists()) throw new FileNotFoundException(folder.getPath());
		if(!folder.isDirectory()) throw new Exception("Not a directory");

		File batchFile;

		//Locate the dataset file
		if(batch <= 5)
			batchFile = new File(folder.getPath() + "/data_batch_" + Integer.toString(batch) + ".bin");
		else
			batchFile = new File(folder.getPath() + "/test_batch.bin");
		
		// Each call replaces the previously loaded images and categories rather than appending to
		// them.
		images = new BufferedImage[imageCountToLoad];
		categories = new int[imageCountToLoad];
		try(FileInputStream fis = new FileInputStream(batchFile)) {
		for(int i=0; i<imageCountToLoad; i++) {
			BufferedImage newImage = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
			//Read category index
			categories[i] = fis.read();
			
			//Read RGB values
			int[] reds = new int[1024];
			int[] greens = new int[1024];
			int[] blues = new int[1024];
			
			for(int j=0; j<1024; j++)
				reds[j] = fis.read();
			for(int j=0; j<1024; j++)
				greens[j] = fis.read();
			for(int j=0; j<1024; j++)
				blues[j] = fis.read();
				
			//Set The Pixels
			for(int j=0; j<1024; j++)
				newImage.setRGB(j % 32, j / 32, new Color(reds[j], greens[j], blues[j]).getRGB());
			
			images[i] = newImage;
		}
		}
		return true;
	}
	
	/**
	 * Returns the BufferedImage of the specified index in the loaded dataset
	 * 
	 * @param index The index of the image
	 */
	public BufferedImage getImage(int index) {
		return images[index];
	}
	
	/**
	 * Returns the category index of the image with the specified index in the loaded dataset
	 * 
	 * @param index The index of the image
	 */
	public int getCategory(int index) {
		return categories[index];
	}
	
	/**
	 * Returns the category index of the specified image
	 * 
	 * @param image The image to look for
	 * @return The index of the category
	 */
	public int getCategoryForImage(BufferedImage image) {
		// This compares references through BufferedImage.equals, so only an instance returned by
		// getImage matches. A pixel-identical copy gives -1.
		for(int i=0; i<getImageCount(); i++) if (getImage(i).equals(image)) return getCategory(i);
		return -1;
	}
	
	/**
	 * Returns the number of images loaded from the dataset
	 */
	public int getImageCount() {return images.length;}
	
	/**
	 * Converts the given BufferedImage as a Tensor object with depth (number of channels) of 3<br>
	 * Each pixel is a double value with range of 0.0 to 1.0<br>
	 * The pixels are ordered correctly as is<br><br>
	 * 
	 * Matrix 0 is the red channel<br>
	 * Matrix 1 is the green channel<br>
	 * Matrix 2 is the blue channel<br>
	 * 
	 * @param image The input BufferedImage
	 * @return Returns the Tensor representation of the image
	 */
	public static Tensor asTensor(BufferedImage image) {
		Tensor toReturn = new Tensor(image.getWidth(), image.getHeight(), 3);
		for(int i=0; i<image.getWidth(); i++) {
			for(int j=0; j<image.getHeight(); j++) {
				int argb = image.getRGB(i, j);
				int r = (argb >> 16) & 0xFF;
				int g = (argb >> 8) & 0xFF;
				int b = (argb >> 0) & 0xFF;
	            
	            // Tensor matrices are addressed (row, column), so y goes first. Pixel (x=3, y=5)
	            // is stored at setW(5, 3).
	            toReturn.getMatrixAt(0).setW(j, i, r / 255.0);
	            toReturn.getMatrixAt(1).setW(j, i, g / 255.0);
	            toReturn.getMatrixAt(2).setW(j, i, b / 255.0);
			}
		}
		return toReturn;
	}
	
	/**
	 * Converts the given Tensor as a BufferedImage with 3 channels<br>
	 * Each pixel values are corrected ordered as is<br>
	 * 
	 * Matrix 0 is the red channel<br>
	 * Matrix 1 is the green channel<br>
	 * Matrix 2 is the blue channel<br>
	 * 
	 * @param t The input Tensor
	 * @return Returns the BufferedImage representation of the Tensor
	 */
	public static BufferedImage asImage(Tensor t) {
		// Depth 4 or more selects an ARGB image, but only channels 0 to 2 are written, and their
		// alpha stays 0.
		BufferedImage toReturn = new BufferedImage(t.getWidth(), t.getHeight(), t.getDepth() >= 4 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		for(int j=0; j<toReturn.getWidth(); j++) {
			for(int k=0; k<toReturn.getHeight(); k++) {
				
				int r=0, g=0, b=0;
				
				for(int i=0; i<t.getDepth() && i < 3; i++)
					switch(i) {
					case 0:
						// The cast truncates, so 0.999 gives 254, not 255. Values outside 0.0 to
						// 1.0 are clamped below.
						r = (int)(t.getMatrixAt(i).getW(k, j)*255.0);
						break;
					case 1:
						g = (int)(t.getMatrixAt(i).getW(k, j)*255.0);
						break;
					case 2:
						b = (int)(t.getMatrixAt(i).getW(k, j)*255.0);
						break;
				}
				
				if(r > 255) r = 255;
				if(r < 0) r = 0;
				if(g > 255) g = 255;
				if(g < 0) g = 0;
				if(b > 255) b = 255;
				if(b < 0) b = 0;
				
				// Components pack as 0xRRGGBB, so r=255, g=128, b=0 gives 0xFF8000.
				int rgb = r;
				rgb = (rgb << 8) + g;
				rgb = (rgb << 8) + b;
				
				toReturn.setRGB(j, k, rgb);
			}
		}
		return toReturn;
	}
	
	/**
	 * The cases are the category constants above. Anything else, including the -1 from
	 * getCategoryForImage, yields "Unknown".
	 */
	public String getCategoryString(int category) {
		String str = "";
		switch(category) {
		case AIRPLANE: str = "Airplane";break;
		case AUTOMOBILE: str = "Automobile";break;
		case BIRD: str = "Bird";break;
		case CAT: str = "Cat";break;
		case DEER: str = "Deer";break;
		case DOG: str = "Dog";break;
		case FROG: str = "Frog";break;
		case HORSE: str = "Horse";break;
		case SHIP: str = "Ship";break;
		case TRUCK: str = "Truck";break;
		default: str = "Unknown";break;
		}
		return str;
	}
}
