/*
 * Builds the boost screen: a rotary dial that sets a boost percentage, a switch that starts or
 * stops BoosterService, a mixer switch on Android 9+, and two seek bars for the Bluetooth SCO and
 * music stream volumes. Shared preferences carry state between this fragment and the service:
 * "boost" holds the level, "bboost" the switch state, "bstart" whether the warning dialog was
 * accepted, and "bmixser" the mixer choice. Dial moves go out through BoosterService.saveBoost and
 * an "ActionReceiverBoosterUpdate" broadcast, while two receivers redraw the dial when
 * "ActionReceiverBoosterP" or "ActionReceiverBoosterM" arrive. onCreateView wires everything,
 * onResume resyncs the switches and volumes from stored state, and onDestroyView unregisters the
 * receivers.
 */
package app.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import preferences.PreferenceHelper;
import views.RotorView;

import mag.com.bluetoothwidget.free.App;
import mag.com.bluetoothwidget.free.AudioEffectReceiver;
import mag.com.bluetoothwidget.free.MainActivity;
import mag.com.bluetoothwidget.free.R;
import mag.com.bluetoothwidget.free.booster.BoostWidget;
import mag.com.bluetoothwidget.free.booster.BoosterService;

public class EqualizerFragment extends Fragment
{
	// AudioManager's Bluetooth SCO stream, not public in the SDK
	private static final int STREAM_BLUETOOTH_SCO = 6;

	/**
	 * Static, so the anonymous listeners and the other methods all reach the same inflated view;
	 * each onCreateView call replaces it with the newest inflation.
	 */
	public static View rootView;
	/**
	 * Assigned in onCreateView after the boost switch listener and before the receivers are
	 * registered; those callbacks dereference it when they fire.
	 */
	RotorView rotor;
	TextView statusLabel;
	BroadcastReceiver mainReceiver, boosterReceiver;
	// app / vars
	private final int baseValue = 0;
	App app = App.getInstance();
	/**
	 * The four effect flags are set by detectEffects; of these, only hasEqualizer is read here, to
	 * decide whether the equalizer entry is shown.
	 */
	boolean hasEqualizer = false;
	boolean hasBassBoost = false;
	boolean hasVirtualizer = false;
	boolean hasReverb = false;
	/**
	 * True once the boost warning was accepted, either in this session or earlier through the
	 * "bstart" preference read in loadPreferences; while false, turning the switch on opens the
	 * warning dialog.
	 */
	boolean boostStarted = false;
	/**
	 * Last dial percentage, written on the UI thread by the rotor listener and read by
	 * notifyBoostChanged.
	 */
	private int boostLevel = 0;
	private Vibrator vibrator = null;
	// Vars //////////////////////////////////////////////////
	private int scoVolume = 0, scoMaxVolume = 0, musicMaxVolume = 0, musicVolume = 0;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		// Raises the calling thread, here the UI thread, to the urgent audio priority.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		App.starting = false;

		rootView = inflater.inflate(R.layout.main_equalizer, container, false);
		// enable audio fx receiver at os android 9+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			// On Android 9+ the AudioEffectReceiver component is enabled at runtime; DONT_KILL_APP
			// keeps the process alive while the component state changes.
			ComponentName receiver = new ComponentName(getActivity(), AudioEffectReceiver.class);
			PackageManager pm = getActivity().getPackageManager();
			pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		}
		vibrator = ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE));
		// txt
		statusLabel = rootView.findViewById(R.id.statusLabel);
		// effects
		try
		{
			// Must run before hasEqualizer is read below; if it throws, every flag stays false and
			// the equalizer entry is hidden.
			detectEffects();
		}
		catch (Exception e)
		{
		}

		// equalizer button
		final LinearLayout lyEq = rootView.findViewById(R.id.lyEq);
		final ImageView imgEq = rootView.findViewById(R.id.imgEq);
		if (hasEqualizer)
		{
			lyEq.setVisibility(View.VISIBLE);
			lyEq.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					openEqualizerPanel();

				}
			});
		}
		else
		{
			lyEq.setVisibility(View.GONE);
		}
		// ////////////// load pref ///////////////////

		SharedPreferences settings = PreferenceHelper.getPreferences(getActivity());
		// The stored level is applied once the dial exists; "bboost" restores the switch position.
		int b = settings.getInt("boost", baseValue);
		boolean bs = settings.getBoolean("bboost", false);

		app.refreshTheme(getActivity());

		// load layout and create custom view
		RelativeLayout framel = rootView.findViewById(R.id.rlMain);

		LinearLayout lyActivityRoot = rootView.findViewById(R.id.lyActivityRoot);
		final Switch swb = rootView.findViewById(R.id.swB);
		// custom listener for activating the boost
		swb.setChecked(bs);
		// Attached after setChecked(bs), so restoring the saved position does not start or stop
		// the service.
		swb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				try
				{

					if (isChecked)
					{

						// The service is restarted even while the dialog is still open: stopBoost
						// and stopService first, then a fresh start, in the foreground on Android
						// 8+. Cancel in the dialog turns the switch off again, which runs the else
						// branch and stops it.
						if (!boostStarted) showBoostDialog(getActivity());

						rotor.setEffectState(getActivity(), 1);
						saveBoostState(getActivity(), true);
						BoosterService.stopBoost();
						getActivity().stopService(new Intent(getActivity(), BoosterService.class));
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
							getActivity().startForegroundService(new Intent(getActivity(), BoosterService.class));
						else
							getActivity().startService(new Intent(getActivity(), BoosterService.class));

					}

					else
					{
						// Turning off stops the boost, stores false, stops the service and shows
						// the inactive dial layer.
						BoosterService.stopBoost();
						saveBoostState(getActivity(), false);
						getActivity().stopService(new Intent(getActivity(), BoosterService.class));
						rotor.setEffectState(getActivity(), 0);

					}

				}
				catch (Exception e)
				{
					// Any failure, such as the fragment having no activity, puts the switch back
					// off, which re-enters this listener with false.
					swb.setChecked(false);
				}

			}

		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			LinearLayout lySwitches = rootView.findViewById(R.id.lySwitches);
			lySwitches.setVisibility(View.VISIBLE);
			// mixer switch
			Switch swMixer = rootView.findViewById(R.id.swMixer);
			swMixer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// loadPreferences reads the same key with default true, so without a saved
					// choice the switch opens checked with the splitter label.
					if (isChecked)
					{
						SharedPreferences.Editor editor = PreferenceHelper.getPreferences(getActivity()).edit();
						editor.putBoolean("bmixser", true);
						editor.apply();
						((ImageView) rootView.findViewById(R.id.imgSwMic)).setImageResource(R.drawable.ic_vector_mic);
						swMixer.setText(getActivity().getString(R.string.mixer_splitter));
					}
					else
					{
						SharedPreferences.Editor editor = PreferenceHelper.getPreferences(getActivity()).edit();
						editor.putBoolean("bmixser", false);
						editor.apply();
						((ImageView) rootView.findViewById(R.id.imgSwMic)).setImageResource(R.drawable.ic_vector_mic_off);
						swMixer.setText(getActivity().getString(R.string.mixer));

					}

				}

			});

		}
		//setup dark button
		LinearLayout btnDark = rootView.findViewById(R.id.btnDark);

		btnDark.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Stretches the view with id sv to fill its parent in both directions.
				rootView.findViewById(R.id.sv).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			}
		});

		BoostWidget.updateWidgets(getActivity());

		// ////////////////// Rotor ///////////////////

		if (MainActivity.orientation == Configuration.ORIENTATION_LANDSCAPE) rotor = new RotorView(getActivity(), R.drawable.dial_background, R.drawable.dial_ring, app.toPx(200), app.toPx(200));
		else rotor = new RotorView(getActivity(), R.drawable.dial_background, R.drawable.dial_ring, app.toPx(400), app.toPx(400));

		// Centred in rlMain with wrap-content size, so the dial's own measured size decides its
		// bounds.
		RelativeLayout.LayoutParams rvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rvParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		framel.addView(rotor, rvParams);

		//show the right rotor layer
		if (swb.isChecked()) rotor.setEffectState(getActivity(), 1);
		else rotor.setEffectState(getActivity(), 0);

		// For example, a stored boost of 35 draws the dial at 35 percent.
		rotor.setRotorPercentage(b);

		//create receiver to update the state while the service is changing it 
		//for showing the changes direct in the main gui
		boosterReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				SharedPreferences settings = PreferenceHelper.getPreferences(context);
				// BoosterService steps "boost" on the same broadcast: read it after that
				rotor.post(() -> rotor.setRotorPercentage(settings.getInt("boost", baseValue)));
			}

		};

		try
		{
			getActivity().unregisterReceiver(boosterReceiver);
		}
		catch (Exception e)
		{
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ActionReceiverBoosterP");

		// On Android 13+ a runtime-registered receiver must declare whether it is exported;
		// RECEIVER_EXPORTED lets broadcasts from outside this app reach it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) getActivity().registerReceiver(boosterReceiver, intentFilter, Context.RECEIVER_EXPORTED);
		else getActivity().registerReceiver(boosterReceiver, intentFilter);

		// Same as boosterReceiver, but for "ActionReceiverBoosterM"; the level is read from
		// preferences and the redraw is posted to the dial's thread.
		mainReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				SharedPreferences settings = PreferenceHelper.getPreferences(context);
				rotor.post(() -> rotor.setRotorPercentage(settings.getInt("boost", baseValue)));
			}

		};
		try
		{
			getActivity().unregisterReceiver(mainReceiver);
		}
		catch (Exception e)
		{
		}

		IntentFilter intentFilter1 = new IntentFilter();
		intentFilter1.addAction("ActionReceiverBoosterM");

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) getActivity().registerReceiver(mainReceiver, intentFilter1, Context.RECEIVER_EXPORTED);
		else getActivity().registerReceiver(mainReceiver, intentFilter1);

		rotor.setRotorListener(new RotorView.RotorListener()
		{

			@Override
			public synchronized void onRotorChanged(final int percentage)
			{
				// Each percentage is handed to the UI thread through statusLabel.post, so updates
				// run in arrival order. A 40 ms vibration marks multiples of 5: 45 buzzes, 47 does
				// not.
				statusLabel.post(new Runnable()
				{
					@Override
					public void run()
					{
						boostLevel = percentage;
						notifyBoostChanged();
						if (percentage % 5 == 0) vibrator.vibrate(40);

						// Each posted update holds the UI thread for 50 ms, spacing consecutive
						// saves and broadcasts.
						SystemClock.sleep(50);
					}
				});

			}

		});

		rootView.findViewById(R.id.btnSound).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// Opens the system sound settings; a failure to start the activity is ignored.
					Intent intent = new Intent();
					intent.setAction(android.provider.Settings.ACTION_SOUND_SETTINGS);
					startActivity(intent);
				}
				catch (Exception e)
				{
				}

			}
		});

		rootView.findViewById(R.id.skSco).setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{

				// This listener runs before the SeekBar, so the SeekBar is handed the event first
				// and the progress read is the one this event (a tap's release too) sets. Other
				// events return false and the SeekBar handles them itself.
				if (event.getAction() == MotionEvent.ACTION_MOVE | event.getAction() == MotionEvent.ACTION_DOWN | event.getAction() == MotionEvent.ACTION_UP)
				{
					v.onTouchEvent(event);
					scoVolume = ((SeekBar) rootView.findViewById(R.id.skSco)).getProgress();

					// The progress stays within 0..scoMaxVolume because the bar's max is set from
					// the stream maximum below.
					applyScoVolume();
					return true;
				}

				return false;
			}
		});
		rootView.findViewById(R.id.skMusic).setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{

				// Same handling as the SCO bar, for the music stream.
				if (event.getAction() == MotionEvent.ACTION_MOVE | event.getAction() == MotionEvent.ACTION_DOWN | event.getAction() == MotionEvent.ACTION_UP)
				{
					v.onTouchEvent(event);
					musicVolume = ((SeekBar) rootView.findViewById(R.id.skMusic)).getProgress();

					applyMusicVolume();
					return true;
				}

				return false;
			}
		});

		// Sets each bar's range to the stream maximum and its position to the current level;
		// onResume repeats this so changes made elsewhere show when the screen returns.
		readVolumes();
		((SeekBar) rootView.findViewById(R.id.skSco)).setMax(scoMaxVolume);
		((SeekBar) rootView.findViewById(R.id.skSco)).setProgress(scoVolume);
		((SeekBar) rootView.findViewById(R.id.skMusic)).setMax(musicMaxVolume);
		((SeekBar) rootView.findViewById(R.id.skMusic)).setProgress(musicVolume);

		return rootView;
	}

	/**
	 * Must run before the setMax and setProgress calls that use these fields, as both onCreateView
	 * and onResume do.
	 */
	public void readVolumes()
	{
		AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		scoVolume = audioManager.getStreamVolume(STREAM_BLUETOOTH_SCO);

		scoMaxVolume = audioManager.getStreamMaxVolume(STREAM_BLUETOOTH_SCO);
		musicMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onDestroyView()
	{
		// Each unregister has its own try, so a failure on one does not skip the other; the null
		// checks cover receivers that were never created.
		try
		{
			if (mainReceiver != null) getActivity().unregisterReceiver(mainReceiver);
		}
		catch (Exception e)
		{
		}
		try
		{
			if (boosterReceiver != null) getActivity().unregisterReceiver(boosterReceiver);
		}
		catch (Exception ex)
		{
		}

		super.onDestroyView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The returned boost level is not used here; the call is for its effect on the switches.
		loadPreferences(getActivity());
		readVolumes();
		((SeekBar) rootView.findViewById(R.id.skSco)).setMax(scoMaxVolume);
		((SeekBar) rootView.findViewById(R.id.skSco)).setProgress(scoVolume);
		((SeekBar) rootView.findViewById(R.id.skMusic)).setMax(musicMaxVolume);
		((SeekBar) rootView.findViewById(R.id.skMusic)).setProgress(musicVolume);

	}

	/**
	 * Looks up the switches in the activity's view tree, so the fragment's view must be attached.
	 * The boost switch follows BoosterService.isRunning rather than "bboost"; if the service
	 * stopped while "bboost" was still true, the switch goes off, its listener runs the off
	 * branch, and "bboost" is rewritten to false.
	 */
	protected int loadPreferences(Context context)
	{
		boolean bmixer = true;
		SharedPreferences settings = PreferenceHelper.getPreferences(context);
		int b = settings.getInt("boost", baseValue);
		boostStarted = settings.getBoolean("bstart", false);
		bmixer = settings.getBoolean("bmixser", true);
		Switch swMixer = getActivity().findViewById(R.id.swMixer);

		// setChecked fires the mixer listener when the state changes, which writes the same
		// "bmixser" value back.
		swMixer.setChecked(bmixer);
		if (bmixer) swMixer.setText(context.getString(R.string.mixer_splitter));
		else swMixer.setText(context.getString(R.string.mixer));
		boolean isrunning = BoosterService.isRunning();
		boolean bs = settings.getBoolean("bboost", false);
		Switch swb = getActivity().findViewById(R.id.swB);
		swb.setChecked(isrunning);

		if (isrunning != bs) saveBoostState(getActivity(), isrunning);

		return b;
	}

	protected void saveBoostState(Context context, boolean b)
	{

		SharedPreferences.Editor editor = PreferenceHelper.getPreferences(context).edit();
		editor.putBoolean("bboost", b);
		editor.apply();

	}

	/**
	 * Moves the bar to scoVolume and sets the stream, then ADJUST_SAME with FLAG_SHOW_UI leaves
	 * the level unchanged but shows the system volume panel. Any exception, such as a detached
	 * fragment, is skipped silently.
	 */
	public void applyScoVolume()
	{
		try
		{
			AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

			((SeekBar) rootView.findViewById(R.id.skSco)).setProgress(scoVolume);
			audioManager.setStreamVolume(STREAM_BLUETOOTH_SCO, scoVolume, 5);
			audioManager.adjustStreamVolume(STREAM_BLUETOOTH_SCO, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);

		}
		catch (Exception e)
		{
		}

	}

	public void applyMusicVolume()
	{
		try
		{
			AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
			((SeekBar) rootView.findViewById(R.id.skMusic)).setProgress(musicVolume);
			// The music stream gets the same set-then-show sequence as the SCO stream.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 5);
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);

		}
		catch (Exception e)
		{
		}

	}

	/**
	 * OK stores "bstart" with commit, which writes synchronously, then sets boostStarted and
	 * cycles the switch off and on: the off pass stops the service, and the on pass restarts it
	 * without opening this dialog again.
	 */
	private void showBoostDialog(final Context context)
	{
		// create an onclick listener
		DialogInterface.OnClickListener dialogOkListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				SharedPreferences.Editor editor = PreferenceHelper.getPreferences(context).edit();
				editor.putBoolean("bstart", true);
				editor.commit();

				boostStarted = true;
				final Switch swb = getActivity().findViewById(R.id.swB);
				swb.setChecked(false);
				SystemClock.sleep(200);
				swb.setChecked(true);

			}
		};

		// create a cancel listener
		DialogInterface.OnClickListener dialogCancelListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				final Switch swb = getActivity().findViewById(R.id.swB);
				swb.setChecked(false);

			}
		};
		AlertDialog alertDialog;
		int currentStyle;
		int theme = loadTheme();
		// Theme indexes 0 to 3 pick a styled dialog; any other value passes 0, which makes the
		// builder use the default alert dialog theme.
		if (theme == 0) currentStyle = R.style.AlertDialogBlack;
		else if (theme == 1) currentStyle = R.style.AlertDialogWhite;
		else if (theme == 2) currentStyle = R.style.AlertDialogRed;
		else if (theme == 3) currentStyle = R.style.AlertDialogBlue;
		else currentStyle = 0;

		Button button;
		alertDialog = new AlertDialog.Builder(getActivity(), currentStyle).setTitle(" ").setMessage(R.string.boost_damage).setTitle(android.R.string.dialog_alert_title)
			.setNegativeButton(android.R.string.cancel, dialogCancelListener).setPositiveButton(android.R.string.ok, dialogOkListener).show();

		// The button exists only after show(), so it is fetched afterwards; its text is pink for
		// theme 1 and white otherwise.
		button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (theme == 1) button.setTextColor(getResources().getColor(R.color.pink));
		else button.setTextColor(getResources().getColor(R.color.white));
	}

	private int loadTheme()
	{
		// reads the saved theme and stores it in MainActivity
		int theme;
		SharedPreferences settings = PreferenceHelper.getPreferences(getActivity());
		// Defaults to 0 when no theme has been saved.
		theme = settings.getInt("mytheme", 0);
		MainActivity.themeIndex = theme;

		return theme;
	}

	private void notifyBoostChanged()
	{

		// Passes 0 and boostLevel to BoosterService.saveBoost, then sends
		// "ActionReceiverBoosterUpdate" with no extras.
		BoosterService.saveBoost(0, boostLevel, getActivity());
		Intent intentRecc = new Intent("ActionReceiverBoosterUpdate");
		getActivity().sendBroadcast(intentRecc);

	}

	/**
	 * Asks for the system audio effect panel for this package and music content. If starting it
	 * fails, for example because no activity handles the action, it opens sound settings, shows a
	 * toast and hides the equalizer entry for this view.
	 */
	private void openEqualizerPanel()
	{
		try
		{

			final Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);

			intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getActivity().getPackageName());
			intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
			getActivity().startActivityForResult(intent, 0);
		}
		catch (Exception e)
		{
			Intent intent = new Intent();
			intent.setAction(android.provider.Settings.ACTION_SOUND_SETTINGS);
			startActivity(intent);
			new ToastMessage(getActivity(), "No system equalizer found", Toast.LENGTH_SHORT).show();
			LinearLayout lyEq = rootView.findViewById(R.id.lyEq);
			lyEq.setVisibility(View.GONE);

		}

	}

	/**
	 * Checks every descriptor from queryEffects against the equalizer, bass boost, virtualizer and
	 * reverb type UUIDs; the flags are only ever set to true, never reset.
	 */
	public void detectEffects()
	{
		AudioEffect.Descriptor[] effects = AudioEffect.queryEffects();

		for (int i = 0; i < effects.length; i++)
		{
			if (effects[i].type.equals(AudioEffect.EFFECT_TYPE_EQUALIZER))
			{
				hasEqualizer = true;
			}
			if (effects[i].type.equals(AudioEffect.EFFECT_TYPE_BASS_BOOST))
			{
				hasBassBoost = true;
			}
			else
			{
				if (effects[i].type.equals(AudioEffect.EFFECT_TYPE_VIRTUALIZER))
				{
					hasVirtualizer = true;
				}
				else
				{
					if (effects[i].type.equals(AudioEffect.EFFECT_TYPE_ENV_REVERB))
					{
						hasReverb = true;
					}
				}
			}
		}

	}

}
