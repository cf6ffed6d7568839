/*
 * Runs one gameplay round as a state machine driven by update, paint and handleInput. init reads
 * saved record 0 and selects a level table; update in the load state then calls stepInit once per
 * frame, counting initStep down from 15 so that sheets and sprites are built one step at a time
 * before the intro starts. During play, updatePlay spawns and animates drops, advances the boss,
 * companion and roaming sprite, ticks the PlayerController and calls checkCollisions. The round
 * ends when heart is cleared or health reaches zero; a delay and a carrier animation follow, then
 * the total play time is saved and another screen is chosen. Pause and quit confirmation keep the
 * interrupted state in savedState.
 */
import javax.microedition.lcdui.Graphics;

public class GameplayScreen extends BaseScreen
{
	protected final int STATE_LOAD = 0;
	protected final int STATE_PLAY = 1;
	protected final int STATE_PAUSE = 2;
	protected final int STATE_INTRO = 3;
	protected final int STATE_WIN_DELAY = 5;
	protected final int STATE_END_DELAY = 6;
	protected final int STATE_CONFIRM_QUIT = 7;
	
	/**
	 * Boss energy. checkCollisions subtracts shot damage from it, and at zero or below the boss
	 * switches to animation 2, which stops spawning and lets the heart fall.
	 */
	protected int energy = 1000;
	
	protected SpriteSet stageSprites;
	protected AnimatedSprite boss;
	protected AnimatedSprite companion;
	protected AnimatedSprite kirby;
	protected int kirbyTimer;
	protected int companionTimer;
	
	protected int spawnTimer;
	protected SceneFrame nature;
	protected AnimatedSprite[] foes;
	/**
	 * Pickup that falls once the boss is beaten. It is set to null when the player touches it, and
	 * updatePlay treats null as the stage being won.
	 */
	protected AnimatedSprite heart;
	protected AnimatedSprite heartHead;
	
	protected boolean yesSelected = false;
	
	GameScreen game;
	protected int state;
	protected int initStep;
	protected int groundY;
	protected int delta;
	/**
	 * State to return to when the pause menu's first entry is chosen. Only pauseGame writes it.
	 */
	protected int savedState;
	protected int level;
	/**
	 * Level table chosen in init from levelData[15]. It stays null when that byte is outside 0 to
	 * 4.
	 */
	protected int[][] levels;
	/**
	 * One ground height per horizontal pixel of the view. stepInit fills every entry with groundY,
	 * and each tick passes the array to round.setGroundHeights.
	 */
	protected int[] laneY;
	protected int roundTimer;
	/**
	 * Play time counted only in the play state. It is added to the stored hours, minutes and
	 * seconds when the round is saved.
	 */
	protected long elapsedMs;
	protected boolean pausePending;
	protected PlayerController round;
	/**
	 * Idle drop sprites. Slot i moves between reserve[i] and active[i] as a drop spawns and
	 * finishes.
	 */
	protected AnimatedSprite[] reserve;
	protected AnimatedSprite[] active;
	protected SpriteSet dropSprites;
	protected SpriteSet iconSprites;
	protected SpriteFrame background;
	protected AnimatedSprite hud;
	protected AnimatedSprite hudIcon;
	protected AnimatedSprite carrier;
	protected SceneFrame topPanel;
	protected SceneFrame bottomPanel;
	protected SceneFrame healthPanel;
	protected SceneFrame barUnit;
	protected SceneFrame secondaryBarUnit;
	protected SceneFrame damageIcon;
	protected SceneFrame speedIcon;
	protected SceneFrame healthFill;
	protected SceneFrame healthFillLow;
	protected SceneFrame energyFill;
	protected SceneFrame energyPanel;
	protected SceneFrame[] items;
	protected Graphics graphics;
	protected XorShiftRandom random;
	protected boolean wasMenuOpen = false;
	protected boolean wasPaused = false;
	protected boolean hasHint = false;
	protected boolean hasBonus = false;
	protected boolean hitFlash = false;
	protected boolean finished = false;
	protected SpriteSet menuSprites;
	protected int[] menuLabels;
	protected int menuIndex;
	byte[] levelData;

	public GameplayScreen(GameScreen game)
	{
		this.game = game;
		init();
	}

	public void init() 
	{
		// Byte 15 of record 0 holds the level number, and bytes 13, 14 and 17 to 19 are read when
		// the round is saved.
		levelData = game.loadRecords(0);
		elapsedMs = 0;
		level = levelData[15];
		state = STATE_LOAD;
		initStep = 0;
		// One entry per pixel of view width.
		laneY = new int[game.getViewW()];
		kirbyTimer = 0;
		companionTimer = 0;
		spawnTimer = 0;
		roundTimer = 0;
		random = new XorShiftRandom();
		switch(level)
		{
		case 0:
			levels = LevelData.LEVEL_0;
			break;
		case 1:
			levels = LevelData.LEVEL_1;
			break;
		case 2:
			levels = LevelData.LEVEL_2;
			break;
		case 3:
			levels = LevelData.LEVEL_3;
			break;
		case 4:
			levels = LevelData.LEVEL_4;
			break;
		}
	}
	
	
	public void update(int dt) 
	{
		delta = dt;
		switch(state)
		{
			case STATE_LOAD:
				stepInit();
				break;
			case STATE_PLAY:
				elapsedMs += delta;
				updatePlay();
				break;
			case STATE_INTRO:
				// The carrier moves until its bottom edge, taken as y plus frame offset plus frame
				// height, passes 204. Play then begins.
				carrier.advance(dt);
				if(carrier.getY() + carrier.getFrameSetOfCurrent().getOffsetY(0) + carrier.getFrameSetOfCurrent().height > 204)
				{
					state = STATE_PLAY;
				}
				break;
			case STATE_WIN_DELAY:
			case STATE_END_DELAY:
				// For the first 3000 ms the carrier is held at animation 0 and y 0. After that it
				// advances, and the save runs once its top passes 204 below the view offset.
				roundTimer += dt;
				if(roundTimer >= 3000)
				{
					carrier.advance(dt);
					if(carrier.getY() + carrier.getFrameSetOfCurrent().getOffsetY(0) - game.getViewOffsetY() > 204)
					{
						// Converts the stored hours, minutes and seconds to milliseconds and adds
						// this round's time. For example, 1 h 2 m 3 s is 3723000 ms; adding 90500
						// gives 3813 s, which splits into 1 h 3 m 33 s. Hours are capped at 99.
						long totalMs = (levelData[17] * 3600 + (levelData[18] * 60) + levelData[19]) * 1000;
						totalMs += elapsedMs;
						long time = (totalMs) / 1000;
						int hours = (int)(time / 3600);
						if(hours > 0x63) {hours = 0x63;}
						int minutes = (int)((time % 3600) / 60);
						int seconds = (int)(time % 60);
						// The first argument is 0 only when the player was never hurt and
						// levelData[13] is 0; otherwise it is 1.
						game.saveProgress(round.unhurt && levelData[13] == 0 ? 0 : 1, levelData[14], level, elapsedMs, 1, hours, minutes, seconds);
						if(state == STATE_END_DELAY)
						{
							game.setScreen(20);
						}
						else if(state == STATE_WIN_DELAY)
						{
							switch(level)
							{
								case 0:
								case 1:
								case 2:
								case 4:
								case 3:
									// Every level leads to the same screen 12.
									game.setScreen(12+0);
									break;
							}
						}
					}
				}
				else
				{
					carrier.setAnimation(0);
					carrier.setY(0);
				}
				// The world keeps animating during the delay. The state checks at the end of
				// updatePlay keep the round-end branches from firing again.
				updatePlay();
				break;
		}
	}
	
	
	
	public void paint(Graphics g) 
	{
		graphics = g;
		switch(state)
		{
			case STATE_PLAY:
				drawWorld();
				drawHud();
				break;
			case STATE_PAUSE:
				drawWorld();
				drawMenu();
				break;
			case STATE_INTRO:
				drawWorld();
				drawHud();
				carrier.paint(g);
				g.setColor(0);
				// Fills black below the carrier down to the 204 line, hiding the playfield that
				// the carrier has not yet passed.
				g.fillRect(0, carrier.getY() + carrier.getFrameSetOfCurrent().getOffsetY(0) + carrier.getFrameSetOfCurrent().getFrameHeight(2), game.getViewW(), 204 - carrier.getFrameSetOfCurrent().getOffsetY(0));
				break;
			case STATE_WIN_DELAY:
			case STATE_END_DELAY:
				drawWorld();
				drawHud();
				carrier.drawAt(g, 0, 0 - game.getViewOffsetY(), 0);
				g.setColor(0);
				// Fills black from the top of the view down to the carrier's top edge, so the
				// cover grows as the carrier descends.
				g.fillRect(0, 0 - game.getViewOffsetY(), game.getViewW(), carrier.getY() + carrier.getFrameSetOfCurrent().getOffsetY(0));
				break;
			case STATE_CONFIRM_QUIT:
				drawWorld();
				menuSprites.getFrame(15).drawAt(g, 88, 0 - game.getViewOffsetY() + 102, 0);
				// Point 0 of dialog frame 15 gives the text baseline. Subtracting half the font
				// height centres the question on it.
				Rect[] lis = new Rect[]{new Rect()};
				menuSprites.getFrame(15).collectPoints(0, lis, 1);
				game.fonts[0].drawString(g, new StringBuffer(String.valueOf(game.strings[game.langIndex].getString(44))).append("?").toString(), 88, 0 - game.getViewOffsetY() + 102 + lis[0].y - (game.fonts[0].getHeight()/2), 1);
				// Frame 18 marks the yes choice and frame 17 the no choice. Both are drawn over
				// the same dialog position.
				if(yesSelected)
					menuSprites.getFrame(18).drawAt(g, 88, 0 - game.getViewOffsetY() + 102, 0);
				else 
					menuSprites.getFrame(17).drawAt(g, 88, 0 - game.getViewOffsetY() + 102, 0);
				break;
		}
	}
	
	public void drawHud()
	{
		Rect[] lis;
		topPanel.drawAt(graphics, game.getViewW() / 2, 0 - game.getViewOffsetY(), 0);
		healthPanel.drawAt(graphics, 0, 0 - game.getViewOffsetY() + 102, 0);
		lis = new Rect[]{new Rect(), new Rect()};
		// lis[0] receives the fill area of the health panel. Its x and y are relative to the
		// panel's drawing position.
		healthPanel.collectPoints(0, lis, 0);
		if (round.health > 0)
		{
			// Each missing 5 health hides one bar unit from the top, with integer division
			// rounding down. For example, health 65 gives 35 / 5 = 7 units clipped away, so only
			// the lower part of the fill shows.
			int t = (100 - round.health) / 5 * barUnit.height;
			int y = 0 - game.getViewOffsetY() + 102 + lis[0].y + t;
			int h = lis[0].x;
			graphics.setClip(h, y, lis[0].width, lis[0].height);
			// Above 30 health the normal fill is used; at 30 or less the low-health fill is used.
			if(round.health > 30)
			{
				healthFill.drawAt(graphics, 0, 0 - game.getViewOffsetY() + 102, 0);
			}
			else
			{
				healthFillLow.drawAt(graphics, 0, 0 - game.getViewOffsetY() + 102, 0);
			}
			// Resets the clip to the whole view, because the fill was drawn under a narrowed clip.
			graphics.setClip(0, 0 - game.getViewOffsetY(), game.getViewW(), game.getViewH());
		}
		
		energyPanel.drawAt(graphics, 176, 0 - game.getViewOffsetY() + 102, 0);
		if(energy > 0)
		{
			energyPanel.collectPoints(0, lis, 0);
			// Each missing 50 energy hides one unit. For example, energy 400 gives 600 / 50 = 12
			// units clipped off the top of the energy fill.
			int mp = (1000 - energy) / 50 * barUnit.height;
			if(mp >= barUnit.height * 20) { mp = barUnit.height * 19;}
			
			int t = 0 - game.getViewOffsetY() + 102 + lis[0].y + mp;
			int h = lis[0].x + 176;
			graphics.setClip(h, t, lis[0].width, lis[0].height);
			energyFill.drawAt(graphics, 176, 0 - game.getViewOffsetY() + 102, 0);
			graphics.setClip(0, 0 - game.getViewOffsetY(), game.getViewW(), game.getViewH());		
		}
		
		int index = 0;
		// Slots for upgrade icons come from the health panel's points. Each icon drawn takes the
		// next slot and is shifted up by its slot index, and lis holds two slots.
		healthPanel.collectPoints(0, lis, 1);
		if (round.damageUpgrade > 0)
		{
			int y = 0 - game.getViewOffsetY() + 102 + lis[index].y - index;
			damageIcon.drawAt(graphics, lis[index].x, y, 0);
			index++;
		}
		if (round.speedUpgrade > 0)
		{
			int y = 0 - game.getViewOffsetY() + 102 + lis[index].y - index;
			speedIcon.drawAt(graphics, lis[index].x, y, 0);
			index++;
		}
		topPanel.collectPoints(0, lis, 0);
		// Draws the currently selected item at a point of the top panel, using x relative to the
		// panel's centre.
		items[round.itemIndex].drawAt(graphics, lis[0].x + game.getViewW() / 2, lis[0].y + 0 - game.getViewOffsetY(), 0);
		bottomPanel.drawAt(graphics, game.getViewW(), 0 - game.getViewOffsetY() + 204, 0);
	}
	
	/**
	 * Draws the playfield: background, stage sprites, drops and the player controller
	 */
	public void drawWorld()
	{
		// The background is clipped to end at groundY, so it only covers the area above the
		// ground.
		graphics.setClip(0, 0 - game.getViewOffsetY(), game.getViewW(), groundY + game.getViewOffsetY());
		background.paint(graphics);
		graphics.setClip(0, 0 - game.getViewOffsetY(), game.getViewW(), game.getViewH());
		nature.drawAt(graphics, 88, groundY, 0);
		boss.paint(graphics);
		// The companion is hidden while the boss plays animation 1 or 2.
		if(boss.getAnimation() != 1 && boss.getAnimation() != 2)
		{
			companion.paint(graphics);
		}
		// Painting order decides overlap: foes, then drops, then the roaming sprite, then the
		// heart, the player and the HUD on top.
		for(int i = 0; i < foes.length; i++)
		{
			foes[i].paint(graphics);
		}
		for(int i = 0; i < active.length; i++)
		{
			if(active[i] != null)
			{
				active[i].paint(graphics);
			}
		}
		kirby.paint(graphics);
		if(boss.getAnimation() == 2 && heart != null)
		{
			heart.paint(graphics);
			heartHead.paint(graphics);
		}
		round.paint(graphics);
		hudIcon.paint(graphics);
		hud.paint(graphics);
		graphics.setColor(0);
		// Blacks out the area below the HUD frame's bottom edge.
		graphics.fillRect(hud.x, hud.y + hud.getFrameOffsetY(0) + hud.getFrameHeight(0), game.getViewW(), game.getViewH() - hud.y + hud.getFrameOffsetY(0));
	}
	
	/**
	 * Updates the gameplay: spawns and animates drops, the stage sprites and the player controller, and switches state when the round ends
	 */
	public void updatePlay() {
		spawnTimer += delta;
		// A spawn is tried every 4000 ms until the boss is beaten. The timer resets even when no
		// slot is free.
		if(spawnTimer >= 4000 && boss.getAnimation() != 2)
		{
			for(int i = 0; i < active.length; i++)
			{
				if(active[i] == null)
				{
					for(int n = 0; n < reserve.length; n++)
					{
						if(reserve[n] != null)
						{
							// The drop starts at the bounds of a randomly chosen foe among the
							// first six of the eight foes.
							int spawnIndex = random.nextInt(6);
							Rect rect = new Rect();
							foes[spawnIndex].computeBounds(rect);
							// The slot is filled from the reserve entry with the same index, and
							// the drop starts with its appear animation 11.
							active[i] = reserve[i];
							active[i].setAnimation(11);
							active[i].setX(rect.x);
							active[i].setY(rect.y);
							break;
						}
					}
					break;
				}
			}
			
			spawnTimer = 0;
		}
		for(int i = 0; i < active.length; i++)
		{
			if(active[i] != null)
			{
				// Drop lifecycle. Animation 11 plays until advance returns false, which the code
				// treats as the animation having ended. Animation 10 falls until groundY, 12
				// lands, and then 8 or 9 is picked at random. When 8, 9, 2 or 3 ends, the sprite
				// goes back to reserve[i] and the slot is cleared.
				switch(active[i].getAnimation())
				{
				case 11:
					if(!active[i].advance(delta))
					{
						active[i].setAnimation(10);
						System.out.println(active[i].getFrameHeight(0));
						// advance(0) applies the new animation's first frame without moving time
						// forward.
						active[i].advance(0);
					}
					break;
				case 10:
					if(active[i].getY() < groundY)
					{
						active[i].advance(delta);
					}
					else
					{
						active[i].setAnimation(12);
						active[i].setY(groundY);
					}
					break;
				case 12:
					if(!active[i].advance(delta))
					{
						int rand = random.nextInt(2);
						if(rand == 0)
						{
							active[i].setAnimation(8);
						}
						else
						{
							active[i].setAnimation(9);
						}
					}
					break;
				case 8:
				case 9:
				case 2:
				case 3:
					if(!active[i].advance(delta))
					{
						reserve[i] = active[i];
						active[i] = null;
					}
					break;
				}
			}
		}
		kirbyTimer += delta;
		// The roaming sprite stands still until 5000 ms have passed. It then plays its pass, and
		// when that animation ends it re-enters from a random side: animation 14 at x 176 or
		// animation 15 at x 0.
		if(kirbyTimer >= 5000 && boss.getAnimation() != 2)
		{
			if(!kirby.advance(delta))
			{
				int rand = random.nextInt(2);
				if (rand == 0) 
				{
					kirby.setAnimation(14);
					kirby.setX(176);
				}
				else
				{
					kirby.setAnimation(15);
					kirby.setX(0);
				}
				kirbyTimer = 0;
				kirby.advance(0);
			}
		}
		switch(boss.getAnimation())
		{
			case 0:
			case 5:
			case 6:
			case 7:
				break;
			case 1:
				// Animation 1 is the hit reaction. It plays once, then the boss returns to idle
				// animation 0.
				if(!boss.advance(delta))
				{
					boss.setAnimation(0);
				}
				break;
			case 2:
				boss.advance(delta);				
				break;
			}
		switch(companion.getAnimation())
		{
		case 3:
			companion.advance(delta);
			// The companion's timer counts only during animation 3. After 15000 ms it switches to
			// animation 4 until that ends, and handleInput mirrors the controls during animation
			// 4.
			companionTimer += delta;
			if(companionTimer >= 15000)
			{
				companion.setAnimation(4);
				companionTimer = 0;
			}
			break;
		case 4:
			if(companion.advance(delta) == false)
			{
				companion.setAnimation(3);
			}
			break;
		default:
			break;
		}
		
		round.setGroundHeights(laneY);
		round.tick(delta, game.getViewOffsetX(), game.getViewOffsetY());
		// While the boss is undefeated, foes animate and collisions are checked. Afterwards only
		// the heart falls, with heartHead following it, until it reaches groundY or is touched.
		if(boss.getAnimation() != 2)
		{
			for(int i = 0; i < foes.length; i++)
			{
				foes[i].advance(delta);
			}
			checkCollisions();
		}
		else
		{
			if (heart != null)
			{
				if (heart.getY() < groundY)
				{
					heart.advance(delta);
					heartHead.setX(heart.x);
					heartHead.setY(heart.y);
				}
			}
			heartHead.advance(delta);
			if(heart != null && heart.collidesWith(round.player))
			{
				heart = null;
			}
		}
		// The win check runs before the health check. If both happen in the same frame, the state
		// is already no longer play, so the win takes precedence.
		if(heart == null && state == STATE_PLAY)
		{
			state = STATE_WIN_DELAY;
			round.stageCleared();
			carrier.setAnimation(0);
			carrier.setY(0);
		}
		if(round.health <= 0 && state == STATE_PLAY)
		{
			state = STATE_END_DELAY;
			carrier.setAnimation(0);
			carrier.setY(0);
		}
	}
	
	public void checkCollisions()
	{
		Rect[] lis;
		AnimatedSprite[] shots = round.getShots();
		// Boss hits count only while energy remains. The break means at most one shot damages the
		// boss per call.
		if (energy > 0)
		for(int i = 0; i < shots.length; i++)
		{
			if(shots[i] != null)
			{
				lis = new Rect[]{new Rect()};
				shots[i].collectRects(lis, 0);
				Rect[] bounds = new Rect[]{new Rect()};
				boss.collectRects(bounds, 0);
				// Each overlap test uses the sprite's first collision rectangle shifted by the
				// sprite's position.
				if(Renderable.overlaps(lis[0].x + shots[i].x, lis[0].y + shots[i].y, lis[0].width, lis[0].height, bounds[0].x + boss.x, bounds[0].y + boss.y, bounds[0].width, bounds[0].height))
				{
					energy -= round.getShotDamage(i);
					if (energy <= 0)
					{
						// A beaten boss sends every active drop into animation 2 or 3. Both
						// animations end by returning the drop to the reserve.
						boss.setAnimation(2);
						for(int n = 0; n < active.length; n++)
						{
							if(active[n] != null)
							{
								int rand = random.nextInt(2);
								if(rand == 0)
								{
									active[n].setAnimation(2);
								}
								else
								{
									active[n].setAnimation(3);
								}
							}
						}
					}
					else 
					boss.setAnimation(1);
					round.removeShot(i);
					break;
				}
			}
		}

		// The shots are read again after removeShot, so this pass sees the current set.
		shots = round.getShots();
		for(int i = 0; i < shots.length; i++)
		{
			if(shots[i] != null)
			{
				lis = new Rect[]{new Rect()};
				shots[i].collectRects(lis, 0);
				for(int n = 0; n < active.length; n++)
				{
					// Drops already in animation 8 or 9 cannot be hit. Each shot stops at the
					// first drop it hits.
					if(active[n] != null && active[n].getAnimation() != 8 && active[n].getAnimation() != 9)
					{
						Rect rect = new Rect();
						active[n].computeBounds(rect);
						if(Renderable.overlaps(lis[0].x + shots[i].x, lis[0].y + shots[i].y, lis[0].width, lis[0].height, rect.x, rect.y, rect.width, rect.height))
						{
							int rand = random.nextInt(2);
							if(rand == 0)
							{
								active[n].setAnimation(2);
							}
							else
							{
								active[n].setAnimation(3);
							}
							round.removeShot(i);

							break;

						}
					}
				}
			}
		}
		lis = new Rect[]{new Rect()};
		round.player.collectRects(lis, 0);
		// Touching the roaming sprite costs 20 health, but only while round.canAct() is true.
		if(round.canAct())
		{
		Rect[] bounds = new Rect[]{new Rect()};
		kirby.collectRects(bounds, 0);
		if(Renderable.overlaps(lis[0].x + round.player.x, lis[0].y + round.player.y, lis[0].width, lis[0].height, bounds[0].x + kirby.x, bounds[0].y + kirby.y, bounds[0].width, bounds[0].height))
		{
			round.takeDamage(20);
		}}
		// Touching any active drop costs 15 health, applied at most once per call.
		if(round.canAct())
		for(int i = 0; i < active.length; i++)
		{
			if(active[i] != null)
			{
				Rect rect = new Rect();
				active[i].computeBounds(rect);
				if(Renderable.overlaps(lis[0].x + round.player.x, lis[0].y + round.player.y, lis[0].width, lis[0].height, rect.x, rect.y, rect.width, rect.height))
				{
					round.takeDamage(15);
					break;
				}
			}
		}
	}
	
	/**
	 * Executes steps of initialization of the game loop: loads the resources, creates the player controller and creates the instances of the sprites
	 */
	public void stepInit() 
	{	
		SpriteSet sprites;
		// initStep runs 0, then 15 down to 1. The order matters. Step 15 loads first, and step 14
		// loads iconSprites before step 13 uses them. Step 13 sets groundY before step 6 places
		// the sprites. Steps 7 and 6 build dropSprites and foes before step 5 uses them. Step 1
		// ends loading by switching to the intro state.
		switch(initStep)
		{
			case 0:
				initStep = 15;
				break;
			case 1:
				state = STATE_INTRO;
				// initStep stays at 1 here. The state change is what stops the steps from running
				// again.
				ResourceLoader.release();
				break;
			case 2:
				initStep--;
				break;
			case 3:
				initStep--;
				break;
			case 4:
				menuSprites = ResourceLoader.openCache(0x809);
				menuSprites.setFrames(ResourceLoader.loadFrameSet(0x814));
				menuLabels = new int[]{42, 43, 44};
				menuIndex = 0;
				initStep--;
				break;
			case 5:
				active = new AnimatedSprite[6];
				reserve = new AnimatedSprite[6];
				for(int i = 0; i < 6; i++)
				{
					Rect rect = new Rect();
					foes[i].computeBounds(rect);
					reserve[i] = new AnimatedSprite();
					reserve[i].setSheet(dropSprites);
					reserve[i].setAnimation(11);
					// Each reserve drop is centred horizontally on the foe with the same index.
					reserve[i].setX(rect.width / 2 + rect.x);
					reserve[i].setY(rect.y);
				}
				initStep--;
				break;
			case 6:
				stageSprites = ResourceLoader.openCache(0x2C03);
				stageSprites.setFrames(ResourceLoader.loadFrameSet(0x2C08));
				nature = stageSprites.getFrame(0);
				boss = new AnimatedSprite();
				boss.setSheet(stageSprites);
				boss.setAnimation(0);
				boss.setX(88);
				boss.setY(groundY);
				companion = new AnimatedSprite();
				companion.setSheet(stageSprites);
				companion.setAnimation(3);
				companion.setX(88);
				companion.setY(groundY);
				foes = new AnimatedSprite[8];
				for(int i = 0; i < foes.length; i++)
				{
					foes[i] = new AnimatedSprite();
					foes[i].setSheet(stageSprites);
					foes[i].setAnimation(i + 5);
					foes[i].setX(88);
					foes[i].setY(groundY);
				}
				kirby = new AnimatedSprite();
				kirby.setSheet(stageSprites);
				int rand = random.nextInt(2);
				if (rand == 0) {
					kirby.setAnimation(14);
					kirby.setX(176);
				}
				else
				{
					kirby.setAnimation(15);
					kirby.setX(0);
				}
				kirby.setY(groundY);
				kirby.advance(0);
				heart = new AnimatedSprite();
				heart.setSheet(stageSprites);
				heart.setAnimation(17);
				heart.setX(88);
				Rect rect = new Rect();
				boss.computeBounds(rect);
				// The heart starts at the top of the boss's bounds, adjusted by the heart's own
				// frame offset.
				heart.setY(rect.y + heart.getFrameOffsetY(0));
				heartHead = new AnimatedSprite();
				heartHead.setSheet(stageSprites);
				heartHead.setAnimation(16);
				heartHead.setX(heart.x);
				heartHead.setY(heart.y);
				initStep--;
				break;
			case 7:
				dropSprites = ResourceLoader.openCache(0x3C05);
				dropSprites.setFrames(ResourceLoader.loadFrameSet(0x3C0B));
				initStep--;
				break;
			case 8:
				initStep--;
				break;
			case 9:
				sprites = ResourceLoader.openCache(0x1009);
				sprites.setFrames(ResourceLoader.loadFrameSet(0x1013));
				items = new SceneFrame[7];
				for(int i = 0; i < 7; i++)
				{
					items[i] = sprites.getFrame(i);
				}
				sprites = null;
				initStep--;
				break;
			case 10:
				sprites = ResourceLoader.openCache(0x1002);
				sprites.setFrames(ResourceLoader.loadFrameSet(0x100C));
				topPanel = sprites.getFrame(14);
				bottomPanel = sprites.getFrame(1);
				healthPanel = sprites.getFrame(2);
				barUnit = sprites.getFrame(7);
				secondaryBarUnit = sprites.getFrame(8);
				speedIcon = sprites.getFrame(10);
				damageIcon = sprites.getFrame(11);
				healthFill = sprites.getFrame(16);
				healthFillLow = sprites.getFrame(17);
				energyFill = sprites.getFrame(19);
				energyPanel = sprites.getFrame(18);
				initStep--;
				break;
			case 11:
				sprites = ResourceLoader.openCache(0x0C00);
				sprites.setFrames(ResourceLoader.loadFrameSet(0x0C03));
				carrier = new AnimatedSprite();
				carrier.setSheet(sprites);
				carrier.setAnimation(0x01);
				carrier.setX(0);
				carrier.setY(0);
				initStep--;
				break;
			case 12:
				background = ResourceLoader.loadFrameSet(0x240A)[0];
				initStep--;
				break;
			case 13:
				sprites = ResourceLoader.openCache(0x1001);
				sprites.setFrames(ResourceLoader.loadFrameSet(0x100B));
				hud = new AnimatedSprite();
				hud.setSheet(sprites);
				hud.setAnimation(0);
				hud.setX(0);
				hud.setY(groundY);
				hudIcon = new AnimatedSprite();
				hudIcon.setSheet(iconSprites);
				hudIcon.setAnimation(0x15);
				hudIcon.setX(game.getViewW() / 2);
				groundY -= hud.getFrameOffsetY(0);
				// groundY is seven tenths of the view height, rounded through integer division.
				// For example, a height of 208 gives 20 * 7 = 140.
				groundY = game.getViewH() / 10 * 7;
				hud.setY(groundY);
				hudIcon.setY(groundY);
				for(int i = 0; i < laneY.length; i++)
				{
					laneY[i] = groundY;
				}
				initStep--;
				break;
			case 14:
				iconSprites = ResourceLoader.openCache(0x2003);
				iconSprites.setFrames(ResourceLoader.loadFrameSet(0x2008));
				initStep--;
				break;
			case 15:
				// The controller gets its own fresh read of record 0.
				round = new PlayerController(game.loadRecords(0), level);
				initStep--;
				break;
		}
	}

	
	public void handleInput() 
	{
		switch(state)
		{
			case STATE_PLAY:
				// Action 12 or 13 picks a side. Holding action 1 or 3 at the same time uses
				// applyMove instead of simple steering, and either of those actions alone calls
				// applyMove(false, false).
				if(companion.getAnimation() != 4)
				{
					if(game.hasKeyAction(12))
					{
						if(game.hasKeyAction(1) || game.hasKeyAction(3))
						{
							round.applyMove(true, true);
						}
						else
						{
							round.steerLeft();	
						}					
					} else if(game.hasKeyAction(13)) 
					{
						if(game.hasKeyAction(1) || game.hasKeyAction(3))
						{
							round.applyMove(true, false);
						}
						else
						{
							round.steerRight();	
						}	
					} else if(game.hasKeyAction(1) || game.hasKeyAction(3))
					{
						round.applyMove(false, false);
					}
				}
				else
				{
					// controls are mirrored while the companion plays animation 4
					if(game.hasKeyAction(13))
					{
						if(game.hasKeyAction(1) || game.hasKeyAction(3))
						{
							round.applyMove(true, true);
						}
						else
						{
							round.steerLeft();
						}
					} else if(game.hasKeyAction(12))
					{
						if(game.hasKeyAction(1) || game.hasKeyAction(3))
						{
							round.applyMove(true, false);
						}
						else
						{
							round.steerRight();
						}
					} else if(game.hasKeyAction(1) || game.hasKeyAction(3))
					{
						round.applyMove(false, false);
					}
				}
				if(game.hasKeyAction(10))
				{
					round.startJump();
				} else 
				{
					game.hasKeyAction(11);
				}
				// The controller is reset only when none of the movement, jump or action keys is
				// down.
				if (!game.hasKeyAction(13) && !game.hasKeyAction(12) && !game.hasKeyAction(10) && !game.hasKeyAction(11) && !game.hasKeyAction(1) && !game.hasKeyAction(3))
					round.reset();
					
				// Shooting is blocked while action 11, 1 or 3 is held.
				if (game.hasKeyAction(14) && !game.hasKeyAction(11) && !game.hasKeyAction(1) && !game.hasKeyAction(3))
					round.fireShot();
				if(game.hasKeyActionHeld(7))
				{
					round.selectItem(true);	
				} else if(game.hasKeyActionHeld(9))
				{
					round.selectItem(false);
				} else
				if(game.hasKeyActionHeld(0))
				{
				} else
				if(game.hasKeyActionHeld(8))
				{
				}
				if(game.hasKeyActionHeld(20))
				{
					pauseGame();
				}
				break;
			case STATE_PAUSE:
				if(game.hasKeyActionHeld(10))
				{
					menuIndex--;
					// The menu index wraps around within its three entries, 0 to 2.
					if(menuIndex < 0){menuIndex = 2;}
				}
				else if(game.hasKeyActionHeld(11))
				{
					menuIndex++;
					if(menuIndex > 2){menuIndex = 0;}
				}
				else if(game.hasKeyActionHeld(14))
				{
					switch(menuIndex)
					{
						case 0:
							state = savedState;
							break;
						case 1:
							// The restart entry saves the level with zeroed time fields, then
							// switches to screen 2.
							game.saveProgress(0, 0, level, 0, 1, 0, 0, 0);
							game.setScreen(2);
							break;
						case 2:
							state = STATE_CONFIRM_QUIT;
							break;
					}
				}
				break;
			case STATE_CONFIRM_QUIT:
				// Actions 12 and 19 select yes, and actions 13 and 20 select no. Action 14 then
				// confirms: yes leaves for screen 7, and no returns to the pause menu.
				if(game.hasKeyActionHeld(12) || game.hasKeyActionHeld(19))
					yesSelected = true;
				else if(game.hasKeyActionHeld(13) || game.hasKeyActionHeld(20))
					yesSelected = false;
				else if(game.hasKeyActionHeld(14))
				{
					if(yesSelected)
						game.setScreen(7);
					else
						state = STATE_PAUSE;
				}
				break;
		}
	}
	
	/**
	 * Opens the pause menu, remembering the state to return to
	 */
	public void pauseGame()
	{
		// Pausing is ignored in the load state and while a menu is open, so savedState always
		// holds the intro, play or a delay state.
		if(state != STATE_LOAD && state != STATE_PAUSE && state != STATE_CONFIRM_QUIT)
		{
			menuIndex = 0;
			pausePending = true;
			savedState = state;
			state = STATE_PAUSE;
		}
	}
	public boolean isMenuOpen()
	{
		return state == STATE_PAUSE || state == STATE_CONFIRM_QUIT;
	}
	public void drawMenu()
	{
		Rect[] boxes = new Rect[4]; for(int i = 0; i < 4; i++){boxes[i] = new Rect();}
		// Point 0 of menu frame 9 places the title, and points 1 to 3 place the three entries.
		menuSprites.getFrame(9).collectPoints(0, boxes, 0);
		menuSprites.getFrame(9).drawAt(graphics, 88, 0 - game.getViewOffsetY() + 102, 0);
		game.fonts[0].drawString(graphics, game.strings[game.langIndex].getString(41), 88, 0 - game.getViewOffsetY() + 102 + boxes[0].y - (game.fonts[0].getHeight()/2), 1);
		for(int i = 0; i < 3; i++)
		{
			game.fonts[1].drawString(graphics, game.strings[game.langIndex].getString(menuLabels[i]), 88, 0 - game.getViewOffsetY() + 102 + boxes[1 + i].y - (game.fonts[1].getHeight()/2), 1);
		}
		// Frames 10 to 12 highlight the entry chosen by menuIndex.
		menuSprites.getFrame(10 + menuIndex).drawAt(graphics, 88, 0- game.getViewOffsetY() + 102, 0);
	}
	
	public void release(){}

	/**
	 * Reports true only while the load state is active, that is, until stepInit's last step has
	 * run.
	 */
	public boolean isFinished() {
		return state == STATE_LOAD;
	}
}
