/*
 * Greedy word wrapper: layout cuts the string at each space and starts a new line when the next
 * word would push the line past maxWidth. getHeight and draw then read those lines together with
 * the extra spacing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Word-wraps a string to a width with a BitmapFont
public class TextWrapper
{
	private BitmapFont font;
	private Vector lines = new Vector();
	private int spacing;

	public TextWrapper(GameScreen host)
	{
	}

	public void layout(BitmapFont f, String s, int maxWidth)
	{
		font = f;
		lines.removeAllElements();
		String line = "";
		int start = 0;
		// The <= test makes sure the text after the last space is taken. An empty string yields
		// one empty line.
		while(start <= s.length())
		{
			int end = s.indexOf(' ', start);
			if(end < 0)
				end = s.length();
			String word = s.substring(start, end);
			String joined = line.length() == 0 ? word : line + " " + word;
			// A non-empty line is required before wrapping, so a word wider than maxWidth still
			// takes a line of its own. For example, if "aa bb" measures 65 and maxWidth is 50,
			// "aa" is stored and "bb" begins the next line.
			if(line.length() > 0 && f.stringWidth(joined) > maxWidth)
			{
				lines.addElement(line);
				line = word;
			}
			else
				line = joined;
			start = end + 1;
		}
		lines.addElement(line);
	}

	public void setExtraSpacing(int px)
	{
		spacing = px;
	}

	public int getHeight()
	{
		// Spacing only falls between lines, so n lines get n − 1 gaps.
		return lines.size() * font.getHeight() + (lines.size() - 1) * spacing;
	}

	// y is the top of the block
	public void draw(Graphics g, int x, int y, int anchor)
	{
		for(int i = 0; i < lines.size(); i++)
			font.drawString(g, (String) lines.elementAt(i), x, y + i * (font.getHeight() + spacing), anchor);
	}
}
