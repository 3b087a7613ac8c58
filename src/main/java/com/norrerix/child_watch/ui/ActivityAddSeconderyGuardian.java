/*
 * Screen for adding a secondary guardian to a wristband. It collects an 11-character phone number,
 * a relationship (typed or picked from a drop-down filled from a string array) and a watch remark,
 * validates them, then calls the server on a worker thread. The worker posts the result code to a
 * Handler on the main thread. The Handler then finishes with RESULT_OK, opens IdentifyActivity to
 * verify the phone and resubmits when that returns OK, or reports the error through BaseActivity.
 * Leaving by back or the header button asks for confirmation first.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.popWindow.AbstractSpinerAdapter.IOnItemSelectListener;
import com.norrerix.child_watch.popWindow.SpinerPopWindow;
import com.norrerix.child_watch.widgets.CustomProgressDialog;
import com.norrerix.child_watch.widgets.LongTimeHandleDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The Handler is an anonymous inner class that holds the activity, so its leak lint warning is
 * silenced.
 */
@SuppressLint("HandlerLeak")
public class ActivityAddSeconderyGuardian extends BaseActivity {
    private final int HANDLER_VARIFY_SUCC = 1;
    private final int HANDLER_VICE_GUARDIAN_ADD = 3;
    private EditText etPhone;
    private EditText etRelationship;
    private Button btnSubmit;
    private EditText etRemark;
    private SBApplication application;
    private CustomProgressDialog progressDialog;
    LongTimeHandleDialog dialog;
    /**
     * Values from the last submit, kept so onActivityResult can resend the same request after
     * phone verification.
     */
    private String phone;
    private String relationShip;
    private Handler handler;
    /**
     * Wristband to attach the guardian to, from the "wristbandid" extra, falling back to the
     * application's current wristband.
     */
    private int wristbanId;
    private List<String> nameList = new ArrayList<String>();
    private SpinerPopWindow mSpinerPopWindow;
    /**
     * onCreate overwrites this with the "watch_remark" extra, and each submit replaces it with the
     * field text, which the worker thread reads at run time.
     */
    private String watchRemark = "开咪";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_secondary_guardian);
        watchRemark = getIntent().getStringExtra("watch_remark");
        progressDialog = new CustomProgressDialog(this);
        application = SBApplication.getInstance();
        // Clears the shared-preference flag isSetSimNeeded as soon as this screen opens, committed
        // synchronously.
        application.sp.edit().putBoolean("isSetSimNeeded", false).commit();
        wristbanId = getIntent().getIntExtra("wristbandid", application.getWristbandId());
        handler = createHandler();
        // The order of the relation_name array sets the positions the drop-down reports to
        // setRelation.
        String[] names = getResources().getStringArray(R.array.relation_name);
        for (int i = 0; i < names.length; i++) {
            nameList.add(names[i]);
        }
        initView();
    }

    private void initView() {
        etPhone = (EditText) findViewById(R.id.et_set_sim_register);
        etRelationship = (EditText) findViewById(R.id.et_relation_secondery);
        etRemark = (EditText) findViewById(R.id.et_set_watchRemark_register);
        etRemark.setText(watchRemark);
        btnSubmit = (Button) findViewById(R.id.btn_set_secondery_guardian);
        mSpinerPopWindow = new SpinerPopWindow(this);
        mSpinerPopWindow.refreshData(nameList, 0);
        // Picking an item writes that name into the relationship field, which stays editable by
        // hand.
        mSpinerPopWindow.setItemListener(new IOnItemSelectListener() {
            public void onItemClick(int pos) {
                setRelation(pos);
            }
        });
        Button mAddVice_showDefaultRelation = (Button) findViewById(R.id.btn_showAllRelation_addGuardianDialog);
        mAddVice_showDefaultRelation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpinWindow();

            }
        });

        btnSubmit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etPhone.getWindowToken(), 0);
                phone = etPhone.getText().toString();
                relationShip = etRelationship.getText().toString();
                watchRemark = etRemark.getText().toString();
                // Checks run in order and only the first failure is shown: phone exactly 11
                // characters, relationship non-empty, remark 1 to 30 characters; a 10-digit phone
                // shows phone_digit_num even if the other fields are also empty.
                if (phone == null || phone.length() != 11) {
                    showTip(R.string.phone_digit_num);
                } else if (relationShip == null || relationShip.length() == 0) {
                    showTip(R.string.gm_input_viceGuard_relation);
                } else if (watchRemark == null || watchRemark.length() == 0) {
                    showTip(R.string.tip_inputWatchRemark);
                } else if (watchRemark.length() > 30) {
                    showTip(R.string.tip_nikename_too_long);
                } else {
                    progressDialog.setMessage(getString(R.string.tip_pls_wait));
                    progressDialog.show();
                    addViceGuardian(phone, relationShip);
                }
            }
        });
    }

    private Handler createHandler() {
        return new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case HANDLER_VARIFY_SUCC:
                        break;
                    case HANDLER_VICE_GUARDIAN_ADD:
                        progressDialog.hide();
                        Bundle bundle = msg.getData();
                        // "code" and "msg" match BaseActivity's HANDLER_CODE and HANDLER_MSG keys
                        // filled by addViceGuardian, and "msg" is present only when the code is
                        // SBProtocol.FAIL.
                        int code = bundle.getInt("code");
                        progressDialog.dismiss();
                        if (code == (SBProtocol.OK)) {
                            showTip(R.string.tip_addViceGuardianSuc);
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            String sbCode = bundle.getString("msg");
                            // this error code requires the phone number to be verified first
                            if ("-50007".equals(sbCode)) {
                                Intent intent = new Intent(ActivityAddSeconderyGuardian.this, IdentifyActivity.class);
                                intent.putExtra("phone", phone);
                                // Request code 0 is what onActivityResult checks before
                                // resubmitting.
                                startActivityForResult(intent, 0);
                            } else {
                                // Passing customError as true makes BaseActivity translate the
                                // server code into a localized message; no retry action is passed,
                                // so a connection failure shows a plain toast.
                                handleConnectionNotSuc(code, bundle.getString("msg"), true);
                            }
                        }
                        break;
                }
            }
        };
    }

    //spinner ================================================================
    private void showSpinWindow() {
        mSpinerPopWindow.setWidth(etRelationship.getWidth());
        mSpinerPopWindow.showAsDropDown(etRelationship);
    }

    private void setRelation(int pos) {
        if (pos >= 0 && pos <= nameList.size()) {
            String value = nameList.get(pos);
            etRelationship.setText(value);
        }
    }

    /**
     * Runs the network call on a new thread and posts HANDLER_VICE_GUARDIAN_ADD with the response
     * code to the main-thread handler; if the client returns null, no message is sent.
     */
    private void addViceGuardian(final String phone, final String relationShip) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SResponse response = SBHttpClient.addAssistant(wristbanId, phone, watchRemark, relationShip);
                if (response != null) {
                    Message msg = new Message();
                    Bundle b = new Bundle();
                    msg.what = HANDLER_VICE_GUARDIAN_ADD;
                    b.putInt(HANDLER_CODE, response.getCode());
                    if (response.getCode() == (SBProtocol.FAIL)) {
                        b.putString(HANDLER_MSG, response.getMsg());
                    }
                    msg.setData(b);
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }


    @Override
    public void onBackPressed() {
        // The confirmation dialog is built on the first back press and reused: confirm finishes
        // with RESULT_OK, and cancel only hides it.
        if (dialog == null) {
            dialog = new LongTimeHandleDialog(this, R.string.close);
            dialog.showAndHideView(true, false);
            dialog.setConfirmText(getString(R.string.ensure));
            dialog.setConfirmListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    setResult(RESULT_OK);
                    dialog.hide();
                    finish();
                }
            });
            dialog.setCancleListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.hide();
                }

            });
            dialog.setDialogText(R.string.register_viceguard_is_quit);
        }
        dialog.show();
    }

    /**
     * Header back button handler, which goes through the same confirmation as the system back key.
     */
    public void headerBack(View view) {
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 is the phone verification started from the handler; on success the saved phone
        // and relationship are sent again.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            addViceGuardian(phone, relationShip);
        }
    }
}
