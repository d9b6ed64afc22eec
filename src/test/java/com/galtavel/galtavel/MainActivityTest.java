/*
 * Drives MainActivity under Robolectric by calling its WebViewClient and WebChromeClient callbacks
 * directly and reading the shadowed WebView, views, started intents and main looper. Each test
 * gets a newly created and resumed activity from the field initializers. finish() reports a page
 * as finished loading, and idle and idleFor advance the paused main looper so posted work and
 * delays run at chosen times. The tests cover the start URL, text zoom, splash and error views,
 * reconnection, network callbacks, the file chooser, interstitials, store and purchase links, the
 * Back key, and pause and resume.
 */
package com.galtavel.galtavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String PORTAL = "https://portal.example/";

    /**
     * setup() runs create, start, postCreate, resume and visible, so each test begins after
     * onCreate has already issued the start load.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    /**
     * The shadow records loaded URLs, reload and goBack calls, and holds the clients the activity
     * installed.
     */
    private final ShadowWebView webView = shadowOf(activity.webView);
    private final WebViewClient client = webView.getWebViewClient();
    private final WebChromeClient chrome = webView.getWebChromeClient();

    @Test
    public void onCreateLoadsTheStartPageAsksForPermissionsAndZoomsTextAgainstTheFontScale() {
        assertEquals(PORTAL + "android-start/2.60", webView.getLastLoadedUrl());
        // Both permissions must be asked for in one request, in this order.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // At the default font scale of 1.0 the zoom is 100.
        assertEquals(100, activity.webView.getSettings().getTextZoom());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.getSettings().getMixedContentMode());
        assertVisible(false, R.id.webview, R.id.buttonNoConnection, R.id.textNoConnection, R.id.progressBar1);

        // A new activity is built after each scale change because the zoom is read when the
        // activity is created. The asserted values fit 200 minus 100 times the scale: 1.3 gives 70
        // and 0.85 gives 115.
        RuntimeEnvironment.setFontScale(1.3f);
        assertEquals(70, Robolectric.buildActivity(MainActivity.class).setup().get().webView.getSettings().getTextZoom());
        RuntimeEnvironment.setFontScale(0.85f);
        assertEquals(115, Robolectric.buildActivity(MainActivity.class).setup().get().webView.getSettings().getTextZoom());
    }

    @Test
    public void finishedPageShowsTheWebViewAndTheProgressBarFollowsTheNextLoad() {
        // Finishing android-recover leaves the splash up and the WebView hidden.
        finish(PORTAL + "android-recover");
        assertVisible(true, R.id.splash_background);
        assertVisible(false, R.id.webview);

        // Finishing an ordinary page hides the splash and error views, shows the WebView, and
        // records the page in the my_last_url cookie for portal.example.
        finish(PORTAL + "search");
        assertTrue(CookieManager.getInstance().getCookie("portal.example").contains("my_last_url=" + PORTAL + "search"));
        assertVisible(false, R.id.splash_background, R.id.splash_galtavel, R.id.splash_photos,
                R.id.buttonNoConnection, R.id.textNoConnection);
        assertVisible(true, R.id.webview);

        // The bar appears only after a load has run for 850 ms. At 849 ms it is still hidden, and
        // one more millisecond shows it.
        chrome.onProgressChanged(activity.webView, 10);
        idleFor(849);
        assertVisible(false, R.id.progressBar1);
        idleFor(1);
        assertVisible(true, R.id.progressBar1);
        // Progress 100 hides the bar at once.
        chrome.onProgressChanged(activity.webView, 100);
        assertVisible(false, R.id.progressBar1);

        // On photomanager/upload the bar stays hidden even after 1000 ms.
        finish(PORTAL + "photomanager/upload");
        chrome.onProgressChanged(activity.webView, 10);
        idleFor(1000);
        assertVisible(false, R.id.progressBar1);
    }

    @Test
    public void failedLoadsRecoverUntilTheUserReconnects() {
        // An error for the ajax/messages URL leaves the error button hidden and loads nothing new.
        client.onReceivedError(activity.webView, -2, "offline", PORTAL + "ajax/messages");
        assertVisible(false, R.id.buttonNoConnection);
        assertEquals(PORTAL + "android-start/2.60", webView.getLastLoadedUrl());

        // An error for a page URL brings up the splash, button and text, hides the WebView, and
        // loads android-recover.
        client.onReceivedError(activity.webView, -2, "offline", PORTAL + "search");
        assertVisible(true, R.id.splash_background, R.id.buttonNoConnection, R.id.textNoConnection);
        assertVisible(false, R.id.webview);
        assertEquals(PORTAL + "android-recover", webView.getLastLoadedUrl());

        Button button = activity.findViewById(R.id.buttonNoConnection);
        // A click switches the label to reconnecting and reloads once.
        button.performClick();
        assertEquals(activity.getString(R.string.reconnecting), button.getText().toString());
        assertEquals(1, webView.getReloadInvocations());

        // Errors on android-recover are counted after the click. 200 of them keep the reconnecting
        // label, and the 201st brings back reconnect.
        for (int i = 0; i < 200; i++) {
            client.onReceivedError(activity.webView, -2, "offline", PORTAL + "android-recover");
        }
        assertEquals(activity.getString(R.string.reconnecting), button.getText().toString());
        client.onReceivedError(activity.webView, -2, "offline", PORTAL + "android-recover");
        assertEquals(activity.getString(R.string.reconnect), button.getText().toString());
    }

    @Test
    public void regainedNetworkReloadsAtOnceOrOnTheNextResume() {
        // The activity registers a network callback, and the test uses the first one registered.
        ConnectivityManager.NetworkCallback callback = shadowOf(activity.getSystemService(ConnectivityManager.class))
                .getNetworkCallbacks().iterator().next();
        callback.onLost(null);
        // idle runs anything the callback posted to the main looper before the checks.
        idle();
        assertFalse(activity.connected);
        // A network regained while resumed reloads at once.
        callback.onAvailable(null);
        idle();
        assertEquals(1, webView.getReloadInvocations());

        callback.onLost(null);
        idle();
        // While the activity is paused, a regained network does not reload. The reload waits for
        // resume, which takes the count from 1 to 2.
        controller.pause();
        callback.onAvailable(null);
        idle();
        assertEquals(1, webView.getReloadInvocations());
        controller.resume();
        assertEquals(2, webView.getReloadInvocations());

        // Destroying the activity must unregister its callback, leaving none registered.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void fileInputGetsThePickedContentTheTakenPhotoOrNull() {
        // The one-slot array lets the lambda store whatever the WebView callback is handed.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;

        // Returning true tells the WebView the app will answer the callback itself.
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Before any camera is registered, the chooser wraps a plain GET_CONTENT intent.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        // A picked item arrives as the result's data URI and is passed on as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals(Uri.parse("content://media/1"), received[0][0]);

        // Registering a camera activity for IMAGE_CAPTURE, creating the public Pictures folder and
        // installing MediaProvider together let the app offer a capture intent with an output
        // file.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

        chrome.onShowFileChooser(activity.webView, callback, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The capture intent is the chooser's first initial intent, and its EXTRA_OUTPUT names the
        // photo file.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // RESULT_OK without data means a photo was taken, so the callback gets the EXTRA_OUTPUT
        // file's path.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(photo.getPath(), received[0][0].getPath());

        chrome.onShowFileChooser(activity.webView, callback, null);
        // Cancelling hands null to the callback.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
        // A further cancelled result, after the callback was already answered, must not throw.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void interstitialShowsOnTheAdPageAndTheNextIsLoadedAfterItCloses() throws Exception {
        // The ad is a private field, read through reflection, and it reports loaded right after
        // setup.
        Field field = MainActivity.class.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        InterstitialAd ad = (InterstitialAd) field.get(activity);
        assertTrue(ad.isLoaded());

        // Finishing ad-int shows the loaded ad, sets interstitialShowing and leaves the ad not
        // loaded.
        finish(PORTAL + "ad-int");
        assertTrue(activity.interstitialShowing);
        assertFalse(ad.isLoaded());
        // Pausing while the interstitial shows keeps JavaScript on, unlike an ordinary pause.
        controller.pause();
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        controller.resume();

        // When ad-int finishes with no loaded ad, a new one is loaded instead of shown.
        finish(PORTAL + "ad-int");
        assertTrue(ad.isLoaded());
        // idle delivers the posted onAdClosed, which clears interstitialShowing while the ad stays
        // loaded.
        idle();
        assertFalse(activity.interstitialShowing);
        assertTrue(ad.isLoaded());

        // A loaded ad is used up on ad-int, and the next other page, profile/42, loads a fresh
        // one.
        finish(PORTAL + "ad-int");
        assertFalse(ad.isLoaded());
        finish(PORTAL + "profile/42");
        assertTrue(ad.isLoaded());
    }

    @Test
    public void rankPageOpensTheStorePage() {
        // Only the market intent is seen because Robolectric's startActivity does not throw for
        // intents nothing resolves, so the https fallback is never reached.
        finish(PORTAL + "gorank");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.galtavel.galtavel", store.getDataString());
    }

    @Test
    public void elitePageOpensThePurchaseScreen() {
        // The intent must name TrivialDriveActivity, and building that screen from it checks that
        // it sets exactly one content view.
        finish(PORTAL + "elite/google");
        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrivialDriveActivity.class.getName(), purchase.getComponent().getClassName());
        TrivialDriveActivity screen = Robolectric.buildActivity(TrivialDriveActivity.class, purchase).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void backGoesBackInHistoryIsSwallowedBeforeTheFirstPageAndElseCloses() {
        // Before any page has finished, Back neither goes back nor closes, even though the WebView
        // reports history.
        webView.setCanGoBack(true);
        back();
        assertEquals(0, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Once a page has finished, Back with history calls goBack once.
        finish(PORTAL + "search");
        back();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Without history, Back finishes the activity.
        webView.setCanGoBack(false);
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseResumeAndPermissionAnswerSwitchJavaScriptAndReload() {
        // Pausing during a load also cancels the pending progress bar, so it stays hidden past the
        // 850 ms delay.
        finish(PORTAL + "messages/42");
        chrome.onProgressChanged(activity.webView, 10);
        controller.pause();
        idleFor(1000);
        assertVisible(false, R.id.progressBar1);
        // JavaScript is off after pause, and after messages/42 the last loaded URL is the messages
        // page.
        assertFalse(activity.webView.getSettings().getJavaScriptEnabled());
        assertEquals(PORTAL + "messages", webView.getLastLoadedUrl());

        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Eight notifications with ids 999 to 1006 are posted. Resume leaves two, so it cancels
        // six of these ids.
        for (int id = 999; id <= 1006; id++) {
            notifications.notify(id, new Notification());
        }
        controller.resume();
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertEquals(2, shadowOf(notifications).size());

        controller.pause();
        // A permission answer turns JavaScript back on and reloads once, even while paused. Result
        // 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertEquals(1, webView.getReloadInvocations());
    }

    /** The device's media provider, as far as a started capture intent calls it: a scanned file keeps its URI. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Returns the path argument as a file URI under EXTRA_STREAM and ignores the method name
         * and extras.
         */
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Reports url as finished to the activity's WebViewClient, as the WebView would after a load.
     */
    private void finish(String url) {
        client.onPageFinished(activity.webView, url);
    }

    private void back() {
        // Down and then up are sent, as a real key press delivers them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void assertVisible(boolean visible, int... ids) {
        for (int id : ids) {
            // The view's resource name is the assertion message, so a failure names the view.
            assertEquals(activity.getResources().getResourceEntryName(id), visible,
                    activity.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }

    /**
     * Runs every task already due on the paused main looper without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the main looper clock by millis and runs tasks as they fall due, so delays can be
     * checked to the millisecond.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
