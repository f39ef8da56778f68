import javax.microedition.lcdui.Graphics;

/**
 * The loading animation: while the loop thread is busy loading, this repaints the canvas every
 * period with a row of dots, one of them lit in turn.
 */
public final class FadeTask extends AudioBase implements Runnable {

    private long period;
    private int color;
    private volatile boolean running = true;
    private int frame;

    public FadeTask(long period, int color) {
        this.period = period;
        this.color = color;
    }

    public final void run() {
        while (running) {
            engine.render();
            try {
                Thread.sleep(period);
            } catch (InterruptedException e) {
            }
        }
    }

    public final void stop() {
        running = false;
    }

    final void render(boolean full) {
        Graphics g = graphics;
        resetClip(g);
        if (full || frame == 0) {
            g.setColor(color);
            g.fillRect(0, 0, DisplayConfig.designWidth, DisplayConfig.designHeight);
        }
        int x = (DisplayConfig.designWidth >> 1) - 28;
        int y = DisplayConfig.designHeight >> 1;
        for (int i = 0; i < 5; i++) {
            g.setColor(i == frame % 5 ? 0x102040 : 0xA0A8C0);
            g.fillRect(x + i * 12, y, 8, 8);
        }
        frame++;
    }
}
