import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseScreen {

    /**
     * The minimum value makes the first update fire at once, moving selection to step 0.
     */
    private long nextStepTime = Long.MIN_VALUE;

    private Image image;

    private int color;

    /**
     * Drops the splash images and the screen slot so memory is reclaimed before the next screen
     * loads.
     */
    public final void pause() {
        super.pause();
        image = null;
        releaseImages(0, 2);
        engine.screens[1] = null;
        System.gc();
    }

    public final void update() {
        long now;
        // The non-short-circuit | makes DisplayConfig.tick() run every frame, even when the timer
        // has already expired.
        if ((now = System.currentTimeMillis()) > nextStepTime | DisplayConfig.tick()) {
            // Assumes selection starts at -1 so the pre-increment lands on step 0.
            switch (++selection) {
                case 0:
                    color = 0xFFFFFF;
                    image = loadImage(0);
                    showStep(0);
                    nextStepTime = now + 2900L;
                    if (DisplayConfig.player != null) {
                        DisplayConfig.player.play(0, 1);
                    }
                    break;
                case 1:
                    color = 0xFFFFFF;
                    image = loadImage(1);
                    showStep(1);
                    nextStepTime = now + 2900L;
                    break;
                case 2:
                    image = loadVariantImage(2, DisplayConfig.variant);
                    showStep(2);
                    // The last splash holds 19 seconds against 2.9 for the others, unless tick()
                    // reports true first.
                    nextStepTime = now + 19000L;
                    break;
                case 3:
                    // The steps end by switching screens; returning skips the redraw flag set
                    // below.
                    engine.setScreen(2);
                    return;
            }
            engine.redraw = true;
        }
    }

    public final void refresh(boolean force) {
        if (image != null) {
            beginPaint(graphics);
            graphics.setColor(color);
            graphics.fillRect(0, 0, DisplayConfig.width, DisplayConfig.height);
            // Anchor 3 centres the image on the screen midpoint.
            graphics.drawImage(image, DisplayConfig.width / 2, DisplayConfig.height / 2, 3);
        }
    }

    public final void handleElement(Component element, int id) {
    }
}
