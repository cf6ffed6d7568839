/*
 * A pooled ball: reset arms it with an upward burst and a sideways speed set by its kind, update
 * moves it under gravity, and paint draws the kind's frame at x, y.
 */
import javax.microedition.lcdui.Graphics;

// A ball thrown up in a burst that then falls
public class Projectile
{
	private static final int GRAVITY = 600; // px/s²
	private static final int BURST = -200; // px/s

	public int state;
	public int x;
	public int y;
	public int size;
	public int flip;
	public SceneFrame image;

	private SpriteSet sheet;
	private int speedX;
	private int speedY;
	private int restX;
	private int restY;

	public Projectile(SpriteSet sheet, int kind, int zero)
	{
		this.sheet = sheet;
		image = sheet.getFrame(kind);
	}

	public void reset(int kind, int zero)
	{
		state = 1;
		size = 0;
		image = sheet.getFrame(kind);
		// each kind leaves at its own angle
		speedX = (kind - 3) * 15;
		speedY = BURST;
		restX = 0;
		restY = 0;
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public void update(int ms)
	{
		if(state != 0)
		{
			// Leftover thousandths of a pixel stay in restX and restY so slow speeds still move.
			// For example, kind 4 gives speedX 15: 40 ms adds 600 and no pixel, and a second 40 ms
			// makes 1200, so x moves 1 and 200 stays.
			speedY += GRAVITY * ms / 1000;
			restX += speedX * ms;
			restY += speedY * ms;
			x += restX / 1000;
			y += restY / 1000;
			restX %= 1000;
			restY %= 1000;
		}
	}

	public void paint(Graphics g)
	{
		image.drawAt(g, x, y, flip);
	}
}
