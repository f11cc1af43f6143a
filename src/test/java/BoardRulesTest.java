/*
 * Checks BoardScreen's level loading and its end-of-level checks on a real board. Level bytes are
 * built by hand, the private loadLevel and checkMoves are called by name on the game thread
 * through Phone, and private fields are read back. One phone runs for the whole class, while each
 * test gets a fresh board, so state from one loaded level never reaches another test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** BoardScreen.loadLevel's opcodes and the checks for a won, lost or still open level. */
public class BoardRulesTest {
    private BoardScreen board;

    @ClassRule
    public static final ExternalResource PHONE = Phone.running();

    /** A board of its own with table 3's sprites (from the first tutorial level, no modes). */
    @Before
    public void newBoard() throws Exception {
        board = Phone.onGameThread(() -> {
            BoardScreen b = new BoardScreen(Phone.midlet, new GameConfig(Phone.view));
            // 9 is entry 0 << 16 | file 9 in the block id scheme, the first level.
            b.setTable(9, 3, false);
            return b;
        });
    }

    /** Level bytes: "00 rows cols", the opcodes before the grid, "05" and the cells, the opcodes after it. */
    private static byte[] level(int[] before, String[] rows, int... after) {
        // Rows {"01", "23"} with nothing before or after give 00 02 02 05 00 01 02 03; the first
        // row sets cols, so every row must be as long.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        b.write(rows.length);
        b.write(rows[0].length());
        for (int v : before) {
            b.write(v);
        }
        b.write(5);
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                b.write(c - '0');
            }
        }
        for (int v : after) {
            b.write(v);
        }
        return b.toByteArray();
    }

    private void load(byte[] level, boolean loadMode) throws Exception {
        // loadLevel is private, so it is called by name, and on the game thread, where the board
        // runs.
        Phone.onGameThread(() -> Phone.call(board, "loadLevel", level, loadMode));
    }

    private Object field(String name) {
        return Phone.get(board, name);
    }

    /**
     * As the assertions expect: 0 is empty, 1 and 2 a face-down and a face-up card, 3 and 5
     * face-up and face-down cards marked to end empty, 4 and 6 face-up and face-down cards marked
     * to end with a card.
     */
    private static final String[] CELLS = {"0123", "4562"};
    // 01 timed 30000 ms (big-endian), 02 tutorial 3 steps, 03 no undo, 08 score 261 (its last byte
    // reads as the grid opcode if the value's length is skipped wrongly), 07 bonus goal 4
    private static final int[] BEFORE = {1, 0, 0, 0x75, 0x30, 2, 3, 3, 0, 8, 0, 0, 1, 5, 7, 4};
    // 04 tolerance 1, 06 clock of 60 s
    private static final int[] AFTER = {4, 1, 6, 60};

    @Test
    public void loadLevelReadsTheGridAndStartsEachMode() throws Exception {
        load(level(BEFORE, CELLS, AFTER), true);
        assertArrayEquals(new boolean[][] {{false, true, true, true}, {true, true, true, true}},
            (boolean[][]) field("occupied"));
        assertArrayEquals(new boolean[][] {{false, false, true, true}, {true, false, false, true}},
            (boolean[][]) field("faceUp"));
        assertArrayEquals("must end empty", new boolean[][] {{false, false, false, true}, {false, true, false, false}},
            (boolean[][]) field("mustEndEmpty"));
        assertArrayEquals("must end with a card", new boolean[][] {{false, false, false, false}, {true, false, true, false}},
            (boolean[][]) field("mustEndWithCard"));
        assertTrue((Boolean) field("hasConstraints"));
        assertTrue((Boolean) field("timed"));
        assertTrue((Boolean) field("countdown"));
        // The bytes 00 00 75 30 read big-endian give 30000.
        assertEquals(30000L, field("elapsed"));
        assertTrue((Boolean) field("tutorial"));
        assertEquals((byte) 3, field("movesLeft"));
        assertFalse("no undo", (Boolean) field("undoAllowed"));
        assertTrue((Boolean) field("scored"));
        assertEquals(261, field("score"));
        assertTrue((Boolean) field("hasBonusBar"));
        assertEquals(4L << 8, field("bonusGoal"));
        assertTrue((Boolean) field("hasScoreboard"));
        assertEquals("4 cards, 1 may stay", 3, field("rowTotal"));
        assertTrue((Boolean) field("hasClock"));
        // The byte 60 counts seconds and is kept as 60000 ms.
        assertEquals(60000L, field("timeLimit"));
    }

    @Test
    public void withoutLoadModeOnlyTheGridAndTheUndoFlagAreTaken() throws Exception {
        // Same bytes with loadMode false: the grid is set, op 03 still turns undo off, and every
        // mode flag stays false.
        load(level(BEFORE, CELLS, AFTER), false);
        assertArrayEquals(new boolean[][] {{false, false, true, true}, {true, false, false, true}},
            (boolean[][]) field("faceUp"));
        assertFalse((Boolean) field("undoAllowed"));
        for (String mode : new String[] {"timed", "tutorial", "scored", "hasBonusBar", "hasScoreboard", "hasClock"}) {
            assertFalse(mode, (Boolean) field(mode));
        }
    }

    /** Loads the grid and runs the check once, as a frame in play does. */
    private boolean check(String... rows) throws Exception {
        load(level(new int[0], rows), true);
        // checkMoves returns true while a move is left; otherwise it sets the end state, 12 for
        // finished or 9 for lost, as the tests below expect.
        return (Boolean) Phone.onGameThread(() -> Phone.call(board, "checkMoves"));
    }

    private int state() {
        return (Byte) field("state");
    }

    @Test
    public void oneCardLeftFinishesTheLevelPerfectOnTheCentre() throws Exception {
        // Only the face-up card's cell differs between the two grids: off the centre the level
        // finishes without flying, on the centre cell flying is set.
        assertFalse(check("121", "111", "111"));
        assertEquals("finished", 12, state());
        assertFalse("not perfect", (Boolean) field("flying"));
        assertFalse(check("111", "121", "111"));
        assertEquals(12, state());
        assertTrue("perfect", (Boolean) field("flying"));
    }

    @Test
    public void noMoveLeftLosesUnlessTheMarkedCellsAreMet() throws Exception {
        int playing = state();
        // While a move is left the state stays as it was before the check.
        assertTrue("a jump is left", check("221", "111", "112"));
        assertEquals(playing, state());
        assertFalse(check("211", "111", "112"));
        assertEquals("lost", 9, state());
        // The stuck layout with its right-column cells swapped for the marked codes 5 and 4 ends
        // as finished (12) rather than lost (9).
        assertFalse(check("215", "111", "114"));
        assertEquals("marks met", 12, state());
    }
}
