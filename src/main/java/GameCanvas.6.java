import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {
    static byte mode;
    static byte subMode;
    static byte fadeStep;
    static int[][] scratchGrid;
    static byte[][] byteGrid;
    static short fadeLevel;
    static Frame[] frames;
    static FrameState[] objects;
    static TileMap[] frameSets;
    static GameState[] actors;
    static final int[] mapKey;
    static final int[] atlasKey;
    static byte difficulty;
    static byte[] chargeLevels;
    static byte[] cooldowns;
    static final short[] cameraAngles;
    static byte cursor;
    static byte cursorIndex;
    static int nextIndex;
    static int[] scaleTable;
    static boolean flipped;
    static short[][] mapRegions;
    static final byte[] delayTable;
    static int[] palette;
    static int[] intScratch;
    static int[] indexBuffer;
    static Vec3[] vectorPool;
    static int[] edgeBuffer;
    static int[] indexBuffer2;
    static Vec3[] effectPool;
    static int[] xOffsets;
    static int[] yOffsets;
    static byte[] pendingSlots;
    static byte[] pendingValues;
    static short[] hitBoxes;
    static boolean loaded;
    static boolean[] flags2;
    static final short[] zoneCoords;
    static boolean[] flagUsed;
    static boolean[] slotActive;
    static final byte[] fullCharges;
    static final byte[] frameTimes;
    static int[] lightTable;
    static String[][] names;
    static FrameState currentObject;
    static short bodyCount;
    static int[][] trailBuffers;
    static int[] shadedPixels;
    static int[] scratchRows;
    static int[] actorPos;
    static int[][] effectSlots;
    static byte[] nextOrder;
    static byte orderIndex;
    static int[][] effectTable;
    static byte[][] tileFlags;
    static byte[][] tileData;
    static short actorCount;
    static int[] tempVec;
    static int cameraZ;

    public static final void initGame(int level) {
        int i;
        int i2;
        int amount;
        int count;
        Game.pendingRequest = 0;
        Game.exitPending = false;
        Game.syncCounter = 5;
        Game.started = false;
        Game.stage = (byte) level;

        pendingSlots = new byte[4];
        for (i = 0; i < 4; i++) {
            pendingSlots[i] = -1;
        }
        pendingValues = new byte[4];
        for (i = 0; i < 4; i++) {
            pendingValues[i] = -1;
        }
        // Integrity check: the app property must match the value stored at the end of the resource;
        // on a mismatch the out-of-range write stops the game.
        count = 10;
        amount = 0;
        String str = NET_Lizard.app.getAppProperty(Resources.unpackString(Game.encodedPropertyName));
        for (i2 = 0; i2 < str.length() - 1; i2++) {
            count *= 10;
        }
        for (i2 = 0; i2 < str.length(); i2++) {
            count /= 10;
            amount += (str.charAt(i2) - '0') * count;
        }
        byte[] b = Resources.instance.readResource(Resources.unpackString(Game.encodedImageA), -1);
        if ((((b[b.length - 4] ^ 101) & 0xff) << 24 | ((b[b.length - 3] ^ 101) & 0xff) << 16
                | ((b[b.length - 2] ^ 101) & 0xff) << 8 | (b[b.length - 1] ^ 101) & 0xff) != amount) {
            b[b.length + 2] = 1;
            b[800] = 1;
        }
        allocatePalette();
        Screen.loader.setProgress(10);
        allocateFlags();
        Screen.loader.setProgress(15);
        allocateTables();
        Screen.loader.setProgress(25);
        loadLevel(level);
        Screen.loader.setProgress(40);
        Game.recordLevel(level);
        xOffsets = new int[65 + actorCount + bodyCount];
        edgeBuffer = new int[65 + actorCount + bodyCount];
        allocateCurrentObject();
        loadObjectFrames();
        Screen.loader.setProgress(45);
        loadUnitFrames();
        Screen.loader.setProgress(50);
        clearSlots2();
        Screen.loader.setProgress(55);
        if (level != 0) {
            Script.loadScript(level);
        }
        resetState(level);

        if (level != 0) {
            loadFrames();
        }
        Screen.loader.setProgress(60);
        loadTileData();
        Screen.loader.setProgress(90);

        actors[0].bonus = actors[0].bonus;
        clearFlags();
        if (level != 0) {
            loadNames(level);
        }
        Screen.loader.setProgress(100);

        if (Screen.cheatFlagEight) {
            for (i = 1; i < 7; i++) {
                cooldowns[i] = frameTimes[i];
                chargeLevels[i] = fullCharges[i];
                nextOrder[i] = 1;
            }
        }

        // Same integrity check as above.
        amount = 0;
        count = 10;
        String str2 = NET_Lizard.app.getAppProperty(Resources.unpackString(Game.encodedPropertyName));
        for (i2 = 0; i2 < str2.length() - 1; i2++) {
            count *= 10;
        }
        for (i2 = 0; i2 < str2.length(); i2++) {
            count /= 10;
            amount += (str2.charAt(i2) - 48) * count;
        }
        byte[] b2 = Resources.instance.readResource(Resources.unpackString(Game.encodedImageA), -1);
        if ((((b2[b2.length - 4] ^ 0x65) & 0xff) << 24 | ((b2[b2.length - 3] ^ 0x65) & 0xff) << 16
                | ((b2[b2.length - 2] ^ 0x65) & 0xff) << 8 | (b2[b2.length - 1] ^ 0x65) & 0xff) != amount) {
            b2[b2.length + 2] = 1;
            b2[500] = 1;
        }
        if (flipped) {
            Script.run();
            if (!Link.serverMode) {
                Game.syncLink.flags[1] = 1;
                Link.frameReady = false;
                Game.exitPending = true;
            }
        }
    }


    public static final void applyFrameSets() {
        for (int i = 0; i < actors.length; i++) {
            byte b = actors[i].fill;
            if (b == 0) {
                b = 1;
            }
            if (frameSets[b] != null) {
                actors[i].frames = frameSets[b].edgeTable;
                actors[i].tiles = frameSets[b].tileMap;
                actors[i].heights = frameSets[b].tileFlags;
            }
        }
    }

    public static final void allocateFlags() {
        flagUsed = new boolean[57];
        flags2 = new boolean[59];
        slotActive = new boolean[5];
    }

    public static final void allocateTables() {
        int i;
        yOffsets = new int[206];
        indexBuffer2 = new int[206];
        indexBuffer = new int[200];
        effectPool = new Vec3[10];
        vectorPool = new Vec3[10];
        for (i = 0; i < 10; i++) {
            effectPool[i] = new Vec3();
            vectorPool[i] = new Vec3();
        }
        scaleTable = new int[441];
        for (i = 1; i < 441; i++) {
            scaleTable[i] = 65536 / i;
        }
        intScratch = new int[24640];
        for (i = 1; i < 24640; i++) {
            intScratch[i] = 262144 / i;
        }
        lightTable = new int[618];

        actorPos = new int[3];
        tempVec = new int[3];
        effectSlots = new int[50][13];
        effectTable = new int[15][6];
        shadedPixels = new int[128];
    }

    static final void loadNames(int level) {
        int i;
        int i2 = level - 1;
        String[][] strArr = Resources.instance.splitFields("tg", 61);
        String[] strArr2 = new String[strArr[i2].length];
        for (int i3 = 0; i3 < strArr[i2].length; i3++) {
            strArr2[i3] = new String(strArr[i2][i3]);
        }
        names = new String[strArr2.length][];
        for (i = 0; i < strArr2.length; i++) {
            String str = strArr2[i];
            names[i] = Resources.instance.wrapTextDefault(str, Game.font, 176, true);
        }
    }

    private static final void loadObjectFrames() {
        frames = new Frame[59];
        for (int index = 0; index < 59; index++) {
            if (flags2[index]) {
                int pos = -2;
                byte[] bArr = Resources.instance.readResource(new StringBuffer().append("o/o").append(index).toString(), -1);
                frames[index] = new Frame();
                Frame frame = frames[index];
                pos += 2;
                frame.x = MathUtil.readShort(bArr[0], bArr[1]) << 16;
                pos += 2;
                frame.y = MathUtil.readShort(bArr[2], bArr[3]) << 16;
                pos += 2;
                frame.w = MathUtil.readShort(bArr[4], bArr[5]) << 16;
                pos += 2;
                frame.z = MathUtil.readShort(bArr[6], bArr[7]) << 16;
                pos += 2;
                frame.size = MathUtil.readShort(bArr[8], bArr[9]) << 16;
                pos += 2;
                frame.rank = MathUtil.readShort(bArr[10], bArr[11]) << 16;
                int extentX = frame.x >> 16;
                int extentY = frame.y >> 16;
                int extentZ = frame.w >> 16;
                int lengthSquared = extentX * extentX + extentY * extentY + extentZ * extentZ;
                // integer square root, one bit at a time
                int bit = 65536;
                int root = 0;
                while ((bit >>= 1) > 0) {
                    if ((root + bit) * (root + bit) <= lengthSquared) {
                        root += bit;
                    }
                }
                frame.radiusX = ((root << 3) * 176) << 1;
                frame.radiusY = (root << 1) * 152;
                pos += 2;
                pos += 2;
                pos += 2;
                pos += 2;
                pos += 2;
                int vertexCount = MathUtil.readShort(bArr[20], bArr[21]);
                pos += 2;
                int faceCount = MathUtil.readShort(bArr[22], bArr[23]);
                pos += 2;
                int uvCount = MathUtil.readShort(bArr[24], bArr[25]);
                frame.vertexCount = vertexCount;
                frame.vertices = new short[vertexCount * 3];
                frame.faces = new short[faceCount << 4];
                int uvLength = uvCount << 1;
                int[] uvs = new int[uvLength];
                int vertex = 0;
                for (int i = 0; i < vertexCount; i++) {
                    pos += 2;
                    frame.vertices[vertex] = (short) MathUtil.readShort(bArr[pos], bArr[pos + 1]);
                    pos += 2;
                    frame.vertices[vertex + 1] = (short) MathUtil.readShort(bArr[pos], bArr[pos + 1]);
                    pos += 2;
                    frame.vertices[vertex + 2] = (short) MathUtil.readShort(bArr[pos], bArr[pos + 1]);
                    vertex += 3;
                }
                int face = 0;
                for (int i = 0; i < faceCount; i++) {
                    pos += 2;
                    frame.faces[face] = (short) (MathUtil.readShort(bArr[pos], bArr[pos + 1]) * 3);
                    pos += 2;
                    frame.faces[face + 1] = (short) (MathUtil.readShort(bArr[pos], bArr[pos + 1]) * 3);
                    pos += 2;
                    frame.faces[face + 2] = (short) (MathUtil.readShort(bArr[pos], bArr[pos + 1]) * 3);
                    face += 16;
                }
                face = 0;
                pos++;
                for (int i = 0; i < faceCount; i++) {
                    pos++;
                    frame.faces[face + 10] = (short) bArr[pos];
                    pos++;
                    frame.faces[face + 11] = (short) bArr[pos];
                    pos++;
                    frame.faces[face + 12] = (short) bArr[pos];
                    face += 16;
                }
                pos--;
                int uvScale = 64;
                if (index >= 44 && index <= 51) {
                    uvScale = 128;
                }
                for (int i = 0; i < uvLength; i += 2) {
                    pos += 2;
                    uvs[i] = (int) (uvScale * MathUtil.readShort(bArr[pos], bArr[pos + 1]) / 100L);
                    pos += 2;
                    uvs[i + 1] = (int) (uvScale * MathUtil.readShort(bArr[pos], bArr[pos + 1]) / 100L);
                }
                face = 0;
                for (int i = 0; i < faceCount; i++) {
                    pos += 2;
                    frame.faces[face + 3] = (short) uvs[MathUtil.readShort(bArr[pos], bArr[pos + 1]) << 1];
                    frame.faces[face + 4] = (short) uvs[(MathUtil.readShort(bArr[pos], bArr[pos + 1]) << 1) + 1];
                    pos += 2;
                    frame.faces[face + 5] = (short) uvs[MathUtil.readShort(bArr[pos], bArr[pos + 1]) << 1];
                    frame.faces[face + 6] = (short) uvs[(MathUtil.readShort(bArr[pos], bArr[pos + 1]) << 1) + 1];
                    pos += 2;
                    frame.faces[face + 7] = (short) uvs[MathUtil.readShort(bArr[pos], bArr[pos + 1]) << 1];
                    frame.faces[face + 8] = (short) uvs[(MathUtil.readShort(bArr[pos], bArr[pos + 1]) << 1) + 1];
                    face += 16;
                }
                face = 0;
                pos += 2;
                for (int i = 0; i < faceCount; i++) {
                    frame.faces[face + 9] = (short) bArr[pos];
                    flagUsed[frame.faces[face + 9]] = true;
                    pos++;
                    face += 16;
                }
            }
        }
        byte[] bArr2 = Resources.instance.readResource("oi", -1);
        for (int i = 0; i < objects.length; i++) {
            FrameState frameState = objects[i];
            if (frameState.code < 120) {
                int flagPos = frameState.code << 2;
                if (bArr2[flagPos] == 1) {
                    frameState.dirty = true;
                }
                if (bArr2[flagPos + 1] == 1) {
                    frameState.visible = true;
                }
                if (bArr2[flagPos + 2] == 1) {
                    frameState.active = true;
                }
                if (bArr2[flagPos + 3] == 1) {
                    frameState.locked = true;
                }
                Frame frame2 = frames[frameState.code];
                frameState.values = frame2.vertices;
                frameState.weights = frame2.faces;
                frameState.x = frame2.x;
                frameState.z = frame2.z;
                frameState.y = frame2.y;
                frameState.size = frame2.size;
                frameState.w = frame2.w;
                frameState.rank = frame2.rank;
            }
        }
        int hitCount = 0;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i].code > 39 && objects[i].code < 44) {
                hitCount++;
            }
        }
        hitBoxes = new short[hitCount * 3];
        int slot = 0;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i].code > 39 && objects[i].code < 44) {
                hitBoxes[slot * 3] = (short) i;
                hitBoxes[(slot * 3) + 1] = (short) 0;
                hitBoxes[(slot * 3) + 2] = (short) 0;
                slot++;
            }
        }
    }

    static final void restoreSave(boolean keepStage, boolean withOptions) {
        Resources.firstLoad = true;
        Resources.loadBuffer();
        if (Game.soundEnabled) {
            resetGameState();
            return;
        }
        if (withOptions) {
            Sound.volumeLevel = Resources.buffer[0];
            if (Resources.buffer[1] == 1) {
                Game.initialized = true;
            } else {
                Game.initialized = false;
            }
            if (Resources.buffer[2] == 1) {
                Game.fontLoaded = false;
            } else {
                Game.fontLoaded = true;
            }
            if (Resources.buffer[3] == 1) {
                Game.splashShown = true;
            } else {
                Game.splashShown = false;
            }
            Game.selectedIndex = Resources.buffer[11];
            if (Resources.buffer[13] == 0) {
                Game.optionsOpen = true;
            } else {
                Game.optionsOpen = false;
            }
            if (Resources.buffer[16] == 1) {
                Game.watchdogEnabled = true;
            } else {
                Game.watchdogEnabled = false;
            }
            Game.layout = Resources.buffer[20];
            if (Resources.buffer[21] == 1) {
                Game.splashShown = true;
            } else {
                Game.splashShown = false;
            }
        }
        if (!keepStage) {
            Game.stage = Resources.buffer[17];
        }
        if (Game.stage == 0) {
            Game.stage = 1;
        }
        CreatureAi.phaseMarker = Resources.buffer[18];
        Game.frameTick = Resources.buffer[19];
        // each stage keeps an 18-byte record starting at offset 22
        int i2 = 22 + (18 * (Game.stage - 1));
        int i3 = 1;
        CreatureAi.phaseMarker = Resources.buffer[i2];
        i2++;
        int i4 = 0;
        while (i4 < 7) {
            if ((Resources.buffer[i2] & i3) != 0) {
                nextOrder[i4] = 1;
            } else {
                nextOrder[i4] = 0;
            }
            i3 <<= 1;
            i4++;
        }
        i2++;
        for (int i5 = 0; i5 < 7; i5++) {
            cooldowns[i5] = Resources.buffer[i2];
            i2++;
        }
        for (int i6 = 0; i6 < 7; i6++) {
            chargeLevels[i6] = Resources.buffer[i2];
            i2++;
        }
        nextOrder[0] = 1;
        orderIndex = Resources.buffer[i2];
        i2++;
        cameraZ = Resources.buffer[i2];
        for (int i8 = 0; i8 < Game.levelIds.length; i8++) {
            Game.levelIds[i8] = (short) ((Resources.buffer[i2] << 8) | Resources.buffer[i2 + 1]);
            i2 += 2;
        }
    }

    public static final void allocatePalette() {
        palette = new int[27104];
    }

    public static final void allocateCurrentObject() {
        currentObject = new FrameState();
    }

    public static final void loadTileData() {
        int i2;
        int i3;
        difficulty = (byte) 0;
        tileFlags = new byte[57][];
        trailBuffers = new int[57][];
        int shownProgress = 0;
        for (i2 = 0; i2 < 57; i2++) {
            if (flagUsed[i2]) {
                difficulty = (byte) (difficulty + 1);
                try {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append(Resources.unpackString(mapKey));
                    stringBuffer.append(i2);
                    byte[] bArr = Resources.instance.readResource(stringBuffer.toString(), -1);
                    trailBuffers[i2] = loadTransforms(bArr);
                    tileFlags[i2] = extractImage(bArr, false, 0, 0, 0, 0);
                    i3 = (i2 * 30) / 57;
                    if (i3 > shownProgress) {
                        shownProgress = i3;
                        Screen.loader.setProgress(i3 + 60);
                    }
                } catch (Exception ex) {
                    // a texture that fails to load is skipped
                }
            }
        }
        tileData = new byte[91][];
        byte[] bArr2 = Resources.instance.readResource(Resources.unpackString(atlasKey), -1);
        int regionCount = loadTable();
        scratchRows = loadTransforms(bArr2);
        i2 = 0;
        while (i2 < regionCount) {
            i3 = mapRegions[i2][0];
            int i6 = mapRegions[i2][1];
            int i7 = mapRegions[i2][2];
            int i8 = mapRegions[i2][3];
            tileData[i2] = extractImage(bArr2, true, i3, i6, i7, i8);
            i2++;
        }
        Screen.loadSprites();
    }

    private static final void loadUnitFrames() {
        actors[0].state = 1;
        frameSets = new TileMap[5];
        for (int i13 = 0; i13 < 5; i13++) {
            if (slotActive[i13]) {
                int pos = -2;
                byte[] bArr = Resources.instance.readResource(new StringBuffer().append("un").append(i13).toString(), -1);
                frameSets[i13] = new TileMap();
                TileMap set = frameSets[i13];
                pos += 2;
                set.originX = MathUtil.readShort(bArr[0], bArr[1]) << 16;
                pos += 2;
                set.originY = MathUtil.readShort(bArr[2], bArr[3]) << 16;
                pos += 2;
                set.stepX = MathUtil.readShort(bArr[4], bArr[5]) << 16;
                pos += 2;
                set.stepY = MathUtil.readShort(bArr[6], bArr[7]) << 16;
                pos += 2;
                set.width = MathUtil.readShort(bArr[8], bArr[9]) << 16;
                pos += 2;
                set.height = MathUtil.readShort(bArr[10], bArr[11]) << 16;
                pos += 2;
                int vertexCount = MathUtil.readShort(bArr[12], bArr[13]);
                pos += 2;
                int faceCount = MathUtil.readShort(bArr[14], bArr[15]);
                pos += 2;
                int uvCount = MathUtil.readShort(bArr[16], bArr[17]);
                pos += 2;
                int poseCount = MathUtil.readShort(bArr[18], bArr[19]);
                set.tileMap = new short[poseCount][];
                set.edgeTable = new byte[poseCount][];
                set.edgeCount = vertexCount;
                set.nodeCount = faceCount;
                for (int i15 = 0; i15 < poseCount; i15++) {
                    set.edgeTable[i15] = new byte[faceCount * 3];
                    set.tileMap[i15] = new short[(vertexCount + 13) * 3];
                }
                set.tileFlags = new short[(faceCount + 22) << 4];
                int uvLength = uvCount << 1;
                short[] sArr = new short[uvLength];
                int signX = 1;
                int signY = 1;
                // the first three sets are mirrored on both axes
                if (i13 < 3) {
                    signX = -1;
                }
                if (i13 < 3) {
                    signY = -1;
                }
                for (int i3 = 0; i3 < poseCount; i3++) {
                    for (int i12 = 0; i12 < vertexCount; i12++) {
                        pos += 2;
                        set.tileMap[i3][i12 * 3] = (short) (MathUtil.readShort(bArr[pos], bArr[pos + 1]) * signX);
                        pos += 2;
                        set.tileMap[i3][(i12 * 3) + 1] = (short) (MathUtil.readShort(bArr[pos], bArr[pos + 1]) * signY);
                        pos += 2;
                        set.tileMap[i3][(i12 * 3) + 2] = (short) MathUtil.readShort(bArr[pos], bArr[pos + 1]);
                    }
                }
                int faceLength = faceCount << 4;
                for (int i12 = 0; i12 < faceLength; i12 += 16) {
                    pos += 2;
                    set.tileFlags[i12] = (short) (MathUtil.readShort(bArr[pos], bArr[pos + 1]) * 3);
                    pos += 2;
                    set.tileFlags[i12 + 1] = (short) (MathUtil.readShort(bArr[pos], bArr[pos + 1]) * 3);
                    pos += 2;
                    set.tileFlags[i12 + 2] = (short) (MathUtil.readShort(bArr[pos], bArr[pos + 1]) * 3);
                }
                int normalLength = faceCount * 3;
                pos++;
                for (int i = 0; i < poseCount; i++) {
                    for (int i12 = 0; i12 < normalLength; i12 += 3) {
                        pos++;
                        set.edgeTable[i][i12] = (byte) (bArr[pos] * signX);
                        pos++;
                        set.edgeTable[i][i12 + 1] = (byte) (bArr[pos] * signY);
                        pos++;
                        set.edgeTable[i][i12 + 2] = bArr[pos];
                    }
                }
                pos--;
                for (int i12 = 0; i12 < uvLength; i12 += 2) {
                    pos += 2;
                    sArr[i12] = (short) (int) (128L * MathUtil.readShort(bArr[pos], bArr[pos + 1]) / 1000L);
                    pos += 2;
                    sArr[i12 + 1] = (short) (int) (128L * MathUtil.readShort(bArr[pos], bArr[pos + 1]) / 1000L);
                }

                int i2 = faceCount << 4;
                for (int i11 = 0; i11 < i2; i11 += 16) {
                    pos += 2;
                    set.tileFlags[i11 + 3] = sArr[MathUtil.readShort(bArr[pos], bArr[pos + 1]) << 1];
                    set.tileFlags[i11 + 4] = sArr[(MathUtil.readShort(bArr[pos], bArr[pos + 1]) << 1) + 1];
                    pos += 2;
                    set.tileFlags[i11 + 5] = sArr[MathUtil.readShort(bArr[pos], bArr[pos + 1]) << 1];
                    set.tileFlags[i11 + 6] = sArr[(MathUtil.readShort(bArr[pos], bArr[pos + 1]) << 1) + 1];
                    pos += 2;
                    set.tileFlags[i11 + 7] = sArr[MathUtil.readShort(bArr[pos], bArr[pos + 1]) << 1];
                    set.tileFlags[i11 + 8] = sArr[(MathUtil.readShort(bArr[pos], bArr[pos + 1]) << 1) + 1];
                }
                for (int i5 = 0; i5 < i2; i5 += 16) {
                    pos += 2;
                    set.tileFlags[i5 + 9] = (byte) MathUtil.readShort(bArr[pos], bArr[pos + 1]);
                    flagUsed[set.tileFlags[i5 + 9]] = true;
                }
            }
        }
        applyFrameSets();
    }
}
