/**
 * Clips polygons of Vec3 points, each carrying x, y, z and texture u, v, against planes in
 * fixed-point arithmetic, and also holds a small record of an axis, two room numbers, four vertex
 * slots and a seen flag. Each clip function walks the polygon edge by edge, keeping a vertex whose
 * signed distance is non-negative and adding the crossing point when an edge's ends lie strictly
 * on opposite sides. Every function reads from the array named out, writes to the one named in,
 * and returns the new vertex count. Edge partners come from GameCanvas.triangleOffsets and
 * crossing weights from GameCanvas.reciprocal18.
 */
public final class PolygonClipper {
    byte axis = 0x0;
    short roomA = 0x0;
    short roomB = 0x0;
    /**
     * Four Vec3 references, all null on construction.
     */
    Vec3[] vertices = new Vec3[4];
    boolean seen = false;
    
    public PolygonClipper() {
        seen = false;
    }    
    
    // Clips a triangle against five planes, swapping the two vertex buffers after each plane.
    public static final int clipSpans(Vec3[] in, Vec3[] out, int[][] spans)
    {
        // Starts from three vertices in out; passes can add vertices, and in[index] is read after
        // every kept vertex, so both arrays need room for the grown polygon plus one spare slot.
        byte count = 3;
        // Equal to -(1 << 21) and added to z for the first plane only; it is reset to 0
        // afterwards, so planes 1 to 4 test z unchanged.
        int plane_z = -2097152;
        byte index = 0;
        int[] scratch = GameCanvas.reciprocal18;
        int[] neighborMap = GameCanvas.triangleOffsets;
        int distA;
        int distB;
        long weightA;
        long weightB;
        for(int i = 0; i < 5; i++)
        {
            int[] plane = spans[i];
            int nx = plane[0];
            int ny = plane[1];
            int nz = plane[2];
            // triangleOffsets is read in rows of 9 indexed by the current vertex count, giving
            // each vertex its partner along the edge.
            int neighborOffset = count * 9;
            index = 0;
            for(int v = 0; v < count; v++)
            {
                Vec3 current = out[v];
                Vec3 next = out[neighborMap[neighborOffset + v]];

                Vec3 target = in[index];

                // The signed distance is a dot product with the plane's first three entries, taken
                // in long so the products don't overflow, then shifted right by 22.
                distA = (int) (((long) current.x * nx) + ((long) current.y * ny) + ((long) (plane_z + current.z) * nz) >> 0x16);
                distB = (int) (((long) next.x * nx) + ((long) next.y * ny) + ((long) (plane_z + next.z) * nz) >> 0x16);

                // A distance of 0 counts as inside, so a vertex on the plane is kept once and
                // yields no crossing point.
                if (distA >= 0)
                {
                    target.x = current.x;
                    target.y = current.y;
                    target.z = current.z;
                    target.u = current.u;
                    target.v = current.v;
                    index++;
                    target = in[index];                    
                }
                // Weights are computed for every edge, even when no crossing follows; the branch
                // keeps the table index, distB - distA or distA - distB, non-negative.
                if ((distB - distA) > 0)
                {
                    int recip = scratch[distB - distA];
                    weightA = distB * recip;
                    weightB = -distA * recip;
                }
                else
                {
                    int recip = scratch[distA - distB];
                    weightA = -distB * recip;
                    weightB = distA * recip;
                }

                // With distA -2 and distB 6, weightA is 6 * scratch[8] and weightB is 2 *
                // scratch[8]; if scratch[8] is (1 << 18) / 8, the point is 0.75 of current plus
                // 0.25 of next, exactly where the distance reaches 0.
                if(((distA > 0) && (distB < 0)) || ((distB > 0) && (distA < 0)))
                {
                    target.x = (int) ((current.x * weightA) + (next.x * weightB) >> 0x12);
                    target.y = (int) ((current.y * weightA) + (next.y * weightB) >> 0x12);
                    target.z = (int) ((current.z * weightA) + (next.z * weightB) >> 0x12);
                    target.u = (short) ((current.u * weightA) + (next.u * weightB) >> 0x12);
                    target.v = (short) ((current.v * weightA) + (next.v * weightB) >> 0x12);
                    index++;
                }
            }
            // Nothing lies inside this plane, so the triangle is fully clipped and the remaining
            // planes are skipped.
            if (index == 0)
            {
                return 0;
            }
            if(i == 0) {
                plane_z = 0;
            }
            
            // After the swap, out holds this pass's result; with five passes, the final vertices
            // end up in the array the caller passed as in.
            Vec3[] tmp = out;
            out = in;
            in = tmp;
            count = index;
        }
        return index;
    }
    
    /**
     * One pass against the left plane: it keeps vertices where (plane_d * z - projectionScale * x)
     * >> 24 is non-negative, reading count vertices from out and writing the result to in.
     */
    public static final int clipLeft( Vec3[] in, Vec3[] out, int plane_d, int count)
    {                
        int distA,distB;
        
        int[] scratch = GameCanvas.reciprocal18;
        int[] neighborMap = GameCanvas.triangleOffsets;
        int index = 0;
        int projectionScale = GameCanvas.projectionScale;
        for(int i = 0; i < count; i++)
        {
            Vec3 current = out[i];
            Vec3 next = out[neighborMap[(count * 0x9) + i]];
            
            // Both products are formed in long before the shift by 24, so large coordinates times
            // projectionScale don't overflow int.
            distA = (int) (((long) current.x * -projectionScale) + ((long) current.z * plane_d) >> 24);
            distB = (int) (((long) next.x * -projectionScale) + ((long) next.z * plane_d) >> 24);

            Vec3 target = in[index];

            if (distA >= 0)
            {
                target.x = current.x;
                target.y = current.y;
                target.z = current.z;
                target.u = current.u;
                target.v = current.v;
                index++;
                target = in[index];
            }
            long weightA = 0L;
            long weightB = 0L;
            // Same weighting as clipSpans: each weight is a distance times the table entry for the
            // gap between distances, and the blend is shifted back down by 18.
            if ((distB - distA) > 0)
            {
                weightA = distB * scratch[distB - distA];
                weightB = -distA * scratch[distB - distA];
            }
            else
            {
                weightA = -distB * scratch[distA - distB];
                weightB = distA * scratch[distA - distB];
            }
            // Only strictly opposite signs give a crossing, so an edge that touches the plane at
            // an end adds no new point.
            if(((distA > 0) && (distB < 0)) || ((distB > 0) && (distA < 0)))
            {
                target.x = (int) ((current.x * weightA) + (next.x * weightB) >> 0x12);
                target.y = (int) ((current.y * weightA) + (next.y * weightB) >> 0x12);
                target.z = (int) ((current.z * weightA) + (next.z * weightB) >> 0x12);
                target.u = (short) ((current.u * weightA) + (next.u * weightB) >> 0x12);
                target.v = (short) ((current.v * weightA) + (next.v * weightB) >> 0x12);
                index++;
            }
        }
        return index;
    }

    /**
     * Top plane: keeps vertices where (depth * z - projectionScale * y) >> 24 is non-negative;
     * otherwise it matches clipLeft with y in place of x.
     */
    public static final int clipTop( Vec3[] in, Vec3[] out, int depth, int count)
    {        
        int distA,distB;
        int index = 0;
        int projectionScale = GameCanvas.projectionScale;
        int[] scratch = GameCanvas.reciprocal18;
        int[] neighborMap = GameCanvas.triangleOffsets;
        for(int i = 0; i < count; i++)
        {
            Vec3 current = out[i];
            Vec3 next = out[neighborMap[(count * 0x9) + i]];
            
            distA = (int) (((long) current.y * -projectionScale) + ((long) current.z * depth) >> 24);
            distB = (int) (((long) next.y * -projectionScale) + ((long) next.z * depth) >> 24);

            Vec3 target = in[index];

            if (distA >= 0)
            {
                target.x = current.x;
                target.y = current.y;
                target.z = current.z;
                target.u = current.u;
                target.v = current.v;
                index++;
                target = in[index];
            }
            long weightA = 0L;
            long weightB = 0L;
            if ((distB - distA) > 0)
            {
                weightA = distB * scratch[distB - distA];
                weightB = -distA * scratch[distB - distA];
            }
            else
            {
                weightA = -distB * scratch[distA - distB];
                weightB = distA * scratch[distA - distB];
            }
            if(((distA > 0) && (distB < 0)) || ((distB > 0) && (distA < 0)))
            {
                target.x = (int) ((current.x * weightA) + (next.x * weightB) >> 0x12);
                target.y = (int) ((current.y * weightA) + (next.y * weightB) >> 0x12);
                target.z = (int) ((current.z * weightA) + (next.z * weightB) >> 0x12);
                target.u = (short) ((current.u * weightA) + (next.u * weightB) >> 0x12);
                target.v = (short) ((current.v * weightA) + (next.v * weightB) >> 0x12);
                index++;
            }
        }
        return index;
    }

    /**
     * Right plane: the sign of the x term is flipped from clipLeft, so vertices are kept where
     * (projectionScale * x + depth * z) >> 24 is non-negative.
     */
    public static final int clipRight( Vec3[] in, Vec3[] out, int depth, int count)
    {        
        int distA,distB;

        int index = 0;
        int projectionScale = GameCanvas.projectionScale;
        int[] scratch = GameCanvas.reciprocal18;
        int[] neighborMap = GameCanvas.triangleOffsets;        
        for(int i = 0; i < count; i++)
        {
            Vec3 current = out[i];
            Vec3 next = out[neighborMap[(count * 0x9) + i]];
            
            distA = (int) (((long) current.x * projectionScale) + ((long) current.z * depth) >> 24);
            distB = (int) (((long) next.x * projectionScale) + ((long) next.z * depth) >> 24);

            Vec3 target = in[index];

            if (distA >= 0)
            {
                target.x = current.x;
                target.y = current.y;
                target.z = current.z;
                target.u = current.u;
                target.v = current.v;
                index++;
                target = in[index];
            }
            long weightA = 0L;
            long weightB = 0L;
            if ((distB - distA) > 0)
            {
                weightA = distB * scratch[distB - distA];
                weightB = -distA * scratch[distB - distA];
            }
            else
            {
                weightA = -distB * scratch[distA - distB];
                weightB = distA * scratch[distA - distB];
            }
            if(((distA > 0) && (distB < 0)) || ((distB > 0) && (distA < 0)))
            {
                target.x = (int) ((current.x * weightA) + (next.x * weightB) >> 0x12);
                target.y = (int) ((current.y * weightA) + (next.y * weightB) >> 0x12);
                target.z = (int) ((current.z * weightA) + (next.z * weightB) >> 0x12);
                target.u = (short) ((current.u * weightA) + (next.u * weightB) >> 0x12);
                target.v = (short) ((current.v * weightA) + (next.v * weightB) >> 0x12);
                index++;
            }
        }
        return index;
    }
    
    /**
     * Bottom plane: keeps vertices where (projectionScale * y + depth * z) >> 24 is non-negative,
     * mirroring clipTop.
     */
    public static final int clipBottom( Vec3[] in, Vec3[] out, int depth, int count)
    {        
        int distA,distB;                
        int index = 0;
        int projectionScale = GameCanvas.projectionScale;
        int[] scratch = GameCanvas.reciprocal18;
        int[] neighborMap = GameCanvas.triangleOffsets;        
        for(int i = 0; i < count; i++)
        {
            Vec3 current = out[i];
            Vec3 next = out[neighborMap[(count * 0x9) + i]];
            
            distA = (int) (((long) current.y * projectionScale) + ((long) current.z * depth) >> 24);
            distB = (int) (((long) next.y * projectionScale) + ((long) next.z * depth) >> 24);

            Vec3 target = in[index];

            if (distA >= 0)
            {
                target.x = current.x;
                target.y = current.y;
                target.z = current.z;
                target.u = current.u;
                target.v = current.v;
                index++;
                target = in[index];
            }
            long weightA = 0L;
            long weightB = 0L;
            if ((distB - distA) > 0)
            {
                weightA = distB * scratch[distB - distA];
                weightB = -distA * scratch[distB - distA];
            }
            else
            {
                weightA = -distB * scratch[distA - distB];
                weightB = distA * scratch[distA - distB];
            }
            if(((distA > 0) && (distB < 0)) || ((distB > 0) && (distA < 0)))
            {
                target.x = (int) ((current.x * weightA) + (next.x * weightB) >> 0x12);
                target.y = (int) ((current.y * weightA) + (next.y * weightB) >> 0x12);
                target.z = (int) ((current.z * weightA) + (next.z * weightB) >> 0x12);
                target.u = (short) ((current.u * weightA) + (next.u * weightB) >> 0x12);
                target.v = (short) ((current.v * weightA) + (next.v * weightB) >> 0x12);
                index++;
            }
        }
        return index;
    }    
    
}
