/*
 * Builds the game's text fonts from resource block 29 and answers size queries for them by font
 * id. The block holds system font records, turned into Font objects with a stored 32-bit value
 * each, and bitmap font records, which load an image sheet plus per-character source rectangles. A
 * positive id n selects system font n-1, a negative id -k selects bitmap font k-1, and id 0 gets
 * fixed fallbacks. The constructor runs loadData once, and every query reads the arrays it fills.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class FontSet {

    private GameView owner;
    private Font[] fonts;
    /**
     * Four bytes read little-endian from each system font record, returned unchanged by
     * getFontMetric.
     */
    private int[] fontMetrics;
    public Image[] images;
    /**
     * Per bitmap font, 256 entries indexed by character code give each glyph's source x, y and
     * width inside that font's image.
     */
    public int[][] glyphX;
    public int[][] glyphY;
    public int[][] glyphWidth;
    public int[] lineHeights;
    public int[] glyphSpacing;
    /**
     * Holds the tile key of a grid bitmap font and -1 for a proportional one; getTextWidth treats
     * a non-negative entry as fixed width.
     */
    private byte[] fixedWidth;
    /**
     * Frame key of a proportional bitmap font, -1 for a grid font.
     */
    private byte[] imageKeys;

    public FontSet(GameView host, boolean compressed) {
        this.owner = host;
        this.fonts = null;
        this.fontMetrics = null;
        this.images = null;
        this.glyphX = null;
        this.glyphY = null;
        this.glyphWidth = null;
        this.lineHeights = null;
        this.fixedWidth = null;
        loadData();
    }

    private void loadData() {
        MainMidlet context = owner.app;
        PngSheet loader = context.resources;
        // Byte 0 is the system font count, byte 1 the bitmap font count, and the records follow
        // from offset 2.
        byte[] codes = loader.getBlock(29);
        int fontCount = codes[0];
        if (fontCount > 0) {
            fonts = new Font[fontCount];
            fontMetrics = new int[fontCount];
        }
        int pos = 2;
        int imgIndex = 0;
        images = new Image[codes[1]];
        glyphX = new int[codes[1]][256];
        glyphY = new int[codes[1]][256];
        glyphWidth = new int[codes[1]][256];
        lineHeights = new int[codes[1]];
        glyphSpacing = new int[codes[1]];
        fixedWidth = new byte[codes[1]];
        imageKeys = new byte[codes[1]];
        int fontIdx = 0;
        // record 0 describes a system font, record 15 a bitmap font
        for (; pos < codes.length; pos++) {
            // Each branch leaves pos on the last byte it read, so the loop increment lands on the
            // next record tag; any other byte value is skipped one at a time.
            if (codes[pos] == 0) {
                byte face = codes[++pos];
                byte style = codes[++pos];
                byte size = codes[++pos];
                byte b0 = codes[++pos];
                // Each byte is masked before shifting so a negative byte does not sign-extend into
                // higher bits; bytes 0x10 0x01 0x00 0x00 give 0x110 = 272.
                int metric = b0 & 0xFF;
                pos++;
                metric |= (codes[pos] << 8) & 0xFF00;
                pos++;
                metric |= (codes[pos] << 16) & 0xFF0000;
                pos++;
                metric |= (codes[pos] << 24) & 0xFF000000;
                // The counter is raised before use, so the first system font becomes id 1 and sits
                // at index 0.
                fontIdx++;
                int idx = fontIdx;
                int m = metric;
                byte s = size;
                byte st = style;
                byte fc = face;
                if (idx > 0) {
                    fonts[idx - 1] = Font.getFont(fc, st, s);
                    fontMetrics[idx - 1] = m;
                }
            } else if (codes[pos] == 15) {
                pos++;
                int layout = codes[pos];
                // Layout 0 is a grid of equal cells, sized by the width, height and column count
                // the loader reports after loadTile.
                if (layout == 0) {
                    pos++;
                    fixedWidth[imgIndex] = codes[pos];
                    imageKeys[imgIndex] = -1;
                    images[imgIndex] = loader.loadTile(fixedWidth[imgIndex], -1);
                    int cellWidth = loader.width;
                    int cellHeight = loader.height;
                    int cols = loader.scaleX;
                    lineHeights[imgIndex] = cellHeight;
                    for (int ch = 0; ch < 256 && pos < codes.length; ch++) {
                        pos++;
                        int cell = codes[pos] & 0xFF;
                        // A cell number counts row by row; with 16 columns of 8x10 pixels, cell 37
                        // is column 5, row 2, so the glyph starts at x 40, y 20.
                        int col = cell % cols;
                        int row = cell / cols;
                        glyphX[imgIndex][ch] = col * cellWidth;
                        glyphY[imgIndex][ch] = row * cellHeight;
                        glyphWidth[imgIndex][ch] = cellWidth;
                    }
                } else {
                    // Any other layout is proportional: a frame key, a line height byte and a
                    // spacing byte, then three 16-bit little-endian values per character.
                    pos++;
                    imageKeys[imgIndex] = codes[pos];
                    fixedWidth[imgIndex] = -1;
                    images[imgIndex] = loader.loadFrame(imageKeys[imgIndex], -1);
                    pos++;
                    lineHeights[imgIndex] = codes[pos] & 0xFF;
                    pos++;
                    glyphSpacing[imgIndex] = codes[pos] & 0xFF;
                    for (int ch = 0; ch < 256 && pos < codes.length; ch++) {
                        pos++;
                        int vx = codes[pos] & 0xFF;
                        pos++;
                        // Low byte first: bytes 0x34 0x01 give 0x134 = 308.
                        vx |= (codes[pos] & 0xFF) << 8;
                        glyphX[imgIndex][ch] = vx;
                        pos++;
                        int vy = codes[pos] & 0xFF;
                        pos++;
                        vy |= (codes[pos] & 0xFF) << 8;
                        glyphY[imgIndex][ch] = vy;
                        pos++;
                        int vw = codes[pos] & 0xFF;
                        pos++;
                        vw |= (codes[pos] & 0xFF) << 8;
                        glyphWidth[imgIndex][ch] = vw;
                    }
                }
                // Bitmap font k is later reached through font id -(k+1).
                imgIndex++;
            }
        }
    }

    /**
     * Id -1 reads lineHeights[0], id -2 reads lineHeights[1]; id 0 gives 12 pixels.
     */
    public final int getHeight2(int fontId) {
        if (fontId > 0) {
            return fonts[fontId - 1].getHeight();
        }
        if (fontId < 0) {
            return lineHeights[-(fontId + 1)];
        }
        return 12;
    }

    public final int getTextWidth(int fontId, String text) {
        if (fontId > 0) {
            return fonts[fontId - 1].stringWidth(text);
        }
        if (fontId >= 0) {
            return 0;
        }
        // Grid cells share one width, so the width of character 0 times the length serves; 5
        // characters in 8-pixel cells give 40.
        if (fixedWidth[-(fontId + 1)] >= 0) {
            return text.length() * glyphWidth[-(fontId + 1)][0];
        }
        // Proportional width adds each glyph width plus the font's spacing, so "ab" with widths 5
        // and 6 and spacing 1 gives 13.
        int totalWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int charWidth;
            if (fontId > 0) {
                charWidth = fonts[fontId - 1].stringWidth(String.valueOf(ch));
            } else if (fontId < 0) {
                int cat = -(fontId + 1);
                charWidth = glyphWidth[cat][ch] + glyphSpacing[cat];
            } else {
                charWidth = 8;
            }
            totalWidth += charWidth;
        }
        return totalWidth;
    }

    /**
     * Bitmap and zero ids return null, so callers must draw those fonts from the image tables.
     */
    public final Font getFont(int fontId) {
        if (fontId > 0) {
            return fonts[fontId - 1];
        }
        return null;
    }

    /**
     * Non-positive ids give 0.
     */
    public final int getFontMetric(int fontId) {
        if (fontId > 0) {
            return fontMetrics[fontId - 1];
        }
        return 0;
    }
}
