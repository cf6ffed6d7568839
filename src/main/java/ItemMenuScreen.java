/*
 * Shows four item slots and the description of the selected one, after loading its scene over
 * several update calls. init copies four item flags from bytes 9 to 12 of loadRecords(0). update
 * runs stepLoad while state is 0 and animates the cursor once state is 1; paint and handleInput do
 * nothing before that. Owned items show their own frame and the others a shared one. Actions 10
 * and 11 move the selection with wrap-around across the four slots, and action 13 leaves for
 * screen 7.
 */
import javax.microedition.lcdui.Graphics;

public class ItemMenuScreen extends BaseScreen
{
  //~ ---------------------------------------------------------------------------------------------
  private int selectedItem;
  //~ ---------------------------------------------------------------------------------------------
  private GameScreen engine;
  private int state;
  private int loadStep;
  private SpriteSet scene;
  private SceneFrame frame;
  private AnimatedSprite cursorSprite;
  private byte[] itemFlags;
  private TextWrapper label;
  private SceneFrame[] itemFrames;
  //~ ---------------------------------------------------------------------------------------------
  protected final int itemOffset = 0;
  protected final int itemStep = 1;
  /**
   * String ids for each slot's description, in slot order.
   */
  private int[] itemIds = new int[] { 11, 10, 5, 2 };
  //~ ---------------------------------------------------------------------------------------------
  public ItemMenuScreen( GameScreen p_engine )
  {
    engine = p_engine;
    init();
  }
  //~ ---------------------------------------------------------------------------------------------
  public void init()
  {
    state = 0;
    loadStep = 0;
    selectedItem = 0;

    byte[] records = engine.loadRecords( 0 );
    itemFlags = new byte[ 4 ];
    for( int i = 0; i < 4; i++ )
    {
      // Needs the record array to hold at least 13 bytes.
      itemFlags[ i ] = records[ ( i + 9 ) ];
    }
    label = new TextWrapper( engine );
  }
  //~ ---------------------------------------------------------------------------------------------
  public void update( int delta )
  {
    switch( state )
    {
      case 0:
        stepLoad();
        break;
      case 1:
        // Falls through to default, which only breaks.
        cursorSprite.advance( delta );
      default:
        break;
    }
  }
  //~ ---------------------------------------------------------------------------------------------
  public void paint( Graphics g )
  {
    switch( state )
    {
      case 1:
        g.setColor( 0 ); // background
        // The fill covers a fixed 176 by 204 area.
        g.fillRect( 0, 0, 176, 204 );
        // The frame is drawn half its height lower, so every point read from it gets the same
        // shift when used.
        frame.drawAt( g, 0, frame.getFrameHeight( 0 ) / 2, 0 );
        Rect[] rects = new Rect[ 4 ]; // selection cursor points
        for ( int i = 0; i < 4; i++ )
        {
          rects[i] = new Rect();
        }
        // Points fetched with last argument 1 place the four item slots; with 0, the title and
        // description areas.
        frame.collectPoints( 0, rects, 1 );

        for( int j = 0; j < 4; j++ )
        {
          itemFrames[j].drawAt( g, rects[j].x, rects[j].y + ( frame.getFrameHeight( 0 ) / 2 ), 0 );
          if ( j == selectedItem )
          {
            // Frame 13 is drawn over the selected slot as its highlight.
            scene.getFrame( 13 ).drawAt( g, rects[j].x, rects[j].y + ( frame.getFrameHeight( 0 ) / 2 ), 0 );
          }
        }

        Rect[] popRects = new Rect[ 2 ];
        for ( int i = 0; i < 2; i++ )
        {
          popRects[i] = new Rect();
        }
        
        frame.collectPoints( 0, popRects, 0);
        
        engine.fonts[0].drawString( g, engine.strings[ engine.langIndex ].getString( 13 ),
                                    popRects[0].x, ( popRects[0].y - ( engine.fonts[0].getHeight() / 2 ) + ( frame.getFrameHeight(0) / 2 ) ),
                                    Graphics.HCENTER );
        
        // The description is wrapped to its area's width and centred vertically on it by
        // subtracting half the wrapped height.
        label.layout( engine.fonts[1], engine.strings[ engine.langIndex ].getString( itemIds[ selectedItem ] ), popRects[1].width );
        label.setExtraSpacing( 0 );
        label.draw( g, popRects[1].x, ( popRects[1].y + frame.getFrameHeight(0) / 2 ) - label.getHeight() / 2, Graphics.HCENTER );
        
        // Drawn last so it sits above everything else.
        cursorSprite.paint( g );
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
      case 1:
        // Only one action is handled per call, with 10 checked before 11 and 13.
        if ( engine.hasKeyActionHeld( 10 ) )
        {
          selectedItem--;
          if ( selectedItem < 0 )
            selectedItem = 3;
        }
        else if ( engine.hasKeyActionHeld( 11 ) )
        {
          selectedItem++;
          if ( selectedItem >= 4 )
            selectedItem = 0;
        }
        else if ( engine.hasKeyActionHeld( 13 ) )
        {
          engine.setScreen( 7 );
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
    // One step per update: 0 jumps to 15, 15 opens the scene and creates the cursor, 14 picks item
    // frames, 13 to 2 only count down, and 1 switches to state 1 without decrementing.
    switch( loadStep )
    {
      case 0:
        loadStep = 15;
        break;
      case 15:
        scene = ResourceLoader.openCache( 2054 );
        scene.setFrames( ResourceLoader.loadFrameSet( 2065 ) );
        frame = scene.getFrame( 1 );
        cursorSprite = new AnimatedSprite();
        cursorSprite.setSheet( scene );
        // setSheet must come first, as setAnimation reads the sheet's animation table.
        cursorSprite.setAnimation( 1 );
        cursorSprite.setX( 88 );
        cursorSprite.setY( 102 );
        loadStep--;
        break;
      case 14:
        itemFrames = new SceneFrame[ 4 ];
        for( int i = 0; i < 4; i++ )
        {
          // Flag value 1 selects the slot's own frame, 15 to 18; any other value the shared frame
          // 14.
          if( itemFlags[i] == 1 )
          {
            itemFrames[i] = scene.getFrame( i + 15 );  
          }
          else
          {
            itemFrames[i] = scene.getFrame( 14 );
          }
        }
        loadStep--;
        break;
      case 13:
      case 12:
      case 11:
      case 10:
      case 9:
      case 8:
      case 7:
      case 6:
      case 5:
      case 4:
      case 3:
      case 2:
        loadStep--;
        break;
      case 1:
        state = 1;
        break;
      default:
        break;
    }
  }
  //~ ---------------------------------------------------------------------------------------------
}
