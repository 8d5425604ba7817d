/*
 * Builds a game's binary resources and string table, then writes six files into the folder given
 * as the first argument. Fixed-size art and tables go through put into two byte arrays: r0 takes
 * global offsets below R1 and r1 takes the rest, and put checks every entry against its slot size.
 * Tile, sprite and sound data append to r2, and run-length tile and height maps append to r3 and
 * r4. main fills these in order: r0 data, r1 art and menus, r2 assets, then levels, whose builder
 * fills numberTable, levelOffsets and previews before main copies them into r1 and writes the text
 * file.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game's resource files /r0../r4 and /text into the folder named by its argument.
 * Offsets, sizes and formats follow what StuntmanMIDlet, RaceCanvas and Sprite read.
 * All art is blank: one colour an image.
 */
public class MakeResources {

    // A growing big-endian byte buffer
    static class Out extends ByteArrayOutputStream {
        /**
         * Keeps only the low 8 bits of v, as ByteArrayOutputStream.write(int) does, and returns
         * this so that writes chain.
         */
        Out u8(int v) {
            write(v);
            return this;
        }

        Out u16(int v) {
            // Writes the high byte first, so u16(0x1234) gives 0x12, 0x34; bits above 16 are
            // dropped.
            return u8(v >> 8).u8(v);
        }

        Out i32(int v) {
            // Writes four bytes, most significant first, so i32(-1) gives ff ff ff ff.
            return u16(v >> 16).u16(v);
        }

        // Sprite format: int width, int height, u8 colour count, ARGB4444 colours, a nibble a pixel
        Out image(int width, int height, int color) {
            // With a colour count of 1, every zero pixel nibble selects the single colour. The
            // header is 11 bytes in all.
            i32(width).i32(height).u8(1).u16(color);
            // Rounds an odd pixel count up to a whole byte. For example, 128 x 80 gives 5120 pixel
            // bytes, so the image is 5131 bytes and fits the 6035-byte slot.
            write(new byte[(width * height + 1) / 2], 0, (width * height + 1) / 2);
            return this;
        }

        void ascii(String s) {
            // Writes as many bytes as the string has characters, which matches only when each
            // character encodes to one byte, as in the ASCII WAV tags.
            write(s.getBytes(), 0, s.length());
        }

        Out text(String s) throws IOException {
            // writeUTF puts a 2-byte big-endian length before the modified UTF-8 bytes, and
            // DataOutputStream passes them straight into this buffer.
            new DataOutputStream(this).writeUTF(s);
            return this;
        }
    }

    /**
     * Global offset where r1 begins; it equals the length of r0, and put subtracts it for r1
     * entries.
     */
    static final int R1 = 12116;
    /**
     * Global offset of the level offset table: 18 ints (72 bytes), followed by the level data,
     * which runs up to 38034, the end of r1 (12116 + 25918).
     */
    static final int LEVELS = 32782;

    // Map legend: tile value, height (0 drop, 1-7 flat, 8 on slopes)
    static final String LEGEND = "W.#=12od/\\c";
    /**
     * TILES and HEIGHTS run parallel to LEGEND and are looked up through LEGEND.indexOf. For
     * example, '#' at index 2 gives tile 0x00 and height 2. A character missing from LEGEND gives
     * index -1 and throws.
     */
    static final int[] TILES = {0x40, 0x10, 0x00, 0x60, 0x20, 0x20, 0x30, 0x50, 0x01, 0x02, 0x03};
    static final int[] HEIGHTS = {5, 2, 2, 2, 16, 24, 0, 2, 2, 2, 2};

    /**
     * r0 spans global offsets 0..12115, and r1 spans 12116..38033.
     */
    static byte[] r0 = new byte[12116];
    static byte[] r1 = new byte[25918];
    /**
     * r2 to r4 grow without limit; levels collects each level's data before it is copied into r1.
     */
    static Out r2 = new Out();
    static Out r3 = new Out();
    static Out r4 = new Out();
    static Out levels = new Out();
    /**
     * Eight ints for each of 9 levels fill indices 0..71, and index 72 holds the total preview
     * count. That makes 73 ints, or 292 bytes, which is the slot at 0x7c15.
     */
    static int[] numberTable = new int[73];
    /**
     * An offset and a length for each of the 9 levels.
     */
    static int[] levelOffsets = new int[18];
    static String[] previews = new String[0];

    /**
     * levels() must run before numberTable, levelOffsets and previews are written out. Every put
     * must also finish before r0 and r1 are written.
     */
    public static void main(String[] args) throws IOException {
        // r0: splash images (states 3, 2, 1)
        put(0, 6035, new Out().image(128, 80, 0xfe80));
        put(0x1793, 1461, new Out().image(64, 40, 0xf048));
        put(0x1d48, 2837, new Out().image(96, 48, 0xf844));
        // rotationTable: frame b faces bearing b x 22.5 degrees, as (x, y) on the screen
        Out rotation = new Out();
        for (int b = 0; b < 16; b++) {
            // Frame 0 gives (0, -100), pointing up the screen, and frame 4 gives (100, 0).
            // Negative values keep only their low byte; for example, -100 is stored as 0x9c. 16
            // frames of 2 bytes fill the 32-byte slot.
            rotation.u8((int) Math.round(100 * Math.sin(b * Math.PI / 8)));
            rotation.u8((int) Math.round(-100 * Math.cos(b * Math.PI / 8)));
        }
        put(10333, 32, rotation);
        // palette: skid colour, grip, dust colour of surfaces 0-8:
        // asphalt, grass, ramp, drop, concrete, dirt, ice, sand, mud
        int none = 0xff00ff;
        // The value none fills the skid and dust entries of surfaces that have no colour of that
        // kind.
        int[] skid = {0x202020, 0x2e5a22, 0x503418, none, 0x303030, 0x6a4e2e, none, 0xa08850, 0x3e2410};
        int[] grip = {256, 96, 224, 128, 256, 128, 32, 64, 80};
        int[] dust = {none, 0x5a8a3a, none, none, none, 0xb09060, none, 0xe0c890, 0x604020};
        Out palette = new Out();
        // Writes column by column: all 9 skid values, then 9 grips, then 9 dust values. That makes
        // 27 ints, or 108 bytes.
        for (int[] column : new int[][] {skid, grip, dust}) {
            for (int value : column) {
                palette.i32(value);
            }
        }
        put(10365, 108, palette);
        // surfaceInfo: tile images 0-6 are road, grass, ramp, drop, wall, dirt, finish
        int[] imageSurface = {0, 1, 2, 3, 4, 5, 0, 7};
        Out surfaces = new Out();
        // Three bytes for each of the 128 tile values gives 384 bytes. For example, t = 0x50 gives
        // 0, 5, 5, and t = 2 gives 2, 0, 1.
        for (int t = 0; t < 128; t++) {
            if (t >= 1 && t <= 3) {
                // road and grass split: diagonals, and a circle (lookup entry 0)
                surfaces.u8(t).u8(0).u8(1);
            } else {
                surfaces.u8(0).u8(imageSurface[t >> 4]).u8(imageSurface[t >> 4]);
            }
        }
        put(10473, 384, surfaces);
        // carParams: across, along, collision scale, frame mask, frames across, down, sprite length
        int[][] cars = new int[12][7];
        // Only rows 0, 1, 3 and 6-9 are set. The other rows stay all zero, so their frames-across
        // value of 0 skips the sprite below.
        cars[0] = new int[] {160, 256, 256, 0xffff, 4, 4, 0};
        cars[1] = new int[] {192, 256, 128, 0x1111, 4, 1, 0};
        cars[3] = new int[] {224, 384, 192, 0x1111, 4, 1, 0};
        for (int v = 6; v <= 9; v++) {
            cars[v] = new int[] {160, 256, 256, 0, 1, 1, 0};
        }
        int[] carColors = {0xfd22, 0xf22d, 0, 0xfdd2, 0, 0, 0xfe44, 0xfe44, 0xfb11, 0xfb11, 0, 0};
        Out carSprites = new Out();
        for (int v = 0; v < 12; v++) {
            if (cars[v][4] != 0) {
                int start = carSprites.size();
                // Vehicle 3 uses 24-pixel-tall frames. Vehicle 0 gets 64 x 64 pixels, vehicle 1
                // gets 64 x 16, and vehicle 3 gets 64 x 24.
                carSprites.image(16 * cars[v][4], (v == 3 ? 24 : 16) * cars[v][5], carColors[v]);
                // The sprite length is measured as the growth of the buffer; for vehicle 0 that is
                // 11 + 2048 = 2059 bytes.
                cars[v][6] = carSprites.size() - start;
            }
        }
        Out carTable = new Out();
        // 12 vehicles x 7 ints x 4 bytes = 336 bytes, the slot size.
        for (int[] car : cars) {
            for (int value : car) {
                carTable.i32(value);
            }
        }
        put(10857, 336, carTable);
        // objectParams: cone and barrel, 2 x 2 frames of 8 x 8
        Out objectSprites = new Out().image(16, 16, 0xff80).image(16, 16, 0xf46a);
        Out objects = new Out();
        for (int o = 0; o < 2; o++) {
            // Both object images are 16 x 16, so each is 139 bytes, and half the combined size
            // gives that per-object length. 2 objects x 6 ints fill 48 bytes.
            objects.i32(64).i32(64).i32(16).i32(2).i32(2).i32(objectSprites.size() / 2);
        }
        put(11193, 48, objects);
        // menu frame: corners and edges at the offsets StuntmanMIDlet() and Panel.paint cut out
        put(0x2be9, 875, new Out().image(40, 20, 0xf421));

        // r1: HUD and message art
        put(12116, 788, new Out().image(90, 17, 0xffff));
        put(12904, 931, new Out().image(44, 40, 0xf333));
        put(13835, 377, new Out().image(91, 8, 0xffff));
        put(14212, 2581, new Out().image(64, 80, 0xfff0));
        put(16793, 4337, new Out().image(108, 80, 0xf0f0));
        put(0x528a, 679, new Out().image(24, 48, 0xfccc));
        put(0x5531, 135, new Out().image(4, 48, 0xfccc));
        put(0x55b8, 1335, new Out().image(80, 32, 0xf222));
        put(0x5aef, 2425, new Out().image(80, 48, 0xff00));
        put(0x6468, 403, new Out().image(48, 16, 0xf0c0));
        put(26107, 465, new Out().image(90, 10, 0xffff));
        put(26572, 5161, new Out().image(160, 64, 0xff60));
        Out circles = new Out();
        for (int k = 0; k < 16; k++) {
            // Writes the pairs (k & 3, k >> 2); for example, k = 6 gives (2, 1). 16 pairs fill 32
            // bytes.
            circles.u8(k & 3).u8(k >> 2);
        }
        put(31733, 32, circles);
        // default keys: accelerate 2/up, brake 8/down, left 4/left, right 6/right, hard left 1, hard right 3, restart #
        put(0x7d39, 11, new Out().u8(2).u8(12).u8(8).u8(13).u8(4).u8(14).u8(6).u8(15).u8(1).u8(3).u8(10));
        // menus() also writes through put into r1, so it must run before r1 is written.
        menus();

        // tile images: road, grass, ramp, drop, wall, dirt, finish, none
        int[] tileColors = {0xf888, 0xf4a4, 0xfc84, 0xf112, 0xf833, 0xfa63, 0xfeee};
        Out tileImages = new Out();
        for (int color : tileColors) {
            tileImages.image(64, 64, color);
        }
        for (int i = 0; i < 8; i++) {
            // All tile images are 64 x 64, so dividing the total by 7 gives each length, 2059
            // bytes. The 8-int length table comes before the images.
            r2.i32(i < tileColors.length ? tileImages.size() / tileColors.length : 0);
        }
        // Tile images, car sprites and object sprites follow one another in this order. Their
        // lengths come from r2's own table, carTable and the object table.
        r2.write(tileImages.toByteArray());
        r2.write(carSprites.toByteArray());
        r2.write(objectSprites.toByteArray());
        // 8 short silent sounds, 16-bit mono WAV
        for (int i = 0; i < 8; i++) {
            // Each sound is a 44-byte header plus 800 data bytes. All eight lengths come before
            // the eight files.
            r2.i32(44 + 800);
        }
        for (int i = 0; i < 8; i++) {
            wav(r2, 400);
        }

        // Fills numberTable, levelOffsets, previews and r3/r4, which the next steps read.
        levels();
        Out table = new Out();
        for (int value : numberTable) {
            table.i32(value);
        }
        put(0x7c15, 292, table);
        Out offsets = new Out();
        for (int value : levelOffsets) {
            offsets.i32(value);
        }
        // The level data starts right after the 72-byte offset table. Its slot ends at global
        // 38034, so put throws if the levels outgrow r1.
        put(LEVELS, 72, offsets);
        put(LEVELS + 72, 38034 - LEVELS - 72, levels);

        Out text = new Out();
        // texts() returns 99 strings in id order, so each string's position is its id. Previews
        // follow from position 99, so a level's numberTable entry l*8+7 plus 99 gives its first
        // preview's position.
        for (String s : texts()) {
            text.text(s);
        }
        for (String s : previews) {
            text.text(s);
        }
        // Needs the folder as args[0]; with no argument, this line throws
        // ArrayIndexOutOfBoundsException.
        write(args[0], "r0", r0);
        write(args[0], "r1", r1);
        write(args[0], "r2", r2.toByteArray());
        write(args[0], "r3", r3.toByteArray());
        write(args[0], "r4", r4.toByteArray());
        write(args[0], "text", text.toByteArray());
    }

    // Places data at a global offset, in a slot it must fit
    static void put(int offset, int slot, Out data) {
        // A full check on size keeps a grown table from silently overwriting the next slot.
        if (data.size() > slot) {
            throw new IllegalStateException("slot at " + offset + " holds " + slot + " bytes, not " + data.size());
        }
        // Data placed below R1 must also end by R1. Otherwise arraycopy throws rather than
        // spilling into r1.
        if (offset < R1) {
            System.arraycopy(data.toByteArray(), 0, r0, offset, data.size());
        } else {
            System.arraycopy(data.toByteArray(), 0, r1, offset - R1, data.size());
        }
    }

    static void write(String folder, String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(folder + "/" + name);
        out.write(data);
        out.close();
    }

    /**
     * Writes a canonical 44-byte PCM header: a RIFF size of 36 + data, a 16-byte fmt chunk, format
     * 1, one channel, 8000 Hz, a byte rate of 16000, block align 2 and 16 bits. Zeroed samples
     * follow. For 400 samples, that gives a RIFF size of 836 and a data size of 800.
     */
    static void wav(Out out, int samples) {
        out.ascii("RIFF");
        le(out, 36 + samples * 2, 4);
        out.ascii("WAVEfmt ");
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, 8000, 4);
        le(out, 16000, 4);
        le(out, 2, 2);
        le(out, 16, 2);
        out.ascii("data");
        le(out, samples * 2, 4);
        out.write(new byte[samples * 2], 0, samples * 2);
    }

    /**
     * Writes the least significant byte first. For example, 16000 (0x3e80) becomes 80 3e 00 00.
     */
    static void le(Out out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    // One table a menu state: text id, target state, kind | column
    static void menu(int offset, int size, int... rows) {
        Out table = new Out();
        for (int value : rows) {
            table.u16(value);
        }
        // The slots are fixed, so a miscounted row list fails here instead of shifting the tables
        // that follow.
        if (table.size() != size) {
            throw new IllegalStateException("menu at " + offset + " is " + table.size() + " bytes, not " + size);
        }
        put(offset, size, table);
    }

    static void menus() {
        int title = 0;
        int item = 1;
        int grey = 2;
        int text = 3;
        int value = 5;
        // left and right combine kind 1 with the column bits 0x10 and 0x20, following the kind |
        // column layout.
        int left = 0x11;
        int right = 0x21;
        // 5 main menu
        menu(0x7d44, 48, -1, -1, title, 0, -1, item, 1, 6, item, 2, 17, item, 3, 14, item, 23, 16, item, 4, 21, item, 7, -1, item);
        // 7 level briefing
        menu(0x7d74, 30, 58, -1, title, 8, 9, item, 9, 10, item, 14, 8, item, 5, 6, item);
        // 6 career
        menu(0x7d92, 42, 1, -1, title, -1, -1, item, -1, -1, item, -1, -1, item, -1, -1, item, -1, -1, item, 5, 5, item);
        // 14 options
        menu(0x7dbc, 30, 3, -1, title, 15, 15, item, 4, 21, item, -1, -1, item, 5, 5, item);
        // 8 records
        menu(0x7dda, 60, 14, -1, title, 16, -1, text, -1, -1, value, 17, -1, text, -1, -1, value,
            18, -1, text, -1, -1, value, 21, -1, text, -1, -1, value, 5, 7, item);
        // 15 and 26 controls
        menu(0x7e16, 132, 15, -1, title, -1, -1, item, 39, -1, text, -1, -1, left, -1, -1, right,
            40, -1, text, -1, -1, left, -1, -1, right, 41, -1, text, -1, -1, left, -1, -1, right,
            48, -1, text, -1, -1, left, -1, -1, right, 49, -1, text, -1, -1, item, 50, -1, text, -1, -1, item,
            51, -1, text, -1, -1, item, 52, -1, item, 5, 14, item);
        // 16 progress code
        menu(0x7e9a, 48, 23, -1, title, 26, -1, text, -1, -1, value, 27, -1, text, -1, -1, value,
            28, -1, item, 2, 17, item, 5, 5, item);
        // 17 bonus levels
        menu(0x7eca, 30, 2, -1, title, 22, -1, item, 24, -1, item, 25, -1, item, 5, 5, item);
        // 21-25 help
        menu(0x7ee8, 42, 4, -1, title, 60, -1, text, 61, -1, text, 62, -1, text, 63, -1, text, 57, 22, item, 5, 5, item);
        // Each help page's Next row targets the following help state, and its Back row targets the
        // one before, or the main menu state 5 on the first page.
        menu(0x7f12, 30, 64, -1, title, 65, -1, text, 66, -1, text, 57, 23, item, 5, 21, item);
        menu(0x7f30, 72, 67, -1, title, 71, -1, text, 92, -1, text, 68, -1, text, -1, -1, text, 69, -1, text,
            -1, -1, text, 70, -1, text, -1, -1, text, 91, -1, text, 57, 24, item, 5, 22, item);
        menu(0x7f78, 78, 72, -1, title, 73, -1, text, 74, -1, text, 75, -1, text, 76, -1, text, 77, -1, text,
            78, -1, text, 79, -1, text, 80, -1, text, 82, -1, text, 86, -1, text, 57, 25, item, 5, 23, item);
        // The last help page has no Next row. Its two rows lead back to state 24 and to the main
        // menu.
        menu(0x7fc6, 24, 87, -1, title, 88, -1, text, 5, 24, item, 93, 5, item);
        // 27 acceleration scheme
        menu(0x7fde, 30, 29, -1, title, 56, -1, text, 53, -1, item, 54, -1, item, 55, 26, item);
        // 28 bonus level opened
        menu(0x7ffc, 18, 2, -1, title, 59, -1, text, 43, -1, item);
    }

    static String[] texts() {
        // Ids 95-98 are not named and keep the empty string, so the array always has 99 entries.
        String[] t = new String[99];
        java.util.Arrays.fill(t, "");
        String[] named = {
            "0", "Training", "1", "Career", "2", "Bonus levels", "3", "Options", "4", "Help", "5", "Back",
            "6", "Level %N", "7", "Exit", "8", "Stunt preview", "9", "Start",
            "10", "Your car is wrecked!", "11", "Time is up!", "12", "Time", "13", "Scored", "14", "Records",
            "15", "Controls", "16", "Attempts", "17", "Best time", "18", "Best score", "19", "Needed",
            "20", "STUNTMAN", "21", "Attempts to pass", "22", "Slalom", "23", "Code", "24", "Lap race",
            "25", "Ramp park", "26", "Levels passed and stars", "27", "Your code", "28", "Enter a code",
            "29", "Acceleration", "30", "#", "31", "*", "32", "Up", "33", "Down", "34", "Left", "35", "Right",
            "36", "Fire", "37", "Pass level %N first", "38", "Get %N stars", "39", "Accelerate",
            "40", "Brake and reverse", "41", "Steer left", "42", "Code accepted", "43", "Continue",
            "44", "Wrong code", "45", "Results", "46", "Well done!", "47", "Lap %N", "48", "Steer right",
            "49", "Hard left", "50", "Hard right", "51", "Restart", "52", "Default keys", "53", "Automatic",
            "54", "Manual", "55", "Change keys", "56", "Should the car speed up by itself?", "57", "Next",
            "58", "Briefing", "59", "A bonus level is open!",
            "60", "Drive each level to its finish before the time runs out.",
            "61", "Do the stunts on the way: each box says what it wants.",
            "62", "Too much damage wrecks the car.",
            "63", "Pass a level to open the next one.",
            "64", "Driving",
            "65", "Ramps throw the car into the air. Land gently, and keep out of the holes.",
            "66", "The left soft key leaves a level, the right one pauses it.",
            "67", "Stunts", "68", "Waypoints", "69", "Stunt boxes", "70", "Marks: bad, half, good",
            "71", "Follow the arrows to the next stunt.",
            "72", "Scoring",
            "73", "Each stunt done right scores its points.",
            "74", "A stunt done half right scores half.",
            "75", "A stunt left undone scores nothing.",
            "76", "Take the next stunt and the one before is lost.",
            "77", "Pass a level with the score it needs.",
            "78", "Records keep your best time and score.",
            "79", "Pass levels 3 and 5 to open bonus levels.",
            "80", "Bonus levels add time when you hit things.",
            "81", "PAUSED",
            "82", "Lap races count their laps.",
            "83", "Sound: %N", "84", "on", "85", "off",
            "86", "Stars come with progress codes.",
            "87", "Progress code",
            "88", "The code screen shows a code for your progress. Enter it again later to get it back.",
            "89", "Episode %N", "90", "Auto accelerate: %N",
            "91", "A timed box counts down its seconds.",
            "92", "A stunt waits until the one before is done.",
            "93", "Main menu", "94", "%N skips",
        };
        for (int i = 0; i < named.length; i += 2) {
            // Entries alternate id and text. The id is parsed, so order in the list does not
            // matter, and a repeated id keeps its last text.
            t[Integer.parseInt(named[i])] = named[i + 1];
        }
        return t;
    }

    // Level builder: a map, then records
    static Out record;
    /**
     * recordCount counts every record, including start's two, vehicles, obstacles and overrides.
     * entityCount counts only records written through header and is used as the bit index into
     * flags.
     */
    static int recordCount;
    static int entityCount;
    /**
     * Bit n is set when the nth header record is a stunt or waypoint. Being a long, it covers at
     * most 64 such records.
     */
    static long flags;

    static int at(int tile) {
        // Converts a tile index to its centre in 1/256-tile units; for example, tile 6 gives 1664.
        return tile * 256 + 128;
    }

    static void header(int type, int id, int trigger, int delay) {
        recordCount++;
        entityCount++;
        record.u8(type).u8(id).u16(trigger).u16(delay);
    }

    /**
     * Adds two records: type 0 with position and heading, and type 2 with the time value.
     */
    static void start(int x, int y, int heading, int time) {
        recordCount += 2;
        record.u8(0).u16(at(x)).u16(at(y)).u16(heading);
        record.u8(2).u16(time);
    }

    // A stunt box over tiles x1..x2, y1..y2; shown in the preview
    static void stunt(int id, int trigger, int kind, int x1, int y1, int x2, int y2, int extra) {
        // The bit is set before header increments entityCount, so it marks this stunt's own index.
        flags |= 1L << entityCount;
        header(3, id, trigger, 0);
        record.u8(kind).u8(2);
        // The layout depends on kind: kind 9 writes x1 and x2 as bytes, and kind 11 writes x1 and
        // extra. Other kinds write a box from the start of tile x1 to the end of tile x2; for
        // example, x2 = 9 gives 2559. Kinds 7 and 8 add extra.
        if (kind == 9) {
            record.u8(x1).u8(x2);
        } else if (kind == 11) {
            record.u8(x1).u16(extra);
        } else {
            record.u16(x1 * 256).u16(y1 * 256).u16(x2 * 256 + 255).u16(y2 * 256 + 255);
            if (kind == 7 || kind == 8) {
                record.u16(extra);
            }
        }
    }

    static void waypoint(int id, int trigger, int x, int y, int icon) {
        flags |= 1L << entityCount;
        header(5, id, trigger, 0);
        record.u16(at(x)).u16(at(y)).u16(384).u8(icon);
    }

    // A line across the road at row y: type 4 checkpoint, or type 6 gate that sets the time left
    static void line(int type, int id, int trigger, int x1, int y1, int x2, int y2, int time) {
        header(type, id, trigger, 0);
        // Endpoints sit on tile edges, not centres; for example, x2 = 12 gives 3072.
        record.u16(x1 * 256).u16(y1 * 256).u16(x2 * 256).u16(y2 * 256);
        if (type == 6) {
            record.u16(time);
        }
    }

    static void finish(int trigger, int percent) {
        header(8, 1, trigger, 0);
        record.u8(percent);
    }

    static void vehicle(int index, int model, int x, int y, int heading, int speed) {
        recordCount++;
        // Vehicles bypass header, so they count as records but get no flag bit.
        record.u8(1).u8(index).u8(model).u16(at(x)).u16(at(y)).u16(heading).u8(speed);
    }

    static void path(int id, int trigger, int vehicle, int halfTurn, int turn, int ticks, int speed) {
        header(7, id, trigger, 0);
        record.u8(vehicle).u16(halfTurn).u16(turn).u16(ticks).u16(speed);
    }

    static void obstacle(int index, int model, int x, int y) {
        recordCount++;
        record.u8(9).u8(index).u8(model).u16(at(x)).u16(at(y));
    }

    static void override(int x, int y, char c) {
        recordCount++;
        // Both the tile and height values are stored plus one. For example, 'd' writes 0x51 and 3.
        record.u8(10).u8(x).u8(y).u8(TILES[LEGEND.indexOf(c)] + 1).u8(HEIGHTS[LEGEND.indexOf(c)] + 1);
    }

    static int key(int type, int id) {
        // Packs a type and an id into one trigger value; for example, key(3, 1) is 0x301.
        return type << 8 | id;
    }

    // A straight course: walls, grass verges, a road 7 tiles wide heading north, the finish stripe at row 2
    static char[][] course(int height) {
        // Every row is 13 characters wide. Rows 0 and height-1 are walls, and row 2 carries the
        // finish stripe.
        char[][] map = new char[height][];
        for (int y = 0; y < height; y++) {
            map[y] = (y == 0 || y == height - 1 ? "WWWWWWWWWWWWW" : y == 2 ? "W..=======..W" : "W..#######..W").toCharArray();
        }
        return map;
    }

    static void fill(char[][] map, int x1, int y1, int x2, int y2, char c) {
        // Bounds are inclusive. When x1 > x2 or y1 > y2, nothing is written.
        for (int y = y1; y <= y2; y++) {
            for (int x = x1; x <= x2; x++) {
                map[y][x] = c;
            }
        }
    }

    static void level(int l, char[][] map, int laps, int vehicles, int obstacles, String... descriptions) {
        // Each r3/r4 position is stored as a fixed base plus the stream's size before this level's
        // map is appended.
        numberTable[l * 8 + 0] = 113961 + r3.size();
        numberTable[l * 8 + 2] = 120559 + r4.size();
        // Assumes a rectangular map, since every row is read with row 0's length.
        int[] tiles = new int[map.length * map[0].length];
        int[] heights = new int[tiles.length];
        for (int y = 0, i = 0; y < map.length; y++) {
            for (int x = 0; x < map[0].length; x++, i++) {
                tiles[i] = TILES[LEGEND.indexOf(map[y][x])];
                heights[i] = HEIGHTS[LEGEND.indexOf(map[y][x])];
            }
        }
        rle(r3, tiles);
        rle(r4, heights);
        // The map's encoded length is the stream growth measured against the start stored above.
        numberTable[l * 8 + 1] = 113961 + r3.size() - numberTable[l * 8 + 0];
        numberTable[l * 8 + 3] = 120559 + r4.size() - numberTable[l * 8 + 2];
        numberTable[l * 8 + 4] = map[0].length;
        numberTable[l * 8 + 5] = map.length;
        numberTable[l * 8 + 6] = laps;
        // Index of this level's first description within previews. A level with no descriptions
        // gets the current length and adds nothing.
        numberTable[l * 8 + 7] = previews.length;
        String[] all = java.util.Arrays.copyOf(previews, previews.length + descriptions.length);
        System.arraycopy(descriptions, 0, all, previews.length, descriptions.length);
        previews = all;
        // Rewritten on every call, so after the last level it holds the total preview count.
        numberTable[72] = previews.length;

        // The header holds u16 0, the vehicle count, the obstacle count and the record count. The
        // records follow, then (entityCount + 7) / 8 flag bytes, lowest first. In level 1, two
        // waypoints and three stunts take bits 0-4 of 7 entities, giving the single byte 0x1f.
        Out data = new Out().u16(0).u8(vehicles).u8(obstacles).u16(recordCount);
        data.write(record.toByteArray(), 0, record.size());
        for (int i = 0; i < (entityCount + 7) / 8; i++) {
            data.u8((int) (flags >> (8 * i)));
        }
        // Stored as a global offset in r1 space, matching the base of put(LEVELS + 72, ...).
        levelOffsets[l * 2] = LEVELS + 72 + levels.size();
        levelOffsets[l * 2 + 1] = data.size();
        levels.write(data.toByteArray(), 0, data.size());
        // Resets the builder state so the next level's records, counts and flags start empty.
        record = new Out();
        recordCount = 0;
        entityCount = 0;
        flags = 0;
    }

    // Run-length code: a value with the high bit set, then count - 1; a lone value as itself
    static void rle(Out out, int[] values) {
        // Runs can cross row ends. For example, a 13-wall top row followed by the next row's
        // leading wall encodes as 0xc0, 13. Values must stay below 0x80 so the high bit marks a
        // run, and runs stop at 256 so that count - 1 fits in a byte.
        for (int i = 0; i < values.length; ) {
            int run = 1;
            while (i + run < values.length && values[i + run] == values[i] && run < 256) {
                run++;
            }
            if (run == 1) {
                out.u8(values[i]);
            } else {
                out.u8(0x80 | values[i]).u8(run - 1);
            }
            i += run;
        }
    }

    static void levels() {
        // record starts out null, so it must be created before the first builder call.
        record = new Out();

        // 0 training: one box to leave heading north, then the finish line
        char[][] map = course(32);
        start(6, 28, 0, 600);
        stunt(1, 0, 3, 3, 17, 9, 19, 0);
        line(4, 1, key(3, 1), 1, 2, 12, 2, 0);
        finish(key(4, 1), 50);
        level(0, map, 0, 0, 0, "Drive through the box and leave it heading north.");

        // 1: waypoints, leave east, leave west, stop in the box
        map = course(48);
        fill(map, 2, 20, 2, 20, '/');
        fill(map, 10, 20, 10, 20, '\\');
        fill(map, 2, 24, 2, 24, 'c');
        start(6, 44, 0, 700);
        waypoint(1, 0, 6, 38, 0);
        stunt(1, key(5, 1), 4, 3, 30, 9, 32, 0);
        stunt(2, key(3, 1), 2, 3, 22, 9, 24, 0);
        stunt(3, key(3, 2), 5, 3, 13, 9, 15, 0);
        waypoint(2, key(3, 3), 6, 7, 1);
        line(4, 1, key(5, 2), 1, 2, 12, 2, 0);
        finish(key(4, 1), 50);
        level(1, map, 0, 0, 0, "Reach the waypoint.", "Turn right in the box and leave it heading east.",
            "Turn left in the box and leave it heading west.", "Stop inside the box.", "Reach the last waypoint.");

        // 2: a ramp, land without new damage, reverse out, leave heading south
        map = course(48);
        fill(map, 5, 30, 7, 30, '1');
        fill(map, 5, 29, 7, 29, '2');
        start(6, 44, 0, 700);
        stunt(1, 0, 6, 3, 14, 9, 28, 0);
        stunt(2, key(3, 1), 0, 3, 9, 9, 11, 0);
        stunt(3, key(3, 2), 1, 3, 4, 9, 6, 0);
        line(4, 1, key(3, 3), 1, 2, 12, 2, 0);
        finish(key(4, 1), 50);
        level(2, map, 0, 0, 0, "Jump the ramp and cross the box without new damage.",
            "Stop in the box and reverse out of it.", "Turn round in the box and leave it heading south.");

        // 3: a timed box, a bearing box, a car on a scripted path
        map = course(48);
        start(7, 44, 0, 700);
        vehicle(1, 1, 4, 40, 0, 40);
        stunt(1, 0, 7, 3, 26, 9, 29, 200);
        stunt(2, key(3, 1), 8, 3, 14, 9, 17, 90);
        path(1, 0, 1, 0, 0, 60, 3000);
        path(2, key(7, 1), 1, 45, 90, 30, 2000);
        path(3, key(7, 2), 1, 0, 0, 20, 0);
        line(4, 1, key(3, 2), 1, 2, 12, 2, 0);
        finish(key(4, 1), 50);
        level(3, map, 0, 1, 0, "Be inside the box when its timer runs out, away from its middle.",
            "Leave the box heading east.");

        // 4: cones to knock over, a dirt patch laid over the road, a gate that sets the time left
        map = course(48);
        start(6, 44, 0, 400);
        for (int i = 0; i < 7; i++) {
            // Seven cones stand across row 32, at x = 3 to 9.
            obstacle(i + 1, 0, 3 + i, 32);
        }
        obstacle(8, 1, 4, 20);
        obstacle(9, 1, 8, 20);
        override(5, 24, 'd');
        override(6, 24, 'd');
        override(7, 24, 'd');
        // the cones may be passed on the grass: the gate then takes the stunt as failed
        stunt(1, 0, 9, 1, 0, 7, 0, 0);
        line(6, 1, 0, 1, 16, 12, 16, 300);
        line(4, 1, key(6, 1), 1, 2, 12, 2, 0);
        finish(key(4, 1), 50);
        level(4, map, 0, 0, 9, "Knock over the cones.");

        // 5: follow a truck, keep out of the hole
        map = course(48);
        fill(map, 7, 12, 9, 14, 'o');
        start(7, 44, 0, 700);
        vehicle(1, 3, 4, 40, 0, 0);
        path(1, 0, 1, 0, 0, 40, 2500);
        path(2, key(7, 1), 1, 0, 0, 150, 2500);
        path(3, key(7, 2), 1, 0, 0, 20, 0);
        stunt(1, 0, 11, 1, 0, 0, 0, 120);
        line(4, 1, key(3, 1), 1, 2, 12, 2, 0);
        finish(key(4, 1), 50);
        level(5, map, 0, 1, 0, "Stay close to the truck until the marker says so.");

        // 6 bonus: a slalom through barrels without a scratch
        map = course(48);
        start(6, 44, 0, 700);
        for (int i = 0; i < 8; i++) {
            // Barrels alternate between x = 4 and x = 8, at rows 36, 32, down to 8.
            obstacle(i + 1, 1, (i & 1) == 0 ? 4 : 8, 36 - 4 * i);
        }
        stunt(1, 0, 6, 1, 7, 11, 38, 0);
        line(4, 1, key(3, 1), 1, 2, 12, 2, 0);
        finish(key(4, 1), 50);
        level(6, map, 0, 0, 8, "Weave through the barrels without touching one.");

        // 7 bonus: three laps of a ring road, clockwise
        map = new char[20][];
        for (int y = 0; y < 20; y++) {
            map[y] = new char[20];
            for (int x = 0; x < 20; x++) {
                // Outer walls enclose a grass block spanning 6..13 in both axes, with a road ring
                // around it.
                map[y][x] = x == 0 || y == 0 || x == 19 || y == 19 ? 'W' : x >= 6 && x <= 13 && y >= 6 && y <= 13 ? '.' : '#';
            }
        }
        fill(map, 1, 11, 5, 11, '=');
        start(3, 13, 0, 700);
        obstacle(1, 1, 10, 16);
        // The four lines cross the top, right, bottom and left of the ring, in that order. Each is
        // triggered by the one before, and the finish stripe on row 11 closes the lap.
        line(4, 1, 0, 10, 1, 10, 6, 0);
        line(4, 2, key(4, 1), 14, 10, 19, 10, 0);
        line(4, 3, key(4, 2), 10, 14, 10, 19, 0);
        line(4, 4, key(4, 3), 1, 11, 6, 11, 0);
        // A bare type-11 record with no payload, triggered by the fourth line; the finish waits on
        // it.
        header(11, 1, key(4, 4), 0);
        finish(key(11, 1), 0);
        // Three laps and no descriptions, so previews does not grow for this level.
        level(7, map, 3, 0, 1);

        // 8 bonus: waypoints, a jump over a hole with a grass way round
        map = course(48);
        fill(map, 3, 30, 9, 30, '1');
        fill(map, 3, 26, 9, 28, 'o');
        start(6, 44, 0, 700);
        waypoint(1, 0, 6, 36, 2);
        stunt(1, key(5, 1), 8, 3, 14, 9, 25, 0);
        waypoint(2, key(3, 1), 6, 8, 3);
        line(4, 1, key(5, 2), 1, 2, 12, 2, 0);
        finish(key(4, 1), 50);
        // The laps value -1 is stored unchanged in numberTable.
        level(8, map, -1, 0, 0, "Reach the waypoint.", "Jump the hole and leave the box heading north.",
            "Reach the last waypoint.");
    }
}
