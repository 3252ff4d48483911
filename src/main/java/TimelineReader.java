/**
 * Decodes a binary timeline once, in the constructor, into per-object tracks, per-track key frames
 * and one shared buffer of decoded command words, then plays it back. Each update call advances a
 * millisecond clock and, for every track, runs the commands of the next key frame whose time has
 * come against the GameState object the track targets. Pose commands of a track are linked during
 * parsing, so when one runs the object can also be given its next pose and the time until it. The
 * frozen flag, set by a slot-change command, stops the clock; objectDone marks timeline objects
 * whose tracks have all played.
 */
public final class TimelineReader {
    /**
     * Milliseconds of timeline played; compared with key frame times, which are stored in 50 ms
     * units.
     */
    private int elapsedTime;
    /**
     * While true, update does not advance elapsedTime; command 105 sets it and the constructor
     * clears it.
     */
    static boolean frozen = false;
    /**
     * Decoded commands for all key frames in read order, each an opcode followed by its operands
     * as ints; grows in steps of 20 while parsing and is trimmed to size at the end.
     */
    private int[] commands = new int[20];
    private int commandCount;
    /**
     * During parsing, the index of the last pose command (21 or 41) in the current track, so the
     * next one can be linked to it: -1 before the first one, -2 when the track's flags turn
     * linking off.
     */
    private int pendingIndex;
    /**
     * Time in milliseconds of the key frame being parsed; pose commands copy it as their last
     * operand.
     */
    private static int keyFrameTime;
    /**
     * Per timeline object, set once every one of its tracks has run its last key frame; static, so
     * each new reader replaces the array.
     */
    static boolean[] objectDone;
    /**
     * Per object, four shorts per track: type, flags, target object index and the offset of the
     * last key frame run (-3 before any).
     */
    short[][] keyTracks;
    /**
     * Per object and track, three shorts per key frame: time in 50 ms units, number of commands
     * and index of its first command in commands.
     */
    short[][][] keyFrames;

    private byte[] data;
    private int readPos;

    /**
     * Returns the byte sign-extended, -128 to 127.
     */
    private final int readByte() {
        return data[readPos++];
    }

    /**
     * Little-endian: the low byte is masked to 0..255 and the high byte keeps its sign, so bytes
     * 0x34, 0x12 give 0x1234 and bytes 0xFF, 0xFF give -1.
     */
    private final int readShort() {
        return ((data[readPos++] << 24) >>> 24) +
                (data[readPos++] << 8);
    }

    /**
     * Little-endian 32-bit value; the lower three bytes are masked and the top byte supplies the
     * sign.
     */
    private final int readInt() {
        return ((data[readPos++] << 24) >>> 24) +
                (((data[readPos++] << 24) >>> 24) << 8) +
                (((data[readPos++] << 24) >>> 24) << 16) +
                (data[readPos++] << 24);
    }

    /**
     * Type 2 names its target by object id, looked up in GameState.objects, leaving -1 when no
     * object matches; type 3 gives the index directly; types 0 and 1 have no target and read
     * nothing more. pendingIndex is reset here, so pose links never cross tracks.
     */
    private final void readTrackHeader(int objectIndex, int trackOffset) {
        short[] trackData = keyTracks[objectIndex];

        int trackType = readByte();
        trackData[trackOffset + 1] = (short) readByte();

        switch (trackType) {
            case 2:
                trackData[trackOffset + 2] = -1;
                int objectId = readShort();
                for (int j = 0; j < GameState.objectCount; j++) {
                    if (GameState.objects[j].id == objectId) {
                        trackData[trackOffset + 2] = (short) j;
                        break;
                    }
                }
                break;
            case 3:
                trackData[trackOffset + 2] = (short) readShort();
                break;
            case 0:
            case 1:
                trackData[trackOffset + 2] = -1;
                break;
        }

        // Bit 0 of the flags turns on linking of pose commands for this track.
        if ((trackData[trackOffset + 1] & 1) == 1) {
            pendingIndex = -1;
        } else {
            pendingIndex = -2;
        }
        keyTracks[objectIndex][trackOffset + 0] = (short) trackType;
        // -3 makes update's first lookup, 3 + pointer, land on key frame 0.
        keyTracks[objectIndex][trackOffset + 3] = -3;
    }

    private final void readKeyFrame(int objectIndex, int trackIndex, int keyFrameOffset) {
        short[] frameData = keyFrames[objectIndex][trackIndex];
        // Key frame times are stored in units of 50; a stored 4 means 200. The key frame keeps
        // the stored units, so times past 32767 ms do not wrap.
        keyFrameTime = readShort() * 50;
        frameData[keyFrameOffset + 0] = (short) (keyFrameTime / 50);
        frameData[keyFrameOffset + 1] = (short) readByte();
        // Records where this key frame's commands will start, since they are appended right after
        // it is read.
        frameData[keyFrameOffset + 2] = (short) commandCount;
    }

    /**
     * When full, grows by 20 ints and copies the old contents before appending.
     */
    private final void appendCommand(int command) {
        if (commandCount == commands.length) {
            int[] newBuffer = new int[commands.length + 20];
            System.arraycopy(commands, 0, newBuffer, 0, commands.length);
            commands = newBuffer;
        }
        commands[commandCount++] = command;
    }

    private final void patchCommand(int commandIndex, int value) {
        commands[commandIndex] = value;
    }

    /**
     * Drops the spare capacity after parsing, leaving commands exactly commandCount long.
     */
    private final void trimCommands() {
        if (commandCount < commands.length) {
            int[] trimmed = new int[commandCount];
            System.arraycopy(commands, 0, trimmed, 0, commandCount);
            commands = trimmed;
        }
    }

    /**
     * Appends the opcode, then its operands with a fixed count and width per opcode: one short for
     * 101, 103, 104 and 108; two for 102; four for 106 and 109; six for 105; five bytes for 110;
     * one int for 23, 24, 43 and 44; one byte for 22 and 42; none for 107. executeCommands must
     * step over the same counts.
     */
    private final void readCommand() {
        int opCode = readByte();
        int commandIndex = commandCount;
        appendCommand(opCode);
        switch (opCode) {
            case 101:
                appendCommand(readShort());
                return;

            case 102:
                appendCommand(readShort());
                appendCommand(readShort());
                return;

            // Pose commands store four operands: two shorts, a link to the next pose command (-1
            // until patched) and the key frame time in milliseconds.
            case 41:
            case 21:
                appendCommand(readShort());
                appendCommand(readShort());
                appendCommand(-1);
                appendCommand(keyFrameTime);
                // link the previous position command of this track to this one
                if (pendingIndex != -2) {
                    if (pendingIndex != -1) {
                        patchCommand(pendingIndex + 3, commandIndex);
                    }
                    pendingIndex = commandIndex;
                }
                return;

            case 103:
                appendCommand(readShort());
                return;

            case 104:
                appendCommand(readShort());
                return;

            case 44:
            case 24:
                appendCommand(readInt());
                return;

            case 43:
            case 23:
                appendCommand(readInt());
                return;

            case 42:
            case 22:
                appendCommand(readByte());
                return;

            case 105:
                appendCommand(readShort());
                appendCommand(readShort());
                appendCommand(readShort());
                appendCommand(readShort());
                appendCommand(readShort());
                appendCommand(readShort());
                return;

            case 106:
                appendCommand(readShort());
                appendCommand(readShort());
                appendCommand(readShort());
                appendCommand(readShort());
                return;

            case 107:
                return;

            case 108:
                appendCommand(readShort());
                return;

            case 109:
                appendCommand(readShort());
                appendCommand(readShort());
                appendCommand(readShort());
                appendCommand(readShort());
                return;

            case 110:
                appendCommand(readByte());
                appendCommand(readByte());
                appendCommand(readByte());
                appendCommand(readByte());
                appendCommand(readByte());
                return;

        }
        new StringBuffer().append("ReadKeyFrameCommand: unrecognized command id: ").append(opCode);
    }

    /**
     * Layout: an object count byte; per object, a short that is read and skipped and a track count
     * byte; then, per track, a header, a key frame count short and each key frame followed by its
     * commands. GameState.objects must be ready, since type 2 tracks look up object ids.
     */
    TimelineReader(byte[] timeLineData) {
        data = timeLineData;
        readPos = 0;
        int objectCount = readByte();
        keyTracks = new short[objectCount][];
        keyFrames = new short[objectCount][][];
        objectDone = new boolean[objectCount];
        for (int objectIndex = 0; objectIndex < objectCount; objectIndex++) {
            readShort();
            int trackCount = readByte();
            keyTracks[objectIndex] = new short[trackCount * 4];
            keyFrames[objectIndex] = new short[trackCount][];
            int trackOffset = 0;
            for (int trackStep = 0; trackStep < trackCount; trackStep++) {
                readTrackHeader(objectIndex, trackOffset);
                int keyFrameCount = readShort();
                keyFrames[objectIndex][trackStep] = new short[keyFrameCount * 3];
                int keyFrameOffset = 0;
                for (int keyFrameStep = 0; keyFrameStep < keyFrameCount; keyFrameStep++) {
                    readKeyFrame(objectIndex, trackStep, keyFrameOffset);
                    short frameCommands = keyFrames[objectIndex][trackStep][keyFrameOffset + 1];
                    for (int repeat = 0; repeat < frameCommands; repeat++) {
                        readCommand();
                    }
                    keyFrameOffset += 3;
                }
                trackOffset += 4;
            }


        }
        // Parsing is over: the buffer is trimmed, the byte data dropped and the clock unfrozen.
        trimCommands();
        data = null;
        readPos = 0;
        frozen = false;
    }

    /**
     * Runs count commands from position on the object at objectIndex, which is the track's target
     * index. Position must step over exactly the operands readCommand stored, or the next opcode
     * would be read from an operand.
     */
    private final void executeCommands(int objectIndex, int position, int count) {
        for (int execIndex = 0; execIndex < count; execIndex++) {
            int opCode = commands[position++];

            // Opcodes under 100 are object thread commands; only 21 to 24 act here.
            if (opCode < 100) {
                switch (opCode) {
                    case 21:

                        int stateIndex = commands[position++];
                        int poseIndex = commands[position++];
                        GameState.objects[objectIndex].setPose(stateIndex, poseIndex);
                        // The linked pose command is read directly: skip its opcode, read its two
                        // shorts, skip its link and read its time. The delay is how far that time
                        // lies ahead; with the linked key frame at 600 ms and elapsedTime 450, the
                        // delay is 150.
                        int nextCommand = commands[position++];
                        if (nextCommand != -1) {
                            nextCommand++;
                            int nextStateIndex = commands[nextCommand++];
                            int nextPoseIndex = commands[nextCommand++];
                            nextCommand++;
                            int delay = commands[nextCommand] - elapsedTime;
                            GameState.objects[objectIndex].setNextPose(nextStateIndex, nextPoseIndex, delay);
                        }
                        // Skips this command's own time operand.
                        position++;
                        break;

                    case 22:

                        int stateValue = commands[position++];
                        GameState.objects[objectIndex].setState(stateValue);
                        break;

                    case 23:
                        int posX = commands[position++];
                        GameState.objects[objectIndex].setPosX(posX);
                        break;

                    case 24:
                        int posY = commands[position++];
                        GameState.objects[objectIndex].setPosY(posY);
                        break;

                    // Commands 41 to 44 are not run here, but their stored operands are skipped
                    case 41:
                        position += 3;
                    case 42:
                    case 43:
                    case 44:
                        position++;
                    default:
                        new StringBuffer().append("WARNING: only object thread commands are supported at this time! Command ID: ").append(opCode).append(", obj ID: ").append(objectIndex);
                        break;
                }
                continue;
            }

            switch (opCode) {
                case 101:
                    position++;
                    break;

                case 102:
                    int payloadAOffset = commands[position++];
                    int payloadBOffset = commands[position++];
                    GameState.objects[objectIndex].setPayload(payloadAOffset, payloadBOffset);
                    break;

                case 108:
                    int drawType = commands[position++];
                    GameState.objects[objectIndex].setDrawType(drawType);
                    break;

                case 103:
                    int depthIndex = commands[position++];
                    GameState.objects[objectIndex].setDepth(depthIndex);
                    break;

                case 104:
                    int frameIndex = commands[position++];
                    GameState.objects[objectIndex].setFrame(frameIndex);
                    break;

                case 105:
                    int nextSlotState = commands[position++];
                    int nextSlotPoseSId = commands[position++];
                    int nextSlotPriority = commands[position++];
                    int nextSlotNextSlotState = commands[position++];
                    int nextSlotNextSlotPoseSId = commands[position++];
                    int nextSlotSyncIndex = commands[position++];
                    // clear the first value of every 7-value render slot entry
                    for (int cullIndex = 0; cullIndex < SceneLayer.renderSlots.length; cullIndex += 7) {
                        SceneLayer.renderSlots[cullIndex] = -1;
                    }

                    GameState.objects[objectIndex].setNextSlot(nextSlotState, nextSlotPoseSId, nextSlotPriority, nextSlotNextSlotState, nextSlotNextSlotPoseSId, nextSlotSyncIndex);
                    // Stops the clock: update adds no time until the flag is cleared.
                    frozen = true;
                    break;

                case 106:
                    int objectSlotIndex = commands[position++];
                    int relocatedObjectSlotIndex = commands[position++];
                    int slotX = commands[position++];
                    int slotY = commands[position++];
                    GameState.objects[objectIndex].relocateSlot(objectSlotIndex, relocatedObjectSlotIndex, slotX, slotY);
                    break;

                case 107:
                    GameState.objects[objectIndex].reset();
                    break;

                case 109:
                    int rectX = commands[position++];
                    int rectY = commands[position++];
                    int rectWidth = commands[position++];
                    int rectHeight = commands[position++];
                    SceneLayer.setViewRect(rectX, rectY, rectWidth, rectHeight);
                    break;

                case 110:
                    int instanceIndex = commands[position++];
                    int templateIndex = commands[position++];
                    int logicId = commands[position++];
                    int screenX = commands[position++];
                    int screenY = commands[position++];
                    // The template is taken from GameState.templates by the stored index; the
                    // instance index, logic id and screen position are passed on as read.
                    GameState.spawnObject(instanceIndex, GameState.templates[templateIndex], logicId, screenX, screenY);

                    break;

                default:
                    new StringBuffer().append("WARNING: Oops, invalid custom command! Command ID: ").append(opCode).append(", obj ID: ").append(objectIndex);
                    break;
            }

        }

    }

    /**
     * Per track, runs at most one key frame per call: the one after the last run, once its time is
     * reached. Overdue key frames run on the following calls, one each. A track counts as done
     * once its pointer passes the last key frame, which is seen on the call after that key frame
     * ran.
     */
    final void update(int delta) {
        if (!frozen) {
            // The clock stands still while a slot change marked the timeline frozen.
            this.elapsedTime += delta;
        }
        int objectCount = keyTracks.length;
        for (int objectIndex = 0; objectIndex < objectCount; objectIndex++) {
            int completedTracks = 0;
            short[] trackData = keyTracks[objectIndex];
            int trackCount = keyFrames[objectIndex].length;
            int trackOffset = 0;
            for (int trackStep = 0; trackStep < trackCount; trackStep++) {
                int keyFramePointer = 3 + trackData[trackOffset + 3];
                short[] keyFrameData = keyFrames[objectIndex][trackStep];
                if (keyFramePointer >= keyFrameData.length) {
                    completedTracks++;
                    trackOffset += 4;
                    continue;
                }

                short timelineObjectId = trackData[trackOffset + 2];
                // A stored 12 is due once elapsedTime reaches 600.
                if (keyFrameData[keyFramePointer + 0] * 50 <= this.elapsedTime) {
                    executeCommands(timelineObjectId, keyFrameData[keyFramePointer + 2], keyFrameData[keyFramePointer + 1]);
                    trackData[trackOffset + 3] = (short) keyFramePointer;
                }
                trackOffset += 4;
            }
            // objectDone is set here but never cleared; only a new reader's fresh array starts it
            // over as false.
            if (completedTracks == trackCount) {
                objectDone[objectIndex] = true;
            }
        }
        // Objects are updated once per call, after every track has applied its commands.
        GameState.updateObjects();
    }

    /**
     * Paints back to front: a fill of the 240 by 320 area in color 0, the background image, the
     * current animation and the overlay last, so later layers cover earlier ones.
     */
    static void drawFrame() {
        GameCanvas.setColor(0);
        GameCanvas.fillRect(0, 0, 240, 320);
        GameCanvas.graphics.drawImage(GameState.backgroundImage, 0, 0, 0);
        GameState.animations[GameState.animationIndex].draw(GameCanvas.graphics, 0, 0, 22, 0);
        GameState.drawOverlay();
    }

}
