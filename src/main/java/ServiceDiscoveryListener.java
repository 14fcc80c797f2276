import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

class ServiceDiscoveryListener implements DiscoveryListener {

    public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {

    }

    // Notification method for returning the services found during searching.
    public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        serviceRecord = servRecord[0];  // Save only the first service record.
    }

    // Notification method for service search termination.
    public void serviceSearchCompleted(int transID, int respCode) {
        synchronized (this)  {
            notify();
        }
    }

    public void inquiryCompleted(int discType) {

    }

    public ServiceRecord serviceRecord;
    // Link that started the service search.
    private final BluetoothLink discoveryOwner;

    public ServiceDiscoveryListener(BluetoothLink owner) {
        discoveryOwner = owner;
    }
}
