/*
 * Feeds a list view with activity entries, one row per ActivityBean. getView reuses recycled rows
 * through a ViewHolder stored as the row tag, shows the title, shows the unread marker for unread
 * items, and reformats the publish time. updateList swaps in a new list and redraws, and the
 * position doubles as the item id.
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
import com.norrerix.child_watch.bean.ActivityBean;

import java.util.List;

public class Activitites_Adapter extends BaseAdapter {

	private List<ActivityBean> dataSource;
	private LayoutInflater inflater;

	public Activitites_Adapter(final Context context, final List<ActivityBean> activies) {
		this.dataSource = activies;
		inflater = LayoutInflater.from(context);
	}

	public void updateList(List<ActivityBean> activies) {
		this.dataSource = activies;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dataSource.size();
	}

	@Override
	public Object getItem(int position) {
		return dataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder h = null;
		final ActivityBean source = dataSource.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_activity, null);
			h = new ViewHolder();
			h.message = (TextView) convertView.findViewById(R.id.tv_whatHappen_warnItem);
			h.time = (TextView) convertView.findViewById(R.id.tv_warnTime_warnItem);
			h.readStatus = (ImageView) convertView.findViewById(R.id.btn_unreadActivity);
			convertView.setTag(h);
		} else {
			h = (ViewHolder) convertView.getTag();
		}
		h.message.setText(source.getActivityTitle());
		// Unread items show the marker, while read ones set it INVISIBLE rather than GONE, so the
		// row keeps its space.
		h.readStatus.setVisibility(source.getIsRead() ? View.INVISIBLE : View.VISIBLE);
		String dateTime = source.getPublicTime();
		// Expects "YYYY-MM-DD hh:mm:ss": the part before the space is split on dashes and the part
		// after on colons, giving "MM.DD hh:mm", with year and seconds dropped; a value with no
		// space or too few fields throws an index exception.
		String[] dates = dateTime.split(" ")[0].split("-");
		String date = dates[1] + "." + dates[2];
		String[] times = dateTime.split(" ")[1].split(":");
		String time = date + " " + times[0] + ":" + times[1];
		h.time.setText(time);
		return convertView;
	}

	private class ViewHolder {
		TextView message;
		TextView time;
		ImageView readStatus;
	}

}
