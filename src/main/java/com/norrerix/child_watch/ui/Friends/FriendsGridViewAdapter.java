/*
 * Adapter for a grid of icon-and-title cells built from two parallel arrays. titles sets the cell
 * count, and drawables needs at least as many entries. Positions 4 and 5 are fixed special cells:
 * 4 shows an open tip while together mode is on, and 5 is hidden when groups are not supported.
 * The setters only store values, and cells change the next time getView runs for them.
 */
package com.norrerix.child_watch.ui.Friends;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrerix.child_watch.R;

public class FriendsGridViewAdapter extends BaseAdapter {
	private Context context;
	private int[] drawables;
	private String[] titles;
	
	/**
	 * -1 matches no position, so no unread tip shows until setUnread names a cell.
	 */
	private int unread = -1;
	private boolean togetherModeOpen = false;
	private boolean isSupportGroup = false;
	private LayoutInflater layoutInflater;

	public FriendsGridViewAdapter(Context context,int[] drawables, String[] titles) {

		super();
		layoutInflater = LayoutInflater.from(context);
		this.drawables = drawables;
		this.titles = titles;
		this.context = context;
	}
	public void setGroupSupport(boolean support){
		Log.v("gridView adapter", "is support group = "+support);
		this.isSupportGroup = support;
	}
	public void setTogetherMode(boolean open){
		this.togetherModeOpen = open;
	}

	/**
	 * For example, setUnread(2) with group support on shows the tip on cell 2 only, and with
	 * support off it shows on no cell.
	 */
	public void setUnread(int position) {
		this.unread = position;
	}
	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Object getItem(int position) {
		return titles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_other, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.gridview_img);
			holder.title = (TextView) convertView.findViewById(R.id.gridview_text);
			holder.unreadTip = (Button) convertView.findViewById(R.id.gridview_unread);
			holder.openTip = (TextView) convertView.findViewById(R.id.gridview_open);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		// openTip is set on every call, visible or not, because convertView may be a recycled cell
		// from another position.
		if(position == 4){
			// 一起走模式是否打开
			if(togetherModeOpen)
				holder.openTip.setVisibility(View.VISIBLE);
			else
				holder.openTip.setVisibility(View.INVISIBLE);
		}else{
			holder.openTip.setVisibility(View.INVISIBLE);
		}
		// 仅在支持群组时显示"未读"的提示
		if(position == unread && isSupportGroup)
			holder.unreadTip.setVisibility(View.VISIBLE);
		else
			holder.unreadTip.setVisibility(View.INVISIBLE);
		
		holder.icon.setImageResource(drawables[position]);
		holder.title.setText(titles[position]);
		
		
		if(position==5){
			// GONE rather than INVISIBLE, so the hidden icon and title take no space inside the
			// cell.
			holder.icon.setVisibility(isSupportGroup?View.VISIBLE:View.GONE);
			holder.title.setVisibility(isSupportGroup?View.VISIBLE:View.GONE);
		}
		
		
		return convertView;
	}

	private class ViewHolder {
		ImageView icon;
		TextView title;
		Button unreadTip;
		TextView openTip;
	}

}
