/*
 * Drives the menus by key presses and checks cursors, states and kept choices: the main menu's six
 * items, the scrolling text dialogs, the menus before an event and the pause menu during one. The
 * state numbers are the ones the phone's helpers wait on, 52 being the idle main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {
	private Phone phone;

	@Before
	public void start() throws Throwable {
		phone = new Phone().toMainMenu();
	}

	@After
	public void close() throws Throwable {
		phone.close();
	}

	private int cursor(final String menu) throws Throwable {
		return phone.number(phone.get(phone.canvas, menu), "cursor");
	}

	@Test
	public void mainMenuReelsWrapAndEachItemOpensItsScene() throws Throwable {
		// Up from item 0 wraps to 5, so the main menu holds six items in one column.
		phone.press(Phone.UP);
		assertEquals(5, cursor("mainMenu"));
		phone.press(Phone.DOWN);
		assertEquals(0, cursor("mainMenu"));
		phone.press(Phone.SELECT);
		phone.await(67);
		phone.press(Phone.LEFT_SOFT);
		phone.await(52);
		// Coming back resets the cursor to 0, so one down reaches item 1, the high score tables.
		phone.press(Phone.DOWN, Phone.SELECT);
		phone.await(20);
		phone.press(Phone.LEFT_SOFT);
		phone.await(52);
		phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
		// Item 2 turns sound off, after toMainMenu turned it on, and the main menu stays up; items
		// 3 and 4 both open state 55.
		assertEquals(false, phone.get("GameCanvas", "isSound"));
		phone.press(Phone.DOWN, Phone.SELECT);
		assertEquals(55, phone.state());
		phone.press(Phone.LEFT_SOFT);
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertEquals(55, phone.state());
	}

	@Test
	public void textsScrollByThemselvesAndByKeysAndBackReturnsToTheMenu() throws Throwable {
		phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.SELECT);
		final Object dialog = phone.get(phone.canvas, "textDialog");
		assertEquals(true, phone.get(dialog, "scrollable"));
		phone.eventually("the next line", () -> phone.number(dialog, "firstLine") == 1);
		phone.press(Phone.UP, Phone.UP);
		assertEquals(0, phone.number(dialog, "firstLine"));
		phone.press(Phone.DOWN);
		assertEquals(1, phone.number(dialog, "firstLine"));
		phone.press(Phone.LEFT_SOFT);
		assertEquals(52, phone.state());
		assertEquals(0, cursor("mainMenu"));
		phone.press(Phone.UP, Phone.UP, Phone.SELECT);
		assertEquals(55, phone.state());
		phone.press(Phone.SELECT);
		assertEquals(55, phone.state());
		phone.press(Phone.LEFT_SOFT);
		assertEquals(52, phone.state());
	}

	@Test
	public void choicesBeforeAnEventGoOnAndBackAndAreKept() throws Throwable {
		phone.press(Phone.SELECT);
		phone.await(67);
		phone.press(Phone.DOWN, Phone.SELECT);
		phone.await(70);
		assertEquals(1, phone.number("GameCanvas", "gameMode"));
		// Two rights and a down reach 6 in a grid of four columns.
		phone.press(Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.SELECT);
		phone.await(71);
		assertEquals(6, phone.number("GameCanvas", "selectedSoil"));
		phone.press(Phone.DOWN, Phone.SELECT);
		phone.await(69);
		assertEquals(1, phone.number("GameCanvas", "selectedItem"));
		// Each back steps one menu up the chain, and the mode and soil choices outlast the return.
		phone.press(Phone.LEFT_SOFT);
		phone.await(71);
		phone.press(Phone.LEFT_SOFT);
		phone.await(70);
		phone.press(Phone.LEFT_SOFT);
		phone.await(67);
		phone.press(Phone.LEFT_SOFT);
		phone.await(52);
		assertEquals(1, phone.number("GameCanvas", "gameMode"));
		assertEquals(6, phone.number("GameCanvas", "selectedSoil"));
	}

	@Test
	public void cursorsWrapInOneColumnAndTheGridAndStopAtTheVenueStripEnds() throws Throwable {
		phone.press(Phone.SELECT);
		phone.await(67);
		phone.press(Phone.UP);
		assertEquals(1, cursor("gameTypeMenu"));
		phone.press(Phone.LEFT, Phone.SELECT);
		phone.await(70);
		phone.press(Phone.LEFT);
		// The soil grid wraps: left from 0 gives 11, right past 11 gives 0, and up from 1 gives 9,
		// so twelve items in four columns.
		assertEquals(11, cursor("soilMenu"));
		phone.press(Phone.RIGHT, Phone.RIGHT, Phone.UP);
		assertEquals(9, cursor("soilMenu"));
		phone.press(Phone.DOWN);
		assertEquals(1, cursor("soilMenu"));
		phone.press(Phone.SELECT);
		phone.await(71);
		phone.press(Phone.SELECT);
		phone.await(69);
		// The venue strip does not wrap: left, up and down leave it at 0, and six rights stop at
		// the last of six.
		phone.press(Phone.LEFT, Phone.UP, Phone.DOWN);
		assertEquals(0, cursor("groundMenu"));
		for (int i = 0; i < 6; ++i) {
			phone.press(Phone.RIGHT);
		}
		assertEquals(5, cursor("groundMenu"));
	}

	@Test
	public void systemMenuContinuesFreezesAndLeaves() throws Throwable {
		phone.startEvent(1, 0);
		final Object game = phone.game();
		phone.run(game, () -> phone.number(game, "time") > 0);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(61, phone.state());
		phone.press(Phone.LEFT_SOFT);
		assertEquals(100, phone.state());
		phone.press(Phone.RIGHT_SOFT);
		final Object runner = ((Object[]) phone.get(game, "runners"))[0];
		final Object animation = phone.get(runner, "animation");
		// While the pause menu, state 61, is up, a runner's animation state stays unchanged for
		// 300 ms; select resumes it.
		final int[] frozen = ((int[]) phone.get(animation, "state")).clone();
		Thread.sleep(300);
		assertTrue(Arrays.equals(frozen, (int[]) phone.get(animation, "state")));
		phone.press(Phone.SELECT);
		assertEquals(100, phone.state());
		phone.eventually("animation", () -> !Arrays.equals(frozen, (int[]) phone.get(animation, "state")));
		phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.SELECT);
		phone.await(52);
		phone.startEvent(1, 3);
		// In the javelin, up and select in a fresh pause menu set state -1, the state close also
		// uses to stop the game thread.
		phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.SELECT);
		assertEquals(-1, phone.state());
	}
}
