import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Sound through SoundManager and MicroEmulator's MIDI players: 'sound off' starts nothing; 'sound on' starts
// the menu theme (track 11, /mm.mid); Options > Sound (key 4: -10%) sets the playing player's volume; a shot
// with the pistol starts its track (1, /1.mid) at that volume; switching vibration on vibrates once; Exit
// closes the players.
public class SoundTest {
    /**
     * These match Player.STARTED and Player.CLOSED; Player is loaded by the emulator's class
     * loader, so its constants are not linked here.
     */
    static final int STARTED = 400, CLOSED = 0;

    @Test
    public void soundOffThenSoundOn() throws Exception {
        Emulator.start(Emulator.JAR);
        answerSoundQuestion(0);
        assertTrue(Emulator.waitFor("MenuView", "screen", 1, 5000));
        assertFalse((Boolean) Emulator.get("GameCanvas2", "soundOn"));
        // With sound off no players are created at all.
        assertNull(Emulator.get("SoundManager", "players"));
        assertTrue(emulatorPlayers().isEmpty());
        exit();

        Emulator.start(Emulator.JAR);
        answerSoundQuestion(1);
        assertTrue(Emulator.waitFor("MenuView", "screen", 1, 10000));
        assertTrue(Emulator.waitFor("SoundManager", "currentTrack", 11, 2000));
        Object theme = players()[11];
        assertEquals("javax.microedition.media.MidiAudioPlayer", theme.getClass().getName());
        assertEquals(STARTED, state(theme));
        assertTrue(emulatorPlayers().contains(theme));

        // The spy must be in place before the volume changes, or the new level is missed.
        int[] themeVolume = spyVolume(11);
        Emulator.choose(7);                       // Options: "Sound 60%" is the first item
        Emulator.press('4');
        assertEquals(50, Emulator.num("SoundManager", "volumeLevel"));
        assertEquals(50, themeVolume[0]);
        long vibrated = (Long) Emulator.get("SoundManager", "nextVibrateTime");
        Emulator.choose(17);                      // Vibration: On -> Off, nothing
        assertEquals(vibrated, Emulator.get("SoundManager", "nextVibrateTime"));
        Emulator.choose(17);                      // Off -> On: SoundManager.vibrateAlert()
        assertTrue((Long) Emulator.get("SoundManager", "nextVibrateTime") > vibrated);

        Emulator.press(-7);
        Emulator.waitFor("MenuView", "screen", 1, 2000);
        Emulator.newGame();
        Emulator.hold('2', 900);                  // picks up the pistol
        assertEquals(1, Emulator.num("GameCanvas", "currentWeapon"));
        // The real player is kept before spyVolume puts a proxy in its slot, so state() asks the
        // real one.
        Object shot = players()[1];
        int[] shotVolume = spyVolume(1);
        Emulator.hold('5', 300);
        assertTrue(Emulator.waitFor("SoundManager", "currentTrack", 1, 2000));
        assertEquals(STARTED, state(shot));
        assertEquals(50, shotVolume[0]);

        Emulator.press('#');
        exit();
        assertNull(players());                    // SoundManager.shutdown
        // The slots held proxies, which forward close to the real players, so CLOSED shows
        // shutdown reached them.
        assertEquals(CLOSED, state(theme));
        assertEquals(CLOSED, state(shot));
    }

    // presses 5 through the splash and title up to the sound question, then answers it with t0 (off) or t1 (on)
    static void answerSoundQuestion(int textIndex) throws Exception {
        // Up to 60 presses of 5, 350 ms apart; titleIndex 15 is the sound question.
        for (int i = 0; i < 60 && Emulator.num("MenuView", "titleIndex") != 15; i++) {
            Emulator.press('5');
            Thread.sleep(350);
        }
        Emulator.choose(textIndex);
    }

    // Exit (t10), Yes (t1); waits for the MIDlet to be gone
    static void exit() throws Exception {
        Emulator.choose(10);
        Emulator.choose(1);
        for (int i = 0; i < 40 && MIDletBridge.getMIDletContext(Emulator.midlet) != null; i++) {
            Thread.sleep(100);
        }
    }

    static Object[] players() throws Exception {
        return (Object[]) Emulator.get("SoundManager", "players");
    }

    static List<?> emulatorPlayers() throws Exception {
        // MicroEmulator's private static list of players its MIDlets opened, read by reflection.
        Field f = MIDletBridge.class.getDeclaredField("players");
        f.setAccessible(true);
        return (List<?>) f.get(null);
    }

    static int state(Object player) throws Exception {
        // Called by reflection because Player comes from the emulator's class loader.
        return (Integer) Emulator.type("javax.microedition.media.Player").getMethod("getState").invoke(player);
    }

    // MicroEmulator's VolumeControl keeps no level (setLevel does nothing, getLevel is 0), so the player in
    // SoundManager.players[track] is wrapped: the level SoundManager sets on its VolumeControl lands in [0]
    static int[] spyVolume(int track) throws Exception {
        // Stays -1 until setLevel is called, so reading 50 proves the game set it.
        final int[] level = {-1};
        final Object player = players()[track];
        final Class<?> control = Emulator.type("javax.microedition.media.control.VolumeControl");
        // Both proxies are built in the loader of the game's media classes, so the game sees its
        // own interfaces.
        final ClassLoader loader = control.getClassLoader();
        final Object volume = Proxy.newProxyInstance(loader, new Class<?>[] {control}, new InvocationHandler() {
            public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) {
                if (m.getName().equals("setLevel")) {
                    level[0] = (Integer) a[0];
                }
                // setLevel answers with the level it set; boolean methods answer false, and void
                // ones null.
                return m.getName().equals("getLevel") || m.getName().equals("setLevel") ? (Object) level[0]
                        : m.getReturnType() == boolean.class ? (Object) false : null;
            }
        });
        // players() gives SoundManager's own array, so this store makes the game use the proxy
        // from now on.
        players()[track] = Proxy.newProxyInstance(loader,
                new Class<?>[] {Emulator.type("javax.microedition.media.Player")}, new InvocationHandler() {
                    public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) throws Throwable {
                        if (m.getName().equals("getControl") && "VolumeControl".equals(a[0])) {
                            return volume;
                        }
                        try {
                            // Every other call goes to the real player; the unwrapped cause
                            // reaches the game as the player's own exception.
                            return m.invoke(player, a);
                        } catch (java.lang.reflect.InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
        return level;
    }
}
