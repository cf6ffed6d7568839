/*
 * Runs one guided play session as a frame-driven state machine that the host screen drives through
 * update, handleInput and paint. State 0 loads resources one group per update call. State 4 plays
 * an intro in which the hero sprite falls until its bottom edge passes y 204, and state 1 is the
 * play loop with a step-by-step tutorial. States 5 and 6 are the pause menu and its quit
 * confirmation, and states 2 and 3 play the exit animation before control goes back to the host.
 * The host supplies view size, vertical scroll offset, key actions, fonts and strings.
 */
import java.util.Date;

import javax.microedition.lcdui.Graphics;

public class RunnerScreen extends BaseScreen {
   /**
    * Choice in the quit dialog (state 6): true after key action 12 or 19, false after 13 or 20. It
    * picks dialog frame 18 or 17 and decides whether action 14 leaves the screen or returns to the
    * menu.
    */
   protected boolean confirmHeld = false;
   GameScreen host;
   protected PlayerController player;
   protected AnimatedSprite[] pipes;
   protected AnimatedSprite ground;
   protected AnimatedSprite cloud;
   protected boolean paused;
   protected boolean menuOpened;
   /**
    * Each of the 20 entries is set to the view height when the ground is loaded in step 12.
    */
   protected int[] pipeTops;
   /**
    * Elapsed time from the last update call; every animation and the tutorial timer advance by it
    * in this frame.
    */
   protected int frameDelta;
   /**
    * One ground height per view column, all set to groundY at load; handed to the player and to
    * every live enemy each frame.
    */
   protected int[] columnTops;
   protected XorShiftRandom rng;
   /**
    * Starts at the view height and is replaced in load step 12 by seven tenths of it; pipes are
    * clipped and scrolling stops at this line.
    */
   protected int groundY;
   /**
    * 0 loading, 1 playing, 2 and 3 exiting, 4 intro, 5 pause menu, 6 quit confirmation.
    */
   protected int state;
   protected AnimatedSprite hero;
   /**
    * Countdown for loadStep: 0 means loading has not started, 15 down to 1 are the load steps.
    */
   protected int initStep;
   /**
    * Active enemy slots, sized from LevelTable; a null slot is empty.
    */
   protected Walker[] enemies;
   /**
    * Holds every walker built at load; dead enemies are moved back into its empty slots.
    */
   protected Walker[] enemyPool;
   protected SpriteSet bgSheet;
   protected SpriteSet[] enemySheets;
   protected boolean gameOver = false;
   protected boolean scored = false;
   protected boolean soundOn = false;
   protected boolean tutorialShown = false;
   protected boolean hintShown = false;
   protected boolean busy = false;
   /**
    * Time accumulated in states 2 and 3; the exit animation runs while it is not negative.
    */
   protected int fallTime;
   private TextWrapper hud;
   protected int selectedPipe;
   protected int lastPipe;
   protected boolean active = true;
   protected int level;
   /**
    * One row per enemy type: column 3 gives how many walkers of that type are built, column 7 the
    * sheet cache id (-1 for none) and column 6 its frame set id.
    */
   protected int[][] levelData;
   protected SceneFrame hudTop;
   protected SceneFrame hudCorner;
   protected SceneFrame slotAnchors;
   protected SceneFrame hudFrame7;
   protected SceneFrame hudFrame8;
   protected SceneFrame hudFrame10;
   protected SceneFrame hudFrame11;
   protected SceneFrame hudFrame16;
   protected SceneFrame hudFrame17;
   protected SceneFrame[] itemIcons;
   protected Graphics graphics;
   protected SpriteSet menuSheet;
   /**
    * State restored when the menu's first entry is chosen; openMenu sets it.
    */
   protected int prevState;
   /**
    * Ranges 0 to 2 and wraps in both directions.
    */
   protected int menuCursor;
   protected int[] menuItemIds;
   protected byte[] textData;
   /**
    * Runs 0 to 7; only updateTutorial advances it, and handleInput accepts just the keys of the
    * current step.
    */
   protected int tutorialStep;
   protected SpriteSet scoreSheet;
   protected AnimatedSprite guideArrow;
   protected AnimatedSprite pointer;
   /**
    * Time spent on tutorial step 7: from 2000 on the completion panel shows and the HUD hides, and
    * the exit key is accepted only above 2000.
    */
   private int finishTimer = 0;

   /**
    * All loading is deferred to update through state 0, so construction stays quick.
    */
   public RunnerScreen(GameScreen host) {
      this.host = host;
      this.init();
   }

   /**
    * Resets per-session state and picks levelData by level; because level is set to 4 just before
    * the switch, LEVEL_4 is used. Sprites, sheets and the player are built later by loadStep, so
    * update must run through state 0 before play or paint states are reached.
    */
   public void init() {
      this.textData = this.host.loadRecords(13);
      this.tutorialStep = 0;
      this.state = 0;
      this.prevState = this.state;
      this.initStep = 0;
      this.pipes = new AnimatedSprite[3];
      this.paused = false;
      this.menuOpened = false;
      this.pipeTops = new int[20];
      this.columnTops = new int[this.host.getViewW()];
      this.rng = new XorShiftRandom();
      // Seeding from the current time makes each walker's random direction flag differ from run to
      // run.
      this.rng.setSeed((new Date()).getTime());
      this.hud = new TextWrapper(this.host);
      this.groundY = this.host.getViewH();
      this.frameDelta = 0;
      this.fallTime = 0;
      // Level also selects the pipe and background sheets in load steps 11 and 14 and the enemy
      // slot count in step 13.
      this.level = 4;
      this.selectedPipe = -1;
      this.lastPipe = -1;
      switch(this.level) {
      default:
         break;
      case 0:
         this.levelData = LevelData.LEVEL_0;
         break;
      case 1:
         this.levelData = LevelData.LEVEL_1;
         break;
      case 2:
         this.levelData = LevelData.LEVEL_2;
         break;
      case 3:
         this.levelData = LevelData.LEVEL_3;
         break;
      case 4:
         this.levelData = LevelData.LEVEL_4;
      }

   }

   /**
    * Advances one step when the player shows the move asked for: left of x 58, right of x 88,
    * above groundY, then a shot of a given kind, then a non-zero item. Each advance switches the
    * pointer to animation 2 and the guide arrow to the hint for the next step; step 7 only counts
    * time.
    */
   public void updateTutorial() {
      switch(this.tutorialStep) {
      default:
         break;
      case 0:
         if(this.player.player.getX() < 58) {
            this.pointer.setAnimation(2);
            this.guideArrow.setAnimation(1);
            ++this.tutorialStep;
         }
         break;
      case 1:
         if(this.player.player.getX() > 88) {
            this.pointer.setAnimation(2);
            this.guideArrow.setAnimation(2);
            ++this.tutorialStep;
         }
         break;
      case 2:
         // Smaller y is higher, so this passes once the player has left the ground.
         if(this.player.player.getY() < this.groundY) {
            this.pointer.setAnimation(2);
            this.guideArrow.setAnimation(3);
            ++this.tutorialStep;
         }
         break;
      case 3:
         // a shot of kind 3 or 4 skips step 4 as well
         for(int i = 0; i < this.player.shots.length; ++i) {
            if(this.player.shots[i] != null && (this.player.shotKind[i] == 3 || this.player.shotKind[i] == 4)) {
               this.pointer.setAnimation(2);
               this.guideArrow.setAnimation(4);
               ++this.tutorialStep;
               ++this.tutorialStep;
               break;
            }
         }
         break;
      case 4:
         // As in step 3, a matching shot moves two steps at once, here to step 6.
         for(int i = 0; i < this.player.shots.length; ++i) {
            if(this.player.shots[i] != null && this.player.shotKind[i] == 4) {
               this.pointer.setAnimation(2);
               this.guideArrow.setAnimation(4);
               ++this.tutorialStep;
               ++this.tutorialStep;
               break;
            }
         }
         break;
      case 5:
         for(int i = 0; i < this.player.shots.length; ++i) {
            if(this.player.shots[i] != null && this.player.shotKind[i] == 1) {
               this.pointer.setAnimation(2);
               this.guideArrow.setAnimation(5);
               ++this.tutorialStep;
               break;
            }
         }
         break;
      case 6:
         if(this.player.itemIndex != 0) {
            this.pointer.setAnimation(2);
            this.guideArrow.setAnimation(5);
            ++this.tutorialStep;
         }
         break;
      case 7:
         // Only step 7 accumulates time; paintTutorial and handleInput compare it with 2000.
         this.finishTimer += this.frameDelta;
      }

      // Both hint sprites animate every frame, whatever the step.
      this.guideArrow.advance(this.frameDelta);
      this.pointer.advance(this.frameDelta);
   }

   /**
    * Before step 7 draws the guide arrow. At step 7, once finishTimer reaches 2000, draws panel
    * frame 16 at (88, 102) with string 6 wrapped to the width of the panel's first point rect and
    * string 4 at its second point. The pointer is drawn last, over either.
    */
   public void paintTutorial() {
      switch(this.tutorialStep) {
      default:
         this.guideArrow.paint(this.graphics);
         break;
      case 7:
         if(this.finishTimer >= 2000) {
            this.menuSheet.getFrame(16).drawAt(this.graphics, 88, 102, 0);
            Rect[] rects;
            (rects = new Rect[2])[0] = new Rect();
            rects[1] = new Rect();
            this.menuSheet.getFrame(16).collectPoints(0, rects);
            this.hud.layout(this.host.fonts[1], this.host.strings[this.host.langIndex].getText(6), rects[0].width);
            this.hud.setExtraSpacing(3);
            this.hud.draw(this.graphics, 88 + rects[0].x, 102 + rects[0].y, 4);
            this.host.fonts[1].drawString(this.graphics, this.host.strings[this.host.langIndex].getText(4), 88 + rects[1].x, 102 + rects[1].y, 1);
         }
      }

      this.pointer.paint(this.graphics);
   }

   /**
    * Stores delta for this frame, then dispatches on state; states 5 and 6 have no case here, so
    * the world is frozen while the menu is open.
    */
   public void update(int delta) {
      this.frameDelta = delta;
      switch(this.state) {
      case 0:
         this.loadStep();
         break;
      case 1:
         this.updateWorld();
         this.updateTutorial();
         break;
      case 2:
      case 3:
         this.fallTime += delta;
         this.updateWorld();
         if(this.fallTime >= 0) {
            this.hero.advance(delta);
            // When the hero's top, measured from the top of the view, passes 204 the screen ends:
            // prevScreenId 7 routes to screen 11 with nextScreen 1, any other id to screen 1, the
            // same exit as the quit dialog.
            if(this.hero.getY() + this.hero.getFrameSetOfCurrent().getOffsetY(0) - this.host.getViewOffsetY() > 204) {
               this.host.markSeen();
               switch(this.host.prevScreenId) {
               case 7:
                  this.host.nextScreen = 1;
                  this.host.setScreen(11);
                  break;
               default:
                  this.host.setScreen(1);
               }
            }
         } else {
            this.hero.setAnimation(0);
            this.hero.setY(0);
         }
         break;
      case 4:
         this.hero.advance(delta);
         // The intro ends when the hero's bottom edge passes y 204, which starts play in state 1.
         if(this.hero.getY() + this.hero.getFrameSetOfCurrent().getOffsetY(0) + this.hero.getFrameSetOfCurrent().height > 204) {
            this.state = 1;
         }
      }

   }

   // Loads one resource group per call, counting initStep down from 15.
   public void loadStep() {
      // Order matters: step 12 uses bgSheet from step 14, step 5 uses enemySheets from step 13,
      // and step 1 uses the player from step 15 and columnTops from step 12. The first call only
      // sets the counter, so loading takes 16 calls. Step 1 does not count down but switches to
      // state 4, so update stops calling this method.
      switch(this.initStep) {
      case 0:
         this.initStep = 15;
         break;
      case 1:
         this.player.setGroundHeights(this.columnTops);
         this.state = 4;
         ResourceLoader.release();
         break;
      case 2:
         --this.initStep;
         break;
      case 3:
         this.menuSheet = ResourceLoader.openCache(2057);
         this.menuSheet.setFrames(ResourceLoader.loadFrameSet(2068));
         this.menuItemIds = new int[]{42, 43, 44};
         this.menuCursor = 0;
         this.pointer = new AnimatedSprite();
         this.pointer.setSheet(this.menuSheet);
         this.pointer.setAnimation(3);
         this.pointer.setX(88);
         this.pointer.setY(170);
         --this.initStep;
         break;
      case 4:
         --this.initStep;
         break;
      case 5:
         // Example: rows with counts 3 and 2 give a pool of 5, indices 0 to 2 of type 0 and 3 to 4
         // of type 1; each walker gets a random direction flag 0 or 1, its type's sheet and the
         // negated scroll offset.
         int total = 0;

         int index;
         for(index = 0; index < this.levelData.length; ++index) {
            total += this.levelData[index][3];
         }

         this.enemyPool = new Walker[total];
         index = 0;

         for(int type = 0; type < this.levelData.length; ++type) {
            for(int n = 0; n < this.levelData[type][3]; ++n) {
               this.enemyPool[index] = new Walker(this.levelData[type][0], index, this.rng.nextInt(2) == 0?0:1, this.enemySheets[type], this.levelData[type][1], this.levelData[type][5], type, 0 - this.host.getViewOffsetY());
               ++index;
            }
         }

         --this.initStep;
         break;
      case 6:
         --this.initStep;
         break;
      case 7:
         SpriteSet iconSheet = ResourceLoader.openCache(4105);
         iconSheet.setFrames(ResourceLoader.loadFrameSet(4115));
         // Seven icons from frames 0 to 6, indexed by player.itemIndex in paintHud.
         this.itemIcons = new SceneFrame[7];

         for(int slot = 0; slot < 7; ++slot) {
            this.itemIcons[slot] = iconSheet.getFrame(slot);
         }

         Object o = null;
         --this.initStep;
         break;
      case 8:
         this.scoreSheet = ResourceLoader.openCache(3074);
         this.scoreSheet.setFrames(ResourceLoader.loadFrameSet(3077));
         // The guide arrow sits at the same point (88, 170) as the pointer built in step 3.
         this.guideArrow = new AnimatedSprite();
         this.guideArrow.setSheet(this.scoreSheet);
         this.guideArrow.setAnimation(0);
         this.guideArrow.setX(88);
         this.guideArrow.setY(170);
         --this.initStep;
         break;
      case 9:
         SpriteSet hudSheet = ResourceLoader.openCache(4098);
         hudSheet.setFrames(ResourceLoader.loadFrameSet(4108));
         this.hudTop = hudSheet.getFrame(14);
         this.hudCorner = hudSheet.getFrame(1);
         this.slotAnchors = hudSheet.getFrame(2);
         this.hudFrame7 = hudSheet.getFrame(7);
         this.hudFrame8 = hudSheet.getFrame(8);
         this.hudFrame10 = hudSheet.getFrame(10);
         this.hudFrame11 = hudSheet.getFrame(11);
         this.hudFrame16 = hudSheet.getFrame(16);
         this.hudFrame17 = hudSheet.getFrame(17);
         --this.initStep;
         break;
      case 10:
         SpriteSet heroSheet = ResourceLoader.openCache(3072);
         heroSheet.setFrames(ResourceLoader.loadFrameSet(3075));
         this.hero = new AnimatedSprite();
         this.hero.setSheet(heroSheet);
         this.hero.setAnimation(1);
         this.hero.setX(0);
         this.hero.setY(0);
         --this.initStep;
         break;
      case 11:
         SpriteSet pipeSheet;
         // Level values outside 0 to 4 fall back to the level 0 sheet.
         switch(this.level) {
         case 0:
            pipeSheet = ResourceLoader.openCache(9217);
            pipeSheet.setFrames(ResourceLoader.loadFrameSet(9223));
            break;
         case 1:
            pipeSheet = ResourceLoader.openCache(9218);
            pipeSheet.setFrames(ResourceLoader.loadFrameSet(9224));
            break;
         case 2:
            pipeSheet = ResourceLoader.openCache(9219);
            pipeSheet.setFrames(ResourceLoader.loadFrameSet(9225));
            break;
         case 3:
            pipeSheet = ResourceLoader.openCache(9220);
            pipeSheet.setFrames(ResourceLoader.loadFrameSet(9226));
            break;
         case 4:
            pipeSheet = ResourceLoader.openCache(9221);
            pipeSheet.setFrames(ResourceLoader.loadFrameSet(9227));
            break;
         default:
            pipeSheet = ResourceLoader.openCache(9217);
            pipeSheet.setFrames(ResourceLoader.loadFrameSet(9223));
         }

         // stack the pipe segments downwards, the first just above the screen
         for(int p = 0; p < this.pipes.length; ++p) {
            this.pipes[p] = new AnimatedSprite();
            this.pipes[p].setSheet(pipeSheet);
            this.pipes[p].setAnimation(0);
            if(p == 0) {
               this.pipes[p].setY(0 - this.pipes[p].getFrameSetOfCurrent().height);
            } else {
               this.pipes[p].setY(this.pipes[p - 1].getY() + this.pipes[p].getFrameSetOfCurrent().height);
            }
         }

         --this.initStep;
         break;
      case 12:
         SpriteSet groundSheet = ResourceLoader.openCache(4097);
         groundSheet.setFrames(ResourceLoader.loadFrameSet(4107));
         this.ground = new AnimatedSprite();
         this.ground.setSheet(groundSheet);
         this.ground.setAnimation(0);
         this.ground.setX(0);
         this.ground.setY(this.groundY);
         this.cloud = new AnimatedSprite();
         this.cloud.setSheet(this.bgSheet);
         this.cloud.setAnimation(21);
         this.cloud.setX(this.host.getViewW() / 2);
         this.groundY -= this.ground.getFrameOffsetY(0);
         // Example: a view height of 208 gives 208 / 10 = 20, times 7 = 140; integer division
         // drops the remainder before multiplying.
         this.groundY = this.host.getViewH() / 10 * 7;
         this.ground.setY(this.groundY);
         this.cloud.setY(this.groundY);

         int col;
         for(col = 0; col < this.columnTops.length; ++col) {
            this.columnTops[col] = this.groundY;
         }

         for(col = 0; col < this.pipeTops.length; ++col) {
            this.pipeTops[col] = this.host.getViewH();
         }

         --this.initStep;
         break;
      case 13:
         this.enemySheets = new SpriteSet[this.levelData.length];
         // The slot count comes from LevelTable and does not depend on the pool size built in step
         // 5.
         this.enemies = new Walker[LevelTable.levels[this.level][1]];

         for(int t = 0; t < this.levelData.length; ++t) {
            // A -1 cache id leaves the type's sheet null, and walkers of that type are built with
            // null.
            if(this.levelData[t][7] != -1) {
               SpriteSet enemySheet = ResourceLoader.openCache(this.levelData[t][7]);
               enemySheet.setFrames(ResourceLoader.loadFrameSet(this.levelData[t][6]));
               this.enemySheets[t] = enemySheet;
            } else {
               this.enemySheets[t] = null;
            }
         }

         --this.initStep;
         break;
      case 14:
         // Level values outside 0 to 4 load no background sheet here.
         switch(this.level) {
         case 0:
            this.bgSheet = ResourceLoader.openCache(8192);
            this.bgSheet.setFrames(ResourceLoader.loadFrameSet(8197));
            break;
         case 1:
            this.bgSheet = ResourceLoader.openCache(8193);
            this.bgSheet.setFrames(ResourceLoader.loadFrameSet(8198));
            break;
         case 2:
            this.bgSheet = ResourceLoader.openCache(8194);
            this.bgSheet.setFrames(ResourceLoader.loadFrameSet(8199));
            break;
         case 3:
            this.bgSheet = ResourceLoader.openCache(8195);
            this.bgSheet.setFrames(ResourceLoader.loadFrameSet(8200));
            break;
         case 4:
            this.bgSheet = ResourceLoader.openCache(8196);
            this.bgSheet.setFrames(ResourceLoader.loadFrameSet(8201));
         }

         --this.initStep;
         break;
      case 15:
         // Built first because step 1 hands it the column heights before play begins.
         this.player = new PlayerController(this.host.loadRecords(0), this.level);
         --this.initStep;
      }

   }

   /**
    * Empty; updateWorld calls it first each frame, so a subclass may override it to run code
    * before collisions.
    */
   public void tickHook() {
   }

   /**
    * Order per frame: collisions against last frame's positions, then ground heights and the
    * player tick, then scrolling and pipe recycling, then enemies.
    */
   public void updateWorld() {
      this.tickHook();
      this.checkCollisions();
      this.player.setGroundHeights(this.columnTops);
      this.player.tick(this.frameDelta, this.host.getViewOffsetX(), this.host.getViewOffsetY());
      // Scrolling happens only while the ground is below groundY and its advance returns true; the
      // view offset then moves by the ground's step (prevY minus y), so the view follows the
      // ground.
      if(this.ground.getY() > this.groundY && this.ground.advance(this.frameDelta)) {
         this.cloud.advance(this.frameDelta);
         this.host.adjustOffsetY(this.host.getViewOffsetY() + (this.ground.prevY - this.ground.getY()));
         // The highest segment (smallest y) is found after each one has advanced, and the
         // recycling below stacks onto it.
         int topY = this.pipes[0].getY();
         int topIndex = 0;

         for(int p = 0; p < this.pipes.length; ++p) {
            this.pipes[p].advance(this.frameDelta);
            if(this.pipes[p].getY() < topY) {
               topY = this.pipes[p].getY();
               topIndex = p;
            }
         }

         // grow the game area when the view scrolls close to its end
         if(this.host.getViewOffsetY() > this.host.getViewH() - 204) {
            int savedOffset = this.host.getViewOffsetY();
            this.host.resize(this.host.getViewW(), this.host.getViewH() + 204);
            System.out.println((new StringBuffer("reset game height:")).append(this.host.getViewH()).toString());
            this.host.adjustOffsetY(savedOffset);
         }

         // move segments that left the view on top of the highest one
         for(int p = 0; p < this.pipes.length; ++p) {
            // A segment whose y is past the view's bottom edge (-offset plus view height) is
            // placed its own height above the highest segment, less that segment's last step.
            // Example: highest at -80 having moved from -85, height 80: -80 - 80 - 5 = -165.
            if(this.pipes[p].getY() > 0 - this.host.getViewOffsetY() + this.host.getViewH()) {
               this.pipes[p].setAnimation(this.pipes[p].getAnimation());
               this.pipes[p].setY(this.pipes[topIndex].getY() - this.pipes[p].getFrameSetOfCurrent().height - (this.pipes[topIndex].getY() - this.pipes[topIndex].prevY));
               System.out.println((new StringBuffer(String.valueOf(p))).append(" ").append(this.pipes[p].getY() - this.pipes[topIndex].getY()).append(" done!").append(this.pipes[topIndex].getY() - this.pipes[topIndex].prevY).toString());
            }
         }
      }

      for(int e = 0; e < this.enemies.length; ++e) {
         if(this.enemies[e] != null) {
            // A dead enemy (state 3) goes into the first empty pool slot; with no empty slot it
            // stays here and is retried next frame.
            if(this.enemies[e].state == 3) {
               for(int slot = 0; slot < this.enemyPool.length; ++slot) {
                  if(this.enemyPool[slot] == null) {
                     this.enemyPool[slot] = this.enemies[e];
                     this.enemies[e] = null;
                     break;
                  }
               }
            } else {
               this.enemies[e].setHeights(this.columnTops);
               // Enemies aim at the player's x and at its y raised by half its frame offset.
               this.enemies[e].update(this.frameDelta, this.player.player.getX(), this.player.player.getY() - this.player.player.getFrameOffsetY(0) / 2);
            }
         }
      }

   }

   /**
    * Paints back to front: pipes, enemies, shadows, player, cloud, ground, then black below the
    * ground.
    */
   public void paintWorld() {
      // The clip starts at the view top (-offset) and is groundY plus offset tall, so it ends at
      // groundY and pipes never show below the ground line.
      this.graphics.setClip(0, 0 - this.host.getViewOffsetY(), this.host.getViewW(), this.groundY + this.host.getViewOffsetY());

      int p;
      for(p = 0; p < this.pipes.length; ++p) {
         this.pipes[p].paint(this.graphics);
      }

      this.graphics.setClip(0, 0 - this.host.getViewOffsetY(), this.host.getViewW(), this.host.getViewH());
      this.graphics.setColor(0);
      ObjectVector flying = new ObjectVector();

      int e;
      for(e = 0; e < this.enemies.length; ++e) {
         if(this.enemies[e] != null) {
            this.enemies[e].paint(this.graphics);
            // Only indices are stored, so the shadow pass below looks the enemies up again.
            if(this.enemies[e].kind == 2) {
               flying.add(new Integer(e));
            }
         }
      }

      // shadows of kind 2 enemies are drawn over all enemies
      for(e = 0; e < flying.size(); ++e) {
         this.enemies[((Integer)flying.get(e)).intValue()].getShadow().paint(this.graphics);
      }

      this.player.paint(this.graphics);
      this.cloud.paint(this.graphics);
      this.ground.paint(this.graphics);
      this.graphics.setColor(0);
      // Black fill from the bottom of the ground frame down, covering the area below the ground.
      this.graphics.fillRect(this.ground.x, this.ground.y + this.ground.getFrameOffsetY(0) + this.ground.getFrameHeight(0), this.host.getViewW(), this.host.getViewH() - this.ground.y + this.ground.getFrameOffsetY(0));
   }

   /**
    * Draws the top bar centred at the view top, the current item's icon at the first anchor point
    * offset from the view centre, and the corner frame at the right edge 204 below the view top.
    */
   public void paintHud() {
      this.hudTop.drawAt(this.graphics, this.host.getViewW() / 2, 0 - this.host.getViewOffsetY(), 0);
      Rect[] anchors;
      (anchors = new Rect[2])[0] = new Rect();
      anchors[1] = new Rect();
      this.slotAnchors.collectPoints(0, anchors, 0);
      this.hudTop.collectPoints(0, anchors, 0);
      this.itemIcons[this.player.itemIndex].drawAt(this.graphics, anchors[0].x + this.host.getViewW() / 2, anchors[0].y + 0 - this.host.getViewOffsetY(), 0);
      this.hudCorner.drawAt(this.graphics, this.host.getViewW(), 0 - this.host.getViewOffsetY() + 204, 0);
   }

   public void paint(Graphics graphics) {
      // The helper paint methods draw into this field, so it must be set before any of them runs.
      this.graphics = graphics;
      switch(this.state) {
      case 1:
         this.paintWorld();
         // The HUD is hidden once the tutorial completion panel appears.
         if(this.finishTimer < 2000) {
            this.paintHud();
         }

         this.paintTutorial();
         break;
      case 2:
      case 3:
         this.paintWorld();
         this.paintTutorial();
         // During the exit the hero is drawn at the view top and the area above its top edge is
         // filled black, so the world is covered as it falls.
         this.hero.drawAt(graphics, 0, 0 - this.host.getViewOffsetY(), 0);
         graphics.setColor(0);
         graphics.fillRect(0, 0 - this.host.getViewOffsetY(), this.host.getViewW(), this.hero.getY() + this.hero.getFrameSetOfCurrent().getOffsetY(0));
         break;
      case 4:
         this.paintWorld();
         this.paintHud();
         this.hero.paint(graphics);
         graphics.setColor(0);
         // During the intro the area below the bottom of the hero's frame 2 is filled black.
         graphics.fillRect(0, this.hero.getY() + this.hero.getFrameSetOfCurrent().getOffsetY(0) + this.hero.getFrameSetOfCurrent().getFrameHeight(2), this.host.getViewW(), 204 - this.hero.getFrameSetOfCurrent().getOffsetY(0));
         break;
      case 5:
         this.paintWorld();
         this.paintMenu();
         break;
      case 6:
         this.paintWorld();
         // Quit dialog: frame 15, string 44 with a question mark, then frame 18 or 17 chosen by
         // confirmHeld.
         this.menuSheet.getFrame(15).drawAt(this.graphics, 88, 0 - this.host.getViewOffsetY() + 102, 0);
         Rect[] rects;
         (rects = new Rect[1])[0] = new Rect();
         this.menuSheet.getFrame(15).collectPoints(0, rects, 1);
         this.host.fonts[0].drawString(this.graphics, (new StringBuffer(String.valueOf(this.host.strings[this.host.langIndex].getText(44)))).append("?").toString(), 88, 0 - this.host.getViewOffsetY() + 102 + rects[0].y - this.host.fonts[0].getHeight() / 2, 1);
         if(this.confirmHeld) {
            this.menuSheet.getFrame(18).drawAt(this.graphics, 88, 0 - this.host.getViewOffsetY() + 102, 0);
         } else {
            this.menuSheet.getFrame(17).drawAt(this.graphics, 88, 0 - this.host.getViewOffsetY() + 102, 0);
         }
      }

   }

   /**
    * In state 1 only the key for the current tutorial step has an effect; state 5 moves the menu
    * cursor or selects, and state 6 sets or confirms the quit choice.
    */
   public void handleInput() {
      switch(this.state) {
      case 1:
         switch(this.tutorialStep) {
         case 0:
            if(this.host.hasKeyAction(12)) {
               // With action 1 or 3 also active, the left key calls applyMove(true, true) instead
               // of steering; step 1 mirrors this with false.
               if(!this.host.hasKeyAction(1) && !this.host.hasKeyAction(3)) {
                  this.player.steerLeft();
               } else {
                  this.player.applyMove(true, true);
               }
            }
            break;
         case 1:
            if(this.host.hasKeyAction(13)) {
               if(!this.host.hasKeyAction(1) && !this.host.hasKeyAction(3)) {
                  this.player.steerRight();
               } else {
                  this.player.applyMove(true, false);
               }
            }
            break;
         case 2:
            if(this.host.hasKeyAction(10)) {
               this.player.startJump();
            }
            break;
         case 3:
            // Firing needs action 14 while actions 11, 1 and 3 are all inactive.
            if(this.host.hasKeyAction(14) && !this.host.hasKeyAction(11) && !this.host.hasKeyAction(1) && !this.host.hasKeyAction(3)) {
               this.player.fireShot();
            }
            break;
         case 4:
            if(this.host.hasKeyAction(14) && !this.host.hasKeyAction(11) && !this.host.hasKeyAction(1) && !this.host.hasKeyAction(3)) {
               this.player.fireShot();
            }
            break;
         case 5:
            if(this.host.hasKeyAction(1) || this.host.hasKeyAction(3)) {
               this.player.applyMove(false, false);
            }
            break;
         case 6:
            if(this.host.hasKeyActionHeld(7)) {
               this.player.previewItem(true);
            } else if(this.host.hasKeyActionHeld(9)) {
               this.player.previewItem(false);
            }
            break;
         case 7:
            // The exit key counts only once finishTimer is strictly above 2000; the hero restarts
            // at animation 0 and y 0 for the exit.
            if(this.host.hasKeyActionHeld(17) && this.finishTimer > 2000) {
               this.state = 2;
               this.hero.setAnimation(0);
               this.hero.setY(0);
            }
         }

         // With none of the movement keys active the player is reset each frame.
         if(!this.host.hasKeyAction(13) && !this.host.hasKeyAction(12) && !this.host.hasKeyAction(10) && !this.host.hasKeyAction(11) && !this.host.hasKeyAction(1) && !this.host.hasKeyAction(3)) {
            this.player.reset();
         }

         // The menu cannot be opened on step 7.
         if(this.host.hasKeyActionHeld(20) && this.tutorialStep != 7) {
            this.openMenu();
         }
         break;
      case 5:
         // Each branch breaks, so one call handles only one of up, down or select; the cursor
         // wraps between 0 and 2.
         if(this.host.hasKeyActionHeld(10)) {
            --this.menuCursor;
            if(this.menuCursor < 0) {
               this.menuCursor = 2;
            }
            break;
         }

         if(this.host.hasKeyActionHeld(11)) {
            ++this.menuCursor;
            if(this.menuCursor > 2) {
               this.menuCursor = 0;
            }
            break;
         }

         if(this.host.hasKeyActionHeld(14)) {
            switch(this.menuCursor) {
            case 0:
               // Resume restores the state saved by openMenu.
               this.state = this.prevState;
               break;
            case 1:
               this.host.setScreen(4);
               break;
            case 2:
               this.state = 6;
            }
         }
         break;
      case 6:
         // Action 12 or 19 skips this block and falls to setting confirmHeld, then returns through
         // default.
         if(!this.host.hasKeyActionHeld(12) && !this.host.hasKeyActionHeld(19)) {
            if(this.host.hasKeyActionHeld(13) || this.host.hasKeyActionHeld(20)) {
               this.confirmHeld = false;
               break;
            }

            // Action 14 with confirmHeld leaves the screen the same way the exit animation does;
            // without it the dialog returns to the menu.
            if(this.host.hasKeyActionHeld(14)) {
               if(this.confirmHeld) {
                  switch(this.host.prevScreenId) {
                  case 7:
                     this.host.markSeen();
                     this.host.nextScreen = 1;
                     this.host.setScreen(11);
                     return;
                  default:
                     this.host.setScreen(1);
                     return;
                  }
               }

               this.state = 5;
               break;
            }
            break;
         }

         this.confirmHeld = true;
      default:
         return;
      }

   }

   /**
    * Takes the first rect of each live shot in world coordinates and tests it against the first
    * rect of each enemy's body. The first overlapping enemy takes damage from damageFor and the
    * hit is registered, then the inner loop breaks, so a shot hits at most one enemy per call.
    * Dead enemies still in slots are tested as well.
    */
   public void checkCollisions() {
      AnimatedSprite[] shots = this.player.getShots();

      for(int s = 0; s < shots.length; ++s) {
         if(shots[s] != null) {
            Rect[] shotRects;
            (shotRects = new Rect[1])[0] = new Rect();
            shots[s].collectRects(shotRects, 0);

            for(int e = 0; e < this.enemies.length; ++e) {
               if(this.enemies[e] != null) {
                  Rect[] enemyRects;
                  (enemyRects = new Rect[1])[0] = new Rect();
                  this.enemies[e].body.collectRects(enemyRects, 0);
                  if(Renderable.overlaps(shotRects[0].x + shots[s].x, shotRects[0].y + shots[s].y, shotRects[0].width, shotRects[0].height, enemyRects[0].x + this.enemies[e].body.x, enemyRects[0].y + this.enemies[e].body.y, enemyRects[0].width, enemyRects[0].height)) {
                     this.enemies[e].hit(this.player.damageFor(s, this.enemies[e].id));
                     this.player.registerHit(s, this.enemies[e].id);
                     break;
                  }
               }
            }
         }
      }

   }

   public void openMenu() {
      // Ignored while loading or when the menu or dialog is already open, so prevState is never 0,
      // 5 or 6.
      if(this.state != 0 && this.state != 5 && this.state != 6) {
         this.menuOpened = true;
         this.prevState = this.state;
         this.state = 5;
         this.menuCursor = 0;
      }

   }

   /**
    * True for both the pause menu and its quit confirmation.
    */
   public boolean isMenuOpen() {
      return this.state == 5 || this.state == 6;
   }

   /**
    * Frame 9 supplies four points: the title row, then the three item rows; each text y subtracts
    * half the font height from its point.
    */
   public void paintMenu() {
      Rect[] rects;
      (rects = new Rect[4])[0] = new Rect();
      rects[1] = new Rect();
      rects[2] = new Rect();
      rects[3] = new Rect();
      this.menuSheet.getFrame(9).collectPoints(0, rects, 0);
      this.menuSheet.getFrame(9).drawAt(this.graphics, 88, 0 - this.host.getViewOffsetY() + 102, 0);
      this.host.fonts[0].drawString(this.graphics, this.host.strings[this.host.langIndex].getText(41), 88, 0 - this.host.getViewOffsetY() + 102 + rects[0].y - this.host.fonts[0].getHeight() / 2, 1);

      int item;
      for(item = 0; item < 3; ++item) {
         this.host.fonts[1].drawString(this.graphics, this.host.strings[this.host.langIndex].getText(this.menuItemIds[item]), 88, 0 - this.host.getViewOffsetY() + 102 + rects[1 + item].y - this.host.fonts[1].getHeight() / 2, 1);
      }

      // Highlight frames 10, 11 and 12 match cursor positions 0, 1 and 2.
      this.menuSheet.getFrame(10 + this.menuCursor).drawAt(this.graphics, 88, 0 - this.host.getViewOffsetY() + 102, 0);
   }

   /**
    * Reports true only while the screen is still in the loading state 0.
    */
   public boolean isFinished() {
      return this.state == 0;
   }

   /**
    * Empty; nothing is released here.
    */
   public void release() {
   }
}
