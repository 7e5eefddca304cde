package nocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import co.mountainreacher.nocropstories.R;

import externalservices.AnalyticsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoCropActivityTest {

    @Test
    public void startShowsTheMainScreen() {
        NoCropActivity activity = Robolectric.buildActivity(NoCropActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getApplication() instanceof AnalyticsApplication);
        assertNotNull(activity.findViewById(R.id.saveText));
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        Menu menu = bar.getMenu();
        assertNotNull(menu.findItem(R.id.action_save));
        assertNull(menu.findItem(R.id.action_remove_ads));
        assertEquals(8, menu.size());
    }
}
