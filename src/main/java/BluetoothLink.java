/*
 * Finds nearby Bluetooth devices, asks each one for a single service, and opens an L2CAP channel
 * to it before starting the read and write workers. The constructor starts a thread on run(),
 * which begins a general inquiry. deviceDiscovered collects distinct devices, inquiryCompleted
 * searches each of them, servicesDiscovered keeps the btl2cap record, and serviceSearchCompleted
 * opens the channel from that record. The workers reach the channel, header and buffer through the
 * static accessors at the end, and close() tears everything down.
 */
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

    private Thread discoveryThread;
    private Thread readThread;
    private Thread writeThread;
    private LocalDevice localDevice;
    private DiscoveryAgent discoveryAgent;
    private ServiceRecord serviceRecord;
    private L2CAPConnection channel;
    /**
     * Holds each RemoteDevice once; indexOf relies on RemoteDevice.equals, which compares
     * Bluetooth addresses, so a device reported twice is not searched twice.
     */
    private Vector devices;
    private Vector foundServices;
    private byte[] header;
    private byte[] buffer;
    /**
     * Static, so the PacketReceiver and PacketReader of the latest BluetoothLink replace those of
     * any earlier one, and close() nulls them for the whole class.
     */
    static PacketReceiver reader;

    static PacketReader writer;
    boolean connected = false;

    BluetoothLink() {
        devices = new Vector();
        foundServices = new Vector();
        header = new byte[4];
        buffer = new byte[64];
        discoveryThread = new Thread(this);
        discoveryThread.start();
        reader = new PacketReceiver(this);

        writer = new PacketReader(this);
    }

    /**
     * Only a normal completion starts service searches; a terminated or failed inquiry leaves the
     * collected devices unsearched.
     */
    public final void inquiryCompleted(int discType) {

        switch (discType) {
        case DiscoveryListener.INQUIRY_COMPLETED:
            UUID[] uuidSet = (new UUID[]{
                  new UUID("F0E0D0C0B0A000908077", false)
            });

            for (int i = 0; i < devices.size(); i++) {

                RemoteDevice btDevice =
                      (RemoteDevice) devices.elementAt(i);
                try {
                    // A null attribute set asks for the default attributes only. A device whose
                    // search cannot start is skipped silently, and each search that does start
                    // later calls back servicesDiscovered and serviceSearchCompleted.
                    discoveryAgent.searchServices(null, uuidSet, btDevice, this);
                } catch (Exception excep) {
                }
            }

            break;
        }

    }

    public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {

        if (devices.indexOf(btDevice) == -1) {
            devices.addElement(btDevice);
        }

    }

    public final void serviceSearchCompleted(int transID, int respCode) {

        switch (respCode) {
        // serviceRecord is the last btl2cap record seen in servicesDiscovered. The threads start
        // only after the channel opens and connected is set.
        case SERVICE_SEARCH_COMPLETED:
            // Once one search has connected, later completions are ignored.
            if (connected) break;
            String serviceURL = serviceRecord.getConnectionURL(ServiceRecord.AUTHENTICATE_NOENCRYPT, false);

            try {

                channel = (L2CAPConnection) Connector.open(serviceURL);
                RaceScreen2.state = 22;
                connected = true;
                writeThread = new Thread(writer);
                writeThread.start();

                readThread = new Thread(reader);
                readThread.start();

            } catch (Exception excep) {
            }
            break;
        case SERVICE_SEARCH_ERROR:

             break;
        case SERVICE_SEARCH_NO_RECORDS:

             break;
        }
    }

    public final void servicesDiscovered(int transID,
          ServiceRecord[] servRecord) {

        for (int i = 0; i < servRecord.length; i++) {

            servRecord[i].getAttributeIDs();

            // The scheme is the text before the first colon, so a record offering btspp is passed
            // over; when several btl2cap records arrive, across any number of calls, the last one
            // wins.
            String url = servRecord[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);

            int pos = url.indexOf(":");
            String protocol = url.substring(0, pos);
            if ( protocol.equals("btl2cap") ) {
                serviceRecord = servRecord[i];
            }
        }

    }

    /**
     * Runs on discoveryThread and returns once the inquiry has started; later progress arrives
     * through the DiscoveryListener callbacks. Any failure here ends discovery quietly and
     * connected stays false.
     */
    public final void run() {
        try {
            localDevice = LocalDevice.getLocalDevice();
            discoveryAgent = localDevice.getDiscoveryAgent();
            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (Exception excep) {

        }

    }

    public final void close() {

        // Cleared before the channel closes. A search still running is cancelled, so it cannot
        // connect later. A close failure is ignored and every field is still dropped.
        connected = false;
        try { discoveryAgent.cancelInquiry(this); } catch (Exception excep) {}
        try {
           if (channel != null) {
                channel.close();
            }
        } catch (Exception excep) {

        }
        discoveryThread = null;
        localDevice = null;
        discoveryAgent = null;
        serviceRecord = null;
        channel = null;
        if (devices != null) {
            devices.removeAllElements();
        }
        devices = null;
        if (foundServices != null) {
            foundServices.removeAllElements();
        }
        foundServices = null;
        header = null;
        buffer = null;
        reader = null;
        writer = null;
        writeThread = null;
        readThread = null;
    }

    /**
     * Static accessors give the worker classes the private fields; getConnection returns null
     * before the channel opens and after close().
     */
    static byte[] getHeader(BluetoothLink link) {

        return link.header;
    }

    static L2CAPConnection getConnection(BluetoothLink link) {

        return link.channel;
    }

    /**
     * Swaps in a new header array for this link and hands back that same array.
     */
    static byte[] setHeader(BluetoothLink link, byte[] h) {

        link.header = h;
        return h;
    }

    static byte[] getBuffer(BluetoothLink link) {

        return link.buffer;
    }
}
