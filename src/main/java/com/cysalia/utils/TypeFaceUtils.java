/*
 * Sets a text view to the bundled font asset, creating a new Typeface from assets on every call.
 */
package com.cysalia.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Font utils
 */
public class TypeFaceUtils {

    public static void setFontType(TextView tv, AssetManager assets) {
        Typeface type = Typeface.createFromAsset(assets, "font/Electron.ttf");
        tv.setTypeface(type);
    }
}
