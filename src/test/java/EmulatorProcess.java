import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

// One game in a JVM of its own, for BluetoothTest (two games cannot share a JVM: the game keeps its state in
// static fields). Runs the jar like the other tests and answers Emulator calls read from stdin, one a line
// ("press 53", "num GameCanvas2 currentLevel", "actor 0 x", or "set Class field value"), each with one line on stdout;
// everything else the JVM prints goes to stderr.
public final class EmulatorProcess {

    public static void main(String[] args) throws Exception {
        // Replies keep the real stdout, while everything else printed goes to stderr, so output
        // from the game and the emulator never lands between reply lines.
        PrintStream replies = System.out;
        System.setOut(System.err);
        Emulator.start(Emulator.JAR);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            Object result;
            try {
                // Words split on single spaces, so no argument can hold a space.
                result = call(line.split(" "));
            } catch (Throwable e) {
                // A failure replies "! " with its cause, so the invoked method's own exception is
                // shown instead of the reflection wrapper. The loop goes on.
                result = "! " + (e.getCause() != null ? e.getCause() : e);
            }
            // A void call or "set" replies "null", keeping exactly one line per request.
            replies.println(result);
            replies.flush();
        }
        // At end of input, exit ends the JVM whatever threads the game still runs.
        System.exit(0);
    }

    private static Object call(String[] words) throws Exception {
        if (words[0].equals("set")) {
            Field f = Emulator.type(words[1]).getDeclaredField(words[2]);
            f.setAccessible(true);
            Class<?> t = f.getType();
            // Only byte, boolean and int fields are handled. Any other type is given an Integer.
            f.set(null, t == byte.class ? (Object) Byte.valueOf(words[3])
                    : t == boolean.class ? (Object) Boolean.valueOf(words[3]) : Integer.valueOf(words[3]));
            return null;
        }
        for (Method m : Emulator.class.getDeclaredMethods()) {
            Class<?>[] types = m.getParameterTypes();
            // The first method with this name and argument count wins. int and long parameters are
            // parsed, and all others receive the word as a String.
            if (m.getName().equals(words[0]) && types.length == words.length - 1) {
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    String w = words[i + 1];
                    values[i] = types[i] == int.class ? (Object) Integer.valueOf(w)
                            : types[i] == long.class ? (Object) Long.valueOf(w) : w;
                }
                m.setAccessible(true);
                return m.invoke(null, values);
            }
        }
        throw new NoSuchMethodException(words[0]);
    }
}
