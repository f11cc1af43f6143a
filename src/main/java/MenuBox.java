// Multi-state option box, laid out from a binary resource and wrapped to a fixed width
public final class MenuBox extends Item {
	// Label text and its fonts (active/inactive)
	private String label;
	private byte labelActiveFont, labelInactiveFont;
	// Components
	private SpriteAnimation[] glyphs;
	private String[] texts;
	private byte textActiveFont, textInactiveFont;
	private SpriteAnimation cursor;
	// Cursor slots
	// (Index will specify cursor frame)
	private byte[] slotFrames;
	private int[]  slotX, slotY;
	// Element lists, one per selectable state
	private ImageData[] states;
	public  int   selected;
	// Cached line layout of the current state
	private int   lineWidth;
	private int   totalHeight;
	private int[] lineWidths, lineHeights;
	private boolean wrap;
	
	public MenuBox(GameView screen, int resId, int width, boolean wrap) {
		super(screen);
		// Apply attributes
		reset();
		lineWidth = width;
		layoutLines();
		this.wrap = wrap;
		// Load data from binary resource
		int index = 0;
		int id, count;
		byte[] data = screen.app.resources.getBlock(resId);
		// Extract label message (little-endian int)
		id = (data[index++] & 0xFF)
			| ((data[index++] << 8) & 0xFF00)
			| ((data[index++] << 16) & 0xFF0000)
			| ((data[index++] << 24) & 0xFF000000);
		label = screen.app.strings.getString(id);
		// Apply label fonts
		if (id >= 0) {
			labelActiveFont     = data[index++];
			labelInactiveFont = data[index++];
		}
		// Extract option glyph data
		if ((count = data[index++] & 0xFF) > 0) {
			glyphs = new SpriteAnimation[count];
			for (int i = 0; i < glyphs.length; i++) {
				int sheet, palette;
				sheet = (data[index++] & 0xFF)
					| ((data[index++] << 8) & 0xFF00)
					| ((data[index++] << 16) & 0xFF0000)
					| ((data[index++] << 24) & 0xFF000000);
				palette = (data[index++] & 0xFF)
					| ((data[index++] << 8) & 0xFF00)
					| ((data[index++] << 16) & 0xFF0000)
					| ((data[index++] << 24) & 0xFF000000);
				glyphs[i] = new SpriteAnimation(screen, sheet, palette);
			}
		}
		// Extract option text data
		if ((count = data[index++] & 0xFF) > 0) {
			texts = new String[count];
			for (int i = 0; i < texts.length; i++) {
				id = (data[index++] & 0xFF)
					| ((data[index++] << 8) & 0xFF00)
					| ((data[index++] << 16) & 0xFF0000)
					| ((data[index++] << 24) & 0xFF000000);
				texts[i] = screen.app.strings.getString(id);
			}
			// Apply text fonts
			textActiveFont     = data[index++];
			textInactiveFont = data[index++];
		}
		// Extract animation data
		int cursorSheet, cursorPalette;
		cursorSheet = (data[index++] & 0xFF)
			| ((data[index++] << 8) & 0xFF00)
			| ((data[index++] << 16) & 0xFF0000)
			| ((data[index++] << 24) & 0xFF000000);
		cursorPalette = (data[index++] & 0xFF)
			| ((data[index++] << 8) & 0xFF00)
			| ((data[index++] << 16) & 0xFF0000)
			| ((data[index++] << 24) & 0xFF000000);
		if (cursorSheet >= 0)
			cursor = new SpriteAnimation(screen, cursorSheet, cursorPalette);
		else
			cursor = null;
		// Set up cursor slots
		slotFrames = new byte[4];
		slotX = new int[slotFrames.length];
		slotY = new int[slotFrames.length];
		for (int i = 0; i < slotFrames.length; i++) {
			slotFrames[i] = data[index++];
			slotX[i] = -1;
			slotY[i] = -1;
		}
		// Get padding
		padding = data[index++];
		// Extract state data
		if ((count = data[index++]) > 0) {
			states = new ImageData[count];
			for (int i = 0; i < states.length; i++) {
				states[i]   = new ImageData();
				// Each element: type byte first, parameters after
				byte elements;
				if ((elements = data[index++]) > 0) {
					states[i].pixels = new byte[elements][];
					for (int j = 0; j < states[i].pixels.length; j++) {
						// Unknown element types leave a null entry, and the later measure and draw
						// loops read index 0 of every entry.
						switch (data[index++]) {
							case 0 :
								// Label
								states[i].pixels[j] = new byte[1];
								states[i].pixels[j][0] = 0;
								break;
							case 1 :
								// Blank separator (width)
								states[i].pixels[j] = new byte[2];
								states[i].pixels[j][0] = 1;
								states[i].pixels[j][1] = data[index++];
								break;
							case 2 :
								// Option text (text index)
								states[i].pixels[j] = new byte[2];
								states[i].pixels[j][0] = 2;
								states[i].pixels[j][1] = data[index++];
								break;
							case 3 : {
								// Glyph sequence (glyph index / frame pairs)
								byte frames;
								// If the frame count is zero or less, the entry stays null in the
								// same way as an unknown type.
								if ((frames = data[index++]) > 0) {
									states[i].pixels[j] = new byte[frames * 2 + 1];
									states[i].pixels[j][0] = 3;
									// Data bytes alternate between glyph index and frame. With 2
									// frames the array length is 5: the type byte followed by two
									// index/frame pairs.
									for (int k = 1; k < states[i].pixels[j].length; k += 2) {
										states[i].pixels[j][k]     = data[index++];
										states[i].pixels[j][k + 1] = data[index++];
									}
								}
								break;
							}
							case 4 :
								// Line break (height)
								states[i].pixels[j] = new byte[2];
								states[i].pixels[j][0] = 4;
								states[i].pixels[j][1] = data[index++];
								break;
							case 5 :
								// Cursor position (Slot index)
								states[i].pixels[j] = new byte[2];
								states[i].pixels[j][0] = 5;
								states[i].pixels[j][1] = data[index++];
								break;
							default :
								break;
						} // switch (element type)
					} // for (Element data)
				}
			} // for (State data)
		}
		// Set dimension caches
		ClipPainter r = screen.getRenderer();
		FontAtlas f = r.font;
		// offsets holds each element's width and lengths holds its height. Type 1 has no height,
		// and type 4 has no width. Type 5 uses the cursor's size, so it needs a cursor resource of
		// zero or more.
		for (int i = 0; i < states.length; i++) {
			states[i].offsets = new int[states[i].pixels.length];
			states[i].lengths = new int[states[i].pixels.length];
			for (int j = 0; j < states[i].pixels.length; j++) {
				switch (states[i].pixels[j][0]) {
					case 0 :
						states[i].offsets[j]  = f.getStringWidth(labelActiveFont, label);
						states[i].lengths[j]  = f.getLineHeight(labelActiveFont);
						break;
					case 1 :
						states[i].offsets[j]  = states[i].pixels[j][1];
						states[i].lengths[j]  = 0;
						break;
					case 2 :
						states[i].offsets[j]  = f.getStringWidth(textActiveFont, texts[states[i].pixels[j][1]]);
						states[i].lengths[j]  = f.getLineHeight(textActiveFont);
						break;
					case 3 :
						states[i].offsets[j]  = 0;
						states[i].lengths[j]  = 0;
						for (int k = 1; k < states[i].pixels[j].length; k += 2) {
							// A glyph sequence's width is the sum of its glyph widths, and its
							// height is the tallest glyph.
							states[i].offsets[j] += glyphs[states[i].pixels[j][k]].frameWidth;
							if (glyphs[states[i].pixels[j][k]].frameHeight > states[i].lengths[j])
								states[i].lengths[j] = glyphs[states[i].pixels[j][k]].frameHeight;
						}
						break;
					case 4 :
						// Blank offset, custom height
						states[i].offsets[j]  = 0;
						states[i].lengths[j]  = states[i].pixels[j][1];
						break;
					case 5 :
						// Cursor position (Slot index)
						states[i].offsets[j]  = cursor.frameWidth;
						states[i].lengths[j]  = cursor.frameHeight;
						break;
					default :
						break;
				} // switch (element type)
			} // for (Element data)
		} // for (State data)
		layoutLines();
	}
	/**
	 * Runs in two passes: the first counts lines so the arrays can be sized, the second fills
	 * them, so both passes must use the same break rule. A break happens when the next element
	 * would exceed lineWidth or when the element is type 4. Returns early while states is null,
	 * which is the case for the call made during construction.
	 */
	private void layoutLines() {
		int h, line;
		if (lineWidth <= 0
			|| states == null) return;
		// Calculate number of lines
		h = 1;
		line = 0; // Use as pointer
		for (int i = 0; i < states[selected].offsets.length; i++) {
			// On a break the running width restarts at the width of the element that starts the
			// new line, or at zero after a line-break element. For example, with width 100 and
			// offsets 60, 50, 30, the 50 breaks and line becomes 50, then 80.
			if (line + states[selected].offsets[i] > lineWidth
				|| states[selected].pixels[i][0] == 4) {
					h++;
					line = states[selected].pixels[i][0] == 4 ? 0 : states[selected].offsets[i];
				} else
					line = line + states[selected].offsets[i];
		}
		// Calculate line widths
		lineWidths  = new int[h];
		lineHeights = new int[h];
		line = 0;
		for (int i = 0; i < states[selected].offsets.length; i++) {
			// This pass breaks when the element would exceed the width, and the element starts
			// the new line with its width and height. A line-break element adds its own height to
			// the line it ends.
			if (lineWidths[line] + states[selected].offsets[i] > lineWidth
				|| states[selected].pixels[i][0] == 4) {
					// Get next line
					if (states[selected].pixels[i][0] == 4)
						lineHeights[line] += states[selected].lengths[i];
					line++;
					lineWidths[line]   = 0;
					if (states[selected].pixels[i][0] != 4) {
						lineWidths[line]  = states[selected].offsets[i];
						lineHeights[line] = states[selected].lengths[i];
					} else if (i + 1 < states[selected].lengths.length)
						lineHeights[line] = states[selected].lengths[i + 1];
				} else {
					lineWidths[line] += states[selected].offsets[i];
					if (states[selected].lengths[i] > lineHeights[line])
						lineHeights[line] = states[selected].lengths[i];
				}
		}
		// Calculate total height
		totalHeight = 0;
		// totalHeight is the sum of all line heights and is used for vertical alignment in drawAt.
		for (int i = 0; i < lineHeights.length; i++)
			totalHeight += lineHeights[i];
	} // layoutLines ()
	public final int getHeight() {
		return totalHeight;
	}
	public final int getWidth() {
		return lineWidth;
	}
	/**
	 * Returns the widest laid-out line.
	 */
	public final int getContentWidth() {
		int h = 0;
		for (int i = 0; i < lineWidths.length; i++) {
			if (lineWidths[i] > h)
				h = lineWidths[i];
		}
		return h;
	}
	public final boolean update() {
		boolean settled = super.update();
		// Update only when focused
		if (active && settled) {
			// Left (key bit 8) moves to the previous state and right (32) or fire (16) to the
			// next. With wrap set, the ends wrap around; otherwise they clamp. Layout is redone
			// before listeners hear of the change.
			if (screen.consumeKey('\b', false)) {
				// Previous option
				selected--;
				if (selected < 0) {
					if (wrap)
						selected = states.length - 1;
					else
						selected = 0;
				}
				layoutLines();
				// Notify changed state
				if (listener != null)
					listener.onItemEvent(this, (byte) 1);
			} else if (screen.consumeKey(' ', false)
				|| screen.consumeKey('\u0010', false)) {
				// Next option
				selected++;
				if (selected >= states.length) {
					if (wrap)
						selected = 0;
					else
						selected = states.length  - 1;
				}
				layoutLines();
				// Notify changed state
				if (listener != null)
					listener.onItemEvent(this, (byte) 1);
			} else if (cursor == null)
				getContentWidth();
		}
		return settled;
	} // update ()
	/**
	 * The index is not bounds-checked. An index outside states will fail inside layoutLines.
	 */
	public final void setSelected(int index) {
		selected = index;
		layoutLines();
		// Notify changed state
		if (listener != null)
			listener.onItemEvent(this, (byte) 1);
	} // setSelected ()
	public final void draw() {
		drawAt(getSpriteX(), anchorX, getSpriteY(), anchorY);
	} // draw ()
	public final void drawAt(
		int x, byte xa, 
		int y, byte ya) {
			ClipPainter r = screen.getRenderer();
			int w, line, alignX, pos;
			// Anchor fix dimensions
			w = 0;
			line   = 0;
			alignX = ClipPainter.alignX(x, xa, lineWidths[0]);
			// pos tracks the vertical centre of the current line. Strings and glyphs are drawn
			// with anchor 4 against that centre, starting half a line height below the aligned
			// top.
			pos    = ClipPainter.alignY(y, ya, totalHeight)
						+ (lineHeights[0] >> 1);
			// Clear old slot data
			for (int i = 0; i < slotX.length; i++) {
				slotX[i] = -1;
				slotY[i] = -1;
			}
			// Draw current state
			for (int i = 0; i < states[selected].pixels.length; i++) {
				switch (states[selected].pixels[i][0]) {
					case 0 :
						// Draw label
						if (w + states[selected].offsets[i] > lineWidth) {
							// Next line
							pos += (lineHeights[line] >> 1);
							line++;
							pos += (lineHeights[line] >> 1);
							alignX = ClipPainter.alignX(x, xa, lineWidths[line]);
							w = 0;
						}
						r.drawAlignedString(label, 
							active ? labelActiveFont : labelInactiveFont,
							alignX + w,
							(byte) 1,
							pos, (byte) 4);
						w += states[selected].offsets[i];
						break;
					case 1 :
						// Blank separator
						if (w + states[selected].offsets[i] > lineWidth) {
							// Next line
							pos += (lineHeights[line] >> 1);
							line++;
							pos += (lineHeights[line] >> 1);
							alignX = ClipPainter.alignX(x, xa, lineWidths[line]);
							// A separator that wraps carries its width onto the new line, while
							// other elements start the new line at zero.
							w = states[selected].offsets[i];
						} else
							w += states[selected].offsets[i];
						break;
					case 2 :
						if (w + states[selected].offsets[i] > lineWidth) {
							// Next line
							pos += (lineHeights[line] >> 1);
							line++;
							pos += (lineHeights[line] >> 1);
							alignX = ClipPainter.alignX(x, xa, lineWidths[line]);
							w = 0;
						}
						r.drawAlignedString(texts[states[selected].pixels[i][1]],
							active ? textActiveFont : textInactiveFont,
							alignX + w, 
							(byte) 1, 
							pos, (byte) 4);
						w += states[selected].offsets[i];
						break;
					case 3 : {
						if (w + states[selected].offsets[i] > lineWidth) {
							// Next line
							pos += (lineHeights[line] >> 1);
							line++;
							pos += (lineHeights[line] >> 1);
							alignX = ClipPainter.alignX(x, xa, lineWidths[line]);
							w = 0;
						}
						int ox = 0;
						for (int j = 1; j < states[selected].pixels[i].length; j += 2) {
							glyphs[states[selected].pixels[i][j]].drawFrameAt(
								alignX + w + ox, 1, 
								pos, 4, 
								states[selected].pixels[i][j + 1], 
								0);
							// Elements increase to the right
							ox += glyphs[states[selected].pixels[i][j]].frameWidth;
						}
						w += states[selected].offsets[i];
						break;
					}
					case 4 :
						// Next line
						pos += (lineHeights[line] >> 1);
						line++;
						pos += (lineHeights[line] >> 1);
						alignX = ClipPainter.alignX(x, xa, lineWidths[line]);
						w = 0;
						break;
					case 5 : {
						// Cursor position (Slot index)
						if (w + states[selected].offsets[i] > lineWidth) {
							// Next line
							pos += (lineHeights[line] >> 1);
							line++;
							pos += (lineHeights[line] >> 1);
							alignX = ClipPainter.alignX(x, xa, lineWidths[line]);
							w = 0;
						}
						byte slot = states[selected].pixels[i][1];
						// The slot byte indexes the four-entry arrays, so its value must be from 0
						// to 3.
						slotX[slot] = alignX + w;
						slotY[slot] = pos;
						cursor.drawFrameAt(
							alignX + w,
							1,
							pos, 4,
							slotFrames[slot],
							0);
						w += states[selected].offsets[i];
						break;
					}
					default :
						break;
				} // switch (element type)
			} // for (Element data)
	} // drawAt ()
	/**
	 * Resets the glyph and cursor sprites before dropping them. It also drops the slot arrays and
	 * states, so layoutLines and drawAt cannot be used until the object is rebuilt.
	 */
	public final void reset() {
		super.reset();
		label = null;
		// Destroy components
		if (glyphs != null) {
			for (int i = 0; i < glyphs.length; i++) {
				if (glyphs[i] != null) {
					glyphs[i].reset();
					glyphs[i] = null;
				}
			}
			glyphs = null;
		}
		if (cursor != null) {
			cursor.reset();
			cursor = null;
		}
		slotFrames = null;
		slotX = null;
		slotY = null;
		texts = null;
		// Destroy state data
		states = null;
		selected = 0;
	} // reset ()
}
