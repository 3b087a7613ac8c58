/*
 * Renders each watch in the list with its remark, machine number, SIM number or a placeholder, an
 * avatar read from a file and an unread-count badge. Tapping a row's change area broadcasts
 * "tbit_changeWatch" with that watch's remark and id, for a receiver outside the adapter to act
 * on. Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.norrerix.child_watch.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.WatchListInfo;

import java.io.File;
import java.util.List;

public class WatchAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater layoutInflater;
	private List<WatchListInfo> list;

	public WatchAdapter(Context context, List<WatchListInfo> list) {
		this.layoutInflater = LayoutInflater.from(context);
		this.context = context;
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_watch_left, null);
			viewHolder = new ViewHolder();
			viewHolder.watchIcon = (ImageView) convertView.findViewById(R.id.iv_watchImg_watch);
			viewHolder.watchName = (TextView) convertView.findViewById(R.id.tv_watchName_watch);
			viewHolder.machineNo = (TextView) convertView.findViewById(R.id.tv_machineNo_watch);
			viewHolder.simNo = (TextView) convertView.findViewById(R.id.tv_simNo_watch);
			viewHolder.doChange = (LinearLayout) convertView.findViewById(R.id.ll_doChange_watch);
			viewHolder.unreadSum = (Button) convertView.findViewById(R.id.btn_unreadSum_watch);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.watchName.setText(list.get(position).getWristbandRemark());
		viewHolder.machineNo.setText(list.get(position).getMachineNO());
		String simStr = list.get(position).getSimNO();
		// A null or empty SIM number shows the sms_noSimNo string instead.
		viewHolder.simNo.setText((simStr == null || simStr.equals("")) ? context.getString(R.string.sms_noSimNo) : simStr);
		// The listener is set again on every bind, so a recycled row always sends the watch at its
		// current position.
		viewHolder.doChange.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("child_watch", "click watch icon");
				Intent intent = new Intent();
				intent.setAction("tbit_changeWatch");
				intent.putExtra("tbit_intent_watchRemark", list.get(position).getWristbandRemark());
				intent.putExtra("tbit_intent_watchId", list.get(position).getWristbandId().intValue());
				context.sendBroadcast(intent);
			}
		});
		
		// The avatar path is TBIT_FILE_ICON + "w" + id + "_0.jpg", so id 42 gives "…w42_0.jpg".
		// The file is decoded on each bind, and the tavatar drawable is used when the file does
		// not exist.
		String iconPath = SBProtocol.TBIT_FILE_ICON + "w"
				+ list.get(position).getWristbandId() + "_" + 0
				+ ".jpg";
		File file = new File(iconPath);
		if(file.exists()) {
			viewHolder.watchIcon.setImageBitmap(BitmapFactory.decodeFile(iconPath));
		} else {
			viewHolder.watchIcon.setImageResource(R.drawable.tavatar);
		}
		
		// Badge rules: 0 hides it with INVISIBLE, which keeps its space in the layout. Counts
		// above 99 show "99+" (150 gives "99+"), and any other value is shown as is.
		if(list.get(position).getUnreadSum() == 0) {
			viewHolder.unreadSum.setVisibility(View.INVISIBLE);
		} else if(list.get(position).getUnreadSum() > 99) {
			viewHolder.unreadSum.setVisibility(View.VISIBLE);
			viewHolder.unreadSum.setText("99+");			
		} else {
			viewHolder.unreadSum.setVisibility(View.VISIBLE);
			viewHolder.unreadSum.setText(String.valueOf(list.get(position).getUnreadSum()));
		}
		return convertView;
	}
	
	private class ViewHolder {
		ImageView watchIcon;
		TextView watchName;
		TextView machineNo;
		TextView simNo;
		LinearLayout doChange;
		Button unreadSum;
	}
}
