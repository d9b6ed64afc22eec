/*
 * Launch entry that passes start-up data to the web page through WebView cookies and then hands
 * off to MainActivity. It writes a boot flag and the start URL, taken from the launch intent's
 * data or the site root. It then starts an asynchronous Firebase instance-id fetch, whose listener
 * writes the device-token cookie later, and opens MainActivity and finishes at once without
 * waiting for the token.
 */
package com.galtavel.galtavel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Objects;

public class MainStartUp extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Get Launch URL
        Intent intent = getIntent();
        Uri data = intent.getData();
        // Used when the activity is launched without a data URI; a deep link replaces it with the
        // full link.
        String startUrl = "https://portal.example";
        if(data != null){
            startUrl = data.toString();
        }

        CookieManager mCookieManager = CookieManager.getInstance();
        mCookieManager.setCookie("portal.example", "cookie_bootingUp=1111");
        mCookieManager.setCookie("portal.example", "cookie_startURL="+startUrl);

        // [START retrieve_current_token]
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                // On failure no token cookie is written, and MainActivity carries on without it.
                if (!task.isSuccessful()) {
                    Log.w("MainStartUp", "getInstanceId failed", task.getException());
                    return;
                }

                CookieManager mCookieManager = CookieManager.getInstance();

                // Get new Instance ID token
                String token = Objects.requireNonNull(task.getResult()).getToken();

                // Log without exposing the token
                Log.w("MainStartUp", "FB Token received");

                // Write Device Token to Cookie
                mCookieManager.setCookie("portal.example", "my_device_token="+token);
            }
        });
        // [END retrieve_current_token]
        Intent i = new Intent(MainStartUp.this, MainActivity.class);
        startActivity(i);
        finish();

    }
}
