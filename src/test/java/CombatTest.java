import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Level 1 played in order: the weapon in room A, then the soldier in room B, who shoots the player dead.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {

    @BeforeClass
    public static void startLevelOne() throws Exception {
        Emulator.start(Emulator.JAR);
        Emulator.toMainMenu();
        Emulator.newGame();
    }

    @Test
    public void a_pickupGivesAWeapon() throws Exception {
        assertEquals(0, Emulator.num("GameCanvas", "cameraZ"));
        Emulator.hold('2', 900);
        assertEquals(1, Emulator.num("GameCanvas", "cameraZ"));
        assertEquals(1, ((byte[]) Emulator.get("GameCanvas", "nextOrder"))[1]);
        assertTrue(((byte[]) Emulator.get("GameCanvas", "cooldowns"))[1] > 0);
    }

    @Test
    public void b_enemyAttacksAndHurtsThePlayer() throws Exception {
        Emulator.walkTo(1150, 500);
        for (int i = 0; i < 100 && Emulator.player("health") == 100; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, Emulator.actor(1, "level"));
        assertTrue(Emulator.player("health") < 100);
    }

    @Test
    public void c_theDeadPlayersCameraOrbitsTheBody() throws Exception {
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
