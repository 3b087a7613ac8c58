/*
 * Shows voice chat messages in a ListView, putting each row on the left or right according to its
 * sender, and handles what the user does with a row. Tapping a row plays the cached .amr file or
 * downloads it on a GetVoiceThread and marks it read through the handler. Long-pressing a row
 * records its id and position for the delete popup. Tapping the failure icon retries the upload on
 * a SendThread, which reports the result to the handler. setListView must be called before an
 * uncached voice is tapped, and setDBHelper before a retried send succeeds, because both fields
 * are used without a null check on those paths.
 */
package com.norrerix.child_watch.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Bound;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.bean.VoiceMessage;
import com.norrerix.child_watch.util.DateTimeUtil;
import com.norrerix.child_watch.util.MyDatabaseHelper;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.util.VoiceUtil;
import com.norrerix.child_watch.widgets.popup.PopuItem;
import com.norrerix.child_watch.widgets.popup.PopuJar;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ChatMsgViewAdapterNew extends BaseAdapter {

	private final String TAG = "child_voice_adapter";
	private SBApplication application;
	/**
	 * Set by the most recent long press and read by the popup's delete action, so a delete always
	 * targets the last row that was long-pressed.
	 */
	private int resendVoiceId = 0;
	/**
	 * List position of the long-pressed row, removed from voiceList when delete is chosen.
	 */
	private int voicePosition = 0;
	private Handler handler;
	private static final int ID_DELETE = 2;
	private List<VoiceMessage> voiceList;

	/**
	 * Ids of voices not yet heard; for rows on the right, getView derives the read flag from
	 * membership in this list.
	 */
	private List<Integer> unreadVoiceIds;

	public void setDBHelper(MyDatabaseHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	public void setUnreadVoiceIds(List<Integer> unreadVoiceIds) {
		this.unreadVoiceIds = unreadVoiceIds;
	}

	/**
	 * Does nothing until setUnreadVoiceIds has supplied a list.
	 */
	public void addUnreadVoiceId(int voiceId) {
		if (unreadVoiceIds != null) {
			unreadVoiceIds.add(voiceId);
		}
	}

	private PopuJar mPopu_left;
	private PopuItem deleteItem;// 长按删除声音
	private Context ctx;
	private LayoutInflater mInflater;
	private MyDatabaseHelper dbHelper;

	public ChatMsgViewAdapterNew(Context context, List<VoiceMessage> msgArray, Handler handler) {
		ctx = context;
		voiceList = msgArray;
		mInflater = LayoutInflater.from(ctx);
		application = SBApplication.getInstance();
		// Replaces the application's shared preferences with the private store named SP_NAME each
		// time an adapter is built.
		application.sp = context.getSharedPreferences(SBApplication.SP_NAME, Context.MODE_PRIVATE);
		this.handler = handler;

		// One popup holding a single delete item is built here and shared by every row; getView
		// only swaps its click listener.
		deleteItem = new PopuItem(ID_DELETE, context.getString(R.string.delete), null);

		mPopu_left = new PopuJar(context, 0);
		mPopu_left.addPopuItem(deleteItem);

	}

	public int getCount() {
		return voiceList.size();
	}

	public Object getItem(int position) {
		return voiceList.get(position);
	}

	/**
	 * Uses the position as the id, so ids shift when a row is removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Type 105 always goes right; type 0 goes right only when its guardId is this guardian's or
	 * -1. For example, type 0 with guardId 7 while the guardian id is 3 gives IMVT_COM_MSG, the
	 * left layout. Every other type goes left.
	 */
	public int getItemViewType(int position) {
		VoiceMessage msgEntity = voiceList.get(position);

		if (msgEntity.getType() == 0 || msgEntity.getType() == 105) {
			if (msgEntity.getType() != 0
					|| (msgEntity.getGuardId() == application.getGuardianId() || msgEntity
							.getGuardId() == -1)) {
				return IMsgViewType.IMVT_TO_MSG;

			} else {
				return IMsgViewType.IMVT_COM_MSG;
			}
		} else {
			return IMsgViewType.IMVT_COM_MSG;
		}

	}

	/**
	 * Must match the two IMsgViewType values so that ListView recycles left and right layouts
	 * separately and convertView always has the inflated layout for its type.
	 */
	public int getViewTypeCount() {
		return 2;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		@SuppressWarnings("unchecked")
		final HashMap<Integer, String> remarkMap = (HashMap<Integer, String>) application
				.getOnWatch("WatchMap_OtherRemark");

		final VoiceMessage entity = voiceList.get(position);
		if (entity.getStatus() == 1) {
		}
		ViewHolder viewHolder = null;

		// Uses the same rule as getItemViewType, so isComMsg is true exactly when the row uses the
		// left layout.
		boolean isComMsg = true;

		if (entity.getType() == 105 || entity.getType() == 0) {
			if (entity.getType() == 0
					&& (entity.getGuardId() != application.getGuardianId() && entity.getGuardId() != -1)) {
				isComMsg = true;
			} else {
				isComMsg = false;
			}
		} else {
			isComMsg = true;

		}

		int type = getItemViewType(position);

		if (convertView == null) {
			if (type == IMsgViewType.IMVT_COM_MSG) {
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left,
						null);
			} else {
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
			}

			viewHolder = new ViewHolder();
			viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_userhead);
			viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
			viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_sendName_item);
			viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);

			viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			viewHolder.sendWating = (ImageView) convertView.findViewById(R.id.iv_sendWating);
			viewHolder.sendFailIcon = (ImageButton) convertView.findViewById(R.id.ib_sendFail);
			viewHolder.ivHasRead = (ImageView) convertView.findViewById(R.id.iv_noRead);
			viewHolder.isComMsg = isComMsg;
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.tvSendTime.setText(DateTimeUtil.timeFormat(entity.getTime(), application));

		// Caps the bubble width at 10 while tvTime still shows the real length: a 15-second voice
		// gets getBlankString(10) and the label 15".
		Integer voiceScene = entity.getLength();
		if (entity.getLength() > 10) {
			voiceScene = 10;
		}
		viewHolder.tvContent.setText(StringUtils.getBlankString(voiceScene));

		viewHolder.tvContent.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				// The position captured here is used later by the shared popup listener, so a
				// delete applies to whichever row was pressed last.
				resendVoiceId = entity.getVoiceId();
				voicePosition = position;
				mPopu_left.show(v);

				return true;
			}
		});

		// 重发
		viewHolder.sendFailIcon.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Setting status 0 before notifyDataSetChanged shows the waiting animation while
				// SendThread runs; the thread then sets status 1 or 2.
				entity.setStatus(0);
				notifyDataSetChanged();
				new SendThread(entity).start();

			}
		});

		// Both indicators are hidden first so that a recycled view does not keep the state of its
		// previous row.
		viewHolder.sendFailIcon.setVisibility(View.GONE);
		viewHolder.sendWating.setVisibility(View.GONE);

		if (entity.getStatus() == 0) {
			viewHolder.sendWating.setVisibility(View.VISIBLE);
			((AnimationDrawable) viewHolder.sendWating.getBackground()).start();
		} else {
			if (entity.getStatus() == 1) {
			} else if (entity.getStatus() == 2) {
				viewHolder.sendFailIcon.setVisibility(View.VISIBLE);
			}
		}

		// Rows on the left keep their existing read flag; rows on the right recompute it from
		// unreadVoiceIds each time they are bound.
		if (isComMsg) {
			viewHolder.tvContent
					.setCompoundDrawablesWithIntrinsicBounds(R.anim.voice_playing_left, 0, 0, 0);
		} else {
			if (unreadVoiceIds != null && unreadVoiceIds.contains(entity.getVoiceId())) {
				entity.setRead(false);
			} else {
				entity.setRead(true);
			}
			viewHolder.tvContent
					.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.anim.voice_playing_right, 0);
		}

		viewHolder.tvTime.setText(entity.getLength() + "\"");
		if (entity.isRead()) {
			viewHolder.ivHasRead.setVisibility(View.GONE);
		} else {
			viewHolder.ivHasRead.setVisibility(View.VISIBLE);

		}

		// 长按菜单点击监听器
		PopuJar.OnPopuItemClickListener onPopuItemClickListener = new PopuJar.OnPopuItemClickListener() {

			// The position argument is not used; the row comes from voicePosition and
			// resendVoiceId set by the long press. Without dbHelper nothing is deleted and a toast
			// says that voices stored on the server cannot be deleted.
			@Override
			public void onItemClick(PopuJar popuJar, int position, int itemId) {
				// 长按删除
				if (dbHelper != null) {
					// 数据库方式做删除处理
					dbHelper.deleteVoice(resendVoiceId);
					voiceList.remove(voicePosition);
					notifyDataSetChanged();
				} else {
					Toast.makeText(ctx, "储存在服务器上的语音无法删除", Toast.LENGTH_LONG).show();
				}
			}
		};
		mPopu_left.setOnPopuItemClickListener(onPopuItemClickListener);

		viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Drawable drawable = null;

				// Index 0 is the left drawable and index 2 the right one; if both were set, the
				// right one would win.
				if (((TextView) v).getCompoundDrawables()[0] != null) {
					drawable = ((TextView) v).getCompoundDrawables()[0];
				}
				if (((TextView) v).getCompoundDrawables()[2] != null) {
					drawable = ((TextView) v).getCompoundDrawables()[2];
				}

				// Looks in TBIT_FILE first, then in TBIT_FILE_MY. Only when neither has the file
				// is the voice downloaded into TBIT_FILE, and only on that path is it marked read.
				if (!VoiceUtil.fileExist(SBProtocol.TBIT_FILE + entity.getVoiceId() + ".amr")) {
					if (!VoiceUtil.fileExist(SBProtocol.TBIT_FILE_MY + entity.getVoiceId() + ".amr")) {
						System.out.println("voice not in sdCard");
						System.out.println("voiceId = " + entity.getVoiceId());
						new GetVoiceThread(entity, drawable).start();
						setVoiceIsread(position,
								listView.getFirstVisiblePosition(),
								entity);
					} else {
						System.out.println("voice in sdCard /tbit_watch/my");
						VoiceUtil.playMusic(SBProtocol.TBIT_FILE_MY + entity.getVoiceId() + ".amr",
								drawable, null);
					}
				} else {
					System.out.println("voice in sdCard /tbit_watch");
					VoiceUtil.playMusic(SBProtocol.TBIT_FILE + entity.getVoiceId() + ".amr",
							drawable, null);
				}

			}
		});

		// 设置头像

		String sendName;

		// Types 5 and 3 use the wristband remark and type 2 the monitor label. Other types are
		// named by guardId: this guardian gives "me", 0 gives the wristband remark, -100 the
		// monitor label, and any other value "guardian".
		if (entity.getType() == 5 || entity.getType() == 3) {
			Bound bound = (Bound) application.getOnWatch("WatchMap_Bound");
			sendName = bound.getWristbandRemark();
		} else if (entity.getType() == 2) {
			sendName = ctx.getString(R.string.voice_monitorVoice);
		} else {

			if (entity.getGuardId() == application.getGuardianId()) {
				if (entity.getType() == 5) {
					Bound bound = (Bound) application.getOnWatch("WatchMap_Bound");
					sendName = bound.getWristbandRemark();
				} else {
					sendName = ctx.getString(R.string.me);
				}

			} else {
				if (entity.getGuardId() == 0) {
					Bound bound = (Bound) application.getOnWatch("WatchMap_Bound");
					sendName = bound.getWristbandRemark();
				} else if (entity.getGuardId() == -100) {
					sendName = ctx.getString(R.string.voice_monitorVoice);
				} else {
					sendName = ctx.getString(R.string.guardian);

				}
			}
		}

		viewHolder.tvUserName.setText(sendName);
		// The displayed name picks the avatar: "guardian" uses g<guardId>.jpg, "me" uses this
		// guardian's own icon, and any other name uses the watch icon w<wristbandId>_0.jpg. Each
		// falls back to a bundled drawable when the file does not exist.
		if (sendName.equals(ctx.getResources().getString(R.string.guardian))
				|| sendName.equals(ctx.getString(R.string.me))) {

			if (!sendName.equals(ctx.getResources().getString(R.string.me))) {

				Log.i(TAG, "guardian icon");
				// A remark for this guardId replaces the generic "guardian" label.
				if ((remarkMap != null) && (remarkMap.get(entity.getGuardId()) != null)) {
					if (remarkMap.containsKey(entity.getGuardId())) {
						viewHolder.tvUserName.setText(remarkMap.get(entity.getGuardId()));// 有备注时显示备注
					}
				}

				String filePath = SBProtocol.TBIT_FILE_ICON + "g" + entity.getGuardId() + ".jpg";
				File file = new File(filePath);
				if (file.exists()) {
					viewHolder.ivIcon
							.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
				} else {
					viewHolder.ivIcon.setImageResource(R.drawable.item_guardian01);
				}
			} else {
				showGuardianIcon(viewHolder.ivIcon);
			}

		} else {
			Log.i(TAG, "watch icon");
			String filePath = SBProtocol.TBIT_FILE_ICON + "w" + application.getWristbandId() + "_"
					+ 0 + ".jpg";
			File file = new File(filePath);
			if (file.exists()) {
				viewHolder.ivIcon.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
			} else {
				viewHolder.ivIcon.setImageResource(R.drawable.tavatar);
			}
		}

		return convertView;
	}

	private void showGuardianIcon(ImageView imageView) {
		File file = new File(SBProtocol.TBIT_FILE_ICON + "g" + application.getGuardianId() + ".jpg");
		if (!file.exists()) {
			// 设置默认头像
			imageView.setImageResource(R.drawable.item_guardian01);
		} else {
			imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
		}
	}

	/**
	 * Marks the voice read in the database when one is set, then hides the unread dot on the
	 * visible child. For example, position 12 with first visible position 9 reads child 3. The
	 * first visible position is the one captured at tap time.
	 */
	private void setIsRead(int position, int firstPostion, int voiceId) {
		if (dbHelper != null) {
			dbHelper.setVoiceIsread(voiceId);
		}
		View view = listView.getChildAt(position - firstPostion);
		ViewHolder holderOne = new ViewHolder();
		holderOne.ivHasRead = (ImageView) view.findViewById(R.id.iv_noRead);
		holderOne.ivHasRead.setVisibility(View.GONE);
	}

	/**
	 * Acts only on unread voices. It flips the model flag at once so a second tap does nothing,
	 * and posts the view and database update to the handler's thread.
	 */
	private void setVoiceIsread(final int position, final int firstPostion, final VoiceMessage voice) {
		if (handler != null && voice != null) {
			if (!voice.isRead()) {
				voice.setRead(true);
				handler.post(new Runnable() {

					@Override
					public void run() {
						setIsRead(position, firstPostion, voice.getVoiceId());
					}
				});
			}
		}
	}

	private ListView listView;

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	static class ViewHolder {
		public TextView tvSendTime;
		public TextView tvContent;
		public TextView tvUserName;
		public TextView tvTime;
		public ImageView ivIcon;
		public ImageView sendWating;
		public ImageButton sendFailIcon;
		public ImageView ivHasRead;
		/**
		 * Set only when the view is inflated; rebinding a recycled view does not update it.
		 */
		public boolean isComMsg = true;
	}

	public interface IMsgViewType {
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}

	/**
	 * Downloads a voice into TBIT_FILE. It plays the voice only when the server answers OK and a
	 * drawable was given, so the id-only constructor just downloads.
	 */
	class GetVoiceThread extends Thread {

		private int voiceId;
		private Drawable drawable;

		public GetVoiceThread(VoiceMessage voice, Drawable drawable) {
			this.voiceId = voice.getVoiceId();
			this.drawable = drawable;
		}

		public GetVoiceThread(int voiceId) {
			this.voiceId = voiceId;
			drawable = null;
		}

		@Override
		public void run() {
			SResponse response = SBHttpClient.getVoiceById(voiceId, SBProtocol.TBIT_FILE + voiceId
					+ ".amr");
			if (response != null && response.getCode() == SBProtocol.OK && drawable != null) {
				VoiceUtil.playMusic(SBProtocol.TBIT_FILE + voiceId + ".amr", drawable, handler);
			}
		}
	}

	class SendThread extends Thread {

		private VoiceMessage voice;

		public SendThread(VoiceMessage voice) {
			this.voice = voice;
		}

		@Override
		public void run() {
			// Uploads the local file from TBIT_FILE_MY. If the response is null, no message is
			// sent and the status stays 0.
			SResponse response = SBHttpClient.sendVoice(application.getWristbandId(),
					voice.getLength(), SBProtocol.TBIT_FILE_MY + voice.getVoiceId() + ".amr",
					voice.getType(), ctx);
			if (response != null) {
				Bundle data = new Bundle();
				Message msg = new Message();
				// The handler receives what equal to ID_DELETE together with the response code,
				// plus the server message when the code is FAIL.
				msg.what = ID_DELETE;
				data.putInt("code", response.getCode());
				if (response.getCode() == SBProtocol.OK) {
					voice.setStatus(1);
					// On success the result holds the new id and time separated by a comma, for
					// example "4821,<time>", giving result[0] = "4821". The local id is replaced
					// by the server id, added to the unread list, and the database row is
					// rewritten under the new id.
					String result[] = ((String) response.getResult()).split(",");

					String voiceId = result[0];
					String time = result[1];
					voice.setTime(time);

					int oldVoiceId = voice.getVoiceId();
					voice.setVoiceId(Integer.parseInt(voiceId));
					addUnreadVoiceId(voice.getVoiceId());
					dbHelper.replaceVoice(oldVoiceId, Integer.parseInt(voiceId),
							application.getGuardianId(), application.getWristbandId(), time,
							voice.getLength(), voice.getType());

				} else {
					// Status 2 makes getView show the retry icon.
					voice.setStatus(2);
				}

				if (response.getCode() == SBProtocol.FAIL) {
					data.putString("msg", response.getMsg());
				}
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}

	}
}
