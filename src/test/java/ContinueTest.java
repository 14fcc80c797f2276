import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Level 2 walked to its exit: the next level loads, and the stage saved there, with the weapon in hand, is the
// one Continue loads at the next start.
public class ContinueTest {

    @Test
    public void continueLoadsTheSavedStage() throws Exception {
        // A fresh user.home lets the file record store start with nothing in it, so Continue can
        // only load what this run saves.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Emulator.start(Emulator.JAR, "--rms", "file");
        Emulator.toMainMenu();
        // level 2 (no soldier) from Level select, which the About screen's code #2225 unlocks
        Emulator.enterCode("#2225");
        Emulator.choose(6);
        Emulator.waitFor("MenuView", "screen", 4, 3000);
        // Level n is listed as text t30+n, so t32 is level 2, as in Emulator.selectLevel.
        Emulator.choose(32);
        assertTrue(Emulator.waitFor("MenuView", "progress", 100, 20000));
        assertEquals(2, Emulator.num("GameCanvas2", "currentLevel"));
        Emulator.press('5');
        Emulator.waitFor("MenuView", "menuShown", Boolean.FALSE, 5000);
        // weapon 2 picked up in A; through room B and the door room north into C, the exit room
        Emulator.walkTo(600, 250);
        assertTrue(Emulator.waitFor("GameCanvas", "currentWeapon", 2, 3000));
        Emulator.walkTo(1500, 700);
        Emulator.face(180);
        // The player faces heading 180 and steps forward 300 ms at a time, up to 30 times, until
        // the level counter leaves 2.
        for (int i = 0; i < 30 && Emulator.num("GameCanvas2", "currentLevel") == 2; i++) {
            Emulator.hold('2', 300);
        }
        assertTrue(Emulator.waitFor("MenuView", "progress", 100, 20000));
        assertEquals(3, Emulator.num("GameCanvas2", "currentLevel"));
        Emulator.press('5');
        Emulator.waitFor("MenuView", "menuShown", Boolean.FALSE, 5000);
        int weapon = Emulator.num("GameCanvas", "currentWeapon");
        // A weapon above 1 shows the weapon 2 pickup survived the change of level, so Continue has
        // something to prove.
        assertTrue(weapon > 1);

        // '#' opens the in-game menu (screen 2). The next two choices end the MIDlet, and the loop
        // waits up to 4 s for its context to go, so the second start finds a new MIDlet.
        Emulator.press('#');
        assertTrue(Emulator.waitFor("MenuView", "screen", 2, 2000));
        Emulator.choose(10);
        Emulator.choose(1);
        for (int i = 0; i < 40 && MIDletBridge.getMIDletContext(Emulator.midlet) != null; i++) {
            Thread.sleep(100);
        }

        Emulator.start(Emulator.JAR, "--rms", "file");
        Emulator.toMainMenu();
        // t3 must load the saved level 3 with the same weapon in hand.
        Emulator.choose(3);
        assertTrue(Emulator.waitFor("MenuView", "progress", 100, 20000));
        assertEquals(3, Emulator.num("GameCanvas2", "currentLevel"));
        assertEquals(weapon, Emulator.num("GameCanvas", "currentWeapon"));
        Emulator.press('5');
        assertTrue(Emulator.waitFor("MenuView", "menuShown", Boolean.FALSE, 5000));
    }
}
