import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {
    static byte gameState;
    static byte subState;
    static byte menuIndex;
    static int[][] levelData;
    static byte[][] mapLayers;
    static short frameCounter;
    static int[] palette;
    // Frame sequences of the burst effects, indexed by effect type.
    private static final int[][] effectFrames;
    static Prop[] props;
    static FrameState[] frameStates;
    static Marker[] markers;
    static CameraController[] cameras;
    static Segment[] segments;
    static GameState[] actors;
    static final int[] fogColors;
    static final int[] skyColors;
    static final int[] groundColors;
    static int score;
    static byte level;
    static byte[] weaponClip;
    static byte[] weaponAmmo;
    static byte shellSpeedSign;
    static final byte[] enemyTiers;
    static final short[] spriteHeights;
    static final short[] zoomLevels;
    static final byte[] itemBonus;
    static byte[] inventory;
    static byte[] flagBuffer;
    static final short[] skyGradient;
    static byte weaponIndex;
    static byte nextWeapon;
    static int killCount;
    static int[] scores;
    static boolean paused;
    static short[][] paths;
    static final byte[] weaponMaxClip;
    static int[] timers;
    static short shellSpeed;
    static int[] spawnPoints;
    static short messageTimer;
    static int messageId;
    static int[] keyStates;
    static boolean gameOver;
    static short bossHealth;
    static Vec3[] tempVectors;
    static int[] sortKeys;
    static int[] sortOrder;
    static Vec3[] projectileVectors;
    static byte focusIndex;
    static int tick;
    static int[] screenX;
    static int[] screenY;
    static byte[] recentEvents;
    static byte[] eventQueue;
    static byte menuPage;
    static byte selectedItem;
    static byte dialogState;
    static final short[] itemValues;
    static short[] lightLevels;
    static int lightTimer;
    static short[] soundQueue;
    static boolean loaded;
    static boolean[] doorsOpen;
    static final short[] waypoints;
    static boolean[] switchesOn;
    static boolean[] areasVisited;
    static byte ambientLight;
    static byte minLight;
    static final byte[] weaponDamage;
    static final byte[] weaponReload;
    static int[] hudValues;
    static byte flashTimer;
    static final byte[] reloadOffsets;
    static final byte[] recoilOffsets;
    static final byte[] bobHeights;
    static final byte[] swayOffsets;
    static boolean levelComplete;
    static String[][] texts;
    public static Random random;
    static byte menuCursor;
    static byte menuScroll;
    static short loadProgress;
    static byte saveSlot;
    static byte hitFlash;
    static byte damageDirection;
    static int fadeLevel;
    static FrameState currentView;
    static int cameraShake;
    static short shakeTimer;
    static int cellSize;
    static int cellSizeFixed;
    static short[] floorHeights;
    static byte[] cellFlags;
    static int[][] cellLinks;
    static int[] renderList;
    static int[] depthBuffer;
    static final byte[] enemyCounts;
    static final short[] fogGradient;
    static final int[][] neighbourOffsets;
    static short lastHit;
    static final int[] wallTiles;
    static byte[] tileMap;
    static final byte[] weaponSpread;
    static byte skyIndex;
    static final int[] triangleOffsets;
    static byte comboCount;
    static final short[] lightPositions;
    static final short[] spawnCoords;
    static byte[] levelFlags;
    static short[] levelScores;
    static short shotOwner;
    static int cameraRoll;
    static short pickupTimer;
    static short bonusTimer;
    static int pitchAngle;
    static int pitchSpeed;
    static int elapsedTicks;
    static int deathTimer;
    static int actionSeed;
    static int yawOffset;
    static int actorZ;
    static int[] actorPos;
    static final int[] leftHandFrames;
    static final int[] rightHandFrames;
    static final int[] gunFrames;
    static final int[] muzzleFrames;
    static int[][] effectSlots;
    static int projectileCount;
    static final int[] weaponColors;
    static byte ammoWarning;
    static final byte[] weaponDelay;
    static final byte[] walkCycle;
    static final byte[] fontWidths;
    static final short[] weaponRange;
    static short activeEffects;
    static boolean soundEnabled;
    static byte[] weaponOwned;
    static byte cheatIndex;
    static final short[] spriteScales;
    static byte fireCooldown;
    static byte reloadCooldown;
    static int frameTime;
    static int[][] burstEffects;
    static short effectCount;
    static byte objectiveIndex;
    static boolean vibrationEnabled;
    static short[] objectiveIds;
    static byte[][] levelScripts;
    static byte[][] dialogs;
    static boolean turnLeft;
    static boolean turnRight;
    static short actorCount;
    static int[] visibleActors;
    static boolean mapVisible;
    static byte mapZoom;
    static byte mapScale;
    static int cameraZ;
    static short[][] routes;
    static short brightness;
    static short fadeColor;
    static int hudOffset;
    static short timeLeft;
    static int screenWidth;
    static int screenHeight;
    private static String[] decodedStrings;
    private static byte[] data;
    private int decodeIndex = 0;
    private int pixelShift;
    private long lastFrameTime;
    private static long elapsedMs;
    private static MIDlet midlet;
    private Image image;
    private byte cipherFlag = 2;
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    private int framesPerSecond;
    private int frameDelayMs;
    private int pressedKeys;
    private int releasedKeys;
    private int lastKey;
    private long totalRunMs;
    private int frameCount;
    private byte[] readBuffer;
    private int[] rgbBuffer;
    private static int stringCount;
    private static int decoyInt0 = 1513334237;
    private static long decoyLong1 = 19526;
    private static int decoyInt2 = -1987871310;
    private static long decoyLong3 = 420348316;
    private static int decoyInt4 = 1060761828;
    private static long decoyLong5 = -1340827931;
    private static int decoyInt6 = 3172692;
    private static long decoyLong7 = 19526;
    private static int decoyInt8 = 19526;
    private static long decoyLong9 = 19526;
    private static int decoyInt10 = 19526;
    private static long decoyLong11 = 19526;
    private static int decoyInt12 = 19526;
    private static long decoyLong13 = 466702828;
    private static int decoyInt14 = 19526;
    private static long decoyLong15 = 3172692;
    private static int decoyInt16 = -1987871310;
    private static long decoyLong17 = 19526;
    private static int decoyInt18 = 19526;
    private static long decoyLong19 = 420348316;

    static {
        decodedStrings = new String[20];
        data = new byte[20778];
        stringCount = 0;
        random = new Random();
        paused = false;
        triangleOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 0, 1, 2, 0, 1, 2,
                0, 1, 2, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 1, 2, 3, 4, 0, 1, 2, 3, 4, 1, 2, 3, 4, 5, 0, 1, 2, 3, 1, 2, 3, 4,
                5, 6, 0, 1, 2, 1, 2, 3, 4, 5, 6, 7, 0, 1, 1, 2, 3, 4, 5, 6, 7, 8, 0};
        cellSize = 176;
        cellSizeFixed = 176 << 16;
        wallTiles = new int[]{76, 77, 88, 89};
        neighbourOffsets = new int[][]{{0, 0, cellSize}, {0, -cellSize, 76}, {0, cellSize, 77}, {cellSize, 0, 88}, {-cellSize, 0, 89}};
        cameraRoll = 0;
        cameraShake = 0;
        messageId = 0;
        effectFrames = new int[][]{{3, 2, 1, 0}, {6, 6}, {4}, {5}, {8, 7}, {9}, {10}, {11}, {12}, {13}, {8, 8, 7, 7}};
        cameraZ = 0;
        cheatIndex = 0;
        killCount = 0;
        gameOver = false;
        weaponMaxClip = new byte[]{6, 4, 9, 2, 20, 4, 5};
        weaponOwned = new byte[]{1, 0, 0, 0, 0, 0, 0};
        weaponAmmo = new byte[]{0, 0, 0, 0, 0, 0, 0};
        weaponClip = new byte[]{0, 0, 0, 0, 0, 0, 0};
        weaponReload = new byte[]{0, 9, 5, 30, 5, 10, 0};
        weaponDamage = new byte[]{0, 72, 50, 120, 30, 50, 0};
        weaponSpread = new byte[]{0, 7, 11, 4, 6, 7, 0};
        ammoWarning = 0;
        fireCooldown = 0;
        reloadCooldown = 0;
        spriteScales = new short[]{128, 256, 256, 256, 256, 256, 256, 256, 256, 256, 256, 256, 256, 256};
        spriteHeights = new short[]{128, 128, 150, 180, 200, 200, 220, 220, 256, 240, 0, 130, 70, 130};
        fogGradient = new short[]{70, 0, 70, 0, 70, 0, 90, 40, 100, 80, 150, 255, 150, 255, 150, 255, 200, 255, 200, 255, 200,
                255, 200, 255, 200, 255, 150, 255, 150, 255, 150, 200, 150, 150, 90, 80, 80, 0, 70, 0};
        skyGradient = new short[]{120, 10, 120, 20, 120, 30, 140, 40, 160, 80, 150, 255, 150, 255, 150, 255, 200, 255, 200, 255,
                200, 255, 200, 255, 200, 255, 150, 255, 150, 255, 170, 200, 170, 150, 160, 80, 140, 10, 120, 10};
        enemyCounts = new byte[]{5, 5, 5, 5, 5, 5};
        walkCycle = new byte[]{2, 6, 6, 9, 9, 6, 6, 2, 2};
        zoomLevels = new short[]{128, 256, 64, 200, 0, 256, 230, 256, 256, 256};
        enemyTiers = new byte[]{0, 2, 2, 2, 1};
        mapZoom = 0;
        mapScale = 4;
        bonusTimer = 0;
        loaded = false;
        fontWidths = new byte[]{8, 10, 10, 11, 8};
        weaponColors = new int[]{0, 16776960, 16776960, 16776960, 16776960, 255, 0};
        weaponRange = new short[]{2, 8, 7, 6, 70, 8, 2};
        weaponDelay = new byte[]{20, 20, 30, 20, 120, 60, 127};
        itemValues = new short[]{100, 100, 100, 1024, 80, 2000, 100, 2500};
        itemBonus = new byte[]{0, 70, 70, 0, 0, 0, 0, 0};
        brightness = 255;
        menuIndex = 0;
        menuPage = 0;
        menuScroll = 0;
        menuCursor = 0;
        fogColors = new int[]{1999599360};
        skyColors = new int[]{796209152};
        groundColors = new int[]{1718616064};
        vibrationEnabled = false;
        waypoints = new short[]{3290, -1650, 135, 1050, 4790, 3430, 1050, -1190, 4642, 1050, 2390, 5857, 3590, 300, 7049, 750,
                2690, 9142, -750, 2690, 9142, -2690, 750, 9142, -750, -2690, 9125, 1050, -2955, 9137, 2840, -1200, 9149,
                750, 2690, 10055, -750, 2690, 10055, -2690, 750, 10055, -750, -2690, 10038, 1050, -2955, 10050};
        frameCounter = 0;
        objectiveIndex = 0;
        focusIndex = -1;
        hitFlash = 0;
        comboCount = 0;
        messageTimer = 0;
        flashTimer = 0;
        ambientLight = 50;
        minLight = 30;
        spawnCoords = new short[]{-2898, 1500, -900, 4037, 900, 4039, 5285, -1500, 2700, -4014};
        lightPositions = new short[]{2100, -1800, 3600, 0, 0, 1500};
        selectedItem = -1;
        levelComplete = false;
        pitchSpeed = 0;
        pitchAngle = 0;
        turnLeft = false;
        turnRight = false;
        shellSpeedSign = 1;
        shellSpeed = 490;
        elapsedTicks = 0;
        deathTimer = 0;
        rightHandFrames = new int[]{119, 176, 119, 174, 119, 176, 123, 176, 120, 178, 123, 178, 126, 178, 122, 178};
        muzzleFrames = new int[]{66, 183, 69, 182, 71, 181, 74, 177, 68, 183, 72, 180, 74, 179, 66, 182};
        leftHandFrames = new int[]{51, 176, 55, 177, 59, 176, 62, 175, 56, 178, 59, 177, 64, 175, 55, 178};
        gunFrames = new int[]{56, 12124160, 59, 12124160, 62, 12058624, 65, 11993088, 58, 12124160, 62, 11993088, 65, 11927552,
                59, 12124160};
        bobHeights = new byte[]{53, 53, 50, 48, 46, 46, 48, 52, 56, 58};
        recoilOffsets = new byte[]{110, -5, 110, -5, 109, -7, 109, -9, 109, -8, 111, -4, 111, -2, 111, -2, 111, -2, 111, -5};
        swayOffsets = new byte[]{85, -15, 75, -15, 74, -15, 73, -17, 73, -18, 73, -18, 75, -18, 78, -16, 81, -15, 82, -13};
        reloadOffsets = new byte[]{67, -14, 57, -14, 54, -14, 54, -16, 53, -17, 53, -18, 54, -16, 55, -15, 56, -13, 57, -12};
        Object placeholder = null;
        byte[] buffer = new byte[20778];
        // Load the packed resource data; a missing resource leaves the buffer empty.
        try {
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
            resourceAsStream.read(data);
            resourceAsStream.close();
        } catch (Exception exception) {}
    }

    public GameCanvas() {}

    static void hitNearbyPlayers(Vec3 center, short owner) {
        for (int index = MenuView.playerExcluded ? 1 : 0; index < actorCount; index++) {
            GameState actor = actors[index];
            if (actor.enabled && actor.fill <= 2) {
                int dx = actor.x - center.x >> 16;
                int dy = actor.y - center.y >> 16;
                int dz = actor.z - center.z >> 16;
                int distanceSq = dx * dx + dy * dy + dz * dz;
                if (distanceSq < 250000 && CreatureAi.canReachTarget(actors[index], center, owner)) {
                    actor.health -= 250000 - distanceSq >> 10;
                    if (actor.health < 0) {
                        actor.active = true;
                        actor.timer2 = 7;
                        if ((center.x - actor.x >> 16) * actor.facing[0] + (center.y - actor.y >> 16) * actor.facing[1] < 0) {
                            actor.timer2 = 8;
                        }
                        if (actor.fill == 2) {
                            actor.timer2 = 6;
                        }
                        actor.frame = 0;
                        killActor(actor, true);
                    }
                }
            }
        }
    }

    public static final void addEffect(int x, int y, int z, byte type, short owner) {
        if (effectCount >= 15) {
            return;
        }
        int[][] effectTable = burstEffects;
        int slot = 0;
        effectCount++;
        while (true) {
            if (effectTable[slot][4] <= 0) {
                effectTable[slot][0] = x;
                effectTable[slot][1] = y;
                effectTable[slot][2] = z;
                effectTable[slot][3] = type;
                effectTable[slot][4] = effectFrames[type].length + 1;
                effectTable[slot][5] = owner;
                return;
            }
            slot++;
        }
    }

    public static final void tickEffects() {
        int[][] slots = effectSlots;
        for (int index = 49; index >= 0; index--) {
            int[] slot = slots[index];
            if (slot[6] != 0) {
                slot[6]--;
                if (slot[6] == 0) {
                    activeEffects--;
                } else if (slot[9] <= -2000) {
                    resolveCollision(slot);
                } else {
                    stepObject(slot);
                }
            }
        }
    }

    public static final void decayEffects() {
        int[][] effectTable = burstEffects;
        int counted = 0;
        int slot = 0;
        while (counted < effectCount) {
            if (effectTable[slot][4] <= 0) {
                slot++;
                continue;
            }
            effectTable[slot][4]--;
            if (effectTable[slot][4] <= 0) {
                effectCount--;
                continue;
            }
            counted++;
            slot++;
        }
    }

    static void updateProjectile(int[] shot, Vec3[] vectors) {
        int hit = 0;
        GameState[] actorList = actors;
        Vec3 probe = vectors[2];
        Vec3 start = vectors[0];
        Vec3 end = vectors[1];
        int shooter = shot[8] >> 8 & 0xff;
        shotOwner = (short) shot[7];
        int radius;
        if (shot[9] == -2) {
            radius = shot[8] & 0xff;
        } else {
            radius = 1 << (shot[8] & 0xff);
        }
        lastHit = -1;
        do {
            int target = findTarget(shot, vectors, lastHit);
            for (int index = 0; index < actorCount; index++) {
                GameState actor = actorList[index];
                if (actor.bonus == shotOwner && !actor.active && shooter != index && (actor.enabled || actor.phase == 0)) {
                    probe.x = actor.x >> 16;
                    probe.y = actor.y >> 16;
                    probe.z = actor.z >> 16;
                    probe.radius = radius;
                    if (MathUtil.segmentHits(probe, MathUtil.hitShapes[actor.fill], start, end)) {
                        hit = 1;
                        target = index;
                    }
                }
            }
            if (hit != 0) {
                end.x <<= 16;
                end.y <<= 16;
                end.z <<= 16;
                if (actorList[target].fill != 3) {
                    for (int count = 0; count < 4; count++) {
                        sparks(end.x, end.y, end.z, shotOwner);
                    }
                } else {
                    for (int count = 0; count < 4; count++) {
                        redarrows(end.x, end.y, end.z, shotOwner);
                    }
                }
                if (shot[9] == 1) {
                    addEffect(end.x, end.y, end.z, (byte) 0, shotOwner);
                    hitNearbyPlayers(end, shotOwner);
                } else {
                    if ((shot[10] & 0xff) == 4) {
                        addEffect(end.x, end.y, end.z, (byte) 0, shotOwner);
                    }
                    if (target == 0) {
                        addEffect(end.x, end.y, end.z, (byte) 4, shotOwner);
                    }
                }
                activeEffects--;
                shot[6] = 0;
                if (!actorList[target].active) {
                    applyHit(actorList[target], shot, end);
                }
                return;
            }
            if (target != -1) {
                hitObstacle(shot, target, end);
                return;
            }
        } while (advanceProjectile(shot, start, end));
    }

    // Shifts the recent-event history by one and stores the newest entry at the front.
    static final void pushRecent(byte event, byte[] history) {
        for (int index = 2; index >= 0; index--) {
            recentEvents[index + 1] = recentEvents[index];
        }
        recentEvents[0] = event;
    }

    private static final boolean chooseTarget() {
        if (loaded) {
            return true;
        }
        GameState[] actorList = actors;
        GameState player = actorList[0];
        int bestDistance = 0;
        byte bestFlag = 0;
        boolean found = false;
        for (int index = 1; index < actorCount; index++) {
            if (!actorList[index].active && flagBuffer[index] > 0 && actorList[index].scale > 2) {
                GameState candidate = actorList[index];
                int distance = Math.abs(candidate.x - player.x) + Math.abs(candidate.y - player.y) + Math.abs(candidate.z - player.z);
                if (!found) {
                    bestDistance = distance;
                    bestFlag = flagBuffer[index];
                    found = true;
                    flagBuffer[index] = 0;
                    continue;
                }
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestFlag = flagBuffer[index];
                }
            }
            flagBuffer[index] = 0;
        }
        if (bestFlag == 1) {
            actionSeed++;
        }
        if (bestFlag == 2) {
            actionSeed--;
        }
        return found;
    }

    static final void launchShell(GameState actor) {
        actor.describeCapacity = true;
        actor.savedCameraZ = (byte) cameraZ;
        actor.sheetIndex = (short) actorZ;
        actor.shapeMode = (short) actionSeed;
        if (Math.abs(shellSpeed) >= 500 || Math.abs(shellSpeed) <= 200) {
            shellSpeedSign = (byte) -shellSpeedSign;
        }
        shellSpeed += shellSpeedSign * 10;
        if (actor.lives == 20) {
            actorPos[0] = actor.x - actor.facing[0] * 160 + MathUtil.cos[actorZ] * shellSpeed;
            actorPos[1] = actor.y - actor.facing[1] * 160 + MathUtil.sin[actorZ] * shellSpeed;
            actorPos[2] = actor.z + 4587520;
        } else {
            actorPos[0] = actor.x + actor.facing[0] * 200 + MathUtil.cos[actorZ] * shellSpeed;
            actorPos[1] = actor.y + actor.facing[1] * 200 + MathUtil.sin[actorZ] * shellSpeed;
            actorPos[2] = actor.z + 4587520;
        }
        int savedX = actor.x;
        int savedY = actor.y;
        int groundZ = actor.z - MathUtil.eyeOffset[0];
        actor.x = actorPos[0];
        actor.y = actorPos[1];
        actor.z = actorPos[2];
        CreatureAi.turnTowardsTarget(actor, savedX, savedY, groundZ, 20);
        actor.x = savedX;
        actor.y = savedY;
        actor.z = groundZ + MathUtil.eyeOffset[0];
        actionSeed = actor.shapeMode;
        MathUtil.setCameraPosition(actorPos, cameraRoll);
        MathUtil.updateCamera();
        actorZ += 4;
    }

    static final void copyPosition(GameState target, GameState source) {
        target.x = source.x;
        target.y = source.y;
        target.z = source.z;
        target.bonus = source.bonus;
    }

    static final void updateViewAngle() {
        FrameState view = frameStates[focusIndex];
        actorPos[0] = view.left;
        actorPos[1] = view.right;
        actorPos[2] = view.top;
        MathUtil.updateCamera();
        if (pitchSpeed > 0) {
            if (turnLeft) {
                pitchSpeed--;
            } else {
                pitchSpeed -= 8;
                if (pitchSpeed < 0) {
                    pitchSpeed = 0;
                }
            }
        }
        if (pitchSpeed < 0) {
            if (turnLeft) {
                pitchSpeed++;
            } else {
                pitchSpeed += 8;
                if (pitchSpeed > 0) {
                    pitchSpeed = 0;
                }
            }
        }
        if (pitchAngle > 0) {
            if (turnRight) {
                pitchAngle--;
            } else {
                pitchAngle -= 8;
                if (pitchAngle < 0) {
                    pitchAngle = 0;
                }
            }
        }
        if (pitchAngle < 0) {
            if (turnRight) {
                pitchAngle++;
            } else {
                pitchAngle += 8;
                if (pitchAngle > 0) {
                    pitchAngle = 0;
                }
            }
        }
        if (!ScriptRunner.inputLocked) {
            view.heading += pitchSpeed;
            actionSeed += pitchAngle;
        }
        if (view.heading < 0) {
            view.heading += 360;
        }
        if (view.heading > 359) {
            view.heading -= 360;
        }
        if (actionSeed > 329) {
            actionSeed = 329;
        }
        if (actionSeed < 210) {
            actionSeed = 210;
        }
        turnLeft = false;
        turnRight = false;
        actorZ = view.heading;
    }
}
