/*
 * Static helpers around screen metrics and configuration: converting a size by screen density,
 * reading the system status bar height, testing screen size and orientation, locking or releasing
 * orientation, switching locale and setting full-screen flags. None keep state, and each reads
 * from or writes to the Context, Resources, Activity or Window passed in.
 */
package com.cysalia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.util.Locale;

public class DisplayUtils {
    /**
     * Returns display metrics
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        WindowManager wManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics ();
        wManager.getDefaultDisplay().getMetrics(outMetrics);

        return outMetrics;
    }

    /**
     * Scales size by density bucket: low by 0.75, medium by 1, high by 1.5, extra-high by 2, and
     * any other density by dpi/160, so 100 at 480 dpi gives 300. size must be non-null, as it is
     * unboxed.
     */
    public static int getRealSize(Context context, Integer size){
        DisplayMetrics outMetrics = getDisplayMetrics(context);
        Double sizeD = Double.valueOf(size);
        switch(outMetrics.densityDpi){
            case DisplayMetrics.DENSITY_LOW:
                sizeD= sizeD*0.75;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                Log.d("myLog", "medium");
                break;
            case DisplayMetrics.DENSITY_HIGH:
                sizeD= sizeD*1.5;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                sizeD= sizeD*2;
                break;
            default:
                Log.d("myLog", "default");
                sizeD = sizeD * outMetrics.densityDpi / DisplayMetrics.DENSITY_MEDIUM;
                break;
        }
        // intValue truncates, so 5 on a low-density screen gives 3.75 and returns 3.
        return sizeD.intValue();
    }

    public static int getTitleHeight(Context context) {
        int result = 0;
        // Looks up the framework's status_bar_height dimension; getIdentifier returns 0 when it is
        // missing, and the method then returns 0.
        int resourceId =
                context.getResources().getIdentifier("status_bar_height",
                                                            "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static boolean isSmallDisplay(Resources resources) {
        // Only the size bits of screenLayout are compared, so flags such as long or layout
        // direction don't affect the result.
        return (resources.getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    public static void lockOrientation(Activity activity) {
        if (activity == null)
            return;

        // Keeps the current orientation but lets the sensor flip it, such as between the two
        // landscape sides, and unlockOrientation undoes this. A null activity is ignored.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    public static boolean orientationIsLandscape(Resources res){
        return res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void setDisplayLocale(Context context, String locShortName){
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // Changes the Configuration returned by getResources and pushes it back, so resources
        // loaded afterwards use the new locale.
        conf.locale = new Locale(locShortName);
        res.updateConfiguration(conf, dm);
    }

    public static void setFullScreen(Window window){
        WindowManager.LayoutParams winParams = window.getAttributes();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setAttributes(winParams);
    }

    public static void unlockOrientation(Activity activity) {
        if (activity == null)
            return;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
}
