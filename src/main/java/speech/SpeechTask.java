/*
 * Speaks the stored text followed by the level and a percent sign, through a new TextToSpeech
 * engine on each call. setup must run before execute. execute reads the text, volume and speakTrek
 * preferences, creates the engine, and speaks once the init callback reports success. Every ending
 * path (failed init, completion or error) runs finish, which clears the static speaking flag and
 * shuts the engine down.
 */
package speech;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import mag.com.bluetoothwidget.free.R;
import preferences.PreferenceHelper;

/**
 * Speaks a battery level with the text, volume and stream stored by SettingSpeak.
 */
public class SpeechTask {
    /** Set by a battery event that may be spoken; cleared when the speech ends. */
    public static boolean speaking = false;
    /** Set once TimerWorker has started the battery service. */
    public static boolean serviceStarted = false;
    private Context context;
    private int level;
    private TextToSpeech tts;

    public void setup(Context context, int level) {
        this.context = context;
        this.level = level;
    }

    public void execute() {
        SharedPreferences prefs = PreferenceHelper.getPreferences(context);
        // With no stored text and level 40, the phrase is the default string followed by " 40%".
        final String text = prefs.getString("textspeak", context.getString(R.string.chargerate_default_text)) + " " + level + "%";
        final Bundle params = new Bundle();
        // Volume defaults to 1.0 and is passed with this utterance only.
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, prefs.getFloat("flvolumSpeech", 1.0f));
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // QUEUE_FLUSH drops anything still queued on this engine; "battery" is the
                    // utterance id the progress listener receives.
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, "battery");
                } else {
                    finish();
                }
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                finish();
            }

            @Override
            public void onError(String utteranceId) {
                finish();
            }
        });
        // "speakTrek" speaks on the music stream, over the track playing; otherwise as a notification.
        tts.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(prefs.getBoolean("speakTrek", false) ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
    }

    private void finish() {
        speaking = false;
        // Shutting down after each utterance means the engine is never reused; the next execute
        // builds a new one.
        tts.shutdown();
    }
}
