/*
 * Static helpers that a GameScreen and its Config use to route menu commands, save settings, place
 * and show or hide overlay elements, track dirty rectangles, build cached Reader trees and wrap
 * label text. Node instances carry tree links and per-node state that these helpers read and
 * write. handleCommand maps a command id to decodeOp, applyOp or a pending action on the screen;
 * it sets root.count2 in one command and reads it back in another. updateView and layoutPair work
 * from screen.game and its owner. loadNode and createNode share Config.readers and queue
 * new readers on GameScreen.session.tasks.
 */
package unnamed;

import ca.jamdat.flight.J2MEApp;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;

public final class Node extends Widget
{
    public short[][] cells;
    public boolean dirty;
    public byte[] buffer;
    public int count;
    /**
     * Next node in a chain; none of the code here reads or writes it.
     */
    public Node parent;
    /**
     * handleCommand case 25 sets this on the config root, and saveSettings clears it after writing
     * a non-zero slot.
     */
    public boolean active2;
    /**
     * handleCommand cases 5 to 7 set this to 0, 1 or 2; case 25 later adds it to 18 to choose the
     * decodeOp id.
     */
    public int count2;
    public int kind;
    public int bestScore;
    public Node parent2;
    /**
     * handleCommand nulls the first two entries; updateView reads the entry at selected, which
     * must therefore exist.
     */
    public Node[] players;
    /**
     * On an owner node, one coordinate pair per choice; layoutPair reads it as the end point of a
     * span.
     */
    public short[][] crossChecks;
    public int offset;
    public byte[] buffer2;
    public byte mode;
    public int selected;
    /**
     * Selects the branch taken by updateView (0 to 5) and which overlays it shows.
     */
    public int state2;
    /**
     * On an owner node, one coordinate pair per choice; layoutPair reads it as the start point of
     * a span, paired with crossChecks at the same index.
     */
    public short[][] offsets;
    public short[] bounds;
    /**
     * layoutPair and updateView read offsets, crossChecks and bounds from this node instead of
     * from the current node.
     */
    public Node owner;
    public int level;
    public int state;
    public int choice;
    public int phase;
    /**
     * updateView indexes this with the result of countFree on the child.
     */
    public Tile[] slots;

    /**
     * Stretches anchorA over the span between two points of the owner, picked by the current
     * node's choice, and makes anchorB a thin bar of thickness 3 inside it. It then hides the
     * bounds and dialog elements, shows anchorA and stops the timer task. It places the tile under
     * anchorB into cellIndex first, before any anchor is moved.
     */
    private static void layoutPair(GameScreen var_GameScreen)
    {
        Node var_Node = var_GameScreen.game.owner;
        short[][] var_ArrayOfshort0 = var_Node.offsets;
        int var_choice = var_GameScreen.game.choice;
        short[] var_ArrayOfshort1 = firstTwo(var_ArrayOfshort0[var_choice]);
        short[] var_ArrayOfshort2 = firstTwo(var_Node.crossChecks[var_choice]);
        short s1 = var_ArrayOfshort1[0];
        short s2 = var_ArrayOfshort1[1];
        short s3 = var_ArrayOfshort2[0];
        short s4 = var_ArrayOfshort2[1];
        Tile var_Tile = (Tile)GameScreen.seekNode(0, var_GameScreen.anchorB);
        GameScreen.placeCell(var_GameScreen.cellIndex, var_Tile);
        // Both ends go through pointAt with the same true flag, so start and end share one
        // coordinate space before they are subtracted.
        short[] var_ArrayOfshort3 = firstTwo(GameScreen.pointAt(s1, s2, true, var_GameScreen));
        short[] var_ArrayOfshort4 = firstTwo(GameScreen.pointAt(s3, s4, true, var_GameScreen));
        short[] var_ArrayOfshort5 = firstTwo(GameScreen.boundsOf(var_GameScreen.focusNode));
        // The far corner is the end point plus the focus node's bounds. For a start of (10,20), an
        // end of (10,50) and bounds of (8,6), the corner is (18,56) and the span is (8,36).
        short[] var_ArrayOfshort6 = pair((short)(var_ArrayOfshort4[0] + var_ArrayOfshort5[0]), (short)(var_ArrayOfshort4[1] + var_ArrayOfshort5[1]));
        short s5 = (short)(var_ArrayOfshort6[0] - var_ArrayOfshort3[0]);
        short s6 = (short)(var_ArrayOfshort6[1] - var_ArrayOfshort3[1]);
        short s7 = s5;
        short s8 = s6;
        short[] var_ArrayOfshort7 = pair(var_ArrayOfshort3[0], var_ArrayOfshort3[1]);
        short[] var_ArrayOfshort8 = pair((short)0, (short)0);
        // Equal first components mean the two source pairs line up along that axis. anchorB then
        // gets width 3 at an x offset of 4: with the span above it becomes (3,36) with origin
        // (4,0). Otherwise it gets height 3 with origin (0,4).
        if (s1 == s3)
        {
            s7 = 3;
            var_ArrayOfshort8[0] = 4;
        }
        else
        {
            s8 = 3;
            var_ArrayOfshort8[1] = 4;
        }

        Anchor var_Anchor = var_GameScreen.anchorA;
        short[] var_ArrayOfshort9 = pair(s5, s6);
        GameScreen.moveNode(var_ArrayOfshort9[0], var_ArrayOfshort9[1], (Bounds)var_Anchor);
        Anchor var_Anchor1 = var_GameScreen.anchorB;
        short[] var_ArrayOfshort10 = pair(s7, s8);
        GameScreen.moveNode(var_ArrayOfshort10[0], var_ArrayOfshort10[1], (Bounds)var_Anchor1);
        // anchorA is placed at the converted start point; anchorB gets the small fixed offset
        // chosen above.
        setOrigin(var_ArrayOfshort7[0], var_ArrayOfshort7[1], var_GameScreen.anchorA);
        setOrigin(var_ArrayOfshort8[0], var_ArrayOfshort8[1], var_GameScreen.anchorB);
        GameScreen.setVisible(false, (Bounds)var_GameScreen.boundsT);
        GameScreen.setVisible(false, (Bounds)var_GameScreen.boundsR);
        GameScreen.setVisible(false, (Bounds)var_GameScreen.dialog);
        GameScreen.setVisible(true, (Bounds)var_GameScreen.anchorA);
        var_GameScreen.animation.running = false;
    }

    /**
     * Returns true for every command it handles itself; command 24 and unknown ids return whatever
     * applyOp or GameScreen.handleDefaultCommand returns. Most ids only forward a fixed operation id to
     * decodeOp on the screen's config.
     */
    public static boolean handleCommand(int var_int, GameScreen var_GameScreen)
    {
        Config var_Config = var_GameScreen.config;
        Node var_Node = var_Config.game;
        boolean var_boolean = true;

        switch (var_int)
        {
        case 2:
            // Besides the insert, this sets pendingReturn with action 0, so the screen acts on it
            // later rather than here.
            GameScreen.insertAfter((Bounds)GameScreen.session.config, GameScreen.session.config);
            var_GameScreen.pendingReturn = true;
            var_GameScreen.pendingAction = 0;
            break;

        case 3:
            decodeOp(4, var_Config);
            break;

        case 4:
            decodeOp(5, var_Config);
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
                    var_Node.players[i] = null;
                    i++;
                }
                var_Node.state = 0x0F;
                // Stores which of the three commands was chosen (5 gives 0, 7 gives 2). Command 25
                // turns this into decodeOp 18, 19 or 20.
                var_Node.count2 = 0 + (var_int - 5);
                var_GameScreen.pendingReturn = true;
                var_GameScreen.pendingAction = 2;
                var_boolean = true;
                break;
            }

        case 8:
            decodeOp(15, var_Config);
            break;

        case 9:
            decodeOp(17, var_Config);
            break;

        case 10:
            decodeOp(7, var_Config);
            break;

        case 11:
            decodeOp(6, var_Config);
            break;

        case 12:
        {
            // The more-games mode read from the app decides the route: mode 1 opens the in-game
            // screen, and any other mode goes through applyOp 13.
            if (GameScreen.readMoreGamesMode(GameScreen.display) == 1)
            {
                decodeOp(8, var_Config);
            }
            else
            {
                applyOp(13, var_GameScreen);
            }
            break;
        }

        case 13:
            {
                J2MEApp var_J2MEApp = GameScreen.display;
                int i;
                // Only modes 2 and 3 try to launch an external browser; i ends as 1 only when
                // platformRequest returned without throwing.
                if (GameScreen.readMoreGamesMode(var_J2MEApp) == 2 || GameScreen.readMoreGamesMode(var_J2MEApp) == 3)
                {
                    String var_String1 = ((MIDlet)var_J2MEApp).getAppProperty("MoreGames-WAP-URI");
                    String var_String2 = ((MIDlet)var_J2MEApp).getAppProperty("Browser-Launch-Enabled");
                    int j;
                    // The launch is enabled only when the Browser-Launch-Enabled property is
                    // exactly "1"; a missing property counts as disabled.
                    if (var_String2 == null || var_String2.equals("1") == false)
                    {
                        j = 0;
                    }
                    else
                    {
                        j = 1;
                    }

                    // A launch is attempted only when it is enabled and a URI property exists; any
                    // Throwable from platformRequest is swallowed and leaves k at 0.
                    int k = 0;
                    if (0 == j || var_String1 == null);
                    else
                    try
                    {
                        ((MIDlet)var_J2MEApp).platformRequest(var_String1);
                        k = 1;
                    }
                    catch (Throwable ex)
                    {
                    }
                    i = k;
                }
                else
                {
                    i = 0;
                }
                // Without a browser launch, mode 3 falls back to the in-game screen
                if (0 == i && GameScreen.readMoreGamesMode(GameScreen.display) == 3)
                {
                    decodeOp(8, var_Config);
                }
                break;
            }

        case 14:
            decodeOp(9, var_Config);
            break;

        case 15:
            decodeOp(10, var_Config);
            break;

        case 16:
            var_GameScreen.pendingReturn = true;
            var_GameScreen.pendingAction = 1;
            break;

        case 17:
            decodeOp(22, var_Config);
            break;

        case 18:
            decodeOp(16, var_Config);
            break;

        case 19:
            // Once the tutorial is done the command opens decodeOp 21; before that it runs applyOp
            // 17 instead.
            if (var_Config.tutorialDone)
            {
                decodeOp(21, var_Config);
            }
            else
            {
                applyOp(17, var_GameScreen);
            }
            break;

        case 20:
            decodeOp(11, var_Config);
            break;

        case 21:
            decodeOp(14, var_Config);
            break;

        case 22:
            // Settings are reloaded into the config before applyOp 2 runs, so that operation sees
            // the stored values.
            clearConfig(var_Config);
            applyOp(2, var_GameScreen);
            break;

        case 23:
            decodeOp(12, var_Config);
            break;

        case 24:
            var_boolean = applyOp(19, var_GameScreen);
            break;

        case 25:
            // Resets the root's state and marks it active before opening the screen chosen earlier
            // through count2. With count2 of 1, the id is 19.
            var_Node.state = 0;
            var_Node.active2 = true;
            decodeOp(18 + (var_Node.count2 - 0), var_Config);
            break;

        default:
            var_boolean = GameScreen.handleDefaultCommand(var_int, var_GameScreen);
            break;
        }

        return var_boolean;
    }

    /**
     * Does nothing when config.saved is set. Slot 0 gets a fixed settings record, and any other
     * slot gets the root tree through save. Both paths start with writeInt(6) and end with
     * finishStream.
     */
    public static final void saveSettings(int slot, Config config)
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
                // Each best time keeps its low 16 bits and is written high byte first. A time of
                // 300 (0x012C) becomes bytes 1 and 44.
                short s = (short)config.bestScores[i];
                stream.data[0] = (byte)(s >> 8 & 255);
                stream.data[1] = (byte)(s & 255);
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
            // Clears active2 only after the tree has been written, and only on this path.
            save(stream, config.game);
            config.game.active2 = false;
        }
        finishStream(stream);
    }

    /**
     * Does the per-state work for game.state2, then sets the visibility of four overlays
     * from that same state. It reads players[selected] in every state, so that entry must be
     * non-null even in states that never use it.
     */
    public static void updateView(GameScreen var_GameScreen)
    {
        Node var_Node = var_GameScreen.game;
        Node var_Node1 = var_Node.players[var_Node.selected];
        Node var_Node2 = var_Node.owner;
        int var_int = var_GameScreen.game.state2;
        switch (var_int)
        {
        case 0: // '\0'
        case 1: // '\001'
            recallTile(var_Node1);
            break;

        case 2: // '\002'
            // countFree on the child gives the index of the slot whose tile is applied.
            int var_int1 = countFree(var_Node1);
            placeMarker(var_Node1.slots[var_int1], var_GameScreen);
            GameScreen.insertAfter((Bounds)var_GameScreen.hudLabel, (Bounds)var_GameScreen.ticker);
            // A child of kind 3 refreshes with mode 0 and any other kind with mode 1; the prompt
            // label further down follows the same kind test.
            if (3 == var_Node1.kind)
            {
                refreshView(0, var_GameScreen);
            }
            else
            {
                refreshView(1, var_GameScreen);
            }
            break;

        case 3: // '\003'
            refreshView(0, var_GameScreen);
            break;

        case 4: // '\004'
            Anchor var_Anchor = childAt(var_GameScreen.display2.selected, var_GameScreen.display2);
            short[] var_ArrayOfshort2 = firstTwo(pair(chainOffset((Bounds)var_Anchor), GameScreen.absoluteY(var_Anchor)));
            // boundsQ is placed 15 units left of and 8 below the pair built from the focused
            // anchor of display2, then inserted after display2.
            setOrigin((short)(var_ArrayOfshort2[0] - 15), (short)(var_ArrayOfshort2[1] + 8), var_GameScreen.boundsQ);
            GameScreen.insertAfter((Bounds)var_GameScreen.display2, (Bounds)var_GameScreen.boundsQ);
            break;

        case 5: // '\005'
            short[] var_ArrayOfshort3 = firstTwo(GameScreen.moveCursor(var_GameScreen.focusNode));
            short[] var_ArrayOfshort4 = firstTwo(var_Node2.bounds);
            short[] var_ArrayOfshort5 = firstTwo(GameScreen.pointAt(var_ArrayOfshort4[0], var_ArrayOfshort4[1], true, var_GameScreen));
            // j1 is 2 normally and 4 when the focus node is flagged, because the line after
            // doubles it.
            int j1 = 1;
            if (var_GameScreen.focusNode.flag)
            {
                j1 = 2;
            }
            j1 += j1;
            GameScreen.moveNode((short)(var_ArrayOfshort3[0] + 22 + j1), (short)10, var_GameScreen.pointer);
            // Worked case: a cursor of (30,20), an unflagged focus and a point of (100,200). The
            // pointer is moved with (54,10), its child Array gets origin (43,0), and the pointer
            // lands at (88, 200 + 15 - 10 = 205).
            int i3 = var_ArrayOfshort5[0] - 11 - (j1 >> 1);
            int i4 = var_ArrayOfshort5[1] + (10 + var_ArrayOfshort3[1]) / 2 - 10;
            Array var_Array = (Array)GameScreen.seekNode(1, var_GameScreen.pointer);
            setOrigin((short)(var_ArrayOfshort3[0] + 11 + j1), (short)0, var_Array);
            Anchor var_Anchor1 = var_GameScreen.pointer;
            short[] var_ArrayOfshort10 = pair((short)i3, (short)i4);
            setOrigin(var_ArrayOfshort10[0], var_ArrayOfshort10[1], var_Anchor1);
            break;
        }
        Array var_Array1 = var_GameScreen.promptLabel;
        // The prompt label shows in state 3, or in state 2 when the child is not kind 3. The
        // ticker shows only in state 2, boundsQ only in state 4 and the pointer only in state 5;
        // every other overlay is hidden.
        boolean var_boolean = (var_int == 3) || (var_int == 2) && 3 != var_Node1.kind;
        GameScreen.setVisible(var_boolean, (Bounds)var_Array1);
        Array var_Array3 = var_GameScreen.ticker;
        boolean var_boolean2 = var_int == 2;
        GameScreen.setVisible(var_boolean2, (Bounds)var_Array3);
        Array var_Array5 = var_GameScreen.boundsQ;
        boolean var_boolean4 = var_int == 4;
        GameScreen.setVisible(var_boolean4, (Bounds)var_Array5);
        Anchor var_Anchor2 = var_GameScreen.pointer;
        boolean var_boolean6 = var_int == 5;
        GameScreen.setVisible(var_boolean6, (Bounds)var_Anchor2);
    }

    // Adds a rectangle to at most three regions, merging it where the union stays small
    public static final void insertRect(short var_short, short var_short1, short var_short2, short var_short3, Palette palette)
    {
        // Rectangles with zero or negative width or height are ignored, so they never take up one
        // of the three entries.
        if (var_short2 <= 0 || var_short3 <= 0)
        {
            return;
        }
        int var_int = 0;
        short var_short4 = 0;
        short var_short5 = 0;
        short var_short6 = 0;
        short var_short7 = 0;
        // The best union area starts far above any product of two shorts, so the first candidate
        // always replaces it.
        int var_int3 = 2000000;
        int var_int4 = 0;
        int var_int5 = 1;
        int var_int6 = var_short2 * var_short3;
        int areas[] = palette.areas;
        int var_int8 = palette.rectCount;
        // First pass: for each stored rectangle, compute its bounding union with the new one and
        // the area that union would waste.
        for (int var_int9 = 0; var_int9 < var_int8; var_int9++)
        {
            short var_short9 = palette.rectX[var_int9];
            short var_short10 = palette.rectY[var_int9];
            short var_short11 = palette.rectW[var_int9];
            short var_short12 = palette.rectH[var_int9];
            short var_short13 = var_short;
            var_short13 = var_short9 < var_short13 ? var_short9 : var_short13;
            short var_short14 = var_short13;
            var_short13 = var_short1;
            var_short13 = var_short10 < var_short13 ? var_short10 : var_short13;
            short var_short15 = var_short13;
            short var_shortEdge = (short)(var_short9 + var_short11);
            var_short13 = (short)(var_short + var_short2);
            var_short13 = var_shortEdge > var_short13 ? var_shortEdge : var_short13;
            var_short13 = (short)(var_short13 - var_short14);
            short var_short16 = var_short13;
            var_shortEdge = (short)(var_short10 + var_short12);
            var_short13 = (short)(var_short1 + var_short3);
            var_short13 = var_shortEdge > var_short13 ? var_shortEdge : var_short13;
            var_short13 = (short)(var_short13 - var_short15);
            short var_short17 = var_short13;
            int var_int13 = var_short16 * var_short17;
            // Waste is the union area minus the stored area and the new area. A stored (0,0,10,10)
            // and a new (10,0,10,10) give a union of 200 and a waste of 0; a new (50,50,10,10)
            // gives 3600 and 3400.
            int var_int14 = var_int13 - (palette.areas[var_int9] + var_int6);
            // The first stored rectangle within palette.slack absorbs the new one and the method
            // returns. The stored area becomes the union area, so the gap inside counts as covered
            // in later checks.
            if (var_int14 <= palette.slack)
            {
                palette.rectX[var_int9] = var_short14;
                palette.rectY[var_int9] = var_short15;
                palette.rectW[var_int9] = var_short16;
                palette.rectH[var_int9] = var_short17;
                areas[var_int9] = var_int13;
                return;
            }
            // Keeps the stored rectangle whose union with the new one is smallest, for use if all
            // three entries are full.
            if (var_int13 < var_int3)
            {
                var_int3 = var_int13;
                var_short4 = var_short14;
                var_short5 = var_short15;
                var_short6 = var_short16;
                var_short7 = var_short17;
                var_int4 = var_int9;
            }
        }

        // With fewer than three entries the new rectangle is appended unchanged, and it is the
        // only path that raises rectCount.
        if (var_int8 < 3)
        {
            palette.rectX[var_int8] = var_short;
            palette.rectY[var_int8] = var_short1;
            palette.rectW[var_int8] = var_short2;
            palette.rectH[var_int8] = var_short3;
            areas[var_int8] = var_short2 * var_short3;
            palette.rectCount++;
            return;
        }
        // All three entries are full: the pairs (0,1), (0,2) and (1,2) are tried, in case merging
        // two stored rectangles gives a smaller union than merging in the new one.
        for (int var_int10 = 0; var_int10 < 2; var_int10++)
        {
            for (int var_int11 = var_int10 + 1; var_int11 < 3; var_int11++)
            {
                short var_short18 = palette.rectX[var_int10];
                short var_short19 = palette.rectY[var_int10];
                short var_short20 = palette.rectW[var_int10];
                short var_short21 = palette.rectH[var_int10];
                short var_short22 = palette.rectX[var_int11];
                short var_short23 = palette.rectY[var_int11];
                short var_short24 = palette.rectW[var_int11];
                short var_short25 = palette.rectH[var_int11];
                short var_short26 = var_short22;
                var_short26 = var_short18 < var_short26 ? var_short18 : var_short26;
                short var_short27 = var_short26;
                var_short26 = var_short23;
                var_short26 = var_short19 < var_short26 ? var_short19 : var_short26;
                short var_short28 = var_short26;
                short var_shortEdge = (short)(var_short18 + var_short20);
                var_short26 = (short)(var_short22 + var_short24);
                var_short26 = var_shortEdge > var_short26 ? var_shortEdge : var_short26;
                var_short26 = (short)(var_short26 - var_short27);
                short var_short29 = var_short26;
                var_shortEdge = (short)(var_short19 + var_short21);
                var_short26 = (short)(var_short23 + var_short25);
                var_short26 = var_shortEdge > var_short26 ? var_shortEdge : var_short26;
                var_short26 = (short)(var_short26 - var_short28);
                short var_short30 = var_short26;
                int var_int15 = var_short29 * var_short30;
                // A pair wins only with a strictly smaller union; it then merges into its lower
                // index, and the higher index frees up for the new rectangle.
                if (var_int15 < var_int3)
                {
                    var_int = 1;
                    var_int3 = var_int15;
                    var_short4 = var_short27;
                    var_short5 = var_short28;
                    var_short6 = var_short29;
                    var_short7 = var_short30;
                    var_int4 = var_int10;
                    var_int5 = var_int11;
                }
            }

        }

        // Writes the winning union into its slot. When no pair won, this is the nearest stored
        // rectangle grown to hold the new one.
        palette.rectX[var_int4] = var_short4;
        palette.rectY[var_int4] = var_short5;
        palette.rectW[var_int4] = var_short6;
        palette.rectH[var_int4] = var_short7;
        areas[var_int4] = var_int3;
        // Only when a stored pair was merged does the new rectangle take the freed slot, with its
        // own plain area.
        if (var_int != 0)
        {
            palette.rectX[var_int5] = var_short;
            palette.rectY[var_int5] = var_short1;
            palette.rectW[var_int5] = var_short2;
            palette.rectH[var_int5] = var_short3;
            areas[var_int5] = var_short2 * var_short3;
        }
    }

    /**
     * Builds a fresh Reader under config.nodes with the given id and up to six children. It does
     * not add the result to readers; loadNode does that for its caller. For id 29, loadNode
     * passes a count of 6 and the ids 8, 16, 0, 1, 2 and 6, which fill slots 0 to 5.
     */
    public static Reader createNode(int var_int, int var_int1, int var_int2, int var_int3, int var_int4, int var_int5, int var_int6, int var_int7, Config config)
    {
        Reader var_Reader = config.nodes;
        Reader var_Reader1 = new Reader();
        var_Reader1.archive = var_Reader;
        var_Reader1.id = (short)var_int;
        // The children array exists only when a positive count is given, and its size is that
        // count.
        if (var_int1 > 0)
        {
            var_Reader1.depCount = var_int1;
            var_Reader1.deps = new Reader[var_Reader1.depCount];
        }
        // Child ids are loaded in order and loading stops at the first -1. Each child goes through
        // loadNode with deferral on, so new children join the pending queue instead of resolving
        // now.
        if (var_int2 != -1)
        {
            Reader var_Reader2 = loadNode(var_int2, true, config);
            var_Reader1.deps[0] = var_Reader2;
            if (var_int3 != -1)
            {
                Reader var_Reader3 = loadNode(var_int3, true, config);
                var_Reader1.deps[1] = var_Reader3;
                if (var_int4 != -1)
                {
                    Reader var_Reader4 = loadNode(var_int4, true, config);
                    var_Reader1.deps[2] = var_Reader4;
                    if (var_int5 != -1)
                    {
                        Reader var_Reader5 = loadNode(var_int5, true, config);
                        var_Reader1.deps[3] = var_Reader5;
                        if (var_int6 != -1)
                        {
                            Reader var_Reader6 = loadNode(var_int6, true, config);
                            var_Reader1.deps[4] = var_Reader6;
                            if (var_int7 != -1)
                            {
                                Reader var_Reader7 = loadNode(var_int7, true, config);
                                var_Reader1.deps[5] = var_Reader7;
                            }
                        }
                    }
                }
            }
        }
        return var_Reader1;
    }

    /**
     * Returns the cached Reader for an id, building it on a miss with a fixed set of arguments for
     * that id. A reader in state 0 moves to state 1. When the flag is true, it is appended to
     * GameScreen.session.tasks; otherwise it goes straight to resolveTask.
     */
    public static final Reader loadNode(int var_int, boolean var_boolean, Config config)
    {
        Reader var_Reader = config.readers[var_int];
        if (var_Reader == null)
        {
            switch (var_int)
            {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
            case 13: // '\r'
                var_Reader = loadBufferSimple(var_int, 0, -1, -1, config);
                break;

            case 3: // '\003'
                var_Reader = loadBufferSimple(var_int, 0, -1, -1, config);
                break;

            case 7: // '\007'
                var_Reader = loadBufferSimple(var_int, 0, -1, -1, config);
                break;

            case 8: // '\b'
                var_Reader = loadBufferSimple(var_int, 2, 7, 5, config);
                break;

            case 14: // '\016'
                var_Reader = loadBufferSimple(var_int, 1, 4, -1, config);
                break;

            // Ids 15 and 16 map to themselves, so this branch passes the same id as the others.
            case 15: // '\017'
            case 16: // '\020'
                int var_int1 = -1;
                if (15 == var_int)
                {
                    var_int1 = 15;
                }
                else
                if (16 == var_int)
                {
                    var_int1 = 16;
                }
                var_Reader = loadBufferSimple(var_int1, 0, -1, -1, config);
                break;

            case 17: // '\021'
                var_Reader = loadBufferSimple(var_int, 1, 8, -1, config);
                break;

            case 18: // '\022'
            case 20: // '\024'
            case 22: // '\026'
            case 23: // '\027'
            case 24: // '\030'
            case 26: // '\032'
            case 27: // '\033'
            case 28: // '\034'
                var_Reader = loadBuffer(var_int, 3, 8, 17, 15, config);
                break;

            case 19: // '\023'
            case 25: // '\031'
                var_Reader = GameScreen.seekNodeFrom(var_int, 4, 8, 17, 15, 3, config);
                break;

            case 21: // '\025'
                var_Reader = GameScreen.seekNodeFrom(var_int, 4, 8, 17, 15, 10, config);
                break;

            case 29: // '\035'
                var_Reader = createNode(var_int, 6, 8, 16, 0, 1, 2, 6, config);
                break;
            }
        }
        // A node in state 0 is requested: queued for later or resolved at once
        boolean var_boolean1 = var_Reader.state == 6 || var_Reader.state == 0;
        if (var_boolean1)
        {
            // A reader in state 6 passes the check above but is left as it is; any state other
            // than 0 or 6 skips this block.
            boolean var_boolean2 = var_Reader.state == 6;
            if (!var_boolean2)
            {
                if (var_boolean)
                {
                    Vector pending = GameScreen.session.tasks;
                    var_Reader.state = 1;
                    pending.addElement(var_Reader);
                }
                else
                {
                    var_Reader.state = 1;
                    resolveTask(var_Reader);
                }
            }
        }
        // mark is reset to 0 on every call, cache hits included, and the reader is stored back
        // under the requested id.
        var_Reader.mark = 0;
        config.readers[var_int] = var_Reader;
        return config.readers[var_int];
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
        short lineBreak = 0;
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
                byte breakCount = 0;
                byte breakChar = 0;
                // With no break point on the line, the cut falls after the previous character, so
                // the current character starts the next line.
                if (lastSpace == -1)
                {
                    lastSpace = (short)(charIndex - 1);
                    lastSpaceWidth = lineWidth;
                    breakCount = text.bytes[lastSpace];
                }
                else
                if (lastSpace > 0)
                {
                    breakCount = text.bytes[lastSpace - 1];
                }

                // breakCount holds the last visible character before the cut. The width is
                // corrected by the difference between its true and false advance variants.
                charIndex = lastSpace;
                breakChar = breakCount;
                int spaceAdvance = advanceOf(breakChar, lastSpaceWidth == 0, true, font);
                int lastAdvance = advanceOf(breakCount, lastSpaceWidth == 0, false, font);
                lastSpaceWidth += spaceAdvance - lastAdvance;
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
        label.layoutWidth = (short)maxWidth;
        // Width is always wrapWidth, not the widest line. Height is line heights plus the spacing
        // between lines: three lines of height 12 with spacing 2 give 2*14+12 = 40.
        GameScreen.setSize((short)maxWidth, (short)((lineCount - 1) * (baseCode(font) + font.lineSpacing) + baseCode(font)), label);
    }


}
