/*
 * Drives the game's canvas: an Animator started in the constructor paints each frame until it
 * stops, and then the loop in run() advances key state, updates the current screen, draws animated
 * soft-key labels and flushes, pacing passes to about 50 ms. Platform key events are folded into
 * bit masks (heldKeys, activeKeys) that run() and consumeKey read, in one of two modes chosen by
 * setMode. Each soft-key position (left, right, center) has a label, a shown item, a pending item
 * and a Tween. showSoftLabel and hideSoftLabel aim the Tween, and run() swaps the label once it
 * reaches the off-screen row. Soft labels can be shown only after loading ends, because the text
 * measurer is taken from the renderer's font at that point.
 */
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable {

    // Button bits and positions for the soft key labels
    private static final int KEY_SOFT_LEFT = 4096;

    /**
     * Each soft-key constant is both a bit in the key masks and the position selector passed to
     * showSoftLabel, hideSoftLabel and setCursorPosition.
     */
    private static final int KEY_SOFT_RIGHT = 8192;

    /**
     * In those position methods, any value other than the left or right bit falls through to the
     * center branch.
     */
    private static final int KEY_SOFT_CENTER = 16384;

    // Key indices used for the '*' and '#' keys
    private static final int KEY_STAR_INDEX = 512;

    /**
     * getRepeatInterval maps these two index values to repeatIntervals slots 11 and 10, while
     * digit keys use their own digit as the index.
     */
    private static final int KEY_HASH_INDEX = 2048;

    /**
     * Anchor flags passed to drawAlignedString: one of the first three goes with the x coordinate
     * and ANCHOR_BOTTOM with the y coordinate.
     */
    private static final byte ANCHOR_LEFT = 1;

    private static final byte ANCHOR_RIGHT = 2;

    private static final byte ANCHOR_HCENTER = 4;

    private static final byte ANCHOR_BOTTOM = 16;

    public MainMidlet app;

    /**
     * Screen that receives onUpdate on each pass once loading has ended, and onShow, onHide and
     * onRelease from the visibility and switching methods; when it is null, only the soft labels
     * are drawn.
     */
    private Lifecycle currentScreen;

    private ClipPainter renderer;

    private StringTable labelProvider;

    private FontAtlas textMeasurer;

    private SoundPlayer soundPlayer;

    /**
     * gameThread names the loop that should run, and runningThread is the thread inside run(). The
     * loop continues only while the two match, so stop() ends it by clearing gameThread.
     */
    private Thread gameThread;

    private Thread runningThread;

    /**
     * Times one loop pass in milliseconds, so that run() can sleep for whatever is left of its 50
     * ms budget.
     */
    private long lastFrameTime;

    private long frameDuration;

    /**
     * Counts loop passes. keyPressed stamps lastKeyTime with it, and mode 1 compares the
     * difference with modeDelay, so that delay is counted in frames, not milliseconds.
     */
    public long tickCount;

    public int canvasWidth;

    public int canvasHeight;

    /**
     * Top of the soft-key bar. It starts at canvasHeight, and setFontId moves it up by one line
     * height once the text measurer exists; the bar fill covers from one pixel above it down to
     * the bottom.
     */
    public int contentBottom;

    /**
     * Set by hideNotify so that onHide and stopAll run once per hide. It is cleared by start, by
     * showNotify and by any pass in which the canvas is shown.
     */
    private boolean paused;

    /**
     * Mode 0 makes activeKeys mirror heldKeys on every pass. Mode 1 re-asserts the last key only
     * after modeDelay frames, and clears activeKeys after a pass in which a key was consumed.
     */
    private byte mode;

    private int modeDelay;

    /**
     * When true, digit, star and hash keys map to distinct bits; when false, they all map to
     * 32768. initRepeatIntervals sets it to true.
     */
    private boolean altKeyMode;

    private boolean pendingRelease;

    /**
     * heldKeys holds the bits of keys that are down. activeKeys is what consumeKey tests and
     * clears, and run() rebuilds it from heldKeys or lastKey according to the mode.
     */
    private char heldKeys;

    private char activeKeys;

    /**
     * Bit of the most recent press. keyPressed adds a key only when its bit differs from this, and
     * keyReleased sets it to zero.
     */
    private char lastKey;

    private long lastKeyTime;

    /**
     * currentKeyIndex is set by mapKeyToButton to a digit (0 to 9) or to the star or hash index,
     * and is -1 when no numeric key is down. previousKeyIndex is the index at the last press and
     * restarts the repeat count when the key changes.
     */
    private int previousKeyIndex;

    private int currentKeyIndex;

    /**
     * Per-key cycle lengths in twelve slots: digits 0 to 9, then star, then hash.
     */
    private int[] repeatIntervals;

    /**
     * Cycles from 1 up to the key's interval and back to 1; with the default of 5 it runs 1, 2, 3,
     * 4, 5, 1. A non-positive interval pins it at 0.
     */
    private int repeatCount;

    private int fontId;
    
    /**
     * Colour of the filled soft-key bar; a negative value skips the fill.
     */
    private int softBarColor;
    
    /**
     * leftItem is the string index now shown and leftPendingItem the one requested, with -1
     * meaning none. They differ while the label is sliding out, and run() swaps them when the
     * label reaches the off-screen row.
     */
    private int leftItem;
    
    private int leftPendingItem;
    
    private String leftLabel;
    
    /**
     * Animates the label's position; x and y are read as pixels by shifting right by 8. It stays
     * null until the first showSoftLabel call for this position.
     */
    private Tween leftCursor;
    
    /**
     * Line height at the last showSoftLabel call; canvasHeight plus this value is the off-screen
     * row the label slides to and from.
     */
    private int leftOffset;
    
    /**
     * Resting point of the left label, kept by setCursorPosition. The right and center fields
     * below mirror this group for their own positions.
     */
    private int leftCursorX;
    
    private int leftCursorY;

    
    private int rightItem;
    
    private int rightPendingItem;
    
    private String rightLabel;
    
    private Tween rightCursor;
    
    private int rightOffset;
    
    private int rightCursorX;
    
    private int rightCursorY;

    
    private int centerItem;
    
    private int centerPendingItem;
    
    private String centerLabel;
    
    private Tween centerCursor;
    
    private int centerOffset;
    
    private int centerCursorX;
    
    private int centerCursorY;

    private Animator dispatcher;

    /**
     * Default soft-key codes, replaced by the constructor when the platform gives a code a name
     * containing SOFT and 1 or 2.
     */
    private static int softKey1Code = -6;

    private static int softKey2Code = -7;

    public GameView(MainMidlet app) {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of
        // suppressing game keys.
        super(false);
        // Scans codes -256 to 255. getKeyName throws for codes the device does not use, and the
        // empty catch skips them; a later matching code overwrites an earlier one. The SOFT test
        // ignores case, but the digit test does not.
        for (int keyCode = -256; keyCode < 256; keyCode++) {
            try {
                if (getKeyName(keyCode).toUpperCase().indexOf("SOFT") >= 0) {
                    if (getKeyName(keyCode).indexOf("1") >= 0) {
                        softKey1Code = keyCode;
                    }
                    if (getKeyName(keyCode).indexOf("2") >= 0) {
                        softKey2Code = keyCode;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        this.app = app;
        this.currentScreen = null;
        this.renderer = new ClipPainter(this.app, this);
        this.soundPlayer = new SoundPlayer(this.app, this.app.resources);
        this.labelProvider = null;
        this.gameThread = null;
        this.runningThread = null;
        this.lastFrameTime = 0L;
        this.frameDuration = 0L;
        this.tickCount = 0L;
        this.canvasWidth = getWidth();
        this.canvasHeight = getHeight();
        this.contentBottom = canvasHeight;
        this.paused = false;
        // Mode 0 with no delay, so activeKeys follows heldKeys from the first pass.
        setMode((byte) 0, 0);
        initRepeatIntervals(true, 5);
        resetKeyState();
        this.softBarColor = -1;
        this.leftLabel = null;
        this.rightLabel = null;
        this.centerLabel = null;
        this.leftItem = -1;
        this.rightItem = -1;
        this.centerItem = -1;
        this.leftCursor = null;
        this.rightCursor = null;
        this.centerCursor = null;
        this.leftPendingItem = -1;
        this.rightPendingItem = -1;
        this.centerPendingItem = -1;
        // Rest points lie on the bottom pixel row: left at x 1, right one pixel in from the right
        // edge, and center at half width, so a canvas 176 pixels wide puts the center at x 88.
        setCursorPosition(KEY_SOFT_LEFT, 1, canvasHeight - 1);
        setCursorPosition(KEY_SOFT_RIGHT, canvasWidth - 1, canvasHeight - 1);
        setCursorPosition(KEY_SOFT_CENTER, canvasWidth >> 1, canvasHeight - 1);
        // The Animator is given three frames (the sound player, the renderer and the resource
        // object) and started here. run() lets it paint each pass until isRunning() turns false,
        // then calls app.onLoad().
        this.dispatcher = new Animator(this);
        this.dispatcher.setFrameCount(3);
        this.dispatcher.addFrame(this.soundPlayer);
        this.dispatcher.addFrame(this.renderer);
        this.dispatcher.addFrame(this.app.resources);
        this.dispatcher.start();
        collectGarbage();
    }

    /**
     * startApp and showNotify may both call this at start-up, from different threads; synchronized
     * so that only one loop thread is made.
     */
    public final synchronized void start() {
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
        this.paused = false;
    }

    /**
     * Sound is silenced at once rather than when the loop next checks its thread.
     */
    public final void stop() {
        // run() leaves its loop once gameThread no longer names it.
        this.gameThread = null;
        if (this.soundPlayer != null) {
            this.soundPlayer.stopAll();
        }
    }

    /**
     * Each pass updates paused, advances key state by mode, finishes loading if the Animator has
     * stopped, paints the loader or updates the screen, steps and draws the soft labels, flushes,
     * and then sleeps.
     */
    public final void run() {
        try {
            this.runningThread = Thread.currentThread();
            // Ends when stop() clears gameThread. An exception anywhere in a pass also ends the
            // loop through the outer catch, after which both thread fields are cleared so that
            // start() can make a new thread.
            while (this.runningThread == this.gameThread) {
                if (!isShown()) {
                    hideNotify();
                } else {
                    // The display may call showNotify before it makes the canvas current, so a
                    // hide seen at start-up ends here and the next real hide is reported again.
                    this.paused = false;
                }
                this.lastFrameTime = System.currentTimeMillis();
                switch (this.mode) {
                    case 0:
                        // Mode 0: activeKeys copies heldKeys, and while the last pressed key is
                        // still held, the repeat count advances one step per frame.
                        this.activeKeys = this.heldKeys;
                        if ((this.activeKeys & this.lastKey) != 0) {
                            int repeatInterval = 0;
                            if ((repeatInterval = getRepeatInterval()) > 0) {
                                if (this.repeatCount >= repeatInterval) {
                                    this.repeatCount = 1;
                                } else {
                                    this.repeatCount++;
                                }
                            } else {
                                this.repeatCount = 0;
                            }
                        }
                        break;
                    case 1:
                        // Mode 1: a held soft key stays the only active key. Any other held key is
                        // added back to activeKeys only once modeDelay frames have passed since
                        // lastKeyTime; for example, with a delay of 3 and a press at tick 10, it
                        // fires again at ticks 13, 16 and so on.
                        if (this.lastKey == KEY_SOFT_LEFT || this.lastKey == KEY_SOFT_RIGHT) {
                            if ((this.heldKeys & this.lastKey) != 0) {
                                this.activeKeys = this.lastKey;
                            }
                        } else {
                            if ((this.heldKeys & this.lastKey) != 0 && this.tickCount - this.lastKeyTime >= this.modeDelay) {
                                this.activeKeys |= this.lastKey;
                                // Repeat counting applies only to numeric keys, whose index is 0
                                // or above.
                                if (this.currentKeyIndex >= 0) {
                                    int repeatInterval = 0;
                                    if ((repeatInterval = getRepeatInterval()) > 0) {
                                        if (this.repeatCount >= repeatInterval) {
                                            this.repeatCount = 1;
                                        } else {
                                            this.repeatCount++;
                                        }
                                    } else {
                                        this.repeatCount = 0;
                                    }
                                }
                                this.lastKeyTime = this.tickCount;
                            }
                        }
                        break;
                }
                // Happens once: when the Animator finishes, it is dropped, the renderer's font
                // becomes the text measurer, and the app is told that loading is done.
                if (this.dispatcher != null && !this.dispatcher.isRunning()) {
                    this.dispatcher = null;
                    this.textMeasurer = this.renderer.font;
                    this.app.onLoad();
                }
                this.tickCount++;
                ClipPainter painter = this.renderer;
                // The painter takes the canvas Graphics afresh on each pass, and its region is set
                // to the full canvas with the clip reset before anything is drawn.
                painter.canvasGraphics = getGraphics();
                painter.graphics = painter.canvasGraphics;
                painter.setRegion(0, 0, painter.screen.canvasWidth, painter.screen.canvasHeight);
                painter.resetClip();
                if (this.dispatcher != null && this.dispatcher.isRunning()) {
                    this.dispatcher.paint(painter);
                } else if (this.currentScreen != null) {
                    // Exceptions from the screen are swallowed, so a failing update loses only the
                    // rest of that screen's work for the frame, not the loop.
                    try {
                        this.currentScreen.onUpdate();
                    } catch (Exception ignored) {
                    }
                    // A screen that stopped the canvas (shutdown) gets no more of this frame.
                    if (this.runningThread != this.gameThread) {
                        break;
                    }
                }
                // Default label anchors equal the rest points set in the constructor; a Tween,
                // when present, overrides them with its current pixel position.
                int leftX = 1;
                int leftY = this.canvasHeight - 1;
                int rightX = this.canvasWidth - 1;
                int rightY = this.canvasHeight - 1;
                int centerX = this.canvasWidth >> 1;
                int centerY = this.canvasHeight - 1;
                if (this.leftCursor != null) {
                    // When step() returns true while the label sits on the off-screen row and a
                    // different item is pending, the swap happens: a pending item is loaded and
                    // slides up to its rest point, and -1 removes the label. With a height of 208
                    // and a line height of 14, the off-screen row is 222.
                    if (this.leftCursor.step()
                            && this.leftItem != this.leftPendingItem
                            && this.leftCursor.y >> 8 == this.canvasHeight + this.leftOffset) {
                        if (this.leftPendingItem >= 0) {
                            this.leftItem = this.leftPendingItem;
                            this.leftLabel = this.labelProvider.getString(this.leftItem);
                            this.leftCursor.setBounds(this.leftCursorX, this.canvasHeight + this.leftOffset, this.leftCursorX, this.leftCursorY, 5);
                        } else {
                            this.leftItem = -1;
                            this.leftLabel = null;
                        }
                    }
                    leftX = this.leftCursor.x >> 8;
                    leftY = this.leftCursor.y >> 8;
                }
                // The right and center labels follow the same swap rule as the left one.
                if (this.rightCursor != null) {
                    if (this.rightCursor.step()
                            && this.rightItem != this.rightPendingItem
                            && this.rightCursor.y >> 8 == this.canvasHeight + this.rightOffset) {
                        if (this.rightPendingItem >= 0) {
                            this.rightItem = this.rightPendingItem;
                            this.rightLabel = this.labelProvider.getString(this.rightItem);
                            this.rightCursor.setBounds(this.rightCursorX, this.canvasHeight + this.rightOffset, this.rightCursorX, this.rightCursorY, 5);
                        } else {
                            this.rightItem = -1;
                            this.rightLabel = null;
                        }
                    }
                    rightX = this.rightCursor.x >> 8;
                    rightY = this.rightCursor.y >> 8;
                }
                if (this.centerCursor != null) {
                    if (this.centerCursor.step()
                            && this.centerItem != this.centerPendingItem
                            && this.centerCursor.y >> 8 == this.canvasHeight + this.centerOffset) {
                        if (this.centerPendingItem >= 0) {
                            this.centerItem = this.centerPendingItem;
                            this.centerLabel = this.labelProvider.getString(this.centerItem);
                            this.centerCursor.setBounds(this.centerCursorX, this.canvasHeight + this.centerOffset, this.centerCursorX, this.centerCursorY, 5);
                        } else {
                            this.centerItem = -1;
                            this.centerLabel = null;
                        }
                    }
                    centerX = this.centerCursor.x >> 8;
                    centerY = this.centerCursor.y >> 8;
                }
                // When the two side labels together are wider than the screen, the narrower one
                // (the left on a tie) gets a '<' or '>' marker on the bottom row and is lifted one
                // line plus one pixel above it. For example, with a width of 176 and labels of 60
                // and 130, the total of 190 exceeds 176, so '<' is drawn and the left label moves
                // up.
                if (this.leftLabel != null && this.rightLabel != null && this.fontId != 0) {
                    int leftWidthEstimate = this.textMeasurer.getStringWidth(this.fontId, this.leftLabel);
                    int rightWidthEstimate = this.textMeasurer.getStringWidth(this.fontId, this.rightLabel);
                    if (leftWidthEstimate + rightWidthEstimate > this.canvasWidth) {
                        if (leftWidthEstimate <= rightWidthEstimate) {
                            painter.drawAlignedString("<", this.fontId, leftX, ANCHOR_LEFT, leftY, ANCHOR_BOTTOM);
                            leftY -= this.textMeasurer.getLineHeight(this.fontId);
                            leftY--;
                        } else {
                            painter.drawAlignedString(">", this.fontId, rightX, ANCHOR_RIGHT, rightY, ANCHOR_BOTTOM);
                            rightY -= this.textMeasurer.getLineHeight(this.fontId);
                            rightY--;
                        }
                    }
                }
                // The bar spans the full width from contentBottom - 1 down to the bottom edge;
                // with a height of 208 and contentBottom at 194, that is 15 rows starting at y
                // 193.
                if (this.softBarColor >= 0) {
                    painter.fillOrStrokeRect(
                            0,
                            ANCHOR_LEFT,
                            this.contentBottom - 1,
                            (byte) 8,
                            this.canvasWidth,
                            this.canvasHeight - this.contentBottom + 1,
                            this.softBarColor,
                            true,
                            0);
                }
                // Labels are drawn after the bar so that they sit on top of it: center first, then
                // left and right.
                if (this.centerLabel != null) {
                    painter.drawAlignedString(this.centerLabel, this.fontId, centerX, ANCHOR_HCENTER, centerY, ANCHOR_BOTTOM);
                }
                if (this.leftLabel != null) {
                    painter.drawAlignedString(this.leftLabel, this.fontId, leftX, ANCHOR_LEFT, leftY, ANCHOR_BOTTOM);
                }
                if (this.rightLabel != null) {
                    painter.drawAlignedString(this.rightLabel, this.fontId, rightX, ANCHOR_RIGHT, rightY, ANCHOR_BOTTOM);
                }
                flushGraphics();
                // In mode 1, a consumed key is dropped from activeKeys only after the frame is
                // flushed, so later checks in the same pass still see it unless consumeKey already
                // cleared it.
                if (this.pendingRelease && this.mode == 1) {
                    this.activeKeys = '\0';
                    this.pendingRelease = false;
                }
                // Pads each pass to 50 ms: a 20 ms pass sleeps for 30 ms, and a pass of 50 ms or
                // more only yields.
                this.frameDuration = System.currentTimeMillis() - this.lastFrameTime;
                try {
                    if (50L > this.frameDuration) {
                        Thread.sleep(50L - this.frameDuration);
                    } else {
                        Thread.yield();
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        this.gameThread = null;
        this.runningThread = null;
    }

    /**
     * Before loading ends, textMeasurer is null and contentBottom stays where it was; afterwards,
     * it sits one line height above the bottom, for example 208 - 14 = 194. The rest points are
     * recomputed in either case.
     */
    public final void setFontId(int fontId) {
        this.fontId = fontId;
        if (this.textMeasurer != null) {
            this.contentBottom = this.canvasHeight - this.textMeasurer.getLineHeight(this.fontId);
        }
        setCursorPosition(KEY_SOFT_LEFT, 1, this.canvasHeight - 1);
        setCursorPosition(KEY_SOFT_RIGHT, this.canvasWidth - 1, this.canvasHeight - 1);
        setCursorPosition(KEY_SOFT_CENTER, this.canvasWidth >> 1, this.canvasHeight - 1);
    }

    /**
     * Any pos other than the left or right bit writes the center rest point.
     */
    private void setCursorPosition(int pos, int x, int y) {
        if (pos == KEY_SOFT_LEFT) {
            this.leftCursorX = x;
            this.leftCursorY = y;
        } else if (pos == KEY_SOFT_RIGHT) {
            this.rightCursorX = x;
            this.rightCursorY = y;
        } else {
            this.centerCursorX = x;
            this.centerCursorY = y;
        }
    }

    /**
     * Turns off the soft-key bar fill by making the colour negative.
     */
    public final void resetSoftBarColor(int index) {
        this.softBarColor = -1;
    }

    /**
     * showSoftLabel needs textMeasurer, which means it must only be called after loading has
     * finished. If the same item is already at rest, the Tween is pinned in place. When a
     * different item is showing, it first slides off screen, and run() brings in the pending item.
     * When nothing is showing, the new label is set at once and slides up from below.
     */
    public final void showSoftLabel(int pos, int item) {
        if (pos == KEY_SOFT_LEFT) {
            if (this.leftCursor == null) {
                this.leftCursor = new Tween();
            }
            this.leftPendingItem = item;
            // The off-screen row is re-read from the current font on each call.
            this.leftOffset = this.textMeasurer.getLineHeight(this.fontId);
            if (this.leftPendingItem == this.leftItem && this.leftCursor.y >> 8 == this.leftCursorY) {
                this.leftCursor.setBounds(this.leftCursorX, this.leftCursorY, this.leftCursorX, this.leftCursorY, 1);
                return;
            }
            // A different item is showing: the current label slides out from wherever it is, and
            // leftItem is kept so that run() swaps in the pending item once the label reaches the
            // off-screen row.
            if (this.leftItem >= 0 && this.leftPendingItem != this.leftItem) {
                if (this.leftCursor.y >> 8 == this.leftCursorY) {
                    this.leftCursor.setBounds(this.leftCursorX, this.leftCursorY, this.leftCursorX, this.canvasHeight + this.leftOffset, 5);
                } else {
                    this.leftCursor.setBounds(this.leftCursorX, this.leftCursor.y >> 8, this.leftCursorX, this.canvasHeight + this.leftOffset, 5);
                }
            } else {
                // Nothing is showing, or the same item is still mid-slide: the label changes
                // immediately and slides up from off screen.
                this.leftItem = this.leftPendingItem;
                this.leftLabel = this.labelProvider.getString(this.leftItem);
                this.leftCursor.setBounds(this.leftCursorX, this.canvasHeight + this.leftOffset, this.leftCursorX, this.leftCursorY, 5);
            }
            return;
        }
        if (pos == KEY_SOFT_RIGHT) {
            if (this.rightCursor == null) {
                this.rightCursor = new Tween();
            }
            this.rightPendingItem = item;
            this.rightOffset = this.textMeasurer.getLineHeight(this.fontId);
            if (this.rightPendingItem == this.rightItem && this.rightCursor.y >> 8 == this.rightCursorY) {
                this.rightCursor.setBounds(this.rightCursorX, this.rightCursorY, this.rightCursorX, this.rightCursorY, 1);
                return;
            }
            if (this.rightItem >= 0 && this.rightPendingItem != this.rightItem) {
                if (this.rightCursor.y >> 8 == this.rightCursorY) {
                    this.rightCursor.setBounds(this.rightCursorX, this.rightCursorY, this.rightCursorX, this.canvasHeight + this.rightOffset, 5);
                } else {
                    this.rightCursor.setBounds(this.rightCursorX, this.rightCursor.y >> 8, this.rightCursorX, this.canvasHeight + this.rightOffset, 5);
                }
            } else {
                this.rightItem = this.rightPendingItem;
                this.rightLabel = this.labelProvider.getString(this.rightItem);
                this.rightCursor.setBounds(this.rightCursorX, this.canvasHeight + this.rightOffset, this.rightCursorX, this.rightCursorY, 5);
            }
            return;
        }
        if (this.centerCursor == null) {
            this.centerCursor = new Tween();
        }
        this.centerPendingItem = item;
        this.centerOffset = this.textMeasurer.getLineHeight(this.fontId);
        // Unlike the side labels, a center label that is already at rest returns without resetting
        // its Tween.
        if (this.centerPendingItem == this.centerItem && this.centerCursor.y >> 8 == this.centerCursorY) {
            return;
        }
        if (this.centerItem >= 0 && this.centerPendingItem != this.centerItem) {
            if (this.centerCursor.y >> 8 == this.centerCursorY) {
                this.centerCursor.setBounds(this.centerCursorX, this.centerCursorY, this.centerCursorX, this.canvasHeight + this.centerOffset, 5);
            } else {
                this.centerCursor.setBounds(this.centerCursorX, this.centerCursor.y >> 8, this.centerCursorX, this.canvasHeight + this.centerOffset, 5);
            }
        } else {
            this.centerItem = this.centerPendingItem;
            this.centerLabel = this.labelProvider.getString(this.centerItem);
            this.centerCursor.setBounds(this.centerCursorX, this.canvasHeight + this.centerOffset, this.centerCursorX, this.centerCursorY, 5);
        }
    }

    public final void hideSoftLabel(int pos) {
        if (pos == KEY_SOFT_LEFT) {
            // Only a label that is showing gets hidden. Setting pending to -1 makes run() clear it
            // once the Tween reaches the off-screen row, and the slide starts from the label's
            // current height.
            if (this.leftItem >= 0 && this.leftLabel != null) {
                this.leftPendingItem = -1;
                if (this.leftCursor != null && this.leftCursor.y >> 8 == this.leftCursorY) {
                    this.leftCursor.setBounds(this.leftCursorX, this.leftCursorY, this.leftCursorX, this.canvasHeight + this.leftOffset, 5);
                } else {
                    this.leftCursor.setBounds(this.leftCursorX, this.leftCursor.y >> 8, this.leftCursorX, this.canvasHeight + this.leftOffset, 5);
                }
            }
        } else if (pos == KEY_SOFT_RIGHT) {
            if (this.rightItem >= 0 && this.rightLabel != null) {
                this.rightPendingItem = -1;
                if (this.rightCursor != null && this.rightCursor.y >> 8 == this.rightCursorY) {
                    this.rightCursor.setBounds(this.rightCursorX, this.rightCursorY, this.rightCursorX, this.canvasHeight + this.rightOffset, 5);
                } else {
                    this.rightCursor.setBounds(this.rightCursorX, this.rightCursor.y >> 8, this.rightCursorX, this.canvasHeight + this.rightOffset, 5);
                }
            }
        } else if (this.centerItem >= 0 && this.centerLabel != null) {
            this.centerPendingItem = -1;
            if (this.centerCursor != null && this.centerCursor.y >> 8 == this.centerCursorY) {
                this.centerCursor.setBounds(this.centerCursorX, this.centerCursorY, this.centerCursorX, this.canvasHeight + this.centerOffset, 5);
            } else {
                this.centerCursor.setBounds(this.centerCursorX, this.centerCursor.y >> 8, this.centerCursorX, this.canvasHeight + this.centerOffset, 5);
            }
        }
    }

    /**
     * Negative delays become 0, and key state is cleared so that presses from the previous mode do
     * not carry over.
     */
    public final void setMode(byte mode, int delay) {
        this.mode = mode;
        this.modeDelay = delay;
        if (this.modeDelay < 0) {
            this.modeDelay = 0;
        }
        resetKeyState();
    }

    /**
     * Sets all twelve slots to 5 and switches the alternate key mapping on.
     */
    private void initRepeatIntervals(boolean altMode, int defaultInterval) {
        this.altKeyMode = true;
        this.repeatIntervals = new int[12];
        for (int i = 0; i < this.repeatIntervals.length; i++) {
            this.repeatIntervals[i] = 5;
        }
        resetKeyState();
    }

    public final boolean isBusy() {
        return false;
    }

    /**
     * Returns true only when every bit in mask is active; for example, activeKeys of 18 (bits 2
     * and 16) gives true for mask 2 and false for mask 6. Bits are cleared only with clearAll or
     * for a soft key, and a soft key also wipes all key state, so it fires once per press.
     */
    public final boolean consumeKey(char mask, boolean clearAll) {
        // char is unsigned, so only a zero mask is rejected here.
        if (mask <= '\0') {
            return false;
        }
        if ((this.activeKeys & mask) == mask) {
            if (clearAll || mask == KEY_SOFT_LEFT || mask == KEY_SOFT_RIGHT) {
                this.activeKeys &= ~mask;
                this.heldKeys &= ~mask;
                if (mask == KEY_SOFT_LEFT || mask == KEY_SOFT_RIGHT) {
                    resetKeyState();
                }
            }
            // In mode 1, this schedules activeKeys to be cleared after the current frame.
            if (this.mode == 1) {
                this.pendingRelease = true;
            }
            return true;
        }
        return false;
    }

    /**
     * For example, star (index 512) reads slot 10 and digit 7 reads slot 7. With no numeric key
     * (-1), the interval is 1, which holds the count at 1.
     */
    private int getRepeatInterval() {
        if (this.currentKeyIndex == KEY_HASH_INDEX) {
            return this.repeatIntervals[11];
        }
        if (this.currentKeyIndex == KEY_STAR_INDEX) {
            return this.repeatIntervals[10];
        }
        if (this.currentKeyIndex >= 0) {
            return this.repeatIntervals[this.currentKeyIndex];
        }
        return 1;
    }

    /**
     * Clears the pressed, active and repeat state; previousKeyIndex and repeatIntervals are kept.
     */
    private void resetKeyState() {
        this.heldKeys = '\0';
        this.activeKeys = '\0';
        this.lastKey = '\0';
        this.lastKeyTime = 0L;
        this.currentKeyIndex = -1;
        this.repeatCount = 0;
        this.pendingRelease = false;
    }

    public final void keyPressed(int keyCode) {
        // mapKeyToButton must run first, because it sets currentKeyIndex, which the repeat logic
        // below compares with previousKeyIndex.
        char mapped = mapKeyToButton(keyCode);
        // This dereferences leftCursor for a soft key. mapKeyToButton returns the soft left bit
        // only when leftLabel is set, and leftLabel is only set after showSoftLabel has created the
        // Tween.
        if (mapped != KEY_SOFT_LEFT
                || this.leftCursor.y >> 8 == this.leftCursorY) {
            // Soft-key presses count only while their label sits on its rest row, so a key cannot
            // fire on a label that is still sliding in or out.
            if (mapped != KEY_SOFT_RIGHT
                    || this.rightCursor.y >> 8 == this.rightCursorY) {
                // Pressing a different numeric key restarts the count at 1, and pressing the same
                // one again advances its cycle; with an interval of 5, the fifth press gives 5 and
                // the sixth wraps to 1.
                if (this.previousKeyIndex != this.currentKeyIndex) {
                    this.repeatCount = 1;
                } else {
                    int repeatInterval = 0;
                    if ((repeatInterval = getRepeatInterval()) > 0) {
                        if (this.repeatCount >= repeatInterval) {
                            this.repeatCount = 1;
                        } else {
                            this.repeatCount++;
                        }
                    } else {
                        this.repeatCount = 0;
                    }
                }
                this.previousKeyIndex = this.currentKeyIndex;
                // A press whose bit equals lastKey is not added again, so pressing the same key
                // twice with no release in between leaves the masks unchanged.
                if (mapped != this.lastKey) {
                    this.heldKeys |= mapped;
                    this.activeKeys = this.heldKeys;
                    this.lastKey = mapped;
                    this.lastKeyTime = this.tickCount;
                }
            }
        }
    }

    /**
     * Only the released key's bit is cleared, but lastKey and currentKeyIndex are reset whichever
     * key it was, which stops repeat handling in run() for any key still held.
     */
    public final void keyReleased(int keyCode) {
        char mapped = mapKeyToButton(keyCode);
        this.heldKeys &= ~mapped;
        this.activeKeys = this.heldKeys;
        this.lastKey = '\0';
        this.currentKeyIndex = -1;
    }

    /**
     * In alternate mode, digits 1 to 9 map to bits 1 through 256, doubling at each step, while 0
     * maps to 1024, star to 512 and hash to 2048. Soft-key codes give their bit only while that
     * label is set and 0 otherwise; any other code is tried as a game action.
     */
    private char mapKeyToButton(int keyCode) {
        boolean mapped = true;
        int key = 0;
        switch (keyCode) {
            case 42: //*
                if (this.altKeyMode) {
                    key = 512;
                } else {
                    key = 32768;
                }
                this.currentKeyIndex = KEY_STAR_INDEX;
                break;
            case 35: //#
                if (this.altKeyMode) {
                    key = 2048;
                } else {
                    key = 32768;
                }
                this.currentKeyIndex = KEY_HASH_INDEX;
                break;
            case 48: //0
                if (this.altKeyMode) {
                    key = 1024;
                } else {
                    key = 32768;
                }
                this.currentKeyIndex = 0;
                break;
            case 49: //1
                if (this.altKeyMode) {
                    key = 1;
                } else {
                    key = 32768;
                }
                this.currentKeyIndex = 1;
                break;
            case 50: //2
                if (this.altKeyMode) {
                    key = 2;
                } else {
                    key = 32768;
                }
                this.currentKeyIndex = 2;
                break;
            case 51: //3
                if (this.altKeyMode) {
                    key = 4;
                } else {
                    key = 32768;
                }
                this.currentKeyIndex = 3;
                break;
            case 52: //4
                if (this.altKeyMode) {
                    key = 8;
                } else {
                    key = 32768;
                }
                this.currentKeyIndex = 4;
                break;
            case 53: //5
                if (this.altKeyMode) {
                    key = 16;
                } else {
                    key = 32768;
                }
                this.currentKeyIndex = 5;
                break;
            case 54: //6
                if (this.altKeyMode) {
                    key = 32;
                } else {
                    key = 32768;
                }
                this.currentKeyIndex = 6;
                break;
            case 55: //7
                if (this.altKeyMode) {
                    key = 64;
                } else {
                    key = 32768;
                }
                this.currentKeyIndex = 7;
                break;
            case 56: //8
                if (this.altKeyMode) {
                    key = 128;
                } else {
                    key = 32768;
                }
                this.currentKeyIndex = 8;
                break;
            case 57: //9
                if (this.altKeyMode) {
                    key = 256;
                } else {
                    key = 32768;
                }
                this.currentKeyIndex = 9;
                break;
            default:
                mapped = false;
                break;
        }
        if (!mapped) {
            mapped = true;
            if (keyCode == softKey1Code) {
                if (this.leftLabel != null) {
                    key = KEY_SOFT_LEFT;
                }
            } else if (keyCode == softKey2Code) {
                if (this.rightLabel != null) {
                    key = KEY_SOFT_RIGHT;
                }
            } else {
                mapped = false;
            }
        }
        if (!mapped) {
            try {
                // Game actions reuse the digit bits: UP matches 2, LEFT 4, FIRE 5, RIGHT 6 and
                // DOWN 8. This path leaves currentKeyIndex unchanged, and codes the device does
                // not recognise, or actions not listed, give 0.
                int gameAction = getGameAction(keyCode);
                switch (gameAction) {
                    case UP:
                        return (char) 2;
                    case LEFT:
                        return (char) 8;
                    case RIGHT:
                        return (char) 32;
                    case DOWN:
                        return (char) 128;
                    case FIRE:
                        return (char) 16;
                }
            } catch (Exception ignored) {
                return 0;
            }
        }
        return (char) key;
    }

    public final SoundPlayer getSoundPlayer() {
        return this.soundPlayer;
    }

    public final ClipPainter getRenderer() {
        return this.renderer;
    }

    public final void hideNotify() {
        if (!this.paused) {
            this.paused = true;
            if (this.currentScreen != null) {
                this.currentScreen.onHide();
            }
            // Only the sounds stop: the loop keeps running, as run() may see the canvas hidden
            // before the display has made it current.
            this.soundPlayer.stopAll();
        }
    }

    /**
     * Key state is cleared because releases that happened while hidden may never have arrived. The
     * screen is then told, and start() makes the loop thread if there is none.
     */
    public final void showNotify() {
        this.heldKeys = '\0';
        this.activeKeys = '\0';
        this.lastKey = '\0';
        this.currentKeyIndex = -1;
        if (this.currentScreen != null) {
            this.currentScreen.onShow();
        }
        start();
        this.paused = false;
    }

    /**
     * The old screen gets onRelease before it is replaced; the new screen gets no call here, and
     * its first contact is onUpdate on a later pass once loading is over.
     */
    public final void setScreen(Lifecycle screen, boolean fadeIn) {
        if (this.currentScreen != null) {
            this.currentScreen.onRelease();
        }
        this.currentScreen = screen;
    }

    /**
     * Full-screen mode changes the canvas size, so the width and height are re-read, and
     * contentBottom and the rest points are rebuilt through setFontId.
     */
    public final void enterFullScreen(boolean fullScreen) {
        setFullScreenMode(true);
        this.canvasWidth = getWidth();
        this.canvasHeight = getHeight();
        this.contentBottom = this.canvasHeight;
        setFontId(this.fontId);
        setCursorPosition(KEY_SOFT_LEFT, 1, this.canvasHeight - 1);
        setCursorPosition(KEY_SOFT_RIGHT, this.canvasWidth - 1, this.canvasHeight - 1);
    }

    public final void setLabelProvider(StringTable stringtable) {
        this.labelProvider = stringtable;
    }

    /**
     * Calls the collector twice and then yields, swallowing any exception.
     */
    public final void collectGarbage() {
        try {
            System.gc();
            System.gc();
            Thread.yield();
            return;
        } catch (Exception ignored) {
        }
    }

    /**
     * Releases the current screen but keeps the reference, so it still receives onUpdate until
     * setScreen replaces it.
     */
    public final void releaseCurrentScreen() {
        if (this.currentScreen != null) {
            this.currentScreen.onRelease();
        }
    }


}
