/*
 * Receives packets on a thread started by the constructor, polling every 50 ms. A packet is read
 * into one 4-byte buffer only after the previous one was taken, so takeData returns that same
 * array and clears the flag, letting the thread receive again. Any exception ends the thread
 * silently.
 */
package unnamed;

import javax.bluetooth.L2CAPConnection;

public final class BluetoothReceiver implements Runnable {
  private Thread thread;
  
  private L2CAPConnection connection;
  
  private byte[] buffer;
  
  public boolean running = false;
  
  private boolean received = false;
  
  public BluetoothReceiver(L2CAPConnection connection) {
    this.connection = connection;
    this.buffer = new byte[4];
    this.thread = new Thread(this);
    this.running = true;
    this.thread.start();
  }
  
  public final void run() {
    try {
      while (this.running) {
        try {
          Thread.sleep(50L);
        } catch (Exception exception) {}
        // wait for the next packet only after the previous one was taken
        if (!this.received) {
          this.connection.receive(this.buffer);
          this.received = true;
        } 
      } 
    } catch (Exception exception) {}
  }
  
  public final byte[] takeData() {
    if (this.received) {
      this.received = false;
      return this.buffer;
    } 
    return null;
  }
}
