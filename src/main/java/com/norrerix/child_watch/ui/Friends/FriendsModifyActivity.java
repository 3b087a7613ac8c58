/*
 * Lets the user edit a friend's nickname and short number, prefilled from the launching Intent's
 * friendId, friendNickname and friendShortnum extras. Tapping submit hides the keyboard, checks
 * lengths, rejects an unchanged form, checks that a non-empty number parses, then sends the edit
 * on a background thread. The worker posts the server code to a Handler on the main thread, which
 * shows the outcome and marks the page as updated so finish reports result 1 to its caller.
 */
package com.norrerix.child_watch.ui.Friends;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.ui.BaseActivity;

public class FriendsModifyActivity extends BaseActivity {
    private EditText etFriendNickName, etFriendShortNum;
    private TextView tvSubmit;
    private int friendWristbandId;
    /**
     * Original values as strings, compared with the inputs to detect an unchanged form; the number
     * string stays empty when no number was supplied.
     */
    private String friendNickname = "";
    private Long friendShortnum;
    private String friendShortnumStr = "";
    /**
     * Set once a save succeeds; read only in finish.
     */
    private boolean isNeedUpdate = false;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_modify);

        // 获得要修改的手表id
        friendWristbandId = getIntent().getIntExtra("friendId", 0);

        etFriendNickName = (EditText) findViewById(R.id.group_add_et_nickname);
        etFriendShortNum = (EditText) findViewById(R.id.group_add_et_shortnum);
        tvSubmit = (TextView) findViewById(R.id.tv_send_addGroup);
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etFriendNickName.getWindowToken(), 0);
                // 长度检测
                if (etFriendNickName.getText().toString().length() == 0
                        || etFriendNickName.getText().toString().length() > 10) {
                    // Nickname must be 1 to 10 characters; the short number may be empty or 3 to
                    // 11 characters, so "12" or a 12-character entry falls through to the
                    // short_phone_input_atleast tip below.
                    showTip(R.string.friends_input_nickname_range);
                } else if ((etFriendShortNum.getText().toString().length() == 0 || etFriendShortNum.getText().toString().length() >= 3)
                        && ((etFriendShortNum.getText().toString().length() <= 11))) {

                    // 长度检测完成，开始判断和之前是否有修改
                    if (friendNickname.equals(etFriendNickName.getText().toString())
                            && friendShortnumStr.equals(etFriendShortNum.getText().toString())) {
                        showTip(R.string.tip_noChange);
                        // 和之前出现修改则尝试提交
                    } else {
                        // Parsing only validates the text, for example "12a" throws and nothing is
                        // submitted; the parsed value is discarded and the raw text is sent.
                        try {
                            if (etFriendShortNum.getText().toString().length() != 0)
                                Long.parseLong(etFriendShortNum.getText().toString());
                        } catch (NumberFormatException e) {
                            showTip(R.string.short_phone_input_num);
                            return;
                        }
                        submit();
                    }
                } else {
                    showTip(R.string.short_phone_input_atleast);
                }
            }
        });

        // 获得原始的值现实在界面
        friendNickname = getIntent().getStringExtra("friendNickname");
        // -1 is the default when the extra is absent; friendShortnum is a boxed Long, and the
        // comparisons with -1 and 0 unbox it.
        friendShortnum = getIntent().getLongExtra("friendShortnum", -1);
        if (friendShortnum != -1)
            friendShortnumStr = "" + friendShortnum;

        if (friendNickname != null)
            etFriendNickName.setText(friendNickname);
        // 为了方便用户填写，直接在界面显示，省得等下还要重新填写一次
        if (friendShortnum != -1 && friendShortnum != 0)
            etFriendShortNum.setText("" + friendShortnum);
        // Created before any click can run, since the submit path posts its result through this
        // handler.
        handler = createHandler();
    }

    private Handler createHandler() {
        // A Handler built without a Looper binds to the creating thread, the main thread here, so
        // handleMessage can touch views.
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        int code = msg.getData().getInt("code");
                        if (code == SBProtocol.OK) {
                            showTip(R.string.tip_modificationSuc);
                            isNeedUpdate = true;
                        } else {
                            // The msg entry is only put in the bundle for FAIL, so other non-OK
                            // codes pass a null message.
                            handleConnectionNotSuc(code, msg.getData().getString("msg"), true);
                        }
                        break;
                }
            }

        };
    }

    private String getStringFromEt(EditText et) {
        return et.getText().toString();
    }

    private void submit() {
        new Thread(new Runnable() {
            public void run() {
                // Reads the EditTexts from the worker thread and sends the raw input, including an
                // empty short number.
                SResponse response = SBHttpClient.editFriend(SBApplication.getInstance().getWristbandId(),
                        friendWristbandId, getStringFromEt(etFriendNickName), getStringFromEt(etFriendShortNum));
                // A null response posts nothing, so no tip is shown for that case.
                if (response != null) {
                    Message message = handler.obtainMessage();
                    message.what = 0;
                    Bundle bundle = new Bundle();
                    bundle.putInt("code", response.getCode());
                    if (response.getCode() == SBProtocol.FAIL)
                        bundle.putString("msg", response.getMsg());
                    message.setData(bundle);
                    message.sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Takes a View so it can serve as a click handler; it goes through the overridden finish.
     */
    public void backPress(View view) {
        finish();
    }

    public void finish() {
        // Result 1 tells the launching activity that an edit was saved; otherwise the default
        // result is kept.
        if (isNeedUpdate)
            setResult(1);
        super.finish();
    }
}
