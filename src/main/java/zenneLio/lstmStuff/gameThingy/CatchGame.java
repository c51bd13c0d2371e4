/*
 * Simulates Catch on an 84 x 84 image: each renderNextFrame moves the paddle by the held keys,
 * drops the ball and redraws. create must run before init and any frame; destroy releases the
 * drawing context.
 */
package zenneLio.lstmStuff.gameThingy;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Random;

/*
 * The game Catch: a ball falls from a random column at the top, and the paddle along the bottom
 * row has to catch it. A caught ball scores 1, a missed one takes 1 away.
 */
public class CatchGame {
	private static final int SIZE = 84;
	private static final int BALLS_PER_GAME = 10;
	private static final int BALL_SIZE = 4;
	private static final int BALL_SPEED = 3;
	private static final int PADDLE_WIDTH = 12;
	private static final int PADDLE_HEIGHT = 4;
	private static final int PADDLE_SPEED = 3;
	
	private BufferedImage frame;
	private Graphics2D graphics;
	private Random random = new Random();
	
	/**
	 * Held-key flags; holding both cancels out.
	 */
	private boolean left, right;
	private int paddleX;
	private int ballX, ballY;
	private int balls;
	private double score;
	
	public void create() {
		frame = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		graphics = frame.createGraphics();
	}
	
	public void init() {
		score = 0;
		balls = 0;
		left = false;
		right = false;
		// Centered: (84 - 12) / 2 = 36.
		paddleX = (SIZE - PADDLE_WIDTH) / 2;
		newBall();
		draw();
	}
	
	private void newBall() {
		// Any column keeping the 4-pixel ball on the board, 0 to 80.
		ballX = random.nextInt(SIZE - BALL_SIZE + 1);
		ballY = 0;
	}
	
	public void renderNextFrame() {
		// After the tenth ball nothing moves; only the paddle is drawn.
		if(isGameOver()) {
			draw();
			return;
		}
		if(left) paddleX -= PADDLE_SPEED;
		if(right) paddleX += PADDLE_SPEED;
		paddleX = Math.max(0, Math.min(SIZE - PADDLE_WIDTH, paddleX));
		
		// From 0 at 3 a frame, the ball reaches 78 and is scored on its 26th frame.
		ballY += BALL_SPEED;
		// The ball is scored when it reaches the paddle's row.
		if(ballY + BALL_SIZE >= SIZE - PADDLE_HEIGHT) {
			// Any horizontal overlap counts; e.g. paddleX 36 covers 36 to 47, so a ball at 33 is
			// caught and one at 32 is not.
			boolean caught = ballX + BALL_SIZE > paddleX && ballX < paddleX + PADDLE_WIDTH;
			score += caught ? 1 : -1;
			balls++;
			newBall();
		}
		draw();
	}
	
	private void draw() {
		graphics.setColor(Color.BLACK);
		graphics.fillRect(0, 0, SIZE, SIZE);
		graphics.setColor(Color.WHITE);
		if(!isGameOver())
			graphics.fillRect(ballX, ballY, BALL_SIZE, BALL_SIZE);
		graphics.fillRect(paddleX, SIZE - PADDLE_HEIGHT, PADDLE_WIDTH, PADDLE_HEIGHT);
	}
	
	public BufferedImage getCurrentFrame() {
		return frame;
	}
	
	public void setLeft(boolean left) {
		this.left = left;
	}
	
	public void setRight(boolean right) {
		this.right = right;
	}
	
	public double getScore() {
		return score;
	}
	
	public boolean isGameOver() {
		return balls >= BALLS_PER_GAME;
	}
	
	public void destroy() {
		graphics.dispose();
		frame = null;
	}
}
