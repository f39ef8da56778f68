/*
 * Runs the game's canvas: one loop thread updates the current screen, paces frames at about 33 ms,
 * draws, samples keys and fires queued sounds, while the lifecycle callbacks pause and resume it.
 * initGame must run first. It sizes the design area, builds the sound player and starts the loop,
 * which then builds the four screens and switches to whichever one setScreen last picked. Key
 * state lives in public static flags that screens read and clear, and the Graphics objects are
 * handed to AudioBase statics. A static state number gates the loop, and a separate paused flag
 * keeps the scrolling pause message up until fire is pressed.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class DisplayConfig extends GameCanvas implements Runnable {

    midlet app;
    /**
     * 1 lets tick render. pause sets 2 and saveSettings sets 0, and either value keeps tick
     * waiting frame after frame without drawing.
     */
    private static int state = 0;
    private Thread loopThread = null;
    static SoundPlayer soundManager;
    public static boolean hashPressed;
    public static boolean starPressed;
    public static boolean fireAction;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean leftSoftPressed;
    public static boolean rightSoftPressed;
    public static boolean key0Pressed;
    public static boolean key1Pressed;
    public static boolean key3Pressed;
    public static boolean key7Pressed;
    public static boolean key9Pressed;
    public static boolean leftTapped;
    public static boolean rightTapped;
    /**
     * pollKeys' inner switches rely on this order: up, down, left, right, fire.
     */
    private static int[] keyMasks = new int[]{ UP_PRESSED, DOWN_PRESSED, LEFT_PRESSED, RIGHT_PRESSED, FIRE_PRESSED };
    /**
     * One byte per game action: bit 0 is the newest poll and bit 7 the poll seven frames earlier.
     */
    private static int[] keyHistory = new int[keyMasks.length];
    private static long startTime;
    /**
     * Start of the current frame; tick waits until 33 ms past it.
     */
    private static long lastFrameTime;
    private FadeTask fadeEffect = null;
    private Thread fadeThread;
    /**
     * When true, render repaints the black letterbox bars and passes true to the screen's refresh.
     * paint, screen switches and leaving pause set it.
     */
    boolean repaintNeeded;
    /**
     * Zero until setupGraphics first runs; the geometry below is worked out once and then kept.
     */
    private int screenWidth = 0;
    private int screenHeight;
    private int offsetX;
    private int offsetY;
    private int rightEdge;
    private int bottomEdge;
    private boolean letterboxed;
    /**
     * Stays true after resume until fire is pressed, so the scrolling message is what shows on
     * return.
     */
    private boolean paused;
    private Font pauseFont;
    private int scrollX;
    private int scrollY;
    private int scrollWidth;
    private String pauseMessage = "Game Paused, press fire to continue.";
    /**
     * -1 matches no screen, so the loop's first pass always switches to screens[screenIndex].
     */
    private int lastScreen = -1;
    private int screenIndex;
    BaseScreen currentScreen;
    BaseScreen[] screens;
    /**
     * While this is non-null, the loop stops the game and shows these lines, centred, until
     * another thread sets it back to null.
     */
    public static Vector errorLines = null;
    public static int canvasWidth;
    private static int canvasHeight;
    public static int designWidth = 240;
    public static int designHeight = 320;
    public static boolean landscape = false;
    // Fixed at start: a canvas wider than 320 takes the background from the "ex/" folder.
    public static boolean hiRes;

    public DisplayConfig(midlet app){
        // Passing false keeps keyPressed and keyReleased events coming alongside getKeyStates.
        super(false);
        setFullScreenMode(true);
        this.app = app;
        AudioBase.engine = this;
    }

    /**
     * Drops all key state, including the eight-poll histories, so nothing pressed before a resume,
     * an unpause or showGame carries over.
     */
    private static void resetKeys(){
        for(int i = 0, cnt = keyHistory.length; i < cnt; i++) keyHistory[i] = 0;
        leftTapped = false; rightTapped = false;
        key9Pressed = false; key7Pressed = false; key3Pressed = false;
        key1Pressed = false; key0Pressed = false; rightSoftPressed = false;
        leftSoftPressed = false; rightHeld = false; leftHeld = false;
        downPressed = false; upPressed = false; fireAction = false;
        starPressed = false; hashPressed = false;
    }

    /**
     * The digit keys, '*' and '#' have Canvas codes; -6 and -7 are read as the soft keys. Each flag
     * stays set until the matching release.
     */
    protected final void keyPressed(int keyCode){
        switch(keyCode){
        case KEY_NUM1: key1Pressed = true; break;
        case -6: leftSoftPressed = true; break;
        case KEY_NUM3: key3Pressed = true; break;
        case KEY_NUM0: key0Pressed = true; break;
        case KEY_STAR: starPressed = true; break;
        case -7: rightSoftPressed = true; break;
        case KEY_NUM7: key7Pressed = true; break;
        case KEY_POUND: hashPressed = true; break;
        case KEY_NUM9: key9Pressed = true;
        }
    }

    /**
     * Repeat events change no flag; a held key stays set from keyPressed until keyReleased.
     */
    protected final void keyRepeated(int keyCode){
        switch(keyCode){
        case KEY_NUM1: break;
        case -6: break;
        case KEY_NUM3: break;
        case KEY_NUM0: break;
        case KEY_STAR: break;
        case -7: break;
        case KEY_NUM7: break;
        case KEY_POUND: break;
        case KEY_NUM9:
        }
    }

    protected final void keyReleased(int keyCode){
        switch(keyCode){
        case KEY_NUM1: key1Pressed = false; break;
        case -6: leftSoftPressed = false; break;
        case KEY_NUM3: key3Pressed = false; break;
        case KEY_NUM0: key0Pressed = false; break;
        case KEY_STAR: starPressed = false; break;
        case -7: rightSoftPressed = false; break;
        case KEY_NUM7: key7Pressed = false; break;
        case KEY_POUND: hashPressed = false; break;
        case KEY_NUM9: key9Pressed = false;
        }
    }

    /**
     * Must be called once before the loop runs. The design size becomes the full canvas size,
     * hiRes is fixed from the canvas width, and one Player is made for each name in
     * SoundPlayer.sourceNames. An audio init failure is ignored, so the game still starts.
     */
    public final void initGame(){
        state = 1;
        lastFrameTime = startTime = System.currentTimeMillis();
        AudioBase.random = new Random(startTime);
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        hiRes = canvasWidth > 320;
        setDesignSize(canvasWidth, canvasHeight);
        try{ AudioBase.initAudio(); }catch(Exception ex){}
        DisplayConfig.soundManager = new SoundPlayer();
        SoundPlayer sm = DisplayConfig.soundManager;
        sm.trackCount = SoundPlayer.sourceNames.length;
        sm.players = new Player[sm.trackCount];
        sm.volumeControls = new VolumeControl[sm.trackCount];
        // -1 means no track is current; pause and unpause pass this value to stop and play as it
        // is.
        sm.currentTrack = -1;
        sm.loopCount = 0;
        sm.keepAlive = false;
        sm.events.removeAllElements();
        sm.keepAlive = true;
        for(byte b = 0; b < sm.trackCount; b++) sm.createPlayer(b);
        repaintNeeded = true;
        loopThread = new Thread(this);
        loopThread.start();
    }

    /**
     * All four lifecycle hooks are synchronized, so pause and resume never interleave with paint
     * or saveSettings, and resume holds the monitor that notifyAll needs.
     */
    public final synchronized void hideNotify(){ pause(); }
    public final synchronized void showNotify(){ resume(); }
    public final synchronized void onPause(){ pause(); }
    public final synchronized void onResume(){ resume(); }

    /**
     * Only the first call in a row acts. It stops the current track and prepares the message to
     * start just off the right edge, centred vertically: for a 320-high design and a 15-pixel
     * font, scrollY is 152.
     */
    private void pause(){
        if(state != 2){
            state = 2;
            if(DisplayConfig.soundManager != null){
                SoundPlayer sound = DisplayConfig.soundManager;
                sound.stop(sound.currentTrack);
            }
            pauseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            scrollY = (designHeight - pauseFont.getHeight()) >> 1;
            scrollX = designWidth;
            scrollWidth = pauseFont.stringWidth(pauseMessage);
            paused = true;
        }
    }

    /**
     * Re-fetches the Graphics because the canvas buffer may have changed while hidden, and wakes
     * tick's wait at once. The paused flag stays set, so play resumes only after fire.
     */
    private void resume(){
        if(state != 1){
            setupGraphics(getGraphics());
            resetKeys();
            state = 1;
        }
        this.notifyAll();
    }

    /**
     * Writes the ConfigScreen (index 2 of the array run builds) into a byte array and saves it as
     * a record, swallowing any write error. Afterwards, state 0 stops the loop from drawing and
     * audio is released.
     */
    public final synchronized void saveSettings(){
        if(screens != null){
            ConfigScreen cfg = (ConfigScreen)screens[2];
            if(cfg != null){
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                try{
                    cfg.save(dos);
                    AudioBase.saveRecord("en_RMF2010CFG", baos.toByteArray());
                }catch(Exception ex){
                }finally{
                    try{ baos.close(); }catch(Exception ex2){}
                    try{ dos.close(); }catch(Exception ex2){}
                }
            }
        }
        state = 0;
        loopThread = null;
        AudioBase.releaseAudio();
    }

    /**
     * Only one fade runs at a time; while fadeEffect is set, render draws the fade in place of the
     * current screen.
     */
    public final void startFade(){
        if(fadeEffect == null){
            fadeEffect = new FadeTask(50L, -2038277);
            fadeThread = new Thread(fadeEffect);
            fadeThread.start();
        }
    }

    /**
     * Clearing fadeEffect first hands rendering back to the current screen; join then waits for
     * the fade thread to finish.
     */
    public final void stopFade(){
        if(fadeEffect != null){
            fadeEffect.stop();
            fadeEffect = null;
            try{ fadeThread.join(); }catch(Exception ex){}
            fadeThread = null;
        }
    }

    /**
     * Waits until 33 ms after the previous frame's start. If that frame started at 1000 and it is
     * now 1020, the wait is 13 ms; a late frame only yields. wait is used instead of sleep so that
     * resume's notifyAll can end it early. The wait repeats while state is not 1.
     */
    private void tick(){
        do{
            try{
                long sleepTime = (lastFrameTime - System.currentTimeMillis()) + 33L;
                if(sleepTime > 0L){
                    synchronized(this){ this.wait(sleepTime); }
                }else{
                    Thread.yield();
                }
            }catch(Exception ex){}
            lastFrameTime = System.currentTimeMillis();
        }while(state != 1);

        // Rendering happens before polling, so each frame shows the input from the previous poll.
        render();
        pollKeys();

        if(paused){
            // Fire ends the pause only once it is released, or after a second has passed, polling
            // every 50 ms. This stops the same press from also acting in the game.
            if(fireAction){
                long deadline = System.currentTimeMillis() + 1000L;
                do{
                    try{
                        synchronized(this){ this.wait(50L); }
                    }catch(Exception ex){}
                    pollKeys();
                }while(fireAction && System.currentTimeMillis() < deadline);
                fireAction = false;
                pauseFont = null;
                paused = false;
                resetKeys();
                if(DisplayConfig.soundManager != null){
                    SoundPlayer sm = DisplayConfig.soundManager;
                    // Restarts the track that pause stopped, with its saved loop count.
                    sm.play(sm.currentTrack, sm.loopCount);
                }
                repaintNeeded = true;
            }
        }else if(DisplayConfig.soundManager != null){
            SoundPlayer sm = DisplayConfig.soundManager;
            int idx = 0;
            // events holds triples of (tick, track, loop count). A due triple is played and then
            // removed by three removals at the same index, since each removal shifts the rest
            // left. idx then already points at the next triple, so it advances by 3 only when
            // nothing was removed.
            while(idx < sm.events.size()){
                if(AudioBase.ticks >= ((Integer)sm.events.elementAt(idx)).intValue()){
                    sm.play(((Integer)sm.events.elementAt(idx + 1)).intValue(),
                            ((Integer)sm.events.elementAt(idx + 2)).intValue());
                    sm.events.removeElementAt(idx);
                    sm.events.removeElementAt(idx);
                    sm.events.removeElementAt(idx);
                }else{
                    idx += 3;
                }
            }
        }
    }

    /**
     * Each poll shifts one bit into every action's history. Low bits 01 mean newly pressed and set
     * the flag; 10 mean released and clear it, along with the left or right tap flag. A history of
     * 255, meaning held for eight polls in a row, sets leftTapped or rightTapped.
     */
    private void pollKeys(){
        int states = getKeyStates();
        for(int i = 0, cnt = keyHistory.length; i < cnt; i++){
            keyHistory[i] <<= 1;
            keyHistory[i] &= 255;
            if((states & keyMasks[i]) != 0) keyHistory[i] |= 1;
            switch(keyHistory[i] & 3){
            case 1:
                switch(i){
                case 0: upPressed = true; break;
                case 1: downPressed = true; break;
                case 4: fireAction = true; break;
                case 2: leftHeld = true; break;
                case 3: rightHeld = true;
                }
                break;
            case 2:
                switch(i){
                case 0: upPressed = false; break;
                case 1: downPressed = false; break;
                case 4: fireAction = false; break;
                case 2: leftTapped = false; leftHeld = false; break;
                case 3: rightTapped = false; rightHeld = false;
                }
                break;
            default:
                if(keyHistory[i] == 255){
                    switch(i){
                    case 2: leftTapped = true; break;
                    case 3: rightTapped = true;
                    }
                }
            }
        }
    }

    /**
     * Hands the Graphics, its Nokia DirectGraphics and the Graphics3D singleton to AudioBase. The
     * letterbox geometry is worked out only on the first call: for a 240x320 design on a 240x400
     * screen, offsetY is 40 and bottomEdge is 360, so letterboxed is true.
     */
    private void setupGraphics(Graphics gfx){
        AudioBase.graphics = gfx;
        AudioBase.directGraphics = DirectUtils.getDirectGraphics(gfx);
        AudioBase.graphics3D = Graphics3D.getInstance();
        if(screenWidth == 0){
            screenWidth = getWidth();
            screenHeight = getHeight();
            offsetX = (screenWidth - designWidth) >> 1;
            offsetY = (screenHeight - designHeight) >> 1;
            rightEdge = offsetX + designWidth;
            bottomEdge = offsetY + designHeight;
            letterboxed = (offsetX != 0 || offsetY != 0);
        }
    }

    /**
     * Shows the off-screen buffer and flags a full redraw; all drawing happens on the loop thread
     * in render(). Where flushGraphics() is a repaint, as in MicroEmulator, this is what puts each
     * frame on the screen.
     */
    public final synchronized void paint(Graphics g){
        super.paint(g);
        repaintNeeded = true;
    }

    public final void render(){
        // Nothing is drawn while the canvas is hidden.
        if(isShown()){
            if(AudioBase.graphics == null){
                setupGraphics(getGraphics());
            }
            Graphics gfx = AudioBase.graphics;
            if(letterboxed){
                if(repaintNeeded){
                    // Full redraw: undo any translation, paint the four black bars around the
                    // design area, then move the origin to that area's top-left corner so screens
                    // draw in design coordinates.
                    gfx.translate(-gfx.getTranslateX(), -gfx.getTranslateY());
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, offsetY);
                    gfx.fillRect(0, bottomEdge, screenWidth, screenHeight - bottomEdge);
                    gfx.fillRect(0, offsetY, offsetX, designHeight);
                    gfx.fillRect(rightEdge, offsetY, screenWidth - rightEdge, designHeight);
                    gfx.translate(offsetX, offsetY);
                }else{
                    // Sets the same origin without repainting the bars.
                    gfx.translate(-gfx.getTranslateX() + offsetX, -gfx.getTranslateY() + offsetY);
                }
            }
            if(!paused){
                if(fadeEffect != null){
                    fadeEffect.render(repaintNeeded);
                }else{
                    AudioBase.resetClip(gfx);
                    if(currentScreen != null && !currentScreen.paused)
                        currentScreen.refresh(repaintNeeded);
                }
                flushGraphics();
                // Cleared only after a normal frame, so it stays set through the whole pause
                // display.
                repaintNeeded = false;
            }else{
                gfx.setClip(0, 0, designWidth, designHeight);
                gfx.setColor(5267584);
                gfx.fillRect(0, 0, designWidth, designHeight);
                gfx.setFont(pauseFont);
                gfx.setColor(0);
                // Draws a shadow two pixels down and right of the message; anchor 20 is top-left.
                gfx.drawString(pauseMessage, scrollX + 2, scrollY + 2, 20);
                gfx.setColor(16316664);
                gfx.drawString(pauseMessage, scrollX, scrollY, 20);
                // The message moves left by (1 + designWidth*10/1000)*50/33 pixels a frame. For
                // designWidth 240 that is (1+2)*50/33, or 4 pixels. Once the whole message has
                // left the left edge, it restarts at the right edge.
                scrollX -= (1 + designWidth * 10 / 1000) * 50 / 33;
                if(scrollX < -scrollWidth) scrollX = designWidth;
                flushGraphics();
            }
        }
    }

    /**
     * Consumes one confirm press: any of *, 0, fire or # returns true once and clears all four
     * flags, so the next call needs a new press.
     */
    public static boolean consumeAnyPress(){
        if(starPressed || key0Pressed || fireAction || hashPressed){
            hashPressed = false;
            fireAction = false;
            key0Pressed = false;
            starPressed = false;
            return true;
        }
        return false;
    }

    /**
     * The design size is the native one again: the loop has left the warning, so a fresh full
     * frame is drawn. Keys pressed under the warning (latched ones too) are dropped.
     */
    public final void showGame(){
        getKeyStates();
        resetKeys();
        repaintNeeded = true;
    }

    /**
     * The loop draws errorLines from its next frame on; whatever ends them, a full frame follows.
     */
    public final void showWarning(){
        repaintNeeded = true;
    }

    /**
     * Takes effect on the loop's next pass, which pauses the old screen and resumes the new one.
     */
    public final void setScreen(int idx){
        this.screenIndex = idx;
    }

    /**
     * Each screen's id is its array index: 0 SoundMenu, 1 SplashScreen, 2 ConfigScreen (read by
     * saveSettings), 3 Game. While paused, only tick runs, so neither screens nor audio are
     * updated.
     */
    public final void run(){
        try{
            screens = new BaseScreen[]{ new SoundMenu(), new SplashScreen(), new ConfigScreen(), new Game() };
            for(int i = 0; i < screens.length; i++) screens[i].currentId = i;
            screenIndex = 0;
            while(true){
                if(!paused){
                    if(screenIndex != lastScreen){
                        if(currentScreen != null) currentScreen.pause();
                        lastScreen = screenIndex;
                        currentScreen = screens[lastScreen];
                        currentScreen.resume();
                        repaintNeeded = true;
                    }
                    // A screen whose own paused flag is set is neither updated here nor refreshed
                    // in render.
                    if(!currentScreen.paused) currentScreen.update();
                    tick();
                    AudioBase.updateAudio();
                }else{
                    tick();
                }
                if(errorLines != null){
                    // The error display is redrawn and flushed every 100 ms until errorLines
                    // becomes null. If a draw fails, the Graphics is fetched again and drawing
                    // retried.
                    try{ Thread.sleep(100L); }catch(Exception ex){}
                    Graphics eg = getGraphics();
                    while(errorLines != null){
                        try{
                            int lineCount = errorLines.size();
                            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                            int lineH = f.getHeight();
                            eg.setFont(f);
                            AudioBase.resetClip(eg);
                            eg.setColor(5267584);
                            eg.fillRect(0, 0, designWidth, designHeight);
                            // The lines are stacked around the centre: three 15-pixel lines on a
                            // 320-high design start at y 137, each anchored top and horizontally
                            // centred.
                            int cy = (designHeight - lineH * lineCount) >> 1;
                            int cx = designWidth >> 1;
                            for(int i = 0; i < lineCount; i++){
                                String msg = (String)errorLines.elementAt(i);
                                eg.setColor(0);
                                eg.drawString(msg, cx + 2, cy + 2, 17);
                                eg.setColor(16316664);
                                eg.drawString(msg, cx, cy, 17);
                                cy += lineH;
                            }
                            flushGraphics();
                            Thread.sleep(100L);
                        }catch(Exception ex){
                            eg = getGraphics();
                        }
                    }
                }
            }
        }catch(Exception ex){
            // Any exception that escapes the loop ends the thread.
            return;
        }
    }

    /**
     * landscape follows the aspect ratio: 320x240 sets it and 240x320 clears it.
     */
    private static void setDesignSize(int w, int h){
        designWidth = w;
        designHeight = h;
        landscape = designWidth > designHeight;
    }

    protected final synchronized void sizeChanged(int w, int h){
        // Each size change (even one ignored here) may give the canvas a new off-screen buffer.
        if(AudioBase.graphics != null) setupGraphics(getGraphics());
        // Accepted only for a change to 240x320 or 320x240 in which both sides differ from the
        // current design size, i.e. a rotation between the two. The letterbox geometry from
        // setupGraphics's first call is kept.
        if(designWidth != w && designHeight != h &&
           (w == 240 || h == 240) && (w == 320 || h == 320) && w != h){
            setDesignSize(w, h);
            if(currentScreen != null) BaseScreen.applyDisplayMode();
        }
    }
}
