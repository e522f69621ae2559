/*
 * Settings screen for a background earbud-monitoring service. It loads stored preferences into
 * fields, starts or stops TWSService to match a stored flag, and writes each switch or mode change
 * back through savePreferences or directly to the same SharedPreferences. Between onStart and
 * onDestroyView a receiver listens for the service's broadcast and draws battery levels, charging
 * state, case image, name, address and signal strength. Each new raw payload is appended as hex to
 * a report that the send link mails. onCreateView must run first, because both the receiver and
 * setMode look up views through root.
 */
package app.fragments;

import android.Manifest;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.Arrays;

import location.LocationPermissionHelper;
import mag.com.bluetoothwidget.free.MainActivity;
import mag.com.bluetoothwidget.free.R;
import mag.com.bluetoothwidget.free.tws.TWSService;
import preferences.PreferenceHelper;

//airpods

public class TwsSettingsFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Created and registered in onStart, unregistered in onDestroyView; null until the first
	 * onStart on a device with the BLE feature.
	 */
	private BroadcastReceiver batteryReceiver;
	public View root;
	private PopupWindow popup;
	/**
	 * Loaded from "startLEService" in applyServiceState. The on/off switch writes that key
	 * directly and does not update this field, so it reflects the value at view creation.
	 */
	public boolean leServiceOn;
	/**
	 * Default for "startLEService" when the key has never been written, so the service starts off.
	 */
	private final boolean enabled = false;
	/**
	 * Last "pairDev" extra received; it decides whether the remove-bond link is shown.
	 */
	boolean pairDevice = false;
	/**
	 * Overwritten only when a broadcast carries a non-empty address, so it keeps the last known
	 * address for the remove-bond click.
	 */
	String deviceAddress = null;
	String deviceName;
	/**
	 * Latest payload and the one last logged; comparing them means consecutive identical payloads
	 * are logged once, e.g. A, A, B, A logs A, B, A.
	 */
	private byte[] bleData = null;
	private byte[] lastBleData = null;
	TextView removeBondView;
	TextView reportView;
	/**
	 * Null until the first payload. The send click stores the header-prefixed text back here, so a
	 * second send starts from the already prefixed text.
	 */
	private String reportLog;

	/**
	 * These four fields mirror the keys auto_Pair, pop_upWin, notifShow and modeAir; mode is 0, 1
	 * or 2 to match the three mode buttons in setMode.
	 */
	private boolean autoPair = false;
	private boolean popUpWindow = true;
	private boolean notifShow = true;
	private int mode = 0;

	/**
	 * Stops a running discovery; any exception is swallowed, so a failure leaves discovery running
	 * without notice.
	 */
	private void cancelScan() {
		try {
			BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
			if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
				bluetoothAdapter.cancelDiscovery();
			}
		}catch (Exception ignored){}
	}


	// removeBond is a hidden API, so it is called via reflection
	private void removeBond(BluetoothDevice device) {
		// Exceptions from the lookup or the call are swallowed, so a failed removal gives no
		// feedback; the caller has already hidden the link.
		try
		{
			Method method = device.getClass().getMethod("removeBond");
			method.setAccessible(true);
			method.invoke(device);
		}catch (Exception ignored) {}
	}

	/**
	 * Each byte becomes two lowercase hex digits plus "h, ", and negative bytes print as unsigned,
	 * e.g. {0x07, (byte)0xFF} gives "07h, ffh, ". An empty array gives "".
	 */
	public static String toHex(byte[] bytes) {
		String response = "";
			for (byte aByte : bytes) {
				response += String.format("%02x", aByte) + "h, ";
			}
		return response;
	}


	/**
	 * Only the first character is changed; null or empty input returns "", never null.
	 */
	private String capitalize(String s)
	{
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * 127 selects the empty icon, and other values are bucketed by volume/10. So 0–29 shows empty,
	 * 30–49 the 20 icon, 50–59 the 50 icon, 60–79 the 75/70 icon, 80–89 the 85 icon, 90–99 the 90
	 * icon and 100–109 full. For example, 47 gives 4, which gives battery_20. Integer division
	 * sends -1 to -9 to case 0, and values of 110 or more, other than 127, reach the default.
	 */
	private Drawable batteryIcon(int volume, boolean batCharge)
	{
		Drawable icon = null;

		if (volume == 127)
		{
			icon = getResources().getDrawable(R.drawable.battery_null);
		}
		else
		{
			switch (volume/10)
			{
				case 0:
					if (batCharge)
					{
						icon = getResources().getDrawable(R.drawable.battery_charge_0);
					}else icon = getResources().getDrawable(R.drawable.battery_0);
					break;

				case 1:
					if (batCharge)
					{
						icon = getResources().getDrawable(R.drawable.battery_charge_0);
					}else icon = getResources().getDrawable(R.drawable.battery_0);
					break;

				case 2:
					if (batCharge)
					{
						icon = getResources().getDrawable(R.drawable.battery_charge_0);
					}else icon = getResources().getDrawable(R.drawable.battery_0);
					break;
				case 3:
					if (batCharge)
					{
						icon = getResources().getDrawable(R.drawable.battery_charge_20);
					}else icon = getResources().getDrawable(R.drawable.battery_20);
					break;

				case 4:
					if (batCharge)
					{
						icon = getResources().getDrawable(R.drawable.battery_charge_20);
					}else icon = getResources().getDrawable(R.drawable.battery_20);
					break;

				case 5:
					if (batCharge)
					{
						icon = getResources().getDrawable(R.drawable.battery_charge_50);
					}else icon = getResources().getDrawable(R.drawable.battery_50);
					break;

				case 6:
					if (batCharge)
					{
						icon = getResources().getDrawable(R.drawable.battery_charge_70);
					}else icon = getResources().getDrawable(R.drawable.battery_75);
					break;

				case 7:
					if (batCharge)
					{
						icon = getResources().getDrawable(R.drawable.battery_charge_70);
					}else icon = getResources().getDrawable(R.drawable.battery_75);
					break;

				case 8:
					if (batCharge)
					{
						icon = getResources().getDrawable(R.drawable.battery_charge_85);
					}else icon = getResources().getDrawable(R.drawable.battery_85);
					break;

				case 9:
					if (batCharge)
					{
						icon = getResources().getDrawable(R.drawable.battery_charge_90);
					}else icon = getResources().getDrawable(R.drawable.battery_90);
					break;

				case 10:
					if (batCharge)
					{
						icon = getResources().getDrawable(R.drawable.battery_charge_full);
					}
					else icon = getResources().getDrawable(R.drawable.battery_full);
					break;

				default:
					icon = getResources().getDrawable(R.drawable.battery_null);

			}
		}
		return icon;
	}


	/**
	 * Reads the four settings plus the service flag into fields, then reconciles the service with
	 * the flag. If the flag is on and the service is not running, it is restarted; if the flag is
	 * off and the service is running, it is stopped. The switch is set last, before onCreateView
	 * attaches its listener, so this does not fire the listener.
	 */
	private void applyServiceState(Context context)
	{
		SharedPreferences preferences = PreferenceHelper.getPreferences(context);
		mode = preferences.getInt("modeAir", 0);
		autoPair = preferences.getBoolean("auto_Pair", false);
		popUpWindow = preferences.getBoolean("pop_upWin", true);
		notifShow = preferences.getBoolean("notifShow", true);
		leServiceOn = preferences.getBoolean("startLEService", enabled);

		Switch sw = root.findViewById(R.id.sw_tws);
		if (leServiceOn)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				try {
					if (!TWSService.serviceRunning) {

						// Stopping before starting ends any instance the static running flag did
						// not account for, so exactly one fresh start follows.
						getActivity().stopService(new Intent(getActivity(), TWSService.class));

						// From Android 8 a service that may run while the app is in the background
						// must be started as a foreground service; any exception here is
						// swallowed.
						getActivity().startForegroundService(new Intent(getActivity(), TWSService.class));
					}
				}catch (Exception e) {}
			}
			else
			{
				if(!TWSService.serviceRunning)
				{
					getActivity().stopService(new Intent(getActivity(), TWSService.class));

					getActivity().startService(new Intent(getActivity(), TWSService.class));
				}
			}
		}else if (TWSService.serviceRunning)
		{getActivity().stopService(new Intent(getActivity(), TWSService.class));}
		// Reflects the stored flag, not whether the start above succeeded.
		sw.setChecked(leServiceOn);
	}

	/**
	 * One PopupWindow is reused. With b false, the popup is dismissed and dropped so the next call
	 * builds a new one. With b true, it shows s centered, 30 pixels below center, and tapping the
	 * text closes it.
	 */
	public void showPopup(Context context,String s, boolean b) {

		if (popup == null) {
			popup = new PopupWindow(context);
		}
		popup.setBackgroundDrawable(context.getDrawable(R.drawable.popup_tx_bgr));


		LayoutInflater layoutInflater
				= (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the size is set explicitly to wrap content below.
		View popupView = layoutInflater.inflate(R.layout.popup, null);

		TextView button_ok = popupView.findViewById(R.id.popup);


		button_ok.setText(s);

		popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		popup.setContentView(popupView);

		button_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popup.dismiss();
				popup = null;
			}

		});
		if (b) popup.showAtLocation(popupView, Gravity.CENTER, 0, 30);
		else {popup.dismiss(); popup = null;}
	}

	@Override
	public void onClick(View v) {
		// Separate ifs rather than else-if; the ids are distinct, so at most one branch runs per
		// click.
		final int id = v.getId();

		if (id == R.id.pop_mode_1o){
			// The first call closes any open popup before the second shows the new text, so two
			// help popups never stack.
			showPopup(getActivity(),"",false);
			showPopup(getActivity(),getActivity().getString(R.string.mode_1_o),true);
		}
		if (id == R.id.pop_mode_1c){
			showPopup(getActivity(),"",false);
			showPopup(getActivity(),getActivity().getString(R.string.mode_1_c),true);
		}
		if (id == R.id.pop_mode_2o){
			showPopup(getActivity(),"",false);
			showPopup(getActivity(),getActivity().getString(R.string.mode_2_o),true);
		}
		if (id == R.id.pop_mode_2c){
			showPopup(getActivity(),"",false);
			showPopup(getActivity(),getActivity().getString(R.string.mode_2_c),true);
		}
		if (id == R.id.pop_mode_3o){
			showPopup(getActivity(),"",false);
			showPopup(getActivity(),getActivity().getString(R.string.mode_3_o),true);
		}
		if (id == R.id.pop_mode_3c){
			showPopup(getActivity(),"",false);
			showPopup(getActivity(),getActivity().getString(R.string.mode_3_c),true);
		}
		if (id == R.id.pop_mode_ir){
			showPopup(getActivity(),"",false);
			showPopup(getActivity(),getActivity().getString(R.string.ir_mode),true);
		}
		// Each mode button highlights itself via setMode, which also sets the mode field, and then
		// persists all four settings.
		if (id == R.id.tv_mode_auto) {
			setMode(getActivity(),0);
			savePreferences(getActivity());
		}
		if (id == R.id.tv_mode_win) {
			setMode(getActivity(),1);
			savePreferences(getActivity());
		}
		if (id == R.id.tv_mode_mac){
			setMode(getActivity(),2);
			savePreferences(getActivity());
		}
		if (id == R.id.bt_stop_scan){
			cancelScan();
		}
		// Hidden at once; a later broadcast with pairDev true shows it again.
		if (id == R.id.tv_remove_bt){
			removeBondView.setVisibility(View.GONE);
			try{
				BluetoothManager bluetoothManager =
						(BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
				// A null or malformed address makes getRemoteDevice throw, and the catch swallows
				// it, so the click then does nothing visible.
				BluetoothDevice device = bluetoothManager.getAdapter().getRemoteDevice(deviceAddress);
				if(device != null)
				{
					removeBond(device);
				}else new ToastMessage(getActivity(),getString(R.string.error),Toast.LENGTH_SHORT).show();
			}catch (Exception ignored){}
		}
		if (id == R.id.tv_send_mail){
			// Prepends phone model, SDK level and last device name to the hex log, then appends
			// the note string.
			reportLog = getDeviceName() +
					"\r\n Android SDK - "+ Build.VERSION.SDK_INT +
					"\r\n BT device - "+ deviceName +
					"\r\n" + reportLog + getActivity().getString(R.string.report_note);
			try {
				Intent email = new Intent(Intent.ACTION_SEND);
				email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
				email.putExtra(Intent.EXTRA_SUBJECT, "\"Report TWS Airpod BT v3.5\"");
				email.putExtra(Intent.EXTRA_TEXT, reportLog);
				// The rfc822 type steers the chooser toward email-capable apps.
				email.setType("message/rfc822");
				startActivity(Intent.createChooser(email, "Send email..."));
			}catch (Exception ignored){}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		MainActivity.inForeground = true;

		final BluetoothManager bluetoothManager =
				(BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
			final BluetoothAdapter btAdapter = bluetoothManager.getAdapter();
			try {
				// Devices without BLE, or where the check throws, get the alternate layout with
				// none of the listeners below; onStart makes the same check before registering the
				// receiver.
				if (!hasBleFeature()) {
					root = inflater.inflate(R.layout.fragment_wrong_version, container, false);
					return root;
				}
			}catch (Exception e){
				root = inflater.inflate(R.layout.fragment_wrong_version, container, false);
				return root;
			}

			root = inflater.inflate(R.layout.fragment_tws, container, false);
			MainActivity.inForeground = true;
			final Context context = getActivity();

			// Must run before the listeners are attached, so setting the switch states does not
			// re-save or restart anything.
			applyServiceState(context);

			if (!leServiceOn) {
				new ToastMessage(context, getString(R.string.ble_warn) + "  " +
						getString(R.string.ble_desc), Toast.LENGTH_SHORT).show();
			}

			Switch sw = root.findViewById(R.id.sw_tws);
			sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
					// Saves the new state to "startLEService" after starting or stopping, so
					// applyServiceState restores it on the next view.
					if (state) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							try {
								getActivity().stopService(new Intent(getActivity(), TWSService.class));

								getActivity().startForegroundService(new Intent(getActivity(), TWSService.class));
							} catch (Exception e) {
							}
						}

						else {
							getActivity().stopService(new Intent(getActivity(), TWSService.class));

							getActivity().startService(new Intent(getActivity(), TWSService.class));
						}
					} else {
						try {
							getActivity().stopService(new Intent(getActivity(), TWSService.class));

							// Turning the service off also cancels any discovery; failures are
							// swallowed together with the stop.
							BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
						} catch (Exception e) {
						}
					}
					SharedPreferences preferences = PreferenceHelper.getPreferences(getActivity());
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("startLEService", state);
					editor.apply();
				}
			});

			ImageView im = root.findViewById(R.id.pop_mode_1o);
			im.setOnClickListener(this);
			im = root.findViewById(R.id.pop_mode_1c);
			im.setOnClickListener(this);
			im = root.findViewById(R.id.pop_mode_2o);
			im.setOnClickListener(this);
			im = root.findViewById(R.id.pop_mode_2c);
			im.setOnClickListener(this);
			im = root.findViewById(R.id.pop_mode_3o);
			im.setOnClickListener(this);
			im = root.findViewById(R.id.pop_mode_3c);
			im.setOnClickListener(this);
			im = root.findViewById(R.id.pop_mode_ir);
			im.setOnClickListener(this);

			// Highlights the stored mode button; this also plays the click sound once at creation.
			setMode(context, mode);

			Switch swMode = root.findViewById(R.id.sw_mode);
			swMode.setChecked(autoPair);
			swMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
					autoPair = state;
					savePreferences(context);
				}
			});

			Switch swPpWin = root.findViewById(R.id.sw_pop_upWin);
			swPpWin.setChecked(popUpWindow);
			swPpWin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
					popUpWindow = state;
					savePreferences(context);
				}
			});

			Switch swNot = root.findViewById(R.id.sw_notif);
			swNot.setChecked(notifShow);
			swNot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
					notifShow = state;
					savePreferences(context);
				}
			});

			TextView tv = root.findViewById(R.id.tv_mode_auto);
			tv.setOnClickListener(this);
			tv = root.findViewById(R.id.tv_mode_win);
			tv.setOnClickListener(this);
			tv = root.findViewById(R.id.tv_mode_mac);
			tv.setOnClickListener(this);

			// Location is requested only when coarse location is already granted.
			if(getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED)
			{
				LocationPermissionHelper.requestLocation(getActivity());
			}
			reportView = root.findViewById(R.id.tv_send_mail);
			// Both links stay hidden until a broadcast shows them, and the log is reset so each
			// new view starts an empty report.
			reportView.setVisibility(View.GONE);
			reportLog = null;
			reportView.setOnClickListener(this);

			removeBondView = root.findViewById(R.id.tv_remove_bt);
			removeBondView.setVisibility(View.GONE);
			removeBondView.setOnClickListener(this);

			Button btStopScan = root.findViewById(R.id.bt_stop_scan);
			btStopScan.setOnClickListener(this);
		return root;
	}

	@Override
	public void onDestroyView() {
		MainActivity.inForeground = false;
		// The receiver is registered in onStart but removed here. onStart also tries to unregister
		// any previous receiver first, which covers a restart without a new view.
		if (batteryReceiver != null) getActivity().unregisterReceiver(batteryReceiver);

		try {
			SharedPreferences preferences = PreferenceHelper.getPreferences(getActivity());
			SharedPreferences.Editor editor = preferences.edit();
			// Resets "keystart" with commit, which writes synchronously before the view goes;
			// failures are only printed.
			editor.putInt("keystart",0);
			editor.commit();
		}catch (Exception e){e.printStackTrace();}

		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		MainActivity.inForeground = true;

		if (hasBleFeature()){
			// Unregistering a receiver already removed in onDestroyView throws
			// IllegalArgumentException; the catch then drops the reference.
			try {if (batteryReceiver != null) getActivity().unregisterReceiver(batteryReceiver);}
			catch (Exception e){batteryReceiver = null;}

			// information from the TWS service
			batteryReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					int statusMessage = intent.getIntExtra("btTWSMessage", 0);
					// Only broadcasts whose status extra equals 4576 are handled; all others are
					// ignored.
					if (statusMessage == 4576)
					{
						// Missing extras default to 0 or false, so an absent level shows as 0%,
						// not "?".
						int levelR = intent.getIntExtra("levelR", 0);
						int levelL = intent.getIntExtra("levelL", 0);
						int levelC = intent.getIntExtra("levelC", 0);
						boolean rightCharging = intent.getBooleanExtra("statR",false);
						boolean leftCharging = intent.getBooleanExtra("statL",false);
						boolean caseCharging = intent.getBooleanExtra("statC",false);
						boolean caseConnected = intent.getBooleanExtra("caseStat",false);

						int caseFlags = intent.getIntExtra("caseParam", 0);
						boolean isAirPods = intent.getBooleanExtra("isAirPods",false);
						pairDevice = intent.getBooleanExtra("pairDev", false);
						bleData = intent.getByteArrayExtra("ble_data");

							if (bleData != null)
							{
								reportView.setVisibility(View.VISIBLE);
								// Only a payload that differs from the last logged one is
								// appended, each on its own line ending in " |".
								if(!Arrays.equals(bleData,lastBleData))
								{
									lastBleData = bleData;
									if (reportLog != null)
										reportLog += toHex(bleData) + " |" + "\r\n";
									else reportLog = toHex(bleData) + " |" + "\r\n";

								}
							}

							if(pairDevice)
							{
								removeBondView.setVisibility(View.VISIBLE);
							}else removeBondView.setVisibility(View.GONE);

							ImageView ima = root.findViewById(R.id.iv_moderki);

							// Masking with 0x09 keeps only bits 0 and 3, so caseType is 0, 1, 8 or
							// 9; e.g. caseFlags 0x0D gives 9. Values 0 and 1 leave the image as it
							// was.
							int caseType  = caseFlags & 0x09;


							if (caseType == 8)
							{
								if (leftCharging & rightCharging)
									ima.setImageResource(R.drawable.airpods_case);
								if (!rightCharging & leftCharging)
									ima.setImageResource(R.drawable.airpods_case_left);
								if (!leftCharging & rightCharging)
									ima.setImageResource(R.drawable.airpods_case_right);
								if (!leftCharging & !rightCharging)
									ima.setImageResource(R.drawable.airpods_case_empty);
							}
							if (caseType == 9)
							{
								ima.setImageResource(R.drawable.airpods_pro);
							}

							deviceName = intent.getStringExtra("leName");
							String leAddress = intent.getStringExtra("leAddress");

							int rssi = intent.getIntExtra("levelRssi", 0);

							// A missing or empty address shows a placeholder and keeps the
							// previous deviceAddress for the remove-bond click.
							if (leAddress == null || leAddress.contentEquals("")) leAddress = "Address";
							else deviceAddress = leAddress;
							TextView tvBatL = root.findViewById(R.id.tv_level_L);
							TextView tvBatR = root.findViewById(R.id.tv_level_R);
							TextView tvBatC = root.findViewById(R.id.tv_level_C);
							TextView dName = root.findViewById(R.id.tv_device_name);
							TextView dAddress = root.findViewById(R.id.tv_device_address);
							TextView dRssi = root.findViewById(R.id.tv_rssi_value);

							// The isAirPods extra only selects which mode label is shown.
							if (isAirPods) {
									((TextView) root.findViewById(R.id.tv_stat_scan))
											.setText("Mode = TwsWin");
							}
							else {
									((TextView) root.findViewById(R.id.tv_stat_scan))
											.setText("Mode = TWS");
							}

							// Without a connected case, all three icons use 127, which returns the
							// empty icon before the charging flag is read, and the level texts are
							// blanked.
							if(caseConnected)
							{

								((ImageView) root.findViewById(R.id.iv_battery_L))
										.setImageDrawable(batteryIcon(levelL,leftCharging));
								((ImageView) root.findViewById(R.id.iv_battery_R))
										.setImageDrawable(batteryIcon(levelR,rightCharging));
								((ImageView) root.findViewById(R.id.iv_battery_C))
										.setImageDrawable(batteryIcon(levelC, caseCharging));

								// 127 is shown as "?" instead of a percentage.
								if (levelL != 127) tvBatL.setText(levelL+"%");
								else tvBatL.setText("?");
								if (levelR != 127) tvBatR.setText(levelR+"%");
								else tvBatR.setText("?");
								if (levelC != 127) tvBatC.setText(levelC+"%");
								else tvBatC.setText("?");
							}
							else{
								((ImageView) root.findViewById(R.id.iv_battery_L))
										.setImageDrawable(batteryIcon(127,leftCharging));
								((ImageView) root.findViewById(R.id.iv_battery_R))
										.setImageDrawable(batteryIcon(127, rightCharging));
								((ImageView) root.findViewById(R.id.iv_battery_C))
										.setImageDrawable(batteryIcon(127,caseCharging));
								tvBatL.setText(" ");
								tvBatR.setText(" ");
								tvBatC.setText(" ");
							}

							dName.setText(deviceName);
							dAddress.setText(leAddress);
							// A zero RSSI is treated as no reading and shows the label text.
							if (rssi == 0) dRssi.setText("Signal level");
							else dRssi.setText(String.valueOf(rssi));
						}
				}
			};
			// The action must match the one the service broadcasts. On Android 13 and later, the
			// not-exported flag limits delivery to this app's own broadcasts.
			IntentFilter filter = new IntentFilter("mag.com.battery.tws");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				getActivity().registerReceiver(batteryReceiver, filter,Context.RECEIVER_NOT_EXPORTED);
			} else {
				getActivity().registerReceiver(batteryReceiver, filter);
			}
		}
	}

	/**
	 * Avoids repeating the manufacturer when the model already starts with it, ignoring case. For
	 * example, manufacturer "acme" with model "Acme X1" gives "Acme X1", and with model "Z5" gives
	 * "Acme Z5".
	 */
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}


	/**
	 * Reads through getActivity, so it throws when the fragment is detached; onCreateView catches
	 * that and falls back to the alternate layout.
	 */
	public boolean hasBleFeature() {
		return getActivity().getPackageManager().
				hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * Writes all four settings together; apply saves in memory at once and writes to disk
	 * asynchronously.
	 */
	protected void savePreferences(Context context)
	{
		SharedPreferences preferences = PreferenceHelper.getPreferences(context);
		SharedPreferences.Editor editor;
		editor = preferences.edit();

		editor.putInt("modeAir", mode);
		editor.putBoolean("auto_Pair", autoPair);
		editor.putBoolean("pop_upWin", popUpWindow);
		editor.putBoolean("notifShow", notifShow);
		editor.apply();
	}


	/**
	 * First resets all three buttons to the outline style, then fills only the matching one and
	 * stores it in the mode field. A mode outside 0–2 leaves all buttons outlined and the field
	 * unchanged.
	 */
	public void setMode(Context context, int mode) {
		TextView tv_mode_auto = root.findViewById(R.id.tv_mode_auto);
		TextView tv_mode_win = root.findViewById(R.id.tv_mode_win);
		TextView tv_mode_mac = root.findViewById(R.id.tv_mode_mac);


		tv_mode_auto.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.contur_btn_bg));
		tv_mode_auto.setTextColor(getResources().getColor(R.color.color_seek_back));

		tv_mode_win.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.contur_btn_bg));
		tv_mode_win.setTextColor(getResources().getColor(R.color.color_seek_back));

		tv_mode_mac.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.contur_btn_bg));
		tv_mode_mac.setTextColor(getResources().getColor(R.color.color_seek_back));


		switch (mode)
		{
			case 0:
				tv_mode_auto.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fill_btn_bg));
				tv_mode_auto.setTextColor(getResources().getColor(R.color.bg_color));
				this.mode = 0;
				break;

			case 1:
				tv_mode_win.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fill_btn_bg));
				tv_mode_win.setTextColor(getResources().getColor(R.color.bg_color));
				this.mode = 1;
				break;

			case 2:
				tv_mode_mac.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fill_btn_bg));
				tv_mode_mac.setTextColor(getResources().getColor(R.color.bg_color));
				this.mode = 2;
				break;
		}

		// The click also plays during the initial setMode call in onCreateView. MediaPlayer.create
		// returns null on failure, and the resulting exception is swallowed. The player is
		// released once the click has played.
		try {
			final MediaPlayer tapClick = MediaPlayer.create(context, R.raw.click_tap);
			tapClick.setOnCompletionListener(MediaPlayer::release);
			tapClick.start();
		}catch (Exception ignored){}
	}
}
