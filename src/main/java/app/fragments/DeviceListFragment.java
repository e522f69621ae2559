/*
 * Shows the bonded-device table as a list. onResume takes the device held by a HeadsetConnector
 * after setProfileState, and requestDeviceRefresh updates InfoWidget.devices through
 * loadBondedDevices. It then posts a message that makes the handler build one DeviceItem per slot
 * and set a new DeviceAdapter. The refresh button runs onResume again after a short delay.
 * refreshButton is static and shared, so onDestroyView releases it.
 */
package app.fragments;

import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import mag.com.bluetoothwidget.free.InfoWidget;
import mag.com.bluetoothwidget.free.MainActivity;
import mag.com.bluetoothwidget.free.R;

import devicelist.DeviceAdapter;
import devicelist.DeviceItem;
import connection.HeadsetConnector;

public class DeviceListFragment extends Fragment {

    ListView deviceList;
    ListView secondList = null;
    public static ImageView refreshButton;
    //---------------------------------------------------------------------------------------------
    private View rootView;
    /**
     * Created without a Looper, so it uses the looper of the thread that creates the fragment.
     * arg1 of 10 asks for a list rebuild, and arg2 carries the slot count.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int countDevice = msg.arg2;
            if (msg.arg1 == 10) {
                try {
                    ArrayList<DeviceItem> deviceIt = new ArrayList<DeviceItem>();
                    // Only the first countDevice slots are listed, and a slot that throws is left
                    // out while the rest still show. A missing table is built by refreshDevices,
                    // and a null slot is filled with an empty record through saveDevice.
                    for (int i = 0; i < countDevice; i++) {
                        try {
                            if (InfoWidget.devices == null) BluetoothDeviceUtils.refreshDevices(getActivity());
                            if(InfoWidget.devices[i] == null) BluetoothDeviceUtils.saveDevice(getActivity(), i);
                            deviceIt.add(new DeviceItem(String.valueOf(InfoWidget.devices[i].id), InfoWidget.devices[i].name,
                                    InfoWidget.devices[i].description, InfoWidget.devices[i].iconRes, InfoWidget.devices[i].address,
                                    InfoWidget.devices[i].profile, InfoWidget.devices[i].connected,
                                    InfoWidget.devices[i].batteryLevel, InfoWidget.devices[i].active));
                        } catch (Exception ignored) { }
                    }
                    DeviceAdapter devAdapter = new DeviceAdapter(getActivity(), deviceIt);
                    deviceList.setAdapter(devAdapter);

                } catch (Exception ignored) { }
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });
    //---------------------------------------------------------------------------------------------
    public int requestDeviceRefresh(String address) {
        try {
            // The address chooses which slot is marked active, and the returned count becomes
            // arg2.
            int count_dev = BluetoothDeviceUtils.loadBondedDevices(address);
            Message message = new Message();
            message.arg1 = 10;
            message.arg2 = count_dev;
            handler.sendMessage(message);
         } catch (Exception e) {
            System.gc();
            // Returns 1 on failure and 0 once the message is queued.
            return 1;
        }
        return 0;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup c, Bundle savedInstanceState) {
        MainActivity.inForeground = true;
        rootView = inflater.inflate(R.layout.fragment_device_list, c, false);
        deviceList = rootView.findViewById(R.id.device_list);
        refreshButton = rootView.findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.os.Handler handler = new Handler(Looper.getMainLooper());
                // After 300 ms it reruns onResume and then marks the position entry, when there
                // is one, active, overriding the active flag just recomputed.
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run(){
                                onResume();
                                if (InfoWidget.devices != null && InfoWidget.position < InfoWidget.devices.length)
                                    InfoWidget.devices[InfoWidget.position].active = true;
                            }
                        }, 300);
            }
        });
        return rootView;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        try {
            //---------------------------------------------------------------------------------------------
            DeviceAdapter.refreshing = true;
            HeadsetConnector connectHeadset = new HeadsetConnector(getActivity());
            connectHeadset.setProfileState(BluetoothProfile.A2DP, 1, InfoWidget.position);
            BluetoothDevice bd = connectHeadset.device;
            // With no device, a single space is passed; it matches no stored address, so every
            // refreshed slot ends inactive.
            requestDeviceRefresh((bd != null) ? bd.getAddress() : " ");
        } catch (Exception ignored) { }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // The static button would keep this view, fragment and activity alive; a newer view's stays.
    @Override
    public void onDestroyView() {
        if (refreshButton == rootView.findViewById(R.id.refresh)) refreshButton = null;
        super.onDestroyView();
    }


}
