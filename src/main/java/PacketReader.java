/*
 * Sends one queued message over a BluetoothLink from a polling thread. write stores the bytes on
 * the link and raises pending, and run, checking every 50 ms, transmits them and clears the flag.
 * Calls made while a message is pending are dropped.
 */

public final class PacketReader implements Runnable {
	private final BluetoothLink link;
	private boolean pending;

	public PacketReader(final BluetoothLink link) {
		this.link = link;
	}

	// sends the queued message while the link stays connected
	public final void run() {
		try {
			while (link.connected) {
				try {
					Thread.sleep(50L);
				} catch (final Exception ex) {
				}
				if (pending) {
					BluetoothLink.getConnection(link).send(BluetoothLink.getHeader(link));
					pending = false;
				}
			}
		} catch (final Exception ex2) {
		}
	}

	public final void write(final byte[] data) {
		if (!pending) {
			BluetoothLink.setHeader(link, data);
			pending = true;
		}
	}
}
