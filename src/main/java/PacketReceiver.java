/**
 * This class receives packets over the link's connection
 */
final class PacketReceiver implements Runnable {

    private boolean received;
    private final BluetoothLink link;

    public PacketReceiver(BluetoothLink link) {
        this.link = link;
        received = false;
    }

    /**
     * Polls every 50 ms and reads a new packet only after read() has cleared the flag. Any
     * exception from receive ends the thread.
     */
    public final void run() {
        try {
            while (link.connected) {
                try {
                    Thread.sleep(50L);
                } catch (Exception exception) {
                }

                if (!received) {
                    BluetoothLink.getConnection(link).receive(BluetoothLink.getBuffer(link));
                    received = true;
                }
            }

            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns the link's buffer, or null when no packet has arrived since the last call.
     */
    public final byte[] read() {
        if (received) {
            received = false;
            return BluetoothLink.getBuffer(link);
        } else {
            return null;
        }
    }
}
