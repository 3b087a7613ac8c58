/*
 * Binds a list of guardian Bound records to rows inflated from item_guardian, reusing rows through
 * a ViewHolder stored as the view tag. Each row shows the guardian's remark, orange for the main
 * guardian and gray otherwise, a label with the guardian order as a circled number, and an icon.
 * The icon starts as the main or vice drawable and is replaced by a photo file for that guardian
 * when one exists on disk.
 */
package com.norrerix.child_watch.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Bound;
import com.norrerix.child_watch.util.NumWithCircleTranslater;
import com.norrerix.child_watch.widgets.CircleImageView;

import java.io.File;
import java.util.List;

/**
 * 看护人管理适配器
 */
public class GuardianMgrAdapter extends BaseAdapter {

    /**
     * Held by reference; the caller changes this list and then calls notifyDataSetChanged.
     */
    private List<Bound> list;// 看护人、Bound集合
    private LayoutInflater layoutInflater;// 视图指针
    private Context context;// Activity界面

    public GuardianMgrAdapter(Context context, List<Bound> data) {
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.list = data;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not tied to a guardian.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (null == convertView) {//加载看护人列表
            convertView = layoutInflater.inflate(R.layout.item_guardian, null);
            vh = new ViewHolder();
            vh.guardianIcon = (CircleImageView) convertView.findViewById(R.id.icon_guardian);
            vh.guardianRemark = (TextView) convertView.findViewById(R.id.name_guardian);
            vh.guardianNo = (TextView) convertView.findViewById(R.id.no_guardian);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        vh.guardianRemark.setText(list.get(position).getGuardianRemark());
        //主看护人名字显示颜色选择
        vh.guardianRemark.setTextColor(list.get(position).getIsMain() == 1 ? context.getResources().getColor(R.color.orange) : context.getResources().getColor(R.color.gray_6));
        vh.guardianNo.setText(context.getString(R.string.gm_guardian_no) + NumWithCircleTranslater.getNumWithCircle(list.get(position).getGuardianOrder()));
        // Guardian id 7, for example, gives the prefix followed by "g7.jpg".
        String iconName = SBProtocol.TBIT_FILE_ICON + "g" + list.get(position).getGuardianId() + ".jpg";
        // The default icon is set first so a reused row does not keep the previous guardian's
        // photo when this guardian has none.
        vh.guardianIcon.setImageResource(list.get(position).getIsMain() == 1 ? R.drawable.ic_main_guardian : R.drawable.ic_vice_guardian);
        if (new File(iconName).exists()) {
            vh.guardianIcon.setImageBitmap(BitmapFactory.decodeFile(iconName));
        }
        vh.guardianIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        return convertView;
    }

    private class ViewHolder {
        CircleImageView guardianIcon;
        TextView guardianRemark;
        TextView guardianNo;
    }
}
