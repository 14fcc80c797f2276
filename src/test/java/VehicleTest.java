import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

// Level 6, made for the vehicle: a soldier boards the one beside it, the player boards the other with key 0
// and drives it with the walking keys; a destroyed vehicle becomes the wreck and its driver dies; the exit
// point of level 6 (mirrored and moved, C's centre on it) loads level 8.
public class VehicleTest {

    @Test
    public void thePlayerDrivesAVehicleOneIsWreckedAndTheExitLoadsLevelEight() throws Exception {
        Emulator.start(Emulator.JAR);
        Emulator.toMainMenu();
        Emulator.enterCode("#2225");
        Emulator.enterCode("#7775");
        Emulator.selectLevel(6);
        // Kind 3 is the vehicle and 4 its wreck, as the asserts below show; the soldier, actor 2,
        // rides vehicle 3.
        assertEquals(3, Emulator.actor(1, "kind"));
        assertEquals(3, Emulator.actor(2, "partner"));

        Emulator.walkTo(-6217, -15076);
        Emulator.press('0');
        // Key 0 beside it puts the player into vehicle 1.
        assertEquals(1, Emulator.player("partner"));
        Emulator.face(270);
        int x = Emulator.actor(1, "x");
        Emulator.hold('2', 800);
        // The vehicle moved more than 100 map units in 800 ms.
        assertTrue(Emulator.actor(1, "x") > x + (100 << 16));
        // The player rides at the vehicle's position.
        assertEquals(Emulator.actor(1, "x"), Emulator.player("x"));

        // the soldier still drives the other (its own shots leave from inside it), which fire destroys
        assertEquals(100, Emulator.actor(2, "health"));
        Object vehicle = ((Object[]) Emulator.get("GameCanvas", "actors"))[3];
        Field health = vehicle.getClass().getDeclaredField("health");
        health.setAccessible(true);
        // Health 1 lets a single hit destroy it; the field is a short.
        health.setShort(vehicle, (short) 1);
        for (int i = 0; i < 20 && Emulator.actor(3, "kind") == 3; i++) {
            // Each shot is aimed anew, as the vehicle moves.
            Emulator.face(Emulator.headingTo(Emulator.actor(3, "x") >> 16, Emulator.actor(3, "y") >> 16));
            Emulator.press('5');
        }
        assertEquals(4, Emulator.actor(3, "kind"));
        // The driver of a destroyed vehicle dies with it.
        assertEquals(1, Emulator.actor(2, "dead"));

        Emulator.walkTo(-5267, -15076);
        Emulator.walkTo(-5267, -15626);
        Emulator.face(0);
        // Up to 20 pushes of 300 ms into the exit point.
        for (int i = 0; i < 20 && Emulator.num("GameCanvas2", "currentLevel") == 6; i++) {
            Emulator.hold('2', 300);
        }
        assertTrue(Emulator.waitFor("GameCanvas2", "currentLevel", 8, 5000));
    }
}
