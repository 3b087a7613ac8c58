/*
 * Shows the watch's friend list, which is loaded and deleted through SBHttpClient on short-lived
 * worker threads that post results to a main-thread Handler. Workers only build Messages. Every
 * change to data and to the adapter happens in handleMessage, which drops results once the
 * fragment is no longer added. updateData shows the progress dialog and starts a load, and the
 * handler branches for load and delete results dismiss it. A click on a row opens
 * FriendsModifyActivity, and a long press offers deletion.
 */
package com.norrerix.child_watch.ui.Friends;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.bean.WristbandFriend;
import com.norrerix.child_watch.util.ToastUtil;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 亲友列表Fragment
 */
public class FriendsFragment_List extends Fragment {
	private ListView listView;// 列表控件
	private View emptyView;// 列表为空时的提示

	private View view;// 当前布局
	private FriendsAdapter adapter;

	private SBApplication application;

	private List<WristbandFriend> data;// 亲友列表数据

	private final int HANDLER_GROUP_GET = 1;// 获取亲友列表
	private final int HANDLER_GROUP_DELETE = 2;// 删除某个亲友

	private TextView emptyText;// 列表为空时显示的文字提示

	/**
	 * Read only once, in initView, so hideControl must be called before the view is created to
	 * take effect.
	 */
	private boolean isMain = true;// 是否为主界面显示，非主界面时隐藏修改按钮，默认为true

	private CustomProgressDialog progressDialog;// 进度框
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// A result that comes after the fragment has left its screen has nowhere to show.
			if (!isAdded())
				return;
			Bundle bundle = msg.getData();
			// A non-OK code shows connectFail unless it is SBProtocol.FAIL, in which case the
			// server's msg is mapped through SBProtocol.getErrorInfo.
			int code = bundle.getInt("code");
			switch (msg.what) {
			case HANDLER_GROUP_GET:// 获取亲友列表

				// On failure the error dialog offers a retry of getGroupRunnable.
				progressDialog.dismiss();
				if (code == SBProtocol.OK) {
					// data is cleared and refilled rather than replaced, because the adapter holds
					// this same list object. A null result leaves the list empty.
					data.clear();
					ArrayList<WristbandFriend> result = bundle.getParcelableArrayList("list");
					if (result != null)
						data.addAll(result);
					adapter.notifyDataSetChanged();
				} else {
					String errMsg = getString(R.string.connectFail);
					if (code == SBProtocol.FAIL)
						errMsg = SBProtocol.getErrorInfo(bundle.getString("msg"),getResources());
					ToastUtil.show(getActivity(), errMsg);
					application.showErrorDialog(getActivity(), getGroupRunnable(), getString(R.string.friend_list));
				}
				break;

			case HANDLER_GROUP_DELETE:// 删除亲友
				progressDialog.dismiss();
				if (code == SBProtocol.OK) {
					ToastUtil.show(getActivity(), R.string.deleteSuc);
					// The row is removed here on the UI thread. arg1 carries the friend's watch
					// id, as a reload meanwhile may have moved its row.
					for (WristbandFriend friend : data) {
						if (friend.getFriendWristbandId() == msg.arg1) {
							data.remove(friend);
							break;
						}
					}
					adapter.notifyDataSetChanged();
				} else {
					String errMsg = getString(R.string.connectFail);
					if (code == SBProtocol.FAIL)
						errMsg = SBProtocol.getErrorInfo(bundle.getString("msg"),getResources());
					ToastUtil.show(getActivity(), errMsg);
					// The failure dialog here also retries getGroupRunnable, so a retry reloads
					// the list rather than repeating the delete.
					application.showErrorDialog(getActivity(), getGroupRunnable(), getString(R.string.group_list));
				}
				break;
			}

		}
	};

	public FriendsFragment_List() {
		super();
	}

	/**
	 * Marks the list as shown outside the main screen. initView then hides the adapter's setting
	 * controls and swaps in the group_empty text.
	 */
	public void hideControl() {

		isMain = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("group list", "on create view");
		view = inflater.inflate(R.layout.fragment_group_list, container, false);
		application = SBApplication.getInstance();
		initView();
		// Every new view starts a fresh load, so a recreated view reloads from the server.
		updateData();
		return view;
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		progressDialog = new CustomProgressDialog(getActivity());
		// A new list is made on each view creation and handed to the adapter. The handler and
		// canAddGroup read this same object.
		data = new ArrayList<WristbandFriend>();
		listView = (ListView) view.findViewById(R.id.lv_list_listFrag);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		adapter = new FriendsAdapter(getActivity(), data);
		adapter.setCurWatchId(application.getWristbandId());
		emptyView = view.findViewById(R.id.emptyView);
		emptyText = (TextView) view.findViewById(R.id.tv_emptyText);
		// The ListView shows emptyView in place of rows whenever the adapter is empty, including
		// before the first load returns.
		listView.setEmptyView(emptyView);
		if (!isMain) {// 非主界面隐藏控制按钮
			adapter.hideSetting();// 适配器内隐藏
			emptyText.setText(getString(R.string.group_empty));
		}
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 点击跳转到好友管理界面

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent intent = new Intent(getActivity(), FriendsModifyActivity.class);// 跳转到好友管理Activity
						intent.putExtra("friendId", data.get(position).getFriendWristbandId());
						intent.putExtra("friendNickname", data.get(position).getFriendNickname());
						intent.putExtra("friendShortnum", data.get(position).getFriendShortPhone());
						// Started on the host activity, so the host's onActivityResult receives
						// the result, and a result code of 1 there reloads this list.
						getActivity().startActivityForResult(intent, 1);
					}
				});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {//长按提示是否删除

					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
						String[] dialogText = new String[] { getString(R.string.delete) };
						new AlertDialog.Builder(getActivity()).setItems(dialogText, new DialogInterface.OnClickListener() {//是否删除的警示框

									@Override
									public void onClick(DialogInterface dialog, int which) {
										progressDialog.setMessage(getString(R.string.tip_deleting));
										progressDialog.show();
										// position is captured at the long press; deleteFriend
										// reads the friend from data at once.
										deleteFriend(application.getWristbandId(), position);
									}
								}).show();
						// Returning true consumes the long press, so no item click follows it.
						return true;
					}
				});
	}

	/**
	 * 更新数据
	 */
	public void updateData() {

		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.show();
		getGroup();
	}

	public boolean canAddGroup() {

		// With 9 rows this returns true and with 10 it returns false. data exists only after
		// onCreateView has run.
		return (data.size() < 10);
	}

	/**
	 * 获取亲友列表
	 */
	private void getGroup() {

		new Thread(getGroupRunnable()).start();
	}

	/**
	 * 获取亲友列表的异步线程
	 */
	private Runnable getGroupRunnable() {

		// A new Runnable is built on each call, so the same code serves both the first load and
		// the retry passed to showErrorDialog.
		return new Runnable() {

			@Override
			public void run() {
				SResponse resp = SBHttpClient.getFriendsByWId(application.getWristbandId());
				// When resp is null nothing is posted, and the handler never runs for that
				// request.
				if (resp != null) {
					Message msg = handler.obtainMessage();
					msg.what = HANDLER_GROUP_GET;
					Bundle bundle = new Bundle();
					bundle.putInt("code", resp.getCode());
					if (resp.getCode() == SBProtocol.OK) {
						// The raw cast passes the server's result list on. On a non-OK code only
						// msg is added, and the handler reads no list.
						bundle.putParcelableArrayList("list", (ArrayList) resp.getResult());
					} else {
						bundle.putString("msg", resp.getMsg());
					}
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
		};
	}

	/**
	 * 删除亲友
	 */
	private void deleteFriend(final int myWristbandId, final int position) {
		// The id is read on the UI thread before the worker starts, so the request targets the row
		// that was pressed even if data changes while the request runs.
		final int friendWristbandId = data.get(position).getFriendWristbandId();
		new Thread(new Runnable() {

			@Override
			public void run() {
				SResponse resp = SBHttpClient.deleteFriend(myWristbandId, friendWristbandId);
				if (resp != null) {
					Message msg = handler.obtainMessage();
					msg.what = HANDLER_GROUP_DELETE;
					Bundle bundle = new Bundle();
					bundle.putInt("code", resp.getCode());
					if (resp.getCode() == SBProtocol.OK) {

						// The friend's watch id is passed to the handler, which removes its row.
						msg.arg1 = friendWristbandId;

					} else {
						bundle.putString("msg", resp.getMsg());
					}
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/*
	 * 接收从子Activity返回的结果
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 1 reloads the list; any other code is ignored.
		if (resultCode == 1)
			updateData();
	}

}
