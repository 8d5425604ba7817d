/*
 * Runs a mobile game's startup, its menu screens and its saved progress, and paints whichever
 * screen is current. The constructor reads two packed resource blocks into memory and builds
 * border tiles from a sprite sheet. It restores progress from a record store and enters state 0,
 * which chains into state 1 and loads the text pool. After that, setState tears down the previous
 * screen and fills the shared panel array and layoutRows for the new one. The GameTimer task, run
 * every 83 ms, and paint read that shared state, guarded by the busy and drawing flags. readBytes
 * and the text lookups need the constructor and loadText to have run first.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class StuntmanMIDlet extends MIDlet {

    /**
     * Play-field canvas; it also owns the key bindings, level data and entity list used by the
     * result and stats screens.
     */
    public RaceCanvas game;
    /**
     * Periodic task scheduled on timer; setState resets its frameCounter and nextFrameTime on
     * every screen change.
     */
    public GameTimer task;
    public Timer timer;
    public Display display;
    /**
     * Starts true so paint draws nothing until startApp has shown the canvas.
     */
    public boolean paused = true;
    /**
     * One flag per key slot (19 in all), cleared in bulk by consumeKeyPresses.
     */
    public boolean[] keyPressed;
    /**
     * Current screen id; -1 while setState builds a screen, and paint has no case for -1, so it
     * draws nothing in that window.
     */
    public byte state = -1;
    public Font[] fonts;
    /**
     * Shared panel pool reused by every screen: items 0 and 1 serve as the scrollbar track and
     * thumb on menus, and row n of layoutRows draws through items[n + 2].
     */
    public Panel[] items = new Panel[32];
    public Image railTile;
    public Image rightEdgeTile;
    public Image topBarTile;
    public Image topBarShadowTile;
    public Image leftEdgeTile;
    public Image rightEdgeShadowTile;
    public Sprite[] buttons = new Sprite[2];
    public Image spriteSheet;
    /**
     * Three resource blocks addressed through one offset space by readBytes: index 2 covers
     * offsets 0 to 12115 and index 0 covers 12116 to 38033.
     */
    public byte[][] resourceData = new byte[3][];
    // Level data table, indexed as level * 8 + field.
    public int[] numberTable;
    // Text pool holding every string from /text back to back (11776 chars).
    public char[] textChars;
    // Start offset of each string in textChars. 99 + numberTable[72] + 1 entries.
    public short[] textOffsets;
    /**
     * Per-screen scratch values; on the code screen entries 0 to 3 are the four entered digits
     * read by applyCode.
     */
    public int[] menuState = new int[5];
    /**
     * Best results per level slot (slot = levelIndex - 1), written to the save record in this
     * order: percent, then the time/count/score ints per slot.
     */
    public byte[] percents = new byte[8];
    public int[] times = new int[8];
    public int[] counts = new int[8];
    public int[] scores = new int[8];
    /**
     * Bit flags tested with masks 1, 2 and 8 across the screens; saved as one byte.
     */
    public byte flags;
    /**
     * Bit n set once level n has been started (see state 9), which gates the briefing in state 7.
     */
    public byte unlockFlags;
    public byte[] starCounts = new byte[3];
    /**
     * Set to 1 to make paint redraw the whole menu; paint clears it after a full redraw.
     */
    public int dirty;
    public int totalHeight;
    public int awaitingKey;
    public int fadeTimer;
    public int pulseTimer;
    public int selectedIndex;
    public int scrollY;
    public int highlightIndex;
    public int scrollTarget;
    public int highlightY;
    /**
     * Menu description as triples: text id (or -1 to keep the panel already set), a second value
     * not read by layoutItems or paint, and a kind in the low nibble plus a column code in the
     * high nibble (0x10 left half, 0x20 right half).
     */
    public short[] layoutRows;
    public boolean emulator;
    public boolean gcEachFrame;
    /**
     * busy and drawing are volatile so that paint's spin-wait sees changes made by the timer
     * thread.
     */
    public volatile boolean busy;
    public volatile boolean drawing;
    public boolean saved;

    public StuntmanMIDlet() {
        // The constructor ends by calling setState(0), which runs the whole splash chain before it
        // returns.
        System.gc();
        // A null platform property is taken as a sign of running outside a handset.
        emulator = System.getProperty("microedition.platform") == null;
        Image probe = createFilledImage(8, 8, 0);
        probe.getGraphics().setColor(0xff00ff);
        // Each getGraphics call may return a new object; if the color set through one is not
        // reported by the next, paint forces a GC after every frame.
        gcEachFrame = probe.getGraphics().getColor() != 0xff00ff;
        // Sizes match the offset split in readBytes: 12116 bytes for block 2 and 25918 for block
        // 0, which together end at offset 38034.
        resourceData[2] = new byte[12116];
        resourceData[0] = new byte[25918];
        keyPressed = new boolean[19];
        fonts = new Font[3];
        fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // fonts[1] is left null; callers here pass font index 0 or 2 (createLabel picks 2 when
        // padding is nonzero).
        fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        try {
            System.gc();
            InputStream resourceAsStream = getClass().getResourceAsStream("/r0");
            // A single read call fills the buffer only as far as the stream returns bytes in that
            // call.
            resourceAsStream.read(resourceData[2]);
            resourceAsStream.close();
            InputStream resourceAsStream1 = getClass().getResourceAsStream("/r1");
            resourceAsStream1.read(resourceData[0]);
            resourceAsStream1.close();
            System.gc();
            // 292 bytes become 73 big-endian ints; loadText reads entry 72 to size the text pool.
            numberTable = readInts(0x7c15, 292);
        } catch (Exception ex) {
        }
        System.gc();
        game = new RaceCanvas(this);
        // Defaults for the eleven bindings; a valid save record overwrites them below.
        game.keyBindings = readBytes(0x7d39, 11);
        spriteSheet = loadImage(0x2be9, 875);
        // Each tile loop copies one small region of the sprite sheet repeatedly: the sheet is
        // drawn shifted by the region's origin and clipped to one cell. Here an 8x7 block at sheet
        // x 6 repeats 22 times across the 176-pixel bar.
        topBarTile = createFilledImage(176, 7, 0);
        Graphics topBarGraphics = topBarTile.getGraphics();
        for (int px = 0; px < 176; px += 8) {
            topBarGraphics.setClip(px, 0, 8, 7);
            topBarGraphics.drawImage(spriteSheet, px - 6, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Repeats the 8x5 block at sheet (6, 15) across the width.
        topBarShadowTile = createFilledImage(176, 5, 0);
        Graphics topBarShadowGraphics = topBarShadowTile.getGraphics();
        for (int px = 0; px < 176; px += 8) {
            topBarShadowGraphics.setClip(px, 0, 8, 5);
            topBarShadowGraphics.drawImage(spriteSheet, px - 6, -15, Graphics.TOP | Graphics.LEFT);
        }
        // Repeats the 6x8 block at sheet (0, 7) down the 208-pixel height, 26 times.
        railTile = createFilledImage(6, 208, 0);
        Graphics railGraphics = railTile.getGraphics();
        for (int py = 0; py < 208; py += 8) {
            railGraphics.setClip(0, py, 6, 8);
            railGraphics.drawImage(spriteSheet, 0, py - 7, Graphics.TOP | Graphics.LEFT);
        }
        // Repeats the 3x8 block at sheet (14, 7) down the height.
        rightEdgeTile = createFilledImage(3, 208, 0);
        Graphics rightEdgeGraphics = rightEdgeTile.getGraphics();
        for (int py = 0; py < 208; py += 8) {
            rightEdgeGraphics.setClip(0, py, 3, 8);
            rightEdgeGraphics.drawImage(spriteSheet, -14, py - 7, Graphics.TOP | Graphics.LEFT);
        }
        // Steps by 13 rows, repeating the 10x13 block at sheet (17, 0); the last copy is cut off
        // at 208.
        leftEdgeTile = createFilledImage(10, 208, 0);
        Graphics leftEdgeGraphics = leftEdgeTile.getGraphics();
        for (int py = 0; py < 208; py += 13) {
            leftEdgeGraphics.setClip(0, py, 10, 13);
            leftEdgeGraphics.drawImage(spriteSheet, -17, py - 0, Graphics.TOP | Graphics.LEFT);
        }
        // Copies the single 12-pixel row at sheet (27, 3) into every one of the 208 rows.
        rightEdgeShadowTile = createFilledImage(12, 208, 0);
        Graphics rightEdgeShadowGraphics = rightEdgeShadowTile.getGraphics();
        for (int py = 0; py < 208; py++) {
            rightEdgeShadowGraphics.setClip(0, py, 12, 1);
            rightEdgeShadowGraphics.drawImage(spriteSheet, -27, py - 3, Graphics.TOP | Graphics.LEFT);
        }
        display = Display.getDisplay(this);
        try {
            // Throws if no save exists; the empty catch then keeps the defaults set above.
            RecordStore store = RecordStore.openRecordStore("Stuntman0", false);
            ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
            store.closeRecordStore();
            // The record must start with the bytes 1 and 0x78, the header saveGame writes; any
            // other record is ignored and defaults remain.
            if (stream.read() == 1 && (stream.read() & 0xff) == 0x78) {
                flags = (byte) stream.read();
                unlockFlags = (byte) stream.read();
                // Array reads take exactly the array lengths, so the field order and sizes must
                // match saveGame byte for byte.
                stream.read(starCounts);
                stream.read(game.keyBindings);
                stream.read(percents);
                for (int slot = 0; slot < 8; slot++) {
                    // Rebuilds each int from four big-endian bytes; the & 0xff masks stop sign
                    // extension of the high byte.
                    times[slot] = (stream.read() & 0xff) << 24 | (stream.read() & 0xff) << 16 | (stream.read() & 0xff) << 8 | stream.read() & 0xff;
                    counts[slot] = (stream.read() & 0xff) << 24 | (stream.read() & 0xff) << 16 | (stream.read() & 0xff) << 8 | stream.read() & 0xff;
                    scores[slot] = (stream.read() & 0xff) << 24 | (stream.read() & 0xff) << 16 | (stream.read() & 0xff) << 8 | stream.read() & 0xff;
                }
            }
            stream.close();
        } catch (Exception ex) {
        }
        // Panels 0 to 11 are 176 wide (panel 0 is full-screen at 208 high, the rest 40 high);
        // panels 12 to 31 are 48x16 cells.
        for (int i = 0; i < 32; i++) {
            items[i] = new Panel(this, i < 12 ? 176 : 48, i == 0 ? 208 : i < 12 ? 40 : 16);
        }
        task = new GameTimer(this);
        setState(0);
        // Period of 83 ms gives about 12 ticks per second, the first one at once.
        timer = new Timer();
        timer.schedule(task, 0L, 83L);
    }

    /**
     * Fills the pooled text from the /text resource, one modified-UTF string per entry. Entries
     * are stored back to back, and each end offset becomes the next start, so string i spans
     * textOffsets[i] to textOffsets[i + 1]. With firstOnly only string 0 is loaded. Any read error
     * is swallowed and leaves later entries at offset 0.
     */
    public final void loadText(boolean firstOnly) {
        System.gc();
        try {
            // The buffers are allocated once; a later full load rewrites them from string 0 again.
            if (textChars == null) {
                textChars = new char[11776];
                textOffsets = new short[99 + numberTable[72] + 1];
            }
            InputStream resourceAsStream = getClass().getResourceAsStream("/text");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // 99 fixed strings plus numberTable[72] more; textOffsets has one extra slot for the
            // final end offset.
            int count = firstOnly ? 1 : 99 + numberTable[72];
            for (int index = 0; index < count; index++) {
                char[] text = stream.readUTF().toCharArray();
                // textOffsets[0] is never assigned and stays 0 from allocation, so the first
                // string starts at the pool's start.
                System.arraycopy(text, 0, textChars, textOffsets[index], text.length);
                textOffsets[index + 1] = (short) (textOffsets[index] + text.length);
            }
            resourceAsStream.close();
        } catch (Exception ex) {
        }
        System.gc();
    }

    /**
     * Rewrites the whole progress record: deleting the store first means the new record is always
     * the store's only one, which is what the constructor reads back with getRecord(1). The layout
     * is the 0x78-headed sequence of flags, unlockFlags, 3 star counts, 11 bindings, 8 percents
     * and then 8 slots of three big-endian ints, 122 bytes in total. Failures are swallowed, so a
     * failed save leaves no record.
     */
    public final void saveGame() {
        try {
            RecordStore.deleteRecordStore("Stuntman0");
        } catch (Exception ex) {
        }
        System.gc();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(1);
            out.write(0x78);
            out.write(flags);
            out.write(unlockFlags);
            out.write(starCounts);
            out.write(game.keyBindings);
            out.write(percents);
            for (int slot = 0; slot < 8; slot++) {
                // write keeps only the low 8 bits, so each shift emits one byte, most significant
                // first.
                out.write(times[slot] >> 24);
                out.write(times[slot] >> 16);
                out.write(times[slot] >> 8);
                out.write(times[slot]);
                out.write(counts[slot] >> 24);
                out.write(counts[slot] >> 16);
                out.write(counts[slot] >> 8);
                out.write(counts[slot]);
                out.write(scores[slot] >> 24);
                out.write(scores[slot] >> 16);
                out.write(scores[slot] >> 8);
                out.write(scores[slot]);
            }
            out.close();
            byte[] data = out.toByteArray();
            RecordStore store = RecordStore.openRecordStore("Stuntman0", true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Used to drop key presses that happened before a screen change so they do not act on the new
     * screen.
     */
    public final boolean consumeKeyPresses() {
        boolean anyPressed = false;
        for (int i = 0; i < 19; i++) {
            // OR-accumulates before clearing, so every slot is reset even after a pressed one is
            // found.
            anyPressed |= keyPressed[i];
            keyPressed[i] = false;
        }
        return anyPressed;
    }

    public final void startApp() {
        display.setCurrent(game);
        paused = false;
        // Forces a full menu redraw, since the screen may have been covered while the app was
        // paused.
        dirty = 1;
    }

    public final void pauseApp() {
        paused = true;
        dirty = 1;
        // State 11 is the running race; the canvas is paused too and playSound(-1) is called on
        // it.
        if (state == 11) {
            game.paused = true;
            game.playSound(-1);
        }
    }

    public final void destroyApp(boolean force) {
        pauseApp();
        timer.cancel();
        notifyDestroyed();
    }

    /**
     * Switches screens. It first releases every panel's text and both button sprites, then runs
     * the leave actions for the old state, then builds the new screen's panels and layoutRows.
     * States 0 and 4 redirect at once to the next state by recursion, and state 7 may redirect to
     * 9. Each redirect returns without reaching the final assignment, which the inner call has
     * already done. Leaving state 11 saves progress.
     */
    public final void setState(int newState) {
        byte previousState = state;
        for (int i = 0; i < 32; i++) {
            items[i].kind = 0;
            items[i].chars = null;
            items[i].charWidths = null;
            items[i].fonts = null;
        }
        for (int i = 0; i < 2; i++) {
            buttons[i] = null;
        }
        System.gc();
        // Keys pressed on screen 10 carry over to the next screen instead of being discarded.
        if (state != 10) {
            consumeKeyPresses();
        }
        if (state == 9) {
            game.freeResources();
        }
        // Screen 15 sets saved when something changed; the record is written once on leaving it
        // rather than on each edit.
        if (saved && newState != 15 && state == 15) {
            saveGame();
            saved = false;
        }
        task.frameCounter = 0;
        task.nextFrameTime = 0;
        // Marks the state as undefined while the new screen is built, so paint draws nothing in
        // the meantime.
        state = -1;
        switch (newState) {
            case 1:
                // Only state 1 loads all text, then shares the splash-image code with 0 to 4
                // below.
                loadText(false);
                // falls through
            case 0:
            case 2:
            case 3:
            case 4:
                // Redirects: 4 goes straight to 5 and 0 to 1, so reaching 0 always loads the full
                // text pool on the way.
                if (newState == 4) {
                    setState(newState + 1);
                    return;
                }
                if (newState == 0) {
                    setState(newState + 1);
                    return;
                }
                if (newState == 1) {
                    items[0].setImage(loadImage(0x1d48, 2837));
                } else if (newState == 2) {
                    items[0].setImage(loadImage(0x1793, 1461));
                } else if (newState == 3) {
                    items[0].setImage(loadImage(0, 6035));
                }
                break;
            case 5: {
                // Drops the first resource block; readBytes needs it for offsets below 12116,
                // which the splash images in states 1 to 3 used earlier.
                resourceData[2] = null;
                layoutRows = readShorts(0x7d44, 48);
                // Without flag bit 2, rows 2 and 3 become kind 2: drawn in the dimmer color and
                // never chosen by paint's highlight, so they cannot be selected.
                if ((flags & 2) == 0) {
                    layoutRows[8] = 2;
                    layoutRows[11] = 2;
                }
                // Fills the %N in string 89 with 1, then puts it beside string 20 in one two-part
                // header panel.
                char[] text = substitutePlaceholderInt(textChars, textOffsets[89], textOffsets[90], 1);
                items[2].setImage(createDualLabel(textChars, textOffsets[20], textOffsets[21], text, 0, text.length, 176, 0xda9a3c, 0x744d25, 2));
                layoutItems();
                if ((flags & 2) != 0) {
                    // Scrolls past the first block so the view opens further down; paint maps
                    // scrollY onto the content height.
                    scrollTarget = scrollY = items[4].getContentHeight() + 8;
                }
                break;
            }
            case 6:
                game.unloadLevel();
                layoutRows = readShorts(0x7d92, 42);
                // Level k + 1 is available when it is the first or when the previous slot has a
                // completion count; available ones use the bright color and kind 1, others the dim
                // color and kind 2.
                for (int k = 0; k < 5; k++) {
                    int color = k != 0 && counts[k - 1] == 0 ? 0 : 1;
                    char[] text = substitutePlaceholderInt(textChars, textOffsets[6], textOffsets[7], k + 1);
                    items[k + 1 + 2].setImage(createLabel(text, 0, text.length, 176 - 12 - 6, color != 0 ? 0xedcd9e : 0xb08c61, 0x744d25, 0));
                    layoutRows[(k + 1) * 3 + 2] = (short) (color != 0 ? 1 : 2);
                }
                layoutItems();
                break;
            case 7:
                // Levels up to 5 that have not been started yet skip this screen and go straight
                // to state 9.
                if (game.levelIndex <= 5 && (unlockFlags & 1 << game.levelIndex) == 0) {
                    setState(9);
                    return;
                }
                layoutRows = readShorts(0x7d74, 30);
                if (game.levelIndex > 5) {
                    layoutRows[13] = 17;
                    if (numberTable[game.levelIndex * 8 + 6] != 0) {
                        layoutRows[5] = 2;
                    }
                }
                if (game.levelIndex == 0) {
                    layoutRows[13] = 5;
                    layoutRows[11] = 2;
                }
                layoutItems();
                // Index 7 is the second value of row 2, which layoutItems does not read, so
                // changing it after the layout keeps the built labels.
                if ((flags & 12) == 0) {
                    layoutRows[7] = 27;
                }
                // Scrolls past items[3] unless the level has never been started and is either a
                // level up to 5 or one whose previous slot has no score.
                if ((unlockFlags & 1 << game.levelIndex) == 0 && (game.levelIndex <= 5 || scores[game.levelIndex - 1] == 0)) {
                    break;
                }
                scrollTarget = scrollY = items[3].getContentHeight() + 8;
                break;
            case 8: {
                // Reads slot levelIndex - 1, so this screen needs levelIndex of at least 1.
                char[] text = String.valueOf(scores[game.levelIndex - 1]).toCharArray();
                items[4].setImage(createText(text, 0, text.length, 0, 176 - 12 - 10, 0xa48e5f, 0xffffff, 1));
                // A zero count means the slot has never been finished, so the time, percent and
                // count fields show a single blank instead.
                if (counts[game.levelIndex - 1] != 0) {
                    game.formatTime(times[game.levelIndex - 1], true);
                    items[6].setImage(createText(game.timeChars, 0, game.timeLength, 0, 176 - 12 - 10, 0xa48e5f, 0xffffff, 1));
                    char[] text1 = (String.valueOf(percents[game.levelIndex - 1]) + "%").toCharArray();
                    items[8].setImage(createText(text1, 0, text1.length, 0, 176 - 12 - 10, 0xa48e5f, 0xffffff, 1));
                    char[] text2 = String.valueOf(counts[game.levelIndex - 1]).toCharArray();
                    items[10].setImage(createText(text2, 0, text2.length, 0, 176 - 12 - 10, 0xa48e5f, 0xffffff, 1));
                } else {
                    char[] blank = {' '};
                    items[6].setImage(createText(blank, 0, 1, 0, 176 - 12 - 10, 0xa48e5f, 0xffffff, 1));
                    // The blank panel is set into items 8 and 10 as well.
                    items[8].setImage(items[6]);
                    items[10].setImage(items[6]);
                }
                layoutRows = readShorts(0x7dda, 60);
                layoutItems();
                break;
            }
            case 9: {
                // Sets the level's started bit and saves only on the first visit, so later runs of
                // this state do not rewrite the record.
                if ((unlockFlags & 1 << game.levelIndex) == 0) {
                    unlockFlags = (byte) (unlockFlags | 1 << game.levelIndex);
                    saveGame();
                }
                buttons[0] = new Sprite(this, 0x528a, 679);
                buttons[1] = new Sprite(this, 0x5531, 135);
                menuState[0] = -1;
                menuState[1] = -1;
                // Text id of the level's message: the 99 fixed strings come first, then one per
                // numberTable entry.
                menuState[4] = 99 + numberTable[game.levelIndex * 8 + 7];
                game.freeResources();
                game.loadLevel(false);
                // Set before updateGame so the timer code already sees state 9 while the first
                // update runs.
                state = (byte) newState;
                task.updateGame();
                char[] text;
                // Binding values below 10 are shown as the digit itself; values 10 and up use text
                // id 30 + (value - 10), e.g. 12 gives id 32.
                if (game.keyBindings[10] < 10) {
                    text = substitutePlaceholderInt(textChars, textOffsets[94], textOffsets[95], game.keyBindings[10]);
                } else {
                    int index = 30 + game.keyBindings[10] - 10;
                    char[] text1 = new char[textOffsets[index + 1] - textOffsets[index]];
                    System.arraycopy(textChars, textOffsets[index], text1, 0, text1.length);
                    text = substitutePlaceholder(textChars, textOffsets[94], textOffsets[95], text1);
                }
                items[1].setImage(createText(text, 0, text.length, 0, 176, 0, 0xffc000, 1));
                break;
            }
            case 10:
                if (game.levelIndex != 0) {
                    // Level 0 has no slot, so only levels 1 and up bump their counter.
                    scores[game.levelIndex - 1]++;
                }
                game.loadLevel(true);
                buttons[0] = new Sprite(this, 0x55b8, 1335);
                buttons[1] = new Sprite(this, 0x5aef, 2425);
                break;
            case 12:
            case 13: {
                if (newState == 12) {
                    // Integer percent of good items collected, 100 when the level has none; e.g. 7
                    // of 9 gives 700 / 9 = 77.
                    byte percent = game.totalItems == 0 ? (byte) 100 : (byte) (game.collectedGood * 100 / game.totalItems);
                    // A run below the level's required percent records nothing.
                    if (percent >= game.progressPercent) {
                        if (game.levelIndex == 0) {
                            flags = (byte) (flags | 2);
                        } else if (counts[game.levelIndex - 1] == 0) {
                            counts[game.levelIndex - 1] = scores[game.levelIndex - 1];
                            percents[game.levelIndex - 1] = percent;
                            times[game.levelIndex - 1] = game.tick;
                        } else {
                            if (percent > percents[game.levelIndex - 1]) {
                                percents[game.levelIndex - 1] = percent;
                            }
                            if (game.tick < times[game.levelIndex - 1]) {
                                times[game.levelIndex - 1] = game.tick;
                            }
                        }
                    }
                }
                int messageId = 46;
                if (newState == 13) {
                    // A failed run uses message 10 when damage passed 256 and message 11
                    // otherwise; a success uses 46.
                    if (game.damage > 256) {
                        messageId = 10;
                    } else {
                        messageId = 11;
                    }
                }
                buttons[0] = new Sprite(this, 0x528a, 679);
                buttons[1] = new Sprite(this, 0x5531, 135);
                // The message wraps to the space between the two button sprites, 176 minus both
                // widths minus 4.
                items[0].setImage(createTextById(messageId, 2, 176 - 4 - buttons[0].width - buttons[1].width, 0xffffff, 0, 1));
                // Starts the overlay scroll at 0; paint advances nothing here and marks it -1 when
                // the message is done.
                menuState[3] = 0;
                break;
            }
            case 14: {
                layoutRows = readShorts(0x7dbc, 30);
                // Flag bit 1 picks string 85 or 84, which is put in place of the %N in string 83.
                int slot = (flags & 1) != 0 ? 85 : 84;
                char[] text = new char[textOffsets[slot + 1] - textOffsets[slot]];
                System.arraycopy(textChars, textOffsets[slot], text, 0, text.length);
                char[] text1 = substitutePlaceholder(textChars, textOffsets[83], textOffsets[84], text);
                items[5].setImage(createLabel(text1, 0, text1.length, 176 - 12 - 6, 0xedcd9e, 0x744d25, 0));
                layoutItems();
                break;
            }
            case 15:
            case 26: {
                layoutRows = readShorts(0x7e16, 132);
                // Bindings 0 to 7 fill half-width panels in pairs at items 5 + k + k/2 (5, 6, 8,
                // 9, 11, 12, 14, 15), leaving one slot for the row label between pairs.
                for (int k = 0; k < 8; k++) {
                    items[5 + k + (k >> 1)].setImage(createNumberLabel(game.keyBindings[k], 16, k));
                }
                // Bindings 8 to 10 are full width at items 17, 19 and 21.
                for (int k = 8; k < 11; k++) {
                    items[(k << 1) + 1].setImage(createNumberLabel(game.keyBindings[k], 0, k));
                }
                int slot = (flags & 8) != 0 ? 85 : 84;
                char[] text = new char[textOffsets[slot + 1] - textOffsets[slot]];
                System.arraycopy(textChars, textOffsets[slot], text, 0, text.length);
                char[] text1 = substitutePlaceholder(textChars, textOffsets[90], textOffsets[91], text);
                items[3].setImage(createLabel(text1, 0, text1.length, 176 - 12 - 6, 0xedcd9e, 0x744d25, 0));
                if (newState == 26) {
                    // Screen 26 reuses this layout and only changes the last row's text id to 5
                    // and its second value to 27.
                    layoutRows[layoutRows.length - 3] = 5;
                    layoutRows[layoutRows.length - 2] = 27;
                }
                // Without flag bit 8, rows 3 and 4 get kind 2 and high nibble 1 or 2, i.e. dimmed
                // halves that paint never highlights.
                if ((flags & 8) == 0) {
                    layoutRows[11] = 18;
                    layoutRows[14] = 34;
                }
                layoutItems();
                break;
            }
            case 16: {
                // Total shown is the sum of the three star counts plus one for each of the first
                // five slots with a completion count.
                int total = 0;
                for (int k = 0; k < 3; k++) {
                    total += starCounts[k];
                }
                for (int k = 0; k < 5; k++) {
                    total += counts[k] != 0 ? 1 : 0;
                }
                char[] text1 = String.valueOf(total).toCharArray();
                items[4].setImage(createText(text1, 0, text1.length, 0, 176 - 12 - 10, 0xa48e5f, 0xffffff, 1));
                // Encode progress into a four-digit code shown to the player.
                char[] codeChars = {'0', ' ', '0', ' ', '0', ' ', '0'};
                // Packs progress into one number, mixed radix starting at 93: code = 93 + finished
                // + 6 * stars0 + 42 * stars1 + 336 * stars2, weights growing by 6, 7 and 8.
                // applyCode reverses this with % 6, / 6 % 7, / 42 % 8 and / 336.
                int code = 93;
                int weight = 1;
                int starIndex = 0;
                for (int pass = 0; pass < 4; pass++) {
                    if (pass == 0) {
                        int finished = 0;
                        for (int k = 0; k < 5; k++) {
                            finished += counts[k] != 0 ? 1 : 0;
                        }
                        code += finished * weight;
                    } else {
                        code += starCounts[starIndex++] * weight;
                    }
                    weight *= 6 + pass;
                }
                // Each digit mixes three bits of code around a base; bit 0 feeds two digits. With
                // no progress, code 93 has bits 0, 2, 3, 4 and 6 set and the digits come out 3, 4,
                // 7, 4.
                codeChars[0] += 3 - (code >> 7 & 1) + ((code >> 5 & 1) << 1) + ((code >> 8 & 1) << 2);
                codeChars[2] += 6 + (code >> 10 & 1) - ((code >> 4 & 1) << 1) - ((code >> 1 & 1) << 2);
                codeChars[4] += 4 + (code >> 6 & 1) - ((code & 1) << 1) + ((code >> 2 & 1) << 2);
                codeChars[6] += 6 - (code >> 9 & 1) + ((code >> 3 & 1) << 1) - ((code & 1) << 2);
                items[6].setImage(createText(codeChars, 0, 7, 0, 176 - 12 - 10, 0xa48e5f, 0xffffff, 1));
                layoutRows = readShorts(0x7e9a, 48);
                // Row 6's kind becomes 2 without flag bit 2, dimming it.
                if ((flags & 2) == 0) {
                    layoutRows[20] = 2;
                }
                layoutItems();
                break;
            }
            case 17: {
                game.unloadLevel();
                layoutRows = readShorts(0x7eca, 30);
                int total = 0;
                for (int k = 0; k < 3; k++) {
                    total += starCounts[k];
                }
                for (int k = 0; k < 3; k++) {
                    // Only the third entry needs stars (2); the clamp to 15 does not change these
                    // values.
                    int required = k != 2 ? 0 : 2;
                    if (required > 15) {
                        required = 15;
                    }
                    // Entry 0 depends on slot 3, entries 1 and 2 on slot 5; an entry is kind 1
                    // only when that slot is finished and the star total reaches its requirement,
                    // else kind 6.
                    int levelSlot = k == 0 ? 3 : 5;
                    layoutRows[(k + 1) * 3 + 2] = (short) (counts[levelSlot - 1] == 0 || total < required ? 6 : 1);
                }
                layoutItems();
                break;
            }
            case 18: {
                int total = 0;
                int threshold = game.levelIndex != 8 ? 0 : 2;
                if (threshold > 15) {
                    threshold = 15;
                }
                // Level 6 checks slot 3, others slot 5; level 8 alone needs 2 stars.
                int levelSlot = game.levelIndex == 6 ? 3 : 5;
                for (int k = 0; k < 3; k++) {
                    total += starCounts[k];
                }
                // Row triples are built in code here: a header, one row per unmet condition with
                // its %N filled in, then two fixed rows.
                layoutRows = new short[(threshold > total && counts[levelSlot - 1] == 0 ? 5 : 4) * 3];
                layoutRows[0] = 20;
                layoutRows[2] = 0;
                // Rows are counted from 1 because row 0 is the header; row n's text goes in
                // items[n + 2].
                int row = 1;
                if (counts[levelSlot - 1] == 0) {
                    char[] text1 = substitutePlaceholderInt(textChars, textOffsets[37], textOffsets[38], levelSlot);
                    items[row + 2].setImage(createText(text1, 0, text1.length, 0, 176 - 12 - 10, 0xa48e5f, 0xffffff, 1));
                    layoutRows[row * 3] = -1;
                    layoutRows[row * 3 + 2] = 5;
                    row++;
                }
                if (threshold > total) {
                    char[] text1 = substitutePlaceholderInt(textChars, textOffsets[38], textOffsets[39], threshold);
                    items[row + 2].setImage(createText(text1, 0, text1.length, 0, 176 - 12 - 10, 0xa48e5f, 0xffffff, 1));
                    layoutRows[row * 3] = -1;
                    layoutRows[row * 3 + 2] = 5;
                    row++;
                }
                layoutRows[row * 3] = 23;
                layoutRows[row * 3 + 1] = 16;
                layoutRows[row * 3 + 2] = 1;
                row++;
                layoutRows[row * 3] = 5;
                layoutRows[row * 3 + 1] = 17;
                layoutRows[row * 3 + 2] = 1;
                layoutItems();
                break;
            }
            case 19:
                // applyCode runs while this layout is built, so entering this state applies the
                // entered code and shows message 42 on success or 44 on failure.
                layoutRows = new short[]{23, 0, 0, applyCode() ? (short) 42 : (short) 44, -1, 3, 43, 16, 1};
                layoutItems();
                break;
            case 20: {
                // Counts entities (11 ints each) that are due by the current tick or marked -2,
                // have type 3 in the high byte of field 2, and have field 5 other than -1; the
                // same test picks the rows below.
                int entryCount = 0;
                int entry = 0;
                int offset = 0;
                while (entry < game.entityCount) {
                    if ((game.entities[offset + 0] >= 0 && game.entities[offset + 0] <= game.tick || game.entities[offset + 0] == -2) && game.entities[offset + 2] >> 8 == 3 && game.entities[offset + 5] != -1) {
                        entryCount++;
                    }
                    entry++;
                    offset += 11;
                }
                // Four fixed rows (header, string 12, time, final) plus four percent rows after a
                // success with items, plus one per counted entity.
                layoutRows = new short[12 + (previousState == 12 && game.totalItems != 0 ? 12 : 0) + entryCount * 3];
                layoutRows[0] = 45;
                layoutRows[2] = 0;
                layoutRows[3] = 12;
                layoutRows[5] = 3;
                layoutRows[6] = -1;
                layoutRows[8] = 5;
                game.formatTime(game.tick, true);
                items[4].setImage(createText(game.timeChars, 0, game.timeLength, 0, 176 - 12 - 10, 0xa48e5f, 0xffffff, 1));
                int row = 3;
                Sprite cellSprite = new Sprite(this, 0x6468, 403);
                int entryIdx = 0;
                int entryOffset = 0;
                while (entryIdx < game.entityCount) {
                    if ((game.entities[entryOffset + 0] >= 0 && game.entities[entryOffset + 0] <= game.tick || game.entities[entryOffset + 0] == -2) && game.entities[entryOffset + 2] >> 8 == 3 && game.entities[entryOffset + 5] != -1) {
                        layoutRows[row * 3] = -1;
                        layoutRows[row * 3 + 2] = 3;
                        // Each entity row gets a fresh 48x16 cell filled with the background color
                        // and drawn into directly.
                        items[row + 2].fillSolid(48, 16, 0xa48e5f);
                        Graphics graphics = items[row + 2].getGraphics();
                        // Sprite cells form a grid four wide of 16-pixel squares: cell n is at
                        // column n & 3, row n >> 2. Icon 8 is replaced by 16 plus field 10 / 90,
                        // e.g. 180 gives cell 18 at (32, 64).
                        int icon = game.entities[entryOffset + 4];
                        if (icon == 8) {
                            icon = 16 + game.entities[entryOffset + 10] / 90;
                        }
                        int fill = game.entities[entryOffset + 5];
                        // Only entities marked -2 keep field 5 as the fill index; the others use
                        // cell 0.
                        if (game.entities[entryOffset + 0] != -2) {
                            fill = 0;
                        }
                        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                        game.markerSprite.drawClipped(directGraphics, -((icon & 3) << 4), -(icon >> 2 << 4), (icon & 3) << 4, icon >> 2 << 4, 16, 16);
                        cellSprite.drawClipped(directGraphics, 32 - (fill << 4), 0, fill << 4, 0, 16, 16);
                        // Drops the cached Graphics once the cell is drawn; paint also clears
                        // these before drawing.
                        items[row + 2].graphics = null;
                        row++;
                    }
                    entryIdx++;
                    entryOffset += 11;
                }
                if (previousState == 12 && game.totalItems != 0) {
                    // Tiny template so the percent is formatted by the same %N substitution as the
                    // text pool.
                    char[] percentChars = {'%', 'N', '%'};
                    layoutRows[row * 3] = 19;
                    layoutRows[row * 3 + 2] = 3;
                    row++;
                    layoutRows[row * 3] = -1;
                    layoutRows[row * 3 + 2] = 5;
                    items[row + 2].setImage(createTextWithDefaults(substitutePlaceholderInt(percentChars, 0, 3, game.progressPercent), 0, 176 - 12 - 10, 0xa48e5f, 0xffffff, 1));
                    row++;
                    layoutRows[row * 3] = 13;
                    layoutRows[row * 3 + 2] = 3;
                    row++;
                    layoutRows[row * 3] = -1;
                    layoutRows[row * 3 + 2] = 5;
                    // The same integer percent as in state 12, e.g. 7 of 9 items shows 77%.
                    items[row + 2].setImage(createTextWithDefaults(substitutePlaceholderInt(percentChars, 0, 3, game.collectedGood * 100 / game.totalItems), 0, 176 - 12 - 10, 0xa48e5f, 0xffffff, 1));
                    row++;
                }
                layoutRows[row * 3] = 43;
                layoutRows[row * 3 + 2] = 1;
                // The final row's second value depends on how this screen was reached: after state
                // 13 it is 7; after a win it is 28 only on levels 3 or 5 when the slot's count
                // equals its counter, otherwise 5, 17 or 6 by level.
                if (previousState == 13) {
                    layoutRows[row * 3 + 1] = 7;
                } else if (game.levelIndex != 3 && game.levelIndex != 5 || counts[game.levelIndex - 1] != scores[game.levelIndex - 1]) {
                    layoutRows[row * 3 + 1] = game.levelIndex == 0 ? (short) 5 : game.levelIndex > 5 ? (short) 17 : (short) 6;
                } else {
                    layoutRows[row * 3 + 1] = 28;
                }
                layoutItems();
                break;
            }
            case 21:
                layoutRows = readShorts(0x7ee8, 42);
                layoutItems();
                break;
            case 22:
                layoutRows = readShorts(0x7f12, 30);
                layoutItems();
                break;
            case 23: {
                layoutRows = readShorts(0x7f30, 72);
                Sprite iconSprite = new Sprite(this, 0x3784, 2581);
                items[6].fillSolid(176 - 12 - 6, 16, 0xa48e5f);
                Graphics graphics = items[6].getGraphics();
                // Centers a 76-pixel icon strip in the 158-pixel panel: shift binds looser than
                // minus, so this is (158 - 76) >> 1 = 41.
                graphics.translate(176 - 12 - 6 - 76 >> 1, 0);
                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                for (int k = 0; k < 4; k++) {
                    iconSprite.drawClipped(directGraphics, k << 2, -48, k << 4, 48, 16, 16);
                }
                graphics.translate(-(176 - 12 - 6 - 76 >> 1), 0);
                items[8].fillSolid(176 - 12 - 6, 36, 0xa48e5f);
                Graphics graphics1 = items[8].getGraphics();
                graphics1.translate(176 - 12 - 6 - 76 >> 1, 0);
                DirectGraphics directGraphics1 = DirectUtils.getDirectGraphics(graphics1);
                // Eight icon cells laid out four per row at 20-pixel spacing, so a row spans 3 *
                // 20 + 16 = 76 pixels.
                byte[] cellIcons = {0, 1, 5, 6, 7, 16, 9, 11};
                for (int k = 0; k < 8; k++) {
                    iconSprite.drawClipped(directGraphics1, (k & 3) * 20 - ((cellIcons[k] & 3) << 4), (k >> 2) * 20 - (cellIcons[k] >> 2 << 4), (cellIcons[k] & 3) << 4, cellIcons[k] >> 2 << 4, 16, 16);
                }
                graphics1.translate(-(176 - 12 - 6 - 76 >> 1), 0);
                Sprite cellSprite = new Sprite(this, 0x6468, 403);
                items[10].fillSolid(176 - 12 - 6, 16, 0xa48e5f);
                Graphics graphics2 = items[10].getGraphics();
                // Three cells at 20-pixel spacing span 56 pixels, centered with (158 - 56) >> 1 =
                // 51.
                graphics2.translate(176 - 12 - 6 - 56 >> 1, 0);
                DirectGraphics directGraphics2 = DirectUtils.getDirectGraphics(graphics2);
                for (int k = 0; k < 3; k++) {
                    cellSprite.drawClipped(directGraphics2, 40 - k * 36, 0, k * 16, 0, 16, 16);
                }
                graphics2.translate(-(176 - 12 - 6 - 56 >> 1), 0);
                layoutItems();
                break;
            }
            case 24:
                layoutRows = readShorts(0x7f78, 78);
                layoutItems();
                break;
            case 25:
                layoutRows = readShorts(0x7fc6, 24);
                layoutItems();
                break;
            case 27:
                layoutRows = readShorts(0x7fde, 30);
                layoutItems();
                if ((flags & 8) != 0) {
                    // With flag bit 8, opens scrolled past items 3 and 4 plus a margin.
                    scrollTarget = scrollY = items[3].getContentHeight() + items[4].getContentHeight() + 8;
                }
                break;
            case 28:
                layoutRows = readShorts(0x7ffc, 18);
                // Index 7 is row 2's second value, set by level group: 5 for level 0, 17 above 5,
                // 6 otherwise.
                layoutRows[7] = game.levelIndex == 0 ? (short) 5 : game.levelIndex > 5 ? (short) 17 : (short) 6;
                layoutItems();
                break;
        }
        state = (byte) newState;
        // Leaving the race saves whatever result the new state recorded.
        if (previousState == 11) {
            saveGame();
        }
    }

    /**
     * Decodes the four entered digits in menuState[0..3] back into the number built in state 16,
     * and applies it only if valid. Bit 0 is carried by two digits and the first test rejects
     * entries where they disagree. Each digit must lie in the range its base allows, the total
     * must be at least 93, and each mixed-radix part must be at most 5. Digits 3, 4, 7, 4 give 93,
     * so every part is 0 and nothing changes, though the record is still saved.
     */
    public final boolean applyCode() {
        if (1 - (menuState[3] - 1 >> 2 & 1) != 1 - (menuState[2] - 2 >> 1 & 1)) {
            return false;
        }
        if (menuState[0] >= 2 && menuState[1] <= 7 && menuState[2] >= 2 && menuState[3] != 0 && menuState[3] != 9) {
            // Each bit is taken from one digit minus its base, with some inverted, undoing the
            // mixing in state 16; subtracting 93 leaves the radix value.
            int code = (1 - (menuState[3] - 1 >> 2 & 1) | 1 - (menuState[1] >> 2 & 1) << 1 | (menuState[2] - 2 >> 2 & 1) << 2 | (menuState[3] - 1 >> 1 & 1) << 3 | 1 - (menuState[1] >> 1 & 1) << 4 | (menuState[0] - 2 >> 1 & 1) << 5 | (menuState[2] - 2 & 1) << 6 | 1 - (menuState[0] - 2 & 1) << 7 | (menuState[0] - 2 >> 2 & 1) << 8 | 1 - (menuState[3] - 1 & 1) << 9 | (menuState[1] & 1) << 10) - 93;
            if (code < 0) {
                return false;
            }
            int[] parts = {code % 6, code / 6 % 7, code / 42 % 8, code / 336};
            for (int k = 0; k < 4; k++) {
                if (parts[k] > 5) {
                    return false;
                }
            }
            int starSlot = 0;
            for (int step = 0; step < 4; step++) {
                if (step == 0) {
                    // Part 0 marks that many leading slots finished: each unfinished one gets its
                    // counter bumped and copied to counts, time 71999 and percent 0, and flag bit
                    // 2 is set.
                    for (int slot = 0; slot < parts[step]; slot++) {
                        if (counts[slot] == 0) {
                            scores[slot]++;
                            counts[slot] = scores[slot];
                            times[slot] = 71999;
                            percents[slot] = 0;
                            flags = (byte) (flags | 2);
                        }
                    }
                } else {
                    // Star counts only ever rise, so a code never lowers progress.
                    if (starCounts[starSlot] < parts[step]) {
                        starCounts[starSlot] = (byte) parts[step];
                    }
                    starSlot++;
                }
            }
            saveGame();
            return true;
        }
        return false;
    }

    /**
     * Builds panels items[2..] from layoutRows and sizes the scroll area. Header rows (kind 0) are
     * subtracted from the 208-pixel height, and every other row except left-half rows adds its
     * height plus 4 to totalHeight. When the content is taller than the space left, items 0 and 1
     * become the scrollbar. Scroll, selection and the slide-in timers are reset, and dirty makes
     * paint redraw everything.
     */
    public final void layoutItems() {
        int available = 208;
        int itemIndex = 0;
        for (int row = 0; row < layoutRows.length; row += 3) {
            // Kinds pick color and width; a text id of -1 keeps a panel the caller has already
            // set, but it is still counted and positioned.
            switch (layoutRows[row + 2] & 0xf) {
                case 0:
                    if (layoutRows[row] != -1) {
                        items[itemIndex + 2].setImage(createLabelById(layoutRows[row], 176, 0xda9a3c, 0x744d25, 2));
                    }
                    available -= items[itemIndex + 2].getContentHeight() + 2;
                    break;
                case 1:
                    if (layoutRows[row] != -1) {
                        // High nibble 0 gives full width 158; half rows get (176 - 12 - 20) >> 1 =
                        // 72.
                        int width = (layoutRows[row + 2] & 0xf0) == 0 ? 176 - 12 - 6 : 176 - 12 - 20 >> 1;
                        items[itemIndex + 2].setImage(createLabelById(layoutRows[row], width, 0xedcd9e, 0x744d25, 0));
                    }
                    break;
                case 2:
                    if (layoutRows[row] != -1) {
                        items[itemIndex + 2].setImage(createLabelById(layoutRows[row], 176 - 12 - 6, 0xb08c61, 0x744d25, 0));
                    }
                    break;
                case 3:
                    if (layoutRows[row] != -1) {
                        items[itemIndex + 2].setImage(createTextById(layoutRows[row], 0, 176 - 12 - 6, 0xa48e5f, 0x3f250c, (layoutRows[row + 2] & 0xf) == 3 ? 1 : 4));
                    }
                    break;
                case 5:
                    if (layoutRows[row] != -1) {
                        items[itemIndex + 2].setImage(createTextById(layoutRows[row], 0, 176 - 12 - 10, 0xa48e5f, 0xffffff, 1));
                    }
                    // Kind 5 rows are turned into panel kind 4 after their text is set.
                    items[itemIndex + 2].kind = 4;
                    break;
                case 6:
                    if (layoutRows[row] != -1) {
                        items[itemIndex + 2].setImage(createLabelById(layoutRows[row], 176 - 12 - 6, 0xceac7e, 0x744d25, 0));
                    }
                    break;
            }
            itemIndex++;
        }
        totalHeight = 6;
        int slot = 0;
        for (int row = 0; row < layoutRows.length; row += 3) {
            // Left-half rows (0x10) share a line with the right half that follows, so only one of
            // the pair adds height.
            if ((layoutRows[row + 2] & 0xf) != 0 && (layoutRows[row + 2] & 0xf0) != 0x10) {
                totalHeight += items[slot + 2].getContentHeight() + 4;
            }
            slot++;
        }
        if (totalHeight > available) {
            items[0].kind = 5;
            items[0].extent = available;
            items[1].kind = 6;
            // Thumb length scales with the visible fraction, then takes 3/4: with 208 available
            // and totalHeight 416, (194 * 208 / 416) * 3 >> 2 = 72.
            items[1].extent = (available - 7 - 7) * available / totalHeight * 3 >> 2;
        }
        dirty = 1;
        scrollY = 0;
        scrollTarget = 0;
        highlightIndex = -1;
        selectedIndex = 0;
        awaitingKey = 0;
        // fadeTimer 16 makes paint start every row off to the left; the timer code counts these
        // back toward 0.
        fadeTimer = 16;
        pulseTimer = 0;
    }

    /**
     * Wraps the text at width - 9 and turns the result into a kind 3 panel; nonzero padding also
     * switches to the large font.
     */
    public final Panel createLabel(char[] chars, int start, int end, int width, int textColor, int bgColor, int padding) {
        Panel label = createText(chars, start, end, padding != 0 ? 2 : 0, width - 6 - 3, bgColor, textColor, 1);
        label.kind = 3;
        label.padding = padding;
        return label;
    }

    /**
     * Joins two wrapped texts into one panel whose line list is p1's lines followed by p2's. Line
     * ends are copied with p2's shifted by p1's length plus one, leaving one unused char between
     * the parts. That puts p1's final end one before p2's start, the same gap createText leaves at
     * a space where it breaks a line. Only the first part uses the large font when padding is
     * nonzero.
     */
    public final Panel createDualLabel(char[] chars1, int start1, int end1, char[] chars2, int start2, int end2, int width, int textColor, int bgColor, int padding) {
        Panel p1 = createText(chars1, start1, end1, padding != 0 ? 2 : 0, width - 6 - 3, bgColor, textColor, 1);
        Panel p2 = createText(chars2, start2, end2, 0, width - 6 - 3, bgColor, textColor, 1);
        Panel combined = new Panel(this, 0, 0);
        combined.kind = 3;
        combined.padding = padding;
        combined.textWidth = width - 6 - 3;
        combined.color = textColor;
        combined.align = 1;
        int total = p1.fonts.length + p2.fonts.length;
        combined.chars = new char[1 + p1.chars.length + p2.chars.length];
        combined.charOffsets = new int[total + 1];
        combined.charWidths = new int[total];
        combined.fonts = new byte[total];
        // Line ends start at -1, the same sentinel createText uses, so the first line begins at
        // index 0.
        combined.charOffsets[0] = -1;
        int outIndex = 0;
        int charPos = 0;
        System.arraycopy(p1.chars, 0, combined.chars, charPos, p1.chars.length);
        for (int k = 0; k < p1.fonts.length; k++, outIndex++) {
            combined.charOffsets[outIndex + 1] = charPos + p1.charOffsets[k + 1];
            combined.charWidths[outIndex] = p1.charWidths[k];
            combined.fonts[outIndex] = p1.fonts[k];
        }
        charPos += p1.chars.length + 1;
        System.arraycopy(p2.chars, 0, combined.chars, charPos, p2.chars.length);
        for (int k = 0; k < p2.fonts.length; k++, outIndex++) {
            combined.charOffsets[outIndex + 1] = charPos + p2.charOffsets[k + 1];
            combined.charWidths[outIndex] = p2.charWidths[k];
            combined.fonts[outIndex] = p2.fonts[k];
        }
        return combined;
    }

    public final Panel createLabelById(int id, int width, int textColor, int bgColor, int padding) {
        return createLabel(textChars, textOffsets[id], textOffsets[id + 1], width, textColor, bgColor, padding);
    }

    /**
     * Shows a key binding: 0 to 9 as a digit, 10 to 18 as text ids 30 to 38, anything else blank.
     * align 0 gives full width and any other value the 72-pixel half width; without flag bit 8 the
     * first two bindings are dimmed.
     */
    public final Panel createNumberLabel(int number, int align, int index) {
        int width = align == 0 ? 176 - 12 - 6 : 176 - 12 - 20 >> 1;
        int color = (flags & 8) == 0 && index < 2 ? 0xb08c61 : 0xedcd9e;
        if (number < 10) {
            return createLabel(String.valueOf(number).toCharArray(), 0, 1, width, color, 0x744d25, 0);
        }
        if (number < 19) {
            return createLabel(textChars, textOffsets[30 + number - 10], textOffsets[30 + number - 9], width, color, 0x744d25, 0);
        }
        return createLabel(new char[]{' '}, 0, 1, width, color, 0x744d25, 0);
    }

    /**
     * Draws the current screen: a centered splash, the race with an optional message bar, the
     * start countdown, or a scrolled menu. For menus the full redraw happens only when dirty is 1,
     * while the pulsing highlight box is drawn every frame. Waiting on busy and drawing keeps it
     * from running during an update or another paint.
     */
    public final void paint(Graphics graphics) {
        int overlayValue = -1;
        if (paused) {
            return;
        }
        for (int i = 0; i < 32; i++) {
            // Discards cached panel Graphics so each panel fetches a fresh one for this frame.
            items[i].graphics = null;
        }
        // Busy-waits; both flags are volatile, so the change made by the other thread is seen.
        while (busy || drawing) {
        }
        drawing = true;
        graphics.setClip(0, 0, 176, 208);
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                if (state == 3 || state == 4) {
                    graphics.setColor(0);
                } else {
                    graphics.setColor(0xffffff);
                }
                graphics.fillRect(0, 0, 176, 208);
                items[0].paint(graphics, 176 - items[0].getContentWidth() >> 1, 208 - items[0].getContentHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 9:
                game.renderFrame(graphics, true);
                if (menuState[0] != -10) {
                    // Marker position converts the view from fixed point (value * 16 >> 8) and
                    // centers it on the 176x208 screen.
                    game.drawEntityMarker(DirectUtils.getDirectGraphics(graphics), graphics, menuState[0], (game.viewX * 16 >> 8) - (176 >> 1), (game.viewY * 16 >> 8) - (208 >> 1));
                    overlayValue = menuState[2] - menuState[3];
                }
                // The hint blinks: shown on 8 of every 16 ticks.
                if (menuState[0] != -10 && (game.tick & 0xf) < 8) {
                    items[1].paint(graphics, 0, 17 - items[1].getContentHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 12:
            case 13:
                game.renderFrame(graphics, true);
                overlayValue = menuState[3];
                break;
            case 10: {
                graphics.setFont(fonts[0]);
                game.renderFrame(graphics, false);
                int x = 176 - buttons[0].width >> 1;
                int y = 208 - buttons[0].height >> 1;
                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                buttons[0].draw(directGraphics, x, y);
                graphics.setFont(fonts[0]);
                graphics.setColor(0xffffff);
                graphics.drawString(game.levelIndex == 0 ? "---" : String.valueOf(scores[game.levelIndex - 1]), x + 40, y + 16, Graphics.TOP | Graphics.LEFT);
                int rowH = buttons[1].height / 3;
                graphics.setClip(x, y - rowH, buttons[1].width, rowH);
                // Additive operators bind before the shift, so this is (frameCounter - 20) >> 1:
                // frames 20 to 25 give choices 0 to 2, and the sound call runs on frames 24 and
                // 25.
                int choice = task.frameCounter + 4 - 24 >> 1;
                if (choice == 2) {
                    game.playSound(4);
                }
                if (choice < 0) {
                    choice = 0;
                } else if (choice > 2) {
                    choice = 2;
                }
                // buttons[1] holds three rows stacked vertically; the clip shows one row-height
                // above y, and the draw offset brings row choice into it.
                buttons[1].draw(directGraphics, x, y - (choice + 1) * rowH);
                break;
            }
            case 11: {
                graphics.setFont(fonts[0]);
                game.renderFrame(graphics, false);
                break;
            }
            case 5:
            case 6:
            case 7:
            case 8:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28: {
                // Clamps scroll to 0 through totalHeight - 1, so the division by totalHeight - 1
                // further down stays away from zero once a scrollbar exists.
                if (scrollY < 0) {
                    scrollY = 0;
                } else if (scrollY >= totalHeight) {
                    scrollY = totalHeight - 1;
                }
                int top = 0;
                int bottom = 208;
                int inset = 6;
                // A header row 0 (kind 0) is drawn unscrolled at the top, and the list starts
                // below it.
                if ((layoutRows[2] & 0xf) == 0) {
                    top = items[2].getContentHeight() + 2;
                }
                int visibleHeight = bottom - top;
                if (items[0].kind != 0) {
                    inset = 0;
                }
                int baseY = top + 5;
                if (totalHeight > visibleHeight) {
                    // Maps scroll progress onto the overflow: with totalHeight 300, visible 208
                    // and scrollY 150, the list moves up by 150 * 92 / 300 = 46.
                    baseY -= scrollY * (totalHeight - visibleHeight) / totalHeight;
                }
                if (dirty == 1) {
                    graphics.setColor(0xa48e5f);
                    graphics.fillRect(0, 0, 176, 208);
                    if ((layoutRows[2] & 0xf) == 0) {
                        items[2].paint(graphics, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setClip(0, top, 176, visibleHeight);
                    highlightIndex = -1;
                    int index = 0;
                    int rowY = 0;
                    for (int row = 0; row < layoutRows.length; row += 3) {
                        int kind = layoutRows[row + 2] & 0xf;
                        if (kind != 0) {
                            // Slide-in offset: each timer step stands for 26 pixels (208 >> 3). A
                            // row whose y plus that distance is past 208 is shifted left
                            // (fadeTimer) or right (pulseTimer) by the excess, so upper rows
                            // settle first. With fadeTimer 8 and a row at y 20 the shift is -20.
                            int x = ((pulseTimer * 208 >> 3) + rowY + baseY <= 208 ? 0 : (pulseTimer * 208 >> 3) + rowY + baseY - 208) + ((fadeTimer * 208 >> 3) + rowY + baseY <= 208 ? 0 : 208 - rowY - baseY - (fadeTimer * 208 >> 3));
                            if ((layoutRows[row + 2] & 0xf0) == 32) {
                                x += (176 - 12 - 20 >> 1) + 10;
                            } else if ((layoutRows[row + 2] & 0xf0) == 16) {
                                x += 4;
                            } else if (items[index + 2].getContentWidth() != 176 - 12 - 6) {
                                x += 176 - 12 - 6 - items[index + 2].getContentWidth() >> 1;
                            }
                            items[index + 2].paint(graphics, inset + 3 + x, rowY + baseY, Graphics.TOP | Graphics.LEFT);
                            // Picks the last selectable row (kind 1 or 6) at or above scrollY, or
                            // the first one if none is above; selectedIndex 1 skips right-half
                            // rows and 0 skips left-half rows.
                            if ((scrollY >= rowY || highlightIndex == -1) && (kind == 1 || kind == 6)) {
                                int align = layoutRows[row + 2] & 0xf0;
                                if (selectedIndex == 1 && align != 32 || selectedIndex == 0 && align != 16) {
                                    highlightIndex = index;
                                    highlightY = rowY;
                                }
                            }
                            if ((layoutRows[row + 2] & 0xf0) != 0x10) {
                                rowY += items[index + 2].getContentHeight() + 4;
                            }
                        }
                        index++;
                    }
                    if (items[0].kind != 0) {
                        items[0].paint(graphics, 176 - 11, top, Graphics.TOP | Graphics.LEFT);
                        // Thumb travels over the track height minus both 7-pixel ends and its own
                        // length, in proportion to scrollY / (totalHeight - 1).
                        items[1].paint(graphics, 176 - 12, top + 7 + scrollY * (visibleHeight - 7 - 7 - items[1].getContentHeight()) / (totalHeight - 1), Graphics.TOP | Graphics.LEFT);
                    }
                    dirty = 0;
                }
                // The box is drawn only once both slide timers have reached 0, so it is never
                // drawn over a row still sliding.
                if (highlightIndex != -1 && fadeTimer == 0 && pulseTimer == 0) {
                    int index = 0;
                    int row = 0;
                    int rowY = 0;
                    // Recomputes the highlighted row's y with the same height rules as the full
                    // redraw.
                    while (index < highlightIndex) {
                        if ((layoutRows[row + 2] & 0xf) != 0 && (layoutRows[row + 2] & 0xf0) != 0x10) {
                            rowY += items[index + 2].getContentHeight() + 4;
                        }
                        index++;
                        row += 3;
                    }
                    // Triangle wave over 16 frames: 0 up to 7 and back down to 0.
                    int pulse = task.frameCounter & 0xf;
                    if (pulse > 7) {
                        pulse = 15 - pulse;
                    }
                    if ((layoutRows[row + 2] & 0xf0) == 32) {
                        inset += (176 - 12 - 20 >> 1) + 10;
                    } else if ((layoutRows[row + 2] & 0xf0) == 16) {
                        inset += 4;
                    }
                    // 329482 is 0x05070A, so each step adds 5, 7 and 10 to red, green and blue; at
                    // pulse 7 the 16 steps reach 244, 254 and 255 with no carry between channels.
                    graphics.setColor(0xa48e5f + 329482 * (pulse + 9));
                    graphics.setClip(0, top, 176, visibleHeight);
                    graphics.drawRect(inset + 1, rowY - 2 + baseY, items[index + 2].getContentWidth() + 3, items[index + 2].getContentHeight() + 3);
                    graphics.drawRect(inset + 2, rowY - 1 + baseY, items[index + 2].getContentWidth() + 1, items[index + 2].getContentHeight() + 1);
                }
                break;
            }
        }
        // Message bar for race end and level messages: panel 0 scrolls up through a 40-pixel white
        // strip between the two button sprites as overlayValue grows.
        if (overlayValue >= 0) {
            // overlayY = 8 + overlayValue * 1400 / 2112, so the text rises about two pixels for
            // every three steps.
            int overlayY = 8 + overlayValue * 1400 / (12 * 176);
            int buttonHeight = buttons[0].height;
            int leftWidth = buttons[0].width;
            int rightWidth = buttons[1].width;
            int shift = 0;
            // For the first 8 steps the bar slides up from 40 pixels below (5 pixels per step);
            // once the text has scrolled past, it slides back down the same way.
            if (overlayValue < 8) {
                shift = 40 * (8 - overlayValue) >> 3;
            } else if (overlayY > items[0].getContentHeight() + 40 - 16) {
                shift = 40 * (overlayY - items[0].getContentHeight() - 40 + 16) >> 3;
            }
            graphics.translate(0, shift);
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            buttons[0].draw(directGraphics, 0, 208 - buttonHeight);
            buttons[1].draw(directGraphics, 176 - buttons[1].width, 208 - buttonHeight);
            graphics.setColor(0);
            graphics.drawLine(leftWidth, 208 - 41, 176 - rightWidth, 208 - 41);
            graphics.setColor(0xffffff);
            graphics.fillRect(leftWidth, 208 - 40, 176 - leftWidth - rightWidth, 40);
            graphics.setClip(leftWidth + 1, 208 - 39, 176 - leftWidth - rightWidth - 2, 38);
            items[0].paint(graphics, leftWidth + 2, 208 - overlayY, Graphics.TOP | Graphics.LEFT);
            // Sets -1 when the text is fully scrolled or when key 5 or 16 is held after step 10;
            // the race and result code watch menuState[3] for this.
            if (overlayY > items[0].getContentHeight() + 40 - 8 || (keyPressed[5] || keyPressed[16]) && overlayValue > 10) {
                menuState[3] = -1;
            }
            graphics.translate(0, -shift);
        }
        drawing = false;
        if (gcEachFrame) {
            System.gc();
        }
    }

    /**
     * Decodes packed data into a Sprite and copies its 16-bit ARGB 4444 pixels into a new mutable
     * Image of the same size.
     */
    public final Image loadImage(int dataOffset, int dataLength) {
        Sprite sprite = new Sprite(this, dataOffset, dataLength);
        Image image = Image.createImage(sprite.width, sprite.height);
        DirectUtils.getDirectGraphics(image.getGraphics()).drawPixels(sprite.pixels, false, 0, sprite.width, 0, 0, sprite.width, sprite.height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        return image;
    }

    /**
     * Maps one flat offset space onto the three resource blocks: below 12116 reads block 2, below
     * 38034 block 0 (offset - 12116), higher offsets block 1 (offset - 38034). A read must not
     * cross a block boundary.
     */
    public final byte[] readBytes(int offset, int length) {
        byte[] bytes = new byte[length];
        if (offset < 12116) {
            System.arraycopy(resourceData[2], offset, bytes, 0, length);
        } else if (offset < 38034) {
            System.arraycopy(resourceData[0], offset - 12116, bytes, 0, length);
        } else {
            System.arraycopy(resourceData[1], offset - 38034, bytes, 0, length);
        }
        return bytes;
    }

    /**
     * length is in bytes; pairs become big-endian shorts, so 48 bytes give 24 values, i.e. 8
     * layout rows.
     */
    public final short[] readShorts(int offset, int length) {
        byte[] bytes = readBytes(offset, length);
        short[] shorts = new short[length >> 1];
        for (int i = 0; i < length; i += 2) {
            shorts[i >> 1] = (short) (((bytes[i] & 0xff) << 8) + (bytes[i + 1] & 0xff));
        }
        return shorts;
    }

    /**
     * Groups of four bytes become big-endian ints; length must be a multiple of 4.
     */
    public final int[] readInts(int offset, int length) {
        byte[] bytes = readBytes(offset, length);
        int[] ints = new int[length >> 2];
        for (int i = 0; i < length; i += 4) {
            ints[i >> 2] = ((bytes[i] & 0xff) << 24) + ((bytes[i + 1] & 0xff) << 16) + ((bytes[i + 2] & 0xff) << 8) + (bytes[i + 3] & 0xff);
        }
        return ints;
    }

    /**
     * Measures the text with the chosen font and, if it is wider than wrapWidth, breaks it
     * greedily at spaces. A word joins the current line when line width + space + word fits, else
     * it starts a new line. charOffsets holds -1 and then, for each line, the index of the space
     * ending it or the text length for the last line. With wrap 100, space 4 and three 40-pixel
     * words, the lines measure 84 and 40.
     */
    public final Panel createText(char[] chars, int start, int end, int fontIndex, int wrapWidth, int bgColor, int textColor, int align) {
        Font font = fonts[fontIndex];
        int length = end - start;
        int totalWidth = 0;
        for (int k = 0; k < length; k++) {
            totalWidth += font.charWidth(chars[start + k]);
        }
        Panel label;
        if (totalWidth > wrapWidth) {
            int lineIndex = -1;
            int spaceWidth = font.charWidth(' ');
            // Room for the lines is estimated from the total width: at least one line per
            // wrapWidth of text, with slack.
            int[] wordStarts = new int[totalWidth * 3 / wrapWidth + 3];
            int[] wordWidths = new int[wordStarts.length - 1];
            wordStarts[0] = -1;
            int wordWidth = 0;
            for (int k = 0; k < length; k++) {
                if (chars[start + k] != ' ') {
                    wordWidth += font.charWidth(chars[start + k]);
                }
                // A word ends at a space or at the last char; the last char's width was already
                // added above.
                if (k == length - 1 || chars[start + k] == ' ') {
                    if (lineIndex != -1 && wordWidths[lineIndex] + wordWidth + spaceWidth <= wrapWidth) {
                        wordWidths[lineIndex] += spaceWidth;
                    } else {
                        lineIndex++;
                    }
                    wordWidths[lineIndex] += wordWidth;
                    wordStarts[lineIndex + 1] = k == length - 1 ? k + 1 : k;
                    wordWidth = 0;
                }
            }
            byte[] fontIndices = new byte[lineIndex + 1];
            for (int k = 0; k <= lineIndex; k++) {
                fontIndices[k] = (byte) fontIndex;
            }
            label = new Panel(this, 0, 0);
            label.textWidth = wrapWidth;
            label.chars = new char[length];
            System.arraycopy(chars, start, label.chars, 0, length);
            label.charOffsets = wordStarts;
            label.charWidths = wordWidths;
            label.fonts = fontIndices;
            label.kind = 1;
            label.color = textColor;
            label.align = align;
            return label;
        }
        // Text that fits becomes one line covering all chars.
        int[] wordStarts = {-1, length};
        byte[] fontIndices = {(byte) fontIndex};
        int[] wordWidths = {totalWidth};
        label = new Panel(this, 0, 0);
        label.textWidth = wrapWidth;
        label.chars = new char[length];
        System.arraycopy(chars, start, label.chars, 0, length);
        label.charOffsets = wordStarts;
        label.charWidths = wordWidths;
        label.fonts = fontIndices;
        label.kind = 1;
        label.color = textColor;
        label.align = align;
        return label;
    }

    public final Panel createTextWithDefaults(char[] chars, int fontIndex, int wrapWidth, int bgColor, int textColor, int align) {
        return createText(chars, 0, chars.length, fontIndex, wrapWidth, bgColor, textColor, align);
    }

    public final Panel createTextById(int id, int fontIndex, int width, int bgColor, int textColor, int align) {
        return createText(textChars, textOffsets[id], textOffsets[id + 1], fontIndex, width, bgColor, textColor, align);
    }

    /**
     * Returns a mutable image cleared to one color, used as the base for the tiles built in the
     * constructor.
     */
    public final Image createFilledImage(int width, int height, int color) {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        System.gc();
        return image;
    }

    /**
     * Replaces each %N in chars[start..end) with replacement; the result is sized for exactly one
     * %N in the range. E.g. "Level %N" with "3" becomes "Level 3".
     */
    public final char[] substitutePlaceholder(char[] chars, int start, int end, char[] replacement) {
        int length = end - start;
        char[] result = new char[length - 2 + replacement.length];
        int outIndex = 0;
        for (int k = 0; k < length; k++) {
            // The bound check stops a trailing % at the end of the range from reading one char
            // past it.
            if (k != length - 1 && chars[start + k] == '%' && chars[start + k + 1] == 'N') {
                System.arraycopy(replacement, 0, result, outIndex, replacement.length);
                outIndex += replacement.length;
                // Skips the N so it is not copied after the replacement.
                k++;
            } else {
                result[outIndex++] = chars[start + k];
            }
        }
        return result;
    }

    /**
     * Same as substitutePlaceholder with the decimal digits of value, including a leading minus
     * sign for negatives.
     */
    public final char[] substitutePlaceholderInt(char[] chars, int start, int end, int value) {
        return substitutePlaceholder(chars, start, end, String.valueOf(value).toCharArray());
    }
}
