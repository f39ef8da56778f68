/*
 * Runs MicroEmulator headless inside the test JVM and gives the tests key presses, pixel reads and
 * polling waits. start builds the emulator context only while display is null: it sends resource
 * loads to the class of the current MIDlet, keeps platformRequest URLs instead of opening them,
 * and keeps a destroyed MIDlet's context. It then loads the midlet and blocks until the game loop
 * has run. toMainMenu calls start and walks any run, fresh or not, to the main menu.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts MicroEmulator once per JVM with the real midlet in it, and drives it with keys as a phone
 * user would: arrows -1..-4 (up, down, left, right), fire -5, soft keys -6 and -7. The emulator keeps
 * the address of the last platformRequest, and the context of a MIDlet that called notifyDestroyed
 * (instead of starting its launcher), so the tests can start the same app again.
 */
final class Emulator {
    /**
     * MIDP key codes the game reads, sent as raw keyPressed and keyReleased events.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static NoUiDisplayComponent display;
    static String lastRequest;
    static MIDletContext destroyed;

    interface Condition {
        boolean holds();
    }

    /**
     * Synchronized like toMainMenu, so two test threads cannot both find display null and start a
     * second emulator.
     */
    static synchronized void start() {
        if (display != null) return;
        // display is set first and doubles as the started flag; getDisplayComponent hands out this
        // same instance, which pixel later reads.
        display = new NoUiDisplayComponent();
        EmulatorContext context = new EmulatorContext() {
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                // Resources load through the current MIDlet's class, so the game's data files
                // resolve from the test classpath.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                lastRequest = url;
                // false tells the MIDlet it need not exit for the request to be handled.
                return false;
            }
        };
        Common common = new Common(context) {
            public void notifyDestroyed(MIDletContext midlet) {
                // Keeping the context here stands in for the default handling, so a test can start
                // the same app again.
                destroyed = midlet;
            }
        };
        // In-memory record store, the system class loader, a resizable 240x320 device and the
        // midlet class named midlet.
        common.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--appclassloader",
                "system", "--resizableDevice", "240", "320", "midlet" })), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(false);
        // Up to 10 s for the engine to exist, be shown and pass ten ticks, so tests start on a
        // running loop.
        await("the first frames", 10000, new Condition() {
            public boolean holds() { return AudioBase.engine != null && AudioBase.engine.isShown() && AudioBase.ticks > 10; }
        });
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void down(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        // 120 ms after each key event gives the game loop frames to see the press before the
        // release arrives.
        sleep(120);
    }

    static void up(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        sleep(120);
    }

    static void press(int code) {
        down(code);
        up(code);
    }

    static void press(int code, int times) {
        for (int i = 0; i < times; i++) press(code);
    }

    /** Waits up to the given time for the condition; fails the test when it never holds. */
    static void await(String what, long ms, Condition c) {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            // Polls every 20 ms and fails the test with an AssertionError naming what was awaited.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        display.getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so results compare with 0xRRGGBB constants such as the banner
        // colour.
        return rgb[0] & 0xffffff;
    }

    static BaseScreen screen() {
        return AudioBase.engine == null ? null : AudioBase.engine.currentScreen;
    }

    static ConfigScreen menus() {
        // The menus live in screens slot 2.
        return (ConfigScreen) AudioBase.engine.screens[2];
    }

    /** From the start to the main menu: the sound prompt (fire), then each splash step skipped. */
    static synchronized void toMainMenu() {
        start();
        // While screen 0 or 1 still exists, the app is still at its start: sound prompt, then
        // splash; otherwise it goes straight to the last wait.
        if (AudioBase.engine.screens[0] != null || AudioBase.engine.screens[1] != null) {
            await("the sound prompt", 10000, new Condition() {
                public boolean holds() { return screen() instanceof SoundMenu; }
            });
            press(FIRE);
            await("the splash", 5000, new Condition() {
                public boolean holds() { return screen() instanceof SplashScreen; }
            });
            // At most five fires, stopping as soon as the menus screen is current.
            for (int i = 0; i < 5 && !(screen() instanceof ConfigScreen); i++) press(FIRE);
        }
        await("the main menu", 15000, new Condition() {
            public boolean holds() { return screen() instanceof ConfigScreen && menus().state == 0; }
        });
    }
}
