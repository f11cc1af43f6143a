/*
 * Draws a string as a row of bitmap glyphs whose positions are animated by Tween objects. Glyph
 * images, kerning values and a table that maps each character minus ' ' to a glyph slot arrive
 * through loadGlyphs. loadGlyphs is called either directly or from run(), which consumes the
 * staged imageBank and data fields. layout() stores the text and builds one or three rows of
 * per-glyph tweens. isFinished() steps the current row and moves on to the next, and drawGlyphs()
 * paints every non-space glyph at the current row's positions. Glyphs must be loaded before layout
 * or either measure method is called.
 */
import javax.microedition.lcdui.Image;

public final class BitmapText extends BackgroundWorker
{
	private GameView host;
	private Image[] glyphImages;
	/**
	 * Per-slot pixels subtracted from a glyph's x offset relative to its predecessor, indexed by
	 * the same slot as glyphImages.
	 */
	private int[] kerning;
	/**
	 * Maps a character code minus ' ' to a slot in glyphImages and kerning, so every drawn
	 * character must be at least ' ' and fall inside this table.
	 */
	private int[] charIndex;
	public String text;
	/**
	 * Rows are movement stages and columns are characters of text, so row r, column i animates
	 * character i in stage r. Positions come back in fixed point with 8 fractional bits, hence the
	 * >> 8 wherever they are read.
	 */
	private Tween[][] glyphSprites;
	/**
	 * The stage row that isFinished steps and drawGlyphs reads; it is -1 after reset until layout
	 * sets it to 0.
	 */
	private byte currentRow;
	private byte alignment;
	
	// glyph data consumed by run()
  PngSheet imageBank;
	/**
	 * Staged inputs for run(), handed to loadGlyphs and then cleared.
	 */
	int[] imageIndexData;
	int[] kerningData;
	int[] charIndexData;
	
	public BitmapText(GameView view)
	{
		// reset clears host, so it must run before host is assigned.
		reset();
		host = view;
	}
	
	public BitmapText(BitmapText otherText)
	{
		reset();
		host = otherText.host;
		
		// Images are shared by reference, while kerning and charIndex get their own copies; the
		// source must already have loaded glyphs.
		glyphImages = new Image[otherText.glyphImages.length];
		for (int m = 0; m < glyphImages.length; m++)
		{
			glyphImages[m] = otherText.glyphImages[m];
		}
		
		kerning = new int[otherText.kerning.length];
		System.arraycopy(otherText.kerning, 0, kerning, 0, kerning.length);
		
		charIndex = new int[otherText.charIndex.length];
		System.arraycopy(otherText.charIndex, 0, charIndex, 0, charIndex.length);
	}
	
	public final void loadGlyphs(PngSheet bank, int[] imageIndices, int[] kerningIndices, int[] charIndices)
	{
		// Any null argument leaves the current glyph data untouched.
		if (bank == null || imageIndices == null || kerningIndices == null || charIndices == null)
		{
			return;
		}
		
		glyphImages = new Image[imageIndices.length];
		for (int i = 0; i < glyphImages.length; i++)
		{
			// Slot i holds the bank image named by imageIndices[i].
			glyphImages[i] = bank.getImage(imageIndices[i]);
		}
		
		kerning = new int[kerningIndices.length];
		System.arraycopy(kerningIndices, 0, kerning, 0, kerning.length);
		
		charIndex = new int[charIndices.length];
		System.arraycopy(charIndices, 0, charIndex, 0, charIndex.length);
	}
	
	public final void run()
	{
		loadGlyphs(imageBank, imageIndexData, kerningData, charIndexData);
		// The staged arrays are dropped after loading, so a second run() hits the null check in
		// loadGlyphs and keeps the glyphs already loaded.
		imageIndexData = null;
		kerningData = null;
		charIndexData = null;
		
		if (dispatcher != null)
		{
			dispatcher.popFrame();
		}
	}
	
	public final void layout(String string, boolean threeStages, int xStart, byte anchor, int yStart, byte yAnchor, int xEnd, byte xAnchor, int yEnd, byte yEndAnchor, int tickDelay, int tickStep, byte speed, byte elementAlign)
	{
		// text must be set before measuring, because both measure methods read it.
		text = new String(string);
		
		int width = measureWidth();
		int height = measureHeight();

		// Start and end anchors are resolved against the box of the whole text, so every glyph is
		// offset from the aligned left edge.
		int start1x = ClipPainter.alignX(xStart, anchor, width);
		int start1y = ClipPainter.alignY(yStart, yAnchor, height);
		int end1x = ClipPainter.alignX(xEnd, xAnchor, width);
		int end1y = ClipPainter.alignY(yEnd, yEndAnchor, height);
		
		alignment = elementAlign;
		
		switch (alignment)
		{
			case 16:
			{
				// With elementAlign 16, both the start and the end y move down by the text height;
				// the same value is later passed as the anchor to drawImageAnchored.
				start1y += height;
				end1y += height;
				break;
			}
		}
		
		// Equal start and end x also count as right to left.
		boolean rightToLeft = (start1x >= end1x);
		
		// three movement stages per glyph
		if (threeStages)
		{
			glyphSprites = new Tween[3][string.length()];
			
			// first stage: each glyph travels from its start to its end position
			int glyphStart1x = start1x;
			int glyphStart1y = start1y;
			int glyphEnd1x = end1x;
			int glyphEnd1y = end1y;
			
			for (int i = 0; i < glyphSprites[0].length; i++)
			{
				if (i > 0)
				{
					// The previous character sets the advance: 24 pixels after a space, otherwise
					// its glyph width. The current glyph's kerning then pulls it back. Example:
					// after a 20-pixel glyph, a glyph with kerning 3 sits 17 pixels further right.
					if (string.charAt(i - 1) == ' ')
					{
						glyphStart1x += 24;
						glyphEnd1x += 24;
					}
					else
					{
						glyphStart1x += glyphImages[charIndex[string.charAt(i - 1) - ' ']].getWidth();
						glyphEnd1x += glyphImages[charIndex[string.charAt(i - 1) - ' ']].getWidth();
					}
					glyphStart1x -= kerning[charIndex[string.charAt(i) - ' ']];
					glyphEnd1x -= kerning[charIndex[string.charAt(i) - ' ']];
				}
				
				// shift the end position by half the kerning
				if (rightToLeft && i > 0)
				{
					// Example with kerning 6: right to left, glyph i > 0 ends 3 pixels left of its
					// plain kerned spot. Left to right, an inner glyph gives back half the
					// previous glyph's kerning and adds half its own, and the last glyph gets no
					// shift.
					glyphEnd1x -= kerning[charIndex[string.charAt(i) - ' ']] >> 1;
				}
				else if (!rightToLeft && i < glyphSprites[0].length - 1)
				{
					if (i > 0)
					{
						glyphEnd1x -= kerning[charIndex[string.charAt(i - 1) - ' ']] >> 1;
					}
					glyphEnd1x += kerning[charIndex[string.charAt(i) - ' ']] >> 1;
				}
				
				if (rightToLeft)
				{
					// The last argument is 10 for glyph 0 and grows by one per index; the other
					// branch reverses the order, so three glyphs laid out left to right get 12, 11
					// and 10.
					glyphSprites[0][i] = new Tween(glyphStart1x, glyphStart1y, glyphEnd1x, glyphEnd1y, 10 + i);
				}
				else
				{
					glyphSprites[0][i] = new Tween(glyphStart1x, glyphStart1y, glyphEnd1x, glyphEnd1y, 10 + (glyphSprites[0].length - i - 1));
				}
				glyphSprites[0][i].setMode((byte) 1);
			}
			
			// second stage: glyphs move on from the first stage's targets
			int glyphEnd2x = end1x;
			int glyphEnd2y = end1y;
			
			for (int i = 0; i < glyphSprites[1].length; i++)
			{
				if (i > 0)
				{
					if (string.charAt(i - 1) == ' ')
					{
						glyphEnd2x += 24;
					}
					else
					{
						glyphEnd2x += glyphImages[charIndex[string.charAt(i - 1) - ' ']].getWidth();
					}
					// Left to right, this loop only accumulates the fully kerned x of the last
					// glyph, which seeds the backward walk below. Right to left, it also builds
					// each tween.
					if (!rightToLeft)
					{
						glyphEnd2x -= kerning[charIndex[string.charAt(i) - ' ']];
					}
				}
									
				if (rightToLeft)
				{
					int glyphStart2x = glyphSprites[0][i].targetX >> 8;
					int glyphStart2y = glyphSprites[0][i].targetY >> 8;
					if (i > 0)
					{
						glyphEnd2x -= kerning[charIndex[string.charAt(i) - ' ']] >> 1;
					}
					glyphSprites[1][i] = new Tween(glyphStart2x, glyphStart2y, glyphEnd2x, glyphEnd2y, 2);
					glyphSprites[1][i].setMode((byte) 1);
					// Each second- and third-stage tween is stepped once as soon as it is created.
					glyphSprites[1][i].step();
				}
			}
			if (!rightToLeft)
			{
				int m = glyphSprites[1].length - 1;
				int lastStart2x = glyphSprites[0][m].targetX >> 8;
				int lastStart2y = glyphSprites[0][m].targetY >> 8;
				glyphSprites[1][m] = new Tween(lastStart2x, lastStart2y, glyphEnd2x, glyphEnd2y, 2);
				glyphSprites[1][m].setMode((byte) 1);
				glyphSprites[1][m].step();
				// Walking from the second-to-last glyph back to the first, each end x loses glyph
				// i's own advance (24 for a space) and gains half its kerning. Glyphs are
				// therefore placed leftwards from the last glyph's end position.
				for (int i = glyphSprites[1].length - 2; i >= 0; i--)
				{
					int glyphStart2x = glyphSprites[0][i].targetX >> 8;
					int glyphStart2y = glyphSprites[0][i].targetY >> 8;
					
					if (string.charAt(i) == ' ')
					{
						glyphEnd2x -= 24;
					}
					else
					{
						glyphEnd2x -= glyphImages[charIndex[string.charAt(i) - ' ']].getWidth();
					}
					glyphEnd2x += kerning[charIndex[string.charAt(i) - ' ']] >> 1;
					
					glyphSprites[1][i] = new Tween(glyphStart2x, glyphStart2y, glyphEnd2x, glyphEnd2y, 2);
					glyphSprites[1][i].setMode((byte) 1);
					glyphSprites[1][i].step();
				}
			}
			
			// third stage: glyphs move on from the second stage's targets
			int glyphEnd3x = end1x;
			int glyphEnd3y = end1y;
					
			for (int i = 0; i < glyphSprites[2].length; i++)
			{
				int glyphStart3x = glyphSprites[1][i].targetX >> 8;
				int glyphStart3y = glyphSprites[1][i].targetY >> 8;
						
				if (i > 0)
				{
					if (string.charAt(i - 1) == ' ')
					{
						glyphEnd3x += 24;
					}
					else
					{
						glyphEnd3x += glyphImages[charIndex[string.charAt(i - 1) - ' ']].getWidth();
					}
					glyphEnd3x -= kerning[charIndex[string.charAt(i) - ' ']];
				}
				
				// The glyph moves from its second stage target back to the plain kerned layout
				// position.
				glyphSprites[2][i] = new Tween(glyphStart3x, glyphStart3y, glyphEnd3x, glyphEnd3y, 1);
				glyphSprites[2][i].setMode((byte) 1);
				glyphSprites[2][i].step();
			}
		}
		// a single movement stage per glyph
		else
		{
			glyphSprites = new Tween[1][string.length()];
			
			int glyphStart1x = start1x;
			int glyphStart1y = start1y;
			int glyphEnd1x = end1x;
			int glyphEnd1y = end1y;
				
			for (int i = 0; i < glyphSprites[0].length; i++)
			{
				if (i > 0)
				{
					if (string.charAt(i - 1) == ' ')
					{
						glyphStart1x += 24;
						glyphEnd1x += 24;
					}
					else
					{
						glyphStart1x += glyphImages[charIndex[string.charAt(i - 1) - ' ']].getWidth();
						glyphEnd1x += glyphImages[charIndex[string.charAt(i - 1) - ' ']].getWidth();
					}
					// In the single-stage layout, as in measureWidth, uppercase A to Z take no
					// kerning against their predecessor.
					if (string.charAt(i) < 'A' || string.charAt(i) > 'Z')
					{
						glyphStart1x -= kerning[charIndex[string.charAt(i) - ' ']];
						glyphEnd1x -= kerning[charIndex[string.charAt(i) - ' ']];
					}
				}
				
				if (rightToLeft)
				{
					glyphSprites[0][i] = new Tween(glyphStart1x, glyphStart1y, glyphEnd1x, glyphEnd1y, 10 + i);
				}
				else
				{
					glyphSprites[0][i] = new Tween(glyphStart1x, glyphStart1y, glyphEnd1x, glyphEnd1y, 10 + (glyphSprites[0].length - i - 1));
				}
				glyphSprites[0][i].setMode((byte) 1);
			}
		}
		
		// Animation restarts at the first stage row.
		currentRow = 0;
	}
	
	public final int measureWidth()
	{
		// A space adds 24, uppercase A to Z add their full glyph width, and any other character
		// adds its width minus its kerning. Example: "Ab" with widths 20 and 15 and kerning 3 on
		// 'b' gives 20 + 12 = 32. Empty text gives 0.
		int width = 0;
		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) == ' ')
			{
				width += 24;
				continue;
			}
			
			if (text.charAt(i) >= 'A' && text.charAt(i) <= 'Z')
			{
				width += glyphImages[charIndex[text.charAt(i) - ' ']].getWidth();
			}
			else
			{
				width += glyphImages[charIndex[text.charAt(i) - ' ']].getWidth() - kerning[charIndex[text.charAt(i) - ' ']];
			}
		}
		return width;
	}
	
	public final int measureHeight()
	{
		// The tallest non-space glyph sets the height; empty or all-space text gives 0.
		int height = 0;
		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) == ' ')
			{
				continue;
			}
			if (glyphImages[charIndex[text.charAt(i) - ' ']].getHeight() > height)
			{
				height = glyphImages[charIndex[text.charAt(i) - ' ']].getHeight();
			}
		}
		return height;
	}
	
	public final boolean isFinished()
	{
		// Each call steps every tween in the current row once, and the row counts as complete only
		// when every step() reports true. Completing a row that is not the last moves to the next
		// row and still returns false. True therefore comes only after the final row finishes, or
		// at once when no text is laid out.
		boolean done = true;
		if (text != null)
		{
			for (int i = 0; i < glyphSprites[currentRow].length; i++)
			{
				if (!glyphSprites[currentRow][i].step())
				{
					done = false;
				}
			}
			
			if (done && currentRow < glyphSprites.length - 1)
			{
				currentRow++;
				done = false;
			}
		}
		
		return done;
	}
	
	public final void drawGlyphs(Tween[] amps)
	{
		ClipPainter g = host.getRenderer();
		
		if (text == null)
		{
			return;
		}
		
		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) == ' ')
			{
				continue;
			}
			// amps gives an optional extra vertical offset per character index; characters beyond
			// its length are drawn without one.
			if (amps != null && i < amps.length)
			{
				// with alignment 16 a 'g' is lowered by a quarter of its height
				if (alignment == 16 && text.charAt(i) == 'g')
				{
					g.drawImageAnchored(glyphImages[charIndex[text.charAt(i) - ' ']], glyphSprites[currentRow][i].x >> 8, (byte) 1, (glyphSprites[currentRow][i].y >> 8) + (amps[i].y >> 8) + (glyphImages[charIndex[text.charAt(i) - ' ']].getHeight() >> 2), alignment);
				}
				else
				{
					g.drawImageAnchored(glyphImages[charIndex[text.charAt(i) - ' ']], glyphSprites[currentRow][i].x >> 8, (byte) 1, (glyphSprites[currentRow][i].y >> 8) + (amps[i].y >> 8), alignment);
				}
			}
			else
			{
				if (alignment == 16 && text.charAt(i) == 'g')
				{
					g.drawImageAnchored(glyphImages[charIndex[text.charAt(i) - ' ']], glyphSprites[currentRow][i].x >> 8, (byte) 1, (glyphSprites[currentRow][i].y >> 8) + (glyphImages[charIndex[text.charAt(i) - ' ']].getHeight() >> 2), alignment);
				}
				else
				{
					g.drawImageAnchored(glyphImages[charIndex[text.charAt(i) - ' ']], glyphSprites[currentRow][i].x >> 8, (byte) 1, glyphSprites[currentRow][i].y >> 8, alignment);
				}
			}
		}
	}
	
	public final void reset()
	{
		host = null;
		glyphImages = null;
		kerning = null;
		charIndex = null;
		text = null;
		glyphSprites = null;
		// -1 marks that no rows are laid out; text is null as well, so isFinished and drawGlyphs
		// return early.
		currentRow = -1;
	}
}
