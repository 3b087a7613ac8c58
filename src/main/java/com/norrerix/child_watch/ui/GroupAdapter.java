/*
 * Binds WristbandGroup rows to views, showing each group's name, remark, member count and an
 * optional setting button. Tapping the button opens Group_Add_Activity for a result. It opens in
 * creator mode with the id, name and remark when the group's creator id equals curWatchId, and in
 * member mode with only the id otherwise. Rows are reused through a ViewHolder stored in the view
 * tag.
 */
package com.norrerix.child_watch.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.bean.WristbandGroup;

import java.util.List;

/**
 * 班级界面ListView的Adapter
 * 
 */
public class GroupAdapter extends BaseAdapter{
	
	private List<WristbandGroup> list;
	private LayoutInflater layoutInflater;
	private Context context;
	/**
	 * Stays 0 until setCurWatchId is called, so it must be set before any click for the creator
	 * check to compare against the real watch.
	 */
	private int curWatchId;
	/**
	 * Read on every getView, so hideSetting only affects rows drawn after it is called.
	 */
	private boolean showSetting = true;
	
	/**
	 * 构造函数
	 * @param context
	 * @param list
	 */
	public GroupAdapter(Context context, List<WristbandGroup> list){
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
		this.list = list;
	}
	
	/**
	 * 设置当前登录的手表Id，用以确定手表在班级中的权限
	 * @param id
	 */
	public void setCurWatchId(int id){
		curWatchId = id;
	}
	
	/**
	 * 标记不显示设置按钮
	 */
	public void hideSetting(){
		showSetting = false;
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
		// The row position doubles as the item id.
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			convertView = layoutInflater.inflate(R.layout.item_group_list, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.tv_name_group);
			holder.remark = (TextView) convertView.findViewById(R.id.tv_remark_group);
			holder.count = (TextView) convertView.findViewById(R.id.tv_count_group);
			holder.setting = (ImageButton) convertView.findViewById(R.id.ib_setting_group);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(list.get(position).getTeamName());
		holder.remark.setText(list.get(position).getTeamRemark());
		// The count is joined to the localized unit string, for example 12 becomes "12" followed
		// by that text.
		holder.count.setText(list.get(position).getCount()+context.getString(R.string.people));
		// Set on every bind because a reused row keeps whatever visibility its last item had.
		holder.setting.setVisibility(showSetting ? View.VISIBLE : View.GONE);
		// A new listener is set on each bind so that it captures this row's position, and it reads
		// the group from the list at click time.
		holder.setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				WristbandGroup group = list.get(position);
				// The context is cast to Activity at click time, so the adapter must be built with
				// an Activity; request code 1 leads to GroupActivity's onActivityResult.
				Intent intent = new Intent(context,Group_Add_Activity.class);
				if(group.getCreateId() == curWatchId){
					intent.putExtra("isCreater", true);
					intent.putExtra("isAdd", false);
					intent.putExtra("groupId", group.getTeamId());
					intent.putExtra("groupName", group.getTeamName());
					intent.putExtra("groupRemark", group.getTeamRemark());
				}else{
					intent.putExtra("isCreater", false);
					intent.putExtra("isAdd", false);
					intent.putExtra("groupId", group.getTeamId());
				}
				((Activity)context).startActivityForResult(intent, 1);
			}
		});
		return convertView;
	}
	
	/**
	 * Caches the row's child views so reused rows skip findViewById.
	 */
	private class ViewHolder{
		TextView name;
		TextView remark;
		TextView count;
		ImageButton setting;
	}
}
