/*
 * Shows the contacts stored for the current wristband in a list and lets the user add, edit and
 * delete them on the server. Each change runs in its own AsyncTask, and on an OK response it
 * starts an UpdateTask that reloads the whole list from the server into tempList, the list the
 * adapter displays. onResume also starts that reload, so the list is filled on first show and
 * again after returning from PhoneContactsActivity. The add and modify dialogs share the addDialog
 * and EditText fields that verifyInput reads. isRunning keeps task callbacks from touching the UI
 * after onDestroy.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.ContactsBean;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.widgets.CustomDialog;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class ContactsActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private SBApplication application;
	private ListView warnInfo;
	private ImageButton btnAdd;
	private ContactsAdapter adapter;
	/**
	 * Backs the adapter directly: UpdateTask clears and refills this same list instead of
	 * replacing it, so the adapter built in onCreate keeps showing current contacts and item
	 * positions index into it.
	 */
	private List<ContactsBean> tempList = new ArrayList<ContactsBean>();
	/**
	 * Cleared in onDestroy; every task's onPostExecute checks it, so a response that arrives after
	 * the activity is gone changes nothing.
	 */
	private boolean isRunning = true;
	private CustomProgressDialog progressDialog;
	/**
	 * Rebuilt on each showAddDialog or showModifyDialog call; the task callbacks and verifyInput
	 * always act on the most recently created dialog and its fields.
	 */
	private CustomDialog addDialog;
	private EditText addDialog_remark, addDialog_phone, addDialog_shortPhone;

	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts);
		application = SBApplication.getInstance();
		progressDialog = new CustomProgressDialog(this);

		findViewById(R.id.ib_doBack_message).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		btnAdd = (ImageButton) findViewById(R.id.ib_add_contact);
		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Contacts are capped at 10: at or above the cap a tip is shown instead of the add
				// dialog.
				if (tempList == null)
					new UpdateTask().execute();
				else if (tempList.size() >= 10) {
					showTip(R.string.ws_contacts_add_tipReachMax);
				} else {
					showAddDialog();
				}
			}

		});

		warnInfo = (ListView) findViewById(R.id.lv_showWarnInfo_message);
		adapter = new ContactsAdapter(this, tempList);
		warnInfo.setAdapter(adapter);

		warnInfo.setEmptyView(findViewById(R.id.emptyView));
		warnInfo.setOnItemClickListener(this);
		warnInfo.setOnItemLongClickListener(this);
		((TextView)findViewById(R.id.empty_text)).setText(R.string.tip_no_contacts);
		

	}

	private void showAddDialog() {
		addDialog = new CustomDialog(this, R.string.ws_contacts_add, 2);

		View view = getLayoutInflater().inflate(R.layout.dialog_layout_add_contact,
				null);
		addDialog_remark = (EditText) view
				.findViewById(R.id.et_inputRemark_addContact);
		addDialog_phone = (EditText) view
				.findViewById(R.id.et_inputPhone_addContact);
		addDialog_shortPhone = (EditText) view
				.findViewById(R.id.et_inputShortphone_addContact);

		LinearLayout addDialog_fromPhone = (LinearLayout) view
				.findViewById(R.id.ll_fromPhoneContact);
		addDialog_fromPhone.setVisibility(View.VISIBLE);
		addDialog_fromPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Rechecks the cap and passes the remaining room to the picker as "max"; for
				// example, with 7 contacts the picker receives 3.
				if (tempList.size() >= 10) {
					showTip(R.string.ws_contacts_add_tipReachMax);
				} else {
					// The dialog is only hidden here, so the addDialog field still refers to it
					// while the picker is open.
					addDialog.hide();
					Intent intent = new Intent(ContactsActivity.this,
							PhoneContactsActivity.class);
					intent.putExtra(
							"max", 10-tempList.size());
					startActivity(intent);
				}
			}
		});

		addDialog.setCustomView(view);
		addDialog.setBtnText(R.string.add);
		addDialog.setConfirmBtnListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The keyboard is hidden first; only input that passes verifyInput creates a bean
				// from the wristband id and the raw field text and sends it with AddTask.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(addDialog_remark.getWindowToken(), 0);

				if (verifyInput()) {
					progressDialog.setMessage(getString(R.string.tip_pls_wait));
					progressDialog.show();
					ContactsBean contactsBean = new ContactsBean();
					contactsBean.setWristbandId(application.getWristbandId());
					contactsBean.setNick(addDialog_remark.getText().toString());
					contactsBean.setPhone(addDialog_phone.getText().toString());
					contactsBean.setShortphone(addDialog_shortPhone.getText()
							.toString());
					new AddTask().execute(contactsBean);
				}
			}
		});

		addDialog.refreshLayout();
		addDialog.show();

	}

	/**
	 * Uses the same layout as adding, prefilled from the tapped contact, but leaves the
	 * phone-contacts picker row as the layout defines it.
	 */
	private void showModifyDialog(final ContactsBean contactFrom) {
		addDialog = new CustomDialog(this, R.string.ws_contacts_modify, 2);

		View view = getLayoutInflater().inflate(R.layout.dialog_layout_add_contact,
				null);
		addDialog_remark = (EditText) view
				.findViewById(R.id.et_inputRemark_addContact);
		addDialog_remark.setText(contactFrom.getNick());

		addDialog_phone = (EditText) view
				.findViewById(R.id.et_inputPhone_addContact);
		addDialog_phone.setText(contactFrom.getPhone());

		addDialog_shortPhone = (EditText) view
				.findViewById(R.id.et_inputShortphone_addContact);
		addDialog_shortPhone.setText(contactFrom.getShortphone());

		addDialog.setCustomView(view);
		addDialog.setBtnText(R.string.modification);
		addDialog.setConfirmBtnListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(addDialog_remark.getWindowToken(), 0);

				// Passing the original contact lets verifyInput reject an unchanged edit; the new
				// bean copies the original contactsId so the server updates that entry.
				if (verifyInput(contactFrom)) {
					progressDialog.setMessage(getString(R.string.tip_pls_wait));
					progressDialog.show();
					ContactsBean contactsBean = new ContactsBean();
					contactsBean.setContactsId(contactFrom.getContactsId());
					contactsBean.setWristbandId(application.getWristbandId());
					contactsBean.setNick(addDialog_remark.getText().toString());
					contactsBean.setPhone(addDialog_phone.getText().toString());
					contactsBean.setShortphone(addDialog_shortPhone.getText()
							.toString());
					new ModifyTask().execute(contactsBean);
				}
			}
		});

		addDialog.refreshLayout();
		addDialog.show();
	}

	// Checks the dialog fields; when editing, also rejects input identical to the original contact
	private boolean verifyInput(ContactsBean orginData) {
		boolean result = false;
		String nick = addDialog_remark.getText().toString();
		String phone = addDialog_phone.getText().toString();
		String shortphone = addDialog_shortPhone.getText().toString();

		// Checked in order and only the first failure shows a tip: nick 1 to 15 chars, phone 4 to
		// 15 chars, shortphone empty or 3 to 15 chars. For example, a 3-character phone gets the
		// phone tip even if the shortphone is also out of range.
		if (nick.equals("") || nick.length() > 15) {
			showTip(R.string.ws_contacts_add_tipRemark);
		} else if (phone.equals("") || phone.length() > 15 || phone.length() < 4) {
			showTip(R.string.ws_contacts_add_tipPhone);
		} else if ((!shortphone.equals(""))
				&& (shortphone.length() > 15 || shortphone.length() < 3)) {
			showTip(R.string.ws_contacts_add_tipShortphone);
		} else {
			// When editing, all three fields matching the original counts as no change and returns
			// false with a tip.
			if (orginData != null) {
				if ((nick.equals(orginData.getNick()))
						&& phone.equals(orginData.getPhone())
						&& shortphone.equals(orginData.getShortphone())) {
					showTip(R.string.tip_noChange);
				} else {
					result = true;
				}
			} else {
				result = true;
			}

		}
		return result;
	}

	/**
	 * Add path: there is no original to compare, so only the length rules apply.
	 */
	private boolean verifyInput() {
		return verifyInput(null);
	}

	/**
	 * doInBackground returns nothing, so the server response is kept in a field for onPostExecute.
	 * On OK the dialog closes and the list reloads; any other code goes to handleConnectionNotSuc.
	 */
	class AddTask extends AsyncTask<ContactsBean, Void, Void> {
		private SResponse response;

		@Override
		protected Void doInBackground(ContactsBean... params) {
			response = SBHttpClient.contactsAdd(params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A null response or a destroyed activity skips the whole block, including hiding the
			// progress dialog.
			if (isRunning && response != null) {
				progressDialog.hide();
				if (response.getCode() == SBProtocol.OK) {
					addDialog.hide();
					showTip(R.string.tip_addSuc);
					new UpdateTask().execute();
				} else {
					handleConnectionNotSuc(response.getCode(), response.getMsg(),
							true);
				}
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Takes a contactsId; unlike add and modify, it shows no progress dialog.
	 */
	class DeleteTask extends AsyncTask<Integer, Void, Void> {
		private SResponse response;

		@Override
		protected Void doInBackground(Integer... params) {
			response = SBHttpClient.contactsDel(params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isRunning && response != null) {
				if (response.getCode() == SBProtocol.OK) {
					showTip(R.string.deleteSuc);
					new UpdateTask().execute();
				} else {
					handleConnectionNotSuc(response.getCode(), response.getMsg(),
							true);
				}
				super.onPostExecute(result);
			}
		}
	}

	class ModifyTask extends AsyncTask<ContactsBean, Void, Void> {
		private SResponse response;

		@Override
		protected Void doInBackground(ContactsBean... params) {
			response = SBHttpClient.contactsModify(params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isRunning && response != null) {
				progressDialog.hide();
				if (response.getCode() == SBProtocol.OK) {
					addDialog.hide();
					showTip(R.string.tip_modificationSuc);
					new UpdateTask().execute();
				} else {
					handleConnectionNotSuc(response.getCode(), response.getMsg(),
							true);
				}
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Fetches all contacts for the wristband and replaces the contents of tempList.
	 */
	class UpdateTask extends AsyncTask<Void, Void, Void> {
		private SResponse response;

		@Override
		protected Void doInBackground(Void... params) {
			response = SBHttpClient.contactsGet(application.getWristbandId());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if ((response != null) && isRunning) {
				if (response.getCode() == SBProtocol.OK) {
					try {
						// The parsed array replaces the old contents; a JSONException or a null
						// result is caught and only printed.
						tempList.clear();
						tempList.addAll(JSON.parseArray(response.getResult()
								.toString(), ContactsBean.class));
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}

				} else if (response.getCode() == SBProtocol.FAIL) {
					handleConnectionNotSuc(response.getCode(), response.getMsg(),
							true);
				} else if (response.getCode() == SBProtocol.CON_FAIL) {
					application.showErrorDialog(ContactsActivity.this,
							new UpdateTask(),
							getString(R.string.ws_contacts));
				}
				super.onPostExecute(result);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		showModifyDialog(tempList.get(position));
	}

	@Override
	protected void onResume() {
		// Reloads on every resume, including the first one after onCreate.
		new UpdateTask().execute();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		isRunning = false;
		super.onDestroy();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// A long press offers a single delete item, which deletes the contact at the pressed
		// position by its contactsId.
		String[] dialogText = new String[] { getString(R.string.delete) };
		new AlertDialog.Builder(this).setItems(dialogText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new DeleteTask().execute(tempList.get(position)
								.getContactsId());
					}
				}).show();
		// Returning true consumes the long press, so the item click and its modify dialog do not
		// also fire.
		return true;
	}

}
