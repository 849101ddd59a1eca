import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.FutureTask;

import javax.bluetooth.L2CAPConnection;

import org.junit.Test;

/**
 * Race job, client side, and the race packet: the client sends its key bits as 4 bytes; a
 * 48-byte packet written with ByteConverter (negative floats included) places both karts and
 * gives the client its rank, lap and time; state 3 in word 11 ends the race; -7 on the result
 * closes the client's link and returns to the menu.
 */
public class RacePacketTest {

    static byte[] packet(float[] values) {
        byte[] packet = new byte[48];
        for (int i = 0; i < 12; i++) {
            System.arraycopy(ByteConverter.toBytes(Float.floatToIntBits(values[i])), 0, packet, 4 * i, 4);
        }
        return packet;
    }

    @Test
    public void clientSendsKeysShowsTheHostsPacketAndLeavesAfterTheEnd() throws Exception {
        TwoPlayer.bluetooth();
        FutureTask<L2CAPConnection> host = TwoPlayer.peer(() -> {
            L2CAPConnection client = TwoPlayer.accept();
            client.send(new byte[] {0, -1, 1});
            TwoPlayer.receive(client, 2);
            client.send(new byte[] {65});
            return client;
        });
        TwoPlayer.lobby();
        TwoPlayer.keys(-2, -7);
        Device.until(() -> RaceScreen2.state == 23, 60000);
        TwoPlayer.keys(-7);
        L2CAPConnection client = TwoPlayer.result(host, 10000);
        assertTrue("the client races", Device.waitFor(RaceScreen.class, 10000));

        TwoPlayer.keys(-5);
        Device.view.keyPressed(-1);
        int keys = 0;
        for (int i = 0; i < 20 && keys != 1; i++) {
            keys = ByteConverter.fromBytes(TwoPlayer.receive(client, 4));
        }
        Device.view.keyReleased(-1);
        assertEquals("up held: key bit 1", 1, keys);

        float[] values = {-436.208f, 315.845f, -1f, 0f, 120.5f, -300.25f, 0.5f, -0.866f, 2, 3, 123456, 0};
        client.send(packet(values));
        Kart[] karts = (Kart[]) TwoPlayer.race("cars");
        assertTrue("the packet arrives", Device.until(() -> karts[1].lap == 3, 5000));
        assertEquals(-436.208f, karts[0].getX(), 0f);
        assertEquals(315.845f, karts[0].getZ(), 0f);
        assertEquals(-1f, karts[0].getMatrixElement(2), 0f);
        assertEquals(120.5f, karts[1].getX(), 0f);
        assertEquals(-300.25f, karts[1].getZ(), 0f);
        assertEquals(-0.866f, karts[1].getMatrixElement(10), 0f);
        assertEquals("rank", 2, karts[1].rank);
        assertEquals("time", 123456, karts[1].elapsed);

        values[11] = 3;
        client.send(packet(values));
        assertTrue("the host's state 3 ends the race", Device.until(() -> TwoPlayer.race("state").equals(3), 5000));
        TwoPlayer.keys(-7);
        assertTrue("leaving returns to the menu", Device.waitFor(RaceScreen3.class, 5000));
        assertNull("the client's link is closed", BluetoothLink.reader);
    }
}
