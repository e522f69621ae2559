/*
 * Runs the User Messaging Platform consent flow for one activity. The constructor fetches the
 * consent information once and keeps it. requestConsentUpdate refreshes that information, then
 * shows the consent form only when the platform requires it, and reports the outcome to one
 * listener. isConsentRequired and showPrivacyOptionsForm read that same information afterwards to
 * offer the privacy options form.
 */
package mag.com.bluetoothwidget.free;

import android.app.Activity;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class ConsentManager {
    private final Activity activity;
    private final ConsentInformation consentInformation;

    public ConsentManager(Activity activity) {
        this.activity = activity;
        this.consentInformation = UserMessagingPlatform.getConsentInformation(activity);
    }

    public interface ConsentListener {
        void onConsentResult(FormError consentError);
    }

    public void requestConsentUpdate(final ConsentListener listener) {
        // Every request carries debug settings with the EEA debug geography.
        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity)
                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                .build();

        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setConsentDebugSettings(debugSettings)
                .build();

        // Both outcomes reach the same listener. On success, the form's dismissal error is passed
        // on, and it is null when none occurred. On failure, the update error is passed instead,
        // so the caller can't tell which step produced it.
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, e -> {
                    listener.onConsentResult(e);
                }),
                e -> {
                    listener.onConsentResult(e);
                }
        );
    }

    /**
     * The status is unknown until an update has completed, so this returns false before then.
     */
    public boolean isConsentRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * Uses the activity passed in here, not the one given to the constructor.
     */
    public void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener callback) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, callback);
    }
}
