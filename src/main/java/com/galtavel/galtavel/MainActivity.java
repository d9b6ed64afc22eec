/*
 * Hosts the portal site in a full-screen WebView and keeps it usable through connection loss,
 * lifecycle changes and file uploads. PageClient, installed as ResourceInterceptor, reacts to each
 * finished page by storing the URL in a cookie, hiding the splash and no-connection views,
 * switching the progress bar, and starting ads or other screens based on URL substrings. On load
 * errors it brings back the splash and loads the recover page again and again. ChromeClient builds
 * a camera and file chooser and delays the progress bar. A network callback rebroadcasts network
 * changes as a private action, and connectivityReceiver turns these into reloads, deferred through
 * reloadPending until onResume while paused.
 */
package com.galtavel.galtavel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    /**
     * The WebView from the layout, assigned in onCreate; every callback below dereferences it, so
     * it must be set before any page or network event can arrive.
     */
    WebView webView;
    public ProgressBar progressBar;

    String version   = "2.60";
    /**
     * Last URL whose load finished; it starts at the site root so onPause's substring check has a
     * value before any page completes.
     */
    String currentUrl= "https://portal.example";
    String messagesUrl = "https://portal.example/messages/";
    String photoUploadUrl = "https://portal.example/photomanager/upload";
    String adInterstitialUrl = "https://portal.example/ad-int";
    String profileUrl = "https://portal.example/profile";
    String recoverUrl = "https://portal.example/android-recover";
    /**
     * Becomes true when the first page finishes and is never reset; until then onKeyDown consumes
     * every key.
     */
    boolean pageLoaded = false;
    /**
     * Set on each finished page, false on the upload page and while recovering from errors; when
     * false, onProgressChanged neither shows nor hides the bar.
     */
    boolean showProgress = false;
    /**
     * Cleared on every progress tick and set at 100 percent or in onPageFinished; progressRunnable
     * reads it to decide whether the bar is still needed.
     */
    boolean pageFinished = false;
    /**
     * Together with resumed and reloadPending: a reload happens only when a network returns while
     * connected is false, and if the activity is paused then, reloadPending makes onResume perform
     * it.
     */
    boolean connected = true;
    boolean resumed = true;
    boolean reloadPending = false;
    /**
     * True from show() until onAdClosed, and onPause keeps JavaScript enabled while it is set.
     */
    boolean interstitialShowing = false;
    /**
     * Consecutive main-page load errors; 0 means the next error must switch to the splash, and 200
     * stops automatic retries. A finished non-recover page and goReload reset it.
     */
    int errorCount = 0;
    /**
     * Pending WebView file-chooser callback; each one must get exactly one onReceiveValue call,
     * from onActivityResult or with null when a newer chooser replaces it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * "file:" URI of the temp file handed to the camera, returned to the page when the camera
     * result carries no intent.
     */
    private String photoPath;

    static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Asset names that ResourceInterceptor looks for as substrings of request URLs and serves from
     * the jpg/, png/ and js/ asset folders.
     */
    List<String> jpgAssets = new ArrayList<>(Arrays.asList("android-disable.jpg",
            "android-gold-level-sale.jpg","android-help.jpg",
            "android-horoscopes.jpg","android-matches.jpg",
            "android-matrimony-matchmaking-icon.jpg",
            "android-password.jpg","android-peditor.jpg",
            "android-phone.jpg","android-photos.jpg",
            "android-preferences.jpg","android-privacy.jpg",
            "android-questions.jpg","android-terms.jpg",
            "android-teach-girls-icon.jpg","android-public.jpg"));

    List<String> pngAssets = new ArrayList<>(Arrays.asList("android-header-bars.png",
            "android-header-ng-mail.png","android-header-ng-notifications.png",
            "android-avatar-female-300x224.png","android-avatar-female-300x448.png",
            "android-avatar-female-50x50.png","android-avatar-male-300x224.png",
            "android-avatar-male-300x448.png","android-avatar-male-50x50.png",
            "android-button-interests-01.png","android-button-matches-01.png",
            "android-button-messages-01.png","android-button-photos-01.png",
            "android-button-profile-01.png","android-button-search-01.png",
            "android-menu-sprites-56v4.png","android-report.png",
            "android-roger.png","android-trust-drivers-license.png",
            "android-trust-email.png","android-trust-facebook-v2.png",
            "android-trust-gold.png","android-trust-linkedin.png",
            "android-trust-passport.png","android-trust-phone.png",
            "android-viewedme-female-2.png","android-viewedme-male-2.png",
            "android-notice-48x48.png","android-profile-tick-24x24.png",
            "android-green-tick-48x48.png","android-info-48x48.png",
            "android-profile-exclamation-24x24.png"));

    List<String> jsAssets = new ArrayList<>(Arrays.asList("jquery.min.js", "jquery-ui.min.js", "android-jquery-highcharts-c.js"));

    public Handler handler = new Handler();

    /**
     * Posted 850 ms after loading starts; it shows the bar only if the page has not finished by
     * then, so quick loads never flash it.
     */
    public Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            progressBar = findViewById(R.id.progressBar1);
            if (!pageFinished) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    };

    private File createImageFile() throws IOException {
        // Second-resolution timestamp plus the random suffix from createTempFile keeps names
        // unique, giving img_<timestamp>_<random>.jpg.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_"+timeStamp+"_";
        // Public Pictures directory on external storage, which is why onCreate requests
        // WRITE_EXTERNAL_STORAGE; createTempFile throws IOException when the file cannot be made.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName,".jpg",storageDir);
    }

    /**
     * Inner class, so an instance must be created through a MainActivity, as ResourceInterceptor
     * does; its handlers read and write that activity's fields.
     */
    class PageClient extends WebViewClient {
        @Override
        public void onPageFinished (WebView view, String url) {
            currentUrl = url;
            pageLoaded = true;
            pageFinished = true;

            // Any profile page preloads the interstitial so it is ready by the time the ad page
            // finishes.
            if(url.toLowerCase().contains(profileUrl.toLowerCase())){
                if(!interstitialAd.isLoaded()) {
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                    Log.i("TAG","L0g: Loaded interstitial ad.");
                }
            }

            // On the ad page the interstitial is shown only if already loaded; otherwise a load is
            // requested and nothing is shown for this visit.
            if(currentUrl.toLowerCase().contains(adInterstitialUrl.toLowerCase())) {
                if (interstitialAd.isLoaded()) {
                    interstitialShowing = true;
                    interstitialAd.show();

                }else{
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                    Log.i("TAG","L0g: The interstitial wasn't loaded yet.");
                }
            }

            // Only a real page counts as recovery: the recover page keeps the splash up so retries
            // continue behind it, while any other page records the last URL, hides the splash and
            // no-connection views and resets errorCount.
            if(!currentUrl.toLowerCase().contains(recoverUrl.toLowerCase())){
                CookieManager mCookieManager = CookieManager.getInstance();
                mCookieManager.setCookie("portal.example", "my_last_url="+currentUrl);
                findViewById(R.id.splash_background).setVisibility(View.GONE);
                findViewById(R.id.splash_galtavel).setVisibility(View.GONE);
                findViewById(R.id.splash_photos).setVisibility(View.GONE);
                findViewById(R.id.buttonNoConnection).setVisibility(View.GONE);
                findViewById(R.id.textNoConnection).setVisibility(View.GONE);
                findViewById(R.id.webview).setVisibility(View.VISIBLE);
                errorCount = 0;
            }

            // The upload page turns the progress bar logic off; every other page turns it back on
            // for the next load.
            if(currentUrl.toLowerCase().contains(photoUploadUrl.toLowerCase())){
                showProgress = false;
            }else{
                showProgress = true;
            }

            //GoRank Stuff
            if(currentUrl.toLowerCase().contains("portal.example") && currentUrl.toLowerCase().contains("gorank")){
                GoRankTracker.open(MainActivity.this);
            }

            //onClick Elite for Android Button
            if(currentUrl.toLowerCase().contains("portal.example") && currentUrl.toLowerCase().contains("elite/google")){
                Log.d(MainActivity.TAG, "Purchase button clicked.");
                Intent intent = new Intent(MainActivity.this, TrivialDriveActivity.class);
                startActivity(intent);
            }

            // Flush cookies !
            flushCookies();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A failing URL containing "ajax" anywhere is ignored completely, leaving the views
            // and errorCount untouched.
            if(!failingUrl.toLowerCase().contains("ajax")) { // Errors from ajax requests are ignored
                if (errorCount == 0) { //First error
                    findViewById(R.id.webview).setVisibility(View.GONE);
                    findViewById(R.id.splash_background).setVisibility(View.VISIBLE);
                    findViewById(R.id.splash_galtavel).setVisibility(View.VISIBLE);
                    findViewById(R.id.splash_photos).setVisibility(View.VISIBLE);
                    findViewById(R.id.buttonNoConnection).setVisibility(View.VISIBLE);
                    findViewById(R.id.progressBar1).setVisibility(View.GONE);
                    findViewById(R.id.textNoConnection).setVisibility(View.VISIBLE);
                }
                // Each error loads recoverUrl, and if that load fails this method runs again, so
                // up to 200 attempts follow each other. After that the button shows the reconnect
                // text and goReload starts counting again from 0.
                if (errorCount < 200) {  // Keep trying to reconnect
                    showProgress = false;
                    webView.loadUrl(recoverUrl);
                    errorCount++;
                } else { // Give up and let the user reconnect manually
                    Button btn = findViewById(R.id.buttonNoConnection);
                    btn.setText(R.string.reconnect);
                    findViewById(R.id.textNoConnection).setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * API 23+ overload; forwarding it keeps error counting and the splash switch in one place
         * for all API levels.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            // Redirect to the older overload
            onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {

            // Answers any earlier unanswered chooser with null before storing the new one, so the
            // page is not left waiting on a callback that would otherwise be lost.
            if(MainActivity.this.filePathCallback != null) {
                MainActivity.this.filePathCallback.onReceiveValue(null);
            }
            MainActivity.this.filePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera is offered only when an app can handle the capture intent and the temp
            // file was created; otherwise the chooser contains just the content picker.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", photoPath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e(TAG, "Image file creation failed", ex);
                }
                if (photoFile != null) {
                    // Stored before the camera runs so onActivityResult can return this file when
                    // the camera result has no intent.
                    photoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    takePictureIntent = null;
                }
            }
            // Content picker for any openable file of any type.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");

            Intent[] intentArray;
            if(takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            // EXTRA_INITIAL_INTENTS puts the camera beside the picker; an empty array leaves only
            // the picker.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // Request code 1 is the value onActivityResult checks before returning a URI.
            startActivityForResult(chooserIntent, 1);
            return true;
        }
        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
            // Skipped entirely when showProgress is false, e.g. on the upload page or after a load
            // error.
            if (showProgress) {
                if (progress > 0) {
                    pageFinished = false;
                    // Every tick posts another copy of the runnable; removeCallbacks at 100
                    // percent cancels all pending copies at once.
                    handler.postDelayed(progressRunnable, 850);
                }
                if (progress >= 100) {
                    pageFinished = true;
                    handler.removeCallbacks(progressRunnable);
                    progressBar = findViewById(R.id.progressBar1);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * True only when an active network exists and reports connected; onResume uses it to refresh
     * the connected flag.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Writes the WebView cookie store's in-memory cookies to persistent storage.
     */
    public static void flushCookies() {
        CookieManager.getInstance().flush();
    }

    /**
     * The request adds no capabilities, so availability and loss of any network are reported. Each
     * event is rebroadcast as the private action so that connectivityReceiver handles it on the
     * main thread.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void registerConnectivityCallback() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .build();

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Intent broadcast = new Intent("com.galtavel.galtavel.CONNECTIVITY_ACTION_LOLLIPOP");
                broadcast.putExtra("noConnectivity", false);
                sendBroadcast(broadcast);
            }

            @Override
            public void onLost(Network network) {
                Intent broadcast = new Intent("com.galtavel.galtavel.CONNECTIVITY_ACTION_LOLLIPOP");
                broadcast.putExtra("noConnectivity", true);
                sendBroadcast(broadcast);
            }
        };
        manager.registerNetworkCallback(request, networkCallback);
    }

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the private action is handled here; CONNECTIVITY_ACTION broadcasts also reach
            // this receiver through the filter but do nothing.
            if (TextUtils.equals(intent.getAction(), "com.galtavel.galtavel.CONNECTIVITY_ACTION_LOLLIPOP")) {
                if (intent.getExtras() != null) {
                    ConnectivityManager cm = (ConnectivityManager)
                            context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    // When an active network is up after being marked disconnected, the page
                    // reloads now, or once onResume runs if the activity is paused.
                    if (ni != null && ni.isConnectedOrConnecting()) {
                        if(!connected) {
                            if(resumed) {
                                goReload(webView);
                            }else{
                                reloadPending = true;
                            }
                        }
                        connected = true;
                    }
                }
                // A loss event marks the app disconnected, so the next availability event with an
                // active network calls goReload.
                if(Objects.requireNonNull(intent.getExtras()).getBoolean("noConnectivity", false)){
                    connected = false;
                }
            }
        }
    };

    private InterstitialAd interstitialAd;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Returns null to the page unless the result is OK for request 1; a camera capture returns no
     * intent, so photoPath is used, while the picker supplies a data string. The callback is
     * cleared afterwards so the next chooser starts fresh.
     */
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent intent) {
        super.onActivityResult(requestCode,resultCode,intent);
        Uri[] results = null;
        // No pending chooser means there is nothing to deliver.
        if(filePathCallback == null) {
            return;
        }
        if(resultCode == RESULT_OK) {
            if(requestCode == 1) {
                if(intent == null) {
                    if(photoPath != null) {
                        results = new Uri[]{Uri.parse(photoPath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if(dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
        }
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }

    /**
     * Clears the notifications with ids 1000 to 1005; onResume calls it every time the activity
     * returns to the foreground.
     */
    public void cancelNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            notificationManager.cancel(1000);
            notificationManager.cancel(1001);
            notificationManager.cancel(1002);
            notificationManager.cancel(1003);
            notificationManager.cancel(1004);
            notificationManager.cancel(1005);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "WrongViewCast"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Fixes the orientation without following the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        // On API 23+ the answer to this request arrives in onRequestPermissionsResult, which
        // re-enables JavaScript and reloads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1);
            }
        }

        // Register BroadcastReceiver to track connection changes.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.galtavel.galtavel.CONNECTIVITY_ACTION_LOLLIPOP");
        // Registered before the network callback, whose onAvailable can fire immediately for an
        // existing network; onDestroy unregisters it.
        registerReceiver(connectivityReceiver, filter);

        registerConnectivityCallback();

        // Process-wide java.net cookie handler accepting all cookies for URL connections; it is
        // separate from the WebView CookieManager used everywhere else here.
        java.net.CookieManager cookieManager = new java.net.CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);

        webView = findViewById(R.id.webview);

        // block plain-HTTP content on HTTPS pages
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Hardware rendering
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        //Allow media playback without user interaction
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        //allow javascript open window automatically
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);


        // Allow file access
        webView.getSettings().setAllowFileAccess(true);

        // Enable JavaScript execution
        webView.getSettings().setJavaScriptEnabled(true);

        // ResourceInterceptor is PageClient plus asset substitution, so all page handling above
        // applies to this WebView.
        webView.setWebViewClient(new ResourceInterceptor(this));

        webView.setWebChromeClient(new ChromeClient());

        // Lets pages in this WebView set and send third-party cookies.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        double fontscale = getResources().getConfiguration().fontScale;
        // Offsets the system font scale: fontScale 1.3 gives 30, lowering the default text zoom of
        // 100 to 70; fontScale 0.85 gives -15, raising it to 115.
        long percentageFontscale = Math.round((fontscale - 1)*100);

        if (fontscale > 1) {
            webView.getSettings().setTextZoom (webView.getSettings().getTextZoom() - Math.round(percentageFontscale));
        }else if(fontscale < 1){
            webView.getSettings().setTextZoom (webView.getSettings().getTextZoom() - Math.round(percentageFontscale));
        }

        // The start page receives the version as its last path segment.
        webView.loadUrl("https://portal.example/android-start/"+version);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) { }
        });
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // After an interstitial closes, the next one is loaded so a later visit to the ad page can
        // show it immediately.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
                interstitialShowing = false;
                Log.i("TAG","L0g: New Int Ad Loaded");
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack() && pageLoaded) {
            webView.goBack();
            return true;
        }

        // Before the first page loads, every key, Back included, is consumed so the activity
        // cannot be left from the splash.
        if(!pageLoaded) {
            return true;
        }else{
            // If it wasn't the Back key or there's no web page history, bubble up to the default
            // system behavior (probably exit the activity)
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Takes a View so it can also serve as a click handler. It shows the splash with the
     * reconnecting text and resets errorCount so automatic retries start over; the WebView becomes
     * visible again only when a non-recover page finishes.
     */
    public void goReload(View view) {
        Button btn = findViewById(R.id.buttonNoConnection);
        btn.setText(R.string.reconnecting);
        findViewById(R.id.webview).setVisibility(View.GONE);
        findViewById(R.id.splash_background).setVisibility(View.VISIBLE);
        findViewById(R.id.splash_galtavel).setVisibility(View.VISIBLE);
        findViewById(R.id.splash_photos).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonNoConnection).setVisibility(View.VISIBLE);
        findViewById(R.id.textNoConnection).setVisibility(View.VISIBLE);
        errorCount = 0;
        webView.reload();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.i(TAG,"L0g onPause Run");
        // Cancels any pending delayed progress display while the activity is not visible.
        handler.removeCallbacks(progressRunnable);

        // Keep JavaScript running while an interstitial is showing
        if(interstitialShowing)
        {

        }else {
            // JavaScript is paused in the background; onResume and onRequestPermissionsResult turn
            // it back on.
            webView.getSettings().setJavaScriptEnabled(false);
        }

        resumed = false;

        // Leave message pages for the message list
        if(currentUrl.toLowerCase().contains(messagesUrl.toLowerCase())){
            webView.loadUrl("https://portal.example/messages");
        }
    }

    /**
     * Any result, granted or not, re-enables JavaScript and reloads the current page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permission[],int[]grantResults) {
        Log.i(TAG,"L0g: onRequestPermissionResult Run");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG,"L0g: onResume Run");
        // Reads the real connection state so the next network broadcast decides correctly whether
        // a reload is needed.
        connected = isNetworkConnected(this);
        resumed = true;
        webView.getSettings().setJavaScriptEnabled(true);
        if(reloadPending) {
            reloadPending = false;
            // Performs the reload that connectivityReceiver deferred while the activity was
            // paused.
            findViewById(R.id.webview).setVisibility(View.GONE);
            goReload(webView);
        }
        cancelNotifications();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(connectivityReceiver);
        ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
    }
}
