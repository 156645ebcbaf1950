import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The javelin: a run-up sped up by the prompted 4/6 presses, a throw with 5 before the foul line,
 * and a flight whose length follows the run-up speed at the throw.
 */
public final class BonusGame {
	/** The foul line, in centimetres from the start of the run-up. */
	private static final int FOUL_LINE = 2000;
	/** Centimetres thrown for each cm per frame of run-up speed. */
	private static final int THROW_FACTOR = 100;
	/** Frames of the javelin's flight, then frames until the result. */
	private static final int FLIGHT_FRAMES = 30;
	private static final int END_FRAMES = 20;
	public Athlete soil;
	/** The distance thrown, in centimetres; 0 for a foul. */
	public int score;
	private Athlete[] rivals;
	private Animation prompt;
	private Animation javelin;
	private Image timeImage;
	private boolean foul;
	private int throwDistance;
	/** Frames since the throw or the foul; -1 during the run-up. */
	private int endFrames = -1;

	public void init(final int body) {
		GameCanvas.preloadResources(new int[] { 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 });
		timeImage = GameCanvas.loadImage("/Image/time.png");
		soil = new Athlete();
		soil.animation = new Animation(new int[] { 8, 9 + body, 13 });
		prompt = new Animation(new int[] { 6, 7 });
		javelin = new Animation(new int[] { 14, 15 });
		rivals = new Athlete[3];
		for (int i = 0; i < rivals.length; ++i) {
			rivals[i] = new Athlete();
			rivals[i].distance = 4500 + Math.abs(GameCanvas.random.nextInt()) % 2000;
		}
	}

	public void update() {
		if (endFrames >= 0) {
			soil.speed /= 2;
			soil.distance += soil.speed;
			if (++endFrames == FLIGHT_FRAMES + END_FRAMES) {
				GameCanvas.loadResultScene();
			}
			return;
		}
		// Over the line with no throw: a foul.
		if (soil.distance > FOUL_LINE) {
			foul = true;
			end(0);
			return;
		}
		soil.run();
		if (soil.speed > 0 && soil.animation.index == 0) {
			GameCanvas.setAnimationIndex(soil.animation, 1);
		}
	}

	public void handleKey(final int n) {
		if (endFrames >= 0) {
			return;
		}
		if (n == GameCanvas.KEY_NUM5) {
			GameCanvas.setAnimationIndex(soil.animation, 2);
			foul = soil.distance > FOUL_LINE;
			end(foul ? 0 : soil.speed * THROW_FACTOR);
		} else {
			soil.press(n);
			GameCanvas.setAnimationIndex(prompt, soil.promptKey == GameCanvas.KEY_NUM4 ? 0 : 1);
		}
	}

	/** Places the throw among the rivals' and starts the flight. */
	private void end(final int distance) {
		score = distance;
		throwDistance = soil.distance;
		soil.level = 1;
		for (int i = 0; i < rivals.length; ++i) {
			if (rivals[i].distance > score) {
				++soil.level;
			}
		}
		endFrames = 0;
	}

	/** GameCanvas hands on every release, also while init has not yet made the athlete. */
	public void onKeyReleased() {
		if (soil != null) {
			soil.keyDown = false;
		}
	}

	public void draw(final Graphics graphics) {
		final int flight = Math.min(Math.max(endFrames, 0), FLIGHT_FRAMES);
		final int javelinDistance = throwDistance
				+ (FOUL_LINE + score - throwDistance) * flight / FLIGHT_FRAMES;
		final int viewX = Athlete.toPixels(foul || endFrames < 0 ? soil.distance : javelinDistance) - 50;
		graphics.setColor(0x3060A0);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, 70);
		graphics.setColor(0x40A040);
		graphics.fillRect(0, 70, GameCanvas.screenWidth, 120);
		graphics.setColor(0xC05030);
		graphics.fillRect(-viewX, 110, Athlete.toPixels(FOUL_LINE), 30);
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(Athlete.toPixels(FOUL_LINE) - viewX - 1, 70, 3, 120);
		// A mark every 10 m past the line.
		for (int i = 1; i <= 10; ++i) {
			graphics.fillRect(Athlete.toPixels(FOUL_LINE + i * 1000) - viewX, 72, 2, 4);
		}
		GameCanvas.drawAnimation(graphics, soil.animation,
				Athlete.toPixels(soil.distance) - viewX, 135);
		if (endFrames < 0) {
			GameCanvas.drawAnimation(graphics, prompt, Athlete.toPixels(soil.distance) - viewX, 95);
		} else if (!foul) {
			// The javelin rises and falls on a parabola 60 px high.
			GameCanvas.drawAnimation(graphics, javelin, Athlete.toPixels(javelinDistance) - viewX,
					120 - 240 * flight * (FLIGHT_FRAMES - flight) / (FLIGHT_FRAMES * FLIGHT_FRAMES));
		}
		if (endFrames >= FLIGHT_FRAMES) {
			GameCanvas.drawNumber(graphics, timeImage, GameCanvas.formatScore(score), 60, 8, 9, 0);
		}
	}

	public void finish() {
		rivals = null;
		prompt = null;
		javelin = null;
		timeImage = null;
	}
}
