/*
 * Collects an e-mail and a password on one form and saves both only when both are filled in. On a
 * first start the e-mail field is prefilled from the saved e-mail. Submit validates, commits both
 * values, returns the e-mail in the result intent with RESULT_OK and finishes. Leaving without
 * submitting sets no result.
 */
package com.lee.news.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.lee.news.R;

/**
 * Asks for the reader's site account (e-mail and password), which posting comments needs. It
 * keeps them in the default preferences as user_email and user_password, where the settings
 * screen shows them too, and returns a result intent once they are given.
 */
public class AccountLoginActivity extends SherlockActivity {

    public static final String PREF_USER_EMAIL = "user_email";
    public static final String PREF_USER_PASSWORD = "user_password";

    private EditText emailEditText;
    private EditText passwordEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_login);

        emailEditText = (EditText) findViewById(R.id.login_email);
        passwordEditText = (EditText) findViewById(R.id.login_password);
        Button submitButton = (Button) findViewById(R.id.login_submit);

        // Only on a first start: after a restore the field already holds what was typed, and
        // setting it again would overwrite that.
        if (savedInstanceState == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // With no saved e-mail the default is the empty string, so the field starts blank.
            emailEditText.setText(prefs.getString(PREF_USER_EMAIL, ""));
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailEditText.getText().toString().trim();
                String password = passwordEditText.getText().toString();
                // Either field empty keeps the screen open with a short notice and saves nothing.
                // An e-mail of only spaces trims to empty and fails, but a password of only spaces
                // passes.
                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                    Toast.makeText(AccountLoginActivity.this, R.string.login_missing, Toast.LENGTH_SHORT).show();
                    return;
                }
                // commit writes synchronously, so both values are stored before the result goes
                // back and the screen closes.
                PreferenceManager.getDefaultSharedPreferences(AccountLoginActivity.this).edit()
                        .putString(PREF_USER_EMAIL, email)
                        .putString(PREF_USER_PASSWORD, password)
                        .commit();
                Intent result = new Intent();
                // The result carries the e-mail under the same key as the preference; the password
                // goes only into the preferences.
                result.putExtra(PREF_USER_EMAIL, email);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
