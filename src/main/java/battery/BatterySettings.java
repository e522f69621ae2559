/*
 * Reads battery-related settings from the SharedPreferences returned by PreferenceHelper for the
 * given context, fetching them afresh on each call.
 */
package battery;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import preferences.PreferenceHelper;

/**
 * Battery settings reader.
 */
public class BatterySettings {
    private final Context context;

    public BatterySettings(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        return PreferenceHelper.getPreferences(context);
    }

    /**
     * Stored as a string and parsed on every call; a non-numeric value throws
     * NumberFormatException, and an absent key yields 180.
     */
    public int getSyncFrequency() {
        return Integer.parseInt(prefs().getString("sync_frequency", "180"));
    }

    public Set getIgnoredDevices() {
        return prefs().getStringSet("devices.ignored", new HashSet());
    }

    public Set getLesmDevices() {
        return prefs().getStringSet("devices.lesm", new HashSet());
    }
}
