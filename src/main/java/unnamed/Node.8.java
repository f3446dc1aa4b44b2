package unnamed;

public final class Node extends Widget {
    public short[][] cells;
    public boolean dirty;
    public byte[] buffer;
    public int count;
    public Node parent;
    public boolean active2;
    public int count2;
    public int kind;
    public int bestScore;
    public Node parent2;
    public Node[] players;
    public short[][] crossChecks;
    public int offset;
    public byte[] buffer2;
    public byte mode;
    public int selected;
    public int state2;
    public short[] coords;
    public short[][] offsets;
    public short[] bounds;
    public Node owner;
    public int level;
    public int state;
    public int choice;
    public Tile[] slots;

    private static void refreshView(int targetFlag, GameScreen screen) {
        Node node = screen.game.owner;
        Array element = screen.element;
        element.source = screen.view.zoomed ? screen.bufferB : screen.bufferA;
        GameScreen.setImage(element.buffer, element);

        GameScreen.showFrame(targetFlag, screen.element);

        short targetX = node.bounds[0];
        short targetY = node.bounds[1];
        GameScreen view = screen.view;
        short[] center = pair((short) 2, (short) 2);
        if (view.zoomed) {
            center[0] = 2;
            center[1] = 2;
        }
        short[] tileCoords = firstTwo(GameScreen.findTile((int) targetX, (int) targetY, view));
        short[] delta = firstTwo(pair((short) (tileCoords[0] - center[0]), (short) (tileCoords[1] - center[1])));
        short[] viewOffset = firstTwo(computeOffset(screen.view));
        short width = chainOffset((Bounds) screen.scrollBounds);
        short dx = (short) (delta[0] + width - viewOffset[0]);
        short height = GameScreen.absoluteY(screen.scrollBounds);
        short[] screenDelta = firstTwo(pair(dx, (short) (delta[1] + height - viewOffset[1])));

        setOrigin(screenDelta[0], screenDelta[1], screen.element);
        GameScreen.insertAfter((Bounds) screen.targetBounds, (Bounds) screen.element);
    }

    public static void chooseFrame(GameScreen screen) {
        Node tabBar = screen.game;
        Node activeNode = tabBar.players[tabBar.selected];
        int primaryFrame = 13;
        int secondaryFrame = 13;
        switch (tabBar.state2) {
            case 0:
                secondaryFrame = 11;
                if (14 == screen.game.state) {
                    primaryFrame = 4;
                    secondaryFrame = 10;
                }
                break;
            case 1:
                primaryFrame = 1;
                secondaryFrame = 11;
                switch (screen.game.count) {
                    case 24:
                    case 25:
                    case 26:
                        primaryFrame = 6;
                        secondaryFrame = 9;
                        break;
                    case 10:
                        primaryFrame = 17;
                        secondaryFrame = 18;
                        break;
                    case 33:
                    case 22:
                    case 21:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        primaryFrame = 13;
                        secondaryFrame = 9;
                        break;
                    case 1:
                        primaryFrame = 7;
                        break;
                    case 23:
                        secondaryFrame = 9;
                        break;
                    case 12:
                    case 14:
                    case 13:
                    case 15:
                    case 16:
                    case 31:
                    case 32:
                    case 17:
                    case 28:
                        primaryFrame = 2;
                        break;
                    case 18:
                    case 19:
                    case 20:
                        primaryFrame = 3;
                        secondaryFrame = 10;
                        break;
                }
                break;
            case 2:
                if (3 == activeNode.kind) {
                    primaryFrame = 8;
                    secondaryFrame = 12;
                } else {
                    primaryFrame = 16;
                    secondaryFrame = 9;
                }
                break;
            case 3: {
                Node owner = screen.game.owner;
                secondaryFrame = 11;
                short[] ownerCoords = firstTwo(owner.bounds);
                boolean isPlayable = isPlayable(owner);
                if (!isPlayable && isMoveTileAt(ownerCoords[0], ownerCoords[1], owner) && !GameScreen.isWaiting(activeNode)) {
                    primaryFrame = 14;
                } else if (isPlayable) {
                    primaryFrame = 15;
                } else {
                    primaryFrame = 13;
                }
                break;
            }
            case 4:
                primaryFrame = 5;
                secondaryFrame = 9;
                break;
            case 5:
                primaryFrame = 5;
                secondaryFrame = 12;
                break;
        }

        GameScreen.setFlag(false, screen.opcodes[primaryFrame], screen);
        GameScreen.setFlagEnabled(false, !(13 == primaryFrame), screen);
        GameScreen.setFlag(true, screen.opcodes[secondaryFrame], screen);
        GameScreen.setFlagEnabled(true, !(13 == secondaryFrame), screen);
    }

    public static void moveSelection(int step, boolean createWhenAtEdge, Anchor container) {
        if (container.layout == 2) {
            // Scrolling layout: find the first item that lies past the viewport in the given direction
            short[] pair = new short[2];
            Bounds[] items = container.children;
            int foundIndex = -1;
            if (step == 1) {
                for (int i = 0; i < container.childCount; i++) {
                    computeBounds(pair, items[i], true, container.viewport);
                    if (pair[1] > 0) {
                        foundIndex = i;
                        break;
                    }
                }
            } else {
                for (int i = container.childCount - 1; i >= 0; i--) {
                    computeBounds(pair, items[i], false, container.viewport);
                    if (pair[1] < 0) {
                        foundIndex = i;
                        break;
                    }
                }
            }
            if (foundIndex >= 0) {
                Bounds target = items[foundIndex];
                if (target instanceof Array && GameScreen.matchBytes(((Array) target).flags, (byte) 0)) {
                    Codec block = ((Array) items[foundIndex]).font;
                    Anchor navState = container.viewport;
                    int spacing = nodeSize(block);
                    GameScreen.scrollBy((short) 0, (short) (step * (block.lineSpacing + spacing)), navState);
                } else {
                    Anchor navState = container.viewport;
                    updateBounds(items[foundIndex], step == 1, navState);
                }
                if (container.layout == 2) {
                    applyScroll(container);
                } else {
                    refreshBorders(container);
                }
            }
            return;
        }

        int selectedIndex = container.selected;
        int currentIndex = selectedIndex;
        int itemCount = container.childCount;
        boolean wrapOnEdge = container.wrap;
        boolean createNewWhenNeeded = container.skipDisabled;

        do {
            currentIndex += step;
            int insertionIndex = currentIndex;
            if (currentIndex < 0) {
                currentIndex = itemCount - 1;
            }
            if (currentIndex >= itemCount) {
                currentIndex = 0;
            }

            if (wrapOnEdge) {
                if (currentIndex == selectedIndex) {
                    break;
                }
                continue;
            }

            if (currentIndex != insertionIndex) {
                currentIndex = insertionIndex - step;
                if (createNewWhenNeeded && !((Anchor) container.children[currentIndex]).enabled) {
                    currentIndex = container.selected;
                }
                break;
            }
        } while (createNewWhenNeeded && !((Anchor) container.children[currentIndex]).enabled);

        if (createWhenAtEdge) {
            if (container.lastSelected != container.selected) {
                container.selected = container.lastSelected;
            }
            GameScreen.moveSelection(currentIndex, true, container);
            return;
        }

        container.selected = currentIndex;
    }

    public static void advanceSlide(int index, int dtMillis, Tile cell) {
        if (dtMillis == 0) {
            dtMillis = 500;
        }
        if (!isMoved(cell)) {
            return;
        }

        // Positions and speeds are kept in thousandths of a pixel
        cell.remaining -= dtMillis;
        int oldX = cell.posX;
        int oldY = cell.posY;
        int dx = (cell.velX * dtMillis + cell.accX / 2 * (dtMillis * dtMillis)) / 1000;
        int dy = (cell.velY * dtMillis + cell.accY / 2 * (dtMillis * dtMillis)) / 1000;

        cell.velX += cell.accX * dtMillis;
        cell.velY += cell.accY * dtMillis;
        cell.posX += dx;
        cell.posY += dy;

        int targetX = cell.target[0] * 1000;
        int targetY = cell.target[1] * 1000;

        if ((oldX <= targetX && targetX <= cell.posX) || (oldX >= targetX && targetX >= cell.posX) || cell.remaining <= 0) {
            cell.posX = cell.target[0] * 1000;
            cell.velX = 0;
            cell.accX = 0;
        }

        if ((oldY <= targetY && targetY <= cell.posY) || (oldY >= targetY && targetY >= cell.posY) || cell.remaining <= 0) {
            cell.posY = cell.target[1] * 1000;
            cell.velY = 0;
            cell.accY = 0;
        }

        moveTo((short) (cell.posX / 1000), (short) (cell.posY / 1000), (Bounds) cell);
    }

    private static void readRecord(Reader reader, Buffer tmpBuffer) {
        switch (tmpBuffer.format) {
            case 3: {
                // Assembles the image bytes section by section from the reader
                int remaining = GameScreen.readCount(reader);
                short lenA = readShortFrom(reader);
                short lenB = readShortFrom(reader);
                boolean hasOptional = GameScreen.readFlag(reader);
                int headerSize = 33;
                int extraLen = lenA * 3;
                if (lenA > 0) {
                    extraLen += 12;
                    headerSize = 33 + extraLen;
                }
                if (lenB > 0) {
                    headerSize += lenB + 12;
                    remaining -= lenB + 4;
                }
                byte[] bytes = new byte[headerSize + (4 + remaining - 21 + 10 + 4)];
                int pos = writeBlock(reader, 17, bytes, writeString("", bytes, 0)) + extraLen;
                if (lenB > 0) {
                    bytes[pos++] = 0;
                    bytes[pos++] = 0;
                    bytes[pos++] = (byte) (lenB >>> 8);
                    bytes[pos++] = (byte) (lenB & 0xff);
                    pos = writeBlock(reader, lenB + 4, bytes, writeString("", bytes, pos));
                }
                pos = writeBlock(reader, 4, bytes, pos);
                pos = writeString("", bytes, pos);
                pos = writeBlock(reader, remaining - 21, bytes, pos);
                writeString("", bytes, pos);
                GameScreen.writeBytes(bytes, (byte[]) readValue((short) 5, false, false, reader), tmpBuffer);
                tmpBuffer.data = hasOptional ? bytes : null;
                break;
            }
            case 4:
                tmpBuffer.frames = (short[]) readValue((short) 7, false, false, reader);
                tmpBuffer.source = (Buffer) readValue((short) -21, true, false, reader);
                break;
            default: {
                Buffer src = (Buffer) readValue((short) -21, true, false, reader);
                tmpBuffer.width = src.width;
                tmpBuffer.height = src.height;
                byte[] bytes = (byte[]) readValue((short) 5, false, false, reader);
                GameScreen.writeBytes(src.data, bytes, tmpBuffer);
                tmpBuffer.data = null;
                break;
            }
        }
    }

    public static final void tileRegion(Buffer target, short tileWidth, short tileHeight, short offsetX, short offsetY,
            short sourceX, short sourceY, short maxWidth, short maxHeight, short areaX, short areaY, short areaWidth,
            short areaHeight, Palette palette) {
        short originX = palette.originX;
        short originY = palette.originY;
        short left = (short) (areaX + originX);
        short top = (short) (areaY + originY);
        int clipRight = palette.clipX + palette.clipWidth;
        int right = left + areaWidth;
        int clipBottom = palette.clipY + palette.clipHeight;
        int bottom = top + areaHeight;

        if (palette.clipX > left) {
            left = palette.clipX;
        }
        if (palette.clipY > top) {
            top = palette.clipY;
        }
        if (clipRight < right) {
            right = clipRight;
        }
        if (clipBottom < bottom) {
            bottom = clipBottom;
        }

        short visibleWidth = (short) (right - left);
        short visibleHeight = (short) (bottom - top);
        if (visibleWidth > 0 && visibleHeight > 0) {
            // Repeats the tile over the area, clipped to the palette's clip rectangle
            boolean fullHeight = areaY + originY == top && areaHeight == visibleHeight;
            int startX = left - originX;
            int endX = (short) (left + visibleWidth - 1) - originX;
            int endY = (short) (top + visibleHeight - 1) - originY;
            int doneY = 0;
            int y = top - originY;
            while (y <= endY) {
                int doneX = 0;
                int tileY = (y - areaY) % tileHeight;
                short rowHeight = (short) (tileHeight - tileY);
                short stepY = (short) (visibleHeight - doneY);
                if (rowHeight < stepY) {
                    stepY = rowHeight;
                }
                short fitHeight = (short) (stepY - offsetY);
                short drawHeight = maxHeight;
                if (fitHeight < maxHeight) {
                    drawHeight = fitHeight;
                }
                int x = startX;
                while (x <= endX) {
                    int tileX = (x - areaX) % tileWidth;
                    short columnWidth = (short) (tileWidth - tileX);
                    short stepX = (short) (visibleWidth - doneX);
                    if (columnWidth < stepX) {
                        stepX = columnWidth;
                    }
                    short fitWidth = (short) (stepX - offsetX);
                    short drawWidth = maxWidth;
                    if (fitWidth < maxWidth) {
                        drawWidth = fitWidth;
                    }
                    palette.aligned = fullHeight && x >= startX && x + tileWidth < endX && tileX == 0;
                    drawRegion(target, (short) (x + offsetX), (short) (y + offsetY), (short) (sourceX + tileX),
                            (short) (sourceY + tileY), drawWidth, drawHeight, palette);
                    x += stepX;
                    doneX += stepX;
                }
                y += stepY;
                doneY += stepY;
            }
            palette.aligned = false;
            return;
        }
    }

    public static void handlePlacementKey(byte cmd, GameScreen screen) {
        byte commandCode = cmd;
        Node node = screen.game;
        Node activeNode = node.players[node.selected];

        boolean performed = false;
        int nextTab = -1;
        for (int i = 0; i < 7; i++) {
            if (isMoved(activeNode.slots[i])) {
                performed = true;
                break;
            }
        }
        // Commands are ignored while a slot is still moving
        if (performed) {
            return;
        }

        switch (commandCode) {
            case 4:
                applyAction(7, 0, activeNode);
                break;

            case 8: {
                applyMode(!screen.view.zoomed, screen);
                GameScreen.refreshAll(screen);
                break;
            }

            case 10:
                applyAction(7, 1, activeNode);
                break;

            case 11: {
                if (1 == activeNode.kind) {
                    GameScreen.vibrateIfEnabled(screen);
                }
                break;
            }

            case 12:
                GameScreen.sleepMs(screen);
                break;

            case 13:
                sendEvent(2, activeNode);
                handleAction(2, -666, screen);
                break;

            case 14:
                sendEvent(3, activeNode);
                handleAction(3, -666, screen);
                break;

            case 15: {
                performed = true;
                int freeIndex = countFree(activeNode);
                if (!activeNode.slots[freeIndex].marked) {
                    nextTab = 11;
                }
                applyAction(0, countFree(activeNode), activeNode);
                break;
            }

            case 16: {
                performed = true;
                int freeIndex = countFree(activeNode);
                if (activeNode.slots[freeIndex].marked) {
                    nextTab = 12;
                }
                applyAction(1, countFree(activeNode), activeNode);
                break;
            }
        }

        if (nextTab != -1) {
            GameScreen.selectSlot(nextTab, screen.midlet.display);
        }
        if (performed) {
            chooseFrame(screen);
        }
    }

    public static final void arrangeItems(Anchor container) {
        if (container.childCount > 0) {
            Bounds first = container.children[0];
            Bounds last = container.children[container.childCount - 1];
            Anchor navState = container.viewport;
            boolean overflowing;
            if (container.vertical) {
                overflowing = (short) (last.y + last.height - 1) - first.y > navState.height;
            } else {
                overflowing = (short) (last.x + last.width - 1) - first.x > navState.width;
            }

            short justifiedX = navState.scrollX;
            short justifiedY = navState.scrollY;
            if (container.enabled && !overflowing) {
                // Center the items when they all fit
                if (container.vertical) {
                    justifiedY = (short) (-(navState.height + first.y - (short) (last.y + last.height - 1)) / 2);
                } else {
                    justifiedX = (short) (-(navState.width + first.x - (short) (last.x + last.width - 1)) / 2);
                }
            } else if (container.vertical) {
                justifiedY = first.y;
            } else {
                justifiedX = first.x;
            }

            GameScreen.scrollTo(justifiedX, justifiedY, navState);
        }

        layoutChildren(container);
        if (container.layout != 2) {
            refreshBorders(container);
            return;
        }

        applyScroll(container);
    }

    public static final void decodeOp(int opcode, Config config) {
        if (config.depth != -1) {
            GameScreen.clearState(0);
        }

        // 23 reopens the entry below the top of the history
        if (opcode == 23) {
            if (config.history[config.depth - 1] == 12) {
                config.depth--;
            }
            opcode = config.history[config.depth - 1];
            config.depth -= 2;
        }

        int frame = -1;
        if (opcode >= 8 && opcode <= 8) {
            frame = 22;
        } else if (opcode >= 9 && opcode <= 14) {
            frame = 26;
        } else {
            switch (opcode) {
                case 0:
                    frame = 11;
                    break;
                case 1:
                    frame = 12;
                    break;
                case 2:
                    frame = 13;
                    break;
                case 3:
                    frame = 14;
                    break;
                case 4:
                    frame = 21;
                    config.depth = -1;
                    break;
                case 5:
                    frame = 19;
                    break;
                case 6:
                    frame = 18;
                    break;
                case 7:
                    frame = 20;
                    break;
                case 15:
                    frame = 23;
                    break;
                case 16:
                    frame = 24;
                    break;
                case 17:
                    frame = 27;
                    break;
                case 18:
                case 19:
                case 20:
                    frame = 25;
                    break;
                case 21:
                    frame = 28;
                    break;
                case 22:
                    frame = 29;
                    config.depth = -1;
                    break;
            }
        }

        GameScreen node = null;
        if (opcode >= 0 && opcode <= 3) {
            node = new GameScreen(config, opcode, frame, 9);
        } else if (opcode >= 4 && opcode <= 21) {
            if (opcode >= 8 && opcode <= 8) {
                node = new GameScreen(config, opcode, frame, opcode - 8, 8);
            } else if (opcode >= 9 && opcode <= 14) {
                node = new GameScreen(config, opcode, frame, opcode - 9, 7);
            } else {
                switch (opcode) {
                    case 4:
                    case 5:
                    case 7:
                    case 16:
                    case 21:
                        node = new GameScreen(config, opcode, frame, 0);
                        break;
                    case 15:
                        node = new GameScreen(config, opcode, frame, 12);
                        break;
                    case 6:
                        node = new GameScreen(config, opcode, frame, 4);
                        break;
                    case 17:
                        node = new GameScreen(config, opcode, frame, 3);
                        break;
                    case 18:
                    case 19:
                    case 20:
                        node = new GameScreen(config, opcode, frame, 1);
                        break;
                }
            }
        } else if (opcode == 22) {
            node = new GameScreen(config, opcode, frame, 6);
        }

        config.depth++;
        config.history[config.depth] = opcode;
        GameScreen.linkNode((Anchor) config, (Bounds) node);
        pushState((byte) 2, node, -2);
    }

    public static void applyMode(boolean flipped, GameScreen screen) {
        GameScreen view = screen.view;
        view.zoomed = flipped;

        short[] center = pair((short) 181, (short) 181);
        if (view.zoomed) {
            center[0] = 367;
            center[1] = 367;
        }
        GameScreen.setSize(center[0], center[1], (Bounds) view);
        updateView(screen);

        Node node = screen.game.owner;
        short[] board = firstTwo(GameScreen.centerOf(screen.view));
        for (int i = 0; i < 7; i++) {
            Tile cell = node.slots[i];
            GameScreen.placeCell(board[0], board[1], cell);
            if (GameScreen.isAnimating(cell)) {
                GameScreen.resetCell(cell);
            }
        }

        if (flipped) {
            short[] offset = firstTwo(computeOffset(screen.view));
            GameScreen.scrollBy(offset[0], offset[1], screen.scrollBounds);
            return;
        }
        GameScreen.scrollTo((short) 0, (short) 0, screen.scrollBounds);
    }

    public static final void readFlags(int tag, Config config) {
        Bytes bytes = new Bytes(codeFor(tag));
        if (!recordExists(bytes)) {
            return;
        }

        BitStream stream = new BitStream(bytes, (byte) 0, 0);
        if (stream.valid && readInt(stream) == 6) {
            if (tag == 0) {
                config.soundEnabled = readByte(stream) != 0;
                config.musicEnabled = readByte(stream) != 0;
                config.vibrationEnabled = readByte(stream) != 0;
                config.tutorialDone = readByte(stream) != 0;
                config.option4 = readByte(stream) != 0;
                config.difficulty = readByte(stream);
                config.flag6 = readByte(stream) != 0;
                config.lastLevel = readByte(stream);

                // Big-endian shorts read straight from the stream
                for (int i = 0; i < 9; i++) {
                    int[] scores = config.bestScores;
                    short value = (short) (((stream.data[stream.position] & 0xff) << 8) + (stream.data[stream.position + 1] & 0xff));
                    stream.position += 2;
                    scores[i] = value;
                }

                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 15; col++) {
                        config.bestWords[row].set(col, readByte(stream));
                    }
                }
            } else {
                load(stream, config.game);
            }
        }
        finishStream(stream);
    }
}
