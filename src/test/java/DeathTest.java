import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The player's death: the soldier in level 1's room B shoots the player, who does not fire back.
public class DeathTest {

    @Test
    public void theDeadPlayersCameraOrbitsTheBody() throws Exception {
        Emulator.start(Emulator.JAR);
        Emulator.toMainMenu();
        Emulator.newGame();
        for (int i = 0; i < 60 && Emulator.actor(0, "active") == 0; i++) {
            Emulator.face(Emulator.headingTo(Emulator.actor(1, "x") >> 16, Emulator.actor(1, "y") >> 16));
            Emulator.hold('2', 150);
            Thread.sleep(300);
        }
        assertEquals(1, Emulator.actor(0, "active"));
        int yaw = Emulator.num("GameCanvas", "actorZ");
        int[] eye = ((int[]) Emulator.get("GameCanvas", "actorPos")).clone();
        Thread.sleep(500);
        assertTrue(yaw != Emulator.num("GameCanvas", "actorZ"));
        int[] now = (int[]) Emulator.get("GameCanvas", "actorPos");
        assertTrue(eye[0] != now[0] || eye[1] != now[1]);
        assertTrue(Math.hypot((now[0] - Emulator.player("x")) >> 16, (now[1] - Emulator.player("y")) >> 16) > 50);
    }
}
