import java.util.Vector;

public final class ScrollPane extends Item {
	private Vector children;

	private int width;
	private int height;
	private SpriteAnimation scrollBar;
	private boolean barVisible;

	public int scrollOffset;
	public boolean overflow;
	private int selectedChild;
	private byte alignment;
	private byte anchorMode;
	public boolean animated;
	public int scrollStep;
	public int scrollDelay;
	public int scrollDuration;
	public long lastScrollTime;
	public boolean scrolling;

	public ScrollPane(GameView parentScreen, int width, int height, byte horizontalAlign, byte verticalAlign){
		super(parentScreen);
		setSize(width, height);
		anchorMode = (byte) 4;
		alignment = (byte) 4;
		reset();
	}

	private void setSize(int width, int height){
		this.width = width;
		this.height = height;

		// Account for scroll bar height
		if (scrollBar != null){
			this.height -= ((scrollBar.frameHeight + 2) << 1);
		}
	}

	public final void initScrollBar(int height, int style){
		scrollBar = new SpriteAnimation(screen, 10, -1);
		barVisible = true;
	}

	public final void initChild(int index, int gradient, int scrollAmount, int steps, int repeat){
		((Item)children.elementAt(index)).setMargins(5, 5, 0, 0);
	}

	public final int addText(int id, byte activeFont, byte inactiveFont){
		TextItem textItem = new TextItem(screen, width, id, activeFont, inactiveFont);
		textItem.setLineAlign((byte) 8, anchorMode);
		children.addElement(textItem);
		updateOverflow();
		return (children.size() - 1);
	}

	public final int addLabel(String text, byte padding, byte align){
		TextItem textItem = new TextItem(screen, width, text, (byte) -1, (byte) -1);
		textItem.setLineAlign((byte) 8, anchorMode);
		children.addElement(textItem);
		updateOverflow();
		return (children.size() - 1);
	}

	public final int addNewline(byte padding){
		TextItem textItem = new TextItem(screen, width, "\n", (byte) -1, (byte) -1);
		textItem.setLineAlign((byte) 8, anchorMode);
		children.addElement(textItem);
		updateOverflow();
		return (children.size() - 1);
	}

	private void updateOverflow(){
		int boundsHeight = height;

		// Overflow if not all items fit
		if (totalHeight() > boundsHeight){
			overflow = true;
		}
		else {
			overflow = false;
		}
	}

	private int totalHeight(){
		int total = 0;
		for (int i = 0; i < children.size(); ++i){
			total += ((Item)children.elementAt(i)).getHeight();
		}
		return total;
	}

	public final boolean isScrolledToEnd(){
		if (animated){
			if ((System.currentTimeMillis() - lastScrollTime) >= scrollDuration && scrollOffset >= (totalHeight() - height)){
				return true;
			}
		}
		else {
			if (scrollOffset >= (totalHeight() - height)){
				return true;
			}
		}

		return false;
	}

	public final int getHeight(){
		return (height + marginLeft + marginTop);
	}

	public final int getWidth(){
		return (width + marginRight + marginBottom);
	}

	public final boolean update(){
		boolean done = super.update();

		if (active && done){
			if (!animated){
				if (screen.consumeKey('\u0002', false) && !children.isEmpty()){
					// Up arrow
					Item child = (Item)children.elementAt(selectedChild);
					if (child instanceof TextItem){
						scrollBy(-((TextItem)child).getContentHeight());
					}
					else {
						scrollBy(-child.getHeight());
					}
				}
				else if (screen.consumeKey('\u0080', false) && !children.isEmpty()){
					// Down arrow
					Item child = (Item)children.elementAt(selectedChild);
					if (child instanceof TextItem){
						scrollBy(((TextItem)child).getContentHeight());
					}
					else {
						scrollBy(child.getHeight());
					}
				}
			}
			else {
				if (!isScrolledToEnd() && (lastScrollTime < 0 || (System.currentTimeMillis() - lastScrollTime) >= scrollDelay)){
					if (scrollBy(scrollStep)){
						lastScrollTime = System.currentTimeMillis();
					}
				}
			}
		}

		return done;
	}

	private boolean scrollBy(int amount){
		// Check if more items are off-screen
		boolean arrows;
		if ((arrows = overflow) == true){
			// Account for scroll bar height
			int boundsHeight = height;
			if (scrollBar != null){
				boundsHeight -= ((scrollBar.frameHeight + 2) << 1);
			}

			scrollOffset += amount;

			if (amount < 0 && scrollOffset < 0){
				arrows = false;
				scrollOffset = 0;
			}

			if (amount > 0 && scrollOffset > (totalHeight() - boundsHeight)){
				arrows = false;
				scrollOffset = (totalHeight() - boundsHeight);
			}
		}

		return arrows;
	}

	public final void draw(){
		drawAt(getSpriteX(), anchorX, getSpriteY(), anchorY);
	}

	public final void drawAt(int x, byte anchorX, int y, byte anchorY){
		// Align
		int left = ClipPainter.alignX(x, anchorX, this.width);
		int top = ClipPainter.alignY(y, anchorY, height);
		int topLimit = top;
		int boundsHeight = height;

		// Arrows
		if (overflow && scrollBar != null && totalHeight() > boundsHeight){
			// Account for arrow height
			boundsHeight -= ((scrollBar.frameHeight + 2) << 1);

			if (barVisible && scrollOffset > 0){
				scrollBar.drawFrame(left + (this.width >> 1), 4, top, 8, 0, 0);
			}

			// Start set region after arrow
			top += (scrollBar.frameHeight + 2);
			topLimit = top;

			if (barVisible && scrollOffset < (totalHeight() - boundsHeight)){
				scrollBar.drawFrame(left + (this.width >> 1), 4, top + boundsHeight + 2, 8, 1, 0);
			}
		}

		// Align vertically
		if (totalHeight() < boundsHeight){
			switch (alignment){
				case 4:
					topLimit = top += ((boundsHeight - totalHeight()) >> 1);
					break;
				case 16:
					topLimit = top += (boundsHeight - totalHeight());
					break;
			}
		}

		// Set draw region
		screen.getRenderer().setRegion(left, top, this.width, boundsHeight);

		// Draw items
		selectedChild = -1;
		for (int i = 0; i < children.size(); ++i){
			Item item = (Item)children.elementAt(i);
			if ((top - scrollOffset + item.getHeight()) > topLimit && (top - scrollOffset) < (topLimit + boundsHeight)){
				if (selectedChild < 0){
					selectedChild = i;
				}

				// Render
				switch (anchorMode){
					case 1:
						item.drawAt(left, (byte) 1, top - scrollOffset, (byte) 8);
						break;
					case 2:
						item.drawAt(left + this.width, (byte) 2, top - scrollOffset, (byte) 8);
						break;
					case 4:
						item.drawAt(left + (this.width >> 1), (byte) 4, top - scrollOffset, (byte) 8);
						break;
				}
			}

			// Advance draw position
			top += item.getHeight();
		}

		// Reset draw region
		screen.getRenderer().resetClip();
	}

	public final void reset(){
		super.reset();

		// Children
		children = null;

		// Bar
		if (scrollBar != null){
			scrollBar.reset();
			scrollBar = null;
		}

		// State
		children = new Vector();
		scrollOffset = 0;
		active = false;
		overflow = false;
		selectedChild = 0;

		// Animated
		animated = false;
		scrollStep = 0;
		scrollDelay = 0;
		scrollDuration = 0;
		lastScrollTime = 0;
		scrolling = false;
		barVisible = false;
	}
}
