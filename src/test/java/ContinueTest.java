import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Level 1 walked through its door to the exit: the next level loads, and the stage saved there is the one
// Continue loads at the next start.
public class ContinueTest {

    @Test
    public void continueLoadsTheSavedStage() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Emulator.start(Emulator.JAR, "--rms", "file");
        Emulator.toMainMenu();
        Emulator.newGame();
        // through room B into C, the exit room
        for (int i = 0; i < 20 && Emulator.player("bonus") == 0; i++) {
            Emulator.hold('2', 300);
        }
        Emulator.face(180);
        byte door = ((byte[]) Emulator.get("GameCanvas", "hitFlags"))[2];
        boolean opened = false;
        for (int i = 0; i < 30 && Emulator.num("GameCanvas2", "stage") == 1; i++) {
            Emulator.hold('2', 300);
            opened |= Emulator.num("GameCanvas2", "stage") == 1 && ((byte[]) Emulator.get("GameCanvas", "hitFlags"))[2] != door;
        }
        assertTrue("the door between B and C opened", opened);
        assertTrue(Emulator.waitFor("MenuView", "progress", 100, 20000));
        assertEquals(2, Emulator.num("GameCanvas2", "stage"));
        Emulator.press('5');
        Emulator.waitFor("MenuView", "pending", Boolean.FALSE, 5000);

        Emulator.press('#');
        assertTrue(Emulator.waitFor("MenuView", "screen", 2, 2000));
        Emulator.choose(10);
        Emulator.choose(1);
        for (int i = 0; i < 40 && MIDletBridge.getMIDletContext(Emulator.midlet) != null; i++) {
            Thread.sleep(100);
        }

        Emulator.start(Emulator.JAR, "--rms", "file");
        Emulator.toMainMenu();
        Emulator.choose(3);
        assertTrue(Emulator.waitFor("MenuView", "progress", 100, 20000));
        assertEquals(2, Emulator.num("GameCanvas2", "stage"));
        Emulator.press('5');
        assertTrue(Emulator.waitFor("MenuView", "pending", Boolean.FALSE, 5000));
    }
}
