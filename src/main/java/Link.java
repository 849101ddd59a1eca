/*
 * Runs a background Bluetooth L2CAP server that waits for a single incoming connection. The
 * constructor starts the thread at once; run makes the device discoverable, opens a notifier with
 * 128-byte receive and transmit MTUs, and then loops until a client connects. A successful accept
 * wraps that one connection in the static writer and reader objects, sets RaceScreen2.state to 3
 * and ends the loop. close ends the loop too, clears both objects' running flags and closes the
 * connection and the notifier.
 */

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

public final class Link implements Runnable
{
    private LocalDevice localDevice;
    private Thread thread;
    private L2CAPConnectionNotifier notifier;
    private L2CAPConnection connection;

    private boolean running;

    private boolean accepting = false;

    public static L2capSender   writer = null;
    public static L2capReceiver reader = null;

    public Link()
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

            this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);

            String url = "btl2cap://localhost:F0E0D0C0B0A000908077;ReceiveMTU=128;TransmitMTU=128";

            this.notifier = (L2CAPConnectionNotifier) Connector.open(url);
        }
        // Without a notifier no client can connect, so the loop does not start.
        catch (Exception ex){ this.running = false; }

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
            catch (Exception ex){ this.accepting = false; }
            finally
            {
                try
                {
                   if(this.notifier != null && this.accepting)
                   {
                        // The notifier is closed once a client is accepted; after a failed attempt
                        // it stays open for the next one.
                        this.notifier.close();
                   }
                }
                catch (Exception ex){}
            }

            if(this.accepting)
            {
                try
                {
                    Link.writer = new L2capSender(this.connection);
                    Link.reader = new L2capReceiver(this.connection);

                    this.accepting = false;
                    this.running = false;

                    RaceScreen2.state = 3;
                }
                catch (Exception ex){}
            }
        }
    }

    public final void close()
    {
        // Ends the accept loop: the notifier closed below makes a waiting accept fail.
        this.running = false;

        // Both statics are null until the first accept, when there are no workers to stop.
        if(Link.writer != null)
        {
            Link.writer.running = false;
            Link.reader.running = false;
        }

        try
        {
            if(this.connection != null)
            {
                this.connection.close();
            }
        }
        catch (Exception ex){}

        try { this.notifier.close(); } catch (Exception ex) {}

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
