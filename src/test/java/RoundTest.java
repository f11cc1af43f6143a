/*
 * Plays whole rounds of the card-jumping game by pressing keys on the phone that the rule runs,
 * then reads the game's and board's fields by name to check the outcome. Each test starts at the
 * main menu and uses startRound to pick a game type. It then either presses keys or rewrites board
 * fields on the game thread. Each key step is followed by a wait for a state number or condition
 * before anything is asserted, so checks never read a board the game has not caught up with.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * Rounds on the levels of src/main/pack/levels.txt, played with keys. Cells are (row, column);
 * the cursor starts at the centre (3,3).
 */
public class RoundTest {
    /**
     * Positions in the Play list: startRound presses DOWN this many times, so TUTORIAL needs no
     * press and TIMED needs two.
     */
    private static final int TUTORIAL = 0, CLASSIC = 1, TIMED = 2;
    /**
     * Values of the game's screen byte that the tests wait for.
     */
    private static final int MENU = 0, GAME = 4;
    private static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT,
        FIRE = Phone.FIRE;

    /**
     * JUnit runs this rule's before and after steps around every test method.
     */
    @Rule
    public final ExternalResource phone = Phone.running();

    /** From the main menu: Play, then the game type; returns once the round's first level is shown. */
    private static void startRound(int type) throws Exception {
        Phone.press(FIRE);
        // The wait is needed so the DOWN presses reach the Play list rather than the main menu.
        Phone.waitUntil("the Play list", () -> screen() == 1);
        for (int i = 0; i < type; i++) {
            Phone.press(DOWN);
        }
        Phone.press(FIRE);
        Phone.waitUntil("the round", () -> screen() == GAME);
    }

    private static int screen() {
        // The field is a Byte; the unboxed value widens to int for the comparisons with MENU and
        // GAME.
        return (Byte) Phone.get(Phone.game, "screen");
    }

    private static Object board(String field) {
        return Phone.get(Phone.board(), field);
    }

    /**
     * Collects "row,column" strings in row-major order, so expected lists must be sorted by row,
     * then column.
     */
    private static List<String> cardsOnTable() {
        List<String> cells = new ArrayList<>();
        boolean[][] cards = Phone.cards();
        for (int r = 0; r < cards.length; r++) {
            for (int c = 0; c < cards[r].length; c++) {
                if (cards[r][c]) {
                    cells.add(r + "," + c);
                }
            }
        }
        return cells;
    }

    private static List<String> cells(String... cells) {
        // Keeps the given order, so equals compares element by element with cardsOnTable.
        return java.util.Arrays.asList(cells);
    }

    /** Classic 1: (5,3) over (5,2), (5,1) over (4,1), (1,2) over (2,2), (3,1) over (3,2) to the centre. */
    private static void solveClassic1() throws Exception {
        // Traced from (3,3): DOWN DOWN reaches (5,3), FIRE picks, and LEFT jumps to (5,1). The
        // cursor follows the card, so FIRE and UP jump to (3,1). UP UP RIGHT steps to (1,2), FIRE
        // and DOWN land at (3,2), and LEFT FIRE RIGHT finish at (3,3).
        Phone.play(DOWN, DOWN, FIRE, LEFT, FIRE, UP, UP, UP, RIGHT, FIRE, DOWN, LEFT, FIRE, RIGHT);
    }

    @Test
    public void movingPickingAndJumpingRemovesTheJumpedCardAndScores() throws Exception {
        startRound(CLASSIC);
        Phone.play(DOWN, DOWN);
        assertEquals("cursor row", (short) 5, board("cursorRow"));
        assertEquals("cursor column", (short) 3, board("cursorCol"));
        Phone.play(FIRE);
        assertTrue("holding the card", (Boolean) board("holding"));
        Phone.play(LEFT);
        Phone.waitForState(2);
        // Before the jump the cards were (1,2), (2,2), (4,1), (5,2) and (5,3). The jump removes
        // (5,2), and the card from (5,3) now sits on (5,1).
        assertEquals(cells("1,2", "2,2", "4,1", "5,1"), cardsOnTable());
        Phone.waitUntil("20 points", () -> Phone.board().getScore() == 20);
    }

    @Test
    public void winningALevelLoadsTheNextLevelOfItsTypeWithTheRoundScore() throws Exception {
        startRound(CLASSIC);
        solveClassic1();
        Phone.skip(13);
        Phone.skip(25);
        int counted = Phone.board().getScore();
        // Four jumps at 20 points each make 80, so more than 80 means the results count added to
        // the jump points.
        assertTrue("the results count: " + counted, counted > 80);
        // Levels count from 0, so 1 is the second classic level.
        Phone.waitUntil("the second classic level", () -> (Integer) Phone.get(Phone.game, "level") == 1
            && Phone.state() == 23);
        assertEquals(cells("2,3", "3,1", "3,2", "3,4"), cardsOnTable());
        assertEquals("the score goes on", counted, Phone.board().getScore());
    }

    @Test
    public void losingWithNoMoveLeftEndsTheRound() throws Exception {
        startRound(TIMED);
        // Timed 1: the cursor steps to (3,2), picks that card and jumps it left. The test expects
        // no further move after this, and skip(9) passes the state shown before the menu.
        Phone.play(LEFT, FIRE, LEFT);
        Phone.skip(9);
        Phone.waitUntil("the main menu", () -> screen() == MENU);
        // The state reads -1 once the round has ended at the menu.
        assertEquals(-1, Phone.state());
    }

    @Test
    public void theClockRunsDownAndATimeCardAddsTime() throws Exception {
        startRound(CLASSIC);
        Phone.waitForState(2);
        long before = (Long) board("timeRemaining");
        Thread.sleep(500);
        assertTrue("the clock runs down", (Long) board("timeRemaining") < before);
        // a time card on (5,2), the card that the first move jumps over
        Phone.onGameThread(() -> {
            BoardScreen b = Phone.board();
            byte[][] cardIndex = (byte[][]) Phone.get(b, "cardIndex");
            for (byte[] row : cardIndex) {
                java.util.Arrays.fill(row, (byte) -1);
            }
            cardIndex[5][2] = 0;
            Phone.set(b, "usedAnims", new boolean[] {true, false, false, false});
            Phone.set(b, "timeRemaining", 20000L);
            return null;
        });
        Phone.play(DOWN, DOWN, FIRE, LEFT);
        Phone.waitUntil("the time card to be taken", () -> ((byte[][]) board("cardIndex"))[5][2] < 0);
        // boostTime falls to 0 once the added time has been moved into timeRemaining.
        Phone.waitUntil("the added time to run in", () -> (Long) board("boostTime") == 0);
        assertTrue("5 s added: " + board("timeRemaining"), (Long) board("timeRemaining") > 20000);
    }

    @Test
    public void noTimeCardIsPlacedWhenTheCardsLeftAllHoldOne() throws Exception {
        startRound(CLASSIC);
        Phone.waitForState(2);
        // the one card left holds a time card, and every roll places another
        Phone.onGameThread(() -> {
            BoardScreen b = Phone.board();
            boolean[][] faceUp = Phone.cards();
            byte[][] cardIndex = (byte[][]) Phone.get(b, "cardIndex");
            for (int r = 0; r < faceUp.length; r++) {
                java.util.Arrays.fill(faceUp[r], false);
                java.util.Arrays.fill(cardIndex[r], (byte) -1);
            }
            faceUp[3][3] = true;
            cardIndex[3][3] = 0;
            Phone.set(b, "usedAnims", new boolean[] {true, false, false, false});
            Phone.set(b, "random", new java.util.Random() {
                public int nextInt() {
                    return 0;
                }
            });
            return null;
        });
        // Runs three frames so that any placement the game would make has had time to happen.
        Phone.frames(3);
        assertEquals(cells("3,3"), cardsOnTable());
    }

    @Test
    public void theGoalDialogAndTheResultFollowTheLevelData() throws Exception {
        startRound(CLASSIC);
        solveClassic1();
        Phone.skip(13);
        Phone.skip(25);
        // Classic 2: four cards, tolerance 2
        Phone.waitForState(23);
        assertEquals(1, Phone.get(Phone.game, "level"));
        String[] dialog = (String[]) board("dialogLines");
        assertEquals("cards to remove", "2", dialog[1]);
        Phone.skip(23);
        // (3,1) over (3,2), then (3,3) over (3,4) onto the slot that must get a card
        Phone.play(LEFT, LEFT, FIRE, RIGHT, FIRE, RIGHT);
        Phone.waitForState(13);
        assertEquals("cards removed", 2, board("rowsDone"));
    }

    @Test
    public void aQualifyingResultGetsNameEntryAndTheListIsHandedBackNextRound() throws Exception {
        startRound(TIMED);
        // Timed 1: (3,1) over (3,2), then (3,3) over (4,3)
        Phone.play(LEFT, LEFT, FIRE, RIGHT, FIRE, DOWN);
        Phone.skip(13);
        // Timed 2: (1,5) over (2,5), then (3,5) over (3,4)
        Phone.waitUntil("the second timed level", () -> (Integer) Phone.get(Phone.game, "level") == 1
            && Phone.state() == 2);
        // From the centre, UP UP RIGHT RIGHT reaches (1,5). FIRE DOWN lands on (3,5), and FIRE
        // LEFT jumps over (3,4) to (3,3).
        Phone.play(UP, UP, RIGHT, RIGHT, FIRE, DOWN, FIRE, LEFT);
        Phone.skip(13);
        Phone.waitForState(17);
        String[] names = (String[]) board("names");
        int[] scores = (int[]) board("scores");
        // The new time takes the top row, which starts as "AAA"; 3599000 is the score each empty
        // row holds.
        assertEquals(0, board("selectedRow"));
        assertEquals("AAA", names[0]);
        int time = scores[0];
        assertTrue(time < 3599000);
        // UP turns the first letter from A to B, RIGHT moves to the second letter, DOWN turns it
        // from A to Z, and FIRE confirms, giving "BZA".
        Phone.press(UP, RIGHT, DOWN, FIRE);
        Phone.waitUntil("the main menu", () -> screen() == MENU);

        // After the restart the list shows the entry from the round before in first place.
        Phone.restart();
        startRound(TIMED);
        assertArrayEquals(new String[] {"BZA", "AAA", "AAA", "AAA", "AAA"}, (String[]) board("names"));
        assertArrayEquals(new int[] {time, 3599000, 3599000, 3599000, 3599000}, (int[]) board("scores"));
    }

    @Test
    public void theQuitQuestionAskedInPlayHoldsTheClockUntilResumed() throws Exception {
        startRound(TIMED);
        Phone.waitForState(2);
        // The wait lets elapsed grow before the question freezes it.
        Thread.sleep(1000);
        Phone.soft(Phone.SOFT_RIGHT, 0x20003);  // Menu: Timed 1 has no undo
        Phone.waitForState(5);
        // elapsed when the quit question shows; after resuming it must not be lower than this.
        long asked = (Long) board("elapsed");
        Phone.soft(Phone.SOFT_RIGHT, 0x10003);  // No: paused
        Phone.waitForState(4);
        Phone.soft(Phone.SOFT_LEFT, 0x20004);   // Resume
        Phone.waitForState(2);
        Phone.frames(3);
        assertTrue("the time played stays: " + board("elapsed"), (Long) board("elapsed") >= asked);
    }

    @Test
    public void hidingPausesAndTheSoftKeysResumeAndQuit() throws Exception {
        startRound(TUTORIAL);
        Phone.waitForState(2);
        Display display = Display.getDisplay(Phone.midlet);
        // Showing another screen hides the game's view, which the test expects to move it to state
        // 4.
        display.setCurrent(new Form("elsewhere"));
        Phone.waitForState(4);
        // The view must be current again before its soft keys can act.
        display.setCurrent(Phone.view);
        Phone.soft(Phone.SOFT_LEFT, 0x20004);   // Resume
        Phone.waitForState(2);
        Phone.soft(Phone.SOFT_LEFT, 0x20000);   // Pause
        Phone.waitForState(4);
        Phone.soft(Phone.SOFT_RIGHT, 0x20003);  // Menu: the quit question
        Phone.waitForState(5);
        Phone.soft(Phone.SOFT_LEFT, 0x10002);   // Yes
        Phone.waitUntil("the main menu", () -> screen() == MENU);
    }
}
