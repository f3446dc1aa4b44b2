/*
 * Collects static helpers for zero-terminated byte strings, glyph metrics, record-store
 * persistence, bit and integer packing, and singly linked Bounds lists, next to a Node whose
 * constructor kind picks its role. Kind 3 builds a game holder with mainDictionary,
 * extraDictionary, humanDictionary, board and pool nodes, and other kinds get word and count
 * buffers. In mode 6, update plays a computer turn on a 15x15 board as a time-sliced search. Its
 * scan cursor lives in state, level, subState and offset, so each call resumes where the previous
 * one stopped. After enough accumulated time it submits the word in letters at coords and
 * selected, or else marks rack slots for exchange or passes, then finishes the turn.
 */
package unnamed;
import ca.jamdat.flight.J2MEApp;
import com.samsung.util.AudioClip;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Shared node type; {@link #mode} selects which of the fields are in use.
 * One class serves as game root, player and board, so each role uses only some of the fields: the
 * root uses players, board, selected and subState, and players use slots, action and outcome.
 */
public final class Node extends Widget {
	/**
	 * Game board cells.
	 * Indexed [x][y]; all board loops treat indices 0 to 14 as the board.
	 */
	public short[][] cells;
	public boolean dirty;
	/**
	 * Per-slot bytes stored with the rack.
	 * Seven bytes that initSlots fills with 32; bufferedCount counts the bytes before the first 32.
	 */
	public byte[] buffer;
	/**
	 * Rack bonus of the best word found so far.
	 * The action that a confirm or cancel in prompt state 1 of applyOp acts on; applyOp reads it
	 * and resets it to 0 before acting.
	 * Holds the id passed to showMessage, so later code can tell which dialog is open;
	 * handleAction checks it against 7 when a turn ends.
	 */
	public int count;
	/**
	 * Filled from stored record 1 in startRound; mainDictionary and humanDictionary are filled the same
	 * way from records 0 and 2.
	 */
	public Node extraDictionary;
	/**
	 * handleCommand case 25 sets this on the config root, and saveSlot clears it after writing
	 * a non-zero slot.
	 */
	public boolean unsaved;
	/**
	 * When 2, loops over players visit only players[0]; otherwise they visit two. resetSearch
	 * also uses it as the lower bound when drawing bitStep.
	 * The value 2 means single-player mode with one player, and any other value means two players;
	 * the same test recurs wherever a player count is needed.
	 * When this is 2, only one player slot is used for scores and turns, and the single-mode label
	 * text is chosen; otherwise two slots are used.
	 * handleCommand cases 5 to 7 set this to 0, 1 or 2; case 25 later adds it to 18 to choose the
	 * decodeOp id.
	 * playerMode is read by detachRack: a value of 2 limits the board search to the first child, any
	 * other value lets it check two.
	 */
	public int playerMode;
	public int action;
	/** Score of the best word found so far */
	public int bestScore;
	/**
	 * In update, root.board is the board that is searched, and root.mainDictionary and
	 * root.extraDictionary are the dictionaries whose words are tried.
	 * The game this node belongs to, set by initSlots; initTree reads its level to choose which
	 * table row a child gets.
	 */
	public Node root;
	/**
	 * Child nodes.
	 * One or two entries, created by initTree; applyOp indexes it with selected to get the current
	 * child.
	 * Indexed by selected or by a player index; the code uses slots 0 and 1.
	 * handleCommand nulls the first two entries; updateView reads the entry at selected, which
	 * must therefore exist.
	 * Indexed by selected to find the child that runOpcode and selectAction act on.
	 */
	public Node[] players;
	/**
	 * On a board node, one coordinate pair per choice; frameWord reads it as the end point of a
	 * span.
	 */
	public short[][] wordEnds;
	/**
	 * Root trie node that isWordValid starts from.
	 */
	public int offset;
	/**
	 * Holds the word that update submits, with its length taken as the index of the first byte 32.
	 * Word buffer.
	 */
	public byte[] letters;
	/**
	 * Written as a four-byte int in the default save layout; mode-3 load copies each child's value
	 * into childScores, and leaderIndex compares it.
	 */
	public int score;
	/** Packed dictionary trie */
	public int[] trie;
	/**
	 * Mode/type of this node.
	 * The value 6 marks a computer player, which sendEvent and processEvent drive automatically;
	 * the value 4 marks a player whose events 9 to 12 only move the cursor.
	 */
	public byte mode;
	/**
	 * On a dictionary node this is the bit width of each edge's target pointer, so an edge takes 5
	 * + bitStep bits. On a searcher it caps the score a candidate may have.
	 * Goals 1 and 2 end the game at 75 or 150 points and goals 3 and 4 after 8 or 12 turns per
	 * player; goal 0 turns on the rack penalty in final scoring.
	 * selectAction checks it for the values 1 to 4 to pick option 16 or 15.
	 */
	public int bitStep;
	/**
	 * Starts at -1 in mode 6; extendForward sets it to the direction of the best word, and mode-3
	 * load uses it as an index into players.
	 * Index into players of the current child, used throughout applyOp.
	 */
	public int selected;
	/**
	 * Chooses which prompt branch handles commands 43 and 44 in screen state 6 of applyOp.
	 * Selects how handleKey routes presses: 2 goes to handlePlacementKey, 3 to runOpcode, 4 to
	 * the in-game menu keys and 5 to runOpcodeAlt. Other values, such as 0 and the 1 set by
	 * showMessage, get no play keys.
	 * Selects the branch taken by updateView (0 to 5) and which overlays it shows.
	 */
	public int subState;
	/**
	 * Position.
	 * Slot 0 holds the main word of a move and slots 1 to 7 the cross words, one at most per
	 * placed tile.
	 */
	public short[] coords;
	/**
	 * On a board node, one coordinate pair per choice; frameWord reads it as the start point of
	 * a span, paired with wordEnds at the same index.
	 */
	public short[][] wordStarts;
	/**
	 * Allocated with 8 entries in mode 6 so that any index from randomRange(0, 7) is in range;
	 * mode-3 load writes child counts into its first one or two entries.
	 * Eight per-level scores copied from the header table by initTree; for the game itself only
	 * the first one or two are reset.
	 * Per-player totals that beginPlay shows in the score panels.
	 * One running total per child, changed and redisplayed only through addToCounter.
	 */
	public int[] childScores;
	public short[] bounds;
	/**
	 * Board node.
	 * Passed to initBoard by initTree and tested with GameScreen.isEmpty in prompt state 3 of applyOp.
	 * frameWord and updateView read wordStarts, wordEnds and bounds from this node instead of
	 * from the current node.
	 */
	public Node board;
	/**
	 * Row index into the per-level tables that initTree reads.
	 */
	public int level;
	/**
	 * On a board, extendForward stores coords as (wordStart, line) when this is 0 and swapped
	 * otherwise, and save calls transpose when it is 1; resetSearch uses it as the upper bound
	 * when drawing bitStep.
	 * In the game node it counts finished turns, raised by event 4; isAllowed and scoreMove also
	 * read it to pick a masks layer and the order of stored coordinates.
	 */
	public int direction;
	public Node mainDictionary;
	/**
	 * state is read by showLastTile, which subtracts 2 from it to pick a player.
	 */
	public int state;
	public int choice;
	public int phase;
	/**
	 * Mode 6 allocates 54 entries, but save, load and expand touch only the first 27.
	 * drawTile reads it as one count per letter code 0 to 26, where 26 is the blank; tileWeight
	 * reads it as two entries per letter.
	 * 54 values copied from table entry 2 by initTree.
	 */
	public byte[] counts;
	public int outcome;
	public Node humanDictionary;
	/**
	 * Game rack tiles.
	 * Seven rack slots; an empty slot has letter 32, and placed tiles carry their board x and y.
	 * Seven rack tiles created by initSlots; each Tile's letter is 32 while the slot is empty.
	 * For a player this is the rack, whose first 7 entries are scanned when a turn starts; for the
	 * board it is indexed through lastTileIndex.
	 * updateView indexes this with the result of firstActiveSlot on the child.
	 * Board nodes hold seven slots; detachRack and showRackOnTray walk indices 0 to 6.
	 */
	public Tile[] slots;
	/**
	 * Upper limit on countTiles of the board for a candidate to be kept; resetSearch draws it from
	 * childScores.
	 * The number of turns in a row that scored nothing; six of them end the game.
	 */
	public int bestChild;
	/**
	 * initBoard sets every entry of both layers to 67108863, the value with the low 26 bits all
	 * set.
	 * Indexed [direction][x][y]; bit n is set when letter code n may be placed on that cell.
	 */
	public int[][][] masks;
	public byte[][] words;
	public int[] options;
	/**
	 * Read by letterValue and poolSize; expand fills its letters and counts, and mode-3 save and
	 * load visit it right after board.
	 */
	public Node pool;
	/** Active flag */
	public boolean active;

	/**
	 * Returns 0 for byte -1, for byte 10 and for characters that map to glyph 255. Otherwise it
	 * reads slot 2 when first and second are both set, or slot 6 when they are not, and adds slot
	 * 4 unless tight is set.
	 */
	private static int getGlyphAdvance(Buffer buffer, byte ch, boolean tight, boolean first, boolean second, Codec codec) {
		int advance = 0;
		short[] glyphs = buffer.frames;
		int glyph = GameScreen.glyphIndex(ch, codec);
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
		if (group.items.indexOf(widget) < 0)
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
			markDirty(label);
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
			try {
				if (write) {
					// A length of -1 means the whole array.
					if (length == -1)
						length = bs.length;
					recordStore.addRecord(bs, 0, length);
				} else
					bs = recordStore.getRecord(recordStore.getNextRecordID() - 1);
			} finally {
				recordStore.closeRecordStore();
			}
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
		if (((Anchor) GameScreen.entry(1, childAt(childIndex, (Anchor) screen.optionToggles))).selected == 0)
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
		GameScreen.setVisible(!isFirstSlotEmpty(screen.game.board), screen.statusBox);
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
		markDirty(node);
	}

	private static void raiseBestScore(int row, int column, int value, Config config) {
		// Only raises a cell; the cells are stored row-major with three columns, so row 2, column
		// 1 is index 7.
		if (value > GameScreen.bestScoreAt(row, column, config))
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
		// Larger values display as 999.
		if (value >= 999)
			value = 999;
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
			return (short) (node.x + chainOffset(parent) - parent.scrollX);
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
		byte effect = GameScreen.gameKeyFor(id);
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
		Node board = root.board;
		int start = (int) System.currentTimeMillis();
		choice += elapsed;
		if (1 == offset)
			GameScreen.transpose(board);
		while (true) {
			Node current = root.board;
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
									// subState counts tries at the current cell. Level 2 games try
									// both players' racks, mainDictionary first and then extraDictionary; other games
									// try only mainDictionary.
									int maxTries;
									if (2 == root.level)
										maxTries = 2;
									else
										maxTries = 1;
									if (subState < maxTries) {
										Node dictionary;
										if (subState == 0)
											dictionary = root.mainDictionary;
										else
											dictionary = root.extraDictionary;
										byte[] word = new byte[16];
										word[0] = (byte) 32;
										extendBackward(word, GameScreen.trieBitIndex(dictionary.offset, dictionary), row, col, 0, 0, false,
												dictionary, this);
										subState++;
										done = 0;
										// Leaves the scan after a single try so the time check
										// below can run between tries; the cursor fields keep the
										// position.
										break search;
									}
									subState = 0;
								}
								level++;
							}
							level = 0;
							state++;
						}
						// A full pass over all 225 cells bumps offset. After two passes the search
						// reports done.
						state = 0;
						GameScreen.transpose(current);
						offset++;
						continue;
					}
					done = 1;
				}
				// Keeps searching within a 200 ms slice per update.
				if (done == 0 && (int) System.currentTimeMillis() - start < 200)
					break;
				if (1 == board.direction)
					GameScreen.transpose(board);
				clearRack(false, root.board);
				// Commits once the search is done and at least 4000 of accumulated time has
				// passed, or unconditionally at 90000.
				if (done != 0 && choice >= 4000 || choice >= 90000) {
					boolean practice = GameScreen.session.config.cheats[3];
					int length = indexOfSpace(letters);
					if (!practice && length > 0 && (bestScore + count >= 4 || count >= 0)) {
						int blanks = 0;
						// Counts the filled rack slots whose letter has bit 0x40 set; two or more
						// of them sets the flag passed to scoreWord.
						for (int slot = 0; slot < 7; slot++) {
							if (slots[slot].letter != 32 && (slots[slot].letter & 0x40) != 0)
								blanks++;
						}
						scoreWord(letters, length, coords[0], coords[1], selected, blanks >= 2, this);
					} else {
						sendEvent(20, this);
						// Exchange is tried only while tiles remain. In practice mode a random
						// draw of 0 is also needed, and otherwise the turn is a pass with status
						// 24.
						if (canExchange(root) && (!practice || GameScreen.randomRange((short) 0, (short) 1) == 0)) {
							sendEvent(8, this);
							int[] tally = new int[7];
							countGroupSizes(tally, this);
							for (int slot = 0; slot < 7; slot++) {
								byte letter = slots[slot].letter;
								for (int n = tally[slot]; n > 0; n--) {
									int weight = tileWeight(slot, n, this);
									if (n <= 2 && weight >= 0)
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

	public static final int lineHeight(Codec codec) {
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
		markDirty(node);
		node.x = x;
		node.y = y;
		node.layout();
		markDirty(node);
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

	private static Reader createReader(int id, int depCount, int dep0, int dep1, int dep2, Config config) {
		return createReader(id, depCount, dep0, dep1, dep2, -1, -1, -1, config);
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

	private static Reader createReader(int id, int depCount, int dep0, int dep1, Config config) {
		return createReader(id, depCount, dep0, dep1, -1, config);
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
			subState = -1;
			bitStep = -1;
			direction = -1;
			playerMode = -1;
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
			mainDictionary = new Node(0);
			extraDictionary = new Node(0);
			humanDictionary = new Node(0);
			board = new Node(this, 4);
			pool = new Node(5);
			state = 15;
			playerMode = 0;
			bitStep = 5;
			level = 3;
			selected = 2;
			subState = 0;
			count = 0;
			choice = -1;
			return;
		default:
			// All other kinds get a 14-byte buffer (mode 5 keeps the letter points there, two per
			// byte) and 27 counts; a mode 6 searcher is built by the two-argument constructor.
			letters = new byte[14];
			counts = new byte[27];
			return;
		}
	}

	/**
	 * A zero edgeCount gives -1; otherwise the result is nodeIndex + 6, so nodeIndex 2 gives 8.
	 */
	private static int firstEdgeIndex(int nodeIndex, int edgeCount) {
		nodeIndex++;
		if (edgeCount == 0)
			nodeIndex = -1;
		else
			nodeIndex += 5;
		return nodeIndex;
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

/*
 * Node holds the state of several kinds of node in one class, and mode picks which fields are in
 * use: 6 is a searcher with a best-word buffer, 4 is a 15 by 15 board with a seven-slot rack, 3
 * links a board, a pool and one or two players, and 5 holds 27 counts. The word search in
 * extendForward walks a packed trie in trie through readBits. It follows letters already on the
 * board, tries rack tiles at empty cells, scores each finished word with scoreWord and scoreMove,
 * and keeps the best one in letters, bestScore, count and coords. save and load write and read
 * the same byte order, and mode 3 recurses into board, then pool, then the players. expand
 * fills board square types and pool data from resource record 3.
 */

    private Node(Node game, int kind) {
        this.mode = (byte) kind;
        // Mode 6 is a searcher: buffers for the best word and child scores, with no selection,
        // state or level yet.
        if (6 == kind) {
            initSlots(game, this);
            this.letters = new byte[16];
            this.childScores = new int[8];
            this.counts = new byte[54];
            this.coords = pair((short) 0, (short) 0);
            this.selected = -1;
            this.state = -1;
            this.level = -1;
            this.subState = 0;
            // Words in letters end at the first space byte, so a leading space marks the best word
            // as empty.
            this.letters[0] = ' ';
        } else if (4 == kind) {
            // Game board node
            this.cells = new short[15][15];
            // The board node sets root itself rather than calling initSlots.
            this.slots = new Tile[7];
            this.words = new byte[8][16];
            this.coords = new short[8];
            this.wordStarts = GameScreen.newPairs(8);
            this.wordEnds = GameScreen.newPairs(8);

            this.masks = new int[2][15][15];
            this.root = game;
            this.direction = 0;

            this.bounds = pair(
                    (short) 7, (short) 7);
            // Every rack slot gets its own Tile bound to the shared config timeline before
            // initBoard writes the slot kinds.
            for (int i = 0; i < 7; i++) {
                this.slots[i] = new Tile(2);
                addIfAbsent(this.slots[i], GameScreen.session.config.timeline);
            }

            // 32 (space) marks an empty cell; initBoard then recomputes each cell through
            // GameScreen.cellWithLetter.
            for (int row = 0; row < 15; row++) {
                for (int col = 0; col < 15; col++) {
                    this.cells[row][col] = 32;
                }
            }
            initBoard(this);
        } else {
            // Other modes allocate nothing here, so cells, slots and the trie stay null and each
            // method must only be called on the mode it expects.
            initSlots(game, this);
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
        self.letters[0] = ' ';
        self.bestScore = 0;
        self.count = 0;
        self.offset = 0;
        self.state = 0;
        self.level = 0;
        self.subState = 0;
        self.choice = 0;
        self.bitStep = GameScreen.randomRange(
                (short) self.playerMode, (short) self.direction);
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
        int slot = firstActiveSlot(self);
        if (slot != -1)
            GameScreen.setActive(false, self.slots[slot]);
    }

    /**
     * An edge stores 5 letter bits and then a bitStep-bit pointer, so the pointer of the edge at
     * index starts at index + 5.
     */
    private static int edgeTarget(int index, Node self) {
        return readBits(self.trie, index + 5, self.bitStep);
    }

    /**
     * Searches recursively for valid words using backtracking.
     */
    private static void extendForward(byte[] word, int nodeIndex, int pos, int line,
            boolean placed, int depth, boolean usedBlank, Node dictionary, Node searcher) {
        // Scans one line of the board cell by cell. word collects letters up to a space
        // terminator, and nodeIndex is the trie node reached so far. placed records whether any
        // rack tile is in the word yet, and usedBlank whether a blank has been spent.
        Node board = searcher.root.board;

        // An occupied cell forces its letter, so only that trie edge is followed, and this call
        // never scores or tries rack tiles. A word can therefore only end at an empty cell or at
        // pos 15, past the last column.
        if (pos != 15 && !isEmptyCell(pos, line, board)) {
            // Follow the letter that already lies on the board
            byte letter = letterAt(pos, line, board);
            // The node's 5-bit edge count sits after its 1-bit end-of-word flag.
            int edgeCount = readBits(dictionary.trie, nodeIndex + 1, 5);
            int nextIndex = firstEdgeIndex(nodeIndex, edgeCount);

            for (int i = 0; i < edgeCount && nextIndex != -1; nextIndex += 5 + dictionary.bitStep, i++) {
                // Masking with 0x3f drops the 64 bit, which marks a blank, so a board blank
                // matches the plain letter edge.
                boolean match = (byte) ((byte) readBits(dictionary.trie, nextIndex, 5) & 0x3f)
                        == (byte) (letter & 0x3f);
                if (match) {
                    break;
                }
                // After the last edge fails, -1 tells the code below that this path cannot
                // continue.
                if (i >= edgeCount - 1) {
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
                extendForward(word, GameScreen.trieBitIndex(edgeTarget(nextIndex, dictionary), dictionary),
                        pos + 1, line, placed, depth, usedBlank, dictionary, searcher);
                word[end] = 32;
            }
            return;
        }

        // The current word length, used below for the start cell and as the append point.
        int endIndex = indexOfSpace(word);

        // Only words that use at least one rack tile and end on a node whose flag bit is set are
        // scored.
        if (placed) {
            boolean valid = readBits(dictionary.trie, nodeIndex, 1) >= 1;
            if (valid) {
                // Example: pos 9 with a four-letter word gives wordStart 5, the cells 5 to 8.
                int wordStart = pos - endIndex;
                // Lays the word's new tiles into the board's rack slots, with 0 meaning along the
                // line; scoreMove then scores the board.
                scoreWord(word, endIndex, wordStart, line, 0, false, searcher);
                int score = scoreMove(board);
                int[] groupSizes = new int[7];
                countGroupSizes(groupSizes, searcher);
                int bonus = 0;
                for (int i = 0; i < 7; i++) {
                    if (groupSizes[i] != 0) {
                        bonus += tileWeight(i, groupSizes[i], searcher);
                    }
                }
                // The summed group weights are halved to form the rack bonus.
                bonus /= 2;
                // A candidate replaces the best only if score plus bonus beats the stored total,
                // its score stays within the cap in bitStep, and the board's piece count stays
                // within bestChild.
                if (score + bonus > searcher.bestScore + searcher.count
                        && score <= searcher.bitStep) {
                    if (GameScreen.countTiles(board) <= searcher.bestChild) {
                        byte[] best = searcher.letters;
                        int k;
                        for (k = 0; k < 16 && 32 != word[k]; k++) {
                            best[k] = word[k];
                        }
                        best[k] = ' ';
                        searcher.bestScore = score;
                        searcher.count = bonus;
                        // The search works in line-local terms, and the board direction maps them
                        // back to column and row.
                        if (searcher.root.board.direction == 0) {
                            searcher.selected = 0;
                            searcher.coords[0] = (short) wordStart;
                            searcher.coords[1] = (short) line;
                        } else {
                            searcher.selected = 1;
                            searcher.coords[0] = (short) line;
                            searcher.coords[1] = (short) wordStart;
                        }
                    }
                }
            }
        }

        // Otherwise it tries to extend into the empty cell at pos with a rack tile for each trie
        // edge.
        if (pos < 15) {
            int edgeCount = readBits(dictionary.trie, nodeIndex + 1, 5);
            int nextIndex = firstEdgeIndex(nodeIndex, edgeCount);

            for (int i = 0; i < edgeCount && nextIndex != -1; i++, nextIndex += 5 + dictionary.bitStep) {
                byte edgeLetter = (byte) readBits(dictionary.trie, nextIndex, 5);
                byte tileLetter = edgeLetter;
                // The letter needs a matching rack slot and must pass isAllowed for this cell.
                int slot = GameScreen.findSlot(edgeLetter, true, searcher);
                boolean ok = isAllowed(edgeLetter, pos, line, board) && -1 != slot;
                ok = ok && GameScreen.randomRange((short) 1, (short) 100) >= 0;
                if (ok) {
                    // A slot whose letter has the 64 bit set is a blank, and its letter is stored
                    // with the flag set.
                    boolean isBlank = (searcher.slots[slot].letter & 64) != 0;
                    if (isBlank) {
                        tileLetter = withFlag(edgeLetter, true);
                    }
                    // A blank is tried only while usedBlank is false, so a candidate holds at most
                    // one blank.
                    if (!isBlank || !usedBlank && depth >= 0) {
                        removeTile(slot, searcher);
                        word[endIndex] = tileLetter;
                        word[endIndex + 1] = 32;

                        int childIndex = GameScreen.trieBitIndex(edgeTarget(nextIndex, dictionary), dictionary);
                        extendForward(word, childIndex, pos + 1, line, true, depth + 1,
                                (isBlank || usedBlank), dictionary,
                                searcher);

                        // After the recursive call, the word is cut back and the slot's letter is
                        // set to the tried letter before the next edge.
                        word[endIndex] = 32;
                        searcher.slots[slot].letter = tileLetter;
                    }
                }
                if (i >= edgeCount - 1)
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
                self.cells[row][col] = GameScreen.cellWithLetter((byte) 32, row, col, self);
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
     * when direction is 0 and across it otherwise. When markBlank is true, it finds the new tile with the
     * lowest letterValue value and marks that slot as a blank afterwards. Example: new letters
     * scoring 3, 1 and 4 give the blank to the 1. A letter that already has the 64 bit stops this
     * choice.
     */
    private static void scoreWord(byte word[], int len, int x, int y, int direction,
            boolean markBlank, Node player) {
        Node board = player.root.board;
        clearRack(false, board);
        int dx = 0, dy = 0;
        if (direction == 0) {
            dx = 1;
        } else {
            dy = 1;
        }
        int blankIdx = -1;
        int minScore = 10000;
        for (int i = 0; i < len; i++, x += dx, y += dy) {
            if (isEmptyCell(x, y, board)) {
                byte code = word[i];
                if (markBlank) {
                    if ((code & 64) != 0) {
                        markBlank = false;
                    } else {
                        int value = GameScreen.letterValue(code,
                                player.root.pool);
                        if (value < minScore) {
                            blankIdx = tileCount(board);
                            minScore = value;
                        }
                    }
                }
                // Cells already filled are skipped, so only new tiles take rack slots.
                placeTile(code, x, y, board);
            }
        }
        // Still true only if no word letter had the blank bit; blankIdx stays -1 if no letter was
        // scored.
        if (markBlank) {
            board.slots[blankIdx].letter = withFlag(
                    board.slots[blankIdx].letter, true);
        }
    }

    /**
     * True when any cell beside (x, y), on one of four sides, is occupied; edges of the grid
     * are bounds-checked.
     */
    private static boolean hasNeighbour(int x, int y, Node board) {
        return (x + 1 < 15 && !isEmptyCell(x + 1, y, board))
                || (x - 1 >= 0 && !isEmptyCell(x - 1, y, board))
                || (y + 1 < 15 && !isEmptyCell(x, y + 1, board))
                || (y - 1 >= 0 && !isEmptyCell(x, y - 1, board));
    }

    private static boolean isEmptyCell(int x, int y, Node board) {
        return letterAt(x, y, board) == 32;
    }

    /**
     * Returns the index of the first active slot in the rack.
     *
     * @param self Current state
     * @return Slot index, or -1
     */
    public static final int firstActiveSlot(Node self) {
        int index = -1;
        for (int i = 0; i < 7; i++) {
            if (self.slots[i].active) {
                return i;
            }
        }
        return index;
    }

    private static boolean anyRackEmpty(Node self) {
        // Reports whether any of the first one or two players is empty, by the playerMode rule.
        for (int i = 0; i < (2 == self.playerMode ? 1 : 2); i++) {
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
                self.action = readByte(recordStream);
                for (int i = 0; i < 7; i++) {
                    Tile t = self.slots[i];
                    t.letter = readByte(recordStream);
                    t.boardX = readByte(recordStream);
                    self.buffer[i] = readByte(recordStream);
                }
                self.phase = readByte(recordStream);
                self.outcome = readByte(recordStream);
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
                load(recordStream, self.board);
                load(recordStream, self.pool);
                // Child counts are copied into childScores as each child is loaded.
                for (int i = 0; i < (2 == self.playerMode ? 1 : 2); i++) {
                    Node child = self.players[i];
                    load(recordStream, child);
                    self.childScores[i] = child.score;
                }
                // State 4 restores an interrupted step on the selected child, so selected must be
                // a valid child index here.
                if (4 == self.state) {
                    Node child = self.players[self.selected];
                    int kind = child.action;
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
                        self.cells[row][col] = GameScreen.cellWithLetter(readByte(recordStream), row, col, self);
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

    private static int leaderIndex(Node self) {
        int best = 0;
        // Returns the index of the higher score among the first one or two players; on a tie, or
        // with one child, it returns 0.
        for (int i = 1; i < (2 == self.playerMode ? 1 : 2); i++) {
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
    public static final boolean isSlotFilled(int index, Node self) {
        return self.slots[index].letter != 32;
    }

    /**
     * True when the counts on pool add up to at least 7.
     */
    private static boolean canExchange(Node self) {
        return GameScreen.poolSize(self.pool) >= 7;
    }

    /**
     * Returns true if the first rack slot is empty.
     *
     * @param self Current state
     * @return True if empty
     */
    public static final boolean isFirstSlotEmpty(Node self) {
        boolean filled = self.slots[0].letter != 32;
        return !filled;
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
                    GameScreen.resetCell(t);
                }
                t.letter = ' ';
            } else {
                self.slots[i].letter = ' ';
            }
        }
    }

    /**
     * Zeroes all eight coords, puts a space in the first byte of each anchor letter row, and
     * copies a fresh (-1, -1) pair into wordStarts[0] and wordEnds[0].
     */
    private static void resetAnchors(Node self) {
        for (int i = 0; i < 8; i++) {
            self.coords[i] = 0;
            self.words[i][0] = ' ';

            GameScreen.copy(pair((short) -1, (short) -1), self.wordStarts[0]);
            GameScreen.copy(pair((short) -1, (short) -1), self.wordEnds[0]);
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
     * Every value goes out one byte at a time through stream.data[0]; mode 3 writes board, then
     * pool, then its one or two players, which load reads back in the same order.
     */
    private static void save(BitStream stream, Node self) {
        switch (self.mode) {
            default: {
                writeInt(self.score,
                        stream);
                stream.data[0] = (byte) self.action;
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
                stream.data[0] = (byte) self.outcome;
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
                save(stream, self.board);
                save(stream, self.pool);
                for (int i = 0; i < (2 == self.playerMode ? 1 : 2); i++) {
                    save(stream, self.players[i]);
                }
                return;
            }

            case 4: {
                // Slots are flushed, and when direction is 1 the turn is advanced, before the rack
                // and grid are written.
                compactTiles(self);
                if (self.direction == 1) {
                    GameScreen.transpose(self);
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
                // value with GameScreen.cellWithLetter.
                for (int row = 0; row < 15; row++) {
                    for (int col = 0; col < 15; col++) {
                        stream.data[0] = letterAt(row, col, self);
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
            int index = GameScreen.trieBitIndex(curNode, self);
            int childBits = readBits(self.trie, index + 1, 5);
            index += 1 + 5;
            int nextNode;
            // Edges are scanned in order; a miss skips that edge's pointer, and running out of
            // edges leaves nextNode at -1 and the word is rejected.
            for (nextNode = -1; childBits > 0; childBits--) {
                int chr = readBits(self.trie, index, 5);
                index += 5;
                if (chr == letter) {
                    nextNode = readBits(self.trie, index, self.bitStep);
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
        int index = GameScreen.trieBitIndex(curNode, self);
        int flags = readBits(self.trie, index, 1);
        return flags >= 1;
    }

    /**
     * Loads the square types of the board and the data of the
     * pool from resource record 3.
     *
     * @param game Result receiver
     */
    public static final void expand(Node game) {
        Node board = game.board;
        Reader boardReader = loadReader(3, false, GameScreen.session.config);
        // Sections 5 to 8 each list cells of one square type. Adding 128 makes each byte 0..255,
        // and its high and low nibbles give row and column. Example: byte 0 gives 128, cell
        // [8][0].
        for (int i = 0; i < 4; i++) {
            byte[] data = (byte[]) GameScreen.entry(5 + i, boardReader);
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
                board.cells[x][y] = (short) (1 + i << 7 | board.cells[x][y]
                        & ~896);
            }
        }

        Node pool = game.pool;
        Reader poolReader = loadReader(3, false, GameScreen.session.config);
        byte[] data = (byte[]) GameScreen.entry(1, poolReader);
        // The first 14 bytes of section 1 go into pool's letters.
        for (int j = 0; j < 14; j++) {
            pool.letters[j] = data[j];
        }
        data = (byte[]) GameScreen.entry(0, poolReader);
        // Counts are packed two per byte, high nibble first. Example: a byte that becomes 83
        // (0x53) after adding 128 gives 5 for the even index and 3 for the odd one.
        for (int j = 0; j < 27; j++) {
            int v = data[j / 2] + 128;
            if (j % 2 == 0)
                v >>= 4;
            pool.counts[j] = (byte) (v & 15);
        }
    }

/*
 * Node holds a rack of seven Tile slots, where code 32 marks an empty slot and bit 0x40 marks a
 * blank, along with board arrays for cells, masks, word letters and scores. The static helpers
 * reorder and group rack tiles and work out whether a set of placed tiles forms one straight line.
 * determineOutcome checks a placement for linearity, connection, gaps and dictionary words.
 * applyAction dispatches numbered user actions; it reaches the board-owning Node through
 * root.board and shared letter counts through root.pool. extendBackward and extendLine
 * walk dictionary bits and board lines to build words and their scores.
 */

  /**
   * For each non-empty slot i that starts a group, adds to groupSizes[i] the number of slots from
   * i onward in that group; any two blanks share a group whatever their letter, other tiles only
   * on an exact code match. The caller must zero groupSizes first. Example: codes A, B, A, blank,
   * blank give groupSizes[0]=2, [1]=1, [3]=2, and 0 elsewhere.
   */
  private static void countGroupSizes(final int[] groupSizes, final Node player) {
    boolean filled;

    for (int i = 0; i < 7; ++i) {
      filled = player.slots[i].letter != 32;

      if (filled) {
        byte source = player.slots[i].letter;

        int j;

        // only the first slot of each group counts its members
        for (j = 0; j < i; ++j) {
          byte target = player.slots[j].letter;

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
            byte candidate = player.slots[k].letter;

            if (((32 != candidate) && ((candidate & 0x40) != 0) && ((source & 0x40) != 0)) || (candidate == source)) {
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
  public static int chooseDirection(final Node board) {
    int orientation = -1;

    int row = board.slots[0].boardX;
    int col = board.slots[0].boardY;

    if ((-1 != row) && (-1 != col)) {
      boolean secondFilled = board.slots[1].letter != 32;

      if (secondFilled) {
        if (row == board.slots[1].boardX) {
          orientation = 1;
        } else if (col == board.slots[1].boardY) {
          orientation = 0;
        }

        // If slot 1 shares neither row nor column with slot 0, orientation stays -1 and is
        // returned unchanged.
        if (-1 != orientation) {
          for (int i = 2; i < 7; ++i) {
            if (32 == board.slots[i].letter) {
              break;
            }

            if (0 == orientation) {
              if (col != board.slots[i].boardY) {
                return -1;
              }
            } else if (1 == orientation) {
              if (row != board.slots[i].boardX) {
                return -1;
              }
            }
          }
        }
      } else if (((row > 0) && !isEmptyCell(row - 1, col, board)) || ((row < 14) && !isEmptyCell(row + 1, col, board))) {
        // a single tile takes the direction of its neighbours on the board
        orientation = 0;
      } else if (((col > 0) && !isEmptyCell(row, col - 1, board)) || ((col < 14) && !isEmptyCell(row, col + 1, board))) {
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
   * Performs action on node's rack; board is the board node reached through root.board. Case 19
   * breaks instead of returning, with the same effect, and values above 24 do nothing.
   */
  private static void applyAction(final int action, final int target, final Node node) {
    Node board = node.root.board;

    switch (action) {
    case 0:
    case 1: {
      boolean select = 0 == action;

      selectTile(target, select, node);

      return;
    }
    case 2:
    case 3: {
      int current = firstActiveSlot(node);
      // Action 2 steps left and 3 steps right. Adding 7 before the modulo keeps the index
      // non-negative: from slot 0, (7+0-1)%7 gives 6.
      int direction = 2 == action ? -1 : 1;

      // In action 1 with a confirmed slot at the current index, the tile itself is relocated by
      // swapSlots or moveTile, rather than the selection alone changing.
      if ((1 == node.action) && node.slots[current].marked) {
        int neighbour = (7 + current + direction) % 7;
        boolean neighbourEmpty = 32 == node.slots[neighbour].letter;

        // wrapping from one end onto an empty slot swaps instead of moving
        if (neighbourEmpty && (((0 == current) && (6 == neighbour)) || ((6 == current) && (0 == neighbour)))) {
          swapSlots(current, neighbour, node);
          return;
        }

        moveTile(current, neighbour, node);
        return;
      }

      // If no slot is occupied, seven steps bring led back to the slot next to the current one,
      // and that slot is selected.
      int slot = (7 + firstActiveSlot(node) + direction) % 7;

      // go on to the next occupied slot, at most once around the rack
      for (int tries = 1; (tries <= 7) && !isSlotFilled(slot, node); slot = (7 + slot + direction) % 7, ++tries) {
      }

      GameScreen.selectSlot(slot, node);

      return;
    }
    case 4: {
      GameScreen.selectSlot(target, node);
      return;
    }

    case 5: {
      swapSlots(firstActiveSlot(node), target, node);
      return;
    }

    case 6: {
      moveTile(firstActiveSlot(node), target, node);
      return;
    }

    case 7: {
      int size = GameScreen.countTiles(node);

      boolean[] movedFlags = new boolean[7];

      boolean swapped = true;

      // Passes repeat while any swap happened, with at most 7 passes; when target is 1 this makes
      // a bubble sort.
      for (int i = 0; (i < 7) && swapped; ++i) {
        swapped = false;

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
            swapped = true;
          }
        }
      }

      return;
    }

    case 8: {
      node.action = 3;
      return;
    }

    case 9:
    case 10:
    case 11:
    case 12: {
      sendEvent(action, board);
      return;
    }

    case 13: {
      // Places the chosen rack tile at the board position that firstTwo derives from board.bounds;
      // moveCursor is skipped when the tile is a blank.
      byte tileLetter = node.slots[target].letter;

      short[] cursor = firstTwo(board.bounds);

      placeTile(tileLetter, cursor[0], cursor[1], board);

      if ((tileLetter & 0x40) == 0) {
        GameScreen.moveCursor(board);
      }

      return;
    }

    case 14: {
      // Takes the tile under the board cursor back into rack slot target. Clearing the code to 32
      // and then compacting keeps board's played slots contiguous.
      byte cellLetter = GameScreen.findCursorCell(board).letter;
      Tile cell = GameScreen.findCursorCell(board);

      if (GameScreen.isVisible(cell)) {
        GameScreen.resetCell(cell);
      }

      cell.letter = 32;

      compactTiles(board);

      node.slots[target].letter = cellLetter;

      return;
    }

    case 15:
    case 16: {
      return;
    }

    case 17: {
      GameScreen.moveCursor(board);

      return;
    }

    case 18: {
      // Phase 3 is set only by action 23, so buffered exchange tiles are returned to the counts
      // only after such an exchange.
      if (3 == node.phase) {
        int buffered = bufferedCount(node);

        // count the buffered tiles back; blanks go under index 26
        for (int i = 0; i < buffered; ++i) {
          Node pool = node.root.pool;

          byte letter = node.buffer[i];
          byte index = (byte) (letter & 0x3f);

          boolean blank = (letter & 0x40) != 0;

          if (blank) {
            index = 26;
          }

          // Counts are indexed by the low six bits of the code, with every blank under 26.
          // Example: 0x43 adds to counts[3], and any code with 0x40 set adds to counts[26].
          ++pool.counts[index];

          node.buffer[i] = 32;
        }
      }

      node.action = 0;

      return;
    }

    case 19: {
      node.action = 2;

      break;
    }

    case 20: {
      node.action = 1;

      return;
    }

    case 21: {
      node.action = 2;

      return;
    }

    case 22: {
      Node owner = node.root.board;

      // Only results 0 and 6 let the move go ahead; any other result puts the node in action 6 and
      // stops.
      node.outcome = determineOutcome(owner);

      if ((0 != node.outcome) && (6 != node.outcome)) {
        node.action = 6;
        return;
      }

      if (isComputer(node)) {
        Node placed = node.root.board;

        int length = tileCount(placed);

        // take the played tiles off this rack
        for (int i = 0; i < length; ++i) {
          byte playedCode = placed.slots[i].letter;

          for (int j = 0; j < 7; ++j) {
            byte rackCode = node.slots[j].letter;

            // Same matching rule as countGroupSizes: any blank on the rack stands for a played
            // blank, and other tiles need an exact code.
            if (((32 != rackCode) && ((rackCode & 0x40) != 0) && ((playedCode & 0x40) != 0)) || (rackCode == playedCode)) {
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
        // GameScreen.cellWithLetter.
        owner.cells[row][col] = GameScreen.cellWithLetter(owner.slots[i].letter, row, col, owner);
      }

      if (1 == chooseDirection(owner)) {
        GameScreen.transpose(owner);
      }

      byte[] prefix = new byte[16];
      byte[] suffix = new byte[16];

      for (int i = 0; i < 7; ++i) {
        boolean filled = 32 != owner.slots[i].letter;

        if (!filled) {
          break;
        }

        updateCrossChecks(owner.slots[i].boardX, owner.slots[i].boardY, prefix, suffix, owner);
      }

      // The per-tile updateCrossChecks pass runs before this unconditional transpose and the slot-0 pass
      // runs after it. The extra calls depend on the word's direction.
      GameScreen.transpose(owner);

      updateCrossChecks(owner.slots[0].boardX, owner.slots[0].boardY, prefix, suffix, owner);

      if (1 == owner.direction) {
        GameScreen.transpose(owner);
      }

      clearRack(true, owner);

      node.phase = 1;

      Node game = node.root;

      // The turn's score is stored for the selected child before score gains the board node's
      // count sum, so score builds up a running total.
      game.childScores[game.selected] = node.score;

      node.score = totalScore(node.root.board) + node.score;

      if (!isComputer(node)) {
        int total = 0;

        for (int i = 0; i < GameScreen.countWords(owner); ++i) {
          short score = owner.coords[i];
          Bytes word = new Bytes(GameScreen.wordText(i, owner));

          Config config = GameScreen.session.config;

          int index = node.root.playerMode;

          // A word's score and text are recorded in the config only when they beat the stored
          // value at this index.
          if (score > GameScreen.bestScoreAt(1, index, config)) {
            raiseBestScore(1, index, score, config);

            copyInto(word, config.bestWords[index]);
          }

          total += score;
        }

        // total holds the sum of all word scores of the move.
        raiseBestScore(2, node.root.playerMode, total, GameScreen.session.config);
      }

      node.root.offset = -1;

      node.action = 7;

      return;
    }

    case 23: {
      node.action = 4;
      node.phase = 3;

      int count = GameScreen.countTiles(node);

      // move the confirmed tiles into the buffer
      for (int i = 0; i < count; ++i) {
        if (node.slots[i].marked) {
          // bufferedCount is asked again for each tile, so confirmed tiles fill the buffer in
          // order.
          int free = bufferedCount(node);

          node.buffer[free] = node.slots[i].letter;

          removeTile(i, node);
        }
      }

      refillRack(node);

      return;
    }

    case 24: {
      node.action = 8;

      node.phase = 2;

      return;
    }

    default:
      break;
    }
  }

  /**
   * Walks back along line x from y to the first letter of the word. It then
   * copies the word into words[wordIndex] and sums tile values into coords[wordIndex]; the
   * new tile's value is scaled by letterMultiplier and the total by wordMultiplier. The start and end cells go
   * to wordStarts and wordEnds. Example: letters at positions 3 and 4 with the new tile at 5 give
   * start 3, three letters, and a stop at the empty cell 6.
   */
  private static void extendLine(final int x, final int y, final int wordIndex, final int letterMultiplier, final int wordMultiplier, final int slotIndex, final Node node) {
    int position = y;
    int steps = 0;

    // walk back to the first letter of the word
    for (; (steps < 15) && ((position - 1) >= 0) && !isEmptyCell(x, position - 1, node); --position, ++steps) {
    }

    // pair takes its two arguments in the opposite order when direction is 1, so x is always
    // the fixed line coordinate.
    if (0 == node.direction) {
      GameScreen.copy(pair((short) x, (short) position), node.wordStarts[wordIndex]);
    } else {
      GameScreen.copy(pair((short) position, (short) x), node.wordStarts[wordIndex]);
    }

    int length;

    for (length = 0; (length < 15) && (position < 15); ++length, ++position) {
      boolean occupied = !isEmptyCell(x, position, node);

      if (occupied) {
        node.words[wordIndex][length] = letterAt(x, position, node);

        node.coords[wordIndex] = (short) (node.coords[wordIndex] + GameScreen.letterValue(node.words[wordIndex][length], node.root.pool));
      } else {
        // only the new tile may fill an empty cell, and only at its own position
        if ((32 == node.slots[slotIndex].letter) || (y != position)) {
          break;
        }

        node.words[wordIndex][length] = node.slots[slotIndex].letter;

        node.coords[wordIndex] = (short) (node.coords[wordIndex] + (GameScreen.letterValue(node.slots[slotIndex].letter, node.root.pool) * letterMultiplier));
      }
    }

    if (0 == node.direction) {
      GameScreen.copy(pair((short) x, (short) (position - 1)), node.wordEnds[wordIndex]);
    } else {
      GameScreen.copy(pair((short) (position - 1), (short) x), node.wordEnds[wordIndex]);
    }

    node.coords[wordIndex] = (short) (node.coords[wordIndex] * wordMultiplier);
    // Terminates the letters with 32; with at most 15 letters the row needs room for 16 entries.
    node.words[wordIndex][length] = 32;
  }

  /**
   * Builds candidate words backwards from end on line, taking rack tiles along dictionary
   * branches. Each chosen tile is written into word[length] with 32 after it, and is cleared from
   * the rack by removeTile before recursing; afterwards its slot code is restored. A blank may be
   * used only once per word and only while depth is not negative.
   */
  private static void extendBackward(final byte[] word, final int nodeIndex, final int end, final int line, final int length, final int depth, final boolean usedBlank, final Node dictionary, final Node searcher) {
    Node board = searcher.root.board;

    int start = end - length;

    boolean matchMove = GameScreen.matchBytes(word, length, start, line, searcher);

    if (matchMove) {
      // When the cell before the word is empty but the next one after start is filled, the word is
      // evaluated with an end moved past the letters.
      if (((start + 1) < 15) && isEmptyCell(start, line, board) && !isEmptyCell(start + 1, line, board)) {
        extendForward(word, nodeIndex, start + length + 1, line, false, depth, usedBlank, dictionary, searcher);
      }

      if ((0 == start) || isEmptyCell(start - 1, line, board)) {
        extendForward(word, nodeIndex, end, line, false, depth, usedBlank, dictionary, searcher);
      }
    }

    // The word is extended further back only if the cell before start, and the one before that if
    // any, are both empty.
    if ((start > 0) && isEmptyCell(start - 1, line, board) && ((start == 1) || isEmptyCell(start - 2, line, board))) {
      // The 5 bits after nodeIndex give this dictionary node's branch count, and each branch is 5
      // bits plus bitStep wide.
      final int edgeCount = readBits(dictionary.trie, 1 + nodeIndex, 5);

      int edgeIndex = firstEdgeIndex(nodeIndex, edgeCount);

      int edgeNumber = 0;

      // try every branch of the dictionary node with a tile from the rack
      while (edgeNumber < edgeCount) {
        if (-1 == edgeIndex) {
          break;
        }

        byte edgeLetter = (byte) readBits(dictionary.trie, edgeIndex, 5);

        byte tileLetter = edgeLetter;

        int slot = GameScreen.findSlot(edgeLetter, true, searcher);

        boolean ok = -1 != slot;

        if (ok) {
          ok = GameScreen.randomRange((short) 1, (short) 100) >= 0;
        }

        if (ok) {
          boolean isBlank = (searcher.slots[slot].letter & 0x40) != 0;

          if (isBlank) {
            tileLetter = withFlag(edgeLetter, true);
          }

          if (!isBlank || (!usedBlank && (depth >= 0))) {
            word[length] = tileLetter;
            word[1 + length] = 32;

            removeTile(slot, searcher);

            extendBackward(word, GameScreen.trieBitIndex(edgeTarget(edgeIndex, dictionary), dictionary), end, line, 1 + length, 1 + depth, isBlank || usedBlank, dictionary, searcher);

            searcher.slots[slot].letter = tileLetter;

            word[length] = 32;
          }
        }

        edgeIndex += 5 + dictionary.bitStep;
        ++edgeNumber;
      }
    }
  }

  /**
   * Determines the outcome of the current turn.
   */
  public static final int determineOutcome(final Node node) {
    // Results: 0 valid, 1 not linked with an empty centre, 2 not linked with an occupied centre, 3
    // not in one line or with a gap, 4 a single tile that links to nothing, 5 an unknown word (the
    // rejected word's index goes to root.choice), 6 an unknown longer word. Each check runs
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

    // This transpose is matched by the one at the end, which depends on node.direction.
    if ((resultFlag == 0) && (direction == 1)) {
      GameScreen.transpose(node);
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
        } else if (!linked && hasNeighbour(yPos, xPos, node)) {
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

      for (int slot = 0; (slot < size) && !gapDetected; ++slot) {
        int row = node.slots[slot].boardX;
        int col = node.slots[slot].boardY;

        // Only rows between consecutive tiles in the same column are checked. Example: tiles in
        // rows 3 and 6 check rows 4 and 5.
        if (((slot + 1) < 7) && (node.slots[slot + 1].letter != 32)) {
          int nextRow = node.slots[1 + slot].boardX;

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

      if (centreEmpty && (1 == tileCount(node)) && !hasNeighbour(node.slots[0].boardX, node.slots[0].boardY, node)) {
        resultFlag = 4;
      }
    }

    if (resultFlag == 0) {
      scoreMove(node);

      node.root.choice = 0;

      Node game = node.root;
      Node player = game.players[game.selected];
      int level = node.root.level;

      // word checking is skipped when option 2 is set
      if (!GameScreen.session.config.cheats[2]) {
        for (int i = 0; (i < 8) && (node.words[i][0] != 32); ++i) {
          boolean inFirst = false;
          boolean inSecond = false;

          if (!isComputer(player)) {
            inFirst = isWordValid(node.words[i], node.root.extraDictionary);
            inSecond = isWordValid(node.words[i], node.root.humanDictionary);
          } else if (level == 2) {
            inFirst = isWordValid(node.words[i], node.root.extraDictionary);
          }

          if (!isWordValid(node.words[i], node.root.mainDictionary) && !inFirst && !inSecond) {
            if (isComputer(player) || (indexOfSpace(node.words[i]) <= 6)) {
              node.root.choice = i;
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
      GameScreen.transpose(node);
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
   * Adds letterValue values for every non-empty slot; unlike most loops here it does not stop at
   * the first empty slot.
   */
  private static int sumTileValues(final Node node) {
    int sum = 0;

    for (int i = 0; i < 7; ++i) {
      if (32 != node.slots[i].letter) {
        sum += GameScreen.letterValue(node.slots[i].letter, node.root.pool);
      }
    }
    return sum;
  }

/*
 * Runs a word game on a 15 by 15 board. Each board cell packs a letter with a bonus type, each
 * rack is seven Tile slots, and the pool keeps per-letter counts in counts. changeState drives
 * play as a state machine: it sends events through sendEvent, and for a computer player sendEvent
 * leads on to resetSearch. scoreMove checks a move by transposing vertical moves, so only one direction
 * needs code, and fills the word and score slots. computeCrossChecks and updateCrossChecks keep
 * one bitmask per cell, recording which letters form a word with their neighbours. Rack loops stop
 * at the first empty slot, so racks must be compacted before they are counted or scanned.
 */
// Shared state of the word game: the same class holds the game, each player's rack,
// the move being built and the tile pool. Empty cells and rack slots hold 32.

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
        if (!isFirstSlotEmpty(node)) {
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
     * isFirstSlotEmpty first.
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
     * whose phase is 2, six passes in a row, anyRackEmpty, or Config cheats[4]. When the game ends,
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
                    int firstReached;
                    if (game.players[0].score >= target) {
                        firstReached = 1;
                    } else {
                        firstReached = 0;
                    }
                    if (2 == game.playerMode) {
                        reached = firstReached;
                        break;
                    }
                    if (firstReached == 0 && game.players[1].score < target) {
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
                    if (2 == game.playerMode) {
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
                    if (2 == game.playerMode) {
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
        if (2 == game.playerMode) {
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
        if (anyRackEmpty(game)) {
            finished = true;
        }
        if (GameScreen.session.config.cheats[4]) {
            finished = true;
        }
        if (finished) {
            Config options = GameScreen.session.config;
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
            startSearch(node, GameScreen.session.config.screen);
            sendEvent(21, node);
        }
    }

    public static final void refillRack(Node node) {
        Node pool = node.root.pool;
        // Draws up to seven minus the rack count, but no more than the pool holds: with 3 tiles
        // counted and a pool size of 2, two tiles are drawn.
        int needed = 7 - GameScreen.countTiles(node);
        int available = GameScreen.poolSize(pool);
        for (int i = 0; i < needed && i < available; i++) {
            putInFreeSlot(drawTile(pool), node);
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
        // Reads record 0 into trie, record 1 into options and record 2 into childScores,
        // then unpacks each field at the bit offset passed to readBits.
        Token trieRecord = (Token) GameScreen.entry(0, storage);
        Token optionsRecord = (Token) GameScreen.entry(1, storage);
        Token scoresRecord = (Token) GameScreen.entry(2, storage);
        node.trie = trieRecord.values;
        node.options = optionsRecord.values;
        node.childScores = scoresRecord.values;
        int length = readBits(node.trie, 0, 20);
        // Each field follows the one before it, and the 20-bit length is followed by 2*length
        // bits. With length 3, bitStep is read at offset 26, subState at 31 and offset at 31
        // + bitStep, both bitStep bits wide.
        int offset = 20 + length + length;
        node.bitStep = readBits(node.trie, offset, 5);
        int subStateOffset = offset + 5;
        node.subState = readBits(node.trie, subStateOffset, node.bitStep);
        node.offset = readBits(node.trie, subStateOffset + node.bitStep, node.bitStep);
        node.direction = readBits(node.options, 0, 5);
        node.playerMode = readBits(node.options, 5, 10);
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
            setMaskBit(letter, isWordValid(word, node.root.mainDictionary), x, y, node);
            // In level 2, a letter found in extraDictionary is also set, but a miss
            // there never clears the result from mainDictionary, so the allowed letters are those of
            // either dictionary.
            if (node.root.level == 2) {
                boolean found = isWordValid(word, node.root.extraDictionary);
                if (found) {
                    setMaskBit(letter, found, x, y, node);
                }
            }
        }
    }

    private static void selectTile(int index, boolean selected, Node node) {
        node.slots[index].marked = selected;
        markDirty(node.slots[index]);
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
        return code;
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
        if (vertical != 0) {
            GameScreen.transpose(node);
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
            short[] point = node.wordStarts[0];
            GameScreen.copy(pair((short) start, (short) y), point);
        } else {
            short[] point = node.wordStarts[0];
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
            if (occupied != 0) {
                node.words[0][length] = letterAt(x, y, node);
                node.coords[0] = (short) (node.coords[0] + GameScreen.letterValue(node.words[0][length], node.root.pool));
            } else {
                int bonus = bonusAt(x, y, node);
                node.words[0][length] = node.slots[tileIndex].letter;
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
                node.coords[0] = (short) (node.coords[0] + GameScreen.letterValue(node.slots[tileIndex].letter, node.root.pool) * letterMultiplier);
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
            short[] point = node.wordEnds[0];
            GameScreen.copy(pair((short) (x - 1), (short) y), point);
        } else {
            short[] point = node.wordEnds[0];
            GameScreen.copy(pair((short) y, (short) (x - 1)), point);
        }
        node.coords[0] = (short) (node.coords[0] * wordMultiplier);
        // bonus for using all seven tiles
        if (tileIndex == 7) {
            node.coords[0] += 50;
        }
        // Callers read count and the returned sum of main and cross words; words[0] is ended
        // with 32.
        node.count = tileIndex;
        int total = crossTotal + node.coords[0];
        node.words[0][length] = 32;
        if (vertical != 0) {
            GameScreen.transpose(node);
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
        if (2 == game.playerMode) {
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
                GameScreen.setVisible(visible, node.slots[i]);
            }
        }
    }

    // puts the tiles of the current move back into the rack
    public static final void takeBackMove(Node node) {
        Node move = node.root.board;
        int count = tileCount(move);
        for (int i = 0; i < count; i++) {
            GameScreen.resetCell(move.slots[i]);
        }
        // first is the rack count before the played letters return. After compacting, each played
        // letter is written to the next free slot and its move slot is emptied; then only the
        // refilled slots, from first to last, are released.
        int first = GameScreen.countTiles(node);
        Node played = node.root.board;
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
            GameScreen.resetCell(node.slots[first]);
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
                    if (2 == game.playerMode) {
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
                    putInFreeSlot(drawTile(game.pool), current);
                    return;
                }
            case 3:
                {
                    game.dirty = true;
                    game.state = 8;
                    int i = 0;
                    while (true) {
                        int playerCount;
                        if (2 == game.playerMode) {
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
                if (totalScore(game.board) > 0) {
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
                resetAnchors(game.board);
                sendEvent(19, game.players[game.selected]);
                return;
            case 7:
                {
                    // The state becomes 2 or 3 depending on the player. The rack is compacted
                    // before arrangeTiles so that scans stopping at the first empty slot see every
                    // tile.
                    game.state = 2 + player;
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
                        if (2 == game.playerMode) {
                            playerCount = 1;
                        } else {
                            playerCount = 2;
                        }
                        if (i >= playerCount) {
                            break;
                        }
                        Node current = game.players[i];
                        int adjustment = 0;
                        // unplayed tiles count against their owner and go to a player who emptied the rack
                        if (game.bitStep == 0) {
                            adjustment = -sumTileValues(current);
                            if (GameScreen.countTiles(current) == 0) {
                                int count;
                                if (2 == game.playerMode) {
                                    count = 1;
                                } else {
                                    count = 2;
                                }
                                if (count > 1) {
                                    int others = 0;
                                    int j = 0;
                                    while (true) {
                                        int total;
                                        if (2 == game.playerMode) {
                                            total = 1;
                                        } else {
                                            total = 2;
                                        }
                                        if (j >= total) {
                                            adjustment += others;
                                            break;
                                        }
                                        if (i != j) {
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
                        game.childScores[i] = current.score;
                        current.score += adjustment;
                        i++;
                    }
                    int j = 0;
                    while (true) {
                        int playerCount;
                        if (2 == game.playerMode) {
                            playerCount = 1;
                        } else {
                            playerCount = 2;
                        }
                        if (j >= playerCount) {
                            return;
                        }
                        Node current = game.players[j];
                        // Only human players' scores are passed to raiseBestScore.
                        if (!isComputer(current)) {
                            raiseBestScore(0, game.playerMode, current.score, GameScreen.session.config);
                        }
                        j++;
                    }
                }
            case 12:
                game.state = 10;
                return;
            case 13:
                game.state = 11 + player;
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
                // leaderIndex's player is the computer and 0 otherwise.
                if (game.playerMode != 2) {
                    int tie;
                    if (game.players[0].score == game.players[1].score) {
                        tie = 1;
                    } else {
                        tie = 0;
                    }
                    if (tie == 0) {
                        int result = 0;
                        int winner = leaderIndex(game);
                        if (isComputer(game.players[winner])) {
                            result = 9;
                        }
                        GameScreen.playSound(result, GameScreen.session.config.sound);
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

/*
 * Holds the state of a game and of its player children, and routes numbered commands from a
 * GameScreen to game actions; it also reads tagged values back from a Reader. initTree builds a
 * game's one or two children and fills their counts and scores from per-level tables. The slot
 * helpers manage a seven-entry rack of Tile objects in which the byte 32 marks an empty slot.
 * applyOp branches on the screen state and, while a prompt is open, on game.subState and
 * game.count, and it calls itself with 18 as the common cancel path. readValue decodes one
 * value, keeps each newly read object in reader.refs, and resolves back-references through the
 * reader's parent readers before its own list.
 */

    /**
     * Resets a game node and builds its children before any turn runs. It calls expand and
     * initBoard(board) first, clears the dirty flag and state, and then creates children from
     * playerMode. players[0] is always a Node of kind 2. A second child exists only when playerMode is
     * not 2: kind 2 when playerMode is 1 and kind 6 otherwise. So playerMode 2 gives one child, and 1 or
     * any other value gives two. Children for which isComputer is true then get their playerMode,
     * direction, scores and counts from the config tables.
     */
    private static void initTree(Node node) {
        expand(node);
        initBoard(node.board);
        node.dirty = false;
        node.state = 0;
        node.players[0] = new Node(node, 2);
        // When playerMode is 2, players[1] keeps whatever it already held, so later loops stop at one
        // child instead of reading that entry.
        if (2 != node.playerMode) {
            Node[] children = node.players;
            Node second;
            if (1 == node.playerMode) {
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
        while (n < (2 == node.playerMode ? 1 : 2)) {
            // The game's own score for this child is reset even when the child gets no table
            // values.
            node.childScores[n] = 0;
            if (isComputer(node.players[n])) {
                Node child = node.players[n];
                Node parentNode = child.root;
                // Table entry 3 holds the per-level header and entry 2 the 54 counts; both come
                // from the same reader, loaded from the current config.
                Reader reader = loadReader(3, false, GameScreen.session.config);
                byte[] header = (byte[]) GameScreen.entry(3, reader);
                int level = parentNode.level;
                // Each level has a two-byte pair at level*2 and an eight-byte score row starting
                // at 6 + level*8. For level 1 the child gets playerMode from header[2] and direction
                // from header[3], and its scores from header[14] to header[21].
                child.playerMode = header[level * 2];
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

    private static void putInFreeSlot(byte letter, Node node) {
        // freeSlotIndex must return 0 to 6, since slots has seven entries; any other value throws.
        int slot = GameScreen.freeSlotIndex(node);
        node.slots[slot].letter = letter;
    }

    /**
     * Counts the bytes in buffer before the first 32, stopping at seven. If buffer[2] is the first
     * 32 the result is 2; with no 32 in the first seven bytes it is 7. buffer must hold at least
     * seven bytes, as initSlots makes it.
     */
    public static final int bufferedCount(Node node) {
        int n = 0;
        while (n < 7 && 32 != node.buffer[n]) {
            ++n;
        }
        return n;
    }

    /**
     * Gives a node an empty seven-slot rack and binds it to its game. bufferedCount and unselectTiles
     * read slots and buffer, so this must run before them. Every slot starts as a Tile holding
     * letter 32 with its own index, and every buffer byte is set to 32.
     */
    private static void initSlots(Node owner, Node node) {
        node.slots = new Tile[7];
        node.buffer = new byte[7];
        node.root = owner;
        node.action = 0;
        node.phase = 0;
        node.outcome = 7;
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
    public static final void unselectTiles(Node node) {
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
                        game.unsaved = true;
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
                            GameScreen.openGameMenu(game.players[game.selected], GameScreen.session.config);
                        } else {
                            handled = false;
                        }
                    } else {
                        // subState records which prompt 43 or 44 answers; each case below reads
                        // game.players[game.selected] as the current player.
                        switch (gameScreen.game.subState) {
                            case 0: {
                                Node game = gameScreen.game;
                                // handled starts false here, so a confirm returns false even when
                                // it acts; only a cancel, through applyOp(18), returns true.
                                handled = false;
                                if (confirm) {
                                    // In game state 14 a confirm restarts the turn, refreshes the
                                    // screen, resets the game with changeState 0, starts a new
                                    // turn and lays the view out again before setting unsaved.
                                    if (14 == game.state) {
                                        detachRack(gameScreen);
                                        refresh(gameScreen);
                                        changeState(0, -666, game);
                                        startRound(gameScreen);
                                        markDirty(gameScreen);
                                        game.unsaved = true;
                                        break;
                                    }
                                    if (6 == game.state) {
                                        GameScreen.setVisible(false, gameScreen.dialog);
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
                                // The action is captured and then cleared, subState goes back to 0
                                // and the prompt view is hidden before anything else. A nested
                                // applyOp(18) or a newly opened dialog therefore starts from a
                                // closed prompt.
                                int action = game.count;
                                gameScreen.game.count = 0;
                                gameScreen.game.subState = 0;
                                GameScreen.setVisible(false, gameScreen.promptView);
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
                                        // exception is a one-child game (playerMode 2) where
                                        // anyRackEmpty is true. That case, like any other option,
                                        // restarts the turn and moves to state 14.
                                        if (game.bitStep == 0 && (2 != game.playerMode || !anyRackEmpty(game))) {
                                            int i = 0;
                                            while (i < (2 == game.playerMode ? 1 : 2)) {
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
                                    unselectTiles(current);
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
                                        restartPlacement(gameScreen);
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
                                // Any other action: confirm only sets subState to 0, which it
                                // already is, and cancel takes the command-18 path.
                                if (confirm) {
                                    game.subState = 0;
                                    break;
                                }
                                handled = applyOp(18, gameScreen);
                                break;
                            }
                            case 2: {
                                Node game = gameScreen.game;
                                Node current = game.players[game.selected];
                                if (confirm) {
                                    // For a player of action 3, the marked tiles decide the dialog:
                                    // any marked tile opens dialog 25, and none opens dialog 22
                                    // and completes the round. For other kinds the free count is
                                    // taken before move 21 is applied, so the state 13 that
                                    // follows gets the value from before the move.
                                    if (3 == current.action) {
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
                                            cancelExchange(gameScreen);
                                        }
                                        refreshRack(current);
                                    } else {
                                        // Example: with four free slots before the move, applyAction
                                        // and handleAction both receive 4, even if move 21 changes
                                        // the rack.
                                        int free = firstActiveSlot(current);
                                        sendEvent(21, current);
                                        handleAction(21, -666, gameScreen);
                                        refreshRack(current);
                                        GameScreen.playSound(13, gameScreen.config.sound);
                                        applyAction(13, free, current);
                                        handleAction(13, free, gameScreen);
                                        chooseFrame(gameScreen);
                                    }
                                } else {
                                    unselectTiles(current);
                                    sendEvent(21, current);
                                    handleAction(21, -666, gameScreen);
                                }
                                handled = true;
                                break;
                            }
                            case 3: {
                                Node game = gameScreen.game;
                                Node board = game.board;
                                Node current = game.players[game.selected];
                                // The view is updated before the answer is checked, so it runs for
                                // confirm and cancel alike.
                                updateView(gameScreen);
                                if (confirm) {
                                    // With no tile of the move under the cursor, a confirm applies
                                    // move 20 (pick a rack tile) only when the press lasted under
                                    // 500. On such a tile, it takes the tile back into the first free
                                    // slot (state 14). Both press counters are reset after any confirm.
                                    if (!isMoveTileAt(board.bounds[0], board.bounds[1], board)) {
                                        if (gameScreen.pressDuration < 500) {
                                            sendEvent(20, current);
                                            handleAction(20, -666, gameScreen);
                                        }
                                    } else {
                                        int slot = GameScreen.freeSlotIndex(current);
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
                                    // depends on canExchange (enough tiles to exchange), and choice 3 opens dialog 26 for a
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
                                            if (canExchange(game)) {
                                                takeBackMove(current);
                                                sendEvent(20, current);
                                                handleAction(20, -666, gameScreen);
                                                showMessage(23, gameScreen);
                                                break;
                                            }
                                            showMessage(21, gameScreen);
                                            break;
                                        case 3:
                                            if (2 == game.playerMode) {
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
                                    // Confirm applies move 17 (the cursor goes on) and recomputes
                                    // the offset. Cancel re-sends the current slot with
                                    // state 14. In both cases move 21 follows, so the prompt
                                    // always ends in the same move.
                                    sendEvent(17, current);
                                    computeOffset(gameScreen);
                                } else {
                                    int slot = GameScreen.freeSlotIndex(current);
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

/*
 * Runs the play screen of a game on a 15 by 15 board. It turns actions and key events into changes
 * on a shared root Node, then lays out and repaints the interface. One Node acts as the root, as
 * each player (holding a rack of tiles) and as the board, and root.subState decides how keys are
 * routed. startRound restores saved records, fills empty board regions, and then either shows an
 * opening message or calls beginPlay. beginPlay picks the active player and, for player types 1, 2
 * and 6, starts a turn at once through handleAction(21). showMessage and showScorePopup size and
 * place dialog and popup widgets from text sizes and board cell positions.
 */

    /**
     * Runs one action code for the current player and then repaints, except for codes 2 to 6,
     * which only re-lay out. tileIndex is read only by codes 13 and 14, which is why callers pass
     * -666 with code 21. Unknown codes fall to default and still repaint.
     */
    public static void handleAction(int action, int tileIndex, GameScreen game) {
        Node root = game.game;
        Node player = root.players[root.selected];
        Node board = root.board;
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
                GameScreen.setVisible(false, game.cursor);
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
                    Node rootBoard = root.board;
                    // The board's active tile is only animated if it is placed. It is moved into
                    // layer 0, put just ahead of the drop target in its panel's linked list, and
                    // then slid from the rack tile's screen position to its cell over 300.
                    Tile boardTile = rootBoard.slots[lastTileIndex(rootBoard)];
                    if (GameScreen.isVisible(boardTile)) {
                        GameScreen.linkNode((Anchor) GameScreen.entry(0, game.layers), boardTile);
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
                        markDirty(boardTile);
                        markDirty(boardTile);
                        Tile source = player.slots[tileIndex];
                        short[] from = firstTwo(pair(chainOffset(source), GameScreen.absoluteY(source)));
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
                            markDirty(selected);
                        }
                        root.subState = 5;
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
                            markDirty(tile);
                        }
                    }
                    clearSelections(player);
                    updateFlag(game);
                    break;
                }
            case 20:
                {
                    showTiles(true, player);
                    root.subState = 2;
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
                root.subState = 3;
                chooseFrame(game);
                recallTile(player);
                break;
            case 22:
                {
                    Node current = game.game;
                    Node currentBoard = current.board;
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
                    if (player.action == 6) {
                        int stage = player.outcome;
                        if (!game.config.continuous && stage == 5) {
                            rejectMove(game);
                            game.game.subState = 0;
                            chooseFrame(game);
                            markDirty(game);
                        } else {
                            showMessage(4 + player.outcome, game);
                        }
                        effect = 250;
                        tone = 3;
                    } else {
                        GameScreen.setVisible(false, game.cursor);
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
                        current.subState = 0;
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
                    boolean visible;
                    // showTiles gets false only for action 24 while playerMode is 1; action 23, or
                    // any playerMode other than 1, passes true.
                    if (23 != action && 1 == root.playerMode) {
                        visible = false;
                    } else {
                        visible = true;
                    }
                    showTiles(visible, player);
                    root.subState = 0;
                    chooseFrame(game);
                    break;
                }
            default:
                break;
        }
        if (repaint != 0) {
            markDirty(game);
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
        GameScreen.setSize((short) GameScreen.textWidth(new Bytes(points), font), (short) lineHeight(game.scoreLabel.font), label);
        Tile marker = (Tile) GameScreen.entry(0, game.scorePanel);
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
        GameScreen.setSize(popupWidth, (short) (boxHeight + 7), popup);
        Anchor panel = game.scorePanel;
        GameScreen.setSize(boxWidth, boxHeight, panel);
        Array backLabel = game.popupBackLabel;
        GameScreen.setSize(labelWidth, (short) 12, backLabel);
        Array frontLabel = game.popupFrontLabel;
        GameScreen.setSize(labelWidth, (short) 12, frontLabel);
        int left = start[0] - 4;
        int inset = (popupWidth - boxWidth) / 2;
        // The popup's left edge is 4 left of the start cell, less the inset, so a wider popup
        // stays centred on the frame.
        short[] popupPos = pair((short) (left - inset), (short) (start[1] - 4));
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
        GameScreen.setVisible(true, game.scoreLabel);
        GameScreen.setVisible(true, game.popupBackLabel);
        GameScreen.setVisible(true, game.popupFrontLabel);
        GameScreen.setVisible(true, game.popupPanel);
    }

    /**
     * Opens dialog messageId with title and body taken from game.messages, and puts the root into
     * state 1 first. For ids 1, 3, 13, 15, 16, 18, 20 and 28, it rebuilds the body by replacing a
     * placeholder with an optional string and a number. It then sizes the dialog to the text and
     * centres it on the screen.
     */
    public static void showMessage(int messageId, GameScreen game) {
        game.game.subState = 1;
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
                int opponent = leaderIndex(root);
                if (isComputer(root.players[opponent])) {
                    stringOffset = 3;
                } else {
                    stringOffset = 4;
                    number = leaderIndex(root) + 1;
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
            appendBytes(sliceBytes(found + textLength(placeholder.bytes), -1, body), composed);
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
        GameScreen.setSize(width, height, dialog);
        Anchor shadow = game.dialogShadow;
        GameScreen.setSize(width, height, shadow);
        Bounds element = game.dialog;
        short screenX = chainOffset(game.screenArea);
        short screenY = GameScreen.absoluteY(game.screenArea);
        // The subtraction binds before the shift, so the offset is half the free space. A 200-wide
        // dialog on a 240-wide screen goes 20 right of the screen's left edge.
        element.x = (short) (screenX + (game.screenArea.width - element.width >> 1));
        element.y = (short) (screenY + (game.screenArea.height - element.height >> 1));
        GameScreen.setVisible(true, game.dialog);
        markDirty(game);
    }

    /**
     * Handles a key press (pressed true) or release. On press it collects menu codes or routes
     * gameplay keys by root.subState; on release it arms auto-repeat. It always updates the up and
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
                                        boolean enabled;
                                        if (!game.config.cheats[cheat]) {
                                            enabled = true;
                                        } else {
                                            enabled = false;
                                        }
                                        game.config.cheats[cheat] = enabled;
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
                    switch (game.game.subState) {
                        case 2:
                            game.repeatCount = 0;
                            game.repeatKey = 0;
                            handlePlacementKey(key, game);
                            break;
                        case 3:
                            // In state 3, key 17 keeps a running repeat; all other keys, like keys
                            // in states 2 and 5, stop auto-repeat before being handled.
                            if (key != 17) {
                                game.repeatCount = 0;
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
                                        GameScreen.scrollMenu(true, game);
                                        break;
                                    case 16:
                                        GameScreen.scrollMenu(false, game);
                                        break;
                                    default:
                                        break;
                                }
                                chooseFrame(game);
                                break;
                            }
                        case 5:
                            game.repeatCount = 0;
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
                int state = root.subState;
                // A release arms auto-repeat by storing the key and zeroing its timer: key 17 in
                // state 3 only when the board can scroll, and keys 13 to 16 in states 2, 3 and 5.
                if (key == 17 && state == 3 && canScroll(root.board)) {
                    game.repeatKey = key;
                    game.repeatCount = 0;
                }
                if (state == 3 || state == 2 || state == 5) {
                    switch (key) {
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                            game.repeatKey = key;
                            game.repeatCount = 0;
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
        Reader mainReader = loadReader(0, true, GameScreen.session.config);
        Reader extraReader = loadReader(1, true, GameScreen.session.config);
        Reader humanReader = loadReader(2, true, GameScreen.session.config);
        loadDictionary(mainReader, root.mainDictionary);
        loadDictionary(extraReader, root.extraDictionary);
        loadDictionary(humanReader, root.humanDictionary);
        Node board = root.board;
        byte[] prefix = new byte[16];
        byte[] suffix = new byte[16];
        // Two full passes run, each followed by a board update. A cell is filled when it is empty
        // and either lies in row 0 or has an occupied cell above it; the two 16-byte buffers are
        // reused by every updateCrossChecks call.
        for (int pass = 0; pass < 2; pass++) {
            for (int x = 0; x < 15; x++) {
                for (int y = 0; y < 15; y++) {
                    if (!isEmptyCell(x, y, board) && (isOnBoard(x, y - 1) && isEmptyCell(x, y - 1, board) || y == 0)) {
                        updateCrossChecks(x, y, prefix, suffix, board);
                    }
                }
            }
            GameScreen.transpose(board);
        }
        if (root.state == 0) {
            // For game type 0 all players are given 1 and -666, and the score panels show each
            // seat's current score.
            changeState(1, -666, root);
            int index = 0;
            while (true) {
                int count;
                if (2 == root.playerMode) {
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
            GameScreen.setVisible(false, game.scorePanels[i]);
        }
        GameScreen.setVisible(false, game.popupPanel);
        Anchor header = game.header;
        // Header and footer both move to x 240 at the header's current y.
        moveTo((short) 240, GameScreen.absoluteY(game.header), header);
        Anchor footer = game.footer;
        moveTo((short) 240, GameScreen.absoluteY(game.header), footer);
        int single;
        if (2 == root.playerMode) {
            single = 1;
        } else {
            single = 0;
        }
        int stringIndex;
        if (single != 0) {
            stringIndex = 56;
        } else {
            stringIndex = 55;
        }
        GameScreen.setText((Bytes) GameScreen.entry(stringIndex, game.strings), (Array) GameScreen.entry(0, childAt(3, game.dropTarget)));
        Anchor turnPanel = game.turnPanel;
        boolean visible;
        if (single == 0) {
            visible = true;
        } else {
            visible = false;
        }
        GameScreen.setVisible(visible, turnPanel);
        updateFlag(game);
        // In two-seat mode with game type 1, beginPlay is not called here; message 1 is shown
        // instead and play must start elsewhere.
        if (2 != root.playerMode && 1 == root.state) {
            showMessage(1, game);
            chooseFrame(game);
            return;
        }
        beginPlay(game);
    }

    /**
     * Chooses the active seat, applies game-type setup, shows the turn and scores, and starts the
     * timer. It then either leaves a computer player in state 0, or starts the current player's
     * turn through handleAction(21).
     */
    static void beginPlay(GameScreen game) {
        Node root = game.game;
        Node player = root.players[root.selected];
        boolean computer = isComputer(player);
        int active = 0;
        // Game types 10 to 12 use the local player's index. Otherwise the active seat is the
        // current player in playerMode 1, and seat 0 in every other mode.
        if (root.state != 10 && root.state != 11 && root.state != 12) {
            if (1 == root.playerMode) {
                active = root.selected;
            }
        } else {
            active = GameScreen.localPlayerIndex(root);
        }
        int playerCount;
        if (2 == root.playerMode) {
            playerCount = 1;
        } else {
            playerCount = 2;
        }
        if (1 == root.state) {
            for (int i = 0; i < playerCount; i++) {
                Node other = root.players[i];
                if (active != i) {
                    resetPlayer(other);
                }
            }
            GameScreen.selectPlayer(active, game);
        } else if (4 == root.state) {
            Node current = game.game;
            int ready;
            // Game type 4 refills the rack (when nothing remains) and loads the profile only for a
            // computer current player of type 2 on a ready board.
            if (isComputer(current.players[current.selected]) && boardReady(game.game.board)) {
                Node latest = game.game;
                if (2 == latest.players[latest.selected].action) {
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
                loadProfile(currentPlayer, GameScreen.session.config.readers);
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
        if (8 != root.state || 1 != root.playerMode) {
            GameScreen.selectPlayer(active, game);
        }
        // The timer starts for every case except a computer player in game type 4.
        if (!computer || 4 != root.state) {
            GameScreen.startTimer(game);
        }
        if (computer) {
            root.subState = 0;
        } else if (1 == root.players[root.selected].action) {
            sendEvent(21, root.players[root.selected]);
            handleAction(21, -666, game);
        } else if (2 == root.players[root.selected].action) {
            handleAction(21, -666, game);
        } else if (player.action == 6) {
            sendEvent(21, player);
            handleAction(21, -666, game);
        } else {
            root.subState = 0;
        }
        // Code entry is cleared and the menu is closed last, so a code armed during the handled
        // action does not stay active.
        game.codeEntry = false;
        chooseFrame(game);
        markDirty(game);
        setMenuOpen(false, game);
        GameScreen.updateMenu(game);
    }

/*
 * Static helpers that a GameScreen and its Config use to route menu commands, save settings, place
 * and show or hide overlay elements, track dirty rectangles, build cached Reader trees and wrap
 * label text. Node instances carry tree links and per-node state that these helpers read and
 * write. handleCommand maps a command id to decodeOp, applyOp or a pending action on the screen;
 * it sets root.playerMode in one command and reads it back in another. updateView and frameWord work
 * from screen.game and its board. loadReader and createReader share Config.readers and queue
 * new readers on GameScreen.session.tasks.
 */

    /**
     * Stretches wordFrame over the span between two points of the owner, picked by the current
     * node's choice, and makes wordBar a thin bar of thickness 3 inside it. It then hides the
     * bounds and dialog elements, shows wordFrame and stops the timer task. It places the tile under
     * wordBar into cellIndex first, before any anchor is moved.
     */
    private static void frameWord(GameScreen screen)
    {
        Node board = screen.game.board;
        int choice = screen.game.choice;
        short[] startCell = firstTwo(board.wordStarts[choice]);
        short[] endCell = firstTwo(board.wordEnds[choice]);
        short startColumn = startCell[0];
        short startRow = startCell[1];
        short endColumn = endCell[0];
        short endRow = endCell[1];
        Tile tile = (Tile)GameScreen.entry(0, screen.wordBar);
        GameScreen.placeCell(screen.cellIndex, tile);
        // Both ends go through pointAt with the same true flag, so start and end share one
        // coordinate space before they are subtracted.
        short[] startPoint = firstTwo(GameScreen.pointAt(startColumn, startRow, true, screen));
        short[] endPoint = firstTwo(GameScreen.pointAt(endColumn, endRow, true, screen));
        short[] focusSize = firstTwo(GameScreen.boundsOf(screen.focusNode));
        // The far corner is the end point plus the focus node's bounds. For a start of (10,20), an
        // end of (10,50) and bounds of (8,6), the corner is (18,56) and the span is (8,36).
        short[] corner = pair((short)(endPoint[0] + focusSize[0]), (short)(endPoint[1] + focusSize[1]));
        short spanWidth = (short)(corner[0] - startPoint[0]);
        short spanHeight = (short)(corner[1] - startPoint[1]);
        short barWidth = spanWidth;
        short barHeight = spanHeight;
        short[] barOrigin = pair((short)0, (short)0);
        // Equal first components mean the two source pairs line up along that axis. wordBar then
        // gets width 3 at an x offset of 4: with the span above it becomes (3,36) with origin
        // (4,0). Otherwise it gets height 3 with origin (0,4).
        if (startColumn == endColumn)
        {
            barWidth = 3;
            barOrigin[0] = 4;
        }
        else
        {
            barHeight = 3;
            barOrigin[1] = 4;
        }

        GameScreen.setSize(spanWidth, spanHeight, screen.wordFrame);
        GameScreen.setSize(barWidth, barHeight, screen.wordBar);
        // wordFrame is placed at the converted start point; wordBar gets the small fixed offset
        // chosen above.
        moveTo(startPoint[0], startPoint[1], screen.wordFrame);
        moveTo(barOrigin[0], barOrigin[1], screen.wordBar);
        GameScreen.setVisible(false, screen.boundsT);
        GameScreen.setVisible(false, screen.boundsR);
        GameScreen.setVisible(false, screen.dialog);
        GameScreen.setVisible(true, screen.wordFrame);
        screen.animation.running = false;
    }

    /**
     * Returns true for every command it handles itself; command 24 and unknown ids return whatever
     * applyOp or GameScreen.handleDefaultCommand returns. Most ids only forward a fixed operation id to
     * decodeOp on the screen's config.
     */
    public static boolean handleCommand(int command, GameScreen screen)
    {
        Config config = screen.config;
        Node root = config.game;
        boolean handled = true;

        switch (command)
        {
        case 2:
            // Besides the insert, this sets pendingReturn with action 0, so the screen acts on it
            // later rather than here.
            GameScreen.insertAfter(GameScreen.session.config, GameScreen.session.config);
            screen.pendingReturn = true;
            screen.pendingAction = 0;
            break;

        case 3:
            // Leaving for the main menu saves as exit does, so continue resumes the game as left.
            if (config.level != 1) {
                saveAll(config);
            }
            decodeOp(4, config);
            break;

        case 4:
            decodeOp(5, config);
            break;

        case 5:
        case 6:
        case 7:
            {
                // Clears only the first two child slots of the root; any later children stay as
                // they are.
                int i = 0;
                while (i < 2)
                {
                    root.players[i] = null;
                    i++;
                }
                root.state = 0x0F;
                // Stores which of the three commands was chosen (5 gives 0, 7 gives 2). Command 25
                // turns this into decodeOp 18, 19 or 20.
                root.playerMode = command - 5;
                screen.pendingReturn = true;
                screen.pendingAction = 2;
                break;
            }

        case 8:
            decodeOp(15, config);
            break;

        case 9:
            decodeOp(17, config);
            break;

        case 10:
            decodeOp(7, config);
            break;

        case 11:
            decodeOp(6, config);
            break;

        case 12:
        {
            // The more-games mode read from the app decides the route: mode 1 opens the in-game
            // screen, and any other mode goes through applyOp 13.
            if (GameScreen.readMoreGamesMode(GameScreen.app) == 1)
            {
                decodeOp(8, config);
            }
            else
            {
                applyOp(13, screen);
            }
            break;
        }

        case 13:
            {
                J2MEApp app = GameScreen.app;
                int launched;
                // Only modes 2 and 3 try to launch an external browser; launched ends as 1 only when
                // platformRequest returned without throwing.
                if (GameScreen.readMoreGamesMode(app) == 2 || GameScreen.readMoreGamesMode(app) == 3)
                {
                    String url = app.getAppProperty("MoreGames-WAP-URI");
                    String launchProperty = app.getAppProperty("Browser-Launch-Enabled");
                    int launchEnabled;
                    // The launch is enabled only when the Browser-Launch-Enabled property is
                    // exactly "1"; a missing property counts as disabled.
                    if (launchProperty == null || !launchProperty.equals("1"))
                    {
                        launchEnabled = 0;
                    }
                    else
                    {
                        launchEnabled = 1;
                    }

                    // A launch is attempted only when it is enabled and a URI property exists; any
                    // Throwable from platformRequest is swallowed and leaves opened at 0.
                    int opened = 0;
                    if (launchEnabled != 0 && url != null)
                    try
                    {
                        app.platformRequest(url);
                        opened = 1;
                    }
                    catch (Throwable ex)
                    {
                    }
                    launched = opened;
                }
                else
                {
                    launched = 0;
                }
                // Without a browser launch, mode 3 falls back to the in-game screen
                if (0 == launched && GameScreen.readMoreGamesMode(GameScreen.app) == 3)
                {
                    decodeOp(8, config);
                }
                break;
            }

        case 14:
            decodeOp(9, config);
            break;

        case 15:
            decodeOp(10, config);
            break;

        case 16:
            screen.pendingReturn = true;
            screen.pendingAction = 1;
            break;

        case 17:
            decodeOp(22, config);
            break;

        case 18:
            decodeOp(16, config);
            break;

        case 19:
            // Once the tutorial is done the command opens decodeOp 21; before that it runs applyOp
            // 17 instead.
            if (config.tutorialDone)
            {
                decodeOp(21, config);
            }
            else
            {
                applyOp(17, screen);
            }
            break;

        case 20:
            decodeOp(11, config);
            break;

        case 21:
            decodeOp(14, config);
            break;

        case 22:
            // Settings are reloaded into the config before applyOp 2 runs, so that operation sees
            // the stored values.
            clearConfig(config);
            applyOp(2, screen);
            break;

        case 23:
            decodeOp(12, config);
            break;

        case 24:
            handled = applyOp(19, screen);
            break;

        case 25:
            // Resets the root's state and marks it active before opening the screen chosen earlier
            // through playerMode. With playerMode of 1, the id is 19.
            root.state = 0;
            root.unsaved = true;
            decodeOp(18 + root.playerMode, config);
            break;

        default:
            handled = GameScreen.handleDefaultCommand(command, screen);
            break;
        }

        return handled;
    }

    /**
     * Does nothing when config.saved is set. Slot 0 gets a fixed settings record, and any other
     * slot gets the root tree through save. Both paths start with writeInt(6) and end with
     * finishStream.
     */
    public static final void saveSlot(int slot, Config config)
    {
        if (config.saved)
        {
            return;
        }
        BitStream stream = new BitStream(codeFor(slot), (byte)1, 3072, 0);
        writeInt(6, stream);
        if (slot == 0)
        {
            // stream.data serves as a scratch buffer: each field is copied into its first one or
            // two bytes and then appended through writeBytes.
            stream.data[0] = (byte)(config.soundEnabled ? 1 : 0);
            GameScreen.writeBytes(stream.data, 1, stream);
            stream.data[0] = (byte)(config.musicEnabled ? 1 : 0);
            GameScreen.writeBytes(stream.data, 1, stream);
            stream.data[0] = (byte)(config.vibrationEnabled ? 1 : 0);
            GameScreen.writeBytes(stream.data, 1, stream);
            stream.data[0] = (byte)(config.tutorialDone ? 1 : 0);
            GameScreen.writeBytes(stream.data, 1, stream);
            stream.data[0] = (byte)(config.option4 ? 1 : 0);
            GameScreen.writeBytes(stream.data, 1, stream);
            // Difficulty and lastLevel keep only their low 8 bits; the other six fields are
            // written as 1 or 0.
            stream.data[0] = (byte)config.difficulty;
            GameScreen.writeBytes(stream.data, 1, stream);
            stream.data[0] = (byte)(config.flag6 ? 1 : 0);
            GameScreen.writeBytes(stream.data, 1, stream);
            stream.data[0] = (byte)config.lastLevel;
            GameScreen.writeBytes(stream.data, 1, stream);
            for (int i = 0; i < 9; i++)
            {
                // Each best score keeps its low 16 bits and is written high byte first. A score of
                // 300 (0x012C) becomes bytes 1 and 44.
                short score = (short)config.bestScores[i];
                stream.data[0] = (byte)(score >> 8 & 255);
                stream.data[1] = (byte)(score & 255);
                GameScreen.writeBytes(stream.data, 2, stream);
            }

            // Each of the three words takes exactly 15 bytes: letters beyond 15 are dropped and
            // shorter words are padded with zeros. With 8 flag bytes and 18 time bytes, the record
            // body is always 71 bytes.
            for (int i = 0; i < 3; i++)
            {
                for (int j = 0; j < 15; j++)
                {
                    if (j < textLength(config.bestWords[i].bytes))
                    {
                        stream.data[0] = config.bestWords[i].bytes[j];
                        GameScreen.writeBytes(stream.data, 1, stream);
                    }
                    else
                    {
                        stream.data[0] = 0;
                        GameScreen.writeBytes(stream.data, 1, stream);
                    }
                }
            }

        }
        else
        {
            // Clears unsaved only after the tree has been written, and only on this path.
            save(stream, config.game);
            config.game.unsaved = false;
        }
        finishStream(stream);
    }

    /**
     * Does the per-state work for game.subState, then sets the visibility of four overlays
     * from that same state. It reads players[selected] in every state, so that entry must be
     * non-null even in states that never use it.
     */
    public static void updateView(GameScreen screen)
    {
        Node root = screen.game;
        Node player = root.players[root.selected];
        Node board = root.board;
        int state = screen.game.subState;
        switch (state)
        {
        case 0:
        case 1:
            recallTile(player);
            break;

        case 2:
            // firstActiveSlot on the child gives the index of the slot whose tile is applied.
            int slot = firstActiveSlot(player);
            placeMarker(player.slots[slot], screen);
            GameScreen.insertAfter(screen.hudLabel, screen.ticker);
            // A child of kind 3 refreshes with mode 0 and any other kind with mode 1; the prompt
            // label further down follows the same kind test.
            if (3 == player.action)
            {
                refreshView(0, screen);
            }
            else
            {
                refreshView(1, screen);
            }
            break;

        case 3:
            refreshView(0, screen);
            break;

        case 4:
            Anchor entry = childAt(screen.markedList.selected, screen.markedList);
            short[] entryPoint = firstTwo(pair(chainOffset(entry), GameScreen.absoluteY(entry)));
            // listMarker is placed 15 units left of and 8 below the pair built from the focused
            // anchor of markedList, then inserted after markedList.
            moveTo((short)(entryPoint[0] - 15), (short)(entryPoint[1] + 8), screen.listMarker);
            GameScreen.insertAfter(screen.markedList, screen.listMarker);
            break;

        case 5:
            short[] cursorSize = firstTwo(GameScreen.sizeOf(screen.focusNode));
            short[] cell = firstTwo(board.bounds);
            short[] cellPoint = firstTwo(GameScreen.pointAt(cell[0], cell[1], true, screen));
            // border is 2 normally and 4 when the focus node is flagged, because the line after
            // doubles it.
            int border = 1;
            if (screen.focusNode.flag)
            {
                border = 2;
            }
            border += border;
            GameScreen.setSize((short)(cursorSize[0] + 22 + border), (short)10, screen.pointer);
            // Worked case: a cursor of (30,20), an unflagged focus and a point of (100,200). The
            // pointer is moved with (54,10), its child Array gets origin (43,0), and the pointer
            // lands at (88, 200 + 15 - 10 = 205).
            int pointerX = cellPoint[0] - 11 - (border >> 1);
            int pointerY = cellPoint[1] + (10 + cursorSize[1]) / 2 - 10;
            Array label = (Array)GameScreen.entry(1, screen.pointer);
            moveTo((short)(cursorSize[0] + 11 + border), (short)0, label);
            moveTo((short)pointerX, (short)pointerY, screen.pointer);
            break;
        }
        // The prompt label shows in state 3, or in state 2 when the child is not kind 3. The
        // ticker shows only in state 2, listMarker only in state 4 and the pointer only in state 5;
        // every other overlay is hidden.
        GameScreen.setVisible(state == 3 || state == 2 && 3 != player.action, screen.promptLabel);
        GameScreen.setVisible(state == 2, screen.ticker);
        GameScreen.setVisible(state == 4, screen.listMarker);
        GameScreen.setVisible(state == 5, screen.pointer);
    }

    // Adds a rectangle to at most three regions, merging it where the union stays small
    public static final void insertRect(short x, short y, short width, short height, Palette palette)
    {
        // Rectangles with zero or negative width or height are ignored, so they never take up one
        // of the three entries.
        if (width <= 0 || height <= 0)
        {
            return;
        }
        int mergedPair = 0;
        short bestX = 0;
        short bestY = 0;
        short bestWidth = 0;
        short bestHeight = 0;
        // The best union area starts far above any product of two shorts, so the first candidate
        // always replaces it.
        int bestArea = 2000000;
        int bestIndex = 0;
        int freedIndex = 1;
        int area = width * height;
        int areas[] = palette.areas;
        int count = palette.rectCount;
        // First pass: for each stored rectangle, compute its bounding union with the new one and
        // the area that union would waste.
        for (int i = 0; i < count; i++)
        {
            short storedX = palette.rectX[i];
            short storedY = palette.rectY[i];
            short storedWidth = palette.rectW[i];
            short storedHeight = palette.rectH[i];
            short bound = x;
            bound = storedX < bound ? storedX : bound;
            short unionX = bound;
            bound = y;
            bound = storedY < bound ? storedY : bound;
            short unionY = bound;
            short edge = (short)(storedX + storedWidth);
            bound = (short)(x + width);
            bound = edge > bound ? edge : bound;
            bound = (short)(bound - unionX);
            short unionWidth = bound;
            edge = (short)(storedY + storedHeight);
            bound = (short)(y + height);
            bound = edge > bound ? edge : bound;
            bound = (short)(bound - unionY);
            short unionHeight = bound;
            int unionArea = unionWidth * unionHeight;
            // Waste is the union area minus the stored area and the new area. A stored (0,0,10,10)
            // and a new (10,0,10,10) give a union of 200 and a waste of 0; a new (50,50,10,10)
            // gives 3600 and 3400.
            int waste = unionArea - (palette.areas[i] + area);
            // The first stored rectangle within palette.slack absorbs the new one and the method
            // returns. The stored area becomes the union area, so the gap inside counts as covered
            // in later checks.
            if (waste <= palette.slack)
            {
                palette.rectX[i] = unionX;
                palette.rectY[i] = unionY;
                palette.rectW[i] = unionWidth;
                palette.rectH[i] = unionHeight;
                areas[i] = unionArea;
                return;
            }
            // Keeps the stored rectangle whose union with the new one is smallest, for use if all
            // three entries are full.
            if (unionArea < bestArea)
            {
                bestArea = unionArea;
                bestX = unionX;
                bestY = unionY;
                bestWidth = unionWidth;
                bestHeight = unionHeight;
                bestIndex = i;
            }
        }

        // With fewer than three entries the new rectangle is appended unchanged, and it is the
        // only path that raises rectCount.
        if (count < 3)
        {
            palette.rectX[count] = x;
            palette.rectY[count] = y;
            palette.rectW[count] = width;
            palette.rectH[count] = height;
            areas[count] = width * height;
            palette.rectCount++;
            return;
        }
        // All three entries are full: the pairs (0,1), (0,2) and (1,2) are tried, in case merging
        // two stored rectangles gives a smaller union than merging in the new one.
        for (int i = 0; i < 2; i++)
        {
            for (int j = i + 1; j < 3; j++)
            {
                short firstX = palette.rectX[i];
                short firstY = palette.rectY[i];
                short firstWidth = palette.rectW[i];
                short firstHeight = palette.rectH[i];
                short secondX = palette.rectX[j];
                short secondY = palette.rectY[j];
                short secondWidth = palette.rectW[j];
                short secondHeight = palette.rectH[j];
                short bound = secondX;
                bound = firstX < bound ? firstX : bound;
                short unionX = bound;
                bound = secondY;
                bound = firstY < bound ? firstY : bound;
                short unionY = bound;
                short edge = (short)(firstX + firstWidth);
                bound = (short)(secondX + secondWidth);
                bound = edge > bound ? edge : bound;
                bound = (short)(bound - unionX);
                short unionWidth = bound;
                edge = (short)(firstY + firstHeight);
                bound = (short)(secondY + secondHeight);
                bound = edge > bound ? edge : bound;
                bound = (short)(bound - unionY);
                short unionHeight = bound;
                int unionArea = unionWidth * unionHeight;
                // A pair wins only with a strictly smaller union; it then merges into its lower
                // index, and the higher index frees up for the new rectangle.
                if (unionArea < bestArea)
                {
                    mergedPair = 1;
                    bestArea = unionArea;
                    bestX = unionX;
                    bestY = unionY;
                    bestWidth = unionWidth;
                    bestHeight = unionHeight;
                    bestIndex = i;
                    freedIndex = j;
                }
            }

        }

        // Writes the winning union into its slot. When no pair won, this is the nearest stored
        // rectangle grown to hold the new one.
        palette.rectX[bestIndex] = bestX;
        palette.rectY[bestIndex] = bestY;
        palette.rectW[bestIndex] = bestWidth;
        palette.rectH[bestIndex] = bestHeight;
        areas[bestIndex] = bestArea;
        // Only when a stored pair was merged does the new rectangle take the freed slot, with its
        // own plain area.
        if (mergedPair != 0)
        {
            palette.rectX[freedIndex] = x;
            palette.rectY[freedIndex] = y;
            palette.rectW[freedIndex] = width;
            palette.rectH[freedIndex] = height;
            areas[freedIndex] = width * height;
        }
    }

    /**
     * Builds a fresh Reader under config.nodes with the given id and up to six children. It does
     * not add the result to readers; loadReader does that for its caller. For id 29, loadReader
     * passes a count of 6 and the ids 8, 16, 0, 1, 2 and 6, which fill slots 0 to 5.
     */
    public static Reader createReader(int id, int depCount, int depId0, int depId1, int depId2, int depId3, int depId4, int depId5, Config config)
    {
        Reader archive = config.nodes;
        Reader reader = new Reader();
        reader.archive = archive;
        reader.id = (short)id;
        // The children array exists only when a positive count is given, and its size is that
        // count.
        if (depCount > 0)
        {
            reader.depCount = depCount;
            reader.deps = new Reader[reader.depCount];
        }
        // Child ids are loaded in order and loading stops at the first -1. Each child goes through
        // loadReader with deferral on, so new children join the pending queue instead of resolving
        // now.
        if (depId0 != -1)
        {
            reader.deps[0] = loadReader(depId0, true, config);
            if (depId1 != -1)
            {
                reader.deps[1] = loadReader(depId1, true, config);
                if (depId2 != -1)
                {
                    reader.deps[2] = loadReader(depId2, true, config);
                    if (depId3 != -1)
                    {
                        reader.deps[3] = loadReader(depId3, true, config);
                        if (depId4 != -1)
                        {
                            reader.deps[4] = loadReader(depId4, true, config);
                            if (depId5 != -1)
                            {
                                reader.deps[5] = loadReader(depId5, true, config);
                            }
                        }
                    }
                }
            }
        }
        return reader;
    }

    /**
     * Returns the cached Reader for an id, building it on a miss with a fixed set of arguments for
     * that id. A reader in state 0 moves to state 1. When the flag is true, it is appended to
     * GameScreen.session.tasks; otherwise it goes straight to resolveTask.
     */
    public static final Reader loadReader(int id, boolean defer, Config config)
    {
        Reader reader = config.readers[id];
        if (reader == null)
        {
            switch (id)
            {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                reader = createReader(id, 0, -1, -1, config);
                break;

            case 3:
                reader = createReader(id, 0, -1, -1, config);
                break;

            case 7:
                reader = createReader(id, 0, -1, -1, config);
                break;

            case 8:
                reader = createReader(id, 2, 7, 5, config);
                break;

            case 14:
                reader = createReader(id, 1, 4, -1, config);
                break;

            // Ids 15 and 16 map to themselves, so this branch passes the same id as the others.
            case 15:
            case 16:
                int sourceId = -1;
                if (15 == id)
                {
                    sourceId = 15;
                }
                else
                if (16 == id)
                {
                    sourceId = 16;
                }
                reader = createReader(sourceId, 0, -1, -1, config);
                break;

            case 17:
                reader = createReader(id, 1, 8, -1, config);
                break;

            case 18:
            case 20:
            case 22:
            case 23:
            case 24:
            case 26:
            case 27:
            case 28:
                reader = createReader(id, 3, 8, 17, 15, config);
                break;

            case 19:
            case 25:
                reader = createReader(id, 4, 8, 17, 15, 3, -1, -1, config);
                break;

            case 21:
                reader = createReader(id, 4, 8, 17, 15, 10, -1, -1, config);
                break;

            case 29:
                reader = createReader(id, 6, 8, 16, 0, 1, 2, 6, config);
                break;
            }
        }
        // A node in state 0 is requested: queued for later or resolved at once
        if (reader.state == 6 || reader.state == 0)
        {
            // A reader in state 6 passes the check above but is left as it is; any state other
            // than 0 or 6 skips this block.
            if (reader.state != 6)
            {
                if (defer)
                {
                    Vector pending = GameScreen.session.tasks;
                    reader.state = 1;
                    pending.addElement(reader);
                }
                else
                {
                    reader.state = 1;
                    resolveTask(reader);
                }
            }
        }
        // mark is reset to 0 on every call, cache hits included, and the reader is stored back
        // under the requested id.
        reader.mark = 0;
        config.readers[id] = reader;
        return config.readers[id];
    }

    // Breaks the label's text into lines that fit its width
    public static void wrapText(Array label)
    {
        // Returns with nothing changed when there is no wrap width or no codec; with wrapping off,
        // only lineCount is set to 1.
        short maxWidth = label.wrapWidth;
        Codec font = label.font;
        if (maxWidth == 0 || font == null)
        {
            return;
        }
        if (!label.wrapEnabled)
        {
            label.lineCount = 1;
            return;
        }
        Bytes text = label.text;
        short lastSpace = -1;
        int lineWidth = 0;
        int lastSpaceWidth = 0;
        // Line buffers hold one eighth of the text length plus 8 entries; they are copied into
        // arrays of the real size after the scan.
        int maxLines = (textLength(text.bytes) >> 3) + 8;
        short charIndex = 0;
        short[] lineStarts = new short[maxLines];
        short[] lineWidths = new short[maxLines];
        short lineCount = 1;
        lineStarts[0] = 0;
        // The scan stops only at a zero byte, so text.bytes must contain one.
        do
        {
            byte ch = text.bytes[charIndex];
            if (ch == 0)
            {
                break;
            }
            // Bytes 13 and 32 are break points. The index and the width before them are kept so
            // the line can be cut there.
            if (ch == 13 || ch == 32)
            {
                lastSpace = charIndex;
                lastSpaceWidth = lineWidth;
            }
            // A line ends at byte 13, or when the next character, measured with the first-in-line
            // flag and the true variant, would pass maxWidth.
            if (ch == 13 || lineWidth + advanceOf(ch, lineWidth == 0, true, font) > maxWidth)
            {
                byte cutChar = 0;
                // With no break point on the line, the cut falls after the previous character, so
                // the current character starts the next line.
                if (lastSpace == -1)
                {
                    lastSpace = (short)(charIndex - 1);
                    lastSpaceWidth = lineWidth;
                    cutChar = text.bytes[lastSpace];
                }
                else
                if (lastSpace > 0)
                {
                    cutChar = text.bytes[lastSpace - 1];
                }

                // cutChar holds the last visible character before the cut. The width is
                // corrected by the difference between its true and false advance variants.
                charIndex = lastSpace;
                int endAdvance = advanceOf(cutChar, lastSpaceWidth == 0, true, font);
                int normalAdvance = advanceOf(cutChar, lastSpaceWidth == 0, false, font);
                lastSpaceWidth += endAdvance - normalAdvance;
                lineWidths[lineCount - 1] = (short)lastSpaceWidth;
                // The next line starts after the break character, so a space or byte 13 at a cut
                // belongs to neither line.
                lineStarts[lineCount++] = (short)(charIndex + 1);
                lastSpace = -1;
                lineWidth = 0;
            }
            else
            {
                lineWidth += advanceOf(ch, lineWidth == 0, false, label.font);
            }
            // Because charIndex was moved back to the cut, this step resumes scanning right after
            // it, and the characters after a space are measured again on the new line.
            charIndex++;
        } while (true);
        // The start array gets one extra slot for the end index, so line i spans from
        // lineStarts[i] to lineStarts[i+1].
        short[] trimmedLineStarts = new short[lineCount + 1];
        short[] trimmedLineWidths = new short[lineCount];
        for (int i = 0; i < lineCount; i++)
        {
            trimmedLineStarts[i] = lineStarts[i];
            trimmedLineWidths[i] = lineWidths[i];
        }

        // The last line gets the same last-character correction as lines cut inside the loop.
        if (charIndex > 0)
        {
            byte lastChar = text.bytes[charIndex - 1];
            int extraAdvance = advanceOf(lastChar, lineWidth == 0, true, font);
            extraAdvance -= advanceOf(lastChar, lineWidth == 0, false, font);
            lineWidth += extraAdvance;
        }
        trimmedLineStarts[lineCount] = charIndex;
        trimmedLineWidths[lineCount - 1] = (short)lineWidth;
        label.lineStarts = trimmedLineStarts;
        label.lineWidths = trimmedLineWidths;
        label.lineCount = lineCount;
        label.layoutWidth = maxWidth;
        // Width is always wrapWidth, not the widest line. Height is line heights plus the spacing
        // between lines: three lines of height 12 with spacing 2 give 2*14+12 = 40.
        GameScreen.setSize(maxWidth, (short)((lineCount - 1) * (lineHeight(font) + font.lineSpacing) + lineHeight(font)), label);
    }

    private static void refreshView(int targetFlag, GameScreen screen) {
        Node board = screen.game.board;
        Array element = screen.cursorImage;
        element.source = screen.view.zoomed ? screen.largeCursor : screen.smallCursor;
        GameScreen.setImage(element.buffer, element);

        GameScreen.showFrame(targetFlag, screen.cursorImage);

        short targetX = board.bounds[0];
        short targetY = board.bounds[1];
        GameScreen view = screen.view;
        short[] center = pair((short) 2, (short) 2);
        if (view.zoomed) {
            center[0] = 2;
            center[1] = 2;
        }
        short[] tileCoords = firstTwo(GameScreen.findTile(targetX, targetY, view));
        short[] delta = firstTwo(pair((short) (tileCoords[0] - center[0]), (short) (tileCoords[1] - center[1])));
        short[] viewOffset = firstTwo(computeOffset(screen.view));
        short viewportX = chainOffset(screen.scrollBounds);
        short dx = (short) (delta[0] + viewportX - viewOffset[0]);
        short viewportY = GameScreen.absoluteY(screen.scrollBounds);
        short dy = (short) (delta[1] + viewportY - viewOffset[1]);

        moveTo(dx, dy, screen.cursorImage);
        GameScreen.insertAfter(screen.targetBounds, screen.cursorImage);
    }

    public static void chooseFrame(GameScreen screen) {
        Node root = screen.game;
        Node player = root.players[root.selected];
        int leftFrame = 13;
        int rightFrame = 13;
        switch (root.subState) {
            case 0:
                rightFrame = 11;
                if (14 == screen.game.state) {
                    leftFrame = 4;
                    rightFrame = 10;
                }
                break;
            case 1:
                leftFrame = 1;
                rightFrame = 11;
                switch (screen.game.count) {
                    case 24:
                    case 25:
                    case 26:
                        leftFrame = 6;
                        rightFrame = 9;
                        break;
                    case 10:
                        leftFrame = 17;
                        rightFrame = 18;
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
                        leftFrame = 13;
                        rightFrame = 9;
                        break;
                    case 1:
                        leftFrame = 7;
                        break;
                    case 23:
                        rightFrame = 9;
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
                        leftFrame = 2;
                        break;
                    case 18:
                    case 19:
                    case 20:
                        leftFrame = 3;
                        rightFrame = 10;
                        break;
                }
                break;
            case 2:
                if (3 == player.action) {
                    leftFrame = 8;
                    rightFrame = 12;
                } else {
                    leftFrame = 16;
                    rightFrame = 9;
                }
                break;
            case 3: {
                Node board = screen.game.board;
                rightFrame = 11;
                short[] cursor = firstTwo(board.bounds);
                boolean isPlayable = isPlayable(board);
                if (!isPlayable && isMoveTileAt(cursor[0], cursor[1], board) && !isComputer(player)) {
                    leftFrame = 14;
                } else if (isPlayable) {
                    leftFrame = 15;
                } else {
                    leftFrame = 13;
                }
                break;
            }
            case 4:
                leftFrame = 5;
                rightFrame = 9;
                break;
            case 5:
                leftFrame = 5;
                rightFrame = 12;
                break;
        }

        GameScreen.setSoftKeyLabel(false, screen.softKeyLabels[leftFrame], screen);
        GameScreen.setSoftKeyEnabled(false, 13 != leftFrame, screen);
        GameScreen.setSoftKeyLabel(true, screen.softKeyLabels[rightFrame], screen);
        GameScreen.setSoftKeyEnabled(true, 13 != rightFrame, screen);
    }

    public static void moveSelection(int step, boolean notify, Anchor container) {
        if (container.layout == 2) {
            // Scrolling layout: find the first item that lies past the viewport in the given direction
            short[] shift = new short[2];
            Bounds[] items = container.children;
            int foundIndex = -1;
            if (step == 1) {
                for (int i = 0; i < container.childCount; i++) {
                    scrollShift(shift, items[i], true, container.viewport);
                    if (shift[1] > 0) {
                        foundIndex = i;
                        break;
                    }
                }
            } else {
                for (int i = container.childCount - 1; i >= 0; i--) {
                    scrollShift(shift, items[i], false, container.viewport);
                    if (shift[1] < 0) {
                        foundIndex = i;
                        break;
                    }
                }
            }
            if (foundIndex >= 0) {
                Bounds target = items[foundIndex];
                if (target instanceof Array && GameScreen.matchBytes(((Array) target).flags, (byte) 0)) {
                    Codec font = ((Array) items[foundIndex]).font;
                    Anchor viewport = container.viewport;
                    int lineHeight = lineHeight(font);
                    GameScreen.scrollBy((short) 0, (short) (step * (font.lineSpacing + lineHeight)), viewport);
                } else {
                    Anchor viewport = container.viewport;
                    updateBounds(items[foundIndex], step == 1, viewport);
                }
                if (container.layout == 2) {
                    applyScroll(container);
                } else {
                    updateArrows(container);
                }
            }
            return;
        }

        int selectedIndex = container.selected;
        int currentIndex = selectedIndex;
        int itemCount = container.childCount;
        boolean wrapOnEdge = container.wrap;
        boolean skipDisabled = container.skipDisabled;

        do {
            currentIndex += step;
            int unwrappedIndex = currentIndex;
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

            if (currentIndex != unwrappedIndex) {
                currentIndex = unwrappedIndex - step;
                if (skipDisabled && !((Anchor) container.children[currentIndex]).enabled) {
                    currentIndex = container.selected;
                }
                break;
            }
        } while (skipDisabled && !((Anchor) container.children[currentIndex]).enabled);

        if (notify) {
            if (container.lastSelected != container.selected) {
                container.selected = container.lastSelected;
            }
            GameScreen.moveSelection(currentIndex, true, container);
            return;
        }

        container.selected = currentIndex;
    }

    public static void advanceSlide(int time, int dtMillis, Tile tile) {
        if (dtMillis == 0) {
            dtMillis = 500;
        }
        if (!isMoved(tile)) {
            return;
        }

        // Positions and speeds are kept in thousandths of a pixel
        tile.remaining -= dtMillis;
        int oldX = tile.posX;
        int oldY = tile.posY;
        int dx = (tile.velX * dtMillis + tile.accX / 2 * (dtMillis * dtMillis)) / 1000;
        int dy = (tile.velY * dtMillis + tile.accY / 2 * (dtMillis * dtMillis)) / 1000;

        tile.velX += tile.accX * dtMillis;
        tile.velY += tile.accY * dtMillis;
        tile.posX += dx;
        tile.posY += dy;

        int targetX = tile.target[0] * 1000;
        int targetY = tile.target[1] * 1000;

        if ((oldX <= targetX && targetX <= tile.posX) || (oldX >= targetX && targetX >= tile.posX) || tile.remaining <= 0) {
            tile.posX = tile.target[0] * 1000;
            tile.velX = 0;
            tile.accX = 0;
        }

        if ((oldY <= targetY && targetY <= tile.posY) || (oldY >= targetY && targetY >= tile.posY) || tile.remaining <= 0) {
            tile.posY = tile.target[1] * 1000;
            tile.velY = 0;
            tile.accY = 0;
        }

        moveTo((short) (tile.posX / 1000), (short) (tile.posY / 1000), tile);
    }

    private static void readRecord(Reader reader, Buffer image) {
        switch (image.format) {
            case 3: {
                // Assembles the image bytes section by section from the reader
                int remaining = GameScreen.readCount(reader);
                short colorCount = readShortFrom(reader);
                short lenB = readShortFrom(reader);
                boolean hasOptional = GameScreen.readFlag(reader);
                int headerSize = 33;
                int extraLen = colorCount * 3;
                if (colorCount > 0) {
                    extraLen += 12;
                    headerSize = 33 + extraLen;
                }
                if (lenB > 0) {
                    headerSize += lenB + 12;
                    remaining -= lenB + 4;
                }
                byte[] bytes = new byte[headerSize + (4 + remaining - 21 + 12 + 4)];
                int pos = writeBlock(reader, 17, bytes, writeString("\u8950\u4E47\u0D0A\u1A0A\u0000\r\u4948\u4452", bytes, 0)) + extraLen;
                if (lenB > 0) {
                    bytes[pos++] = 0;
                    bytes[pos++] = 0;
                    bytes[pos++] = (byte) (lenB >>> 8);
                    bytes[pos++] = (byte) (lenB & 0xff);
                    pos = writeBlock(reader, lenB + 4, bytes, writeString("\u7452\u4E53", bytes, pos));
                }
                pos = writeBlock(reader, 4, bytes, pos);
                pos = writeString("\u4944\u4154", bytes, pos);
                pos = writeBlock(reader, remaining - 21, bytes, pos);
                writeString("\u0000\u0000\u4945\u4E44\uAE42\u6082", bytes, pos);
                GameScreen.writeBytes(bytes, (byte[]) readValue((short) 5, false, false, reader), image);
                image.data = hasOptional ? bytes : null;
                break;
            }
            case 4:
                image.frames = (short[]) readValue((short) 7, false, false, reader);
                image.source = (Buffer) readValue((short) -21, true, false, reader);
                break;
            default: {
                Buffer src = (Buffer) readValue((short) -21, true, false, reader);
                image.width = src.width;
                image.height = src.height;
                byte[] bytes = (byte[]) readValue((short) 5, false, false, reader);
                GameScreen.writeBytes(src.data, bytes, image);
                image.data = null;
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
        Node root = screen.game;
        Node player = root.players[root.selected];

        boolean performed = false;
        int track = -1;
        for (int i = 0; i < 7; i++) {
            if (isMoved(player.slots[i])) {
                performed = true;
                break;
            }
        }
        // Commands are ignored while a slot is still moving
        if (performed) {
            return;
        }

        switch (cmd) {
            case 4:
                applyAction(7, 0, player);
                break;

            case 8: {
                applyMode(!screen.view.zoomed, screen);
                GameScreen.refreshAll(screen);
                break;
            }

            case 10:
                applyAction(7, 1, player);
                break;

            case 11: {
                if (1 == player.action) {
                    GameScreen.endTurn(screen);
                }
                break;
            }

            case 12:
                GameScreen.undo(screen);
                break;

            case 13:
                sendEvent(2, player);
                handleAction(2, -666, screen);
                break;

            case 14:
                sendEvent(3, player);
                handleAction(3, -666, screen);
                break;

            case 15: {
                performed = true;
                int freeIndex = firstActiveSlot(player);
                if (!player.slots[freeIndex].marked) {
                    track = 11;
                }
                applyAction(0, firstActiveSlot(player), player);
                break;
            }

            case 16: {
                performed = true;
                int freeIndex = firstActiveSlot(player);
                if (player.slots[freeIndex].marked) {
                    track = 12;
                }
                applyAction(1, firstActiveSlot(player), player);
                break;
            }
        }

        if (track != -1) {
            GameScreen.playSound(track, screen.config.sound);
        }
        if (performed) {
            chooseFrame(screen);
        }
    }

    public static final void arrangeItems(Anchor container) {
        if (container.childCount > 0) {
            Bounds first = container.children[0];
            Bounds last = container.children[container.childCount - 1];
            Anchor viewport = container.viewport;
            boolean overflowing;
            if (container.vertical) {
                overflowing = (short) (last.y + last.height - 1) - first.y > viewport.height;
            } else {
                overflowing = (short) (last.x + last.width - 1) - first.x > viewport.width;
            }

            short justifiedX = viewport.scrollX;
            short justifiedY = viewport.scrollY;
            if (container.enabled && !overflowing) {
                // Center the items when they all fit
                if (container.vertical) {
                    justifiedY = (short) (-(viewport.height + first.y - (short) (last.y + last.height - 1)) / 2);
                } else {
                    justifiedX = (short) (-(viewport.width + first.x - (short) (last.x + last.width - 1)) / 2);
                }
            } else if (container.vertical) {
                justifiedY = first.y;
            } else {
                justifiedX = first.x;
            }

            GameScreen.scrollTo(justifiedX, justifiedY, viewport);
        }

        markDirty(container);
        if (container.layout != 2) {
            updateArrows(container);
            return;
        }

        applyScroll(container);
    }

    public static final void decodeOp(int opcode, Config config) {
        if (config.depth != -1) {
            GameScreen.setHeldKey(0);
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
        if (opcode == 8) {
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

        GameScreen screen = null;
        if (opcode >= 0 && opcode <= 3) {
            screen = new GameScreen(config, opcode, frame, 9);
        } else if (opcode >= 4 && opcode <= 21) {
            if (opcode == 8) {
                screen = new GameScreen(config, opcode, frame, opcode - 8, 8);
            } else if (opcode >= 9 && opcode <= 14) {
                screen = new GameScreen(config, opcode, frame, opcode - 9, 7);
            } else {
                switch (opcode) {
                    case 4:
                    case 5:
                    case 7:
                    case 16:
                    case 21:
                        screen = new GameScreen(config, opcode, frame, 0);
                        break;
                    case 15:
                        screen = new GameScreen(config, opcode, frame, 12);
                        break;
                    case 6:
                        screen = new GameScreen(config, opcode, frame, 4);
                        break;
                    case 17:
                        screen = new GameScreen(config, opcode, frame, 3);
                        break;
                    case 18:
                    case 19:
                    case 20:
                        screen = new GameScreen(config, opcode, frame, 1);
                        break;
                }
            }
        } else if (opcode == 22) {
            screen = new GameScreen(config, opcode, frame, 6);
        }

        config.depth++;
        config.history[config.depth] = opcode;
        GameScreen.linkNode(config, screen);
        pushState((byte) 2, screen, -2);
    }

    public static void applyMode(boolean zoomed, GameScreen screen) {
        GameScreen view = screen.view;
        view.zoomed = zoomed;

        short[] size = pair((short) 181, (short) 181);
        if (view.zoomed) {
            size[0] = 367;
            size[1] = 367;
        }
        GameScreen.setSize(size[0], size[1], view);
        updateView(screen);

        Node board = screen.game.board;
        short[] center = firstTwo(GameScreen.centerOf(screen.view));
        for (int i = 0; i < 7; i++) {
            Tile tile = board.slots[i];
            GameScreen.placeCell(center[0], center[1], tile);
            if (isMoved(tile)) {
                GameScreen.resetCell(tile);
            }
        }

        if (zoomed) {
            short[] offset = firstTwo(computeOffset(screen.view));
            GameScreen.scrollBy(offset[0], offset[1], screen.scrollBounds);
            return;
        }
        GameScreen.scrollTo((short) 0, (short) 0, screen.scrollBounds);
    }

    public static final void loadSlot(int slot, Config config) {
        Bytes name = new Bytes(codeFor(slot));
        if (!recordExists(name)) {
            return;
        }

        BitStream stream = new BitStream(name, (byte) 0, 0);
        if (stream.valid && readInt(stream) == 6) {
            if (slot == 0) {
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

/*
 * Static helpers that a game screen calls to play and swap audio clips, load checksummed records
 * from the record store, position slots and cursors on a board, mark dirty screen areas, draw and
 * measure bitmap-font text, unpack pixel rows and advance a staged reader task. Audio flows
 * through a Cursor: playClip picks a track, and setSound swaps the clip stored in the shared
 * GameScreen.sounds vector and records its index in Sound.slot, which later calls use for lookup.
 * Much of the layout code compares against GameScreen.session.config, so initLevel must install a
 * Config there first. Text routines read glyph records of eight shorts per character from
 * Buffer.frames.
 */
// Static helpers for sound playback, record loading, slot and layout handling,
// text and sprite drawing, and task and level setup.

    /**
     * Plays a track by index through the cursor's channel, ignoring index -1. Indices 0, 2 and 9
     * obey the sound setting and every other index obeys the music setting, while forcePlay
     * overrides both. The clip is rebuilt through setSound only when the index differs from
     * Cursor.loaded, so repeating an index reuses the clip already stored in GameScreen.sounds.
     */
    public static final void playClip(final int track, final boolean forcePlay, final Cursor sound) {
        if (track == -1) return;

        boolean allowPlay = false;

        // Check restrictions
        boolean soundTrack = (track == 2 || track == 0 || track == 9);
        if (soundTrack) {
            allowPlay = sound.settings.soundEnabled;
        } else {
            allowPlay = sound.settings.musicEnabled;
        }

        if (forcePlay || allowPlay) {
            // requested is recorded before any device check, so it is kept even when sound is off
            // or the slot is empty.
            sound.requested = track;
            GameScreen.sharedRandom();

            // Load sound if changed
            if (track != sound.loaded) {
                setSound(sound.tracks[track], sound.channel);
                sound.loaded = track;
            }

            Cursor channel = sound.channel;
            // A channel that is not paused restarts its clip from the start with stop then play; a
            // paused channel resumes where it stopped instead.
            if (!channel.paused) {
                // Play sound
                Cache device = cache();
                int slot = channel.sound.slot;
                // The first argument of play is the loop count, 0 repeating the clip until it is
                // stopped: a looping channel plays with 0 and 5, another with 1 and 5.
                int loopCount = channel.looping ? 0 : 1;

                // Nothing plays unless status reports sound on and GameScreen.isSlotUsed accepts
                // the slot index.
                if (device.soundOn && GameScreen.isSlotUsed(slot)) {
                    AudioClip audio = (AudioClip) GameScreen.sounds.elementAt(slot);
                    if (audio != null) {
                        audio.stop();
                        audio.play(loopCount, 5);
                    }
                }
            } else {
                // Resume sound if paused
                Cache device = cache();
                int slot = channel.sound.slot;

                if (device.soundOn && GameScreen.isSlotUsed(slot)) {
                    AudioClip audio = (AudioClip) GameScreen.sounds.elementAt(slot);
                    if (audio != null) audio.resume();
                }

                // paused is cleared even when the resume call was skipped because sound was off or
                // the slot unused.
                channel.paused = false;
            }
        }
    }

    /**
     * Resets the content window after a change: clears the overlay's menu flag, brings the header
     * to the front of its frame (where initLayout reads it again when the screen is next built),
     * snaps the window's first child to a multiple of 25 and scrolls the window to 0. In
     * mode 4 with nothing pending on the queue it also hides the panel's header child, lines the
     * indicator up with it and updates the scroll arrows, then lays out the root against the
     * current world node.
     */
    public static void refresh(GameScreen host) {
        setLocked(false, host.config);
        GameScreen.moveToFront(host.frame, host.header);
        Anchor header;
        Bounds bar, indicator;
        Anchor win = (Anchor) host.content;
        bar = (Anchor) GameScreen.entry(0, win);
        int offsetY = GameScreen.absoluteY(bar) - GameScreen.absoluteY(win);
        // Integer division rounds the size difference down to a multiple of 25; for example a
        // difference of 137 gives 137 / 25 = 5, times 25 = 125.
        short snappedY = (short)((offsetY / 25) * 25);
        moveTo(bar.x, snappedY, bar);
        GameScreen.moveSelection(0, false, win);
        if (host.sceneId == 4 && GameScreen.queue.isEmpty()) {
            Anchor panel = (Anchor) host.content;
            // Children 5 and 6 of the panel are taken as header and indicator; the indicator keeps
            // its x but takes the header's y.
            header = (Anchor) panel.children[5];
            indicator = (Anchor) panel.children[6];
            GameScreen.setVisible(false, header);
            GameScreen.setActive(false, header);
            moveTo(indicator.x, header.y, indicator);
            updateArrows(panel);
            // Panels with layout 2 update arrow activity through applyScroll; any other layout
            // marks the panel's on-screen area dirty through markDirty.
            if (panel.layout != 2) {
                markDirty(panel);
            } else {
                applyScroll(panel);
            }
        }
        GameScreen.layoutRoot(host.content, GameScreen.session.config);
    }

    /**
     * Prepares a stream for one record. Type 0 reads the whole named record and sets valid from
     * comparing crc32 over the data with readInt over the stream. Types 1 and 2 only allocate an
     * empty buffer. Any other type leaves data unset and valid unchanged.
     */
    public static void loadRecord(final Bytes recordName, final byte recordType, final int capacity, final boolean flag, final BitStream stream) {
        stream.header = new byte[4];
        stream.type = recordType;
        stream.size = -1;
        stream.name = new Bytes(recordName);

        switch (stream.type) {
            case 0: {
                // size was just set to -1, so this block always runs: it opens the store, creating
                // it if absent, and reads the size of the record whose id is the next id minus 1.
                if (stream.size < 0) {
                    int size = 0;

                    try {
                        RecordStore rs = RecordStore.openRecordStore(toText(stream.name), true);
                        // Record ids start at 1, so next id minus 1 is the highest id handed out;
                        // if that record does not exist the size call throws and size stays 0.
                        try {
                            int recordId  = rs.getNextRecordID() - 1;
                            size = rs.getRecordSize(recordId);
                        } finally {
                            rs.closeRecordStore();
                        }
                    } catch (RecordStoreException e) {
                        // Keep size = 0
                    }

                    stream.size = size;
                }

                stream.capacity = stream.size;
                stream.data = new byte[stream.capacity];

                // storeRecord replaces the array allocated just above, so capacity and size are reset
                // from its result; a null result makes the stream invalid.
                stream.data = storeRecord(stream.name, null, 0, false);

                int result;
                if (stream.data == null) {
                    result = -1;
                } else {
                    stream.capacity = stream.data.length;
                    stream.size = stream.capacity;
                    result = stream.capacity;
                    stream.length = result;
                    // Reading resumes after the 4-byte header.
                    stream.position = 4;
                }

                if (result == -1) {
                    stream.valid = false;
                } else {
                    // The stored checksum must match the one computed over the data
                    int computed = (int) crc32(stream.data, 4, stream.length - 4);
                    // position is moved to 0 only for the readInt call and then put back at 4, so
                    // callers continue after the header.
                    stream.position = 0;
                    int stored = readInt(stream);
                    stream.position = 4;

                    stream.valid = (computed == stored);
                }
                break;
            }

            case 1:
            case 2: {
                // Other types only prepare an empty buffer after the 4-byte header
                stream.capacity = capacity + 4;
                stream.data = new byte[stream.capacity];
                stream.size = 4;
                stream.position = 4;
                stream.length = 4;
                stream.valid = true;
                break;
            }
        }
    }

    /**
     * Shows both scroll arrows unless scrollShift reports zero on both axes for both the first
     * and last child against the viewport; with no children the arrows are hidden. A list
     * without a down arrow is skipped entirely, leaving its up arrow unchanged.
     */
    private static void updateArrows(Anchor list) {
        if (list.downArrow != null) {
            int visibility = 0;

            if (list.childCount <= 0) {
                visibility = 0;
            } else {
                short[] bounds = new short[2];

                // First child
                scrollShift(bounds, list.children[0], false, list.viewport);
                int firstVisX = bounds[0] == 0 ? 1 : 0;
                int firstVisY = bounds[1] == 0 ? 1 : 0;

                // Last child
                scrollShift(bounds, list.children[list.childCount - 1], false, list.viewport);
                int lastVisX = bounds[0] == 0 ? 1 : 0;
                int lastVisY = bounds[1] == 0 ? 1 : 0;

                // A nonzero value on either axis of either end child is enough to show the arrows.
                visibility =
                        (firstVisX == 1 && firstVisY == 1 &&
                         lastVisX  == 1 && lastVisY  == 1) ? 0 : 1;
            }

            GameScreen.setVisible(visibility != 0, list.downArrow);
            GameScreen.setVisible(visibility != 0, list.upArrow);
        }
    }

    /**
     * Finds the first child board whose slot 0 has a parent, checking one board when the game's
     * playerMode is 2 and two otherwise, then attaches its seven slots to the current world buffer and
     * clears their selection.
     */
    public static void detachRack(GameScreen host) {
        int activeIdx;
        for (activeIdx = 0; activeIdx < (2 == host.game.playerMode ? 1 : 2); activeIdx++) {
            if (host.game.players[activeIdx].slots[0].parent != null) break;
        }
        // No board found
        if (activeIdx >= (2 == host.game.playerMode ? 1 : 2)) {
            // 2 serves as the no-board marker, which skips the attaching below.
            activeIdx = 2;
        }

        if (2 != activeIdx) {
            Tile[] slots = host.game.players[activeIdx].slots;
            for (int i = 0; i < 7; i++) {
                GameScreen.removeFromTimeline(slots[i], GameScreen.session.config.timeline);
                GameScreen.moveToFront((Anchor) null, slots[i]);
            }
        }
    }

    /**
     * Swaps the clip held for a cursor. The old sound's clip, if its slot holds one, is stopped
     * and its vector entry set to null so the index can be reused; the new sound's data is
     * wrapped in an AudioClip placed in the first null entry or appended. The chosen index is
     * written to sound.slot, and if building the clip throws, the exception is swallowed and
     * slot stays -1. Passing null only releases the old clip.
     */
    private static void setSound(final Sound sound, final Cursor channel) {
        if (channel.sound != null) {
            Sound old = channel.sound;
            cache();
            int slot = old.slot;
            AudioClip audio = GameScreen.isSlotUsed(slot)
                    ? (AudioClip) GameScreen.sounds.elementAt(slot) : null;
            if (audio != null) {
                audio.stop();
                GameScreen.sounds.setElementAt(null, slot);
            }
        }

        channel.sound = sound;

        if (channel.sound != null) {
            byte[] buffer;
            cache();

            buffer = sound.data;
            // A format other than 1 maps to type 3 below; format 1 matches none of the checks and
            // leaves the type at -1.
            String mimeType = sound.format != 1 ? "audio/midi" : "Undefined";

            int slot = -1;

            try {
                int audioType = -1;

                if (mimeType.equals("[MMF]")) {
                    audioType = 1;
                } else if (mimeType.equals("audio/midi")) {
                    audioType = 3;
                } else if (mimeType.equals("audio/mpeg")) {
                    audioType = 2;
                }

                AudioClip audio = new AudioClip(audioType, buffer, 0, buffer.length);

                // Reuse the first free slot, else append
                for (int i = 0; i < GameScreen.sounds.size(); i++) {
                    if (GameScreen.sounds.elementAt(i) == null) {
                        GameScreen.sounds.setElementAt(audio, i);
                        slot = i;
                        break;
                    }
                }

                if (slot == -1) {
                    GameScreen.sounds.addElement(audio);
                    slot = GameScreen.sounds.size() - 1;
                }
            } catch (Exception e) {
            }

            sound.slot = slot;
        }
    }

    /**
     * Sets the control flags to 32 and shows the last occupied slot of the player at index state
     * minus 2, counted by countTiles. For example state 3 picks player 1, and 4 tiles show slot
     * 3. The rack needs at least one tile, since a count of 0 gives index -1.
     */
    public static void showLastTile(GameScreen host) {
        Node root = host.game;
        host.control.flags = 32;
        int seat = root.state - 2;

        Node player = root.players[seat];
        int tileCount = GameScreen.countTiles(player);
        tileCount--;

        Tile[] slots = player.slots;
        Tile targetSlot = slots[tileCount];
        GameScreen.setVisible(true, targetSlot);
    }

    /**
     * Outside modes 0 to 3 it first makes sure the overlay cursor has a reader, loading entry 5
     * and releasing its task at 0. It then caches the frame's first three nodes as header and left
     * and right panes, plus each pane's first node as its item; an empty pane leaves its old item
     * field unchanged.
     */
    public static void initLayout(GameScreen host) {
        if (host.sceneId <0 || host.sceneId >3) {
            Cursor sound = host.config.sound;
            if (sound.reader == null) {
                sound.reader = loadReader(5, false, sound.settings);
                writeRange(sound.reader, 0, 2, 0, sound);
            }
        }

        host.header = (Anchor) GameScreen.entry(0,host.frame);

        host.leftPane = (Anchor)GameScreen.entry(1,host.frame);

        host.rightPane = (Anchor)GameScreen.entry(2,host.frame);

        if (countNodes(host.leftPane) > 0) {
            host.leftItem = (Array) GameScreen.entry(0,host.leftPane);
        }
        if (countNodes(host.rightPane) > 0) {
            host.rightItem = (Array) GameScreen.entry(0,host.rightPane);
        }
    }

    /**
     * Adds a dirty rectangle for the widget's on-screen area. It sums every ancestor's position
     * minus its scroll into screen coordinates, returns early if any ancestor is hidden or the top
     * ancestor is not GameScreen.session.config, then clips the rectangle to the direct parent's
     * visible area.
     */
    public static final void markDirty(final Bounds widget) {
        Palette painter = GameScreen.painter;
        short left = widget.x;
        short top = widget.y;
        short width = widget.width, height = widget.height;
        Anchor ancestor = widget.parent;

        if (ancestor != null) {
            Bounds root = widget;
            short offsetX = 0, offsetY = 0;
            // Sum the offsets of all visible parents up to the root
            while (ancestor != null) {
                if (!(ancestor.visible)) return;
                offsetX = (short)(offsetX + ancestor.x - ancestor.scrollX);
                offsetY = (short)(offsetY + ancestor.y - ancestor.scrollY);
                root = ancestor;
                ancestor = ancestor.parent;
            }

            if (GameScreen.session.config != root)
                return;

            short x = (short)(left + offsetX), y = (short)(top + offsetY);
            // Adding the parent's scroll back cancels the subtraction made for it, giving the
            // parent's own screen position.
            short clipLeft = (short)(offsetX + widget.parent.scrollX), clipTop = (short)(offsetY + widget.parent.scrollY);
            int clipRight = clipLeft + widget.parent.width;
            int right = x + width;
            int clipBottom = clipTop + widget.parent.height;
            int bottom = y + height;

            // Clip to the parent's area
            clipLeft = (clipLeft > x) ? clipLeft : x;
            clipTop = (clipTop > y) ? clipTop : y;
            clipRight = (clipRight < right) ? clipRight : right;
            clipBottom = (clipBottom < bottom) ? clipBottom : bottom;
            // Example: a widget at x 10 with width 50 in a parent at screen x 0 with width 40 and
            // no scroll clips to left 10, right min(40, 60) = 40, width 30. Width or height can
            // come out zero or negative and are passed on as they are.
            short w = (short)(clipRight - clipLeft), h = (short)(clipBottom - clipTop);

            insertRect(clipLeft, clipTop, w, h, painter);
        } else {
            // A root widget is marked only when it is the current world node, and without
            // clipping.
            if (widget == GameScreen.session.config) {
                insertRect(left, top, width, height, painter);
            }
        }
    }

    /**
     * Draws length bytes of text from index start with the font's glyph sheet. A negative length means up to
     * textLength the bytes, and a length of 0, given or so reached, draws nothing. Bytes 10 and 13
     * and codes that glyphIndex maps to 0xff are skipped without moving x.
     */
    public static final void drawText(final Palette painter, Bytes text, short x, short y, int start, int length, Codec font) {
        Codec charMap = font.charMap;
        Buffer glyphs = font.glyphs;
        if (0 > length) { length = (textLength(text.bytes) - start); }
        if (0 == length) { return; }
        int first = 1; // set until the first glyph is drawn
        do {
            byte code = text.bytes[start++];
            if (code != 10 && code != 13) {
                int glyph = GameScreen.glyphIndex(code, charMap);
                if (0xff != glyph) {
                    short glyphX = x;
                    short[] frames = glyphs.frames;
                    int base = glyph << 3;

                    // Only the first glyph is shifted left by its offset so its ink starts exactly
                    // at x, since drawGlyph adds the offset back. With offset 2 and width 8 the
                    // first glyph draws at x0, the next at x0 + 10, the third at x0 + 20.
                    if (0 != first) { glyphX = (short)(x - frames[4 + base]); }
                    drawGlyph(glyph, painter, glyphX, y, frames[6 + base], frames[7 + base], false, false, glyphs);
                    x = (short)((glyphX + frames[6 + base]) + frames[4 + base]);
                    first = 0;
                }
            }
        } while (0 != --length);
    }

    /**
     * Returns the summed getGlyphAdvance of length bytes from offset, where a negative length
     * means to the end via textLength. Trailing bytes that are -1, 10 or unmapped are trimmed first
     * and add nothing, so the last kept byte gets the end flag; an empty or fully trimmed range
     * returns 0.
     */
    public static final int measureText(final Bytes text, int offset, int length, boolean bold, Codec font) {
        Codec charMap = font.charMap;
        Buffer glyphs = font.glyphs;

        int totalWidth = 0;
        int remainingLength = length;
        int currentOffset = offset;
        int isFirstChar = 1; // true for first character

        if (length < 0) {
            int stringLength = textLength(text.bytes);
            remainingLength = stringLength - offset;
        }

        if (remainingLength > 0) {
            // Skip trailing characters that draw nothing
            while (remainingLength > 0) {
                byte ch = text.bytes[currentOffset + remainingLength - 1];

                // Skip -1, newline (10) or a character without a glyph
                if ((ch == -1 || ch == 10 || GameScreen.glyphIndex(ch, charMap) == 255)) {
                    remainingLength--;
                } else {
                    break;
                }
            }

            // Now process the valid characters
            int charIndex = currentOffset;
            boolean isEnd;
            while (remainingLength-- > 0) {
                byte ch = text.bytes[charIndex++];

                // remainingLength has already been decremented, so this is true exactly for the
                // last kept byte.
                isEnd = (remainingLength <= 0);

                // Call helper to get character width
                int charWidth = getGlyphAdvance(glyphs, ch, isFirstChar != 0, isEnd, bold, charMap);
                totalWidth += charWidth;

                isFirstChar = 0; // No longer first after processing first character
            }
        }

        return totalWidth;
    }

    /**
     * Draws the width by height source area at (sourceX, sourceY) of the image so its top-left lands at (x, y) plus the
     * painter's translation. Unless the painter is unclipped, the target is cut to the clip
     * rectangle and the source shifted by the amount cut. Example: a target at x 5 with the clip
     * starting at 8 moves the left edge to 8, and the image is drawn at 8 - (sourceX + 3), keeping
     * source pixel sourceX + 3 at screen x 8.
     */
    public static final void drawRegion(Buffer buffer, short x, short y, short sourceX, short sourceY, short width, short height, Palette painter) {
        short ox = (short)(x + painter.originX), oy = (short)(y + painter.originY);
        short left = ox, top = oy, visibleWidth = width, visibleHeight = height;

        // Intersect with the painter's clip unless it is unclipped
        if (!(painter.unclipped)) {
            short clipLeft = painter.clipX, clipTop = painter.clipY;
            int clipRight = clipLeft + painter.clipWidth;
            int right = ox + width;
            int clipBottom = clipTop + painter.clipHeight;
            int bottom = oy + height;
            if (clipLeft > ox) {
                left = clipLeft;
            }
            if (clipTop > oy) {
                top = clipTop;
            }
            if (clipRight < right) {
                right = clipRight;
            }
            if (clipBottom < bottom) {
                bottom = clipBottom;
            }
            visibleWidth = (short)(right - left);
            visibleHeight = (short)(bottom - top);
        }

        if (visibleWidth > 0 && visibleHeight > 0) {
            Image image = buffer.image;

            ((Clip) painter).graphics.setClip(left, top, visibleWidth, visibleHeight);
            ((Clip) painter).graphics.drawImage(image, left - (sourceX + (left - ox)), top - (sourceY + (top - oy)), 20);
        }
    }

    /**
     * Advances a reader through its load stages on its source's stream. State 1 reads the part for
     * its entry and becomes 2 or 3 by hasPendingRead; state 3 skips a counted list of entries,
     * sizes values and refs from two more counts and moves to 4; state 4 reads values until loaded
     * reaches the count read in this call, drops refs and ends at 6. The stream is attached only
     * for the duration of the call.
     */
    public static final void resolveTask(Reader reader) {
        Reader archive = reader.archive;
        ensureOffsets(archive);
        BitStream stream = archive.stream;

        if (reader.state == 1)
            GameScreen.readStreamPart(archive.offsets[reader.id], stream);

        // The current world node is marked changed on every call, whatever the reader's state.
        GameScreen.session.config.changed = true;

        reader.stream = stream;

        if (reader.state == 1)
            reader.state = GameScreen.hasPendingRead(reader) ? (byte)2 : (byte)3;

        int count = 0;

        if (reader.state == 3) {
            int length = GameScreen.readCount(reader);
            for (int i = 0; i < length; i++)
                skipEntry(reader);

            count = GameScreen.readCount(reader);
            reader.valueCount = count;
            reader.values = new Object[count];

            length = GameScreen.readCount(reader);
            reader.refCount = length;
            reader.refs = new Object[length];

            reader.nextRef = 0;
            reader.loaded = 0;
            reader.state = 4;
        }

        if (reader.state == 4) {
            while (reader.loaded < count) {
                reader.values[reader.loaded] = readValue((short)0, true, true, reader);
                reader.loaded++;
            }

            reader.mark = 0;
            reader.refs = null;

            reader.state = 6;
        }

        reader.stream = null;
    }

    /**
     * Moves the seven slots of player seat onto the tray and binds each to the current world
     * buffer, handling all unpinned slots before any pinned one.
     */
    public static void showRackOnTray(int seat, GameScreen host) {
        Tile[] slots = null;
        int i = 0, len = 7;

        slots = host.game.players[seat].slots;

        // Unpinned slots first, then pinned ones
        for (i = 0; i < len; i++) {
            Tile slot = slots[i];
            if (!(slot.pinned)) {
                GameScreen.linkNode(host.tray,slot);
                addIfAbsent(slot,GameScreen.session.config.timeline);
            }
        }

        for (i = 0; i < len; i++) {
            Tile slot = slots[i];
            if ((slot.pinned)) {
                GameScreen.linkNode(host.tray,slot);
                addIfAbsent(slot,GameScreen.session.config.timeline);
            }
        }
    }

    /**
     * Returns a scroll origin that keeps the focused cell in view: its position, cell index times
     * 24 plus the cursor cell minus 1, less 78, clamped to 0..186 on each axis. With zoomed
     * off it returns (0, 0).
     */
    public static final short[] computeOffset(GameScreen host) {
        short[] offset = pair((short) 0, (short) 0);
        if (host.zoomed) {
            short[] cell = firstTwo(host.game.board.bounds);
            short[] origin = firstTwo(GameScreen.cursorCell(host));

            int originX = origin[0] - 1;
            int originY = origin[1] - 1;
            int left = cell[0] * 24 + originX;
            int top = cell[1] * 24 + originY;
            left -= 78;
            top -= 78;

            // Keep the offset within 0..186 on both axes
            int clampedX = 0;
            if (left > 0) {
                clampedX = left;
            }
            if (clampedX >= 186) {
                clampedX = 186;
            }
            int clampedY = 0;
            if (top > 0) {
                clampedY = top;
            }
            if (clampedY >= 186) {
                clampedY = 186;
            }
            // Example: cell (5, 1) with cursor cell (11, 11) gives 5 * 24 + 10 - 78 = 52 and 1 *
            // 24 + 10 - 78 = -44, so the origin is (52, 0).
            GameScreen.copy(pair((short) clampedX, (short) clampedY), offset);
        }
        return offset;
    }

    /**
     * Activates the up arrow when the first child's bounds give a negative vertical value and the
     * down arrow when the last child's, computed with the flag true, give a positive one. With no
     * down arrow or no children both arrows are left as they are.
     */
    public static void applyScroll(Anchor list) {
        if (list.downArrow != null){
            if (list.childCount <= 0) return;
            short[] shift = new short[2];
            scrollShift(shift,list.children[0],false,list.viewport);
            boolean canScroll = shift[1]<0;
            GameScreen.setActive(canScroll,list.upArrow);
            scrollShift(shift, list.children[list.childCount - 1],true, list.viewport);
            canScroll = shift[1]>0;
            GameScreen.setActive(canScroll,list.downArrow);
        }
    }

    /**
     * Maps a point to cell indices: subtracts the cursor cell minus 1, divides by the cell size
     * and clamps each index to 0..14. Example: px 100 with origin x 11 and cell width 24 gives
     * (100 - 10) / 24 = 3; points left of the origin clamp to 0.
     */
    public static short[] findCell(int px, int py, GameScreen host) {
        short[] origin = null, size = null;
        int originX = 0, originY = 0;

        origin = firstTwo(GameScreen.cursorCell(host));
        originX = origin[0] - 1;
        px -= originX;

        originY = origin[1] - 1;
        int y = py - originY;

        size = firstTwo(GameScreen.cellSize(host));

        int quotient = px / size[0];
        int maxVal = 14;

        px = (quotient < maxVal) ? quotient : maxVal;

        quotient = y / size[1];

        y = (quotient < maxVal) ? quotient : maxVal;

        if (px < 0) px = 0;
        if (y < 0) y = 0;
        return pair((short)px,(short)y);
    }

    /**
     * Detaches reader nodeIndex from cfg. A reader still loading, in any state but 0 or 6, is
     * removed from the world's task list; a finished one at 6 drops its values; both end at 0. The
     * entry is cleared even for a reader already at 0, and a null entry does nothing.
     */
    public static void releaseTask(int nodeIndex, Config cfg) {
            Reader reader;
            if ((reader = cfg.readers[nodeIndex]) != null) {
                if (reader.state != 0) {
                    if (reader.state != 6) {
                        GameScreen.session.tasks.removeElement(reader);
                        reader.state = 0;
                    } else {
                        reader.values = null;
                        reader.state = 0;
                    }
                }

                cfg.readers[nodeIndex] = null;
            }
    }

    /**
     * Copies one row of length values from colors into out at offset. colors[0] is the row
     * count, colors[1] values per row, colors[2] bytes per value, and data starts at 6 plus the
     * row count.
     */
    public static void readPixels(int requestedRow, int[] out, int offset, short[] colors) {
        short rows = colors[0];
        short size = colors[2];
        short length = colors[1];
        int base = 6 + rows;
        int row = requestedRow;
        // colors[5] set: out-of-range rows wrap around, else they are clamped
        if (requestedRow < 0) {
            if (colors[5] != 0) {
                row = rows - 1;
            } else {
                row = 0;
            }
        } else if (requestedRow >= rows) {
            if (colors[5] != 0) {
                row = 0;
            } else {
                row = rows - 1;
            }
        }
        int pos = row * size * length;
        if (size > 1) {
            pos = (pos >> 1) + base;
        }
        for (int i = 0; i < length; i++) {
            int value;
            // Size 4 joins two shorts into one int and size 2 takes one short. Any other size
            // takes a signed byte from the packed shorts, the high byte for even positions and the
            // low byte for odd ones.
            if (size == 4) {
                value = colors[pos++] << 16 | colors[pos] & 0xffff;
            } else if (size == 2) {
                value = colors[pos];
            } else {
                value = (byte) (colors[base + (pos >> 1)] >> ((~pos & 1) << 3));
            }
            pos++;
            out[i + offset] = value;
        }
    }

    /**
     * Makes config the current world node and its own owner, with 26 zeroed flags, step and tick
     * at 0, running set, a fresh buffer and bounds copied from the painter. It must run before
     * code that compares against GameScreen.session.config, such as markDirty.
     */
    public static void initLevel(Config config) {
        config.keyMap = new byte[26];
        config.step = 0;
        config.running = true;
        config.tick = 0;
        config.timeline = new Group();
        GameScreen.session.config = config;
        config.focusRoot = config;
        short[] bounds = GameScreen.painter.bounds;
        GameScreen.setRect(bounds[0],bounds[1],bounds[2],bounds[3],config);
        config.timeline.duration = 52937;
    }

    /**
     * Draws glyph from its eight-short record at glyph * 8: source x, y, width and height, then draw
     * offsets at 4 and 5 and sizes at 6 and 7. With neither flag the source area is drawn once at
     * the offset position through drawRegion; with either flag tileRegion gets the offsets, record
     * sizes and the caller's width and height.
     */
    public static void drawGlyph(final int glyph, final Palette painter, final short x, final short y, final short width, final short height, boolean tiled, boolean filled, Buffer sheet) {
        int base = glyph << 3;
        short[] frames = sheet.frames;
        short gx = (short)(x + frames[base + 4]), gy = (short)(y + frames[base+5]);
        if (!(tiled) && !(filled)) {
            drawRegion(sheet.source,gx,gy,frames[base+0],frames[base+1],
                    frames[base+2],frames[base+3],painter);
        } else {
            short dx = (short)(gx - x), dy = (short)(gy - y);
            short gw = frames[base + 6], gh = frames[base + 7];
            short srcX = frames[base + 0], srcY = frames[base + 1];
            short srcW = frames[base + 2], srcH = frames[base + 3];
            tileRegion(sheet.source,gw,gh,dx,dy,srcX,srcY,
                    srcW,srcH,x,y,width,height,painter);
        }
    }

/*
 * Static helpers for a tile board game screen. They turn input opcodes into board moves and track
 * a held input state that repeats on a timer. They read and checksum chunked binary streams, lay
 * out and scroll widgets, animate rack tiles toward targets, and shut down the app. Most methods
 * read or change shared state reached through GameScreen.session.config or the GameScreen passed
 * in, so call order matters: pushState and popState pair up, and setKeyState feeds the timer that
 * advanceClock counts down.
 */

    /**
     * When wrap is set, both arrows are set active. Otherwise the first and last visible children
     * are found by scanning inward from both ends at once. downArrow is activated only if the
     * selected index is before the last visible child, and upArrow only if it is after the first.
     * Example: 5 children with 1 to 3 visible and selected 2 gives firstVisible 1 and lastVisible
     * 3, so both are activated.
     */
    public static final void updateSpan(Anchor anchor) {
        if (anchor.downArrow != null) {
            if (anchor.wrap) {
                GameScreen.setActive(true, anchor.downArrow);
                GameScreen.setActive(true, anchor.upArrow);
            } else {
                int current = anchor.selected;
                int lastIndex = anchor.childCount - 1;
                int firstVisible = -1;
                int lastVisible = -1;
                int i = 0;
                do {
                    if (i >= anchor.childCount) {
                        break;
                    }
                    // Only the first hit from the front counts; later visible children are
                    // ignored.
                    if (firstVisible == -1 && ((Anchor) anchor.children[i]).visible) {
                        firstVisible = i;
                    }
                    // Scans the mirror index, so one pass of at most childCount steps finds both
                    // ends.
                    if (lastVisible == -1 && ((Anchor) anchor.children[lastIndex - i]).visible) {
                        lastVisible = lastIndex - i;
                    }
                    // stop once both ends have been found
                    if ((firstVisible | lastVisible) != -1) {
                        break;
                    }
                    ++i;
                } while (true);
                // If no child is visible, both ends stay -1, so downArrow is never activated and
                // upArrow is activated for any non-negative index.
                GameScreen.setActive(current < lastVisible, anchor.downArrow);
                GameScreen.setActive(current > firstVisible, anchor.upArrow);
            }
        }
    }

    /**
     * Tile value 32 draws nothing. The low six bits select the part, and part 26 draws only the
     * background image. Bit 64 suppresses the second, palette-based layer.
     */
    public static void drawBoardTile(Palette painter, byte tile, short x, short y, boolean primary) {
        Config config = GameScreen.session.config;
        if (tile != 32) {
            GameScreen screen = (GameScreen) config.screen;
            Buffer image = primary ? screen.mainImage : screen.altImage;
            // The full background image is drawn first so the parts overlay it.
            drawRegion(image, x, y, (short) 0, (short) 0, image.width, image.height, painter);
            if ((byte) (tile & 63) != 26) {
                drawTileAt((byte) (tile & 63), painter, x, y, screen.layerA);
                int points = GameScreen.letterValue(tile, config.game.pool);
                boolean overlay = (tile & 64) != 0;
                if (!overlay) {
                    drawTileAt(points, painter, x, y, screen.layerB);
                }
            }
        }
    }

    /**
     * Each axis moves step sixteenths of the way from from to to. Example: from 0, to 32, step 8
     * gives 0 + (256 >> 4) = 16, the midpoint, and step 16 lands exactly on to. The arithmetic
     * shift rounds negative deltas down, so delta -1 at step 8 yields -1.
     */
    public static short[] interpolate(short[] from, short[] to, int step) {
        // step is a 4-bit fixed-point fraction
        int x = from[0] + ((to[0] - from[0]) * step >> 4);
        int y = from[1] + ((to[1] - from[1]) * step >> 4);
        int z = from[2] + ((to[2] - from[2]) * step >> 4);
        short[] result = GameScreen.makeVector(x, y, z);
        return result;
    }

    /**
     * Maps an input code to board actions on the currently selected child; codes not listed do
     * nothing.
     */
    public static void runOpcode(byte code, GameScreen screen) {
        Node root = screen.game;
        Node current = root.players[root.selected];
        switch (code) {
            case 4: {
                // Codes 4 and 10 differ only in the second argument to applyAction, and each is
                // bracketed by moves 20 and 21 in that order.
                sendEvent(20, current);
                applyAction(7, 0, current);
                sendEvent(21, current);
                break;
            }
            case 8: {
                applyMode(!screen.view.zoomed, screen);
                GameScreen.refreshAll(screen);
                break;
            }
            case 10: {
                sendEvent(20, current);
                applyAction(7, 1, current);
                sendEvent(21, current);
                break;
            }
            case 11: {
                GameScreen.endTurn(screen);
                break;
            }
            case 12: {
                GameScreen.undo(screen);
                break;
            }
            case 13: {
                // Codes 13 to 16 apply a move locally and then send the same move id, so local
                // state changes before the move is sent.
                sendEvent(11, current);
                handleAction(11, -666, screen);
                break;
            }
            case 14: {
                sendEvent(12, current);
                handleAction(12, -666, screen);
                break;
            }
            case 15: {
                sendEvent(9, current);
                handleAction(9, -666, screen);
                break;
            }
            case 16: {
                sendEvent(10, current);
                handleAction(10, -666, screen);
                break;
            }
        }
    }

    /**
     * Writes into out the x and y amounts needed to scroll container so bounds fits. The
     * bounds.parent chain must reach container or the loop runs off the list. A negative start
     * shifts back by the start; a positive end shifts by the end instead. Example: startX -5 and
     * endX 3 give -5 normally but 3 when allowOverflow is set.
     */
    private static void scrollShift(short[] out, Bounds bounds, boolean allowOverflow, Anchor container) {
        int shiftX = 0;
        int shiftY = 0;
        int sumX = 0;
        int sumY = 0;
        // Adds the size of every link between bounds and container so the offset is measured in
        // the container's frame.
        for (Anchor link = bounds.parent; link != container; link = link.parent) {
            sumX += link.x - link.scrollX;
            sumY += link.y - link.scrollY;
        }
        int startX = sumX + bounds.x - container.scrollX;
        int startY = sumY + bounds.y - container.scrollY;
        int endX = startX + bounds.width - container.width;
        int endY = startY + bounds.height - container.height;
        if (startX < 0) {
            shiftX = startX;
        }
        if ((allowOverflow || startX >= 0) && endX > 0) {
            shiftX = endX;
        }
        if (startY < 0) {
            shiftY = startY;
        }
        if ((allowOverflow || startY >= 0) && endY > 0) {
            shiftY = endY;
        }
        out[0] = (short) shiftX;
        out[1] = (short) shiftY;
    }

    /**
     * Code 8 matches runOpcode. Codes 13 and 14 step the letter on the first rack slot reported by
     * lastTileIndex backward or forward.
     */
    public static void runOpcodeAlt(byte code, GameScreen screen) {
        switch (code) {
            case 8: {
                applyMode(!screen.view.zoomed, screen);
                GameScreen.refreshAll(screen);
                break;
            }
            case 13:
            case 14: {
                Node root = screen.game;
                Node rack = root.board;
                int slot = lastTileIndex(rack);
                Tile tile = rack.slots[slot];
                byte flags = tile.letter;
                int delta = code == 13 ? -1 : 1;
                // cycle the letter in the low six bits through 26 values
                byte letter = (byte) (flags & 63);
                // Adding 26 keeps the dividend positive, so stepping back from 0 gives (0 + 26 -
                // 1) % 26 = 25, and forward from 25 wraps to 0.
                int next = (letter + 26 + delta) % 26;
                letter = (byte) ((byte) next & 63);
                // Masking with -64 keeps the top two flag bits while replacing the letter.
                tile.letter = (byte) (letter | tile.letter & -64);
                boolean visible = GameScreen.isVisible(tile);
                if (visible) {
                    markDirty(tile);
                }
            }
        }
    }

    /**
     * Leaves the zoomed mode first if it is on. It then picks an option: bitStep 3 or 4 gives 15, 1
     * or 2 gives 16, and a playable rack keeps 12. Otherwise it gives 14 when playerMode is 2 and the
     * selected child is in phase 2, and 13 in every other case.
     */
    public static void selectAction(GameScreen screen) {
        Node root = screen.game;
        int goal = root.bitStep;
        int option = 12;
        GameScreen view = screen.view;
        if (view.zoomed) {
            applyMode(false, screen);
            GameScreen.refreshAll(screen);
            screen.needsRepaint = false;
        }
        if (3 != goal && 4 != goal) {
            if (1 != goal && 2 != goal) {
                boolean playable = anyRackEmpty(screen.game);
                if (!playable) {
                    if (2 == root.playerMode) {
                        if (2 == root.players[root.selected].phase) {
                            option = 14;
                        } else {
                            option = 13;
                        }
                    } else {
                        option = 13;
                    }
                }
            } else {
                option = 16;
            }
        } else {
            option = 15;
        }
        showMessage(option, screen);
    }

    /**
     * Reads the fields in a fixed order per kind; the order must match how the data was written or
     * every later field shifts.
     */
    private static void readLayer(Reader source, Anchor anchor) {
        switch (anchor.kind) {
            case 0: {
                anchor.readFrom(source);
                anchor.child = (Bounds) readValue((short) -57, true, false, source);
                anchor.visible = GameScreen.readFlag(source);
                anchor.enabled = GameScreen.readFlag(source);
                anchor.wrap = GameScreen.readFlag(source);
                anchor.minX = readShortFrom(source);
                anchor.maxX = readShortFrom(source);
                break;
            }
            case 1: {
                GameScreen.readActor(source, anchor);
                int selection = GameScreen.readCount(source);
                anchor.skipDisabled = GameScreen.readFlag(source);
                anchor.wrap = GameScreen.readFlag(source);
                // A negative selection means none, so the current selection is left alone.
                if (selection >= 0) {
                    GameScreen.moveSelection(selection, false, anchor);
                }
                break;
            }
            case 2: {
                GameScreen.readActor(source, anchor);
                break;
            }
            default: {
                anchor.readFrom(source);
                break;
            }
        }
    }

    /**
     * Reads a big-endian 32-bit value. Streams whose version is not 1 are read straight from the
     * in-memory array and the position is advanced. Version 1 streams copy the bytes through
     * readFully into the first four bytes of data, overwriting them. Example: bytes 00 00 01 02
     * give 258; masking with 0xFF stops sign extension of bytes at or above 0x80.
     */
    public static int readInt(BitStream stream) {
        if (stream.version != 1) {
            byte[] bytes = stream.data;
            int pos = stream.position;
            int value = (bytes[pos] & 0xFF) << 24 | (bytes[pos + 1] & 0xFF) << 16
                    | (bytes[pos + 2] & 0xFF) << 8 | bytes[pos + 3] & 0xFF;
            stream.position += 4;
            return value;
        }
        byte[] bytes = stream.data;
        readFully(bytes, 0, 4, stream);
        return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
    }

    /**
     * A zero entry in keyMap means the state maps to itself, so key must be a valid index into
     * keyMap.
     */
    public static final void setKeyState(byte key, boolean release, Config config) {
        byte mapped;
        byte remapped = config.keyMap[key];
        if (remapped != 0) {
            mapped = config.keyMap[key];
        } else {
            mapped = key;
        }
        byte current = config.heldKey;
        Bounds root = config.focusRoot;
        if (release) {
            // Releasing the held state clears it before the event fires, so handlers see no held
            // state.
            if (current == key) {
                config.heldKey = 0;
                notifyChain(root, -122, mapped, root);
            } else {
                // Releasing a different state only matters when queued is set, in which case the
                // held one is released.
                if (current != 0 && config.queued) {
                    setKeyState(current, true, config);
                }
            }
        } else {
            // A press while another state is held releases that one first; unless queued is set,
            // the recursive call then finds no held state and takes the press path.
            if (current != 0) {
                setKeyState(current, true, config);
                if (!config.queued) {
                    setKeyState(key, false, config);
                }
            } else {
                config.heldKey = key;
                // The MAX_VALUE marker tells advanceClock to start the initial delay on its next
                // tick.
                config.keyTimer = Integer.MAX_VALUE;
                notifyChain(root, -121, mapped, root);
                // The repeat event fires at once only if the first event's handlers left root
                // unchanged.
                if (config.focusRoot == root) {
                    notifyChain(root, -120, mapped, root);
                }
            }
        }
    }

    /**
     * Drives key repeat for the held state. The first tick after a press sets the timer to -350,
     * and each later tick adds the elapsed time. Once it passes 150 the mapped state fires again
     * and the timer restarts at 0. Example: about 500 units pass before the first repeat, then
     * about 150 between repeats. Overshoot is discarded on each reset.
     */
    public static final void advanceClock(long now, Timer clock) {
        Config config = GameScreen.session.config;
        int time = (int) now;
        long delta = now - clock.lastTime;
        int elapsed = (int) delta;
        byte current = config.heldKey;
        int timer = config.keyTimer;
        if (current != 0) {
            if (timer == Integer.MAX_VALUE) {
                // initial delay before the held state starts repeating
                timer = -350;
            } else {
                timer += elapsed;
                if (timer > 150) {
                    Bounds target = config.focusRoot;
                    Bounds source = config.focusRoot;
                    byte mapped;
                    byte remapped = config.keyMap[current];
                    if (remapped != 0) {
                        mapped = config.keyMap[current];
                    } else {
                        mapped = current;
                    }
                    notifyChain(source, -120, mapped, target);
                    timer = 0;
                }
            }
        }
        config.keyTimer = timer;
        // The timeline advances every tick, whether or not a state is held.
        config.timeline.advance(time, elapsed);
        clock.lastTime = now;
        GameScreen.repaint = true;
    }

    /**
     * Only in zoomed mode: the marker is moved to the view's offset, and only when it differs from
     * where the marker already is.
     */
    private static void clampCursor(GameScreen screen) {
        if (screen.view.zoomed) {
            short[] target = firstTwo(computeOffset(screen.view));
            short top = screen.marker.scrollY;
            if (target[0] != screen.marker.scrollX || target[1] != top) {
                GameScreen.scrollTo((short) 0, (short) 0, screen.marker);
                GameScreen.scrollBy(target[0], target[1], screen.marker);
            }
        }
    }

    public static void initView(GameScreen screen) {
        // initLayout must run first because the entries below are read from the screen's resources
        // and config it prepares.
        initLayout(screen);
        screen.optionToggles = (Bounds) GameScreen.entry(3, screen.resources);
        Reader layout = loadReader(17, true, screen.config);
        screen.boldFont = (Codec) GameScreen.entry(5, layout);
        screen.plainFont = (Codec) GameScreen.entry(6, layout);
    }

    public static final void placeMarker(Tile tile, GameScreen screen) {
        // The marker sits 8 to the right of and 20 below the tile point, and is moved only when it
        // is not already there.
        short[] tilePoint = firstTwo(pair(chainOffset(tile), GameScreen.absoluteY(tile)));
        Bounds focus = screen.focus;
        short[] focusPoint = firstTwo(pair(focus.x, focus.y));
        short markerY = (short) (tilePoint[1] + 20);
        short markerX = (short) (tilePoint[0] + 8);
        if (markerX != focusPoint[0] || markerY != focusPoint[1]) {
            moveTo(markerX, markerY, screen.focus);
        }
    }

    /**
     * changeState gets move 8 when the game is dirty (started) and move 3 otherwise.
     */
    public static void toggleFlag(GameScreen screen) {
        Node root = screen.game;
        if (!root.dirty) {
            changeState(3, -666, root);
        } else {
            changeState(8, -666, root);
        }
    }

    /**
     * Undoes pushState. With transition 1 the remembered config.screen is notified with -117 and
     * this screen becomes current again. Otherwise the screen's previous field is the target, and
     * transition 2 unlinks that target. The target's parent link is captured before any change, and
     * only when this screen has none, so the screen can be relinked in its place. The held state
     * and transition are always cleared.
     */
    public static final void popState(GameScreen screen) {
        Config config = GameScreen.session.config;
        byte transition = config.transition;
        Bounds target = transition == 1 ? config.screen : screen.previous;
        GameScreen targetScreen = (GameScreen) target;
        Anchor link = null;
        if (target != null) {
            if (screen.parent == null) {
                link = target.parent;
            }
            if (transition == 1) {
                notifyChain(targetScreen, -117, -1, screen);
                config.screen = screen;
            } else if (transition == 2) {
                GameScreen.linkNode((Anchor) null, targetScreen);
            }
            if (link != null) {
                GameScreen.linkNode(link, screen);
            }
        }
        config.heldKey = 0;
        GameScreen.moveToEnd(screen, GameScreen.session.config);
        config.transition = 0;
    }

    /**
     * Type 4 passes the first guard even when closing is set and then sets closed, after which
     * every call returns early. Type 2 sets closing and zeroes pendingEvents under the lock. Types
     * 0 and 1 pass through the extra checks on paused, pendingEvents, resumed and pausedKey before
     * pushEvent.
     */
    public static final void notifyApp(int event, int type, J2MEApp app) {
        if (app.closing && type != 4) {
            return;
        }
        if (app.closed) {
            return;
        }
        if (type == 2) {
            app.closing = true;
            synchronized (app.lock) {
                app.pendingEvents = 0;
            }
        }
        if (type == 4) {
            app.closed = true;
        }
        if (type == 0 || type == 1) {
            if (app.paused) {
                return;
            }
            if (type == 0 && app.pendingEvents >= 5) {
                return;
            }
            if (app.pendingEvents == 6) {
                return;
            }
            if (app.resumed) {
                app.resumed = false;
                if (type == 1 && app.pausedKey != 0) {
                    app.pausedKey = type;
                    return;
                }
            }
        }
        GameScreen.pushEvent(event, type, app);
    }

    /**
     * Copies length bytes into dest starting at offset, crossing chunk boundaries as needed, and
     * always returns length. Example: 10 bytes wanted with 4 left in the chunk gives 4 from this
     * chunk, then the next chunk is opened and 6 more are read.
     */
    private static int readFully(byte[] dest, int offset, int length, BitStream stream) {
        int remaining = length;
        int end = offset + length;
        do {
            int available = stream.limit - stream.filled;
            if (available <= 0) {
                // current chunk is used up, move on to the next one
                GameScreen.closeChunk(stream);
                stream.chunk++;
                GameScreen.openStream(stream.chunk, stream);
                available = stream.limit;
            }
            int count = available;
            // count never exceeds what is left to read, so the last pass stops exactly at the end.
            if (remaining < available) {
                count = remaining;
            }
            readLoop: {
                try {
                    int read = 0;
                    do {
                        // The write index end - remaining + read continues where the previous
                        // chunk or partial read stopped.
                        read += stream.input.read(dest, end - remaining + read, count - read);
                        if (read == count) {
                            break readLoop;
                        }
                    } while (read >= 0);
                    throw new IOException();
                } catch (IOException e) {
                    // read errors are ignored; the counters advance regardless
                }
            }
            stream.filled += count;
            remaining -= count;
        } while (remaining > 0);
        return length;
    }

    /**
     * Stores the scene values on the screen, then sizes the screen from the config's rectangle.
     */
    public static void initScreen(Config config, int sceneId, int frameId, GameScreen screen) {
        screen.config = config;
        screen.sceneId = sceneId;
        screen.frameId = frameId;
        short[] rect = makeQuad(config.x, config.y, config.width, config.height);
        GameScreen.setRect(rect[0], rect[1], rect[2], rect[3], screen);
    }

    /**
     * Version 1 streams read one byte through the input into data[0], opening the next chunk first
     * when the current one is used up; other versions index the in-memory array directly.
     */
    public static byte readByte(BitStream stream) {
        if (stream.version != 1) {
            return stream.data[stream.position++];
        }
        if (stream.filled >= stream.limit) {
            GameScreen.closeChunk(stream);
            stream.chunk++;
            GameScreen.openStream(stream.chunk, stream);
        }
        byte[] bytes = stream.data;
        readLoop: {
            try {
                int read;
                do {
                    read = stream.input.read(bytes, 0, 1);
                    if (read >= 1) {
                        break readLoop;
                    }
                } while (read >= 0);
                throw new IOException();
            } catch (IOException e) {
                // read errors are ignored; the counter advances regardless
            }
        }
        stream.filled++;
        return bytes[0];
    }

    /**
     * Order per tile: a moved tile is flushed, the view cell is updated, and then a visible tile
     * is settled, so the cell update sees the flushed position.
     */
    public static void updateTracks(GameScreen screen) {
        int pieces = GameScreen.countTiles(screen.game.board);
        for (int i = 0; i < pieces; i++) {
            Tile tile = screen.game.board.slots[i];
            if (isMoved(tile)) {
                GameScreen.resetCell(tile);
            }
            GameScreen.updateCell(screen.view, tile);
            if (GameScreen.isVisible(tile)) {
                GameScreen.settleTile(tile);
            }
        }
    }

    /**
     * Positions here are thousandths of a pixel, matching setPosition. Each axis gets a speed
     * whose sign points from the current target toward the new point; equal values count as
     * positive. The timers are reset before trackTo stores the new target.
     */
    public static void applyTrack(short[] target, Tile tile) {
        if (target[0] * 1000 < tile.posX) {
            tile.accX = -3460;
            tile.velX = 0;
        } else {
            tile.accX = 3460;
            tile.velX = 0;
        }
        if (target[1] * 1000 < tile.posY) {
            tile.accY = -394;
            tile.velY = 0;
        } else {
            tile.accY = 394;
            tile.velY = 0;
        }
        GameScreen.trackTo(target, tile);
    }

    /**
     * A null source makes the call a no-op. The range is from inclusive to to exclusive. If the
     * cursor's requested track is inside it, the cursor's channel is released and loaded is reset
     * to -1 before the tracks are cleared. Reader readerId is then released through releaseTask.
     */
    public static void clearRange(Reader source, int from, int to, int readerId, Cursor cursor) {
        if (source == null) {
            return;
        }
        if (cursor.requested >= from && cursor.requested < to) {
            GameScreen.stopSound(cursor.channel);
            setSound(null, cursor.channel);
            cursor.loaded = -1;
        }
        while (from < to) {
            cursor.tracks[from] = null;
            ++from;
        }
        releaseTask(readerId, cursor.settings);
    }

    /**
     * Standard reflected CRC-32 with polynomial 0xEDB88320. The table is built on each call, the
     * register starts as all ones, and the result is complemented, giving an unsigned 32-bit value
     * in a long.
     */
    private static long crc32(byte[] bytes, int offset, int length) {
        long[] table = new long[256];
        for (int i = 0; i < 256; i++) {
            long value = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1L) != 0L) {
                    value = 0xEDB88320L ^ value >> 1;
                } else {
                    value >>= 1;
                }
            }
            table[i] = value;
        }
        long crc = 4294967295L;
        for (int i = offset; i < length + offset; i++) {
            // Masking with 0xFF uses only the low byte, so negative Java bytes index correctly.
            crc = table[(int) (crc ^ bytes[i]) & 0xFF] ^ crc >> 8;
        }
        return crc ^ 0xFFFFFFFFL;
    }

    /**
     * Moves the tile and stores the same point in thousandths as its target, so applyTrack
     * compares in one scale. Example: point (12, 5) gives targets 12000 and 5000.
     */
    public static final void setPosition(short[] point, Tile tile) {
        moveTo(point[0], point[1], tile);
        tile.posX = point[0] * 1000;
        tile.posY = point[1] * 1000;
    }

    public static final void shutdown(J2MEApp app) {
        app.exiting = true;
        Config config = GameScreen.rootConfig;
        // The scene is saved except at level 1.
        if (config.level != 1) {
            saveAll(config);
        }
        System.gc();
        Cursor cursor = currentCursor();
        // The loop runs once and releases only items[0].
        for (int i = 0; i < 1; i++) {
            GameScreen.releaseItem(cursor.items[i]);
        }
        if (app.openOnExit) {
            try {
                app.platformRequest(app.exitUrl);
            } catch (Exception e) {
                // a failed platform request does not stop the exit
            }
        }
        app.notifyDestroyed();
    }

    /**
     * Balance decides which end advances: 0 or below fires -128 with 0 on first and moves first
     * on, and 0 or above defers last and moves last on, so balance 0 does both. The recursion ends
     * when the two meet. Deferred events fire with 1 while unwinding, so the ends are notified in
     * reverse order. Example: balance 1 advances only last and recurses with 0.
     */
    public static void relink(Bounds first, Bounds last, int balance) {
        if (first == last) {
            return;
        }
        int nextBalance = balance;
        Bounds pending = null;
        if (balance <= 0) {
            notifyChain(first, -128, 0, first);
            first = first.parent;
            nextBalance = balance + 1;
        }
        if (balance >= 0) {
            pending = last;
            last = last.parent;
            nextBalance--;
        }
        relink(first, last, nextBalance);
        if (pending != null) {
            notifyChain(pending, -128, 1, pending);
        }
    }

    /**
     * A tile counts as moved when its x or y differs from its stored target.
     */
    public static final boolean isMoved(Tile tile) {
        boolean moved = false;
        if (tile.x != tile.target[0] || tile.y != tile.target[1]) {
            moved = true;
        }
        return moved;
    }

    /**
     * Builds the lookup table once; a source that already has a stream is left alone.
     */
    public static final void ensureOffsets(Reader source) {
        if (source.stream != null) {
            return;
        }
        source.stream = new BitStream(source.name, 1);
        Reader reader = new Reader();
        reader.stream = source.stream;
        // The first two counts are read only to skip them.
        GameScreen.readCount(reader);
        GameScreen.readCount(reader);
        short entries = readShortFrom(reader);
        // The table has one more slot than entries, and that last slot is never written, so it
        // stays 0.
        source.offsets = new int[entries + 1];
        for (int i = 0; i < entries; i++) {
            source.offsets[i] = GameScreen.readCount(reader);
        }
    }

    /**
     * Slot 0 is always written. Slot 1 + playerMode is written only when playerMode is not 3, state is not
     * 15 and the game is unsaved. Example: an unsaved game of playerMode 2 also writes slot 3.
     */
    public static final void saveAll(Config config) {
        saveSlot(0, config);
        Node game = config.game;
        int savable;
        if (3 != game.playerMode && 15 != game.state) {
            savable = 1;
        } else {
            savable = 0;
        }
        if (savable != 0 && config.game.unsaved) {
            saveSlot(1 + config.game.playerMode, config);
        }
    }

    /**
     * Repeated calls with the same value do nothing; only the switch into pause syncs the config
     * and, as shutdown does, saves the scene except at level 1.
     */
    public static final void setPaused(boolean paused, Config config) {
        if (config.paused == paused) return;
        config.paused = paused;
        if (paused) {
            syncConfig(config);
            if (config.level != 1) {
                saveAll(config);
            }
        }
    }

    private static void finishStream(BitStream stream) {
        if (stream.type != 0) {
            // the checksum covers everything after the 4-byte header it is written into
            int checksum = (int) crc32(stream.data, 4, stream.size - 4);
            stream.position = 0;
            writeInt(checksum, stream);
            storeRecord(stream.name, stream.data, stream.size, true);
        }
        // Both buffers are dropped whether or not the stream was compressed.
        stream.data = null;
        stream.name = null;
    }

    /**
     * Moves the container by the shift scrollShift finds, so bounds ends up inside it.
     */
    public static final void updateBounds(Bounds bounds, boolean allowOverflow, Anchor container) {
        short[] shift = new short[2];
        scrollShift(shift, bounds, allowOverflow, container);
        GameScreen.scrollBy(shift[0], shift[1], container);
    }

    /**
     * With mode -2 the current screen is remembered in previous before this one replaces it;
     * popState returns to it when transition is not 1.
     */
    public static void pushState(byte transition, GameScreen screen, int mode) {
        Config config = GameScreen.session.config;
        if (mode == -2) {
            screen.previous = config.screen;
            config.screen = screen;
        }
        config.transition = transition;
        GameScreen.moveToEnd(screen, GameScreen.session.config);
        notifyChain(config.screen, -118, mode, screen);
    }

    /**
     * Frame 0 of the layer shows the item and frame 1 hides it.
     */
    public static void setVisibleLayer(int index, boolean visible, GameScreen screen) {
        Anchor layer = (Anchor) GameScreen.entry(1, childAt(index, (Anchor) screen.optionToggles));
        int frame;
        if (visible) {
            frame = 0;
        } else {
            frame = 1;
        }
        GameScreen.moveSelection(frame, false, layer);
    }

    public static void addToCounter(int index, int delta, GameScreen screen) {
        int[] scores = screen.game.childScores;
        // The new total is stored before it is shown, so setNumberText displays the updated value.
        int value = screen.game.childScores[index] + delta;
        scores[index] = value;
        setNumberText(index, value, screen);
    }

    /**
     * Only entries 4 and 5 of the fixed array change. Example: x = 3 gives 3 << 16 = 196608.
     */
    public static final void setOrigin(short x, short y, Cell entry) {
        int[] fixed = entry.fixed;
        // stored as 16.16 fixed point
        fixed[4] = x << 16;
        fixed[5] = y << 16;
    }

    /**
     * Makes one char per element of bytes, casting each element.
     */
    public static String toText(Bytes value) {
        char[] chars = new char[textLength(value.bytes)];
        for (int i = 0; i < textLength(value.bytes); i++) {
            chars[i] = (char) value.bytes[i];
        }
        return new String(chars);
    }

	// ---- game logic ----

	/**
	 * Lays the player's rack out again in slot order: each of the seven tiles goes to the rack
	 * place of its slot.
	 */
	public static final void arrangeTiles(Node player) {
		for (int i = 0; i < 7; i++)
			GameScreen.placeCell(i, player.slots[i]);
	}

	/**
	 * Tells whether the rack tile is marked (for an exchange, or picked up to be moved).
	 */
	public static final boolean isSelected(Tile tile) {
		return tile.marked;
	}

	/**
	 * Tells whether a tile of the move being built lies on board cell (x, y).
	 */
	public static final boolean isMoveTileAt(short x, short y, Node board) {
		for (int i = 0; i < 7; i++) {
			Tile tile = board.slots[i];
			if (tile.letter != 32 && tile.boardX == x && tile.boardY == y)
				return true;
		}
		return false;
	}

	/**
	 * Rates the move just scored on the board from 0 to 100: its points (all its words, with the
	 * 50 for seven tiles), counted up to 100.
	 */
	public static final int scorePercent(Node board) {
		int points = totalScore(board);
		if (points > 100)
			points = 100;
		return points;
	}

	/**
	 * Returns the number of tiles the player can still draw: the tiles left in the pool.
	 */
	public static final int remainingCount(Node player) {
		return GameScreen.poolSize(player.root.pool);
	}

	/**
	 * Tells whether the computer can search the board: no tile of a move lies on it.
	 */
	public static final boolean boardReady(Node board) {
		return GameScreen.countTiles(board) == 0;
	}

	/**
	 * Takes a player that is not the active seat off display: its rack loses its highlighted slot
	 * and its tiles are hidden.
	 */
	public static final void resetPlayer(Node player) {
		recallTile(player);
		showTiles(false, player);
	}

	/**
	 * Resumes a computer player's turn in a restored game: its search starts afresh (resetSearch)
	 * and the player joins the config's timeline, whose ticks run the search (update). The search
	 * state is not saved, so records holds nothing it needs.
	 */
	public static final void loadProfile(Node player, Reader[] records) {
		resetSearch(player);
		addIfAbsent(player, GameScreen.session.config.timeline);
	}

	/**
	 * Rejects the current player's move without a dialog (an unknown word while config.continuous
	 * is off): the tiles go back into the rack, the move's scores are cleared, and the player's
	 * turn ends without a move (kind 8, as after a pass, but without the finished phase 2).
	 */
	public static final void rejectMove(GameScreen screen) {
		Node root = screen.game;
		GameScreen.revertMove(screen);
		resetAnchors(root.board);
		root.players[root.selected].action = 8;
	}

	/**
	 * After the move was taken back (GameScreen.revertMove): clears the move's scores and lets the
	 * current player place tiles on the board again (action 21).
	 */
	public static final void restartPlacement(GameScreen screen) {
		Node root = screen.game;
		Node player = root.players[root.selected];
		resetAnchors(root.board);
		sendEvent(21, player);
		handleAction(21, -666, screen);
	}

	/**
	 * Ends an exchange in which no tile was marked (the caller shows message 22): the current
	 * player leaves the exchange and goes back to moving its tiles (event 20).
	 */
	public static final void cancelExchange(GameScreen screen) {
		Node root = screen.game;
		sendEvent(20, root.players[root.selected]);
	}

	/**
	 * Passes over one entry of a package's dependency list: the short id of a package it refers
	 * back into. The dependency readers themselves come from createReader, so the list is not kept.
	 */
	public static void skipEntry(Reader reader) {
		readShortFrom(reader);
	}

	// ---- widgets ----

	/**
	 * Delivers an event to receiver alone, without climbing to its parents (unlike notifyChain):
	 * receiver.dispatch, then receiver.dispatchFallback if dispatch declined it.
	 */
	public static final void postEvent(Anchor sender, int event, int param, Anchor receiver) {
		if (!receiver.dispatch(sender, event, param))
			receiver.dispatchFallback(sender, event, param);
	}

	// ---- screen helpers ----

	/**
	 * Shows a player's rack: each filled slot's tile is shown at its rack position, and the tiles
	 * of empty slots are hidden.
	 */
	public static void refreshRack(Node player) {
		for (int i = 0; i < 7; i++) {
			Tile tile = player.slots[i];
			boolean filled = tile.letter != 32;
			GameScreen.setVisible(filled, tile);
			if (filled)
				GameScreen.placeCell(i, tile);
		}
	}

	/**
	 * Opens the in-game menu (game subState 4, with its entry menuIndex selected) or closes it (subState
	 * back to 0; a game that is not in the menu state is left as it is). GameScreen.updateMenu
	 * then shows the widgets of the new state.
	 */
	public static void setMenuOpen(boolean open, GameScreen screen) {
		Node root = screen.game;
		if (open) {
			root.subState = 4;
			GameScreen.moveSelection(screen.menuIndex, false, screen.choiceMenu);
		} else if (root.subState == 4) {
			root.subState = 0;
		}
	}

	/**
	 * Starts a computer player's turn on a screen: the searcher joins the screen's timeline, so
	 * its update runs the search in time slices until GameScreen.finishTurn plays the result.
	 */
	public static void startSearch(Node searcher, Bounds screen) {
		addIfAbsent(searcher, ((GameScreen) screen).config.timeline);
	}

	/**
	 * Whether the play screen showing this board can scroll it: the board view is at the large
	 * cell size, which is bigger than the viewport.
	 */
	public static boolean canScroll(Node board) {
		Bounds top = GameScreen.session.config.screen;
		if (!(top instanceof GameScreen))
			return false;
		GameScreen screen = (GameScreen) top;
		return screen.game.board == board && screen.view != null && screen.view.zoomed;
	}

	/**
	 * Flips toggle index of the options page (frame 0 of its layer = on, see isChildIdle and
	 * setVisibleLayer) and returns the new state.
	 */
	public static boolean toggleOption(int index, GameScreen screen) {
		boolean on = !isChildIdle(index, screen);
		setVisibleLayer(index, on, screen);
		return on;
	}

	/**
	 * Brings the config to rest when the application pauses: the held key is released, so it
	 * neither stays down nor repeats, and the sound channel's clip is stopped and marked paused,
	 * so the next request resumes it.
	 */
	public static void syncConfig(Config config) {
		reapplyPending(config);
		Cursor channel = config.sound.channel;
		if (channel.sound != null) {
			GameScreen.stopSound(channel);
			channel.paused = true;
		}
	}
}
