/*
 * Plays frame animations from a SpriteSheet for each instance and, through static members shared
 * by all instances, runs a sound-effect system of six channels, each fed by a small circular
 * command queue. Callers pick a sequence with setAnimation or playSequence, call update or advance
 * each frame to move the frame timer, and call draw to paint the current step. Sound requests are
 * queued by qPush through queueStop and queueRelease, and take effect only when processCommands
 * runs, either from tick or from the run loop. processCommands drains every channel's queue and
 * moves one Player per channel through the NOAUDIO, REALIZED, PLAYING and PAUSED states. The
 * static sound state does nothing until initialized is true, and shutdownAll tears it down.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class AnimatedSprite implements Runnable
	{
	/**
	 * Creates an idle sprite: after reset the sequence is -1, so draw and advance do nothing until
	 * a sheet and a sequence are set.
	 */
	AnimatedSprite()
		{
		reset();

		}

	AnimatedSprite(SpriteSheet spriteSheet, int x, int y)
		{
		reset();
		this.x = x;
		this.y = y;
		setSheet(spriteSheet);

		}

	/**
	 * Returns every field to the idle state; finished is true, so advance is a no-op until a
	 * sequence is started.
	 */
	final void reset()
		{
		x			= 0;
		y			= 0;
		sequence	= -1;
		frame		= 0;
		sheet	= null;
		transform	= 0;
		timer		= 0;
		loopsLeft	= 1;
		finished		= true;

		}

	final void setPosition(int x, int y)
		{
		this.x = x;
		this.y = y;

		}

	/**
	 * Attaching a sheet clears the sequence to -1, so a sequence must be chosen again afterwards.
	 */
	final void setSheet(SpriteSheet spriteSheet)
		{
		this.sheet = spriteSheet;
		setAnimation(-1, -1);

		}

	/**
	 * Passing -1 loops makes loopsLeft -2, and a negative loopsLeft repeats forever and keeps
	 * isFinished false.
	 */
	final void playSequence(int sequence)
		{
		setAnimation(sequence, -1);

		}

	/**
	 * Calling this again with the sequence that is already running and unfinished does nothing, so
	 * per-frame calls do not restart it. Otherwise playback restarts at frame 0 with loopsLeft =
	 * loops - 1; for example, loops 3 gives loopsLeft 2, and the sequence plays three times before
	 * finished is set.
	 */
	final void setAnimation(int sequence, int loops)
		{
		if (!finished && sequence == this.sequence)
			return;
		this.sequence = sequence;
		setFrame(0);
		loopsLeft	= loops - 1;
		finished		= false;

		}

	/**
	 * Wraps an index larger than the step count by subtracting the count, so 9 with 4 steps
	 * becomes 5 and then 1. The timer resets so the new frame gets its full duration, and -1 is
	 * returned when no sequence is set.
	 */
	final int setFrame(int nFrame)
		{
		if (this.sequence < 0)
			return -1;
		int nFrameCount = getFrameCount();
		for (;nFrame > nFrameCount; nFrame -= nFrameCount) {}
		this.frame = nFrame;
		this.timer = 0;
		return nFrame;

		}

	/**
	 * Maps codes 0 to 7 to MIDP Sprite transform constants; any other code leaves the current
	 * transform unchanged.
	 */
	final void setTransform(int nTransform)
		{
		switch (nTransform)
			{
			case 0:
				transform = Sprite.TRANS_NONE;
				return;

			case 3:
				transform = Sprite.TRANS_ROT180;
				return;

			case 4:
				transform = Sprite.TRANS_ROT90;
				return;

			case 7:
				transform = Sprite.TRANS_ROT270;
				return;

			case 5:
				transform = Sprite.TRANS_MIRROR_ROT270;
				return;

			case 6:
				transform = Sprite.TRANS_MIRROR_ROT90;
				return;

			case 2:
				transform = Sprite.TRANS_MIRROR_ROT180;
				return;

			case 1:
				transform = Sprite.TRANS_MIRROR;
				return;

			default:
				break;
			}

		}

	final int getFrameCount()
		{
		if (this.sequence >= 0)
			return this.sheet.stepCount(this.sequence);
			else
			return -1;

		}

	/**
	 * Sheet durations are in ticks scaled by tickPeriod, so a duration of 2 gives 110 in the same
	 * units as the timer.
	 */
	final int getFrameDuration()
		{
		if (this.sequence >= 0)
			return this.sheet.getFrameDuration(this.sequence, this.frame) * AnimatedSprite.tickPeriod;
			else
			return 0;

		}

	/**
	 * A sprite with no sequence counts as finished, and one looping forever (negative loopsLeft)
	 * never does.
	 */
	final boolean isFinished()
		{
		if (this.sequence < 0)
			return true;
			else
			return loopsLeft >= 0 ? finished : false;

		}

	final void draw()
		{
		if (this.sequence < 0)
			return;
		this.sheet.drawStep(GameCanvas.graphics, this.sequence, this.frame, this.x, this.y, this.transform);

		}

	final void update()
		{
		advance(GameCanvas.frameTime);

		}

	final void advance(int delta)
		{
		if (finished || sequence < 0)
			return;
		// Adds delta to the timer and then consumes whole frame durations, so a long delta can
		// step over several frames in one call. At the last step, playback finishes when loopsLeft
		// is 0; a positive loopsLeft is counted down and the frame wraps to 0, and a negative one
		// wraps without counting.
		for (timer += delta; timer >= getFrameDuration();)
			{
			timer -= getFrameDuration();
			if (frame < sheet.stepCount(sequence) - 1)
				frame++;
				else
				if (loopsLeft == 0)
					{
					finished = true;
					return;
					}
					else
					{
					if (loopsLeft > 0)
						loopsLeft -= 1;
					frame = 0;
					}
			}

		}

	/**
	 * Reduces an index into the seven slots of a queue ring, so 9 becomes 2 and -1 becomes 6.
	 */
	private static int qWrap(int i)
		{
		for (; i >= 7; i -= 7) {}
		for (; i < 0; i += 7) {}
		return i;

		}

	// Offset of command i in queue q
	private static int qOffset(int q, int i)
		{
		// Each queue spans 7 slots of 5 ints, so queue 1, slot 2 starts at 35 + 10 = 45.
		return (q * 7 * 5) + (i * 5);

		}

	// Field index of the front command of queue q
	private static int qField(int q, int index)
		{
		// Field 0 is the command, 1 the sound, 2 the priority, 3 the volume and 4 the loop count,
		// all read from the slot at the queue head.
		return AnimatedSprite.commandData[qOffset(q, AnimatedSprite.qHead[q]) + index];

		}

	/**
	 * Does nothing before initialization. Older entries of the same command are blanked before the
	 * new one is appended at the tail: a queued prepare or start is blanked only when its priority
	 * value is at least the new one, and any other command always is. Blanked slots keep their
	 * place and are skipped as command 0.
	 */
	private static void qPush(int queue, int cmd, int soundId, int priority, int soundVolume, int loops)
		{
		if (!AnimatedSprite.initialized)
			return;

		int head = AnimatedSprite.qHead[queue];
		int size = AnimatedSprite.qSize[queue];
		// The tail is the first free slot, head + size wrapped into the ring.
		int tail = qWrap(head + size);

		for (int i = 0; i < size; i++)
			{
			int offset = qOffset(queue, qWrap(tail - i - 1));

			if (commandData[offset + 0] == cmd)
				{
				if ((cmd == C_Prepare) || (cmd == C_Start))
					{
					if (commandData[offset + 2] >= priority)
						commandData[offset + 0] = 0;
					} else commandData[offset + 0] = 0;
				}
			}

			{
			int offset = qOffset(queue, tail);
			commandData[offset + 0] = cmd;
			commandData[offset + 1] = soundId;
			commandData[offset + 2] = priority;
			commandData[offset + 3] = soundVolume;
			commandData[offset + 4] = loops;
			}

		AnimatedSprite.qSize[queue]++;

		}

	private static void qPush(int q, int cmd)
		{
		qPush(q, cmd, -1, -1, -1, -1);

		}

	private static void qPop(int queue)
		{
		// Only the head moves; the popped slot's ints stay in commandData until that slot is
		// written again.
		AnimatedSprite.qHead[queue] = qWrap(AnimatedSprite.qHead[queue] + 1);
		AnimatedSprite.qSize[queue]--;

		}

	static void queueStop(int queue)
		{
		qPush(queue, C_Stop);

		}

	static void queueRelease(int queue)
		{
		// Queue the release of the channel
		qPush(queue, C_Release, -1, -1, -1, -1);

		}

	/**
	 * Frees the channel's player in stop, deallocate, close order, and marks the channel as having
	 * no audio even when no player existed.
	 */
	private static void releasePlayer(int queue)
		throws Exception
		{
		if (!AnimatedSprite.initialized)
			return;

		if (player[queue] != null)
			{
			player[queue].stop();
			player[queue].deallocate();
			player[queue].close();
			player[queue] = null;
			GameCanvas.collectGarbage();
			}

		AnimatedSprite.channelState[queue] = STATE_NOAUDIO;

		}

	private static void prepare(int queue)
		throws Exception
		{
		// Read the queue's parameters
		int sound	= qField(queue, 1);
		int priority	= qField(queue, 2);

		// Prepares a sound for playing.
		// If a sound with a smaller value than 'priority' is playing on this channel, or 'sound'
		// is already loaded, nothing is done. Otherwise the sound is loaded and noted.

		if (channelState[queue] == STATE_PLAYING)
			{
			// For example, with a sound playing at priority 1, a request at 3 is ignored, while a
			// request at 1 replaces it.
			if (soundPriority[queue] < priority)
				return;

			}

		if (currentSound[queue] == sound)
			{
			if (channelState[queue] != STATE_NOAUDIO)
				return;

			}

		// prepare a channel to play the new sound
		releasePlayer(queue);

		// The player is built from the sound's bytes in memory, with its content type resolved by
		// GameCanvas from soundTypes; realize and prefetch acquire resources here so a later start
		// has less to do.
		player[queue] = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), GameCanvas.getContentType(soundTypes[sound]));
		if (player[queue] == null)
			return;
		player[queue].realize();
		player[queue].prefetch();

		channelState[queue]	= STATE_REALIZED;
		currentSound[queue]	= sound;

		}

	/**
	 * Runs prepare first, so a start command on its own loads the sound. If prepare declines,
	 * because a higher-priority sound or the same sound is still playing, the state is not
	 * REALIZED and nothing starts.
	 */
	private static void startPlayer(int queue)
		throws Exception
		{
		// Play prepared sound
		prepare(queue);

		if (channelState[queue] != STATE_REALIZED)
			return;

		if (player[queue] == null)
			return;

		// Read the queue's parameters
		int sound	= qField(queue, 1);
		int priority	= qField(queue, 2);
		int repeat	= qField(queue, 4);
		int volume	= qField(queue, 3);

		// Start playback
		if (repeat == 0)
			{
			player[queue].setLoopCount(-1); // loop infinitely
			} else player[queue].setLoopCount(repeat);
		// Rewinding to zero makes a restarted sound play from its start rather than from where a
		// previous stop left it.
		player[queue].setMediaTime(0L);
		player[queue].start();

		// our internal book-keeping
		AnimatedSprite.channelState[queue]	= AnimatedSprite.STATE_PLAYING;
		AnimatedSprite.channelVolume[queue]	= volume;
		AnimatedSprite.channelLoops[queue]	= repeat;
		// prepare compares later requests against this priority.
		AnimatedSprite.soundPriority[queue]		= priority;
		AnimatedSprite.currentSound[queue]	= sound;

		}

	/**
	 * Leaves the state REALIZED whatever it was before, so a later resume is ignored, while a
	 * later start rewinds and plays again.
	 */
	private static void stopPlayer(int queue)
		throws Exception
		{
		// stops playback on this channel; the player stays loaded
		if (player[queue] == null)
			return;

		player[queue].stop();
		channelState[queue] = STATE_REALIZED;

		}

	private static void pausePlayer(int queue)
		throws Exception
		{
		// Pause acts only from PLAYING, and resume only from PAUSED, so mismatched calls are
		// ignored.
		if (channelState[queue] != STATE_PLAYING)
			return;

		if (player[queue] == null)
			return;

		player[queue].stop();
		channelState[queue] = STATE_PAUSED;

		}

	private static void resumePlayer(int queue)
		throws Exception
		{
		if (channelState[queue] != STATE_PAUSED)
			return;

		if (player[queue] == null)
			return;

		player[queue].start();
		channelState[queue] = STATE_PLAYING;

		}

	private static void processCommands()
		{
		if (!initialized)
			return;

		// Process the commands of every channel
		for (int q = 0; q < AUDIO_CHANNELS; q++)
			{
			if (qSize[q] > 0)
				{
				// When a queue has entries and the channel's state is playing, we check
				// whether the sound is still playing or not, and set the local channel state
				// to match.
				if (channelState[q] == STATE_PLAYING)
					{
					boolean playing;

					try
						{
						playing = isPlaying(q);
						} catch (Exception e)
						{
						// State unknown: treat it as no longer playing
						playing = false;
						}

					// A sound that has ended becomes REALIZED, so prepare and start treat the
					// channel as free.
					if (!playing)
						channelState[q] = STATE_REALIZED;

					}

				// we have one or more actions. The loop tries to run extra queued actions
				// in the same tick.
				for (;qSize[q]	> 0;)
					{
					try
						{
						// Decode the action
						int action = qField(q, 0);

						switch (action)
							{
							case 0:
							default:
								// Ignored
								break;

							case C_Prepare:
								prepare(q);
								break;

							case C_Start:
								startPlayer(q);
								break;

							case C_Stop:
								stopPlayer(q);
								break;

							case C_Pause:
								pausePlayer(q);
								break;

							case C_Resume:
								resumePlayer(q);
								break;

							case C_Release:
								releasePlayer(q);
								break;
							}
						} catch (Exception e)
						{
						}
					// Each slot is popped even when its command threw, so a failing command cannot
					// block the queue.
					qPop(q);
					}
				}
			}

		}

	static void tick()
		{
		processCommands();

		}

	/**
	 * Loops until shutdownAll clears worker, processing the queues once every tickPeriod
	 * milliseconds.
	 */
	public void run()
		{
		// this thread processes audio commands
		while (worker != null)
			{
			processCommands();
			try
				{
				Thread.sleep(tickPeriod);
				} catch (Exception exception) {}
			}

		}

	/**
	 * True only while the player reports STARTED, so paused, stopped or ended players give false.
	 */
	protected static boolean isPlaying(int channel)
		throws Exception
		{
		if (!initialized)
			return false;

		if (player[channel] == null)
			return false;

		if (player[channel].getState() != Player.STARTED)
			return false;

		return true;

		}

	static void shutdownAll()
		throws Exception
		{
		// Stop commands are queued and processed at once. Every player is then released before
		// initialized is cleared, because releasePlayer returns early once initialized is false.
		stopAllChannels();

		for (int i = 0; i < AUDIO_CHANNELS; i++)
			releasePlayer(i);

		player			= null;
		initialized		= false;

		for (int i = 0; i < dataCount; i++)
			soundData[i] = null;

		soundData		= null;
		soundTypes		= null;
		currentSound	= null;
		soundPriority		= null;
		channelState	= null;
		channelVolume	= null;
		channelLoops	= null;
		// Clearing worker ends the run loop after its current sleep.
		worker			= null;
		commandData		= null;
		qHead			= null;
		qSize			= null;

		GameCanvas.collectGarbage();

		}

	static void stopAllChannels()
		{
		for (int i = 0; i < AUDIO_CHANNELS; i++)
			queueStop(i);

		// Processes the stop commands now instead of waiting for the worker thread.
		tick();

		}

	static int getCurrentSound(int channel)
		{
		if (!initialized)
			return -1;
		// -1 means no sound, either before initialization or after the arrays are cleared.
		return currentSound != null ? currentSound[channel] : -1;

		}

	int							x;
	int							y;
	/**
	 * A MIDP Sprite transform constant, passed to drawStep.
	 */
	int							transform;
	/**
	 * Index of the sheet's sequence, or -1 when none is selected.
	 */
	int							sequence;
	int							frame;
	/**
	 * Time spent on the current frame, in the units of frameTime and getFrameDuration.
	 */
	public int					timer;
	SpriteSheet				sheet;
	private static final int	C_Prepare			= 1;
	private static final int	C_Release			= 2;
	private static final int	C_Start				= 3;
	private static final int	C_Stop				= 4;
	private static final int	C_Pause				= 5;
	private static final int	C_Resume			= 6;
	private static final int	STATE_NOAUDIO		= 0;
	private static final int	STATE_REALIZED		= 1;
	private static final int	STATE_PLAYING		= 2;
	private static final int	STATE_PAUSED		= 3;

	/**
	 * Number of sound channels, each with its own queue and player; set to 6 in the static block.
	 */
	private static final int	AUDIO_CHANNELS;
	/**
	 * Sleep period of the worker loop in milliseconds, and also the factor that converts sheet
	 * frame durations.
	 */
	private static int			tickPeriod			= 55;
	static int					dataCount;
	private static boolean		initialized;

	/**
	 * Raw bytes for each sound id, indexed by the sound field of queued commands; dataCount
	 * entries.
	 */
	private static byte			soundData[][];
	private static int			soundTypes[];

	private static Player		player[];

	private static int			currentSound[];
	private static int			soundPriority[];
	private static int			channelState[];
	private static int			channelVolume[];
	private static int			channelLoops[];
	private static Thread		worker;
	/**
	 * Flat ring storage of AUDIO_CHANNELS times 7 slots of 5 ints each.
	 */
	private static int			commandData[];
	private static int			qHead[];
	/**
	 * Number of queued slots per channel, blanked ones included.
	 */
	private static int			qSize[];

	/**
	 * Repeats left after the current pass; a negative value repeats forever.
	 */
	private int					loopsLeft;
	private boolean				finished;
	static int					activeCount;
	static
		{
		AUDIO_CHANNELS = 6;

		}

	}
