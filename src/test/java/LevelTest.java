/*
 * Checks a freshly started level 1 in one emulated game that all three tests share: what is drawn,
 * how keys move and turn the player, and where walls and the portal stop or pass it. The tests do
 * not fix their order, so the turn test ends by facing the player back to its starting heading.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.Test;

// New game loads level 1 (three rooms A | B, C north of B); the view is drawn from the level's textures and
// the player moves through it with the keys.
public class LevelTest {

    @BeforeClass
    public static void startLevelOne() throws Exception {
        Emulator.start(Emulator.JAR);
        Emulator.toMainMenu();
        Emulator.newGame();
    }

    @Test
    public void newGameDrawsLevelOneFromItsTextures() throws Exception {
        assertEquals(1, Emulator.num("GameCanvas2", "currentLevel"));
        assertEquals(2, Emulator.num("MenuView", "screen"));
        int[][] textures = new int[14][];
        ZipFile jar = new ZipFile(Emulator.JAR);
        for (int t = 0; t < 14; t++) {
            InputStream in = jar.getInputStream(jar.getEntry("w/w" + (t + 10) + ".png"));
            byte[] head = new byte[9];
            in.read(head);
            // Bytes 6 to 8 of each texture entry are taken as that texture's reference red, green
            // and blue, each masked to 0..255.
            textures[t] = new int[] {head[6] & 255, head[7] & 255, head[8] & 255};
        }
        jar.close();
        Set<Integer> seen = new HashSet<Integer>();
        int[] view = (int[]) Emulator.get("GameCanvas", "screenPixels");
        for (int i = 0; i < 176 * 150; i++) {
            int r = view[i] >> 16 & 255, g = view[i] >> 8 & 255, b = view[i] & 255;
            // A pixel matches texture t when g and b are within about 6 of r scaled by that
            // texture's ratios. For c = (200, 100, 50) and r = 100, g must be 45..55 and b 20..30.
            // A texture with no red never matches, because the bound becomes 0.
            for (int t = 0; t < 14; t++) {
                int[] c = textures[t];
                // a texture colour darkened by the face's light: the same proportions
                if (r > 16 && Math.abs(r * c[1] - g * c[0]) < 6 * c[0] && Math.abs(r * c[2] - b * c[0]) < 6 * c[0]) {
                    seen.add(t);
                }
            }
        }
        assertTrue(seen.toString(), seen.size() >= 4);
    }

    @Test
    public void keysMoveThePlayerWallsStopItAndThePortalLeadsOn() throws Exception {
        int x = Emulator.player("x") >> 16;
        // Holding 8 lowers x until a wall stops the player. The second, shorter hold leaving x
        // unchanged shows the player is blocked while still in room 0.
        Emulator.hold('8', 3000);
        int stopped = Emulator.player("x") >> 16;
        assertTrue(stopped < x && stopped >= 0);
        Emulator.hold('8', 500);
        assertEquals(stopped, Emulator.player("x") >> 16);
        assertEquals(0, Emulator.player("room"));

        // Walks forward in 300 ms steps, at most 20 of them, until the player's room changes.
        for (int i = 0; i < 20 && Emulator.player("room") == 0; i++) {
            Emulator.hold('2', 300);
        }
        assertTrue(Emulator.player("x") >> 16 > 1000);
        assertEquals(1, Emulator.player("room"));
    }

    @Test
    public void turnAndLookKeysChangeTheView() throws Exception {
        int yaw = Emulator.num("GameCanvas", "cameraYaw");
        int pitch = Emulator.num("GameCanvas", "cameraPitch");
        int[] before = ((int[]) Emulator.get("GameCanvas", "screenPixels")).clone();
        // turned away from B's soldier: a skinned enemy in view takes the pitch (aim assist, autoAim)
        Emulator.hold('4', 700);
        Emulator.hold('1', 300);
        Thread.sleep(300);
        assertTrue(yaw != Emulator.num("GameCanvas", "cameraYaw"));
        assertTrue(pitch != Emulator.num("GameCanvas", "cameraPitch"));
        assertTrue(!java.util.Arrays.equals(before, (int[]) Emulator.get("GameCanvas", "screenPixels")));
        Emulator.face(yaw);
    }
}
