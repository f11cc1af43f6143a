import java.util.Random;

public class Solitaire extends MainMidlet{
	private Random random;
	private SpriteAnimation animation;
	private int animType;

	public final void onLoad(){
		reset();
		new SolitaireGame(this);
	}

	public final void layoutCards(){
		if (animation == null){
			// Pick a random sheet
			int animIndex = random.nextInt() % 4;
			// nextInt() % 4 lies in -3..3, so negating gives a sheet index in 0..3.
			if (animIndex < 0){
				animIndex = -animIndex;
			}
			// Index 3 is mapped to sheet 41; indexes 0 to 2 are used as sheet numbers directly.
			switch (animIndex){
				case 3:
					animType = 41;
					break;
				default:
					animType = animIndex;
					break;
			}
			animation = new SpriteAnimation(getCanvas(), 0, animType);
		}
		else {
			// Reuse
			animation.setSheet(0, animType);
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

	public final void setAnimType(int value){
		if (animType != value){
			animType = value;
			animation = new SpriteAnimation(getCanvas(), 0, animType);
		}
	}

	public final void reset(){
		// Reseed and drop the animation
		random = new Random(System.currentTimeMillis());
		if (animation != null){
			animation.reset();
			animation = null;
		}

		// -1 matches no real sheet, so the next setAnimType with any value rebuilds the animation.
		animType = -1;
	}
}
