/*
 * Drives the running game from tests. start launches the MIDlet in MicroEmulator's headless
 * runner. screen reads the game's private current screen by reflection. press, hold, waitFor and
 * goTo send key codes and poll screenId until a wanted screen is shown. Every helper acts on the
 * static game field, which start, or a caller such as the child run in SoundSaveTest, must set
 * first.
 */
import java.lang.reflect.Field;

import org.microemu.app.Headless;

// Starts the real MIDlet as MicroEmulator does (headless, memory record
// stores, system class loader) and plays it through the phone's keys.
public class GamePlay
{
	/**
	 * Key codes handed unchanged to keyPressed and keyReleased.
	 */
	public static final int UP = -1;
	public static final int DOWN = -6;
	public static final int LEFT = -2;
	public static final int RIGHT = -5;
	public static final int SELECT = -20;
	public static final int SOFT_LEFT = -21;
	public static final int SOFT_RIGHT = -22;

	public static GameScreen game;

	public static GameScreen start() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--device", "device/device.xml", "--appclassloader", "system", "GameMIDlet" });
		long end = System.currentTimeMillis() + 20000;
		// Polls for up to 20 s; if no canvas appears, game stays null and the waitFor call below
		// fails.
		while(GameCanvas.instance == null && System.currentTimeMillis() < end)
			Thread.sleep(20);
		game = (GameScreen) GameCanvas.instance;
		waitFor(0);
		return game;
	}

	public static BaseScreen screen() throws Exception
	{
		Field field = GameScreen.class.getDeclaredField("screen");
		field.setAccessible(true);
		return (BaseScreen) field.get(game);
	}

	// waits until the screen is shown and done loading
	public static BaseScreen waitFor(int screenId) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while(System.currentTimeMillis() < end)
		{
			BaseScreen screen = screen();
			// A screen counts only when the id matches, its instance exists and it reports
			// isFinished as false.
			if(game.screenId == screenId && screen != null && !screen.isFinished())
			{
				Thread.sleep(100);
				return screen;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("screen " + screenId + " not reached, on " + game.screenId);
	}

	public static void press(int key) throws Exception
	{
		hold(key, 60);
	}

	public static void hold(int key, int ms) throws Exception
	{
		game.keyPressed(key);
		Thread.sleep(ms);
		game.keyReleased(key);
		Thread.sleep(80);
	}

	// through the keys to the menu (1) or the stage select (7; 20 after a lost stage)
	public static void goTo(int target) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		// The loop also ends on 20 when 7 is the target, and it gives up after 60 s, leaving the
		// final waitFor to throw.
		while(game.screenId != target && !(target == 7 && game.screenId == 20) && System.currentTimeMillis() < end)
		{
			int id = game.screenId;
			BaseScreen screen = screen();
			if(screen == null || screen.isFinished())
			{
				Thread.sleep(50);
				continue;
			}
			// The start screen takes two choices, each confirmed with SELECT.
			if(id == 0)
			{
				press(SELECT);
				press(SELECT);
			}
			else if(id == 1)
				press(SELECT);
			else if(id == 7 || id == 12 || id == 20)
				press(SOFT_LEFT);
			else if(id == 2 || id == 4 || id == 15)
			{
				if(!screen.isMenuOpen())
					press(SOFT_RIGHT);
				int[] keys = { DOWN, DOWN, SELECT, LEFT, SELECT };
				// Keys are sent only while the pause menu stays open, so a menu that closes early
				// stops the sequence.
				for(int i = 0; i < keys.length && screen.isMenuOpen(); i++)
					press(keys[i]);
			}
			long wait = System.currentTimeMillis() + 1500;
			// Waits up to 1.5 s for the id or the screen instance to change before the next round
			// decides again.
			while(game.screenId == id && screen() == screen && System.currentTimeMillis() < wait)
				Thread.sleep(20);
		}
		waitFor(target == 7 && game.screenId == 20 ? 20 : target);
	}
}
