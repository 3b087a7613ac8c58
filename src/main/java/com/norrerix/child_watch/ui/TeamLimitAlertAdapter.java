/*
 * Adapts a list of team limit beans to rows showing watch name, team name and limit count,
 * treating position 0 as a column header. Row views are recycled through a ViewHolder that also
 * keeps each text view's original colours. A view first used as the orange header can therefore be
 * returned to normal colours when reused for a data row. Watch names are looked up on the
 * application by wristband id.
 */
package com.norrerix.child_watch.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.bean.Bound;
import com.norrerix.child_watch.bean.TeamMessageLimitBean;

import java.util.List;

public class TeamLimitAlertAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<TeamMessageLimitBean> data;
	private SBApplication application;
	private Context context;

	public TeamLimitAlertAdapter(Context context,
			List<TeamMessageLimitBean> data, SBApplication application) {
		this.data = data;
		inflater = LayoutInflater.from(context);
		this.application = application;
		this.context = context;
	}

	@Override
	public int getCount() {
		// The list passed in already holds the header placeholder at index 0, so the count covers
		// the header row.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.item_team_limit_alert, null);
			viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) convertView
					.findViewById(R.id.teamLimit_icon);
			viewHolder.wristbandName = (TextView) convertView
					.findViewById(R.id.teamLimit_watch_name);
			viewHolder.groupName = (TextView) convertView
					.findViewById(R.id.teamLimit_group_name);
			viewHolder.voiceLimit = (TextView) convertView
					.findViewById(R.id.teamLimit_limit);
			// Captured once, right after inflation, before any header styling can change them.
			viewHolder.wristbandNameColors = viewHolder.wristbandName.getTextColors();
			viewHolder.groupNameColors = viewHolder.groupName.getTextColors();
			viewHolder.voiceLimitColors = viewHolder.voiceLimit.getTextColors();
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if (position == 0) {
			// 表头行
			viewHolder.icon.setVisibility(View.INVISIBLE);
			viewHolder.wristbandName.setText(context
					.getString(R.string.group_teamLimitAlert_subtitle_watch));
			viewHolder.wristbandName.setTextColor(Color.parseColor("#E77817"));
			viewHolder.groupName.setText(context
					.getString(R.string.group_teamLimitAlert_subtitle_group));
			viewHolder.groupName.setTextColor(Color.parseColor("#E77817"));
			viewHolder.voiceLimit.setText(context
					.getString(R.string.group_teamLimitAlert_subtitle_limit));
			viewHolder.voiceLimit.setTextColor(Color.parseColor("#E77817"));
		} else {
			// Icon visibility and colours are reset for every data row because the recycled view
			// may have been the header.
			viewHolder.icon.setVisibility(View.VISIBLE);
			viewHolder.wristbandName.setTextColor(viewHolder.wristbandNameColors);
			viewHolder.groupName.setTextColor(viewHolder.groupNameColors);
			viewHolder.voiceLimit.setTextColor(viewHolder.voiceLimitColors);
			viewHolder.wristbandName.setText(getWatchNameById(data
					.get(position).getWristbandId()));
			viewHolder.groupName.setText(data.get(position).getTeamName());
			viewHolder.voiceLimit.setText(data.get(position).getMaxRouteCnt()+"");
		}
		return convertView;
	}

	class ViewHolder {
		ImageView icon;
		TextView wristbandName;
		TextView groupName;
		TextView voiceLimit;
		ColorStateList wristbandNameColors;
		ColorStateList groupNameColors;
		ColorStateList voiceLimitColors;
	}

	/**
	 * Looks up the Bound stored for the id under the WatchMap_Bound key and returns its wristband
	 * remark. A missing Bound or a null remark both yield an empty string, so the row shows a
	 * blank name rather than failing.
	 */
	private String getWatchNameById(int id) {
		Bound bound = (Bound) application.getOnWatch(id, "WatchMap_Bound");
		if (bound==null) {
			return "";
		} else {
			if (bound.getWristbandRemark()==null) {
				return "";
			}
			return bound.getWristbandRemark();
		}
	}
}
