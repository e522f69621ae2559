/*
 * Runs the BluetoothWidget service with a stored headset name, a battery-check interval and the
 * A2DP profile flag, then inspects the notification with id 101 that it posts. The notification's
 * RemoteViews are inflated into real views so their texts can be read and their buttons clicked.
 * Level messages are sent as broadcasts, and their handling only runs once the main looper is
 * idled.
 */
package mag.com.bluetoothwidget.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BluetoothWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BluetoothWidget> service;

    @Before
    public void setUp() {
        // Reset because the static position survives between tests in the same process.
        InfoWidget.position = 0;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("btHeadName", "Buds")
                .putInt("batt_time_up", 2).putBoolean("blPROFILE_A2DP", true).commit();
        // Started with start id 1; the last test starts it again with id 2 before destroying it.
        service = Robolectric.buildService(BluetoothWidget.class, new Intent(app, BluetoothWidget.class)).create().startCommand(0, 1);
    }

    private View shown() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101);
        // Applying the RemoteViews into a FrameLayout parent gives a real view tree to query and
        // click.
        return n.contentView.apply(app, new FrameLayout(app));
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void notificationShowsNameAndTimer() {
        View v = shown();
        assertEquals("Buds", text(v, R.id.ntextWidget));
        // Interval setting 2 is shown as five minutes.
        assertEquals("5 min.", text(v, R.id.textTimer));
        // With no level received yet, the battery text is the time30 string.
        assertEquals(app.getString(R.string.time30), text(v, R.id.txtNotifBat));
    }

    @Test
    public void phoneButtonSendsInfoWidgetAction() {
        shown().findViewById(R.id.nimgphone).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(InfoWidget.ACTION_PHONE, last.getAction());
        // The broadcast is explicit and addressed to the InfoWidget class.
        assertEquals(InfoWidget.class.getName(), last.getComponent().getClassName());
    }

    @Test
    public void levelMessageUpdatesNotification() {
        app.sendBroadcast(new Intent("mag.com.batt.message").putExtra("btMessage", 7576).putExtra("level", 73).putExtra("posic_dev", 0));
        // The service handles the broadcast on the main looper, which Robolectric runs only when
        // it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("73%", text(shown(), R.id.txtNotifBat));
        // started again, then stopped: no receiver of either start brings the notification back
        service.startCommand(0, 2).destroy();
        app.sendBroadcast(new Intent("mag.com.batt.message").putExtra("btMessage", 7576).putExtra("level", 60).putExtra("posic_dev", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101));
    }
}
