/*
 * Runs the play screen of a game on a 15 by 15 board. It turns actions and key events into changes
 * on a shared root Node, then lays out and repaints the interface. One Node acts as the root, as
 * each player (holding a rack of tiles) and as the board, and root.state2 decides how keys are
 * routed. startRound restores saved records, fills empty board regions, and then either shows an
 * opening message or calls beginPlay. beginPlay picks the active player and, for player types 1, 2
 * and 6, starts a turn at once through handleAction(21). showMessage and showScorePopup size and
 * place dialog and popup widgets from text sizes and board cell positions.
 */
package unnamed;

/**
 * One class serves as game root, player and board, so each role uses only some of the fields: the
 * root uses players, owner, selected and state2, and players use slots, kind and bits.
 */
public final class Node extends Widget {
    public short[][] cells;
    public boolean dirty;
    public byte[] buffer;
    /**
     * Holds the id passed to showMessage, so later code can tell which dialog is open;
     * handleAction checks it against 7 when a turn ends.
     */
    public int count;
    /**
     * Filled from stored record 1 in startRound; head and fallback are filled the same
     * way from records 0 and 2.
     */
    public Node parent;
    public boolean active2;
    /**
     * When this is 2, only one player slot is used for scores and turns, and the single-mode label
     * text is chosen; otherwise two slots are used.
     */
    public int count2;
    public int kind;
    public int bestScore;
    public Node parent2;
    /**
     * Indexed by selected or by a player index; the code uses slots 0 and 1.
     */
    public Node[] players;
    public short[][] crossChecks;
    public int offset;
    public byte[] buffer2;
    public int score;
    public int[] bits2;
    public byte mode;
    public int bitStep;
    public int selected;
    /**
     * Selects how handleKey routes presses: 2 goes to handlePlacementKey, 3 to runOpcode, 4 to
     * the in-game menu keys and 5 to runOpcodeAlt. Other values, such as 0 and the 1 set by
     * showMessage, get no play keys.
     */
    public int state2;
    public short[] coords;
    public short[][] offsets;
    /**
     * Per-player totals that beginPlay shows in the score panels.
     */
    public int[] childScores;
    public Node owner;
    public int level;
    public int direction;
    public Node head;
    public int state;
    public int choice;
    public int phase;
    public byte[] counts;
    public int bits;
    public Node fallback;
    /**
     * For a player this is the rack, whose first 7 entries are scanned when a turn starts; for the
     * board it is indexed through lastTileIndex.
     */
    public Tile[] slots;

    /**
     * Runs one action code for the current player and then repaints, except for codes 2 to 6,
     * which only re-lay out. tileIndex is read only by codes 13 and 14, which is why callers pass
     * -666 with code 21. Unknown codes fall to default and still repaint.
     */
    public static void handleAction(int action, int tileIndex, GameScreen game) {
        Node root = game.game;
        Node player = root.players[root.selected];
        Node board = root.owner;
        int repaint = 1;
        switch (action) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                repaint = 0;
                chooseFrame(game);
                break;
            case 8:
                // Code 8 clears the selection and hides the cursor before marking the turn, so no
                // stale highlight remains.
                refreshView(0, game);
                chooseFrame(game);
                GameScreen.setVisible(false, (Bounds) game.cursor);
                showTiles(true, player);
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                updateView(game);
                chooseFrame(game);
                break;
            case 13:
                {
                    // Bit 0x40 on the rack tile is read before letter is overwritten with 32,
                    // because the overwrite erases it; 32 is the value case 20 later treats as
                    // unavailable.
                    Tile tile = player.slots[tileIndex];
                    int marked;
                    if ((tile.letter & 0x40) != 0) {
                        marked = 1;
                    } else {
                        marked = 0;
                    }
                    tile.letter = 32;
                    GameScreen.setVisible(false, tile);
                    Node rootBoard = root.owner;
                    // The board's active tile is only animated if it is placed. It is moved into
                    // layer 0, put just ahead of the drop target in its panel's linked list, and
                    // then slid from the rack tile's screen position to its cell over 300.
                    Tile boardTile = rootBoard.slots[lastTileIndex(rootBoard)];
                    if (GameScreen.isVisible(boardTile)) {
                        GameScreen.linkNode((Anchor) GameScreen.seekNode(0, game.layers), boardTile);
                        Anchor target = game.dropTarget;
                        Anchor parent = boardTile.parent;
                        // Move the tile in front of the drop target within its panel's list
                        if (parent.tail != parent.head && boardTile != target) {
                            unlinkNode(boardTile, parent);
                            Bounds previous = findPrevious(target, parent);
                            boardTile.next = target;
                            if (previous != null) {
                                previous.next = boardTile;
                            } else {
                                parent.head = boardTile;
                            }
                        }
                        refreshTile(boardTile);
                        GameScreen.bringToFront(boardTile);
                        Tile source = player.slots[tileIndex];
                        short[] from = firstTwo(pair(chainOffset(source), GameScreen.absoluteY((Bounds) source)));
                        short[] to = GameScreen.pointAt(boardTile.boardX, boardTile.boardY, true, game);
                        setPosition(from, boardTile);
                        GameScreen.animateTo(to, 0, 0, 300, boardTile);
                    }
                    if (marked != 0) {
                        // A tile that carried bit 0x40 moves the board's selected tile to
                        // withFlag(0, true) and switches the root to state 5, so the next keys go
                        // to runOpcodeAlt; otherwise only the status is refreshed.
                        Tile selected = board.slots[lastTileIndex(board)];
                        selected.letter = withFlag((byte) 0, true);
                        if (GameScreen.isVisible(selected)) {
                            refreshTile(selected);
                        }
                        root.state2 = 5;
                    } else {
                        updateFlag(game);
                    }
                    updateView(game);
                    chooseFrame(game);
                    break;
                }
            case 14:
                {
                    Tile tile = player.slots[tileIndex];
                    int marked;
                    if ((tile.letter & 0x40) != 0) {
                        marked = 1;
                    } else {
                        marked = 0;
                    }
                    if (marked != 0) {
                        // Code 14 restores a marked tile to withFlag(26, true) before all marks
                        // on the player are cleared.
                        tile.letter = withFlag((byte) 26, true);
                        if (GameScreen.isVisible(tile)) {
                            refreshTile(tile);
                        }
                    }
                    clearSelections(player);
                    updateFlag(game);
                    break;
                }
            case 20:
                {
                    showTiles(true, player);
                    root.state2 = 2;
                    int first = -1;
                    // Picks the first of the 7 rack slots whose letter is not 32. If every slot is
                    // 32, selectSlot receives -1.
                    for (int i = 0; i < 7; i++) {
                        if (player.slots[i].letter != 32) {
                            first = i;
                            break;
                        }
                    }
                    GameScreen.selectSlot(first, player);
                    chooseFrame(game);
                    break;
                }
            case 21:
                showTiles(true, player);
                root.state2 = 3;
                chooseFrame(game);
                prepareMove(player);
                break;
            case 22:
                {
                    Node current = game.game;
                    Node currentBoard = current.owner;
                    Cursor sound = game.config.sound;
                    int effect = 0;
                    // When the view's input is locked, the menu is closed and code entry is
                    // armed, so digit keys feed the code collector in handleKey.
                    if (game.view.inputLocked) {
                        setMenuOpen(false, game);
                        GameScreen.updateMenu(game);
                        game.codeEntry = true;
                    }
                    int tone;
                    // Player type 6 moves through stages. When not in continuous mode and at stage
                    // 5, it advances and returns to state 0; otherwise it shows message 4 plus
                    // stage, so stage 2 shows message 6.
                    if (player.kind == 6) {
                        int stage = player.bits;
                        if (!game.config.continuous && stage == 5) {
                            advanceStage(game);
                            game.game.state2 = 0;
                            chooseFrame(game);
                            repaintAll(game);
                        } else {
                            showMessage(4 + player.bits, game);
                        }
                        effect = 250;
                        tone = 3;
                    } else {
                        GameScreen.setVisible(false, (Bounds) game.cursor);
                        // The tone follows the board's score percentage. For example, 45 falls
                        // through the 75 test and meets the 40 test, giving tone 6; 9 gives tone
                        // 1. A finished player with message 7 open gets effect 250 and tone 8
                        // instead.
                        int percent = scorePercent(currentBoard);
                        if (GameScreen.isFinished(player) && currentBoard.count == 7) {
                            effect = 250;
                            tone = 8;
                        } else if (percent >= 75) {
                            tone = 7;
                        } else if (percent >= 40) {
                            tone = 6;
                        } else if (percent >= 20) {
                            tone = 5;
                        } else if (percent >= 10) {
                            tone = 4;
                        } else {
                            tone = 1;
                        }
                        current.state2 = 0;
                        chooseFrame(game);
                    }
                    // When effects are on and an effect was chosen, only the effect plays and the
                    // break skips the tone.
                    if (game.config.vibrationEnabled && effect != 0) {
                        GameScreen.vibrate(effect, sound);
                        break;
                    }
                    if (tone != -1) {
                        GameScreen.playSound(tone, sound);
                    }
                    break;
                }
            case 23:
            case 24:
                {
                    boolean done;
                    // showTiles gets false only for action 24 while count2 is 1; action 23, or
                    // any count2 other than 1, passes true.
                    if (23 != action && 1 == root.count2) {
                        done = false;
                    } else {
                        done = true;
                    }
                    showTiles(done, player);
                    root.state2 = 0;
                    chooseFrame(game);
                    break;
                }
            default:
                break;
        }
        if (repaint != 0) {
            repaintAll(game);
        }
    }

    /**
     * Sizes and places the score popup so that it frames the cells from (fromColumn, fromRow) to
     * (toColumn, toRow) and carries the points text. The popup is widened when the label needs
     * more room than the frame.
     */
    public static void showScorePopup(int fromColumn, int fromRow, int toColumn, int toRow, int points, GameScreen game) {
        Array scoreLabel = game.scoreLabel;
        GameScreen.setText(new Bytes(points), scoreLabel);
        Array label = game.scoreLabel;
        Codec font = game.scoreLabel.font;
        // The label is sized from the points text's width and the font height before its width is
        // read at the next steps.
        short[] labelSize = pair((short) GameScreen.textWidth(new Bytes(points), font), (short) baseCode(game.scoreLabel.font));
        GameScreen.setSize(labelSize[0], labelSize[1], label);
        Tile marker = (Tile) GameScreen.seekNode(0, game.scorePanel);
        GameScreen.setImage(game.scoreImage, marker);
        short[] start = firstTwo(GameScreen.pointAt(fromColumn, fromRow, true, game));
        short[] end = firstTwo(GameScreen.pointAt(toColumn, toRow, true, game));
        short[] scroll = firstTwo(GameScreen.boundsOf(game.view));
        // The far corner is the end cell plus the view's scroll offset; the start cell is used
        // without that offset.
        short[] corner = pair((short) (end[0] + scroll[0]), (short) (end[1] + scroll[1]));
        // Example: a start of (10, 20), an end of (40, 20) and no scroll give a frame of 30 + 10 =
        // 40 by 0 + 10 = 10.
        short boxWidth = (short) (corner[0] - start[0] + 4 + 6);
        short boxHeight = (short) (corner[1] - start[1] + 6 + 4);
        short labelWidth = (short) (game.scoreLabel.width + 2);
        short popupWidth;
        // The popup takes the larger of the frame width and the label width plus 1. With a 20-wide
        // label, labelWidth is 22 and 23 < 40, so the popup stays 40 wide and inset is 0.
        if (boxWidth > (popupWidth = (short) (labelWidth + 1))) {
            popupWidth = boxWidth;
        }
        Anchor popup = game.popupPanel;
        short[] popupSize = pair(popupWidth, (short) (boxHeight + 7));
        GameScreen.setSize(popupSize[0], popupSize[1], (Bounds) popup);
        Anchor panel = game.scorePanel;
        short[] panelSize = pair(boxWidth, boxHeight);
        GameScreen.setSize(panelSize[0], panelSize[1], (Bounds) panel);
        Array backLabel = game.popupBackLabel;
        short[] backSize = pair(labelWidth, (short) 12);
        GameScreen.setSize(backSize[0], backSize[1], backLabel);
        Array frontLabel = game.popupFrontLabel;
        short[] frontSize = pair(labelWidth, (short) 12);
        GameScreen.setSize(frontSize[0], frontSize[1], frontLabel);
        int left = start[0] - 4;
        int inset = (popupWidth - boxWidth) / 2;
        // The popup's left edge is 4 left of the start cell, less the inset, so a wider popup
        // stays centred on the frame.
        short[] popupPos = pair((short) (left - inset), (short) (start[1] - 4 - 0));
        short[] panelPos = pair((short) inset, (short) 0);
        // The back label is horizontally centred and placed 13 above the popup's bottom edge, so
        // it sits under the frame, which is boxHeight plus 7 tall. The front label and score label
        // share a spot 1 pixel right and 1 pixel down from it.
        short[] backPos = pair((short) ((popupWidth - labelWidth) / 2), (short) (game.popupPanel.height - 13));
        short[] frontPos = pair((short) (backPos[0] + 1), (short) (backPos[1] + 1));
        short[] scorePos = pair((short) (backPos[0] + 1), (short) (backPos[1] + 1));
        moveTo(popupPos[0], popupPos[1], game.popupPanel);
        moveTo(panelPos[0], panelPos[1], game.scorePanel);
        moveTo(scorePos[0], scorePos[1], game.scoreLabel);
        moveTo(backPos[0], backPos[1], game.popupBackLabel);
        moveTo(frontPos[0], frontPos[1], game.popupFrontLabel);
        GameScreen.setVisible(true, (Bounds) game.scoreLabel);
        GameScreen.setVisible(true, (Bounds) game.popupBackLabel);
        GameScreen.setVisible(true, (Bounds) game.popupFrontLabel);
        GameScreen.setVisible(true, (Bounds) game.popupPanel);
    }

    /**
     * Opens dialog messageId with title and body taken from game.messages, and puts the root into
     * state 1 first. For ids 1, 3, 13, 15, 16, 18, 20 and 28, it rebuilds the body by replacing a
     * placeholder with an optional string and a number. It then sizes the dialog to the text and
     * centres it on the screen.
     */
    public static void showMessage(int messageId, GameScreen game) {
        game.game.state2 = 1;
        chooseFrame(game);
        game.game.count = messageId;
        Bytes title = game.messages[messageId][0];
        Bytes body = game.messages[messageId][1];
        Bytes text = body;
        if (messageId == 3 || messageId == 1 || messageId == 13 || messageId == 15 || messageId == 16 || messageId == 18 || messageId == 20 || messageId == 28) {
            Bytes composed = new Bytes();
            text = composed;
            Node root = game.game;
            int stringOffset = -1;
            int number = -1;
            // stringOffset picks a string at index 130 plus offset, and number is appended when it
            // is 0 or more. Id 1 names a non-human current player by seat (seat index plus 1), and
            // id 18 does the same for the opponent.
            if (1 == messageId) {
                if (isComputer(root.players[root.selected])) {
                    stringOffset = 0;
                } else {
                    stringOffset = 1;
                    number = root.selected + 1;
                }
            } else if (28 == messageId) {
                stringOffset = 2;
                number = root.selected + 1;
            } else if (18 == messageId) {
                int opponent = bestChildIndex(root);
                if (isComputer(root.players[opponent])) {
                    stringOffset = 3;
                } else {
                    stringOffset = 4;
                    number = bestChildIndex(root) + 1;
                }
            } else if (3 == messageId) {
                number = remainingCount(root.players[root.selected]);
            } else if (13 == messageId) {
                number = 6;
            } else if (15 == messageId) {
                if (3 == root.bitStep) {
                    number = 8;
                } else {
                    number = 12;
                }
            } else if (16 == messageId) {
                if (1 == root.bitStep) {
                    number = 75;
                } else {
                    number = 150;
                }
            } else if (20 == messageId) {
                // Id 20 always appends player 0's score, even a negative one, because of the extra
                // check at the append step below.
                number = root.players[0].score;
            }
            // Find the placeholder in the message body and splice the text around it
            Bytes placeholder = new Bytes(999);
            byte[] source = body.bytes;
            byte[] pattern = placeholder.bytes;
            int start = 0;
            int matched = 0;
            int found;
            search: {
                if (pattern[0] == 0) {
                    found = 0;
                } else {
                    for (; source[start] != 0; start++) {
                        if (source[start] == pattern[0]) {
                            int pos = start;
                            // The pattern's end is tested before each compare, so a full match is
                            // caught once every pattern byte has matched. On a mismatch, matched
                            // resets and the scan goes on from the next start.
                            do {
                                if (pattern[matched] == 0) {
                                    found = start;
                                    break search;
                                }
                            } while (source[pos++] == pattern[matched++]);
                            matched = 0;
                        }
                    }
                    found = -1;
                }
            }
            int foundAt = found;
            // The new text is the body before the match, then the optional string, then the
            // number, then the body after the placeholder. Here, -1 as the substring end is the
            // same value used for the tail.
            copyInto(sliceBytes(0, found, body), composed);
            if (stringOffset >= 0) {
                appendBytes((Bytes) GameScreen.entry(130 + stringOffset, game.strings), composed);
            }
            if (number >= 0 || 20 == messageId) {
                appendBytes(new Bytes(number), composed);
            }
            appendBytes(sliceBytes(foundAt + textLength(placeholder.bytes), -1, body), composed);
        }
        GameScreen.setText(title, game.titleLabel);
        short width = game.dialog.width;
        short height;
        if (text == null) {
            // With no body text, the dialog holds only the title plus 16.
            height = (short) (16 + game.titleLabel.height);
        } else {
            GameScreen.setText(text, game.bodyLabel);
            // Example: a title 10 high puts the separator at 18 and the body at 22, and the dialog
            // is 22 plus body height plus 8 tall.
            short separatorY = (short) (8 + game.titleLabel.height);
            short bodyY = (short) (separatorY + 1 + 3);
            height = (short) (bodyY + game.bodyLabel.height + 8);
            moveTo(game.bodyLabel.x, bodyY, game.bodyLabel);
            moveTo(game.separator.x, separatorY, game.separator);
        }
        Anchor dialog = game.dialog;
        short[] dialogSize = pair(width, height);
        GameScreen.setSize(dialogSize[0], dialogSize[1], (Bounds) dialog);
        Anchor shadow = game.dialogShadow;
        short[] shadowSize = pair(width, height);
        GameScreen.setSize(shadowSize[0], shadowSize[1], (Bounds) shadow);
        Bounds element = game.dialog;
        short screenX = chainOffset((Bounds) game.screenArea);
        short screenY = GameScreen.absoluteY(game.screenArea);
        // The subtraction binds before the shift, so the offset is half the free space. A 200-wide
        // dialog on a 240-wide screen goes 20 right of the screen's left edge.
        element.x = (short) (screenX + (game.screenArea.width - element.width >> 1));
        element.y = (short) (screenY + (game.screenArea.height - element.height >> 1));
        GameScreen.setVisible(true, (Bounds) game.dialog);
        repaintAll(game);
    }

    /**
     * Handles a key press (pressed true) or release. On press it collects menu codes or routes
     * gameplay keys by root.state2; on release it arms auto-repeat. It always updates the up and
     * down buttons afterwards and always returns true.
     */
    public static final boolean handleKey(byte key, boolean pressed, GameScreen game) {
        if (pressed) {
            byte screen = game.screenId;
            // A press on screen 9 only locks input. Screen 6 is gameplay, and other screens except
            // 5 take code keys while menuState is 16.
            if (screen != 9) {
                if (screen != 6) {
                    if (screen != 5 && game.menuState == 16) {
                        if (game.codeEntry) {
                            // Key 12 cancels code entry and clears the partial code.
                            if (key == 12) {
                                game.codeEntry = false;
                                game.codeLength = 0;
                                game.codeValue = 0;
                            } else if (!game.inputLocked || game.codeLength != 0) {
                                // Collect a four-digit code, most significant digit first
                                int factor = 1;
                                // The first digit is weighted 1000, then 100, 10 and 1; the digit
                                // is key minus 1. For example, keys 2, 2, 2, 2 build 1111.
                                for (int i = 1; i < 4 - game.codeLength; i++) {
                                    factor *= 10;
                                }
                                game.codeValue += factor * (key - 1);
                                game.codeLength++;
                                if (game.codeLength == 4) {
                                    game.codeEntry = false;
                                    // The value 5 means no match. A matching code flips the flag
                                    // at index 0 to 4 in config.cheats and plays sound 1, and
                                    // any complete code resets the collector.
                                    int cheat = 5;
                                    if (game.codeValue == 1111) {
                                        cheat = 0;
                                    } else if (game.codeValue == 7777) {
                                        cheat = 1;
                                    } else if (game.codeValue == 3333) {
                                        cheat = 2;
                                    } else if (game.codeValue == 1379) {
                                        cheat = 3;
                                    } else if (game.codeValue == 9999) {
                                        cheat = 4;
                                    }
                                    if (cheat != 5) {
                                        Config settings = game.config;
                                        int index = cheat;
                                        boolean enabled;
                                        if (!game.config.cheats[cheat]) {
                                            enabled = true;
                                        } else {
                                            enabled = false;
                                        }
                                        settings.cheats[index] = enabled;
                                        playClip(1, true, game.config.sound);
                                    }
                                    game.codeLength = 0;
                                    game.codeValue = 0;
                                }
                            }
                        }
                        // Key 1 also releases the input lock, and it resets the menu index when no
                        // code is being entered.
                        if (key == 1) {
                            if (!game.codeEntry) {
                                game.menuIndex = 0;
                            }
                            game.inputLocked = false;
                        }
                    }
                } else if (!game.inputLocked) {
                    switch (game.game.state2) {
                        case 2:
                            game.repeatTimer = 0;
                            game.repeatKey = 0;
                            handlePlacementKey(key, game);
                            break;
                        case 3:
                            // In state 3, key 17 keeps a running repeat; all other keys, like keys
                            // in states 2 and 5, stop auto-repeat before being handled.
                            if (key != 17) {
                                game.repeatTimer = 0;
                                game.repeatKey = 0;
                            }
                            runOpcode(key, game);
                            break;
                        case 4:
                            {
                                Node root = game.game;
                                Node player = root.players[root.selected];
                                switch (key) {
                                    case 2:
                                        // Key 2 selects menu entry 2 only while the player is not
                                        // finished. Keys 4 and 10 set action 20 and rearrange the
                                        // 7 rack tiles in mode 0 or 1, and keys 15 and 16 scroll
                                        // the rack.
                                        if (!GameScreen.isFinished(player)) {
                                            game.menuIndex = 2;
                                        }
                                        GameScreen.closeMenu(true, game);
                                        break;
                                    case 4:
                                        sendEvent(20, player);
                                        applyAction(7, 0, player);
                                        GameScreen.closeMenu(true, game);
                                        break;
                                    case 10:
                                        sendEvent(20, player);
                                        applyAction(7, 1, player);
                                        GameScreen.closeMenu(true, game);
                                        break;
                                    case 11:
                                        GameScreen.closeMenu(true, game);
                                        break;
                                    case 15:
                                        GameScreen.scrollRack(true, game);
                                        break;
                                    case 16:
                                        GameScreen.scrollRack(false, game);
                                        break;
                                    default:
                                        break;
                                }
                                chooseFrame(game);
                                break;
                            }
                        case 5:
                            game.repeatTimer = 0;
                            game.repeatKey = 0;
                            runOpcodeAlt(key, game);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                game.inputLocked = true;
            }
        } else {
            byte screen = game.screenId;
            if (screen != 6) {
                // Releasing key 1 on a menu screen, when no code is being entered, locks input
                // again; a later press of key 1 unlocks it.
                if (screen != 5 && screen != 9 && game.menuState == 16 && !game.codeEntry && key == 1) {
                    game.inputLocked = true;
                }
            } else if (!game.inputLocked) {
                Node root = game.game;
                int state = root.state2;
                // A release arms auto-repeat by storing the key and zeroing its timer: key 17 in
                // state 3 only when the board can scroll, and keys 13 to 16 in states 2, 3 and 5.
                if (key == 17 && state == 3 && canScroll(root.owner)) {
                    game.repeatKey = key;
                    game.repeatTimer = 0;
                }
                if (state == 3 || state == 2 || state == 5) {
                    switch (key) {
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                            game.repeatKey = key;
                            game.repeatTimer = 0;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Keys 17 and 22 drive the up button and keys 18 and 21 the down button, but only while
        // that button is active. setPressed receives true on release and false on press.
        switch (key) {
            case 17:
            case 22:
                if (game.upButton.active) {
                    Anchor button = game.upButton;
                    boolean released;
                    if (!pressed) {
                        released = true;
                    } else {
                        released = false;
                    }
                    setLocked(released, button);
                }
                break;
            case 18:
            case 21:
                if (game.downButton.active) {
                    Anchor button = game.downButton;
                    boolean released;
                    if (!pressed) {
                        released = true;
                    } else {
                        released = false;
                    }
                    setLocked(released, button);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Starts a round. It restores the three saved states from records 0 to 2 and fills empty board
     * regions. It resets score and header widgets for one or two seats, then either shows message
     * 1 and stops, or calls beginPlay directly.
     */
    public static void startRound(GameScreen game) {
        Node root = game.game;
        Reader first = loadNode(0, true, (Config) GameScreen.session.config);
        Reader second = loadNode(1, true, (Config) GameScreen.session.config);
        Reader third = loadNode(2, true, (Config) GameScreen.session.config);
        loadDictionary(first, root.head);
        loadDictionary(second, root.parent);
        loadDictionary(third, root.fallback);
        Node board = root.owner;
        byte[] buffer = new byte[16];
        byte[] scratch = new byte[16];
        // Two full passes run, each followed by a board update. A cell is filled when it is empty
        // and either lies in row 0 or has an occupied cell above it; the two 16-byte buffers are
        // reused by every updateCrossChecks call.
        for (int pass = 0; pass < 2; pass++) {
            for (int x = 0; x < 15; x++) {
                for (int y = 0; y < 15; y++) {
                    if (!isEmptyCell(x, y, board) && (isOnBoard(x, y - 1) && isEmptyCell(x, y - 1, board) || y == 0)) {
                        updateCrossChecks(x, y, buffer, scratch, board);
                    }
                }
            }
            GameScreen.advanceTurn(board);
        }
        if (root.state == 0) {
            // For game type 0 all players are given 1 and -666, and the score panels show each
            // seat's current score.
            changeState(1, -666, root);
            int index = 0;
            while (true) {
                int count;
                if (2 == root.count2) {
                    count = 1;
                } else {
                    count = 2;
                }
                if (index >= count) {
                    break;
                }
                setNumberText(index, game.game.players[index].score, game);
                index++;
            }
        }
        for (int i = 0; i < 2; i++) {
            GameScreen.setVisible(false, (Bounds) game.scorePanels[i]);
        }
        GameScreen.setVisible(false, (Bounds) game.popupPanel);
        Anchor header = game.header;
        // Header and footer both move to x 240 at the header's current y.
        moveTo((short) 240, GameScreen.absoluteY(game.header), header);
        Anchor footer = game.footer;
        moveTo((short) 240, GameScreen.absoluteY(game.header), footer);
        int single;
        if (2 == root.count2) {
            single = 1;
        } else {
            single = 0;
        }
        int singleMode = single;
        int stringIndex;
        if (single != 0) {
            stringIndex = 56;
        } else {
            stringIndex = 55;
        }
        GameScreen.setText((Bytes) GameScreen.entry(stringIndex, game.strings), (Array) GameScreen.seekNode(0, childAt(3, game.dropTarget)));
        Anchor turnPanel = game.turnPanel;
        boolean visible;
        if (singleMode == 0) {
            visible = true;
        } else {
            visible = false;
        }
        GameScreen.setVisible(visible, (Bounds) turnPanel);
        updateFlag(game);
        // In two-seat mode with game type 1, beginPlay is not called here; message 1 is shown
        // instead and play must start elsewhere.
        if (2 != root.count2 && 1 == root.state) {
            showMessage(1, game);
            chooseFrame(game);
            return;
        }
        beginPlay(game);
    }

    /**
     * Chooses the active seat, applies game-type setup, shows the turn and scores, and starts the
     * timer. It then either waits for a human, leaving state 0, or starts the current player's
     * turn through handleAction(21).
     */
    private static void beginPlay(GameScreen game) {
        Node root = game.game;
        Node player = root.players[root.selected];
        boolean human = isComputer(player);
        int active = 0;
        // Game types 10 to 12 use the local player's index. Otherwise the active seat is the
        // current player in count2 1, and seat 0 in every other mode.
        if (root.state != 10 && root.state != 11 && root.state != 12) {
            if (1 == root.count2) {
                active = root.selected;
            }
        } else {
            active = GameScreen.localPlayerIndex(root);
        }
        int count;
        if (2 == root.count2) {
            count = 1;
        } else {
            count = 2;
        }
        int playerCount = count;
        if (1 == root.state) {
            for (int i = 0; i < playerCount; i++) {
                Node other = root.players[i];
                if (active != i) {
                    resetPlayer(other);
                }
            }
            GameScreen.setActivePlayer(active, game);
        } else if (4 == root.state) {
            Node current = game.game;
            int ready;
            // Game type 4 refills the rack (when nothing remains) and loads the profile only for a
            // human current player of type 2 on a ready board.
            if (isComputer(current.players[current.selected]) && boardReady(game.game.owner)) {
                Node latest = game.game;
                if (2 == latest.players[latest.selected].kind) {
                    ready = 1;
                } else {
                    ready = 0;
                }
            } else {
                ready = 0;
            }
            if (ready != 0) {
                Node currentPlayer = root.players[root.selected];
                if (currentPlayer.choice <= 0) {
                    refillRack(currentPlayer);
                }
                loadProfile(currentPlayer, GameScreen.session.config.records);
            }
        }
        // showTurn receives the current player, the active seat for types 10 to 12, or 2 when the
        // current player is hidden or the type is 13 or above.
        if (root.dirty && root.state < 13) {
            if (root.state != 10 && root.state != 11 && root.state != 12) {
                GameScreen.showTurn(root.selected, game);
            } else {
                GameScreen.showTurn(active, game);
            }
        } else {
            GameScreen.showTurn(2, game);
        }
        for (int i = 0; i < playerCount; i++) {
            setNumberText(i, root.childScores[i], game);
        }
        if (8 != root.state || 1 != root.count2) {
            GameScreen.selectPlayer(active, game);
        }
        // The timer starts for every case except a human player in game type 4.
        if (!human || 4 != root.state) {
            GameScreen.startTimer(game);
        }
        if (human) {
            root.state2 = 0;
        } else if (1 == root.players[root.selected].kind) {
            sendEvent(21, root.players[root.selected]);
            handleAction(21, -666, game);
        } else if (2 == root.players[root.selected].kind) {
            handleAction(21, -666, game);
        } else if (player.kind == 6) {
            sendEvent(21, player);
            handleAction(21, -666, game);
        } else {
            root.state2 = 0;
        }
        // Code entry is cleared and the menu is closed last, so a code armed during the handled
        // action does not stay active.
        game.codeEntry = false;
        chooseFrame(game);
        repaintAll(game);
        setMenuOpen(false, game);
        GameScreen.updateMenu(game);
    }
}
