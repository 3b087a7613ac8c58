/*
 * Fragment listing offline map downloads. It reads the entries from the parent
 * OfflineMapActivityBaidu's provinces tab and sends start, stop and remove commands back to that
 * tab by city id. A tap acts on the download according to its status. A long press stops an active
 * download and asks in a dialog whether to delete it. After a tap or a confirmed delete,
 * setLocalUpdate reads the list from the tab again and pushes it into the adapter.
 */
package com.norrerix.child_watch.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.widgets.LongTimeHandleDialog;

import java.util.ArrayList;

public class DownloadFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener{
    private OfflineMapActivityBaidu parentActivity;
    private DownloadAdapter adapter;
    private ArrayList<MKOLUpdateElement> updateElements;
    private ListView listView;

    private View view;

    private LongTimeHandleDialog dialog;

    /**
     * Saved on long press so the confirm listener deletes the row that was pressed.
     */
    private int currentLongclickedPosition = 0;

    /**
     * Creates the adapter on first call and reuses it afterwards; onCreateView must already have
     * set listView.
     */
    public void setUpdateElements(ArrayList<MKOLUpdateElement> updateElements) {
        this.updateElements = updateElements;
        if (adapter == null) {
            adapter = new DownloadAdapter(getActivity(),updateElements);
            listView.setAdapter(adapter);
        } else {
            adapter.onDataChange(updateElements);
        }
    }

    private void initView() {
        listView =(ListView) view.findViewById(R.id.list_view_download);
        TextView emptyView = (TextView) view.findViewById(R.id.empty_list_tv);
        listView.setEmptyView(emptyView);
    }

    /**
     * Always rereads the list from the provinces tab, so this view follows the tab's current
     * state.
     */
    private void setLocalUpdate() {
        updateElements = parentActivity.getProvincesTab().getDownloadLists();
        setUpdateElements(updateElements);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_download, container, false);
        initView();

        parentActivity = (OfflineMapActivityBaidu)getActivity();
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Status 1 pauses the download. Status 3 below 100 percent, or an element flagged for
        // update, starts it. Status 6 or 8 only shows a toast. In every case the list is refreshed
        // afterwards.
        MKOLUpdateElement e = updateElements.get(position);
        if (e.status == 1) {
            stopDownload(e.cityID);
            makeToast("暂停");
        } else if (e.status == 3 && e.ratio != 100) {
            startDownload(e.cityID);
        } else if(e.update){
            startDownload(e.cityID);
        }else if(e.status==6||e.status==8){
            Toast.makeText(getActivity(), "下载出现问题，请长按删除重新下载。",  Toast.LENGTH_SHORT).show();
        }

        setLocalUpdate();
    }
    private void makeToast(String s) {
        Toast.makeText(getActivity(),s,Toast.LENGTH_SHORT).show();
    }

    private void startDownload(int id) {
        parentActivity.getProvincesTab().startDownload(id);
    }

    private void stopDownload(int id) {
        parentActivity.getProvincesTab().stopDownload(id);
    }

    private void remove(int id) {
        parentActivity.getProvincesTab().remove(id);
    }

    private void remove(ArrayList<Integer> ids) {
        for (int id:ids) {
            remove(id);
        }
    }

    private void startDownload(ArrayList<Integer> ids) {
        for (int id : ids) {
            startDownload(id);
        }
    }

    private void stopDownload(ArrayList<Integer> ids) {
        for (int id : ids) {
            stopDownload(id);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        currentLongclickedPosition = position;
        MKOLUpdateElement e = updateElements.get(position);
        // An active download is stopped before the dialog appears, whether or not the user
        // confirms the deletion.
        if (e.status == 1) {
            stopDownload(e.cityID);
        }

        createDialog("是否删除" + updateElements.get(position).cityName + "离线地图？", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the saved position instead of the callback parameter, then refreshes and
                // hides the dialog.
                remove(updateElements.get(currentLongclickedPosition).cityID);
                setLocalUpdate();
                dialog.hide();
            }
        });
        return true;
    }

    /**
    创建dialog
     */
    private void createDialog(String content,View.OnClickListener confirmListener) {
        // A new dialog is built on each call; the shared field lets the cancel and confirm
        // listeners hide the one currently shown.
        dialog = new LongTimeHandleDialog(parentActivity, R.string.offlineMap);
        dialog.showAndHideView(true,false);
        dialog.setDialogText(content);
        dialog.setCancleListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.hide();
            }
        });
        dialog.setConfirmListener(confirmListener);
        dialog.show();
    }
}
