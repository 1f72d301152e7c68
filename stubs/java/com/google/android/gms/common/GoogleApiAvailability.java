// Stand-in for com.google.android.gms.common.GoogleApiAvailability (Google Play services, play-services-base).
// The Play services app is not rebuilt: this answers as a device on which Play services is installed
// and up to date.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Returns whether a dialog was shown. The stand-in device has nothing to repair or update, so
     * there is no dialog to show.
     */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        return false;
    }
}
