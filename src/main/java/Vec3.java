public final class Vec3 {
    // camera space (16.16) in the renderer and clipper, world units in the hit tests
    int x;
    int y;
    int z;
    // world position (16.16) that toCameraSpace transforms
    int worldX;
    int worldY;
    int worldZ;
    /**
     * Screen position in pixels, set by projectToScreen from x, y and z.
     */
    short sx;
    short sy;
    short u;
    short v;
    int invZ;
    int uOverZ;
    int vOverZ;
    int radius;
    // unit direction (16.16) of a shot segment
    int dx;
    int dy;
    int dz;
}
