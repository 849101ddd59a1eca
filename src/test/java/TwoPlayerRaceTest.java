import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.FutureTask;

import javax.bluetooth.L2CAPConnection;

import org.junit.Test;

/**
 * Race job, host side: the client's key bits drive its kart, the host's keys its own, and every
 * 48-byte packet carries both karts, the client's rank, lap and time, and the race state; once a
 * lap counter passes 3 the host shows the result and the client gets state 3.
 */
public class TwoPlayerRaceTest {
    static volatile byte[] latest;

    @Test
    public void hostDrivesBothKartsAndEndsTheRace() throws Exception {
        TwoPlayer.bluetooth();
        TwoPlayer.host();
        FutureTask<byte[]> client = TwoPlayer.peer(() -> {
            L2CAPConnection host = TwoPlayer.connect();
            TwoPlayer.lobby(host, new byte[] {0, 1});
            for (int n = 0; ; n++) {
                // Up (bit 1) five times: the client's kart at full speed.
                host.send(ByteConverter.toBytes(n < 5 ? 1 : 0));
                latest = TwoPlayer.receive(host, 48);
                if (TwoPlayer.word(latest, 11) == 3) {
                    return latest;
                }
            }
        });
        assertTrue("the host races", Device.waitFor(RaceScreen.class, 60000));
        TwoPlayer.keys(-5);
        Thread.sleep(2000);
        byte[] before = latest;
        Thread.sleep(2000);
        assertEquals("the host's kart stands", TwoPlayer.word(before, 0), TwoPlayer.word(latest, 0), 0f);
        assertTrue("the client's keys move its kart", TwoPlayer.word(before, 4) != TwoPlayer.word(latest, 4));
        before = latest;
        TwoPlayer.keys(-1, -1, -1, -1, -1);
        assertTrue("the host's keys move its kart", TwoPlayer.word(before, 0) != TwoPlayer.word(latest, 0));
        assertEquals("the client leads", 1, TwoPlayer.word(latest, 8), 0f);
        assertEquals("lap 1", 1, TwoPlayer.word(latest, 9), 0f);
        assertTrue("the client's time runs", TwoPlayer.word(latest, 10) > 3000);

        // A lap takes minutes here: the host's kart is put past its third lap.
        ((Kart[]) TwoPlayer.race("cars"))[0].lap = 4;
        byte[] end = TwoPlayer.result(client, 5000);
        assertEquals("the host shows the result", 3, TwoPlayer.race("state"));
        assertEquals("the client's rank at the end", 1, TwoPlayer.word(end, 8), 0f);
    }
}
