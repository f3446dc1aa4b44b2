/*
 * Runs a word game on a 15 by 15 board. Each board cell packs a letter with a bonus type, each
 * rack is seven Tile slots, and the pool keeps per-letter counts in counts. changeState drives
 * play as a state machine: it sends events through sendEvent, and for a computer player sendEvent
 * leads on to resetSearch. scoreMove checks a move by transposing vertical moves, so only one direction
 * needs code, and fills the word and score slots. computeCrossChecks and updateCrossChecks keep
 * one bitmask per cell, recording which letters form a word with their neighbours. Rack loops stop
 * at the first empty slot, so racks must be compacted before they are counted or scanned.
 */
package unnamed;

// Shared state of the word game: the same class holds the game, each player's rack,
// the move being built and the tile pool. Empty cells and rack slots hold 32.
public final class Node extends Widget {
    /**
     * Indexed [x][y]; all board loops treat indices 0 to 14 as the board.
     */
    public short[][] cells;
    public boolean dirty;
    public byte[] buffer;
    public int count;
    public Node parent;
    public boolean active2;
    /**
     * The value 2 means single-player mode with one player, and any other value means two players;
     * the same test recurs wherever a player count is needed.
     */
    public int count2;
    public int kind;
    public int bestScore;
    public Node parent2;
    public Node[] players;
    public short[][] crossChecks;
    public int offset;
    public byte[] buffer2;
    public int score;
    public int[] bits2;
    /**
     * The value 6 marks a computer player, which sendEvent and processEvent drive automatically;
     * the value 4 marks a player whose events 9 to 12 only move the cursor.
     */
    public byte mode;
    /**
     * Goals 1 and 2 end the game at 75 or 150 points and goals 3 and 4 after 8 or 12 turns per
     * player; goal 0 turns on the rack penalty in final scoring.
     */
    public int bitStep;
    public int selected;
    public int state2;
    /**
     * Slot 0 holds the main word of a move and slots 1 to 7 the cross words, one at most per
     * placed tile.
     */
    public short[] coords;
    public short[][] offsets;
    public int[] childScores;
    public short[] bounds;
    public Node owner;
    public int level;
    /**
     * In the game node it counts finished turns, raised by event 4; isAllowed and scoreMove also
     * read it to pick a masks layer and the order of stored coordinates.
     */
    public int direction;
    public Node head;
    public int state;
    public int choice;
    public int phase;
    /**
     * drawTile reads it as one count per letter code 0 to 26, where 26 is the blank; tileWeight
     * reads it as two entries per letter.
     */
    public byte[] counts;
    /**
     * Seven rack slots; an empty slot has letter 32, and placed tiles carry their board x and y.
     */
    public Tile[] slots;
    /**
     * The number of turns in a row that scored nothing; six of them end the game.
     */
    public int bestChild;
    /**
     * Indexed [direction][x][y]; bit n is set when letter code n may be placed on that cell.
     */
    public int[][][] masks;
    public byte[][] anchorLetters;
    public int[] options;
    public Node nextState;

    // two table entries per letter; blanks (flag 0x40) use the entry of letter 26
    private static int tileWeight(int index, int count, Node node) {
        byte letter = node.slots[index].letter;
        int blank;
        if ((letter & 0x40) != 0) {
            blank = 1;
        } else {
            blank = 0;
        }
        byte code;
        if (blank != 0) {
            code = 26;
        } else {
            code = letter;
        }
        // The count is capped at column 2, so letter 3 with count 5 reads index 3*2 + 2 - 1 = 7,
        // and count 1 reads index 6.
        int base = code * 2;
        int column = 2;
        if (count < 2) {
            column = count;
        }
        return node.counts[base + column - 1];
    }

    /**
     * Counts tiles from slot 0 up to the first gap, so it gives the rack size only after
     * compactTiles has run; an empty slot 0 gives 0.
     */
    public static final int tileCount(Node node) {
        int count = 0;
        if (!isCenterOccupied(node)) {
            count = lastTileIndex(node) + 1;
        }
        return count;
    }

    // moves the rack's tiles forward so that no gap is left between them
    private static void compactTiles(Node node) {
        // Each gap takes the nearest occupied slot after it, so the order is kept: A _ B _ C
        // becomes A B _ _ C after swapping slots 1 and 2, then A B C _ _ after swapping slots 2
        // and 4.
        for (int i = 0; i < 7; i++) {
            int present;
            if (node.slots[i].letter != 32) {
                present = 1;
            } else {
                present = 0;
            }
            if (present == 0) {
                for (int j = i + 1; j < 7; j++) {
                    int other;
                    if (node.slots[j].letter != 32) {
                        other = 1;
                    } else {
                        other = 0;
                    }
                    if (other != 0) {
                        swapSlots(i, j, node);
                        break;
                    }
                }
            }
        }
    }

    // copies the board letters that follow (x, y) on its line into buffer
    private static void readSuffix(int x, int y, byte[] buffer, Node node) {
        // The whole buffer is reset to 32 first, so whatever follows the copied letters is 32
        // padding; a line has at most 14 following letters, which fits in 16 bytes.
        for (int i = 0; i < 16; i++) {
            buffer[i] = 32;
        }
        int length = 0;
        // Walks along the second index and stops at an empty cell or at the board edge.
        while (y + 1 < 15) {
            byte letter = letterAt(x, y + 1, node);
            if (letter == 32) {
                break;
            }
            buffer[length] = letter;
            y++;
            length++;
        }
        buffer[length + 1] = 32;
    }

    /**
     * Returns the slot just before the first empty slot among 1 to 6, or 6 for a full rack; with
     * slots 0 to 2 filled it returns 2. Slot 0 is never tested, which is why tileCount checks
     * isCenterOccupied first.
     */
    private static int lastTileIndex(Node node) {
        int i;
        for (i = 0; i < 6; i++) {
            int present;
            if (node.slots[i + 1].letter != 32) {
                present = 1;
            } else {
                present = 0;
            }
            if (present == 0) {
                break;
            }
        }
        return i;
    }

    /**
     * Ends the game when any one condition holds: the goal's score or turn limit, a single player
     * whose phase is 2, six passes in a row, canPlayRack, or Config cheats[4]. When the game ends,
     * Config cheats 0 to 4 are cleared so they don't carry over.
     */
    private static boolean isGameFinished(Node game) {
        boolean finished = false;
        int reached;
        switch (game.bitStep) {
            case 1:
            case 2:
                // Score goals are checked only once GameScreen.isRoundComplete holds; with two players
                // either player reaching the target ends the game, while in single-player mode
                // only player 0 is tested.
                if (GameScreen.isRoundComplete(game)) {
                    int target = 75;
                    if (2 == game.bitStep) {
                        target = 150;
                    }
                    int first;
                    if (game.players[0].score >= target) {
                        first = 1;
                    } else {
                        first = 0;
                    }
                    if (2 == game.count2) {
                        reached = first;
                        break;
                    }
                    if (first == 0 && game.players[1].score < target) {
                        reached = 0;
                        break;
                    }
                    reached = 1;
                    break;
                }
                reached = 0;
                break;
            case 3:
                {
                    int turns = game.direction;
                    int playerCount;
                    if (2 == game.count2) {
                        playerCount = 1;
                    } else {
                        playerCount = 2;
                    }
                    // game.direction rises once for every player's turn, so the limit scales with the
                    // player count: two players under goal 3 stop at 16 turns.
                    if (turns >= 8 * playerCount) {
                        reached = 1;
                        break;
                    }
                    reached = 0;
                    break;
                }
            case 4:
                {
                    int turns = game.direction;
                    int playerCount;
                    if (2 == game.count2) {
                        playerCount = 1;
                    } else {
                        playerCount = 2;
                    }
                    // Goal 4 works the same way with 12 turns per player, which makes 24 turns for
                    // two players.
                    if (turns >= 12 * playerCount) {
                        reached = 1;
                        break;
                    }
                    reached = 0;
                    break;
                }
            default:
                reached = 0;
                break;
        }
        if (reached != 0) {
            finished = true;
        }
        int single;
        if (2 == game.count2) {
            single = 1;
        } else {
            single = 0;
        }
        Node player = game.players[0];
        if (single != 0) {
            int done;
            if (player.phase == 2) {
                done = 1;
            } else {
                done = 0;
            }
            if (done != 0) {
                finished = true;
            }
        }
        // bestChild is reset by event 4 of changeState whenever a move scores, so it only counts
        // consecutive empty turns.
        if (game.bestChild >= 6) {
            finished = true;
        }
        if (canPlayRack(game)) {
            finished = true;
        }
        if (((Config) GameScreen.session.config).cheats[4]) {
            finished = true;
        }
        if (finished) {
            Config options = (Config) GameScreen.session.config;
            for (int i = 0; i < 5; i++) {
                options.cheats[i] = false;
            }
        }
        return finished;
    }

    /**
     * Every event reaches applyAction first. For a computer player, event 19, which changeState
     * event 6 sends when its turn starts, then runs resetSearch, shows the move on the current view and
     * answers with event 21. Event 21 comes back here with argument 0 and stops there, since it
     * isn't 19.
     */
    private static void processEvent(int event, int argument, Node node) {
        if (node.mode != 6) {
            applyAction(event, argument, node);
            return;
        }
        applyAction(event, argument, node);
        if (19 == event) {
            resetSearch(node);
            showMove(node, GameScreen.session.config.screen);
            sendEvent(21, node);
        }
    }

    public static final void refillRack(Node node) {
        Node pool = node.parent2.nextState;
        // Draws up to seven minus the rack count, but no more than the pool holds: with 3 tiles
        // counted and a pool size of 2, two tiles are drawn.
        int needed = 7 - GameScreen.countTiles(node);
        int available = GameScreen.poolSize(pool);
        for (int i = 0; i < needed && i < available; i++) {
            setSlotKind(drawTile(pool), node);
        }
    }

    /**
     * The target (x+dx, y+dy) qualifies only when it lies on the board, no tile of this rack
     * already sits on it, and the board cell is empty. The rack scan stops at the first empty
     * slot, so it relies on a compacted rack.
     */
    public static boolean canPlaceAt(int x, int y, int dx, int dy, Node node) {
        int targetX = x + dx;
        int targetY = y + dy;
        if (isOnBoard(targetX, targetY)) {
            byte letter = 32;
            for (int i = 0; i < 7; i++) {
                int present;
                if (node.slots[i].letter != 32) {
                    present = 1;
                } else {
                    present = 0;
                }
                if (present == 0) {
                    break;
                }
                if (node.slots[i].boardX == targetX && node.slots[i].boardY == targetY) {
                    letter = node.slots[i].letter;
                    break;
                }
            }
            if (letter == 32 && isEmptyCell(targetX, targetY, node)) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void loadDictionary(Reader storage, Node node) {
        // Reads record 0 into bits2, record 1 into options and record 2 into childScores,
        // then unpacks each field at the bit offset passed to readBits.
        Token settingsRecord = (Token) GameScreen.entry(0, storage);
        Token optionsRecord = (Token) GameScreen.entry(1, storage);
        Token scoresRecord = (Token) GameScreen.entry(2, storage);
        node.bits2 = settingsRecord.values;
        node.options = optionsRecord.values;
        node.childScores = scoresRecord.values;
        int length = readBits(node.bits2, 0, 20);
        // Each field follows the one before it, and the 20-bit length is followed by 2*length
        // bits. With length 3, bitStep is read at offset 26, state2 at 31 and offset at 31
        // + bitStep, both bitStep bits wide.
        int offset = 20 + length + length;
        node.bitStep = readBits(node.bits2, offset, 5);
        int[] settings = node.bits2;
        int optionOffset = offset + 5;
        node.state2 = readBits(settings, optionOffset, node.bitStep);
        node.offset = readBits(node.bits2, optionOffset + node.bitStep, node.bitStep);
        node.direction = readBits(node.options, 0, 5);
        node.count2 = readBits(node.options, 5, 10);
        node.state = 15;
        // choice gives the width of selected, so count ends up as 5 + choice, the
        // offset just past both fields.
        node.choice = readBits(node.childScores, 0, 5);
        node.selected = readBits(node.childScores, 5, node.choice);
        node.count = 5 + node.choice;
    }

    // tries every letter between prefix and suffix and records which ones form a word
    private static void computeCrossChecks(byte[] prefix, byte[] suffix, int x, int y, Node node) {
        byte[] word = new byte[16];
        byte[] head = new byte[16];
        for (int i = 0; i < 16; i++) {
            word[i] = 32;
        }
        for (int i = 0; i < 16; i++) {
            head[i] = 32;
        }
        // Each letter code from 0 to 25 is tried as prefix + letter + suffix, built by joining
        // into head and then word, and the outcome is stored with setMaskBit for this cell.
        for (int letter = 0; letter < 26; letter++) {
            byte code = (byte) letter;
            byte[] single = new byte[16];
            single[0] = 32;
            for (int i = 15; i > 0; i--) {
                single[i] = single[i - 1];
            }
            // single ends up as the letter followed by 32 at index 1.
            single[0] = code;
            GameScreen.join(prefix, single, head);
            GameScreen.join(head, suffix, word);
            setMaskBit(letter, isWordValid(word, node.parent2.head), x, y, node);
            // In level 2, a letter found in parent is also set, but a miss
            // there never clears the result from head, so the allowed letters are those of
            // either dictionary.
            if (node.parent2.level == 2) {
                boolean found = isWordValid(word, node.parent2.parent);
                if (found) {
                    setMaskBit(letter, found, x, y, node);
                }
            }
        }
    }

    private static void selectTile(int index, boolean selected, Node node) {
        GameScreen.setActive(selected, node.slots[index]);
    }

    public static final void clearSelections(Node node) {
        for (int i = 0; i < 7; i++) {
            if (isSelected(node.slots[i])) {
                GameScreen.clearSelection(node.slots[i]);
            }
        }
    }

    // player type 6 is the computer, 4 moves a cursor with events 9 to 12
    public static void sendEvent(int event, Node node) {
        // Computer players get argument 0 and other players get -666. Type 4 players never reach
        // processEvent: events 9 to 12 move their cursor up, down, left or right, and all other
        // events are dropped.
        byte type = node.mode;
        if (type != 6) {
            if (type != 4) {
                processEvent(event, -666, node);
                return;
            }
            switch (event) {
                case 9:
                    GameScreen.moveCursor(0, -1, node);
                    return;
                case 10:
                    GameScreen.moveCursor(0, 1, node);
                    return;
                case 11:
                    GameScreen.moveCursor(-1, 0, node);
                    return;
                case 12:
                    GameScreen.moveCursor(1, 0, node);
                    break;
                default:
                    break;
            }
            return;
        }
        processEvent(event, 0, node);
    }

    // upper bits of a cell hold its bonus type
    public static final int bonusAt(int x, int y, Node node) {
        // scoreMove treats 1 and 2 as double and triple letter, 3 and 4 as double and triple word,
        // and 0 as no bonus.
        return (short) (node.cells[x][y] >>> 7);
    }

    /**
     * The sum is the move's full score; changeState uses a positive sum to tell a scoring turn
     * from a pass.
     */
    private static int totalScore(Node node) {
        int total = 0;
        for (int i = 0; i < 8; i++) {
            total += node.coords[i];
        }
        return total;
    }

    /**
     * Picks a number, then subtracts each letter's count until the number is used up, so each
     * letter is drawn with a weight equal to its count. With counts 2 and 3 for codes 0 and 1 and
     * a pick of 4: 4-2=2, then 2-3=-1, so code 1 is drawn and its count drops to 2. Code 26 is the
     * blank and leaves the pool through withFlag(26, true).
     */
    private static byte drawTile(Node pool) {
        int pick = GameScreen.randomRange((short) 1, (short) GameScreen.poolSize(pool));
        int letter = 0;
        while (letter < 27 && pick > 0) {
            pick -= pool.counts[letter];
            if (pick > 0) {
                letter++;
            }
        }
        byte drawn = (byte) letter;
        pool.counts[drawn]--;
        byte code;
        if (drawn == 26) {
            code = withFlag((byte) 26, true);
        } else {
            code = drawn;
        }
        return (byte) code;
    }

    // scores the main word of the move and every cross word made by its tiles
    private static int scoreMove(Node node) {
        // Starts from resetAnchors and a count of 0. A vertical move is transposed here so that
        // the rest of the method only walks along x, and it is transposed back before returning.
        resetAnchors(node);
        node.count = 0;
        int vertical;
        if (chooseDirection(node) != 0) {
            vertical = 1;
        } else {
            vertical = 0;
        }
        int transposed = vertical;
        if (vertical != 0) {
            GameScreen.advanceTurn(node);
        }
        int start = 15;
        int row = node.slots[0].boardY;
        // The word starts at the leftmost placed tile, then moves further left over any letters
        // already on the board.
        for (int i = 0; i < 7; i++) {
            int present;
            if (node.slots[i].letter != 32) {
                present = 1;
            } else {
                present = 0;
            }
            if (present == 0) {
                break;
            }
            if (start > node.slots[i].boardX) {
                start = node.slots[i].boardX;
            }
        }
        for (; start > 0 && !isEmptyCell(start - 1, row, node); start--) {}
        int x = start;
        int y = node.slots[0].boardY;
        int crossIndex = 1;
        int wordMultiplier = 1;
        int tileIndex = 0;
        int cellMultiplier = 1;
        int crossTotal = 0;
        // A direction of 0 stores the start as (start, y); any other value stores the pair swapped, and
        // the word end below follows the same rule.
        if (node.direction == 0) {
            short[] point = node.offsets[0];
            GameScreen.copy(pair((short) start, (short) y), point);
        } else {
            short[] point = node.offsets[0];
            GameScreen.copy(pair((short) y, (short) start), point);
        }
        int length = 0;
        // An occupied cell adds its letter value with no bonus. An empty cell takes the next
        // placed tile, so placed tiles must sit left to right in rack order and fill every gap.
        // The walk ends at the first empty cell after the tiles run out, or at the board edge.
        for (; x < 15; x++) {
            int occupied;
            if (!isEmptyCell(x, y, node)) {
                occupied = 1;
            } else {
                occupied = 0;
            }
            int onBoard = occupied;
            if (occupied == 0) {
                if (tileIndex >= 7) {
                    break;
                }
                int present;
                if (node.slots[tileIndex].letter != 32) {
                    present = 1;
                } else {
                    present = 0;
                }
                if (present == 0) {
                    break;
                }
            }
            if (onBoard != 0) {
                node.anchorLetters[0][length] = letterAt(x, y, node);
                node.coords[0] = (short) (node.coords[0] + GameScreen.readNibble(node.anchorLetters[0][length], node.parent2.nextState));
            } else {
                int bonus = bonusAt(x, y, node);
                node.anchorLetters[0][length] = node.slots[tileIndex].letter;
                int letterMultiplier = 1;
                cellMultiplier = 1;
                // Bonuses count only under newly placed tiles. Letter bonuses scale that one tile,
                // while word bonuses feed wordMultiplier: tiles worth 3 on bonus 1 and 1 on bonus
                // 3, beside a board letter worth 1, give (6 + 1 + 1) * 2 = 16.
                if (bonus != 0) {
                    if (bonus == 1) {
                        letterMultiplier = 2;
                    } else if (bonus == 2) {
                        letterMultiplier = 3;
                    } else if (bonus == 3) {
                        cellMultiplier = 2;
                    } else if (bonus == 4) {
                        cellMultiplier = 3;
                    }
                }
                node.coords[0] = (short) (node.coords[0] + GameScreen.readNibble(node.slots[tileIndex].letter, node.parent2.nextState) * letterMultiplier);
                // A new tile with a board letter above or below it forms a cross word;
                // extendLine scores it into the next coords slot, and that score joins
                // crossTotal.
                if (y + 1 < 15 && !isEmptyCell(x, y + 1, node) || y - 1 >= 0 && !isEmptyCell(x, y - 1, node)) {
                    extendLine(x, y, crossIndex, letterMultiplier, cellMultiplier, tileIndex, node);
                    crossTotal += node.coords[crossIndex];
                    crossIndex++;
                }
                tileIndex++;
            }
            wordMultiplier *= cellMultiplier;
            cellMultiplier = 1;
            length++;
        }
        if (node.direction == 0) {
            short[] point = node.crossChecks[0];
            GameScreen.copy(pair((short) (x - 1), (short) y), point);
        } else {
            short[] point = node.crossChecks[0];
            GameScreen.copy(pair((short) y, (short) (x - 1)), point);
        }
        node.coords[0] = (short) (node.coords[0] * wordMultiplier);
        // bonus for using all seven tiles
        if (tileIndex == 7) {
            node.coords[0] += 50;
        }
        // Callers read count and the returned sum of main and cross words; anchorLetters[0] is ended
        // with 32.
        node.count = tileIndex;
        int total = crossTotal + node.coords[0];
        node.anchorLetters[0][length] = 32;
        if (transposed != 0) {
            GameScreen.advanceTurn(node);
        }
        return total;
    }

    /**
     * Computes (player + 1) modulo the player count: with two players, 1 goes to 0, and in
     * single-player mode the result is always 0.
     */
    public static final int nextPlayer(int player, Node game) {
        int next = player + 1;
        int playerCount;
        if (2 == game.count2) {
            playerCount = 1;
        } else {
            playerCount = 2;
        }
        return next % playerCount;
    }

    public static boolean isComputer(Node player) {
        if (player.mode != 6) {
            return false;
        }
        return true;
    }

    private static void showTiles(boolean visible, Node node) {
        for (int i = 0; i < 7; i++) {
            if (node.slots[i].letter != 32) {
                GameScreen.setVisible(visible, (Anchor) node.slots[i]);
            }
        }
    }

    // puts the tiles of the current move back into the rack
    public static final void takeBackMove(Node node) {
        Node move = node.parent2.owner;
        int count = tileCount(move);
        for (int i = 0; i < count; i++) {
            GameScreen.releaseTile(move.slots[i]);
        }
        // first is the rack count before the played letters return. After compacting, each played
        // letter is written to the next free slot and its move slot is emptied; then only the
        // refilled slots, from first to last, are released.
        int first = GameScreen.countTiles(node);
        Node played = node.parent2.owner;
        compactTiles(node);
        int slot = GameScreen.countTiles(node);
        int playedCount = tileCount(played);
        int i = 0;
        while (i < playedCount) {
            Tile tile = played.slots[i];
            byte letter = tile.letter;
            int blank;
            if ((letter & 0x40) != 0) {
                blank = 1;
            } else {
                blank = 0;
            }
            // A tile with the blank flag comes back as withFlag(26, true) rather than as its
            // flagged letter.
            if (blank != 0) {
                letter = withFlag((byte) 26, true);
            }
            node.slots[slot].letter = letter;
            tile.letter = 32;
            i++;
            slot++;
        }
        int last = GameScreen.countTiles(node);
        for (; first < last; first++) {
            GameScreen.releaseTile(node.slots[first]);
        }
    }

    // lower seven bits of a cell hold its letter
    public static final byte letterAt(int x, int y, Node node) {
        // The blank flag 0x40 lies within these seven bits, so a blank on the board is returned
        // still flagged.
        return (byte) (node.cells[x][y] & 0x7f);
    }

    public static final void removeTile(int index, Node node) {
        node.slots[index].letter = 32;
        selectTile(index, false, node);
    }

    public static final boolean isAllowed(byte letter, int x, int y, Node node) {
        // letter & 0x3f drops the blank flag, then bit n of the cell's mask is tested: letter code
        // 2 tests mask 4.
        if ((1 << (byte) (letter & 0x3f) & node.masks[node.direction][x][y]) >= 1) {
            return true;
        }
        return false;
    }

    /**
     * Each event number sets game.state and takes one step. Event 4 closes a turn, 5 either ends
     * the game through 11 or moves to the next player, 6 opens the current player's turn with
     * event 19, 11 settles final scores, and 13 and 14 lead to the result.
     */
    public static final void changeState(int event, int player, Node game) {
        switch (event) {
            case 0:
                for (int i = 0; i < 2; i++) {
                    game.players[i] = null;
                }
                game.state = 15;
                initTree(game);
                return;
            case 1:
                {
                    game.state = 1;
                    int playerCount;
                    if (2 == game.count2) {
                        playerCount = 1;
                    } else {
                        playerCount = 2;
                    }
                    // The starting player is picked at random among the players present.
                    game.selected = GameScreen.randomRange((short) 0, (short) (playerCount - 1));
                    return;
                }
            case 2:
                {
                    Node current = game.players[player];
                    // A computer refills its whole rack in one call, while a human gets a single
                    // tile for each event 2.
                    if (isComputer(current)) {
                        refillRack(current);
                        return;
                    }
                    setSlotKind(drawTile(game.nextState), current);
                    return;
                }
            case 3:
                {
                    game.dirty = true;
                    game.state = 8;
                    int i = 0;
                    while (true) {
                        int playerCount;
                        if (2 == game.count2) {
                            playerCount = 1;
                        } else {
                            playerCount = 2;
                        }
                        if (i >= playerCount) {
                            return;
                        }
                        sendEvent(18, game.players[i]);
                        i++;
                    }
                }
            case 4:
                game.choice = -1;
                game.offset = 0;
                sendEvent(18, game.players[game.selected]);
                game.direction++;
                // A move that scores nothing counts as a pass, and six passes in a row end the
                // game in isGameFinished.
                if (totalScore(game.owner) > 0) {
                    game.bestChild = 0;
                    return;
                }
                game.bestChild++;
                return;
            case 5:
                if (isGameFinished(game)) {
                    changeState(11, -666, game);
                    return;
                }
                game.selected = nextPlayer(game.selected, game);
                game.state = 8;
                return;
            case 6:
                game.state = 4;
                resetAnchors(game.owner);
                sendEvent(19, game.players[game.selected]);
                return;
            case 7:
                {
                    // The state becomes 2 or 3 depending on the player. The rack is compacted
                    // before arrangeTiles so that scans stopping at the first empty slot see every
                    // tile.
                    game.state = 2 + (player - 0);
                    Node current = game.players[player];
                    compactTiles(current);
                    arrangeTiles(current);
                    clearSelections(current);
                    return;
                }
            case 8:
                game.state = 5;
                return;
            case 9:
                return;
            case 10:
                return;
            case 11:
                {
                    game.state = 9;
                    int i = 0;
                    while (true) {
                        int playerCount;
                        if (2 == game.count2) {
                            playerCount = 1;
                        } else {
                            playerCount = 2;
                        }
                        if (i >= playerCount) {
                            break;
                        }
                        int playerIndex = i;
                        Node current = game.players[i];
                        int adjustment = 0;
                        // unplayed tiles count against their owner and go to a player who emptied the rack
                        if (game.bitStep == 0) {
                            adjustment = 0 - sumTileValues(current);
                            if (GameScreen.countTiles(current) == 0) {
                                int count;
                                if (2 == game.count2) {
                                    count = 1;
                                } else {
                                    count = 2;
                                }
                                if (count > 1) {
                                    int others = 0;
                                    int j = 0;
                                    while (true) {
                                        int total;
                                        if (2 == game.count2) {
                                            total = 1;
                                        } else {
                                            total = 2;
                                        }
                                        if (j >= total) {
                                            adjustment += others;
                                            break;
                                        }
                                        if (playerIndex != j) {
                                            others += sumTileValues(game.players[j]);
                                        }
                                        j++;
                                    }
                                }
                            }
                        }
                        // childScores keeps the score from before the adjustment. If A's rack
                        // is empty and B's sumTileValues is 7, A's adjustment is 7 minus A's own
                        // sumTileValues, and B's is -7.
                        game.childScores[playerIndex] = current.score;
                        current.score += adjustment;
                        i++;
                    }
                    int j = 0;
                    while (true) {
                        int playerCount;
                        if (2 == game.count2) {
                            playerCount = 1;
                        } else {
                            playerCount = 2;
                        }
                        if (j >= playerCount) {
                            return;
                        }
                        Node current = game.players[j];
                        // Only human players' scores are passed to raiseCell.
                        if (!isComputer(current)) {
                            raiseCell(0, game.count2, current.score, (Config) GameScreen.session.config);
                        }
                        j++;
                    }
                }
            case 12:
                game.state = 10;
                return;
            case 13:
                game.state = 11 + (player - 0);
                // Moves past each player for whom GameScreen.isFinished holds. Once the next player
                // would be the current player again, every player has been visited and event 14
                // follows; a player not yet finished makes it return and wait.
                if (GameScreen.isFinished(game.players[player])) {
                    int next = nextPlayer(player, game);
                    if (game.selected == next) {
                        changeState(14, -666, game);
                        return;
                    }
                    changeState(13, next, game);
                }
                return;
            case 14:
                game.state = 13;
                // Only two-player games show a result, and a tie shows none; the result is 9 when
                // bestChildIndex's player is the computer and 0 otherwise.
                if (game.count2 != 2) {
                    int tie;
                    if (game.players[0].score == game.players[1].score) {
                        tie = 1;
                    } else {
                        tie = 0;
                    }
                    if (tie == 0) {
                        int result = 0;
                        int winner = bestChildIndex(game);
                        if (isComputer(game.players[winner])) {
                            result = 9;
                        }
                        GameScreen.showResult(result, ((Config) GameScreen.session.config).results);
                    }
                }
                return;
            case 15:
                game.state = 14;
                break;
            default:
                break;
        }
    }

    private static boolean hasPlacement(Node node) {
        boolean found;
        if (GameScreen.findPlacement(node) != null) {
            found = true;
        } else {
            found = false;
        }
        return found;
    }

    public static void setCursor(int x, int y, Node node) {
        node.bounds[0] = (short) x;
        node.bounds[1] = (short) y;
    }

    // recomputes the cross checks of the free cells just before and just after the word through (x, y)
    private static void updateCrossChecks(int x, int y, byte[] prefix, byte[] suffix, Node node) {
        int start = y;
        short[] before = new short[2];
        before[0] = 32;
        before[1] = 32;
        // Walks back along the second index over letters. If the word reaches index 0, before
        // stays at 32, 32 instead of naming a cell.
        for (; isOnBoard(x, start - 1) && start > 0 && letterAt(x, start - 1, node) != 32; start--) {}
        if (start != 0) {
            before[0] = (short) x;
            before[1] = (short) (start - 1);
        }
        // Each neighbour point goes through firstTwo before the isOnBoard test and the reads. Both
        // sides share the prefix and suffix buffers, and readSuffix resets suffix to 32 before
        // each use.
        short[] mappedBefore = firstTwo(before);
        short beforeX = mappedBefore[0];
        short beforeY = mappedBefore[1];
        if (isOnBoard(beforeX, beforeY)) {
            readSuffix(beforeX, beforeY, suffix, node);
            GameScreen.readPrefix(beforeX, beforeY, prefix, node);
            computeCrossChecks(prefix, suffix, beforeX, beforeY, node);
        }
        short[] after = new short[2];
        after[0] = 32;
        after[1] = 32;
        for (; isOnBoard(x, y + 1) && letterAt(x, y + 1, node) != 32; y++) {}
        // y now stops on the word's last letter; a free cell after it exists only when y is below
        // 14.
        if (y < 14) {
            after[0] = (short) x;
            after[1] = (short) (y + 1);
        }
        short[] mappedAfter = firstTwo(after);
        short afterX = mappedAfter[0];
        short afterY = mappedAfter[1];
        if (isOnBoard(afterX, afterY)) {
            readSuffix(afterX, afterY, suffix, node);
            GameScreen.readPrefix(afterX, afterY, prefix, node);
            computeCrossChecks(prefix, suffix, afterX, afterY, node);
        }
    }
}
