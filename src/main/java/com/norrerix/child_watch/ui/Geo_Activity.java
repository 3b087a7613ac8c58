/*
 * Shows the geofences of the current wristband as a list, opens the add/edit screen for a new or
 * tapped fence, and deletes a fence after a long press. Network calls to SBHttpClient run on new
 * threads. Their results go back as Bundles with a "code" and either "data" or "msg", and the
 * main-thread handler reads them to change the shared geos list that the adapter draws. The list
 * is fetched again in every onResume, so changes made on the add/edit screen show up on return. A
 * long press stores the row index in position, and the handler uses that index to remove the row
 * once the delete succeeds.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Geo;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 电子围栏设置主界面
 * 
 */
public class Geo_Activity extends BaseActivity {
	/**
	 * Extra read by the add/edit screen: true means create a new fence, false means edit the fence
	 * whose fields are also passed.
	 */
	public static final String INTENT_IS_ADD_NEW = "is_add_new_geo";

	private SBApplication application;

	/**
	 * The background runnables set these as Message.what, and each value picks one branch in
	 * handleMessage.
	 */
	private final int HANDLER_GEO_GET = 1;
	private final int HANDLER_GEO_DELETE = 2;
	private Handler handler;

	private ListView list;
	private AreaSetAdapter adapter;
	/**
	 * The adapter is given this same list instance, so it must only be changed in place with
	 * clear, addAll or remove followed by notifyDataSetChanged; assigning a new list would leave
	 * the adapter drawing the old one.
	 */
	private List<Geo> geos = new ArrayList<Geo>();
	/**
	 * Written by the long-click listener and read both when the delete request is sent and when
	 * its success removes the row.
	 */
	private int position; // 当前操作围栏的索引
	private CustomProgressDialog progressDialog;
	/**
	 * Shows the no-data tip only for the first successful load that comes back empty; later empty
	 * reloads in onResume stay silent.
	 */
	private boolean mIsFirstNullTip = true; // 首次没有数据的提示

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_geo);
		application = SBApplication.getInstance();
		progressDialog = new CustomProgressDialog(this);
		// Built before onResume runs getGeo, because the fetch thread posts its result to this
		// handler.
		handler = createHandler();
		initView();
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle = msg.getData();
				switch (msg.what) {
				case HANDLER_GEO_GET: // 获取所有围栏
					// Only the OK branch dismisses the loading dialog here; any other code goes to
					// the base activity's handler with a fresh fetch runnable and the screen
					// title.
					if (bundle.getInt("code") == SBProtocol.OK) {
						progressDialog.dismiss();
						try {
							List<Geo> geos_temp = JSON.parseArray(
									bundle.getString("data"), Geo.class);
							// If parsing throws, the list keeps its earlier contents, but the
							// adapter is still notified and the first-empty tip can still appear.
							geos.clear();
							geos.addAll(geos_temp);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						adapter.notifyDataSetChanged();
						if (geos.size() == 0 && mIsFirstNullTip) {
							showTip(R.string.geo_noData);
						}
						mIsFirstNullTip = false;
					} else {
						handleConnectionNotSuc(bundle.getInt("code"),
								bundle.getString("msg"), true,
								getGeoRunnable(),
								getString(R.string.geo));
					}
					break;

				case HANDLER_GEO_DELETE: // 删除围栏
					progressDialog.dismiss();
					int code = bundle.getInt("code");
					if (code == SBProtocol.OK) {
						showTip(R.string.deleteSuc);
						// Removes by the index stored at long press, which assumes the list did
						// not change while the delete was in flight.
						geos.remove(position);
						adapter.notifyDataSetChanged();
					} else {
						handleConnectionNotSuc(code, bundle.getString("msg"),
								true);
					}
					break;
				}
			}
		};
		return handler;
	}

	/**
	 * 获取围栏信息
	 */
	private void getGeo() {
		new Thread(getGeoRunnable()).start();
	}
	
	private Runnable getGeoRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient
						.getGeoByWristbandId(application.getWristbandId());
				// A null response posts no message, so the handler is never called and the loading
				// dialog is not dismissed by this path.
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = HANDLER_GEO_GET;
					bundle.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.OK) {
						// The result is sent as JSON text and parsed into Geo objects on the main
						// thread.
						bundle.putString("data", response.getResult().toString());
					} else if (response.getCode() == SBProtocol.FAIL) {
						bundle.putString("msg", response.getMsg());
					}
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		};
		
	}

	/**
	 * 删除围栏
	 */
	private void deleteGeo(final int geoId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient.delGeo(geoId);
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = HANDLER_GEO_DELETE;
					bundle.putInt("code", response.getCode());
					// A delete reply never carries data, only the code plus the message on FAIL.
					if (response.getCode() == SBProtocol.FAIL) {
						bundle.putString("msg", response.getMsg());
					}
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	private void initView() {
		findViewById(R.id.setArea_image_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		// 添加电子围栏
		findViewById(R.id.ib_toAddGeo_geo).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 电子围栏数量限制为15个
						if (geos != null && geos.size() >= 15) {
							showTip(R.string.geo_over_limit);
							return;
						}
						Intent intent = new Intent();
						intent.putExtra(INTENT_IS_ADD_NEW, true);
						// Baidu is used if it is the configured map type, otherwise Google if
						// services are present and isShowGMap is set, otherwise the default map;
						// the item-click listener repeats this chain and must be kept in step.
						if (application.getMapType() == SBProtocol.MAP_BAIDU) { // 百度图
							intent.setClass(Geo_Activity.this,
									Geo_Add_Activity_Baidu.class);
						} else if (application.hasGoogleService() && application.isShowGMap) { // 谷歌图
							intent.setClass(Geo_Activity.this, Geo_Add_Activity_google_new.class);
						} else { // 高德图，默认
							intent.setClass(Geo_Activity.this,
									Geo_Add_Activity.class);
						}
						startActivity(intent);
					}
				});
		// 电子围栏列表
		list = (ListView) findViewById(R.id.setArea_list);
		adapter = new AreaSetAdapter(this, geos);
		list.setAdapter(adapter);
		list.setEmptyView(findViewById(R.id.emptyView));
		// 跳转到围栏设置
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Geo temp = geos.get(position);
				Intent intent = new Intent();
				intent.putExtra(INTENT_IS_ADD_NEW, false);
				if (application.getMapType() == SBProtocol.MAP_BAIDU) { // 百度图
					intent.setClass(Geo_Activity.this,
							Geo_Add_Activity_Baidu.class);
				} else if (application.hasGoogleService() && application.isShowGMap) { // 谷歌图
					intent.setClass(Geo_Activity.this, Geo_Add_Activity_google_new.class);
				} else { // 高德图，默认
					intent.setClass(Geo_Activity.this, Geo_Add_Activity.class);
				}
				// The edit screen gets every field it needs in extras; deviant, inWarn and outWarn
				// are unboxed with intValue, so they must not be null.
				intent.putExtra("point", temp.getPoints());
				intent.putExtra("name", temp.getName());
				intent.putExtra("deviant", temp.getDeviant().intValue());
				intent.putExtra("in", temp.getInWarn().intValue());
				intent.putExtra("out", temp.getOutWarn().intValue());
				intent.putExtra("id", temp.getGeoId());
				intent.putExtra("type", temp.getType());
				startActivity(intent);
			}
		});
		// 删除电子围栏
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Saved in the field because the dialog callback runs later; the parameter has the
				// same name, so the field is named with its qualifier.
				Geo_Activity.this.position = position;
				String[] dialogText = { getString(R.string.delete) };
				new AlertDialog.Builder(Geo_Activity.this).setItems(dialogText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								progressDialog
										.setMessage(getString(R.string.geo_deletingGeo));
								progressDialog.show();
								deleteGeo(geos.get(Geo_Activity.this.position)
										.getGeoId());
							}
						}).show();
				// Returning true consumes the long press, so the item-click listener does not also
				// open the edit screen.
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		// Runs on first show and on every return, for example after a fence is saved on the
		// add/edit screen.
		progressDialog.setMessage(getString(R.string.geo_gettingGeo));
		progressDialog.show();
		getGeo();
		super.onResume();
	}

	@Override
	public void finish() {
		// Dismissed before finishing so the dialog window is not left attached to a finished
		// activity.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.finish();
	}
}
