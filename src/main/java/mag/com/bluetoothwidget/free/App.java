/*
 * Keeps a static reference to the running Application so code without a Context can reach one,
 * plus static flags that screens share. getInstance returns null and getAppContext throws
 * NullPointerException until onCreate has run.
 */
package mag.com.bluetoothwidget.free;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import preferences.PreferenceHelper;

/** The application: its context for code without one, and state shared across screens. */
public class App extends Application {
    private static App instance;
    public static int deviceCount;
    public static boolean starting = true;
    public static boolean silentSwitchUpdate;
    public static boolean firstAdShow = true;
    public static boolean firstPongReceived, secondPongReceived, thirdPongReceived;
    public int screenWidth;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /** Takes the screen width of the activity now shown. */
    public void attachActivity(Activity activity) {
        // Reads widthPixels of the current configuration, so the value changes after a rotation
        // only when attachActivity runs again.
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
    }

    /** Re-reads the chosen theme ("mytheme") into MainActivity.themeIndex. */
    public void refreshTheme(Activity activity) {
        MainActivity.themeIndex = PreferenceHelper.getPreferences(activity).getInt("mytheme", 0);
    }

    /**
     * Rounds dp times density: 10 dp at density 2.75 gives 27.5, which rounds to 28 px.
     */
    public int toPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
