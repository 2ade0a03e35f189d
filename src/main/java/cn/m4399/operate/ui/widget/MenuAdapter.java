/*
 * Shows menu entries as icon-and-label cells, where each NameValue holds resource names: the name
 * is looked up as a string and the value as a drawable. setItems replaces the list and notifies
 * the view, so the menu redraws with the new entries.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.info.NameValue;
import cn.m4399.recharge.utils.common.ResUtils;

import java.util.List;

/***
 * 广场菜单适配器
 */
public class MenuAdapter extends BaseAdapter {
	protected Context mContext;
	private List<NameValue> items;

	public MenuAdapter(Context context, List<NameValue> items) {
		this.mContext = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getView is not asked for any cell until setItems
		// supplies entries.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId return fixed values, so a cell can only be identified by its
		// position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NameValue nameValueInfo = items.get(position);
		View view = LayoutInflater.from(mContext).inflate(ResUtils.getLayoutId("m4399_ope_index_item"), null);
		ImageView icon = (ImageView) view.findViewById(ResUtils.getId("icon"));
		TextView name = (TextView) view.findViewById(ResUtils.getId("name_tv"));
		// Both lookups go through ResUtils by name, so each NameValue must name a string and a
		// drawable that exist.
		name.setText(ResUtils.getString(nameValueInfo.getName()));
		icon.setImageResource(ResUtils.getDrawableId(nameValueInfo.getValue()));
		return view;
	}

	public void setItems(List<NameValue> items) {
		this.items = items;
		notifyDataSetChanged();
	}
}
