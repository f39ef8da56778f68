/*
 * Runs the game's front-end menus as a numbered state machine. enterState builds the panels,
 * menus, tables and key bars of one state; update polls them on each tick; changeState first
 * releases what the old state created, records previousState and then enters the new state.
 * Multi-step flows (career start, league hub, team pick, result and summary screens) keep a step
 * counter and re-enter their own state after each step, and the team list hands the picked index
 * back in choice. The settings fields are read from a record in the constructor and written by
 * save in the same order. resume rebuilds fonts, images and the current state's widgets, and pause
 * frees them again.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Uses state, previousState, itemMenu, table, selectedSlot, swapAllowed and the panel bounds
 * originX, posY, width and height without declaring them here, so they come from BaseScreen. The
 * drawing helpers write into backGraphics, and engine.repaintNeeded asks for that buffer to be
 * shown.
 */
public final class ConfigScreen extends BaseScreen {
    /**
     * Becomes true after the first resume has created the small font, the game data and the
     * caches, so later resumes skip that one-time setup.
     */
    private boolean initialized = false;
    /**
     * Header line whose item 1 holds the current screen title. resume creates it and pause
     * disposes of it, so any state that calls setItem on it may only run between those two calls.
     */
    private Listener titleBar;
    /**
     * Soft-key bar made by createOkBar for the current state and freed by releaseOkBar when the
     * state is left. update must poll only the bar its state created, and the league hub checks it
     * for null.
     */
    private KeyBar okBar;
    /**
     * Soft-key bar made by createBackBar and freed by releaseBackBar. Most text pages treat its
     * press as "continue" or "leave".
     */
    private KeyBar backBar;
    /**
     * Text box under the options menu. handleElement fills it with an explanation of the selected
     * control scheme or clears it for the other items.
     */
    private Listener helpBox;
    /**
     * Widgets of the current state, in the order they were added. updateWidgets polls them and
     * clearWidgets disposes of them. The team-list state needs its description panel to be element
     * 0, because handleElement reads it from there.
     */
    private Vector pendingWidgets = new Vector();
    /**
     * Wrap width of the help box text, set in createHelpBox before the box is built.
     */
    private int helpWidth;
    /**
     * Team index that drawMatchHeader and Game.startMatch use for the other side. setOpponent sets
     * it together with opponentTeam so the two stay in step.
     */
    private int opponentIndex;
    private TabInfo opponentTeam;
    /**
     * Option index of the first options item. Value 1 turns the sound manager off when the
     * settings load, and the constructor and save keep it in the settings record.
     */
    int soundSetting;
    /**
     * Option index 0 to 10 of the volume item. The volume is applied as (index + 1) * 10, so the
     * default 5 gives 60 and the top choice 10 gives 110.
     */
    private int volumeSetting;
    private GameBoard menu;
    /**
     * Option index of the control item. It picks the control help page 3 + index and the
     * explanation text shown in the options and on the pre-match page.
     */
    int controlSetting;
    /**
     * Main-menu row that is selected again when the main menu is rebuilt.
     */
    private int menuChoice = 0;
    /**
     * Read by the league and single-match result states. 0 shows their result menu. 1 skips it:
     * the league result goes straight to the save prompt and the single result goes to the main
     * menu.
     */
    public int resultMode;
    /**
     * Match statistics of the home side. They are set before a result state is entered and cleared
     * by resetSession and pause; buildMatchStats and drawMatchHeader read them.
     */
    public SquadStats homeStats;
    public SquadStats awayStats;
    /**
     * Stage of the career flow: 0 loads data and opens the team list, 1 takes the picked team, 2
     * builds the career menu, 3 only refreshes it on later entries.
     */
    private int careerStep;
    private int careerChoice;
    /**
     * State that the team pick goes back to when cancelled, and the screen pushed after its
     * friendly match.
     */
    private int pickReturnState;
    /**
     * Stage of the team-pick flow: 0 loads the game data first, 1 uses choice directly.
     */
    private int teamPickStep;
    /**
     * Index picked in the team list, or -1 when the list was left with the OK bar. It survives a
     * re-entry, so the next step of a flow can read it.
     */
    private int choice;
    /**
     * Title row placed above the team names in the team list.
     */
    private byte[] titleText;
    /**
     * Stage of the league hub: 0 loads the competition, 1 shows the intro page, 2 builds the hub
     * menu, 3 refreshes it, 4 shows the page for a loaded save.
     */
    private int leagueStep;
    private int leagueMenuChoice;
    private League league;
    /**
     * 0 lists all matchdays, 1 lists the fixtures of viewedMatchday.
     */
    private int scheduleView;
    private int viewedMatchday;
    /**
     * State that the last-results screen goes back to. It is set by the caller, because the screen
     * is reached from both the hub and the league result.
     */
    private int resultsReturnState;
    /**
     * Vertical centre of the area under the header, shared by the kit screen's two drawings and by
     * the redraw in handleElement.
     */
    private int costumeY;
    /**
     * Title that drawMatchHeader shows on the match settings screen.
     */
    byte[] matchTitle;
    /**
     * True only for the career match. It enables the difficulty item and lets changeState store
     * the value picked there.
     */
    private boolean difficultyEditable;
    /**
     * Match difficulty 0 to 3. computeDifficulty sets it at random, the career menu resets it to
     * 0, and the settings screen may override it.
     */
    private int difficulty;
    /**
     * Option index of the second match-settings item. It is kept in the settings record and passed
     * to the match as a number.
     */
    int conditionSetting;
    /**
     * Index into durations for the match length. The default is 2.
     */
    private int durationSetting;
    /**
     * Match lengths by option index, so index 2 gives 7. The five entries line up with the five
     * choices of the first match-settings item; an index of 5 or more would throw.
     */
    private static int[] durations = {3, 5, 7, 10, 15};
    /**
     * 0 while the first pre-match page is shown, 1 on the second. The next back press starts the
     * match.
     */
    private int introPage;
    /**
     * Screen pushed after the match is started from the pre-match page.
     */
    private int nextScreen;
    /**
     * 0 for a match started with startMatch, 1 for a friendly started with startFriendly. When the
     * player's team plays away, startMatch is used whatever this holds.
     */
    private int matchType;
    private byte[] statsTitle;
    /**
     * Guards the league result screen so that coming back to it from statistics or results does
     * not record the match or advance the matchday a second time.
     */
    private boolean resultRecorded;
    /**
     * Row of the league result menu that is selected again after returning from a sub-screen.
     */
    private int resultMenuIndex;
    private int summaryStep;
    /**
     * Row of the season summary menu that is selected again after returning from standings or
     * squad.
     */
    private int summaryMenuIndex;
    /**
     * Which button set the save prompt shows: 0 has three buttons, the third going back to the
     * hub; 1 has two.
     */
    private int saveDialogType;
    /**
     * State that the message box goes back to, set by showMessage.
     */
    private int messageReturnState;
    /**
     * Size and padding of the message box. showMessage computes them before entering state 26,
     * which reads them.
     */
    private int panelW;
    private int panelH;
    private int panelPad;
    private int panelPadY;
    /**
     * Font and wrapped lines of the message box, freed when it closes.
     */
    private Object[] dialogItems;
    /**
     * State that the team list goes to after a pick, and that the match settings back bar goes to.
     */
    private int returnState;
    /**
     * Table text colour and its shadow, taken from the palettes in initColors and passed to
     * Loader.setStyle in resume.
     */
    int textColor;
    int shadowColor;
    /**
     * Queued events, dropped on pause.
     */
    Vector eventQueue = new Vector();
    /**
     * Image released on pause.
     */
    Image overlay;
    private boolean resumable;

    /**
     * Picks a match difficulty at random, weighted toward the easy end.
     */
    private void computeDifficulty() {
        // The table holds nine 0s, two 1s, two 2s and one 3. If random(14) gives any index 0 to 13
        // with equal chance, difficulty 0 comes up 9 times in 14 and difficulty 3 once in 14.
        difficulty = (new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 3})[random(14)];
    }

    /**
     * Sets the default settings, replaces them with the stored ones when the settings record
     * exists, and applies sound on/off and volume to the sound manager at once.
     */
    public ConfigScreen() throws IOException {
        soundSetting = 0;
        volumeSetting = 5;
        controlSetting = 0;
        conditionSetting = 0;
        durationSetting = 2;
        DataInputStream stream = null;
        try {
            // When openRecord gives null the defaults stay. If a read fails part way, the
            // exception is swallowed and the fields read so far keep their stored values while the
            // rest keep their defaults. The read order must match save.
            if ((stream = openRecord("en_RMF2010CFG")) != null) {
                soundSetting = stream.readInt();
                volumeSetting = stream.readInt();
                controlSetting = stream.readInt();
                conditionSetting = stream.readInt();
                durationSetting = stream.readInt();
            }
        } catch (Exception e) {
        } finally {
            // The stream is closed in finally, so a failed read still releases the record.
            if (stream != null) {
                stream.close();
            }
        }
        // Sound is configured only when a sound manager exists. A stored 1 turns sound off, but
        // only if the manager is on, because toggleEnabled flips the state rather than setting it.
        if (DisplayConfig.soundManager != null) {
            if (soundSetting == 1 && DisplayConfig.soundManager.enabled) {
                DisplayConfig.soundManager.toggleEnabled();
            }
            // Volume index 5 becomes 60 here, the same formula the options screen uses when the
            // volume changes.
            DisplayConfig.soundManager.setVolume((volumeSetting + 1) * 10);
        }
    }

    /**
     * Writes the five settings as ints in the order the constructor reads them, so both must
     * change together.
     */
    public final void save(DataOutputStream stream) throws IOException {
        stream.writeInt(soundSetting);
        stream.writeInt(volumeSetting);
        stream.writeInt(controlSetting);
        stream.writeInt(conditionSetting);
        stream.writeInt(durationSetting);
    }

    /**
     * Builds everything a state shows: it sets state and dispatches on it. Paths that end with
     * break fall through to the repaint request and garbage collection at the end. Paths that
     * return have already moved on through a nested changeState, which made its own repaint
     * request.
     */
    private void enterState(int stateId) {
        // Collects garbage before the new screen loads its widgets and images.
        System.gc();
        this.state = stateId;
        stateSwitch: switch (this.state) {
            // main menu
            case 0:
                // Clears pending match statistics and the loaded data, so a flow started from here
                // begins without a result, league or opponent.
                resetSession();
                gameData.reset();
                opponentTeam = null;
                league = null;
                redrawBackground(true);
                // The main menu is built only when none exists, so coming back keeps its object
                // and selects menuChoice again.
                if (menu == null) {
                    openMenu(new Object[]{text(36), text(0), text(38), text(39), text(40), text(1), text(2), text(42),
                            text(43), text(35)}, new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8});
                    menu.select(menuChoice);
                }
                menu.refresh();
                break;
            // career start
            case 1:
                // The flow runs in steps: each step either moves to another state and returns, or
                // builds the career menu and breaks out to the repaint. An exception breaks out of
                // the state without moving on.
                try {
                    switch (careerStep) {
                        case 0:
                            // The fade covers the data loading. repaintNeeded is cleared first so
                            // no frame is requested while loading.
                            engine.repaintNeeded = false;
                            engine.startFade();
                            loadGameData("");
                            engine.stopFade();
                            titleText = text(62);
                            // The team list comes back to this state with the pick in choice,
                            // because its update goes to returnState.
                            returnState = this.state;
                            careerStep++;
                            changeState(5);
                            return;
                        case 1:
                            if (choice == -1) {
                                changeState(0);
                                return;
                            }
                            careerStep++;
                            // The player's team is always team 0 here. The team picked in the list
                            // becomes the opponent in the next step, which re-enters this state
                            // with choice unchanged.
                            selectTeam(0);
                            gameData.playingAway = 0;
                            changeState(this.state);
                            return;
                        case 2:
                            if (choice == -1) {
                                changeState(0);
                                break;
                            }
                            // choice still holds the team picked in the list, and it becomes the
                            // opponent.
                            setOpponent(choice);
                            // The nested array makes the second entry a group of three items. The
                            // byte array gives the ids for the menu's entries.
                            openMenu(new Object[]{text(0), new Object[]{text(44), text(46), text(4)}, text(45), text(1)},
                                    new byte[]{9, 10, 11, 12, 4});
                            createOkBar(5);
                            menu.select(careerChoice);
                            menu.refresh();
                            careerStep++;
                            break stateSwitch;
                        // Later entries, for example after the formation or kit screen, reuse the
                        // existing menu and only need the OK bar again, since changeState released
                        // it.
                        case 3:
                            menu.refresh();
                            createOkBar(5);
                            break stateSwitch;
                        default:
                            break stateSwitch;
                    }
                    return;
                } catch (Exception e) {
                    break;
                }
            // options
            case 2:
                // Panel size and position are fractions of the design area in thousandths. With a
                // design width of 240, 60/1000 gives 14 after integer division.
                drawPanel(DisplayConfig.designWidth * 60 / 1000, DisplayConfig.designHeight * 150 / 1000,
                        DisplayConfig.designWidth * 880 / 1000, DisplayConfig.designHeight * 750 / 1000, text(1));
                // Three option rows: the first has two choices, the second the volume numbers 0 to
                // 10, the third two control choices. Their indices are the values stored in
                // soundSetting, volumeSetting and controlSetting.
                itemMenu = new ItemMenu(this, new byte[][]{text(101), text(104), text(12)},
                        new byte[][][]{{text(102), text(103)},
                        {toBytes("0"), toBytes("1"), toBytes("2"), toBytes("3"), toBytes("4"), toBytes("5"),
                                toBytes("6"), toBytes("7"), toBytes("8"), toBytes("9"), toBytes("10")},
                        {text(13), text(14)}}, image(9), DisplayConfig.designHeight * 220 / 1000);
                itemMenu.labelVariant = 0;
                itemMenu.setValue(0, soundSetting);
                itemMenu.setValue(1, volumeSetting);
                itemMenu.setValue(2, controlSetting);
                // The menu's top edge sits under the panel title. The anchor 17 equals the
                // Graphics TOP | HCENTER value.
                itemMenu.setPosition(DisplayConfig.designWidth / 2,
                        posY + (16 + DisplayConfig.designHeight * 45 / 1000 + DisplayConfig.designHeight * 50 / 1000), 17);
                itemMenu.refresh();
                addWidget(itemMenu);
                // The help box is placed from itemMenu.visibleHeight, so it must be created after
                // the item menu is laid out.
                createHelpBox();
                addWidget(helpBox);
                createBackBar();
                break;
            // text pages
            case 3:
                // Help text queued with Listener.add by update before the change is collected by
                // Listener.build here, and the title comes from the selected entry of the menu
                // that is still open.
                openMenuTextPanel(Listener.build());
                createBackBar();
                break;
            case 4:
                // Text width is the standard panel width minus its two side margins. With a design
                // width of 240 that is 206 - 18 - 18 = 170.
                Listener.add(helpText(0), DisplayConfig.designWidth * 860 / 1000 - DisplayConfig.designWidth * 75 / 1000
                        - DisplayConfig.designWidth * 75 / 1000);
                openMenuTextPanel(Listener.build());
                createBackBar();
                break;
            // team selection
            case 5:
                {
                    // Row 0 of the list is the title text, and rows 1 to count are the team names,
                    // each with its team index as id.
                    int count = gameData.teamCount;
                    Object[] items = new Object[count + 1];
                    byte[] indexes = new byte[count];
                    items[0] = titleText;
                    for (byte index = 0; index < count; index++) {
                        items[index + 1] = gameData.teams[index].name;
                        indexes[index] = index;
                    }
                    // A previous menu is disposed before the list replaces it, so only one board
                    // exists at a time.
                    releaseMenu();
                    menu = new GameBoard(this, -1, 5, items, indexes, 0.5F, false, 1, DisplayConfig.designWidth / 2,
                            DisplayConfig.designHeight * 260 / 1000, DisplayConfig.designWidth * 50 / 1000,
                            DisplayConfig.designHeight * 40 / 1000 + 16,
                            DisplayConfig.designWidth * 950 / 1000, DisplayConfig.designHeight * 500 / 1000, titleBar);
                    menu.relayout();
                    // 1 % count keeps the index in range when there is a single team, selecting 0
                    // in that case.
                    menu.select(1 % count);
                    menu.refresh();
                    drawPanel(DisplayConfig.designWidth * 100 / 1000, DisplayConfig.designHeight * 500 / 1000,
                            DisplayConfig.designWidth * 800 / 1000, DisplayConfig.designHeight * 400 / 1000, null);
                    // The description panel must be the first widget added in this state, since
                    // handleElement takes element 0 of pendingWidgets to update it. It starts with
                    // the description of the selected team.
                    Listener description = new Listener(this, originX + DisplayConfig.designWidth * 75 / 1000, posY + 22,
                            width - DisplayConfig.designWidth * 75 / 1000 - DisplayConfig.designWidth * 75 / 1000,
                            height - 22 - 22, 17, 0,
                            new Object[]{smallFont,
                            wrap(gameData.teams[menu.selectedIndex()].description, smallFont,
                                    width - DisplayConfig.designWidth * 75 / 1000 - DisplayConfig.designWidth * 75 / 1000)});
                    description.open();
                    addWidget(description);
                    createOkBar(6);
                    break;
                }
            // formation
            case 6:
                titleBar.setItem(1, text(46));
                openPanel(gameData.playerTeam.name);
                // -1 means no slot is marked yet for a swap.
                selectedSlot = -1;
                // Formation table whose rows start at offset 56 from the panel top. The first
                // player is selected and shown.
                createTable(56);
                setupFormation();
                table.refresh();
                table.select(0);
                showPlayer(gameData.playerTeam.players[0]);
                createBackBar();
                break;
            // kit selection
            case 7:
                titleBar.setItem(1, text(4));
                // costumeY is the middle of the space between the header bottom and the screen
                // bottom. With a design height of 320: header = 12 + 16 + 9 = 37, so costumeY = 37
                // + (320 - 37) / 2 = 178.
                costumeY = DisplayConfig.designHeight * 40 / 1000 + 16 + DisplayConfig.designHeight * 30 / 1000
                        + (DisplayConfig.designHeight
                                - (DisplayConfig.designHeight * 40 / 1000 + 16 + DisplayConfig.designHeight * 30 / 1000)) / 2;
                loadImages(11, 12);
                createTactics(-1, DisplayConfig.designWidth * 250 / 1000, costumeY, -1, 1);
                // The same call is repeated in handleElement when the selection changes, with the
                // same position.
                drawFormation(DisplayConfig.designWidth * 680 / 1000, costumeY, backGraphics, null);
                break;
            // league hub
            case 8:
                try {
                    // A league whose current matchday has reached matchdayCount is over, so the
                    // hub goes straight to the season summary.
                    if (league != null && league.currentMatchday == league.matchdayCount) {
                        if (DisplayConfig.soundManager != null) {
                            DisplayConfig.soundManager.play(3, 1);
                        }
                        summaryStep = 0;
                        summaryMenuIndex = 0;
                        changeState(18);
                        return;
                    }
                    // Every stage except the intro pages builds widgets and breaks out. The
                    // loading stage re-enters with leagueStep 1 and choice 0.
                    switch (leagueStep) {
                        case 0:
                            engine.repaintNeeded = false;
                            engine.startFade();
                            loadGameData("");
                            // Loads the league data into gameData.competition, which the hub keeps
                            // in league.
                            gameData.loadCompetition("1d_league.bin", "en_RMF2010_1D_LEAGUE");
                            league = (League) gameData.competition;
                            engine.stopFade();
                            leagueStep++;
                            leagueMenuChoice = 0;
                            choice = 0;
                            changeState(this.state);
                            return;
                        case 1:
                            // With choice 0 from the loading stage the player's team becomes team
                            // 0.
                            if (choice == -1) {
                                changeState(0);
                                break;
                            }
                            selectTeam(choice);
                            titleBar.setItem(1, text(38));
                            // Intro text: league name and team name inserted into a formatted
                            // line, then the league description, then the target line from
                            // rankText, all wrapped to the panel text width.
                            Listener.add(wrap(insert(format(64, league.name), gameData.playerTeam.name), smallFont,
                                    DisplayConfig.designWidth * 860 / 1000 - DisplayConfig.designWidth * 75 / 1000
                                            - DisplayConfig.designWidth * 75 / 1000));
                            Listener.newLine();
                            Listener.add(wrap(league.description, smallFont, DisplayConfig.designWidth * 860 / 1000
                                    - DisplayConfig.designWidth * 75 / 1000 - DisplayConfig.designWidth * 75 / 1000));
                            Listener.newLine();
                            Listener.add(wrap(format(65, rankText()), smallFont, DisplayConfig.designWidth * 860 / 1000
                                    - DisplayConfig.designWidth * 75 / 1000 - DisplayConfig.designWidth * 75 / 1000));
                            // Adding the medium font before the last line switches the font for
                            // that line.
                            Listener.add(textRenderer);
                            Listener.newLine();
                            Listener.add(text(69));
                            openTextPanel(text(63), Listener.build());
                            // The first league match gets a random difficulty, because the
                            // settings screen does not let the player change it in the league.
                            computeDifficulty();
                            createBackBar();
                            break stateSwitch;
                        case 2:
                            // The first entry is null because selectMatchday below writes the
                            // matchday title into the root cells. The ids run through two groups
                            // of four and three entries.
                            openMenu(new Object[]{null, new Object[]{text(47), text(48), text(49), text(50)},
                                    new Object[]{text(44), text(46), text(4), text(40)}, text(45), text(1), text(2)},
                                    new byte[]{13, 14, 15, 16, 9, 10, 11, 3, 12, 4, 5});
                            // Sets the current match, the opponent and the home/away flag for the
                            // current matchday before the menu is shown.
                            selectMatchday(league.currentMatchday);
                            menu.select(leagueMenuChoice);
                            menu.refresh();
                            createOkBar(5);
                            leagueStep++;
                            break stateSwitch;
                        case 3:
                            menu.refresh();
                            createOkBar(5);
                            break stateSwitch;
                        // Page shown after a save has been loaded. The matchday number is shown
                        // 1-based, so an index of 4 shows 5.
                        case 4:
                            leagueMenuChoice = 0;
                            titleBar.setItem(1, league.name);
                            Listener.add(wrap(insert(insert(format(71, league.name),
                                    toBytes("" + (league.currentMatchday + 1))), gameData.playerTeam.name),
                                    smallFont, DisplayConfig.designWidth * 860 / 1000
                                            - DisplayConfig.designWidth * 75 / 1000 - DisplayConfig.designWidth * 75 / 1000));
                            Listener.newLine();
                            Listener.add(wrap(league.description, smallFont, DisplayConfig.designWidth * 860 / 1000
                                    - DisplayConfig.designWidth * 75 / 1000 - DisplayConfig.designWidth * 75 / 1000));
                            Listener.newLine();
                            Listener.add(wrap(format(65, rankText()), smallFont, DisplayConfig.designWidth * 860 / 1000
                                    - DisplayConfig.designWidth * 75 / 1000 - DisplayConfig.designWidth * 75 / 1000));
                            Listener.add(textRenderer);
                            Listener.newLine();
                            Listener.add(text(69));
                            openTextPanel(text(70), Listener.build());
                            createBackBar();
                            break stateSwitch;
                        default:
                            break stateSwitch;
                    }
                    return;
                } catch (Exception e) {
                    break;
                }
            // schedule
            case 9:
                // The matchday list shows the viewed matchday selected and scrolled into view. The
                // fixture view marks the player's match.
                switch (scheduleView) {
                    case 0:
                        titleBar.setItem(1, text(48));
                        openPanel(text(94));
                        createTable(16 + DisplayConfig.designHeight * 45 / 1000 + DisplayConfig.designHeight * 50 / 1000);
                        // Loader.rowStyles(6, n) gives one style per row, here one per matchday.
                        table.setData(league.scheduleTable(), new byte[][]{text(116), text(97)}, new int[]{},
                                new int[]{}, null, Loader.rowStyles(6, league.matchdayCount));
                        table.refresh();
                        table.select(viewedMatchday);
                        table.scrollTo(viewedMatchday);
                        break;
                    case 1:
                        drawPanel(DisplayConfig.designWidth * 100 / 1000, DisplayConfig.designHeight * 225 / 1000,
                                DisplayConfig.designWidth * 800 / 1000, DisplayConfig.designHeight * 600 / 1000,
                                matchdayTitle(viewedMatchday + 1));
                        createTable(16 + DisplayConfig.designHeight * 45 / 1000 + DisplayConfig.designHeight * 50 / 1000);
                        table.setData(league.matchdayTable(viewedMatchday), new byte[][]{text(95), text(96)},
                                new int[]{}, new int[]{}, null, Loader.rowStyles(6, league.matchesPerDay));
                        table.refresh();
                        // The mark goes on the row that league.matchIndex finds for the player's
                        // team index on that matchday.
                        table.mark(league.matchIndex(viewedMatchday, (byte) gameData.playerTeamIndex));
                        break;
                    default:
                        break;
                }
                createOkBar(6);
                break;
            // standings
            case 10:
                {
                    titleBar.setItem(1, text(49));
                    // After the final matchday currentMatchday + 1 would pass matchdayCount, so
                    // the title stops at the last matchday: with 38 matchdays and currentMatchday
                    // 38 it shows 38.
                    openPanel(matchdayTitle(Math.min(league.currentMatchday + 1, league.matchdayCount)));
                    int[] rowStyles = new int[gameData.teamCount];
                    // The calls split the rows into consecutive bands at the bounds 0, 1, 4, 6,
                    // teamCount - 3 and teamCount. The top row, the next three, the next two, the
                    // middle and the bottom three each get their own style number.
                    Loader.fillStyles(rowStyles, 12, 0, 1);
                    Loader.fillStyles(rowStyles, 10, 1, 4);
                    Loader.fillStyles(rowStyles, 8, 4, 6);
                    Loader.fillStyles(rowStyles, 6, 6, gameData.teamCount - 3);
                    Loader.fillStyles(rowStyles, 14, gameData.teamCount - 3, gameData.teamCount);
                    createTable(16 + DisplayConfig.designHeight * 45 / 1000 + DisplayConfig.designHeight * 50 / 1000);
                    table.setData(league.standingsTable(),
                            new byte[][]{text(117), text(118), text(119), text(120), text(121), text(122), text(123),
                            text(124), text(125)}, new int[]{},
                            new int[]{}, null, rowStyles);
                    table.refresh();
                    // rank is the player's 0-based place, used as the table row to mark and scroll
                    // to.
                    byte rank = league.standings[gameData.playerTeamIndex].rank;
                    table.mark(rank);
                    table.scrollTo(rank);
                    createOkBar(6);
                    break;
                }
            // last results
            case 11:
                // Results exist only after at least one matchday has been played. Otherwise a
                // message is shown that goes back to resultsReturnState.
                if (league.currentMatchday > 0) {
                    titleBar.setItem(1, text(50));
                    drawPanel(DisplayConfig.designWidth * 100 / 1000, DisplayConfig.designHeight * 225 / 1000,
                            DisplayConfig.designWidth * 800 / 1000, DisplayConfig.designHeight * 600 / 1000,
                            matchdayTitle(league.currentMatchday));
                    createTable(16 + DisplayConfig.designHeight * 45 / 1000 + DisplayConfig.designHeight * 50 / 1000);
                    table.setData(league.resultsTable(), new byte[][]{text(95), null, null, text(96)}, new int[]{},
                            new int[]{}, null, Loader.rowStyles(6, league.matchesPerDay));
                    table.refresh();
                    // The last played matchday is currentMatchday - 1, so the mark goes on the
                    // player's match of that day.
                    table.mark(league.matchIndex(league.currentMatchday - 1, (byte) gameData.playerTeamIndex));
                    createOkBar(6);
                    break;
                }
                showMessage(158, resultsReturnState);
                break;
            // match settings
            case 12:
                // Passing -1 as the goals draws the two crests without a score.
                drawMatchHeader(matchTitle, -1, -1, DisplayConfig.designHeight * 280 / 1000);
                drawPanel(DisplayConfig.designWidth * 100 / 1000, DisplayConfig.designHeight * 540 / 1000,
                        DisplayConfig.designWidth * 800 / 1000, DisplayConfig.designHeight * 360 / 1000, null);
                itemMenu = new ItemMenu(this, new byte[][]{text(106), text(15), text(105)},
                        new byte[][][]{{text(111), text(112), text(113), text(114), text(115)},
                        {text(16), text(18), text(17)},
                        {text(107), text(108), text(109), text(110)}}, image(9), DisplayConfig.designHeight * 300 / 1000);
                itemMenu.labelVariant = 0;
                centerItemMenu();
                itemMenu.setValue(0, durationSetting);
                itemMenu.setValue(1, conditionSetting);
                itemMenu.setValue(2, difficulty);
                // The difficulty row can only be changed in the career match; elsewhere it shows
                // the value computeDifficulty picked.
                itemMenu.items[2].enabled = difficultyEditable;
                itemMenu.refresh();
                addWidget(itemMenu);
                createOkBar(6);
                createBackBar();
                break;
            // pre-match info
            case 13:
                {
                    // Starts the first of two pages. image(13) loads the picture for this page,
                    // and update swaps it for image 14 on the second page.
                    BoardLayout.reset();
                    introPage = 0;
                    image(13);
                    byte page;
                    // A match started with startMatch first shows the text for the chosen control
                    // scheme, then help page 3 + controlSetting. A friendly shows help page 3
                    // only.
                    if (matchType == 0) {
                        Listener.add(textRenderer);
                        Listener.add(wrap(textOption(160, 13 + controlSetting), textRenderer,
                                DisplayConfig.designWidth * 860 / 1000 - DisplayConfig.designWidth * 75 / 1000
                                        - DisplayConfig.designWidth * 75 / 1000));
                        Listener.newLine();
                        page = (byte) (3 + controlSetting);
                    } else {
                        page = 3;
                    }
                    Listener.add(helpText(page), DisplayConfig.designWidth * 860 / 1000
                            - DisplayConfig.designWidth * 75 / 1000 - DisplayConfig.designWidth * 75 / 1000);
                    openTextPanel(text(159), Listener.build());
                    createBackBar();
                    break;
                }
            // league match result
            case 14:
                // resultMode is set before the match result state is entered. 1 skips the result
                // menu and goes straight to the save prompt with two buttons.
                switch (resultMode) {
                    case 0:
                        // Recording moves the league one matchday on. resultRecorded keeps a
                        // return from statistics or results from doing it again.
                        if (!resultRecorded) {
                            league.recordResult(homeStats, awayStats);
                            league.currentMatchday++;
                            resultRecorded = true;
                            computeDifficulty();
                        }
                        // After the increment currentMatchday is the 1-based number of the
                        // matchday just played: a match on index 0 is shown as matchday 1.
                        drawMatchHeader(toBytes(asString(text(51)) + " " + asString(matchdayTitle(league.currentMatchday))),
                                homeStats.goals, awayStats.goals, DisplayConfig.designHeight * 300 / 1000);
                        drawPanel(DisplayConfig.designWidth * 100 / 1000, DisplayConfig.designHeight * 570 / 1000,
                                DisplayConfig.designWidth * 800 / 1000, DisplayConfig.designHeight * 300 / 1000, null);
                        itemMenu = new ItemMenu(this, new byte[][]{text(99), text(98)}, image(9),
                                DisplayConfig.designHeight * 200 / 1000);
                        // Selects the row that was chosen before leaving for a sub-screen.
                        itemMenu.selected = resultMenuIndex;
                        itemMenu.scrollToSelected();
                        centerItemMenu();
                        itemMenu.refresh();
                        addWidget(itemMenu);
                        createBackBar();
                        break;
                    case 1:
                        saveDialogType = 1;
                        changeState(19);
                        return;
                    default:
                        break;
                }
                break;
            // match statistics
            case 15:
                {
                    titleBar.setItem(1, text(99));
                    openPanel(statsTitle);
                    createTable(16 + DisplayConfig.designHeight * 45 / 1000 + DisplayConfig.designHeight * 50 / 1000);
                    // The table gets at least as many rows as it can show, so short statistics
                    // fill the visible area.
                    byte[][][] rows = buildMatchStats(table.visibleRows);
                    table.setData(rows, new byte[][]{null, text(95), text(96)}, new int[]{}, new int[]{}, null,
                            Loader.rowStyles(6, rows.length));
                    table.refresh();
                    // Marks the team-name row at the top.
                    table.mark(0);
                    createOkBar(6);
                    break;
                }
            // single match result
            case 16:
                switch (resultMode) {
                    case 0:
                        drawMatchHeader(text(51), homeStats.goals, awayStats.goals, DisplayConfig.designHeight * 300 / 1000);
                        drawPanel(DisplayConfig.designWidth * 100 / 1000, DisplayConfig.designHeight * 570 / 1000,
                                DisplayConfig.designWidth * 800 / 1000, DisplayConfig.designHeight * 300 / 1000, null);
                        itemMenu = new ItemMenu(this, new byte[][]{text(99), text(100)}, image(9),
                                DisplayConfig.designHeight * 185 / 1000);
                        centerItemMenu();
                        itemMenu.refresh();
                        addWidget(itemMenu);
                        createBackBar();
                        break;
                    // Single match with resultMode 1 ends at the main menu without a result menu.
                    case 1:
                        changeState(0);
                        return;
                    default:
                        break;
                }
                break;
            // season summary
            case 18:
                titleBar.setItem(1, text(72));
                // Step 0 shows the final place and a verdict, and the back bar moves to step 1.
                // Step 1 is a menu of standings and squad.
                switch (summaryStep) {
                    case 0:
                        {
                            // rank is 0-based, so it is shown as rank + 1. Meeting targetRank,
                            // also 0-based with lower meaning better, picks the title text(75)
                            // instead of text(76).
                            byte rank = league.standings[gameData.playerTeamIndex].rank;
                            Listener.add(wrap(insert(format(73, rankText()), toBytes("" + (rank + 1))), smallFont,
                                    DisplayConfig.designWidth * 860 / 1000 - DisplayConfig.designWidth * 75 / 1000
                                            - DisplayConfig.designWidth * 75 / 1000));
                            Listener.newLine();
                            Listener.add(wrap(text(74), smallFont, DisplayConfig.designWidth * 860 / 1000
                                    - DisplayConfig.designWidth * 75 / 1000 - DisplayConfig.designWidth * 75 / 1000));
                            Listener.newLine();
                            Listener.add(textRenderer);
                            Listener.add(wrap(text(77), textRenderer, DisplayConfig.designWidth * 860 / 1000
                                    - DisplayConfig.designWidth * 75 / 1000 - DisplayConfig.designWidth * 75 / 1000));
                            if (rank <= gameData.playerTeam.targetRank) {
                                openTextPanel(text(75), Listener.build());
                                break;
                            }
                            openTextPanel(text(76), Listener.build());
                            break;
                        }
                    case 1:
                        drawPanel(DisplayConfig.designWidth * 150 / 1000, DisplayConfig.designHeight * 300 / 1000,
                                DisplayConfig.designWidth * 700 / 1000, DisplayConfig.designHeight * 450 / 1000, text(1));
                        itemMenu = new ItemMenu(this, new byte[][]{text(49), text(78)}, image(9),
                                DisplayConfig.designHeight * 250 / 1000);
                        itemMenu.labelVariant = 0;
                        itemMenu.setPosition(DisplayConfig.designWidth / 2,
                                posY + (16 + DisplayConfig.designHeight * 45 / 1000 + DisplayConfig.designHeight * 50 / 1000),
                                17);
                        itemMenu.selected = summaryMenuIndex;
                        itemMenu.refresh();
                        addWidget(itemMenu);
                        break;
                    default:
                        break;
                }
                createBackBar();
                break;
            // save prompt
            case 19:
                {
                    Painter font = textRenderer;
                    // Two button sets: type 0 has three buttons, type 1 the first two of them.
                    byte[][][] buttons = {{text(20), text(21), text(22)}, {text(20), text(21)}};
                    byte[][] lines = wrapText(19, font, DisplayConfig.designWidth * 700 / 1000
                            - DisplayConfig.designWidth * 60 / 1000 - DisplayConfig.designWidth * 60 / 1000);
                    // Box height = wrapped text height + one button image height per button + top,
                    // middle and bottom margins. The box is then centred on 535/1000 of the design
                    // height.
                    int boxHeight = font.textHeight(lines) + buttons[saveDialogType].length * image(9).getHeight()
                            + DisplayConfig.designHeight * 50 / 1000 + DisplayConfig.designHeight * 60 / 1000
                            + DisplayConfig.designHeight * 60 / 1000;
                    drawPanel(DisplayConfig.designWidth * 150 / 1000,
                            DisplayConfig.designHeight * 535 / 1000 - (boxHeight >> 1),
                            DisplayConfig.designWidth * 700 / 1000, boxHeight, null);
                    // Text area inset by 60/1000 of the design size on each side of the box just
                    // drawn.
                    addWidget(new Listener(this, originX + DisplayConfig.designWidth * 60 / 1000,
                            posY + DisplayConfig.designHeight * 60 / 1000,
                            width - DisplayConfig.designWidth * 60 / 1000 - DisplayConfig.designWidth * 60 / 1000,
                            height - DisplayConfig.designHeight * 60 / 1000 - DisplayConfig.designHeight * 60 / 1000,
                            17, 0, new Object[]{font, lines}));
                    itemMenu = new ItemMenu(this, -1, 0, buttons[saveDialogType], image(9));
                    itemMenu.labelVariant = 0;
                    // The buttons sit at the bottom of the box, one margin above its lower edge.
                    itemMenu.setPosition(DisplayConfig.designWidth / 2,
                            posY + height - itemMenu.visibleHeight - DisplayConfig.designHeight * 60 / 1000, 17);
                    itemMenu.refresh();
                    addWidget(itemMenu);
                    break;
                }
            // squad
            case 20:
                titleBar.setItem(1, text(78));
                openPanel(gameData.playerTeam.name);
                createTable(16 + DisplayConfig.designHeight * 45 / 1000 + DisplayConfig.designHeight * 50 / 1000);
                table.setData(league.squadTable(), new byte[][]{text(117), text(23), text(24), text(53), text(25)},
                        new int[]{}, new int[]{}, null, Loader.rowStyles(6, gameData.playerCount));
                table.refresh();
                table.mark(0);
                createOkBar(6);
                break;
            // message box
            case 26:
                {
                    // Shift binds looser than minus, so this is (designWidth - panelW) >> 1. With
                    // a width of 240 and panelW 180 the box starts at x = 30, centred.
                    drawPanel(DisplayConfig.designWidth - panelW >> 1, DisplayConfig.designHeight - panelH >> 1, panelW,
                            panelH, null);
                    // Padding from showMessage keeps the text inside the box on all sides.
                    Listener box = new Listener(this, originX + panelPad, posY + panelPadY, width - panelPad - panelPad,
                            height - panelPadY - panelPadY, 17, 0, dialogItems);
                    box.open();
                    addWidget(box);
                    createBackBar();
                    break;
                }
            // team pick for a single match
            case 27:
                // Step 0 loads the game data under a fade and re-enters with choice 0. Step 1
                // makes choice the player's team, chooses a random difficulty and goes to the
                // pre-match page for a friendly. -1 cancels back to pickReturnState.
                try {
                    switch (teamPickStep) {
                        case 0:
                            engine.repaintNeeded = false;
                            engine.startFade();
                            loadGameData("");
                            engine.stopFade();
                            teamPickStep++;
                            choice = 0;
                            changeState(this.state);
                            return;
                        case 1:
                            if (choice == -1) {
                                changeState(pickReturnState);
                                return;
                            }
                            titleBar.setItem(1, text(40));
                            selectTeam(choice);
                            gameData.playingAway = 0;
                            computeDifficulty();
                            // After the friendly the match screen pushes the state the pick came
                            // from.
                            nextScreen = pickReturnState;
                            matchType = 1;
                            changeState(13);
                            break;
                        default:
                            break stateSwitch;
                    }
                    return;
                } catch (Exception e) {
                    break;
                }
            default:
                break;
        }
        // Reached only by paths that built a screen here rather than moving on.
        engine.repaintNeeded = true;
        System.gc();
    }

    /**
     * Called each tick for the current state. It polls that state's widgets and moves on through
     * changeState or pushState, returning at once after a change so nothing freed by it is
     * touched.
     */
    public final void update() {
        switch (state) {
            case 0:
                // The menu is polled only while visible. Results other than the listed cases do
                // nothing.
                if (menu.visible) {
                    switch (menu.poll()) {
                        // Career start from step 0, with the career menu's first row selected
                        // later.
                        case 0:
                            menuChoice = 0;
                            careerStep = 0;
                            releaseMenu();
                            careerChoice = 0;
                            changeState(1);
                            return;
                        case 1:
                            leagueStep = 0;
                            menuChoice = 1;
                            releaseMenu();
                            changeState(8);
                            return;
                        // Loads a saved league. The data is reset by loadGameData, then filled
                        // from the record, and league is taken from the loaded competition before
                        // the hub opens on its saved-game page.
                        case 2:
                            DataInputStream stream = null;
                            try {
                                if ((stream = openRecord("")) != null) {
                                    engine.startFade();
                                    loadGameData("");
                                    gameData.load(stream);
                                    league = (League) gameData.competition;
                                    stream.close();
                                    engine.stopFade();
                                    drawPlayerFlag();
                                    // Stage 4 shows the saved-game page instead of loading a new
                                    // league.
                                    leagueStep = 4;
                                    menuChoice = 2;
                                    releaseMenu();
                                    changeState(8);
                                    return;
                                }
                            } catch (Exception e) {
                                // On a failed load the fade is stopped and the stream closed, and
                                // control falls to the message below.
                                engine.stopFade();
                                try { stream.close(); } catch (Exception e2) { }
                            }
                            // Message 180 covers both a missing record and a failed load, and
                            // leads back to the main menu.
                            showMessage(180, state);
                            return;
                        // Friendly from the main menu: stage 0 loads data first, and a cancel
                        // comes back here.
                        case 3:
                            menuChoice = 3;
                            releaseMenu();
                            teamPickStep = 0;
                            pickReturnState = state;
                            changeState(27);
                            return;
                        case 4:
                            changeState(2);
                            return;
                        case 5:
                            // The help text is queued before the change, and state 3 builds it
                            // into its panel.
                            Listener.add(helpText(1), DisplayConfig.designWidth * 860 / 1000
                                    - DisplayConfig.designWidth * 75 / 1000 - DisplayConfig.designWidth * 75 / 1000);
                            changeState(3);
                            return;
                        case 6:
                            changeState(4);
                            return;
                        // Requests the external page from the platform and ignores a failure, then
                        // falls out of the switch to close the app like case 8.
                        case 7:
                            try {
                                engine.app.platformRequest("http://portal.example");
                            } catch (Exception e) {
                            }
                            break;
                        case 8:
                            break;
                        default:
                            return;
                    }
                    // Only cases 7 and 8 reach this line; every other case has returned.
                    engine.app.destroyApp(false);
                    return;
                }
                break;
            // Career menu actions: formation, kit, match settings and options. The OK bar leaves
            // to the main menu.
            case 1:
                if (menu.visible) {
                    switch (menu.poll()) {
                        case 1:
                            changeState(6);
                            return;
                        case 2:
                            changeState(7);
                            return;
                        case 3:
                            // Rebuilding from step 2 on return sets the opponent again from
                            // choice, which still holds the picked team, and selects row 1. The
                            // settings back bar goes to the pre-match page, and the pushed screen
                            // afterwards is the single-match result.
                            careerChoice = 1;
                            releaseMenu();
                            careerStep = 2;
                            matchTitle = text(0);
                            difficultyEditable = true;
                            difficulty = 0;
                            nextScreen = 16;
                            returnState = 13;
                            matchType = 0;
                            changeState(12);
                            return;
                        case 4:
                            changeState(2);
                            return;
                        default:
                            break;
                    }
                }
                if (okBar.poll() >= 0) {
                    releaseMenu();
                    changeState(0);
                    return;
                }
                break;
            // Options and the two text pages: the widgets are polled and the back bar returns to
            // the state they were opened from.
            case 2:
                updateWidgets();
                if (backBar.poll() >= 0) {
                    changeState(previousState);
                    return;
                }
                break;
            case 3:
                updateWidgets();
                if (backBar.poll() >= 0) {
                    changeState(previousState);
                    return;
                }
                break;
            case 4:
                updateWidgets();
                if (backBar.poll() >= 0) {
                    changeState(previousState);
                    return;
                }
                break;
            case 5:
                {
                    updateWidgets();
                    int selected;
                    // A pick stores its index in choice and goes to returnState. The OK bar
                    // cancels with -1 and goes back to the state that opened the list.
                    if (menu.visible && (selected = menu.poll()) >= 0) {
                        choice = selected;
                        changeState(returnState);
                        return;
                    }
                    if (okBar.poll() >= 0) {
                        choice = -1;
                        changeState(previousState);
                        return;
                    }
                    break;
                }
            case 6:
                {
                    int selected;
                    // First pick marks a slot. A second pick swaps the two players only if
                    // swapAllowed allows their positions and they differ. Picking the marked slot
                    // again unmarks it if swapAllowed allows a position with itself, while a pick
                    // that is not allowed keeps the first slot marked.
                    if ((selected = table.poll()) >= 0) {
                        if (selectedSlot >= 0) {
                            if (swapAllowed[gameData.playerTeam.players[selectedSlot].position][gameData.playerTeam
                                    .players[selected].position]) {
                                if (selectedSlot != selected) {
                                    gameData.playerTeam.swapPlayers(selectedSlot, selected);
                                    // The team data and the table rows are swapped together so the
                                    // table keeps showing the team's order.
                                    table.swapRows(selectedSlot, selected);
                                    table.select(selected);
                                    showPlayer(gameData.playerTeam.players[selected]);
                                }
                                table.unmark(selectedSlot);
                                selectedSlot = -1;
                            }
                        } else {
                            selectedSlot = selected;
                            table.mark(selectedSlot);
                        }
                    }
                    if (backBar.poll() >= 0) {
                        changeState(previousState);
                        return;
                    }
                    break;
                }
            case 7:
                // A confirmed choice in the kit screen's menu goes back to where the screen was
                // opened.
                if (itemMenu.poll() >= 0) {
                    changeState(previousState);
                    return;
                }
                break;
            case 8:
                // The menu is absent on the intro pages, hence the null check.
                if (menu != null && menu.visible) {
                    switch (menu.poll()) {
                        case 1:
                            // The schedule opens on the list, with the current matchday selected.
                            scheduleView = 0;
                            viewedMatchday = league.currentMatchday;
                            changeState(9);
                            return;
                        case 2:
                            changeState(10);
                            return;
                        case 3:
                            // The results screen must come back to the hub.
                            resultsReturnState = state;
                            changeState(11);
                            return;
                        case 5:
                            changeState(6);
                            return;
                        case 6:
                            changeState(7);
                            return;
                        case 7:
                            // Friendly from the hub: stage 1 with choice set to the player's own
                            // index skips loading and the list and picks the player's team. The
                            // flow comes back to the hub, where stage 2 rebuilds the menu.
                            leagueMenuChoice = 1;
                            releaseMenu();
                            leagueStep = 2;
                            teamPickStep = 1;
                            choice = gameData.playerTeamIndex;
                            pickReturnState = state;
                            changeState(27);
                            return;
                        case 8:
                            // League match: the hub title becomes the settings title, the
                            // difficulty stays the random one, and the league result screen is
                            // pushed after the match.
                            leagueMenuChoice = 2;
                            releaseMenu();
                            leagueStep = 2;
                            matchTitle = (byte[]) titleBar.items[1];
                            nextScreen = 14;
                            returnState = 13;
                            resultRecorded = false;
                            resultMenuIndex = 0;
                            matchType = 0;
                            difficultyEditable = false;
                            changeState(12);
                            return;
                        case 9:
                            changeState(2);
                            return;
                        case 10:
                            Listener.add(helpText(2), DisplayConfig.designWidth * 860 / 1000
                                    - DisplayConfig.designWidth * 75 / 1000 - DisplayConfig.designWidth * 75 / 1000);
                            changeState(3);
                            return;
                        default:
                            break;
                    }
                }
                // The intro page and the saved-game page move to stage 2, which builds the hub
                // menu.
                if (leagueStep == 1 || leagueStep == 4) {
                    updateWidgets();
                    if (backBar.poll() >= 0) {
                        leagueStep = 2;
                        changeState(state);
                        return;
                    }
                }
                // The OK bar of the hub leaves through the save prompt with three buttons.
                if (okBar != null && okBar.poll() >= 0) {
                    releaseMenu();
                    leagueStep = 2;
                    releaseOkBar();
                    saveDialogType = 0;
                    changeState(19);
                    return;
                }
                break;
            case 9:
                switch (scheduleView) {
                    case 0:
                        {
                            int selected;
                            // Picking a matchday opens its fixtures. Re-entering state 9 goes
                            // through changeState, which releases the old table first.
                            if ((selected = table.poll()) >= 0) {
                                viewedMatchday = selected;
                                scheduleView++;
                                changeState(state);
                                return;
                            }
                            // The OK bar of the list returns to the hub directly, not to
                            // previousState, which re-entering state 9 overwrites with 9.
                            if (okBar.poll() >= 0) {
                                changeState(8);
                                return;
                            }
                            break;
                        }
                    case 1:
                        {
                            table.poll();
                            if (okBar.poll() >= 0) {
                                scheduleView--;
                                changeState(state);
                                return;
                            }
                            break;
                        }
                    default:
                        break;
                }
                // Both views end here, so no other state is polled.
                return;
            case 10:
                {
                    table.poll();
                    if (okBar.poll() >= 0) {
                        changeState(previousState);
                        return;
                    }
                    break;
                }
            case 11:
                // The table exists only when results were shown.
                if (table != null) {
                    table.poll();
                }
                if (okBar.poll() >= 0) {
                    changeState(resultsReturnState);
                    return;
                }
                break;
            case 12:
                updateWidgets();
                // OK returns to the state that opened the settings. The back bar goes on to
                // returnState, the pre-match page in every call shown here.
                if (okBar.poll() >= 0) {
                    changeState(previousState);
                    return;
                }
                if (backBar.poll() >= 0) {
                    changeState(returnState);
                    return;
                }
                break;
            case 13:
                updateWidgets();
                if (backBar.poll() >= 0) {
                    // The first back press replaces page one with page two in place, without a
                    // state change, so introPage marks which page is up.
                    if (introPage == 0) {
                        introPage++;
                        releaseImage(13);
                        clearWidgets(true);
                        image(14);
                        Listener.add(helpText(5), DisplayConfig.designWidth * 860 / 1000
                                - DisplayConfig.designWidth * 75 / 1000 - DisplayConfig.designWidth * 75 / 1000);
                        openTextPanel(text(159), Listener.build());
                        return;
                    }
                    Game game = (Game) engine.screens[3];
                    // The first two arguments are the home and away team indices. When playingAway
                    // is set, the opponent is home and the player away, and the flags 1 and 0 are
                    // swapped to match.
                    if (gameData.playingAway == 0) {
                        switch (matchType) {
                            case 0:
                                // durations[durationSetting] gives the match length, 7 for the
                                // default index 2.
                                game.startMatch(gameData.playerTeamIndex, opponentIndex, 0, 1, controlSetting,
                                        durations[durationSetting], conditionSetting, difficulty);
                                break;
                            case 1:
                                game.startFriendly(gameData.playerTeamIndex, conditionSetting, difficulty);
                                break;
                            default:
                                break;
                        }
                    } else {
                        game.startMatch(opponentIndex, gameData.playerTeamIndex, 1, 0, controlSetting,
                                durations[durationSetting], conditionSetting, difficulty);
                    }
                    // Pushes the screen to show after the match, the league or single result or
                    // the state the pick came from.
                    pushState(nextScreen);
                    return;
                }
                break;
            case 14:
                // Statistics, then last results coming back to this screen. With no menu pick, the
                // back bar returns to the hub.
                switch (itemMenu.poll()) {
                    case 0:
                        statsTitle = text(10);
                        changeState(15);
                        return;
                    case 1:
                        resultsReturnState = state;
                        changeState(11);
                        return;
                    default:
                        if (backBar.poll() >= 0) {
                            changeState(8);
                            return;
                        }
                        return;
                }
            case 15:
                {
                    table.poll();
                    if (okBar.poll() >= 0) {
                        changeState(previousState);
                        return;
                    }
                    break;
                }
            case 16:
                switch (itemMenu.poll()) {
                    case 0:
                        statsTitle = text(10);
                        changeState(15);
                        return;
                    case 1:
                        // Plays again: the title is reset, and the pre-match page starts another
                        // match with the same settings and the same result screen afterwards.
                        titleBar.setItem(1, text(0));
                        nextScreen = 16;
                        changeState(13);
                        return;
                    default:
                        if (backBar.poll() >= 0) {
                            changeState(0);
                            return;
                        }
                        return;
                }
            case 18:
                switch (summaryStep) {
                    case 0:
                        updateWidgets();
                        if (backBar.poll() >= 0) {
                            summaryStep++;
                            changeState(state);
                            return;
                        }
                        break;
                    case 1:
                        {
                            int selected;
                            if ((selected = itemMenu.poll()) >= 0) {
                                // Stored so the summary menu comes back with the same row
                                // selected.
                                summaryMenuIndex = itemMenu.selected;
                                switch (selected) {
                                    case 0:
                                        // Standings and squad return to the summary through
                                        // previousState, which is 18, and summaryStep stays 1.
                                        changeState(10);
                                        return;
                                    case 1:
                                        changeState(20);
                                        return;
                                    default:
                                        break;
                                }
                            }
                            // The back bar of either summary step ends at the main menu.
                            if (backBar.poll() >= 0) {
                                changeState(0);
                                return;
                            }
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 19:
                switch (itemMenu.poll()) {
                    case 0:
                        {
                            // The league is written to memory first and then stored as one record.
                            // saved stays false if either step throws or saveRecord reports a
                            // failure.
                            boolean saved = false;
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            DataOutputStream out = new DataOutputStream(bytes);
                            try {
                                gameData.save(out);
                                saved = saveRecord("", bytes.toByteArray());
                            } catch (Exception e) {
                                // a failed save is reported below
                            } finally {
                                try {
                                    bytes.close();
                                } catch (Exception e) {
                                }
                                try {
                                    out.close();
                                } catch (Exception e) {
                                }
                            }
                            // A failed save shows message 181, which leads to the main menu.
                            if (!saved) {
                                showMessage(181, 0);
                                return;
                            }
                            break;
                        }
                    case 1:
                        // Second button leaves without saving; falls to the main menu below.
                        break;
                    case 2:
                        // Third button, offered only in dialog type 0, goes back to the hub.
                        changeState(8);
                        return;
                    default:
                        return;
                }
                // Main menu after a successful save or the no-save button.
                changeState(0);
                return;
            case 20:
                {
                    table.poll();
                    if (okBar.poll() >= 0) {
                        changeState(previousState);
                        return;
                    }
                    break;
                }
            case 26:
                if (backBar.poll() >= 0) {
                    changeState(messageReturnState);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Frees what the current state created before entering the next one. previousState holds only
     * the state just left, so a back move goes one level. Re-entering the same state sets
     * previousState to that state itself.
     */
    private void changeState(int newState) {
        System.gc();
        // release what the state being left has created
        switch (state) {
            // The team list falls through to release the OK bar as well.
            case 5:
                releaseMenu();
                clearWidgets(true);
            case 1:
                releaseOkBar();
                break;
            // Leaving the options keeps the three chosen indices, then falls through to the text
            // pages' cleanup.
            case 2:
                soundSetting = itemMenu.value(0);
                volumeSetting = itemMenu.value(1);
                controlSetting = itemMenu.value(2);
                helpBox = null;
                releaseLayout();
            case 3:
            case 4:
                clearWidgets(true);
                releaseBackBar();
                break;
            case 6:
                releaseTable();
                clearWidgets(true);
                releaseBackBar();
                break;
            case 7:
                freeImages(11, 12);
                releaseLayout();
                redrawBackground(true);
                drawPlayerFlag();
                break;
            case 8:
                clearWidgets(true);
                releaseBackBar();
                releaseOkBar();
                releaseLayout();
                break;
            // Statistics also drop their title, then share the table screens' cleanup.
            case 15:
                statsTitle = null;
            case 9:
            case 10:
            case 11:
            case 20:
                releaseTable();
                clearWidgets(true);
                releaseOkBar();
                break;
            case 12:
                // The settings are read back before the item menu is freed. Difficulty is kept
                // only when it was editable.
                durationSetting = itemMenu.value(0);
                conditionSetting = itemMenu.value(1);
                if (difficultyEditable) {
                    difficulty = itemMenu.value(2);
                }
                clearWidgets(true);
                releaseOkBar();
                releaseBackBar();
                break;
            case 13:
                // Frees the pictures of both pre-match pages, whichever was last loaded.
                freeImages(13, 14);
                clearWidgets(true);
                releaseBackBar();
                break;
            case 14:
                // Remembers the chosen result row for a return from a sub-screen.
                if (itemMenu != null) {
                    resultMenuIndex = itemMenu.selected;
                }
                releaseLayout();
                clearWidgets(true);
                releaseBackBar();
                break;
            // The match result and the season summary release their back bar, then share the save
            // prompt's cleanup.
            case 16:
            case 18:
                releaseBackBar();
            case 19:
                releaseLayout();
                clearWidgets(true);
                break;
            case 26:
                clearWidgets(true);
                releaseBackBar();
                dialogItems = null;
                break;
            default:
                break;
        }
        System.gc();
        previousState = state;
        // The new state is entered after the cleanup, so it may reuse the same fields.
        enterState(newState);
    }

    /**
     * Called by a widget when its value changes. In the options screen the change is applied at
     * once and the help text updated. The team list, formation and kit screens redraw the part
     * that depends on the selection.
     */
    public final void handleElement(Component element, int value) {
        switch (state) {
            case 2:
                {
                    // Current option index of the row being changed.
                    int option = itemMenu.value(itemMenu.selected);
                    switch (itemMenu.selected) {
                        case 0:
                            // Sound is flipped when value is 1, and the help box is cleared for
                            // the sound and volume rows.
                            if (value == 1 && DisplayConfig.soundManager != null) {
                                DisplayConfig.soundManager.toggleEnabled();
                            }
                            helpBox.setItem(0, null);
                            return;
                        case 1:
                            if (DisplayConfig.soundManager != null) {
                                DisplayConfig.soundManager.setVolume((option + 1) * 10);
                            }
                            helpBox.setItem(0, null);
                            return;
                        case 2:
                            {
                                // Control scheme 0 or 1 chooses text option 169 or 170, wrapped to
                                // the help box width, and the box is laid out again.
                                byte[] explanation = textOption(option + 169, 171);
                                helpBox.setItem(0, wrap(explanation, smallFont, helpWidth));
                                helpBox.relayout();
                                engine.repaintNeeded = true;
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 5:
                {
                    // Element 0 of pendingWidgets is the description panel, and value is the team
                    // index of the highlighted row.
                    Listener description = (Listener) pendingWidgets.elementAt(0);
                    description.setItem(1, wrap(gameData.teams[value].description, smallFont, description.textWidth));
                    description.relayout();
                    engine.repaintNeeded = true;
                    return;
                }
            case 6:
                // The player shown follows the table cursor.
                showPlayer(gameData.playerTeam.players[((Loader) element).cursor]);
                break;
            case 7:
                // The selected row of the kit menu becomes the team's formation byte before the
                // picture is redrawn.
                gameData.playerTeam.formation = (byte) ((ItemMenu) element).selected;
                drawFormation(DisplayConfig.designWidth * 680 / 1000, costumeY, backGraphics, null);
                return;
            default:
                break;
        }
    }

    /**
     * Makes the team at index the player's team and redraws its crest in the header.
     */
    private static void selectTeam(int index) {
        gameData.setPlayerTeam(index);
        drawPlayerFlag();
    }

    /**
     * Sets the opponent index and team together, since both are read later.
     */
    private void setOpponent(int teamIndex) {
        this.opponentIndex = teamIndex;
        opponentTeam = gameData.teams[this.opponentIndex];
    }

    /**
     * Draws the player's crest in the header. It does nothing until game data exists, a player
     * team is set and data entry 4 is loaded.
     */
    private static void drawPlayerFlag() {
        StatsFile flagsFile;
        if (gameData != null && gameData.playerTeamIndex >= 0 && (flagsFile = (StatsFile) DataStore.entries[4]) != null) {
            flagsFile.draw(4.0F, DisplayConfig.designHeight * 40 / 1000 - 10, gameData.playerTeamIndex, 0, backGraphics);
            engine.repaintNeeded = true;
        }
    }

    /**
     * Builds the target text from the team's 0-based target rank: a first-place target, a numbered
     * place, or a general text for targets in the lower quarter.
     */
    private static byte[] rankText() {
        byte targetRank = gameData.playerTeam.targetRank;
        byte[] label;
        if (targetRank == 0) {
            label = text(66);
        } else if (targetRank < gameData.teamCount / 4 * 3) {
            label = format(67, toBytes("" + (targetRank + 1)));
        } else {
            label = text(68);
        }
        return label;
    }

    /**
     * Draws two crests with the team names under them and, unless homeGoals is -1, the score
     * between them, all into the back buffer.
     */
    private void drawMatchHeader(byte[] title, int homeGoals, int awayGoals, int y) {
        if (title != null) {
            titleBar.setItem(1, title);
        }
        redrawBackground(true);
        BoardLayout flags = (BoardLayout) DataStore.entries[5];
        int halfWidth = flags.width >> 1;
        int halfHeight = flags.height >> 1;
        int leftX;
        int rightX;
        // Without a score the crests sit at 25% and 75% of the width with a wide frame between.
        // With a score they move to 23.5% and 76.5%, and the goals are drawn at 44% and 56%.
        if (homeGoals == -1) {
            leftX = DisplayConfig.designWidth * 250 / 1000;
            rightX = DisplayConfig.designWidth * 750 / 1000;
            drawFrame(backGraphics, DisplayConfig.designWidth * 400 / 1000, y, DisplayConfig.designWidth * 200 / 1000,
                    DisplayConfig.designWidth * 10 / 1000);
        } else {
            leftX = DisplayConfig.designWidth * 235 / 1000;
            rightX = DisplayConfig.designWidth * 765 / 1000;
            drawFrame(backGraphics, DisplayConfig.designWidth * 485 / 1000, y, DisplayConfig.designWidth * 30 / 1000,
                    DisplayConfig.designWidth * 10 / 1000);
            labelFont.draw(toBytes("" + homeGoals), DisplayConfig.designWidth * 440 / 1000, y, 3, false, backGraphics, 1);
            labelFont.draw(toBytes("" + awayGoals), DisplayConfig.designWidth * 560 / 1000, y, 3, false, backGraphics);
        }
        // The player's crest moves to the right when playing away, so the left side always shows
        // the home team, matching homeGoals on the left.
        if (gameData.playingAway != 0) {
            int swap = leftX;
            leftX = rightX;
            rightX = swap;
        }
        drawFrame(backGraphics);
        // Crests are drawn so that their bottom edge is 20/1000 of the width above y.
        int flagY = y - (halfHeight + DisplayConfig.designWidth * 20 / 1000);
        flags.draw(leftX - halfWidth, flagY, 1.0F, gameData.playerTeamIndex, flags.frames[gameData.playerTeamIndex], 255,
                backGraphics);
        flags.draw(rightX - halfWidth, flagY, 1.0F, opponentIndex, flags.frames[opponentIndex], 255, backGraphics);
        // Names start 40/1000 of the width below the crests' bottom edge.
        int nameY = flagY + (halfHeight + halfHeight + DisplayConfig.designWidth * 40 / 1000);
        labelFont.draw(gameData.playerTeam.name, leftX, nameY, 17, false, backGraphics, 1);
        labelFont.draw(opponentTeam.name, rightX, nameY, 17, false, backGraphics);
    }

    /**
     * Sets matchday as the current one, finds the player's fixture and opponent in it, sets the
     * home/away flag and writes the matchday title into the hub menu's root.
     */
    private void selectMatchday(int matchday) {
        league.currentMatchday = matchday;
        // find the player's match on this matchday and its opponent
        for (int i = 0; i < league.matchesPerDay; i++) {
            // Fixtures are stored as home and away team indices. The player's team is matched by
            // id on either side, and the other side becomes the opponent.
            if (gameData.teams[league.schedule[matchday][i][0]].id == gameData.playerTeam.id) {
                league.currentMatch = i;
                league.opponent = league.schedule[matchday][i][1];
                break;
            }
            if (gameData.teams[league.schedule[matchday][i][1]].id == gameData.playerTeam.id) {
                league.currentMatch = i;
                league.opponent = league.schedule[matchday][i][0];
                break;
            }
        }
        setOpponent(league.opponent);
        byte playerIndex = (byte) gameData.playerTeamIndex;
        int match = league.matchIndex(league.currentMatchday, playerIndex);
        // The player is home when the fixture found by league.matchIndex has the player's index in
        // the home column.
        gameData.playingAway = league.schedule[league.currentMatchday][match][0] == playerIndex ? 0 : 1;
        // The title is 1-based: matchday index 0 shows as 1.
        menu.root.cells = format(6, toBytes("" + (league.currentMatchday + 1)));
    }

    /**
     * Unlike selectMatchday, day is used as given, so callers pass the 1-based number.
     */
    private static byte[] matchdayTitle(int day) {
        return format(6, toBytes("" + day));
    }

    /**
     * Sizes the message box and wraps the text before entering state 26, which draws from these
     * fields. Its back bar then goes to afterState.
     */
    private void showMessage(int stringIndex, int afterState) {
        byte[] message = text(stringIndex);
        panelW = DisplayConfig.designWidth * 750 / 1000;
        panelH = DisplayConfig.designHeight * 390 / 1000;
        panelPad = DisplayConfig.designWidth * 60 / 1000;
        panelPadY = DisplayConfig.designHeight * 50 / 1000;
        // The wrap width is the box width minus both paddings, 180 - 14 - 14 = 152 for a design
        // width of 240.
        dialogItems = new Object[]{textRenderer, wrap(message, textRenderer, panelW - panelPad - panelPad)};
        messageReturnState = afterState;
        changeState(26);
    }

    /**
     * Replaces any open menu with a board centred on screen that reaches from under the header to
     * 20 pixels above the bottom.
     */
    private void openMenu(Object[] content, byte[] pieceKinds) {
        releaseMenu();
        menu = new GameBoard(this, -1, 6, content, pieceKinds, 0.5F, true, 0, DisplayConfig.designWidth / 2,
                DisplayConfig.designHeight / 2, DisplayConfig.designWidth * 50 / 1000,
                DisplayConfig.designHeight * 40 / 1000 + 16 + DisplayConfig.designHeight * 30 / 1000 + 12,
                DisplayConfig.designWidth * 950 / 1000, DisplayConfig.designHeight - 20, titleBar);
    }

    private void releaseMenu() {
        if (menu != null) {
            menu.dispose();
            menu = null;
        }
    }

    /**
     * Places the help box under the options item menu, inside the panel's side margins, and draws
     * a separator line across the middle half of the panel just above it.
     */
    private void createHelpBox() {
        helpWidth = width - DisplayConfig.designWidth * 150 / 1000;
        helpBox = new Listener(this, originX + DisplayConfig.designWidth * 75 / 1000,
                posY + (16 + DisplayConfig.designHeight * 45 / 1000 + DisplayConfig.designHeight * 50 / 1000)
                        + itemMenu.visibleHeight + DisplayConfig.designHeight * 50 / 1000,
                helpWidth,
                height - (16 + DisplayConfig.designHeight * 45 / 1000 + DisplayConfig.designHeight * 50 / 1000)
                        - itemMenu.visibleHeight - DisplayConfig.designHeight * 100 / 1000,
                17, 0, new Object[]{null});
        drawFrame(backGraphics, originX + width * 25 / 100,
                posY + (16 + DisplayConfig.designHeight * 45 / 1000 + DisplayConfig.designHeight * 50 / 1000)
                        + itemMenu.visibleHeight + DisplayConfig.designHeight * 25 / 1000,
                width * 50 / 100, 1);
    }

    /**
     * Centres the item menu in the panel; anchor 3 equals the Graphics HCENTER | VCENTER value.
     */
    private void centerItemMenu() {
        itemMenu.setPosition(originX + (width >> 1), posY + (height >> 1), 3);
    }

    /**
     * Sets the panel bounds and draws the panel into the back buffer. Widgets created afterwards
     * take their position from originX, posY, width and height set here.
     */
    private void drawPanel(int x, int y, int w, int h, byte[] title) {
        super.setBounds(x, y, w, h);
        Dialog.draw(x, y, w, h, title, w * 80 / 100, 0xB8000810, 0x20000810, backGraphics);
    }

    /**
     * Standard panel, 860/1000 wide and centred: for a design width of 240 the width is 206 and x
     * = (240 - 206) >> 1 = 17.
     */
    private void openPanel(byte[] title) {
        drawPanel(DisplayConfig.designWidth - DisplayConfig.designWidth * 860 / 1000 >> 1,
                DisplayConfig.designHeight * 150 / 1000, DisplayConfig.designWidth * 860 / 1000,
                DisplayConfig.designHeight * 750 / 1000, title);
    }

    /**
     * Opens the standard panel and adds one text widget inset 75/1000 on each side, starting below
     * the panel title.
     */
    private void openTextPanel(byte[] title, Object[] content) {
        openPanel(title);
        addWidget(new Listener(this, originX + DisplayConfig.designWidth * 75 / 1000,
                posY + (16 + DisplayConfig.designHeight * 45 / 1000) + DisplayConfig.designHeight * 75 / 1000,
                width - DisplayConfig.designWidth * 75 / 1000 - DisplayConfig.designWidth * 75 / 1000,
                height - (16 + DisplayConfig.designHeight * 45 / 1000) - DisplayConfig.designHeight * 75 / 1000
                        - DisplayConfig.designHeight * 75 / 1000,
                17, 0, content));
    }

    /**
     * Requires an open menu with a selected entry, whose label becomes the panel title.
     */
    private void openMenuTextPanel(Object[] content) {
        openTextPanel(menu.root.getSelectedChild().cells, content);
    }

    private void addWidget(Component widget) {
        pendingWidgets.addElement(widget);
    }

    /**
     * Disposes of every widget of the state and empties the list. With redraw set, the background
     * and the player's crest are painted again; pause passes false.
     */
    private void clearWidgets(boolean redraw) {
        int size = pendingWidgets.size();
        for (int i = 0; i < size; i++) {
            ((Component) pendingWidgets.elementAt(i)).dispose();
        }
        pendingWidgets.removeAllElements();
        if (redraw) {
            redrawBackground(true);
            drawPlayerFlag();
        }
    }

    /**
     * Polls each widget of the current state once per tick.
     */
    private void updateWidgets() {
        int size = pendingWidgets.size();
        for (int i = 0; i < size; i++) {
            ((Component) pendingWidgets.elementAt(i)).poll();
        }
    }

    /**
     * The image id picks the key's picture; the states use 5 or 6.
     */
    private void createOkBar(int imageId) {
        okBar = new KeyBar(this, 0, image(imageId));
    }

    private void releaseOkBar() {
        if (okBar != null) {
            okBar.dispose();
            okBar = null;
        }
    }

    private void createBackBar() {
        backBar = new KeyBar(this, 1, image(7));
    }

    private void releaseBackBar() {
        if (backBar != null) {
            backBar.dispose();
            backBar = null;
        }
    }

    /**
     * Builds the statistics table: names, goals, one row per scorer, then nine figures. Each team
     * fills its own column. With 2 home scorers (6 entries) and 1 away, scorerRows is 2 and
     * rowCount 13, and the figures fill rows 4 to 12.
     */
    private byte[][][] buildMatchStats(int minRows) {
        // Each scorer takes three entries, so size / 3 is the number of scorers of that side,
        // capped at 10 rows.
        int scorerRows = Math.min(Math.max(homeStats.scorers.size(), awayStats.scorers.size()) / 3, 10);
        int rowCount = scorerRows + 11;
        byte[][][] rows = new byte[Math.max(rowCount, minRows)][3][];
        SquadStats[] stats = {homeStats, awayStats};
        TabInfo[] teams = {gameData.playerTeam, opponentTeam};
        // Columns follow home and away: when the player plays away, the opponent's names go in
        // column 1.
        if (gameData.playingAway != 0) {
            teams = new TabInfo[]{opponentTeam, gameData.playerTeam};
        }
        rows[0][0] = text(118);
        rows[1][0] = text(53);
        int row = scorerRows + 2;
        rows[row++][0] = text(54);
        rows[row++][0] = text(55);
        rows[row++][0] = text(52);
        rows[row++][0] = text(59);
        rows[row++][0] = text(56);
        rows[row++][0] = text(60);
        rows[row++][0] = text(57);
        rows[row++][0] = text(58);
        rows[row][0] = text(8);
        for (int side = 0; side <= 1; side++) {
            int col = side + 1;
            TabInfo team = teams[side];
            SquadStats s = stats[side];
            rows[0][col] = team.name;
            rows[1][col] = toBytes("" + s.goals);
            // scorers are stored as (player, minute, own goal) triples
            Vector scorers = s.scorers;
            int index = 0;
            int scorerRow = 2;
            while (index < scorers.size()) {
                int player = ((Integer) scorers.elementAt(index++)).intValue();
                int minute = ((Integer) scorers.elementAt(index++)).intValue();
                boolean ownGoal = ((Boolean) scorers.elementAt(index++)).booleanValue();
                TabInfo source = team;
                // An own goal is credited to a player of the other team, so that team's player
                // list gives the name.
                if (ownGoal) {
                    source = teams[side ^ 1];
                }
                rows[scorerRow++][col] = GameScreen.buildLabelBytes(source.players[player], minute, ownGoal);
            }
            // The figures begin right after the scorer rows, at the same row for both columns.
            int statRow = scorerRows + 2;
            rows[statRow++][col] = toBytes("" + s.possession + "%");
            rows[statRow++][col] = toBytes("" + s.shots);
            rows[statRow++][col] = toBytes("" + s.shotsOnTarget);
            rows[statRow++][col] = toBytes("" + s.corners);
            rows[statRow++][col] = toBytes("" + s.fouls);
            rows[statRow++][col] = toBytes("" + s.offsides);
            rows[statRow++][col] = toBytes("" + s.yellowCards);
            rows[statRow++][col] = toBytes("" + s.redCards);
            rows[statRow][col] = toBytes("" + s.saves);
        }
        return rows;
    }

    /**
     * Rebuilds the screen after it is shown again: loads fonts and, the first time only, the
     * shared data and caches. It reloads game files for states that show league or match data,
     * recreates the title bar and icons, and enters the current state again to rebuild its
     * widgets.
     */
    public final void resume() {
        try {
            super.resume();
            engine.repaintNeeded = false;
            engine.startFade();
            DataInputStream stream;
            readFontConfig(stream = new DataInputStream(openStream("cfonts.bin")));
            stream.close();
            textRenderer = mediumFont();
            // The small font, the game data and the caches are created once and kept across
            // pauses.
            if (!initialized) {
                smallFont = new Painter(new Image[]{fontImage(0, 1), fontImage(0, 0)}, '!', loadBytes("sfont.bin"), 11,
                        5.0F);
                gameData = new GameData();
                SpriteCache.init(64);
                Tab.init();
                Envelope.init(1);
                AssetCache.reload();
                MenuData.init();
                engine.screens[2].setSelection(0);
                initialized = true;
            }
            loadBackground("");
            redrawBackground(false);
            // The hub and the two result screens need the game files that pause unloaded.
            switch (state) {
                case 8:
                case 14:
                case 16:
                    loadGameFiles();
                    break;
                default:
                    break;
            }
            drawPlayerFlag();
            labelFont = new Painter(new Image[]{image(3), image(4)}, '!', loadBytes("lfont.bin"), 16, 8.0F);
            initColors();
            loadImages(5, 10);
            Loader.setStyle(smallFont.lineHeight(), smallFont.lineHeight(), textColor, shadowColor);
            setMenuFont(1);
            titleBar = new Listener(this, DisplayConfig.designWidth * 240 / 1000, DisplayConfig.designHeight * 40 / 1000,
                    DisplayConfig.designWidth * 700 / 1000, labelFont.lineHeight(), 20, 1,
                    new Object[]{labelFont, text(36)});
            BoardLayout.load(6, "micons.bin", 1.0F);
            BoardLayout.prepare();
            AssetCache.reload();
            // The current state is entered again because pause disposed of its widgets.
            enterState(state);
            engine.stopFade();
            if (DisplayConfig.soundManager != null) {
                DisplayConfig.soundManager.reset();
                DisplayConfig.soundManager.play(1, 0);
            }
            // The resumable flag is set once game data with players exists.
            if (gameData != null && gameData.playerCount > 0) {
                setResumable(true);
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves resume as an unchecked throw.
            throw rethrow(thrown);
        }
    }

    /**
     * Stops sound and frees everything the screen holds: widgets, tables, fonts, statistics, game
     * files, images 4 to 14 and buffers. resume must rebuild them before update runs again.
     */
    public final void pause() {
        if (DisplayConfig.soundManager != null) {
            DisplayConfig.soundManager.reset();
        }
        super.pause();
        eventQueue.removeAllElements();
        if (titleBar != null) {
            titleBar.dispose();
            titleBar = null;
        }
        releaseMenu();
        releaseTable();
        homeStats = null;
        awayStats = null;
        releaseLayout();
        // No redraw here, because the fonts and images it would need are being freed.
        clearWidgets(false);
        releaseOkBar();
        releaseBackBar();
        helpBox = null;
        dialogItems = null;
        titleText = null;
        textRenderer = null;
        labelFont = null;
        overlay = null;
        // Drops data entry 6 with the rest of the screen's assets.
        DataStore.entries[6] = null;
        unloadGameFiles();
        freeImages(4, 14);
        Loader.cache = null;
        System.gc();
        System.gc();
        releaseBuffers();
    }

    // a new session from the main menu: no match result is pending
    private void resetSession() {
        homeStats = null;
        awayStats = null;
        resultMode = 0;
    }

    /**
     * Draws the player's photo at the panel origin in the back buffer.
     */
    private void showPlayer(LabelSource player) {
        drawImageAtOrigin(player.photo);
    }

    // the font of the ItemMenus built from now on: 0 small, 1 medium
    private void setMenuFont(int font) {
        ItemMenu.defaultFont = font == 0 ? smallFont : textRenderer;
    }

    private void setResumable(boolean resumable) {
        this.resumable = resumable;
    }

    // the table text and its shadow, from the two palettes
    private void initColors() {
        textColor = palette[3];
        shadowColor = paletteAlt[0];
    }

    // a one pixel frame round the design area
    private static void drawFrame(Graphics g) {
        resetClip(g); // the score labels before it leave a glyph's clip, which hid the crests
        g.setColor(palette[2]);
        // Width and height minus one keep the one-pixel rectangle inside the design area.
        g.drawRect(0, 0, DisplayConfig.designWidth - 1, DisplayConfig.designHeight - 1);
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call, so the compiler accepts any throwable
        // here and the unchecked cast does no check at run time. The original throwable is thrown
        // unchanged.
        throw (T) thrown;
    }
}
