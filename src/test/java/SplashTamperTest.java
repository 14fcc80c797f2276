/*
 * Copies the built jar byte for byte, flipping one bit inside entry _bb. It then starts the copy
 * and checks that the MIDlet class loaded but left its game field null and its context gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The protection: a damaged /_bb ends the MIDlet at the splash, before the game is set up.
public class SplashTamperTest {

    @Test
    public void damagedSplashDataEndsTheMidlet() throws Exception {
        File damaged = File.createTempFile("clone", ".jar");
        damaged.deleteOnExit();
        ZipFile in = new ZipFile(Emulator.JAR);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(damaged));
        for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();) {
            ZipEntry entry = e.nextElement();
            InputStream s = in.getInputStream(entry);
            byte[] data = new byte[(int) entry.getSize()];
            // A single read may return fewer bytes than asked, so this loop adds up each count
            // until the array is full.
            for (int n = 0; n < data.length; n += s.read(data, n, data.length - n)) {
            }
            if (entry.getName().equals("_bb")) {
                data[5000] ^= 1;
            }
            // The new entry carries only the name, so the stream works out size and checksum from
            // the altered bytes.
            out.putNextEntry(new ZipEntry(entry.getName()));
            out.write(data);
        }
        out.close();
        in.close();
        Emulator.start(damaged.getPath());
        // Four seconds are allowed for the splash to reach its check before the MIDlet's state is
        // inspected.
        Thread.sleep(4000);
        assertEquals("NET_Lizard", Emulator.midlet.getClass().getName());
        assertNull(Emulator.get("NET_Lizard", "game"));
        assertNull(MIDletBridge.getMIDletContext(Emulator.midlet));
    }
}
