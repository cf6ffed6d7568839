/*
 * Tests music state and saved progress on one running game. start makes the start screen's choices
 * with the sound off, waits for the menu and sets byte 1 of record 0 before any test runs. Tests
 * enter a stage through GamePlay and read game.sound and the record stores directly. The
 * persistence test runs this class's main twice in separate JVMs that share a temporary user.home:
 * the first run writes progress and exits through the menu, the second reads it. Each run reports
 * back through a line starting with "RESULT ".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

// Music and saved progress. The start screen is shown once per run, so the
// sound is switched off there before the tests, and the test that relies on
// that choice runs first (name order); the others switch it in the settings.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundSaveTest
{
	static GameScreen game;

	@BeforeClass
	public static void start() throws Exception
	{
		game = GamePlay.start();
		// SELECT confirms the language and RIGHT flips the sound choice before SELECT confirms it.
		GamePlay.press(GamePlay.SELECT);
		GamePlay.press(GamePlay.RIGHT);
		GamePlay.press(GamePlay.SELECT);
		GamePlay.waitFor(1);
		byte[] data = game.loadRecords(0);
		data[1] = 1;
		game.saveRecords(0, data);
	}

	@Test
	public void aStageIsSilentWhenTheSoundIsTurnedOffAtTheStart() throws Exception
	{
		inStage();
		// Gives the stage 300 ms in which music could start before the channel is checked.
		Thread.sleep(300);
		assertFalse(game.sound.isBusy(0));
	}

	@Test
	public void musicPlaysInAStageOnceTheSettingsTurnTheSoundOn() throws Exception
	{
		soundInSettings(true);
		inStage();
		assertTrue(game.sound.isBusy(0));
	}

	@Test
	public void thePauseMenuStopsTheMusicAndResumingStartsIt() throws Exception
	{
		soundInSettings(true);
		GameScene stage = inStage();
		// Polls up to 250 times at 20 ms, about 5 s, for the stage to reach state 1 before the
		// soft key pauses it.
		for(int i = 0; stage.state != 1 && i < 250; i++)
			Thread.sleep(20);
		GamePlay.press(GamePlay.SOFT_RIGHT);
		assertFalse(game.sound.isBusy(0));
		GamePlay.press(GamePlay.SELECT);
		assertTrue(game.sound.isBusy(0));
	}

	@Test
	public void coinsAddUpAndStopAt99() throws Exception
	{
		byte[] data = game.loadRecords(0);
		data[0] = 90;
		game.saveRecords(0, data);
		// 90 + 5 gives 95. Adding 60 more would reach 155, past a byte's 127, so the expected 99
		// shows the sum is capped.
		game.addScore(5);
		assertEquals(95, game.loadRecords(0)[0]);
		game.addScore(60);
		assertEquals("capped, not wrapped past 127", 99, game.loadRecords(0)[0]);
	}

	// hours, minutes, seconds at bytes 10+s, 15+s, 20+s of record 1; an hour outweighs 59:59
	@Test
	public void aFasterTimeReplacesTheBestTimeAndASlowerOneDoesNot() throws Exception
	{
		// In seconds, 0:59:59 is 3599 and 1:00:00 is 3600, so the second call is slower and must
		// leave the first time in place.
		game.recordTime(2, 0, 59, 59);
		game.recordTime(2, 1, 0, 0);
		assertEquals("slower kept out", Arrays.toString(new int[] { 0, 59, 59 }), bestTime(2));
		game.recordTime(2, 0, 30, 5);
		assertEquals("faster taken", Arrays.toString(new int[] { 0, 30, 5 }), bestTime(2));
	}

	// two runs of the game in their own JVMs on MicroEmulator's file record stores
	@Test
	public void progressWrittenInOneRunIsReadByTheNext() throws Exception
	{
		// A fresh temporary home means the file record stores start empty and are shared only by
		// these two runs.
		File home = Files.createTempDirectory("rms").toFile();
		assertEquals("left", run(home, "write"));
		// Coins from record 0, then from record 1 the unlock byte for stage index 1 and the
		// stage-0 best time at bytes 10, 15 and 20.
		assertEquals("coins 7, stage 2 unlocked, best time 0:02:30", "7 1 0 2 30", run(home, "read"));
	}

	// the child JVM: "write" earns progress as the results screen does and leaves through the menu's exit;
	// "read" prints what a new start finds
	public static void main(String[] args) throws Exception
	{
		try
		{
			System.setProperty("java.awt.headless", "true");
			// The same launch as GamePlay.start, except for --rms file, so records outlive the
			// JVM.
			Headless.main(new String[] { "--device", "device/device.xml", "--rms", "file", "--appclassloader", "system", "GameMIDlet" });
			for(int i = 0; GameCanvas.instance == null && i < 1000; i++)
				Thread.sleep(20);
			game = (GameScreen) GameCanvas.instance;
			// Lets GamePlay's helpers act on this run's game.
			GamePlay.game = game;
			GamePlay.waitFor(0);
			if(args[0].equals("read"))
			{
				byte[] coins = game.loadRecords(0);
				byte[] stages = game.loadRecords(1);
				System.out.println("RESULT " + coins[0] + " " + stages[1] + " " + stages[10] + " " + stages[15] + " " + stages[20]);
				return;
			}
			GamePlay.press(GamePlay.SELECT);
			GamePlay.press(GamePlay.SELECT);
			GamePlay.waitFor(1);
			game.addScore(7);
			// takeSlot(1) is expected to set the byte the read run prints as stage 2 unlocked.
			game.takeSlot(1);
			game.recordTime(0, 0, 2, 30);
			int[] exit = { GamePlay.LEFT, GamePlay.SELECT, GamePlay.LEFT, GamePlay.SELECT };
			for(int i = 0; i < exit.length; i++)
				GamePlay.press(exit[i]);
			// Waits up to 200 rounds of 50 ms, about 10 s, for GameCanvas.run to leave every
			// thread's stack.
			for(int i = 0; gameRuns() && i < 200; i++)
				Thread.sleep(50);
			System.out.println(gameRuns() ? "RESULT still running" : "RESULT left");
		}
		finally
		{
			// Ends the JVM even when emulator threads are still alive, so the parent's
			// process.waitFor returns.
			System.exit(0);
		}
	}

	private static boolean gameRuns()
	{
		// The game counts as running while any live thread has GameCanvas.run on its stack.
		StackTraceElement[][] stacks = Thread.getAllStackTraces().values().toArray(new StackTraceElement[0][]);
		for(int i = 0; i < stacks.length; i++)
		{
			for(int j = 0; j < stacks[i].length; j++)
			{
				if(stacks[i][j].getClassName().equals("GameCanvas") && stacks[i][j].getMethodName().equals("run"))
					return true;
			}
		}
		return false;
	}

	private static String run(File home, String mode) throws Exception
	{
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Starts the same java binary with this JVM's class path and the given home, running this
		// class's main in the given mode.
		ProcessBuilder builder = new ProcessBuilder(java, "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "SoundSaveTest", mode);
		// Merging the error stream into standard output leaves a single stream to read until it
		// ends.
		builder.redirectErrorStream(true);
		Process process = builder.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String result = "";
		for(String line = in.readLine(); line != null; line = in.readLine())
		{
			if(line.startsWith("RESULT "))
				result = line.substring(7);
		}
		process.waitFor();
		return result;
	}

	private static String bestTime(int stage)
	{
		byte[] data = game.loadRecords(1);
		// Stage s reads bytes 10+s, 15+s and 20+s, so stage 2 reads 12, 17 and 22.
		return Arrays.toString(new int[] { data[10 + stage], data[15 + stage], data[20 + stage] });
	}

	private static GameScene inStage() throws Exception
	{
		// goTo(7) may stop on screen 20 instead; SELECT then starts a stage through screen 11, and
		// screen 2 is returned as the scene.
		GamePlay.goTo(7);
		GamePlay.press(GamePlay.SELECT);
		GamePlay.waitFor(11);
		return (GameScene) GamePlay.waitFor(2);
	}

	// menu: settings (one right), its sound item (one right), then the choice
	private static void soundInSettings(boolean on) throws Exception
	{
		GamePlay.goTo(1);
		GamePlay.press(GamePlay.RIGHT);
		GamePlay.press(GamePlay.SELECT);
		GamePlay.press(GamePlay.RIGHT);
		GamePlay.press(GamePlay.SELECT);
		GamePlay.waitFor(13);
		// LEFT is pressed only when the current setting differs from the wanted one.
		if(game.sound.isEnabled() != on)
			GamePlay.press(GamePlay.LEFT);
		GamePlay.press(GamePlay.SELECT);
		GamePlay.waitFor(1);
		assertEquals(on, game.sound.isEnabled());
	}

}
