/*
 * Each intent is resolved to its activity class through the package manager and built with
 * Robolectric. The start-up screen's next started intent is followed into the portal screen, the
 * main looper is drained, and the loaded URL and the portal.example cookies are printed.
 */
package com.galtavel.galtavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as the home screen does (README: the start command): the
 * manifest's launch intent, or a portal link given as -Dlink, then the activity that one opens.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // An absent -Dlink gives an empty string, which picks the launcher intent.
        String link = System.getProperty("link", "");
        Context context = RuntimeEnvironment.getApplication();
        // A link becomes a browsable VIEW intent restricted to this package, so only this app's
        // intent filters can match it.
        Intent intent = link.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(context.getPackageName());
        Activity startUp = start(intent);
        // getNextStartedActivity gives null if the start-up screen started nothing, and start then
        // fails with a NullPointerException.
        Activity portal = start(shadowOf(startUp).getNextStartedActivity());
        // Runs work the screens posted to the main looper, so the printed URL and cookies reflect
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = portal.findViewById(R.id.webview);
        System.out.println("Portal screen: " + portal.getClass().getSimpleName());
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Cookies: " + CookieManager.getInstance().getCookie("portal.example"));
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // resolveActivity gives null when no activity matches, which fails here with a
        // NullPointerException.
        String name = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName();
        // The resolved class is loaded by name, so the intent alone decides which screen is built.
        Class<? extends Activity> activity = Class.forName(name).asSubclass(Activity.class);
        System.out.println("Started: " + intent);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }
}
