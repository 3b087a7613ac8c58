/*
 * List adapter for Baidu offline map download entries. Each row shows the city name, the size
 * formatted by TbitUtil, and a status text built from the element's status, ratio and update flag.
 * The whole list is swapped through onDataChange, and rows reuse inflated views through a
 * ViewHolder stored in the view tag.
 */
package com.norrerix.child_watch.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.util.TbitUtil;

import java.util.ArrayList;

public class DownloadAdapter extends BaseAdapter {
    ArrayList<MKOLUpdateElement> updateElements;
    LayoutInflater inflater;

    public DownloadAdapter(Context context
            , ArrayList<MKOLUpdateElement> updateElements) {
        this.updateElements = updateElements;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the reference rather than copying, then redraws; a null list is allowed and shows
     * as empty.
     */
    public void onDataChange(ArrayList<MKOLUpdateElement> updateElements) {
        this.updateElements = updateElements;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return updateElements == null ? 0 : updateElements.size();
    }

    @Override
    public MKOLUpdateElement getItem(int position) {
        return updateElements.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MKOLUpdateElement e = updateElements.get(position);
        ViewHolder holder = null;
        // New rows are inflated once and their TextViews cached in the tag; recycled rows only
        // have their text reset.
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.download_item, null);
            holder.name_tv = (TextView) convertView.findViewById(R.id.tv_download_name);
            holder.size_tv = (TextView) convertView.findViewById(R.id.tv_download_size);
            holder.dl_status_tv = (TextView) convertView.findViewById(R.id.tv_offline_download_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.name_tv.setText(e.cityName);
        holder.size_tv.setText(TbitUtil.formatDataSize(e.size));

        holder.dl_status_tv.setText(formateStatus(e));

        return convertView;
    }

    // Maps the offline map download status code to display text
    private String formateStatus(MKOLUpdateElement e) {

        Log.d("asd","offline status: " + e.status);

        int status = e.status;
        int ratio = e.ratio;
        // The conditions are checked in order. Status 1 shows the ratio as a percentage, for
        // example 42 becomes "42%", or the completed text at 100. Status 3 shows the completed
        // text at 100 and another text otherwise. Codes 2 and 4 to 10 map to fixed texts. Any
        // other status falls back to the update flag.
        return status == 1 ? ratio == 100 ? "已完成" : ratio + "%"
                : status == 2 ? "等待"
                : status == 3 ? ratio == 100 ? "已完成" : "暂停"
                : status == 4 ? "已完成"
                : e.status == 9 ? "格式错误"
                : e.status == 10 ? "已完成"
                : e.status == 7 ? "已完成-IOERROR"
                : e.status == 5 ? "校验错误"
                : e.status == 6 ? "网络错误"
                : e.status == 8 ? "网络错误"
                : e.update ? "可更新" : "UNKNOWN";
    }

    class ViewHolder {
        TextView name_tv;
        TextView size_tv;
        TextView dl_status_tv;
    }
}
