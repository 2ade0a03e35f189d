/*
 * Base list adapter over a list of PictureItem values. Subclasses use the helpers to fetch a typed
 * item, inflate a layout and find child views by resource name, then override getView to build
 * each row. updateData replaces the list and triggers a redraw of the attached list.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import cn.m4399.operate.info.PictureItem;
import cn.m4399.recharge.utils.common.ResUtils;

public class ItemListAdapter extends BaseAdapter {
    protected Context mContext;
    protected List<? extends PictureItem> data;

    public ItemListAdapter(Context context, List<? extends PictureItem> data) {
        mContext = context;
        this.data = data;
    }

    /**
     * The cast is unchecked and the caller picks T, so a mismatch with the real element type fails
     * with ClassCastException where the result is used, not here.
     */
    protected <T extends PictureItem> T getItemAt(int position) {
        return (T) data.get(position);
    }

    protected <T extends View> T findViewByName(View view, String name) {
        return view.findViewById(ResUtils.getId(name));
    }

    protected View inflateLayout(String layoutName) {
        return LayoutInflater.from(mContext).inflate(ResUtils.getLayoutId(layoutName), null);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }

    public void updateData(List<? extends PictureItem> data) {
        this.data = data;
        notifyDataSetChanged();
    }
}
