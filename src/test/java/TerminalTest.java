import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

// Level 1 with the About screen's code #7775 (the player takes no damage): the terminal in room A opens as the
// player walks up to it; its mission page shows the level's text, and its camera list hands the view to the
// turret over room B until # gives it back.
public class TerminalTest {

    static int eye(int k) throws Exception {
        // Camera position is 16.16 fixed point; the shift gives map units.
        return ((int[]) Emulator.get("GameCanvas", "cameraPos"))[k] >> 16;
    }

    /**
     * Reads a numeric field of objects[i] by reflection, as its class is not linked here, and
     * shifts it from 16.16.
     */
    static int object(int i, String field) throws Exception {
        Object o = ((Object[]) Emulator.get("GameCanvas", "objects"))[i];
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return ((Number) f.get(o)).intValue() >> 16;
    }

    @Test
    public void theTerminalHandsTheViewToTheTurret() throws Exception {
        Emulator.start(Emulator.JAR);
        Emulator.toMainMenu();
        Emulator.enterCode("#7775");
        Emulator.newGame();
        Emulator.walkTo(80, 900);
        // Walking up to the terminal opens screen 25 by itself.
        assertTrue(Emulator.waitFor("MenuView", "screen", 25, 3000));

        Emulator.choose(54);
        // Screen 28 is the mission page.
        assertEquals(28, Emulator.num("MenuView", "screen"));
        assertTrue(((String[]) Emulator.get("MenuView", "items"))[0].startsWith("Mission"));
        Emulator.press('#');
        assertTrue(Emulator.waitFor("MenuView", "screen", 25, 3000));

        // Cameras, the turret, Control: the level runs again, seen from the turret in room B
        Emulator.choose(53);
        Emulator.choose(57);
        Emulator.choose(58);
        int turret = ((byte[]) Emulator.get("GameCanvas", "turretTable"))[0];
        // The view now follows the turret's object index.
        assertEquals(turret, Emulator.num("GameCanvas", "focusIndex"));
        // Gives the level a frame to draw from the turret.
        Thread.sleep(500);
        assertEquals(27, Emulator.num("MenuView", "screen"));
        assertEquals(Boolean.FALSE, Emulator.get("MenuView", "menuShown"));
        assertEquals(object(turret, "posX"), eye(0));
        assertEquals(object(turret, "posY"), eye(1));
        assertEquals(1, Emulator.num("GameCanvas", "cameraRoom"));

        // # back to the list, twice more back to the level: the player's own view in room A
        Emulator.press('#');
        // -1: no object holds the view.
        assertEquals(-1, Emulator.num("GameCanvas", "focusIndex"));
        assertEquals(26, Emulator.num("MenuView", "screen"));
        // Two more # close the list and the terminal.
        Emulator.press('#');
        Emulator.press('#');
        Thread.sleep(500);
        assertEquals(Boolean.FALSE, Emulator.get("MenuView", "menuShown"));
        // The camera is back at the player's own position.
        assertEquals(Emulator.player("x") >> 16, eye(0));
        assertEquals(0, Emulator.num("GameCanvas", "cameraRoom"));
    }
}
