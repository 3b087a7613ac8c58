/*
 * A voice chat screen that records short AMR clips, uploads them for one wristband and shows the
 * conversation kept in a local database. A press-and-hold gesture drives SoundMeter recording
 * while a RecordTimer thread counts up to 15 seconds; stop() then adds the clip to voiceList and
 * the database under a negative temporary id and starts a SendThread upload. Worker threads report
 * back only through the main-thread handler, whose message codes 0 to 4 refresh, scroll or report
 * results. A spinner switches between group and child-only sending (types 0 and 105), and a
 * HandlerThread polls the server for unread voice ids. A date picker starts a history query whose
 * result opens the history screen.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norrerix.child_watch.AppManager;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Bound;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.bean.VoiceMessage;
import com.norrerix.child_watch.bean.VoiceQuery;
import com.norrerix.child_watch.bean.VoiceSpinner;
import com.norrerix.child_watch.util.DateTimeUtil;
import com.norrerix.child_watch.util.FileUtil;
import com.norrerix.child_watch.util.MyDatabaseHelper;
import com.norrerix.child_watch.util.SoundMeter;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.util.VoiceUtil;
import com.norrerix.child_watch.widgets.CustomDialog;
import com.norrerix.child_watch.widgets.CustomProgressDialog;
import com.norrerix.child_watch.widgets.RecorderView;
import com.norrerix.child_watch.widgets.date.DatePickerDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class Map_Voice_Activity_New extends FragmentActivity implements DatePickerDialog.OnDateSetListener{
    /**
     * Delay in milliseconds between amplitude samples taken by mPollTask while recording.
     */
    private final static int POLL_INTERVAL = 300;
    private SBApplication application;
    
    private ListView mListView;
    private ChatMsgViewAdapterNew mAdapter;
    
    private TextView mBtnRcd;
    private RecorderView mRecorderView;

    private BroadcastReceiver voiceReceiver;
    
    /**
     * Spinner positions of the two send modes; initSpinnerData adds its entries in this same
     * order.
     */
    private final int GROUP_INDEX = 0;
    private final int CHILD_INDEX = 1;
    /**
     * Written by the RecordTimer thread, which adds 0.1 on each 100 ms loop and resets it to 0
     * when it exits.
     */
    private double hasTime = 0;         //已经录了多少秒
    /**
     * First visible row saved when scrolling stops; message 4 scrolls back to it, and -1 means
     * nothing was saved.
     */
    private int position = -1;          //监听位置
    
     
    /**
     * Wall-clock times of the press and release; their difference in whole seconds is the clip
     * length sent.
     */
    private long startVoiceT, endVoiceT;
    /**
     * Set by RecordTimer once the 15 second cap is hit. The touch handler then only hides the
     * recorder view, because the timer has already stopped and sent the clip.
     */
    private boolean isOverTime = false;             //是否超过最大录音时间

    private boolean isRecording = false;            //是否正在录音
    private boolean isCancleRecord = false;         //是否取消录音

    
    /**
     * File name of the clip being recorded, under the local "my" folder. The SendThread
     * constructor also reads it, so it must still name the clip that stop() just added.
     */
    private String voiceName;
    
    /**
     * Backing list of the adapter: getVoice2List clears and refills it, stop() appends to it, and
     * SendThread takes its last element.
     */
    private ArrayList<VoiceMessage> voiceList = new ArrayList<VoiceMessage>();
    
    private MyDatabaseHelper dbHelper;
    
    
    private SoundMeter mSensor;
    
    /**
     * Main-thread handler. Message 0 refreshes and scrolls to the bottom, 1 only refreshes, 2
     * carries an upload result, 3 a history result and 4 restores the saved scroll position.
     */
    private Handler handler = null;
    
    
    
    /**
     * Set in onDestroy; the next run of the unread poll sees it and neither calls the server nor
     * reposts itself.
     */
    private boolean isStop = false;
    /**
     * Bound to the "threadTag" HandlerThread, so the unread-id network calls run off the main
     * thread.
     */
    private Handler threadHandler = null;



    private List<VoiceSpinner> spinnerData = new ArrayList<VoiceSpinner>();
    private Spinner titleSpinner;
    private SpinnerAdapter spinnerAdapter;
    private RelativeLayout rlTitle;

    // 0 = 群发，105 = 仅发给孩子
    private int sendVoiceType = 0;
    private TextView tvTitle;

    private CustomProgressDialog progressDialog;

    /**
     * Kept current by onScroll; decides whether a new-voice broadcast scrolls to the bottom
     * (message 0) or only refreshes (message 1).
     */
    private boolean needAutoScrool = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_voice);
        application = SBApplication.getInstance();
        AppManager.getAppManager().addActivity(this);
        
        dbHelper = new MyDatabaseHelper(this, MyDatabaseHelper.DB_NAME, MyDatabaseHelper.DB_VERSION);
        

        
        // Must exist before initView, which hands it to the adapter and the spinner listener.
        handler = createHandler();
       
        initView();
        
        initBroadcast();

        // Runs after initView, because updateUnread needs spinnerData and spinnerAdapter to be
        // built first.
        getVoice2List();
        
        // Starts the unread-id poll at once on its own thread; it reposts itself from then on.
        HandlerThread handlerThread = new HandlerThread("threadTag");
        handlerThread.start();
        threadHandler = new Handler(handlerThread.getLooper());
        threadHandler.post(unreadVoiceRunnable());


    }




    private CustomDialog callModeDialog;

    /**
     * Runs on the thread that calls createHandler, so SendThread, the history thread and
     * RecordTimer use it to touch views safely.
     */
    @SuppressLint("HandlerLeak")
    private Handler createHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    mAdapter.notifyDataSetChanged();
                    mListView.setSelection(mListView.getCount() - 1);
                } else if (msg.what == 1) {
                    mAdapter.notifyDataSetChanged();
                } else if (msg.what == 2) {// send voice
                    Bundle b = msg.getData();
                    int code = b.getInt("code");
                    if (code == SBProtocol.OK) {

                    } else if (code == SBProtocol.FAIL) {
                        // The bundle holds "msg" only for FAIL results. The server message "-29"
                        // sets a call-mode flag on the watch store and opens a dialog that closes
                        // this screen.
                        if(b.getString("msg").equals("-29")){
                            application.putOnWatch("WatchMap_CallMode", true);
                            showCallModeDialog();
                        }
                        
                        showTip(SBProtocol.getErrorInfo(b.getString("msg"), getResources()));

                    } else if (code == SBProtocol.CON_FAIL) {
                        showTip(R.string.connectFail);
                    }
                    getVoice2List();
                    mAdapter.notifyDataSetChanged();
                    mListView.setSelection(mListView.getCount() - 1);
                } else if (msg.what == 3) {
                    // History result from getHistoryVoice; closes the progress dialog that
                    // onDateSet opened.
                    progressDialog.dismiss();
                    Bundle b = msg.getData();
                    int code = b.getInt("code");
                    if (code == SBProtocol.OK) {
                        // historyVioce stays null when the server returned an empty list, so a
                        // successful query can still show the no-voice tip.
                        if (application.historyVioce != null) {
                            datePickerDialog.dismiss();
                            Intent i = new Intent(Map_Voice_Activity_New.this,
                                    Map_Voice_History_Activity.class);
                            startActivity(i);

                            // 停止当前播放的语音
                            VoiceUtil.stopVoice();
                        } else {
                            showTip(R.string.voice_noVoice);
                        }
                    } else if (code == SBProtocol.FAIL) {
                        showTip(R.string.voice_queryVoiceFail);
                    } else if (code == SBProtocol.CON_FAIL) {
                        showTip(R.string.connectFail);
                    }
                } else if (msg.what == 4) {
                    try {
                        // The catch keeps a failed setSelection or refresh from escaping the
                        // handler.
                        if (position != -1) {
                            mListView.setSelection(position);
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Reacts to the "tbit.hasNewVoice" broadcast by reloading the list from the database and
     * clearing the watch store's new-voice flag. The receiver is registered here and unregistered
     * in onDestroy.
     */
    private void initBroadcast() {
        voiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("tbit.hasNewVoice")) {
                    getVoice2List();
                    application
                            .putOnWatch("WatchMap_Voice_hasNew", 0);
                    // Follows the user: near the end of the list it scrolls to the newest entry,
                    // otherwise the view stays put.
                    handler.sendEmptyMessage(needAutoScrool ? 0 : 1);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("tbit.hasNewVoice");
        registerReceiver(voiceReceiver, filter);
    }

    private void initView() {
        
        // Opening the screen counts as seeing the new voices, so the flag is cleared.
        application
                .putOnWatch("WatchMap_Voice_hasNew", 0);

        progressDialog = new CustomProgressDialog(this);

        // initSpinner
        rlTitle = (RelativeLayout) findViewById(R.id.rl_p2p_title);
        tvTitle = (TextView) findViewById(R.id.tv_title_voice);
        String childNickName;
        // Falls back to the generic "child" string when the bound record is missing or of another
        // type.
        try {
            childNickName = ((Bound) application
                    .getOnWatch("WatchMap_Bound")).getWristbandRemark();
        } catch (NullPointerException e) {
            childNickName = getString(R.string.child);
            e.printStackTrace();
        } catch (ClassCastException e) {
            childNickName = getString(R.string.child);
            e.printStackTrace();
        }

        // Send mode saved per wristband by onDestroy; defaults to 0 (group).
        sendVoiceType = application.sp.getInt(
                "chatroom_sendtype"
                        + application.getWristbandId(), 0);
        rlTitle.setVisibility(View.VISIBLE);

        titleSpinner = (Spinner) findViewById(R.id.spinner_title_voice);
        initSpinnerData(childNickName);
        spinnerAdapter = new SpinnerAdapter(this, spinnerData);
        spinnerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        titleSpinner.setAdapter(spinnerAdapter);
        // Any stored value other than 0 or 105 leaves the spinner on its default selection.
        if (sendVoiceType == 0) {
            titleSpinner.setSelection(GROUP_INDEX);
        } else if (sendVoiceType == 105) {
            titleSpinner.setSelection(CHILD_INDEX);
        }
        // Switching mode builds a fresh adapter over the same voiceList, reloads the list for the
        // new type and scrolls to the bottom.
        titleSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                            View view, int position, long id) {

                        // This position is the spinner parameter, which hides the scroll-position
                        // field of the same name.
                        if (position == 0) {
                            sendVoiceType = 0;
                        } else if (position == 1) {
                            sendVoiceType = 105;
                        }
                        mAdapter = new ChatMsgViewAdapterNew(
                                Map_Voice_Activity_New.this, voiceList,
                                handler);
                        mListView.setAdapter(mAdapter);
                        mAdapter.setListView(mListView);
                        mAdapter.setDBHelper(dbHelper);
                        mListView.setAdapter(mAdapter);
                        getVoice2List();
                        handler.sendEmptyMessage(0);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        findViewById(R.id.ib_doBack_voice).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        
        
        mListView = ((ListView) findViewById(R.id.lv_dateList_voice));
        // Automatic transcript scrolling is off; every scroll to the bottom is done with explicit
        // setSelection calls.
        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        mAdapter = new ChatMsgViewAdapterNew(this, voiceList, handler);
        mListView.setAdapter(mAdapter);

        mAdapter.setListView(mListView);
        mAdapter.setDBHelper(dbHelper);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // 获取可见项中位置最小的那一个
                    position = mListView.getFirstVisiblePosition();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

                // Example: with 50 items and 10 visible, auto-scroll turns off once the first
                // visible item is below 30, i.e. more than two screens from the end.
                if (firstVisibleItem < totalItemCount - visibleItemCount * 2) {
                    needAutoScrool = false;
                } else {
                    needAutoScrool = true;
                }

            }
        });

        mBtnRcd = (TextView) findViewById(R.id.tv_doRecording_voice);
        mRecorderView = (RecorderView) findViewById(R.id.rv_recorder_voice);
        mSensor = new SoundMeter();


        findViewById(R.id.ib_showSearchDialog_voice).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks isAdded first, because showing a fragment that is already added
                        // throws.
                        if (!datePickerDialog.isAdded()) {
                            datePickerDialog.show(
                                    getSupportFragmentManager(),
                                    "select date");
                        }
                    }
                });

        // The picker opens on today's date, and its year range covers last year and this year.
        Calendar calendar = new GregorianCalendar();
        // 初始化时间选择控件
        datePickerDialog = DatePickerDialog.newInstance(
                this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setYearRange(calendar.get(Calendar.YEAR) - 1,
                calendar.get(Calendar.YEAR));
    }

    private void showCallModeDialog() {
        // Built on first use only; its confirm button closes the dialog and then the whole screen.
        if(callModeDialog == null){
            callModeDialog = new CustomDialog(this, R.string.tip,
                    1);
            callModeDialog.setWhichViewShow(1, new int[]{R.string.voice_cannotRecording});
            callModeDialog.setConfirmBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callModeDialog.dismiss();
                    finish();
                }
            });
        }

        callModeDialog.show();
    }


    /**
     * 录音操作
     * */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;

        // Screen position of the record button; dragging above its top edge marks the clip as
        // cancelled.
        int[] location = new int[2];
        mBtnRcd.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
        int btn_rc_Y = location[1];

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            isOverTime = false;
            mBtnRcd.setBackgroundResource(R.drawable.btn_circle_pressed);
            mRecorderView.start();
            // Temporary negative id from getLastVoiceId: a last id of 12, or of -12, gives
            // "-13.amr". SendThread later replaces it with the server id.
            voiceName = -(getLastVoiceId() + 1) + ".amr";
            // False if SoundMeter failed to start; ACTION_MOVE tries again with the same name.
            isRecording = start(voiceName);
            // One timer thread per press; it exits once isRecording turns false or 15 seconds
            // pass.
            new Thread(new RecordTimer()).start();
            startVoiceT = System.currentTimeMillis();

            break;
        case MotionEvent.ACTION_MOVE:
            if (isOverTime) {
                mRecorderView.hide();

                return super.onTouchEvent(event);
            }
            if (isRecording == false) {
                isRecording = start(voiceName);

            }
            isCancleRecord = false;
            // A pointer above the button top shows the cancel state, and releasing there discards
            // the clip.
            if (event.getY() < btn_rc_Y) {// 滑动到范围外
                mRecorderView.cancle();
                isCancleRecord = true;
            } else {
                mRecorderView.recording();
                isCancleRecord = false;
            }
            break;
        case MotionEvent.ACTION_UP:
            mBtnRcd.setBackgroundResource(R.drawable.btn_circle_normal);
            // Clearing this flag also ends the RecordTimer loop.
            isRecording = false;
            if (isOverTime) {
                mRecorderView.hide();

                return super.onTouchEvent(event);
            }

            if (isCancleRecord) {
                mRecorderView.hide();
                // A cancelled clip is stopped and not kept: stop(false, 0) only ends polling and
                // resets the volume icon.
                stopRecoder();
                stop(false, 0);
                isCancleRecord = false;
            } else {

                try {
                    // Blocks the main thread for 500 ms while the recorder keeps running, before
                    // it is stopped.
                    Thread.sleep(500); // 睡眠500毫秒
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                stopRecoder();
                endVoiceT = System.currentTimeMillis();
                // Whole seconds, truncated: a 1.9 second hold gives 1.
                int time = (int) ((endVoiceT - startVoiceT) / 1000);

                String voicePath = new StringBuilder(String.valueOf(SBProtocol.TBIT_FILE_MY)).append(voiceName).toString();
                // An empty or non-AMR file is reported and dropped; stop(false, ...) still ends
                // the amplitude polling.
                if (FileUtil.isEmptyFile(voicePath)) {
                    showTip(R.string.voice_noFile);
                    stop(false, time);

                    mRecorderView.hide();
                    return ret;
                }
                if (!FileUtil.isStandardAmr(voicePath)) {
                    showTip(R.string.voice_errorFile);
                    stop(false, time);

                    mRecorderView.hide();
                    return ret;
                }

                // A clip is kept only if it is over 1024 bytes and lasts at least one whole
                // second; otherwise "too short" shows for 200 ms.
                if (FileUtil.getFileSize(voicePath) > 1024
                        && time >= 1) {
                    stop(true, time);
                    mListView.setSelection(mListView.getCount() - 1);
                    mRecorderView.hide();

                    
                } else {
                    stop(false, time);

                    mRecorderView.tooShort();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mRecorderView.hide();
                        }
                    }, 200);
                    return ret;
                }
            }
            break;
        // After an over-time stop, cancel only clears the flag, because the timer has already sent
        // the clip.
        case MotionEvent.ACTION_CANCEL:
            if (isRecording) {
                mRecorderView.hide();
                if (isOverTime) {
                    isOverTime = false;
                    break;
                }

                mBtnRcd.setBackgroundResource(R.drawable.btn_circle_normal);
                isRecording = false;
                stopRecoder();
                stop(false, 0);
            }
            break;
        default:
            System.out.println("default : " + event);
            break;
        }

        ret = super.onTouchEvent(event);
        return ret;
    }

    /**
     * Runs on its own thread and shares hasTime, isRecording and isOverTime with the touch
     * handler. Each loop posts the current length to the recorder view, sleeps 100 ms and adds
     * 0.1, so the cap is reached after about 150 loops.
     */
    class RecordTimer implements Runnable {

        @Override
        public void run() {
            // 计录音时长，如果已经到了15秒就自动停止并发送录音
            while (isRecording && hasTime < 15) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                       
                        mRecorderView
                                .setLength((int) hasTime);
                    }
                });
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                hasTime += 0.1;
            }
            // Leaving the loop at the cap means the clip is sent automatically with the real
            // elapsed seconds. Otherwise the loop ended because UP or CANCEL cleared isRecording.
            if (hasTime >= 15) {
                // Set before the post, so a release that follows sees the clip as already handled.
                isOverTime = true;
                hasTime = 0;
                endVoiceT = System.currentTimeMillis();
                final int time = (int) ((endVoiceT - startVoiceT) / 1000);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showTip(R.string.tip_moreThan15s);
                        mBtnRcd.setBackgroundResource(R.drawable.btn_circle_normal);
                        mRecorderView.hide();
                        stopRecoder();
                        stop(true, time);
                    }
                });
                isRecording = false;
                hasTime = 0;
            } else {
                isRecording = false;
                hasTime = 0;
            }
        }

    }

    /**
     * Starts SoundMeter writing to the given name and begins amplitude polling. Returns false
     * without scheduling the poll if start throws.
     */
    private boolean start(String name) {
        boolean ret = false;

        try {
            mSensor.start(name);

        } catch (Exception e) {
            return ret;
        }
        handler.postDelayed(mPollTask, POLL_INTERVAL);

        ret = true;
        return ret;
    }

    /**
     * Exceptions are swallowed, so stopping a recorder that never started does nothing.
     */
    private void stopRecoder() {
        try {
            mSensor.stop();

        } catch (Exception ex) {
        }

    }

    /**
     * Always stops amplitude polling and resets the volume icon. With isUp set it also records a
     * new outgoing clip and starts its upload.
     */
    private void stop(boolean isUp, int time) {
        handler.removeCallbacks(mPollTask);

        mRecorderView.setVolume(R.drawable.ic_volume_1);

        if (isUp) {
            // New clip: guard id -1, status 0 before the upload result, type taken from the
            // current spinner mode.
            VoiceMessage v = new VoiceMessage();
            v.setGuardId(-1);
            v.setLength(time);
            v.setVoiceId(-(getLastVoiceId() + 1));
            v.setTime(DateTimeUtil.getDate());
            v.setWristbandId(application.getWristbandId());

            v.setStatus(0);
            v.setType(sendVoiceType);

            voiceList.add(v);

            dbHelper.insertVoiceData(v.getVoiceId(), v.getGuardId(),
                    v.getWristbandId(), v.getTime(), v.getLength(),
                    1, v.getStatus(), v.getType());

            // This counter sizes getVoice2List's query (counter + 20 rows), so each sent clip
            // widens the window that gets reloaded.
            int voiceNum = (Integer) application.getOnWatch("WatchMap_Voice_New");
            application.putOnWatch("WatchMap_Voice_New", voiceNum + 1);

            mAdapter.notifyDataSetChanged();

            mListView.setSelection(mListView.getCount() - 1);

            // 发送语音
            new SendThread(time, v.getTime(), sendVoiceType).start();
        }
    }
    
    /**
     * Uploads one clip. The entry and file name are taken in the constructor, so a later recording
     * does not change what this thread sends. The time argument is not stored.
     */
    class SendThread extends Thread {
        private int length;
        private int type;
        private VoiceMessage voice;
        private String name;

        public SendThread(int length, String time, int type) {
            this.length = length;
            this.type = type;
            this.voice = voiceList.get(voiceList.size() - 1);
            this.name = voiceName;
        }

        @Override
        public void run() {
            // The upload path is built from external storage plus "/tbit_watch/my/", while
            // onTouchEvent checked the file through SBProtocol.TBIT_FILE_MY.
            SResponse response = SBHttpClient.sendVoice(
                    application.getWristbandId(),
                    length,
                    Environment.getExternalStorageDirectory()
                            + "/tbit_watch/my/" + name, type,
                    Map_Voice_Activity_New.this);

            // A null response posts nothing, so the entry stays at status 0 in the list.
            if (response != null) {
                Bundle bundle = new Bundle();
                Message message = new Message();
                message.what = 2;
                bundle.putInt("code", response.getCode());

                // Uses voice, the entry taken when this thread was created. stop() appended it
                // just before creating this thread.
                if (response.getCode() == SBProtocol.OK) {
                    voice.setStatus(1);
                    try {
                        // Result is "id,time": for "57,t" the row with the temporary negative id
                        // becomes 57 with time t, and the file is copied to "/tbit_watch/57.amr".
                        String[] result = ((String) response.getResult())
                                .split(",");
                        String id = result[0];
                        String time = result[1];

                        // 修改数据库中的id = 语音id，时间replaceVoice
                        dbHelper.replaceVoice(voice.getVoiceId(),
                                Integer.parseInt(id),
                                application.getGuardianId(),
                                application.getWristbandId(), time, length,
                                voice.getType());
                        voice.setTime(time);
                        voice.setVoiceId(Integer.parseInt(id));

                        mAdapter.addUnreadVoiceId(voice.getVoiceId());

                        File fromFile = new File(
                                Environment.getExternalStorageDirectory()
                                        + "/tbit_watch/my/" + name);
                        File toFile = new File(
                                Environment.getExternalStorageDirectory()
                                        + "/tbit_watch/" + id
                                        + ".amr");
                        FileUtil.copyFile(fromFile, toFile, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any code other than OK marks the entry and its database row with status 2;
                    // only FAIL also passes the server message on.
                    voice.setStatus(2);

                    dbHelper.setVoiceStatus(voice.getVoiceId(),
                            2);
                    if (response.getCode() == SBProtocol.FAIL) {
                        bundle.putString("msg", response.getMsg());
                    }
                }
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }

    }

    /**
     * Absolute value of the last entry's id, or 0 for an empty list. For example -13 gives 13, so
     * the next temporary id is -14.
     */
    private int getLastVoiceId() {
        int lastId = 0;
        if (voiceList != null && voiceList.size() > 0) {
            lastId = voiceList.get(voiceList.size() - 1).getVoiceId();
            lastId = lastId > 0 ? lastId : -lastId;
        }
        return lastId;
    }

    /**
     * Runs on the main thread every POLL_INTERVAL ms, reposting itself until stop() removes it.
     */
    private Runnable mPollTask = new Runnable() {

        @Override
        public void run() {
            double amp = mSensor.getAmplitude();
            updateDisplay(amp);
            handler.postDelayed(mPollTask, POLL_INTERVAL);

        }
    };

    private void updateDisplay(double signalEMA) {

        // The amplitude is truncated to an int: 0–1 is level 1 and 2–5 level 2; 6–9 and any other
        // value, negatives included, are level 3. For example 4.8 gives 4, which is level 2.
        switch ((int) signalEMA) {
        case 0:
        case 1:
            mRecorderView.setVolume(R.drawable.ic_volume_1);
            break;
        case 2:
        case 3:
        case 4:
        case 5:
            mRecorderView.setVolume(R.drawable.ic_volume_2);
            break;
        case 6:
        case 7:
        case 8:
        case 9:
            mRecorderView.setVolume(R.drawable.ic_volume_3);
            break;
        default:
            mRecorderView.setVolume(R.drawable.ic_volume_3);
            break;
        }
    }
    
    /**
     * Replaces voiceList from the database for the current send mode, up to the new-voice counter
     * plus 20 rows. If the counter lookup fails it defaults to 1, giving 21 rows.
     */
    private void getVoice2List() {
        voiceList.clear();

        int voiceNum = 1;
        try {
            voiceNum = (Integer) application
                    .getOnWatch("WatchMap_Voice_New");
        } catch (Exception e) {
        }

        List<VoiceMessage> voiceTemp;
        if (sendVoiceType == 0) {
            voiceTemp = dbHelper.getGroupVoiceMessage(
                    application.getWristbandId(), voiceNum + 20);
            // Clears the unread count for the mode being viewed before updateUnread refreshes the
            // spinner badges.
            application
                    .putOnWatch("Voice_hasNew_GROUP", 0);
        } else {
            voiceTemp = dbHelper.getChildVoiceMessage(
                    application.getWristbandId(), voiceNum + 20);
            application
                    .putOnWatch("Voice_hasNew_CHILD", 0);
        }
        updateUnread();
        voiceList.addAll(voiceTemp);
    }

    @Override
    protected void onDestroy() {
        // This flag is what ends the unread polling: the next scheduled run finds it set and
        // stops.
        isStop = true;
        threadHandler.removeCallbacks(unreadVoiceRunnable());
        if (voiceReceiver != null) {
            unregisterReceiver(voiceReceiver);
        }

        // Saves the mode under the per-wristband key that initView reads on the next visit.
        application.sp.edit()
                .putInt("chatroom_sendtype"
                        + application.getWristbandId(), sendVoiceType).commit();
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }
    private DatePickerDialog datePickerDialog;
    /**
     * Queries one day from 00:00:00 to 23:59:59 on a worker thread and reports back through
     * message 3.
     */
    private void getHistoryVoice(final String date) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                String startTime = date + " 00:00:00";
                String endTime = date + " 23:59:59";
                int timeDifference = 0;
                // Without a stored time zone the range is sent unchanged; otherwise both ends are
                // converted with parseTimeToBeijing using the stored offset.
                if (!application.getOnGlobal().containsKey("WatchMap_timeZone")) {
                    timeDifference = 0;
                } else {
                    timeDifference = (Integer) application
                            .getOnWatch("WatchMap_timeZone");
                }

                if (timeDifference != 0) {
                    startTime = StringUtils.parseTimeToBeijing(startTime,
                            timeDifference);
                    endTime = StringUtils.parseTimeToBeijing(endTime,
                            timeDifference);
                }

                SResponse response = SBHttpClient.getVoiceHistory(
                        application.getWristbandId(), startTime, endTime);
                if (response != null) {
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    message.what = 3;
                    bundle.putInt("code", response.getCode());
                    // historyVioce is reset on each successful query and filled only when the
                    // result is non-empty; message 3 relies on this.
                    if (response.getCode() == SBProtocol.OK) {
                        application.historyVioce = null;
                        List<VoiceQuery> temp = (ArrayList<VoiceQuery>) response
                                .getResult();
                        if (temp.size() > 0) {
                            application.historyVioce = new ArrayList<VoiceMessage>();
                            for (VoiceQuery v : temp) {
                                application.historyVioce.add(v
                                        .transToVM());
                            }
                        }
                    }
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Each call returns a new instance. It runs on threadHandler's thread and passes the id list
     * to the adapter, then asks the main thread to refresh. After any non-null response it
     * schedules a fresh instance 10 seconds later, so a null response ends polling.
     */
    private Runnable unreadVoiceRunnable() {
        return new Runnable() {

            @Override
            public void run() {
                if (!isStop) {
                    Log.d("map voice", "get unread voice");
                    SResponse response = SBHttpClient
                            .getUnreadVoiceIds(application.getWristbandId());
                    if (response != null) {
                        if (response.getCode() == SBProtocol.OK) {
                            mAdapter.setUnreadVoiceIds((List<Integer>) response
                                    .getResult());
                            handler.sendEmptyMessage(1);
                        }

                        threadHandler.postDelayed(unreadVoiceRunnable(), 10000);
                    }
                }
            }
        };
    }

    @Override
    public void finish() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // 停止当前播放的语音
        VoiceUtil.stopVoice();

        super.finish();
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year,
            int month, int day) {
        progressDialog.setMessage(getString(R.string.voice_queringHistoryVoice));
        progressDialog.show();
        getHistoryVoice(year + "-" + (month + 1) + "-" + day);
        
    }

    /**
     * Shows a short toast from a string resource.
     */
    private void showTip(int tipId){
        showTip(getString(tipId));
    }
    private void showTip(String tipContent){
        Toast.makeText(Map_Voice_Activity_New.this, tipContent, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts the analytics session for this screen; onPause ends it.
     */
    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }
    /**
     * Adds the group entry first and the child entry second, the order GROUP_INDEX, CHILD_INDEX
     * and onItemSelected expect. Badge counts come from the watch store.
     */
    private void initSpinnerData(String childName) {
        VoiceSpinner spinnerGroup = new VoiceSpinner();
        spinnerGroup.setName(getString(R.string.title_spinner_broadcast));
        spinnerGroup.setIconResId(R.drawable.ic_action_spinner_group);
        spinnerGroup.setUnread(getGroupUnread());
        spinnerData.add(spinnerGroup);

        VoiceSpinner spinnerChild = new VoiceSpinner();
        spinnerChild.setName(getString(R.string.title_spinner_toChildOnly)
                + childName);
        spinnerChild.setIconResId(R.drawable.ic_action_spinner_child);
        spinnerChild.setUnread(getChildUnread());
        spinnerData.add(spinnerChild);
    }

    /**
     * Casts the stored value to Integer, so the "Voice_hasNew_GROUP" key must hold an Integer.
     */
    private int getGroupUnread() {
        return (Integer) application.getOnWatch("Voice_hasNew_GROUP");
    }

    private int getChildUnread() {
        return (Integer) application.getOnWatch("Voice_hasNew_CHILD");
    }

    /**
     * Refreshes both spinner badges; it needs initSpinnerData and spinnerAdapter set up first.
     */
    private void updateUnread() {
        spinnerData.get(0).setUnread(getGroupUnread());
        spinnerData.get(1).setUnread(getChildUnread());
        spinnerAdapter.notifyDataSetChanged();
    }

}
