/*
 * Draws in software into an ImageBuilder's int pixel array, clipped to a rectangle kept in target
 * coordinates. drawImage and fillRect both clip their shape to that rectangle and then walk the
 * target rows, merging each new pixel with the old one through blend. setRegion resets the clip to
 * the whole target before narrowing it, while setClipRect narrows the current clip further.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PixelPainter extends AudioBase {
    private ImageBuilder target;
    Rect clip = new Rect();
    int width;
    int height;
    int color = 0;

    public PixelPainter(ImageBuilder target) {
        this.target = target;
        resetSize();
    }

    private void resetSize() {
        width = target.width;
        height = target.height;
        clip.set(0, 0, width, height);
    }

    /**
     * Two setClipRect calls in a row stack; setRegion starts over from the full target.
     */
    public final void setRegion(int x, int y, int w, int h) {
        resetSize();
        setClipRect(x, y, w, h);
    }

    /**
     * width and height follow the clip's size, not the target's.
     */
    public final void setClipRect(int x, int y, int w, int h) {
        clip.intersect(x, y, x + w, y + h);
        width = clip.right - clip.left;
        height = clip.bottom - clip.top;
    }

    public final void drawImage(Image image, int x, int y, int anchor) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        // Anchor bits follow the MIDP Graphics constants; otherwise top-left.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= imageHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= imageHeight >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= imageWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= imageWidth >> 1;
        }
        Rect r;
        (r = new Rect(x, y, x + imageWidth, y + imageHeight)).intersectWith(this.clip);
        int w;
        int h;
        if ((w = r.right - r.left) > 0 && (h = r.bottom - r.top) > 0) {
            // Offsets into the image for parts clipped off at the left or top: an image at x = -3
            // with the clip starting at 0 reads from srcX 3.
            int srcX = r.left - x;
            int srcY = r.top - y;
            int[] src = new int[w * h];
            image.getRGB(src, 0, w, srcX, srcY, w, h);
            int[] pixels = this.target.pixels;
            int dstIndex = r.top * this.target.width + r.left;
            // skip jumps from the end of one clipped row to the start of the next row in the
            // target.
            int skip = this.target.width - w;
            int srcIndex = 0;
            int srcEnd = h * w;
            while (srcIndex < srcEnd) {
                int rowEnd = srcIndex + w;
                while (srcIndex < rowEnd) {
                    pixels[dstIndex] = blend(src[srcIndex], pixels[dstIndex]);
                    srcIndex++;
                    dstIndex++;
                }
                dstIndex += skip;
            }
        }
    }

    public final void fillRect(int x, int y, int w, int h) {
        Rect r;
        (r = new Rect(x, y, x + w, y + h)).intersectWith(this.clip);
        int rw;
        int rh;
        if ((rw = r.right - r.left) > 0 && (rh = r.bottom - r.top) > 0) {
            int left = r.left;
            int top = r.top;
            int[] pixels = this.target.pixels;
            int skip = this.target.width - rw;
            int i;
            // end is the first index past the last row; the inner loop advances i by rw and the
            // outer step adds skip, landing i at the next row's start.
            int end = (i = top * this.target.width + left) + rh * this.target.width;
            for (; i < end; i += skip) {
                int rowEnd = i + rw;
                for (; i < rowEnd; i++) {
                    pixels[i] = blend(color, pixels[i]);
                }
            }
        }
    }
}
