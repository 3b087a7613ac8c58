/*
 * Binds a list of pending friend applications to rows that show the apply time and a message built
 * from the sender's nickname and note, each row with accept and reject buttons. getView inflates a
 * row only when no recycled one is given, keeps its four TextViews in a ViewHolder stored as the
 * view tag, and re-binds the text and click handlers on every call so recycled rows act on their
 * current item. Clicks go to an optional FriendsMessageHandleListener with the application id and
 * row position; the adapter itself never changes the list.
 */
package com.norrerix.child_watch.ui.Friends;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.bean.FriendsApply;

import java.util.List;

public class FriendsMessageAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * Kept by reference, so getCount and getItem read the caller's list live; a removal made
     * elsewhere shows in the rows once the adapter is told the data changed.
     */
    private List<FriendsApply> list;
    private SBApplication application;

    public FriendsMessageAdapter(Context context, List<FriendsApply> list) {
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.list = list;
        this.application = SBApplication.getInstance();
    }

    /**
     * 用于处理对好友的请求的接口
     *
     * @param groupMessageHandleListener
     */
    public void setFriendsMessageHandleListerner(FriendsMessageHandleListener groupMessageHandleListener) {
        this.listener = groupMessageHandleListener;
    }

    /**
     * Stays null until set; the click handlers check for null, so taps before registration are
     * only logged.
     */
    private FriendsMessageHandleListener listener;

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        // The row position doubles as the id, so an item's id shifts when earlier entries are
        // removed.
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final FriendsApply friend = list.get(position);
        ViewHolder viewHolder;
        // Only a fresh row is inflated and searched with findViewById; a recycled row already
        // carries its ViewHolder in the tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_friends_apply, null);
            viewHolder = new ViewHolder();
            // 找到对应的ID
            viewHolder.time = (TextView) convertView.findViewById(R.id.tv_time_groupApply);
            viewHolder.content = (TextView) convertView.findViewById(R.id.tv_content_groupApply);
            viewHolder.accept = (TextView) convertView.findViewById(R.id.tv_accept_gorupApply);
            viewHolder.reject = (TextView) convertView.findViewById(R.id.tv_reject_gorupApply);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.time.setText(friend.getApplyTime());
        // The string resource is a format pattern whose placeholders take the nickname first and
        // then the send message.
        viewHolder.content.setText(String.format(context.getString(R.string.friends_applyContent),
                friend.getNickname(), friend.getSendMsg()));
        // 设置监听，如果接受或者拒绝则处理对应的事件
        viewHolder.accept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("gropu message adapter", list.get(position).getFriendApplyId() + " | accept");
                // Passes the position captured when the row was bound, which points at the same
                // entry only while the list is unchanged.
                if (listener != null)
                    listener.onAccept(friend.getFriendApplyId(), position);
            }
        });
        viewHolder.reject.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("gropu message adapter", friend.getFriendApplyId() + " | reject");
                if (listener != null)
                    listener.onReject(friend.getFriendApplyId(), position);
            }
        });
        return convertView;
    }

    /**
     * Callback for the two buttons; the adapter only reports the choice and leaves any server
     * request or list update to the implementer.
     */
    public interface FriendsMessageHandleListener {

        /**
         * 接受对方的申请监听
         *
         * @param applyCode 好友申请的ID
         * @param position  list的位置
         */
        public void onAccept(int applyCode, int position);

        /**
         * 拒绝对方的申请监听
         *
         * @param applyCode 好友申请的ID
         * @param position  list的位置
         */
        public void onReject(int applyCode, int position);
    }


    private class ViewHolder {
        TextView time, content, accept, reject;
    }
}
