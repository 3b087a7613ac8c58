/*
 * Binds WristbandFriend rows that show the nickname and short number, plus a setting button. The
 * button shows only when showSetting is on and the friend's wristbandId equals curWatchId. It
 * opens FriendsModifyActivity for that friend with request code 1, started through the adapter's
 * context, which therefore must be an Activity. setCurWatchId and hideSetting only change fields,
 * so rows already drawn update only after the caller calls notifyDataSetChanged.
 */
package com.norrerix.child_watch.ui.Friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.bean.WristbandFriend;

import java.util.List;

/**
 * 亲友列表ListView的Adapter
 */
public class FriendsAdapter extends BaseAdapter {

	private List<WristbandFriend> list;
	private LayoutInflater layoutInflater;
	private Context context;
	/**
	 * Compared with each friend's own wristbandId: only the friends of the current watch get the
	 * setting button. It stays 0 until setCurWatchId is called.
	 */
	private int curWatchId;
	/**
	 * Starts true; hideSetting turns it off, and nothing here turns it back on.
	 */
	private boolean showSetting = true;

	public FriendsAdapter(Context context, List<WristbandFriend> list) {
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
		this.list = list;
	}

	/**
	 * 设置当前手表Id
	 */
	public void setCurWatchId(int id) {
		curWatchId = id;
	}

	/**
	 * 标记不显示设置按钮
	 */
	public void hideSetting() {
		showSetting = false;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_friends_list, null);
			holder = new ViewHolder();
			holder.nickname = (TextView) convertView.findViewById(R.id.tv_nickname_friendItem);
			holder.shortnum = (TextView) convertView.findViewById(R.id.tv_shortnum_friendItem);
			holder.setting = (Button) convertView.findViewById(R.id.btn_setting_friendItem);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final WristbandFriend friend = list.get(position);
		holder.nickname.setText(friend.getFriendNickname());
		// A null short number shows as empty; any other value is turned into text with
		// String.valueOf.
		holder.shortnum.setText(friend.getFriendShortPhone() == null ? "" : String.valueOf(friend.getFriendShortPhone()));
		// Example: with curWatchId 12, a friend whose wristbandId is 12 gets the button and one
		// with 7 does not; after hideSetting no row does.
		holder.setting.setVisibility(showSetting && friend.getWristbandId() == curWatchId ? View.VISIBLE : View.GONE);
		// Set again on every bind because rows are recycled; the result 1 of the modify screen
		// reloads the list in FriendsActivity.
		holder.setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, FriendsModifyActivity.class);
				// The extras carry the friend's own watch id, current nickname and short number
				// for the modify screen to start from.
				intent.putExtra("friendId", friend.getFriendWristbandId());
				intent.putExtra("friendNickname", friend.getFriendNickname());
				intent.putExtra("friendShortnum", friend.getFriendShortPhone());
				((Activity) context).startActivityForResult(intent, 1);
			}
		});
		return convertView;
	}

	private class ViewHolder {
		TextView nickname;
		TextView shortnum;
		Button setting;
	}
}
