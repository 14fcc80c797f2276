import java.util.Random;

import javax.microedition.lcdui.Canvas;

// Rendering of meshes and sprites, cursor drawing and per-entity bookkeeping.
public class GameCanvas extends Canvas implements Runnable {

    static byte mode;
    static byte fadeB;
    static byte cursor;
    static byte[][] frameBytes;
    static short fadeLevel;
    private static final int[][] chunkTable;
    static Frame[] frames;
    static FrameState[] objects;
    static StateBuffer[] shapes;
    static TileMap[] frameSets;
    static GameState[] actors;

    static final int[] angleTable;
    static int brightness;
    static byte[] chargeLevels;
    static byte[] cooldowns;
    static final byte[] abilityOffsets;
    static final short[] frameTimes;
    static final short[] abilityPositions;
    static final byte[] byteTable;
    static byte[] flagBuffer;
    static final short[] overlayOffsets;
    static byte dataD;
    static boolean flipped;
    static int[] palette;
    static boolean busy;
    static Vec3[] projVertices;
    static Vec3[] clipVertices;
    static int currentTexture;
    static int[] faceIndices;
    static int[] edgeIndices;
    static final byte[] baseLevels;
    static int[] lightTable;
    public static Random random;
    static byte alarmLevel;
    static int entityCount;
    static FrameState currentObject;
    static short bodyCount;
    static int projectionScale;
    static final short[] screenOffsets;
    static byte actionTimer;
    static short rotationAngle;
    static int actorX, actorZ;
    static int[][] effectSlots;
    static int spriteBase;
    static byte abilityIndex;
    static final byte[] abilityTypes;
    static final short[] cursorOffsets;
    static byte cursorOffsetX, cursorOffsetY;
    static int meshBase;
    static int[][] effectTable;
    static byte bossIndex;
    static short[] heightMap;
    static byte cursorBob;

    static int cameraZ, cameraX, cameraY;

    private static final void renderSprites(int[][] table, int count) {
        int[][] effects = effectTable;
        int[][] slots = effectSlots;
        int[][] chunks = chunkTable;
        FrameState[] objs = objects;
        int[] light = lightTable;
        Vec3[] clipVerts = clipVertices;
        Vec3[] projVerts = projVertices;
        Vec3 clipA = clipVerts[0];
        Vec3 clipB = clipVerts[1];
        Vec3 clipC = clipVerts[2];
        Vec3 projA = projVerts[0];
        int[] faces = faceIndices;
        int[] edges = edgeIndices;
        int entities = entityCount;
        int meshStart = meshBase;
        int spriteStart = spriteBase;
        int sinZ = MathUtil.sinTable[actorZ];
        int cosZ = MathUtil.cosTable[actorZ];
        int sinX = MathUtil.sinTable[actorX];
        int cosX = MathUtil.cosTable[actorX];

        for (int i = count - 1; i >= 0; i--) {
            int j;
            short[] vertexData;
            int faceCount;
            boolean cullFace;
            boolean useSorted;
            boolean isActor;
            if (faces[i] >= spriteStart) {
                j = faces[i] - spriteStart;
                if (slots[j][9] <= -2000) {
                    if (slots[j][9] <= -2020) {
                        currentObject.code = (byte) (-slots[j][9] - 2000);
                        if (currentObject.code > 58) currentObject.code -= 49;
                        currentObject.weights = frames[currentObject.code].weights;
                        currentObject.values = frames[currentObject.code].values;
                        vertexData = currentObject.weights;
                        faceCount = frames[currentObject.code].weights.length >> 4;
                        currentObject.left = slots[j][0];
                        currentObject.right = slots[j][1];
                        currentObject.top = slots[j][2];
                        currentObject.bottom = (currentObject.code == 58) ? 0 : slots[j][11];
                        currentObject.step = slots[j][10];
                        MathUtil.transformState(currentObject, 0);
                        cullFace = true;
                        isActor = false;
                        useSorted = false;
                    } else {
                        TriangleRasterizer.drawSpriteAlpha(-slots[j][9] - 2000, slots[j][0], slots[j][1], slots[j][2], table);
                        continue;
                    }
                } else {
                    if (slots[j][9] > 1) {
                        TriangleRasterizer.fillOverlayRect(slots[j], table);
                        continue;
                    }
                    currentObject.code = (byte) (56 + slots[j][9]);
                    currentObject.weights = frames[currentObject.code].weights;
                    currentObject.values = frames[currentObject.code].values;
                    vertexData = currentObject.weights;
                    faceCount = frames[currentObject.code].weights.length >> 4;
                    currentObject.left = slots[j][0];
                    currentObject.right = slots[j][1];
                    currentObject.top = slots[j][2];

                    currentObject.bottom = 359 - (slots[j][11] >> 16);
                    currentObject.step = 359 - (slots[j][11] & 65535);
                    MathUtil.computeBounds(currentObject);
                    isActor = false;
                    cullFace = (slots[j][9] == 0) ? false : true;
                    useSorted = false;
                }
            } else if (faces[i] >= meshStart) {
                j = faces[i] - meshStart;
                TriangleRasterizer.drawSpriteAlpha(chunks[effects[j][3]][effects[j][4] - 1], effects[j][0], effects[j][1], effects[j][2], table);
                continue;
            } else if (faces[i] >= entities) {
                j = faces[i] - entities;
                FrameState obj = objs[j];
                useSorted = obj.visible;
                vertexData = obj.weights;
                faceCount = obj.weights.length >> 4;
                if (isCulled(table, obj)) continue;
                MathUtil.transformState(obj, 0);
                brightness = obj.kind;
                if (busy) {
                    // brighten objects close to the camera
                    int dx = cameraX - obj.left >> 16;
                    int dy = cameraY - obj.right >> 16;
                    int d = (int) (65536L * (dx * dx + dy * dy) >> 28);
                    if (d > 255) d = 255;
                    if ((brightness += 255 - d) > 255) brightness = 255;
                }
                cullFace = obj.dirty;
                isActor = false;
            } else {
                j = faces[i];
                vertexData = actors[j].heights;
                if (actors[j].fill != 0) {
                    faceCount = frameSets[actors[j].fill].nodeCount;
                } else {
                    faceCount = frameSets[1].nodeCount;
                }
                MathUtil.updateActor(actors[j]);
                if (!actors[j].active && actors[j].fill < 3 && actors[j].revealed && actors[j].step != 0) {
                    // append the attached model's faces to the end of the actor mesh
                    computeNodePosition(currentObject, actors[j]);
                    currentObject.bottom = 0;
                    currentObject.step = 359 - actors[j].score;
                    currentObject.code = (byte) (actors[j].step + 51);
                    int k = actors[j].fill;
                    if (k == 0) k = 1;
                    currentObject.weights = frames[currentObject.code].weights;
                    currentObject.values = frames[currentObject.code].values;
                    MathUtil.transformState(currentObject, frameSets[k].edgeCount);
                    for (int l = 0; l < (currentObject.weights.length >> 4); l++) {
                        System.arraycopy(currentObject.weights, l << 4, vertexData, faceCount << 4, 16);
                        vertexData[faceCount << 4] += (frameSets[k].edgeCount * 3);
                        vertexData[(faceCount << 4) + 1] += (frameSets[k].edgeCount * 3);
                        vertexData[(faceCount << 4) + 2] += (frameSets[k].edgeCount * 3);
                        faceCount++;
                    }
                }
                useSorted = false;
                isActor = true;
                cullFace = true;
            }
            if (isActor) {
                MathUtil.transformVertices(vertexData, light, faceCount);
            } else {
                currentTexture = vertexData[9];
                if (currentTexture < 6) currentTexture += slots[j][12] - 1;
                MathUtil.transformAllVertices(vertexData, light);
            }
            for (int k = faceCount - 1; k >= 0; k--) {
                int face = edges[k] << 4;
                int idxA;
                if (cullFace) {
                    // rotate the face normal into view space and skip back faces
                    short nx = vertexData[face + 13];
                    short ny = vertexData[face + 14];
                    short nz = vertexData[face + 15];
                    vertexData[face + 13] = (short) (nx * sinZ - ny * cosZ >> 16);
                    vertexData[face + 14] = (short) (nx * cosZ + ny * sinZ >> 16);
                    vertexData[face + 15] = (short) (nz * sinX - vertexData[face + 14] * cosX >> 16);
                    vertexData[face + 14] = (short) (nz * cosX + vertexData[face + 14] * sinX >> 16);
                    idxA = vertexData[face];
                    if ((long) vertexData[face + 13] * light[idxA] + (long) vertexData[face + 14] * light[idxA + 1]
                            + (long) vertexData[face + 15] * light[idxA + 2] <= 0L) continue;
                } else {
                    idxA = vertexData[face];
                }

                clipA.x = light[idxA]; idxA++;
                clipA.y = light[idxA]; idxA++;
                clipA.z = light[idxA];
                int idxB = vertexData[face + 1];
                clipB.x = light[idxB]; idxB++;
                clipB.y = light[idxB]; idxB++;
                clipB.z = light[idxB];
                int idxC = vertexData[face + 2];
                clipC.x = light[idxC]; idxC++;
                clipC.y = light[idxC]; idxC++;
                clipC.z = light[idxC];
                face += 3;
                clipA.u = vertexData[face]; face++;
                clipA.v = vertexData[face]; face++;
                clipB.u = vertexData[face]; face++;
                clipB.v = vertexData[face]; face++;
                clipC.u = vertexData[face]; face++;
                clipC.v = vertexData[face]; face++;
                int clipped = PolygonClipper.clipSpans(projVerts, clipVerts, table);
                int last = clipped - 1;
                if (clipped == 0) continue;
                if (isActor) {
                    currentTexture = vertexData[face];
                    if (currentTexture > 6) {
                        last--;
                        while (--last >= 0) TriangleRasterizer.projectTriangleSorted(projA, projVerts[last + 1], projVerts[last + 2]);
                    } else {
                        currentTexture = actors[j].scale;
                        last--;
                        while (--last >= 0) TriangleRasterizer.projectTriangleSplit(projA, projVerts[last + 1], projVerts[last + 2]);
                    }

                } else {
                    if (currentTexture > 6) {
                        last--;
                        if (!useSorted) {
                            while (--last >= 0) TriangleRasterizer.projectTriangleAffine(projA, projVerts[last + 1], projVerts[last + 2]);
                        } else while (--last >= 0) TriangleRasterizer.projectTriangleSorted(projA, projVerts[last + 1], projVerts[last + 2]);

                    } else {
                        last--;
                        while (--last >= 0) TriangleRasterizer.projectTriangleSplit(projA, projVerts[last + 1], projVerts[last + 2]);
                    }
                }
            }

            if (isActor) classifySprite(j);
            TriangleRasterizer.triangleCount = 0;
        }

    }

    static final void tickFlash() {

        int[] pixels = palette;
        if (alarmLevel <= 10) {
            if (alarmLevel == 0) {
                int idx = 0;
                for (int i = 0; i < 26399; i++) {
                    pixels[idx] &= 0xFF0000;
                    idx++;
                }
            } else {
                if (Math.abs(random.nextInt() & 1) != 0) {
                    int idx = 0;
                    for (int i = 0; i < 26399; i++) {
                        pixels[idx] &= 0xFF0000;
                        idx++;
                    }

                }
            }
        }
        if (alarmLevel > 0) alarmLevel--;
    }

    private static final void prepareAndRender(int count, int[][] table) {
        if (table[1][2] > 76) table[1][2] = 76;
        if (table[2][2] > 76) table[2][2] = 76;
        if (table[3][2] > 88) table[3][2] = 88;
        renderMesh(count, table);
        renderSprites(table, collectTargets(count));
    }

    private static final void renderMesh(int meshIndex, int[][] table) {
        short[] shapeA = shapes[meshIndex].bufferA;
        short[] shapeB = shapes[meshIndex].bufferB;
        int count = shapes[meshIndex].state * 7;
        Vec3[] clipVerts = clipVertices;
        Vec3[] projVerts = projVertices;
        Vec3 clipA = clipVerts[0];
        Vec3 clipB = clipVerts[1];
        Vec3 clipC = clipVerts[2];
        Vec3 projA = projVerts[0];
        short[] heights = heightMap;
        MathUtil.setShapeFrame(shapeA, shapes[meshIndex].level);
        int[] light = lightTable;
        int i, j;
        int camX = cameraX >> 16;
        int camY = cameraY >> 16;
        int clipped, last, renderType;
        for (i = 0; i < count; i += 7) {
            j = shapeB[i];
            clipA.x = light[j]; j++;
            clipA.y = light[j]; j++;
            clipA.z = light[j];
            j = shapeB[i + 1];
            clipB.x = light[j]; j++;
            clipB.y = light[j]; j++;
            clipB.z = light[j];
            j = shapeB[i + 2];
            clipC.x = light[j]; j++;
            clipC.y = light[j]; j++;
            clipC.z = light[j];
            j = shapeB[i + 3];
            clipA.u = heights[j]; j++;
            clipA.v = heights[j];
            j = shapeB[i + 4];
            clipB.u = heights[j]; j++;
            clipB.v = heights[j];
            j = shapeB[i + 5];
            clipC.u = heights[j]; j++;
            clipC.v = heights[j];
            clipped = PolygonClipper.clipSpans(projVerts, clipVerts, table);
            if (clipped > 0) {
                brightness = shapeB[i + 6] >> 8 & 0xFF;
                if (busy) brightness = blendShade(camX - shapeA[shapeB[i]], (camY - shapeA[shapeB[i] + 1]), brightness);
                if (GameCanvas2.stage == 4) {
                    brightness = blendShadeOnNode(shapeA, shapeB, i, brightness, objects[0]);
                    brightness = blendShadeOnNode(shapeA, shapeB, i, brightness, objects[13]);
                }
            }
            last = clipped - 1;
            if (clipped > 0) {
                renderType = shapeB[i + 6] & 0xFF;
                currentTexture = renderType;
                last--;
                while (--last >= 0) {
                    TriangleRasterizer.projectTriangleSorted(projA, projVerts[last + 1], projVerts[last + 2]);
                }
            }
        }
    }

    // Marks whether the actor's marker lies below (1), above (2) or across (3) the screen's middle row.
    private static final void classifySprite(int index) {
        if (TriangleRasterizer.triangleCount == 0) return;
        GameState actor = actors[index];
        if (actor.fill == 4) return;
        Vec3 point = new Vec3();
        point.worldX = actor.offsetX;
        point.worldY = actor.offsetY;
        point.worldZ = actor.timer + (byteTable[actor.fill] << 16);
        MathUtil.toCameraSpace(point);
        if (point.z <= 0) return;
        point.screenX = (short) (88L + (long) point.x * projectionScale / point.z);
        point.screenY = (short) (76L - (long) point.y * projectionScale / point.z);
        flagBuffer[index] = 3;
        if (point.screenY - 5 >= 76) flagBuffer[index] = 1;
        if (point.screenY + 5 <= 76) flagBuffer[index] = 2;
    }

    static final void resetGame() {
        MenuView.loadingScreen = true;
        MenuView.progress = 0;
        unloadAll();
        MenuView.screen = 15;
        MenuView.loadingScreen = false;
        GameCanvas2.startServer();
        GameCanvas2.startNewGame();
    }

    public static final void drawCursor() {
        int l = cameraZ;
        int i = cursorOffsets[cameraZ << 1];
        int j = cursorOffsets[(cameraZ << 1) + 1];
        i += cursorOffsetX; j += cursorOffsetY;
        if (cameraZ == 0) return;
        if (cameraZ == 1 && actionTimer != 0) {
            l = 5;
            if (frameBytes[l] == null) l = cameraZ;
        }
        if (cameraZ == 2) {
            l = abilityTypes[abilityIndex];
            if (frameBytes[l] == null) l = cameraZ;
        }
        if (cameraZ == 3 && actionTimer != 0) {
            l = 7;
            if (frameBytes[l] == null) l = cameraZ;
        }
        if (cameraZ == 6) {
            l += abilityOffsets[abilityIndex];
            i = abilityPositions[abilityIndex << 1]; j = abilityPositions[(abilityIndex << 1) + 1];
        }
        if (dataD > 0) j = Math.abs(4 - dataD) << 6;
        else j -= (cursorBob << 2);
        // wobble the cursor around its position
        int k = rotationAngle * 2;
        int m = rotationAngle * 3;
        if (k >= 360) k -= 360;
        if (m >= 360) {
            m -= 360;
            if (m >= 360) m -= 360;
        }
        i += 13 + ((MathUtil.cosTable[k] * 12) >> 16);
        j -= 13 + ((MathUtil.sinTable[m] * 12) >> 16);
        if (i < 0) i = 0; if (i > 256) i = 256;
        if (j < 0) j = 0; if (j > 256) j = 256;
        if (l == 5) {
            int x = i - screenOffsets[actionTimer << 1];
            if (x < 0) x = 0;
            int y = j - screenOffsets[(actionTimer << 1) + 1];
            if (y < 0) y = 0;
            drawSprite(palette, 10, x, y);
        }
        if (l == 7) {
            int x = i - overlayOffsets[actionTimer << 1];
            if (x < 0) x = 0;
            int y = j - overlayOffsets[(actionTimer << 1) + 1];
            if (y < 0) y = 0;
            drawSprite(palette, 11, x, y);
        }
        drawSprite(palette, l, i, j);

    }

    static void markEntityDone(GameState actor) {
        FrameState[] objs = objects;
        for (int i = 0; i < bodyCount; i++) {
            FrameState obj = objs[i];
            if (!obj.enabled && obj.code - 51 == actor.step) {
                obj.enabled = true;
                obj.left = actor.offsetX;
                obj.right = actor.offsetY;
                obj.top = actor.timer - 6553600;
                obj.tag = actor.bonus;
                return;
            }
        }
    }

    static final void unlinkEntity(int index) {
        GameState actor = actors[index];
        if (actor.lastKey >= 0) {
            // unlink other actor
            actors[actor.lastKey].lastKey = -1; actors[actor.lastKey].enabled = true;
            actor.lastKey = -1; actor.enabled = true;
            if (index == 0) alarmLevel = 0;
        }
    }

    public static final boolean hasNearbyEntity(StateBuffer box) {
        if (ScriptRunner.running) return false;
        GameState[] entities = actors;
        int j, k, l, i;
        // get center of the box
        i = (box.offset + box.stride) >> 1; k = (box.limit + box.width) >> 1;
        for (j = 0; j < entities.length; j++) {
            if (entities[j].active) continue;
            int z = i - entities[j].offsetX >> 16;
            z *= z;
            l = k - entities[j].offsetY >> 16;
            z += l * l;
            l = z;
            if (l < 450 * 450) return true;
        }
        return false;
    }

    public static final boolean tryUseCharge() {
        int j = cameraZ;
        if (cooldowns[j] == 0) {
            if (chargeLevels[j] == 0) return false;
            if (baseLevels[j] > chargeLevels[j]) {
                cooldowns[j] = chargeLevels[j];
                chargeLevels[j] = 0;
            } else {
                chargeLevels[j] = (byte) (chargeLevels[j] - baseLevels[j]);
                cooldowns[j] = baseLevels[j];
            }
        } else {
            cooldowns[j]--; return true;
        }
        actionTimer = 20;
        return false;
    }

    static final void checkBossProximity() {
        if (flipped && !BluetoothLink.serverMode) return;
        FrameState[] objs = objects;
        for (int i = 0; i < bodyCount; i++) {
            if (objs[i].code == 12) {
                if (Math.abs((objs[i].left - actors[0].offsetX) >> 16)
                        + Math.abs((objs[i].right - actors[0].offsetY) >> 16)
                        + Math.abs((objs[i].top - actors[0].timer) >> 16) < 20 * 20) {
                    bossIndex = (byte) i;
                    MenuView.screen = 25;
                    MenuView.pending = true;
                    GameCanvas2.ready = true;
                    return;
                }
            }
        }
    }

}
