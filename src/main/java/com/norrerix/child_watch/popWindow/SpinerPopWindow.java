/*
 * Wraps a ListView in a PopupWindow. The constructor inflates the layout, attaches a TextAdapter
 * and wires up row clicks. refreshData passes new texts and the selected position straight to the
 * adapter. A row click dismisses the window before calling itemListener, so the listener runs with
 * the list already closed, and a null listener just closes the list.
 */
package com.norrerix.child_watch.popWindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norrerix.child_watch.R;

import java.util.List;

/**
 * A drop-down list of texts shown under a field; picking one tells the listener its position
 * and closes the list.
 */
public class SpinerPopWindow extends PopupWindow {
	private Context context;
	private TextAdapter adapter;
	private AbstractSpinerAdapter.IOnItemSelectListener itemListener;

	public SpinerPopWindow(Context context) {
		super(context);
		this.context = context;
		View view = LayoutInflater.from(context).inflate(R.layout.widget_spiner_window, null);
		ListView listView = (ListView) view.findViewById(R.id.lv_items_spinerWindow);
		adapter = new TextAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				dismiss();
				if (itemListener != null) {
					itemListener.onItemClick(position);
				}
			}
		});
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable lets the list take key input. The outside-touch flag together with a
		// background drawable, here fully transparent, lets a touch outside close the window.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0));
	}

	public void setItemListener(AbstractSpinerAdapter.IOnItemSelectListener listener) {
		itemListener = listener;
	}

	public void refreshData(List<String> items, int selectedIndex) {
		adapter.refreshData(items, selectedIndex);
	}

	/** One text per row; the selected one is marked by its colour. */
	private class TextAdapter extends AbstractSpinerAdapter<String> {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = (TextView) convertView;
			if (tv == null) {
				// Rows are recycled through convertView, so the text and the colour are both set
				// on every call; setting the colour only for the selected row would leave a reused
				// row highlighted.
				tv = (TextView) LayoutInflater.from(context).inflate(R.layout.widget_spiner_item, parent, false);
			}
			tv.setText(getItem(position));
			// For example, with selectedIndex 2 only the third row gets the highlight colour and
			// every other row gets the normal one.
			tv.setTextColor(position == selectedIndex ? 0xFFFB8C00 : 0xFF333333);
			return tv;
		}
	}
}
