/*
 * Stand-in for the M3G renderer (JSR-184), used because no registry serves one. It keeps what is
 * set on it and hands it back; nothing is drawn.
 */
package javax.microedition.m3g;

import java.util.Hashtable;
import java.util.Vector;

/** The single 3D context: it binds a target, keeps lights and a camera, and draws nothing. */
public class Graphics3D {
    private static Graphics3D instance;

    private Object target;
    private final Vector lights = new Vector();
    private Camera camera;
    private Object3D lastRendered;
    private Camera lastCamera;
    private int renderCount;

    private Graphics3D() {
    }

    /** Returns the one Graphics3D. */
    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /** Returns a table whose "numTextureUnits" is an Integer (2). */
    public static Hashtable getProperties() {
        Hashtable properties = new Hashtable();
        properties.put("numTextureUnits", Integer.valueOf(2));
        return properties;
    }

    /** Binds target (an lcdui Graphics or an Image2D); depth and hints are ignored. */
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = target;
    }

    /** Returns the bound target, or null. */
    public Object getTarget() {
        return target;
    }

    /** Unbinds the target. */
    public void releaseTarget() {
        target = null;
    }

    /** Sets the viewport; nothing is kept. */
    public void setViewport(int x, int y, int width, int height) {
    }

    /** Clears the target with background; nothing is drawn. */
    public void clear(Background background) {
    }

    /** Adds light with transform (null for identity) and returns its index. */
    public int addLight(Light light, Transform transform) {
        lights.addElement(light);
        return lights.size() - 1;
    }

    /** Removes every light. */
    public void resetLights() {
        lights.removeAllElements();
    }

    /** Sets the camera used by render(Node, Transform); its transform is not kept. */
    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
    }

    /** Renders world; only records it, its active camera and the count of render calls. */
    public void render(World world) {
        lastRendered = world;
        lastCamera = world.getActiveCamera();
        renderCount++;
    }

    /** Renders node with transform; only records the node. */
    public void render(Node node, Transform transform) {
        lastRendered = node;
    }

    /** Stand-in only: returns the world or node given to the last render call, or null. */
    public Object3D getLastRendered() {
        return lastRendered;
    }

    /** Stand-in only: the active camera of the world last rendered, or null. */
    public Camera getLastCamera() {
        return lastCamera;
    }

    /** Stand-in only: how many times render(World) was called. */
    public int getRenderCount() {
        return renderCount;
    }
}
