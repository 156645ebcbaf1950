/*
 * Runs sprints by pressing the prompted keys and checks the points per place, a championship total
 * and its saved high score, the high score tables, the key rule for speed and the order of places.
 * POINTS holds the points for places 1 to 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SprintTest {
	private static final int[] POINTS = { 10, 8, 7, 6 };
	private Phone phone;

	@Before
	public void start() throws Throwable {
		phone = new Phone().toMainMenu();
	}

	@After
	public void close() throws Throwable {
		phone.close();
	}

	/** Runs the started race to its result; returns the player's place. */
	private int race() throws Throwable {
		final Object game = phone.game();
		final Object athlete = phone.get(game, "soil");
		// A check that never holds makes run press until the race leaves its state; 62 is the
		// result.
		phone.run(game, () -> false);
		phone.await(62);
		return phone.number(athlete, "level");
	}

	@Test
	public void single100MetresShowsTheTimeAndScoresThePlace() throws Throwable {
		phone.startEvent(1, 0);
		// Slot 5 holds the runners' sprite data, the last slot of their animations.
		assertEquals("SpriteData", ((Object[]) phone.get("GameCanvas", "resourceCache"))[5].getClass().getName());
		final int place = race();
		assertEquals(POINTS[place - 1], phone.number(phone.canvas, "lastScore"));
		assertTrue(phone.number(phone.canvas, "currentScore") > 500);
		phone.press(Phone.RIGHT_SOFT);
		phone.await(52);
	}

	@Test
	public void championshipOfSixEventsEntersAndSavesTheHighScore() throws Throwable {
		phone.startEvent(0, 0);
		int total = POINTS[race() - 1];
		// After each result, right soft opens the venue menu with its cursor on the next venue,
		// left soft there stays put, and select starts that race.
		for (int venue = 1; venue < 6; ++venue) {
			phone.press(Phone.RIGHT_SOFT);
			phone.await(69);
			assertEquals(venue, phone.number(phone.get(phone.canvas, "groundMenu"), "cursor"));
			phone.press(Phone.LEFT_SOFT);
			assertEquals(69, phone.state());
			phone.press(Phone.SELECT);
			phone.await(100);
			total += POINTS[race() - 1];
			assertEquals(total, phone.number(phone.canvas, "lastScore"));
		}
		phone.press(Phone.RIGHT_SOFT);
		phone.await(20);
		assertEquals(true, phone.get(phone.canvas, "enteringName"));
		final int rank = phone.number(phone.canvas, "scoreRank");
		// These keys enter the name BYA at the rank the total reached.
		phone.press(Phone.DOWN, Phone.RIGHT, Phone.UP, Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.SELECT);
		phone.await(52);
		final String[][] names = (String[][]) phone.get("GameCanvas", "highScoreNames");
		assertEquals("BYA", names[0][rank]);
		// Overwriting the arrays and opening the tables again brings the entry back, so it was
		// saved.
		names[0][rank] = "QQQ";
		((int[][]) phone.get("GameCanvas", "highScores"))[0][rank] = 1;
		phone.press(Phone.DOWN, Phone.SELECT);
		phone.await(20);
		assertEquals("BYA", names[0][rank]);
		assertEquals(total, ((int[][]) phone.get("GameCanvas", "highScores"))[0][rank]);
	}

	@Test
	public void highScoreItemShowsTheFourEventsTables() throws Throwable {
		phone.press(Phone.DOWN, Phone.SELECT);
		phone.await(20);
		assertEquals(false, phone.get(phone.canvas, "enteringName"));
		phone.press(Phone.RIGHT);
		assertEquals(1, phone.number("GameCanvas", "selectedItem"));
		// The four tables wrap: left twice from 1 gives 3, right from 3 gives 0.
		phone.press(Phone.LEFT, Phone.LEFT);
		assertEquals(3, phone.number("GameCanvas", "selectedItem"));
		phone.press(Phone.RIGHT);
		assertEquals(0, phone.number("GameCanvas", "selectedItem"));
		phone.press(Phone.LEFT_SOFT);
		phone.await(52);
	}

	@Test
	public void aRepeatedOrWrongKeyAddsNoSpeed() throws Throwable {
		phone.startEvent(1, 0);
		final Object game = phone.game();
		final Object athlete = phone.get(game, "soil");
		phone.eventually("go", () -> phone.number(game, "frames") >= 20);
		// A long frame delay slows updates during the key checks; the no-gain checks use <= since
		// a frame may still lower the speed.
		phone.set("GameCanvas", "frameDelay", 1000);
		int speed = phone.number(athlete, "speed");
		phone.keyDown(Phone.NUM4);
		assertTrue(phone.number(athlete, "speed") > speed);
		speed = phone.number(athlete, "speed");
		// NUM6 while NUM4 is still down is ignored; after the release NUM4 is the wrong key, as
		// the prompt is now NUM6, and only NUM6 gains.
		phone.keyDown(Phone.NUM6);
		assertTrue(phone.number(athlete, "speed") <= speed);
		phone.keyUp(Phone.NUM6);
		phone.keyDown(Phone.NUM4);
		assertTrue(phone.number(athlete, "speed") <= speed);
		phone.keyUp(Phone.NUM4);
		phone.keyDown(Phone.NUM6);
		assertTrue(phone.number(athlete, "speed") > speed);
	}

	@Test
	public void placesFollowTheOrderOverTheLine() throws Throwable {
		phone.startEvent(1, 0);
		final Object game = phone.game();
		final Object[] runners = (Object[]) phone.get(game, "runners");
		final Object athlete = phone.get(game, "soil");
		// A slow player: one press every eight frames.
		int pressed = -1;
		while (phone.state() == 100) {
			final int frames = phone.number(game, "frames");
			// One press every eighth frame against a fall-off of at least 1 a frame keeps the
			// player slow, so it places last.
			if (frames % 8 == 0 && frames != pressed) {
				phone.press(phone.number(athlete, "promptKey"));
				pressed = frames;
			}
			Thread.sleep(1);
		}
		assertEquals(4, phone.number(athlete, "level"));
		for (final Object a : runners) {
			for (final Object b : runners) {
				// Runners over 10 m apart at the end must be placed in order; the margin leaves
				// out near ties.
				if (phone.number(a, "distance") > phone.number(b, "distance") + 1000) {
					assertTrue(phone.number(a, "level") < phone.number(b, "level"));
				}
			}
		}
	}
}
