/*
 * Every broadcast other than the open-session action, including the close action, resets the
 * stored session to 0. An open action without the session extra also stores 0.
 */
package mag.com.bluetoothwidget.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;

import preferences.PreferenceHelper;

/**
 * Keeps the audio session a player opened for effects as "audioSession", BoosterService's target;
 * 0 (the output mix) once it is closed.
 */
public class AudioEffectReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int session = AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION.equals(intent.getAction())
                ? intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0) : 0;
        // apply writes to disk in the background, but readers in the same process see the new
        // value at once.
        PreferenceHelper.getPreferences(context).edit().putInt("audioSession", session).apply();
    }
}
