/*
 * Walks the game's menus and level data: training through to results, the load of every level,
 * career and bonus unlocking, the stunt preview and stored records. Tests move through screens
 * with Play.choose and Play.tap, then check midlet.state, the shown items and layoutRows, which
 * holds three ints per row with the third being that row's status. Progress arrays are written
 * directly through Play.act, so that later screens can be reached without playing every level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LevelTest {

    Play play;
    StuntmanMIDlet midlet;
    RaceCanvas game;

    @Before
    public void start() {
        play = new Play();
        midlet = play.midlet;
        game = play.game;
        play.toMainMenu();
    }

    @After
    public void stop() {
        play.close();
    }

    // Back to the main menu, showing what changed
    void reenterMainMenu() {
        // State 5 is rebuilt from the current flags and progress, and menuReady then waits until
        // the menu takes keys.
        play.act(() -> midlet.setState(5));
        play.menuReady();
    }

    @Test
    public void trainingFromTheMainMenuToResultsOpensTheCareer() {
        play.choose(1);
        play.waitState(9);
        play.tap('#');
        play.waitState(7);
        // In state 7, row 3 has status 2, the greyed status that one DOWN skips over in MenuTest.
        assertEquals(2, midlet.layoutRows[3 * 3 + 2]);
        play.choose(2);
        play.waitState(27);
        // the keys can be changed on the way, and back leads to the choice again
        play.choose(4);
        play.waitState(26);
        // The middle int of the last row holds the state that row leads to: 27 here, the choice
        // screen again.
        assertEquals(27, midlet.layoutRows[midlet.layoutRows.length - 2]);
        play.choose(21);
        play.waitState(27);
        play.choose(2);
        play.waitState(10);
        play.waitState(11);
        // automatic: the car drives north through the box and over the finish line
        play.waitState(12);
        assertEquals(play.text(46), play.message());
        // FIRE is tapped only after menuState[3] passes 12, once the message has scrolled.
        play.waitFor("the message to scroll", () -> midlet.menuState[3] > 12, 5000);
        play.tap(Play.FIRE);
        play.waitState(20);
        assertEquals(2, midlet.flags & 2);
        assertEquals(45, midlet.layoutRows[0]);
        play.choose(midlet.layoutRows.length / 3 - 1);
        play.waitState(5);
        assertEquals(1, midlet.layoutRows[2 * 3 + 2]);
        // A second MIDlet, with its timer cancelled at once, reads flag bit 2 back from the saved
        // data.
        StuntmanMIDlet next = new StuntmanMIDlet();
        next.timer.cancel();
        assertEquals(2, next.flags & 2);
    }

    @Test
    public void eachLevelLoadsItsMapHeightsVehiclesObstaclesAndStunts() {
        int[][] expected = {
            // vehicles, obstacles, entities, stunts
            {0, 0, 3, 1}, {0, 0, 7, 3}, {0, 0, 5, 3}, {1, 0, 7, 2}, {0, 9, 4, 1},
            {1, 0, 6, 1}, {0, 8, 3, 1}, {0, 1, 6, 0}, {0, 0, 5, 1},
        };
        for (int l = 0; l < 9; l++) {
            int level = l;
            play.act(() -> {
                game.unloadLevel();
                game.levelIndex = level;
                game.loadLevel(false);
            });
            // numberTable holds 8 ints per level, and entries 4 and 5 multiply to the map size;
            // for example, 16 by 48 would mean 768 tiles.
            assertEquals(midlet.numberTable[l * 8 + 4] * midlet.numberTable[l * 8 + 5], game.tileMap.length);
            // The car's start tile, found by dividing its 1/256-tile position down and indexing
            // row by row, has height 2.
            assertEquals(2, game.tileHeights[game.carY / 256 * game.mapWidth + game.carX / 256]);
            assertTrue(game.timeLeft > 0 && game.timeLeft < 720);
            assertEquals(expected[l][0], game.vehicleCount);
            assertEquals(expected[l][1], game.obstacleCount);
            assertEquals(expected[l][2], game.entityCount);
            assertEquals(expected[l][3] * 2, game.totalItems);
            int finishes = 0;
            for (int e = 0; e < game.entityCount; e++) {
                // An entity whose field 2 has 8 above its low 8 bits counts as a finish, and each
                // level has exactly one.
                finishes += game.entities[e * 11 + 2] >> 8 == 8 ? 1 : 0;
            }
            assertEquals(1, finishes);
        }
        assertNotNull(game.vehicleSprites[0]);
        assertNotNull(game.objectSprites[1]);
        assertEquals(8, game.sounds.length);
    }

    @Test
    public void careerLevelsOpenOneAfterAnother() {
        play.act(() -> midlet.flags = 2);
        reenterMainMenu();
        play.choose(2);
        play.waitState(6);
        play.menuReady();
        // With only training done, career row 1 is open with status 1 and rows 2 to 5 are greyed
        // with status 2.
        assertEquals(1, midlet.layoutRows[1 * 3 + 2]);
        for (int row = 2; row <= 5; row++) {
            assertEquals(2, midlet.layoutRows[row * 3 + 2]);
        }
        // down passes the locked levels
        while (midlet.highlightIndex != 6) {
            assertEquals(1, midlet.highlightIndex);
            play.tap(Play.DOWN);
            play.waitFor("scrolling", () -> midlet.scrollTarget == midlet.scrollY && midlet.dirty == 0, 3000);
        }
        play.act(() -> midlet.counts[0] = 1);
        play.tap(Play.FIRE);
        play.waitState(5);
        play.choose(2);
        play.waitState(6);
        play.menuReady();
        assertEquals(1, midlet.layoutRows[2 * 3 + 2]);
        assertEquals(2, midlet.layoutRows[3 * 3 + 2]);
        play.choose(2);
        // a first visit starts with the stunt preview
        play.waitState(9);
        assertEquals(2, game.levelIndex);
        // The first visit to this level also sets the 4 bit of unlockFlags.
        assertEquals(4, midlet.unlockFlags & 4);
    }

    @Test
    public void previewVisitsEachFlaggedStuntAndTheSkipKeyEndsIt() {
        play.act(() -> {
            midlet.flags = 2;
            midlet.counts[0] = 1;
        });
        reenterMainMenu();
        play.choose(2);
        play.waitState(6);
        play.choose(1);
        play.waitState(9);
        List<Integer> visited = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        // On each frame, any stunt index in menuState[0] not seen before is recorded along with
        // text menuState[4] - 1 and the message on screen; each pair must match.
        while (midlet.state == 9) {
            play.act(() -> {
                int shown = midlet.menuState[0];
                if (shown >= 0 && !visited.contains(shown)) {
                    visited.add(shown);
                    texts.add(play.text(midlet.menuState[4] - 1));
                    texts.add(play.message());
                }
            });
            // FIRE moves on once menuState[2] is more than 12 past menuState[3]; waitFrames(1)
            // keeps this to one check per frame.
            if (midlet.menuState[2] > midlet.menuState[3] + 12) {
                play.tap(Play.FIRE);
            }
            play.waitFrames(1);
        }
        play.waitState(7);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), visited);
        for (int i = 0; i < texts.size(); i += 2) {
            assertEquals(texts.get(i), texts.get(i + 1));
        }
        // menuState[4] ends at 99 plus entry 7 of level 1's numbers plus 5, the number of stunts
        // visited.
        assertEquals(99 + midlet.numberTable[1 * 8 + 7] + 5, midlet.menuState[4]);
        play.choose(1);
        play.waitState(9);
        play.tap('#');
        play.waitState(7);
    }

    @Test
    public void bonusLevelsSayWhatTheyNeed() {
        play.act(() -> midlet.flags = 2);
        reenterMainMenu();
        play.choose(3);
        play.waitState(17);
        play.menuReady();
        for (int row = 1; row <= 3; row++) {
            // All three bonus rows start with status 6, which can still be chosen and leads to
            // state 18, which says what is needed.
            assertEquals(6, midlet.layoutRows[row * 3 + 2]);
        }
        play.choose(1);
        play.waitState(18);
        play.menuReady();
        assertEquals(play.text(37).replace("%N", "3"), new String(midlet.items[3].chars));
        play.choose(midlet.layoutRows.length / 3 - 1);
        play.waitState(17);
        play.act(() -> {
            // Setting counts[2] and counts[4] opens rows 1 and 2, and setState(17) rebuilds the
            // list so that the change shows.
            midlet.counts[2] = 1;
            midlet.counts[4] = 1;
            midlet.setState(17);
        });
        play.menuReady();
        assertEquals(1, midlet.layoutRows[1 * 3 + 2]);
        assertEquals(1, midlet.layoutRows[2 * 3 + 2]);
        // level 8 also needs two stars
        assertEquals(6, midlet.layoutRows[3 * 3 + 2]);
        play.choose(3);
        play.waitState(18);
        play.menuReady();
        // Row 3's screen has four rows and shows text 38 with 2, the stars that level 8 also
        // needs.
        assertEquals(4 * 3, midlet.layoutRows.length);
        assertEquals(play.text(38).replace("%N", "2"), new String(midlet.items[3].chars));
        play.act(() -> {
            midlet.starCounts[0] = 2;
            midlet.setState(17);
        });
        play.menuReady();
        assertEquals(1, midlet.layoutRows[3 * 3 + 2]);
        play.choose(3);
        play.waitState(7);
        assertEquals(8, game.levelIndex);
    }

    @Test
    public void passingLevelThreeTheFirstTimeOpensABonusLevel() {
        play.drive(3);
        play.act(() -> {
            // Every item is marked collected and the level finished, so states 12 and then 20
            // follow without any driving.
            game.collectedGood = game.totalItems;
            game.finished = true;
        });
        play.waitState(12);
        play.waitState(20);
        assertEquals(28, midlet.layoutRows[midlet.layoutRows.length - 2]);
        play.choose(midlet.layoutRows.length / 3 - 1);
        play.waitState(28);
        play.choose(2);
        play.waitState(6);
        play.act(() -> midlet.setState(17));
        play.menuReady();
        assertEquals(1, midlet.layoutRows[1 * 3 + 2]);
    }

    @Test
    public void recordsKeepTheBestAndShowIt() {
        play.act(() -> {
            midlet.flags = 2 | 4;
            midlet.counts[2] = 1;
        });
        // the slalom: straight up the middle misses every barrel
        play.drive(6);
        play.waitState(12);
        // The tick is read when state 12 is first seen, and the stored best time must equal it.
        int time = game.tick;
        play.waitState(20);
        assertEquals(1, midlet.counts[5]);
        assertEquals(100, midlet.percents[5]);
        assertEquals(time, midlet.times[5]);
        // a second try that fails keeps the records and counts the try
        play.act(() -> midlet.setState(10));
        play.waitState(11);
        play.act(() -> game.timeLeft = 0);
        play.waitState(13);
        assertEquals(2, midlet.scores[5]);
        assertEquals(time, midlet.times[5]);
        play.act(() -> midlet.setState(8));
        play.menuReady();
        // State 8 shows the records for index 5 in items 4, 6, 8 and 10: scores, time, percent and
        // counts, and the failed try has left the time unchanged.
        assertEquals("2", new String(midlet.items[4].chars));
        game.formatTime(time, true);
        assertEquals(new String(game.timeChars, 0, game.timeLength), new String(midlet.items[6].chars));
        assertEquals("100%", new String(midlet.items[8].chars));
        assertEquals("1", new String(midlet.items[10].chars));
    }
}
