import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the MIDI tracks of the jar: track 1 the run, track 2 the boss. A track asked for with play
 * starts on the next update, on the game loop thread.
 */
public final class MusicPlayer
{
	static boolean enabled = true;
	/**
	 * 0 off, 1 low, 2 medium, 3 high: the rows of the pause menu's sound option.
	 */
	static int volume = 3;
	/**
	 * True while a player is being created or started, so a pause can wait for it.
	 */
	static boolean busy;
	private static Player player;
	private static byte pendingTrack = -1;
	private static boolean pendingLoop;
	private static int pendingStart;
	private static boolean paused;

	static void init()
	{
		pendingTrack = -1;
		paused = false;
	}

	/**
	 * Starts the track that play asked for.
	 */
	static void update()
	{
		// While paused, the request waits until resume.
		if (pendingTrack < 0 || paused)
		{
			return;
		}

		busy = true;
		byte track = pendingTrack;
		// The request is cleared before the attempt, so a failing track is not retried every
		// frame.
		pendingTrack = -1;
		// Only one player exists at a time.
		close();
		try
		{
			player = Manager.createPlayer(GameCanvas.selfClass.getResourceAsStream(new StringBuffer().append("/").append(track).append(".mid").toString()), "audio/midi");
			player.realize();
			player.prefetch();
			player.setLoopCount(pendingLoop ? -1 : 1);
			VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
			if (control != null)
			{
				// Volume 3 gives level 100, 2 gives 66 and 1 gives 33.
				control.setLevel(volume * 100 / 3);
			}

			if (pendingStart > 0)
			{
				// Media time is in microseconds; the long keeps the product from overflowing.
				player.setMediaTime(pendingStart * 1000L);
			}

			player.start();
		}
		catch (Exception e)
		{
			close();
		}

		busy = false;
	}

	/**
	 * Asks for a track; nothing plays while the music is off.
	 *
	 * @param start where to start, in milliseconds
	 */
	static void play(byte track, boolean loop, int start)
	{
		if (enabled && volume > 0)
		{
			pendingTrack = track;
			pendingLoop = loop;
			pendingStart = start;
		}
	}

	static void stop()
	{
		pendingTrack = -1;
		close();
	}

	static void pause()
	{
		paused = true;
		try
		{
			if (player != null)
			{
				player.stop();
			}
		}
		catch (Exception e)
		{
		}
	}

	static void resume()
	{
		paused = false;
		try
		{
			if (player != null && enabled)
			{
				player.start();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Closes the player and lets go of the device.
	 */
	static void release()
	{
		stop();
	}

	private static void close()
	{
		if (player != null)
		{
			try
			{
				player.close();
			}
			catch (Exception e)
			{
			}

			player = null;
		}
	}
}
