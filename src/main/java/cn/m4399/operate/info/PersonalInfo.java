/*
 * Reads four personal profile fields from a JSON object, each with an empty-string default, so a
 * missing key yields "" and the getters return what was read.
 */
package cn.m4399.operate.info;

import org.json.JSONObject;

public class PersonalInfo {
	
	private String realName;// 姓名
	private String birthday;// 生日
	private String qq;
	private String phone;
	
	
	public PersonalInfo(JSONObject json) {
		realName = json.optString("personal_realname", "");
		birthday = json.optString("personal_birthday", "");
		qq = json.optString("personal_qq", "");
		phone = json.optString("personal_phone", "");
	}
	
	
	public String getRealName() {
		return realName;
	}
	
	public String getBirthday() {
		return birthday;
	}
	
	public String getQq() {
		return qq;
	}
	
	public String getPhone() {
		return phone;
	}
}
