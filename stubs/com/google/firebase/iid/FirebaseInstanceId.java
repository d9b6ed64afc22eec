// Stand-in for firebase-iid, which needs Google Play services and Google's servers: the push token
// is made for this install (random, kept for the process) and handed back in a completed Task of
// the real play-services-tasks.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // This task is already complete, whereas the SDK's completes once the token is fetched or
        // read from storage.
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
