/*
 * Keeps its counters in a private preferences file. onStart writes the install time once and
 * raises the launch count; shouldShowRateDialog reads both along with the opt-out flag; the
 * dialog's buttons set that flag. Call onStart before showRateDialogIfNeeded so the current start
 * counts. No method here lowers the launch count, so once the dialog is due it comes back on every
 * check until opt-out.
 */
package com.lee.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;

import com.lee.news.R;

/**
 * Asks the user to rate the app once it has been started LAUNCH_TIMES times, or INSTALL_DAYS days
 * after its first start, until the user rates it or declines for good. onStart counts a start;
 * showRateDialogIfNeeded shows the dialog when it is due.
 */
public class RateThisApp {

    private static final String TAG = LogUtils.makeLogTag("RateThisApp");

    private static final String PREFS_NAME = "RateThisApp";
    private static final String KEY_INSTALL_DATE = "installDate";
    private static final String KEY_LAUNCH_TIMES = "launchTimes";
    private static final String KEY_OPT_OUT = "optOut";

    public static final int INSTALL_DAYS = 7;
    public static final int LAUNCH_TIMES = 10;

    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=com.badgerbeat.news";

    private RateThisApp() {
    }

    /**
     * Counts one start; the first one also records the install date.
     */
    public static void onStart(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // 0 stands for "not recorded yet", so only the first start stores the time and later
        // starts keep it.
        if (prefs.getLong(KEY_INSTALL_DATE, 0) == 0) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        // Read and written in one commit per start; for example, the tenth call leaves 10, which
        // meets LAUNCH_TIMES.
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.commit();
    }

    /**
     * Returns whether the rate dialog was shown.
     */
    public static boolean showRateDialogIfNeeded(Context context) {
        if (shouldShowRateDialog(context)) {
            showRateDialog(context);
            return true;
        }
        return false;
    }

    private static boolean shouldShowRateDialog(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_OPT_OUT, false)) {
            return false;
        }
        // With no install time recorded, the default is now, so daysInstalled is 0 and only the
        // launch count can make the dialog due.
        long installDate = prefs.getLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        // Whole days by integer division: 6 days and 23 hours gives 6, short of INSTALL_DAYS (7).
        long daysInstalled = (System.currentTimeMillis() - installDate) / DateUtils.DAY_IN_MILLIS;
        // Either condition alone makes the dialog due.
        return prefs.getInt(KEY_LAUNCH_TIMES, 0) >= LAUNCH_TIMES || daysInstalled >= INSTALL_DAYS;
    }

    /**
     * "Rate now" opens the store page and "No, thanks" declines; either ends the asking. "Later"
     * asks again from the next start on.
     */
    private static void showRateDialog(final Context context) {
        LogUtils.LOGD(TAG, "showing rate dialog");
        // Built and shown at once on the given context. The neutral button has no listener, so
        // "Later" only dismisses and writes nothing, leaving in place the counts that made the
        // dialog due.
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opt-out is saved right after the store page is requested, so rating ends
                        // the asking just as declining does.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL)));
                        setOptOut(context);
                    }
                })
                .setNeutralButton(R.string.rate_dialog_later, null)
                .setNegativeButton(R.string.rate_dialog_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setOptOut(context);
                    }
                })
                .show();
    }

    private static void setOptOut(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_OPT_OUT, true).commit();
    }
}
