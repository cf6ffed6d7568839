import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Music channels played through javax.microedition.media. A machine
// without an audio device leaves the players empty: the game runs silent
// and the channel state is kept all the same.
public class SoundPlayer
{
	/**
	 * One slot per channel, so only channel 0 exists; players and playing share its index.
	 */
	private Player[] players = new Player[1];
	private boolean[] playing = new boolean[1];
	private boolean started;
	private boolean enabled = true;

	public void start(int ch, int resId, int loops, int x)
	{
		started = true;
		try
		{
			// The channel's old player is closed before the new one takes its slot.
			if(players[ch] != null)
				players[ch].close();
			InputStream in = ResourceLoader.openStream(resId);
			players[ch] = Manager.createPlayer(in, "audio/midi");
			players[ch].realize();
			players[ch].setLoopCount(loops);
		}
		catch(Throwable e)
		{
			// Any failure leaves the channel without a player; play and stop then skip it.
			players[ch] = null;
		}
	}

	public boolean isActive()
	{
		return started && enabled;
	}

	public boolean isBusy(int ch)
	{
		return playing[ch];
	}

	public void play(int ch, int x)
	{
		// Set before the player is touched, so isBusy reports the requested state even when the
		// machine is silent.
		playing[ch] = true;
		try
		{
			if(players[ch] != null)
				players[ch].start();
		}
		catch(Throwable e)
		{
		}
	}

	// ch -1 stops every channel
	public void stop(int ch)
	{
		for(int i = 0; i < players.length; i++)
		{
			if(ch == -1 || ch == i)
			{
				playing[i] = false;
				try
				{
					if(players[i] != null)
						players[i].stop();
				}
				catch(Throwable e)
				{
				}
			}
		}
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void run()
	{
	}

	public void shutdown()
	{
		// Every channel is stopped before its player is closed.
		stop(-1);
		for(int i = 0; i < players.length; i++)
		{
			if(players[i] != null)
				players[i].close();
			players[i] = null;
		}
	}
}
