/*
 * Builds an alert with the application name as its title. The message is the about_version string
 * formatted with the installed versionName, and a plain OK button closes the alert.
 */
package com.cysalia.view.fragment;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.cysalia.R;

/**
 * About dialog: the application's name and version.
 */
public class AboutDialogFragment extends DialogFragment {

    public static AboutDialogFragment getInstance() {
        return new AboutDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String version;
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version shown is empty instead of the dialog
            // failing.
            version = "";
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.about_version, version))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
