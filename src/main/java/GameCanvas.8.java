import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas
  extends Canvas
  implements Runnable
{
  static byte mode;
  static byte phase;
  static byte cursor;
  static byte[][] byteTables;
  static short shortCounter;
  static int[] planeNormals;
  static Element[] elements;
  static FrameState[] objects;
  static StateBuffer[] shapes;
  static GameState[] actors;
  static final int[] lookupTable;
  static byte[] chargeLevels;
  static byte[] cooldowns;
  static byte cursorCol;
  static int frameCounter;
  static Vec3[] vertexPool;
  static byte[] byteFlags;
  static byte subState;
  static byte menuState;
  static byte option;
  static final short[] initDelays;
  static short[] shortTable;
  static int ticks;
  static final byte[] defaultSlotA;
  static final byte[] baseLevels;
  static byte alarmLevel;
  static short bodyCount;
  static byte actionTimer;
  static int pitchAngle;
  static int pitchSpeed;
  static int baseAngle;
  static int actorZ;
  static int[] actorPos;
  static byte[] tileEnabled;
  static boolean turning;
  static boolean pitching;
  static short actorCount;
  static boolean dirty;
  static byte cursorBob;
  static byte shakeStep;
  static int cameraZ;
  private static String[] encodedStrings;
  private static byte[] data;
  private int stringsDecoded = 0;
  private int frameDelayMs = 64;
  private long totalRunMs = 2048L;
  private static long elapsedMs = 0L;
  private static MIDlet midlet = null;
  private Image image = null;
  
  private byte cipherFlag = 2;
  private final byte[] rc4State = new byte[256];
  private int rc4I;
  private int rc4J;
  private int shaH0;
  private int shaH1;
  private int shaH2;
  private int shaH3;
  private int shaH4;
  private long shaByteCount;
  private int shaBufferLength;
  private byte[] shaBuffer;
  private int[] shaWords;
  private static int counter = 0;
  
  private static long checksumNine = 19526L;
  private static long checksumThirteen = 466702828L;
  private static long checksumFifteen = 3172692L;
  
  static final void resetGameState()
  {
    GameCanvas2.watchdogEnabled = true;
    GameCanvas2.frameTick = 0;
    GameCanvas2.soundEnabled = false;
    GameCanvas2.splashShown = true;
    SoundManager.volumeLevel = 60;
    GameCanvas2.stage = 1;
    GameCanvas2.selectedIndex = 0;
    GameCanvas2.layout = 0;
    for (int i = 0; i < GameCanvas2.levelIds.length; i++) {
      GameCanvas2.levelIds[i] = 0;
    }
    GameCanvas2.initialized = true;
    writeSaveData(false, true);
  }
  
  public static final void advanceMeter(FrameState frame)
  {
    frame.enabled = false;
    int idx = frame.code - 51;
    if (tileEnabled[idx] == 0)
    {
      tileEnabled[idx] = 1;
      cooldowns[idx] = baseLevels[idx];
      chargeLevels[idx] = baseLevels[idx];
      pickNextIndex();
    }
    else
    {
      int newLevel = chargeLevels[idx] + (baseLevels[idx] << 1);
      if (newLevel > defaultSlotA[idx])
      {
        newLevel = defaultSlotA[idx];
      }
      chargeLevels[idx] = (byte)newLevel;
    }
  }
  
  static final void decrementTimer()
  {
    if (cursorCol > 0)
    {
      if (actionTimer == 0) {
        cursorCol -= 1;
        if (cursorCol == 4) {
          cameraZ = frameCounter;
        }
      }
    }
  }
  
  public static final void updateBodies()
  {
    FrameState[] objPool = objects;
    GameState[] actorPool = actors;
    for (int m = 0; m < bodyCount; m++)
    {
      FrameState obj = objPool[m];
      int code = obj.code;
      if (code == 29)
      {
        obj.bottom += cursor;
        if (obj.bottom > 359)
        {
          obj.bottom -= 360;
        }
      }
    }
    for (int i = 0; i < actorCount; i++)
    {
      GameState bod = actorPool[i];
      if (!bod.active)
      {
        if ((bod.z > 111411200) && (bod.z < 131072000))
        {
          if ((bod.x > -137625600) && (bod.x < 275251200))
          {
            int dx = (bod.x >> 16) - 1800;
            int dy = (bod.y >> 16) + 3300;
            int dist2 = dx * dx + dy * dy;
            if (dist2 < 15210000)
            {
              // integer square root of dist2
              int dist = 0;
              for (int d = 1073741824; d != 0; d >>= 2) {
                if (dist2 >= (d | dist))
                {
                  dist2 -= (d | dist);
                  dist = (dist >> 1) + d;
                }
                else
                {
                  dist >>= 1;
                }
              }
              if ((dist < 30) || (bod.x > 117964800))
              {
                bod.active = true;
                bod.mirror = 7;
                bod.frame = 0;
                bod.health = -100;
                explodeActor(bod, true);
              }
              else
              {
                bod.counts[0] -= (dx << 16) / dist * (3900 - dist >> 7);
                bod.counts[1] -= (dy << 16) / dist * (3900 - dist >> 7);
              }
            }
          }
        }
      }
    }
  }
  
  static final void findNearestPartner(int i)
  {
    GameState entry = actors[i];
    GameState[] pool = actors;
    if ((GameCanvas2.stage != 7) && (GameCanvas2.stage != 6)) {
      return;
    }
    for (int j = 0; j < actorCount; j++)
    {
      if (pool[j].fill == 3)
      {
        GameState partner = pool[j];
        if (partner.lastKey == -1)
        {
          int dist = Math.abs(partner.x - entry.x >> 16) + Math.abs(partner.y - entry.y >> 16) + Math.abs(partner.z - entry.z >> 16);
          if (dist < 400)
          {
            entry.lastKey = (byte)j;
            partner.lastKey = (byte)i;
            partner.enabled = false;
            entry.enabled = false;
            if (i == 0)
            {
              alarmLevel = 15;
            }
            return;
          }
        }
      }
    }
  }
  
  static final void decreaseAngle()
  {
    baseAngle -= 2;
    if (baseAngle < 180) {
      baseAngle = 180;
    }
  }
  
  static final void increaseAngle()
  {
    baseAngle += 2;
    if (baseAngle > 359) {
      baseAngle = 359;
    }
  }
  
  static final void pitchUp(int j)
  {
    pitching = true;
    pitchAngle += j + 2;
    if (pitchAngle > 5 << j) {
      pitchAngle = 5 << j;
    }
  }
  
  static final void turnLeft(int j)
  {
    turning = true;
    if (GameCanvas2.fontLoaded)
    {
      pitchSpeed -= j + 1;
    }
    if (pitchSpeed < -5 << j)
    {
      pitchSpeed = (-5 << j);
      return;
    }
    actorZ -= j;
    if (actorZ < 0)
    {
      actorZ += 360;
    }
  }
  
  static final void turnRight(int j)
  {
    turning = true;
    if (GameCanvas2.fontLoaded)
    {
      pitchSpeed += j + 1;
    }
    if (pitchSpeed > 5 << j)
    {
      pitchSpeed = 5 << j;
      return;
    }
    actorZ += j;
    if (actorZ > 359)
    {
      actorZ -= 360;
    }
  }
  
  static final void pitchDown(int j)
  {
    pitching = true;
    pitchAngle -= j + 2;
    if (pitchAngle < -5 << j) {
      pitchAngle = (-5 << j);
    }
  }
  
  static void stepObject(int[] obj)
  {
    int[] norms = planeNormals;
    Vec3[] verts = vertexPool;
    int m = obj[9];
    if (m > 1)
    {
      if (m == 2)
      {
        int red = (obj[11] >> 16 & 0xFF) - 20;
        if (red < 0) {
          red = 0;
        }
        int green = (obj[11] >> 8 & 0xFF) - 20;
        if (green < 0) {
          green = 0;
        }
        obj[11] = (red << 16 | green << 8);
        obj[5] -= 524288;
      }
      obj[5] -= 524288;
      StateBuffer buf = shapes[obj[7]];
      int[] idx = buf.table;
      short[] va = buf.bufferA;
      for (int k = idx.length - 2; k >= 0; k -= 2)
      {
        int j = idx[k];
        int l = idx[(k + 1)];
        long depth = (long)((obj[0] >> 16) - va[l]) * norms[j] + (long)((obj[1] >> 16) - va[(l + 1)]) * norms[(j + 1)] + (long)((obj[2] >> 16) - va[(l + 2)]) * norms[(j + 2)];
        if (depth <= 0L)
        {
          obj[0] = ((int)(obj[0] + (-depth * norms[j] >> 16)));
          obj[1] = ((int)(obj[1] + (-depth * norms[(j + 1)] >> 16)));
          obj[2] = ((int)(obj[2] + (-depth * norms[(j + 2)] >> 16)));
        }
      }
    }
    if ((m <= 1) || (m == -1024))
    {
      if (!loadTransforms(obj)) {
        return;
      }
      updateProjectile(obj, verts);
    }
    if (obj[9] != 1)
    {
      obj[0] += obj[3];
      obj[1] += obj[4];
      obj[2] += obj[5];
      return;
    }
    rotateEntity(obj);
  }
  
  static void resolveCollisions(int[] obj)
  {
    int[] norms = planeNormals;
    StateBuffer buf = shapes[obj[7]];
    int[] idx = buf.table;
    short[] va = buf.bufferA;
    for (int k = idx.length - 2; k >= 0; k -= 2)
    {
      int j = idx[k];
      int l = idx[(k + 1)];
      long depth = (long)((obj[0] >> 16) - va[l]) * norms[j] + (long)((obj[1] >> 16) - va[(l + 1)]) * norms[(j + 1)] + (long)((obj[2] >> 16) - va[(l + 2)]) * norms[(j + 2)];
      if (depth <= 0L)
      {
        obj[0] = ((int)(obj[0] + (-depth * norms[j] >> 16)));
        obj[1] = ((int)(obj[1] + (-depth * norms[(j + 1)] >> 16)));
        obj[2] = ((int)(obj[2] + (-depth * norms[(j + 2)] >> 16)));
      }
    }
  }
  
  static void initBody(GameState body)
  {
    body.posY = 0;
    body.velX = 0;
    body.active = false;
    body.enabled = true;
    body.visible = true;
    body.pendingReset = false;
    body.health = initDelays[body.fill];
    body.mode = 0;
    body.mirror = 0;
    body.frame = 0;
    body.lives = 0;
    body.level = -1;
    body.alive = false;
  }
  
  static final void updateShake()
  {
    if (dirty)
    {
      cursorBob = ((byte)(cursorBob + shakeStep));
      if ((16 <= cursorBob) || (cursorBob <= 0))
      {
        shakeStep = ((byte)-shakeStep);
        cursorBob = ((byte)(cursorBob + (shakeStep << 1)));
      }
      dirty = false;
    }
    else
    {
      if (shakeStep < 0)
      {
        shakeStep = ((byte)-shakeStep);
      }
      if (cursorBob > 0)
      {
        cursorBob = ((byte)(cursorBob - shakeStep));
      }
      if (cursorBob < 0) {
        cursorBob = 0;
      }
    }
    actorPos[2] += (cursorBob << 16);
  }
  
  static void clearSlots()
  {
    for (int i = 1; i < 7; i++)
    {
      tileEnabled[i] = 0;
      cooldowns[i] = 0;
      chargeLevels[i] = 0;
    }
    cameraZ = 0;
  }
  
  // RC4 key schedule
  private void initKeyState(byte[] key)
  {
    for (int i = 0; i < 256; i++) {
      rc4State[i] = ((byte)i);
    }
    int j = 0;
    for (int k = 0; k < 256; k++)
    {
      j = (j + rc4State[k] + key[(k % key.length)]) & 0xFF;
      byte tmp = rc4State[k];
      rc4State[k] = rc4State[j];
      rc4State[j] = tmp;
    }
    rc4I = 0;
    rc4J = 0;
  }
  
  private static final int hashString(String s)
  {
    byte[] bytes = s.getBytes();
    int hash = 147;
    int i;
    try
    {
      for (i = bytes.length; i > 0; i--) {
        hash = hash * 147 ^ bytes[(i - 1)];
      }
      i = hash;
    }
    catch (Exception e)
    {
      i = hash;
    }
    return i;
  }
  
  public static long timeNow()
  {
    return counter < 1 ? 0L : System.currentTimeMillis();
  }
  
  public static InputStream loadResource(Class clazz, String path) {
    if (counter < 1) {
      return null;
    }
    if (clazz != null) {
      return clazz.getResourceAsStream(path);
    }
    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    return "".getClass().getResourceAsStream(path);
  }
  
  private String decodeString(String s) {
    int len = s.length();
    char[] chars = new char[len];
    s.getChars(0, len, chars, 0);
    char g = 0;
    int h = 0;
    for (h = 0; h < chars.length; h++) {
      chars[h] = (char)(chars[h] - 1 ^ g++);
    }
    return new String(chars);
  }
  
  private void rc4Crypt(byte[] in, int in_off, byte[] out, int out_off, int len)
  {
    int i = rc4I;
    int j = rc4J;
    for (int k = 0; k < len; k++)
    {
      i = i + 1 & 0xFF;
      j = j + rc4State[i] & 0xFF;
      byte tmp = rc4State[i];
      rc4State[i] = rc4State[j];
      rc4State[j] = tmp;
      out[(out_off + k)] = ((byte)(in[(in_off + k)] ^ rc4State[(rc4State[i] + rc4State[j] & 0xFF)]));
    }
    rc4I = i;
    rc4J = j;
  }
  
  private final void resetSha1()
  {
    shaH0 = 1732584193;
    shaH1 = -271733879;
    shaH2 = -1732584194;
    shaH3 = 271733878;
    shaH4 = 0;
    shaByteCount = 0L;
    shaBufferLength = 0;
    shaH4 = -1009589776;
    shaBuffer = new byte[64];
    shaWords = new int[80];
  }
  
  private static void writeInt(byte[] buf, int pos, int val)
  {
    buf[pos] = ((byte)(val >>> 24));
    buf[(pos + 1)] = ((byte)(val >>> 16));
    buf[(pos + 2)] = ((byte)(val >>> 8));
    buf[(pos + 3)] = ((byte)val);
  }
  
  // SHA-1 compression of one 64-byte block
  private void processBlock(byte[] input, int offset)
  {
    int[] w = shaWords;
    int t;
    for (int i = 0; i < 16; i++)
    {
      t = input[offset] << 24 | (input[(offset + 1)] & 0xFF) << 16 | (input[(offset + 2)] & 0xFF) << 8 | input[(offset + 3)] & 0xFF;
      w[i] = t;
      offset += 4;
    }
    for (int j = 16; j < 80; j++)
    {
      t = w[(j - 3)] ^ w[(j - 8)] ^ w[(j - 14)] ^ w[(j - 16)];
      w[j] = (t << 1 | t >>> 31);
    }
    t = shaH0;
    int b = shaH1;
    int c = shaH2;
    int d = shaH3;
    int e = shaH4;
    int k;
    for (k = 0; k < 20; k++)
    {
      int T = t << 5 | t >>> 27;
      T += ((b & c | (b ^ 0xFFFFFFFF) & d) + e + w[k] + 1518500249);
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = t;
      t = T;
    }
    for (; k < 40; k++)
    {
      int T = t << 5 | t >>> 27;
      T += ((b ^ c ^ d) + e + w[k] + 1859775393);
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = t;
      t = T;
    }
    for (; k < 60; k++)
    {
      int T = t << 5 | t >>> 27;
      T += ((b & c | b & d | c & d) + e + w[k] + -1894007588);
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = t;
      t = T;
    }
    for (; k < 80; k++)
    {
      int T = t << 5 | t >>> 27;
      T += ((b ^ c ^ d) + e + w[k] + -899497514);
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = t;
      t = T;
    }
    shaH0 += t;
    shaH1 += b;
    shaH2 += c;
    shaH3 += d;
    shaH4 += e;
    shaByteCount += 512L;
  }
  
  private final void finishDigest(byte[] output, int offset)
  {
    byte[] buf = shaBuffer;
    int len = shaBufferLength;
    if (buf != null)
    {
      long bc = shaByteCount + (len << 3);
      
      buf[(len++)] = ((byte)-128);
      if (len > 56)
      {
        while (len < 64) {
          buf[(len++)] = 0;
        }
        processBlock(buf, 0);
        len = 0;
      }
      while (len < 56) {
        buf[(len++)] = 0;
      }
      writeInt(buf, 56, (int)(bc >> 32));
      writeInt(buf, 60, (int)bc);
      processBlock(buf, 0);
      shaBuffer = null;
      shaWords = null;
    }
    writeInt(output, offset, shaH0);
    writeInt(output, offset + 4, shaH1);
    writeInt(output, offset + 8, shaH2);
    writeInt(output, offset + 12, shaH3);
    writeInt(output, offset + 16, shaH4);
  }
  
  private final byte[] digest()
  {
    byte[] d = new byte[20];
    finishDigest(d, 0);
    return d;
  }
  
  private final void updateDigest(byte[] input, int offset, int len)
  {
    if (shaBufferLength > 0)
    {
      int copyLen = 64 - shaBufferLength;
      if (len >= copyLen)
      {
        System.arraycopy(input, offset, shaBuffer, shaBufferLength, copyLen);
        processBlock(shaBuffer, 0);
        shaBufferLength = 0;
        offset += copyLen;
        len -= copyLen;
      }
    }
    while (len >= 64)
    {
      processBlock(input, offset);
      offset += 64;
      len -= 64;
    }
    System.arraycopy(input, offset, shaBuffer, shaBufferLength, len);
    shaBufferLength += len;
  }
  
  public static Displayable getCurrentDisplayable() {
    if (Display.getDisplay(midlet).getCurrent() == null) {
      return null;
    }
    if (counter < 1) {
      return null;
    }
    return Display.getDisplay(midlet).getCurrent();
  }
  
  private void markStarted() {
    counter += 1;
  }
  
  private static int readInt(byte[] buf, int pos) {
    return (buf[pos] & 0xFF) << 24 | (buf[(pos + 1)] & 0xFF) << 16 | (buf[(pos + 2)] & 0xFF) << 8 | buf[(pos + 3)] & 0xFF;
  }
  
  private byte[] decryptData(byte[] key, byte[] encrypted)
  {
    int dataLen = encrypted.length;
    if ((dataLen < 36) || (encrypted[0] != cipherFlag)) {
      throw new IllegalArgumentException();
    }
    resetSha1();
    updateDigest(encrypted, 1, 7);
    updateDigest(key, 0, key.length);
    initKeyState(digest());
    
    byte[] tmp = new byte[dataLen - 8];
    rc4Crypt(encrypted, 8, tmp, 0, dataLen - 8);
    
    resetSha1();
    updateDigest(encrypted, 0, 8);
    updateDigest(tmp, 0, dataLen - 8 - 20);
    byte[] digest = digest();
    for (int i = 0; i < 20; i++) {
      if (digest[i] != tmp[(dataLen - 8 - 20 + i)]) {
        throw new IllegalArgumentException();
      }
    }
    int len = readInt(tmp, 0);
    int magic = readInt(tmp, 4);
    
    byte[] result = new byte[len];
    if (magic == -1) {
      System.arraycopy(tmp, 8, result, 0, dataLen - 8 - 20 - 8);
    } else throw new IllegalArgumentException();
    return result;
  }
  
  private byte[] loadData()
  {
    try
    {
      byte[] key = new byte[16];
      System.arraycopy(decodeString("87b73aad").getBytes(), 0, key, 0, 8);
      System.arraycopy(decodeString("24g;g24c").getBytes(), 0, key, 8, 8);
      return decryptData(key, data);
    }
    catch (Exception e) {}
    return null;
  }
  
  private void loadStrings()
  {
    try
    {
      data = loadData();
      int p = 0;
      for (int i = 0; i < encodedStrings.length; i++)
      {
        encodedStrings[i] = ("" + ((data[p] & 0xFF) << 24 | (data[(p + 1)] & 0xFF) << 16 | (data[(p + 2)] & 0xFF) << 8 | data[(p + 3)] & 0xFF));
        p += 4;
      }
      image = Image.createImage(data, 80, data.length - 80);
      data = null;
      if (image == null) {
        midlet.notifyDestroyed();
      }
    } catch (Exception e) {
      data = null;
      midlet.notifyDestroyed();
    }
  }
  
  private static final void DrawEffect(Graphics g, String str, int x, int y)
  {
    g.setColor(0);
    g.drawString(str, x, y - 1, 20);
    g.drawString(str, x - 1, y, 20);
    g.drawString(str, x + 1, y, 20);
    g.drawString(str, x, y + 1, 20);
    
    g.setColor(16777215);
    g.drawString(str, x, y, 20);
  }
  
  public void startServices()
    throws Exception
  {
    ((NET_Lizard)midlet).setupGame();
    ((NET_Lizard)midlet).restartGame();
  }
  
  public GameCanvas(MIDlet midlet0) {
    elapsedMs = 0L;
    midlet = midlet0;
    loadStrings();
    
    setFullScreenMode(true);
    
    Display.getDisplay(midlet).setCurrent(this);
  }
  
  public void run()
  {
    while (elapsedMs < totalRunMs) {
      if (isShown())
      {
        long start = System.currentTimeMillis();
        updateFrame();
        repaint();
        serviceRepaints();
        int elapsedTime = (int)(System.currentTimeMillis() - start);
        if (elapsedTime < frameDelayMs) {
          try
          {
            Thread.sleep(frameDelayMs - elapsedTime);
          } catch (Exception e) {}
          elapsedMs += frameDelayMs;
        } else {
          elapsedMs += frameDelayMs;
        }
      }
    }
    markStarted();
    try
    {
      startServices();
    } catch (Exception ex) {}
  }
  
  private void updateFrame()
  {
  }
  
  public void start2()
  {
    new Thread(this).start();
  }
  
  public void paint(Graphics g)
  {
    if (counter >= 1) {
      return;
    }
    
    if (stringsDecoded < 20)
    {
      encodedStrings[stringsDecoded] = decodeString(encodedStrings[stringsDecoded]);
      stringsDecoded += 1;
    }
    
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(16777215);
    if (image != null)
    {
      g.drawImage(image, getWidth() / 2, getHeight() / 2, 3);
    }
  }
  
  public static boolean verifyChecksumFifteen()
  {
    long checksum = hashString(encodedStrings[15]) - elapsedMs;
    boolean result = checksumFifteen != checksum;
    return result;
  }
  
  public static boolean verifyChecksumNine()
  {
    long checksum = hashString(encodedStrings[9]) - elapsedMs;
    boolean result = checksumNine != checksum;
    return result;
  }
  
  public static boolean verifyChecksumThirteen()
  {
    long checksum = hashString(encodedStrings[13]) - elapsedMs;
    boolean result = checksumThirteen != checksum;
    return result;
  }
}
