/*
 * Receives packets into a BluetoothLink's buffer through its static accessors, looping while the
 * link's active flag stays set. takeData returns that shared buffer once per packet and clears the
 * flag so the loop receives again; any exception ends the loop.
 */
package unnamed;

public final class PacketReceiver implements Runnable {
	private final BluetoothLink link;
	private boolean received;

	public PacketReceiver(BluetoothLink link) {

		this.link = link;
		this.received = false;
	}

	public final void run() {
		try {
			while (this.link.active) {
				try {
					Thread.sleep(50L);
				} catch (Exception e) {
				}
				// wait for the next packet only after the previous one was taken
				if (!this.received) {
					BluetoothLink.getConnection(this.link).receive(BluetoothLink.getBuffer(this.link));
					this.received = true;
				}
			}
		} catch (Exception exception) {
		}
	}

	public final byte[] takeData() {
		if (this.received) {
			this.received = false;
			return BluetoothLink.getBuffer(this.link);
		}
		return null;
	}
}
