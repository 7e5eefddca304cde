/*
 * Spins the action-bar title image one full turn whenever animate gets a non-zero colour filter
 * index, and restarts the turn from zero if an earlier one is still running.
 */
package nocrop;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

/**
 * The title image in the action bar, which turns once each time a colour filter is chosen.
 */
public class AnimatedTitle {
    private static final long DURATION = 600;

    private final ImageView title;

    public AnimatedTitle(ImageView title, Activity activity, Context context) {
        this.title = title;
    }

    /**
     * Runs the animation for a colour filter and returns true; index 0, no filter, returns false
     * and leaves the title still.
     */
    public boolean animate(int colorFilterIndex) {
        if (colorFilterIndex == 0) {
            return false;
        }
        // Cancelling and zeroing first makes a second call run a full 0 to 360 turn, because a
        // title already at 360 would not move when asked to reach 360 again.
        title.animate().cancel();
        title.setRotation(0);
        title.animate().rotation(360).setDuration(DURATION).start();
        return true;
    }
}
