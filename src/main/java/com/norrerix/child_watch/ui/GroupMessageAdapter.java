/*
 * Turns the shared list of group join requests into rows showing the time, a description, and
 * accept and reject buttons. Each description names the requesting watch by its remark, looked up
 * in the application's bound-watch data, together with the team name. Button taps go to the
 * listener set through setGroupMessageHandleListerner and pass the request's id. The fragment that
 * owns the list does the network work and removes the rows.
 */
package com.norrerix.child_watch.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.bean.Bound;
import com.norrerix.child_watch.bean.GroupApply;

import java.util.List;

/**
 * 亲友圈入群申请的适配器
 */
public class GroupMessageAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private List<GroupApply> list;
    private SBApplication application;
    private GroupMessageHandleListener listener;

    public GroupMessageAdapter(Context context, List<GroupApply> list) {
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        // The list is kept by reference, so the owner's changes show once notifyDataSetChanged is
        // called.
        this.list = list;
        this.application = SBApplication.getInstance();
    }

    public void setGroupMessageHandleListerner(GroupMessageHandleListener listerner) {
        this.listener = listerner;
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
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_group_apply, null);
            viewHolder = new ViewHolder();
            viewHolder.time = (TextView) convertView.findViewById(R.id.tv_time_groupApply);
            viewHolder.content = (TextView) convertView.findViewById(R.id.tv_content_groupApply);
            viewHolder.accept = (TextView) convertView.findViewById(R.id.tv_accept_gorupApply);
            viewHolder.reject = (TextView) convertView.findViewById(R.id.tv_reject_gorupApply);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.time.setText(list.get(position).getSendTime());
        // getOnWatch is asked with the key "WatchMap_Bound" and its result is cast to Bound, so
        // that entry must exist for the request's wristband id.
        String wristbandName = ((Bound) application.getOnWatch(list.get(position).getWristbandId(), "WatchMap_Bound")).getWristbandRemark();
        // group_applyContent takes two arguments: first the watch remark, then the team name.
        viewHolder.content.setText(String.format(context.getString(R.string.group_applyContent), wristbandName, list.get(position).getTeamName()));
        // Listeners are set on every call, since a recycled row would otherwise still act for the
        // position it showed before. position is final and is read again at click time.
        viewHolder.accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("gropu message adapter", list.get(position).getTeamApplyId() + " | accept");
                // With no listener set, a tap only writes a log line.
                if (listener != null)
                    listener.onAccept(list.get(position).getTeamApplyId(), position);
            }
        });
        viewHolder.reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("gropu message adapter", list.get(position).getTeamApplyId() + " | reject");
                if (listener != null)
                    listener.onReject(list.get(position).getTeamApplyId(), position);
            }
        });
        return convertView;
    }

    private class ViewHolder {
        TextView time;
        TextView content;
        TextView accept;
        TextView reject;
    }

    /**
     * 申请的响应事件
     */
    public interface GroupMessageHandleListener {
        /**
         * messageId is the apply id, by which the caller removes the row after a successful
         * answer. position is the row index.
         */
        void onAccept(int messageId, int position);

        /**
         * Takes the same arguments as onAccept. The fragment answers a reject with result 0, where
         * an accept gets 1.
         */
        void onReject(int messageId, int position);
    }

}
