/*
 * Drives the game through its main menu with key presses and checks the outcome by reading the
 * game's private fields through Phone's reflection helpers. Every test begins from a fresh start
 * with no saved record, so the selection is on item 0 and the options hold their defaults. The
 * options test depends on restart keeping saved records, while start clears them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.microemu.MIDletBridge;

/** The MIDlet's start, its menus, options, help and exit, driven by keys. */
public class MenuTest {
    /**
     * Values of the game's byte field "screen" for the main menu, options and help screens.
     */
    private static final int MENU = 0, OPTIONS = 2, HELP = 3;

    @Rule
    public final ExternalResource phone = Phone.running();

    private static int screen() {
        return (Byte) Phone.get(Phone.game, "screen");
    }

    private static void waitForScreen(int screen) throws Exception {
        // Polls instead of asserting once, because the screen changes on the frame loop's thread,
        // some frames after the key press returns.
        Phone.waitUntil("screen " + screen, () -> screen() == screen);
    }

    /** Index of the active (selected) item of the current screen's list. */
    private static int selected() {
        // "choices" holds the current screen's items, and the first active one counts as the
        // selection; -1 means none is active.
        Item[] choices = (Item[]) Phone.get(Phone.game, "choices");
        for (int i = 0; i < choices.length; i++) {
            if (choices[i].isActive()) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void startLoadsTheResourcesAndShowsTheMainMenu() throws Exception {
        assertEquals(MENU, screen());
        assertNotNull("font loaded", Phone.view.getRenderer().font);
        Item[] choices = (Item[]) Phone.get(Phone.game, "choices");
        // Four items, each of which must show string 0.i of strings.txt as its first line.
        assertEquals(4, choices.length);
        for (int i = 0; i < 4; i++) {
            String[] lines = (String[]) Phone.get(choices[i], "lines");
            assertEquals(Phone.text(0, i), lines[0]);
        }
        // The soft label is set on a later frame than the menu, so this waits instead of
        // asserting.
        Phone.waitUntil("the Select label", () -> Phone.text(1, 0).equals(Phone.get(Phone.view, "leftLabel")));
    }

    @Test
    public void downAndUpMoveTheSelectionWithWrapAroundAndFireOpensTheChosenScreen() throws Exception {
        assertEquals(0, selected());
        Phone.press(Phone.UP);
        assertEquals("up from Play wraps to Exit", 3, selected());
        Phone.press(Phone.DOWN);
        assertEquals("down from Exit wraps to Play", 0, selected());
        Phone.press(Phone.DOWN);
        assertEquals(1, selected());
        Phone.press(Phone.FIRE);
        waitForScreen(OPTIONS);
    }

    @Test
    public void soundAndTableChangeWithLeftAndRightAndAreReadBackByANewStart() throws Exception {
        // Down then fire selects the second item, Options.
        Phone.press(Phone.DOWN, Phone.FIRE);
        waitForScreen(OPTIONS);
        assertTrue((Boolean) Phone.get(Phone.game, "sound"));
        assertEquals(0, Phone.get(Phone.game, "table"));
        // Left on the first row turns sound off, then down moves to the table row, where right
        // changes table from 0 to 1.
        Phone.press(Phone.LEFT);
        assertFalse("Sound: Off", (Boolean) Phone.get(Phone.game, "sound"));
        Phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals("Table: Blue", 1, Phone.get(Phone.game, "table"));

        // Restart keeps the saved record, so the new start must read back sound off and table 1,
        // both in the flags and in the option controls shown.
        Phone.restart();
        assertFalse((Boolean) Phone.get(Phone.game, "sound"));
        assertEquals(1, Phone.get(Phone.game, "table"));
        Phone.press(Phone.DOWN, Phone.FIRE);
        waitForScreen(OPTIONS);
        assertEquals(1, ((OptionPicker) Phone.get(Phone.game, "soundPicker")).getSelectedIndex());
        assertEquals(1, ((MenuBox) Phone.get(Phone.game, "tableBox")).selected);
    }

    @Test
    public void downScrollsTheHelpTextAndUpScrollsBack() throws Exception {
        // Two downs select the third item, Help, whose text is the first item in the screen's
        // list.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        waitForScreen(HELP);
        ItemList items = (ItemList) Phone.get(Phone.game, "items");
        ScrollPane text = (ScrollPane) items.getItem(0);
        assertEquals(0, text.scrollOffset);
        // Each down must increase the offset, and after as many ups as downs it must be back at 0.
        Phone.press(Phone.DOWN);
        int once = text.scrollOffset;
        assertTrue(once > 0);
        Phone.press(Phone.DOWN);
        int twice = text.scrollOffset;
        assertTrue(twice > once);
        Phone.press(Phone.UP);
        assertTrue(text.scrollOffset < twice);
        Phone.press(Phone.UP);
        assertEquals(0, text.scrollOffset);
    }

    @Test
    public void exitEndsTheFrameLoopAndDestroysTheMidlet() throws Exception {
        // Up from Play wraps to the last item, Exit.
        Phone.press(Phone.UP);
        Solitaire midlet = Phone.midlet;
        GameView view = Phone.view;
        // fire, not waiting for the release: the loop ends in this frame
        Phone.onGameThread(() -> {
            view.keyPressed(Phone.FIRE);
            return null;
        });
        Phone.waitUntil("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        Phone.waitUntil("the frame loop to end", () -> Phone.get(view, "runningThread") == null);
        // After shutdown the canvas, packed resources and string table are all released to null.
        assertNull(midlet.getCanvas());
        assertNull(midlet.resources);
        assertNull(midlet.strings);
    }
}
