/*
 * Sends the user to the store listing for the calling app, using the calling activity's package
 * name as the listing id.
 */
package com.galtavel.galtavel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class GoRankTracker {

    // Opens this app's page in the store app, or the store's web page where no store app is.
    public static void open(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            // The market scheme resolves only where a store app handles it; otherwise
            // startActivity throws ActivityNotFoundException and the https listing is opened
            // instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // A failure of this second startActivity is not caught and reaches the caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
