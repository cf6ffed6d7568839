import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The menus played through the phone's keys on one running game. The names keep
// the order: the start's choice comes first, every later test begins and ends on
// the main menu (screen 1), whose new instance has entry 0 (play) picked.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	static final int DOWN = GamePlay.DOWN, LEFT = GamePlay.LEFT, RIGHT = GamePlay.RIGHT;
	static final int SELECT = GamePlay.SELECT, SOFT_LEFT = GamePlay.SOFT_LEFT, SOFT_RIGHT = GamePlay.SOFT_RIGHT;
	static GameScreen game;

	@BeforeClass
	public static void startGame() throws Exception
	{
		game = GamePlay.start();
	}

	// language: LEFT/RIGHT cycle the five, SELECT; sound: LEFT/RIGHT toggle, SELECT
	@Test
	public void step1StartChoiceLeadsToTheMenu() throws Exception
	{
		// From language 0, two RIGHTs pick language 2.
		press(RIGHT);
		press(RIGHT);
		assertEquals(2, game.langIndex);
		press(SELECT);
		assertTrue(game.sound.isEnabled());
		// Sound starts on; LEFT switches it off.
		press(LEFT);
		back(SELECT);
		assertEquals(2, game.langIndex);
		assertFalse(game.sound.isEnabled());
	}

	// menu: LEFT/RIGHT move over play, settings, tutorial, help, about, exit; SELECT opens
	@Test
	public void step2MenuEntriesOpenTheirScreensAndComeBack() throws Exception
	{
		// Play opens the stage select (7), and its left soft key returns to the menu.
		open(0, 7);
		back(SOFT_LEFT);

		// settings: a submenu of language, sound, back on the menu screen
		menu(1);
		press(SELECT);
		GamePlay.waitFor(9);
		// RIGHT moves the language from 2 to 3.
		press(RIGHT);
		back(SELECT);
		assertEquals(3, game.langIndex);
		menu(1);
		press(RIGHT);
		press(SELECT);
		GamePlay.waitFor(13);
		// The sound, off since step 1, goes back on.
		press(LEFT);
		back(SELECT);
		assertTrue(game.sound.isEnabled());

		// help: RIGHT turns the three pages round, LEFT goes back
		open(3, 6);
		for(int page = 1; page <= 3; page++)
		{
			press(RIGHT);
			// The pages run 1, 2, 0: the third RIGHT wraps to the first page.
			assertEquals(page % 3, field("frameIndex"));
		}
		back(LEFT);

		// about: any key goes back
		open(4, 10);
		back(SELECT);

		// tutorial: once it plays, its pause menu (right soft key) quits with a yes
		open(2, 4);
		long end = System.currentTimeMillis() + 10000;
		while(!GamePlay.screen().isMenuOpen() && System.currentTimeMillis() < end)
			press(SOFT_RIGHT);
		assertTrue(GamePlay.screen().isMenuOpen());
		// In the pause menu, two DOWNs reach quit, and the LEFT below answers yes.
		press(DOWN);
		press(DOWN);
		press(SELECT);
		press(LEFT);
		back(SELECT);

		// exit asks (state 4); RIGHT is no, and the menu stays
		menu(5);
		assertEquals(1, game.screenId);
		// Picking exit opens the question (state 4) without leaving screen 1.
		assertEquals(4, field("state"));
		press(RIGHT);
		press(SELECT);
		assertEquals(1, game.screenId);
		assertEquals(1, field("state"));
	}

	@Test
	public void step3StageSelectSidesOpenBonusesAndShop() throws Exception
	{
		open(0, 7);
		// From the stage select, LEFT opens screen 3 and RIGHT returns; a second RIGHT opens the
		// shop (8).
		press(LEFT);
		GamePlay.waitFor(3);
		press(RIGHT);
		GamePlay.waitFor(7);
		press(RIGHT);
		GamePlay.waitFor(8);
		press(LEFT);
		GamePlay.waitFor(7);
		back(SOFT_LEFT);
	}

	// shop: UP/DOWN pick a weapon, SELECT buys it
	@Test
	public void step4ShopSellsAWeaponForItsPrice() throws Exception
	{
		int w = 1;
		byte[] saved = game.loadRecords(0);
		// Before the sale there are five coins, and byte 2 + w is set to 1.
		saved[0] = 5;
		saved[2 + w] = 1;
		game.saveRecords(0, saved);
		open(0, 7);
		press(RIGHT);
		GamePlay.waitFor(8);
		// DOWN moves from weapon 0 to weapon w.
		press(DOWN);
		press(SELECT);
		saved = game.loadRecords(0);
		assertEquals(5 - ItemTable.items[w][5], saved[0]);
		// The sale clears byte 2 + w, and the second SELECT must not charge again.
		assertEquals(0, saved[2 + w]);
		press(SELECT);
		assertEquals(5 - ItemTable.items[w][5], game.loadRecords(0)[0]);
		press(LEFT);
		GamePlay.waitFor(7);
		back(SOFT_LEFT);
	}

	private static void press(int key) throws Exception
	{
		GamePlay.press(key);
	}

	// picks main-menu entry n
	private static void menu(int n) throws Exception
	{
		GamePlay.waitFor(1);
		// RIGHT is pressed n times from entry 0, which a new menu instance picks.
		for(int i = 0; i < n; i++)
			press(RIGHT);
		press(SELECT);
	}

	private static void open(int n, int screenId) throws Exception
	{
		menu(n);
		GamePlay.waitFor(screenId);
	}

	private static void back(int key) throws Exception
	{
		press(key);
		GamePlay.waitFor(1);
	}

	/**
	 * Reads a private int field of the current screen.
	 */
	private static int field(String name) throws Exception
	{
		Object screen = GamePlay.screen();
		Field field = screen.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(screen);
	}
}
