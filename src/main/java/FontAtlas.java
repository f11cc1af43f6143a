import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Fonts are referred to by one signed encoding: positive n is system font n-1, negative n is
 * bitmap sheet -(n+1), and 0 is the default.
 */
public final class FontAtlas {
    private GameView owner;
    private Font[] fonts;
    private int[] fontSizes;
    public Image[] images;
    public int[][] charAdvances;
    public int[][] charOffsetsY;
    public int[][] charWidths;
    public int[] lineHeights;
    public int[] spacing;
    private byte[] sheetColumns;
    private byte[] sheetFlags;

    public FontAtlas(GameView parent, boolean deferred) {
        this.owner = parent;
        FontAtlas fontAtlas = this;
        this.fonts = null;
        fontAtlas.fontSizes = null;
        this.images = null;
        this.charAdvances = null;
        this.charOffsetsY = null;
        this.charWidths = null;
        fontAtlas.lineHeights = null;
        this.sheetColumns = null;
        load();
    }

    private void load() {
        MainMidlet midlet = this.owner.app;
        PngSheet sheet = midlet.resources;
        byte[] block = sheet.getBlock(27);
        // Byte 0 holds the system font count and byte 1 the bitmap sheet count.
        byte numFonts = block[0];
        if (numFonts > 0) {
            byte aux = numFonts;
            FontAtlas fontAtlas = this;
            this.fonts = new Font[aux];
            fontAtlas.fontSizes = new int[aux];
        }
        int sheetIdx = 0;
        this.images = new Image[block[1]];
        this.charAdvances = new int[block[1]][256];
        this.charOffsetsY = new int[block[1]][256];
        this.charWidths = new int[block[1]][256];
        this.lineHeights = new int[block[1]];
        this.spacing = new int[block[1]];
        this.sheetColumns = new byte[block[1]];
        this.sheetFlags = new byte[block[1]];
        int fontIdx = 0;
        int i = 2;
        // records are tagged: 0 declares a system font, 15 a bitmap font
        while (i < block.length) {
            if (block[i] == 0) {
                i++;
                byte fontFace = block[i];
                i++;
                byte fontSizeType = block[i];
                i++;
                byte fontSize = block[i];
                i++;
                // The four bytes form a little-endian int kept as the font size value.
                int encoded = block[i] & 0xff;
                i++;
                encoded |= (block[i] << 8) & 0xff00;
                i++;
                encoded |= (block[i] << 16) & 0xff0000;
                i++;
                encoded |= (block[i] << 24) & ~0xffffff;
                fontIdx++;
                if (fontIdx > 0) {
                    this.fonts[fontIdx - 1] = Font.getFont(fontFace, fontSizeType, fontSize);
                    this.fontSizes[fontIdx - 1] = encoded;
                }
            } else if (block[i] == 15) {
                i++;
                int charIdx;
                if (block[i] == 0) {
                    i++;
                    this.sheetColumns[sheetIdx] = block[i];
                    this.sheetFlags[sheetIdx] = (byte) -1;
                    // A tiled sheet holds fixed-size glyphs; each of up to 256 bytes that follow
                    // is a tile index. With 10 columns and 8x12 tiles, index 23 lands at x=24,
                    // y=24.
                    this.images[sheetIdx] = sheet.loadTile(this.sheetColumns[sheetIdx], -1);
                    int tileW = sheet.width;
                    int tileH = sheet.height;
                    int cols = sheet.scaleX;
                    this.lineHeights[sheetIdx] = tileH;
                    charIdx = 0;
                    while (charIdx < 256 && i < block.length) {
                        i++;
                        int glyphIdx = block[i] & 255;
                        // Despite its name, charAdvances holds each glyph's x position in the
                        // image here.
                        this.charAdvances[sheetIdx][charIdx] = (glyphIdx % cols) * tileW;
                        this.charOffsetsY[sheetIdx][charIdx] = (glyphIdx / cols) * tileH;
                        charIdx++;
                        this.charWidths[sheetIdx][charIdx - 1] = tileW;
                    }
                } else {
                    i++;
                    this.sheetFlags[sheetIdx] = block[i];
                    this.sheetColumns[sheetIdx] = (byte) -1;
                    this.images[sheetIdx] = sheet.loadFrame(this.sheetFlags[sheetIdx], -1);
                    i++;
                    this.lineHeights[sheetIdx] = block[i] & 255;
                    i++;
                    this.spacing[sheetIdx] = block[i] & 255;
                    charIdx = 0;
                    // A variable sheet lists x, y and width per character, each as two
                    // little-endian bytes.
                    while (charIdx < 256 && i < block.length) {
                        i++;
                        int low = block[i] & 255;
                        i++;
                        this.charAdvances[sheetIdx][charIdx] = low | ((block[i] & 255) << 8);
                        i++;
                        low = block[i] & 255;
                        i++;
                        this.charOffsetsY[sheetIdx][charIdx] = low | ((block[i] & 255) << 8);
                        i++;
                        low = block[i] & 255;
                        i++;
                        this.charWidths[sheetIdx][charIdx] = low | ((block[i] & 255) << 8);
                        charIdx++;
                    }
                }
                sheetIdx++;
            }
            i++;
        }
    }

    public final int getLineHeight(int encoding) {
        if (encoding > 0) {
            return this.fonts[encoding - 1].getHeight();
        } else if (encoding < 0) {
            return this.lineHeights[-(encoding + 1)];
        } else {
            // 12 is the line height used for the default encoding 0.
            return 12;
        }
    }

    public final int getStringWidth(int encoding, String text) {
        if (encoding > 0) {
            return this.fonts[encoding - 1].stringWidth(text);
        } else if (encoding < 0) {
            // A tiled sheet is monospaced, so every character has the width of character 0.
            if (this.sheetColumns[-(encoding + 1)] >= 0) {
                return text.length() * this.charWidths[-(encoding + 1)][0];
            }
            int width = 0;
            for (int i = 0; i < text.length(); i++) {
                // A character above 255 is out of range for the 256-entry table.
                width += this.charWidths[-(encoding + 1)][text.charAt(i)] + this.spacing[-(encoding + 1)];
            }
            return width;
        } else {
            return 0;
        }
    }

    public final Font getFont(int encoding) {
        if (encoding > 0) {
            return this.fonts[encoding - 1];
        }
        return null;
    }

    public final int getFontSize(int encoding) {
        if (encoding > 0) {
            return this.fontSizes[encoding - 1];
        }
        return 0;
    }
}
