import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Level 1 with the About screen's code #7775 (the player takes no damage): the soldier in room B is shot
// dead for score, then the door to the exit room opens as the player walks up to it.
public class KillTest {

    @Test
    public void aShotKillsTheSoldierAndTheDoorOpens() throws Exception {
        Emulator.start(Emulator.JAR);
        Emulator.toMainMenu();
        Emulator.enterCode("#7775");
        Emulator.newGame();
        // Holding forward for 900 ms picks up the weapon in room A, as in CombatTest.
        Emulator.hold('2', 900);
        Emulator.walkTo(1150, 500);

        // turns to the soldier, closes in when it is out of a shot's reach, and fires, until it falls
        for (int i = 0; i < 60 && Emulator.actor(1, "dead") == 0; i++) {
            int x = Emulator.actor(1, "x") >> 16, y = Emulator.actor(1, "y") >> 16;
            Emulator.face(Emulator.headingTo(x, y));
            if (Math.hypot(x - (Emulator.player("x") >> 16), y - (Emulator.player("y") >> 16)) > 350) {
                Emulator.hold('2', 200);
            }
            Emulator.hold('5', 600);
        }
        assertEquals(1, Emulator.actor(1, "dead"));
        assertTrue(Emulator.num("GameCanvas2", "score") > 0);
        // With #7775 the player's health must still be 100.
        assertEquals(100, Emulator.player("health"));

        // the door room's flag is 1 while its door is shut (the soldier may have come near enough to open it)
        byte[] doors = (byte[]) Emulator.get("GameCanvas", "doorStates");
        for (int i = 0; i < 50 && doors[2] != 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, doors[2]);
        // Walking up must open the door (0) within a second.
        Emulator.walkTo(1500, 750);
        Thread.sleep(1000);
        assertEquals(0, doors[2]);
    }
}
