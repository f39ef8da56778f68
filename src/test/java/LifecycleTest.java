/*
 * Tests pause and resume, a display size change and the music options against the running
 * emulator. For sound checks, record replaces a track's Player and VolumeControl inside the real
 * SoundPlayer with reflection proxies sharing one Recorder, so the game's calls can be checked by
 * name and order; release clears them again in a finally block. Screen checks read the pixel at
 * (5, 5) against the banner colour or compare pixel blocks of the menu. After each test,
 * backToMainMenu leaves any pause and returns to the main menu so the next test starts there.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * Jobs 11, 12 and 13: app pause and resume, a display size change, music and its settings (the match music,
 * which a match starts, in MatchTest's friendly).
 */
@Order(3)
class LifecycleTest {
    /**
     * Colour the pixel at (5, 5) takes under the pause banner and the landscape warning.
     */
    static final int BANNER = 0x506080;

    /** Records the calls the sound player makes on a track's player and volume control ("start", "level 30"). */
    static final class Recorder implements InvocationHandler {
        final Vector calls = new Vector();

        public Object invoke(Object proxy, Method m, Object[] args) {
            String name = m.getName();
            // setLevel is kept with its argument, so a volume of 30 shows as "level 30"; every
            // other call only by its method name.
            calls.addElement(name.equals("setLevel") ? "level " + args[0] : name);
            if (name.equals("getState")) return new Integer(Player.PREFETCHED);
            Class r = m.getReturnType();
            // int and long results answer zero; any other return type gets null.
            return r == int.class ? (Object) new Integer(0) : r == long.class ? (Object) new Long(0) : null;
        }
    }

    /** Puts recording stand-ins for the track's player and volume control into the real sound player. */
    static Recorder record(int track) {
        Recorder r = new Recorder();
        SoundPlayer sound = DisplayConfig.soundManager;
        // One Recorder behind both proxies keeps player and volume calls in one ordered list.
        sound.players[track] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
                new Class[] { Player.class }, r);
        sound.volumeControls[track] = (VolumeControl) Proxy.newProxyInstance(Player.class.getClassLoader(),
                new Class[] { VolumeControl.class }, r);
        return r;
    }

    static void release(int track) {
        DisplayConfig.soundManager.players[track] = null;
        DisplayConfig.soundManager.volumeControls[track] = null;
    }

    static void awaitPixel(String what, final int x, final int y, final boolean banner) {
        Emulator.await(what, 3000, new Emulator.Condition() {
            // Holds when the pixel's being the banner colour matches the banner flag; waited for
            // up to 3 s.
            public boolean holds() { return (Emulator.pixel(x, y) == BANNER) == banner; }
        });
    }

    /** After a failed step: out of the pause banner and back from the options. */
    @AfterEach
    void backToMainMenu() throws Exception {
        // paused is read by reflection; fire ends the pause before the menu steps back out.
        if (Boolean.TRUE.equals(MenuSteps.get(AudioBase.engine, "paused"))) Emulator.press(Emulator.FIRE);
        new MenuTest().backToMainMenu();
    }

    @Test
    void pauseShowsTheBannerUntilFireThenTheMusicGoesOn() throws Exception {
        Emulator.toMainMenu();
        assertTrue(DisplayConfig.soundManager.enabled);
        Recorder music = record(1);
        try {
            // The bridge calls pauseApp and startApp the way the system would, which reach the
            // canvas's onPause and onResume.
            MIDletBridge.getMIDletAccess().pauseApp();
            assertTrue(music.calls.contains("stop"), "the music stops");
            MIDletBridge.getMIDletAccess().startApp();
            awaitPixel("the pause banner", 5, 5, true);
            music.calls.removeAllElements();
            // Down while paused must neither clear the banner nor move the menu selection.
            Emulator.press(Emulator.DOWN);
            Emulator.sleep(300);
            assertEquals(BANNER, Emulator.pixel(5, 5), "only fire ends the pause");
            assertEquals(0, MenuTest.board().selectedIndex(), "keys do not reach the menu while paused");
            Emulator.press(Emulator.FIRE);
            awaitPixel("the menu again", 5, 5, false);
            assertTrue(music.calls.contains("start"), "the music goes on");
            assertEquals(1, DisplayConfig.soundManager.currentTrack);
            Emulator.sleep(300);
            // The fire that ended the pause must not also select a menu item.
            assertEquals(0, Emulator.menus().state, "the fire that ends the pause picks nothing");
            assertTrue(MenuTest.board().visible);
        } finally {
            release(1);
        }
    }

    /** What the emulator window's Resize button does: a new display size, then the size change told twice. */
    static void resize(int w, int h) {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, w, h));
        // Both calls follow the display size change so the game sees the new size.
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
    }

    @Test
    void landscapeSizeShowsTheWarningAndTheStartSizeBringsTheGameBack() {
        Emulator.toMainMenu();
        MenuTest.moveTo(0);
        Emulator.sleep(300);
        // Snapshot of a menu area before the resize; after it, the same pixels show that the same
        // menu frame is drawn again.
        final Rect icon = new Rect(100, 140, 140, 180);
        final int[] menu = MenuTest.pixels(icon);
        try {
            // Landscape size: the game replaces its screen with a three-line warning.
            resize(320, 240);
            assertEquals(3, DisplayConfig.errorLines.size());
            assertEquals("Mode changes not supported.", DisplayConfig.errorLines.elementAt(0));
            assertEquals("game when in landscape mode.", DisplayConfig.errorLines.elementAt(2));
            awaitPixel("the warning", 5, 5, true);
            // keys pressed under the warning do nothing once the size is back
            Emulator.press(Emulator.DOWN);
            Emulator.press(Emulator.FIRE);
        } finally {
            // In finally, so a failed assert still restores the 240x320 portrait size for later
            // tests.
            resize(240, 320);
        }
        // Back at the start size, the warning lines are cleared and the design width is 240 again.
        assertNull(DisplayConfig.errorLines);
        assertEquals(240, DisplayConfig.designWidth);
        Emulator.await("the menu on screen again", 3000, new Emulator.Condition() {
            public boolean holds() { return Arrays.equals(menu, MenuTest.pixels(icon)); }
        });
        Emulator.sleep(300);
        assertEquals(0, Emulator.menus().state);
        assertEquals(0, MenuTest.board().selectedIndex());
        MenuTest.moveTo(1);
        Emulator.sleep(300);
        assertFalse(Arrays.equals(menu, MenuTest.pixels(icon)), "keys move the menu on screen again");
        MenuTest.moveTo(0);
    }

    @Test
    void musicFollowsTheSoundAndVolumeOptions() throws Exception {
        Emulator.toMainMenu();
        SoundPlayer sound = DisplayConfig.soundManager;
        assertEquals(1, sound.currentTrack, "the menus play the menu music");
        assertEquals(-1, sound.loopCount, "looped");
        // StartTest switched the player back on by itself: the option row is made to agree with it
        Emulator.menus().soundSetting = sound.enabled ? 0 : 1;
        Recorder menuMusic = record(1);
        try {
            MenuTest.pick(4, 2);
            ItemMenu rows = Emulator.menus().itemMenu;
            // Two presses toggle twice: with on == 0 (on), the first press turns sound off and the
            // second turns it on again.
            int on = rows.value(0);
            Emulator.press(Emulator.RIGHT);
            assertEquals(on == 0, !sound.enabled);
            Emulator.press(Emulator.RIGHT);
            assertEquals(on == 0, sound.enabled);
            if (sound.enabled) {
                // The first stop must come before the last start: off stopped the music, on
                // restarted it.
                assertTrue(menuMusic.calls.indexOf("stop") < menuMusic.calls.lastIndexOf("start"),
                        "off stops the music, on starts it again: " + menuMusic.calls);
            }
            Emulator.press(Emulator.DOWN);
            Emulator.press(Emulator.LEFT);
            // Row value v gives volume (v + 1) * 10, so row 2 gives level 30.
            int volume = (rows.value(1) + 1) * 10;
            assertTrue(menuMusic.calls.contains("level " + volume), "the music playing takes the volume");
            // RIGHT undoes the LEFT, restoring the volume; the right soft key leaves the options
            // for the main menu.
            Emulator.press(Emulator.RIGHT);
            Emulator.press(Emulator.RIGHT_SOFT);
            MenuSteps.awaitState(0);
        } finally {
            release(1);
        }
    }

    /** A wave track is played as wave (its player, where the host has a sound line, is made for audio/x-wav). */
    @Test
    void waveTrackTakesTheWaveType() {
        Emulator.toMainMenu();
        String[] names = AudioBase.sourceNames;
        // A fresh SoundPlayer with one extra track slot, whose source name t.wav is appended to
        // the real list.
        SoundPlayer sound = new SoundPlayer();
        sound.trackCount = names.length + 1;
        sound.players = new Player[sound.trackCount];
        AudioBase.sourceNames = new String[sound.trackCount];
        System.arraycopy(names, 0, AudioBase.sourceNames, 0, names.length);
        AudioBase.sourceNames[names.length] = "t.wav";
        try {
            sound.createPlayer(names.length);
        } finally {
            // The real name list goes back even if createPlayer throws, since sourceNames is
            // shared by every test.
            AudioBase.sourceNames = names;
        }
        // playerType is read by reflection; 0 is the wave type.
        assertEquals(0, MenuSteps.get(sound, "playerType"));
    }
}
