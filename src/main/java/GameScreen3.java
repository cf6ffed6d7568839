/*
 * Runs one boss stage as a state machine: a loading sequence spread over many frames, an intro
 * curtain, play, a pause menu with quit confirmation, and timed win or loss exits that save
 * progress. The host calls update, handleInput and paint; update drives the state changes,
 * stepInit builds resources one step per call, and updateGameplay moves the boss, its ground
 * attack, a wheeled vehicle that throws items and the player controller before checkCollisions
 * applies shot and contact damage. Thrown items move between two 20-slot arrays instead of being
 * created during play. The draw helpers read sprites, HUD frames and the Graphics stored by paint
 * from fields, so loading must reach STATE_INTRO before the play-state code runs.
 */
import javax.microedition.lcdui.Graphics;

public class GameScreen3 extends BaseScreen {
    protected final int STATE_INIT = 0;
    protected final int STATE_PLAYING = 1;
    protected final int STATE_MENU = 2;
	protected final int STATE_INTRO = 3;
	/**
	 * The constants skip the value 4. update has no case for STATE_MENU or STATE_CONFIRM_QUIT, so
	 * the stage freezes while either is shown.
	 */
	protected final int STATE_WIN_DELAY = 5;
	protected final int STATE_END_DELAY = 6;
	protected final int STATE_CONFIRM_QUIT = 7;

	/**
	 * True when the quit dialog has "Yes" selected; paint and handleInput both read it.
	 */
	protected boolean confirmHeld = false;
    protected AnimatedSprite bossSprite; 
    protected AnimatedSprite secondarySprite; 
    protected AnimatedSprite groundSprite; 
    protected AnimatedSprite[] activeItems; 
    protected AnimatedSprite[] pooledItems; 
    /**
     * Boss behaviour: 0 waits, 1 runs the ground attack, 2 drops items, 3 means the boss is
     * defeated. Phase 3 stops collision checks and lets the penalty pickup fall.
     */
    protected int phase = 0; 
    protected int phaseTimer; 
    /**
     * Starts at 500. The right-hand HUD bar loses one step per 25 points.
     */
    protected int bossHealth = 500; 
    protected AnimatedSprite[] wheelSprites; 
    /**
     * One entry per wheel, each reset to 30 when the vehicle is built or reloaded. The vehicle
     * leaves once all four reach zero or below.
     */
    protected int[] wheelHealth; 
    protected int spawnTimer; 
    protected AnimatedSprite vehicleSprite; 
    protected AnimatedSprite markerSprite; 
    protected SpriteSet spriteBank; 
    protected AnimatedSprite penaltySprite; 
    protected AnimatedSprite penaltyShadow;
	GameScreen game;
    protected int state;
    protected int initStep;
    protected int groundY;
    protected int frameDelta;
    protected int previousState;
    /**
     * Read from levelData byte 15 in init. Also passed to PlayerController and saveProgress.
     */
    protected int level;
    /**
     * One ground height per horizontal pixel of the view. Loading step 13 fills every entry with
     * groundY, and the player controller receives the array each frame.
     */
    protected int[] laneY;
    protected int endTimer;
    /**
     * Counts only frames spent in STATE_PLAYING, so intro, delay and menu time are left out of the
     * saved time.
     */
    protected long elapsedMs;
    protected boolean menuOpened;
    protected PlayerController board;
    protected SpriteSet iconBank;
    protected SpriteFrame backdrop;
    protected AnimatedSprite groundBar;
    protected AnimatedSprite iconSprite;
    protected AnimatedSprite scrollerSprite;
    protected SceneFrame healthFrame;
    protected SceneFrame exitMarker;
    protected SceneFrame healthBar;
    protected SceneFrame hudTheme;
    protected SceneFrame hudExtra;
    protected SceneFrame bonusMarkerA;
    protected SceneFrame bonusMarkerB;
    protected SceneFrame healthFull;
    protected SceneFrame healthLow;
    protected SceneFrame timeBar;
    protected SceneFrame timeFrame;
    protected SceneFrame[] laneIcons;
    protected Graphics graphics;
    protected boolean titleShown = false;
    protected boolean gameOver = false;
    protected boolean scoreChanged = false;
    protected boolean wasPressed = false;
    protected boolean finished = false;
    protected boolean initialised = false;
    protected SpriteSet menuBank;
    protected int[] menuLabelIds;
    protected int menuIndex;
    byte[] levelData;
    protected XorShiftRandom random;
    
	public GameScreen3(GameScreen game) {
		this.game = game;
		// Resets counters only. Resource loading starts on the first update call, because state
		// begins at STATE_INIT.
		init();
	}

	public void init() {
		// Record 0 holds the saved progress. Bytes 13, 14, 15 and 17 to 19 are read later for the
		// level, the save flags and the earlier play time.
		this.levelData = game.loadRecords(0);
		this.elapsedMs = 0L;
        this.level = levelData[15];
        this.state = STATE_INIT;
    	this.initStep = 0;
        this.laneY = new int[game.getViewW()];
        this.endTimer = 0;
        this.phaseTimer = 0;
        this.spawnTimer = 0;
        random = new XorShiftRandom();
	}

	public void update(int delta) {
		this.frameDelta = delta;
        switch (state) {
            case STATE_INIT: stepInit(); break;
            case STATE_INTRO:
    			scrollerSprite.advance(delta);
    			// The intro ends once the scroller's bottom edge (y plus frame offset plus frame
    			// height) passes y 204. Until then it keeps advancing each frame and paint fills
    			// the area below it with black.
    			if(scrollerSprite.getY() + scrollerSprite.getFrameSetOfCurrent().getOffsetY(0) + scrollerSprite.getFrameSetOfCurrent().height > 204) {
    				state = STATE_PLAYING;
    			}
                break;
            case STATE_PLAYING:
            	elapsedMs += frameDelta;
                updateGameplay();
                break;
            case STATE_WIN_DELAY:
            case STATE_END_DELAY:
            	// Both end states keep gameplay running. The scroller stays reset for the first
            	// 3000 ms, then plays its animation as a curtain, and the exit happens once it has
            	// passed y 204 in view space.
            	endTimer += delta;
            	if(endTimer >= 3000) {
    				scrollerSprite.advance(delta);
    				if(scrollerSprite.getY() + scrollerSprite.getFrameSetOfCurrent().getOffsetY(0) - game.getViewOffsetY() > 204) {
    					// Adds the hours, minutes and seconds already stored in the record. For
    					// example, bytes 1, 2 and 3 give 3723 s, which is 3,723,000 ms.
    					long timeToLevelMs = levelData[17] * 3600 + levelData[18] * 60 + levelData[19];
    					timeToLevelMs *= 1000;
    					long totalPlayMs = elapsedMs + timeToLevelMs;
    					// Continuing the example with 60,000 ms played: 3,783,000 ms gives 1 hour,
    					// (3783 % 3600) / 60 = 3 minutes and 3783 % 60 = 3 seconds. Hours are
    					// capped at 99 so the value fits two digits.
    					int totalPlayHours = (int)(totalPlayMs / 1000 / 60 / 60);
    		    		if(totalPlayHours > 99) {
    		    			totalPlayHours = 99;
    		    		}
    		    		int totalPlayMinutes = (int)((totalPlayMs / 1000) % 3600 / 60);
    		    		int totalPlaySeconds = (int)((totalPlayMs / 1000) % 60);
    					// The first argument is 0 only when the player finished unhurt and byte 13
    					// of the record is 0; otherwise it is 1.
    					game.saveProgress(board.unhurt && (levelData[13] == 0) ? 0 : 1, levelData[14], level, elapsedMs, 1, totalPlayHours, totalPlayMinutes, totalPlaySeconds);
    					if(state == STATE_END_DELAY) {
    						game.setScreen(20);
    					} else if(state == STATE_WIN_DELAY) {
    						// A win leads to screen 12 only for levels 0 to 4. Other levels stay
    						// on this screen after saving.
    						switch(level) {
	    						case 0:
	    						case 1:
	    						case 2:
	    						case 3:
	    						case 4:
	    							game.setScreen(12);
	    							break;
	    						default:
	    							break;
    						}
    					}
    				}
            	} else {
            		// Holding the scroller at its first animation and the top of the view keeps
            		// the curtain ready while the 3000 ms delay runs.
            		scrollerSprite.setAnimation(0);
    				scrollerSprite.setY(0);
            	}
            	updateGameplay();
            	break;
            default: break;
        }
	}

	public void paint(Graphics g) {
		graphics = g;
		switch (state) {
		case STATE_PLAYING:
			drawField();
			drawGameplay();
			break;
		case STATE_MENU:
			drawField();
			drawMenu();
			break;
		case STATE_INTRO:
			drawField();
			drawGameplay();
			scrollerSprite.paint(g);
			g.setColor(0);
			// Blacks out everything below the scroller's frame, so the field shows only through
			// the part the curtain has already uncovered.
			g.fillRect(0, scrollerSprite.getY() + scrollerSprite.getFrameSetOfCurrent().getOffsetY(0) + scrollerSprite.getFrameSetOfCurrent().getFrameHeight(2),
					game.getViewW(), 204 - scrollerSprite.getFrameSetOfCurrent().getOffsetY(0));
			break;
		case STATE_WIN_DELAY:
		case STATE_END_DELAY:
            drawField();
            drawGameplay();
			// Here the scroller is drawn at the top of the view, and the black fill covers from
			// the view top down to the scroller's current top edge.
			scrollerSprite.drawAt(g, 0, 0 - game.getViewOffsetY(), 0);
			g.setColor(0);
			g.fillRect(0, 0 - game.getViewOffsetY(), game.getViewW(), scrollerSprite.getY() + scrollerSprite.getFrameSetOfCurrent().getOffsetY(0));
			break;
		case STATE_CONFIRM_QUIT:
			drawField();
			// dialog box frame
			menuBank.getFrame(15).drawAt(g, 88, 0 - game.getViewOffsetY() + 102, 0);
			Rect[] labelRects = new Rect[1];
			labelRects[0] = new Rect();
			// Point set 0 of frame 15 gives the label's vertical anchor. The text is centred on it
			// by subtracting half the font height.
			menuBank.getFrame(15).collectPoints(0, labelRects, 1);
			game.fonts[0].drawString(g, new StringBuffer(String.valueOf(game.strings[game.langIndex].getString(44))).append("?").toString(), 88, 0 - game.getViewOffsetY() + 102 + labelRects[0].y - game.fonts[0].getHeight() / 2, 1);
			if(confirmHeld) {
				// Yes
				menuBank.getFrame(18).drawAt(g, 88, 0 - game.getViewOffsetY() + 102, 0);
			} else {
				// No
				menuBank.getFrame(17).drawAt(g, 88, 0 - game.getViewOffsetY() + 102, 0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the HUD over the field: the player health bar on the left, the boss health bar at x
	 * 176, upgrade markers, the selected item icon and the exit marker.
	 */
	public void drawGameplay() {
       healthFrame.drawAt(graphics, game.getViewW() / 2, 0 - game.getViewOffsetY(), 0);
       healthBar.drawAt(graphics, 0, 0 - game.getViewOffsetY() + 102, 0);
       Rect[] rects = new Rect[2];
       rects[0] = new Rect();
       rects[1] = new Rect();
       // Point set 0 of healthBar gives the rectangle the fill is clipped to.
       healthBar.collectPoints(0, rects, 0);
       if (board.health > 0) {
			// Each missing 5 health hides one bar step from the top. For example, health 60 gives
			// (40 / 5) = 8 steps, so the clip starts 8 times hudTheme.height lower. Because of
			// integer division, health 96 to 100 shows a full bar.
			int fillHeight = ((100 - board.health) / 5) * hudTheme.height;
			int posY = 0 - game.getViewOffsetY() + 102 + rects[0].y + fillHeight;
			int posX = rects[0].x;
			graphics.setClip(posX, posY, rects[0].width, rects[0].height);
			// At 30 health or below the bar is drawn with the low-health frame instead.
			if(board.health > 30) {
				healthFull.drawAt(graphics, 0, 0 - game.getViewOffsetY() + 102, 0);
			} else {
				healthLow.drawAt(graphics, 0, 0 - game.getViewOffsetY() + 102, 0);
			}
			// The clip must go back to the full view, or every later drawing in this frame would
			// be cut to the bar.
			graphics.setClip(0, 0 - game.getViewOffsetY(), game.getViewW(), game.getViewH());
       }
       timeFrame.drawAt(graphics, 176, 0 - game.getViewOffsetY() + 102, 0);
       if(bossHealth > 0) {
    	   timeFrame.collectPoints(0, rects, 0);
    	   // Same scheme as the player bar with 25 points per step. For example, bossHealth 250
    	   // gives 250 / 25 = 10 steps hidden. The result is held to at most 19 steps.
    	   int fillHeight = ((500 - bossHealth) / 25) * hudTheme.height;
    	   if(fillHeight >= hudTheme.height * 20) {
    		   fillHeight = hudTheme.height * 19;
    	   }
    	   int posY = 0 - game.getViewOffsetY() + 102 + rects[0].y + fillHeight;
    	   int posX = rects[0].x + 176;
    	   graphics.setClip(posX, posY, rects[0].width, rects[0].height);
    	   timeBar.drawAt(graphics, 176, 0 - game.getViewOffsetY() + 102, 0);
    	   graphics.setClip(0, 0 - game.getViewOffsetY(), game.getViewW(), game.getViewH());
       }
       int markerIndex = 0;
       // Point set 1 of healthBar gives up to two marker slots. Each active upgrade takes the next
       // free slot and is raised by one pixel per slot already used.
       healthBar.collectPoints(0, rects, 1);
       if (board.speedUpgrade > 0) {
    	   int posY = 0 - game.getViewOffsetY() + 102 + rects[markerIndex].y - markerIndex;
    	   bonusMarkerA.drawAt(graphics, rects[markerIndex].x, posY, 0);
    	   markerIndex++;
       }
       if (board.damageUpgrade > 0) {
    	   int posY = 0 - game.getViewOffsetY() + 102 + rects[markerIndex].y - markerIndex;
    	   bonusMarkerB.drawAt(graphics, rects[markerIndex].x, posY, 0);
    	   markerIndex++;
       }
       healthFrame.collectPoints(0, rects, 0);
       // The selected item's icon sits at healthFrame's point 0, shifted to the view centre.
       // itemIndex must stay within 0 to 6, since laneIcons holds seven frames.
       laneIcons[board.itemIndex].drawAt(graphics, rects[0].x + game.getViewW() / 2, rects[0].y + 0 - game.getViewOffsetY(), 0);
       exitMarker.drawAt(graphics, game.getViewW(), 0 - game.getViewOffsetY() + 204, 0);
	}

	/**
	 * Draws the playfield in back-to-front order, using clipping so that some layers show only
	 * above or below a given line.
	 */
	public void drawField() {
		// The backdrop is clipped to the area above groundY, measured from the view top.
		graphics.setClip(0, 0 - game.getViewOffsetY(), game.getViewW(), groundY + game.getViewOffsetY());
		backdrop.paint(graphics);
		graphics.setClip(0, 0 - game.getViewOffsetY(), game.getViewW(), game.getViewH());
		Rect[] rects = new Rect[1];
        rects[0] = new Rect();
        bossSprite.collectPoints(0, rects);
        if (phase != 3) {
        	vehicleSprite.paint(graphics);
        	// The wheels are separate sprites and are drawn only while the vehicle is on its
        	// animation 8, not while it plays 9.
        	if (vehicleSprite.getAnimation() == 8) {
        		for (int i = 0; i < 4; i++) {
        			wheelSprites[i].paint(graphics);
        		}
        	}
        }
        if (phase != 3) {
        	markerSprite.paint(graphics);
        }
        bossSprite.paint(graphics);
       // The ground attack sprite is clipped to start below the bottom of the boss's point
       // rectangle, so it appears to come out from under the boss.
       graphics.setClip(0, rects[0].height + bossSprite.y, game.getViewW(), game.getViewH());
       groundSprite.paint(graphics);
       graphics.setClip(0, 0 - game.getViewOffsetY(), game.getViewW(), game.getViewH());
       Rect[] vehicleRects = new Rect[2];
       vehicleRects[0] = new Rect();
       vehicleRects[1] = new Rect();
       vehicleSprite.collectRects(vehicleRects, 1);
       // Thrown items are clipped to start at the top of the vehicle's rect set 1, so they show
       // only once below that line.
       graphics.setClip(0, vehicleRects[0].y + vehicleSprite.y, game.getViewW(), game.getViewH());
       for (int i = 0; i < activeItems.length; i++) {
    	   if (activeItems[i] != null) {
    		   activeItems[i].paint(graphics);
    	   }
       }
       graphics.setClip(0, 0 - game.getViewOffsetY(), game.getViewW(), game.getViewH());
       if (phase == 3 && penaltySprite != null) {
    	   penaltySprite.paint(graphics);
    	   penaltyShadow.paint(graphics);
       }
       board.paint(graphics);
       iconSprite.paint(graphics);
       groundBar.paint(graphics);
       graphics.setColor(0);
       // Paints black from the bottom of the ground bar's frame down to the bottom of the view.
       graphics.fillRect(groundBar.x, groundBar.y + groundBar.getFrameOffsetY(0) + groundBar.getFrameHeight(0),
    		   game.getViewW(), game.getViewH() - groundBar.y + groundBar.getFrameOffsetY(0));
	}

	/**
	 * Runs one frame of play. Vehicles and items move first, then the player controller ticks
	 * against the ground heights, then collisions are checked against the updated positions.
	 */
	public void updateGameplay() {
		updateVehicles();
        markerSprite.advance(frameDelta);
       board.setGroundHeights(laneY);
       board.tick(frameDelta, game.getViewOffsetX(), game.getViewOffsetY());
       if (phase != 3) {
    	   checkCollisions();
       } else if (penaltySprite != null) {
    	   // The pickup falls until its y reaches groundY, while the shadow follows its position
    	   // and keeps animating.
    	   if (penaltySprite.getY() < groundY) {
    		   penaltySprite.advance(frameDelta);
    	   }
    	   penaltyShadow.setX(penaltySprite.x);
    	   penaltyShadow.setY(penaltySprite.y);
    	   penaltyShadow.advance(frameDelta);
    	   // Touching the pickup removes it, which the next check turns into a win.
    	   if (penaltySprite.collidesWith(board.player)) {
    		   penaltySprite = null;
    	   }
       }
       // The win is taken only from STATE_PLAYING, so it is set once. It is checked before the
       // death test, so a win and zero health in the same frame count as a win.
       if (phase == 3 && penaltySprite == null) {
    	   if (state == STATE_PLAYING) {
    		   state = STATE_WIN_DELAY;
    		   board.stageCleared();
    		   scrollerSprite.setAnimation(0);
       			scrollerSprite.setY(0);
    	   }
       }
       if(board.health <= 0 && state == STATE_PLAYING) {
			state = STATE_END_DELAY;
			scrollerSprite.setAnimation(0);
			scrollerSprite.setY(0);
       }
	}

	/**
	 * Advances the boss phase, then the vehicle and wheels, then every active item, returning
	 * items that have fallen past the ground to the pool.
	 */
	public void updateVehicles() {
		switch(phase) {
        case 0:
            // Finish the hit animation
            if (bossSprite.getAnimation() == 2) {
                // advance returning false marks the end of the hit animation. The boss then goes
                // back to its idle animation 0.
                if (!bossSprite.advance(frameDelta)) {
                    bossSprite.setAnimation(0); 
                }
            }
            phaseTimer += frameDelta;
            // After 3000 ms of waiting, the boss starts the ground attack and the ground sprite
            // restarts from y 0.
            if (phaseTimer >= 3000) {
                phase = 1;
                phaseTimer = 0;
                bossSprite.setAnimation(1); 
                groundSprite.setY(0);
            }
            break;
        case 1:
            if (bossSprite.getAnimation() == 2) {
                if (!bossSprite.advance(frameDelta)) {
                	bossSprite.setAnimation(1);  
                    bossSprite.setAnimation(0); 
                    bossSprite.setX(88);
                    bossSprite.setY(0);
                }
            }
            bossSprite.advance(frameDelta);
            groundSprite.advance(frameDelta);
            // The attack ends once the ground sprite's top (y minus frame height) has passed
            // groundY, and the boss is reset to idle at x 88.
            if (groundSprite.getY() - groundSprite.getFrameSetOfCurrent().height > groundY) {
                phase = 0;
                bossSprite.setAnimation(0); 
                bossSprite.setX(88);
                bossSprite.setY(0);
            }
            break;
        case 2:
            bossSprite.advance(frameDelta);
            phaseTimer += frameDelta;
            // Every 500 ms, the first free active slot takes the first available pooled item,
            // placed at x 88 just below the boss bounds. If no slot or item is free, nothing
            // happens.
            if (phaseTimer >= 500) {
                Rect objectRect = new Rect();
                bossSprite.computeBounds(objectRect);
                for (int i = 0; i < activeItems.length; i++) {
                    if (activeItems[i] == null) {
                        for (int j = 0; j < pooledItems.length; j++) {
                            if (pooledItems[j] != null) {
                                activeItems[i] = pooledItems[j];
                                pooledItems[j] = null;
                                activeItems[i].setX(88);
                                activeItems[i].setY(objectRect.height);
                                break;
                            }
                        }
                        break;
                    }
                }
                phaseTimer = 0;
            }
            boolean done = true;
            for (int i = 0; i < activeItems.length; i++) {
                // The phase ends only when all 20 slots are filled and every item's top has passed
                // groundY. All of them then go back to the pool slot with the same index.
                if (activeItems[i] == null || activeItems[i].y - activeItems[i].getFrameSetOfCurrent().height < groundY) {
                    done = false;
                    break;
                }
            }
            if (done) {
                phase = 0;
                for (int i = 0; i < activeItems.length; i++) {
                    pooledItems[i] = activeItems[i];
                    activeItems[i] = null;
                }
                bossSprite.setAnimation(0); 
                bossSprite.setX(88);
                bossSprite.setY(0);
                phaseTimer = 0;
            }
            break;
        case 3:
            bossSprite.advance(frameDelta);
            // The ground sprite keeps advancing only while its y is above 0.
            if (groundSprite.getY() > 0) {
                groundSprite.advance(frameDelta);
            }
            break;
        default: break;
    }
        if (phase != 3) {
        	switch(vehicleSprite.getAnimation()) {
        		case 8:
        			// While the vehicle's own animation is still running, the else branch keeps
        			// the wheels pinned to its rect points. Once it stops, the wheels animate and
        			// the vehicle starts throwing.
        			if (!vehicleSprite.advance(frameDelta)) {
        				// Wheel i uses animations 10 + 4i (idle), 11 + 4i, 12 + 4i (hit) and 13 +
        				// 4i (destroyed). checkCollisions uses the same numbering.
        				int[] damagedWheels = {
        					11, 15, 19, 23
        				};
        				int[] wheelBlowup = {
            					12, 16, 20, 24
        				};
        				for (int i = 0; i < 4; i++) {
        					// A live wheel still on its idle animation switches to its running
        					// animation. A hit animation plays to its end and then falls back to
        					// the running one. Any other animation, including the destroyed one,
        					// just advances.
        					if (wheelHealth[i] > 0 && wheelSprites[i].getAnimation() != damagedWheels[i] && wheelSprites[i].getAnimation() != wheelBlowup[i]) {
        						wheelSprites[i].setAnimation(damagedWheels[i]);
        					} else if (wheelSprites[i].getAnimation() == wheelBlowup[i]) {
        						if (!wheelSprites[i].advance(frameDelta))
        							wheelSprites[i].setAnimation(damagedWheels[i]);
        					} else {
        						wheelSprites[i].advance(frameDelta);
        					}
        				}
        				spawnTimer += frameDelta;
    		            // At most one item is thrown per 500 ms. A coin flip picks the side: side
    		            // 0 uses wheels 0 and 1 and animations 7 or 6, side 1 uses wheels 2 and 3
    		            // and animations 7 or 5.
    		            if (spawnTimer >= 500) {
    		            	// Throw item	
                            Rect[] xy = new Rect[2];
                            xy[0] = new Rect();
                            xy[1] = new Rect();
    		                vehicleSprite.collectRects(xy, 1);
    		                for (int i = 0; i < activeItems.length; i++) {
    		                    if (activeItems[i] == null) {
    		                       for (int j = 0; j < pooledItems.length; j++) {
    		                           if (pooledItems[j] != null) {
    		                        	   if (random.nextInt(2) == 0) {
    		                        		   // If both wheels on the chosen side are destroyed,
    		                        		   // the pool search stops and nothing is thrown this
    		                        		   // time, but the timer still resets.
    		                        		   if(wheelHealth[0] <= 0 && wheelHealth[1] <= 0) {
    		                        			   break;
    		                        		   }
    		                        		   activeItems[i] = pooledItems[j];
    		                                   pooledItems[j] = null;
    		                                   activeItems[i].setX(xy[0].x + vehicleSprite.x);
    		                        		   if (random.nextInt(2) == 0) {
    		                                	   activeItems[i].setAnimation(7);  
    		                                   } else {
    		                                	   activeItems[i].setAnimation(6);
    		                                   }
    		                                   activeItems[i].setY(xy[1].y + vehicleSprite.y);
    		                        	   }
    		                        	   else {
    		                        		   if(wheelHealth[2] <= 0 && wheelHealth[3] <= 0) {
    		                        			   break;
    		                        		   }
    		                        		   activeItems[i] = pooledItems[j];
    		                                   pooledItems[j] = null;
    		                                   activeItems[i].setX(xy[1].x + vehicleSprite.x);
    		                        		   if (random.nextInt(2) == 0) {
    		                                	   activeItems[i].setAnimation(7);  
    		                                   } else {
    		                                	   activeItems[i].setAnimation(5);
    		                                   }
    		                                   activeItems[i].setY(xy[1].y + vehicleSprite.y);
    		                        	   }
    		                                break;
    		                           }
    		                        }
    		                        break;
    		                    }
    		                }
    		                spawnTimer = 0;
    		            }
    		            // Once all four wheels are at zero or below, the vehicle switches to its
    		            // leaving animation 9 and the marker to animation 26.
    		            if(wheelHealth[0] <= 0 && wheelHealth[1] <= 0 && wheelHealth[2] <= 0 && wheelHealth[3] <= 0) {
    		            	vehicleSprite.setAnimation(8 + 1);
    		            	markerSprite.setAnimation(26);
    		            	spawnTimer = 0;
    		            }
        			} else {
        				Rect[] wheelRects = new Rect[4];
        				for (int i = 0; i < 4; i++) {
        					wheelRects[i] = new Rect();
        				}
        				vehicleSprite.collectRects(wheelRects, 0);
        				for (int i = 0; i < 4; i++) {
        					wheelSprites[i].setX(wheelRects[i].x + vehicleSprite.x);
        					wheelSprites[i].setY(wheelRects[i].y + vehicleSprite.y);
        				}
        			}
        			break;
        		case 9:
            		// After the leaving animation ends, the vehicle waits 5000 ms, then returns at
            		// x 88, y 0 with all wheels idle and at 30 health.
            		if (!vehicleSprite.advance(frameDelta)) {
            			// Car gone, reload
            			spawnTimer += frameDelta;
            			if (spawnTimer >= 5000) {
            				markerSprite.setAnimation(27);
                			vehicleSprite.setAnimation(8);
                			vehicleSprite.setY(0);
                			vehicleSprite.setX(88);
                			Rect[] wheelRects = new Rect[4];
            				for (int i = 0; i < 4; i++) {
            					wheelRects[i] = new Rect();
            				}
            				vehicleSprite.collectRects(wheelRects, 0);
            				int[] wheelIdle = {
	                					10, 14, 18, 22
	                			};
	            			for (int i = 0; i < 4; i++) {
	            				wheelSprites[i].setAnimation(wheelIdle[i]);
	            				wheelSprites[i].setX(wheelRects[i].x + vehicleSprite.x);
	        					wheelSprites[i].setY(wheelRects[i].y + vehicleSprite.y);
	            				wheelHealth[i] = 30;
	            			}
	            			spawnTimer = 0;
            			}
                	}
                	break;
        		default:
        			break;
        	}
        }
        for (int i = 0 ; i < activeItems.length; i++) {
            if (activeItems[i] != null) {
                // An item whose top has passed groundY goes back to the pool slot with its own
                // index. Items still in play advance one frame.
                if (activeItems[i].y - activeItems[i].getFrameSetOfCurrent().height > groundY) {
                    pooledItems[i] = activeItems[i];
                    activeItems[i] = null;
                }
            }
            if (activeItems[i] != null) {
                activeItems[i].advance(frameDelta);
            }
        }
	}

	/**
	 * Applies at most one boss hit per frame, absorbs at most one shot on the marker, and lets
	 * each shot damage at most one wheel.
	 */
	public void checkCollisions() {
		AnimatedSprite[] shots = board.getShots();
        for (int i = 0; i < shots.length; i++) {
            if (shots[i] != null) {
                Rect[] xy = new Rect[1];
                xy[0] = new Rect();
                // Boxes are the sprite's rect set 0 offset by the sprite position. Wheels and the
                // player are tested the same way.
                shots[i].collectRects(xy, 0);
                int[] wheelBlowup = {
    					12, 16, 20, 24
    			};
                int[] wheelAbandon = {
                		13, 17, 21, 25
                };
            	for (int k = 0; k < 4; k++) {
                    Rect[] bolt = new Rect[1];
                    bolt[0] = new Rect();
                    wheelSprites[k].collectRects(bolt, 0);
                    if (Renderable.overlaps(xy[0].x + shots[i].x, xy[0].y + shots[i].y, xy[0].width, xy[0].height,
                    		bolt[0].x + wheelSprites[k].x, bolt[0].y + wheelSprites[k].y, bolt[0].width, bolt[0].height)) {
                    	// For example, if getShotDamage returns 10, a 30-health wheel plays its
                    	// hit animation at 20 and 10, then switches to the destroyed animation at
                    	// 0.
                    	wheelHealth[k] -= board.getShotDamage(i);
                    	if (wheelHealth[k] <= 0) {
                    		wheelSprites[k].setAnimation(wheelAbandon[k]);
                    	} else {
                    		wheelSprites[k].setAnimation(wheelBlowup[k]);
                    	}
                    	board.removeShot(i);
                    	break;
                    }
            	}
            }
        }
        // Shots are fetched again after each pass so that shots removed in the earlier pass are
        // not tested twice.
        shots = board.getShots();
        for (int i = 0; i < shots.length; i++) {
            if (shots[i] != null && shots[i].collidesWith(markerSprite)) {
            	board.removeShot(i);
            	break;
            }
        }
        shots = board.getShots();
        for (int i = 0; i < shots.length; i++) {
            if (shots[i] != null && shots[i].collidesWith(bossSprite)) {
            	bossHealth -= board.getShotDamage(i);
            	// Reaching zero switches the boss to animation 3 and phase 3, which ends collision
            	// checks from the next frame. Any other hit plays animation 2, which phases 0 and
            	// 1 then play out.
            	if (bossHealth <= 0) {
        			bossSprite.setAnimation(3);
        			phase = 3;
        		} else {
        			bossSprite.setAnimation(2);
        		}
            	board.removeShot(i);
            	break;
            }
        }
        Rect[] xyPlayer = new Rect[1];
        xyPlayer[0] = new Rect();
        board.player.collectRects(xyPlayer, 0);
        // canAct is checked before each contact test, so both the ground attack and an item can
        // deal 15 damage in one frame if the player can still act after the first. Only the first
        // item found counts.
        if (board.canAct()) {
            Rect[] bolt = new Rect[1];
            bolt[0] = new Rect();
            groundSprite.collectRects(bolt, 0);
            if (Renderable.overlaps(xyPlayer[0].x + board.player.x, xyPlayer[0].y + board.player.y, xyPlayer[0].width, xyPlayer[0].height,
            		bolt[0].x + groundSprite.x, bolt[0].y + groundSprite.y, bolt[0].width, bolt[0].height)) {
                board.takeDamage(15);
            }
        }
        if (board.canAct()) {
            for (int j = 0; j < activeItems.length; j++) {
                if (activeItems[j] != null) {
                    Rect[] bolt = new Rect[1];
                    bolt[0] = new Rect();
                    activeItems[j].collectRects(bolt, 0);
                    if (Renderable.overlaps(xyPlayer[0].x + board.player.x, xyPlayer[0].y + board.player.y, xyPlayer[0].width, xyPlayer[0].height,
                    		bolt[0].x + activeItems[j].x, bolt[0].y + activeItems[j].y, bolt[0].width, bolt[0].height)) {
                        board.takeDamage(15);
                        break;
                    }
                }
            }
        }
	}

	/**
	 * Builds one group of resources per call, counting down from 15 to 1. Step 14 must come before
	 * 13, since step 13 builds iconSprite from iconBank, and step 1 switches to the intro.
	 */
	public void stepInit() {
		switch (initStep) {
		case 0: {
			// Setting 15 starts the countdown. Steps 8 and 5 to 2 only decrement.
			initStep = 15;
			break;
		}
		case 1: { 
			state = STATE_INTRO;
			ResourceLoader.release();
			break;
		}
		case 2:
		case 3: 
		case 4: 
		case 5: {
			initStep--;
			break;
		}
        case 6: {
        	spriteBank = ResourceLoader.openCache(11266);
        	spriteBank.setFrames(ResourceLoader.loadFrameSet(11271));
        	bossSprite = new AnimatedSprite();
            bossSprite.setSheet(spriteBank);
            bossSprite.setAnimation(0); 
            bossSprite.setX(88);
            bossSprite.setY(0);
            
            // Create secondary sprite
            secondarySprite = new AnimatedSprite();
            secondarySprite.setSheet(spriteBank);
            secondarySprite.setAnimation(2);  
            secondarySprite.setX(88);
            secondarySprite.setY(0);
            
            groundSprite = new AnimatedSprite();
            groundSprite.setSheet(spriteBank);
            groundSprite.setAnimation(4);  
            groundSprite.setX(88);
            groundSprite.setY(0);
            
            // The 20 pooled items start with random animations 5, 6 or 7. activeItems starts
            // empty.
            activeItems = new AnimatedSprite[20];
            pooledItems = new AnimatedSprite[20];
            for (int i = 0; i < pooledItems.length; i++) {
            	pooledItems[i] = new AnimatedSprite();
            	pooledItems[i].setSheet(spriteBank);
            	switch (random.nextInt(3)) {
                case 0:
                	pooledItems[i].setAnimation(5);
                    break;
                case 1:
                	pooledItems[i].setAnimation(6);
                    break;
                default:
                	pooledItems[i].setAnimation(7);
                    break;
            	}
            }
            
            vehicleSprite = new AnimatedSprite();
            vehicleSprite.setSheet(spriteBank);
            vehicleSprite.setAnimation(8);  
            vehicleSprite.setY(0);
            vehicleSprite.setX(88);
            Rect[] rect = new Rect[4];
			for (int i = 0; i < 4; i++) {
				rect[i] = new Rect();
			}
			// Rect set 0 of the vehicle gives one anchor per wheel, so each wheel is placed
			// relative to the vehicle's position.
			vehicleSprite.collectRects(rect, 0);
			wheelSprites = new AnimatedSprite[4];
            wheelHealth = new int[4];
			int[] wheelIdle = {
					10, 14, 18, 22
			};
			for (int i = 0; i < 4; i++) {
				wheelSprites[i] = new AnimatedSprite();
				wheelSprites[i].setSheet(spriteBank);
				wheelSprites[i].setAnimation(wheelIdle[i]);
				wheelSprites[i].setX(rect[i].x + vehicleSprite.x);
				wheelSprites[i].setY(rect[i].y + vehicleSprite.y);
				wheelHealth[i] = 30;
			}
            
            markerSprite = new AnimatedSprite();
            markerSprite.setSheet(spriteBank);
            markerSprite.setAnimation(27);  
            markerSprite.setY(0);
            markerSprite.setX(88);
            
            penaltySprite = new AnimatedSprite();
            penaltySprite.setSheet(spriteBank);
            penaltySprite.setAnimation(32);  
            penaltySprite.setY(0);
            penaltySprite.setX(88);
            
            penaltyShadow = new AnimatedSprite();
            penaltyShadow.setSheet(spriteBank);
            penaltyShadow.setAnimation(28);  
            penaltyShadow.setY(0);
            penaltyShadow.setX(88);
            
            initStep--;
            break;
		}
        case 7: {
        	menuBank = ResourceLoader.openCache(2057);
			menuBank.setFrames(ResourceLoader.loadFrameSet(2068));
        	menuLabelIds = new int[] {
                    42, 43, 44  
            };
            menuIndex = 0;
        	initStep--;
            break;
		}
        case 8: {
        	initStep--;
			break;
        }
        case 9: {
        	SpriteSet spi;
			spi = ResourceLoader.openCache(4105);
			spi.setFrames(ResourceLoader.loadFrameSet(4115));
			laneIcons = new SceneFrame[7];
			for(int i = 0; i < 7; i++) {
				laneIcons[i] = spi.getFrame(i);
			}
			spi = null;
			initStep--;
			break;
        }
        case 10: {
            SpriteSet spi;
			spi = ResourceLoader.openCache(4098);
			spi.setFrames(ResourceLoader.loadFrameSet(4108));
			healthFrame = spi.getFrame(14);
			exitMarker = spi.getFrame(1);
			healthBar = spi.getFrame(2);
			hudTheme = spi.getFrame(7);
			hudExtra = spi.getFrame(8);
			bonusMarkerB = spi.getFrame(10);
			bonusMarkerA = spi.getFrame(11);
			healthFull = spi.getFrame(16);
			healthLow = spi.getFrame(17);
			timeBar = spi.getFrame(19);
			timeFrame = spi.getFrame(18);
			spi = null;
			initStep--;
			break;
        }
        case 11: {
        	SpriteSet spi;
			spi = ResourceLoader.openCache(3072);
			spi.setFrames(ResourceLoader.loadFrameSet(3075));
			scrollerSprite = new AnimatedSprite();
			scrollerSprite.setSheet(spi);
			scrollerSprite.setAnimation(1);
			scrollerSprite.setX(0);
			scrollerSprite.setY(0);
			spi = null;
			initStep--;
			break;
        }
        case 12: {
        	backdrop = ResourceLoader.loadFrameSet(9225)[0];
			initStep--;
			break;
        }
        case 13: {
        	SpriteSet spi;
			spi = ResourceLoader.openCache(4097);
			spi.setFrames(ResourceLoader.loadFrameSet(4107));
			groundBar = new AnimatedSprite();
			groundBar.setSheet(spi);
			groundBar.setAnimation(0);
			groundBar.setX(0);
			groundBar.setY(groundY);
		    iconSprite = new AnimatedSprite();
		    iconSprite.setSheet(iconBank);
		    iconSprite.setAnimation(21); 
		    iconSprite.setX(game.getViewW() / 2);
			spi = null;
        	// groundY is then set to 70 percent of the view height, for example 140 for a
        	// 200-pixel view. The ground bar, the icon and every laneY entry use that value.
        	groundY -= groundBar.getFrameOffsetY(0);
			groundY = (game.getViewH() / 10) * 7;
			groundBar.setY(groundY);
			iconSprite.setY(groundY);
			for (int i = 0; i < laneY.length; i++) {
				laneY[i] = groundY;
			}
			initStep--;
			break;
        }
        case 14: {
			iconBank = ResourceLoader.openCache(8194); 
			iconBank.setFrames(ResourceLoader.loadFrameSet(8199));
			initStep--;
			break;
		}
		case 15: {
			// Loads record 0 again so the player controller gets its own copy of the saved
			// progress.
			board = new PlayerController(game.loadRecords(0), level);
			initStep--;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Maps key actions to player commands during play, and to navigation in the menu and the quit
	 * dialog.
	 */
	public void handleInput() {
		switch (state) {
        case STATE_PLAYING:
        	// Actions 12 and 13 each steer; combined with action 1 or 3 they become applyMove with
        	// the direction as the second flag. Action 1 or 3 alone calls applyMove(false, false).
        	if(game.hasKeyAction(12) ) {
            	if(game.hasKeyAction(1) || game.hasKeyAction(3)) {
            		board.applyMove(true, true);
        		} else {
        			board.steerLeft();
        		}
			} else if(game.hasKeyAction(13)) {
				if(game.hasKeyAction(1) || game.hasKeyAction(3)) {
					board.applyMove(true, false);
    			} else {
    				board.steerRight();
    			}
			} else {
				if(game.hasKeyAction(1) || game.hasKeyAction(3)) {
					board.applyMove(false, false);
				}
			}
        	if(game.hasKeyAction(10)){
				board.startJump();
			} else {
				game.hasKeyAction(11);
            }
        	// With none of the movement, jump or 1 and 3 actions held, the player controller is
        	// reset each frame.
        	if(!(game.hasKeyAction(13) || game.hasKeyAction(12)
        			|| game.hasKeyAction(10) || game.hasKeyAction(11)
        			|| game.hasKeyAction(1) || game.hasKeyAction(3))) {
        		board.reset();
        	}
        	// Firing is blocked while action 11, 1 or 3 is held.
        	if (game.hasKeyAction(14) && !game.hasKeyAction(11) && !game.hasKeyAction(1) && !game.hasKeyAction(3)) {
        		board.fireShot();
        	}
        	if (game.hasKeyActionHeld(7)) {
        		board.selectItem(true);
        	} else if(game.hasKeyActionHeld(9)) {
        		board.selectItem(false);
        	} else if (!game.hasKeyActionHeld(0)) {
        		game.hasKeyActionHeld(8);
        	}
			if (game.hasKeyActionHeld(20)) {
				openMenu();
			}
			break;
		case STATE_MENU:
			// Actions 10 and 11 move the selection up and down through the three entries, wrapping
			// from 0 to 2 and back.
			if (game.hasKeyActionHeld(10)) {
				menuIndex--;
				if(menuIndex < 0) {
					menuIndex = 2;
				}
			} else {
				if (game.hasKeyActionHeld(11)) {
					menuIndex++;
					if(menuIndex > 2) {
						menuIndex = 0;
					}
				} else {
					if (game.hasKeyActionHeld(14)) {
						switch(menuIndex) {
						case 0:
							// Resume returns to whatever state the menu was opened from, for
							// example STATE_WIN_DELAY.
							state = previousState;
							break;
						case 1:
							// The second entry saves progress with zeroed flags and time before
							// leaving for screen 2.
							game.saveProgress(0, 0, level, 0L, 1, 0, 0, 0);
							game.setScreen(2);
							break;
						case 2:
							state = STATE_CONFIRM_QUIT;
							break;
						default:
							break;
						}
					}
				}
			}
			break;
		case STATE_CONFIRM_QUIT:
			// Actions 12 or 19 select Yes and 13 or 20 select No. Confirming Yes goes to screen 7;
			// confirming No returns to the menu.
			if (game.hasKeyActionHeld(12) || game.hasKeyActionHeld(19)) {
				confirmHeld = true;
			} else {
				if (game.hasKeyActionHeld(13) || game.hasKeyActionHeld(20)) {
					confirmHeld = false;
				} else {
					if (game.hasKeyActionHeld(14)) {
						if(confirmHeld) {
							game.setScreen(7);
						} else {
							state = STATE_MENU;
						}
					}
				}
			}
			break;
		default: break;
		}
	}

	public void openMenu() {
        // The menu cannot open during loading or over itself. The state is saved first so resume
        // can restore it.
        if(state != STATE_INIT && state != STATE_MENU && state != STATE_CONFIRM_QUIT) {
            menuIndex = 0;
            menuOpened = true;
            previousState = state;
            state = STATE_MENU;
        }
    }
	
	public boolean isMenuOpen() {
        return state == STATE_MENU || state == STATE_CONFIRM_QUIT;
    }
	
	public void drawMenu() {
		Rect[] rects = new Rect[4];
        for (int i = 0; i < 4; i++) {
            rects[i] = new Rect();
        }
        // Point set 0 of frame 9 gives four anchors: the title at index 0 and the three entries at
        // indexes 1 to 3. Frame 10 + menuIndex draws the highlight for the current entry.
        menuBank.getFrame(9).collectPoints(0, rects, 0);
        menuBank.getFrame(9).drawAt(graphics, 88, 0 - game.getViewOffsetY() + 102, 0);
        game.fonts[0].drawString(graphics, game.strings[game.langIndex].getString(41), 88, 0 - game.getViewOffsetY() + 102 + rects[0].y - game.fonts[0].getHeight() / 2, 1);
        for (int i = 0; i < 3; i++) {
            game.fonts[1].drawString(graphics, game.strings[game.langIndex].getString(menuLabelIds[i]), 88, 0 - game.getViewOffsetY() + 102 + rects[1 + i].y - game.fonts[1].getHeight() / 2, 1);
        }
        menuBank.getFrame(10 + menuIndex).drawAt(graphics, 88, 0 - game.getViewOffsetY() + 102, 0);
    }

	public void onHide() {
		
	}

	public boolean isFinished() {
        // Reports true only while the stage is in STATE_INIT, that is, before loading has
        // finished.
        return state == STATE_INIT;
    }
}
