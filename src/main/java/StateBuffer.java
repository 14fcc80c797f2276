public final class StateBuffer
{
    short[] bufferA;
    short[] bufferB;
    int cursor;
    int count;
    short mode;
    int stride;
    int width;
    int height;
    int offset;
    int limit;
    int index;
    int[] table;
    int level;
    int state;
    int phase = 0;
    byte[] flags;
    short flag = 0;
    
    public StateBuffer()
    {
        mode = 0;
        phase = 0;
        state = 0;
        flags = new byte[9];
        for (int slot = 0; slot < 7; ++slot)
        {
            flags[slot] = -1;
        }
    }
}
