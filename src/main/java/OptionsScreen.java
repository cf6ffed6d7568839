/*
 * Language and sound settings screen that loads its graphics over several update calls, then shows
 * a popup frame centred on the view with a title and the current value. In state 1, actions 12 and
 * 13 cycle through five languages and apply each at once, and action 14 moves to state 2. In state
 * 2, actions 12 or 13 toggle a local sound flag, which reaches the engine only when action 14
 * leaves for screen 1. Loading ends by entering state 2, and init starts from the engine's current
 * sound and language settings.
 */
import javax.microedition.lcdui.Graphics;

public class OptionsScreen extends BaseScreen
{
  //~ ---------------------------------------------------------------------------------------------
  private GameScreen engine;
  private SceneFrame frame;
  private int state;
  private int loadStep;
  private SpriteSet scene;
  private int selected;
  private boolean soundOn;
  private int[] optionIds;
  //~ ---------------------------------------------------------------------------------------------
  public OptionsScreen( GameScreen p_engine )
  {
    engine = p_engine;
    init();
  }
  //~ ---------------------------------------------------------------------------------------------
  public void init()
  {
    state = 0;
    loadStep = 0;
    // Copies the engine's sound setting; toggles change only this copy until the screen is left.
    if ( engine.sound.isEnabled() )
    {
      soundOn = true;
    }
    else
    {
      soundOn = false;
    }
    selected = engine.langIndex;
    // String ids naming each language, indexed by language number.
    optionIds = new int[] { 50, 51, 52, 53, 54 };
  }
  //~ ---------------------------------------------------------------------------------------------
  public void onEnter()
  {
  }
  //~ ---------------------------------------------------------------------------------------------
  public void onHide()
  {
  }
  //~ ---------------------------------------------------------------------------------------------
  public void update( int delta )
  {
    switch( state )
    {
      case 0:
        stepLoad();
        break;
      default:
        break;
    }
  }
  //~ ---------------------------------------------------------------------------------------------
  public void paint( Graphics g )
  {
    switch( state )
    {
      case 0:
        break;
      case 1:
        g.setColor( 0 ); // background
        g.fillRect( 0, 0, engine.getViewW(), engine.getViewH() );
        scene.getFrame( 0 ).paint( g );
        scene.getFrame( 12 ).paint( g );
        // The popup is drawn at the view centre, so the points read from it are offsets from that
        // centre.
        frame.drawAt( g, engine.getViewW() / 2, engine.getViewH() / 2, 0 );
        Rect[] popRects = new Rect[3];
        for ( int i = 0; i < 3; i++ )
        {
          popRects[i] = new Rect();
        }
        frame.collectPoints( 0, popRects, 0 );
        
        // Entry 0 is the title, 49; entry 1 names the selected language.
        int[] messageIds = new int[]{ 49, optionIds[selected] };
        for ( int i = 0; i < 2; i++ )
        {
          // Centres each string on its area using font i: with a 176-wide view and an area at x
          // -40 and width 80, the centre lands at 88 - 40 + 40 = 88; y also subtracts half the
          // font height.
          engine.fonts[i].drawString( g, engine.strings[engine.langIndex].getString( messageIds[i] ),
                       popRects[i].x + engine.getViewW() / 2 + ( popRects[i].width / 2 ),
                       popRects[i].y + engine.getViewH() / 2 + ( popRects[i].height / 2 ) - ( engine.fonts[i].getHeight() / 2 ),
                       Graphics.HCENTER );
        }
        break;
      case 2:
        g.setColor( 0 ); // background
        g.fillRect( 0, 0, engine.getViewW(), engine.getViewH() );
        scene.getFrame( 0 ).paint( g );
        scene.getFrame( 12 ).paint( g );
        frame.drawAt( g, engine.getViewW() / 2, engine.getViewH() / 2, 0 );
        g.setColor( 0xFF0000 );
        Rect[] soundRects = new Rect[3];
        for ( int i = 0; i < 3; i++ )
        {
          soundRects[i] = new Rect();
        }
        frame.collectPoints( 0, soundRects, 0 );

        // Title 48, then 46 or 47 depending on the pending sound flag.
        int[] soundTextIds = new int[]{ 48, soundOn ? 46 : 47 };
        for ( int i = 0; i < 2; i++ )
        {
          engine.fonts[i].drawString( g, engine.strings[engine.langIndex].getString( soundTextIds[i] ),
                      soundRects[i].x + engine.getViewW() / 2 + ( soundRects[i].width / 2 ),
                      soundRects[i].y + engine.getViewH() / 2 + ( soundRects[i].height / 2 ) - ( engine.fonts[i].getHeight() / 2 ),
                      Graphics.HCENTER );
        }
        break;
      default:
        break;
    }
  }
  //~ ---------------------------------------------------------------------------------------------
  public void handleInput()
  {
    switch( state )
    {
      case 0:
        break;
      case 1:
        if ( engine.hasKeyActionHeld( 14 ) )
        {
          state = 2;
        }
        else if ( engine.hasKeyActionHeld( 12 ) )
        {
          selected--;
          if( selected < 0 )
            selected = 4;
          // The new language applies at once, wrapping across indices 0 to 4.
          engine.setLangIndex( selected );
        }
        else if ( engine.hasKeyActionHeld( 13 ) )
        {
          selected++;
          if( selected >= 5 )
            selected = 0;
          engine.setLangIndex( selected );
        }
        break;
      case 2:
        if ( engine.hasKeyActionHeld( 14 ) )
        {
          // The pending sound flag is applied only here, on leaving for screen 1.
          engine.setScreen( 1 );
          engine.sound.setEnabled( soundOn );
        }
        else if ( engine.hasKeyActionHeld( 12 ) || engine.hasKeyActionHeld( 13 ) )
        {
          if ( soundOn )
          {
            soundOn = false;
          }
          else
          {
            soundOn = true;
          }
        }
        break;
      default:
        break;
    }
  }
  //~ ---------------------------------------------------------------------------------------------
  public boolean isFinished()
  {
    // True only while loading, in state 0.
    return ( state == 0 );
  }
  //~ ---------------------------------------------------------------------------------------------
  public void stepLoad()
  {
    // 0 jumps to 15; 15 to 4 and 2 only count down; 3 loads the scene; 1 loads the popup, enters
    // state 2 and calls ResourceLoader.release(), and stays at step 1.
    switch( loadStep )
    {
      case 0:
        loadStep = 15;
        break;
      case 3:
        scene = ResourceLoader.openCache( 2056 );
        scene.setFrames( ResourceLoader.loadFrameSet( 2067 ) );
        loadStep--;
        break;
      case 1:
        SpriteSet popup = ResourceLoader.openCache( 2057 );
        popup.setFrames( ResourceLoader.loadFrameSet( 2068 ) );
        // Only frame 3 of the popup set is kept; the popup SpriteSet itself is a local.
        frame = popup.getFrame( 3 );
        state = 2;
        ResourceLoader.release();
        break;
      case 2:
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
        loadStep--;
        break;
      default:
        break;
    }
  }
  //~ ---------------------------------------------------------------------------------------------
}
