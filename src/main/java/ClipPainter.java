/*
 * Draws images, text and filled or outlined boxes into a shared Graphics while keeping its clip
 * inside a rectangular region held in the clip fields. setRegion intersects the Graphics' current
 * clip with a new region. Bitmap glyph drawing narrows the clip to one glyph cell and then
 * restores the region clip through applyClip. The text methods paint an optional background and
 * border first, then shift the text by anchor and padding and skip text lying wholly above or
 * below the clip. graphics and font must be assigned before text is drawn; run creates the font
 * once and then pops the dispatcher frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClipPainter extends BackgroundWorker
{
  public GameView screen;
  /**
   * These four fields form the region that clipToRegion never lets a clip extend past.
   */
  private int clipX;
  private int clipY;
  private int clipWidth;
  private int clipHeight;
  public FontAtlas font;
  public Graphics graphics;
  public Graphics canvasGraphics;
  private int borderColor;
  private int borderStrokeStyle;
  /**
   * The default of -1 means no background fill is painted.
   */
  private int fillColor;
  /**
   * Added on each side of the text, so boxes grow by twice this value.
   */
  private byte padding;
  
  public ClipPainter(final MainMidlet m, final GameView screen) {
    this.fillColor = -1;
    this.borderColor = -1;
    this.borderStrokeStyle = 0;
    this.padding = 0;
    this.screen = screen;
    // graphics is still null here, so setRegion and resetClip only store the full-canvas region.
    this.setRegion(0, 0, this.screen.canvasWidth, this.screen.canvasHeight);
    this.resetClip();
  }
  
  public final void run() {
    // The atlas is built only on the first run; later runs reuse it.
    if (this.font == null) this.font = new FontAtlas(this.screen, true);
    this.dispatcher.popFrame();
  }
  
  // Clips to the given rectangle, limited to the current region.
  public final void clipToRegion(int pX, int pY, int pWidth, int pHeight) {
    // Example: with region x 10 and width 100, a request at x 0 with width 50 becomes x 10 with
    // width 40. A request at x 100 with width 30 ends at 130, past 110, so its width drops to 10.
    if (pX < this.clipX) {
      pWidth -= this.clipX - pX;
      pX = this.clipX;
    }
    if (pX + pWidth > this.clipX + this.clipWidth) pWidth -= pX + pWidth - (this.clipX + this.clipWidth);
    if (pY < this.clipY) {
      pHeight -= this.clipY - pY;
      pY = this.clipY;
    }
    if (pY + pHeight > this.clipY + this.clipHeight) pHeight -= pY + pHeight - (this.clipY + this.clipHeight);
    this.graphics.setClip(pX, pY, pWidth, pHeight);
  }
  
  public final void applyClip() {
    if (this.graphics != null) this.graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
  }
  
  public final void resetClip() {
    this.clipX = 0;
    this.clipY = 0;
    this.clipWidth = this.screen.canvasWidth;
    this.clipHeight = this.screen.canvasHeight;
    this.applyClip();
  }
  
  public final void setRegion(final int pClipX, final int pClipY, final int pClipWidth, final int pClipHeight) {
    this.clipX = pClipX;
    this.clipY = pClipY;
    this.clipWidth = pClipWidth;
    this.clipHeight = pClipHeight;
    // Intersects the clip already on the Graphics with the new region.
    if (this.graphics != null) this.clipToRegion(this.graphics.getClipX(), this.graphics.getClipY(), this.graphics.getClipWidth(), this.graphics.getClipHeight());
  }
  
  public final void drawImageAnchored(final Image img, int x, final byte anchorX, int y, final byte anchorY) {
    final int imageWidth = img.getWidth();
    final int imageHeight = img.getHeight();
    // Bit 0x2 aligns the right edge to x and bit 0x4 centres on x; otherwise x is the left edge.
    // The y bits 0x10 and 0x4 work the same for bottom and middle. The final anchor 20 is
    // TOP|LEFT, so the adjusted point is the top-left corner.
    if ((anchorX & 0x2) == 0x2) x -= imageWidth;
    else if ((anchorX & 0x4) == 0x4) x -= imageWidth >> 1;
    if ((anchorY & 0x10) == 0x10) y -= imageHeight;
    else if ((anchorY & 0x4) == 0x4) y -= imageHeight >> 1;
    if (this.graphics != null) this.graphics.drawImage(img, x, y, 20);
  }
  
  // Draws text with a bitmap font, clipping each glyph out of the atlas image.
  private void drawGlyphs(final String text, final int fontStyle, int pX, final int pY) {
    if (fontStyle < 0) {
      for (int i = 0; i < text.length(); ++i) {
        final char c = text.charAt(i);
        if ((c & 0xFF) < 256) {
          final FontAtlas m = this.font;
          int spacing = 0;
          if (fontStyle < 0) {
            // Negative styles map to atlas rows: -1 gives row 0 and -2 gives row 1.
            final int fontIndex = -(fontStyle + 1);
            final int charWidth = m.charWidths[fontIndex][c];
            final int charHeight = m.lineHeights[fontIndex];
            if (c != ' ') {
              // The clip is limited to the glyph cell, and the whole atlas image is offset so only
              // this glyph shows at pX,pY. The region clip is then restored for the next glyph.
              this.clipToRegion(pX, pY, charWidth, charHeight);
              this.drawImageAnchored(m.images[fontIndex], pX - m.glyphX[fontIndex][c], (byte)1, pY - m.glyphY[fontIndex][c], (byte)8);
              this.applyClip();
            }
            // A space is not drawn but still moves the pen by its width plus the style's spacing.
            spacing = charWidth + m.spacing[fontIndex];
          }
          pX += spacing;
        }
      }
    }
  }
  
  public final void drawAlignedString(final String text, final int fontStyle, int pX, final byte anchorX, int pY, final byte anchorY) {
    if (text == null) return;
    final int minY = this.graphics.getClipY();
    // This is the clip height, so minY + maxY is the clip's bottom edge.
    final int maxY = this.graphics.getClipHeight();
    final int textWidth = this.font.getStringWidth(fontStyle, text);
    final int textHeight = this.font.getLineHeight(fontStyle);
    // The fill comes before the border so the outline stays visible. Both calls get the unshifted
    // anchor point, and fillOrStrokeRect aligns the box itself.
    this.fillOrStrokeRect(pX, anchorX, pY, anchorY, textWidth + (this.padding << 1), textHeight + (this.padding << 1), this.fillColor, true, 0);
    this.fillOrStrokeRect(pX, anchorX, pY, anchorY, textWidth + (this.padding << 1), textHeight + (this.padding << 1), this.borderColor, false, this.borderStrokeStyle);
    if (fontStyle > 0) this.graphics.setFont(this.font.getFont(fontStyle));
    if ((anchorX & 0x2) == 0x2) pX -= textWidth + (this.padding << 1);
    else if ((anchorX & 0x4) == 0x4) pX -= (textWidth >> 1) + this.padding;
    if ((anchorY & 0x10) == 0x10) pY -= textHeight + (this.padding << 1);
    else if ((anchorY & 0x4) == 0x4) pY -= (textHeight >> 1) + this.padding;
    if (fontStyle > 0) this.graphics.setColor(this.font.getFontColor(fontStyle));
    pX += this.padding;
    pY += this.padding;
    // Returns without drawing when the text row lies entirely above or below the clip.
    if (pY + textHeight <= minY || pY >= minY + maxY) return;
    if (fontStyle >= 0) this.graphics.drawString(text, pX, pY, 20);
    else this.drawGlyphs(text, fontStyle, pX, pY);
  }
  
  public final void drawAlignedLines(final String[] lines, final int fontStyle, int pX, final byte anchorX, int pY, final byte anchorY, final byte alignmentX) {
    if (lines == null) return;
    int maxWidth = 0;
    final int minY = this.graphics.getClipY();
    final int maxY = this.graphics.getClipHeight();
    if (fontStyle > 0) this.graphics.setFont(this.font.getFont(fontStyle));
    for (int l = 0; l < lines.length; ++l) {
      if (lines[l] != null) {
        if (this.font.getStringWidth(fontStyle, lines[l]) > maxWidth) {
          maxWidth = this.font.getStringWidth(fontStyle, lines[l]);
        }
      }
    }
    final int lineHeight = this.font.getLineHeight(fontStyle);
    // The box fits the widest line, and its height counts every array slot, null lines included.
    this.fillOrStrokeRect(pX, anchorX, pY, anchorY, maxWidth + (this.padding << 1), lineHeight * lines.length + (this.padding << 1), this.fillColor, true, 0);
    this.fillOrStrokeRect(pX, anchorX, pY, anchorY, maxWidth + (this.padding << 1), lineHeight * lines.length + (this.padding << 1), this.borderColor, false, this.borderStrokeStyle);
    if ((anchorX & 0x2) == 0x2) pX -= maxWidth + (this.padding << 1);
    else if ((anchorX & 0x4) == 0x4) pX -= (maxWidth >> 1) + this.padding;
    if ((anchorY & 0x10) == 0x10) pY -= lineHeight * lines.length + (this.padding << 1);
    else if ((anchorY & 0x4) == 0x4) pY -= (lineHeight * lines.length >> 1) + this.padding;
    if (fontStyle > 0) this.graphics.setColor(this.font.getFontColor(fontStyle));
    pY += this.padding;
    for (int i = 0; i < lines.length; ++i) {
      if (lines[i] != null) {
        int aX = pX;
        // 1 is left, 2 is right and 4 is centred within maxWidth; any other value leaves the line
        // at pX without padding.
        switch (alignmentX) {
          case 1: {
            aX += this.padding;
            break;
          }
          case 2: {
            aX += maxWidth - this.font.getStringWidth(fontStyle, lines[i]) + this.padding;
            break;
          }
          case 4: {
            // Example: maxWidth 60, line width 40, padding 2 gives aX = pX + 10 + 2.
            aX += (maxWidth - this.font.getStringWidth(fontStyle, lines[i]) >> 1) + this.padding;
            break;
          }
        }
        final int aY = pY + lineHeight * i;
        // Lines outside the clip's vertical span are skipped, while the lines after them still
        // keep their row spacing.
        if (aY + lineHeight > minY && aY < minY + maxY) {
          if (fontStyle >= 0) this.graphics.drawString(lines[i], aX, aY, 20);
          else if (fontStyle < 0) this.drawGlyphs(lines[i], fontStyle, aX, aY);
        }
      }
    }
  }
  
  public final void fillClip(final int n) {
    // Paints the whole current region with color 0.
    this.fillOrStrokeRect(this.clipX, (byte)1, this.clipY, (byte)8, this.clipWidth, this.clipHeight, 0, true, 0);
  }
  
  // A negative color means nothing is painted.
  public final void fillOrStrokeRect(final int x, final byte anchorX, final int y, final byte anchorY, final int pWidth, final int pHeight, final int rectColor, final boolean fillRect, final int strokeStyle) {
    // Any negative color paints nothing, which is how the -1 defaults for fill and border turn
    // them off.
    if (rectColor < 0) return;
    final int realX = alignX(x, anchorX, pWidth), realY = alignY(y, anchorY, pHeight);
    int paintWidth = pWidth, paintHeight = pHeight;
    // drawRect covers width + 1 pixels, so subtracting one makes the outline span exactly pWidth
    // by pHeight.
    if (!fillRect) {
      paintWidth--;
      paintHeight--;
    }
    // The color and stroke style are restored afterwards, so the caller's Graphics state stays
    // unchanged.
    final int oldColor = this.graphics.getColor();
    this.graphics.setColor(rectColor);
    if (fillRect) {
      this.graphics.fillRect(realX, realY, paintWidth, paintHeight);
    } else {
      final int oldStrokeStyle = this.graphics.getStrokeStyle();
      this.graphics.setStrokeStyle(strokeStyle);
      this.graphics.drawRect(realX, realY, paintWidth, paintHeight);
      this.graphics.setStrokeStyle(oldStrokeStyle);
    }
    this.graphics.setColor(oldColor);
  }
  
  /**
   * Unlike the bit tests elsewhere, only the exact values 2 (right) and 4 (centre) match here.
   * Example: width 30 at x 100 with anchor 4 returns 85.
   */
  public static int alignX(final int x, final int anchorX, final int objWidth) {
    switch (anchorX) {
      case 2: {
        return x - objWidth;
      }
      case 4: {
        return x - (objWidth >> 1);
      }
      default: {
        return x;
      }
    }
  }
  
  public static int alignY(final int y, final int anchorY, final int objHeight) {
    switch (anchorY) {
      // 16 puts the bottom edge at y and 4 centres on y; any other value keeps y as the top.
      case 16: {
        return y - objHeight;
      }
      case 4: {
        return y - (objHeight >> 1);
      }
      default: {
        return y;
      }
    }
  }
}
