/**
 * A player of a club: shirt number, name (text id nameId >= 200), position (0 keeper, 1 defender,
 * 2 midfielder, 3 forward; BaseScreen.swapAllowed tells which may swap), photo (f<photo>.png),
 * skills 0-100 and the season's goals.
 */
public final class LabelSource {

    int number;
    byte[] name;
    int nameId;
    int position;
    int photo;
    int speed;
    int shooting;
    int passing;
    int tackling;
    int keeping;
    /** League goals this season. */
    int goals;

    /** The rating the line-up and the league use: keeping for a keeper, the outfield skills otherwise. */
    int strength() {
        return position == 0 ? keeping : (speed + shooting + passing + tackling) / 4;
    }
}
