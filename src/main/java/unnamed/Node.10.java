/*
 * Static helpers for a tile board game screen. They turn input opcodes into board moves and track
 * a held input state that repeats on a timer. They read and checksum chunked binary streams, lay
 * out and scroll widgets, animate rack tiles toward targets, and shut down the app. Most methods
 * read or change shared state reached through GameScreen.session.config or the GameScreen passed
 * in, so call order matters: pushState and popState pair up, and setKeyState feeds the timer that
 * advanceClock counts down.
 */
package unnamed;

import ca.jamdat.flight.J2MEApp;

import java.io.IOException;
import javax.microedition.midlet.MIDlet;

/**
 * Holds board data for the static helpers: the selected child, the rack in owner with its slots,
 * and per-child scores.
 */
public final class Node
        extends Widget {
    public short[][] cells;
    public boolean dirty;
    public byte[] buffer;
    public int count;
    public boolean active2;
    public int count2;
    public int kind;
    public int bestScore;
    public Node parent2;
    /**
     * Indexed by selected to find the child that runOpcode and selectAction act on.
     */
    public Node players[];
    public short[][] crossChecks;
    public int offset;
    public byte[] buffer2;
    public int score;
    public byte mode;
    /**
     * selectAction checks it for the values 1 to 4 to pick option 16 or 15.
     */
    public int bitStep;
    public int selected;
    public int state2;
    public short coords[];
    public short[][] offsets;
    /**
     * One running total per child, changed and redisplayed only through addToCounter.
     */
    public int[] childScores;
    /**
     * The rack whose slots hold the tiles that runOpcodeAlt and updateTracks walk.
     */
    public Node owner;
    public int level;
    public int state;
    public int phase;
    public Tile[] slots;

    /**
     * When wrap is set, both arrows are set active. Otherwise the first and last visible children
     * are found by scanning inward from both ends at once. downArrow is activated only if the
     * selected index is before the last visible child, and upArrow only if it is after the first.
     * Example: 5 children with 1 to 3 visible and selected 2 gives firstVisible 1 and lastVisible
     * 3, so both are activated.
     */
    public static final void updateSpan(Anchor anchor) {
        if (anchor.downArrow != null) {
            if (anchor.wrap) {
                GameScreen.setActive(true, anchor.downArrow);
                GameScreen.setActive(true, anchor.upArrow);
            } else {
                int current = anchor.selected;
                int lastIndex = anchor.childCount - 1;
                int firstVisible = -1;
                int lastVisible = -1;
                int i = 0;
                do {
                    if (i >= anchor.childCount) {
                        break;
                    }
                    // Only the first hit from the front counts; later visible children are
                    // ignored.
                    if (firstVisible == -1 && ((Anchor) anchor.children[i]).visible) {
                        firstVisible = i;
                    }
                    // Scans the mirror index, so one pass of at most childCount steps finds both
                    // ends.
                    if (lastVisible == -1 && ((Anchor) anchor.children[lastIndex - i]).visible) {
                        lastVisible = lastIndex - i;
                    }
                    // stop once both ends have been found
                    if ((firstVisible | lastVisible) != -1) {
                        break;
                    }
                    ++i;
                } while (true);
                // If no child is visible, both ends stay -1, so downArrow is never activated and
                // upArrow is activated for any non-negative index.
                GameScreen.setActive(current < lastVisible, anchor.downArrow);
                GameScreen.setActive(current > firstVisible, anchor.upArrow);
            }
        }
    }

    /**
     * Tile value 32 draws nothing. The low six bits select the part, and part 26 draws only the
     * background image. Bit 64 suppresses the second, palette-based layer.
     */
    public static void drawBoardTile(Palette painter, byte tile, short x, short y, boolean primary) {
        Config config = (Config) GameScreen.session.config;
        if (tile != 32) {
            GameScreen screen = (GameScreen) config.screen;
            Buffer image = primary ? screen.mainImage : screen.altImage;
            // The full background image is drawn first so the parts overlay it.
            drawRegion(image, x, y, (short) 0, (short) 0, image.width, image.height, painter);
            if ((byte) (tile & 63) != 26) {
                drawTileAt((byte) (tile & 63), painter, x, y, screen.layerA);
                int palette = GameScreen.readNibble(tile, config.game.nextState);
                boolean overlay = (tile & 64) != 0;
                if (!overlay) {
                    drawTileAt(palette, painter, x, y, screen.layerB);
                }
            }
        }
    }

    /**
     * Each axis moves step sixteenths of the way from from to to. Example: from 0, to 32, step 8
     * gives 0 + (256 >> 4) = 16, the midpoint, and step 16 lands exactly on to. The arithmetic
     * shift rounds negative deltas down, so delta -1 at step 8 yields -1.
     */
    public static short[] interpolate(short[] from, short[] to, int step) {
        // step is a 4-bit fixed-point fraction
        int x = from[0] + ((to[0] - from[0]) * step >> 4);
        int y = from[1] + ((to[1] - from[1]) * step >> 4);
        int z = from[2] + ((to[2] - from[2]) * step >> 4);
        short[] result = GameScreen.makeVector(x, y, z);
        return result;
    }

    /**
     * Maps an input code to board actions on the currently selected child; codes not listed do
     * nothing.
     */
    public static void runOpcode(byte code, GameScreen screen) {
        Node board = screen.game;
        Node current = board.players[board.selected];
        switch (code) {
            case 4: {
                // Codes 4 and 10 differ only in the second argument to applyAction, and each is
                // bracketed by moves 20 and 21 in that order.
                sendEvent(20, current);
                applyAction(7, 0, current);
                sendEvent(21, current);
                break;
            }
            case 8: {
                GameScreen model = screen.view;
                byte notReady = model.zoomed ? (byte) 0 : 1;
                applyMode(notReady != 0, screen);
                GameScreen.refreshAll(screen);
                break;
            }
            case 10: {
                sendEvent(20, current);
                applyAction(7, 1, current);
                sendEvent(21, current);
                break;
            }
            case 11: {
                GameScreen.endTurn(screen);
                break;
            }
            case 12: {
                GameScreen.undo(screen);
                break;
            }
            case 13: {
                // Codes 13 to 16 apply a move locally and then send the same move id, so local
                // state changes before the move is sent.
                sendEvent(11, current);
                handleAction(11, -666, screen);
                break;
            }
            case 14: {
                sendEvent(12, current);
                handleAction(12, -666, screen);
                break;
            }
            case 15: {
                sendEvent(9, current);
                handleAction(9, -666, screen);
                break;
            }
            case 16: {
                sendEvent(10, current);
                handleAction(10, -666, screen);
                break;
            }
        }
    }

    /**
     * Writes into out the x and y amounts needed to scroll container so bounds fits. The
     * bounds.parent chain must reach container or the loop runs off the list. A negative start
     * shifts back by the start; a positive end shifts by the end instead. Example: startX -5 and
     * endX 3 give -5 normally but 3 when allowOverflow is set.
     */
    private static void computeBounds(short[] out, Bounds bounds, boolean allowOverflow, Anchor container) {
        int shiftX = 0;
        int shiftY = 0;
        int sumX = 0;
        int sumY = 0;
        // Adds the size of every link between bounds and container so the offset is measured in
        // the container's frame.
        for (Anchor link = bounds.parent; link != container; link = link.parent) {
            sumX += link.x - link.scrollX;
            sumY += link.y - link.scrollY;
        }
        int startX = sumX + bounds.x - container.scrollX;
        int startY = sumY + bounds.y - container.scrollY;
        int endX = startX + bounds.width - container.width;
        int endY = startY + bounds.height - container.height;
        if (startX < 0) {
            shiftX = startX;
        }
        if ((allowOverflow || startX >= 0) && endX > 0) {
            shiftX = endX;
        }
        if (startY < 0) {
            shiftY = startY;
        }
        if ((allowOverflow || startY >= 0) && endY > 0) {
            shiftY = endY;
        }
        out[0] = (short) shiftX;
        out[1] = (short) shiftY;
    }

    /**
     * Code 8 matches runOpcode. Codes 13 and 14 step the letter on the first rack slot reported by
     * lastTileIndex backward or forward.
     */
    public static void runOpcodeAlt(byte code, GameScreen screen) {
        switch (code) {
            case 8: {
                GameScreen model = screen.view;
                byte notReady = model.zoomed ? (byte) 0 : 1;
                applyMode(notReady != 0, screen);
                GameScreen.refreshAll(screen);
                break;
            }
            case 13:
            case 14: {
                Node board = screen.game;
                Node rack = board.owner;
                int slot = lastTileIndex(rack);
                Tile tile = rack.slots[slot];
                byte flags = tile.letter;
                int delta = code == 13 ? -1 : 1;
                // cycle the letter in the low six bits through 26 values
                byte letter = (byte) (flags & 63);
                // Adding 26 keeps the dividend positive, so stepping back from 0 gives (0 + 26 -
                // 1) % 26 = 25, and forward from 25 wraps to 0.
                int next = (letter + 26 + delta) % 26;
                letter = (byte) ((byte) next & 63);
                // Masking with -64 keeps the top two flag bits while replacing the letter.
                tile.letter = (byte) (letter | tile.letter & -64);
                boolean visible = GameScreen.isVisible(tile);
                if (visible) {
                    resetTile(tile);
                }
            }
        }
    }

    /**
     * Leaves the zoomed mode first if it is on. It then picks an option: bitStep 3 or 4 gives 15, 1
     * or 2 gives 16, and a playable rack keeps 12. Otherwise it gives 14 when count2 is 2 and the
     * selected child is in phase 2, and 13 in every other case.
     */
    public static void selectAction(GameScreen screen) {
        Node board = screen.game;
        int step = board.bitStep;
        int option = 12;
        GameScreen model = screen.view;
        if (model.zoomed) {
            applyMode(false, screen);
            GameScreen.refreshAll(screen);
            screen.needsRepaint = false;
        }
        if (3 != step && 4 != step) {
            if (1 != step && 2 != step) {
                boolean playable = canPlayRack(screen.game);
                if (!playable) {
                    if (2 == board.count2) {
                        if (2 == board.players[board.selected].phase) {
                            option = 14;
                        } else {
                            option = 13;
                        }
                    } else {
                        option = 13;
                    }
                }
            } else {
                option = 16;
            }
        } else {
            option = 15;
        }
        showMessage(option, screen);
    }

    /**
     * Reads the fields in a fixed order per kind; the order must match how the data was written or
     * every later field shifts.
     */
    private static void readLayer(Reader source, Anchor anchor) {
        switch (anchor.kind) {
            case 0: {
                anchor.readFrom(source);
                anchor.child = (Bounds) readValue((short) -57, true, false, source);
                anchor.visible = GameScreen.readFlag(source);
                anchor.enabled = GameScreen.readFlag(source);
                anchor.wrap = GameScreen.readFlag(source);
                anchor.minX = readShortFrom(source);
                anchor.maxX = readShortFrom(source);
                break;
            }
            case 1: {
                GameScreen.readActor(source, anchor);
                int selection = GameScreen.readCount(source);
                anchor.skipDisabled = GameScreen.readFlag(source);
                anchor.wrap = GameScreen.readFlag(source);
                // A negative selection means none, so the current selection is left alone.
                if (selection >= 0) {
                    GameScreen.moveSelection(selection, false, anchor);
                }
                break;
            }
            case 2: {
                GameScreen.readActor(source, anchor);
                break;
            }
            default: {
                anchor.readFrom(source);
                break;
            }
        }
    }

    /**
     * Reads a big-endian 32-bit value. Streams whose version is not 1 are read straight from the
     * in-memory array and the position is advanced. Version 1 streams copy the bytes through
     * readFully into the first four bytes of data, overwriting them. Example: bytes 00 00 01 02
     * give 258; masking with 0xFF stops sign extension of bytes at or above 0x80.
     */
    public static int readInt(BitStream stream) {
        if (stream.version != 1) {
            byte[] bytes = stream.data;
            int pos = stream.position;
            int value = (bytes[pos] & 0xFF) << 24 | (bytes[pos + 1] & 0xFF) << 16
                    | (bytes[pos + 2] & 0xFF) << 8 | bytes[pos + 3] & 0xFF;
            stream.position += 4;
            return value;
        }
        byte[] bytes = stream.data;
        readFully(bytes, 0, 4, stream);
        return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
    }

    /**
     * A zero entry in keyMap means the state maps to itself, so newState must be a valid index into
     * keyMap.
     */
    public static final void setKeyState(byte newState, boolean release, Config config) {
        byte mapped;
        byte remapped = config.keyMap[newState];
        if (remapped != 0) {
            mapped = config.keyMap[newState];
        } else {
            mapped = newState;
        }
        byte current = config.heldKey;
        Bounds root = config.focusRoot;
        if (release) {
            // Releasing the held state clears it before the event fires, so handlers see no held
            // state.
            if (current == newState) {
                config.heldKey = 0;
                notifyChain(root, -122, mapped, root);
            } else {
                // Releasing a different state only matters when queued is set, in which case the
                // held one is released.
                if (current != 0 && config.queued) {
                    setKeyState(current, true, config);
                }
            }
        } else {
            // A press while another state is held releases that one first; unless queued is set,
            // the recursive call then finds no held state and takes the press path.
            if (current != 0) {
                setKeyState(current, true, config);
                if (!config.queued) {
                    setKeyState(newState, false, config);
                }
            } else {
                config.heldKey = newState;
                // The MAX_VALUE marker tells advanceClock to start the initial delay on its next
                // tick.
                config.keyTimer = Integer.MAX_VALUE;
                notifyChain(root, -121, mapped, root);
                // The repeat event fires at once only if the first event's handlers left root
                // unchanged.
                if (config.focusRoot == root) {
                    notifyChain(root, -120, mapped, root);
                }
            }
        }
    }

    /**
     * Drives key repeat for the held state. The first tick after a press sets the timer to -350,
     * and each later tick adds the elapsed time. Once it passes 150 the mapped state fires again
     * and the timer restarts at 0. Example: about 500 units pass before the first repeat, then
     * about 150 between repeats. Overshoot is discarded on each reset.
     */
    public static final void advanceClock(long now, Timer clock) {
        Config config = GameScreen.session.config;
        int time = (int) now;
        long delta = now - clock.lastTime;
        int elapsed = (int) delta;
        byte current = config.heldKey;
        int timer = config.keyTimer;
        if (current != 0) {
            if (timer == Integer.MAX_VALUE) {
                // initial delay before the held state starts repeating
                timer = -350;
            } else {
                timer += elapsed;
                if (timer > 150) {
                    Bounds target = config.focusRoot;
                    Bounds source = config.focusRoot;
                    byte mapped;
                    byte remapped = config.keyMap[current];
                    if (remapped != 0) {
                        mapped = config.keyMap[current];
                    } else {
                        mapped = current;
                    }
                    notifyChain(source, -120, mapped, target);
                    timer = 0;
                }
            }
        }
        config.keyTimer = timer;
        // The timeline advances every tick, whether or not a state is held.
        config.timeline.advance(time, elapsed);
        clock.lastTime = now;
        GameScreen.repaint = true;
    }

    /**
     * Only in zoomed mode: the marker is moved to the view's offset, and only when it differs from
     * where the marker already is.
     */
    private static void clampCursor(GameScreen screen) {
        if (screen.view.zoomed) {
            short[] target = firstTwo(computeOffset(screen.view));
            short top = screen.marker.scrollY;
            if (target[0] != screen.marker.scrollX || target[1] != top) {
                GameScreen.scrollTo((short) 0, (short) 0, screen.marker);
                GameScreen.scrollBy(target[0], target[1], screen.marker);
            }
        }
    }

    public static void initView(GameScreen screen) {
        // initLayout must run first because the entries below are read from the screen's resources
        // and config it prepares.
        initLayout(screen);
        screen.scoreLayers = (Bounds) GameScreen.entry(3, screen.resources);
        Reader layout = loadNode(17, true, screen.config);
        screen.boldFont = (Codec) GameScreen.entry(5, layout);
        screen.plainFont = (Codec) GameScreen.entry(6, layout);
    }

    public static final void placeMarker(Tile tile, GameScreen screen) {
        // The marker sits 8 to the right of and 20 below the tile point, and is moved only when it
        // is not already there.
        short[] tilePoint = firstTwo(pair(chainOffset(tile), GameScreen.absoluteY((Bounds) tile)));
        Bounds focus = screen.focus;
        short[] focusPoint = firstTwo(pair(focus.x, focus.y));
        short markerY = (short) (tilePoint[1] + 20);
        short markerX = (short) (tilePoint[0] + 8);
        if (markerX != focusPoint[0] || markerY != focusPoint[1]) {
            moveTo(markerX, markerY, screen.focus);
        }
    }

    /**
     * changeState gets move 8 when the game is dirty (started) and move 3 otherwise.
     */
    public static void toggleFlag(GameScreen screen) {
        Node board = screen.game;
        if (!board.dirty) {
            changeState(3, -666, board);
        } else {
            changeState(8, -666, board);
        }
    }

    /**
     * Undoes pushState. With transition 1 the remembered config.screen is notified with -117 and
     * this screen becomes current again. Otherwise the screen's previous field is the target, and
     * transition 2 unlinks that target. The target's parent link is captured before any change, and
     * only when this screen has none, so the screen can be relinked in its place. The held state
     * and transition are always cleared.
     */
    public static final void popState(GameScreen screen) {
        Config config = GameScreen.session.config;
        byte transition = config.transition;
        Bounds target = transition == 1 ? config.screen : screen.previous;
        GameScreen targetScreen = (GameScreen) target;
        Anchor link = null;
        if (target != null) {
            if (screen.parent == null) {
                link = target.parent;
            }
            if (transition == 1) {
                notifyChain(targetScreen, -117, -1, screen);
                config.screen = screen;
            } else if (transition == 2) {
                GameScreen.linkNode((Anchor) null, (Bounds) targetScreen);
            }
            if (link != null) {
                GameScreen.linkNode(link, (Bounds) screen);
            }
        }
        config.heldKey = 0;
        GameScreen.moveToEnd((Bounds) screen, GameScreen.session.config);
        config.transition = 0;
    }

    /**
     * Type 4 passes the first guard even when k is set and then sets h, after which every call
     * returns early. Type 2 sets k and zeroes o under the lock on l. Types 0 and 1 pass through
     * the extra checks on j, o, g_2 and m before pushEvent.
     */
    public static final void notifyApp(int event, int type, J2MEApp app) {
        if (app.k && type != 4) {
            return;
        }
        if (app.h) {
            return;
        }
        if (type == 2) {
            app.k = true;
            synchronized (app.l) {
                app.o = 0;
            }
        }
        if (type == 4) {
            app.h = true;
        }
        if (type == 0 || type == 1) {
            if (app.j) {
                return;
            }
            if (type == 0 && app.o >= 5) {
                return;
            }
            if (app.o == 6) {
                return;
            }
            if (app.g_2) {
                app.g_2 = false;
                if (type == 1 && app.m != 0) {
                    app.m = type;
                    return;
                }
            }
        }
        GameScreen.pushEvent(event, type, app);
    }

    /**
     * Copies length bytes into dest starting at offset, crossing chunk boundaries as needed, and
     * always returns length. Example: 10 bytes wanted with 4 left in the chunk gives 4 from this
     * chunk, then the next chunk is opened and 6 more are read.
     */
    private static int readFully(byte[] dest, int offset, int length, BitStream stream) {
        int remaining = length;
        int end = offset + length;
        do {
            int available = stream.limit - stream.filled;
            if (available <= 0) {
                // current chunk is used up, move on to the next one
                GameScreen.closeChunk(stream);
                stream.chunk++;
                GameScreen.openStream(stream.chunk, stream);
                available = stream.limit;
            }
            int count = available;
            // count never exceeds what is left to read, so the last pass stops exactly at the end.
            if (remaining < available) {
                count = remaining;
            }
            readLoop: {
                try {
                    int read = 0;
                    do {
                        // The write index end - remaining + read continues where the previous
                        // chunk or partial read stopped.
                        read += stream.input.read(dest, end - remaining + read, count - read);
                        if (read == count) {
                            break readLoop;
                        }
                    } while (read >= 0);
                    throw new IOException();
                } catch (IOException e) {
                    // read errors are ignored; the counters advance regardless
                }
            }
            stream.filled += count;
            remaining -= count;
        } while (remaining > 0);
        return length;
    }

    /**
     * Stores the scene values on the screen, then sizes the screen from the config's rectangle.
     */
    public static void setBounds(Config config, int sceneId, int frameId, GameScreen screen) {
        screen.config = config;
        screen.sceneId = sceneId;
        screen.frameId = frameId;
        short[] rect = makeQuad(config.x, config.y, config.width, config.height);
        GameScreen.setRect(rect[0], rect[1], rect[2], rect[3], screen);
    }

    /**
     * Version 1 streams read one byte through the input into data[0], opening the next chunk first
     * when the current one is used up; other versions index the in-memory array directly.
     */
    public static byte readByte(BitStream stream) {
        if (stream.version != 1) {
            return stream.data[stream.position++];
        }
        if (stream.filled >= stream.limit) {
            GameScreen.closeChunk(stream);
            stream.chunk++;
            GameScreen.openStream(stream.chunk, stream);
        }
        byte[] bytes = stream.data;
        readLoop: {
            try {
                int read;
                do {
                    read = stream.input.read(bytes, 0, 1);
                    if (read >= 1) {
                        break readLoop;
                    }
                } while (read >= 0);
                throw new IOException();
            } catch (IOException e) {
                // read errors are ignored; the counter advances regardless
            }
        }
        stream.filled++;
        return bytes[0];
    }

    /**
     * Order per tile: a moved tile is flushed, the view cell is updated, and then a visible tile
     * is settled, so the cell update sees the flushed position.
     */
    public static void updateTracks(GameScreen screen) {
        int pieces = GameScreen.countTiles(screen.game.owner);
        for (int i = 0; i < pieces; i++) {
            Tile tile = screen.game.owner.slots[i];
            if (isMoved(tile)) {
                GameScreen.flushTile(tile);
            }
            GameScreen.updateCell(screen.view, tile);
            if (GameScreen.isVisible(tile)) {
                GameScreen.settleTile(tile);
            }
        }
    }

    /**
     * Positions here are thousandths of a pixel, matching setPosition. Each axis gets a speed
     * whose sign points from the current target toward the new point; equal values count as
     * positive. The timers are reset before trackTo stores the new target.
     */
    public static void applyTrack(short[] target, Tile tile) {
        if (target[0] * 1000 < tile.posX) {
            tile.accX = -3460;
            tile.velX = 0;
        } else {
            tile.accX = 3460;
            tile.velX = 0;
        }
        if (target[1] * 1000 < tile.posY) {
            tile.accY = -394;
            tile.velY = 0;
        } else {
            tile.accY = 394;
            tile.velY = 0;
        }
        GameScreen.trackTo(target, tile);
    }

    /**
     * A null source makes the call a no-op. The range is from inclusive to to exclusive. If the
     * cursor's requested track is inside it, the cursor's channel is released and loaded is reset
     * to -1 before the tracks are cleared. Reader amount is then released through releaseTask.
     */
    public static void clearRange(Reader source, int from, int to, int amount, Cursor cursor) {
        if (source == null) {
            return;
        }
        if (cursor.requested >= from && cursor.requested < to) {
            GameScreen.stopSound(cursor.channel);
            setSound(null, cursor.channel);
            cursor.loaded = -1;
        }
        while (from < to) {
            cursor.tracks[from] = null;
            ++from;
        }
        releaseTask(amount, cursor.settings);
    }

    /**
     * Standard reflected CRC-32 with polynomial 0xEDB88320. The table is built on each call, the
     * register starts as all ones, and the result is complemented, giving an unsigned 32-bit value
     * in a long.
     */
    private static long crc32(byte[] bytes, int offset, int length) {
        long[] table = new long[256];
        for (int i = 0; i < 256; i++) {
            long value = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1L) != 0L) {
                    value = 0xEDB88320L ^ value >> 1;
                } else {
                    value >>= 1;
                }
            }
            table[i] = value;
        }
        long crc = 4294967295L;
        for (int i = offset; i < length + offset; i++) {
            // Masking with 0xFF uses only the low byte, so negative Java bytes index correctly.
            crc = table[(int) (crc ^ bytes[i]) & 0xFF] ^ crc >> 8;
        }
        return crc ^ 0xFFFFFFFFL;
    }

    /**
     * Moves the tile and stores the same point in thousandths as its target, so applyTrack
     * compares in one scale. Example: point (12, 5) gives targets 12000 and 5000.
     */
    public static final void setPosition(short[] point, Tile tile) {
        moveTo(point[0], point[1], (Bounds) tile);
        tile.posX = point[0] * 1000;
        tile.posY = point[1] * 1000;
    }

    public static final void shutdown(J2MEApp app) {
        app.d = true;
        Config config = GameScreen.rootConfig;
        // The scene is saved except at level 1.
        if (config.level != 1) {
            refreshScene(config);
        }
        System.gc();
        Cursor cursor = currentCursor();
        // The loop runs once and releases only items[0].
        for (int i = 0; i < 1; i++) {
            GameScreen.releaseItem(cursor.items[i]);
        }
        if (app.c) {
            try {
                ((MIDlet) app).platformRequest(app.a);
            } catch (Exception e) {
                // a failed platform request does not stop the exit
            }
        }
        ((MIDlet) app).notifyDestroyed();
    }

    /**
     * Balance decides which end advances: 0 or below fires -128 with 0 on first and moves first
     * on, and 0 or above defers last and moves last on, so balance 0 does both. The recursion ends
     * when the two meet. Deferred events fire with 1 while unwinding, so the ends are notified in
     * reverse order. Example: balance 1 advances only last and recurses with 0.
     */
    public static void relink(Bounds first, Bounds last, int balance) {
        if (first == last) {
            return;
        }
        int nextBalance = balance;
        Bounds pending = null;
        if (balance <= 0) {
            notifyChain(first, -128, 0, first);
            first = first.parent;
            nextBalance = balance + 1;
        }
        if (balance >= 0) {
            pending = last;
            last = last.parent;
            nextBalance--;
        }
        relink(first, last, nextBalance);
        if (pending != null) {
            notifyChain(pending, -128, 1, pending);
        }
    }

    /**
     * A tile counts as moved when its x or y differs from its stored target.
     */
    public static final boolean isMoved(Tile tile) {
        boolean moved = false;
        if (tile.x != tile.target[0] || tile.y != tile.target[1]) {
            moved = true;
        }
        return moved;
    }

    /**
     * Builds the lookup table once; a source that already has a stream is left alone.
     */
    public static final void ensureOffsets(Reader source) {
        if (source.stream != null) {
            return;
        }
        source.stream = new BitStream(source.name, 1);
        Reader reader = new Reader();
        reader.stream = source.stream;
        // The first two counts are read only to skip them.
        GameScreen.readCount(reader);
        GameScreen.readCount(reader);
        short entries = readShortFrom(reader);
        // The table has one more slot than entries, and that last slot is never written, so it
        // stays 0.
        source.offsets = new int[entries + 1];
        for (int i = 0; i < entries; i++) {
            int value = GameScreen.readCount(reader);
            source.offsets[i] = value;
        }
    }

    /**
     * Slot 0 is always written. Slot 1 + count2 is written only when count2 is not 3, state is not
     * 15 and the game is active2. Example: an active2 game of count2 2 also writes slot 3.
     */
    public static final void refreshScene(Config config) {
        saveSettings(0, config);
        Node node = config.game;
        int savable;
        if (3 != node.count2 && 15 != node.state) {
            savable = 1;
        } else {
            savable = 0;
        }
        if (savable != 0 && config.game.active2) {
            saveSettings(1 + (config.game.count2 - 0), config);
        }
    }

    /**
     * Repeated calls with the same value do nothing; only the switch into pause syncs the config.
     */
    public static final void setPaused(boolean paused, Config config) {
        if (config.paused == paused) return;
        config.paused = paused;
        if (paused) {
            syncConfig(config);
            if (config.level != 1) {
                GameScreen.sharedRandom();
            }
        }
    }

    private static void finishStream(BitStream stream) {
        if (stream.type != 0) {
            // the checksum covers everything after the 4-byte header it is written into
            int checksum = (int) crc32(stream.data, 4, stream.size - 4);
            stream.position = 0;
            writeInt(checksum, stream);
            storeRecord(stream.name, stream.data, stream.size, true);
        }
        // Both buffers are dropped whether or not the stream was compressed.
        stream.data = null;
        stream.name = null;
    }

    /**
     * Moves the container by the shift computeBounds finds, so bounds ends up inside it.
     */
    public static final void updateBounds(Bounds bounds, boolean allowOverflow, Anchor container) {
        short[] shift = new short[2];
        computeBounds(shift, bounds, allowOverflow, container);
        GameScreen.scrollBy(shift[0], shift[1], container);
    }

    /**
     * With mode -2 the current screen is remembered in previous before this one replaces it;
     * popState returns to it when transition is not 1.
     */
    public static void pushState(byte transition, GameScreen screen, int mode) {
        Config config = GameScreen.session.config;
        if (mode == -2) {
            screen.previous = config.screen;
            config.screen = screen;
        }
        config.transition = transition;
        GameScreen.moveToEnd((Bounds) config, GameScreen.session.config);
        notifyChain(config.screen, -118, mode, screen);
    }

    /**
     * Frame 0 of the layer shows the item and frame 1 hides it.
     */
    public static void setVisibleLayer(int index, boolean visible, GameScreen screen) {
        Anchor layer = (Anchor) GameScreen.entry(1, childAt(index, (Anchor) screen.scoreLayers));
        int frame;
        if (visible) {
            frame = 0;
        } else {
            frame = 1;
        }
        GameScreen.moveSelection(frame, false, layer);
    }

    public static void addToCounter(int index, int delta, GameScreen screen) {
        int[] scores = screen.game.childScores;
        // The new total is stored before it is shown, so setNumberText displays the updated value.
        int value = screen.game.childScores[index] + delta;
        scores[index] = value;
        setNumberText(index, value, screen);
    }

    /**
     * Only entries 4 and 5 of the fixed array change. Example: x = 3 gives 3 << 16 = 196608.
     */
    public static final void setOrigin(short x, short y, Cell entry) {
        int[] fixed = entry.fixed;
        int bx = x;
        int by = y;
        // stored as 16.16 fixed point
        int bxs = bx << 16;
        int bys = by << 16;
        fixed[4] = bxs;
        fixed[5] = bys;
    }

    /**
     * Makes one char per element of bytes, casting each element.
     */
    public static String toText(Bytes value) {
        char[] chars = new char[textLength(value.bytes)];
        for (int i = 0; i < textLength(value.bytes); i++) {
            chars[i] = (char) value.bytes[i];
        }
        return new String(chars);
    }
}
