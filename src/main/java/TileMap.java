/**
 * Holds per-pose vertex and normal arrays, counts, faces, and axis bounds.
 */
public final class TileMap {
	short[][] poseVertices;
	int maxY;
	int maxZ;
	int minX;
	int minY;
	int minZ;
	int maxX;
	byte[][] poseNormals;
	int vertexCount;
	int faceCount;
	short[] faces;
}
