import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player: one looping Player per track. A track that cannot be made or started stays
 * silent, and the game goes on without it.
 */
public final class TextTable
{
	/** The volume, 0 to 100. */
	public int volume = 60;

	private Player[] players = new Player[0];
	private int index = 0;
	private boolean enabled = false;

	/** Makes one Player per track resource (MIDI). */
	public final void load(String[] tracks)
	{
		this.players = new Player[tracks.length];
		for (int i = 0; i < tracks.length; i++)
		{
			try
			{
				InputStream in = getClass().getResourceAsStream(tracks[i]);
				this.players[i] = Manager.createPlayer(in, "audio/midi");
				this.players[i].realize();
				this.players[i].setLoopCount(-1);
			}
			catch (Throwable e)
			{
				this.players[i] = null;
			}
		}
	}

	private Player current()
	{
		if (this.index < 0 || this.players.length <= this.index)
			return null;
		return this.players[this.index];
	}

	/** Picks the track: the one playing stops, and the new one starts if music is on. */
	public final void setIndex(int i)
	{
		if (i != this.index)
			pause();
		this.index = i;
		play();
	}

	/** Music on or off; off stops the track at once. */
	public final void setEnabled(boolean on)
	{
		this.enabled = on;
		if (!on)
			pause();
	}

	public final void setLevel(int level)
	{
		this.volume = level;
		try
		{
			VolumeControl vc = (VolumeControl)current().getControl("VolumeControl");
			vc.setLevel(level);
		}
		catch (Throwable e)
		{
		}
	}

	/** The current Player's state, or 0 without one. */
	public final int getStatus()
	{
		Player p = current();
		return null == p ? 0 : p.getState();
	}

	/** Starts the current track when music is on and it is not playing yet. */
	public final void play()
	{
		Player p = current();
		if (!this.enabled || null == p)
			return;
		try
		{
			if (Player.STARTED != p.getState())
			{
				setLevel(this.volume);
				p.start();
			}
		}
		catch (Throwable e)
		{
		}
	}

	/** Pauses the current track. */
	public final void pause()
	{
		try
		{
			Player p = current();
			if (null != p && Player.STARTED == p.getState())
				p.stop();
		}
		catch (Throwable e)
		{
		}
	}

	/** Releases every Player, on exit. */
	public final void release()
	{
		for (int i = 0; i < this.players.length; i++)
		{
			try
			{
				if (null != this.players[i])
					this.players[i].close();
			}
			catch (Throwable e)
			{
			}
			this.players[i] = null;
		}
	}
}
