/*
 * Lets the user tune spoken battery announcements and saves those choices to the app's shared
 * preferences. onCreate loads the stored values, applies the theme and fills the views. The test
 * button builds a fresh TextToSpeech engine and speaks the edited text. Each onResume builds
 * another engine only to show the current language and engine name. Volume changes are saved on
 * every touch, and the other choices are written through savePreferences from onPause. The
 * voice-command switch also turns a separate activity component on or off.
 */
package mag.com.bluetoothwidget.free.batt.speak;

import preferences.PreferenceHelper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

import mag.com.bluetoothwidget.free.R;

public class SettingSpeak extends Activity implements View.OnClickListener, View.OnTouchListener {
	
	/**
	 * Text spoken by the test button; it is loaded from "textspeak" and saved back on each test.
	 */
	private String speechText;
	/**
	 * Seek bar position that savePreferences divides by 10 to get speechVolume, e.g. 6 gives 0.6f.
	 */
	private int volumeProgress = 6;
	private int themeIndex = 0;
	/**
	 * Volume passed to the engine as the "volume" parameter of speak.
	 */
	private float speechVolume;
	private Boolean settingsLaunched = true;
    private TextToSpeech tts;
    RadioGroup radioGroup;
	private boolean speakTrekEnabled = false;
	/**
	 * Percentage choice mirrored by the radio group; only 30, 50, 80 and 100 map to a button.
	 */
	private int speakLevel = 100;
	private Boolean volumeCommandSwitch;
    private String pendingText;
	/**
	 * Returns the label of the system default speech engine. A missing setting gives "unknown",
	 * and a package that cannot be found gives "(unknown)". Any other exception gives a single
	 * space.
	 */
	private String getDefaultEngineName() {
		try {
            String defaultEngine = Settings.Secure.getString(this.getContentResolver(), "tts_default_synth");
            
            if (defaultEngine == null) {
            	
               return "unknown";
               
            } else {
            	
               PackageManager pm = this.getPackageManager();
               ApplicationInfo ai;
               
               try {
            	   
                  ai = pm.getApplicationInfo(defaultEngine, 0);
                  
               } catch (final PackageManager.NameNotFoundException e) {
            	   
                  ai = null;
                  
               }
               
               // The label comes from the engine's installed application info, not from its
               // package name.
               defaultEngine = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
               return defaultEngine;
            }
         } catch (Exception e) {
        	 
            return " ";
            
         }
	}
	
	/**
	 * Reads every stored choice into fields; it must run before setContentView, because the theme
	 * and the initial view states depend on it.
	 */
	private void loadPreferences() {
		SharedPreferences prefs = PreferenceHelper.getPreferences(this.getApplicationContext());
		themeIndex = prefs.getInt("mytheme", 0);
		speechVolume = prefs.getFloat("flvolumSpeech", 1.0f);
		// Default 10 matches the float default 1.0f, since savePreferences keeps the two keys
		// linked by a factor of 10.
		volumeProgress = prefs.getInt("volumSpeech", 10);
		speechText = prefs.getString("textspeak", getString(R.string.chargerate_default_text));
		volumeCommandSwitch = prefs.getBoolean("switchVolCom", false);
		speakTrekEnabled = prefs.getBoolean("speakTrek", false);
		speakLevel = prefs.getInt("speakLevel", 100);
	}
	
	// Enables or disables the NoBTActivity component without killing the app.
	private void setNoBtComponentEnabled(Context context, boolean enabled) {
	    try {
	        // The component is addressed by class name, so the name must match the manifest entry
	        // for the change to apply.
	        ComponentName cn = new ComponentName(context, "mag.com.bluetoothwidget.free.tws.NoBTActivity");
	        if(enabled) {
	            getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	        } else {
	            getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	        }
	    } catch(Exception e) {
	    }
	}
	
	@Override
	public void onClick(View view)  {
			switch (view.getId()) {	
			case R.id.test:
				// The text is read once here so that the speak call and the saved preference use
				// the same value.
				final String text = ((EditText) findViewById(R.id.speakEdit)).getText().toString();
				findViewById(R.id.loading_progressBar).setVisibility(View.VISIBLE);

				this.pendingText = text;
				try {
					// Only one engine is kept: the previous one is released before the field is
					// replaced.
					if (this.tts != null) this.tts.shutdown();
					this.tts = new TextToSpeech(this.getApplicationContext(), new TextToSpeech.OnInitListener() {    
						@Override
						public void onInit(final int status) {
							if (status == TextToSpeech.SUCCESS) {
								final Bundle params = new Bundle();
								params.putFloat("volume", speechVolume);
								// QUEUE_FLUSH drops anything still queued, and a fixed " 50%"
								// suffix is added to show how a level is announced. The progress
								// bar is hidden later by the utterance listener.
								tts.speak(pendingText + " 50%", TextToSpeech.QUEUE_FLUSH, params, "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");
								String lang = "";
								if (tts != null) {
									final Locale l = tts.getLanguage();
				                    if (l != null) {
										lang = l.getDisplayLanguage();
				                    } else {
										lang = " ";
				                    }
								}
								final String engineName = getDefaultEngineName();
								((TextView)findViewById(R.id.textLang)).setText(lang);
								((TextView)findViewById(R.id.textEngine)).setText(engineName);
							}
							// On an init error no utterance starts, so the progress bar is hidden
							// here.
							if (status == TextToSpeech.ERROR) {
								findViewById(R.id.loading_progressBar).setVisibility(View.GONE);
							}
						}
					});
					this.tts.setOnUtteranceProgressListener(new UtteranceProgressListener () {
						@Override
						public void onDone(final String uId) {
							// Utterance callbacks arrive on a background thread; views change on the UI thread.
							runOnUiThread(() -> findViewById(R.id.loading_progressBar).setVisibility(View.GONE));
							// Releases the test engine once the utterance ends, so it does not
							// stay bound until the next resume or test.
							tts.stop();
							tts.shutdown();
						}

						@Override
						public void onStart(final String uId) {
							runOnUiThread(() -> findViewById(R.id.loading_progressBar).setVisibility(View.GONE));
						}

						@Override
						public void onError(final String uId) {
						
						}
					});
					final AudioAttributes audioA = new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_MEDIA)
						.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
						.build();
	                // The test plays on the media stream, while onResume sets the notification
	                // usage.
	                this.tts.setAudioAttributes(audioA);
			} catch (final Exception e) {
				findViewById(R.id.loading_progressBar).setVisibility(View.GONE);
			}
			// Saving happens after the try block, so the text is kept even when the engine could
			// not be built.
			final SharedPreferences prefs = PreferenceHelper.getPreferences(this);
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putString("textspeak", text);
			editor.apply();
			break;
			
		case R.id.settings:
			try {
				// onResume sets this back to true when the user returns from the system screen.
				settingsLaunched = false;
				// Opens the system speech settings; if no activity handles the action, the
				// exception is ignored.
				Intent i =  new Intent("com.android.settings.TTS_SETTINGS");
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i); 
			} catch (final Exception e) {
			}
			break;
			
		case R.id.download:
			try {
				final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				// Opens the store page of the Google speech engine, and the request is silently
				// skipped if no store app can handle it.
				browserIntent.setData(Uri.parse("market://details?id=com.google.android.tts"));
				startActivity(browserIntent);			
			} catch (final Exception e) {
			}
			
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadPreferences();
		
		// setTheme must come before setContentView to take effect; values other than 0 to 3 keep
		// the manifest theme.
		switch (themeIndex) {
		case 0:
			setTheme(R.style.AppBaseTheme);
			break;
		case 1:
			setTheme(R.style.AppLightTheme);
			break;
		case 2:
			setTheme(R.style.AppFlatTheme);
			break;
		case 3:
			setTheme(R.style.AppDarkTheme);
			break;
		}
		
		this.setContentView(R.layout.settings_speak);
		radioGroup = findViewById(R.id.radioGroup);
		// A stored level outside the four choices leaves no radio button checked.
		switch (speakLevel) {
		case 30:
			radioGroup.check(R.id.radio30);
			break;
		case 50:
			radioGroup.check(R.id.radio50);
			break;
		case 80:
			radioGroup.check(R.id.radio80);
			break;
		case 100:
			radioGroup.check(R.id.radio100);
			break;
		}
		this.findViewById(R.id.settings).setOnClickListener(this);
		this.findViewById(R.id.test).setOnClickListener(this);
		this.findViewById(R.id.download).setOnClickListener(this);
		((EditText) this.findViewById(R.id.speakEdit)).setText(speechText);

		// A touch listener rather than a change listener, so each press, move and release is saved
		// at once.
		this.findViewById(R.id.sc_volume).setOnTouchListener(this);
		
		Switch volumeCom = findViewById(R.id.switch_volume_commad);
		volumeCom.setChecked(volumeCommandSwitch);
		volumeCom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        if (isChecked){
		        	volumeCommandSwitch = true;
		        	// The component is switched on before the voice-command activity is launched.
		        	setNoBtComponentEnabled(getApplicationContext(), true);
		        	try {
		        		final Intent i = new Intent(Intent.ACTION_VOICE_COMMAND);
		        		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        		// Started from the application context, so FLAG_ACTIVITY_NEW_TASK is
		        		// required.
		        		getApplicationContext().startActivity(i);
		        	} catch (final ActivityNotFoundException e) {
		        	}
		        	
		        }
		        else {
		        	volumeCommandSwitch = false;
		        	setNoBtComponentEnabled(getApplicationContext(), false);
		        }
		    }
		});

		Switch trek = findViewById(R.id.switch_trec);
		trek.setChecked(speakTrekEnabled);
		trek.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the field changes here; it is written to preferences in onPause.
				speakTrekEnabled = isChecked;
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Releases the engine built by the last resume or test.
		if (tts != null) tts.shutdown();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// If no button is checked, speakLevel keeps its loaded value and is saved unchanged.
		switch (radioGroup.getCheckedRadioButtonId()){
		case R.id.radio100:
			speakLevel = 100;
			break;
		case R.id.radio80:
			speakLevel = 80;
			break;
		case R.id.radio50:
			speakLevel = 50;
			break;
		case R.id.radio30:
			speakLevel = 30;
			break;
		}
		savePreferences(this);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the options menu on each return to the screen.
		invalidateOptionsMenu();
		settingsLaunched = true;
		try {
			// The engine of the previous resume or of the test button is released first.
			if (tts != null) tts.shutdown();
			// A new engine on every resume picks up an engine or language change made in system
			// settings while this screen was hidden.
			tts = new TextToSpeech(this.getApplicationContext(), new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(final int status) {
					if (status == TextToSpeech.SUCCESS) {
						String lang = "";
						if (tts != null) {
							final Locale l = tts.getLanguage();
							if (l != null) {
								lang = l.getDisplayLanguage();
							} else {
								lang = " ";
							}
						}
						final String engineName = getDefaultEngineName();
						((TextView)findViewById(R.id.textLang)).setText(lang);
						((TextView)findViewById(R.id.textEngine)).setText(engineName);
					}
					// Besides the error labels, the "switchspeak" preference is cleared.
					if (status == TextToSpeech.ERROR) {
						((TextView)findViewById(R.id.textLang)).setText("not support");
						((TextView)findViewById(R.id.textEngine)).setText("Error");
						final SharedPreferences prefs = PreferenceHelper.getPreferences(getApplicationContext());
						final SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("switchspeak", false);
						editor.apply();
					}
				}
				
			});
                final AudioAttributes audioA = new AudioAttributes.Builder()
                	.setUsage(AudioAttributes.USAGE_NOTIFICATION)
                	.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                	.build();
                this.tts.setAudioAttributes(audioA);
		} catch (final Exception e) {
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		final SeekBar sc_vol = this.findViewById(R.id.sc_volume);
		// Runs after onCreate, so the seek bar shows the loaded or last touched value.
		sc_vol.setProgress(volumeProgress);

	}

	// Stores the volume seek bar position while it is being pressed, dragged or released.
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The touch listener runs before the SeekBar handles the event, so the SeekBar handles it
		// here first and the progress read is the value after this event.
		if ((v.getId() == R.id.sc_volume) && (event.getAction() == MotionEvent.ACTION_MOVE | event.getAction() == MotionEvent.ACTION_DOWN | event.getAction() == MotionEvent.ACTION_UP)) {
			v.onTouchEvent(event);
			volumeProgress = ((SeekBar) this.findViewById(R.id.sc_volume)).getProgress();
			// Each touch event writes all preferences, which keeps speechVolume current for the
			// next test.
			savePreferences(this.getApplicationContext());
			return true;
		}
		// Returning false lets the SeekBar process any other event, such as a cancel.
		return false;
	}

	/**
	 * Writes every setting in one editor and derives speechVolume from the seek bar: progress 10
	 * gives 1.0f and progress 3 gives 0.3f.
	 */
	protected void savePreferences(final Context c) {

		final SharedPreferences.Editor settings = PreferenceHelper.getPreferences(c).edit();
		settings.putInt("volumSpeech", volumeProgress);
		speechVolume = (float) volumeProgress / 10;
		settings.putFloat("flvolumSpeech", speechVolume);
		// volumeCommandSwitch is a Boolean that gets unboxed here; loadPreferences always sets it
		// before this runs.
		settings.putBoolean("switchVolCom", volumeCommandSwitch);
		settings.putBoolean("speakTrek", speakTrekEnabled);
		settings.putInt("speakLevel", speakLevel);
		settings.apply();
	}

}
