/*
 * Exercises the game's fixed-point maths by calling MathUtil directly. It covers sine and cosine
 * tables and direction vectors scaled so that 65536 is 1.0, unsigned little-endian byte pairs,
 * camera projection driven by GameCanvas's static camera fields, and the segment-through-portal
 * test, which reads GameCanvas.rooms and GameCanvas.portals.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathUtilTest {

    @Test
    public void tablesHoldSineAndCosineByDegree() {
        assertEquals(32768, MathUtil.sinTable[30]);
        assertEquals(65536, MathUtil.sinTable[90]);
        assertEquals(-65536, MathUtil.sinTable[270]);
        assertEquals(65536, MathUtil.cosTable[0]);
        assertEquals(0, MathUtil.cosTable[90]);
        assertEquals(-32768, MathUtil.cosTable[120]);
        int[] v = new int[3];
        MathUtil.setDirection(v, 180, 0);
        assertEquals(65536, v[2]);
        MathUtil.setDirection(v, 270, 90);
        assertEquals(-65536, v[0]);
        assertEquals(0, v[2]);
    }

    @Test
    public void bytesCombineLittleEndianUnsigned() {
        assertEquals(0x1234, MathUtil.combineBytes((byte) 0x34, (byte) 0x12));
        // Two 0xFF bytes give 65535, not -1, because each byte is taken unsigned before the high
        // one is shifted by 8.
        assertEquals(65535, MathUtil.combineBytes((byte) -1, (byte) -1));
        assertEquals(0x80, MathUtil.combineBytes((byte) 0x80, (byte) 0));
    }

    private static Vec3 project(int x, int y, int z) {
        Vec3 p = new Vec3();
        p.worldX = x << 16;
        p.worldY = y << 16;
        p.worldZ = z << 16;
        MathUtil.toCameraSpace(p);
        MathUtil.projectToScreen(p);
        return p;
    }

    @Test
    public void cameraLooksAlongItsHeadingAndProjectsAroundTheViewCentre() {
        GameCanvas.cameraPos = new int[3];
        GameCanvas.cameraYaw = 0;
        GameCanvas.cameraPitch = 270;
        Vec3 ahead = project(0, -100, 0);
        // At yaw 0 and pitch 270 the camera looks along -y, so a point 100 units away has depth
        // 100 << 16 and lands on the view centre (88, 76).
        assertEquals(100 << 16, ahead.z);
        assertEquals(88, ahead.sx);
        assertEquals(76, ahead.sy);
        Vec3 right = project(-10, -100, 10);
        assertTrue(right.sx > 88);
        assertTrue(right.sy < 76);
        // Ten units off-axis at depth 100 moves sx by 10 * 176 / 100 = 17 in integer maths, giving
        // 105; negative x lies right of centre and positive z above it.
        assertEquals(88 + 10 * 176 / 100, right.sx);
        GameCanvas.cameraYaw = 90;
        assertEquals(100 << 16, project(-100, 0, 0).z);
        GameCanvas.cameraPitch = 180;
        assertEquals(100 << 16, project(0, 0, 100).z);
    }

    @Test
    public void segmentCrossesPortalOnlyInsideItsRectangle() {
        StateBuffer room = new StateBuffer();
        room.portalCount = 1;
        room.portals = new byte[] {0};
        GameCanvas.rooms = new StateBuffer[] {room, new StateBuffer()};
        PolygonClipper portal = new PolygonClipper();
        portal.axis = 1;
        portal.roomA = 0;
        portal.roomB = 1;
        int[][] corners = {{100, -50, 0}, {100, 50, 0}, {100, -50, 100}, {100, 50, 100}};
        for (int i = 0; i < 4; i++) {
            portal.vertices[i] = new Vec3();
            portal.vertices[i].worldX = corners[i][0] << 16;
            portal.vertices[i].worldY = corners[i][1] << 16;
            portal.vertices[i].worldZ = corners[i][2] << 16;
        }
        GameCanvas.portals = new PolygonClipper[] {portal};
        // The portal is the rectangle x = 100, y -50..50, z 0..100 between rooms 0 and 1, and a
        // segment crossing it in either direction returns index 0.
        assertEquals(0, MathUtil.crossedPortal(0, point(50, 0, 50), point(150, 0, 50), -1));
        assertEquals(0, MathUtil.crossedPortal(0, point(150, 10, 20), point(50, 10, 20), -1));
        // A segment passing beside the rectangle (y 80), above it (z 150) or stopping short of its
        // plane (x 90) gives -1. Passing 0, the portal's own index, as the last argument also
        // gives -1.
        assertEquals(-1, MathUtil.crossedPortal(0, point(50, 80, 50), point(150, 80, 50), -1));
        assertEquals(-1, MathUtil.crossedPortal(0, point(50, 0, 150), point(150, 0, 150), -1));
        assertEquals(-1, MathUtil.crossedPortal(0, point(50, 0, 50), point(90, 0, 50), -1));
        assertEquals(-1, MathUtil.crossedPortal(0, point(50, 0, 50), point(150, 0, 50), 0));
    }

    private static Vec3 point(int x, int y, int z) {
        Vec3 p = new Vec3();
        p.x = x << 16;
        p.y = y << 16;
        p.z = z << 16;
        return p;
    }
}
