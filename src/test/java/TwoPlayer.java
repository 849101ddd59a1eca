import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.emu.EmuServer;

/**
 * Two-player test helper. BlueCove's EmuServer runs in this JVM on a free loopback port; the game
 * is one emulated device (every thread without its own stack), and the other player is a peer
 * thread on its own BlueCove stack, speaking the game's protocol with raw javax.bluetooth.
 */
final class TwoPlayer {
    static final String UUID = "F0E0D0C0B0A000908077";

    /** Starts the emulator server and the game's stack; call before Device.start(). */
    static void bluetooth() throws Exception {
        ServerSocket free = new ServerSocket(0);
        String port = String.valueOf(free.getLocalPort());
        free.close();
        EmuServer.main(new String[] {"--port", port});
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
        BlueCoveImpl.useThreadLocalBluetoothStack();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
    }

    /** Runs the other player on its own thread and its own Bluetooth device. */
    static <T> FutureTask<T> peer(final Callable<T> body) {
        FutureTask<T> task = new FutureTask<T>(() -> {
            BlueCoveImpl.useThreadLocalBluetoothStack();
            return body.call();
        });
        Thread thread = new Thread(task, "peer");
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    static <T> T result(FutureTask<T> peer, long ms) throws Exception {
        return peer.get(ms, TimeUnit.MILLISECONDS);
    }

    /** Presses keys one by one, letting the render loop run frames between them. */
    static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            Device.press(code);
            Thread.sleep(250);
        }
    }

    /** Title, main menu, prompt's lower button: the two-player lobby. */
    static void lobby() throws InterruptedException {
        Device.start();
        Device.waitFor(TitleScreen.class, 5000);
        keys(-2, -7);
        Device.waitFor(RaceScreen3.class, 15000);
        keys(-7, -2, -7);
        Device.waitFor(RaceScreen2.class, 5000);
    }

    /** Lobby to the open server: host, category 69, second track, track info, colour 0 (red). */
    static void host() throws InterruptedException {
        lobby();
        keys(-1, -7, -4, -7, -2, -7, -7, -4, -7);
    }

    /** The peer as client: finds the host by a service search and connects. */
    static L2CAPConnection connect() throws Exception {
        DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        String url = null;
        for (int i = 0; i < 5 && url == null; i++) {
            url = agent.selectService(new UUID(UUID, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        }
        return (L2CAPConnection) Connector.open(url);
    }

    /** The peer as host: opens the game's L2CAP service and waits for the client. */
    static L2CAPConnection accept() throws Exception {
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        L2CAPConnectionNotifier notifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:" + UUID + ";ReceiveMTU=128;TransmitMTU=128");
        L2CAPConnection connection = notifier.acceptAndOpen();
        notifier.close();
        return connection;
    }

    /** The peer as client after connecting: takes the host's three bytes, replies, takes 65. */
    static byte[][] lobby(L2CAPConnection host, byte[] reply) throws Exception {
        byte[] choices = receive(host, 3);
        host.send(reply);
        return new byte[][] {choices, receive(host, 1)};
    }

    /** Receives one packet, waiting up to 10 s for it. */
    static byte[] receive(L2CAPConnection connection, int length) throws Exception {
        if (!Device.until(() -> {
            try {
                return connection.ready();
            } catch (Exception e) {
                return true;
            }
        }, 10000)) {
            throw new AssertionError("no packet within 10 s");
        }
        byte[] packet = new byte[length];
        connection.receive(packet);
        return packet;
    }

    /** Word i of a race packet, read back as RaceScreen does. */
    static float word(byte[] packet, int i) {
        byte[] word = {packet[4 * i], packet[4 * i + 1], packet[4 * i + 2], packet[4 * i + 3]};
        return Float.intBitsToFloat(ByteConverter.fromBytes(word));
    }

    /** A private field of the race screen (its state or its karts). */
    static Object race(String name) {
        return Device.field(Device.screen(), name);
    }
}
