/*
 * Static helpers that a game screen calls to play and swap audio clips, load checksummed records
 * from the record store, position slots and cursors on a board, mark dirty screen areas, draw and
 * measure bitmap-font text, unpack pixel rows and advance a staged reader task. Audio flows
 * through a Cursor: playClip picks a track, and setSound swaps the clip stored in the shared
 * GameScreen.sounds vector and records its index in Sound.slot, which later calls use for lookup.
 * Much of the layout code compares against GameScreen.session.config, so initLevel must install a
 * Config there first. Text routines read glyph records of eight shorts per character from
 * Buffer.frames.
 */
package unnamed;

import com.samsung.util.AudioClip;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Static helpers for sound playback, record loading, slot and layout handling,
// text and sprite drawing, and task and level setup.
public final class Node extends Widget {

    /**
     * count2 is read by detachRack: a value of 2 limits the board search to the first child, any
     * other value lets it check two.
     */
    public int         level,state,count2;
    public boolean     glow,active;
    /**
     * state is read by selectLast, which subtracts 2 from it to pick a child board.
     */
    public int         index,state;

    /**
     * Board nodes hold seven slots; detachRack and showRackOnTray walk indices 0 to 6.
     */
    public Tile[] slots;
    public Node[] players;
    public Node parent, next;

    public short[][]   cells;
    public short[]     coords;
    public short[][]   offsets,crossChecks;

    public byte    mode;
    public byte[]      buffer,buffer2;
    public int         bitStep,offset,offset2,count,count2;

    /**
     * Plays a track by index through the cursor's channel, ignoring index -1. Indices 0, 2 and 9
     * obey the music setting and every other index obeys the effects setting, while forcePlay
     * overrides both. The clip is rebuilt through setSound only when the index differs from
     * Cursor.loaded, so repeating an index reuses the clip already stored in GameScreen.sounds.
     */
    public static final void playClip(final int effectIndex, final boolean forcePlay, final Cursor Cursor) {
        if (effectIndex == -1) return;

        boolean allowPlay = false;

        // Check restrictions
        boolean restricted1 = (effectIndex == 2 || effectIndex == 0 || effectIndex == 9);
        if (restricted1) {
            allowPlay = Cursor.settings.soundEnabled;
        } else {
            boolean restricted2 = !(effectIndex == 2 || effectIndex == 0 || effectIndex == 9);
            if (restricted2) {
                allowPlay = Cursor.settings.musicEnabled;
            }
        }

        if (forcePlay || allowPlay) {
            // requested is recorded before any device check, so it is kept even when sound is off
            // or the slot is empty.
            Cursor.requested = effectIndex;
            GameScreen.sharedRandom();

            // Load sound if changed
            if (effectIndex != Cursor.loaded) {
                setSound(Cursor.tracks[effectIndex], Cursor.channel);
                Cursor.loaded = effectIndex;
            }

            Cursor request2 = Cursor.channel;
            // A channel that is not paused restarts its clip from the start with stop then play; a
            // paused channel resumes where it stopped instead.
            if (!request2.paused) {
                // Play sound
                Cache device1 = cache();
                int deviceIndex = request2.sound.slot;
                // A looping channel yields -1, and the guard below then skips both stop and play;
                // a non-looping channel plays with arguments 1 and 5.
                int volume = request2.looping ? -1 : 1;

                // Nothing plays unless status reports sound on and GameScreen.isSlotUsed accepts
                // the slot index.
                if (device1.soundOn && GameScreen.isSlotUsed(deviceIndex)) {
                    AudioClip audio = (AudioClip) GameScreen.sounds.elementAt(deviceIndex);
                    if (audio != null) {
                        if (volume >= 0) {
                            audio.stop();
                            audio.play(volume, 5);
                        }
                    }
                }
            } else {
                // Resume sound if paused
                Cache device2 = cache();
                int deviceIndex = request2.sound.slot;

                if (device2.soundOn && GameScreen.isSlotUsed(deviceIndex)) {
                    AudioClip audio = (AudioClip) GameScreen.sounds.elementAt(deviceIndex);
                    if (audio != null) audio.resume();
                }

                // paused is cleared even when the resume call was skipped because sound was off or
                // the slot unused.
                request2.paused = false;
            }
        }
    }

    /**
     * Resets the content window after a change: clears the overlay's menu flag, selects the
     * header, snaps the window's first child to a multiple of 25 and scrolls the window to 0. In
     * mode 4 with nothing pending on the queue it also hides the panel's header child, lines the
     * indicator up with it and updates the scroll arrows, then lays out the root against the
     * current world node.
     */
    public static void refresh(GameScreen host) {
        GameScreen.setMenuFlag(false, host.config);
        GameScreen.setSelected((Anchor) host, (Bounds) host.header);
        Anchor header;
        Bounds bar, indicator;
        Anchor win = (Anchor) host.content;
        bar = (Anchor) GameScreen.entry(0, win);
        int a1 = GameScreen.absoluteY(bar) - GameScreen.absoluteY(win);
        // Integer division rounds the size difference down to a multiple of 25; for example a
        // difference of 137 gives 137 / 25 = 5, times 25 = 125.
        short b1 = (short)((a1 / 25) * 25);
        moveTo(bar.x, b1, bar);
        GameScreen.moveSelection(0, false, win);
        if (host.sceneId == 4 && GameScreen.pendingState(GameScreen.queue) == 0) {
            Anchor panel = (Anchor) host.content;
            // Children 5 and 6 of the panel are taken as header and indicator; the indicator keeps
            // its x but takes the header's y.
            header = (Anchor) panel.children[5];
            indicator = (Anchor) panel.children[6];
            GameScreen.setVisible(false, (Bounds) header);
            GameScreen.setActive(false, header);
            moveTo(indicator.x, header.y, indicator);
            refreshBorders(panel);
            // Panels with layout 2 update arrow activity through applyScroll; any other layout
            // marks the panel's on-screen area dirty through layoutChildren.
            if (panel.layout != 2) {
                layoutChildren(panel);
            } else {
                applyScroll(panel);
            }
        }
        GameScreen.layoutRoot(host.content, GameScreen.session.config);
    }

    /**
     * Prepares a stream for one record. Type 0 reads the whole named record and sets valid from
     * comparing crc32 over the data with readInt over the stream. Types 1 and 2 only allocate an
     * empty buffer. Any other type leaves data unset and valid unchanged.
     */
    public static void loadRecord(final Bytes recordName, final byte recordType, final int RecordData, final boolean droply, final BitStream stream) {
        stream.header = new byte[4];
        stream.type = recordType;
        stream.size = -1;
        stream.name = new Bytes(recordName);

        switch (stream.type) {
            case 0: {
                // size was just set to -1, so this block always runs: it opens the store, creating
                // it if absent, and reads the size of the record whose id is the next id minus 1.
                if (stream.size < 0) {
                    Bytes recordNamex = stream.name;
                    int size = 0;

                    try {
                        RecordStore rs = RecordStore.openRecordStore(toText(recordNamex), true);
                        // Record ids start at 1, so next id minus 1 is the highest id handed out;
                        // if that record does not exist the size call throws and size stays 0.
                        int count  = rs.getNextRecordID() - 1;
                        size = rs.getRecordSize(count);
                        rs.closeRecordStore();
                    } catch (RecordStoreException e) {
                        // Keep size = 0
                    }

                    stream.size = size;
                }

                stream.capacity = stream.size;
                stream.data = new byte[stream.capacity];

                // storeRecord replaces the array allocated just above, so capacity and size are reset
                // from its result; a null result makes the stream invalid.
                stream.data = storeRecord(stream.name, null, 0, false);

                int result;
                if (stream.data == null) {
                    result = -1;
                } else {
                    stream.capacity = stream.data.length;
                    stream.size = stream.capacity;
                    result = stream.capacity;
                    stream.length = result;
                    // Reading resumes after the 4-byte header.
                    stream.position = 4;
                }

                if (result == -1) {
                    stream.valid = false;
                } else {
                    // The stored checksum must match the one computed over the data
                    int dword1 = (int) crc32(stream.data, 4, stream.length - 4);
                    // position is moved to 0 only for the readInt call and then put back at 4, so
                    // callers continue after the header.
                    stream.position = 0;
                    int dword2 = readInt(stream);
                    stream.position = 4;

                    stream.valid = (dword1 == dword2);
                }
                break;
            }

            case 1:
            case 2: {
                // Other types only prepare an empty buffer after the 4-byte header
                stream.capacity = RecordData + 4;
                stream.data = new byte[stream.capacity];
                stream.size = 4;
                stream.position = 4;
                stream.length = 4;
                stream.valid = true;
                break;
            }
        }
    }

    /**
     * Shows both scroll arrows unless computeBounds reports zero on both axes for both the first
     * and last child against the viewport; with no children the arrows are hidden. A sprite
     * without a down arrow is skipped entirely, leaving its up arrow unchanged.
     */
    private static void refreshBorders(Anchor sprite) {
        if (sprite.downArrow != null) {
            int visibility = 0;

            if (sprite.childCount <= 0) {
                visibility = 0;
            } else {
                short[] bounds = new short[2];

                // First child
                computeBounds(bounds, sprite.children[0], false, sprite.viewport);
                int firstVisX = bounds[0] == 0 ? 1 : 0;
                int firstVisY = bounds[1] == 0 ? 1 : 0;

                // Last child
                computeBounds(bounds, sprite.children[sprite.childCount - 1], false, sprite.viewport);
                int lastVisX = bounds[0] == 0 ? 1 : 0;
                int lastVisY = bounds[1] == 0 ? 1 : 0;

                // A nonzero value on either axis of either end child is enough to show the arrows.
                visibility =
                        (firstVisX == 1 && firstVisY == 1 &&
                         lastVisX  == 1 && lastVisY  == 1) ? 0 : 1;
            }

            GameScreen.setVisible(visibility != 0, (Bounds) sprite.downArrow);
            GameScreen.setVisible(visibility != 0, (Bounds) sprite.upArrow);
        }
    }

    /**
     * Finds the first child board whose slot 0 has a parent, checking one board when the game's
     * count2 is 2 and two otherwise, then attaches its seven slots to the current world buffer and
     * clears their selection.
     */
    public static void detachRack(GameScreen host) {
        int activeIdx;
        for (activeIdx = 0; activeIdx < (2 == host.game.count2 ? 1 : 2); activeIdx++) {
            if (((host.game.players)[activeIdx].slots)[0].parent != null) break;
        }
        // No board found
        if (activeIdx >= (2 == host.game.count2 ? 1 : 2)) {
            // 2 serves as the no-board marker, which skips the attaching below.
            activeIdx = 2;
        }

        if (2 != activeIdx) {
            Tile[] slots  = ((host.game.players)[activeIdx].slots);
            for (int i = 0; i < 7; i++) {
                GameScreen.attachSlot(slots[i], GameScreen.session.config.timeline);
                GameScreen.setSelected((Anchor) null, (Bounds) slots[i]);
            }
        }
    }

    /**
     * Swaps the clip held for a cursor. The old sound's clip is stopped and its vector entry set
     * to null so the index can be reused; the new sound's data is wrapped in an AudioClip placed
     * in the first null entry or appended. The chosen index is written to packet.slot, and if
     * building the clip throws, the exception is swallowed and slot stays -1. Passing null only
     * releases the old clip.
     */
    private static void setSound(final Sound pckt, final Cursor Cursor) {
        if (Cursor.sound != null) {
            Sound old = Cursor.sound;
            cache();
            int device1 = old.slot;
            AudioClip audio = (AudioClip) GameScreen.sounds.elementAt(device1);
            if (audio != null) {
                audio.stop();
                GameScreen.sounds.setElementAt(null, device1);
            }
        }

        Cursor.sound = pckt;

        if (Cursor.sound != null) {
            Sound packet = Cursor.sound;
            byte[] buffer;
            cache();

            buffer = packet.data;
            // A format other than 1 maps to type 3 below; format 1 matches none of the checks and
            // leaves the type at -1.
            String MIME = packet.format != 1 ? "audio/midi" : "Undefined";

            int resultDevice = -1;

            try {
                int audioType = -1;

                if (MIME.equals("[MMF]")) {
                    audioType = 1;
                } else if (MIME.equals("audio/midi")) {
                    audioType = 3;
                } else if (MIME.equals("audio/mpeg")) {
                    audioType = 2;
                }

                AudioClip audio = new AudioClip(audioType, buffer, 0, buffer.length);

                // Reuse the first free slot, else append
                for (int i = 0; i < GameScreen.sounds.size(); i++) {
                    if (GameScreen.sounds.elementAt(i) == null) {
                        GameScreen.sounds.setElementAt(audio, i);
                        resultDevice = i;
                        break;
                    }
                }

                if (resultDevice == -1) {
                    GameScreen.sounds.addElement(audio);
                    resultDevice = GameScreen.sounds.size() - 1;
                }
            } catch (Exception e) {
            }

            packet.slot = resultDevice;
        }
    }

    /**
     * Sets the control flags to 32 and flags the last occupied slot of the board at index state
     * minus 2, counted by countTiles. For example state 3 picks board 1, and 4 pieces flag slot
     * 3. The board needs at least one piece, since a count of 0 gives index -1.
     */
    public static void selectLast(GameScreen host) {
        Node root = host.game;
        (host).control.flags = 32;
        int a1 = (root).state;
        a1 -= 2;
        a1 += 0;

        Node currentBoard = ((root).players)[a1];
        int tileCount = GameScreen.countTiles(currentBoard);
        tileCount--;

        Tile[] slots = (currentBoard).slots;
        Tile targetSlot = slots[tileCount];
        GameScreen.setVisible(true, (Bounds) targetSlot);
    }

    /**
     * Outside modes 0 to 3 it first makes sure the overlay cursor has a reader, loading entry 5
     * and releasing its task at 0. It then caches the frame's first three nodes as header and left
     * and right panes, plus each pane's first node as its item; an empty pane leaves its old item
     * field unchanged.
     */
    public static void initLayout(GameScreen host) {
        if (host.sceneId <0 || host.sceneId >3) {
            Cursor Cursor = host.config.sound;
            if ((Cursor).reader == null) {
                Cursor.reader = loadNode(5, false, (Cursor).settings);
                writeRange(Cursor.reader, 0, 2, 0, (Cursor));
            }
        }

        host.header = (Anchor) GameScreen.entry(0,host.frame);

        host.leftPane = (Anchor)GameScreen.entry(1,host.frame);

        host.rightPane = (Anchor)GameScreen.entry(2,host.frame);

        if (countNodes(host.leftPane) > 0) {
            host.leftItem = (Array) GameScreen.entry(0,host.leftPane);
        }
        if (countNodes(host.rightPane) > 0) {
            host.rightItem = (Array) GameScreen.entry(0,host.rightPane);
        }
    }

    /**
     * Adds a dirty rectangle for the widget's on-screen area. It sums every ancestor's position
     * minus its scroll into screen coordinates, returns early if any ancestor is hidden or the top
     * ancestor is not GameScreen.session.config, then clips the rectangle to the direct parent's
     * visible area.
     */
    public static final void layoutChildren(final Bounds v) {
        Palette s = GameScreen.painter;
        short r = v.x;
        short v1 = v.y;
        short s1 = v.width, u = v.height;
        Anchor b1 = v.parent;

        if (b1 != null) {
            Bounds cur = v;
            short offsetX = 0, offsetY = 0;
            // Sum the offsets of all visible parents up to the root
            while (b1 != null) {
                if (!(b1.visible)) return;
                offsetX = (short)(offsetX + b1.x - b1.scrollX);
                offsetY = (short)(offsetY + b1.y - b1.scrollY);
                cur = b1;
                b1 = b1.parent;
            }

            if (GameScreen.session.config != cur)
                return;

            short x = (short)(r + offsetX), y = (short)(v1 + offsetY);
            // Adding the parent's scroll back cancels the subtraction made for it, giving the
            // parent's own screen position.
            short ox1 = (short)(offsetX + (v.parent).scrollX), ox2 = (short)(offsetY + (v.parent).scrollY);
            int ox3 = ox1 + (v.parent).width;
            int ox4 = x + s1;
            int ox5 = ox2 + (v.parent).height;
            int ox6 = y + u;

            // Clip to the parent's area
            ox1 = (ox1 > x) ? ox1 : x;
            ox2 = (ox2 > y) ? ox2 : y;
            ox3 = (ox3 < ox4) ? ox3 : ox4;
            ox5 = (ox5 < ox6) ? ox5 : ox6;
            // Example: a widget at x 10 with width 50 in a parent at screen x 0 with width 40 and
            // no scroll clips to left 10, right min(40, 60) = 40, width 30. Width or height can
            // come out zero or negative and are passed on as they are.
            short w = (short)(ox3 - ox1), h = (short)(ox5 - ox2);

            insertRect(ox1, ox2, w, h, s);
        } else {
            // A root widget is marked only when it is the current world node, and without
            // clipping.
            if (v == GameScreen.session.config) {
                insertRect(r, v1, s1, u, s);
            }
        }
    }

    /**
     * Draws l bytes of t from index k with the group's glyph sheet. A negative l means up to
     * textLength the bytes, and l of 0 draws nothing. Bytes 10 and 13 and codes that lookupColor
     * maps to 0xff are skipped without moving x.
     */
    public static final void drawText(final Palette s, Bytes t, short x, short v, int k, int l, Codec group) {
        Codec fl = group.charMap;
        Buffer imgData = group.glyphs;
        if (0 == l) { return; }
        if (0 > l) { l = (textLength(t.bytes) - k); }
        int bias = 1; // set until the first glyph is drawn
        do {
            byte code = t.bytes[k++];
            if (code != 10 && code != 13) {
                int ch = GameScreen.lookupColor(code, fl);
                if (0xff != ch) {
                    short sx = x;
                    short[] imgData_D = imgData.frames;
                    int idxShift = ch << 3;

                    // Only the first glyph is shifted left by its offset so its ink starts exactly
                    // at x, since drawGlyph adds the offset back. With offset 2 and width 8 the
                    // first glyph draws at x0, the next at x0 + 10, the third at x0 + 20.
                    if (0 != bias) { sx = (short)(x - imgData_D[4 + idxShift]); }
                    drawGlyph(ch, s, sx, v, imgData_D[6 + idxShift], imgData_D[7 + idxShift], false, false, imgData);
                    x = (short)((sx + imgData_D[6 + idxShift]) + imgData_D[4 + idxShift]);
                    bias = 0;
                }
            }
        } while (0 != --l);
    }

    /**
     * Returns the summed getGlyphAdvance of length bytes from offset, where a negative length
     * means to the end via textLength. Trailing bytes that are -1, 10 or unmapped are trimmed first
     * and add nothing, so the last kept byte gets the end flag; an empty or fully trimmed range
     * returns 0.
     */
    public static final int measureText(final Bytes text, int offset, int length, boolean bold, Codec fontGroup) {
        Codec fl = fontGroup.charMap;
        Buffer imageData = fontGroup.glyphs;

        int totalWidth = 0;
        int remainingLength = length;
        int currentOffset = offset;
        int isFirstChar = 1; // true for first character

        if (length < 0) {
            int stringLength = textLength(text.bytes);
            remainingLength = stringLength - offset;
        }

        if (remainingLength > 0) {
            // Skip trailing characters that draw nothing
            while (remainingLength > 0) {
                byte ch = text.bytes[currentOffset + remainingLength - 1];

                // Skip -1, newline (10) or a character without a glyph
                if ((ch == -1 || ch == 10 || GameScreen.lookupColor(ch, fl) == 255)) {
                    remainingLength--;
                } else {
                    break;
                }
            }

            // Now process the valid characters
            int charIndex = currentOffset;
            boolean isEnd;
            while (remainingLength-- > 0) {
                byte ch = text.bytes[charIndex++];

                // remainingLength has already been decremented, so this is true exactly for the
                // last kept byte.
                isEnd = (remainingLength <= 0);

                // Call helper to get character width
                int charWidth = getGlyphAdvance(imageData, ch, isFirstChar != 0, isEnd, bold, fl);
                totalWidth += charWidth;

                isFirstChar = 0; // No longer first after processing first character
            }
        }

        return totalWidth;
    }

    /**
     * Draws the w by b source area at (s, u) of the image so its top-left lands at (x, v) plus the
     * painter's translation. Unless the painter is unclipped, the target is cut to the clip
     * rectangle and the source shifted by the amount cut. Example: a target at x 5 with the clip
     * starting at 8 moves the left edge to 8, and the image is drawn at 8 - (s + 3), keeping
     * source pixel s + 3 at screen x 8.
     */
    public static final void drawRegion(Buffer t, short x, short v, short s, short u, short w, short b, Palette s1) {
        short ox = (short)(x + s1.originX), oy = (short)(v + s1.originY);
        short ox2 = ox, oy2 = oy, s3 = w, u3 = b;

        // Intersect with the painter's clip unless it is unclipped
        if (!(s1.unclipped)) {
            short outer1 = s1.clipX, outer2 = s1.clipY;
            int outer5 = outer1 + s1.clipWidth;
            int right = ox + w;
            int outer6 = outer2 + s1.clipHeight;
            int bottom = oy + b;
            if (outer1 > ox) {
                ox2 = outer1;
            }
            if (outer2 > oy) {
                oy2 = outer2;
            }
            if (outer5 < right) {
                right = outer5;
            }
            if (outer6 < bottom) {
                bottom = outer6;
            }
            s3 = (short)(right - ox2);
            u3 = (short)(bottom - oy2);
        }

        if (s3 > 0 && u3 > 0) {
            Image image = t.image;

            ((Clip) s1).graphics.setClip(ox2, oy2, s3, u3);
            ((Clip) s1).graphics.drawImage(image, ox2 - (s + (ox2 - ox)), oy2 - (u + (oy2 - oy)), 20);
        }
    }

    /**
     * Advances a reader through its load stages on its source's stream. State 1 reads the part for
     * its entry and becomes 2 or 3 by hasPendingRead; state 3 skips a counted list of entries,
     * sizes values and refs from two more counts and moves to 4; state 4 reads values until loaded
     * reaches the count read in this call, drops refs and ends at 6. The stream is attached only
     * for the duration of the call.
     */
    public static final void resolveTask(Reader engine2) {
        Reader engine1 = engine2.archive;
        ensureOffsets(engine1);
        BitStream resetStr = engine1.stream;

        if (engine2.state == 1)
            GameScreen.readStreamPart(engine1.offsets[engine2.id], resetStr);

        // The current world node is marked changed on every call, whatever the reader's state.
        GameScreen.session.config.changed = true;

        engine2.stream = resetStr;

        if (engine2.state == 1)
            engine2.state = GameScreen.hasPendingRead(engine2) ? (byte)2 : (byte)3;

        int count = 0;

        if (engine2.state == 3) {
            int unk = GameScreen.readCount(engine2);
            for (int v1 = 0; v1 < unk; v1++)
                skipEntry(engine2);

            count = GameScreen.readCount(engine2);
            engine2.valueCount = count;
            engine2.values = new Object[count];

            unk = GameScreen.readCount(engine2);
            engine2.refCount = unk;
            engine2.refs = new Object[unk];

            engine2.nextRef = 0;
            engine2.loaded = 0;
            engine2.state = 4;
        }

        if (engine2.state == 4) {
            while (engine2.loaded < count) {
                engine2.values[engine2.loaded] = readValue((short)0, true, true, engine2);
                engine2.loaded++;
            }

            engine2.mark = 0;
            engine2.refs = null;

            engine2.state = 6;
        }

        engine2.stream = null;
    }

    /**
     * Moves the seven slots of board layoutIndex onto the tray and binds each to the current world
     * buffer, handling all unpinned slots before any pinned one.
     */
    public static void showRackOnTray(int layoutIndex, GameScreen host) {
        Tile[] targetSlot = null;
        int i = 0, len = 7;

        targetSlot = ((host.game.players)[layoutIndex].slots);

        // Unpinned slots first, then pinned ones
        for (i = 0; i < len; i++) {
            Tile slot = targetSlot[i];
            if (!(slot.pinned)) {
                GameScreen.linkNode(host.tray,slot);
                bindSlot(slot,GameScreen.session.config.timeline);
            }
        }

        for (i = 0; i < len; i++) {
            Tile slot = targetSlot[i];
            if ((slot.pinned)) {
                GameScreen.linkNode(host.tray,slot);
                bindSlot(slot,GameScreen.session.config.timeline);
            }
        }
    }

    /**
     * Returns a scroll origin that keeps the focused cell in view: its position, cell index times
     * 24 plus the cursor cell minus 1, less 78, clamped to 0..186 on each axis. With zoomed
     * off it returns (0, 0).
     */
    public static final short[] computeOffset(GameScreen host) {
        short[] retval = pair((short) 0, (short) 0);
        if (host.zoomed) {
            short[] cell = firstTwo(host.config.panel.focus.cell);
            short[] origin = firstTwo(GameScreen.cursorCell(host));

            int originX = origin[0] - 1;
            int originY = origin[1] - 1;
            int left = cell[0] * 24 + originX;
            int top = cell[1] * 24 + originY;
            left -= 78;
            top -= 78;

            // Keep the offset within 0..186 on both axes
            int clampedX = 0;
            if (left > 0) {
                clampedX = left;
            }
            if (clampedX >= 186) {
                clampedX = 186;
            }
            int clampedY = 0;
            if (top > 0) {
                clampedY = top;
            }
            if (clampedY >= 186) {
                clampedY = 186;
            }
            // Example: cell (5, 1) with cursor cell (11, 11) gives 5 * 24 + 10 - 78 = 52 and 1 *
            // 24 + 10 - 78 = -44, so the origin is (52, 0).
            GameScreen.copy(pair((short) clampedX, (short) clampedY), retval);
        }
        return retval;
    }

    /**
     * Activates the up arrow when the first child's bounds give a negative vertical value and the
     * down arrow when the last child's, computed with the flag true, give a positive one. With no
     * down arrow or no children both arrows are left as they are.
     */
    public static void applyScroll(Anchor miniWindow) {
        if (miniWindow.downArrow != null){
            if (miniWindow.childCount <= 0) return;
            short[] s = new short[2];
            computeBounds(s,miniWindow.children[0],false,miniWindow.viewport);
            boolean aboveThreshold = s[1]<0;
            GameScreen.setActive(aboveThreshold,miniWindow.upArrow);
            computeBounds(s, miniWindow.children[miniWindow.childCount - 1],true, miniWindow.viewport);
            aboveThreshold = s[1]>0;
            GameScreen.setActive(aboveThreshold,miniWindow.downArrow);
        }
    }

    /**
     * Maps a point to cell indices: subtracts the cursor cell minus 1, divides by the cell size
     * and clamps each index to 0..14. Example: px 100 with origin x 11 and cell width 24 gives
     * (100 - 10) / 24 = 3; points left of the origin clamp to 0.
     */
    public static short[] findCell(int px, int py, GameScreen host) {
        short[] re1 = null, size = null;
        int v1 = 0, v2 = 0;

        re1 = firstTwo(GameScreen.cursorCell(host));
        v1 = re1[0] - 1;
        px -= v1;

        v2 = re1[1] - 1;
        int ab3 = py - v2;

        size = firstTwo(GameScreen.cellSize(host));

        int quotient = px / size[0];
        int maxVal = 14;

        px = (quotient < maxVal) ? quotient : maxVal;

        quotient = ab3 / size[1];

        ab3 = (quotient < maxVal) ? quotient : maxVal;

        if (px < 0) px = 0;
        if (ab3 < 0) ab3 = 0;
        return pair((short)px,(short)ab3);
    }

    /**
     * Detaches reader nodeIndex from cfg. A reader still loading, in any state but 0 or 6, is
     * removed from the world's task list; a finished one at 6 drops its values; both end at 0. The
     * entry is cleared even for a reader already at 0, and a null entry does nothing.
     */
    public static void releaseTask(int nodeIndex, Config cfg) {
            Reader reader;
            if ((reader = cfg.readers[nodeIndex]) != null) {
                if (reader.state != 0) {
                    if (reader.state != 6) {
                        GameScreen.session.tasks.removeElement(reader);
                        reader.state = 0;
                    } else {
                        reader.values = null;
                        reader.state = 0;
                    }
                }

                cfg.readers[nodeIndex] = null;
            }
    }

    /**
     * Copies one row of length values from colors into bytes at offset. colors[0] is the row
     * count, colors[1] values per row, colors[2] bytes per value, and data starts at 6 plus the
     * row count.
     */
    public static void readPixels(int npixels, int bytes[], int offset, short[] colors) {
        short rows = colors[0];
        short size = colors[2];
        short length = colors[1];
        int base = 6 + rows;
        int row = npixels;
        // colors[5] set: out-of-range rows wrap around, else they are clamped
        if (npixels < 0) {
            if (colors[5] != 0) {
                row = rows - 1;
            } else {
                row = 0;
            }
        } else if (npixels >= rows) {
            if (colors[5] != 0) {
                row = 0;
            } else {
                row = rows - 1;
            }
        }
        int pos = row * size * length;
        if (size > 1) {
            pos = (pos >> 1) + base;
        }
        for (int i = 0; i < length; i++) {
            int value;
            // Size 4 joins two shorts into one int and size 2 takes one short. Any other size
            // takes a signed byte from the packed shorts, the high byte for even positions and the
            // low byte for odd ones.
            if (size == 4) {
                value = colors[pos++] << 16 | colors[pos] & 0xffff;
            } else if (size == 2) {
                value = colors[pos];
            } else {
                value = (byte) (colors[base + (pos >> 1)] >> ((~pos & 1) << 3));
            }
            pos++;
            bytes[i + offset] = value;
        }
    }

    /**
     * Makes config the current world node and its own owner, with 26 zeroed flags, step and tick
     * at 0, running set, a fresh buffer and bounds copied from the painter. It must run before
     * code that compares against GameScreen.session.config, such as layoutChildren.
     */
    public static void initLevel(Config config) {
        config.keyMap = new byte[26];
        config.step = 0;
        config.running = true;
        config.tick = 0;
        config.timeline = new Group();
        GameScreen.session.config = config;
        config.focusRoot = config;
        short[] vt = (GameScreen.painter).bounds;
        GameScreen.setRect(vt[0],vt[1],vt[2],vt[3],config);
        config.timeline.duration = 52937;
    }

    /**
     * Draws glyph k from its eight-short record at k * 8: source x, y, width and height, then draw
     * offsets at 4 and 5 and sizes at 6 and 7. With neither flag the source area is drawn once at
     * the offset position through drawRegion; with either flag tileRegion gets the offsets, record
     * sizes and the caller's u and b.
     */
    public static void drawGlyph(final int k, final Palette s, final short r, final short v, final short u, final short b, boolean drawscrew, boolean wasSwizzled, Buffer data) {
        int x = k << 3;
        short[] reg = data.frames;
        short gx = (short)(r + reg[x + 4]), gy = (short)(v + reg[x+5]);
        if (!(drawscrew) && !(wasSwizzled)) {
            drawRegion(data.source,gx,gy,reg[x+0],reg[x+1],
                    reg[x+2],reg[x+3],s);
        } else {
            short dx = (short)(gx - r), dy = (short)(gy - v);
            short gw = reg[x + 6], gh = reg[x + 7];
            short srcX = reg[x + 0], srcY = reg[x + 1];
            short srcW = reg[x + 2], srcH = reg[x + 3];
            tileRegion(data.source,gw,gh,dx,dy,srcX,srcY,
                    srcW,srcH,r,v,u,b,s);
        }
    }
}
