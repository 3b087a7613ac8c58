// Stand-in for the QR scanner screen CaptureActivity: the watch number it would have scanned is typed instead; OK hands it on to Bind_InputInfo_Activity with the open_map flag it was given, as the manual bind path does.
package com.zijunlin.Zxing.Demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.ui.Bind_DoBind_Activity;
import com.norrerix.child_watch.ui.Bind_InputInfo_Activity;

public class CaptureActivity extends Activity {

	private EditText number;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		number = new EditText(this);
		number.setHint(R.string.bound_inputWatchNo);
		layout.addView(number);
		Button ok = new Button(this);
		ok.setText(R.string.confirm);
		layout.addView(ok);
		setContentView(layout);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String scanned = number.getText().toString();
				if (scanned.equals("")) {
					Toast.makeText(CaptureActivity.this, R.string.bound_inputWatchNo, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(CaptureActivity.this, Bind_InputInfo_Activity.class);
				intent.putExtra(Bind_DoBind_Activity.BIND_MACHINE_NO, scanned);
				intent.putExtra(Bind_DoBind_Activity.BIND_OPEN_MAP,
						getIntent().getBooleanExtra(Bind_DoBind_Activity.BIND_OPEN_MAP, false));
				startActivity(intent);
				finish();
			}
		});
	}
}
