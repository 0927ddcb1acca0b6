/*
 * Stand-in for the M3G renderer (JSR-184), used because no registry serves one. It keeps what is
 * set on it and hands it back; nothing is drawn.
 */
package javax.microedition.m3g;

/** An object with a translation, an orientation (angle in degrees about an axis) and a scale. */
public abstract class Transformable extends Object3D {
    private final float[] translation = new float[3];
    private final float[] orientation = new float[4];
    private final float[] scale = {1.0f, 1.0f, 1.0f};
    private final float[] general = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    /** Sets the translation. */
    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    /** Sets the orientation as angle degrees about the axis (ax, ay, az). */
    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation[0] = angle;
        orientation[1] = ax;
        orientation[2] = ay;
        orientation[3] = az;
    }

    /** Sets the scale factors. */
    public void setScale(float sx, float sy, float sz) {
        scale[0] = sx;
        scale[1] = sy;
        scale[2] = sz;
    }

    /** Sets the general matrix that follows translation, rotation and scale. */
    public void setTransform(Transform transform) {
        transform.get(general);
    }

    /** Copies the translation into xyz. */
    public void getTranslation(float[] xyz) {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    /** Stores translation x rotation x scale x the general matrix into transform. */
    public void getTransform(Transform transform) {
        float[] r = {1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f};
        float x = orientation[1];
        float y = orientation[2];
        float z = orientation[3];
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        if (orientation[0] != 0.0f && length != 0.0f) {
            x /= length;
            y /= length;
            z /= length;
            double angle = Math.toRadians(orientation[0]);
            float c = (float) Math.cos(angle);
            float s = (float) Math.sin(angle);
            float t = 1.0f - c;
            r[0] = t * x * x + c;
            r[1] = t * x * y - s * z;
            r[2] = t * x * z + s * y;
            r[3] = t * x * y + s * z;
            r[4] = t * y * y + c;
            r[5] = t * y * z - s * x;
            r[6] = t * x * z - s * y;
            r[7] = t * y * z + s * x;
            r[8] = t * z * z + c;
        }
        float[] m = new float[16];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                m[row * 4 + col] = r[row * 3 + col] * scale[col];
            }
            m[row * 4 + 3] = translation[row];
        }
        m[15] = 1.0f;
        float[] product = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                for (int k = 0; k < 4; k++) {
                    product[row * 4 + col] += m[row * 4 + k] * general[k * 4 + col];
                }
            }
        }
        transform.set(product);
    }
}
