/*
 * Shows a support screen whose rows open web pages, call or chat with support, open feedback,
 * expand hidden sections and check for updates. Web pages open in Web_Activity with a title and a
 * URL built from a format constant and the locale tag captured in onCreate. An update check runs
 * UpdateManager.checkUpdate on a worker thread and posts the boolean back to a main-thread
 * Handler. That Handler dismisses the progress dialog and shows either the update notice or an
 * already-newest tip.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.UpdateManager;
import com.norrerix.child_watch.widgets.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

/**
 * 关于Activity
 * 
 */
public class SupportCenterActivity extends BaseActivity {
	/**
	 * 新版本介绍网页地址
	 */
	public  static String WEB_NEW_EDITION = "http://support.example/version/updateIntroduce.html?language=%s&client=android&version=V%s";
	/**
	 * 帮助 网页地址
	 */
	private final String WEB_HELP = "http://support.example/appNew/index.html?type=help&language=%s&client=android";
	/**
	 * 服务条款 网页地址
	 */
	private final String WEB_SERVICE = "http://support.example/appNew/index.html?type=fwtk&language=%s&client=android";
	/**
	 * 在线客服
	 */
	public static final String WEB_ONLINE_COSTOME = "http://qiao.baidu.com/v3/?module=mobile&controller=mobileim&action=index&ucid=YOUR_UCID&type=z&siteid=YOUR_SITE_ID";
	/**
	 * 服务网店 网页地址
	 */
	public  static String WEB_SERVICE_SHOP = "http://support.example/servicePoints/index.html";
	/**
	 * 检查更新，更新handler
	 */
	private final int HANDLER_UPDATE = 0;
	/**
	 * 检查更新 文字
	 */
	private TextView update;
	/**
	 * 更新管理器
	 */
	private UpdateManager manager;
	/**
	 * 帮助反馈
	 */
	private TextView feedback;
	/**
	 * 使用说明
	 */
	private TextView help;
	/**
	 * 服务网点
	 */
	private TextView ServiceNetwork;
	/**
	 * 展开/收起上方子信息
	 */
	private LinearLayout about;
	/**
	 * 展开箭头图标
	 */
	private ImageView aboutArrow;
	/**
	 * 上方子信息
	 */
	private LinearLayout childAbout;
	/**
	 * 是否展开上方子信息
	 */
	private boolean aboutClicked = false;
	/**
	 * 进度条
	 */
	private CustomProgressDialog progressDialog;
	/**
	 * 客户服务电话
	 */
	private TextView costomeService, costtomeServiceCall, costtomeServiceOnline;
	/**
	 * Holds the call and online-chat options, and is shown or hidden by clicking the
	 * customer-service row.
	 */
	LinearLayout llCostomeService;
	/**
	 * Built without a Looper, so it binds to the main thread and handleMessage runs there.
	 */
	private Handler handler;
	/**
	 * Language and country joined by a hyphen, e.g. zh and CN give zh-CN, while a locale with no
	 * country gives en-. It is substituted into the web URLs.
	 */
	private String languageCountry = "";

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_support_center);
		progressDialog = new CustomProgressDialog(SupportCenterActivity.this);
		progressDialog.setMessage(getString(R.string.update_checkingUpdate));
		languageCountry =  Locale.getDefault().getLanguage()+"-"+Locale.getDefault().getCountry();
		initView();
		// Assigned after initView, but clicks are dispatched only after onCreate returns, so the
		// update thread finds it set.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				switch (msg.what) {
				case HANDLER_UPDATE:
					// Runs on the main thread, so the dialog shown by the click can be dismissed
					// here; a true result shows the manager's notice dialog, false shows the
					// update_isNewest tip.
					progressDialog.dismiss();
					boolean result = b.getBoolean("result");
					if (result)
						manager.showNoticeDialog();
					else
						showTip(R.string.update_isNewest);
					break;

				default:
					break;
				}
			}
		};
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		// 标题部分
		findViewById(R.id.ib_doBack_about).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		// 客服电话
		llCostomeService = (LinearLayout) findViewById(R.id.ll_costomeService);
		costomeService = (TextView) findViewById(R.id.tv_callService_about);
		costtomeServiceCall = (TextView) findViewById(R.id.tv_costomeService_call);
		costtomeServiceOnline = (TextView) findViewById(R.id.tv_costomeService_online);
		costomeService.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// GONE becomes VISIBLE, and any other state, INVISIBLE included, becomes GONE.
				if (llCostomeService.getVisibility() == View.GONE) {
					llCostomeService.setVisibility(View.VISIBLE);
				} else {
					llCostomeService.setVisibility(View.GONE);
				}
			}
		});
		costtomeServiceCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logs an analytics event first; ACTION_CALL with a tel: URI from the tbitTel
				// string then places the call directly rather than opening the dialer.
				MobclickAgent.onEvent(SupportCenterActivity.this, "umeng_hotline");
				// 客服电话拨打
				Intent intent = new Intent("android.intent.action.CALL",
						Uri.parse("tel:" + getString(R.string.tbitTel)));
				startActivity(intent);
			}
		});
		costtomeServiceOnline.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chat URL is a fixed constant and gets no locale substitution.
				Intent intent = new Intent(SupportCenterActivity.this,
						Web_Activity.class);
				intent.putExtra("title", getString(R.string.constomeService_online));
				intent.putExtra("web_url", WEB_ONLINE_COSTOME);
				startActivity(intent);
			}
		});
		// 选中项部分
		// 检查更新
		update = (TextView) findViewById(R.id.tv_checkUpdate_about);
		update.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SupportCenterActivity.this, "umeng_update");
				// Each click shows the dialog and starts a new thread; the manager is created on
				// the first click and reused after that, and it must exist before the thread reads
				// it.
				progressDialog.show();
				// 检查更新
				if (manager == null)
					manager = new UpdateManager(SupportCenterActivity.this);
				new checkUpdateThread().start();
			}
		});
		// 跳转到新版本介绍
		findViewById(R.id.tv_introduce_about).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(SupportCenterActivity.this, "umeng_introduction");
						Intent intent = new Intent(SupportCenterActivity.this,
								Web_Activity.class);
						intent.putExtra("title",
								getString(R.string.new_edition_introduce));
						// The template has two placeholders, the locale tag and then app_version,
						// which the template prefixes with V; e.g. zh-CN and 1.2 give
						// language=zh-CN and version=V1.2.
						Log.d("asd", String.format(WEB_NEW_EDITION,languageCountry,getString(R.string.app_version)));
						intent.putExtra("web_url",
								String.format(WEB_NEW_EDITION,languageCountry,getString(R.string.app_version)));
						startActivity(intent);
					}
				});
		// 服务条款
		findViewById(R.id.tv_toServiceTerms_about).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(SupportCenterActivity.this, "umeng_TermOfService");
						Intent intent = new Intent(SupportCenterActivity.this,
								Web_Activity.class);
						intent.putExtra("title", getString(R.string.termsOfService));
						// WEB_SERVICE and WEB_HELP take only the locale tag.
						intent.putExtra("web_url", String.format(WEB_SERVICE,languageCountry));
						startActivity(intent);
					}
				});
		// 帮助反馈
		feedback = (TextView) findViewById(R.id.tv_toFeedback_about);
		feedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Feedback opens a native screen through the inherited enterActivity helper, not a
				// web page.
				enterActivity(More_Feedback_Activity.class);
			}
		});
		// 使用说明
		help = (TextView) findViewById(R.id.tv_toHelp_about);
		help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SupportCenterActivity.this, "umeng_direcion");
				Intent intent = new Intent(SupportCenterActivity.this,
						Web_Activity.class);
				intent.putExtra("title", getString(R.string.help));
				intent.putExtra("web_url", String.format(WEB_HELP,languageCountry));
				startActivity(intent);
			}
		});
		// 子信息部分
		about = (LinearLayout) findViewById(R.id.ll_callService_about);
		aboutArrow = (ImageView) findViewById(R.id.iv_about_arrow_about);
		childAbout = (LinearLayout) findViewById(R.id.ll_child_about);
		about.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// aboutClicked mirrors whether childAbout is shown; the flag, arrow image and
				// visibility change together so the next click takes the opposite branch.
				if (!aboutClicked) {
					aboutArrow.setImageResource(R.drawable.mm_submenu_down);
					childAbout.setVisibility(View.VISIBLE);
					aboutClicked = true;
				} else {
					aboutArrow.setImageResource(R.drawable.mm_submenu_normal);
					childAbout.setVisibility(View.GONE);
					aboutClicked = false;
				}
			}
		});
		((TextView) findViewById(R.id.tv_contentSmall_dialog))
				.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						// Returning true consumes the long press, so no default long-click action
						// follows.
						return true;
					}
				});
	}

	/**
	 * 线程 检测更新
	 * 
	 */
	class checkUpdateThread extends Thread {

		@Override
		public void run() {
			// Runs on this worker thread; the boolean travels in a Bundle under the key result,
			// the same key handleMessage reads.
			boolean result = manager.checkUpdate();
			Message msg = new Message();
			msg.what = HANDLER_UPDATE;
			Bundle b = new Bundle();
			b.putBoolean("result", result);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}
}
