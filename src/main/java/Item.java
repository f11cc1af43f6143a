/**
 * Abstract base for on-screen elements. Each one owns a Tween sprite that holds its position in
 * 8-bit fixed point, along with anchor, margin, padding, active and visible state and an optional
 * FocusListener. Subclasses supply their size and drawAt. update steps the sprite and reports true
 * once it has reached its target. The constructor calls reset, so every field starts from the
 * defaults set there.
 */
public abstract class Item {
	public Tween sprite;
	public byte padding;

	protected FocusListener listener;
	protected GameView screen;
	protected byte anchorX;
	protected byte anchorY;
	protected int marginLeft;
	protected int marginTop;
	protected int marginRight;
	protected int marginBottom;
	protected boolean active;
	protected boolean visible;

	protected Item(GameView parentScreen){
		screen = parentScreen;
		reset();
	}

	public final void initSprite(int x, int y, int targetX, int targetY, int delay, byte style){
		sprite = new Tween(x, y, targetX, targetY, 20);
		sprite.setMode(style);
	}

	public final void moveSprite(int x, int y, int delay, byte style){
		if (sprite != null){
			// The delay value is used as the tween's step count, and setTarget puts the tween back
			// into normal mode, so the style has to be applied after it.
			sprite.setTarget(x, y, delay);
			sprite.setMode(style);
		}
	}

	public final void createSprite(int x, int y){
		sprite = new Tween(x, y);
	}

	public void setMargins(int left, int top, int right, int bottom){
		marginLeft = left;
		marginTop = top;
		marginRight = right;
		marginBottom = bottom;
	}

	public final void setAnchor(byte x, byte y){
		anchorX = x;
		anchorY = y;
	}

	public void setActive(boolean value){
		active = value;

		// Only turning an item on notifies the listener, with event code 2; turning it off is
		// silent.
		if (active && listener != null){
			listener.onItemEvent(this, (byte) 2);
		}
	}

	public final void setVisible(boolean value){
		visible = value;
	}

	public void setListener(FocusListener value){
		listener = value;
	}

	public abstract int getHeight();

	public abstract int getWidth();

	public int getContentWidth(){
		return getWidth();
	}

	public final boolean isActive(){
		return active;
	}

	public final boolean isVisible(){
		return visible;
	}

	public final int getSpriteX(){
		// Dropping the 8 fractional bits turns the fixed-point position into pixels, so 1280 gives
		// 5.
		return (sprite.x >> 8);
	}

	public final int getSpriteY(){
		return (sprite.y >> 8);
	}

	public final byte getAnchorY(){
		return anchorY;
	}

	public boolean update(){
		return sprite.step();
	}

	public void draw(){

	}

	abstract void drawAt(int x, byte anchorX, int y, byte anchorY);

	public void reset(){
		// Sprite
		createSprite(0, 0);

		// Alignment
		anchorX = 1;
		anchorY = 8;

		// Margins
		marginLeft = marginTop = marginRight = marginBottom = 0;

		// State
		active = true;
		visible = true;
		// Because reset clears the listener, it has to be set again after any reset, including the
		// one the constructor runs.
		listener = null;
		padding = 4;
	}
}
