/*
 * Results arrive as Object, so listeners cast to what the action produced.
 */
package util;

/**
 * Called when an action that runs in the background has finished, with its result.
 */
public interface OnActionResultListener {
    void onActionResult(Object object);
}
