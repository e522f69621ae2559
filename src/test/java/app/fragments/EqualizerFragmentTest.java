/*
 * Exercises the booster and sound tab of MainActivity together with BoosterService, which the tab
 * starts and which holds a static LoudnessEnhancer and posts a notification showing the boost
 * level. Tests open the tab with openTab, run the service from the intent the app asked to start,
 * then read results back from preferences, the enhancer's target gain and the notification layout
 * inflated by notifiedLevel. The boost percentage lives in the default preferences under boost and
 * flows from the rotor or the notification buttons into that preference, the gain and the
 * notification text. setUp resets the service statics because tests check them against null.
 */
package app.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import mag.com.bluetoothwidget.free.AudioEffectReceiver;
import mag.com.bluetoothwidget.free.MainActivity;
import mag.com.bluetoothwidget.free.R;
import mag.com.bluetoothwidget.free.booster.BoosterService;
import views.RotorView;

@RunWith(RobolectricTestRunner.class)
public class EqualizerFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        // Every test starts from a boost of 50, which yields the 4000 target gain and the "50"
        // text checked later.
        prefs.edit().putInt("boost", 50).commit();
        BoosterService.instance = null;
        BoosterService.loudnessEnhancer = null;
        // the short sound BoosterService plays before attaching the effect
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
    }

    private Activity openTab() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // btn4 switches the activity to the booster tab. click idles the main looper so the tab's
        // views exist before a test looks them up.
        click(a.findViewById(R.id.btn4));
        return a;
    }

    private static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs BoosterService from the last start the app asked for. */
    private void runStartedBooster() {
        Intent last = null;
        // Drains the queue of started services and keeps only the last intent, skipping earlier
        // start requests.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) last = i;
        assertEquals(BoosterService.class.getName(), last.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is built from that
        // intent, created and given one start command.
        Robolectric.buildService(BoosterService.class, last).create().startCommand(0, 1);
    }

    private String notifiedLevel() {
        // Inflates the notification's RemoteViews into a throwaway parent and reads the vol text,
        // which is the level the user would see.
        View v = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(456131)
                .contentView.apply(app, new FrameLayout(app));
        return ((TextView) v.findViewById(R.id.vol)).getText().toString();
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void boostOnAfterWarningAndOff() {
        Activity a = openTab();
        click(a.findViewById(R.id.swB));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.boost_damage), shadowOf(d).getMessage().toString());
        // Only accepting the damage warning stores bstart and asks for the service to start.
        click(d.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(prefs.getBoolean("bstart", false));
        runStartedBooster();
        // The target gain is the boost times 80, so 50 gives 4000 here and 83 gives 6640 further
        // down.
        assertEquals(4000f, BoosterService.loudnessEnhancer.getTargetGain(), 0);
        assertEquals("50", notifiedLevel());
        click(a.findViewById(R.id.swB));
        // Turning the switch off stops the service, and after that the static enhancer is null.
        assertEquals(BoosterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(BoosterService.loudnessEnhancer);
    }

    @Test
    public void repeatedStartReleasesTheEarlierEffect() {
        ServiceController<BoosterService> booster = Robolectric.buildService(BoosterService.class).create();
        // create alone already makes an enhancer. The start command replaces it and must release
        // the first one.
        LoudnessEnhancer first = BoosterService.loudnessEnhancer;
        booster.startCommand(0, 1);
        // a released effect is uninitialized
        assertThrows(IllegalStateException.class, first::getEnabled);
        // Ends the service so the test does not leave it running.
        booster.destroy();
    }

    @Test
    public void rotorSavesBoostAndNotificationButtonsMoveIt() {
        prefs.edit().putBoolean("bstart", true).commit();
        Activity a = openTab();
        click(a.findViewById(R.id.swB));
        runStartedBooster();
        // The rotor is found by position as the first child of rlMain.
        RotorView rotor = (RotorView) ((ViewGroup) a.findViewById(R.id.rlMain)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // the right edge is 225 of the dial's 270 degrees: 83
        rotor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, rotor.getWidth(), rotor.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(83, prefs.getInt("boost", 0));
        assertEquals("83", notifiedLevel());
        assertEquals(6640f, BoosterService.loudnessEnhancer.getTargetGain(), 0);
        // The plus button raises the boost by 2, from 83 to 85, and redraws the notification.
        broadcast("ActionReceiverBoosterP");
        assertEquals("85", notifiedLevel());
        // a tap on the redrawn notification still opens the booster tab
        Intent open = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(456131)
                .contentIntent).getSavedIntents()[0];
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // keystart 4 is what opens MainActivity on the booster tab.
        assertEquals(4, open.getIntExtra("keystart", 0));
        // The rotor's private percentage field follows the notification button too, so an open tab
        // stays in step with the notification.
        assertEquals(85, (int) ReflectionHelpers.getField(rotor, "percentage"));
        // The minus button lowers the boost by 5, from 85 to 80, in both the preference and the
        // rotor.
        broadcast("ActionReceiverBoosterM");
        assertEquals(80, prefs.getInt("boost", 0));
        assertEquals(80, (int) ReflectionHelpers.getField(rotor, "percentage"));
    }

    @Test
    public void mixerVolumesEqualizerAndSoundSettings() {
        String eq = AudioEffect.EFFECT_TYPE_EQUALIZER.toString();
        // Registers an equalizer effect with the shadow, so the tab finds one and lyEq can launch
        // its control panel.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(eq, eq, AudioEffect.EFFECT_INSERT, "Equalizer", "test"));
        Activity a = openTab();
        click(a.findViewById(R.id.swMixer));
        // The default passed here is true, so reading false proves that the switch wrote the
        // preference.
        assertFalse(prefs.getBoolean("bmixser", true));
        SeekBar music = a.findViewById(R.id.skMusic);
        music.setProgress(4);
        long t = SystemClock.uptimeMillis();
        // The touch makes the bar's listener write its current progress, 4, to the music stream.
        music.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(4, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
        // a tap (press, release) at the right end takes the stream to its top (Robolectric has no
        // SCO stream for skSco, whose listener is the same)
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            music.dispatchTouchEvent(MotionEvent.obtain(t, t, action, music.getWidth(), music.getHeight() / 2f, 0));
        assertEquals(music.getMax(), music.getProgress());
        // The top of the bar maps to music volume 15 in this environment.
        assertEquals(15, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
        click(a.findViewById(R.id.lyEq));
        // lyEq asks for the system equalizer panel and btnSound asks for the system sound
        // settings. Both are only recorded as started activities.
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, shadowOf(a).getNextStartedActivity().getAction());
        click(a.findViewById(R.id.btnSound));
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void tabEnablesAudioSessionReceiver() {
        openTab();
        // Opening the tab switches AudioEffectReceiver on, so a session opened by another player
        // reaches it and the session id, 42, is saved as audioSession.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, AudioEffectReceiver.class)));
        app.sendBroadcast(new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION).putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 42));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, prefs.getInt("audioSession", 0));
    }
}
