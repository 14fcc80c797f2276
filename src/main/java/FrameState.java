/**
 * Plain data with no methods: two sets of min/max bounds, a position, pitch and yaw, vertex and
 * face arrays, light, flags, type and room; it starts invisible and enabled.
 */
public final class FrameState {
    short light = 0x0;
    short[] faces;
    int boxMaxX;
    int boxMaxY;
    int boxMaxZ;
    int boxMinX;
    int boxMinY;
    int boxMinZ;
    int posX;
    int posY;
    int posZ;
    int pitch;
    int yaw;
    int minX, minY, minZ, maxX, maxY, maxZ;
    short[] vertices;
    boolean visible = false;
    boolean enabled = true;
    boolean locked = false;
    boolean active = false;
    boolean cullFaces = false;
    byte type = 0x0;
    short room = 0x0;
}
