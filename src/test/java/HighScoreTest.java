import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

// High scores (main menu t68, screen 30) against the stand-in server: a name typed on CodeEntryScreen's letter
// grid is sent with the score and comes back highlighted in the table; t69 lists the levels' own scores; with
// the server stopped the screen shows its error text.
public class HighScoreTest {

    private static Object screen() throws Exception {
        // The fields read below belong to the screen's static instance.
        return Emulator.get("CodeEntryScreen", "instance");
    }

    private static Object field(String name) throws Exception {
        Field f = Emulator.type("CodeEntryScreen").getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen());
    }

    private static int num(String name) throws Exception {
        return ((Number) field(name)).intValue();
    }

    // waits for the screen to show its list (the table or a message)
    private static String[] list() throws Exception {
        // Waits up to 5 s for listMode.
        for (int i = 0; i < 100 && !(Boolean) field("listMode"); i++) {
            Thread.sleep(50);
        }
        return (String[]) field("lines");
    }

    // moves the grid's cursor onto each letter and types it
    private static void type(String name) throws Exception {
        // keyChars fills the grid row by row, so letter i sits at column i % gridCols and row i /
        // gridCols. With 6 columns, index 8 is row 1, column 2. Only '6' and '8' are pressed, so
        // every letter must be in keyChars and the cursor must wrap round.
        String letters = new String((char[]) field("keyChars"));
        for (char c : name.toCharArray()) {
            int i = letters.indexOf(c);
            while (num("cursorCol") != i % num("gridCols")) {
                Emulator.press('6');
            }
            while (num("cursorRow") != i / num("gridCols")) {
                Emulator.press('8');
            }
            Emulator.press('5');
        }
    }

    private static void leave() throws Exception {
        Emulator.press('5');
        assertTrue(Emulator.waitFor("CodeEntryScreen", "running", Boolean.FALSE, 3000));
    }

    @Test
    public void aTypedNameIsSentAndComesBackHighlighted() throws Exception {
        HighScoreServer server = new HighScoreServer();
        server.start();
        try {
            Emulator.start(Emulator.JAR);
            Emulator.toMainMenu();
            // another player sent before, through the screen's own request
            Method send = Emulator.type("CodeEntryScreen").getDeclaredMethod("fetchRemoteText", String.class,
                    boolean.class, int.class);
            send.setAccessible(true);
            // This puts ZED at 999 into the table before BOB is sent. A reply starts with "TOP/",
            // and an empty name gets "ERROR NAME".
            assertTrue(((String) send.invoke(screen(), "ZED", true, 999)).startsWith("TOP/"));
            assertEquals("ERROR NAME", send.invoke(screen(), "", true, 0));

            // The first choice opens screen 30, and the second fires t68 on that screen.
            Emulator.choose(68);
            assertTrue(Emulator.waitFor("MenuView", "screen", 30, 2000));
            Emulator.choose(68);
            assertTrue(Emulator.waitFor("CodeEntryScreen", "running", Boolean.TRUE, 3000));
            assertEquals(Boolean.TRUE, field("kbActive"));
            // an empty name is not sent
            Emulator.press('#');
            assertEquals(Boolean.TRUE, field("kbActive"));
            assertEquals("", Emulator.get("CodeEntryScreen", "inputText"));

            // level scores: the sum of the first ten is sent
            short[] scores = (short[]) Emulator.get("GameCanvas2", "levelScores");
            // This is the game's own array, so the writes change what is sent. Only indices 0..9
            // are summed, 1200 + 300 = 1500, which leaves out index 10's 5000.
            scores[0] = 1200;
            scores[2] = 300;
            scores[10] = 5000;
            int sum = 0;
            for (int i = 0; i < 10; i++) {
                sum += scores[i];
            }
            assertEquals(1500, sum);
            type("BOB");
            assertEquals("BOB", Emulator.get("CodeEntryScreen", "inputText"));
            Emulator.press('#');
            String[] lines = list();
            int[] marked = (int[]) field("markedLines");
            assertEquals(8, num("state"));
            // markedLines[0] is the name line and markedLines[1] the player's row, ranked above
            // ZED's 999.
            assertEquals("BOB", lines[marked[0]]);
            assertEquals("1. BOB *1500", lines[marked[1]]);
            assertEquals("2. ZED *999", lines[marked[1] + 1]);
            leave();

            // t69: the local table, one line a level with its score
            Emulator.choose(69);
            lines = list();
            assertEquals(Emulator.text(31) + " * 1200", lines[5]);
            leave();

            // the name is kept: t68 asks for the table again at once, and with the server stopped shows the error text
            server.stop();
            Emulator.choose(68);
            lines = list();
            assertEquals(9, num("state"));
            assertTrue(String.join(" ", lines).contains(((String[][]) Emulator.get("CodeEntryScreen", "stringTable"))[5][0]));
            leave();
        } finally {
            // Stop also runs on the normal path after the stop above, so it is called twice.
            server.stop();
        }
    }
}
