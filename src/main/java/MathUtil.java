import java.util.Random;

// The engine's fixed-point maths: tables, byte reads, view transform, portal and hit tests, actor motion.
public final class MathUtil {
    // 16.16 sine and cosine by whole degree: heading a faces (-sinTable[a], -cosTable[a]), pitch 270 is level.
    static final int[] sinTable = new int[360];
    static final int[] cosTable = new int[360];
    static Random random = new Random();
    // height of an actor's origin above its feet (16.16), by actor type
    static final int[] eyeOffset = {160 << 16, 160 << 16, 160 << 16, 264 << 16, 264 << 16};
    // hit volume by actor type: radius, bottom, top from the origin (world units)
    static final int[][] hitShapes = {{40, -160, 110}, {40, -160, 110}, {40, -160, 110}, {90, -264, 100}, {90, -264, -120}};
    private static final int[] depths = new int[206];
    private static final int[] tmp = new int[3];
    private static final Vec3 va = new Vec3(), vb = new Vec3(), vc = new Vec3(), vd = new Vec3();

    static {
        for (int i = 0; i < 360; i++) {
            // Rounds half up, so sinTable[90] and cosTable[0] are exactly 65536 (1.0) and every
            // entry stays within -65536..65536.
            sinTable[i] = (int) Math.floor(Math.sin(i * Math.PI / 180) * 65536 + 0.5);
            cosTable[i] = (int) Math.floor(Math.cos(i * Math.PI / 180) * 65536 + 0.5);
        }
    }

    // unsigned little-endian 16-bit value
    static int combineBytes(byte lo, byte hi) {
        // The masks undo Java's sign extension of bytes: lo = -1 (0xFF) and hi = 1 give 511, not
        // -1.
        return lo & 0xff | (hi & 0xff) << 8;
    }

    /**
     * Result is 0..n-1 because the remainder lies strictly between -n and n. n must be positive: 0
     * throws ArithmeticException.
     */
    static int randomBelow(int n) {
        return Math.abs(random.nextInt() % n);
    }

    static int spreadAngle(int angle, int spread) {
        // angle must be 0..359 and spread at most 360, since the result wraps only once: angle 5,
        // spread 10, offset -10 gives -5, which becomes 355.
        angle += randomBelow(2 * spread + 1) - spread;
        return angle < 0 ? angle + 360 : angle > 359 ? angle - 360 : angle;
    }

    // unit vector (16.16) of a view direction: pitch 270 level, 180 straight up
    static void setDirection(int[] v, int pitch, int yaw) {
        // Pitch 270 has -sin = 65536 and cos = 0, so yaw 0 gives (0, -65536, 0), which is level
        // and facing -y. Pitch 180 gives (0, 0, 65536), straight up.
        v[0] = (int) ((long) -sinTable[yaw] * -sinTable[pitch] >> 16);
        v[1] = (int) ((long) -cosTable[yaw] * -sinTable[pitch] >> 16);
        v[2] = -cosTable[pitch];
    }

    // shot or particle: d = {type, room, shift | owner << 8, life, d10, d11}; moves dir << shift a tick
    static void initParticle(int[] pos, int[] dir, int[] d) {
        // Only the low byte of d[2] is the shift, so owner bits above it do not scale dir. A shift
        // of 4 multiplies the step by 16.
        fillSlot(pos, dir, d, d[2] & 0xff);
    }

    // bouncing fragment: d = {type, room, speed, life, yaw, tilt, skin}; moves dir * speed a tick
    static void initFragment(int[] pos, int[] dir, int[] d) {
        int[] s = fillSlot(pos, dir, d, 0);
        // Only fragments set s[12]; fillSlot leaves it as it was.
        if (s != null) s[12] = d[6];
    }

    /**
     * Slot layout: 0..2 position, 3..5 step, 6 life, 7 room, 8 d[2], 9 type, 10..11 d[4], d[5], 12
     * skin. Returns null, placing nothing, when 50 are live.
     */
    private static int[] fillSlot(int[] pos, int[] dir, int[] d, int shift) {
        if (GameCanvas.projectileCount >= 50) return null;
        int[][] slots = GameCanvas.projectiles;
        int i = 0;
        while (slots[i][6] != 0) i++;
        int[] s = slots[i];
        for (int k = 0; k < 3; k++) {
            s[k] = pos[k];
            s[k + 3] = dir[k] << shift;
        }
        s[6] = d[3];
        s[7] = d[1];
        s[8] = d[2];
        s[9] = d[0];
        s[10] = d[4];
        s[11] = d[5];
        GameCanvas.projectileCount++;
        return s;
    }

    // a fragment that has stopped bouncing comes to rest lying flat
    static void layFlat(int[] s) {
        // Index 11 holds d[5], the tilt.
        s[11] = 0;
    }

    // ascending by key, vals moved along
    static void sortByKey(int[] keys, int[] vals, int lo, int hi) {
        // hi is inclusive, so lo >= hi (one element, or none as in 0, -1) returns at once.
        // Recurses on the left part and loops on the right. Equal keys may change order.
        while (lo < hi) {
            int p = keys[(lo + hi) >> 1], i = lo, j = hi;
            while (i <= j) {
                while (keys[i] < p) i++;
                while (keys[j] > p) j--;
                if (i <= j) {
                    int t = keys[i]; keys[i] = keys[j]; keys[j] = t;
                    t = vals[i]; vals[i] = vals[j]; vals[j] = t;
                    i++;
                    j--;
                }
            }
            sortByKey(keys, vals, lo, j);
            lo = i;
        }
    }

    // world point (16.16) to camera space at out[o]: x right, y up, z depth
    private static void view(int[] out, int o, int px, int py, int pz) {
        int yaw = GameCanvas.cameraYaw, pitch = GameCanvas.cameraPitch;
        int dx = GameCanvas.cameraPos[0] - px, dy = GameCanvas.cameraPos[1] - py, dz = GameCanvas.cameraPos[2] - pz;
        // Products use long because a 16.16 offset times a 16.16 table entry overflows int. With
        // yaw 0 and pitch 270 the result is (camX-px, pz-camZ, camY-py).
        int y = (int) ((long) dx * sinTable[yaw] + (long) dy * cosTable[yaw] >> 16);
        out[o] = (int) ((long) dx * cosTable[yaw] - (long) dy * sinTable[yaw] >> 16);
        out[o + 1] = (int) ((long) dz * sinTable[pitch] + (long) y * cosTable[pitch] >> 16);
        out[o + 2] = (int) ((long) dz * cosTable[pitch] - (long) y * sinTable[pitch] >> 16);
    }

    static void toCameraSpace(Vec3 p) {
        view(tmp, 0, p.worldX, p.worldY, p.worldZ);
        p.x = tmp[0];
        p.y = tmp[1];
        p.z = tmp[2];
    }

    /**
     * Screen centre is (88, 76) with a focal length of 176: x = z/2 gives sx 176. z must be
     * nonzero or the long division throws. A negative z mirrors the point, and sums past ±32767
     * wrap in the short cast.
     */
    static void projectToScreen(Vec3 p) {
        p.sx = (short) (88 + (long) p.x * 176 / p.z);
        p.sy = (short) (76 - (long) p.y * 176 / p.z);
    }

    // room vertices (world units) into viewVertices
    static void transformRoomVertices(short[] v, int count) {
        // A short shifted by 16 always fits an int: 32767 << 16 = 2147418112.
        for (int i = count * 3 - 3; i >= 0; i -= 3) view(GameCanvas.viewVertices, i, v[i] << 16, v[i + 1] << 16, v[i + 2] << 16);
    }

    // an actor's current pose, turned to its heading, into viewVertices; its face normals into faces 13..15
    static void transformActor(GameState a) {
        short[] v = a.poseVertices[a.currentPose], f = a.faces;
        byte[] n = a.poseNormals[a.currentPose];
        int s = sinTable[a.yaw], c = cosTable[a.yaw];
        // The last 14 vertices (42 shorts) of the pose are not transformed here. Vertices are
        // whole units, so v * c is already 16.16: v = 10 and c = 65536 give 10 << 16. z is only
        // lifted, since yaw turns about the vertical.
        for (int i = v.length - 42; i >= 0; i -= 3) {
            view(GameCanvas.viewVertices, i, a.x + v[i] * c + v[i + 1] * s, a.y - v[i] * s + v[i + 1] * c, a.z + (v[i + 2] << 16));
        }
        for (int i = n.length - 3; i >= 0; i -= 3) {
            // One normal per face, three bytes each, written into that face's 16-short record. The
            // z part needs no turn.
            int k = i / 3 << 4;
            f[k + 13] = (short) (n[i] * c + n[i + 1] * s >> 16);
            f[k + 14] = (short) (n[i + 1] * c - n[i] * s >> 16);
            f[k + 15] = n[i + 2];
        }
    }

    // an object's model at its place, tilted by pitch and turned by yaw, into viewVertices from vertex base;
    // its face normals (10..12) into 13..15
    static void transformObject(FrameState o, int base) {
        short[] v = o.vertices, f = o.faces;
        int ps = sinTable[o.pitch], pc = cosTable[o.pitch], s = sinTable[o.yaw], c = cosTable[o.yaw];
        for (int i = v.length - 3; i >= 0; i -= 3) {
            // Pitch turns about the model's x axis first, then yaw about z. long keeps the
            // short-times-16.16 products from overflowing.
            long x = v[i] << 16, y = v[i + 1] * pc + v[i + 2] * ps;
            // base * 3 places this model's vertices after those already in viewVertices.
            view(GameCanvas.viewVertices, base * 3 + i, o.posX + (int) (x * c - y * s >> 16), o.posY + (int) (x * s + y * c >> 16),
                    o.posZ + v[i + 2] * pc - v[i + 1] * ps);
        }
        // Reads the model normals at 10..12 and writes only 13..15, so calling this every frame
        // never compounds a rotation.
        for (int k = f.length - 16; k >= 0; k -= 16) {
            int y = f[k + 11] * pc + f[k + 12] * ps >> 16;
            f[k + 15] = (short) (f[k + 12] * pc - f[k + 11] * ps >> 16);
            f[k + 13] = (short) (f[k + 10] * c - y * s >> 16);
            f[k + 14] = (short) (f[k + 10] * s + y * c >> 16);
        }
    }

    // draw order of n faces (16 shorts each, vertices in viewVertices): nearest first, drawn from the end
    static void sortFacesByDepth(short[] f, int[] light, int n) {
        // Borrows GameCanvas.yOffsets as the order array, overwriting it, and depths holds at most
        // 206 faces. f[k..k+2] are offsets of each vertex's x in light, so +2 reads its depth.
        int[] order = GameCanvas.yOffsets;
        for (int i = n - 1; i >= 0; i--) {
            int k = i << 4;
            order[i] = i;
            // Each depth is quartered so that three 16.16 depths cannot overflow when summed.
            // Depths 4, 8 and 12 (<< 16) give a key of 6 << 16.
            depths[i] = (light[f[k] + 2] >> 2) + (light[f[k + 1] + 2] >> 2) + (light[f[k + 2] + 2] >> 2);
        }
        sortByKey(depths, order, 0, n - 1);
    }

    static void sortAllFacesByDepth(short[] f, int[] light) {
        sortFacesByDepth(f, light, f.length >> 4);
    }

    // camera moved: the room it is in
    static void updateCameraRoom() {
        int[] p = GameCanvas.cameraPos;
        GameCanvas.cameraRoom = roomAt(p[0], p[1], p[2], GameCanvas.cameraRoom);
    }

    // keeps a camera position inside the room's planes
    static void keepCameraInRoom(int[] p, int room) {
        pushOut(room, p, false);
    }

    // the point the player looks at (first wall along the view) into vectors[9], where bots are sent
    static void findLookTarget() {
        Vec3 a = va, b = GameCanvas.vectors[9];
        int[] p = GameCanvas.cameraPos;
        setDirection(tmp, GameCanvas.cameraPitch, GameCanvas.cameraYaw);
        a.x = p[0];
        a.y = p[1];
        a.z = p[2];
        // A 16.16 unit vector shifted by 12 reaches 4096 units ahead. If no wall is hit, b stays
        // there.
        b.x = p[0] + (tmp[0] << 12);
        b.y = p[1] + (tmp[1] << 12);
        b.z = p[2] + (tmp[2] << 12);
        int room = GameCanvas.cameraRoom;
        // Passing the portal just crossed as skip keeps it from being found again from the far
        // side. The walk stops at a portal whose far side is not below rooms.length.
        for (int g = -1; (g = crossedPortal(room, a, b, g)) != -1 && across(g, room) < GameCanvas.rooms.length; ) {
            room = across(g, room);
        }
        hitWall(room, a, b);
    }

    private static int across(int portal, int room) {
        PolygonClipper g = GameCanvas.portals[portal];
        return g.roomA == room ? g.roomB : g.roomA;
    }

    private static int at(Vec3 v, int k) {
        return k == 0 ? v.x : k == 1 ? v.y : v.z;
    }

    private static int world(Vec3 v, int k) {
        return k == 0 ? v.worldX : k == 1 ? v.worldY : v.worldZ;
    }

    // portal of the room, other than skip, that the segment a-b (16.16) passes through, or -1
    static int crossedPortal(int room, Vec3 a, Vec3 b, int skip) {
        StateBuffer s = GameCanvas.rooms[room];
        next:
        for (int i = s.portalCount - 1; i >= 0; i--) {
            PolygonClipper g = GameCanvas.portals[s.portals[i]];
            // Axis 0 marks a portal with no plane to test; 1..3 pick x, y or z.
            int k = g.axis - 1;
            if (s.portals[i] == skip || k < 0) continue;
            long da = (long) at(a, k) - world(g.vertices[0], k), db = (long) at(b, k) - world(g.vertices[0], k);
            // a point on the plane counts as on the room's side (the room's box centre tells which)
            int mid = k == 0 ? (s.minX >> 1) + (s.maxX >> 1) : k == 1 ? (s.minY >> 1) + (s.maxY >> 1) : (s.minZ >> 1) + (s.maxZ >> 1);
            boolean below = mid < world(g.vertices[0], k);
            if ((da < 0 || da == 0 && below) == (db < 0 || db == 0 && below)) continue;
            for (int m = (k + 1) % 3; m != k; m = (m + 1) % 3) {
                // The sides differ here, so da - db is never 0. da = 3 and db = -1 put the
                // crossing 3/4 of the way from a to b, which must lie inside the corners' range on
                // both other axes.
                int q = at(a, m) + (int) (((long) at(b, m) - at(a, m)) * da / (da - db)), lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
                for (int j = 0; j < 4; j++) {
                    lo = Math.min(lo, world(g.vertices[j], m));
                    hi = Math.max(hi, world(g.vertices[j], m));
                }
                if (q < lo || q > hi) continue next;
            }
            return s.portals[i];
        }
        return -1;
    }

    // depth of a 16.16 point in front of plane (normal j, vertex l), in units * 65536
    private static long depth(int[] n, int j, short[] v, int l, int x, int y, int z) {
        // long throughout: a 16.16 offset times a 16.16 normal needs 64 bits. A zero result means
        // the point lies on the plane.
        return ((long) x - ((long) v[l] << 16)) * n[j] + ((long) y - ((long) v[l + 1] << 16)) * n[j + 1] + ((long) z - ((long) v[l + 2] << 16)) * n[j + 2] >> 16;
    }

    // first wall the segment a-b (16.16) leaves the room through: b is moved onto it; its plane, or -1
    static int hitWall(int room, Vec3 a, Vec3 b) {
        StateBuffer s = GameCanvas.rooms[room];
        int[] t = s.planes, n = GameCanvas.planeNormals;
        // best is the hit fraction in 16.16; starting at 65536 (all of a-b) admits only hits
        // before b.
        long best = 65536;
        int hit = -1;
        for (int k = t.length - 2; k >= 0; k -= 2) {
            long da = depth(n, t[k], s.vertices, t[k + 1], a.x, a.y, a.z), db = depth(n, t[k], s.vertices, t[k + 1], b.x, b.y, b.z);
            // Counts only a plane that a is on or inside and b is behind. da = 1 and db = -3 give
            // 16384, a quarter of the way.
            if (db < 0 && da >= 0 && (da << 16) / (da - db) < best) {
                best = (da << 16) / (da - db);
                hit = k;
            }
        }
        if (hit != -1) {
            b.x = a.x + (int) ((b.x - a.x) * best >> 16);
            b.y = a.y + (int) ((b.y - a.y) * best >> 16);
            b.z = a.z + (int) ((b.z - a.z) * best >> 16);
        }
        return hit;
    }

    /**
     * Moves p along each plane's normal onto any plane it is behind. With wallsOnly, planes whose
     * normal z is 0.5 (32768) or more in size are left alone, so floors and ceilings do not push.
     */
    private static void pushOut(int room, int[] p, boolean wallsOnly) {
        StateBuffer s = GameCanvas.rooms[room];
        int[] t = s.planes, n = GameCanvas.planeNormals;
        for (int k = t.length - 2; k >= 0; k -= 2) {
            int j = t[k];
            long d = depth(n, j, s.vertices, t[k + 1], p[0], p[1], p[2]);
            if (d <= 0 && (!wallsOnly || Math.abs(n[j + 2]) < 32768)) {
                p[0] -= (int) (d * n[j] >> 16);
                p[1] -= (int) (d * n[j + 1] >> 16);
                p[2] -= (int) (d * n[j + 2] >> 16);
            }
        }
    }

    private static boolean inRoom(int room, int x, int y, int z) {
        StateBuffer s = GameCanvas.rooms[room];
        // its box first: a side left open for a portal has no plane, so the planes alone reach past it
        if (x < s.minX || x > s.maxX || y < s.minY || y > s.maxY || z < s.minZ || z > s.maxZ) return false;
        int[] t = s.planes;
        for (int k = t.length - 2; k >= 0; k -= 2) {
            // A point exactly on a plane counts as inside.
            if (depth(GameCanvas.planeNormals, t[k], s.vertices, t[k + 1], x, y, z) < 0) return false;
        }
        return true;
    }

    private static int roomAt(int x, int y, int z, int room) {
        // The given room is tried first, so where rooms overlap the current one wins. It is also
        // returned when no room holds the point.
        if (inRoom(room, x, y, z)) return room;
        for (int i = GameCanvas.rooms.length - 1; i >= 0; i--) {
            if (inRoom(i, x, y, z)) return i;
        }
        return room;
    }

    // floor (16.16) under x, y in the room: its highest upward plane there unless over an opening to a room
    // below, or a lift platform not above top
    private static int floorAt(int room, int x, int y, int top) {
        StateBuffer s = GameCanvas.rooms[room];
        int[] t = s.planes, n = GameCanvas.planeNormals;
        short[] v = s.vertices;
        int floor = s.minZ;
        for (int i = s.portalCount - 1; i >= 0; i--) {
            Vec3[] c = GameCanvas.portals[s.portals[i]].vertices;
            // An axis-3 portal below the room's middle under x, y makes this an opening: MIN_VALUE
            // means no floor plane applies. c[0] and c[3] are taken as opposite corners.
            if (GameCanvas.portals[s.portals[i]].axis == 3 && c[0].worldZ < (s.minZ >> 1) + (s.maxZ >> 1)
                    && x >= Math.min(c[0].worldX, c[3].worldX) && x <= Math.max(c[0].worldX, c[3].worldX)
                    && y >= Math.min(c[0].worldY, c[3].worldY) && y <= Math.max(c[0].worldY, c[3].worldY)) floor = Integer.MIN_VALUE;
        }
        for (int k = t.length - 2; k >= 0 && floor != Integer.MIN_VALUE; k -= 2) {
            int j = t[k], l = t[k + 1];
            // Only planes whose normal z exceeds 0.25 (16384) count as floors.
            if (n[j + 2] > 16384) {
                // Solves the plane for z at x, y. A flat floor (nx = ny = 0) gives its vertex
                // height << 16.
                floor = Math.max(floor, (v[l + 2] << 16) - (int) (((long) ((x >> 16) - v[l]) * n[j] + (long) ((y >> 16) - v[l + 1]) * n[j + 1] << 16) / n[j + 2]));
            }
        }
        FrameState[] objs = GameCanvas.objects;
        for (int i = objs.length - 1; i >= 0; i--) {
            FrameState o = objs[i];
            // Types 40..43 are lift platforms, checked even over an opening. The top test keeps an
            // actor from snapping up onto a platform overhead.
            if (o.type > 39 && o.type < 44 && Math.abs(x - o.posX) < o.boxMaxX && Math.abs(y - o.posY) < o.boxMaxY && o.posZ + o.boxMaxZ <= top) {
                floor = Math.max(floor, o.posZ + o.boxMaxZ);
            }
        }
        return floor;
    }

    static void alignToFloor(GameState a) {
        int floor = floorAt(a.room, a.x, a.y, a.z);
        // Over an opening with no platform the height is left for falling.
        if (floor != Integer.MIN_VALUE) a.z = floor + eyeOffset[a.kind];
    }

    // level load, teleport: the actor's room, then onto its floor
    static void updateRoom(GameState a) {
        a.room = (short) roomAt(a.x, a.y, a.z, a.room);
        alignToFloor(a);
    }

    static void setFacingFromHeading(GameState a) {
        a.facing[0] = -sinTable[a.yaw];
        a.facing[1] = -cosTable[a.yaw];
    }

    static void resetMotion(GameState a) {
        a.moveDir[0] = a.moveDir[1] = a.moveDir[2] = 0;
        a.velocity[0] = a.velocity[1] = a.velocity[2] = 0;
        updateRoom(a);
    }

    // one frame of motion: walk along moveDir (faster when running), else slide to a stop on velocity;
    // change room through portals, fall onto the floor
    static void integrateActor(GameState a) {
        int[] v = a.velocity, d = a.moveDir;
        if (d[0] != 0 || d[1] != 0) {
            // A state of 1 moves twice as far as 0 (20 against 10 per unit of moveDir).
            v[0] = d[0] * (10 + 10 * a.state);
            v[1] = d[1] * (10 + 10 * a.state);
        } else {
            // Decays to 0 in integer steps: 100, 75, 56, and so on, until 3/4 of 1 gives 0.
            v[0] = v[0] * 3 / 4;
            v[1] = v[1] * 3 / 4;
        }
        // p keeps the start of the move for the door rollback and the portal walk.
        Vec3 p = va, q = vb;
        p.x = a.x;
        p.y = a.y;
        p.z = a.z;
        a.x += v[0];
        a.y += v[1];
        // off the walls before the portal test: a move along a wall must not pass a portal's edge
        tmp[0] = a.x;
        tmp[1] = a.y;
        tmp[2] = a.z;
        // Walls-only push: only x and y are taken back, so slopes do not lift the actor.
        pushOut(a.room, tmp, true);
        a.x = tmp[0];
        a.y = tmp[1];
        // the leaves of a closed door stop walkers at waist height (updateDoors slides them apart)
        vc.x = p.x;
        vc.y = p.y;
        q.x = vd.x = a.x;
        q.y = vd.y = a.y;
        // The test segment runs from the old to the new position, 100 units above the feet. q
        // starts at the far end, so any entry counts.
        vc.z = q.z = vd.z = a.z - eyeOffset[a.kind] + (100 << 16);
        for (int i = GameCanvas.objects.length - 1; i >= 0; i--) {
            FrameState o = GameCanvas.objects[i];
            if ((o.type > 2 && o.type < 7 || o.type > 33 && o.type < 38) && intersectObject(q, vc, vd, o) != -1) {
                a.x = p.x;
                a.y = p.y;
                v[0] = v[1] = 0;
                break;
            }
        }
        // The top passed is 40 units above the feet: a lift platform up to that height is climbed.
        int floor = floorAt(a.room, a.x, a.y, a.z - eyeOffset[a.kind] + (40 << 16)) + eyeOffset[a.kind];
        if (a.z > floor) {
            // Gravity adds 8 units (8 << 16) per frame to the fall speed.
            v[2] -= 524288;
            a.z += v[2];
        }
        // This is a separate test, so a fall that passes the floor this frame lands on it at once.
        if (a.z <= floor) {
            a.z = floor;
            v[2] = 0;
        }
        q.x = a.x;
        q.y = a.y;
        q.z = a.z;
        for (int g = -1; (g = crossedPortal(a.room, p, q, g)) != -1 && across(g, a.room) < GameCanvas.rooms.length; ) {
            a.room = (short) across(g, a.room);
        }
    }

    // keeps actor i off the walls of its room
    static void collide(int i) {
        GameState a = GameCanvas.actors[i];
        tmp[0] = a.x;
        tmp[1] = a.y;
        tmp[2] = a.z;
        pushOut(a.room, tmp, true);
        a.x = tmp[0];
        a.y = tmp[1];
    }

    // keeps actor a from standing inside the living actor k
    static void pushApart(GameState a, int k) {
        GameState b = GameCanvas.actors[k];
        int dx = a.x - b.x >> 16, dy = a.y - b.y >> 16, r = hitShapes[a.kind][0] + hitShapes[b.kind][0];
        if (a == b || b.dead || !b.enabled || Math.abs(a.z - b.z >> 16) > 200 || Math.abs(dx) >= r || Math.abs(dy) >= r) return;
        int d = 0;
        // Bitwise integer square root: dx = 3, dy = 4 give d = 5. Both are below r here, so the
        // squares stay small.
        for (int bit = 1 << 30, rest = dx * dx + dy * dy; bit != 0; bit >>= 2) {
            if (rest >= (d | bit)) {
                rest -= d | bit;
                d = d >> 1 | bit;
            } else d >>= 1;
        }
        if (d >= r) return;
        // On the same spot, the push is along +x by r - 1.
        if (d == 0) dx = d = 1;
        // Pushes along the line between centres until they are r apart: r = 80, dx = 30, dy = 40
        // move about 18 and 24 units.
        a.x += (dx << 16) / d * (r - d);
        a.y += (dy << 16) / d * (r - d);
    }

    // end of frame: the walking input is used up; riders stay on their mounts
    static void endFrameMotion() {
        GameState[] all = GameCanvas.actors;
        for (int i = GameCanvas.actorCount - 1; i >= 0; i--) {
            GameState a = all[i];
            a.moveDir[0] = a.moveDir[1] = a.moveDir[2] = 0;
            // Kind 3 never follows its partner.
            if (a.partner != -1 && a.kind != 3) {
                GameState m = all[a.partner];
                a.x = m.x;
                a.y = m.y;
                a.z = m.z;
                a.room = m.room;
            }
        }
    }

    // lift moving through its rooms: 1 when it entered another room, 2 when it is below a floor with no way down
    static int updateLiftRoom(FrameState o) {
        StateBuffer s = GameCanvas.rooms[o.room];
        Vec3 a = va, b = vb;
        a.x = b.x = o.posX;
        a.y = b.y = o.posY;
        // Tests a vertical segment from the room's box centre to the lift's height.
        a.z = (s.minZ >> 1) + (s.maxZ >> 1);
        b.z = o.posZ;
        int g = crossedPortal(o.room, a, b, -1);
        if (g != -1 && across(g, o.room) < GameCanvas.rooms.length) {
            o.room = (short) across(g, o.room);
            return 1;
        }
        return o.posZ < s.minZ ? 2 : 0;
    }

    // segment a-b (16.16) against the object's box: hit is moved to the entry if nearer; entry axis, or -1
    static int intersectObject(Vec3 hit, Vec3 a, Vec3 b, FrameState o) {
        // Boxes turn only by quarter turns: yaw 45..134 or 225..314 swaps the X and Y extents (yaw
        // 100 gives 145 % 180 >= 90).
        boolean turned = (o.yaw + 45) % 180 >= 90;
        // Slab test on the 16.16 fraction 0..65536 of a-b; axis records the last slab entered.
        long t0 = 0, t1 = 65536;
        int axis = 0;
        for (int k = 0; k < 3; k++) {
            boolean yBox = k == 1 != turned;
            int s = at(a, k), d = at(b, k) - s, p = k == 0 ? o.posX : k == 1 ? o.posY : o.posZ;
            int lo = p + (k == 2 ? o.boxMinZ : yBox ? o.boxMinY : o.boxMinX), hi = p + (k == 2 ? o.boxMaxZ : yBox ? o.boxMaxY : o.boxMaxX);
            if (d == 0) {
                // Parallel to this slab and outside it: no hit.
                if (s < lo || s > hi) return -1;
                continue;
            }
            long u = ((long) lo - s << 16) / d, w = ((long) hi - s << 16) / d;
            if (u > w) {
                long e = u; u = w; w = e;
            }
            if (u > t0) {
                t0 = u;
                axis = k;
            }
            t1 = Math.min(t1, w);
            if (t0 > t1) return -1;
        }
        int x = a.x + (int) ((b.x - a.x) * t0 >> 16), y = a.y + (int) ((b.y - a.y) * t0 >> 16), z = a.z + (int) ((b.z - a.z) * t0 >> 16);
        // Nearness is Manhattan distance from a; hit must start as the farthest point allowed,
        // such as b.
        if (Math.abs(x - a.x) + Math.abs(y - a.y) + Math.abs(z - a.z) >= Math.abs(hit.x - a.x) + Math.abs(hit.y - a.y) + Math.abs(hit.z - a.z)) return -1;
        hit.x = x;
        hit.y = y;
        hit.z = z;
        return axis;
    }

    // shot segment a-b (world units; a.dx.. its unit direction, 16.16) against the hit volume of an actor at p:
    // b is moved to the point of impact; a shot leaving from inside the volume (a rider's, from its mount) misses it
    static boolean segmentHits(Vec3 p, int[] shape, Vec3 a, Vec3 b) {
        // Horizontal distance and height are measured from p against shape's radius and its bottom
        // and top offsets.
        if ((a.x - p.x) * (a.x - p.x) + (a.y - p.y) * (a.y - p.y) <= shape[0] * shape[0] && a.z >= p.z + shape[1] && a.z <= p.z + shape[2]) return false;
        long len = (long) (b.x - a.x) * a.dx + (long) (b.y - a.y) * a.dy + (long) (b.z - a.z) * a.dz >> 16;
        long flat = (long) a.dx * a.dx + (long) a.dy * a.dy >> 16;
        // The closest approach is found in the horizontal plane only. A vertical shot (flat = 0)
        // tests its start point.
        long t = flat == 0 ? 0 : ((long) (p.x - a.x) * a.dx + (long) (p.y - a.y) * a.dy) / flat;
        t = Math.max(0, Math.min(t, len));
        int x = a.x + (int) (a.dx * t >> 16), y = a.y + (int) (a.dy * t >> 16), z = a.z + (int) (a.dz * t >> 16);
        if ((x - p.x) * (x - p.x) + (y - p.y) * (y - p.y) > shape[0] * shape[0] || z < p.z + shape[1] || z > p.z + shape[2]) return false;
        b.x = x;
        b.y = y;
        b.z = z;
        return true;
    }
}
