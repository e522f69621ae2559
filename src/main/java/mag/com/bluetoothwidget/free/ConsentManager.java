package mag.com.bluetoothwidget.free;

import android.app.Activity;

import j2.c_2;
import j2.d_2;
import j2.e_2;
import j2.f_2;

public class ConsentManager {
    private final Activity activity;
    private final c_2 consentInformation;

    public ConsentManager(Activity activity) {
        this.activity = activity;
        this.consentInformation = f_2.a(activity);
    }

    public interface ConsentListener {
        void onConsentResult(e_2 consentError);
    }

    /**
     * Both completion paths hand their value to the same listener.
     */
    public void requestConsentUpdate(final ConsentListener listener) {
        j2.a_2 debugSettings = new j2.a_2.a_3(activity)
                .b(1)
                .a();

        d_2 params = new d_2.a_2()
                .b(debugSettings)
                .a();

        consentInformation.a(
                activity,
                params,
                () -> f_2.b(activity, e -> {
                    listener.onConsentResult(e);
                }),
                e -> {
                    listener.onConsentResult(e);
                }
        );
    }

    /**
     * Any status other than REQUIRED returns false.
     */
    public boolean isConsentRequired() {
        return consentInformation.b() == c_2.c_3.REQUIRED;
    }

    /**
     * Uses the activity passed in, not the one given to the constructor.
     */
    public void showPrivacyOptionsForm(Activity activity, j2.b_2.a_2 callback) {
        f_2.c(activity, callback);
    }
}
