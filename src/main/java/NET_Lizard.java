/*
 * The first startApp call launches a GameCanvas, and later calls resume the shared static
 * GameCanvas2; initGame records this MIDlet and builds the resource holder and game, and shutdown
 * tears them down.
 */
import javax.microedition.midlet.MIDlet;

public final class NET_Lizard extends MIDlet {
    public static int startCount = 0;
    static NET_Lizard app = null;
    static GameCanvas2 game;
    public void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
    
    public void pauseApp()
    {
        notifyPaused();
    }
    
    public static void shutdown()
    {
        ResourceUtil.releaseInstance();
        // app is cleared last because the preceding calls go through it.
        app.destroyApp(true);
        app.notifyDestroyed();
        app = null;
    }
    
    public void startApp()
    {
        // A nonzero count means a resume, which needs game already set by initGame.
        if (startCount == 0) {
            new GameCanvas(this).start2();
            startCount++;
        } else {
            resumeGame();
        }
    }
    
    public void initGame()
    {
        app = this;
        ResourceUtil.createInstance();
        game = new GameCanvas2();
    }
    
    public void resumeGame()
    {
        game.resume();
    }
    
    public void setupGame()
    {
        initGame();
    }
    
    public void restartGame()
    {
        resumeGame();
    }
}
