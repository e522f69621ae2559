/*
 * Asks HeadsetConnector to set a headset profile's state for the device at InfoWidget.position,
 * and opens MainActivity's device list. A new connector is built on each call, so no connection
 * state is kept between calls. The constructor loads the shared device list only while it is still
 * null.
 */
package mag.com.bluetoothwidget.free.btheadset;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.fragments.BluetoothDeviceUtils;
import connection.HeadsetConnector;
import mag.com.bluetoothwidget.free.InfoWidget;
import mag.com.bluetoothwidget.free.MainActivity;

/**
 * BtHead's headset actions on the selected device (InfoWidget.position), done by HeadsetConnector.
 */
public class BTfunction {
    public static Activity activity;
    public Activity parentActivity;
    private final Context context;

    public BTfunction(Context context) {
        this.context = context;
        if (InfoWidget.devices == null)
            BluetoothDeviceUtils.refreshDevices(context);
    }

    public void connectBT(int profile) {
        new HeadsetConnector(context).setProfileState(profile, 0, InfoWidget.position);
    }

    public void disconnectBT(int profile) {
        // Only the state argument differs from connectBT: 3 here, 0 there.
        new HeadsetConnector(context).setProfileState(profile, 3, InfoWidget.position);
    }

    /** Opens the device list, where the widget's device is chosen. */
    public void config(int widgetId) {
        // parentActivity must be assigned before this runs, since it both builds the intent and
        // starts it; widgetId is not read.
        parentActivity.startActivity(new Intent(parentActivity, MainActivity.class).setAction("mag.position").putExtra("keystart", 1));
    }
}
