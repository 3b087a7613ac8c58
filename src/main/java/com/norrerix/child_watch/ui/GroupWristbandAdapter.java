/*
 * Binds a list of Wristband beans to rows of the item_group_list layout, reusing inflated rows
 * through a ViewHolder stored as each row's tag. Each row shows the bean's machine number and
 * nickname. A creator marker appears only on the row whose wristband id equals the createId given
 * at construction.
 */
package com.norrerix.child_watch.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.bean.Wristband;

import java.util.List;

public class GroupWristbandAdapter extends BaseAdapter{

	private List<Wristband> list;
	private LayoutInflater layoutInflater;
	private SBApplication application;
	
	private int createId;
	/**
	 * The list is kept, not copied, so getCount and getView always read its current contents;
	 * createId picks the one row that shows the creator marker.
	 */
	public GroupWristbandAdapter(Context context, List<Wristband> list,int createId) {
		layoutInflater = LayoutInflater.from(context);
		this.createId = createId;
		this.list = list;
		application = SBApplication.getInstance();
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
		// The position doubles as the id, so ids follow list order rather than the wristband.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		Wristband bean = list.get(position);
		ViewHolder viewHolder;
		
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_group_list,null);
			viewHolder = new ViewHolder();
			
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_group);
			viewHolder.creator = (TextView)convertView.findViewById(R.id.tv_creator);
			viewHolder.machineNo = (TextView)convertView.findViewById(R.id.tv_remark_group);
			viewHolder.remark = (TextView)convertView.findViewById(R.id.tv_name_group);

			// The count and settings views are hidden, and the icon is set, only on first
			// inflation; these are the same for every row, so recycled rows keep them.
			convertView.findViewById(R.id.tv_count_group).setVisibility(View.GONE);
			convertView.findViewById(R.id.ib_setting_group).setVisibility(View.GONE);

			viewHolder.icon.setImageResource(R.drawable.ic_group_child);			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.remark.setText(bean.getMachineNO());
		viewHolder.machineNo.setText(bean.getNickname());
		Log.e("group wristband adapter", bean.getWristbandId()+" | "+ createId );
		// Both branches are needed because a recycled row keeps the visibility left by its
		// previous item; INVISIBLE keeps the marker's space so rows stay aligned.
		if(bean.getWristbandId().intValue() == createId){
			viewHolder.creator.setVisibility(View.VISIBLE);	
		}
		else{
			viewHolder.creator.setVisibility(View.INVISIBLE);	
		}
		return convertView;
	}
	
	private class ViewHolder{
		TextView remark;

		TextView machineNo;

		TextView creator;

		ImageView icon;
	}

}
