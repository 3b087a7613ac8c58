/*
 * Runs two AsyncTasks against SBHttpClient. onCreate reads the watch id, disables the pay button
 * and starts InfoTask behind a loading dialog; on OK, InfoTask fills the three labels and enables
 * the button. The button starts PayTask, which creates the order and, on OK, hands its JSON to
 * PaymentProvider on the same background thread. PayTask then shows whether it was paid.
 * isRunning, cleared in onDestroy, stops either task from touching the dialog or views after that.
 */
package com.norrerix.child_watch.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Pay;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.bean.Wristband;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

import standin.pay.PaymentProvider;

/**
 * Recharges the watch's SIM: shows the watch the order is for (getOrderInfo), then creates the
 * order (createOrder), hands it to the payment provider and shows the provider's answer. The
 * watch is the Bundle extra wristbandId, or the current watch when there is none.
 */
public class PayActivity extends BaseActivity {

	private SBApplication application;
	private CustomProgressDialog progressDialog;
	private TextView tvNickname, tvMachineNo, tvSimNo, tvResult;
	private Button btnPay;
	/**
	 * Read once in onCreate. Only InfoTask uses it, since createOrder takes no id.
	 */
	private int wristbandId;
	/**
	 * Set false in onDestroy. Both onPostExecute methods check it before dismissing the dialog or
	 * writing views, because a task can finish after the activity is destroyed.
	 */
	private boolean isRunning = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		application = SBApplication.getInstance();
		progressDialog = new CustomProgressDialog(this);
		// MapActivity's low-balance dialog names the watch; ChargeRecordsActivity passes nothing.
		wristbandId = getIntent().getIntExtra("wristbandId", application.getWristbandId());

		findViewById(R.id.ib_doBack_pay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvNickname = (TextView) findViewById(R.id.tv_nickname_pay);
		tvMachineNo = (TextView) findViewById(R.id.tv_machineNo_pay);
		tvSimNo = (TextView) findViewById(R.id.tv_simNo_pay);
		tvResult = (TextView) findViewById(R.id.tv_result_pay);
		btnPay = (Button) findViewById(R.id.btn_doPay_pay);
		// Enabled once the order info is loaded: the order is created for that watch.
		btnPay.setEnabled(false);
		btnPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap starts a new PayTask. The dialog shown here is dismissed in its
				// onPostExecute.
				progressDialog.setMessage(getString(R.string.pay_creatingOrder));
				progressDialog.show();
				new PayTask().execute();
			}
		});

		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.show();
		// The dialog stays up until InfoTask's onPostExecute dismisses it.
		new InfoTask().execute();
	}

	@Override
	protected void onDestroy() {
		isRunning = false;
		// Dismissed here because the tasks skip dismissing once isRunning is false.
		progressDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Loads the watch's nickname, number and SIM number. CON_FAIL offers a retry with a fresh task.
	 */
	class InfoTask extends AsyncTask<Void, Void, Void> {
		private SResponse response;

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a background thread. The response is kept in a field for onPostExecute,
			// which runs on the UI thread.
			response = SBHttpClient.getOrderInfo(wristbandId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A response and a live activity are both required before the dialog is dismissed or
			// any view is written.
			if (response != null && isRunning) {
				progressDialog.dismiss();
				if (response.getCode() == SBProtocol.OK) {
					// On OK the result is cast to Wristband, so the server's OK result must be
					// one.
					Wristband info = (Wristband) response.getResult();
					tvNickname.setText(String.format(getString(R.string.pay_nickname), info.getNickname()));
					tvMachineNo.setText(String.format(getString(R.string.pay_machineNO), info.getMachineNO()));
					tvSimNo.setText(String.format(getString(R.string.pay_simNO), info.getSimNO()));
					btnPay.setEnabled(true);
				} else if (response.getCode() == SBProtocol.FAIL) {
					// FAIL passes the server's code and message to handleConnectionNotSuc.
					handleConnectionNotSuc(response.getCode(), response.getMsg(), true);
				} else if (response.getCode() == SBProtocol.CON_FAIL) {
					// A fresh InfoTask is handed to the error dialog because an AsyncTask instance
					// can run only once. Codes other than OK, FAIL and CON_FAIL change nothing on
					// screen.
					application.showErrorDialog(PayActivity.this, new InfoTask(),
							getString(R.string.pay_recharge_text));
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Creates the order and hands it to the payment provider, off the UI thread; the provider's
	 * answer (paid or not) is shown.
	 */
	class PayTask extends AsyncTask<Void, Void, Void> {
		private SResponse response;
		/**
		 * Stays false unless the order came back OK and the provider returned true.
		 */
		private boolean paid;

		@Override
		protected Void doInBackground(Void... params) {
			response = SBHttpClient.createOrder();
			if (response != null && response.getCode() == SBProtocol.OK) {
				Pay pay = (Pay) response.getResult();
				// The provider call runs here on the background thread, so it may block. The Pay
				// result is passed as its fastjson string.
				paid = new PaymentProvider().pay(JSON.toJSONString(pay));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (response != null && isRunning) {
				progressDialog.dismiss();
				if (response.getCode() == SBProtocol.OK) {
					// Only reached after an OK order, so paid is the provider's answer. Any other
					// code, CON_FAIL included, goes to handleConnectionNotSuc.
					tvResult.setText(paid ? R.string.pay_result_paid : R.string.pay_result_unpaid);
				} else {
					handleConnectionNotSuc(response.getCode(), response.getMsg(), true);
				}
			}
			super.onPostExecute(result);
		}
	}
}
