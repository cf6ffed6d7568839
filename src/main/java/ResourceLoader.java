/*
 * Reads jar resources by decimal id as raw streams, cached sprite sets, frame sets and string
 * tables. A missing file or read error returns null instead of throwing.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// Every resource is one file of the jar, named by its decimal id
public class ResourceLoader
{
	private static Hashtable cache = new Hashtable();

	public static DataInputStream openStream(int id)
	{
		InputStream in = ResourceLoader.class.getResourceAsStream("/" + id);
		if(in == null)
			return null;
		return new DataInputStream(in);
	}

	public static SpriteSet openCache(int id)
	{
		// Each id is loaded from the jar once; later calls return the cached set until release()
		// empties the table.
		Integer key = new Integer(id);
		SpriteSet set = (SpriteSet) cache.get(key);
		if(set == null)
		{
			set = SpriteSet.load(id);
			cache.put(key, set);
		}
		return set;
	}

	// frame count, ten shorts per frame, then one PNG atlas
	public static SpriteFrame[] loadFrameSet(int id)
	{
		DataInputStream in = openStream(id);
		if(in == null)
			return null;
		try
		{
			SpriteFrame[] frames = new SpriteFrame[in.readUnsignedShort()];
			short[] values = new short[10];
			for(int i = 0; i < frames.length; i++)
			{
				for(int j = 0; j < values.length; j++)
					values[j] = in.readShort();
				frames[i] = new SpriteFrame();
				frames[i].setFromShorts(values);
			}
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			// id >> 10 is the bank, for example 15366 >> 10 = 15, since 15366 = 15 × 1024 + 6. The
			// stream passed in is positioned just after the atlas bytes.
			SpriteFrame.loadImages(frames, id >> 10, data, in);
			in.close();
			return frames;
		}
		catch(IOException e)
		{
			// A truncated or malformed file ends in EOFException, which is an IOException, so the
			// whole set comes back null.
			return null;
		}
	}

	public static Localization openReader(int id)
	{
		DataInputStream in = openStream(id);
		if(in == null)
			return null;
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// The whole file is gathered before decoding, so a multi-byte UTF-8 character split
			// across two 1024-byte reads is still decoded as one.
			while((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			in.close();
			return new Localization(new String(out.toByteArray(), "UTF-8"));
		}
		catch(IOException e)
		{
			return null;
		}
	}

	public static Image loadImage(int bank, byte[] data)
	{
		// The bank argument is not used; the image decodes straight from the whole byte array.
		return Image.createImage(data, 0, data.length);
	}

	public static void release()
	{
		cache.clear();
	}

	public static void collectGarbage()
	{
		System.gc();
	}
}
