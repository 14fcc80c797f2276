import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Level 4, made for its switch and lift: the level's script locks room 15's door, which then stops the
// player until key 0 at the switch unlocks it; key 0 by the lift starts it, and it carries the player up
// the shaft into the exit room.
public class SwitchAndLiftTest {

    @Test
    public void theSwitchUnlocksTheDoorAndTheLiftCarriesThePlayerUp() throws Exception {
        Emulator.start(Emulator.JAR);
        Emulator.toMainMenu();
        Emulator.enterCode("#2225");
        Emulator.selectLevel(4);
        // Waits up to 15 s for the level script to finish before reading the door.
        assertTrue(Emulator.waitFor("ScriptRunner", "running", Boolean.FALSE, 15000));
        // 10 is the state the script leaves on room 15's door.
        assertEquals(10, ((byte[]) Emulator.get("GameCanvas", "doorStates"))[15]);

        Emulator.walkTo(1500, 900);
        Emulator.face(180);
        Emulator.hold('2', 1500);
        // The locked door keeps the player in room 15.
        assertEquals(15, Emulator.player("room"));
        Emulator.walkTo(1350, 590);
        Emulator.press('0');
        assertTrue(((byte[]) Emulator.get("GameCanvas", "doorStates"))[15] != 10);
        Emulator.walkTo(1500, 900);
        Emulator.face(180);
        Emulator.hold('2', 1500);
        // Once unlocked, the same walk ends in room 16.
        assertEquals(16, Emulator.player("room"));

        Emulator.walkTo(1500, 900);
        Emulator.walkTo(-40, 60);
        Emulator.press('0');
        assertEquals(1, ((short[]) Emulator.get("GameCanvas", "liftTable"))[2]);
        Emulator.walkTo(-150, 500);
        // Up to 20 s for the lift to carry the player up and level 5 to load.
        assertTrue(Emulator.waitFor("GameCanvas2", "currentLevel", 5, 20000));
    }
}
