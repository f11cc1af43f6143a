/**
 * Wraps one SpriteAnimation as a list item, either built here from a frame id or supplied
 * ready-made. Its size is the current frame size plus the item's margins; draw places the sprite
 * at the item's own anchored position, while drawAt uses a caller's position shifted down by
 * marginLeft. reset releases the animation, leaves the item with none and hides it.
 */
public final class ImageItem extends Item {
    private SpriteAnimation animation;

    public ImageItem(GameView screen, int frameId, int drawAnchor) {
        super(screen);
        this.animation = new SpriteAnimation(this.screen, frameId, -1);
    }

    public ImageItem(GameView screen, SpriteAnimation sprite) {
        super(screen);
        this.animation = sprite;
    }

    public final void setHighlighted(byte flag) {
        this.animation.frameIndex = (byte) 1;
    }

    public final int getHeight() {
        // The frame height plus both vertical margins.
        return (this.animation.frameHeight + this.marginLeft) + this.marginTop;
    }

    public final int getWidth() {
        return (this.animation.frameWidth + this.marginRight) + this.marginBottom;
    }

    public final void draw() {
        this.animation.draw(getSpriteX(), this.anchorX, getSpriteY(), this.anchorY, 0);
    }

    public final void drawAt(int x, byte xAnchor, int y, byte yAnchor) {
        this.animation.draw(x, xAnchor, y + this.marginLeft, yAnchor, 0);
    }

    public final boolean update() {
        return super.update();
    }

    public final void reset() {
        super.reset();
        if (this.animation != null) {
            this.animation.reset();
            this.animation = null;
        }
        this.visible = false;
    }
}
