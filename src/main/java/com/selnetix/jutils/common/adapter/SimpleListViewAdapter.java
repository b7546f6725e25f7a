/*
 * A BaseAdapter that shows each list item as one line of text in a row built in code, with no
 * layout file. Numbers and strings are shown through toString; other objects go through
 * JMapUtils.getJMap and show its value when one is returned. The gravity given at construction,
 * centered by default, sets the text alignment and padding of every row.
 */
package com.selnetix.jutils.common.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnetix.jutils.entity.JMap;
import com.selnetix.jutils.entity.JMapUtils;

import java.util.List;

/**
 * 简单列表adapter
 */
public class SimpleListViewAdapter extends BaseAdapter {
    private static final int DEFAULT_GRAVITY = Gravity.CENTER;
    /**
     * Fixed id given to the TextView in createItemView so that getView can find it again in new
     * rows.
     */
    private static final int ID_TV = 1;

    private Context mContext;
    private List<?> mDatas;
    private int mTextViewGravity;

    public SimpleListViewAdapter(Context context) {
        this(context, null);
    }

    public SimpleListViewAdapter(Context context, List<?> datas) {
        this(context, datas, DEFAULT_GRAVITY);
    }

    public SimpleListViewAdapter(Context context, List<?> datas, int gravity) {
        mContext = context;
        mDatas = datas;
        mTextViewGravity = gravity;
    }

    /**
     * A null list is accepted; getCount then returns 0 and the list shows no rows.
     */
    public void setDatas(List<?> newDatas) {
        mDatas = newDatas;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return null == mDatas ? 0 : mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = createItemView(mContext, mTextViewGravity);
            // ID_TV is the id createItemView assigns to the row's only TextView.
            holder.tv_name = convertView.findViewById(ID_TV);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Object object = mDatas.get(position);
        if ((object instanceof Number) || (object instanceof String)) {
            holder.tv_name.setText(object.toString());
        } else {
            JMap jMap = JMapUtils.getJMap(object);
            // When getJMap returns null, the text is left unchanged, so a recycled row keeps its
            // previous text.
            if (null != jMap) holder.tv_name.setText(jMap.value);
        }
        return convertView;
    }

    private View createItemView(Context context, int gravity) {
        RelativeLayout relativeLayout = new RelativeLayout(context);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        relativeLayout.setLayoutParams(params);
        TextView tv = new TextView(context);
        RelativeLayout.LayoutParams params_tv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        tv.setGravity(gravity);
        // CENTER gets 20 px of padding above and below, LEFT gets 20 px on every side, and any
        // other gravity gets no padding.
        if (gravity == Gravity.CENTER) tv.setPadding(0, 20, 0, 20);
        else if (gravity == Gravity.LEFT) tv.setPadding(20, 20, 20, 20);

        tv.setId(ID_TV);
        tv.setLayoutParams(params_tv);
        relativeLayout.addView(tv);
        return relativeLayout;
    }

    private class ViewHolder {
        private TextView tv_name;
    }
}
