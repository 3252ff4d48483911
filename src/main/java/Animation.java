/*
 * Two things share this class: an instance is a frame cursor over one SpriteSheet sequence,
 * advanced by elapsed milliseconds and drawn through drawStep, and the static part is a sound
 * system for one player slot. Callers enqueue commands with queueCommand into a seven-entry ring
 * buffer per slot, cancelling older commands that the new one supersedes. run() loops while the
 * static thread field is set, calling processCommands about every 55 ms. Each pass drains every
 * queue in order and drives a MIDP Player through create, realize, start, stop and close. Queue
 * changes are synchronized, while player state is changed only inside processCommands.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Animation cursor over a SpriteSheet; the static part drives audio players from per-slot
 * command queues polled by run() every 55 ms.
 */
class Animation implements Runnable {

    /**
     * Drawing position handed to drawStep with each draw; the constructor and setPosition set it.
     */
    int offsetX;
    int offsetY;
    /**
     * Transform code handed to drawStep; setTransform fills it from a 0..7 flag value and reset
     * sets it back to 0.
     */
    int transform;
    SpriteSheet sheet;
    /**
     * Index of the playing sequence in the sheet, or -1 for none; with -1 nothing is drawn or
     * advanced, getFrameCount returns -1 and isFinished returns true.
     */
    int sequence;
    int frame;
    /**
     * Milliseconds spent on the current frame; advance carries the remainder over a frame change
     * and setFrame clears it.
     */
    public int accumulatedTime;
    /**
     * Extra passes still to play after the current one: 0 means finish at the end of this pass and
     * any negative value repeats forever. setAnimation stores loops - 1, so loops 1 plays once,
     * loops 3 plays three times and loops 0 or -1 never ends.
     */
    private int loopsLeft;
    private boolean finished;
    /**
     * Milliseconds per duration unit stored in the sheet; a frame stored as 2 units lasts 110 ms.
     */
    private static int tickPeriod = 55;

    /**
     * reset runs first so every field starts from the idle state; setSheet then leaves the cursor
     * on no sequence, so a sequence must be chosen before anything is drawn.
     */
    Animation(SpriteSheet spriteSheet, int offsetX, int offsetY) {
        reset();
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        setSheet(spriteSheet);
    }

    Animation() {
        reset();
    }

    /**
     * Sets finished to true so that the next setAnimation takes effect even when it names the
     * sequence index already stored.
     */
    final void reset() {
        offsetX = 0;
        offsetY = 0;
        sequence = -1;
        frame = 0;
        sheet = null;
        transform = 0;
        accumulatedTime = 0;
        loopsLeft = 1;
        finished = true;
    }

    final void setPosition(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Passing -1 through setAnimation leaves sequence at -1, so an index chosen for the old sheet
     * is never read against the new one.
     */
    final void setSheet(SpriteSheet spriteSheet) {
        sheet = spriteSheet;
        setAnimation(-1, -1);
    }

    /**
     * Loops -1 becomes loopsLeft -2, so the sequence repeats until another is chosen.
     */
    final void playSequence(int anim) {
        setAnimation(anim, -1);
    }

    /**
     * Asking again for the sequence that is already running is ignored, so repeated calls do not
     * keep restarting it; a finished run or a different index restarts from frame 0 with a new
     * loop count.
     */
    final void setAnimation(int anim, int loops) {
        if (finished || anim != sequence) {
            sequence = anim;
            setFrame(0);
            loopsLeft = loops - 1;
            finished = false;
        }
    }

    /**
     * Folds an offset past the end back by whole sequence lengths and restarts the frame timer;
     * with no sequence it changes nothing and returns -1. With 3 frames, an offset of 7 becomes 4
     * and then 1.
     */
    final int setFrame(int offset) {
        if (sequence < 0) {
            return -1;
        }
        int frameCount = getFrameCount();
        while (offset > frameCount) {
            offset -= frameCount;
        }
        frame = offset;
        accumulatedTime = 0;
        return offset;
    }

    /**
     * Swaps the codes of the pairs 1 and 2, 4 and 5, and 6 and 7, and keeps 0 and 3 as they are;
     * any value outside 0..7 leaves transform unchanged.
     */
    final void setTransform(int flags) {
        switch (flags) {
            case 0:
                transform = 0;
                break;

            case 1:
                transform = 2;
                break;

            case 2:
                transform = 1;
                break;

            case 3:
                transform = 3;
                break;

            case 4:
                transform = 5;
                break;

            case 5:
                transform = 4;
                break;

            case 6:
                transform = 7;
                break;

            case 7:
                transform = 6;
                break;
        }
    }

    /**
     * Needs a sheet whenever sequence is 0 or more.
     */
    final int getFrameCount() {
        if (sequence >= 0) {
            return sheet.stepCount(sequence);
        } else {
            return -1;
        }
    }

    /**
     * Converts the sheet's stored duration for the current frame into milliseconds; with no
     * sequence it returns 0.
     */
    final int getFrameDuration() {
        if (sequence >= 0) {
            return sheet.getFrameDuration(sequence, frame) * tickPeriod;
        } else {
            return 0;
        }
    }

    /**
     * A sequence set to repeat forever is never reported finished, whatever the flag says; with no
     * sequence the answer is always true.
     */
    final boolean isFinished() {
        if (sequence < 0) {
            return true;
        } else if (loopsLeft < 0) {
            return false;
        } else {
            return finished;
        }
    }

    final void draw() {
        if (sequence < 0) {
            return;
        }
        sheet.drawStep(GameCanvas.graphics, sequence, frame,
                offsetX, offsetY, transform);
    }

    /**
     * Uses GameCanvas.frameTime as the elapsed time for this step.
     */
    final void update() {
        advance(GameCanvas.frameTime);
    }

    /**
     * A single call may pass several frames when the elapsed time covers more than one. With three
     * frames of 55 ms each, a call of 120 ms from the start of frame 0 moves to frame 2 with 10 ms
     * left over.
     */
    final void advance(int elapsedTime) {
        if (finished || sequence < 0) {
            return;
        }
        accumulatedTime += elapsedTime;
        int length = getFrameDuration();
        while (accumulatedTime >= length) {
            accumulatedTime -= length;
            // Reaching the last frame either ends the run, keeping the last frame shown, or wraps
            // to frame 0 and uses up one extra pass when the count is positive.
            if (frame < sheet.stepCount(sequence) - 1) {
                frame++;
            } else if (loopsLeft == 0) {
                finished = true;
                return;
            } else {
                if (loopsLeft > 0) {
                    loopsLeft--;
                }
                frame = 0;
            }
            // Each frame can have its own length, so it is read again after every step.
            length = getFrameDuration();
        }
    }

    // each command queue is a ring buffer of 7 entries
    private static int wrapIndex(int i) {
        // Folds any index into 0..6, so head + size and tail - 1 wrap around the ring; for example
        // 9 gives 2 and -1 gives 6.
        while (i >= 7) {
            i -= 7;
        }

        for (; i < 0; i += 7) {
        }

        return i;
    }
    static int sequenceCount;
    /**
     * With one slot, the loops in stopAll and processCommands only touch queue 0.
     */
    private static final int slotCount = 1;
    private static boolean soundEnabled;
    /**
     * Encoded sound bytes per sound id, read by loadPlayer through a ByteArrayInputStream;
     * soundTypes holds the value passed to GameCanvas.getContentType for the same id.
     */
    private static byte[][] soundData;
    private static int[] soundTypes;
    private static Player[] players;
    private static final int PLAYER_UNKNOWN = 0;
    /**
     * Sound id whose player each slot holds; loadPlayer reuses the player when the requested id
     * matches.
     */
    private static int[] currentSound;
    private static int[] soundPriority;
    /**
     * Per-slot state: PLAYER_UNKNOWN with no usable player, PLAYER_LOADED once realized or
     * stopped, PLAYING after start, PAUSED after a pause.
     */
    private static int[] playerState;
    /**
     * volume and loopCount record what the last start asked for.
     */
    private static int[] volume;
    private static int[] loopCount;
    /**
     * run keeps draining queues while this is non-null; setting it to null ends the loop after the
     * current sleep.
     */
    private static Thread thread;
    /**
     * All queues in one flat array of five-int entries: command, sound id, priority, volume,
     * loops.
     */
    private static int[] commandData;
    /**
     * Ring position 0..6 of the oldest queued entry for each slot; queueSize holds how many
     * entries follow from there.
     */
    private static int[] queueHead;
    private static int[] queueSize;

    /**
     * Stopping goes through the queue, so players stop on the next processCommands pass rather
     * than inside this call.
     */
    static void stopAll() {
        for (int i = 0; i < slotCount; i++) {
            queueStop(i);
        }
    }
    /**
     * Each slot spans 7 * 5 = 35 ints and each entry 5, so slot 0, entry 3 starts at 15.
     */
    private static int commandIndex(int queueIndex, int commandIndex) {
        return queueIndex * 7 * STATUS_TASK_QUEUE_ENTRY_SIZE + commandIndex * STATUS_TASK_QUEUE_ENTRY_SIZE;
    }

    /**
     * Reads one field of the head entry, the command being processed: 0 command, 1 sound id, 2
     * priority, 3 volume, 4 loops.
     */
    private static int getCommandField(int queueIndex, int field) {
        return commandData[commandIndex(queueIndex, queueHead[queueIndex]) + field];
    }

    /**
     * Synchronized with popCommand so the head and size of a queue never change halfway through an
     * update; with sound disabled the command is dropped.
     */
    private static synchronized void queueCommand(int queueIndex, int command, int soundId, int priority, int soundVolume, int loops) {
        if (soundEnabled) {
            int head = queueHead[queueIndex];
            int size = queueSize[queueIndex];
            int queueTail = wrapIndex(head + size);
            // cancel pending commands of the same kind that this one supersedes
            for (int i = 0; i < size; i++) {
                // i = 0 is the newest entry, so the walk goes from newest to oldest.
                int j = wrapIndex(queueTail - i - 1);
                j = commandIndex(queueIndex, j);
                // A queued START or LOAD cancels older ones only when their priority is at least the
                // new one, so a smaller priority supersedes; other commands cancel every older
                // command of the same kind.
                if (commandData[j + 0] == command && (command != START && command != LOAD || commandData[j + 2] >= priority)) {
                    // A cancelled entry keeps its place in the ring; processCommands matches no
                    // case for it and just pops it.
                    commandData[j + 0] = NO_TASK;
                }
            }

            // The new entry goes at the tail, just after the newest.
            int k = commandIndex(queueIndex, queueTail);
            commandData[k + 0] = command;
            commandData[k + 1] = soundId;
            commandData[k + 2] = priority;
            commandData[k + 3] = soundVolume;
            commandData[k + 4] = loops;
            queueSize[queueIndex]++;
        }
    }

    /**
     * Commands that need no sound data fill the other four fields with -1.
     */
    private static void queueSimpleCommand(int queueIndex, int command) {
        queueCommand(queueIndex, command, SLOT_UNKNOWN, SLOT_UNKNOWN, SLOT_UNKNOWN, SLOT_UNKNOWN);
    }

    private static synchronized void popCommand(int queueIndex) {
        queueHead[queueIndex] = wrapIndex(queueHead[queueIndex] + 1);
        queueSize[queueIndex]--;
    }

    /**
     * Drops the bytes of one sound so the memory can be reclaimed; negative ids and disabled sound
     * are ignored.
     */
    static void releaseSound(int sound_id) throws Exception {
        if (!soundEnabled) {
            return;
        }
        if (sound_id < 0) {
            return;
        }
        soundData[sound_id] = null;
        GameCanvas.collectGarbage();
    }

    static final void queueStop(int queueIndex) {
        queueSimpleCommand(queueIndex, STOP);
    }

    /**
     * Reuses the slot's player when it already holds the same sound and its state is known;
     * otherwise it closes the old player, builds a new one from the stored bytes and realizes it.
     * Exceptions from creating or realizing reach processCommands, which drops the command.
     */
    private static void loadPlayer(int queueIndex) throws Exception {
        int sound_id = getCommandField(queueIndex, 1);
        int priority = getCommandField(queueIndex, 2);
        // A playing slot keeps its player while its recorded priority is below the requested
        // priority, so such a command is dropped.
        if (playerState[queueIndex] == PLAYING && soundPriority[queueIndex] < priority) {
            return;
        } else if (currentSound[queueIndex] != sound_id || playerState[queueIndex] == PLAYER_UNKNOWN) {
            releasePlayer(queueIndex);
            players[queueIndex] = Manager.createPlayer(new ByteArrayInputStream(soundData[sound_id]),
                    GameCanvas.getContentType(soundTypes[sound_id]));
            // On null, the state stays PLAYER_UNKNOWN from releasePlayer, so the next request
            // builds a player again.
            if (players[queueIndex] == null) {
                return;
            }
            players[queueIndex].realize();
            playerState[queueIndex] = PLAYER_LOADED;
            currentSound[queueIndex] = sound_id;
        }
    }

    /**
     * Loads first, so a START alone is enough to play a sound. If loadPlayer kept a playing or
     * paused player, the state is not PLAYER_LOADED and this returns: a START for the sound
     * already playing does not restart it, while a different sound with a priority value equal to
     * or below the playing one replaces it.
     */
    private static void startPlayer(int queueIndex) throws Exception {
        loadPlayer(queueIndex);
        if (playerState[queueIndex] != PLAYER_LOADED || players[queueIndex] == null) {
            return;
        }
        int sound_id = getCommandField(queueIndex, 1);
        int priority = getCommandField(queueIndex, 2);
        int loops = getCommandField(queueIndex, 4);
        int volume_num = getCommandField(queueIndex, 3);
        // Loops 0 maps to -1, which the Player API treats as repeating indefinitely; other values
        // are passed on as a play count.
        if (loops == 0) {
            players[queueIndex].setLoopCount(-1);
        } else {
            players[queueIndex].setLoopCount(loops);
        }
        // Rewinds so a reused player starts from the beginning rather than where it last stopped.
        players[queueIndex].setMediaTime(0L);
        players[queueIndex].start();
        playerState[queueIndex] = PLAYING;
        volume[queueIndex] = volume_num;
        loopCount[queueIndex] = loops;
        soundPriority[queueIndex] = priority;
        currentSound[queueIndex] = sound_id;
    }

    /**
     * Marks the slot loaded so a later START can reuse the realized player.
     */
    private static void stopPlayback(int queueIndex) throws Exception {
        if (players[queueIndex] == null) {
            return;
        }
        players[queueIndex].stop();
        playerState[queueIndex] = PLAYER_LOADED;
    }

    /**
     * The state becomes PLAYER_UNKNOWN even with no player, so the next load always builds a new
     * one.
     */
    private static void releasePlayer(int queueIndex) throws Exception {
        if (!soundEnabled) {
            return;
        }
        if (players[queueIndex] != null) {
            players[queueIndex].stop();
            players[queueIndex].close();
            players[queueIndex] = null;
            GameCanvas.collectGarbage();
        }
        playerState[queueIndex] = PLAYER_UNKNOWN;
    }

    /**
     * Only a playing slot can pause; PAUSED differs from PLAYER_LOADED, so a START for the same
     * sound is ignored until RESUME.
     */
    private static void pausePlayback(int queueIndex) throws Exception {
        if (playerState[queueIndex] != PLAYING) {
            return;
        }
        if (players[queueIndex] == null) {
            return;
        }
        players[queueIndex].stop();
        playerState[queueIndex] = PAUSED;
    }

    /**
     * Player.start after stop continues from the current media time, so resuming does not rewind.
     */
    private static void resumePlayback(int queueIndex) throws Exception {
        if (playerState[queueIndex] != PAUSED) {
            return;
        }
        if (players[queueIndex] == null) {
            return;
        }
        players[queueIndex].start();
        playerState[queueIndex] = PLAYING;
    }

    /**
     * Before draining, a slot marked playing is checked against its player; if the sound has ended
     * on its own, the slot becomes PLAYER_LOADED so new commands are not blocked by a stale
     * priority. This check only runs when the slot has queued commands.
     */
    private static void processCommands() {
        if (!soundEnabled) {
            return;
        }
        for (int i = 0; i < slotCount; i++) {
            if (queueSize[i] > 0 && playerState[i] == PLAYING) {
                boolean playing = false;
                try {
                    playing = isPlaying(i);
                } catch (Exception exception) {
                    playing = false;
                }
                if (!playing) {
                    playerState[i] = PLAYER_LOADED;
                }
            }
            // Drains every queued command in one pass, including ones added meanwhile. Each
            // command is popped even when it throws, so one failing command cannot jam the queue.
            while (queueSize[i] > 0) {
                try {
                    switch (getCommandField(i, 0)) {
                        case LOAD:
                            loadPlayer(i);
                            break;

                        case RELEASE:
                            releasePlayer(i);
                            break;

                        case START:
                            startPlayer(i);
                            break;

                        case STOP:
                            stopPlayback(i);
                            break;

                        case PAUSE:
                            pausePlayback(i);
                            break;

                        case RESUME:
                            resumePlayback(i);
                            break;
                    }
                } catch (Exception exception1) {
                }
                popCommand(i);
            }
        }

    }
    /**
     * Ints per queue entry; a slot's ring therefore takes 35 ints.
     */
    private static final int STATUS_TASK_QUEUE_ENTRY_SIZE = 5;
    /**
     * Marks an entry cancelled by a newer command of the same kind.
     */
    private static final int NO_TASK = 0;
    private static final int LOAD = 1; //Load a sound to a player.
    private static final int RELEASE = 2; //Release a player.
    private static final int START = 3; //Start playing the sound in the player.
    private static final int STOP = 4; //Stop playing the sound in the player.
    private static final int PAUSE = 5; //Pause playing the sound in the player.
    private static final int RESUME = 6; //Resume playing the sound.

    /**
     * Filler for command fields that carry no value.
     */
    private static final int SLOT_UNKNOWN = -1;

    /**
     * Player states; PLAYER_UNKNOWN = 0 is defined with the slot fields.
     */
    private static final int PLAYER_LOADED = 1;
    private static final int PLAYING = 2;
    private static final int PAUSED = 3;

    /**
     * Drain loop for the sound thread: one processCommands pass, then a 55 ms sleep; an
     * interrupted sleep just starts the next pass.
     */
    public void run() {
        while (thread != null) {
            processCommands();
            try {
                Thread.sleep(55);
            } catch (Exception exception) {
            }
        }
    }

    /**
     * True only when sound is on, the slot has a player and that player reports Player.STARTED.
     */
    protected static boolean isPlaying(int index) throws Exception {
        if (!soundEnabled) {
            return false;
        }
        if (players[index] == null) {
            return false;
        }
        if (players[index].getState() != Player.STARTED) {
            return false;
        } else {
            return true;
        }
    }
}
