/*
 * Collects a friend's nickname, the user's own nickname, the friend's watch id and a remark,
 * validates them, and sends an add-friend request. The send button hides the keyboard, runs
 * verifyInput, shows a progress dialog and starts addGroup, which calls the server on a worker
 * thread. The result comes back as a message with what 0 to the handler, which dismisses the
 * dialog and either finishes with result 1 or hands the failure code and message to
 * handleConnectionNotSuc.
 */
package com.norrerix.child_watch.ui.Friends;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.ui.BaseActivity;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

/**
 * 用于添加好友的页面
 *
 */
public class Friends_Add_Activity extends BaseActivity {
    //UI组件
    private EditText friendNickName, myNickName, friendWristBandId,friendRemark;
    private TextView send, title;
    private ImageButton back;
    private SBApplication application;
    private CustomProgressDialog progressDialog;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The code is read before the switch; the only sender, addGroup, always uses what 0
            // and sets a code.
            Bundle b = msg.getData();
            int code = b.getInt("code");
            switch (msg.what) {
                case //添加好友
                        0:
                    progressDialog.dismiss();
                    if (code == SBProtocol.OK) {
                        showTip(R.string.geo_addSuc);
                        // Result 1 tells the caller that a friend was added, and finish closes
                        // this page right away.
                        setResult(1);
                        finish();
                    } else {
                        // The msg string is present only for FAIL codes; for other codes
                        // b.getString returns null.
                        handleConnectionNotSuc(code, b.getString("msg"), true);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_friend_add);
        application = SBApplication.getInstance();
        initView();
    }


    /**
     * 初始化各个组件
     */
    private void initView() {
        progressDialog = new CustomProgressDialog(this);
        // This message is replaced by tip_pls_wait before each show in the send handler.
        progressDialog.setMessage(getString(R.string.tip_adding));

        // 返回按键监听
        back = (ImageButton) findViewById(R.id.ib_doBack_addGroup);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        title = (TextView) findViewById(R.id.tv_title_addGroup);
        // 好友昵称输入框
        friendNickName = (EditText) findViewById(R.id.group_add_et_nickname);
        // 备注
        friendRemark = (EditText) findViewById(R.id.et_remark_addFiends);
        // 自己的昵称输入框
        myNickName = (EditText) findViewById(R.id.group_add_et_mynickname);
        // 手表ID输入框
        friendWristBandId = (EditText) findViewById(R.id.group_add_et_wristbandid);
        // 发送按钮，用于提交这些信息，完成添加好友的请求
        send = (TextView) findViewById(R.id.tv_send_addGroup);
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(friendNickName.getWindowToken(), 0);
                // Nothing is sent unless every field passes; verifyInput shows its own tip for the
                // failure.
                if (verifyInput()) {
                    progressDialog.setMessage(getString(R.string.tip_pls_wait));
                    progressDialog.show();
                    addGroup();
                }
            }
        });
    }

    /**
     * 在点击添加之前会验证是否有填写信息
     *
     * @return true输入有效 false输入无效
     */
    private boolean verifyInput() {
        // Checks run in a fixed order and stop at the first failure, so one tap shows at most one
        // tip.
        if (isEmpty(friendNickName)) {// 好友昵称为空
            showTip(R.string.error_360002);
            return false;
        }

        //限制昵称为10字
        if (friendNickName.getText().toString().length() > 10) {
            // Length counts UTF-16 chars, so 10 Chinese characters pass but 11 do not.
            showTip(R.string.friends_input_nickname_range);
            return false;
        }

        if (isEmpty(friendWristBandId)) {//手表号为空
            showTip(R.string.friends_input_device_id);
            return false;

        }

        if (isEmpty(myNickName)) {//自己的昵称为空
            showTip(R.string.friends_input_your_nickname);
            return false;
        }

        //限制昵称为10字
        if (myNickName.getText().toString().length() > 10) {
            showTip(R.string.friends_input_nickname_range_me);
            return false;
        }

        if (isEmpty(friendRemark)) {
            showTip(R.string.friends_input_remark);
            return false;
        }
        //判断是否为设备id为自身id
        String str = (String) application.getOnWatch("WatchMap_MachineNo");
        // Compares the entered id with the current watch's machine number kept in the application;
        // a null value skips the check, and the match is exact, so "123 " with a trailing space is
        // not caught.
        if(str != null && str.equals(friendWristBandId.getText().toString())){
            showTip(R.string.error_59);
            return false;
        }

        return true;
    }


    /**
     * EditText是否有字
     *
     * @param et
     * @return true空 false非空
     */
    private boolean isEmpty(EditText et) {
        // Whitespace counts as text, so "   " is not treated as empty.
        if (et.getText() == null || et.getText().toString() == null || et.getText().toString().length() == 0)
            return true;
        return false;
    }

    private String getStringFronEt(EditText et) {
        return et.getText().toString();
    }

    /**
     * 向服务器提交添加好友的请求
     */
    private void addGroup() {
        // Runs the blocking request off the main thread; the EditText values are read from this
        // worker thread.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        SResponse response = SBHttpClient.addFriend(application.getWristbandId(),
                                getStringFronEt(friendWristBandId),
                                getStringFronEt(myNickName), getStringFronEt(friendNickName),getStringFronEt(friendRemark));
                        // Only a non-null response produces a message, and msg is added to it just
                        // for FAIL.
                        if (response != null) {// 有连上服务器
                            Message msg = handler.obtainMessage();
                            Bundle b = new Bundle();
                            msg.what = 0;
                            b.putInt("code", response.getCode());
                            if (response.getCode() == SBProtocol.FAIL)
                                b.putString("msg", response.getMsg());
                            msg.setData(b);
                            // Queues the bundle to the main thread, where the dialog is dismissed
                            // and the result handled.
                            handler.sendMessage(msg);
                        }
                    }
                }
        ).start();
    }
}
