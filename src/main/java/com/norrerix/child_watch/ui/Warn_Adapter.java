/*
 * Binds WarnBean entries to item_warn rows, reusing recycled rows through a ViewHolder kept in the
 * row's tag. The list is held by reference, so changes the owner makes to it appear after
 * notifyDataSetChanged. updateList swaps in a different list and redraws.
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
import com.norrerix.child_watch.bean.WarnBean;

import java.util.List;

public class Warn_Adapter extends BaseAdapter {

	private List<WarnBean> data;
	private LayoutInflater inflater;

	public Warn_Adapter(Context context, List<WarnBean> data) {
		this.data = data;
		inflater = LayoutInflater.from(context);
	}

	public void updateList(List<WarnBean> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id; no stable ids are derived from the beans.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		WarnBean bean = data.get(position);
		// Child views are looked up only when a new row is inflated. Recycled rows return their
		// holder from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_warn, null);
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.tv_watchName_warnItem);
			viewHolder.date = (TextView) convertView
					.findViewById(R.id.tv_warnDate_warnItem);
			viewHolder.message = (TextView) convertView
					.findViewById(R.id.tv_whatHappen_warnItem);
			viewHolder.time = (TextView) convertView
					.findViewById(R.id.tv_warnTime_warnItem);
			viewHolder.icon = (ImageView) convertView
					.findViewById(R.id.iv_warnIcon_warnItem);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.name.setText(bean.getName());
		viewHolder.date.setText(bean.getDate());
		viewHolder.message.setText(bean.getMessage());
		viewHolder.time.setText(bean.getTime());
		viewHolder.icon.setImageResource(bean.getIcon());
		return convertView;
	}

	private class ViewHolder {
		TextView name;
		TextView date;
		TextView message;
		TextView time;
		ImageView icon;
	}
}
