/*
 * Node holds a rack of seven Tile slots, where code 32 marks an empty slot and bit 0x40 marks a
 * blank, along with board arrays for cells, masks, word letters and scores. The static helpers
 * reorder and group rack tiles and work out whether a set of placed tiles forms one straight line.
 * determineOutcome checks a placement for linearity, connection, gaps and dictionary words.
 * applyAction dispatches numbered user actions; it reaches the board-owning Node through
 * parent2.owner and shared letter counts through parent2.nextState. extendBackward and extendLine
 * walk dictionary bits and board lines to build words and their scores.
 */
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
  public int score;
  public int[] bits2;
  public byte mode;
  public int bitStep;
  public int selected;
  public short[] coords;
  public short[][] offsets;
  public int[] childScores;
  public short[] bounds;
  public Node owner;
  public int level;
  public int direction;
  public Node head;
  public int choice;
  public int phase;
  public byte[] counts;
  public int bits;
  public Node fallback;
  public Tile[] slots;
  public int[][][] masks;
  public byte[][] anchorLetters;
  public Node nextState;

  /**
   * For each non-empty slot i that starts a group, adds to groupSizes[i] the number of slots from
   * i onward in that group; any two blanks share a group whatever their letter, other tiles only
   * on an exact code match. The caller must zero groupSizes first. Example: codes A, B, A, blank,
   * blank give groupSizes[0]=2, [1]=1, [3]=2, and 0 elsewhere.
   */
  private static void countGroupSizes(final int[] groupSizes, final Node tile) {
    boolean isIsomorphic;

    for (int i = 0; i < 7; ++i) {
      isIsomorphic = tile.slots[i].letter != 32;

      if (isIsomorphic) {
        byte source = tile.slots[i].letter;

        int j;

        // only the first slot of each group counts its members
        for (j = 0; j < i; ++j) {
          byte target = tile.slots[j].letter;

          // Two blanks count as the same group, so this slot is a later member.
          if ((32 != target) && ((target & 0x40) != 0) && ((source & 0x40) != 0)) {
            break;
          }

          if (target == source) {
            break;
          }
        }

        // j reaching i means no earlier slot belongs to this group, so the counting runs only once
        // per group.
        if (j >= i) {
          for (int k = i; k < 7; ++k) {
            byte matchSource = tile.slots[k].letter;

            if (((32 != matchSource) && ((matchSource & 0x40) != 0) && ((source & 0x40) != 0)) || (matchSource == source)) {
              ++groupSizes[i];
            }
          }
        }
      }
    }
  }

  /**
   * Returns 1 when the played tiles share slot 0's row, 0 when they share its column, and -1 when
   * slot 0 is off the board or the tiles are not in one line. The check stops at the first empty
   * slot, so the rack must be compacted first. Example: tiles at (3,5), (3,6), (3,8) give 1.
   */
  public static int chooseDirection(final Node post) {
    int orientation = -1;

    int row = post.slots[0].boardX;
    int col = post.slots[0].boardY;

    if ((-1 != row) && (-1 != col)) {
      boolean isIsomorphic = post.slots[1].letter != 32;

      if (isIsomorphic) {
        if (row == post.slots[1].boardX) {
          orientation = 1;
        } else if (col == post.slots[1].boardY) {
          orientation = 0;
        }

        // If slot 1 shares neither row nor column with slot 0, orientation stays -1 and is
        // returned unchanged.
        if (-1 != orientation) {
          for (int i = 2; i < 7; ++i) {
            if (32 == post.slots[i].letter) {
              break;
            }

            if (0 == orientation) {
              if (col != post.slots[i].boardY) {
                return -1;
              }
            } else if (1 == orientation) {
              if (row != post.slots[i].boardX) {
                return -1;
              }
            }
          }
        }
      } else if (((row > 0) && !isEmptyCell(row - 1, col, post)) || ((row < 14) && !isEmptyCell(row + 1, col, post))) {
        // a single tile takes the direction of its neighbours on the board
        orientation = 0;
      } else if (((col > 0) && !isEmptyCell(row, col - 1, post)) || ((col < 14) && !isEmptyCell(row, col + 1, post))) {
        // A lone tile with only left or right neighbours runs along its row.
        orientation = 1;
      } else {
        // A lone tile with no neighbours at all defaults to 0.
        orientation = 0;
      }
    }

    return orientation;
  }

  /**
   * Performs action on node's rack; se is the board node reached through parent2.owner. Case 19
   * breaks instead of returning, with the same effect, and values above 24 do nothing.
   */
  private static void applyAction(final int action, final int target, final Node node) {
    Node se = node.parent2.owner;

    switch (action) {
    case 0:
    case 1: {
      boolean status = 0 == action;

      selectTile(target, status, node);

      return;
    }
    case 2:
    case 3: {
      int currentSize = countFree(node);
      // Action 2 steps left and 3 steps right. Adding 7 before the modulo keeps the index
      // non-negative: from slot 0, (7+0-1)%7 gives 6.
      int direction = 2 == action ? -1 : 1;

      // In kind 1 with a confirmed slot at the current index, the tile itself is relocated by
      // swapSlots or moveTile, rather than the selection alone changing.
      if ((1 == node.kind) && node.slots[currentSize].marked) {
        int nextOffset = (7 + currentSize + direction) % 7;
        boolean regionEmpty = 32 == node.slots[nextOffset].letter;

        // wrapping from one end onto an empty slot swaps instead of moving
        if (regionEmpty && (((0 == currentSize) && (6 == nextOffset)) || ((6 == currentSize) && (0 == nextOffset)))) {
          swapSlots(currentSize, nextOffset, node);
          return;
        }

        moveTile(currentSize, nextOffset, node);
        return;
      }

      // If no slot is occupied, seven steps bring led back to the slot next to the current one,
      // and that slot is selected.
      int led = (7 + countFree(node) + direction) % 7;

      // go on to the next occupied slot, at most once around the rack
      for (int tries = 1; (tries <= 7) && !isWordValidSlot(led, node); led = (7 + led + direction) % 7, ++tries) {
      }

      GameScreen.selectSlot(led, node);

      return;
    }
    case 4: {
      GameScreen.selectSlot(target, node);
      return;
    }

    case 5: {
      swapSlots(countFree(node), target, node);
      return;
    }

    case 6: {
      moveTile(countFree(node), target, node);
      return;
    }

    case 7: {
      int size = GameScreen.countTiles(node);

      boolean[] movedFlags = new boolean[7];

      boolean next = true;

      // Passes repeat while any swap happened, with at most 7 passes; when target is 1 this makes
      // a bubble sort.
      for (int i = 0; (i < 7) && next; ++i) {
        next = false;

        for (int j = 0; j < 6; ++j) {
          boolean swap = true;

          int newIndex = j + 1;

          byte left = node.slots[j].letter;
          byte right = node.slots[newIndex].letter;

          if (1 == target) {
            // sort: empty slots last, blanks after the letters
            if (32 == left) {
              swap = true;
            } else if (32 == right) {
              swap = false;
            } else {
              // Swaps only when the right tile is not a blank and either the left one is a blank
              // or its letter index (low six bits) is larger. Example: C (2) before A (0) swaps
              // because 2 > 0.
              swap = ((right & 0x40) == 0) && (((left & 0x40) != 0) || ((byte) (left & 0x3f) > (byte) (right & 0x3f)));
            }
          } else if ((0 == target) && (32 != left)) {
            // shuffle: pick a random slot not used yet
            newIndex = GameScreen.randomRange((short) 0, (short) (size - 1));

            if (movedFlags[newIndex]) {
              // When the random index is taken, the first unused index below size-1 is used
              // instead.
              for (int k = 0; k < (size - 1); ++k) {
                if (!movedFlags[k]) {
                  newIndex = k;
                  movedFlags[k] = true;
                  break;
                }
              }
            } else {
              movedFlags[newIndex] = true;
            }
          }

          if (swap) {
            swapSlots(j, newIndex, node);
            next = true;
          }
        }
      }

      return;
    }

    case 8: {
      node.kind = 3;
      return;
    }

    case 9:
    case 10:
    case 11:
    case 12: {
      sendEvent(action, se);
      return;
    }

    case 13: {
      // Places the chosen rack tile at the board position that firstTwo derives from se.bounds;
      // moveCursor is skipped when the tile is a blank.
      byte operator = node.slots[target].letter;

      short[] out = firstTwo(se.bounds);

      placeTile(operator, out[0], out[1], se);

      if ((operator & 0x40) == 0) {
        GameScreen.moveCursor(se);
      }

      return;
    }

    case 14: {
      // Takes the tile under the board cursor back into rack slot target. Clearing the code to 32
      // and then compacting keeps se's played slots contiguous.
      byte target2 = GameScreen.findCursorCell(se).letter;
      Tile slot2 = GameScreen.findCursorCell(se);

      if (GameScreen.isVisible(slot2)) {
        GameScreen.releaseTile(slot2);
      }

      slot2.letter = 32;

      compactTiles(se);

      node.slots[target].letter = target2;

      return;
    }

    case 15:
    case 16: {
      return;
    }

    case 17: {
      GameScreen.moveCursor(se);

      return;
    }

    case 18: {
      // Phase 3 is set only by action 23, so buffered exchange tiles are returned to the counts
      // only after such an exchange.
      if (3 == node.phase) {
        int capacity = nameLength(node);

        // count the buffered tiles back; blanks go under index 26
        for (int i = 0; i < capacity; ++i) {
          Node nd = node.parent2.nextState;

          byte letter = node.buffer[i];
          byte index = (byte) (letter & 0x3f);

          boolean stage = (letter & 0x40) != 0;

          if (stage) {
            index = 26;
          }

          // Counts are indexed by the low six bits of the code, with every blank under 26.
          // Example: 0x43 adds to counts[3], and any code with 0x40 set adds to counts[26].
          ++nd.counts[index];

          node.buffer[i] = 32;
        }
      }

      node.kind = 0;

      return;
    }

    case 19: {
      node.kind = 2;

      break;
    }

    case 20: {
      node.kind = 1;

      return;
    }

    case 21: {
      node.kind = 2;

      return;
    }

    case 22: {
      Node owner = node.parent2.owner;

      // Only results 0 and 6 let the move go ahead; any other result puts the node in kind 6 and
      // stops.
      node.bits = determineOutcome(owner);

      if ((0 != node.bits) && (6 != node.bits)) {
        node.kind = 6;
        return;
      }

      if (isComputer(node)) {
        Node placed = node.parent2.owner;

        int length = tileCount(placed);

        // take the played tiles off this rack
        for (int i = 0; i < length; ++i) {
          byte code = placed.slots[i].letter;

          for (int j = 0; j < 7; ++j) {
            byte code2 = node.slots[j].letter;

            // Same matching rule as countGroupSizes: any blank on the rack stands for a played
            // blank, and other tiles need an exact code.
            if (((32 != code2) && ((code2 & 0x40) != 0) && ((code & 0x40) != 0)) || (code2 == code)) {
              removeTile(j, node);

              break;
            }
          }
        }
      }

      int length = tileCount(owner);

      for (int i = 0; i < length; ++i) {
        short row = (short) owner.slots[i].boardX;
        short col = (short) owner.slots[i].boardY;

        // Writes each played tile into the board cells at its row and column, using the value from
        // computeOffset.
        owner.cells[row][col] = GameScreen.computeOffset(owner.slots[i].letter, row, col, owner);
      }

      if (1 == chooseDirection(owner)) {
        GameScreen.advanceTurn(owner);
      }

      byte[] slotVal0 = new byte[16];
      byte[] slotVal1 = new byte[16];

      for (int i = 0; i < 7; ++i) {
        boolean status = 32 != owner.slots[i].letter;

        if (!status) {
          break;
        }

        updateCrossChecks(owner.slots[i].boardX, owner.slots[i].boardY, slotVal0, slotVal1, owner);
      }

      // The per-tile updateCrossChecks pass runs before this unconditional advanceTurn and the slot-0 pass
      // runs after it. The extra calls depend on the word's direction.
      GameScreen.advanceTurn(owner);

      updateCrossChecks(owner.slots[0].boardX, owner.slots[0].boardY, slotVal0, slotVal1, owner);

      if (1 == owner.direction) {
        GameScreen.advanceTurn(owner);
      }

      clearRack(true, owner);

      node.phase = 1;

      Node parent = node.parent2;

      // The turn's score is stored for the selected child before score gains the board node's
      // count sum, so score builds up a running total.
      parent.childScores[parent.selected] = node.score;

      node.score = totalScore(node.parent2.owner) + node.score;

      if (!isComputer(node)) {
        int groups = 0;

        for (int i = 0; i < GameScreen.countWords(owner); ++i) {
          short score = owner.coords[i];
          Bytes identifier = new Bytes(GameScreen.frameY(i, owner));

          Config config = (Config) GameScreen.session.config;

          int index = node.parent2.count2;

          // A word's score and text are recorded in the config only when they beat the stored
          // value at this index.
          if (score > GameScreen.tileAt(1, index, config)) {
            raiseCell(1, index, score, config);

            copyInto(identifier, config.bestWords[index]);
          }

          groups += score;
        }

        // groups holds the sum of all word scores of the move.
        raiseCell(2, node.parent2.count2, groups, (Config) GameScreen.session.config);
      }

      node.parent2.offset = -1;

      node.kind = 7;

      return;
    }

    case 23: {
      node.kind = 4;
      node.phase = 3;

      int count = GameScreen.countTiles(node);

      // move the confirmed tiles into the buffer
      for (int i = 0; i < count; ++i) {
        if (node.slots[i].marked) {
          // nameLength is asked again for each tile, so confirmed tiles fill the buffer in
          // order.
          int free = nameLength(node);

          node.buffer[free] = node.slots[i].letter;

          removeTile(i, node);
        }
      }

      refillRack(node);

      return;
    }

    case 24: {
      node.kind = 8;

      node.phase = 2;

      return;
    }

    default:
      break;
    }
  }

  /**
   * Walks back along line side from collectionIndex to the first letter of the word. It then
   * copies the word into anchorLetters[magnitude] and sums tile values into coords[magnitude]; the
   * new tile's value is scaled by offSign and the total by computation. The start and end cells go
   * to offsets and crossChecks. Example: letters at positions 3 and 4 with the new tile at 5 give
   * start 3, three letters, and a stop at the empty cell 6.
   */
  private static void extendLine(final int side, final int collectionIndex, final int magnitude, final int offSign, final int computation, final int slotIndex, final Node node) {
    int position = collectionIndex;
    int steps = 0;

    // walk back to the first letter of the word
    for (; (steps < 15) && ((position - 1) >= 0) && !isEmptyCell(side, position - 1, node); --position, ++steps) {
    }

    // pair takes its two arguments in the opposite order when direction is 1, so side is always
    // the fixed line coordinate.
    if (0 == node.direction) {
      GameScreen.copy(pair((short) side, (short) position), node.offsets[magnitude]);
    } else {
      GameScreen.copy(pair((short) position, (short) side), node.offsets[magnitude]);
    }

    int length;

    for (length = 0; (length < 15) && (position < 15); ++length, ++position) {
      boolean occupied = !isEmptyCell(side, position, node);

      if (occupied) {
        node.anchorLetters[magnitude][length] = letterAt(side, position, node);

        node.coords[magnitude] = (short) (node.coords[magnitude] + GameScreen.readNibble(node.anchorLetters[magnitude][length], node.parent2.nextState));
      } else {
        // only the new tile may fill an empty cell, and only at its own position
        if ((32 == node.slots[slotIndex].letter) || (collectionIndex != position)) {
          break;
        }

        node.anchorLetters[magnitude][length] = node.slots[slotIndex].letter;

        node.coords[magnitude] = (short) (node.coords[magnitude] + (GameScreen.readNibble(node.slots[slotIndex].letter, node.parent2.nextState) * offSign));
      }
    }

    if (0 == node.direction) {
      GameScreen.copy(pair((short) side, (short) (position - 1)), node.crossChecks[magnitude]);
    } else {
      GameScreen.copy(pair((short) (position - 1), (short) side), node.crossChecks[magnitude]);
    }

    node.coords[magnitude] = (short) (node.coords[magnitude] * computation);
    // Terminates the letters with 32; with at most 15 letters the row needs room for 16 entries.
    node.anchorLetters[magnitude][length] = 32;
  }

  /**
   * Builds candidate words backwards from end on line, taking rack tiles along dictionary
   * branches. Each chosen tile is written into tile[length] with 32 after it, and is cleared from
   * the rack by removeTile before recursing; afterwards its slot code is restored. A blank may be
   * used only once per word and only while depth is not negative.
   */
  private static void extendBackward(final byte[] tile, final int nodeIndex, final int end, final int line, final int length, final int depth, final boolean usedBlank, final Node dictionary, final Node board) {
    Node screen = board.parent2.owner;

    int start = end - length;

    boolean matchMove = GameScreen.matchBytes(tile, length, start, line, board);

    if (matchMove) {
      // When the cell before the word is empty but the next one after start is filled, the word is
      // evaluated with an end moved past the letters.
      if (((start + 1) < 15) && isEmptyCell(start, line, screen) && !isEmptyCell(start + 1, line, screen)) {
        extendForward(tile, nodeIndex, start + length + 1, line, false, depth, usedBlank, dictionary, board);
      }

      if ((0 == start) || isEmptyCell(start - 1, line, screen)) {
        extendForward(tile, nodeIndex, end, line, false, depth, usedBlank, dictionary, board);
      }
    }

    // The word is extended further back only if the cell before start, and the one before that if
    // any, are both empty.
    if ((start > 0) && isEmptyCell(start - 1, line, screen) && ((start == 1) || isEmptyCell(start - 2, line, screen))) {
      // The 5 bits after nodeIndex give this dictionary node's branch count, and each branch is 5
      // bits plus bitStep wide.
      final int raw2 = readBits(dictionary.bits2, 1 + nodeIndex, 5);

      int caret = childSpan(nodeIndex, raw2);

      int nextIndex = 0;

      // try every branch of the dictionary node with a tile from the rack
      while (nextIndex < raw2) {
        if (-1 == caret) {
          break;
        }

        byte theBits = (byte) readBits(dictionary.bits2, caret, 5);

        byte curBits = theBits;

        int nextIndex2 = GameScreen.findSlot(theBits, true, board);

        boolean curr = -1 != nextIndex2;

        if (curr) {
          curr = GameScreen.randomRange((short) 1, (short) 100) >= 0;
        }

        if (curr) {
          boolean flagHasValue = (board.slots[nextIndex2].letter & 0x40) != 0;

          if (flagHasValue) {
            curBits = withFlag(theBits, true);
          }

          if (!flagHasValue || (!usedBlank && (depth >= 0))) {
            tile[length] = curBits;
            tile[1 + length] = 32;

            removeTile(nextIndex2, board);

            extendBackward(tile, GameScreen.cellAt(getCount(caret, dictionary), dictionary), end, line, 1 + length, 1 + depth, flagHasValue || usedBlank, dictionary, board);

            board.slots[nextIndex2].letter = curBits;

            tile[length] = 32;
          }
        }

        caret += 5 + dictionary.bitStep;
        ++nextIndex;
      }
    }
  }

  /**
   * Determines the outcome of the current turn.
   */
  public static final int determineOutcome(final Node node) {
    // Results: 0 valid, 1 not linked with an empty centre, 2 not linked with an occupied centre, 3
    // not in one line or with a gap, 4 a single tile that links to nothing, 5 an unknown word (the
    // rejected word's index goes to parent2.choice), 6 an unknown longer word. Each check runs
    // only while the result is still 0.
    int resultFlag = 0;

    // Check if the tile sequence is linear
    int direction = chooseDirection(node);

    if (direction != -1) {
      // Linear arrangement confirmed, sort the tiles
      int length = tileCount(node) - 1;
      int checkDirection = chooseDirection(node);

      // Bubble sort to order the tiles along the line
      for (int i = length; i >= 0; --i) {
        for (int j = 1; j <= i; ++j) {
          // Compare adjacent tiles and swap if necessary based on the direction
          if (((node.slots[j - 1].boardX > node.slots[j].boardX) && (checkDirection == 0)) || ((node.slots[j - 1].boardY > node.slots[j].boardY) && (checkDirection == 1))) {
            Tile swapTemp = node.slots[j - 1];

            node.slots[j - 1] = node.slots[j];
            node.slots[j] = swapTemp;
          }
        }
      }
    } else {
      resultFlag = 3; // Not a linear arrangement
    }

    // This advanceTurn is matched by the one at the end, which depends on node.direction.
    if ((resultFlag == 0) && (direction == 1)) {
      GameScreen.advanceTurn(node);
    }

    // Check if the tiles touch the centre or a placed tile
    if (resultFlag == 0) {
      boolean linked = false;

      for (int i = 0; i < 7; ++i) {
        boolean validTile = 32 != node.slots[i].letter;

        if (!validTile) {
          break;
        }

        int yPos = node.slots[i].boardX;
        int xPos = node.slots[i].boardY;

        if ((yPos == 7) && (xPos == 7)) {
          linked = true;
        } else if (!linked && hasChild(yPos, xPos, node)) {
          linked = true;
        }
      }

      // Determine the outcome based on connections
      if (!linked) {
        if (!isEmptyCell(7, 7, node)) {
          resultFlag = 2;
        } else {
          resultFlag = 1;
        }
      }
    }

    // Check for gaps between tiles
    if (resultFlag == 0) {
      boolean gapDetected = false;
      int size = tileCount(node);

      for (int length = 0; (length < size) && !gapDetected; ++length) {
        int row = node.slots[length].boardX;
        int col = node.slots[length].boardY;

        // Only rows between consecutive tiles in the same column are checked. Example: tiles in
        // rows 3 and 6 check rows 4 and 5.
        if (((length + 1) < 7) && (node.slots[length + 1].letter != 32)) {
          int nextRow = node.slots[1 + length].boardX;

          for (int yPos = 1 + row; yPos < nextRow; ++yPos) {
            if (isEmptyCell(yPos, col, node)) {
              gapDetected = true;
              break;
            }
          }
        }
      }

      if (gapDetected) {
        resultFlag = 3;
      }
    }

    // Handle single tile case
    if (resultFlag == 0) {
      boolean centreEmpty = isEmptyCell(7, 7, node);

      if (centreEmpty && (1 == tileCount(node)) && !hasChild(node.slots[0].boardX, node.slots[0].boardY, node)) {
        resultFlag = 4;
      }
    }

    if (resultFlag == 0) {
      scoreMove(node);

      node.parent2.choice = 0;

      Node parent = node.parent2;
      Node grandparent = parent.players[parent.selected];
      int level = node.parent2.level;

      // word checking is skipped when option 2 is set
      if (!((Config) GameScreen.session.config).cheats[2]) {
        for (int i = 0; (i < 8) && (node.anchorLetters[i][0] != 32); ++i) {
          boolean inFirst = false;
          boolean inSecond = false;

          if (!isComputer(grandparent)) {
            inFirst = isWordValid(node.anchorLetters[i], node.parent2.parent);
            inSecond = isWordValid(node.anchorLetters[i], node.parent2.fallback);
          } else if (level == 2) {
            inFirst = isWordValid(node.anchorLetters[i], node.parent2.parent);
          }

          if (!isWordValid(node.anchorLetters[i], node.parent2.head) && !inFirst && !inSecond) {
            if (isComputer(grandparent) || (indexOfSpace(node.anchorLetters[i]) <= 6)) {
              node.parent2.choice = i;
              resultFlag = 5;
              break;
            }

            // Unlike result 5 this does not stop the loop, so a later word can still turn the
            // result into 5.
            resultFlag = 6;
          }
        }
      }
    }

    if (node.direction == 1) {
      GameScreen.advanceTurn(node);
    }

    return resultFlag;
  }

  /**
   * Sets the mask bit for a specific position.
   */
  private static void setMaskBit(final int bitIndex, final boolean enabled, final int row, final int col, final Node node) {
    // Clears the bit and then sets it again if enabled, in the plane chosen by node.direction.
    // Example: bitIndex 3 gives mask 8.
    final int bitMask = 1 << bitIndex;

    int current = node.masks[node.direction][row][col] & ~bitMask;

    if (enabled) {
      current |= bitMask;
    }

    node.masks[node.direction][row][col] = current;
  }

  /**
   * Adds readNibble values for every non-empty slot; unlike most loops here it does not stop at
   * the first empty slot.
   */
  private static int sumTileValues(final Node node) {
    int sum = 0;

    for (int i = 0; i < 7; ++i) {
      if (32 != node.slots[i].letter) {
        sum += GameScreen.readNibble(node.slots[i].letter, node.parent2.nextState);
      }
    }
    return sum;
  }
}
