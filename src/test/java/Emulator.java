import java.io.File;
import java.lang.reflect.Field;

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

    static void start(final String jar) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Thread t = new Thread() {
            public void run() {
                Headless.main(new String[] {new File(jar).getAbsolutePath()});
            }
        };
        t.setDaemon(true);
        t.start();
        for (int i = 0; i < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
            Thread.sleep(50);
        }
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Object get(String cls, String field) throws Exception {
        Field f = type(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static int num(String cls, String field) throws Exception {
        return ((Number) get(cls, field)).intValue();
    }

    // waits up to ms for cls.field to equal value
    static boolean waitFor(String cls, String field, Object value, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Object v = get(cls, field);
            if (v instanceof Number && value instanceof Number
                    ? ((Number) v).longValue() == ((Number) value).longValue() : value.equals(v)) {
                return true;
            }
        }
        return false;
    }

    static void press(int key) throws Exception {
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        DisplayAccess display = context == null ? null : context.getMIDletAccess().getDisplayAccess();
        if (display != null) {
            display.keyPressed(key);
            Thread.sleep(150);
            display.keyReleased(key);
        }
        Thread.sleep(150);
    }
}
