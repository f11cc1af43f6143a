import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** GameView's key mapping and consumeKey in key modes 0 and 1, frame by frame. */
public class KeyTest {
    @ClassRule
    public static final ExternalResource PHONE = Phone.running();

    /** The button bits that pressing the key makes active. */
    private static int bits(int keyCode) throws Exception {
        return Phone.onGameThread(() -> {
            Phone.view.keyPressed(keyCode);
            int bits = (Character) Phone.get(Phone.view, "activeKeys");
            Phone.view.keyReleased(keyCode);
            return bits;
        });
    }

    /** Holds the key for n frames in the given key mode, calling consumeKey(mask) once a frame: T or . per frame. */
    private static String hold(int mode, int keyCode, int mask, boolean clearAll, int frames) throws Exception {
        StringBuilder s = new StringBuilder();
        for (boolean got : Phone.eachFrame(frames, i -> {
            GameView view = Phone.view;
            if (i == 0) {
                view.setMode((byte) mode, 3);
                view.keyPressed(keyCode);
            }
            boolean consumed = view.consumeKey((char) mask, clearAll);
            if (i == frames - 1) {
                view.keyReleased(keyCode);
                view.setMode((byte) 1, 3);
            }
            return consumed;
        })) {
            s.append(got ? 'T' : '.');
        }
        return s.toString();
    }

    @Test
    public void keysMapToButtonBitsAndSoftKeysOnlyWhileTheirLabelShows() throws Exception {
        String keys = "0123456789*#";
        int[] bits = {1024, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 2048};
        for (int i = 0; i < bits.length; i++) {
            assertEquals("key " + keys.charAt(i), bits[i], bits(keys.charAt(i)));
        }
        GameView view = Phone.view;
        assertEquals(2, bits(view.getKeyCode(Canvas.UP)));
        assertEquals(128, bits(view.getKeyCode(Canvas.DOWN)));
        assertEquals(8, bits(view.getKeyCode(Canvas.LEFT)));
        assertEquals(32, bits(view.getKeyCode(Canvas.RIGHT)));
        assertEquals(16, bits(view.getKeyCode(Canvas.FIRE)));
        // the main menu shows "Select" on the left soft key and nothing on the right one
        Phone.waitForLabel(Phone.SOFT_LEFT, 0x10000);
        Phone.waitForLabel(Phone.SOFT_RIGHT, -1);
        assertEquals(4096, bits(Phone.SOFT_LEFT));
        assertEquals(0, bits(Phone.SOFT_RIGHT));
    }

    @Test
    public void modeZeroShowsAHeldKeyEveryFrameUntilClearedByConsumeKey() throws Exception {
        assertEquals("TTTTTTTT", hold(0, Phone.RIGHT, 32, false, 8));
        assertEquals("T.......", hold(0, Phone.RIGHT, 32, true, 8));
    }

    @Test
    public void modeOneRepeatsAHeldKeyAfterTheDelayAndASoftKeyActsOnce() throws Exception {
        assertEquals("T...T..T..T", hold(1, Phone.RIGHT, 32, false, 11));
        Phone.waitForLabel(Phone.SOFT_LEFT, 0x10000);
        assertEquals("T....", hold(1, Phone.SOFT_LEFT, 4096, false, 5));
    }
}
