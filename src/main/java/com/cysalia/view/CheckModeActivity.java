/*
 * Shows a screen offering a choice between internet mode and local mode, and opens the matching
 * activity for each choice.
 */
package com.cysalia.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.cysalia.R;

public class CheckModeActivity extends AppCompatActivity {
    private FloatingActionButton worldChannelBtn;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_mode_layout);
    }

    /**
     * Public with a single View parameter, which is the signature Android needs for a click
     * handler named in a layout.
     */
    public void onInternetClick(View view){
        final Intent internetIntent = new Intent(getApplicationContext(), InternetActivity.class);
        startActivity(internetIntent);
    }

    public void onLocalClick(View view){
        final Intent localIntent = new Intent(getApplicationContext(), JoinChannel.class);
        startActivity(localIntent);
    }
}
