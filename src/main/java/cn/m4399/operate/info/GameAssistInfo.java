/*
 * Holds a set of assistant links and texts read once from a JSON object in the constructor and
 * exposed through plain getters; nothing changes them after construction.
 */
package cn.m4399.operate.info;

import org.json.JSONObject;

public class GameAssistInfo {

	/**
	 * 礼包领取, SDK跳转URL
	 */
	private String giftAction;
	/**
	 * 礼包领取, 网页URL
	 */
	private String giftWap;
	private String websiteAction;
	private String gameCircleAction;
	private String strategyAction;
	private String recommend;
	private String video;
	private String gameCircleWap;
	private String strategyWap;

	public GameAssistInfo(JSONObject json) {
		websiteAction = json.optString("game_assist_website_action");
		// isNull is true both for a missing key and for a JSON null, so this field alone stays
		// null in those cases instead of getting a string; every other field gets optString's
		// fallback, which is an empty string for a missing key.
		if (!json.isNull("game_assist_game_circle_action")) {
			gameCircleAction = json.optString("game_assist_game_circle_action");
		}
		strategyAction = json.optString("game_assist_strategy_action");
		recommend = json.optString("game_assist_recommend");
		video = json.optString("game_assist_vedio");

		giftAction = json.optString("game_assist_gift_action");
		gameCircleWap = json.optString("game_assist_game_circle_wap");
		giftWap = json.optString("game_assist_gift_wap");
		strategyWap = json.optString("game_assist_strategy_wap");
	}

	public String getGiftAction() {
		return giftAction;
	}

	public String getGiftWap() {
		return giftWap;
	}

	public String getWebsiteAction() {
		return websiteAction;
	}

	public String getGameCircleAction() {
		return gameCircleAction;
	}

	public String getStrategyAction() {
		return strategyAction;
	}

	public String getRecommend() {
		return recommend;
	}

	public String getVideo() {
		return video;
	}

	public String getGameCircleWap() {
		return gameCircleWap;
	}

	public String getStrategyWap() {
		return strategyWap;
	}
}
