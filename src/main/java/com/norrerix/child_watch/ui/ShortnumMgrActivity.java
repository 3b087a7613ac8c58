package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Bound;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.widgets.CustomDialog;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class ShortnumMgrActivity extends BaseActivity implements AdapterView.OnItemClickListener
{

	private ListView warnInfo;
	private List<Bound> tempList = new ArrayList<Bound>();
	private SBApplication application;
	private CustomProgressDialog progressDialog;
	private boolean isRunning = true;
	private CustomDialog shortNumDialog;
	private EditText etGuardianShortPhone, etWatchShortPhone;

	private ShortnumMgrAdapter adapter;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shortnummgr);
		((TextView) findViewById(R.id.tv_teamCarOption_title)).setText(R.string.ws_watchShortPhoneMgr);
		application = SBApplication.getInstance();
		progressDialog = new CustomProgressDialog(this);
		findViewById(R.id.ib_doBack_message).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		warnInfo = (ListView) findViewById(R.id.lv_showWarnInfo_message);
		adapter = new ShortnumMgrAdapter(ShortnumMgrActivity.this, tempList);
		warnInfo.setAdapter(adapter);
		warnInfo.setEmptyView(findViewById(R.id.emptyView));
		warnInfo.setOnItemClickListener(ShortnumMgrActivity.this);

	}

	private void showModifyDialog(final Bound guardian)
	{
		shortNumDialog = new CustomDialog(this, "", 2);
		LayoutInflater inflater = getLayoutInflater();
		View inputShortPhone = inflater.inflate(R.layout.dialog_layout_set_shortphone, null);
		etGuardianShortPhone = (EditText) inputShortPhone.findViewById(R.id.watch_info_guardian_shortphone);
		etWatchShortPhone = (EditText) inputShortPhone.findViewById(R.id.watch_info_wristband_shortphone);
		etGuardianShortPhone.setText(guardian.getShortPhone()==null?"":guardian.getShortPhone());
		etWatchShortPhone.setText(guardian.getWatchShortPhone()==null?"":guardian.getWatchShortPhone());
		shortNumDialog.setCustomView(inputShortPhone);
		shortNumDialog.setTitle(R.string.ws_watchShortPhone);
		shortNumDialog.setConfirmBtnListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etGuardianShortPhone.getWindowToken(), 0);
				String guardianText = etGuardianShortPhone.getText().toString();
				String watchText = etWatchShortPhone.getText().toString();

				if (guardianText.equals("")
						|| (!guardianText.equals("") && guardianText.length() >= 3 && guardianText.length() <= 11))
				{
					if (watchText.equals("") || (!watchText.equals("") && watchText.length() >= 3 && watchText.length() <= 11))
					{
						if(guardianText.equals(guardian.getShortPhone()) && watchText.equals(guardian.getWatchShortPhone())){
							showTip(R.string.tip_noChange);
						}else
						{
							Bound guardianModified = new Bound();
							guardianModified.setGuardianId(guardian.getGuardianId());
							guardianModified.setShortPhone(guardianText);
							guardianModified.setWatchShortPhone(watchText);
							new ModifyTask().execute(guardianModified);
						}
					} else
					{
						showTip(R.string.short_phone_input_atleast);
					}
				} else
				{
					showTip(R.string.short_phone_input_atleast);
				}
			}
		});
		shortNumDialog.refreshLayout();
		shortNumDialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		showModifyDialog(tempList.get(position));
	}

	@Override
	protected void onResume()
	{
		new UpdateTask().execute();
		super.onResume();
	}

	class UpdateTask extends AsyncTask<Void, Void, Void>
	{
		SResponse response;

		@Override
		protected Void doInBackground(Void... params)
		{

			response = SBHttpClient.getByWristbandId(application.getWristbandId());
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (response != null && isRunning)
			{
				if (response.getCode() == SBProtocol.OK)
				{
					try
					{
						@SuppressWarnings("unchecked")
						List<Bound> temp = (List<Bound>) response.getResult();
						tempList.clear();
						tempList.addAll(temp);
						adapter.notifyDataSetChanged();
					} catch (ClassCastException e)
					{
						e.printStackTrace();
					} catch (NullPointerException e)
					{
						e.printStackTrace();
					}

				} else if (response.getCode() == SBProtocol.FAIL)
				{
					handleConnectionNotSuc(response.getCode(), response.getMsg(), true);
				} else if (response.getCode() == SBProtocol.CON_FAIL)
				{
					application.showErrorDialog(ShortnumMgrActivity.this, new UpdateTask(), getString(R.string.ws_watchShortPhoneMgr));
				}
				super.onPostExecute(result);
			}
		}
	}

	class ModifyTask extends AsyncTask<Bound, Void, Void>
	{
		SResponse response;
		Bound guardian;

		@Override
		protected Void doInBackground(Bound... params)
		{
			guardian = params[0];
			response = SBHttpClient.edit_short_phone(application.getWristbandId(), guardian.getGuardianId(),
					guardian.getShortPhone(), guardian.getWatchShortPhone());
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (response != null && isRunning)
			{
				progressDialog.hide();
				shortNumDialog.hide();
				if (response.getCode() == SBProtocol.OK)
				{
					if (guardian.getGuardianId() == application.getGuardianId())
					{
						Bound bound = (Bound) application.getOnWatch("WatchMap_Bound");
						bound.setShortPhone(guardian.getShortPhone());
						bound.setWatchShortPhone(guardian.getWatchShortPhone());
					}
					showTip(R.string.tip_modificationSuc);
					new UpdateTask().execute();
				} else
				{
					handleConnectionNotSuc(response.getCode(), response.getMsg(), true);
				}
				super.onPostExecute(result);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		isRunning = false;
		super.onDestroy();
	}
}
