/*
 * Collects a feedback type from a spinner, a required message and an optional e-mail. It checks
 * that the type and message are present, then either lists every problem in an alert or sends all
 * fields as URL-encoded query parameters in one Volley GET request through the shared request
 * queue. A progress dialog covers the send. Success shows a toast and closes the activity, while
 * failure shows a shorter toast and keeps the form open for another try. Cancel just finishes, and
 * each creation records a page-view event.
 */
package com.lee.news.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lee.analytics.AggregateTracker;
import com.lee.analytics.events.UIViewEvent;
import com.lee.news.R;
import com.lee.news.sync.RequestQueueManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog-style form that sends a feedback type, message and optional e-mail
 * to the feedback data store.
 */
public class FeedbackActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_dialog_feedback);
		
		final Spinner feedbackTypeSpinner = (Spinner) findViewById(R.id.feedback_type);
		final EditText feedbackEditText = (EditText) findViewById(R.id.feedback_message);
		final EditText emailEditText = (EditText) findViewById(R.id.feedback_email);
		// Entries come from the feedback_types string array, and the selected entry's toString()
		// becomes the feedback code that is sent.
		SpinnerAdapter adapter = ArrayAdapter.createFromResource(this, R.array.feedback_types,
				android.R.layout.simple_spinner_dropdown_item);
		feedbackTypeSpinner.setAdapter(adapter);
		Button submitButton = (Button) findViewById(R.id.submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Empty defaults mean a skipped field, such as a blank e-mail, is still encoded
				// and sent as an empty value.
				String feedbackType = "";
				String feedbackMessage = "";
				String feedbackEmail = "";
				
				// All failed checks are gathered so the user sees every problem in one dialog
				// instead of fixing them one at a time.
				List<String> errors = new ArrayList<String>();
				
				if (feedbackTypeSpinner.getSelectedItem() == null) {
					errors.add("A feedback type must be selected.");
				}
				else {
					feedbackType = feedbackTypeSpinner.getSelectedItem().toString();
				}				
				if (feedbackEditText.getText() == null
						|| feedbackEditText.getText().toString().isEmpty()) {
					errors.add("The feedback message is empty.");
				}
				else {
					feedbackMessage = feedbackEditText.getText().toString();
				}
				// The e-mail is optional and never validated.
				if (emailEditText.getText() != null) {
					feedbackEmail = emailEditText.getText().toString();
				}
				
				// Any error blocks sending entirely: an empty message gives the single line "The
				// feedback message is empty." and no request is made.
				if (errors.size() > 0) {
					StringBuilder message = new StringBuilder();
					for(String error : errors) {
						message.append(error).append('\n');
					}
					
					AlertDialog.Builder errorDialog = new AlertDialog.Builder(FeedbackActivity.this)
															.setIcon(android.R.drawable.ic_dialog_info)
															.setTitle("Please correct these errors:")
															.setMessage(message.toString())
															.setNeutralButton("OK", new DialogInterface.OnClickListener() {															
																@Override
																public void onClick(DialogInterface dialog, int id) {															
																	dialog.dismiss();
																}
															});
					errorDialog.create().show();
				} else {
					// Each field is added as a paired datafld[]/dataval[] parameter, so names and
					// values are matched by their position in the two arrays.
					StringBuilder feedbackUrl = new StringBuilder("http://api.newsapp.example/datastore/v1/updateData.json?tname=app_feedback&method=append");
					
					feedbackUrl.append("&datafld[]=app_name&dataval[]="); feedbackUrl.append(URLEncoder.encode("com.badgerbeat.news"));
					feedbackUrl.append("&datafld[]=app_version&dataval[]="); feedbackUrl.append(75);
					feedbackUrl.append("&datafld[]=feedback_code&dataval[]="); feedbackUrl.append(URLEncoder.encode(feedbackType));
					feedbackUrl.append("&datafld[]=feedback_text&dataval[]="); feedbackUrl.append(URLEncoder.encode(feedbackMessage));
					feedbackUrl.append("&datafld[]=email&dataval[]="); feedbackUrl.append(URLEncoder.encode(feedbackEmail));
					String feedbackUrlEncoded = feedbackUrl.toString();

					// The last two arguments make the dialog indeterminate and cancelable;
					// dismissing it does not remove the queued request.
					final ProgressDialog dialog = ProgressDialog.show(FeedbackActivity.this, "Feedback Status", "sending feedback...", true,true); 
					// This constructor issues a GET. The response body is ignored, so any
					// successful reply counts as sent.
					StringRequest request = new StringRequest(feedbackUrlEncoded, new Response.Listener<String>() {
						@Override
						public void onResponse(String s) {
							dialog.dismiss();
							Toast.makeText(FeedbackActivity.this, R.string.feedback_sent, Toast.LENGTH_LONG).show();
							// The activity closes only on success, so after an error the filled
							// form stays on screen for resubmission.
							FeedbackActivity.this.finish();
						}
				  	},
				    new Response.ErrorListener() {
				        @Override
				        public void onErrorResponse(VolleyError volleyError) {
				            dialog.dismiss();
							Toast.makeText(FeedbackActivity.this, R.string.feedback_error, Toast.LENGTH_SHORT).show();
						}
				    }
					);
					RequestQueueManager.getInstance().add(request);
				}
			}
		});
		
		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				FeedbackActivity.this.finish();
			}
		});
		
		AggregateTracker.getInstance().track(new UIViewEvent(FeedbackActivity.class, "/feedback"));
	}
}
