/*
 * A full-screen canvas that paints nothing and reports a fixed 176 by 220 size. Its static helper
 * fills a rectangle with a translucent colour by drawing one reused ARGB row through drawRGB, or
 * with an opaque fillRect when that can't be done.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class AlphaCanvas
  extends Canvas
{
  public AlphaCanvas()
    {
    setFullScreenMode (true);
    }
  
  /**
   * Reports 176 whatever the real screen width is, just as getHeight reports 220.
   */
  public int getWidth()
    {
    return 176;
    }
  
  public int getHeight()
    {
    return 220;
    }
  
  public void paint (Graphics g)
    {
    }
  
  /**
   * One row of identical ARGB pixels shared by every fillAlphaRect call; it never shrinks and is
   * refilled only when the colour changes.
   */
  static int[] pixelBuffer;

  static final void fillAlphaRect (Graphics g, int x0, int y0, int width, int height, int rgb, int alpha)
    {
    int tx = g.getTranslateX();
    int ty = g.getTranslateY();
    
    // Drawing happens at the origin with the translation folded into x0 and y0, and the caller's
    // translation is put back at the end.
    g.translate (-tx, -ty);
    x0 += tx;
    y0 += ty;
    
    // The row is at least 352 pixels, at least width, and never shorter than the existing buffer;
    // e.g. width 400 over a 352 buffer reallocates to 400.
    int bufferLength = 352;
    if (bufferLength < width)
      bufferLength = width;
    if (pixelBuffer != null)
      if (bufferLength < pixelBuffer.length)
        bufferLength = pixelBuffer.length;

    boolean doManuallyFill = true;
    try
      {
      // Alpha goes in the top byte, e.g. alpha 0x80 with rgb 0x00FF00 gives 0x8000FF00.
      int pixel = (alpha << 24) + rgb;
      if (Display.getDisplay(NET_Lizard.app).numAlphaLevels() > 2)
        {
        if ((pixelBuffer == null) || (pixelBuffer.length != bufferLength) || (pixelBuffer[0] != pixel))
          {
          if ((pixelBuffer == null) || (pixelBuffer.length != bufferLength))
            {
            if (pixelBuffer != null)
              pixelBuffer = null;

            pixelBuffer = new int[bufferLength];
            }
          
          int[] buffer = pixelBuffer;
          for (int i = 0; i < buffer.length; ++i)
            buffer[i] = pixel;
          }
        
        // A scan length of 0 makes each of the height rows read the same pixels from offset 0, so
        // one row covers the whole rectangle.
        g.drawRGB (pixelBuffer, 0, 0, x0, y0, width, height, true);
        
        doManuallyFill = false;
        }
      }
    catch (Exception e)
      {
      }
    
    // Reached when the display has two or fewer alpha levels or drawRGB threw; alpha is ignored
    // here and the previous colour is restored.
    if (doManuallyFill)
      {
      try
        {
        int originalColour = g.getColor();

        g.setColor (rgb);
        g.fillRect (x0, y0, width, height);

        g.setColor (originalColour);
        }
      catch (Exception convertEx)
        {
        }
      }
    
    g.translate (tx, ty);
    }
  
  static final int identity (int value) {return value;}
}
