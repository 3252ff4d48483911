public final class AnimationLoader
{
  private int time;

  private int[] commands = new int[20];
  private int commandCount;
  private int lastJump;

  private static int currentDuration;

  static boolean frozen;

  static boolean[] finished;
  short[][] tracks;
  short[][][] keyFrames;
  private byte[] data;
  private int readPos;

  private final int readByte()
  {
    int i = this.data[(this.readPos++)];

    return i;
  }

  private final int readShort()
  {
    int i = (this.data[this.readPos] << 24 >>> 24) + (this.data[(this.readPos + 1)] << 8);

    this.readPos += 2;
    return i;
  }

  private final int readInt()
  {
    int i = (this.data[this.readPos] << 24 >>> 24) + 
      ((this.data[(this.readPos + 1)] << 24 >>> 24) << 8) + 
      ((this.data[(this.readPos + 2)] << 24 >>> 24) << 16) + 
      (this.data[(this.readPos + 3)] << 24);

    this.readPos += 4;
    return i;
  }

  private final void readTrackHeader(int trackID, int commandBlockID)
  {
    short[] trackInfo = this.tracks[trackID];

    int trackType = readByte();
    trackInfo[(commandBlockID + 1)] = (short)readByte();

    if (trackType == 0)
    {
      trackInfo[(commandBlockID + 2)] = -1;
    }
    else if (trackType == 2)
    {
      trackInfo[(commandBlockID + 2)] = -1;

      int spriteID = readShort();

      for (int i = 0; i < GameWorld.objectCount; i++)
      {
        if (GameWorld.objects[i].id != spriteID) {
          continue;
        }
        trackInfo[(commandBlockID + 2)] = (short)i;
        break;
      }

    }
    else if (trackType == 3)
    {
      trackInfo[(commandBlockID + 2)] = (short)readShort();
    }
    else if (trackType == 1)
    {
      trackInfo[(commandBlockID + 2)] = -1;
    }

    if ((trackInfo[(commandBlockID + 1)] & 0x1) == 1)
    {
      this.lastJump = -1;
    }
    else
    {
      this.lastJump = -2;
    }

    this.tracks[trackID][(commandBlockID + 0)] = (short)trackType;
    this.tracks[trackID][(commandBlockID + 3)] = -3;
  }

  private final void readKeyFrame(int trackID, int commandBlockID, int keyframeID)
  {
    short[] keyFrameData = this.keyFrames[trackID][commandBlockID];

    currentDuration = (readShort() * 50);
    keyFrameData[(keyframeID + 0)] = (short)(currentDuration / 50);
    keyFrameData[(keyframeID + 1)] = (short)readByte();
    keyFrameData[(keyframeID + 2)] = (short)this.commandCount;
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

  private final void setCommand(int commandID, int command)
  {
    this.commands[commandID] = command;
  }

  private final void trimCommands()
  {
    if (this.commandCount < this.commands.length)
    {
      int[] tmp = new int[this.commandCount];
      System.arraycopy(this.commands, 0, tmp, 0, this.commandCount);
      this.commands = tmp;
    }
  }

  private final void readCommand()
  {
    int commandID = readByte();
    int current = this.commandCount;

    addCommand(commandID);

    switch (commandID)
    {
    case 21:
      addCommand(readShort());
      addCommand(readShort());

      addCommand(-1);

      addCommand(currentDuration);

      if (this.lastJump == -2)
        break;
      if (this.lastJump != -1)
      {
        setCommand(this.lastJump + 3, current);
      }

      this.lastJump = current;

      break;
    case 41:
      addCommand(readShort());
      addCommand(readShort());

      addCommand(-1);

      addCommand(currentDuration);

      if (this.lastJump == -2)
        break;
      if (this.lastJump != -1)
      {
        setCommand(this.lastJump + 3, current);
      }

      this.lastJump = current;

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

  private final void executeCommands(int objectID, int commandID, int cmdCount)
  {
    for (int i = 0; i < cmdCount; i++)
    {
      int command = this.commands[(commandID++)];

      if (command < 100)
      {
        int x = 0;
        int y = 0;

        int index = 0;
        int time = 0;

        switch (command)
        {
        case 21:
          x = this.commands[(commandID++)];
          y = this.commands[(commandID++)];

          GameWorld.objects[objectID].placeAt(x, y);

          // index of the next move command of this track, or -1
          index = this.commands[(commandID++)];

          if (index != -1)
          {
            index++;
            x = this.commands[(index++)];
            y = this.commands[(index++)];

            index++;
            time = this.commands[index];
            time -= this.time;

            GameWorld.objects[objectID].moveTo(x, y, time);
          }

          commandID++;

          break;
        case 22:
          x = this.commands[(commandID++)];
          GameWorld.objects[objectID].setAction(x);

          break;
        case 23:
          x = this.commands[(commandID++)];
          GameWorld.objects[objectID].setFlags(x);

          break;
        case 24:
          x = this.commands[(commandID++)];
          GameWorld.objects[objectID].setState(x);

          break;
        // commands 41 to 44 are not run here, but their stored arguments are skipped
        case 41:
          commandID += 3;
        case 42:
        case 43:
        case 44:
          commandID++;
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
        commandID++;
        break;
      case 102:
        count = this.commands[(commandID++)];
        int loopCount = this.commands[(commandID++)];
        GameWorld.objects[objectID].playAnimation(count, loopCount);
        break;
      case 103:
        count = this.commands[(commandID++)];
        GameWorld.objects[objectID].setLayer(count);
        break;
      case 104:
        count = this.commands[(commandID++)];
        GameWorld.objects[objectID].setDirection(count);
        break;
      case 105:
        x = this.commands[(commandID++)];
        y = this.commands[(commandID++)];
        width = this.commands[(commandID++)];
        height = this.commands[(commandID++)];
        count = this.commands[(commandID++)];
        int count2 = this.commands[(commandID++)];

        for (int index = 0; index < TileMap.triggers.length; index += 7)
        {
          TileMap.triggers[(index + 0)] = -1;
        }

        GameWorld.objects[objectID].startScene(x, y, width, height, count, count2);

        frozen = true;

        break;
      case 106:
        x = this.commands[(commandID++)];
        y = this.commands[(commandID++)];
        width = this.commands[(commandID++)];
        height = this.commands[(commandID++)];
        GameWorld.objects[objectID].setBounds(x, y, width, height);
        break;
      case 107:
        GameWorld.objects[objectID].halt();
        break;
      case 108:
        count = this.commands[(commandID++)];
        GameWorld.objects[objectID].setMode(count);
        break;
      case 109:
        x = this.commands[(commandID++)];
        y = this.commands[(commandID++)];
        width = this.commands[(commandID++)];
        height = this.commands[(commandID++)];
        TileMap.setView(x, y, width, height);
        break;
      case 110:
        x = this.commands[(commandID++)];
        y = this.commands[(commandID++)];
        width = this.commands[(commandID++)];
        height = this.commands[(commandID++)];
        count = this.commands[(commandID++)];

        GameWorld.spawnEffect(x, GameWorld.effects[y], width, height, count);

        break;
      default:
        new StringBuffer().append("WARNING: Oops, invalid custom command! Command ID: ").append(command).append(", obj ID: ").append(objectID);
      }
    }
  }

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

      int keyFrameCount = this.keyFrames[i].length;

      int commandBlockID = 0;

      for (int j = 0; j < keyFrameCount; j++)
      {
        int nextKeyFrameID = headerData[(commandBlockID + 3)] + 3;

        short[] curKeyFrames = this.keyFrames[i][j];

        if (nextKeyFrameID >= curKeyFrames.length)
        {
          commandBlockID += 4;
          doneCount++;
        }
        else {
          int targetObjectID = headerData[(commandBlockID + 2)];

          int nextID = nextKeyFrameID;
          int startTime = curKeyFrames[(nextID + 0)] * 50;

          if (startTime <= this.time) {
            int commandCount = curKeyFrames[(nextID + 1)];
            int commandID = curKeyFrames[(nextID + 2)];

            executeCommands(targetObjectID, commandID, commandCount);

            headerData[(commandBlockID + 3)] = (short)nextKeyFrameID;
          }

          commandBlockID += 4;
        }
      }

      if (doneCount == keyFrameCount)
      {
        finished[i] = true;
      }
    }

    GameWorld.updateObjects();
  }

  static void drawFrame()
  {
    GameEngine.setColor(0);
    GameEngine.setClip(0, 0, 240, 320);

    GameEngine.graphics.drawImage(GameWorld.backgroundImage, 0, 0, 0);

    GameWorld.sprites[GameWorld.spriteIndex].paint(GameEngine.graphics, 0, 0, 22, 0);

    GameWorld.drawObjects();
  }
}
