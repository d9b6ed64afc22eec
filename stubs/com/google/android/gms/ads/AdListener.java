// Stand-in for the ads SDK (play-services-ads is not served): the ad events the app listens to.
package com.google.android.gms.ads;

/**
 * Only onAdClosed is here, while the SDK class has more callbacks.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }
}
