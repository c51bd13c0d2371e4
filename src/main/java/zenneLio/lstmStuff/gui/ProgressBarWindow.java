package zenneLio.lstmStuff.gui;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

/**
 * Small, non-resizable window with a progress bar and a text label under it for the current loss.
 * The constructor shows it at once.
 */
public class ProgressBarWindow {
	private JFrame frame;
	private JProgressBar progressBar;
	private JLabel lblCurrentLoss;
	/**
	 * Create a new progress bar in its own window with the specified maximum value. Automatically
	 * displays on-screen. Do not set the progress bar to be larger than its maximum value -- it
	 * will simply freeze whenever it would be set to more than its maximum anyways.
	 * 
	 * @param max The value at which the progress bar will be completely full.
	 */
	public ProgressBarWindow(int max) {
		try {
			// A failure to set the system look and feel is only printed, and the default look is
			// kept.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		frame = new JFrame("Progress");
		frame.setResizable(false);
		// Closing from the title bar does nothing, so the window goes away only through close().
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// With a null layout every component is placed by setBounds, and the pane size of 500 by
		// 43 is sized to fit the bar and the label.
		frame.getContentPane().setLayout(null);
		frame.getContentPane().setPreferredSize(new Dimension(500,43));
		
		progressBar = new JProgressBar();
		progressBar.setBounds(10,11,480,14);
		progressBar.setMaximum(max);
		frame.getContentPane().add(progressBar);
		
		lblCurrentLoss = new JLabel("");
		lblCurrentLoss.setBounds(10, 25, 480, 14);
		frame.getContentPane().add(lblCurrentLoss);
		
		frame.pack();
		frame.setVisible(true);
	}
	/**
	 * Set the loss value to be displayed with the progress bar.
	 * 
	 * @param loss The value to display.
	 */
	public void setLoss(float loss) {
		// The float is widened to double before formatting, so the label can show extra digits
		// such as 0.10000000149011612 for 0.1f.
		lblCurrentLoss.setText(Double.toString(loss));
	}
	/**
	 * Close the progress bar by hiding it and disposing of it.
	 */
	public void close() {
		frame.setVisible(false);
		frame.dispose();
	}
	/**
	 * Set the progress bar to the assigned value.
	 * 
	 * @param progress The value to give to the progress bar. Assigning a value larger than the
	 * progress bar's maximum will result in it being set to its maximum value.
	 */
	public void setProgress(int progress) {
		// Values above the maximum are clamped to it. Values below the minimum are passed through
		// unchanged.
		if (progress > progressBar.getMaximum()) {
			progressBar.setValue(progressBar.getMaximum());
			return;
		}
		progressBar.setValue(progress);
	}
}
