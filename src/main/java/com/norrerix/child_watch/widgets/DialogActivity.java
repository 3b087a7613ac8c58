/*
 * Runs an activity laid out as a two-button prompt: one button opens TeamLimitAlertActivity and
 * finishes, the other only finishes.
 */
package com.norrerix.child_watch.widgets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.ui.TeamLimitAlertActivity;

/**
 * Pops over the map screen when a group has reached its message limit: "check" opens the list
 * of limited groups, "ignore" just closes.
 */
public class DialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);
		// Touching outside does not close it, so the user must pick one of the two buttons.
		setFinishOnTouchOutside(false);
		findViewById(R.id.btn_check_dialogActivity).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DialogActivity.this, TeamLimitAlertActivity.class));
				// Finishes after starting the list, so going back from the list does not return to
				// this prompt.
				finish();
			}
		});
		findViewById(R.id.btn_ignore_dialogActivity).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
