import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The stage jobs, played through the phone's keys. Every test starts from
// wherever the one before left the game and walks back to the stage select.
// The scripted player looks at the screen (the walkers' and the boss's
// places) the way a person would, and answers only with keys.
public class StageTest
{
	static GameScreen game;

	@BeforeClass
	public static void start() throws Exception
	{
		game = GamePlay.start();
	}

	@Test
	public void theStageSelectOpensTheTutorialFirst() throws Exception
	{
		toStageSelect();
		// Record 0 byte 1 at 0 means the tutorial has not been seen yet.
		setRecord(0, 1, 0);
		GamePlay.press(GamePlay.SELECT);
		assertTrue(GamePlay.waitFor(4) instanceof RunnerScreen);
	}

	@Test
	public void theStageSelectOpensTheStageOnceTheTutorialIsSeen() throws Exception
	{
		toStageSelect();
		setRecord(0, 1, 1);
		GamePlay.press(GamePlay.SELECT);
		GamePlay.waitFor(11);
		GameScene stage = (GameScene) GamePlay.waitFor(2);
		assertEquals(0, stage.level);
	}

	// A stage win costs ~95 s of play (50 walkers, spawned one after another),
	// so the boss is played on from it rather than reached a second time. The
	// player owns weapon 4 (bought in the shop) and picks it with key 9.
	@Test
	public void aWonStageLeadsToItsBossAndAWonBossToTheResults() throws Exception
	{
		// Byte 6, which is 2 + 4, is 0 once weapon 4 is bought, as the shop leaves it.
		setRecord(0, 6, 0);
		GameScene stage = inStage();
		// '9' is the key code of the digit.
		GamePlay.press('9');
		assertEquals("weapon 4 chosen", 4, stage.player.itemIndex);
		// SELECT stays held, so the player fires all through the stage.
		game.keyPressed(GamePlay.SELECT);
		// The limit is 200 s for a stage of about 95 s.
		long end = System.currentTimeMillis() + 200000;
		while(game.screenId == 2 && System.currentTimeMillis() < end)
		{
			int x = stage.player.player.getX();
			int target = nearestWalker(stage, x);
			// The player turns only when facing away from the nearest walker.
			if(target >= 0 && (target < x) != stage.player.facingLeft)
				tap(target < x ? GamePlay.LEFT : GamePlay.RIGHT, 60);
			Thread.sleep(60);
		}
		game.keyReleased(GamePlay.SELECT);
		assertEquals("walkers cleared", 50, stage.clearedCount);
		GameScreen2 boss = (GameScreen2) GamePlay.waitFor(15);
		// This waits up to 5 s for the boss fight to start (state 1).
		for(int i = 0; boss.state != 1 && i < 250; i++)
			Thread.sleep(20);
		GamePlay.press('9');
		game.keyPressed(GamePlay.SELECT);
		end = System.currentTimeMillis() + 90000;
		while(game.screenId == 15 && System.currentTimeMillis() < end)
		{
			fightBoss(boss);
			Thread.sleep(60);
		}
		game.keyReleased(GamePlay.SELECT);
		assertTrue("boss beaten", boss.healthPoints <= 0);
		GamePlay.waitFor(12);
		// Record 1 byte 1 is the stage-2 unlock.
		assertEquals("stage 2 unlocked", 1, game.loadRecords(1)[1]);
	}

	@Test
	public void aLostStageGoesBackToTheStageSelect() throws Exception
	{
		GameScene stage = inStage();
		long end = System.currentTimeMillis() + 90000;
		while(game.screenId == 2 && System.currentTimeMillis() < end)
		{
			int x = stage.player.player.getX();
			int target = nearestWalker(stage, x);
			// No fire here: the player walks into the nearest walker until it dies.
			if(target >= 0 && Math.abs(target - x) > 3)
				tap(target < x ? GamePlay.LEFT : GamePlay.RIGHT, 150);
			Thread.sleep(60);
		}
		assertTrue(stage.player.dead);
		assertTrue(GamePlay.waitFor(20) instanceof TimerScreen);
	}

	@Test
	public void thePauseMenuResumesTheFrozenStage() throws Exception
	{
		GameScene stage = inStage();
		GamePlay.press(GamePlay.SOFT_RIGHT);
		assertTrue(stage.isMenuOpen());
		long time = stage.elapsedMs;
		Thread.sleep(500);
		// elapsedMs must not move while the menu is open.
		assertEquals("time stands while paused", time, stage.elapsedMs);
		GamePlay.press(GamePlay.SELECT);
		assertFalse(stage.isMenuOpen());
		Thread.sleep(300);
		assertSame(stage, GamePlay.screen());
		assertTrue(stage.elapsedMs > time);
	}

	@Test
	public void thePauseMenuRestartsTheStage() throws Exception
	{
		GameScene stage = inStage();
		Thread.sleep(500);
		GamePlay.press(GamePlay.SOFT_RIGHT);
		// One DOWN reaches restart.
		GamePlay.press(GamePlay.DOWN);
		GamePlay.press(GamePlay.SELECT);
		GameScene again = (GameScene) GamePlay.waitFor(2);
		assertNotSame(stage, again);
		// Restart creates a new GameScene whose elapsed time is smaller.
		assertTrue(again.elapsedMs < stage.elapsedMs);
	}

	@Test
	public void thePauseMenuQuitsToTheStageSelect() throws Exception
	{
		inStage();
		GamePlay.press(GamePlay.SOFT_RIGHT);
		GamePlay.press(GamePlay.DOWN);
		GamePlay.press(GamePlay.DOWN);
		GamePlay.press(GamePlay.SELECT);
		// LEFT answers yes to the quit question.
		GamePlay.press(GamePlay.LEFT);
		GamePlay.press(GamePlay.SELECT);
		assertTrue(GamePlay.waitFor(7) instanceof TimerScreen);
	}

	@Test
	public void theQuitQuestionKeepsPlayingUnlessYesIsChosen() throws Exception
	{
		GameScene stage = inStage();
		GamePlay.press(GamePlay.SOFT_RIGHT);
		GamePlay.press(GamePlay.DOWN);
		GamePlay.press(GamePlay.DOWN);
		GamePlay.press(GamePlay.SELECT);
		assertEquals("quit question", 6, stage.state);
		// SELECT without LEFT answers no.
		GamePlay.press(GamePlay.SELECT);
		assertEquals("back in the pause menu", 5, stage.state);
		assertEquals(2, game.screenId);
	}

	// a ball that falls on a resting one of its size merges with it, in whichever slot that one stands
	@Test
	public void aFallingBallMergesWithTheBallItLandsOn() throws Exception
	{
		GameScene stage = inStage();
		// The stage is paused so the game loop leaves the two balls alone.
		GamePlay.press(GamePlay.SOFT_RIGHT);
		assertTrue(stage.isMenuOpen());
		Projectile resting = stage.ballPool[0];
		Projectile falling = stage.ballPool[1];
		// Both balls are taken out of the pool so nothing spawns them again meanwhile.
		stage.ballPool[0] = null;
		stage.ballPool[1] = null;
		resting.reset(0, 0);
		// State 0 marks the resting ball; the other keeps reset's state and falls.
		resting.state = 0;
		resting.setPosition(88, 100);
		falling.reset(0, 0);
		falling.setPosition(88, 100);
		stage.balls[0] = resting;
		stage.balls[1] = falling;
		stage.resolveBubbles(0);
		assertEquals(1, resting.size);
		assertNull(stage.balls[1]);
	}

	// a hit walker of kind 2 or 3 plays its hit animation (200 ms) in as many frames as the sprite alone
	@Test
	public void aHitWalkerPlaysItsHitAnimationOnce() throws Exception
	{
		for(int kind = 2; kind <= 3; kind++)
		{
			SpriteSet sheet = ResourceLoader.openCache(15359 + kind);
			sheet.setFrames(ResourceLoader.loadFrameSet(15365 + kind));
			Walker walker = new Walker(10, 0, 0, sheet, 100000, kind, 0, 150);
			walker.hit(1);
			int frames = 0;
			// Runs 50 ms updates while animation 4 (hit) plays, at most 20 of them.
			for(; walker.body.getAnimation() == 4 && frames < 20; frames++)
				walker.update(50, 0, 0);
			AnimatedSprite alone = new AnimatedSprite();
			alone.setSheet(sheet);
			alone.setAnimation(4);
			// The count starts at 1 because the call that returns false is a frame as well.
			int ownFrames = 1;
			while(alone.advance(50))
				ownFrames++;
			assertEquals("kind " + kind, ownFrames, frames);
		}
	}

	// a boss's minion walks 0.044 px a ms, whatever share of a pixel a frame gives
	@Test
	public void aBossMinionWalksAtItsOwnSpeed() throws Exception
	{
		toStageSelect();
		setRecord(0, 15, 0);
		GameScreen2 boss = new GameScreen2(game);
		// Runs 52 ms frames until the boss fight plays, at most 500 of them.
		for(int i = 0; boss.state != 1 && i < 500; i++)
			boss.update(52);
		AnimatedSprite minion = boss.obstaclePool[0];
		boss.obstaclePool[0] = null;
		// Animation 9 is a walking minion, as fightBoss treats it.
		minion.setAnimation(9);
		minion.setX(150);
		boss.obstacles[0] = minion;
		for(int i = 0; i < 10; i++)
			boss.update(52);
		// 10 x 52 ms x 0.044 = 22.88 px, or 22 whole pixels. Dropping each frame's fraction of
		// 2.288 would give only 20.
		assertEquals(150 - 22, minion.getX());
	}

	// the minutes byte above 5 ranks 0, 5 ranks 1, 4 ranks 2, less ranks 3 (record 1, byte 5 + stage)
	@Test
	public void theResultsRankAStageByItsMinutes() throws Exception
	{
		toStageSelect();
		setRecord(0, 15, 0);
		setRecord(0, 17, 0);
		setRecord(0, 18, 5);
		// The rank byte is preset to -1, so a 1 there must come from this StageScreen.
		setRecord(1, 5, -1);
		new StageScreen(game);
		assertEquals(1, game.loadRecords(1)[5]);
	}

	private static GameScene inStage() throws Exception
	{
		toStageSelect();
		setRecord(0, 1, 1);
		GamePlay.press(GamePlay.SELECT);
		GamePlay.waitFor(11);
		GameScene stage = (GameScene) GamePlay.waitFor(2);
		for(int i = 0; stage.state != 1 && i < 250; i++)
			Thread.sleep(20);
		assertEquals("playing after the curtain", 1, stage.state);
		return stage;
	}

	// the stage select opens on the last unlocked stage: keep it on stage 1
	private static void toStageSelect() throws Exception
	{
		// Byte 1 of record 1 at 0 keeps stage 2 locked.
		setRecord(1, 1, 0);
		GamePlay.goTo(7);
	}

	private static void setRecord(int store, int index, int value)
	{
		byte[] data = game.loadRecords(store);
		data[index] = (byte) value;
		game.saveRecords(store, data);
	}

	private static void tap(int key, int ms) throws Exception
	{
		game.keyPressed(key);
		Thread.sleep(ms);
		game.keyReleased(key);
	}

	private static int nearestWalker(GameScene stage, int x)
	{
		int best = -1;
		for(int i = 0; i < stage.items.length; i++)
		{
			Walker walker = stage.items[i];
			// Walkers in state 2 or 3 are skipped; the result is -1 when none remains.
			if(walker != null && walker.state != 2 && walker.state != 3 && (best < 0 || Math.abs(walker.getX() - x) < Math.abs(best - x)))
				best = walker.getX();
		}
		return best;
	}

	// shoot the boss while it stands, the minions otherwise; step aside from its drop; pick up the prize
	private static void fightBoss(GameScreen2 boss) throws Exception
	{
		PlayerController player = boss.player;
		int x = player.player.getX();
		AnimatedSprite body = boss.bossSprite;
		AnimatedSprite prize = boss.bonusSprite;
		int animation = body.getAnimation();
		// In phase 2 with a prize out, the player walks to within 2 px of the prize.
		if(boss.phase == 2 && prize != null)
		{
			if(Math.abs(prize.getX() - x) > 2)
				tap(prize.getX() < x ? GamePlay.LEFT : GamePlay.RIGHT, 100);
		}
		else if((animation == 21 || animation == 23 && body.getY() <= 0) && Math.abs(body.getX() - x) < 30)
			tap((body.getX() > x ? x > 20 : x > 150) ? GamePlay.LEFT : GamePlay.RIGHT, 250);
		else
		{
			// Animation 22 is the standing boss; otherwise the target is the first walking minion.
			int target = animation == 22 ? body.getX() : -1;
			for(int i = 0; target < 0 && i < boss.obstacles.length; i++)
			{
				AnimatedSprite minion = boss.obstacles[i];
				if(minion != null && (minion.getAnimation() == 9 || minion.getAnimation() == 10))
					target = minion.getX();
			}
			if(target >= 0 && (target < x) != player.facingLeft)
				tap(target < x ? GamePlay.LEFT : GamePlay.RIGHT, 60);
		}
	}
}
