/*
 * Builds the game's text fonts from resource block 27 and answers height, width, font and colour
 * queries for them. load walks the block once: byte 0 counts system fonts, byte 1 counts bitmap
 * sheets, and tagged records follow, tag 0 declaring a system font and tag 15 a bitmap sheet taken
 * from the shared PngSheet. The query methods share one encoding: a positive value n picks system
 * font n-1, a negative value n picks sheet -(n+1), and zero falls back to a height of 12, width 0,
 * no font and colour 0.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class FontAtlas {
    private GameView owner;
    private Font[] fonts;
    private int[] fontColors;
    public Image[] images;
    public int[][] glyphX;
    public int[][] glyphY;
    public int[][] charWidths;
    public int[] lineHeights;
    public int[] spacing;
    /**
     * Tile image id per sheet, or -1 when the sheet is frame-based; getStringWidth takes its
     * fixed-width path only when this is non-negative.
     */
    private byte[] gridImage;
    private byte[] frameImage;

    public FontAtlas(GameView parent, boolean deferred) {
        this.owner = parent;
        this.fonts = null;
        this.fontColors = null;
        this.images = null;
        this.glyphX = null;
        this.glyphY = null;
        this.charWidths = null;
        this.lineHeights = null;
        this.gridImage = null;
        load();
    }

    private void load() {
        MainMidlet midlet = this.owner.app;
        PngSheet sheet = midlet.resources;
        byte[] block = sheet.getBlock(27);
        byte numFonts = block[0];
        if (numFonts > 0) {
            this.fonts = new Font[numFonts];
            this.fontColors = new int[numFonts];
        }
        int sheetIdx = 0;
        // Every sheet gets a 256-entry table of x, y and width, indexed by character code.
        this.images = new Image[block[1]];
        this.glyphX = new int[block[1]][256];
        this.glyphY = new int[block[1]][256];
        this.charWidths = new int[block[1]][256];
        this.lineHeights = new int[block[1]];
        this.spacing = new int[block[1]];
        this.gridImage = new byte[block[1]];
        this.frameImage = new byte[block[1]];
        int fontIdx = 0;
        int i = 2;
        // records are tagged: 0 declares a system font, 15 a bitmap font
        while (i < block.length) {
            if (block[i] == 0) {
                i++;
                byte fontFace = block[i];
                i++;
                byte fontStyle = block[i];
                i++;
                byte fontSize = block[i];
                i++;
                // The four bytes form a little-endian int, the font's colour.
                int color = block[i] & 0xff;
                i++;
                color |= (block[i] << 8) & 0xff00;
                i++;
                color |= (block[i] << 16) & 0xff0000;
                i++;
                color |= (block[i] << 24) & ~0xffffff;
                fontIdx++;
                if (fontIdx > 0) {
                    this.fonts[fontIdx - 1] = Font.getFont(fontFace, fontStyle, fontSize);
                    this.fontColors[fontIdx - 1] = color;
                }
            } else if (block[i] == 15) {
                i++;
                int charIdx;
                // Sub-tag 0 is a grid sheet whose glyphs are equal tiles of one image, laid out
                // cols to a row.
                if (block[i] == 0) {
                    i++;
                    this.gridImage[sheetIdx] = block[i];
                    this.frameImage[sheetIdx] = (byte) -1;
                    this.images[sheetIdx] = sheet.loadTile(this.gridImage[sheetIdx], -1);
                    // Tile size and column count are read from the sheet's fields right after
                    // loadTile, so no other load from the sheet may come in between.
                    int tileW = sheet.width;
                    int tileH = sheet.height;
                    int cols = sheet.scaleX;
                    this.lineHeights[sheetIdx] = tileH;
                    charIdx = 0;
                    // Reading stops after 256 characters or at the block's end, so a short record
                    // leaves the remaining characters at 0.
                    while (charIdx < 256 && i < block.length) {
                        i++;
                        int glyphIdx = block[i] & 255;
                        // With cols 16 and 8x10 tiles, glyph index 35 sits at column 3, row 2,
                        // giving x 24 and y 20.
                        this.glyphX[sheetIdx][charIdx] = (glyphIdx % cols) * tileW;
                        this.glyphY[sheetIdx][charIdx] = (glyphIdx / cols) * tileH;
                        charIdx++;
                        this.charWidths[sheetIdx][charIdx - 1] = tileW;
                    }
                } else {
                    // Any other sub-tag is a single frame image with its own line height, spacing
                    // and per-character boxes.
                    i++;
                    this.frameImage[sheetIdx] = block[i];
                    this.gridImage[sheetIdx] = (byte) -1;
                    this.images[sheetIdx] = sheet.loadFrame(this.frameImage[sheetIdx], -1);
                    i++;
                    this.lineHeights[sheetIdx] = block[i] & 255;
                    i++;
                    this.spacing[sheetIdx] = block[i] & 255;
                    charIdx = 0;
                    while (charIdx < 256 && i < block.length) {
                        i++;
                        int low = block[i] & 255;
                        i++;
                        // Each coordinate and width is an unsigned 16-bit little-endian pair;
                        // bytes 0x34, 0x01 give 308.
                        this.glyphX[sheetIdx][charIdx] = low | ((block[i] & 255) << 8);
                        i++;
                        low = block[i] & 255;
                        i++;
                        this.glyphY[sheetIdx][charIdx] = low | ((block[i] & 255) << 8);
                        i++;
                        low = block[i] & 255;
                        i++;
                        this.charWidths[sheetIdx][charIdx] = low | ((block[i] & 255) << 8);
                        charIdx++;
                    }
                }
                sheetIdx++;
            }
            // Reads advance before they fetch, so each record leaves i on its last consumed byte
            // and this step lands on the next tag.
            i++;
        }
    }

    public final int getLineHeight(int encoding) {
        if (encoding > 0) {
            return this.fonts[encoding - 1].getHeight();
        } else if (encoding < 0) {
            return this.lineHeights[-(encoding + 1)];
        } else {
            return 12;
        }
    }

    public final int getStringWidth(int encoding, String text) {
        if (encoding > 0) {
            return this.fonts[encoding - 1].stringWidth(text);
        } else if (encoding < 0) {
            if (this.gridImage[-(encoding + 1)] >= 0) {
                // Grid sheets are fixed width, so five characters on 8-pixel tiles measure 40.
                return text.length() * this.charWidths[-(encoding + 1)][0];
            }
            int width = 0;
            for (int i = 0; i < text.length(); i++) {
                // Each character code indexes the width table, and the sheet's spacing is added
                // once per character.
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

    public final int getFontColor(int encoding) {
        if (encoding > 0) {
            return this.fontColors[encoding - 1];
        }
        return 0;
    }
}
