import java.util.Random;

import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {
    static byte demo;
    static byte dir;
    static byte subState;
    static int[][] grid;
    static byte[][] byteTables;
    static short effectTimer;
    static int[] planeNormals;
    static Frame[] frames;
    static FrameState[] objects;
    static PolygonClipper[] portals;
    static StateBuffer[] actors;
    static GameState[] effectBuffer;
    static final int[] keyStates;
    static int levelTime;
    static byte phase;
    static byte[] weaponSpare;
    static byte[] weaponAmmo;
    static final short[] spriteOffsets;
    static final short[] spriteSizes;
    static final byte[] frameCounts;
    static byte[] levelFlags;
    static byte[] unlocks;
    static byte hitFlash;
    static byte switchTimer;
    static int frameCount;
    static int[] scaleTable;
    static boolean multiplayer;
    static short[][] pathTable;
    static final byte[] fireDelays;
    static short targetCount;
    static short killCount;
    static int clipRectCount;
    static int[] order;
    static boolean shotFired;
    static short lookAngle;
    static Vec3[] v4s;
    static int[] workBuffer;
    static Vec3[] v3s;
    static byte selectedObject;
    static int targetIndex;
    static int[] indexBuffer;
    static int[] sortBuffer;
    static byte[] levelScores;
    static byte menuIndex;
    static byte lockedTarget;
    static byte alertLevel;
    static short[] path;
    static boolean bossActive;
    static boolean[] visibleFlags;
    static byte health;
    static byte armor;
    static final byte[] maxWeaponSpare;
    static final byte[] maxWeaponAmmo;
    static byte objectiveCount;
    static final byte[] hudX;
    static final byte[] hudY;
    public static Random random;
    static byte spawnCount;
    static short timeLeft;
    static byte pickupTimer;
    static byte hitTimer;
    static byte messageTimer;
    static int entityCount;
    static short objectCount;
    static byte stunTimer;
    static byte kills;
    static int selectedTag;
    static short spinAngle;
    static int aimAngle;
    static int aimPitch;
    static int[] eyePos;
    static int[][] projectiles;
    static int projectileIndexBase;
    static byte fireCooldown;
    static final byte[] weaponSprites;
    static final byte[] weaponDamage;
    static final short[] weaponSpeed;
    static short projectileCount;
    static byte[] weaponOwned;
    static byte bonusCount;
    static byte recoilX;
    static byte recoilY;
    static int trapIndexBase;
    static int[][] traps;
    static short trapCount;
    static short activeEntityCount;
    static int[] dirVector;
    static int currentHeight;
    static short fadeAlpha;
    static int shotX;
    static int shotY;
    static int shotZ;

    public static final void resetState(int nextLevel) {
        GameData.score = 0;
        alertLevel = 0;
        Game.hudTimer = 0;
        Game.hudMessage = 0;
        Game.countdown = 5;
        Game.streak = 0;
        Game.comboCount = 0;
        Game.levelComplete = false;
        bonusCount = 0;
        GameData.syncCounter = 5;

        if (GameData.link != null) {
            int length = GameData.link.syncValues.length;

            for (int index = 0; index < length; ++index) {
                GameData.link.syncValues[index] = 0;
                GameData.link.syncFlags[index] = 0;
            }
        }

        lockedTarget = -1;
        selectedObject = -1;
        hitFlash = 0;
        demo = 0;
        dir = 1;
        GameData.alertFlash = 0;
        pickupTimer = 0;
        GameData.animFrame = 0;
        health = 50;
        armor = 30;
        objectiveCount = 0;
        kills = 0;
        killCount = 0;
        hitTimer = 0;
        GameData.frameAccum = 0;
        timeLeft = 180;
        messageTimer = 0;
        projectileIndexBase = (short) ((trapIndexBase = (short) ((entityCount = (short) effectBuffer.length) + objectCount)) + 15);
        if (nextLevel != 0) {
            Session.reset();
        }

        bossActive = false;
        trapCount = 0;
        projectileCount = 0;
        dirVector = new int[3];
        stunTimer = 0;
        fadeAlpha = 255;
        menuIndex = 0;
        effectTimer = 0;
    }

    public static final void startLevel(int level) {
        GameData.pendingRequest = 0;
        GameData.exitPending = false;
        GameData.syncCounter = 5;
        GameData.levelDone = false;
        Game.loading = true;
        Game.tick = 0;
        actors = null;
        Game.loader.setProgress(10);
        portals = null;
        Game.loader.setProgress(20);
        effectBuffer = null;
        Game.loader.setProgress(40);
        frames = null;
        Game.loader.setProgress(50);
        objects = null;
        Game.loader.setProgress(60);
        dirVector = null;
        traps = null;
        dirVector = new int[3];
        projectiles = new int[50][13];
        traps = new int[15][6];
        initTables();
        Game.loader.setProgress(65);
        loadLevel(level);
        Game.loader.setProgress(70);
        effectBuffer[0].state = 1;
        initPlayer();
        initMeshes();
        Game.loader.setProgress(80);
        initEntities();
        Game.loader.setProgress(90);
        clearSlots();
        resetState(level);
        Game.loader.setProgress(100);
        prepareScene(true, false);
        Game.loader.setProgress(101);
        GameData.stage = (byte) level;
        if (Game.cheatFlagEight) {
            for (int index = 1; index < 7; ++index) {
                weaponAmmo[index] = maxWeaponAmmo[index];
                weaponSpare[index] = maxWeaponSpare[index];
                weaponOwned[index] = 1;
            }
        }

        if (multiplayer) {
            Session.run();
            if (!Lobby.serverMode) {
                GameData.link.syncValues[1] = 1;
                Lobby.waiting = false;
                GameData.exitPending = true;
            }
        }

        Game.loading = false;
        GameData.suspended = false;
        Game.pauseRequested = false;
    }

    public static void rotateEntity(int[] vectorData) {
        GameState gs = effectBuffer[vectorData[8] >> 8 & 255];
        gs.angle = (short) (vectorData[11] >> 16);
        gs.score = (short) vectorData[11];
        int savex = gs.x;
        int savey = gs.y;
        int savez = gs.z;
        gs.x = vectorData[0];
        gs.y = vectorData[1];
        gs.z = vectorData[2];
        AiControl.turnTowardsPoint(gs, gs.coins, gs.keys, 10);
        AiControl.turnTowardsTarget(gs, gs.coins, gs.keys, gs.targetZ, 10);
        vectorData[11] = gs.angle << 16 | gs.score;
        int shift = vectorData[8] & 255;
        vectorData[3] = (int) ((long) -Engine.groups[gs.score] * -Engine.groups[gs.angle] >> 16) << shift;
        vectorData[4] = (int) ((long) -Engine.shapes[gs.score] * -Engine.groups[gs.angle] >> 16) << shift;
        vectorData[5] = -Engine.shapes[gs.angle] << shift;
        vectorData[0] += vectorData[3];
        vectorData[1] += vectorData[4];
        vectorData[2] += vectorData[5];
        gs.x = savex;
        gs.y = savey;
        gs.z = savez;
    }


    static final void advanceAngle() {
        spinAngle += 6;
        if (spinAngle >= 360) {
            spinAngle = (short) (spinAngle - 360);
        }

    }

    static final void saveProgress(boolean env, boolean storage) {
        int i;
        if (storage) {
            SaveData.data[0] = (byte) Config.mode;
            SaveData.data[1] = (byte) (GameData.initialized ? 1 : 0);
            SaveData.data[2] = (byte) (GameData.fontLoaded ? 0 : 1);
            SaveData.data[3] = (byte) (GameData.splashShown ? 1 : 0);
            SaveData.data[11] = GameData.selectedIndex;
            SaveData.data[12] = (byte) (GameData.optionsOpen ? 0 : 1);
            SaveData.data[13] = (byte) (GameData.soundEnabled ? 0 : 1);
            if (GameData.serviceEnabled) {
                SaveData.data[15] = 1;
            } else {
                SaveData.data[15] = 0;
            }

            if (GameData.watchdogEnabled) {
                SaveData.data[16] = 1;
            } else {
                SaveData.data[16] = 0;
            }
        }

        SaveData.data[19] = (byte) GameData.frameTick;
        if (SaveData.data[19] > 15) {
            SaveData.data[19] = 15;
        }

        if (env) {
            SaveData.data[17] = GameData.stage;
            SaveData.data[18] = AiControl.phaseMarker;
            SaveData.data[20] = GameData.layout;
            if (GameData.splashShown) {
                SaveData.data[21] = 1;
            } else {
                SaveData.data[21] = 0;
            }

            int j = 1;

            //每个关卡占18字节
            i = 22 + 18 * (GameData.stage - 1);
            SaveData.data[i] = AiControl.phaseMarker;
            i++;
            SaveData.data[i] = 0;

            int spriteIndex;
            for (spriteIndex = 0; spriteIndex < 7; ++spriteIndex) {
                SaveData.data[i] = (byte) (SaveData.data[i] | (weaponOwned[spriteIndex] == 0 ? 0 : j));
                j <<= 1;
            }

            ++i;

            for (spriteIndex = 0; spriteIndex < 7; ++spriteIndex) {
                SaveData.data[i] = weaponAmmo[spriteIndex];
                ++i;
            }

            for (spriteIndex = 0; spriteIndex < 7; ++spriteIndex) {
                SaveData.data[i] = weaponSpare[spriteIndex];
                ++i;
            }

            SaveData.data[i] = bonusCount;
            ++i;
            SaveData.data[i] = (byte) currentHeight;

            for (spriteIndex = 0; spriteIndex < GameData.levelIds.length; ++spriteIndex) {
                SaveData.data[i] = (byte) (GameData.levelIds[spriteIndex] >> 8 & 255);
                SaveData.data[i + 1] = (byte) GameData.levelIds[spriteIndex];
                i += 2;
            }
        }

        SaveData.dirty = true;
        SaveData.save();
    }

    public static final void jitterOffsets() {
        int mul = 16;
        int dy = -mul;

        dy += -Math.abs(random.nextInt() & 15);
        recoilY = (byte) (recoilY + dy);
        if (recoilY < -40) {
            recoilY = -40;
        }

        if (recoilY > 40) {
            recoilY = 40;
        }

        int dx = 1;
        if (currentHeight != 4 && (random.nextInt() & 1) == 0) {
            dx = -1;
        }

        dx *= mul + (random.nextInt() & 15);
        recoilX = (byte) (recoilX + dx);
        if (recoilX < -70) {
            recoilX = -70;
        }

        if (recoilX > 70) {
            recoilX = 70;
        }

    }

    private static final int evaluateCandidate(int[] candidate, int index, int[] candidateOut, int tag) {
        PolygonClipper currentCandidate = portals[index];
        if (portals[index].visited) {
            return -1;
        }
        Vec3[] corners = v3s;
        Vec3[] clipped = v4s;
        int[] eye = eyePos;
        corners[0] = currentCandidate.vertices[3];
        corners[1] = currentCandidate.vertices[1];
        corners[2] = currentCandidate.vertices[0];
        corners[3] = currentCandidate.vertices[2];

        int distance = currentCandidate.axis;

        //视点到门户平面的距离；视点不在门户范围内时记为超出阈值
        switch (distance) {
            case 1:
                if (Math.max(corners[0].viewY, Math.max(corners[1].viewY, corners[2].viewY)) > eye[1]
                        && Math.max(corners[0].viewZ, Math.max(corners[1].viewZ, corners[2].viewZ)) > eye[2]) {
                    distance = Math.abs(eye[distance - 1] - corners[0].viewX);
                    break;
                }
                distance = 9830401;
                break;
            case 2:
                if (Math.max(corners[0].viewX, Math.max(corners[1].viewX, corners[2].viewX)) > eye[0]
                        && Math.max(corners[0].viewZ, Math.max(corners[1].viewZ, corners[2].viewZ)) > eye[2]) {
                    distance = Math.abs(eye[distance - 1] - corners[0].viewY);
                    break;
                }
                distance = 9830401;
                break;
            case 3:
                if (Math.max(corners[0].viewY, Math.max(corners[1].viewY, corners[2].viewY)) > eye[1]
                        && Math.max(corners[0].viewX, Math.max(corners[1].viewX, corners[2].viewX)) > eye[0]) {
                    distance = Math.abs(eye[distance - 1] - corners[0].viewZ);
                    break;
                }
                distance = 9830401;
                break;
            default:
                break;
        }

        if (distance <= 9830400) {
            //离门户足够近时沿用传入的裁剪矩形
            currentCandidate.visited = true;
            candidateOut[clipRectCount] = candidate[0];
            candidateOut[clipRectCount + 1] = candidate[1];
            candidateOut[clipRectCount + 2] = candidate[2];
            candidateOut[clipRectCount + 3] = candidate[3];
            if (currentCandidate.countA == tag) {
                candidateOut[clipRectCount + 4] = currentCandidate.countB;
                clipRectCount += 5;
                return currentCandidate.countB;
            } else {
                candidateOut[clipRectCount + 4] = currentCandidate.countA;
                clipRectCount += 5;
                return currentCandidate.countA;
            }

        } else {
            int i;
            for (i = 3; i >= 0; --i) {
                Engine.toViewSpace(corners[i]);
            }

            int count;
            if ((count = PolygonClipper.clipRight(clipped, corners, candidate[2], 4)) == 0) {
                return -1;
            } else if ((count = PolygonClipper.clipLeft(corners, clipped, candidate[3], count)) == 0) {
                return -1;
            } else if ((count = PolygonClipper.clipBottom(clipped, corners, candidate[1], count)) == 0) {
                return -1;
            } else if ((count = PolygonClipper.clipTop(corners, clipped, candidate[0], count)) == 0) {
                return -1;
            } else {
                for (i = count - 1; i >= 0; --i) {
                    Engine.projectToScreen(corners[i]);
                }

                short maxY = corners[0].screenY;
                short minY = corners[0].screenY;
                short maxX = corners[0].screenX;
                short minX = corners[0].screenX;

                for (i = count - 1; i > 0; --i) {
                    if (maxX < corners[i].screenX) {
                        maxX = corners[i].screenX;
                    }

                    if (minX > corners[i].screenX) {
                        minX = corners[i].screenX;
                    }

                    if (maxY < corners[i].screenY) {
                        maxY = corners[i].screenY;
                    }

                    if (minY > corners[i].screenY) {
                        minY = corners[i].screenY;
                    }
                }

                candidateOut[clipRectCount] = 76 - minY;
                candidateOut[clipRectCount + 1] = maxY - 76 + 1;
                candidateOut[clipRectCount + 2] = 88 - minX + 1;
                candidateOut[clipRectCount + 3] = maxX - 88 + 1;
                if (currentCandidate.countA == tag) {
                    candidateOut[clipRectCount + 4] = currentCandidate.countB;
                    clipRectCount += 5;
                    currentCandidate.visited = true;
                    return currentCandidate.countB;
                } else {
                    candidateOut[clipRectCount + 4] = currentCandidate.countA;
                    clipRectCount += 5;
                    currentCandidate.visited = true;
                    return currentCandidate.countA;
                }
            }
        }
    }

    public static final void renderSelected() {
        FrameState r = objects[selectedObject];
        drawSprite(r, aimAngle, aimPitch, selectedTag);
    }

    public static final void decayTimer() {
        if (fireCooldown > 0) {
            --fireCooldown;
        }

    }


    static final void drawSprite(FrameState r, int i, int j, int k) {
        int[] screenCoordIndices = workBuffer;
        int[] currCoord = indexBuffer;
        Engine.directionFromAngles(dirVector, Engine.spreadAngle(i, 10), Engine.spreadAngle(j, 10));
        currCoord[0] = r.left + dirVector[0];
        currCoord[1] = r.right + dirVector[1];
        currCoord[2] = r.top + dirVector[2];
        screenCoordIndices[0] = 0;
        screenCoordIndices[1] = k;
        screenCoordIndices[2] = 32512 | weaponDamage[1];
        screenCoordIndices[3] = weaponSpeed[1];
        int flags = 3 | weaponSprites[1] << 8;
        if (currentHeight == 5) {
            flags = 4 | weaponSprites[1] << 8;
        }

        screenCoordIndices[4] = flags;
        screenCoordIndices[5] = i << 16 | j;
        Engine.spawnProjectile(currCoord, dirVector, screenCoordIndices);
    }


    static final void drawEntity(GameState gs) {
        int[] screenCoordIndices = workBuffer;
        int[] currCoord = indexBuffer;
        Engine.directionFromAngles(dirVector, Engine.spreadAngle(gs.angle, gs.ammo), Engine.spreadAngle(gs.score, gs.ammo));
        accumulateCharge(gs);
        if (gs.fill == 3) {
            gs.frame = -1;
            gs.mirror = (byte) (2 + (gs.phase & 1));
        }

        currCoord[0] = gs.x + dirVector[0];
        currCoord[1] = gs.y + dirVector[1];
        currCoord[2] = gs.z + 2293760 + dirVector[2];

        drawActor(gs);
        screenCoordIndices[0] = gs.step == 4 ? 1 : 0;
        screenCoordIndices[1] = gs.bonus;
        screenCoordIndices[2] = gs.direction << 8 | weaponDamage[gs.step];
        screenCoordIndices[3] = weaponSpeed[gs.step];
        int flags = 3 | weaponSprites[gs.step] << 8;
        if (currentHeight == 5) {
            flags = 4 | weaponSprites[gs.step] << 8;
        }

        screenCoordIndices[4] = flags;
        screenCoordIndices[5] = gs.angle << 16 | gs.score;
        Engine.spawnProjectile(currCoord, dirVector, screenCoordIndices);
        if (gs.step == 2) {
            Engine.directionFromAngles(dirVector, Engine.spreadAngle(gs.angle, gs.ammo + 3), Engine.spreadAngle(gs.score, gs.ammo + 3));
            Engine.spawnProjectile(currCoord, dirVector, screenCoordIndices);
            Engine.directionFromAngles(dirVector, Engine.spreadAngle(gs.angle, gs.ammo + 3), Engine.spreadAngle(gs.score, gs.ammo + 3));
            Engine.spawnProjectile(currCoord, dirVector, screenCoordIndices);
        }
    }

    //发射当前武器
    public static final void updatePlayerAction() {
        if (currentHeight == 0 && effectBuffer[0].lastKey == -1) {
            return;
        }
        if (fireCooldown == 0 && switchTimer == 0 && stunTimer == 0) {
            GameState gs = effectBuffer[0];
            if (gs.lastKey == -1) {
                if (currentHeight != 0 && !tryUseCharge()) {
                    return;
                }
            } else {
                gs = effectBuffer[effectBuffer[0].lastKey];
            }

            int action = currentHeight;
            if (gs.lastKey != -1) {
                action = 3;
            }

            GameData.switchLevel(action);
            fireCooldown = fireDelays[action];
            Engine.directionFromAngles(dirVector, Engine.spreadAngle(aimAngle, effectBuffer[0].ammo), Engine.spreadAngle(aimPitch, effectBuffer[0].ammo));
            accumulateCharge(effectBuffer[0]);
            jitterOffsets();

            int[] screenCoordIndices = workBuffer;
            screenCoordIndices[0] = action == 4 ? 1 : 0;
            screenCoordIndices[1] = effectBuffer[0].bonus;
            screenCoordIndices[2] = gs.direction << 8 | weaponDamage[action];
            screenCoordIndices[3] = weaponSpeed[action];
            int flags = 3 | weaponSprites[action] << 8;
            if (action == 5) {
                flags = 4 | weaponSprites[action] << 8;
            }

            screenCoordIndices[4] = flags;
            screenCoordIndices[5] = aimAngle << 16 | aimPitch;
            Engine.spawnProjectile(eyePos, dirVector, screenCoordIndices);
            if (action == 2) {
                Engine.directionFromAngles(dirVector, Engine.spreadAngle(aimAngle, effectBuffer[0].ammo + 3), Engine.spreadAngle(aimPitch, effectBuffer[0].ammo + 3));
                Engine.spawnProjectile(eyePos, dirVector, screenCoordIndices);
                Engine.directionFromAngles(dirVector, Engine.spreadAngle(aimAngle, effectBuffer[0].ammo + 3), Engine.spreadAngle(aimPitch, effectBuffer[0].ammo + 3));
                Engine.spawnProjectile(eyePos, dirVector, screenCoordIndices);
            }

            shotX = gs.x;
            shotY = gs.y;
            shotZ = gs.z;
            shotFired = true;
        }
    }

    static void resolveCollision(int[] vectorData) {
        if (vectorData[8] != 0) {
            int[] normals = planeNormals;
            int shape = vectorData[7];
            int vx = vectorData[3] * vectorData[8];
            int vy = vectorData[4] * vectorData[8];
            int vz = vectorData[5] * vectorData[8];
            int dx = vx >> 16;
            int dy = vy >> 16;
            int dz = vz >> 16;
            vz -= 1048576;
            vectorData[10] += 20;
            if (vectorData[10] > 359) {
                vectorData[10] -= 359;
            }

            vectorData[11] += 20;
            if (vectorData[11] > 359) {
                vectorData[11] -= 359;
            }

            //整数平方根求速度
            int remainder = dx * dx + dy * dy + dz * dz;
            int speed = 0;

            int bit;
            for (bit = 1073741824; bit != 0; bit >>= 2) {
                int trial;
                if (remainder >= (trial = speed | bit)) {
                    remainder -= trial;
                    speed = speed >> 1 | bit;
                } else {
                    speed >>= 1;
                }
            }

            if (speed > 100) {
                speed = 100;
            }

            int scale = scaleTable[speed];
            vectorData[3] = (int) ((long) vx * (long) scale >> 16);
            vectorData[4] = (int) ((long) vy * (long) scale >> 16);
            vectorData[5] = (int) ((long) vz * (long) scale >> 16);

            if (speed > 100) {
                vectorData[8] = 100;
            } else {
                vectorData[8] = speed;
            }

            int steps = vectorData[8];
            int px = vectorData[0] + vectorData[3] * steps;
            int py = vectorData[1] + vectorData[4] * steps;
            int pz = vectorData[2] + vectorData[5] * steps;
            StateBuffer buffer = actors[shape];
            int[] faces = buffer.table;
            short[] verts = buffer.bufferA;
            int face = faces.length - 2;

            for (; face >= 0; face -= 2) {
                int normal = faces[face];
                int vert = faces[face + 1];
                long dist = (long) ((px >> 16) - verts[vert]) * normals[normal]
                        + (long) ((py >> 16) - verts[vert + 1]) * normals[normal + 1]
                        + (long) ((pz >> 16) - verts[vert + 2]) * normals[normal + 2];

                if (dist < 0L) {
                    long push = -(dist >> 16);
                    px = (int) (px + push * normals[normal]);
                    py = (int) (py + push * normals[normal + 1]);
                    pz = (int) (pz + push * normals[normal + 2]);
                    long dot = (long) normals[normal] * vectorData[3] + (long) normals[normal + 1] * vectorData[4] + (long) normals[normal + 2] * vectorData[5] >> 16;
                    dot <<= 1;
                    vectorData[3] = (int) (vectorData[3] - (normals[normal] * dot >> 16));
                    vectorData[4] = (int) (vectorData[4] - (normals[normal + 1] * dot >> 16));
                    vectorData[5] = (int) (vectorData[5] - (normals[normal + 2] * dot >> 16));
                    if (vectorData[9] > -2020) {
                        vectorData[8] = 0;
                    } else {
                        vectorData[8] >>= 1;
                    }
                }
            }

            if (vectorData[8] < 3) {
                resolveCollisions(vectorData);
                Engine.releaseProjectile(vectorData);
                vectorData[8] = 0;
            } else {
                vectorData[0] = px;
                vectorData[1] = py;
                vectorData[2] = pz;
            }

        }
    }


    public static final void decaySway() {
        if (recoilX > 0) {
            recoilX = (byte) (recoilX - 5);
            if (recoilX < 0) {
                recoilX = 0;
            }
        }

        if (recoilX < 0) {
            recoilX = (byte) (recoilX + 5);
            if (recoilX > 0) {
                recoilX = 0;
            }
        }

        if (recoilY > 0) {
            recoilY = (byte) (recoilY - 5);
            if (recoilY < 0) {
                recoilY = 0;
            }
        }
        if (recoilY < 0) {
            recoilY = (byte) (recoilY + 5);
            if (recoilY > 0) {
                recoilY = 0;
            }
        }

    }


    public static final void tickCooldown(GameState gs) {
        if (gs.ammo > 0) {
            --gs.ammo;
        }
    }


    //按与视点的距离排序收集同一标记的目标，返回数量
    private static final int collectTargets(int tag) {
        int[] inds = indexBuffer;
        int[] dists = workBuffer;
        int x = eyePos[0];
        int y = eyePos[1];
        int z = eyePos[2];
        int j0 = entityCount;
        int count = 0;
        int[][] trapRows = traps;
        int[][] projectileRows = projectiles;
        int size = 0;
        int row = 0;
        int start = 1;
        if (effectBuffer[0].active) {
            start = 0;
        }

        int o3i;
        for (o3i = activeEntityCount - 1; o3i >= start; --o3i) {
            GameState gs = effectBuffer[o3i];
            if (gs.enabled && tag == gs.bonus) {
                inds[count] = o3i;
                dists[count] = Math.abs(gs.x - x) + Math.abs(gs.y - y) + Math.abs(gs.z - z);
                ++count;
            }
        }

        for (o3i = 0; o3i < objectCount; ++o3i) {
            FrameState object = objects[o3i];
            if (object.enabled && object.tag == tag) {
                inds[count] = o3i + j0;
                dists[count] = Math.abs(object.left - x) + Math.abs(object.right - y) + Math.abs(object.top - z);
                ++count;
            }
        }

        int base = j0 + objectCount;

        while (size < trapCount) {
            if (trapRows[row][4] == 0) {
                ++row;
                continue;
            }

            if (trapRows[row][5] == tag) {
                inds[count] = row + base;
                dists[count] = Math.abs(trapRows[row][0] - x) + Math.abs(trapRows[row][1] - y) + Math.abs(trapRows[row][2] - z);
                ++count;
            }

            ++size;
            ++row;
        }

        base += 15;
        size = 0;
        row = 0;

        while (size < projectileCount) {
            if (projectileRows[row][6] == 0) {
                ++row;
                continue;
            }

            if (projectileRows[row][7] == tag) {
                inds[count] = row + base;
                dists[count] = Math.abs(projectileRows[row][0] - x) + Math.abs(projectileRows[row][1] - y) + Math.abs(projectileRows[row][2] - z);
                ++count;
            }

            ++size;
            ++row;
        }

        Engine.sortByKey(dists, inds, 0, count - 1);
        return count;
    }
}
