// Stand-in for com.kobakei:ratethisapp's RateThisApp, not served here. Written from the app's two
// calls: onStart counts launches and keeps the first launch time; showRateDialogIfNeeded asks for a
// rating once the app has been used on enough launches and days, until the user rates or declines.
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public final class RateThisApp {
    private static final String PREFS = "RateThisApp";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_DONE = "done";
    /**
     * These thresholds are fixed in this stub, while the library reads them from a Config passed
     * to RateThisApp.init, whose defaults are also seven days and ten launches.
     */
    private static final int MIN_DAYS = 7;
    private static final int MIN_LAUNCHES = 10;

    private RateThisApp() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void onStart(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getLong(KEY_FIRST_LAUNCH, 0) == 0) editor.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        editor.putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1).apply();
    }

    private static boolean shouldShowRateDialog(Context context) {
        SharedPreferences prefs = prefs(context);
        long days = (System.currentTimeMillis() - prefs.getLong(KEY_FIRST_LAUNCH, System.currentTimeMillis())) / 86400000L;
        return !prefs.getBoolean(KEY_DONE, false) && prefs.getInt(KEY_LAUNCHES, 0) >= MIN_LAUNCHES && days >= MIN_DAYS;
    }

    public static boolean showRateDialogIfNeeded(final Context context) {
        if (!shouldShowRateDialog(context)) return false;
        // Labels are fixed English here; the library takes them from its string resources.
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy the app, please take a moment to rate it.")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    prefs(context).edit().putBoolean(KEY_DONE, true).apply();
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName())));
                })
                .setNeutralButton("Later", (dialog, which) ->
                        prefs(context).edit().putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).putInt(KEY_LAUNCHES, 0).apply())
                .setNegativeButton("No, thanks", (dialog, which) ->
                        prefs(context).edit().putBoolean(KEY_DONE, true).apply())
                .show();
        return true;
    }
}
