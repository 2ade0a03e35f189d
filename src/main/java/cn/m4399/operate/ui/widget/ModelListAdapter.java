/*
 * Abstract list adapter over Coupon objects. Subclasses set mContext and fill rows in getView, and
 * updateData replaces the list and tells the attached list view to redraw.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import cn.m4399.recharge.model.Coupon;

/**
 * 数据列表的adapter，通过 list 显示数据数据
 */
public abstract class ModelListAdapter extends BaseAdapter {
    protected Context mContext;
    protected List<Coupon> data;

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed as an Integer, not the Coupon stored at that
        // position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }

    /**
     * 刷新显示
     */
    public void updateData(List<Coupon> coupons) {
        data = coupons;
        notifyDataSetChanged();
    }
}
