/*
 * Stand-in for the M3G renderer (JSR-184), used because no registry serves one. It keeps what is
 * set on it and hands it back; nothing is drawn.
 */
package javax.microedition.m3g;

/** A texture made from an Image2D, with its blending and filtering settings. */
public class Texture2D extends Transformable {
    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_LINEAR = 209;
    public static final int FILTER_NEAREST = 210;
    public static final int FUNC_ADD = 224;
    public static final int FUNC_BLEND = 225;
    public static final int FUNC_DECAL = 226;
    public static final int FUNC_MODULATE = 227;
    public static final int FUNC_REPLACE = 228;
    public static final int WRAP_CLAMP = 240;
    public static final int WRAP_REPEAT = 241;

    private final Image2D image;
    private int blending = FUNC_MODULATE;
    private int blendColor;
    private int levelFilter = FILTER_BASE_LEVEL;
    private int imageFilter = FILTER_NEAREST;
    private int wrappingS = WRAP_REPEAT;
    private int wrappingT = WRAP_REPEAT;

    /** Makes a texture from image with FUNC_MODULATE blending and base-level nearest filtering. */
    public Texture2D(Image2D image) {
        this.image = image;
    }

    /** Sets the blending function, one of FUNC_ADD to FUNC_REPLACE. */
    public void setBlending(int func) {
        blending = func;
    }

    /** Returns the blending function. */
    public int getBlending() {
        return blending;
    }

    /** Sets the RGB colour used by FUNC_BLEND. */
    public void setBlendColor(int rgb) {
        blendColor = rgb & 0xFFFFFF;
    }

    /** Sets the mipmap level filter and the image filter (FILTER_ constants). */
    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    /** Sets the wrapping in s and t, WRAP_CLAMP or WRAP_REPEAT. */
    public void setWrapping(int wrapS, int wrapT) {
        wrappingS = wrapS;
        wrappingT = wrapT;
    }
}
