/**
 * Splits decoded text at newlines into up to 61 strings, line k becoming id k, with any trailing
 * carriage return dropped; ids past the text's last line return null.
 */
public class Localization
{
	private String[] lines = new String[61];

	// one string per line, line k is id k
	public Localization(String text)
	{
		int start = 0;
		for(int i = 0; i < lines.length && start <= text.length(); i++)
		{
			int end = text.indexOf('\n', start);
			if(end < 0)
				end = text.length();
			String line = text.substring(start, end);
			if(line.endsWith("\r"))
				line = line.substring(0, line.length() - 1);
			lines[i] = line;
			start = end + 1;
		}
	}

	public String getString(int id)
	{
		return lines[id];
	}

	public String getText(int id)
	{
		return getString(id);
	}
}
