/*
 * Lets the user pick contacts from the device address book and uploads the chosen ones, one at a
 * time, as contacts for the current wristband. On start, UpdateTask reads every phone entry into
 * phoneContactData and copies it into showData, which is the list the adapter displays. Typing in
 * the search box refilters showData from phoneContactData. The add button collects the selected
 * entries of showData into addList and starts AddTask, which chains a new AddTask for each entry,
 * using addFlag as the index and isUpdating as a lock. When the chain ends, failures are listed in
 * a toast; otherwise the screen closes.
 */
package com.norrerix.child_watch.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.ContactsBean;
import com.norrerix.child_watch.bean.PhoneContactBean;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PhoneContactsActivity extends BaseActivity implements TextWatcher {

	private List<PhoneContactBean> phoneContactData = new ArrayList<PhoneContactBean>();
	private List<PhoneContactBean> showData = new ArrayList<PhoneContactBean>();

	private PhoneContactAdapter adapter;
	private EditText etSearch;

	private ListView warnInfo;

	/**
	 * Set to false in onDestroy so that task callbacks arriving later do nothing.
	 */
	private boolean isRunning = true;
	private CustomProgressDialog progressDialog;

	private TextView btnAdd;

	/**
	 * Index into addList of the contact being uploaded; it is reset to 0 when a batch ends or is
	 * aborted.
	 */
	private int addFlag = 0;
	/**
	 * True while an upload chain runs; pressing add during that time only shows a wait tip.
	 */
	private boolean isUpdating = false;
	private List<PhoneContactBean> addList = new ArrayList<PhoneContactBean>();
	private List<PhoneContactError> errorList = new ArrayList<PhoneContactsActivity.PhoneContactError>();

	private SBApplication application;

	/**
	 * Largest number of contacts one press may add, taken from the "max" intent extra, or 10 if
	 * the extra is absent.
	 */
	private int max;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_contacts);
		application = SBApplication.getInstance();
		progressDialog = new CustomProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		max = getIntent().getIntExtra("max", 10);
		findViewById(R.id.ib_doBack_message).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnAdd = (TextView) findViewById(R.id.tv_submit_phoneContact);
		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
				if (!isUpdating) {
					addList.clear();
					// Only rows in the current filtered view are checked, so selected contacts
					// hidden by the search are not added.
					for (PhoneContactBean contact : showData) {
						if (contact.getIsSelect()) {
							addList.add(contact);
						}
					}
					if (addList.size() == 0) {
						showTip(R.string.tip_pls_select);
						return;
					} else if (addList.size() > max) {
						showTip(String.format(
								getString(R.string.ws_phoneContacts_add_tipReachMax), max));
						return;
					}
					isUpdating = true;
					// addFlag is 0 here, so the chain starts with addList's first entry; each
					// AddTask then starts the next one.
					new AddTask().execute(addList.get(addFlag));
				} else {
					showTip(R.string.tip_pls_wait);
				}
			}
		});

		etSearch = (EditText) findViewById(R.id.et_phoneContactSearch);
		etSearch.addTextChangedListener(this);

		warnInfo = (ListView) findViewById(R.id.lv_showWarnInfo_message);
		adapter = new PhoneContactAdapter(this, showData);
		warnInfo.setAdapter(adapter);
		warnInfo.setEmptyView(findViewById(R.id.emptyView));
		progressDialog.show();
		new UpdateTask().execute();
	}

	/**
	 * Adds one entry per phone row, holding its name and number, so a contact with two numbers
	 * yields two entries.
	 */
	private void getData() {
		phoneContactData.clear();
		String[] PHONES_PROJECTION = new String[] {
				Phone.DISPLAY_NAME, Phone.NUMBER
		};
		Cursor curContacts = getContentResolver().query(Phone.CONTENT_URI,
				PHONES_PROJECTION, null, null, null);
		while (curContacts.moveToNext()) {
			PhoneContactBean contact = new PhoneContactBean();
			contact.setName(curContacts.getString(0));
			contact.setPhone(curContacts.getString(1));
			phoneContactData.add(contact);
		}
	}

	private void update() {
		showData.clear();
		showData.addAll(phoneContactData);

	}

	/**
	 * Keeps contacts whose name or phone contains the keyword, case-sensitively; the keyword "55"
	 * keeps any number containing "55".
	 */
	private void update(String keyWords) {
		showData.clear();
		for (PhoneContactBean contact : phoneContactData) {
			if (contact.getName().contains(keyWords) || contact.getPhone().contains(keyWords)) {
				showData.add(contact);
			}
		}

	}

	/**
	 * Keeps only digits, so "+1 (555) 010-9999" becomes "15550109999".
	 */
	private String phoneFilter(String originPhone) {
		String regEx = "[^0-9]";
		Pattern p = Pattern.compile(regEx);
		return p.matcher(originPhone).replaceAll("").trim();
	}

	class UpdateTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Runs on a background thread; onPostExecute then hides the loading dialog and redraws the
		 * list.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			getData();
			update();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isRunning) {
				progressDialog.hide();
				adapter.notifyDataSetChanged();
				super.onPostExecute(result);
			}
		}
	}

	class AddTask extends AsyncTask<PhoneContactBean, Void, Void> {

		SResponse response;
		PhoneContactBean phoneBean;

		@Override
		protected Void doInBackground(PhoneContactBean... param) {
			phoneBean = param[0];
			ContactsBean originBean = new ContactsBean();
			originBean.setWristbandId(application.getWristbandId());
			originBean.setNick(phoneBean.getName());
			// The number is sent with digits only, along with an empty short number.
			originBean.setPhone(phoneFilter(phoneBean.getPhone()));
			originBean.setShortphone("");
			response = SBHttpClient.contactsAdd(originBean);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isRunning && response != null) {
				// A connection failure aborts the remaining uploads and unlocks the add button.
				if (response.getCode() == SBProtocol.CON_FAIL) {
					addFlag = 0;
					isUpdating = false;
					showTip(R.string.tip_checkNetwork);
					return;
				} else if (response.getCode() == SBProtocol.FAIL) {
					// A server rejection is recorded with a readable error message, and the chain
					// continues with the next contact.
					PhoneContactError error = new PhoneContactError();
					error.name = phoneBean.getName();
					error.error = SBProtocol.getErrorInfo(response.getMsg(), getResources());
					errorList.add(error);
				}
				// With 3 contacts, addFlag goes to 1, 2, then 3; reaching 3 ends the chain instead
				// of starting another task.
				addFlag++;
				if (addFlag >= addList.size()) {
					progressDialog.hide();
					addFlag = 0;
					isUpdating = false;

					if (errorList.size() != 0) {

						StringBuilder sb = new StringBuilder();
						sb.append(getString(R.string.ws_phoneContacts_add_fail));
						for (PhoneContactError error : errorList) {
							sb.append("\n  -");
							sb.append(error.name);
							sb.append("\n   ");
							sb.append(error.error);
						}

						Toast.makeText(PhoneContactsActivity.this, sb.toString(),
								Toast.LENGTH_LONG).show();
						// Errors are cleared so a later batch starts with an empty list, and the
						// screen stays open so the user can try again.
						errorList.clear();
					} else {
						showTip(R.string.tip_addSuc);
						finish();
					}
					return;
				}

				new AddTask().execute(addList.get(addFlag));
				super.onPostExecute(result);
			}

		}
	}

	@Override
	protected void onDestroy() {
		isRunning = false;
		super.onDestroy();
	}

	@Override
	public void beforeTextChanged(CharSequence seq, int start, int before, int after) {

	}

	@Override
	public void onTextChanged(CharSequence seq, int start, int before, int after) {

	}

	@Override
	public void afterTextChanged(Editable edit) {
		// An empty search restores the full list; any other text filters it.
		if (edit.length() == 0) {
			update();
			adapter.notifyDataSetChanged();
		} else {
			update(edit.toString());
			adapter.notifyDataSetChanged();
		}
	}

	class PhoneContactError {
		public String name;
		public String error;
	}

}
