/*
 * Shows the watches in one group and lets the user add members, remove them, leave the group or
 * set a nickname. onCreate reads the group id, creator id and main-guardian flag from the intent
 * extras, chooses which buttons show, then starts the list request and the message-count request.
 * Each request runs on its own Thread, calls SBHttpClient and posts a Message carrying "code" plus
 * a payload or "msg" to the shared handler, which updates data, the adapter and the title on the
 * main thread. The message-count reply starts the group-detail request, so usedCount is set before
 * the remaining count is worked out.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Bound;
import com.norrerix.child_watch.bean.GroupDetail;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.bean.Wristband;
import com.norrerix.child_watch.util.ToastUtil;
import com.norrerix.child_watch.widgets.CustomDialog;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 群手表列表
 */
public class Group_WristbandList_Activity extends BaseActivity {

    private int groupId;// 群ID

    private int createId;// 创建人ID
    /**
     * Together with createId, decides which controls show and whether long-press removal is
     * offered.
     */
    private boolean isMain;// 主副
    private SBApplication application;
    private CustomProgressDialog progressBar;// 进度条
    private List<Wristband> data;// 数据
    private GroupWristbandAdapter adapter;// 群手表适配器
    /**
     * Set once the creator has removed a member; the back button then returns result 1 so the
     * caller reloads its group list.
     */
    private boolean updateGroupList = false;

    private ListView listView;
    private ImageButton add;// 添加按钮
    private ImageButton back;// 返回按钮
    private TextView exit;// 退出
    private TextView title;// 标题
    private TextView voiceLimitTitle; // 群列表条数
    /**
     * These what codes must stay distinct from the literal 0 (list loaded) and 1 (watch deleted)
     * that the handler also switches on.
     */
    private final int HANDLE_GET_TEAM_MSG_USED = 2;

    private final int HANDLE_GET_GROUP_DETAIL = 3;
    private final int HANDLE_SET_NICKNAME = 4;

    /**
     * Filled by the message-count reply and read when the group detail arrives; it stays at its
     * last value if the reply cannot be parsed as an int.
     */
    private int usedCount = 0;
    /**
     * Overwritten both by the nickname the server reports in the group detail and by the text
     * entered in the nickname dialog.
     */
    private String nickName = "";
    /**
     * Kept as a field so the handler can hide the dialog once the nickname request answers.
     */
    private CustomDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_group_wristbandlist);

        application = SBApplication.getInstance();

        // The caller must pass extras; getExtras() returning null would make these calls throw,
        // and a missing int reads as 0.
        groupId = getIntent().getExtras().getInt("groupId");
        createId = getIntent().getExtras().getInt("createId");
        isMain = getIntent().getExtras().getBoolean("isMain");

        initView();
        // Main guardian who is also the creator keeps the add button; a main guardian who is not
        // the creator gets exit instead of add; anyone else loses add.
        if (isMain) {
            if(createId != application.getWristbandId()) {
                add.setVisibility(View.GONE);
                exit.setVisibility(View.VISIBLE);
            }
        } else {
        add.setVisibility(View.GONE);
    }

        title.setText(getIntent().getExtras().getString("groupName"));
        // Both requests run in parallel and answer through the same handler.
        getWristbandList();//请求手表
        getTeamMsgUsed();//取得短信剩余条数等信息
    }

    /**
     * Must run before any request starts, because the handler writes into data, adapter, title and
     * voiceLimitTitle created here.
     */
    private void initView() {
        // 进度条
        progressBar = new CustomProgressDialog(this);
        progressBar.setMessage(getString(R.string.loading));
        // Stays up until the list loads or a delete answers.
        progressBar.show();

        add = (ImageButton) findViewById(R.id.ib_add_groupWristbandList);
        add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Group_WristbandList_Activity.this,
                        Group_AddWristband_Activity.class);
                intent.putExtra("groupId", groupId);
                // Passes the machine numbers of the current members under "members".
                if (data != null) {
                    ArrayList<String> menberList = new ArrayList<String>();
                    for (Wristband w : data) {
                        menberList.add(w.getMachineNO());
                    }
                    intent.putExtra("members", menberList);
                }
                startActivity(intent);
            }
        });


        exit = (TextView) findViewById(R.id.tv_exit_groupWristbandList);
        exit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                progressBar.setMessage(getString(R.string.tip_deleting));
                progressBar.show();
                // Leaving means deleting this watch's own id from the group; since it is not the
                // creator, the reply finishes the screen with result 1.
                deleteWristband(application.getWristbandId());
            }
        });

        back = (ImageButton) findViewById(R.id.ib_doback_groupWristbandList);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (updateGroupList) {
                    setResult(1);//更新群列表
                }
                finish();
            }
        });
        title = (TextView) findViewById(R.id.tv_title_groupWristbandList);
        voiceLimitTitle = (TextView) findViewById(R.id.tv_title_voice_limit);
        data = new ArrayList<Wristband>();
        adapter = new GroupWristbandAdapter(this, data, createId);
        listView = (ListView) findViewById(R.id.lv_list_groupWristbandList);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.emptyView));
        // Removal by long press is offered only when the current watch created the group and is
        // the main guardian.
        if (isMain && createId == application.getWristbandId()) {
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               final int position, long id) {
                    // The creator's own row can never be removed.
                    if (createId == (data.get(position).getWristbandId())) {// 如果是创建人
                        showTip(R.string.group_cannotDeleteCreator);
                    } else {
                        // 显示删除选项
                        String[] dialogText = {getString(R.string.remove)};
                        new AlertDialog.Builder(Group_WristbandList_Activity.this)
                                .setItems(dialogText,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // The item at position is read again when the option
                                                // is tapped, so the creator check is repeated
                                                // against what the list holds then.
                                                if (data.get(position)
                                                        .getWristbandId() == createId) {// 如果是创建人
                                                    showTip(R.string.group_cannotDeleteCreator);
                                                } else {
                                                    progressBar
                                                            .setMessage(getString(R.string.tip_deleting));
                                                    progressBar.show();
                                                    deleteWristband(data.get(
                                                            position)
                                                            .getWristbandId());
                                                }
                                            }
                                        }).show();

                    }
                    // Returning true consumes the long press so the item click does not also fire.
                    return true;
                }
            });
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Guards taps while the list is still empty.
                if (data == null || data.size() == 0) {
                    return;
                }
                int watchId =  data.get(position).getWristbandId();
                // Binding info for the tapped watch is cached in the application under
                // "WatchMap_Bound"; null or an empty string means none, and the tap is ignored.
                Object object = application.getOnWatch(watchId, "WatchMap_Bound");
                if (null == object || object.equals("")) {
                    return;
                }
                Bound bound = (Bound) object;
                // For example getIsMain 1 opens the nickname dialog, while 0 does nothing.
                int master = bound.getIsMain();//得到是否是主看护人
                if (master != 1) {//只有主看护人可以设置昵称
                    return;
                }
                showInputDialog(watchId);
            }
        });
    }

    /**
     * Removes only the first row with a matching id and does nothing if none matches; it runs on
     * the main thread because the adapter reads the same list.
     */
    private void removeFrmoData(int wristbandId) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getWristbandId() == wristbandId) {
                data.remove(i);
                break;
            }
        }
    }

    /**
     * 从群中删除手表
     *
     * @param wristbandId 手表ID
     */
    private void deleteWristband(final int wristbandId) {
        // The network call runs off the main thread; its answer arrives in the handler as what 1.
        new Thread(new Runnable() {

            @Override
            public void run() {
                SResponse response = SBHttpClient.deleteWristband2Group(groupId, wristbandId);
                // Null only when logged in elsewhere; toLogin closes this screen.
                if (response == null) {
                    return;
                }
                Message message = handler.obtainMessage();
                message.what = 1;
                Bundle bundle = new Bundle();
                bundle.putInt("code", response.getCode());
                // On success the handler takes the watch out of the list, on the main thread,
                // before notifyDataSetChanged.
                if (response.getCode() == SBProtocol.OK) {
                    bundle.putInt("wristbandId", wristbandId);
                } else {
                    bundle.putString("msg", response.getMsg());
                }
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * 得到群手表列表
     */
    private void getWristbandList() {
        // Each call builds a fresh Runnable from wristbandListRunnable, the same kind the error
        // dialog uses to retry.
        new Thread(wristbandListRunnable()).start();
    }

    /**
     * 得到群手表列表线程
     */
    private Runnable wristbandListRunnable() {
        return new Runnable() {

            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                SResponse response = SBHttpClient.getGroupWristbandList(groupId);
                // Null only when logged in elsewhere; toLogin closes this screen.
                if (response == null) {
                    return;
                }
                Message message = handler.obtainMessage();
                message.what = 0;
                Bundle bundle = new Bundle();
                bundle.putInt("code", response.getCode());
                if (response.getCode() == SBProtocol.OK) {
                    // The result is handed to the main thread, which replaces the contents in
                    // place rather than reassigning, because the adapter keeps this list reference.
                    message.obj = response.getResult();
                } else {
                    bundle.putString("msg", response.getMsg());
                }
                message.setData(bundle);
                handler.sendMessage(message);
            }
        };
    }

    /**
     * Fetches how many messages are used; on success the handler parses the result as an int and
     * then requests the group detail.
     */
    private void getTeamMsgUsed() {
        // 开启线程获取数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                SResponse response = SBHttpClient.getTeamMsgUsed(SBApplication.getInstance().getWristbandId(), groupId);
                // Null only when logged in elsewhere; toLogin closes this screen.
                if (response == null) {
                    return;
                }
                Message message = handler.obtainMessage();
                message.what = HANDLE_GET_TEAM_MSG_USED;
                Bundle bundle = new Bundle();
                bundle.putInt("code", response.getCode());
                if (response.getCode() == SBProtocol.OK) {
                    // The result is sent as a string and parsed in the handler.
                    bundle.putString("data", response.getResult().toString());
                } else {
                    bundle.putString("msg", response.getMsg());
                }
                message.setData(bundle);
                message.sendToTarget();
            }
        }).start();
    }

    /**
     * Fetches the group's limits and this watch's nickname; the handler combines the limit with
     * usedCount.
     */
    private void getGroupDetail() {
        // 开启线程获取数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                SResponse response = SBHttpClient.getGroupDetail(SBApplication.getInstance().getWristbandId(), groupId);
                if (response == null) {
                    return;
                }
                Message message = handler.obtainMessage();
                message.what = HANDLE_GET_GROUP_DETAIL;
                Bundle bundle = new Bundle();
                bundle.putInt("code", response.getCode());
                if (response.getCode() == SBProtocol.OK) {
                    bundle.putString("data", response.getResult().toString());
                } else {
                    bundle.putString("msg", response.getMsg());
                }
                message.setData(bundle);
                message.sendToTarget();
            }
        }).start();
    }

    /**
     * Sends only the code, plus msg on failure; on success the handler reloads the whole list to
     * show the new nickname.
     */
    private void setNickName(final int wristbandId, final String nickName) {
        // 开启线程获取数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                SResponse response = SBHttpClient.setNickName(wristbandId, groupId, nickName);
                if (response == null) {
                    return;
                }
                Message message = handler.obtainMessage();
                message.what = HANDLE_SET_NICKNAME;
                Bundle bundle = new Bundle();
                bundle.putInt("code", response.getCode());
                if (response.getCode() != SBProtocol.OK) {
                    bundle.putString("msg", response.getMsg());
                }
                message.setData(bundle);
                message.sendToTarget();
            }
        }).start();
    }

    /**
     * A new dialog replaces the field on each open; an empty entry shows a tip and leaves the
     * dialog open.
     */
    private void showInputDialog(final int wristbandId) {
        dialog = new CustomDialog(this, R.string.group_title_set_nickname, 2);
        dialog.setWhichViewShow(3, "", "", "", "");
        dialog.setCustomView(null);
        dialog.setConfirmBtnListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String input = dialog.getInputString();
                if (input == null || input.length() == 0) {
                    showTip(R.string.group_tip_nickname_empty);
                    return;
                }
                // The field takes the entered text before the server has accepted it.
                nickName = input;
                setNickName(wristbandId, nickName);
            }
        });
        dialog.show();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // A bundle without "code" reads as 0.
            int code = bundle.getInt("code");
            switch (msg.what) {
                case 0:
                    if (code == SBProtocol.OK) {
                        data.clear();
                        data.addAll((List<Wristband>) msg.obj);
                        progressBar.dismiss();
                        adapter.notifyDataSetChanged();
                    } else {
                        String str = getString(R.string.connectFail);
                        // Only a FAIL code uses the server's message, mapped by getErrorInfo; any
                        // other code shows the generic connection failure.
                        if (code == SBProtocol.FAIL) {
                            str = SBProtocol.getErrorInfo(bundle.getString("msg"),getResources());
                        }
                        ToastUtil.show(Group_WristbandList_Activity.this, str);
                        // The error dialog gets a new list Runnable so the user can retry the
                        // request.
                        application.showErrorDialog(Group_WristbandList_Activity.this, wristbandListRunnable(), getString(R.string.group_list));
                    }
                    break;
                case 1:
                    progressBar.dismiss();
                    if (code == SBProtocol.OK) {
                        // The creator removed another member and stays on the screen; otherwise
                        // the current watch itself left, so the screen closes with result 1.
                        if (createId == application.getWristbandId()) {
                            removeFrmoData(bundle.getInt("wristbandId"));
                            adapter.notifyDataSetChanged();
                            showTip(R.string.group_removeSuc);
                            updateGroupList = true;
                        } else {
                            showTip(R.string.tip_exitSuc);
                            setResult(1);
                            finish();
                        }
                    } else {
                        handleConnectionNotSuc(code, bundle.getString("msg"), true);
                    }
                    break;
                case HANDLE_GET_TEAM_MSG_USED: //取得已用短信条数
                    if (code == SBProtocol.OK) {
                        try{
                            // Unparsable data leaves usedCount unchanged, and the detail request
                            // below still runs.
                            usedCount = Integer.parseInt(bundle.getString("data"));
                        }catch (NumberFormatException e){
                            e.printStackTrace();
                        }
                        getGroupDetail();
                    }
                    break;
                case HANDLE_GET_GROUP_DETAIL:  //群情况详细信息
                    if (code == SBProtocol.OK) {
                        try {
                            GroupDetail groupDetail = JSON.parseObject(bundle.getString("data"),GroupDetail.class);
                            int totalCount = groupDetail.getMaxRouteCnt();
                            // Example: a limit of 30 with 12 used gives 18 left and shows
                            // "(18/30)".
                            int totalLeft = totalCount - usedCount;
                            title.setText(title.getText().toString());

                            voiceLimitTitle.setText("(" + totalLeft + "/" + totalCount + ")");
                            // Only exactly zero left turns the count red.
                            if (totalLeft == 0){
                                voiceLimitTitle.setTextColor(Color.parseColor("#FFFF0000"));
                            }

                            // Keeps the previous nickname when the server sends none.
                            if (groupDetail.getWristbandNick() != null) {
                                nickName = groupDetail.getWristbandNick();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                case HANDLE_SET_NICKNAME: {
                    if (dialog != null) {
                        // The dialog is hidden whether the request succeeded or failed.
                        dialog.hide();
                    }
                    if (code == SBProtocol.OK) {
                        Toast.makeText(Group_WristbandList_Activity.this, "修改成功", Toast.LENGTH_SHORT).show();
                        getWristbandList();
                    } else {
                        handleConnectionNotSuc(code, bundle.getString("msg"), true);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
}
