/**
 * Interprets a stage's command script: loadScript parses a text resource into records whose slot 0
 * is a command byte and whose later slots are integer arguments, and step executes records in
 * order from scriptPos through executeCommand, which moves the camera, actors and scene objects,
 * fires weapons, kills actors and draws frames. A wait command stores condType and condValue and
 * clears running, and checkCondition sets running again once that condition holds. A replay
 * command makes step re-run a following block of records for a set number of frames and then skip
 * past it. Step does nothing until a script is loaded and reset has set running; runToEnd pairs
 * step with the per-frame simulation until the script stops. All state is static and shared with
 * GameCanvas and the other classes.
 */
public final class ScriptRunner
{
  static byte mode;

  /**
   * Cleared by the wait command 114, by command 122 and by step at the end of the script; set
   * again by reset or by a condition met in checkCondition.
   */
  static boolean running;

  /**
   * Index of the next record to run; during a replay it stays on the replay record so that
   * record's block length can be read back later.
   */
  static short scriptPos;

  /**
   * Step runs the replay block once per frame while this is zero or more and ends the replay when
   * it goes negative, so a value of N runs the block N + 1 times.
   */
  static short replayFrames;

  /**
   * Index of the last record of the replay block, inclusive.
   */
  static short replayEnd;

  static boolean replaying;

  /**
   * Pending wait condition, or -1 for none; any value of zero or more makes step stop after the
   * command that set it.
   */
  static byte condType;

  /**
   * A room, actor index, object index, frame count, distance or whole-unit coordinate, depending
   * on condType; type 2 counts it down in place.
   */
  static short condValue;

  static byte stateA;

  /**
   * One row per script line: slot 0 holds the command byte and the later slots hold the arguments;
   * null means no script is loaded.
   */
  static short[][] script;

  static byte lastTick;

  static byte lastMode;

  static short lastIndex;

  static byte lastScene;

  static short lastPhase;

  static
  {
    condType = -1;
    running = false;
    scriptPos = 0;
    replayFrames = 0;
    replaying = false;
    stateA = 0;
    lastTick = 0;
    lastMode = 0;
    lastIndex = 0;
    lastScene = 0;
    lastPhase = 0;
  }

  /**
   * Skips actor 0 and every dead actor.
   */
  private static final void setAllActorFlags(boolean ended, boolean enabled)
  {

    GameState[] actors = GameCanvas.actors;
    for (int i = 1; i < GameCanvas.actors.length; i++)
      if (!actors[i].dead)
      {
        actors[i].ended = ended;
        actors[i].enabled = enabled;
      }
  }

  private static final void setActorFlags(int index, boolean ended,
      boolean enabled)
  {

    GameCanvas.actors[index].ended = ended;
    GameCanvas.actors[index].enabled = enabled;
  }

  /**
   * Because args[0] is the command byte, arguments start at args[1]. Returns false when step must
   * stop at once without advancing past this record; command codes with no case are ignored and
   * return true. Script coordinates are whole units, shifted left 16 into the 16.16 fixed point
   * used for positions.
   */
  public static final boolean executeCommand(byte cmd, short args[])
  {

    switch (cmd)
    {
      case 97:

        // After the camera is placed, the room lookup keeps cameraRoom in line with the new
        // position.
        GameCanvas.cameraPos[0] = args[1] << 16;

        GameCanvas.cameraPos[1] = args[2] << 16;

        GameCanvas.cameraPos[2] = args[3] << 16;

        GameCanvas.cameraPitch = args[4];

        GameCanvas.cameraYaw = args[5];

        MathUtil.updateCameraRoom();

        break;
      case 98:

        // Clears the velocity and the shared direction vector so that no motion from before the
        // jump carries over.
        GameState actor = GameCanvas.actors[args[1]];

        actor.x = args[2] << 16;

        actor.y = args[3] << 16;

        actor.z = args[4] << 16;

        GameCanvas.dirVector[0] = 0;

        GameCanvas.dirVector[1] = 0;

        GameCanvas.dirVector[2] = 0;

        actor.velocity[0] = 0;

        actor.velocity[1] = 0;

        actor.velocity[2] = 0;

        MathUtil.resetMotion(actor);

        break;
      case 99:

        // Moves every object whose type is args[1] by args[3] units along the axis that args[2]
        // selects: 0 for x, 1 for y, 2 for z.
        for (int count = GameCanvas.objects.length, i = 0; i < count; i++)
          if (GameCanvas.objects[i].type == args[1])
          {

            if (args[2] == 0)
              GameCanvas.objects[i].posX += args[3] << 16;
            if (args[2] == 1)
              GameCanvas.objects[i].posY += args[3] << 16;
            if (args[2] == 2)
              GameCanvas.objects[i].posZ += args[3] << 16;
          }
        break;
      case 100:
        // On any level but 16 the level advances and false is returned, so step runs nothing more
        // this frame. On level 16 the game resets and the script continues.
        if (GameCanvas2.currentLevel != 16)
        {
          GameCanvas.advanceLevel();
          return false;
        }
        else
          GameCanvas.resetGame();
        break;
      case 101:

        actor = GameCanvas.actors[args[1]];

        actor.dead = false;

        actor.enabled = true;

        actor.ended = false;

        actor.health = GameCanvas.initDelays[actor.kind];

        actor.animation = 0;

        actor.animating = true;

        break;
      case 102:
        // On level 16 the camera orbits object args[3]: yaw steps by args[1] and the camera sits
        // args[2] table units from the object in the horizontal plane. Elsewhere this command only
        // draws a frame.
        if (GameCanvas2.currentLevel == 16)
        {

          GameCanvas.cameraYaw += args[1];

          // Only one wrap is applied, so a step must stay within 360 degrees either way. Example:
          // yaw 350 stepped by 20 gives 370, which wraps to 10.
          if (GameCanvas.cameraYaw < 0)
            GameCanvas.cameraYaw += 360;

          if (GameCanvas.cameraYaw > 359)
            GameCanvas.cameraYaw -= 360;

          GameCanvas.cameraPos[0] = (GameCanvas.objects[args[3]]).posX;

          GameCanvas.cameraPos[1] = (GameCanvas.objects[args[3]]).posY;

          GameCanvas.cameraPos[2] = (GameCanvas.objects[args[3]]).posZ;

          GameCanvas.cameraPos[0] += MathUtil.sinTable[GameCanvas.cameraYaw]
              * args[2];

          GameCanvas.cameraPos[1] += MathUtil.cosTable[GameCanvas.cameraYaw]
              * args[2];
        }
        else
        {
          GameCanvas.collectVisibleRooms(GameCanvas.screenClipRect,
              GameCanvas.cameraRoom);
          GameCanvas.finishFrame(GameCanvas.roomQueue);
        }
        break;
      case 103:
        GameCanvas.addEffect(args[1] << 16, args[2] << 16, args[3] << 16,
            (byte) args[4], (byte) args[5]);
        break;
      case 104:

        // Only objects from firstObject up to but not including objectEnd are checked. Command 105
        // differs by disabling matching objects in every room.
        StateBuffer stateBuffer = GameCanvas.rooms[args[1]];

        for (int i = stateBuffer.firstObject; i < stateBuffer.objectEnd; i++)
          if ((GameCanvas.objects[i]).type == args[2])
            (GameCanvas.objects[i]).enabled = false;
        break;
      case 105:
        for (int count = GameCanvas.objects.length, i = 0; i < count; i++)
          if ((GameCanvas.objects[i]).type == args[1])
            (GameCanvas.objects[i]).enabled = false;
        break;
      case 106:

        // Step leaves scriptPos on this record. It then re-runs the records up to scriptPos +
        // args[2] for args[1] + 1 frames, and uses args[2] afterwards to skip past them.
        replaying = true;

        replayFrames = args[1];

        replayEnd = (short) (args[2] + scriptPos);

        break;
      case 107:

        actor = GameCanvas.actors[0];

        // An args[1] of 0 turns the pitch and any other value turns the yaw. Both wrap into 0 to
        // 359 with the same one-wrap limit as command 102.
        if (args[1] == 0)
        {

          GameCanvas.cameraPitch += args[2];

          if (GameCanvas.cameraPitch >= 360)
            GameCanvas.cameraPitch -= 360;

          if (GameCanvas.cameraPitch < 0)
            GameCanvas.cameraPitch += 360;
        }
        else
        {

          GameCanvas.cameraYaw += args[2];

          if (GameCanvas.cameraYaw >= 360)
            GameCanvas.cameraYaw -= 360;

          if (GameCanvas.cameraYaw < 0)
            GameCanvas.cameraYaw += 360;

          // A yaw turn also points the player actor, index 0, along the new view direction.
          actor.facing[0] = -MathUtil.sinTable[GameCanvas.cameraYaw];

          actor.facing[1] = -MathUtil.cosTable[GameCanvas.cameraYaw];
        }
        break;
      case 108:
        switch (args[1])
        {

          // The product of two fixed-point table values is formed in long and shifted right 16, so
          // it stays in 16.16 without overflowing an int before it is scaled by args[2].
          case 0:

            GameCanvas.cameraPos[0] += (int) ((long) -MathUtil.sinTable[GameCanvas.cameraYaw]
                * -MathUtil.sinTable[GameCanvas.cameraPitch] >> 16)
                * args[2];

            GameCanvas.cameraPos[1] += (int) ((long) -MathUtil.cosTable[GameCanvas.cameraYaw]
                * -MathUtil.sinTable[GameCanvas.cameraPitch] >> 16)
                * args[2];

            GameCanvas.cameraPos[2] += -MathUtil.cosTable[GameCanvas.cameraPitch]
                * args[2];

            break;

          // Strafes sideways from the yaw alone, so pitch has no effect.
          case 1:

            GameCanvas.cameraPos[0] -= MathUtil.cosTable[GameCanvas.cameraYaw]
                * args[2];

            GameCanvas.cameraPos[1] -= MathUtil.sinTable[GameCanvas.cameraYaw]
                * args[2];

            break;

          case 2:

            GameCanvas.cameraPos[2] += args[2] << 16;

            break;

          case 3:

            GameCanvas.cameraPos[0] += args[2] << 16;

            break;

          case 4:

            GameCanvas.cameraPos[1] += args[2] << 16;

            break;

          case 5:

            GameCanvas.cameraPos[2] += args[2] << 16;

            break;
          default:
            break;
        }
        break;
      case 109:

        // This loop starts at index 0, so the player is shifted too if its room and kind match.
        for (int i = 0; i < GameCanvas.actorCount; i++)
          if (GameCanvas.actors[i].room == args[1]
              && GameCanvas.actors[i].kind == args[2])
            GameCanvas.actors[i].x += args[3] << 16;
        break;
      case 110:

        // The result is clamped to 0 through 256; for example, 250 plus 20 gives 270, which is
        // clamped to 256.
        if ((TriangleRasterizer.shortFlag += args[1]) > 256)
        {
          TriangleRasterizer.shortFlag = 256;
        }
        if (TriangleRasterizer.shortFlag < 0)
        {
          TriangleRasterizer.shortFlag = 0;
        }
        break;
      case 111:

        actor = GameCanvas.actors[args[1]];

        // The target point (args[2], args[3]) is given in whole units. An actor of kind 4 is also
        // unpaused.
        CreatureAi.steerToRange(actor, args[2] << 16, args[3] << 16, 45, 0);

        if (GameCanvas.actors[args[1]].kind == 4)
          GameCanvas.actors[args[1]].paused = false;
        break;
      case 112:

        MenuView.messageReady = true;

        break;
      case 113:

        if (args[1] == 0)
        {
          GameCanvas.viewBrightness = args[2];
        }
        else
        {
          GameCanvas.viewBrightness += args[2];
        }
        if (GameCanvas.viewBrightness < 0)
        {
          GameCanvas.viewBrightness = 0;
        }
        if (GameCanvas.viewBrightness > 255)
        {
          GameCanvas.viewBrightness = 255;
        }
        break;
      case 114:
        // Step sees condType set, moves past this record and stops. Running stays false until
        // checkCondition finds the condition met.
        condType = (byte) args[1];
        condValue = args[2];
        running = false;
        break;
      case 115:

        GameCanvas.clearTables();

        break;
      case 116:

        if (args[1] > 0)
          setAllActorFlags(false, true);
        else
          setAllActorFlags(true, false);
        break;
      case 117:

        if (args[2] > 0)
          setActorFlags(args[1], false, true);
        else
          setActorFlags(args[1], true, false);
        break;
      case 118:

        stateBuffer = GameCanvas.rooms[args[1]];
        for (int i = stateBuffer.firstObject; i < stateBuffer.objectEnd; i++)
        {
          // Flips each flag, so running the command twice restores the room.
          GameCanvas.objects[i].enabled = !GameCanvas.objects[i].enabled;
        }
        break;
      case 119:

        // The room index args[1] also indexes doorStates. Type-3 objects gain args[2] units of z
        // and all other objects lose the same amount, so the two groups move in opposite
        // directions.
        GameCanvas.doorStates[args[1]] = (byte) args[3];
        stateBuffer = GameCanvas.rooms[args[1]];
        for (int i = stateBuffer.firstObject; i < stateBuffer.objectEnd; i++)
        {
          if ((GameCanvas.objects[i]).type == 3)
            (GameCanvas.objects[i]).posZ += args[2] << 16;
          else
            (GameCanvas.objects[i]).posZ -= args[2] << 16;
        }
        break;
      case 120:
        // The special actions -40, -30, -20 and -10 are tested before the general negative case. A
        // negative args[2] selects every actor from index 1 whose skin equals its absolute value;
        // a non-negative args[2] names one actor.
        if (args[1] == -40)
        {

          int team = Math.abs(args[2]);
          int direction = 1;

          for (int i = 1; i < GameCanvas.actorCount; i++)
          {
            actor = GameCanvas.actors[i];
            if (!actor.dead && actor.skin == team)
            {

              boolean crossed = false;

              if (args[3] == 0 && (actor.x > args[4] << 16))
              {
                crossed = true;
              }
              if (args[3] == 1 && (actor.y > args[4] << 16))
              {
                crossed = true;
              }
              if (args[3] == 2 && (actor.z > args[4] << 16))
              {
                crossed = true;
              }
              if (crossed)
              {

                // Turns alternate between crossing actors: the first turns by -9 degrees, the next
                // by +9, and so on. Example: yaw 5 turned by -9 gives -4, which wraps to 356.
                direction = -direction;

                actor.yaw += direction * 9;

                if (actor.yaw > 359)
                  actor.yaw -= 360;

                if (actor.yaw < 0)
                {
                  actor.yaw += 360;
                }

                actor.facing[0] = -MathUtil.sinTable[actor.yaw];

                actor.facing[1] = -MathUtil.cosTable[actor.yaw];
              }
            }
          }
        }
        else if (args[1] == -30)
        {

          int team = Math.abs(args[2]);

          for (int i = 1; i < GameCanvas.actorCount; i++)
          {
            actor = GameCanvas.actors[i];
            if (!actor.dead && actor.skin == team)
            {

              boolean crossed = false;

              // Here args[3] picks both the axis and the side: 0 is x above, 1 is x below, 2 is y
              // above, 3 is y below, each tested against args[4] whole units.
              if (args[3] == 0 && (actor.x > args[4] << 16))
              {
                crossed = true;
              }
              if (args[3] == 1 && (actor.x < args[4] << 16))
              {
                crossed = true;
              }
              if (args[3] == 2 && (actor.y > args[4] << 16))
              {
                crossed = true;
              }
              if (args[3] == 3 && (actor.y < args[4] << 16))
              {
                crossed = true;
              }
              if (crossed)
              {

                actor.moveDir[0] = -MathUtil.sinTable[actor.yaw];

                actor.moveDir[1] = -MathUtil.cosTable[actor.yaw];
              }
            }
          }
        }
        else if (args[1] == -20)
        {

          if (args[2] < 0)
          {
            int team = Math.abs(args[2]);

            for (int i = 1; i < GameCanvas.actorCount; i++)
            {
              actor = GameCanvas.actors[i];
              if (!actor.dead && actor.skin == team)
                if (args[4] == 0)
                {
                  actor.moveDir[0] = -MathUtil.sinTable[actor.yaw]
                      * args[3];

                  actor.moveDir[1] = -MathUtil.cosTable[actor.yaw]
                      * args[3];
                }
                else
                {
                  actor.moveDir[0] = -MathUtil.cosTable[actor.yaw]
                      * args[4];

                  actor.moveDir[1] = MathUtil.sinTable[actor.yaw]
                      * args[4];
                }
            }
          }
          else
          {
            GameCanvas.fireActorWeapon(GameCanvas.actors[args[2]]);
          }
        }
        else if (args[1] == -10)
        {

          if (args[2] < 0)
          {
            int team = Math.abs(args[2]);

            for (int i = 1; i < GameCanvas.actorCount; i++)
            {
              actor = GameCanvas.actors[i];
              // A negative args[4] limits the team to room abs(args[4]).
              if (!actor.dead && actor.skin == team
                  && (args[4] >= 0 || actor.room == Math.abs(args[4])))
              {

                actor.weaponFlag = true;

                // Fires only when the cooldown is zero, then refills the cooldown from fireDelays
                // for the held weapon; actors still cooling down get only the weapon flag.
                if (actor.fireDelay == 0)
                {
                  GameCanvas.fireActorWeapon(actor);
                  actor.fireDelay = GameCanvas.fireDelays[actor.heldWeapon];
                }

              }
            }
          }
          else
          {
            GameCanvas.fireActorWeapon(GameCanvas.actors[args[2]]);
          }
        }
        else if (args[1] < 0)
        {

          if (args[2] < 0)
          {
            int team = Math.abs(args[2]);

            // This loop has no dead check; args[3] and args[4] pass to startDying as bytes.
            for (int i = 1; i < GameCanvas.actorCount; i++)
              if (GameCanvas.actors[i].skin == team)
                GameCanvas.startDying(GameCanvas.actors[i],
                    (byte) args[3], (byte) args[4]);
          }
          else
          {
            GameCanvas.startDying(GameCanvas.actors[args[2]],
                (byte) args[3], (byte) args[4]);
          }
        }
        else if (args[2] < 0)
        {
          // A non-negative args[1] is a room: only team actors in that room die. A single named
          // actor dies wherever it is.
          int team = Math.abs(args[2]);
          for (int i = 1; i < GameCanvas.actorCount; i++)
            if ((GameCanvas.actors[i]).skin == team
                && (GameCanvas.actors[i]).room == args[1])
              GameCanvas.startDying(GameCanvas.actors[i],
                  (byte) args[3], (byte) args[4]);
        }
        else
        {
          GameCanvas.startDying(GameCanvas.actors[args[2]],
              (byte) args[3], (byte) args[4]);
        }
        break;
      case 121:
        // Pushes the frame to the display at once through repaint and serviceRepaints, inside the
        // current step.
        GameCanvas.collectVisibleRooms(GameCanvas.screenClipRect,
            GameCanvas.cameraRoom);
        GameCanvas.finishFrame(GameCanvas.roomQueue);

        NET_Lizard.game.repaint();
        NET_Lizard.game.serviceRepaints();
        break;
      case 122:

        // Step returns early while screen 17 is shown.
        if (args[1] < 0)
        {
          MenuView.menuShown = true;
          MenuView.screen = 17;
          GameCanvas2.paused = true;
          MenuView.scrollTop = 0;
        }

        // This record advances scriptPos itself because step returns on false without advancing
        // it.
        scriptPos++;
        running = false;
        return false;
    }
    return true;
  }

  /**
   * Step returns at once until another script is loaded.
   */
  static final void clearScript()
  {
    script = null;
  }

  // Each script line is a command byte followed by comma-separated
  // decimal arguments and terminated by CR LF.
  static final void loadScript(int stageNo)
  {
    byte[] scriptData = ResourceUtil.instance.readResource("s" + stageNo, -1);

    // There is one record per CR byte, so a final line without a CR is not loaded.
    int commandCount = 0;
    for (int i = 0; i < scriptData.length; i++)
      if (scriptData[i] == 13)
        commandCount++;
    script = new short[commandCount][];
    int sPos = 0;
    int multiplier = 1;
    int isNeg = 1;
    for (int i = 0; i < commandCount; i++)
    {

      // The argument count is the number of commas plus one; the array gets one more slot for the
      // command byte.
      int paramCount = 1;
      for (int j = sPos; j < scriptData.length && scriptData[j] != 13; j++)
        if (scriptData[j] == 44)
          paramCount++;
      script[i] = new short[paramCount + 1];
      script[i][0] = scriptData[sPos];
      // Skips the command byte and the one character after it.
      sPos += 2;
      short numLength = 0;
      short numStart = 0;
      int pCount = 1;
      while (true)
      {
        // Every character counts toward numLength, and each non-digit such as a minus sign also
        // counts toward numStart, so their difference at a separator is the digit count. Example
        // "-25": 3 minus 1 gives two digits, and the multiplier starts at 10, giving -(10*2 + 1*5)
        // = -25.
        if (scriptData[sPos] == 44 || scriptData[sPos] == 13)
        {
          int numValue = 0;
          multiplier = 1;
          for (int l = Math.abs(numLength - numStart); --l > 0;)
            multiplier *= 10;
          int strPos = sPos - numLength;
          for (int j = 0; j < numLength; j++)
          {
            if (scriptData[strPos + j] == 45)
            {
              j++;
              isNeg = -1;
            }
            if (scriptData[strPos + j] >= 48 && scriptData[strPos + j] <= 57)
            {
              numValue += multiplier * (scriptData[strPos + j] - 48);
              multiplier /= 10;
            }
            else
            {
              strPos++;
              j--;
            }
          }
          script[i][pCount++] = (short) (numValue * isNeg);
          isNeg = 1;
          // Both counters reset to -1 because the separator is counted again below, which brings
          // both to 0 for the next number.
          numLength = -1;
          numStart = -1;
          if (scriptData[sPos] == 13)
          {
            // Steps over the CR and the LF after it.
            sPos += 2;
            break;
          }
        }
        if (scriptData[sPos] < 48 || scriptData[sPos] > 57)
          numStart++;
        if (numStart == -1)
          numStart = 0;
        numLength++;
        sPos++;
      }
    }
  }

  // Resumes the script once the pending wait condition is met.
  public static final void checkCondition()
  {

    // Tests the pending condition once per call. When it holds, running is set and condType
    // cleared, so step resumes at the record after the wait; an unknown type is never met.
    if (condType >= 0)
    {
      FrameState[] cObjects = GameCanvas.objects;
      GameState[] cActors = GameCanvas.actors;
      switch (condType)
      {
        case 0:

          if (GameCanvas.cameraRoom == condValue)
          {
            running = true;
            condType = -1;
          }
          break;
        case 1:

          if (cActors[condValue].dead)
          {
            running = true;
            condType = -1;

            // Only the first object with type 120 or higher moves to the dead actor's position and
            // room.
            for (int i = 0; i < cObjects.length; i++)
            {
              if (cObjects[i].type >= 120)
              {
                cObjects[i].posX = cActors[condValue].x;
                cObjects[i].posY = cActors[condValue].y;
                cObjects[i].posZ = cActors[condValue].z;
                cObjects[i].room = cActors[condValue].room;
                break;
              }
            }
          }
          break;
        case 2:

          // Counts down once per call, so a value of 3 is met on the third call.
          if (--condValue <= 0)
          {
            running = true;
            condType = -1;
          }
          break;
        case 3:

          if (!(cObjects[condValue]).enabled)
          {
            running = true;
            condType = -1;
          }
          break;
        case 4:

          // Types 4, 5, 6 and 8 compare the player's coordinate with condValue in whole units: 4
          // is y below, 5 is y above, 6 is z above, 8 is x above.
          if (GameCanvas.actors[0].y < condValue << 16)
          {
            running = true;
            condType = -1;
          }
          break;
        case 5:

          if (GameCanvas.actors[0].y > condValue << 16)
          {
            running = true;
            condType = -1;
          }
          break;
        case 6:

          if (GameCanvas.actors[0].z > condValue << 16)
          {
            running = true;
            condType = -1;
          }
          break;
        case 7:

          if (GameCanvas.cameraDistance == condValue)
          {
            running = true;
            condType = -1;
          }
          break;
        case 8:

          if (GameCanvas.actors[0].x > condValue << 16)
          {
            running = true;
            condType = -1;
          }
          break;
      }
    }
  }

  /**
   * Keeps the loaded script.
   */
  static final void reset()
  {
    condType = -1;
    mode = 0;
    running = true;
    scriptPos = 0;
    replayFrames = 0;
    replayEnd = 0;
    replaying = false;
  }

  /**
   * Each call either runs records in order until one stops the batch or runs one pass of the
   * active replay block. It does nothing while menu screen 10 or 17 is shown.
   */
  public static final void step()
  {
    if (MenuView.screen == 10 || MenuView.screen == 17)
      return;
    if (!running)
      return;
    if (script == null)
      return;

    int cmdCount = script.length;
    // The replay finished on the previous step. Adding args[2] + 1 moves scriptPos to replayEnd +
    // 1, and normal execution continues in this same step.
    if (replayFrames < 0)
    {
      replayFrames = 0;
      scriptPos += script[scriptPos][2] + 1;
      replaying = false;
    }

    if (!replaying)
    {
      for (; scriptPos < cmdCount; scriptPos++)
      {
        // Returning here skips the end check and the camera room update below.
        if (!executeCommand((byte) script[scriptPos][0], script[scriptPos]))
        {
          return;
        }
        if (replaying)
        {
          break;
        }
        // Moves past the wait record before stopping, so the script resumes after it.
        if (condType >= 0)
        {
          scriptPos++;
          break;
        }
      }
    }
    else
    {
      // Return values are ignored here, so a stopping command does not end the pass.
      for (int i = scriptPos + 1; i <= replayEnd; i++)
        executeCommand((byte) script[i][0], script[i]);
      replayFrames--;
    }

    // Running stops once scriptPos reaches the last record's index or passes it; checkCondition
    // can still set running again if a wait is pending.
    if (scriptPos >= cmdCount - 1)
      running = false;
    MathUtil.updateCameraRoom();
  }

  /**
   * Loops until running turns false, without drawing. Because checkCondition is not called here, a
   * wait command ends the loop just as the end of the script does.
   */
  public static final void runToEnd()
  {
    while (running)
    {

      step();

      // Actors of kind 5 skip integration but still get their envelope update below.
      for (int i = 0; i < GameCanvas.actorCount; i++)
      {
        if (GameCanvas.actors[i].kind == 5)
        {
          continue;
        }
        MathUtil.integrateActor(GameCanvas.actors[i]);
      }

      for (int i = 0; i < GameCanvas.actorCount; i++)
      {
        EnvelopeSequencer.update(GameCanvas.actors[i]);
      }

      MathUtil.endFrameMotion();

      GameCanvas.tickEffects();
      GameCanvas.tickFireCooldown();
      GameCanvas.tickWeaponSwap();
      GameCanvas.tickReload();
      GameCanvas.decayRecoil();
      GameCanvas.advanceWeaponSway();
      GameCanvas.updateBodies();
      GameCanvas.pickUpNearbyWeapons();
      GameCanvas.decayEffects();
    }
  }
}
