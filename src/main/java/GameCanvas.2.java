import java.util.Random;

import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {
    static byte mainState;
    static byte subState;
    static byte cursor;
    static int[][] scratchGrid;
    static byte[][] frameBytes;
    static short frameCounter;
    static int[] planeNormals;
    static Frame[] frames;
    static FrameState[] objects;
    static PolygonClipper[] groups;
    static Shape[] shapes;
    static FrameSet[] frameSets;
    static GameState[] actors;
    static final int[] presetValues;
    static final int[] presetOffsets;
    static byte[] stageBytes;
    static byte[] stageMarks;
    static final short[] presetShorts;
    static byte[] flagBuffer;
    static byte cursorIndex;
    static byte switchDelay;
    static int nextIndex;
    static int[] scaleTable;
    static short[][] rowSpeeds;
    static int[] palette;
    static int[] intScratch;
    static int chunkCount;
    static int[] indexBuffer;
    static Vec3[] vectors;
    static int[] spriteTicks;
    static int[] spriteDelays;
    static Vec3[] effectPool;
    static byte focusIndex;
    static int[] xOffsets;
    static int[] yOffsets;
    static byte lastTrigger;
    static short[] flags;
    static short[] anglesBuffer;
    static boolean[] flags2;
    static boolean[] flagUsed;
    static boolean[] slotActive;
    static int[] lightTable;
    static String[][] names;
    public static Random random;
    static byte spawnCounter;
    static byte shakeTimer;
    static FrameState currentObject;
    static int projectionScale;
    static short[] floorLevels;
    static byte[] hitFlags;
    static int[][] trailBuffers;
    static int[] shadedPixels;
    static int[] scratchRows;
    static final int[][] frustumPlanes;
    static byte[] blockers;
    static byte actionTimer;
    static int actionSeed;
    static int pitchAngle;
    static int pitchSpeed;
    static int actorX;
    static int baseAngle;
    static int actorZ;
    static int[] actorPos;
    static int[][] effectSlots;
    static short activeEffects;
    static byte[] nextOrder;
    static byte orderIndex;
    static int[][] effectTable;
    static short effectCount;
    static short[] heightMap;
    static byte[][] tileFlags;
    static byte[][] tileData;
    static boolean turnLeft;
    static boolean turnRight;
    static short actorCount;
    static int[] tempVec;
    static int cameraZ;
    static short[][] sceneLimits;
    static short aimLimit;
    static short drawX;
    static short drawY;

    static final void updatePlayerView() {
        GameState actor = actors[0];
        if (focusIndex != -1) {
            updateViewAngle();
        } else {
            if (actor.lastKey != -1) {
                GameState follow = actors[actor.lastKey];
                copyPosition(actors[0], follow);
                actor = follow;
            }
            if (!ScriptRunner.running) {
                if (!actor.active) {
                    actionSeed = actor.bonus;
                    actor.tracking = true;
                    actor.step = (byte)cameraZ;
                    actor.slots[0] = -MathUtil.sinTable[actorZ];
                    actor.slots[1] = -MathUtil.cosTable[actorZ];
                    actor.score = (short)actorZ;
                    actor.angle = (short)actorX;
                    actorPos[0] = actor.offsetX;
                    actorPos[1] = actor.offsetY;
                    actorPos[2] = actor.timer + 4587520;
                } else {
                    launchShell(actor);
                }
                updateShake();
                if (GameCanvas2.splashShown) {
                    if (!chooseTarget()) {
                        if (actorX < baseAngle) {
                            actorX += 2;
                            if (actorX > baseAngle) {
                                actorX = baseAngle;
                            }
                        }

                        if (actorX > baseAngle) {
                            actorX -= 2;
                            if (actorX < baseAngle) {
                                actorX = baseAngle;
                            }
                        }
                    }
                }

                if (!GameCanvas2.splashShown) {
                    if (actorX < baseAngle) {
                        actorX += 2;
                        if (actorX > baseAngle) {
                            actorX = baseAngle;
                        }
                    }

                    if (actorX > baseAngle) {
                        actorX -= 2;
                        if (actorX < baseAngle) {
                            actorX = baseAngle;
                        }
                    }
                }
            }

            if (pitchSpeed > 0) {
                if (turnLeft) {
                    --pitchSpeed;
                } else {
                    pitchSpeed -= 8;
                    if (pitchSpeed < 0) {
                        pitchSpeed = 0;
                    }
                }
            }

            if (pitchSpeed < 0) {
                if (turnLeft) {
                    ++pitchSpeed;
                } else {
                    pitchSpeed += 8;
                    if (pitchSpeed > 0) {
                        pitchSpeed = 0;
                    }
                }
            }

            if (pitchAngle > 0) {
                if (turnRight) {
                    --pitchAngle;
                } else {
                    pitchAngle -= 8;
                    if (pitchAngle < 0) {
                        pitchAngle = 0;
                    }
                }
            }

            if (pitchAngle < 0) {
                if (turnRight) {
                    ++pitchAngle;
                } else {
                    pitchAngle += 8;
                    if (pitchAngle > 0) {
                        pitchAngle = 0;
                    }
                }
            }

            if (!ScriptRunner.running) {
                actorZ += pitchSpeed;
                actorX += pitchAngle;
            }

            if (actorZ < 0) {
                actorZ = actorZ + 360;
            }

            if (actorZ > 359) {
                actorZ = actorZ - 360;
            }

            if (actorX > 359) {
                actorX = 359;
            }

            if (actorX < 180) {
                actorX = 180;
            }

            turnLeft = false;
            turnRight = false;
        }
    }

    public static final void pickNextIndex() {
        int count;
        if (actionTimer == 0) {
            if (switchDelay != 0) {
                return;
            }

            switchDelay = 8;
            count = 0;

            // advance to the next available slot, skipping slot 0, at most 10 tries
            do {
                ++orderIndex;
                if (orderIndex > 4) {
                    orderIndex = 0;
                }
            } while((nextOrder[orderIndex] != 1 || orderIndex == 0) && ++count < 10);

            nextIndex = orderIndex;
        }
    }

    static void clearTables() {
        int[][] effects = effectSlots;
        int[][] table = effectTable;

        for (int i = 0; i < 50; ++i) {
            effects[i][6] = 0;
        }

        for (int i = 0; i < 15; ++i) {
            table[i][4] = 0;
        }

        activeEffects = 0;
        effectCount = 0;
    }

    // true when the object lies outside one of the view planes
    private static final boolean isCulled(int[][] planes, FrameState object) {
        if (object.code > 39 && object.code < 44) {
            return false;
        } else {
            Frame frame = frames[object.code];
            int dx = actorPos[0] - object.left;
            int dy = actorPos[1] - object.right;
            int depth = actorPos[2] - object.top;
            int rotX = (int)((long)dx * MathUtil.cosTable[actorZ] - (long)dy * MathUtil.sinTable[actorZ] >> 16);
            int rotY = (int)((long)dx * MathUtil.sinTable[actorZ] + (long)dy * MathUtil.cosTable[actorZ] >> 16);
            int rotZ = (int)((long)depth * MathUtil.cosTable[actorX] - (long)rotY * MathUtil.sinTable[actorX] >> 16);
            int worldZ = (int)((long)depth * MathUtil.sinTable[actorX] + (long)rotY * MathUtil.cosTable[actorX] >> 16);
            int tx = rotX >> 16;
            int ty = worldZ >> 16;
            int tz = rotZ >> 16;
            if ((long)tz * planes[0][2] <= 0L) {
                return true;
            } else if ((long)ty * planes[1][1] + (long)tz * planes[1][2] <= -frame.clipVertical) {
                return true;
            } else if ((long)ty * planes[2][1] + (long)tz * planes[2][2] <= -frame.clipVertical) {
                return true;
            } else if ((long)tx * planes[3][0] + (long)tz * planes[3][2] <= -frame.clipHorizontal) {
                return true;
            } else if ((long)tx * planes[4][0] + (long)tz * planes[4][2] > -frame.clipHorizontal) {
                return false;
            }
            return true;
        }
    }

    //задаем текущее поведение ботам
    static void updateTargets() {
        GameState[] units = actors;
        switch(MenuView.selectedRow) {
            case 0:
                MathUtil.resetAngles();

                for(int i = 1; i < units.length; ++i) {
                    GameState unit = units[i];
                    if (unit.fill == 1 && unit.scale < 3 && CreatureAi.canReachUnit(actors[0], unit)) {
                        unit.level = -1;
                        unit.mode = 1;
                        unit.posY = vectors[9].x;
                        unit.velX = vectors[9].y;
                        unit.speed = 50;
                    }
                }
                break;
            case 1:
                for(int i = 1; i < units.length; ++i) {
                    GameState unit = units[i];
                    if (unit.fill == 1 && unit.scale < 3 && CreatureAi.canReachUnit(actors[0], unit)) {
                        unit.level = -1;
                        unit.mode = 1;
                        unit.speed = 50;
                        unit.posY = actors[0].offsetX;
                        unit.velX = actors[0].offsetY;
                    }
                }
                break;
            case 2:
                for(int i = 1; i < units.length; ++i) {
                    GameState unit = units[i];
                    if (unit.fill == 1 && unit.scale < 3 && CreatureAi.canReachUnit(actors[0], unit)) {
                        unit.level = -1;
                        unit.speed = 0;
                    }
                }
            default:
        }
    }

    //спавним эффекты у сработавших обьектов
    static final void spawnEffects(byte[] ids) {
        Vec3 v = vectors[0];

        for(int i = 0; i < 4; ++i) {
            byte id = ids[i];
            if (id >= 0) {
                FrameState obj = objects[id];
                if (obj.enabled) {
                    if (obj.code == 9) {
                        obj.enabled = false;
                        v.x = obj.left;
                        v.y = obj.right;
                        v.z = obj.top + (obj.height >> 1);
                        emitParticle(v.x, v.y, v.z, obj.tag, (byte)3);
                        emitParticle(v.x + 50 * 65536, v.y + 20 * 65536, v.z, obj.tag, (byte)3);
                        emitParticle(v.x - 50 * 65536, v.y + 40 * 65536, v.z, obj.tag, (byte)3);
                        emitParticle(v.x - 30 * 65536, v.y + 80 * 65536, v.z, obj.tag, (byte)3);
                        emitParticle(v.x - 50 * 65536, v.y - 50 * 65536, v.z, obj.tag, (byte)3);
                        emitParticle(v.x - 40 * 65536, v.y - 40 * 65536, v.z, obj.tag, (byte)3);
                    }

                    if (obj.code == 0) {
                        addEffect(obj.left, obj.right, obj.top, (byte)0, obj.tag);
                        obj.enabled = false;
                        v.x = obj.left;
                        v.y = obj.right;
                        v.z = obj.top + (obj.height >> 1);
                        hitNearbyPlayers(v, obj.tag);
                    }

                    ids[i] = -1;
                }
            }
        }

    }

    //спавним искры
    public static final void emitSparks(int x, int y, int z, int tag) {
        MathUtil.setDirection(tempVec, Math.abs(random.nextInt() % 91) + 180, Math.abs(random.nextInt() % 360));
        int[] data = spriteTicks;
        int[] pos = xOffsets;
        pos[0] = x;
        pos[1] = y;
        pos[2] = z;
        data[0] = 2;
        data[1] = tag;
        data[2] = (Math.abs(random.nextInt() & 1)) + 4;
        data[3] = 5;
        data[4] = 3;
        int color = Math.abs(random.nextInt() & 255) + 70;
        if (color > 240) {
            color = 240;
        }

        data[5] = color << 16;
        MathUtil.initParticle(pos, tempVec, data);
    }

    //спавним огоньки
    public static final void emitBurst(int x, int y, int z, int tag) {
        MathUtil.setDirection(tempVec, Math.abs(random.nextInt() % 91) + 180, Math.abs(random.nextInt() % 360));
        int[] data = spriteTicks;
        int[] pos = xOffsets;
        pos[0] = x;
        pos[1] = y;
        pos[2] = z;
        data[0] = 2;
        data[1] = tag;
        data[2] = (Math.abs(random.nextInt() & 1)) + 4;
        data[3] = 10;
        data[4] = 2;
        int color = Math.abs(random.nextInt() & 255) + 100;
        if (color > 255) {
            color = 255;
        }

        data[5] = 0xff0000 | color << 8;
        MathUtil.initParticle(pos, tempVec, data);
    }

    //спавним партикл
    public static final void emitParticle(int x, int y, int z, int speed, byte type) {
        int variant = 0;
        byte particleId;
        if (type == 0) {
            particleId = (byte)(9 + (spawnCounter & 3));
            ++spawnCounter;
            MathUtil.setDirection(tempVec, 270, Math.abs(random.nextInt() % 360));
        } else {
            if (type > 10) {
                variant = type - 10;
                type = 1;
            }

            if (type == 1) {
                particleId = (byte)(44 + (shakeTimer & 7));
                ++shakeTimer;
                MathUtil.setDirection(tempVec, Math.abs(random.nextInt() % 91) + 180, Math.abs(random.nextInt() % 360));
            } else if (type == 3) {
                ++spawnCounter;
                particleId = (byte)(59 + (spawnCounter & 1));
                MathUtil.setDirection(tempVec, Math.abs(random.nextInt() % 91) + 180, Math.abs(random.nextInt() % 360));
            } else {
                particleId = 58;
            }
        }

        int[] data = spriteTicks;
        int[] pos = xOffsets;
        pos[0] = x;
        pos[1] = y;
        pos[2] = z;
        data[0] = -2000 - particleId;
        data[1] = speed;
        if (particleId >= 20 && particleId <= 57) data[2] = 100; else data[2] = 50;
        if (particleId < 20) data[3] = 250; else data[3] = 400;
        data[4] = Math.abs(random.nextInt() % 359);
        if (particleId == 58) data[2] = 0;
        data[5] = Math.abs(random.nextInt() % 359);
        if (particleId > 43 && particleId < 52) data[6] = variant;
        MathUtil.initSpark(pos, tempVec, data);
    }

    //затемняем экран
    static final void fadeBrightness(short level) {
        if (level > 255) {
            level = 255;
            aimLimit = 255;
        }
        if (level < 0) {
            level = 0;
            aimLimit = 0;
        }
        int remaining = 26400;
        int[] paletteData = palette;
        short redLevel = level;
        int redShift = 8;
        if (actors[0].active) {
            redLevel = 1;
            redShift = 0;
        }
        while(--remaining >= 0) {
            int colorVal = paletteData[remaining];
            paletteData[remaining] = ((colorVal >> 16 & 255) * redLevel >> redShift << 16) | ((colorVal >> 8 & 255) * level >> 8 << 8) | (colorVal & 255) * level >> 8;
        }
        if (redShift != 0 && aimLimit < 255) {
            aimLimit = (short)(aimLimit + 1);
        }

    }

    public static final void releaseResources() {
        blockers = null;
        heightMap = null;
        hitFlags = null;
        floorLevels = null;
        planeNormals = null;
        shapes = null;
        anglesBuffer = null;
    }

    public static final void clearSlots2() {
        GameState actor;
        int slot;
        for(slot = 0; slot < actorCount; ++slot) {
            actor = actors[slot];
            switch(actor.fill) {
                case 1:
                    actors[slot].tiles[42] = null;
                    actors[slot].frames[42] = null;
                    actors[slot].tiles[35] = null;
                    actors[slot].frames[35] = null;
                    actors[slot].tiles[7] = null;
                    actors[slot].frames[7] = null;
                    actors[slot].tiles[15] = null;
                    actors[slot].frames[15] = null;
                    break;
                case 2:
                    actors[slot].tiles[9] = null;
                    actors[slot].frames[9] = null;
                    actors[slot].tiles[19] = null;
                    actors[slot].frames[19] = null;
                    actors[slot].tiles[29] = null;
                    actors[slot].frames[29] = null;
                    break;
                case 3:
                    actors[slot].tiles[9] = null;
                    actors[slot].frames[9] = null;
            }
        }

        if (slotActive[1]) {
            frameSets[1].tileMap[42] = null;
            frameSets[1].edgeTable[42] = null;
            frameSets[1].tileMap[35] = null;
            frameSets[1].edgeTable[35] = null;
            frameSets[1].tileMap[7] = null;
            frameSets[1].edgeTable[7] = null;
            frameSets[1].tileMap[15] = null;
            frameSets[1].edgeTable[15] = null;
        }

        if (slotActive[2]) {
            frameSets[2].tileMap[9] = null;
            frameSets[2].edgeTable[9] = null;
            frameSets[2].tileMap[19] = null;
            frameSets[2].edgeTable[19] = null;
            frameSets[2].tileMap[29] = null;
            frameSets[2].edgeTable[29] = null;
        }

        if (slotActive[3]) {
            frameSets[3].tileMap[9] = null;
            frameSets[3].edgeTable[9] = null;
        }
    }

    public static final void unloadAll() {
        clearPalette();
        MenuView.loader.setProgress(10);
        clearFlags();
        MenuView.loader.setProgress(20);
        clearArrays();
        MenuView.loader.setProgress(30);
        releaseResources();
        MenuView.loader.setProgress(40);
        clearModels();
        MenuView.loader.setProgress(50);
        clearActors();
        MenuView.loader.setProgress(60);
        ScriptRunner.clearScript();
        MenuView.loader.setProgress(70);
        clearCaches();
        MenuView.loader.setProgress(80);
        clearHandler();
        clearNames();
        MenuView.loader.setProgress(90);
        ScriptRunner.clearScript();
        MenuView.loader.setProgress(100);
        MenuView.loader.setProgress(100);
        System.gc();
        System.gc();
    }

    public static final void clearFlags() {
        flagUsed = null;
        flags2 = null;
        slotActive = null;
    }

    public static final void clearArrays() {
        yOffsets = null;
        spriteDelays = null;
        xOffsets = null;
        spriteTicks = null;
        indexBuffer = null;
        effectPool = null;
        vectors = null;
        scaleTable = null;
        intScratch = null;
        lightTable = null;
        actorPos = null;
        tempVec = null;
        effectSlots = null;
        effectTable = null;
        flagBuffer = null;
        shadedPixels = null;
    }

    public static final void clearHandler() {
        currentObject = null;
    }

    static final void clearNames() {
        names = null;
    }

    public static final void clearModels() {
        frames = null;
        objects = null;
    }

    public static final void clearPalette() {
        palette = null;
    }

    public static final void clearCaches() {
        tileFlags = null;
        trailBuffers = null;
        scratchRows = null;
        tileData = null;
        rowSpeeds = null;
    }

    public static final void clearActors() {
        frameSets = null;
        actors = null;
    }

    static final void applyTriggers() {
        switch(GameCanvas2.stage) {
            case 2:
                hitFlags[cursorIndex] = 0;
                break;
            case 3:
                if (flags[2] == 0) {
                    flags[2] = 1;
                } else {
                    hitFlags[cursorIndex] = 0;
                }
                break;
            case 4:
                if (cursorIndex == -1) {
                    flags[2] = 1;
                } else {
                    hitFlags[cursorIndex] = 0;
                }
                break;
            case 5:
                if (cursorIndex == 18) {
                    hitFlags[cursorIndex] = 0;
                    hitFlags[21] = 0;
                }
                break;
            case 6:
                if (cursorIndex == -1) {
                    flags[2] = 1;
                }
                break;
            case 8:
                if (cursorIndex == -1) {
                    flags[2] = 1;
                }
                break;
            case 9:
                if (cursorIndex == 100) {
                    cursor = 0;
                } else if (cursorIndex < 0) {
                    flags[2] = (byte)Math.abs(cursorIndex);
                } else {
                    hitFlags[cursorIndex] = 0;
                }
                break;
            case 10:
                if (cursorIndex < 0) {
                    cursorIndex = (byte)Math.abs(cursorIndex);
                    cursorIndex = (byte)(cursorIndex - 1);
                    flags[cursorIndex * 3 + 2] = 1;
                } else {
                    hitFlags[cursorIndex] = 0;
                }
                break;
            case 11:
                if (cursorIndex > 50) {
                    if (cursorIndex == 64) {
                        cursor |= 1;
                    }

                    if (cursorIndex == 65) {
                        cursor |= 2;
                    }

                    if (cursor == 3) {
                        hitFlags[65] = 0;
                    }
                } else if (cursorIndex < 0) {
                    cursorIndex = (byte)Math.abs(cursorIndex);
                    cursorIndex = (byte)(cursorIndex - 1);
                    if (flags[cursorIndex * 3 + 1] != 0) {
                        flags[cursorIndex * 3 + 1] = 0;
                    }

                    flags[cursorIndex * 3 + 2] = 1;
                } else {
                    cursorIndex = (byte)(cursorIndex - 1);
                    flags[cursorIndex * 3 + 2] = -1;
                }
        }

        lastTrigger = cursorIndex;
    }

    public static final void resolveCollisions(int[] point, int index) {
        int[] childHit = new int[4];
        int count = shapes[index].phase;
        int[] scratchData = indexBuffer;

        while(--count >= 0) {
            int childIndex = evaluateCandidate(point, shapes[index].flags[count], scratchData, index);
            if (childIndex >= 0) {
                if (hitFlags[childIndex] == 1 || hitFlags[childIndex] < 0) {
                    groups[shapes[childIndex].flags[0]].ready = true;
                    groups[shapes[childIndex].flags[1]].ready = true;
                }

                int base = chunkCount - 5;
                childHit[0] = scratchData[base];
                childHit[1] = scratchData[base + 1];
                childHit[2] = scratchData[base + 2];
                childHit[3] = scratchData[base + 3];
                if (scratchData[base + 4] == 999) {
                    scratchData[base + 4] = -1;
                } else {
                    resolveCollisions(childHit, childIndex);
                }
            }
        }
    }

    // each queued entry holds four clip-plane offsets followed by a chunk index
    public static final void finishFrame(int[] entries) {
        int[][] planes = new int[][]{{0, 0, 1}, {0, -projectionScale, 0}, {0, projectionScale, 0}, {projectionScale, 0, 0}, {-projectionScale, 0, 0}};
        PolygonClipper[] list = groups;

        for(int i = groups.length - 1; i >= 0; --i) {
            list[i].ready = false;
        }

        for(int i = chunkCount - 5; i >= 0; i -= 5) {
            planes[1][2] = entries[i];
            planes[2][2] = entries[i + 1];
            planes[3][2] = entries[i + 2];
            planes[4][2] = entries[i + 3];
            prepareAndRender(entries[i + 4], planes);
        }

        prepareAndRender(actionSeed, frustumPlanes);
        chunkCount = 0;
        if (!ScriptRunner.running && !actors[0].active) {
            if (actors[0].lastKey == -1 && focusIndex == -1) {
                drawCursor();
            } else {
                tickFlash();
            }
        }

        if (aimLimit != 255) {
            fadeBrightness(aimLimit);
        }
    }

    public static final void drawSprite(int[] target, int index, int scaleX, int scaleY) {
        int spriteWidth = sceneLimits[index][0];
        int spriteHeight = sceneLimits[index][1];
        int fullWidth = spriteWidth;
        int x = 152 - (scaleY * spriteHeight >> 8) - 2;
        int y = (scaleX * (176 - spriteWidth) >> 8);
        drawX = (short)y;
        drawY = (short)x;
        if (y < 176 && y + spriteWidth >= 0 && x < 152 && x + spriteHeight >= 0) {
            int[] tilePixels = scratchGrid[index];
            byte[] tileMap = frameBytes[index];
            int[] scratchPixels = shadedPixels;
            short lumaScale = actors[0].maxHealth;
            if (lumaScale < 30) {
                lumaScale = 30;
            }

            int pixelCount = tilePixels.length;

            for(int i = 0; i < pixelCount; ++i) {
                int pixel = tilePixels[i];
                scratchPixels[i] = (pixel & -16777216) + ((pixel >> 16 & 255) * lumaScale >> 8 << 16) + ((pixel >> 8 & 255) * lumaScale >> 8 << 8) + ((pixel & 255) * lumaScale >> 8);
            }

            int u = 0;
            int v = 0;
            int consumed = 176 - spriteWidth;
            if (y < 0) {
                u = -y;
                consumed -= y;
                y = 0;
            }

            if (x < 0) {
                v = -x;
                x = 0;
            }

            if (y + spriteWidth > 176) {
                spriteWidth = 176 - y;
                consumed = 176 - spriteWidth;
            }

            if (x + spriteHeight > 152) {
                spriteHeight = 152 - x;
            }

            int byteIndex = 0;
            int runLength = 0;
            int destIndex = 0;
            int destOffset = x * 176 + y;

            for(int row = v; row < spriteHeight; ++row) {
                for(int col = u; col < spriteWidth; ++col) {
                    if (runLength == 0) {
                        byte run = tileMap[byteIndex];
                        if (run < 0) {
                            runLength = 0 - run;
                            ++byteIndex;
                        }

                        destIndex = scratchPixels[tileMap[byteIndex++]];
                        if (destIndex == 0 && runLength > 0) {
                            if (col + runLength < fullWidth) {
                                destOffset += runLength + 1;
                                col += runLength;
                                runLength = 0;
                                continue;
                            }

                            runLength = runLength - (fullWidth - col) + 1;
                            destOffset += fullWidth - col;
                            break;
                        }
                    } else {
                        if (destIndex == 0 && runLength > 0 && col + runLength <= fullWidth) {
                            destOffset += runLength;
                            col += runLength - 1;
                            runLength = 0;
                            continue;
                        }

                        --runLength;
                    }

                    if (destIndex != 0) {
                        target[destOffset] = destIndex;
                    }

                    ++destOffset;
                }

                destOffset += consumed;
            }

        }
    }
}
