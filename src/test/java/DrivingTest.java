/*
 * Drives levels of the running game through Play and checks car and level rules by reading
 * RaceCanvas and StuntmanMIDlet fields. It covers motion under held keys, failure by damage or
 * time, stunts, laps, pausing, sounds, ramps, collisions, grip and how completing one entity
 * starts the next. Each test gets a fresh emulated MIDlet at the main menu, and every state change
 * it makes goes through Play.act so that it lands between two frames of the loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.nokia.mid.sound.Sound;

public class DrivingTest {

    Play play;
    StuntmanMIDlet midlet;
    RaceCanvas game;

    @Before
    public void start() {
        play = new Play();
        midlet = play.midlet;
        game = play.game;
        play.toMainMenu();
        // manual acceleration unless a test says otherwise
        play.act(() -> midlet.flags = 2 | 8);
    }

    @After
    public void stop() {
        play.close();
    }

    /**
     * Entities lie flat at 11 ints each, so entity 2 field 5 is entities[27]. As these tests read
     * them, field 0 is -1 before an entity starts, non-negative while it is active and -2 once it
     * is left; field 5 is 2 for a stunt done right and 0 for one done wrong.
     */
    int entity(int index, int field) {
        return game.entities[index * 11 + field];
    }

    @Test
    public void keysAccelerateSteerAndBrake() {
        play.drive(1);
        int x = game.carX;
        int y = game.carY;
        // '2' accelerates: from rest, 15 ticks must take speed past 1000 and move the car more
        // than 100/256 of a tile north, since carY falls at heading 0 while carX holds.
        play.hold('2');
        play.waitTicks(15);
        assertTrue(game.speed > 1000);
        assertTrue(game.carY < y - 100);
        assertEquals(x, game.carX);
        assertEquals(0, game.heading);
        play.hold(Play.RIGHT);
        play.waitTicks(6);
        play.release(Play.RIGHT);
        assertTrue(game.heading > 10);
        play.release('2');
        play.hold('8');
        play.waitFor("the car to back up", () -> game.speed < 0, 8000);
        play.release('8');
    }

    @Test
    public void tooMuchDamageOrNoTimeLeftFailsTheLevel() {
        play.drive(5);
        // the hole at rows 12-14 of the right lanes
        play.place(8, 16, 0, 4000);
        play.waitState(13);
        // More than 256 damage ends the run in state 13 with text 10, while the ramp landing below
        // stays at or under 256 and keeps state 11.
        assertTrue(game.damage > 256);
        assertEquals(play.text(10), play.message());
        play.tap('#');
        play.waitState(11);
        assertEquals(0, game.damage);
        // Setting timeLeft to 2 lets the clock run out within a few ticks, and that failure shows
        // text 11 instead of text 10.
        play.act(() -> game.timeLeft = 2);
        play.waitState(13);
        assertEquals(play.text(11), play.message());
    }

    @Test
    public void aStuntDoneAsToldScoresAndOneDoneWrongDoesNot() {
        // Flags 2 | 4 give automatic acceleration, so the car runs through the level 0 box with no
        // key held.
        play.act(() -> midlet.flags = 2 | 4);
        play.drive(0);
        play.waitFor("the box to be left", () -> entity(0, 0) == -2, 10000);
        assertEquals(2, entity(0, 5));
        assertEquals(2, game.collectedGood);
        play.tap('#');
        play.waitState(11);
        // out of the box's east side, heading east
        play.place(8, 18, 90, 3000);
        play.waitFor("the box to be left", () -> entity(0, 0) == -2, 5000);
        // Leaving sideways still closes the box, but its 2 goes to collectedBad; the restart with
        // '#' had put collectedGood back to 0.
        assertEquals(0, entity(0, 5));
        assertEquals(0, game.collectedGood);
        assertEquals(2, game.collectedBad);
        // a failed stunt still starts what it triggers: the finish line
        assertTrue(entity(1, 0) >= 0);
    }

    @Test
    public void aLapRaceCountsItsLaps() {
        play.drive(7);
        assertEquals(0, game.totalItems);
        assertEquals(play.text(47).replace("%N", "1") + " / 3", new String(game.lapText));
        for (int laps = 1; laps <= 3; laps++) {
            int lap = laps;
            // across the lines of the top, right, bottom and left roads, clockwise
            double[][] crossings = {{9.5, 3, 90}, {16, 9.5, 180}, {10.5, 15, -90}, {3, 11.5, 0}};
            for (int line = 0; line < 4; line++) {
                int index = line;
                assertTrue(entity(line, 0) >= 0);
                play.place(crossings[line][0], crossings[line][1], (int) crossings[line][2], 3000);
                // Waiting for -2 alone could miss the last line of a lap, because completing a lap
                // puts the lines back to -1 (entity 1 is checked below) and the third lap finishes
                // the race. For that reason, lapIndex reaching this lap, or finished, also ends
                // the wait.
                play.waitFor("line " + line, () -> entity(index, 0) == -2 || game.lapIndex == lap || game.finished, 3000);
            }
            if (lap < 3) {
                assertEquals(lap, game.lapIndex);
                assertEquals(play.text(47).replace("%N", String.valueOf(lap + 1)) + " / 3", new String(game.lapText));
                assertTrue(entity(1, 0) == -1);
            }
        }
        play.waitState(12);
    }

    @Test
    public void pauseKeyAndHidingStopTheGame() {
        play.drive(1);
        play.tap(Play.SOFT_RIGHT);
        assertTrue(game.paused);
        int tick = game.tick;
        // While the game is paused the task's frame counter still moves, which lets waitFrames
        // return, but game.tick must not.
        play.waitFrames(5);
        assertEquals(tick, game.tick);
        play.tap(Play.SOFT_RIGHT);
        play.waitTicks(3);
        play.act(() -> midlet.display.setCurrent(new Form("other")));
        play.waitFor("pause", () -> midlet.paused, 3000);
        assertTrue(game.paused);
        // While the canvas is hidden the loop itself stops, so the frame counter stays the same
        // for 300 ms.
        int frame = midlet.task.frameCounter;
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
        }
        assertEquals(frame, midlet.task.frameCounter);
        // Showing the canvas again resumes the MIDlet only; the game stays paused until the soft
        // key is tapped once more.
        play.act(() -> midlet.display.setCurrent(game));
        play.waitFor("resume", () -> !midlet.paused, 3000);
        play.tap(Play.SOFT_RIGHT);
        play.waitTicks(3);
        assertFalse(game.paused);
    }

    // Counts the sounds the game starts
    static class CountingSound extends Sound {
        int plays;

        CountingSound() {
            super(new byte[0], 5);
        }

        public void play(int loops) {
            plays++;
        }
    }

    @Test
    public void soundsPlayOnlyWhenSoundIsOn() {
        play.drive(1);
        CountingSound[] counters = new CountingSound[8];
        // Swapping all eight sounds and restarting the countdown in one act means the countdown
        // that follows finds only counters in game.sounds; sound 4 is one it plays.
        play.act(() -> {
            for (int i = 0; i < 8; i++) {
                game.sounds[i] = counters[i] = new CountingSound();
            }
            midlet.setState(10);
        });
        play.waitState(11);
        int heard = counters[4].plays;
        assertTrue(heard > 0);
        play.act(() -> {
            // Bit 1 of flags turns sound off, so the second countdown must leave the count
            // unchanged.
            midlet.flags |= 1;
            midlet.setState(10);
        });
        play.waitState(11);
        assertEquals(heard, counters[4].plays);
    }

    @Test
    public void aRampLiftsTheCarAndTheLandingHurts() {
        play.drive(2);
        // the ramp, rows 29-30, then flat ground
        play.place(6.5, 33, 0, 5500);
        play.waitFor("take-off", () -> game.airborne, 3000);
        assertTrue(game.airVelocity > 0);
        play.waitFor("landing", () -> !game.airborne, 5000);
        // The car lands past the ramp, north of row 27, with damage above 0 but not above 256, so
        // the run stays in state 11.
        assertTrue(game.damage > 0 && game.damage <= 256);
        assertTrue(game.carY < 27 * 256);
        assertEquals(11, midlet.state);
    }

    @Test
    public void collisionsBounceAndDamage() {
        play.drive(1);
        // a wall: the car bounces back
        play.place(10.5, 30, 90, 4000);
        play.waitFor("bounce", () -> game.speed < 0, 3000);
        assertTrue(game.damage > 0);
        // another car, head on
        play.drive(3);
        play.act(() -> {
            // vehicles[1] and vehicles[2] give the first vehicle's position in the same 1/256-tile
            // units, and the car goes 700 units, about 2.7 tiles, north of it; place then turns it
            // south toward the vehicle.
            game.carX = game.vehicles[1];
            game.carY = game.vehicles[2] - 700;
        });
        play.place(game.carX / 256.0, game.carY / 256.0, 180, 3000);
        play.waitFor("bounce", () -> game.speed < 0, 3000);
        assertTrue(game.damage > 0);
        // a barrel on a bonus level: knocked over, and the time it costs
        play.drive(6);
        play.place(4.5, 38, 0, 2500);
        play.waitFor("the barrel to be hit", () -> game.obstacles[3] != 0, 3000);
        int[] lead = new int[1];
        // Both counters are read in one act so they come from the same moment; a barrel hit must
        // leave tick at least 23 ahead of the frame counter.
        play.act(() -> lead[0] = game.tick - midlet.task.frameCounter);
        assertTrue(lead[0] >= 23);
        assertEquals(1, game.damage);
    }

    // Speed gained a tick, from a standstill at a place
    int acceleration(double x, double y) {
        play.place(x, y, 0, 0);
        int[] tick = new int[1];
        play.act(() -> tick[0] = game.tick);
        play.hold('2');
        play.waitTicks(10);
        // The speed is divided by the ticks that actually passed, which can be more than 10; for
        // example, speed 1320 over 11 ticks gives 120.
        play.act(() -> tick[0] = game.speed / (game.tick - tick[0]));
        play.release('2');
        return tick[0];
    }

    @Test
    public void surfacesSetTheGrip() {
        play.drive(1);
        int onRoad = acceleration(6.5, 40);
        assertEquals(0, game.surfaceTypes[0]);
        int onGrass = acceleration(1.5, 40);
        assertEquals(1, game.surfaceTypes[0]);
        // Grass must give less than four fifths of the road's gain: with 100 on the road, 80 fails
        // because 400 is not below 400, while 79 passes.
        assertTrue(onGrass * 5 < onRoad * 4);
        // the road and grass tile split on its diagonal
        play.place(2.5, 21, 0, 0);
        assertEquals(0, game.surfaceTypes[0]);
        assertEquals(1, game.surfaceTypes[1]);
    }

    @Test
    public void completionsStartWhatTheyTriggerAndANewTargetEndsTheOldOne() {
        play.drive(1);
        // the first waypoint starts the first box
        assertEquals(-1, entity(1, 0));
        play.place(6.5, 40, 0, 3000);
        play.waitFor("the waypoint", () -> entity(0, 0) == -2, 3000);
        assertTrue(entity(1, 0) >= 0);
        assertEquals(-1, entity(2, 0));
        // level 4: one cone knocked over leaves the cone stunt open; the last of them does it
        play.drive(4);
        play.place(3.5, 34, 0, 2000);
        play.waitFor("a cone", () -> game.obstacles[3] != 0, 3000);
        play.waitTicks(2);
        assertTrue(entity(0, 0) >= 0);
        play.place(2.5, 32.5, 90, 2000);
        play.hold('2');
        play.waitFor("the cones", () -> entity(0, 0) == -2, 5000);
        play.release('2');
        assertEquals(2, entity(0, 5));
        // passing the cones and crossing the gate fails the cone stunt and sets the time left
        play.drive(4);
        play.place(1.5, 18, 0, 3000);
        play.waitFor("the gate", () -> entity(1, 0) == -2, 3000);
        // Reaching the gate, entity 1, closes the still-open cone stunt as failed with 2 in
        // collectedBad, sets timeLeft to between 201 and 300 and starts entity 2.
        assertEquals(0, entity(0, 5));
        assertEquals(2, game.collectedBad);
        assertTrue(game.timeLeft > 200 && game.timeLeft <= 300);
        assertTrue(entity(2, 0) >= 0);
    }
}
