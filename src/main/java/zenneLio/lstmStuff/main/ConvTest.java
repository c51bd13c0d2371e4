/*
 * Trains or evaluates a small CIFAR image classifier built from convolution, ReLU, dropout and
 * pooling layers. main picks an optimizer from the first argument, loads CIFAR batches through
 * CifarLoader, wraps part of them in a CifarDataset and builds the ConvNet. With the argument
 * "true" it loads saved weights from cifar_test.ser and counts correct argmax predictions over
 * 4000 images. In that mode it also writes each parameter matrix as a grayscale PNG through
 * toImage and shows one random prediction in a modal dialog. Otherwise it runs 150 training rounds
 * that use the same file.
 */
package zenneLio.lstmStuff.main;

import pelnotec.Graph;

import datasets.CifarDataset;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import matrix.Matrix;
import matrix.Tensor;

import model.ConvDropout;
import model.ConvFlatten;
import model.ConvLayer;
import model.ConvNet;
import model.ConvNonlinLayer;
import model.PoolLayer;

import oblero.ReLuUnit;

import trainer.AMSGrad;
import trainer.GradientNoise;
import trainer.NewTrainer;
import trainer.RMSProp;

import util.CifarLoader;
import util.FileIO;

public class ConvTest {
	
    public static void main(String[] args) {
    	try {
			// A look-and-feel failure is only printed, so the program continues with the default
			// look.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	// RMSProp is the default optimizer; a first argument of "AMS", in any case, replaces it
    	// with AMSGrad wrapped in GradientNoise.
    	NewTrainer trainer = new NewTrainer(new RMSProp(0.999, 5.0, 1e-4));
    	if (args.length > 0) {
    		if(args[0].equalsIgnoreCase("AMS")) {
    			trainer = new NewTrainer(new GradientNoise(new AMSGrad(0.9, 0.999, 1e-5)));
    		}
    	}
        try {
        	/*test mode: evaluate a saved network instead of training*/
        	boolean isTestMode = args.length > 0 && args[0].equalsIgnoreCase("true");
			Random r = new Random();
        	/******* Load cifar dataset ******/
        	System.out.println("Loading images...");
        	CifarLoader cifar = new CifarLoader(new File("cifar/"));
        	/*num batches to load*/
        	int batchesToLoad = isTestMode ? 3 : 2;
        	cifar.load(batchesToLoad, 10000);
			System.out.println("Complete!");
			System.out.println("Preparing dataset...");
			/*set up dataset*/
			/*num images to use*/
			int imgs = 2000;
			CifarDataset data = new CifarDataset(cifar, imgs);
			// Outside test mode the loader reference is dropped and a collection is requested,
			// since training reads only from the dataset. Test mode keeps the loader because
			// evaluation and the dialog read images and categories straight from it.
			if (!isTestMode) {
				cifar = null;
				System.gc();
			}
			System.out.println("Complete!");
			/*******End Load Cifar Dataset******/
			
			/******* Prep network ******/
			System.out.println("Preparing " + "Convolutional Neural Network" + "...");
			ConvNet net = new ConvNet();
			/*set up layers*/
			final int defaultNumThreads = 4;
			// The spatial sizes chain from layer to layer: 32-5+1=28, pooled 2x2 with stride 2 to
			// 14, then 14-5+1=10, pooled to 5, then 5-5+1=1. This leaves a 1x1x10 volume that
			// flattens to 10 scores. Each layer's declared input size must equal the previous
			// layer's output.
			net.addLayer(new ConvLayer(32, 32, 3, 5, 5, 16, 1, 0, 0.08, r, true, defaultNumThreads));//output 28x28, filter 5x5, depth 16
			net.addLayer(new ConvNonlinLayer(new ReLuUnit()));
			net.addLayer(new ConvDropout(0.1));
			net.addLayer(new PoolLayer(28, 28, 16, 2, 2, 2));//filter 2x2 stride 2
			net.addLayer(new ConvLayer(14, 14, 16, 5, 5, 20, 1, 0, 0.08, r, true, defaultNumThreads));//output 10x10, filter 5x5, depth 20
			net.addLayer(new ConvNonlinLayer(new ReLuUnit()));
			net.addLayer(new ConvDropout(0.1));
			net.addLayer(new PoolLayer(10, 10, 20, 2, 2, 2));
			net.addLayer(new ConvLayer(5, 5, 20, 5, 5, 10, 1, 0, 0.08, r, true, defaultNumThreads));//output 1x1, filter 5x5, depth 10 (one per category)
			net.addLayer(new ConvNonlinLayer(new ReLuUnit()));
			net.addLayer(new ConvFlatten(1, 1, 10));
			System.out.println("Complete!");
			/*******End Prep Network******/
			
			/******* Train ******/
			if (isTestMode) {
				System.out.println("Generating test output...");
				System.out.println("Loading Network from saved state...");
				// The network must already have the same layer shapes, because the saved state is
				// loaded into this instance.
				FileIO.loadNeuralNetwork("cifar_test.ser", net);
				System.out.println("Complete!");
				System.out.println("Passing through many images...");
				/*try to get the accuracy of the model*/
				int correct = 0;
				// Each image is passed forward with a fresh Graph, and the index of the largest of
				// its 10 outputs is compared with the image's category.
				for(int i = 0; i < 4000; i++) {
					Tensor input = CifarLoader.asTensor(cifar.getImage(i));
					/*only getting one output*/
					Graph graph = new Graph(false);
					Matrix output = net.forward(input, graph).getMatrixAt(0);
					/*find max*/
					int index = 0;
					double val = Double.MIN_VALUE;
					for(int j = 0; j < output.w.length; j++) {
						// The comparison is strict, so on ties the first index wins.
						if(output.w[j] > val) {
							val = output.w[j];
							index = j;
						}
					}
					/*find if correct*/
					if(index == cifar.getCategory(i)) {
						/*correct*/
						correct++;
					}
				}
				
				int cntr = 0;
				for(Matrix m : net.getParameters()) {
					// Parameter matrices are written in order as weight0.png, weight1.png and so
					// on.
					ImageIO.write(toImage(m), "png", new File("weight" + Integer.toString(cntr) + ".png"));
					cntr++;
				}
				
				// The accuracy is a percentage of the 4000 images; for example, 1000 correct
				// prints 25.0%.
				System.out.println("Done. Model accuracy is " + Double.toString(correct / 4000.0 * 100.0) + "%");
				System.out.println(Double.toString(correct / 4000.0 * 100.0));
				System.out.println("Passing through sample image...");
				
				
				// The sample index falls in [0, 4000), inside the range used for accuracy.
				int indx = r.nextInt(4000);
				Tensor input = CifarLoader.asTensor(cifar.getImage(indx));
				/*only getting one output*/
				Graph graph = new Graph(false);
				Matrix output = net.forward(input, graph).getMatrixAt(0);
				
				System.out.println("Done. Displaying result...");
				
				/*find max*/
				int index = 0;
				double val = Double.MIN_VALUE;
				for(int i = 0; i < output.w.length; i++) {
					if(output.w[i] > val) {
						val = output.w[i];
						index = i;
					}
				}
				/*display the result*/
				String viewStr = cifar.getCategoryString(index);
				// The label reads as the predicted category name with its index, followed by the
				// expected name and index.
				viewStr += " (" + Integer.toString(index) + "), should be " + cifar.getCategoryString(cifar.getCategory(indx)) + " (" + Integer.toString(cifar.getCategory(indx)) + ")"; 
				
				/*create window to display the image*/
				JDialog dia = new JDialog((Frame) null, "Result");
				dia.setResizable(false);
				dia.setContentPane(new JPanel());
				dia.getContentPane().setPreferredSize(new Dimension(225, 150));
				// Closing the window does nothing, so only the Close button hides the dialog.
				// Because the dialog is modal, setVisible(true) blocks until that happens.
				dia.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
				dia.getContentPane().add(new JLabel(new ImageIcon(cifar.getImage(indx))));
				dia.getContentPane().add(new JLabel(viewStr));
				JButton closeButton = new JButton("Close");
				closeButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						dia.setVisible(false);
					}
				});
				dia.getContentPane().add(closeButton);
				dia.setModal(true);
				dia.pack();
				dia.setVisible(true);
				
				cntr = 0;
				for(Matrix m : net.getParameters()) {
					// The same matrices are written again as 0.png, 1.png and so on, and their
					// count is printed to stderr.
					ImageIO.write(toImage(m), "png", new File(Integer.toString(cntr)+".png"));
					cntr++;
				}
				System.err.println(Integer.toString(cntr));
				
				
				System.out.println("Program done. Exiting.");
				System.exit(0);
				return;
			}
			System.out.println("Starting training...");
			int epochs = 150;
			double learningRate = 0.01;
			for(int i = 0; i < epochs; i++) {
				System.out.println("Progress info: Iteration " + Integer.toString(i + 1) + "/" + Integer.toString(epochs));
				try {
					// Each round passes the save file name and whether that file already exists to
					// trainConvNet.
					trainer.trainConvNet(net, learningRate, 2, data, 2, "cifar_test.ser", new File("cifar_test.ser").exists(), true, r);
				} catch (Exception e) {
					// The stack trace goes to stderr and then again to stdout, the learning rate
					// is divided by ten, and the process exits with status 1.
					e.printStackTrace();
					System.out.println("Error during training: ");
					String err = "";
					StringWriter exc = new StringWriter();
					e.printStackTrace(new PrintWriter(exc));
					err = exc.getBuffer().toString();
					System.out.println(err);
					System.out.println("Presuming learning rate is too high. Automatically decreasing learning rate to " + Double.toString(learningRate / 10));
					learningRate /= 10;
					System.exit(1);
				}
			}
			System.out.println("Complete!");
			System.out.println("Program done. Exiting.");
			System.exit(0);
			return;
			/*******End Train******/
		} catch (Exception e) {
			System.err.println("Error: ");
			e.printStackTrace();
			System.exit(1);
		}
        
    }
    
    /**
     * Produces one pixel per matrix entry, using the column as x and the row as y. Each value is
     * clamped to [0, 1] and scaled to a gray level; for example, 0.5 gives 127, -0.3 gives 0 and
     * 2.0 gives 255.
     */
    private static BufferedImage toImage(Matrix m) {
    	BufferedImage bi = new BufferedImage(m.cols, m.rows, BufferedImage.TYPE_INT_RGB);
    	
    	for(int i = 0; i < bi.getHeight(); i++) {
    		for(int j = 0; j < bi.getWidth(); j++) {
    			double g = m.getW(i, j);
    			if(g > 1) g = 1;
    			if(g < 0) g = 0;
    			bi.setRGB(j, i, new Color((int)(g * 255), (int)(g * 255), (int)(g * 255)).getRGB());
    		}
    	}
    	
    	return bi;
    }
    
    
}
