public final class Frame {
    // bounding box, 16.16: x, y, w one corner, z, size, rank the other
    int x;
    int y;
    int w;
    int z;
    int size;
    int rank;
    int clipHorizontal;
    int clipVertical;
    int vertexCount;
    short[] vertices;
    short[] faces;
}
