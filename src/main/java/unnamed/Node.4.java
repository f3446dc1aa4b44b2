/*
 * Runs a word game on a 15 by 15 board. Each board cell packs a letter with a bonus type, each
 * rack is seven Tile slots, and the pool keeps per-letter counts in its bag. changeState drives
 * play as a state machine: it sends events through sendEvent, and for a computer player sendEvent
 * leads on to think. scoreMove checks a move by transposing vertical moves, so only one direction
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
    public boolean started;
    public byte[] letterBuffer;
    public int placedCount;
    public Node secondaryDictionary;
    public boolean ready;
    /**
     * The value 2 means single-player mode with one player, and any other value means two players;
     * the same test recurs wherever a player count is needed.
     */
    public int mode;
    public int timer;
    public int index;
    public Node game;
    public Node[] players;
    public short[][] wordEnds;
    public int secondOption;
    public byte[] data;
    public int score;
    public int[] settings;
    /**
     * The value 6 marks a computer player, which sendEvent and processEvent drive automatically;
     * the value 4 marks a player whose events 9 to 12 only move the cursor.
     */
    public byte playerType;
    /**
     * Goals 1 and 2 end the game at 75 or 150 points and goals 3 and 4 after 8 or 12 turns per
     * player; goal 0 turns on the rack penalty in final scoring.
     */
    public int goal;
    public int currentPlayer;
    public int firstOption;
    /**
     * Slot 0 holds the main word of a move and slots 1 to 7 the cross words, one at most per
     * placed tile.
     */
    public short[] wordScores;
    public short[][] wordStarts;
    public int[] previousScores;
    public short[] cursor;
    public Node move;
    public int dictionaryMode;
    /**
     * In the game node it counts finished turns, raised by event 4; isAllowed and scoreMove also
     * read it to pick a crossChecks layer and the order of stored coordinates.
     */
    public int turn;
    public Node dictionary;
    public int state;
    public int selection;
    public int status;
    /**
     * drawTile reads it as one count per letter code 0 to 26, where 26 is the blank; tileWeight
     * reads it as two entries per letter.
     */
    public byte[] bag;
    /**
     * Seven rack slots; an empty slot has letter 32, and placed tiles carry their board x and y.
     */
    public Tile[] tiles;
    /**
     * The number of turns in a row that scored nothing; six of them end the game.
     */
    public int passes;
    /**
     * Indexed [turn][x][y]; bit n is set when letter code n may be placed on that cell.
     */
    public int[][][] crossChecks;
    public byte[][] words;
    public int[] options;
    public Node pool;

    // two table entries per letter; blanks (flag 0x40) use the entry of letter 26
    private static int tileWeight(int index, int count, Node node) {
        byte letter = node.tiles[index].letter;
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
        return node.bag[base + column - 1];
    }

    /**
     * Counts tiles from slot 0 up to the first gap, so it gives the rack size only after
     * compactTiles has run; an empty slot 0 gives 0.
     */
    public static final int tileCount(Node node) {
        int count = 0;
        if (!hasNoTiles(node)) {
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
            if (node.tiles[i].letter != 32) {
                present = 1;
            } else {
                present = 0;
            }
            if (present == 0) {
                for (int j = i + 1; j < 7; j++) {
                    int other;
                    if (node.tiles[j].letter != 32) {
                        other = 1;
                    } else {
                        other = 0;
                    }
                    if (other != 0) {
                        swapTiles(i, j, node);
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
     * hasNoTiles first.
     */
    private static int lastTileIndex(Node node) {
        int i;
        for (i = 0; i < 6; i++) {
            int present;
            if (node.tiles[i + 1].letter != 32) {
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
     * whose status is 2, six passes in a row, isBlocked, or Options flag 4. When the game ends,
     * Options flags 0 to 4 are cleared so they don't carry over.
     */
    private static boolean isGameFinished(Node game) {
        boolean finished = false;
        int reached;
        switch (game.goal) {
            case 1:
            case 2:
                // Score goals are checked only once Util.isRoundComplete holds; with two players
                // either player reaching the target ends the game, while in single-player mode
                // only player 0 is tested.
                if (Util.isRoundComplete(game)) {
                    int target = 75;
                    if (2 == game.goal) {
                        target = 150;
                    }
                    int first;
                    if (game.players[0].score >= target) {
                        first = 1;
                    } else {
                        first = 0;
                    }
                    if (2 == game.mode) {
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
                    int turns = game.turn;
                    int playerCount;
                    if (2 == game.mode) {
                        playerCount = 1;
                    } else {
                        playerCount = 2;
                    }
                    // game.turn rises once for every player's turn, so the limit scales with the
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
                    int turns = game.turn;
                    int playerCount;
                    if (2 == game.mode) {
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
        if (2 == game.mode) {
            single = 1;
        } else {
            single = 0;
        }
        Node player = game.players[0];
        if (single != 0) {
            int done;
            if (player.status == 2) {
                done = 1;
            } else {
                done = 0;
            }
            if (done != 0) {
                finished = true;
            }
        }
        // passes is reset by event 4 of changeState whenever a move scores, so it only counts
        // consecutive empty turns.
        if (game.passes >= 6) {
            finished = true;
        }
        if (isBlocked(game)) {
            finished = true;
        }
        if (((Options) Util.current.screen).flags[4]) {
            finished = true;
        }
        if (finished) {
            Options options = (Options) Util.current.screen;
            for (int i = 0; i < 5; i++) {
                options.flags[i] = false;
            }
        }
        return finished;
    }

    /**
     * Every event reaches handleEvent first. For a computer player, event 19, which changeState
     * event 6 sends when its turn starts, then runs think, shows the move on the current view and
     * answers with event 21. Event 21 comes back here with argument 0 and stops there, since it
     * isn't 19.
     */
    private static void processEvent(int event, int argument, Node node) {
        if (node.playerType != 6) {
            handleEvent(event, argument, node);
            return;
        }
        handleEvent(event, argument, node);
        if (19 == event) {
            think(node);
            showMove(node, Util.current.screen.view);
            sendEvent(21, node);
        }
    }

    public static final void refillRack(Node node) {
        Node pool = node.game.pool;
        // Draws up to seven minus the rack count, but no more than the pool holds: with 3 tiles
        // counted and a pool size of 2, two tiles are drawn.
        int needed = 7 - Util.countTiles(node);
        int available = Util.poolSize(pool);
        for (int i = 0; i < needed && i < available; i++) {
            addTile(drawTile(pool), node);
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
        if (isInside(targetX, targetY)) {
            byte letter = 32;
            for (int i = 0; i < 7; i++) {
                int present;
                if (node.tiles[i].letter != 32) {
                    present = 1;
                } else {
                    present = 0;
                }
                if (present == 0) {
                    break;
                }
                if (node.tiles[i].x == targetX && node.tiles[i].y == targetY) {
                    letter = node.tiles[i].letter;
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

    private static void load(Storage storage, Node node) {
        // Reads record 0 into settings, record 1 into options and record 2 into previousScores,
        // then unpacks each field at the bit offset passed to readBits.
        DataRecord settingsRecord = (DataRecord) Util.loadRecord(0, storage);
        DataRecord optionsRecord = (DataRecord) Util.loadRecord(1, storage);
        DataRecord scoresRecord = (DataRecord) Util.loadRecord(2, storage);
        node.settings = settingsRecord.values;
        node.options = optionsRecord.values;
        node.previousScores = scoresRecord.values;
        int length = readBits(node.settings, 0, 20);
        // Each field follows the one before it, and the 20-bit length is followed by 2*length
        // bits. With length 3, goal is read at offset 26, firstOption at 31 and secondOption at 31
        // + goal, both goal bits wide.
        int offset = 20 + length + length;
        node.goal = readBits(node.settings, offset, 5);
        int[] settings = node.settings;
        int optionOffset = offset + 5;
        node.firstOption = readBits(settings, optionOffset, node.goal);
        node.secondOption = readBits(node.settings, optionOffset + node.goal, node.goal);
        node.turn = readBits(node.options, 0, 5);
        node.mode = readBits(node.options, 5, 10);
        node.state = 15;
        // selection gives the width of currentPlayer, so placedCount ends up as 5 + selection, the
        // offset just past both fields.
        node.selection = readBits(node.previousScores, 0, 5);
        node.currentPlayer = readBits(node.previousScores, 5, node.selection);
        node.placedCount = 5 + node.selection;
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
        // into head and then word, and the outcome is stored with setCrossCheck for this cell.
        for (int letter = 0; letter < 26; letter++) {
            byte code = (byte) letter;
            byte[] single = new byte[16];
            single[0] = 32;
            for (int i = 15; i > 0; i--) {
                single[i] = single[i - 1];
            }
            // single ends up as the letter followed by 32 at index 1.
            single[0] = code;
            Util.join(prefix, single, head);
            Util.join(head, suffix, word);
            setCrossCheck(letter, containsWord(word, node.game.dictionary), x, y, node);
            // In dictionaryMode 2, a letter found in secondaryDictionary is also set, but a miss
            // there never clears the result from dictionary, so the allowed letters are those of
            // either dictionary.
            if (node.game.dictionaryMode == 2) {
                boolean found = containsWord(word, node.game.secondaryDictionary);
                if (found) {
                    setCrossCheck(letter, found, x, y, node);
                }
            }
        }
    }

    private static void selectTile(int index, boolean selected, Node node) {
        Util.setSelected(selected, node.tiles[index]);
    }

    public static final void clearSelections(Node node) {
        for (int i = 0; i < 7; i++) {
            if (isSelected(node.tiles[i])) {
                Util.clearSelection(node.tiles[i]);
            }
        }
    }

    // player type 6 is the computer, 4 moves a cursor with events 9 to 12
    public static void sendEvent(int event, Node node) {
        // Computer players get argument 0 and other players get -666. Type 4 players never reach
        // processEvent: events 9 to 12 move their cursor up, down, left or right, and all other
        // events are dropped.
        byte type = node.playerType;
        if (type != 6) {
            if (type != 4) {
                processEvent(event, -666, node);
                return;
            }
            switch (event) {
                case 9:
                    Util.moveCursor(0, -1, node);
                    return;
                case 10:
                    Util.moveCursor(0, 1, node);
                    return;
                case 11:
                    Util.moveCursor(-1, 0, node);
                    return;
                case 12:
                    Util.moveCursor(1, 0, node);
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
            total += node.wordScores[i];
        }
        return total;
    }

    /**
     * Picks a number, then subtracts each letter's count until the number is used up, so each
     * letter is drawn with a weight equal to its count. With counts 2 and 3 for codes 0 and 1 and
     * a pick of 4: 4-2=2, then 2-3=-1, so code 1 is drawn and its count drops to 2. Code 26 is the
     * blank and leaves the pool through blankTile(26, true).
     */
    private static byte drawTile(Node pool) {
        int pick = Util.random((short) 1, (short) Util.poolSize(pool));
        int letter = 0;
        while (letter < 27 && pick > 0) {
            pick -= pool.bag[letter];
            if (pick > 0) {
                letter++;
            }
        }
        byte drawn = (byte) letter;
        pool.bag[drawn]--;
        byte code;
        if (drawn == 26) {
            code = blankTile((byte) 26, true);
        } else {
            code = drawn;
        }
        return (byte) code;
    }

    // scores the main word of the move and every cross word made by its tiles
    private static int scoreMove(Node node) {
        // Starts from clearMove and a placedCount of 0. A vertical move is transposed here so that
        // the rest of the method only walks along x, and it is transposed back before returning.
        clearMove(node);
        node.placedCount = 0;
        int vertical;
        if (getDirection(node) != 0) {
            vertical = 1;
        } else {
            vertical = 0;
        }
        int transposed = vertical;
        if (vertical != 0) {
            Util.transpose(node);
        }
        int start = 15;
        int row = node.tiles[0].y;
        // The word starts at the leftmost placed tile, then moves further left over any letters
        // already on the board.
        for (int i = 0; i < 7; i++) {
            int present;
            if (node.tiles[i].letter != 32) {
                present = 1;
            } else {
                present = 0;
            }
            if (present == 0) {
                break;
            }
            if (start > node.tiles[i].x) {
                start = node.tiles[i].x;
            }
        }
        for (; start > 0 && !isEmptyCell(start - 1, row, node); start--) {}
        int x = start;
        int y = node.tiles[0].y;
        int crossIndex = 1;
        int wordMultiplier = 1;
        int tileIndex = 0;
        int cellMultiplier = 1;
        int crossTotal = 0;
        // A turn of 0 stores the start as (start, y); any other value stores the pair swapped, and
        // the word end below follows the same rule.
        if (node.turn == 0) {
            short[] point = node.wordStarts[0];
            Util.copy(makePoint((short) start, (short) y), point);
        } else {
            short[] point = node.wordStarts[0];
            Util.copy(makePoint((short) y, (short) start), point);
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
                if (node.tiles[tileIndex].letter != 32) {
                    present = 1;
                } else {
                    present = 0;
                }
                if (present == 0) {
                    break;
                }
            }
            if (onBoard != 0) {
                node.words[0][length] = letterAt(x, y, node);
                node.wordScores[0] = (short) (node.wordScores[0] + Util.letterValue(node.words[0][length], node.game.pool));
            } else {
                int bonus = bonusAt(x, y, node);
                node.words[0][length] = node.tiles[tileIndex].letter;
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
                node.wordScores[0] = (short) (node.wordScores[0] + Util.letterValue(node.tiles[tileIndex].letter, node.game.pool) * letterMultiplier);
                // A new tile with a board letter above or below it forms a cross word;
                // scoreCrossWord scores it into the next wordScores slot, and that score joins
                // crossTotal.
                if (y + 1 < 15 && !isEmptyCell(x, y + 1, node) || y - 1 >= 0 && !isEmptyCell(x, y - 1, node)) {
                    scoreCrossWord(x, y, crossIndex, letterMultiplier, cellMultiplier, tileIndex, node);
                    crossTotal += node.wordScores[crossIndex];
                    crossIndex++;
                }
                tileIndex++;
            }
            wordMultiplier *= cellMultiplier;
            cellMultiplier = 1;
            length++;
        }
        if (node.turn == 0) {
            short[] point = node.wordEnds[0];
            Util.copy(makePoint((short) (x - 1), (short) y), point);
        } else {
            short[] point = node.wordEnds[0];
            Util.copy(makePoint((short) y, (short) (x - 1)), point);
        }
        node.wordScores[0] = (short) (node.wordScores[0] * wordMultiplier);
        // bonus for using all seven tiles
        if (tileIndex == 7) {
            node.wordScores[0] += 50;
        }
        // Callers read placedCount and the returned sum of main and cross words; words[0] is ended
        // with 32.
        node.placedCount = tileIndex;
        int total = crossTotal + node.wordScores[0];
        node.words[0][length] = 32;
        if (transposed != 0) {
            Util.transpose(node);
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
        if (2 == game.mode) {
            playerCount = 1;
        } else {
            playerCount = 2;
        }
        return next % playerCount;
    }

    public static boolean isComputer(Node player) {
        if (player.playerType != 6) {
            return false;
        }
        return true;
    }

    private static void showTiles(boolean visible, Node node) {
        for (int i = 0; i < 7; i++) {
            if (node.tiles[i].letter != 32) {
                Util.showSprite(visible, (Sprite) node.tiles[i]);
            }
        }
    }

    // puts the tiles of the current move back into the rack
    public static final void takeBackMove(Node node) {
        Node move = node.game.move;
        int count = tileCount(move);
        for (int i = 0; i < count; i++) {
            releaseTile(move.tiles[i]);
        }
        // first is the rack count before the played letters return. After compacting, each played
        // letter is written to the next free slot and its move slot is emptied; then only the
        // refilled slots, from first to last, are released.
        int first = Util.countTiles(node);
        Node played = node.game.move;
        compactTiles(node);
        int slot = Util.countTiles(node);
        int playedCount = tileCount(played);
        int i = 0;
        while (i < playedCount) {
            Tile tile = played.tiles[i];
            byte letter = tile.letter;
            int blank;
            if ((letter & 0x40) != 0) {
                blank = 1;
            } else {
                blank = 0;
            }
            // A tile with the blank flag comes back as blankTile(26, true) rather than as its
            // flagged letter.
            if (blank != 0) {
                letter = blankTile((byte) 26, true);
            }
            node.tiles[slot].letter = letter;
            tile.letter = 32;
            i++;
            slot++;
        }
        int last = Util.countTiles(node);
        for (; first < last; first++) {
            releaseTile(node.tiles[first]);
        }
    }

    // lower seven bits of a cell hold its letter
    public static final byte letterAt(int x, int y, Node node) {
        // The blank flag 0x40 lies within these seven bits, so a blank on the board is returned
        // still flagged.
        return (byte) (node.cells[x][y] & 0x7f);
    }

    public static final void removeTile(int index, Node node) {
        node.tiles[index].letter = 32;
        selectTile(index, false, node);
    }

    public static final boolean isAllowed(byte letter, int x, int y, Node node) {
        // letter & 0x3f drops the blank flag, then bit n of the cell's mask is tested: letter code
        // 2 tests mask 4.
        if ((1 << (byte) (letter & 0x3f) & node.crossChecks[node.turn][x][y]) >= 1) {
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
                initGame(game);
                return;
            case 1:
                {
                    game.state = 1;
                    int playerCount;
                    if (2 == game.mode) {
                        playerCount = 1;
                    } else {
                        playerCount = 2;
                    }
                    // The starting player is picked at random among the players present.
                    game.currentPlayer = Util.random((short) 0, (short) (playerCount - 1));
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
                    addTile(drawTile(game.pool), current);
                    return;
                }
            case 3:
                {
                    game.started = true;
                    game.state = 8;
                    int i = 0;
                    while (true) {
                        int playerCount;
                        if (2 == game.mode) {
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
                game.selection = -1;
                game.secondOption = 0;
                sendEvent(18, game.players[game.currentPlayer]);
                game.turn++;
                // A move that scores nothing counts as a pass, and six passes in a row end the
                // game in isGameFinished.
                if (totalScore(game.move) > 0) {
                    game.passes = 0;
                    return;
                }
                game.passes++;
                return;
            case 5:
                if (isGameFinished(game)) {
                    changeState(11, -666, game);
                    return;
                }
                game.currentPlayer = nextPlayer(game.currentPlayer, game);
                game.state = 8;
                return;
            case 6:
                game.state = 4;
                clearMove(game.move);
                sendEvent(19, game.players[game.currentPlayer]);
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
                        if (2 == game.mode) {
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
                        if (game.goal == 0) {
                            adjustment = 0 - rackValue(current);
                            if (Util.countTiles(current) == 0) {
                                int count;
                                if (2 == game.mode) {
                                    count = 1;
                                } else {
                                    count = 2;
                                }
                                if (count > 1) {
                                    int others = 0;
                                    int j = 0;
                                    while (true) {
                                        int total;
                                        if (2 == game.mode) {
                                            total = 1;
                                        } else {
                                            total = 2;
                                        }
                                        if (j >= total) {
                                            adjustment += others;
                                            break;
                                        }
                                        if (playerIndex != j) {
                                            others += rackValue(game.players[j]);
                                        }
                                        j++;
                                    }
                                }
                            }
                        }
                        // previousScores keeps the score from before the adjustment. If A's rack
                        // is empty and B's rackValue is 7, A's adjustment is 7 minus A's own
                        // rackValue, and B's is -7.
                        game.previousScores[playerIndex] = current.score;
                        current.score += adjustment;
                        i++;
                    }
                    int j = 0;
                    while (true) {
                        int playerCount;
                        if (2 == game.mode) {
                            playerCount = 1;
                        } else {
                            playerCount = 2;
                        }
                        if (j >= playerCount) {
                            return;
                        }
                        Node current = game.players[j];
                        // Only human players' scores are passed to recordScore.
                        if (!isComputer(current)) {
                            recordScore(0, game.mode, current.score, (Options) Util.current.screen);
                        }
                        j++;
                    }
                }
            case 12:
                game.state = 10;
                return;
            case 13:
                game.state = 11 + (player - 0);
                // Moves past each player for whom Util.isFinished holds. Once the next player
                // would be the current player again, every player has been visited and event 14
                // follows; a player not yet finished makes it return and wait.
                if (Util.isFinished(game.players[player])) {
                    int next = nextPlayer(player, game);
                    if (game.currentPlayer == next) {
                        changeState(14, -666, game);
                        return;
                    }
                    changeState(13, next, game);
                }
                return;
            case 14:
                game.state = 13;
                // Only two-player games show a result, and a tie shows none; the result is 9 when
                // findWinner's player is the computer and 0 otherwise.
                if (game.mode != 2) {
                    int tie;
                    if (game.players[0].score == game.players[1].score) {
                        tie = 1;
                    } else {
                        tie = 0;
                    }
                    if (tie == 0) {
                        int result = 0;
                        int winner = findWinner(game);
                        if (isComputer(game.players[winner])) {
                            result = 9;
                        }
                        Util.showResult(result, ((Options) Util.current.screen).results);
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
        if (Util.findPlacement(node) != null) {
            found = true;
        } else {
            found = false;
        }
        return found;
    }

    public static void setCursor(int x, int y, Node node) {
        node.cursor[0] = (short) x;
        node.cursor[1] = (short) y;
    }

    // recomputes the cross checks of the free cells just before and just after the word through (x, y)
    private static void updateCrossChecks(int x, int y, byte[] prefix, byte[] suffix, Node node) {
        int start = y;
        short[] before = new short[2];
        before[0] = 32;
        before[1] = 32;
        // Walks back along the second index over letters. If the word reaches index 0, before
        // stays at 32, 32 instead of naming a cell.
        for (; isInside(x, start - 1) && start > 0 && letterAt(x, start - 1, node) != 32; start--) {}
        if (start != 0) {
            before[0] = (short) x;
            before[1] = (short) (start - 1);
        }
        // Each neighbour point goes through mapPoint before the isInside test and the reads. Both
        // sides share the prefix and suffix buffers, and readSuffix resets suffix to 32 before
        // each use.
        short[] mappedBefore = mapPoint(before);
        short beforeX = mappedBefore[0];
        short beforeY = mappedBefore[1];
        if (isInside(beforeX, beforeY)) {
            readSuffix(beforeX, beforeY, suffix, node);
            Util.readPrefix(beforeX, beforeY, prefix, node);
            computeCrossChecks(prefix, suffix, beforeX, beforeY, node);
        }
        short[] after = new short[2];
        after[0] = 32;
        after[1] = 32;
        for (; isInside(x, y + 1) && letterAt(x, y + 1, node) != 32; y++) {}
        // y now stops on the word's last letter; a free cell after it exists only when y is below
        // 14.
        if (y < 14) {
            after[0] = (short) x;
            after[1] = (short) (y + 1);
        }
        short[] mappedAfter = mapPoint(after);
        short afterX = mappedAfter[0];
        short afterY = mappedAfter[1];
        if (isInside(afterX, afterY)) {
            readSuffix(afterX, afterY, suffix, node);
            Util.readPrefix(afterX, afterY, prefix, node);
            computeCrossChecks(prefix, suffix, afterX, afterY, node);
        }
    }
}
