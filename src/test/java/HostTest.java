import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.FutureTask;

import org.junit.Test;

/**
 * Host job: the lobby opens the L2CAP server and waits (cancel returns to the menu); a joining
 * client gets car, colour and track (bytes 0, 1, 2), replies with car and colour, and gets 65.
 */
public class HostTest {

    @Test
    public void hostWaitsCancelsThenServesAJoiningClient() throws Exception {
        TwoPlayer.bluetooth();
        TwoPlayer.host();
        assertEquals("the host waits for a client", 2, RaceScreen2.state);
        TwoPlayer.keys(-7);
        assertTrue("cancelling the wait returns to the menu", Device.waitFor(RaceScreen3.class, 5000));
        assertFalse("the cancelled wait opens no link", Device.until(() -> Link.writer != null, 1000));

        TwoPlayer.keys(-7, -2, -7);
        TwoPlayer.keys(-1, -7, -4, -7, -2, -7, -7, -4, -7);
        FutureTask<byte[][]> client = TwoPlayer.peer(() -> TwoPlayer.lobby(TwoPlayer.connect(), new byte[] {0, 1}));
        byte[][] received = TwoPlayer.result(client, 60000);
        assertArrayEquals("car 4, colour 0 (red), track 5", new byte[] {4, 0, 5}, received[0]);
        assertEquals("65 starts the race", 65, received[1][0]);
        assertTrue("the host races", Device.waitFor(RaceScreen.class, 10000));
        assertEquals(5, RaceScreen2.trackId);
    }
}
