/*
 * Abstract base for screens: each lifecycle hook is an empty default, so subclasses override only
 * the steps they use, and both status queries answer false.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen
{
	public void init()
	{
	}

	public void update(int ms)
	{
	}

	public void handleInput()
	{
	}

	public void paint(Graphics g)
	{
	}

	// true while the screen still loads
	public boolean isFinished()
	{
		return false;
	}

	public boolean isMenuOpen()
	{
		return false;
	}

	public void onHide()
	{
	}

	public void release()
	{
	}
}
