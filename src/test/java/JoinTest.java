import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.FutureTask;

import javax.bluetooth.L2CAPConnection;

import org.junit.Test;

/**
 * Join job: the lobby searches (cancel returns to the menu); it finds the host by inquiry and
 * service search, takes the host's car, colour and track, picks its colour, sends car and colour,
 * and races once 65 arrives.
 */
public class JoinTest {

    @Test
    public void joinSearchesCancelsThenJoinsAHost() throws Exception {
        TwoPlayer.bluetooth();
        TwoPlayer.lobby();
        TwoPlayer.keys(-2, -7);
        assertEquals("the client searches", 21, RaceScreen2.state);
        TwoPlayer.keys(-7);
        assertTrue("cancelling the search returns to the menu", Device.waitFor(RaceScreen3.class, 5000));

        FutureTask<byte[]> host = TwoPlayer.peer(() -> {
            L2CAPConnection client = TwoPlayer.accept();
            client.send(new byte[] {5, 2, 6});
            byte[] reply = TwoPlayer.receive(client, 2);
            client.send(new byte[] {65});
            return reply;
        });
        TwoPlayer.keys(-7, -2, -7, -2, -7);
        assertTrue("the host's choices arrive", Device.until(() -> RaceScreen2.state == 23, 60000));
        assertEquals("the host's track", 6, RaceScreen2.trackId);
        TwoPlayer.keys(-4, -4, -7);
        assertArrayEquals("the host's car, colour 1 (yellow)", new byte[] {5, 1}, TwoPlayer.result(host, 10000));
        assertTrue("the client races", Device.waitFor(RaceScreen.class, 10000));
    }
}
