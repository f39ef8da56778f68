import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** Job 6 without the match (states 1, 5, 6, 7, 12, 13) and the friendly's menu side (state 27). */
@Order(4)
class SingleMatchMenuTest {
    static final int UP = Emulator.UP, DOWN = Emulator.DOWN, RIGHT = Emulator.RIGHT, FIRE = Emulator.FIRE,
            ON = Emulator.RIGHT_SOFT;

    @Test
    void opponentLineUpFormationSettingsAndPreMatchPages() {
        Emulator.toMainMenu();
        ConfigScreen menus = Emulator.menus();
        MenuSteps.awaitState(0);
        MenuSteps.choose(0, -1, 5);
        Emulator.press(RIGHT);
        Emulator.await("the description of club 2", 3000, new Emulator.Condition() {
            public boolean holds() {
                return descriptionShown().equals(AudioBase.asString(BaseScreen.gameData.teams[2].description));
            }
        });
        MenuSteps.step(FIRE, 1);
        assertEquals(2, MenuSteps.getInt(menus, "opponentIndex"));
        TabInfo team = BaseScreen.gameData.playerTeam;
        assertSame(BaseScreen.gameData.teams[0], team);

        // line-up: the keeper may not swap with a defender, a defender may swap with a forward
        MenuSteps.choose(0, 0, 6);
        LabelSource keeper = team.players[0], defender = team.players[1], forward = team.players[10];
        Emulator.press(FIRE);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        assertSame(keeper, team.players[0]);
        assertEquals(0, menus.selectedSlot, "the keeper stays marked");
        Emulator.press(UP);
        Emulator.press(FIRE);
        assertEquals(-1, menus.selectedSlot, "picking the marked player again unmarks him");
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        Emulator.press(DOWN, 9);
        Emulator.press(FIRE);
        assertSame(forward, team.players[1]);
        assertSame(defender, team.players[10]);
        assertEquals(-1, menus.selectedSlot);
        MenuSteps.step(ON, 1);

        // formation: moving through the list changes the previewed formation, fire keeps it
        int formation = team.formation;
        MenuSteps.choose(0, 1, 7);
        Emulator.press(DOWN);
        assertEquals((formation + 1) % 9, team.formation);
        MenuSteps.step(FIRE, 1);

        // match settings: duration, conditions and difficulty are kept
        MenuSteps.choose(1, -1, 12);
        int duration = MenuSteps.getInt(menus, "durationSetting");
        int conditions = menus.conditionSetting;
        Emulator.press(RIGHT);
        Emulator.press(DOWN);
        Emulator.press(RIGHT);
        Emulator.press(DOWN);
        Emulator.press(RIGHT);
        MenuSteps.step(ON, 13);
        assertEquals(duration + 1, MenuSteps.getInt(menus, "durationSetting"));
        assertEquals(conditions + 1, menus.conditionSetting);
        assertEquals(1, MenuSteps.getInt(menus, "difficulty"));
        assertEquals(0, MenuSteps.getInt(menus, "introPage"));
        Emulator.press(ON);
        assertEquals(1, MenuSteps.getInt(menus, "introPage"));

        // the next key starts the match; quitting it comes back to the main menu
        MenuSteps.handBack(16, MenuSteps.stats(0, 0), MenuSteps.stats(0, 0), 1, 0);
        MenuSteps.set(menus, "durationSetting", duration);
        menus.conditionSetting = conditions;
    }

    @Test
    void friendlyFromMainMenuShowsPreMatchPagesAndComesBack() {
        Emulator.toMainMenu();
        MenuSteps.awaitState(0);
        MenuSteps.choose(3, -1, 13);
        assertEquals(27, Emulator.menus().previousState);
        assertSame(BaseScreen.gameData.teams[0], BaseScreen.gameData.playerTeam);
        assertEquals(1, MenuSteps.getInt(Emulator.menus(), "matchType"));
        Emulator.press(ON);
        assertEquals(1, MenuSteps.getInt(Emulator.menus(), "introPage"));
        MenuSteps.handBack(0, MenuSteps.stats(1, 9), MenuSteps.stats(0, 0), 0, 0);
    }

    /** The text of the club description box beside the opponent list, its lines joined again. */
    static String descriptionShown() {
        java.util.Vector widgets = (java.util.Vector) MenuSteps.get(Emulator.menus(), "pendingWidgets");
        byte[][] lines = (byte[][]) ((Listener) widgets.elementAt(0)).items[1];
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(i > 0 ? " " : "").append(AudioBase.asString(lines[i]));
        }
        return text.toString();
    }
}
