/*
 * Renders one coupon row per list position, choosing colors, description text, a mask or a corner
 * badge from the coupon's state. getView fills name, amount and spending limit, then runs a
 * decision chain. Draw coupons not yet drawn are handled first. Usable coupons then get normal
 * colors, and unusable ones get disabled colors plus a reason picked by game match, expiry, lock
 * and draw state. The color helpers resolve color ids against mContext, so the context passed to
 * the constructor must be non-null before any row is drawn.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.support.SdkCore;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.utils.common.ResUtils;

import java.util.List;

/**
 * 优惠券的数据适配器
 */
public class CouponAdapter extends ModelListAdapter {
	/**
	 * The coupon list is stored by reference, not copied.
	 */
	public CouponAdapter(Context context, List<Coupon> coupons) {
		mContext = context;
		data = coupons;
	}

	/**
	 * Applies the usable palette; the spending-limit line shares the description color, and the
	 * amount unit keeps the color the layout gives it.
	 */
	private void setNormalColors(TextView gameName, TextView des,
			TextView amount, TextView limit) {
		gameName.setTextColor(mContext.getResources().getColor(
				ResUtils.getColorId("m4399_ope_coupon_name")));
		des.setTextColor(mContext.getResources().getColor(
				ResUtils.getColorId("m4399_ope_coupon_des")));
		limit.setTextColor(mContext.getResources().getColor(
				ResUtils.getColorId("m4399_ope_coupon_des")));
		amount.setTextColor(mContext.getResources().getColor(
				ResUtils.getColorId("m4399_ope_coupon_amount")));
	}

	/**
	 * Applies the unusable palette to all five texts, with the amount and its unit sharing one
	 * color.
	 */
	private void setDisabledColors(TextView gameName, TextView des,
			TextView amount, TextView limit, TextView amountUnit) {
		gameName.setTextColor(mContext.getResources().getColor(
				ResUtils.getColorId("m4399_ope_coupon_name_cannot_use")));
		des.setTextColor(mContext.getResources().getColor(
				ResUtils.getColorId("m4399_ope_coupon_des_cannot_use")));
		limit.setTextColor(mContext.getResources().getColor(
				ResUtils.getColorId("m4399_ope_coupon_limit_cannot_use")));
		amount.setTextColor(mContext.getResources().getColor(
				ResUtils.getColorId("m4399_ope_coupon_amount_cannot_use")));
		amountUnit.setTextColor(mContext.getResources().getColor(
				ResUtils.getColorId("m4399_ope_coupon_amount_cannot_use")));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not used, so every call inflates and binds a new row and nothing from an
		// earlier row carries over.
		View view = LayoutInflater.from(mContext).inflate(
				ResUtils.getLayoutId("m4399_ope_coupon_item"), null);
		TextView gameName = (TextView) view.findViewById(ResUtils
				.getId("coupon_game_name"));
		TextView des = (TextView) view.findViewById(ResUtils.getId("coupon_des"));
		TextView limit = (TextView) view.findViewById(ResUtils
				.getId("coupon_limit"));
		TextView amount = (TextView) view.findViewById(ResUtils
				.getId("coupon_amount"));
		TextView amountUnit = (TextView) view.findViewById(ResUtils
				.getId("coupon_amount_unit"));
		ImageView corner = (ImageView) view.findViewById(ResUtils
				.getId("coupon_corner_icon"));

		// position is used directly as an index, so it must be below the size of data.
		Coupon coupon = data.get(position);

		// 填充数据
		gameName.setText(coupon.getGameName());
		// Concatenation passes the amount as text; an int passed straight to setText would be read
		// as a resource id.
		amount.setText(coupon.getAmount() + "");
		limit.setText(String.format(
				ResUtils.getString("m4399_ope_coupon_consumption_amount"),
				coupon.getConsumptionLimit()));

		// Draw coupons (positive draw id) that the user has not drawn always return inside this
		// branch, skipping the usable, expiry and lock checks below. For example, drawId 5, drawn
		// false and remainCount 0 shows the valid date with the mask; remainCount 3 shows disabled
		// colors and the count text.
		if (coupon.getDrawId() > 0 && !coupon.isDrawn()) {
			limit.setTextColor(mContext.getResources().getColor(ResUtils.getColorId("m4399_ope_perfect_nickname_text")));
			limit.setText(String.format(
					ResUtils.getString("m4399_ope_coupon_consumption_amount"),
					coupon.getConsumptionLimit()));
			if (coupon.getRemainCount() <= 0) {
				des.setText(String.format(
						ResUtils.getString("m4399_ope_coupon_valid_date"),
						coupon.getValidDate()));
				// 显示遮罩标志
				RelativeLayout mask = (RelativeLayout) view
						.findViewById(ResUtils.getId("coupon_get_mask"));
				mask.setVisibility(View.VISIBLE);
				return view;
			} else { // 显示为不可用
				setDisabledColors(gameName, des, amount, limit,
						amountUnit);
				// This overrides the description color that setDisabledColors just applied, so the
				// two calls must stay in this order.
				des.setTextColor(mContext.getResources().getColor(ResUtils.getColorId("m4399_ope_coupon_on_count")));
				des.setText(coupon.getCountText());
				return view;
			}
		}

		des.setText(String.format(
				ResUtils.getString("m4399_ope_coupon_valid_date"),
				coupon.getValidDate()));

		// Computed before the usable check but read only for unusable coupons; it compares the
		// running game's key with the coupon's key.
		boolean isSameGame = SdkCore.getInstance().getGameInfo().getGameKey().equals(coupon.getGameKey());

		if (coupon.isUsable()) {
			setNormalColors(gameName, des, amount, limit);
			des.setText(String.format(
					ResUtils.getString("m4399_ope_coupon_valid_date"),
					coupon.getValidDate()));
		} else {
			// Reasons are tested in the order overdue, locked, draw, and the first match returns,
			// so a coupon that is both overdue and locked shows only the overdue badge.
			setDisabledColors(gameName, des, amount, limit, amountUnit);

			if (isSameGame) {
				if (coupon.isOverdue()) {
					des.setText(ResUtils
							.getString("m4399_ope_coupon_overdue"));
					corner.setVisibility(View.VISIBLE);
					corner.setImageResource(ResUtils
							.getDrawableId("m4399_ope_coupon_overdue"));
					// 优惠券过期样式显示
					return view;
				}

				if (coupon.isLocked()) {
					des.setText(ResUtils
							.getString("m4399_ope_coupon_item_tip_locked"));
					corner.setVisibility(View.VISIBLE);
					corner.setImageResource(ResUtils
							.getDrawableId("m4399_ope_coupon_lock"));
					// 优惠券被锁定使用样式显示
					return view;
				}

				// Reached by a same-game, unusable coupon that is neither overdue nor locked; with
				// a positive draw id the description becomes the all-drawn text, otherwise the
				// valid-date text set earlier stays.
				if (coupon.getDrawId() > 0) {
					// 优惠券抢完啦
					des.setText(ResUtils
							.getString("m4399_ope_draw_coupon_has_empty"));
					
					return view;
				}

				return view;
			} else {
				// A coupon from another game gets the mismatch text and no corner badge.
				des.setText(ResUtils.getString("m4399_ope_coupon_game_diff"));
				return view;
			}
		}
		return view;
	}
}
