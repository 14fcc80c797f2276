import javax.microedition.lcdui.Canvas;

// Static state for level geometry and the code that loads one level's data from its resource record.
public class GameCanvas extends Canvas implements Runnable
{
	static byte mode, fadeB, levelVariant;
	static byte[][] frameBytes;
	static short fadeLevel;
	static int[] planeNormals;
	static Frame[] frames;
	static FrameState[] objects;
	static PolygonClipper[] groups;
	static StateBuffer[] shapes;
	static GameState[] actors;
	static final int[] angleTable;
	static byte[] extraData, flagBuffer;
	static boolean flipped;
	static short[][] rowSpeeds;
	static final short[] initDelays;
	static int forceTimer;
	static short[] anglesBuffer;
	static boolean loaded;
	static boolean[] flags2, flagUsed, slotActive;
	static short bodyCount;
	static short[] floorLevels;
	static byte[] hitFlags, blockers, specialLinks;
	static short[] specialIndex;
	static int actionSeed;
	static short linkCount;
	static int actorX, baseAngle, actorZ;
	static int[] actorPos;
	static boolean hasCheckpoint;
	static short[] heightMap;
	static short actorCount;

	public static final byte[] extractImage(byte[] data, boolean fullImage, int x, int y, int width, int height)
	{
		int paletteFlag = 0;
		if(data[3] == 1)
			paletteFlag = 1;

		int compressedFlag = 0;

		if(data[4] == 1)
			compressedFlag = 1;

		int paletteCount = data[5];

		if(paletteCount < 0)
			paletteCount += 256;

		int pos;
		if(paletteFlag != 0)
			pos = 5 + (paletteCount << 2);
		else
			pos = 5 + (paletteCount * 3);


		int count, imgW;
		byte[] result;
		if(!fullImage)
		{
			int hiW, imgH;

			pos++;
			hiW = data[pos] << 8;
			pos++;
			imgW = hiW | data[pos];
			pos++;

			hiW = data[pos] << 8;
			pos++;
			imgH = hiW | data[pos];

			if(imgW < 0) imgW += 256;
			if(imgH < 0) imgH += 256;

			pos++;

			if(compressedFlag == 0)
			{
				count = imgW * imgH;

				result = new byte[count];

				for(int k = 0; k < count; k++)
				{
					pos++;

					result[k] = data[pos];
				}

				return result;
			}
			else
			{
				pos++;

				count = data.length - pos;
				result = new byte[count];

				for(int k = 0; k < count; k++)
					result[k] = data[pos++];

				return result;
			}
		}

		int index = 0;

		pos++;
		count = data[pos] << 8;
		pos++;
		imgW = count | data[pos];
		pos++;
		pos++;

		if(imgW < 0) imgW += 256;
		result = new byte[width * height];

		int start;
		start = pos + (y * imgW + x);
		start++;
		start++;

		for(int row = 0; row < height; row++)
		{
			int rowStart = row * imgW + start;

			for(int col = 0; col < width; col++)
			{
				result[index] = data[rowStart + col];
				index++;
			}
		}

		return result;
	}

	private static final int loadTable()
	{
		byte[] data = ResourceUtil.instance.readResource("cu", -1);
		int count = data.length / 6;
		short countShort = (short)count;

		rowSpeeds = new short[count][6];

		for(int i = 0; i < count; i++)
		{
			int base = i * 6;

			for(int j = 0; j < 6; j++)
			{
				rowSpeeds[i][j] = (short)data[base + j];

				if(rowSpeeds[i][j] < 0)
					rowSpeeds[i][j] += 256;
			}
		}

		return countShort;
	}

	public static final void loadLevel(int level)
	{
		int wallCount, planeCount, slopeCount, objIdx, objCount, actorIdx, entryCount, specialCount, specialPos, groupCount, pos = -2;

		levelVariant = 0;

		if(level == 9) levelVariant = 61;

		byte[] data = ResourceUtil.instance.readResource(new StringBuffer().append("lvl").append(level).toString(), -1);

		pos += 2;
		wallCount = MathUtil.combineBytes(data[0], data[1]);

		if(wallCount != 0)
			blockers = new byte[wallCount];

		for(int w = 0; w < wallCount; w++)
		{
			pos += 2;

			blockers[w] = (byte)MathUtil.combineBytes(data[pos], data[pos + 1]);
		}

		pos += 2;
		actorPos[0] = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
		pos += 2;
		actorPos[1] = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
		pos += 2;
		actorPos[2] = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
		pos += 2;
		actorX = MathUtil.combineBytes(data[pos], data[pos + 1]);
		pos += 2;
		actorZ = MathUtil.combineBytes(data[pos], data[pos + 1]);

		// Stored angles are signed 16-bit values; convert them to 0..359
		if(actorZ > 361) actorZ -= 65536;
		if(actorX > 361) actorX -= 65536;

		if(actorZ < 0)
			actorZ = -actorZ;
		else
			actorZ = 360 - actorZ;

		if(actorZ == 360) actorZ = 0;

		if(actorX < 0)
			actorX = 270 + actorX;
		else
			actorX = 270 - actorX;

		if(actorX == 360) actorX = 0;

		baseAngle = 270;

		pos += 2;
		linkCount = (short)MathUtil.combineBytes(data[pos], data[pos + 1]);
		pos += 2;
		planeCount = MathUtil.combineBytes(data[pos], data[pos + 1]);
		planeNormals = new int[planeCount];

		for(int idx = 0; idx < planeCount; idx += 3)
		{
			pos += 2;
			planeNormals[idx] = (int)((65536 * MathUtil.combineBytes(data[pos], data[pos + 1])) / 10000L);
			pos += 2;
			planeNormals[idx + 1] = (int)((65536 * MathUtil.combineBytes(data[pos], data[pos + 1])) / 10000L);
			pos += 2;
			planeNormals[idx + 2] = (int)((65536 * MathUtil.combineBytes(data[pos], data[pos + 1])) / 10000L);
		}

		pos += 2;
		slopeCount = MathUtil.combineBytes(data[pos], data[pos + 1]);
		heightMap = new short[slopeCount];

		for(int idx = 0; idx < slopeCount; idx += 2)
		{
			pos += 2;
			heightMap[idx] = (short)((int)(64 * MathUtil.combineBytes(data[pos], data[pos + 1])) / 100);
			pos += 2;
			heightMap[idx + 1] = (short)((int)(64 * MathUtil.combineBytes(data[pos], data[pos + 1])) / 100);
		}

		shapes = new StateBuffer[linkCount];
		hitFlags = new byte[linkCount];

		for(int idx = 0; idx < linkCount; idx++)
			shapes[idx] = new StateBuffer();

		for(int idx = 0; idx < linkCount; idx++)
		{
			pos += 2;
			shapes[idx].x1 = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
			pos += 2;
			shapes[idx].y1 = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
			pos += 2;
			shapes[idx].z1 = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
			pos += 2;
			shapes[idx].x2 = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
			pos += 2;
			shapes[idx].y2 = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
			pos += 2;
			shapes[idx].z2 = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
			pos += 2;

			int vertCount = MathUtil.combineBytes(data[pos], data[pos + 1]);
			pos += 2;
			int faceCount = MathUtil.combineBytes(data[pos], data[pos + 1]);
			shapes[idx].vertices = new short[vertCount * 3];
			shapes[idx].vertexCount = vertCount;
			shapes[idx].faces = new short[faceCount * 7];
			shapes[idx].faceCount = faceCount;

			for(int k = 0; k < vertCount; k++)
			{
				pos += 2;
				shapes[idx].vertices[k * 3] = (short)MathUtil.combineBytes(data[pos], data[pos + 1]);
				pos += 2;
				shapes[idx].vertices[k * 3 + 1] = (short)MathUtil.combineBytes(data[pos], data[pos + 1]);
				pos += 2;
				shapes[idx].vertices[k * 3 + 2] = (short)MathUtil.combineBytes(data[pos], data[pos + 1]);
			}

			short[] bufferB = shapes[idx].faces;

			for(int k = 0; k < faceCount; k++)
			{
				int base = k * 7;
				pos += 2;
				shapes[idx].faces[base] = (short)(MathUtil.combineBytes(data[pos], data[pos + 1]) * 3);
				pos += 2;
				shapes[idx].faces[base + 1] = (short)(MathUtil.combineBytes(data[pos], data[pos + 1]) * 3);
				pos += 2;
				shapes[idx].faces[base + 2] = (short)(MathUtil.combineBytes(data[pos], data[pos + 1]) * 3);
			}

			pos += 2;
			int tableCount = MathUtil.combineBytes(data[pos], data[pos + 1]);
			shapes[idx].edges = new int[tableCount << 1];

			for(int k = 0; k < tableCount; k++)
			{
				pos += 2;
				shapes[idx].edges[k << 1] = MathUtil.combineBytes(data[pos], data[pos + 1]) * 3;
				pos += 2;
				shapes[idx].edges[(k << 1) + 1] = bufferB[MathUtil.combineBytes(data[pos], data[pos + 1]) * 7];
			}

			shapes[idx].centerX = (shapes[idx].x1 + shapes[idx].x2) >> 1;
			shapes[idx].centerY = (shapes[idx].y1 + shapes[idx].y2) >> 1;

			for(int k = 0; k < faceCount; k++)
			{
				int base = k * 7;
				pos += 2;
				shapes[idx].faces[base + 3] = (short)(MathUtil.combineBytes(data[pos], data[pos + 1]) << 1);
				pos += 2;
				shapes[idx].faces[base + 4] = (short)(MathUtil.combineBytes(data[pos], data[pos + 1]) << 1);
				pos += 2;
				shapes[idx].faces[base + 5] = (short)(MathUtil.combineBytes(data[pos], data[pos + 1]) << 1);
			}

			pos++;

			for(int k = 0; k < faceCount; k++)
			{
				pos++;

				int value = data[pos];

				if(value < 0)
					value += 256;

				shapes[idx].faces[k * 7 + 6] = (short)value;

				if(shapes[idx].faces[k * 7 + 6] < 50)
					flagUsed[shapes[idx].faces[k * 7 + 6]] = true;
			}

			// The high byte of each face's last entry takes a value of at least 70
			for(int k = 0; k < faceCount; k++)
			{
				pos++;

				int value = MathUtil.combineBytes(data[pos], data[pos + 1]) & 0xff;

				if(value < 70)
					value = 70;

				int low = shapes[idx].faces[k * 7 + 6] & 0xff;
				shapes[idx].faces[k * 7 + 6] = (short)((value << 8) | low);
			}

			pos--;
		}

		pos += 2;
		groupCount = MathUtil.combineBytes(data[pos], data[pos + 1]);
		groups = new PolygonClipper[groupCount];

		for(int idx = 0; idx < groupCount; idx++)
		{
			groups[idx] = new PolygonClipper();
			groups[idx].corners[0] = new Vec3();
			groups[idx].corners[1] = new Vec3();
			groups[idx].corners[2] = new Vec3();
			groups[idx].corners[3] = new Vec3();
		}

		for(int idx = 0; idx < groupCount; idx++)
		{
			for(int k = 0; k < 4; k++)
			{
				pos += 2;
				groups[idx].corners[k].x = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
				pos += 2;
				groups[idx].corners[k].y = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
				pos += 2;
				groups[idx].corners[k].z = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
			}

			pos += 2;
			int flagA = (int)((65536 * MathUtil.combineBytes(data[pos], data[pos + 1])) / 10000L);
			pos += 2;
			int flagB = (int)((65536 * MathUtil.combineBytes(data[pos], data[pos + 1])) / 10000L);
			pos += 2;
			int flagC = (int)((65536 * MathUtil.combineBytes(data[pos], data[pos + 1])) / 10000L);
			pos += 2;
			groups[idx].shapeA = (short)(MathUtil.combineBytes(data[pos], data[pos + 1]) - 1);
			pos += 2;
			groups[idx].shapeB = (short)(MathUtil.combineBytes(data[pos], data[pos + 1]) - 1);

			if(groups[idx].shapeA == 999 || groups[idx].shapeB == 999)
				hasCheckpoint = true;

			if(flagA != 0)
				groups[idx].axis = 1;
			else if(flagB != 0)
				groups[idx].axis = 2;
			else if(flagC != 0)
				groups[idx].axis = 3;
		}

		for(int idx = 0; idx < groupCount; idx++)
		{
			if(groups[idx].shapeA < 999)
			{
				shapes[groups[idx].shapeA].portals[shapes[groups[idx].shapeA].portalCount] = (byte)idx;
				shapes[groups[idx].shapeA].portalCount++;
			}

			if(groups[idx].shapeB < 999)
			{
				shapes[groups[idx].shapeB].portals[shapes[groups[idx].shapeB].portalCount] = (byte)idx;
				shapes[groups[idx].shapeB].portalCount++;
			}
		}

		pos += 2;
		objects = new FrameState[bodyCount = (short)MathUtil.combineBytes(data[pos], data[pos + 1])];
		floorLevels = new short[linkCount];

		for(int idx = 0; idx < bodyCount; idx++)
			objects[idx] = new FrameState();

		objIdx = 0;

		for(int link = 0; link < linkCount; link++)
		{
			pos += 2;
			objCount = MathUtil.combineBytes(data[pos], data[pos + 1]);
			shapes[link].firstObject = (short)objIdx;
			shapes[link].objectEnd = (short)(objIdx + objCount);

			for(int k = 0; k < objCount; k++)
			{
				objects[objIdx].shape = (short)link;
				pos += 2;
				objects[objIdx].x = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
				pos += 2;
				objects[objIdx].y = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
				pos += 2;
				objects[objIdx].z = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
				pos += 2;
				objects[objIdx].yaw = MathUtil.combineBytes(data[pos], data[pos + 1]);
				pos += 2;
				objects[objIdx].pitch = (short)MathUtil.combineBytes(data[pos], data[pos + 1]);

				if(objects[objIdx].pitch > 360) objects[objIdx].pitch = 65536 - objects[objIdx].pitch;
				if(objects[objIdx].yaw > 360) objects[objIdx].yaw = 65536 - objects[objIdx].yaw;

				if(objects[objIdx].pitch < 0) objects[objIdx].pitch = 360 + objects[objIdx].pitch;

				if(objects[objIdx].yaw < 0)
					objects[objIdx].yaw = 360 + objects[objIdx].yaw;
				else
					objects[objIdx].yaw = 360 - objects[objIdx].yaw;

				if(objects[objIdx].yaw == 360) objects[objIdx].yaw = 0;

				pos += 2;
				objects[objIdx].type = (byte)MathUtil.combineBytes(data[pos], data[pos + 1]);

				if((objects[objIdx].type > 2 && objects[objIdx].type < 7) ||
				   (objects[objIdx].type > 33 && objects[objIdx].type < 38))
				{
					hitFlags[link] = 1;

					if(objects[objIdx].type < 10)
						floorLevels[link] = (short)((objects[objIdx].z >> 16) + 150);
					else if(objects[objIdx].type < 36)
						floorLevels[link] = (short)((objects[objIdx].y >> 16) + 300);
					else
						floorLevels[link] = (short)((objects[objIdx].x >> 16) + 300);
				}

				flags2[objects[objIdx].type] = true;
				pos += 2;
				objects[objIdx].light = (short)MathUtil.combineBytes(data[pos], data[pos + 1]);

				if(objects[objIdx].light < 0) objects[objIdx].light += 256;

				objects[objIdx].light &= 0xff;

				if(objects[objIdx].light < 70) objects[objIdx].light = 70;

				pos += 2;
				objIdx++;
			}
		}

		// Build the list of objects of type 31, five bytes per entry
		specialLinks = null;
		specialIndex = null;
		specialCount = 0;

		for(int k = 0; k < objects.length; k++)
			if(objects[k].type == 31) specialCount++;

		specialLinks = new byte[specialCount * 5];
		specialIndex = new short[specialCount];
		specialPos = 0;

		for(int k = 0; k < objects.length; k++)
		{
			if(objects[k].type != 31) continue;

			specialLinks[specialPos * 5] = (byte)k;
			specialLinks[specialPos * 5 + 1] = (byte)objects[k].shape;
			specialLinks[specialPos * 5 + 3] = 0;
			specialLinks[specialPos * 5 + 4] = 1;
			specialPos++;
		}

		// Shrink each shape's portal array to its actual size
		for(int k = 0; k < shapes.length; k++)
		{
			byte[] oldFlags = shapes[k].portals;
			shapes[k].portals = null;
			int phase = shapes[k].portalCount;
			shapes[k].portals = new byte[phase];

			for(int m = 0; m < phase; m++)
				shapes[k].portals[m] = oldFlags[m];
		}

		// Load the actors; slot 0 takes the start position
		pos += 2;
		actorCount = (short)(MathUtil.combineBytes(data[pos], data[pos + 1]) + 1);

		if(flipped) actorCount++;

		flagBuffer = new byte[actorCount];
		actors = new GameState[actorCount];

		for(int k = 0; k < actorCount; k++)
		{
			actors[k] = new GameState();
			actors[k].direction = (byte)k;
		}

		actorIdx = 1;
		actors[0].x = actorPos[0];
		actors[0].y = actorPos[1];
		actors[0].z = actorPos[2];

		for(int link = 0; link < linkCount; link++)
		{
			pos += 2;
			entryCount = MathUtil.combineBytes(data[pos], data[pos + 1]);

			for(int n = 0; n < entryCount; n++)
			{
				GameState actor = actors[actorIdx];

				pos += 2;
				actor.x = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
				pos += 2;
				actor.y = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
				pos += 2;
				actor.z = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
				pos += 2;
				actor.fill = (byte)MathUtil.combineBytes(data[pos], data[pos + 1]);

				int fillValue = actor.fill;

				for(int q = 0; q < bodyCount; q++)
				{
					FrameState state = objects[q];

					if(state.type > 51 && state.type < 56 && state.x == actor.x && state.y == actor.y && Math.abs((state.z - actor.z) >> 16) <= 30)
					{
						actor.step = (byte)(state.type - 51);
						state.active = false;
					}
				}

				if(fillValue > 30)
				{
					fillValue -= 30;
					if(fillValue == 1)
					{
						actor.scale = 4;
						flagUsed[4] = true;
					}
				}
				else if(fillValue > 20)
				{
					fillValue -= 20;
					if(fillValue == 1)
					{
						actor.scale = 3;
						flagUsed[3] = true;
					}
				}
				else if(fillValue > 10)
				{
					fillValue -= 10;
					if(fillValue == 1)
					{
						actor.scale = 2;
						flagUsed[2] = true;
					}
				}

				if(fillValue == 2) actor.scale = 5;
				if(fillValue == 3 || fillValue == 4) actor.scale = 6;

				actor.fill = (byte)fillValue;
				slotActive[fillValue] = true;

				pos += 2;

				int angle = MathUtil.combineBytes(data[pos], data[pos + 1]);

				if(angle > 360) angle -= 65536;

				int angleIdx;
				if(angle < 0)
					angleIdx = -angle;
				else
					angleIdx = 360 - angle;

				if(angleIdx == 360) angleIdx = 0;

				actor.slots[0] = -MathUtil.cosTable[angleIdx];
				actor.slots[1] = -MathUtil.sinTable[angleIdx];
				actor.score = (short)angleIdx;
				actor.bonus = (short)link;
				actorIdx++;
			}
		}

		for(int k = 0; k < actors.length; k++)
			actors[k].health = initDelays[actors[k].fill];

		// Triples of angle values
		pos += 2;
		byte angleCount = (byte)MathUtil.combineBytes(data[pos], data[pos + 1]);
		forceTimer = angleCount;
		anglesBuffer = new short[angleCount * 3];

		for(int k = 0; k < angleCount; k++)
		{
			pos += 2;
			anglesBuffer[k * 3] = (short)MathUtil.combineBytes(data[pos], data[pos + 1]);
			pos += 2;
			anglesBuffer[k * 3 + 1] = (short)MathUtil.combineBytes(data[pos], data[pos + 1]);
			pos += 2;
			anglesBuffer[k * 3 + 2] = (short)MathUtil.combineBytes(data[pos], data[pos + 1]);
		}

		// Skip one unused value
		pos += 2;

		pos += 2;
		int extraCount = MathUtil.combineBytes(data[pos], data[pos + 1]);
		extraData = new byte[extraCount];

		for(int k = 0; k < extraCount; k++)
		{
			pos += 2;
			extraData[k] = (byte)MathUtil.combineBytes(data[pos], data[pos + 1]);
		}

		// Initialize each actor, the first one last
		actionSeed = 0;

		for(int k = actorCount - 1; k >= 0; k--)
		{
			MathUtil.updateNode(actors[k]);
			MathUtil.computeNodeAngles(actors[k]);

			if(k == 0)
			{
				actionSeed = actors[k].bonus;
				actorPos[0] = actors[0].x;
				actorPos[1] = actors[0].y;
				actorPos[2] = actors[0].z + 70 * 65536;
				actors[0].score = (short)actorZ;
			}
			else
				actors[k].timer = (byte)MathUtil.randomBelow(10);
		}

		actors[0].bonus = (short)actionSeed;
	}
}
