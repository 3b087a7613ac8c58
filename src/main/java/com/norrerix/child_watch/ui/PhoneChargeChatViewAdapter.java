/*
 * Shows a phone-charge chat as a list of message rows and resubmits failed outgoing messages to
 * the server. getView picks a left or right row layout from each message's isSend flag and maps
 * its status to row decorations: 0 shows a waiting animation, 2 shows a retry button, and other
 * values show neither. Tapping retry sets the status to 0, redraws, and starts SubmitTask. When
 * the background call returns, SubmitTask sets the status to 1 or 2 and redraws again. The adapter
 * and the task share the same PhoneChargeMessage objects from the caller's list.
 */
package com.norrerix.child_watch.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.PhoneChargeMessage;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.DateTimeUtil;
import com.norrerix.child_watch.widgets.popup.PopuItem;
import com.norrerix.child_watch.widgets.popup.PopuJar;

import java.util.List;

public class PhoneChargeChatViewAdapter extends BaseAdapter {

	/**
	 * Row type codes returned by getItemViewType: received messages get 0 and sent messages get 1.
	 */
	public interface IMsgViewType {
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}

	private final String TAG = "asd";

	/**
	 * Backing list supplied by the caller and read directly, so changes to it appear after
	 * notifyDataSetChanged.
	 */
	private List<PhoneChargeMessage> messages;
	private LayoutInflater mInflater;

	private SBApplication application;

	private PopuItem deleteItem;

	private PopuJar mPopu_left;
	private static final int ID_DELETE = 2;

	public PhoneChargeChatViewAdapter(Context context, List<PhoneChargeMessage> messages) {
		this.messages = messages;
		mInflater = LayoutInflater.from(context);
		application = SBApplication.getInstance();
		// Stores the shared preferences handle on the application singleton, replacing whatever it
		// held before.
		application.sp = context.getSharedPreferences(SBApplication.SP_NAME, Context.MODE_PRIVATE);
		// Builds a popup that carries a single delete entry with id ID_DELETE.
		deleteItem = new PopuItem(ID_DELETE, context.getString(R.string.delete), null);
		mPopu_left = new PopuJar(context, 0);
		mPopu_left.addPopuItem(deleteItem);
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	/**
	 * The id is just the position, so ids do not follow a message when the list changes.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		PhoneChargeMessage entity = messages.get(position);
		if (entity.isSend()) {
			return IMsgViewType.IMVT_TO_MSG;
		} else {
			return IMsgViewType.IMVT_COM_MSG;

		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		// The entity is final because the retry listener captures it, so a retry acts on this
		// exact message object.
		final PhoneChargeMessage entity = messages.get(position);
		boolean isComMsg = true;
		if (entity.isSend()) {
			isComMsg = false;
		} else {
			isComMsg = true;
		}
		if (entity.getStatus() == 1) {
		}
		// A fresh row is inflated every time; rows are never recycled
		if (isComMsg) {
			convertView = mInflater.inflate(R.layout.item_charge_chat_left, null);
		} else {
			convertView = mInflater.inflate(R.layout.item_charge_chat_right, null);
		}
		viewHolder = new ViewHolder();
		viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_userhead);
		viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
		viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_sendName_item);
		viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
		viewHolder.sendWating = (ImageView) convertView.findViewById(R.id.iv_sendWating);
		viewHolder.sendFailIcon = (ImageButton) convertView.findViewById(R.id.ib_sendFail);
		viewHolder.isComMsg = isComMsg;
		convertView.setTag(viewHolder);

		viewHolder.tvSendTime.setText(DateTimeUtil.timeFormat(entity.getSmsDt(), application));

		viewHolder.tvContent.setText(entity.getMsg());
		viewHolder.sendFailIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The status is set to 0 first, so the immediate redraw shows the waiting
				// animation while the request runs.
				entity.setStatus(0);
				notifyDataSetChanged();
				new SubmitTask().execute(entity);

			}
		});
		// Both indicators start hidden, and only the one matching the status is made visible.
		viewHolder.sendFailIcon.setVisibility(View.GONE);
		viewHolder.sendWating.setVisibility(View.GONE);
		if (entity.getStatus() == 0) {
			viewHolder.sendWating.setVisibility(View.VISIBLE);
			// The waiting view's background must be an AnimationDrawable for this cast to succeed.
			AnimationDrawable animation = (AnimationDrawable) viewHolder.sendWating
					.getBackground();
			animation.start();
		} else if (entity.getStatus() == 1) {

		} else if (entity.getStatus() == 2) {
			viewHolder.sendFailIcon.setVisibility(View.VISIBLE);
		}

		if (isComMsg) {
			viewHolder.ivIcon.setImageResource(R.drawable.ic_charge_chat);

			// Received rows show the message's phone number, or the operator label when that
			// number is null or empty.
			if (entity.getPhone() != null && !entity.getPhone().equals("")) {
				viewHolder.tvUserName.setText(entity.getPhone());
			} else {
				viewHolder.tvUserName.setText(R.string.operator_phoneCharge_chat);
			}

		} else {
			viewHolder.ivIcon.setImageResource(R.drawable.tavatar);
			viewHolder.tvUserName.setText(R.string.me);
		}

		return convertView;
	}

	static class ViewHolder {
		public ImageView ivIcon;
		public TextView tvSendTime;
		public TextView tvUserName;
		public TextView tvContent;
		public ImageView sendWating;
		public ImageButton sendFailIcon;
		public boolean isComMsg = true;
	}

	/**
	 * Sends one message in the background and records the outcome on that same object.
	 */
	class SubmitTask extends AsyncTask<PhoneChargeMessage, Void, Void> {

		SResponse response;
		PhoneChargeMessage message;

		@Override
		protected Void doInBackground(PhoneChargeMessage... params) {
			message = params[0];
			// Auto-send messages are submitted with a null phone and text; on success the server's
			// result becomes the message text.
			if (message.isAutoSend()) {
				response = SBHttpClient.phoneChargeChatSubmit(application.getWristbandId(), null,
						null);
			} else {
				response = SBHttpClient.phoneChargeChatSubmit(application.getWristbandId(),
						message.getPhone(), message.getMsg());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Nothing is updated if the chat activity is no longer running or no response came
			// back, so the message keeps status 0.
			if (PhoneChargeActivity.isRunning && response != null) {
				if (response.getCode() == SBProtocol.OK) {
					message.setStatus(1);
					if (message.isAutoSend()) {
						message.setMsg(response.getResult().toString());
					}
				} else if (response.getCode() == SBProtocol.FAIL) {
					// Both FAIL and CON_FAIL mark the message as failed, which shows the retry
					// button on the next redraw; any other code leaves the status unchanged.
					message.setStatus(2);
				} else if (response.getCode() == SBProtocol.CON_FAIL) {
					message.setStatus(2);
				}
				notifyDataSetChanged();
				super.onPostExecute(result);
			}
		}

	}
}
