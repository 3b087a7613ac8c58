/*
 * Shows one Feedback, passed in the "detail" extra, as an exchange between the user and the reply.
 * The user's side shows an avatar, the feedback time and the text. The reply block shows the
 * handle time and reply text only when the entry is marked handled, and is hidden otherwise. If
 * the extra is missing, a tip is shown and the screen closes before any view is filled.
 */
package com.norrerix.child_watch.ui;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Feedback;

import java.io.File;

public class FeedbackDetailActivity extends BaseActivity {
	private LinearLayout llFeedback;
	private TextView timeMe;
	private TextView contentMe;
	
	private TextView timeTbit;
	private TextView contentTbit;
	private ImageView iconMe;
	
	private Feedback feedback;
	private SBApplication application;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback_detail);
		application = SBApplication.getInstance();
		feedback = getIntent().getParcelableExtra("detail");
		if (feedback == null){
			showTip(R.string.feedback_error);
			finish();
			// finish does not end onCreate, so this return keeps initView from dereferencing the
			// null feedback.
			return;
		}
		initView();
	}

	private void initView() {
		findViewById(R.id.ib_doBack_message).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		timeMe = (TextView)findViewById(R.id.tv_sendtime);
		timeTbit = (TextView)findViewById(R.id.tv_sendtime_feedback);
		contentMe = (TextView)findViewById(R.id.tv_chatcontent);
		contentTbit = (TextView)findViewById(R.id.tv_chatcontent_feedback);
		iconMe = (ImageView)findViewById(R.id.iv_userhead);
		llFeedback = (LinearLayout)findViewById(R.id.ll_feedback);
		
		// The avatar is read from a local file named from the guardian id; when that file does not
		// exist the bundled default drawable is used instead.
		String filePath = SBProtocol.TBIT_FILE_ICON + "g" + application.getGuardianId() + ".jpg";

		File file;
		file = new File(filePath);
		if(file.exists()){
			iconMe.setImageBitmap(BitmapFactory.decodeFile(filePath));
		}else{
			iconMe.setImageResource(R.drawable.item_guardian01);
		}
		
		timeMe.setText(feedback.getFeedbackTime());
		contentMe.setText(feedback.getDescribe());
		
		// Unhandled feedback has no reply yet, so the whole reply layout is removed from view
		// instead of showing empty fields.
		if(!feedback.isIsHandle()){
			llFeedback.setVisibility(View.GONE);
		}else{
			timeTbit.setText(feedback.getHandleTime());
			contentTbit.setText(feedback.getHandleDescribe());
		}
	}
	
	
}
