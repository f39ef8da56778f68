package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the M3G renderer, which no package registry serves: one shared instance that keeps
 * the viewport and the bound target. The match draws itself in 2D, so nothing is rendered here.
 */
public class Graphics3D {

    private static Graphics3D instance;
    private int viewX, viewY, viewWidth, viewHeight;
    private Object target;

    public static Graphics3D getInstance() {
        if (instance == null)
            instance = new Graphics3D();
        return instance;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = target;
    }
}
