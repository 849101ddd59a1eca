/*
 * Drives the main menu with key presses through Device and reads the results from RaceScreen3's
 * static state, subScreen and phase and from MidiPlayer and MainMIDlet flags. Each test starts
 * from the list's row 0, set up by onTheList, and most walk back there with back and up keys. The
 * last two tests call MultiTapInput and RecordStorage directly rather than through keys. Key -2
 * moves down, -1 up, -3 left, -4 right, -7 confirms and -6 goes back, as the assertions show.
 * savedNamesArePicked rewrites the RMS store, and the store test restores the original order at
 * its end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The main menu's jobs, driven by keys through GameView from the list (row 0), each ending there;
 * then the rules they rest on. The title was passed with its first item, so music plays.
 */
public class MenuTest {

    @Before
    public void onTheList() throws Exception {
        // Polls for up to 2000 ms, because the menu may still be settling after the title hands
        // over.
        Device.toMenu();
        assertTrue("on the list, row 0", Device.until(() -> RaceScreen3.state == 0 && RaceScreen3.subScreen == 0, 2000));
    }

    @Test
    public void listHasFiveEntriesAndWrapsBothWays() {
        // Four down presses step subScreen 1, 2, 3, 4; the fifth press, below, wraps to 0, so the
        // list has exactly five rows.
        for (int row = 1; row <= 4; row++) {
            Device.press(-2);
            assertEquals(row, RaceScreen3.subScreen);
        }
        Device.press(-2);
        assertEquals("down from the last row wraps to the first", 0, RaceScreen3.subScreen);
        Device.press('2');
        assertEquals("'2' acts as up and wraps to the last row", 4, RaceScreen3.subScreen);
        Device.press('8');
        assertEquals("'8' acts as down", 0, RaceScreen3.subScreen);
    }

    @Test
    public void entryZeroPromptsAndBackKeysReturn() throws Exception {
        Device.press(-7);
        assertEquals("the prompt", 10, RaceScreen3.state);
        Device.press(-6);
        assertEquals("back from the prompt to the list", 0, RaceScreen3.state);
        // Lower button, then upper again: the confirm opens the profile panel, not the lobby.
        Device.press(-7);
        // Down then up leaves the prompt's choice where it started, so the next confirm behaves as
        // the first one did.
        Device.press(-2);
        Device.press(-1);
        Device.press(-7);
        // The panel is a state of the same RaceScreen3, not a new screen, so state and the back
        // keys keep working on it.
        assertTrue(Device.screen() instanceof RaceScreen3);
        assertEquals("the profile panel", 1, RaceScreen3.state);
        // Each back press climbs one level: panel (1) to prompt (10) to list (0).
        Device.press(-6);
        assertEquals("back from the panel to the prompt", 10, RaceScreen3.state);
        Device.press(-6);
        assertEquals(0, RaceScreen3.state);
    }

    @Test
    public void savedNamesArePickedAndANewNameIsStoredFirst() throws Exception {
        // A snapshot taken before anything is typed, so the shift of the saved names can be
        // checked at the end.
        byte[][] stored = GameView.data.loadRecords();
        Device.press(-7);
        Device.press(-7);
        // Device.field reads the private savedNames field, so the panel must hold the same four
        // names that RMS returns.
        assertArrayEquals("the panel holds the four names kept in RMS", stored, (byte[][]) Device.field(Device.screen(), "savedNames"));
        // Pointer to the list, one name down, confirm: the mode choice shows the second name.
        Device.press(-2);
        Device.press(-2);
        Device.press(-7);
        assertTrue("mode choice", Device.until(() -> RaceScreen3.phase == 2, 3000));
        // Index 1 is the second name, because the pointer moved down one row from the first name.
        assertEquals(1, Resources.textIndex);
        Device.press(-6);
        assertTrue(Device.until(() -> RaceScreen3.phase == 0, 3000));
        // Pointer back to its start row, confirm: multi-tap entry. "2 2 3" types 34 and 36; the
        // second commits only through the pause (the tick's frame time).
        Device.press(-1);
        Device.press(-7);
        assertTrue("name entry", Device.until(() -> RaceScreen3.phase == 1, 3000));
        Device.press('2');
        Device.press('2');
        Device.press('3');
        // 1500 ms is more than the 1000 ms wait that commits a letter in
        // multiTapCyclesCommitsAndDeletes.
        Thread.sleep(1500);
        Device.press(-5);
        assertEquals("stored, on to the mode choice", 2, RaceScreen3.phase);
        // A restart reads the store again through a new RecordStorage, as GameView builds one.
        byte[][] reread = new RecordStorage().loadRecords();
        assertArrayEquals(new byte[] {34, 36}, reread[0]);
        // Slot i now holds the old slot i-1, so the old fourth name is dropped and the store keeps
        // four names.
        for (int i = 1; i < 4; i++) {
            assertArrayEquals("the others shift down", stored[i - 1], reread[i]);
        }
        Device.press(-6);
        assertTrue(Device.until(() -> RaceScreen3.phase == 0, 3000));
        Device.press(-6);
        Device.press(-6);
        assertEquals(0, RaceScreen3.state);
    }

    @Test
    public void optionsGateMusicAndSetVibration() throws Exception {
        Device.press(-2);
        Device.press(-7);
        assertEquals(1, RaceScreen3.state);
        // The music row already shows on, so confirming it leaves playback running.
        Device.press(-7);
        assertTrue("the shown value already matches: confirm does nothing", Device.musicPlaying());
        // Both the flag and actual playback are checked, so the setting has to reach the player
        // and not only the field.
        Device.press(-4);
        Device.press(-7);
        assertFalse("music off", MidiPlayer.musicOn);
        assertFalse(Device.musicPlaying());
        Device.press(-3);
        Device.press(-7);
        assertTrue("music on", MidiPlayer.musicOn);
        assertTrue(Device.musicPlaying());
        // Down moves to the second row, vibration, where right plus confirm turns it off and left
        // plus confirm turns it on.
        Device.press(-2);
        Device.press(-4);
        Device.press(-7);
        assertFalse("vibration off", MainMIDlet.vibrateEnabled);
        Device.press(-3);
        Device.press(-7);
        assertTrue("vibration on (and one vibration)", MainMIDlet.vibrateEnabled);
        // Up also puts entry 0's pointer back on its start row (it moved with the down key).
        Device.press(-1);
        Device.press(-6);
        assertTrue(Device.until(() -> RaceScreen3.state == 0, 3000));
        // The list is on row 1 after the first down press, so up returns it to row 0.
        Device.press(-1);
    }

    @Test
    public void textPagesOpenAndClose() {
        for (int row = 2; row <= 3; row++) {
            // Presses down until subScreen reaches the wanted row, so it works from row 0 for page
            // 2 and from row 2 for page 3.
            while (RaceScreen3.subScreen != row) {
                Device.press(-2);
            }
            Device.press(-7);
            assertEquals("page " + row + " open", 1, RaceScreen3.state);
            Device.press(-6);
            assertEquals("page " + row + " closed", 0, RaceScreen3.state);
        }
        // Three up presses go from row 3 back to row 0.
        Device.press(-1);
        Device.press(-1);
        Device.press(-1);
    }

    @Test
    public void hidingPausesAndStopsMusicUntilStar() throws Exception {
        assertTrue(Device.musicPlaying());
        Display display = Display.getDisplay(GameView.midlet);
        Device.view.keyPressed('#');
        display.setCurrent(new Form(""));
        assertTrue("hidden: music stops", Device.until(() -> !Device.musicPlaying(), 2000));
        display.setCurrent(Device.view);
        Device.view.keyReleased('#');
        // While paused, down and confirm change neither the row nor the state.
        Device.press(-2);
        Device.press(-7);
        assertEquals("paused: keys do nothing", 0, RaceScreen3.subScreen);
        assertEquals(0, RaceScreen3.state);
        Device.press('*');
        assertTrue("'*' resumes the music", Device.musicPlaying());
        assertEquals("a key let go while paused is not held", 0, Device.field(Device.view, "keyState"));
        Device.press(-2);
        assertEquals("and the keys", 1, RaceScreen3.subScreen);
        Device.press(-1);
    }

    @Test
    public void multiTapCyclesCommitsAndDeletes() {
        // tick(ms) advances the entry's clock directly, so the commit timing is checked without
        // waiting in real time.
        MultiTapInput entry = new MultiTapInput();
        assertFalse("an empty name is not stored", entry.onKey(-5));
        // The '0' is committed by tick(1001), yet -5 still reports nothing to store.
        entry.onKey('0');
        entry.tick(1001);
        assertFalse("a leading 0 is dropped", entry.onKey(-5));
        entry.onKey('2');
        entry.onKey('2');
        entry.onKey('3');
        entry.tick(1001);
        entry.onKey('5');
        entry.onKey(-7);
        for (int i = 0; i < 5; i++) {
            entry.onKey('7');
        }
        // 999 plus 2 ms totals 1001, the same wait as the single tick(1001) above.
        entry.tick(999);
        entry.tick(2);
        assertTrue(entry.onKey(-5));
        // '2' twice gives 34; '3' commits it; its 36 commits after 1000 ms; -7 drops the pending 42
        // and deletes 36; five '7's wrap to the row's first letter, 23.
        assertArrayEquals(new byte[] {34, 23}, entry.getBuffer());
    }

    @Test
    public void recordStoreIsCreatedWithFourNamesAndADefaultsRecord() throws Exception {
        // Deleting the store first makes the test start without one, whatever earlier tests wrote.
        RecordStore.deleteRecordStore("myStore");
        RecordStorage storage = new RecordStorage();
        assertNull("no store, no names", storage.loadRecords());
        storage.initStore();
        byte[][] names = storage.loadRecords();
        assertEquals(4, names.length);
        // RMS record ids start at 1, so the four names are records 1 to 4 and the defaults are
        // record 5.
        RecordStore store = RecordStore.openRecordStore("myStore", false);
        assertEquals(5, store.getNumRecords());
        assertEquals("record 5 holds the four default bytes", 4, store.getRecordSize(5));
        for (int i = 0; i < 4; i++) {
            assertArrayEquals("name " + i + " is record " + (i + 1), store.getRecord(i + 1), names[i]);
        }
        store.closeRecordStore();
        // Reversed order, so the test can tell whether initStore overwrote the names.
        byte[][] saved = {names[3], names[2], names[1], names[0]};
        storage.saveRecords(saved);
        storage.initStore();
        assertArrayEquals("saved names stay: an existing store is not filled again", saved, storage.loadRecords());
        // Puts the original order back for later tests.
        storage.saveRecords(names);
    }
}
