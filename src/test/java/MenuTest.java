/*
 * Drives the menu screens from the splash screens to exit, covering navigation past greyed rows,
 * sound and control options, the progress code, the help pages and quitting. Persistence is
 * checked with restart, which builds a second MIDlet in the same emulator that reads what the
 * first one saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    Play play;
    StuntmanMIDlet midlet;

    @Before
    public void start() {
        play = new Play();
        midlet = play.midlet;
    }

    @After
    public void stop() {
        play.close();
    }

    // A new MIDlet in the same emulator, reading the same record store
    StuntmanMIDlet restart() {
        StuntmanMIDlet next = new StuntmanMIDlet();
        // The new instance's timer is cancelled at once; the tests only read what its constructor
        // loaded.
        next.timer.cancel();
        return next;
    }

    @Test
    public void splashScreensLeadToTheMainMenu() {
        play.waitState(1);
        // The first splash moves to state 2 on its own within 8 s, while states 2 and 3 each wait
        // for FIRE.
        play.waitFor("the first splash to time out", () -> midlet.state == 2, 8000);
        play.tap(Play.FIRE);
        play.waitState(3);
        play.tap(Play.FIRE);
        play.waitState(5);
        assertEquals(8, midlet.layoutRows.length / 3);
    }

    @Test
    public void downSkipsGreyedRowsAndFireFollowsTheRow() {
        play.toMainMenu();
        assertEquals(1, midlet.highlightIndex);
        // Rows 2 and 3 have status 2, so one DOWN from row 1 lands on row 4.
        assertEquals(2, midlet.layoutRows[2 * 3 + 2]);
        assertEquals(2, midlet.layoutRows[3 * 3 + 2]);
        play.tap(Play.DOWN);
        play.waitFor("options", () -> midlet.highlightIndex == 4, 3000);
        play.tap(Play.FIRE);
        play.waitState(14);
        play.choose(4);
        play.waitState(5);
    }

    @Test
    public void optionsToggleTheSoundAndSaveIt() {
        play.toMainMenu();
        play.choose(4);
        play.waitState(14);
        play.choose(3);
        // Row 3 flips flag bit 1, and restart shows that the new value was saved.
        play.waitFor("sound off", () -> (midlet.flags & 1) != 0 && midlet.state == 14, 5000);
        assertEquals(1, restart().flags & 1);
        play.choose(3);
        play.waitFor("sound on", () -> (midlet.flags & 1) == 0 && midlet.state == 14, 5000);
        assertEquals(0, restart().flags & 1);
    }

    @Test
    public void controlsRemapSwitchAndRestore() {
        play.toMainMenu();
        play.choose(4);
        play.waitState(14);
        play.choose(1);
        play.waitState(15);
        // the hard-left key, row 15, becomes 7
        play.choose(15);
        // Row 15 sets awaitingKey to 1, and the next digit pressed is stored as its value, so '7'
        // puts 7 in keyBindings[8].
        play.waitFor("a key to be asked for", () -> midlet.awaitingKey == 1, 3000);
        play.tap('7');
        assertEquals(7, play.game.keyBindings[8]);
        // the acceleration row switches manual and automatic
        play.choose(1);
        play.waitFor("manual", () -> (midlet.flags & 8) != 0, 3000);
        play.choose(1);
        // Row 1 changes the acceleration bits: the first choice sets bit 8, and the second leaves
        // 4 alone of bits 12.
        play.waitFor("automatic", () -> (midlet.flags & 12) == 4, 3000);
        // taking 2, the first accelerate key, moves it to the slot that had 7
        play.choose(15);
        play.waitFor("a key to be asked for", () -> midlet.awaitingKey == 1, 3000);
        play.tap('2');
        assertEquals(2, play.game.keyBindings[8]);
        // Slot 0 receives the 7 that slot 8 gave up.
        assertEquals(7, play.game.keyBindings[0]);
        play.choose(20);
        // Row 20 restores 2 in slot 0 and 1 in slot 8; after row 21 returns to state 14, restart
        // finds the defaults and automatic mode saved.
        play.waitFor("default keys", () -> play.game.keyBindings[0] == 2 && play.game.keyBindings[8] == 1, 3000);
        play.choose(21);
        play.waitState(14);
        StuntmanMIDlet next = restart();
        assertEquals(1, next.game.keyBindings[8]);
        assertEquals(4, next.flags & 12);
    }

    // The four digits the code screen shows, typed back in
    void typeCode(char[] code) {
        play.choose(5);
        play.waitFor("code entry", () -> midlet.awaitingKey == 1, 3000);
        // Only the even indices 0, 2, 4 and 6 of the 7 chars are typed.
        for (int i = 0; i < 7; i += 2) {
            play.tap(code[i]);
        }
        play.waitState(19);
        play.menuReady();
    }

    @Test
    public void progressCodeUnlocksWhatItStandsForAndRefusesAWrongOne() {
        play.toMainMenu();
        // Progress is set so that the code screen, state 16, encodes it in item 6, then wiped so
        // that only the typed code can bring it back.
        play.act(() -> {
            midlet.counts[0] = midlet.counts[1] = midlet.counts[2] = 1;
            midlet.starCounts[1] = 2;
        });
        play.choose(5);
        play.waitState(16);
        char[] code = midlet.items[6].chars.clone();
        assertEquals(7, code.length);
        play.act(() -> {
            midlet.counts[0] = midlet.counts[1] = midlet.counts[2] = 0;
            midlet.starCounts[1] = 0;
        });
        char[] wrong = code.clone();
        wrong[0] = '0';
        typeCode(wrong);
        // With its first digit changed, the entry is refused: row 1's first int reads 44 and
        // counts[0] stays 0.
        assertEquals(44, midlet.layoutRows[3]);
        assertEquals(0, midlet.counts[0]);
        play.choose(2);
        play.waitState(16);
        typeCode(code);
        // The right code gives 42 there, restores counts 0 to 2 and starCounts[1] but not
        // counts[3], sets flag bit 2 and saves, as restart shows.
        assertEquals(42, midlet.layoutRows[3]);
        assertTrue(midlet.counts[0] != 0 && midlet.counts[1] != 0 && midlet.counts[2] != 0);
        assertEquals(0, midlet.counts[3]);
        assertEquals(2, midlet.starCounts[1]);
        assertEquals(2, midlet.flags & 2);
        assertEquals(2, restart().starCounts[1]);
    }

    @Test
    public void saveDataIsReadBackByANewMidlet() {
        play.toMainMenu();
        play.act(() -> {
            midlet.flags = 2 | 4;
            midlet.unlockFlags = 3;
            midlet.starCounts[2] = 4;
            play.game.keyBindings[10] = 11;
            midlet.percents[4] = 75;
            midlet.times[4] = 1234;
            midlet.counts[4] = 3;
            midlet.scores[4] = 5;
            // Every field set here, from flags and key bindings to the records at index 4, must be
            // read back unchanged by the new MIDlet.
            midlet.saveGame();
        });
        StuntmanMIDlet next = restart();
        assertEquals(6, next.flags);
        assertEquals(3, next.unlockFlags);
        assertEquals(4, next.starCounts[2]);
        assertEquals(11, next.game.keyBindings[10]);
        assertEquals(75, next.percents[4]);
        assertEquals(1234, next.times[4]);
        assertEquals(3, next.counts[4]);
        assertEquals(5, next.scores[4]);
    }

    @Test
    public void helpScreensLeadOnFromOneToTheNext() {
        play.toMainMenu();
        // Help runs through states 21 to 25 as the rows are chosen, then returns to state 5.
        play.choose(6);
        play.waitState(21);
        play.choose(5);
        play.waitState(22);
        play.choose(3);
        play.waitState(23);
        // the icon rows are drawn by the code, not read from the text
        assertEquals(2, midlet.items[6].kind);
        assertEquals(2, midlet.items[10].kind);
        play.choose(10);
        play.waitState(24);
        play.choose(11);
        play.waitState(25);
        play.choose(3);
        play.waitState(5);
    }

    @Test
    public void exitEndsTheMidlet() {
        play.toMainMenu();
        play.choose(7);
        // choose(7) makes the emulator drop this MIDlet; afterwards its frame counter stays still
        // for 300 ms, so its loop has stopped.
        play.waitFor("the emulator to drop the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        int frame = midlet.task.frameCounter;
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
        }
        assertEquals(frame, midlet.task.frameCounter);
    }
}
