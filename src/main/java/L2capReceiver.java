import javax.bluetooth.L2CAPConnection;

/**
 * This class receives packets over the L2CAP channel
 */
public final class L2capReceiver implements Runnable {

    private Thread thread;
    private L2CAPConnection connection;
    private byte[] buffer;
    boolean running;
    private boolean hasData;

    public L2capReceiver(L2CAPConnection connection) {
        hasData = false;
        this.connection = connection;
        // Holds 4 bytes. An L2CAP receive into a shorter buffer discards the rest of the packet.
        buffer = new byte[4];
        thread = new Thread(this);
        running = true;
        thread.start();
    }

    /**
     * receive blocks until a packet arrives. After one packet, nothing more is read until read()
     * clears hasData. Clearing running ends the loop only once receive returns.
     */
    public final void run() {
        try {            
            while (running) {
                try {
                    Thread.sleep(50L);
                } catch (Exception exception) {
                }
                
                if (!hasData) {
                    connection.receive(buffer);
                    hasData = true;
                }
            }
            
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns the same array every time, so the caller must use it before the next packet
     * overwrites it. Returns null when nothing is new.
     */
    public final byte[] read() {
        if (hasData) {
            hasData = false;
            return buffer;
        } else {
            return null;
        }
    }
}
