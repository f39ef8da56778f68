import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseScreen {

    /**
     * The minimum value makes the first update fire at once, moving state to step 0.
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
        freeImages(0, 2);
        engine.screens[1] = null;
        System.gc();
    }

    public final void update() {
        long now;
        // The non-short-circuit | makes DisplayConfig.consumeAnyPress() run every frame, even when the timer
        // has already expired.
        if ((now = System.currentTimeMillis()) > nextStepTime | DisplayConfig.consumeAnyPress()) {
            // Assumes state starts at -1 so the pre-increment lands on step 0.
            switch (++state) {
                case 0:
                    color = 0xFFFFFF;
                    image = image(0);
                    showStep(0);
                    nextStepTime = now + 2900L;
                    if (DisplayConfig.soundManager != null) {
                        DisplayConfig.soundManager.play(0, 1);
                    }
                    break;
                case 1:
                    color = 0xFFFFFF;
                    image = image(1);
                    showStep(1);
                    nextStepTime = now + 2900L;
                    break;
                case 2:
                    image = loadVariantImage(2, DisplayConfig.landscape);
                    showStep(2);
                    // The last splash holds 19 seconds against 2.9 for the others, unless
                    // DisplayConfig.consumeAnyPress() reports true first.
                    nextStepTime = now + 19000L;
                    break;
                case 3:
                    // The steps end by switching screens; returning skips the redraw flag set
                    // below.
                    engine.setScreen(2);
                    return;
            }
            engine.repaintNeeded = true;
        }
    }

    public final void refresh(boolean force) {
        if (image != null) {
            resetClip(graphics);
            graphics.setColor(color);
            graphics.fillRect(0, 0, DisplayConfig.designWidth, DisplayConfig.designHeight);
            // Anchor 3 centres the image on the screen midpoint.
            graphics.drawImage(image, DisplayConfig.designWidth / 2, DisplayConfig.designHeight / 2, 3);
        }
    }

    /**
     * Frees the images of the steps before this one.
     */
    private void showStep(int step) {
        freeImages(0, step - 1);
    }

    public final void handleElement(Component element, int id) {
    }
}
