/*
 * Shows the battery level and the HEADSET and A2DP profile state of the device at
 * InfoWidget.position. The user can toggle either profile or start a battery check from this
 * screen. All device data lives in the shared static InfoWidget.devices array and
 * InfoWidget.position index, which every handler reads directly. A check stops BatteryBTService
 * and restarts it after a short timer with the chosen BluetoothDevice, and batteryReceiver turns
 * 'mag.com.battery.level' broadcasts into progress steps and a final level. onStart registers both
 * receivers and fills the level display, onResume refreshes connections, and onStop and onDestroy
 * unregister the receivers.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import battery.GattBatteryReader;
import connection.HeadsetConnector;
import preferences.PreferenceHelper;
import mag.com.bluetoothwidget.free.InfoWidget;
import mag.com.bluetoothwidget.free.MainActivity;
import mag.com.bluetoothwidget.free.R;
import mag.com.bluetoothwidget.free.batt.service.BatteryBTService;
import mag.com.bluetoothwidget.free.batt.speak.SettingSpeak;

/**
 * Acts as the click listener for both profile icons, the off icon, the check button and the level
 * bar; onClick dispatches on the clicked view's id.
 */
public class BatteryFragment extends Fragment implements View.OnClickListener {


    /**
     * Mirrors the 'switchspeak' preference, false when unset; reloaded by loadSpeakSetting in
     * onStart, on each check and on each connection broadcast, and read in onResume to show or
     * hide the microphone icon.
     */
    private boolean speakEnabled;
    /**
     * Last progress value from a 7577 broadcast; -2 and any other value outside 0..100 end the
     * check instead of moving the step bar.
     */
    private int lastProgress;
    private Button actionButton;
    /**
     * The two spinners are shown together while the slot's busy flag is set, and hidden whenever a
     * check starts or a result arrives.
     */
    private ProgressBar spinnerFirst;
    private ProgressBar spinnerSecond;
    /**
     * Step bar for a running check, separate from the level_progress bar that shows the battery
     * percentage itself.
     */
    private ProgressBar stateProgress;
    /**
     * Same views as the statusA and statusB click targets; updateIcons swaps their images by
     * profile connection.
     */
    private ImageView statusIconA;
    private ImageView statusIconB;
    private View rootView;
    private ImageView speakIcon;
    private void loadSpeakSetting() {
        SharedPreferences prefs = PreferenceHelper.getPreferences(getActivity());
        speakEnabled = prefs.getBoolean("switchspeak", false);
    }
    /**
     * Returns the 'mytheme' preference, or 0 when it is unset.
     */
    private int readThemeMode(Context context){
        SharedPreferences prefs = PreferenceHelper.getPreferences(context);
        return prefs.getInt("mytheme", 0);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onClick(View v) {
        // With no known devices every click only shows the warning toast, so the indexing below
        // never runs on an empty array.
        if (InfoWidget.devices.length==0){
            new ToastMessage(getActivity(), getString(R.string.warning_bluetooth_mask), Toast.LENGTH_SHORT).show();
        }else
            switch (v.getId()) {
                // Toggles the HEADSET profile: a disconnected profile is enabled and a connected
                // one disabled. mode1State is read again for the second test, so whether both
                // calls run on one click depends on whether enableMode1 has already changed it.
                // Exceptions, such as a position outside the array, are swallowed.
                case R.id.statusA:
                    try {
                        if (InfoWidget.devices.length != 0
                                &&  InfoWidget.devices[InfoWidget.position] != null
                                && InfoWidget.devices[InfoWidget.position].mode1State == BluetoothProfile.STATE_DISCONNECTED) {
                            enableMode1(getActivity());
                        }
                        if(InfoWidget.devices.length != 0
                                &&  InfoWidget.devices[InfoWidget.position] != null            &&
                                InfoWidget.devices[InfoWidget.position].mode1State == BluetoothProfile.STATE_CONNECTED) {
                            disableMode1(getActivity());
                            break;
                        }

                    }catch (Exception e){}
                    break;
                // Same toggle for the A2DP profile, driven by mode2State.
                case R.id.statusB:
                    try {
                        if (InfoWidget.devices.length != 0
                                &&  InfoWidget.devices[InfoWidget.position] != null            &&
                                InfoWidget.devices[InfoWidget.position].mode2State == BluetoothProfile.STATE_DISCONNECTED) {
                            enableMode2(getActivity());
                        }
                        if (InfoWidget.devices.length != 0
                                &&  InfoWidget.devices[InfoWidget.position] != null            &&
                                InfoWidget.devices[InfoWidget.position].mode2State == BluetoothProfile.STATE_CONNECTED) {
                            disableMode2(getActivity());
                            break;
                        }
                    } catch (Exception e) {
                    }
                    break;
                // Turns both profiles off without checking their current state and hides the busy
                // spinners at once.
                case R.id.setOff:
                    disableMode2(getActivity());
                    disableMode1(getActivity());
                    spinnerFirst.setVisibility(View.GONE);
                    spinnerSecond.setVisibility(View.GONE);
                    break;
                // Starts a battery check for the current device. The old level is first set to -1,
                // either in the device slot or, if that slot is null, in the 'batLevel<position>'
                // preference. The display therefore reads as unknown until a result broadcast
                // arrives.
                case R.id.check_battery: {
                    // запуск проверки уровня заряда через сервис
                    menuClick = true;
                    final Context context = getActivity();
                    loadSpeakSetting();
                    ((TextView) rootView.findViewById(R.id.yourBattery)).setText("? %");
                    if (rootView != null) {
                        ProgressBar level_progress = rootView.findViewById(R.id.level_progress);
                        level_progress.setProgress(0);
                        rootView.findViewById(R.id.timeremain).setVisibility(View.VISIBLE);
                    }
                    if (InfoWidget.devices.length != 0) {
                        if (InfoWidget.devices[InfoWidget.position] != null) {
                            InfoWidget.devices[InfoWidget.position].batteryLevel = -1;
                        } else {
                            SharedPreferences.Editor editor = PreferenceHelper.getPreferences(getActivity()).edit();
                            editor.putInt("batLevel" + InfoWidget.position, -1);
                            editor.apply();
                        }

                    }

                    // Stops any running service before the delayed restart; a failure here does
                    // not abort the check.
                    try {
                        getActivity().stopService(new Intent(getActivity(), BatteryBTService.class));
                    } catch (Exception e) {
                    }
                    try {
                        if (InfoWidget.devices.length != 0
                                &&  InfoWidget.devices[InfoWidget.position] != null) {
                            // The device is looked up by its stored address and captured by a task
                            // that runs on the Timer's own thread 500 ms later. The task stops the
                            // service again and restarts it with the device under 'device.extra'
                            // and 'device.new' set to true, using startForegroundService on
                            // Android 8 and later. Cancelling the timer ends its thread, since
                            // each check creates a fresh Timer.
                            final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(InfoWidget.devices[InfoWidget.position].address);
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    context.stopService(new Intent(context, BatteryBTService.class));
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        context.startForegroundService(new Intent(context, BatteryBTService.class).putExtra("device.extra", device).putExtra("device.new", true));
                                    } else {
                                        context.startService(new Intent(context, BatteryBTService.class).putExtra("device.extra", device).putExtra("device.new", true));
                                    }
                                    timer.cancel();
                                }
                            }, 500);
                        }
                    } catch (Exception e) {

                    }
                    InfoWidget.updateWidget(getActivity(), InfoWidget.position, false, "FRg_BTmain_проверка бат");
                    // Hides the check button and shows the step bar at 0; batteryReceiver reverses
                    // this when a level or a terminal progress value arrives.
                    rootView.findViewById(R.id.check_battery).setVisibility(View.GONE);
                    stateProgress.setVisibility(View.VISIBLE);
                    stateProgress.setProgress(0);
                    spinnerFirst.setVisibility(View.GONE);
                    spinnerSecond.setVisibility(View.GONE);
                    break;
                }
                // Tapping the level bar runs the same check with two differences. Any GATT
                // connection held in GattBatteryReader.gatt is closed first, and the service
                // restart waits 1000 ms instead of 500.
                case R.id.level_progress: {
                    // повторная проверка с закрытием GATT-соединения
                    menuClick = true;
                    final Context context = getActivity();
                    loadSpeakSetting();
                    ((TextView) rootView.findViewById(R.id.yourBattery)).setText("? %");
                    if (rootView != null) {
                        ProgressBar level_progress = rootView.findViewById(R.id.level_progress);
                        level_progress.setProgress(0);
                        rootView.findViewById(R.id.timeremain).setVisibility(View.VISIBLE);
                    }
                    if (InfoWidget.devices.length != 0) {
                        if (InfoWidget.devices[InfoWidget.position] != null) {
                            InfoWidget.devices[InfoWidget.position].batteryLevel = -1;
                        } else {
                            SharedPreferences.Editor editor = PreferenceHelper.getPreferences(getActivity()).edit();
                            editor.putInt("batLevel" + InfoWidget.position, -1);
                            editor.apply();
                        }
                    }

                    // Errors, including a null gatt when no connection was opened, are ignored so
                    // the check still proceeds.
                    try {
                        GattBatteryReader.gatt.close();
                        GattBatteryReader.gatt.disconnect();
                    } catch (Exception ignored) {
                    }
                    try {
                        if (InfoWidget.devices.length != 0
                                &&  InfoWidget.devices[InfoWidget.position] != null) {
                            final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(InfoWidget.devices[InfoWidget.position].address);
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    context.stopService(new Intent(context, BatteryBTService.class));
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        context.startForegroundService(new Intent(context, BatteryBTService.class).putExtra("device.extra", device).putExtra("device.new", true));
                                    } else {
                                        context.startService(new Intent(context, BatteryBTService.class).putExtra("device.extra", device).putExtra("device.new", true));
                                    }
                                    timer.cancel();
                                }
                            }, 1000);
                        }
                    } catch (Exception ignored) {
                    }
                    InfoWidget.updateWidget(getActivity(), InfoWidget.position, false, "Main_setProgres 559");
                    rootView.findViewById(R.id.check_battery).setVisibility(View.GONE);
                    stateProgress.setVisibility(View.VISIBLE);
                    stateProgress.setProgress(0);
                    spinnerFirst.setVisibility(View.GONE);
                    spinnerSecond.setVisibility(View.GONE);
                    break;
                }
            }
    }
    /**
     * Set true when a check starts, and back to false when a level or an out-of-range progress
     * value arrives or onStart redraws the state.
     */
    private boolean menuClick = false;

    /**
     * Receives 'mag.com.battery.level' broadcasts. The int 'btMessage' extra picks the kind: 7576
     * carries a final level, 7577 a progress step, and any other value is ignored.
     */
    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int messageType = intent.getIntExtra("btMessage", 0);
            // The slot index defaults to the current position when the extra is absent. The level,
            // 0 if missing, is stored only when the index lies inside the array and the slot is
            // non-null.
            int idDevice = intent.getIntExtra("posic_dev", InfoWidget.position);
            if (messageType == 7576) {
                //получен уровень заряда
                if (InfoWidget.devices != null && idDevice >= 0 && idDevice < InfoWidget.devices.length
                        && InfoWidget.devices[idDevice] != null) {
                    InfoWidget.devices[idDevice].batteryLevel = intent.getIntExtra("level", 0);
                }
                // The display below always reads the slot at InfoWidget.position. A level stored
                // for another index changes the array, but the text and bar still show the current
                // device.
                rootView.findViewById(R.id.timeremain).setVisibility(View.GONE);
                try {
                    actionButton.setVisibility(View.VISIBLE);
                    menuClick = false;
                    spinnerFirst.setVisibility(View.GONE);
                    spinnerSecond.setVisibility(View.GONE);
                    stateProgress.setVisibility(View.GONE);
                    TextView yourBattery = rootView.findViewById(R.id.yourBattery);
                    if (InfoWidget.devices[InfoWidget.position] != null) {
                        // A level of -1 or above 100 means unknown: it is kept as it is, the text
                        // shows "??%" and the level bar is emptied.
                        if (InfoWidget.devices[InfoWidget.position].batteryLevel == -1 | InfoWidget.devices[InfoWidget.position].batteryLevel > 100) {
                            yourBattery.setText("??%");
                        } else {
                            yourBattery.setText(InfoWidget.devices[InfoWidget.position].batteryLevel + "%");
                        }
                    }
                    if (rootView != null) {
                        ProgressBar level_progress = rootView.findViewById(R.id.level_progress);
                        // Examples: a level of 85 gives '85%' and a bar at 85, and a level of 130
                        // gives '??%' and a bar at 0. A level of -1 gives '??%' and
                        // setProgress(-1), which ProgressBar clamps to its minimum.
                        if (InfoWidget.devices[InfoWidget.position] != null && InfoWidget.devices[InfoWidget.position].batteryLevel <= 100) {
                            level_progress.setProgress(InfoWidget.devices[InfoWidget.position].batteryLevel);
                        } else {
                            level_progress.setProgress(0);
                        }
                    }
                    System.gc();
                } catch (Exception e) {
                }
            }
            // -2 ends the check with the not_correct text but leaves yourBattery, timeremain and
            // menuClick untouched. Any other value below 0 or above 100 ends it with '???' and an
            // empty level bar. Values 0 to 100 keep the check button hidden and move the step bar,
            // and only 0, 20, 25, 70, 80 and 90 change the step text.
            if (messageType == 7577) {
                //получен прогресс проверки
                lastProgress = intent.getIntExtra("progress", 0);
                try {
                    if (lastProgress == -2) {
                        actionButton.setVisibility(View.VISIBLE);
                        spinnerFirst.setVisibility(View.GONE);
                        spinnerSecond.setVisibility(View.GONE);
                        stateProgress.setVisibility(View.GONE);
                        stateProgress.setProgress(lastProgress);
                        TextView txtState = rootView.findViewById(R.id.lvl_state);
                        txtState.setText(R.string.not_correct);
                    } else if (lastProgress < 0 | lastProgress > 100) {
                        rootView.findViewById(R.id.timeremain).setVisibility(View.GONE);
                        actionButton.setVisibility(View.VISIBLE);
                        menuClick = false;
                        spinnerFirst.setVisibility(View.GONE);
                        spinnerSecond.setVisibility(View.GONE);
                        stateProgress.setVisibility(View.GONE);
                        TextView yourBattery = rootView.findViewById(R.id.yourBattery);
                        yourBattery.setText("???");
                        if (rootView != null) {
                            ProgressBar level_progress = rootView.findViewById(R.id.level_progress);
                            level_progress.setProgress(0);
                        }
                    } else {
                        actionButton.setVisibility(View.GONE);
                        spinnerFirst.setVisibility(View.GONE);
                        spinnerSecond.setVisibility(View.GONE);
                        stateProgress.setVisibility(View.VISIBLE);
                        stateProgress.setProgress(lastProgress);
                        TextView txtState = rootView.findViewById(R.id.lvl_state);
                        switch (lastProgress) {
                            case 0:
                                txtState.setText("нет данных о заряде батареи");
                                break;
                            case 20:
                                txtState.setText(R.string.lvl_init);
                                break;
                            case 25:
                                txtState.setText(R.string.lvl_battery);
                                break;
                            case 70:
                                txtState.setText(R.string.lvl_data);
                                break;
                            case 80:
                                txtState.setText(R.string.lvl_profile);
                                break;
                            case 90:
                                txtState.setText(R.string.lvl_profile);
                                break;
                        }
                    }
                } catch (Exception e) {

                }

            }
        }

    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the static MainActivity tab and foreground flags on every view creation, wires
        // every click target to this fragment, and caches the views the handlers use later.
        rootView = inflater.inflate(R.layout.fragment_battery, container, false);
        MainActivity.currentTab = 0;
        MainActivity.inForeground = true;
        menuClick = false;

        ImageView buttonA = rootView.findViewById(R.id.statusA);
        buttonA.setOnClickListener(this);

        ImageView buttonB = rootView.findViewById(R.id.statusB);
        buttonB.setOnClickListener(this);

        ImageView setOff = rootView.findViewById(R.id.setOff);

        // For example a theme value of 1 gives the dark gray tint, while 0, 2 or 3 give white.
        int themeMode=readThemeMode(getActivity());
        if (themeMode == 2 | themeMode == 0 | themeMode == 3)
            setOff.setColorFilter(Color.argb(255, 255, 255, 255)); // White Tint
        else setOff.setColorFilter(Color.argb(255, 60, 60, 60)); // Dark Gray Tint
        setOff.setOnClickListener(this);

        actionButton = rootView.findViewById(R.id.check_battery);
        actionButton.setOnClickListener(this);

        // если заряд требует проверки повторно:
        ProgressBar lvl_progress = rootView.findViewById(R.id.level_progress);
        // Making the level bar clickable lets it start the GATT-closing recheck in onClick.
        lvl_progress.setOnClickListener(this);

        spinnerFirst = rootView.findViewById(R.id.progBarLeft);
        spinnerSecond = rootView.findViewById(R.id.progBarRight);
        stateProgress = rootView.findViewById(R.id.battery_progress);
        statusIconA = rootView.findViewById(R.id.statusA);
        statusIconB = rootView.findViewById(R.id.statusB);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unregisters both receivers again. When onStop has already done so, unregisterReceiver
        // throws IllegalArgumentException, which is swallowed.
        try {
            if (batteryReceiver != null) getActivity().unregisterReceiver(batteryReceiver);
        } catch (Exception e) {

        }
        try {
            if (connectReceiver != null) getActivity().unregisterReceiver(connectReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * When false, the delayed refresh in onResume leaves the name, spinners and icons as they are;
     * onResume clears it when the current slot has no name.
     */
    private boolean autoUpdate = true;

    @Override
    public void onResume() {
        super.onResume();
        // The microphone icon reflects speakEnabled as loaded in onStart and opens SettingSpeak
        // when tapped.
        speakIcon = rootView.findViewById(R.id.microphoneView);
        if (speakEnabled) {
            speakIcon.setVisibility(View.VISIBLE);
        } else {
            speakIcon.setVisibility(View.GONE);
        }
        speakIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SettingSpeak.class));
            }
        });
        // A missing device array is rebuilt first; if it is still null, the connection refresh
        // below is skipped.
        if (InfoWidget.devices == null)  BluetoothDeviceUtils.refreshDevices(getActivity());
        if(InfoWidget.devices!=null) {
            if(InfoWidget.devices.length!=0){
                // Connections are refreshed now and again after 100 ms on the main thread. About
                // 100 ms later the slot's connected flags are derived from its two profile states,
                // and the UI is redrawn if autoUpdate holds. These runnables run after onResume
                // returns, so they see the autoUpdate value set by the block below.
                final HeadsetConnector headsetConnector = new HeadsetConnector(getActivity());
                headsetConnector.refreshConnections(getActivity());
                Looper looper = Looper.getMainLooper();
                new Handler(looper).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        headsetConnector.refreshConnections(getActivity());
                        Looper looper = Looper.getMainLooper();
                        new Handler(looper).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (InfoWidget.devices.length != 0){
                                    // A position equal to the array length is pulled back to the
                                    // last index: with 3 devices, position 3 becomes 2. Larger
                                    // values are not adjusted and end in the swallowed exception.
                                    if (InfoWidget.position ==InfoWidget.devices.length)
                                        InfoWidget.position = InfoWidget.devices.length-1;
                                    InfoWidget.devices[InfoWidget.position].mode1Connected = InfoWidget.devices[InfoWidget.position].mode1State == BluetoothProfile.STATE_CONNECTED;
                                    InfoWidget.devices[InfoWidget.position].mode2Connected = InfoWidget.devices[InfoWidget.position].mode2State == BluetoothProfile.STATE_CONNECTED;
                                    if (autoUpdate) {
                                        showDeviceName(InfoWidget.devices[InfoWidget.position].name);
                                        setSpinnersVisible(InfoWidget.devices[InfoWidget.position].busy);
                                        updateIcons();
                                    }
                                } } catch (Exception ignored) {
                                }
                            }
                        }, 100);
                    }
                }, 100);
            }

            try {
                // If devices is still null, the length check on the next line throws after
                // recreate is requested, and the catch ends the method.
                if (InfoWidget.devices == null) getActivity().recreate();
                if(InfoWidget.devices.length!=0) {
                    if (InfoWidget.devices[InfoWidget.position] == null) {
                        // A null slot is filled from saved state before its name is read.
                        BluetoothDeviceUtils.loadState(getActivity());
                    }
                    // A slot without a name stops automatic redraws and simulates a click on
                    // MainActivity.tabLayout0. requireNonNull turns a missing tab into an
                    // exception that the catch absorbs.
                    if (InfoWidget.devices[InfoWidget.position].name==null)
                    {   autoUpdate=false;
                        Objects.requireNonNull(MainActivity.tabLayout0).callOnClick();
                        return;
                    }else
                        autoUpdate=true;
                }
            } catch (Exception ignored){
            }
        }
    }


    @Override
    public void onStart() {
        // Each receiver is unregistered before it is registered, so repeated onStart calls do not
        // stack registrations; unregistering a receiver that is not registered throws and is
        // ignored.
        super.onStart();
        try {
            if (connectReceiver != null) getActivity().unregisterReceiver(connectReceiver);
        } catch (Exception ignored) {
        }
        try {
            IntentFilter intentFilter = new IntentFilter("mag.com.net.connect");
            // Priorities 9 and 8 only affect the order of delivery for ordered broadcasts. On
            // Android 13 and later the RECEIVER_EXPORTED flag is passed explicitly.
            intentFilter.setPriority(9);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(connectReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                getActivity().registerReceiver(connectReceiver, intentFilter);
            }
        } catch (Exception ignored) {
        }
        try {
            if (batteryReceiver != null) getActivity().unregisterReceiver(batteryReceiver);
        } catch (Exception ignored) {
        }
        try {
            IntentFilter intentFilterBattery = new IntentFilter("mag.com.battery.level");
            intentFilterBattery.setPriority(8);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(batteryReceiver, intentFilterBattery, Context.RECEIVER_EXPORTED);
            } else {
                getActivity().registerReceiver(batteryReceiver, intentFilterBattery);
            }
        } catch (Exception ignored) {

        }

        loadSpeakSetting();
        // BluetoothDeviceUtils.loadState runs before the display code below reads
        // InfoWidget.devices.
        BluetoothDeviceUtils.loadState(getActivity());

        try {
            TextView yourBattery = rootView.findViewById(R.id.yourBattery);
            if(InfoWidget.devices.length!=0) {
                if (InfoWidget.devices[InfoWidget.position] != null) {

                    // A level of -1 or above 100 leaves the percentage text as it is and empties
                    // the bar; a level of 60, say, shows '60%' with the bar at 60. In both cases
                    // the check button is shown with the deep_check label and the step bar hidden.
                    if (InfoWidget.devices[InfoWidget.position].batteryLevel == -1 | InfoWidget.devices[InfoWidget.position].batteryLevel > 100) {
                        actionButton.setVisibility(View.VISIBLE);
                        menuClick = false;
                        spinnerFirst.setVisibility(View.GONE);
                        spinnerSecond.setVisibility(View.GONE);
                        stateProgress.setVisibility(View.GONE);
                        actionButton.setText(getString(R.string.deep_check));
                        ProgressBar level_progress = rootView.findViewById(R.id.level_progress);
                        level_progress.setProgress(0);
                    } else {
                        actionButton.setVisibility(View.VISIBLE);
                        menuClick = false;
                        spinnerFirst.setVisibility(View.GONE);
                        spinnerSecond.setVisibility(View.GONE);
                        stateProgress.setVisibility(View.GONE);
                        actionButton.setText(getString(R.string.deep_check));
                        int state = InfoWidget.devices[InfoWidget.position].batteryLevel;
                        yourBattery.setText(state + "%");
                        ProgressBar level_progress = rootView.findViewById(R.id.level_progress);
                        level_progress.setProgress(state);
                    }

                } else{
                    // With a null slot the button is shown and the level bar ends at 0; the second
                    // spinner's visibility is left unchanged here.
                    actionButton.setVisibility(View.VISIBLE);
                    menuClick = false;
                    spinnerFirst.setVisibility(View.GONE);
                    stateProgress.setVisibility(View.GONE);
                    if (InfoWidget.devices.length != 0) {
                        if (InfoWidget.devices[InfoWidget.position] != null) {
                            int state = InfoWidget.devices[InfoWidget.position].batteryLevel;
                            yourBattery.setText(state + "%");
                            ProgressBar level_progress = rootView.findViewById(R.id.level_progress);
                            level_progress.setProgress(state);
                        } else {
                            ProgressBar level_progress = rootView.findViewById(R.id.level_progress);
                            level_progress.setProgress(0);

                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onStop() {
        // Receivers are unregistered on every stop, so broadcasts sent while the fragment is
        // stopped are missed; onStart re-registers them and redraws from stored state.
        super.onStop();
        try {
            if (batteryReceiver != null) getActivity().unregisterReceiver(batteryReceiver);
        } catch (Exception ignored) {
        }
        try {
            if (connectReceiver != null) getActivity().unregisterReceiver(connectReceiver);
        } catch (Exception ignored) {
        }
    }


    /**
     * Records A2DP as the slot's active mode, then asks HeadsetConnector to set the A2DP profile
     * with state argument 0 for the current position. disableMode2 passes 3 for the same profile
     * and swallows any exception.
     */
    public void enableMode2(Context context) {
        if(InfoWidget.devices.length!=0) {
            if (InfoWidget.devices[InfoWidget.position] != null) {
                InfoWidget.devices[InfoWidget.position].activeMode = 2;
            }
        }
        final HeadsetConnector headsetConnector = new HeadsetConnector(context);
        headsetConnector.setProfileState(BluetoothProfile.A2DP,
                0, InfoWidget.position);

    }

    public void disableMode2(Context context) {
        try {
            final HeadsetConnector headsetConnector = new HeadsetConnector(context);
            headsetConnector.setProfileState(BluetoothProfile.A2DP,
                    3, InfoWidget.position);
        } catch (Exception e) {

        }
    }

    /**
     * Counterpart of enableMode2 for the HEADSET profile, recording active mode 1; disableMode1
     * passes 3 and, unlike disableMode2, lets exceptions reach the caller.
     */
    public void enableMode1(Context context) {
        if (InfoWidget.devices.length != 0) {

            if (InfoWidget.devices[InfoWidget.position] != null)
                InfoWidget.devices[InfoWidget.position].activeMode = 1;
        }
        final HeadsetConnector headsetConnector = new HeadsetConnector(context);
        headsetConnector.setProfileState(BluetoothProfile.HEADSET,
                0, InfoWidget.position);
    }

    public void disableMode1(Context context) {
        final HeadsetConnector headsetConnector = new HeadsetConnector(context);
        headsetConnector.setProfileState(BluetoothProfile.HEADSET,
                3, InfoWidget.position);
    }

    private boolean connected = false;
    /**
     * Receives 'mag.com.net.connect' broadcasts and reacts only when the string 'btMessage' extra
     * equals STATE_CONNECT, storing the boolean 'progress' extra in connected. The name and
     * spinners are redrawn only for a non-null current slot, while updateIcons runs in every case
     * and guards itself.
     */
    BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("btMessage");
            if ("STATE_CONNECT".equals(message)) {
                connected = intent.getBooleanExtra("progress", false);
                loadSpeakSetting();
                if (InfoWidget.devices.length != 0 && InfoWidget.devices[InfoWidget.position]!=null) {
                    showDeviceName(InfoWidget.devices[InfoWidget.position].name);
                    setSpinnersVisible(InfoWidget.devices[InfoWidget.position].busy);
                }
                updateIcons();
            }
        }
    };


    /**
     * Shows the equalizer and audio library icons according to the slot's flags, and shows
     * equalicon_v2 when activeMode is 1 or 2. The title is set to the engage_in_prefixes string
     * followed by the given name whenever the array is non-empty, even for a null slot. A null
     * name is appended as the text 'null'.
     */
    public void showDeviceName(String deviceName) {
        try {
            if (InfoWidget.devices.length!=0) {
                if (InfoWidget.devices[InfoWidget.position] != null) {
                    if (InfoWidget.devices[InfoWidget.position].hasEqualizer)
                        rootView.findViewById(R.id.equalicon).setVisibility(View.VISIBLE);
                    else rootView.findViewById(R.id.equalicon).setVisibility(View.GONE);
                }
                if (InfoWidget.devices[InfoWidget.position] != null) {
                    if (InfoWidget.devices[InfoWidget.position].hasAudioLibrary)
                        rootView.findViewById(R.id.audiolibraryicon).setVisibility(View.VISIBLE);
                    else rootView.findViewById(R.id.audiolibraryicon).setVisibility(View.GONE);
                }
                if (InfoWidget.devices[InfoWidget.position] != null) {
                    if (InfoWidget.devices[InfoWidget.position].activeMode == 1 | InfoWidget.devices[InfoWidget.position].activeMode == 2)
                        rootView.findViewById(R.id.equalicon_v2).setVisibility(View.VISIBLE);
                    else rootView.findViewById(R.id.equalicon_v2).setVisibility(View.GONE);
                }


                String newTitle = getString(R.string.engage_in_prefixes) + deviceName;
                TextView title = rootView.findViewById(R.id.deviceName);
                title.setText(newTitle);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the idle image for a connected profile and the fire image for a disconnected one. When
     * neither profile is connected, the level is reset to -1, the text to '?', and the bar clamps
     * -1 to its minimum; otherwise the bar shows the stored level. A null slot throws at the flag
     * reads below, so the bar is left untouched.
     */
    public void updateIcons() {
        try {
            if (InfoWidget.devices.length!=0) {
                if (InfoWidget.devices[InfoWidget.position] != null)
                    if (InfoWidget.devices[InfoWidget.position].mode1Connected) {
                        statusIconA.setImageResource(R.drawable.sett_eng_badge_idle);
                    } else {
                        statusIconA.setImageResource(R.drawable.sett_eng_badge_fire);
                    }

                if (InfoWidget.devices[InfoWidget.position] != null)
                    if (
                            InfoWidget.devices[InfoWidget.position].mode2Connected) {
                        statusIconB.setImageResource(R.drawable.sett_eng_btnsvirkl_idle);
                    } else {
                        statusIconB.setImageResource(R.drawable.sett_eng_btnsvirkl_fire);
                    }


                if (!InfoWidget.devices[InfoWidget.position].mode1Connected &
                        !InfoWidget.devices[InfoWidget.position].mode2Connected) {
                    InfoWidget.devices[InfoWidget.position].batteryLevel = -1;
                    TextView yourBattery = rootView.findViewById(R.id.yourBattery);
                    yourBattery.setText("?");
                }
                ProgressBar level_progress = rootView.findViewById(R.id.level_progress);
                level_progress.setProgress(InfoWidget.devices[InfoWidget.position].batteryLevel);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows or hides both spinners together; the catch covers a call made before onCreateView has
     * assigned them.
     */
    public void setSpinnersVisible(boolean isSpinnersVisible) {
        try {
            if (isSpinnersVisible) {
                spinnerFirst.setVisibility(View.VISIBLE);
                spinnerSecond.setVisibility(View.VISIBLE);
            } else {
                spinnerFirst.setVisibility(View.GONE);
                spinnerSecond.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
    }
}
