/*
 * Runs the racing part of a top-down driving game on a full-screen canvas. It unpacks a level's
 * tile map, height map and scripted entity list. Each updateGame call advances the player car's
 * physics and the entity script by one tick. renderFrame then draws the scrolling map, vehicles,
 * obstacles, markers and heads-up display. Positions are fixed-point world units with 256 per map
 * tile, drawn at 16 pixels per tile, and angles are whole degrees passed to the 1024-scaled
 * cosDeg/sinDeg pair. loadLevel must run before updateGame or renderFrame, because it fills the
 * map, entity arrays, wheel heights and camera that both read; updateGame also paints skid marks
 * straight into the visible map buffer.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Painting is forwarded to the midlet; key callbacks go through onKey, which latches presses that
 * flushKeys later copies into the midlet's keyPressed array.
 */
public class RaceCanvas extends FullCanvas {

    /**
     * Shared static generator behind randomInt.
     */
    public static Random random = new Random();
    public StuntmanMIDlet midlet;
    public byte[] keyBindings;
    public int levelIndex = -1;
    /**
     * Map size in tiles; set from the level table the first time a level's map is decoded.
     */
    public int mapWidth;
    public int mapHeight;
    /**
     * One byte per tile: bits 4 and up pick one of the eight tileImages, the low four bits pick a
     * 16-pixel cell in a 4x4 sheet, and -1 is drawn as tile 0.
     */
    public byte[] tileMap;
    /**
     * Height code per tile: 0 is a drop, 1-7 are flat levels, 8 and above are slopes; updateWheels
     * turns these codes into ground heights.
     */
    public byte[] tileHeights;
    /**
     * mapBufferA is the buffer shown on screen. mapBufferB keeps the previous frame while A is
     * rebuilt after a scroll, and the two are swapped each time the tile origin moves.
     */
    public Image mapBufferA;
    public Image mapBufferB;
    /**
     * 12x14 row-major redraw flags, one per 16-pixel cell of the map buffer.
     */
    public byte[] dirtyTiles;
    public Sprite speedDial;
    public Sprite markerSprite;
    public Sprite gaugeSprite;
    public Sprite bonusSprite;
    public Sprite pickupSprite;
    /**
     * Indexed by vehicle model; an entry stays null when that model has no sprite data in the
     * resource stream.
     */
    public Sprite[] vehicleSprites = new Sprite[12];
    public Sprite[] objectSprites = new Sprite[2];
    public Image digitImage;
    public Image fontImage;
    /**
     * Player position in world units; tile = value >> 8 and screen pixel = value * 16 >> 8.
     */
    public int carX;
    public int carY;
    public int viewX;
    public int viewY;
    public int viewLeft;
    public int viewTop;
    /**
     * -1000 is a sentinel meaning "no previous view"; it forces a full buffer redraw and makes
     * updateCamera snap instead of easing.
     */
    public int prevViewX;
    public int prevViewY;
    public int cameraX;
    public int cameraY;
    /**
     * Degrees. With the movement rule in updateGame, heading 0 moves a positive-speed car toward
     * smaller y and heading 90 toward larger x. updateGame folds the value back into roughly
     * -180..180.
     */
    public int heading;
    /**
     * cosHeading holds cosDeg(heading) and sinHeading holds sinDeg(heading), both scaled so 1024 =
     * 1.0. They must be refreshed every time heading changes, because the wheel, movement and
     * drawing code read only these cached values.
     */
    public int cosHeading;
    public int sinHeading;
    /**
     * Each tick the position moves by trig * speed >> 16, so speed 3072 at heading 90 moves 48
     * world units, which is 3 pixels.
     */
    public int speed;
    /**
     * 256 fills the damage gauge; above 64 steering gets random jitter and above 128 throttle
     * randomly drops.
     */
    public int damage;
    public Image[] tileImages = new Image[8];
    /**
     * Per-wheel surface index, used as an offset into palette.
     */
    public byte[] surfaceTypes = new byte[4];
    /**
     * Per-wheel hit strength for the current tick; zeroed or set to 128 at the start of each
     * collision pass.
     */
    public int[] collisionImpulses = new int[4];
    /**
     * wheelCompression holds each wheel's current height and wheelGroundHeights the ground height
     * under it. Wheels 0 and 1 sit on the side the car moves toward at positive speed, and wheels
     * 0 and 2 sit toward smaller x at heading 0.
     */
    public int[] wheelCompression = new int[4];
    public int[] wheelGroundHeights = new int[4];
    public boolean airborne;
    /**
     * Vertical velocity added to every wheel height on each airborne tick; gravity lowers it by 2
     * per tick.
     */
    public int airVelocity;
    /**
     * Whether a speed input was held last tick, so sound 2 plays only on a fresh press.
     */
    public boolean throttleWasOn;
    public byte[][] soundData;
    public Sound[] sounds;
    public boolean paused;
    public int vehicleCount;
    /**
     * Six ints per vehicle: model, x, y, heading, speed, and the base heading that type-7 scripts
     * turn from.
     */
    public int[] vehicles;
    public int obstacleCount;
    /**
     * Six ints per obstacle: model (or -1 once removed), x, y, animation frame (0 until hit), then
     * x and y velocity.
     */
    public int[] obstacles;
    public int entityCount;
    /**
     * Eleven ints per entity. Slot 0 is the activation tick (-1 waiting, -2 done), slot 1 is
     * trigger key << 16 | delay, slot 2 is type << 8 | id, slot 3 is the completion tick, and
     * slots 4-10 depend on the type.
     */
    public int[] entities;
    public byte[] entityFlags;
    public byte[] rotationTable;
    /**
     * Ticks since the level started; formatTime counts 12 ticks per second.
     */
    public int tick;
    public int timeLeft;
    /**
     * Sum of all type-3 zone item counts. Each finished zone splits its count between
     * collectedGood and collectedBad.
     */
    public int totalItems;
    public int progressPercent;
    public int collectedBad;
    public int collectedGood;
    /**
     * For surface s, palette[s] is the skid colour, palette[s + 9] feeds acceleration, steering
     * and friction, and palette[s + 18] is the dust colour; 0xFF00FF in a colour slot means draw
     * nothing.
     */
    public int[] palette;
    /**
     * Three bytes per tile value: a split mode, then the surface types for the two halves of the
     * tile.
     */
    public byte[] surfaceInfo;
    /**
     * Seven ints per vehicle model: width, length, collision scale, direction-frame bitmask
     * (0xFFFF for 16 evenly spaced frames), frame columns, frame rows, and sprite data length.
     * Entries 0-2 double as the player car's dimensions.
     */
    public int[] carParams;
    /**
     * Six ints per obstacle model: box width and length, collision scale, frame columns, frame
     * rows, and sprite data length.
     */
    public int[] objectParams;
    public boolean finished;
    public int lapIndex;
    public char[] lapText;
    /**
     * Shared cursor into levelData for every read* method.
     */
    public int readPos;
    public byte[] levelData;
    /**
     * Output buffer for formatTime, read by drawTime up to timeLength characters.
     */
    public char[] timeChars;
    public byte timeLength;
    /**
     * Both arrays are indexed 0-18 by onKey. keyHeld[i] becomes true on release and false on
     * press; keyPressedLatch[i] records a press until flushKeys consumes it.
     */
    public boolean[] keyHeld;
    public boolean[] keyPressedLatch;

    /**
     * Reads the fixed lookup tables from the midlet's packed data and allocates the map buffers.
     * Per-level data is left for loadLevel.
     */
    public RaceCanvas(StuntmanMIDlet midlet) {
        // Colons sit pre-filled at positions 2 and 5; formatTime only writes digit slots and steps
        // over these.
        this.timeChars = new char[]{'0', '0', ':', '0', '0', ':', '0', '0'};
        this.midlet = midlet;
        this.keyHeld = new boolean[19];
        this.keyPressedLatch = new boolean[19];
        this.rotationTable = midlet.readBytes(10333, 32);
        this.palette = midlet.readInts(10365, 108);
        this.surfaceInfo = midlet.readBytes(10473, 384);
        this.carParams = midlet.readInts(10857, 336);
        this.objectParams = midlet.readInts(11193, 48);
        // 192x224 is 12x14 tiles of 16 pixels, one tile more than the 176x208 view in each
        // direction, so a sub-tile scroll offset of up to 15 pixels never exposes an unfilled
        // edge.
        this.mapBufferA = midlet.createFilledImage(192, 224, 0);
        this.mapBufferB = midlet.createFilledImage(192, 224, 0);
    }

    /**
     * Returns the next byte as 0..255 and advances readPos. All the readers share this cursor, so
     * the order of reads in loadLevel defines the level data layout.
     */
    public final int readU8() {
        return (this.levelData[this.readPos++] & 0xFF);
    }

    /**
     * Two's-complement byte: a raw 200 becomes -56.
     */
    public final int readS8() {
        int raw = this.readU8();
        if (raw > 127) {
            raw -= 256;
        }
        return raw;
    }

    /**
     * Big-endian: the bytes 0x01 0x2C give 300.
     */
    public final int readU16() {
        int hi = this.levelData[this.readPos++] & 0xFF;
        int lo = this.levelData[this.readPos++] & 0xFF;
        return hi << 8 | lo;
    }

    /**
     * Only raw values above 49151 turn negative, so 0..49151 stay positive and 49152..65535 map to
     * -16384..-1; for example 0xFFFF gives -1.
     */
    public final int readS16() {
        int raw = this.readU16();
        if (raw > 49151) {
            raw -= 65536;
        }
        return raw;
    }

    /**
     * Fills slots 2, 1 and 0 of the entity at entityCount from the id byte, trigger key and delay.
     * It does not advance entityCount; each caller does that after reading the type-specific
     * fields.
     */
    public final void writeEntityHeader(int type) {
        this.entities[this.entityCount * 11 + 2] = type << 8 | this.readU8();
        this.entities[this.entityCount * 11 + 1] = this.readU16() << 16 | this.readU16();
        // A trigger key whose top byte is zero schedules the entity from the start at its delay;
        // for example key 0x0005 with delay 30 becomes active at tick 30. Any other key leaves it
        // waiting at -1 until completeEntity finishes the entity whose type << 8 | id equals the
        // key; key 0x0302, for instance, waits for the type-3 entity with id 2.
        if ((this.entities[this.entityCount * 11 + 1] & 0xFF000000) == 0) {
            this.entities[this.entityCount * 11 + 0] = (this.entities[this.entityCount * 11 + 1] & 0xFFFF);
        } else {
            this.entities[this.entityCount * 11 + 0] = -1;
        }
    }

    /**
     * The map is decoded only when tileMap is null, but the entity script is re-parsed from the
     * start on every call and all race state is reset, so calling this again restarts the level.
     * Tile images, sprites and sounds load only once, while tileImages[0] is still null.
     */
    public final void loadLevel(boolean preview) {
        int vehicleMask = 1;
        int obstacleModelMask = 0;

        if (this.tileMap == null) {
            // The level table holds eight ints per level: the location and size of the tile run
            // data in /r3 (0, 1) and of the height run data in /r4 (2, 3), the map width and
            // height (4, 5), and the lap count (6).
            this.mapWidth = this.midlet.numberTable[this.levelIndex * 8 + 4];
            this.mapHeight = this.midlet.numberTable[this.levelIndex * 8 + 5];

            int[] levelOffsets = this.midlet.readInts(32782, 72);
            // levelOffsets holds an offset and length pair per level; the first two bytes of each
            // level block are left out of levelData.
            this.levelData = this.midlet.readBytes(levelOffsets[this.levelIndex << 1] + 2, levelOffsets[(this.levelIndex << 1) + 1] - 2);

            try {
                InputStream is = this.getClass().getResourceAsStream("/r3");
                is.skip(this.midlet.numberTable[this.levelIndex * 8 + 0] - 113961);
                byte[] rle = new byte[this.midlet.numberTable[this.levelIndex * 8 + 1]];
                is.read(rle);
                is.close();

                this.tileMap = new byte[this.mapWidth * this.mapHeight];
                int dst = 0;
                int src = 0;
                // Run-length decoding: a byte with the high bit set repeats its low seven bits
                // (next byte + 1) times, and any other byte is a single literal. For example, 0x85
                // 0x03 writes tile 5 four times.
                while (dst < this.mapWidth * this.mapHeight) {
                    byte b = rle[src++];
                    if ((b & 0x80) != 0) {
                        int tile = b & 0x7F;
                        int count = (rle[src++] & 255) + 1;
                        while (count-- != 0) {
                            this.tileMap[dst++] = (byte) tile;
                        }
                        continue;
                    }
                    this.tileMap[dst++] = b;
                }

                // The height map uses the same run-length format, read from /r4.
                InputStream is2 = this.getClass().getResourceAsStream("/r4");
                is2.skip(this.midlet.numberTable[this.levelIndex * 8 + 2] - 120559);
                byte[] rle2 = new byte[this.midlet.numberTable[this.levelIndex * 8 + 3]];
                is2.read(rle2);
                is2.close();

                this.tileHeights = new byte[this.mapWidth * this.mapHeight];
                int dst2 = 0;
                int src2 = 0;
                while (dst2 < this.mapWidth * this.mapHeight) {
                    byte b = rle2[src2++];
                    if ((b & 0x80) != 0) {
                        int value = b & 0x7F;
                        int count = (rle2[src2++] & 255) + 1;
                        while (count-- != 0) {
                            this.tileHeights[dst2++] = (byte) value;
                        }
                        continue;
                    }
                    this.tileHeights[dst2++] = b;
                }
            } catch (Exception e) {
                // map loading errors are ignored
            }
        }

        // Script layout: vehicle count, obstacle count and record count, then the records, then
        // one flag bit per stored entity.
        this.readPos = 0;
        this.vehicleCount = this.readU8();
        this.vehicles = new int[this.vehicleCount * 6];
        this.obstacleCount = this.readU8();
        this.obstacles = new int[this.obstacleCount * 6];

        int entityTotal = this.readU16();
        this.entityCount = 0;
        this.totalItems = 0;
        this.entities = new int[entityTotal * 11];

        // Record types 0, 1, 2, 9 and 10 set the car, a vehicle, the timer, an obstacle or a tile
        // and take no entity slot, so entityCount can end up below entityTotal while the entities
        // array keeps its full size.
        for (int i = 0; i < entityTotal; i++) {
            int base = this.entityCount * 11;
            int type = this.readS8();

            switch (type) {
            case 0: {
                this.carX = this.readS16();
                this.carY = this.readS16();
                this.heading = this.readS16();
                break;
            }
            case 1: {
                // Vehicle indices are 1-based in the data. Speed is stored as a signed byte times
                // 64, and the base heading in slot 5 starts equal to the heading.
                int idx = this.readU8() - 1;
                this.vehicles[idx * 6 + 0] = this.readU8();
                this.vehicles[idx * 6 + 1] = this.readS16();
                this.vehicles[idx * 6 + 2] = this.readS16();
                this.vehicles[idx * 6 + 3] = this.readS16();
                this.vehicles[idx * 6 + 4] = this.readS8() << 6;
                this.vehicles[idx * 6 + 5] = this.vehicles[idx * 6 + 3];
                vehicleMask |= 1 << this.vehicles[idx * 6 + 0];
                break;
            }
            case 2: {
                this.timeLeft = this.readU16();
                break;
            }
            // Type 3 is an objective zone: slot 4 is the subtype and slot 5 the item count, which
            // is added to totalItems.
            case 3: {
                this.writeEntityHeader(type);
                this.entities[base + 4] = this.readU8();
                this.entities[base + 5] = this.readU8();

                switch (this.entities[base + 4]) {
                // Subtype 9 names an inclusive, 1-based range of obstacles, converted here to
                // 0-based.
                case 9: {
                    this.entities[base + 6] = this.readU8() - 1;
                    this.entities[base + 7] = this.readU8() - 1;
                    break;
                }
                // Subtype 11 names a vehicle and a countdown in ticks.
                case 11: {
                    this.entities[base + 6] = this.readU8() - 1;
                    this.entities[base + 7] = this.readS16();
                    break;
                }
                // The other subtypes store a rectangle as x1, y1, x2, y2 in slots 6-9. Subtypes 7
                // and 8 add a countdown or an angle in slot 10.
                default: {
                    this.entities[base + 6] = this.readS16();
                    this.entities[base + 7] = this.readS16();
                    this.entities[base + 8] = this.readS16();
                    this.entities[base + 9] = this.readS16();
                    if (this.entities[base + 4] == 7 || this.entities[base + 4] == 8) {
                        this.entities[base + 10] = this.readS16();
                    }
                    break;
                }
                }
                this.totalItems += this.entities[base + 5];
                this.entityCount++;
                break;
            }
            // Type 5 is a circular target: centre, radius, and a marker frame offset by 12 into
            // the marker sheet.
            case 5: {
                this.writeEntityHeader(type);
                this.entities[base + 4] = this.readS16();
                this.entities[base + 5] = this.readS16();
                this.entities[base + 6] = this.readU16();
                this.entities[base + 7] = 12 + this.readU8();
                this.entityCount++;
                break;
            }
            case 11: {
                this.writeEntityHeader(type);
                this.entityCount++;
                break;
            }
            // Types 4 and 6 are line segments crossed by the car; type 6 also stores the time
            // limit that crossing restores.
            case 4:
            case 6: {
                this.writeEntityHeader(type);
                this.entities[base + 4] = this.readS16();
                this.entities[base + 5] = this.readS16();
                this.entities[base + 6] = this.readS16();
                this.entities[base + 7] = this.readS16();
                if (type == 6) {
                    this.entities[base + 8] = this.readU16();
                }
                this.entityCount++;
                break;
            }
            // Type 7 scripts a vehicle turn: vehicle index, midpoint turn, total turn, duration in
            // ticks, and final speed.
            case 7: {
                this.writeEntityHeader(type);
                this.entities[base + 4] = this.readU8() - 1;
                this.entities[base + 5] = this.readS16();
                this.entities[base + 6] = this.readS16();
                this.entities[base + 7] = this.readU16();
                this.entities[base + 8] = this.readS16();
                this.entityCount++;
                break;
            }
            case 8: {
                this.writeEntityHeader(type);
                // The type-8 byte becomes the position of the marker tick on the item bar, as a
                // percentage of its width.
                this.progressPercent = this.readU8();
                this.entityCount++;
                break;
            }
            // Obstacle slots 3-5 stay zero here, which marks the obstacle as not yet hit.
            case 9: {
                int idx = this.readU8() - 1;
                this.obstacles[idx * 6 + 0] = this.readU8();
                this.obstacles[idx * 6 + 1] = this.readS16();
                this.obstacles[idx * 6 + 2] = this.readS16();
                obstacleModelMask |= 1 << this.obstacles[idx * 6 + 0];
                break;
            }
            case 10: {
                int tx = this.readU8();
                int ty = this.readU8();
                // Tile patches are stored minus one and write into tileMap, which survives a
                // restart, so each restart applies them again.
                this.tileMap[tx + ty * this.mapWidth] = (byte) (this.readU8() - 1);
                this.tileHeights[tx + ty * this.mapWidth] = (byte) (this.readU8() - 1);
                break;
            }
            }
        }

        // One bit per stored entity, rounded up: 9 entities need 2 bytes.
        this.entityFlags = new byte[(this.entityCount + 7) >> 3];
        for (int i = 0; i < this.entityFlags.length; i++) {
            this.entityFlags[i] = (byte) this.readU8();
        }

        this.prevViewX = -1000;
        this.prevViewY = -1000;
        this.speed = 0;
        this.damage = 0;
        this.tick = 0;
        this.collectedBad = 0;
        this.collectedGood = 0;
        this.airborne = false;
        this.paused = false;
        this.throttleWasOn = false;
        this.finished = false;
        this.lapIndex = 0;

        this.buildLapText();

        // The trig cache must be set before updateWheels, which places the wheels with it.
        this.cosHeading = cosDeg(this.heading);
        this.sinHeading = sinDeg(this.heading);
        this.updateWheels();
        // Starting every wheel at its ground height keeps the first updateGame tick from seeing a
        // drop and launching the car.
        for (int i = 0; i < 4; i++) {
            this.wheelCompression[i] = this.wheelGroundHeights[i];
        }
        this.updateCamera();

        if (this.tileImages[0] == null) {
            try {
                InputStream is = this.getClass().getResourceAsStream("/r2");

                int[] lengths = new int[8];
                for (int i = 0; i < 8; i++) {
                    // /r2 begins with eight big-endian lengths for the tile sheets. Vehicle
                    // sprites, the two object sprites and the sound block follow in that order, so
                    // the reads below must keep it.
                    lengths[i] = ((is.read() & 255) << 24)
                               + ((is.read() & 255) << 16)
                               + ((is.read() & 255) << 8)
                               + (is.read() & 255);
                }

                for (int i = 0; i < 8; i++) {
                    if (lengths[i] != 0) {
                        // Each chunk is staged in the midlet's resourceData[1] slot just before
                        // the loader call, which is given the chunk's length; the slot is cleared
                        // once all images are read.
                        this.midlet.resourceData[1] = new byte[lengths[i]];
                        is.read(this.midlet.resourceData[1]);
                        this.tileImages[i] = this.midlet.loadImage(38034, this.midlet.resourceData[1].length);
                    }
                }

                // A vehicle model with a zero data length gets no sprite; renderFrame falls back
                // to model 0 for the player's lean frames when an entry is null.
                for (int i = 0; i < this.vehicleSprites.length; i++) {
                    if (this.carParams[i * 7 + 6] != 0) {
                        this.midlet.resourceData[1] = new byte[this.carParams[i * 7 + 6]];
                        is.read(this.midlet.resourceData[1]);
                        this.vehicleSprites[i] = new Sprite(this.midlet, 38034, this.midlet.resourceData[1].length);
                    }
                }

                for (int i = 0; i < this.objectSprites.length; i++) {
                    this.midlet.resourceData[1] = new byte[this.objectParams[i * 6 + 5]];
                    is.read(this.midlet.resourceData[1]);
                    this.objectSprites[i] = new Sprite(this.midlet, 38034, this.midlet.resourceData[1].length);
                }

                this.midlet.resourceData[1] = null;
                loadSounds(is);
                is.close();
            } catch (Exception e) {
                // resource loading errors
            }

            // 168 flags, one for each of the 12x14 buffer cells.
            this.dirtyTiles = new byte[168];
            this.speedDial = new Sprite(this.midlet, 12904, 931);
            this.pickupSprite = new Sprite(this.midlet, 26572, 5161);
            this.digitImage = this.midlet.loadImage(12116, 788);
            this.fontImage = this.midlet.loadImage(13835, 377);
            this.gaugeSprite = new Sprite(this.midlet, 16793, 4337);
            this.bonusSprite = new Sprite(this.midlet, 26107, 465);
            this.markerSprite = new Sprite(this.midlet, 14212, 2581);
            System.gc();
        }
    }

    /**
     * Drops the raw sound byte arrays, keeping the built Sound objects, and asks for a garbage
     * collection.
     */
    public final void freeResources() {
        releaseSoundData();
        System.gc();
    }

    /**
     * Clearing tileMap and setting levelIndex to -1 makes the next loadLevel decode a map again.
     * Tile images and sounds stay loaded.
     */
    public final void unloadLevel() {
        this.freeResources();
        this.tileMap = null;
        this.tileHeights = null;
        this.levelData = null;
        this.levelIndex = -1;
    }

    /**
     * Builds the lap label from a text entry with its placeholder replaced by the 1-based lap
     * number, followed by " / " and the level's lap count. For example, lap index 0 of 3 ends in
     * "1 / 3".
     */
    public final void buildLapText() {
        char[] prefix = this.midlet.substitutePlaceholderInt(this.midlet.textChars, this.midlet.textOffsets[47], this.midlet.textOffsets[48], this.lapIndex + 1);
        int len = prefix.length;
        this.lapText = new char[len + 4];
        System.arraycopy(prefix, 0, this.lapText, 0, len);
        this.lapText[len] = ' ';
        this.lapText[len + 1] = '/';
        this.lapText[len + 2] = ' ';
        // Adding 48 turns a count of 0-9 into its digit character.
        this.lapText[len + 3] = (char) (48 + this.midlet.numberTable[this.levelIndex * 8 + 6]);
    }

    /**
     * The camera target leads the car along its heading by up to 1408 minus the car length in x
     * and 1664 minus the car length in y; 1408 and 1664 are half the view's width and height in
     * world units. There is no lead while speed is negative.
     */
    public final void updateCamera() {
        int targetX = this.carX + (((this.speed >= 0 ? this.cosHeading >> 1 : 0) * (1408 - this.carParams[1])) >> 9);
        int targetY = this.carY - (((this.speed >= 0 ? this.sinHeading >> 1 : 0) * (1664 - this.carParams[1])) >> 9);
        // After the sentinel the camera snaps to the target. Otherwise it closes a quarter of the
        // gap each tick: from 0 toward 400 it moves to 100, then 175.
        if (this.prevViewX == -1000) {
            this.cameraX = targetX;
            this.cameraY = targetY;
        } else {
            this.cameraX = (this.cameraX * 3 + targetX) >> 2;
            this.cameraY = (this.cameraY * 3 + targetY) >> 2;
        }
    }

    /**
     * Reads eight big-endian lengths and then eight WAV payloads from the stream. It returns at
     * once if the sounds already exist.
     */
    public final void loadSounds(InputStream is) {
        if (this.sounds != null) {
            return;
        }
        try {
            int[] lengths = new int[8];
            for (int i = 0; i < 8; i++) {
                lengths[i] = ((is.read() & 255) << 24)
                           | ((is.read() & 255) << 16)
                           | ((is.read() & 255) << 8)
                           | (is.read() & 255);
            }
            this.soundData = new byte[8][];
            for (int i = 0; i < 8; i++) {
                this.soundData[i] = new byte[lengths[i]];
                is.read(this.soundData[i]);
            }
        } catch (Exception e) {
            // sound loading errors
        }
        // Each Sound is built and initialised from its bytes, then the byte array is dropped.
        this.sounds = new Sound[8];
        for (int i = 0; i < 8; i++) {
            this.sounds[i] = new Sound(this.soundData[i], Sound.FORMAT_WAV);
            this.sounds[i].init(this.soundData[i], Sound.FORMAT_WAV);
            this.soundData[i] = null;
        }
        this.soundData = null;
    }

    public final void releaseSoundData() {
        if (this.soundData != null) {
            for (int i = 0; i < 8; i++) {
                this.soundData[i] = null;
            }
            this.soundData = null;
        }
    }

    /**
     * Bit 0 of the midlet's flags silences everything. Otherwise all eight sounds are stopped
     * first, so at most one plays, and index -1 only stops them; play(1) plays the sound once.
     */
    public final void playSound(int index) {
        if ((this.midlet.flags & 1) == 0) {
            for (int i = 0; i < 8; i++) {
                this.sounds[i].stop();
            }
            if (index == -1) {
                return;
            }
            this.sounds[index].play(1);
        }
    }

    /**
     * With sceneryOnly set, only the map and obstacles are drawn; entity shapes, the car, vehicles
     * and the heads-up display are skipped.
     */
    public final void renderFrame(Graphics g, boolean sceneryOnly) {
        this.viewX = this.cameraX;
        this.viewY = this.cameraY;
        // Subtracting 1408 and 1664 (88 and 104 pixels, half of 176x208) centres the view on the
        // camera.
        this.viewLeft = this.viewX - 1408;
        this.viewTop = this.viewY - 1664;
        int prevLeft = this.prevViewX - 1408;
        int prevTop = this.prevViewY - 1664;

        // The buffer is rebuilt only when the view's tile column or row changes; smaller moves
        // just shift where the buffer is drawn.
        if (this.viewLeft >> 8 != prevLeft >> 8 || this.viewTop >> 8 != prevTop >> 8) {
            Image swap = this.mapBufferB;
            this.mapBufferB = this.mapBufferA;
            this.mapBufferA = swap;
            Graphics wg = this.mapBufferA.getGraphics();

            if (this.prevViewX != -1000) {
                int oldCol = this.viewLeft >> 8;
                int oldRow = this.viewTop >> 8;
                int newCol = prevLeft >> 8;
                int newRow = prevTop >> 8;
                // oldCol/oldRow hold the current tile origin and newCol/newRow the previous one.
                // The old buffer is copied shifted by the difference, so moving one tile right
                // draws it 16 pixels further left.
                wg.drawImage(this.mapBufferB, (newCol - oldCol) * 16, (newRow - oldRow) * 16, Graphics.TOP | Graphics.LEFT);

                // Buffer rows that the previous view did not cover are marked for redraw; after
                // moving down one tile, only row 13 is marked.
                for (int r = 0; r < 14; r++) {
                    if (oldRow + r < newRow || oldRow + r >= newRow + 14) {
                        int idx = r * 12;
                        for (int c = 0; c < 12; c++) {
                            this.dirtyTiles[idx++] = 1;
                        }
                    }
                }
                for (int c = 0; c < 12; c++) {
                    if (oldCol + c < newCol || oldCol + c >= newCol + 12) {
                        int idx = c;
                        for (int r = 0; r < 14; r++) {
                            this.dirtyTiles[idx] = 1;
                            idx += 12;
                        }
                    }
                }
            } else {
                // With no previous view, every cell is redrawn.
                for (int i = 0; i < 168; i++) {
                    this.dirtyTiles[i] = 1;
                }
            }

            int row = 0;
            int idx = 0;
            int rowOffset = this.viewTop >> 8;
            while (row < 14) {
                int col = 0;
                int colOffset = this.viewLeft >> 8;
                while (col < 12) {
                    if (this.dirtyTiles[idx] == 1) {
                        // Cells outside the map are clamped to the nearest edge tile, so the
                        // border repeats beyond the map.
                        int ct = colOffset < 0 ? 0 : (colOffset >= this.mapWidth ? this.mapWidth - 1 : colOffset);
                        int cr = rowOffset < 0 ? 0 : (rowOffset >= this.mapHeight ? this.mapHeight - 1 : rowOffset);
                        int tv = this.tileMap[cr * this.mapWidth + ct];
                        if (tv == -1) {
                            tv = 0;
                        }
                        wg.setClip(col * 16, row * 16, 16, 16);
                        // The whole sheet is drawn shifted so the chosen cell falls inside the
                        // 16x16 clip. For tile value 37, that is sheet 2, column 1, row 1.
                        wg.drawImage(this.tileImages[tv >> 4], (col - (tv & 3)) * 16, (row - ((tv & 15) >> 2)) * 16, Graphics.TOP | Graphics.LEFT);
                        this.dirtyTiles[idx] = 0;
                    }
                    col++;
                    idx++;
                    colOffset++;
                }
                row++;
                rowOffset++;
            }
            // Restores the full clip because skid marks are later drawn into this buffer.
            wg.setClip(0, 0, 192, 224);
        }

        this.prevViewX = this.viewX;
        this.prevViewY = this.viewY;

        // State 9 clips to a 176x176 band; black bars are drawn over the top and bottom near the
        // end of the frame.
        if (this.midlet.state == 9) {
            g.setClip(0, 16, 176, 176);
        } else {
            g.setClip(0, 0, 176, 208);
        }

        // Sub-tile scroll of 0-15 pixels taken from the low eight bits of the view origin.
        int mapDrawX = -(((this.viewLeft & 255) * 16) >> 8);
        int mapDrawY = -(((this.viewTop & 255) * 16) >> 8);
        g.drawImage(this.mapBufferA, mapDrawX, mapDrawY, Graphics.TOP | Graphics.LEFT);

        // Screen position of the world origin; world * 16 >> 8 minus this gives a screen pixel.
        int screenOriginX = (this.viewLeft * 16) >> 8;
        int screenOriginY = (this.viewTop * 16) >> 8;

        if (!sceneryOnly) {
            int off = 0;
            for (int i = 0; i < this.entityCount; i++) {
                // Only active entities are drawn: those with a start tick that is non-negative and
                // already reached.
                if (this.entities[off + 0] >= 0 && this.entities[off + 0] <= this.tick) {
                    int type = this.entities[off + 2] >> 8;
                    // Type-3 zones that still hold items are drawn as yellow hatched boxes, except
                    // subtypes 8, 9 and 11.
                    if (type == 3 && this.entities[off + 5] != 0) {
                        int sub = this.entities[off + 4];
                        if (sub != 9 && sub != 11 && sub != 8) {
                            g.setColor(0xFFFF00);
                            this.drawTrackLine(g, screenOriginX, screenOriginY, this.entities[off + 6], this.entities[off + 7], this.entities[off + 8], this.entities[off + 9]);
                        }
                    } else if (type == 6) {
                        // Type-6 gates blink with a period of (timeLeft >> 4) + 3 ticks and are
                        // hidden on the first two ticks of each period, so the blinking speeds up
                        // as time runs out. Below a period of 8 the colour turns from yellow
                        // toward red; timeLeft 48 gives period 6 and colour 0xFFC100.
                        int blink = (this.timeLeft >> 4) + 3;
                        if (this.tick % blink > 1) {
                            int x1 = ((this.entities[off + 4] * 16) >> 8) - screenOriginX;
                            int y1 = ((this.entities[off + 5] * 16) >> 8) - screenOriginY;
                            int x2 = ((this.entities[off + 6] * 16) >> 8) - screenOriginX;
                            int y2 = ((this.entities[off + 7] * 16) >> 8) - screenOriginY;
                            g.setColor(0xFFFF00 - 0x1F00 * (blink < 8 ? 8 - blink : 0));
                            // Endpoint squares, and the line drawn four times offset by one pixel
                            // to make it two pixels thick.
                            g.fillRect(x1 - 1, y1 - 1, 4, 4);
                            g.fillRect(x2 - 1, y2 - 1, 4, 4);
                            g.drawLine(x1, y1, x2, y2);
                            g.drawLine(x1 + 1, y1, x2 + 1, y2);
                            g.drawLine(x1, y1 + 1, x2, y2 + 1);
                            g.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
                        }
                    }
                }
                off += 11;
            }
        }

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        if (!sceneryOnly) {
            if (this.airborne) {
                int totalCompression = 0;
                // The shadow's side is (3 * width + length) / 64 pixels. It is offset down and
                // right by the wheels' combined height above the ground.
                int shadowSize = ((this.carParams[0] * 3 + this.carParams[1]) * 16) >> 10;
                for (int i = 0; i < 4; i++) {
                    if (this.wheelCompression[i] > this.wheelGroundHeights[i]) {
                        totalCompression += (this.wheelCompression[i] - this.wheelGroundHeights[i]) >> 2;
                    }
                }
                g.setColor(0x404040);
                g.fillRect(
                    ((this.carX * 16) >> 8) - screenOriginX - (shadowSize >> 1) + (totalCompression >> 6),
                    ((this.carY * 16) >> 8) - screenOriginY - (shadowSize >> 1) + (totalCompression >> 6),
                    shadowSize,
                    shadowSize);
            } else {
                // On the ground, each wheel whose dust colour is not 0xFF00FF throws speed >> 9
                // specks. The loop only runs when the speed's magnitude is at least 512, so
                // randomInt's bound below is at least 2.
                int absSpeed = this.speed > 0 ? this.speed : -this.speed;
                int trailCenterX = ((this.carX * 16) >> 8) - screenOriginX;
                int trailCenterY = ((this.carY * 16) >> 8) - screenOriginY;
                int wheelTrack = (this.carParams[1] * 3) >> 2;

                for (int i = 0; i < 4; i++) {
                    if (this.palette[this.surfaceTypes[i] + 18] != 0xFF00FF) {
                        int trailX = trailCenterX
                            + ((-this.cosHeading * wheelTrack * ((i >> 1) * 2 - 1)
                                + this.sinHeading * this.carParams[0] * ((i & 1) * 2 - 1)) >> 15);
                        int trailY = trailCenterY
                            + ((this.sinHeading * wheelTrack * ((i >> 1) * 2 - 1)
                                + this.cosHeading * this.carParams[0] * ((i & 1) * 2 - 1)) >> 15);
                        g.setColor(this.palette[this.surfaceTypes[i] + 18]);

                        int particles = absSpeed >> 9;
                        while (particles != 0) {
                            int spread = randomInt(absSpeed >> 8);
                            // Specks scatter one pixel around the wheel and up to (speed >> 8) *
                            // 16 >> 10 pixels opposite the heading vector.
                            int px = trailX - 1 + randomInt(3) - ((spread * this.cosHeading) >> 10);
                            int py = trailY - 1 + randomInt(3) + ((spread * this.sinHeading) >> 10);
                            g.drawLine(px, py, px, py);
                            particles--;
                        }
                    }
                }
            }

            // When one side's two wheels stand more than 128 above the other side's, a lean frame
            // (6-9) is chosen. This draw path also nudges the heading (sideways lean, on the
            // ground only) or the speed (front or back lean) on every call, except in state 10 or
            // while paused.
            int carSprite = 0;
            if (this.wheelGroundHeights[0] + this.wheelGroundHeights[2] > this.wheelGroundHeights[1] + this.wheelGroundHeights[3] + 128) {
                carSprite = 8;
                if (!this.airborne && this.midlet.state != 10 && !this.paused) {
                    this.heading++;
                    this.cosHeading = cosDeg(this.heading);
                    this.sinHeading = sinDeg(this.heading);
                }
            } else if (this.wheelGroundHeights[1] + this.wheelGroundHeights[3] > this.wheelGroundHeights[0] + this.wheelGroundHeights[2] + 128) {
                carSprite = 9;
                if (!this.airborne && this.midlet.state != 10 && !this.paused) {
                    this.heading--;
                    this.cosHeading = cosDeg(this.heading);
                    this.sinHeading = sinDeg(this.heading);
                }
            } else if (this.wheelGroundHeights[0] + this.wheelGroundHeights[1] > this.wheelGroundHeights[2] + this.wheelGroundHeights[3] + 128) {
                carSprite = 6;
                if (this.midlet.state != 10 && !this.paused) {
                    this.speed -= 128;
                }
            } else if (this.wheelGroundHeights[2] + this.wheelGroundHeights[3] > this.wheelGroundHeights[0] + this.wheelGroundHeights[1] + 128) {
                carSprite = 7;
                if (this.midlet.state != 10 && !this.paused) {
                    this.speed += 128;
                }
            }

            // Models without a lean sprite fall back to frame set 0.
            if (this.vehicleSprites[carSprite] == null) {
                carSprite = 0;
            }

            // A grounded car is drawn beneath the other vehicles and an airborne one above them.
            if (!this.airborne) {
                this.drawVehicle(dg, g, screenOriginX, screenOriginY, carSprite, this.carX, this.carY, this.heading, false);
            }

            int off = 0;
            for (int i = 0; i < this.vehicleCount; i++) {
                this.drawVehicle(dg, g, screenOriginX, screenOriginY,
                    this.vehicles[off + 0],
                    this.vehicles[off + 1],
                    this.vehicles[off + 2],
                    this.vehicles[off + 3],
                    this.vehicles[off + 4] != 0);
                off += 6;
            }

            if (this.airborne) {
                this.drawVehicle(dg, g, screenOriginX, screenOriginY, carSprite, this.carX, this.carY, this.heading, false);
            }
        }

        // Obstacles are drawn even in sceneryOnly mode; a model of -1 marks a removed obstacle.
        int off = 0;
        for (int i = 0; i < this.obstacleCount; i++) {
            if (this.obstacles[off + 0] != -1) {
                this.drawObstacle(dg, g, screenOriginX, screenOriginY,
                    this.obstacles[off + 0],
                    this.obstacles[off + 1],
                    this.obstacles[off + 2],
                    this.obstacles[off + 3]);
            }
            off += 6;
        }

        if (this.midlet.state == 9) {
            g.setColor(0);
            g.setClip(0, 0, 176, 208);
            g.fillRect(0, 0, 176, 16);
            g.fillRect(0, 192, 176, 16);
        }

        if (!sceneryOnly) {
            if (this.midlet.state == 11 || this.midlet.state == 10) {
                // The dial and readouts appear only in states 11 and 10.
                this.speedDial.draw(dg, 176 - this.speedDial.width, 208 - this.speedDial.height);

                // Prints speed >> 6 as three digits from right to left. Each digit is cut from a
                // strip with 9-pixel cells, so speed 3072 shows "048".
                int spd = this.speed >= 0 ? this.speed : -this.speed;
                spd >>= 6;
                for (int i = 0; i < 3; i++) {
                    int digit = spd % 10;
                    spd /= 10;
                    g.setClip(176 - 10 * (i + 1), 190, 9, 17);
                    g.drawImage(this.digitImage, 176 - 10 * (i + 1) - digit * 9, 190, Graphics.TOP | Graphics.LEFT);
                }

                g.setClip(0, 0, 176, 208);
                g.setColor(0xFF4040);
                // Negative speed reads as 0. The needle angle is 90 * (speed >> 6) / 96 degrees
                // around (171, 203): it points left at 0 and straight up at 96. sinDeg gives the
                // cosine and cosDeg the sine, and the second line makes the needle two pixels
                // wide.
                int spd2 = this.speed >= 0 ? this.speed : 0;
                spd2 >>= 6;
                int sinAngle = sinDeg(90 * spd2 / 96);
                int cosAngle = cosDeg(90 * spd2 / 96);
                g.drawLine(171 - ((70 * sinAngle) >> 11), 203 - ((50 * cosAngle) >> 11), 171 - ((80 * sinAngle) >> 11), 203 - ((60 * cosAngle) >> 11));
                g.drawLine(170 - ((70 * sinAngle) >> 11), 203 - ((50 * cosAngle) >> 11), 170 - ((80 * sinAngle) >> 11), 203 - ((60 * cosAngle) >> 11));

                // Damage is split into 36x20 gauge frames, three per row. Damage 128 gives level
                // 5: column 2, row 1.
                int damageLevel = (this.damage * 10) / 256;
                g.setClip(140, 0, 36, 20);
                this.gaugeSprite.draw(dg, 176 - 36 * (1 + damageLevel % 3), -20 * (damageLevel / 3));

                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                // Two black panels each hold a label from the font strip followed by a time: the
                // time left without a minutes field, then the elapsed time with one.
                g.fillRect(1, 185, 60, 10);
                g.setClip(2, 186, 21, 8);
                g.drawImage(this.fontImage, 2, 186, Graphics.TOP | Graphics.LEFT);
                this.drawTime(g, 23, 186, this.timeLeft, false);

                g.fillRect(1, 197, 82, 10);
                g.setClip(2, 198, 21, 8);
                g.drawImage(this.fontImage, 2, 198, Graphics.TOP | Graphics.LEFT);
                this.drawTime(g, 23, 198, this.tick, true);
            }

            off = 0;
            for (int i = 0; i < this.entityCount; i++) {
                if (this.entities[off + 0] >= 0 && this.entities[off + 0] <= this.tick) {
                    this.drawEntityMarker(dg, g, i, screenOriginX, screenOriginY);
                } else if (this.entities[off + 0] == -2 && this.entities[off + 2] >> 8 == 3 && this.entities[off + 4] == 7 && this.entities[off + 10] < 20) {
                    int center = this.entityCenter(i);
                    int px = ((((center >> 16) - 2048) * 16) >> 4) - screenOriginX;
                    int py = (((((center & 0xFFFF) - 2048) * 16) >> 4)) - screenOriginY;
                    g.setClip(px - 16, py - 16, 32, 32);
                    // The blast uses 32-pixel frames: column (counter >> 1) % 5, row counter / 10.
                    // A counter of 12 shows column 1, row 1.
                    this.pickupSprite.draw(dg, px - 16 - ((this.entities[off + 10] >> 1) % 5) * 32, py - 16 - (this.entities[off + 10] / 10) * 32);
                    g.setClip(0, 0, 176, 208);
                }
                off += 11;
            }

            // The item bar is 70 pixels: the good share fills green from the left (plus one pixel)
            // and the bad share red from the right, and a black tick marks progressPercent. With
            // 10 items and 5 good, the green part is 36 pixels.
            if (this.totalItems != 0) {
                int barW = 70;
                if (this.collectedGood > 0) {
                    g.setColor(0xFF40);
                    g.fillRect(3, 3, (barW * this.collectedGood) / this.totalItems + 1, 3);
                }
                if (this.collectedBad > 0) {
                    int w = (barW * this.collectedBad) / this.totalItems;
                    g.setColor(0xFF4000);
                    g.fillRect(3 + barW - w, 3, w, 3);
                }
                g.setColor(0);
                g.drawRect(2, 2, barW + 2 - 1, 4);
                g.drawLine(3 + (barW * this.progressPercent) / 100, 2, 3 + (barW * this.progressPercent) / 100, 6);
            } else {
                g.setColor(0xFFFFFF);
                g.drawChars(this.lapText, 0, this.lapText.length, 1, 1, Graphics.TOP | Graphics.LEFT);
            }

            if (this.paused) {
                g.setColor(0xFF0000);
                g.drawChars(this.midlet.textChars, this.midlet.textOffsets[81], this.midlet.textOffsets[82] - this.midlet.textOffsets[81], 132, 156, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Culls vehicles whose centre is more than 32 pixels outside the view, then centres either the
     * whole sprite or one cell of a columns x rows frame grid from carParams.
     */
    public final void drawVehicle(DirectGraphics dg, Graphics g, int ox, int oy, int v, int wx, int wy, int heading, boolean moving) {
        int sx = ((wx * 16) >> 8) - ox;
        int sy = ((wy * 16) >> 8) - oy;

        if (sx > -32 && sy > -32 && sx < 208 && sy < 240) {
            int base = 7 * v;
            if (this.carParams[base + 4] * this.carParams[base + 5] == 1) {
                this.vehicleSprites[v].draw(dg, sx - (this.vehicleSprites[v].width >> 1), sy - (this.vehicleSprites[v].height >> 1));
            } else {
                int frameIdx = 0;
                int fw = this.vehicleSprites[v].width / this.carParams[base + 4];
                int fh = this.vehicleSprites[v].height / this.carParams[base + 5];

                // With a direction bitmask, each set bit is one frame in order. The frame chosen
                // is the one whose rotationTable vector has the largest dot product with the
                // heading vector.
                if (this.carParams[base + 3] != 0xFFFF) {
                    int cosH = cosDeg(heading);
                    int negSinH = -sinDeg(heading);
                    int bestDist = -9999;
                    int fi = 0;
                    for (int bit = 0; bit < 16; bit++) {
                        if ((this.carParams[base + 3] & (1 << bit)) != 0) {
                            int dist = this.rotationTable[bit << 1] * cosH + this.rotationTable[(bit << 1) + 1] * negSinH;
                            if (dist > bestDist) {
                                bestDist = dist;
                                frameIdx = fi;
                            }
                            fi++;
                        }
                    }
                } else {
                    // Without a mask there are 16 frames 22.5 degrees apart. The heading is folded
                    // into -11..348 so that frame 0 is centred on heading 0.
                    int normalizedHeading = heading;
                    while (normalizedHeading < -11) {
                        normalizedHeading += 360;
                    }
                    while (normalizedHeading >= 349) {
                        normalizedHeading -= 360;
                    }
                    // Parsed as ((heading + 11) << 1) / 45: heading 0 gives frame 0, 12 gives 1,
                    // and 90 gives 4.
                    frameIdx = (normalizedHeading + 11 << 1) / 45;
                }

                int clipX = sx - (fw >> 1);
                int clipY = sy - (fh >> 1);
                g.setClip(clipX, clipY, fw, fh);
                this.vehicleSprites[v].draw(dg, clipX - fw * (frameIdx % this.carParams[base + 4]), clipY - fh * (frameIdx / this.carParams[base + 4]));
                g.setClip(0, 0, 176, 208);
            }

            // Model 1 sounds every 9th tick when the player is faster than 3520 and the vehicle
            // itself is moving; model 3 sounds on a random 1-in-36 draw.
            if (v == 1 && this.tick % 9 == 0 && this.speed > 3520 && moving) {
                this.playSound(6);
            }

            if (v == 3 && randomInt(36) == 12 && moving) {
                this.playSound(7);
            }
        }
    }

    /**
     * Draws one frame of an obstacle from its model's frame grid, with the same 32-pixel cull as
     * drawVehicle.
     */
    public final void drawObstacle(DirectGraphics dg, Graphics g, int ox, int oy, int typeIdx, int wx, int wy, int frame) {
        int sx = ((wx * 16) >> 8) - ox;
        int sy = ((wy * 16) >> 8) - oy;

        if (sx > -32 && sy > -32 && sx < 208 && sy < 240) {
            int base = typeIdx * 6;
            int fw = this.objectSprites[typeIdx].width / this.objectParams[base + 3];
            int fh = this.objectSprites[typeIdx].height / this.objectParams[base + 4];

            int totalFrames = this.objectParams[base + 3] * this.objectParams[base + 4];
            // Frames past the end step back by total - 1, so after the first pass frame 0 is
            // skipped. With 4 frames, 4 becomes 1 and 6 becomes 3.
            while (frame >= totalFrames) {
                frame -= totalFrames - 1;
            }

            int clipX = sx - (fw >> 1);
            int clipY = sy - (fh >> 1);
            g.setClip(clipX, clipY, fw, fh);
            this.objectSprites[typeIdx].draw(dg, clipX - fw * (frame % this.objectParams[base + 3]), clipY - fh * (frame / this.objectParams[base + 3]));
            g.setClip(0, 0, 176, 208);
        }
    }

    public final void drawTrackLine(Graphics g, int ox, int oy, int ax, int ay, int bx, int by) {
        int dx = bx - ax;
        int dy = by - ay;
        int sx = ((ax * 16) >> 8) - ox;
        int sy = ((ay * 16) >> 8) - oy;
        int sw = (dx * 16) >> 8;
        int sh = (dy * 16) >> 8;

        if (sx <= 176 && sy <= 208 && sx + sw >= 0 && sy + sh >= 0) {
            int edge = -(sh - 1);
            while (edge < sw) {
                // Each hatch line starts on the left or top edge and ends on the bottom edge, or
                // on the right edge when it would pass the box width.
                int cx1 = edge < 0 ? 0 : edge;
                int cy1 = edge < 0 ? edge : 0;
                int tx = edge + sh - 1;
                int ty = sh - 1;
                if (tx >= sw) {
                    tx = sw - 1;
                    ty = sw - 1 - edge;
                }
                g.drawLine(sx + cx1, sy - cy1, sx + tx, sy + ty);
                edge += 8;
            }
            g.drawRect(sx, sy, sw - 1, sh - 1);
        }
    }

    /**
     * Returns the entity's world centre packed as ((x + 32768) >> 4) << 16 | ((y + 32768) >> 4).
     * The offset keeps negative coordinates non-negative and >> 4 fits each axis into 16 bits.
     * Callers subtract 2048 to get screen-scale pixels; x = 4096 packs to 2304, which unpacks to
     * 256.
     */
    public final int entityCenter(int idx) {
        int ex = 0;
        int ey = 0;
        int type = this.entities[idx * 11 + 2] >> 8;

        if (type == 5) {
            ex = this.entities[idx * 11 + 4];
            ey = this.entities[idx * 11 + 5];
        } else if (type == 3) {
            switch (this.entities[idx * 11 + 4]) {
            // A subtype-9 zone's centre is the average position of its obstacle range.
            case 9: {
                int lo = this.entities[idx * 11 + 6];
                int hi = this.entities[idx * 11 + 7];
                ex = 0;
                ey = 0;
                for (int i = lo; i <= hi; i++) {
                    ex += this.obstacles[i * 6 + 1];
                    ey += this.obstacles[i * 6 + 2];
                }
                ex /= hi + 1 - lo;
                ey /= hi + 1 - lo;
                break;
            }
            case 11: {
                int vi = this.entities[idx * 11 + 6];
                ex = this.vehicles[vi * 6 + 1];
                ey = this.vehicles[vi * 6 + 2];
                break;
            }
            default: {
                ex = this.entities[idx * 11 + 6] + this.entities[idx * 11 + 8] >> 1;
                ey = this.entities[idx * 11 + 7] + this.entities[idx * 11 + 9] >> 1;
                break;
            }
            }
        } else if (type == 6) {
            ex = this.entities[idx * 11 + 4] + this.entities[idx * 11 + 6] >> 1;
            ey = this.entities[idx * 11 + 5] + this.entities[idx * 11 + 7] >> 1;
        }

        return (ex + 32768 >> 4 << 16) + (ey + 32768 >> 4);
    }

    /**
     * Draws a marker from a 16-pixel sheet, four cells per row, for type-5 targets and type-3
     * zones that are on screen. Off-screen ones are pinned to a 10-pixel border and blink.
     */
    public final void drawEntityMarker(DirectGraphics dg, Graphics g, int idx, int ox, int oy) {
        int type = this.entities[idx * 11 + 2] >> 8;
        if (type != 5 && type != 3) {
            return;
        }

        int center = this.entityCenter(idx);
        int markerType = type == 5 ? this.entities[idx * 11 + 7] : this.entities[idx * 11 + 4];
        if (type == 3 && markerType == 8) {
            // Subtype 8 uses an arrow cell chosen by its angle / 90, starting at cell 16.
            markerType = 16 + this.entities[idx * 11 + 10] / 90;
        }

        int sx = ((((center >> 16) - 2048) * 16) >> 4) - ox;
        int sy = ((((center & 0xFFFF) - 2048) * 16) >> 4) - oy;

        if (type == 3) {
            if (markerType == 11) {
                sy -= 16;
            } else if (markerType == 9) {
                // Subtype-9 markers are pushed 16 pixels away from the car, or from the screen
                // centre in state 9, on each axis where the offset exceeds 4 pixels.
                int refX = this.midlet.state == 9 ? 88 : (((this.carX * 16) >> 8) - ox);
                int refY = this.midlet.state == 9 ? 104 : (((this.carY * 16) >> 8) - oy);
                int dx = sx - refX;
                int dy = sy - refY;
                if (dx < -4) {
                    sx -= 16;
                } else if (dx > 4) {
                    sx += 16;
                }
                if (dy < -4) {
                    sy -= 16;
                } else if (dy > 4) {
                    sy += 16;
                }
            }
        }

        if (sx >= 10 && sy >= 10 && sx <= 166 && sy <= 198) {
            if (markerType == 7) {
                // A subtype-7 zone with its countdown at or below zero gets no marker. Otherwise,
                // when there is room above, it shows a 9-pixel digit cell (countdown + 10) / 12;
                // 30 ticks shows cell 3.
                if (this.entities[idx * 11 + 10] <= 0) {
                    return;
                }
                if (sy >= 28) {
                    g.setClip(sx - 4, sy - 5 - 16 - 2, 9, 10);
                    this.bonusSprite.draw(dg, sx - 4 - ((this.entities[idx * 11 + 10] + 12 - 2) / 12) * 9, sy - 5 - 16 - 2);
                }
            }
        } else {
            // Off-screen markers show only when bit 2 of tick is set: 4 ticks on, 4 ticks off.
            if ((this.tick & 4) != 4) {
                return;
            }
            if (sx < 10) {
                sx = 10;
            } else if (sx > 166) {
                sx = 166;
            }
            if (sy < 10) {
                sy = 10;
            } else if (sy > 198) {
                sy = 198;
            }
        }

        g.setClip(sx - 8, sy - 8, 16, 16);
        this.markerSprite.draw(dg, sx - 8 - ((markerType & 3) << 4), sy - 8 - ((markerType >> 2) << 4));
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Tests the player car against a box of size bSpacing x bSize centred at (ax, ay) and turned
     * by aHeading. Returns true on overlap and raises collisionImpulses for each wheel inside the
     * box.
     */
    public final boolean collideVehicle(int ax, int ay, int aHeading, int bSpacing, int bSize, int speedScale, int scale) {
        int dx = this.carX - ax;
        int dy = this.carY - ay;
        // Quick reject: the squared distance is compared with the squared half-diagonal of the two
        // boxes' summed sizes.
        if (dx * dx + dy * dy > ((bSpacing + this.carParams[0]) * (bSpacing + this.carParams[0])) + ((bSize + this.carParams[1]) * (bSize + this.carParams[1])) >> 2) {
            return false;
        }

        if (bSpacing * bSize == 0) {
            return false;
        }

        int sinA = sinDeg(aHeading);
        int cosA = cosDeg(aHeading);
        int relSinA = sinDeg(this.heading - aHeading);
        int relCosA = cosDeg(this.heading - aHeading);

        // The player's offset is rotated into the other box's axes, keeping the 1024 scale out by
        // the >> 10.
        int localX = (dx * sinA + dy * cosA) >> 10;
        int localY = (-dy * sinA + dx * cosA) >> 10;

        // The player's half-extents projected on those axes: width * |cos| + length * |sin| and
        // the reverse, each halved by the >> 11.
        int effLen = this.carParams[0] * (relSinA > 0 ? relSinA : -relSinA) + this.carParams[1] * (relCosA > 0 ? relCosA : -relCosA) >> 11;
        int effWid = this.carParams[1] * (relSinA > 0 ? relSinA : -relSinA) + this.carParams[0] * (relCosA > 0 ? relCosA : -relCosA) >> 11;

        boolean overlap = localY >= -((bSize >> 1) + effWid) && localY <= (bSize >> 1) + effWid
            && localX >= -((bSpacing >> 1) + effLen) && localX <= (bSpacing >> 1) + effLen;

        if (!overlap) {
            return false;
        }

        for (int i = 0; i < 4; i++) {
            // A wheel's impulse is only raised, never lowered. The new value is (speedScale *
            // scale >> 10) + min(speedScale, 128); obstacles pass scale 0, so a speedScale of 300
            // gives 128.
            if (speedScale > this.collisionImpulses[i]) {
                int wx = this.carX + ((-this.cosHeading * this.carParams[1] * ((i >> 1) * 2 - 1)
                        + this.sinHeading * this.carParams[0] * ((i & 1) * 2 - 1)) >> 11) - ax;
                int wy = this.carY + ((this.sinHeading * this.carParams[1] * ((i >> 1) * 2 - 1)
                        + this.cosHeading * this.carParams[0] * ((i & 1) * 2 - 1)) >> 11) - ay;
                int rotX = (wx * sinA + wy * cosA) >> 10;
                int rotY = (-wy * sinA + wx * cosA) >> 10;
                if (rotY > -(bSize >> 1) && rotY < (bSize >> 1) && rotX > -(bSpacing >> 1) && rotX < (bSpacing >> 1)) {
                    this.collisionImpulses[i] = ((speedScale * scale) >> 10) + (speedScale > 128 ? 128 : speedScale);
                }
            }
        }
        return true;
    }

    /**
     * For each wheel, finds its world position, the ground height under it and its surface type.
     * Positions off the map read the nearest edge tile.
     */
    public final void updateWheels() {
        for (int i = 0; i < 4; i++) {
            int wx = this.carX + ((-this.cosHeading * this.carParams[1] * ((i >> 1) * 2 - 1)
                    + this.sinHeading * this.carParams[0] * ((i & 1) * 2 - 1)) >> 11);
            int wy = this.carY + ((this.sinHeading * this.carParams[1] * ((i >> 1) * 2 - 1)
                    + this.cosHeading * this.carParams[0] * ((i & 1) * 2 - 1)) >> 11);

            int tx = wx >> 8;
            int ty = wy >> 8;
            tx = tx < 0 ? 0 : (tx >= this.mapWidth ? this.mapWidth - 1 : tx);
            ty = ty < 0 ? 0 : (ty >= this.mapHeight ? this.mapHeight - 1 : ty);

            byte tile = this.tileMap[ty * this.mapWidth + tx];
            byte h = this.tileHeights[ty * this.mapWidth + tx];
            int lx = wx & 255;
            int ly = wy & 255;

            int groundHeight;
            // Height code 0 is a drop at -1024, and codes 1-7 are flat at code * 256.
            if (h == 0) {
                groundHeight = -1024;
            } else if (h < 8) {
                groundHeight = h << 8;
            } else {
                // Codes 8 and up are slopes: level ((code - 8) >> 3) + 1, and (code - 8) & 7 picks
                // one of eight directions that add 0-255 across the tile. Code 10 gives a base of
                // 256 rising by lx toward larger x.
                groundHeight = ((h - 8 >> 3) + 1) << 8;
                int subType = h - 8 & 7;
                if (subType == 0) {
                    groundHeight += 255 - ly;
                } else if (subType == 1) {
                    groundHeight += 255 + lx - ly >> 1;
                } else if (subType == 2) {
                    groundHeight += lx;
                } else if (subType == 3) {
                    groundHeight += lx + ly >> 1;
                } else if (subType == 4) {
                    groundHeight += ly;
                } else if (subType == 5) {
                    groundHeight += 255 + ly - lx >> 1;
                } else if (subType == 6) {
                    groundHeight += 255 - lx;
                } else {
                    groundHeight += 510 - lx - ly >> 1;
                }
            }
            this.wheelGroundHeights[i] = groundHeight;

            // Split mode 0 uses one surface. Mode 1 splits on the diagonal lx > ly, mode 2 on the
            // other diagonal, and higher modes on a circle.
            if (this.surfaceInfo[tile * 3] != 0) {
                int subSurface = 1;
                if (this.surfaceInfo[tile * 3] == 1) {
                    if (lx > ly) {
                        subSurface = 2;
                    }
                } else if (this.surfaceInfo[tile * 3] == 2) {
                    if (lx > 256 - ly) {
                        subSurface = 2;
                    }
                } else {
                    // The circle has radius 896 (896 squared is 802816), with its centre 896 - 256
                    // * entry units from the tile corner on each axis; the entries come from a
                    // 32-byte table.
                    byte[] lookup = this.midlet.readBytes(31733, 32);
                    int dx = lx + ((lookup[this.surfaceInfo[tile * 3] - 3 << 1] << 8) - 896);
                    int dy = ly + ((lookup[(this.surfaceInfo[tile * 3] - 3 << 1) + 1] << 8) - 896);
                    if (dx * dx + dy * dy > 802816) {
                        subSurface = 2;
                    }
                }
                this.surfaceTypes[i] = this.surfaceInfo[tile * 3 + subSurface];
            } else {
                this.surfaceTypes[i] = this.surfaceInfo[tile * 3 + 1];
            }
        }
    }

    /**
     * One game tick. It handles the pause toggle, input, speed and steering, movement, skid marks,
     * collisions, suspension and flight, and the entity script, then advances the clock and
     * camera.
     */
    public final void updateGame() {
        if (this.midlet.keyPressed[18]) {
            this.paused = !this.paused;
            this.midlet.keyPressed[18] = false;
        }

        if (this.paused) {
            return;
        }

        int accel = 0;
        int turn = 0;
        int brake = 0;
        int prevCarX = this.carX;
        int prevCarY = this.carY;
        int prevSinHeading = this.sinHeading;
        int prevCosHeading = this.cosHeading;

        // Slot 8 counts toward the speed-lowering input and left, and slot 9 toward it and right,
        // but only above speed 256. With midlet flag bit 2 set, the speed-raising input is on
        // whenever the other is not held.
        boolean forward = this.midlet.keyPressed[keyBindings[2]] || this.midlet.keyPressed[keyBindings[3]]
            || (this.speed > 256 && (this.midlet.keyPressed[keyBindings[8]] || this.midlet.keyPressed[keyBindings[9]]));
        boolean backward;
        if ((this.midlet.flags & 4) != 0) {
            backward = !forward;
        } else {
            backward = (this.midlet.keyPressed[keyBindings[0]] || this.midlet.keyPressed[keyBindings[1]]) && !forward;
        }

        boolean left = this.midlet.keyPressed[keyBindings[4]] || this.midlet.keyPressed[keyBindings[5]]
            || (this.speed > 256 && this.midlet.keyPressed[keyBindings[8]]);
        boolean right = this.midlet.keyPressed[keyBindings[6]] || this.midlet.keyPressed[keyBindings[7]]
            || (this.speed > 256 && this.midlet.keyPressed[keyBindings[9]]);

        if (!this.airborne) {
            // Drive grip comes from wheels 2 and 3. With palette entries of 320 on both, the
            // factor is 6 for the raising input and 9 for the lowering one.
            int surfaceFactor = (backward ? 6 : 9) * (this.palette[this.surfaceTypes[2] + 9] + this.palette[this.surfaceTypes[3] + 9] + 384) >> 10;
            if (this.damage > 128) {
                if (this.damage > randomInt(256)) {
                    surfaceFactor -= randomInt(surfaceFactor + 1);
                }
            }

            if (backward) {
                // The flag named backward pulls speed toward 12288 and forward pulls it toward
                // -3840, twice as hard while speed is positive. With factor 9 at speed 1000,
                // forward gives -340.
                accel = (12288 - this.speed) * surfaceFactor >> 8;
                // Below 3072, the speed-raising input leaves skid marks.
                if (this.speed < 3072) {
                    brake = 1;
                }
            } else if (forward) {
                accel = -((this.speed + 3840) * surfaceFactor >> (this.speed > 0 ? 7 : 8));
            }

            // Sound 2 plays on a fresh speed-lowering press above 3072, or when the raising input
            // lifts speed past 384.
            if (!this.throttleWasOn && forward && accel < 0 && this.speed > 3072 || backward && accel > 0 && this.speed < 384 && this.speed + accel >= 384) {
                this.playSound(2);
            }

            this.throttleWasOn = forward | backward;
            // With no input, a speed under 128 in magnitude is set straight to zero.
            if (accel == 0 && this.speed < 128 && this.speed > -128) {
                accel = -this.speed;
            }
        }

        // Steering rate comes from wheels 0 and 1 and is capped by speed >> 7 (or -speed >> 8 when
        // reversing), so speed 640 turns at most 5 degrees per tick and a stopped car cannot turn.
        int brakeSurface = 6 * (this.palette[this.surfaceTypes[0] + 9] + this.palette[this.surfaceTypes[1] + 9] + 384) >> 10;
        int brakeForce = this.speed > 0 ? this.speed >> 7 : -this.speed >> 8;
        if (brakeForce < brakeSurface) {
            brakeSurface = brakeForce;
        }

        if (!this.airborne) {
            if (left) {
                turn -= brakeSurface * (this.speed > 0 ? 1 : -1);
            }
            if (right) {
                turn += brakeSurface * (this.speed > 0 ? 1 : -1);
            }

            if (this.damage > 64) {
                if (this.damage > randomInt(256)) {
                    turn += randomInt(brakeSurface | 1) - (brakeSurface >> 1);
                }
            }

            // Input working against the current motion doubles the turn and always leaves skid
            // marks; a light throttle while turning leaves them one tick in three.
            if (accel * this.speed < 0) {
                turn <<= 1;
                brake = 1;
            } else if (accel <= 128 && turn != 0) {
                if (randomInt(3) == 2) {
                    brake = 1;
                }
            }
        }

        // The heading is wrapped before this tick's turn is added, so it can sit one step past 180
        // for a tick; cosDeg and sinDeg fold their own input.
        if (this.heading > 180) {
            this.heading -= 360;
        } else if (this.heading < -180) {
            this.heading += 360;
        }

        this.speed += accel;

        if (turn != 0) {
            this.heading += turn;
            this.cosHeading = cosDeg(this.heading);
            this.sinHeading = sinDeg(this.heading);

            int recoil = turn >> 2;
            if (this.speed > recoil) {
                this.speed -= recoil;
            } else if (this.speed < -recoil) {
                this.speed += recoil;
            }
        }

        if (!this.airborne) {
            // Rolling friction averages all four wheels: with every entry at 320 the factor is 24,
            // and speed shrinks by 24/1024 per tick.
            int frictionFactor = 24 * (this.palette[this.surfaceTypes[0] + 9] + this.palette[this.surfaceTypes[1] + 9] + this.palette[this.surfaceTypes[2] + 9] + this.palette[this.surfaceTypes[3] + 9] + 768) >> 11;
            this.speed = this.speed * (1024 - frictionFactor) >> 10;
        }

        this.carX += this.cosHeading * this.speed >> 16;
        this.carY -= this.sinHeading * this.speed >> 16;

        this.updateWheels();

        if (brake != 0 && randomInt(3) != 2) {
            // skid marks are painted straight into the map buffer
            Graphics mg = this.mapBufferA.getGraphics();
            // Skid marks are drawn in buffer pixels relative to the tile-aligned buffer origin.
            // They last until their cell is redrawn after scrolling out, and they use the two
            // wheels on the negative-cosHeading side, slots 2 and 3.
            int px0 = (prevCarX - (this.viewLeft & ~255)) * 16 >> 8;
            int py0 = (prevCarY - (this.viewTop & ~255)) * 16 >> 8;
            int px1 = (this.carX - (this.viewLeft & ~255)) * 16 >> 8;
            int py1 = (this.carY - (this.viewTop & ~255)) * 16 >> 8;
            int wt = (this.carParams[1] * 3) >> 2;

            if (this.palette[this.surfaceTypes[3] + 0] != 0xFF00FF) {
                mg.setColor(this.palette[this.surfaceTypes[3] + 0]);
                mg.drawLine(
                    px0 + (-prevCosHeading * wt + prevSinHeading * this.carParams[0] >> 15),
                    py0 + (prevSinHeading * wt + prevCosHeading * this.carParams[0] >> 15),
                    px1 + (-this.cosHeading * wt + this.sinHeading * this.carParams[0] >> 15),
                    py1 + (this.sinHeading * wt + this.cosHeading * this.carParams[0] >> 15));
            }
            if (this.palette[this.surfaceTypes[2] + 0] != 0xFF00FF) {
                mg.setColor(this.palette[this.surfaceTypes[2] + 0]);
                mg.drawLine(
                    px0 + (-prevCosHeading * wt - prevSinHeading * this.carParams[0] >> 15),
                    py0 + (prevSinHeading * wt - prevCosHeading * this.carParams[0] >> 15),
                    px1 + (-this.cosHeading * wt - this.sinHeading * this.carParams[0] >> 15),
                    py1 + (this.sinHeading * wt - this.cosHeading * this.carParams[0] >> 15));
            }
        }

        boolean collision = false;
        for (int i = 0; i < 4; i++) {
            // A wheel whose ground is more than 128 above its current height has hit a step and
            // starts with impulse 128.
            this.collisionImpulses[i] = this.wheelGroundHeights[i] > this.wheelCompression[i] + 128 ? 128 : 0;
        }

        // Vehicle and obstacle checks are skipped only while the car is airborne with its wheels
        // 1024 or more above the ground in total.
        if (!this.airborne || this.wheelCompression[0] + this.wheelCompression[1] + this.wheelCompression[2] + this.wheelCompression[3] < this.wheelGroundHeights[0] + this.wheelGroundHeights[1] + this.wheelGroundHeights[2] + this.wheelGroundHeights[3] + 1024) {
            int off = 0;
            for (int i = 0; i < this.vehicleCount; i++) {
                // Vehicles use their model's parameters and current speed as the scale; only the
                // impulses they set matter here.
                int carIdx = 7 * this.vehicles[off + 0];
                this.collideVehicle(this.vehicles[off + 1], this.vehicles[off + 2], this.vehicles[off + 3],
                    this.carParams[carIdx], this.carParams[carIdx + 1],
                    this.carParams[carIdx + 2], this.vehicles[off + 4]);
                off += 6;
            }

            off = 0;
            for (int i = 0; i < this.obstacleCount; i++) {
                if (this.obstacles[off + 0] != -1) {
                    int objIdx = 6 * this.obstacles[off + 0];
                    // A hit obstacle drifts by its velocity and advances a frame each tick until
                    // it has gone through its frame count twice, then is removed.
                    if (this.obstacles[off + 3] != 0) {
                        this.obstacles[off + 1] += this.obstacles[off + 4];
                        this.obstacles[off + 2] += this.obstacles[off + 5];
                        this.obstacles[off + 3]++;
                        if (this.obstacles[off + 3] >= 2 * (this.objectParams[objIdx + 3] * this.objectParams[objIdx + 4])) {
                            this.obstacles[off + 0] = -1;
                        }
                    } else if (this.collideVehicle(this.obstacles[off + 1], this.obstacles[off + 2], 0,
                            this.objectParams[objIdx + 0], this.objectParams[objIdx + 1],
                            this.objectParams[objIdx + 2], 0)) {
                        this.obstacles[off + 3] = 1;
                        this.damage++;
                        int absSpeed = this.speed > 0 ? this.speed : -this.speed;
                        // A newly hit obstacle gains one damage and flies away from the car, plus
                        // along the car's heading, in proportion to speed.
                        this.obstacles[off + 4] = ((this.obstacles[off + 1] - this.carX) * absSpeed >> 6) + (this.cosHeading * this.speed >> 8) >> 9;
                        this.obstacles[off + 5] = ((this.obstacles[off + 2] - this.carY) * absSpeed >> 6) - (this.sinHeading * this.speed >> 8) >> 9;
                        if (this.levelIndex > 5 && this.midlet.numberTable[this.levelIndex * 8 + 6] != -1) {
                            // 24 ticks is 2 seconds of penalty on the levels where this applies.
                            this.tick += 24;
                            this.timeLeft -= 24;
                        }
                    }
                }
                off += 6;
            }
        }

        int burstThreshold = this.carParams[2];
        // When both wheels 0 and 1 hit with a combined impulse above half the car's collision
        // scale, the car bounces. At speed 4000 the speed becomes -1000, and damage grows by 32
        // for a combined impulse of 256.
        if (this.collisionImpulses[0] != 0 && this.collisionImpulses[1] != 0 && (this.collisionImpulses[0] + this.collisionImpulses[1]) > (burstThreshold >> 1)) {
            this.speed = this.speed > 0 ? -this.speed >> 2 : this.speed - 128;
            collision = true;
            this.damage -= ((this.collisionImpulses[0] + this.collisionImpulses[1]) * this.speed) >> 13;
        } else if (this.collisionImpulses[2] != 0 && this.collisionImpulses[3] != 0 && (this.collisionImpulses[2] + this.collisionImpulses[3]) > (burstThreshold >> 1)) {
            this.speed = this.speed < 0 ? -this.speed >> 2 : this.speed + 128;
            collision = true;
            this.damage += ((this.collisionImpulses[2] + this.collisionImpulses[3]) * this.speed) >> 13;
        } else {
            // A single-wheel hit scrapes instead: it keeps 250/256 of the speed, twists the
            // heading away from that wheel, moves the car halfway back and adds damage scaled by
            // speed.
            for (int i = 0; i < 4; i++) {
                if (this.collisionImpulses[i] != 0) {
                    this.speed = this.speed * 250 >> 8;
                    this.heading += (1 + brakeSurface) * (i != 1 && i != 2 ? 1 : -1);
                    this.cosHeading = cosDeg(this.heading);
                    this.sinHeading = sinDeg(this.heading);
                    this.carX = (this.carX + prevCarX) >> 1;
                    this.carY = (this.carY + prevCarY) >> 1;
                    this.damage += ((this.speed > 0 ? this.speed : -this.speed) * this.collisionImpulses[i]) >> 18;
                }
            }
        }

        if (collision) {
            this.carX = prevCarX;
            this.carY = prevCarY;
        }

        if (!this.airborne) {
            int mask = 0;
            for (int i = 0; i < 4; i++) {
                // A grounded wheel within 128 of its ground follows it; a wheel more than 128
                // above its ground is flagged in the mask.
                if (this.wheelGroundHeights[i] < this.wheelCompression[i] + 128 && this.wheelGroundHeights[i] > this.wheelCompression[i] - 128) {
                    this.wheelCompression[i] = this.wheelGroundHeights[i];
                } else if (this.wheelCompression[i] > this.wheelGroundHeights[i]) {
                    mask |= 1 << i;
                }
            }

            // The car stays grounded unless both wheels of pair 0-1 or both of pair 2-3 hang.
            // Otherwise hanging wheels sink and low wheels rise by 64 per tick toward the average
            // height.
            if ((mask & 3) != 3 && (mask & 12) != 12) {
                int hang = this.wheelCompression[0] + this.wheelCompression[1] + this.wheelCompression[2] + this.wheelCompression[3] >> 2;
                for (int i = 0; i < 4; i++) {
                    if (this.wheelCompression[i] > this.wheelGroundHeights[i] && this.wheelCompression[i] > hang) {
                        this.wheelCompression[i] -= 64;
                    } else if (this.wheelCompression[i] < this.wheelGroundHeights[i] && this.wheelCompression[i] < hang) {
                        this.wheelCompression[i] += 64;
                    }
                }
            } else {
                this.airborne = true;
                // Launch speed grows with the height difference between pairs 0-1 and 2-3 and with
                // speed. Pair 0-1 at 512, pair 2-3 at 0, length 512 and speed 4096 give 20.
                this.airVelocity = (((this.wheelCompression[0] + this.wheelCompression[1] - this.wheelCompression[2] - this.wheelCompression[3]) << 8) / this.carParams[1]) * this.speed * 5 >> 19;
            }
        } else {
            for (int i = 0; i < 4; i++) {
                // In flight, wheels 0 and 1 fall 4 units per tick faster than wheels 2 and 3.
                this.wheelCompression[i] += this.airVelocity - (1 - (i >> 1) << 2);
            }

            int inAir = 0;
            for (int i = 0; i < 4; i++) {
                if (this.wheelCompression[i] < this.wheelGroundHeights[i]) {
                    inAir++;
                    if (this.wheelCompression[i] > this.wheelGroundHeights[i] - 128) {
                        this.wheelCompression[i] = this.wheelGroundHeights[i];
                    }
                }
            }

            // A total wheel height under 1024 means the car dropped into height code 0. It costs
            // 256 damage and plays sound 5 on each tick this holds.
            if (this.wheelCompression[0] + this.wheelCompression[1] + this.wheelCompression[2] + this.wheelCompression[3] < 1024) {
                this.damage += 256;
                this.playSound(5);
            } else if (inAir > 2) {
                if (this.airVelocity < 0) {
                    this.damage += (this.airVelocity * this.airVelocity * 6) >> 8;
                }
                this.airborne = false;
                this.airVelocity = 0;
            } else {
                this.airVelocity -= 2;
            }
        }

        int off = 0;
        for (int i = 0; i < this.entityCount; i++) {
            if (this.entities[off] >= 0 && this.entities[off] <= this.tick) {
                int type = this.entities[off + 2] >> 8;
                // An objective that becomes active on exactly this tick ends older active type-5
                // targets and item-holding type-3 zones (other than subtype 11) as failures. Their
                // items count as bad.
                if ((type == 5 || type == 3) && this.entities[off + 0] == this.tick && this.entities[off + 5] != 0) {
                    int other = 0;
                    int oi = 0;
                    while (other < this.entityCount) {
                        int otherType = this.entities[oi + 2] >> 8;
                        if ((otherType == 5 || otherType == 3 && this.entities[oi + 5] != 0 && this.entities[oi + 4] != 11) && this.entities[oi + 0] >= 0 && this.entities[oi + 0] < this.tick) {
                            this.completeEntity(other);
                            if (otherType == 3) {
                                this.collectedBad += this.entities[oi + 5];
                                this.entities[oi + 5] = 0;
                            }
                        }
                        other++;
                        oi += 11;
                    }
                }

                switch (type) {
                case 6:
                case 4: {
                    // A car that did not move cannot cross a line, and skipping also avoids a zero
                    // product that would count as a crossing.
                    if (this.carX == prevCarX && this.carY == prevCarY) {
                        break;
                    }
                    // Coordinates are cut by >> 4 to keep the cross products within int range. The
                    // car crosses when its old and new positions lie on opposite sides of the
                    // segment and are not both past the same end.
                    int ax = this.carX - this.entities[off + 4] >> 4;
                    int ay = this.carY - this.entities[off + 5] >> 4;
                    int bx = prevCarX - this.entities[off + 4] >> 4;
                    int by = prevCarY - this.entities[off + 5] >> 4;
                    int segX = this.entities[off + 6] - this.entities[off + 4] >> 4;
                    int segY = this.entities[off + 7] - this.entities[off + 5] >> 4;
                    int dot1 = ax * segY - ay * segX >> 8;
                    int dot2 = bx * segY - by * segX >> 8;
                    if (dot1 * dot2 <= 0) {
                        int dot3 = ax * segX + ay * segY;
                        int dot4 = bx * segX + by * segY;
                        int len = segX * segX + segY * segY;
                        if (!(dot3 < 0 && dot4 < 0) && !(dot3 > len && dot4 > len)) {
                            this.completeEntity(off / 11);
                            if (type == 6) {
                                this.timeLeft = this.entities[off + 8];
                                this.playSound(0);
                            }
                        }
                    }
                    break;
                }
                case 5: {
                    int dx = this.carX - this.entities[off + 4];
                    int dy = this.carY - this.entities[off + 5];
                    int r = this.entities[off + 6];
                    // Reached when the car is within the radius of the centre.
                    if (dx * dx + dy * dy <= r * r) {
                        this.completeEntity(off / 11);
                    }
                    break;
                }
                case 7: {
                    int vi = 6 * this.entities[off + 4];
                    int dur = this.entities[off + 7];
                    // The vehicle's speed moves linearly to the target. Its heading turns by the
                    // midpoint turn over the first half and reaches the total turn by the end.
                    // With 20 ticks, a midpoint of 30 and a total of 90, tick 5 is base + 15 and
                    // tick 15 is base + 60.
                    int elapsed = this.tick - this.entities[off + 0];
                    if (elapsed >= dur) {
                        // At the end the total turn is added to the base heading, so later scripts
                        // turn from the new direction.
                        this.vehicles[vi + 5] += this.entities[off + 6];
                        this.vehicles[vi + 3] = this.vehicles[vi + 5];
                        this.vehicles[vi + 4] = this.entities[off + 8];
                        this.completeEntity(off / 11);
                    } else {
                        int speedNow = this.vehicles[vi + 4] + (this.entities[off + 8] - this.vehicles[vi + 4]) * elapsed / dur;
                        if (elapsed < dur >> 1) {
                            this.vehicles[vi + 3] = this.vehicles[vi + 5] + this.entities[off + 5] * elapsed * 2 / dur;
                        } else {
                            this.vehicles[vi + 3] = this.vehicles[vi + 5] + this.entities[off + 5] + (this.entities[off + 6] - this.entities[off + 5]) * (2 * elapsed - dur) / dur;
                        }
                        this.vehicles[vi + 1] += cosDeg(this.vehicles[vi + 3]) * speedNow >> 16;
                        this.vehicles[vi + 2] -= sinDeg(this.vehicles[vi + 3]) * speedNow >> 16;
                    }
                    break;
                }
                case 3: {
                    // Outcomes: 2 is full success, 1 half, 0 failure, and -1 means no outcome yet.
                    int newState = -1;
                    switch (this.entities[off + 4]) {
                    case 11: {
                        boolean collect = false;
                        int vi = this.entities[off + 6];
                        int dx = this.carX - this.vehicles[vi * 6 + 1] >> 4;
                        int dy = this.carY - this.vehicles[vi * 6 + 2] >> 4;
                        // 20736 is 144 squared, which after the >> 4 is 2304 world units (9
                        // tiles). Going that far fails at once; otherwise the zone succeeds when
                        // its countdown runs out.
                        if (dx * dx + dy * dy >= 20736) {
                            this.entities[off + 7] = 0;
                            collect = true;
                        } else {
                            this.entities[off + 7]--;
                        }
                        if (this.entities[off + 7] <= 0) {
                            newState = collect ? 0 : 2;
                        }
                        break;
                    }
                    case 9: {
                        boolean allDestroyed = true;
                        for (int obstacleIdx = this.entities[off + 6]; obstacleIdx <= this.entities[off + 7]; obstacleIdx++) {
                            // Succeeds once every obstacle in the range has been hit.
                            allDestroyed &= this.obstacles[obstacleIdx * 6 + 3] != 0;
                        }
                        if (allDestroyed) {
                            newState = 2;
                        }
                        break;
                    }
                    default: {
                        // Whether the previous and current positions lie inside the zone
                        // rectangle; most subtypes judge the moment the car leaves.
                        int inBefore = prevCarX >= this.entities[off + 6] && prevCarX <= this.entities[off + 8]
                            && prevCarY >= this.entities[off + 7] && prevCarY <= this.entities[off + 9] ? 1 : 0;
                        int inNow = this.carX >= this.entities[off + 6] && this.carX <= this.entities[off + 8]
                            && this.carY >= this.entities[off + 7] && this.carY <= this.entities[off + 9] ? 1 : 0;

                        switch (this.entities[off + 4]) {
                        case 0:
                            if (inBefore != 0 && inNow == 0) {
                                // Subtype 0 succeeds when the car leaves with negative speed.
                                newState = this.speed < 0 ? 2 : 0;
                            }
                            break;
                        case 1:
                            if (inBefore != 0 && inNow == 0) {
                                // Subtypes 1-4 succeed when the car leaves with its heading in a
                                // given quarter: beyond ±135, within -135..-45, within -45..45, or
                                // within 45..135.
                                newState = this.heading < 135 && this.heading > -135 ? 0 : 2;
                            }
                            break;
                        case 2:
                            if (inBefore != 0 && inNow == 0) {
                                newState = this.heading >= -135 && this.heading <= -45 ? 2 : 0;
                            }
                            break;
                        case 3:
                            if (inBefore != 0 && inNow == 0) {
                                newState = this.heading >= -45 && this.heading <= 45 ? 2 : 0;
                            }
                            break;
                        case 4:
                            if (inBefore != 0 && inNow == 0) {
                                newState = this.heading >= 45 && this.heading <= 135 ? 2 : 0;
                            }
                            break;
                        case 5:
                            // Subtype 5 succeeds when the car is inside with a speed under 256 in
                            // magnitude, and fails if it leaves first.
                            if (inNow != 0 && this.speed < 256 && this.speed > -256) {
                                newState = 2;
                            } else if (inBefore != 0 && inNow == 0) {
                                newState = 0;
                            }
                            break;
                        case 6:
                            if (inBefore == 0 && inNow != 0) {
                                // Subtype 6 records the damage on entry and scores half on exit if
                                // the damage changed since then.
                                this.entities[off + 10] = this.damage;
                            } else if (inBefore != 0 && inNow == 0) {
                                newState = this.damage != this.entities[off + 10] ? 1 : 2;
                            }
                            break;
                        case 7:
                            // Subtype 7 counts down. At zero a car inside succeeds but is hit by a
                            // blast of radius one third of the zone's diagonal, taking up to 128
                            // damage and an upward kick of up to 48 near the centre. cx holds the
                            // y midpoint and cy the x midpoint, matched to carY and carX.
                            this.entities[off + 10]--;
                            if (this.entities[off + 10] <= 0) {
                                // A zone already emptied is marked -1 and completed without a
                                // score, so its blast animation can still play.
                                if (this.entities[off + 5] == 0) {
                                    this.entities[off + 5] = -1;
                                    this.completeEntity(off / 11);
                                } else if (inNow != 0) {
                                    newState = 2;
                                    int rr = ((this.entities[off + 9] - this.entities[off + 7]) * (this.entities[off + 9] - this.entities[off + 7]) + (this.entities[off + 8] - this.entities[off + 6]) * (this.entities[off + 8] - this.entities[off + 6])) / 9;
                                    int cx = this.entities[off + 7] + this.entities[off + 9] >> 1;
                                    int cy = this.entities[off + 6] + this.entities[off + 8] >> 1;
                                    int dist = (cy - this.carX) * (cy - this.carX) + (cx - this.carY) * (cx - this.carY);
                                    if (dist < rr) {
                                        this.damage += (rr - dist << 7) / rr;
                                        this.airVelocity += (rr - dist) * 48 / rr;
                                        this.airborne = true;
                                    }
                                } else {
                                    newState = 0;
                                }
                                this.playSound(1);
                            }
                            break;
                        case 8:
                            if (inBefore != 0 && inNow == 0) {
                                // headVec equals the cosine of heading minus the zone angle (times
                                // 1024 squared), so leaving within 90 degrees of the angle
                                // succeeds.
                                int headVec = sinDeg(this.entities[off + 10]) * this.sinHeading + cosDeg(this.entities[off + 10]) * this.cosHeading;
                                newState = headVec >= 0 ? 2 : 0;
                            }
                            break;
                        }
                        break;
                    }
                    }

                    if (newState != -1) {
                        this.completeEntity(off / 11);
                        // A zone's items split by outcome: 3 items at outcome 1 give 1 good and 2
                        // bad. The outcome then replaces the count, so the zone stops being drawn
                        // and scored.
                        this.collectedGood += this.entities[off + 5] * newState >> 1;
                        this.collectedBad += this.entities[off + 5] - (this.entities[off + 5] * newState >> 1);
                        this.entities[off + 5] = newState;
                        if (newState > 0 && this.entities[off + 5] > 0) {
                            this.playSound(3);
                        }
                    }
                    break;
                }
                }
            } else if (this.entities[off + 0] == -2 && this.entities[off + 2] >> 8 == 3 && this.entities[off + 4] == 7 && this.entities[off + 10] < 20) {
                // Advances the blast animation counter of a finished subtype-7 zone until it
                // reaches 20.
                this.entities[off + 10]++;
            }
            off += 11;
        }

        this.tick++;
        this.timeLeft--;
        this.updateCamera();
    }

    /**
     * Marks the entity finished at this tick, then schedules every entity whose trigger key equals
     * this one's type << 8 | id at this tick plus its delay. The branches act on each newly
     * scheduled entity, and the calls can nest, since ending an older objective may trigger more
     * entities.
     */
    public final void completeEntity(int idx) {
        int kindKey = this.entities[idx * 11 + 2] << 16;
        this.entities[idx * 11 + 0] = -2;
        this.entities[idx * 11 + 3] = this.tick;

        int off = 0;
        for (int i = 0; i < this.entityCount; i++) {
            if ((this.entities[off + 1] & 0xFFFF0000) == kindKey) {
                this.entities[off + 0] = this.tick + (this.entities[off + 1] & 0xFFFF);
                int type = this.entities[off + 2] >> 8;
                if (type == 5 || type == 6 || type == 4 || type == 3 && this.entities[off + 5] != 0) {
                    int other = 0;
                    int oi = 0;
                    while (other < this.entityCount) {
                        int otherType = this.entities[oi + 2] >> 8;
                        // A newly scheduled objective ends older active ones as failures: type-5
                        // targets only when the new one is type 5, and item-holding type-3 zones
                        // other than subtype 11 for any of the four objective types.
                        if ((otherType == 5 && type == 5 || otherType == 3 && this.entities[oi + 4] != 11 && this.entities[oi + 5] != 0) && this.entities[oi + 0] >= 0 && this.entities[oi + 0] < this.tick) {
                            this.completeEntity(other);
                            if (otherType == 3) {
                                this.collectedBad += this.entities[oi + 5];
                                this.entities[oi + 5] = 0;
                            }
                        }
                        other++;
                        oi += 11;
                    }
                } else if (type == 8) {
                    // Scheduling a type-8 entity ends the race.
                    this.finished = true;
                } else if (type == 11) {
                    int other = 0;
                    int oi = 0;
                    while (other < this.entityCount) {
                        // Scheduling a type-11 entity restores every entity's start-of-level
                        // schedule and counts a lap; the race ends once the lap count from the
                        // level table is reached.
                        if ((this.entities[oi + 1] & 0xFF000000) == 0) {
                            this.entities[oi + 0] = this.entities[oi + 1] & 0xFFFF;
                        } else {
                            this.entities[oi + 0] = -1;
                        }
                        other++;
                        oi += 11;
                    }
                    if (++this.lapIndex >= this.midlet.numberTable[this.levelIndex * 8 + 6]) {
                        this.finished = true;
                    } else {
                        this.buildLapText();
                    }
                }
            }
            off += 11;
        }
    }

    /**
     * Converts ticks to hundredths of a second at 12 ticks per second and writes "MM:SS:CC" when
     * the flag is set, or "SS:CC" otherwise. 750 ticks is 6250 hundredths, giving "01:02:50".
     * Negative input shows as zero.
     */
    public final void formatTime(int ticks, boolean hours) {
        this.timeLength = 0;
        if (ticks < 0) {
            ticks = 0;
        }
        int total = ticks * 100 / 12;
        if (hours) {
            int h = total / 6000;
            this.timeChars[this.timeLength++] = (char) (48 + h / 10);
            this.timeChars[this.timeLength++] = (char) (48 + h % 10);
            // Skips the pre-filled colon slot.
            this.timeLength++;
        }
        int s = (total / 100) % 60;
        this.timeChars[this.timeLength++] = (char) (48 + s / 10);
        this.timeChars[this.timeLength++] = (char) (48 + s % 10);
        this.timeLength++;
        int c = total % 100;
        this.timeChars[this.timeLength++] = (char) (48 + c / 10);
        this.timeChars[this.timeLength++] = (char) (48 + c % 10);
    }

    /**
     * Draws the timeChars produced by formatTime with 7-pixel cells cut from fontImage: the colon
     * at x 14 and digit d at 21 + 7d. Characters at positions 0, 3 and 6 get one extra pixel of
     * spacing.
     */
    public final void drawTime(Graphics g, int x, int y, int ticks, boolean hours) {
        this.formatTime(ticks, hours);
        for (int i = 0; i < this.timeLength; i++) {
            if (this.timeChars[i] == ':') {
                g.setClip(x, y, 7, 8);
                g.drawImage(this.fontImage, x - 14, y, Graphics.TOP | Graphics.LEFT);
                x += 7;
            } else {
                g.setClip(x, y, 7, 8);
                g.drawImage(this.fontImage, x - 14 - 7 - (this.timeChars[i] - 48) * 7, y, Graphics.TOP | Graphics.LEFT);
                x += 7 + (i % 3 == 0 ? 1 : 0);
            }
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Returns 1024 times the sine of deg: 0 gives 0 and 90 gives 1024. sinDeg returns the cosine,
     * and callers pair the two consistently. Any angle is first wrapped to -180..180.
     */
    public final int cosDeg(int deg) {
        while (deg > 180) {
            deg -= 360;
        }
        while (deg < -180) {
            deg += 360;
        }

        // Folding by symmetry keeps the series input within ±45 degrees, where four terms are
        // accurate.
        if (deg > 135) {
            return cosDeg(180 - deg);
        }
        if (deg > 45) {
            return sinDeg(deg - 90);
        }
        if (deg < -135) {
            return -cosDeg(deg + 180);
        }
        if (deg < -45) {
            return -sinDeg(deg + 90);
        }

        // fixed-point Taylor series, 1024 = 1.0
        int rad = (deg * 143) >> 3;
        // rad is the angle in radians times 1024 (143/8 is about 1024π/180); the terms are x³/6,
        // x⁵/120 and x⁷/5040 on that scale. For 30 degrees, rad is 536, term3 is 24, and the
        // result is 512.
        int term3 = (rad * rad >> 11) * rad / 3 >> 10;
        int term5 = (term3 * rad >> 12) * rad / 5 >> 10;
        return rad - term3 + term5 - ((term5 * rad / 6 >> 10) * rad / 7 >> 10);
    }

    /**
     * Returns 1024 times the cosine of deg: 0 gives 1024 and 60 gives 512, through cosDeg(30).
     */
    public final int sinDeg(int deg) {
        while (deg > 180) {
            deg -= 360;
        }
        while (deg < -180) {
            deg += 360;
        }

        if (deg > 135) {
            return -sinDeg(180 - deg);
        }
        if (deg > 45) {
            return cosDeg(90 - deg);
        }
        if (deg < -135) {
            return -sinDeg(deg + 180);
        }
        if (deg < -45) {
            return cosDeg(90 + deg);
        }

        // fixed-point Taylor series, 1024 = 1.0
        int rad = (deg * 143) >> 3;
        // The cosine series terms x²/2, x⁴/24 and x⁶/720, scaled like cosDeg's.
        int term2 = rad * rad >> 11;
        int term4 = (term2 * rad / 3 >> 10) * rad >> 12;
        return 1024 - term2 + term4 - ((term4 * rad / 5 >> 10) * rad / 6 >> 10);
    }

    /**
     * Keeps the generator's low 24 bits, so the value is non-negative, then takes it mod bound; a
     * bound of zero throws ArithmeticException.
     */
    public static int randomInt(int bound) {
        return (random.nextInt() & 0xffffff) % bound;
    }

    public final void paint(Graphics g) {
        this.midlet.paint(g);
    }

    /**
     * Copies latched presses into the midlet's keyPressed array, then repaints. A press and
     * release within one frame still reads true for one flush and false on the next; a key still
     * held stays true because keyHeld is false until release.
     */
    public final void flushKeys() {
        for (int i = 0; i < 19; i++) {
            if (this.keyPressedLatch[i]) {
                this.keyPressedLatch[i] = false;
                this.midlet.keyPressed[i] = true;
            } else if (this.keyHeld[i]) {
                this.midlet.keyPressed[i] = false;
            }
        }
        this.repaint();
    }

    /**
     * Maps digits to 0-9, pound to 10, star to 11, up/down/left/right to 12-15, fire to 16 and the
     * soft keys to 17 and 18. Any other key lands on 18, the slot updateGame uses to toggle pause.
     */
    public final void onKey(int keyCode, boolean pressed) {
        int index = -1;

        switch (keyCode) {
        case KEY_NUM0: index = 0; break;
        case KEY_NUM1: index = 1; break;
        case KEY_NUM2: index = 2; break;
        case KEY_NUM3: index = 3; break;
        case KEY_NUM4: index = 4; break;
        case KEY_NUM5: index = 5; break;
        case KEY_NUM6: index = 6; break;
        case KEY_NUM7: index = 7; break;
        case KEY_NUM8: index = 8; break;
        case KEY_NUM9: index = 9; break;
        case KEY_STAR: index = 11; break;
        case KEY_POUND: index = 10; break;
        case KEY_SOFTKEY2: index = 18; break;
        case KEY_SOFTKEY1: index = 17; break;
        default:
            int gameAction = this.getGameAction(keyCode);
            if (gameAction == UP) {
                index = 12;
            } else if (gameAction == LEFT) {
                index = 14;
            } else if (gameAction == RIGHT) {
                index = 15;
            } else if (gameAction == DOWN) {
                index = 13;
            } else {
                if (gameAction == FIRE) {
                    index = 16;
                } else {
                    index = 18;
                }
            }
            break;
        }

        if (index != -1) {
            // keyHeld records a release as true. The latch is set only on press and is cleared
            // only by flushKeys.
            this.keyHeld[index] = !pressed;
            if (pressed) {
                this.keyPressedLatch[index] = true;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        this.onKey(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        this.onKey(keyCode, false);
    }
}
