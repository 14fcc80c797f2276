import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.intel.bluetooth.emu.EmuServer;

// Two games over BlueCove's Bluetooth emulator, each in a JVM of its own (EmulatorProcess) as its own emulated
// device, meeting in the emulator's service that this JVM runs. One hosts (t50 -> t51), the other joins
// (t50 -> t52, search, fire): the joiner gets the host's stage, frames carry each player to the other side, the
// host's restart restarts both, the host quitting sends the joiner back to the menu, and after joining again
// the joiner's game ending (its JVM exits) sends the host back to the menu.
public class BluetoothTest {

    // one game, driven through the stdin and stdout of its EmulatorProcess
    static final class Game {
        final Process process;
        final Writer in;
        final BufferedReader out;

        /**
         * Same classpath and JVM, headless, on BlueCove's emulator stack at this port. Each game's
         * stderr goes to its own log.
         */
        Game(String name, int port) throws Exception {
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
                    "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryPort=" + port, "EmulatorProcess")
                    .redirectError(new File("target/BluetoothTest-" + name + ".log")).start();
            in = new OutputStreamWriter(process.getOutputStream());
            out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        }

        /**
         * One line out, one line back. A null reply means the game's JVM ended, so the command is
         * thrown in an EOFException.
         */
        String call(String line) throws Exception {
            in.write(line + "\n");
            in.flush();
            String reply = out.readLine();
            if (reply == null) {
                throw new EOFException(line);
            }
            return reply;
        }

        String get(String cls, String field) throws Exception {
            return call("get " + cls + " " + field);
        }

        int num(String cls, String field) throws Exception {
            return Integer.parseInt(call("num " + cls + " " + field));
        }

        int actor(int k, String field) throws Exception {
            return Integer.parseInt(call("actor " + k + " " + field));
        }

        // the other player is the last actor
        int peer(String field) throws Exception {
            return actor(num("GameCanvas", "actorCount") - 1, field);
        }

        boolean waitFor(String cls, String field, String value, long ms) throws Exception {
            // Polls every 100 ms and returns false at the deadline; callers assert on the result.
            for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(100)) {
                if (get(cls, field).equals(value)) {
                    return true;
                }
            }
            return false;
        }

        void press(char key) throws Exception {
            call("press " + (int) key);
        }

        void hold(char key, long ms) throws Exception {
            call("hold " + (int) key + " " + ms);
        }

        void choose(int text) throws Exception {
            call("choose " + text);
        }
    }

    Game host, joiner;

    @After
    public void stopGames() {
        for (Game g : new Game[] {host, joiner}) {
            if (g != null) {
                // Forcible, so a stuck game JVM cannot outlive the test.
                g.process.destroyForcibly();
            }
        }
    }

    // the other game shows this one's player where it is (whole units) and facing its way
    private static void assertSeen(Game game, Game other) throws Exception {
        String mine = "", seen = null;
        // Up to 30 tries 100 ms apart (about 3 s) for frames to carry the state across. Positions
        // are compared in whole units (>> 16).
        for (int i = 0; i < 30 && !mine.equals(seen); i++) {
            Thread.sleep(100);
            mine = Arrays.toString(new int[] {game.actor(0, "x") >> 16, game.actor(0, "y") >> 16,
                    game.num("GameCanvas", "cameraYaw")});
            seen = Arrays.toString(new int[] {other.peer("x") >> 16, other.peer("y") >> 16, other.peer("yaw")});
        }
        assertEquals(mine, seen);
    }

    // Host, then Join: search, and fire to join once the host is found
    private void hostAndJoin() throws Exception {
        host.choose(50);
        host.choose(51);
        assertEquals("true", host.get("BluetoothLink", "serverMode"));
        joiner.choose(50);
        joiner.choose(52);
        assertEquals(22, joiner.num("MenuView", "screen"));
        // The search takes about 2 s, per deviceInquiryDuration in the properties file.
        assertTrue("search ends", joiner.waitFor("BluetoothLink", "running", "false", 20000));
        assertNotEquals("the host is found", "null", joiner.get("BluetoothLink", "connectionUrl"));
        // The joiner starts from level 0; both sides are then expected at level 1.
        joiner.call("set GameCanvas2 currentLevel 0");
        joiner.press('5');
        assertTrue(host.waitFor("GameCanvas2", "handshakeDone", "true", 20000));
        assertTrue(joiner.waitFor("GameCanvas2", "handshakeDone", "true", 20000));
    }

    @Test(timeout = 240000)
    public void hostAndJoinPlayTogether() throws Exception {
        int port;
        // Port 0 asks the system for a free port, which is closed again for the emulator to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File properties = File.createTempFile("bluecove", ".properties");
        properties.deleteOnExit();
        try (Writer w = new FileWriter(properties)) {
            w.write("deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n");
        }
        // Set in this JVM before its emulator service starts.
        System.setProperty("bluecove.emulator.properties", properties.getPath());
        EmuServer.main(new String[] {"--port", "" + port});
        host = new Game("host", port);
        joiner = new Game("joiner", port);
        host.call("toMainMenu");
        joiner.call("toMainMenu");

        // the host's first frame carries its stage, which the joiner loads
        hostAndJoin();
        assertEquals(1, host.num("GameCanvas2", "currentLevel"));
        assertEquals(1, joiner.num("GameCanvas2", "currentLevel"));
        assertEquals("false", joiner.get("MenuView", "menuShown"));
        assertEquals(host.num("GameCanvas", "actorCount"), joiner.num("GameCanvas", "actorCount"));
        int startX = joiner.actor(0, "x");
        assertEquals(startX, host.actor(0, "x"));

        // the joiner walks and turns: the host sees it, also while the turret of room B aims at it
        joiner.hold('2', 800);
        joiner.hold('4', 300);
        // 100 << 16 is 100 whole units.
        assertTrue(joiner.actor(0, "x") - startX > 100 << 16);
        Thread.sleep(2000);
        assertSeen(joiner, host);

        // the host walks back and turns: the joiner sees it
        host.hold('8', 800);
        host.hold('6', 300);
        assertTrue(startX - host.actor(0, "x") > 100 << 16);
        assertSeen(host, joiner);

        // the host restarts the level (pause, t24): both players are back at the start, and play goes on
        host.press('#');
        host.choose(24);
        String start = "" + startX;
        // Raw replies are compared because a reply is not a number while a level loads.
        for (int i = 0; i < 100 && !(joiner.call("actor 0 x").equals(start) && host.call("actor 0 x").equals(start)); i++) {
            Thread.sleep(100); // (while a level loads its actors are null)
        }
        assertEquals(startX, joiner.actor(0, "x"));
        assertEquals(startX, host.actor(0, "x"));
        joiner.hold('2', 500);
        assertTrue(joiner.actor(0, "x") != startX);
        assertSeen(joiner, host);

        // the host quits to the menu (pause, t25, yes): the link closes and the joiner goes back to the menu
        host.press('#');
        host.choose(25);
        host.choose(1);
        assertTrue(host.waitFor("MenuView", "screen", "1", 5000));
        assertTrue(joiner.waitFor("MenuView", "screen", "1", 10000));
        assertEquals("false", joiner.get("GameCanvas", "multiplayer"));

        // they meet again; then the joiner's JVM exits (its device leaves the emulator): the host goes back to
        // the menu
        hostAndJoin();
        joiner.process.destroy();
        assertTrue(host.waitFor("MenuView", "screen", "1", 10000));
        assertEquals("false", host.get("GameCanvas", "multiplayer"));
    }
}
