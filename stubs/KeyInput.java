// Stand-in for the outside full-screen overlay service (phone maker's / operator's ad or games-portal SDK), which does not ship with the game.
import javax.microedition.lcdui.Graphics;

// The game hooks the service into its canvas like CodeEntryScreen: it may take over the keys and the
// screen, ask to quit at start, interrupt the menus and open from main-menu item t4. Here it never does.
public final class KeyInput {

    static void initKeys(GameCanvas2 canvas, BitmapFont font) {
    }

    // Whether the service is on: it is not.
    static boolean readFlag(boolean flag) {
        return false;
    }

    static boolean checkExit() {
        return false;
    }

    static boolean pollKeys(boolean allowed) {
        return false;
    }

    static boolean needsRedraw() {
        return false;
    }

    static boolean holdRepeat() {
        return false;
    }

    static boolean consumeKey(int key) {
        return false;
    }

    static boolean releaseInput(int key) {
        return false;
    }

    static boolean paintOverlay(Graphics graphics) {
        return false;
    }

    static void clearKeys() {
    }
}
