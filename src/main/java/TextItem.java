/**
 * In-game UI element for displaying text.
 */
public class TextItem extends Item {

	/**
	 * Wrapped lines from the string table's wrapText. Null means there is no text: getHeight then
	 * returns 0, and draw and drawAt paint nothing.
	 */
	protected String[] lines;
	protected int width;
	/**
	 * Line count times the line height of the current font, so 3 lines at 12 pixels give 36.
	 */
	private int textHeight;
	private byte lineAlign;
	protected byte activeFont;
	protected byte inactiveFont;
	protected boolean ignoreLeftSoft;
	
	public TextItem(GameView display) {
		super(display);
		this.width = super.screen.canvasWidth;
		lineAlign = 4;
	}
	
	public TextItem(GameView display, int width, int stringId, byte activeFont, byte inactiveFont) {
		super(display);
		this.width = width;
		setTextId(stringId, activeFont, inactiveFont);
		lineAlign = 4;
	}
	
	public TextItem(GameView display, int width, String text, byte activeFont, byte inactiveFont) {
		super(display);
		this.width = width;
		setText(text, activeFont, inactiveFont);
		lineAlign = 4;
	}
	
	public final void setTextId(int stringId, byte activeFont, byte inactiveFont) {
		// The lookup and wrapping go through the owner's string table rather than one held here.
		String string = super.screen.app.strings.getString(stringId);
		setText(string, activeFont, inactiveFont);
	}
	
	public final void setText(String text, byte activeFont, byte inactiveFont) {
		this.activeFont = activeFont;
		// This recomputes the height from the old lines with the new font; the final result
		// is overwritten after wrapping below.
		if (lines != null) {
			ClipPainter painter = screen.getRenderer();
			textHeight = (lines.length * painter.font.getLineHeight(getFontId()));
		}
		this.inactiveFont = inactiveFont;
		if (lines != null) {
			ClipPainter painter = screen.getRenderer();
			textHeight = (lines.length * painter.font.getLineHeight(getFontId()));
		}
		// Wrapping width is width minus marginRight and marginBottom, so a width of 100 with
		// margins of 4 and 4 wraps at 92. A null text makes wrapText return null, and the else
		// branch then sets the height to 0.
		this.lines = super.screen.app.strings.wrapText(text, getFontId(), 0, width - (super.marginRight + super.marginBottom));
		if (this.lines != null) {
			ClipPainter painter = screen.getRenderer();
			textHeight = (lines.length * painter.font.getLineHeight(getFontId()));
		} else {
			textHeight = 0;
		}
	}
	
	/**
	 * Sets the alignment of the lines.
	 */
	public final void setLineAlign(byte unused, byte align) {
		this.lineAlign = align;
	}
	
	public final int getHeight() {
		if (lines != null) {
			// The margins are added on top of the wrapped text height; draw also shifts the text
			// down by marginLeft.
			return (marginLeft + marginTop + textHeight);
		}
		return 0;
	}
	
	public final int getContentHeight() {
		ClipPainter painter = screen.getRenderer();
		// Only one line of the current font is counted here, whatever the number of wrapped lines.
		return (marginLeft + marginTop + painter.font.getLineHeight(getFontId()));
	}
	
	public final int getWidth() {
		return width;
	}
	
	public final int getContentWidth() {
		int width = 0;
		ClipPainter painter = screen.getRenderer();
		FontAtlas font = painter.font;
		// Assumes setText has already produced lines; a null array fails here.
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] != null && font.getStringWidth(getFontId(), lines[i]) > width) {
				width = font.getStringWidth(getFontId(), lines[i]);
			}
		}
		return width;
	}
	
	/**
	 * Uses the active font only when the item is active and, if a listener is attached, the
	 * listener is also active. Height and width are measured with whichever font this picks.
	 */
	private byte getFontId() {
		if (super.listener == null) {
			if (super.active) {
				return activeFont;
			}
			return inactiveFont;
		}
		if (super.active && super.listener.isActive()) {
			return activeFont;
		}
		return inactiveFont;
	}
	
	public boolean update() {
		boolean rval = super.update();
		if (rval && super.active && super.listener != null) {
			// The event fires only when the base update returned true and a listener is present.
			// Setting ignoreLeftSoft removes the second key code from the check.
			if (screen.consumeKey('\u0010', false) || (!ignoreLeftSoft && screen.consumeKey('\u1000', false))) {
				super.listener.onItemEvent(this, (byte) 1);
			}
		}
		return rval;
	}
	
	public final void draw() {
		if (this.lines != null) {
			ClipPainter painter = screen.getRenderer();
			// Lines are placed at the sprite position, shifted down by marginLeft and aligned per
			// line by lineAlign.
			painter.drawAlignedLines(lines, getFontId(), super.getSpriteX(), super.anchorX, super.getSpriteY() + marginLeft, super.anchorY, lineAlign);
		}
	}

	public final void drawAt(int x, byte anchorX, int y, byte anchorY) {
		if (this.lines != null) {
			ClipPainter painter = screen.getRenderer();
			painter.drawAlignedLines(lines, getFontId(), x, anchorX, y + marginLeft, anchorY, lineAlign);
		}
	}

	public void reset() {
		super.reset();
		lines = null;
		// The default line alignment of 4 matches the constructors.
		visible = false;
		width = 0;
		textHeight = 0;
		lineAlign = 4;
		activeFont = 0;
		inactiveFont = 0;
		ignoreLeftSoft = false;
	}

}
