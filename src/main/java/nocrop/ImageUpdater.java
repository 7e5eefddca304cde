/*
 * A single callback with no arguments, so the implementer has to fetch the drawn picture itself.
 */
package nocrop;

/**
 * Repaints the picture on screen once an edit has been drawn.
 */
public interface ImageUpdater {
    void updatePicture();
}
