import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

// Test helper: runs the built MIDlet jar in MicroEmulator (headless, in this JVM), reads the game's static
// fields through the MIDlet's class loader and presses keys as a player would.
final class Emulator {
    static final String JAR = "target/clone.jar";
    static MIDlet midlet;

    /**
     * Headless.main runs on a daemon thread, so it blocks neither the caller nor JVM exit. The
     * poll waits up to about 4 s for a MIDlet that differs from the previous one and is of class
     * NET_Lizard. A restart in the same JVM therefore waits for the new instance.
     */
    static void start(final String jar, final String... options) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Thread t = new Thread() {
            public void run() {
                // The jar path goes last, after the options.
                String[] args = Arrays.copyOf(options, options.length + 1);
                args[options.length] = new File(jar).getAbsolutePath();
                Headless.main(args);
            }
        };
        t.setDaemon(true);
        t.start();
        MIDlet last = midlet;
        for (int i = 0; i < 400 && (midlet == last || !midlet.getClass().getName().equals("NET_Lizard")); i++) {
            Thread.sleep(10);
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            midlet = m == null ? midlet : m;
        }
    }

    static Class<?> type(String name) throws Exception {
        // Loads through the MIDlet's class loader, so statics are read from the running game's
        // copy of the class.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Object get(String cls, String field) throws Exception {
        Field f = type(cls).getDeclaredField(field);
        f.setAccessible(true);
        // The null receiver means only static fields can be read.
        return f.get(null);
    }

    static int num(String cls, String field) throws Exception {
        // Covers byte, short, int and long fields. A long is cut to an int.
        return ((Number) get(cls, field)).intValue();
    }

    // waits up to ms for cls.field to equal value
    static boolean waitFor(String cls, String field, Object value, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Object v = get(cls, field);
            // Numbers compare by long value, so a byte field equals an Integer argument. Other
            // values use value.equals, so value must not be null. With ms of zero or less, no read
            // is made and the result is false.
            if (v instanceof Number && value instanceof Number
                    ? ((Number) v).longValue() == ((Number) value).longValue() : value.equals(v)) {
                return true;
            }
        }
        return false;
    }

    static void press(int key) throws Exception {
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        // With no context (the MIDlet has ended), the key is dropped, but the 200 ms pause still
        // runs.
        DisplayAccess display = context == null ? null : context.getMIDletAccess().getDisplayAccess();
        if (display != null) {
            display.keyPressed(key);
            Thread.sleep(40);
            display.keyReleased(key);
        }
        Thread.sleep(200);
    }

    // from the splash through the title and the sound question (answered with its first item) to the main menu
    static void toMainMenu() throws Exception {
        // Fires up to 60 times until screen 1, the main menu, is shown.
        for (int i = 0; i < 60 && num("MenuView", "screen") != 1; i++) {
            press('5');
            Thread.sleep(350);
        }
    }

    static String text(int index) throws Exception {
        return ((String[]) get("GameCanvas2", "texts"))[index];
    }

    // moves the menu cursor onto the item that shows text tN and fires it
    static void choose(int textIndex) throws Exception {
        // Waits up to 2 s for lastScreen to catch up with screen before reading the items.
        // Otherwise a list from the previous screen could be read.
        for (int n = 0; n < 40 && num("MenuView", "lastScreen") != num("MenuView", "screen"); n++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        String[] items = (String[]) get("MenuView", "items");
        int i = 0;
        // Items are matched by prefix, so an item may carry more after the text. If no item
        // matches, the loop ends in an ArrayIndexOutOfBoundsException.
        while (!items[i].startsWith(text(textIndex))) {
            i++;
        }
        for (int n = 0; n < 30 && num("MenuView", "cursor") != i; n++) {
            // Here '8' moves the cursor to a higher index and '2' to a lower one, with at most 30
            // steps.
            press(num("MenuView", "cursor") < i ? '8' : '2');
        }
        press('5');
        Thread.sleep(200);
    }

    // About (t9) and a code typed there (#2225 unlocks all levels, #7775 the player takes no damage); back on
    // the main menu
    static void enterCode(String code) throws Exception {
        choose(9);
        waitFor("MenuView", "screen", 15, 2000);
        for (char c : code.toCharArray()) {
            press(c);
        }
        waitFor("MenuView", "screen", 1, 3000);
    }

    // New game, easy: waits for the level to load and passes its intro page
    static void newGame() throws Exception {
        choose(2);
        waitFor("MenuView", "screen", 5, 3000);
        choose(20);
        waitFor("MenuView", "progress", 100, 20000);
        Thread.sleep(500);
        press('5');
        waitFor("MenuView", "menuShown", Boolean.FALSE, 5000);
    }

    // Select level (t6; a level is listed once reached, all with #2225): loads level n (named t30+n), passes its
    // intro page
    static void selectLevel(int n) throws Exception {
        choose(6);
        waitFor("MenuView", "screen", 4, 3000);
        choose(30 + n);
        waitFor("MenuView", "progress", 100, 20000);
        press('5');
    }

    static int player(String field) throws Exception {
        Object actor = ((Object[]) get("GameCanvas", "actors"))[0];
        Field f = actor.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return ((Number) f.get(actor)).intValue();
    }

    static void hold(int key, long ms) throws Exception {
        // Unlike press, this throws if the MIDlet has no context.
        DisplayAccess display = MIDletBridge.getMIDletContext(midlet).getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(ms);
        display.keyReleased(key);
        Thread.sleep(200);
    }

    // turns the living player to heading h: holds 4 (heading down) or 6 (heading up) until the turn left to
    // go is what the turning speed carries on after the key is let go
    static void face(int h) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletContext(midlet).getMIDletAccess().getDisplayAccess();
        for (int i = 0; i < 8; i++) {
            // d is cameraYaw − h folded into −180..179. For example, yaw 10 and h 350 give (10 −
            // 350 + 540) % 360 − 180 = 20.
            int d = (num("GameCanvas", "cameraYaw") - h + 540) % 360 - 180;
            if (Math.abs(d) <= 2 || actor(0, "dead") == 1) {
                return;
            }
            int sign = d > 0 ? 1 : -1;
            display.keyPressed(d > 0 ? '4' : '6');
            // The key stays down while the turn left exceeds |yawSpeed| + 1, the drift after
            // release, for up to 2 s. Up to 8 rounds are made, each settling 300 ms, and within 2
            // degrees counts as done.
            for (int t = 0; t < 400 && d * sign > Math.abs(num("GameCanvas", "yawSpeed")) + 1; t++) {
                Thread.sleep(5);
                d = (num("GameCanvas", "cameraYaw") - h + 540) % 360 - 180;
            }
            display.keyReleased(sign > 0 ? '4' : '6');
            Thread.sleep(300);
        }
    }

    static int actor(int k, String field) throws Exception {
        Object actor = ((Object[]) get("GameCanvas", "actors"))[k];
        Field f = actor.getClass().getDeclaredField(field);
        f.setAccessible(true);
        Object v = f.get(actor);
        // A boolean field reads as 1 or 0, so dead can be compared as an int.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    // heading from the player towards (x, y), world units: heading h faces (-sin h, -cos h)
    static int headingTo(int x, int y) throws Exception {
        double dx = x - (player("x") >> 16), dy = y - (player("y") >> 16);
        // atan2(−dx, −dy) is the heading whose (−sin h, −cos h) points at the target. A target
        // straight at −y gives 0, and one at −x gives 90. Adding 360 and taking % 360 keeps the
        // result in 0..359.
        return ((int) Math.round(Math.toDegrees(Math.atan2(-dx, -dy))) + 360) % 360;
    }

    // walks the player to (x, y) with the turn and forward keys
    static void walkTo(int x, int y) throws Exception {
        for (int i = 0; i < 25; i++) {
            // Within 60 units counts as arrived. Each forward press lasts the distance in ms,
            // capped at 400, for up to 25 legs. The walk stops early if the player dies.
            double d = Math.hypot(x - (player("x") >> 16), y - (player("y") >> 16));
            if (d < 60 || actor(0, "dead") == 1) {
                return;
            }
            face(headingTo(x, y));
            hold('2', (long) Math.min(400, d));
        }
    }
}
