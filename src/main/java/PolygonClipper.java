public final class PolygonClipper {
    byte axis = 0x0;
    short roomA = 0x0;
    short roomB = 0x0;
    Vec3[] vertices = new Vec3[4];
    boolean seen = false;
    
    public PolygonClipper() {
        seen = false;
    }    
    
    // Clips a triangle against five planes, swapping the two vertex buffers after each plane.
    public static final int clipSpans(Vec3[] in, Vec3[] out, int[][] spans)
    {
        byte count = 3;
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
            int neighborOffset = count * 9;
            index = 0;
            for(int v = 0; v < count; v++)
            {
                Vec3 v_s = out[v];
                Vec3 n_v = out[neighborMap[neighborOffset + v]];

                Vec3 out_v = in[index];

                distA = (int) (((long) v_s.x * nx) + ((long) v_s.y * ny) + ((long) (plane_z + v_s.z) * nz) >> 0x16);
                distB = (int) (((long) n_v.x * nx) + ((long) n_v.y * ny) + ((long) (plane_z + n_v.z) * nz) >> 0x16);

                if (distA >= 0)
                {
                    out_v.x = v_s.x;
                    out_v.y = v_s.y;
                    out_v.z = v_s.z;
                    out_v.u = v_s.u;
                    out_v.v = v_s.v;
                    index++;
                    out_v = in[index];                    
                }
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

                if(((distA > 0) && (distB < 0)) || ((distB > 0) && (distA < 0)))
                {
                    out_v.x = (int) ((v_s.x * weightA) + (n_v.x * weightB) >> 0x12);
                    out_v.y = (int) ((v_s.y * weightA) + (n_v.y * weightB) >> 0x12);
                    out_v.z = (int) ((v_s.z * weightA) + (n_v.z * weightB) >> 0x12);
                    out_v.u = (short) ((v_s.u * weightA) + (n_v.u * weightB) >> 0x12);
                    out_v.v = (short) ((v_s.v * weightA) + (n_v.v * weightB) >> 0x12);
                    index++;
                }
            }
            if (index == 0)
            {
                return 0;
            }
            if(i == 0) {
                plane_z = 0;
            }
            
            Vec3[] tmp = out;
            out = in;
            in = tmp;
            count = index;
        }
        return index;
    }
    
    public static final int clipLeft( Vec3[] in, Vec3[] out, int plane_d, int count)
    {                
        int as,bs;
        
        int[] scratch = GameCanvas.reciprocal18;
        int[] neighborMap = GameCanvas.triangleOffsets;
        int index = 0;
        int projectionScale = GameCanvas.projectionScale;
        for(int i = 0; i < count; i++)
        {
            Vec3 v_s = out[i];
            Vec3 n_v = out[neighborMap[(count * 0x9) + i]];
            
            as = (int) (((long) v_s.x * -projectionScale) + ((long) v_s.z * plane_d) >> 24);
            bs = (int) (((long) n_v.x * -projectionScale) + ((long) n_v.z * plane_d) >> 24);

            Vec3 out_v = in[index];

            if (as >= 0)
            {
                out_v.x = v_s.x;
                out_v.y = v_s.y;
                out_v.z = v_s.z;
                out_v.u = v_s.u;
                out_v.v = v_s.v;
                index++;
                out_v = in[index];
            }
            long weightA = 0L;
            long weightB = 0L;
            if ((bs - as) > 0)
            {
                weightA = bs * scratch[bs - as];
                weightB = -as * scratch[bs - as];
            }
            else
            {
                weightA = -bs * scratch[as - bs];
                weightB = as * scratch[as - bs];
            }
            if(((as > 0) && (bs < 0)) || ((bs > 0) && (as < 0)))
            {
                out_v.x = (int) ((v_s.x * weightA) + (n_v.x * weightB) >> 0x12);
                out_v.y = (int) ((v_s.y * weightA) + (n_v.y * weightB) >> 0x12);
                out_v.z = (int) ((v_s.z * weightA) + (n_v.z * weightB) >> 0x12);
                out_v.u = (short) ((v_s.u * weightA) + (n_v.u * weightB) >> 0x12);
                out_v.v = (short) ((v_s.v * weightA) + (n_v.v * weightB) >> 0x12);
                index++;
            }
        }
        return index;
    }

    public static final int clipTop( Vec3[] in, Vec3[] out, int depth, int count)
    {        
        int as,bs;
        int index = 0;
        int projectionScale = GameCanvas.projectionScale;
        int[] scratch = GameCanvas.reciprocal18;
        int[] neighborMap = GameCanvas.triangleOffsets;
        for(int i = 0; i < count; i++)
        {
            Vec3 v_s = out[i];
            Vec3 n_v = out[neighborMap[(count * 0x9) + i]];
            
            as = (int) (((long) v_s.y * -projectionScale) + ((long) v_s.z * depth) >> 24);
            bs = (int) (((long) n_v.y * -projectionScale) + ((long) n_v.z * depth) >> 24);

            Vec3 out_v = in[index];

            if (as >= 0)
            {
                out_v.x = v_s.x;
                out_v.y = v_s.y;
                out_v.z = v_s.z;
                out_v.u = v_s.u;
                out_v.v = v_s.v;
                index++;
                out_v = in[index];
            }
            long weightA = 0L;
            long weightB = 0L;
            if ((bs - as) > 0)
            {
                weightA = bs * scratch[bs - as];
                weightB = -as * scratch[bs - as];
            }
            else
            {
                weightA = -bs * scratch[as - bs];
                weightB = as * scratch[as - bs];
            }
            if(((as > 0) && (bs < 0)) || ((bs > 0) && (as < 0)))
            {
                out_v.x = (int) ((v_s.x * weightA) + (n_v.x * weightB) >> 0x12);
                out_v.y = (int) ((v_s.y * weightA) + (n_v.y * weightB) >> 0x12);
                out_v.z = (int) ((v_s.z * weightA) + (n_v.z * weightB) >> 0x12);
                out_v.u = (short) ((v_s.u * weightA) + (n_v.u * weightB) >> 0x12);
                out_v.v = (short) ((v_s.v * weightA) + (n_v.v * weightB) >> 0x12);
                index++;
            }
        }
        return index;
    }

    public static final int clipRight( Vec3[] in, Vec3[] out, int depth, int count)
    {        
        int as,bs;

        int index = 0;
        int projectionScale = GameCanvas.projectionScale;
        int[] scratch = GameCanvas.reciprocal18;
        int[] neighborMap = GameCanvas.triangleOffsets;        
        for(int i = 0; i < count; i++)
        {
            Vec3 v_s = out[i];
            Vec3 n_v = out[neighborMap[(count * 0x9) + i]];
            
            as = (int) (((long) v_s.x * projectionScale) + ((long) v_s.z * depth) >> 24);
            bs = (int) (((long) n_v.x * projectionScale) + ((long) n_v.z * depth) >> 24);

            Vec3 out_v = in[index];

            if (as >= 0)
            {
                out_v.x = v_s.x;
                out_v.y = v_s.y;
                out_v.z = v_s.z;
                out_v.u = v_s.u;
                out_v.v = v_s.v;
                index++;
                out_v = in[index];
            }
            long weightA = 0L;
            long weightB = 0L;
            if ((bs - as) > 0)
            {
                weightA = bs * scratch[bs - as];
                weightB = -as * scratch[bs - as];
            }
            else
            {
                weightA = -bs * scratch[as - bs];
                weightB = as * scratch[as - bs];
            }
            if(((as > 0) && (bs < 0)) || ((bs > 0) && (as < 0)))
            {
                out_v.x = (int) ((v_s.x * weightA) + (n_v.x * weightB) >> 0x12);
                out_v.y = (int) ((v_s.y * weightA) + (n_v.y * weightB) >> 0x12);
                out_v.z = (int) ((v_s.z * weightA) + (n_v.z * weightB) >> 0x12);
                out_v.u = (short) ((v_s.u * weightA) + (n_v.u * weightB) >> 0x12);
                out_v.v = (short) ((v_s.v * weightA) + (n_v.v * weightB) >> 0x12);
                index++;
            }
        }
        return index;
    }
    
    public static final int clipBottom( Vec3[] in, Vec3[] out, int depth, int count)
    {        
        int as,bs;                
        int index = 0;
        int projectionScale = GameCanvas.projectionScale;
        int[] scratch = GameCanvas.reciprocal18;
        int[] neighborMap = GameCanvas.triangleOffsets;        
        for(int i = 0; i < count; i++)
        {
            Vec3 v_s = out[i];
            Vec3 n_v = out[neighborMap[(count * 0x9) + i]];
            
            as = (int) (((long) v_s.y * projectionScale) + ((long) v_s.z * depth) >> 24);
            bs = (int) (((long) n_v.y * projectionScale) + ((long) n_v.z * depth) >> 24);

            Vec3 out_v = in[index];

            if (as >= 0)
            {
                out_v.x = v_s.x;
                out_v.y = v_s.y;
                out_v.z = v_s.z;
                out_v.u = v_s.u;
                out_v.v = v_s.v;
                index++;
                out_v = in[index];
            }
            long weightA = 0L;
            long weightB = 0L;
            if ((bs - as) > 0)
            {
                weightA = bs * scratch[bs - as];
                weightB = -as * scratch[bs - as];
            }
            else
            {
                weightA = -bs * scratch[as - bs];
                weightB = as * scratch[as - bs];
            }
            if(((as > 0) && (bs < 0)) || ((bs > 0) && (as < 0)))
            {
                out_v.x = (int) ((v_s.x * weightA) + (n_v.x * weightB) >> 0x12);
                out_v.y = (int) ((v_s.y * weightA) + (n_v.y * weightB) >> 0x12);
                out_v.z = (int) ((v_s.z * weightA) + (n_v.z * weightB) >> 0x12);
                out_v.u = (short) ((v_s.u * weightA) + (n_v.u * weightB) >> 0x12);
                out_v.v = (short) ((v_s.v * weightA) + (n_v.v * weightB) >> 0x12);
                index++;
            }
        }
        return index;
    }    
    
}
