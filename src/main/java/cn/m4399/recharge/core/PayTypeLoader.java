/*
 * Builds a process-wide table of payment types keyed by integer id from a server JSON object, then
 * adds display texts to those entries from a bundled XML resource. Later, refreshAvailability
 * marks each type available or not for a given charge id. load runs the online pass first so the
 * XML pass can find and enrich the same entries; an XML entry with no online match is filled but
 * not stored. The table is a static SparseArray that each constructor call replaces, so the static
 * getters see whatever the latest instance loaded.
 */
package cn.m4399.recharge.core;

import android.util.SparseArray;
import android.util.Xml;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.model.PayTypeInfo;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PayTypeLoader {
    /**
     * Shared by all instances; the constructor resets it to empty, and load creates it again only
     * if it is null.
     */
    private static SparseArray<PayType> payTypes;

    public PayTypeLoader() {
        payTypes = new SparseArray<>();
    }

    /**
     * 从服务器返回的数据中初始化所有支付方式的状态等信息
     */
    private boolean loadOnlineTypes(JSONObject payInfo) {
        // Any exception stops the walk, and types stored before it stay in the table.
        boolean isLoaded = true;
        try {
            Iterator<String> typeIds = payInfo.keys();

            while (typeIds.hasNext()) {
                String typeId = typeIds.next();
                Logger.debug(payInfo.optJSONObject(typeId));
                // Keys whose value is JSON null are skipped.
                if (!payInfo.isNull(typeId)) {
                    int id = StringUtils.parseInt(typeId, -1);

                    // Excluded types are skipped unless the id is the pay type last paid with.
                    if (PayTypeConstants.excludedPayIds.contains(id) && id != SdkState.getInstance().getPayId()) continue;
                    // A value that is not a JSON object makes optJSONObject return null, and that
                    // null is what PayTypeInfo receives.
                    JSONObject payTypeJson = payInfo.optJSONObject(typeId);
                    PayTypeInfo payTypeInfo = new PayTypeInfo(payTypeJson);
                            PayType payType = new PayType(typeId, payTypeInfo);
                            // A later key that parses to the same id overwrites the earlier entry.
                            payTypes.put(id, payType);
                }
            }
        } catch (Exception e1) {
            isLoaded = false;
            Logger.error("Load recharging online sdk error: " + e1.getMessage());
        }

        return isLoaded;
    }

    /**
     * 根据指定的 payType id 获取 payType
     *
     * @param id 期望的 id
     * @return payType
     */
    public static PayType getPayType(int id) {
        // Returns null for an id that is not in the table.
        return payTypes.get(id);
    }

    /**
     * 根据指定的计费点刷新所有支付方式的可用状态。
     *
     * @param id 计费点
     */
    public static void refreshAvailability(String id) {
        // Read once, before the loop, and used for every type.
        boolean supportExcess = RechargeSettings.getInstance().isSupportExcess();

        for (int i = 0; i < payTypes.size(); i++) {
            // Example: with excess support on and id "3", a type that does not match but lists
            // versions "1-5" becomes available, since 3 <= 5; with support off it is unavailable.
            PayType pt = payTypes.valueAt(i);

            if (pt == null) continue;

            // A type whose id matches is always available. Otherwise it needs excess support and
            // a passing version check.
            pt.setAvailable(pt.matchesId(id) ? true : (supportExcess ? isVersionSupported(id, pt.info.supportedVersions) : false));
        }
    }

    /**
     * 从所有在线和本地配置的 PayTypes 中查找指定的 payType。
     *
     * @param id Type id
     * @return 找到的 PayType 对象
     */
    public static PayType findPayType(String id) {
        // Parses the string id the same way loadOnlineTypes does, so "12" finds the entry stored
        // under 12.
        final int realId = StringUtils.parseInt(id, -1);

        return payTypes.get(realId, null);
    }

    /**
     * 装载充值计费点本地配置信息
     *
     * @return 是否加载成功
     */
    private boolean loadLocalConfig() {
        // Opens the raw resource named by getLocalConfigResId through the app context; the finally
        // block below closes it after parsing.
        InputStream in = SdkContext.getAppContext().getResources().openRawResource(getLocalConfigResId());
        // 得到一个pull解析器
        XmlPullParser parser = Xml.newPullParser();
        boolean isLoaded = true;
        // 设置解析的数据源
        try {
            parser.setInput(in, "UTF-8");
        } catch (XmlPullParserException e1) {
            Logger.error("Creat Xml pull paser error: " + e1.getMessage());
            return false;
        } catch (Throwable e1) {
            return false;
        }
        try {
            int eventType = parser.getEventType();
            PayType currentType = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for events that are not tags, but it is only read under
                // START_TAG.
                String tagName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (tagName.equalsIgnoreCase("paytype")) {
                            String id = parser.getAttributeValue("", "id");
                            // Id "-1" stands for the default type when one is set; otherwise the
                            // lookup goes by the given id.
                            if ("-1".equals(id) && (PayTypeConstants.defaultPayId != -1)) {
                                currentType = getPayType(PayTypeConstants.defaultPayId);
                            } else {
                                currentType = findPayType(id);
                            }
                            // A tag with no loaded match gets a fresh PayType that is filled but
                            // never put in the table, so its texts are not kept.
                            currentType = currentType == null ? new PayType(id, new PayTypeInfo()) : currentType;
                        } else if (tagName.equalsIgnoreCase("shortname")) {
                            // Child tags write into the most recent paytype, and their text and
                            // attributes are resource names resolved through ResUtils.
                            currentType.info.shortName = ResUtils.getString(parser.nextText());
                        } else if (tagName.equalsIgnoreCase("unit")) {
                            currentType.info.unit = ResUtils.getString(parser.nextText());
                        } else if (tagName.equalsIgnoreCase("page")) {
                            String titleResName = parser.getAttributeValue("", "title");
                            currentType.info.pageTitle = ResUtils.getString(titleResName);
                        } else if (tagName.equalsIgnoreCase("instructiron")) {
                            String insLink = parser.getAttributeValue("", "insLink");
                            String insTitle = parser.getAttributeValue("", "insTitle");
                            currentType.info.insLink = ResUtils.getString(insLink);
                            currentType.info.insTitle = ResUtils.getString(insTitle);
                        }
                        break;

                    default:
                        break;
                }
                // After nextText the parser sits on the end tag, so next() moves past it.
                eventType = parser.next();
            }
        } catch (Exception e1) {
            // Entries enriched before the error keep the values they were given.
            isLoaded = false;
            Logger.error("Load recharging local config error: " + e1.getMessage());
        } finally {
            try {
                in.close();
            } catch (IOException e1) {
            }
        }

        return isLoaded;
    }

    private int getLocalConfigResId() {
        return ResUtils.getResourceId("m4399_rec_paytype", "raw");
    }

    private static boolean isVersionSupported(String sdkVersion, String packageVersion) {
        // Numbers that cannot be parsed default to 1.
        int sdk = StringUtils.parseInt(sdkVersion, 1);

        // Splits on commas and hyphens and keeps the largest number; e.g. "2,4-7" gives 2, 4 and
        // 7, so max is 7, sdk 5 passes, and sdk 8 or 0 fails.
        String[] versions = packageVersion.split(",|-");
        int max = 1;

        for (int i = 0; i < versions.length; i++) {
            int currentVersion = StringUtils.parseInt(versions[i], 1);
            max = currentVersion > max ? currentVersion : max;
        }
        return (sdk > max || sdk < 1) ? false : true;
    }

    public boolean load(JSONObject jsonCharges) {
        // Needed only if no instance was constructed, because the constructor already leaves an
        // empty table.
        if (payTypes == null) {
            payTypes = new SparseArray<>();
        }

        // Online entries must exist before the XML pass, which only enriches entries it can find.
        boolean online = loadOnlineTypes(jsonCharges);
        boolean local = loadLocalConfig();

        // Both passes always run; the result is true only when both succeed, and whatever was
        // loaded stays in the table either way.
        return online && local;
    }
}
