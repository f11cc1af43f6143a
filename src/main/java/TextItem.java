/**
 * In-game UI element for displaying text.
 */
public class TextItem extends Item {

	protected String[] lines;
	protected int width;
	private int textHeight;
	private byte padding2;
	protected byte horizontalAlign;
	protected byte verticalAlign;
	protected boolean clipped;
	
	public TextItem(GameView display) {
		super(display);
		this.width = super.screen.canvasWidth;
		padding2 = 4;
	}
	
	public TextItem(GameView display, int width, int stringId, byte horizontalAlign, byte verticalAlign) {
		super(display);
		this.width = width;
		setTextId(stringId, horizontalAlign, verticalAlign);
		padding2 = 4;
	}
	
	public TextItem(GameView display, int width, String text, byte horizontalAlign, byte verticalAlign) {
		super(display);
		this.width = width;
		setText(text, horizontalAlign, verticalAlign);
		padding2 = 4;
	}
	
	public final void setTextId(int stringId, byte alignment, byte alignment2) {
		// The lookup and wrapping go through the owner's string table rather than one held here.
		String string = super.screen.app.strings.getString(stringId);
		setText(string, alignment, alignment2);
	}
	
	public final void setText(String text, byte alignment, byte alignment2) {
		horizontalAlign = alignment;
		// This recomputes the height from the old lines with the new alignment; the final result
		// is overwritten after wrapping below.
		if (lines != null) {
			ClipPainter painter = screen.getRenderer();
			textHeight = (lines.length * painter.font.getLineHeight(getAlign()));
		}
		verticalAlign = alignment2;
		if (lines != null) {
			ClipPainter painter = screen.getRenderer();
			textHeight = (lines.length * painter.font.getLineHeight(getAlign()));
		}
		// Lines wrap from 0 to the width less the right and bottom margins.
		this.lines = super.screen.app.strings.wrapText(text, getAlign(), 0, width - (super.marginRight + super.marginBottom));
		if (this.lines != null) {
			ClipPainter painter = screen.getRenderer();
			textHeight = (lines.length * painter.font.getLineHeight(getAlign()));
		} else {
			// A null text leaves lines null, which makes the drawing methods draw nothing.
			textHeight = 0;
		}
	}
	
	/**
	 * Sets the padding value used when drawing the lines.
	 */
	public final void setPadding(byte unused, byte padding) {
		this.padding2 = padding;
	}
	
	public final int getHeight() {
		if (lines != null) {
			// When lines exist this returns the margins plus the total text height.
			return (marginLeft + marginTop + textHeight);
		}
		return 0;
	}
	
	public final int getContentHeight() {
		ClipPainter painter = screen.getRenderer();
		return (marginLeft + marginTop + painter.font.getLineHeight(getAlign()));
	}
	
	public final int getWidth() {
		// This returns the layout width given at construction or taken from the canvas.
		return width;
	}
	
	public final int getContentWidth() {
		int width = 0;
		ClipPainter painter = screen.getRenderer();
		FontAtlas font = painter.font;
		// This assumes lines is not null; calling it before text is set throws.
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] != null && font.getStringWidth(getAlign(), lines[i]) > width) {
				width = font.getStringWidth(getAlign(), lines[i]);
			}
		}
		return width;
	}
	
	/**
	 * The active style is used only while the item is active and any listener is enabled;
	 * otherwise the inactive style applies.
	 */
	private byte getAlign() {
		if (super.listener == null) {
			if (super.active) {
				return horizontalAlign;
			}
			return verticalAlign;
		}
		if (super.active && super.listener.isActive()) {
			return horizontalAlign;
		}
		return verticalAlign;
	}
	
	public boolean isSelected() {
		boolean rval = super.isSelected();
		if (rval && super.active && super.listener != null) {
			if (screen.consumeKey('\u0010', false) || (!clipped && screen.consumeKey('\u1000', false))) {
				super.listener.onItemEvent(this, (byte) 1);
			}
		}
		return rval;
	}
	
	public final void onFocus() {
		if (this.lines != null) {
			ClipPainter painter = screen.getRenderer();
			painter.drawAlignedLines(lines, getAlign(), super.getSpriteX(), super.anchorX, super.getSpriteY() + marginLeft, super.anchorY, padding2);
		}
	}

	public final void paintChildren(int x, byte anchorX, int y, byte anchorY) {
		if (this.lines != null) {
			ClipPainter painter = screen.getRenderer();
			painter.drawAlignedLines(lines, getAlign(), x, anchorX, y + marginLeft, anchorY, padding2);
		}
	}

	public void reset() {
		super.reset();
		lines = null;
		// The default padding of 4 matches the constructors.
		visible = false;
		width = 0;
		textHeight = 0;
		padding2 = 4;
		horizontalAlign = 0;
		verticalAlign = 0;
		clipped = false;
	}

}
