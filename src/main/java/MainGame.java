/*
 * Runs a sprint race frame by frame. init builds one runner per lane. update holds a ready count,
 * then moves the player with Athlete.run and each rival on a fixed ramp to its drawn top speed,
 * places each runner when it covers the track, and, once the player is placed, counts down to the
 * result scene. draw scrolls the track so the player stays at x 50, and key presses and releases
 * feed only the player's Athlete.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprint: four runners in four lanes, the player in lane 2, over a levelData row of track
 * sections (0 the start, 1 track, 2 the finish line).
 */
public final class MainGame {
	/** The length of one track section, in centimetres. */
	private static final int SECTION = 500;
	/** Frames of ready before go, and frames between the player's finish and the result. */
	private static final int READY_FRAMES = 20;
	private static final int END_FRAMES = 20;
	private static final int PLAYER_LANE = 2;
	public Athlete soil;
	public int scoreHigh;
	public int scoreLow;
	private Athlete[] runners;
	private int[] track;
	private int length;
	private Animation prompt;
	private Image timeImage;
	private int frames;
	private int time;
	private int finishers;
	private int endFrames;

	/** bodies holds the body image of each lane. */
	public void init(final int[] track, final int[] bodies) {
		GameCanvas.preloadResources(new int[] { 0, 1, 2, 3, 4, 5, 6, 7 });
		timeImage = GameCanvas.loadImage("/Image/time.png");
		this.track = track;
		// The sections mark points, so N sections span N-1 gaps: a 21-entry row gives 20 × 500 =
		// 10000 cm.
		length = (track.length - 1) * SECTION;
		runners = new Athlete[bodies.length];
		for (int i = 0; i < runners.length; ++i) {
			runners[i] = new Athlete();
			runners[i].animation = new Animation(new int[] { 0, 1 + bodies[i], 5 });
			// A rival's top speed falls in 40 to 55 cm per frame, against the player's 80.
			runners[i].topSpeed = 40 + Math.abs(GameCanvas.random.nextInt()) % 16;
		}
		// The player is lane 2, so bodies needs at least three entries; soil and runners[2] are
		// the same object.
		soil = runners[PLAYER_LANE];
		prompt = new Animation(new int[] { 6, 7 });
	}

	public void update() {
		// frames counts from 1, so updates 1 to 19 are the ready wait, before any runner moves or
		// the clock starts.
		if (++frames < READY_FRAMES) {
			return;
		}
		// The runners switch to sequence 1 only on the go frame; frames keeps counting past it, so
		// this runs once.
		if (frames == READY_FRAMES) {
			for (int i = 0; i < runners.length; ++i) {
				GameCanvas.setAnimationIndex(runners[i].animation, 1);
			}
		}
		// The clock gains 75 a frame only until the player is placed; after that endFrames counts
		// and equals 20 once, which loads the result.
		if (soil.level == 0) {
			time += 75;
		} else if (++endFrames == END_FRAMES) {
			GameCanvas.loadResultScene();
		}
		for (int i = 0; i < runners.length; ++i) {
			final Athlete runner = runners[i];
			if (runner == soil) {
				runner.run();
			} else {
				runner.speed = Math.min(runner.topSpeed, runner.speed + 4);
				runner.distance += runner.speed;
			}
			// Places go by finish order, and runners crossing in the same frame are placed in lane
			// order, since the loop walks the lanes in turn.
			if (runner.level == 0 && runner.distance >= length) {
				runner.level = ++finishers;
				if (runner == soil) {
					// Uses the time as already advanced this frame: 12375 splits into 12 and 37.
					scoreHigh = time / 1000;
					scoreLow = time % 1000 / 10;
				}
			}
		}
	}

	public void handleKey(final int n) {
		if (frames >= READY_FRAMES && soil.level == 0) {
			soil.press(n);
			GameCanvas.setAnimationIndex(prompt, soil.promptKey == GameCanvas.KEY_NUM4 ? 0 : 1);
		}
	}

	/** GameCanvas hands on every release, also while init has not yet made the athlete. */
	public void onKeyReleased() {
		if (soil != null) {
			soil.keyDown = false;
		}
	}

	public void draw(final Graphics graphics) {
		// The view keeps the player 50 px from the left; one 500 cm section is 40 px.
		final int viewX = Athlete.toPixels(soil.distance) - 50;
		graphics.setColor(0x3060A0);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, 70);
		graphics.setColor(0xC05030);
		graphics.fillRect(0, 70, GameCanvas.screenWidth, 120);
		graphics.setColor(0xFFFFFF);
		for (int i = 0; i <= runners.length; ++i) {
			graphics.drawLine(0, 78 + i * 28, GameCanvas.screenWidth, 78 + i * 28);
		}
		for (int i = 0; i < track.length; ++i) {
			final int x = Athlete.toPixels(i * SECTION) - viewX;
			// A plain section gets a small tick above the lanes; the start and the finish get a
			// bar across every lane.
			if (track[i] == 1) {
				graphics.fillRect(x, 72, 2, 4);
			} else {
				graphics.fillRect(x - 1, 78, 3, 28 * runners.length);
			}
		}
		for (int i = 0; i < runners.length; ++i) {
			GameCanvas.drawAnimation(graphics, runners[i].animation,
					Athlete.toPixels(runners[i].distance) - viewX, 100 + i * 28);
		}
		if (frames >= READY_FRAMES && soil.level == 0) {
			GameCanvas.drawAnimation(graphics, prompt, 50, 60 + PLAYER_LANE * 28);
		}
		GameCanvas.drawNumber(graphics, timeImage,
				GameCanvas.formatTime(time / 1000, time % 1000 / 10), 60, 8, 9, 0);
	}

	/**
	 * soil and track stay set, so onKeyReleased still finds its athlete.
	 */
	public void finish() {
		runners = null;
		prompt = null;
		timeImage = null;
	}
}
