import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

// The start job: the built jar runs in MicroEmulator from the splash through the intro, the title and the
// sound question to the main menu.
public class StartTest {

    @Test
    public void playerReachesTheMainMenu() throws Exception {
        Emulator.start(Emulator.JAR);
        // Up to 60 presses of 5, 350 ms apart, ~21 s.
        for (int i = 0; i < 60 && Emulator.num("MenuView", "screen") != 1; i++) {
            Emulator.press('5');
            Thread.sleep(350);
        }
        assertEquals(1, Emulator.num("MenuView", "screen"));
        // Items are compared with the game's own texts, so the test holds for any language.
        String[] texts = (String[]) Emulator.get("GameCanvas2", "texts");
        List<String> items = Arrays.asList((String[]) Emulator.get("MenuView", "items"));
        assertTrue(items.toString(), items.contains(texts[2]));
        assertTrue(items.contains(texts[7]));
        assertTrue(items.contains(texts[10]));
        int cursor = Emulator.num("MenuView", "cursor");
        // Key code -2 moves the cursor one row down.
        Emulator.press(-2);
        assertEquals(cursor + 1, Emulator.num("MenuView", "cursor"));
    }
}
