/*
 * Runs a fixed-step game loop from a TimerTask. Each run waits until the shared StuntmanMIDlet is
 * neither busy nor drawing, then sets busy. It then calls updateGame once for every 83 ms that has
 * passed since the last step. updateGame keeps the pause state in line with whether the RaceCanvas
 * is shown, then acts on game.state: timed intro states, menu screens driven by handleInput, a
 * camera pan between flagged entities, the race and its end screens, and key-binding and
 * code-entry screens. Menu rows live in game.layoutRows as triples: slot 1 holds the state a row
 * leads to and slot 2 its kind and layout flags; handleInput reads them to scroll and confirm, and
 * it delays a row's move to its target state through pulseTimer.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;

public class GameTimer extends TimerTask {
    public StuntmanMIDlet game;
    public RaceCanvas level;
    /**
     * Counts unpaused updateGame ticks; the timed states compare it with 48 and 36.
     */
    public int frameCounter;
    /**
     * Time of the next scheduled step, as truncated milliseconds. Zero means no step has run yet,
     * so the first run sets it from the clock.
     */
    public int nextFrameTime;

    public GameTimer(StuntmanMIDlet game) {
        this.game = game;
        // Stores the canvas that game.game refers to at construction; this field is not read from
        // game again later.
        this.level = game.game;
    }

    public final synchronized void run() {
        // Read once: every catch-up step below is compared against this snapshot, not the live
        // clock.
        int now = (int) System.currentTimeMillis();

        // Spins until both flags are clear, then sets busy, the same flag this loop waits on.
        while (game.busy || game.drawing) {
            // wait until not busy
        }

        game.busy = true;

        // Catches up in 83 ms steps. The int cast wraps, but int subtraction still gives the right
        // gap. Example: if now is 200 ms past nextFrameTime, steps run at gaps 200 and 117, the
        // loop stops at 34, and nextFrameTime moves on by 166.
        while (nextFrameTime == 0 || now - nextFrameTime >= 83) {
            updateGame();
            if (nextFrameTime == 0) {
                // The first step anchors the schedule to the current clock. That makes now -
                // nextFrameTime not positive, so the loop ends after this one step.
                nextFrameTime = (int) System.currentTimeMillis();
            } else {
                nextFrameTime += 83;
            }
        }

        game.busy = false;
        level.flushKeys();

        try {
            Thread.sleep(10L);
        } catch (Exception e) {
        }
    }

    public final void updateGame() {
        // Pauses when the canvas is hidden and resumes when it is shown. paused is read again
        // after these calls, so a tick that pauses does no state work.
        if (!game.paused) {
            if (!level.isShown()) {
                game.pauseApp();
            }
        } else if (level.isShown()) {
            game.startApp();
        }

        if (game.paused) {
            return;
        }

        frameCounter++;

        switch (game.state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // Each of states 0 to 4 moves to the next one once frameCounter passes 48 or
                // consumeKeyPresses returns true.
                if (frameCounter > 48 || game.consumeKeyPresses()) {
                    game.setState(game.state + 1);
                }
                break;
            case 5:
                int choice;
                // Choice is highlightIndex - 1, so choice * 3 + 4 equals highlightIndex * 3 + 1,
                // the target-state slot of the highlighted row. Writing 7 there and starting
                // pulseTimer makes handleInput switch to state 7 when the pulse reaches 16.
                // Example: highlightIndex 3 gives choice 2 and slot 10.
                if ((choice = handleInput()) == 0) {
                    level.levelIndex = 0;
                    game.layoutRows[choice * 3 + 4] = 7;
                    game.pulseTimer = 1;
                } else if (choice == 6) {
                    game.destroyApp(true);
                }
                break;
            case 6:
                if ((choice = handleInput()) != -1) {
                    // Maps choice n to levelIndex n + 1, keeping index 0 for the choice made in
                    // state 5.
                    level.levelIndex = choice + 1;
                    game.layoutRows[choice * 3 + 4] = 7;
                    game.pulseTimer = 1;
                }
                break;
            case 7:
            case 8:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 28:
                // These states only scroll and confirm rows. Any change of state comes from a
                // row's own target, through the pulse in handleInput.
                handleInput();
                break;
            case 9:
                // Key binding 10 leaves the pan at once for state 7.
                if (game.keyPressed[level.keyBindings[10]]) {
                    game.setState(7);
                    break;
                }

                level.tick++;
                int prevObject;
                int distIdx;

                // menuState holds the pan: [0] the current entity, [1] the entity the pan starts
                // from, [2] ticks into the pan, [3] ticks the pan lasts, [4] the next text id. A
                // new search runs only when [0] or [3] is -1.
                if (game.menuState[0] == -1 || game.menuState[3] == -1) {
                    prevObject = game.menuState[0];
                    distIdx = game.menuState[0] + 1;
                    // Scans entityFlags as a bitset (byte distIdx >> 3, bit distIdx & 7) for the
                    // first set entity after the current one. -10 marks none found, and setting
                    // distIdx to entityCount ends the loop on a hit.
                    for (game.menuState[0] = -10; distIdx < level.entityCount; ++distIdx) {
                        if ((level.entityFlags[distIdx >> 3] & (1 << (distIdx & 7))) != 0) {
                            game.menuState[0] = distIdx;
                            distIdx = level.entityCount;
                        }
                    }

                    if (game.menuState[0] != -10) {
                        // On the first pan [1] is -1, so the pan starts and ends at the same
                        // entity and covers no distance.
                        game.menuState[1] = (game.menuState[1] == -1) ? game.menuState[0] : prevObject;

                        game.items[0].setImage(game.createTextById(
                            game.menuState[4]++,
                            0,
                            176 - 4 - game.buttons[0].width - game.buttons[1].width,
                            0xffffff,
                            0,
                            1));

                        // Centers are packed as x in the high and y in the low 16 bits, offset by 2048
                        int objectCenter = level.entityCenter(game.menuState[0]);
                        int prevCenter = level.entityCenter(game.menuState[1]);

                        int deltaX = (objectCenter >> 16) - 2048 - ((prevCenter >> 16) - 2048);
                        int deltaY = (objectCenter & 0xffff) - 2048 - ((prevCenter & 0xffff) - 2048);

                        // Example: deltaX 30 and deltaY 40 give 2500. The iteration below goes
                        // 2500, 1250, 626, 314, 160, 87, 57, 50 and stops at 50, so the pan lasts
                        // 50 / 6 = 8 ticks.
                        int squaredDistance = deltaX * deltaX + deltaY * deltaY;
                        int sqrtValue = squaredDistance;

                        // Integer square root by Newton's iteration
                        if (squaredDistance > 0) {
                            int previous;
                            do {
                                previous = sqrtValue;
                                sqrtValue = (squaredDistance / sqrtValue + sqrtValue) >> 1;
                            } while (sqrtValue < previous && sqrtValue > 0);
                        }

                        game.menuState[3] = sqrtValue / 6;
                    } else {
                        // With nothing left to visit, the pan length is zero, and the code below
                        // leaves for state 7 after 24 ticks.
                        game.menuState[3] = 0;
                    }

                    game.menuState[2] = 0;
                }

                ++game.menuState[2];
                if (game.menuState[0] == -10) {
                    if (game.menuState[2] == 24) {
                        game.setState(7);
                    }
                    break;
                }

                int center = level.entityCenter(game.menuState[0]);

                // Linear move in coordinates scaled by 16: start + (end - start) * step / steps.
                // Example: start 0, end 800, 8 steps, step 2 gives 200. Since [2] is at least 1
                // here, a zero-length pan takes the else branch and never divides by zero.
                if (game.menuState[2] <= game.menuState[3]) {
                    int previousCenter = level.entityCenter(game.menuState[1]);
                    int startX = (previousCenter >> 16) - 2048 << 4;
                    int startY = (previousCenter & 0xffff) - 2048 << 4;

                    level.cameraX = startX + (((center >> 16) - 2048 << 4) - startX) * game.menuState[2] / game.menuState[3];
                    level.cameraY = startY + (((center & 0xffff) - 2048 << 4) - startY) * game.menuState[2] / game.menuState[3];
                } else {
                    level.cameraX = (center >> 16) - 2048 << 4;
                    level.cameraY = (center & 0xffff) - 2048 << 4;
                }

                break;
            case 10:
                // State 10 waits 36 ticks, then the race runs in state 11.
                if (frameCounter >= 36) {
                    game.setState(11);
                }
                break;
            case 11:
                level.updateGame();
                if (game.keyPressed[level.keyBindings[10]]) {
                    game.setState(10);
                    break;
                }

                // The failure test comes first. Damage over 256 or time below zero gives state 13
                // even on a tick that also finishes the level.
                if (level.damage > 256 || level.timeLeft < 0) {
                    game.setState(13);
                } else if (level.finished) {
                    game.setState(12);
                } else if (game.keyPressed[17]) {
                    game.setState(7);
                }
                break;
            case 12:
            case 13:
                if (game.keyPressed[level.keyBindings[10]]) {
                    game.setState(10);
                    break;
                }

                // menuState[3] counts up from its start value. A start of -k reaches -1 and leaves
                // for state 20 on the k-th tick.
                if (game.menuState[3] == -1) {
                    game.setState(20);
                    break;
                }

                ++game.menuState[3];
                break;
            case 27:
                if ((choice = handleInput()) != -1) {
                    // Flag bits 4 and 8 are kept exclusive: choice 1 sets 4, and any other choice
                    // sets 8. The row is then pointed at state 10 and the flags are saved before
                    // the pulse runs.
                    if (choice == 1) {
                        game.flags = (byte) ((game.flags & ~8) | 4);
                    } else {
                        game.flags = (byte) ((game.flags & ~4) | 8);
                    }
                    game.layoutRows[choice * 3 + 4] = 10;
                    game.pulseTimer = 1;
                    game.saveGame();
                }
                break;
            case 14:
                if ((choice = handleInput()) != -1) {
                    // Toggles bit 1 of flags, points the row at state 14, and saves.
                    if ((game.flags & 1) != 0) {
                        game.flags &= ~1;
                    } else {
                        game.flags |= 1;
                    }
                    game.layoutRows[choice * 3 + 4] = 14;
                    game.pulseTimer = 1;
                    game.saveGame();
                }
                break;
            case 15:
            case 26:
                // While awaitingKey is 1, the screen waits for a key in 0..16 instead of handling
                // menu input; if several are pressed, the highest index wins.
                if (game.awaitingKey == 1) {
                    int key = -1;

                    for (int i = 0; i < 17; ++i) {
                        if (game.keyPressed[i]) {
                            key = i;
                        }
                    }

                    if (key != -1) {
                        // Maps the highlighted row to a binding slot: below row 14 there are two
                        // slots for every three rows from row 2, and from row 14 on one slot for
                        // every two rows. Examples: row 2 gives 0, row 5 gives 2, row 14 gives 8,
                        // row 18 gives 10.
                        int slotIndex = game.highlightIndex >= 14 ? (game.highlightIndex + 2) >> 1 : ((game.highlightIndex - 2) << 1) / 3;

                        int i;
                        // Swaps rather than duplicates: any other slot already holding the new key
                        // takes this slot's old key and gets its label redrawn, so the new key is
                        // not left bound twice.
                        for (i = 0; i < 11; i++) {
                            if (i != slotIndex && level.keyBindings[i] == key) {
                                level.keyBindings[i] = level.keyBindings[slotIndex];
                                if (i < 8) {
                                    game.items[5 + i + (i >> 1)].setImage(game.createNumberLabel(level.keyBindings[slotIndex], 16, i));
                                } else {
                                    game.items[(i << 1) + 1].setImage(game.createNumberLabel(level.keyBindings[slotIndex], 0, i));
                                }
                            }
                        }

                        level.keyBindings[slotIndex] = (byte) key;
                        game.items[game.highlightIndex + 2].setImage(game.createNumberLabel(key, slotIndex >= 8 ? 0 : 16, slotIndex));
                        game.awaitingKey = 0;
                        game.dirty = 1;
                        game.consumeKeyPresses();
                        game.saved = true;
                    }

                    // Returns without calling handleInput, so no row is scrolled to or confirmed
                    // while a key is awaited.
                    return;
                }

                if ((choice = handleInput()) != -1) {
                    if (choice == 0) {
                        // Flips between flag bits 8 and 4, re-enters the same state, then restores
                        // the scroll values saved before setState.
                        int prevScrollY = game.scrollY;
                        int prevScrollTarget = game.scrollTarget;

                        if ((game.flags & 8) != 0) {
                            game.flags = (byte) ((game.flags & ~8) | 4);
                        } else {
                            game.flags = (byte) ((game.flags & ~4) | 8);
                        }

                        game.saved = true;
                        game.setState(game.state);

                        game.scrollY = prevScrollY;
                        game.scrollTarget = prevScrollTarget;
                    } else if (choice == 19) {
                        int prevScrollY = game.scrollY;
                        int prevScrollTarget = game.scrollTarget;

                        // Replaces all 11 bindings with the bytes readBytes returns, then rebuilds
                        // the screen the same way.
                        level.keyBindings = game.readBytes(32057, 11);
                        game.saved = true;
                        game.setState(game.state);

                        game.scrollY = prevScrollY;
                        game.scrollTarget = prevScrollTarget;
                    } else {
                        // Any other row draws value 19 in its slot label and starts waiting for a
                        // key; the branch above handles the key on later ticks.
                        int slotIndex = game.highlightIndex >= 14 ? (game.highlightIndex + 2) >> 1 : ((game.highlightIndex - 2) << 1) / 3;
                        game.items[choice + 3].setImage(game.createNumberLabel(19, slotIndex >= 8 ? 0 : 16, slotIndex));
                        game.awaitingKey = 1;
                        game.dirty = 1;
                        game.consumeKeyPresses();
                    }
                }
                break;
            case 16:
                boolean changed = false;
                // menuState[0..3] hold four digits, with 15 meaning not yet entered. Each key 0..9
                // fills the first unfilled digit. Filling the last one ends the wait and points
                // row 5's target slot, layoutRows[16], at state 19.
                if (game.awaitingKey == 1) {
                    int i;
                    int key = -1;

                    for (i = 0; i < 10; ++i) {
                        if (game.keyPressed[i]) {
                            key = i;
                        }
                    }

                    if (key != -1) {
                        for (i = 0; i < 4; ++i) {
                            if (game.menuState[i] == 15) {
                                game.menuState[i] = key;
                                changed = true;
                                if (i == 3) {
                                    game.awaitingKey = 0;
                                    game.layoutRows[16] = 19;
                                    game.pulseTimer = 1;
                                } else {
                                    game.dirty = 1;
                                }
                                // Setting i to 4 stops the loop, so each key fills only one digit.
                                i = 4;
                            }
                        }
                        game.consumeKeyPresses();
                    }
                } else if ((choice = handleInput()) != -1) {
                    for (int i = 0; i < 4; ++i) {
                        game.menuState[i] = 15;
                    }

                    changed = true;
                    game.awaitingKey = 1;
                    game.dirty = 1;

                    // Parsed as -((208 - height of item 2) >> 1), then increased by the height of
                    // each of items 3 to 7 plus 4 px. scrollY is raised to this offset but never
                    // lowered.
                    int offset = -(208 - game.items[2].getContentHeight() >> 1);

                    for (int i = 3; i < 8; ++i) {
                        offset += game.items[i].getContentHeight() + 4;
                    }

                    if (offset > game.scrollY) {
                        game.scrollY = offset;
                    }

                    game.consumeKeyPresses();
                }

                if (changed) {
                    // Each digit becomes '0' plus its value, so an unfilled 15 shows as '?'. The
                    // spaces between digits stay fixed.
                    char[] digits = new char[]{'0', ' ', '0', ' ', '0', ' ', '0'};

                    for (int i = 0; i < 4; ++i) {
                        digits[i << 1] = (char) (digits[i << 1] + game.menuState[i]);
                    }

                    game.items[7].setImage(game.createLabel(digits, 0, 7, 176 - 12 - 6, 0xedcd9e, 0x744d25, 0));
                }
                break;
            case 17:
                if ((choice = handleInput()) != -1) {
                    // Choice n maps to levelIndex n + 6. The row goes to state 7 when the
                    // highlighted row's kind is 1, and to state 18 otherwise.
                    level.levelIndex = choice + 5 + 1;
                    game.layoutRows[choice * 3 + 4] = ((game.layoutRows[game.highlightIndex * 3 + 2] & 15) == 1) ? (short) 7 : (short) 18;
                    game.pulseTimer = 1;
                }
        }
    }

    /**
     * Runs one tick of menu input. It returns a choice (highlightIndex - 1) only when a row whose
     * target is -1 is confirmed; every other tick returns -1. fadeTimer counts down first, then
     * any active pulse, and keys are read only when both are zero.
     */
    public final int handleInput() {
        int selectedOption = -1;
        if (game.fadeTimer != 0) {
            --game.fadeTimer;
            game.dirty = 1;
        } else if (game.pulseTimer != 0) {
            // A pulse runs from 1 to 16, so the state changes 15 ticks after it starts, to the
            // target stored for whichever row is highlighted at that moment.
            if (++game.pulseTimer == 16) {
                game.setState(game.layoutRows[game.highlightIndex * 3 + 1]);
            }
            game.dirty = 1;
        } else {
            // Check for confirmation keys
            if ((game.keyPressed[5] || game.keyPressed[16] || game.keyPressed[18]) && game.highlightIndex != -1) {
                // A row with a target starts the pulse; a row without one hands its index back to
                // the caller.
                if (game.layoutRows[game.highlightIndex * 3 + 1] != -1) {
                    game.pulseTimer = 1;
                } else {
                    selectedOption = game.highlightIndex - 1;
                }
                return selectedOption;
            }

            // Calculate scroll direction based on directional input
            int scrollDelta = (game.keyPressed[2] || game.keyPressed[12] ? -1 : 0) + (game.keyPressed[8] || game.keyPressed[13] ? 1 : 0);

            if (scrollDelta != 0) {
                // Without a highlighted row in view, scroll by a fixed step
                if (game.highlightIndex == -1 || game.scrollY < game.highlightY - 16 || game.scrollY > game.highlightY + game.items[game.highlightIndex + 2].getContentHeight() + 4 + 16) {
                    game.scrollTarget = game.scrollY + scrollDelta * 12;
                } else {
                    // Find next selectable option
                    boolean foundNext = false;
                    int yPosition = game.highlightY;
                    int i = game.highlightIndex;
                    // Walks row by row from the highlight, moving yPosition by each item's height
                    // plus 4 px, for at most half of 208 px either way. Rows with high-nibble flag
                    // 32 add no height when moving up, and rows with flag 16 none when moving
                    // down. The first row of kind 1 or 6 at a new y becomes the scroll target.
                    while (i >= 0 && i < game.layoutRows.length / 3 && !foundNext && yPosition > game.highlightY - (208 >> 1) && yPosition < game.highlightY + (208 >> 1)) {
                        if (scrollDelta == -1) {
                            if ((game.layoutRows[i * 3 + 2] & 240) != 32) {
                                yPosition -= game.items[i + 2].getContentHeight() + 4;
                            }
                        } else if ((game.layoutRows[i * 3 + 2] & 240) != 16) {
                            yPosition += game.items[i + 2].getContentHeight() + 4;
                        }

                        i += scrollDelta;

                        if (i >= 0 && i < game.layoutRows.length / 3 && !foundNext && yPosition > game.highlightY - (208 >> 1) && yPosition < game.highlightY + (208 >> 1)) {
                            int kind = game.layoutRows[i * 3 + 2] & 15;
                            if ((kind == 1 || kind == 6) && yPosition != game.highlightY) {
                                foundNext = true;
                            }
                        }
                    }

                    if (foundNext) {
                        game.scrollTarget = yPosition;
                    } else {
                        // No selectable row within reach, so the scroll falls back to a plain 12
                        // px step.
                        game.scrollTarget = game.scrollY + scrollDelta * 12;
                    }
                }
            }

            // Smooth scrolling towards target
            if (game.scrollTarget > game.scrollY) {
                game.dirty = 1;
                if (game.scrollTarget > game.scrollY + 12) {
                    game.scrollY += 12;
                } else {
                    game.scrollY = game.scrollTarget;
                }
            } else if (game.scrollTarget < game.scrollY) {
                game.dirty = 1;
                if (game.scrollTarget < game.scrollY - 12) {
                    game.scrollY -= 12;
                } else {
                    game.scrollY = game.scrollTarget;
                }
            }

            // Handle horizontal input for option selection
            if (game.keyPressed[4] || game.keyPressed[14]) {
                game.dirty = 1;
                game.selectedIndex = 1;
            }

            // Checked after keys 4 and 14, so when both pairs are pressed selectedIndex ends at 0.
            if (game.keyPressed[6] || game.keyPressed[15]) {
                game.dirty = 1;
                game.selectedIndex = 0;
            }
        }

        return selectedOption;
    }
}
