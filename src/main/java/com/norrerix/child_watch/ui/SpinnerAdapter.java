package com.norrerix.child_watch.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.bean.VoiceSpinner;

import java.util.List;

public class SpinnerAdapter extends ArrayAdapter<VoiceSpinner>
{

	private Context mContext;
	private List<VoiceSpinner> mStringArray;

	public SpinnerAdapter(Context context, List<VoiceSpinner> stringArray)
	{
		super(context, R.layout.item_spinner, stringArray);
		mContext = context;
		mStringArray = stringArray;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		Log.d("asd", ">>> getDropDownView");
		if (convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_spinner_child, parent, false);
		}

		TextView tv = (TextView) convertView.findViewById(R.id.text1);
		ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
		TextView tvUnread = (TextView) convertView.findViewById(R.id.tv_unread);
		tv.setText(mStringArray.get(position).getName());
		iv.setImageResource(mStringArray.get(position).getIconResId());
		int unread = mStringArray.get(position).getUnread();
		Log.d("asd", "item unread: " + unread);
		if (unread > 0)
		{
			tvUnread.setVisibility(View.VISIBLE);
			tvUnread.setText(String.valueOf(unread));
		} else
		{
			tvUnread.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Log.d("asd", ">>> getView currentPos: " + position);
		if (convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_spinner, parent, false);
		}

		TextView tv = (TextView) convertView.findViewById(R.id.text1);
		TextView tvUnreadSum = (TextView) convertView.findViewById(R.id.tv_unread_sum);
		tv.setText(mStringArray.get(position).getName());
		int unread = 0;
		for (int i = 0; i < mStringArray.size(); i++)
		{
			if (i != position)
			{
				unread += mStringArray.get(i).getUnread();
			}
		}
		if (unread > 0)
		{
			tvUnreadSum.setVisibility(View.VISIBLE);
			tvUnreadSum.setText(String.valueOf(unread));
		} else
		{
			tvUnreadSum.setVisibility(View.GONE);
		}

		return convertView;
	}
}
