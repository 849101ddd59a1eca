/*
 * Runs a background Bluetooth L2CAP server that waits for a single incoming connection. The
 * constructor starts the thread at once; run makes the device discoverable, opens a notifier with
 * 128-byte receive and transmit MTUs, and then loops until a client connects. A successful accept
 * wraps that one connection in the static session and client objects, sets Music.state to 3 and
 * ends the loop. close later clears both objects' running flags and closes the connection.
 */
package unnamed;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

public final class LocalStore implements Runnable
{
    private LocalDevice localDevice;
    private Thread thread;
    private L2CAPConnectionNotifier notifier;
    private L2CAPConnection connection;

    private boolean running;

    private boolean accepting = false;

    public static BluetoothSender   session = null;
    public static BluetoothReceiver client  = null;

    public LocalStore()
    {
        this.thread = new Thread(this);

        this.running = true;
        this.thread.start();
    }

    public final void run()
    {
        try
        {
            this.localDevice = LocalDevice.getLocalDevice();

            this.localDevice.getDiscoveryAgent();

            this.localDevice.setDiscoverable(10390323/*GIAC*/);

            String url = "btl2cap://localhost:F0E0D0C0B0A000908077;ReceiveMTU=128;TransmitMTU=128";

            this.notifier = (L2CAPConnectionNotifier) Connector.open(url);
        }
        catch (Exception ex){}

        while(this.running)
        {
            try { Thread.sleep(50); } catch (Exception ex) {}

            this.connection = null;

            try
            {
                this.accepting = true;
                // acceptAndOpen blocks until a client connects, so stop takes effect only after
                // this call returns or fails.
                this.connection = this.notifier.acceptAndOpen();
            }
            catch (Exception ex){}
            finally
            {
                try
                {
                   if(this.notifier != null)
                   {
                        // The notifier is closed after every attempt, whether or not that attempt
                        // succeeded.
                        this.notifier.close();
                   }
                }
                catch (Exception ex){}
            }

            if(this.accepting)
            {
                try
                {
                    LocalStore.session = new BluetoothSender(this.connection);
                    LocalStore.client = new BluetoothReceiver(this.connection);

                    this.accepting = false;
                    this.running = false;

                    Music.state = 3;
                }
                catch (Exception ex){}
            }
        }
    }

    public final void close()
    {
        // Both statics are set only after a successful accept, so calling close before one throws
        // NullPointerException here.
        LocalStore.session.running = false;
        LocalStore.client.running = false;

        try
        {
            if(this.connection != null)
            {
                this.connection.close();
            }
        }
        catch (Exception ex){}

        this.localDevice = null;
        this.thread = null;
        this.notifier = null;
        this.connection = null;
    }

    public final void stop()
    {
        this.running = false;
    }
}
