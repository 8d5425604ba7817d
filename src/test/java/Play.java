import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Starts the game in MicroEmulator without a window, with its save data in memory,
 * and plays it through its own canvas keys and its own 83 ms loop.
 */
public class Play {

    /**
     * Canvas codes of the arrow, fire and soft keys. Digit keys are sent as their chars, '2' being
     * 50.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    public final StuntmanMIDlet midlet;
    public final RaceCanvas game;

    public Play() {
        Logger.setLocationEnabled(false);
        // The system class loader makes the MIDlet the same class this code casts to.
        Headless.main(new String[] {"--usesystemclassloader", "StuntmanMIDlet"});
        midlet = (StuntmanMIDlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.game;
    }

    public void close() {
        midlet.destroyApp(true);
    }

    public void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The state in the message shows where the game stalled.
                throw new AssertionError("timed out waiting for " + what + " (state " + midlet.state + ")");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void waitState(int state) {
        waitFor("state " + state, () -> midlet.state == state, 20000);
    }

    /**
     * Either counter moving counts as a frame, since the tick stops while paused.
     */
    public void waitFrames(int frames) {
        for (int i = 0; i < frames; i++) {
            int frame = midlet.task.frameCounter;
            int tick = game.tick;
            waitFor("a frame", () -> midlet.task.frameCounter != frame || game.tick != tick, 3000);
        }
    }

    // Pressed until the game has read it in a frame, then released
    public void tap(int key) {
        game.keyPressed(key);
        // The press has been read once no latch is set. One more frame keeps the release out of
        // that frame.
        waitFor("the key to be read", () -> {
            for (boolean latched : game.keyPressedLatch) {
                if (latched) {
                    return false;
                }
            }
            return true;
        }, 3000);
        waitFrames(1);
        game.keyReleased(key);
    }

    public void hold(int key) {
        game.keyPressed(key);
    }

    public void release(int key) {
        game.keyReleased(key);
    }

    // A menu screen that has faded in and drawn its highlight
    public void menuReady() {
        waitFor("menu", () -> midlet.fadeTimer == 0 && midlet.pulseTimer == 0 && midlet.highlightIndex != -1 && midlet.dirty == 0, 10000);
    }

    // Moves the highlight with up/down to a row, then takes it with fire
    public void choose(int row) {
        menuReady();
        // Stopping at 30 taps ends the search for a row that down and up never reach, such as a
        // greyed one.
        for (int taps = 0; midlet.highlightIndex != row; taps++) {
            if (taps == 30) {
                throw new AssertionError("row " + row + " not reached; at " + midlet.highlightIndex);
            }
            tap(midlet.highlightIndex < row ? DOWN : UP);
            waitFor("scrolling", () -> midlet.scrollTarget == midlet.scrollY && midlet.dirty == 0, 3000);
        }
        tap(FIRE);
    }

    public void toMainMenu() {
        waitFor("splash", () -> midlet.state >= 1, 5000);
        // tap waits for each press to be read, so no fire is lost between splashes.
        while (midlet.state != 5) {
            tap(FIRE);
        }
        menuReady();
    }

    // Runs between two frames of the game's loop, as its own code does
    public void act(Runnable action) {
        // Holding the task's monitor and waiting out drawing keeps the action from landing
        // mid-frame.
        synchronized (midlet.task) {
            while (midlet.drawing) {
                Thread.yield();
            }
            midlet.busy = true;
            action.run();
            midlet.busy = false;
        }
    }

    // The countdown of a level, then driving, from a menu
    public void drive(int level) {
        act(() -> {
            game.unloadLevel();
            game.levelIndex = level;
            midlet.setState(10);
        });
        waitState(11);
    }

    // Puts the car on the ground at a place in tiles, with a heading and a speed
    public void place(double x, double y, int heading, int speed) {
        act(() -> {
            // Tiles to fixed point: 6.5 becomes 1664.
            game.carX = (int) (x * 256);
            game.carY = (int) (y * 256);
            game.heading = heading;
            game.cosHeading = game.cosDeg(heading);
            game.sinHeading = game.sinDeg(heading);
            game.speed = speed;
            game.airborne = false;
            game.updateWheels();
            // All four wheels start at the ground heights under the new place.
            System.arraycopy(game.wheelGroundHeights, 0, game.wheelCompression, 0, 4);
        });
    }

    public void waitTicks(int ticks) {
        int tick = game.tick;
        // This allows 200 ms a tick, over twice the 83 ms loop, plus 2 s, so 10 ticks allow 4 s.
        waitFor(ticks + " ticks", () -> game.tick >= tick + ticks, ticks * 200 + 2000);
    }

    // The text of the message box of states 9, 12 and 13
    public String message() {
        // NUL padding turns to spaces and is trimmed.
        return new String(midlet.items[0].chars).replace('\0', ' ').trim();
    }

    public String text(int id) {
        // A text ends where the next id's starts, so offsets 10 and 25 give 15 chars.
        return new String(midlet.textChars, midlet.textOffsets[id], midlet.textOffsets[id + 1] - midlet.textOffsets[id]);
    }
}
