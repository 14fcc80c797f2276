// Stand-in for the phone's own Bluetooth protocol handler: MicroEmulator has none for btl2cap:// URLs, so this hands them on to BlueCove.
package org.microemu.cldc.btl2cap;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

import com.intel.bluetooth.MicroeditionConnector;

// MicroEmulator's Connector opens a URL through the class org.microemu.cldc.<protocol>.Connection, found from
// its own class loader (so this class must be on the emulator's class path, not only in the MIDlet jar).
public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        return MicroeditionConnector.open(name, mode, timeouts);
    }
}
