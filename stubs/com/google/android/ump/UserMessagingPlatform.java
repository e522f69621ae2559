// Stand-in for the User Messaging Platform entry: forms close at once without error.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    /**
     * UMP returns one shared instance; this makes a new one on each call.
     */
    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation();
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }

    /** Test hook: how many privacy-options forms have been shown. */
    public static int privacyFormsShown;

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        privacyFormsShown++;
        listener.onConsentFormDismissed(null);
    }
}
