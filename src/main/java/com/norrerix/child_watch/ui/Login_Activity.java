/*
 * Signs the guardian in. onCreate resets shared session state in SBApplication, then either waits,
 * opens the welcome ad or logs in at once. doLogin runs loginRunnable on a thread, which chains
 * login, getGuardian and getByGuardianIdAndOther. On the way it stores the guardian and watch data
 * in SBApplication and the account in preferences, then sends one Message. The main-thread handler
 * turns its code into the bind screen, the map screen or a toast. toMap starts push and picks the
 * map activity. onResume finishes this screen once application.exit is set.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Bound;
import com.norrerix.child_watch.bean.CountryBean;
import com.norrerix.child_watch.bean.Guardian;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.push.PushReceiver;
import com.norrerix.child_watch.widgets.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录界面。登录成功后保存监护人信息、加载绑定的手表，再进入地图界面；没有绑定手表时进入绑定界面。
 */
public class Login_Activity extends Activity {

	/**
	 * isAlive is true from onCreate to onDestroy. isNeedCheck is true while a logged-in session
	 * with watch data is expected; BaseActivity then closes screens whose watch data is gone.
	 */
	public static boolean isAlive = false;
	public static boolean isNeedCheck = false;

	/**
	 * Preference keys for the stored phone and password; the same preferences also hold
	 * SP_AUTOLOGIN.
	 */
	private final String SP_PHONE = "sp_phone";
	private final String SP_PASSWORD = "sp_password";
	/**
	 * China's calling code; isAbroad treats any other selection as abroad.
	 */
	private final String DEFAULT_COUNTRY_CODE = "86";

	private final int HANDLER_LOGIN = 1;
	/**
	 * Request codes for the map screen and the country picker, told apart in onActivityResult.
	 */
	private final int REQUEST_MAP = 1;
	private final int REQUEST_COUNTRY = 2;

	private SBApplication application;
	private EditText phoneText, passwordText;
	private Button doLogin;
	private TextView countryCode;
	private CustomProgressDialog progressDialog;
	private Handler handler;
	private String countryNum = DEFAULT_COUNTRY_CODE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		isAlive = true;
		application = SBApplication.getInstance();
		// Set on the shared application before initView, because initView reads the stored account
		// from these preferences.
		application.sp = getSharedPreferences(SBApplication.SP_NAME, MODE_PRIVATE);
		// Clears the exit flag of an earlier session, so onResume does not close this new screen
		// at once.
		application.exit = false;
		// The handler must exist before any login, since the automatic login below can start the
		// thread right away.
		handler = createHandler();
		initView();

		// Only one branch runs, in this order: a relogin notice beats the ad, and the ad beats
		// automatic login. In the last test && binds tighter than ||. A handed-over password
		// therefore logs in even with auto login off. The stored account needs both flags and two
		// non-empty fields.
		if (SBApplication.tipRelogin) {
			// Logged out because the account logged in elsewhere: no automatic login this time (onResume says why).
		} else if (SBApplication.isAdShow) {
			// The welcome ad was tapped: show its link; Welcome_Activity turned auto login off.
			Intent intent = new Intent(this, Web_Activity.class);
			intent.putExtra("title", getString(R.string.app_name));
			intent.putExtra("web_url", application.sp.getString(SBProtocol.SP_WELCOMEAD_URL, ""));
			startActivity(intent);
		} else if (getIntent().getStringExtra("psw") != null
				|| SBApplication.autoLogin && application.sp.getBoolean(SBProtocol.SP_AUTOLOGIN, false)
				&& phoneText.length() > 0 && passwordText.length() > 0) {
			// A password handed over by registration logs in at once, as does the stored account.
			doLogin();
		}
	}

	private void initView() {
		progressDialog = new CustomProgressDialog(this);
		phoneText = (EditText) findViewById(R.id.et_phone_login);
		passwordText = (EditText) findViewById(R.id.et_password_login);
		// The stored account first; a phone or password passed by the registration screens wins.
		phoneText.setText(application.sp.getString(SP_PHONE, ""));
		passwordText.setText(application.sp.getString(SP_PASSWORD, ""));
		// A phone extra replaces both fields, and a missing psw then empties the password, so a
		// stored password never pairs with a different phone.
		String phone = getIntent().getStringExtra("phone");
		String psw = getIntent().getStringExtra("psw");
		if (phone != null) {
			phoneText.setText(phone);
			passwordText.setText(psw == null ? "" : psw);
		}

		doLogin = (Button) findViewById(R.id.btn_doLogin_login);
		doLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The phone is checked first, then the password; doLogin runs only when both are
				// filled.
				if (phoneText.length() == 0) {
					Toast.makeText(Login_Activity.this, R.string.tip_inputPhoneNumber, Toast.LENGTH_SHORT).show();
				} else if (passwordText.length() == 0) {
					Toast.makeText(Login_Activity.this, R.string.login_inputPassword, Toast.LENGTH_SHORT).show();
				} else {
					doLogin();
				}
			}
		});

		countryCode = (TextView) findViewById(R.id.tv_countryCode_login);
		countryCode.setText("+" + countryNum);
		countryCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Login_Activity.this, CountryListActivity.class);
				// The list is rebuilt from resources on every tap and passed as the "data" extra;
				// the picker returns the chosen code as "result".
				intent.putParcelableArrayListExtra("data", getCountries());
				startActivityForResult(intent, REQUEST_COUNTRY);
			}
		});

		findViewById(R.id.tv_register_login).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Login_Activity.this, isAbroad() ? Register_Identify_Activity_Img.class
						: Register_Identify_Activity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.tv_forgotPsw_login).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				if (isAbroad()) {
					intent = new Intent(Login_Activity.this, ForgotPsw_Foreign_Activity.class);
				} else {
					intent = new Intent(Login_Activity.this, ForgotPsw_Activity.class);
					// Only the domestic screen gets the typed phone to fill in.
					intent.putExtra("phone", phoneText.getText().toString());
				}
				startActivity(intent);
			}
		});
	}

	/**
	 * A country code other than China's selects the screens for abroad: image-captcha register and
	 * password reset by email.
	 */
	private boolean isAbroad() {
		return !DEFAULT_COUNTRY_CODE.equals(countryNum);
	}

	/**
	 * The country list, one "name|code" item each.
	 */
	private ArrayList<CountryBean> getCountries() {
		ArrayList<CountryBean> countries = new ArrayList<CountryBean>();
		for (String item : getResources().getStringArray(R.array.country_codes)) {
			// Example: "Name|1" gives name Name and code 1; the bar is escaped because split takes
			// a regular expression.
			String[] parts = item.split("\\|");
			countries.add(new CountryBean(parts[0], parts[1]));
		}
		return countries;
	}

	private void doLogin() {
		// Disabled until the handler gets the single reply message, so a second login cannot start
		// meanwhile.
		doLogin.setEnabled(false);
		progressDialog.setMessage(getString(R.string.login_logining));
		progressDialog.show();
		// The field texts are read here on the main thread and handed to the worker as final
		// copies.
		new Thread(loginRunnable(phoneText.getText().toString(), passwordText.getText().toString())).start();
	}

	/**
	 * Logs in, reads the guardian's id, then loads the bound watches. The first failing step ends
	 * the run; its code, and its message on FAIL, go to the handler.
	 */
	private Runnable loginRunnable(final String phone, final String password) {
		return new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				// One Message and Bundle serve every exit path; each run fills the bundle and
				// sends exactly once.
				Message message = handler.obtainMessage(HANDLER_LOGIN);
				Bundle bundle = new Bundle();
				message.setData(bundle);
				SResponse response = SBHttpClient.login(phone, password, SBApplication.lang);
				if (response.getCode() != SBProtocol.OK) {
					// login keeps the server's own code; a message means the server refused.
					bundle.putInt("code", response.getMsg() != null ? SBProtocol.FAIL : SBProtocol.CON_FAIL);
					bundle.putString("msg", response.getMsg());
					handler.sendMessage(message);
					return;
				}
				response = SBHttpClient.getGuardian();
				if (response.getCode() != SBProtocol.OK) {
					// The guardian step forwards its code unchanged, so any code other than OK or
					// FAIL shows as a connection failure in the handler.
					bundle.putInt("code", response.getCode());
					bundle.putString("msg", response.getMsg());
					handler.sendMessage(message);
					return;
				}
				Guardian guardian = (Guardian) response.getResult();
				// Stored only after getGuardian succeeded, so a failed login leaves the saved
				// account and the auto-login flag as they were.
				application.guardianId = guardian.getGuardianId();
				application.putOnWatch(-1, SBProtocol.WATCHMAP_GUARDIAN_ID, Integer.valueOf(guardian.getGuardianId()));
				application.putOnWatch(-1, SBProtocol.WATCHMAP_GUARDIAN_PHONE, phone);
				application.putOnWatch(-1, SBProtocol.WATCHMAP_GUARDIAN_PASSWORD, password);
				// commit writes synchronously on this worker thread, before the watches are
				// loaded, and switches auto login on for later starts.
				application.sp.edit().putString(SP_PHONE, phone).putString(SP_PASSWORD, password)
						.putBoolean(SBProtocol.SP_AUTOLOGIN, true).commit();

				response = SBHttpClient.getByGuardianIdAndOther();
				// null: the server ended the session and the client already went back to login.
				if (response == null) {
					bundle.putInt("code", SBProtocol.CON_FAIL);
					handler.sendMessage(message);
					return;
				}
				bundle.putInt("code", response.getCode());
				if (response.getCode() == SBProtocol.OK) {
					// initWatchMap fills watchId, which the handler then reads to choose the bind
					// or map screen.
					application.initWatchMap((List<Bound>) response.getResult());
					// If the stored current watch is not among the bound ones, the first bound
					// watch becomes current; with no watches nothing changes. Example: stored 5
					// with bound [8, 9] gives 8.
					if (application.watchId.size() != 0
							&& !application.watchId.contains(application.getWristbandId())) {
						application.setWristbandId(application.watchId.get(0));
					}
				} else {
					bundle.putString("msg", response.getMsg());
				}
				handler.sendMessage(message);
			}
		};
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what != HANDLER_LOGIN)
					return;
				Bundle bundle = msg.getData();
				int code = bundle.getInt("code");
				// Every reply dismisses the dialog and enables the button again, whatever its
				// code.
				progressDialog.dismiss();
				doLogin.setEnabled(true);
				if (code == SBProtocol.OK) {
					// OK with no bound watch goes to binding instead of the map.
					if (application.watchId.size() == 0) {
						startActivity(new Intent(Login_Activity.this, Bind_Choice_Activity.class));
					} else {
						toMap();
					}
				} else if (code == SBProtocol.FAIL) {
					Toast.makeText(Login_Activity.this,
							SBProtocol.getErrorInfo(bundle.getString("msg"), getResources()),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(Login_Activity.this, R.string.connectFail, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Starts push, then the map screen of the stored map type (More_Setting_Activity writes it).
	 */
	private void toMap() {
		// Push is started only on the way to the map, that is, after a login with at least one
		// bound watch.
		PushManager.getInstance().initialize(getApplicationContext());
		PushManager.getInstance().setHeartbeatInterval(getApplicationContext(), 5);
		// Cleared before the online check, so a value left from an earlier session is not taken as
		// the link being up.
		PushReceiver.isPushSuc = false;
		isNeedCheck = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// push_isOnline starts its own thread, so this one only launches it and ends.
				PushReceiver.push_isOnline();
			}
		}).start();
		Intent intent = new Intent();
		// A stored MAP_BAIDU wins; MapActivity_google needs both hasGoogleService and isShowGMap;
		// otherwise MapActivity is used, matching the default MAP_GAODE.
		if (application.sp.getInt(SBProtocol.SP_MAP_TYPE, SBProtocol.MAP_GAODE) == SBProtocol.MAP_BAIDU) {
			intent.setClass(this, MapActivity_Baidu.class);
		} else if (application.hasGoogleService() && application.isShowGMap) {
			intent.setClass(this, MapActivity_google.class);
		} else {
			intent.setClass(this, MapActivity.class);
		}
		// Started for result, so that a result code 1 from the map screen reaches
		// onActivityResult.
		startActivityForResult(intent, REQUEST_MAP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, or one that returns no data, keeps the current code.
		if (requestCode == REQUEST_COUNTRY && resultCode == RESULT_OK && data != null) {
			// The picked code is kept in countryNum, which isAbroad reads when the register or
			// forgot-password link is tapped.
			countryNum = data.getStringExtra("result");
			countryCode.setText("+" + countryNum);
		} else if (requestCode == REQUEST_MAP && resultCode == 1) {
			// The map screen failed (appError): its data is gone, so log in again by hand here.
			isNeedCheck = false;
		}
	}

	@Override
	protected void onResume() {
		// MobclickAgent.onResume here pairs with MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(this);
		super.onResume();
		// Logged out because the account logged in elsewhere, here anew or back from the screens above.
		if (SBApplication.tipRelogin) {
			// onCreate has already read the flag to skip auto login; clearing it after the toast
			// shows the notice once and lets a later launch log in automatically.
			SBApplication.tipRelogin = false;
			Toast.makeText(this, R.string.login_loggedInElsewhere, Toast.LENGTH_LONG).show();
		}
		// Set when the user left the map or bind screen by exiting the app.
		if (application.exit)
			finish();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared so that other code can tell no login screen is alive.
		isAlive = false;
	}
}
