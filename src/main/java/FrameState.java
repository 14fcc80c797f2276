public final class FrameState {
    short kind = 0x0;
    short[] weights;
    int x;
    int y;
    int w;
    int z;
    int size;
    int rank;
    int left;
    int right;
    int top;
    int bottom;
    int step;
    int minX, minY, minZ, maxX, maxY, maxZ;
    short[] values;
    boolean visible = false;
    boolean enabled = true;
    boolean locked = false;
    boolean active = false;
    boolean dirty = false;
    byte code = 0x0;
    short tag = 0x0;
}
