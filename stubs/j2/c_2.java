// Stand-in for UMP's ConsentInformation (name as this build calls it): updates at once; privacy options not required
// unless a test's own call sets status.
package j2;

import android.app.Activity;

public class c_2 {
    public enum c_3 { NOT_REQUIRED, REQUIRED }

    /** Test hook: the privacy-options status the platform reports; NOT_REQUIRED unless a test sets it. */
    public static c_3 status = c_3.NOT_REQUIRED;

    public interface a_3 {
        void a();
    }

    public interface b_3 {
        void a(e_2 formError);
    }

    public void a(Activity activity, d_2 params, a_3 onSuccess, b_3 onFailure) {
        onSuccess.a();
    }

    public c_3 b() {
        return status;
    }
}
