public final class ImageItem extends Item {
    private SpriteAnimation sprite2;

    public ImageItem(GameView screen, int frameId, int drawAnchor) {
        super(screen);
        this.sprite2 = new SpriteAnimation(this.screen, frameId, -1);
    }

    public ImageItem(GameView screen, SpriteAnimation sprite) {
        super(screen);
        SpriteAnimation given = sprite;
        ImageItem imageItem = this;
        this.sprite2 = given;
    }

    public final void setHighlighted(byte flag) {
        // Any flag value selects frame 1.
        this.sprite2.frameIndex = (byte) 1;
    }

    public final int getHeight() {
        // The frame height plus both vertical margins.
        return (this.sprite2.frameHeight + this.marginLeft) + this.marginTop;
    }

    public final int getWidth() {
        return (this.sprite2.frameWidth + this.marginRight) + this.marginBottom;
    }

    public final void onFocus() {
        this.sprite2.draw(getSpriteX(), this.anchorX, getSpriteY(), this.anchorY, 0);
    }

    public final void paintChildren(int x, byte xAnchor, int y, byte yAnchor) {
        // The image is shifted down by the margin so it sits inside the item's padding.
        this.sprite2.draw(x, xAnchor, y + this.marginLeft, yAnchor, 0);
    }

    public final boolean isSelected() {
        boolean selected = super.isSelected();
        return selected;
    }

    public final void reset() {
        super.reset();
        if (this.sprite2 != null) {
            this.sprite2.reset();
            this.sprite2 = null;
        }
        this.visible = false;
    }
}
