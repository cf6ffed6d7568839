/*
 * Entry point: the first startApp creates one GameScreen and makes it current, later calls reuse
 * it, and destroyApp passes it setVisibility(3).
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
	private GameScreen game;

	protected void startApp()
	{
		if(game == null)
		{
			game = new GameScreen(this);
			Display.getDisplay(this).setCurrent(game);
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		game.setVisibility(3);
	}
}
