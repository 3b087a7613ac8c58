/*
 * Binds a list of VoiceMessage entries to chat rows in a ListView. Each row uses a left or right
 * layout depending on whether the message belongs to the logged-in guardian. getView fills in the
 * sender name, the avatar from cached jpg files, a length bar capped at 10, the send status and an
 * unread dot driven by unreadVoiceIds. Tapping a row plays the .amr file from one of two local
 * folders, or starts GetVoiceThread to download and play it. Tapping the failure icon runs
 * SendThread, which uploads the file, updates the id, time and database, and reports to the
 * handler with what=2. A long press opens one shared delete popup, which acts on the row stored in
 * resendVoiceId and voicePosition. setListView must be called before a row whose file is missing
 * is tapped.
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

public class ChatMsgViewAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<VoiceMessage> voiceList; // 消息内容集合
	private Context ctx;
	private SBApplication application;
	private Handler handler;
	private PopuItem deleteItem;
	private PopuJar mPopu_left;
	/**
	 * Ids whose rows show the unread dot. It is only consulted for right-layout rows, and while it
	 * is null every such row is marked read on bind.
	 */
	private List<Integer> unreadVoiceIds;	//未读语音id
	private ListView listView;
	private final String TAG = "child_voice_adapter";
	/**
	 * The long-press listener sets these two fields and the shared popup listener reads them
	 * later, so a delete always targets the row that was long-pressed last.
	 */
	private int resendVoiceId = 0;
	private int voicePosition = 0;

	private static final int ID_DELETE = 2;

	private MyDatabaseHelper dbHelper;

	public ChatMsgViewAdapter(Context context, List<VoiceMessage> voices, Handler handler) {
		ctx = context;
		voiceList = voices;
		mInflater = LayoutInflater.from(context);
		application = SBApplication.getInstance();
		// Constructing the adapter also stores the shared preferences on the application singleton
		// as a side effect.
		application.sp = context.getSharedPreferences(SBApplication.SP_NAME, context.MODE_PRIVATE);
		this.handler = handler;
		deleteItem = new PopuItem(ID_DELETE, context.getString(R.string.delete), null);
		// A single popup holding only the delete item is created once and reused by every row.
		mPopu_left = new PopuJar(context, 0);
		mPopu_left.addPopuItem(deleteItem);
	}

	/***
	 * 设置数据库
	 */
	public void setDBHelper(MyDatabaseHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	/**
	 * 设置未读语音id
	 * @param ids
	 */
	public void setUnreadVoiceIds(List<Integer> ids){
		this.unreadVoiceIds = ids;
	}
	/**
	 * 增加一个未读语音id
	 * @param id
	 */
	public void addUnreadVoiceId(int id){
		// Ids are only collected after setUnreadVoiceIds has supplied a list; before that, calls
		// are ignored.
		if(unreadVoiceIds != null)
			unreadVoiceIds.add(id);
	}

	public int getCount() {
		return voiceList.size();
	}

	public Object getItem(int position) {
		return voiceList.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids shift after a delete removes an earlier item.
		return position;
	}

	public int getItemViewType(int position) {
		VoiceMessage entity = voiceList.get(position);

		// Type IMVT_TO_MSG applies when the guard id is the current guardian or -1. This rule must
		// match isComMsg in getView, because a recycled convertView is only handed back for its
		// own type and its holder belongs to that layout.
		if (entity.getGuardId() == application.getGuardianId() || entity.getGuardId() == -1) {
			return IMsgViewType.IMVT_TO_MSG;
		} else {
			return IMsgViewType.IMVT_COM_MSG;
		}

	}

	public int getViewTypeCount() {
		// One view type for each of the two row layouts.
		return 2;
	}

	static class ViewHolder {
		public ImageView ivIcon;
		public TextView tvSendTime;
		public TextView tvUserName;
		public TextView tvContent;
		public TextView tvTime;
		public ImageView ivHasRead; //未读语音声音。
		public boolean isComMsg = true;
		public ImageButton sendFailIcon;
		public ImageView sendWating;
	}

	public View getView(final int position, View convertView, final ViewGroup parent) {

		// Maps a guardian id to the remark name shown in place of the generic guardian label.
		HashMap<Integer, String> bindMap = (HashMap<Integer, String>) application
		        .getOnWatch("WatchMap_OtherRemark");
		ViewHolder viewHolder = null;
		final VoiceMessage entity = voiceList.get(position);
		final boolean isComMsg;
		if (entity.getGuardId() == application.getGuardianId() || entity.getGuardId() == -1) {
			isComMsg = false;
		} else {
			isComMsg = true;
		}
		if (entity.getStatus() == 1) {
		}
		// Inflation and view lookups happen only for new rows; recycled rows reuse the holder
		// stored in the tag.
		if (convertView == null) {
			if (isComMsg) {
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
			} else {
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
			}

			viewHolder = new ViewHolder();
			viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_userhead);
			viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
			viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_sendName_item);
			viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent); // 长度显示
			viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time); // 时间长度
			viewHolder.sendWating = (ImageView) convertView.findViewById(R.id.iv_sendWating);
			viewHolder.sendFailIcon = (ImageButton) convertView.findViewById(R.id.ib_sendFail);
			viewHolder.ivHasRead = (ImageView)convertView.findViewById(R.id.iv_noRead); //未读语音
			viewHolder.isComMsg = isComMsg;

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// 设置发送时间

		viewHolder.tvSendTime.setText(DateTimeUtil.timeFormat(entity.getTime(), application));
		// 设置语音长度
		Integer length = 0;
		// The bar width is capped at ten blanks: a 25 s voice gets 10 blanks, a 4 s voice gets 4.
		if (entity.getLength() > 10) {
			length = 10;
		} else {
			length = entity.getLength();
		}
		viewHolder.tvContent.setText(StringUtils.getBlankString(length));
		// Listeners are reassigned on every bind so that a recycled row captures this row's entity
		// and position instead of the previous one's.
		viewHolder.tvContent.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				resendVoiceId = entity.getVoiceId();
				voicePosition = position;
				mPopu_left.show(v);
				return true;
			}
		});

		viewHolder.sendFailIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting status 0 first makes the row show the waiting animation right away,
				// before the upload thread finishes.
				entity.setStatus(0);
				notifyDataSetChanged();
				new SendThread(entity).start();

			}
		});
		// Both indicators are hidden and then re-shown by status (0 waiting, 1 nothing, 2 failure
		// button), since a recycled view can carry the previous row's state.
		viewHolder.sendFailIcon.setVisibility(View.GONE);
		viewHolder.sendWating.setVisibility(View.GONE);

		if (entity.getStatus() == 0) {
			viewHolder.sendWating.setVisibility(View.VISIBLE);
			AnimationDrawable frameAnim = (AnimationDrawable) viewHolder.sendWating.getBackground();
			frameAnim.start();
		} else if (entity.getStatus() == 1) {

		} else if (entity.getStatus() == 2) {
			viewHolder.sendFailIcon.setVisibility(View.VISIBLE);
		}
		// 设置箭头图标
		if (isComMsg) {
			viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(R.anim.voice_playing_left, 0, 0, 0);
		}else{
			// For right-layout rows the read flag is recomputed from unreadVoiceIds on every bind;
			// left-layout rows keep whatever flag the entity already has.
			if( (unreadVoiceIds != null) && unreadVoiceIds.contains(entity.getVoiceId())){
				entity.setRead(false);
			}else{
				entity.setRead(true);
			}
			viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.anim.voice_playing_right, 0);
		}
		// Unlike the bar, this shows the full length, for example 25".
		viewHolder.tvTime.setText(entity.getLength() + "\"");
		viewHolder.ivHasRead.setVisibility(entity.isRead() ? View.GONE : View.VISIBLE);
		
		// A new listener replaces the popup's previous one on each bind; it reads the shared
		// fields rather than captured values.
		PopuJar.OnPopuItemClickListener popupListener = new PopuJar.OnPopuItemClickListener() {

			@Override
			public void onItemClick(PopuJar source, int pos, int actionId) {
				// Without a database helper nothing is removed, and a toast says that voices
				// stored on the server cannot be deleted.
				if (dbHelper != null) {
					dbHelper.deleteVoice(resendVoiceId);
					voiceList.remove(voicePosition);
					notifyDataSetChanged();
				}else{
					Toast.makeText(ctx, "储存在服务器上的语音无法删除", Toast.LENGTH_LONG).show();
				}
			}
		};

		mPopu_left.setOnPopuItemClickListener(popupListener);
		viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				Drawable drawable = null;

				// The right-side drawable takes precedence over the left one; whichever is found
				// is passed to VoiceUtil.playMusic.
				if (((TextView) v).getCompoundDrawables()[0] != null) {
					drawable = ((TextView) v).getCompoundDrawables()[0];
				}
				if (((TextView) v).getCompoundDrawables()[2] != null) {
					drawable = ((TextView) v).getCompoundDrawables()[2];
				}
				// The file name is voiceId plus ".amr", looked up first in TBIT_FILE and then in
				// TBIT_FILE_MY.
				if (VoiceUtil.fileExist(SBProtocol.TBIT_FILE + entity.getVoiceId() + ".amr")) {
					System.out.println("voice in sdCard /tbit_watch");
					VoiceUtil.playMusic(SBProtocol.TBIT_FILE + entity.getVoiceId() + ".amr", drawable, null);
				} else if (VoiceUtil.fileExist(SBProtocol.TBIT_FILE_MY + entity.getVoiceId() + ".amr")) {
					System.out.println("voice in sdCard /tbit_watch/my");
					VoiceUtil.playMusic(SBProtocol.TBIT_FILE_MY + entity.getVoiceId() + ".amr", drawable, null);
				} else {

					System.out.println("voice not in sdCard");
					System.out.println("voiceId = " + entity.getVoiceId());
					// Only this download path marks the voice read. The first visible position
					// lets setIsRead find the on-screen child.
					new GetVoiceThread(entity, drawable).start();
					setVoiceIsread(position, listView.getFirstVisiblePosition(), entity);
			}
		}
	});
		String sendName = null;

		// The checks run in order: the current guardian gives "me", 0 gives the watch's remark
		// from the bound data, -100 gives the monitor label, and anything else gives the generic
		// guardian label.
		if (entity.getGuardId() == application.getGuardianId()) {
			sendName = ctx.getString(R.string.me);
		} else if (entity.getGuardId() == 0) {
			sendName = ((Bound) application.getOnWatch("WatchMap_Bound")).getWristbandRemark();
		} else if (entity.getGuardId() == -100) {// 监听
			sendName = ctx.getString(R.string.voice_monitorVoice);
		} else {
			sendName = ctx.getString(R.string.guardian);

		}

		viewHolder.tvUserName.setText(sendName);
		// The avatar is chosen by comparing the resolved name text. Neither guardian nor me loads
		// "w<wristbandId>_0.jpg", guardian loads "g<guardId>.jpg", and me falls through to
		// showGuardianIcon.
		if (!sendName.equals(ctx.getResources().getString(R.string.guardian))
		        && !sendName.equals(ctx.getString(R.string.me))) {
			Log.i(TAG, "watch icon");
			String iconPhotoPath = SBProtocol.TBIT_FILE_ICON + "w" + application.getWristbandId() + "_" + 0 + ".jpg";
			File file = new File(iconPhotoPath);
			if (file.exists()) {
				viewHolder.ivIcon.setImageBitmap(BitmapFactory.decodeFile(iconPhotoPath));
			} else {
				viewHolder.ivIcon.setImageResource(R.drawable.tavatar);
			}

		} else if (!sendName.equals(ctx.getResources().getString(R.string.me))) {
			Log.i(TAG, "guardian icon");
			if (bindMap != null && bindMap.get(entity.getGuardId()) != null
			        && bindMap.containsKey(entity.getGuardId())) {

				// The generic label is replaced by the remark only when bindMap has a non-null
				// entry for this guard id.
				viewHolder.tvUserName.setText(bindMap.get(entity.getGuardId()));

			}

			String iconPhotoPath = SBProtocol.TBIT_FILE_ICON + "g" + entity.getGuardId() + ".jpg";
			File file = new File(iconPhotoPath);
			if (file.exists()) {
				viewHolder.ivIcon.setImageBitmap(BitmapFactory.decodeFile(iconPhotoPath));
			} else {
				viewHolder.ivIcon.setImageResource(R.drawable.item_guardian01);
			}

		} else {
			showGuardianIcon(viewHolder.ivIcon);
		}
		return convertView;
	}

	/**
	 * Shows the logged-in guardian's cached avatar, or the default guardian drawable when no file
	 * exists.
	 */
	private void showGuardianIcon(ImageView iv) {
		File file = new File(SBProtocol.TBIT_FILE_ICON + "g" + application.getGuardianId() + ".jpg");
		if (file.exists()) {
			iv.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
		} else {
			iv.setImageResource(R.drawable.item_guardian01);
		}

	}

	/**
	 * Downloads a voice into TBIT_FILE. It plays the voice only when the response code is OK and a
	 * drawable was given, so the int-only constructor just downloads.
	 */
	class GetVoiceThread extends Thread {
		private int voiceId;
		Drawable drawable;

		public GetVoiceThread(VoiceMessage voice, Drawable drawable){
			voiceId = voice.getVoiceId();
			this.drawable = drawable;
		}

		public GetVoiceThread(int voiceId){
			this.voiceId = voiceId;
			drawable = null;
		}

		public void run() {
			SResponse response = SBHttpClient.getVoiceById(voiceId,
					SBProtocol.TBIT_FILE + voiceId + ".amr");
			if (response != null) {
				if (response.getCode() == SBProtocol.OK && drawable != null){
					VoiceUtil.playMusic(SBProtocol.TBIT_FILE + voiceId + ".amr",drawable, handler);
				}
			}
		}
	}
	;

	/**
	 * Uploads the TBIT_FILE_MY copy of the voice for the current wristband. A message is posted to
	 * the handler only when a response arrives; a null response leaves the status unchanged.
	 */
	class SendThread extends Thread {
		private VoiceMessage voice;

		public SendThread(VoiceMessage voice) {
			this.voice = voice;
		}

		public void run() {
			SResponse response = SBHttpClient.sendVoice(application.getWristbandId(), voice.getLength(),
			        SBProtocol.TBIT_FILE_MY + voice.getVoiceId() + ".amr",
			        1, ctx);
			if (response != null) {
				Bundle data = new Bundle();
				Message message = new Message();
				// what=2 tells the handler this is a send result; the response code always travels
				// under "code".
				message.what = 2;
				data.putInt("code", response.getCode());
				if (response.getCode() == SBProtocol.OK) {
					voice.setStatus(1);
					String result = (String) response.getResult();
					// The result is read as "id,time" separated by a comma, so "845,x" gives the
					// new voice id 845 and the time "x".
					String vids[] = result.split(",");
					String vid = vids[0];
					String time = vids[1];
					voice.setTime(time);
					int oldVoiceId = voice.getVoiceId();
					voice.setVoiceId(Integer.parseInt(vid));
					addUnreadVoiceId(voice.getVoiceId());
					// The database row is re-keyed from the local id to the server id and stored
					// with status 1.
					dbHelper.replaceVoice(oldVoiceId, Integer.parseInt(vid),
					        application.getGuardianId(), application.getWristbandId(), time,
					        voice.getLength(), 1);
				} else {
					voice.setStatus(2);
				}

				// A "msg" entry is added only for FAIL; other non-OK codes carry just the code.
				if (response.getCode() == SBProtocol.FAIL) {
					data.putString("msg", response.getMsg());
				}

				message.setData(data);
				handler.sendMessage(message);
			}
		}
	}

	public interface IMsgViewType {
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}

	/**
	 * Persists the read flag when a database is set and hides the dot on the visible child at
	 * position minus first, for example position 12 with first 9 gives child 3. The holder is a
	 * throwaway used only to reach the view.
	 */
	private void setIsRead(int position, int first, int voiceId){
		if(dbHelper != null){
			dbHelper.setVoiceIsread(voiceId);
		}
		//获取当前显示的view
		View convertView = listView.getChildAt(position - first);
		//设置隐藏
		ViewHolder holder = new ViewHolder();
		holder.ivHasRead = (ImageView)convertView.findViewById(R.id.iv_noRead);
		holder.ivHasRead.setVisibility(View.GONE);
	}

	/**
	 * Acts only when a handler exists and the voice is still unread. The flag is set immediately
	 * so repeated taps post nothing more, and the view update runs on the handler's thread.
	 */
	private void setVoiceIsread(final int position, final int first, final VoiceMessage voice){
		if(handler != null){
			if(voice!=null){
				if(!voice.isRead()){
					voice.setRead(true);

					handler.post(new Runnable() {
						@Override
						public void run() {
							setIsRead(position, first, voice.getVoiceId());
						}
					});


				}
			}
		}


	}

	/**
	 * Required by the play-click path, which reads the first visible position from this list.
	 */
	public void setListView(ListView lv){
		listView = lv;
	}
}
