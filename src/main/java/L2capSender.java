import javax.bluetooth.L2CAPConnection;

/**
 * This class sends packets over the L2CAP channel
 */
public final class L2capSender implements Runnable {

    private Thread thread;
    private L2CAPConnection connection;
    private byte[] buffer;
    boolean running;
    private boolean pendingSend;

    /**
     * pendingSend starts false, so nothing is sent until data is queued.
     */
    public L2capSender(L2CAPConnection connection) {
        this.connection = connection;
        buffer = new byte[32];
        thread = new Thread(this);
        running = true;
        thread.start();
    }

    /**
     * Sends at most one packet every 50 ms. An exception from send ends the thread.
     */
    public final void run() {
        try {
            while (running) {
                try {
                    Thread.sleep(50L);
                } catch (Exception exception) {
                }
                
                if (pendingSend) {
                    pendingSend = false;
                    connection.send(buffer);
                }
            }
            
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Stores the caller's array rather than a copy, so changing it before it goes out changes what
     * is sent. Data written while a send is pending replaces it, so the newest packet goes out.
     */
    public final void write(byte[] data) {
        buffer = data;
        pendingSend = true;
    }
}
