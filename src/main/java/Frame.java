public final class Frame {
    // bounding box, 16.16: max x, y, z, then min x, y, z
    int maxX;
    int maxY;
    int maxZ;
    int minX;
    int minY;
    int minZ;
    int clipHorizontal;
    int clipVertical;
    int vertexCount;
    short[] vertices;
    short[] faces;
}
