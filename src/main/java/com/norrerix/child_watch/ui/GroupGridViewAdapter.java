/*
 * Feeds a grid of menu cells from two parallel MenuBean lists: drawables gives each cell's icon
 * resource and titles gives its text, with one cell per entry in titles. The setters only store
 * display flags, which getView reads on the next redraw. The together-mode flag marks cell 4, and
 * the unread position gets a badge only while group support is on. None of the setters refreshes
 * the grid, so the caller must trigger a redraw after changing a flag.
 */
package com.norrerix.child_watch.ui;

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
import com.norrerix.child_watch.bean.MenuBean;

import java.util.List;

/**
 * 其它项的适配器
 */
public class GroupGridViewAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private List<MenuBean> drawables;
    private List<MenuBean> titles;
    /**
     * -1 matches no position, so no badge shows until setUnread is given a real index.
     */
    private int unread = -1;
    private boolean togetherModeOpen = false;
    private Context context;

    public void setGroupSupport(boolean isSupport) {
        Log.v("gridView adapter", "is support group = " + isSupport);
        this.isSupportGroup = isSupport;
    }

    public void setFriendSupport(boolean isFriendSupport) {
        this.isFriendSupport = isFriendSupport;
    }

    private boolean isSupportGroup = false;
    private boolean isFriendSupport = false;
    private boolean isExcuted = false;

    public GroupGridViewAdapter(Context context, List<MenuBean> drawables, List<MenuBean> titles) {
        layoutInflater = LayoutInflater.from(context);
        this.drawables = drawables;
        this.titles = titles;
        this.context = context;
    }

    public void setTogetherMode(boolean isOpen) {
        this.togetherModeOpen = isOpen;
    }

    public void setUnread(int position) {
        this.unread = position;
    }

    @Override
    public int getCount() {
        // titles sets the count, so drawables needs at least as many entries or drawables.get
        // fails in getView.
        return titles.size();
    }

    @Override
    public Object getItem(int position) {
        return titles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_other, null);
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.gridview_img);
            viewHolder.title = (TextView) convertView.findViewById(R.id.gridview_text);
            viewHolder.unreadTip = (Button) convertView.findViewById(R.id.gridview_unread);
            viewHolder.openTip = (TextView) convertView.findViewById(R.id.gridview_open);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Both branches set the visibility every time, because a recycled convertView keeps the
        // state of the cell it showed before.
        if (position == 4) {
            if (this.togetherModeOpen)
                viewHolder.openTip.setVisibility(View.VISIBLE);
            else
                viewHolder.openTip.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.openTip.setVisibility(View.INVISIBLE);
        }
        // Example: unread 2 with group support off leaves every badge hidden.
        if (position == unread && (isSupportGroup)) {
            viewHolder.unreadTip.setVisibility(View.VISIBLE);
        } else {
            viewHolder.unreadTip.setVisibility(View.INVISIBLE);
        }
        // The value of a drawables entry is cast to Integer and used as an image resource id.
        viewHolder.icon.setImageResource((Integer) drawables.get(position).getValue());
        viewHolder.title.setText(titles.get(position).getValue().toString());
        return convertView;
    }

    private class ViewHolder {
        ImageView icon;
        TextView title;
        Button unreadTip;
        TextView openTip;
    }

}
