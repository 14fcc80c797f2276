import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {
    static byte routeProgress;
    static byte routeIndex;
    static byte switchFlags;
    static byte[][] resourceData;
    static short regenTimer;
    static Model[] models;
    static Node[] nodes;
    static Door[] doors;
    static Actor[] actors;
    static final int[] lookupTable;
    static byte[] stateBytes;
    static byte[] routeSequence;
    static byte nearbyInteraction;
    static byte effectStep;
    static boolean linkedGame;
    static int[] tempValues;
    static short tempCount;
    static int[] listBuffer;
    static short listCount;
    static int cycleValue;
    static int[] orderBuffer;
    static boolean pendingFlag;
    static short pendingCount;
    static Point3[] rayPoints;
    static int[] stackBuffer;
    static int[] tableBuffer;
    static short[] itemStates;
    static final short[] itemPositions;
    static final byte[] lowWeapon3Offsets;
    static final byte[] lowWeapon1Offsets;
    static final byte[] lowWeapon4Offsets;
    static final byte[] lowWeapon2Offsets;
    static short[] doorCenters;
    static byte[] doorStates;
    static byte[] exitZones;
    static final byte[] chargeRates;
    static byte effectTimer;
    static int currentZone;
    static short doorCount;
    static int headingIndex;
    static int[] trackedPosition;
    static final int[] weapon3Offsets;
    static final int[] weapon1Offsets;
    static final int[] weapon4Offsets;
    static final int[] weapon2Offsets;
    static boolean velocityChanged;
    static int selectedWeapon;

    static final void setVelocityBackward() {
        if (actors[0].vehicle == -1) {
            actors[0].velocity[0] = Tables.sin[headingIndex];
            actors[0].velocity[1] = Tables.cos[headingIndex];
        } else {
            actors[actors[0].vehicle].velocity[0] = Tables.sin[headingIndex];
            actors[actors[0].vehicle].velocity[1] = Tables.cos[headingIndex];
        }
        velocityChanged = true;
    }

    static final void setVelocityStrafeRight() {
        if (actors[0].vehicle == -1) {
            actors[0].velocity[0] = Tables.cos[headingIndex];
            actors[0].velocity[1] = -Tables.sin[headingIndex];
        } else {
            actors[actors[0].vehicle].velocity[0] = Tables.cos[headingIndex];
            actors[actors[0].vehicle].velocity[1] = -Tables.sin[headingIndex];
        }
        velocityChanged = true;
    }

    static final void setVelocityStrafeLeft() {
        if (actors[0].vehicle == -1) {
            actors[0].velocity[0] = -Tables.cos[headingIndex];
            actors[0].velocity[1] = Tables.sin[headingIndex];
        } else {
            actors[actors[0].vehicle].velocity[0] = -Tables.cos[headingIndex];
            actors[actors[0].vehicle].velocity[1] = Tables.sin[headingIndex];
        }
        velocityChanged = true;
    }

    static final void setVelocityForward() {
        if (actors[0].vehicle == -1) {
            actors[0].velocity[0] = -Tables.sin[headingIndex];
            actors[0].velocity[1] = -Tables.cos[headingIndex];
        } else {
            actors[actors[0].vehicle].velocity[0] = -Tables.sin[headingIndex];
            actors[actors[0].vehicle].velocity[1] = -Tables.cos[headingIndex];
        }
        velocityChanged = true;
    }

    // Clamps the player against locked doors and records which trigger (door, item or switch) is within reach.
    static final void updateNearbyInteraction() {
        if (linkedGame && !LinkState.primary) {
            return;
        }
        Actor player = actors[0];
        nearbyInteraction = 0;
        switch (Session.level) {
            case 2:
                if (doorStates[9] == 10) {
                    if (player.zone == 8 && player.x < 304742400) {
                        player.x = 304742400;
                    }
                    if (Math.abs(player.x - 284819456) + Math.abs(player.y - 110755840) < 19660800) {
                        nearbyInteraction = 9;
                    }
                }
                if (doorStates[32] == 10) {
                    if (player.zone == 31 && player.x < -285081600) {
                        player.x = -285081600;
                    }
                    if (Math.abs(player.x + 281280512) + Math.abs(player.y - 235274240) < 19660800) {
                        nearbyInteraction = 32;
                    }
                    return;
                }
                break;
            case 3:
                if (itemStates[2] == 0) {
                    if (Math.abs(player.x + 274595840) + Math.abs(player.y - 117964800) < 19660800) {
                        nearbyInteraction = 1;
                    }
                    return;
                }
                if (doorStates[39] == 10) {
                    if (player.x > 6553600) {
                        player.x = 6553600;
                    }
                    if (Math.abs(player.x + 274595840) + Math.abs(player.y + 9961472) < 19660800) {
                        nearbyInteraction = 39;
                    }
                }
                return;
            case 4:
                if (doorStates[15] == 10) {
                    if (player.zone == 13 && player.y > -134348800) {
                        player.y = -134348800;
                    }
                    if (Math.abs(player.x - 88473600) + Math.abs(player.y - 38666240) < 19660800) {
                        nearbyInteraction = 15;
                    }
                }
                if (doorStates[30] == 10) {
                    if (player.zone == 29 && player.y < 108134400) {
                        player.y = 108134400;
                    }
                    if (Math.abs(player.x) + Math.abs(player.y - 108134400) < 19660800) {
                        nearbyInteraction = 30;
                    }
                    return;
                }
                if (itemStates[2] == 0 && Math.abs(player.x - 4390912) + Math.abs(player.y - 655360) < 19660800) {
                    nearbyInteraction = -1;
                }
                return;
            case 5:
                if (doorStates[18] == 10) {
                    if ((player.zone == 13 || player.zone == 23) && player.x > 68812800) {
                        player.x = 68812800;
                    }
                    if (Math.abs(player.x + 16384000) + Math.abs(player.y - 59441152) + Math.abs(player.z - 46923776) < 19660800) {
                        nearbyInteraction = 18;
                    }
                    return;
                }
                break;
            case 6:
                if (itemStates[2] == 0) {
                    if (Math.abs(player.x - 78643200) + Math.abs(player.y - 274595840) + Math.abs(player.z - 65536000) < 19660800) {
                        nearbyInteraction = -1;
                    }
                    return;
                }
                break;
            case 8:
                if (itemStates[2] == 0) {
                    if (Math.abs(player.x - 39321600) + Math.abs(player.y + 472514560) < 19660800) {
                        nearbyInteraction = -1;
                    }
                    return;
                }
                break;
            case 9:
                if (itemStates[2] == 0 && Math.abs(player.x - 77987840) + Math.abs(player.y + 373555200) < 19660800) {
                    nearbyInteraction = -1;
                }
                if (doorStates[44] == 10) {
                    if (player.zone == 45 && player.y < -522649600) {
                        player.y = -522649600;
                    }
                    if (Math.abs(player.x + 9240576) + Math.abs(player.y + 530186240) < 19660800) {
                        nearbyInteraction = 44;
                    }
                }
                if (switchFlags != 0) {
                    if (Math.abs(player.x + 29818880) + Math.abs(player.y + 294256640) < 19660800) {
                        nearbyInteraction = 100;
                    }
                    return;
                }
                break;
            case 10:
                if (itemStates[2] == 0 && Math.abs(player.x) + Math.abs(player.y - 77660160) < 19660800) {
                    nearbyInteraction = -1;
                }
                if (itemStates[5] == 0 && Math.abs(player.x - 176291840) + Math.abs(player.y + 265420800) < 19660800) {
                    nearbyInteraction = -2;
                }
                if (itemStates[8] == 0 && Math.abs(player.x + 176291840) + Math.abs(player.y + 265420800) < 19660800) {
                    nearbyInteraction = -3;
                }
                if (doorStates[42] == 10) {
                    if (player.zone == 41 && player.x < -104857600) {
                        player.x = -104857600;
                    }
                    if (Math.abs(player.x + 28835840) + Math.abs(player.y - 933888000) < 19660800) {
                        nearbyInteraction = 42;
                    }
                }
                if (doorStates[45] == 10) {
                    if (player.zone == 41 && player.y > 792985600) {
                        player.y = 792985600;
                    }
                    if (Math.abs(player.x - 206438400) + Math.abs(player.y - 737280000) < 19660800) {
                        nearbyInteraction = 45;
                    }
                    return;
                }
                break;
            case 11:
                for (int index = 0; index < 11; index++) {
                    if ((itemStates[2 + index * 3] == 0 || itemStates[2 + index * 3] == -1) && Math.abs(player.x - (itemPositions[index * 3] << 16))
                            + Math.abs(player.y - (itemPositions[index * 3 + 1] << 16)) + Math.abs(player.z - (itemPositions[index * 3 + 2] << 16))
                            < 19660800) {
                        nearbyInteraction = (byte) -(index + 1);
                    }
                }
                if (nearbyInteraction == 0) {
                    for (int index = 5; index < 10; index++) {
                        if ((itemStates[2 + index * 3] == 0 || itemStates[2 + index * 3] == 1) && Math.abs(player.x - (itemPositions[index * 3 + 15] << 16))
                                + Math.abs(player.y - (itemPositions[index * 3 + 1 + 15] << 16))
                                + Math.abs(player.z - (itemPositions[index * 3 + 2 + 15] << 16)) < 19660800) {
                            nearbyInteraction = (byte) index;
                        }
                    }
                }
                if (doorStates[65] == 10 && player.zone == 39 && player.x > 128450560) {
                    player.x = 128450560;
                }
                if ((switchFlags & 1) == 0
                        && Math.abs(player.x - 30277632) + Math.abs(player.y + 18612224) + Math.abs(player.z - 660471808) < 19660800) {
                    nearbyInteraction = 64;
                }
                if ((switchFlags & 2) == 0
                        && Math.abs(player.x + 29294592) + Math.abs(player.y + 39714816) + Math.abs(player.z - 660471808) < 19660800) {
                    nearbyInteraction = 65;
                }
                break;
            default:
                break;
        }
    }

    // Brightness falloff with squared distance, capped at 255.
    static final int lightLevel(int dx, int dy, int base) {
        int falloff = (int) (65536L * (dx * dx + dy * dy) >> 28);
        if (falloff > 255) {
            falloff = 255;
        }
        int level = base + (255 - falloff);
        if (level > 255) {
            level = 255;
        }
        return level;
    }

    // Same falloff, measured from the light node to the centroid of a triangle.
    static final int triangleLightLevel(short[] vertices, short[] indices, int offset, int base, Node light) {
        int dx = (light.x >> 16) - (vertices[indices[offset]] + vertices[indices[offset + 1]] + vertices[indices[offset + 2]]) / 3;
        int dy = (light.y >> 16) - (vertices[indices[offset] + 1] + vertices[indices[offset + 1] + 1] + vertices[indices[offset + 2] + 1]) / 3;
        int falloff = (int) (65536L * (dx * dx + dy * dy) >> 28);
        if (falloff > 255) {
            falloff = 255;
        }
        int level = base + (255 - falloff);
        if (level > 255) {
            level = 255;
        }
        return level;
    }

    // Returns true once the last level has been completed.
    static final boolean advanceLevel() {
        if (Session.level >= 12) {
            Screen.state = 29;
            Screen.busy = true;
            Session.busy = true;
            return true;
        }
        Session.levelTimes[Session.level - 1] = Session.levelTime;
        // levels 6 and 7 are skipped when advancing
        if (++Session.level == 6 || Session.level == 7) {
            Session.level = 8;
        }
        saveProgress(true, false);
        if (Session.maxLevel < Session.level) {
            Session.maxLevel = Session.level;
        }
        Screen.busy = true;
        Session.busy = true;
        Screen.loading = true;
        Screen.loadStep = 0;
        unloadLevel();
        Screen.loadStep = 0;
        loadLevel(Session.level);
        Screen.reset();
        Screen.state = 2;
        Screen.loading = false;
        Screen.busy = false;
        Session.busy = false;
        return false;
    }

    static final boolean checkLevelExit() {
        boolean finished = false;
        if (currentZone == exitZones[0]) {
            if (Session.level == 6) {
                if (Math.abs(-345178112 - trackedPosition[0]) + Math.abs(-1060110336 - trackedPosition[1]) < 32768000) {
                    advanceLevel();
                }
                return false;
            }
            if (Session.level == 7) {
                if (Math.abs(-967966720 - trackedPosition[0]) + Math.abs(-452198400 - trackedPosition[1]) < 32768000) {
                    advanceLevel();
                }
                return false;
            }
            if (!linkedGame) {
                finished = advanceLevel();
            } else {
                Session.exitRequest = 2;
            }
        }
        return finished;
    }

    static void advanceRoute() {
        if (routeIndex < routeSequence.length && actors[0].zone == routeSequence[routeIndex]) {
            routeProgress++;
            routeIndex++;
        }
    }

    static final boolean setupRay(int[] ray) {
        int mode = ray[9];
        Point3[] points = rayPoints;
        int shift = ray[8] & 0xff;
        if (mode != -2) {
            Point3 start = points[0];
            start.x = ray[0] >> 16;
            start.y = ray[1] >> 16;
            start.z = ray[2] >> 16;
            start.dx = ray[3] >> shift;
            start.dy = ray[4] >> shift;
            start.dz = ray[5] >> shift;
            Point3 end = points[1];
            end.x = ray[0] + ray[3] >> 16;
            end.y = ray[1] + ray[4] >> 16;
            end.z = ray[2] + ray[5] >> 16;
            Point3 origin = points[2];
            origin.x = 0;
            origin.y = 0;
            origin.z = 0;
        }
        return true;
    }

    // Slides the two leaves of every unlocked door towards open or closed along their axis.
    public static final void updateDoors() {
        Door[] doorList = doors;
        Node node = null;
        Node[] nodeList = nodes;
        for (int doorIndex = 0; doorIndex < doorCount; doorIndex++) {
            Door door = doorList[doorIndex];
            if (door.endNode - door.firstNode == 2 && doorStates[doorIndex] != 10) {
                Node other = nodeList[door.firstNode];
                if (other.type > 2 && other.type < 7) {
                    if (nodeList[door.firstNode].type != 3 && nodeList[door.firstNode].type != 5) {
                        other = nodeList[door.firstNode + 1];
                        node = nodeList[door.firstNode];
                    } else {
                        node = nodeList[door.firstNode + 1];
                        other = nodeList[door.firstNode];
                    }
                } else {
                    if (other.type <= 33 || other.type >= 38) {
                        continue;
                    }
                    if (other.type == 34) {
                        other = nodeList[door.firstNode];
                        node = nodeList[door.firstNode + 1];
                    }
                    if (other.type == 35) {
                        node = nodeList[door.firstNode];
                        other = nodeList[door.firstNode + 1];
                    }
                    if (other.type == 36) {
                        node = nodeList[door.firstNode];
                        other = nodeList[door.firstNode + 1];
                    }
                    if (other.type == 37) {
                        other = nodeList[door.firstNode];
                        node = nodeList[door.firstNode + 1];
                    }
                }
                int position;
                int scale;
                if (node.type != 34 && node.type != 35) {
                    if (node.type > 10) {
                        position = node.x;
                        scale = 2;
                    } else {
                        position = node.z;
                        scale = 1;
                    }
                } else {
                    position = node.y;
                    scale = 2;
                }
                int newPos;
                int newMin;
                int newMax;
                if (isDoorOpening(door)) {
                    newPos = position - 1310720;
                    if (newPos >> 16 < doorCenters[doorIndex] - scale * 300) {
                        newPos = (doorCenters[doorIndex] << 16) - scale * 19660800;
                        newMin = newPos;
                        newMax = newPos + scale * 9830400;
                    } else {
                        newMin = newPos;
                        newMax = newMin + scale * 9830400;
                    }
                } else {
                    newPos = position + 1310720;
                    if (newPos >> 16 > doorCenters[doorIndex] - scale * 150) {
                        newPos = (doorCenters[doorIndex] << 16) - scale * 9830400;
                        newMin = newPos;
                        newMax = newPos + scale * 9830400;
                    } else {
                        newMin = newPos;
                        newMax = newMin + scale * 9830400;
                    }
                }
                int otherPosition;
                int otherScale;
                if (node.type != 34 && node.type != 35) {
                    if (node.type > 10) {
                        node.minX = newMin;
                        node.maxX = newMax;
                        node.x = newPos;
                        otherPosition = other.x;
                        otherScale = 2;
                    } else {
                        node.minZ = newMin;
                        node.maxZ = newMax;
                        node.z = newPos;
                        otherPosition = other.z;
                        otherScale = 1;
                    }
                } else {
                    node.minY = newMin;
                    node.maxY = newMax;
                    node.y = newPos;
                    otherPosition = other.y;
                    otherScale = 2;
                }
                if (doorStates[doorIndex] >= 0) {
                    doorStates[doorIndex] = 0;
                }
                int otherPos;
                int otherMin;
                int otherMax;
                if (isDoorOpening(door)) {
                    otherPos = otherPosition + 1310720;
                    if (otherPos >> 16 > doorCenters[doorIndex]) {
                        otherPos = doorCenters[doorIndex] << 16;
                        otherMin = otherPos;
                        otherMax = otherPos + otherScale * 9830400;
                    } else {
                        otherMin = otherPos;
                        otherMax = otherMin + otherScale * 9830400;
                    }
                } else {
                    otherPos = otherPosition - 1310720;
                    if (otherPos >> 16 < doorCenters[doorIndex] - otherScale * 150) {
                        otherPos = (doorCenters[doorIndex] << 16) - otherScale * 9830400;
                        otherMin = otherPos;
                        otherMax = otherPos + otherScale * 9830400;
                        if (doorStates[doorIndex] >= 0) {
                            doorStates[doorIndex] = 1;
                        }
                    } else {
                        otherMin = otherPos;
                        otherMax = otherMin + otherScale * 9830400;
                    }
                }
                if (node.type != 34 && node.type != 35) {
                    if (node.type > 10) {
                        other.minX = otherMin;
                        other.maxX = otherMax;
                        other.x = otherPos;
                    } else {
                        other.minZ = otherMin;
                        other.maxZ = otherMax;
                        other.z = otherPos;
                    }
                } else {
                    other.minY = otherMin;
                    other.maxY = otherMax;
                    other.y = otherPos;
                }
            }
        }
    }

    static final void regenerateEnergy() {
        if (!actors[0].regenPaused && (regenTimer += 2) >= 17) {
            regenTimer = 0;
            actors[0].energy++;
            if (actors[0].energy > 100) {
                actors[0].energy = 100;
            }
        }
    }

    public static final void addCharge(Actor actor) {
        if (actor.vehicle == -1) {
            actor.charge += chargeRates[actor.stance == 0 ? selectedWeapon : actor.weapon];
        } else {
            actor.charge += chargeRates[3];
        }
        if (actor.charge > 15) {
            actor.charge = 15;
        }
    }

    // Places the node at the actor's held weapon, following its animation frame.
    private static final void attachNodeToActor(Node node, Actor actor) {
        if (actor.stance < 2) {
            switch (actor.weapon) {
                case 1:
                    if (actor.frame < 8) {
                        node.x = actor.x + weapon1Offsets[actor.frame << 1] * -Tables.sin[actor.angle];
                        node.y = actor.y + weapon1Offsets[actor.frame << 1] * -Tables.cos[actor.angle];
                        node.z = actor.z + (weapon1Offsets[(actor.frame << 1) + 1] << 16) - Tables.stanceHeights[actor.stance];
                        return;
                    }
                    break;
                case 2:
                    {
                        int step = actor.frame - 8;
                        if (step >= 0 && step <= 7) {
                            int index = step << 1;
                            node.x = actor.x + weapon2Offsets[index] * -Tables.sin[actor.angle] + -26 * Tables.cos[actor.angle];
                            node.y = actor.y + weapon2Offsets[index] * -Tables.cos[actor.angle] + -26 * -Tables.sin[actor.angle];
                            node.z = actor.z + (weapon2Offsets[index + 1] << 16) - Tables.stanceHeights[actor.stance];
                            return;
                        }
                        break;
                    }
                case 3:
                    {
                        int step = actor.frame - 8;
                        if (step >= 0 && step <= 7) {
                            int index = step << 1;
                            node.x = actor.x + weapon3Offsets[index] * -Tables.sin[actor.angle] + -26 * Tables.cos[actor.angle];
                            node.y = actor.y + weapon3Offsets[index] * -Tables.cos[actor.angle] + -26 * -Tables.sin[actor.angle];
                            node.z = actor.z + (weapon3Offsets[index + 1] << 16) - Tables.stanceHeights[actor.stance];
                            return;
                        }
                        break;
                    }
                case 4:
                    {
                        int step = actor.frame - 8;
                        if (step >= 0 && step <= 7) {
                            int index = step << 1;
                            node.x = actor.x + weapon4Offsets[index] * -Tables.sin[actor.angle] + -37 * Tables.cos[actor.angle];
                            node.y = actor.y + weapon4Offsets[index] * -Tables.cos[actor.angle] + -37 * -Tables.sin[actor.angle];
                            node.z = actor.z + 11927552 - Tables.stanceHeights[actor.stance];
                        }
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        if (actor.stance == 2) {
            switch (actor.weapon) {
                case 1:
                    {
                        int step = actor.frame - 10;
                        node.x = actor.x + lowWeapon1Offsets[step << 1] * -Tables.sin[actor.angle] + lowWeapon1Offsets[(step << 1) + 1] * Tables.cos[actor.angle];
                        node.y = actor.y + lowWeapon1Offsets[step << 1] * -Tables.cos[actor.angle] + lowWeapon1Offsets[(step << 1) + 1] * -Tables.sin[actor.angle];
                        node.z = actor.z + 11599872 - Tables.stanceHeights[actor.stance];
                        return;
                    }
                case 2:
                    {
                        int step = actor.frame - 20;
                        if (step >= 0 && step <= 20) {
                            int index = step << 1;
                            node.x = actor.x + lowWeapon2Offsets[index] * -Tables.sin[actor.angle] + lowWeapon2Offsets[index + 1] * Tables.cos[actor.angle];
                            node.y = actor.y + lowWeapon2Offsets[index] * -Tables.cos[actor.angle] + lowWeapon2Offsets[index + 1] * -Tables.sin[actor.angle];
                            node.z = actor.z + 11796480 - Tables.stanceHeights[actor.stance];
                            return;
                        }
                        break;
                    }
                case 3:
                    {
                        int step = actor.frame - 20;
                        if (step >= 0 && step <= 20) {
                            int index = step << 1;
                            node.x = actor.x + lowWeapon3Offsets[index] * -Tables.sin[actor.angle] + lowWeapon3Offsets[index + 1] * Tables.cos[actor.angle];
                            node.y = actor.y + lowWeapon3Offsets[index] * -Tables.cos[actor.angle] + lowWeapon3Offsets[index + 1] * -Tables.sin[actor.angle];
                            node.z = actor.z + 11337728 - Tables.stanceHeights[actor.stance];
                            return;
                        }
                        break;
                    }
                case 4:
                    {
                        int step = actor.frame - 20;
                        if (step >= 0 && step <= 20) {
                            int index = step << 1;
                            if (index < 10) {
                                node.x = actor.x + lowWeapon4Offsets[index] * -Tables.sin[actor.angle] + -26 * Tables.cos[actor.angle];
                                node.y = actor.y + lowWeapon4Offsets[index] * -Tables.cos[actor.angle] + -26 * -Tables.sin[actor.angle];
                                node.z = actor.z + 11927552 - Tables.stanceHeights[actor.stance];
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    static final void updateEffectTimer() {
        if (effectTimer > 0) {
            effectTimer--;
            if (++effectStep >= 4) {
                effectStep = 4;
            }
            if (selectedWeapon == 1 && resourceData[5] != null) {
                effectStep = 0;
            }
            if (selectedWeapon == 3 && resourceData[7] != null) {
                effectStep = 0;
            }
        }
    }
}
