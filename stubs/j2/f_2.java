// Stand-in for the User Messaging Platform entry (name as this build calls it): forms close at once without error.
package j2;

import android.app.Activity;
import android.content.Context;

public class f_2 {
    public static c_2 a(Context context) {
        return new c_2();
    }

    public static void b(Activity activity, b_2.a_2 listener) {
        listener.a(null);
    }

    /** Test hook: how many privacy-options forms have been shown. */
    public static int privacyFormsShown;

    public static void c(Activity activity, b_2.a_2 listener) {
        privacyFormsShown++;
        listener.a(null);
    }
}
