package zenneLio.lstmStuff.gameThingy;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/*
 * Connects to Touhou 10: starts it, reads its stage and score from the game's memory and captures
 * its 640x480 window from the top-left corner of the screen.
 */
public class Touhou10Wrapper {
	// 32-bit little-endian ints in the game's memory; the score is kept divided by 10.
	private static final long STAGE_ADDRESS = 0x00474C7CL;
	private static final long SCORE_ADDRESS = 0x00474C44L;
	
	private static final int SCREEN_WIDTH = 640;
	private static final int SCREEN_HEIGHT = 480;
	
	// The life stars in the Player row of the side panel right of the play field.
	private static final int MAX_LIVES = 8;
	private static final int LIFE_ICON_X = 500;
	private static final int LIFE_ICON_Y = 130;
	private static final int LIFE_ICON_SPACING = 16;
	
	private File launcher;
	private Process game;
	private Robot robot;
	
	public Touhou10Wrapper(File launcher) throws Exception {
		this.launcher = launcher;
		this.robot = new Robot();
	}
	
	public void start() throws IOException {
		// The game's output goes to this process's console.
		game = new ProcessBuilder(launcher.getAbsolutePath()).inheritIO().start();
	}
	
	/**
	 * Until the game has mapped its memory, reading it fails, and that counts as not in a stage.
	 */
	public boolean isInStage() {
		// Also false before start, when there is no process yet.
		if(game == null || !game.isAlive())
			return false;
		try {
			return readInt(STAGE_ADDRESS) != 0;
		}catch(IOException e) {
			return false;
		}
	}
	
	public int getScore() throws IOException {
		return readInt(SCORE_ADDRESS) * 10;
	}
	
	public BufferedImage getGameScreen() {
		// Captures the screen, not the window: the game has to sit at the top-left corner, and
		// anything on top of it is captured too.
		return robot.createScreenCapture(new Rectangle(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT));
	}
	
	public int getExtraLivesFromGameScreen(BufferedImage screen) {
		int lives = 0;
		// One pixel per slot, at x = 500, 516, ..., 612 on row 130.
		for(int i = 0; i < MAX_LIVES; i++) {
			if(isStarRed(screen.getRGB(LIFE_ICON_X + i * LIFE_ICON_SPACING, LIFE_ICON_Y)))
				lives++;
		}
		return lives;
	}
	
	private static boolean isStarRed(int rgb) {
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		// Counts only a strongly red pixel, so a slot of another colour isn't a life.
		return r > 200 && g < 80 && b < 80;
	}
	
	public void stop() throws InterruptedException {
		if(game != null) {
			game.destroy();
			// Returns only once the process has exited.
			game.waitFor();
		}
	}
	
	private int readInt(long address) throws IOException {
		// Linux only: reads the game's memory through /proc, which needs start() first and
		// permission to read that process. The file is opened anew for each read.
		try(RandomAccessFile mem = new RandomAccessFile("/proc/" + game.pid() + "/mem", "r")) {
			mem.seek(address);
			int b0 = mem.read(), b1 = mem.read(), b2 = mem.read(), b3 = mem.read();
			// read gives -1 past the readable end; since bytes are 0 to 255, the OR is negative
			// exactly when one of them is -1.
			if((b0 | b1 | b2 | b3) < 0)
				throw new IOException("Can't read the game's memory at " + Long.toHexString(address));
			// Little-endian: bytes 0x10, 0x27, 0, 0 give 10000.
			return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
		}
	}
}
