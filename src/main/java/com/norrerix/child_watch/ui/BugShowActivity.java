/*
 * Shows an exception report passed in the "bug" intent extra, or a fixed empty-report message when
 * that extra is absent.
 */
package com.norrerix.child_watch.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.norrerix.child_watch.R;

/**
 * 异常报告查看
 *
 */
public class BugShowActivity extends BaseActivity {
	private TextView bugTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bug_show);
		
		String bug = getIntent().getStringExtra("bug");
		bugTv = (TextView) findViewById(R.id.tv_bug_show);
		if(bug!=null){
			bugTv.setText(bug);
		}else{
			bugTv.setText("报告为空");
		}
	}
}
