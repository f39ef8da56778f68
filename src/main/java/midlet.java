import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: the first startApp builds the canvas and its loop, later ones resume it.
 */
public final class midlet extends MIDlet {

    private DisplayConfig canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new DisplayConfig(this);
            canvas.initGame();
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            canvas.onResume();
        }
    }

    protected void pauseApp() {
        canvas.onPause();
    }

    public void destroyApp(boolean unconditional) {
        canvas.saveSettings();
        notifyDestroyed();
    }
}
