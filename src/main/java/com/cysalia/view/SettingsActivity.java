/*
 * Shows the preference screen built from the preferences XML. Its values land in the default
 * shared preferences, which is where LocalContext reads its settings.
 */
package com.cysalia.view;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.cysalia.R;

/**
 * The settings that LocalContext reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
