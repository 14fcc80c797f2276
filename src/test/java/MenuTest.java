import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The menus reached from the main menu: help, about and its cheat codes, level select.
public class MenuTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start(Emulator.JAR);
        Emulator.toMainMenu();
    }

    private static void back() throws Exception {
        Emulator.press(-7);
        Emulator.waitFor("MenuView", "screen", 1, 2000);
    }

    @Test
    public void helpShowsItsText() throws Exception {
        Emulator.choose(8);
        assertTrue(Emulator.waitFor("MenuView", "screen", 14, 2000));
        String[] lines = (String[]) Emulator.get("MenuView", "items");
        assertEquals("CONTROLS", lines[0]);
        back();
        assertEquals(1, Emulator.num("MenuView", "screen"));
    }

    @Test
    public void aboutCheatCodesUnlockLevelSelectAndAWrongCodeDoesNothing() throws Exception {
        Emulator.enterCode("#1235");
        assertEquals(1, Emulator.num("MenuView", "screen"));
        assertFalse((Boolean) Emulator.get("MenuView", "cheatFlagTwo"));
        assertFalse((Boolean) Emulator.get("MenuView", "cheatFlagEight"));
        assertFalse((Boolean) Emulator.get("MenuView", "cheatFlagSeven"));

        Emulator.enterCode("#2225");
        assertTrue((Boolean) Emulator.get("MenuView", "cheatFlagTwo"));
        Emulator.choose(6);
        assertTrue(Emulator.waitFor("MenuView", "screen", 4, 2000));
        assertEquals(13, Emulator.num("MenuView", "itemCount"));
        back();
    }
}
