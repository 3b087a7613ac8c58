/*
 * Turns a list of string-keyed maps into list rows. The host passes the list once and the adapter
 * holds it, not a copy. For each position, getView reads the icon id, title, time and count out of
 * that row's map. It writes them into a recycled row whose child views are cached in a ViewHolder
 * tag.
 */
package com.norrerix.child_watch.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrerix.child_watch.R;

import java.util.List;
import java.util.Map;

/**
 * Row adapter for the message centre: each row is a map built by MessageCentreActivity under its
 * KEY_ICON (drawable id), KEY_MSG (title), KEY_TIME (last time) and KEY_COUNT (unread count)
 * keys. The unread badge shows only when the count is above 0.
 */
public class MessageCentreAdapter extends BaseAdapter {

	/**
	 * Held by reference, so getCount and getView always see the host's current contents.
	 */
	private List<Map<String, Object>> list;
	private LayoutInflater layoutInflater;

	public MessageCentreAdapter(Context context, List<Map<String, Object>> list) {
		layoutInflater = LayoutInflater.from(context);
		this.list = list;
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
		// Row ids are just positions, so an id names a place in the list, not a message.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no recycled row, so one is inflated and its four child
		// views are cached in a ViewHolder tag; later binds then skip findViewById.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_message_centre, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon_messageCentreItem);
			holder.message = (TextView) convertView.findViewById(R.id.tv_message_messageCentreItem);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time_messageCentreItem);
			holder.count = (TextView) convertView.findViewById(R.id.tv_count_messageCentreItem);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> item = list.get(position);
		// The casts expect an Integer drawable id and String title and time. A missing icon value
		// unboxes null for setImageResource and throws NullPointerException.
		holder.icon.setImageResource((Integer) item.get(MessageCentreActivity.KEY_ICON));
		holder.message.setText((String) item.get(MessageCentreActivity.KEY_MSG));
		holder.time.setText((String) item.get(MessageCentreActivity.KEY_TIME));
		// The counts come from the watch map and may be unset (null), which counts as none.
		Integer count = (Integer) item.get(MessageCentreActivity.KEY_COUNT);
		if (count != null && count > 0) {
			holder.count.setText(String.valueOf(count));
			holder.count.setVisibility(View.VISIBLE);
		} else {
			// The badge is set to GONE, not left alone, because a recycled row may still show the
			// badge from its previous position. For example, a count of 0 or null hides it.
			holder.count.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView icon;
		TextView message;
		TextView time;
		TextView count;
	}
}
