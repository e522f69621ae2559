/*
 * Finishes right after starting MainActivity, so Back from MainActivity does not return here.
 */
package mag.com.bluetoothwidget.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The start screen shown while ads are on; it leads straight on to MainActivity. */
public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
