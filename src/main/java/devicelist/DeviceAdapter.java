/*
 * Turns DeviceItem rows into list views and handles a tap. A tap selects a device once: it saves
 * the index as "widget_posic", moves the active flag in InfoWidget.devices, starts an A2DP
 * connect, refreshes the widgets and closes the popup. The static refreshing and itemSelected
 * flags are shared with the devices tab, and an adapter built while refreshing is set re-arms
 * selection.
 */
package devicelist;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import connection.HeadsetConnector;
import mag.com.bluetoothwidget.free.InfoWidget;
import mag.com.bluetoothwidget.free.InfoWidgetBat;
import mag.com.bluetoothwidget.free.InfoWidgetBatsmall;
import mag.com.bluetoothwidget.free.R;
import preferences.PreferenceHelper;

/**
 * The rows of the device list (devices tab and widget popup). Tapping a row makes its device the
 * one the app works with.
 */
public class DeviceAdapter extends BaseAdapter {
    /** Set by the devices tab before it rebuilds the list; the new list takes a new choice. */
    public static boolean refreshing;
    /** A row has been chosen; further taps are ignored until a new list is shown. */
    public static boolean itemSelected;
    private final Context context;
    private final ArrayList<DeviceItem> items;

    public DeviceAdapter(Context context, ArrayList<DeviceItem> items) {
        this.context = context;
        this.items = items;
        // Consuming refreshing here means only the first adapter after a rebuild resets
        // itemSelected.
        if (refreshing) {
            refreshing = false;
            itemSelected = false;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Reuses the row view when the list passes one back. Every field is set again below, so
        // nothing from the previous row stays on screen.
        if (view == null) view = LayoutInflater.from(context).inflate(R.layout.device_item, parent, false);
        final DeviceItem item = items.get(position);
        ((ImageView) view.findViewById(R.id.device_icon)).setImageResource(item.iconRes);
        ((TextView) view.findViewById(R.id.device_name)).setText(item.name);
        ((TextView) view.findViewById(R.id.device_description)).setText(item.description);
        TextView battery = view.findViewById(R.id.device_battery);
        battery.setText(item.batteryLevel + "%");
        // The badge shows only for levels 1 to 100: 60 shows "60%", while 0 and the unknown -1 are
        // hidden.
        battery.setVisibility(item.batteryLevel > 0 & item.batteryLevel <= 100 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.device_connected).setVisibility(item.connected ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.device_active).setVisibility(item.active ? View.VISIBLE : View.GONE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row id is its index in InfoWidget.devices; an id that is not a decimal
                // number throws NumberFormatException here.
                select(Integer.parseInt(item.id));
            }
        });
        return view;
    }

    private void select(int position) {
        // Ignores double taps: only the first tap on a list takes effect.
        if (itemSelected) return;
        itemSelected = true;
        PreferenceHelper.getPreferences(context).edit().putInt("widget_posic", position).apply();
        // The previous entry loses its active mark before position moves, so the old and new
        // devices don't both stay marked.
        InfoWidget.devices[InfoWidget.position].active = false;
        InfoWidget.position = position;
        InfoWidget.devices[position].active = true;
        // Mode 0 connects the chosen device on A2DP; the result arrives later through the
        // connector's broadcast.
        new HeadsetConnector(context).setProfileState(BluetoothProfile.A2DP, 0, position);
        InfoWidget.updateWidget(context, position, true, "Adapter_onClick");
        InfoWidget.removePopupView(context);
        InfoWidgetBat.updateWidgets(context);
        InfoWidgetBatsmall.updateWidgets(context);
    }
}
