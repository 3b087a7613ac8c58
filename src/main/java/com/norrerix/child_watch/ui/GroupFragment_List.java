/*
 * Shows the groups linked to the current wristband in a list, loads them from the server on a
 * worker thread, and lets a group's creator delete it. updateData shows the progress dialog and
 * starts getGroupRunnable, and deleteGroup starts its own thread. Both post a Message to handler,
 * which runs on the UI thread, dismisses the dialog, and then either updates data or shows an
 * error. data is the list the adapter holds, so it changes only inside the handler, followed by
 * notifyDataSetChanged. hideControl takes effect only if it is called before onCreateView.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.bean.WristbandGroup;
import com.norrerix.child_watch.util.ToastUtil;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 亲友圈列表
 */
public class GroupFragment_List extends Fragment {

    private SBApplication application;
    private View view;
    private ListView listView;
    /**
     * The same list object is handed to the adapter in initView. It is cleared and refilled but
     * never replaced, so the adapter sees each change once notifyDataSetChanged is called.
     */
    private List<WristbandGroup> data;
    private GroupAdapter adapter;
    private CustomProgressDialog progressDialog;
    /**
     * Holds only the latest load thread, which onDestroy interrupts. Delete threads are not stored
     * here.
     */
    private Thread updateThread;
    /**
     * Values of Message.what that tell the handler which request a reply belongs to.
     */
    private final int HANDLER_GROUP_GET = 1;
    private final int HANDLER_GROUP_DELETE = 2;
    /**
     * Cleared by hideControl and read only in initView, so it matters only when set before the
     * view is created.
     */
    private boolean isMain = true;
    private View emptyView;
    private TextView emptyText;

    /**
     * Bound to the thread that created the fragment, the UI thread, so it is the place where data
     * and the adapter may be touched. It reads "code" from the Bundle. On OK a load carries "list"
     * and a delete carries arg1; otherwise "msg" may hold the server's error.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A result that comes after the fragment has left its screen has nowhere to show.
            if (!isAdded())
                return;
            Bundle data = msg.getData();
            int code = data.getInt("code");
            switch (msg.what) {
                case HANDLER_GROUP_GET:
                    // Dismissed before either outcome, so the dialog opened by updateData or the
                    // delete menu comes down once a reply arrives.
                    progressDialog.dismiss();
                    if (code == SBProtocol.OK) {
                        // Clear followed by addAll replaces the whole list with the server's copy,
                        // so rows from an earlier load cannot linger or repeat.
                        GroupFragment_List.this.data.clear();
                        ArrayList<WristbandGroup> wristbandGroups = data.getParcelableArrayList("list");
                        GroupFragment_List.this.data.addAll(wristbandGroups);
                        adapter.notifyDataSetChanged();
                    } else {
                        // connectFail is the default tip. Only a FAIL code brings a server msg to
                        // turn into readable text; any other non-OK code keeps the default.
                        String tip = getString(R.string.connectFail);
                        if (code == SBProtocol.FAIL)
                            tip = SBProtocol.getErrorInfo(data.getString("msg"), getResources());
                        ToastUtil.show(getActivity(), tip);
                        // The error dialog gets a new getGroupRunnable, so a retry runs a fresh
                        // load.
                        application.showErrorDialog(getActivity(), getGroupRunnable(), getString(R.string.group_list));
                    }
                    break;
                case HANDLER_GROUP_DELETE:
                    progressDialog.dismiss();
                    if (code == SBProtocol.OK) {
                        ToastUtil.show(getActivity(), R.string.deleteSuc);
                        // The row is removed here on the UI thread. arg1 carries the group's id,
                        // as a reload meanwhile may have moved its row.
                        for (WristbandGroup g : GroupFragment_List.this.data) {
                            if (g.getTeamId() == msg.arg1) {
                                GroupFragment_List.this.data.remove(g);
                                // Breaking right after remove is needed, because continuing the
                                // for-each over the changed list would throw.
                                break;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        String tip = getString(R.string.connectFail);
                        if (code == SBProtocol.FAIL)
                            tip = SBProtocol.getErrorInfo(data.getString("msg"), getResources());
                        ToastUtil.show(getActivity(), tip);
                        application.showErrorDialog(getActivity(), getGroupRunnable(), getString(R.string.group_list));
                    }
                    break;

            }
        }
    };

    public void hideControl() {
        isMain = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("group list", "on create view");
        view = inflater.inflate(R.layout.fragment_group_list, container, false);
        application = SBApplication.getInstance();
        initView();
        // The first load starts as soon as the view exists, so the screen opens with the loading
        // dialog.
        updateData();
        return view;
    }

    private void initView() {
        progressDialog = new CustomProgressDialog(getActivity());
        data = new ArrayList<>();
        listView = (ListView) view.findViewById(R.id.lv_list_listFrag);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        adapter = new GroupAdapter(getActivity(), data);
        adapter.setCurWatchId(application.getWristbandId());
        emptyView = view.findViewById(R.id.emptyView);
        emptyText = (TextView) view.findViewById(R.id.tv_emptyText);
        // The empty view shows whenever data is empty, including before the first load returns.
        listView.setEmptyView(emptyView);
        // In the non-main use the adapter hides its setting controls and the empty text switches
        // to group_empty.
        if (!isMain) {
            adapter.hideSetting();
            emptyText.setText(getString(R.string.group_empty));
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), Group_WristbandList_Activity.class);
                // position indexes data directly, which is valid because the adapter draws its
                // rows from this same list.
                intent.putExtra("groupId", data.get(position).getTeamId());
                intent.putExtra("groupName", data.get(position).getTeamName());
                intent.putExtra("createId", data.get(position).getCreateId());
                // getActivity is cast to GroupActivity, so this fragment must be hosted by that
                // activity.
                intent.putExtra("isMain", ((GroupActivity) getActivity()).isMain());
                getActivity().startActivityForResult(intent, 1);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Only the group's creator may delete it. createId must equal the current
                // wristband id; otherwise a toast explains and no menu opens.
                if (data.get(position).getCreateId() != application.getWristbandId()) {
                    ToastUtil.show(getActivity(), R.string.group_cannotDelete);
                } else {
                    // A one-item menu whose single entry triggers the delete.
                    final String[] apply = new String[]{getString(R.string.delete)};
                    new AlertDialog.Builder(getActivity()).setItems(apply, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressDialog.setMessage(getString(R.string.tip_deleting));
                            progressDialog.show();
                            // The team id is read at tap time and carried through the request, so
                            // the row can later be found by id rather than by position.
                            deleteGroup(data.get(position).getTeamId());
                        }
                    }).show();
                }
                // Returning true consumes the long press, so the normal item click does not fire
                // as well.
                return true;
            }
        });
    }

    /**
     * Shows the loading dialog first. The handler dismisses it when the result comes back.
     */
    public void updateData() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        getGroup();
    }

    /**
     * 是否能继续创建群组
     */
    public boolean canAddGroup() {
        // Counts the groups in data that the current wristband created; creation stays allowed
        // while the count is below two. Example: creators 5, 5 and 7 with id 5 give count 2, so it
        // returns false. The answer reflects only the last loaded list.
        int count = 0;
        int id = application.getWristbandId();
        for (WristbandGroup g : data) {
            if (g.getCreateId() == id)
                ++count;
        }
        return count < 2;
    }

    private void getGroup() {
        updateThread = new Thread(getGroupRunnable());
        updateThread.start();
    }

    private Runnable getGroupRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread because the HTTP call blocks. A null response sends no
                // message, so the handler never hears of that attempt.
                SResponse response = SBHttpClient.getGroupByWId(application.getWristbandId());
                if (response != null) {
                    Message message = handler.obtainMessage();
                    message.what = HANDLER_GROUP_GET;
                    Bundle data = new Bundle();
                    data.putInt("code", response.getCode());
                    if (response.getCode() == SBProtocol.OK) {
                        // The result is cast to an ArrayList of Parcelable so the Bundle can carry
                        // it to the handler.
                        data.putParcelableArrayList("list", (ArrayList<? extends Parcelable>) response.getResult());
                    } else {
                        data.putString("msg", response.getMsg());
                    }
                    message.setData(data);
                    handler.sendMessage(message);
                }
            }
        };
    }

    /**
     * groupId is also used to remove the row once the server confirms.
     */
    private void deleteGroup(final int groupId) {
        // A new thread for each delete. It is not stored in updateThread, so onDestroy does not
        // interrupt it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SResponse response = SBHttpClient.deleteGroup(groupId);
                if (response != null) {
                    Message message = handler.obtainMessage();
                    Bundle data = new Bundle();
                    message.what = HANDLER_GROUP_DELETE;
                    data.putInt("code", response.getCode());
                    if (response.getCode() == SBProtocol.OK) {
                        // The group's id is passed to the handler, which removes its row.
                        message.arg1 = groupId;
                    } else {
                        data.putString("msg", response.getMsg());
                    }
                    message.setData(data);
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 triggers a reload.
        if (resultCode == 1) {
            updateData();
        }
    }

    @Override
    public void onDestroy() {
        // interrupt only sets a flag, so a blocking HTTP call may still finish. The isAdded check
        // in the handler drops such a late reply.
        if (updateThread != null) {
            try {
                updateThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

}
