/*
 * Collects the devices a Bluetooth inquiry finds into foundDevices, skipping any already held by
 * equals, and wakes the thread waiting on this object when the inquiry completes; the
 * service-search callbacks do nothing.
 */
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

class DeviceScanner implements DiscoveryListener
{
    private final BluetoothLink link;
    public Vector foundDevices;
    
    public DeviceScanner(BluetoothLink owner)
    {
        link = owner;
        foundDevices = new Vector();
    }
    
    public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod)
    {
        cod.getMajorDeviceClass();
        
        if (!foundDevices.contains(btDevice)) {
            foundDevices.addElement(btDevice);
        }
    }
    
    public void inquiryCompleted(int discType)
    {
        // BluetoothLink waits on this same object, so this notify releases it to read
        // foundDevices.
        synchronized(this)
        {
            notify();                
        }     
    }
    
    public void serviceSearchCompleted(int transID, int respCode)
    {
        
    }
    
    public void servicesDiscovered(int transId, ServiceRecord[] servRecord)
    {
        
    }
}
