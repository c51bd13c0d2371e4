/*
 * Shows a window with two scrolling line graphs, one for CPU load and one for memory use, sampled
 * through Sigar. The constructor builds labels and white panels at fixed positions and reads the
 * CPU model, clock, core count and total memory. showFrame makes the window visible and starts a
 * thread on run(). About every 200 ms, run shifts two history arrays, takes a new sample,
 * refreshes the CPU label and redraws both panels, until the window is hidden. closeFrame hides
 * the window and waits for that thread.
 */
package zenneLio.lstmStuff.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.InputStream;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.hyperic.sigar.CpuInfo;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.Sigar;

/**
 * A resource monitor that shows the CPU and RAM usages of the system as
 * time passes. Uses the Sigar library from Hyperic SIGAR.
 * 
 */
public class ResourceDisplay extends JFrame implements Runnable{
	/**
	 * Created by each showFrame call and joined by closeFrame.
	 */
	private Thread thread;
	private Sigar sigar = new Sigar();
	private Mem mem;
	private JPanel cpuPanel, memoryPanel;
	/**
	 * Taken lazily inside run and released when its loop ends.
	 */
	private Graphics cpuGraphics = null, memoryGraphics = null;
	private CpuPerc cpu;
	private JLabel lblCpuInfo;
	private CpuInfo cpuInfo;
	private String customCpuName;
	
	private static Color cpuColor = new Color(17,125,187), cpuFillColor = new Color(206,226,240);
	private static Color memoryColor = new Color(149,40,180), memoryFillColor = new Color(227,212,230);
	/**
	 * Computed once; when true, the core figure in the CPU label is halved.
	 */
	private final boolean hyperthreadingEnabled;
	/**
	 * Multiplier applied to every child's bounds in the constructor; at 1.0 the pixel values stand
	 * as written.
	 */
	private final double SCALE = 1.0;
	private final Font FONT = new Font("Dialog",Font.PLAIN,12);
	
	/**
	 * Sample history in pixels of panel height, with index 0 newest. Run sizes it to panel width
	 * plus one entry.
	 */
	private int[] usages;
	private int[] memUsages;
	/**
	 * Default constructor.
	 * @throws Exception if SIGAR cannot be queried
	 */
	public ResourceDisplay() throws Exception {
		this(null,null,null);
	}
	/**
	 * Create a new resource display window with various parameters.
	 * 
	 * @param title The custom title for the window or null for the default title.
	 * @param customCpuName The custom name of the CPU or null for the auto generated
	 * by SIGAR
	 * @param customMemoryType The type of memory to be displayed (i.e. "DDR3")
	 * @throws Exception if SIGAR cannot be queried
	 */
	public ResourceDisplay(String title, String customCpuName, String customMemoryType) throws Exception {
		super(title==null?"System Resources":title);
		this.customCpuName = customCpuName;
		getContentPane().setLayout(null);
		getContentPane().setPreferredSize(new Dimension(400,140));
		setResizable(false);
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		JLabel lblCpu = new JLabel("CPU:");
		lblCpu.setBounds(10,11,46,14);
		getContentPane().add(lblCpu);
		
		// Runs the external command before any CPU label text is built.
		hyperthreadingEnabled = isHyperthreadingEnabled();
		
		// Only the first CPU entry is read.
		cpuInfo = sigar.getCpuInfoList()[0];
		// Example: 3500 MHz with 8 total cores and hyperthreading reads "3.5GHz (4C/8T)".
		lblCpuInfo = new JLabel(((customCpuName==null)?cpuInfo.getModel():customCpuName) + " @ " + Double.toString(cpuInfo.getMhz()/1000.0d) + "GHz (" + Integer.toString(cpuInfo.getTotalCores()/(hyperthreadingEnabled?2:1)) + "C/" + Integer.toString(cpuInfo.getTotalCores()) + "T)");
		lblCpuInfo.setBounds(66,11,324,14);
		getContentPane().add(lblCpuInfo);
		
		cpuPanel = new JPanel();
		cpuPanel.setBackground(Color.WHITE);
		cpuPanel.setBounds(10,31,380,35);
		getContentPane().add(cpuPanel);
		
		JLabel lblMemory = new JLabel("Memory:");
		lblMemory.setBounds(10, 77, 46, 14);
		getContentPane().add(lblMemory);
		
		mem = sigar.getMem();
		// Total bytes become GiB rounded up, so 15.9 GiB reads "16.0GB".
		JLabel lblMemoryInfo = new JLabel(Double.toString(Math.ceil(mem.getTotal()/1024d/1024d/1024d)) + "GB " + (customMemoryType==null?"":customMemoryType));
		lblMemoryInfo.setBounds(66, 77, 324, 14);
		getContentPane().add(lblMemoryInfo);
		
		memoryPanel = new JPanel();
		memoryPanel.setBackground(Color.WHITE);
		memoryPanel.setBounds(10,95,380,35);
		getContentPane().add(memoryPanel);
		
		// Runs after every child is added, so each one gets the SCALE rescale and each label gets
		// the shared font.
		for (Component c : getContentPane().getComponents()) {
			Rectangle r = c.getBounds();
			c.setBounds((int)(r.x*SCALE),(int)(r.y*SCALE),(int)(r.width*SCALE),(int)(r.height*SCALE));
			if (c instanceof JLabel)
				c.setFont(FONT);
		}
		
		pack();
	}
	/**
	 * Check if hyperthreading is enabled on this system. Detection relies on
	 * the Windows wmic command.
	 * 
	 * @return true if hyperthreading seems to be enabled, false if not.
	 */
	public static boolean isHyperthreadingEnabled() {
		try {
			Process process = Runtime.getRuntime().exec(new String[] {"wmic", "CPU", "Get", "NumberOfCores,NumberOfLogicalProcessors", "/Format:List"});
			// The output is read only after the process exits, one byte per char, while bytes are
			// available.
			process.waitFor();
			
			InputStream processIn = process.getInputStream();
			String output = "";
			while (processIn.available() > 0) output += (char)processIn.read();
			processIn.close();
			process.getOutputStream().close();
			process.getErrorStream().close();
			// Lines keep any trailing carriage return, which trim removes after the prefix.
			String[] lines = output.split("\n");
			
			int cores = -1, logicalProcessors = -1;
			
			for (String s : lines) {
				// 14 and 26 are the lengths of the prefixes "NumberOfCores=" and
				// "NumberOfLogicalProcessors=".
				if (s.startsWith("NumberOfCores=")) {
					cores = Integer.parseInt(s.substring(14).trim());
				} else if (s.startsWith("NumberOfLogicalProcessors=")) {
					logicalProcessors = Integer.parseInt(s.substring(26).trim());
				}
			}
			
			System.out.println("[DEBUG] Number of physical cores is " + Integer.toString(cores) + ", number of logical processors is " + Integer.toString(logicalProcessors));
			
			// Example: 4 cores and 8 logical processors give true. If neither line is found, both
			// stay -1 and the result is false, the same as on an exception.
			if (cores != logicalProcessors) return true;
		} catch (Exception e) {
			System.err.println("Error while trying to find out if hyperthreading is enabled: ");
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Display the window.
	 */
	public void showFrame() {
		setVisible(true);
		thread = new Thread(this);
		thread.start();
	}
	/**
	 * Hide the window.
	 */
	public void closeFrame() {
		// Hiding ends run's loop at its next visibility check, so the join can wait through one
		// sleep and a drawing pass.
		setVisible(false);
		try {
			thread.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void run() {		
		try {Thread.sleep(1000);} catch (Exception e) {e.printStackTrace();}
		
		// The arrays are sized from panel widths read after the first one-second pause.
		usages = new int[cpuPanel.getWidth()+1];
		memUsages = new int[memoryPanel.getWidth()+1];
		
		while (isVisible()) {
			if (cpuGraphics == null) cpuGraphics = cpuPanel.getGraphics();
			if (memoryGraphics == null) memoryGraphics = memoryPanel.getGraphics();
			// Shifting right by one drops the oldest sample and frees index 0.
			for (int i = usages.length-1; i > 0; i--) {
				usages[i] = usages[i-1];
			}
			for (int i = memUsages.length-1; i > 0; i--) {
				memUsages[i] = memUsages[i-1];
			}
			// If a query fails, the previous cpu, mem and cpuInfo values are kept for this pass.
			try {
				cpu = sigar.getCpuPerc();
				mem = sigar.getMem();
				cpuInfo = sigar.getCpuInfoList()[0];
			} catch (Exception e) {
				e.printStackTrace();
			}
			lblCpuInfo.setText(((customCpuName==null)?cpuInfo.getModel():customCpuName) + " @ " + Double.toString(cpuInfo.getMhz()/1000.0d) + "GHz (" + Integer.toString(cpuInfo.getTotalCores()/(hyperthreadingEnabled?2:1)) + "C/" + Integer.toString(cpuInfo.getTotalCores()) + "T)");
			// The combined fraction times the panel height gives pixels, for example 0.42*35 =
			// 14.7, cast to 14. Memory at 60% gives 0.6*35 = 21.
			int pixelHeight = (int) (cpu.getCombined() * cpuPanel.getHeight());
			usages[0] = pixelHeight;
			pixelHeight = (int) ((mem.getUsedPercent()/100.0d) * memoryPanel.getHeight());
			memUsages[0] = pixelHeight;
			cpuGraphics.setColor(Color.WHITE);
			memoryGraphics.setColor(Color.WHITE);
			cpuGraphics.fillRect(0, 0, cpuPanel.getWidth(), cpuPanel.getHeight());
			memoryGraphics.fillRect(0, 0, memoryPanel.getWidth(), memoryPanel.getHeight());
			// At x = i-1 the line starts from usages[length-i], so the oldest sample sits at the
			// left and index 0 at the right edge. A y of height-value-1 puts zero on the bottom
			// row. Each nonzero sample also gets a filled vertical line down to the bottom.
			for (int i = 1; i < usages.length; i++) {
				cpuGraphics.setColor(cpuColor);
				cpuGraphics.drawLine(i-1, cpuPanel.getHeight()-usages[usages.length-i]-1, i, cpuPanel.getHeight()-usages[usages.length-i-1]-1);
				if (usages[usages.length-i-1] != 0) {
					cpuGraphics.setColor(cpuFillColor);
					cpuGraphics.drawLine(i, cpuPanel.getHeight()-usages[usages.length-i-1]-1, i, cpuPanel.getHeight()-1);
				}
			}
			for (int i = 1; i < memUsages.length; i++) {
				memoryGraphics.setColor(memoryColor);
				memoryGraphics.drawLine(i-1, memoryPanel.getHeight()-memUsages[memUsages.length-i]-1, i, memoryPanel.getHeight()-memUsages[memUsages.length-i-1]-1);
				if (memUsages[memUsages.length-i-1] != 0) {
					memoryGraphics.setColor(memoryFillColor);
					memoryGraphics.drawLine(i, memoryPanel.getHeight()-memUsages[memUsages.length-i-1]-1, i, memoryPanel.getHeight()-1);
				}
			}
			
			// With 381 entries at 200 ms each, the graph spans roughly 76 seconds, plus drawing
			// time.
			try {Thread.sleep(200);} catch (Exception e) {e.printStackTrace();}
		}
		// The window is hidden: the panels' Graphics are released, and a later showFrame takes
		// new ones.
		if (cpuGraphics != null) cpuGraphics.dispose();
		if (memoryGraphics != null) memoryGraphics.dispose();
		cpuGraphics = null;
		memoryGraphics = null;
	}
	/**
	 * Sets the system look and feel, then opens a display with custom CPU and memory texts. Exits
	 * with status 1 if construction or showing fails.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try  {
			ResourceDisplay rd = new ResourceDisplay(null,"Intel(R) Xeon(R) CPU E5-1620 v4","DDR4 SDRAM PC4-17000, ECC, registered");
			rd.showFrame();
		} catch (Exception e) {
			System.err.println("Error: ");
			e.printStackTrace();
			System.exit(1);
		}
	}
}
