/*
 * Builds a wrap-content popup window that holds a row or a column of text actions, one per
 * addPopuItem call, and shows it centred above an anchor view. Each action keeps the position it
 * was added at. A tap reports that position and the action id to the listener, if one is set, and
 * then always closes the popup. The listener is read at tap time, so it may be set before or after
 * the items are added.
 */
package com.norrerix.child_watch.widgets.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norrerix.child_watch.R;

/**
 * A small popup of actions shown above a view (e.g. "delete" on a long-pressed message).
 * Orientation 0 lays the actions side by side, any other value one under the other.
 */
public class PopuJar extends PopupWindow {
	private Context context;
	private LinearLayout llItems;
	private OnPopuItemClickListener listener;
	/**
	 * The next position to hand out: items are numbered 0, 1, 2 in the order added and are never
	 * renumbered.
	 */
	private int itemCount = 0;

	public interface OnPopuItemClickListener {
		void onItemClick(PopuJar source, int pos, int actionId);
	}

	public PopuJar(Context context, int orientation) {
		super(context);
		this.context = context;
		View root = LayoutInflater.from(context).inflate(R.layout.widget_popu_jar, null);
		llItems = (LinearLayout) root.findViewById(R.id.ll_items_popuJar);
		llItems.setOrientation(orientation == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		setContentView(root);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// Together with focusable and outside-touchable, a background drawable (here a fully
		// transparent colour) lets a tap outside close the popup.
		setBackgroundDrawable(new ColorDrawable(0));
	}

	public void addPopuItem(final PopuItem item) {
		final int pos = itemCount++;
		// Inflated against llItems so the item's layout params apply, but not attached until
		// addView below.
		TextView tv = (TextView) LayoutInflater.from(context).inflate(R.layout.widget_popu_item, llItems,
				false);
		tv.setText(item.getTitle());
		if (item.getIcon() != null) {
			// The icon sits above the title at its own intrinsic size.
			tv.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
		}
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(PopuJar.this, pos, item.getActionId());
				}
				dismiss();
			}
		});
		llItems.addView(tv);
	}

	public void setOnPopuItemClickListener(OnPopuItemClickListener listener) {
		this.listener = listener;
	}

	/** Shows the actions centred above the view. */
	public void show(View anchor) {
		View content = getContentView();
		// Measured without limits because the popup is not laid out yet and its size is needed to
		// place it.
		content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// Example: an anchor at x 100 that is 200 wide, with a popup 120 wide, gives x = 100 + 40
		// = 140. y is the anchor's top minus the popup's height, so the popup's bottom touches the
		// anchor.
		int x = location[0] + (anchor.getWidth() - content.getMeasuredWidth()) / 2;
		int y = location[1] - content.getMeasuredHeight();
		showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}
}
