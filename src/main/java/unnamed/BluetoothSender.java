/*
 * Sends one packet at a time on a thread started by the constructor, checking every 50 ms. setData
 * stores the caller's array itself and drops new data while a packet is pending, so changes to
 * that array before the send go out with it. Any exception ends the thread.
 */
package unnamed;

import javax.bluetooth.L2CAPConnection;

public final class BluetoothSender implements Runnable {
  private Thread thread;
  
  private L2CAPConnection connection;
  
  private byte[] buffer;
  
  public boolean running = false;
  
  private boolean pending = false;
  
  public BluetoothSender(L2CAPConnection connection) {
    this.connection = connection;
    this.buffer = new byte[32];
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
        if (this.pending) {
          this.connection.send(this.buffer);
          this.pending = false;
        } 
      } 
    } catch (Exception exception) {}
  }
  
  // Queues data for sending; ignored while a previous packet is still pending
  public final void setData(byte[] data) {
    if (!this.pending) {
      this.buffer = data;
      this.pending = true;
    } 
  }
}
