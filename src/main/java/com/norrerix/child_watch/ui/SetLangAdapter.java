/*
 * List adapter that shows language entries as radio buttons with a single selection. Checked
 * states live in radioButtonStatus, kept index by index with data; setClicked clears them all,
 * marks one and redraws. getView binds each row from that list and records the tapped position so
 * getItemOnclicked can return its language code.
 */
package com.norrerix.child_watch.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.bean.LngBean;

import java.util.ArrayList;

public class SetLangAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<LngBean> data;
	/**
	 * One entry per item in data, matched by index; true marks the row drawn as checked.
	 */
	private ArrayList<Boolean> radioButtonStatus;

	public SetLangAdapter(Context context, ArrayList<LngBean> data) {
		this.data = data;
		inflater = LayoutInflater.from(context);
		radioButtonStatus = new ArrayList<Boolean>();
		for (int i = 0; i < data.size(); i++) {
			radioButtonStatus.add(false);
		}
	}

	public void setData(ArrayList<LngBean> data) {
		this.data = data;
		// keep one radio state per item when the list grows
		if (data != null) {
			while (radioButtonStatus.size() < data.size()) {
				radioButtonStatus.add(false);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Clears every state then sets one, so at most one row is checked; position must be a valid
	 * index into radioButtonStatus.
	 */
	public void setClicked(int position) {
		this.setAllUnclicked();
		radioButtonStatus.set(position, true);
		notifyDataSetChanged();
	}

	/**
	 * Each match calls setClicked, so with duplicate codes the last match stays checked; no match
	 * leaves the states unchanged, and clickedItem is not touched.
	 */
	public void setClickedByCode(int code) {
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).getLanguageCode() == code) {
				this.setClicked(i);
			}
		}
	}
	
	/**
	 * -1 until a row is tapped; only the radio listener in getView sets it.
	 */
	private int clickedItem=-1;
	public int getItemOnclicked(){
	    if(clickedItem!=-1){
	        return data.get(clickedItem).getLanguageCode();
	    }else{
	     return -1;
	    }
	}

	public void setAllUnclicked() {
		for (int i = 0; i < data.size(); i++) {
			radioButtonStatus.set(i, false);
		}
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final LngBean lng = data.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_lang_list, null);
			holder.langRadio = (RadioButton) convertView
					.findViewById(R.id.langRadioButton);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.langRadio.setText(lng.getLanguageName());
		// Set on every bind because a recycled row still carries the checked state of the item it
		// showed before.
		holder.langRadio.setChecked(radioButtonStatus.get(position));
		// The listener is replaced on each bind so it captures this row's position, not that of
		// the recycled view's earlier item.
		holder.langRadio.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setClicked(position);
				clickedItem = position;
			}
		});
		return convertView;
	}

	class ViewHolder {
		RadioButton langRadio;
	}

}
