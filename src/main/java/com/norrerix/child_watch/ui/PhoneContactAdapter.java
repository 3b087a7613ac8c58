/*
 * Binds PhoneContactBean rows into recycled views and keeps each contact's selection on the bean
 * itself. getView caches the name, number and check box in a ViewHolder tag and sets the box from
 * getIsSelect. It also attaches a click listener to the whole row that flips the bean's flag and
 * the box together. Because the state lives in the beans, not the views, a recycled row shows the
 * right mark for its new position.
 */
package com.norrerix.child_watch.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.bean.PhoneContactBean;

import java.util.List;

/**
 * Row adapter for the phone's own contacts: each row shows the name and number with a check box.
 * Tapping a row selects or unselects that contact; the host reads the choice back through
 * getIsSelect.
 */
public class PhoneContactAdapter extends BaseAdapter {

	/**
	 * The host's filtered list, held directly; the host refills it and calls notifyDataSetChanged.
	 */
	private List<PhoneContactBean> list;
	private LayoutInflater layoutInflater;

	public PhoneContactAdapter(Context context, List<PhoneContactBean> list) {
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
		// Ids are positions, so they change whenever the host refills the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_phone_contact, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.tv_name_phoneContactItem);
			holder.phone = (TextView) convertView.findViewById(R.id.tv_phone_phoneContactItem);
			holder.select = (CheckBox) convertView.findViewById(R.id.cb_select_phoneContactItem);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final PhoneContactBean contact = list.get(position);
		final CheckBox select = holder.select;
		holder.name.setText(contact.getName());
		holder.phone.setText(contact.getPhone());
		// Set from the bean on every bind, because a recycled box still holds the last row's
		// state.
		select.setChecked(contact.getIsSelect());
		// The listener is set again on every bind because rows are recycled; it acts on the
		// contact of this position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bean is flipped first and the box copied from it, so the two cannot
				// disagree. For example: unselected, tap, bean becomes true, box becomes checked.
				contact.setIsSelect(!contact.getIsSelect());
				select.setChecked(contact.getIsSelect());
			}
		});
		return convertView;
	}

	private class ViewHolder {
		TextView name;
		TextView phone;
		CheckBox select;
	}
}
