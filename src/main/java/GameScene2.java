/*
 * Runs one boss stage on a fixed-size playfield. update and paint switch on a state value that
 * moves from step-by-step loading, through an intro wipe, into play, and from play into a cleared
 * or failed ending, with a pause menu and a quit confirmation on top. During play, updateWorld
 * runs the boss phase machine in updatePhase, ticks the player controller and the walkers, tests
 * for a win or a loss, and then runs resolveCollisions. The five walkers live in fixed slots
 * shared by activeItems and spareItems, and move between the two arrays as the boss summons them
 * and as they finish. Loading has to complete first, because paint and updateWorld use sprites and
 * frames that only runLoadStep creates.
 */
import javax.microedition.lcdui.Graphics;

public class GameScene2 extends BaseScreen
{
	// 状态常量
	protected final int zero = 0;
	protected final int one = 1;
	protected final int stateMenu = 2;
	protected final int stateIntro = 3;
	protected final int stateCleared = 5;
	protected final int stateFailed = 6;
	protected final int stateConfirm = 7;
	
	/**
	 * Sheet shared by the boss, bounceSprite and dropSprite; all three are created in load step 6.
	 */
	protected SpriteSet runBank;
 	protected AnimatedSprite boss;
	/**
	 * Never painted; its animations 12 and 13 only supply the vertical motion that phase 1 copies
	 * onto the boss.
	 */
	protected AnimatedSprite bounceSprite;
	/**
	 * Shown and falling only in phase 3; touching it clears the stage, after which it is set to
	 * null.
	 */
	protected AnimatedSprite dropSprite;
	/**
	 * Starts at 400 in init; the gauge drops one step for every 20 points lost, and reaching zero
	 * sends the boss to phase 3.
	 */
	protected int bossHealth;
	/**
	 * Boss behaviour: 4 idle, 0 walking, 1 jumping, 2 summoning walkers, 3 defeated; load step 6
	 * starts it at 4.
	 */
	protected int phase;
	/**
	 * Boss facing; it flips at either edge of the 0 to 176 strip and picks the left or right
	 * variant of each animation.
	 */
	protected boolean movingLeft;
	/**
	 * Milliseconds in the current idle or walking stretch, compared with 2000 in phase 4 and 5000
	 * in phase 0.
	 */
	protected int elapsedTime;
	/**
	 * Milliseconds of walking since the last jump; reaching 2000 in phase 0 starts a jump.
	 */
	protected int phaseTimer;
	/**
	 * True while the confirm dialog's yes answer is chosen; it selects frame 18 over frame 17.
	 */
	protected boolean confirmSelected = false;
	GameScreen host;
	protected int state;
	protected int loadStep;
	/**
	 * Screen row of the floor, set in load step 13 to seven tenths of the view height; the boss,
	 * floor, highlight and every laneY entry use it.
	 */
	protected int groundY;
	protected int frameDelta;
	/**
	 * State restored by the pause menu's resume option.
	 */
	protected int savedState;
	protected int level;
	protected int[][] levelTable;
	/**
	 * One ground height per view column, all equal to groundY, handed each frame to the player
	 * controller and to every walker.
	 */
	protected int[] laneY;
	/**
	 * Milliseconds spent in the cleared or failed state; the ending wipe waits until this reaches
	 * 3000.
	 */
	protected int idleTimer;
	/**
	 * Play time of this session in milliseconds, counted only in state one and added to the stored
	 * total when the stage ends.
	 */
	protected long elapsedMs;
	protected boolean wasPaused;
    protected PlayerController board;
	/**
	 * Parallel to spareItems: slot i holds its walker in one array or the other, or in neither
	 * once phase 3 has killed it.
	 */
	protected Walker[] activeItems;
	protected Walker[] spareItems;
	/**
	 * One sheet per levelTable row, built in load step 7; rows whose column 7 is -1 get null.
	 */
	protected SpriteSet[] itemBanks;
	protected SpriteSet effectBank;
	protected SpriteFrame background;
	protected AnimatedSprite floorSprite;
	protected AnimatedSprite highlightSprite;
	protected AnimatedSprite cutscene;
	protected SceneFrame skyFrame;
	protected SceneFrame cornerFrame;
	protected SceneFrame trackFrame;
	protected SceneFrame meterFrame;
	protected SceneFrame spareFrame;
	protected SceneFrame leftSignFrame;
	protected SceneFrame rightSignFrame;
 	protected SceneFrame healthFill;
 	protected SceneFrame healthFillLow;
 	protected SceneFrame alertFrame;
	protected SceneFrame gaugeFrame;
	/**
	 * Seven HUD frames indexed by board.itemIndex.
	 */
	protected SceneFrame[] bonusFrames;
	protected Graphics graphics;
	protected boolean stopRequested = false;
	protected boolean resumeRequested = false;
	protected boolean finished = false;
	protected boolean failed = false;
	protected boolean ready = false;
	protected boolean active;
	protected XorShiftRandom random;
	protected SpriteSet menuBank;
	protected int[] menuTextIds;
	protected int menuIndex;
	/**
	 * Record 0 from the host. Bytes 13, 14, 15 and 17 to 19 are read here: 15 is the level, and 17
	 * to 19 are the stored hours, minutes and seconds.
	 */
	byte[] config;

	/**
	 * Calls init at once, so the host must already be able to load record 0 and report the view
	 * width.
	 */
	public GameScene2(GameScreen host)
	{
        this.host = host;
		init();
	}

	/**
	 * Returns the scene to the loading state with boss health 400; since state and loadStep are
	 * both 0, the next update restarts loading from step 15.
	 */
	public void init()
	{
        config = host.loadRecords(0);
		elapsedMs = 0;
		level = config[15];
		state = zero;
		loadStep = zero;
		// Sized by view width, giving one ground entry per pixel column.
		laneY = new int[host.getViewW()];
		idleTimer = zero;
		random = new XorShiftRandom();
		levelTable = LevelData.ENEMY_TABLE;
		elapsedTime = zero;
		phaseTimer = zero;
		bossHealth = 400;
	}

	public void update(int deltaTime)
	{
		// Kept for updateWorld and updatePhase, which take no time parameter.
		frameDelta = deltaTime;
		switch (state)
		{
			case zero:
				// One load step per frame, until step 1 switches to the intro.
				runLoadStep();
				break;
			case one:
				elapsedMs += frameDelta;
				updateWorld();
				break;
			case stateIntro:
				cutscene.advance(deltaTime);
				// The intro ends once the cutscene's bottom edge (position plus frame offset plus
				// height) passes row 204.
				if (cutscene.getY() + cutscene.getFrameSetOfCurrent().getOffsetY(zero)
				  + cutscene.getFrameSetOfCurrent().height > 204)
					state = one;
				break;
			case stateCleared:
			case stateFailed:
				// The world keeps running behind the wipe. For the first 3000 ms the cutscene is
				// pinned at animation 0 and row 0; after that it advances until it passes row 204.
				idleTimer += deltaTime;
				if (idleTimer >= 3000)
				{
					cutscene.advance(deltaTime);
					if (cutscene.getY() + cutscene.getFrameSetOfCurrent().getOffsetY(zero)
					  - host.getViewOffsetY() > 204)
					{
                        // 计算总游戏时间并存档
                        long preTime = (long)(config[17] * 3600 + config[18] * 60 + config[19]) * 1000;
                        // Example: a stored 1 h 2 m 3 s gives preTime 3723000 ms; with elapsedMs
                        // at 60000 the total is 3783 s, which splits into hour 1, minute 3 and
                        // second 3. Hours above 99 are capped.
                        long totalTime = (preTime + elapsedMs)/1000;
                        int hour = (int)(totalTime / 3600);
                        if (hour > 99) hour = 99;
                        int minute = (int)(totalTime % 3600 / 60);
                        int second = (int)(totalTime % 60);
                        // The first argument is 0 only when the player was never hurt and config
                        // byte 13 is 0; otherwise it is 1.
                        host.saveProgress((board.unhurt && (config[13]==zero))?zero:one, config[14], level, elapsedMs, one, hour, minute, second);
						if (state == stateFailed)
						{
							host.setScreen(20);
						}
						else if (state == stateCleared)
						{
							// Clearing levels 0 to 4 goes to screen 12; any other level value
							// leaves the screen unchanged.
							switch (level)
							{
								case zero:
								case one:
								case 2:
								case 3:
								case 4:
									host.setScreen(12);
									break;
							 
							}
						}
					}
				}
				else
				{
					// Held at the start position during the delay, so the wipe begins from the top
					// once 3000 ms have passed.
					cutscene.setAnimation(zero);
					cutscene.setY(zero);
				}
				updateWorld();
				break;
		}
		
	}

	public void paint(Graphics graphics)
	{
		this.graphics = graphics;
		// Nothing is drawn in state 0, because the sprites may not exist yet.
		switch (state)
		{
			case one:
				drawBackground();
				drawTrack();
				break;
			case stateMenu:
				drawBackground();
				drawMenu();
				break;
			case stateIntro:
				drawBackground();
				drawTrack();
				cutscene.paint(graphics);
				// Fills black from the bottom of the cutscene's frame 2 downward, hiding the part
				// of the play area the cutscene has not yet passed.
				graphics.setColor(0);
				graphics.fillRect(0, cutscene.getY()
								  + cutscene.getFrameSetOfCurrent().getOffsetY(zero)
								  + cutscene.getFrameSetOfCurrent().getFrameHeight(2), host.getViewW(),
								  204 - cutscene.getFrameSetOfCurrent().getOffsetY(zero));
				break;
			case stateCleared:
			case stateFailed:
				drawBackground();
				drawTrack();
				// The cutscene is drawn at the top of the view, and everything above its current
				// row is blacked out, so the screen is covered from the top as it descends.
				cutscene.drawAt(graphics, zero, zero - host.getViewOffsetY(), zero);
				graphics.setColor(0);
				graphics.fillRect(0, zero - host.getViewOffsetY(), host.getViewW(),
								  cutscene.getY() + cutscene.getFrameSetOfCurrent().getOffsetY(zero));
				break;case stateConfirm:
				drawBackground();
				// Confirm dialog: panel frame 15, then string 44 with a question mark centred
				// vertically on the panel's first point, then frame 18 or 17 for the chosen
				// answer.
				menuBank.getFrame(15).drawAt(graphics, 88, zero - host.getViewOffsetY() + 102, zero);
				Rect[] temList = new Rect[1];
				temList[0] = new Rect();
				menuBank.getFrame(15).collectPoints(0, temList, 1);
				host.fonts[zero].drawString(graphics, host.strings[host.langIndex].getString(44)+"?", 88, zero - host.getViewOffsetY() + 102 + (temList[0].y - host.fonts[zero].getHeight() / 2), 1);
				if(confirmSelected)
					menuBank.getFrame(18).drawAt(graphics, 88, zero - host.getViewOffsetY() + 102, zero);
				else
					menuBank.getFrame(17).drawAt(graphics, 88, zero - host.getViewOffsetY() + 102, zero);
				break;
		}
	}

	/**
	 * Draws the HUD over the playfield: sky strip, track with the health meter, boss gauge at x
	 * 176, upgrade signs, current bonus item and the corner frame. Each clip change is reset to
	 * the full view before the next part is drawn.
	 */
	public void drawTrack()
	{
		 skyFrame.drawAt(graphics, host.getViewW() / 2, zero - host.getViewOffsetY(), zero);
		trackFrame.drawAt(graphics, zero, zero - host.getViewOffsetY() + 102, zero);
		Rect[] temList = new Rect[2];
		temList[zero] = new Rect();
		temList[one] = new Rect();
		// Fills temList[0] with the meter area taken from the track frame's points.
		trackFrame.collectPoints(zero, temList, zero);
		if (board.health > zero)
		{
			// The fill drops in 5-point steps of one meter height. For example, health 73 gives
			// (100-73)/5 = 5 steps, so the visible fill starts 5 meter heights below the top of
			// the area.
			int meterDrawY = ((100 - board.health)/5 * meterFrame.height);
			int clipY = zero - host.getViewOffsetY() + 102 + (temList[zero].y + meterDrawY);
			int clipStartX = (temList[zero].x);
			graphics.setClip(clipStartX, clipY, temList[0].width, temList[0].height);
			// Above 30 the normal fill is used; at 30 or below, the low-health fill.
			if(board.health>30)
				healthFill.drawAt(graphics, zero, zero - host.getViewOffsetY() + 102, zero);
			else
				healthFillLow.drawAt(graphics, zero, zero - host.getViewOffsetY() + 102, zero);
			graphics.setClip(0, zero - host.getViewOffsetY(), host.getViewW(), host.getViewH());
			
		}
		gaugeFrame.drawAt(graphics, 176, zero - host.getViewOffsetY() + 102, zero);
		if (bossHealth > zero)
		{ 
			gaugeFrame.collectPoints(zero, temList, zero);
			// The boss uses the same scheme in 20-point steps of meter height: bossHealth 250
			// gives 150/20 = 7 steps. The clip moves right by 176 because the gauge frame is drawn
			// at x 176.
			int gaugeDrawY = ((400 - bossHealth)/20 * meterFrame.height);
			if (gaugeDrawY >= meterFrame.height*20)
				gaugeDrawY = meterFrame.height*19;
			int clipY = zero - host.getViewOffsetY() + 102 + (temList[zero].y + gaugeDrawY);
			int clipStartX = (temList[zero].x + 176);
			graphics.setClip(clipStartX, clipY, temList[0].width, temList[0].height);
			alertFrame.drawAt(graphics, 176, zero - host.getViewOffsetY() + 102, zero);
			graphics.setClip(0, zero - host.getViewOffsetY(), host.getViewW(), host.getViewH());
		}
		int count = 0;
		// Upgrade signs take the track frame's slots in order, so a lone damage upgrade uses the
		// first slot; each later slot is drawn one pixel higher per sign before it.
		trackFrame.collectPoints(zero, temList, one);
		if (board.speedUpgrade > zero)
		{
			int drawY = (zero - host.getViewOffsetY() + 102 + (temList[count].y - count));
			leftSignFrame.drawAt(graphics, temList[count].x, drawY, zero);
			count++;
		}
		if (board.damageUpgrade > zero)
		{
			int drawY = (zero - host.getViewOffsetY() + 102 + (temList[count].y - count));
			rightSignFrame.drawAt(graphics, temList[count].x, drawY, zero);
			count++;
		}

		skyFrame.collectPoints(zero, temList, zero);
		// The bonus item sits at the sky frame's point, shifted by half the view width to match
		// where the sky frame is drawn.
		bonusFrames[board.itemIndex].drawAt(graphics, temList[zero].x + host.getViewW()/ 2, temList[zero].y + zero - host.getViewOffsetY(), zero);
		// Anchored at the right edge of the view on row 204.
		cornerFrame.drawAt(graphics, host.getViewW(), zero - host.getViewOffsetY() + 204, zero);

	}
	
	/**
	 * Paints the world from back to front: background, walkers, the falling drop (phase 3 only),
	 * boss, player, highlight and floor, then black below the floor.
	 */
	public void drawBackground()
	{
		// A clip height of groundY + viewOffsetY ends the clip exactly at row groundY, so the
		// background never draws below the floor line.
		graphics.setClip(0, zero - host.getViewOffsetY(), host.getViewW(), groundY + host.getViewOffsetY());
		background.paint(graphics);
		graphics.setClip(0, zero - host.getViewOffsetY(), host.getViewW(), host.getViewH());
		for (int i = 0; i < activeItems.length; i++)
		{
			if (activeItems[i] != null)
				activeItems[i].paint(graphics);
		}
		if (phase == 3 && dropSprite != null)
			dropSprite.paint(graphics);
		boss.paint(graphics);
		board.paint(graphics);
		highlightSprite.paint(graphics);
		floorSprite.paint(graphics);
		graphics.setColor(0);
		// Blacks out everything under the floor sprite's frame, down to the bottom of the view.
		graphics.fillRect(floorSprite.x, floorSprite.y + floorSprite.getFrameOffsetY(zero) + floorSprite.getFrameHeight(zero),
						  host.getViewW(), host.getViewH() - floorSprite.y +floorSprite.getFrameOffsetY(zero));
	}
	
	public void updateWorld()
	{
		// The boss moves first; then the player and walkers read the same laneY ground, and the
		// walkers read the player's position for this frame.
		updatePhase();
		board.setGroundHeights(laneY);
		board.tick(frameDelta, host.getViewOffsetX(), host.getViewOffsetY());
		for (int i = 0; i < activeItems.length; i++)
		{
			if (activeItems[i] != null)
			{
				activeItems[i].setHeights(laneY);
				activeItems[i].update(frameDelta, board.player.x, board.player.y);
			}
		}
		// A win counts only while playing, in phase 3, with the drop still present and touching
		// the player. Nulling dropSprite stops it from being painted or picked up again.
		if (phase != 3 || state != one || dropSprite == null || !dropSprite.collidesWith(board.player))
		{
		}
		else
		{
			board.stageCleared();
			state = stateCleared;
			cutscene.setAnimation(zero);
			cutscene.setY(zero);
			dropSprite = null;
		}
		// Tested after the win, so if both happen in one frame, state is no longer one and the
		// clear stands.
		if (board.dead && state == one)
		{
			state = stateFailed;
			cutscene.setAnimation(zero);
			cutscene.setY(zero);
		}
		// Collisions stop as soon as the stage ends.
		if (state == one)
			resolveCollisions();
	}

	// 分步加载资源，loadStep从15递减到1
	public void runLoadStep()
	{
		// Order matters: effectBank (14) must exist before the highlight sprite in 13, groundY
		// from 13 before the boss in 6, and itemBanks from 7 before the walkers in 5. Steps 8, 3
		// and 2 only count down.
		switch (loadStep)
		{
			case 0:
				loadStep = 15;
				break;
			case 1:
				// Step 1 does not decrement; the switch to the intro state stops further calls.
				state = stateIntro;
				ResourceLoader.release();
 				break;
			case 4:
				menuBank = ResourceLoader.openCache(2057);
				menuBank.setFrames(ResourceLoader.loadFrameSet(2068));
				// String ids for the three pause options, placed at menu frame 9's points 1 to 3.
				menuTextIds = new int[] {42, 43, 44};
				menuIndex = 0;
				loadStep--;
				break;
 
 
			case 6:
				runBank = ResourceLoader.openCache(11265);
				runBank.setFrames(ResourceLoader.loadFrameSet(11270));
				boss = new AnimatedSprite();
				boss.setSheet(runBank);
				boss.setAnimation(0);
				// The boss starts near the right edge, facing left, in phase 4.
				boss.setX(176 - boss.getFrameOffsetX(0) / 2);
				boss.setY(groundY);
				movingLeft = true;
				phase = 4;
				bounceSprite = new AnimatedSprite();
				bounceSprite.setSheet(runBank);
				dropSprite = new AnimatedSprite();
				dropSprite.setSheet(runBank);
				dropSprite.setAnimation(14);
				loadStep--;
				break;
			case 5:
				int totalHP = zero;
				for (int i = zero; i < levelTable.length; i++)
					totalHP += levelTable[i][3];
				// Builds all five walkers as spares: slots 0 and 1 from levelTable row 0, slots 2,
				// 3 and 4 from rows 1, 2 and 4. Each gets a random 0 or 1, its row's bank, columns
				// 0, 1 and 5, and the row index.
				activeItems = new Walker[5];
				spareItems = new Walker[5];
				spareItems[0] = new Walker(levelTable[0][0], zero, (random.nextInt(2) == 0 ? 0 : 1), itemBanks[0],
										   levelTable[0][1], levelTable[0][5], zero, zero - host.getViewOffsetY());
				spareItems[1] = new Walker(levelTable[0][0], one, (random.nextInt(2) == 0 ? 0 : 1), itemBanks[0],
										   levelTable[0][1], levelTable[0][5], zero, zero - host.getViewOffsetY());
				spareItems[2] = new Walker(levelTable[1][0], 2, (random.nextInt(2) == 0 ? 0 : 1), itemBanks[1],
										   levelTable[1][1], levelTable[1][5], one, zero - host.getViewOffsetY());
				spareItems[3] = new Walker(levelTable[2][0], 3, (random.nextInt(2) == 0 ? 0 : 1), itemBanks[2],
										   levelTable[2][1], levelTable[2][5], 2, zero - host.getViewOffsetY());
				spareItems[4] = new Walker(levelTable[4][0], 4, (random.nextInt(2) == 0 ? 0 : 1), itemBanks[4],
										   levelTable[4][1], levelTable[4][5], 4, zero - host.getViewOffsetY());

				loadStep--;
				break;
			case 7:
				itemBanks = new SpriteSet[levelTable.length];
				for (int i = 0; i < levelTable.length; i++)
				{
					// Column 7 is the cache id and column 6 the frame set; -1 in column 7 leaves
					// the row without a sheet.
					if (levelTable[i][7] != -1)
					{
						SpriteSet bank = ResourceLoader.openCache(levelTable[i][7]);
						bank.setFrames(ResourceLoader.loadFrameSet(levelTable[i][6]));
						itemBanks[i] = bank;
					}
					else
					{
						itemBanks[i] = null;
					}
				}
				loadStep--;
				break;
			case 8:
				loadStep--;
				break;
			case 9:
				SpriteSet set = ResourceLoader.openCache(4105);
				set.setFrames(ResourceLoader.loadFrameSet(4115));
				bonusFrames = new SceneFrame[7];
				for (int i = 0; i < 7; i++)
					bonusFrames[i] = set.getFrame(i);

				set = null;
				loadStep--;
				break;
			case 10:
				set = ResourceLoader.openCache(4098);
				set.setFrames(ResourceLoader.loadFrameSet(4108));
				skyFrame = set.getFrame(14);
				cornerFrame = set.getFrame(1);
				trackFrame = set.getFrame(2);
				meterFrame = set.getFrame(7);
				spareFrame = set.getFrame(8);
				rightSignFrame = set.getFrame(10);
				leftSignFrame = set.getFrame(11);
 				healthFill = set.getFrame(16);
 				healthFillLow = set.getFrame(17);
 				alertFrame = set.getFrame(19);
				gaugeFrame = set.getFrame(18);
				loadStep--;
				break;
			case 11:
				set = ResourceLoader.openCache(3072);
				set.setFrames(ResourceLoader.loadFrameSet(3075));
				cutscene = new AnimatedSprite();
				cutscene.setSheet(set);
				cutscene.setAnimation(1);
				cutscene.setX(0);
				cutscene.setY(0);
				loadStep--;
				break;
			case 12:
				background = ResourceLoader.loadFrameSet(9224)[0];
				loadStep--;
				break;
			case 13:
				set = ResourceLoader.openCache(4097);
				set.setFrames(ResourceLoader.loadFrameSet(4107));
				floorSprite = new AnimatedSprite();
				floorSprite.setSheet(set);
				floorSprite.setAnimation(0);
				floorSprite.setX(0);
				floorSprite.setY(groundY);
				highlightSprite = new AnimatedSprite();
				highlightSprite.setSheet(effectBank);
				highlightSprite.setAnimation(21);
				highlightSprite.setX(host.getViewW()/2);
				// The offset adjustment is overwritten on the next line; groundY ends at seven
				// tenths of the view height, e.g. 140 for a 200-pixel view.
				groundY -= floorSprite.getFrameOffsetY(0);
				groundY = (( host.getViewH() )/ 10)*7;
				floorSprite.setY(groundY);
				highlightSprite.setY(groundY);
				for (int i = 0; i < laneY.length; i++)
					laneY[i] = groundY;
				loadStep--;
				break;
			case 14:
				effectBank = ResourceLoader.openCache(8193);
				effectBank.setFrames(ResourceLoader.loadFrameSet(8198));
				loadStep--;
				break;
			case 15:
				// The controller loads record 0 itself; the player starts at x 35.
				board = new PlayerController (host.loadRecords(0), level);
				board.player.setX(35);
				loadStep--;
				break;
			case 2:
			case 3:
				loadStep--;
				break;
		}
	}

	/**
	 * Runs one frame of the boss phase machine. Phase 4 idles for 2000 ms, then picks 0 or 2 at
	 * random. Phase 0 walks between the edges, jumps (1) after each 2000 ms of walking, and
	 * returns to 4 after 5000 ms of walking. Phase 2 releases all walkers and returns to 4 once
	 * every slot is empty. Phase 3 is entered only from resolveCollisions and never left.
	 */
	public void updatePhase()
	{
		// Speed is 0.044 px per ms. A 16 ms frame gives 0.704, which is raised to 1 px so the boss
		// never stalls; 50 ms gives 2.2 and moves 2 px.
		double scrollDelta = frameDelta * 0.044d;
		switch (phase)
		{
			case zero:
				boss.advance(frameDelta);
				elapsedTime += frameDelta;
				phaseTimer += frameDelta;
				if (movingLeft)
				{
					if (boss.getAnimation() != 2)
						boss.setAnimation(2);
					if (scrollDelta > 0.0D && scrollDelta < 1.0D)
						boss.setX(boss.getX() - one);
					else
						boss.setX((int)(boss.getX() - scrollDelta));
					// Left edge: once x reaches half the frame offset, the boss snaps there, faces
					// right and turns around.
					if (boss.getX() <= zero + boss.getFrameOffsetX(zero) / 2)
					{
						if (boss.getAnimation() != 3)
							boss.setAnimation(3);
						if (boss.getX() != 0)
							boss.setX(zero + boss.getFrameOffsetX(zero) / 2);
						movingLeft = false;
					}
				}
				else
				{
					if (boss.getAnimation() != 3)
						boss.setAnimation(3);
					if (scrollDelta > 0.0D && scrollDelta < 1.0D)
						boss.setX(boss.getX() + one);
					else
						boss.setX((int)(boss.getX() + scrollDelta));
					// The right edge mirrors this; the snap goes to 175 minus half the offset, one
					// pixel inside the turn test.
					if (boss.getX() >= 176 - boss.getFrameOffsetX(zero) / 2)
					{
						if (boss.getAnimation() != 2)
							boss.setAnimation(2);
						if (boss.getX() != 175)
							boss.setX(175 - boss.getFrameOffsetX(zero) / 2);
						movingLeft = true;
					}
				}
				// Both timers are tested; if the jump and the 5000 ms limit fall in the same
				// frame, phase 4 is set last and wins.
				if (phaseTimer >= 2000)
				{
					phase = one;
					phaseTimer = zero;
					bounceSprite.setAnimation(12);
					if (movingLeft)
						boss.setAnimation(4);
					else
						boss.setAnimation(5);
				}
				if (elapsedTime >= 5000)
				{
					phase = 4;
					elapsedTime = zero;
				}
				break;
			case one:
				if (movingLeft)
				{
					if (scrollDelta > 0.0D && scrollDelta < 1.0D)
						boss.setX(boss.getX() - one);
					else
						boss.setX((int)(boss.getX() - scrollDelta));
					if (boss.getX() <= zero + boss.getFrameOffsetX(zero) / 2)
					{
						if (boss.getAnimation() != 7)
							boss.setAnimation(7);
						if (boss.getX() != 0)
							boss.setX(zero + boss.getFrameOffsetX(zero) / 2);
						movingLeft = false;
					}
				}
				else
				{
					if (scrollDelta > 0.0D && scrollDelta < 1.0D)
						boss.setX(boss.getX() + one);
					else
						boss.setX((int)(boss.getX() + scrollDelta));
					if (boss.getX() >= 176 - boss.getFrameOffsetX(zero) / 2)
					{
						if (boss.getAnimation() != 6)
							boss.setAnimation(6);
						if (boss.getX() != 175)
							boss.setX(175 - boss.getFrameOffsetX(zero) / 2);
						movingLeft = true;
					}
				}
				// When advance returns false, the boss switches to animation 6 when facing left or
				// 7 when facing right.
				if (!boss.advance(frameDelta))
				{
					if (movingLeft)
					{
						if (boss.getAnimation() != 6)
							boss.setAnimation(6);
					}
					else if (boss.getAnimation() != 7)
					{
						boss.setAnimation(7);
					}
				}
				// bounceSprite acts as a motion track. While animation 12 plays, the boss moves by
				// its per-frame y change; when it ends, the boss is lifted by its frame height and
				// animation 13 takes over in the same frame.
				if (bounceSprite.getAnimation() == 12)
				{
					if (bounceSprite.advance(frameDelta))
					{
						boss.setY(boss.getY() + bounceSprite.getY() - bounceSprite.getPrevY());
					}
					else
					{
						bounceSprite.setAnimation(13);
						boss.setY(boss.getY() - bounceSprite.getFrameHeight(zero));
					}
				}
				if (bounceSprite.getAnimation() == 13)
				{
					bounceSprite.advance(frameDelta);
					boss.setY(boss.getY() + bounceSprite.getY() - bounceSprite.getPrevY());
					// Landing: passing groundY snaps the boss back to the floor and resumes
					// walking, and bounceSprite's y is reset for the next jump.
					if (boss.getY() > groundY)
					{
						boss.setY(groundY);
						phase = zero;
						bounceSprite.setY(zero);
					}
				}
				break;
			case 3:
				boss.advance(frameDelta);
				// The drop falls until it reaches groundY. Any walker still active is killed
				// through hit with its full hp and its slot emptied, without returning it to
				// spareItems.
				if (dropSprite != null)
				{
					if (dropSprite.getY() < groundY)
						dropSprite.advance(frameDelta);
					for (int i = 0; i < activeItems.length; i++)
					{
						if (activeItems[i] != null)
						{
							activeItems[i].hit(activeItems[i].hp);
							activeItems[i] = null;
						}
					}
				}
				break;
			case 4:
				if (movingLeft)
				{
					if (boss.getAnimation() != 0)
						boss.setAnimation(0);
				}
				else if (boss.getAnimation() != one)
				{
					boss.setAnimation(one);
				}
				boss.advance(frameDelta);
				elapsedTime += frameDelta;
				if (elapsedTime >= 2000)
				{
					// options is {0, 2}, since the unset first entry is 0, so idle ends in walking
					// or summoning with even odds.
					int[] options = new int[2];
					options[one] = 2;
					phase = options[random.nextInt(options.length)];
					elapsedTime = zero;
					switch (phase)
					{
						case zero:
							if (movingLeft)
								boss.setAnimation(2);
							else
								boss.setAnimation(3);
							break;
						case 2:
							if (movingLeft)
								boss.setAnimation(8);
							else
								boss.setAnimation(9);
							// Every spare walker moves into its active slot and is reset with a
							// random 0 or 1. spareItems is full here, because phase 2 returns to 4
							// only after every slot was emptied back into it.
							for (int i = 0; i < activeItems.length; i++)
							{
								activeItems[i] = spareItems[i];
								activeItems[i].reset(random.nextInt(2), zero - host.getViewOffsetY());
								spareItems[i] = null;
							}
							break;
					}
				}
				break;
			case 2:
				boss.advance(frameDelta);
				// A slot emptied this frame is not counted until the next pass, so phase 4 starts
				// one frame after the last walker leaves.
				int finishedCount = zero;
				for (int i = 0; i < activeItems.length; i++)
				{
					// 状态为3的怪物移回spareItems
					if (activeItems[i] != null)
					{
						if (activeItems[i].state == 3)
						{
							spareItems[i] = activeItems[i];
							activeItems[i] = null;
						}
					}
					else
					{
						finishedCount++;
					}
				}
				// 所有槽位都为空时切换到阶段4
				if(finishedCount == activeItems.length)
				{
					phase = 4;
					elapsedTime = zero;
				}				
				break;
		}
	}

	/**
	 * Rectangle tests in world coordinates: each rect from collectRects is relative to its sprite,
	 * so the sprite's x and y are added before Renderable.overlaps.
	 */
	public void resolveCollisions()
	{
		AnimatedSprite[] playerShots = board.getShots();
		for (int p = 0; p < playerShots.length; p++)
		{
			if (playerShots[p] != null)
			{
				Rect[] temList = new Rect[1];
				temList[zero] = new Rect();
				playerShots[p].collectRects(temList, zero);
				// Each shot hits at most the first overlapping walker in slot order per frame,
				// with damage chosen by the controller from the shot and the walker id.
				for (int e = 0; e < activeItems.length; e++)
				{
					if (activeItems[e] != null)
					{
						Rect[] temList1 = new Rect[1];
						temList1[0] = new Rect();
						activeItems[e].body.collectRects(temList1, zero);
						if (Renderable.overlaps(temList[zero].x + playerShots[p].x,
												temList[zero].y + playerShots[p].y, temList[zero].width, temList[zero].height,
												temList1[zero].x + activeItems[e].body.x,
												temList1[zero].y + activeItems[e].body.y, temList1[zero].width,
												temList1[zero].height))
						{
							activeItems[e].hit(board.damageFor(p, activeItems[e].id));
							board.registerHit(p, activeItems[e].id);
							break;
						}
					}
				}

			}
		}
 		// The boss can be hit only while idle (4) or walking (0). A shot that strikes it is
 		// removed. Health is clamped at zero, which starts phase 3 with the death animation for
 		// the boss's facing and places the drop at the boss.
 		if (phase == 4 || phase == 0)
		{
			playerShots = board.getShots();
			for (int p = 0; p < playerShots.length; p++)
			{
				if (playerShots[p] != null)
				{
					Rect[] temList = new Rect[1];
					temList[zero] = new Rect();
					playerShots[p].collectRects(temList, zero);
					Rect[] bossRect = new Rect[1];
					bossRect[0] = new Rect();
					boss.collectRects(bossRect, zero);
					if (Renderable.overlaps(temList[zero].x + playerShots[p].x, temList[zero].y + playerShots[p].y, temList[zero].width, temList[zero].height,
											bossRect[zero].x + boss.x, bossRect[zero].y + boss.y, bossRect[zero].width,
											bossRect[zero].height))
					{
						bossHealth -= board.getShotDamage(p);
						if (bossHealth <= zero)
						{
							bossHealth = zero;
							phase = 3;
							if (movingLeft)
								boss.setAnimation(10);
							else
								boss.setAnimation(11);
							dropSprite.setX(boss.x);
							dropSprite.setY(boss.y - boss.getFrameOffsetY(zero));
						}
						board.removeShot(p);
					}
				}
			}

		}
		// Walker contact deals at most one walker's damage per frame, taken from column 2 of that
		// walker's levelTable row.
		if (board.canAct())
		{
			Rect[] temList = new Rect[1];
			temList[zero] = new Rect();
			board.player.collectRects(temList, zero);
			for (int e = 0; e < activeItems.length; e++)
			{
				if (activeItems[e] != null)
				{
					Rect[] temList1 = new Rect[1];
					temList1[0] = new Rect();
					activeItems[e].body.collectRects(temList1, zero);
					if (Renderable.overlaps(temList[zero].x + board.player.x,
											temList[zero].y + board.player.y, temList[zero].width, temList[zero].height,
											temList1[zero].x + activeItems[e].body.x,
											temList1[zero].y + activeItems[e].body.y, temList1[zero].width,
											temList1[zero].height))
					{
						board.takeDamage(levelTable[activeItems[e].row][2]);
						break;
					}
				}
			}

		}
		// Touching the boss costs a fixed 10 in every phase, including phase 3; canAct is checked
		// again after any walker damage.
		if (board.canAct())
		{
			Rect[] temList = new Rect[1];
			temList[zero] = new Rect();
			board.player.collectRects(temList, zero);
			Rect[] bossRect = new Rect[1];
			bossRect[0] = new Rect();
			boss.collectRects(bossRect, zero);
			if (Renderable.overlaps(temList[zero].x + board.player.x, temList[zero].y + board.player.y, temList[zero].width, temList[zero].height,
									bossRect[zero].x + boss.x, bossRect[zero].y + boss.y, bossRect[zero].width,
									bossRect[zero].height))
				board.takeDamage(10);
		}
	}

	/**
	 * Reads host key actions for the current state; only play, the pause menu and the confirm
	 * dialog react.
	 */
	public void handleInput()
	{
		switch (state)
		{
			case one:
				if (host.hasKeyAction(12))
				{
					
					// Key 1 or 3 together with a direction calls applyMove, with true as the
					// second argument for 12 and false for 13; a direction alone steers, and 1 or
					// 3 alone calls applyMove(false, false).
					if (host.hasKeyAction(1) || host.hasKeyAction(3))
					{
						board.applyMove(true, true);
						
					}
					else
					{
						board.steerLeft();
					}
				}
			else if (host.hasKeyAction(13))
			{
				if (host.hasKeyAction(1) || host.hasKeyAction(3))
				{
					board.applyMove(true, false);
					
				}
				else
				{
					board.steerRight();
				}
			}
			else if(host.hasKeyAction(1) || host.hasKeyAction(3))
			{
				board.applyMove(false, false);
				
			}
			if (host.hasKeyAction(10))
				board.startJump();
			else
				host.hasKeyAction(11);
			// With none of 13, 12, 10, 11, 1 or 3 down, the controller is reset.
			if (!host.hasKeyAction(13) && !host.hasKeyAction(12) && 
				!host.hasKeyAction(10) && !host.hasKeyAction(11)
				&& !host.hasKeyAction(1) && !host.hasKeyAction(3))
			{	
				board.reset();					
			}

			// Firing is blocked while 11, 1 or 3 is down.
			if (host.hasKeyAction(14) && !host.hasKeyAction(11)
			  && !host.hasKeyAction(1) && !host.hasKeyAction(3))
				board.fireShot();

			// Held 7 or 9 calls selectItem with true or false.
			if (host.hasKeyActionHeld(7))
				board.selectItem(true);
			else if (host.hasKeyActionHeld(9))
				board.selectItem(false);
 			else if (!host.hasKeyActionHeld(0))
 				host.hasKeyActionHeld(8);
			if (host.hasKeyActionHeld(20))
				openMenu();
				break;
			case stateMenu:
				// The three options wrap in both directions. Option 0 resumes the saved state, 1
				// saves zeroed progress values and goes to screen 2, and 2 opens the confirm
				// dialog.
				if (host.hasKeyActionHeld(10))
				{
					menuIndex--;
					if (menuIndex < zero)
						menuIndex = 2;
				}
				else if (host.hasKeyActionHeld(11))
				{
					menuIndex++;
					if (menuIndex > 2)
						menuIndex = zero;
				}
				else if (host.hasKeyActionHeld(14))
				{
					switch (menuIndex)
					{
						case zero:
							state = savedState;
							break;
						case 1:
							host.saveProgress(zero, zero, level, zero, one, zero, zero, zero);
							host.setScreen(2);
							break;
						case 2:
							state = stateConfirm;
							break;
					}
				}
				break;
			case stateConfirm:
				// 12 or 19 picks yes and 13 or 20 picks no; 14 goes to screen 7 on yes or back to
				// the menu on no.
				if (host.hasKeyActionHeld(12) || host.hasKeyActionHeld(19))
				{
					confirmSelected = true;
				}
				else if (host.hasKeyActionHeld(13) || host.hasKeyActionHeld(20))
				{
					confirmSelected = false;
				}
				else if (host.hasKeyActionHeld(14))
				{
					if(confirmSelected)
						host.setScreen(7);
					else
						state = stateMenu;
				}
 				break;
		}
	}

	/**
	 * Ignored while loading or already in the menu or dialog, so savedState never holds one of
	 * those states.
	 */
	public void openMenu()
	{
		if (state != zero && state != stateMenu && state != stateConfirm)
		{
			menuIndex = zero;
			wasPaused = true;
			savedState = state;
			state = stateMenu;
		}
	}

	/**
	 * True only in state 0, which is both the starting state and the loading state.
	 */
	public boolean isFinished()
	{
		return state == zero;
	}

	public boolean isMenuOpen()
	{
		return state == stateMenu || state == stateConfirm;
	}

	/**
	 * Frame 9's four points place the title (string 41, font 0) and the three options (font 1),
	 * each centred vertically on its point; frame 10 + menuIndex then marks the selection.
	 */
	public void drawMenu()
	{
		Rect[] rectList = new Rect[4];
		rectList[zero] = new Rect();
		rectList[one] = new Rect();
		rectList[2] = new Rect();
		rectList[3] = new Rect();
		menuBank.getFrame(9).collectPoints(zero, rectList, zero);
		menuBank.getFrame(9).drawAt(graphics, 88, zero - host.getViewOffsetY() + 102, zero);
		host.fonts[zero].drawString(graphics, host.strings[host.langIndex].getString(41), 88, zero - host.getViewOffsetY() + 102 + (rectList[zero].y - host.fonts[zero].getHeight() / 2), 1);
		for (int i = 0; i < 3; i++)
			host.fonts[one].drawString(graphics, host.strings[host.langIndex].getString(menuTextIds[i]), 88, zero - host.getViewOffsetY() + 102 + (rectList[one + i].y - host.fonts[one].getHeight() / 2), 1);
		menuBank.getFrame(10 + menuIndex).drawAt(graphics, 88, zero - host.getViewOffsetY() + 102, zero);
	}

	public void onHide()
	{
	}

}
