/*
 * Runs the game's top-level loop on a canvas and holds one current screen object, which it
 * updates, feeds input to and paints each frame. The constructor loads five string tables and
 * makes sure both save records exist. Start event phase 0 creates the sound player, two bitmap
 * fonts and the first screen. setScreen releases the old screen, builds a loading sprite that is
 * drawn while the new screen's isFinished returns true, and rebuilds the screen from screenId.
 * Letter keys are folded into action codes, and the rest of the class reads and writes two byte
 * records of score, flags, bonuses, ranks and best times.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas
{
	public int frameCount = 0;
	public int screenId = 0;
	/**
	 * Field initializers run in order, so this is always 0 here.
	 */
	public int prevScreenId = screenId;
	public int tickCount = 0;
	public int nextScreen;
	public int lastLevel;
	public int langIndex = 0;
	/**
	 * One table per language; langIndex picks the table every screen reads, so it must stay within
	 * 0..4.
	 */
	public Localization[] strings = new Localization[5];
	public SoundPlayer sound;

	public BitmapFont[] fonts;

	private BaseScreen screen;
	public AnimatedSprite loadingSprite;

	public GameScreen(MIDlet app)
			{
		super(app);

		strings[0] = ResourceLoader.openReader(7172);
		strings[1] = ResourceLoader.openReader(7173);
		strings[2] = ResourceLoader.openReader(7175);
		strings[3] = ResourceLoader.openReader(7174);
		strings[4] = ResourceLoader.openReader(7176);
		// Runs before any screen exists, so every later loadRecords(0) or loadRecords(1) finds a
		// record; the returned "fresh" value is ignored here.
		initSaveData();
	}

	/**
	 * The screen is only created in phase 0, so update and drawFrame do nothing before it, which
	 * guarantees sound and fonts exist whenever those methods reach them. Phase 1 stops channel 0
	 * and tells the screen it is hidden; both phases then reach the superclass handler.
	 */
	public void onEvent(int phase)
			{
		if(phase == 0)
		{
			sound = new GameSoundPlayer(this, 10);
			engine = sound;
			sound.start(0, 10240, -1, 0);

			fonts = new BitmapFont[2];
			fonts[0] = new BitmapFont();
			fonts[0].setGlyphs(ResourceLoader.loadFrameSet(7169));
			fonts[1] = new BitmapFont();
			fonts[1].setGlyphs(ResourceLoader.loadFrameSet(7168));

			// screenId is still 0 at this point, so the first screen comes from case 0 of
			// createScreen.
			createScreen();
		}
		else if(phase == 1)
		{
			if(sound.isActive())
				sound.stop(0);
			if(screen != null)
				screen.onHide();
		}
		super.onEvent(phase);
	}

	/**
	 * Per-frame step: the key state is swapped before the screen reads it, so wasPressed reports
	 * edges for this frame. The screen is updated before handleInput, so input acts on the state
	 * after this frame's update.
	 */
	public void update()
			{
		int ticks = getFrameDelay();
		swapKeyState();

		if(screen != null)
		{
			if(screen.isFinished())
			{
				if (loadingSprite != null) loadingSprite.advance(ticks);
			}
			else
			{
				// Once the screen stops reporting finished, the sprite is dropped so drawFrame
				// stops drawing it; setScreen builds a new one on the next switch.
				loadingSprite = null;
			}

			if(sound.isActive())
			{
				switch(screenId)
				{
				case 2:
				case 4:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
					{
						// For example, on screen 2 with no menu open and channel 0 idle, play(0,
						// 0) restarts it; when a menu opens while it plays, it is stopped; a menu
						// open with the channel idle changes nothing.
						if(!screen.isFinished() && !sound.isBusy(0) && !screen.isMenuOpen())
							sound.play(0, 0);
						else
						if(screen.isMenuOpen() && sound.isBusy(0))
							sound.stop(0);
						break;
					}
				}
			}
			screen.update(ticks);
			screen.handleInput();
		}
	}

	/**
	 * A mapped letter goes to pressKey, and the code forwarded to the superclass is set to 0 so
	 * the same press is not handled a second time.
	 */
	public void keyPressed(int key)
			{
		byte action = mapLetterKey(key);

		if(action != 0)
		{
			pressKey(action);
			key = 0;
		}

		super.keyPressed(key);
	}

	public void keyReleased(int key)
			{
		byte action = mapLetterKey(key);

		if(action != 0)
		{
			releaseKey(action);
			key = 0;
		}

		super.keyReleased(key);
	}

	/**
	 * Nine letters map to action codes 17..25; any other key returns 0, which the callers read as
	 * "no letter action".
	 */
	private byte mapLetterKey(int key)
			{
		byte action = 0;

		switch(key)
		{
		case 'c':
			action = 25;
			break;
		case 'z':
			action = 23;
			break;
		case 'x':
			action = 24;
			break;
		case 's':
			action = 20;
			break;
		case 'r':
			action = 19;
			break;
		case 'e':
			action = 18;
			break;
		case 'w':
			action = 17;
			break;
		case 'd':
			action = 21;
			break;
		case 'f':
			action = 22;
			break;
		}
		return action;
	}

	/**
	 * Maps a logical action to one or more raw codes and reports a fresh press this frame. For
	 * example, action 10 is true for code 1, 30 or 18, and the letter 'e' maps to 18. Actions 17,
	 * 18 and any unlisted value return false.
	 */
	public boolean hasKeyAction(int action)
			{
		switch(action)
		{
		case 0:
			return wasPressed((byte) 16);
		case 1:
			return wasPressed((byte) 17);
		case 2:
			return wasPressed((byte) 18);
		case 3:
			return wasPressed((byte) 19);
		case 4:
			return wasPressed((byte) 20);
		case 5:
			return wasPressed((byte) 21);
		case 6:
			return wasPressed((byte) 22);
		case 7:
			return wasPressed((byte) 23);
		case 8:
			return wasPressed((byte) 24);
		case 9:
			return wasPressed((byte) 25);
		case 10:
			return wasPressed((byte) 1) || wasPressed((byte) 30) || wasPressed((byte) 18);
		case 11:
			return wasPressed((byte) 6) || wasPressed((byte) 31) || wasPressed((byte) 24);
		case 12:
			return wasPressed((byte) 2) || wasPressed((byte) 32) || wasPressed((byte) 20);
		case 13:
			return wasPressed((byte) 5) || wasPressed((byte) 33) || wasPressed((byte) 22);
		case 14:
			return wasPressed((byte) 8) || wasPressed((byte) 34) || wasPressed((byte) 21);
		case 15:
			return wasPressed((byte) 7);
		case 16:
			return wasPressed((byte) 15);
		case 19:
			return wasPressed((byte) 27) || wasPressed((byte) 7);
		case 20:
			return wasPressed((byte) 29) || wasPressed((byte) 15);
		}
		return false;
	}

	/**
	 * Same table as hasKeyAction, but it uses isPressed, so it stays true while the key is held;
	 * it adds action 17 (hasKeyChanged).
	 */
	public boolean hasKeyActionHeld(int action)
			{
		switch(action)
		{
		case 0:
			return isPressed((byte) 16);
		case 1:
			return isPressed((byte) 17);
		case 2:
			return isPressed((byte) 18);
		case 3:
			return isPressed((byte) 19);
		case 4:
			return isPressed((byte) 20);
		case 5:
			return isPressed((byte) 21);
		case 6:
			return isPressed((byte) 22);
		case 7:
			return isPressed((byte) 23);
		case 8:
			return isPressed((byte) 24);
		case 9:
			return isPressed((byte) 25);
		case 10:
			return isPressed((byte) 1) || isPressed((byte) 30) || isPressed((byte) 18);
		case 11:
			return isPressed((byte) 6) || isPressed((byte) 31) || isPressed((byte) 24);
		case 12:
			return isPressed((byte) 2) || isPressed((byte) 32) || isPressed((byte) 20);
		case 13:
			return isPressed((byte) 5) || isPressed((byte) 33) || isPressed((byte) 22);
		case 14:
			return isPressed((byte) 8) || isPressed((byte) 34) || isPressed((byte) 21);
		case 15:
			return isPressed((byte) 7);
		case 16:
			return isPressed((byte) 15);
		case 17:
			return hasKeyChanged();
		case 19:
			return isPressed((byte) 27) || isPressed((byte) 7);
		case 20:
			return isPressed((byte) 29) || isPressed((byte) 15);
		}
		return false;
	}

	/**
	 * The screen is painted first. While it reports finished, the whole 176x204 area is blacked
	 * out over it and the loading sprite is drawn.
	 */
	public void drawFrame(Graphics g)
			{
		if(screen != null)
		{
			screen.paint(g);

			if(screen.isFinished())
			{
				g.setColor(0x000000);
				g.fillRect(0, 0, 176, 204);

				if(loadingSprite != null)
				{
					// Text 45 is centred above the sprite: one font height above a point that is
					// half of frame 0's Y offset above the sprite's Y.
					fonts[0].drawString(g, strings[langIndex].getText(45), loadingSprite.getX(), loadingSprite.getY() - loadingSprite.getFrameOffsetY(0) / 2 - fonts[0].getHeight(), Graphics.HCENTER);
					loadingSprite.paint(g);
				}
			}
			else
			{				
				if(screenId != 0)
				{ 
				}
			}
		}
	}

	/**
	 * Does nothing until a screen exists, so it cannot be used before phase 0 of onEvent. screen
	 * is set to null before createScreen, so an id with no matching case leaves no screen, and
	 * update and drawFrame then skip all work.
	 */
	public void setScreen(int screenId)
			{
		if(screen != null)
		{
			setBounds(176, 204);

			if(sound.isActive())
				sound.stop(0);

			screen.release();
			screen = null;

			prevScreenId = this.screenId;
			this.screenId = screenId;
			// The loading sprite is rebuilt on every switch and centred in the view.
			SpriteSet sprites = ResourceLoader.openCache(3073);
			sprites.setFrames(ResourceLoader.loadFrameSet(3076));
			loadingSprite = new AnimatedSprite();
			loadingSprite.setSheet(sprites);
			loadingSprite.setAnimation(0);		
			loadingSprite.setX(getViewWidth() / 2);
			loadingSprite.setY(getViewHeight() / 2);		
			createScreen();
		}
	}

	/**
	 * Ids 10 and 14 both build SplashScreen, and ids 7 and 20 both build TimerScreen; id 5 and ids
	 * outside 0..20 build nothing.
	 */
	public void createScreen()
	{
		switch (screenId) {
		case 0:
			screen = new MenuScreen2(this);
			break;

		case 1:
			screen = new MenuScreen(this);
			break;

		case 2:
			screen = new GameScene(this);
			break;

		case 3:
			screen = new ItemMenuScreen(this);
			break;

		case 4:
			screen = new RunnerScreen(this);
			break;

		case 6:
			screen = new TutorialScreen(this);
			break;

		case 7:
			screen = new TimerScreen(this);
			break;

		case 8:
			screen = new ShopScreen(this);
			break;

		case 9:
			screen = new SettingsScreen(this);
			break;

		case 10:
			screen = new SplashScreen(this);
			break;

		case 11:
			screen = new ChoiceScreen(this);
			break;

		case 12:
			screen = new StageScreen(this);
			break;

		case 13:
			screen = new OptionsScreen(this);
			break;

		case 14:
			screen = new SplashScreen(this);
			break;

		case 15:
			screen = new GameScreen2(this);
			break;

		case 16:
			screen = new GameScene2(this);
			break;

		case 17:
			screen = new GameScreen3(this);
			break;

		case 18:
			screen = new GameplayScreen(this);
			break;

		case 19:
			screen = new GameScene3(this);
			break;

		case 20:
			screen = new TimerScreen(this);
			break;
		}
	}	

	/**
	 * Each record is written with defaults only when loadRecords returns null; the method returns
	 * true only if record 0 was created. Record 0: byte 0 score, byte 1 seen flag, bytes 2..8 flag
	 * state per map (2 available, 1 taken, 0 cleared), bytes 9..12 bonuses 0..3, bytes 13..19 the
	 * last run. Record 1: bytes 0..4 unlocked stages, 5..9 ranks, then hours, minutes and seconds
	 * of the best times at 10..14, 15..19 and 20..24.
	 */
	public boolean initSaveData()
			{
		boolean fresh = false;
		byte[] data;

		// record 0: score, flags, bonuses and last stage results
		data = loadRecords(0);

		if(data == null)
		{
			data = new byte[20];

			for(int i = 0; i < data.length; i++)
				data[i] = 0;
			// flags 1 to 6 can be taken
			for(int i = 1; i < 7; i++)
				data[i + 2] = 2;

			// Map 0 starts at 0, so clearFlag already counts it as cleared.
			data[2] = 0;
			saveRecords(0, data);
			fresh = true;
		}

		// record 1: unlocked stages, stage ranks and best times
		data = loadRecords(1);

		if(data == null)
		{
			data = new byte[25];

			for(int i = 1; i < 5; i++)
				data[i] = 0;

			data[0] = 1; // first stage unlocked

			// no ranks yet
			for(int i = 0; i < 5; i++)
				data[5 + i] = -1;

			// no best times yet
			for(int i = 0; i < 15; i++)
				data[10 + i] = 0;
			saveRecords(1, data);
		}
		return fresh;
	}

	public void markSeen()
			{
		byte[] data = loadRecords(0);
		data[1] = 1;
		saveRecords(0, data);
	}

	/**
	 * Each value is narrowed to a byte, so only its low 8 bits are kept; the run fields land in
	 * bytes 13..19 of record 0, where StageScreen reads them.
	 */
	public void saveProgress(int map, int coins, int stage, long timer, int lives, int hours, int minutes, int seconds)
	{
		byte[] data = loadRecords(0);

		data[3 + 10] = new Integer(map).byteValue();
		data[4 + 10] = new Integer(coins).byteValue();
		data[5 + 10] = new Integer(stage).byteValue();
		lastLevel = stage;
		data[6 + 10] = new Integer(lives).byteValue();
		data[7 + 10] = new Integer(hours).byteValue();
		data[8 + 10] = new Integer(minutes).byteValue();
		data[9 + 10] = new Integer(seconds).byteValue();

		saveRecords(0, data);
	}

	public void addScore(int score)
			{
		byte[] data = loadRecords(0);
		// Clamped before the cast: 95 + 10 gives min(99, 105) = 99.
		data[0] = (byte) Math.min(99, data[0] + score);
		if(data[0] > 99) 
			data[0] = 99;
		saveRecords(0, data);
	}

	public void setScore(int score)
			{
		byte[] data = loadRecords(0);
		// Cast before the clamp: 120 becomes byte 120, which is then limited to 99.
		data[0] = (byte)score;
		if(data[0] > 99)
			data[0] = 99;
		saveRecords(0, data);
	}

	/**
	 * Returns true only on the 2 to 1 transition. For example, the first call for map 3 turns byte
	 * 5 from 2 to 1 and returns true, and later calls return false.
	 */
	public boolean takeFlag(int map)
			{
		boolean taken = false;
		byte[] data = loadRecords(0);

		if(data[2 + map] == 2)
		{
			taken = true;
			data[2 + map] = 1;
		}
		saveRecords(0, data);
		return taken;
	}

	public void clearFlag(int map)
			{
		byte[] data = loadRecords(0);

		if(data[2 + map] == 1)
			data[2 + map] = 0;

		int flags = 0;
		for(int i = 0; i < 7; i++)
		{
			if(data[2 + i] == 0)
				flags++;
		}
		// Saved before takeBonus, because takeBonus reloads record 0 and saves it; doing it the
		// other way round would overwrite the bonus.
		saveRecords(0, data);

		if(flags == 7)
			takeBonus(3);
	}

	/**
	 * Always marks the slot unlocked, and returns true only if it was locked before.
	 */
	public boolean takeSlot(int slot)
			{
		boolean taken = false;
		byte[] data = loadRecords(1);

		if(data[0 + slot] == 0)
			taken = true;

		data[0 + slot] = 1;
		saveRecords(1, data);
		return taken;
	}

	/**
	 * A slot counts as done at rank 2 or 3; the initial -1 keeps the result false.
	 */
	public boolean allSlotsDone(int map)
			{
		boolean done = true;
		byte[] data = loadRecords(1);

		for(int i = 0; i < 5; i++)
		{
			if(data[5 + i] != 2 && data[5 + i] != 3)
			{
				done = false;
				break;
			}
		}
		return done;
	}

	public boolean allSlotsBest(int map)
			{
		boolean best = true;
		byte[] data = loadRecords(1);

		for(int i = 0; i < 5; i++)
		{
			if(data[5 + i] != 3)
			{
				best = false;
				break;
			}
		}
		return best;
	}

	/**
	 * Bonus n lives in byte n + 9; returns true only the first time it is claimed.
	 */
	public boolean takeBonus(int bonus)
			{
		boolean taken = false;
		byte[] data = loadRecords(0);

		if(data[bonus + 9] == 0)
			taken = true;

		data[bonus + 9] = 1; 
		saveRecords(0, data);
		return taken;
	}

	/**
	 * Times are compared in milliseconds, and an all-zero stored time counts as no record. For
	 * example, a stored 0:05:30 (330000) is replaced by 0:04:10 (250000).
	 */
	public void recordTime(int slot, int hours, int minutes, int seconds)
			{
		byte[] data = loadRecords(1);

		long newTime = (hours * 3600 + minutes * 60 + seconds) * 1000;
		long oldTime = (data[10 + slot] * 3600 + data[15 + slot] * 60 + data[20 + slot]) * 1000;

		if((data[10 + slot] == 0 && data[15 + slot] == 0 && data[20 + slot] == 0) || newTime < oldTime)
		{
			data[10 + slot] = (byte)hours;
			data[15 + slot] = (byte)minutes;
			data[20 + slot] = (byte)seconds;
		}
		saveRecords(1, data);
	}

	public void setSlotState(int slot, int state)
			{
		byte[] data = loadRecords(1);
		data[5 + slot] = (byte)state;

		saveRecords(1, data);
	}

	public void setLangIndex(int langIndex)
	{
		this.langIndex = langIndex;
	}
	public void exitGame() { setVisibility(3); }
}
