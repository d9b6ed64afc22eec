/*
 * Starts MainStartUp from a launcher intent and from a portal link. It then checks the cookies
 * left for portal.example, that the screen finishes, and that the MainActivity it starts loads the
 * start page.
 */
package com.galtavel.galtavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainStartUpTest {

    @Test
    public void startUpSetsTheBootCookiesAndOpensThePortalScreen() {
        // A MAIN intent records the bare site as the start URL, and a VIEW intent records its own
        // link.
        assertStartUp(new Intent(Intent.ACTION_MAIN), "https://portal.example");
        assertStartUp(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/profile/42")),
                "https://portal.example/profile/42");
    }

    private static void assertStartUp(Intent launch, String startUrl) {
        MainStartUp startUp = Robolectric.buildActivity(MainStartUp.class, launch).setup().get();
        // Idling runs work posted to the main looper, so cookies set from posted work exist before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();

        String cookies = CookieManager.getInstance().getCookie("portal.example");
        assertTrue(cookies, cookies.contains("cookie_bootingUp=1111"));
        // The trailing semicolon checks that the start URL ends there and another cookie follows,
        // so a longer URL cannot pass.
        assertTrue(cookies, cookies.contains("cookie_startURL=" + startUrl + ";"));
        // The token changes per run, so only a non-empty value up to the next semicolon is
        // checked.
        assertTrue(cookies, cookies.matches(".*my_device_token=[^;]+.*"));

        assertTrue(startUp.isFinishing());
        Intent next = shadowOf(startUp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity portal = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("https://portal.example/android-start/2.60",
                shadowOf(portal.webView).getLastLoadedUrl());
    }
}
