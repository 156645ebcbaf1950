import javax.microedition.lcdui.Canvas;

/**
 * One competitor of an event, the player's own as the games' soil. level is the place, 1 to 4,
 * once the event has placed it, and 0 before.
 */
public final class Athlete {
	/** Speed added by one prompted press, and the player's top speed, in cm per frame. */
	private static final int GAIN = 10;
	private static final int TOP_SPEED = 80;
	public int level;
	/** Centimetres run, or thrown. */
	public int distance;
	public int speed;
	/** A rival's running speed, drawn at the start. */
	public int topSpeed;
	public Animation animation;
	/** The number key the game prompts next, and whether a counted press still waits for its release. */
	public int promptKey = Canvas.KEY_NUM4;
	public boolean keyDown;

	/**
	 * A press of the prompted key adds speed, once until a key is released, and prompts the other
	 * key; a wrong or repeated key adds nothing.
	 */
	public void press(final int n) {
		if (keyDown || n != promptKey) {
			return;
		}
		keyDown = true;
		speed = Math.min(TOP_SPEED, speed + GAIN);
		promptKey = promptKey == Canvas.KEY_NUM4 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4;
	}

	/** One frame of the player's own run: the speed falls off, then carries the athlete on. */
	public void run() {
		speed = Math.max(0, speed - speed / 24 - 1);
		distance += speed;
	}

	/** A distance on screen, at 8 pixels to the metre. */
	public static int toPixels(final int centimetres) {
		return centimetres * 2 / 25;
	}
}
