/*
 * Runs one peg-solitaire board on a J2ME canvas. A level's byte records are parsed into boolean
 * grids, update steps a numeric state machine once per frame, and paint draws the board, the side
 * panels and the message overlays from the same fields. A move jumps a peg over a neighbouring peg
 * into an empty board cell two cells away, and undo reverses the last jump. Records can switch on
 * extra modules: a clock, a draining timer with bonus cards on pegs, a combo countdown that raises
 * a score multiplier, a score with a high-score table, and a peg-removal goal shown as markers.
 * setLevel must run before update or paint, because both read the grids and sprites it builds.
 * MovingPoint positions are held in 1/256 pixel units, which is why nearly every coordinate is
 * shifted by 8 when read or written.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class PegGameScreen {
    /**
     * Pixel x offsets into headerImage. Digit d occupies the columns from DIGIT_OFFSETS[d] up to
     * DIGIT_OFFSETS[d + 1], and the header artwork starts at DIGIT_OFFSETS[10]. drawNumber and the
     * score code in paint clip the strip to one of those spans.
     */
    private static final short DIGIT_OFFSETS[] = {};
    /**
     * Frame sequence given to a peg sprite that leaves or lands on a cell, in moveCard,
     * completeMove and the undo branch of update.
     */
    private static final byte NO_MOVE_SCRIPT[] = {};
    /**
     * Frame sequence for the template peg sprite in buildBoard, and for the jumped-over peg that
     * reappears during an undo.
     */
    private static final byte EMPTY_SCRIPT[] = {};
    /**
     * Frame sequence for the peg being jumped over, set in moveCard. State 3 waits for that
     * sprite's animate() to return true before it scores the capture.
     */
    private static final byte CARD_FRAMES[] = {
        -1, 0, 1, 2, 3, 4, 5, 6, 5, 4,
        4, 4, 4, 4, 4, 4, 4
    };
    /**
     * Looping frame sequence shared by the four cursor sprites set up in setLevel.
     */
    private static final byte LADDER_FRAMES[] = {
        0, 1, 2, 3, 4
    };
    /**
     * Frame sequence for arrowSprite when a jump starts and when a level ends with its last peg on
     * the centre cell.
     */
    private static final byte CURSOR_FRAMES[] = {
        -1, 0, 1, 2, 3, -1
    };
    /**
     * Frame sequence for pulseSprite, which is laid over moveAnim, selectAnim and the falling
     * slots as an overlay.
     */
    private static final byte PICK_FRAMES[] = {
        -1, 0, 1, 2, 3, 4, 5, 6, 7, 8,
        9, 10, 11, 12, 13, -1
    };
    /**
     * Frame sequence for movingCard when the peg carrying a bonus card is jumped or pulled back.
     */
    private static final byte FLASH_FRAMES[] = {};
    private Solitaire solitaire;
    /**
     * Canvas that supplies screen size, key and tap input, the painter, events and sound. Every
     * draw and every hit test in this class goes through it.
     */
    private GameCanvas playArea;
    private GameListener listener;
    private Sprite gridSprite;
    private Sprite cardSprite;
    /**
     * One peg sprite per grid cell, indexed [row][col] like the boolean grids. buildBoard copies
     * each one from the [0][0] template.
     */
    private Sprite cardSprites[][];
    /**
     * Cursor sprites. For the cursor cell, paint draws emptyPileSprite on an empty cell,
     * selectSprite on a peg with no jump, highlightSprite when armed, and dimSprite otherwise.
     */
    private Sprite highlightSprite;
    private Sprite dimSprite;
    private Sprite selectSprite;
    private Sprite emptyPileSprite;
    private Sprite dropSprite;
    private Sprite hintSprite;
    /**
     * Cells that belong to the board. Only these get a hole drawn, respond to taps, can be reached
     * by moveSelection, or can be landing cells in updateHints.
     */
    private boolean occupied[][];
    /**
     * Cells that must end without a peg: canContinue treats a peg on one as an unfinished board.
     */
    private boolean blockedCells[][];
    /**
     * Cells that must end holding a peg: canContinue treats an empty one as an unfinished board.
     */
    private boolean targetCells[][];
    /**
     * Live peg layout, [row][col]. moveCard clears the start and jumped cells, completeMove sets
     * the landing cell, and undo puts both back.
     */
    private boolean pegCells[][];
    /**
     * Copy of pegCells taken at the start of each jump in moveCard.
     */
    private boolean prevPegCells[][];
    /**
     * Direction of the last jump, from the sign of the step in moveCard: 0 for a row decrease, 1
     * for a row increase, 2 for a column decrease, 3 for a column increase. Undo sets it to -1, so
     * the same jump cannot be undone twice.
     */
    private int moveDirection;
    /**
     * Set by loadLevel when any cell is blocked or a target. It turns on the overlay in paint and
     * the constraint check in canContinue.
     */
    private boolean hasSpecialCells;
    /**
     * Selects the art set. The switches handle 52, 3, 5 and 7; with any other value, the images
     * and sprites those switches load keep whatever they held before.
     */
    private int levelType;
    /**
     * Filled by updateHints for whichever cell it was last asked about. That is not always the
     * cursor cell, because canContinue scans every peg with it.
     */
    private boolean canJumpUp;
    private boolean canJumpDown;
    private boolean canJumpLeft;
    private boolean canJumpRight;
    /**
     * True while the selected peg is armed. The direction keys then jump it instead of moving the
     * cursor.
     */
    private boolean jumpMode;
    /**
     * Selected cell. Both are -1 before the intro reveal begins.
     */
    private short cursorCol;
    private short cursorRow;
    /**
     * View offset in 1/256 pixel units. paint subtracts it from every board position, and
     * placeCursor sets it so that the cursor cell lands at the centre of the screen.
     */
    private MovingPoint cursorPoint;
    /**
     * Landing cell of the running jump or undo, -1 otherwise. paint uses targetCol >= 0 to hide
     * the card on the cursor cell while that peg is drawn moving.
     */
    private short targetCol;
    private short targetRow;
    /**
     * Cell jumped over by the last jump. It is kept after completeMove so that undo can rebuild
     * the move from it and moveDirection.
     */
    private short midCol;
    private short midRow;
    /**
     * During undo, the cell the peg is pulled back from; -1 at other times.
     */
    private short altCol;
    private short altRow;
    /**
     * Path of the moving peg in states 3 and 6, from one cell centre to another, built with 10 as
     * the last MovingPoint argument.
     */
    private MovingPoint moveTrail;
    /**
     * Screen state number. update dispatches on it, and paint, isSettled and isPromptState test
     * sets of its values. -1 after releaseResources, 1 intro reveal, 2 play, 3 jump running, 6
     * undo running, 4 paused, 5 exit prompt. The higher numbers are message, bonus, high-score and
     * hand-off steps.
     */
    private byte state;
    /**
     * Capture effect placed on the jumped cell by moveCard. State 3 needs its update to report
     * completion before finishing the move.
     */
    private Animator moveAnim;
    /**
     * Effect shown above the countdown panel when the multiplier steps up.
     */
    private Animator selectAnim;
    private Sprite arrowSprite;
    private Sprite pulseSprite;
    /**
     * Clock mode from record 1. elapsedTime is drawn as mm:ss and ranks the timed high-score
     * table.
     */
    private boolean timed;
    /**
     * Set when record 1 carried a positive start value. The clock then counts down and stops at 0,
     * and canContinue fails the level at 0.
     */
    private boolean timerReversed;
    /**
     * Wall-clock time of the last clock update. Pause and prompt code pushes it forward by the
     * paused span, so elapsedTime does not include that span.
     */
    private long lastTickTime;
    private long elapsedTime;
    /**
     * Time a pause or low-time prompt began. resumeGame and state 30 read it to rebase
     * lastTickTime.
     */
    private long stateStartTime;
    private boolean scoringEnabled;
    private int score;
    /**
     * Points queued by addPendingPoints. update moves them into score 10 per frame in states 2 and
     * 25.
     */
    private int pendingPoints;
    private int pendingPenalty;
    /**
     * Combo factor: 1, 2, 5 or 10, raised by a full countdown and reset to 1 when it runs dry.
     * addPendingPoints scales capture points by it.
     */
    private int multiplier;
    /**
     * Points of the last capture after the multiplier. They are drawn above the jumped cell and
     * queued again as a penalty on undo.
     */
    private int lastPoints;
    /**
     * Totals drawn on the bonus screen in state 25: timeBonus from leftover timer time, clearBonus
     * from the leftover countdown.
     */
    private int timeBonus;
    private int clearBonus;
    /**
     * Counts up in steps of 10 during state 25, toward 100 per peg removed beyond the goal.
     */
    private int animatedScore;
    /**
     * Floating path of the points label for the last capture. isSettled drops it once it arrives,
     * which allows the next label.
     */
    private MovingPoint bonusPath;
    private Image knobImage;
    private Image headerImage;
    /**
     * Centre point of the header strip. The clock and the score both draw relative to it, and both
     * are skipped while it is null.
     */
    private MovingPoint headerSlide;
    /**
     * Draining-timer mode from record 6.
     */
    private boolean timerActive;
    /**
     * Timer capacity in ms, from the record's seconds × 1000.
     */
    private long timerLimit;
    private long timeRemaining;
    /**
     * ms still to be added to timeRemaining, fed in at twice the frame time by update. Each bonus
     * card captured adds 5000.
     */
    private long timeGain;
    /**
     * ms still to be taken off timeRemaining, fed in at four times the frame time. Undoing a card
     * capture adds 5000.
     */
    private long timeLoss;
    /**
     * Time the timer was last advanced. It is kept apart from lastTickTime so the gain, loss and
     * drain use their own delta.
     */
    private long timeSnapshot;
    private Image timerBarImage;
    private Image timerIconImage;
    private MovingPoint timerSlide;
    /**
     * The four bonus-card sprites of timer mode. cardIndexGrid holds indices into this array.
     */
    private Sprite flyingCards[];
    /**
     * Card overlay drawn on the moving peg in states 3 and 6.
     */
    private Sprite movingCard;
    /**
     * Per cell, the index of the bonus card sitting on its peg, or -1 for none.
     */
    private byte cardIndexGrid[][];
    /**
     * Which of the four cards are currently on the board.
     */
    private boolean cardUsed[];
    /**
     * Card removed by the last capture, or -1. Spawning skips it and undo puts it back; moveCard
     * clears it when the next jump starts.
     */
    private byte pickedCard;
    /**
     * Combo-countdown mode from record 7.
     */
    private boolean countdownActive;
    /**
     * Capacity, equal to the record byte << 8. Each jump queues 256 through countdownGain, so a
     * byte of 4 gives 1024, which four jumps fill from empty.
     */
    private long countdownMax;
    private long countdownRemaining;
    private long countdownGain;
    /**
     * Last time the countdown drained, or the last frame in which it could not drain. The drain
     * happens once per full second after it.
     */
    private long lastAttemptTime;
    private Image countdownBarImage;
    private Sprite countdownSprite;
    private Sprite penaltySprite;
    private Sprite warnSprite;
    /**
     * Badges for multiplier 2, 5 and 10, indexed by markIndex.
     */
    private Sprite markSprites[];
    /**
     * Badge currently animating, or -1 for none.
     */
    private byte markIndex;
    private MovingPoint countdownSlide;
    /**
     * Set when the countdown ran dry while the multiplier was above 1. It lets paint restart the
     * badge, penalty and warn sprites.
     */
    private boolean markReady;
    /**
     * Peg-goal mode from record 4.
     */
    private boolean scoreboardActive;
    /**
     * Pegs at level start; one marker each on the scoreboard row.
     */
    private int totalPegs;
    /**
     * Pegs that must be removed to pass the level.
     */
    private int levelGoal;
    private int pegsRemoved;
    /**
     * Resting y of the scoreboard markers, in pixels.
     */
    private int scoreboardY;
    private Sprite scoreNumberSprite;
    private Sprite scoreLetterSprite;
    /**
     * Marker positions, one per peg. The first levelGoal are drawn with scoreLetterSprite and the
     * rest with scoreNumberSprite.
     */
    private MovingPoint scoreSlides[];
    /**
     * Two text boxes for centred messages. Most messages slide A in from one side and B in from
     * the other.
     */
    private TextBox messageBoxA;
    private TextBox messageBoxB;
    /**
     * Box near the top, used at level end and on the high-score screens.
     */
    private TextBox promptBox;
    /**
     * Timestamp for timed steps. States continue 6000 ms after it, or 250 ms after it when it was
     * set 500 ms ahead. -1 in state 25 means it is not armed yet.
     */
    private long stateDeadline;
    /**
     * Seven sprites that the end-of-level falling effect picks from at random.
     */
    private Sprite flyingSprites[];
    /**
     * Thirty falling slots. A slot with flyingIndex >= 0 falls along flyingPaths toward
     * flyingTargetY; a slot with -1 runs its Animator until it is relaunched.
     */
    private MovingPoint flyingPaths[];
    private int flyingIndex[];
    private Animator flyingAnims[];
    private boolean flyingActive;
    private int flyingTargetY[];
    private boolean flyingStarted[];
    private Random random;
    /**
     * High-score table, copied in by setHighScores. findHighScoreSlot inserts into it and state 17
     * renames entries in place.
     */
    public String highScoreNames[];
    public int highScoreValues[];
    /**
     * Wrapped heading lines for the high-score screens.
     */
    private String messageLines[];
    /**
     * Wrapped hint drawn under messageLines during name entry.
     */
    private String hintLines[];
    /**
     * Row inserted by findHighScoreSlot, or -1.
     */
    private int selectedScoreRow;
    /**
     * Positions of the five rows on the high-score screens.
     */
    private MovingPoint scoreRowSlides[];
    /**
     * Arrows drawn above and below the letter being edited.
     */
    private Sprite nameCaretSprite;
    /**
     * Letter 0 to 2 being edited.
     */
    private byte nameCharIndex;
    private Image titleImage;
    private MovingPoint titleSlide;
    /**
     * Lines for states 23 and 24. In peg-goal mode it stays null until state 1 builds the goal
     * message, and paint hides the pegs and markers until then.
     */
    private String promptLines[];
    /**
     * Makes loadBackground and startTimed reload the level-type art. buildBoard sets it and the
     * end of the intro clears it.
     */
    private boolean needsRedraw;
    /**
     * State to return to when the low-time prompt closes.
     */
    private byte stateBeforePause;
    /**
     * Low-time warning already shown. From then on blinkState flips every fourth frame, and the
     * timer bar is hidden while blinkState is true.
     */
    private boolean blinkPhase;
    private boolean blinkState;
    /**
     * From record 3, default true: the 0x2000 key in play undoes the last jump instead of opening
     * the exit prompt.
     */
    private boolean autoRepeat;
    private boolean hasTutorial;
    /**
     * Moves left in the tutorial. Direction keys are ignored in a tutorial while it is 0 or less.
     */
    private byte tutorialStep;
    private boolean soundOn;
    /**
     * Makes the result sounds of states 9 and 13 play once per visit.
     */
    private boolean winSoundPlayed;
    /**
     * Pause requested outside play or the exit prompt. State 2 acts on it on its next frame.
     */
    private boolean pauseRequested;

    /**
     * Builds the screen around the given game: it takes the canvas, resets all level state and
     * creates the three text boxes.
     */
    public PegGameScreen(Solitaire solitaire_, GameConfig gameconfig_) {
        state = 0;
        solitaire = solitaire_;
        playArea = solitaire.getCanvas();
        // releaseResources(true) disposes the text boxes and leaves state at -1, so the boxes must
        // be created after this call or they would be thrown away.
        releaseResources(true);
        needsRedraw = true;
        messageBoxA = new TextBox(gameconfig_.font);
        messageBoxB = new TextBox(gameconfig_.font);
        promptBox = new TextBox(playArea);
        promptBox.setStyle(solitaire.resources, GameConfig.PROMPT_WIDTH, GameConfig.PROMPT_HEIGHT, GameConfig.PROMPT_COLOR);
        // Seeded from the clock. It drives bonus-card spawning and the falling effect.
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Horizontal view offset in whole pixels.
     */
    public final int getCursorX() {
        return cursorPoint.x >> 8;
    }

    public final int getCursorY() {
        return cursorPoint.y >> 8;
    }

    /**
     * Draws one frame back to front: grid, holes, special-cell marks, pegs and cards, moving
     * pieces, header, side panels, scoreboard, tutorial line, falling effect, then the overlay of
     * the current state. Most overlay states return early, so nothing after them draws. Some
     * sprites are also advanced here through animate().
     */
    public final void paint(boolean flag, boolean flag1) {
        // In peg-goal mode the pegs stay hidden until the goal message has been built.
        if (scoreboardActive && promptLines == null)
            flag1 = false;
        Painter painter = playArea.getPainter();
        int i = getCursorX();
        int j = getCursorY();
        // Screen centre; the grid art is drawn there, shifted by the view offset.
        int k = playArea.height >> 1;
        int l = playArea.width >> 1;
        gridSprite.drawFrame(l - i, 4, k - j, 16, 0, 0);
        gridSprite.drawFrame(l - i, 4, k - j, 8, 1, 0);
        boolean flag4 = true;
        if (flag4) {
            // Shifts bind more loosely than minus, so this is (height − rows × cellHeight) / 2:
            // the top of the board when it is centred. With height 320, 7 rows and 30 px cells,
            // that is 55.
            int k1 = playArea.height - occupied.length * cardSprite.height >> 1;
            // Left edge of the centred board plus half a cell. With width 240, 7 columns and 30 px
            // cells: (240 − 210) / 2 + 15 = 30.
            int l1 = (playArea.width - occupied[0].length * cardSprite.width >> 1) + (cardSprite.width >> 1);
            int i3 = l1;
            for (int j3 = 0; j3 < occupied.length; j3++) {
                for (int l3 = 0; l3 < occupied[j3].length; l3++) {
                    if (occupied[j3][l3])
                        cardSprite.drawFrame(i3 - i, 4, k1 - j, 8, 0, 0);
                    i3 += cardSprite.width;
                }

                k1 += cardSprite.height;
                i3 = l1;
            }

        }
        // Special-cell marks: frame 1 for blocked cells, frame 0 for target cells. A cell flagged
        // as both gets only the blocked mark, because of the else.
        if (hasSpecialCells) {
            int k3 = playArea.height - occupied.length * cardSprite.height >> 1;
            int j4 = (playArea.width - occupied[0].length * cardSprite.width >> 1) + (cardSprite.width >> 1);
            int i4 = j4;
            for (int k4 = 0; k4 < blockedCells.length; k4++) {
                for (int l4 = 0; l4 < blockedCells[k4].length; l4++) {
                    if (blockedCells[k4][l4])
                        hintSprite.drawFrame(i4 - i, 4, k3 - j, 8, 1, 0);
                    else
                    if (targetCells[k4][l4])
                        hintSprite.drawFrame(i4 - i, 4, k3 - j, 8, 0, 0);
                    i4 += cardSprite.width;
                }

                k3 += cardSprite.height;
                i4 = j4;
            }

        }
        if (flag1) {
            // Peg rows start half a cell lower than the holes, so pegs are placed by their cell
            // centre.
            int j5 = (playArea.height - occupied.length * cardSprite.height >> 1) + (cardSprite.height >> 1);
            int k5 = (playArea.width - occupied[0].length * cardSprite.width >> 1) + (cardSprite.width >> 1);
            int l5 = k5;
            for (int i6 = 0; i6 < pegCells.length; i6++) {
                for (int k6 = 0; k6 < pegCells[i6].length; k6++) {
                    // The cursor cell gets a cursor sprite instead of its peg. That does not
                    // happen during the intro, a move or undo animation, or the start and result
                    // messages (states 1, 3, 6 and 7 to 10).
                    if (i6 == cursorRow && k6 == cursorCol && state != 1 && state != 3 && state != 6 && state != 7 && state != 8 && state != 9 && state != 10) {
                        if (!pegCells[i6][k6])
                            emptyPileSprite.drawAnimation(l5 - i, 4, j5 - j, 4, 0);
                        else
                        if (!canJumpUp && !canJumpDown && !canJumpLeft && !canJumpRight)
                            selectSprite.drawAnimation(l5 - i, 4, j5 - j, 4, 0);
                        else
                        if (jumpMode)
                            highlightSprite.drawAnimation(l5 - i, 4, j5 - j, 4, 0);
                        else
                            dimSprite.drawAnimation(l5 - i, 4, j5 - j, 4, 0);
                    } else
                    if (pegCells[i6][k6]) {
                        cardSprites[i6][k6].drawAnimation(l5 - i, 4, j5 - j, 4, 0);
                    }
                    l5 += cardSprite.width;
                }

                j5 += cardSprite.height;
                l5 = k5;
            }

            // Bonus cards are drawn over their pegs. A card is skipped when it is on the cursor
            // cell while a jump is running, or on the undo source cell, because those are drawn on
            // the moving peg below.
            if (cardIndexGrid != null) {
                int l6 = (playArea.height - occupied.length * cardSprite.height >> 1) + (cardSprite.height >> 1);
                int i7 = (playArea.width - occupied[0].length * cardSprite.width >> 1) + (cardSprite.width >> 1);
                int k7 = i7;
                for (int i8 = 0; i8 < cardIndexGrid.length; i8++) {
                    for (int j8 = 0; j8 < cardIndexGrid[i8].length; j8++) {
                        if (cardIndexGrid[i8][j8] >= 0 && (targetCol < 0 || targetCol >= 0 && (i8 != cursorRow || j8 != cursorCol)) && (altCol < 0 || altCol >= 0 && (i8 != altRow || j8 != altCol))) {
                            flyingCards[cardIndexGrid[i8][j8]].animate();
                            flyingCards[cardIndexGrid[i8][j8]].drawAnimation(i7 - i, 4, l6 - j, 4, 0);
                        }
                        i7 += cardSprite.width;
                    }

                    l6 += cardSprite.height;
                    i7 = k7;
                }

            }
            // Jump in progress: the captured peg plays its animation at the jumped cell, and the
            // jumping peg is drawn along moveTrail, each with its card if it carries one.
            if (state == 3) {
                int l7 = (playArea.height - occupied.length * cardSprite.height >> 1) + (cardSprite.height >> 1);
                int j9 = (playArea.width - occupied[0].length * cardSprite.width >> 1) + (cardSprite.width >> 1);
                cardSprites[midRow][midCol].drawAnimation(j9 - i + midCol * cardSprite.width, 4, l7 - j + midRow * cardSprite.height, 4, 0);
                if (cardIndexGrid != null && cardIndexGrid[midRow][midCol] >= 0) {
                    flyingCards[cardIndexGrid[midRow][midCol]].animate();
                    flyingCards[cardIndexGrid[midRow][midCol]].drawAnimation(j9 - i + midCol * cardSprite.width, 4, l7 - j + midRow * cardSprite.height, 4, 0);
                }
                cardSprites[cursorRow][cursorCol].drawAnimation((moveTrail.x >> 8) - i, 4, (moveTrail.y >> 8) - j, 4, 0);
                if (cardIndexGrid != null && cardIndexGrid[cursorRow][cursorCol] >= 0) {
                    movingCard.animate();
                    movingCard.drawAnimation((moveTrail.x >> 8) - i, 4, (moveTrail.y >> 8) - j, 4, 0);
                }
            }
            // Undo in progress: the restored peg animates back in at the jumped cell, and the
            // pulled-back peg travels along moveTrail from altRow/altCol.
            if (state == 6) {
                int i8 = (playArea.height - occupied.length * cardSprite.height >> 1) + (cardSprite.height >> 1);
                int k2 = (playArea.width - occupied[0].length * cardSprite.width >> 1) + (cardSprite.width >> 1);
                cardSprites[midRow][midCol].drawAnimation(k2 - i + midCol * cardSprite.width, 4, i8 - j + midRow * cardSprite.height, 4, 0);
                if (cardIndexGrid != null && cardIndexGrid[midRow][midCol] >= 0) {
                    flyingCards[cardIndexGrid[midRow][midCol]].animate();
                    flyingCards[cardIndexGrid[midRow][midCol]].drawAnimation(k2 - i + midCol * cardSprite.width, 4, i8 - j + midRow * cardSprite.height, 4, 0);
                }
                cardSprites[altRow][altCol].drawAnimation((moveTrail.x >> 8) - i, 4, (moveTrail.y >> 8) - j, 4, 0);
                if (cardIndexGrid != null && cardIndexGrid[altRow][altCol] >= 0) {
                    movingCard.animate();
                    movingCard.drawAnimation((moveTrail.x >> 8) - i, 4, (moveTrail.y >> 8) - j, 4, 0);
                }
            }
            // Capture effect and the floating points label of the last capture.
            moveAnim.draw();
            if (bonusPath != null)
                painter.drawString(Integer.toString(lastPoints), -1, bonusPath.x >> 8, (byte)4, bonusPath.y >> 8, (byte)4);
        }
        // Clock: elapsed ms are split into minutes and seconds. For 754000 ms that is 12 minutes
        // and 34 seconds. The seconds are drawn to the right of the header, and the minutes are
        // drawn right-aligned leftward from its left edge.
        if (timed && headerSlide != null) {
            int j1 = (int)(elapsedTime / 60000L);
            int j2s = (int)(elapsedTime / 1000L % 60L);
            int l2 = headerImage.getWidth() - DIGIT_OFFSETS[10];
            int k3 = (headerSlide.x >> 8) - (l2 >> 1);
            int l6 = headerSlide.y >> 8;
            painter.setClip(k3, 0, l2, playArea.height);
            painter.drawImage(headerImage, k3 - DIGIT_OFFSETS[10], (byte)1, l6, (byte)16);
            int l10 = k3 + l2;
            // drawNumber returns the digit width, so x moves right past the tens digit before the
            // units digit is drawn.
            l10 += drawNumber(painter, j2s / 10, l10, (byte)1, l6);
            drawNumber(painter, j2s % 10, l10, (byte)1, l6);
            // Minutes are laid out right to left: units first, then tens, each one moving x left
            // by its width.
            int i12 = (headerSlide.x >> 8) - (l2 >> 1) - 2;
            i12 -= drawNumber(painter, j1 % 10, i12, (byte)2, l6);
            drawNumber(painter, j1 / 10, i12, (byte)2, l6);
            painter.resetClip();
        }
        // The score is split into six decimal digits, least significant first. 4075 becomes [5, 7,
        // 0, 4, 0, 0], and only the low six digits of larger scores appear.
        if (scoringEnabled && headerSlide != null) {
            int ai[] = new int[6];
            int k1s = score;
            for (int i2s = 0; i2s < 6; i2s++) {
                ai[i2s] = k1s % 10;
                k1s /= 10;
            }

            int k3 = headerSlide.x >> 8;
            int l4 = headerSlide.y >> 8;
            // Starting x moves left by the widths of the top three digits, so the high half sits
            // left of the header centre and the low half right of it.
            int l5 = k3 - (DIGIT_OFFSETS[ai[3] + 1] - DIGIT_OFFSETS[ai[3]]);
            l5 -= DIGIT_OFFSETS[ai[4] + 1] - DIGIT_OFFSETS[ai[4]];
            l5 -= DIGIT_OFFSETS[ai[5] + 1] - DIGIT_OFFSETS[ai[5]];
            // Digits are drawn most significant first, each advancing x by its own width.
            for (int i9 = 5; i9 >= 0; i9--)
                l5 += drawNumber(painter, ai[i9], l5, (byte)1, l4);

            painter.resetClip();
        }
        // After the low-time warning, blinkState flips on every fourth canvas frame.
        if (blinkPhase) {
            if (playArea.frameCount % 4L == 0L)
                blinkState = !blinkState;
        }
        if (timerActive && timerSlide != null) {
            int l1 = timerSlide.x >> 8;
            int k2a = timerSlide.y >> 8;
            painter.drawImage(knobImage, l1, (byte)4, k2a, (byte)4);
            painter.drawImage(timerIconImage, l1, (byte)4, k2a - (knobImage.getHeight() >> 1) - timerIconImage.getHeight() + 8, (byte)8);
            // Filled height of the timer bar. The first division gives the fraction in 1/256
            // steps, and the rest scales it to pixels. With limit 60000, remaining 30000 and a 100
            // px bar: 30000 << 16 / (60000 << 8) = 128, then 128 × 25600 >> 16 = 50 px.
            int k3a = (int)((timeRemaining << 16) / (timerLimit << 8) * (timerBarImage.getHeight() << 8) >> 16);
            // Once the empty part of the knob reaches 112 px, the low-time prompt is shown once.
            // blinkPhase stops it from repeating, and it is held back during the bonus screen and
            // the end-of-level states.
            if (knobImage.getHeight() - k3a >= 112 && !blinkPhase && state != 25 && !isPromptState()) {
                blinkPhase = true;
                showEndPrompt(true);
            }
            if (!blinkState) {
                // The clip keeps only the bottom k3a pixels, so the bar drains from the top. It is
                // skipped while blinkState is set, which makes the bar flash.
                painter.setClip(l1 - (knobImage.getWidth() >> 1), (k2a - (knobImage.getHeight() >> 1)) + (knobImage.getHeight() - k3a), knobImage.getWidth(), k3a);
                painter.drawImage(timerBarImage, l1, (byte)4, k2a, (byte)4);
                painter.resetClip();
            }
            // clock hand: one turn every five seconds of remaining time
            int angle = ((int)timeRemaining % 5000 << 16) / 1280000;
            // The angle runs 0 to 255 over each 5000 ms, since 4999 << 16 / 1280000 is 255. The
            // hand pivots just above the knob, level with the icon.
            int handY = k2a - ((knobImage.getHeight() >> 1) + timerIconImage.getHeight() - 22);
            // Subtracting 64, a quarter of the 256-step turn, rotates the sweep so that it starts
            // a quarter turn back from the table's zero angle.
            int tipX = l1 + (2816 * TrigTable.cos(angle - 64) >> 16);
            int tipY = handY + (2816 * TrigTable.sin(angle - 64) >> 16);
            int fromX = Painter.anchorX(l1, 1, 0);
            int fromY = Painter.anchorY(handY, 2, 0);
            int toX = Painter.anchorX(tipX, 1, 0);
            int toY = Painter.anchorY(tipY, 2, 0);
            // The colour and stroke are saved and restored around the red line, so later drawing
            // keeps its old settings.
            int color = painter.graphics.getColor();
            int strokeStyle = painter.graphics.getStrokeStyle();
            painter.graphics.setColor(0xff0000);
            painter.graphics.setStrokeStyle(0);
            painter.graphics.drawLine(fromX, fromY, toX, toY);
            painter.graphics.setStrokeStyle(strokeStyle);
            painter.graphics.setColor(color);
        }
        // Countdown panel: the knob, the multiplier badge, the bar, and the badge animations when
        // the multiplier changes.
        if (countdownActive && countdownSlide != null) {
            int j2a = countdownSlide.x >> 8;
            int l3a = countdownSlide.y >> 8;
            painter.drawImage(knobImage, j2a, (byte)4, l3a, (byte)4);
            // Badge frame 0 when a multiplier above 1 is held, frame 1 otherwise. It is hidden
            // while a mark animation runs or the warn sprite is mid-sequence.
            if (markIndex < 0 && warnSprite.currentStep() == 0) {
                if (multiplier > 1)
                    countdownSprite.drawFrame(j2a, 4, (l3a - (knobImage.getHeight() >> 1) - countdownSprite.height) + 8, 8, 0, 0);
                else
                    countdownSprite.drawFrame(j2a, 4, (l3a - (knobImage.getHeight() >> 1) - countdownSprite.height) + 8, 8, 1, 0);
            }
            // Same scaling as the timer bar, at 1/256 precision. With max 25600, remaining 12800
            // and a 100 px bar: (12800 << 8) / 25600 = 128, then 128 × 25600 >> 16 = 50 px.
            int k5a = (int)((countdownRemaining << 8) / countdownMax * (countdownBarImage.getHeight() << 8) >> 16);
            painter.setClip(j2a - (knobImage.getWidth() >> 1), (l3a - (knobImage.getHeight() >> 1)) + (knobImage.getHeight() - k5a), knobImage.getWidth(), k5a);
            painter.drawImage(countdownBarImage, j2a, (byte)4, l3a, (byte)4);
            painter.resetClip();
            if (markIndex >= 0) {
                // After the countdown ran dry with a multiplier held, once the penalty sprite has
                // finished, the badge, penalty and warn sprites are restarted with new sequences.
                if (markReady && penaltySprite.state == 3 && penaltySprite.frame == -1) {
                    markSprites[markIndex].setAnimation(new byte[] {}, (byte)1, 1, 2);
                    penaltySprite.setAnimation(new byte[] {}, (byte)0, 1, 2);
                    warnSprite.setAnimation(new byte[] {
                        -1, -1, -1, -1, 0
                    }, (byte)0, 1, 2);
                }
                // The penalty sprite is drawn only while the warn sprite is mid-sequence and has
                // not finished its own animation.
                if (warnSprite.currentStep() != 0 && !penaltySprite.animate())
                    penaltySprite.drawAnimation(j2a, 4, l3a - (knobImage.getHeight() >> 1) - 5, 4, 0);
                warnSprite.animate();
                warnSprite.drawAnimation(j2a, 4, l3a - (knobImage.getHeight() >> 1) - 5, 4, 0);
            }
            selectAnim.draw();
            if (markIndex >= 0) {
                // The badge is dropped once its animation finishes, the penalty sprite is on frame
                // 1 and markReady is set.
                if (markSprites[markIndex].animate() && penaltySprite.frame == 1 && markReady)
                    markIndex = -1;
                if (markIndex >= 0)
                    markSprites[markIndex].drawAnimation(j2a, 4, l3a - (knobImage.getHeight() >> 1) - 4, 4, 0);
            }
        }
        // Scoreboard row, one marker per starting peg. It is drawn only once the goal message
        // exists.
        if (scoreboardActive && promptLines != null) {
            for (int k3a1 = 0; k3a1 < totalPegs; k3a1++) {
                // The first levelGoal markers use the letter sprite, so the pegs that count toward
                // the goal look different from the spare ones.
                Sprite lx = k3a1 < levelGoal ? scoreLetterSprite : scoreNumberSprite;
                // A marker for a removed peg that is still resting on the row is drawn once more,
                // then thrown off the screen.
                if (pegsRemoved > k3a1 && scoreSlides[k3a1].y == scoreboardY << 8) {
                    lx.drawTile(scoreSlides[k3a1].x >> 8, 1, scoreSlides[k3a1].y >> 8, 16, 0, 0);
                    // launch the marker so it drops off the bottom of the screen
                    MovingPoint movingpoint = scoreSlides[k3a1];
                    int fromX = scoreSlides[k3a1].x >> 8;
                    int fromY = scoreSlides[k3a1].y >> 8;
                    int toX = (scoreSlides[k3a1].x >> 8) - 20;
                    int toY = playArea.height + (lx.height << 1);
                    // State 3 with a negative accel sets a thrown arc. The target is 20 px left of
                    // the marker and below the bottom edge by twice the sprite height.
                    movingpoint.state = 3;
                    movingpoint.x = fromX << 8;
                    movingpoint.y = fromY << 8;
                    movingpoint.targetX = toX << 8;
                    movingpoint.targetY = toY << 8;
                    movingpoint.speedX = 0;
                    movingpoint.accel = -1280;
                    // (distance << 8) / 5120 equals distance / 20, so each axis covers its
                    // distance in 20 steps. A −20 px horizontal move (−5120 in 1/256 units) gives
                    // speedX −256.
                    if (movingpoint.speedX == 0)
                        movingpoint.speedX = (movingpoint.targetX - movingpoint.x << 8) / 5120;
                    movingpoint.speedY = (movingpoint.targetY - movingpoint.y << 8) / 5120;
                } else {
                    // Tile frame from how far the marker is below its row: 1 + dy / 3, clamped to
                    // 1..4. A marker 7 px below uses frame 3.
                    int l11a = 1 + ((scoreSlides[k3a1].y >> 8) - scoreboardY) / 3;
                    if (l11a > 4)
                        l11a = 4;
                    else
                    if (l11a < 1)
                        l11a = 1;
                    lx.drawTile(scoreSlides[k3a1].x >> 8, 1, scoreSlides[k3a1].y >> 8, 16, l11a, 0);
                }
                // A marker whose peg is no longer counted as removed, for example after an undo,
                // slides back once it reaches the off-screen point. It moves +20 px to undo the
                // −20 of the throw, and this does not happen in the end-of-level states.
                if (pegsRemoved <= k3a1 && scoreSlides[k3a1].y >> 8 == playArea.height + (lx.height << 1) && !isPromptState()) {
                    scoreSlides[k3a1].moveTo((scoreSlides[k3a1].x >> 8) + 20, scoreboardY, 20);
                    scoreSlides[k3a1].setMode((byte)2);
                }
            }

        }
        // Tutorial counter above the board: the number of steps left, followed by one text when
        // one step remains and another text for more.
        if (hasTutorial)
            if (tutorialStep == 1)
                painter.drawString((new StringBuffer()).append(Integer.toString(tutorialStep)).append(" ").append(solitaire.text.getText(0x20021)).toString(), -1, playArea.width >> 1, (byte)4, headerImage.getHeight() + 5, (byte)8);
            else
            if (tutorialStep > 0)
                painter.drawString((new StringBuffer()).append(Integer.toString(tutorialStep)).append(" ").append(solitaire.text.getText(0x20020)).toString(), -1, playArea.width >> 1, (byte)4, headerImage.getHeight() + 5, (byte)8);
        drawFlyingCards();
        // Pause and exit-prompt overlays end the frame, so no later overlay is drawn over them.
        if (state == 4) {
            painter.drawString(solitaire.text.getText(0x20001), -1, playArea.width >> 1, (byte)4, playArea.height >> 1, (byte)4);
            return;
        }
        if (state == 5) {
            painter.drawLines(solitaire.text.wrapText(0x20005, (byte)-1, 5, playArea.width - 5), -1, playArea.width >> 1, (byte)4, playArea.height >> 1, (byte)4, (byte)4);
            return;
        }
        // Start, result and low-time messages pass null to setPoints on both message boxes, then
        // stop.
        if (state == 7 || state == 8 || state == 9 || state == 10 || state == 29 || state == 30) {
            messageBoxA.setPoints((MovingPoint[]) null);
            messageBoxB.setPoints((MovingPoint[]) null);
            return;
        }
        // End-of-level states pass null to setPoints on the prompt box, and on the message boxes
        // in the states that use them.
        if (state == 12 || state == 13 || state == 14 || state == 15 || state == 26 || state == 27 || state == 31 || state == 32) {
            promptBox.setPoints((MovingPoint[]) null);
            if (state == 13 || state == 14 || state == 15 || state == 26 || state == 31) {
                messageBoxA.setPoints((MovingPoint[]) null);
                messageBoxB.setPoints((MovingPoint[]) null);
            }
            return;
        }
        // Bonus screen: rows for removed/goal pegs, animated peg bonus, time bonus and clear
        // bonus. Each row is one line height plus 10 px below the previous.
        if (state == 25) {
            promptBox.setPoints((MovingPoint[]) null);
            // The first row sits 20 px under the header and the prompt box.
            int l1a = headerImage.getHeight() + promptBox.getHeight() + 20;
            int l14a = l1a + painter.font.getLineHeight(-3);
            painter.drawString(solitaire.text.getText(0x2001a), -1, playArea.width >> 1, (byte)2, l14a, (byte)16);
            painter.drawString(Integer.toString(pegsRemoved), -3, (playArea.width >> 1) + 1, (byte)1, l14a, (byte)16);
            painter.drawString((new StringBuffer()).append("/").append(Integer.toString(levelGoal)).toString(), -4, (playArea.width >> 1) + 1 + painter.font.getStringWidth(-3, Integer.toString(pegsRemoved)), (byte)1, l14a, (byte)16);
            l14a += 10;
            l14a += painter.font.getLineHeight(-4);
            painter.drawString(solitaire.text.getText(0x2001d), -1, playArea.width >> 1, (byte)2, l14a, (byte)16);
            painter.drawString(Integer.toString(animatedScore), -4, (playArea.width >> 1) + 1, (byte)1, l14a, (byte)16);
            l14a += 10;
            l14a += painter.font.getLineHeight(-4);
            painter.drawString(solitaire.text.getText(0x2001b), -1, playArea.width >> 1, (byte)2, l14a, (byte)16);
            painter.drawString(Integer.toString(timeBonus), -4, (playArea.width >> 1) + 1, (byte)1, l14a, (byte)16);
            l14a += 10;
            l14a += painter.font.getLineHeight(-4);
            painter.drawString(solitaire.text.getText(0x2001c), -1, playArea.width >> 1, (byte)2, l14a, (byte)16);
            painter.drawString(Integer.toString(clearBonus), -4, (playArea.width >> 1) + 1, (byte)1, l14a, (byte)16);
            return;
        }
        // High-score screens: the title, the heading or hint lines, the five rows, and the name
        // caret during entry.
        if (state == 16 || state == 17 || state == 18 || state == 19 || state == 20 || state == 22) {
            promptBox.setPoints((MovingPoint[]) null);
            if (titleImage != null)
                painter.drawImage(titleImage, titleSlide.x >> 8, (byte)4, titleSlide.y >> 8, (byte)8);
            if (state != 18 && state != 22)
                if (state == 20) {
                    // On the table-only screen without a clock, the heading alternates between two
                    // fonts on alternate frames.
                    if (!timed && playArea.frameCount % 2L == 0L)
                        painter.drawLines(messageLines, -2, playArea.width >> 1, (byte)4, 20 + titleImage.getHeight(), (byte)8, (byte)4);
                    else
                        painter.drawLines(messageLines, -1, playArea.width >> 1, (byte)4, 20 + titleImage.getHeight(), (byte)8, (byte)4);
                } else {
                    painter.drawLines(messageLines, -1, playArea.width >> 1, (byte)4, 10 + promptBox.getHeight(), (byte)8, (byte)4);
                    painter.drawLines(hintLines, -2, playArea.width >> 1, (byte)4, 15 + promptBox.getHeight() + messageLines.length * painter.font.getLineHeight(-1), (byte)8, (byte)4);
                }
            // In clock mode the table holds times in ms, drawn as mm:ss. Lower is better; see
            // findHighScoreSlot.
            if (timed) {
                for (int i2 = 0; i2 < scoreRowSlides.length; i2++) {
                    // Stored ms to minutes and seconds: 125000 gives 2 minutes, 5 seconds, drawn
                    // as 02:05.
                    int j3a = highScoreValues[i2] / 60000;
                    int k2s = (highScoreValues[i2] / 1000) % 60;
                    // The new entry is drawn in font −2 (highlighted), except in state 18. In
                    // state 19 it blinks, showing the highlight only on odd frames.
                    if (i2 == selectedScoreRow && state != 19 && state != 18 || i2 == selectedScoreRow && state == 19 && playArea.frameCount % 2L != 0L) {
                        painter.drawString((new StringBuffer()).append(Integer.toString(i2 + 1)).append(".").toString(), -2, 10, (byte)1, scoreRowSlides[i2].y >> 8, (byte)8);
                        painter.drawString(highScoreNames[i2], -2, playArea.width >> 1, (byte)2, scoreRowSlides[i2].y >> 8, (byte)8);
                        painter.drawString((new StringBuffer()).append(Integer.toString(j3a / 10)).append(Integer.toString(j3a % 10)).append(":").append(Integer.toString(k2s / 10)).append(Integer.toString(k2s % 10)).toString(), -2, playArea.width - 10, (byte)2, scoreRowSlides[i2].y >> 8, (byte)8);
                    } else {
                        painter.drawString((new StringBuffer()).append(Integer.toString(i2 + 1)).append(".").toString(), -1, 10, (byte)1, scoreRowSlides[i2].y >> 8, (byte)8);
                        painter.drawString(highScoreNames[i2], -1, playArea.width >> 1, (byte)2, scoreRowSlides[i2].y >> 8, (byte)8);
                        painter.drawString((new StringBuffer()).append(Integer.toString(j3a / 10)).append(Integer.toString(j3a % 10)).append(":").append(Integer.toString(k2s / 10)).append(Integer.toString(k2s % 10)).toString(), -1, playArea.width - 10, (byte)2, scoreRowSlides[i2].y >> 8, (byte)8);
                    }
                }

            } else
            if (scoringEnabled) {
                for (int j2b = 0; j2b < scoreRowSlides.length; j2b++)
                    if (j2b == selectedScoreRow && state != 19 && state != 18 || j2b == selectedScoreRow && state == 19 && playArea.frameCount % 2L != 0L) {
                        painter.drawString((new StringBuffer()).append(Integer.toString(j2b + 1)).append(".").toString(), -2, 10, (byte)1, scoreRowSlides[j2b].y >> 8, (byte)8);
                        painter.drawString(highScoreNames[j2b], -2, playArea.width >> 1, (byte)2, scoreRowSlides[j2b].y >> 8, (byte)8);
                        painter.drawString(Integer.toString(highScoreValues[j2b]), -2, playArea.width - 10, (byte)2, scoreRowSlides[j2b].y >> 8, (byte)8);
                    } else {
                        painter.drawString((new StringBuffer()).append(Integer.toString(j2b + 1)).append(".").toString(), -1, 10, (byte)1, scoreRowSlides[j2b].y >> 8, (byte)8);
                        painter.drawString(highScoreNames[j2b], -1, playArea.width >> 1, (byte)2, scoreRowSlides[j2b].y >> 8, (byte)8);
                        painter.drawString(Integer.toString(highScoreValues[j2b]), -1, playArea.width - 10, (byte)2, scoreRowSlides[j2b].y >> 8, (byte)8);
                    }

            }
            // During name entry the caret is drawn above and below the letter at nameCharIndex.
            // The name is right-anchored at screen centre, so its left edge is the centre minus
            // the name width.
            if (state != 19 && state != 18 && nameCaretSprite != null) {
                int k2c = playArea.width >> 1;
                k2c -= painter.font.getStringWidth(-2, highScoreNames[selectedScoreRow]);
                k2c += painter.font.getStringWidth(-2, "") * nameCharIndex;
                nameCaretSprite.drawFrame(k2c, 1, (scoreRowSlides[selectedScoreRow].y >> 8) - 2, 16, 0, 0);
                nameCaretSprite.drawFrame(k2c, 1, (scoreRowSlides[selectedScoreRow].y >> 8) + painter.font.getLineHeight(-2), 8, 1, 0);
            }
            return;
        }
        // Prompt overlays. In peg-goal mode, state 23 draws the heading, then the goal count in
        // the larger font −3, then the first one or two wrapped lines under it.
        if (promptLines != null && (state == 23 || state == 24))
            if (state == 23 && scoreboardActive) {
                painter.drawString(promptLines[0], -1, playArea.width >> 1, (byte)4, (playArea.height >> 1) - (painter.font.getLineHeight(-3) >> 1) - 2, (byte)16);
                painter.drawString(promptLines[1], -3, playArea.width >> 1, (byte)4, playArea.height >> 1, (byte)4);
                painter.drawString(promptLines[2], -1, playArea.width >> 1, (byte)4, (playArea.height >> 1) + (painter.font.getLineHeight(-3) >> 1) + 4, (byte)8);
                // Lines past index 3 are not drawn in this layout.
                if (promptLines.length >= 4)
                    painter.drawString(promptLines[3], -1, playArea.width >> 1, (byte)4, (playArea.height >> 1) + (painter.font.getLineHeight(-3) >> 1) + 4 + painter.font.getLineHeight(-1), (byte)8);
            } else {
                painter.drawLines(promptLines, -1, playArea.width >> 1, (byte)4, playArea.height >> 1, (byte)4, (byte)4);
            }

    }

    /**
     * Draws the 30 falling slots of the end-of-level effect.
     */
    private void drawFlyingCards() {
        // A slot with no sprite index first draws the drop frame once, then runs its Animator. A
        // slot with an index draws frame 4 of that sprite where its path has reached.
        if (flyingActive)
            for (int k = 0; k < flyingPaths.length; k++)
                if (flyingIndex[k] < 0) {
                    if (!flyingStarted[k]) {
                        dropSprite.drawFrame(flyingPaths[k].x >> 8, 1, flyingPaths[k].y >> 8, 8, 0, 0);
                        flyingStarted[k] = true;
                    } else {
                        flyingAnims[k].draw();
                    }
                } else {
                    flyingSprites[flyingIndex[k]].drawFrame(flyingPaths[k].x >> 8, 1, flyingPaths[k].y >> 8, 8, 4, 0);
                }

    }

    /**
     * Draws decimal digit i from headerImage at x = j and returns its width, so callers can
     * advance x. byte0 == 2 anchors the digit by its right edge. The clip is left in place, so
     * callers must call resetClip afterwards.
     */
    private int drawNumber(Painter painter, int i, int j, byte byte0, int k) {
        // Out-of-range digits draw as 0.
        if (i < 0 || i >= DIGIT_OFFSETS.length)
            i = 0;
        int l = DIGIT_OFFSETS[i + 1] - DIGIT_OFFSETS[i];
        if (byte0 == 2)
            j -= l;
        // Clipping to one digit's span and shifting the whole strip left by that digit's offset
        // shows only that digit.
        painter.setClip(j, 0, l, playArea.height);
        painter.drawImage(headerImage, j - DIGIT_OFFSETS[i], (byte)1, k, (byte)16);
        return l;
    }

    /**
     * Advances one frame and returns whether every slide and animation has come to rest. The score
     * tick, clock, timer, card spawning and countdown run first, then the handler for the current
     * state, then the cursor sprites and the hand-off states.
     */
    public final boolean update(boolean flag, boolean flag1) {
        boolean flag4;
        // In the states that hand back to the menu or the bonus count-up, finished falling slots
        // are not relaunched.
        if (state == 14 || state == 15 || state == 25)
            flag4 = isSettled(false);
        else
            flag4 = isSettled(true);
        // The shown score moves 10 points per frame toward its target. Queued points of 35 arrive
        // as +10, +10, +10, +5 over four frames. A penalty drains only after the points queue is
        // empty, and the score stops at 0.
        if ((state == 2 || state == 25) && scoringEnabled) {
            if (pendingPoints > 10) {
                pendingPoints -= 10;
                score += 10;
            } else
            if (pendingPoints > 0) {
                score += pendingPoints;
                pendingPoints = 0;
            } else
            if (pendingPenalty > 10) {
                pendingPenalty -= 10;
                score -= 10;
            } else
            if (pendingPenalty > 0) {
                score -= pendingPenalty;
                pendingPenalty = 0;
            }
            if (score < 0)
                score = 0;
        }
        // The clock runs only during play and the jump and undo animations.
        if (state == 2 || state == 3 || state == 6) {
            long l = System.currentTimeMillis() - lastTickTime;
            // The countdown clock stops at 0; canContinue fails the level once it gets there.
            if (timerReversed) {
                elapsedTime -= l;
                if (elapsedTime < 0L)
                    elapsedTime = 0L;
            } else {
                elapsedTime += l;
            }
            lastTickTime = System.currentTimeMillis();
            // The timer runs on its own delta. Queued gain is fed at twice the frame time and
            // queued loss at four times it, and the normal drain pauses while either is pending.
            // With 50 ms frames, a 5000 ms gain takes 50 frames and a 5000 ms loss takes 25.
            if (timerActive) {
                long l2 = lastTickTime - timeSnapshot;
                timeSnapshot = lastTickTime;
                if (timeGain > 0L) {
                    long l8 = l2 << 1;
                    if (timeGain > l8) {
                        timeRemaining += l8;
                        timeGain -= l8;
                    } else {
                        timeRemaining += timeGain;
                        timeGain = 0L;
                    }
                    if (timeRemaining >= timerLimit) {
                        timeRemaining = timerLimit;
                        timeGain = 0L;
                    }
                } else
                if (timeLoss > 0L) {
                    long l9 = l2 << 2;
                    if (timeLoss > l9) {
                        timeRemaining -= l9;
                        timeLoss -= l9;
                    } else {
                        timeRemaining -= timeLoss;
                        timeLoss = 0L;
                    }
                    if (timeRemaining < 0L) {
                        timeRemaining = 0L;
                        timeLoss = 0L;
                    }
                } else {
                    timeRemaining -= l2;
                }
                // Time is up. In peg-goal mode a met goal still ends the level as passed;
                // otherwise the result prompt fails it. The prompt moves the state to 9, so this
                // runs once.
                if (timeRemaining <= 0L)
                    if (scoreboardActive) {
                        if (pegsRemoved >= levelGoal)
                            finishLevel(false);
                        else
                            showResultPrompt(true);
                    } else {
                        showResultPrompt(true);
                    }
                // Bonus-card spawning, only in play: l5 counts cards on the board and free counts
                // pegs without one.
                if (flyingCards != null && state == 2) {
                    int l5 = 0;
                    int free = 0;
                    for (int j6 = 0; j6 < cardIndexGrid.length; j6++) {
                        for (int i7 = 0; i7 < cardIndexGrid[j6].length; i7++)
                            if (cardIndexGrid[j6][i7] >= 0)
                                l5++;
                            else if (pegCells[j6][i7])
                                free++;

                    }

                    if (l5 < flyingCards.length && free > 0) {
                        // Spawn chance per frame: j7 is 32 with no cards, 0 with one and negative
                        // beyond that. i8 is 0..255, so a card appears on 33 of 256 values with
                        // none on the board, only on 0 with one card, and not at all with two or
                        // more.
                        int j7 = 32 - l5 * 32;
                        int i8;
                        if ((i8 = random.nextInt() % 256) < 0)
                            i8 = -i8;
                        if (i8 <= j7) {
                            // First unused card other than the one just captured, so that an undo
                            // can still put that one back.
                            byte byte0 = -1;
                            for (byte byte1 = 0; byte1 < cardUsed.length; byte1++)
                                if (!cardUsed[byte1] && byte1 != pickedCard) {
                                    byte0 = byte1;
                                    break;
                                }

                            if (byte0 >= 0) {
                                int j9 = -1;
                                int k9 = -1;
                                // pick a random peg cell that has no card yet
                                while (j9 < 0 && k9 < 0) {
                                    j9 = random.nextInt() % pegCells[0].length;
                                    k9 = random.nextInt() % pegCells.length;
                                    if (j9 < 0)
                                        j9 = -j9;
                                    if (k9 < 0)
                                        k9 = -k9;
                                    if (cardIndexGrid[k9][j9] < 0 && pegCells[k9][j9])
                                        continue;
                                    j9 = -1;
                                    k9 = -1;
                                }

                                // The chosen cell gets the card, which starts a looping animation
                                // and is marked as in use.
                                cardIndexGrid[k9][j9] = byte0;
                                flyingCards[byte0].setAnimation(new byte[] {}, (byte)0, -1, 2);
                                cardUsed[byte0] = true;
                            }
                        }
                    }
                }
            }
            // Countdown. Queued gain is fed 32 per frame up to the cap. A full bar raises the
            // multiplier; during play it drains 32 once per full second.
            if (countdownActive) {
                if (countdownGain > 0L) {
                    if (countdownGain > 32L) {
                        countdownRemaining += 32L;
                        countdownGain -= 32L;
                    } else {
                        countdownRemaining += countdownGain;
                        countdownGain = 0L;
                    }
                    if (countdownRemaining >= countdownMax) {
                        countdownGain = 0L;
                        countdownRemaining = countdownMax;
                    }
                } else
                if (countdownRemaining == countdownMax && markIndex < 2) {
                    // A full bar steps the multiplier 1→2→5→10 and drops the bar to a quarter.
                    // With max 1024 it falls to 256, so three more jumps refill it. The step
                    // happens while markIndex is below 2.
                    countdownRemaining = countdownMax >> 2;
                    selectAnim.attach(null, countdownSlide.x >> 8, (countdownSlide.y >> 8) - (knobImage.getHeight() >> 1) - 4, (byte)2);
                    pulseSprite.setAnimation(PICK_FRAMES, (byte)0, 1, 1);
                    selectAnim.addOverlay(pulseSprite, 25, false);
                    selectAnim.start();
                    if (soundOn)
                        playArea.getListener().playSound(0x10028);
                    // markIndex picks the badge that matches the new multiplier.
                    switch (multiplier) {
                    case 1:
                        multiplier = 2;
                        markIndex = 0;
                        break;

                    case 2:
                        multiplier = 5;
                        markIndex = 1;
                        break;

                    case 5:
                        multiplier = 10;
                        markIndex = 2;
                        break;

                    default:
                        break;
                    }
                    markSprites[markIndex].setAnimation(new byte[] {}, (byte)0, 1, 2);
                    warnSprite.setAnimation(new byte[] {
                        0, 1, 2, 3, 4, -1
                    }, (byte)0, 1, 2);
                    penaltySprite.setAnimation(new byte[] {
                        0, 1, 2, 3
                    }, (byte)0, -1, 2);
                    markReady = false;
                } else
                if (state == 2) {
                    // Drain: 32 units once per full second. A full 1024 bar empties in 32 seconds.
                    // Running dry resets the multiplier to 1 and flags the badge animation if one
                    // was held.
                    if (lastTickTime - lastAttemptTime >= 1000L) {
                        countdownRemaining -= 32L;
                        if (countdownRemaining < 0L) {
                            countdownRemaining = 0L;
                            if (multiplier > 1)
                                markReady = true;
                            multiplier = 1;
                        }
                        lastAttemptTime = lastTickTime;
                    }
                } else {
                    // While a move animates, the drain clock is held, so the drain resumes a full
                    // second after the move ends.
                    lastAttemptTime = lastTickTime;
                }
            }
        }
        switch (state) {
        // Intro reveal: while flag is set, each frame moves the cursor to the next peg in reading
        // order. Every peg up to the cursor animates, and flag4 stays false until all of them have
        // finished.
        case 1:
            // cursorRow starts at -1 from resetBoard, so the first frame moves it to row 0 before
            // the scan.
            if (flag) {
                if (scoreboardActive && promptLines != null || !scoreboardActive) {
                    if (cursorRow < 0)
                        cursorRow++;
                    // After the last peg, cursorRow passes the last row and the scan stops, so the
                    // animate loop then covers every row.
                    if (cursorRow < pegCells.length) {
                        do
                            if (++cursorCol >= pegCells[cursorRow].length) {
                                cursorCol = 0;
                                cursorRow++;
                            }
                        while (cursorRow < pegCells.length && !pegCells[cursorRow][cursorCol]);
                    }
                    for (int l5 = 0; l5 <= cursorRow && l5 < pegCells.length; l5++) {
                        for (int j6 = 0; j6 < pegCells[l5].length && (l5 != cursorRow || j6 <= cursorCol); j6++)
                            if (pegCells[l5][j6] && !cardSprites[l5][j6].animate())
                                flag4 = false;

                    }

                }
                // Reveal finished. In peg-goal mode the goal message comes first (state 23, which
                // returns to state 1). Once promptLines exists, the start message is shown.
                if (flag4) {
                    needsRedraw = false;
                    if (scoreboardActive && promptLines == null && flag1) {
                        showMessage(solitaire.text.getText(0x2000b), true);
                        String as[];
                        if (countdownActive || timerActive)
                            as = solitaire.text.wrapText(0x20017, (byte)-1, knobImage.getWidth() << 1, playArea.width - (knobImage.getWidth() << 1));
                        else
                            as = solitaire.text.wrapText(0x20017, (byte)-1, 5, playArea.width - 5);
                        // This replaces the lines showMessage just wrapped: heading, goal number,
                        // then the wrapped explanation, laid out by paint in state 23.
                        promptLines = new String[2 + as.length];
                        promptLines[0] = solitaire.text.getText(0x2000b);
                        promptLines[1] = Integer.toString(levelGoal);
                        for (int i6 = 0; i6 < as.length; i6++)
                            promptLines[i6 + 2] = as[i6];

                        stateDeadline = System.currentTimeMillis();
                    } else
                    if (flag1) {
                        // State 7 slides the start message in. After it clears, state 8 starts
                        // play.
                        showPrompt(true);
                    }
                }
            }
            break;

        // Play: the end check first, then a deferred pause, taps, direction keys, the selection
        // key, the pause key, and the undo or exit key.
        case 2:
            // canContinue moves to an end state itself, so nothing else runs once the level is
            // over.
            if (canContinue()) {
                if (pauseRequested)
                    pauseGame();
                // Tap scan over board cells by top edge: the same layout as the holes in paint.
                int j1 = playArea.height - occupied.length * cardSprite.height >> 1;
                int i2 = (playArea.width - occupied[0].length * cardSprite.width >> 1) + (cardSprite.width >> 1);
                int j = i2;
                scan:
                for (int k1 = 0; k1 < occupied.length; k1++) {
                    for (int i3 = 0; i3 < occupied[k1].length; i3++) {
                        if (occupied[k1][i3] && playArea.isRectPressed(j, 4, j1, 8, cardSprite.width, cardSprite.height)) {
                            // Tapping a peg selects it. Tapping a different peg while armed first
                            // disarms, then the second updateSelection arms the new peg if it has
                            // a jump. Tapping the armed peg again disarms it.
                            if (pegCells[k1][i3]) {
                                if ((cursorCol != i3 || cursorRow != k1) && jumpMode)
                                    updateSelection();
                                cursorCol = (short)i3;
                                cursorRow = (short)k1;
                                updateSelection();
                                break scan;
                            }
                            // While armed, tapping an empty cell exactly two away in a straight
                            // line jumps there. Any other empty cell just moves the cursor and
                            // disarms.
                            if (jumpMode) {
                                // cursorRow − k1 == −2 means the tapped cell is two rows below the
                                // cursor.
                                if (cursorCol == i3 && cursorRow - k1 == -2) {
                                    moveCard(0, 2);
                                    break scan;
                                }
                                if (cursorCol == i3 && cursorRow - k1 == 2) {
                                    moveCard(0, -2);
                                    break scan;
                                }
                                if (cursorCol - i3 == -2 && cursorRow == k1) {
                                    moveCard(2, 0);
                                    break scan;
                                }
                                if (cursorCol - i3 == 2 && cursorRow == k1) {
                                    moveCard(-2, 0);
                                    break scan;
                                }
                                cursorCol = (short)i3;
                                cursorRow = (short)k1;
                                updateSelection();
                                break scan;
                            }
                            if (jumpMode)
                                updateSelection();
                            cursorCol = (short)i3;
                            cursorRow = (short)k1;
                            break scan;
                        }
                        j += cardSprite.width;
                    }

                    j1 += cardSprite.height;
                    j = i2;
                }

                updateHints(cursorCol, cursorRow);
                // In a tutorial, keys act only while steps remain. Key 2 moves one row up, key 128
                // one row down, key 8 one column left and key 32 one column right. While armed,
                // the same keys jump two cells in that direction if updateHints allowed it.
                if (!hasTutorial || hasTutorial && tutorialStep > 0) {
                    if (playArea.isKeyPressed('\002', false)) {
                        if (!jumpMode)
                            moveSelection(0, -1);
                        else
                        if (canJumpUp)
                            moveCard(0, -2);
                    } else
                    if (playArea.isKeyPressed('\200', false)) {
                        if (!jumpMode)
                            moveSelection(0, 1);
                        else
                        if (canJumpDown)
                            moveCard(0, 2);
                    } else
                    if (playArea.isKeyPressed('\b', false)) {
                        if (!jumpMode)
                            moveSelection(-1, 0);
                        else
                        if (canJumpLeft)
                            moveCard(-2, 0);
                    } else
                    if (playArea.isKeyPressed(' ', false)) {
                        if (!jumpMode)
                            moveSelection(1, 0);
                        else
                        if (canJumpRight)
                            moveCard(2, 0);
                    }
                }
                // Key 16 arms or disarms the selected peg, and key 0x1000 pauses.
                if (playArea.isKeyPressed('\020', false))
                    updateSelection();
                else
                if (playArea.isKeyPressed('\u1000', false))
                    pauseGame();
                else
                if (playArea.isKeyPressed('\u2000', false)) {
                    // With autoRepeat off, the key opens the exit prompt instead. stateStartTime
                    // is recorded first so that a pause taken from that prompt can later rebase
                    // the clock.
                    if (autoRepeat) {
                        // undo the last jump
                        if (autoRepeat) {
                            altRow = -1;
                            altCol = -1;
                            targetRow = -1;
                            targetCol = -1;
                            // Rebuilds the last jump from the jumped cell. For direction 0 (row
                            // decreasing) with midRow 3, the peg landed on row 2 and started on
                            // row 4, so it is pulled from row 2 back to row 4.
                            switch (moveDirection) {
                            case 0:
                                altCol = midCol;
                                altRow = (byte)(midRow - 1);
                                targetCol = midCol;
                                targetRow = (byte)(midRow + 1);
                                break;

                            case 1:
                                altCol = midCol;
                                altRow = (byte)(midRow + 1);
                                targetCol = midCol;
                                targetRow = (byte)(midRow - 1);
                                break;

                            case 2:
                                altCol = (byte)(midCol - 1);
                                altRow = midRow;
                                targetCol = (byte)(midCol + 1);
                                targetRow = midRow;
                                break;

                            case 3:
                                altCol = (byte)(midCol + 1);
                                altRow = midRow;
                                targetCol = (byte)(midCol - 1);
                                targetRow = midRow;
                                break;

                            default:
                                break;
                            }
                            // With no jump to undo, moveDirection is -1 and every cell stays -1,
                            // so nothing happens.
                            if (altCol >= 0 && altRow >= 0 && targetCol >= 0 && targetRow >= 0) {
                                moveDirection = -1;
                                int l5 = (playArea.height - occupied.length * cardSprite.height >> 1) + (cardSprite.height >> 1);
                                int k6 = (playArea.width - occupied[0].length * cardSprite.width >> 1) + (cardSprite.width >> 1);
                                moveTrail = new MovingPoint(k6 + altCol * cardSprite.width, l5 + altRow * cardSprite.height, k6 + targetCol * cardSprite.width, l5 + targetRow * cardSprite.height, 10);
                                // The source is cleared and the captured peg restored now.
                                // completeMove sets the start cell when the peg arrives.
                                pegCells[altRow][altCol] = false;
                                pegCells[midRow][midCol] = true;
                                jumpMode = false;
                                updateHints(cursorCol, cursorRow);
                                // The leaving peg and the reappearing peg both animate, and state
                                // 6 waits for both of them plus the trail.
                                cardSprites[altRow][altCol].setAnimation(NO_MOVE_SCRIPT, (byte)0, 1, 2);
                                cardSprites[midRow][midCol].setAnimation(EMPTY_SCRIPT, (byte)0, 1, 1);
                                if (cardIndexGrid != null && cardIndexGrid[altRow][altCol] >= 0)
                                    movingCard.setAnimation(FLASH_FRAMES, (byte)0, 1, 2);
                                state = 6;
                            }
                        }
                    } else {
                        stateStartTime = System.currentTimeMillis();
                        showExitPrompt();
                    }
                }
            }
            break;

        // Jump animation: once the captured peg's animation ends, the capture is scored.
        // completeMove runs when the trail, the landing animation and the capture effect have all
        // finished.
        case 3:
            {
                boolean flag2 = false;
                if (cardSprites[midRow][midCol].animate()) {
                    // Capturing a peg with a card frees the card, remembers it for undo, and
                    // queues 5000 ms onto the timer.
                    if (cardIndexGrid != null && cardIndexGrid[midRow][midCol] >= 0) {
                        cardUsed[cardIndexGrid[midRow][midCol]] = false;
                        pickedCard = cardIndexGrid[midRow][midCol];
                        cardIndexGrid[midRow][midCol] = -1;
                        timeGain += 5000L;
                    }
                    // The capture scores 20 × multiplier; with multiplier 5 the label shows 100.
                    // It is queued only while no earlier label is still floating.
                    if (bonusPath == null && scoringEnabled) {
                        lastPoints = addPendingPoints(20, true);
                        int i5 = (playArea.height - occupied.length * cardSprite.height >> 1) + (cardSprite.height >> 1);
                        int j5 = (playArea.width - occupied[0].length * cardSprite.width >> 1) + (cardSprite.width >> 1);
                        bonusPath = new MovingPoint(j5 + midCol * cardSprite.width, i5 + midRow * cardSprite.height, j5 + midCol * cardSprite.width, (i5 + midRow * cardSprite.height) - 20, 20);
                    }
                    if (soundOn)
                        playArea.getListener().playSound(0x10027);
                    // isSettled skips moveAnim in state 3, so the capture effect only advances
                    // here, after the captured peg has finished.
                    if (moveAnim.update(false))
                        flag2 = true;
                }
                // Non-short-circuit & makes the trail and the landing sprite advance every frame,
                // whichever finishes first.
                if (moveTrail.step() & cardSprites[cursorRow][cursorCol].animate() & flag2)
                    completeMove();
                break;
            }

        // Paused: 0x1000 resumes play and 0x2000 opens the exit prompt.
        case 4:
            if (playArea.isKeyPressed('\u1000', false)) {
                resumeGame();
                break;
            }
            if (playArea.isKeyPressed('\u2000', false))
                showExitPrompt();
            break;

        // Exit prompt: 0x1000 confirms, 0x2000 returns to the pause screen through pauseGame.
        case 5:
            if (playArea.isKeyPressed('\u1000', false)) {
                if (scoringEnabled) {
                    // A score that ranks goes to name entry. findHighScoreSlot has already
                    // inserted the row at that point.
                    selectedScoreRow = findHighScoreSlot();
                    if (selectedScoreRow < 0) {
                        returnToMenu();
                        break;
                    }
                    startRound(true, false);
                    break;
                }
                returnToMenu();
                break;
            }
            if (playArea.isKeyPressed('\u2000', false))
                pauseGame();
            break;

        // Undo animation: finishes when the trail, the leaving peg and the restored peg have all
        // completed.
        case 6:
            if (moveTrail.step() & cardSprites[altRow][altCol].animate() & cardSprites[midRow][midCol].animate())
                completeMove();
            break;

        // Start message: the deadline is set 500 ms after it appears, so the slide-out starts no
        // sooner than 750 ms in and only after the slide-in ends.
        case 7:
            if (messageBoxA.update() && System.currentTimeMillis() - stateDeadline >= 250L)
                showPrompt(false);
            break;

        // After the start message leaves: the cursor goes to the middle cell, the view centres on
        // it, play resumes, and both clocks restart from now so the intro time is not counted.
        case 8:
            if (messageBoxA.update()) {
                cursorRow = (short)(pegCells.length >> 1);
                cursorCol = (short)(pegCells[cursorRow].length >> 1);
                updateHints(cursorCol, cursorRow);
                stateStartTime = System.currentTimeMillis();
                placeCursor();
                resumeGame();
                lastTickTime = System.currentTimeMillis();
                timeSnapshot = lastTickTime;
            }
            break;

        // Failure message: the sound plays once. The box leaves on a key, a tap, or 6 s after it
        // appeared, once both boxes have arrived.
        case 9:
            if (soundOn && !winSoundPlayed) {
                playArea.getListener().playSound(0x1002b);
                winSoundPlayed = true;
            }
            if (messageBoxA.update() & messageBoxB.update() && (playArea.isKeyPressed('\u1000', false) || playArea.isKeyPressed('\020', false) || System.currentTimeMillis() - stateDeadline >= 6000L || playArea.wasTapped())) {
                showResultPrompt(false);
                winSoundPlayed = false;
            }
            break;

        // After the failure message: peg-goal mode explains the outcome with one text when time
        // ran out and another otherwise (state 24). Other modes go straight back to the menu.
        case 10:
            if (messageBoxA.update() & messageBoxB.update() && System.currentTimeMillis() - stateDeadline >= 250L)
                if (scoreboardActive) {
                    if (timeRemaining <= 0L)
                        showMessage(solitaire.text.getText(0x20019), false);
                    else
                        showMessage(solitaire.text.getText(0x20018), false);
                } else {
                    returnToMenu();
                }
            break;

        // Level passed: once the top box is in place, the two pass messages slide in.
        case 12:
            if (promptBox.update())
                showLevelPrompt(true, true);
            break;

        case 13:
            if (soundOn && !winSoundPlayed) {
                playArea.getListener().playSound(0x1002a);
                winSoundPlayed = true;
            }
            if (messageBoxA.update() & messageBoxB.update() && (playArea.isKeyPressed('\u1000', false) || playArea.isKeyPressed('\020', false) || System.currentTimeMillis() - stateDeadline >= 6000L || playArea.wasTapped())) {
                // Only when the listener is not enabled does a table score get ranked here.
                // findHighScoreSlot inserts the entry before the slide-out chooses between name
                // entry and the plain table.
                if (!listener.isEnabled() && highScoreNames != null) {
                    selectedScoreRow = findHighScoreSlot();
                    if (selectedScoreRow >= 0)
                        showLevelPrompt(false, false);
                    else
                        showLevelPrompt(false, true);
                } else {
                    showLevelPrompt(false, true);
                }
                winSoundPlayed = false;
            }
            break;

        // Message slide-out ends and the screen is settled: state 14 shows the plain table and
        // state 15 starts name entry.
        case 14:
            if (promptBox.update() & messageBoxA.update() & messageBoxB.update() & flag4)
                startRound(true, true);
            break;

        case 15:
            if (promptBox.update() & messageBoxA.update() & messageBoxB.update() & flag4)
                startRound(true, false);
            break;

        // Table slide-in: the prompt box, all five rows and, on the plain table, the title must
        // all arrive. The plain table then waits for a key, a tap or 6 s; entry moves to state 17.
        case 16:
        case 20:
            if (!promptBox.update())
                flag4 = false;
            for (int k2 = 0; k2 < scoreRowSlides.length; k2++)
                if (!scoreRowSlides[k2].step())
                    flag4 = false;

            if (state == 20 && !titleSlide.step())
                flag4 = false;
            if (flag4)
                if (state == 20) {
                    if (playArea.isKeyPressed('\u1000', false) || playArea.isKeyPressed('\020', true) || System.currentTimeMillis() - stateDeadline >= 6000L || playArea.wasTapped())
                        startRound(false, true);
                } else {
                    state = 17;
                }
            break;

        // Name entry: three letters, each cycled through A..Z with wrap-around. Tap a letter or
        // use keys 8 and 32 to choose it, use key 2 or the upper arrow to go forward, and key 128
        // or the lower arrow to go back.
        case 17:
            {
                Painter painter = playArea.getPainter();
                int lineHeight = painter.font.getLineHeight(-2);
                int charWidth = painter.font.getStringWidth(-2, "");
                int j2b = (playArea.width >> 1) - painter.font.getStringWidth(-2, highScoreNames[selectedScoreRow]) + charWidth * nameCharIndex;
                // A tap on one of the three letter cells selects that letter directly.
                if (playArea.isRectPressed(j2b, 1, scoreRowSlides[selectedScoreRow].y >> 8, 8, charWidth, lineHeight))
                    nameCharIndex = 0;
                else
                if (playArea.isRectPressed(j2b + charWidth, 1, scoreRowSlides[selectedScoreRow].y >> 8, 8, charWidth, lineHeight))
                    nameCharIndex = 1;
                else
                if (playArea.isRectPressed(j2b + (charWidth << 1), 1, scoreRowSlides[selectedScoreRow].y >> 8, 8, charWidth, lineHeight))
                    nameCharIndex = 2;
                if (playArea.isKeyPressed('\002', false) || playArea.isRectPressed(j2b, 1, (scoreRowSlides[selectedScoreRow].y >> 8) - 2, 16, nameCaretSprite.width, nameCaretSprite.height)) {
                    StringBuffer stringbuffer = new StringBuffer(highScoreNames[selectedScoreRow]);
                    // Forward from Z wraps to A; backward from A wraps to Z.
                    if (highScoreNames[selectedScoreRow].charAt(nameCharIndex) == 'Z')
                        stringbuffer.setCharAt(nameCharIndex, 'A');
                    else
                        stringbuffer.setCharAt(nameCharIndex, (char)(highScoreNames[selectedScoreRow].charAt(nameCharIndex) + 1));
                    highScoreNames[selectedScoreRow] = stringbuffer.toString();
                } else
                if (playArea.isKeyPressed('\200', false) || playArea.isRectPressed(j2b, 1, (scoreRowSlides[selectedScoreRow].y >> 8) + lineHeight, 8, nameCaretSprite.width, nameCaretSprite.height)) {
                    StringBuffer stringbuffer1 = new StringBuffer(highScoreNames[selectedScoreRow]);
                    if (highScoreNames[selectedScoreRow].charAt(nameCharIndex) == 'A')
                        stringbuffer1.setCharAt(nameCharIndex, 'Z');
                    else
                        stringbuffer1.setCharAt(nameCharIndex, (char)(highScoreNames[selectedScoreRow].charAt(nameCharIndex) - 1));
                    highScoreNames[selectedScoreRow] = stringbuffer1.toString();
                } else
                if (playArea.isKeyPressed('\b', false)) {
                    // The letter index wraps: left from 0 goes to 2, right from 2 goes to 0.
                    nameCharIndex--;
                    if (nameCharIndex < 0)
                        nameCharIndex = 2;
                } else
                if (playArea.isKeyPressed(' ', false)) {
                    nameCharIndex++;
                    if (nameCharIndex > 2)
                        nameCharIndex = 0;
                } else
                if (playArea.isKeyPressed('\u1000', false) || playArea.isKeyPressed('\020', true)) {
                    // Confirming closes the gaps left for the caret: the entry row moves up by one
                    // caret height + 2, and each row below moves up by twice that + 4, matching
                    // the spacing startRound added.
                    scoreRowSlides[selectedScoreRow].moveTo(0, (scoreRowSlides[selectedScoreRow].y >> 8) - nameCaretSprite.height - 2, 20);
                    scoreRowSlides[selectedScoreRow].setMode((byte)2);
                    for (int k7 = selectedScoreRow + 1; k7 < scoreRowSlides.length; k7++) {
                        scoreRowSlides[k7].moveTo(0, (scoreRowSlides[k7].y >> 8) - (nameCaretSprite.height << 1) - 4, 20);
                        scoreRowSlides[k7].setMode((byte)2);
                    }

                    stateDeadline = System.currentTimeMillis();
                    playArea.clearEvent(0x1000);
                    state = 19;
                }
                break;
            }

        // Table slide-out: rows are checked last to first. Once everything has left, the screen
        // goes back to the menu.
        case 18:
        case 22:
            if (!promptBox.update())
                flag4 = false;
            for (int l2 = scoreRowSlides.length - 1; l2 >= 0; l2--)
                if (!scoreRowSlides[l2].step())
                    flag4 = false;

            if (state == 22 && !titleSlide.step())
                flag4 = false;
            if (flag4)
                returnToMenu();
            break;

        // After the name is confirmed, the table stays up until the rows settle and 6 s have
        // passed, then slides out.
        case 19:
            for (int l2c = 0; l2c < scoreRowSlides.length; l2c++)
                if (!scoreRowSlides[l2c].step()) {
                    flag4 = false;
                    break;
                }

            if (flag4 && System.currentTimeMillis() - stateDeadline >= 6000L)
                startRound(false, false);
            break;

        // Goal message dismissed: back to state 1. promptLines is now set, so the start message
        // follows.
        case 23:
            if (playArea.isKeyPressed('\u1000', false) || playArea.isKeyPressed('\020', false) || System.currentTimeMillis() - stateDeadline >= 6000L || playArea.wasTapped()) {
                state = 1;
                playArea.clearEvent(0x1000);
            }
            break;

        // Outcome explanation dismissed: the table is shown with or without name entry, depending
        // on whether the score ranks, or the screen returns to the menu when there is no table.
        case 24:
            if (playArea.isKeyPressed('\u1000', false) || playArea.isKeyPressed('\020', false) || System.currentTimeMillis() - stateDeadline >= 6000L || playArea.wasTapped())
                if (highScoreNames != null && highScoreValues != null) {
                    selectedScoreRow = findHighScoreSlot();
                    if (selectedScoreRow < 0)
                        startRound(true, true);
                    else
                        startRound(true, false);
                } else {
                    returnToMenu();
                }
            break;

        // Bonus count-up, one step per frame for each source still running. flag4 stays true only
        // when every source is used up and no points are queued.
        case 25:
            {
                flag4 = true;
                if (timerActive) {
                    // Each full second left on the timer pays 10 points; the final part pays 1
                    // point per 100 ms. 3450 ms pays 10, 10, 10, then 4, so timeBonus becomes 34.
                    if (timeRemaining >= 1000L) {
                        timeBonus += 10;
                        addPendingPoints(10, false);
                        timeRemaining -= 1000L;
                        flag4 = false;
                    } else
                    if (timeRemaining > 0L) {
                        timeBonus = (int)(timeBonus + timeRemaining / 100L);
                        addPendingPoints((int)(timeRemaining / 100L), false);
                        timeRemaining = 0L;
                        flag4 = false;
                    }
                }
                if (countdownActive) {
                    // Each 64 units left on the countdown pays 10. The final part pays units ×
                    // 2560 >> 16, so a remainder of 50 pays 1.
                    if (countdownRemaining >= 64L) {
                        clearBonus += 10;
                        addPendingPoints(10, false);
                        countdownRemaining -= 64L;
                        flag4 = false;
                    } else
                    if (countdownRemaining > 0L) {
                        clearBonus = (int)(clearBonus + (countdownRemaining * 2560L >> 16));
                        addPendingPoints((int)(countdownRemaining * 2560L >> 16), false);
                        countdownRemaining = 0L;
                        flag4 = false;
                    }
                }
                // 100 per peg removed beyond the goal, counted up in tens. Removing 2 more than
                // the goal gives 200 over 20 frames.
                int k3 = (pegsRemoved - levelGoal) * 100;
                if (k3 < 0)
                    k3 = 0;
                if (animatedScore < k3) {
                    animatedScore += 10;
                    addPendingPoints(10, false);
                    flag4 = false;
                }
                if (pendingPoints > 0)
                    flag4 = false;
                if (flag4) {
                    // The 6 s wait starts when the count-up first completes, because state 26 left
                    // the deadline at -1.
                    if (stateDeadline < 0L) {
                        playArea.postEvent(0x1000, 0x10004);
                        stateDeadline = System.currentTimeMillis();
                    }
                    if (!playArea.isKeyPressed('\u1000', false) && !playArea.isKeyPressed('\020', false) && System.currentTimeMillis() - stateDeadline < 6000L && !playArea.wasTapped())
                        break;
                    // All panels slide out, the board scrolls away and the top box shows. State 27
                    // then waits for the box before handing off.
                    updatePanels(false, true, false, true, true);
                    resetBoard(false);
                    promptBox.show(solitaire.text.getText(0x20009), false, playArea.width >> 1, (byte)4, headerImage.getHeight() + 5, (byte)8, 0, (byte)2, headerImage.getHeight() + 5, (byte)8, 10, 1, (byte)1, (byte)16);
                    playArea.clearEvent(0x1000);
                    flyingActive = false;
                    state = 27;
                    break;
                }
                // skip the bonus count-up
                if (!playArea.isKeyPressed('\020', false) && !playArea.wasTapped())
                    break;
                // Skipping pays the same totals at once. 3450 ms gives 3 × 10 + 4 = 34, and a
                // countdown of 150 gives 2 × 10 + (22 × 2560 >> 16 = 0) = 20, the same as stepping
                // would.
                if (timerActive) {
                    int j5 = (int)(timeRemaining / 1000L);
                    timeBonus += j5 * 10;
                    addPendingPoints(j5 * 10, false);
                    int j5b = (int)(timeRemaining % 1000L / 100L);
                    timeBonus += j5b;
                    addPendingPoints(j5b, false);
                    timeRemaining = 0L;
                }
                if (countdownActive) {
                    int k5 = (int)(countdownRemaining / 64L);
                    clearBonus += k5 * 10;
                    addPendingPoints(k5 * 10, false);
                    int k5b = (int)(countdownRemaining % 64L * 2560L >> 16);
                    clearBonus += k5b;
                    addPendingPoints(k5b, false);
                    countdownRemaining = 0L;
                }
                // The peg bonus and all queued points land in the score immediately.
                animatedScore = k3;
                score += pendingPoints;
                pendingPoints = 0;
                break;
            }

        // Pass messages gone: the bonus count-up starts with its wait not yet armed.
        case 26:
            if (messageBoxA.update() & messageBoxB.update()) {
                state = 25;
                stateDeadline = -1L;
            }
            break;

        // Low-time prompt: it starts to leave 750 ms after it was shown, once both boxes have
        // arrived.
        case 29:
            if (messageBoxA.update() & messageBoxB.update() && System.currentTimeMillis() - stateDeadline >= 250L)
                showEndPrompt(false);
            break;

        // When the prompt has left, play returns to the saved state, and the clock start moves
        // forward by the prompt's duration so the prompt time is not counted.
        case 30:
            if (messageBoxA.update() & messageBoxB.update()) {
                state = stateBeforePause;
                lastTickTime += System.currentTimeMillis() - stateStartTime;
                timeSnapshot = lastTickTime;
            }
            break;

        // Once the message boxes and top box settle, panels and board slide out and state 32 waits
        // to hand off.
        case 31:
            if (messageBoxA.update() & messageBoxB.update() & promptBox.update()) {
                updatePanels(false, true, true, true, true);
                resetBoard(false);
                promptBox.show(solitaire.text.getText(0x20009), false, playArea.width >> 1, (byte)4, headerImage.getHeight() + 5, (byte)8, 0, (byte)2, headerImage.getHeight() + 5, (byte)8, 10, 1, (byte)1, (byte)16);
                playArea.clearEvent(0x1000);
                flyingActive = false;
                state = 32;
            }
            break;

        default:
            break;
        }
        // Cursor sprites advance every frame in every state, so they stay in step with each other.
        highlightSprite.animate();
        dimSprite.animate();
        selectSprite.animate();
        emptyPileSprite.animate();
        // A moving view offset keeps the screen unsettled.
        if (!cursorPoint.step())
            flag4 = false;
        // Finishing: once everything has stopped, the listener is told and the level state is
        // reset, while sprites and images are kept.
        if (state == 11) {
            if (flag4 && listener != null) {
                listener.onFinished();
                releaseResources(false);
            }
        } else
        if (state != 27 && state != 32) {
            // Next level: the listener is told, the per-level scoring and warning state is
            // cleared, and the card grid is rebuilt empty at the current grid size.
            if (state == 28) {
                listener.onNextLevel();
                pendingPoints = 0;
                pendingPenalty = 0;
                multiplier = 1;
                lastPoints = 0;
                timeBonus = 0;
                clearBonus = 0;
                animatedScore = 0;
                blinkPhase = false;
                blinkState = false;
                promptBox.points = null;
                promptLines = null;
                cardIndexGrid = new byte[pegCells.length][pegCells[0].length];
                for (int i1 = 0; i1 < cardIndexGrid.length; i1++) {
                    for (int l1 = 0; l1 < cardIndexGrid[i1].length; l1++)
                        cardIndexGrid[i1][l1] = -1;

                }

                cardUsed = new boolean[4];
                cardUsed[0] = false;
                cardUsed[1] = false;
                cardUsed[2] = false;
                cardUsed[3] = false;
                pickedCard = -1;
            }
        } else
        if (promptBox.update() & flag4) {
            // Hand-off after the top box arrives: an enabled listener continues to the next level;
            // otherwise the screen finishes.
            if (listener != null && listener.isEnabled())
                state = 28;
            else
                state = 11;
        }
        return flag4;
    }

    /**
     * Turns on scoring with a starting score of i, which can carry a score over from an earlier
     * level. It loads the header art if needed and slides the header in.
     */
    public final void startGame(boolean flag, int i) {
        scoringEnabled = true;
        if (scoringEnabled) {
            score = i;
            pendingPoints = 0;
            multiplier = 1;
            lastPoints = 0;
            if (headerImage == null)
                headerImage = solitaire.resources.loadImage(14);
            updatePanels(true, false, true, false, false);
        }
    }

    /**
     * Turns on the draining timer with i seconds, so 90 gives 90000 ms, starting full. It loads
     * the art for the current levelType, creates the four cards and an empty card grid, and slides
     * the timer panel in.
     */
    public final void startTimed(boolean flag, int i) {
        timerActive = true;
        if (timerActive) {
            // The grid size comes from pegCells, so record 0 must come before record 6 in the
            // level data.
            timerLimit = i * 1000;
            timeRemaining = timerLimit;
            timeGain = 0L;
            timeSnapshot = 0L;
            blinkPhase = false;
            blinkState = false;
            loadBackground();
            if (timerBarImage == null)
                timerBarImage = solitaire.resources.loadImage(7);
            if (timerIconImage == null || needsRedraw)
                switch (levelType) {
                case 52:
                    timerIconImage = solitaire.resources.loadImage(8);
                    break;

                case 3:
                    timerIconImage = solitaire.resources.loadFrame(8, 21);
                    break;

                case 5:
                    timerIconImage = solitaire.resources.loadFrame(8, 19);
                    break;

                case 7:
                    timerIconImage = solitaire.resources.loadFrame(8, 20);
                    break;

                default:
                    break;
                }
            flyingCards = new Sprite[4];
            flyingCards[0] = new Sprite(playArea, 29);
            // Cards 1 to 3 are copies built from card 0.
            flyingCards[1] = new Sprite(flyingCards[0]);
            flyingCards[2] = new Sprite(flyingCards[0]);
            flyingCards[3] = new Sprite(flyingCards[0]);
            movingCard = new Sprite(playArea, 30);
            cardIndexGrid = new byte[pegCells.length][pegCells[0].length];
            for (int j = 0; j < cardIndexGrid.length; j++) {
                for (int k = 0; k < cardIndexGrid[j].length; k++)
                    cardIndexGrid[j][k] = -1;

            }

            cardUsed = new boolean[4];
            cardUsed[0] = false;
            cardUsed[1] = false;
            cardUsed[2] = false;
            cardUsed[3] = false;
            pickedCard = -1;
            updatePanels(true, true, false, false, false);
        }
    }

    /**
     * Loads the knob shared by the timer and countdown panels for levelType. The image is reloaded
     * when needsRedraw is set.
     */
    private void loadBackground() {
        if (knobImage == null || needsRedraw)
            switch (levelType) {
            case 52:
                knobImage = solitaire.resources.loadImage(6);
                break;

            case 3:
                knobImage = solitaire.resources.loadFrame(6, 18);
                break;

            case 5:
                knobImage = solitaire.resources.loadFrame(6, 16);
                break;

            case 7:
                knobImage = solitaire.resources.loadFrame(6, 17);
                break;

            default:
                break;
            }
    }

    /**
     * Turns on peg-goal mode. i is the number of pegs allowed to remain, so goal = starting pegs −
     * i. With 32 pegs and i = 1 the goal is 31. It counts pegCells, so record 5 must come before
     * record 4.
     */
    public final void startScoreboard(boolean flag, int i) {
        scoreboardActive = true;
        if (scoreboardActive) {
            totalPegs = 0;
            pegsRemoved = 0;
            for (int j = 0; j < pegCells.length; j++) {
                for (int k = 0; k < pegCells[j].length; k++)
                    if (pegCells[j][k])
                        totalPegs++;

            }

            levelGoal = totalPegs - i;
            // A goal of every peg is lowered to one fewer, so i = 0 also gives 31 with 32 pegs.
            if (levelGoal >= totalPegs)
                levelGoal = totalPegs - 1;
            if (scoreNumberSprite == null)
                scoreNumberSprite = new Sprite(playArea, 31);
            if (scoreLetterSprite == null)
                scoreLetterSprite = new Sprite(playArea, 31, 15);
            if (headerImage == null)
                headerImage = solitaire.resources.loadImage(14);
            updatePanels(true, false, false, false, true);
        }
    }

    /**
     * Takes copies of the names and values, so later edits here do not write into the caller's
     * arrays.
     */
    public final void setHighScores(String as[], int ai[]) {
        highScoreNames = new String[as.length];
        System.arraycopy(as, 0, highScoreNames, 0, as.length);
        highScoreValues = new int[ai.length];
        System.arraycopy(ai, 0, highScoreValues, 0, ai.length);
    }

    /**
     * Reads the level records. Each record is a tag byte followed by its payload. When flag is
     * false, the mode records are read past without switching their modes on, while layout and
     * undo records always apply.
     */
    private void loadLevel(byte abyte0[], boolean flag) {
        hasSpecialCells = false;
        moveDirection = -1;
        altCol = -1;
        altRow = -1;
        // k moves past each payload inside its case. An unknown tag consumes no payload, so the
        // following byte is read as the next tag.
        for (int k = 0; k < abyte0.length;) {
            switch (abyte0[k++]) {
            case 1:
                // Record 1: 4-byte clock start value. A positive start makes the clock count down
                // from it.
                int l = ByteReader.readInt(abyte0, k);
                k += 4;
                if (flag) {
                    timed = true;
                    if (timed) {
                        timerReversed = l > 0;
                        elapsedTime = l;
                        if (headerImage == null)
                            headerImage = solitaire.resources.loadImage(14);
                        updatePanels(true, false, true, false, false);
                    }
                }
                break;

            case 4:
                // Record 4: one unsigned byte, the pegs allowed to remain.
                int i1 = abyte0[k++] & 0xff;
                if (flag)
                    startScoreboard(true, i1);
                break;

            case 8:
                // Record 8: 4-byte starting score.
                int j1 = ByteReader.readInt(abyte0, k);
                k += 4;
                if (flag)
                    startGame(true, j1);
                break;

            case 7:
                // Record 7: one unsigned byte, the countdown size.
                int k1 = abyte0[k++] & 0xff;
                if (flag) {
                    countdownActive = true;
                    if (countdownActive) {
                        // The byte is scaled by 256. A size of 4 gives 1024, which four jumps of
                        // 256 fill.
                        countdownMax = k1 << 8;
                        countdownRemaining = 0L;
                        countdownGain = 0L;
                        lastAttemptTime = 0L;
                        markIndex = -1;
                        markReady = false;
                        loadBackground();
                        // The sprites are created once and rebased on later levels, so the art
                        // matches the current levelType.
                        if (countdownSprite == null) {
                            switch (levelType) {
                            case 52:
                                countdownSprite = new Sprite(playArea, 32);
                                penaltySprite = new Sprite(playArea, 37);
                                break;

                            case 3:
                                countdownSprite = new Sprite(playArea, 32, 21);
                                penaltySprite = new Sprite(playArea, 37, 21);
                                break;

                            case 5:
                                countdownSprite = new Sprite(playArea, 32, 19);
                                penaltySprite = new Sprite(playArea, 37, 19);
                                break;

                            case 7:
                                countdownSprite = new Sprite(playArea, 32, 20);
                                penaltySprite = new Sprite(playArea, 37, 20);
                                break;

                            default:
                                break;
                            }
                        } else {
                            switch (levelType) {
                            case 52:
                                countdownSprite.setBase(32, -1);
                                penaltySprite.setBase(37, -1);
                                break;

                            case 3:
                                countdownSprite.setBase(32, 21);
                                penaltySprite.setBase(37, 21);
                                break;

                            case 5:
                                countdownSprite.setBase(32, 19);
                                penaltySprite.setBase(37, 19);
                                break;

                            case 7:
                                countdownSprite.setBase(32, 20);
                                penaltySprite.setBase(37, 20);
                                break;

                            default:
                                break;
                            }
                        }
                        if (warnSprite == null)
                            warnSprite = new Sprite(playArea, 36);
                        warnSprite.reset();
                        if (markSprites == null) {
                            markSprites = new Sprite[3];
                            markSprites[0] = new Sprite(playArea, 33);
                            markSprites[1] = new Sprite(playArea, 34);
                            markSprites[2] = new Sprite(playArea, 35);
                        }
                        markIndex = -1;
                        updatePanels(true, false, false, true, false);
                    }
                }
                break;

            // Record 0: rows and columns as signed bytes. It allocates all five grids, so it must
            // come before record 5.
            case 0:
                byte byte0 = abyte0[k++];
                byte byte1 = abyte0[k++];
                occupied = new boolean[byte0][byte1];
                pegCells = new boolean[byte0][byte1];
                prevPegCells = new boolean[byte0][byte1];
                blockedCells = new boolean[byte0][byte1];
                targetCells = new boolean[byte0][byte1];
                break;

            // Record 5: one byte per cell in row order. 0 off the board, 1 empty hole, 2 peg, 3
            // peg on a blocked cell, 4 peg on a target, 5 empty blocked cell, 6 empty target.
            case 5:
                for (int l1 = 0; l1 < occupied.length; l1++) {
                    for (int k2 = 0; k2 < occupied[l1].length; k2++) {
                        switch (abyte0[k]) {
                        case 0:
                            occupied[l1][k2] = false;
                            pegCells[l1][k2] = false;
                            prevPegCells[l1][k2] = false;
                            blockedCells[l1][k2] = false;
                            targetCells[l1][k2] = false;
                            break;

                        case 1:
                            occupied[l1][k2] = true;
                            pegCells[l1][k2] = false;
                            prevPegCells[l1][k2] = false;
                            blockedCells[l1][k2] = false;
                            targetCells[l1][k2] = false;
                            break;

                        case 2:
                            occupied[l1][k2] = true;
                            pegCells[l1][k2] = true;
                            prevPegCells[l1][k2] = true;
                            blockedCells[l1][k2] = false;
                            targetCells[l1][k2] = false;
                            break;

                        case 3:
                            occupied[l1][k2] = true;
                            pegCells[l1][k2] = true;
                            prevPegCells[l1][k2] = true;
                            blockedCells[l1][k2] = true;
                            targetCells[l1][k2] = false;
                            break;

                        case 4:
                            occupied[l1][k2] = true;
                            pegCells[l1][k2] = true;
                            prevPegCells[l1][k2] = true;
                            blockedCells[l1][k2] = false;
                            targetCells[l1][k2] = true;
                            break;

                        case 5:
                            occupied[l1][k2] = true;
                            pegCells[l1][k2] = false;
                            prevPegCells[l1][k2] = false;
                            blockedCells[l1][k2] = true;
                            targetCells[l1][k2] = false;
                            break;

                        case 6:
                            occupied[l1][k2] = true;
                            pegCells[l1][k2] = false;
                            prevPegCells[l1][k2] = false;
                            blockedCells[l1][k2] = false;
                            targetCells[l1][k2] = true;
                            break;

                        // An unknown cell code leaves that cell as it was but still consumes its
                        // byte.
                        default:
                            break;
                        }
                        if (blockedCells[l1][k2] || targetCells[l1][k2])
                            hasSpecialCells = true;
                        k++;
                    }

                }

                break;

            // Record 6: timer length in seconds, one unsigned byte.
            case 6:
                int i2 = abyte0[k++] & 0xff;
                if (flag)
                    startTimed(true, i2);
                break;

            // Record 2: number of tutorial moves.
            case 2:
                int j2 = abyte0[k++] & 0xff;
                if (flag) {
                    hasTutorial = true;
                    if (hasTutorial)
                        tutorialStep = (byte)j2;
                }
                break;

            // Record 3: a value of 1 or more turns undo on.
            case 3:
                if (abyte0[k++] >= 1)
                    autoRepeat = true;
                else
                    autoRepeat = false;
                break;

            default:
                break;
            }
        }

    }

    /**
     * Loads level i in art set j. It rebases the grid and hole sprites, parses the records with
     * modules enabled by flag, then builds the per-cell sprites and the board. levelType is set
     * before parsing because the countdown record reads it.
     */
    public final void setLevel(int i, int j, boolean flag) {
        byte abyte0[] = solitaire.resources.loadLevelData(i);
        levelType = j;
        if (gridSprite == null)
            gridSprite = new Sprite(playArea, 15, levelType);
        else
            gridSprite.setBase(15, levelType);
        if (cardSprite == null)
            cardSprite = new Sprite(playArea, 16, levelType + 1);
        else
            cardSprite.setBase(16, levelType + 1);
        switch (levelType) {
        case 3:
            countdownBarImage = solitaire.resources.loadFrame(7, 23);
            break;

        case 5:
            countdownBarImage = solitaire.resources.loadFrame(7, 24);
            break;

        case 7:
            countdownBarImage = solitaire.resources.loadFrame(7, 25);
            break;

        case 52:
            countdownBarImage = solitaire.resources.loadFrame(7, 22);
            break;

        default:
            break;
        }
        // Parsing must run before the sprites below, because cardSprites is sized from occupied.
        loadLevel(abyte0, flag);
        highlightSprite = new Sprite(playArea, 19);
        dimSprite = new Sprite(playArea, 18);
        selectSprite = new Sprite(playArea, 20);
        dropSprite = new Sprite(playArea, 27);
        hintSprite = new Sprite(playArea, 28);
        cardSprites = new Sprite[occupied.length][occupied[0].length];
        // The template peg, empty-cell cursor, arrow and pulse each have a variant per art set.
        switch (levelType) {
        case 52:
            emptyPileSprite = new Sprite(playArea, 21);
            cardSprites[0][0] = new Sprite(playArea, 17);
            arrowSprite = new Sprite(playArea, 25);
            pulseSprite = new Sprite(playArea, 26);
            break;

        case 3:
            emptyPileSprite = new Sprite(playArea, 22);
            cardSprites[0][0] = new Sprite(playArea, 17, 9);
            arrowSprite = new Sprite(playArea, 25, 14);
            pulseSprite = new Sprite(playArea, 26, 14);
            break;

        case 5:
            emptyPileSprite = new Sprite(playArea, 23);
            cardSprites[0][0] = new Sprite(playArea, 17, 10);
            arrowSprite = new Sprite(playArea, 25, 13);
            pulseSprite = new Sprite(playArea, 26, 13);
            break;

        case 7:
            emptyPileSprite = new Sprite(playArea, 24);
            cardSprites[0][0] = new Sprite(playArea, 17, 11);
            arrowSprite = new Sprite(playArea, 25, 12);
            pulseSprite = new Sprite(playArea, 26, 12);
            break;

        default:
            break;
        }
        // The four cursor sprites loop the same sequence with the same settings.
        emptyPileSprite.setAnimation(LADDER_FRAMES, (byte)2, -1, 2);
        highlightSprite.setAnimation(LADDER_FRAMES, (byte)2, -1, 2);
        dimSprite.setAnimation(LADDER_FRAMES, (byte)2, -1, 2);
        selectSprite.setAnimation(LADDER_FRAMES, (byte)2, -1, 2);
        moveAnim = new Animator(playArea);
        selectAnim = new Animator(playArea);
        buildBoard(true);
    }

    /**
     * Re-parses a level with every module on. The cardSprites array from setLevel is reused, so
     * the level's grid must fit it. Peg sprites are only recreated when flag1 is set.
     */
    public final void loadLevelFromResource(int i, boolean flag, boolean flag1) {
        loadLevel(solitaire.resources.loadLevelData(i), true);
        buildBoard(flag1);
    }

    /**
     * Fills every cell except [0][0] with a copy of the template peg, resets the board into the
     * intro reveal, and resets the 30 falling slots. The seven falling sprites are created only
     * once.
     */
    private void buildBoard(boolean flag) {
        if (flag || cardSprites == null) {
            cardSprites[0][0].setAnimation(EMPTY_SCRIPT, (byte)0, 1, 1);
            for (int i = 0; i < cardSprites.length; i++) {
                // The test on i and j is true for every cell but [0][0], which stays the template.
                for (int j = 0; j < cardSprites[i].length; j++)
                    if (i != 0 && j != 0 || i > 0 || j > 0)
                        cardSprites[i][j] = new Sprite(cardSprites[0][0]);

            }

        }
        resetBoard(true);
        needsRedraw = true;
        // The falling set is the four peg art variants plus copies of the three cursor sprites.
        if (flyingSprites == null) {
            flyingSprites = new Sprite[7];
            flyingSprites[0] = new Sprite(playArea, 17);
            flyingSprites[0].setAnimation(new byte[] {}, (byte)0, 1, 1);
            flyingSprites[1] = new Sprite(playArea, 17, 9);
            flyingSprites[1].setAnimation(new byte[] {}, (byte)0, 1, 1);
            flyingSprites[2] = new Sprite(playArea, 17, 10);
            flyingSprites[2].setAnimation(new byte[] {}, (byte)0, 1, 1);
            flyingSprites[3] = new Sprite(playArea, 17, 11);
            flyingSprites[3].setAnimation(new byte[] {}, (byte)0, 1, 1);
            flyingSprites[4] = new Sprite(highlightSprite);
            flyingSprites[5] = new Sprite(dimSprite);
            flyingSprites[6] = new Sprite(selectSprite);
        }
        // All 30 slots start with no sprite and not yet started.
        flyingPaths = new MovingPoint[30];
        flyingIndex = new int[30];
        flyingAnims = new Animator[30];
        flyingTargetY = new int[30];
        flyingStarted = new boolean[30];
        for (int k = 0; k < flyingPaths.length; k++) {
            flyingPaths[k] = new MovingPoint(playArea.width, playArea.height);
            flyingIndex[k] = -1;
            flyingAnims[k] = new Animator(playArea);
            flyingTargetY[k] = 0;
            flyingStarted[k] = false;
        }

        flyingActive = false;
    }

    public final void setListener(GameListener gamelistener) {
        listener = gamelistener;
    }

    /**
     * true starts a fresh intro in state 1, with no cursor and the view centred. false scrolls the
     * view to y = −2 × margin, which shifts the board drawing down by that amount, as a
     * slide-away.
     */
    private void resetBoard(boolean flag) {
        if (flag) {
            cursorCol = -1;
            cursorRow = -1;
            cursorPoint = new MovingPoint();
            placeCursor();
            state = 1;
        } else {
            moveCursorTo(0, -(getBoardMargin() << 1), (byte)1);
        }
    }

    /**
     * Wraps s into promptLines and enters state 23 when flag is set, or state 24 otherwise. The
     * wrap leaves room for a knob width on each side when a side panel is showing, and 5 px
     * otherwise.
     */
    private void showMessage(String s, boolean flag) {
        if (countdownActive || timerActive)
            promptLines = solitaire.text.wrapText(s, (byte)-1, knobImage.getWidth() << 1, playArea.width - (knobImage.getWidth() << 1));
        else
            promptLines = solitaire.text.wrapText(s, (byte)-1, 5, playArea.width - 5);
        playArea.postEvent(0x1000, 0x10004);
        playArea.clearEvent(0x2000);
        if (flag)
            state = 23;
        else
            state = 24;
        // States 23 and 24 continue 6 s after this, unless dismissed first.
        stateDeadline = System.currentTimeMillis();
    }

    /**
     * true slides the start message in from the right edge to the centre (state 7). false slides
     * it out to the left (state 8).
     */
    private void showPrompt(boolean flag) {
        if (flag) {
            messageBoxA.show(solitaire.text.getText(0x20006), true, playArea.width, (byte)1, playArea.height >> 1, (byte)4, playArea.width >> 1, (byte)4, playArea.height >> 1, (byte)4, 10, 1, (byte)1, (byte)8);
            // 500 ms ahead, so with the 250 ms check in state 7 the message stays at least 750 ms.
            stateDeadline = System.currentTimeMillis() + 500L;
            playArea.clearEvent(0x1000);
            playArea.clearEvent(0x2000);
            state = 7;
        } else {
            messageBoxA.show(solitaire.text.getText(0x20006), false, playArea.width >> 1, (byte)4, playArea.height >> 1, (byte)4, 0, (byte)2, playArea.height >> 1, (byte)4, 10, 1, (byte)1, (byte)8);
            state = 8;
        }
    }

    /**
     * Low-time prompt. true brings both boxes in, A from the right and B from the left, and
     * remembers the state to return to and when the prompt began. false sends them back out (state
     * 30).
     */
    private void showEndPrompt(boolean flag) {
        if (flag) {
            messageBoxA.show(solitaire.text.getText(0x2001e), true, playArea.width, (byte)1, (playArea.height >> 1) - 2, (byte)16, playArea.width >> 1, (byte)4, (playArea.height >> 1) - 2, (byte)16, 10, 1, (byte)1, (byte)16);
            messageBoxB.show(solitaire.text.getText(0x2001f), true, 0, (byte)2, (playArea.height >> 1) + 2, (byte)8, playArea.width >> 1, (byte)4, (playArea.height >> 1) + 2, (byte)8, 10, 1, (byte)1, (byte)16);
            stateDeadline = System.currentTimeMillis() + 500L;
            stateStartTime = System.currentTimeMillis();
            stateBeforePause = state;
            state = 29;
        } else {
            messageBoxA.show(solitaire.text.getText(0x2001e), false, playArea.width >> 1, (byte)4, (playArea.height >> 1) - 2, (byte)16, 0, (byte)2, (playArea.height >> 1) - 2, (byte)16, 10, 1, (byte)1, (byte)16);
            messageBoxB.show(solitaire.text.getText(0x2001f), false, playArea.width >> 1, (byte)4, (playArea.height >> 1) + 2, (byte)8, playArea.width, (byte)1, (playArea.height >> 1) + 2, (byte)8, 10, 1, (byte)1, (byte)16);
            state = 30;
        }
    }

    /**
     * Pauses play or returns from the exit prompt to the pause screen (state 4). In other states
     * the request is kept in pauseRequested for state 2 to act on. Sound is stopped in every case.
     */
    public final void pauseGame() {
        if (state != 2 && state != 5) {
            pauseRequested = true;
        } else {
            // Only a pause from play records the start time. The exit prompt recorded it before it
            // opened.
            if (state == 2)
                stateStartTime = System.currentTimeMillis();
            playArea.postEvent(0x1000, 0x20004);
            playArea.postEvent(0x2000, 0x20003);
            state = 4;
            pauseRequested = false;
        }
        playArea.getListener().stopSound();
    }

    /**
     * Back to play. lastTickTime moves forward by the paused span, so a 3000 ms pause adds 3000
     * and the next clock delta leaves it out.
     */
    private void resumeGame() {
        lastTickTime += System.currentTimeMillis() - stateStartTime;
        timeSnapshot = lastTickTime;
        playArea.postEvent(0x1000, 0x20000);
        // The second event depends on whether undo is enabled.
        if (autoRepeat)
            playArea.postEvent(0x2000, 0x20002);
        else
            playArea.postEvent(0x2000, 0x20003);
        pauseRequested = false;
        state = 2;
    }

    /**
     * Exit prompt: state 5 waits for confirm or back.
     */
    private void showExitPrompt() {
        playArea.postEvent(0x1000, 0x10002);
        playArea.postEvent(0x2000, 0x10003);
        state = 5;
    }

    /**
     * Failure message: true slides both boxes in (state 9). false slides them out with a 750 ms
     * minimum (state 10).
     */
    private void showResultPrompt(boolean flag) {
        if (flag) {
            messageBoxA.show(solitaire.text.getText(0x20007), true, playArea.width, (byte)1, (playArea.height >> 1) - 2, (byte)16, playArea.width >> 1, (byte)4, (playArea.height >> 1) - 2, (byte)16, 10, 1, (byte)1, (byte)16);
            messageBoxB.show(solitaire.text.getText(0x20008), true, 0, (byte)2, (playArea.height >> 1) + 2, (byte)8, playArea.width >> 1, (byte)4, (playArea.height >> 1) + 2, (byte)8, 10, 1, (byte)1, (byte)16);
            stateDeadline = System.currentTimeMillis();
            stateStartTime = -1L;
            playArea.postEvent(0x1000, 0x10004);
            playArea.clearEvent(0x2000);
            state = 9;
        } else {
            messageBoxA.show(solitaire.text.getText(0x20007), false, playArea.width >> 1, (byte)4, (playArea.height >> 1) - 2, (byte)16, 0, (byte)2, (playArea.height >> 1) - 2, (byte)16, 10, 1, (byte)1, (byte)16);
            messageBoxB.show(solitaire.text.getText(0x20008), false, playArea.width >> 1, (byte)4, (playArea.height >> 1) + 2, (byte)8, playArea.width, (byte)1, (playArea.height >> 1) + 2, (byte)8, 10, 1, (byte)1, (byte)16);
            stateDeadline = System.currentTimeMillis() + 500L;
            playArea.clearEvent(0x1000);
            playArea.clearEvent(0x2000);
            state = 10;
        }
    }

    /**
     * High-score screens, chosen by the two flags. Both true shows the plain table (state 20).
     * Both false slides the entry table away (state 18). flag alone starts name entry (state 16).
     * flag1 alone slides the plain table away (state 22).
     */
    private void startRound(boolean flag, boolean flag1) {
        flyingActive = false;
        if (flag && flag1) {
            int i = (int)(elapsedTime / 60000L);
            int j = (int)(elapsedTime / 1000L % 60L);
            String s;
            // The heading carries the result: the time as mm:ss in clock mode, otherwise the
            // score.
            if (timed)
                s = solitaire.text.formatText(0x20014, '%', (new StringBuffer()).append(Integer.toString(i / 10)).append(Integer.toString(i % 10)).append(":").append(Integer.toString(j / 10)).append(Integer.toString(j % 10)).toString());
            else
                s = solitaire.text.formatText(0x20015, '%', Integer.toString(score));
            messageLines = solitaire.text.wrapText(s, (byte)-1, 5, playArea.width - 5);
            scoreRowSlides = new MovingPoint[5];
            titleImage = solitaire.resources.loadImage(0);
            // The title drops from above the screen to y = 10. Each row rises from one screen
            // height below its slot, with speeds 20, 22, 24, 26, 28 for rows 0 to 4.
            titleSlide = new MovingPoint(playArea.width >> 1, -titleImage.getHeight(), playArea.width >> 1, 10, 20);
            titleSlide.setMode((byte)2);
            int k = 30 + titleImage.getHeight() + messageLines.length * playArea.getPainter().font.getLineHeight(-1);
            for (int l = 0; l < scoreRowSlides.length; l++) {
                scoreRowSlides[l] = new MovingPoint(0, k + playArea.height, 0, k, 20 + (l << 1));
                scoreRowSlides[l].setMode((byte)2);
                k += 2;
                k += playArea.getPainter().font.getLineHeight(-1);
            }

            updatePanels(false, true, true, true, true);
            playArea.postEvent(0x1000, 0x10004);
            playArea.clearEvent(0x2000);
            state = 20;
            stateDeadline = System.currentTimeMillis();
            return;
        }
        if (!flag && flag1) {
            for (int i1 = 0; i1 < scoreRowSlides.length; i1++) {
                // Rows leave downward with speed 20 + (4 − i) × 16: 84 for row 0 down to 20 for
                // row 4.
                scoreRowSlides[i1].moveTo(0, playArea.height, 20 + (scoreRowSlides.length - i1 - 1 << 4));
                scoreRowSlides[i1].setMode((byte)1);
            }

            titleSlide = new MovingPoint(playArea.width >> 1, 10, playArea.width >> 1, -titleImage.getHeight(), 20);
            titleSlide.setMode((byte)2);
            playArea.clearEvent(0x1000);
            playArea.clearEvent(0x2000);
            state = 22;
            return;
        }
        if (flag && !flag1) {
            String s1;
            if (timed)
                s1 = solitaire.text.formatText(0x2000c, '%', solitaire.text.getText(0x2000f + selectedScoreRow));
            else
                s1 = solitaire.text.formatText(0x2000d, '%', solitaire.text.getText(0x2000f + selectedScoreRow));
            messageLines = solitaire.text.wrapText(s1, (byte)-1, 5, playArea.width - 5);
            hintLines = solitaire.text.wrapText(0x2000e, (byte)-2, 5, playArea.width - 5);
            nameCaretSprite = new Sprite(playArea, 10);
            scoreRowSlides = new MovingPoint[5];
            if (promptBox.points == null)
                promptBox.show(solitaire.text.getText(0x20009), true, playArea.width, (byte)1, 5, (byte)8, playArea.width >> 1, (byte)4, 5, (byte)8, 10, 1, (byte)1, (byte)16);
            // Rows start below the prompt box, heading and hint. The entry row gets caret height +
            // 2 of space above and below, which state 17 takes back on confirm.
            int j1 = 20 + promptBox.getHeight() + messageLines.length * playArea.getPainter().font.getLineHeight(-1) + hintLines.length * playArea.getPainter().font.getLineHeight(-2);
            for (int k1 = 0; k1 < scoreRowSlides.length; k1++) {
                // leave room for the name caret around the new entry
                if (k1 == selectedScoreRow) {
                    j1 += nameCaretSprite.height;
                    j1 += 2;
                }
                scoreRowSlides[k1] = new MovingPoint(0, j1 + playArea.height, 0, j1, 20 + (k1 << 1));
                scoreRowSlides[k1].setMode((byte)2);
                j1 += 2;
                j1 += playArea.getPainter().font.getLineHeight(-1);
                if (k1 == selectedScoreRow) {
                    j1 += nameCaretSprite.height;
                    j1 += 2;
                }
            }

            updatePanels(false, true, true, true, true);
            playArea.postEvent(0x1000, 0x10004);
            playArea.clearEvent(0x2000);
            state = 16;
            return;
        }
        // The top box moves up to y = −10 and the rows leave downward, as in the plain-table case.
        if (!flag && !flag1) {
            promptBox.show(solitaire.text.getText(0x20009), false, playArea.width >> 1, (byte)4, 5, (byte)8, playArea.width >> 1, (byte)4, -10, (byte)16, 10, 1, (byte)1, (byte)16);
            for (int l1 = 0; l1 < scoreRowSlides.length; l1++) {
                scoreRowSlides[l1].moveTo(0, playArea.height, 20 + (scoreRowSlides.length - l1 - 1 << 4));
                scoreRowSlides[l1].setMode((byte)1);
            }

            state = 18;
        }
    }

    /**
     * Pass messages. true slides both in (state 13). false slides them out and chooses what
     * follows: with an enabled listener, the bonus screen when scoring and not in a tutorial,
     * otherwise the hand-off; without one, the table (14 or 15) or the hand-off.
     */
    private void showLevelPrompt(boolean flag, boolean flag1) {
        if (flag) {
            messageBoxA.show(solitaire.text.getText(0x2000a), true, playArea.width, (byte)1, (playArea.height >> 1) - 2, (byte)16, playArea.width >> 1, (byte)4, (playArea.height >> 1) - 2, (byte)16, 10, 1, (byte)1, (byte)16);
            messageBoxB.show(solitaire.text.getText(0x2000b), true, 0, (byte)2, (playArea.height >> 1) + 2, (byte)8, playArea.width >> 1, (byte)4, (playArea.height >> 1) + 2, (byte)8, 10, 1, (byte)1, (byte)16);
            stateDeadline = System.currentTimeMillis();
            playArea.postEvent(0x1000, 0x10004);
            playArea.clearEvent(0x2000);
            state = 13;
        } else {
            int i = headerImage.getHeight();
            messageBoxA.show(solitaire.text.getText(0x2000a), false, playArea.width >> 1, (byte)4, (playArea.height >> 1) - 2, (byte)16, 0, (byte)2, (playArea.height >> 1) - 2, (byte)16, 10, 1, (byte)1, (byte)16);
            messageBoxB.show(solitaire.text.getText(0x2000b), false, playArea.width >> 1, (byte)4, (playArea.height >> 1) + 2, (byte)8, playArea.width, (byte)1, (playArea.height >> 1) + 2, (byte)8, 10, 1, (byte)1, (byte)16);
            // A tutorial always skips the bonus screen and is switched off here.
            if (listener != null && listener.isEnabled()) {
                if (!hasTutorial) {
                    if (scoringEnabled)
                        state = 26;
                    else
                        state = 31;
                } else {
                    hasTutorial = false;
                    tutorialStep = -1;
                    state = 31;
                }
            } else
            if (highScoreNames != null) {
                // flag1 also slides the top box out to the left; otherwise it moves up to y = 5 to
                // head the table.
                if (flag1) {
                    promptBox.show(solitaire.text.getText(0x20009), false, playArea.width >> 1, (byte)4, i + 5, (byte)8, 0, (byte)2, i + 5, (byte)8, 10, 1, (byte)1, (byte)16);
                    updatePanels(false, true, true, true, true);
                    state = 14;
                } else {
                    promptBox.show(solitaire.text.getText(0x20009), false, playArea.width >> 1, (byte)4, i + 5, (byte)8, playArea.width >> 1, (byte)4, 5, (byte)8, 10, 1, (byte)1, (byte)16);
                    updatePanels(false, true, true, true, true);
                    state = 15;
                }
            } else {
                hasTutorial = false;
                tutorialStep = -1;
                state = 31;
            }
            playArea.clearEvent(0x1000);
            playArea.clearEvent(0x2000);
        }
    }

    /**
     * Slides panels in when flag is set, or out otherwise. The other flags choose timer, header,
     * countdown and scoreboard. Slide-out only moves panels that are resting at their in position.
     */
    private void updatePanels(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        if (flag) {
            if (timerActive && flag1) {
                timerSlide = new MovingPoint(-timerIconImage.getWidth(), playArea.height >> 1, 15, playArea.height >> 1, 20);
                timerSlide.setMode((byte)2);
            }
            // The header is rebuilt only when it is not already at rest at y = header height + 1,
            // so a second slide-in does not restart it.
            if ((timed || scoringEnabled) && flag2 && (headerSlide == null || headerSlide.y >> 8 != headerImage.getHeight() + 1)) {
                headerSlide = new MovingPoint(playArea.width >> 1, -headerImage.getHeight(), playArea.width >> 1, headerImage.getHeight() + 1, 20);
                headerSlide.setMode((byte)2);
            }
            if (countdownActive && flag3) {
                countdownSlide = new MovingPoint(playArea.width + countdownSprite.width, playArea.height >> 1, playArea.width - 15, playArea.height >> 1, 20);
                countdownSlide.setMode((byte)2);
            }
            if (scoreboardActive && flag4) {
                // Markers are centred with a pitch of half the sprite width minus 2. With width
                // 240, 32 pegs and 16 px sprites: 32 × 6 + 2 = 194, so the first marker is at x =
                // 23.
                int i = playArea.width - (totalPegs * ((scoreNumberSprite.width >> 1) - 2) + 2) >> 1;
                // The row sits halfway between the bottom of the screen and the board margin.
                scoreboardY = playArea.height - (playArea.height - getBoardMargin() >> 1);
                scoreSlides = new MovingPoint[totalPegs];
                for (int j = 0; j < totalPegs; j++) {
                    // Each marker starts off the right edge and slides in, with speed 20 + its
                    // index.
                    scoreSlides[j] = new MovingPoint(i + playArea.width + (scoreNumberSprite.width >> 1) * (j + 1), scoreboardY, i, scoreboardY, j + 20);
                    scoreSlides[j].setMode((byte)2);
                    i += scoreNumberSprite.width >> 1;
                    i -= 2;
                }

            }
        } else {
            if (timerActive && flag1 && timerSlide.x >> 8 == 15) {
                timerSlide = new MovingPoint(15, playArea.height >> 1, -timerIconImage.getWidth(), playArea.height >> 1, 20);
                timerSlide.setMode((byte)1);
            }
            if ((timed || scoringEnabled) && flag2 && (headerSlide == null || headerSlide.y >> 8 == headerImage.getHeight() + 1)) {
                headerSlide = new MovingPoint(playArea.width >> 1, headerImage.getHeight() + 1, playArea.width >> 1, -headerImage.getHeight(), 20);
                headerSlide.setMode((byte)1);
            }
            if (countdownActive && flag3 && countdownSlide.x >> 8 == playArea.width - 15) {
                countdownSlide = new MovingPoint(playArea.width - 15, playArea.height >> 1, playArea.width + countdownSprite.width, playArea.height >> 1, 20);
                countdownSlide.setMode((byte)1);
            }
            // Only markers still resting on the row slide away; thrown ones are left alone.
            if (scoreboardActive && flag4) {
                for (int k = 0; k < totalPegs; k++)
                    if (scoreSlides[k].y >> 8 == scoreboardY) {
                        scoreSlides[k].moveTo(scoreSlides[k].x >> 8, playArea.height + (scoreNumberSprite.height << 1), 20);
                        scoreSlides[k].setMode((byte)1);
                    }

            }
        }
    }

    /**
     * Ends the level as passed: the top box slides in and state 12 follows. flag (last peg on the
     * centre cell) also starts the falling effect.
     */
    private void finishLevel(boolean flag) {
        promptBox.show(solitaire.text.getText(0x20009), true, playArea.width, (byte)1, headerImage.getHeight() + 5, (byte)8, playArea.width >> 1, (byte)4, headerImage.getHeight() + 5, (byte)8, 10, 1, (byte)1, (byte)16);
        stateStartTime = -1L;
        playArea.clearEvent(0x1000);
        playArea.clearEvent(0x2000);
        // Arming the arrow and pulse first means the first isSettled call can launch slots with
        // them.
        if (flag) {
            pulseSprite.setAnimation(PICK_FRAMES, (byte)0, 1, 1);
            arrowSprite.setAnimation(CURSOR_FRAMES, (byte)0, 1, 1);
            isSettled(true);
        }
        flyingActive = flag;
        state = 12;
    }

    /**
     * Steps the panels, effects, scoreboard and falling slots, and returns true only when none is
     * still moving. Outside the listed states it returns false. flag allows finished falling slots
     * to be relaunched.
     */
    private boolean isSettled(boolean flag) {
        boolean flag1 = true;
        if (state == 2 || state == 3 || state == 6 || state == 23 || state == 24 || state == 1 || state == 11 || state == 12 || state == 13 || state == 14 || state == 15 || state == 16 || state == 17 || state == 18 || state == 19 || state == 20 || state == 22 || state == 27 || state == 25 || state == 26 || state == 9 || state == 10 || state == 32) {
            if (headerSlide != null && !headerSlide.step())
                flag1 = false;
            if (timerSlide != null && !timerSlide.step())
                flag1 = false;
            if (countdownSlide != null && !countdownSlide.step())
                flag1 = false;
            // In state 3 the capture effect is stepped by update's case 3 instead.
            if (state != 3)
                moveAnim.update(false);
            selectAnim.update(false);
            // Markers are stepped only once the goal message exists and not while it is shown.
            if (scoreboardActive && promptLines != null && state != 23 && scoreSlides != null) {
                for (int i = 0; i < totalPegs; i++)
                    if (!scoreSlides[i].step())
                        flag1 = false;

            }
            if (bonusPath != null && bonusPath.step())
                bonusPath = null;
        } else {
            flag1 = false;
        }
        // Each slot alternates between falling and running its Animator; finishing either phase
        // moves it to the other.
        if (flyingActive) {
            // only one finished slot is relaunched per call
            boolean flag2 = false;
            for (int j = 0; j < flyingPaths.length; j++) {
                if (flyingIndex[j] < 0) {
                    if (flyingStarted[j] & flyingAnims[j].update(true)) {
                        // The first finished slot met in a pass is relaunched and the next one is
                        // skipped, alternating along the pass.
                        if (!flag2) {
                            flag2 = true;
                            if (flag) {
                                // Random sprite 0..6, column x in 0..width−1, speed 1..20, and a
                                // target y in 0..height−1 where it stops to play the arrow and
                                // pulse.
                                flyingIndex[j] = random.nextInt() % flyingSprites.length;
                                if (flyingIndex[j] < 0)
                                    flyingIndex[j] = -flyingIndex[j];
                                int k;
                                if ((k = random.nextInt() % playArea.width) < 0)
                                    k = -k;
                                int l;
                                if ((l = random.nextInt() % 20) < 0)
                                    l = -l;
                                l++;
                                flyingTargetY[j] = random.nextInt() % playArea.height;
                                if (flyingTargetY[j] < 0)
                                    flyingTargetY[j] = -flyingTargetY[j];
                                flyingPaths[j].setPath(k, -flyingSprites[flyingIndex[j]].height, k, playArea.height, l);
                                flyingAnims[j].attach(arrowSprite, k + (flyingSprites[flyingIndex[j]].width >> 1), flyingTargetY[j] + (flyingSprites[flyingIndex[j]].height >> 1), (byte)0);
                                flyingAnims[j].addOverlay(pulseSprite, 5, true);
                                flyingStarted[j] = false;
                            }
                        } else {
                            flag2 = false;
                        }
                    } else {
                        flag1 = false;
                    }
                } else
                if (flyingPaths[j].step() | flyingPaths[j].y >> 8 >= flyingTargetY[j]) {
                    // A slot stops falling when its path ends or when it reaches its target y; |
                    // makes the path step either way.
                    flyingIndex[j] = -1;
                    flyingAnims[j].start();
                } else {
                    flag1 = false;
                }
            }

        }
        return flag1;
    }

    /**
     * Slides everything out, scrolls the board away and enters state 11, where update tells the
     * listener once it has settled.
     */
    private void returnToMenu() {
        updatePanels(false, true, true, true, true);
        resetBoard(false);
        playArea.clearEvent(0x1000);
        playArea.clearEvent(0x2000);
        state = 11;
    }

    /**
     * Moves the cursor one step, row first and then column. It clamps at the grid edges and steps
     * back when the new cell is not on the board. Moving up from row 0 stays on row 0.
     */
    private void moveSelection(int i, int j) {
        cursorRow += j;
        if (cursorRow < 0)
            cursorRow = 0;
        else
        if (cursorRow >= pegCells.length)
            cursorRow = (short)(pegCells.length - 1);
        else
        if (!occupied[cursorRow][cursorCol])
            cursorRow -= j;
        cursorCol += i;
        if (cursorCol < 0)
            cursorCol = 0;
        else
        if (cursorCol >= pegCells[cursorRow].length)
            cursorCol = (short)(pegCells[cursorRow].length - 1);
        else
        if (!occupied[cursorRow][cursorCol])
            cursorCol -= i;
        updateHints(cursorCol, cursorRow);
    }

    /**
     * Sets each direction flag when the neighbour in that direction holds a peg and the cell two
     * away is on the board and empty. Each test checks its bounds before indexing, so edge cells
     * never read outside the grid.
     */
    private void updateHints(int i, int j) {
        canJumpUp = false;
        canJumpDown = false;
        canJumpLeft = false;
        canJumpRight = false;
        if (j >= 2 && !pegCells[j - 2][i] && pegCells[j - 1][i] && occupied[j - 2][i])
            canJumpUp = true;
        if (j <= pegCells.length - 3 && !pegCells[j + 2][i] && pegCells[j + 1][i] && occupied[j + 2][i])
            canJumpDown = true;
        if (i >= 2 && !pegCells[j][i - 2] && pegCells[j][i - 1] && occupied[j][i - 2])
            canJumpLeft = true;
        if (i <= pegCells[j].length - 3 && !pegCells[j][i + 2] && pegCells[j][i + 1] && occupied[j][i + 2])
            canJumpRight = true;
    }

    /**
     * Toggles arming: it arms only if currently disarmed and a jump exists, and disarms otherwise.
     * A cursor on an empty cell is never left armed.
     */
    private void updateSelection() {
        updateHints(cursorCol, cursorRow);
        if (!jumpMode && (canJumpUp || canJumpDown || canJumpLeft || canJumpRight))
            jumpMode = true;
        else
            jumpMode = false;
        if (jumpMode && !pegCells[cursorRow][cursorCol])
            jumpMode = false;
    }

    /**
     * Starts a jump by (i, j), which is ±2 on one axis. It records the direction and the landing
     * and jumped cells, snapshots pegCells, removes both moving and captured pegs, starts the
     * capture effect and queues 256 onto the countdown.
     */
    private void moveCard(int i, int j) {
        state = 3;
        if (i < 0)
            moveDirection = 2;
        else
        if (i > 0)
            moveDirection = 3;
        else
        if (j < 0)
            moveDirection = 0;
        else
        if (j > 0)
            moveDirection = 1;
        // From column 3, row 5 with (0, −2): the landing cell is row 3 and the jumped cell is row
        // 4, since −2 >> 1 is −1.
        targetCol = (short)(cursorCol + i);
        targetRow = (short)(cursorRow + j);
        int k = (playArea.height - occupied.length * cardSprite.height >> 1) + (cardSprite.height >> 1);
        int l = (playArea.width - occupied[0].length * cardSprite.width >> 1) + (cardSprite.width >> 1);
        moveTrail = new MovingPoint(l + cursorCol * cardSprite.width, k + cursorRow * cardSprite.height, l + targetCol * cardSprite.width, k + targetRow * cardSprite.height, 10);
        midCol = (short)(cursorCol + (i >> 1));
        midRow = (short)(cursorRow + (j >> 1));
        for (int i1 = 0; i1 < pegCells.length; i1++)
            System.arraycopy(pegCells[i1], 0, prevPegCells[i1], 0, pegCells[i1].length);

        // Both pegs are cleared now. completeMove sets the landing cell once the peg arrives.
        pegCells[cursorRow][cursorCol] = false;
        pegCells[midRow][midCol] = false;
        // The cursor cell is now empty, so this disarms the selection.
        updateSelection();
        cardSprites[cursorRow][cursorCol].setAnimation(NO_MOVE_SCRIPT, (byte)0, 1, 2);
        cardSprites[midRow][midCol].setAnimation(CARD_FRAMES, (byte)1, 1, 1);
        arrowSprite.setAnimation(CURSOR_FRAMES, (byte)0, 1, 1);
        moveAnim.attach(arrowSprite, l + midCol * cardSprite.width, k + midRow * cardSprite.height, (byte)0);
        pulseSprite.setAnimation(PICK_FRAMES, (byte)0, 1, 1);
        moveAnim.addOverlay(pulseSprite, 5, true);
        moveAnim.start();
        if (cardIndexGrid != null && cardIndexGrid[cursorRow][cursorCol] >= 0)
            movingCard.setAnimation(FLASH_FRAMES, (byte)0, 1, 2);
        pickedCard = -1;
        countdownGain += 256L;
    }

    /**
     * Finishes a jump (state 3) or an undo (state 6). It places the peg, carries its card, moves
     * the cursor onto it, adjusts the score and the goal count, and returns to play.
     */
    private void completeMove() {
        pegCells[targetRow][targetCol] = true;
        cardSprites[targetRow][targetCol].setAnimation(NO_MOVE_SCRIPT, (byte)0, 1, 2);
        if (cardIndexGrid != null) {
            // A card on the jumping peg moves with it to the landing cell.
            if (state == 3 && cardIndexGrid[cursorRow][cursorCol] >= 0) {
                cardIndexGrid[targetRow][targetCol] = cardIndexGrid[cursorRow][cursorCol];
                cardIndexGrid[cursorRow][cursorCol] = -1;
                flyingCards[cardIndexGrid[targetRow][targetCol]].setAnimation(new byte[] {}, (byte)0, -1, 2);
            }
            if (state == 6) {
                // Undoing a card capture puts that card back on the restored peg and queues 5000
                // ms of timer loss, taking back the 5000 the capture gave.
                if (pickedCard >= 0) {
                    cardUsed[pickedCard] = true;
                    cardIndexGrid[midRow][midCol] = pickedCard;
                    timeLoss += 5000L;
                    pickedCard = -1;
                }
                if (cardIndexGrid[altRow][altCol] >= 0) {
                    cardIndexGrid[targetRow][targetCol] = cardIndexGrid[altRow][altCol];
                    cardIndexGrid[altRow][altCol] = -1;
                    flyingCards[cardIndexGrid[targetRow][targetCol]].setAnimation(new byte[] {}, (byte)0, -1, 2);
                }
            }
        }
        cursorCol = targetCol;
        cursorRow = targetRow;
        targetCol = -1;
        targetRow = -1;
        altCol = -1;
        altRow = -1;
        // Undo queues the last capture's points as a penalty.
        if (scoringEnabled && state == 6)
            addPendingPoints(-lastPoints, false);
        // A jump counts one more removed peg, up to the total; an undo takes one back, down to 0.
        if (scoreboardActive) {
            if (state == 3) {
                if (pegsRemoved < totalPegs)
                    pegsRemoved++;
            } else
            if (state == 6 && pegsRemoved > 0)
                pegsRemoved--;
        }
        // Undo also uses up a tutorial step.
        if (hasTutorial && tutorialStep > 0)
            tutorialStep--;
        state = 2;
    }

    /**
     * Returns true while play continues. Otherwise it moves to an end state and returns false.
     * Special cells pass when no blocked cell holds a peg and every target holds one.
     */
    private boolean canContinue() {
        boolean flag = true;
        if (hasSpecialCells) {
            for (int i = 0; i < pegCells.length; i++) {
                for (int j = 0; j < pegCells[i].length; j++)
                    if (pegCells[i][j] && blockedCells[i][j]) {
                        flag = false;
                        break;
                    }
                    else
                    if (!pegCells[i][j] && targetCells[i][j]) {
                        flag = false;
                        break;
                    }

                if (!flag)
                    break;
            }

        }
        // Counts pegs, stopping at the second one, so k ends as 0, 1 or 2.
        int k = 0;
        for (int l = 0; l < pegCells.length; l++) {
            for (int i1 = 0; i1 < pegCells[l].length && (!pegCells[l][i1] || ++k <= 1); i1++);
            if (k > 1)
                break;
        }

        // Won: with special cells, once every constraint holds; without them, once exactly one peg
        // is left, unless a tutorial still has steps. Every other case checks for a remaining
        // move.
        if (hasTutorial && (!hasTutorial || tutorialStep > 0) && (!hasSpecialCells || !flag) || (k != 1 || hasSpecialCells) && (!hasSpecialCells || !flag)) {
            // An expired countdown clock fails the level before moves are checked.
            if (timed && timerReversed && elapsedTime <= 0L) {
                showResultPrompt(true);
                return false;
            }
            // Any peg with a jump keeps play going. This reuses the canJump flags, and update
            // refreshes them for the cursor cell afterwards.
            for (int j1 = 0; j1 < pegCells.length; j1++) {
                for (int k1 = 0; k1 < pegCells[j1].length; k1++)
                    if (pegCells[j1][k1]) {
                        updateHints(k1, j1);
                        if (canJumpUp || canJumpDown || canJumpLeft || canJumpRight)
                            return true;
                    }

            }

            // No moves left: peg-goal mode passes if the goal was reached; otherwise it is a
            // failure.
            if (scoreboardActive) {
                if (pegsRemoved >= levelGoal)
                    finishLevel(false);
                else
                    showResultPrompt(true);
            } else {
                showResultPrompt(true);
            }
            return false;
        }
        // A win with the last peg on the centre cell (rows / 2, columns / 2) also starts the
        // falling effect.
        if (pegCells[pegCells.length >> 1][pegCells[0].length >> 1])
            finishLevel(true);
        else
            finishLevel(false);
        return false;
    }

    /**
     * Sets the view offset at once, with no animation.
     */
    public final void setCursorPosition(int i, int j) {
        cursorPoint.setPath(i, j, i, j, 20);
    }

    /**
     * Slides the view offset to (i, j) using mode 1.
     */
    public final void moveCursorTo(int i, int j, byte byte0) {
        cursorPoint.moveTo(i, j, 20);
        cursorPoint.setMode((byte)1);
    }

    /**
     * Puts the view offset on the cursor cell's centre relative to the board centre, so that cell
     * draws at screen centre. A missing row or column falls back to the middle one. With 7 rows of
     * 30 px and cursorRow 5: 5 × 30 + 15 − 105 = 60.
     */
    private void placeCursor() {
        int i;
        if (cursorRow >= 0)
            i = (cursorRow * cardSprite.height + (cardSprite.height >> 1)) - (pegCells.length * cardSprite.height >> 1);
        else
            i = ((pegCells.length >> 1) * cardSprite.height + (cardSprite.height >> 1)) - (pegCells.length * cardSprite.height >> 1);
        int j;
        if (cursorCol >= 0) {
            if (cursorRow >= 0)
                j = (cursorCol * cardSprite.width + (cardSprite.width >> 1)) - (pegCells[cursorRow].length * cardSprite.width >> 1);
            else
                j = (cursorCol * cardSprite.width + (cardSprite.width >> 1)) - (pegCells[pegCells.length >> 1].length * cardSprite.width >> 1);
        } else
        if (cursorRow >= 0)
            j = ((pegCells[pegCells.length >> 1].length >> 1) * cardSprite.width + (cardSprite.width >> 1)) - (pegCells[cursorRow].length * cardSprite.width >> 1);
        else
            j = ((pegCells[pegCells.length >> 1].length >> 1) * cardSprite.width + (cardSprite.width >> 1)) - (pegCells[pegCells.length >> 1].length * cardSprite.width >> 1);
        // Start and end are the same point, so the view jumps there.
        cursorPoint.setPath(j, i, j, i, 20);
    }

    /**
     * Same offset as placeCursor, reached by sliding with mode 2.
     */
    public final void recenterCursor(byte byte0) {
        int i;
        if (cursorRow >= 0)
            i = (cursorRow * cardSprite.height + (cardSprite.height >> 1)) - (pegCells.length * cardSprite.height >> 1);
        else
            i = ((pegCells.length >> 1) * cardSprite.height + (cardSprite.height >> 1)) - (pegCells.length * cardSprite.height >> 1);
        int j;
        if (cursorCol >= 0) {
            if (cursorRow >= 0)
                j = (cursorCol * cardSprite.width + (cardSprite.width >> 1)) - (pegCells[cursorRow].length * cardSprite.width >> 1);
            else
                j = (cursorCol * cardSprite.width + (cardSprite.width >> 1)) - (pegCells[pegCells.length >> 1].length * cardSprite.width >> 1);
        } else
        if (cursorRow >= 0)
            j = ((pegCells[pegCells.length >> 1].length >> 1) * cardSprite.width + (cardSprite.width >> 1)) - (pegCells[cursorRow].length * cardSprite.width >> 1);
        else
            j = ((pegCells[pegCells.length >> 1].length >> 1) * cardSprite.width + (cardSprite.width >> 1)) - (pegCells[pegCells.length >> 1].length * cardSprite.width >> 1);
        cursorPoint.moveTo(j, i, 20);
        cursorPoint.setMode((byte)2);
    }

    /**
     * End-of-level and menu states. paint skips the low-time prompt and the marker return in them.
     */
    private boolean isPromptState() {
        return state == 11 || state == 12 || state == 13 || state == 14 || state == 15 || state == 16 || state == 17 || state == 18 || state == 19 || state == 20 || state == 22 || state == 27 || state == 28 || state == 32;
    }

    /**
     * Width of the grid art, 0 before setLevel creates it.
     */
    public final int getBoardOffsetX() {
        if (gridSprite != null)
            return gridSprite.width;
        else
            return 0;
    }

    /**
     * Twice the grid art height, 0 before setLevel. It sets the slide-away distance and the
     * scoreboard row.
     */
    public final int getBoardMargin() {
        if (gridSprite != null)
            return gridSprite.height << 1;
        else
            return 0;
    }

    /**
     * Ranks the result. If it beats an entry, lower rows shift down, the last one drops, and "AAA"
     * is inserted with the result; the slot is returned. Otherwise it returns -1. A tie does not
     * rank.
     */
    private int findHighScoreSlot() {
        if (highScoreNames == null || highScoreValues == null)
            return -1;
        // In clock mode a lower time is better, so the table is kept in ascending order.
        if (timed) {
            for (int i = 0; i < highScoreValues.length; i++)
                if (elapsedTime < highScoreValues[i]) {
                    for (int j = highScoreValues.length - 1; j > i; j--) {
                        highScoreNames[j] = highScoreNames[j - 1];
                        highScoreValues[j] = highScoreValues[j - 1];
                    }

                    highScoreNames[i] = "AAA";
                    highScoreValues[i] = (int)elapsedTime;
                    nameCharIndex = 0;
                    return i;
                }

        } else
        if (scoringEnabled) {
            // A higher score is better. With [500, 400, 300, 200, 100] and a score of 350, the
            // table becomes [500, 400, 350, 300, 200] and 2 is returned.
            for (int k = 0; k < highScoreValues.length; k++)
                if (score > highScoreValues[k]) {
                    for (int l = highScoreValues.length - 1; l > k; l--) {
                        highScoreNames[l] = highScoreNames[l - 1];
                        highScoreValues[l] = highScoreValues[l - 1];
                    }

                    highScoreNames[k] = "AAA";
                    highScoreValues[k] = score;
                    nameCharIndex = 0;
                    return k;
                }

        }
        return -1;
    }

    /**
     * Queues i points, or −i as a penalty, and returns the amount queued as a positive number, 0
     * for 0. flag applies the multiplier, so 20 at multiplier 5 queues and returns 100.
     */
    private int addPendingPoints(int i, boolean flag) {
        if (flag) {
            if (i > 0) {
                pendingPoints += i * multiplier;
                return i * multiplier;
            }
            if (i < 0) {
                pendingPenalty += -i * multiplier;
                return -i * multiplier;
            }
        } else {
            if (i > 0) {
                pendingPoints += i;
                return i;
            }
            if (i < 0) {
                pendingPenalty -= i;
                return -i;
            }
        }
        return 0;
    }

    /**
     * Score already applied; queued points and penalties are not included.
     */
    public final int getScore() {
        return score;
    }

    public final void setSoundEnabled(boolean flag) {
        soundOn = flag;
    }

    /**
     * Resets all level and mode state to its idle values. With flag set it also releases the
     * sprites, images, text boxes and effects, which leaves the screen needing the constructor's
     * text boxes again.
     */
    public final void releaseResources(boolean flag) {
        if (flag) {
            if (gridSprite != null) {
                gridSprite.release();
                gridSprite = null;
            }
            if (cardSprite != null) {
                cardSprite.release();
                cardSprite = null;
            }
            if (cardSprites != null) {
                for (int i = 0; i < cardSprites.length; i++)
                    if (cardSprites[i] != null) {
                        for (int j = 0; j < cardSprites[i].length; j++)
                            if (cardSprites[i][j] != null) {
                                cardSprites[i][j].release();
                                cardSprites[i][j] = null;
                            }

                        cardSprites[i] = null;
                    }

                cardSprites = null;
            }
            if (highlightSprite != null) {
                highlightSprite.release();
                highlightSprite = null;
            }
            if (dimSprite != null) {
                dimSprite.release();
                dimSprite = null;
            }
            if (selectSprite != null) {
                selectSprite.release();
                selectSprite = null;
            }
            if (emptyPileSprite != null) {
                emptyPileSprite.release();
                emptyPileSprite = null;
            }
            if (dropSprite != null) {
                dropSprite.release();
                dropSprite = null;
            }
            cursorPoint = null;
            moveTrail = null;
            if (moveAnim != null) {
                moveAnim.dispose();
                moveAnim = null;
            }
            if (selectAnim != null) {
                selectAnim.dispose();
                selectAnim = null;
            }
            if (arrowSprite != null) {
                arrowSprite.release();
                arrowSprite = null;
            }
            if (pulseSprite != null) {
                pulseSprite.release();
                pulseSprite = null;
            }
            knobImage = null;
            headerImage = null;
            headerSlide = null;
            timerBarImage = null;
            timerIconImage = null;
            timerSlide = null;
            if (flyingCards != null) {
                for (int i1 = 0; i1 < flyingCards.length; i1++)
                    if (flyingCards[i1] != null) {
                        flyingCards[i1].release();
                        flyingCards[i1] = null;
                    }

                flyingCards = null;
            }
            if (movingCard != null) {
                movingCard.release();
                movingCard = null;
            }
            countdownBarImage = null;
            if (countdownSprite != null) {
                countdownSprite.release();
                countdownSprite = null;
            }
            if (penaltySprite != null) {
                penaltySprite.release();
                penaltySprite = null;
            }
            if (warnSprite != null) {
                warnSprite.release();
                warnSprite = null;
            }
            if (markSprites != null) {
                for (int j1 = 0; j1 < markSprites.length; j1++)
                    if (markSprites[j1] != null) {
                        markSprites[j1].release();
                        markSprites[j1] = null;
                    }

                markSprites = null;
            }
            countdownSlide = null;
            if (scoreNumberSprite != null) {
                scoreNumberSprite.release();
                scoreNumberSprite = null;
            }
            if (scoreLetterSprite != null) {
                scoreLetterSprite.release();
                scoreLetterSprite = null;
            }
            scoreSlides = null;
            if (messageBoxA != null) {
                messageBoxA.dispose();
                messageBoxA = null;
            }
            if (messageBoxB != null) {
                messageBoxB.dispose();
                messageBoxB = null;
            }
            if (promptBox != null) {
                promptBox.dispose();
                promptBox = null;
            }
            if (flyingSprites != null) {
                for (int k1 = 0; k1 < flyingSprites.length; k1++)
                    if (flyingSprites[k1] != null) {
                        flyingSprites[k1].release();
                        flyingSprites[k1] = null;
                    }

                flyingSprites = null;
            }
            flyingPaths = null;
            if (flyingAnims != null) {
                for (int l1 = 0; l1 < flyingAnims.length; l1++)
                    if (flyingAnims[l1] != null) {
                        flyingAnims[l1].dispose();
                        flyingAnims[l1] = null;
                    }

            }
            markSprites = null;
            random = null;
            scoreRowSlides = null;
            if (nameCaretSprite != null) {
                nameCaretSprite.release();
                nameCaretSprite = null;
            }
            titleImage = null;
            titleSlide = null;
        }
        // Both paths end here: the grids are cleared, undo is back on (autoRepeat true), the
        // multiplier is 1, state is -1, and input events are cleared if a canvas is attached.
        occupied = null;
        pegCells = null;
        prevPegCells = null;
        moveDirection = -1;
        levelType = -1;
        canJumpUp = false;
        canJumpDown = false;
        canJumpLeft = false;
        canJumpRight = false;
        jumpMode = false;
        cursorCol = -1;
        cursorRow = -1;
        targetCol = -1;
        targetRow = -1;
        midCol = -1;
        midRow = -1;
        altCol = -1;
        altRow = -1;
        state = -1;
        timed = false;
        timerReversed = false;
        lastTickTime = 0L;
        elapsedTime = 0L;
        stateStartTime = 0L;
        scoringEnabled = false;
        score = 0;
        pendingPoints = 0;
        pendingPenalty = 0;
        multiplier = 1;
        lastPoints = 0;
        timeBonus = 0;
        clearBonus = 0;
        animatedScore = 0;
        bonusPath = null;
        timerActive = false;
        timerLimit = 0L;
        timeRemaining = 0L;
        timeGain = 0L;
        timeSnapshot = 0L;
        cardIndexGrid = null;
        cardUsed = null;
        pickedCard = -1;
        countdownActive = false;
        countdownMax = 0L;
        countdownRemaining = 0L;
        countdownGain = 0L;
        lastAttemptTime = 0L;
        markIndex = -1;
        markReady = false;
        scoreboardActive = false;
        totalPegs = 0;
        levelGoal = 0;
        pegsRemoved = 0;
        scoreboardY = 0;
        stateDeadline = 0L;
        flyingIndex = null;
        flyingActive = false;
        flyingTargetY = null;
        flyingStarted = null;
        highScoreNames = null;
        highScoreValues = null;
        messageLines = null;
        hintLines = null;
        selectedScoreRow = -1;
        nameCharIndex = -1;
        promptLines = null;
        needsRedraw = true;
        stateBeforePause = -1;
        blinkPhase = false;
        blinkState = false;
        autoRepeat = true;
        hasTutorial = false;
        tutorialStep = -1;
        winSoundPlayed = false;
        pauseRequested = false;
        if (playArea != null) {
            playArea.clearEvent(0x1000);
            playArea.clearEvent(0x2000);
        }
    }

    /**
     * false while paused, in the exit prompt, or finishing.
     */
    public final boolean isInGame() {
        return state != 4 && state != 5 && state != 11;
    }

}
