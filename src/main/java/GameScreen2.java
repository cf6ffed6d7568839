/*
 * Runs one boss-fight level: it loads its resources step by step, plays an intro, runs the fight
 * until the level is won or lost, then saves progress and asks the host to switch screens. Both
 * update and paint branch on state. runInit fills most fields over successive update calls while
 * state is modeInit, and paint draws nothing in that state. During play, updatePlay moves the
 * boss, the falling obstacles and the bonus, and checkCollisions applies shot and contact damage.
 * handleInput drives the player and the pause and confirm menus, which store returnState so play
 * can resume.
 */
import javax.microedition.lcdui.Graphics;

public class GameScreen2 extends BaseScreen {
    /**
     * State values used by update, paint and handleInput; the value 7, written as a literal, is
     * the quit-confirmation dialog opened from the pause menu.
     */
    protected final int modeInit = 0;
    protected final int modePlay = 1;
    protected final int modePause = 2;
    protected final int modeIntro = 3;
    protected final int modeWon = 5;
    protected final int modeLost = 6;
    
    /**
     * Eight decor sprites set up from spriteSet in runInit step 7; when the bonus phase starts,
     * each one's animation index is raised by 4.
     */
    protected AnimatedSprite[] decorSprites;
    protected AnimatedSprite bossSprite;
    protected AnimatedSprite bonusSprite;
    protected AnimatedSprite cursorSprite;
    protected AnimatedSprite trailSprite;
    /**
     * Active enemy slots, paired index by index with obstaclePool: a spawned sprite moves from
     * obstaclePool[i] to obstacles[i] and goes back to the same pool index when its dying
     * animation ends. A null entry here is a free slot.
     */
    protected AnimatedSprite[] obstacles;
    protected AnimatedSprite[] obstaclePool;
    /**
     * Boss hit points, starting at 200 in init; shots that overlap bossSprite subtract their
     * damage, and zero or less starts phase 3. The right-hand bar in drawHud shows this value in
     * steps of 10.
     */
    protected int healthPoints;
    /**
     * Fight phase: 2 is the bonus phase that follows the boss's exit animation, and 3 is set when
     * the boss runs out of hit points. Any other value is the normal fight, where obstacles spawn
     * and the trail is drawn.
     */
    protected int phase;
    protected SpriteSet spriteSet;
    /**
     * Milliseconds the boss has waited on the ground or at the top; reset to 0 each time it
     * reaches 5000.
     */
    protected int phaseTimer;
    /**
     * Milliseconds since the last spawn attempt, counted only outside phases 2 and 3.
     */
    protected int spawnTimer;
    /**
     * Fraction of a pixel of obstacle walking left over from earlier frames, always in [0, 1).
     */
    protected double stepCarry;
    GameScreen host;
    protected int state;
    protected int initStep;
    /**
     * Floor line y, set in runInit step 13 to 7/10 of the view height; the boss, obstacles and
     * bonus stop falling there.
     */
    protected int groundY;
    protected int delta;
    /**
     * State to restore when the pause menu's first entry is chosen; set by openPauseMenu.
     */
    protected int returnState;
    protected int levelIndex;
    protected int[][] levelTable;
    /**
     * One entry per pixel column of the view width, all set to groundY, handed to the player every
     * frame as the ground heights.
     */
    protected int[] columnTops;
    /**
     * Milliseconds spent in modeWon or modeLost; the hero exit starts once it reaches 3000.
     */
    protected int endTimer;
    /**
     * Play time of this level, counted only in modePlay; added to the stored total when saving.
     */
    protected long elapsedMs;
    protected boolean paused;
    protected PlayerController player;
    protected SpriteSet atlas;
    protected SpriteFrame backdrop;
    protected AnimatedSprite floorSprite;
    protected AnimatedSprite markerSprite;
    protected AnimatedSprite heroSprite;
    protected SceneFrame headerFrame;
    protected SceneFrame cornerFrame;
    protected SceneFrame panelFrame;
    protected SceneFrame trackFrame;
    protected SceneFrame spareFrame;
    protected SceneFrame speedIconFrame;
    protected SceneFrame damageIconFrame;
    protected SceneFrame healthFillFrame;
    protected SceneFrame warnLowFrame;
    protected SceneFrame healthBarFrame;
    protected SceneFrame healthFrame;
    protected SceneFrame[] cellFrames;
    protected Graphics canvasGraphics;
    protected XorShiftRandom rng;
    /**
     * Answer highlighted in the quit dialog: true picks the option that leaves for screen 7, false
     * returns to the pause menu.
     */
    protected boolean confirmHeld = false;
    protected boolean leftHeld = false;
    protected boolean rightHeld = false;
    protected boolean fireHeld = false;
    protected boolean upHeld = false;
    protected boolean downHeld = false;
    protected boolean selectHeld = false;
    protected SpriteSet menuSprites;
    protected int[] menuLabelKeys;
    /**
     * Highlighted pause menu entry, always 0 to 2 because handleInput wraps it.
     */
    protected int menuCursor;
    /**
     * Record bytes from host.loadRecords(0): byte 15 selects the level, bytes 13 and 14 feed
     * saveProgress, and bytes 17 to 19 hold stored hours, minutes and seconds.
     */
    protected byte[] levelData;

    /**
     * Stores host before calling init, because init reads records and the view width through it.
     */
    public GameScreen2(GameScreen screen)
    {
        host = screen;
        init();
    }
    
    public void init()
    {
        levelData = host.loadRecords(0);
        elapsedMs = 0;
        // Byte 15 of the record picks the level; an index outside 0 to 4 matches no case below and
        // leaves levelTable unchanged.
        levelIndex = levelData[15];
        // Starting in modeInit with initStep 0 makes the first update jump the loader to step 15.
        state = modeInit;
        initStep = 0;
        // Sized by the view width so every pixel column has a ground height.
        columnTops = new int[host.getViewW()];
        endTimer = 0;
        phaseTimer = 0;
        spawnTimer = 0;
        rng = new XorShiftRandom();
        healthPoints = 200;
        switch (levelIndex)
        {
            case 0:
                levelTable = LevelData.LEVEL_0;
                break;
            case 1:
                levelTable = LevelData.LEVEL_1;
                break;
            case 2:
                levelTable = LevelData.LEVEL_2;
                break;
            case 3:
                levelTable = LevelData.LEVEL_3;
                break;
            case 4:
                levelTable = LevelData.LEVEL_4;
                break;    
        }
    }
    
    /**
     * Stores deltaTime in delta for updatePlay, then advances whichever mode is active; modePause
     * does nothing, so the world freezes while a menu is open.
     */
    public void update(int deltaTime) {
        delta = deltaTime;
        switch (state) {
            case modeInit: {
                runInit();
                break;
            }
            case modePlay: {
                // Elapsed time counts only while playing, so the intro, pause and end sequences
                // are excluded.
                elapsedMs = elapsedMs + delta;
                updatePlay();
                break;
            }
            case modePause: {
                break;
            }
            case modeIntro: {
                // Intro: the hero advances each frame and, once the bottom edge of its current
                // frame set passes y 204, play begins; for example y 150 + offset 20 + height 40 =
                // 210 > 204.
                heroSprite.advance(deltaTime);

                // once the bottom of the hero passes the rest line -> switch to play
                int heroDrawY = heroSprite.getY()
                        + heroSprite.getFrameSetOfCurrent().getOffsetY(0);
                int heroBottomScreen = heroDrawY + heroSprite.getFrameSetOfCurrent().height;
                int restLine = 204;
                if (heroBottomScreen > restLine) {
                    state = modePlay;
                }
                break;
            }
            case modeWon:
            case modeLost: {
                // Won and lost both wait 3000 ms; until then the else branch holds the hero at
                // animation 0 and y 0 every frame, so its movement starts from the top when the
                // wait ends.
                endTimer += deltaTime;
                if (endTimer >= 3000) {
                    heroSprite.advance(deltaTime);

                    // once the hero has passed the rest line -> save progress and leave this screen
                    int heroDrawY = heroSprite.getY()
                            + heroSprite.getFrameSetOfCurrent().getOffsetY(0)
                            - host.getViewOffsetY();
                    int restLine = 204;
                    if (heroDrawY > restLine) {
                    	// Stored play time from bytes 17, 18 and 19 (hours, minutes, seconds) in
                    	// milliseconds; for example 1, 2, 3 gives (3600 + 120 + 3) * 1000 =
                    	// 3723000.
                    	long totalTime = (levelData[17] * 3600  + levelData[18] * 60 + levelData[19]) * 1000;
                    	
                    	// Adds this level's time and splits the total back into h/m/s, with hours
                    	// capped at 99; for example 3723000 + 62000 ms is 3785 s, which is 1 h 3
                    	// min 5 s.
                    	long totalSec = (elapsedMs + totalTime) / 1000;
                    	int hours = (int) (totalSec / 3600);
                    	if (hours > 99) {
                    	    hours = 99;
                    	}
                    	int minutes = (int) ((totalSec % 3600) / 60);
                    	int seconds = (int) (totalSec % 60);

                    	// The first argument is 0 only when the player took no hit and record byte
                    	// 13 is 0, otherwise 1; the next arguments pass record byte 14, the level,
                    	// this level's time and the split total.
                    	host.saveProgress(player.unhurt && levelData[13] == 0 ? 0 : 1, levelData[14], levelIndex, elapsedMs, 1, hours, minutes,
                    							seconds);
                    	// A loss goes to screen 20 and a win on levels 0 to 4 goes to screen 12;
                    	// any other level index leaves the screen unchanged.
                    	if (state == modeLost) {
                            host.setScreen(20);
                        } else if (state == modeWon) {
	                        switch (levelIndex) {
	                            case 0:
	                            case 1:
	                            case 2:
	                            	case 3:
	                            	case 4:
	                            	    host.setScreen(12);
	                                break;
	                        }
                        }
                    }
                } else {
                	heroSprite.setAnimation(0);
                	heroSprite.setY(0);
                }
                // The world keeps moving behind the end sequence, but updatePlay runs
                // checkCollisions only in modePlay, so no damage is dealt now.
                updatePlay();
                break;
            }
        }
    }
    
    /**
     * Stores g in canvasGraphics for the draw helpers, then draws by state; modeInit matches no
     * case, so nothing loaded by runInit is touched before loading ends.
     */
    public void paint(Graphics g) {
        canvasGraphics = g;

        switch (state) {

            case modePlay: {
                drawWorld();
                drawHud();
                break;
            }
            case modePause: {
                drawWorld();
                drawMenu();
                break;
            }
            case modeIntro: {
                drawWorld();
                drawHud();
                heroSprite.paint(g);
                // black overlay below the hero
                g.setColor(0x000000);
                g.fillRect(0,
                            heroSprite.getY() + heroSprite.getFrameSetOfCurrent().getOffsetY(0) + heroSprite.getFrameSetOfCurrent().getFrameHeight(2),
                            host.getViewW(),
                            204 - heroSprite.getFrameSetOfCurrent().getOffsetY(0));
                break;
            }
            case modeWon:
            case modeLost: {
                drawWorld();
                drawHud();
                heroSprite.drawAt(canvasGraphics, 0, 0 - host.getViewOffsetY(), 0);
                // black overlay above the hero
                g.setColor(0x000000);
                g.fillRect(0,
                            0 - host.getViewOffsetY(),
                            host.getViewW(),
                            heroSprite.getY() + heroSprite.getFrameSetOfCurrent().getOffsetY(0));
                break;
            }
            case 7: {
                // Quit dialog: frame 15 of the menu sheet is placed at the panel position (x 88,
                // 102 below the view top), and string 44 plus a question mark is centred on the
                // frame's first anchor point. Frame 18 or 17 then marks the highlighted answer
                // according to confirmHeld.
                drawWorld();
                menuSprites.getFrame(15).drawAt(g, 88, 0 - host.getViewOffsetY() + 102, 0);
                Rect[] zone = new Rect[1];
                zone[0] = new Rect();
                menuSprites.getFrame(15).collectPoints(0, zone, 1);
                host.fonts[0].drawString(g, host.strings[host.langIndex].getString(44) + "?", 88, 0 - host.getViewOffsetY() + 102 + zone[0].y - host.fonts[0].getHeight() / 2, 1); 
                if (confirmHeld) {
                	menuSprites.getFrame(18).drawAt(g, 88, 0 - host.getViewOffsetY() + 102, 0);
                } else {
                	menuSprites.getFrame(17).drawAt(g, 88, 0 - host.getViewOffsetY() + 102, 0);
                }
                break;
            }
        }
    }
    
    /**
     * Draws the header, the left panel with the player's health column, the right panel with the
     * boss's points, the upgrade icons, the selected item and the corner piece. Each bar is drawn
     * by clipping a full fill frame to a window that starts lower as the value drops, then the
     * full-view clip is restored so later drawing is not cut.
     */
    public void drawHud() {
        headerFrame.drawAt(canvasGraphics,
                           host.getViewW() / 2,
                           0 - host.getViewOffsetY(),
                           0);
        panelFrame.drawAt(canvasGraphics,
        				  0,
                          0 - host.getViewOffsetY() + 102,
                          0);
        Rect[] zone = new Rect[2];
        zone[0] = new Rect();
        zone[1] = new Rect();
        // Fills zone[0] with the panel's bar area, relative to the panel origin.
        panelFrame.collectPoints(0, zone, 0);
        if (player.health > 0)
        {
            // One row of trackFrame height per 5 health lost out of 100; for example health 70
            // gives (100 - 70) / 5 = 6 rows, so the clip starts 6 rows down and the top 6 rows of
            // the fill stay hidden.
            int offset = (100 - player.health) / 5;
            int delta = offset * trackFrame.height;
            int y = 0 - host.getViewOffsetY() + 102 + zone[0].y + delta;
            int x = zone[0].x;
            canvasGraphics.setClip(x, y, zone[0].width, zone[0].height);
            // Above 30 health the normal fill is used; at 30 or below, the warning fill is used.
            if (player.health > 30) {
            	healthFillFrame.drawAt(canvasGraphics, 0, 0 - host.getViewOffsetY() + 102, 0);
            } else {
            	warnLowFrame.drawAt(canvasGraphics, 0, 0 - host.getViewOffsetY() + 102, 0);
            }
            canvasGraphics.setClip(0, 0 - host.getViewOffsetY(), host.getViewW(), host.getViewH());
        }
        healthFrame.drawAt(canvasGraphics,
                           176,
                           0 - host.getViewOffsetY() + 102,
                           0);
        if (healthPoints > 0) {
        	healthFrame.collectPoints(0, zone, 0);
            // The boss bar uses one row per 10 points out of 200, so 150 points gives 5 rows; the
            // check keeps the offset at no more than 19 rows, the last row of a 20-row bar.
            int hFill = (200 - healthPoints) / 10;
            int hOffsetY = hFill * trackFrame.height;
            if (hOffsetY >= (trackFrame.height * 20)) {
            	hOffsetY = trackFrame.height * 19;
            }
            int hy = 0 - host.getViewOffsetY() + 102 + zone[0].y + hOffsetY;
            // The right panel is drawn at x 176, so its anchor x is shifted by the same amount.
            int hx = zone[0].x + 176;
            canvasGraphics.setClip(hx, hy, zone[0].width, zone[0].height);
            healthBarFrame.drawAt(canvasGraphics, 176, 0 - host.getViewOffsetY() + 102, 0);
            canvasGraphics.setClip(0, 0 - host.getViewOffsetY(), host.getViewW(), host.getViewH());
        }

        // Upgrade icons take the panel's point slots in order: statusSlot counts the icons already
        // drawn, so the damage icon uses slot 0 when there is no speed icon and slot 1 otherwise,
        // with each later slot raised by one pixel.
        int statusSlot = 0;
        panelFrame.collectPoints(0, zone, 1);
        if (player.speedUpgrade > 0) {
        	int y = 0 - host.getViewOffsetY() + 102 + zone[statusSlot].y - statusSlot;
            speedIconFrame.drawAt(canvasGraphics, zone[statusSlot].x, y, 0);
	        statusSlot++;
        }
        if (player.damageUpgrade > 0) {
        	int y = 0 - host.getViewOffsetY() + 102 + zone[statusSlot].y - statusSlot;
        	damageIconFrame.drawAt(canvasGraphics, zone[statusSlot].x, y, 0);
	        statusSlot++;
        }
        headerFrame.collectPoints(0, zone, 0);
        // The item icon is placed through the header's anchor point; player.itemIndex must stay
        // within 0 to 6, the seven cached cellFrames.
        cellFrames[player.itemIndex].drawAt(canvasGraphics,
                                      zone[0].x + host.getViewW() / 2,
                                      zone[0].y + 0 - host.getViewOffsetY(),
                                      0);
        // Corner piece anchored at the right edge of the view, 204 below its top.
        cornerFrame.drawAt(canvasGraphics,
                           host.getViewW(),
                           0 - host.getViewOffsetY() + 204,
                           0);
    }
    
    /**
     * Paints back to front: backdrop, boss, trail, decor, obstacles, bonus with cursor, player and
     * shots, ground marker and floor, then a black bar. The backdrop is clipped to end at groundY,
     * and the full-view clip is restored before any sprite is drawn.
     */
    public void drawWorld()
    {
        // backdrop
        canvasGraphics.setClip(0, 0 - host.getViewOffsetY(), host.getViewW(), groundY + host.getViewOffsetY());
        backdrop.paint(canvasGraphics);
        canvasGraphics.setClip(0, 0 - host.getViewOffsetY(), host.getViewW(), host.getViewH());
        
        bossSprite.paint(canvasGraphics);
        // The trail is hidden during the bonus phase and after the boss's defeat.
        if (phase != 2 && phase != 3) {
        	trailSprite.paint(canvasGraphics);
        }
        
        for (int i = 0; i < decorSprites.length; i++) {
        	decorSprites[i].paint(canvasGraphics);
        }
        
        // paint obstacles
        for (int i = 0; i < obstacles.length; i++) {
        	if (obstacles[i] != null) {
        		obstacles[i].paint(canvasGraphics);
        	}
        }
        
        // bonusSprite becomes null once collected, so this check also stops drawing after pickup.
        if (phase == 2 && bonusSprite != null) {
	        bonusSprite.paint(canvasGraphics);
	        cursorSprite.drawAt(canvasGraphics, bonusSprite.x, bonusSprite.y, 0);
        }
        
        // paint player and shots
        player.paint(canvasGraphics);
        // grounds
        markerSprite.paint(canvasGraphics);  
        floorSprite.paint(canvasGraphics);
        // bottom black bar
		canvasGraphics.setColor(0x000000);
		// Black bar from the floor frame's bottom edge across the view width, covering whatever
		// lies below the floor.
		canvasGraphics.fillRect(floorSprite.x,
		                        floorSprite.y + floorSprite.getFrameOffsetY(0) + floorSprite.getFrameHeight(0),
		                        host.getViewW(),
		                        host.getViewH() - floorSprite.y + floorSprite.getFrameOffsetY(0));
    }
    
    /**
     * Advances one fight frame by delta ms: decor, the player against columnTops, the boss cycle,
     * obstacle spawning and walking, the bonus, then collisions and the win and loss checks. It
     * also runs in modeWon and modeLost, where the state checks keep collisions and outcome
     * changes from repeating.
     */
    public void updatePlay()
    {
    	for (int i = 0; i < decorSprites.length; i++) {
    		decorSprites[i].advance(delta);
    	}
    	
        player.setGroundHeights(columnTops);
        player.tick(delta, host.getViewOffsetX(), host.getViewOffsetY());
        
        // The boss cycle is keyed on its animation: 21 falls to groundY, 22 plays and then waits
        // 5000 ms, and 23 rises to the top, waits 5000 ms and drops again above the player. In
        // phase 3, animation 23 instead rises only to frame 2's height and switches to 13, whose
        // end starts phase 2; the switch stops running once phase is 2.
        if (phase != 2) {
	        switch (bossSprite.getAnimation()) {
	        	case 13: {
	        		// advance returning false marks the end of the exit animation; the bonus then
	        		// starts at the boss's x at the top, and each decor sprite switches to its
	        		// animation plus 4 at y 0.
	        		if (!bossSprite.advance(delta)) {
	        			// bonus phase begins
	        			phase = 2;
	        			bonusSprite.setX(bossSprite.x);
	        			bonusSprite.setY(0);
	        			// adjust decor layout for bonus
	        			for (int i = 0; i < decorSprites.length; i++) {
	        				decorSprites[i].setAnimation(decorSprites[i].getAnimation() + 4);
	        				decorSprites[i].setY(0);
	        			}
	        		}
	            	break;
	        	}	
		        case 21: {
		        	if (bossSprite.getY() < groundY) {
		        		bossSprite.advance(delta);
		        	} else {
		        		bossSprite.setAnimation(22);
		        		bossSprite.setY(groundY);
		        	}
		            break;
		        }
		        case 22: {
		        	// The 5000 ms wait only starts counting after the landing animation has
		        	// finished, that is, once advance returns false.
		        	if (!bossSprite.advance(delta)) {
		        		phaseTimer += delta;
		        		if (phaseTimer >= 5000) {
		        			phaseTimer = 0;
		        			bossSprite.setAnimation(23);
		        		}
		        	}
		        	break;
		        }
		        case 23: {
		        	if (phase != 3) {
		                if (bossSprite.getY() > 0) {
		                	bossSprite.advance(delta);
		                } else {
		                	bossSprite.setY(0);
		                	phaseTimer += delta;
		                	if (phaseTimer >= 5000) {
		                		// The next drop lines up with the player sprite's current x.
		                		bossSprite.setX(player.player.x);
		                		phaseTimer = 0;
		                		bossSprite.setAnimation(21); 
		                	}
		                }
		        	} else {
		        		if (bossSprite.getY() > spriteSet.getFrame(2).height) {
		                	bossSprite.advance(delta);
		                } else {
		                	bossSprite.setY(spriteSet.getFrame(2).height);
		                	bossSprite.setAnimation(13); 
		                }
		        	}
		        	break;
		        }
	        }
        }
        
        
        
        // The trail follows the boss every frame, even while it is hidden in phases 2 and 3.
        trailSprite.setX(bossSprite.x);
        trailSprite.setY(bossSprite.y);
        trailSprite.advance(delta);
        
        if (phase != 2 && phase != 3) {
	        // Every 4000 ms of normal fight, the first free slot is filled if the pool still holds
	        // a sprite at that same index. That sprite restarts falling (animation 8) at y 0 and a
	        // random x of 19 times 1 to 8; the timer resets even when nothing spawned.
	        spawnTimer += delta;
	        if (spawnTimer >= 4000) {
	        	// time to spawn a new enemy
	        	for (int i = 0; i < obstacles.length; i++) {
	        		if (obstacles[i] == null) {
	        			for (int j = 0; j < obstaclePool.length; j++) {
	        				if (obstaclePool[i] != null) {
	        					obstacles[i] = obstaclePool[i];
	        					obstaclePool[i].setAnimation(8);
	        					obstaclePool[i].setY(0);
	        					obstaclePool[i].setX(19 * (rng.nextInt(8) + 1));
	        					obstaclePool[i] = null;
	        					break;
	        				}
	        			}
	        			break;
	        		}
	        	}
	        	
	        	// reset spawn timer
	        	spawnTimer = 0;
	        }
        }
        
        // Walking speed is 0.044 px per ms, and the fraction carries over to the next frame; for
        // example delta 50 gives 2.2, moving 2 px and keeping 0.2, and the next frame's 2.2 + 0.2
        // = 2.4 moves 2 px and keeps 0.4.
        double sxD = 0.044 * delta + stepCarry;
        stepCarry = sxD - (int)sxD;
        for (int i = 0; i < obstacles.length; i++) {
	        if (obstacles[i] != null) {
	        	switch (obstacles[i].getAnimation()) {
	        		// Falling: on reaching groundY it randomly picks landing animation 19, which
	        		// leads to walking left, or 20, which leads to walking right.
	        		case 8: {
	        			obstacles[i].advance(delta);
	        			if (obstacles[i].getY() >= groundY) {
	        				if (rng.nextInt(2) == 0) {
	        					obstacles[i].setAnimation(19);
	        				} else {
	        					obstacles[i].setAnimation(20);
	        				}
	        			}
	        			break;
	        		}
		            // Walking left or right between x 0 and 175, clamping and turning around at
		            // each edge.
		            case 9: {
		            	obstacles[i].advance(delta);
		            	obstacles[i].setX(obstacles[i].getX() - (int)sxD);
		            	if (obstacles[i].getX() < 0) {
		            		obstacles[i].setX(0);
		            		obstacles[i].setAnimation(10);
		            	}
		            	break;
		            }
		            case 10: {
		            	obstacles[i].advance(delta);
		            	obstacles[i].setX(obstacles[i].getX() + (int)sxD);
		            	if (obstacles[i].getX() > 175) {
		            		obstacles[i].setX(175);
		            		obstacles[i].setAnimation(9);
		            	}
		            	break;
		            }
		            // Dying animations set by checkCollisions; when one ends, the sprite returns
		            // to its pool index and frees the slot for spawning.
		            case 11:
		            case 12: {
		            	if (!obstacles[i].advance(delta)) {
		            		// destroy this obstacle by returning to pool
		            		obstaclePool[i] = obstacles[i];
		            		obstacles[i] = null;
		            	}
		            	break;
		            }
		            // Landing: when the animation finishes, the obstacle is placed on groundY and
		            // starts walking.
		            case 19: {
		            	if (!obstacles[i].advance(delta)) {
		            		obstacles[i].setAnimation(9);
		            		obstacles[i].setY(groundY);
		            	}
		            	break;
		            }
		            case 20: {
		            	if (!obstacles[i].advance(delta)) {
		            		obstacles[i].setAnimation(10);
		            		obstacles[i].setY(groundY);
		            	}
		            	break;
		            }
	        	}
	        }
        }
        
        // bonus items
        if (phase == 2 && bonusSprite != null) {
	        // The bonus falls to groundY and, once resting there, is collected by touching the
	        // player sprite, which sets bonusSprite to null.
	        cursorSprite.advance(delta);
	        if (bonusSprite.getY() < groundY) {
	        	bonusSprite.advance(delta);
		    } else {
		    	if (bonusSprite.collidesWith(player.player)) {
		    		bonusSprite = null;
		    	}
		    }
        }
        
        if (state == modePlay) {
        	checkCollisions();
        }
        
        // Win when the bonus is collected in phase 2 during play; this check comes before the loss
        // check, so if both hold in one frame the state is already modeWon and the loss check no
        // longer applies.
        if (phase == 2 && bonusSprite == null && state == modePlay) {
		    state = modeWon;
		    player.stageCleared();
		    heroSprite.setAnimation(0);
		    heroSprite.setY(0);
        }
        
        // check for death condition
	    if (player.health <= 0 && state == modePlay) {
	    	state = modeLost;
	    	heroSprite.setAnimation(0);
	    	heroSprite.setY(0);
	    }
    }
    
    /**
     * Tests only the first collision rectangle of each sprite, offset by the sprite's position:
     * shots against obstacles, shots against the boss, then the player against obstacles and
     * against the boss.
     */
    public void checkCollisions() {
	    AnimatedSprite[] shotPool = player.getShots();
	    
	    // check for shots hitting enemies
	    for (int i = 0; i < shotPool.length; i++) {
	    	if (shotPool[i] != null) {
	    		Rect[] sr = new Rect[1];
	    		sr[0] = new Rect();
	    		shotPool[i].collectRects(sr, 0);
	    		for (int j = 0; j < obstacles.length; j++) {
	    			if (obstacles[j] != null) {
	    				Rect[] ob = new Rect[1];
	    				ob[0] = new Rect();
	    				obstacles[j].collectRects(ob, 0);
	    				if (Renderable.overlaps(sr[0].x + shotPool[i].x, sr[0].y + shotPool[i].y, sr[0].width, sr[0].height,
	    						ob[0].x + obstacles[j].x, ob[0].y + obstacles[j].y, ob[0].width, ob[0].height)) {
	    					// Obstacles in animation 9 or 19 get dying animation 11, all others
	    					// get 12; registerHit receives the shot and obstacle indices, and the
	    					// inner loop then stops for this shot.
	    					if (obstacles[j].getAnimation() == 9 || obstacles[j].getAnimation() == 19) {
	    						obstacles[j].setAnimation(11);	
	    					} else {
	    					    obstacles[j].setAnimation(12);	
	    					}
	    					player.registerHit(i, j);
	    					// a shot hits at most one obstacle
	    					break;
	    				}
	    			}
	    		}
	    	}
	    }
	    
	 // collision rects of the player and of bossSprite
	    Rect[] rs = new Rect[1];
	    rs[0] = new Rect();
	    // The player and boss rects are fetched once here and reused by both contact checks below.
	    player.player.collectRects(rs, 0);
	    
	    Rect[] rc = new Rect[1];
	    rc[0] = new Rect();
	    bossSprite.collectRects(rc, 0);
	    
	    // check for shots hitting bossSprite
	    if (healthPoints > 0 && bossSprite.getY() > 0) {
	    	shotPool = player.getShots();
	    	for (int i = 0; i < shotPool.length; i++) {
	        	if (shotPool[i] != null) {
	        		Rect[] sr = new Rect[1];
	        		sr[0] = new Rect();
	        		shotPool[i].collectRects(sr, 0);
	        		if (Renderable.overlaps(sr[0].x + shotPool[i].x, sr[0].y + shotPool[i].y, sr[0].width, sr[0].height,
	        				rc[0].x + bossSprite.x, rc[0].y + bossSprite.y, rc[0].width, rc[0].height)) {
	        			// Every hitting shot switches the trail to animation 24, subtracts its own
	        			// damage and is removed.
	        			trailSprite.setAnimation(24);
	        			healthPoints = healthPoints - player.getShotDamage(i);
	        			if (healthPoints <= 0) {
	        				// Defeat sets phase 3, starts the boss's rise and sends every live
	        				// obstacle into its dying animation, which later returns it to the
	        				// pool.
	        				phase = 3;
	        				bossSprite.setAnimation(23);
		        			// destroy any obstacles / enemies
		                	for (int j = 0; j < obstacles.length; j++) {
		                		if (obstacles[j] != null) {
		            				if (obstacles[j].getAnimation() == 9 || obstacles[j].getAnimation() == 19) {
		            					obstacles[j].setAnimation(11);	
		            				} else {
		            				    obstacles[j].setAnimation(12);	
		            				}
		                		}
		                	}
	        			}
	        			player.removeShot(i);
	        		}
	        	}
	        }
	    }
	    
	 // check player vs obstacles -> hit
	    if (player.canAct()) {
	    	for (int i = 0; i < obstacles.length; i++) {
	    		if (obstacles[i] != null) {
	    			Rect[] ob = new Rect[1];
					ob[0] = new Rect();
					obstacles[i].collectRects(ob, 0);
					if (Renderable.overlaps(rs[0].x + player.player.x, rs[0].y + player.player.y, rs[0].width, rs[0].height,
							ob[0].x + obstacles[i].x, ob[0].y + obstacles[i].y, ob[0].width, ob[0].height)) {
						player.takeDamage(10);
						// only one hit per frame
						break;
					}
	    		}
	    	}
	    }
	    
	    // check player vs bossSprite -> hit
	    if (player.canAct()) {
	    	if (Renderable.overlaps(rs[0].x + player.player.x, rs[0].y + player.player.y, rs[0].width, rs[0].height,
                                    rc[0].x + bossSprite.x, rc[0].y + bossSprite.y, rc[0].width, rc[0].height)) {
	        	player.takeDamage(10);
	        }
	    }
    }
    
    /**
     * Loads one piece per update call. The first call jumps initStep from 0 to 15, and each later
     * step decrements it: 15 player, 14 atlas, 13 ground, 12 backdrop, 11 hero, 10 HUD frames, 9
     * item icons, 8 nothing, 7 fight sprites, 6 obstacle pool, 5 menu, 4 to 2 idle, and 1 switches
     * to the intro. Order matters: step 13 uses atlas from step 14, and step 6 uses spriteSet from
     * step 7.
     */
    public void runInit()
    {
        switch (initStep)
        {
            case 0:
            {
            	initStep += 15;
            	break;
            }
            case 1:
            {
                state = modeIntro;
                ResourceLoader.release();
                break;
            }
            case 2:
            case 3:
            case 4:
            {
            	initStep--;
            	break;
            }
            case 5:
            {
                menuSprites = ResourceLoader.openCache(2057);
                menuSprites.setFrames(ResourceLoader.loadFrameSet(2068));
                menuLabelKeys = new int[3];
                menuLabelKeys[0] = 42;
                menuLabelKeys[1] = 43;
                menuLabelKeys[2] = 44;
                menuCursor = 0;
            	initStep--;
            	break;
            }
            case 6:
            {
            	// Ten pooled enemies, each ready to fall from a random column; obstacles starts
            	// empty, so the first spawn comes after 4000 ms of normal fight.
            	obstaclePool = new AnimatedSprite[10];
            	obstacles = new AnimatedSprite[10];
            	for (int i = 0; i < obstaclePool.length; i++) {
            		obstaclePool[i] = new AnimatedSprite();
                    obstaclePool[i].setSheet(spriteSet);
                    obstaclePool[i].setAnimation(8);
                    obstaclePool[i].setY(0);
                    obstaclePool[i].setX(19 * (rng.nextInt(8) + 1));
            	}
            	initStep--; // to 5
            	break;
            }
            case 7:
            {
                spriteSet = ResourceLoader.openCache(11264);
                spriteSet.setFrames(ResourceLoader.loadFrameSet(11269));
                
                decorSprites = new AnimatedSprite[8];
                for (int i = 0; i < decorSprites.length; i++) {
                	decorSprites[i] = new AnimatedSprite();
                	decorSprites[i].setSheet(spriteSet);
                }
                
                decorSprites[0].setAnimation(0);
                decorSprites[1].setAnimation(0);
                decorSprites[2].setAnimation(1);
                decorSprites[3].setAnimation(1);
                decorSprites[4].setAnimation(2);
                decorSprites[5].setAnimation(2);
                decorSprites[6].setAnimation(3);
                decorSprites[7].setAnimation(3);
                decorSprites[0].setY(0);
                decorSprites[0].setX(19);
                decorSprites[1].setY(0);
                decorSprites[1].setX(57);
                // Decor sprites 2, 4 and 7 are raised by half of decor 0's first frame offset to
                // stagger the row; the x positions are multiples of 19 from 19 to 152.
                decorSprites[2].setY(0 - decorSprites[0].getFrameOffsetY(0) / 2);
                decorSprites[2].setX(95);
                decorSprites[3].setY(0);
                decorSprites[3].setX(152);
                decorSprites[4].setY(0 - decorSprites[0].getFrameOffsetY(0) / 2);
                decorSprites[4].setX(133);
                decorSprites[5].setY(0);
                decorSprites[5].setX(114);
                decorSprites[6].setY(0);
                decorSprites[6].setX(38);
                decorSprites[7].setY(0 - decorSprites[0].getFrameOffsetY(0) / 2);
                decorSprites[7].setX(76);
                
            	bossSprite = new AnimatedSprite();
                bossSprite.setSheet(spriteSet);
                // initially the boss sprite is to be set into an animation,
                // where it falls down from the top of the screen
                bossSprite.setAnimation(21);
                bossSprite.setY(0);
                // Random x of 19 times 1 to 8, matching the decor and spawn columns.
                bossSprite.setX(19 * (rng.nextInt(8) + 1));
                
                bonusSprite = new AnimatedSprite();
                bonusSprite.setSheet(spriteSet);
                bonusSprite.setAnimation(17);
                
                cursorSprite = new AnimatedSprite();
                cursorSprite.setSheet(spriteSet);
                cursorSprite.setAnimation(16);
                
                trailSprite = new AnimatedSprite();
                trailSprite.setSheet(spriteSet);
                trailSprite.setAnimation(25);
                
            	initStep--;
            	break;
            }
            case 8:
            {
            	initStep--; // to 7
            	break;
            }
            case 9: {
            	SpriteSet items = ResourceLoader.openCache(0x1009);
                items.setFrames(ResourceLoader.loadFrameSet(0x1013));
                // cache the item icons as scene frames
                cellFrames = new SceneFrame[7];
                // Seven icons, indexed by player.itemIndex in drawHud.
                for (int i = 0; i < 7; i++) {
                    cellFrames[i] = items.getFrame(i);
                }
                items = null;
            	initStep--;
            	break;
            }
            case 10: {
            	SpriteSet layout = ResourceLoader.openCache(0x1002);
                layout.setFrames(ResourceLoader.loadFrameSet(0x100C));
                headerFrame = layout.getFrame(14);
                cornerFrame = layout.getFrame(1);
                panelFrame = layout.getFrame(2);
                trackFrame = layout.getFrame(7);
                spareFrame = layout.getFrame(8);
                damageIconFrame = layout.getFrame(10);
                speedIconFrame = layout.getFrame(11);
                healthFillFrame = layout.getFrame(16);
                warnLowFrame = layout.getFrame(17);
                healthBarFrame = layout.getFrame(19);
                healthFrame = layout.getFrame(18);
            	initStep--;
            	break;
            }
            case 11: {
            	SpriteSet cast = ResourceLoader.openCache(0x0C00);
                cast.setFrames(ResourceLoader.loadFrameSet(0x0C03));
                heroSprite = new AnimatedSprite();
                heroSprite.setSheet(cast);
                heroSprite.setAnimation(0x01);
                heroSprite.setX(0);
                heroSprite.setY(0);
            	initStep--;
            	break;
            }
            case 12: {
            	backdrop = ResourceLoader.loadFrameSet(9223)[0];
            	initStep--;
            	break;
            }
            case 13: {
            	SpriteSet ground = ResourceLoader.openCache(0x1001);
                ground.setFrames(ResourceLoader.loadFrameSet(0x100B));
                floorSprite = new AnimatedSprite();
                floorSprite.setSheet(ground);
                floorSprite.setAnimation(0x00);
                floorSprite.setX(0);
                floorSprite.setY(groundY);
                markerSprite = new AnimatedSprite();
                // The marker uses atlas, which step 14 loaded before this step.
                markerSprite.setSheet(atlas);
                markerSprite.setAnimation(21);
                markerSprite.setX(host.getViewW() / 2);
                groundY = groundY - floorSprite.getFrameOffsetY(0);
                // Floor line at 7/10 of the view height, dividing first; for example height 208
                // gives 208 / 10 * 7 = 140.
                groundY = host.getViewH() / 10 * 7;
                floorSprite.setY(groundY);
                markerSprite.setY(groundY);
                
                // Flat ground: every column gets the same height, groundY.
                for (int i = 0; i < columnTops.length; i++)
                {
                    columnTops[i] = groundY;
                }
            	
            	initStep--;
            	break;
            }
            case 14: {
            	atlas = ResourceLoader.openCache(8192);
                atlas.setFrames(ResourceLoader.loadFrameSet(8197));
            	initStep--;
            	break;
            }
            case 15:
            {
            	// Player built from a fresh read of record 0 and the level index.
            	player = new PlayerController(host.loadRecords(0), levelIndex);
            	initStep--;
            	break;
            }
            default:
            {
                break;
            }
        }
    }
    
    /**
     * Pause menu: frame 9 supplies four anchor points, the first for title string 41 and the next
     * three for the labels in menuLabelKeys; frame 10 + menuCursor draws the highlight, so frames
     * 10 to 12 match cursor values 0 to 2. Each text is centred vertically on its point by half
     * the font height.
     */
    public void drawMenu()
    {
        Rect[] boxes = new Rect[4];
        for (int i = 0; i < 4; i++) {
        	boxes[i] = new Rect();
        }
        menuSprites.getFrame(9).collectPoints(0, boxes, 0);
        menuSprites.getFrame(9).drawAt(canvasGraphics, 88, 0 - host.getViewOffsetY() + 102, 0);
        host.fonts[0].drawString(canvasGraphics, host.strings[host.langIndex].getString(41), 88, 0 - host.getViewOffsetY() + 102 + boxes[0].y - host.fonts[0].getHeight() / 2, 1);
        for (int i = 0; i < 3; i++) {
            host.fonts[1].drawString(canvasGraphics, host.strings[host.langIndex].getString(menuLabelKeys[i]), 88, 0 - host.getViewOffsetY() + 102 + boxes[1 + i].y - host.fonts[1].getHeight() / 2, 1);
        }
        menuSprites.getFrame(10 + menuCursor).drawAt(canvasGraphics, 88, 0 - host.getViewOffsetY() + 102, 0);
    }
    
    /**
     * Maps host key actions to player controls in modePlay and to cursor moves and choices in the
     * pause menu and the quit dialog; all other states ignore input.
     */
    public void handleInput() {
        switch (state) {
            case modePlay: {
            	// Action 12 or 13 together with 1 or 3 calls applyMove with true and a flag for
            	// which of 12 or 13 is active; 1 or 3 alone calls applyMove(false, false), and 12
            	// or 13 alone steers.
            	if (host.hasKeyAction(12)) {
                    if (host.hasKeyAction(1) || 
                    		host.hasKeyAction(3)) {
                        player.applyMove(true, true);
                    } else {
                        player.steerLeft();
                    }
                } else if (host.hasKeyAction(13)) {
                    if (host.hasKeyAction(1) || 
                    		host.hasKeyAction(3)) {
                        player.applyMove(true, false);
                    } else {
                        player.steerRight();
                    }
                } else {
                    if (host.hasKeyAction(1) || 
                    		host.hasKeyAction(3)) {
                        player.applyMove(false, false);
                    }
                }
                
                if (host.hasKeyAction(10)) 
                { 
                	player.startJump();
                } else if (host.hasKeyAction(11)) {
                }
                
                // When none of the movement, jump or 11/1/3 actions is active, the player is reset
                // every frame.
                if (!host.hasKeyAction(13) &&
                		!host.hasKeyAction(12) && 
                		!host.hasKeyAction(10) && 
                		!host.hasKeyAction(11) && 
                		!host.hasKeyAction(1) && 
                		!host.hasKeyAction(3)) {
                	player.reset();
                }
                
                // Firing needs action 14 with none of 11, 1 or 3 active.
                if (host.hasKeyAction(14) && 
                		!host.hasKeyAction(11) && 
                		!host.hasKeyAction(1) && 
                		!host.hasKeyAction(3)) {
                	player.fireShot();
                }
                
                // Item selection and pause use the held-key queries, unlike the movement checks
                // above.
                if (host.hasKeyActionHeld(7)) {
                	player.selectItem(true);
                } else if (host.hasKeyActionHeld(9)) {
                	player.selectItem(false);
                } else if (host.hasKeyActionHeld(0)) {
                } else if (host.hasKeyActionHeld(8)) {
                }
                
                if (host.hasKeyActionHeld(20)) {
                	openPauseMenu();
                }
                
		        break;
	      }

            case 7: {
                // Actions 12 or 19 highlight the leaving answer, 13 or 20 the staying one, and 14
                // confirms the highlighted answer.
                if (host.hasKeyActionHeld(12) ||
                		host.hasKeyActionHeld(19)) {
                	confirmHeld = true;
                } else if (host.hasKeyActionHeld(13) ||
                		host.hasKeyActionHeld(20)) {
                	confirmHeld = false;
                } else if (host.hasKeyActionHeld(14)) {
                	if (confirmHeld) {
                		host.setScreen(7);
                	} else {
                		state = modePause;
                	}
                }
    		    break;
            }
            
            case modePause: {
            	if (host.hasKeyActionHeld(10)) {
            		// The cursor wraps in both directions; for example moving up from 0 goes to 2.
            		menuCursor--;
            		if (menuCursor < 0) {
            			menuCursor = 2;
            		}
                } else if (host.hasKeyActionHeld(11)) {
                	menuCursor++;
            		if (menuCursor > 2) {
            			menuCursor = 0;
            		}
                } else if (host.hasKeyActionHeld(14)) {
                	switch (menuCursor) {
                		case 0:
                		{
                		    // Resume restores the state saved by openPauseMenu.
                		    state = returnState;
                		    break;
                		}
                		case 1:
                		{
                			// Saves with zero time values for this level, then moves to screen 2.
                			host.saveProgress(0, 0, levelIndex, 0, 1, 0, 0, 0);
                		    host.setScreen(2);
                		    break;
                		}
                		case 2:
                		{
                		    // switch to asking for confirmation
                		    state = 7;
                		}
                	}
                }
		        break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * True only while state is modeInit, that is, until runInit reaches its last step.
     */
    public boolean isFinished()
    {
        return (state == modeInit);
    }
    
    /**
     * Opens the pause menu from any state except loading and the two menus, remembering the
     * current state so menu entry 0 can return to it; the cursor restarts at 0.
     */
    public void openPauseMenu()
    {
        if (state != modeInit && state != modePause && state != 7)
        {
            menuCursor = 0;
            paused = true;
            returnState = state;
            state = modePause;
        }
    }
    
    public void onHide() {
    }
    
    /**
     * True for both the pause menu and the quit dialog.
     */
    public boolean isMenuOpen()
    {
        return (state == modePause || state == 7);
    }
}
