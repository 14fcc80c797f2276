/*
 * Plays the start of level 1 in one emulated game shared by both tests. The tests run in name
 * order, so the second test relies on the first having run: the pickup walk leaves the player
 * armed and placed for the walk to room B.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Level 1 played in order: the weapon in room A, then the soldier in room B.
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
        assertEquals(0, Emulator.num("GameCanvas", "currentWeapon"));
        Emulator.hold('2', 900);
        assertEquals(1, Emulator.num("GameCanvas", "currentWeapon"));
        assertEquals(1, ((byte[]) Emulator.get("GameCanvas", "weaponOwned"))[1]);
        assertTrue(((byte[]) Emulator.get("GameCanvas", "clipAmmo"))[1] > 0);
    }

    @Test
    public void b_enemyAttacksAndHurtsThePlayer() throws Exception {
        Emulator.walkTo(1150, 500);
        // Polls for up to 25 seconds (250 times 100 ms) and stops as soon as health falls below
        // its starting 100.
        for (int i = 0; i < 250 && Emulator.player("health") == 100; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, Emulator.actor(1, "target"));
        assertTrue(Emulator.player("health") < 100);
    }
}
