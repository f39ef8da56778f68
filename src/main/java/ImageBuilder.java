import javax.microedition.lcdui.Image;

/**
 * An ARGB pixel buffer drawn on through a PixelPainter and turned into a translucent Image.
 */
public final class ImageBuilder {
    int width;
    int height;
    int[] pixels;

    public static ImageBuilder create(int w, int h, int argb) {
        ImageBuilder b = new ImageBuilder();
        b.width = w;
        b.height = h;
        b.pixels = new int[w * h];
        for (int i = b.pixels.length - 1; i >= 0; i--) {
            b.pixels[i] = argb;
        }
        return b;
    }

    public final PixelPainter getPainter() {
        return new PixelPainter(this);
    }

    public final Image toImage() {
        return Image.createRGBImage(pixels, width, height, true);
    }
}
