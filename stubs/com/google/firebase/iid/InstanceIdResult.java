// Stand-in for firebase-iid, which needs Google Play services and Google's servers: the result of getInstanceId().
package com.google.firebase.iid;

public interface InstanceIdResult {
    /**
     * The SDK's InstanceIdResult also has getId, which is missing here.
     */
    String getToken();
}
