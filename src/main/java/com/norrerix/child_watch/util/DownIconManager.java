/*
 * Downloads guardian and watch avatar images into an icon folder on external storage, one id at a
 * time. start() asks the server on a worker thread for ids changed since the stored update time.
 * It merges them with ids left pending from an earlier round and posts DOWNLOAD to the handler.
 * Each download() call takes one guardian id, or else one watch id, and starts a thread whose
 * finally calls download() again, so the queue drains as a chain. When both queues are empty or
 * the round is cancelled, download() broadcasts "tbit_updateIcon" and cancle() stores the ids that
 * are still pending. downMyIcon and downCurWatchIcon report a "code" to a caller's Handler
 * instead.
 */
package com.norrerix.child_watch.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.IconList;
import com.norrerix.child_watch.bean.SResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.httpclient.Cookie;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class DownIconManager {
	private final String TAG = "kareme_downloadIcon";
	/**
	 * getUpdateId sends DOWNLOAD once to start the chain; handleMessage treats DOWNLOAD_FINISH the
	 * same way.
	 */
	private final int DOWNLOAD = 1;
	private final int DOWNLOAD_FINISH = 2;
	/**
	 * Appended to the external storage root; getIconFile builds the same path as a literal.
	 */
	private final String DOWNLOAD_PATH = "/tbit_watch/icon";
	private final String DOWNLOAD_WATCH = SBHttpClient.getAddress() + "wristband/getAvatar.do";
	private final String DOWNLOAD_GUARDIAN = SBHttpClient.getAddress() + "guardian/getAvatar.do";

	/**
	 * Comma-joined ids that failed or were left queued; cancle() writes them to preferences. They
	 * stay null until the first add.
	 */
	private StringBuffer sb_guardianId;
	private StringBuffer sb_watchId;
	/**
	 * Queues for the current round; download() always takes from index 0.
	 */
	private List<String> guardianIds;
	private List<String> watchIds;
	private Context mContext;
	private SBApplication application;
	/**
	 * Set only by cancle() and never reset, so an instance runs a single round; once true,
	 * download() stops taking ids and copy loops stop after the current buffer.
	 */
	private boolean cancelUpdate = false;

	/**
	 * Shared by all worker threads; each one assigns it before using it.
	 */
	private String mSavePath;

	public DownIconManager() {
	}

	/**
	 * Merges the ids the server reports with ids left over from an earlier interrupted or failed
	 * round, stored comma-joined per guardian. Example: stored "3,7" and server watch ids [7,9]
	 * give [7,9,3], and files whose names start with "w7_" are deleted.
	 */
	private void setIds(String[] gIds, String[] wIds) {
		// Copied into ArrayLists because Arrays.asList is fixed-size and download() removes from
		// these lists.
		this.guardianIds = new ArrayList<String>(Arrays.asList(gIds));
		this.watchIds = new ArrayList<String>(Arrays.asList(wIds));
		
		// The key is prefixed with the current guardian id, so each guardian keeps separate
		// pending lists.
		String oldGuardian = application.sp.getString(application.getGuardianId()+"id_download_guardian", "");
		if (!oldGuardian.equals("")) {
			String[] oldGuardianId = oldGuardian.split(",");
			for (String id : oldGuardianId) {
				if (!guardianIds.contains(id) && !id.equals(""))
					guardianIds.add(id);
			}
		}
		String oldWatch = application.sp.getString(application.getGuardianId()+"id_download_watch", "");
		if (!oldWatch.equals("")) {
			String[] oldWatchId = oldWatch.split(",");
			for (String id : oldWatchId) {
				// An id that is both pending and reported again is already queued, so only its old
				// "w" files are removed here; guardian ids get no such deletion.
				if (!watchIds.contains(id)) {
					if (!id.equals(""))
						watchIds.add(id);
				} else {
					// 删除原来的头像文件
					List<File> deleteFile = this.getIconFile("w"+id);
					if (deleteFile != null) {
						for(File f : deleteFile){
							if(f.exists()) {
								f.delete();
							}
						}
					}
				}
			}
		}
	}

	public void start() {
		getUpdateId();
	}

	private void getUpdateId() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The update time defaults to "0" when none has been stored.
				SResponse response = SBHttpClient
						.getIconUpdate(application.sp.getString(application.getGuardianId()+"icon_lastUpdateTime", "0"));
				// On a null response or a non-OK code nothing is queued, no broadcast is sent and
				// the update time is not advanced.
				if (response != null) {
					if (response.getCode() == SBProtocol.OK) {
						IconList iconList = (IconList) response.getResult();
						setIds(iconList.getGuardianIds(), iconList.getWristbandIds());
						// The new time is saved before the downloads run; ids that fail are kept
						// by cancle(), so the next round still retries them.
						application.sp.edit().putString(application.getGuardianId()+"icon_lastUpdateTime", iconList.getLastUpdateTime()).commit();
						// The message is handled on the Looper of the thread that built this
						// instance, so the first download() runs there and later ones run on
						// worker threads.
						mHandler.sendEmptyMessage(DOWNLOAD);
					}
				}
			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				download();
				break;
			case DOWNLOAD_FINISH:
				download();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Sets the application and its preferences, which every other method reads; the no-arg
	 * constructor leaves application null.
	 */
	public DownIconManager(Context context) {
		this.mContext = context;
		this.application = SBApplication.getInstance();
		application.sp = mContext.getSharedPreferences(SBApplication.SP_NAME,
				Context.MODE_PRIVATE);
	}

	/**
	 * The first id starts the buffer without a comma, so adding "3" and then "7" gives "3,7",
	 * which setIds splits back.
	 */
	private void addGuardianId(String id) {
		if (sb_guardianId == null) {
			sb_guardianId = new StringBuffer();
			sb_guardianId.append(id);
		} else {
			sb_guardianId.append(",");
			sb_guardianId.append(id);
		}
	}

	private void addWatchId(String id) {
		if (sb_watchId == null) {
			sb_watchId = new StringBuffer();
			sb_watchId.append(id);
		} else {
			sb_watchId.append(",");
			sb_watchId.append(id);
		}
	}

	/**
	 * Each call advances exactly one step, with guardians first and then watches; the next step
	 * starts from the worker's finally, so only one queued download runs at a time.
	 */
	public void download() {
		if (guardianIds.size() > 0 && !cancelUpdate) {
			String guardianId = guardianIds.get(0);
			guardianIds.remove(0);
			downloadGuardianIcon(guardianId);
		} else if (watchIds.size() > 0 && !cancelUpdate) {
			String watchId = watchIds.get(0);
			watchIds.remove(0);
			downloadWatchIcon(watchId);
		} else {
			// Sent when the queues are empty and also after a cancel, so listeners reload avatars
			// either way.
			Intent intent = new Intent();
			intent.setAction("tbit_updateIcon");
			application.sendBroadcast(intent);
			
			cancle();
		}
	}

	/**
	 * Appends any still-queued ids after the ids that already failed. For example, failed watch 5
	 * and queued 9 are stored as "5,9".
	 */
	public void cancle() {
		cancelUpdate = true;
		if (guardianIds != null) {
			for (String gId : guardianIds) {
				addGuardianId(gId);
			}
		}
		if (watchIds != null) {
			for (String wId : watchIds) {
				addWatchId(wId);
			}
		}
		// A missing buffer is stored as "", which setIds reads as nothing pending and which clears
		// the previous value.
		if (sb_guardianId == null) {
			sb_guardianId = new StringBuffer();
		}
		application.sp.edit().putString(application.guardianId+"id_download_guardian", sb_guardianId.toString())
				.commit();

		if (sb_watchId == null) {
			sb_watchId = new StringBuffer();
		}
		application.sp.edit().putString(application.guardianId+"id_download_watch", sb_watchId.toString())
				.commit();
	}

	/**
	 * Any exception re-adds the id to the failed buffer; finally always moves on to the next id.
	 */
	private void downloadGuardianIcon(final String id) {
		new Thread(new Runnable() {
			public void run() {
				try {
					
					Log.i(TAG, "下载监护人头像 --> " + id);
					
					String sdpath = Environment.getExternalStorageDirectory()
							+ "";
					mSavePath = sdpath + DOWNLOAD_PATH;
					URL url = new URL(DOWNLOAD_GUARDIAN + "?guardianId=" + id);
					// 创建连接
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					// Reuses the first cookie of the shared HTTP client's session; an empty cookie
					// array throws, and the catch below marks the id failed.
					conn.setRequestProperty("Cookie", SBHttpClient.getClient()
							.getState().getCookies()[0].toString());

					// Asking for the content type opens the connection. A null type throws and
					// marks the id failed. A non-png reply writes nothing and is not retried.
					if (conn.getContentType().equals("image/png")) {
						conn.connect();
						InputStream is = conn.getInputStream();
						File file = new File(mSavePath);
						// 判断文件目录是否存在
						if (!file.exists()) {
							file.mkdirs();
						}

						// Saved as "g<id>.jpg", replacing any earlier image.
						File guardianIconFile = new File(mSavePath, "g"
								+ id + ".jpg");
						FileOutputStream fos = new FileOutputStream(
								guardianIconFile);

						byte[] buf = new byte[1024];
						int numread;
						while (true) {
							numread = is.read(buf);
							// read returns -1 at end of stream, so any value of 0 or less ends the
							// copy.
							if (numread <= 0) {
								Log.i(TAG, id + " --> 下载完成");
								break;
							}
							fos.write(buf, 0, numread);
							// A cancel leaves a partially written file.
							if (cancelUpdate)
								break;
						}
						fos.close();
						is.close();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					addGuardianId(id);
				} catch (IOException e) {
					e.printStackTrace();
					addGuardianId(id);
				} catch (Exception e) {
					e.printStackTrace();
					addGuardianId(id);
				} finally {
					download();
				}
			}
		}).start();
	}

	/**
	 * 下载当前监护人头像
	 * 
	 * @param handler 接收结果的 Handler
	 * @param msgCode 结果消息的 what
	 */
	public void downMyIcon(final Handler handler, final int msgCode) {
		// Requests the logged-in guardian's avatar without an id parameter and saves it as
		// "g<current guardian id>.jpg". code becomes OK only when the stream is read to its end; a
		// cancel, a non-png reply or an error leaves FAIL. The handler always receives msgCode
		// with "code" from the finally block.
		new Thread(new Runnable() {
			public void run() {
				Message message = new Message();
				Bundle bundle = new Bundle();
				message.what = msgCode;
				int code = SBProtocol.FAIL;
				try {
					
					Log.i(TAG, "下载当前监护人头像 --> ");
					
					String sdpath = Environment.getExternalStorageDirectory()
							+ "";
					mSavePath = sdpath + DOWNLOAD_PATH;
					URL url = new URL(DOWNLOAD_GUARDIAN);
					// 创建连接
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setRequestProperty("Cookie", SBHttpClient.getClient()
							.getState().getCookies()[0].toString());

					if (conn.getContentType() != null
							&& conn.getContentType().equals("image/png")) {
						conn.connect();
						InputStream is = conn.getInputStream();
						File file = new File(mSavePath);
						// 判断文件目录是否存在
						if (!file.exists()) {
							file.mkdirs();
						}

						File guardianIconFile = new File(mSavePath, "g"
								+ application.getGuardianId() + ".jpg");
						FileOutputStream fos = new FileOutputStream(guardianIconFile);

						byte[] buf = new byte[1024];
						int numread;
						while (true) {
							numread = is.read(buf);
							if (numread <= 0) {
								Log.i(TAG, " --> 当前监护人头像下载完成");
								code = SBProtocol.OK;
								break;
							}
							fos.write(buf, 0, numread);
							if (cancelUpdate)
								break;
						}
						fos.close();
						is.close();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					bundle.putInt("code", code);
					message.setData(bundle);
					handler.sendMessage(message);
					Log.i(TAG, "获取头像结束");
				}
			}
		}).start();
	}

	/**
	 * 下载当前手表头像
	 * 
	 * @param handler 接收结果的 Handler
	 * @param msgCode 结果消息的 what
	 */
	public void downCurWatchIcon(final Handler handler, final int msgCode) {
		// Fetches up to three images, types 0 to 2, for the current watch. The result goes to the
		// handler through verifyWatchIcon, along with any JSON error body.
		new Thread(new Runnable() {
			public void run() {

				String json = "";
				try {
					
					Log.i(TAG, "下载当前手表头像 --> "+ application.getWristbandId());
					
					String sdpath = Environment.getExternalStorageDirectory()
							+ "";
					mSavePath = sdpath + DOWNLOAD_PATH;
					
					byte[] buf = new byte[1024];
					int numread;
					// Each type is saved as a separate temporary file, "%<id>_<type>.jpg".
					for(int type=0;type<3;type++){
						System.out.println("get cur watch icon");
						URL url = new URL(DOWNLOAD_WATCH + "?wristbandId="+application.getWristbandId()+"&type="+type);
						// 创建连接
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						Cookie cookie = SBHttpClient.getClient().getState().getCookies()[0];
						System.out.println("cookie2 : " + cookie);
						conn.setRequestProperty("Cookie",cookie.toString());
						System.out.println("contentType = " + conn.getContentType());
						if (conn.getContentType().equals("image/png")) {
							System.out.println(1);
							conn.connect();
							InputStream is = conn.getInputStream();
							File file = new File(mSavePath);
							// 判断文件目录是否存在
							if (!file.exists()) {
								file.mkdirs();
							}

							File apkFile = new File(mSavePath, "%" + application.getWristbandId() +"_"+type+ ".jpg");
							FileOutputStream fos = new FileOutputStream(apkFile);

							while (true) {
								numread = is.read(buf);
								if (numread <= 0) {
									Log.i(TAG, application.getWristbandId() + " --> 下载完成");
									break;
								}
								fos.write(buf, 0, numread);
								if (cancelUpdate)
									break;
							}
							fos.close();
							is.close();
						} else {
							Log.i("child_watch", "not png");
							// Only this exact content type is read as JSON. json is set before
							// parsing, so verifyWatchIcon still gets the body if getInt or
							// getString throws.
							if(conn.getContentType().equals("text/plain;charset=UTF-8")){
								InputStream result = conn.getInputStream();
								byte[] b = readStream(result);
								json =  new String(b);
								System.out.println("json : " + json);
								JSONObject jsonObject = new JSONObject(json);
								int ret = jsonObject.getInt("ret");
								String msg = jsonObject.getString("msg");
							}
							// Stops at the first non-png type, so fewer than three files exist and
							// verifyWatchIcon reports FAIL.
							break;
						}
					}
				} catch(UnknownHostException e){
					e.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					verifyWatchIcon(application.getWristbandId()+"", handler, msgCode, json);
				}
			}
		}).start();
	}
	
	/**
	 * Reads until -1 into memory and closes the given stream.
	 */
	public static byte[] readStream(InputStream inputStream) throws Exception{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		
		while((len=inputStream.read(buffer)) != -1){
			bout.write(buffer, 0, len);
		}
		bout.close();
		inputStream.close();
		
		return bout.toByteArray();
	}

	/**
	 * Uses the same three-file scheme without a result handler. After an exception, the id is
	 * re-added only when no "%" file was written. verifyWatchIcon then settles partial sets, and
	 * download() continues the chain.
	 */
	private void downloadWatchIcon(final String id) {
		new Thread(new Runnable() {
			public void run() {
				try {
					
					Log.i(TAG, "下载手表头像 --> " + id);

					String sdpath = Environment.getExternalStorageDirectory()
							+ "";
					mSavePath = sdpath + DOWNLOAD_PATH;

					byte[] buf = new byte[1024];
					int numread;
					for(int type=0;type<3;type++){
						URL url = new URL(DOWNLOAD_WATCH + "?wristbandId="+id+"&type="+type);
						// 创建连接
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setRequestProperty("Cookie", SBHttpClient.getClient()
								.getState().getCookies()[0].toString());
	
						if (conn.getContentType().equals("image/png")) {
							conn.connect();
							InputStream is = conn.getInputStream();
							File file = new File(mSavePath);
							// 判断文件目录是否存在
							if (!file.exists()) {
								file.mkdirs();
							}
	
							File apkFile = new File(mSavePath, "%" + id + "_"+type+".jpg");
							FileOutputStream fos = new FileOutputStream(apkFile);
	
							while (true) {
								numread = is.read(buf);
								if (numread <= 0) {
									Log.i(TAG, id + " --> 下载完成");
									break;
								}
								fos.write(buf, 0, numread);
								if (cancelUpdate)
									break;
							}
							fos.close();
							is.close();
						} else {
							break;
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// getIconFile returns null when no file matches, not an empty list.
					if (getIconFile("%" + id) == null)
						addWatchId(id);
				} catch (Exception e) {
					e.printStackTrace();
					if (getIconFile("%" + id) == null)
						addWatchId(id);
				} finally {
					verifyWatchIcon(id, null, -1, null);
					download();
				}
			}
		}).start();
	}

	/**
	 * Counts the temporary "%<id>_" files. Exactly three are renamed and reported OK. Any other
	 * nonzero count re-queues the id, and more than three deletes all of them. Zero files give
	 * FAIL without re-queuing. A message is sent only when a handler is given.
	 */
	private void verifyWatchIcon(String id, Handler handler, int msgCode, String json) {
		List<File> watchIcon = getIconFile("%" + id);
		Message message = new Message();
		message.what = msgCode;
		Bundle bundle = new Bundle();
		if(json != null && !json.equals("")){
			// json is the error body collected by downCurWatchIcon; its "msg" goes to the caller.
			bundle.putString("msg", JSON.parseObject(json).getString("msg"));
		}
		bundle.putInt("code", SBProtocol.FAIL);
		if (watchIcon != null) {
			System.out.println("file size = "+watchIcon.size());
			// 三张头像都已下载时, 把临时文件名中的 % 换成 w
			if (watchIcon.size() == 3) {
				for (File f : watchIcon) {
					// For example, "%3_0.jpg" becomes "w3_0.jpg", the prefix that setIds deletes
					// when id 3 comes back.
					File newFile = new File(f.getAbsolutePath().replace("%", "w"));
					f.renameTo(newFile);
				}
				bundle.putInt("code", SBProtocol.OK);
			} else {
				addWatchId(id);
				if (watchIcon.size() > 3) {
					List<File> delete = getIconFile("%" + id);
					for (File f : delete) {
						f.delete();
					}
				}
			}
		}
		if (handler != null) {
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}

	/**
	 * 获取头像文件
	 * 
	 * @param id 文件名前缀标识 (其后紧跟 _), 为空时返回所有文件
	 * @return 匹配的文件, 没有时为 null
	 */
	private List<File> getIconFile(String id) {
		// Returns null if the directory is missing or unreadable, or if nothing matches; every
		// caller checks for null.
		File file = new File(Environment.getExternalStorageDirectory()
				+ "/tbit_watch/icon/");
		File[] allFile = file.listFiles();
		if (allFile == null)
			return null;
		List<File> watchIcon = new ArrayList<File>();
		for (File f : allFile) {
			if (f.isFile()) {
				if (!id.equals("")) {
					// The added "_" keeps ids apart: "%3" matches "%3_0.jpg" but not "%31_0.jpg".
					if (f.getName().startsWith(id + "_")) {
						watchIcon.add(f);
					}
				} else {
					watchIcon.add(f);
				}
			}
		}
		if (watchIcon.size() <= 0)
			watchIcon = null;
		return watchIcon;
	}

}
