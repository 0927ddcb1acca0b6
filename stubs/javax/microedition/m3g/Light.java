/*
 * Stand-in for the M3G renderer (JSR-184), used because no registry serves one. It keeps what is
 * set on it and hands it back; nothing is drawn.
 */
package javax.microedition.m3g;

/** A light node; its position comes from the Transformable part. */
public class Light extends Node {
    /** Makes a light. */
    public Light() {
    }
}
