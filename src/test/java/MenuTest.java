/*
 * Drives the emulated app's main menu by key presses and checks what results: the selected item,
 * the title and text boxes, option values, the saved settings record and screen pixels. The small
 * helpers find the board and the boxes in the ConfigScreen's element list, move the main menu one
 * press at a time, and return to the main menu, while MenuSteps.awaitState does the waiting after
 * each pick. exitAndStartAgain ends the app through a menu item and starts it again in the same
 * emulator, so the tests after it go on. Every test starts from Emulator.toMainMenu, and an
 * AfterEach backs out of a page left open by a failed step.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 3, 4 and 5 and the message box: the main menu with its web link and Exit, the options, the help and
 * about pages.
 */
@Order(2)
class MenuTest {

    /**
     * With title false the font test is applied only to Listeners, so the first GameBoard in the
     * element list matches.
     */
    static GameBoard board() {
        return (GameBoard) element(GameBoard.class, false);
    }

    /** The title box at the top of the menus. */
    static Listener titleBox() {
        return (Listener) element(Listener.class, true);
    }

    /** The text box of the page shown (help text, option explanation, message). */
    static Listener textBox() {
        return (Listener) element(Listener.class, false);
    }

    /**
     * Returns the first element of the kind, or null when none matches; a Listener is the title
     * box exactly when its first item is the label font, so the flag picks between the title box
     * and the other text box.
     */
    private static Object element(Class kind, boolean title) {
        Vector elements = Emulator.menus().elements;
        for (int i = 0; i < elements.size(); i++) {
            Object e = elements.elementAt(i);
            if (kind.isInstance(e) && (!(e instanceof Listener)
                    || (((Listener) e).items[0] == AudioBase.labelFont) == title)) return e;
        }
        return null;
    }

    /** A box's text, its lines joined by spaces. */
    static String text(Listener box) {
        // A byte array item is one line, a byte array array is several, and any other item (such
        // as the font) adds none; empty lines are skipped, so the lines "Main", "" and "menu" give
        // "Main menu".
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < box.items.length; i++) {
            Object item = box.items[i];
            byte[][] lines = item instanceof byte[] ? new byte[][] { (byte[]) item }
                    : item instanceof byte[][] ? (byte[][]) item : new byte[0][];
            for (int j = 0; j < lines.length; j++) {
                if (lines[j].length > 0) s.append(s.length() > 0 ? " " : "").append(new String(lines[j]));
            }
        }
        return s.toString();
    }

    static String selectedLabel() {
        // The label of the highlighted child on the board's current level, whichever level that
        // is.
        MoveNode level = board().currentNode;
        return new String(level.children[level.selected].cells);
    }

    /** Moves the main menu to the item, one key press at a time (the menu ignores keys while it turns). */
    static void moveTo(int item) {
        // Capped at 30 presses; each waits for the turning to stop, since a press during it is
        // lost, then steps one item toward the target, and the assert below catches a menu that
        // never gets there.
        for (int i = 0; i < 30 && board().selectedIndex() != item; i++) {
            Emulator.await("the menu to stop turning", 3000, new Emulator.Condition() {
                public boolean holds() { return !board().animating; }
            });
            Emulator.press(board().selectedIndex() < item ? Emulator.DOWN : Emulator.UP);
        }
        assertEquals(item, board().selectedIndex());
        // Waits once more so the next key press, often fire, is not lost to the last turn.
        Emulator.await("the menu to stop turning", 3000, new Emulator.Condition() {
            public boolean holds() { return !board().animating; }
        });
    }

    /** From the main menu: moves to the item and picks it. */
    static void pick(int item, int state) {
        moveTo(item);
        Emulator.press(Emulator.FIRE);
        MenuSteps.awaitState(state);
    }

    /**
     * Right soft leaves the page for the main menu (state 0), then the menu is moved to the given
     * item for the next pick or check.
     */
    static void back(int upTo) {
        Emulator.press(Emulator.RIGHT_SOFT);
        MenuSteps.awaitState(0);
        moveTo(upTo);
    }

    /** After a failed step: back from a page to the main menu, so the next test can go on. */
    @AfterEach
    void backToMainMenu() {
        // Runs only while the menus show a state other than 0, with at most three presses 300 ms
        // apart, so a passing test that is already on the main menu sends no keys.
        for (int i = 0; i < 3 && Emulator.screen() == Emulator.menus() && Emulator.menus().state != 0; i++) {
            Emulator.press(Emulator.RIGHT_SOFT);
            Emulator.sleep(300);
        }
    }

    @Test
    void mainMenuMovesShowsItsTitleFirePicksAndTheWebLinkIsRequested() throws Exception {
        Emulator.toMainMenu();
        assertEquals(0, board().selectedIndex());
        assertEquals("Main menu", text(titleBox()));
        moveTo(7);
        assertEquals("More games", selectedLabel());
        // Item 7 is the web link: picking it ends the app, and the emulator records the address it
        // was asked to open.
        exitAndStartAgain();
        assertEquals("http://portal.example", Emulator.lastRequest);
        moveTo(6);
        assertEquals("About", selectedLabel());
        Emulator.press(Emulator.FIRE);
        MenuSteps.awaitState(4);
        assertFalse(board().visible, "the picked page replaces the menu");
        Emulator.press(Emulator.RIGHT_SOFT);
        MenuSteps.awaitState(0);
        assertTrue(board().visible);
        assertEquals(6, board().selectedIndex(), "back at the item picked");
        assertEquals("Main menu", text(titleBox()));
        moveTo(0);
    }

    /**
     * Fire on a main menu item that ends the app (the web link, Exit): destroyApp saves the settings and
     * notifies the emulator, the loop stops and the menu stays hidden. The emulator then starts the app
     * again: its startApp resumes the loop, which shows the menus anew (with their music), so the tests
     * after this one go on in the same emulator.
     */
    static void exitAndStartAgain() throws Exception {
        // Cleared first so the wait sees the notice from this exit and not from an earlier one.
        Emulator.destroyed = null;
        Emulator.press(Emulator.FIRE);
        Emulator.await("the app to end", 5000, new Emulator.Condition() {
            public boolean holds() { return Emulator.destroyed != null && MIDletBridge.getMIDletAccess() == null; }
        });
        // Puts the ended app's context back with the bridge, so getMIDletAccess can reach startApp
        // again.
        MIDletBridge.registerMIDletContext(Emulator.destroyed);
        DisplayConfig.soundManager.keepAlive = true;
        MenuSteps.set(AudioBase.engine, "lastScreen", -1);
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.await("the menu shown anew", 10000, new Emulator.Condition() {
            public boolean holds() {
                GameBoard menu = (GameBoard) MenuSteps.get(Emulator.menus(), "menu");
                return menu != null && menu.visible;
            }
        });
        MenuSteps.awaitState(0);
    }

    @Test
    void optionsSetVolumeAndControlsWithExplanationKeptAtExitAndReadAtNextStart() throws Exception {
        Emulator.toMainMenu();
        pick(4, 2);
        ItemMenu rows = Emulator.menus().itemMenu;
        assertEquals(0, rows.selected);
        assertEquals("", text(textBox()), "no explanation beside the sound row");
        int volume = rows.value(1), controls = rows.value(2);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT);
        // Left on the volume row steps down through 0 to 10 with wrap: from 5 it gives 4, from 0
        // it gives 10; the player then takes (4 + 1) * 10 = 50.
        int newVolume = (volume + 10) % 11;
        assertEquals(newVolume, rows.value(1));
        assertEquals((newVolume + 1) * 10, MenuSteps.get(DisplayConfig.soundManager, "volume"), "the player takes the volume");
        Emulator.press(Emulator.DOWN);
        // The controls explanation is text option 169 + value; after right flips the value, 170 -
        // old value is the same as 169 + new value.
        assertEquals(new String(AudioBase.textOption(169 + controls, 171)), text(textBox()));
        Emulator.press(Emulator.RIGHT);
        assertEquals(1 - controls, rows.value(2));
        assertEquals(new String(AudioBase.textOption(170 - controls, 171)), text(textBox()));
        back(8);
        assertEquals("Exit", selectedLabel());
        exitAndStartAgain();
        SoundPlayer sound = DisplayConfig.soundManager;
        // The saved record holds the sound setting, the volume and the controls as ints, read here
        // in that order.
        DataInputStream saved = AudioBase.openRecord("en_RMF2010CFG");
        assertEquals(Emulator.menus().soundSetting, saved.readInt());
        assertEquals(newVolume, saved.readInt());
        assertEquals(1 - controls, saved.readInt());
        // Building a ConfigScreen reads the saved settings and may switch the sound; it is
        // switched back when its state changed.
        boolean on = sound.enabled;
        ConfigScreen nextStart = new ConfigScreen();
        if (sound.enabled != on) sound.toggleEnabled();
        assertEquals(newVolume, MenuSteps.get(nextStart, "volumeSetting"));
        assertEquals(1 - controls, MenuSteps.get(nextStart, "controlSetting"));

        // The options show what is kept; then they are set back for the tests after this one.
        Emulator.toMainMenu();
        pick(4, 2);
        rows = Emulator.menus().itemMenu;
        assertEquals(newVolume, rows.value(1));
        assertEquals(1 - controls, rows.value(2));
        // One step right on each row undoes the single left and the single right made earlier,
        // leaving the options as they were for later tests.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        assertEquals(volume, rows.value(1));
        assertEquals(controls, rows.value(2));
        back(0);
    }

    @Test
    void optionRowsAndValuesWrapAround() {
        Emulator.toMainMenu();
        pick(4, 2);
        ItemMenu rows = Emulator.menus().itemMenu;
        // There are three rows (0 to 2), so up from row 0 wraps to row 2.
        Emulator.press(Emulator.UP);
        assertEquals(2, rows.selected, "up from the first row goes to the last");
        int controls = rows.value(2);
        // The controls row has two values, so two steps right bring it back to where it started.
        Emulator.press(Emulator.RIGHT, 2);
        assertEquals(controls, rows.value(2), "two steps through two values come back");
        assertEquals(new String(AudioBase.textOption(169 + controls, 171)), text(textBox()));
        Emulator.press(Emulator.DOWN);
        assertEquals(0, rows.selected, "down from the last row goes to the first");
        back(0);
    }

    @Test
    void helpAndAboutShowTheirPagesAndScroll() {
        Emulator.toMainMenu();
        pick(5, 3);
        Listener page = textBox();
        String help = text(page);
        assertTrue(help.startsWith("Welcome " + new String(AudioBase.text(183))), help);
        assertTrue(help.endsWith("Exit Leave the game."), help);
        // The box's pixels before and after scrolling are compared; the 200 ms sleeps give the
        // display time to redraw.
        int[] before = pixels(page.bounds);
        Emulator.press(Emulator.DOWN, 3);
        Emulator.sleep(200);
        assertFalse(java.util.Arrays.equals(before, pixels(page.bounds)), "down scrolls the text");
        Emulator.press(Emulator.UP, 3);
        Emulator.sleep(200);
        assertArrayEquals(before, pixels(page.bounds), "up scrolls it back");
        back(5);
        pick(6, 4);
        String about = text(textBox());
        assertTrue(about.startsWith("Acme Games presents Pocket Football Producer"), about);
        assertTrue(about.endsWith("All rights reserved."), about);
        back(0);
    }

    @Test
    void messageBoxShowsItsTextAndReturns() {
        Emulator.toMainMenu();
        // A null record here means no league is saved, so Continue can only lead to the message
        // state 26.
        assertNull(AudioBase.openRecord(""), "no saved league yet");
        pick(2, 26);
        assertEquals("There is no saved game.", text(textBox()));
        Emulator.press(Emulator.RIGHT_SOFT);
        MenuSteps.awaitState(0);
        assertEquals(2, board().selectedIndex(), "back at Continue");
        moveTo(0);
    }

    @Test
    void menuNodeHoldingOnlyItsLabelIsDrawnAndEnteredAsALeaf() {
        Emulator.toMainMenu();
        // A node whose child array holds only its label must be drawn by refresh without error and
        // must give no variation when entered, as a leaf does.
        GameBoard tree = new GameBoard(new SoundMenu(), -1, 6, new Object[] { AudioBase.text(0),
                new Object[] { AudioBase.text(44) }, AudioBase.text(45) }, new byte[] { 9, 12 }, 0.5F, true, 0,
                120, 160, 12, 60, 228, 300, null);
        tree.refresh();
        assertNull(tree.currentNode.enterVariation());
    }

    static int[] pixels(Rect r) {
        // One int per pixel of the rectangle, filled row by row from the display image with the
        // width as the scan length.
        int[] out = new int[(r.right - r.left) * (r.bottom - r.top)];
        Emulator.display.getDisplayImage().getRGB(out, 0, r.right - r.left, r.left, r.top, r.right - r.left,
                r.bottom - r.top);
        return out;
    }
}
