/*
 * Collects static helpers for zero-terminated byte strings, glyph metrics, record-store
 * persistence, bit and integer packing, and singly linked Bounds lists, next to a Node whose
 * constructor kind picks its role. Kind 3 builds a game holder with head, parent, fallback, owner
 * and nextState nodes, and other kinds get word and count buffers. In mode 6, update plays a
 * computer turn on a 15x15 board as a time-sliced search. Its scan cursor lives in state, level,
 * state2 and offset, so each call resumes where the previous one stopped. After enough accumulated
 * time it submits the word in buffer2 at coords and selected, or else marks rack slots for
 * exchange or passes, then finishes the turn.
 */
package unnamed;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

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
	/**
	 * In update, parent2.owner is the board that is searched, and parent2.head and parent2.parent are the
	 * players whose racks are tried.
	 */
	public Node parent2;
	public Node[] players;
	public short[][] crossChecks;
	public int offset;
	/**
	 * Holds the word that update submits, with its length taken as the index of the first byte 32.
	 */
	public byte[] buffer2;
	/**
	 * The glyph table stores 8 shorts per glyph, so glyph g starts at index g << 3.
	 */
	public int score;
	public int[] bits2;
	public byte mode;
	public int bitStep;
	public int selected;
	public int state2;
	public short[] coords;
	public short[][] offsets;
	public int[] childScores;
	public short[] bounds;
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
	public Tile[] slots;
	public int bestChild;
	public int[][][] masks;
	public byte[][] anchorLetters;
	public int[] options;
	public Node nextState;
	public boolean active;

	/**
	 * Returns 0 for byte -1, for byte 10 and for characters that map to glyph 255. Otherwise it
	 * reads slot 2 when first and second are both set, or slot 6 when they are not, and adds slot
	 * 4 unless tight is set.
	 */
	private static int getGlyphAdvance(Buffer buffer, byte ch, boolean tight, boolean first, boolean second, Codec codec) {
		int advance = 0;
		short[] glyphs = buffer.frames;
		int glyph = GameScreen.lookupColor(ch, codec);
		if (ch != -1 && ch != 10 && glyph != 255) {
			int base = glyph << 3;
			if (first && second)
				advance = glyphs[base + 2];
			else
				advance = glyphs[base + 6];
			if (!tight)
				advance += glyphs[base + 4];
		}
		return advance;
	}

	public static final boolean sameBytes(Bytes first, Bytes second) {
		// Compares the lengths up to the zero terminators first, so bytes after a terminator never
		// affect the result.
		int length = textLength(second.bytes);
		if (textLength(first.bytes) != length)
			return false;
		for (int position = 0; position < length; position++) {
			if (second.bytes[position] != first.bytes[position])
				return false;
		}
		return true;
	}

	public static void loadPlayerData(GameScreen screen) {
		initLayout(screen);
		screen.scoreBar = (Bounds) GameScreen.entry(4, screen.resources);
		screen.scorePanel = (Anchor) GameScreen.entry(5, screen.resources);
	}

	/**
	 * Fills length bytes of bs from index start and returns the index just past them, so repeated
	 * calls can fill one array in sequence.
	 */
	private static int writeBlock(Reader source, int length, byte[] bs, int start) {
		readFully(bs, start, length, source.stream);
		return start + length;
	}

	public static final void addIfAbsent(Widget widget, Group group) {
		int found = group.items.indexOf(widget);
		boolean present = found >= 0;
		if (!present)
			group.items.addElement(widget);
	}

	public static final void applyColor(Array label, boolean bold, GameScreen screen) {
		Codec font;
		if (bold)
			font = screen.boldFont;
		else
			font = screen.plainFont;
		// Acts only when the font actually changes, so repeated calls with the same flag trigger
		// no layout or repaint.
		if (label.font != font) {
			label.font = font;
			wrapText(label);
			if (!label.visible)
				GameScreen.setVisible(true, label);
			layoutChildren(label);
		}
	}

	/**
	 * Fills the half-open range [from, to) from consecutive entries; for example from 2, to 5 and
	 * first 10 store entries 10, 11 and 12 in tracks[2] to tracks[4].
	 */
	public static void writeRange(Reader source, int from, int to, int first, Cursor target) {
		int shift = 0;
		for (/**/; from < to; from++) {
			target.tracks[from] = (Sound) GameScreen.entry(first + shift, source);
			shift++;
		}
	}

	public static Bytes codeFor(int kind) {
		byte[] code = new byte[2];
		code[1] = (byte) 0;
		// For kinds outside 0 to 3 the first byte stays 0, so the result's text has zero length.
		switch (kind) {
		default:
			break;
		case 0:
			code[0] = (byte) 122;
			break;
		case 1:
			code[0] = (byte) 120;
			break;
		case 2:
			code[0] = (byte) 121;
			break;
		case 3:
			code[0] = (byte) 119;
			break;
		}
		return new Bytes().append(new Bytes(code));
	}

	/**
	 * In write mode any existing store is deleted first, with a missing store ignored, so the
	 * store holds exactly one record afterwards. In read mode the record with the highest ID is
	 * returned. If a RecordStoreException occurs, bs is returned as it was passed.
	 */
	private static byte[] storeRecord(Bytes name, byte[] bs, int length, boolean write) {
		String recordName = toText(name);
		if (write) {
			try {
				RecordStore.deleteRecordStore(recordName);
			} catch (RecordStoreException e) {
			}
		}
		try {
			RecordStore recordStore = RecordStore.openRecordStore(recordName, write);
			if (write) {
				// A length of -1 means the whole array.
				if (length == -1)
					length = bs.length;
				recordStore.addRecord(bs, 0, length);
			} else
				bs = recordStore.getRecord(recordStore.getNextRecordID() - 1);
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}
		return bs;
	}

	// Reads a bit field of the given width starting at a bit position; may span two words.
	public static int readBits(int[] words, int start, int width) {
		int word = start >> 5;
		int available = 32 - (start - (word << 5));
		if (width <= available)
			return words[word] << available - width >>> 32 - width;
		int low = readBits(words, start, available);
		return readBits(words, start + available, width - available) << available | low;
	}

	// Writes the decimal digits right-aligned before position 15 and returns the first used index.
	public static int formatInt(byte[] bs, int value) {
		boolean negative = false;
		if (value < 0) {
			negative = true;
			value = -value;
		}
		int first = 15;
		bs[15] = (byte) 0;
		do {
			bs[--first] = (byte) (48 + value % 10);
			value /= 10;
		} while (value != 0);
		if (negative)
			bs[--first] = (byte) 45;
		return first;
	}

	/**
	 * Stores the value big-endian in the first four bytes of packet.data, so 0x01020304 becomes
	 * 01 02 03 04, then hands those four bytes to the packet.
	 */
	private static void writeInt(int value, BitStream packet) {
		byte[] buffer = packet.data;
		buffer[0] = (byte) (0xff & value >> 24);
		buffer[1] = (byte) (0xff & value >> 16);
		buffer[2] = (byte) (0xff & value >> 8);
		buffer[3] = (byte) (0xff & value);
		GameScreen.writeBytes(buffer, 4, packet);
	}

	/**
	 * The stream order is fixed: four shorts x, y, width and height, then one tag byte whose low
	 * bit sets enabled.
	 */
	public static void readBoundsInto(Reader source, Bounds bounds) {
		bounds.x = readShortFrom(source);
		bounds.y = readShortFrom(source);
		bounds.width = readShortFrom(source);
		bounds.height = readShortFrom(source);
		boolean enabled = (readTag(source) & 1) != 0;
		bounds.enabled = enabled;
	}

	/**
	 * A start at or past the text length gives a fresh empty Bytes. A negative or too large length
	 * is clamped, so size 10, start 4 and length -1 yield 6 bytes.
	 */
	private static Bytes sliceBytes(int start, int length, Bytes text) {
		int size = textLength(text.bytes);
		if (start >= size)
			return new Bytes();
		int remaining = size - start;
		if (length < 0 || length > remaining)
			length = remaining;
		return new Bytes(text, start, length);
	}

	private static boolean isChildIdle(int childIndex, GameScreen screen) {
		if (((Anchor) GameScreen.entry(1, childAt(childIndex, (Anchor) screen.scoreLayers))).selected == 0)
			return true;
		return false;
	}

	public static final void clearConfig(Config config) {
		for (int i = 0; i < config.bestScores.length; i++)
			config.bestScores[i] = 0;
		// Only the first three names are emptied, by copying a new empty Bytes into each one in
		// place.
		for (int i = 0; i < 3; i++) {
			Bytes name = config.bestWords[i];
			Bytes empty = new Bytes();
			copyInto(empty, name);
		}
	}

	private static byte[] readBytes(int length, Reader source) {
		byte[] bs = new byte[length];
		readFully(bs, 0, length, source.stream);
		return bs;
	}

	/**
	 * Writes each char as two bytes, high byte first, with no terminator, and returns the next
	 * free position.
	 */
	public static int writeString(String string, byte[] bs, int position) {
		int length = string.length();
		for (int i = 0; i < length; i++) {
			char c = string.charAt(i);
			bs[position++] = (byte) (c >>> 8);
			bs[position++] = (byte) (c & 0xff);
		}
		return position;
	}

	public static void updateFlag(GameScreen screen) {
		// The status box is shown only while the board centre is unoccupied.
		GameScreen.setVisible(!isCenterOccupied(screen.game.owner), (Bounds) screen.statusBox);
	}

	private static int charAdvance(byte ch, boolean tight, boolean first, boolean second, Codec codec) {
		return getGlyphAdvance(codec.glyphs, ch, tight, first, second, codec.charMap);
	}

	/**
	 * If the node is the tail, the tail moves back to its predecessor; if it is the head, the head
	 * moves to its successor. Its next link is cleared so it can be reinserted.
	 */
	public static final void unlinkNode(Bounds node, Anchor list) {
		Bounds next = node.next;
		Bounds previous = findPrevious(node, list);
		if (next == null)
			list.tail = previous;
		if (previous != null)
			previous.next = next;
		else
			list.head = next;
		node.next = null;
		layoutChildren(node);
	}

	private static void raiseCell(int row, int column, int value, Config config) {
		// Only raises a cell; the cells are stored row-major with three columns, so row 2, column
		// 1 is index 7.
		if (value > GameScreen.tileAt(row, column, config))
			config.bestScores[row * 3 + column] = value;
	}

	public static final boolean isTopStatus(Bounds node) {
		Bounds top;
		// Climbs to the root of the parent chain and compares it with the current screen's top.
		do {
			top = node;
			node = node.parent;
		} while (node != null);
		if (top == GameScreen.session.config)
			return true;
		return false;
	}

	public static short[] makeQuad(short first, short second, short third, short fourth) {
		short[] values = new short[4];
		values[0] = first;
		values[1] = second;
		values[2] = third;
		values[3] = fourth;
		return values;
	}

	public static final short[] copy3(short[] source, short[] target) {
		target[0] = source[0];
		target[1] = source[1];
		target[2] = source[2];
		return target;
	}

	public static final void notifyChain(Bounds sender, int x, int y, Bounds receiver) {
		// Bubbles the event up the parent chain until a receiver's dispatch or dispatchFallback
		// handles it.
		do {
			if (receiver.dispatch(sender, x, y))
				break;
			if (receiver.dispatchFallback(sender, x, y))
				break;
			receiver = receiver.parent;
		} while (receiver != null);
	}

	public static void setNumberText(int labelIndex, int value, GameScreen screen) {
		// The char literal equals 999, so larger values display as 999.
		if (value >= '\u03e7')
			value = '\u03e7';
		Array label = screen.labels[labelIndex];
		GameScreen.setText(new Bytes(value), label);
	}

	public static final void refreshNode(Bounds node, Anchor list) {
		// When head equals tail the list has at most one node, so there is nothing to reorder.
		if (list.tail != list.head) {
			unlinkNode(node, list);
			GameScreen.moveToEnd(node, list);
		}
	}

	public static final void clipRectRelative(short x, short y, short width, short height, Palette palette) {
		setRect((short) (x + palette.originX), (short) (y + palette.originY), width, height, palette);
	}

	public static byte readTag(Reader source) {
		return readByte(source.stream);
	}

	public static final void pushNode(Bounds node, Anchor list) {
		// Moves the node to the front; unlinkNode has already fixed the tail if the node was last.
		if (list.tail != list.head) {
			unlinkNode(node, list);
			node.next = list.head;
			list.head = node;
		}
	}

	public static void drawTileAt(int frame, Palette palette, short x, short y, Buffer buffer) {
		drawGlyph(frame, palette, x, y, (short) 0, (short) 0, false, false, buffer);
	}

	/**
	 * Sums x up the parent chain and subtracts each parent's scroll; for example x 10 inside a
	 * root parent at x 50 scrolled by 20 gives 40.
	 */
	public static final short chainOffset(Bounds node) {
		Anchor parent = node.parent;
		if (parent != null)
			return (short) (node.x + chainOffset((Bounds) parent) - parent.scrollX);
		return node.x;
	}

	public static final void drawTiled(Buffer buffer, short left, short top, short width, short height,
			short clipLeft, short clipTop, short clipWidth, short clipHeight, Palette palette) {
		tileRegion(buffer, width, height, (short) 0, (short) 0, left, top, width, height, clipLeft, clipTop,
				clipWidth, clipHeight, palette);
	}

	public static short[] firstTwo(short[] source) {
		short[] values = new short[2];
		values[0] = source[0];
		values[1] = source[1];
		return values;
	}

	private static int advanceOf(byte ch, boolean tight, boolean first, Codec codec) {
		return charAdvance(ch, tight, first, true, codec);
	}

	public static final void setLocked(boolean locked, Anchor list) {
		// Sends event -125 only on a real change, with 1 for locked and 0 for unlocked.
		if (locked != list.locked) {
			list.locked = locked;
			postEvent(list, -125, locked ? 1 : 0, list);
		}
	}

	public static final void playEffect(int id, Timer timer) {
		byte effect = GameScreen.effectFor(id);
		if (effect != 0)
			setKeyState(effect, true, GameScreen.rootConfig);
	}

	public final void update(int kind, int delta) {
		// Only mode 6 runs the turn search; every other mode uses the inherited update.
		if (mode != 6) {
			super.update(kind, delta);
			return;
		}
		int elapsed = delta;
		// A zero delta still advances the accumulated time, by 500.
		if (delta == 0)
			elapsed = 500;
		Node board = parent2.owner;
		int start = (int) System.currentTimeMillis();
		choice += elapsed;
		if (1 == offset)
			GameScreen.advanceTurn(board);
		while (true) {
			Node current = parent2.owner;
			while (true) {
				int done;
				search: {
					if (offset < 2) {
						// Visits the 15x15 cells in a scrambled order, trying moves at playable cells.
						while (state < 15) {
							// Both index formulas map 0 to 14 onto a permutation of 0 to 14.
							// States 0 to 4 give rows 0, 6, 12, 3 and 9, and levels 0 to 4 give
							// columns 0, 4, 8, 9 and 13.
							int row = 5 * (state % 3) + state % 5;
							while (level < 15) {
								int col = 3 * (level % 5) + level % 3;
								int anchor;
								// A cell is an anchor when the cell below is not empty and the
								// cell itself is empty or lies in row 0.
								if (row + 1 >= 15)
									anchor = 0;
								else if (row != 0 && !isEmptyCell(row, col, current) || isEmptyCell(row + 1, col, current))
									anchor = 0;
								else
									anchor = 1;
								candidate: {
									if (anchor == 0) {
										int open;
										// A non-anchor cell is tried only if it is empty and has a
										// non-empty horizontal neighbour but no non-empty vertical
										// one. The other case is the centre cell 7,7 when neither
										// horizontal neighbour is non-empty.
										if (!isEmptyCell(row, col, current)) {
											open = 0;
										} else {
											open = 0;
											if (col - 1 >= 0 && !isEmptyCell(row, col - 1, current)
													|| col + 1 < 15 && !isEmptyCell(row, col + 1, current)) {
												if (row != 0 && !isEmptyCell(row - 1, col, current)
														|| 14 != row && !isEmptyCell(row + 1, col, current))
													open = 0;
												else
													open = 1;
											} else if (row == 7 && col == 7) {
												open = 1;
											}
										}
										if (open == 0)
											break candidate;
									}
									// state2 counts tries at the current cell. Level 2 games try
									// both players' racks, head first and then parent; other games
									// try only head.
									int tries = state2;
									int maxTries;
									if (2 == parent2.level)
										maxTries = 2;
									else
										maxTries = 1;
									if (tries < maxTries) {
										Node player;
										if (state2 == 0)
											player = parent2.head;
										else
											player = parent2.parent;
										byte[] word = new byte[16];
										word[0] = (byte) 32;
										extendBackward(word, GameScreen.cellAt(player.offset, player), row, col, 0, 0, false,
												player, this);
										state2++;
										done = 0;
										// Leaves the scan after a single try so the time check
										// below can run between tries; the cursor fields keep the
										// position.
										break search;
									}
									state2 = 0;
								}
								level++;
							}
							level = 0;
							state++;
						}
						// A full pass over all 225 cells bumps offset. After two passes the search
						// reports done.
						state = 0;
						GameScreen.advanceTurn(current);
						offset++;
						continue;
					}
					done = 1;
				}
				// Keeps searching within a 200 ms slice per update.
				if (done == 0 && (int) System.currentTimeMillis() - start < 200)
					break;
				if (1 == board.direction)
					GameScreen.advanceTurn(board);
				clearRack(false, parent2.owner);
				// Commits once the search is done and at least 4000 of accumulated time has
				// passed, or unconditionally at 90000.
				if (done != 0 && choice >= 4000 || choice >= 90000) {
					boolean practice = ((Config) GameScreen.session.config).cheats[3];
					int length = indexOfSpace(buffer2);
					if (!practice && length > 0 && (bestScore + count >= 4 || count >= 0)) {
						byte[] word = buffer2;
						short x = coords[0];
						short y = coords[1];
						int dir = selected;
						int blanks = 0;
						// Counts the filled rack slots whose letter has bit 0x40 set; two or more
						// of them sets the flag passed to submitMove.
						for (int slot = 0; slot < 7; slot++) {
							int filled;
							if (slots[slot].letter != 32)
								filled = 1;
							else
								filled = 0;
							if (filled != 0) {
								int blank;
								if ((slots[slot].letter & 0x40) != 0)
									blank = 1;
								else
									blank = 0;
								if (blank != 0)
									blanks++;
							}
						}
						boolean twoBlanks;
						if (blanks >= 2)
							twoBlanks = true;
						else
							twoBlanks = false;
						scoreWord(word, length, x, y, dir, twoBlanks, this);
					} else {
						sendEvent(20, this);
						// Exchange is tried only while tiles remain. In practice mode a random
						// draw of 0 is also needed, and otherwise the turn is a pass with status
						// 24.
						if (canSplit(parent2) && (!practice || GameScreen.randomRange((short) 0, (short) 1) == 0)) {
							sendEvent(8, this);
							int[] tally = new int[7];
							countGroupSizes(tally, this);
							for (int slot = 0; slot < 7; slot++) {
								byte letter = slots[slot].letter;
								for (int n = tally[slot]; n > 0; n--) {
									int other = tileWeight(slot, n, this);
									if (n <= 2 && other >= 0)
										break;
									// Scans rack slots from 6 down for the first slot not yet
									// marked whose letter matches, then marks it. Two bytes match
									// if they are equal, or if both have bit 0x40 set and the
									// candidate is not 32.
									for (int pick = 6; pick >= 0; pick--) {
										byte candidate = slots[pick].letter;
										if (!slots[pick].marked) {
											blankMatch: {
												if (32 != candidate) {
													int blank;
													if ((candidate & 0x40) != 0)
														blank = 1;
													else
														blank = 0;
													if (blank != 0) {
														int letterBlank;
														if ((letter & 0x40) != 0)
															letterBlank = 1;
														else
															letterBlank = 0;
														if (letterBlank != 0)
															break blankMatch;
													}
												}
												if (candidate != letter)
													continue;
											}
											selectTile(pick, true, this);
											break;
										}
									}
								}
							}
							sendEvent(23, this);
						} else {
							sendEvent(24, this);
						}
					}
					GameScreen.finishTurn(this, GameScreen.session.config.screen);
				}
				return;
			}
		}
	}

	public static Bytes charBytes(byte ch) {
		byte[] bs = new byte[2];
		bs[0] = ch;
		bs[1] = (byte) 0;
		return new Bytes(bs);
	}

	/**
	 * Align 0 gives 0, align 1 gives half the difference and any other value gives the full
	 * difference. With outer 100 and inner 40 that is 30 or 60.
	 */
	public static short alignOffset(byte align, short outer, short inner) {
		short shift = 0;
		if (align != 0) {
			shift = (short) (outer - inner);
			if (align == 1)
				shift >>= 1;
		}
		return shift;
	}

	public static final void setSlot(byte slot, byte value, Config config) {
		// Setting a slot drops any pending trigger, so reapplyPending afterwards does nothing
		// until heldKey is set again.
		config.heldKey = 0;
		config.keyMap[slot] = value;
	}

	public static final int baseCode(Codec codec) {
		return codec.charMap.lookup[0];
	}

	public static final void setRect(short left, short top, short width, short height, Palette palette) {
		palette.clipX = left;
		palette.clipY = top;
		palette.clipWidth = width;
		palette.clipHeight = height;
	}

	public static final Bytes copyInto(Bytes source, Bytes target) {
		GameScreen.copyBytes(source.bytes, 0, textLength(source.bytes), target);
		return target;
	}

	public static final void reapplyPending(Config config) {
		if (config.heldKey != 0)
			setKeyState(config.heldKey, true, config);
	}

	private static short[] readShorts(int length, Reader source) {
		short[] values = new short[length];
		for (int i = 0; i < length; i++)
			values[i] = GameScreen.readShort(source);
		return values;
	}

	public static final int entryInt(int entryIndex, Reader source) {
		return (Integer) GameScreen.entry(entryIndex, source);
	}

	/**
	 * Returns null when the node is the head or the list is empty.
	 */
	private static Bounds findPrevious(Bounds node, Anchor list) {
		Bounds previous = null;
		for (Bounds current = list.head; current != null && node != current; current = current.next)
			previous = current;
		return previous;
	}

	public static final Anchor childAt(int childIndex, Anchor list) {
		return (Anchor) list.children[childIndex];
	}

	public static final void moveTo(short x, short y, Bounds node) {
		layoutChildren(node);
		node.x = x;
		node.y = y;
		node.layout();
		layoutChildren(node);
	}

	public static short[] pair(short first, short second) {
		short[] values = new short[2];
		values[0] = first;
		values[1] = second;
		return values;
	}

	public static Cursor currentCursor() {
		Cursor cursor = GameScreen.session.cursor;
		// The fresh cursor is not stored on the current screen, so each call without one gets a
		// new instance.
		if (cursor == null)
			return new Cursor(3);
		return cursor;
	}

	public static short readShortFrom(Reader source) {
		return GameScreen.readShort(source);
	}

	private static short countNodes(Anchor list) {
		short total = 0;
		for (Bounds node = list.head; node != null; node = node.next)
			total++;
		return total;
	}

	public static boolean recordExists(Bytes name) {
		try {
			// Opening with create set to false throws when no store has that name, and that
			// exception is what reports a missing store.
			RecordStore.openRecordStore(toText(name), false).closeRecordStore();
			return true;
		} catch (RecordStoreException e) {
			return false;
		}
	}

	private static Reader loadBuffer(int kind, int id, int first, int second, int third, Config config) {
		return GameScreen.seekNodeFrom(kind, id, first, second, third, -1, config);
	}

	public static final short glyphOrigin(int glyph, Buffer buffer) {
		return buffer.frames[(glyph << 3) + 0];
	}

	public static final short glyphExtent(int glyph, Buffer buffer) {
		return buffer.frames[(glyph << 3) + 3];
	}

	public static final short glyphAdvance(int glyph, Buffer buffer) {
		return buffer.frames[(glyph << 3) + 6];
	}

	public static final short glyphBoldAdvance(int glyph, Buffer buffer) {
		return buffer.frames[(glyph << 3) + 2];
	}

	/**
	 * Creates the shared cache lazily on first use and keeps it on GameScreen afterwards.
	 */
	public static final Cache cache() {
		if (GameScreen.cache == null)
			GameScreen.cache = new Cache();
		return GameScreen.cache;
	}

	// Length of a zero-terminated byte string.
	public static int textLength(byte[] bs) {
		// The array must contain a zero byte, or the scan runs off its end.
		int length;
		for (length = 0; bs[length] != 0; length++) {
		}
		return length;
	}

	private static Reader loadBufferSimple(int kind, int id, int first, int second, Config config) {
		return loadBuffer(kind, id, first, second, -1, config);
	}

	public static final Bytes appendBytes(Bytes source, Bytes target) {
		return target.appendRaw(source.bytes);
	}

	public Node(int kind) {
		mode = (byte) kind;
		switch (kind) {
		// Kind 0 marks its counters and cursors with -1.
		case 0:
			offset = -1;
			state2 = -1;
			bitStep = -1;
			direction = -1;
			count2 = -1;
			state = -1;
			choice = -1;
			selected = -1;
			count = -1;
			return;
		case 1:
			return;
		// Kind 3 starts the scan cursor at state 15, which is the finished value of the row loop
		// in update.
		case 3:
			players = new Node[2];
			childScores = new int[2];
			head = new Node(0);
			parent = new Node(0);
			fallback = new Node(0);
			owner = new Node(this, 4);
			nextState = new Node(5);
			state = 15;
			count2 = 0;
			bitStep = 5;
			level = 3;
			selected = 2;
			state2 = 0;
			count = 0;
			choice = -1;
			return;
		default:
			// All other kinds, mode 6 included, get a 14-byte word buffer and 27 counts.
			buffer2 = new byte[14];
			counts = new byte[27];
			return;
		}
	}

	/**
	 * A zero flag gives -1; otherwise the result is i + 6, so i 2 gives 8.
	 */
	private static int childSpan(int i, int flag) {
		i++;
		if (flag == 0)
			i = -1;
		else
			i += 5;
		return i;
	}

	public static boolean isOnBoard(int row, int column) {
		boolean inside = false;
		if (row != -1 && column != -1 && row >= 0 && row < 15 && column >= 0 && column < 15)
			inside = true;
		return inside;
	}

	/**
	 * Bit 0x40 is the bit that update checks on rack letters when it counts and matches tiles.
	 */
	private static byte withFlag(byte b, boolean set) {
		if (set)
			return (byte) (b | 0x40);
		return (byte) (b & ~0x40);
	}

	/**
	 * Returns 16 when none of the first 16 bytes equals 32.
	 */
	public static int indexOfSpace(byte[] bs) {
		int i = 0;
		while (i < 16 && 32 != bs[i])
			i++;
		return i;
	}

}
