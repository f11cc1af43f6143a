/*
 * Tests the game's resource layer through the running MIDlet. PngSheet cuts entries out of packed
 * files and builds images from palette-indexed pixel blocks. StringTable looks up, wraps and
 * formats text. SaveStore writes and reads back a record. Calls that load resources or touch the
 * record store run on the frame loop's thread through Phone.onGameThread, and expected strings
 * come from strings.txt through Phone.text. The phone is started once for the class, so the
 * saved-record test begins with no record "test" and deletes it again at the end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** Packed files and in-memory PNGs (PngSheet), the string table and the saved record. */
public class ResourceTest {
    @ClassRule
    public static final ExternalResource PHONE = Phone.running();

    /**
     * Reads a single pixel as ARGB, with a scan length of 1 into a one-int array.
     */
    private static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }

    @Test
    public void packedFileEntriesRunToTheNextStartOrTheEnd() throws Exception {
        // src/test/resources/b777.bin (file 511): 0C000000 02 09000000 0B000000 AA BB CC
        PngSheet sheet = new PngSheet(Phone.midlet);
        // The entry number goes in the high 16 bits and the file id in the low 16: entry 0 runs up
        // to entry 1's start (two bytes), and entry 1 runs to the end of the file (one byte).
        assertArrayEquals(new byte[] {(byte) 0xAA, (byte) 0xBB}, sheet.getBlock(511));
        assertArrayEquals(new byte[] {(byte) 0xCC}, sheet.getBlock(1 << 16 | 511));
        // 0xFFFF in the low 16 bits is taken as a negative file id, for which getBlock returns
        // null.
        assertNull("a negative file id drops the cache", sheet.getBlock(0xFFFF));
    }

    /** A little-endian number of 2 or 4 bytes. */
    private static int le(byte[] b, int at, int bytes) {
        // Built from the highest byte down, with & 255 keeping each byte unsigned, so bytes 0C 00
        // 00 00 give 12.
        int v = 0;
        for (int i = bytes - 1; i >= 0; i--) {
            v = v << 8 | b[at + i] & 255;
        }
        return v;
    }

    @Test
    public void everyIdTheGameUsesResolves() throws Exception {
        PngSheet resources = Phone.midlet.resources;
        StringTable strings = Phone.midlet.strings;
        // image-table sheets with the palettes the code passes (-1: the sheet's own)
        int[][] sheets = {{0, 0, 1, 2, 41}, {10, -1}, {13, 3, 5, 7, 48}, {14, 4, 6, 8, 49}, {15, -1, 9, 10, 11},
            {16, -1}, {17, -1}, {18, -1}, {19, -1}, {20, -1}, {21, -1}, {22, -1}, {23, -1, 12, 13, 14},
            {24, -1, 12, 13, 14}, {25, -1}, {26, -1}, {27, -1}, {28, -1}, {29, -1, 15}, {30, -1, 19, 20, 21},
            {31, -1}, {32, -1}, {33, -1}, {34, -1}, {35, -1, 19, 20, 21}, {36, -1}};
        // frame-table frames with their palettes
        int[][] frames = {{0, -1}, {3, -1, 16, 17, 18}, {4, -1, 22, 23, 24, 25}, {5, -1, 19, 20, 21}, {11, -1}};
        Phone.onGameThread(() -> {
            for (int[] sheet : sheets) {
                for (int i = 1; i < sheet.length; i++) {
                    // Each sheet is loaded once for every palette listed after its id.
                    assertTrue("sheet " + sheet[0] + " palette " + sheet[i], resources.loadSprite(sheet[0], sheet[i]) != null);
                }
            }
            for (int[] frame : frames) {
                for (int i = 1; i < frame.length; i++) {
                    assertTrue("frame " + frame[0] + " palette " + frame[i], resources.loadFrame(frame[0], frame[i]) != null);
                }
            }
            // Every frame id in GameConfig.imageIndexData must give an image.
            for (int glyph : GameConfig.imageIndexData) {
                assertTrue("title glyph frame " + glyph, resources.getImage(glyph) != null);
            }
            // levels 0-5 (file 9), the Table box (file 10)
            for (int entry = 0; entry < 6; entry++) {
                // Block ids pack the entry into the high 16 bits, so entry 2 of file 9 is 0x20009.
                assertTrue("level " + entry, resources.getBlock(entry << 16 | 9).length > 0);
            }
            assertTrue("Table box", resources.getBlock(10).length > 0);
            // sounds, raw files 36..43
            for (int file = 36; file <= 43; file++) {
                assertTrue("sound " + file, resources.openResource(file) != null);
            }
            return null;
        });
        // strings of the menus (group 0), soft keys (1) and the board (2)
        int[] counts = {22, 5, 34};
        for (int group = 0; group < counts.length; group++) {
            for (int index = 0; index < counts[group]; index++) {
                assertTrue("string " + group + "." + index, strings.getString(group << 16 | index).length() > 0);
            }
        }
    }

    @Test
    public void sheetsDecodeToPngsOfTheirSizeAndPaletteColours() throws Exception {
        PngSheet resources = Phone.midlet.resources;
        // sheet 15, the card: its frames side by side, palette index 0 transparent; each pixel of
        // the PNG is the colour that its palette gives the index in the sheet's pixel block
        Image cards = Phone.onGameThread(() -> resources.loadSprite(15, -1));
        // Image-table records are 17 bytes each, so sheet 15 spans bytes 255 to 271. This test
        // reads a 4-byte pixel block id at offset 0, a 2-byte palette number at 4, frame width and
        // height at 6 and 10, frames across and down at 14 and 15, and flags at 16.
        byte[] record = Arrays.copyOfRange((byte[]) Phone.get(resources, "imageTable"), 15 * 17, 16 * 17);
        int width = le(record, 6, 4) * record[14];
        int height = le(record, 10, 4) * record[15];
        assertTrue("several frames", record[14] > 1);
        assertEquals(width, cards.getWidth());
        assertEquals(height, cards.getHeight());
        assertEquals("index 0 transparent", 1, record[16] & 1);
        // One palette index per pixel, row by row, covering the whole width times height of the
        // sheet.
        byte[] pixels = Phone.onGameThread(() -> resources.getBlock(le(record, 0, 4)));
        byte[] palette = ((byte[][]) Phone.get(resources, "palettes"))[le(record, 4, 2)];
        int[] argb = new int[width * height];
        cards.getRGB(argb, 0, width, 0, 0, width, height);
        for (int i = 0; i < argb.length; i++) {
            int index = pixels[i] & 255;
            // Three palette bytes per index, red, green and blue, packed into 0xRRGGBB.
            int rgb = (palette[3 * index] & 255) << 16 | (palette[3 * index + 1] & 255) << 8 | palette[3 * index + 2] & 255;
            if (index == 0) {
                // Only the alpha is checked for index 0, because the colour of a transparent pixel
                // is not part of the contract.
                assertEquals("alpha at " + i, 0, argb[i] >>> 24);
            } else {
                assertEquals("pixel " + i, 0xFF000000 | rgb, argb[i]);
            }
        }
    }

    @Test
    public void aPngPastOneChunkDecodesWhole() throws Exception {
        // more than 32767 bytes of rows go into two IDAT chunks of one zlib stream
        byte[] pixels = new byte[200 * 200];
        for (int i = 0; i < pixels.length; i++) {
            // A checkerboard of index (x + y) % 2: 0 is black and 1 is red.
            pixels[i] = (byte) ((i % 200 + i / 200) % 2);
        }
        byte[] palette = {0, 0, 0, (byte) 255, 0, 0};
        Image big = (Image) Phone.call(Phone.midlet.resources, "encodePng", palette, pixels, 200, 200, false);
        assertEquals(200, big.getWidth());
        assertEquals(200, big.getHeight());
        assertEquals(0xFF000000, rgb(big, 0, 0));
        assertEquals(0xFFFF0000, rgb(big, 1, 0));
        // Rows are 1 + 200 bytes, so row 170 starts at byte 34170, past the first 32767 bytes; 171
        // + 170 = 341 is odd, which gives red.
        assertEquals("in the second chunk", 0xFFFF0000, rgb(big, 171, 170));
        assertEquals(0xFF000000, rgb(big, 199, 199));
        // rows of 1 + 128 bytes: row 254's filter byte is the first chunk's last byte
        byte[] rows = new byte[128 * 256];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = (byte) ((i % 128 + i / 128) % 2);
        }
        Image split = (Image) Phone.call(Phone.midlet.resources, "encodePng", palette, rows, 128, 256, false);
        // Row 254 starts at 254 * 129 = 32766, the last byte of the first chunk; (1, 254) is odd
        // and red, while (127, 255) is even and black.
        assertEquals(0xFF000000, rgb(split, 0, 254));
        assertEquals(0xFFFF0000, rgb(split, 1, 254));
        assertEquals(0xFF000000, rgb(split, 127, 255));
    }

    @Test
    public void stringLookupFindsEachGroupAndIndex() {
        StringTable strings = Phone.midlet.strings;
        // the last string of a group ends where the next group starts, that of the last group at the end
        assertEquals(Phone.text(1, 4), strings.getString(0x10004));
        // 0x10004 is string 1.4, the last of group 1's five strings, and 0x20021 is 2.33, the last
        // of group 2.
        assertEquals(Phone.text(2, 33), strings.getString(0x20021));
        assertNull("no group 7", strings.getString(0x70000));
    }

    @Test
    public void wrappingBreaksAtSpacesLineBreaksAndSlashes() throws Exception {
        StringTable strings = Phone.midlet.strings;
        FontAtlas font = Phone.view.getRenderer().font;
        // The width fits "aaa bbb" exactly, so "ccc" wraps; in the third case one pixel less
        // splits "aaa" from "bbb".
        int width = font.getStringWidth(-1, "aaa bbb");
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, strings.wrapText("aaa bbb ccc", (byte) -1, 0, width));
        // \r forces a break even when the width would fit more.
        assertArrayEquals(new String[] {"aaa", "bbb ccc"}, strings.wrapText("aaa\rbbb ccc", (byte) -1, 0, 1000));
        assertArrayEquals(new String[] {"aaa", "bbb", "c"}, strings.wrapText("aaa bbb\rc", (byte) -1, 0, width - 1));
        // Doubled and trailing spaces leave no empty words or trailing blanks in the lines.
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, strings.wrapText("aaa  bbb \rccc ", (byte) -1, 0, 1000));
        int slash = font.getStringWidth(-1, "left/");
        // The slash stays at the end of the first line, and the width is exactly "left/".
        assertArrayEquals(new String[] {"left/", "right"}, strings.wrapText("left/right", (byte) -1, 0, slash));
        assertNull(strings.wrapText(null, (byte) -1, 0, 1000));
    }

    @Test
    public void formattingPutsTheValueForEachPercentSign() {
        // 0x2000D is string 2.13, and every '%' in it becomes "first".
        assertEquals(Phone.text(2, 13).replace("%", "first"), Phone.midlet.strings.formatString(0x2000D, '%', "first"));
    }

    @Test
    public void saveStoreReadsBackWhatItWrote() throws Exception {
        // The class started with no saved record, so nothing named "test" loads yet.
        assertFalse("nothing saved yet", Phone.onGameThread(() -> new SaveStore().load("test")));
        Phone.onGameThread(() -> {
            SaveStore first = new SaveStore();
            first.reset();
            first.writeInt(1);
            first.save("test");
            SaveStore out = new SaveStore();
            out.reset();
            out.writeBoolean(true);
            out.writeInt(-123456789);
            out.writeString("Zo\u00eb \u0416");
            out.writeBoolean(false);
            // Saving under the same name replaces the record, so the read below sees only the
            // second write.
            out.save("test"); // replaces the first record
            return null;
        });
        SaveStore in = new SaveStore();
        assertTrue(Phone.onGameThread(() -> in.load("test")));
        // Values must be read in the order they were written, with the same types.
        assertTrue(in.readBoolean());
        assertEquals(-123456789, in.readInt());
        assertEquals("Zo\u00eb \u0416", in.readString());
        assertFalse(in.readBoolean());
        Phone.onGameThread(() -> {
            // Deleted so that the last check sees no record and none is left behind for other
            // tests.
            in.delete("test");
            return null;
        });
        assertFalse("deleted", Phone.onGameThread(() -> new SaveStore().load("test")));
    }
}
