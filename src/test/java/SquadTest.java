import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Levels 2 and 3: the allies by the start take the orders of the * menu (Follow me brings them to where it was
// given; Hold position ends it, and they no longer come after the player); the weapon 2 pickup gives the
// weapon, which fires; in level 3 the second enemy kind (kind 2) comes out of C and attacks the player.
public class SquadTest {

    private static void order(int row) throws Exception {
        Emulator.press('*');
        // Moves the cursor with 8 until the wanted order row is selected; row must be one of the
        // menu's rows.
        while (Emulator.num("MenuView", "squadOrder") != row) {
            Emulator.press('8');
        }
        Emulator.press('5');
    }

    private static int distance(int k, int x, int y) throws Exception {
        // Positions are 16.16 fixed point; the distance is in map units.
        return (int) Math.hypot((Emulator.actor(k, "x") >> 16) - x, (Emulator.actor(k, "y") >> 16) - y);
    }

    @Test
    public void alliesTakeOrdersAPickupGivesWeaponTwoAndTheSecondEnemyKindAttacks() throws Exception {
        Emulator.start(Emulator.JAR);
        Emulator.toMainMenu();
        Emulator.enterCode("#2225");
        Emulator.selectLevel(2);
        assertEquals(2, Emulator.num("GameCanvas2", "currentLevel"));
        assertEquals(2, Emulator.actor(2, "skin"));

        Emulator.walkTo(800, 500);
        order(1);
        // Gives the allies 2.5 s to reach the spot.
        Thread.sleep(2500);
        for (int k = 1; k <= 2; k++) {
            assertEquals(1, Emulator.actor(k, "mode"));
            assertTrue(distance(k, 800, 500) < 400);
        }
        order(2);
        Emulator.walkTo(150, 150);
        Thread.sleep(1500);
        for (int k = 1; k <= 2; k++) {
            // After Hold position the allies stay more than 400 units from the player's new spot.
            assertTrue(distance(k, 150, 150) > 400);
        }

        Emulator.walkTo(600, 250);
        assertTrue(Emulator.waitFor("GameCanvas", "currentWeapon", 2, 3000));
        // Waits until the weapon is raised, so the next press fires.
        assertTrue(Emulator.waitFor("GameCanvas", "weaponLowerStep", 0, 3000));
        // clip is the game's own array, read live, while shells is a copy taken before the shot.
        byte[] clip = (byte[]) Emulator.get("GameCanvas", "clipAmmo");
        int shells = clip[2];
        Emulator.hold('5', 150);
        assertEquals(shells - 1, clip[2]);
        assertTrue(Emulator.waitFor("GameCanvas", "fireCooldown", 0, 3000));

        Emulator.press('#');
        Emulator.choose(25);
        Emulator.choose(1);
        Emulator.selectLevel(3);
        assertEquals(3, Emulator.num("GameCanvas2", "currentLevel"));
        assertEquals(2, Emulator.actor(3, "kind"));
        Emulator.walkTo(1500, 700);
        Emulator.face(180);
        // Up to 20 s (100 × 200 ms) for the enemy to hurt the player from full health.
        for (int i = 0; i < 100 && Emulator.player("health") == 100; i++) {
            Thread.sleep(200);
        }
        assertTrue(Emulator.player("health") < 100);
    }
}
