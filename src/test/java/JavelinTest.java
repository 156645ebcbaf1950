/*
 * Plays the javelin, event 3 of a single event, through the test phone and checks the score, the
 * place and the points the result keeps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JavelinTest {
	private Phone phone;
	private Object game;
	private Object athlete;

	@Before
	public void start() throws Throwable {
		phone = new Phone().toMainMenu();
		phone.startEvent(1, 3);
		game = phone.get(phone.canvas, "bonusGame");
		athlete = phone.get(game, "soil");
	}

	@After
	public void close() throws Throwable {
		phone.close();
	}

	@Test
	public void runUpAndThrowScoresTheDistanceAndThePlace() throws Throwable {
		// Throws after 12 m of the 20 m run-up; a score of at least 5000 needs a speed of 50 cm
		// per frame at the throw.
		phone.run(game, () -> phone.number(athlete, "distance") > 1200);
		phone.press(Phone.NUM5);
		final int score = phone.number(game, "score");
		assertTrue(score >= 5000);
		final int place = phone.number(athlete, "level");
		phone.await(62);
		assertEquals(score, phone.number(phone.canvas, "currentScore"));
		assertEquals(new int[] { 10, 8, 7, 6 }[place - 1], phone.number(phone.canvas, "lastScore"));
	}

	@Test
	public void runningOverTheLineWithNoThrowIsAFoul() throws Throwable {
		// Pressing on without 5 crosses the line: the foul scores 0, below every rival, so fourth,
		// and the later 5 is ignored.
		phone.run(game, () -> phone.number(athlete, "level") != 0);
		assertEquals(0, phone.number(game, "score"));
		assertEquals(4, phone.number(athlete, "level"));
		phone.press(Phone.NUM5);
		phone.await(62);
		assertEquals(0, phone.number(phone.canvas, "currentScore"));
		assertEquals(6, phone.number(phone.canvas, "lastScore"));
	}
}
