/*
 * Runs one match as a phase machine that update() drives once a frame: the intro, open play,
 * dead-ball restarts, the pause after a goal, half time, full time and the pause menu. In open
 * play a frame goes steer (the user's player), movePlayers (think, keeper and aiOwner for everyone
 * else), moveBall, then save, pickUp and outOfPlay, which call kick, gain, restart and goal to
 * change who has the ball. These steps share the fields owner, lastTouch, locked with restartKind,
 * and shotActive with shooter, and deadBall clears them together whenever possession changes.
 * startMatch only stores the settings, and resume does nothing until they are set, so it must come
 * first; pause tears down everything resume built. refresh draws the pitch, the sprite layers, the
 * weather, the HUD strip and any open dialog over the last state update produced.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The match (screens[3]): 22 players and a ball on a pitch seen from above, drawn in 2D on graphics.
 * ConfigScreen calls startMatch or startFriendly, then pushState; resume() builds the match, update() plays
 * a frame, refresh() draws it, and at full time or on quit the statistics go back to ConfigScreen
 * (homeStats, awayStats, resultMode 0 played / 1 quit) and popState() returns to the state it pushed.
 *
 * Control schemes (ConfigScreen.controlSetting, as the pre-match pages explain them):
 * 0 Simple: the user's player nearest the ball is picked for him; 1 Advanced: the picked player stays until
 * key 0 picks the one nearest the ball (or a team-mate gets the ball). In both: the arrows run, a tap of fire
 * passes (the way the player faces), holding fire shoots: the power gauge (startPulse) and the aim marker
 * (startEffect) run while fire is held and the shot leaves on release, or by itself after two seconds; fire
 * without the ball tackles the opponent on the ball. A soft key opens the pause menu. Left alone (no arrow, no
 * fire), the user's player plays as his team-mates do, but for a restart he takes.
 *
 * The clock runs 0 to 90 over the chosen minutes at 30 frames a second (a 3-minute match is 5400 frames of
 * play, plus the intro, half time and full time); it stops only for those and the pause menu.
 */
public final class Game extends BaseScreen {

    // The pitch on the world plane, centre 0,0, y down: half width, half length, goal half width, penalty
    // box half width and depth, crossbar height; SCALE turns formation places into world pixels.
    static final int PW = 150;
    static final int PL = 210;
    static final int GW = 18;
    static final int BOX_W = 70;
    static final int BOX_D = 60;
    /**
     * Compared with the ball's height: a ball that crosses the goal line at z of BAR or more has
     * gone over the bar, and shoot counts a shot as on target only if its peak is below BAR.
     */
    static final int BAR = 14;
    static final float SCALE = 2.0F;

    // Images: players (home, away), keepers (home, away), ball, its shadow, the cursor over the
    // user's player, and the banners of kick-off, goal, half time, full time.
    static final int IMG_PLAYER = 15;
    static final int IMG_KEEPER = 17;
    static final int IMG_BALL = 19;
    static final int IMG_SHADOW = 20;
    static final int IMG_CURSOR = 21;
    static final int IMG_KICKOFF = 22;
    static final int IMG_GOAL = 23;
    static final int IMG_HALF = 24;
    /**
     * These ids form one run, 15 to 25, which AssetCache.reload frees in a single call, so another
     * match image put outside that run would not be freed.
     */
    static final int IMG_FULL = 25;

    /**
     * The values of phase; update dispatches on them, and PAUSE keeps the phase it interrupted in
     * phaseBefore.
     */
    private static final int INTRO = 0;
    private static final int PLAY = 1;
    private static final int RESTART = 2;
    private static final int GOAL = 3;
    private static final int HALF = 4;
    private static final int FULL = 5;
    private static final int PAUSE = 6;

    /**
     * The values of restartKind. While locked is set they choose the rules of the kick that
     * follows: no shot charge on a throw-in, offside only after a free kick or a kick-off, a
     * lofted pass from a corner or a goal kick, and a computer-side shot only from a free kick.
     */
    private static final int THROW_IN = 0;
    private static final int CORNER = 1;
    private static final int GOAL_KICK = 2;
    private static final int FREE_KICK = 3;
    private static final int KICK_OFF = 4;

    // Dialog 7's y of the line-up preview (BaseScreen.createDialog sets it).
    static int dialogY;

    Tab[] tabs;
    EntityList entities;
    MenuData menuData;
    // 33: the friendly, no score HUD.
    int mode;
    /**
     * 0 to 90, derived from clock and totalFrames each frame of play.
     */
    int minute;
    GameGlobals match;
    GameScreen screen;

    /**
     * Null when no match is set up: resume then returns at once, and finish sets it back to null.
     */
    private int[] teamIds;
    private int[] controls;
    private int scheme;
    private int minutes;
    private int conditions;
    private int difficulty;

    /**
     * The first side with control 0, or null when neither side is the user's; steer then does
     * nothing and the difficulty adjustments are skipped.
     */
    private Tab userTab;
    private Sprite2 ball;
    private Sprite2 shadow;
    private Sprite2 cursor;
    /**
     * The ball's velocity in world pixels per frame, used only while owner is null.
     */
    private float ballVX;
    private float ballVY;
    private float friction;
    /**
     * Non-null while the ball is in the air; friction is not applied during a flight, and
     * EntityList.currentEffect points to the same curve.
     */
    private Envelope track;
    private int trackFrame;
    /**
     * The player at whose feet the ball sits, or null while it is loose; lastTouch survives kicks
     * and chooses the scorer, the corner or the throw-in side.
     */
    private Player2 owner;
    private Player2 lastTouch;
    private Player2 controlled;
    private Player2 passTarget;
    private Player2 shooter;
    private Player2 taker;
    /**
     * Set by takeRestart and cleared by deadBall, which runs on every kick or change of
     * possession; while it is set the holder stands still, and lockTimer counts the 150 frames
     * before the user's restart is taken for him.
     */
    private boolean locked;
    private int lockTimer;
    private int restartKind;
    /**
     * shotActive lasts from shoot until the ball stops, is saved, is blocked or goes dead;
     * shotRolled makes the keeper's save chance happen once per shot; shotOnTarget is fixed at the
     * moment of the kick.
     */
    private boolean shotActive;
    private boolean shotRolled;
    private boolean shotOnTarget;

    private Tab goalConceder;
    private int phase;
    private int phaseBefore;
    /**
     * Frames of the current phase: the intro counts up to 150, and the other timed phases count
     * down to 0.
     */
    private int timer;
    /**
     * Frames of play since kick-off, including restarts and goal pauses; totalFrames is minutes
     * times 1800, 30 frames for 60 seconds.
     */
    private int clock;
    private int totalFrames;
    private int half;
    /**
     * Frames each side held the ball in open play; computePossession turns them into percentages.
     */
    private int[] possession = new int[2];
    /**
     * Per side, the depth from offsideLine, refreshed at the start of each movePlayers so every
     * player reads the same line that frame.
     */
    private float[] onside = new float[2];
    private int hudTimer;
    private int highlightTimer;

    private boolean fireDown;
    // The user steers his player while he holds an arrow or fire; left alone, the player plays as his
    // team-mates do, but for a restart he takes (it waits for the user).
    private boolean steering;
    /**
     * charging is true while the power gauge and aim marker run; fireFrames counts the frames fire
     * has been held by the ball holder.
     */
    private boolean charging;
    private int fireFrames;

    private Dialog dialog;
    private int dialogId;
    private int menuIndex;
    /**
     * The formation in use when the picker opened, put back if the picker is left with a soft key.
     */
    private int formationBefore;

    /**
     * Only stores the settings; resume builds the match from them when the state is pushed.
     */
    public void startMatch(int home, int away, int homeControl, int awayControl, int scheme, int minutes,
            int conditions, int difficulty) {
        teamIds = new int[]{home, away};
        controls = new int[]{homeControl, awayControl};
        this.scheme = scheme;
        this.minutes = minutes;
        this.conditions = conditions;
        this.difficulty = difficulty;
        mode = 0;
    }

    // A practice match of three minutes against another club, with the control scheme set in Options.
    public void startFriendly(int club, int conditions, int difficulty) {
        // The offset 1 + random(n - 1) is 1 to n - 1, so the opponent is never the club itself:
        // with n = 20 and club 5 it is one of 6 to 19 or 0 to 4. The home side is the user's
        // (control 0) and the away side is the computer's.
        int n = gameData.teamCount;
        ConfigScreen config = (ConfigScreen) engine.screens[2];
        startMatch(club, (club + 1 + random(n - 1)) % n, 0, 1, config.controlSetting, 3, conditions, difficulty);
        mode = 33;
        config.matchTitle = text(40);
    }

    public void resume() {
        super.resume();
        if (teamIds == null) {
            return;
        }
        // A failure to load the font or the crest files is ignored and the match is built anyway.
        try {
            textRenderer = mediumFont();
            if (DataStore.entries[4] == null || DataStore.entries[5] == null) {
                loadGameFiles();
            }
        } catch (Exception e) {
        }
        // The sprite pool is made on the first match only and reused after that.
        if (Sprite2.spritePool == null) {
            SpriteCache.init(64);
        }
        viewX = 0;
        viewY = 0;
        viewW = DisplayConfig.designWidth;
        // The bottom 20 pixels are outside the view; refresh paints them black before the HUD is
        // drawn there.
        viewH = DisplayConfig.designHeight - 20;
        Tab.game = this;
        entities = initEntities();
        menuData = new MenuData();
        tabs = new Tab[2];
        userTab = null;
        for (int s = 0; s < 2; s++) {
            tabs[s] = new Tab(gameData.teams[teamIds[s]], s, controls[s]);
            // Only in a league are the team-info dialogs given the season's record; otherwise the
            // stats start empty.
            if (gameData.competition instanceof League) {
                // The team-info dialogs show the season so far.
                SquadStats row = ((League) gameData.competition).standings[teamIds[s]];
                SquadStats stats = tabs[s].stats;
                stats.wins = row.wins;
                stats.draws = row.draws;
                stats.losses = row.losses;
                stats.points = row.points;
                stats.goalsFor = row.goalsFor;
                stats.goalsAgainst = row.goalsAgainst;
            }
            if (controls[s] == 0 && userTab == null) {
                userTab = tabs[s];
            }
        }
        tabs[0].opponent = tabs[1];
        tabs[1].opponent = tabs[0];
        Entity layer = entities.getLayer(0);
        // Players take slots 0 to 21 by their match index and the ball slot 22; movePlayers and
        // pickUp cast slots 0 to 21 to Player2, so the ball must keep the last slot.
        GameGlobals.sprites = new Sprite2[23];
        // The conditions setting slows every player: setting 0 keeps full speed, 1 gives 95% and 2
        // gives 85%.
        float weather = conditions == 2 ? 0.85F : conditions == 1 ? 0.95F : 1F;
        for (int s = 0; s < 2; s++) {
            Tab tab = tabs[s];
            // Against the user the computer's players run faster as the difficulty rises.
            float level = userTab != null && tab != userTab ? 0.85F + difficulty * 0.07F : 1F;
            for (int i = 0; i < 11; i++) {
                Player2 p = new Player2(tab, i);
                // Example: speed rating 80 on conditions 0 gives (1.25 + 0.64) = 1.89 pixels a
                // frame; for the side against the user, difficulty 0 scales that by 0.85 and
                // difficulty 3 by 1.06.
                p.speed = (1.25F + p.info.speed * 0.008F) * weather * level;
                tab.entries[i] = p;
                layer.add(p);
                EntityPool.entities.addElement(p);
                GameGlobals.sprites[p.index] = p;
            }
            tab.setPlaces();
            tab.placeKickoff();
        }
        // The ball's speed is multiplied by this each frame on the ground, so with 0.975 it rolls
        // farther than with the default 0.96, and with 0.93 it stops sooner.
        friction = conditions == 1 ? 0.975F : conditions == 2 ? 0.93F : 0.96F;
        ball = Sprite2.obtain(IMG_BALL, Graphics.VCENTER | Graphics.HCENTER);
        layer.add(ball);
        GameGlobals.sprites[22] = ball;
        shadow = Sprite2.obtain(IMG_SHADOW, Graphics.VCENTER | Graphics.HCENTER);
        entities.getLayer(2).add(shadow);
        cursor = Sprite2.obtain(IMG_CURSOR, Graphics.BOTTOM | Graphics.HCENTER);
        entities.getLayer(1).add(cursor);
        match = new GameGlobals();
        match.roster = new AssetCache(tabs);
        screen = new GameScreen(this, match.roster.icons, match.roster.backgrounds);
        screen.refreshLabels();
        screen.textActive = true;
        screen.pendingText = text(79);
        // minutes * 1800 frames, at least one minute; half time comes at half of it.
        totalFrames = Math.max(1, minutes) * 1800;
        clock = 0;
        minute = 0;
        half = 0;
        possession = new int[2];
        lastTouch = controlled = shooter = taker = null;
        charging = fireDown = false;
        // Starts with nobody on the ball and the ball still, before kickoff places it.
        deadBall();
        hudTimer = highlightTimer = 0;
        // true snaps the camera to the centre spot instead of easing toward it.
        menuData.follow(0F, 0F, true);
        open(1);
        phase = INTRO;
        timer = 0;
        hud(0, 0);
        if (DisplayConfig.soundManager != null) {
            // Track 2 is the match music.
            DisplayConfig.soundManager.play(2, 0);
        }
    }

    /**
     * Undoes resume in reverse: the gauge, the sound, the pooled sprites, the layers and the
     * loaded files, then the image ranges the match used, so a later resume starts from nothing.
     */
    public void pause() {
        super.pause();
        if (screen == null) {
            return;
        }
        if (screen.effect != null) {
            screen.stopEffect();
        }
        if (DisplayConfig.soundManager != null) {
            DisplayConfig.soundManager.reset();
        }
        // The three pooled sprites go back to the pool before EntityList.reset drops the layers
        // that held them.
        ball.release();
        shadow.release();
        cursor.release();
        EntityList.reset();
        entities = null;
        screen = null;
        dialog = null;
        match = null;
        tabs = null;
        userTab = null;
        owner = lastTouch = controlled = passTarget = shooter = taker = null;
        Tab.game = null;
        textRenderer = null;
        unloadGameFiles();
        AssetCache.reload();
        freeImages(43, 46);
        freeImages(11, 12);
        System.gc();
    }

    public void handleElement(Component component, int value) {
    }

    // ---- the frame ----

    public void update() {
        if (screen == null) {
            return;
        }
        // Every sprite steps each frame, even while paused, before any phase logic.
        for (int i = entities.spriteCount - 1; i >= 0; i--) {
            entities.sprites[i].update();
        }
        // While the pause menu is open, neither the clock nor the players move.
        if (phase == PAUSE) {
            updateMenu();
            return;
        }
        if (phase == INTRO) {
            // The | makes both checks run, so fire and the soft keys are both consumed; after 150
            // frames, five seconds, the intro ends by itself and the home side kicks off with a
            // banner.
            if (consumeFire() | consumeSoft() || ++timer > 150) {
                dialog = null;
                kickoff(tabs[0], true);
            }
            return;
        }
        // The soft key cannot pause at full time; the intro already consumed it above.
        if (phase != FULL && consumeSoft()) {
            openPause();
            return;
        }
        // Example for a 3 minute match: totalFrames 5400, so clock 2700 gives minute 45 and half
        // time. The half flag makes half time happen once, and the else keeps full time from being
        // reached in the same frame.
        if (phase != HALF && phase != FULL) {
            clock++;
            minute = clock * 90 / totalFrames;
            if (half == 0 && clock >= totalFrames / 2) {
                halfTime();
            } else if (clock >= totalFrames) {
                fullTime();
            }
        }
        switch (phase) {
            case RESTART:
                if (--timer <= 0) {
                    takeRestart();
                }
                break;
            case GOAL:
                if (--timer <= 0) {
                    kickoff(goalConceder, false);
                }
                break;
            case HALF:
                // After half time both sides change ends, take their places again, and the away
                // side kicks off.
                if (--timer <= 0) {
                    for (int s = 0; s < 2; s++) {
                        tabs[s].up = !tabs[s].up;
                        tabs[s].setPlaces();
                    }
                    screen.pendingText = text(80);
                    kickoff(tabs[1], true);
                }
                break;
            case FULL:
                // finish pops the state, so nothing more of this frame may run.
                if (--timer <= 0) {
                    finish(0);
                    return;
                }
                break;
            default:
                break;
        }
        if (phase == PLAY) {
            steer();
        }
        // Players and the ball also move during restarts and after a goal, so players walk back
        // into place while the ball is dead.
        if (phase == PLAY || phase == RESTART || phase == GOAL) {
            movePlayers();
            moveBall();
            if (phase == PLAY) {
                // A loose ball first gives the keeper his chance at a shot, then lets the nearest
                // player collect it.
                if (owner == null) {
                    save();
                    pickUp();
                }
                outOfPlay();
            }
        }
        // The camera follows the ball in every phase, eased toward it.
        menuData.follow(ball.x, ball.y, false);
        cursor.visible = controlled != null && phase != HALF && phase != FULL;
        if (controlled != null) {
            cursor.x = controlled.x;
            cursor.y = controlled.y;
            cursor.z = 17F;
        }
        shadow.x = ball.x;
        shadow.y = ball.y;
        if (hudTimer > 0 && --hudTimer == 0) {
            hud(1, 0);
        }
        if (highlightTimer > 0 && --highlightTimer == 0) {
            match.highlightedPlayer = null;
        }
        // Possession counts only frames with a holder outside a locked restart; the percentages
        // are recomputed every frame so the HUD stays current.
        if (owner != null && !locked) {
            possession[owner.team.side]++;
        }
        computePossession();
        PlayerStore.step(conditions, viewX, viewY, viewW, viewH);
    }

    /**
     * Drawing order: pitch, layers 2 to 5 under the players, layer 0 sorted by depth, layer 1 with
     * the cursor, weather, the black strip and HUD, then the dialog and any list drawn over it.
     */
    public void refresh(boolean full) {
        if (screen == null) {
            return;
        }
        Graphics g = graphics;
        drawPitch(g);
        drawLayer(g, 2, false);
        drawLayer(g, 3, false);
        drawLayer(g, 4, false);
        drawLayer(g, 5, false);
        drawLayer(g, 0, true);
        drawLayer(g, 1, false);
        PlayerStore.draw(g, conditions);
        resetClip(g);
        g.setColor(0);
        g.fillRect(0, viewY + viewH, DisplayConfig.designWidth, DisplayConfig.designHeight - viewY - viewH);
        screen.draw();
        if (dialog != null) {
            resetClip(g);
            dialog.paint(g);
            if (dialogId == 0) {
                drawList(g, MenuData.items, menuIndex, dialog.x + dialog.width / 2, dialog.y + 40, 20);
            } else if (dialogId == 7) {
                int y = dialog.y + dialogY;
                drawList(g, formations, userTab.team.formation, dialog.x + 40, y - 72, 16);
                drawFormation(DisplayConfig.designWidth / 2 + 31, y, g, null);
            }
        }
    }

    // ---- phases ----

    private void kickoff(Tab tab, boolean banner) {
        // Both sides go to kick-off places; the taker is the kicking side's outfield player
        // nearest the centre spot, and takeRestart runs after 45 frames.
        tabs[0].placeKickoff();
        tabs[1].placeKickoff();
        restart(KICK_OFF, tab, 0F, 0F, EntityPool.nearest(tab, 0F, 0F, true, null));
        timer = 45;
        if (banner) {
            screen.setPage(IMG_KICKOFF, 6, 0);
            say(text(159), 5);
            hud(0, 60);
        }
    }

    /**
     * whistle sets phase HALF first, so update's switch counts the 120 frames down from this same
     * frame.
     */
    private void halfTime() {
        whistle(HALF);
        half = 1;
        screen.setPage(IMG_HALF, 6, 0);
        say(buildLabel(8, score()), 0);
    }

    private void fullTime() {
        whistle(FULL);
        screen.setPage(IMG_FULL, 6, 0);
        say(buildLabel(9, score()), 0);
    }

    /**
     * Stops a shot charge and kills the ball where it is, for half time and full time alike.
     */
    private void whistle(int newPhase) {
        stopCharge();
        phase = newPhase;
        timer = 120;
        deadBall();
        hud(0, 0);
    }

    /**
     * Possession is computed one last time so the stats handed to ConfigScreen are final; clearing
     * teamIds keeps resume from rebuilding this match.
     */
    private void finish(int result) {
        computePossession();
        ConfigScreen config = (ConfigScreen) engine.screens[2];
        config.homeStats = tabs[0].stats;
        config.awayStats = tabs[1].stats;
        config.resultMode = result;
        teamIds = null;
        popState();
    }

    /**
     * Rounded to the nearest percent: 300 frames against 200 gives (30000 + 250) / 500 = 60 and
     * 40; with no frames held it is 50 each.
     */
    private void computePossession() {
        int all = possession[0] + possession[1];
        int home = all == 0 ? 50 : (possession[0] * 100 + all / 2) / all;
        tabs[0].stats.possession = home;
        tabs[1].stats.possession = 100 - home;
    }

    // ---- the user's player ----

    private void steer() {
        if (userTab == null) {
            return;
        }
        // The user's outfield player holding the ball is always the one controlled; a keeper with
        // the ball is left to the AI.
        if (owner != null && owner.team == userTab && owner.slot != 0) {
            controlled = owner;
        } else if (controlled == null || !controlled.active) {
            controlled = EntityPool.nearest(userTab, ball.x, ball.y, true, null);
        } else if (scheme == 0) {
            // Simple: the player nearest the ball, changed only when another is clearly nearer.
            Player2 near = EntityPool.nearest(userTab, ball.x, ball.y, true, null);
            // A 12 pixel margin keeps control from flicking between two players at nearly the same
            // distance.
            if (near != controlled && distance(near, ball) + 12F < distance(controlled, ball)) {
                controlled = near;
            }
        } else if (DisplayConfig.key0Pressed) {
            DisplayConfig.key0Pressed = false;
            controlled = EntityPool.nearest(userTab, ball.x, ball.y, true, null);
        }
        Player2 c = controlled;
        if (c == null) {
            return;
        }
        // The gauge stops if the controlled player loses the ball while fire is held.
        if (charging && owner != c) {
            stopCharge();
        }
        int mx = (DisplayConfig.leftHeld ? -1 : 0) + (DisplayConfig.rightHeld ? 1 : 0);
        int my = (DisplayConfig.upPressed ? -1 : 0) + (DisplayConfig.downPressed ? 1 : 0);
        steering = mx != 0 || my != 0 || fireDown || DisplayConfig.fireAction;
        if (mx != 0 || my != 0) {
            // Diagonals are scaled by 0.7071 so the facing stays a unit vector; with no arrow the
            // last facing is kept.
            float n = mx != 0 && my != 0 ? 0.7071F : 1F;
            c.fx = mx * n;
            c.fy = my * n;
        }
        // A holder in a locked restart cannot move, a holder runs at 90% (1.89 becomes 1.70), and
        // everyone else at full speed.
        float sp = locked && c == owner ? 0F : c == owner ? c.speed * 0.9F : c.speed;
        c.vx = mx * sp * (my != 0 ? 0.7071F : 1F);
        c.vy = my * sp * (mx != 0 ? 0.7071F : 1F);

        boolean fire = DisplayConfig.fireAction;
        // Reacts to the press only, not to fire staying down; fireFrames restarts at 0.
        if (fire && !fireDown) {
            fireDown = true;
            fireFrames = 0;
            // The user may tackle from 16 pixels, but the AI only from 10.
            if (owner != c) {
                // Fire without the ball: a tackle on the opponent with the ball, if he is near.
                if (owner != null && owner.team != userTab && owner.slot != 0 && distance(c, owner) < 16F
                        && c.cooldown == 0) {
                    tackle(c, owner, true);
                }
                // Fire is consumed so the same press does not start a charge in the next frame.
                DisplayConfig.fireAction = false;
                fireDown = false;
                return;
            }
        }
        if (fireDown) {
            if (owner != c) {
                fireDown = false;
            } else if (fire) {
                fireFrames++;
                // Fewer than 8 held frames is a tap and passes on release; at 8 the charge starts,
                // except on a throw-in, where a hold still ends in a pass; at 60 frames, two
                // seconds, the shot leaves by itself.
                if (fireFrames == 8 && !(locked && restartKind == THROW_IN)) {
                    startCharge(c);
                }
                if (charging && fireFrames >= 60) {
                    releaseShot(c);
                    DisplayConfig.fireAction = false;
                    fireDown = false;
                }
            } else {
                if (charging) {
                    releaseShot(c);
                } else if (!pass(c, c.fx, c.fy, true)) {
                    clear(c);
                }
                fireDown = false;
            }
        } else if (locked && owner == c && --lockTimer <= 0) {
            // A restart the user leaves alone is taken for him after five seconds.
            if (!pass(c, c.fx, c.fy, true)) {
                clear(c);
            }
        }
    }

    private void startCharge(Player2 c) {
        charging = true;
        screen.startPulse(100F, 4F);
        int skill = c.info.shooting;
        // Level 3 with conditions 2, otherwise 2 from shooting 75, 1 from 55 and 0 below; the
        // marker sweeps across the goal the player attacks, at -PL when his side plays up.
        screen.startEffect(conditions == 2 ? 3 : skill >= 75 ? 2 : skill >= 55 ? 1 : 0, 0F, c.team.up ? -PL : PL);
        hud(2, 0);
    }

    private void releaseShot(Player2 c) {
        // The power and aim are read before stopCharge stops the gauge and the marker.
        int power = (int) screen.pulsePos;
        float aim = screen.effect != null ? screen.effect.value : 0F;
        stopCharge();
        shoot(c, power, aim);
    }

    private void stopCharge() {
        if (charging) {
            charging = false;
            screen.stopPulse();
            if (screen.effect != null) {
                screen.stopEffect();
            }
            // Leaving the charge puts the HUD back on the score panel.
            hud(1, 0);
        }
    }

    // ---- the players ----

    private void movePlayers() {
        // The chasers and offside lines are computed once before anyone moves, so all 22 players
        // decide on the same snapshot.
        Player2 chase0 = chaser(tabs[0]);
        Player2 chase1 = chaser(tabs[1]);
        onside[0] = offsideLine(tabs[0]);
        onside[1] = offsideLine(tabs[1]);
        for (int i = 0; i < 22; i++) {
            Player2 p = (Player2) GameGlobals.sprites[i];
            if (!p.active) {
                continue;
            }
            if (p.cooldown > 0) {
                p.cooldown--;
            }
            // At a kick-off everyone but the taker stands still.
            if (phase == RESTART && restartKind == KICK_OFF && p != taker) {
                p.vx = p.vy = 0F;
            } else if (!(p == controlled && phase == PLAY && (steering || p == owner && locked))) {
                think(p, p.team.side == 0 ? chase0 : chase1);
            }
            // Players stay 6 pixels inside the lines; only the ball can leave the pitch.
            p.x = Math.max(-PW + 6, Math.min(PW - 6, p.x + p.vx));
            p.y = Math.max(-PL + 6, Math.min(PL - 6, p.y + p.vy));
            // Facing follows movement, so a standing player keeps the direction he last ran in.
            if (p.vx != 0F || p.vy != 0F) {
                float n = length(p.vx, p.vy);
                p.fx = p.vx / n;
                p.fy = p.vy / n;
            }
        }
    }

    // The player that runs for a ball his side does not have and no keeper holds: the nearest one but the one
    // the user steers.
    private Player2 chaser(Tab tab) {
        // No chaser while the chasing side has the ball or a keeper holds it, or outside open
        // play; the steered player is skipped so the AI sends another man.
        if (phase != PLAY || (owner != null && (owner.team == tab || owner.slot == 0))) {
            return null;
        }
        return EntityPool.nearest(tab, ball.x, ball.y, true, tab == userTab && steering ? controlled : null);
    }

    private void think(Player2 p, Player2 chaser) {
        Tab tab = p.team;
        if (p == owner) {
            if (locked) {
                p.vx = p.vy = 0F;
            }
            aiOwner(p);
            return;
        }
        // At a restart the taker walks to the ball until takeRestart places him.
        if (p == taker && phase == RESTART) {
            moveTo(p, ball.x, ball.y, p.speed);
            return;
        }
        if (p.slot == 0) {
            keeper(p);
            return;
        }
        float tx;
        float ty;
        // The chaser and the pass receiver run to where the ball will be in five frames.
        if (p == chaser || p == passTarget) {
            tx = ball.x + ballVX * 5F;
            ty = ball.y + ballVY * 5F;
        } else {
            // The formation place, moved toward the ball; forward when the side has the ball.
            boolean attacking = owner != null && owner.team == tab;
            float dir = tab.up ? -1F : 1F;
            // Example: home place x 60 with the ball on x 0 gives a target of 48.
            tx = p.homeX * 0.8F + ball.x * 0.3F;
            ty = p.homeY * 0.7F + ball.y * 0.45F + dir * (attacking ? 35F : -5F);
            // Forwards wait on the offside line; each one now and then (a quarter of the time) mistimes his
            // run and stands a step beyond it.
            ty = Math.min(ty * dir, onside[tab.side] + ((clock / 60 + p.slot) % 4 == 0 ? 5F : -4F)) * dir;
            // Opponents at a restart keep 32 pixels from the ball: a target 16 pixels away is
            // pushed out by k = 2, and one on the ball is moved 32 pixels down the y axis.
            if (phase == RESTART && taker != null && taker.team != tab) {
                float d = length(tx - ball.x, ty - ball.y);
                if (d < 32F) {
                    float k = 32F / Math.max(d, 1F);
                    tx = ball.x + (tx - ball.x) * k;
                    ty = ball.y + (ty - ball.y) * k + (d < 1F ? 32F : 0F);
                }
            }
        }
        moveTo(p, tx, ty, p.speed);
        // Every player but the one the user steers tackles the man on the ball near him.
        if (phase == PLAY && owner != null && owner.team != tab && owner.slot != 0 && !locked && p.cooldown == 0
                && distance(p, owner) < 10F) {
            tackle(p, owner, false);
        }
    }

    /**
     * The keeper stands 10 pixels off his own goal line, at 0.35 of the ball's x, within 15 pixels
     * of the centre.
     */
    private void keeper(Player2 k) {
        Tab tab = k.team;
        float goalY = tab.up ? PL : -PL;
        float side = tab.up ? 1F : -1F;
        float tx = Math.max(-GW + 3, Math.min(GW - 3, ball.x * 0.35F));
        float ty = goalY - side * 10F;
        float sp = k.speed;
        // Against a shot he runs 30% faster to the x where the ball will cross his line, found
        // from the frames t it needs; a shot moving away (t not positive) is not followed.
        if (shotActive && shooter.team != tab && ballVY != 0F) {
            // Toward the point where the shot crosses his line.
            float t = (ty - ball.y) / ballVY;
            if (t > 0F) {
                tx = Math.max(-GW - 6, Math.min(GW + 6, ball.x + ballVX * t));
                sp *= 1.3F;
            }
        } else if (owner == null && inBox(tab, ball.x, ball.y) && distance(k, ball) < 70F && phase == PLAY) {
            tx = ball.x;
            ty = ball.y;
        }
        moveTo(k, tx, ty, sp);
    }

    private void aiOwner(Player2 p) {
        Tab tab = p.team;
        float dir = tab.up ? -1F : 1F;
        float goalY = dir * PL;
        // A keeper holds the ball for the 40 frames gain gave him, then passes forward or clears.
        if (p.slot == 0) {
            // The keeper holds the ball a moment, then plays it out.
            p.vx = p.vy = 0F;
            if (--p.hold <= 0 && !pass(p, 0F, dir, false)) {
                clear(p);
            }
            return;
        }
        // A decision is taken only when wait reaches 0; in between the holder dribbles, or stands
        // in a locked restart.
        if (p.wait > 0) {
            p.wait--;
            if (!locked) {
                dribble(p, goalY);
            }
            return;
        }
        // The side against the user decides faster: with difficulty 3 every 3 frames instead of 9.
        p.wait = userTab != null && tab != userTab ? 9 - difficulty * 2 : 9;
        float toGoal = length(p.x, p.y - goalY);
        int skill = p.info.shooting;
        // Example: shooting 80 shoots only within 90 pixels of the goal, with a 10% chance per
        // decision, or 30% within 60. Power 45 to 84 keeps the peak at most 3 + 14 * 0.75 = 13.5,
        // under the bar, and the aim is -30 to 30.
        if (!(locked && restartKind != FREE_KICK) && toGoal < 50 + skill / 2
                && random(100) < 4 + skill / 12 + (toGoal < 60F ? 20 : 0)) {
            shoot(p, 45 + random(40), random(2 * GW + 25) - (GW + 12));
            return;
        }
        // A holder closed down within 24 pixels passes more often, the better he passes; a locked
        // restart always tries to pass.
        Player2 near = EntityPool.nearest(tab.opponent, p.x, p.y, false, null);
        float nearDist = near == null ? 999F : distance(p, near);
        if (locked || (nearDist < 24F && random(100) < 40 + p.info.passing / 3) || random(100) < 5) {
            if (pass(p, 0F, dir, false)) {
                return;
            }
            // In a locked restart with nobody to pass to, the ball is cleared, so a restart always
            // ends in a kick.
            if (locked) {
                clear(p);
                return;
            }
        }
        dribble(p, goalY);
    }

    /**
     * Runs at 85% speed toward the goal line, drifting toward the middle, and steps 40 pixels
     * aside from an opponent within 26; he keeps 15 pixels inside the touchlines.
     */
    private void dribble(Player2 p, float goalY) {
        float tx = p.x * 0.9F;
        Player2 near = EntityPool.nearest(p.team.opponent, p.x, p.y, false, null);
        if (near != null && distance(p, near) < 26F) {
            tx += p.x < near.x ? -40F : 40F;
        }
        moveTo(p, Math.max(-PW + 15, Math.min(PW - 15, tx)), goalY, p.speed * 0.85F);
    }

    /**
     * Stops within 1.5 pixels and slows on the way in: 4 pixels off, the speed is at most 1.2.
     */
    private static void moveTo(Player2 p, float tx, float ty, float sp) {
        float dx = tx - p.x;
        float dy = ty - p.y;
        float d = length(dx, dy);
        if (d < 1.5F) {
            p.vx = p.vy = 0F;
            return;
        }
        float v = Math.min(sp, d * 0.25F + 0.2F);
        p.vx = dx / d * v;
        p.vy = dy / d * v;
    }

    // ---- the ball ----

    private void moveBall() {
        // A held ball sits 5 pixels ahead of the holder's feet and 1 pixel lower, so it sorts just
        // over him.
        if (owner != null) {
            ball.x = owner.x + owner.fx * 5F;
            ball.y = owner.y + owner.fy * 5F + 1F;
            ball.z = 0F;
            return;
        }
        ball.x += ballVX;
        ball.y += ballVY;
        if (track != null) {
            // trackFrame is advanced before the height is read, so the first frame of a flight is
            // frame 1.
            ball.z = track.value(++trackFrame);
            if (track.done(trackFrame)) {
                track = null;
                EntityList.currentEffect = null;
                ball.z = 0F;
            }
        } else {
            ballVX *= friction;
            ballVY *= friction;
            // Below 0.08 of total speed the ball stops, and a shot that has rolled to a stop ends.
            if (Math.abs(ballVX) + Math.abs(ballVY) < 0.08F) {
                ballVX = ballVY = 0F;
                shotActive = false;
            }
        }
    }

    // No one has the ball and it lies still.
    private void deadBall() {
        // Clears locked and shotActive too, so every kick, save or change of possession ends a
        // restart and a shot.
        owner = passTarget = null;
        shotActive = locked = false;
        track = null;
        EntityList.currentEffect = null;
        ballVX = ballVY = 0F;
        ball.z = 0F;
    }

    /**
     * The previous holder cannot take the ball back for 15 frames; the new one waits 6 frames
     * before his first decision.
     */
    private void gain(Player2 p) {
        if (owner != null && owner != p) {
            owner.cooldown = 15;
        }
        deadBall();
        owner = p;
        lastTouch = p;
        p.wait = 6;
        if (p.slot == 0) {
            // A keeper holds the ball 40 frames; a user's outfield player who gains it becomes the
            // controlled one.
            p.hold = 40;
        } else if (p.team == userTab) {
            controlled = p;
        }
    }

    // Sends the ball toward (tx, ty); peak > 0 lofts it (pixels at the top) for `flight` frames (0: until it
    // reaches the target).
    private void kick(Player2 p, float tx, float ty, float speed, float peak, float flight) {
        // The distance is at least 1 so a target on the ball still gives a direction.
        float dx = tx - ball.x;
        float dy = ty - ball.y;
        float d = Math.max(length(dx, dy), 1F);
        deadBall();
        ballVX = dx / d * speed;
        ballVY = dy / d * speed;
        if (peak > 0F) {
            track = createTrack();
            // Without a given flight the ball lands at the target: 100 pixels at speed 5 is 20
            // frames. The peak goes in 1/4096 pixel as Envelope expects it.
            track.setPoint(flight > 0F ? flight : d / speed, peak * 4096F);
            trackFrame = 0;
            EntityList.currentEffect = track;
        }
        lastTouch = p;
        // The kicker cannot take his own kick back for 12 frames.
        p.cooldown = 12;
    }

    // A pass to the best-placed team-mate (for the user: the way (dx, dy) he faces); false if there is none.
    private boolean pass(Player2 p, float dx, float dy, boolean byUser) {
        Tab tab = p.team;
        float dir = tab.up ? -1F : 1F;
        Player2 best = null;
        float bestScore = -1e9F;
        // From slot 1, so a keeper is never passed to; receivers closer than 18 or farther than
        // 230 pixels are left out.
        for (int i = 1; i < 11; i++) {
            Player2 q = tab.entries[i];
            if (q == p || !q.active) {
                continue;
            }
            float ex = q.x - p.x;
            float ey = q.y - p.y;
            float d = length(ex, ey);
            if (d < 18F || d > 230F) {
                continue;
            }
            // Half a point per pixel forward and minus 0.2 per pixel of distance; a receiver
            // marked within 16 loses 40, and the user's facing adds up to 90. Example: a man 60
            // pixels straight ahead the user faces scores 30 - 12 + 90 = 108.
            float score = ey * dir * 0.5F - d * 0.2F;
            Player2 marker = EntityPool.nearest(tab.opponent, q.x, q.y, false, null);
            if (marker != null && distance(q, marker) < 16F) {
                score -= 40F;
            }
            if (byUser) {
                score += (ex * dx + ey * dy) / d * 90F;
            }
            if (score > bestScore) {
                bestScore = score;
                best = q;
            }
        }
        if (best == null) {
            return false;
        }
        // No offside from a throw-in, a corner or a goal kick.
        boolean offside = !(locked && restartKind != FREE_KICK && restartKind != KICK_OFF) && isOffside(best);
        // The pass leads the receiver by eight frames of his run.
        float tx = best.x + best.vx * 8F;
        float ty = best.y + best.vy * 8F;
        float d = length(tx - ball.x, ty - ball.y);
        // Less skilled passers and wet or snowy grass miss by more.
        float error = (100 - p.info.passing) * 0.0025F + (conditions != 0 ? 0.04F : 0F);
        if (userTab != null && tab != userTab) {
            error = Math.max(0.01F, error - difficulty * 0.01F);
        }
        tx += signed(d * error);
        ty += signed(d * error);
        boolean lofted = d > 110F || (locked && (restartKind == CORNER || restartKind == GOAL_KICK));
        // The speed is 2.6 + d / 40 within 3 to 6.2 (5.1 for 100 pixels); a lofted pass peaks at
        // 10 + d / 12 pixels.
        kick(p, tx, ty, Math.max(3F, Math.min(6.2F, 2.6F + d / 40F)), lofted ? 10F + d / 12F : 0F, 0F);
        passTarget = best;
        // restart calls deadBall, so an offside pass is stopped and the free kick is taken where
        // the receiver stood.
        if (offside) {
            offside(best);
        }
        return true;
    }

    // A long ball forward when nobody is free.
    private void clear(Player2 p) {
        // 120 pixels forward and up to 40 to either side, lofted 12 pixels high.
        float dir = p.team.up ? -1F : 1F;
        kick(p, p.x + signed(40F), p.y + dir * 120F, 5.5F, 12F, 0F);
    }

    private void shoot(Player2 p, int power, float aim) {
        Tab tab = p.team;
        float goalY = tab.up ? -PL : PL;
        float d = length(p.x - aim, p.y - goalY);
        // Example: shooting 70 on dry grass from 80 pixels gives 3.75 + 2 = 5.75 pixels of random
        // error at the goal line.
        float error = (100 - p.info.shooting) / 8F + (conditions != 0 ? 3F : 0F) + d / 40F;
        float tx = aim + signed(error);
        // Speed 5 to 10 for power 0 to 100; the flight lasts twice the frames to the goal line, so
        // the curve's top falls there.
        float speed = 5F + power * 0.05F;
        // The ball is at its highest on the goal line: above the bar from power 85.
        float peak = 3F + Math.max(0, power - 70) * 0.75F;
        kick(p, tx, goalY, speed, peak, 2F * length(tx - ball.x, goalY - ball.y) / speed);
        shotActive = true;
        shotRolled = false;
        shooter = p;
        tab.stats.shots++;
        // Decided at the kick from the aimed x and the peak; saves and blocks read it later.
        shotOnTarget = Math.abs(tx) < GW && peak < BAR;
        if (shotOnTarget) {
            tab.stats.shotsOnTarget++;
        }
        say(buildLabel(10, p.info.name), 20);
    }

    private void tackle(Player2 tackler, Player2 holder, boolean byUser) {
        tackler.cooldown = 25;
        // Example: tackling 70 against speed 80 gives 30 + 35 - 20 = 45%, kept within 10 to 85. A
        // failed tackle is a foul 20% of the time, or 30% when conditions is not 0.
        int chance = 30 + tackler.info.tackling / 2 - holder.info.speed / 4;
        // The AI tackles the user's holder 6% better per difficulty, and the user tackles a
        // computer holder 4% worse per difficulty.
        if (!byUser && holder.team == userTab) {
            chance += difficulty * 6;
        } else if (byUser && holder.team.control == 1) {
            chance -= difficulty * 4;
        }
        if (random(100) < Math.max(10, Math.min(85, chance))) {
            gain(tackler);
        } else if (random(100) < 20 + (conditions != 0 ? 10 : 0)) {
            foul(tackler, holder);
        }
    }

    // The keeper's chance at a shot on target that comes within his reach.
    private void save() {
        // The keeper is in reach when the ball is within 9 pixels of him on y, under 16 pixels
        // high and within 9 + keeping / 10 on x.
        if (!shotActive || shotRolled) {
            return;
        }
        Tab tab = shooter.team.opponent;
        Player2 k = tab.entries[0];
        if (!k.active || Math.abs(ball.y - k.y) > 9F || ball.z > 16F
                || Math.abs(ball.x - k.x) > 9 + k.info.keeping / 10) {
            return;
        }
        // Marked even for a shot off target, so a keeper gets one try per shot.
        shotRolled = true;
        if (!shotOnTarget) {
            return;
        }
        // Example: keeping 80 against a ball at speed 8 gives 60 + 40 - 18 = 82%, kept within 10
        // to 90.
        int chance = 60 + k.info.keeping / 2 - (int) ((length(ballVX, ballVY) - 5F) * 6F);
        if (tab.control == 1 && shooter.team == userTab) {
            chance += difficulty * 6;
        } else if (tab == userTab) {
            chance -= difficulty * 4;
        }
        if (random(100) >= Math.max(10, Math.min(90, chance))) {
            return;
        }
        tab.stats.saves++;
        say(buildLabel(11, k.info.name), 20);
        // 65% of saves are held; the rest go off at 4.5 pixels a frame to the side away from the
        // keeper, still moving 1.2 toward the line.
        if (random(100) < 65) {
            gain(k);
        } else {
            // Tipped wide: most go out for a corner, a few into his own net.
            ballVX = (ball.x >= k.x ? 1F : -1F) * 4.5F;
            ballVY = (ballVY > 0F ? 1F : -1F) * 1.2F;
            track = null;
            ball.z = 0F;
            lastTouch = k;
            shotActive = false;
            k.cooldown = 20;
        }
    }

    /**
     * The nearest player within 7 pixels of a ball under 7 high takes it; a keeper in his own box
     * reaches 10 pixels and 16 high.
     */
    private void pickUp() {
        float speed = length(ballVX, ballVY);
        Player2 best = null;
        float bestDist = 99F;
        for (int i = 0; i < 22; i++) {
            Player2 p = (Player2) GameGlobals.sprites[i];
            if (!p.active || p.cooldown > 0) {
                continue;
            }
            boolean keeper = p.slot == 0 && inBox(p.team, ball.x, ball.y);
            float d = distance(p, ball);
            if (d > (keeper ? 10F : 7F) || ball.z > (keeper ? 16F : 7F)) {
                continue;
            }
            // During a shot only the defending outfield players act: each in reach gets a 15 frame
            // cooldown, so he tries once, and blocks 30% of the time.
            if (shotActive) {
                if (p.team == shooter.team || p.slot == 0) {
                    continue;
                }
                // A defender in the way may block the shot.
                p.cooldown = 15;
                if (random(100) < 30) {
                    ballVX = signed(3F);
                    ballVY = -ballVY * 0.4F;
                    track = null;
                    ball.z = 0F;
                    lastTouch = p;
                    shotActive = false;
                    say(buildLabel(12, p.info.name), 20);
                }
                continue;
            }
            // A ball faster than 6.5 only a keeper in his box can stop.
            if (speed > 6.5F && !keeper) {
                continue;
            }
            if (d < bestDist) {
                bestDist = d;
                best = p;
            }
        }
        if (best != null) {
            gain(best);
        }
    }

    // ---- the laws ----

    private void outOfPlay() {
        // tabs[0].up == top means tabs[0] attacks the end the ball went out at, so tabs[1] defends
        // it, and the other way round.
        if (Math.abs(ball.y) > PL) {
            // The side that defends this end: the one not attacking toward it.
            boolean top = ball.y < 0F;
            Tab defending = tabs[0].up == top ? tabs[1] : tabs[0];
            Tab attacking = defending.opponent;
            // Between the posts and under the bar after any touch is a goal, whichever side
            // touched it last.
            if (Math.abs(ball.x) < GW && ball.z < BAR && lastTouch != null) {
                goal(attacking, defending);
                return;
            }
            if (shotActive) {
                say(text(ball.z >= BAR ? 81 : 82), 20);
            }
            float sx = ball.x < 0F ? -1F : 1F;
            float sy = top ? -1F : 1F;
            // Out off a defender is a corner from 3 pixels inside the corner; otherwise the keeper
            // takes a goal kick 30 pixels off centre and 20 pixels out.
            if (lastTouch != null && lastTouch.team == defending) {
                attacking.stats.corners++;
                say(buildLabel(13, attacking.team.shortName), 20);
                restart(CORNER, attacking, sx * (PW - 3), sy * (PL - 3),
                        EntityPool.nearest(attacking, sx * PW, sy * PL, true, null));
            } else {
                restart(GOAL_KICK, defending, sx * 30F, sy * (PL - 20), defending.entries[0]);
            }
        } else if (Math.abs(ball.x) > PW) {
            // The throw-in goes to the opponents of the last player to touch the ball, or to
            // tabs[0] if nobody has touched it, 1 pixel inside the line where it went out.
            Tab tab = lastTouch == null ? tabs[0] : lastTouch.team.opponent;
            float x = (ball.x < 0F ? -1F : 1F) * (PW - 1);
            restart(THROW_IN, tab, x, ball.y, EntityPool.nearest(tab, x, ball.y, true, null));
        }
    }

    private void goal(Tab attacking, Tab defending) {
        Player2 scorer = lastTouch;
        boolean ownGoal = scorer.team == defending;
        // Three entries per goal, read in threes: the scorer's slot, the minute and whether it was
        // an own goal; an own goal is one the defending side touched last.
        attacking.stats.scorers.addElement(new Integer(scorer.slot));
        attacking.stats.scorers.addElement(new Integer(minute));
        attacking.stats.scorers.addElement(new Boolean(ownGoal));
        screen.appendRecord(scorer, ownGoal);
        screen.setPage(IMG_GOAL, 8, 2);
        say(buildLabel(ownGoal ? 14 : 15, GameScreen.buildLabelBytes(scorer.info, minute, false)), 0);
        match.highlightedPlayer = scorer;
        highlightTimer = 90;
        hud(1, 0);
        stopCharge();
        phase = GOAL;
        timer = 90;
        goalConceder = defending;
        deadBall();
    }

    private void restart(int kind, Tab tab, float x, float y, Player2 who) {
        stopCharge();
        phase = RESTART;
        // takeRestart runs after 40 frames; until then the taker walks to the ball.
        timer = 40;
        restartKind = kind;
        deadBall();
        ball.x = x;
        ball.y = y;
        taker = who;
        // The user takes control of his side's taker unless he is the keeper.
        if (tab == userTab && who.slot != 0) {
            controlled = who;
        }
    }

    private void takeRestart() {
        Player2 p = taker;
        float dir = p.team.up ? -1F : 1F;
        // Facing the opponent's goal; the ball in front of him.
        float fx = -ball.x;
        float fy = dir * PL - ball.y;
        float n = Math.max(length(fx, fy), 1F);
        p.fx = fx / n;
        p.fy = fy / n;
        p.x = ball.x - p.fx * 5F;
        p.y = ball.y - p.fy * 5F;
        p.vx = p.vy = 0F;
        gain(p);
        locked = true;
        // 150 frames before a user's restart is taken for him, and 12 before the AI's first
        // decision.
        lockTimer = 150;
        p.wait = 12;
        phase = PLAY;
    }

    private void offside(Player2 q) {
        Tab tab = q.team;
        tab.stats.offsides++;
        say(buildLabel(16, q.info.name), 10);
        restart(FREE_KICK, tab.opponent, q.x, q.y, EntityPool.nearest(tab.opponent, q.x, q.y, true, null));
    }

    // Beyond the ball and the second-last opponent, in the opponent's half, when the ball is played.
    private boolean isOffside(Player2 q) {
        // A 2 pixel margin past the line is allowed.
        return q.y * (q.team.up ? -1F : 1F) > offsideLine(q.team) + 2F;
    }

    // How far toward the opponent's goal (in its attacking direction) tab's players are onside: the
    // second-last opponent, the ball or the halfway line, whichever is furthest.
    private float offsideLine(Tab tab) {
        // Keeps the two deepest depths among the opponents still on the pitch. Example: depths
        // 200, 120 and 90 with the ball at 50 give 120; taking the maximum with 0 means a player
        // in his own half is never offside.
        float dir = tab.up ? -1F : 1F;
        float first = -1e9F;
        float second = -1e9F;
        Tab other = tab.opponent;
        for (int i = 0; i < 11; i++) {
            Player2 defender = other.entries[i];
            if (!defender.active) {
                continue;
            }
            float depth = defender.y * dir;
            if (depth > first) {
                second = first;
                first = depth;
            } else if (depth > second) {
                second = depth;
            }
        }
        return Math.max(Math.max(second, ball.y * dir), 0F);
    }

    private void foul(Player2 offender, Player2 victim) {
        Tab tab = offender.team;
        tab.stats.fouls++;
        say(buildLabel(17, offender.info.name), 10);
        int roll = random(100);
        int yellow = 22 + (conditions != 0 ? 5 : 0);
        // 3% of fouls are straight reds. Below 22, or 27 when conditions is not 0, a player
        // already booked gets his second yellow, counted as yellow and red: roll 10 with one
        // yellow sends him off; a first yellow only books him.
        if (roll < 3 || (roll < yellow && offender.record.yellows > 0)) {
            if (roll >= 3) {
                offender.record.yellows++;
                tab.stats.yellowCards++;
            }
            tab.stats.redCards++;
            sendOff(offender);
        } else if (roll < yellow) {
            offender.record.yellows++;
            tab.stats.yellowCards++;
            screen.updateTopLabel(offender);
            say(buildLabel(18, offender.info.name), 5);
            hud(4, 90);
            match.highlightedPlayer = offender;
            highlightTimer = 60;
        }
        float x = victim.x;
        float y = victim.y;
        // A foul in the offender's own box moves the kick to the spot 40 pixels from the goal
        // line, the spot drawPitch marks.
        if (inBox(tab, x, y)) {
            // A foul in the own box: the kick is taken from the penalty spot.
            x = 0F;
            y = tab.up ? PL - 40 : -PL + 40;
            say(text(83), 5);
        }
        restart(FREE_KICK, victim.team, x, y, victim);
    }

    /**
     * The player stays in GameGlobals.sprites but is inactive, so every loop over the players
     * skips him and he is no longer drawn.
     */
    private void sendOff(Player2 p) {
        p.active = false;
        p.visible = false;
        entities.getLayer(0).remove(p);
        if (controlled == p) {
            controlled = null;
        }
        screen.updateBottomLabel(p);
        say(buildLabel(19, p.info.name), 5);
        hud(5, 90);
    }

    // The own penalty box of tab.
    private static boolean inBox(Tab tab, float x, float y) {
        float goalY = tab.up ? PL : -PL;
        return Math.abs(x) < BOX_W && Math.abs(y - goalY) < BOX_D;
    }

    // ---- HUD ----

    // Shows HUD panel i (GameScreen.selectTab); after `frames` frames it goes back to the score panel 1.
    private void hud(int i, int frames) {
        // The friendly (mode 33) has no HUD changes; frames 0 keeps the panel until another call.
        if (mode != 33 && screen != null) {
            screen.selectTab(i);
            hudTimer = frames;
        }
    }

    // A ticker text: priority 20 and up waits its turn (enqueueText), lower ones replace what runs (0 blinks,
    // 5 holds, 10 scrolls in).
    private void say(byte[] text, int priority) {
        if (priority >= 20) {
            screen.enqueueText(text);
        } else {
            // Priority 0 gets mode 5, priority 5 mode 0, and 10 mode 2, with the priority passed
            // along.
            screen.queueText(text, priority == 0 ? 5 : priority == 5 ? 0 : 2, priority);
        }
    }

    private byte[] score() {
        return toBytes("" + tabs[0].stats.goals + "-" + tabs[1].stats.goals);
    }

    // ---- pause menu and dialogs ----

    private void openPause() {
        // Any charge is dropped and the interrupted phase is kept to return to.
        stopCharge();
        fireDown = false;
        phaseBefore = phase;
        phase = PAUSE;
        menuIndex = 0;
        open(0);
    }

    /**
     * Every dialog but 7 is centred on the view; 7 keeps the place createDialog gives it.
     */
    private void open(int id) {
        Dialog d = createDialog(id);
        if (id != 7) {
            d.x = viewX + (viewW - d.width) / 2;
            d.y = viewY + (viewH - d.height) / 2;
        }
        dialog = d;
        dialogId = id;
    }

    private void updateMenu() {
        boolean fire = consumeFire();
        boolean back = consumeSoft();
        boolean up = DisplayConfig.upPressed;
        boolean down = DisplayConfig.downPressed;
        boolean side = DisplayConfig.leftHeld || DisplayConfig.rightHeld;
        // The arrow flags are cleared after reading, so a held arrow moves the menu once.
        DisplayConfig.upPressed = DisplayConfig.downPressed = false;
        DisplayConfig.leftHeld = DisplayConfig.rightHeld = false;
        int count = MenuData.items.length;
        switch (dialogId) {
            case 0:
                if (up) {
                    menuIndex = (menuIndex + count - 1) % count;
                }
                if (down) {
                    menuIndex = (menuIndex + 1) % count;
                }
                // Item 4 resumes; items 0 to 3 open the line-ups, team info, dialog 6 and the
                // formation picker, showing the user's side first, and any other item quits with
                // result 1.
                if (back || (fire && menuIndex == 4)) {
                    dialog = null;
                    phase = phaseBefore;
                } else if (fire) {
                    switch (menuIndex) {
                        case 0:
                            open(userTab == tabs[1] ? 3 : 2);
                            break;
                        case 1:
                            open(userTab == tabs[1] ? 5 : 4);
                            break;
                        case 2:
                            open(6);
                            break;
                        case 3:
                            if (userTab != null) {
                                formationBefore = userTab.team.formation;
                                open(7);
                            }
                            break;
                        default:
                            finish(1);
                            break;
                    }
                }
                break;
            case 7:
                // The formation picker: up/down choose (the preview follows), fire takes it, a soft key
                // keeps the old one.
                TabInfo team = userTab.team;
                if (up || down) {
                    // Adding 8 modulo 9 is one step back among nine formations: 0 with up becomes
                    // 8. The team's formation changes at once so the preview follows.
                    team.formation = (byte) ((team.formation + (up ? 8 : 1)) % 9);
                }
                if (fire) {
                    // Places are recomputed only when the choice is taken.
                    userTab.setPlaces();
                    say(buildLabel(20, formations[team.formation]), 10);
                    open(0);
                } else if (back) {
                    team.formation = (byte) formationBefore;
                    open(0);
                }
                break;
            default:
                // Line-ups (2, 3) and team info (4, 5): left/right shows the other side.
                if (side && dialogId != 6) {
                    // Toggling bit 0 switches 2 and 3, or 4 and 5; dialog 6 has no other side.
                    open(dialogId ^ 1);
                } else if (fire || back) {
                    open(0);
                }
                break;
        }
    }

    /**
     * The selected item has a box 10 pixels wider than its text and 16 high and uses font variant
     * 0, the others variant 1; the clip is reset after each item.
     */
    private static void drawList(Graphics g, byte[][] items, int selected, int x, int y, int step) {
        for (int i = 0; i < items.length; i++) {
            if (i == selected) {
                int w = textRenderer.textWidth(items[i]) + 10;
                g.setColor(0x2850A0);
                g.fillRect(x - w / 2, y + i * step - 1, w, 16);
            }
            textRenderer.draw(items[i], x, y + i * step, Graphics.TOP | Graphics.HCENTER, false, g,
                    i == selected ? 0 : 1);
            resetClip(g);
        }
    }

    /**
     * Read and cleared, so one press acts only once.
     */
    private static boolean consumeFire() {
        boolean fire = DisplayConfig.fireAction;
        DisplayConfig.fireAction = false;
        return fire;
    }

    private static boolean consumeSoft() {
        boolean soft = DisplayConfig.leftSoftPressed || DisplayConfig.rightSoftPressed;
        DisplayConfig.leftSoftPressed = DisplayConfig.rightSoftPressed = false;
        return soft;
    }

    // ---- drawing ----

    private void drawPitch(Graphics g) {
        // (ox, oy) is the world origin on screen; the stripes are 30 of every 60 pixels, the
        // centre circle has radius 36, the spots are 40 from each line, and the goals are drawn 8
        // pixels deep outside the lines.
        int ox = viewX - (int) menuData.originX;
        int oy = viewY - (int) menuData.originY;
        g.setClip(viewX, viewY, viewW, viewH);
        g.setColor(0x2F7F32);
        g.fillRect(viewX, viewY, viewW, viewH);
        g.setColor(0x38903B);
        for (int y = -PL; y < PL; y += 60) {
            g.fillRect(ox - PW, oy + y, PW + PW, 30);
        }
        g.setColor(0xFFFFFF);
        g.drawRect(ox - PW, oy - PL, PW + PW, PL + PL);
        g.drawLine(ox - PW, oy, ox + PW, oy);
        g.drawArc(ox - 36, oy - 36, 72, 72, 0, 360);
        g.drawRect(ox - BOX_W, oy - PL, BOX_W + BOX_W, BOX_D);
        g.drawRect(ox - BOX_W, oy + PL - BOX_D, BOX_W + BOX_W, BOX_D);
        g.fillRect(ox - 1, oy - PL + 39, 3, 3);
        g.fillRect(ox - 1, oy + PL - 41, 3, 3);
        g.setColor(0xD8D8D8);
        g.drawRect(ox - GW, oy - PL - 8, GW + GW, 8);
        g.drawRect(ox - GW, oy + PL, GW + GW, 8);
    }

    // Draws layer i; layer 0 is sorted by depth through EntityList's sort buffer and quickSort.
    private void drawLayer(Graphics g, int i, boolean sorted) {
        // At most sortBuffer.length visible sprites are drawn per layer; each slot is nulled after
        // drawing so the buffer holds no sprite between frames.
        Entity layer = entities.getLayer(i);
        Sprite2[] buffer = entities.sortBuffer;
        int n = 0;
        for (int k = 0; k < layer.count && n < buffer.length; k++) {
            Sprite2 s = layer.items[k];
            if (s.visible) {
                // The ball at a player's feet is drawn over him; in the air over those it passes.
                s.sortKey = s == ball ? (owner != null ? owner.y + 1F : ball.y + ball.z) : s.y;
                buffer[n++] = s;
            }
        }
        if (sorted && n > 1) {
            entities.quickSort(0, n - 1);
        }
        g.setClip(viewX, viewY, viewW, viewH);
        for (int k = 0; k < n; k++) {
            buffer[k].draw(g, menuData);
            buffer[k] = null;
        }
    }

    // ---- arithmetic ----

    private static float length(float dx, float dy) {
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static float distance(Sprite2 a, Sprite2 b) {
        return length(a.x - b.x, a.y - b.y);
    }

    // A random value in -a..a.
    private static float signed(float a) {
        // random(2001) - 1000 is -1000 to 1000, so signed(40) gives -40 to 40 in steps of 0.04.
        return (random(2001) - 1000) * a / 1000F;
    }
}
