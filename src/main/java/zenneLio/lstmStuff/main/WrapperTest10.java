/*
 * Runs a manual test: it prints three subtraction results, starts the game through a
 * Touhou10Wrapper given a shortcut file, and opens a 640x480 window. Once the game reports a
 * stage, it copies the game screen into the window as grayscale. Each second it prints the score,
 * the frames drawn in that second and the extra-life count read from the latest screen. Leaving
 * the stage or closing the window stops the wrapper and exits; any exception exits with status 1.
 */
package zenneLio.lstmStuff.main;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JPanel;

import zenneLio.lstmStuff.gameThingy.Touhou10Wrapper;

public class WrapperTest10
{
	public static void main(String[] args)
	{
		try
		{
			System.out.println(Integer.toString(substract(7,-3)));
			System.out.println(Integer.toString(substract2(7,-3)));
			System.out.println(Integer.toString(substract3(7,-3)));
			Touhou10Wrapper w = new Touhou10Wrapper(new File("th.lnk"));
			w.start();
			JFrame dialog = new JFrame("Test");
			dialog.setResizable(false);
			dialog.setContentPane(new JPanel());
			dialog.getContentPane().setPreferredSize(new Dimension(640,480));
			dialog.getContentPane().setLayout(null);
			dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			dialog.setLocation(660,0);
			dialog.pack();
			dialog.setVisible(true);			
			// The window's Graphics is taken and capture begins only once a stage is running.
			while(!w.isInStage())
			{
				Thread.sleep(100);
			}
			Graphics g = dialog.getContentPane().getGraphics();
			g.setColor(Color.BLUE);
			g.setFont(new Font("Arial",Font.PLAIN,12));
			long startTime = System.currentTimeMillis();
			long targetTime = 16;
			startTime = System.currentTimeMillis();
			long debugTime = System.currentTimeMillis();
			int i = 0;
			while(w.isInStage()&&dialog.isVisible())
			{
				// The loop spins without sleeping, and this check allows at most one capture every
				// 16 ms, about 60 per second.
				if(System.currentTimeMillis()-startTime>=targetTime)
				{					
					startTime = System.currentTimeMillis();
			        BufferedImage bi = w.getGameScreen();
			        g.drawImage(grayscale(bi),0,0,dialog.getContentPane());
			        i++;
			        if(System.currentTimeMillis()-debugTime>=1000)
			        {
			        	debugTime = System.currentTimeMillis();
			        	System.out.println("Score: "+Integer.toString(w.getScore()));
			        	System.out.println("FPS: "+Integer.toString(i));
			        	System.out.println("Extra lives: "+Integer.toString(w.getExtraLivesFromGameScreen(bi)));
			        	i = 0;
			        	System.out.println();
			        }
				}
			}
			dialog.setVisible(false);
			g.dispose();
			w.stop();
			System.exit(0);
		}
		catch(Exception e)
		{
			System.err.println("Error: ");
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Returns x - y. The loop keeps drawing until i is negative, so y/i*|i| equals -y up to float
	 * rounding, which Math.round takes away; for (7,-3) it gives 10.
	 */
	public static int substract(int x,int y)
	{
		Random r = new Random();
		int i = 0;
		do
		{
			i = r.nextInt();
		}
		while(i>=0);
		return x + Math.round((y/(float)i)*Math.abs(i));
	}
	
	public static int substract2(int x,int y)
	{
		// Negates y through its decimal text by dropping a leading minus or adding one, so (7,-3)
		// adds 3 to give 10, and y=0 parses "-0" as 0.
		return x + Integer.parseInt(y < 0 ? Integer.toString(y).substring(1) : '-' + Integer.toString(y));
	}
	
	public static int substract3(int x,int y)
	{
		return x - y;
	}
	
	public static BufferedImage grayscale(BufferedImage in) throws Exception
	{
		BufferedImage toReturn = new BufferedImage(in.getWidth(),in.getHeight(),BufferedImage.TYPE_INT_RGB);
		for(int i = 0;i < in.getWidth();i++)
		{
			for(int j = 0;j < in.getHeight();j++)
			{
				int argb = in.getRGB(i,j);
				int r = (argb >> 16) & (0xFF);
				int g = (argb >> 8) & (0xFF);
				int b = (argb >> 0) & (0xFF);
				// Averages the three channels and truncates; pure red (255,0,0) gives 85, which is
				// packed as 0x555555 into all three channels.
				int gray = (int)(r/3.0+g/3.0+b/3.0);
				int rgb = gray;
				rgb = (rgb << 8) + gray;
				rgb = (rgb << 8) + gray;
				toReturn.setRGB(i,j,rgb);
			}
		}
		return toReturn;
	}
}
