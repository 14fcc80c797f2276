/*
 * Runs the MIDlet three times over record storage kept on file, with user.home pointed at a fresh
 * temporary directory. The first start answers the sound question, flips options and exits. The
 * second checks that the changes came back, then resets. The third comes after no Exit and checks
 * that the reset value was read. startAgain and exitGame wrap the start-to-menu and exit-and-wait
 * steps used between runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Sound question, options, exit and reset, with the settings kept in record store "clone" between starts.
public class SavedSettingsTest {

    private static void startAgain() throws Exception {
        Emulator.start(Emulator.JAR, "--rms", "file");
        Emulator.toMainMenu();
    }

    private static void exitGame() throws Exception {
        Emulator.choose(10);
        assertTrue(Emulator.waitFor("MenuView", "screen", 8, 2000));
        Emulator.choose(1);
        // Polls at most 40 times, 100 ms apart (about 4 s), for the MIDlet context to vanish
        // before asserting it is gone.
        for (int i = 0; i < 40 && MIDletBridge.getMIDletContext(Emulator.midlet) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(MIDletBridge.getMIDletContext(Emulator.midlet));
    }

    @Test
    public void optionsOutliveExitAndResetClearsThem() throws Exception {
        // A new temporary home keeps stored records from earlier runs out of this test.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Emulator.start(Emulator.JAR, "--rms", "file");
        for (int i = 0; i < 60 && !(Boolean) Emulator.get("MenuView", "menuShown"); i++) {
            Emulator.press('5');
            Thread.sleep(350);
        }
        Emulator.choose(1);
        assertTrue(Emulator.waitFor("MenuView", "screen", 1, 6000));
        assertEquals(60, Emulator.num("SoundManager", "volumeLevel"));

        Emulator.choose(7);
        assertTrue(Emulator.waitFor("MenuView", "screen", 3, 2000));
        // Both starting values are read first, so the later checks compare against their negation
        // whatever the defaults are.
        boolean vibration = (Boolean) Emulator.get("GameCanvas2", "vibrationOn");
        boolean detail = (Boolean) Emulator.get("GameCanvas2", "highDetail");
        Emulator.choose(17);
        Emulator.choose(44);
        Emulator.choose(41);
        Emulator.choose(41);
        assertEquals(!vibration, Emulator.get("GameCanvas2", "vibrationOn"));
        assertEquals(2, Emulator.num("GameCanvas2", "sensitivity"));
        Emulator.choose(23);
        assertTrue(Emulator.waitFor("MenuView", "screen", 1, 2000));
        exitGame();

        startAgain();
        assertEquals(!vibration, Emulator.get("GameCanvas2", "vibrationOn"));
        assertEquals(!detail, Emulator.get("GameCanvas2", "highDetail"));
        assertEquals(2, Emulator.num("GameCanvas2", "sensitivity"));
        Emulator.choose(7);
        Emulator.choose(42);
        assertTrue(Emulator.waitFor("MenuView", "screen", 9, 2000));
        Emulator.choose(1);
        assertTrue(Emulator.waitFor("MenuView", "screen", 16, 2000));

        // the phone switched off without Exit: the next start reads what Reset left in the store
        startAgain();
        // A sensitivity of 0 here shows the store was read after Reset rather than still holding
        // the 2 set earlier.
        assertEquals(0, Emulator.num("GameCanvas2", "sensitivity"));
    }
}
