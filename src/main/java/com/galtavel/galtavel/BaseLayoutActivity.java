/*
 * Gives each subclass a screen whose content view is the layout resource it returns from
 * getLayoutId, set once during onCreate.
 */
package com.galtavel.galtavel;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseLayoutActivity extends AppCompatActivity {

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLayoutId must return a valid layout resource id, since setContentView inflates it
        // here before any subclass code can look up views.
        setContentView(getLayoutId());
    }
}
