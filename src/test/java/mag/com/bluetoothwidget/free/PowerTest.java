/*
 * Exercises the power switch on MainActivity and the BluetoothMusic service it starts. It covers
 * the device-selector notification, battery-level broadcasts to the widget, notification and
 * listeners, spoken warnings, the SettingSpeak screen, voice commands, the watchdog worker and the
 * battery-check worker. setUp bonds three headphone devices in a fixed order, so positions 0 to 2
 * are Dev0 to Dev2; it also resets static device, position, counter and flag state and installs a
 * test WorkManager. Robolectric only records service starts, so powerOn builds the service from
 * the intent MainActivity sent. It keeps that controller so the service can be destroyed after
 * each test.
 */
package mag.com.bluetoothwidget.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import batteryalarm.BatteryAlarmScheduler;
import mag.com.bluetoothwidget.free.alarm.TimerServiceWorker;
import mag.com.bluetoothwidget.free.alarm.TimerWorker;
import mag.com.bluetoothwidget.free.batt.service.BatteryBTService;
import mag.com.bluetoothwidget.free.batt.speak.SettingSpeak;
import mag.com.bluetoothwidget.free.tws.NoBTActivity;
import preferences.PreferenceHelper;

/** Power switch, device-selector notification, battery events, speech, voice command, workers. */
@RunWith(RobolectricTestRunner.class)
public class PowerTest {
    private Application app;
    private SharedPreferences prefs;
    private final BluetoothDevice[] devs = new BluetoothDevice[3];
    /**
     * Insertion-ordered so the bonded set keeps Dev0, Dev1 and Dev2 in that order.
     */
    private final Set<BluetoothDevice> bonded = new LinkedHashSet<>();
    private MainActivity main;
    private ServiceController<BluetoothMusic> music;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.POST_NOTIFICATIONS");
        // The test WorkManager runs enqueued work synchronously and lets delays be met by hand
        // through its test driver.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        prefs = PreferenceHelper.getPreferences(app);
        // These statics survive between tests in the same process, so each is reset here.
        InfoWidget.devices = null;
        InfoWidget.position = 0;
        App.deviceCount = 0;
        BluetoothReceiver.forceSpeak = false;
        mag.com.bluetoothwidget.free.tws.TWSService.serviceRunning = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (int i = 0; i < 3; i++) {
            devs[i] = adapter.getRemoteDevice("00:11:22:33:44:5" + i);
            shadowOf(devs[i]).setName("Dev" + i);
            shadowOf(devs[i]).setAlias("Dev" + i);
            shadowOf(devs[i]).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                    ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES)));
            bonded.add(devs[i]);
        }
        shadowOf(adapter).setBondedDevices(bonded);
    }

    @After
    public void tearDown() {
        // the service's receivers sit in the process-wide LocalBroadcastManager
        if (music != null) music.destroy();
    }

    /** Opens MainActivity (its onResume turns the power switch on) and runs the service it starts. */
    private void powerOn() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 200 ms of clock lets onResume's posted switch-on run, which starts the service.
        idle(200);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothMusic.class.getName(), start.getComponent().getClassName());
        // The service is created and started here from the recorded intent, with start id 1.
        music = Robolectric.buildService(BluetoothMusic.class, start).create().startCommand(0, 1);
        idle(0);
    }

    private void idle(long ms) {
        // Advances the clock by ms and runs every task due by then; idle(0) runs only what is due
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View notification() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Id 456194 is the device-selector notification; applying its RemoteViews without a parent
        // gives views to read.
        return shadowOf(nm).getNotification(456194).contentView.apply(app, null);
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void batteryEvent(int level) {
        // Uses the platform's battery-level action and extra, named by string, and always reports
        // for Dev0.
        app.sendBroadcast(new Intent("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, devs[0]).putExtra("android.bluetooth.device.extra.BATTERY_LEVEL", level));
        idle(0);
    }

    /** The spoken text of the engine made since the last call, or null when none was made. */
    private TextToSpeech lastTts;

    private String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // An engine already seen means nothing new was spoken since the last call.
        if (tts == null || tts == lastTts) return null;
        lastTts = tts;
        // The shadow engine does not initialise itself, so onInit is fired with SUCCESS before the
        // spoken text is read.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void powerOnShowsSelectedDeviceAndOffStopsService() throws Exception {
        powerOn();
        View v = notification();
        // Position 0 was reset in setUp, so the first bonded device is shown.
        assertEquals("Dev0", text(v, R.id.dev_name));
        assertTrue(BluetoothMusic.running);
        ((Switch) main.findViewById(R.id.switch1)).setChecked(false);
        assertEquals(BluetoothMusic.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs.getBoolean("flagPower", true));
        // timuuid holds the id of the watchdog work, which switching off must cancel.
        UUID watchdog = UUID.fromString(prefs.getString("timuuid", ""));
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfoById(watchdog).get().getState());
    }

    @Test
    public void noBondedDeviceKeepsSwitchOff() {
        bonded.clear();
        // An empty bonded set leaves nothing to select.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(200);
        Switch power = main.findViewById(R.id.switch1);
        power.setChecked(true);
        // The switch flips back at once, and no service is started.
        assertFalse(power.isChecked());
        assertNull(shadowOf(app).getNextStartedService());
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals(app.getString(R.string.no_device), ((TextView) toast.findViewById(R.id.toast_text)).getText().toString());
    }

    @Test
    public void arrowsStepAndOkSelectsAndConnects() {
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        // The proxy's mAdapter field is set by reflection so the A2DP proxy has an adapter.
        ReflectionHelpers.setField(a2dp, "mAdapter", BluetoothAdapter.getDefaultAdapter());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        powerOn();
        // RAIT, as named here, steps forward: Dev0 becomes Dev1.
        app.sendBroadcast(new Intent("android.appwidget.action.ACTION_NOTIF_RAIT"));
        idle(0);
        assertEquals("Dev1", text(notification(), R.id.dev_name));
        assertEquals(View.GONE, notification().findViewById(R.id.battery_row).getVisibility()); // no level known yet
        app.sendBroadcast(new Intent("android.appwidget.action.ACTION_NOTIF_LEFT"));
        // Two steps back from position 1 go from 1 to 0, then wrap to 2.
        app.sendBroadcast(new Intent("android.appwidget.action.ACTION_NOTIF_LEFT"));
        idle(0);
        assertEquals("Dev2", text(notification(), R.id.dev_name));
        app.sendBroadcast(new Intent("android.appwidget.action.ACTION_NOTIF_OK"));
        idle(0);
        // OK makes the shown device the selected one, both in memory and in widget_posic.
        assertEquals(2, InfoWidget.position);
        assertEquals(2, prefs.getInt("widget_posic", -1));
        boolean connecting = false;
        // Looks among all sent broadcasts for a STATE_CONNECT message flagged as in progress.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            connecting |= "STATE_CONNECT".equals(i.getStringExtra("btMessage")) && i.getBooleanExtra("progress", false);
        assertTrue(connecting);
        assertTrue(InfoWidget.devices[2].busy);
    }

    @Test
    public void batteryLevelEventIsStoredBroadcastAndShown() {
        powerOn();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A home-screen widget is created so the level update has a view to write into.
        int widget = widgets.createWidget(InfoWidget.class, R.layout.info_layout);
        batteryEvent(40);
        assertEquals(40, InfoWidget.devices[0].batteryLevel);
        assertEquals("40", text(widgets.getViewFor(widget), R.id.battery));
        View v = notification();
        assertEquals(View.VISIBLE, v.findViewById(R.id.battery_row).getVisibility());
        assertEquals("40", text(v, R.id.battery_num));
        Intent sent = null;
        // Keeps the last matching broadcast.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ("mag.com.battery.level".equals(i.getAction())) sent = i;
        assertEquals(40, sent.getIntExtra("level", 0));
        assertEquals(0, sent.getIntExtra("posic_dev", -1));
        // the system recreates the sticky service: each event is still handled once
        music.destroy();
        // Rebuilt without an intent, as a sticky service is restarted; the old instance's
        // receivers must be gone, or the level would be sent twice.
        music = Robolectric.buildService(BluetoothMusic.class).create().startCommand(0, 1);
        batteryEvent(60);
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "mag.com.battery.level".equals(i.getAction()) && i.getIntExtra("level", 0) == 60).count());
    }

    @Test
    public void levelAtOrBelowSpeakLevelIsSpokenNotTooOften() {
        // Speaking is on with a threshold of 50, so levels above it stay silent.
        prefs.edit().putBoolean("switchspeak", true).putInt("speakLevel", 50).apply();
        powerOn();
        batteryEvent(60);
        assertNull(spoken());
        batteryEvent(50);
        assertEquals(app.getString(R.string.chargerate_default_text) + " 50%", spoken());
        // Too soon after the last warning, so 40 is not spoken.
        batteryEvent(40);
        assertNull(spoken());
        // Moving the last-spoken time 21 s back is enough for the next warning.
        prefs.edit().putLong("timeTreakRepit", System.currentTimeMillis() - 21000).apply();
        batteryEvent(40);
        assertEquals(app.getString(R.string.chargerate_default_text) + " 40%", spoken());
    }

    @Test
    public void settingSpeakTestSpeaksAndVoiceSwitchEnablesNoBTActivity() {
        SettingSpeak act = Robolectric.buildActivity(SettingSpeak.class).setup().get();
        ((EditText) act.findViewById(R.id.speakEdit)).setText("Buds");
        // The test button speaks the entered text followed by 50%.
        act.findViewById(R.id.test).performClick();
        assertEquals("Buds 50%", spoken());
        ((Switch) act.findViewById(R.id.switch_volume_commad)).setChecked(true);
        ComponentName noBt = new ComponentName(app, NoBTActivity.class);
        // Turning the voice-command switch on enables NoBTActivity and opens the voice command
        // activity.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(noBt));
        assertEquals(Intent.ACTION_VOICE_COMMAND, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void settingSpeakReleasesItsEnginesAndStoresTheVolumeLetGo() throws Exception {
        ActivityController<SettingSpeak> c = Robolectric.buildActivity(SettingSpeak.class).setup();
        SettingSpeak act = c.get();
        TextToSpeech resumed = ShadowTextToSpeech.getLastTextToSpeechInstance();
        act.findViewById(R.id.test).performClick();
        TextToSpeech test = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Pressing test replaces the engine made on resume, and that engine is shut down.
        assertTrue(shadowOf(resumed).isShutdown());
        // 100 ms lets the screen finish drawing before the engine reports.
        idle(100);
        // the engine reports the utterance's start on one of its own threads, once the screen is drawn
        Throwable[] thrown = new Throwable[1];
        // Calling the listener off the main thread checks that its view changes are passed to the
        // main thread instead of failing.
        Thread t = new Thread(() -> {
            try {
                shadowOf(test).getUtteranceProgressListener().onStart("u");
            } catch (Throwable e) {
                thrown[0] = e;
            }
        });
        t.start();
        t.join();
        assertNull(thrown[0]);
        idle(0);
        // Only after idling does the posted update hide the progress bar.
        assertEquals(View.GONE, act.findViewById(R.id.loading_progressBar).getVisibility());
        // a tap on the volume bar is stored as the bar shows it once the finger lifts
        SeekBar vol = act.findViewById(R.id.sc_volume);
        // Sends down and up at 30% of the width, at mid-height.
        for (int a : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            vol.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, vol.getWidth() * 0.3f, vol.getHeight() / 2f, 0));
        // The tap must have moved the bar away from 10.
        assertNotEquals(10, vol.getProgress());
        assertEquals(vol.getProgress(), prefs.getInt("volumSpeech", -1));
        // A pause and resume shut down the engine made by the test button.
        c.pause().resume();
        assertTrue(shadowOf(test).isShutdown());
        TextToSpeech last = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Destroying the activity shuts down the engine made last.
        c.pause().stop().destroy();
        assertTrue(shadowOf(last).isShutdown());
    }

    @Test
    public void voiceCommandReadsHeadsetBattery() {
        // The headset connects for Dev1 while power is off and no service is running.
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, devs[1]).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        idle(0);
        // Only create runs, and the voice-command intent makes it start one battery read.
        Robolectric.buildActivity(NoBTActivity.class, new Intent(Intent.ACTION_VOICE_COMMAND)).create();
        Intent read = shadowOf(app).getNextStartedService();
        assertEquals(BatteryBTService.class.getName(), read.getComponent().getClassName());
        // The read is for the connected headset, Dev1, and forceSpeak is set so the result is
        // spoken.
        assertEquals(devs[1], read.getParcelableExtra("device.extra"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(BluetoothReceiver.forceSpeak);

        powerOn();
        InfoWidget.position = 2;
        // With power on and position 2 selected, MainActivity reads the selected device instead of
        // the headset.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VOICE_COMMAND)).create();
        read = shadowOf(app).getNextStartedService();
        assertEquals(devs[2], read.getParcelableExtra("device.extra"));
    }

    @Test
    public void watchdogIsAnsweredAndRestartsTheServiceWhenGone() throws Exception {
        // Baseline count, since earlier tests in the process may leave receivers.
        int replyReceivers = pongReceivers();
        powerOn();
        WorkManager wm = WorkManager.getInstance(app);
        // Two seconds with the service alive: the watchdog gets its answer and starts nothing.
        idle(2000);
        assertNull(shadowOf(app).getNextStartedService());
        // timuuid now names the next watchdog run, which is waiting on its delay.
        UUID next = UUID.fromString(prefs.getString("timuuid", ""));
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfoById(next).get().getState());
        music.destroy();
        music = null;
        // With the service gone, meeting the delay runs the watchdog, which gets no answer and
        // starts the service again.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(next);
        idle(2000);
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothMusic.class.getName(), restart.getComponent().getClassName());
        music = Robolectric.buildService(BluetoothMusic.class, restart).create().startCommand(0, 1);
        idle(2000);
        ((Switch) main.findViewById(R.id.switch1)).setChecked(false);
        // After power off, no watchdog run may still be waiting.
        for (WorkInfo w : wm.getWorkInfosByTag(TimerServiceWorker.class.getName()).get())
            assertNotEquals(WorkInfo.State.ENQUEUED, w.getState());
        assertEquals("each run's reply receiver is gone", replyReceivers, pongReceivers());
    }

    /** The PONG receivers in the process-wide LocalBroadcastManager. */
    private int pongReceivers() {
        // Reads LocalBroadcastManager's private map from action to receiver records by reflection;
        // a missing entry means none.
        List<?> r = (List<?>) ((Map<?, ?>) ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mActions"))
                .get("mag.com.bluetoothwidget.free.PONG");
        return r == null ? 0 : r.size();
    }

    @Test
    public void batteryCheckIntervalEnqueuesTimerWorker() throws Exception {
        // Interval setting 2 turns the battery check on.
        prefs.edit().putInt("batt_time_up", 2).apply();
        powerOn();
        WorkInfo work = WorkManager.getInstance(app).getWorkInfoById(BatteryAlarmScheduler.workId).get();
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertTrue(work.getTags().contains(TimerWorker.class.getName()));
        // a new interval from the settings tab while the monitor runs takes effect at once
        main.findViewById(R.id.btn2).performClick();
        // Idled so the tab opened by btn2 is in place before its interval spinner is changed.
        idle(0);
        ((Spinner) main.findViewById(R.id.batt_time_up)).setSelection(3);
        idle(0);
        // The old work is cancelled, and a new one is enqueued under a new id kept in workId.
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfoById(work.getId()).get().getState());
        UUID pending = BatteryAlarmScheduler.workId;
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfoById(pending).get().getState());
        // after a process restart the kept id is gone; turning the check off still cancels the pending work
        BatteryAlarmScheduler.workId = null;
        ((Spinner) main.findViewById(R.id.batt_time_up)).setSelection(0);
        idle(0);
        // Setting 0 turns the check off, and the pending work is cancelled even though workId was
        // cleared.
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfoById(pending).get().getState());
    }
}
