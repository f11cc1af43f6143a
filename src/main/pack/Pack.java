/*
 * Turns the text sources in the source directory into the game's packed resource files in one run.
 * main first parses images.txt into the shared palettes, sheets and frames maps, then fonts.txt,
 * which returns the font block and also adds frames, so the frame table and pixel files can only
 * be built after both have run. Files 5 to 10 and 27 go through file(), which puts a count and
 * per-entry offsets in front of the data, while sounds are written raw as WAV or MIDI. Builders
 * reject input they cannot place by throwing IllegalArgumentException through fail().
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Builds the game's resource files /bNNN.bin from the plain-text sources beside this file.
 * Usage: java -Djava.awt.headless=true Pack.java SOURCE_DIR OUTPUT_DIR
 * Packed file: u32 payload size, u8 count, count x u32 entry start (from payload start), data.
 */
public class Pack {
    /**
     * Source and output directories, set once by main before any builder reads or writes.
     */
    static Path src, out;
    /** Little-endian byte buffer. */
    static class Buf extends ByteArrayOutputStream {
        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits, so each helper can pass the whole
         * int shifted; u32(0x11223344) gives the bytes 44 33 22 11.
         */
        Buf u8(int v) { write(v); return this; }
        Buf u16(int v) { return u8(v).u8(v >> 8); }
        Buf u32(int v) { return u16(v).u16(v >> 16); }
        /**
         * The one big-endian writer, used for level values and for the MIDI header and track
         * lengths.
         */
        Buf s32be(int v) { return u8(v >> 24).u8(v >> 16).u8(v >> 8).u8(v); }
        Buf add(byte[] b) { write(b, 0, b.length); return this; }
    }
    /** An image: palette, flags, frame size, grid and pixels (one palette index per byte). */
    static class Img {
        /**
         * w and h are one cell; a sheet is a cols by rows grid of cells stored as one W() by H()
         * row-major pixel array.
         */
        int pal, flags, w, h, cols = 1, rows = 1; byte[] px;
        Img(int pal, int flags, int w, int h, int cols, int rows) {
            this.pal = pal; this.flags = flags; this.w = w; this.h = h; this.cols = cols; this.rows = rows;
            px = new byte[w * cols * h * rows];
        }
        int W() { return w * cols; }
        int H() { return h * rows; }
        /**
         * Index 0 is never written, so pixels start as 0 and a piece with fill or border 0 leaves
         * what lies below it; writes outside the image are dropped.
         */
        void set(int x, int y, int c) { if (c > 0 && x >= 0 && y >= 0 && x < W() && y < H()) px[y * W() + x] = (byte) c; }
    }
    /**
     * Filled by images() and fonts(), keyed by id; the TreeMap keeps ids ascending, which the
     * tables and the pixel files rely on to line their entries up.
     */
    static TreeMap<Integer, int[]> palettes = new TreeMap<>();
    static TreeMap<Integer, Img> sheets = new TreeMap<>(), frames = new TreeMap<>();

    public static void main(String[] a) throws Exception {
        src = Path.of(a[0]);
        out = Path.of(a[1]);
        Files.createDirectories(out);
        images();
        Buf fonts = fonts();
        // frameTable runs here, after fonts() has put the font, digit and title frames, so those
        // frames appear in the table and in file 7.
        file(5, List.of(frameTable(), imageTable(), paletteBlock()));
        file(6, pixels(sheets));
        file(7, pixels(frames));
        file(8, List.of(strings()));
        file(9, levels());
        file(10, List.of(menuBox()));
        file(27, List.of(fonts.toByteArray()));
        sounds();
    }

    /**
     * Drops everything from '#' on, trims, skips blank lines and splits on runs of whitespace, so
     * a token never holds a space or a '#'.
     */
    static List<String[]> lines(String name) throws Exception {
        List<String[]> r = new ArrayList<>();
        for (String l : Files.readAllLines(src.resolve(name), StandardCharsets.UTF_8)) {
            int c = l.indexOf('#');
            l = (c >= 0 ? l.substring(0, c) : l).trim();
            if (!l.isEmpty()) r.add(l.split("\\s+"));
        }
        return r;
    }
    static int i(String s) { return Integer.parseInt(s); }
    static void fail(String m) { throw new IllegalArgumentException(m); }

    static void write(int file, byte[] data) throws Exception {
        // The file number is formatted as three octal digits: file 8 becomes b010.bin and file 27
        // becomes b033.bin.
        Files.write(out.resolve(String.format("b%03o.bin", file)), data);
    }
    static void file(int file, List<byte[]> entries) throws Exception {
        Buf b = new Buf();
        // Offsets count from the count byte: entries of 10 and 20 bytes get offsets 9 and 19, and
        // the payload, whose size the leading u32 holds, is 39 bytes.
        int pos = 1 + 4 * entries.size();
        b.u8(entries.size());
        for (byte[] e : entries) { b.u32(pos); pos += e.length; }
        for (byte[] e : entries) b.add(e);
        write(file, new Buf().u32(b.size()).add(b.toByteArray()).toByteArray());
    }

    // ---- images.txt ----
    static void images() throws Exception {
        for (String[] t : lines("images.txt")) {
            switch (t[0]) {
                case "P": {
                    // P ID RRGGBB...: every token after the id is one hex colour, and the k-th
                    // colour is palette index k.
                    int[] c = new int[t.length - 2];
                    for (int k = 0; k < c.length; k++) c[k] = Integer.parseInt(t[k + 2], 16);
                    if (palettes.put(i(t[1]), c) != null) fail("palette twice: " + t[1]);
                    break;
                }
                case "S": {
                    // S ID PAL FLAGS W H COLS ROWS SPEC...: cell f sits at column f % cols and row
                    // f / cols; when there are fewer specs than cells, the last spec fills the
                    // rest.
                    Img m = new Img(i(t[2]), i(t[3]), i(t[4]), i(t[5]), i(t[6]), i(t[7]));
                    for (int f = 0; f < m.cols * m.rows; f++)
                        shape(m, f % m.cols * m.w, f / m.cols * m.h, t[Math.min(8 + f, t.length - 1)]);
                    sheets.put(i(t[1]), m);
                    break;
                }
                case "F": {
                    // F ID PAL FLAGS W H SPEC: a single-cell image stored in file 7.
                    Img m = new Img(i(t[2]), i(t[3]), i(t[4]), i(t[5]), 1, 1);
                    shape(m, 0, 0, t[6]);
                    frames.put(i(t[1]), m);
                    break;
                }
                default: fail("images.txt: " + t[0]);
            }
        }
    }
    /** Draws PIECE[+PIECE...] into the cell at (x0, y0); a piece is KIND:FILL:BORDER:INSET. */
    static void shape(Img m, int x0, int y0, String spec) {
        for (String p : spec.split("\\+")) {
            String[] q = p.split(":");
            char k = q[0].charAt(0);
            int fill = i(q[1]), border = i(q[2]);
            String[] n = q[3].split(",");
            // One inset value applies to all four sides, and two give left and top, mirrored to
            // right and bottom; insets 2,1 in a 10 by 8 cell leave a 6 by 6 box at (2, 1).
            int l = i(n[0]), t = n.length > 1 ? i(n[1]) : l, r = n.length > 2 ? i(n[2]) : l, b = n.length > 2 ? i(n[3]) : t;
            int bx = x0 + l, by = y0 + t, bw = m.w - l - r, bh = m.h - t - b;
            for (int y = by; y < by + bh; y++)
                for (int x = bx; x < bx + bw; x++) {
                    // A pixel inside the shape is an edge pixel when any of its four neighbours
                    // falls outside the shape or the box, so the border is one pixel thick.
                    if (!inside(k, x - bx, y - by, bw, bh)) continue;
                    boolean edge = !inside(k, x - bx - 1, y - by, bw, bh) || !inside(k, x - bx + 1, y - by, bw, bh)
                        || !inside(k, x - bx, y - by - 1, bw, bh) || !inside(k, x - bx, y - by + 1, bw, bh);
                    // With border 0 the whole shape takes the fill; pieces are drawn in order, so
                    // later ones cover earlier ones.
                    m.set(x, y, edge && border > 0 ? border : fill);
                }
        }
    }
    static boolean inside(char k, int x, int y, int w, int h) {
        if (x < 0 || y < 0 || x >= w || y >= h) return false;
        // Tests the pixel centre: u runs from about -0.5 to 0.5 across the box and v from 0 at the
        // top to 1 at the bottom.
        double u = (x + .5) / w - .5, v = (y + .5) / h;
        switch (k) {
            // 'e' is the ellipse touching all four sides of the box.
            case 'e': return u * u + (v - .5) * (v - .5) <= .25;
            // 'u' is a triangle with its apex at the top centre and its base along the bottom, 'd'
            // the same turned over, and any other kind fills the box; the 1e-9 keeps centres lying
            // exactly on a slanted side inside.
            case 'u': return Math.abs(u) <= v / 2 + 1e-9;
            case 'd': return Math.abs(u) <= (1 - v) / 2 + 1e-9;
            default: return true;
        }
    }

    // ---- file 5 ----
    static byte[] paletteBlock() {
        int n = palettes.lastKey() + 1;
        // The block holds lastKey + 1 palettes and rejects the map when its size differs, as when
        // an id is skipped.
        if (palettes.size() != n) fail("palettes must be 0.." + (n - 1));
        Buf b = new Buf().u8(n);
        // Each palette gets a header byte with its colour count minus one and a u32 offset from
        // the block start; palettes of 4 and 2 colours make an 11-byte header with offsets 11 and
        // 23.
        int pos = 1 + 5 * n;
        for (int[] c : palettes.values()) { b.u8(c.length - 1).u32(pos); pos += 3 * c.length; }
        for (int[] c : palettes.values()) for (int rgb : c) b.u8(rgb >> 16).u8(rgb >> 8).u8(rgb);
        return b.toByteArray();
    }
    static void check(String what, int id, Img m) {
        int[] p = palettes.get(m.pal);
        if (p == null) fail(what + id + ": no palette " + m.pal);
        // The pixel rows plus one extra byte per row must stay under 32767 bytes; a 100 by 100
        // image needs 10100.
        if (m.W() * m.H() + m.H() >= 32767) fail(what + id + ": too big for one PNG chunk");
        // Bytes are read unsigned, so index 200 is checked as 200, not as -56.
        for (byte v : m.px) if ((v & 255) >= p.length) fail(what + id + ": index " + v + " not in palette " + m.pal);
    }
    static byte[] imageTable() {
        Buf b = new Buf().u8(sheets.size());
        int k = 0;
        for (var e : sheets.entrySet()) {
            // Sheet ids must run from 0 without gaps, since a sheet's entry in file 6 is its
            // position in the map.
            if (e.getKey() != k++) fail("sheets must be 0.." + (sheets.size() - 1));
            Img m = e.getValue();
            check("sheet ", e.getKey(), m);
            // The leading u32 is a block id, entry << 16 | file, pointing at this sheet's pixels
            // as entry id of file 6.
            b.u32(e.getKey() << 16 | 6).u16(m.pal).u32(m.w).u32(m.h).u8(m.cols).u8(m.rows).u8(m.flags);
        }
        return b.toByteArray();
    }
    static byte[] frameTable() {
        Buf b = new Buf().u8(frames.size());
        int k = 0;
        for (var e : frames.entrySet()) {
            if (e.getKey() != k++) fail("frame " + (k - 1) + " missing");
            Img m = e.getValue();
            check("frame ", e.getKey(), m);
            // Like a sheet entry, but pointing into file 7 and without the grid bytes.
            b.u32(e.getKey() << 16 | 7).u16(m.pal).u32(m.w).u32(m.h).u8(m.flags);
        }
        return b.toByteArray();
    }
    static List<byte[]> pixels(TreeMap<Integer, Img> map) {
        List<byte[]> r = new ArrayList<>();
        for (Img m : map.values()) r.add(m.px);
        return r;
    }

    // ---- fonts.txt: font block 27 and text frames ----
    static final int S = 64, BASE = 44; // scratch glyph image size and baseline
    static Font font(String file, int size) throws Exception {
        File f = new File("/usr/share/fonts/truetype/dejavu/" + file);
        // When the font file is not on disk, the logical SansSerif font stands in, bold when the
        // file name contains Bold, so the output can differ between machines.
        if (f.isFile()) return Font.createFont(Font.TRUETYPE_FONT, f).deriveFont((float) size);
        System.err.println("Pack: " + f + " missing, using SansSerif");
        return new Font(Font.SANS_SERIF, file.contains("Bold") ? Font.BOLD : Font.PLAIN, size);
    }
    static Graphics2D g2(BufferedImage im, Font f) {
        Graphics2D g = im.createGraphics();
        // Antialiasing off keeps every pixel either pure ink or background, and integer metrics
        // make charWidth match the pixel grid the glyphs are copied onto.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(f);
        return g;
    }
    /** Renders c with its origin at (S/4, BASE): ink[y][x], plus ink bounds {left, top, right, bottom} in box. */
    static boolean[][] glyph(Font f, char c, int[] box) {
        BufferedImage im = new BufferedImage(S, S, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = g2(im, f);
        g.setColor(java.awt.Color.WHITE);
        g.drawString(String.valueOf(c), S / 4, BASE);
        g.dispose();
        boolean[][] ink = new boolean[S][S];
        // The box starts inverted, so a glyph with no ink, such as a space, leaves bottom at -1,
        // which span uses to skip it.
        box[0] = box[1] = S; box[2] = box[3] = -1;
        for (int y = 0; y < S; y++)
            for (int x = 0; x < S; x++)
                if ((im.getRaster().getSample(x, y, 0)) > 127) {
                    ink[y][x] = true;
                    box[0] = Math.min(box[0], x); box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x); box[3] = Math.max(box[3], y);
                }
        return ink;
    }
    static FontMetrics metrics(Font f) {
        return g2(new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY), f).getFontMetrics();
    }
    /** Top and bottom ink rows over all chars of s. */
    static int[] span(Font f, String s) {
        // If no char has ink, the result stays {64, -1}.
        int[] r = {S, -1}, box = new int[4];
        for (char c : s.toCharArray()) {
            glyph(f, c, box);
            if (box[3] >= 0) { r[0] = Math.min(r[0], box[1]); r[1] = Math.max(r[1], box[3]); }
        }
        return r;
    }

    static Buf fonts() throws Exception {
        Buf sys = new Buf(), bmp = new Buf();
        int nSys = 0, nBmp = 0;
        for (String[] t : lines("fonts.txt")) {
            switch (t[0]) {
                case "sys":
                    // sys A B C HEX: a 0 byte, the three numbers as bytes and the hex value as a
                    // u32; it adds no frame.
                    sys.u8(0).u8(i(t[1])).u8(i(t[2])).u8(i(t[3])).u32(Integer.parseInt(t[4], 16));
                    nSys++;
                    break;
                // font FRAME PAL FILE SIZE LEADING SHEETWIDTH.
                case "font": bitmapFont(bmp, i(t[1]), i(t[2]), font(t[3], i(t[4])), i(t[5]), i(t[6])); nBmp++; break;
                case "digits": digits(i(t[1]), i(t[2]), font(t[3], i(t[4]))); break;
                case "title": title(i(t[1]), i(t[2]), font(t[3], i(t[4])), t[5]); break;
                default: fail("fonts.txt: " + t[0]);
            }
        }
        // Only sys and font lines count toward the two leading counts; digits and title lines only
        // add frames.
        return (Buf) new Buf().u8(nSys).u8(nBmp).add(sys.toByteArray()).add(bmp.toByteArray());
    }
    static void bitmapFont(Buf b, int frame, int pal, Font f, int leading, int sheetW) {
        FontMetrics fm = metrics(f);
        StringBuilder all = new StringBuilder();
        for (char c = 33; c < 127; c++) if (f.canDisplay(c)) all.append(c);
        int[] sp = span(f, all.toString());
        // Every char shares one row height, the ink span of all displayable printable ASCII plus
        // leading; ink rows 3 to 14 with leading 2 give 14.
        int lh = sp[1] - sp[0] + 1 + leading, x = 0, y = 0;
        int[][] pos = new int[256][3];
        // Chars are placed in code order from the left, wrapping to a new row when the next
        // advance width would pass sheetW; space gets a slot but no ink.
        for (char c = 32; c < 127; c++) {
            if (!f.canDisplay(c)) continue;
            int w = fm.charWidth(c);
            if (x + w > sheetW) { x = 0; y += lh; }
            pos[c] = new int[] {x, y, w};
            x += w;
        }
        // The sheet is as tall as the rows already filled plus the last one.
        Img m = new Img(pal, 1, sheetW, y + lh, 1, 1);
        int[] box = new int[4];
        for (char c = 33; c < 127; c++) {
            if (pos[c][2] == 0) continue;
            boolean[][] ink = glyph(f, c, box);
            for (int yy = 0; yy < lh; yy++)
                for (int xx = 0; xx < pos[c][2]; xx++)
                    if (sp[0] + yy < S && ink[sp[0] + yy][S / 4 + xx]) m.set(pos[c][0] + xx, pos[c][1] + yy, 1);
        }
        frames.put(frame, m);
        // After the frame and line height come 256 slots of {x, y, width}, one per char code;
        // codes never placed stay zero.
        b.u8(15).u8(1).u8(frame).u8(lh).u8(0);
        for (int[] p : pos) b.u16(p[0]).u16(p[1]).u16(p[2]);
    }
    static void digits(int frame, int pal, Font f) {
        String s = "0123456789:";
        int[] sp = span(f, s), box = new int[4];
        // Eleven cells side by side, ten digits 7 pixels wide and then the colon in 3, make 73 by
        // 12.
        Img m = new Img(pal, 1, 73, 12, 1, 1);
        // The shared ink height is centred in the 12 rows: ink 8 rows high starts 2 rows down.
        int dy = (12 - (sp[1] - sp[0] + 1)) / 2;
        for (int d = 0; d < 11; d++) {
            boolean[][] ink = glyph(f, s.charAt(d), box);
            // Each glyph's ink is centred in its own cell, so ink 5 pixels wide in digit cell d
            // starts at 7 * d + 1.
            int cw = d < 10 ? 7 : 3, ox = 7 * d + (cw - (box[2] - box[0] + 1)) / 2;
            for (int y = box[1]; y <= box[3]; y++)
                for (int x = box[0]; x <= box[2]; x++)
                    if (ink[y][x]) m.set(ox + x - box[0], y - sp[0] + dy, 1);
        }
        frames.put(frame, m);
    }
    /** One frame per glyph, all with the same baseline and top; 'g' gets extra rows below, since
     *  bottom-anchored banners lower it by a quarter of its height. */
    static void title(int frame, int pal, Font f, String glyphs) {
        FontMetrics fm = metrics(f);
        int[] sp = span(f, glyphs), box = new int[4];
        // Two rows beyond the ink span leave room for the outline reaching one pixel above and
        // below.
        int h = sp[1] - sp[0] + 3;
        for (char c : glyphs.toCharArray()) {
            boolean[][] ink = glyph(f, c, box);
            // The frame spans the farther reach of the advance width and the ink, with two more
            // columns for the outline.
            int x0 = Math.min(S / 4, box[0]), x1 = Math.max(S / 4 + fm.charWidth(c) - 1, box[2]);
            int fh = h;
            // For h 20 the loop stops at 26, since 26 - 26 / 4 = 20.
            if (c == 'g') while (fh - (fh >> 2) != h) fh++;
            Img m = new Img(pal, 1, x1 - x0 + 3, fh, 1, 1);
            for (int y = 0; y < h - 2; y++)
                for (int x = x0; x <= x1; x++)
                    if (ink[sp[0] + y][x])
                        for (int d = 0; d < 9; d++) m.set(x - x0 + d % 3, y + d / 3, 2);
            for (int y = 0; y < h - 2; y++)
                for (int x = x0; x <= x1; x++)
                    if (ink[sp[0] + y][x]) m.set(x - x0 + 1, y + 1, 1);
            // Glyphs take consecutive frame ids in the order of the glyph string.
            frames.put(frame++, m);
        }
    }

    // ---- strings.txt ----
    static byte[] strings() throws Exception {
        List<List<byte[]>> groups = new ArrayList<>();
        for (String l : Files.readAllLines(src.resolve("strings.txt"), StandardCharsets.UTF_8)) {
            // Only lines starting with '#' are comments here; a '#' inside a string is kept.
            if (l.isBlank() || l.startsWith("#")) continue;
            int sp = l.indexOf(' '), dot = l.indexOf('.');
            // A line is GROUP.INDEX TEXT; groups must start at 0 and rise by one, and indices
            // within a group must run 0, 1, 2 without gaps.
            int g = i(l.substring(0, dot)), n = i(l.substring(dot + 1, sp));
            if (g == groups.size()) groups.add(new ArrayList<>());
            if (g != groups.size() - 1 || n != groups.get(g).size()) fail("strings.txt: out of order: " + l);
            // A backslash and r become a carriage return, a backslash and s a space, and two
            // backslashes one.
            String s = l.substring(sp + 1).replace("\\r", "\r").replace("\\s", " ").replace("\\\\", "\\");
            if (s.isEmpty()) fail("empty string " + g + "." + n);
            // Stored as ISO-8859-1, one byte per char.
            groups.get(g).add(s.getBytes(StandardCharsets.ISO_8859_1));
        }
        int base = 6;
        // base is where the text starts: 6 header bytes plus, per group, a u16 count and a u32 per
        // string; groups of 3 and 1 strings give 6 + 14 + 6 = 26.
        for (List<byte[]> g : groups) base += 2 + 4 * g.size();
        Buf b = new Buf().u32(base).u16(groups.size()), text = new Buf();
        for (List<byte[]> g : groups) {
            b.u16(g.size());
            // String offsets count from the start of the text, not of the block, and no length or
            // terminator is written.
            for (byte[] s : g) { b.u32(text.size()); text.add(s); }
        }
        return b.add(text.toByteArray()).toByteArray();
    }

    // ---- levels.txt ----
    static List<byte[]> levels() throws Exception {
        List<byte[]> r = new ArrayList<>();
        Buf b = null;
        int rows = 0, cols = 0;
        List<String[]> ls = lines("levels.txt");
        for (int k = 0; k < ls.size(); k++) {
            String[] t = ls.get(k);
            if (t[0].equals("level")) {
                // Levels must be numbered from 0 in order; the null placeholder is what a level
                // with no opcode lines keeps.
                if (i(t[1]) != r.size()) fail("levels.txt: level " + t[1] + " out of order");
                r.add(null);
                b = new Buf();
                continue;
            }
            int op = i(t[0]);
            b.u8(op);
            // Op 0 ROWS COLS also sets the grid size that a later op 5 reads.
            if (op == 0) { b.u8(rows = i(t[1])).u8(cols = i(t[2])); }
            else if (op == 1 || op == 8) b.s32be(i(t[1]));
            else if (op == 5) {
                for (int y = 0; y < rows; y++) {
                    // The next rows lines are the grid and are consumed here, each exactly cols
                    // characters, each stored as its value minus '0'.
                    String row = ls.get(++k)[0];
                    if (row.length() != cols) fail("levels.txt: bad row " + row);
                    for (char c : row.toCharArray()) b.u8(c - '0');
                }
            } else b.u8(i(t[1]));
            // The level's bytes are stored again after every opcode, so the last store holds the
            // whole level.
            r.set(r.size() - 1, b.toByteArray());
        }
        return r;
    }

    // ---- menubox.txt ----
    static byte[] menuBox() throws Exception {
        Buf b = new Buf();
        for (String[] t : lines("menubox.txt"))
            for (int k = 1; k < t.length; k++)
                if (t[0].equals("i")) b.u32(i(t[k])); else b.u8(i(t[k]));
        return b.toByteArray();
    }

    // ---- sounds.txt ----
    static void sounds() throws Exception {
        for (String[] t : lines("sounds.txt")) {
            Buf b = new Buf();
            if (t[0].equals("wav")) {
                // wav FILE MS HZ: 8-bit mono at 8000 Hz, 8 samples per millisecond, so 100 ms
                // gives 800 samples.
                int n = 8 * i(t[2]), hz = i(t[3]);
                b.add("RIFF".getBytes()).u32(36 + n).add("WAVEfmt ".getBytes()).u32(16).u16(1).u16(1)
                    .u32(8000).u32(8000).u16(1).u16(8).add("data".getBytes()).u32(n);
                // A square wave whose sign flips every 4000 / hz samples, every 4 samples at 1000
                // Hz; its amplitude around 128 falls linearly from 60 toward 0.
                for (int s = 0; s < n; s++) b.u8(128 + ((s * hz * 2 / 8000) % 2 == 0 ? 1 : -1) * 60 * (n - s) / n);
            } else {
                // Any other line is FILE PROGRAM LEN NOTE...: a single-track MIDI file starting
                // with a program change on channel 0.
                Buf tr = new Buf().u8(0).u8(0xC0).u8(i(t[2]));
                int len = i(t[3]);
                for (int k = 4; k < t.length; k++) {
                    // Each note starts right after the previous one ends, at velocity 100, and
                    // lasts len ticks.
                    tr.u8(0).u8(0x90).u8(i(t[k])).u8(100);
                    // len is a MIDI variable-length delta: above 127 it takes two bytes, the first
                    // holding the high bits with its top bit set.
                    if (len > 127) tr.u8(0x80 | len >> 7);
                    tr.u8(len & 127).u8(0x80).u8(i(t[k])).u8(0);
                }
                tr.u8(0).u8(0xFF).u8(0x2F).u8(0);
                // Format 0, one track, 96 ticks per quarter note; the header and track lengths are
                // big-endian.
                b.add("MThd".getBytes()).s32be(6).u8(0).u8(0).u8(0).u8(1).u8(0).u8(96)
                    .add("MTrk".getBytes()).s32be(tr.size()).add(tr.toByteArray());
            }
            // Sound files skip the offset container of file() and are written as they are.
            write(i(t[1]), b.toByteArray());
        }
    }
}
