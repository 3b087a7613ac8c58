/*
 * Base list adapter that holds items and selectedIndex; refreshData replaces both and tells the
 * list to redraw.
 */
package com.norrerix.child_watch.popWindow;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a drop-down list and the one selected; subclasses draw the rows.
 */
public abstract class AbstractSpinerAdapter<T> extends BaseAdapter {
	protected List<T> items = new ArrayList<T>();
	protected int selectedIndex = 0;

	/** Told the position of the item the user picked. */
	public interface IOnItemSelectListener {
		void onItemClick(int pos);
	}

	public void refreshData(List<T> items, int selectedIndex) {
		// A null list becomes an empty one, so getCount returns 0. A non-null list is held as is
		// rather than copied, and selectedIndex is not range-checked.
		this.items = items == null ? new ArrayList<T>() : items;
		this.selectedIndex = selectedIndex;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
