import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The player's death: the soldier and the turret in level 1's room B shoot the player, who does not fire back.
public class DeathTest {

    @Test
    public void theDeadPlayersCameraOrbitsTheBody() throws Exception {
        Emulator.start(Emulator.JAR);
        Emulator.toMainMenu();
        Emulator.newGame();
        Emulator.walkTo(1500, 300);
        // Waits up to 30 s for the player, actor 0, to die.
        for (int i = 0; i < 300 && Emulator.actor(0, "dead") == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, Emulator.actor(0, "dead"));
        int yaw = Emulator.num("GameCanvas", "cameraYaw");
        // Cloned so the later read is compared with a snapshot, not with an array the game may
        // update in place.
        int[] eye = ((int[]) Emulator.get("GameCanvas", "cameraPos")).clone();
        Thread.sleep(500);
        assertTrue(yaw != Emulator.num("GameCanvas", "cameraYaw"));
        int[] now = (int[]) Emulator.get("GameCanvas", "cameraPos");
        assertTrue(eye[0] != now[0] || eye[1] != now[1]);
        // Positions are 16.16 fixed point, and >> 16 gives world units. The camera must stay more
        // than 50 units from the body.
        assertTrue(Math.hypot((now[0] - Emulator.player("x")) >> 16, (now[1] - Emulator.player("y")) >> 16) > 50);
    }
}
