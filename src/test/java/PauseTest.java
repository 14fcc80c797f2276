import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

// The pause menu in play: # pauses (the world stands still) and Continue resumes where it stopped; the phone
// pausing the MIDlet and starting it again brings the game back paused; Quit to menu returns to the main menu.
public class PauseTest {

    /**
     * Positions are 16.16 fixed point, as the other tests shift them by 16, so 65536 below is one
     * map unit.
     */
    @Test
    public void pauseResumeAndQuitToMenu() throws Exception {
        Emulator.start(Emulator.JAR);
        Emulator.toMainMenu();
        Emulator.newGame();
        Emulator.hold('2', 300);
        Thread.sleep(2000);
        // # opens screen 2 with the menu over a frozen world.
        Emulator.press('#');
        assertEquals(2, Emulator.num("MenuView", "screen"));
        assertTrue((Boolean) Emulator.get("MenuView", "menuShown"));
        int x = Emulator.player("x"), y = Emulator.player("y"), yaw = Emulator.num("GameCanvas", "cameraYaw");
        // Walking while paused must leave the player where it stood.
        Emulator.hold('2', 500);
        assertEquals(x, Emulator.player("x"));
        Emulator.choose(3);
        assertTrue(Emulator.waitFor("MenuView", "menuShown", Boolean.FALSE, 2000));
        // Resuming may move the player less than one map unit in all, and must not turn the
        // camera.
        assertTrue(Math.abs(x - Emulator.player("x")) + Math.abs(y - Emulator.player("y")) < 65536);
        assertEquals(yaw, Emulator.num("GameCanvas", "cameraYaw"));
        Emulator.hold('2', 300);
        // The walking keys work again after Continue.
        assertTrue(Emulator.player("x") != x);

        // MicroEmulator's own lifecycle calls, as a phone makes them when it interrupts and
        // resumes the MIDlet.
        MIDletAccess access = MIDletBridge.getMIDletContext(Emulator.midlet).getMIDletAccess();
        access.pauseApp();
        access.startApp();
        assertTrue(Emulator.waitFor("MenuView", "menuShown", Boolean.TRUE, 2000));
        Emulator.choose(3);
        assertTrue(Emulator.waitFor("MenuView", "menuShown", Boolean.FALSE, 2000));
        x = Emulator.player("x");
        Emulator.hold('2', 300);
        assertTrue(Emulator.player("x") != x);

        Emulator.press('#');
        Emulator.choose(25);
        Emulator.choose(1);
        // Screen 1 is the main menu.
        assertTrue(Emulator.waitFor("MenuView", "screen", 1, 3000));
    }
}
