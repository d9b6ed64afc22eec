/*
 * Calls MainActivity's shouldInterceptRequest with a minimal GET sub-resource request for each
 * URL. It checks which URLs are answered from the app's assets and with which MIME type. Every
 * other URL must get null, which tells the WebView to fetch it from the network itself.
 */
package com.galtavel.galtavel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ResourceInterceptorTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebViewClient client = shadowOf(activity.webView).getWebViewClient();

    @Test
    public void listedAssetsAreServedFromTheAppAndTheRestGoesToTheNetwork() throws IOException {
        assertServed("https://portal.example/img/android-help.jpg", "image/jpeg", "jpg/android-help.jpg");
        assertServed("https://portal.example/img/android-roger.png", "image/png", "png/android-roger.png");
        // Matching ignores the host and directory. The jQuery UI file comes from another host and
        // path yet is served from js/.
        assertServed("https://cdn.example/lib/jquery-ui.min.js", "text/javascript", "js/jquery-ui.min.js");

        // These fall through: a name without the android- prefix, an android- name that is not
        // listed, a listed name with another extension, and an unlisted script.
        assertNull(intercept("https://portal.example/img/help.jpg"));
        assertNull(intercept("https://portal.example/img/android-unlisted.png"));
        assertNull(intercept("https://portal.example/img/android-help.gif"));
        assertNull(intercept("https://portal.example/lib/other.js"));
    }

    private void assertServed(String url, String mimeType, String asset) throws IOException {
        WebResourceResponse response = intercept(url);
        assertEquals(mimeType, response.getMimeType());
        // The served bytes must equal the asset's exact contents, and both streams are read to the
        // end.
        assertArrayEquals(activity.getAssets().open(asset).readAllBytes(), response.getData().readAllBytes());
    }

    private WebResourceResponse intercept(final String url) {
        // Only getUrl carries data. The other answers describe a plain GET that is not for the
        // main frame, a redirect or a gesture.
        return client.shouldInterceptRequest(activity.webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }
}
