package com.norrerix.child_watch.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.bean.VoiceMessage;
import com.norrerix.child_watch.util.VoiceUtil;

import java.util.ArrayList;
import java.util.List;

public class Map_Voice_History_Activity extends BaseActivity {
	
	/*
	 * Field
	 */
	private SBApplication application;
	private ChatMsgViewAdapter mAdapter;
	private List<VoiceMessage> mDataArrays = null;
	private ListView displayVoiceHistory;
	
	
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_voice_history);
        application = SBApplication.getInstance();
        mDataArrays = new ArrayList<VoiceMessage>();
        if (application.historyVioce != null) {
            mDataArrays.addAll(application.historyVioce);
        }
        application.historyVioce = null;
        mAdapter = new ChatMsgViewAdapter(this, mDataArrays,new Handler());
        initView();
    }

	private void initView(){
		
		findViewById(R.id.ib_doBack_voiceHistory)
		.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		displayVoiceHistory = (ListView) findViewById(R.id.lv_displayVoiceHistory_voiceHistory);
		displayVoiceHistory.setAdapter(mAdapter);
		mAdapter.setListView(displayVoiceHistory);
	}
	
	
	
	@Override
	public void finish() {
		VoiceUtil.stopVoice();
		super.finish();
	}
	
}
