/*
 * Runs the play screen of a game on a 15 by 15 board. It turns actions and key events into changes
 * on a shared root Node, then lays out and repaints the interface. One Node acts as the root, as
 * each player (holding a rack of tiles) and as the board, and root.state decides how keys are
 * routed. startRound restores saved records, fills empty board regions, and then either shows an
 * opening message or calls beginPlay. beginPlay picks the active player and, for player types 1, 2
 * and 6, starts a turn at once through handleAction(21). showMessage and showScorePopup size and
 * place dialog and popup widgets from text sizes and board cell positions.
 */
package unnamed;

/**
 * One class serves as game root, player and board, so each role uses only some of the fields: the
 * root uses players, board, currentPlayer and state, and players use tiles, playerType and stage.
 */
public final class Node extends Widget {
    public short[][] primaryGrid;
    public boolean showCurrentPlayer;
    public byte[] byteData;
    /**
     * Holds the id passed to showMessage, so later code can tell which dialog is open;
     * handleAction checks it against 7 when a turn ends.
     */
    public int messageId;
    /**
     * Filled from stored record 1 in startRound; savedState0 and savedState2 are filled the same
     * way from records 0 and 2.
     */
    public Node savedState1;
    public boolean enabled;
    /**
     * When this is 2, only one player slot is used for scores and turns, and the single-mode label
     * text is chosen; otherwise two slots are used.
     */
    public int playMode;
    public int playerType;
    public int position;
    public Node linked;
    /**
     * Indexed by currentPlayer or by a player index; the code uses slots 0 and 1.
     */
    public Node[] players;
    public short[][] secondaryGrid;
    public int total;
    public byte[] extraBytes;
    public int score;
    public int[] values;
    public byte code;
    public int difficulty;
    public int currentPlayer;
    /**
     * Selects how handleKey routes presses: 2 goes to handlePlacementKey, 3 to handleMoveKey, 4 to
     * the in-game menu keys and 5 to handleExchangeKey. Other values, such as 0 and the 1 set by
     * showMessage, get no play keys.
     */
    public int state;
    public short[] offsets;
    public short[][] tertiaryGrid;
    /**
     * Per-player totals that beginPlay shows in the score panels.
     */
    public int[] totals;
    public Node board;
    public int counter;
    public int limit;
    public Node savedState0;
    public int gameType;
    public int remaining;
    public int bonus;
    public byte[] rawData;
    public int stage;
    public Node savedState2;
    /**
     * For a player this is the rack, whose first 7 entries are scanned when a turn starts; for the
     * board it is indexed through activeTileIndex.
     */
    public Tile[] tiles;

    /**
     * Runs one action code for the current player and then repaints, except for codes 2 to 6,
     * which only re-lay out. tileIndex is read only by codes 13 and 14, which is why callers pass
     * -666 with code 21. Unknown codes fall to default and still repaint.
     */
    public static void handleAction(int action, int tileIndex, Game game) {
        Node root = game.root;
        Node player = root.players[root.currentPlayer];
        Node board = root.board;
        int repaint = 1;
        switch (action) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                repaint = 0;
                updateLayout(game);
                break;
            case 8:
                // Code 8 clears the selection and hides the cursor before marking the turn, so no
                // stale highlight remains.
                resetSelection(0, game);
                updateLayout(game);
                Game.setVisible(false, (Element) game.cursor);
                markTurn(true, player);
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                clearHighlights(game);
                updateLayout(game);
                break;
            case 13:
                {
                    // Bit 0x40 on the rack tile is read before flags is overwritten with 32,
                    // because the overwrite erases it; 32 is the value case 20 later treats as
                    // unavailable.
                    Tile tile = player.tiles[tileIndex];
                    int marked;
                    if ((tile.flags & 0x40) != 0) {
                        marked = 1;
                    } else {
                        marked = 0;
                    }
                    tile.flags = 32;
                    Game.setVisible(false, tile);
                    Node rootBoard = root.board;
                    // The board's active tile is only animated if it is placed. It is moved into
                    // layer 0, put just ahead of the drop target in its panel's linked list, and
                    // then slid from the rack tile's screen position to its cell over 300.
                    Tile boardTile = rootBoard.tiles[activeTileIndex(rootBoard)];
                    if (Game.isPlaced(boardTile)) {
                        Game.addChild((Panel) Game.elementAt(0, game.layers), boardTile);
                        Panel target = game.dropTarget;
                        Panel parent = boardTile.parent;
                        // Move the tile in front of the drop target within its panel's list
                        if (parent.tail != parent.head && boardTile != target) {
                            unlink(boardTile, parent);
                            Element previous = findPredecessor(target, parent);
                            boardTile.next = target;
                            if (previous != null) {
                                previous.next = boardTile;
                            } else {
                                parent.head = boardTile;
                            }
                        }
                        refreshTile(boardTile);
                        Game.bringToFront(boardTile);
                        Tile source = player.tiles[tileIndex];
                        short[] from = copyPoint(point(absoluteX(source), Game.absoluteY((Element) source)));
                        short[] to = Game.cellPosition(boardTile.column, boardTile.row, true, game);
                        placeTileAt(from, boardTile);
                        Game.animateTo(to, 0, 0, 300, boardTile);
                    }
                    if (marked != 0) {
                        // A tile that carried bit 0x40 moves the board's selected tile to
                        // tileFlags(0, true) and switches the root to state 5, so the next keys go
                        // to handleExchangeKey; otherwise only the status is refreshed.
                        Tile selected = board.tiles[activeTileIndex(board)];
                        selected.flags = tileFlags((byte) 0, true);
                        if (Game.isPlaced(selected)) {
                            refreshTile(selected);
                        }
                        root.state = 5;
                    } else {
                        updateStatus(game);
                    }
                    clearHighlights(game);
                    updateLayout(game);
                    break;
                }
            case 14:
                {
                    Tile tile = player.tiles[tileIndex];
                    int marked;
                    if ((tile.flags & 0x40) != 0) {
                        marked = 1;
                    } else {
                        marked = 0;
                    }
                    if (marked != 0) {
                        // Code 14 restores a marked tile to tileFlags(26, true) before all marks
                        // on the player are cleared.
                        tile.flags = tileFlags((byte) 26, true);
                        if (Game.isPlaced(tile)) {
                            refreshTile(tile);
                        }
                    }
                    clearMarks(player);
                    updateStatus(game);
                    break;
                }
            case 20:
                {
                    markTurn(true, player);
                    root.state = 2;
                    int first = -1;
                    // Picks the first of the 7 rack slots whose flags are not 32. If every slot is
                    // 32, selectTile receives -1.
                    for (int i = 0; i < 7; i++) {
                        if (player.tiles[i].flags != 32) {
                            first = i;
                            break;
                        }
                    }
                    Game.selectTile(first, player);
                    updateLayout(game);
                    break;
                }
            case 21:
                markTurn(true, player);
                root.state = 3;
                updateLayout(game);
                prepareMove(player);
                break;
            case 22:
                {
                    Node current = game.root;
                    Node currentBoard = current.board;
                    SoundPlayer sound = game.settings.sound;
                    int effect = 0;
                    // When the owner's input is locked, the menu is closed and code entry is
                    // armed, so digit keys feed the code collector in handleKey.
                    if (game.owner.inputLocked) {
                        setMenuOpen(false, game);
                        Game.updateMenu(game);
                        game.codeEntry = true;
                    }
                    int tone;
                    // Player type 6 moves through stages. When not in continuous mode and at stage
                    // 5, it advances and returns to state 0; otherwise it shows message 4 plus
                    // stage, so stage 2 shows message 6.
                    if (player.playerType == 6) {
                        int stage = player.stage;
                        if (!game.settings.continuous && stage == 5) {
                            advanceStage(game);
                            game.root.state = 0;
                            updateLayout(game);
                            repaintAll(game);
                        } else {
                            showMessage(4 + player.stage, game);
                        }
                        effect = 250;
                        tone = 3;
                    } else {
                        Game.setVisible(false, (Element) game.cursor);
                        // The tone follows the board's score percentage. For example, 45 falls
                        // through the 75 test and meets the 40 test, giving tone 6; 9 gives tone
                        // 1. A finished player with message 7 open gets effect 250 and tone 8
                        // instead.
                        int percent = scorePercent(currentBoard);
                        if (Game.isFinished(player) && currentBoard.messageId == 7) {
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
                        current.state = 0;
                        updateLayout(game);
                    }
                    // When effects are on and an effect was chosen, only the effect plays and the
                    // break skips the tone.
                    if (game.settings.effectsOn && effect != 0) {
                        Game.playEffect(effect, sound);
                        break;
                    }
                    if (tone != -1) {
                        Game.playTone(tone, sound);
                    }
                    break;
                }
            case 23:
            case 24:
                {
                    boolean done;
                    // markTurn gets false only for action 24 while playMode is 1; action 23, or
                    // any playMode other than 1, passes true.
                    if (23 != action && 1 == root.playMode) {
                        done = false;
                    } else {
                        done = true;
                    }
                    markTurn(done, player);
                    root.state = 0;
                    updateLayout(game);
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
    public static void showScorePopup(int fromColumn, int fromRow, int toColumn, int toRow, int points, Game game) {
        Label scoreLabel = game.scoreLabel;
        Game.setText(new Bytes(points), scoreLabel);
        Label label = game.scoreLabel;
        Font font = game.scoreLabel.font;
        // The label is sized from the points text's width and the font height before its width is
        // read at the next steps.
        short[] labelSize = point((short) Game.textWidth(new Bytes(points), font), (short) fontHeight(game.scoreLabel.font));
        Game.setSize(labelSize[0], labelSize[1], label);
        Tile marker = (Tile) Game.elementAt(0, game.scorePanel);
        Game.setImage(game.scoreImage, marker);
        short[] start = copyPoint(Game.cellPosition(fromColumn, fromRow, true, game));
        short[] end = copyPoint(Game.cellPosition(toColumn, toRow, true, game));
        short[] scroll = copyPoint(Game.scrollOffset(game.owner));
        // The far corner is the end cell plus the owner's scroll offset; the start cell is used
        // without that offset.
        short[] corner = point((short) (end[0] + scroll[0]), (short) (end[1] + scroll[1]));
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
        Panel popup = game.popupPanel;
        short[] popupSize = point(popupWidth, (short) (boxHeight + 7));
        Game.setSize(popupSize[0], popupSize[1], (Element) popup);
        Panel panel = game.scorePanel;
        short[] panelSize = point(boxWidth, boxHeight);
        Game.setSize(panelSize[0], panelSize[1], (Element) panel);
        Label backLabel = game.popupBackLabel;
        short[] backSize = point(labelWidth, (short) 12);
        Game.setSize(backSize[0], backSize[1], backLabel);
        Label frontLabel = game.popupFrontLabel;
        short[] frontSize = point(labelWidth, (short) 12);
        Game.setSize(frontSize[0], frontSize[1], frontLabel);
        int left = start[0] - 4;
        int inset = (popupWidth - boxWidth) / 2;
        // The popup's left edge is 4 left of the start cell, less the inset, so a wider popup
        // stays centred on the frame.
        short[] popupPos = point((short) (left - inset), (short) (start[1] - 4 - 0));
        short[] panelPos = point((short) inset, (short) 0);
        // The back label is horizontally centred and placed 13 above the popup's bottom edge, so
        // it sits under the frame, which is boxHeight plus 7 tall. The front label and score label
        // share a spot 1 pixel right and 1 pixel down from it.
        short[] backPos = point((short) ((popupWidth - labelWidth) / 2), (short) (game.popupPanel.height - 13));
        short[] frontPos = point((short) (backPos[0] + 1), (short) (backPos[1] + 1));
        short[] scorePos = point((short) (backPos[0] + 1), (short) (backPos[1] + 1));
        setPosition(popupPos[0], popupPos[1], game.popupPanel);
        setPosition(panelPos[0], panelPos[1], game.scorePanel);
        setPosition(scorePos[0], scorePos[1], game.scoreLabel);
        setPosition(backPos[0], backPos[1], game.popupBackLabel);
        setPosition(frontPos[0], frontPos[1], game.popupFrontLabel);
        Game.setVisible(true, (Element) game.scoreLabel);
        Game.setVisible(true, (Element) game.popupBackLabel);
        Game.setVisible(true, (Element) game.popupFrontLabel);
        Game.setVisible(true, (Element) game.popupPanel);
    }

    /**
     * Opens dialog messageId with title and body taken from game.messages, and puts the root into
     * state 1 first. For ids 1, 3, 13, 15, 16, 18, 20 and 28, it rebuilds the body by replacing a
     * placeholder with an optional string and a number. It then sizes the dialog to the text and
     * centres it on the screen.
     */
    public static void showMessage(int messageId, Game game) {
        game.root.state = 1;
        updateLayout(game);
        game.root.messageId = messageId;
        Bytes title = game.messages[messageId][0];
        Bytes body = game.messages[messageId][1];
        Bytes text = body;
        if (messageId == 3 || messageId == 1 || messageId == 13 || messageId == 15 || messageId == 16 || messageId == 18 || messageId == 20 || messageId == 28) {
            Bytes composed = new Bytes();
            text = composed;
            Node root = game.root;
            int stringOffset = -1;
            int number = -1;
            // stringOffset picks a string at index 130 plus offset, and number is appended when it
            // is 0 or more. Id 1 names a non-human current player by seat (seat index plus 1), and
            // id 18 does the same for the opponent.
            if (1 == messageId) {
                if (isHuman(root.players[root.currentPlayer])) {
                    stringOffset = 0;
                } else {
                    stringOffset = 1;
                    number = root.currentPlayer + 1;
                }
            } else if (28 == messageId) {
                stringOffset = 2;
                number = root.currentPlayer + 1;
            } else if (18 == messageId) {
                int opponent = opponentIndex(root);
                if (isHuman(root.players[opponent])) {
                    stringOffset = 3;
                } else {
                    stringOffset = 4;
                    number = opponentIndex(root) + 1;
                }
            } else if (3 == messageId) {
                number = remainingCount(root.players[root.currentPlayer]);
            } else if (13 == messageId) {
                number = 6;
            } else if (15 == messageId) {
                if (3 == root.difficulty) {
                    number = 8;
                } else {
                    number = 12;
                }
            } else if (16 == messageId) {
                if (1 == root.difficulty) {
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
            byte[] source = body.chars;
            byte[] pattern = placeholder.chars;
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
            copyInto(substring(0, found, body), composed);
            if (stringOffset >= 0) {
                appendTo((Bytes) Game.elementAt(130 + stringOffset, game.strings), composed);
            }
            if (number >= 0 || 20 == messageId) {
                appendTo(new Bytes(number), composed);
            }
            appendTo(substring(foundAt + length(placeholder.chars), -1, body), composed);
        }
        Game.setText(title, game.titleLabel);
        short width = game.dialog.width;
        short height;
        if (text == null) {
            // With no body text, the dialog holds only the title plus 16.
            height = (short) (16 + game.titleLabel.height);
        } else {
            Game.setText(text, game.bodyLabel);
            // Example: a title 10 high puts the separator at 18 and the body at 22, and the dialog
            // is 22 plus body height plus 8 tall.
            short separatorY = (short) (8 + game.titleLabel.height);
            short bodyY = (short) (separatorY + 1 + 3);
            height = (short) (bodyY + game.bodyLabel.height + 8);
            setPosition(game.bodyLabel.x, bodyY, game.bodyLabel);
            setPosition(game.separator.x, separatorY, game.separator);
        }
        Panel dialog = game.dialog;
        short[] dialogSize = point(width, height);
        Game.setSize(dialogSize[0], dialogSize[1], (Element) dialog);
        Panel shadow = game.dialogShadow;
        short[] shadowSize = point(width, height);
        Game.setSize(shadowSize[0], shadowSize[1], (Element) shadow);
        Element element = game.dialog;
        short screenX = absoluteX((Element) game.screen);
        short screenY = Game.absoluteY(game.screen);
        // The subtraction binds before the shift, so the offset is half the free space. A 200-wide
        // dialog on a 240-wide screen goes 20 right of the screen's left edge.
        element.x = (short) (screenX + (game.screen.width - element.width >> 1));
        element.y = (short) (screenY + (game.screen.height - element.height >> 1));
        Game.setVisible(true, (Element) game.dialog);
        repaintAll(game);
    }

    /**
     * Handles a key press (pressed true) or release. On press it collects menu codes or routes
     * gameplay keys by root.state; on release it arms auto-repeat. It always updates the up and
     * down buttons afterwards and always returns true.
     */
    public static final boolean handleKey(byte key, boolean pressed, Game game) {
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
                                    // at index 0 to 4 in settings.cheats and plays sound 1, and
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
                                        Settings settings = game.settings;
                                        int index = cheat;
                                        boolean enabled;
                                        if (!game.settings.cheats[cheat]) {
                                            enabled = true;
                                        } else {
                                            enabled = false;
                                        }
                                        settings.cheats[index] = enabled;
                                        playSound(1, true, game.settings.sound);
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
                    switch (game.root.state) {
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
                            handleMoveKey(key, game);
                            break;
                        case 4:
                            {
                                Node root = game.root;
                                Node player = root.players[root.currentPlayer];
                                switch (key) {
                                    case 2:
                                        // Key 2 selects menu entry 2 only while the player is not
                                        // finished. Keys 4 and 10 set action 20 and rearrange the
                                        // 7 rack tiles in mode 0 or 1, and keys 15 and 16 scroll
                                        // the rack.
                                        if (!Game.isFinished(player)) {
                                            game.menuIndex = 2;
                                        }
                                        Game.closeMenu(true, game);
                                        break;
                                    case 4:
                                        setAction(20, player);
                                        arrangeTiles(7, 0, player);
                                        Game.closeMenu(true, game);
                                        break;
                                    case 10:
                                        setAction(20, player);
                                        arrangeTiles(7, 1, player);
                                        Game.closeMenu(true, game);
                                        break;
                                    case 11:
                                        Game.closeMenu(true, game);
                                        break;
                                    case 15:
                                        Game.scrollRack(true, game);
                                        break;
                                    case 16:
                                        Game.scrollRack(false, game);
                                        break;
                                    default:
                                        break;
                                }
                                updateLayout(game);
                                break;
                            }
                        case 5:
                            game.repeatTimer = 0;
                            game.repeatKey = 0;
                            handleExchangeKey(key, game);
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
                Node root = game.root;
                int state = root.state;
                // A release arms auto-repeat by storing the key and zeroing its timer: key 17 in
                // state 3 only when the board can scroll, and keys 13 to 16 in states 2, 3 and 5.
                if (key == 17 && state == 3 && canScroll(root.board)) {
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
                    Panel button = game.upButton;
                    boolean released;
                    if (!pressed) {
                        released = true;
                    } else {
                        released = false;
                    }
                    setPressed(released, button);
                }
                break;
            case 18:
            case 21:
                if (game.downButton.active) {
                    Panel button = game.downButton;
                    boolean released;
                    if (!pressed) {
                        released = true;
                    } else {
                        released = false;
                    }
                    setPressed(released, button);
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
    public static void startRound(Game game) {
        Node root = game.root;
        Record first = loadRecord(0, true, (Settings) Game.current.store);
        Record second = loadRecord(1, true, (Settings) Game.current.store);
        Record third = loadRecord(2, true, (Settings) Game.current.store);
        restore(first, root.savedState0);
        restore(second, root.savedState1);
        restore(third, root.savedState2);
        Node board = root.board;
        byte[] buffer = new byte[16];
        byte[] scratch = new byte[16];
        // Two full passes run, each followed by a board update. A cell is filled when it is empty
        // and either lies in row 0 or has an occupied cell above it; the two 16-byte buffers are
        // reused by every fillRegion call.
        for (int pass = 0; pass < 2; pass++) {
            for (int x = 0; x < 15; x++) {
                for (int y = 0; y < 15; y++) {
                    if (!isOccupied(x, y, board) && (inBounds(x, y - 1) && isOccupied(x, y - 1, board) || y == 0)) {
                        fillRegion(x, y, buffer, scratch, board);
                    }
                }
            }
            Game.updateBoard(board);
        }
        if (root.gameType == 0) {
            // For game type 0 all players are given 1 and -666, and the score panels show each
            // seat's current score.
            assignAll(1, -666, root);
            int index = 0;
            while (true) {
                int count;
                if (2 == root.playMode) {
                    count = 1;
                } else {
                    count = 2;
                }
                if (index >= count) {
                    break;
                }
                showScore(index, game.root.players[index].score, game);
                index++;
            }
        }
        for (int i = 0; i < 2; i++) {
            Game.setVisible(false, (Element) game.scorePanels[i]);
        }
        Game.setVisible(false, (Element) game.popupPanel);
        Panel header = game.header;
        // Header and footer both move to x 240 at the header's current y.
        setPosition((short) 240, Game.absoluteY(game.header), header);
        Panel footer = game.footer;
        setPosition((short) 240, Game.absoluteY(game.header), footer);
        int single;
        if (2 == root.playMode) {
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
        Game.setText((Bytes) Game.elementAt(stringIndex, game.strings), (Label) Game.elementAt(0, nthPanel(3, game.dropTarget)));
        Panel turnPanel = game.turnPanel;
        boolean visible;
        if (singleMode == 0) {
            visible = true;
        } else {
            visible = false;
        }
        Game.setVisible(visible, (Element) turnPanel);
        updateStatus(game);
        // In two-seat mode with game type 1, beginPlay is not called here; message 1 is shown
        // instead and play must start elsewhere.
        if (2 != root.playMode && 1 == root.gameType) {
            showMessage(1, game);
            updateLayout(game);
            return;
        }
        beginPlay(game);
    }

    /**
     * Chooses the active seat, applies game-type setup, shows the turn and scores, and starts the
     * timer. It then either waits for a human, leaving state 0, or starts the current player's
     * turn through handleAction(21).
     */
    private static void beginPlay(Game game) {
        Node root = game.root;
        Node player = root.players[root.currentPlayer];
        boolean human = isHuman(player);
        int active = 0;
        // Game types 10 to 12 use the local player's index. Otherwise the active seat is the
        // current player in playMode 1, and seat 0 in every other mode.
        if (root.gameType != 10 && root.gameType != 11 && root.gameType != 12) {
            if (1 == root.playMode) {
                active = root.currentPlayer;
            }
        } else {
            active = Game.localPlayerIndex(root);
        }
        int count;
        if (2 == root.playMode) {
            count = 1;
        } else {
            count = 2;
        }
        int playerCount = count;
        if (1 == root.gameType) {
            for (int i = 0; i < playerCount; i++) {
                Node other = root.players[i];
                if (active != i) {
                    resetPlayer(other);
                }
            }
            Game.setActivePlayer(active, game);
        } else if (4 == root.gameType) {
            Node current = game.root;
            int ready;
            // Game type 4 refills the rack (when nothing remains) and loads the profile only for a
            // human current player of type 2 on a ready board.
            if (isHuman(current.players[current.currentPlayer]) && boardReady(game.root.board)) {
                Node latest = game.root;
                if (2 == latest.players[latest.currentPlayer].playerType) {
                    ready = 1;
                } else {
                    ready = 0;
                }
            } else {
                ready = 0;
            }
            if (ready != 0) {
                Node currentPlayer = root.players[root.currentPlayer];
                if (currentPlayer.remaining <= 0) {
                    refillRack(currentPlayer);
                }
                loadProfile(currentPlayer, Game.current.store.records);
            }
        }
        // showTurn receives the current player, the active seat for types 10 to 12, or 2 when the
        // current player is hidden or the type is 13 or above.
        if (root.showCurrentPlayer && root.gameType < 13) {
            if (root.gameType != 10 && root.gameType != 11 && root.gameType != 12) {
                Game.showTurn(root.currentPlayer, game);
            } else {
                Game.showTurn(active, game);
            }
        } else {
            Game.showTurn(2, game);
        }
        for (int i = 0; i < playerCount; i++) {
            showScore(i, root.totals[i], game);
        }
        if (8 != root.gameType || 1 != root.playMode) {
            selectPlayer(active, game);
        }
        // The timer starts for every case except a human player in game type 4.
        if (!human || 4 != root.gameType) {
            Game.startTimer(game);
        }
        if (human) {
            root.state = 0;
        } else if (1 == root.players[root.currentPlayer].playerType) {
            setAction(21, root.players[root.currentPlayer]);
            handleAction(21, -666, game);
        } else if (2 == root.players[root.currentPlayer].playerType) {
            handleAction(21, -666, game);
        } else if (player.playerType == 6) {
            setAction(21, player);
            handleAction(21, -666, game);
        } else {
            root.state = 0;
        }
        // Code entry is cleared and the menu is closed last, so a code armed during the handled
        // action does not stay active.
        game.codeEntry = false;
        updateLayout(game);
        repaintAll(game);
        setMenuOpen(false, game);
        Game.updateMenu(game);
    }
}
