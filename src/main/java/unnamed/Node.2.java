/*
 * Node holds the state of several kinds of node in one class, and mode picks which fields are in
 * use: 6 is a searcher with a best-word buffer, 4 is a 15 by 15 board with a seven-slot rack, 3
 * links an owner, a nextState and one or two players, and 5 holds 27 counts. The word search in
 * extendForward walks a packed trie in bits2 through readBits. It follows letters already on the
 * board, tries rack tiles at empty cells, scores each finished word with scoreWord and scoreMove,
 * and keeps the best one in buffer2, bestScore, count and coords. save and load write and read
 * the same byte order, and mode 3 recurses into owner, then nextState, then the players. expand
 * fills board square types and nextState data from resource record 3.
 */
package unnamed;

/**
 * Shared node type; {@link #mode} selects which of the fields are in use.
 */

public final class Node extends Widget {
    /** Parent node */
    public Node parent2;
    /**
     * Read by readNibble and poolSize; expand fills its buffer2 and counts, and mode-3 save and
     * load visit it right after owner.
     */
    public Node nextState;
    /** Board node */
    public Node owner;
    /** Child nodes */
    public Node[] players;
    public Node link;

    /** Mode/type of this node */
    public byte mode;
    /** Active flag */
    public boolean active;
    public boolean active2;
    public int state;
    public int state2;
    /**
     * On a board, extendForward stores coords as (wordStart, line) when this is 0 and swapped
     * otherwise, and save calls advanceTurn when it is 1; resetSearch uses it as the upper bound
     * when drawing bitStep.
     */
    public int direction;
    public int kind;
    public int choice;
    /**
     * Written as a four-byte int in the default save layout; mode-3 load copies each child's value
     * into childScores, and bestChildIndex compares it.
     */
    public int score;
    /**
     * When 2, loops over players visit only players[0]; otherwise they visit two. resetSearch
     * also uses it as the lower bound when drawing bitStep.
     */
    public int count2;
    public int level;
    /**
     * On a dictionary node this is the bit width of each edge's target pointer, so an edge takes 5
     * + bitStep bits. On a searcher it caps the score a candidate may have.
     */
    public int bitStep;
    /**
     * Allocated with 8 entries in mode 6 so that any index from randomRange(0, 7) is in range;
     * mode-3 load writes child counts into its first one or two entries.
     */
    public int childScores[];
    /** Score of the best word found so far */
    public int bestScore;
    /** Rack bonus of the best word found so far */
    public int count;
    /**
     * Root trie node that isWordValid starts from.
     */
    public int offset;
    public int bits;
    /** Packed dictionary trie */
    public int[] bits2;
    public int phase;
    /**
     * Starts at -1 in mode 6; extendForward sets it to the direction of the best word, and mode-3
     * load uses it as an index into players.
     */
    public int selected;
    /**
     * Upper limit on countTiles of the board for a candidate to be kept; resetSearch draws it from
     * childScores.
     */
    public int bestChild;
    /** Position */
    public short[] coords;
    public short bounds[];
    public boolean dirty;
    /** Game board cells */
    public short cells[][];
    /** Cell attribute tables */
    public short[][] offsets;
    public short[][] crossChecks;
    /** Game rack tiles */
    public Tile slots[];
    /** Per-slot bytes stored with the rack */
    public byte[] buffer;
    /**
     * Mode 6 allocates 54 entries, but save, load and expand touch only the first 27.
     */
    public byte[] counts;
    /** Anchor letters */
    public byte anchorLetters[][];
    /**
     * initBoard sets every entry of both layers to 67108863, the value with the low 26 bits all
     * set.
     */
    public int masks[][][];
    /** Word buffer */
    public byte buffer2[];

    private Node(Node parent, int kind) {
        this.mode = (byte) kind;
        // Mode 6 is a searcher: buffers for the best word and child scores, with no selection,
        // state or level yet.
        if (6 == kind) {
            initSlots(parent, this);
            this.buffer2 = new byte[16];
            this.childScores = new int[8];
            this.counts = new byte[54];
            this.coords = pair((short) 0, (short) 0);
            this.selected = -1;
            this.state = -1;
            this.level = -1;
            this.state2 = 0;
            // Words in buffer2 end at the first space byte, so a leading space marks the best word
            // as empty.
            this.buffer2[0] = ' ';
        } else if (4 == kind) {
            // Game board node
            this.cells = new short[15][15];
            // The board node sets parent2 itself rather than calling initSlots.
            this.slots = new Tile[7];
            this.anchorLetters = new byte[8][16];
            this.coords = new short[8];
            this.offsets = GameScreen.newPairs(8);
            this.crossChecks = GameScreen.newPairs(8);

            this.masks = new int[2][15][15];
            this.parent2 = parent;
            this.direction = 0;

            this.bounds = pair(
                    (short) 7, (short) 7);
            // Every rack slot gets its own Tile bound to the shared config timeline before
            // initBoard writes the slot kinds.
            for (int i = 0; i < 7; i++) {
                this.slots[i] = new Tile(2);
                bindTile(this.slots[i], GameScreen.session.config.timeline);
            }

            // 32 (space) marks an empty cell; initBoard then recomputes each cell through
            // computeOffset.
            for (int row = 0; row < 15; row++) {
                for (int col = 0; col < 15; col++) {
                    this.cells[row][col] = 32;
                }
            }
            initBoard(this);
        } else {
            // Other modes allocate nothing here, so cells, slots and the trie stay null and each
            // method must only be called on the mode it expects.
            initSlots(parent, this);
        }
    }

    /**
     * Moves the tile at origin to position and shifts the tiles in between one step back toward
     * origin, repainting each changed slot. Example: origin 1 and position 4 move slots 2, 3 and 4
     * down to 1, 2 and 3, and the saved tile lands in 4.
     */
    private static void moveTile(int origin, int position, Node self) {
        // Kept aside because the shifting loop overwrites slots[origin] first.
        Tile tile = self.slots[origin];
        if (origin < position) {
            do {
                self.slots[origin] = self.slots[origin + 1];
                GameScreen.placeCell(origin, self.slots[origin]);
                origin++;
            } while (origin < position);
        } else if (origin > position) {
            do {
                self.slots[origin] = self.slots[origin - 1];
                GameScreen.placeCell(origin, self.slots[origin]);
                origin--;
            } while (origin > position);
        }
        self.slots[position] = tile;
        GameScreen.placeCell(position, self.slots[position]);
    }

    /**
     * Resets the searcher before a new search: empty best word, zero best score and bonus, and a
     * fresh random score cap and piece limit.
     */
    private static void resetSearch(Node self) {
        self.buffer2[0] = ' ';
        self.bestScore = 0;
        self.count = 0;
        self.offset = 0;
        self.state = 0;
        self.level = 0;
        self.state2 = 0;
        self.choice = 0;
        self.bitStep = GameScreen.randomRange(
                (short) self.count2, (short) self.direction);
        // childScores has 8 entries, so any index in 0..7 is valid.
        short rand = GameScreen.randomRange((short) 0, (short) 7);
        self.bestChild = self.childScores[rand];
    }

    /**
     * Swaps two rack slots and repaints both; swapping a slot with itself only repaints it.
     */
    private static void swapSlots(int pos1, int pos2, Node self) {
        Tile tile = self.slots[pos1];
        self.slots[pos1] = self.slots[pos2];
        self.slots[pos2] = tile;

        GameScreen.placeCell(pos1, self.slots[pos1]);
        GameScreen.placeCell(pos2, self.slots[pos2]);
    }

    /**
     * Deactivates the first active rack slot, if there is one.
     *
     * @param self Current state
     */
    public static final void recallTile(Node self) {
        int slot = countFree(self);
        if (slot != -1)
            GameScreen.setActive(false, self.slots[slot]);
    }

    /**
     * An edge stores 5 letter bits and then a bitStep-bit pointer, so the pointer of the edge at
     * index starts at index + 5.
     */
    private static int getCount(int index, Node self) {
        return readBits(self.bits2, index + 5, self.bitStep);
    }

    /**
     * Searches recursively for valid words using backtracking.
     */
    private static void extendForward(byte[] word, int nodeIndex, int pos, int line,
            boolean placed, int depth, boolean usedBlank, Node dictionary, Node game) {
        // Scans one line of the board cell by cell. word collects letters up to a space
        // terminator, and nodeIndex is the trie node reached so far. placed records whether any
        // rack tile is in the word yet, and usedBlank whether a blank has been spent.
        Node board = game.parent2.owner;

        // An occupied cell forces its letter, so only that trie edge is followed, and this call
        // never scores or tries rack tiles. A word can therefore only end at an empty cell or at
        // pos 15, past the last column.
        if (pos != 15 && !isEmptyCell(pos, line, board)) {
            // Follow the letter that already lies on the board
            byte letter = letterAt(pos, line, board);
            // The node's 5-bit edge count sits after its 1-bit end-of-word flag.
            int len = readBits(dictionary.bits2, nodeIndex + 1, 5);
            int nextIndex = childSpan(nodeIndex, len);

            for (int i = 0; i < len && nextIndex != -1; nextIndex += 5 + dictionary.bitStep, i++) {
                // Masking with 0x3f drops the 64 bit, which marks a blank, so a board blank
                // matches the plain letter edge.
                boolean match = (byte) ((byte) readBits(dictionary.bits2, nextIndex, 5) & 0x3f)
                        == (byte) (letter & 0x3f);
                if (match) {
                    break;
                }
                // After the last edge fails, -1 tells the code below that this path cannot
                // continue.
                if (i >= len - 1) {
                    nextIndex = -1;
                    break;
                }
            }
            if (-1 != nextIndex) {
                // Appends the letter, re-terminates, recurses one cell on, then truncates again so
                // the caller sees word unchanged.
                int end = indexOfSpace(word);
                word[end] = letter;
                word[end + 1] = 32;
                extendForward(word, GameScreen.cellAt(getCount(nextIndex, dictionary), dictionary),
                        pos + 1, line, placed, depth, usedBlank, dictionary, game);
                word[end] = 32;
            }
            return;
        }

        // The current word length, used below for the start cell and as the append point.
        int endIndex = indexOfSpace(word);

        // Only words that use at least one rack tile and end on a node whose flag bit is set are
        // scored.
        if (placed) {
            boolean valid = readBits(dictionary.bits2, nodeIndex, 1) >= 1;
            if (valid) {
                // Example: pos 9 with a four-letter word gives wordStart 5, the cells 5 to 8.
                int wordStart = pos - endIndex;
                Node board2 = game.parent2.owner;
                // Lays the word's new tiles into the board's rack slots, with 0 meaning along the
                // line; scoreMove then scores the board.
                scoreWord(word, endIndex, wordStart, line, 0, false, game);
                int scoreVal = scoreMove(board2);
                int groups[] = new int[7];
                countGroupSizes(groups, game);
                int cellsVal = 0;
                for (int i = 0; i < 7; i++) {
                    if (groups[i] != 0) {
                        cellsVal += tileWeight(i, groups[i], game);
                    }
                }
                // The summed group weights are halved to form the rack bonus.
                cellsVal /= 2;
                // A candidate replaces the best only if score plus bonus beats the stored total,
                // its score stays within the cap in bitStep, and the board's piece count stays
                // within bestChild.
                if (scoreVal + cellsVal > game.bestScore + game.count
                        && scoreVal <= game.bitStep) {
                    if (GameScreen.countTiles(board2) <= game.bestChild) {
                        byte[] buf = game.buffer2;
                        int k;
                        for (k = 0; k < 16 && 32 != word[k]; k++) {
                            buf[k] = word[k];
                        }
                        buf[k] = ' ';
                        game.bestScore = scoreVal;
                        game.count = cellsVal;
                        // The search works in line-local terms, and the board direction maps them
                        // back to column and row.
                        if (game.parent2.owner.direction == 0) {
                            game.selected = 0;
                            game.coords[0] = (short) wordStart;
                            game.coords[1] = (short) line;
                        } else {
                            game.selected = 1;
                            game.coords[0] = (short) line;
                            game.coords[1] = (short) wordStart;
                        }
                    }
                }
            }
        }

        // Otherwise it tries to extend into the empty cell at pos with a rack tile for each trie
        // edge.
        if (pos < 15) {
            int len = readBits(dictionary.bits2, nodeIndex + 1, 5);
            int nextIndex = childSpan(nodeIndex, len);

            for (int i = 0; i < len && nextIndex != -1; i++, nextIndex += 5 + dictionary.bitStep) {
                byte cand = (byte) readBits(dictionary.bits2, nextIndex, 5);
                byte literal = cand;
                // The letter needs a matching rack slot and must pass isAllowed for this cell.
                int slot = GameScreen.findSlot(cand, true, game);
                boolean ok = isAllowed(cand, pos, line, board) && -1 != slot;
                ok = ok && GameScreen.randomRange((short) 1, (short) 100) >= 0;
                if (ok) {
                    // A slot whose letter has the 64 bit set is a blank, and its letter is stored
                    // with the flag set.
                    boolean isBlank = (game.slots[slot].letter & 64) != 0;
                    if (isBlank) {
                        literal = withFlag(cand, true);
                    }
                    // A blank is tried only while usedBlank is false, so a candidate holds at most
                    // one blank.
                    if (!isBlank || !usedBlank && depth >= 0) {
                        removeTile(slot, game);
                        word[endIndex] = literal;
                        word[endIndex + 1] = 32;

                        int childIndex = GameScreen.cellAt(getCount(nextIndex, dictionary), dictionary);
                        extendForward(word, childIndex, pos + 1, line, true, depth + 1,
                                (isBlank || usedBlank), dictionary,
                                game);

                        // After the recursive call, the word is cut back and the slot's letter is
                        // set to the tried letter before the next edge.
                        word[endIndex] = 32;
                        game.slots[slot].letter = literal;
                    }
                }
                if (i >= len - 1)
                    break;
            }
        }
    }

    /**
     * Returns true when no tiles are counted as left.
     *
     * @param self Current state
     * @return True if game should end
     */
    public static final boolean isGameOver(Node self) {
        return GameScreen.poolSize(self) <= 0;
    }

    /**
     * Empties the board: every cell is recomputed from a space, both mask layers get all low 26
     * bits, the rack is emptied, anchors are reset and a move is recorded at (7, 7), the middle of
     * the 15 by 15 grid.
     */
    private static void initBoard(Node self) {
        for (int row = 0; row < 15; row++) {
            for (int col = 0; col < 15; col++) {
                self.cells[row][col] = GameScreen.computeOffset((byte) 32, row, col, self);
                for (int k = 0; k < 2; k++) {
                    self.masks[k][row][col] = 67108863;
                }
            }
        }
        for (int i = 0; i < 7; i++) {
            self.slots[i].letter = ' ';
        }
        resetAnchors(self);
        setCursor(7, 7, self);
    }

    /**
     * Puts the word's tiles for empty cells into the owner's rack slots, stepping along the line
     * when flags is 0 and across it otherwise. When flag is true, it finds the new tile with the
     * lowest readNibble value and marks that slot as a blank afterwards. Example: new letters
     * scoring 3, 1 and 4 give the blank to the 1. A letter that already has the 64 bit stops this
     * choice.
     */
    private static void scoreWord(byte word[], int len, int pos, int idx, int flags,
            boolean flag, Node node) {
        Node parent = node.parent2.owner;
        clearRack(false, parent);
        int dx = 0, dy = 0;
        if (flags == 0) {
            dx = 1;
        } else {
            dy = 1;
        }
        int blankIdx = -1;
        int minScore = 10000;
        for (int i = 0; i < len; i++, pos += dx, idx += dy) {
            if (isEmptyCell(pos, idx, parent)) {
                byte code = word[i];
                if (flag) {
                    if ((code & 64) != 0) {
                        flag = false;
                    } else {
                        int value = GameScreen.readNibble(code,
                                node.parent2.nextState);
                        if (value < minScore) {
                            blankIdx = tileCount(parent);
                            minScore = value;
                        }
                    }
                }
                // Cells already filled are skipped, so only new tiles take rack slots.
                placeTile(code, pos, idx, parent);
            }
        }
        // Still true only if no word letter had the blank bit; blankIdx stays -1 if no letter was
        // scored.
        if (flag) {
            parent.slots[blankIdx].letter = withFlag(
                    parent.slots[blankIdx].letter, true);
        }
    }

    /**
     * True when any cell beside (col, row), on one of four sides, is occupied; edges of the grid
     * are bounds-checked.
     */
    private static boolean hasChild(int col, int row, Node game) {
        return (col + 1 < 15 && !isEmptyCell(col + 1, row, game))
                || (col - 1 >= 0 && !isEmptyCell(col - 1, row, game))
                || (row + 1 < 15 && !isEmptyCell(col, row + 1, game))
                || (row - 1 >= 0 && !isEmptyCell(col, row - 1, game));
    }

    private static boolean isEmptyCell(int col, int row, Node game) {
        return letterAt(col, row, game) == 32;
    }

    /**
     * Returns the index of the first active slot in the rack.
     *
     * @param self Current state
     * @return Slot index, or -1
     */
    public static final int countFree(Node self) {
        int index = -1;
        for (int i = 0; i < 7; i++) {
            if (self.slots[i].active) {
                return i;
            }
        }
        return index;
    }

    private static boolean canPlayRack(Node self) {
        // Reports whether any of the first one or two players is empty, by the count2 rule.
        for (int i = 0; i < (2 == self.count2 ? 1 : 2); i++) {
            if (GameScreen.isEmpty(self.players[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads fields in exactly the order save writes them for the same mode, so both must change
     * together.
     */
    private static void load(BitStream recordStream, Node self) {
        switch (self.mode) {
            default: {
                self.score = readInt(recordStream);
                self.kind = readByte(recordStream);
                for (int i = 0; i < 7; i++) {
                    Tile t = self.slots[i];
                    t.letter = readByte(recordStream);
                    t.boardX = readByte(recordStream);
                    self.buffer[i] = readByte(recordStream);
                }
                self.phase = readByte(recordStream);
                self.bits = readByte(recordStream);
                return;
            }

            case 3: {
                self.bitStep = readByte(recordStream);
                self.level = readByte(recordStream);
                self.active = readByte(recordStream) != 0;
                initTree(self);
                self.dirty = readByte(recordStream) != 0;
                self.state = readByte(recordStream);
                self.selected = readByte(recordStream);
                self.direction = readByte(recordStream);
                self.bestChild = readByte(recordStream);
                load(recordStream, self.owner);
                load(recordStream, self.nextState);
                // Child counts are copied into childScores as each child is loaded.
                for (int i = 0; i < (2 == self.count2 ? 1 : 2); i++) {
                    Node child = self.players[i];
                    load(recordStream, child);
                    self.childScores[i] = child.score;
                }
                // State 4 restores an interrupted step on the selected child, so selected must be
                // a valid child index here.
                if (4 == self.state) {
                    Node child = self.players[self.selected];
                    int kind = child.kind;
                    if (7 == kind) {
                        changeState(7,
                                self.selected, self);
                    } else if ((6 == kind || 2 == kind || 3 == kind)
                            && !isComputer(child)) {
                        sendEvent(20, child);
                    }
                }
                return;
            }

            case 4: {
                for (int i = 0; i < 7; i++) {
                    self.slots[i].letter = readByte(recordStream);
                    if (self.slots[i].letter != 32) {
                        self.slots[i].boardX = readByte(recordStream);
                        self.slots[i].boardY = readByte(recordStream);
                    } else {
                        // save always writes three bytes per slot, so the two bytes of an empty
                        // slot are read and discarded to stay aligned.
                        readByte(recordStream);
                        readByte(recordStream);
                    }
                }
                for (int row = 0; row < 15; row++) {
                    for (int col = 0; col < 15; col++) {
                        self.cells[row][col] = GameScreen.computeOffset(readByte(recordStream), row, col, self);
                    }
                }
                return;
            }

            // Mode 5 stores exactly 27 count bytes.
            case 5: {
                for (int i = 0; i < 27; i++) {
                    self.counts[i] = readByte(recordStream);
                }
                return;
            }
        }
    }

    private static int bestChildIndex(Node self) {
        int best = 0;
        // Returns the index of the higher score among the first one or two players; on a tie, or
        // with one child, it returns 0.
        for (int i = 1; i < (2 == self.count2 ? 1 : 2); i++) {
            int score = self.players[i].score;
            if (score > self.players[best].score) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Fills the first slot whose letter is a space, with the second argument in boardX and the third
     * in boardY. With all seven slots filled, index reaches 7 and the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void placeTile(byte letter, int row, int col, Node self) {
        int index = 0;
        while (index < 7 && self.slots[index].letter != 32) {
            index++;
        }
        self.slots[index].letter = letter;
        self.slots[index].boardY = col;
        self.slots[index].boardX = row;
    }

    /**
     * Returns true if the slot at the given index contains a tile.
     *
     * @param index Slot index
     * @param self  Current state
     * @return True if occupied
     */
    public static final boolean isWordValidSlot(int index, Node self) {
        boolean valid = self.slots[index].letter != 32;
        return valid;
    }

    /**
     * True when the counts on nextState add up to at least 7.
     */
    private static boolean canSplit(Node self) {
        return GameScreen.poolSize(self.nextState) >= 7;
    }

    /**
     * Returns true if the first rack slot is empty.
     *
     * @param self Current state
     * @return True if empty
     */
    public static final boolean isCenterOccupied(Node self) {
        boolean flag = self.slots[0].letter != 32;
        return !flag;
    }

    /**
     * With clearTiles true, visible tiles are released before the slot is emptied; otherwise only
     * the letter is reset.
     */
    private static void clearRack(boolean clearTiles, Node self) {
        for (int i = 0; i < 7; i++) {
            if (clearTiles) {
                Tile t = self.slots[i];
                if (GameScreen.isVisible(t)) {
                    GameScreen.releaseTile(t);
                }
                t.letter = ' ';
            } else {
                self.slots[i].letter = ' ';
            }
        }
    }

    /**
     * Zeroes all eight coords, puts a space in the first byte of each anchor letter row, and
     * copies a fresh (-1, -1) pair into offsets[0] and crossChecks[0].
     */
    private static void resetAnchors(Node self) {
        for (int i = 0; i < 8; i++) {
            self.coords[i] = 0;
            self.anchorLetters[i][0] = ' ';

            short ch[] = self.offsets[0];
            GameScreen.copy(pair((short) -1, (short) -1), ch);
            ch = self.crossChecks[0];
            GameScreen.copy(pair((short) -1, (short) -1), ch);
        }
    }

    /**
     * Returns true if the state code is non-zero and below 9.
     *
     * @param self Current state
     * @return True if playable
     */
    public static final boolean isPlayable(Node self) {
        return self.state != 0 && self.state < 9 && 15 != self.state;
    }

    /**
     * Every value goes out one byte at a time through stream.data[0]; mode 3 writes owner, then
     * nextState, then its one or two players, which load reads back in the same order.
     */
    private static void save(BitStream stream, Node self) {
        switch (self.mode) {
            default: {
                writeInt(self.score,
                        stream);
                stream.data[0] = (byte) self.kind;
                GameScreen.writeBytes(stream.data, 1, stream);
                for (int i = 0; i < 7; i++) {
                    Tile t = self.slots[i];
                    stream.data[0] = t.letter;
                    GameScreen.writeBytes(stream.data, 1, stream);
                    stream.data[0] = (byte) t.boardX;
                    GameScreen.writeBytes(stream.data, 1, stream);
                    stream.data[0] = self.buffer[i];
                    GameScreen.writeBytes(stream.data, 1, stream);
                }
                stream.data[0] = (byte) self.phase;
                GameScreen.writeBytes(stream.data, 1, stream);
                stream.data[0] = (byte) self.bits;
                GameScreen.writeBytes(stream.data, 1, stream);
                return;
            }

            case 3: {
                stream.data[0] = (byte) self.bitStep;
                GameScreen.writeBytes(stream.data, 1, stream);
                stream.data[0] = (byte) self.level;
                GameScreen.writeBytes(stream.data, 1, stream);
                stream.data[0] = (byte) (self.active ? 1 : 0);
                GameScreen.writeBytes(stream.data, 1, stream);
                stream.data[0] = (byte) (self.dirty ? 1 : 0);
                GameScreen.writeBytes(stream.data, 1, stream);
                stream.data[0] = (byte) self.state;
                GameScreen.writeBytes(stream.data, 1, stream);
                stream.data[0] = (byte) self.selected;
                GameScreen.writeBytes(stream.data, 1, stream);
                stream.data[0] = (byte) self.direction;
                GameScreen.writeBytes(stream.data, 1, stream);
                stream.data[0] = (byte) self.bestChild;
                GameScreen.writeBytes(stream.data, 1, stream);
                save(stream, self.owner);
                save(stream, self.nextState);
                for (int i = 0; i < (2 == self.count2 ? 1 : 2); i++) {
                    save(stream, self.players[i]);
                }
                return;
            }

            case 4: {
                // Slots are flushed, and when direction is 1 the turn is advanced, before the rack
                // and grid are written.
                flushSlots(self);
                if (self.direction == 1) {
                    GameScreen.advanceTurn(self);
                }
                for (int i = 0; i < 7; i++) {
                    stream.data[0] = self.slots[i].letter;
                    GameScreen.writeBytes(stream.data, 1, stream);
                    stream.data[0] = (byte) self.slots[i].boardX;
                    GameScreen.writeBytes(stream.data, 1, stream);
                    stream.data[0] = (byte) self.slots[i].boardY;
                    GameScreen.writeBytes(stream.data, 1, stream);
                }
                // All 225 cells are written as letters; load turns each byte back into a cell
                // value with computeOffset.
                for (int row = 0; row < 15; row++) {
                    for (int col = 0; col < 15; col++) {
                        byte c = letterAt(row, col, self);
                        stream.data[0] = c;
                        GameScreen.writeBytes(stream.data, 1, stream);
                    }
                }
                return;
            }

            case 5: {
                for (int i = 0; i < 27; i++) {
                    stream.data[0] = self.counts[i];
                    GameScreen.writeBytes(stream.data, 1, stream);
                }
                return;
            }
        }
    }

    /**
     * Returns true when all 7 rack slots are filled.
     *
     * @param game Current state
     * @return True if rack is full
     */
    public static final boolean isFull(Node game) {
        return GameScreen.countTiles(game) == 7;
    }

    /**
     * Walks the trie from offset, one space-terminated letter at a time. A node is 1 end-of-word
     * bit, a 5-bit edge count, then edges of 5 letter bits and bitStep pointer bits. An empty word
     * checks only the root's flag bit.
     */
    private static boolean isWordValid(byte word[], Node self) {
        int pos = 0;
        int curNode = self.offset;
        while (word[pos] != 32) {
            // Masking with 63 drops the blank bit so blanks match plain letters.
            byte letter = (byte) (word[pos++] & 63);
            int index = GameScreen.cellAt(curNode, self);
            int childBits = readBits(self.bits2, index + 1, 5);
            index += 1 + 5;
            int nextNode;
            // Edges are scanned in order; a miss skips that edge's pointer, and running out of
            // edges leaves nextNode at -1 and the word is rejected.
            for (nextNode = -1; childBits > 0; childBits--) {
                int chr = readBits(self.bits2, index, 5);
                index += 5;
                if (chr == letter) {
                    nextNode = readBits(self.bits2, index, self.bitStep);
                    break;
                }
                index += self.bitStep;
            }
            if (-1 == nextNode) {
                return false;
            }
            curNode = nextNode;
        }
        // The word is valid only if its last node has the end-of-word bit set.
        int index = GameScreen.cellAt(curNode, self);
        int flags = readBits(self.bits2, index, 1);
        return flags >= 1;
    }

    /**
     * Loads the square types of the owner's board and the data of the next
     * state node from resource record 3.
     *
     * @param game Result receiver
     */
    public static final void expand(Node game) {
        Node self = game.owner;
        Reader r = loadNode(3, false, (Config) GameScreen.session.config);
        // Sections 5 to 8 each list cells of one square type. Adding 128 makes each byte 0..255,
        // and its high and low nibbles give row and column. Example: byte 0 gives 128, cell
        // [8][0].
        for (int i = 0; i < 4; i++) {
            byte[] data = (byte[]) GameScreen.entry(5 + i, r);
            int length = 0;
            if (data != null) {
                length = data.length;
            }
            for (int j = 0; j < length; j++) {
                int v = data[j] + 128;
                int x = (v >> 4) & 15;
                int y = v & 15;
                // Clears bits 7 to 9 (mask 896) and stores 1 + i there, leaving the other bits of
                // the cell as they were; a missing section is treated as empty.
                self.cells[x][y] = (short) (1 + i << 7 | self.cells[x][y]
                        & ~896);
            }
        }

        Node child = game.nextState;
        Reader r2 = loadNode(3, false, (Config) GameScreen.session.config);
        byte[] data = (byte[]) GameScreen.entry(1, r2);
        // The first 14 bytes of section 1 go into nextState's buffer2.
        for (int j = 0; j < 14; j++) {
            child.buffer2[j] = data[j];
        }
        data = (byte[]) GameScreen.entry(0, r2);
        // Counts are packed two per byte, high nibble first. Example: a byte that becomes 83
        // (0x53) after adding 128 gives 5 for the even index and 3 for the odd one.
        for (int j = 0; j < 27; j++) {
            int v = data[j / 2] + 128;
            if (j % 2 == 0)
                v >>= 4;
            child.counts[j] = (byte) (v & 15);
        }
    }
}
