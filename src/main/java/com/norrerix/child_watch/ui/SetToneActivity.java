package com.norrerix.child_watch.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.widgets.CustomProgressDialog;
import com.norrerix.child_watch.widgets.LongTimeHandleDialog;
import com.norrerix.child_watch.widgets.SwitchButton;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class SetToneActivity extends BaseActivity
{
	private RadioGroup group;
	private RadioButton radioButton0, radioButton1, radioButton2, radioButton3;
	private ImageButton exieButton;
	private LinearLayout llSubmit, llTone, llToneSet, llToneVib, llVibrate;
	private SwitchButton sbVibrate, sbVibrateCallmode, sbTone;
	private SBApplication application;
	private CustomProgressDialog progressDialog;
	private boolean isRunning, isToneShow, isToneOn, isVibSwitchShow, isVibSpeakOn, isVibCallOn, isChanged;
	private int selectedTone, currentTone;
	private TextView tvVibrateTip;
	public final String PARAM_VOICE = "BELLTYPE";
	private final String PARAM_VIBRATE_SPEAK = "VIBRATOR_TALK";
	private final String PARAM_VIBRATE_CALL = "VIBRATOR_CALL";
	private final String PARAM_CALLBELLTYPE = "CALLBELLTYPE";
	private String vibString = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_tone);
		progressDialog = new CustomProgressDialog(this);
		isRunning = true;
		application = SBApplication.getInstance();
		initView();
		isVibSwitchShow = false;
		isToneShow = false;
		isVibSpeakOn = false;
		isVibCallOn = false;
		isChanged = false;
		progressDialog.setMessage(getString(R.string.tip_pls_wait));
		progressDialog.show();
		new GetTask().execute(PARAM_VOICE, PARAM_VIBRATE_CALL, PARAM_VIBRATE_SPEAK, PARAM_CALLBELLTYPE);
	}
	
	private void initView()
	{
		group = (RadioGroup) findViewById(R.id.RadioGroup01);
		radioButton0 = (RadioButton) findViewById(R.id.radioButton0);
		radioButton1 = (RadioButton) findViewById(R.id.radioButton1);
		radioButton2 = (RadioButton) findViewById(R.id.radioButton2);
		radioButton3 = (RadioButton) findViewById(R.id.radioButton3);
		llVibrate = (LinearLayout) findViewById(R.id.ll_vibrate_speakMode);
		llTone = (LinearLayout) findViewById(R.id.ll_tone_set);
		llToneSet = (LinearLayout) findViewById(R.id.ll_tone_callMode);
		llToneVib = (LinearLayout) findViewById(R.id.ll_vibrate_callMode);
		sbVibrate = (SwitchButton) findViewById(R.id.sb_vibrate);
		sbVibrateCallmode = (SwitchButton) findViewById(R.id.sb_vibrate_callMode);
		sbTone = (SwitchButton) findViewById(R.id.sb_tone);
		tvVibrateTip = (TextView) findViewById(R.id.tv_tip_vib);
		llSubmit = (LinearLayout) findViewById(R.id.ll_doSave_showGeo);
		
		exieButton = (ImageButton) findViewById(R.id.ib_doBack_showGeo);
		exieButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				isChanged = checkChange();
				if(isChanged)
				{
					showDialog();
				}else{
					finish();
				}
			}
		});
	}
	
	private void updateView()
	{
		if(isVibSwitchShow)
		{
			llVibrate.setVisibility(View.VISIBLE);
			llTone.setVisibility(View.VISIBLE);
			llToneVib.setVisibility(View.VISIBLE);
			tvVibrateTip.setVisibility(View.VISIBLE);
			this.findViewById(R.id.line_vib_tip).setVisibility(View.VISIBLE);
		}
		if(isToneShow)
		{
			llTone.setVisibility(View.VISIBLE);
			llToneSet.setVisibility(View.VISIBLE);
		}
		if(isVibSwitchShow && isToneShow)
		{
			this.findViewById(R.id.line_vib_tone).setVisibility(View.VISIBLE);
		}
		//Tone Voice
		if(currentTone == 0)
		{
			radioButton0.setChecked(true);
		}else if(currentTone == 1){
			radioButton1.setChecked(true);
		}else if(currentTone == 2){
			radioButton2.setChecked(true);
		}else if(currentTone == 3){
			radioButton3.setChecked(true);
		}
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
			public void onCheckedChanged(RadioGroup group,
					int checkedId)
			{
				if (checkedId == radioButton0.getId()) {
					selectedTone = 0;
				} else if (checkedId == radioButton1.getId()) {
					selectedTone = 1;
				} else if (checkedId == radioButton2.getId()) {
					selectedTone = 2;
				} else if (checkedId == radioButton3.getId()) {
					selectedTone = 3;
				}
			}
		});
		//Vibration
		if(isVibSwitchShow)
		{
			sbVibrate.setSwitch(isVibSpeakOn);
			sbVibrateCallmode.setSwitch(isVibCallOn);
			sbVibrate.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					sbVibrate.setSwitch(!(StringUtils.parseBoolean(sbVibrate.getCurState())));
				}
			});
			sbVibrateCallmode.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					sbVibrateCallmode.setSwitch(!(StringUtils.parseBoolean(sbVibrateCallmode.getCurState())));
				}
			});
		}
		//Audio
		if(isToneShow){
			sbTone.setSwitch(isToneOn);
			sbTone.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					sbTone.setSwitch(!(StringUtils.parseBoolean(sbTone.getCurState())));
				}
			});
		}
		
		llSubmit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isChanged = checkChange();
				if(!isChanged)
				{
					showTip(R.string.tip_noChange);
				}else{
					Map<String, String> map = new HashMap<String, String>();
					if(isToneShow)
					{
						map.put(PARAM_CALLBELLTYPE, StringUtils.stringifySwitchButtonState(sbTone.getCurState()));
					}
					if(isVibSwitchShow)
					{
						map.put(PARAM_VIBRATE_SPEAK, StringUtils.stringifySwitchButtonState(sbVibrate.getCurState()));
						map.put(PARAM_VIBRATE_CALL,  StringUtils.stringifySwitchButtonState(sbVibrateCallmode.getCurState()));
					}
					map.put(PARAM_VOICE, String.valueOf(selectedTone));
					progressDialog.setMessage(getString(R.string.tip_pls_wait));
					progressDialog.show();
					new SubmitTask().execute(map);
				}
			}
		});
	}
	
	private boolean checkChange() {
		return (isToneShow && (isToneOn != (sbTone.getCurState() == SwitchButton.ITEM_ON)))
				|| (isVibSwitchShow && (isVibSpeakOn != (sbVibrate.getCurState() == SwitchButton.ITEM_ON) || isVibCallOn != (sbVibrateCallmode
				.getCurState() == SwitchButton.ITEM_ON))) || currentTone != selectedTone;
	}
	
	public static void startActivity(Context context) {
		final Intent intent = new Intent(context, SetToneActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void finish()
	{
		isRunning = false;
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
		super.finish();
	}
	
	@Override
	public void onBackPressed()
	{
		if(exieButton != null)
		{
			exieButton.performClick();
		}else{
			super.onBackPressed();
		}
	}
	
	private void showDialog()
	{
		final LongTimeHandleDialog dialog = new LongTimeHandleDialog(this, R.string.ws_watchVoice);
		dialog.showAndHideView(true, false);
		dialog.setDialogText(R.string.tip_quit_confirm);
		dialog.setConfirmListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		dialog.setCancleListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				dialog.hide();
			}
		});
		dialog.show();
	}
	
	class GetTask extends AsyncTask<String, Void, Void>
	{
		SResponse response;
		@Override
		protected Void doInBackground(String... params)
		{
			response = SBHttpClient.getBatchSyncParam(application.getWristbandId(), StringUtils.arrayParseStr(params));
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			if(isRunning)
			{
				if(response != null)
				{
					progressDialog.dismiss();
					if(response.getCode() == SBProtocol.OK)
					{
						@SuppressWarnings("unchecked")
						Map<String, String> map = (HashMap<String, String>) response.getResult();
						if(map.containsKey(PARAM_VOICE))
						{
							currentTone = Integer.parseInt(map.get(PARAM_VOICE));
							selectedTone = currentTone;
						}
						if(map.containsKey(PARAM_VIBRATE_SPEAK))
						{
							isVibSwitchShow = true;
							isVibSpeakOn = StringUtils.parseBoolean(map.get(PARAM_VIBRATE_SPEAK));
						}
						if(map.containsKey(PARAM_VIBRATE_CALL))
						{
							isVibCallOn = StringUtils.parseBoolean(map.get(PARAM_VIBRATE_CALL));
						}
						if(map.containsKey(PARAM_CALLBELLTYPE))
						{
							isToneShow = true;
							isToneOn = StringUtils.parseBoolean(map.get(PARAM_CALLBELLTYPE));
						}
						updateView();
					}else if(response.getCode() == SBProtocol.CON_FAIL){
						showTip(R.string.connectFail);
						finish();
					}else{
						handleConnectionNotSuc(response.getCode(), response.getMsg(), true);
					}
					super.onPostExecute(result);
				}
			}
		}
		
	}

	class SubmitTask extends AsyncTask<Map<String, String>, Void, Void>
	{
		SResponse response;
		Map<String, String> map;
		@Override
		protected Void doInBackground(Map<String, String>... params)
		{
			map = params[0];
			Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
			while(iter.hasNext())
			{
				Entry<String, String> entry = iter.next();
				String key = entry.getKey();
				String val = entry.getValue();
				response = SBHttpClient.setSyncParam(application.getWristbandId(), key, val);
				if(response != null){
					if(response.getCode() != SBProtocol.OK)
					{
						break;
					}
				}else{
					break;
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			if(response != null)
			{
				if(isRunning)
				{
					progressDialog.hide();
					if(response.getCode() == SBProtocol.OK)
					{
						showTip(R.string.tip_modificationSuc);
						if(map.containsKey(PARAM_VOICE))
						{
							currentTone = Integer.parseInt(map.get(PARAM_VOICE));
							selectedTone = currentTone;
						}
						if(map.containsKey(PARAM_VIBRATE_SPEAK))
						{
							isVibSwitchShow = true;
							isVibSpeakOn = StringUtils.parseBoolean(map.get(PARAM_VIBRATE_SPEAK));
						}
						if(map.containsKey(PARAM_VIBRATE_CALL))
						{
							isVibCallOn = StringUtils.parseBoolean(map.get(PARAM_VIBRATE_CALL));
						}
						if(map.containsKey(PARAM_CALLBELLTYPE))
						{
							isToneShow = true;
							isToneOn = StringUtils.parseBoolean(map.get(PARAM_CALLBELLTYPE));
						}
					}else{
						handleConnectionNotSuc(response.getCode(), response.getMsg(), true);
					}
					super.onPostExecute(result);
				}
			}
		}
	}
}
