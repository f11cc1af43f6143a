/*
 * Plays frames of a sprite sheet that the view's resources cut into a grid of columns by rows.
 * setSheet loads the image and grid size, and buildFrames resets the frame order to 0 through
 * frameCount-1. setPlayback selects forward, backward or ping-pong play with a repeat limit and a
 * delay in view ticks. update is called per tick to move frameIndex through frameOrder. draw blits
 * the sheet region for the frame that frameOrder names at frameIndex.
 */
import javax.microedition.lcdui.Image;

public final class SpriteAnimation
{
	private GameView owner;
	private ClipPainter graphics;
	
	// traveling state, how frames progress over time
	public int frameCount;
	private byte columns;
	private byte rows;
	public byte frameIndex;
	/**
	 * Sheet frame numbers in play order, read as unsigned so values up to 255 work; frameIndex
	 * points into this array, not directly at the sheet.
	 */
	private byte[] frameOrder;
	/**
	 * 0 steps forward, 1 backward and 2 ping-pong, as handled in update.
	 */
	private byte mode;
	/**
	 * Number of passes to play; -1 repeats forever.
	 */
	public byte repeatCount;
	private byte playCount;
	private boolean pingPongForward;
	private byte frameDelay;
	/**
	 * View tick of the last frame step, compared against frameDelay.
	 */
	private long lastTick;
	
	// rendering state, deterministic frame attributes
	public int frameWidth;
	public int frameHeight;
	
	/**
	 * Sheet and palette of the loaded image; both are -1 when nothing is loaded.
	 */
	private int cachedSheet;
	private int cachedPalette;
	private Image sheetImage;
	
	public SpriteAnimation(GameView view)
	{
		owner = view;
		reset();
	}
	
	public SpriteAnimation(SpriteAnimation otherAni)
	{
		owner = otherAni.owner;
		reset();
		copyFrom(otherAni);
	}
	
	public SpriteAnimation(GameView view, int sheetIndex)
	{
		owner = view;
		reset();
		setSheet(sheetIndex, -1);
	}
	
	public SpriteAnimation(GameView view, int sheetIndex, int paletteIndex)
	{
		owner = view;
		reset();
		setSheet(sheetIndex, paletteIndex);
	}
	
	public final void setSheet(int sheetIndex, int paletteIndex)
	{
		if (sheetIndex < 0)
		{
			return;
		}
		// The sheet is reloaded only when sheet or palette changes; a -1 palette is replaced by
		// the sheet's default palette, so it never matches a later -1 request and reloads.
		if (cachedSheet == -1 || cachedSheet != sheetIndex || cachedPalette == -1 || cachedPalette != paletteIndex)
		{
			// The grid and full size are read from the resources object right after loading.
			// Example: a 64 by 32 sheet in a 4 by 2 grid gives 16 by 16 frames and 8 frames in
			// all.
			sheetImage = owner.app.resources.loadSprite(sheetIndex, paletteIndex);
			
			columns = owner.app.resources.scaleX;
			rows = owner.app.resources.scaleY;
			
			frameWidth = owner.app.resources.width / columns;
			frameHeight = owner.app.resources.height / rows;
			frameCount = columns * rows;
			
			cachedSheet = sheetIndex;
			cachedPalette = paletteIndex;
			
			if (cachedPalette == -1)
			{
				cachedPalette = PngSheet.getDefaultPalette(cachedSheet);
			}
		}
		
		// buildFrames runs even when the cached image is kept, so any custom frame order and
		// playback settings are replaced.
		buildFrames();
	}
	
	public final void copyFrom(SpriteAnimation otherAni)
	{
		owner = otherAni.owner;
		frameCount = otherAni.frameCount;
		columns = otherAni.columns;
		rows = otherAni.rows;
		frameIndex = otherAni.frameIndex;
		if (otherAni.frameOrder != null)
		{
			frameOrder = new byte[otherAni.frameOrder.length];
			System.arraycopy(otherAni.frameOrder, 0, frameOrder, 0, frameOrder.length);
		}
		mode = otherAni.mode;
		repeatCount = otherAni.repeatCount;
		playCount = otherAni.playCount;
		pingPongForward = otherAni.pingPongForward;
		frameDelay = otherAni.frameDelay;
		lastTick = otherAni.lastTick;
		frameWidth = otherAni.frameWidth;
		frameHeight = otherAni.frameHeight;
		cachedSheet = otherAni.cachedSheet;
		cachedPalette = otherAni.cachedPalette;
		// The image is shared rather than copied, and frameOrder keeps its old array when the
		// source has none.
		sheetImage = otherAni.sheetImage;
	}
	
	public final int currentFrame()
	{
		if (frameOrder != null)
		{
			// & 0xff reads the stored byte as 0 to 255.
			return frameOrder[frameIndex] & 0x00ff;
		}
		return -1;
	}
	
	private boolean advance(boolean loop)
	{
		// Returns true when the step runs past the end; looping wraps to 0, otherwise the index
		// stays on the last entry. With no frame order it does nothing and returns false.
		if (frameOrder != null)
		{
			frameIndex++;
			
			if (frameIndex >= frameOrder.length)
			{
				if (loop)
				{
					frameIndex = 0;
				}
				else
				{
					frameIndex--;
				}
				return true;
			}
		}
		return false;
	}
	
	private boolean retreat(boolean loop)
	{
		// Mirror of advance: running below 0 wraps to the last entry when looping, otherwise it
		// holds at 0.
		if (frameOrder != null)
		{
			frameIndex--;
			
			if (frameIndex < 0)
			{
				if (loop)
				{
					frameIndex = (byte)(frameOrder.length - 1);
				}
				else
				{
					frameIndex = 0;
				}
				return true;
			}
		}
		return false;
	}
	
	public final void buildFrames()
	{
		if (frameCount > 0)
		{
			frameOrder = new byte[frameCount];
			for (byte m = 0; m < frameCount; m++)
			{
				frameOrder[m] = m;
			}
		}
		else
		{
			frameOrder = null;
		}
		
		// Playback resets to forward, endless, one tick per frame.
		setPlayback(null, (byte) 0, -1, 1);
	}
	
	public final void setPlayback(byte[] altFrameOrder, byte playMode, int loops, int ticksPerFrame)
	{
		if (altFrameOrder != null)
		{
			// The caller's order is copied, so later changes to their array have no effect. With
			// null, an existing order is kept and only a missing one is rebuilt.
			frameOrder = new byte[altFrameOrder.length];
			System.arraycopy(altFrameOrder, 0, frameOrder, 0, altFrameOrder.length);
		}
		else if (frameOrder == null)
		{
			if (frameCount > 0)
			{
				frameOrder = new byte[frameCount];
				for (byte m = 0; m < frameCount; m++)
				{
					frameOrder[m] = m;
				}
			}
		}
		
		mode = playMode;
		repeatCount = (byte)loops;
		frameDelay = (byte)ticksPerFrame;
		// Negative delays are clamped to 0, so update may step every tick; loops and ticksPerFrame
		// are truncated to byte.
		if (frameDelay < 0)
		{
			frameDelay = 0;
		}
		
		// Timing restarts from the current view tick.
		lastTick = owner.tickCount;
		
		playCount = 0;
		// Modes other than 0, 1 and 2 leave frameIndex as it was.
		switch (playMode)
		{
			case 0:
			{
				frameIndex = 0;
				break;
			}
			case 1:
			{
				if (frameOrder != null)
				{
					frameIndex = (byte)(frameOrder.length - 1);
				}
				break;
			}
			case 2:
			{
				frameIndex = 0;
				pingPongForward = true;
				break;
			}
		}
	}
	
	public final boolean update()
	{
		// At most one frame step happens per call, and only once frameDelay ticks have passed.
		// true is returned once playCount reaches a finite repeatCount, so an endless run never
		// returns true.
		if (owner.tickCount - lastTick >= frameDelay)
		{
			lastTick = owner.tickCount;
			
			if (repeatCount != -1 && playCount >= repeatCount)
			{
				return true;
			}
			
			switch (mode)
			{
				case 0:
				{
					// On the final pass the step does not wrap, so playback stops on the last
					// frame. Example: with repeatCount 2 the index wraps to 0 once, then holds the
					// last frame, and the next due call returns true.
					if (playCount == repeatCount - 1)
					{
						if (advance(false))
						{
							playCount++;
						}
					}
					else if (advance(true))
					{
						playCount++;
					}
					break;
				}
				case 1:
				{
					if (playCount == repeatCount - 1)
					{
						if (retreat(false))
						{
							playCount++;
						}
					}
					else if (retreat(true))
					{
						playCount++;
					}
					break;
				}
				case 2:
				{
					// alternate frame index advancement behavior on whether currently forwards or backwards (out or in)
					if (pingPongForward)
					{
						// Neither direction wraps, so hitting an end holds that frame for one
						// extra step while the direction flips.
						if (advance(false))
						{
							pingPongForward = false;
							// only count loops on inward animation pass
						}
					}
					else
					{
						if (retreat(false))
						{
							pingPongForward = true;
							playCount++;
						}
					}
					break;
				}
			}
		}
		return false;
	}
	
	// draws a single frame of the sheet with the view's renderer
	public final void drawFrame(int frameX, int frameAnchorRef, int frameY, int frameAnchorRefY, int frameIndex, int flip)
	{
		graphics = owner.getRenderer();
		
		// The anchor is resolved against one frame's size, not the whole sheet.
		int xPos = ClipPainter.alignX(frameX, frameAnchorRef, frameWidth);
		
		int yPos = ClipPainter.alignY(frameY, frameAnchorRefY, frameHeight);
		
		int transform = flip;
		
		// remap the transform code; unlisted codes pass through unchanged
		switch (flip)
		{
			case 1:
			case 10:
			{
				transform = 2;
				break;
			}
			case 2:
			case 9:
			{
				transform = 1;
				break;
			}
			case 4:
			case 19:
			{
				transform = 6;
				break;
			}
			case 5:
			case 18:
			{
				transform = 7;
				break;
			}
			case 6:
			case 17:
			{
				transform = 4;
				break;
			}
			case 7:
			case 16:
			{
				transform = 5;
				break;
			}
			case 8:
			{
				transform = 3;
				break;
			}
			case 11:
			{
				transform = 0;
				break;
			}
		}
		
		if (graphics != null && graphics.canvasGraphics != null)
		{
			// Frames are numbered row by row across the grid: frame 5 in a 4-column sheet is
			// column 1, row 1. The anchor 20 is Graphics.TOP | Graphics.LEFT, so xPos and yPos
			// give the frame's top-left corner.
			graphics.canvasGraphics.drawRegion(sheetImage, frameWidth * (frameIndex % columns), frameHeight * (frameIndex / columns), frameWidth, frameHeight, transform, xPos, yPos, 20);
		}
		graphics.applyClip();
	}
	
	public final void drawFrameAt(int x, int anchor, int y, int yAnchor, int frameIndex, int flip)
	{
		if (frameOrder != null)
		{
			// The incoming frameIndex is a position in frameOrder and is replaced by the sheet
			// frame it names. Without an order it is used as a sheet frame directly. Frames
			// outside 0 to frameCount-1 are not drawn.
			frameIndex = frameOrder[frameIndex] & 0x00ff;
		}
		if (frameIndex < 0 || frameIndex >= frameCount)
		{
			return;
		}
		drawFrame(x, anchor, y, yAnchor, frameIndex, flip);
	}
	
	public final void draw(int x, int anchor, int y, int yAnchor, int flip)
	{
		drawFrameAt(x, anchor, y, yAnchor, frameIndex, flip);
	}
	
	public final void reset()
	{
		frameCount = 0;
		columns = 0;
		rows = 0;
		frameIndex = 0;
		frameOrder = null;
		// setPlayback reads owner's tick count, which is why every constructor sets owner before
		// calling reset.
		setPlayback(null, (byte) 0, -1, 1);
		frameWidth = 0;
		frameHeight = 0;
		cachedSheet = -1;
		// Clearing the cache keys forces the next setSheet to load the image.
		cachedPalette = -1;
		sheetImage = null;
	}
}
