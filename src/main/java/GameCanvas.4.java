import java.util.Random;

import javax.microedition.lcdui.Canvas;

// Members used here but not declared in this file are declared in the class's other parts.
public class GameCanvas extends Canvas implements Runnable{
    static byte[][] frameBytes;
    static int[][] scratchGrid;
    static short[][] sceneLimits;
    static final int[] angleTable;
    public static Random random;
    static GameState[] actors;
    static final byte[] byteTable;
    static final short[] overlayOffsets;
    static PolygonClipper[] groups;
    static FrameState[] objects;
    static byte[] soundIds;
    static byte[] spawnAreaIds;
    static int forceTimer;
    static short actorCount;
    static boolean busy;
    static short currentLink;
    static byte focusIndex;
    static Frame[] frames;
    static short bodyCount;
    static TileMap[] frameSets;
    static short[] flagBuffer;
    static boolean flipped;
    static StateBuffer[] shapes;
    static short lastHit;
    static byte mode;
    static byte fadeB;
    static short fadeLevel;
    static byte[] extraData;
    static short[] anglesBuffer;
    static byte activeIndex;
    static short activeEffects;
    static byte cursor;
    static byte cursorIndex;

    
    static final void drawActor(GameState actor)  {
        if (actor.fill < 2)  {
            switch(actor.step)  {
                case 1:
                    addEffect((actor.x + 146 * -GameMath.cosTable[actor.score]) + -1 * GameMath.sinTable[actor.score], (actor.y + 146 * -GameMath.sinTable[actor.score]) + -1 * -GameMath.cosTable[actor.score], (actor.z + 12713984) - GameMath.heightOffsets[actor.fill], (byte)3, actor.bonus);
                    return;

                case 2:
                    addEffect((actor.x + 131 * -GameMath.cosTable[actor.score]) + -26 * GameMath.sinTable[actor.score], (actor.y + 131 * -GameMath.sinTable[actor.score]) + -26 * -GameMath.cosTable[actor.score], (actor.z + 12648448) - GameMath.heightOffsets[actor.fill], (byte)3, actor.bonus);
                    return;

                case 3:
                    addEffect((actor.x + 120 * -GameMath.cosTable[actor.score]) + -26 * GameMath.sinTable[actor.score], (actor.y + 120 * -GameMath.sinTable[actor.score]) + -26 * -GameMath.cosTable[actor.score], (actor.z + 12779520) - GameMath.heightOffsets[actor.fill], (byte)3, actor.bonus);
                    return;

                case 4:
                    addEffect((actor.x + 135 * -GameMath.cosTable[actor.score]) + -37 * GameMath.sinTable[actor.score], (actor.y + 135 * -GameMath.sinTable[actor.score]) + -37 * -GameMath.cosTable[actor.score], (actor.z + 13107200) - GameMath.heightOffsets[actor.fill], (byte)9, actor.bonus);
                    return;

                case 0:
                default:
                    return;
            }
        }
        if (actor.fill == 2)  {
            switch(actor.step)  {
                case 1:
                    addEffect(((actor.x + 135 * -GameMath.cosTable[actor.score]) + -5 * GameMath.sinTable[actor.score]), actor.y + 135 * -GameMath.sinTable[actor.score] + -5 * -GameMath.cosTable[actor.score], (actor.z + 12779520 - GameMath.heightOffsets[actor.fill]), (byte)3, actor.bonus);
                    return;

                case 2:
                    addEffect(((actor.x + 147 * -GameMath.cosTable[actor.score]) + -13 * GameMath.sinTable[actor.score]), actor.y + 147 * -GameMath.sinTable[actor.score] + -13 * -GameMath.cosTable[actor.score], (actor.z + 12582912 - GameMath.heightOffsets[actor.fill]), (byte)3, actor.bonus);
                    return;

                case 3:
                    addEffect(((actor.x + 122 * -GameMath.cosTable[actor.score]) + -12 * GameMath.sinTable[actor.score]), actor.y + 122 * -GameMath.sinTable[actor.score] + -12 * -GameMath.cosTable[actor.score], (actor.z + 12517376 - GameMath.heightOffsets[actor.fill]), (byte)3, actor.bonus);
                    return;

                case 4:
                    addEffect(((actor.x + 133 * -GameMath.cosTable[actor.score]) + -26 * GameMath.sinTable[actor.score]), actor.y + 133 * -GameMath.sinTable[actor.score] + -26 * -GameMath.cosTable[actor.score], (actor.z + 13107200 - GameMath.heightOffsets[actor.fill]), (byte)9, actor.bonus);
                    return;

                case 0:
                default:
                    return;
            }
        }
        if (actor.mirror == 3)  {
            addEffect(actor.x + 100 * -GameMath.cosTable[actor.score] + 130 * GameMath.sinTable[actor.score], actor.y + 100 * -GameMath.sinTable[actor.score] + 130 * -GameMath.cosTable[actor.score], actor.z + 19595264 - GameMath.heightOffsets[actor.fill], (byte)9, actor.bonus);
        }
        if (actor.mirror == 2) {
        addEffect(actor.x + 100 * -GameMath.cosTable[actor.score] - 130 * GameMath.sinTable[actor.score], actor.y + 100 * -GameMath.sinTable[actor.score] - 130 * -GameMath.cosTable[actor.score], actor.z + 19595264 - GameMath.heightOffsets[actor.fill], (byte)9, actor.bonus);
        }
    }


    
    static boolean respawnFallen()  {
        if (ScriptRunner.running)
            return false;
        GameState list[] = actors;
        GameState actor = actors[actorCount - 1];
        int count = actorCount;
        if (flipped)
            count--;
        for (int i = 1; i < count; i++)
            if (list[i].fill < 3 && list[i].active && list[i].health < actor.health)
                actor = list[i];

        if (actor.active && actor.health < -100)  {
            byte by = fadeB;
            if (actor.scale < 3)
                by = mode;
            StateBuffer area = shapes[spawnAreaIds[by]];
            short sTemp = actor.bonus;
            int iOff = actor.x;
            int iOff1 = actor.y;
            int iOff2 = actor.z;
            actor.bonus = spawnAreaIds[by];
            actor.x = area.offset + GameMath.random(area.stride - area.offset);
            actor.y = area.limit + GameMath.random(area.width - area.limit);
            actor.z = area.index + GameMath.random(area.height - area.index);
            GameMath.alignToFloor(actor);
            // Respawn only far enough from the player and out of its sight
            if (Math.abs((actor.x - actors[0].x) >> 16) + Math.abs((actor.y - actors[0].y) >> 16) >= 700 && (!CreatureAi.canReachUnit(actor, actors[0]) || CreatureAi.isFacing(actors[0], actor)))
                {
                    initBody(actor);
                    activeIndex = actor.direction;
                    if (actor.scale < 3)
                        {
                            short bTemp = Session.cursor;
                            Session.cursor = 1;
                            updateTargets();
                            Session.cursor = bTemp;
                        }
                    return true;
                }
            actor.bonus = (byte)sTemp;
            actor.x = iOff;
            actor.y = iOff1;
            actor.z = iOff2;
        }
        return false;
    }

    // Reads a header value of a frame resource: 2 gives byte 4, 0 and 1 give the 16-bit values after the palette
    public static int readFrameValue(byte[] buffer, byte which)  {
        int j = 0;
        if (buffer[3] == 1)
            j = 1;
        if (which == 2)
            return buffer[4];
        int k = buffer[5];
        if (k < 0)
            k += 256;
        int i;
        if (j != 0)
            i = 5 + (k << 2);
        else
            i = 5 + k * 3;
        if (which == 0)  {
            i++;
            short s1 = (short)buffer[i];
            if (s1 < 0)
                s1 += 256;
            i++;
            short s2 = (short)buffer[i];
            if (s2 < 0)
                s2 += 256;
            k = s1 << 8 | s2;
        }
        if (which == 1)  {
            i++;
            i++;
            i++;
            short s1 = (short)buffer[i];
            if (s1 < 0)
                s1 += 256;
            i++;
            short s2 = (short)buffer[i];
            if (s2 < 0)
                s2 += 256;
            k = s1 << 8 | s2;
        }
        return k;
    }

    public static final void triggerNearbyBodies()  {
        GameState player = actors[0];
        int iOff = player.x;
        int iOff1 = player.y;
        int iOff2 = player.z;
        FrameState list[] = objects;
        for (int i = 0; i < bodyCount; i++)  {
            FrameState object = list[i];
            if (!object.enabled || object.code <= 51 || object.code >= 56 || Math.abs(object.left - iOff) + Math.abs(object.right - iOff1) + Math.abs(object.top - iOff2) >= 19005440)
                continue;
            advanceMeter(object);
        }
    }

	
    static void updateBody(int[] shot, int i, Vec3 point)
    {
        FrameState object = objects[i];
        point.x <<= 16;
        point.y <<= 16;
        point.z <<= 16;
        if (object.code == 0 && !ScriptRunner.running)
        {
            addEffect(point.x, point.y, point.z, (byte)0, object.tag);
            object.enabled = false;
            hitNearbyPlayers(point, object.tag);
            shiftHistory((byte)i, extraData);
            return;
        }
        if (object.code != 9)
        {
            for (int j = 0; j < 4; j++)
                emitBurst(point.x, point.y, point.z, object.tag);

            addEffect(point.x, point.y, point.z, (byte)((shot[10] & 255) != 4 ? 1 : 0), object.tag);
            if (shot[9] == 1)
            {
                addEffect(point.x, point.y, point.z, (byte)0, object.tag);
                hitNearbyPlayers(point, object.tag);
            }
            activeEffects--;
            shot[6] = 0;
            return;
        } else
        {
            shiftHistory((byte)i, extraData);
            object.enabled = false;
            emitParticle(point.x, point.y, point.z, object.tag, (byte)3);
            emitParticle(point.x + 0x320000, point.y + 0x140000, point.z, object.tag, (byte)3);
            emitParticle(point.x - 0x320000, point.y + 0x280000, point.z, object.tag, (byte)3);
            emitParticle(point.x - 0x1e0000, point.y + 0x500000, point.z, object.tag, (byte)3);
            emitParticle(point.x - 0x320000, point.y - 0x320000, point.z, object.tag, (byte)3);
            emitParticle(point.x - 0x280000, point.y - 0x280000, point.z, object.tag, (byte)3);
            activeEffects--;
            shot[6] = 0;
            return;
        }
    }

    static int findTarget(int shot[], Vec3 points[], int i)
    {
        Vec3 start = points[0];
        Vec3 end = points[1];
        Vec3 hit = points[3];
        FrameState list[] = objects;
        int j = -1;
        int k = -1;
        // Work in 16.16 fixed point while testing
        start.x <<= 16;
        start.y <<= 16;
        start.z <<= 16;
        end.x <<= 16;
        end.y <<= 16;
        end.z <<= 16;
        hit.x = end.x;
        hit.y = end.y;
        hit.z = end.z;
        for (int i1 = 0; i1 < list.length; i1++)
        {
            FrameState object = list[i1];
            if (!object.enabled || object.code == 31)
                continue;
            if (k == -1)
            {
                j = GameMath.intersectObject(hit, start, end, object);
                if (j != -1)
                    k = i1;
                continue;
            }
            if (GameMath.intersectObject(hit, start, end, object) != -1)
                k = i1;
        }

        if (j >= 0)
        {
            end.x = hit.x;
            end.y = hit.y;
            end.z = hit.z;
        }
        start.x >>= 16;
        start.y >>= 16;
        start.z >>= 16;
        end.x >>= 16;
        end.y >>= 16;
        end.z >>= 16;
        return k;
    }

    static boolean tryLink(int shot[], Vec3 start, Vec3 end)
    {
        start.x <<= 16;
        start.y <<= 16;
        start.z <<= 16;
        end.x <<= 16;
        end.y <<= 16;
        end.z <<= 16;
        lastHit = (short)GameMath.crossPortal(currentLink, start, end, lastHit);
        if (lastHit != -1)
        {
            if (groups[lastHit].countA == currentLink)
            {
                currentLink = groups[lastHit].countB;
            } else
            {
                currentLink = groups[lastHit].countA;
            }
            start.x >>= 16;
            start.y >>= 16;
            start.z >>= 16;
            end.x >>= 16;
            end.y >>= 16;
            end.z >>= 16;
            return true;
        }
        shot[7] = currentLink;
        if (GameMath.hitWall(currentLink, start, end) != -1)
        {
            for (int j = 0; j < 4; j++)
                emitBurst(end.x, end.y, end.z, currentLink);

            addEffect(end.x, end.y, end.z, (byte)((shot[10] & 255) != 4 ? 1 : 0), currentLink);
            if (shot[9] == 1)
            {
                addEffect(end.x, end.y, end.z, (byte)0, currentLink);
                hitNearbyPlayers(end, currentLink);
            }
            activeEffects--;
            shot[6] = 0;
        }
        return false;
    }
    static void decayActor(GameState actor) {
        if (actor.active && actor.health > -600)  {
            actor.health--;
            if (actor.health <= -600)
                actor.enabled = false;
        }
    }

  

    static void startDying(GameState actor, byte side, byte flags)  {
        if (!actor.active)  {
            emitParticle(actor.x, actor.y, actor.z, actor.bonus, (byte)0);
            actor.active = true;
            actor.mirror = (byte)(7 + (side & 1));
            if (actor.fill == 2)
                actor.mirror = 7;
            actor.frame = 0;
            if ((flags & 1) == 1)  {
                actor.health = -120;
                explodeActor(actor, true);
            }  
            
            else  {
                for (int i = 0; i < 4; i++)
                    emitSparks(actor.x, actor.y, actor.z, actor.bonus);
            }
        }
    }
    
    static void attackTarget(GameState actor, int[] shot, Vec3 point)  {
        if (ScriptRunner.running)
            return;
        int i = shot[10] >> 8 & 255;
        if (CreatureAi.phaseMarker == 2 && actor.fill != 0)
            i += 5;
        else
            i += Math.abs(random.nextInt() & 0xf) + 1;
        int j = shot[8] >> 8 & 255;
        if (j != 127)  {
            if (!actors[j].active)
                actors[j].phase--;
            if (actor.direction == 0 && actors[j].fill == 1 && actors[j].scale < 3 || actors[j].scale == actor.scale)  {
                actors[j].phase++;
                i >>= 2;
            }
            if (actor.fill == actors[j].fill && actor.scale == actors[j].scale)
                actors[j].phase++;
        }
        if (actor.fill != 0)  {
            if (actor.fill == 3)  {
                if(actor.lastKey != -1 && actors[actor.lastKey].direction != 0)
                    actor.health -= i << 3;
                else
                    actor.health -= i >> 1;
                if (actor.health <= 0)  {
                    actor.active = true;
                    actor.enabled = true;
                    if(actor.lastKey != -1)  {
                        GameState linked = actors[actor.lastKey];
                        linked.lastKey = -1;
                        linked.enabled = true;
                        linked.active = true;
                        linked.health = 0;
                        linked.mirror = 7;
                        linked.frame = 0;
                    }
                    addEffect(actor.x, actor.y, actor.z, (byte)0, actor.bonus);
                    actor.lastKey = -1;
                    actor.tiles = frameSets[4].tileFlags;
                    actor.tileMap = frameSets[4].tileMap;
                    actor.frames = frameSets[4].edgeTable;
                    actor.fill = 4;
                    actor.mirror = 1;
                    actor.frame = -1;
                    actor.slots = 0;
                }
                return;
            }
            if (actor.fill != 1 && actor.fill != 2)
                    return;
        }
        else  {
            GameCanvas2.onPlayerHit();
            if (Session.invulnerable)
                return;
            if (CreatureAi.phaseMarker == 0)
                i >>= 2;
            else
                i >>= 1;
        }
        if (point.z - actor.z > 0x5f0000)  {
            if (actor.direction != 0)  {
                GameCanvas2.addScore(300);
                actor.health = -1;
            }  
            else
                actor.health -= i << 1;
            emitParticle(point.x, point.y, point.z, actor.bonus, (byte)0);
            emitParticle(point.x, point.y, point.z, actor.bonus, (byte)0);
        }  
        else
            actor.health -= i;
        if (j == 0 && actor.scale > 2)
            GameCanvas2.addScore(i);
        emitParticle(point.x, point.y, point.z, actor.bonus, (byte)0);
        if (actor.health <= 0)  {
            actor.active = true;
            actor.mirror = 7;
            if (actor.fill == 1 && (point.x - actor.x >> 16) * actor.facing[0] + (point.y - actor.y >> 16) * actor.facing[1] < 0)
                actor.mirror = 8;
            if (actor.fill == 2)
                actor.mirror = 6;
            actor.frame = 0;
            if (shot[10] != 20)
                explodeActor(actor, true);
            markEntityDone(actor);
            if (actor.direction == 0)  {
                focusIndex = -1;
                Session.screen = 2;
            }
        }  
        
        else if (j != 127 && actor.direction != 0)
            if (actor.level == -1)  {
                if (actor.scale != actors[j].scale)  {
                    actor.mode = 2;
                    actor.level = (byte)j;
                    actor.speed = 30;
                }
            }  
            
            else if (actor.scale != actors[j].scale && Math.abs(actors[j].x - actor.x) + Math.abs(actors[j].y - actor.y) <= Math.abs(actors[actor.level].x - actor.x) + Math.abs(actors[actor.level].y - actor.y))  {
                actor.mode = 2;
                actor.level = (byte)j;
                actor.speed = 30;
            }
    }

    static void explodeActor(GameState actor, boolean withDebris)  {
        switch (actor.fill)  {
            default:
                return;

            case 0:
            case 1:
            case 2:
                if (actor.health < -30)  {
                    actor.enabled = false;
                    for (int i = 0; i < 8; i++)
                        emitParticle(actor.x, actor.y, actor.z, actor.bonus, (byte)(10 + actor.scale));

                    for (int j = 0; j < 7; j++)
                        emitParticle(actor.x, actor.y, actor.z, actor.bonus, (byte)0);

                    addEffect(actor.x, actor.y, actor.z - 0x400000, (byte)10, actor.bonus);
                    addEffect(actor.x, actor.y, actor.z, (byte)10, actor.bonus);
                    if (withDebris)
                        emitParticle(actor.x, actor.y, actor.z - 0x800000, actor.bonus, (byte)2);
                }
                return;
            }
    }

    // Entries come in triples: object index, step count, direction
    static final void updateLinkedBodies()  {
        if (flagBuffer != null)  {
            GameState player = actors[0];
            for (int i = 0; i < flagBuffer.length; i += 3)
                if (flagBuffer[i + 2] != 0)  {
                    FrameState object = objects[flagBuffer[i]];
                    if (flipped)
                        player = actors[actorCount - 1];
                    if (object.left - object.x < player.x && object.left + object.x > player.x && object.right - object.x < player.y && object.right + object.x > player.y && Math.abs(player.z - object.top) <= 0x1900000)
                        if (flagBuffer[i + 2] < 0)  {
                            object.top -= 655360;
                            if (GameMath.checkObject(object) == 2)  {
                                object.top = shapes[object.tag].index;
                                flagBuffer[i + 2] = 0;
                                flagBuffer[i + 1] = 0;
                            }
                        }  
                        
                        else if (flagBuffer[i + 1] < 2)  {
                            object.top += 655360;
                            if (GameMath.checkObject(object) == 1)  {
                                flagBuffer[i + 1]++;
                                if (flagBuffer[i + 1] >= 2)  {
                                    flagBuffer[i + 1] = 2;
                                    object.top = shapes[object.tag].index;
                                }
                            }
                        }
                }
        }
    }
    public static final void computeVisibility() {
        int iLights = forceTimer * 3;
        GameState player = actors[0];
        short[] lS = anglesBuffer;
        int iX = actors[0].x >> 16;
        int iY = actors[0].y >> 16;
        int iZ = actors[0].z >> 16;
        if (busy) {
            player.maxHealth = 255;
            return;
        }
        player.maxHealth = 0;
        for (int i = 0; i < iLights; i+=3) {
            int iX2 = iX - lS[i];
            int iY2 = iY - lS[i + 1];
            int iZ2 = iZ - lS[i + 2];
            int iShade = (int)((65536L * (iX2 * iX2 + iY2 * iY2 + iZ2 * iZ2)) >> 30);
            if (iShade > 255)
                iShade = 255;
            player.maxHealth += 255 - iShade;
            if (player.maxHealth > 255) {
                player.maxHealth = 255;
                break;
            }
            if (player.maxHealth < 20)
                player.maxHealth = 30;
        }

        if (player.maxHealth < 0) 
            player.maxHealth = 0;
        if (GameCanvas2.stage == 4) {
            int iX3 = iX - (objects[0].left >> 16);
            int iY3 = iY - (objects[0].right >> 16);
            int iShade = (int)((65536L * (iX3 * iX3 + iY3 * iY3)) >> 28);
            if (iShade > 255)
                iShade = 255;
            player.maxHealth += 255 - iShade;
            if (player.maxHealth > 255)
                player.maxHealth = 255;
            if (player.maxHealth < 20)
                player.maxHealth = 20;
            int iX4 = iX - (objects[13].left >> 16);
            int iY4 = iY - (objects[13].right >> 16);
            iShade = (int)((65536L * (iX4 * iX4 + iY4 * iY4)) >> 28);
            if (iShade > 255)
                iShade = 255;
            player.maxHealth += 255 - iShade;
            if (player.maxHealth > 255)
                player.maxHealth = 255;
            if (player.maxHealth < 20)
                player.maxHealth = 30;
        }
    }
    public static final void loadFrames() {
        frameBytes = new byte[12][];
        scratchGrid = new int[12][];
        sceneLimits = new short[36][3];
        for (int i = 1; i < 12; i++) {
            byte[] buffer = ResourceUtil.instance.readResource(ResourceUtil.unpackString(angleTable) + i, -1);
            if (buffer != null) {
                scratchGrid[i] = readPalette(buffer);
                frameBytes[i] = extractImage(buffer, false, 0, 0, 0, 0);
                sceneLimits[i][0] = (short)readFrameValue(buffer, (byte)0);
                sceneLimits[i][1] = (short)readFrameValue(buffer, (byte)1);
                sceneLimits[i][2] = (short)readFrameValue(buffer, (byte)2);
            }
        }

    }
    // Palette entries are RGB triplets, or a flag byte plus RGB when byte 3 is 1
    public static final int[] readPalette(byte[] buffer)  {
        boolean hasAlpha = false;
        int i = 3;
        if (buffer[i] == 1)
            hasAlpha = true;
        i++;
        i++;
        int j = buffer[i];
        if (j < 0)
            j += 256;
        int colors[] = new int[j];
        if (!hasAlpha)  {
            for (int k = 0; k < j; k++)  {
                i++;
                colors[k] = (buffer[i] & 0xff) << 16;
                i++;
                colors[k] |= (buffer[i] & 0xff) << 8;
                i++;
                colors[k] |= buffer[i] & 0xff;
            }
            return colors;
        }
        for (int l = 0; l < j; l++)  {
            i++;
            if (buffer[i] != 0)  {
                i++;
                colors[l] = 0xff000000 | (buffer[i] & 0xff) << 16;
                i++;
                colors[l] |= (buffer[i] & 0xff) << 8;
                i++;
                colors[l] |= buffer[i] & 0xff;
            }  
            
            else  {
                i += 3;
                colors[l] = 0;
            }
        }
        return colors;
    }
}
