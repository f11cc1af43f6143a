import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * The BoardScreen class is used for the main game mode. It can also be used to
 * display high score lists.
 */
public final class BoardScreen
{
	private final static short[] digitOffsets = { 0, 7, 14, 21, 28, 35, 42, 49, 56, 63, 70 };

	/**
	 * frames for the card, cursor and particle animations
	 */
	private final static byte[] pickFrames = { 4, 5, 6, 5, 4 };
	private final static byte[] dropFrames = { -1, 0, 1, 2, 3, 4 };
	private final static byte[] moveFrames = { -1, 0, 1, 2, 3, 4, 5, 6, 5, 4, 4, 4, 4, 4, 4, 4, 4 };
	private final static byte[] cursorFrames = { 0, 1, 2, 3, 4 };
	private final static byte[] burstFrames = { -1, 0, 1, 2, 3, -1 };
	private final static byte[] particleFrames = { -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, -1 };
	private final static byte[] flipFrames = { 0, 1, 2, 3 };

	/**
	 * main game object, canvas and listener
	 */
	private Solitaire game;
	private GameView canvas;
	private Updatable listener;

	/**
	 * sprite animations used to draw the board and the cursor
	 */
	private SpriteAnimation boardSprite;
	private SpriteAnimation slotSprite;
	private SpriteAnimation[][] cardSprites;
	private SpriteAnimation holdCursorSprite;
	private SpriteAnimation moveCursorSprite;
	private SpriteAnimation noMoveCursorSprite;
	private SpriteAnimation emptyCellCursorSprite;
	private SpriteAnimation flashSprite;
	private SpriteAnimation markSprite;

	/**
	 * slots that exist on the board
	 */
	private boolean[][] occupied;

	/**
	 * slots that must be empty to finish the level
	 */
	private boolean[][] mustEndEmpty;

	/**
	 * slots that must hold a card to finish the level
	 */
	private boolean[][] mustEndWithCard;

	/**
	 * slots holding a card
	 */
	private boolean[][] faceUp;
	private boolean[][] previousFaceUp;
	private int moveDir;
	private boolean hasConstraints;

	/**
	 * the type of cards used
	 */
	private int tableType;

	/**
	 * true if the card at the cursor can jump in that direction
	 */
	private boolean canMoveUp;
	private boolean canMoveDown;
	private boolean canMoveLeft;
	private boolean canMoveRight;

	/**
	 * true if the card at the current position is held
	 */
	private boolean holding;

	/**
	 * the current cursor position
	 */
	private short cursorCol;
	private short cursorRow;
	private Tween cursorRect;

	/**
	 * target, jumped and restored positions of a move
	 */
	private short targetCol;
	private short targetRow;
	private short jumpedCol;
	private short jumpedRow;
	private short undoCol;
	private short undoRow;
	private Tween movingRect;

	/**
	 * current state of the component
	 */
	private byte state = 0;
	private ParticleSystem removeParticles;
	private ParticleSystem bonusParticles;
	private SpriteAnimation burstSprite;
	private SpriteAnimation particleSprite;

	/**
	 * flag indicating if the elapsed time is shown
	 */
	private boolean timed;

	/**
	 * flag indicating if the elapsed time should count down
	 */
	private boolean countdown;

	/**
	 * variables used for time scoring
	 */
	private long stateStart;
	private long elapsed;
	private long pauseStart;

	/**
	 * flag indicating if points should be given for every move
	 */
	private boolean scored;
	private int score;
	private int bonusPending;
	private int penaltyPending;
	private int multiplier;
	private int lastMovePoints;
	private int timeBonusPoints;
	private int bonusBarPoints;
	private int extraCardPoints;
	private Tween pointsPopupPoint;

	/**
	 * the backdrop image for the gauges and the digit strip
	 */
	private Image backdropImage;
	private Image digitStrip;
	private Tween timerPoint;

	/**
	 * flag indicating if the level has a clock
	 */
	private boolean hasClock;

	/**
	 * variables used for time handling
	 */
	private long timeLimit;
	private long timeRemaining;
	private long boostTime;
	private long penaltyTime;
	private long lastTick;

	/**
	 * clock images and position (if timer is used)
	 */
	private Image clockFill;
	private Image clockIcon;
	private Tween clockPoint;

	/**
	 * animations of the time cards placed on the board
	 */
	private SpriteAnimation[] cardAnims;
	private SpriteAnimation flipSprite;
	private byte[][] cardIndex;
	private boolean[] usedAnims;
	private byte pendingAnim;

	/**
	 * settings for the bonus bar
	 */
	private boolean hasBonusBar;
	private long bonusGoal;
	private long bonusProgress;
	private long bonusGain;
	private long lastBonusTick;
	private Image bonusFillImage;
	private SpriteAnimation tickSprite;
	private SpriteAnimation glowSprite;
	private SpriteAnimation bonusSprite;
	private SpriteAnimation[] bonusSprites;
	private byte bonusIndex;
	private Tween bonusPoint;
	private boolean multiplierLost;

	/**
	 * flag indicating if the scoreboard of removed cards is used
	 */
	private boolean hasScoreboard;

	/**
	 * card count, cards to remove and currently removed cards
	 */
	private int rowCount;
	private int rowTotal;
	private int rowsDone;
	private int rowY;

	/**
	 * sprites and positions of the scoreboard markers
	 */
	private SpriteAnimation rowSprite;
	private SpriteAnimation rowSprite2;
	private Tween[] rowPoints;

	/**
	 * text messages
	 */
	private BitmapText messageA;
	private BitmapText messageB;
	private BitmapText messageC;
	private long messageStart;

	/**
	 * arrays for flying cards and their particles
	 */
	private SpriteAnimation[] flyingSprites;
	private Tween[] flyingPoints;
	private int[] flyingSpriteIndex;
	private ParticleSystem[] flyingAnims;
	private boolean flying;
	private int[] flyingTargetY;
	private boolean[] flyingArrived;

	/**
	 * random generator for the flying cards and the time cards
	 */
	private Random random;

	/**
	 * high score entries
	 */
	public String[] names;
	public int[] scores;

	/**
	 * heading text (e.g. score) and footer text (help text)
	 */
	private String[] headingLines;
	private String[] footerLines;

	/**
	 * selected high score line and positions of the lines
	 */
	private int selectedRow;
	private Tween[] rowRects;

	/**
	 * selector sprite for the letters of a high score name
	 */
	private SpriteAnimation selector;

	/**
	 * current letter index of high score line
	 */
	private byte letterIndex;

	/**
	 * trophy bitmap and position (for high score lists)
	 */
	private Image trophyImage;
	private Tween trophyPoint;

	/**
	 * dialog message lines
	 */
	private String[] dialogLines;

	/**
	 * flag indicating if images depending on the table type must be reloaded
	 */
	private boolean reloadImages;

	/**
	 * saved state for returning from the time warning
	 */
	private byte savedState;

	/**
	 * blink flags for the clock display
	 */
	private boolean blink;
	private boolean clockFillHidden;

	/**
	 * flag indicating if the last move can be undone
	 */
	private boolean undoAllowed;

	/**
	 * variables used for tutorial levels
	 */
	private boolean tutorial;
	private byte movesLeft;
	private boolean sound;
	private boolean soundPlayed;
	private boolean pausePending;

	/**
	 * Constructor for the BoardScreen class.
	 *
	 * @param game the main game object
	 * @param config the game configuration
	 */
	public BoardScreen( Solitaire game, GameConfig config )
	{
		this.game = game;
		canvas = this.game.getCanvas();

		// release all resources and reset the state
		releaseBoard( true );

		reloadImages = true;

		// create message strings
		messageA = new BitmapText( config.titleText );
		messageB = new BitmapText( config.titleText );
		messageC = new BitmapText( canvas );
		messageC.loadGlyphs( this.game.resources, GameConfig.imageIndexData, GameConfig.kerningData, GameConfig.charIndexData );

		// create the random number generator
		random = new Random( System.currentTimeMillis() );
	}

	/**
	 * Get X coordinate of the cursor position.
	 *
	 * @return the current X coordinate of the cursor
	 */
	public final int getCursorX()
	{
		return cursorRect.x >> 8;
	}

	/**
	 * Get Y coordinate of the cursor position.
	 *
	 * @return the current Y coordinate of the cursor
	 */
	public final int getCursorY()
	{
		return cursorRect.y >> 8;
	}

	/**
	 * Draw the table, dialog and text strings.
	 *
	 * @param redraw not used
	 * @param drawCards whether the cards should be drawn
	 */
	public final void paint( boolean redraw, boolean drawCards )
	{
		int x;
		int y;
		int xStart;

		// cards are hidden until the scoreboard message exists
		if ( hasScoreboard && dialogLines == null )
		{
			drawCards = false;
		}

		// get painter and cursor position
		ClipPainter painter = canvas.getRenderer();
		int cx = getCursorX();
		int cy = getCursorY();

		// paint background image
		boardSprite.drawFrame( ( canvas.canvasWidth >> 1 ) - cx, 4, ( canvas.canvasHeight >> 1 ) - cy, 16, 0, 0 );
		boardSprite.drawFrame( ( canvas.canvasWidth >> 1 ) - cx, 4, ( canvas.canvasHeight >> 1 ) - cy, 8, 1, 0 );

		// draw slots
		y = ( canvas.canvasHeight - occupied.length * slotSprite.frameHeight ) >> 1;
		xStart = ( ( canvas.canvasWidth - occupied[ 0 ].length * slotSprite.frameWidth ) >> 1 ) + ( slotSprite.frameWidth >> 1 );
		x = xStart;
		for ( int row = 0; row < occupied.length; row++ )
		{
			for ( int col = 0; col < occupied[ row ].length; col++ )
			{
				if ( occupied[ row ][ col ] )
				{
					slotSprite.drawFrame( x - cx, 4, y - cy, 8, 0, 0 );
				}
				x += slotSprite.frameWidth;
			}
			x = xStart;
			y += slotSprite.frameHeight;
		}

		// mark the slots that must be empty or filled
		if ( hasConstraints )
		{
			y = ( canvas.canvasHeight - occupied.length * slotSprite.frameHeight ) >> 1;
			xStart = ( ( canvas.canvasWidth - occupied[ 0 ].length * slotSprite.frameWidth ) >> 1 ) + ( slotSprite.frameWidth >> 1 );
			x = xStart;
			for ( int row = 0; row < mustEndEmpty.length; row++ )
			{
				for ( int col = 0; col < mustEndEmpty[ row ].length; col++ )
				{
					if ( mustEndEmpty[ row ][ col ] )
					{
						markSprite.drawFrame( x - cx, 4, y - cy, 8, 1, 0 );
					}
					else
					if ( mustEndWithCard[ row ][ col ] )
					{
						markSprite.drawFrame( x - cx, 4, y - cy, 8, 0, 0 );
					}
					x += slotSprite.frameWidth;
				}
				x = xStart;
				y += slotSprite.frameHeight;
			}
		}

		// check if the cards need to be drawn
		if ( drawCards )
		{
			// draw cards
			y = ( ( canvas.canvasHeight - occupied.length * slotSprite.frameHeight ) >> 1 ) + ( slotSprite.frameHeight >> 1 );
			xStart = ( ( canvas.canvasWidth - occupied[ 0 ].length * slotSprite.frameWidth ) >> 1 ) + ( slotSprite.frameWidth >> 1 );
			x = xStart;
			for ( int row = 0; row < faceUp.length; row++ )
			{
				for ( int col = 0; col < faceUp[ row ].length; col++ )
				{
					if ( row == cursorRow && col == cursorCol && state != 1 && state != 3 && state != 6 && state != 7 && state != 8 && state != 9 && state != 10 )
					{
						// draw the cursor
						if ( !faceUp[ row ][ col ] )
						{
							emptyCellCursorSprite.draw( x - cx, 4, y - cy, 4, 0 );
						}
						else
						if ( !canMoveUp && !canMoveDown && !canMoveLeft && !canMoveRight )
						{
							noMoveCursorSprite.draw( x - cx, 4, y - cy, 4, 0 );
						}
						else
						if ( holding )
						{
							holdCursorSprite.draw( x - cx, 4, y - cy, 4, 0 );
						}
						else
						{
							moveCursorSprite.draw( x - cx, 4, y - cy, 4, 0 );
						}
					}
					else
					if ( faceUp[ row ][ col ] )
					{
						cardSprites[ row ][ col ].draw( x - cx, 4, y - cy, 4, 0 );
					}
					x += slotSprite.frameWidth;
				}
				x = xStart;
				y += slotSprite.frameHeight;
			}

			// draw the time cards lying on the board
			if ( cardIndex != null )
			{
				y = ( ( canvas.canvasHeight - occupied.length * slotSprite.frameHeight ) >> 1 ) + ( slotSprite.frameHeight >> 1 );
				xStart = ( ( canvas.canvasWidth - occupied[ 0 ].length * slotSprite.frameWidth ) >> 1 ) + ( slotSprite.frameWidth >> 1 );
				x = xStart;
				for ( int row = 0; row < cardIndex.length; row++ )
				{
					for ( int col = 0; col < cardIndex[ row ].length; col++ )
					{
						if ( cardIndex[ row ][ col ] >= 0 && ( targetCol < 0 || ( targetCol >= 0 && ( row != cursorRow || col != cursorCol ) ) ) && ( undoCol < 0 || ( undoCol >= 0 && ( row != undoRow || col != undoCol ) ) ) )
						{
							cardAnims[ cardIndex[ row ][ col ] ].update();
							cardAnims[ cardIndex[ row ][ col ] ].draw( x - cx, 4, y - cy, 4, 0 );
						}
						x += slotSprite.frameWidth;
					}
					x = xStart;
					y += slotSprite.frameHeight;
				}
			}

			// draw the jumped card and the moving card
			if ( state == 3 )
			{
				y = ( ( canvas.canvasHeight - occupied.length * slotSprite.frameHeight ) >> 1 ) + ( slotSprite.frameHeight >> 1 );
				x = ( ( canvas.canvasWidth - occupied[ 0 ].length * slotSprite.frameWidth ) >> 1 ) + ( slotSprite.frameWidth >> 1 );
				cardSprites[ jumpedRow ][ jumpedCol ].draw( x - cx + jumpedCol * slotSprite.frameWidth, 4, y - cy + jumpedRow * slotSprite.frameHeight, 4, 0 );
				if ( cardIndex != null && cardIndex[ jumpedRow ][ jumpedCol ] >= 0 )
				{
					cardAnims[ cardIndex[ jumpedRow ][ jumpedCol ] ].update();
					cardAnims[ cardIndex[ jumpedRow ][ jumpedCol ] ].draw( x - cx + jumpedCol * slotSprite.frameWidth, 4, y - cy + jumpedRow * slotSprite.frameHeight, 4, 0 );
				}
				cardSprites[ cursorRow ][ cursorCol ].draw( ( movingRect.x >> 8 ) - cx, 4, ( movingRect.y >> 8 ) - cy, 4, 0 );
				if ( cardIndex != null && cardIndex[ cursorRow ][ cursorCol ] >= 0 )
				{
					flipSprite.update();
					flipSprite.draw( ( movingRect.x >> 8 ) - cx, 4, ( movingRect.y >> 8 ) - cy, 4, 0 );
				}
			}

			// draw the restored card and the card moving back
			if ( state == 6 )
			{
				y = ( ( canvas.canvasHeight - occupied.length * slotSprite.frameHeight ) >> 1 ) + ( slotSprite.frameHeight >> 1 );
				x = ( ( canvas.canvasWidth - occupied[ 0 ].length * slotSprite.frameWidth ) >> 1 ) + ( slotSprite.frameWidth >> 1 );
				cardSprites[ jumpedRow ][ jumpedCol ].draw( x - cx + jumpedCol * slotSprite.frameWidth, 4, y - cy + jumpedRow * slotSprite.frameHeight, 4, 0 );
				if ( cardIndex != null && cardIndex[ jumpedRow ][ jumpedCol ] >= 0 )
				{
					cardAnims[ cardIndex[ jumpedRow ][ jumpedCol ] ].update();
					cardAnims[ cardIndex[ jumpedRow ][ jumpedCol ] ].draw( x - cx + jumpedCol * slotSprite.frameWidth, 4, y - cy + jumpedRow * slotSprite.frameHeight, 4, 0 );
				}
				cardSprites[ undoRow ][ undoCol ].draw( ( movingRect.x >> 8 ) - cx, 4, ( movingRect.y >> 8 ) - cy, 4, 0 );
				if ( cardIndex != null && cardIndex[ undoRow ][ undoCol ] >= 0 )
				{
					flipSprite.update();
					flipSprite.draw( ( movingRect.x >> 8 ) - cx, 4, ( movingRect.y >> 8 ) - cy, 4, 0 );
				}
			}

			// draw sparks (e.g. when removing a card)
			removeParticles.paint();

			// paint the points of the last move at the popup point
			if ( pointsPopupPoint != null )
			{
				painter.drawAlignedString( Integer.toString( lastMovePoints ), -1, pointsPopupPoint.x >> 8, ( byte ) 4, pointsPopupPoint.y >> 8, ( byte ) 4 );
			}
		}

		// check if the elapsed time shall be displayed
		if ( timed && timerPoint != null )
		{
			// paint elapsed time
			int minutes = ( int ) ( elapsed / 60000L );
			int seconds = ( int ) ( elapsed / 1000L % 60L );
			int width = digitStrip.getWidth() - digitOffsets[ 10 ];
			x = ( timerPoint.x >> 8 ) - ( width >> 1 );
			y = timerPoint.y >> 8;
			painter.clipToRegion( x, 0, width, canvas.canvasHeight );
			painter.drawImageAnchored( digitStrip, x - digitOffsets[ 10 ], ( byte ) 1, y, ( byte ) 16 );
			x += width;
			x += drawDigit( painter, seconds / 10, x, ( byte ) 1, y );
			drawDigit( painter, seconds % 10, x, ( byte ) 1, y );
			x = ( timerPoint.x >> 8 ) - ( width >> 1 ) - 2;
			x -= drawDigit( painter, minutes % 10, x, ( byte ) 2, y );
			drawDigit( painter, minutes / 10, x, ( byte ) 2, y );
			painter.applyClip();
		}

		// check if the points shall be displayed
		if ( scored && timerPoint != null )
		{
			// paint points
			int[] digits = new int[ 6 ];
			int remaining = score;
			for ( int i = 0; i < digits.length; i++ )
			{
				digits[ i ] = remaining % 10;
				remaining /= 10;
			}
			x = timerPoint.x >> 8;
			y = timerPoint.y >> 8;
			x -= digitOffsets[ digits[ 3 ] + 1 ] - digitOffsets[ digits[ 3 ] ];
			x -= digitOffsets[ digits[ 4 ] + 1 ] - digitOffsets[ digits[ 4 ] ];
			x -= digitOffsets[ digits[ 5 ] + 1 ] - digitOffsets[ digits[ 5 ] ];
			for ( int i = digits.length - 1; i >= 0; i-- )
			{
				x += drawDigit( painter, digits[ i ], x, ( byte ) 1, y );
			}
			painter.applyClip();
		}
		if ( blink && canvas.tickCount % 4L == 0L )
		{
			clockFillHidden = !clockFillHidden;
		}

		// check if the timer clock shall be displayed
		if ( hasClock && clockPoint != null )
		{
			// paint the clock
			x = clockPoint.x >> 8;
			y = clockPoint.y >> 8;
			painter.drawImageAnchored( backdropImage, x, ( byte ) 4, y, ( byte ) 4 );
			painter.drawImageAnchored( clockIcon, x, ( byte ) 4, y - ( backdropImage.getHeight() >> 1 ) - clockIcon.getHeight() + 8, ( byte ) 8 );
			int level = ( int ) ( ( ( timeRemaining << 16 ) / ( timeLimit << 8 ) * ( clockFill.getHeight() << 8 ) ) >> 16 );

			// warn when the remaining time runs low
			if ( backdropImage.getHeight() - level >= 112 && !blink && state != 25 && !isEndState() )
			{
				blink = true;
				showTimeWarning( true );
			}
			if ( !clockFillHidden )
			{
				painter.clipToRegion( x - ( backdropImage.getWidth() >> 1 ), y - ( backdropImage.getHeight() >> 1 ) + ( backdropImage.getHeight() - level ), backdropImage.getWidth(), level );
				painter.drawImageAnchored( clockFill, x, ( byte ) 4, y, ( byte ) 4 );
				painter.applyClip();
			}

			// draw the hand turning once every five seconds
			int angle = ( ( ( int ) timeRemaining % 5000 ) << 16 ) / 1280000;
			int handY = y - ( ( backdropImage.getHeight() >> 1 ) + clockIcon.getHeight() - 10 );
			handY += 5;
			int tipX = x + ( ( 1280 * FixedMath.cos( angle - 64 ) ) >> 16 );
			int tipY = handY + ( ( 1280 * FixedMath.sin( angle - 64 ) ) >> 16 );
			int x1 = ClipPainter.alignX( x, 1, 0 );
			int y1 = ClipPainter.alignY( handY, 2, 0 );
			int x2 = ClipPainter.alignX( tipX, 1, 0 );
			int y2 = ClipPainter.alignY( tipY, 2, 0 );
			int color = painter.graphics.getColor();
			int strokeStyle = painter.graphics.getStrokeStyle();
			painter.graphics.setColor( 16711680 );
			painter.graphics.setStrokeStyle( 0 );
			painter.graphics.drawLine( x1, y1, x2, y2 );
			painter.graphics.setStrokeStyle( strokeStyle );
			painter.graphics.setColor( color );
		}

		// check if the bonus bar is displayed
		if ( hasBonusBar && bonusPoint != null )
		{
			x = bonusPoint.x >> 8;
			y = bonusPoint.y >> 8;
			painter.drawImageAnchored( backdropImage, x, ( byte ) 4, y, ( byte ) 4 );

			// display the score multiplier state
			if ( bonusIndex < 0 && bonusSprite.currentFrame() == 0 )
			{
				if ( multiplier > 1 )
				{
					tickSprite.drawFrame( x, 4, y - ( backdropImage.getHeight() >> 1 ) - tickSprite.frameHeight + 8, 8, 0, 0 );
				}
				else
				{
					tickSprite.drawFrame( x, 4, y - ( backdropImage.getHeight() >> 1 ) - tickSprite.frameHeight + 8, 8, 1, 0 );
				}
			}

			// display the gauge of the bonus bar
			int level = ( int ) ( ( ( bonusProgress << 8 ) / bonusGoal * ( bonusFillImage.getHeight() << 8 ) ) >> 16 );
			painter.clipToRegion( x - ( backdropImage.getWidth() >> 1 ), y - ( backdropImage.getHeight() >> 1 ) + ( backdropImage.getHeight() - level ), backdropImage.getWidth(), level );
			painter.drawImageAnchored( bonusFillImage, x, ( byte ) 4, y, ( byte ) 4 );
			painter.applyClip();
			if ( bonusIndex >= 0 )
			{
				if ( multiplierLost && glowSprite.frameIndex == 3 && glowSprite.repeatCount == -1 )
				{
					bonusSprites[ bonusIndex ].setPlayback( new byte[] { -1, 0, 1, 2, 3 }, ( byte ) 1, 1, 2 );
					glowSprite.setPlayback( new byte[] { 0, 1, 2, 3 }, ( byte ) 0, 1, 2 );
					bonusSprite.setPlayback( new byte[] { -1, -1, -1, -1, 0 }, ( byte ) 0, 1, 2 );
				}
				if ( bonusSprite.currentFrame() != 0 && !glowSprite.update() )
				{
					glowSprite.draw( x, 4, y - ( backdropImage.getHeight() >> 1 ) - 5, 4, 0 );
				}
				bonusSprite.update();
				bonusSprite.draw( x, 4, y - ( backdropImage.getHeight() >> 1 ) - 5, 4, 0 );
			}
			bonusParticles.paint();
			if ( bonusIndex >= 0 )
			{
				if ( bonusSprites[ bonusIndex ].update() && glowSprite.repeatCount == 1 && multiplierLost )
				{
					bonusIndex = -1;
				}
				if ( bonusIndex >= 0 )
				{
					bonusSprites[ bonusIndex ].draw( x, 4, y - ( backdropImage.getHeight() >> 1 ) - 4, 4, 0 );
				}
			}
		}

		// draw the scoreboard markers
		if ( hasScoreboard && dialogLines != null )
		{
			for ( int i = 0; i < rowCount; i++ )
			{
				SpriteAnimation sprite = i < rowTotal ? rowSprite2 : rowSprite;
				if ( rowsDone > i && rowPoints[ i ].y == rowY << 8 )
				{
					sprite.drawFrameAt( rowPoints[ i ].x >> 8, 1, rowPoints[ i ].y >> 8, 16, 0, 0 );

					// send the marker of a removed card off the bottom of the screen
					Tween point = rowPoints[ i ];
					int startX = point.x >> 8;
					int startY = point.y >> 8;
					int endX = startX - 20;
					int endY = canvas.canvasHeight + ( sprite.frameHeight << 1 );
					point.mode = 3;
					point.x = startX << 8;
					point.y = startY << 8;
					point.targetX = endX << 8;
					point.targetY = endY << 8;
					point.stepX = 0;
					point.accelY = -1280;
					if ( point.stepX == 0 )
					{
						point.stepX = ( ( point.targetX - point.x ) << 8 ) / 5120;
					}
					point.stepY = ( ( point.targetY - point.y ) << 8 ) / 5120;
				}
				else
				{
					int scale = 1 + ( ( rowPoints[ i ].y >> 8 ) - rowY ) / 3;
					if ( scale > 4 )
					{
						scale = 4;
					}
					else
					if ( scale < 1 )
					{
						scale = 1;
					}
					sprite.drawFrameAt( rowPoints[ i ].x >> 8, 1, rowPoints[ i ].y >> 8, 16, scale, 0 );
				}
				if ( rowsDone <= i && ( rowPoints[ i ].y >> 8 ) == canvas.canvasHeight + ( sprite.frameHeight << 1 ) && !isEndState() )
				{
					rowPoints[ i ].setTarget( ( rowPoints[ i ].x >> 8 ) + 20, rowY, 20 );
					rowPoints[ i ].setMode( ( byte ) 2 );
				}
			}
		}

		// show the moves left in a tutorial level
		if ( tutorial )
		{
			if ( movesLeft == 1 )
			{
				painter.drawAlignedString( Integer.toString( movesLeft ) + " " + game.strings.getString( 131105 ), -1, canvas.canvasWidth >> 1, ( byte ) 4, digitStrip.getHeight() + 5, ( byte ) 8 );
			}
			else
			if ( movesLeft > 0 )
			{
				painter.drawAlignedString( Integer.toString( movesLeft ) + " " + game.strings.getString( 131104 ), -1, canvas.canvasWidth >> 1, ( byte ) 4, digitStrip.getHeight() + 5, ( byte ) 8 );
			}
		}

		drawFlyingCards();

		if ( state == 4 )
		{
			painter.drawAlignedString( game.strings.getString( 131073 ), -1, canvas.canvasWidth >> 1, ( byte ) 4, canvas.canvasHeight >> 1, ( byte ) 4 );
			return;
		}
		if ( state == 5 )
		{
			painter.drawAlignedLines( game.strings.wrapById( 131077, ( byte ) -1, 5, canvas.canvasWidth - 5 ), -1, canvas.canvasWidth >> 1, ( byte ) 4, canvas.canvasHeight >> 1, ( byte ) 4, ( byte ) 4 );
			return;
		}

		// check whether the two line messages are shown
		if ( state == 7 || state == 8 || state == 9 || state == 10 || state == 29 || state == 30 )
		{
			messageA.drawGlyphs( null );
			messageB.drawGlyphs( null );
			return;
		}

		// check for show results
		if ( state == 12 || state == 13 || state == 14 || state == 15 || state == 26 || state == 27 || state == 31 || state == 32 )
		{
			messageC.drawGlyphs( null );
			if ( state == 13 || state == 14 || state == 15 || state == 26 || state == 31 )
			{
				messageA.drawGlyphs( null );
				messageB.drawGlyphs( null );
			}
			return;
		}

		if ( state == 25 )
		{
			// render the level results
			messageC.drawGlyphs( null );
			y = digitStrip.getHeight() + messageC.measureHeight() + 20;
			y += painter.font.getLineHeight( -3 );
			painter.drawAlignedString( game.strings.getString( 131098 ), -1, canvas.canvasWidth >> 1, ( byte ) 2, y, ( byte ) 16 );
			painter.drawAlignedString( Integer.toString( rowsDone ), -3, ( canvas.canvasWidth >> 1 ) + 1, ( byte ) 1, y, ( byte ) 16 );
			painter.drawAlignedString( "/" + Integer.toString( rowTotal ), -4, ( canvas.canvasWidth >> 1 ) + 1 + painter.font.getStringWidth( -3, Integer.toString( rowsDone ) ), ( byte ) 1, y, ( byte ) 16 );
			y += 5 + painter.font.getLineHeight( -4 );
			painter.drawAlignedString( game.strings.getString( 131101 ), -1, canvas.canvasWidth >> 1, ( byte ) 2, y, ( byte ) 16 );
			painter.drawAlignedString( Integer.toString( extraCardPoints ), -4, ( canvas.canvasWidth >> 1 ) + 1, ( byte ) 1, y, ( byte ) 16 );
			y += 5 + painter.font.getLineHeight( -4 );
			painter.drawAlignedString( game.strings.getString( 131099 ), -1, canvas.canvasWidth >> 1, ( byte ) 2, y, ( byte ) 16 );
			painter.drawAlignedString( Integer.toString( timeBonusPoints ), -4, ( canvas.canvasWidth >> 1 ) + 1, ( byte ) 1, y, ( byte ) 16 );
			y += 5 + painter.font.getLineHeight( -4 );
			painter.drawAlignedString( game.strings.getString( 131100 ), -1, canvas.canvasWidth >> 1, ( byte ) 2, y, ( byte ) 16 );
			painter.drawAlignedString( Integer.toString( bonusBarPoints ), -4, ( canvas.canvasWidth >> 1 ) + 1, ( byte ) 1, y, ( byte ) 16 );
			return;
		}

		if ( state == 16 || state == 17 || state == 18 || state == 19 || state == 20 || state == 22 )
		{
			// render high score title illustration and heading
			messageC.drawGlyphs( null );
			if ( trophyImage != null )
			{
				painter.drawImageAnchored( trophyImage, trophyPoint.x >> 8, ( byte ) 4, trophyPoint.y >> 8, ( byte ) 8 );
			}

			if ( state != 18 && state != 22 )
			{
				if ( state == 20 )
				{
					if ( timed || ( !timed && ( canvas.tickCount % 2 ) != 0 ) )
					{
						painter.drawAlignedLines( headingLines, -1, canvas.canvasWidth >> 1, ( byte ) 4, 20 + trophyImage.getHeight(), ( byte ) 8, ( byte ) 4 );
					}
					else
					{
						painter.drawAlignedLines( headingLines, -2, canvas.canvasWidth >> 1, ( byte ) 4, 20 + trophyImage.getHeight(), ( byte ) 8, ( byte ) 4 );
					}
				}
				else
				{
					painter.drawAlignedLines( headingLines, -1, canvas.canvasWidth >> 1, ( byte ) 4, 10 + messageC.measureHeight(), ( byte ) 8, ( byte ) 4 );
					painter.drawAlignedLines( footerLines, -2, canvas.canvasWidth >> 1, ( byte ) 4, 15 + messageC.measureHeight() + headingLines.length * painter.font.getLineHeight( -1 ), ( byte ) 8, ( byte ) 4 );
				}
			}
			if ( timed )
			{
				for ( int i = 0; i < rowRects.length; i++ )
				{
					int minutes = scores[ i ] / 60000;
					int seconds = ( scores[ i ] / 1000 ) % 60;
					if ( ( i == selectedRow && state != 19 && state != 18 ) || ( i == selectedRow && state == 19 && ( canvas.tickCount % 2 ) != 0 ) )
					{
						painter.drawAlignedString( Integer.toString( i + 1 ) + ".", -2, 10, ( byte ) 1, rowRects[ i ].y >> 8, ( byte ) 8 );
						painter.drawAlignedString( names[ i ], -2, canvas.canvasWidth >> 1, ( byte ) 2, rowRects[ i ].y >> 8, ( byte ) 8 );
						painter.drawAlignedString( Integer.toString( minutes / 10 ) + Integer.toString( minutes % 10 ) + ":" + Integer.toString( seconds / 10 ) + Integer.toString( seconds % 10 ), -2, canvas.canvasWidth - 10, ( byte ) 2, rowRects[ i ].y >> 8, ( byte ) 8 );
					}
					else
					{
						painter.drawAlignedString( Integer.toString( i + 1 ) + ".", -1, 10, ( byte ) 1, rowRects[ i ].y >> 8, ( byte ) 8 );
						painter.drawAlignedString( names[ i ], -1, canvas.canvasWidth >> 1, ( byte ) 2, rowRects[ i ].y >> 8, ( byte ) 8 );
						painter.drawAlignedString( Integer.toString( minutes / 10 ) + Integer.toString( minutes % 10 ) + ":" + Integer.toString( seconds / 10 ) + Integer.toString( seconds % 10 ), -1, canvas.canvasWidth - 10, ( byte ) 2, rowRects[ i ].y >> 8, ( byte ) 8 );
					}
				}
			}
			else
			if ( scored )
			{
				for ( int i = 0; i < rowRects.length; i++ )
				{
					if ( ( i == selectedRow && state != 19 && state != 18 ) || ( i == selectedRow && state == 19 && ( canvas.tickCount % 2 ) != 0 ) )
					{
						painter.drawAlignedString( Integer.toString( i + 1 ) + ".", -2, 10, ( byte ) 1, rowRects[ i ].y >> 8, ( byte ) 8 );
						painter.drawAlignedString( names[ i ], -2, canvas.canvasWidth >> 1, ( byte ) 2, rowRects[ i ].y >> 8, ( byte ) 8 );
						painter.drawAlignedString( Integer.toString( scores[ i ] ), -2, canvas.canvasWidth - 10, ( byte ) 2, rowRects[ i ].y >> 8, ( byte ) 8 );
					}
					else
					{
						painter.drawAlignedString( Integer.toString( i + 1 ) + ".", -1, 10, ( byte ) 1, rowRects[ i ].y >> 8, ( byte ) 8 );
						painter.drawAlignedString( names[ i ], -1, canvas.canvasWidth >> 1, ( byte ) 2, rowRects[ i ].y >> 8, ( byte ) 8 );
						painter.drawAlignedString( Integer.toString( scores[ i ] ), -1, canvas.canvasWidth - 10, ( byte ) 2, rowRects[ i ].y >> 8, ( byte ) 8 );
					}
				}
			}
			if ( state != 19 && state != 18 && selector != null )
			{
				int sx = ( canvas.canvasWidth >> 1 ) - painter.font.getStringWidth( -2, names[ selectedRow ] );
				sx += painter.font.getStringWidth( -2, "A" ) * letterIndex;
				selector.drawFrame( sx, 1, ( rowRects[ selectedRow ].y >> 8 ) - 2, 16, 0, 0 );
				selector.drawFrame( sx, 1, ( rowRects[ selectedRow ].y >> 8 ) + painter.font.getLineHeight( -2 ), 8, 1, 0 );
			}
			return;
		}

		if ( dialogLines == null || ( state != 23 && state != 24 ) )
		{
			return;
		}
		if ( state == 23 && hasScoreboard )
		{
			painter.drawAlignedString( dialogLines[ 0 ], -1, canvas.canvasWidth >> 1, ( byte ) 4, ( canvas.canvasHeight >> 1 ) - ( painter.font.getLineHeight( -3 ) >> 1 ) - 2, ( byte ) 16 );
			painter.drawAlignedString( dialogLines[ 1 ], -3, canvas.canvasWidth >> 1, ( byte ) 4, canvas.canvasHeight >> 1, ( byte ) 4 );
			painter.drawAlignedString( dialogLines[ 2 ], -1, canvas.canvasWidth >> 1, ( byte ) 4, ( canvas.canvasHeight >> 1 ) + ( painter.font.getLineHeight( -3 ) >> 1 ) + 4, ( byte ) 8 );
			if ( dialogLines.length >= 4 )
			{
				painter.drawAlignedString( dialogLines[ 3 ], -1, canvas.canvasWidth >> 1, ( byte ) 4, ( canvas.canvasHeight >> 1 ) + ( painter.font.getLineHeight( -3 ) >> 1 ) + 4 + painter.font.getLineHeight( -1 ), ( byte ) 8 );
			}
		}
		else
		{
			painter.drawAlignedLines( dialogLines, -1, canvas.canvasWidth >> 1, ( byte ) 4, canvas.canvasHeight >> 1, ( byte ) 4, ( byte ) 4 );
		}
	}

	/**
	 * Draw the flying cards and their particle effects.
	 */
	private void drawFlyingCards()
	{
		if ( flying )
		{
			for ( int i = 0; i < flyingPoints.length; i++ )
			{
				if ( flyingSpriteIndex[ i ] < 0 )
				{
					if ( !flyingArrived[ i ] )
					{
						flashSprite.drawFrame( flyingPoints[ i ].x >> 8, 1, flyingPoints[ i ].y >> 8, 8, 0, 0 );
						flyingArrived[ i ] = true;
					}
					else
					{
						// draw the sparks of the arrived card
						flyingAnims[ i ].paint();
					}
				}
				else
				{
					// draw the falling card
					flyingSprites[ flyingSpriteIndex[ i ] ].drawFrame( flyingPoints[ i ].x >> 8, 1, flyingPoints[ i ].y >> 8, 8, 4, 0 );
				}
			}
		}
	}

	/**
	 * Draw a single digit of the digit strip.
	 *
	 * @param painter the painter to use
	 * @param digit the digit to draw
	 * @param x the X coordinate
	 * @param horizAlign 2 to align the digit to the left of x
	 * @param y the Y coordinate
	 * @return the width of the digit
	 */
	private int drawDigit( ClipPainter painter, int digit, int x, byte horizAlign, int y )
	{
		if ( digit < 0 || digit >= digitOffsets.length )
		{
			digit = 0;
		}
		int w = digitOffsets[ digit + 1 ] - digitOffsets[ digit ];
		if ( horizAlign == 2 )
		{
			x -= w;
		}
		painter.clipToRegion( x, 0, w, canvas.canvasHeight );
		painter.drawImageAnchored( digitStrip, x - digitOffsets[ digit ], ( byte ) 1, y, ( byte ) 16 );
		return w;
	}

	/**
	 * Update the animations, the timers and handle events.
	 *
	 * @param active whether the cards may be revealed in the start state
	 * @param doUpdate whether the game may continue after the cards are shown
	 * @return true if the update is complete
	 */
	public final boolean update( boolean active, boolean doUpdate )
	{
		BoardScreen s = this;

		// check if any particle visual effects are still in progress
		boolean complete;
		if ( state == 14 || state == 15 || state == 25 )
		{
			complete = updateSprites( false );
		}
		else
		{
			complete = updateSprites( true );
		}

		// check if any scoring must be done
		if ( ( state == 2 || s.state == 25 ) && s.scored )
		{
			// move pending points into the score
			if ( s.bonusPending > 10 )
			{
				s.bonusPending -= 10;
				s.score += 10;
			}
			else
			if ( s.bonusPending > 0 )
			{
				s.score += s.bonusPending;
				s.bonusPending = 0;
			}
			else
			if ( s.penaltyPending > 10 )
			{
				s.penaltyPending -= 10;
				s.score -= 10;
			}
			else
			if ( s.penaltyPending > 0 )
			{
				s.score -= s.penaltyPending;
				s.penaltyPending = 0;
			}
			if ( s.score < 0 )
			{
				s.score = 0;
			}
		}

		// update the elapsed time, the timer and the bonus bar while playing
		if ( s.state == 2 || s.state == 3 || s.state == 6 )
		{
			// check if elapsed time shall count down or increase
			long t = System.currentTimeMillis();
			long elapsedTime = t - s.stateStart;
			if ( s.countdown )
			{
				s.elapsed -= elapsedTime;
				if ( s.elapsed < 0 )
				{
					s.elapsed = 0;
				}
			}
			else
			{
				s.elapsed += elapsedTime;
			}
			s.stateStart = System.currentTimeMillis();

			// touch the timer, if used
			if ( s.hasClock )
			{
				elapsedTime = s.stateStart - s.lastTick;
				s.lastTick = s.stateStart;
				if ( s.boostTime > 0 )
				{
					// boost mode: increase time remaining
					elapsedTime *= 2;
					if ( s.boostTime > elapsedTime )
					{
						s.timeRemaining += elapsedTime;
						s.boostTime -= elapsedTime;
					}
					else
					{
						s.timeRemaining += s.boostTime;
						s.boostTime = 0;
					}
					if ( s.timeRemaining >= s.timeLimit )
					{
						s.timeRemaining = s.timeLimit;
						s.boostTime = 0;
					}
				}
				else
				if ( s.penaltyTime > 0 )
				{
					// time penalty mode: decrease time remaining (much faster)
					elapsedTime *= 4;
					if ( s.penaltyTime > elapsedTime )
					{
						s.timeRemaining -= elapsedTime;
						s.penaltyTime -= elapsedTime;
					}
					else
					{
						s.timeRemaining -= s.penaltyTime;
						s.penaltyTime = 0;
					}
					if ( s.timeRemaining < 0 )
					{
						s.timeRemaining = 0;
						s.penaltyTime = 0;
					}
				}
				else
				{
					s.timeRemaining -= elapsedTime;
				}
				if ( s.timeRemaining <= 0 )
				{
					if ( s.hasScoreboard )
					{
						if ( s.rowsDone >= s.rowTotal )
						{
							s.finishLevel( false );
						}
						else
						{
							s.showLostBanner( true );
						}
					}
					else
					{
						s.showLostBanner( true );
					}
				}
				if ( s.cardAnims != null && s.state == 2 )
				{
					// count the time cards on the board and the cards that could take one
					int cards = 0;
					int free = 0;
					for ( int row = 0; row < s.cardIndex.length; row++ )
					{
						for ( int col = 0; col < s.cardIndex[ row ].length; col++ )
						{
							if ( s.cardIndex[ row ][ col ] >= 0 )
							{
								cards++;
							}
							else
							if ( s.faceUp[ row ][ col ] )
							{
								free++;
							}
						}
					}
					if ( cards < s.cardAnims.length && free > 0 )
					{
						int chance = 32 - cards * 32;
						int roll = s.random.nextInt() % 256;
						if ( roll < 0 )
						{
							roll = -roll;
						}
						if ( roll <= chance )
						{
							// find a free time card animation
							int anim = -1;
							for ( byte k = 0; k < s.usedAnims.length; k++ )
							{
								if ( !s.usedAnims[ k ] && k != s.pendingAnim )
								{
									anim = k;
									break;
								}
							}
							if ( anim >= 0 )
							{
								// place it on a random card without a time card
								int row = -1;
								int col = -1;
								while ( row < 0 && col < 0 )
								{
									col = s.random.nextInt() % s.faceUp[ 0 ].length;
									row = s.random.nextInt() % s.faceUp.length;
									if ( col < 0 )
									{
										col = -col;
									}
									if ( row < 0 )
									{
										row = -row;
									}
									if ( s.cardIndex[ row ][ col ] >= 0 || !s.faceUp[ row ][ col ] )
									{
										row = -1;
										col = -1;
									}
								}
								s.cardIndex[ row ][ col ] = ( byte ) anim;
								s.cardAnims[ anim ].setPlayback( new byte[] { 0, 1, 2, 3 }, ( byte ) 0, -1, 2 );
								s.usedAnims[ anim ] = true;
							}
						}
					}
				}
			}
			if ( s.hasBonusBar )
			{
				if ( s.bonusGain > 0 )
				{
					// bonus bar increasing
					if ( s.bonusGain > 32 )
					{
						s.bonusProgress += 32;
						s.bonusGain -= 32;
					}
					else
					{
						s.bonusProgress += s.bonusGain;
						s.bonusGain = 0;
					}
					if ( s.bonusProgress >= s.bonusGoal )
					{
						s.bonusGain = 0;
						s.bonusProgress = s.bonusGoal;
					}
				}
				else
				if ( s.bonusProgress == s.bonusGoal && s.bonusIndex < 2 )
				{
					// bonus bar is full, the multiplier is raised now
					s.bonusProgress = s.bonusGoal >> 2;
					s.bonusParticles.setOrigin( null, s.bonusPoint.x >> 8, ( s.bonusPoint.y >> 8 ) - ( s.backdropImage.getHeight() >> 1 ) - 4, ( byte ) 2 );
					s.particleSprite.setPlayback( particleFrames, ( byte ) 0, 1, 1 );
					s.bonusParticles.start( s.particleSprite, 25, false );
					s.bonusParticles.launch();
					if ( s.sound )
					{
						s.canvas.getSoundPlayer().play( 65574 );
					}
					switch ( s.multiplier )
					{
					case 1:
					{
						s.multiplier = 2;
						s.bonusIndex = 0;
						break;
					}
					case 2:
					{
						s.multiplier = 5;
						s.bonusIndex = 1;
						break;
					}
					case 5:
					{
						s.multiplier = 10;
						s.bonusIndex = 2;
						break;
					}
					}
					s.bonusSprites[ s.bonusIndex ].setPlayback( new byte[] { -1, 0, 1, 2, 3 }, ( byte ) 0, 1, 2 );
					s.bonusSprite.setPlayback( new byte[] { 0, 1, 2, 3, 4, -1 }, ( byte ) 0, 1, 2 );
					s.glowSprite.setPlayback( new byte[] { 0, 1, 2, 3 }, ( byte ) 0, -1, 2 );
					s.multiplierLost = false;
				}
				else
				if ( s.state == 2 )
				{
					// the bonus bar drops every second
					if ( s.stateStart - s.lastBonusTick >= 1000 )
					{
						s.bonusProgress -= 32;
						if ( s.bonusProgress < 0 )
						{
							s.bonusProgress = 0;
							if ( s.multiplier > 1 )
							{
								s.multiplierLost = true;
							}
							s.multiplier = 1;
						}
						s.lastBonusTick = s.stateStart;
					}
				}
				else
				{
					s.lastBonusTick = s.stateStart;
				}
			}
		}

		switch ( state )
		{
		case 1:
		{
			// reveal the cards one by one
			if ( active )
			{
				if ( ( hasScoreboard && dialogLines != null ) || !hasScoreboard )
				{
					if ( cursorRow < 0 )
					{
						cursorRow++;
					}
					if ( cursorRow < faceUp.length )
					{
						// advance to the next card
						do
						{
							cursorCol++;
							if ( cursorCol >= faceUp[ cursorRow ].length )
							{
								cursorCol = 0;
								cursorRow++;
							}
						} while ( cursorRow < faceUp.length && !faceUp[ cursorRow ][ cursorCol ] );
					}

					// update all sprite animations of previously revealed cards
					for ( int row = 0; row <= cursorRow && row < faceUp.length; row++ )
					{
						for ( int col = 0; col < faceUp[ row ].length; col++ )
						{
							if ( row == cursorRow && col > cursorCol )
							{
								break;
							}
							if ( faceUp[ row ][ col ] && !cardSprites[ row ][ col ].update() )
							{
								complete = false;
							}
						}
					}
				}
				if ( complete )
				{
					reloadImages = false;
					if ( hasScoreboard && dialogLines == null && doUpdate )
					{
						// show the scoreboard dialog message
						startMessage( game.strings.getString( 131083 ), true );
						String[] lines;
						if ( !hasBonusBar && !hasClock )
						{
							lines = game.strings.wrapById( 131095, ( byte ) -1, 5, canvas.canvasWidth - 5 );
						}
						else
						{
							lines = game.strings.wrapById( 131095, ( byte ) -1, backdropImage.getWidth() << 1, canvas.canvasWidth - ( backdropImage.getWidth() << 1 ) );
						}
						dialogLines = new String[ 2 + lines.length ];
						dialogLines[ 0 ] = game.strings.getString( 131083 );
						dialogLines[ 1 ] = Integer.toString( rowTotal );
						for ( int i = 0; i < lines.length; i++ )
						{
							dialogLines[ i + 2 ] = lines[ i ];
						}
						messageStart = System.currentTimeMillis();
						break;
					}
					if ( doUpdate )
					{
						showStartBanner( true );
					}
				}
			}
			break;
		}
		case 2:
		{
			// check if any move is left
			if ( checkMoves() )
			{
				if ( pausePending )
				{
					pause();
				}
				updateNeighbours( cursorCol, cursorRow );

				// move the cursor or the held card, unless the tutorial has no
				// moves left
				if ( !tutorial || ( tutorial && movesLeft > 0 ) )
				{
					if ( canvas.consumeKey( '\u0002', false ) )
					{
						if ( !holding )
						{
							moveCursor( 0, -1 );
						}
						else
						if ( canMoveUp )
						{
							moveCard( 0, -2 );
						}
					}
					else
					if ( canvas.consumeKey( '\u0080', false ) )
					{
						if ( !holding )
						{
							moveCursor( 0, 1 );
						}
						else
						if ( canMoveDown )
						{
							moveCard( 0, 2 );
						}
					}
					else
					if ( canvas.consumeKey( '\b', false ) )
					{
						if ( !holding )
						{
							moveCursor( -1, 0 );
						}
						else
						if ( canMoveLeft )
						{
							moveCard( -2, 0 );
						}
					}
					else
					if ( canvas.consumeKey( ' ', false ) )
					{
						if ( !holding )
						{
							moveCursor( 1, 0 );
						}
						else
						if ( canMoveRight )
						{
							moveCard( 2, 0 );
						}
					}
				}
				if ( canvas.consumeKey( '\u0010', false ) )
				{
					toggleHold();
					break;
				}
				if ( canvas.consumeKey( '\u1000', false ) )
				{
					pause();
					break;
				}
				if ( canvas.consumeKey( '\u2000', false ) )
				{
					if ( undoAllowed )
					{
						// undo the last move
						undoRow = -1;
						undoCol = -1;
						targetRow = -1;
						targetCol = -1;
						switch ( s.moveDir )
						{
						case 0:
						{
							undoCol = s.jumpedCol;
							undoRow = ( byte ) ( s.jumpedRow - 1 );
							targetCol = s.jumpedCol;
							targetRow = ( byte ) ( s.jumpedRow + 1 );
							break;
						}
						case 1:
						{
							undoCol = s.jumpedCol;
							undoRow = ( byte ) ( s.jumpedRow + 1 );
							targetCol = s.jumpedCol;
							targetRow = ( byte ) ( s.jumpedRow - 1 );
							break;
						}
						case 2:
						{
							undoCol = ( byte ) ( s.jumpedCol - 1 );
							undoRow = s.jumpedRow;
							targetCol = ( byte ) ( s.jumpedCol + 1 );
							targetRow = s.jumpedRow;
							break;
						}
						case 3:
						{
							undoCol = ( byte ) ( s.jumpedCol + 1 );
							undoRow = s.jumpedRow;
							targetCol = ( byte ) ( s.jumpedCol - 1 );
							targetRow = s.jumpedRow;
							break;
						}
						}
						if ( undoCol >= 0 && undoRow >= 0 && targetCol >= 0 && targetRow >= 0 )
						{
							s.moveDir = -1;
							int y = ( ( s.canvas.canvasHeight - s.occupied.length * s.slotSprite.frameHeight ) >> 1 ) + ( s.slotSprite.frameHeight >> 1 );
							int x = ( ( s.canvas.canvasWidth - s.occupied[ 0 ].length * s.slotSprite.frameWidth ) >> 1 ) + ( s.slotSprite.frameWidth >> 1 );
							movingRect = new Tween( x + undoCol * s.slotSprite.frameWidth, y + undoRow * s.slotSprite.frameHeight, x + targetCol * s.slotSprite.frameWidth, y + targetRow * s.slotSprite.frameHeight, 10 );
							faceUp[ undoRow ][ undoCol ] = false;
							faceUp[ jumpedRow ][ jumpedCol ] = true;
							s.holding = false;
							s.updateNeighbours( s.cursorCol, s.cursorRow );
							cardSprites[ undoRow ][ undoCol ].setPlayback( pickFrames, ( byte ) 0, 1, 2 );
							cardSprites[ jumpedRow ][ jumpedCol ].setPlayback( dropFrames, ( byte ) 0, 1, 1 );
							if ( cardIndex != null && cardIndex[ undoRow ][ undoCol ] >= 0 )
							{
								flipSprite.setPlayback( flipFrames, ( byte ) 0, 1, 2 );
							}
							state = 6;
						}
						break;
					}
					pauseStart = System.currentTimeMillis();
					askQuit();
				}
			}
			break;
		}
		case 3:
		{
			// update the animation of the jumped card until it is removed
			boolean dropped = false;
			if ( cardSprites[ jumpedRow ][ jumpedCol ].update() )
			{
				// collect a time card lying on the removed card
				if ( cardIndex != null && cardIndex[ jumpedRow ][ jumpedCol ] >= 0 )
				{
					usedAnims[ cardIndex[ jumpedRow ][ jumpedCol ] ] = false;
					pendingAnim = cardIndex[ jumpedRow ][ jumpedCol ];
					cardIndex[ jumpedRow ][ jumpedCol ] = -1;
					boostTime += 5000;
				}

				// update pending score values
				if ( pointsPopupPoint == null && scored )
				{
					lastMovePoints = addPendingPoints( 20, true );
					int y = ( ( canvas.canvasHeight - occupied.length * slotSprite.frameHeight ) >> 1 ) + ( slotSprite.frameHeight >> 1 );
					int x = ( ( canvas.canvasWidth - occupied[ 0 ].length * slotSprite.frameWidth ) >> 1 ) + ( slotSprite.frameWidth >> 1 );
					pointsPopupPoint = new Tween( x + jumpedCol * slotSprite.frameWidth, y + jumpedRow * slotSprite.frameHeight, x + jumpedCol * slotSprite.frameWidth, y + jumpedRow * slotSprite.frameHeight - 20, 20 );
				}
				if ( sound )
				{
					canvas.getSoundPlayer().play( 65573 );
				}
				if ( removeParticles.advance( false ) )
				{
					dropped = true;
				}
			}
			if ( movingRect.step() & cardSprites[ cursorRow ][ cursorCol ].update() & dropped )
			{
				finishMove();
			}
			break;
		}
		case 4:
		{
			if ( canvas.consumeKey( '\u1000', false ) )
			{
				resumeGame();
				break;
			}
			if ( canvas.consumeKey( '\u2000', false ) )
			{
				askQuit();
			}
			break;
		}
		case 5:
		{
			if ( canvas.consumeKey( '\u1000', false ) )
			{
				if ( scored )
				{
					// check if we got a good score
					selectedRow = insertResult();
					if ( selectedRow < 0 )
					{
						endRound();
						break;
					}
					showHighScores( true, false );
					break;
				}
				endRound();
				break;
			}
			if ( canvas.consumeKey( '\u2000', false ) )
			{
				pause();
			}
			break;
		}
		case 6:
		{
			// update the animation of the card moving back
			if ( movingRect.step() & cardSprites[ undoRow ][ undoCol ].update() & cardSprites[ jumpedRow ][ jumpedCol ].update() )
			{
				finishMove();
			}
			break;
		}
		case 7:
		{
			if ( messageA.isFinished() && System.currentTimeMillis() - messageStart >= 250 )
			{
				showStartBanner( false );
			}
			break;
		}
		case 8:
		{
			if ( messageA.isFinished() )
			{
				// start playing with the cursor in the center
				cursorRow = ( short ) ( s.faceUp.length >> 1 );
				cursorCol = ( short ) ( s.faceUp[ cursorRow ].length >> 1 );
				s.updateNeighbours( s.cursorCol, s.cursorRow );
				s.pauseStart = System.currentTimeMillis();
				s.centerCursor();
				s.resumeGame();
				s.stateStart = System.currentTimeMillis();
				s.lastTick = s.stateStart;
			}
			break;
		}
		case 9:
		{
			if ( sound && !soundPlayed )
			{
				canvas.getSoundPlayer().play( 65577 );
				soundPlayed = true;
			}
			if ( messageA.isFinished() & messageB.isFinished() )
			{
				if ( canvas.consumeKey( '\u1000', false ) || canvas.consumeKey( '\u0010', false ) || System.currentTimeMillis() - messageStart >= 6000 || canvas.isBusy() )
				{
					showLostBanner( false );
					soundPlayed = false;
				}
			}
			break;
		}
		case 10:
		{
			if ( messageA.isFinished() & messageB.isFinished() )
			{
				if ( System.currentTimeMillis() - messageStart >= 250 )
				{
					if ( hasScoreboard )
					{
						if ( timeRemaining <= 0 )
						{
							startMessage( game.strings.getString( 131097 ), false );
						}
						else
						{
							startMessage( game.strings.getString( 131096 ), false );
						}
					}
					else
					{
						endRound();
					}
				}
			}
			break;
		}
		case 12:
		{
			if ( messageC.isFinished() )
			{
				showCompleteBanner( true, true );
			}
			break;
		}
		case 13:
		{
			if ( sound && !soundPlayed )
			{
				canvas.getSoundPlayer().play( 65576 );
				soundPlayed = true;
			}
			if ( messageA.isFinished() & messageB.isFinished() )
			{
				if ( canvas.consumeKey( '\u1000', false ) || canvas.consumeKey( '\u0010', false ) || System.currentTimeMillis() - messageStart >= 6000 || canvas.isBusy() )
				{
					if ( listener.isDone() || names == null )
					{
						showCompleteBanner( false, true );
					}
					else
					{
						// check if we got a good score
						selectedRow = insertResult();
						if ( selectedRow >= 0 )
						{
							showCompleteBanner( false, false );
						}
						else
						{
							showCompleteBanner( false, true );
						}
					}
					soundPlayed = false;
				}
			}
			break;
		}
		case 14:
		{
			if ( messageC.isFinished() & messageA.isFinished() & messageB.isFinished() & complete )
			{
				showHighScores( true, true );
			}
			break;
		}
		case 15:
		{
			if ( messageC.isFinished() & messageA.isFinished() & messageB.isFinished() & complete )
			{
				showHighScores( true, false );
			}
			break;
		}
		case 16:
		case 20:
		{
			if ( !messageC.isFinished() )
			{
				complete = false;
			}

			// update all row points
			for ( int i = 0; i < rowRects.length; i++ )
			{
				if ( !rowRects[ i ].step() )
				{
					complete = false;
				}
			}

			// update trophy, if shown
			if ( state == 20 )
			{
				if ( !trophyPoint.step() )
				{
					complete = false;
				}
			}
			if ( complete )
			{
				if ( state == 20 )
				{
					// end the high score review mode
					if ( canvas.consumeKey( '\u1000', false ) || canvas.consumeKey( '\u0010', true ) || System.currentTimeMillis() - messageStart >= 6000 || canvas.isBusy() )
					{
						showHighScores( false, true );
					}
				}
				else
				{
					state = 17;
				}
			}
			break;
		}
		case 17:
		{
			// edit the letters of the new high score name
			if ( canvas.consumeKey( '\u0002', false ) )
			{
				StringBuffer name = new StringBuffer( names[ selectedRow ] );
				if ( names[ selectedRow ].charAt( letterIndex ) == 'Z' )
				{
					name.setCharAt( letterIndex, 'A' );
				}
				else
				{
					name.setCharAt( letterIndex, ( char ) ( names[ selectedRow ].charAt( letterIndex ) + 1 ) );
				}
				names[ selectedRow ] = name.toString();
			}
			else
			if ( canvas.consumeKey( '\u0080', false ) )
			{
				StringBuffer name = new StringBuffer( names[ selectedRow ] );
				if ( names[ selectedRow ].charAt( letterIndex ) == 'A' )
				{
					name.setCharAt( letterIndex, 'Z' );
				}
				else
				{
					name.setCharAt( letterIndex, ( char ) ( names[ selectedRow ].charAt( letterIndex ) - 1 ) );
				}
				names[ selectedRow ] = name.toString();
			}
			else
			if ( canvas.consumeKey( '\b', false ) )
			{
				letterIndex--;
				if ( letterIndex < 0 )
				{
					letterIndex = 2;
				}
			}
			else
			if ( canvas.consumeKey( ' ', false ) )
			{
				letterIndex++;
				if ( letterIndex > 2 )
				{
					letterIndex = 0;
				}
			}
			else
			if ( canvas.consumeKey( '\u1000', false ) || canvas.consumeKey( '\u0010', true ) )
			{
				// close the gap around the edited line
				rowRects[ selectedRow ].setTarget( 0, ( rowRects[ selectedRow ].y >> 8 ) - selector.frameHeight - 2, 20 );
				rowRects[ selectedRow ].setMode( ( byte ) 2 );
				for ( int i = selectedRow + 1; i < rowRects.length; i++ )
				{
					rowRects[ i ].setTarget( 0, ( rowRects[ i ].y >> 8 ) - ( selector.frameHeight << 1 ) - 4, 20 );
					rowRects[ i ].setMode( ( byte ) 2 );
				}
				messageStart = System.currentTimeMillis();
				canvas.hideSoftLabel( 4096 );
				state = 19;
			}
			break;
		}
		case 18:
		case 22:
		{
			if ( !messageC.isFinished() )
			{
				complete = false;
			}

			// update all row points
			for ( int i = rowRects.length - 1; i >= 0; i-- )
			{
				if ( !rowRects[ i ].step() )
				{
					complete = false;
				}
			}

			// update trophy, if shown
			if ( state == 22 )
			{
				if ( !trophyPoint.step() )
				{
					complete = false;
				}
			}
			if ( complete )
			{
				endRound();
			}
			break;
		}
		case 19:
		{
			// update all row points
			for ( int i = 0; i < rowRects.length; i++ )
			{
				if ( !rowRects[ i ].step() )
				{
					complete = false;
					break;
				}
			}
			if ( complete && System.currentTimeMillis() - messageStart >= 6000 )
			{
				showHighScores( false, false );
			}
			break;
		}
		case 23:
		{
			if ( !canvas.consumeKey( '\u1000', false ) && !canvas.consumeKey( '\u0010', false ) && System.currentTimeMillis() - messageStart < 6000 && !canvas.isBusy() )
			{
				break;
			}

			// continue revealing the cards
			state = 1;
			canvas.hideSoftLabel( 4096 );
			break;
		}
		case 24:
		{
			if ( !canvas.consumeKey( '\u1000', false ) && !canvas.consumeKey( '\u0010', false ) && System.currentTimeMillis() - messageStart < 6000 && !canvas.isBusy() )
			{
				break;
			}
			if ( names != null && scores != null )
			{
				// check if we got a good score
				selectedRow = insertResult();
				if ( selectedRow < 0 )
				{
					showHighScores( true, true );
				}
				else
				{
					showHighScores( true, false );
				}
			}
			else
			{
				endRound();
			}
			break;
		}
		case 25:
		{
			// count the remaining time, bonus and cards into points
			complete = true;
			if ( hasClock )
			{
				if ( timeRemaining >= 1000 )
				{
					timeBonusPoints += 10;
					addPendingPoints( 10, false );
					timeRemaining -= 1000;
					complete = false;
				}
				else
				if ( timeRemaining > 0 )
				{
					timeBonusPoints += timeRemaining / 100;
					addPendingPoints( ( int ) ( timeRemaining / 100 ), false );
					timeRemaining = 0;
					complete = false;
				}
			}
			if ( hasBonusBar )
			{
				if ( bonusProgress >= 64 )
				{
					bonusBarPoints += 10;
					addPendingPoints( 10, false );
					bonusProgress -= 64;
					complete = false;
				}
				else
				if ( bonusProgress > 0 )
				{
					bonusBarPoints += ( bonusProgress * 2560 ) >> 16;
					addPendingPoints( ( int ) ( ( bonusProgress * 2560 ) >> 16 ), false );
					bonusProgress = 0;
					complete = false;
				}
			}
			int target = ( rowsDone - rowTotal ) * 100;
			if ( target < 0 )
			{
				target = 0;
			}
			if ( extraCardPoints < target )
			{
				extraCardPoints += 10;
				addPendingPoints( 10, false );
				complete = false;
			}
			if ( bonusPending > 0 )
			{
				complete = false;
			}
			if ( complete )
			{
				if ( messageStart < 0 )
				{
					canvas.showSoftLabel( 4096, 65540 );
					messageStart = System.currentTimeMillis();
				}
				if ( !canvas.consumeKey( '\u1000', false ) && !canvas.consumeKey( '\u0010', false ) && System.currentTimeMillis() - messageStart < 6000 && !canvas.isBusy() )
				{
					break;
				}
				slideDisplays( false, true, false, true, true );
				resetCursor( false );
				messageC.layout( game.strings.getString( 131081 ), false, canvas.canvasWidth >> 1, ( byte ) 4, digitStrip.getHeight() + 5, ( byte ) 8, 0, ( byte ) 2, digitStrip.getHeight() + 5, ( byte ) 8, 10, 1, ( byte ) 1, ( byte ) 16 );
				canvas.hideSoftLabel( 4096 );
				flying = false;
				state = 27;
				break;
			}
			if ( !canvas.consumeKey( '\u0010', false ) && !canvas.isBusy() )
			{
				break;
			}

			// just award remaining points
			if ( hasClock )
			{
				int tens = ( int ) ( timeRemaining / 1000 );
				timeBonusPoints += tens * 10;
				addPendingPoints( tens * 10, false );
				int ones = ( int ) ( timeRemaining % 1000 / 100 );
				timeBonusPoints += ones;
				addPendingPoints( ones, false );
				timeRemaining = 0;
			}
			if ( hasBonusBar )
			{
				int tens = ( int ) ( bonusProgress / 64 );
				bonusBarPoints += tens * 10;
				addPendingPoints( tens * 10, false );
				int ones = ( int ) ( ( bonusProgress % 64 * 2560 ) >> 16 );
				bonusBarPoints += ones;
				addPendingPoints( ones, false );
				bonusProgress = 0;
			}
			extraCardPoints = target;
			score += bonusPending;
			bonusPending = 0;
			break;
		}
		case 26:
		{
			if ( messageA.isFinished() & messageB.isFinished() )
			{
				state = 25;
				messageStart = -1;
			}
			break;
		}
		case 29:
		{
			if ( messageA.isFinished() & messageB.isFinished() )
			{
				if ( System.currentTimeMillis() - messageStart >= 250 )
				{
					showTimeWarning( false );
				}
			}
			break;
		}
		case 30:
		{
			if ( messageA.isFinished() & messageB.isFinished() )
			{
				state = savedState;
				stateStart += System.currentTimeMillis() - pauseStart;
				lastTick = stateStart;
			}
			break;
		}
		case 31:
		{
			if ( messageA.isFinished() & messageB.isFinished() & messageC.isFinished() )
			{
				slideDisplays( false, true, true, true, true );
				resetCursor( false );
				messageC.layout( game.strings.getString( 131081 ), false, canvas.canvasWidth >> 1, ( byte ) 4, digitStrip.getHeight() + 5, ( byte ) 8, 0, ( byte ) 2, digitStrip.getHeight() + 5, ( byte ) 8, 10, 1, ( byte ) 1, ( byte ) 16 );
				canvas.hideSoftLabel( 4096 );
				flying = false;
				state = 32;
			}
			break;
		}
		}

		// advance the cursor animations
		holdCursorSprite.update();
		moveCursorSprite.update();
		noMoveCursorSprite.update();
		emptyCellCursorSprite.update();
		if ( !cursorRect.step() )
		{
			complete = false;
		}
		if ( state == 11 )
		{
			if ( complete && listener != null )
			{
				listener.update();
				releaseBoard( false );
			}
		}
		else
		if ( state != 27 && state != 32 )
		{
			if ( state == 28 )
			{
				// reset the scoring for the next level
				listener.reset();
				bonusPending = 0;
				penaltyPending = 0;
				multiplier = 1;
				lastMovePoints = 0;
				timeBonusPoints = 0;
				bonusBarPoints = 0;
				extraCardPoints = 0;
				blink = false;
				clockFillHidden = false;
				messageC.text = null;
				dialogLines = null;
				cardIndex = new byte[ faceUp.length ][ faceUp[ 0 ].length ];
				for ( int i = 0; i < cardIndex.length; i++ )
				{
					for ( int j = 0; j < cardIndex[ i ].length; j++ )
					{
						cardIndex[ i ][ j ] = -1;
					}
				}
				usedAnims = new boolean[ 4 ];
				usedAnims[ 0 ] = false;
				usedAnims[ 1 ] = false;
				usedAnims[ 2 ] = false;
				usedAnims[ 3 ] = false;
				pendingAnim = -1;
			}
		}
		else
		if ( messageC.isFinished() & complete )
		{
			if ( listener != null && listener.isDone() )
			{
				state = 28;
			}
			else
			{
				state = 11;
			}
		}
		return complete;
	}

	/**
	 * Start scoring points for every move.
	 *
	 * @param loadMode not used
	 * @param initialScore the score to start with
	 */
	public final void startScoring( boolean loadMode, int initialScore )
	{
		scored = true;
		if ( scored )
		{
			score = initialScore;
			bonusPending = 0;
			multiplier = 1;
			lastMovePoints = 0;

			// load the digit strip
			if ( digitStrip == null )
			{
				digitStrip = game.resources.getImage( 11 );
			}

			// move the score display onto the screen
			slideDisplays( true, false, true, false, false );
		}
	}

	/**
	 * Setup the timer.
	 *
	 * @param loadMode not used
	 * @param seconds the number of seconds
	 */
	public final void startTimer( boolean loadMode, int seconds )
	{
		hasClock = true;
		if ( hasClock )
		{
			// set the time limit
			timeLimit = seconds * 1000;
			timeRemaining = timeLimit;
			boostTime = 0;
			lastTick = 0;
			blink = false;
			clockFillHidden = false;
			loadGaugeBackdrop();

			// load the clock gauge fill
			if ( clockFill == null )
			{
				clockFill = game.resources.getImage( 4 );
			}

			// load the clock icon
			if ( clockIcon == null || reloadImages )
			{
				switch ( tableType )
				{
				case 3:
				{
					clockIcon = game.resources.loadFrame( 5, 21 );
					break;
				}
				case 5:
				{
					clockIcon = game.resources.loadFrame( 5, 19 );
					break;
				}
				case 7:
				{
					clockIcon = game.resources.loadFrame( 5, 20 );
					break;
				}
				case 48:
				{
					clockIcon = game.resources.getImage( 5 );
					break;
				}
				}
			}

			// load the animations for the time cards
			cardAnims = new SpriteAnimation[ 4 ];
			cardAnims[ 0 ] = new SpriteAnimation( canvas, 27 );
			cardAnims[ 1 ] = new SpriteAnimation( cardAnims[ 0 ] );
			cardAnims[ 2 ] = new SpriteAnimation( cardAnims[ 0 ] );
			cardAnims[ 3 ] = new SpriteAnimation( cardAnims[ 0 ] );
			flipSprite = new SpriteAnimation( canvas, 28 );
			cardIndex = new byte[ faceUp.length ][ faceUp[ 0 ].length ];
			for ( int i = 0; i < cardIndex.length; i++ )
			{
				for ( int j = 0; j < cardIndex[ i ].length; j++ )
				{
					cardIndex[ i ][ j ] = -1;
				}
			}
			usedAnims = new boolean[ 4 ];
			usedAnims[ 0 ] = false;
			usedAnims[ 1 ] = false;
			usedAnims[ 2 ] = false;
			usedAnims[ 3 ] = false;
			pendingAnim = -1;

			// move the clock onto the screen
			slideDisplays( true, true, false, false, false );
		}
	}

	/**
	 * Load the backdrop image of the gauges for the current table type.
	 */
	private void loadGaugeBackdrop()
	{
		if ( backdropImage == null || reloadImages )
		{
			switch ( tableType )
			{
			case 3:
			{
				backdropImage = game.resources.loadFrame( 3, 18 );
				break;
			}
			case 5:
			{
				backdropImage = game.resources.loadFrame( 3, 16 );
				break;
			}
			case 7:
			{
				backdropImage = game.resources.loadFrame( 3, 17 );
				break;
			}
			case 48:
			{
				backdropImage = game.resources.getImage( 3 );
				break;
			}
			}
		}
	}

	/**
	 * Start the scoreboard of removed cards.
	 *
	 * @param loadMode not used
	 * @param tolerance the number of cards that may stay on the board
	 */
	public final void startScoreboard( boolean loadMode, int tolerance )
	{
		hasScoreboard = true;
		if ( hasScoreboard )
		{
			// count the cards on the board
			rowCount = 0;
			rowsDone = 0;
			for ( int i = 0; i < faceUp.length; i++ )
			{
				for ( int j = 0; j < faceUp[ i ].length; j++ )
				{
					if ( faceUp[ i ][ j ] )
					{
						rowCount++;
					}
				}
			}
			rowTotal = rowCount - tolerance;
			if ( rowTotal >= rowCount )
			{
				rowTotal = rowCount - 1;
			}

			// create the marker sprites
			if ( rowSprite == null )
			{
				rowSprite = new SpriteAnimation( canvas, 29 );
			}
			if ( rowSprite2 == null )
			{
				rowSprite2 = new SpriteAnimation( canvas, 29, 15 );
			}

			// load the digit strip
			if ( digitStrip == null )
			{
				digitStrip = game.resources.getImage( 11 );
			}

			// move the markers onto the screen
			slideDisplays( true, false, false, false, true );
		}
	}

	/**
	 * Set the high score entries.
	 *
	 * @param newNames names of the entries
	 * @param newScores scores or times of the entries
	 */
	public final void setScores( String[] newNames, int[] newScores )
	{
		names = new String[ newNames.length ];
		System.arraycopy( newNames, 0, names, 0, newNames.length );
		scores = new int[ newScores.length ];
		System.arraycopy( newScores, 0, scores, 0, newScores.length );
	}

	/**
	 * Create the level from a byte array.
	 *
	 * @param data the byte array
	 * @param loadMode whether the game modes of the level are started
	 */
	private void loadLevel( byte[] data, boolean loadMode )
	{
		int i = 0;
		hasConstraints = false;
		moveDir = -1;
		undoCol = -1;
		undoRow = -1;
		while ( i < data.length )
		{
			switch ( data[ i++ ] )
			{
			case 0:
			{
				byte rows = data[ i++ ];
				byte cols = data[ i++ ];

				// create the required arrays
				occupied = new boolean[ rows ][ cols ];
				faceUp = new boolean[ rows ][ cols ];
				previousFaceUp = new boolean[ rows ][ cols ];
				mustEndEmpty = new boolean[ rows ][ cols ];
				mustEndWithCard = new boolean[ rows ][ cols ];
				break;
			}
			case 1:
			{
				int time = PngSheet.readInt( data, i );
				i += 4;
				if ( loadMode )
				{
					timed = true;
					if ( timed )
					{
						countdown = time > 0;
						elapsed = time;
						if ( digitStrip == null )
						{
							digitStrip = game.resources.getImage( 11 );
						}
						slideDisplays( true, false, true, false, false );
					}
				}
				break;
			}
			case 2:
			{
				int steps = data[ i++ ] & 255;
				if ( loadMode )
				{
					tutorial = true;
					if ( tutorial )
					{
						movesLeft = ( byte ) steps;
					}
				}
				break;
			}
			case 3:
			{
				if ( data[ i++ ] >= 1 )
				{
					undoAllowed = true;
				}
				else
				{
					undoAllowed = false;
				}
				break;
			}
			case 4:
			{
				int tolerance = data[ i++ ] & 255;
				if ( loadMode )
				{
					startScoreboard( true, tolerance );
				}
				break;
			}
			case 5:
			{
				for ( int row = 0; row < occupied.length; row++ )
				{
					for ( int col = 0; col < occupied[ row ].length; col++ )
					{
						switch ( data[ i ] )
						{
						case 0:
						{
							occupied[ row ][ col ] = false;
							faceUp[ row ][ col ] = false;
							previousFaceUp[ row ][ col ] = false;
							mustEndEmpty[ row ][ col ] = false;
							mustEndWithCard[ row ][ col ] = false;
							break;
						}
						case 1:
						{
							occupied[ row ][ col ] = true;
							faceUp[ row ][ col ] = false;
							previousFaceUp[ row ][ col ] = false;
							mustEndEmpty[ row ][ col ] = false;
							mustEndWithCard[ row ][ col ] = false;
							break;
						}
						case 2:
						{
							occupied[ row ][ col ] = true;
							faceUp[ row ][ col ] = true;
							previousFaceUp[ row ][ col ] = true;
							mustEndEmpty[ row ][ col ] = false;
							mustEndWithCard[ row ][ col ] = false;
							break;
						}
						case 3:
						{
							occupied[ row ][ col ] = true;
							faceUp[ row ][ col ] = true;
							previousFaceUp[ row ][ col ] = true;
							mustEndEmpty[ row ][ col ] = true;
							mustEndWithCard[ row ][ col ] = false;
							break;
						}
						case 4:
						{
							occupied[ row ][ col ] = true;
							faceUp[ row ][ col ] = true;
							previousFaceUp[ row ][ col ] = true;
							mustEndEmpty[ row ][ col ] = false;
							mustEndWithCard[ row ][ col ] = true;
							break;
						}
						case 5:
						{
							occupied[ row ][ col ] = true;
							faceUp[ row ][ col ] = false;
							previousFaceUp[ row ][ col ] = false;
							mustEndEmpty[ row ][ col ] = true;
							mustEndWithCard[ row ][ col ] = false;
							break;
						}
						case 6:
						{
							occupied[ row ][ col ] = true;
							faceUp[ row ][ col ] = false;
							previousFaceUp[ row ][ col ] = false;
							mustEndEmpty[ row ][ col ] = false;
							mustEndWithCard[ row ][ col ] = true;
							break;
						}
						}
						if ( mustEndEmpty[ row ][ col ] || mustEndWithCard[ row ][ col ] )
						{
							hasConstraints = true;
						}
						i++;
					}
				}
				break;
			}
			case 6:
			{
				int seconds = data[ i++ ] & 255;
				if ( loadMode )
				{
					this.startTimer( true, seconds );
				}
				break;
			}
			case 7:
			{
				int goal = data[ i++ ] & 255;
				if ( loadMode )
				{
					hasBonusBar = true;
					if ( hasBonusBar )
					{
						bonusGoal = goal << 8;
						bonusProgress = 0;
						bonusGain = 0;
						lastBonusTick = 0;
						bonusIndex = -1;
						multiplierLost = false;
						loadGaugeBackdrop();
						if ( tickSprite == null )
						{
							switch ( tableType )
							{
							case 3:
							{
								tickSprite = new SpriteAnimation( canvas, 30, 21 );
								glowSprite = new SpriteAnimation( canvas, 35, 21 );
								break;
							}
							case 5:
							{
								tickSprite = new SpriteAnimation( canvas, 30, 19 );
								glowSprite = new SpriteAnimation( canvas, 35, 19 );
								break;
							}
							case 7:
							{
								tickSprite = new SpriteAnimation( canvas, 30, 20 );
								glowSprite = new SpriteAnimation( canvas, 35, 20 );
								break;
							}
							case 48:
							{
								tickSprite = new SpriteAnimation( canvas, 30 );
								glowSprite = new SpriteAnimation( canvas, 35 );
								break;
							}
							}
						}
						else
						{
							switch ( tableType )
							{
							case 3:
							{
								tickSprite.setSheet( 30, 21 );
								glowSprite.setSheet( 35, 21 );
								break;
							}
							case 5:
							{
								tickSprite.setSheet( 30, 19 );
								glowSprite.setSheet( 35, 19 );
								break;
							}
							case 7:
							{
								tickSprite.setSheet( 30, 20 );
								glowSprite.setSheet( 35, 20 );
								break;
							}
							case 48:
							{
								tickSprite.setSheet( 30, -1 );
								glowSprite.setSheet( 35, -1 );
								break;
							}
							}
						}
						if ( bonusSprite == null )
						{
							bonusSprite = new SpriteAnimation( canvas, 34 );
						}
						bonusSprite.buildFrames();
						if ( bonusSprites == null )
						{
							bonusSprites = new SpriteAnimation[ 3 ];
							bonusSprites[ 0 ] = new SpriteAnimation( canvas, 31 );
							bonusSprites[ 1 ] = new SpriteAnimation( canvas, 32 );
							bonusSprites[ 2 ] = new SpriteAnimation( canvas, 33 );
						}
						bonusIndex = -1;
						slideDisplays( true, false, false, true, false );
					}
				}
				break;
			}
			case 8:
			{
				int initialScore = PngSheet.readInt( data, i );
				i += 4;
				if ( loadMode )
				{
					this.startScoring( true, initialScore );
				}
				break;
			}
			}
		}
	}

	/**
	 * Set a new table type and level.
	 *
	 * @param index the new level index
	 * @param newTableType the index of the new table type
	 * @param loadMode whether the game modes of the level are started
	 */
	public final void setTable( int index, int newTableType, boolean loadMode )
	{
		byte[] data = game.resources.getBlock( index );

		// create the board sprites
		tableType = newTableType;
		if ( boardSprite == null )
		{
			boardSprite = new SpriteAnimation( canvas, 13, tableType );
		}
		else
		{
			boardSprite.setSheet( 13, tableType );
		}
		if ( slotSprite == null )
		{
			slotSprite = new SpriteAnimation( canvas, 14, tableType + 1 );
		}
		else
		{
			slotSprite.setSheet( 14, tableType + 1 );
		}
		switch ( tableType )
		{
		case 3:
		{
			bonusFillImage = game.resources.loadFrame( 4, 23 );
			break;
		}
		case 5:
		{
			bonusFillImage = game.resources.loadFrame( 4, 24 );
			break;
		}
		case 7:
		{
			bonusFillImage = game.resources.loadFrame( 4, 25 );
			break;
		}
		case 48:
		{
			bonusFillImage = game.resources.loadFrame( 4, 22 );
			break;
		}
		}

		// the digit strip places the titles of every level, also of those without time or score
		if ( digitStrip == null )
		{
			digitStrip = game.resources.getImage( 11 );
		}

		// load the current level
		loadLevel( data, loadMode );

		// create cursor and slot sprites
		holdCursorSprite = new SpriteAnimation( canvas, 17 );
		moveCursorSprite = new SpriteAnimation( canvas, 16 );
		noMoveCursorSprite = new SpriteAnimation( canvas, 18 );
		flashSprite = new SpriteAnimation( canvas, 25 );
		markSprite = new SpriteAnimation( canvas, 26 );

		// create the first card sprite animation
		cardSprites = new SpriteAnimation[ occupied.length ][ occupied[ 0 ].length ];
		switch ( this.tableType )
		{
		case 3:
		{
			emptyCellCursorSprite = new SpriteAnimation( canvas, 20 );
			cardSprites[ 0 ][ 0 ] = new SpriteAnimation( canvas, 15, 9 );
			burstSprite = new SpriteAnimation( canvas, 23, 14 );
			particleSprite = new SpriteAnimation( canvas, 24, 14 );
			break;
		}
		case 5:
		{
			emptyCellCursorSprite = new SpriteAnimation( canvas, 21 );
			cardSprites[ 0 ][ 0 ] = new SpriteAnimation( canvas, 15, 10 );
			burstSprite = new SpriteAnimation( canvas, 23, 13 );
			particleSprite = new SpriteAnimation( canvas, 24, 13 );
			break;
		}
		case 7:
		{
			emptyCellCursorSprite = new SpriteAnimation( canvas, 22 );
			cardSprites[ 0 ][ 0 ] = new SpriteAnimation( canvas, 15, 11 );
			burstSprite = new SpriteAnimation( canvas, 23, 12 );
			particleSprite = new SpriteAnimation( canvas, 24, 12 );
			break;
		}
		case 48:
		{
			emptyCellCursorSprite = new SpriteAnimation( canvas, 19 );
			cardSprites[ 0 ][ 0 ] = new SpriteAnimation( canvas, 15 );
			burstSprite = new SpriteAnimation( canvas, 23 );
			particleSprite = new SpriteAnimation( canvas, 24 );
			break;
		}
		}
		emptyCellCursorSprite.setPlayback( cursorFrames, ( byte ) 2, -1, 2 );
		holdCursorSprite.setPlayback( cursorFrames, ( byte ) 2, -1, 2 );
		moveCursorSprite.setPlayback( cursorFrames, ( byte ) 2, -1, 2 );
		noMoveCursorSprite.setPlayback( cursorFrames, ( byte ) 2, -1, 2 );
		removeParticles = new ParticleSystem( canvas );
		bonusParticles = new ParticleSystem( canvas );

		// create all the card sprites
		setupCards( true );
	}

	/**
	 * Load a level into the current table.
	 *
	 * @param index the level index
	 * @param loadMode not used
	 * @param show whether new card sprites are to be created
	 */
	public final void loadTable( int index, boolean loadMode, boolean show )
	{
		byte[] data = game.resources.getBlock( index );
		loadLevel( data, true );
		setupCards( show );
	}

	/**
	 * Setup the card sprites and the flying cards.
	 *
	 * @param reload whether new cards are to be created
	 */
	private void setupCards( boolean reload )
	{
		if ( reload || cardSprites == null )
		{
			cardSprites[ 0 ][ 0 ].setPlayback( dropFrames, ( byte ) 0, 1, 1 );
			for ( int i = 0; i < cardSprites.length; i++ )
			{
				for ( int j = 0; j < cardSprites[ i ].length; j++ )
				{
					if ( i != 0 || j != 0 )
					{
						if ( i > 0 || j > 0 )
						{
							cardSprites[ i ][ j ] = new SpriteAnimation( cardSprites[ 0 ][ 0 ] );
						}
					}
				}
			}
		}

		// start revealing the cards
		resetCursor( true );

		reloadImages = true;

		// create the flying cards and their particle effects
		if ( flyingSprites == null )
		{
			flyingSprites = new SpriteAnimation[ 7 ];
			flyingSprites[ 0 ] = new SpriteAnimation( canvas, 15 );
			flyingSprites[ 0 ].setPlayback( new byte[] { 4 }, ( byte ) 0, 1, 1 );
			flyingSprites[ 1 ] = new SpriteAnimation( canvas, 15, 9 );
			flyingSprites[ 1 ].setPlayback( new byte[] { 4 }, ( byte ) 0, 1, 1 );
			flyingSprites[ 2 ] = new SpriteAnimation( canvas, 15, 10 );
			flyingSprites[ 2 ].setPlayback( new byte[] { 4 }, ( byte ) 0, 1, 1 );
			flyingSprites[ 3 ] = new SpriteAnimation( canvas, 15, 11 );
			flyingSprites[ 3 ].setPlayback( new byte[] { 4 }, ( byte ) 0, 1, 1 );
			flyingSprites[ 4 ] = new SpriteAnimation( holdCursorSprite );
			flyingSprites[ 5 ] = new SpriteAnimation( moveCursorSprite );
			flyingSprites[ 6 ] = new SpriteAnimation( noMoveCursorSprite );
		}
		flyingPoints = new Tween[ 30 ];
		flyingSpriteIndex = new int[ 30 ];
		flyingAnims = new ParticleSystem[ 30 ];
		flyingTargetY = new int[ 30 ];
		flyingArrived = new boolean[ 30 ];
		for ( int i = 0; i < flyingPoints.length; i++ )
		{
			flyingPoints[ i ] = new Tween( canvas.canvasWidth, canvas.canvasHeight );
			flyingSpriteIndex[ i ] = -1;
			flyingAnims[ i ] = new ParticleSystem( canvas );
			flyingTargetY[ i ] = 0;
			flyingArrived[ i ] = false;
		}
		flying = false;
	}

	/**
	 * Setup a listener.
	 *
	 * @param listener the Updatable object to be notified
	 */
	public final void setListener( Updatable listener )
	{
		this.listener = listener;
	}

	/**
	 * Reset the cursor for revealing the cards, or slide it off the screen.
	 *
	 * @param reset true to reset the cursor and start revealing the cards
	 */
	private void resetCursor( boolean reset )
	{
		if ( reset )
		{
			cursorCol = -1;
			cursorRow = -1;
			cursorRect = new Tween();
			centerCursor();
			state = 1;
			return;
		}
		slideCursor( 0, -( getBoardHeight() << 1 ), ( byte ) 1 );
	}

	/**
	 * Start a dialog message.
	 *
	 * @param text the text message
	 * @param footer true to continue revealing the cards after the message
	 */
	private void startMessage( String text, boolean footer )
	{
		if ( !hasBonusBar && !hasClock )
		{
			dialogLines = game.strings.wrapText( text, ( byte ) -1, 5, canvas.canvasWidth - 5 );
		}
		else
		{
			dialogLines = game.strings.wrapText( text, ( byte ) -1, backdropImage.getWidth() << 1, canvas.canvasWidth - ( backdropImage.getWidth() << 1 ) );
		}
		canvas.showSoftLabel( 4096, 65540 );
		canvas.hideSoftLabel( 8192 );
		if ( footer )
		{
			state = 23;
		}
		else
		{
			state = 24;
		}
		messageStart = System.currentTimeMillis();
	}

	/**
	 * Show or hide the message at the start of a level.
	 *
	 * @param show true to show the message, false to hide it
	 */
	private void showStartBanner( boolean show )
	{
		if ( show )
		{
			messageA.layout( game.strings.getString( 131078 ), true, canvas.canvasWidth, ( byte ) 1, canvas.canvasHeight >> 1, ( byte ) 4, canvas.canvasWidth >> 1, ( byte ) 4, canvas.canvasHeight >> 1, ( byte ) 4, 10, 1, ( byte ) 1, ( byte ) 8 );
			messageStart = System.currentTimeMillis() + 500;
			canvas.hideSoftLabel( 4096 );
			canvas.hideSoftLabel( 8192 );
			state = 7;
		}
		else
		{
			messageA.layout( game.strings.getString( 131078 ), false, canvas.canvasWidth >> 1, ( byte ) 4, canvas.canvasHeight >> 1, ( byte ) 4, 0, ( byte ) 2, canvas.canvasHeight >> 1, ( byte ) 4, 10, 1, ( byte ) 1, ( byte ) 8 );
			state = 8;
		}
	}

	/**
	 * Show or hide the warning that the time runs out.
	 *
	 * @param show true to show the warning, false to hide it
	 */
	private void showTimeWarning( boolean show )
	{
		if ( show )
		{
			messageA.layout( game.strings.getString( 131102 ), true, canvas.canvasWidth, ( byte ) 1, ( canvas.canvasHeight >> 1 ) - 2, ( byte ) 16, canvas.canvasWidth >> 1, ( byte ) 4, ( canvas.canvasHeight >> 1 ) - 2, ( byte ) 16, 10, 1, ( byte ) 1, ( byte ) 16 );
			messageB.layout( game.strings.getString( 131103 ), true, 0, ( byte ) 2, ( canvas.canvasHeight >> 1 ) + 2, ( byte ) 8, canvas.canvasWidth >> 1, ( byte ) 4, ( canvas.canvasHeight >> 1 ) + 2, ( byte ) 8, 10, 1, ( byte ) 1, ( byte ) 16 );
			messageStart = System.currentTimeMillis() + 500;
			pauseStart = System.currentTimeMillis();
			savedState = state;
			state = 29;
		}
		else
		{
			messageA.layout( game.strings.getString( 131102 ), false, canvas.canvasWidth >> 1, ( byte ) 4, ( canvas.canvasHeight >> 1 ) - 2, ( byte ) 16, 0, ( byte ) 2, ( canvas.canvasHeight >> 1 ) - 2, ( byte ) 16, 10, 1, ( byte ) 1, ( byte ) 16 );
			messageB.layout( game.strings.getString( 131103 ), false, canvas.canvasWidth >> 1, ( byte ) 4, ( canvas.canvasHeight >> 1 ) + 2, ( byte ) 8, canvas.canvasWidth, ( byte ) 1, ( canvas.canvasHeight >> 1 ) + 2, ( byte ) 8, 10, 1, ( byte ) 1, ( byte ) 16 );
			state = 30;
		}
	}

	/**
	 * Pause the game, or remember to pause it as soon as possible, and stop
	 * all sounds.
	 */
	public final void pause()
	{
		if ( state != 2 && state != 5 )
		{
			pausePending = true;
		}
		else
		{
			if ( state == 2 )
			{
				pauseStart = System.currentTimeMillis();
			}
			canvas.showSoftLabel( 4096, 131076 );
			canvas.showSoftLabel( 8192, 131075 );
			state = 4;
			pausePending = false;
		}
		canvas.getSoundPlayer().stopAll();
	}

	/**
	 * Resume the game.
	 */
	private void resumeGame()
	{
		stateStart += System.currentTimeMillis() - pauseStart;
		lastTick = stateStart;
		canvas.showSoftLabel( 4096, 131072 );
		if ( undoAllowed )
		{
			canvas.showSoftLabel( 8192, 131074 );
		}
		else
		{
			canvas.showSoftLabel( 8192, 131075 );
		}
		pausePending = false;
		state = 2;
	}

	/**
	 * Ask whether to quit the game.
	 */
	private void askQuit()
	{
		canvas.showSoftLabel( 4096, 65538 );
		canvas.showSoftLabel( 8192, 65539 );
		state = 5;
	}

	/**
	 * Show or hide the message that the level is lost.
	 *
	 * @param show true to show the message, false to hide it
	 */
	private void showLostBanner( boolean show )
	{
		if ( show )
		{
			messageA.layout( game.strings.getString( 131079 ), true, canvas.canvasWidth, ( byte ) 1, ( canvas.canvasHeight >> 1 ) - 2, ( byte ) 16, canvas.canvasWidth >> 1, ( byte ) 4, ( canvas.canvasHeight >> 1 ) - 2, ( byte ) 16, 10, 1, ( byte ) 1, ( byte ) 16 );
			messageB.layout( game.strings.getString( 131080 ), true, 0, ( byte ) 2, ( canvas.canvasHeight >> 1 ) + 2, ( byte ) 8, canvas.canvasWidth >> 1, ( byte ) 4, ( canvas.canvasHeight >> 1 ) + 2, ( byte ) 8, 10, 1, ( byte ) 1, ( byte ) 16 );
			messageStart = System.currentTimeMillis();
			pauseStart = -1;
			canvas.showSoftLabel( 4096, 65540 );
			canvas.hideSoftLabel( 8192 );
			state = 9;
		}
		else
		{
			messageA.layout( game.strings.getString( 131079 ), false, canvas.canvasWidth >> 1, ( byte ) 4, ( canvas.canvasHeight >> 1 ) - 2, ( byte ) 16, 0, ( byte ) 2, ( canvas.canvasHeight >> 1 ) - 2, ( byte ) 16, 10, 1, ( byte ) 1, ( byte ) 16 );
			messageB.layout( game.strings.getString( 131080 ), false, canvas.canvasWidth >> 1, ( byte ) 4, ( canvas.canvasHeight >> 1 ) + 2, ( byte ) 8, canvas.canvasWidth, ( byte ) 1, ( canvas.canvasHeight >> 1 ) + 2, ( byte ) 8, 10, 1, ( byte ) 1, ( byte ) 16 );
			messageStart = System.currentTimeMillis() + 500;
			canvas.hideSoftLabel( 4096 );
			canvas.hideSoftLabel( 8192 );
			state = 10;
		}
	}

	/**
	 * Show or hide the high score list.
	 *
	 * @param show true to show the list, false to hide it
	 * @param review true to only view the list, false to enter a new name
	 */
	private void showHighScores( boolean show, boolean review )
	{
		flying = false;
		if ( show && review )
		{
			String text;
			int minutes = ( int ) ( elapsed / 60000 );
			int seconds = ( int ) ( elapsed / 1000 % 60 );
			if ( timed )
			{
				text = game.strings.formatString( 131092, '%', Integer.toString( minutes / 10 ) + Integer.toString( minutes % 10 ) + ":" + Integer.toString( seconds / 10 ) + Integer.toString( seconds % 10 ) );
			}
			else
			{
				text = game.strings.formatString( 131093, '%', Integer.toString( score ) );
			}
			headingLines = game.strings.wrapText( text, ( byte ) -1, 5, canvas.canvasWidth - 5 );
			rowRects = new Tween[ 5 ];

			// no line is edited in the review, so no selector of an earlier name entry is drawn
			selector = null;
			trophyImage = game.resources.getImage( 0 );
			trophyPoint = new Tween( canvas.canvasWidth >> 1, -trophyImage.getHeight(), canvas.canvasWidth >> 1, 10, 20 );
			trophyPoint.setMode( ( byte ) 2 );
			int y = 30 + trophyImage.getHeight() + headingLines.length * canvas.getRenderer().font.getLineHeight( -1 );
			for ( int i = 0; i < rowRects.length; i++ )
			{
				rowRects[ i ] = new Tween( 0, y + canvas.canvasHeight, 0, y, 20 + ( i << 1 ) );
				rowRects[ i ].setMode( ( byte ) 2 );
				y += 2 + canvas.getRenderer().font.getLineHeight( -1 );
			}
			slideDisplays( false, true, true, true, true );
			canvas.showSoftLabel( 4096, 65540 );
			canvas.hideSoftLabel( 8192 );
			state = 20;
			messageStart = System.currentTimeMillis();
		}
		else
		if ( !show && review )
		{
			for ( int i = 0; i < rowRects.length; i++ )
			{
				rowRects[ i ].setTarget( 0, canvas.canvasHeight, 20 + ( ( rowRects.length - i - 1 ) << 4 ) );
				rowRects[ i ].setMode( ( byte ) 1 );
			}
			trophyPoint = new Tween( canvas.canvasWidth >> 1, 10, canvas.canvasWidth >> 1, -trophyImage.getHeight(), 20 );
			trophyPoint.setMode( ( byte ) 2 );
			canvas.hideSoftLabel( 4096 );
			canvas.hideSoftLabel( 8192 );
			state = 22;
		}
		else
		if ( show && !review )
		{
			String text;
			if ( timed )
			{
				text = game.strings.formatString( 131084, '%', game.strings.getString( 131087 + selectedRow ) );
			}
			else
			{
				text = game.strings.formatString( 131085, '%', game.strings.getString( 131087 + selectedRow ) );
			}
			headingLines = game.strings.wrapText( text, ( byte ) -1, 5, canvas.canvasWidth - 5 );
			footerLines = game.strings.wrapById( 131086, ( byte ) -2, 5, canvas.canvasWidth - 5 );
			selector = new SpriteAnimation( canvas, 10 );
			rowRects = new Tween[ 5 ];
			if ( messageC.text == null )
			{
				messageC.layout( game.strings.getString( 131081 ), true, canvas.canvasWidth, ( byte ) 1, 5, ( byte ) 8, canvas.canvasWidth >> 1, ( byte ) 4, 5, ( byte ) 8, 10, 1, ( byte ) 1, ( byte ) 16 );
			}
			int y = 20 + messageC.measureHeight() + headingLines.length * canvas.getRenderer().font.getLineHeight( -1 ) + footerLines.length * canvas.getRenderer().font.getLineHeight( -2 );
			for ( int i = 0; i < rowRects.length; i++ )
			{
				// leave space for the selector around the new entry
				if ( i == selectedRow )
				{
					y += selector.frameHeight + 2;
				}
				rowRects[ i ] = new Tween( 0, y + canvas.canvasHeight, 0, y, 20 + ( i << 1 ) );
				rowRects[ i ].setMode( ( byte ) 2 );
				y += 2 + canvas.getRenderer().font.getLineHeight( -1 );
				if ( i == selectedRow )
				{
					y += selector.frameHeight + 2;
				}
			}
			slideDisplays( false, true, true, true, true );
			canvas.showSoftLabel( 4096, 65540 );
			canvas.hideSoftLabel( 8192 );
			state = 16;
		}
		else
		{
			messageC.layout( game.strings.getString( 131081 ), false, canvas.canvasWidth >> 1, ( byte ) 4, 5, ( byte ) 8, canvas.canvasWidth >> 1, ( byte ) 4, -10, ( byte ) 16, 10, 1, ( byte ) 1, ( byte ) 16 );
			for ( int i = 0; i < rowRects.length; i++ )
			{
				rowRects[ i ].setTarget( 0, canvas.canvasHeight, 20 + ( ( rowRects.length - i - 1 ) << 4 ) );
				rowRects[ i ].setMode( ( byte ) 1 );
			}
			state = 18;
		}
	}

	/**
	 * Show or hide the message at the end of a level.
	 *
	 * @param show true to show the message, false to hide it
	 * @param review true if no new high score name is entered
	 */
	private void showCompleteBanner( boolean show, boolean review )
	{
		if ( show )
		{
			messageA.layout( game.strings.getString( 131082 ), true, canvas.canvasWidth, ( byte ) 1, ( canvas.canvasHeight >> 1 ) - 2, ( byte ) 16, canvas.canvasWidth >> 1, ( byte ) 4, ( canvas.canvasHeight >> 1 ) - 2, ( byte ) 16, 10, 1, ( byte ) 1, ( byte ) 16 );
			messageB.layout( game.strings.getString( 131083 ), true, 0, ( byte ) 2, ( canvas.canvasHeight >> 1 ) + 2, ( byte ) 8, canvas.canvasWidth >> 1, ( byte ) 4, ( canvas.canvasHeight >> 1 ) + 2, ( byte ) 8, 10, 1, ( byte ) 1, ( byte ) 16 );
			messageStart = System.currentTimeMillis();
			canvas.showSoftLabel( 4096, 65540 );
			canvas.hideSoftLabel( 8192 );
			state = 13;
			return;
		}
		int height = digitStrip.getHeight();
		messageA.layout( game.strings.getString( 131082 ), false, canvas.canvasWidth >> 1, ( byte ) 4, ( canvas.canvasHeight >> 1 ) - 2, ( byte ) 16, 0, ( byte ) 2, ( canvas.canvasHeight >> 1 ) - 2, ( byte ) 16, 10, 1, ( byte ) 1, ( byte ) 16 );
		messageB.layout( game.strings.getString( 131083 ), false, canvas.canvasWidth >> 1, ( byte ) 4, ( canvas.canvasHeight >> 1 ) + 2, ( byte ) 8, canvas.canvasWidth, ( byte ) 1, ( canvas.canvasHeight >> 1 ) + 2, ( byte ) 8, 10, 1, ( byte ) 1, ( byte ) 16 );
		if ( listener != null && listener.isDone() )
		{
			if ( !tutorial )
			{
				if ( scored )
				{
					// count the level results
					state = 26;
				}
				else
				{
					state = 31;
				}
			}
			else
			{
				tutorial = false;
				movesLeft = -1;
				state = 31;
			}
		}
		else
		if ( names != null )
		{
			if ( review )
			{
				messageC.layout( game.strings.getString( 131081 ), false, canvas.canvasWidth >> 1, ( byte ) 4, height + 5, ( byte ) 8, 0, ( byte ) 2, height + 5, ( byte ) 8, 10, 1, ( byte ) 1, ( byte ) 16 );
				slideDisplays( false, true, true, true, true );
				state = 14;
			}
			else
			{
				messageC.layout( game.strings.getString( 131081 ), false, canvas.canvasWidth >> 1, ( byte ) 4, height + 5, ( byte ) 8, canvas.canvasWidth >> 1, ( byte ) 4, 5, ( byte ) 8, 10, 1, ( byte ) 1, ( byte ) 16 );
				slideDisplays( false, true, true, true, true );
				state = 15;
			}
		}
		else
		{
			tutorial = false;
			movesLeft = -1;
			state = 31;
		}
		canvas.hideSoftLabel( 4096 );
		canvas.hideSoftLabel( 8192 );
	}

	/**
	 * Move the clock, score, bonus bar and scoreboard onto or off the screen.
	 *
	 * @param fromHeight true to move onto the screen, false to move off it
	 * @param clock whether the clock must be moved
	 * @param timer whether the time or score display must be moved
	 * @param bonus whether the bonus bar must be moved
	 * @param scoreboard whether the scoreboard markers must be moved
	 */
	private void slideDisplays( boolean fromHeight, boolean clock, boolean timer, boolean bonus, boolean scoreboard )
	{
		if ( fromHeight )
		{
			// enter the clock from the left
			if ( hasClock && clock )
			{
				clockPoint = new Tween( -clockIcon.getWidth(), canvas.canvasHeight >> 1, 15, canvas.canvasHeight >> 1, 20 );
				clockPoint.setMode( ( byte ) 2 );
			}

			// enter the time or score display from the top
			if ( ( timed || scored ) && timer && ( timerPoint == null || timerPoint.y >> 8 != digitStrip.getHeight() + 1 ) )
			{
				timerPoint = new Tween( canvas.canvasWidth >> 1, -digitStrip.getHeight(), canvas.canvasWidth >> 1, digitStrip.getHeight() + 1, 20 );
				timerPoint.setMode( ( byte ) 2 );
			}

			// enter the bonus bar from the right
			if ( hasBonusBar && bonus )
			{
				bonusPoint = new Tween( canvas.canvasWidth + tickSprite.frameWidth, canvas.canvasHeight >> 1, canvas.canvasWidth - 15, canvas.canvasHeight >> 1, 20 );
				bonusPoint.setMode( ( byte ) 2 );
			}

			// enter the scoreboard markers from the right
			if ( hasScoreboard && scoreboard )
			{
				int x = canvas.canvasWidth - ( ( rowCount * ( ( rowSprite.frameWidth >> 1 ) - 2 ) ) + 2 );
				x >>= 1;
				rowY = canvas.canvasHeight - ( ( canvas.canvasHeight - getBoardHeight() ) >> 1 );
				rowPoints = new Tween[ rowCount ];
				for ( int i = 0; i < rowCount; i++ )
				{
					rowPoints[ i ] = new Tween( x + canvas.canvasWidth + ( ( rowSprite.frameWidth >> 1 ) * ( i + 1 ) ), rowY, x, rowY, i + 20 );
					rowPoints[ i ].setMode( ( byte ) 2 );
					x += rowSprite.frameWidth >> 1;
					x -= 2;
				}
			}
		}
		else
		{
			// move out the clock
			if ( hasClock && clock && clockPoint.x >> 8 == 15 )
			{
				clockPoint = new Tween( 15, canvas.canvasHeight >> 1, -clockIcon.getWidth(), canvas.canvasHeight >> 1, 20 );
				clockPoint.setMode( ( byte ) 1 );
			}

			// move out the time or score display
			if ( ( timed || scored ) && timer && ( timerPoint == null || timerPoint.y >> 8 == digitStrip.getHeight() + 1 ) )
			{
				timerPoint = new Tween( canvas.canvasWidth >> 1, digitStrip.getHeight() + 1, canvas.canvasWidth >> 1, -digitStrip.getHeight(), 20 );
				timerPoint.setMode( ( byte ) 1 );
			}

			// move out the bonus bar
			if ( hasBonusBar && bonus && bonusPoint.x >> 8 == canvas.canvasWidth - 15 )
			{
				bonusPoint = new Tween( canvas.canvasWidth - 15, canvas.canvasHeight >> 1, canvas.canvasWidth + tickSprite.frameWidth, canvas.canvasHeight >> 1, 20 );
				bonusPoint.setMode( ( byte ) 1 );
			}

			// move out the scoreboard markers still in their row
			if ( hasScoreboard && scoreboard )
			{
				for ( int i = 0; i < rowCount; i++ )
				{
					if ( rowPoints[ i ].y >> 8 == rowY )
					{
						rowPoints[ i ].setTarget( rowPoints[ i ].x >> 8, canvas.canvasHeight + ( rowSprite.frameHeight << 1 ), 20 );
						rowPoints[ i ].setMode( ( byte ) 1 );
					}
				}
			}
		}
	}

	/**
	 * Finish the level.
	 *
	 * @param perfect true to celebrate with flying cards
	 */
	private void finishLevel( boolean perfect )
	{
		messageC.layout( game.strings.getString( 131081 ), true, canvas.canvasWidth, ( byte ) 1, digitStrip.getHeight() + 5, ( byte ) 8, canvas.canvasWidth >> 1, ( byte ) 4, digitStrip.getHeight() + 5, ( byte ) 8, 10, 1, ( byte ) 1, ( byte ) 16 );
		pauseStart = -1;
		canvas.hideSoftLabel( 4096 );
		canvas.hideSoftLabel( 8192 );
		if ( perfect )
		{
			particleSprite.setPlayback( particleFrames, ( byte ) 0, 1, 1 );
			burstSprite.setPlayback( burstFrames, ( byte ) 0, 1, 1 );
			updateSprites( true );
		}
		flying = perfect;
		state = 12;
	}

	/**
	 * Update the on-screen points, particle animations and flying cards.
	 *
	 * @param particles whether new flying cards may be started
	 * @return true if the update is complete
	 */
	private boolean updateSprites( boolean particles )
	{
		boolean complete = true;

		// check if any visual effects are still in progress
		if ( state == 2 || state == 3 || state == 6 || state == 23 || state == 24 || state == 1 || state == 11 || state == 12 || state == 13 || state == 14 || state == 15 || state == 16 || state == 17 || state == 18 || state == 19 || state == 20 || state == 22 || state == 27 || state == 25 || state == 26 || state == 9 || state == 10 || state == 32 )
		{
			if ( timerPoint != null && !timerPoint.step() )
			{
				complete = false;
			}
			if ( clockPoint != null && !clockPoint.step() )
			{
				complete = false;
			}
			if ( bonusPoint != null && !bonusPoint.step() )
			{
				complete = false;
			}
			if ( state != 3 )
			{
				removeParticles.advance( false );
			}
			bonusParticles.advance( false );
			if ( hasScoreboard && dialogLines != null && state != 23 && rowPoints != null )
			{
				for ( int i = 0; i < rowCount; i++ )
				{
					if ( !rowPoints[ i ].step() )
					{
						complete = false;
					}
				}
			}
			if ( pointsPopupPoint != null && pointsPopupPoint.step() )
			{
				pointsPopupPoint = null;
			}
		}
		else
		{
			complete = false;
		}

		// handle flying cards
		if ( flying )
		{
			boolean hasAnim = false;
			for ( int i = 0; i < flyingPoints.length; i++ )
			{
				if ( flyingSpriteIndex[ i ] < 0 )
				{
					// check if the sparks of the card are finished
					if ( flyingArrived[ i ] & flyingAnims[ i ].advance( true ) )
					{
						// start at most every other free card
						if ( !hasAnim )
						{
							hasAnim = true;
							if ( particles )
							{
								flyingSpriteIndex[ i ] = random.nextInt() % flyingSprites.length;
								if ( flyingSpriteIndex[ i ] < 0 )
								{
									flyingSpriteIndex[ i ] = -flyingSpriteIndex[ i ];
								}
								int x = random.nextInt() % canvas.canvasWidth;
								if ( x < 0 )
								{
									x = -x;
								}
								int steps = random.nextInt() % 20;
								if ( steps < 0 )
								{
									steps = -steps;
								}
								steps++;
								flyingTargetY[ i ] = random.nextInt() % canvas.canvasHeight;
								if ( flyingTargetY[ i ] < 0 )
								{
									flyingTargetY[ i ] = -flyingTargetY[ i ];
								}
								flyingPoints[ i ].setBounds( x, -flyingSprites[ flyingSpriteIndex[ i ] ].frameHeight, x, canvas.canvasHeight, steps );
								flyingAnims[ i ].setOrigin( burstSprite, x + ( flyingSprites[ flyingSpriteIndex[ i ] ].frameWidth >> 1 ), flyingTargetY[ i ] + ( flyingSprites[ flyingSpriteIndex[ i ] ].frameHeight >> 1 ), ( byte ) 0 );
								flyingAnims[ i ].start( particleSprite, 5, true );
								flyingArrived[ i ] = false;
							}
						}
						else
						{
							hasAnim = false;
						}
					}
					else
					{
						complete = false;
					}
				}
				else
				{
					// the card explodes when it reaches its target height
					if ( flyingPoints[ i ].step() | ( flyingPoints[ i ].y >> 8 ) >= flyingTargetY[ i ] )
					{
						flyingSpriteIndex[ i ] = -1;
						flyingAnims[ i ].launch();
					}
					else
					{
						complete = false;
					}
				}
			}
		}
		return complete;
	}

	/**
	 * End the round and hand over to the listener.
	 */
	private void endRound()
	{
		slideDisplays( false, true, true, true, true );
		resetCursor( false );
		canvas.hideSoftLabel( 4096 );
		canvas.hideSoftLabel( 8192 );
		state = 11;
	}

	/**
	 * Move the cursor to the neighbour slot.
	 *
	 * @param cx the position X-delta
	 * @param cy the position Y-delta
	 */
	private void moveCursor( int cx, int cy )
	{
		cursorRow += cy;
		if ( cursorRow < 0 )
		{
			cursorRow = 0;
		}
		else
		if ( cursorRow >= faceUp.length )
		{
			cursorRow = ( short ) ( faceUp.length - 1 );
		}
		else
		if ( !occupied[ cursorRow ][ cursorCol ] )
		{
			cursorRow -= cy;
		}
		cursorCol += cx;
		if ( cursorCol < 0 )
		{
			cursorCol = 0;
		}
		else
		if ( cursorCol >= faceUp[ cursorRow ].length )
		{
			cursorCol = ( short ) ( faceUp[ cursorRow ].length - 1 );
		}
		else
		if ( !occupied[ cursorRow ][ cursorCol ] )
		{
			cursorCol -= cx;
		}
		updateNeighbours( cursorCol, cursorRow );
	}

	/**
	 * Check in which directions the card at a position can jump.
	 *
	 * @param x the column
	 * @param y the row
	 */
	private void updateNeighbours( int x, int y )
	{
		canMoveUp = false;
		canMoveDown = false;
		canMoveLeft = false;
		canMoveRight = false;

		// a jump needs a neighbour card and a free slot behind it
		if ( y >= 2 && !faceUp[ y - 2 ][ x ] && faceUp[ y - 1 ][ x ] && occupied[ y - 2 ][ x ] )
		{
			canMoveUp = true;
		}
		if ( y <= faceUp.length - 3 && !faceUp[ y + 2 ][ x ] && faceUp[ y + 1 ][ x ] && occupied[ y + 2 ][ x ] )
		{
			canMoveDown = true;
		}
		if ( x >= 2 && !faceUp[ y ][ x - 2 ] && faceUp[ y ][ x - 1 ] && occupied[ y ][ x - 2 ] )
		{
			canMoveLeft = true;
		}
		if ( x <= faceUp[ y ].length - 3 && !faceUp[ y ][ x + 2 ] && faceUp[ y ][ x + 1 ] && occupied[ y ][ x + 2 ] )
		{
			canMoveRight = true;
		}
	}

	/**
	 * Pick up the card at the cursor if it can jump, or drop it.
	 */
	private void toggleHold()
	{
		updateNeighbours( cursorCol, cursorRow );

		// drop or pick a card
		if ( !holding && ( canMoveUp || canMoveDown || canMoveLeft || canMoveRight ) )
		{
			holding = true;
		}
		else
		{
			holding = false;
		}

		// check if the current slot holds no card
		if ( holding && !faceUp[ cursorRow ][ cursorCol ] )
		{
			holding = false;
		}
	}

	/**
	 * Jump with the card at the cursor over its neighbour.
	 *
	 * @param cx the column delta of the jump
	 * @param cy the row delta of the jump
	 */
	private void moveCard( int cx, int cy )
	{
		state = 3;
		if ( cx < 0 )
		{
			moveDir = 2;
		}
		else
		if ( cx > 0 )
		{
			moveDir = 3;
		}
		else
		if ( cy < 0 )
		{
			moveDir = 0;
		}
		else
		if ( cy > 0 )
		{
			moveDir = 1;
		}
		targetCol = ( short ) ( cursorCol + cx );
		targetRow = ( short ) ( cursorRow + cy );
		int y = ( ( canvas.canvasHeight - occupied.length * slotSprite.frameHeight ) >> 1 ) + ( slotSprite.frameHeight >> 1 );
		int x = ( ( canvas.canvasWidth - occupied[ 0 ].length * slotSprite.frameWidth ) >> 1 ) + ( slotSprite.frameWidth >> 1 );
		movingRect = new Tween( x + cursorCol * slotSprite.frameWidth, y + cursorRow * slotSprite.frameHeight, x + targetCol * slotSprite.frameWidth, y + targetRow * slotSprite.frameHeight, 10 );
		jumpedCol = ( short ) ( cursorCol + ( cx >> 1 ) );
		jumpedRow = ( short ) ( cursorRow + ( cy >> 1 ) );
		for ( int i = 0; i < faceUp.length; i++ )
		{
			System.arraycopy( faceUp[ i ], 0, previousFaceUp[ i ], 0, faceUp[ i ].length );
		}
		faceUp[ cursorRow ][ cursorCol ] = false;
		faceUp[ jumpedRow ][ jumpedCol ] = false;
		toggleHold();
		cardSprites[ cursorRow ][ cursorCol ].setPlayback( pickFrames, ( byte ) 0, 1, 2 );
		cardSprites[ jumpedRow ][ jumpedCol ].setPlayback( moveFrames, ( byte ) 1, 1, 1 );
		burstSprite.setPlayback( burstFrames, ( byte ) 0, 1, 1 );
		removeParticles.setOrigin( burstSprite, x + jumpedCol * slotSprite.frameWidth, y + jumpedRow * slotSprite.frameHeight, ( byte ) 0 );
		particleSprite.setPlayback( particleFrames, ( byte ) 0, 1, 1 );
		removeParticles.start( particleSprite, 5, true );
		removeParticles.launch();
		if ( cardIndex != null && cardIndex[ cursorRow ][ cursorCol ] >= 0 )
		{
			flipSprite.setPlayback( flipFrames, ( byte ) 0, 1, 2 );
		}
		pendingAnim = -1;
		bonusGain += 256;
	}

	/**
	 * Complete a jump or its undo.
	 */
	private void finishMove()
	{
		faceUp[ targetRow ][ targetCol ] = true;
		cardSprites[ targetRow ][ targetCol ].setPlayback( pickFrames, ( byte ) 0, 1, 2 );

		// move the time cards along
		if ( cardIndex != null )
		{
			if ( state == 3 && cardIndex[ cursorRow ][ cursorCol ] >= 0 )
			{
				cardIndex[ targetRow ][ targetCol ] = cardIndex[ cursorRow ][ cursorCol ];
				cardIndex[ cursorRow ][ cursorCol ] = -1;
				cardAnims[ cardIndex[ targetRow ][ targetCol ] ].setPlayback( new byte[] { 0, 1, 2, 3 }, ( byte ) 0, -1, 2 );
			}
			if ( state == 6 )
			{
				// give back a collected time card
				if ( pendingAnim >= 0 )
				{
					usedAnims[ pendingAnim ] = true;
					cardIndex[ jumpedRow ][ jumpedCol ] = pendingAnim;
					penaltyTime += 5000;
					pendingAnim = -1;
				}
				if ( cardIndex[ undoRow ][ undoCol ] >= 0 )
				{
					cardIndex[ targetRow ][ targetCol ] = cardIndex[ undoRow ][ undoCol ];
					cardIndex[ undoRow ][ undoCol ] = -1;
					cardAnims[ cardIndex[ targetRow ][ targetCol ] ].setPlayback( new byte[] { 0, 1, 2, 3 }, ( byte ) 0, -1, 2 );
				}
			}
		}
		cursorCol = targetCol;
		cursorRow = targetRow;
		targetCol = -1;
		targetRow = -1;
		undoCol = -1;
		undoRow = -1;

		// take back the points of an undone move
		if ( scored && state == 6 )
		{
			addPendingPoints( -lastMovePoints, false );
		}

		// update the count of removed cards
		if ( hasScoreboard )
		{
			if ( state == 3 )
			{
				if ( rowsDone < rowCount )
				{
					rowsDone++;
				}
			}
			else
			if ( state == 6 && rowsDone > 0 )
			{
				rowsDone--;
			}
		}
		if ( tutorial && movesLeft > 0 )
		{
			movesLeft--;
		}
		state = 2;
	}

	/**
	 * Check whether the level is finished or lost, or a move is left.
	 *
	 * @return true if a move is left
	 */
	private boolean checkMoves()
	{
		// check whether all constraints of the level are met
		boolean solvable = true;
		if ( hasConstraints )
		{
			for ( int row = 0; row < faceUp.length; row++ )
			{
				for ( int col = 0; col < faceUp[ row ].length; col++ )
				{
					if ( faceUp[ row ][ col ] && mustEndEmpty[ row ][ col ] )
					{
						solvable = false;
						break;
					}
					if ( !faceUp[ row ][ col ] && mustEndWithCard[ row ][ col ] )
					{
						solvable = false;
						break;
					}
				}
				if ( !solvable )
				{
					break;
				}
			}
		}

		// count the cards on the board (up to two)
		int total = 0;
		for ( int row = 0; row < faceUp.length; row++ )
		{
			for ( int col = 0; col < faceUp[ row ].length; col++ )
			{
				if ( faceUp[ row ][ col ] )
				{
					total++;
					if ( total > 1 )
					{
						break;
					}
				}
			}
			if ( total > 1 )
			{
				break;
			}
		}

		// the level is finished when all constraints are met, or when only one
		// card is left on a board without constraints
		if ( hasConstraints && solvable || total == 1 && !hasConstraints && !( tutorial && movesLeft > 0 ) )
		{
			if ( faceUp[ faceUp.length >> 1 ][ faceUp[ 0 ].length >> 1 ] )
			{
				finishLevel( true );
			}
			else
			{
				finishLevel( false );
			}
			return false;
		}
		if ( timed && countdown && elapsed <= 0 )
		{
			// time is up
			showLostBanner( true );
			return false;
		}

		// check for a card that can jump
		for ( int row = 0; row < faceUp.length; row++ )
		{
			for ( int col = 0; col < faceUp[ row ].length; col++ )
			{
				if ( faceUp[ row ][ col ] )
				{
					updateNeighbours( col, row );
					if ( canMoveUp || canMoveDown || canMoveLeft || canMoveRight )
					{
						return true;
					}
				}
			}
		}

		// no move left
		if ( hasScoreboard )
		{
			if ( rowsDone >= rowTotal )
			{
				finishLevel( false );
			}
			else
			{
				showLostBanner( true );
			}
		}
		else
		{
			showLostBanner( true );
		}
		return false;
	}

	/**
	 * Position the cursor without animating it.
	 *
	 * @param x the new X-coordinate
	 * @param y not used
	 */
	public final void snapCursor( int x, int y )
	{
		cursorRect.setBounds( x, 0, x, 0, 20 );
	}

	/**
	 * Position the cursor with animation.
	 *
	 * @param x the new X-coordinate
	 * @param y the new Y-coordinate
	 * @param mode not used
	 */
	public final void slideCursor( int x, int y, byte mode )
	{
		cursorRect.setTarget( x, y, 20 );
		cursorRect.setMode( ( byte ) 1 );
	}

	/**
	 * Place the cursor at the current card, or the board center.
	 */
	private void centerCursor()
	{
		int y;
		if ( cursorRow >= 0 )
		{
			y = ( ( cursorRow * slotSprite.frameHeight ) + ( slotSprite.frameHeight >> 1 ) ) - ( ( faceUp.length * slotSprite.frameHeight ) >> 1 );
		}
		else
		{
			y = ( ( ( faceUp.length >> 1 ) * slotSprite.frameHeight ) + ( slotSprite.frameHeight >> 1 ) ) - ( ( faceUp.length * slotSprite.frameHeight ) >> 1 );
		}
		int x;
		if ( cursorCol >= 0 )
		{
			if ( cursorRow >= 0 )
			{
				x = ( ( cursorCol * slotSprite.frameWidth ) + ( slotSprite.frameWidth >> 1 ) ) - ( ( faceUp[ cursorRow ].length * slotSprite.frameWidth ) >> 1 );
			}
			else
			{
				x = ( ( cursorCol * slotSprite.frameWidth ) + ( slotSprite.frameWidth >> 1 ) ) - ( ( faceUp[ faceUp.length >> 1 ].length * slotSprite.frameWidth ) >> 1 );
			}
		}
		else
		{
			if ( cursorRow >= 0 )
			{
				x = ( ( ( faceUp[ faceUp.length >> 1 ].length >> 1 ) * slotSprite.frameWidth ) + ( slotSprite.frameWidth >> 1 ) ) - ( ( faceUp[ cursorRow ].length * slotSprite.frameWidth ) >> 1 );
			}
			else
			{
				x = ( ( ( faceUp[ faceUp.length >> 1 ].length >> 1 ) * slotSprite.frameWidth ) + ( slotSprite.frameWidth >> 1 ) ) - ( ( faceUp[ faceUp.length >> 1 ].length * slotSprite.frameWidth ) >> 1 );
			}
		}
		cursorRect.setBounds( x, y, x, y, 20 );
	}

	/**
	 * Slide the cursor to the current card, or the board center.
	 *
	 * @param mode not used
	 */
	public final void slideCursorToCenter( byte mode )
	{
		int y;
		if ( cursorRow >= 0 )
		{
			y = ( ( cursorRow * slotSprite.frameHeight ) + ( slotSprite.frameHeight >> 1 ) ) - ( ( faceUp.length * slotSprite.frameHeight ) >> 1 );
		}
		else
		{
			y = ( ( ( faceUp.length >> 1 ) * slotSprite.frameHeight ) + ( slotSprite.frameHeight >> 1 ) ) - ( ( faceUp.length * slotSprite.frameHeight ) >> 1 );
		}
		int x;
		if ( cursorCol >= 0 )
		{
			if ( cursorRow >= 0 )
			{
				x = ( ( cursorCol * slotSprite.frameWidth ) + ( slotSprite.frameWidth >> 1 ) ) - ( ( faceUp[ cursorRow ].length * slotSprite.frameWidth ) >> 1 );
			}
			else
			{
				x = ( ( cursorCol * slotSprite.frameWidth ) + ( slotSprite.frameWidth >> 1 ) ) - ( ( faceUp[ faceUp.length >> 1 ].length * slotSprite.frameWidth ) >> 1 );
			}
		}
		else
		{
			if ( cursorRow >= 0 )
			{
				x = ( ( ( faceUp[ faceUp.length >> 1 ].length >> 1 ) * slotSprite.frameWidth ) + ( slotSprite.frameWidth >> 1 ) ) - ( ( faceUp[ cursorRow ].length * slotSprite.frameWidth ) >> 1 );
			}
			else
			{
				x = ( ( ( faceUp[ faceUp.length >> 1 ].length >> 1 ) * slotSprite.frameWidth ) + ( slotSprite.frameWidth >> 1 ) ) - ( ( faceUp[ faceUp.length >> 1 ].length * slotSprite.frameWidth ) >> 1 );
			}
		}
		cursorRect.setTarget( x, y, 20 );
		cursorRect.setMode( ( byte ) 2 );
	}

	/**
	 * Check if the current state belongs to the end of a level.
	 *
	 * @return true if an end of level state
	 */
	private boolean isEndState()
	{
		if ( state == 11 || state == 12 || state == 13 || state == 14 || state == 15 || state == 16 || state == 17 || state == 18 || state == 19 || state == 20 || state == 22 || state == 27 || state == 28 || state == 32 )
		{
			return true;
		}
		return false;
	}

	/**
	 * Get the frame width of the board sprite.
	 *
	 * @return the width, or 0 if no board is loaded
	 */
	public final int getBoardWidth()
	{
		if ( boardSprite != null )
		{
			return boardSprite.frameWidth;
		}
		return 0;
	}

	/**
	 * Get twice the frame height of the board sprite.
	 *
	 * @return the height, or 0 if no board is loaded
	 */
	public final int getBoardHeight()
	{
		if ( boardSprite != null )
		{
			return boardSprite.frameHeight << 1;
		}
		return 0;
	}

	/**
	 * Insert the current result into the high score list.
	 *
	 * @return the row index of the new entry, or -1 if the result is not
	 * high enough
	 */
	private int insertResult()
	{
		if ( names != null && scores != null )
		{
			if ( timed )
			{
				for ( int i = 0; i < scores.length; i++ )
				{
					if ( elapsed < scores[ i ] )
					{
						// shift high score entries down the list
						for ( int j = scores.length - 1; j > i; j-- )
						{
							names[ j ] = names[ j - 1 ];
							scores[ j ] = scores[ j - 1 ];
						}

						// reset the entry (to be set by the player later on)
						names[ i ] = "AAA";
						scores[ i ] = ( int ) elapsed;
						letterIndex = 0;
						return i;
					}
				}
			}
			else
			if ( scored )
			{
				for ( int i = 0; i < scores.length; i++ )
				{
					if ( score > scores[ i ] )
					{
						// shift high score entries down the list
						for ( int j = scores.length - 1; j > i; j-- )
						{
							names[ j ] = names[ j - 1 ];
							scores[ j ] = scores[ j - 1 ];
						}

						// reset the entry (to be set by the player later on)
						names[ i ] = "AAA";
						scores[ i ] = score;
						letterIndex = 0;
						return i;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Add points to the pending bonus or penalty.
	 *
	 * @param points the points, negative for a penalty
	 * @param bonus whether the multiplier is applied
	 * @return the amount of points added
	 */
	private int addPendingPoints( int points, boolean bonus )
	{
		if ( bonus )
		{
			if ( points > 0 )
			{
				bonusPending += points * multiplier;
				return points * multiplier;
			}
			else
			if ( points < 0 )
			{
				penaltyPending += -points * multiplier;
				return -points * multiplier;
			}
		}
		else
		{
			if ( points > 0 )
			{
				bonusPending += points;
				return points;
			}
			else
			if ( points < 0 )
			{
				penaltyPending -= points;
				return -points;
			}
		}
		return 0;
	}

	/**
	 * Get the current score.
	 *
	 * @return the score
	 */
	public final int getScore()
	{
		return score;
	}

	/**
	 * Switch the sound effects on or off.
	 *
	 * @param sound the new sound status in the game
	 */
	public final void setSound( boolean sound )
	{
		this.sound = sound;
	}

	/**
	 * Reset the board state and optionally release all resources.
	 *
	 * @param boardState whether the resources must be released as well
	 */
	public final void releaseBoard( boolean boardState )
	{
		if ( boardState )
		{
			BoardScreen s = this;
			if ( s.boardSprite != null )
			{
				s.boardSprite.reset();
				s.boardSprite = null;
			}
			if ( s.slotSprite != null )
			{
				s.slotSprite.reset();
				s.slotSprite = null;
			}
			if ( s.cardSprites != null )
			{
				for ( int i = 0; i < s.cardSprites.length; i++ )
				{
					if ( s.cardSprites[ i ] != null )
					{
						for ( int j = 0; j < s.cardSprites[ i ].length; j++ )
						{
							if ( s.cardSprites[ i ][ j ] != null )
							{
								s.cardSprites[ i ][ j ].reset();
								s.cardSprites[ i ][ j ] = null;
							}
						}
						s.cardSprites[ i ] = null;
					}
				}
				s.cardSprites = null;
			}
			if ( s.holdCursorSprite != null )
			{
				s.holdCursorSprite.reset();
				s.holdCursorSprite = null;
			}
			if ( s.moveCursorSprite != null )
			{
				s.moveCursorSprite.reset();
				s.moveCursorSprite = null;
			}
			if ( s.noMoveCursorSprite != null )
			{
				s.noMoveCursorSprite.reset();
				s.noMoveCursorSprite = null;
			}
			if ( s.emptyCellCursorSprite != null )
			{
				s.emptyCellCursorSprite.reset();
				s.emptyCellCursorSprite = null;
			}
			if ( s.flashSprite != null )
			{
				s.flashSprite.reset();
				s.flashSprite = null;
			}
			s.cursorRect = null;
			s.movingRect = null;
			if ( s.removeParticles != null )
			{
				s.removeParticles.reset();
				s.removeParticles = null;
			}
			if ( s.bonusParticles != null )
			{
				s.bonusParticles.reset();
				s.bonusParticles = null;
			}
			if ( s.burstSprite != null )
			{
				s.burstSprite.reset();
				s.burstSprite = null;
			}
			if ( s.particleSprite != null )
			{
				s.particleSprite.reset();
				s.particleSprite = null;
			}
			s.backdropImage = null;
			s.digitStrip = null;
			s.timerPoint = null;
			s.clockFill = null;
			s.clockIcon = null;
			s.clockPoint = null;
			if ( s.cardAnims != null )
			{
				for ( int i = 0; i < s.cardAnims.length; i++ )
				{
					if ( s.cardAnims[ i ] != null )
					{
						s.cardAnims[ i ].reset();
						s.cardAnims[ i ] = null;
					}
				}
				s.cardAnims = null;
			}
			if ( s.flipSprite != null )
			{
				s.flipSprite.reset();
				s.flipSprite = null;
			}
			s.bonusFillImage = null;
			if ( s.tickSprite != null )
			{
				s.tickSprite.reset();
				s.tickSprite = null;
			}
			if ( s.glowSprite != null )
			{
				s.glowSprite.reset();
				s.glowSprite = null;
			}
			if ( s.bonusSprite != null )
			{
				s.bonusSprite.reset();
				s.bonusSprite = null;
			}
			if ( s.bonusSprites != null )
			{
				for ( int i = 0; i < s.bonusSprites.length; i++ )
				{
					if ( s.bonusSprites[ i ] != null )
					{
						s.bonusSprites[ i ].reset();
						s.bonusSprites[ i ] = null;
					}
				}
				s.bonusSprites = null;
			}
			s.bonusPoint = null;
			if ( s.rowSprite != null )
			{
				s.rowSprite.reset();
				s.rowSprite = null;
			}
			if ( s.rowSprite2 != null )
			{
				s.rowSprite2.reset();
				s.rowSprite2 = null;
			}
			s.rowPoints = null;
			if ( s.messageA != null )
			{
				s.messageA.reset();
				s.messageA = null;
			}
			if ( s.messageB != null )
			{
				s.messageB.reset();
				s.messageB = null;
			}
			if ( s.messageC != null )
			{
				s.messageC.reset();
				s.messageC = null;
			}
			if ( s.flyingSprites != null )
			{
				for ( int i = 0; i < s.flyingSprites.length; i++ )
				{
					if ( s.flyingSprites[ i ] != null )
					{
						s.flyingSprites[ i ].reset();
						s.flyingSprites[ i ] = null;
					}
				}
				s.flyingSprites = null;
			}
			s.flyingPoints = null;
			if ( s.flyingAnims != null )
			{
				for ( int i = 0; i < s.flyingAnims.length; i++ )
				{
					if ( s.flyingAnims[ i ] != null )
					{
						s.flyingAnims[ i ].reset();
						s.flyingAnims[ i ] = null;
					}
				}
			}
			s.bonusSprites = null;
			s.random = null;
			s.rowRects = null;
			if ( s.selector != null )
			{
				s.selector.reset();
				s.selector = null;
			}
			s.trophyImage = null;
			s.trophyPoint = null;
		}
		occupied = null;
		faceUp = null;
		previousFaceUp = null;
		moveDir = -1;
		tableType = -1;
		canMoveUp = false;
		canMoveDown = false;
		canMoveLeft = false;
		canMoveRight = false;
		holding = false;
		cursorCol = -1;
		cursorRow = -1;
		targetCol = -1;
		targetRow = -1;
		jumpedCol = -1;
		jumpedRow = -1;
		undoCol = -1;
		undoRow = -1;
		state = -1;
		timed = false;
		countdown = false;
		stateStart = 0;
		elapsed = 0;
		pauseStart = 0;
		scored = false;
		score = 0;
		bonusPending = 0;
		penaltyPending = 0;
		multiplier = 1;
		lastMovePoints = 0;
		timeBonusPoints = 0;
		bonusBarPoints = 0;
		extraCardPoints = 0;
		pointsPopupPoint = null;
		hasClock = false;
		timeLimit = 0;
		timeRemaining = 0;
		boostTime = 0;
		lastTick = 0;
		cardIndex = null;
		usedAnims = null;
		pendingAnim = -1;
		hasBonusBar = false;
		bonusGoal = 0;
		bonusProgress = 0;
		bonusGain = 0;
		lastBonusTick = 0;
		bonusIndex = -1;
		multiplierLost = false;
		hasScoreboard = false;
		rowCount = 0;
		rowTotal = 0;
		rowsDone = 0;
		rowY = 0;
		messageStart = 0;
		flyingSpriteIndex = null;
		flying = false;
		flyingTargetY = null;
		flyingArrived = null;
		names = null;
		scores = null;
		headingLines = null;
		footerLines = null;
		selectedRow = -1;
		letterIndex = -1;
		dialogLines = null;
		reloadImages = true;
		savedState = -1;
		blink = false;
		clockFillHidden = false;
		undoAllowed = true;
		tutorial = false;
		movesLeft = -1;
		soundPlayed = false;
		pausePending = false;
		if ( canvas != null )
		{
			canvas.hideSoftLabel( 4096 );
			canvas.hideSoftLabel( 8192 );
		}
	}

	/**
	 * Check if the game is neither paused nor ended.
	 *
	 * @return true if the game is running
	 */
	public final boolean isPlayable()
	{
		if ( state != 4 && state != 5 && state != 11 )
		{
			return true;
		}
		return false;
	}
}
