package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's 3D API (M3G, JSR-184), which no package serves: an Image2D here keeps
 * only the format and the size of the picture it is made from.
 */
public class Image2D {
    private final int format;
    private final int width;
    private final int height;

    public Image2D(int format, Object image) {
        this.format = format;
        this.width = ((Image) image).getWidth();
        this.height = ((Image) image).getHeight();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
