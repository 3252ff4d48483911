/*
 * Manages one static MIDI Player for music, next to the sound-effect queues inherited from
 * AnimatedSprite. loadAndPlay reads a pack entry into memory and creates a player for it without
 * starting it, and startLooping starts that player only when the index matches the loaded one.
 * stopAllChannels, isPlaying, shutdownAll and tick hide the inherited static methods, so calls
 * made through this class reach the MIDI versions. currentIndex records the loaded entry, -1
 * meaning none.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class      MidiPlayer extends AnimatedSprite
	{
	MidiPlayer()
		{
		}

	MidiPlayer(SpriteSheet spriteSheet, int xPos, int yPos)
		{
		super(spriteSheet, xPos, yPos);
		}

	static void stopMidi()
		{
		// Stops MIDI playback if it is playing
		if ((midiPlayer != null) && (midiPlayer.getState() == Player.STARTED))
			{
			if (midiPlayer.getState() == Player.STARTED)
				{
				try
					{
					midiPlayer.stop();
					} catch (Exception e)
					{
					}
				}
			}
		}

	static void playResource(String resourcePath, int resourceID)
		throws Exception
		{
		loadAndPlay(resourcePath, resourceID);

		}

	/**
	 * Accepts entries 0 to 14 and returns at once for the one already loaded; otherwise the
	 * current player is closed before new data is read.
	 */
	private static void loadAndPlay(String resourcePath, int resourceID)
		throws Exception
		{
		if (((resourceID >= 0) && (resourceID < 15)) == false)
			return;

		if ((midiPlayer != null) && (currentIndex == resourceID))
			return;

		stopAllChannels();

		midiData	= null;

			// Retries until data arrives, closing the pack after each try, and collecting garbage
			// and sleeping 10 ms after each failure.
			while (midiData == null)
			{
			try
				{
				GameCanvas.openPack(resourcePath);
				midiData = GameCanvas.readPackEntry(resourceID);
				} catch (Exception e)
				{
				GameCanvas.closePack();
				midiData = null;
				System.gc();
				try
					{
					Thread.sleep(10);
					} catch (Exception e1)
					{
					}
				}
			GameCanvas.closePack();
			}

		if (stream != null)
			{
			try
				{
				stream.close();
				} catch (Exception e)
				{
				}
			stream = null;
			GameCanvas.collectGarbage();
			}

		stream = new ByteArrayInputStream(midiData);

		try
			{
			midiPlayer		= Manager.createPlayer(stream, "audio/midi");
			// currentIndex changes only when creation succeeds; otherwise it stays at the -1 set
			// by stopAllChannels.
			currentIndex	= resourceID;
			} catch (Exception e)
			{
			}

		midiData = null;

		try
			{
			stream.close();
			} catch (Exception e)
			{
			}
		stream = null;

		}

	/**
	 * A started player becomes PREFETCHED when stopped, so the second check then deallocates it
	 * before close.
	 */
	static void stopAllChannels()
		{
		if (midiPlayer == null)
			return;

		if (stream != null)
			{
			try
				{
				stream.close();
				} catch (Exception e)
				{
				}
			stream = null;
			}

		if (midiPlayer.getState() == Player.STARTED)
			{

			try
				{
				midiPlayer.stop();
				} catch (Exception exception) {}
			}

		if (midiPlayer.getState() == Player.PREFETCHED)
			{
			try
				{
				midiPlayer.deallocate();
				} catch (Exception exception1) {}
			}

			{
			try
				{
				midiPlayer.close();
				} catch (Exception e)
				{
				}
			}

		midiPlayer		= null;
		currentIndex	= -1;
		GameCanvas.collectGarbage();

		}

	/**
	 * Starts only when enabled is nonzero, index is the loaded entry and nothing is playing. A
	 * loop value of 0 or less plays once, while 3 plays three times.
	 */
	static void startLooping(int index, int loops, int enabled)
		{
		if ((index >= 0) && (index < 15) && (enabled != 0))
			{
			if (currentIndex != index)
				return;

			if (isPlaying(0))
				return;

			if (midiPlayer != null)
				{
				try
					{
					midiPlayer.setLoopCount(loops > 0 ? loops : 1);
					} catch (Exception exception) {}
				try
					{
					midiPlayer.start();
					} catch (Exception exception1) {}

				try
					{
					Thread.sleep(10);
					} catch (Exception e)
					{
					}
				}
			}
		}

	protected static boolean isPlaying(int channelID)
		{
		if (midiPlayer == null)
			return false;

		if (midiPlayer.getState() != Player.STARTED)
			return false;

		return true;

		}

	static long getPosition()
		{
		// Gives 0 when not playing and -1 if the player throws.
		if (!isPlaying(0))
			return 0;
		try
			{
			return midiPlayer.getMediaTime();
			} catch (Exception e)
			{
			}
		return -1;

		}

	static long seekTo(long pos)
		{
		if (!isPlaying(0))
			return 0;

		try
			{
			// Returns the time the player actually set.
			return midiPlayer.setMediaTime(pos);
			} catch (Exception e)
			{
		}

		return -1;

		}

	/**
	 * Shuts down the sound-effect channels first, ignoring their errors, then closes the MIDI
	 * player.
	 */
	static void shutdownAll()
		throws Exception
		{
		try
			{
			AnimatedSprite.shutdownAll();
			} catch (Exception e)
			{
			}

		stopAllChannels();
		}

	static void closeCurrent()
		throws Exception
		{
		stopAllChannels();

		}

	/**
	 * Does nothing; because it hides the inherited tick, MidiPlayer.tick() does not process the
	 * sound queues.
	 */
	static void tick()
		{
		}

	public static Player	midiPlayer							= null;
	private static ByteArrayInputStream	stream								= null;
	public static int		currentIndex						= -1;
	private static byte		midiData[];

	}
