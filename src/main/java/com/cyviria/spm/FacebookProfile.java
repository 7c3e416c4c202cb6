/*
 * Builds a view intent for a profile. It picks the app address when the Facebook package is
 * installed and the web address otherwise.
 */
package com.cyviria.spm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens a Facebook profile in the Facebook app when it is installed, in the browser otherwise.
 */
public class FacebookProfile {

    public static Intent getOpenFacebookIntent(Context context, String appUri, String webUrl) {
        try {
            // Only whether the lookup succeeds matters: it throws when the package is absent, and
            // that selects the web address.
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return new Intent(Intent.ACTION_VIEW, Uri.parse(appUri));
        } catch (PackageManager.NameNotFoundException e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
        }
    }
}
