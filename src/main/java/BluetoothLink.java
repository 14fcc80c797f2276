/*
 * Runs one L2CAP Bluetooth link on its own thread, either as a server that advertises a service
 * and accepts one client, or as a client that finds that service by UUID and connects to it. start
 * launches run, which picks the mode from the static serverMode flag and the searchOnly field,
 * then swaps fixed-size frames while connected: the server sends and then receives, while the
 * client receives and then sends. The connected and frameReady flags are static, so every instance
 * and thread sees the same values. Any I/O failure calls reset, which clears connected and ends
 * the exchange.
 */
import java.util.Enumeration;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public class BluetoothLink implements Runnable {
    L2CAPConnection connection = null;
    L2CAPConnectionNotifier notifier = null;
    
    String serviceName = null;
    String remoteName;
    String localName;
    ServiceRecord record = null;
    /**
     * Read as a 128-bit UUID; the server registers under it and clients search for it, so both
     * sides must use the same string.
     */
    String uuidString = "1020304050d0708093a1b121d1e1f101";
    /**
     * 0x100 is the SDP service-name attribute; the server writes its name there and service
     * searches request it.
     */
    int[] attributeIds = {0x100};
    LocalDevice btDevice = null;
    DeviceScanner listener = null;
    ServiceDiscoveryListener searchListener = null;
    String remoteAddress = null;
    LocalDevice localDevice = null;
    DiscoveryAgent agent = null;
    Enumeration devices = null;
    /**
     * Set to 1 whenever run takes the connect path and never cleared in this class.
     */
    static byte role;
    Thread worker = null;
    /**
     * Static, so a URL stored by a searchOnly run survives to the next run, where a non-null value
     * makes run call connectToHost instead of discovering again.
     */
    static String connectionUrl = null;
    static boolean running = false;
    static boolean connected = false;
    static boolean serverMode = false;
    /**
     * True once a frame has been exchanged; the run loop starts a new exchange only while it is
     * false.
     */
    static boolean frameReady = false;
    byte[] inBuffer;
    byte[] outBuffer;
    boolean searchOnly = false;
    /**
     * 1 after receiveFrame succeeds, -1 after it fails.
     */
    byte lastResult = 0;
    /**
     * Duration of the last send/receive pair, in GameCanvas.timeNow units.
     */
    long lastLatency = 0;
    
    /**
     * Both frames get the given length, and every send transmits the whole outBuffer.
     */
    public BluetoothLink(int bufferLength){
        connectionUrl = null;
        frameReady = false;
        inBuffer = new byte[bufferLength];
        outBuffer = new byte[bufferLength];
    }
    /**
     * Client path with no stored URL: an inquiry for nearby devices, a service search on each of
     * them, then opening the record searchListener holds once all searches are done.
     */
    void discoverAndConnect()
    {
         try 
    {
      
        localDevice = LocalDevice.getLocalDevice();
        agent = localDevice.getDiscoveryAgent();
        listener = new DeviceScanner(this);
        localDevice.setDiscoverable(DiscoveryAgent.GIAC);
        // startInquiry is called while holding the scanner's lock, and inquiryCompleted must take
        // that lock to notify, so the notify can't arrive before wait releases it.
        synchronized(listener)
        {
            agent.startInquiry(DiscoveryAgent.GIAC, listener);
            try
            {
                listener.wait();
            }
            catch(InterruptedException ie)
            {
                connected = false;              
                return;
            }
        }
        devices = listener.foundDevices.elements();
        UUID uuids[] = new UUID[1];
        uuids[0] = new UUID(uuidString,false);
       
        searchListener = new ServiceDiscoveryListener(this);
        // Searches run one device at a time, each blocking until searchListener is notified; an
        // empty device list goes straight to the record check.
        while(devices.hasMoreElements())
        {            
            synchronized(searchListener){
                agent.searchServices(attributeIds, uuids, (RemoteDevice) devices.nextElement(), searchListener);
             try
             {
                searchListener.wait();
             }
             catch(InterruptedException ie)
             {
                 connected = false;
                 return;
             }
            }
        }
    } 
    catch (BluetoothStateException bse) 
    {        
        connected = false;              
        return;
    }
        
        // With no matching record there is no connection, so connected stays false and run skips
        // the frame loop.
        if(searchListener.serviceRecord != null) 
        {
            try 
            {
                remoteName = searchListener.serviceRecord.getHostDevice().getFriendlyName(true);
                LocalDevice.getLocalDevice().getFriendlyName();
                // Mode 0 requests neither authentication nor encryption, and false means master
                // role isn't required.
                connectionUrl = searchListener.serviceRecord.getConnectionURL(0, false);                
                connection = (L2CAPConnection)Connector.open(connectionUrl);                                
                connected = true;
            }
            catch(Exception ioE)
            {                
                connected = false;              
                return;
            }
        }
        else
        {
            connected = false;
            return;
        }        
    }

    /**
     * Server path: opens an L2CAP notifier for the UUID, publishes the name, blocks until a client
     * connects, then closes the notifier and sends the first frame.
     */
    void startServer()
    {        
        try
        {
            btDevice = LocalDevice.getLocalDevice();
            btDevice.setDiscoverable(DiscoveryAgent.GIAC);
            // TransmitMTU caps outgoing packets at 385 bytes.
            notifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:" + uuidString + ";TransmitMTU=385");
            record = btDevice.getRecord(notifier);           
            // An unset serviceName falls back to the device's friendly name.
            localName = (serviceName == null)?btDevice.getFriendlyName():serviceName;
            record.setAttributeValue(attributeIds[0], new DataElement(DataElement.STRING,localName));
            connectionUrl = record.getConnectionURL(0,true);            
            connectionUrl = connectionUrl.substring(10, connectionUrl.length());
            connectionUrl = connectionUrl.substring(0, connectionUrl.indexOf(";"));                     
            
            // Accepts one client; the notifier is closed right after, so no further client is
            // accepted on it.
            connection = notifier.acceptAndOpen();
            
            notifier.close(); //close notifier
            sendFrame();
            connected = true;
        }
        catch(Exception ioe)
        {            
            connected = false;
            return;
        }
    }

    /**
     * Client path with a stored URL; receiveFrame runs whether or not the open succeeded, and
     * records the outcome in lastResult.
     */
    void connectToHost()
    {
        try
        {
            connection = (L2CAPConnection)Connector.open(connectionUrl);
            connected = true;
        }
        catch(Exception e)
        {
            
            connected = false;
        }
        
        receiveFrame();     
    }

    /**
     * Discovery only: the same inquiry and service search as discoverAndConnect, but it only
     * stores remoteName and connectionUrl for a later connect run, and ignores failures while
     * reading the record.
     */
    void findHost()
    {
        if(GameCanvas.verifyChecksumNine())
        {
            return;
        }

        try
        {            
            localDevice = LocalDevice.getLocalDevice();
            agent = localDevice.getDiscoveryAgent();           
            listener = new DeviceScanner(this);
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            synchronized(listener)
            {
                agent.startInquiry(DiscoveryAgent.GIAC, listener);
                try
                {
                    listener.wait();
                }
                catch(InterruptedException ie)
                {                        
                    connected = false;
                    return;
                }
            }
            devices = listener.foundDevices.elements();
            UUID uuids[] = new UUID[1];
            uuids[0] = new UUID(uuidString,false);
            searchListener = new ServiceDiscoveryListener(this);
            while(devices.hasMoreElements())
            {
                synchronized(searchListener){
                    agent.searchServices(attributeIds, uuids, (RemoteDevice) devices.nextElement(), searchListener);
                    try
                    {
                        searchListener.wait();
                    }
                    catch(InterruptedException ie)
                    {                        
                        connected = false;
                        return;
                    }
                }
            }
        }
        catch (BluetoothStateException bse)
        {            
            connected = false;
            return;
        }

            if(searchListener.serviceRecord != null)
            {
                try
                {
                    remoteName = searchListener.serviceRecord.getHostDevice().getFriendlyName(true);
                    LocalDevice.getLocalDevice().getFriendlyName();
                    connectionUrl = searchListener.serviceRecord.getConnectionURL(0, false);                    
                }
                catch(Exception e)
                {
                    
                }
                return;
            }
            
    }

    /**
     * Each close has its own try, so a failure on one still lets the other run; the connection
     * reference itself is kept.
     */
    void closeChannels()
    {
        try {
            connection.close();
        } catch (Exception ignore) {
        }
        try {
            notifier.close();
        } catch (Exception ignore) {
        }
        connected = false;
        notifier = null;
    }
    /**
     * Blocking read of one frame into inBuffer, whose byte 0 becomes GameCanvas2.currentLevel;
     * frameReady is cleared first so that a failed read leaves it false.
     */
    void receiveFrame() 
    {
        frameReady = false;
        try
        {            
            connection.receive(inBuffer);
            frameReady = true;
            GameCanvas2.currentLevel = inBuffer[0];     
            lastResult = 1;
        }
        catch(Exception e)
        {
            
            reset();
            lastResult = -1;
        }            
    }

    /**
     * The mode is chosen once per run: searchOnly only looks up a host; otherwise serverMode
     * selects the server, and a stored connectionUrl selects a direct connect over discovery.
     */
    @Override
    public final void run()
    {
        running = true;

        if(searchOnly)
        {
            findHost();
        }
        else
        {
          role = 1;

            if(serverMode)
            {
                startServer();
            }
            else
            {
                if(connectionUrl == null)
                {
                    discoverAndConnect();
                }
                else
                {
                    connectToHost();
                }
            }
            if(connected)
            {

                // Busy-waits with Thread.yield until frameReady is false, then does one paired
                // send and receive; an error calls reset, and its cleared connected flag ends the
                // loop at the next check.
                byte[] in = inBuffer, out = outBuffer;
                frameReady = false;

                while(connected)
                {
                    try
                    {
                        Thread.yield();
                    }
                    catch(Exception e)
                    {
                        
                    }

                    if(!frameReady)
                    {
                        long startTime;
                        long endTime;
                        startTime = GameCanvas.timeNow();
                        // The two sides use opposite orders, so each send meets a receive pending
                        // on the other side.
                        if(serverMode)
                        {
                                try
                                {
                                    connection.send(out);

                                }
                                catch (Exception iOE)
                                {
                                    reset();
                                   continue;
                                }

                                try
                                {
                                    connection.receive(in);
                                    frameReady = true;
                                }
                                catch(Exception e)
                                {
                                    
                                    reset();
                                    continue;
                                }
                        }
                        else
                        {                            
                                try
                                {
                                    connection.receive(in);
                                }
                                catch(Exception e)
                                {
                                    
                                    reset();
                                    continue;
                                }                                
                                try
                                {
                                    connection.send(out);
                                    frameReady = true;
                                }
                                catch(Exception e)
                                {
                                   
                                    reset();
                                    continue;
                                }
                        }
                        endTime = GameCanvas.timeNow();
                        // Measured only on a full exchange; an error skips this through continue.
                        lastLatency = endTime - startTime;
                    }

                }
            }

            // Teardown after the loop or a failed connect clears everything, including
            // connectionUrl, so the next client run discovers again.
            try
            {
                connection.close();
            }
            catch (Exception eIO1)
            {
            }
            connection = null;
            frameReady = false;
            notifier = null;
            serviceName = null;
            record = null;
            btDevice = null;
            listener = null;
            searchListener = null;
            remoteAddress = null;
            localDevice = null;
            agent = null;
            devices = null;
            connectionUrl = null;
            connected = false;
            searchOnly = false;
        }
        // Cleared on both paths, so searchOnly lasts for one run.
        searchOnly = false;
        running = false;
    }
    /**
     * Sends outBuffer with the current level in byte 0, and does nothing when
     * GameCanvas.verifyChecksumFifteen() is true; the other bytes go out as last written.
     */
    void sendFrame() 
    {
            if(GameCanvas.verifyChecksumFifteen())
            {
                return;
            }

            frameReady = false;
            outBuffer[0] = GameCanvas2.currentLevel;
            try
            {                         
                connection.send(outBuffer);                
                frameReady = true;    

            }
            catch(Exception e)
            {
                
                reset();
            }
        
    }

    /**
     * Each call starts a new thread on run; connected is cleared first so a leftover true doesn't
     * carry into it.
     */
    public void start()
    {
        worker = null;
        connected = false;
        worker = new Thread(this);
        worker.start();
    }
    /**
     * Drops the connection and all discovery state, leaving role, serverMode, running, lastResult
     * and the buffers alone; since connected becomes false, a running exchange loop exits.
     */
    public void reset()
    {
        connected = false;
        try
        {
            connection.close();
        }
        catch(Exception e)
        {
            
        }
        connection = null;
        searchOnly = false;
        frameReady = false;
        notifier = null;
        serviceName = null;
        record = null;
        btDevice = null;
        listener = null;
        searchListener = null;
        remoteAddress = null;
        localDevice = null;
        agent = null;
        devices = null;
        connectionUrl = null;
    }
}
