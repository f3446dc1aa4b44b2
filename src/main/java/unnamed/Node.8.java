package unnamed;

public final class Node extends Widget {
    public short[][] grid;
    public boolean flagged;
    public byte[] data;
    public int state;
    public Node parent;
    public boolean ready;
    public int value;
    public int kind;
    public int index;
    public Node link;
    public Node[] children;
    public short[][] table;
    public int counter;
    public byte[] bytes;
    public byte type;
    public int selected;
    public int mode;
    public short[] values;
    public short[][] matrix;
    public short[] bounds;
    public Node owner;
    public int total;
    public int level;
    public int extra;
    public Cell[] slots;

    private static void refreshView(int targetFlag, GameScreen screen) {
        Node node = screen.board.owner;
        Element element = screen.element;
        element.source = screen.view.flipped ? screen.bufferB : screen.bufferA;
        GameScreen.copyBuffer(element.buffer, element);

        GameScreen.showFrame(targetFlag, screen.element);

        short targetX = node.bounds[0];
        short targetY = node.bounds[1];
        GameScreen view = screen.view;
        short[] center = makePoint((short) 2, (short) 2);
        if (view.flipped) {
            center[0] = 2;
            center[1] = 2;
        }
        short[] tileCoords = copyPoint(GameScreen.findTile((int) targetX, (int) targetY, view));
        short[] delta = copyPoint(makePoint((short) (tileCoords[0] - center[0]), (short) (tileCoords[1] - center[1])));
        short[] viewOffset = copyPoint(computeOffset(screen.view));
        short width = boundsWidth((Bounds) screen.scrollBounds);
        short dx = (short) (delta[0] + width - viewOffset[0]);
        short height = GameScreen.heightOf(screen.scrollBounds);
        short[] screenDelta = copyPoint(makePoint(dx, (short) (delta[1] + height - viewOffset[1])));

        placeAt(screenDelta[0], screenDelta[1], screen.element);
        GameScreen.insertAfter((Bounds) screen.targetBounds, (Bounds) screen.element);
    }

    public static void chooseFrame(GameScreen screen) {
        Node tabBar = screen.board;
        Node activeNode = tabBar.children[tabBar.selected];
        int primaryFrame = 13;
        int secondaryFrame = 13;
        switch (tabBar.mode) {
            case 0:
                secondaryFrame = 11;
                if (14 == screen.board.level) {
                    primaryFrame = 4;
                    secondaryFrame = 10;
                }
                break;
            case 1:
                primaryFrame = 1;
                secondaryFrame = 11;
                switch (screen.board.state) {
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
                Node owner = screen.board.owner;
                secondaryFrame = 11;
                short[] ownerCoords = copyPoint(owner.bounds);
                boolean isPlayable = isPlayable(owner);
                if (!isPlayable && isCenterOccupied(ownerCoords[0], ownerCoords[1], owner) && !GameScreen.isWaiting(activeNode)) {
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
            Bounds[] items = container.items;
            int foundIndex = -1;
            if (step == 1) {
                for (int i = 0; i < container.count; i++) {
                    copyShortsInto(pair, items[i], true, container.viewport);
                    if (pair[1] > 0) {
                        foundIndex = i;
                        break;
                    }
                }
            } else {
                for (int i = container.count - 1; i >= 0; i--) {
                    copyShortsInto(pair, items[i], false, container.viewport);
                    if (pair[1] < 0) {
                        foundIndex = i;
                        break;
                    }
                }
            }
            if (foundIndex >= 0) {
                Bounds target = items[foundIndex];
                if (target instanceof Element && GameScreen.matchBytes(((Element) target).flags, (byte) 0)) {
                    Block block = ((Element) items[foundIndex]).block;
                    Anchor navState = container.viewport;
                    int spacing = nodeSize(block);
                    GameScreen.scrollBy((short) 0, (short) (step * (block.size + spacing)), navState);
                } else {
                    Anchor navState = container.viewport;
                    scrollIntoView(items[foundIndex], step == 1, navState);
                }
                if (container.layout == 2) {
                    linkAll(container);
                } else {
                    refreshBorders(container);
                }
            }
            return;
        }

        int selectedIndex = container.selected;
        int currentIndex = selectedIndex;
        int itemCount = container.count;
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
                if (createNewWhenNeeded && !((Anchor) container.items[currentIndex]).enabled) {
                    currentIndex = container.selected;
                }
                break;
            }
        } while (createNewWhenNeeded && !((Anchor) container.items[currentIndex]).enabled);

        if (createWhenAtEdge) {
            if (container.lastSelected != container.selected) {
                container.selected = container.lastSelected;
            }
            GameScreen.selectItem(currentIndex, true, container);
            return;
        }

        container.selected = currentIndex;
    }

    public static void advanceSlide(int index, int dtMillis, Cell cell) {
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

        placeRect((short) (cell.posX / 1000), (short) (cell.posY / 1000), (Bounds) cell);
    }

    private static void readRecord(Reader reader, Buffer tmpBuffer) {
        switch (tmpBuffer.format) {
            case 3: {
                // Assembles the image bytes section by section from the reader
                int remaining = GameScreen.readCount(reader);
                short lenA = readShort(reader);
                short lenB = readShort(reader);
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
                int pos = readRow(reader, 17, bytes, copyUntilZero("", bytes, 0)) + extraLen;
                if (lenB > 0) {
                    bytes[pos++] = 0;
                    bytes[pos++] = 0;
                    bytes[pos++] = (byte) (lenB >>> 8);
                    bytes[pos++] = (byte) (lenB & 0xff);
                    pos = readRow(reader, lenB + 4, bytes, copyUntilZero("", bytes, pos));
                }
                pos = readRow(reader, 4, bytes, pos);
                pos = copyUntilZero("", bytes, pos);
                pos = readRow(reader, remaining - 21, bytes, pos);
                copyUntilZero("", bytes, pos);
                GameScreen.writeBytes(bytes, (byte[]) readValue((short) 5, false, false, reader), tmpBuffer);
                tmpBuffer.data = hasOptional ? bytes : null;
                break;
            }
            case 4:
                tmpBuffer.palette = (short[]) readValue((short) 7, false, false, reader);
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
                    drawFrame(target, (short) (x + offsetX), (short) (y + offsetY), (short) (sourceX + tileX),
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

    public static void handleCommand(byte cmd, GameScreen screen) {
        byte commandCode = cmd;
        Node node = screen.board;
        Node activeNode = node.children[node.selected];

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
                clearSlots(7, 0, activeNode);
                break;

            case 8: {
                applyMode(!screen.view.flipped, screen);
                GameScreen.readMoreGamesMode(screen);
                break;
            }

            case 10:
                clearSlots(7, 1, activeNode);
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
                applyOp(2, activeNode);
                signalOp(2, -666, screen);
                break;

            case 14:
                applyOp(3, activeNode);
                signalOp(3, -666, screen);
                break;

            case 15: {
                performed = true;
                int freeIndex = countFree(activeNode);
                if (!activeNode.slots[freeIndex].toggled) {
                    nextTab = 11;
                }
                clearSlots(0, countFree(activeNode), activeNode);
                break;
            }

            case 16: {
                performed = true;
                int freeIndex = countFree(activeNode);
                if (activeNode.slots[freeIndex].toggled) {
                    nextTab = 12;
                }
                clearSlots(1, countFree(activeNode), activeNode);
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
        if (container.count > 0) {
            Bounds first = container.items[0];
            Bounds last = container.items[container.count - 1];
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

        updateLayout(container);
        if (container.layout != 2) {
            refreshBorders(container);
            return;
        }

        linkAll(container);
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
        applyFlags((byte) 2, node, -2);
    }

    public static void applyMode(boolean flipped, GameScreen screen) {
        GameScreen view = screen.view;
        view.flipped = flipped;

        short[] center = makePoint((short) 181, (short) 181);
        if (view.flipped) {
            center[0] = 367;
            center[1] = 367;
        }
        GameScreen.setSize(center[0], center[1], (Bounds) view);
        updateView(screen);

        Node node = screen.board.owner;
        short[] board = copyPoint(GameScreen.centerOf(screen.view));
        for (int i = 0; i < 7; i++) {
            Cell cell = node.slots[i];
            GameScreen.placeCell(board[0], board[1], cell);
            if (GameScreen.isAnimating(cell)) {
                GameScreen.resetCell(cell);
            }
        }

        if (flipped) {
            short[] offset = copyPoint(computeOffset(screen.view));
            GameScreen.scrollBy(offset[0], offset[1], screen.scrollBounds);
            return;
        }
        GameScreen.scrollTo((short) 0, (short) 0, screen.scrollBounds);
    }

    public static final void readFlags(int tag, Config config) {
        Bytes bytes = new Bytes(readPixels(tag));
        if (!sameBytes(bytes)) {
            return;
        }

        BitStream stream = new BitStream(bytes, (byte) 0, 0);
        if (stream.valid && readBits(stream) == 6) {
            if (tag == 0) {
                config.soundEnabled = readBit(stream) != 0;
                config.musicEnabled = readBit(stream) != 0;
                config.vibrationEnabled = readBit(stream) != 0;
                config.hintsEnabled = readBit(stream) != 0;
                config.tutorialEnabled = readBit(stream) != 0;
                config.difficulty = readBit(stream);
                config.confirmExit = readBit(stream) != 0;
                config.language = readBit(stream);

                // Big-endian shorts read straight from the stream
                for (int i = 0; i < 9; i++) {
                    int[] scores = config.scores;
                    short value = (short) (((stream.bytes[stream.pos] & 0xff) << 8) + (stream.bytes[stream.pos + 1] & 0xff));
                    stream.pos += 2;
                    scores[i] = value;
                }

                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 15; col++) {
                        config.progress[row].set(col, readBit(stream));
                    }
                }
            } else {
                readEntry(stream, config.record);
            }
        }
        closeStream(stream);
    }
}
