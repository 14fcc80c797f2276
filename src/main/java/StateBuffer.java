/**
 * Holds geometry arrays, bounds, plane data and portal bytes; the constructor zeroes the counts
 * and sets portal slots 0 to 6 to -1, leaving slots 7 and 8 at 0.
 */
public final class StateBuffer
{
    short[] vertices;
    short[] faces;
    int centerX;
    int centerY;
    short objectEnd;
    int maxX;
    int maxY;
    int maxZ;
    int minX;
    int minY;
    int minZ;
    int[] planes;
    int vertexCount;
    int faceCount;
    int portalCount = 0;
    byte[] portals;
    short firstObject = 0;
    
    public StateBuffer()
    {
        objectEnd = 0;
        portalCount = 0;
        faceCount = 0;
        portals = new byte[9];
        for (int slot = 0; slot < 7; ++slot)
        {
            portals[slot] = -1;
        }
    }
}
