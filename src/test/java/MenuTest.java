/*
 * Drives the main menu's submenus in one emulated game started once for the class. Each test
 * returns to the main menu (screen 1) so the next one can start there, whatever order they run in.
 * The #2225 code entered here leaves allLevelsCheat set for any later test in the same game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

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
        // Key code -7 leaves the submenu, and waitFor allows up to 2 seconds for screen 1 to
        // appear.
        Emulator.press(-7);
        Emulator.waitFor("MenuView", "screen", 1, 2000);
    }

    @Test
    public void helpShowsItsText() throws Exception {
        Emulator.choose(8);
        // Help is screen 14, and its lines are read from MenuView.items, the same list that choose
        // searches.
        assertTrue(Emulator.waitFor("MenuView", "screen", 14, 2000));
        String[] lines = (String[]) Emulator.get("MenuView", "items");
        assertEquals("CONTROLS", lines[0]);
        back();
        assertEquals(1, Emulator.num("MenuView", "screen"));
    }

    @Test
    public void aboutCheatCodesUnlockLevelSelectAndAWrongCodeDoesNothing() throws Exception {
        // This code is entered before #2225, so the three flags can only be false here if this
        // code changed nothing.
        Emulator.enterCode("#1235");
        assertEquals(1, Emulator.num("MenuView", "screen"));
        assertFalse((Boolean) Emulator.get("MenuView", "allLevelsCheat"));
        assertFalse((Boolean) Emulator.get("MenuView", "allWeaponsCheat"));
        assertFalse((Boolean) Emulator.get("MenuView", "godModeCheat"));

        Emulator.enterCode("#2225");
        assertTrue((Boolean) Emulator.get("MenuView", "allLevelsCheat"));
        Emulator.choose(6);
        assertTrue(Emulator.waitFor("MenuView", "screen", 4, 2000));
        assertEquals(13, Emulator.num("MenuView", "itemCount"));
        back();
    }

    // About's text is shorter than the list: its page is painted whole, scroll rail and all (a line-break-only
    // text wraps too); fire after a code of fewer than five keys leaves it for the main menu
    @Test
    public void aboutPaintsItsShortPageAndFireAfterAShortCodeGoesBack() throws Exception {
        Emulator.choose(9);
        assertTrue(Emulator.waitFor("MenuView", "screen", 15, 2000));
        Thread.sleep(300);
        // Image, Graphics and MenuView are resolved through the MIDlet's class loader so that the
        // Image is the type paint expects; the 176 x 220 image stands in for the screen.
        Class<?> image = Emulator.type("javax.microedition.lcdui.Image");
        Object screen = image.getMethod("createImage", int.class, int.class).invoke(null, 176, 220);
        Method paint = Emulator.type("MenuView").getDeclaredMethod("paint", Emulator.type("javax.microedition.lcdui.Graphics"));
        paint.setAccessible(true);
        paint.invoke(null, image.getMethod("getGraphics").invoke(screen));
        int[] rail = new int[1];
        image.getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
                .invoke(screen, rail, 0, 1, 172, 110, 1, 1);
        // Pixel (172, 110) lies on the scroll rail. Masking with 0xFFFFFF drops the alpha so that
        // only the rail's green is compared.
        assertEquals(0xFF00, rail[0] & 0xFFFFFF);
        Object util = Emulator.get("ResourceUtil", "instance");
        Method wrap = util.getClass().getDeclaredMethod("wrapTextDefault", String.class, Emulator.type("BitmapFont"),
                int.class, boolean.class);
        wrap.setAccessible(true);
        assertEquals(2, ((String[]) wrap.invoke(util, "\n", Emulator.get("MenuView", "font"), 161, true)).length);

        Emulator.press('#');
        Emulator.press('2');
        Emulator.press(-6);
        assertTrue(Emulator.waitFor("MenuView", "screen", 1, 2000));
    }
}
