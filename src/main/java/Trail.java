/**
 * Draws a dotted guide line for a GameBoard. setSegment stores a start point, the length to a
 * target point and the sine and cosine of its angle. update then places the moving end along that
 * direction, scaled by the board's sinAngle, so the line grows and shrinks with that board value.
 * draw paints 2x2 translucent dots every 4 pixels, either vertically or horizontally, kept inside
 * a play area derived from DisplayConfig's design size. The dots stay on a 4-pixel grid measured
 * from the start point, and a vertical line can skip a marked band.
 */
public final class Trail extends Piece {
    private static int[] dotPixels = new int[4];
    public boolean vertical;
    private float startX;
    private float startY;
    private float posX;
    private float posY;
    private float endX;
    private float endY;
    private float sinAngle;
    private float cosAngle;
    private float length;
    private boolean marked;
    private int markTop;
    private int markBottom;

    public Trail(GameBoard board) {
        super(board);
    }

    /**
     * The moving end posX/posY starts at the given point, and setSegment later copies it as the
     * segment start.
     */
    public final void setStart(float x, float y, float px, float py) {
        setPosition(x, y, scale);
        this.posX = px;
        this.posY = py;
    }

    public final void setSegment(int mode, float x0, float y0, float x1, float y1, float alpha) {
        moveTo(mode, x0, y0, scale, alpha);
        this.startX = this.posX;
        this.startY = this.posY;
        this.endX = x1;
        this.endY = y1;
        float dx = this.endX - this.startX;
        float dy = this.endY - this.startY;
        this.length = (float) Math.sqrt(dx * dx + dy * dy);
        // angleOf is scaled by π/180, a degrees-to-radians factor; update subtracts the sine term
        // because screen y grows downward.
        float angle = angleOf(dx, dy) * 0.017453292F;
        this.sinAngle = (float) Math.sin(angle);
        this.cosAngle = (float) Math.cos(angle);
    }

    public final void setMark(float top, float bottom) {
        markTop = (int) top;
        markBottom = (int) bottom;
        marked = true;
    }

    public final void clearMark() {
        marked = false;
    }

    public final void update() {
        super.update();
        posX = startX + length * cosAngle * board.sinAngle;
        posY = startY - length * sinAngle * board.sinAngle;
    }

    public final void draw() {
        // translucent white 2x2 dots, spaced 4 pixels apart
        int color = Math.max((int) (alpha * 0.75F) - 60, 8) << 24 | 0xffffff;
        for (int k = dotPixels.length - 1; k >= 0; k--) {
            dotPixels[k] = color;
        }
        if (vertical) {
            int pos;
            if ((pos = (int) x - 1) >= DisplayConfig.designWidth * 50 / 1000 && pos < DisplayConfig.designWidth * 950 / 1000) {
                int start;
                if (y < DisplayConfig.designHeight * 40 / 1000 + 16 + DisplayConfig.designHeight * 30 / 1000 + 12) {
                    // Rounds up to the first grid step at or below the top limit, so dots stay on
                    // the 4-pixel grid from y: with y 100 and limit 110, (10+3)/4 = 3 steps gives
                    // start 112.
                    start = (int) y + ((DisplayConfig.designHeight * 40 / 1000 + 16 + DisplayConfig.designHeight * 30 / 1000 + 12 - (int) y + 4 - 1) / 4 << 2);
                } else {
                    start = (int) y;
                }
                int end;
                if (posY > DisplayConfig.designHeight - 20) {
                    // Rounds down to the last grid step above the bottom limit: with y 100 and
                    // limit 130, 30/4 = 7 steps gives end 128.
                    end = (int) y + ((DisplayConfig.designHeight - 20 - (int) y) / 4 << 2);
                } else {
                    end = (int) posY;
                }
                // With a mark set and no board animation, the trail breaks in two: dots before
                // markTop, then dots resuming at the first grid step at or past markBottom.
                if (!board.animating && marked) {
                    for (int p = start; p < markTop; p += 4) {
                        graphics.drawRGB(dotPixels, 0, 2, pos, p, 2, 2, true);
                    }
                    for (int p = start + ((markBottom - start + 4 - 1) / 4 << 2); p < end; p += 4) {
                        graphics.drawRGB(dotPixels, 0, 2, pos, p, 2, 2, true);
                    }
                } else {
                    for (int p = start; p < end; p += 4) {
                        graphics.drawRGB(dotPixels, 0, 2, pos, p, 2, 2, true);
                    }
                }
            }
        } else {
            int pos;
            // The horizontal case clips against the same area with the axes swapped, and its right
            // edge is also rounded down to the grid.
            if ((pos = (int) y - 1) >= DisplayConfig.designHeight * 40 / 1000 + 16 + DisplayConfig.designHeight * 30 / 1000 + 12 && pos < DisplayConfig.designHeight - 20) {
                int start;
                if (x < DisplayConfig.designWidth * 50 / 1000) {
                    start = (int) x + ((DisplayConfig.designWidth * 50 / 1000 - (int) x + 4 - 1) / 4 << 2);
                } else {
                    start = (int) x;
                }
                int end;
                if (posX > DisplayConfig.designWidth * 950 / 1000) {
                    end = (int) x + ((DisplayConfig.designWidth * 950 / 1000 - (int) x) / 4 << 2);
                } else {
                    end = (int) posX;
                }
                for (; start < end; start += 4) {
                    graphics.drawRGB(dotPixels, 0, 2, start, pos, 2, 2, true);
                }
            }
        }
    }
}
