/*
 * Fades in a group's child rows as the group is expanded. The view's expand listener records the
 * opened group in the adapter. The adapter's final getChildView wraps each subclass row from
 * getRealChildView in a short alpha animation while that group is marked. Drawing the last child
 * clears the mark, so later redraws such as scrolling do not fade again. Only an adapter of the
 * nested type takes part; any other adapter works as a plain list.
 */
package com.norrerix.child_watch.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An expandable list whose child rows fade in as a group opens. Its adapter supplies the child
 * rows through getRealChildView and getRealChildrenCount.
 */
public class AnimatedExpandableListview extends ExpandableListView {
	private static final long CHILD_FADE_DURATION = 200;
	private AnimatedExpandableListAdapter animatedAdapter;

	public AnimatedExpandableListview(Context context) {
		super(context);
		init();
	}

	public AnimatedExpandableListview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AnimatedExpandableListview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// An ExpandableListView holds a single group-expand listener, so a listener set later by a
		// caller replaces this one and the fade stops.
		setOnGroupExpandListener(new OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				if (animatedAdapter != null) {
					animatedAdapter.expandingGroup = groupPosition;
				}
			}
		});
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		// Kept null for other adapter types, so the expand listener has nothing to mark.
		animatedAdapter = adapter instanceof AnimatedExpandableListAdapter
				? (AnimatedExpandableListAdapter) adapter : null;
	}

	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {
		/** The group opened last; its child rows fade in when they are next drawn. */
		private int expandingGroup = -1;

		public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent);

		public abstract int getRealChildrenCount(int groupPosition);

		@Override
		public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			// Group positions start at 0, so the -1 mark matches no group and no row fades.
			if (groupPosition == expandingGroup) {
				AlphaAnimation fade = new AlphaAnimation(0f, 1f);
				fade.setDuration(CHILD_FADE_DURATION);
				view.startAnimation(fade);
				if (isLastChild) {
					expandingGroup = -1;
				}
			}
			return view;
		}

		@Override
		public final int getChildrenCount(int groupPosition) {
			return getRealChildrenCount(groupPosition);
		}
	}
}
