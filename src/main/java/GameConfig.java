/**
 * What the board shares with the menus: the title glyphs, loaded once. Glyph i is frame 12 + i
 * of the frame table.
 */
public final class GameConfig{
	private static final String GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!?.,'-:";

	public static int[] imageIndexData;
	public static int[] kerningData;
	public static int[] charIndexData;

	public BitmapText titleText;

	static {
		imageIndexData = new int[GLYPHS.length()];
		kerningData = new int[GLYPHS.length()];
		for (int i = 0; i < imageIndexData.length; ++i){
			imageIndexData[i] = 12 + i;
			kerningData[i] = 1;
		}

		// Indexed by char - ' ' up to 'z'; characters without a glyph show '?'.
		charIndexData = new int['z' - ' ' + 1];
		for (int i = 0; i < charIndexData.length; ++i){
			charIndexData[i] = GLYPHS.indexOf(' ' + i);
			if (charIndexData[i] < 0){
				charIndexData[i] = GLYPHS.indexOf('?');
			}
		}
	}

	public GameConfig(GameView view){
		titleText = new BitmapText(view);
		titleText.loadGlyphs(view.app.resources, imageIndexData, kerningData, charIndexData);
	}
}
