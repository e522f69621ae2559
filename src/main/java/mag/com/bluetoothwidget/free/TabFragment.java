/*
 * Binds each spinner and the speak switch to a key in the default preferences: the view shows the
 * stored value and every change is written back at once. Most spinners store the chosen position
 * as an int, while sync_frequency stores the chosen label string. Changing the battery-check
 * interval while BluetoothMusic.running is set restarts the battery monitor. The remove-ads view
 * sits in a static field so clearAdState can hide it from outside, and its tap is handed to the
 * activity through BillingEventListener.
 */
package mag.com.bluetoothwidget.free;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.Arrays;

import batteryalarm.BatteryAlarmScheduler;

/**
 * Settings tab: the values the rest of the app reads from the default preferences, and the
 * remove-ads button while ads are on.
 */
public class TabFragment extends Fragment {
    /**
     * The host activity must implement this, or the remove-ads tap throws ClassCastException.
     */
    public interface BillingEventListener {
        void onBillingEvent(String action);
    }

    public static boolean adsEnabled;
    /**
     * Static so clearAdState works without the fragment instance. It refers to the view from the
     * most recent onCreateView.
     */
    private static View removeAds;
    private SharedPreferences prefs;

    public static void clearAdState() {
        // Does nothing until a view has been created.
        if (removeAds != null) removeAds.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tab, container, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        bind(rootView, R.id.mytheme, "mytheme", 0, "Dark", "Light", "Transparent", "Popup");
        bind(rootView, R.id.mywtheme, "mywtheme", 0, "Light", "Dark");
        bind(rootView, R.id.myatheme, "myatheme", 1, "Dark", "Light");
        bind(rootView, R.id.batt_time_up, "batt_time_up", 0, "Off", "3 min", "5 min", "10 min", "20 min", "30 min");
        bind(rootView, R.id.batt_icon, "batt_icon", 2, "Style 1", "Style 2", "Style 3");
        bind(rootView, R.id.treak_time, "treak_time", 0, "5 s", "10 s", "1 min", "3 min", "10 min");
        // def -1 selects string mode. The default label "180" makes an unset key select the last
        // entry.
        bind(rootView, R.id.sync_frequency, "sync_frequency", -1, "0", "15", "30", "60", "180");
        Switch speak = rootView.findViewById(R.id.switchspeak);
        speak.setChecked(prefs.getBoolean("switchspeak", false));
        speak.setOnCheckedChangeListener((button, checked) -> prefs.edit().putBoolean("switchspeak", checked).apply());
        removeAds = rootView.findViewById(R.id.remove_ads);
        removeAds.setVisibility(adsEnabled ? View.VISIBLE : View.GONE);
        removeAds.setOnClickListener(v -> ((BillingEventListener) getActivity()).onBillingEvent("onBilling"));
        return rootView;
    }

    /** An int setting stores the chosen position; with def -1 the setting is the chosen text (a String). */
    private void bind(View rootView, int id, final String key, final int def, final String... labels) {
        Spinner spinner = rootView.findViewById(id);
        spinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, labels));
        // In string mode a stored "30" selects position 2, and a value missing from labels gives
        // indexOf -1, which Math.max turns into 0. In int mode the stored int is used as is, so it
        // must lie within the label range.
        spinner.setSelection(def < 0 ? Math.max(0, Arrays.asList(labels).indexOf(prefs.getString(key, "180"))) : prefs.getInt(key, def));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                if (def < 0) prefs.edit().putString(key, labels[position]).apply();
                else {
                    // changed is read before the write, so the restart below happens only on a
                    // real change, not when the spinner reports its current position again.
                    boolean changed = prefs.getInt(key, def) != position;
                    prefs.edit().putInt(key, position).apply();
                    // A new battery-check interval takes effect at once while the monitor runs.
                    if (changed && key.equals("batt_time_up") && BluetoothMusic.running) {
                        // Cancels first so the old schedule does not keep running beside the new
                        // one.
                        BatteryAlarmScheduler.cancelBatteryWork(getActivity());
                        new BatteryAlarmScheduler(getActivity()).startBatteryMonitoring();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
