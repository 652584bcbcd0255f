/*
 * A dialog fragment that holds a tip's key and text in its arguments. Building the dialog first
 * records the key as seen in the private "LeeNewsTips" preferences. It then returns an alert with
 * the text and an OK button that only dismisses it.
 */
package com.lee.news.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lee.news.R;
import com.lee.util.LogUtils;

/**
 * Shows one UX tip. Once shown, its key is marked seen in the "LeeNewsTips" preferences, so the
 * tip is not offered again.
 */
public class TipDialogFragment extends DialogFragment {

    private static final String TAG = LogUtils.makeLogTag("TipDialogFragment");
    private static final String TIP_KEY_EXTRA = "tipKey";
    private static final String TIP_TEXT_EXTRA = "tipText";

    public static TipDialogFragment newInstance(String key, String text) {
        TipDialogFragment fragment = new TipDialogFragment();
        Bundle args = new Bundle();
        args.putString(TIP_KEY_EXTRA, key);
        args.putString(TIP_TEXT_EXTRA, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String key = getArguments().getString(TIP_KEY_EXTRA);
        LogUtils.LOGD(TAG, "showing tip " + key);
        // The key is marked seen when the dialog is built, not when it is dismissed, and commit
        // writes it synchronously. If the dialog is rebuilt after a configuration change, true is
        // simply written again.
        getActivity().getSharedPreferences("LeeNewsTips", Context.MODE_PRIVATE)
                .edit().putBoolean(key, true).commit();

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tip_dialog_title)
                .setMessage(getArguments().getString(TIP_TEXT_EXTRA))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
