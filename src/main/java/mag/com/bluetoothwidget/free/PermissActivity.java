/*
 * Gates entry to the app behind Bluetooth, location, overlay and notification permissions.
 * onCreate and onStart check the Bluetooth adapter and ask to enable it if it is off. They route
 * to SplashActivity or MainActivity from the purchase flag, the first-start flag and the intent
 * action, and otherwise show the act_permiss layout. Each onResume re-reads every permission,
 * toggles its warning panel, wires the buttons, and opens MainActivity once all checks pass. The
 * check results live in boolean fields set in onResume and read by the continue button.
 * enableRequested carries the enable request from onCreate to the onStart that follows.
 */
package mag.com.bluetoothwidget.free;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import preferences.PreferenceHelper;

public class PermissActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * One code is shared by every permission request and is matched in onRequestPermissionsResult.
	 */
	public final int requestCode = 56765;
	/**
	 * The full set is requested only on Android 12 and later, where BLUETOOTH_SCAN and
	 * BLUETOOTH_CONNECT are runtime permissions. Older versions get just the two location entries.
	 */
	private final String[] permissions = new String[]{ "android.permission.ACCESS_FINE_LOCATION",
			 "android.permission.ACCESS_COARSE_LOCATION","android.permission.BLUETOOTH_SCAN","android.permission.BLUETOOTH_CONNECT"};
	/**
	 * These hold the results of the last onResume. The three location and overlay flags, plus
	 * notificationsGranted, must all be true for the screen to advance by itself.
	 */
	boolean overlayGranted = false, locationEnabled = false, overlayReady = false, coarseLocationGranted =false;
	/**
	 * Starts true, so it never blocks below Android 13, where onResume leaves it untouched.
	 */
	boolean notificationsGranted = true;
	/**
	 * True only for action "mag.setting" with mode 2. The continue button then just finishes, and
	 * onResume never auto-advances.
	 */
	boolean fromSettings = false;
	/**
	 * The "my_param" extra. The value 2 disables the first-start shortcut in onResume.
	 */
	int settingsMode = 0;
	String action = null;
	/**
	 * Static, so it outlives this instance while the user is in the overlay settings screen. Only
	 * Android 8.0 reads it.
	 */
	private static boolean overlaySettingsOpened;
	/** Set when onCreate has asked to turn Bluetooth on, so the onStart that follows doesn't ask again. */
	private boolean enableRequested;
	/**
	 * Mode 0 is MODE_PRIVATE.
	 */
	private SharedPreferences getPrefs() {
		return getApplicationContext().getSharedPreferences("BluetoothBilling", 0);
	}

	private boolean isPurchased() {
		// A missing key counts as purchased.
		return getPrefs().getBoolean("purchasemusic", true);
	}
	/**
	 * On Android 9 and later this asks LocationManager. Earlier versions read the secure
	 * LOCATION_MODE setting, and a failed read leaves the flag false.
	 */
	private boolean isLocationEnabled() {
		boolean locationModeOn = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null && locationManager.isLocationEnabled()) {
				locationModeOn = true;
			}
		} else {
			try {
				locationModeOn = Settings.Secure.getInt(getContentResolver(),
						Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
			} catch (Throwable th) {
			}
		}
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean isProviderSupported = locationManager.isProviderEnabled(LocationManager.FUSED_PROVIDER);
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// Non-short-circuit operators, so both checks always run. For example, mode off, fused
		// enabled and GPS off gives true, while mode off, fused enabled and GPS on gives false.
		return (locationModeOn) | (isProviderSupported & !isGPSEnabled);
	}
	private boolean isFirstStart(Context context) {
		// Defaults to false. It becomes true only through setFirstStart with true, from the
		// continue paths in onResume.
		return PreferenceHelper.getPreferences(context).getBoolean("ferststart", false);
		
	}
	/**
	 * firstStart is written to "ferststart" and showTwsTab to "twsststart". apply() writes
	 * asynchronously, and errors are ignored.
	 */
	private void setFirstStart(Context context, boolean firstStart, boolean showTwsTab) {
		try {
			SharedPreferences.Editor ed = PreferenceHelper.getPreferences(context).edit();
			ed.putBoolean("ferststart", firstStart);
			ed.putBoolean("twsststart", showTwsTab);

			ed.apply();
		} catch (Exception e) {
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked. Both enable requests use code 0, so a Bluetooth enable
		// that is accepted lands here.
		if (resultCode == RESULT_OK) {
			if (isFirstStart(PermissActivity.this)) {
				Intent intent = new Intent(PermissActivity.this, SplashActivity.class);
				startActivity(intent);
				PermissActivity.this.finish();
			} else {
				setContentView(R.layout.act_permiss);
				TextView link = findViewById(R.id.note);
				link.setMovementMethod(LinkMovementMethod.getInstance());
				link.setText(Html.fromHtml(getResources().getString(R.string.need_connectbt)));
			}

		}
	}
	@Override
    public void onClick(View v) {

        int i = v.getId();
        // The ids differ, so at most one of these branches acts per click.
        if (i == R.id.request_permissions_button) {
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) requestPermissions(permissions, requestCode);
			 else requestPermissions(new String[] { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" }, requestCode);
        }
        if (i == R.id.provider_btn) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        // Below Android 13 this button does nothing, because notifications need no runtime grant
        // there.
        if (i == R.id.request_permissions_button2) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, requestCode);
				}
        }
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied before any setContentView call, so every inflated layout uses this theme.
		setTheme(R.style.Theme_AppCompat_DayNight_NoActionBar);
		Intent intent = getIntent();
		action = intent.getAction();
		settingsMode = 0;

		try {
			// getDefaultAdapter returns null on devices without Bluetooth. The call on it then
			// throws, and the outer catch shows the permission layout.
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter.isEnabled()) {
				boolean bPurchased = isPurchased();
				boolean ferstStart = isFirstStart(PermissActivity.this);
				// & evaluates both sides. Purchased, a MAIN action and a completed first start
				// must all hold. For example, purchased with MAIN but no first start falls to the
				// layout.
				if (bPurchased & ((action.equals(Intent.ACTION_MAIN) & ferstStart))) {
					Intent intent2 = new Intent(PermissActivity.this, SplashActivity.class);
					startActivity(intent2);
					PermissActivity.this.finish();

				} else {
					if (action == null & ferstStart) {
						Intent intent2 = new Intent(this, MainActivity.class);
						startActivity(intent2);
						PermissActivity.this.finish();
					} else {
						setContentView(R.layout.act_permiss);
						TextView link = findViewById(R.id.note);
						link.setMovementMethod(LinkMovementMethod.getInstance());
						link.setText(Html.fromHtml(getResources().getString(R.string.need_connectbt)));
					}
				}

			} else {
				// Asks the system to turn Bluetooth on, and the answer arrives in
				// onActivityResult. The flag stops the onStart right after from asking a second
				// time.
				try {
					Intent enableIntent = new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableIntent, 0);
					enableRequested = true;
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			setContentView(R.layout.act_permiss);
			TextView link = findViewById(R.id.note);
			link.setMovementMethod(LinkMovementMethod.getInstance());
			link.setText(Html.fromHtml(getResources().getString(R.string.need_connectbt)));
		}

		// This runs after the routing above. For "mag.setting" with mode 2 it inflates the layout
		// again and enters settings mode.
		if (action != null) {
			if (action.equals("mag.setting")) {
				settingsMode = intent.getIntExtra("my_param", 0);
				if (settingsMode == 2) {
					fromSettings = true;
					setContentView(R.layout.act_permiss);
					TextView link = findViewById(R.id.note);
					link.setMovementMethod(LinkMovementMethod.getInstance());
				} else {
					fromSettings = false;
				}
			} else {
				fromSettings = false;
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		fromSettings = false;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Both outcomes rerun onResume, which re-reads every grant itself, so grantResults is not
		// used.
		if (requestCode == this.requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onResume();
            } else {
                onResume();
            }
        }
	}
	@Override
	protected void onResume() {
		super.onResume();
		// If a view is missing, for example after routing away without inflating act_permiss, a
		// lookup yields null. The catch then silently ends this refresh.
		try {
			Button permissionsButton = findViewById(R.id.request_permissions_button);
			permissionsButton.setOnClickListener(this);
			LinearLayout permissionDeniedWarningView = findViewById(R.id.permission_denied_warning);
			Button providerButton = findViewById(R.id.provider_btn);
			providerButton.setOnClickListener(this);
			LinearLayout providerDeniedWarningView = findViewById(R.id.provider_warning);
			Button notificationsButton = findViewById(R.id.request_permissions_button2);
			notificationsButton.setOnClickListener(this);
			LinearLayout notificationWarningView = findViewById(R.id.pernotific);
			// Below Android 13 the notification panel keeps its layout default.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {

					notificationWarningView.setVisibility(View.GONE);
					notificationsGranted = true;
				} else {
					notificationWarningView.setVisibility(View.VISIBLE);
					notificationsGranted = false;
				}
			}

			// Only coarse location is checked, although fine location is requested too.
			int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                permissionDeniedWarningView.setVisibility(View.VISIBLE);
                coarseLocationGranted = false;
            } else {
                permissionDeniedWarningView.setVisibility(View.GONE);
                coarseLocationGranted = true;
            }
			Button settingsButton = findViewById(R.id.button_settings);
			settingsButton.setOnClickListener(v -> {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				intent.setData(uri);
				startActivity(intent);
			});
            if (!isLocationEnabled()) {
                providerDeniedWarningView.setVisibility(View.VISIBLE);
                locationEnabled = false;
            } else {
                providerDeniedWarningView.setVisibility(View.GONE);
                locationEnabled = true;
            }
			LinearLayout permissionOverlayWarningView = findViewById(R.id.permission_denied_warning_overlay);
			overlayGranted = Settings.canDrawOverlays(this);
			// On Android 8.0 only: after the overlay screen has been opened, while the grant still
			// reads false, onResume reruns every 500 ms.
			if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O){
				// Re-check shortly after returning from the overlay settings screen
				if(!overlayGranted & overlaySettingsOpened){
					final android.os.Handler handler = new android.os.Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							PermissActivity.this.onResume();
						}
					}, 500);
				}
			}
			if (!overlayGranted) {
				overlayReady = overlayGranted;
				permissionOverlayWarningView.setVisibility(View.VISIBLE);
				Button requestOverlayPermissionButton = findViewById(R.id.request_permissions_button_overlay);
				requestOverlayPermissionButton.setOnClickListener(view -> {
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
					intent.setData(Uri.parse("package:" + App.getInstance().getPackageName()));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					// Set after launching, so the delayed re-check above starts once the user
					// returns.
					overlaySettingsOpened = true;
				});
			} else {
				overlayReady = true;
				permissionOverlayWarningView.setVisibility(View.GONE);
			}
			Button contButton = findViewById(R.id.commit_button);
			if (!fromSettings) contButton.setText(R.string.start_button);
			else contButton.setText(R.string.button_menu);
			contButton.setOnClickListener(v -> {
				if(fromSettings){
					PermissActivity.this.finish();
				}
				else{
					Intent intent = new Intent(getApplication(), MainActivity.class);
					startActivity(intent);
					// Marks first start done. The second flag, stored as "twsststart", is true
					// only if location is both on and granted.
					setFirstStart(getApplication(), true,locationEnabled&coarseLocationGranted);
					PermissActivity.this.finish();
				}
			});
			boolean ferstStart = isFirstStart(PermissActivity.this);
			// After first start, any mode other than 2 goes straight to MainActivity.
			boolean modeSet = (settingsMode != 2)?ferstStart:false;
			if (modeSet) {
				Intent intent2 = new Intent(PermissActivity.this, MainActivity.class);
				startActivity(intent2);
				PermissActivity.this.finish();
				return;
			}
			// All four checks pass. Outside settings mode this opens MainActivity with CLEAR_TOP
			// and records first start, with the second flag taken from location being on.
			if (locationEnabled & coarseLocationGranted & overlayReady & notificationsGranted) {
				if(!fromSettings) {
					Intent intent = new Intent(PermissActivity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					setFirstStart(PermissActivity.this, true, locationEnabled);
					finish();
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStart() {
		// Runs before each onResume. Bluetooth is requested here only when it is off and onCreate
		// did not just ask; the flag is cleared so later starts ask again.
		super.onStart();
		try {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter.isEnabled()) {
			} else if (enableRequested) {
				enableRequested = false;
			} else {
				try {
					Intent enableIntent = new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableIntent, 0);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			setContentView(R.layout.act_permiss);
			TextView link = findViewById(R.id.note);
			link.setMovementMethod(LinkMovementMethod.getInstance());
			link.setText(Html.fromHtml(getResources().getString(R.string.need_connectbt)));
		}
		boolean bPurchased = isPurchased();
		// A null action with a purchase goes to SplashActivity after first start. Every other case
		// re-inflates the layout, which drops earlier listeners until the next onResume wires them
		// again.
		if ((action == null ? true : false) & bPurchased) {
			boolean ferstStart = isFirstStart(PermissActivity.this);
			if (ferstStart) {
				Intent intent = new Intent(PermissActivity.this, SplashActivity.class);
				startActivity(intent);
				PermissActivity.this.finish();

			} else {
				setContentView(R.layout.act_permiss);
				TextView link = findViewById(R.id.note);
				link.setMovementMethod(LinkMovementMethod.getInstance());
				link.setText(Html.fromHtml(getResources().getString(R.string.need_connectbt)));
			}
		} else {
			setContentView(R.layout.act_permiss);
			TextView link = findViewById(R.id.note);
			link.setMovementMethod(LinkMovementMethod.getInstance());
			link.setText(Html.fromHtml(getResources().getString(R.string.need_connectbt)));
		}
	}

}
