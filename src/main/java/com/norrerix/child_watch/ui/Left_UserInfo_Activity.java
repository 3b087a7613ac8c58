/*
 * Screen that loads the current guardian's profile from the server, lets the user edit password,
 * name, email and address, and replaces the profile picture. Each network call runs on a new
 * background thread built by one of the Runnable factories. That thread posts a Message carrying a
 * "code" in its Bundle to mainHandler, which then updates the fields, local files and stored
 * settings on the UI thread. The Guardian held in toUpdate is filled by the first fetch and is
 * what isChange compares against, so a save depends on that fetch having succeeded. The picture
 * flow runs from the chooser (request 1) to the crop activity (request 3) or the original image,
 * then scaling to 96 pixels, writing temp.jpg, uploading, and copying and renaming that file on
 * success.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Guardian;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.DownIconManager;
import com.norrerix.child_watch.util.FilePathTrans;
import com.norrerix.child_watch.util.FileUtil;
import com.norrerix.child_watch.util.FormatVerify;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.widgets.CircleImageView;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * 设置监护人信息的界面
 */
public class Left_UserInfo_Activity extends BaseActivity {
	// 需要在work线程中调用的网络操作的信息
	private final int GET_USER_INFO = 1;
	/**
	 * These values serve as Message.what so the handler can tell which task finished; GET_ICON is
	 * also handed to DownIconManager so its download result arrives in the same switch.
	 */
	private final int SET_USER_INFO = 2;
	private final int SET_ICON = 3;
	private final int GET_ICON = 4;

	private DownIconManager downIconManager;// 头像下载管理
	private SBApplication application;

	/**
	 * Created in onCreate before any thread starts, since every Runnable posts its result through
	 * it.
	 */
	private Handler mainHandler;

	/**
	 * One dialog is reused for loading, saving and icon upload; its message is swapped before each
	 * show.
	 */
	private CustomProgressDialog progressDialog;

	// 用户头像及信息的修改
	private CircleImageView userIcon;
	private EditText password;
	private EditText name;
	private EditText email;
	private EditText address;

	/**
	 * Null until the first fetch succeeds; it is assigned on the worker thread and read on the UI
	 * thread, and after a successful save setInfoToObject copies the field text into it so later
	 * comparisons use the saved values.
	 */
	private Guardian toUpdate = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_left_userinfo);

		application = SBApplication.getInstance();
		mainHandler = createHandler();

		initView();

		progressDialog = new CustomProgressDialog(this);
		progressDialog.setMessage(getString(R.string.tip_gettingUserInfo));
		// Shown before the fetch thread starts so it covers the wait; only the OK branch of
		// GET_USER_INFO dismisses it.
		progressDialog.show();
		new Thread(getGuardianInfo()).start();

		downIconManager = new DownIconManager(this);
		// Until the GET_ICON message arrives, the view shows whatever initView found on disk.
		downIconManager.downMyIcon(mainHandler, GET_ICON);

	}

	private void initView() {
		findViewById(R.id.ib_doBack_leftUserInfo).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		userIcon = (CircleImageView) findViewById(R.id.iv_doSetUserIcon_userInfo);
		// The cached icon is named "g" plus the guardian id plus ".jpg" in the icon directory, for
		// example id 42 gives g42.jpg; the same name is written after upload and download.
		String iconPath = SBProtocol.TBIT_FILE_ICON + "g"
				+ application.getGuardianId() + ".jpg";
		File fIcon = new File(iconPath);
		if (fIcon.exists()) {
			userIcon.setImageBitmap(BitmapFactory.decodeFile(iconPath));
		} else {
			userIcon.setImageResource(R.drawable.icon_guardian);
		}
		userIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT); // "android.intent.action.GET_CONTENT"
				innerIntent.addCategory(Intent.CATEGORY_OPENABLE);
				innerIntent.setType("image/*");
				Intent wrapperIntent = Intent.createChooser(innerIntent,
						getResources().getString(R.string.tip_choicePic));
				// Request code 1 sends the picked image to startPhotoZoom in onActivityResult.
				startActivityForResult(wrapperIntent, 1);
			}
		});
		password = (EditText) findViewById(R.id.et_password_left_userInfo);
		name = (EditText) findViewById(R.id.et_name_left_userInfo);
		email = (EditText) findViewById(R.id.et_email_left_userInfo);
		address = (EditText) findViewById(R.id.et_address_left_userInfo);
		findViewById(R.id.btn_doModification_left_userInfo)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Nothing is sent when no field differs from the last fetched or saved
						// values, and validation runs only when something changed.
						if (isChange()) {
							if (isQualified()) {
								progressDialog
										.setMessage(getString(R.string.tip_settingUserInfo));
								progressDialog.show();
								new Thread(setGuardianInfo()).start();
							}
						} else {
							showTip(R.string.tip_noChange);
						}
					}
				});
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Each worker puts the server result code under "code"; a fetch that returns FAIL
				// also adds "msg".
				Bundle b = msg.getData();
				int code = b.getInt("code");
				switch (msg.what) {
				case GET_USER_INFO:
					// The fields are filled only here, after the worker has stored the Guardian in
					// toUpdate.
					if (code == SBProtocol.OK) {
						progressDialog.dismiss();
						password.setText(toUpdate.getPassword());
						name.setText(toUpdate.getName());
						email.setText(toUpdate.getEmail());
						address.setText(toUpdate.getAddress());
						// 更新保存的监护人信息
						updateGuardianInfo();
					} else {
						// The error path receives the server message and a new fetch Runnable
						// built by getGuardianInfo.
						handleConnectionNotSuc(b.getInt("code"),
								b.getString("msg"), true, getGuardianInfo(),
								R.string.userInfo);
					}
					break;

				case SET_USER_INFO:
					progressDialog.dismiss();
					if (code == SBProtocol.OK) {
						// The edited text becomes the new baseline in toUpdate before the stored
						// password and name are refreshed from it; swapping these two calls would
						// store the old values.
						setInfoToObject();
						updateGuardianInfo();
						showTip(R.string.tip_modificationSuc);
					} else {
						handleConnectionNotSuc(code,R.string.tip_modificationFail);
					}
					break;
				case SET_ICON:
					progressDialog.dismiss();
					int setIconCode = msg.getData().getInt("code");
					if (setIconCode == SBProtocol.OK) {
						// 将temp文件复制为手机号的头像文件，再重命名为guardianID文件
						File oldFile = new File(SBProtocol.TBIT_FILE_ICON
								+ "temp" + ".jpg");
						File simFile = new File(SBProtocol.TBIT_FILE_ICON
								+ application.getGuardianPhone() + ".jpg");
						File newFile = new File(SBProtocol.TBIT_FILE_ICON + "g"
								+ application.getGuardianId() + ".jpg");
						// temp.jpg is first copied to the phone-number file, then renamed to the
						// g<id>.jpg name, and the view is then reloaded from that name.
						FileUtil.copyFile(oldFile, simFile, true);
						oldFile.renameTo(newFile);
						// 刷新界面
						userIcon.setImageBitmap(BitmapFactory
								.decodeFile(SBProtocol.TBIT_FILE_ICON + "g"
										+ application.getGuardianId() + ".jpg"));
					} else {
						handleConnectionNotSuc(setIconCode, R.string.tip_setIconFail);
					}
					break;

				case GET_ICON:
					int getIconCode = msg.getData().getInt("code");
					if (getIconCode == SBProtocol.OK) {
						// 刷新界面
						userIcon.setImageBitmap(BitmapFactory
								.decodeFile(SBProtocol.TBIT_FILE_ICON + "g"
										+ application.getGuardianId() + ".jpg"));
						// 将guardianID文件复制为guardianPhone文件
						File simFile = new File(SBProtocol.TBIT_FILE_ICON
								+ application.getGuardianPhone() + ".jpg");
						File newFile = new File(SBProtocol.TBIT_FILE_ICON + "g"
								+ application.getGuardianId() + ".jpg");
						// Keeps a phone-number copy of the downloaded picture next to the id-named
						// one, matching what SET_ICON leaves behind.
						FileUtil.copyFile(newFile, simFile, true);
					}
					break;
				}
			}
		};
	}

	/**
	 * Writes the current toUpdate password to the application's watch map under index -1 and to
	 * shared preferences as sp_password, and the name under WatchMap_OtherRemark; it runs after
	 * both a successful fetch and a successful save.
	 */
	private void updateGuardianInfo() {
		// 更改用户密码
		application.putOnWatch(-1, "WatchMap_GuardianPassword",
				toUpdate.getPassword());
		application.sp.edit().putString("sp_password", toUpdate.getPassword()).commit();
		// 更新名称
		application.putOnWatch(-1, "WatchMap_OtherRemark", toUpdate.getName());
		application.putOnWatch(-1, "WatchMap_OtherRemark", toUpdate.getName());
	}

	private void setInfoToObject() {
		toUpdate.setEmail(email.getText().toString());
		toUpdate.setAddress(address.getText().toString());
		toUpdate.setName(name.getText().toString());
		toUpdate.setPassword(password.getText().toString());
	}

	// 与线程相关的操作

	private Runnable getGuardianInfo() {
		return new Runnable() {

			public void run() {
				Message msg;
				Bundle b;
				SResponse response = SBHttpClient.getGuardian();// 消耗时间的操作
				// When the client returns null no message is posted, so the loading dialog stays
				// shown.
				if (response != null) {
					msg = new Message();
					b = new Bundle();
					msg.what = GET_USER_INFO;
					b.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.OK) {
						// toUpdate is assigned before the message is sent, so the handler already
						// sees it when it handles GET_USER_INFO.
						toUpdate = (Guardian) response.getResult();
					} else if (response.getCode() == SBProtocol.FAIL) {
						b.putString("msg", response.getMsg());
					}
					msg.setData(b);
					mainHandler.sendMessage(msg);
				}

			}
		};
	}

	private Runnable setGuardianInfo() {
		return new Runnable() {

			@Override
			public void run() {
				Message msg;
				Bundle b;
				// The request is built from the current field text plus the id and phone held by
				// the application; toUpdate stays unchanged until the server answers OK.
				Guardian temp = new Guardian();
				temp.setGuardianId(application.getGuardianId());
				temp.setPhone(application.getGuardianPhone());
				temp.setPassword(password.getText().toString());
				temp.setName(name.getText().toString());
				temp.setEmail(email.getText().toString());
				temp.setAddress(address.getText().toString());
				SResponse response = SBHttpClient.editGuardian(temp);
				if (response != null) {
					msg = new Message();
					b = new Bundle();
					msg.what = SET_USER_INFO;
					b.putInt("code", response.getCode());
					msg.setData(b);
					mainHandler.sendMessage(msg);
				}

			}
		};
	}

	private Runnable setGuardianIcon() {
		return new Runnable() {
			public void run() {
				Message msg;
				Bundle b;
				// Started only after saveIcon has written temp.jpg, which the SET_ICON case then
				// copies and renames.
				SResponse response = SBHttpClient.setGuardianIcon();// 消耗时间的操作
				if (response != null) {
					msg = new Message();
					b = new Bundle();
					msg.what = SET_ICON;
					b.putInt("code", response.getCode());
					msg.setData(b);
					mainHandler.sendMessage(msg);
				}
			}
		};
	}

	// 验证是否改变了
	private boolean isChange() {
		// The field text is the receiver of equals, so a null stored value always counts as a
		// change.
		if (!password.getText().toString().equals(toUpdate.getPassword())
				|| !name.getText().toString().equals(toUpdate.getName())
				|| !email.getText().toString().equals(toUpdate.getEmail())
				|| !address.getText().toString()
						.equals(toUpdate.getAddress())) {
			return true;
		} else
			return false;
	}

	// 验证是否合格
	private boolean isQualified() {
		// passwordVerify receives the EditText and this activity; the checks after it stop at the
		// first failing field.
		if (!FormatVerify.passwordVerify(password, this)) {
			return false;
		}
		// The limit of 50 is measured by calculateTextLength, not String.length; an empty email
		// skips the format check, so only a non-empty one must match emailFormat.
		if (StringUtils.calculateTextLength(name.getText().toString()) > 50) {
			showTip(String.format(getString(R.string.tip_tooMany),
					getString(R.string.name)));
			return false;
		} else if (StringUtils.calculateTextLength(email.getText().toString()) > 50) {
			showTip(String.format(getString(R.string.tip_tooMany),
					getString(R.string.email)));
			return false;
		} else if (email.getText().toString().length() != 0
				&& !FormatVerify
						.emailFormat(email.getText().toString())) {
			Toast.makeText(this, R.string.tip_inputRightEmail,
					Toast.LENGTH_SHORT).show();
			return false;
		} else if (StringUtils.calculateTextLength(address.getText().toString()) > 50) {
			showTip(String.format(getString(R.string.tip_tooMany),
					getString(R.string.address)));
			return false;
		} else
			return true;
	}

	@Override
	public void finish() {
		// cancle stops the icon download started in onCreate before the activity closes.
		if (progressDialog != null)
			progressDialog.dismiss();
		// 停止头像下载
		downIconManager.cancle();
		super.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// 防止没选图片的空指针异常
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data is null when the chooser or crop is dismissed without a result, so nothing is
		// started then.
		if (data != null) {
			switch (requestCode) {
			case 1:
				startPhotoZoom(data);
				break;
			case 3:
				setIcon(data);
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 获取截图
	private void setIcon(Intent data) {
		try {
			Bundle extras = data.getExtras();
			if (extras != null) {
				// The crop activity returns the cropped image as a Bitmap extra named "data"
				// because return-data was requested.
				Bitmap myBitmap = extras.getParcelable("data");
				// Any exception while scaling makes getSmall return null, which leads to the toast
				// branch.
				myBitmap = getSmall(myBitmap, 96);
				if (myBitmap != null) {
					saveIcon(myBitmap);
					new Thread(setGuardianIcon()).start();
				} else {
					Toast.makeText(this, R.string.tip_choiceRightImg,
							Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception io) {
			io.printStackTrace();
		}
	}

	// 获取原图
	private void setOriginalIcon(Intent data) {
		ContentResolver resolver = getContentResolver();
		if (data != null) {
			try {
				Uri originalUri = data.getData();// 获得图片的uri
				// Used when no crop activity exists: the full image bytes are read through the
				// content resolver and decoded with no options.
				Bitmap myBitmap = getPicFromBytes(
						readStream(resolver.openInputStream(Uri
								.parse(originalUri.toString()))), null);

				myBitmap = getSmall(myBitmap, 96);
				if (myBitmap != null) {
					saveIcon(myBitmap);
					new Thread(setGuardianIcon()).start();
				} else {
					Toast.makeText(this, R.string.tip_choiceRightImg,
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception io) {
				io.printStackTrace();
			}
		}
	}

	// 保存文件
	private void saveIcon(Bitmap bitmap) {
		if (bitmap != null) {
			// Always writes the same temp.jpg at JPEG quality 100, overwriting an earlier one;
			// mkdir creates only the last directory level.
			String path = SBProtocol.TBIT_FILE_ICON + "temp" + ".jpg";
			try {
				File file = new File(SBProtocol.TBIT_FILE_ICON);
				if (!file.exists()) {
					file.mkdir();
				}
				String fileName = "temp" + ".jpg";
				File f = new File(file, fileName);
				f.createNewFile();
				FileOutputStream b = new FileOutputStream(path);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);
				b.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 缩放
	private Bitmap getSmall(Bitmap bitmap, int newWH) {
		try {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// 设置想要的大小
			int newWidth = newWH;
			int newHeight = newWH;
			// 计算缩放比例
			float scaleHeight = (float) newHeight / height;
			// 取得想要缩放的matrix参数
			Matrix matrix = new Matrix();
			// With both sides equal to newWH this test is false, so the else branch scales both
			// axes by newWH/height; a 150x150 crop gives 96/150 = 0.64 and 96x96, and a 300x200
			// image gives 0.48 and 144x96.
			if (newHeight > newWidth) {
				matrix.postScale(newWidth, newWidth);
			} else {
				matrix.postScale(scaleHeight, scaleHeight);
			}
			// 得到新的图片
			return Bitmap.createBitmap(bitmap, 0, 0, width, height,
					matrix, true);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				return null;
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
	}

	// 从流中获取字节数组
	public static byte[] readStream(InputStream inStream) throws Exception {
		// Reads in 1024-byte chunks until read returns -1 and closes the input stream itself, so
		// callers must not reuse it.
		byte[] buffer = new byte[1024];
		int len = -1;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		inStream.close();
		return data;
	}

	// 从字节数组中获得Bitmap
	public static Bitmap getPicFromBytes(byte[] bytes,
			BitmapFactory.Options opts) throws Exception {
		try {
			// Returns null for null bytes or when decoding throws; decodeByteArray itself returns
			// null for data it cannot decode.
			if (bytes != null) {
				if (opts != null) {
					return BitmapFactory.decodeByteArray(bytes, 0,
							bytes.length, opts);
				} else {
					return BitmapFactory.decodeByteArray(bytes, 0,
							bytes.length);
				}
			}
		} catch (Exception e) {
			System.out.println(e);
		}
		return null;
	}

	private void startPhotoZoom(Intent data) {
		Uri uri = null;
		Uri localUri = null;
		// Android 4.4
		if (Build.VERSION.SDK_INT < 19) {
			uri = data.getData();
			localUri = uri;
		} else {
			try {
				File chooseFile = new File(FilePathTrans.getPath(this,
						data.getData()));
				uri = Uri.fromFile(chooseFile);
				localUri = uri;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Requests a square 1:1 crop of 150x150 returned inline, which getSmall later scales to
		// 96.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(localUri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX,aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		// return scale data in intent
		intent.putExtra("return-data", true);
		// If no installed activity handles the crop action, the original picture is used instead;
		// otherwise request code 3 brings the result to setIcon.
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(
				intent, 0);
		int size = list.size();
		if (size == 0) {
			Toast.makeText(this, R.string.tip_cannotCrop, Toast.LENGTH_SHORT)
					.show();
			setOriginalIcon(data);// 取不出来截图用原图
		} else {
			startActivityForResult(intent, 3);
		}
		
	}
}
