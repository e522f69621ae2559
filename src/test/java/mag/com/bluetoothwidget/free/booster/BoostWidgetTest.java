/*
 * Checks that the booster widget's bolt icon follows the lifetime of BoosterService and that a tap
 * opens the app at the booster tab. The widget's inflated root view is itself the ImageView, and
 * its drawable is compared by resource id. Creating the service turns the icon white and
 * destroying it turns it grey. The intent started by the tap carries action mag.position and
 * keystart 4.
 */
package mag.com.bluetoothwidget.free.booster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import mag.com.bluetoothwidget.free.R;

@RunWith(RobolectricTestRunner.class)
public class BoostWidgetTest {
    @Test
    public void boltFollowsBoosterAndTapOpensBoosterTab() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager awm = shadowOf(AppWidgetManager.getInstance(app));
        ImageView v = (ImageView) awm.getViewFor(awm.createWidget(BoostWidget.class, R.layout.widget_boost));
        assertEquals(R.mipmap.ic_bolt_grey, shadowOf(v.getDrawable()).getCreatedFromResId());
        ServiceController<BoosterService> booster = Robolectric.buildService(BoosterService.class).create();
        assertEquals(R.mipmap.ic_bolt_white, shadowOf(v.getDrawable()).getCreatedFromResId());
        booster.destroy();
        assertEquals(R.mipmap.ic_bolt_grey, shadowOf(v.getDrawable()).getCreatedFromResId());
        v.performClick();
        // Runs the main looper so the start posted by the click is recorded before it is read.
        ShadowLooper.idleMainLooper();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("mag.position", i.getAction());
        assertEquals(4, i.getIntExtra("keystart", 0));
    }
}
