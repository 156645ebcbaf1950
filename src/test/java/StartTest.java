/*
 * Tests drive a Phone through the game's startup, exit and pause paths, checking the state number
 * it reports and fields read by name. Each test builds its own phone, which close() disposes of
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
	/**
	 * Each test must assign this before anything can fail, since close() calls it unconditionally.
	 */
	private Phone phone;

	@After
	public void close() throws Throwable {
		phone.close();
	}

	@Test
	public void logoThenSoundPromptThenMainMenu() throws Throwable {
		final long start = System.currentTimeMillis();
		phone = new Phone();
		assertEquals(50, phone.state());
		phone.await(57);
		// The state 57 is not reached until at least 4500 ms after the phone was built.
		assertTrue(System.currentTimeMillis() - start >= 4500);
		phone.press(Phone.LEFT_SOFT);
		assertEquals(true, phone.get("GameCanvas", "isSound"));
		phone.await(60);
		phone.await(51);
		phone.await(52);
	}

	@Test
	public void exitItemEndsTheMidlet() throws Throwable {
		phone = new Phone().toMainMenu();
		phone.press(Phone.UP, Phone.SELECT);
		assertEquals(-1, phone.state());
		assertNull(MIDletBridge.getMIDletContext(phone.midlet));
	}

	@Test
	public void pauseReturnsToTheInterruptedRaceWithItsClockStopped() throws Throwable {
		phone = new Phone().toMainMenu();
		phone.startEvent(1, 0);
		final Object game = phone.game();
		// Waits until the race clock has started, so the freeze check compares a clock that had
		// been moving.
		phone.run(game, () -> phone.number(game, "time") > 0);
		phone.hide();
		assertEquals(68, phone.state());
		final int time = phone.number(game, "time");
		// While hidden, the clock must keep its value over 200 ms.
		Thread.sleep(200);
		assertEquals(time, phone.number(game, "time"));
		// The phone starts the MIDlet again after a pause: the same canvas comes back.
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		MIDletBridge.getMIDletAccess(phone.midlet).startApp();
		phone.settle();
		assertSame(phone.canvas, phone.get("Launcher", "canvas"));
		phone.press(Phone.LEFT_SOFT);
		assertEquals(100, phone.state());
		// Polls rather than asserting at once, because the clock needs time to advance.
		phone.eventually("the moving clock", () -> phone.number(game, "time") > time);
	}
}
