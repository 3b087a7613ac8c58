/*
 * Lists friend applies for the watch and sends each accept or reject to the server, using worker
 * threads that post results to a main-thread Handler. The loaded list is reversed on the worker.
 * The handler then refills messageData in place and drops results once the fragment is no longer
 * added. An answered apply is removed by its id, and the host FriendsActivity is told to reload
 * its friend list. getGroupMessage is public so that the host's broadcast receiver can reload this
 * list when a new apply arrives.
 */
package com.norrerix.child_watch.ui.Friends;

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
import com.norrerix.child_watch.bean.FriendsApply;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.ToastUtil;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 亲友消息Fragment
 */
public class FriendsFragment_Message extends Fragment{

	private View view;
	private ListView messageList;
	private TextView emptyText;

	private FriendsMessageAdapter messageAdapter;

	private List<FriendsApply> messageData;

	private CustomProgressDialog progressDialog;

	private SBApplication application;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// A result that comes after the fragment has left its screen has nowhere to show.
			if (!isAdded())
				return;
			Bundle bundle = msg.getData();
			// what 1 carries a load result with its list in msg.obj. what 2 carries an answer
			// result with the apply's id in the bundle.
			int code = bundle.getInt("code");
			switch (msg.what) {
			case 1:// 获取申请列表
				progressDialog.dismiss();
				if (code == SBProtocol.OK) {
					// messageData is refilled here on the UI thread from the list prepared by the
					// worker thread.
					messageData.clear();
					messageData.addAll((List<FriendsApply>) msg.obj);
					messageAdapter.notifyDataSetChanged();
				} else {
					String errMsg = getString(R.string.connectFail);
					if (code == SBProtocol.FAIL)
						errMsg = SBProtocol.getErrorInfo(bundle.getString("msg"),getResources());
					ToastUtil.show(getActivity(), errMsg);
					application.showErrorDialog(getActivity(), groupMessageRunnable(),getString(R.string.friend_message_list));
				}
				break;
			case 2:// 处理某一个申请
				// setListUpdate then runs before the code check, so the host reloads its friend
				// list on the next list tab even after a failed answer. The cast requires the host
				// to be FriendsActivity.
				progressDialog.dismiss();
				((FriendsActivity) getActivity()).setListUpdate();
				if (code == SBProtocol.OK) {
					// Removes the answered apply by its id, as a reload meanwhile (a new apply's
					// push) may have moved its row.
					for (FriendsApply apply : messageData) {
						if (apply.getFriendApplyId() == bundle.getInt("messageId")) {
							messageData.remove(apply);
							break;
						}
					}
					messageAdapter.notifyDataSetChanged();
					ToastUtil.show(getActivity(), R.string.tip_submitSuc);
				} else {
					String errMsg = getString(R.string.connectFail);
					if (code == SBProtocol.FAIL)
						errMsg = SBProtocol.getErrorInfo(bundle.getString("msg"),getResources());
					// A failed answer shows only a toast, with no retry dialog, and the apply
					// stays in the list.
					ToastUtil.show(getActivity(), errMsg);
				}
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_friend_message, container,false);
		application = SBApplication.getInstance();
		initView();

		// initView has already set the loading message, and the handler's case 1 dismisses this
		// dialog when the first load returns.
		progressDialog.show();
		getGroupMessage();
		return view;
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		progressDialog = new CustomProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.loading));
		messageList = (ListView) view.findViewById(R.id.lv_list_messageFrag);
		emptyText = (TextView) view.findViewById(R.id.emptyView);
		// The empty view is the TextView itself, shown whenever messageData has no rows.
		messageList.setEmptyView(emptyText);
		messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		messageData = new ArrayList<FriendsApply>();

		messageAdapter = new FriendsMessageAdapter(getActivity(), messageData);
		messageAdapter.setFriendsMessageHandleListerner(new FriendsMessageAdapter.FriendsMessageHandleListener() {//监视一个信息的处理状态

					@Override
					public void onReject(int messageId, int position) {
						progressDialog.setMessage(getString(R.string.tip_submitting));
						progressDialog.show();
						// This calls the fragment's own handleMessage(int, int), which sends the
						// answer. It is not the Handler callback of the same name.
						handleMessage(messageId, 0);// 0代表拒绝
					}

					@Override
					public void onAccept(int messageId, int position) {
						progressDialog.setMessage(getString(R.string.tip_submitting));
						progressDialog.show();
						handleMessage(messageId, 1);// 1代表同意
					}
				});
		messageList.setAdapter(messageAdapter);
	}

	/**
	 * 获取亲友消息
	 */
	public void getGroupMessage() {
		// Runs both at view creation and from the host's receiver. The receiver path shows no
		// progress dialog, and the handler dismisses it all the same.
		new Thread(groupMessageRunnable()).start();
	}

	/**
	 * 获取亲友申请列表的线程
	 */
	private Runnable groupMessageRunnable() {
		return new Runnable() {

			@Override
			public void run() {
				SResponse resp = SBHttpClient.getFriendsApplyList(application.getWristbandId());
				if (resp != null) {
					Message msg = handler.obtainMessage();
					Bundle bundle = new Bundle();
					msg.what = 1;
					bundle.putInt("code", resp.getCode());
					if (resp.getCode() == SBProtocol.OK) {
						// A reversed copy is prepared on the worker thread, so the list is shown
						// in the reverse of server order.
						List<FriendsApply> result = new ArrayList<FriendsApply>((List) resp.getResult());
						Collections.reverse(result);
						msg.obj = result;
					} else if (resp.getCode() == SBProtocol.FAIL) {
						// Only FAIL carries the server's msg. Other non-OK codes fall back to the
						// connectFail text in the handler.
						bundle.putString("msg", resp.getMsg());
					}
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
		};
	}

	/**
	 * 处理某一条亲友申请
	 * 
	 * @param messageId
	 * @param result
	 *            ：处理结果：1代表同意，0代表拒绝
	 */
	private void handleMessage(final int messageId, final int result) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Each answer runs on its own thread, so two quick answers can be in flight at
				// once, and the handler removes each by its own messageId.
				SResponse resp = SBHttpClient.handleFriendApply(messageId, result);
				if (resp != null) {
					Message msg = handler.obtainMessage();
					msg.what = 2;
					Bundle bundle = new Bundle();
					bundle.putInt("code", resp.getCode());
					// The apply's id travels with the request, so the handler removes the same
					// apply that was answered.
					bundle.putInt("messageId", messageId);
					if (resp.getCode() == SBProtocol.FAIL) {
						bundle.putString("msg", resp.getMsg());
					}
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
		}).start();
	}
}
