import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the README's start does, in MicroEmulator's headless mode, and drives it from
 * outside through the MIDlet's class loader: keys to GameCanvas, reads and writes of its fields.
 */
final class Phone {
	static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, SELECT = -20, UP = -1, DOWN = -6,
			LEFT = -2, RIGHT = -5, NUM4 = 52, NUM5 = 53, NUM6 = 54;
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	static {
		final PrintStream out = System.out;
		System.setOut(new PrintStream(out) {
			public void write(final byte[] b, final int off, final int len) {
				printed.write(b, off, len);
				super.write(b, off, len);
			}
		});
	}
	final MIDlet midlet;
	final ClassLoader loader;
	final Object canvas;

	Phone() throws Throwable {
		Headless.main(new String[] { "--classpath", new File("").toURI().toString(), "--device",
				"device/phone.xml", "--appclasspath", "target/classes", "Launcher" });
		midlet = MIDletBridge.getCurrentMIDlet();
		loader = midlet.getClass().getClassLoader();
		canvas = get("Launcher", "canvas");
	}

	private static Field field(Class<?> type, final String name) throws Throwable {
		for (;; type = type.getSuperclass()) {
			try {
				final Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				if (type.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	/** A static field of a game class, or a field of a game object. */
	Object get(final Object owner, final String name) throws Throwable {
		return owner instanceof String ? field(loader.loadClass((String) owner), name).get(null)
				: field(owner.getClass(), name).get(owner);
	}

	int number(final Object owner, final String name) throws Throwable {
		return ((Number) get(owner, name)).intValue();
	}

	void set(final Object owner, final String name, final Object value) throws Throwable {
		if (owner instanceof String) {
			field(loader.loadClass((String) owner), name).set(null, value);
		} else {
			field(owner.getClass(), name).set(owner, value);
		}
	}

	int state() throws Throwable {
		return number("GameCanvas", "state");
	}

	void keyDown(final int key) throws Throwable {
		call("keyPressed", key);
	}

	void keyUp(final int key) throws Throwable {
		call("keyReleased", key);
	}

	/**
	 * A method handle, not Method.invoke: after a few calls reflection would define an accessor
	 * class in the MIDlet's class loader, which refuses it.
	 */
	void call(final String method, final int key) throws Throwable {
		MethodHandles.publicLookup().findVirtual(canvas.getClass(), method,
				MethodType.methodType(void.class, int.class)).invoke(canvas, key);
	}

	void hide() throws Throwable {
		MethodHandles.publicLookup().findVirtual(canvas.getClass(), "hideNotify",
				MethodType.methodType(void.class)).invoke(canvas);
	}

	void press(final int... keys) throws Throwable {
		for (final int key : keys) {
			keyDown(key);
			keyUp(key);
		}
	}

	void await(final int state) throws Throwable {
		eventually("state " + state, () -> state() == state);
	}

	/** From the start, through the sound prompt with sound on, to the idle main menu. */
	Phone toMainMenu() throws Throwable {
		await(57);
		set("GameCanvas", "frameDelay", 10);
		press(LEFT_SOFT);
		await(52);
		return this;
	}

	/** From the idle main menu through game type, country, event and venue into the event. */
	void startEvent(final int gameType, final int event) throws Throwable {
		press(SELECT);
		await(67);
		for (int i = 0; i < gameType; ++i) {
			press(DOWN);
		}
		press(SELECT);
		await(70);
		press(SELECT);
		await(71);
		for (int i = 0; i < event; ++i) {
			press(DOWN);
		}
		press(SELECT);
		await(69);
		press(SELECT);
		await(event < 3 ? 100 + event : 103);
	}

	/** The running game's object: mainGame or bonusGame. */
	Object game() throws Throwable {
		final Object game = get(canvas, "mainGame");
		return game != null ? game : get(canvas, "bonusGame");
	}

	interface Check {
		boolean holds() throws Throwable;
	}

	void eventually(final String what, final Check check) throws Throwable {
		final long end = System.currentTimeMillis() + 15000;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				fail(what + " did not come");
			}
			Thread.sleep(2);
		}
	}

	/**
	 * Waits until MicroEmulator's event thread has carried out the display changes queued so far.
	 * A setCurrent queues its hideNotify only when it is carried out, so the queue is drained twice.
	 */
	void settle() throws Throwable {
		for (int round = 0; round < 2; ++round) {
			final CountDownLatch ran = new CountDownLatch(1);
			Display.getDisplay(midlet).callSerially(ran::countDown);
			eventually("the display events", () -> ran.getCount() == 0);
		}
	}

	/** Presses the prompted key of the player's athlete until the game's state ends or done holds. */
	void run(final Object game, final Check done) throws Throwable {
		final int state = state();
		final Object athlete = get(game, "soil");
		while (state() == state && !done.holds()) {
			press(number(athlete, "promptKey"));
			Thread.sleep(1);
		}
	}

	/**
	 * Lets a scene load under way finish, as the next test's start would cut it off, then stops the
	 * game thread, and fails where a scene asked for an image that is not there.
	 */
	void close() throws Throwable {
		eventually("the scene load", () -> !(Boolean) get("GameCanvas", "loading")
				|| (Boolean) get("GameCanvas", "contentReady"));
		set("GameCanvas", "state", (byte) -1);
		assertFalse("an image is missing", printed.toString("UTF-8").contains("fileName"));
	}
}
