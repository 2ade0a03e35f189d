/*
 * Holds what the config says about one pay type, in public fields that the pay pages read and the
 * local config overwrites. A key missing from the JSON keeps the field's default, such as the
 * range "1-50000" or the version "1".
 */
package cn.m4399.recharge.model;

import org.json.JSONObject;

/**
 * What the pay config says of one pay type. The texts of the local config (m4399_rec_paytype)
 * replace shortName, unit, pageTitle, insTitle and insLink.
 */
public class PayTypeInfo {
    public String name = "";
    public String shortName = "";
    public String amountRange = "1-50000";
    public String message = "";
    public String supportedVersions = "1";
    public String hint = "";
    public String servicePhone = "";
    public String unit = "";
    public String pageTitle = "";
    public String insTitle = "";
    public String insLink = "";
    public String instructionHint = "";
    public String iconUrl = "";
    public String label = "";
    public boolean hidden;
    public boolean disabled;
    public boolean maintained;
    public boolean youbiOnly;
    public int couponMode;

    /**
     * The no-argument form keeps every default, with all flags false and coupon mode 0.
     */
    public PayTypeInfo() {
    }

    public PayTypeInfo(JSONObject json) {
        name = json.optString("name", name);
        // Short name and page title start as the name until the local config replaces them.
        shortName = name;
        pageTitle = name;
        amountRange = json.optString("amount_range", amountRange);
        message = json.optString("message", message);
        supportedVersions = json.optString("versions", supportedVersions);
        hint = json.optString("hint", hint);
        servicePhone = json.optString("service_phone", servicePhone);
        unit = json.optString("unit", unit);
        instructionHint = json.optString("instruction_hint", instructionHint);
        iconUrl = json.optString("icon", iconUrl);
        label = json.optString("label", label);
        hidden = json.optBoolean("hidden");
        disabled = json.optBoolean("disabled");
        maintained = json.optBoolean("maintained");
        youbiOnly = json.optBoolean("youbi_only");
        // A missing coupon_mode gives 0, which is neither of the modes 2 and 3 that PayChannel
        // describes.
        couponMode = json.optInt("coupon_mode");
    }
}
