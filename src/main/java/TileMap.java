public final class TileMap {
	short[][] tileMap;
	int width;
	int height;
	int originX;
	int originY;
	int stepX;
	int stepY;
	byte[][] edgeTable;
	int edgeCount;
	int nodeCount;
	short[] tileFlags;
}
