/*
 * Holds the state of a game and of its player children, and routes numbered commands from a
 * GameScreen to game actions; it also reads tagged values back from a Reader. initTree builds a
 * game's one or two children and fills their counts and scores from per-level tables. The slot
 * helpers manage a seven-entry rack of Tile objects in which the byte 32 marks an empty slot.
 * applyOp branches on the screen state and, while a prompt is open, on game.state2 and
 * game.count, and it calls itself with 18 as the common cancel path. readValue decodes one
 * value, keeps each newly read object in reader.refs, and resolves back-references through the
 * reader's parent readers before its own list.
 */
package unnamed;
import java.util.Vector;

public final class Node
extends Widget {
    /**
     * Per-object tables; no code here reads or writes them.
     */
    public short[][] cells;
    public boolean dirty;
    /**
     * Seven bytes that initSlots fills with 32; nameLength counts the bytes before the first 32.
     */
    public byte[] buffer;
    /**
     * The action that a confirm or cancel in prompt state 1 of applyOp acts on; applyOp reads it
     * and resets it to 0 before acting.
     */
    public int count;
    public Node parent;
    public boolean active2;
    public int count2;
    public int kind;
    public int bestScore;
    /**
     * The game this node belongs to, set by initSlots; initTree reads its level to choose which
     * table row a child gets.
     */
    public Node parent2;
    /**
     * One or two entries, created by initTree; applyOp indexes it with selected to get the current
     * child.
     */
    public Node[] players;
    public short[][] crossChecks;
    public int offset;
    public byte[] buffer2;
    public int score;
    public byte mode;
    public int bitStep;
    /**
     * Index into players of the current child, used throughout applyOp.
     */
    public int selected;
    /**
     * Chooses which prompt branch handles commands 43 and 44 in screen state 6 of applyOp.
     */
    public int state2;
    public short[] coords;
    public short[][] offsets;
    /**
     * Eight per-level scores copied from the header table by initTree; for the game itself only
     * the first one or two are reset.
     */
    public int[] childScores;
    public short[] bounds;
    /**
     * Passed to initBoard by initTree and tested with GameScreen.isEmpty in prompt state 3 of applyOp.
     */
    public Node owner;
    /**
     * Row index into the per-level tables that initTree reads.
     */
    public int level;
    public int direction;
    public int state;
    public int phase;
    /**
     * 54 values copied from table entry 2 by initTree.
     */
    public byte[] counts;
    public int bits;
    /**
     * Seven rack tiles created by initSlots; each Tile's letter is 32 while the slot is empty.
     */
    public Tile[] slots;
    public int bestChild;
    public int[][][] masks;
    public boolean active;

    /**
     * Resets a game node and builds its children before any turn runs. It calls expand and
     * initBoard(owner) first, clears the dirty flag and state, and then creates children from
     * count2. players[0] is always a Node of kind 2. A second child exists only when count2 is
     * not 2: kind 2 when count2 is 1 and kind 6 otherwise. So count2 2 gives one child, and 1 or
     * any other value gives two. Children for which isComputer is true then get their count2,
     * direction, scores and counts from the config tables.
     */
    private static void initTree(Node node) {
        expand(node);
        initBoard(node.owner);
        node.dirty = false;
        node.state = 0;
        node.players[0] = new Node(node, 2);
        // When count2 is 2, players[1] keeps whatever it already held, so later loops stop at one
        // child instead of reading that entry.
        if (2 != node.count2) {
            Node[] children = node.players;
            Node second;
            if (1 == node.count2) {
                second = new Node(node, 2);
            } else {
                second = new Node(node, 6);
            }
            children[1] = second;
        }
        node.direction = 0;
        node.bestChild = 0;
        // The bound is 1 for a one-child game and 2 otherwise, the same rule that decided whether
        // players[1] was created.
        int n = 0;
        while (n < (2 == node.count2 ? 1 : 2)) {
            // The game's own score for this child is reset even when the child gets no table
            // values.
            node.childScores[n] = 0;
            if (isComputer(node.players[n])) {
                Node child = node.players[n];
                Node parentNode = child.parent2;
                // Table entry 3 holds the per-level header and entry 2 the 54 counts; both come
                // from the same reader, loaded from the current config.
                Reader reader = loadNode(3, false, (Config) GameScreen.session.config);
                byte[] header = (byte[]) GameScreen.entry(3, reader);
                int level = parentNode.level;
                // Each level has a two-byte pair at level*2 and an eight-byte score row starting
                // at 6 + level*8. For level 1 the child gets count2 from header[2] and direction
                // from header[3], and its scores from header[14] to header[21].
                child.count2 = header[level * 2];
                child.direction = header[level * 2 + 1];
                int start = 6 + level * 8;
                for (int i = 0; i < 8; i++) {
                    child.childScores[i] = header[start + i];
                }
                byte[] values = (byte[]) GameScreen.entry(2, reader);
                for (int i = 0; i < 54; i++) {
                    child.counts[i] = values[i];
                }
            }
            ++n;
        }
    }

    private static void setSlotKind(byte letter, Node node) {
        // slotIndex must return 0 to 6, since slots has seven entries; any other value throws.
        int slot = GameScreen.slotIndex(node);
        node.slots[slot].letter = letter;
    }

    /**
     * Counts the bytes in buffer before the first 32, stopping at seven. If buffer[2] is the first
     * 32 the result is 2; with no 32 in the first seven bytes it is 7. buffer must hold at least
     * seven bytes, as initSlots makes it.
     */
    public static final int nameLength(Node node) {
        int n = 0;
        while (n < 7 && 32 != node.buffer[n]) {
            ++n;
        }
        return n;
    }

    /**
     * Gives a node an empty seven-slot rack and binds it to its game. nameLength and commitSlots
     * read slots and buffer, so this must run before them. Every slot starts as a Tile holding
     * letter 32 with its own index, and every buffer byte is set to 32.
     */
    private static void initSlots(Node owner, Node node) {
        node.slots = new Tile[7];
        node.buffer = new byte[7];
        node.parent2 = owner;
        node.kind = 0;
        node.phase = 0;
        node.bits = 7;
        for (int i = 0; i < 7; i++) {
            node.slots[i] = new Tile((byte) 32, i, 0);
            node.buffer[i] = 32;
        }
    }

    /**
     * Calls selectTile with false for each of the seven slots that holds a letter other than 32;
     * empty slots are skipped. applyOp calls it when a move is cancelled, before the rack is
     * redrawn or a dialog is closed.
     */
    public static final void commitSlots(Node node) {
        int n = 0;
        while (n < 7) {
            if (node.slots[n].letter != 32) {
                selectTile(n, false, node);
            }
            ++n;
        }
    }

    /**
     * Routes command n by gameScreen.state and returns whether it was handled. States 0, 3 and 7
     * pass every command to the default handler; states 4, 8 and 10 go to handleCommand; states 5
     * and 9 go to the menu handler. State 1 is the setup menu, state 6 the running game, and any
     * other state the options screen. The recursive applyOp(18, ...) calls used as a cancel land
     * in state 6's command-18 path, which sets leaving and shows the current child's details.
     */
    public static boolean applyOp(int n, GameScreen gameScreen) {
        switch (gameScreen.sceneId) {
            case 0:
            case 3:
            case 7:
                return GameScreen.handleDefaultCommand(n, gameScreen);
            case 1: {
                boolean handled = true;
                switch (n) {
                    // Commands 34 and 36 only store the menu's selected index in config; command
                    // 37 copies both into the game, so 37 has to come after them.
                    case 34: {
                        int selectedIndex = ((Anchor) GameScreen.entry(1, gameScreen.optionMenu)).selected;
                        gameScreen.config.difficulty = selectedIndex;
                        break;
                    }
                    case 36: {
                        int selectedIndex = ((Anchor) GameScreen.entry(1, gameScreen.levelMenu)).selected;
                        gameScreen.config.lastLevel = selectedIndex;
                        break;
                    }
                    case 37: {
                        Node game = gameScreen.config.game;
                        game.active2 = true;
                        game.bitStep = gameScreen.config.difficulty;
                        game.level = gameScreen.config.lastLevel;
                        game.active = false;
                        // Resets the game with changeState 0 and -666 as its second argument, then
                        // feeds command 19 back through applyOp in the same screen state.
                        changeState(0, -666, game);
                        applyOp(19, gameScreen);
                        break;
                    }
                    default:
                        handled = GameScreen.handleDefaultCommand(n, gameScreen);
                        break;
                }
                return handled;
            }
            case 4:
            case 8:
            case 10:
                return handleCommand(n, gameScreen);
            case 5:
            case 9:
                return GameScreen.handleMenuCommand(n, gameScreen);
            case 6: {
                boolean handled = true;
                boolean result;
                // Once leaving is set, every command in this state is reported as handled and
                // nothing else runs.
                if (gameScreen.leaving) {
                    result = true;
                } else {
                    // commands 43 and 44 answer the pending prompt, 43 being the positive answer
                    boolean confirm = n == 43;
                    if (!confirm && n != 44) {
                        // Command 18 sets leaving, asks for a repaint and shows the details of the
                        // selected child; any other command outside 43 and 44 is reported as not
                        // handled.
                        if (18 == n) {
                            gameScreen.leaving = true;
                            gameScreen.needsRepaint = true;
                            Node game = gameScreen.game;
                            GameScreen.showDetails(game.players[game.selected], GameScreen.session.config.data);
                        } else {
                            handled = false;
                        }
                    } else {
                        // state2 records which prompt 43 or 44 answers; each case below reads
                        // game.players[game.selected] as the current player.
                        switch (gameScreen.game.state2) {
                            case 0: {
                                Node game = gameScreen.game;
                                // handled starts false here, so a confirm returns false even when
                                // it acts; only a cancel, through applyOp(18), returns true.
                                handled = false;
                                if (confirm) {
                                    // In game state 14 a confirm restarts the turn, refreshes the
                                    // screen, resets the game with changeState 0, starts a new
                                    // turn and lays the view out again before setting active2.
                                    if (14 == game.state) {
                                        detachRack(gameScreen);
                                        refresh(gameScreen);
                                        changeState(0, -666, game);
                                        startRound(gameScreen);
                                        layoutChildren((Bounds) gameScreen);
                                        game.active2 = true;
                                        break;
                                    }
                                    if (6 == game.state) {
                                        GameScreen.setVisible(false, (Bounds) gameScreen.dialog);
                                        // The animation is restarted from frame 0 only if it is
                                        // not already running, so a running animation keeps its
                                        // frame.
                                        if (!GameScreen.isRunning(gameScreen.animation)) {
                                            Group animation = gameScreen.animation;
                                            animation.frame = 0;
                                            animation.running = true;
                                        }
                                        changeState(10, -666, game);
                                    }
                                    break;
                                }
                                applyOp(18, gameScreen);
                                handled = true;
                                break;
                            }
                            case 1: {
                                Node game = gameScreen.game;
                                Node current = game.players[game.selected];
                                handled = true;
                                // The action is captured and then cleared, state2 goes back to 0
                                // and the prompt view is hidden before anything else. A nested
                                // applyOp(18) or a newly opened dialog therefore starts from a
                                // closed prompt.
                                int action = game.count;
                                gameScreen.game.count = 0;
                                gameScreen.game.state2 = 0;
                                GameScreen.setVisible(false, (Bounds) gameScreen.promptView);
                                chooseFrame(gameScreen);
                                // Actions 4 to 8 ignore the answer: both confirm and cancel apply
                                // move 21 and announce it.
                                if (action >= 4 && action <= 8) {
                                    sendEvent(21, current);
                                    handleAction(21, -666, gameScreen);
                                    break;
                                }
                                if (action == 21 || action == 33) {
                                    GameScreen.closeDialog(gameScreen);
                                    break;
                                }
                                if (action == 12 || action == 14 || action == 13 || action == 16 || action == 15
                                        || action == 31 || action == 32) {
                                    if (confirm) {
                                        // With bitStep 0, confirming ends the round for every child
                                        // with showTiles and moves the game to state 12. The one
                                        // exception is a one-child game (count2 2) where
                                        // canPlayRack is true. That case, like any other option,
                                        // restarts the turn and moves to state 14.
                                        if (game.bitStep == 0 && (2 != game.count2 || !canPlayRack(game))) {
                                            int i = 0;
                                            while (i < (2 == game.count2 ? 1 : 2)) {
                                                showTiles(true, game.players[i]);
                                                ++i;
                                            }
                                            changeState(12, -666, game);
                                            break;
                                        }
                                        detachRack(gameScreen);
                                        changeState(14, -666, game);
                                        break;
                                    }
                                    handled = applyOp(18, gameScreen);
                                    break;
                                }
                                if (action == 17) {
                                    if (confirm) {
                                        // Action 17 moves the game to state 13 for the current
                                        // player and sets a 400 delay. It then hands the turn over
                                        // only when nextPlayer returns a different index; for a
                                        // one-player game it returns the same index and nothing
                                        // moves.
                                        changeState(13, game.selected, game);
                                        gameScreen.delay = 400;
                                        chooseFrame(gameScreen);
                                        int next = nextPlayer(game.selected, game);
                                        if (game.selected != next) {
                                            detachRack(gameScreen);
                                            showRackOnTray(next, gameScreen);
                                            GameScreen.selectPlayer(next, gameScreen);
                                            refreshRack(game.players[next]);
                                        }
                                        break;
                                    }
                                    handled = applyOp(18, gameScreen);
                                    break;
                                }
                                if (action == 18 || action == 19 || action == 20) {
                                    if (confirm) {
                                        changeState(15, -666, game);
                                        chooseFrame(gameScreen);
                                        break;
                                    }
                                    handled = applyOp(18, gameScreen);
                                    break;
                                }
                                if (action == 2 || action == 3) {
                                    if (confirm) {
                                        // Action 3 opens the screen for the current player's
                                        // index; action 2 moves the game to state 8.
                                        if (3 == action) {
                                            GameScreen.openScreen(game.selected, gameScreen);
                                            break;
                                        }
                                        changeState(8, -666, game);
                                        break;
                                    }
                                    handled = applyOp(18, gameScreen);
                                    break;
                                }
                                // Action 22 announces move 20 whichever answer is given.
                                if (22 == action) {
                                    handleAction(20, -666, gameScreen);
                                    break;
                                }
                                if (23 == action) {
                                    if (confirm) {
                                        handleAction(20, -666, gameScreen);
                                        sendEvent(8, current);
                                        handleAction(8, -666, gameScreen);
                                        break;
                                    }
                                    GameScreen.closeDialog(gameScreen);
                                    break;
                                }
                                // For actions 24 and 26, confirm collapses the current player and
                                // applies move 24, and cancel commits the rack's slots and closes
                                // the dialog. Action 25 applies move 23 on confirm, or moves 20
                                // and 8 on cancel.
                                if (24 == action || 25 == action || 26 == action) {
                                    if (confirm) {
                                        if (25 == action) {
                                            sendEvent(23, current);
                                            handleAction(23, -666, gameScreen);
                                            break;
                                        }
                                        takeBackMove(current);
                                        sendEvent(24, current);
                                        handleAction(24, -666, gameScreen);
                                        break;
                                    }
                                    if (25 == action) {
                                        sendEvent(20, current);
                                        handleAction(20, -666, gameScreen);
                                        sendEvent(8, current);
                                        handleAction(8, -666, gameScreen);
                                        break;
                                    }
                                    commitSlots(current);
                                    GameScreen.closeDialog(gameScreen);
                                    break;
                                }
                                if (1 == action) {
                                    if (confirm) {
                                        beginPlay(gameScreen);
                                        break;
                                    }
                                    handled = applyOp(18, gameScreen);
                                    break;
                                }
                                // For action 9 a confirm does nothing more; only a cancel reverts
                                // the last move and clears the state.
                                if (action == 9) {
                                    if (!confirm) {
                                        GameScreen.revertMove(gameScreen);
                                        clearState(gameScreen);
                                    }
                                    break;
                                }
                                // Action 10 applies move 22 on confirm and move 21 on cancel,
                                // announcing whichever was applied.
                                if (action == 10) {
                                    if (confirm) {
                                        sendEvent(22, current);
                                        handleAction(22, -666, gameScreen);
                                        break;
                                    }
                                    sendEvent(21, current);
                                    handleAction(21, -666, gameScreen);
                                    break;
                                }
                                if (29 == action) {
                                    if (confirm) {
                                        GameScreen.openScreen(0, gameScreen);
                                        break;
                                    }
                                    handled = applyOp(18, gameScreen);
                                    break;
                                }
                                if (30 == action) {
                                    if (confirm) {
                                        toggleFlag(gameScreen);
                                        break;
                                    }
                                    handled = applyOp(18, gameScreen);
                                    break;
                                }
                                // Any other action: confirm only sets state2 to 0, which it
                                // already is, and cancel takes the command-18 path.
                                if (confirm) {
                                    game.state2 = 0;
                                    break;
                                }
                                handled = applyOp(18, gameScreen);
                                break;
                            }
                            case 2: {
                                Node game = gameScreen.game;
                                Node current = game.players[game.selected];
                                if (confirm) {
                                    // For a player of kind 3, the marked tiles decide the dialog:
                                    // any marked tile opens dialog 25, and none opens dialog 22
                                    // and completes the round. For other kinds the free count is
                                    // taken before move 21 is applied, so the state 13 that
                                    // follows gets the value from before the move.
                                    if (3 == current.kind) {
                                        int marked = 0;
                                        for (int i = 0; i < 7; i++) {
                                            if (current.slots[i].marked) {
                                                marked++;
                                            }
                                        }
                                        if (marked > 0) {
                                            showMessage(25, gameScreen);
                                        } else {
                                            showMessage(22, gameScreen);
                                            completeRound(gameScreen);
                                        }
                                        refreshRack(current);
                                    } else {
                                        // Example: with four free slots before the move, applyAction
                                        // and handleAction both receive 4, even if move 21 changes
                                        // the rack.
                                        int free = countFree(current);
                                        sendEvent(21, current);
                                        handleAction(21, -666, gameScreen);
                                        refreshRack(current);
                                        GameScreen.playSound(13, gameScreen.config.sound);
                                        applyAction(13, free, current);
                                        handleAction(13, free, gameScreen);
                                        chooseFrame(gameScreen);
                                    }
                                } else {
                                    commitSlots(current);
                                    sendEvent(21, current);
                                    handleAction(21, -666, gameScreen);
                                }
                                handled = true;
                                break;
                            }
                            case 3: {
                                Node game = gameScreen.game;
                                Node owner = game.owner;
                                Node current = game.players[game.selected];
                                // The view is updated before the answer is checked, so it runs for
                                // confirm and cancel alike.
                                updateView(gameScreen);
                                if (confirm) {
                                    // If the owner is not empty, a confirm applies move 20 only
                                    // when the press lasted under 500. If the owner is empty, the
                                    // current slot is sent with state 14. Both press counters are
                                    // reset after any confirm.
                                    if (!GameScreen.isEmpty(owner)) {
                                        if (gameScreen.pressDuration < 500) {
                                            sendEvent(20, current);
                                            handleAction(20, -666, gameScreen);
                                        }
                                    } else {
                                        int slot = GameScreen.slotIndex(current);
                                        applyAction(14, slot, current);
                                        handleAction(14, slot, gameScreen);
                                    }
                                    gameScreen.pressDuration = 0;
                                    gameScreen.pressRepeat = 0;
                                } else {
                                    applyOp(18, gameScreen);
                                }
                                handled = true;
                                break;
                            }
                            case 4:
                                if (confirm) {
                                    Node game = gameScreen.game;
                                    Node current = game.players[game.selected];
                                    // choiceMenu.selected is read before the popup is hidden.
                                    // Choices 0 and 1 are passed straight to applyAction 7. Choice 2
                                    // depends on isGameOver, and choice 3 opens dialog 26 for a
                                    // one-child game or dialog 24 otherwise. Other indexes do
                                    // nothing.
                                    int choice = gameScreen.choiceMenu.selected;
                                    GameScreen.showPopup(false, gameScreen);
                                    switch (choice) {
                                        case 0:
                                        case 1:
                                            sendEvent(20, current);
                                            applyAction(7, choice, current);
                                            GameScreen.closeDialog(gameScreen);
                                            break;
                                        case 2:
                                            if (isGameOver(game)) {
                                                takeBackMove(current);
                                                sendEvent(20, current);
                                                handleAction(20, -666, gameScreen);
                                                showMessage(23, gameScreen);
                                                break;
                                            }
                                            showMessage(21, gameScreen);
                                            break;
                                        case 3:
                                            if (2 == game.count2) {
                                                showMessage(26, gameScreen);
                                                break;
                                            }
                                            showMessage(24, gameScreen);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    // A cancel here leaves the choice open by showing the popup
                                    // again.
                                    GameScreen.showPopup(true, gameScreen);
                                }
                                handled = true;
                                break;
                            case 5: {
                                Node game = gameScreen.game;
                                Node current = game.players[game.selected];
                                updateView(gameScreen);
                                if (confirm) {
                                    // Confirm applies move 17 and then selects the last item and
                                    // recomputes the offset. Cancel re-sends the current slot with
                                    // state 14. In both cases move 21 follows, so the prompt
                                    // always ends in the same move.
                                    sendEvent(17, current);
                                    selectLast(gameScreen);
                                    computeOffset(gameScreen);
                                } else {
                                    int slot = GameScreen.slotIndex(current);
                                    applyAction(14, slot, current);
                                    handleAction(14, slot, gameScreen);
                                }
                                sendEvent(21, current);
                                handleAction(21, -666, gameScreen);
                                handled = true;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    result = handled;
                }
                return result;
            }
            default: {
                boolean handled = true;
                // Commands 29 to 33 toggle options 0 to 4 and store the new value in config. The
                // first three also start or stop the matching sound, music or vibration right
                // away.
                switch (n) {
                    case 29: {
                        boolean enabled = toggleOption(0, gameScreen);
                        gameScreen.config.soundEnabled = enabled;
                        if (enabled) {
                            GameScreen.playSound(0, gameScreen.config.sound);
                            break;
                        }
                        GameScreen.stopSound(gameScreen.config.sound.channel);
                        break;
                    }
                    case 30: {
                        boolean enabled = toggleOption(1, gameScreen);
                        gameScreen.config.musicEnabled = enabled;
                        if (enabled) {
                            GameScreen.playSound(1, gameScreen.config.sound);
                            break;
                        }
                        GameScreen.stopSound(gameScreen.config.sound.channel);
                        break;
                    }
                    case 31: {
                        boolean enabled = toggleOption(2, gameScreen);
                        gameScreen.config.vibrationEnabled = enabled;
                        if (enabled) {
                            GameScreen.vibrate(250, gameScreen.config.sound);
                            break;
                        }
                        GameScreen.stopVibration();
                        break;
                    }
                    case 32:
                        gameScreen.config.tutorialDone = toggleOption(3, gameScreen);
                        break;
                    case 33:
                        gameScreen.config.option4 = toggleOption(4, gameScreen);
                        break;
                    default:
                        handled = GameScreen.handleDefaultCommand(n, gameScreen);
                        break;
                }
                return handled;
            }
        }
    }

    // A leading tag of 0 introduces an inline value, 1 stands for null, anything else refers back to an object already read
    public static Object readValue(short type, boolean readType, boolean flag, Reader reader) {
        // Reads one tagged value; the tag rules are in the comment above. readType says whether a
        // type code follows the tag or the type argument is used instead. flag is not read.
        short tag = readShortFrom(reader);
        Object result;
        if (tag == 0) {
            short valueType = type;
            if (readType) {
                valueType = readShortFrom(reader);
            }
            // The slot is reserved before the value's contents are read. Nested values read inside
            // it therefore get higher indexes, and the outer object keeps its place in the order
            // of first appearance.
            int slot = reader.nextRef;
            reader.nextRef = slot + 1;
            Object[] objects = reader.refs;
            Object value;
            switch (valueType) {
                case -4:
                    value = new Short(readShortFrom(reader));
                    break;
                case -3:
                    value = new Byte(readTag(reader));
                    break;
                case -2:
                    value = new Boolean(GameScreen.readFlag(reader));
                    break;
                case 1: {
                    Token token = new Token();
                    value = token;
                    token.length = GameScreen.readCount(reader);
                    int length = token.length;
                    // The token is stored as length four-byte words. A length of 3 reads 12 bytes
                    // and produces three ints.
                    byte[] bytes = new byte[length * 4];
                    readFully(bytes, 0, length * 4, reader.stream);
                    int[] values = new int[length];
                    int out = 0;
                    int pos = 0;
                    int end = length << 2;
                    // big-endian 32-bit values
                    while (pos < end) {
                        int second = pos + 1;
                        int third = second + 1;
                        // Example: bytes 0x00 0x00 0x01 0x02 give 0x00000102, which is 258. The
                        // first byte is not masked, but shifting it by 24 leaves only its own
                        // eight bits in the top of the int.
                        int high = (bytes[second] & 0xff) << 16 | bytes[pos] << 24 | (bytes[third] & 0xff) << 8;
                        int fourth = third + 1;
                        pos = fourth + 1;
                        values[out] = high | bytes[fourth] & 0xff;
                        out++;
                    }
                    token.values = values;
                    break;
                }
                case 2:
                    value = readBytes(GameScreen.readCount(reader), reader);
                    break;
                case 3: {
                    Sound sound = new Sound(0);
                    value = sound;
                    sound.data = readBytes(GameScreen.readCount(reader), reader);
                    break;
                }
                case 4: {
                    Buffer buffer = new Buffer(3);
                    value = buffer;
                    readRecord(reader, buffer);
                    break;
                }
                case 5:
                    // The short is a count of three-byte groups plus four more bytes; a count of 2
                    // reads 10 bytes.
                    value = readBytes(readShortFrom(reader) * 3 + 4, reader);
                    break;
                case 6: {
                    Codec codec = new Codec(1);
                    value = codec;
                    codec.entries = (short[]) readValue((short) 7, false, false, reader);
                    // The lookup array's length comes from the stream, while only lookup[0] is
                    // read here. lookup[1] and lookup[2] stay 0 until a type 8 value built on this
                    // codec fills them.
                    codec.lookup = new short[GameScreen.readCount(reader)];
                    codec.lookup[0] = readShortFrom(reader);
                    break;
                }
                case 7:
                    // The short counts eight-entry records, so 5 reads 40 values.
                    value = readShorts(readShortFrom(reader) << 3, reader);
                    break;
                case 8: {
                    Codec codec = new Codec(0);
                    value = codec;
                    // The source codec is read without a type code, as type 6, so a back-reference
                    // can share one source between several type 8 values.
                    codec.charMap = (Codec) readValue((short) 6, false, false, reader);
                    codec.glyphs = (Buffer) readValue((short) 9, true, false, reader);
                    codec.lineSpacing = readTag(reader);
                    codec.glyphs.frames = codec.charMap.entries;
                    short[] entries = codec.glyphs.frames;
                    int count = codec.glyphs.frames.length >> 3;
                    Codec source = codec.charMap;
                    // lookup[2] holds the key range size and stays 0 until this block runs, so a
                    // shared source is indexed only once. At least one record is needed, and
                    // lookup must have room for 3 + (last - first + 1) entries.
                    if (source.lookup[2] == 0) {
                        // build the lookup table from the key byte of each 8-entry record
                        int first = entries[7] & 0xff;
                        int last = entries[((count - 1) << 3) + 7] & 0xff;
                        short[] lookup = source.lookup;
                        // Every key in the range is set to -1 first, so keys with no record map to
                        // -1. Example: record keys 10, 11 and 13 give first 10 and last 13.
                        // lookup[3] to lookup[6] then become 0, 1, -1 and 2, with lookup[1] set to
                        // 10 and lookup[2] to 4.
                        for (int i = first; i <= last; i++) {
                            lookup[3 + i - first] = -1;
                        }
                        for (int i = 0; i < count; i++) {
                            lookup[3 + (entries[(i << 3) + 7] & 0xff) - first] = (short) i;
                        }
                        lookup[1] = (short) first;
                        lookup[2] = (short) (last - first + 1);
                    }
                    break;
                }
                case 9: {
                    Buffer buffer = new Buffer(4);
                    value = buffer;
                    readRecord(reader, buffer);
                    break;
                }
                case 10: {
                    Buffer buffer = new Buffer(1);
                    value = buffer;
                    readRecord(reader, buffer);
                    break;
                }
                case 11: {
                    Array array = new Array(1);
                    value = array;
                    GameScreen.readArray(reader, array);
                    break;
                }
                case 12: {
                    Anchor anchor = new Anchor(3);
                    value = anchor;
                    readLayer(reader, anchor);
                    break;
                }
                case 13: {
                    Array array = new Array(3);
                    value = array;
                    GameScreen.readArray(reader, array);
                    break;
                }
                case 14: {
                    Anchor anchor = new Anchor(0);
                    value = anchor;
                    readLayer(reader, anchor);
                    break;
                }
                case 15: {
                    Bytes bytes = new Bytes();
                    value = bytes;
                    short length = readShortFrom(reader);
                    bytes.bytes = null;
                    bytes.bytes = readBytes(length, reader);
                    break;
                }
                case 16:
                    value = new Integer(GameScreen.readCount(reader));
                    break;
                case 17: {
                    Array array = new Array(0);
                    value = array;
                    GameScreen.readArray(reader, array);
                    break;
                }
                case 18: {
                    Anchor anchor = new Anchor(2);
                    value = anchor;
                    readLayer(reader, anchor);
                    break;
                }
                case 19: {
                    Array array = new Array(2);
                    value = array;
                    GameScreen.readArray(reader, array);
                    break;
                }
                case 20: {
                    Anchor anchor = new Anchor(1);
                    value = anchor;
                    readLayer(reader, anchor);
                    break;
                }
                case 21: {
                    Group group = new Group();
                    value = group;
                    group.frame = GameScreen.readCount(reader);
                    group.running = GameScreen.readFlag(reader);
                    group.duration = readInt(reader.stream);
                    // The group's existing items are cleared and refilled with size widgets. Each
                    // widget is read with its own type code and may itself be a back-reference.
                    Vector items = group.items;
                    int size = GameScreen.readCount(reader);
                    items.removeAllElements();
                    items.ensureCapacity(size);
                    for (int i = 0; i < size; i++) {
                        items.addElement((Widget) readValue((short) -1, true, false, reader));
                    }
                    group.finished = false;
                    break;
                }
                case 22: {
                    Cell cell = new Cell(1);
                    value = cell;
                    // The extra short array of type 23 is read only when the new cell's variant is
                    // non-zero; otherwise only the cell body is read.
                    if (cell.variant != 0) {
                        GameScreen.readCell(reader, cell);
                        cell.values = (short[]) readValue((short) 23, false, false, reader);
                        break;
                    }
                    GameScreen.readCell(reader, cell);
                    break;
                }
                case 23:
                    value = readShorts(readShortFrom(reader), reader);
                    break;
                default:
                    // An unknown type still uses up the slot reserved above and stores null in it,
                    // so later indexes do not shift.
                    value = null;
                    break;
            }
            objects[slot] = value;
            result = value;
        } else if (tag == 1) {
            result = null;
        } else {
            // Tags from 2 upward are indexes into one combined list. The shared objects of each
            // non-null parent reader come first, in order, and this reader's own objects follow.
            // Example: tag 7 gives id 5. A first parent with three shared objects leaves 2, and a
            // second parent with four shared objects then returns its values[2].
            short id = (short) (tag - 2);
            int parentCount = reader.depCount;
            for (int i = 0; i < parentCount; i++) {
                Reader parentReader = reader.deps[i];
                if (parentReader != null) {
                    if (id < parentReader.valueCount) {
                        return parentReader.values[id];
                    }
                    id -= parentReader.valueCount;
                }
            }
            // An index past this reader's object count resolves to null rather than throwing.
            if (id < reader.refCount) {
                result = reader.refs[id];
            } else {
                result = null;
            }
        }
        return result;
    }
}
