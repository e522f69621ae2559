/*
 * Handles launches of this screen: if the launch action is the voice-command intent, it reads the
 * saved headset address, sets BluetoothReceiver.forceSpeak and restarts BatteryBTService for that
 * device. Every launch then shows a short toast and finishes.
 */
package mag.com.bluetoothwidget.free.tws;

import preferences.PreferenceHelper;
import mag.com.bluetoothwidget.free.BluetoothReceiver;
import mag.com.bluetoothwidget.free.R;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import app.fragments.ToastMessage;

import mag.com.bluetoothwidget.free.batt.service.BatteryBTService;

public class NoBTActivity extends Activity {
    /**
     * The saved headset address, with an empty string meaning none is saved. It stays null until
     * loadHeadAddress runs, so start and stop must only be called after that.
     */
    String headAddress;

    private void loadHeadAddress(Context context) {
        headAddress = PreferenceHelper.getPreferences(context).getString("btHeadAddress", "");
    }

    public void startBatteryService(Context context) {
        // Stopping first means the service is restarted and receives the device extras again, not
        // only once.
        stopBatteryService(context);
        if (!headAddress.equals("")) {
            try {
                // getRemoteDevice throws on a malformed address, and the catch below ignores it,
                // so no service is started.
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(headAddress);
                Intent intent = new Intent();
                // From Android O on, the service is started as a foreground service through an
                // explicit component in this package.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ComponentName cn = new ComponentName(context.getPackageName(), BatteryBTService.class.getName());
                    intent.putExtra("device.extra", device);
                    intent.putExtra("device.new", true);
                    startForegroundService(intent.setComponent(cn));
                    return;
                }
                context.startService(new Intent(context, BatteryBTService.class).putExtra("device.extra", device).putExtra("device.new", true));
            } catch (Exception e) {
            }
        }

    }

    public void stopBatteryService(Context context) {
        if (!headAddress.equals("")) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(headAddress);
            // stopService matches the service by its component, so the extras here do not change
            // which service stops.
            context.stopService((new Intent(context, BatteryBTService.class)).putExtra("device.extra", device).putExtra("device.new", true));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();
        if (action != null && action.equals("android.intent.action.VOICE_COMMAND")) {
            loadHeadAddress(this);
            BluetoothReceiver.forceSpeak = true;
            startBatteryService(this);
            // finish() only marks the activity to close and the code keeps running, so the toast
            // below also shows on this path.
            finish();
        }

        (new ToastMessage(this.getApplicationContext(), this.getApplicationContext().getString(R.string.voice_assitant_toast), Toast.LENGTH_SHORT)).show();
        finish();
    }
}
