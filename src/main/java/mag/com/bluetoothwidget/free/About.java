/*
 * Builds its only view in code: a TextView with the app name followed by the installed version
 * name.
 */
package mag.com.bluetoothwidget.free;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class About extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getString(R.string.app_name));
        try {
            // If the lookup throws NameNotFoundException, the name is shown alone.
            text.append(" " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        setContentView(text);
    }
}
