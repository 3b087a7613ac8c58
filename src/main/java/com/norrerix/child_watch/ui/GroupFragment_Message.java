/*
 * Lists the join requests for the current wristband and lets the user accept or reject each one.
 * onCreateView shows the progress dialog and starts a load thread, whose reply reaches handler
 * with what 1 and replaces messageData. An accept or reject from the adapter calls handleMessage
 * with result 1 or 0. That reply arrives with what 2, flags GroupActivity's list for refresh, and
 * removes the answered row by its id. messageData is the list the adapter holds, and it is changed
 * only on the UI thread inside the handler.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.GroupApply;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.ToastUtil;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 入群申请页
 */
public class GroupFragment_Message extends Fragment {

    private View view;
    private ListView messageList;
    private GroupMessageAdapter messageAdapter;
    private List<GroupApply> messageData;
    private SBApplication application;
    private CustomProgressDialog progressDialog;
    private TextView emptyText;

    /**
     * what 1 is a load and what 2 is an answered request. The loaded list travels in obj, and
     * everything else travels in the Bundle.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A result that comes after the fragment has left its screen has nowhere to show.
            if (!isAdded())
                return;
            Bundle data = msg.getData();
            int code = data.getInt("code");
            switch (msg.what) {
                case 1:
                    progressDialog.dismiss();
                    if (code == SBProtocol.OK) {
                        messageData.clear();
                        // obj is filled only when the code is OK, which is the only case that
                        // reads it. If parsing failed it is still a list, possibly empty.
                        messageData.addAll((List<GroupApply>) msg.obj);
                        messageAdapter.notifyDataSetChanged();
                    } else {
                        // Only FAIL comes with a server msg; any other code keeps connectFail.
                        String tip = getString(R.string.connectFail);
                        if (code == SBProtocol.FAIL)
                            tip = SBProtocol.getErrorInfo(data.getString("msg"), getResources());
                        ToastUtil.show(getActivity(), tip);
                        // A retry from the error dialog reruns the same load.
                        application.showErrorDialog(getActivity(), groupMessageRunnable(), getString(R.string.group_message));
                    }
                    break;
                case 2:
                    progressDialog.dismiss();
                    ((GroupActivity) getActivity()).setListUpdate();
                    if (code == SBProtocol.OK) {
                        // Removes the answered apply by its id, as a reload meanwhile (a new
                        // apply's push) may have moved its row.
                        for (GroupApply apply : messageData) {
                            if (apply.getTeamApplyId() == data.getInt("messageId")) {
                                messageData.remove(apply);
                                // Breaking right after remove is needed, because further for-each
                                // steps over the changed list would throw.
                                break;
                            }
                        }
                        messageAdapter.notifyDataSetChanged();
                        ToastUtil.show(getActivity(), R.string.tip_submitSuc);
                    } else {
                        String tip = getString(R.string.connectFail);
                        if (code == SBProtocol.FAIL)
                            tip = SBProtocol.getErrorInfo(data.getString("msg"), getResources());
                        ToastUtil.show(getActivity(), tip);
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_group_message, container, false);
        application = SBApplication.getInstance();
        initView();
        // The loading message was set in initView, before this first show.
        progressDialog.show();
        getGroupMessage();
        return view;
    }

    private void initView() {
        progressDialog = new CustomProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading));
        messageList = (ListView) view.findViewById(R.id.lv_list_messageFrag);
        // The view with id emptyView is a TextView here and serves as the list's empty view.
        emptyText = (TextView) view.findViewById(R.id.emptyView);
        messageList.setEmptyView(emptyText);
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        messageData = new ArrayList<>();
        messageAdapter = new GroupMessageAdapter(getActivity(), messageData);
        messageAdapter.setGroupMessageHandleListerner(new GroupMessageAdapter.GroupMessageHandleListener() {
            @Override
            public void onReject(int messageId, int position) {
                progressDialog.setMessage(getString(R.string.tip_submitting));
                progressDialog.show();
                // A reject sends result 0 to the server.
                handleMessage(messageId, 0);
            }

            @Override
            public void onAccept(int messageId, int position) {
                progressDialog.setMessage(getString(R.string.tip_submitting));
                progressDialog.show();
                // An accept sends result 1.
                handleMessage(messageId, 1);
            }

        });
        messageList.setAdapter(messageAdapter);
    }

    public void getGroupMessage() {
        // Each call starts a new thread, and no reference to it is kept.
        new Thread(groupMessageRunnable()).start();
    }

    private Runnable groupMessageRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                SResponse response = SBHttpClient.getApplyList();
                if (response != null) {
                    Message message = handler.obtainMessage();
                    Bundle data = new Bundle();
                    message.what = 1;
                    data.putInt("code", response.getCode());
                    if (response.getCode() == SBProtocol.OK) {
                        // A filtered, reversed copy is prepared on the worker thread; the handler
                        // puts it into the adapter's list on the UI thread.
                        List<GroupApply> list = new ArrayList<GroupApply>();
                        message.obj = list;
                        try {
                            List<GroupApply> temp = (List<GroupApply>) response.getResult();
                            for (int i = 0; i < temp.size(); ++i) {
                                // Only requests whose wristband id equals the current one are
                                // kept. For example, ids 3, 8 and 3 with current id 3 keep the
                                // first and the third.
                                if (temp.get(i).getWristbandId() == application.getWristbandId())
                                    list.add(temp.get(i));
                            }
                            // Reversed so that the server's last entry is shown first.
                            Collections.reverse(list);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (response.getCode() == SBProtocol.FAIL) {
                        data.putString("msg", response.getMsg());
                    }
                    message.setData(data);
                    handler.sendMessage(message);
                }
            }
        };
    }

    private void handleMessage(final int messageId, final int result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // result is 1 to accept and 0 to reject, as chosen by the listener in initView.
                SResponse response = SBHttpClient.handleApply(messageId, result);
                if (response != null) {
                    Message message = handler.obtainMessage();
                    message.what = 2;
                    Bundle data = new Bundle();
                    data.putInt("code", response.getCode());
                    // The apply's id travels back in the Bundle, so the handler knows which row
                    // to remove.
                    data.putInt("messageId", messageId);
                    if (response.getCode() == SBProtocol.FAIL) {
                        data.putString("msg", response.getMsg());
                    }
                    message.setData(data);
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

}
