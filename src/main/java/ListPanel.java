import java.util.Vector;

public final class ListPanel extends Item implements FocusListener {
    private Vector items;
    private int selected;
    private int width;
    private int height;
    private int scrollOffset;
    private byte alignment;
    private SpriteAnimation scrollBar;
    private boolean circular;
    private boolean overflowing;
    private boolean allValid;
    private char prevKey;
    private char nextKey;
    private char prevKeyAlt;
    private char nextKeyAlt;

    public ListPanel(GameView screen, int x, int y, int width, int height, boolean isHorizontal, byte marginRight, byte marginBottom) {
        super(screen);
        reset();
        super.createSprite(x, y);
        this.items = new Vector();
        int w = height;
        int h = width;
        ListPanel listPanel = this;
        this.width = h;
        listPanel.height = w;
        this.circular = true;
        this.alignment = (byte) 4;
    }

    public final void createScrollBar(int labelId, int fontId) {
        this.scrollBar = new SpriteAnimation(this.screen, 10, -1);
    }

    public final void setActive(boolean active) {
        boolean shouldActivate = active;
        if (this.items == null || this.items.size() <= 0) {
            shouldActivate = false;
        }
        if (shouldActivate) {
            boolean allHidden = true;
            for (int i = 0; i < this.items.size(); i++) {
                if (getItem(i).isVisible()) {
                    allHidden = false;
                    break;
                }
            }
            shouldActivate = !allHidden;
        }
        super.setActive(shouldActivate);
        if (this.active) {
            selectItem(0);
            if (!getItem(this.selected).isVisible()) {
                selectItem(nextValidIndex(1));
            }
        }
    }

    public final void updateOverflow() {
        if (totalItemHeight() > this.height) {
            this.overflowing = true;
            return;
        }
        this.overflowing = false;
    }

    private int totalItemHeight() {
        int total = 0;
        for (int i = 0; i < this.items.size(); i++) {
            total += ((Item) this.items.elementAt(i)).getHeight();
        }
        return total;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    public final Item getItem(int index) {
        return (Item) this.items.elementAt(index);
    }

    public final int addItem(Item item) {
        int index = this.items.size();
        if (index < 0) {
            index = 0;
        }
        this.items.addElement(item);
        item.setListener(this);
        if (this.selected < 0) {
            this.selected = index;
            selectItem(this.selected);
        } else {
            updateItemFocus(index, false);
        }
        boolean needsRefresh = true;
        int idx = index;
        ListPanel listPanel = this;
        getItem(idx).setVisible(true);
        if (item instanceof OptionPicker) {
            ((OptionPicker) item).refreshText();
        }
        return index;
    }

    private void updateItemFocus(int index, boolean focused) {
        Item currentItem = getItem(index);
        currentItem.setActive(focused);
        int itemY = currentItem.getSpriteY();
        byte alignAnchor = currentItem.anchorY;
        currentItem.getContentWidth();
        int itemAbsY = ClipPainter.alignY(itemY, alignAnchor, currentItem.getHeight());
        if (this.allValid) {
            int margin = 0;
            if (this.overflowing && this.scrollBar != null) {
                margin = (this.scrollBar.frameHeight + 2) << 1;
            }
            if ((itemAbsY + currentItem.getHeight()) + this.scrollOffset > (getSpriteY() + this.height) - margin) {
                this.scrollOffset = -((itemAbsY + currentItem.getHeight()) - ((getSpriteY() + this.height) - margin));
                return;
            }
            if (itemAbsY + this.scrollOffset < getSpriteY()) {
                this.scrollOffset = 0;
                for (int i = 0; i < index; i++) {
                    this.scrollOffset -= getItem(i).getHeight();
                }
            }
        }
    }

    public final void alignItemX(int itemIndex, int targetX, int targetAnchor, int btnHeight, byte anchorH) {
        Item item = getItem(itemIndex);
        slideItemIn(itemIndex, targetX, targetAnchor, item.getSpriteY(), item.anchorY, 20, (byte) 2);
    }

    public final void alignItemY(int itemIndex, int targetY, int otherAnchor, int btnWidth, byte anchorW) {
        Item item = getItem(itemIndex);
        slideItemIn(itemIndex, item.getSpriteX(), item.anchorX, targetY, 8, 20, (byte) 2);
    }

    private void slideItemIn(int itemIndex, int targetX, int targetAnchorX, int targetY, int targetAnchorY, int gap, byte mode) {
        Item current = getItem(itemIndex);
        int preferred = current.getContentWidth();
        int extent = current.getHeight();
        int origX = ClipPainter.alignX(current.getSpriteX(), current.anchorX, preferred);
        int origY = ClipPainter.alignY(current.getSpriteY(), current.anchorY, extent);
        // placed at the target, then moved from its former position
        current.createSprite(ClipPainter.alignX(targetX, targetAnchorX, preferred), ClipPainter.alignY(targetY, targetAnchorY, extent));
        current.setAnchor((byte) 1, (byte) 8);
        current.moveSprite(origX, origY, gap, mode);
    }

    public final void alignItemXEnd(int itemIndex, int targetX, int targetAnchor, int btnHeight, byte anchorH) {
        Item item = getItem(itemIndex);
        slideItemOut(itemIndex, targetX, targetAnchor, item.getSpriteY(), item.anchorY, 20, (byte) 2);
    }

    public final void alignItemYEnd(int itemIndex, int targetY, int otherAnchor, int btnWidth, byte anchorW) {
        Item item = getItem(itemIndex);
        slideItemOut(itemIndex, item.getSpriteX(), item.anchorX, targetY, 8, 20, (byte) 1);
    }

    private void slideItemOut(int itemIndex, int targetX, int targetAnchorX, int targetY, int targetAnchorY, int gap, byte mode) {
        Item current = getItem(itemIndex);
        int preferred = current.getContentWidth();
        int extent = current.getHeight();
        int origX = ClipPainter.alignX(current.getSpriteX(), current.anchorX, preferred);
        int origY = ClipPainter.alignY(current.getSpriteY(), current.anchorY, extent);
        int newSpriteX = ClipPainter.alignX(targetX, targetAnchorX, preferred);
        int newSpriteY = ClipPainter.alignY(targetY, targetAnchorY, extent);
        // placed at its former position, then moved to the target
        current.createSprite(origX, origY);
        current.setAnchor((byte) 1, (byte) 8);
        current.moveSprite(newSpriteX, newSpriteY, gap, mode);
    }

    public final void layoutItems(boolean resetScroll) {
        placeItems(getSpriteX(), this.anchorX, getSpriteY(), this.anchorY, resetScroll);
    }

    private void placeItems(int x, byte alignX, int y, byte alignY, boolean resetScroll) {
        int currentX = ClipPainter.alignX(x, alignX, this.width);
        int currentY = ClipPainter.alignY(y, alignY, this.height);
        int scrollableHeight = this.height;
        if (this.overflowing && this.scrollBar != null && totalItemHeight() > this.height) {
            scrollableHeight -= (this.scrollBar.frameHeight + 2) << 1;
            currentY += this.scrollBar.frameHeight + 2;
        }
        if (totalItemHeight() < scrollableHeight) {
            switch (this.alignment) {
                case (byte) 4:
                    currentY += (this.height - totalItemHeight()) >> 1;
                    break;
                case (byte) 16:
                    currentY += this.height - totalItemHeight();
                    break;
            }
        }
        for (int i = 0; i < this.items.size(); i++) {
            Item item = getItem(i);
            switch (item.padding) {
                case (byte) 1:
                    item.createSprite(currentX, currentY);
                    item.setAnchor((byte) 1, (byte) 8);
                    break;
                case (byte) 2:
                    item.createSprite(currentX + this.width, currentY);
                    item.setAnchor((byte) 2, (byte) 8);
                    break;
                case (byte) 4:
                    item.createSprite(currentX + (this.width >> 1), currentY);
                    item.setAnchor((byte) 4, (byte) 8);
                    break;
            }
            currentY += item.getHeight();
        }
        if (resetScroll) {
            selectItem(0);
        }
    }

    private void selectItem(int index) {
        if (index < 0) {
            if (this.circular) {
                updateItemFocus(this.selected, false);
                this.selected = this.items.size();
                this.selected = nextValidIndex(-1);
                updateItemFocus(this.selected, true);
            } else if (this.listener != null) {
                this.listener.onItemEvent(this, (byte) 0);
            }
        } else if (index >= this.items.size()) {
            if (this.circular) {
                updateItemFocus(this.selected, false);
                this.selected = -1;
                this.selected = nextValidIndex(1);
                updateItemFocus(this.selected, true);
            } else if (this.listener != null) {
                this.listener.onItemEvent(this, (byte) 0);
            }
        } else if (index >= 0 && index < this.items.size()) {
            updateItemFocus(this.selected, false);
            this.selected = index - 1;
            this.selected = nextValidIndex(1);
            updateItemFocus(this.selected, true);
        }
    }

    public final boolean update() {
        this.allValid = super.update();
        for (int i = 0; i < this.items.size(); i++) {
            Item item = getItem(i);
            if (!item.update()) {
                this.allValid = false;
            }
            if (this.active && this.allValid) {
                int pos = this.items.size();
            }
        }
        if (this.active && this.allValid && this.items.size() > 0) {
            if (this.screen.consumeKey(this.prevKey, true) || this.screen.consumeKey(this.prevKeyAlt, true)) {
                selectItem(nextValidIndex(-1));
            } else if (this.screen.consumeKey(this.nextKey, true) || this.screen.consumeKey(this.nextKeyAlt, true)) {
                selectItem(nextValidIndex(1));
            }
        }
        return this.allValid;
    }

    private int nextValidIndex(int direction) {
        if (this.items.size() <= 1) {
            return 0;
        }
        int idx = this.selected;
        do {
            idx += direction;
            if (idx < 0) {
                if (!this.circular) {
                    return -1;
                }
                idx = this.items.size() - 1;
            } else if (idx >= this.items.size()) {
                if (!this.circular) {
                    return this.items.size();
                }
                idx = 0;
            }
        } while (!getItem(idx).isVisible());
        return idx;
    }

    public final void draw() {
        int scrollOffset = this.scrollOffset;
        ClipPainter renderer = this.screen.getRenderer();
        renderer.setRegion(getSpriteX(), getSpriteY(), this.width, this.height);
        if (this.overflowing && this.scrollBar != null) {
            int scrollBarHeight = (this.scrollBar.frameHeight + 2) << 1;
            int unclippedHeight = this.height - scrollBarHeight;
            if (this.scrollOffset < 0) {
                this.scrollBar.drawFrame(getSpriteX() + (this.width >> 1), 4, getSpriteY(), 8, 0, 0);
            }
            scrollOffset += this.scrollBar.frameHeight + 2;
            if ((-this.scrollOffset) < totalItemHeight() - unclippedHeight) {
                this.scrollBar.drawFrame(getSpriteX() + (this.width >> 1), 4, getSpriteY() + this.height, 16, 1, 0);
            }
            renderer.setRegion(getSpriteX(), getSpriteY() + (this.scrollBar.frameHeight + 2), this.width, this.height - ((this.scrollBar.frameHeight + 2) << 1));
        }
        for (int i = 0; i < this.items.size(); i++) {
            Item item = getItem(i);
            int itemX = item.getSpriteX();
            int itemY = item.getSpriteY();
            item.drawAt(itemX, item.anchorX, itemY + scrollOffset, item.anchorY);
        }
        renderer.resetClip();
    }

    public final void drawAt(int x, byte anchorX, int y, byte anchorY) {
        int scrollOffset = this.scrollOffset;
        placeItems(x, anchorX, y, anchorY, false);
        ClipPainter screenRenderer = this.screen.getRenderer();
        screenRenderer.setRegion(getSpriteX(), getSpriteY(), this.width, this.height);
        if (this.overflowing && this.scrollBar != null) {
            int scrollBarHeight = (this.scrollBar.frameHeight + 2) << 1;
            int unclippedHeight = this.height - scrollBarHeight;
            if (this.scrollOffset < 0) {
                this.scrollBar.drawFrame(getSpriteX() + (this.width >> 1), 4, getSpriteY(), 8, 0, 0);
            }
            scrollOffset += this.scrollBar.frameHeight + 2;
            if ((-this.scrollOffset) < totalItemHeight() - unclippedHeight) {
                this.scrollBar.drawFrame(getSpriteX() + (this.width >> 1), 4, getSpriteY() + this.height, 16, 1, 0);
            }
            screenRenderer.setRegion(getSpriteX(), getSpriteY() + (this.scrollBar.frameHeight + 2), this.width, this.height - ((this.scrollBar.frameHeight + 2) << 1));
        }
        for (int i = 0; i < this.items.size(); i++) {
            Item item = getItem(i);
            int itemX = item.getSpriteX();
            int itemY = item.getSpriteY();
            item.drawAt(itemX, item.anchorX, itemY + scrollOffset, item.anchorY);
        }
        screenRenderer.resetClip();
    }

    public final void reset() {
        super.reset();
        ListPanel panel = this;
        this.items = null;
        if (panel.scrollBar != null) {
            this.scrollBar.reset();
            this.scrollBar = null;
        }
        this.selected = -1;
        this.width = 0;
        this.height = 0;
        this.scrollOffset = 0;
        this.circular = false;
        this.overflowing = false;
        this.allValid = false;
        this.alignment = (byte) 4;
        this.prevKey = '\u0002';
        this.nextKey = '\u0080';
        this.prevKeyAlt = '\u0002';
        this.nextKeyAlt = '\u0080';
    }

    public final void onItemEvent(Item item, byte eventType) {
        switch (eventType) {
            case (byte) 0:
                return;
            default:
                if ((item instanceof OptionPicker) && eventType == (byte) 1) {
                    layoutItems(false);
                }
                if (this.listener != null) {
                    this.listener.onItemEvent(item, eventType);
                    return;
                }
                return;
        }
    }

    public final void setListener(FocusListener listener) {
        super.setListener(listener);
    }
}
