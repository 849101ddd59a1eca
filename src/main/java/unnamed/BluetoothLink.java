/*
 * Finds a nearby Bluetooth device that offers one particular service, opens an L2CAP connection to
 * it, and then starts two worker threads over that link. The constructor starts a background
 * thread that runs a general inquiry. From then on the DiscoveryListener callbacks drive the work:
 * each discovered device is collected, every device is searched for the service, the L2CAP-scheme
 * record is kept, and a completed search opens the connection. The workers reach the header and
 * buffer arrays and the connection through the static accessors, and shutdown releases all of it.
 */
package unnamed;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class BluetoothLink implements Runnable, DiscoveryListener {
    /**
     * inquiryThread only executes run(); the other two are created once the connection opens, and
     * they execute sender and receiver.
     */
    private Thread inquiryThread, receiveThread, sendThread;
    private LocalDevice localDevice;

    private DiscoveryAgent discoveryAgent;
    private ServiceRecord serviceRecord;
    private L2CAPConnection connection;
    /**
     * foundDevices holds each discovered device once; serviceList is only allocated and cleared
     * here.
     */
    private Vector foundDevices, serviceList;

    /**
     * Arrays of 4 and 64 bytes that the workers share through getHeader and getBuffer; setHeader
     * can swap in a different header array.
     */
    private byte[] header;
    private byte[] buffer;

    /**
     * Static, so only one link's workers are reachable at a time. They are built in the
     * constructor but run only after a connection opens, and shutdown sets both to null.
     */
    public static SendWorker receiver;
    public static PacketReceiver sender;

    /**
     * Becomes true only after Connector.open succeeds, and shutdown sets it back to false.
     */
    public boolean connected = false;

    public BluetoothLink() {
        foundDevices = new Vector();
        serviceList = new Vector();

        header = new byte[4];
        buffer = new byte[64];

        // Start our inquiry
        inquiryThread = new Thread(this);
        // run() returns as soon as the inquiry is issued; discovery results then arrive on the
        // listener callbacks.
        inquiryThread.start();

        receiver = new SendWorker(this);
        sender = new PacketReceiver(this);
    }

    // Called after a device inquiry completes.
    public final void inquiryCompleted(int discType) {
        // Only a normal completion triggers service searches; a terminated or failed inquiry
        // leaves the link unconnected.
        switch (discType) {
            case DiscoveryListener.INQUIRY_COMPLETED:
                // Let's immediately search for our service
                UUID[] searchUUIDSet = new UUID[1];
                searchUUIDSet[0] = new UUID("F0E0D0C0B0A000908077", false);

                // One search is started per found device, and all of them report to this listener;
                // a device whose search cannot start is skipped.
                for (int i = 0; i < foundDevices.size(); i++) {
                    RemoteDevice rd = (RemoteDevice) foundDevices.elementAt(i);
                    try {
                        discoveryAgent.searchServices(null, searchUUIDSet, rd, this);
                    } catch (Exception e) {
                    }
                }
                break;
        }
    }

    // Called when a device is found during the running of an Inquiry.
    public final void deviceDiscovered(RemoteDevice rd, DeviceClass dc) {
        // We want unique devices only
        if (foundDevices.indexOf(rd) == -1)
            foundDevices.addElement(rd);
    }

    // Called once a service search completes.
    public final void serviceSearchCompleted(int transID, int respCode) {
        String connectionURL;

        // Only SERVICE_SEARCH_COMPLETED acts; an error, no records or termination all leave
        // connected false.
        switch (respCode) {
            case DiscoveryListener.SERVICE_SEARCH_ERROR:
                break;
            case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
                // Once one search has connected, later completions are ignored.
                if (connected) break;
                // serviceRecord is shared by every search, so this uses whichever L2CAP record
                // servicesDiscovered stored last, and requests authentication without encryption.
                connectionURL = serviceRecord.getConnectionURL(ServiceRecord.AUTHENTICATE_NOENCRYPT, false);
                try {
                    // Open the connection
                    connection = (L2CAPConnection) Connector.open(connectionURL);
                    // This state value is set before connected becomes true and before either
                    // worker starts.
                    Music.state = 22;
                    connected = true;
                    // sendThread runs the PacketReceiver and receiveThread runs the SendWorker;
                    // both start after connection is assigned, so getConnection already returns
                    // it.
                    sendThread = new Thread(sender);
                    sendThread.start();
                    receiveThread = new Thread(receiver);
                    receiveThread.start();
                } catch (Exception e) {
                }

                break;
            case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
                break;
            case DiscoveryListener.SERVICE_SEARCH_TERMINATED:
                break;
        }
    }

    // Called when a new service is found during a service search.
    public final void servicesDiscovered(int transID, ServiceRecord[] services) {
        String connectionURL;
        int endOfSchemeLocation;
        String scheme;

        // Keep the record that offers an L2CAP connection
        for (int serviceCount = 0; serviceCount < services.length; serviceCount++) {
            services[serviceCount].getAttributeIDs();

            // The URL is fetched only to read its scheme, which is the text before the first
            // colon. If several records match, the last one wins.
            connectionURL = services[serviceCount].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            endOfSchemeLocation = connectionURL.indexOf(':');

            scheme = connectionURL.substring(0, endOfSchemeLocation);

            if (scheme.equals("btl2cap"))
                serviceRecord = services[serviceCount];
        }
    }

    /**
     * Runs on inquiryThread. If getting the local device or starting the inquiry fails, the thread
     * simply ends, with no discovery and no connection.
     */
    public final void run() {
        try {
            localDevice = LocalDevice.getLocalDevice();

            // Get a pointer to the discovery agent
            discoveryAgent = localDevice.getDiscoveryAgent();

            // Start a general inquiry; results are reported to this listener
            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (Exception e) {
        }
    }

    /**
     * Closes the connection first and then drops every reference. Nulling the thread fields does
     * not stop those threads. Afterwards the static receiver and sender are null, and the
     * accessors return null.
     */
    public final void shutdown() {
        connected = false;
        try {
            if (connection != null)
                connection.close();
        } catch (Exception e) {

        }
        inquiryThread = null;
        localDevice = null;
        discoveryAgent = null;
        serviceRecord = null;
        connection = null;
        if (foundDevices != null)
            foundDevices.removeAllElements();
        foundDevices = null;
        if (serviceList != null)
            serviceList.removeAllElements();
        serviceList = null;
        header = null;
        buffer = null;
        receiver = null;
        sender = null;
        sendThread = null;
        receiveThread = null;

    }

    /**
     * These accessors read the fields directly, so callers always see the current arrays,
     * including a header replaced by setHeader.
     */
    public static byte[] getHeader(BluetoothLink obj) {
        return obj.header;
    }

    public static byte[] setHeader(BluetoothLink obj, byte[] h) {
        return obj.header = h;
    }

    public static byte[] getBuffer(BluetoothLink obj) {
        return obj.buffer;
    }

    public static L2CAPConnection getConnection(BluetoothLink obj) {
        return obj.connection;
    }
}
