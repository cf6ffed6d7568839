/*
 * A settings page with two modes: state 1 picks the text language from five entries, and state 2
 * toggles sound. Each mode shows a title and a value string placed inside rectangles taken from
 * one scene frame. init takes a copy of the current language index and sound flag. update only
 * runs the loading countdown in step, which loads the background and the frame and then sets state
 * 1. handleInput changes the language at once through the manager, but writes the sound choice
 * back only when leaving with action 14, which returns to screen 1.
 */
import javax.microedition.lcdui.Graphics;

public class SettingsScreen extends BaseScreen {
   private GameScreen manager;
   /**
    * 0 while loading, 1 for language, 2 for sound. paint and handleInput do nothing in state 0.
    */
   private int state;
   private int timer;
   private SceneFrame frame;
   /**
    * Index into optionIds, kept in the range 0 to 4 by the wrap-around in handleInput.
    */
   private int selected;
   /**
    * String ids of the five language names, indexed by selected. In language mode the first
    * rectangle gets id 49 instead.
    */
   private int[] optionIds;
   private SpriteSet background;


   public SettingsScreen(GameScreen game)
     {
       this.manager = game;
       init();
     }

   public void init()
     {
       this.state = 0;
       this.timer = 0;

       if (this.manager.sound.isEnabled()) {
           this.soundOn = true;
         }
       else {
           this.soundOn = false;
         }
       // Starts on the language already in use, so the value shown matches it.
       this.selected = this.manager.langIndex;


       optionIds = new int[]{50, 51, 52, 53, 54};

     }

   public void update(int dt)
     {
       switch (this.state) {
         case 0: {
           step();
           return; }
       }
       return;
     }

   public void paint(Graphics g)
     {

       switch (this.state) {
         case 1: {
           g.setColor(0);
           g.fillRect(0, 0, this.manager.getViewW(), this.manager.getViewH());

           background.getFrame(0).paint(g);
           background.getFrame(12).paint(g);
           // The frame is drawn at the view center, so the rectangles read from it are offset by
           // that center when the text is placed below.
           frame.drawAt(g, (this.manager.getViewW() / 2), (this.manager.getViewH() / 2), 0);

           Rect[] rects = new Rect[3];
           for (int i = 0; i < 3; i++)
             rects[i] = new Rect();
           // Fills the three Rect objects created just above; only the first two are read.
           frame.collectPoints(0, rects, 0);
           int[] fontTexts = new int[]{49, optionIds[this.selected]};

           for (int i = 0; i < 2; i++) {
               // Text i uses font i and is centered in its rect, then moved up by half the font
               // height. Example: a rect at x -40 with width 80 in a view 176 wide gives x -40 +
               // 88 + 40 = 88.
               this.manager.fonts[i].drawString(g, this.manager.strings[this.manager.langIndex].getString(fontTexts[i]), rects[i].x + this.manager.getViewW() / 2 + (rects[i].width / 2), rects[i].y + this.manager.getViewH() / 2 + (rects[i].height / 2) - this.manager.fonts[i].getHeight() / 2, 1);
             }


           break; }
         case 2: {
           g.setColor(0);
           g.fillRect(0, 0, this.manager.getViewW(), this.manager.getViewH());

           background.getFrame(0).paint(g);
           background.getFrame(12).paint(g);
           frame.drawAt(g, (this.manager.getViewW() / 2), (this.manager.getViewH() / 2), 0);

           g.setColor(0xff0000);
           Rect[] rects = new Rect[3];
           for (int i = 0; i < 3; i++)
             rects[i] = new Rect();
           frame.collectPoints(0, rects, 0);
           // Title id 48, then 46 or 47 depending on the pending sound flag. This is the local
           // copy, not the live sound setting.
           int[] fontTexts = new int[]{48, soundOn ? 46 : 47};

           for (int i = 0; i < 2; i++) {
               this.manager.fonts[i].drawString(g, this.manager.strings[this.manager.langIndex].getString(fontTexts[i]), rects[i].x + this.manager.getViewW() / 2 + (rects[i].width / 2), rects[i].y + this.manager.getViewH() / 2 + (rects[i].height / 2) - this.manager.fonts[i].getHeight() / 2, 1);
             }

           break; }
       }

     }

   public void handleInput() {
       switch (this.state) {
         case 1: {
           // The checks are exclusive and ordered, so leaving wins over moving left or right in
           // the same input.
           if (this.manager.hasKeyActionHeld(14))
           {

             this.manager.setScreen(1);
           }
           else if (this.manager.hasKeyActionHeld(12))
           {
             // Wraps backwards: one step left from 0 gives 4.
             this.selected -= 1;
             if (this.selected < 0) this.selected = 4;
             // The language switches at once, so the next paint already uses the new strings.
             this.manager.setLangIndex(this.selected);

           }
           else if (this.manager.hasKeyActionHeld(13))
           {
             this.selected += 1;
             if (this.selected >= 5) this.selected = 0;
             this.manager.setLangIndex(this.selected);

           }

           break; }
         case 2: {
           if (this.manager.hasKeyActionHeld(14))
           {

             // Sound is applied only on exit. Toggling without action 14 leaves the sound system's
             // setting as it was.
             this.manager.sound.setEnabled(this.soundOn);
             this.manager.setScreen(1);
           }
           else if ((this.manager.hasKeyActionHeld(12)) || (this.manager.hasKeyActionHeld(13)))
           {
             // Both directions just flip the flag, since there are only two values.
             if (soundOn)
               soundOn = false;
             else {
               soundOn = true;
             }
           }
           break; }
       }

     }

   public void onShow() {
     }

   // Loading countdown: resources are loaded on specific ticks before the screen becomes active.
   public void step() {
       // Trace: the first call sets 15. Calls at 15 down to 4 count down. At 3 the background
       // loads, at 2 nothing happens, and at 1 the frame set loads and state becomes 1. The screen
       // is drawable only after both loads.
       switch (this.timer) {
         case 0:
           this.timer = 15;

           break;
         case 1:
       {
           SpriteSet set = ResourceLoader.openCache(2057);
           set.setFrames(ResourceLoader.loadFrameSet(2068));
           frame = set.getFrame(3);
           this.state = 1;

           // Called only after getFrame(3) has been taken from the set.
           ResourceLoader.release();
       break;
     }
         case 2:
           this.timer -= 1;

           break;
         case 3:
       {
           this.background = ResourceLoader.openCache(2056);
           background.setFrames(ResourceLoader.loadFrameSet(2067));
           this.timer -= 1;

       break;
     }
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
           this.timer -= 1;
       }

     }

   public void onHide() {
     }

   public boolean isFinished()
     {
       // True only during the loading countdown.
       return this.state == 0;
     }

   /**
    * Pending sound choice shown in state 2, copied from the sound system in init.
    */
   private boolean soundOn;

}
