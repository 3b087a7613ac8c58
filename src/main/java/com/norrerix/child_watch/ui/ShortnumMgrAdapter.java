/*
 * Binds Bound records into short-number rows. getView reuses a recycled row through its ViewHolder
 * tag and fills its three labels. The context is kept only to load the two label formats, each
 * filled with a number or an empty string.
 */
package com.norrerix.child_watch.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.bean.Bound;

import java.util.List;

/**
 * Row adapter for the short numbers: one row per guardian bound to the watch, with the
 * guardian's relation, the guardian's short number and the watch's short number.
 */
public class ShortnumMgrAdapter extends BaseAdapter {

	private List<Bound> list;
	private LayoutInflater layoutInflater;
	/**
	 * Kept for getString in getView; the inflater alone cannot load the label formats.
	 */
	private Context context;

	public ShortnumMgrAdapter(Context context, List<Bound> list) {
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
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
		// Ids are positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated without a parent, and only when no recycled row is given. The holder saves
			// the three lookups on later binds.
			convertView = layoutInflater.inflate(R.layout.item_shortnum, null);
			holder = new ViewHolder();
			holder.remark = (TextView) convertView.findViewById(R.id.tv_guardianRemark_shortnumItem);
			holder.shortPhone = (TextView) convertView.findViewById(R.id.tv_shortPhone_shortnumItem);
			holder.watchShortPhone = (TextView) convertView.findViewById(R.id.tv_watchShortPhone_shortnumItem);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Bound bound = list.get(position);
		// The relation text is set as it is, with no null check.
		holder.remark.setText(bound.getGuardianRemark());
		// An unset short number shows as empty after its label.
		holder.shortPhone.setText(String.format(context.getString(R.string.shortnum_guardianShortPhone),
				bound.getShortPhone() == null ? "" : bound.getShortPhone()));
		// Same rule as the guardian number. A null watch number fills the format with an empty
		// string; String.format would otherwise print the text null.
		holder.watchShortPhone.setText(String.format(context.getString(R.string.shortnum_watchShortPhone),
				bound.getWatchShortPhone() == null ? "" : bound.getWatchShortPhone()));
		return convertView;
	}

	private class ViewHolder {
		TextView remark;
		TextView shortPhone;
		TextView watchShortPhone;
	}
}
