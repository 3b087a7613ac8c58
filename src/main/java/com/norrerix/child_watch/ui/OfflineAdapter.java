/*
 * Feeds an animated expandable list with offline records. A top-level record that has a child list
 * is shown as an expandable header; one with a null child list is shown as a single row with its
 * name and size. Child rows come from the group's child list and reuse views through a tag holder.
 * onDataChange swaps in a new list and redraws.
 */
package com.norrerix.child_watch.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.bean.OfflineRecordsBean;
import com.norrerix.child_watch.util.AnimatedExpandableListview;

import java.util.ArrayList;
import java.util.List;

public class OfflineAdapter extends
        AnimatedExpandableListview.AnimatedExpandableListAdapter {
    /**
     * Holds the top-level records; group and child positions index straight into this list and
     * each record's child list.
     */
    private List<OfflineRecordsBean> beans;
    private LayoutInflater inflater;

    public OfflineAdapter(Context context, List<OfflineRecordsBean> beans) {
        inflater = LayoutInflater.from(context);
        this.beans = beans;
    }

    @Override
    public OfflineRecordsBean getChild(int groupPosition, int childPosition) {
        // There is no bounds check; positions are expected to come from the list view within
        // getRealChildrenCount.
        return beans.get(groupPosition).getChild().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are just positions within the group.
        return childPosition;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
        // On the first inflate, a holder with both TextViews is stored as the view's tag and read
        // back when the view is recycled, so findViewById runs once per view.
        final OfflineRecordsBean item = getChild(groupPosition, childPosition);
        ChildHolder holder;
        if (convertView == null) {
            holder = new ChildHolder();
            convertView = inflater.inflate(R.layout.offline_child_item_dark,
                    parent, false);
            holder.name = (TextView) convertView
                    .findViewById(R.id.tv_offline_child_dark_name);
            holder.size = (TextView) convertView
                    .findViewById(R.id.tv_offline_child_dark_size);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        holder.name.setText(item.getRecordName());
        holder.size.setText(item.getRecordSize());
        return convertView;
    }

    public void onDataChange(ArrayList<OfflineRecordsBean> beans) {
        // The caller's list is kept by reference, not copied, so later changes to it show up in
        // the adapter.
        this.beans = beans;
        notifyDataSetChanged();
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        // A null child list counts as zero children, so single-row records expand to nothing.
        ArrayList<OfflineRecordsBean> childBeans = beans.get(groupPosition)
                .getChild();
        return childBeans == null ? 0 : childBeans.size();
    }

    @Override
    public OfflineRecordsBean getGroup(int groupPosition) {
        return beans.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return beans.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        OfflineRecordsBean temp = beans.get(groupPosition);
        OfflineRecordsBean item = getGroup(groupPosition);
        // convertView is ignored and a view is inflated every time, because groups use one of two
        // layouts and a recycled view could be the wrong one.
        GroupHolder holder = new GroupHolder();
        View view;
        // A non-null child list, even an empty one, picks the header layout, which shows only the
        // name; a null list picks the row layout, which also shows the size.
        if (temp.getChild() != null) {
            view = inflater
                    .inflate(R.layout.offline_group_item, parent, false);
            holder.name = (TextView) view
                    .findViewById(R.id.tv_offline_group_name);
        } else {
            view = inflater
                    .inflate(R.layout.offline_child_item, parent, false);
            holder.name = (TextView) view
                    .findViewById(R.id.tv_offline_child_name);
            holder.size = (TextView) view
                    .findViewById(R.id.tv_offline_child_size);
            holder.size.setText(item.getRecordSize());
        }
        holder.name.setText(item.getRecordName());
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private static class GroupHolder {
        TextView name;
        TextView size;
    }

    private static class ChildHolder {
        TextView name;
        TextView size;
    }
}
