/*
 * Stand-in for the M3G renderer (JSR-184), used because no registry serves one. It keeps what is
 * set on it and hands it back; nothing is drawn.
 */
package javax.microedition.m3g;

/** The parts that decide how a submesh looks: layer, textures, material and modes. */
public class Appearance extends Object3D {
    private int layer;
    private final Texture2D[] textures = new Texture2D[2];
    private Material material;
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    private Fog fog;

    /** Makes an appearance with no parts and layer 0. */
    public Appearance() {
    }

    /** Sets the rendering layer. */
    public void setLayer(int layer) {
        this.layer = layer;
    }

    /** Returns the rendering layer. */
    public int getLayer() {
        return layer;
    }

    /** Sets the texture of unit index (0 or 1), or null. */
    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    /** Returns the texture of unit index, or null. */
    public Texture2D getTexture(int index) {
        return textures[index];
    }

    /** Sets the material, or null. */
    public void setMaterial(Material material) {
        this.material = material;
    }

    /** Returns the material, or null. */
    public Material getMaterial() {
        return material;
    }

    /** Sets the compositing mode, or null. */
    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    /** Sets the polygon mode, or null. */
    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    /** Sets the fog. */
    public void setFog(Fog fog) {
        this.fog = fog;
    }
}
