/*
 * Runs the in-match overlay: a scripted picture that slides in as interleaved strips, holds,
 * blinks and slides out; the clock line; score, gauge, pulse-bar and labelled-row panels that
 * slide in and out when a tab is selected; and a one-line text ticker in a 234 by 14 box near the
 * bottom of the screen. draw is the per-frame entry point. It advances the picture script through
 * advanceScript and the ticker through applyTextCommand. Both read opcode arrays ending in -1 and
 * time themselves against the shared ticks counter. setPage starts a picture script, queueText and
 * queueTextSequence start ticker sequences behind a priority gate, and selectTab swaps the visible
 * panels. In mode 33 no panels are built, ticker requests are ignored and draw returns right after
 * the picture script.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends AudioBase {

    /**
     * Edge codes handed to Panel.slideIn, indexed by variant, then tab, then panel of that tab;
     * selectTab picks the variant through random. Tab 2 moves two panels, so its entries hold two
     * codes. Tab 3 owns no panel, so its entry is null and is never dereferenced.
     */
    private static final int[][][] slideInEdges = {
        {
            {3},
            {2},
            {0, 1},
            null,
            {3},
            {3}
        },
        {
            {3},
            {2},
            {3, 3},
            null,
            {3},
            {3}
        },
        {
            {3},
            {0},
            {3, 1},
            null,
            {3},
            {3}
        }
    };

    /**
     * Same layout as slideInEdges, read for the tab being left and passed to slideOut.
     */
    private static final int[][][] slideOutEdges = {
        {
            {3},
            {2},
            {0, 1},
            null,
            {3},
            {3}
        },
        {
            {3},
            {0},
            {3, 3},
            null,
            {3},
            {3}
        }
    };

    // Each script is a list of opcodes with their arguments, terminated by -1
    private static short[][] scripts = {
        {
            0, (short) (80 * DisplayConfig.designWidth / 1000 * 50 / 33), 1, 33,
            3, (short) (100 * DisplayConfig.designWidth / 1000 * 50 / 33), -1
        },
        {
            3, (short) (100 * DisplayConfig.designWidth / 1000 * 50 / 33), -1
        },
        {
            0, (short) (80 * DisplayConfig.designWidth / 1000 * 50 / 33), 1, 6,
            2, 42, 5, 1, 19,
            3, (short) (100 * DisplayConfig.designWidth / 1000 * 50 / 33), -1
        }
    };

    /**
     * Ticker scripts read by applyTextCommand, in the same opcode-then-arguments form ending in
     * -1. Entries 0 and 1 hold the text centred. Entries 2 to 4 slide it in from the right at
     * speeds scaled by designWidth. The last blinks, scrolls the text down through the box and
     * then up through it, drops it back onto the line and holds.
     */
    private static short[][] textScripts = {
        {
            0, 52, -1
        },
        {
            0, 19, -1
        },
        {
            2, (short) Math.max(10 * DisplayConfig.designWidth / 1000 * 50 / 33, 1), -1
        },
        {
            2, (short) Math.max(15 * DisplayConfig.designWidth / 1000 * 50 / 33, 1), -1
        },
        {
            2, (short) Math.max(20 * DisplayConfig.designWidth / 1000 * 50 / 33, 1), -1
        },
        {
            9, 42, 5, 3, (short) Math.max(6 * DisplayConfig.designHeight / 1000 * 50 / 33, 1), 4, (short) Math.max(6 * DisplayConfig.designHeight / 1000 * 50 / 33, 1), 7, (short) Math.max(6 * DisplayConfig.designHeight / 1000 * 50 / 33, 1), 0, 19, -1
        }
    };

    /**
     * Rows chosen by startEffect; each row supplies the fourth and fifth Effect constructor
     * arguments.
     */
    private static short[][] effectParams = {
        {
            600, 16
        },
        {
            500, 13
        },
        {
            430, 12
        },
        {
            600, 13
        }
    };

    /**
     * Set once in the constructor; menuData, tabs and entities are read from it there.
     */
    private Game game;
    private MenuData menuData;
    private Tab[] tabs;
    private EntityList entities;

    /**
     * Team icons: index 0 is drawn at the left end of the header and index 1 at the right end.
     */
    Image[] icons;

    /**
     * When set, draw shows the match minute and pendingText at the top right.
     */
    boolean textActive;
    /**
     * X of the clock text, at 950/1000 of designWidth; with a designWidth of 240 this is 228.
     */
    private int textX = 950 * DisplayConfig.designWidth / 1000;
    private int textY = 3;

    /**
     * Optional second line under the clock; null draws nothing.
     */
    byte[] pendingText;

    /**
     * Score text for tabs 0 and 1, rebuilt by refreshLabels and drawn either side of the header
     * and footer centres.
     */
    byte[][] labelBytes = new byte[2][];

    /**
     * Current picture-script opcode. It is -1 when no script runs, because advanceScript stores
     * the terminating -1 here.
     */
    private short phase;

    /**
     * Opcode array being run; set to null once its end mark is read.
     */
    private short[] script;

    /**
     * Index of the next value to read from script.
     */
    private int scriptPos;
    /**
     * Image id of the scripted picture; the size fields below are cached from it by setPage.
     */
    private int frameImageId;
    private int frameWidth;
    private int frameHeight;
    /**
     * Number of strip pairs drawn by drawScrolling; frameStep is the height of one strip.
     */
    private int frameCount;
    private int frameStep;

    /**
     * X of the strips that move right, and the picture's x while it is still.
     */
    private int scrollX;

    /**
     * X of the strips that move left; in phase 0 it closes in on scrollX from the right.
     */
    private int scrollEnd;

    /**
     * Top of the picture, centred vertically in the view area.
     */
    private int scrollY;

    /**
     * Pixels per frame for phases 0 and 3.
     */
    private int scrollSpeed;

    /**
     * Tick at which phase 1 or phase 2 ends.
     */
    private int phaseEnd;

    /**
     * Length in ticks of each shown or hidden spell while the picture blinks.
     */
    private int phaseInterval;

    /**
     * 0 is the header score bar, 1 the top score strip, 2 the gauge, 3 the pulse bar, and 4 and 5
     * the labelled rows. All stay null in mode 33.
     */
    private Panel[] panels = new Panel[6];

    /**
     * Starts at 3, a tab that owns no panel, so nothing is shown until selectTab picks another
     * tab.
     */
    private int selectedTab = 3;

    /**
     * For each tab, the panels that draw checks for a finished slide-out so it can hide them; the
     * tab's own panels are not in its list.
     */
    private int[][] tabPanelOrder = {
        {1, 2, 3, 4, 5},
        {0, 2, 3, 4, 5},
        {0, 1, 4, 5},
        {2, 3, 0, 1, 4, 5},
        {2, 3, 0, 1},
        {2, 3, 0, 1}
    };

    // The score bar: the side image drawn 5 px down plus its 22 px height.
    private static final int scoreBarHeight = 27;

    /**
     * Prebuilt header bitmap with the side image, both icons, the centre spacer and both team
     * names; the scores are drawn over it each frame.
     */
    private Image headerImage;

    /**
     * Half the header width, the split point for the two score labels.
     */
    private int headerHalfWidth;

    Image[] backgroundImages;

    /**
     * Per-side list of goal records built by appendRecord, indexed by team side.
     */
    private Vector[] pendingQueues = {
        new Vector<>(), new Vector<>()
    };

    /**
     * Array copies of pendingQueues, rebuilt on every append.
     */
    byte[][][] queueBytes = new byte[2][][];

    /**
     * Prebuilt top strip with both team names placed around its centre.
     */
    private Image footerImage;

    private int footerHalfWidth;

    /**
     * Current fill of the pulse bar, bouncing between 0 and pulseMax while pulsing is set.
     */
    float pulsePos;

    /**
     * Marker position on the gauge, from 0 to 100. It is taken from effect while the effect is
     * active and reset to 50 when tab 2 is selected.
     */
    float gaugePercent;

    private float pulseMax;

    private float pulseStep;

    private boolean pulsing;

    /**
     * Sprites for the rows of panels 4 and 5; medalWidth and medalHeight come from the first
     * sprite.
     */
    private Image[] medalImages;

    private int medalWidth;

    private int medalHeight;

    /**
     * The second row draws its sprite rotated by 180 degrees.
     */
    private static int[] medalTransforms = {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT180
    };

    private byte[][] medalLabelBytes = {
        text(97), text(96)
    };

    /**
     * Player number and name for each row, set by updateTopLabel and updateBottomLabel.
     */
    private byte[][] medalValueBytes = new byte[2][];

    /**
     * Texts of the running ticker sequence, shown one after another; null when idle.
     */
    private byte[][] textQueue;

    /**
     * One-slot buffer reused by queueText, together with singleScriptId. A new single text
     * overwrites the slot that the running sequence reads.
     */
    private byte[][] singleText = new byte[1][];

    /**
     * Text drawn in the ticker box. It is not cleared when a sequence ends, so it stays drawn at
     * its last position.
     */
    private byte[] currentText;

    /**
     * textScripts index for each entry of textQueue.
     */
    private short[] textScriptIds;

    private int textQueueIndex;

    private short[] singleScriptId = new short[1];

    /**
     * Priority of the running sequence, where lower numbers win. It is Integer.MAX_VALUE when
     * idle, so any request is taken.
     */
    private int queuePriority;

    /**
     * Ticker opcode being run by draw. It holds -1 after a sequence's end mark, and then draw's
     * ticker switch does nothing.
     */
    private short textCommand;

    /**
     * Tick at which the latest sequence started; enqueueText waits 9 ticks after it.
     */
    private int queueStart;

    private short[] textCommands;

    private int commandIndex;

    private int textDrawX;

    private int textDrawY;

    /**
     * Rendered width of currentText, used for centring and for starting positions outside the box.
     */
    private int textWidth;

    /**
     * Signed pixels per frame; a negative value moves the text left or up.
     */
    private int textStep;

    /**
     * Tick at which a timed ticker opcode ends.
     */
    private int textEndTime;

    private int textBlinkInterval;

    boolean highlightActive = true;

    /**
     * Frames left to show the highlighted player's icon; reset to 5 on each frame in which a
     * player is highlighted.
     */
    private int highlightFrames;

    private int highlightIcon;

    /**
     * 234 by 14 image drawn behind the ticker text, the same size as the ticker box.
     */
    private Image clipImage;

    /**
     * Effect created by startEffect, or null after stopEffect.
     */
    Effect effect;

    /**
     * Turns each team's goal count into text; called at construction and after every goal.
     */
    public final void refreshLabels() {
        labelBytes[0] = toBytes("" + tabs[0].stats.goals);
        labelBytes[1] = toBytes("" + tabs[1].stats.goals);
    }

    /**
     * The goal count always rises, but only the first ten goals of a team get a record line.
     * Example: a side-0 player's own goal switches to side 1. If side 1 has 4 goals, a record is
     * added to pendingQueues[1], queueBytes[1] is rebuilt one longer, and the count becomes 5.
     */
    public final void appendRecord(Player2 player, boolean ownGoal) {
        Tab tab;
        // When ownGoal is set, the record and the goal are credited to the opposing team.
        int side = (tab = player.team).side;
        if (ownGoal) {
            side ^= 1;
            tab = tab.opponent;
        }
        // Checked before the increment, so goals 1 to 10 get a record and the 11th and later goals
        // do not.
        if (tab.stats.goals < 10) {
            byte[] recordBytes = buildLabelBytes(player.info, game.minute, ownGoal);
            pendingQueues[side].addElement(recordBytes);
            // A new array sized to the vector replaces the old one each time, so a holder of the
            // previous array keeps the previous contents.
            queueBytes[side] = new byte[pendingQueues[side].size()][];
            pendingQueues[side].copyInto(queueBytes[side]);
        }
        tab.stats.goals++;
        refreshLabels();
    }

    /**
     * Restarts the bar at 0; draw then adds step each frame and reverses the direction at 0 and at
     * max. With max 100 and step 10, the bar fills in 10 frames and empties in the next 10.
     */
    public final void startPulse(float max, float step) {
        pulsePos = 0.0F;
        pulseMax = max;
        pulseStep = step;
        pulsing = true;
    }

    /**
     * Freezes pulsePos where it is; the bar keeps drawing at that width.
     */
    public final void stopPulse() {
        pulsing = false;
    }

    /**
     * First row value: the player's number and a space, combined by withValue with the text for
     * nameId.
     */
    public final void updateTopLabel(Player2 player) {
        medalValueBytes[0] = withValue(toBytes("" + player.info.number + " "), player.info.nameId);
    }

    /**
     * Same as updateTopLabel, for the second row.
     */
    public final void updateBottomLabel(Player2 player) {
        medalValueBytes[1] = withValue(toBytes("" + player.info.number + " "), player.info.nameId);
    }

    /**
     * In mode 33 only the references are kept and phase is set to idle, leaving every panel null;
     * draw returns before the panel code in that mode.
     */
    public GameScreen(Game game, Image[] icons, Image[] backgrounds) {
        this.icons = icons;
        this.backgroundImages = backgrounds;
        this.game = game;
        entities = this.game.entities;
        menuData = this.game.menuData;
        tabs = this.game.tabs;

        phase = -1;
        if (this.game.mode != 33) {
            Image sideImage = image(48);
            // The header takes the side image's width and the fixed height scoreBarHeight.
            int headerWidth = sideImage.getWidth();
            int headerHeight = scoreBarHeight;
            headerHalfWidth = headerWidth >> 1;
            TabInfo leftInfo = tabs[0].team;
            TabInfo rightInfo = tabs[1].team;
            Image spacerImage = image(49);
            ImageBuilder headerBuilder = ImageBuilder.create(headerWidth, headerHeight, 0);
            PixelPainter headerBuf = headerBuilder.getPainter();
            headerBuf.drawImage(sideImage, 0, 5, 20);
            headerBuf.drawImage(icons[0], 3, 0, 20);
            headerBuf.drawImage(icons[1], headerWidth - 3, 0, 24);
            headerBuf.drawImage(spacerImage, headerHalfWidth, 5, 17);
            // Each team name is inset statsWidth + 4 from its icon, so it clears the icon and the
            // stats area at that end.
            smallFont.draw(leftInfo.name, 3 + BaseScreen.statsWidth + 4, 7, 20, false, headerBuf, 1);
            smallFont.draw(rightInfo.name, headerWidth - 3 - BaseScreen.statsWidth - 4, 7, 24, false, headerBuf, 1);
            headerImage = headerBuilder.toImage();
            freeImages(48, 49);

            // The shift binds looser than the minus, so this is (designWidth - headerWidth) / 2,
            // which centres the header.
            int headerX = DisplayConfig.designWidth - headerWidth >> 1;
            // The header sits directly above the bottom 20-pixel band that holds the ticker box.
            panels[0] = new Panel(headerX, DisplayConfig.designHeight - 20 - headerHeight, headerWidth, headerHeight);

            Image footerBackground = image(47);
            int footerWidth = footerBackground.getWidth();
            int footerHeight = footerBackground.getHeight();
            footerHalfWidth = footerWidth >> 1;
            ImageBuilder footerBuilder = ImageBuilder.create(footerWidth, footerHeight, 0);
            PixelPainter footerBuf = footerBuilder.getPainter();
            footerBuf.drawImage(footerBackground, 0, 0, 20);
            // Team names are placed 95/1000 of designWidth either side of the footer centre.
            smallFont.draw(leftInfo.name, footerHalfWidth - 95 * DisplayConfig.designWidth / 1000, 0, 24, false, footerBuf, 1);
            smallFont.draw(rightInfo.name, footerHalfWidth + 95 * DisplayConfig.designWidth / 1000, 0, 20, false, footerBuf);
            footerImage = footerBuilder.toImage();
            releaseImage(47);

            // The top strip sits 30/1000 of designWidth from the left edge and 5 px from the top.
            panels[1] = new Panel(30 * DisplayConfig.designWidth / 1000, 5.0F, footerWidth, footerHeight);

            refreshLabels();

            // The 51 by 51 gauge and the 113 by 28 pulse bar are centred on 20% and 65% of
            // designWidth, just above the bottom band.
            panels[2] = new Panel(200 * DisplayConfig.designWidth / 1000 - 25, DisplayConfig.designHeight - 20 - 51, 51.0F, 51.0F);
            panels[3] = new Panel(650 * DisplayConfig.designWidth / 1000 - 56, DisplayConfig.designHeight - 20 - 28, 113.0F, 28.0F);

            medalImages = new Image[]{
                loadSprite(0, 0), loadSprite(0, 1)
            };
            medalWidth = medalImages[0].getWidth();
            medalHeight = medalImages[0].getHeight();

            // Rows 4 and 5 share one slot, sprite height plus 2 tall, lifted 10/1000 of
            // designHeight above the bottom band.
            int contentHeight = 2 + medalImages[0].getHeight();
            for (int i = 4; i <= 5; i++) {
                panels[i] = new Panel(headerX, DisplayConfig.designHeight - 20 - contentHeight - DisplayConfig.designHeight * 10 / 1000, headerWidth, contentHeight);
            }

            clipImage = ImageBuilder.create(234, 14, Integer.MIN_VALUE).toImage();

            // Idle ticker state: any priority is accepted, and draw's ticker switch does nothing.
            queuePriority = Integer.MAX_VALUE;
            textCommand = -1;
        }
    }

    /**
     * Called once per frame. Later layers cover earlier ones: the highlight icon, then the clock,
     * the scripted picture, the panels and finally the ticker box.
     */
    public final void draw() {
        int index;

        if (highlightActive) {
            Player2 highlighted;
            if ((highlighted = game.match.highlightedPlayer) != null) {
                highlightIcon = game.match.roster.iconIds[highlighted.index];
                highlightFrames = 5;
            }
            // The icon shares its corner with the header, so it is drawn only while the header is
            // hidden. It keeps showing for up to 5 frames after the highlight clears.
            if (highlightFrames > 0 && (panels[0] == null || !panels[0].visible)) {
                BaseScreen.drawImageTo(highlightIcon, 7, DisplayConfig.designHeight - 20 - 56 + 7, graphics);
                highlightFrames--;
            }
        }

        if (textActive) {
            // The minute followed by an apostrophe, so 37 gives 37'.
            byte[] clockText = toBytes(game.minute + "'");
            textRenderer.draw(clockText, textX, textY, 24, false, graphics);
            if (pendingText != null) {
                smallFont.draw(pendingText, textX, textY + 1 + 14 + 6 * DisplayConfig.designHeight / 1000, 24, false, graphics, 0);
            }
        }

        // Picture-script step: each case draws, and when its phase ends it calls advanceScript,
        // which loads the next opcode for the following frame.
        switch (phase) {
            case 0:
                scrollX += scrollSpeed;
                scrollEnd -= scrollSpeed;
                // Equality is reached exactly, because advanceScript makes the starting gap a
                // multiple of twice scrollSpeed; the picture then rests at its centred x.
                if (scrollX == scrollEnd) {
                    drawStill();
                    advanceScript();
                } else {
                    drawScrolling();
                }
                break;
            case 1:
                drawStill();
                if (phaseEnd <= ticks) {
                    advanceScript();
                }
                break;
            case 2:
                // Example with interval 5: 42 to 40 ticks left gives frame 8, which is drawn; 39
                // to 35 ticks left gives 7, which is hidden. The picture therefore blinks in
                // 5-tick spells.
                int blinkTime = phaseEnd - ticks;
                if (blinkTime >= 0) {
                    int blinkFrame = blinkTime / phaseInterval;
                    if ((blinkFrame & 1) == 0) {
                        drawStill();
                    }
                } else {
                    drawStill();
                    advanceScript();
                }
                break;
            case 3:
                scrollX += scrollSpeed;
                scrollEnd -= scrollSpeed;
                // The slide-out ends once the right-moving strips pass the right edge of the
                // design width.
                if (scrollX > DisplayConfig.designWidth) {
                    advanceScript();
                } else {
                    drawScrolling();
                }
                break;
        }

        if (game.mode == 33) {
            return;
        }

        // Every panel moves one step here, before any of them is drawn.
        for (index = 0; index < 6; index++) {
            panels[index].update();
        }
        // A listed panel whose hideDone flag is set is marked invisible and its flag cleared;
        // panels not listed for the selected tab are not checked.
        index = tabPanelOrder[selectedTab].length - 1;
        Panel panel;
        for (; index >= 0; index--) {
            if ((panel = panels[tabPanelOrder[selectedTab][index]]).hideDone) {
                panel.visible = false;
                panel.hideDone = false;
            }
        }
        if ((panel = panels[1]).visible && panel.justShown) {
            panel.justShown = false;
        }

        // With min 0, max 200 and value 50 this gives 25. The marker is drawn gaugePercent * 0.37
        // px from the panel's left edge: 9 px here, and at most 37 px at 100.
        if (effect != null && effect.active) {
            gaugePercent = (effect.value - effect.min) * 100.0F / (effect.max - effect.min);
        }
        // The direction flips at each bound, and the value is clamped there, so pulsePos never
        // leaves the range 0 to pulseMax.
        if (pulsing) {
            pulsePos += pulseStep;
            if (pulsePos >= pulseMax) {
                pulsePos = pulseMax;
                pulseStep = -pulseStep;
            } else if (pulsePos <= 0.0F) {
                pulsePos = 0.0F;
                pulseStep = -pulseStep;
            }
        }

        int panelX;
        if ((panel = panels[0]).visible) {
            panelX = (int) panel.x;
            int panelY = (int) panel.y;
            resetClip(graphics);
            // Anchor 20 is top-left in MIDP Graphics. The two scores are placed 3 px left and 4 px
            // right of the header centre.
            graphics.drawImage(headerImage, panelX, panelY, 20);
            panelY += 6;
            textRenderer.draw(labelBytes[0], panelX + headerHalfWidth - 3, panelY, 24, true, graphics, 0);
            textRenderer.draw(labelBytes[1], headerHalfWidth + 3 + 1 + panelX, panelY, 20, true, graphics);
        }

        if ((panel = panels[1]).visible) {
            panelX = (int) panel.x;
            int panelY = (int) panel.y;
            resetClip(graphics);
            graphics.drawImage(footerImage, panelX, panelY, 20);
            smallFont.draw(labelBytes[0], panelX + footerHalfWidth - 3, panelY, 24, true, graphics, 0);
            smallFont.draw(labelBytes[1], footerHalfWidth + 3 + 1 + panelX, panelY, 20, true, graphics);
        }

        if ((panel = panels[2]).visible) {
            panelX = (int) panel.x;
            int panelY = (int) panel.y;
            resetClip(graphics);
            graphics.drawImage(image(43), panelX, panelY, 20);
            Image gaugeImage = image(44);
            graphics.drawImage(gaugeImage, panelX + (int) (gaugePercent * 0.37F), panelY + 18, 20);
        }

        if ((panel = panels[3]).visible) {
            panelX = (int) panel.x;
            int panelY = (int) panel.y;
            resetClip(graphics);
            graphics.drawImage(image(46), panelX + 5, panelY + 19, 20);
            // Example: pulsePos 50 gives (int) (51.5 + 0.5) = 52, plus 4, so 56 px. The left 56 px
            // show image 45 drawn 113 px further left, so its columns from 113 on appear there.
            // The rest of the 113-px bar shows that image's columns from 56 onward.
            int pulseWidth = (int) (pulsePos * 1.03F + 0.5F) + 4;
            graphics.setClip(panelX, panelY, pulseWidth, 28);
            graphics.drawImage(image(45), panelX - 113, panelY, 20);
            graphics.setClip(panelX + pulseWidth, panelY, 113 - pulseWidth, 28);
            graphics.drawImage(image(45), panelX, panelY, 20);
        }

        // Anchor 6 is left and vertically centred in MIDP Graphics, so the background and sprite
        // sit on the panel's middle line.
        for (int i = 0; i <= 1; i++) {
            if ((panel = panels[i + 4]).visible) {
                int x = (int) panel.x;
                int y = (int) (panel.y + panel.height / 2.0F);
                resetClip(graphics);
                graphics.drawImage(image(48), x, y, 6);
                graphics.drawRegion(medalImages[i], 0, 0, medalWidth, medalHeight, medalTransforms[i], x + 60 * DisplayConfig.designWidth / 1000, y, 6);
                y -= 2;
                x = x + medalWidth + 95 * DisplayConfig.designWidth / 1000;
                smallFont.draw(medalLabelBytes[i], x, y, 6, true, graphics, 1);
                smallFont.draw(medalValueBytes[i], (int) (panel.x + panel.width / 2.0F), y, 3, true, graphics);
            }
        }

        // Ticker step: an opcode runs until its end test passes, and then applyTextCommand reads
        // the next one. Cases 1 to 4 end once the text has fully left the box, cases 5 to 8 once
        // textEndTime has passed, and cases 0 and 9 when their hold or blink time is up.
        switch (textCommand) {
            case 0:
                if (ticks >= textEndTime) {
                    applyTextCommand();
                }
                break;
            case 1:
                if (textDrawX > (DisplayConfig.designWidth - 240) / 2 + 3 + 234) {
                    applyTextCommand();
                } else {
                    textDrawX += textStep;
                }
                break;
            case 2:
                if (textDrawX + textWidth < (DisplayConfig.designWidth - 240) / 2 + 3) {
                    applyTextCommand();
                } else {
                    textDrawX += textStep;
                }
                break;
            case 3:
                if (textDrawY > DisplayConfig.designHeight - 20 + 3 + 14) {
                    applyTextCommand();
                } else {
                    textDrawY += textStep;
                }
                break;
            case 4:
                if (textDrawY + 14 < DisplayConfig.designHeight - 20 + 3) {
                    applyTextCommand();
                } else {
                    textDrawY += textStep;
                }
                break;
            case 5:
                if (ticks > textEndTime) {
                    applyTextCommand();
                } else {
                    textDrawX += textStep;
                }
                break;
            case 6:
                if (ticks > textEndTime) {
                    applyTextCommand();
                } else {
                    textDrawX += textStep;
                }
                break;
            case 7:
                if (ticks > textEndTime) {
                    applyTextCommand();
                } else {
                    textDrawY += textStep;
                }
                break;
            case 8:
                if (ticks > textEndTime) {
                    applyTextCommand();
                } else {
                    textDrawY += textStep;
                }
                break;
            case 9:
                if (textEndTime - ticks <= 0) {
                    applyTextCommand();
                }
                break;
        }

        // The clip keeps both the backing image and the text inside the 234 by 14 box, which sits
        // 3 px inside a 240-wide strip centred at the bottom.
        graphics.setClip((DisplayConfig.designWidth - 240) / 2 + 3, DisplayConfig.designHeight - 20 + 3, 234, 14);
        graphics.drawImage(clipImage, (DisplayConfig.designWidth - 240) / 2 + 3, DisplayConfig.designHeight - 20 + 3, 20);
        // During opcode 9, the text shows while the remaining time divided by textBlinkInterval is
        // even.
        if ((textCommand != 9 || ((textEndTime - ticks) / textBlinkInterval & 1) == 0) && currentText != null) {
            textRenderer.draw(currentText, textDrawX, textDrawY, 20, true, graphics, 0);
        }
    }

    /**
     * Starts a picture script. It caches the image size, centres the image vertically and splits
     * its height into 2 * count strips, then runs the first opcode at once. count must be above 0,
     * or the strip division fails. Example: height 60 and count 3 give frameStep (60 + 3) / 6 =
     * 10.
     */
    public final void setPage(int imageId, int count, int scriptId) {
        frameImageId = imageId;
        Image image = image(frameImageId);
        frameWidth = image.getWidth();
        frameHeight = image.getHeight();
        // The shift binds looser than the minus, so this is viewY + (viewH - frameHeight) / 2.
        scrollY = viewY + (viewH - frameHeight >> 1);
        frameCount = count;
        frameStep = (frameHeight + count) / (count + count);
        script = scripts[scriptId];
        scriptPos = 0;
        advanceScript();
    }

    /**
     * Cuts a running picture short by switching to scripts[1], a lone slide-out that starts from
     * the current position. It does nothing when idle or already sliding out.
     */
    public final void restartScript() {
        if (phase != -1 && phase != 3) {
            script = scripts[1];
            scriptPos = 0;
            advanceScript();
        }
    }

    private void drawStill() {
        resetClip(graphics);
        graphics.drawImage(image(frameImageId), scrollX, scrollY, 20);
    }

    // Draws alternating strips of the image moving in opposite directions
    private void drawScrolling() {
        Image screenImage = image(frameImageId);
        int drawY = scrollY;
        // Even strips use scrollX and odd strips use scrollEnd. Example with frameStep 10 and
        // count 3: rows 0, 20 and 40 use scrollX, and rows 10 and 30 use scrollEnd. The last clip
        // runs from row 50 to the screen bottom, so rounding leftovers are covered.
        int step = frameStep + frameStep;
        for (int row = 0; row < frameCount; row++) {
            graphics.setClip(0, drawY, DisplayConfig.designWidth, frameStep);
            graphics.drawImage(screenImage, scrollX, scrollY, 20);
            drawY += step;
        }
        drawY = scrollY + frameStep;
        for (int row = frameCount - 1; row > 0; row--) {
            graphics.setClip(0, drawY, DisplayConfig.designWidth, frameStep);
            graphics.drawImage(screenImage, scrollEnd, scrollY, 20);
            drawY += step;
        }
        graphics.setClip(0, drawY, DisplayConfig.designWidth, DisplayConfig.designHeight - drawY);
        graphics.drawImage(screenImage, scrollEnd, scrollY, 20);
    }

    /**
     * Reads one opcode and its arguments: 0 slides in at a speed, 1 holds for a tick count, 2
     * blinks for a tick count with a spell length, and 3 slides out at a speed. Any other value,
     * normally the -1 end mark, drops the script and leaves phase at that value.
     */
    private void advanceScript() {
        phase = script[scriptPos++];
        switch (phase) {
            case 0:
                scrollSpeed = script[scriptPos++];
                // restX is the centred x. distance is restX + frameWidth rounded up to a multiple
                // of scrollSpeed. Example: designWidth 240, width 100 and speed 12 give restX 70,
                // travel 181 and distance 180, so scrollX -110 and scrollEnd 250 meet at 70 after
                // 15 frames.
                int restX = DisplayConfig.designWidth - frameWidth >> 1;
                int travel = restX + frameWidth + scrollSpeed - 1;
                int distance = travel / scrollSpeed * scrollSpeed;
                scrollX = restX - distance;
                scrollEnd = restX + distance;
                break;
            case 1:
                phaseEnd = ticks + script[scriptPos++];
                break;
            case 2:
                phaseEnd = ticks + script[scriptPos++];
                phaseInterval = script[scriptPos++];
                break;
            case 3:
                scrollSpeed = script[scriptPos++];
                break;
            default:
                script = null;
                System.gc();
                break;
        }
    }

    /**
     * Builds a record line from the number text for source.nameId, a space, and the minute with an
     * apostrophe. For an own goal, text(34) is appended. Minute 37 adds " 37'".
     */
    public static byte[] buildLabelBytes(LabelSource source, int minute, boolean ownGoal) {
        StringBuffer text = new StringBuffer();
        text.append(numberText(source.nameId));
        text.append(" ").append(minute);
        text.append("'");
        if (ownGoal) {
            text.append(asString(text(34)));
        }
        return toBytes(text.toString());
    }

    /**
     * A request is taken when its priority is at most the running one, so an equal priority
     * replaces the current text. It is shown with textScripts[scriptId].
     */
    public final void queueText(byte[] text, int scriptId, int priority) {
        if (queuePriority >= priority) {
            queuePriority = priority;
            singleText[0] = text;
            singleScriptId[0] = (short) scriptId;
            startTextSequence(singleText, singleScriptId);
        }
    }

    /**
     * Same gate for several texts. scripts gives one textScripts index per text and must be at
     * least as long as texts.
     */
    public final void queueTextSequence(byte[][] texts, short[] scripts, int priority) {
        if (queuePriority >= priority) {
            queuePriority = priority;
            startTextSequence(texts, scripts);
        }
    }

    /**
     * Drops the text if a sequence started fewer than 9 ticks ago. Otherwise it queues the text
     * with script 1, a centred 19-tick hold, at priority 20.
     */
    public final void enqueueText(byte[] text) {
        if (ticks >= queueStart + 9) {
            queueText(text, 1, 20);
        }
    }

    private void startTextSequence(byte[][] texts, short[] scripts) {
        if (game.mode != 33) {
            textQueue = texts;
            textScriptIds = scripts;
            textQueueIndex = 0;
            nextTextFrame();
            queueStart = ticks;
        }
    }

    /**
     * Loads the next text, measures it and runs its first ticker opcode. After the last text it
     * clears the sequence and resets queuePriority, so any new request is accepted.
     */
    private void nextTextFrame() {
        if (textQueueIndex < textQueue.length) {
            currentText = textQueue[textQueueIndex];
            textWidth = textRenderer.textWidth(currentText);
            textCommands = textScripts[textScriptIds[textQueueIndex++]];
            commandIndex = 0;
            applyTextCommand();
        } else {
            textQueue = null;
            textScriptIds = null;
            textCommands = null;
            queuePriority = Integer.MAX_VALUE;
        }
    }

    /**
     * Reads one ticker opcode and its arguments and sets the starting position. The box's left
     * edge is (designWidth - 240) / 2 + 3 and its top is designHeight - 17. Opcodes 1 and 2 start
     * just outside the box's left or right side; 3 and 4 start one line above or two lines below.
     * Opcodes 5 to 8 slide to the centred rest spot. Any other value moves on to the next text.
     */
    private void applyTextCommand() {
        textCommand = textCommands[commandIndex++];
        switch (textCommand) {
            case 0:
                textDrawX = DisplayConfig.designWidth - textWidth >> 1;
                textDrawY = DisplayConfig.designHeight - 20 + 3;
                textEndTime = ticks + textCommands[commandIndex++] + 1;
                break;
            case 1:
                textDrawX = (DisplayConfig.designWidth - 240) / 2 + 3 - textWidth;
                textDrawY = DisplayConfig.designHeight - 20 + 3;
                textStep = textCommands[commandIndex++];
                break;
            case 2:
                textDrawX = (DisplayConfig.designWidth - 240) / 2 + 3 + 234;
                textDrawY = DisplayConfig.designHeight - 20 + 3;
                textStep = -textCommands[commandIndex++];
                break;
            case 3:
                textDrawX = DisplayConfig.designWidth - textWidth >> 1;
                textDrawY = DisplayConfig.designHeight - 20 + 3 - 14;
                textStep = textCommands[commandIndex++];
                break;
            case 4:
                textDrawX = DisplayConfig.designWidth - textWidth >> 1;
                textDrawY = DisplayConfig.designHeight - 20 + 3 + 14 + 14;
                textStep = -textCommands[commandIndex++];
                break;
            case 5:
                textDrawX = DisplayConfig.designWidth - textWidth >> 1;
                textDrawY = DisplayConfig.designHeight - 20 + 3;
                textStep = -textCommands[commandIndex++];
                // Opcode 5 works backwards. The frame count n is the distance from the centre to
                // the box's right edge divided by the speed. The start is pushed n steps right, so
                // moving left for n frames lands on the centre. Example with designWidth 240,
                // width 100 and speed 15: centre 70 and n = 167 / 15 = 11, so the text starts at
                // 235.
                textEndTime = ((DisplayConfig.designWidth - 240) / 2 + 3 + 234 - textDrawX) / -textStep;
                textDrawX -= textStep * textEndTime;
                textEndTime += ticks;
                break;
            case 6:
                textDrawX = DisplayConfig.designWidth - textWidth >> 1;
                textDrawY = DisplayConfig.designHeight - 20 + 3;
                textStep = textCommands[commandIndex++];
                // Mirror of opcode 5 from the left. Both the numerator and -textStep are negative,
                // so the frame count comes out positive.
                textEndTime = ((DisplayConfig.designWidth - 240) / 2 + 3 - textWidth - textDrawX) / -textStep;
                textDrawX -= textStep * textEndTime;
                textEndTime += ticks;
                break;
            case 7:
                textDrawX = DisplayConfig.designWidth - textWidth >> 1;
                textDrawY = DisplayConfig.designHeight - 20 + 3;
                textStep = textCommands[commandIndex++];
                // Vertical versions: 7 starts n steps above and drops onto the line, and 8 starts
                // below and rises. n is 14 divided by the speed, so speed 4 gives 3 frames
                // starting 12 px above.
                textEndTime = (DisplayConfig.designHeight - 20 + 3 - 14 - textDrawY) / -textStep;
                textDrawY -= textStep * textEndTime;
                textEndTime += ticks;
                break;
            case 8:
                textDrawX = DisplayConfig.designWidth - textWidth >> 1;
                textDrawY = DisplayConfig.designHeight - 20 + 3;
                textStep = -textCommands[commandIndex++];
                textEndTime = (DisplayConfig.designHeight - 20 + 3 + 14 - textDrawY) / -textStep;
                textDrawY -= textStep * textEndTime;
                textEndTime += ticks;
                break;
            case 9:
                textDrawX = DisplayConfig.designWidth - textWidth >> 1;
                textDrawY = DisplayConfig.designHeight - 20 + 3;
                // The blink ends one tick after the given length; the second argument is the
                // length of each shown or hidden spell.
                textEndTime = ticks + textCommands[commandIndex++] + 1;
                textBlinkInterval = textCommands[commandIndex++];
                break;
            default:
                nextTextFrame();
                break;
        }
    }

    /**
     * Slides out the old tab's panels and slides in the new tab's, each with an edge code from a
     * row picked through random. Selecting the current tab does nothing. Tab 3 owns no panel, so
     * moving to or from it animates only the other side. Slid-out panels are hidden later, in
     * draw.
     */
    public final void selectTab(int tabIndex) {
        if (selectedTab == tabIndex) {
            return;
        }
        int oldTab = selectedTab;
        int[] movesOut = slideOutEdges[random(slideOutEdges.length)][oldTab];
        switch (oldTab) {
            case 0:
                panels[0].slideOut(1, movesOut[0]);
                break;
            case 1:
                panels[1].slideOut(1, movesOut[0]);
                break;
            case 2:
                panels[2].slideOut(1, movesOut[0]);
                panels[3].slideOut(1, movesOut[1]);
                break;
            case 4:
                panels[4].slideOut(1, movesOut[0]);
                break;
            case 5:
                panels[5].slideOut(1, movesOut[0]);
                break;
        }
        int[] movesIn = slideInEdges[random(slideInEdges.length)][tabIndex];
        switch (tabIndex) {
            case 0:
                panels[0].slideIn(movesIn[0]);
                break;
            case 1:
                panels[1].slideIn(movesIn[0]);
                break;
            case 2:
                panels[2].slideIn(movesIn[0]);
                panels[3].slideIn(movesIn[1]);
                gaugePercent = 50.0F;
                break;
            case 4:
                panels[4].slideIn(movesIn[0]);
                break;
            case 5:
                panels[5].slideIn(movesIn[0]);
                break;
        }
        selectedTab = tabIndex;
    }

    public final void startEffect(int index, float x, float y) {
        // Each index selects a row of effectParams. The effect is added both to layer 0 and to the
        // entity list, and stopEffect removes it from both.
        effect = new Effect(menuData.originX, menuData.originY, menuData.originZ, effectParams[index][0], effectParams[index][1], 6, -66048, -110592, 1073741824, x, y);
        entities.getLayer(0).add(effect);
        entities.addSprite(effect);
    }

    /**
     * Undoes startEffect for the most recent effect only. Afterwards, draw no longer updates
     * gaugePercent from it.
     */
    public final void stopEffect() {
        entities.getLayer(0).remove(effect);
        entities.removeSprite(effect);
        effect = null;
    }
}
