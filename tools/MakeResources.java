import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Writes the game's binary resources into src/main/resources, one file per id
 * (RESOURCES.md). Run from the project root: java tools/MakeResources.java
 * The string tables 7172-7176 are plain text files kept in that folder; the
 * fonts are rendered from the characters they use.
 */
public class MakeResources
{
	static final String DIR = "src/main/resources/";

	// the sheet under construction: images {srcX, srcY, w, h}, frames {parts, pieces}, animations
	static ArrayList<int[]> imgs = new ArrayList<int[]>();
	static ArrayList<int[][]> frames = new ArrayList<int[][]>();
	static ArrayList<int[]> anims = new ArrayList<int[]>();

	public static void main(String[] args) throws IOException
	{
		System.setProperty("java.awt.headless", "true");
		fonts();
		menus();
		stages();
		player();
		levels();
		walkers();
		bosses();
		music();
	}

	// ---------------------------------------------------------------- builders

	static void begin()
	{
		imgs.clear();
		frames.clear();
		anims.clear();
	}

	static int img(int x, int y, int w, int h)
	{
		imgs.add(new int[] { x, y, w, h });
		return imgs.size() - 1;
	}

	/**
	 * Marks image i as opaque: filled dark inside its outline. For images the code paints
	 * as backgrounds without clearing the screen first.
	 */
	static int solid(int i)
	{
		int[] m = imgs.get(i);
		imgs.set(i, new int[] { m[0], m[1], m[2], m[3], 1 });
		return i;
	}

	/** A frame: parts {image, x, y, flip}..., pieces {x, y, w, h, flags}... */
	static int frame(int[] parts, int[] pieces)
	{
		frames.add(new int[][] { parts, pieces });
		return frames.size() - 1;
	}

	/** A frame showing a new image of its own, no pieces. */
	static int art(int x, int y, int w, int h)
	{
		return frame(new int[] { img(x, y, w, h), 0, 0, 0 }, new int[0]);
	}

	/** A frame showing a new image, with one piece of tag t over it. */
	static int box(int x, int y, int w, int h, int t)
	{
		return frame(new int[] { img(x, y, w, h), 0, 0, 0 }, new int[] { x, y, w, h, t });
	}

	/** Adds a piece to the last frame. */
	static void pc(int x, int y, int w, int h, int t)
	{
		int[][] f = frames.get(frames.size() - 1);
		int[] p = new int[f[1].length + 5];
		System.arraycopy(f[1], 0, p, 0, f[1].length);
		p[f[1].length] = x;
		p[f[1].length + 1] = y;
		p[f[1].length + 2] = w;
		p[f[1].length + 3] = h;
		p[f[1].length + 4] = t;
		f[1] = p;
	}

	static int empty()
	{
		return frame(new int[0], new int[0]);
	}

	/** Empty frames up to index n (frames nothing reads). */
	static void pad(int n)
	{
		while (frames.size() < n)
		{
			empty();
		}
	}

	/** Animation a: the given frames, ms each, all at offset (dx, dy). */
	static void an(int a, int loops, int ms, int dx, int dy, int... fs)
	{
		while (anims.size() <= a)
		{
			anims.add(null);
		}
		int[] d = new int[1 + fs.length * 4];
		d[0] = loops;
		for (int i = 0; i < fs.length; i++)
		{
			d[1 + i * 4] = fs[i];
			d[2 + i * 4] = dx;
			d[3 + i * 4] = dy;
			d[4 + i * 4] = ms;
		}
		anims.set(a, d);
	}

	static void loop(int a, int f)
	{
		an(a, -1, 100, 0, 0, f);
	}

	static void end(int a, int f, int ms)
	{
		an(a, 1, ms, 0, 0, f);
	}

	static void fall(int a, int f)
	{
		an(a, -1, 20, 0, 4, f);
	}

	static void rise(int a, int f)
	{
		an(a, -1, 20, 0, -4, f);
	}

	/** Appends frame f at offset (dx, dy), shown ms, to animation a. */
	static void add(int a, int f, int dx, int dy, int ms)
	{
		int[] d = anims.get(a);
		int[] e = new int[d.length + 4];
		System.arraycopy(d, 0, e, 0, d.length);
		e[d.length] = f;
		e[d.length + 1] = dx;
		e[d.length + 2] = dy;
		e[d.length + 3] = ms;
		anims.set(a, e);
	}

	/** Two frames without motion, played once. */
	static void two(int a, int f1, int ms1, int f2, int ms2)
	{
		end(a, f1, ms1);
		add(a, f2, 0, 0, ms2);
	}

	static void still(int a, int f)
	{
		an(a, 0, 100, 0, 0, f);
	}

	// ---------------------------------------------------------------- writers

	static void vu(DataOutputStream o, int v) throws IOException
	{
		if (v < 255)
		{
			o.write(v);
		}
		else
		{
			o.write(255);
			o.writeShort(v);
		}
	}

	static void vs(DataOutputStream o, int v) throws IOException
	{
		if (v >= -127 && v <= 127)
		{
			o.write(v);
		}
		else
		{
			o.write(0x80);
			o.writeShort(v);
		}
	}

	/** Writes the sheet as sprite set setId and frame set frameId. Missing animations are static frame 0. */
	static void save(int setId, int frameId) throws IOException
	{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bo);
		ArrayList<Integer> durs = new ArrayList<Integer>();
		for (int a = 0; a < anims.size(); a++)
		{
			if (anims.get(a) == null)
			{
				anims.set(a, new int[] { 0, 0, 0, 0, 100 });
			}
			int[] d = anims.get(a);
			for (int i = 4; i < d.length; i += 4)
			{
				if (!durs.contains(d[i]))
				{
					durs.add(d[i]);
				}
			}
		}
		o.write(0);
		o.writeShort(anims.size());
		for (int a = 0; a < anims.size(); a++)
		{
			vu(o, anims.get(a).length / 4);
		}
		for (int a = 0; a < anims.size(); a++)
		{
			vs(o, anims.get(a)[0]);
		}
		// timing, frame id, dx, dy: each field for every animation frame in turn
		for (int c = 0; c < 4; c++)
		{
			for (int a = 0; a < anims.size(); a++)
			{
				int[] d = anims.get(a);
				for (int i = 1; i < d.length; i += 4)
				{
					if (c == 0)
					{
						vu(o, durs.indexOf(d[i + 3]));
					}
					else if (c == 1)
					{
						vu(o, d[i]);
					}
					else
					{
						vs(o, d[i + c - 1]);
					}
				}
			}
		}
		o.writeShort(frames.size());
		ArrayList<Integer> parts = new ArrayList<Integer>();
		ArrayList<Integer> pieces = new ArrayList<Integer>();
		for (int f = 0; f < frames.size(); f++)
		{
			int[][] fr = frames.get(f);
			vu(o, fr[0].length / 4);
			for (int i = 0; i < fr[0].length; i++)
			{
				parts.add(fr[0][i]);
			}
			for (int i = 0; i < fr[1].length; i++)
			{
				pieces.add(fr[1][i]);
			}
		}
		int np = parts.size() / 4;
		for (int i = 0; i < np; i += 4)
		{
			int b = 0;
			for (int j = 0; j < 4; j++)
			{
				b = b << 2 | (i + j < np ? parts.get((i + j) * 4 + 3) : 0);
			}
			vu(o, b);
		}
		for (int i = 0; i < np; i++)
		{
			vu(o, parts.get(i * 4));
		}
		for (int c = 1; c <= 2; c++)
		{
			for (int i = 0; i < np; i++)
			{
				vs(o, parts.get(i * 4 + c));
			}
		}
		for (int f = 0; f < frames.size(); f++)
		{
			vu(o, frames.get(f)[1].length / 5);
		}
		int nl = pieces.size() / 5;
		for (int c = 0; c < 5; c++)
		{
			for (int i = 0; i < nl; i++)
			{
				if (c < 2)
				{
					vs(o, pieces.get(i * 5 + c));
				}
				else
				{
					vu(o, pieces.get(i * 5 + c));
				}
			}
		}
		o.writeShort(durs.size());
		for (int i = 0; i < durs.size(); i++)
		{
			vu(o, durs.get(i));
		}
		write(setId, bo.toByteArray());
		saveFrames(frameId);
	}

	/** Writes the images as frame set id: placeholder atlas of outlined boxes, shelf-packed. */
	static void saveFrames(int id) throws IOException
	{
		int n = imgs.size();
		int[][] sh = new int[n][];
		int rowW = 176;
		for (int i = 0; i < n; i++)
		{
			rowW = Math.max(rowW, imgs.get(i)[2]);
		}
		int x = 0;
		int y = 0;
		int rowH = 0;
		int h = 1;
		for (int i = 0; i < n; i++)
		{
			int[] m = imgs.get(i);
			if (m[2] <= 0 || m[3] <= 0)
			{
				sh[i] = new int[] { m[0], m[1], 0, 0, 0, 0, 0, 0, 0, 0 };
				continue;
			}
			if (x + m[2] > rowW)
			{
				x = 0;
				y += rowH;
				rowH = 0;
			}
			sh[i] = new int[] { m[0], m[1], x, y, m[2], m[3], 0, 0, 0, 0 };
			x += m[2];
			rowH = Math.max(rowH, m[3]);
			h = Math.max(h, y + m[3]);
		}
		BufferedImage atlas = new BufferedImage(rowW, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = atlas.createGraphics();
		g.setColor(new Color(0xC0C0C0));
		for (int i = 0; i < n; i++)
		{
			if (sh[i][4] > 0 && imgs.get(i).length > 4)
			{
				g.setColor(new Color(0x202838));
				g.fillRect(sh[i][2], sh[i][3], sh[i][4], sh[i][5]);
				g.setColor(new Color(0xC0C0C0));
			}
			if (sh[i][4] > 0)
			{
				g.drawRect(sh[i][2], sh[i][3], sh[i][4] - 1, sh[i][5] - 1);
			}
		}
		g.dispose();
		writeFrameSet(id, sh, atlas);
	}

	static void writeFrameSet(int id, int[][] sh, BufferedImage atlas) throws IOException
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(atlas, "png", png);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bo);
		o.writeShort(sh.length);
		for (int i = 0; i < sh.length; i++)
		{
			for (int j = 0; j < 10; j++)
			{
				o.writeShort(sh[i][j]);
			}
		}
		o.writeInt(png.size());
		png.writeTo(o);
		write(id, bo.toByteArray());
	}

	static void write(int id, byte[] data) throws IOException
	{
		FileOutputStream f = new FileOutputStream(DIR + id);
		f.write(data);
		f.close();
	}

	// ---------------------------------------------------------------- fonts

	static void fonts() throws IOException
	{
		TreeSet<Character> cs = new TreeSet<Character>();
		String extra = "0123456789 :?.v";
		for (int i = 0; i < extra.length(); i++)
		{
			cs.add(extra.charAt(i));
		}
		for (int t = 7172; t <= 7176; t++)
		{
			String s = new String(Files.readAllBytes(new File(DIR + t).toPath()), StandardCharsets.UTF_8);
			for (int i = 0; i < s.length(); i++)
			{
				if (s.charAt(i) >= ' ')
				{
					cs.add(s.charAt(i));
				}
			}
		}
		font(7169, new Font(Font.SANS_SERIF, Font.BOLD, 12), cs);
		font(7168, new Font(Font.SANS_SERIF, Font.PLAIN, 11), cs);
	}

	/** One glyph frame per character (RESOURCES.md 1.8): white text, black 1-px outline. */
	static void font(int id, Font font, TreeSet<Character> cs) throws IOException
	{
		int n = cs.size();
		int[][] sh = new int[n][];
		BufferedImage[] gl = new BufferedImage[n];
		BufferedImage tmp = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = tmp.createGraphics();
		g.setFont(font);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		FontMetrics fm = g.getFontMetrics();
		int asc = fm.getAscent();
		int base = 40 - fm.getDescent();
		int rowW = 256;
		int x = 0;
		int y = 0;
		int rowH = 0;
		int i = 0;
		for (Character c : cs)
		{
			g.setBackground(new Color(0, 0, 0, 0));
			g.clearRect(0, 0, 48, 48);
			g.setColor(Color.WHITE);
			g.drawString(String.valueOf(c), 8, base);
			int x0 = 48;
			int y0 = 48;
			int x1 = -1;
			int y1 = -1;
			for (int py = 1; py < 47; py++)
			{
				for (int px = 1; px < 47; px++)
				{
					if (tmp.getRGB(px, py) == -1)
					{
						x0 = Math.min(x0, px - 1);
						y0 = Math.min(y0, py - 1);
						x1 = Math.max(x1, px + 1);
						y1 = Math.max(y1, py + 1);
					}
				}
			}
			int adv = fm.charWidth(c.charValue()) + 1;
			if (x1 < 0)
			{
				sh[i] = new int[] { 0, 0, 0, 0, 0, 0, c.charValue(), 0, adv, 0 };
			}
			else
			{
				int w = x1 - x0 + 1;
				int h = y1 - y0 + 1;
				BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				for (int py = 0; py < h; py++)
				{
					for (int px = 0; px < w; px++)
					{
						int sx = x0 + px;
						int sy = y0 + py;
						if (tmp.getRGB(sx, sy) == -1)
						{
							b.setRGB(px, py, -1);
						}
						else if (tmp.getRGB(sx - 1, sy) == -1 || tmp.getRGB(sx + 1, sy) == -1 || tmp.getRGB(sx, sy - 1) == -1
								|| tmp.getRGB(sx, sy + 1) == -1 || tmp.getRGB(sx - 1, sy - 1) == -1 || tmp.getRGB(sx + 1, sy + 1) == -1
								|| tmp.getRGB(sx - 1, sy + 1) == -1 || tmp.getRGB(sx + 1, sy - 1) == -1)
						{
							b.setRGB(px, py, 0xFF000000);
						}
					}
				}
				if (x + w > rowW)
				{
					x = 0;
					y += rowH;
					rowH = 0;
				}
				gl[i] = b;
				// pen at 8 on x; the line top is one outline pixel above the ascent
				sh[i] = new int[] { x0 - 8 + 1, y0 - (base - asc - 1), x, y, w, h, c.charValue(), 0, adv, 0 };
				x += w;
				rowH = Math.max(rowH, h);
			}
			i++;
		}
		g.dispose();
		// header values (RESOURCES.md 1.8) in glyphs 0-6
		sh[0][9] = asc + fm.getDescent() + 2;
		sh[1][9] = asc + 1;
		sh[2][9] = fm.charWidth(' ') + 1;
		sh[6][9] = 1;
		BufferedImage atlas = new BufferedImage(rowW, y + rowH, BufferedImage.TYPE_INT_ARGB);
		for (i = 0; i < n; i++)
		{
			if (gl[i] != null)
			{
				atlas.getGraphics().drawImage(gl[i], sh[i][2], sh[i][3], null);
			}
		}
		writeFrameSet(id, sh, atlas);
	}

	// ---------------------------------------------------------------- menus and screens

	static void menus() throws IOException
	{
		// 2054/2065: frame 0 shop page centred at (88, 102): tag 0 title, coins, 5 labels, status;
		// tag 1 player preview, item icon. Frame 1 bonus page from x 0: tag 0 title (x centre),
		// text (x centre, wrap width); tag 1 the four slots
		begin();
		art(-88, -102, 176, 204);
		pc(0, -88, 1, 1, 0);
		pc(-60, -68, 1, 1, 0);
		for (int i = 0; i < 5; i++)
		{
			pc(-80, -44 + 16 * i, 1, 1, 0);
		}
		pc(-80, 44, 1, 1, 0);
		pc(44, -30, 1, 1, 1);
		pc(44, 16, 1, 1, 1);
		art(0, -102, 176, 204);
		pc(88, -88, 1, 1, 0);
		pc(88, 34, 160, 32, 0);
		for (int i = 0; i < 4; i++)
		{
			pc(28 + 40 * i, -20, 1, 1, 1);
		}
		loop(0, art(33, 5, 22, 22));
		loop(1, art(-84, -44, 168, 48));
		// 13 slot highlight, 14 bonus missing, 15-18 bonus earned, 19 buy button, 25 coin, 26-32 items
		pad(13);
		art(-18, -18, 36, 36);
		for (int i = 14; i < 19; i++)
		{
			art(-14, -14, 28, 28);
		}
		art(-64, -22, 64, 22);
		pc(-32, -11, 1, 1, 1);
		pad(25);
		art(0, 0, 8, 8);
		for (int i = 26; i < 33; i++)
		{
			art(-8, -8, 16, 16);
		}
		save(2054, 2065);

		// 2055/2066: stage select; frame 0 header 48 high drawn at (0, 24): tag 1 rank and time,
		// tag 2 stage number; frame 1 footer at (88, 204): tag 1 key labels; rows 9-13 and preview
		// points 17-21 put the preview (and the curtain wipe) at y 48..188
		begin();
		art(0, -24, 176, 48);
		pc(104, -12, 1, 1, 1);
		pc(24, 0, 1, 1, 2);
		art(-88, -16, 176, 16);
		pc(-56, -8, 1, 1, 1);
		pc(56, -8, 1, 1, 1);
		loop(0, art(-88, -54, 176, 140));
		for (int i = 1; i < 5; i++)
		{
			loop(i, art(156, -12 + 6 * i, 12, 6));
		}
		pad(9);
		for (int i = 9; i < 14; i++)
		{
			art(0, 24, 176, 140);
		}
		pad(17);
		for (int i = 17; i < 22; i++)
		{
			frame(new int[0], new int[] { 0, 24, 176, 140, 0 });
		}
		save(2055, 2066);

		// 2056/2067: menu backgrounds; images 0 and 1 are also painted raw by MenuScreen, which
		// clears only below image 0; frames 0 and 12 full screen, 9 the logo
		begin();
		solid(img(0, 0, 176, 160));
		img(0, 112, 176, 48);
		int full = img(0, 0, 176, 204);
		frame(new int[] { full, 0, 0, 0 }, new int[0]);
		pad(9);
		art(16, 6, 144, 34);
		loop(0, art(8, 146, 24, 24));
		loop(1, art(144, 146, 24, 24));
		frame(new int[] { full, 0, 0, 0 }, new int[0]);
		save(2056, 2067);

		// 2057/2068: popups, drawn at (88, 102); 1x1 pieces mark where text goes (x is the centre
		// for centred text, the left edge for left-aligned text). Anims 0/1: menu bar at (88, 204);
		// frame 3 language/sound box, 7 about/help, 9 pause menu and 10-12 its cursor, 14 results,
		// 15 quit question with 17/18 no/yes (yes is LEFT, on the left), 16 end of the tutorial
		begin();
		int bar = art(-88, -24, 176, 24);
		end(0, bar, 300);
		loop(1, bar);
		loop(3, art(-4, -12, 8, 8));
		loop(2, art(-4, -12, 8, 8));
		art(-80, -40, 160, 80);
		pc(-72, -32, 144, 24, 0);
		pc(-72, 8, 144, 24, 0);
		pad(7);
		art(-88, -96, 176, 180);
		pc(-88, -88, 176, 150, 0);
		pc(0, 66, 1, 1, 0);
		pad(9);
		art(-70, -50, 140, 100);
		for (int i = 0; i < 4; i++)
		{
			pc(-60, i == 0 ? -34 : -30 + 20 * i, 120, 1, 0);
		}
		for (int i = 0; i < 3; i++)
		{
			art(-64, -19 + 20 * i, 128, 18);
		}
		pad(14);
		art(-86, -98, 172, 196);
		pc(0, -80, 1, 1, 0);
		pc(-56, 88, 1, 1, 0);
		pc(56, 88, 1, 1, 0);
		for (int i = 0; i < 3; i++)
		{
			pc(-80, 18 * i, 1, 1, 1);
		}
		art(-70, -30, 140, 60);
		pc(0, -12, 1, 1, 1);
		art(-84, -96, 168, 180);
		pc(-80, -90, 160, 140, 0);
		pc(0, 66, 1, 1, 0);
		art(4, 6, 60, 20);
		art(-64, 6, 60, 20);
		save(2057, 2068);

		// 2058/2069: title banner, one animation per language, each ends
		begin();
		for (int i = 0; i < 5; i++)
		{
			end(i, art(24, 44, 128, 20), 600);
		}
		save(2058, 2069);

		// 3073/3076: loading sprite, art hung below the anchor
		begin();
		loop(0, art(-8, 0, 16, 16));
		save(3073, 3076);

		// 3074/3077: tutorial guide, one animation per step
		begin();
		for (int i = 0; i < 6; i++)
		{
			loop(i, art(-8, -16, 16, 16));
		}
		save(3074, 3077);

		// cut-scenes 4096/4106 (one sprite), 4100/4110 (two, then one), 4102/4112 (four, then one)
		begin();
		end(0, art(-88, -102, 176, 204), 2000);
		solid(0);
		save(4096, 4106);
		begin();
		end(0, art(-80, -60, 72, 72), 1500);
		end(1, art(8, -60, 72, 72), 1500);
		end(2, art(-40, -60, 80, 60), 1500);
		save(4100, 4110);
		begin();
		for (int i = 0; i < 4; i++)
		{
			end(i, art(-84 + 42 * i, -60, 36, 60), 1200);
		}
		end(4, art(-40, -100, 80, 100), 2000);
		save(4102, 4112);
	}

	static void stages() throws IOException
	{
		// 3072/3075: curtain band; 0 and 1 move down, 2 and 3 up, forever
		begin();
		int band = art(0, 0, 176, 16);
		an(0, -1, 20, 0, 8, band);
		an(1, -1, 20, 0, 8, band);
		an(2, -1, 20, 0, -8, band);
		an(3, -1, 20, 0, -8, band);
		save(3072, 3075);

		// 4097/4107: ground bar at (0, 140); tag-0 line on its top edge
		begin();
		an(0, -1, 20, 0, -2, art(0, 0, 176, 64));
		solid(0);
		pc(0, 0, 176, 1, 0);
		save(4097, 4107);

		// 4098/4108: HUD; gauges of 20 steps of frame 7's height (4)
		begin();
		art(-88, 0, 176, 20);
		pc(-84, 2, 40, 16, 0);
		pc(70, 10, 1, 1, 0);
		art(-24, -24, 24, 24);
		art(0, -44, 12, 88);
		pc(2, -40, 8, 80, 0);
		pc(0, 46, 1, 1, 1);
		pc(0, 60, 1, 1, 1);
		pad(7);
		art(0, 0, 8, 4);
		art(0, 0, 8, 4);
		pad(10);
		art(0, 0, 12, 12);
		art(0, 0, 12, 12);
		pad(14);
		art(-88, 0, 176, 20);
		pc(70, 10, 1, 1, 0);
		pad(16);
		art(2, -40, 8, 80);
		art(2, -40, 8, 80);
		art(-12, -44, 12, 88);
		pc(-10, -40, 8, 80, 0);
		art(-10, -40, 8, 80);
		save(4098, 4108);

		// 4099/4109: power-ups: bodies 0-4 (coin, heal, damage, speed, invulnerable), trails 5-7 up, 9-11 down
		begin();
		for (int i = 0; i < 5; i++)
		{
			loop(i, box(-8, -16, 16, 16, 0));
		}
		int e = empty();
		for (int i = 5; i < 8; i++)
		{
			an(i, 5, 20, 0, -4, e);
			an(i + 4, -1, 20, 0, 4, e);
		}
		save(4099, 4109);

		// 4101/4111: invulnerability overlay around the player
		begin();
		for (int i = 0; i < 3; i++)
		{
			loop(i, art(-10, -26, 20, 28));
		}
		save(4101, 4111);

		// 4104/4114: shots, one tag-0 piece centred on the anchor
		begin();
		int shot = box(-4, -4, 8, 8, 0);
		for (int i = 0; i < 18; i++)
		{
			loop(i, shot);
		}
		save(4104, 4114);

		// 4105/4115: weapon w: tile 3w side gun, 3w+1 HUD icon (frame w), 3w+2 up gun
		begin();
		for (int w = 0; w < 7; w++)
		{
			img(-10, -14, 20, 4);
			frame(new int[] { img(-8, -8, 16, 16), 0, 0, 0 }, new int[0]);
			img(-2, -12, 4, 12);
		}
		save(4105, 4115);
	}

	static void player() throws IOException
	{
		// 6144/6145: player 16x24 at (-8, -24); images 37-39 are weapon slots filled at run time
		begin();
		int body = img(-8, -24, 16, 24);
		frame(new int[] { body, 0, 0, 0 }, new int[] { -6, -24, 12, 24, 0 });
		frame(new int[] { body, 0, 0, 2 }, new int[] { -6, -24, 12, 24, 0 });
		while (imgs.size() < 40)
		{
			img(0, 0, 0, 0);
		}
		for (int a = 0; a < 35; a++)
		{
			loop(a, a & 1);
		}
		int e = empty();
		an(16, 10, 20, 0, -4, e);
		an(17, -1, 20, 0, 4, e);
		end(26, 0, 800);
		end(27, 1, 800);
		end(29, 0, 300);
		end(31, 1, 300);
		end(33, 0, 300);
		end(34, 1, 300);
		save(6144, 6145);
	}

	static void levels() throws IOException
	{
		for (int l = 0; l < 5; l++)
		{
			// 8192+L/8197+L: balls of kind k and size s in frame k + 7s, bottom-centred; 21 the ground marker
			begin();
			for (int f = 0; f < 21; f++)
			{
				int r = 4 + 2 * (f / 7);
				still(f, box(-r, -2 * r, 2 * r, 2 * r, 0));
			}
			an(21, -1, 20, 0, -2, art(-8, -4, 16, 4));
			save(8192 + l, 8197 + l);

			// 9217+L/9223+L: background row 176x140; image 0 doubles as the boss backdrop
			begin();
			still(0, art(0, 0, 176, 140));
			solid(0);
			save(9217 + l, 9223 + l);
		}
		// 9216/9222: final-boss backdrop
		begin();
		art(0, 0, 176, 140);
		solid(0);
		save(9216, 9222);
	}

	static void walkers() throws IOException
	{
		// 15360+k/15366+k: walker sheet k for kinds {0 and 1, 2, 3, 4, 5}; body 16x16 at (-8, -16)
		for (int k = 0; k < 5; k++)
		{
			begin();
			int left = box(-8, -16, 16, 16, 0);
			int right = frame(new int[] { 0, 0, 0, 2 }, new int[] { -8, -16, 16, 16, 0 });
			loop(0, left);
			loop(1, right);
			end(2, art(-8, -12, 16, 12), 400);
			end(3, art(-8, -12, 16, 12), 400);
			end(4, left, 200);
			end(5, right, 200);
			int e = empty();
			for (int a = 6; a < 15; a++)
			{
				loop(a, left + (a & 1));
			}
			if (k == 0)
			{
				// kind 1: take-off 6/7, air pose 8/9, shadow rises (10) then falls (11)
				end(6, left, 200);
				end(7, right, 200);
				an(10, 10, 20, 0, -4, e);
				an(11, -1, 20, 0, 4, e);
				still(12, e);
			}
			else if (k == 1)
			{
				// kind 2: throw 6/7, thrown object 8/9 on the shadow, splash 10/11, nothing thrown 12, aim 13/14
				end(6, left, 300);
				end(7, right, 300);
				int thrown = box(-4, -12, 8, 8, 0);
				an(8, 30, 20, -4, 0, thrown);
				an(9, 30, 20, 4, 0, thrown);
				end(10, e, 100);
				end(11, e, 100);
				still(12, e);
			}
			else if (k == 2)
			{
				// kind 3: fuse 6/7, explosion 8/9 with a wider hit box
				int boom = box(-16, -28, 32, 28, 0);
				end(8, boom, 500);
				end(9, boom, 500);
			}
			else if (k == 3)
			{
				// kind 4: attack 6/7; the shadow (8) lifts the body out of the ground
				end(6, left, 400);
				end(7, right, 400);
				rise(8, e);
			}
			else
			{
				// kind 5: fall pose 6/7; the shadow (8/9) carries the body down
				fall(8, e);
				fall(9, e);
			}
			save(15360 + k, 15366 + k);
		}

		// 15365/15371: drops of the level-3 boss, one piece in every frame
		begin();
		int drop = box(-6, -12, 12, 12, 0);
		int puddle = box(-10, -4, 20, 4, 0);
		int burst = box(-8, -14, 16, 14, 0);
		end(2, burst, 300);
		end(3, burst, 300);
		end(8, puddle, 2000);
		end(9, puddle, 600);
		fall(10, drop);
		end(11, drop, 500);
		end(12, puddle, 300);
		save(15365, 15371);
	}

	static void bosses() throws IOException
	{
		// 11264/11269: level-0 boss (GameScreen2); frame 2's height is where the beaten boss stops
		begin();
		int decor = art(-8, 0, 16, 16);
		int decor2 = art(-8, 0, 16, 12);
		int boss = box(-12, -24, 24, 24, 0);
		int minion = box(-8, -16, 16, 16, 0);
		int gone = art(-8, -12, 16, 12);
		int trail = art(-14, -26, 28, 28);
		int bonus = box(-8, -16, 16, 16, 0);
		int glow = art(-10, -18, 20, 20);
		for (int i = 0; i < 4; i++)
		{
			loop(i, decor);
			loop(i + 4, decor2);
		}
		fall(8, minion);
		loop(9, minion);
		loop(10, minion);
		end(11, gone, 400);
		end(12, gone, 400);
		end(13, boss, 800);
		loop(16, glow);
		fall(17, bonus);
		end(19, minion, 300);
		end(20, minion, 300);
		fall(21, boss);
		end(22, boss, 500);
		rise(23, boss);
		loop(24, trail);
		loop(25, trail);
		save(11264, 11269);

		// 11265/11270: level-1 boss (GameScene2), every boss frame 24x24 with its hit box
		begin();
		boss = box(-12, -24, 24, 24, 0);
		int e = empty();
		for (int i = 0; i < 12; i++)
		{
			loop(i, boss);
		}
		end(4, boss, 300);
		end(5, boss, 300);
		an(12, 10, 20, 0, -4, e);
		an(13, -1, 20, 0, 4, e);
		fall(14, box(-8, -16, 16, 16, 0));
		save(11265, 11270);

		// 11266/11271: level-2 boss (GameScreen3) at (88, 0): boss, hazard, items, vehicle, wheels, shield, prize
		begin();
		boss = box(-20, 0, 40, 32, 0);
		loop(0, boss);
		loop(1, boss);
		end(2, boss, 300);
		loop(3, boss);
		fall(4, box(-8, -16, 16, 16, 0));
		for (int i = 5; i < 8; i++)
		{
			fall(i, box(-6, -12, 12, 12, 0));
		}
		int car = art(-76, 36, 152, 24);
		int[] wx = { -64, -40, 40, 64 };
		for (int i = 0; i < 4; i++)
		{
			pc(wx[i], 60, 1, 1, 0);
		}
		pc(-52, 60, 8, 8, 1);
		pc(52, 56, 8, 8, 1);
		end(8, car, 1000);
		end(9, car, 1000);
		int wheel = box(-8, -8, 16, 16, 0);
		for (int i = 0; i < 4; i++)
		{
			loop(10 + 4 * i, wheel);
			loop(11 + 4 * i, wheel);
			end(12 + 4 * i, wheel, 200);
			loop(13 + 4 * i, wheel);
		}
		loop(26, art(-24, -2, 48, 36));
		loop(27, box(-24, -2, 48, 36, 0));
		loop(28, art(-10, -18, 20, 20));
		fall(32, box(-8, -16, 16, 16, 0));
		save(11266, 11271);

		// 11267/11272: level-3 boss (GameplayScreen) at (88, 140); frame 0 is scenery
		begin();
		art(-88, -24, 176, 24);
		boss = box(-24, -48, 48, 48, 0);
		loop(0, boss);
		end(1, boss, 300);
		loop(2, boss);
		int mate = art(-44, -24, 16, 24);
		loop(3, mate);
		end(4, mate, 1000);
		for (int i = 0; i < 8; i++)
		{
			int fx = i < 6 ? -70 + 28 * i : -56 + 112 * (i - 6);
			loop(5 + i, art(fx - 8, -116, 16, 16));
			pc(fx, -100, 1, 1, 0);
		}
		int runner = box(-8, -16, 16, 16, 0);
		// runners cross 200 px: two 4-px steps a loop, 25 loops (loop counts stop at 31)
		an(14, 25, 20, -4, 0, runner);
		add(14, runner, -8, 0, 20);
		an(15, 25, 20, 4, 0, runner);
		add(15, runner, 8, 0, 20);
		loop(16, art(-6, -22, 12, 8));
		fall(17, box(-8, -16, 16, 16, 0));
		save(11267, 11272);

		// 11268/11273: level-4 boss (GameScene3) at (88, 140): body, arms, rain, weak point, ghost
		begin();
		boss = art(-24, -48, 48, 48);
		pc(-8, -24, 16, 16, 0);
		loop(0, boss);
		loop(2, boss);
		loop(21, boss);
		int[] armX = { -72, 40 };
		for (int s = 0; s < 2; s++)
		{
			int idle = box(armX[s], -64, 32, 32, 0);
			int up = box(armX[s], -96, 32, 32, 0);
			int down = box(armX[s], -32, 32, 32, 0);
			an(9 + s, -1, 100, 0, 0, idle);
			two(5 + s, up, 400, down, 1000);
			two(15 + s, up, 700, down, 1200);
			end(7 + s, up, 600);
			end(11 + s, idle, 400);
		}
		fall(17, box(-2, -8, 4, 8, 0));
		e = empty();
		end(18, e, 100);
		still(19, e);
		int weak = box(0, 0, 16, 16, 0);
		loop(22, weak);
		end(23, weak, 300);
		fall(24, box(-8, -16, 16, 16, 0));
		save(11268, 11273);
	}

	static void music() throws IOException
	{
		// 10240: type-0 Standard MIDI File, 96 ticks a beat, a short placeholder phrase
		int[] notes = { 60, 64, 67, 72, 67, 64, 60, 55 };
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		t.write(new byte[] { 0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0, (byte) 0xC0, 0 });
		for (int i = 0; i < notes.length; i++)
		{
			t.write(new byte[] { 0, (byte) 0x90, (byte) notes[i], 80, 0x60, (byte) 0x80, (byte) notes[i], 0 });
		}
		t.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bo);
		o.writeBytes("MThd");
		o.writeInt(6);
		o.writeShort(0);
		o.writeShort(1);
		o.writeShort(96);
		o.writeBytes("MTrk");
		o.writeInt(t.size());
		t.writeTo(o);
		write(10240, bo.toByteArray());
	}
}
