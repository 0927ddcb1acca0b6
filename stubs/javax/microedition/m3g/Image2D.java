/*
 * Stand-in for the M3G renderer (JSR-184), used because no registry serves one. It keeps what is
 * set on it and hands it back; nothing is drawn.
 */
package javax.microedition.m3g;

/** A 2D image: format, size, and copies of its pixel and palette bytes. */
public class Image2D extends Object3D {
    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final int width;
    private final int height;
    private final byte[] pixels;
    private final byte[] palette;

    /** Makes an empty (mutable) image. */
    public Image2D(int format, int width, int height) {
        this(format, width, height, null, null);
    }

    /** Makes an image from a copy of pixels. */
    public Image2D(int format, int width, int height, byte[] pixels) {
        this(format, width, height, pixels, null);
    }

    /** Makes a palettised image from copies of pixels (one index a pixel) and palette. */
    public Image2D(int format, int width, int height, byte[] pixels, byte[] palette) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = pixels == null ? null : pixels.clone();
        this.palette = palette == null ? null : palette.clone();
    }

    /** Returns the width in pixels. */
    public int getWidth() {
        return width;
    }

    /** Returns the height in pixels. */
    public int getHeight() {
        return height;
    }
}
