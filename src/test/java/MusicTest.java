/*
 * Checks the music player's state after each answer to the sound prompt, state 57, and after the
 * main menu's sound item. Each test makes its own phone, since two of them must answer the prompt
 * themselves.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

public class MusicTest {
	private Phone phone;

	@After
	public void close() throws Throwable {
		phone.close();
	}

	private int playerState() throws Throwable {
		return ((Player) phone.get(phone.get("GameCanvas", "sound"), "player")).getState();
	}

	@Test
	public void leftSoftKeyAtThePromptStartsTheMusic() throws Throwable {
		phone = new Phone();
		phone.await(57);
		phone.press(Phone.LEFT_SOFT);
		assertEquals(Player.STARTED, playerState());
	}

	@Test
	public void rightSoftKeyAtThePromptLeavesItSilent() throws Throwable {
		phone = new Phone();
		phone.await(57);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(false, phone.get("GameCanvas", "isSound"));
		phone.await(52);
		phone.startEvent(1, 0);
		// With sound off the player stays prefetched, as it was made, even once an event starts.
		assertEquals(Player.PREFETCHED, playerState());
	}

	@Test
	public void soundItemStopsAndStartsTheMusic() throws Throwable {
		phone = new Phone().toMainMenu();
		phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertEquals(false, phone.get("GameCanvas", "isSound"));
		assertEquals(Player.PREFETCHED, playerState());
		// Selecting the sound item again turns sound back on and starts the music.
		phone.press(Phone.SELECT);
		assertEquals(true, phone.get("GameCanvas", "isSound"));
		assertEquals(Player.STARTED, playerState());
	}
}
