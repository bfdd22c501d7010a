/*
 * Shows the settings screen by making SettingsFragment the whole content view of this activity.
 */
package com.zendavia.d_manager.browser.download.manager.Acti;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zendavia.d_manager.browser.download.manager.Frag.SettingsFragment;

/**
 * Hosts SettingsFragment.
 */
public class SettActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment by itself, so adding it again
        // here would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
