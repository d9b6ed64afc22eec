package com.galtavel.galtavel;

import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;

/**
 * Serves selected images and scripts from the app's bundled assets instead of the network while
 * keeping all of PageClient's page handling. For each request it takes the URL's extension. For
 * jpg or png URLs containing "android", or any js URL, it returns the first list entry found as a
 * substring of the URL, opened from the matching asset folder. Returning null lets the WebView
 * fetch the resource normally.
 */
class ResourceInterceptor extends MainActivity.PageClient {

    final MainActivity activity;

    ResourceInterceptor(MainActivity activity) {
        // Qualified super call that binds the inner PageClient to this activity, so the inherited
        // handlers use its fields and views.
        activity.super();
        this.activity = activity;
    }

        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view,
                                                           WebResourceRequest request) {
            String url = request.getUrl().toString();

            // The extension comes from the URL path, so a URL with no extension matches none of
            // the branches below and loads from the network.
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            String mimetypeOfImage = "image/jpeg";
            String mimetypeOfPNG = "image/png";
            String mimetypeOfJS = "text/javascript";
            String keyword = "android";

            if (extension.equals("jpg") && url.contains(keyword)) {
                Log.i(MainActivity.TAG, "Checking for: " + url);
                // First matching name wins; if an asset cannot be opened, the error is printed and
                // the loop tries the remaining names before falling back to the network.
                for (String item : activity.jpgAssets) {
                    if (url.contains(item)) {
                        try {
                            Log.i(MainActivity.TAG, "Replaced JPEG: " + url + " with " + item);
                            return new WebResourceResponse(mimetypeOfImage,
                                    "UTF-8",
                                    activity.getAssets().open("jpg/" + item));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (extension.equals("png") && url.contains(keyword)) {
                for (String item : activity.pngAssets) {
                    if (url.contains(item)) {
                        try {
                            Log.i(MainActivity.TAG, "Replaced PNG: " + url + " with " + item);
                            return new WebResourceResponse(mimetypeOfPNG,
                                    "UTF-8",
                                    activity.getAssets().open("png/" + item));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (extension.equals("js")) { /// Try js even without keyword
                for (String item : activity.jsAssets) {
                    if (url.contains(item)) {
                        try {
                            Log.i(MainActivity.TAG, "Replaced JS: " + url + " with " + item);
                            return new WebResourceResponse(mimetypeOfJS,
                                    "UTF-8",
                                    activity.getAssets().open("js/" + item));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }
}
