/**
 * Parses a packed byte script into tracks made of blocks of timed keyframes, then replays them
 * against GameWorld objects as time advances. The constructor reads tracks, block headers,
 * keyframes and commands in that order, storing every command's id and arguments in one flat int
 * array that the keyframes point into. advanceTime adds the elapsed time and, for each block, runs
 * the next keyframe once its start time is reached, with executeCommands calling object methods
 * such as placeAt and moveTo. The static frozen, finished and keyFrameTime fields are shared by
 * all instances, and each new loader replaces finished.
 */
public final class AnimationLoader
{
  private int time;

  /**
   * Command ids, each followed by its arguments; the array grows by 20 while parsing and is
   * trimmed afterwards.
   */
  private int[] commands = new int[20];
  private int commandCount;
  /**
   * Position of the previous move command in the current block: -1 when chaining starts fresh, or
   * -2 when the block does not chain moves.
   */
  private int lastMove;

  /**
   * Start time of the keyframe being parsed, which is the stored value times 50; it is copied into
   * move commands.
   */
  private static int keyFrameTime;

  /**
   * When true, advanceTime stops adding time but still runs keyframes that are due; command 105
   * sets it and the constructor clears it.
   */
  static boolean frozen;

  static boolean[] finished;
  /**
   * Four shorts per block: type, flags, target object index, and the offset of the last keyframe
   * run, which starts at -3 so that the first one is at 0.
   */
  short[][] tracks;
  /**
   * Three shorts per keyframe: start time in steps of 50, command count, and the index of its
   * first command.
   */
  short[][][] keyFrames;
  private byte[] data;
  private int readPos;

  private final int readByte()
  {
    // Returns the byte as signed, so counts read with it only reach 127.
    return this.data[(this.readPos++)];
  }

  private final int readShort()
  {
    // Reads 16 bits little-endian: the low byte is masked to unsigned and the high byte keeps its
    // sign, so bytes 0x34 0x12 give 4660 and 0xFF 0xFF give -1.
    int i = (this.data[this.readPos] << 24 >>> 24) + (this.data[(this.readPos + 1)] << 8);

    this.readPos += 2;
    return i;
  }

  private final int readInt()
  {
    // Reads 32 bits little-endian; only the top byte carries the sign, and the other three are
    // masked to 0–255.
    int i = (this.data[this.readPos] << 24 >>> 24) + 
      ((this.data[(this.readPos + 1)] << 24 >>> 24) << 8) + 
      ((this.data[(this.readPos + 2)] << 24 >>> 24) << 16) + 
      (this.data[(this.readPos + 3)] << 24);

    this.readPos += 4;
    return i;
  }

  /**
   * Reads the type and flags, then the target. Type 2 looks up the object whose id matches the
   * stored short and keeps its array index, or -1 if none matches; type 3 keeps the short as it
   * is; types 0 and 1 use -1. Flag bit 0 decides whether this block's move commands are chained.
   */
  private final void readTrackHeader(int trackID, int blockOffset)
  {
    short[] trackInfo = this.tracks[trackID];

    int trackType = readByte();
    trackInfo[(blockOffset + 1)] = (short)readByte();

    if (trackType == 0)
    {
      trackInfo[(blockOffset + 2)] = -1;
    }
    else if (trackType == 2)
    {
      trackInfo[(blockOffset + 2)] = -1;

      int objectID = readShort();

      for (int i = 0; i < GameWorld.objectCount; i++)
      {
        if (GameWorld.objects[i].id != objectID) {
          continue;
        }
        trackInfo[(blockOffset + 2)] = (short)i;
        break;
      }

    }
    else if (trackType == 3)
    {
      trackInfo[(blockOffset + 2)] = (short)readShort();
    }
    else if (trackType == 1)
    {
      trackInfo[(blockOffset + 2)] = -1;
    }

    if ((trackInfo[(blockOffset + 1)] & 0x1) == 1)
    {
      this.lastMove = -1;
    }
    else
    {
      this.lastMove = -2;
    }

    this.tracks[trackID][(blockOffset + 0)] = (short)trackType;
    // -3 marks that no keyframe has run yet, because advanceTime looks at this offset plus 3.
    this.tracks[trackID][(blockOffset + 3)] = -3;
  }

  private final void readKeyFrame(int trackID, int block, int keyFrameOffset)
  {
    short[] keyFrameData = this.keyFrames[trackID][block];

    // For example, a stored 20 gives keyFrameTime 1000, and 20 is kept in the keyframe.
    keyFrameTime = (readShort() * 50);
    keyFrameData[(keyFrameOffset + 0)] = (short)(keyFrameTime / 50);
    keyFrameData[(keyFrameOffset + 1)] = (short)readByte();
    // This keyframe's commands are appended next, so the current count is the index of its first
    // command.
    keyFrameData[(keyFrameOffset + 2)] = (short)this.commandCount;
  }

  private final void addCommand(int command)
  {
    if (this.commandCount == this.commands.length)
    {
      int[] tmp = new int[this.commands.length + 20];
      System.arraycopy(this.commands, 0, tmp, 0, this.commands.length);
      this.commands = tmp;
    }

    this.commands[(this.commandCount++)] = command;
  }

  private final void setCommand(int position, int command)
  {
    this.commands[position] = command;
  }

  /**
   * Shrinks the array to the parsed length, so it must run after every command has been added.
   */
  private final void trimCommands()
  {
    if (this.commandCount < this.commands.length)
    {
      int[] tmp = new int[this.commandCount];
      System.arraycopy(this.commands, 0, tmp, 0, this.commandCount);
      this.commands = tmp;
    }
  }

  /**
   * The number of arguments depends on the id, and must match what executeCommands reads back, or
   * every later command would be misread.
   */
  private final void readCommand()
  {
    int commandID = readByte();
    int position = this.commandCount;

    addCommand(commandID);

    switch (commandID)
    {
    case 21:
      addCommand(readShort());
      addCommand(readShort());

      // Placeholder for the index of the next move, filled in when the block's next move command
      // is parsed.
      addCommand(-1);

      addCommand(keyFrameTime);

      // Sets the previous move's next-move field (its id is at lastMove, so the field is at +3) to
      // this command, chaining the block's moves in file order.
      if (this.lastMove == -2)
        break;
      if (this.lastMove != -1)
      {
        setCommand(this.lastMove + 3, position);
      }

      this.lastMove = position;

      break;
    case 41:
      addCommand(readShort());
      addCommand(readShort());

      addCommand(-1);

      addCommand(keyFrameTime);

      if (this.lastMove == -2)
        break;
      if (this.lastMove != -1)
      {
        setCommand(this.lastMove + 3, position);
      }

      this.lastMove = position;

      break;
    case 22:
      addCommand(readByte());
      break;
    case 42:
      addCommand(readByte());
      break;
    case 23:
      addCommand(readInt());
      break;
    case 43:
      addCommand(readInt());
      break;
    case 24:
      addCommand(readInt());
      break;
    case 44:
      addCommand(readInt());
      break;
    case 101:
      addCommand(readShort());
      break;
    case 102:
      addCommand(readShort());
      addCommand(readShort());
      break;
    case 103:
      addCommand(readShort());
      break;
    case 104:
      addCommand(readShort());
      break;
    case 105:
      addCommand(readShort());
      addCommand(readShort());
      addCommand(readShort());
      addCommand(readShort());
      addCommand(readShort());
      addCommand(readShort());
      break;
    case 106:
      addCommand(readShort());
      addCommand(readShort());
      addCommand(readShort());
      addCommand(readShort());
      break;
    case 107:
      break;
    case 108:
      addCommand(readShort());
      break;
    case 109:
      addCommand(readShort());
      addCommand(readShort());
      addCommand(readShort());
      addCommand(readShort());
      break;
    case 110:
      addCommand(readByte());
      addCommand(readByte());
      addCommand(readByte());
      addCommand(readByte());
      addCommand(readByte());
      break;
    default:
      new StringBuffer().append("ReadKeyFrameCommand: unrecognized command id: ").append(commandID); }
  }

  /**
   * Parses the whole script at once and then drops the byte array, keeping only tracks, keyFrames
   * and commands.
   */
  AnimationLoader(byte[] bytes)
  {
    this.data = bytes;
    this.readPos = 0;

    int trackCount = readByte();
    this.tracks = new short[trackCount][];
    this.keyFrames = new short[trackCount][][];
    finished = new boolean[trackCount];

    for (int track = 0; track < trackCount; track++)
    {
      // The short at the start of each track is read and discarded.
      readShort();
      int blockCount = readByte();

      this.tracks[track] = new short[blockCount * 4];
      this.keyFrames[track] = new short[blockCount][];

      int blockOffset = 0;

      for (int block = 0; block < blockCount; block++)
      {
        readTrackHeader(track, blockOffset);

        int keyFrameCount = readShort();

        this.keyFrames[track][block] = new short[keyFrameCount * 3];

        int keyFrameOffset = 0;

        for (int keyFrame = 0; keyFrame < keyFrameCount; keyFrame++)
        {
          readKeyFrame(track, block, keyFrameOffset);

          // readKeyFrame stored how many commands follow this keyframe.
          short frameCommands = this.keyFrames[track][block][(keyFrameOffset + 1)];

          for (int c = 0; c < frameCommands; c++)
          {
            readCommand();
          }

          keyFrameOffset += 3;
        }

        blockOffset += 4;
      }
    }

    trimCommands();

    this.data = null;
    this.readPos = 0;

    frozen = false;
  }

  /**
   * Runs cmdCount commands starting at position, stepping past each command's arguments so the
   * next id is read at the right place. Ids below 100 are object commands, and 100 and above are
   * custom ones.
   */
  private final void executeCommands(int objectID, int position, int cmdCount)
  {
    for (int i = 0; i < cmdCount; i++)
    {
      int command = this.commands[(position++)];

      if (command < 100)
      {
        int x = 0;
        int y = 0;

        int nextMove = 0;
        int delay = 0;

        switch (command)
        {
        case 21:
          x = this.commands[(position++)];
          y = this.commands[(position++)];

          GameWorld.objects[objectID].placeAt(x, y);

          // index of the next move command of this track, or -1
          nextMove = this.commands[(position++)];

          if (nextMove != -1)
          {
            nextMove++;
            x = this.commands[(nextMove++)];
            y = this.commands[(nextMove++)];

            nextMove++;
            delay = this.commands[nextMove];
            // For example, if the next move holds x 200, y 50 and time 1500 while time is 1000,
            // the object is told to move to 200,50 over 500.
            delay -= this.time;

            GameWorld.objects[objectID].moveTo(x, y, delay);
          }

          // Skips the stored keyframe time of this move.
          position++;

          break;
        case 22:
          x = this.commands[(position++)];
          GameWorld.objects[objectID].setAction(x);

          break;
        case 23:
          x = this.commands[(position++)];
          GameWorld.objects[objectID].setFlags(x);

          break;
        case 24:
          x = this.commands[(position++)];
          GameWorld.objects[objectID].setState(x);

          break;
        // commands 41 to 44 are not run here, but their stored arguments are skipped
        case 41:
          // Command 41 stores four arguments and falls through to skip the last one, while 42 to
          // 44 store one each; none of them calls the object.
          position += 3;
        case 42:
        case 43:
        case 44:
          position++;
        default:
          new StringBuffer()
            .append("WARNING: only object thread commands are supported at this time! Command ID: ")
            .append(command)
            .append(", obj ID: ")
            .append(objectID);
        }continue;
      }

      int x = 0;
      int y = 0;
      int width = 0;
      int height = 0;
      int count = 0;

      switch (command)
      {
      case 101:
        position++;
        break;
      case 102:
        count = this.commands[(position++)];
        int loopCount = this.commands[(position++)];
        GameWorld.objects[objectID].playAnimation(count, loopCount);
        break;
      case 103:
        count = this.commands[(position++)];
        GameWorld.objects[objectID].setLayer(count);
        break;
      case 104:
        count = this.commands[(position++)];
        GameWorld.objects[objectID].setDirection(count);
        break;
      case 105:
        x = this.commands[(position++)];
        y = this.commands[(position++)];
        width = this.commands[(position++)];
        height = this.commands[(position++)];
        count = this.commands[(position++)];
        int count2 = this.commands[(position++)];

        // Clears every trigger by marking the first int of each 7-int record as -1 before the
        // scene starts.
        for (int index = 0; index < TileMap.triggers.length; index += 7)
        {
          TileMap.triggers[(index + 0)] = -1;
        }

        GameWorld.objects[objectID].startScene(x, y, width, height, count, count2);

        // Stops advanceTime adding time until a new loader is constructed.
        frozen = true;

        break;
      case 106:
        x = this.commands[(position++)];
        y = this.commands[(position++)];
        width = this.commands[(position++)];
        height = this.commands[(position++)];
        GameWorld.objects[objectID].setBounds(x, y, width, height);
        break;
      case 107:
        GameWorld.objects[objectID].halt();
        break;
      case 108:
        count = this.commands[(position++)];
        GameWorld.objects[objectID].setMode(count);
        break;
      case 109:
        x = this.commands[(position++)];
        y = this.commands[(position++)];
        width = this.commands[(position++)];
        height = this.commands[(position++)];
        TileMap.setView(x, y, width, height);
        break;
      case 110:
        x = this.commands[(position++)];
        y = this.commands[(position++)];
        width = this.commands[(position++)];
        height = this.commands[(position++)];
        count = this.commands[(position++)];

        // y selects an entry of GameWorld.effects rather than a coordinate.
        GameWorld.spawnEffect(x, GameWorld.effects[y], width, height, count);

        break;
      default:
        new StringBuffer().append("WARNING: Oops, invalid custom command! Command ID: ").append(command).append(", obj ID: ").append(objectID);
      }
    }
  }

  /**
   * At most one keyframe per block runs per call, so if time jumps past several keyframes they
   * fire on successive calls. A block whose keyframes have all run counts as done, a track is
   * marked finished once all its blocks are done, and objects are updated once after all tracks.
   */
  final void advanceTime(int delta)
  {
    if (!frozen)
    {
      this.time += delta;
    }

    int trackCount = this.tracks.length;

    for (int i = 0; i < trackCount; i++)
    {
      int doneCount = 0;

      short[] headerData = this.tracks[i];

      int blockCount = this.keyFrames[i].length;

      int blockOffset = 0;

      for (int j = 0; j < blockCount; j++)
      {
        // The next keyframe starts 3 shorts after the last one run.
        int nextKeyFrameID = headerData[(blockOffset + 3)] + 3;

        short[] curKeyFrames = this.keyFrames[i][j];

        if (nextKeyFrameID >= curKeyFrames.length)
        {
          blockOffset += 4;
          doneCount++;
        }
        else {
          int targetObjectID = headerData[(blockOffset + 2)];

          // Stored times are in steps of 50, so 20 becomes 1000 and runs once time reaches 1000.
          int startTime = curKeyFrames[(nextKeyFrameID + 0)] * 50;

          if (startTime <= this.time) {
            int frameCommands = curKeyFrames[(nextKeyFrameID + 1)];
            int firstCommand = curKeyFrames[(nextKeyFrameID + 2)];

            executeCommands(targetObjectID, firstCommand, frameCommands);

            // Recording the offset makes the next call look at the following keyframe.
            headerData[(blockOffset + 3)] = (short)nextKeyFrameID;
          }

          blockOffset += 4;
        }
      }

      if (doneCount == blockCount)
      {
        finished[i] = true;
      }
    }

    GameWorld.updateObjects();
  }

  /**
   * Clears with colour 0 and a full 240 by 320 clip, then draws the background, the current sprite
   * and finally the objects on top.
   */
  static void drawFrame()
  {
    GameEngine.setColor(0);
    GameEngine.setClip(0, 0, 240, 320);

    GameEngine.graphics.drawImage(GameWorld.backgroundImage, 0, 0, 0);

    GameWorld.sprites[GameWorld.spriteIndex].paint(GameEngine.graphics, 0, 0, 22, 0);

    GameWorld.drawObjects();
  }
}
