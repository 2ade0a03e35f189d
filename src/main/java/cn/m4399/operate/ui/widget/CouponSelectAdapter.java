/*
 * Renders the coupon choice list, marking the row whose serial matches the stored selection with
 * the chosen icon and every other row with the unchosen one. setSelectedSerial only updates the
 * stored serial; rows pick up a new value the next time getView binds them.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.utils.common.ResUtils;

import java.util.List;

/**
 * 选择优惠券页面的优惠券数据适配
 */
public class CouponSelectAdapter extends ModelListAdapter {
	/**
	 * Until setSelectedSerial is called, a row shows as chosen only if its serial equals this
	 * initial value.
	 */
	private String selectedSerial = "-3";

	public CouponSelectAdapter(Context context, List<Coupon> coupons) {
		mContext = context;
		data = coupons;
	}

	/**
	 * 设置已经选择优惠券的序列号
	 * 
	 * @param serial 优惠券序列号
	 */
	public void setSelectedSerial(String serial) {
		selectedSerial = serial;
	}

	@Override
	public int getCount() {
		// data must be non-null here; an empty list yields no rows.
		return data.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, so the icon always reflects the current
		// selectedSerial.
		View view = LayoutInflater.from(mContext).inflate(
				ResUtils.getLayoutId("m4399_ope_coupon_select_item"), null);
		Coupon coupon = data.get(position);
		TextView gameName = (TextView) view.findViewById(ResUtils
				.getId("coupon_game_name"));
		TextView expireDate = (TextView) view.findViewById(ResUtils
				.getId("coupon_expire_date"));
		TextView filter = (TextView) view.findViewById(ResUtils
				.getId("coupon_limit"));
		TextView amount = (TextView) view.findViewById(ResUtils
				.getId("coupon_amount"));
		ImageView chosen = (ImageView) view.findViewById(ResUtils
				.getId("coupon_choose_icon"));

		gameName.setText(coupon.getGameName());
		expireDate.setText(String.format(
				ResUtils.getString("m4399_ope_coupon_valid_date"),
				coupon.getValidDate()));
		amount.setText(coupon.getAmount() + "");
		filter.setText(String.format(
				ResUtils.getString("m4399_ope_coupon_use_condition"),
				coupon.getConsumptionLimit()));
		// equals is called on the coupon's serial, so every coupon needs a non-null serial; a null
		// selectedSerial simply matches no row.
		int icon = ResUtils.getDrawableId(coupon.getSerial().equals(selectedSerial) ? "m4399_rec_coupon_chosed"
				: "m4399_rec_coupon_unchosed");
		chosen.setImageResource(icon);
		return view;
	}
}
