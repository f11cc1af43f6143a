import java.util.Random;

public class Solitaire extends MainMidlet{
	private Random random;
	private SpriteAnimation animation;
	private int backdropPalette;

	public final void onLoad(){
		reset();
		new SolitaireGame(this);
	}

	public final void drawBackdrop(){
		if (animation == null){
			// Pick a random palette
			int animIndex = random.nextInt() % 4;
			// nextInt() % 4 lies in -3..3, so negating gives a palette choice in 0..3.
			if (animIndex < 0){
				animIndex = -animIndex;
			}
			// Choice 3 is mapped to palette 41; choices 0 to 2 are used as palette numbers directly.
			switch (animIndex){
				case 3:
					backdropPalette = 41;
					break;
				default:
					backdropPalette = animIndex;
					break;
			}
			animation = new SpriteAnimation(getCanvas(), 0, backdropPalette);
		}
		else {
			// Reuse
			animation.setSheet(0, backdropPalette);
		}

		// Tile the sheet down the centre
		for (int y = 0; y < getCanvas().canvasHeight; y += animation.frameHeight){
			// This steps down by frameHeight, so the whole canvas height is covered even when the
			// height is not a multiple of it.
			animation.draw((getCanvas().canvasWidth >> 1), 4, y, 8, 0);
		}

		// Sides
		if (animation.frameWidth < getCanvas().canvasWidth){
			for (int y = 0; y < getCanvas().canvasHeight; y += animation.frameHeight){
				animation.draw((getCanvas().canvasWidth - animation.frameWidth) >> 1, 2, y, 8, 0);
				animation.draw((getCanvas().canvasWidth + animation.frameWidth) >> 1, 1, y, 8, 0);
			}
		}
	}

	public final void setBackdropPalette(int value){
		if (backdropPalette != value){
			backdropPalette = value;
			animation = new SpriteAnimation(getCanvas(), 0, backdropPalette);
		}
	}

	public final void reset(){
		// Reseed and drop the animation
		random = new Random(System.currentTimeMillis());
		if (animation != null){
			animation.reset();
			animation = null;
		}

		// -1 matches no real palette, so the next setBackdropPalette rebuilds the animation.
		backdropPalette = -1;
	}
}
