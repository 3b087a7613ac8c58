/*
 * Binds a list of ContactsBean to item_contacts_adapter rows for a ListView. It uses a view
 * holder, so recycled rows skip findViewById.
 */
package com.norrerix.child_watch.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.bean.ContactsBean;

import java.util.List;

/**
 * Row adapter for the watch's contacts: each row shows the name, the phone number and the short
 * number.
 */
public class ContactsAdapter extends BaseAdapter {

	/**
	 * The caller's list is held directly, not copied, so the host refills it in place and then
	 * calls notifyDataSetChanged.
	 */
	private List<ContactsBean> list;
	private LayoutInflater layoutInflater;

	public ContactsAdapter(Context context, List<ContactsBean> list) {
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
		// The position serves as the id, so ids follow list order and change when the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means a new row; its holder is stored as the tag, so later recycled
		// rows reuse the TextViews already looked up.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_contacts_adapter, null);
			holder = new ViewHolder();
			holder.nick = (TextView) convertView.findViewById(R.id.tv_nick_contactsItem);
			holder.phone = (TextView) convertView.findViewById(R.id.tv_phone_contactsItem);
			holder.shortphone = (TextView) convertView.findViewById(R.id.tv_shortphone_contactsItem);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// All three texts are set on every bind, because a recycled row still shows the previous
		// contact's text until they are replaced.
		ContactsBean contact = list.get(position);
		holder.nick.setText(contact.getNick());
		holder.phone.setText(contact.getPhone());
		// A contact without a short number shows an empty cell.
		holder.shortphone.setText(contact.getShortphone() == null ? "" : contact.getShortphone());
		return convertView;
	}

	private class ViewHolder {
		TextView nick;
		TextView phone;
		TextView shortphone;
	}
}
