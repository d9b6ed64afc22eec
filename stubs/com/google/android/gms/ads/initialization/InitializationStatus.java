// Stand-in for the ads SDK (play-services-ads is not served): the status handed to the initialization listener.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
