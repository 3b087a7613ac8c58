/*
 * Lists geofences from a list of Geo objects kept by reference, not copied. Each row shows the
 * fence name, its deviant value as text, and two check boxes for in- and out-warnings. Recycled
 * rows are reused through a ViewHolder kept as the view tag.
 */
package com.norrerix.child_watch.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.bean.Geo;

import java.util.List;

public class AreaSetAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private List<Geo> list;

    public AreaSetAdapter(Context context, List<Geo> list) {
        layoutInflater = LayoutInflater.from(context);
        this.list = list;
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
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        if (view == null) {
            // Inflating with a null parent means the root layout params of item_fence are ignored.
            view = layoutInflater.inflate(R.layout.item_fence, null);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) view.findViewById(R.id.tv_fenceName);
            viewHolder.deviant = (TextView) view.findViewById(R.id.tv_fenceRadius);
            viewHolder.in = (CheckBox) view.findViewById(R.id.cb_inWarn);
            viewHolder.out = (CheckBox) view.findViewById(R.id.cb_outWarn);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Only a warn value of exactly 1 checks the box; 0 or any other value unchecks it, which
        // also clears state left from a recycled row.
        viewHolder.in.setChecked(list.get(position).getInWarn() == 1 ? true : false);
        viewHolder.out.setChecked(list.get(position).getOutWarn() == 1 ? true : false);
        viewHolder.name.setText(list.get(position).getName());
        // getDeviant() must be non-null here, since toString() is called on it directly.
        viewHolder.deviant.setText(list.get(position).getDeviant().toString());
        return view;
    }


    private class ViewHolder {
        TextView name;
        TextView deviant;
        CheckBox in;
        CheckBox out;
    }

}
