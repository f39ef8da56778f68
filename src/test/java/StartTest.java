/*
 * Drives the game from launch through the sound prompt and splash to the main menu, checking that
 * choosing No turns sound off and stores setting 1, and that one key press advances the splash by
 * one step. It then switches sound back on and resets the setting so later tests start from
 * defaults.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** Jobs 1 and 2: the sound prompt, then the splash, then the main menu. */
@Order(1)
class StartTest {

    @Test
    void soundPromptChoiceReachesPlayerAndOptionsThenSplashLeadsToMenu() {
        Emulator.start();
        Emulator.await("the sound prompt", 10000, new Emulator.Condition() {
            public boolean holds() { return Emulator.screen() instanceof SoundMenu; }
        });
        // RIGHT moves the selection to No before FIRE confirms it.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.await("the splash", 5000, new Emulator.Condition() {
            public boolean holds() { return Emulator.screen() instanceof SplashScreen; }
        });
        assertFalse(DisplayConfig.soundManager.enabled, "No turns the sound off");
        assertEquals(1, Emulator.menus().soundSetting);
        // Starting from step 0 makes the skip check exact: one press must give step 1.
        Emulator.await("the first splash step", 3000, new Emulator.Condition() {
            public boolean holds() { return Emulator.screen().state == 0; }
        });
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Emulator.screen().state, "a key skips one step");
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.toMainMenu();
        DisplayConfig.soundManager.toggleEnabled();
        Emulator.menus().soundSetting = 0;
    }
}
