/*
 * Stand-in for the recharge SDK's pay servers: the recharge token, the pay config (pay channels),
 * orders (sdk_pay_notify.php?ac=api, exchange, wocode, check_idcard, captcha, checkcap), the
 * order status the status page polls, coupons (list, consume, report) and the Youbi balance.
 * Answers come from the request and this class's state. Nothing is ever paid here on its own:
 * orders stay unpaid and balances 0 until a test's own call (notifyPaid, setBalance, ...) says
 * otherwise, the way a pay channel's notice would.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static maps shared by every request and test hold the tokens, orders, balances, real-name
 * states, coupons and captcha codes; handlePay picks a branch by the "ac" parameter. Captcha and
 * checkcap need no token, the other branches need a non-empty token, and config and order
 * placement also need a token issued by /openapi/recharge/token. While the unusual flag is on,
 * orders get "request_unusual" until a captcha check succeeds. An order that repeats the uid and
 * mark of a paid order gets "mark_repeat"; exchange takes the money from the Youbi balance at
 * once, and other orders stay unpaid until notifyPaid.
 */
public class RechargeEndpoints {
    /** An order placed: who, how much, by which pay type, and whether its channel said it is paid. */
    static class Order {
        final String uid;
        final String mark;
        final String money;
        final String payType;
        final String captcha = String.valueOf(1000 + new Random().nextInt(9000));
        volatile boolean paid;

        Order(String uid, String mark, String money, String payType) {
            this.uid = uid;
            this.mark = mark;
            this.money = money;
            this.payType = payType;
        }
    }

    private static final Map<String, Order> orders = new ConcurrentHashMap<String, Order>();
    private static final List<String> orderIds = new CopyOnWriteArrayList<String>();
    private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private static final Map<String, Double> balances = new ConcurrentHashMap<String, Double>();
    private static final Map<String, String> idcards = new ConcurrentHashMap<String, String>();
    static final Map<String, JSONObject> coupons = new ConcurrentHashMap<String, JSONObject>();
    private static final Map<String, String> captchas = new ConcurrentHashMap<String, String>();
    private static volatile boolean unusual;

    /** For tests: the pay channel tells the server the order is paid. */
    public static void notifyPaid(String orderId) {
        orders.get(orderId).paid = true;
    }

    /** For tests: the id of the last order placed, or null. */
    public static String lastOrder() {
        return orderIds.isEmpty() ? null : orderIds.get(orderIds.size() - 1);
    }

    /** For tests: the code the captcha SMS of an order (pay type 80) carries. */
    public static String captchaOf(String orderId) {
        return orders.get(orderId).captcha;
    }

    /** For tests: a user's Youbi balance. */
    public static void setBalance(String uid, double youbi) {
        balances.put(uid, youbi);
    }

    /** For tests: a user's real-name state as the precheck answers it ("ok", "idcard_none", ...). */
    public static void setIdcard(String uid, String stat) {
        idcards.put(uid, stat);
    }

    /** For tests: gives a user a coupon (fields as Coupon.fromJson reads them). */
    public static void addCoupon(String uid, JSONObject coupon) throws JSONException {
        coupons.put(uid + "/" + coupon.getString("serial"), coupon.put("uid", uid));
    }

    /** For tests: the code the last order captcha picture shows. */
    public static String lastCaptcha() {
        return captchas.get("cap" + (captchas.size() - 1));
    }

    /** For tests: orders are answered "request_unusual" until their captcha is checked. */
    public static void setUnusual(boolean on) {
        unusual = on;
    }

    static void register(LocalServer s) {
        s.route("/openapi/recharge/token", new LocalServer.Endpoint() {
            @Override
            public LocalServer.Reply handle(Map<String, String> p, HttpExchange ex) {
                if (empty(p.get("token")) || empty(p.get("state"))) {
                    return json("code", 606, "message", "not logged in");
                }
                String token = "rt" + OperateEndpoints.md5((p.get("token") + p.get("mark") + tokens.size()).getBytes());
                tokens.put(token, p.get("token"));
                return json("code", 200, "message", "ok", "result", obj("token", token));
            }
        });
        s.route("/sdk_pay_notify.php", new LocalServer.Endpoint() {
            @Override
            public LocalServer.Reply handle(Map<String, String> p, HttpExchange ex) throws IOException {
                try {
                    return handlePay(p.get("ac"), p, ex);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    private static LocalServer.Reply handlePay(String ac, Map<String, String> p, HttpExchange ex)
            throws JSONException, IOException {
        String uid = p.get("uid");
        if ("captcha".equals(ac)) {
            String code = String.valueOf(1000 + new Random().nextInt(9000));
            String session = "cap" + captchas.size();
            captchas.put(session, code);
            ex.getResponseHeaders().add("Set-Cookie", "capsession=" + session + "; Path=/");
            return OperateEndpoints.picture(code);
        }
        if ("checkcap".equals(ac)) {
            String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
            String session = cookie.replaceAll(".*capsession=([^;]*).*", "$1");
            boolean ok = p.get("captcha") != null && p.get("captcha").equals(captchas.get(session));
            if (ok) {
                unusual = false;
            }
            return json("stat", ok ? "success" : "error");
        }
        if (empty(p.get("token"))) {
            return json("stat", "error", "msg", "token missing");
        }
        if ("amount".equals(ac)) {
            return json("stat", "success", "amount", obj("u_avallable_amount", String.format("%.2f", balance(uid))));
        }
        if ("check_idcard".equals(ac)) {
            String stat = idcards.containsKey(uid) ? idcards.get(uid) : "ok";
            return json("stat", stat, "msg", "ok".equals(stat) ? "" : "Real-name check: " + stat);
        }
        if ("coupon".equals(ac)) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, JSONObject> c : coupons.entrySet()) {
                if (c.getKey().startsWith(uid + "/") && (c.getValue().optInt("draw_id") == 0 || c.getValue().optBoolean("drawn"))) {
                    list.put(c.getValue());
                }
            }
            return json("stat", "success", "coupon_supported", true, "coupons", list,
                    "how_to_get_url", "https://pay.example/coupon/guide");
        }
        if ("coupon_consume".equals(ac) || "coupon_report".equals(ac)) {
            JSONObject c = coupons.get(uid + "/" + p.get("serial"));
            boolean consume = "coupon_consume".equals(ac);
            if (c == null || (consume && c.optInt("state") != 0)) {
                return json("stat", "error", "msg", "coupon not usable");
            }
            c.put("state", consume ? 3 : "0".equals(p.get("state")) ? 1 : 0);
            return json("stat", "success");
        }
        if ("status".equals(ac)) {
            Order o = orders.get(String.valueOf(p.get("porder")));
            return o == null ? json("stat", "error", "msg", "no such order")
                    : json("stat", "success", "order_stat", o.paid ? "1" : "0");
        }
        if ("wocode".equals(ac)) {
            Order o = orders.get(String.valueOf(p.get("order")));
            if (o != null && o.captcha.equals(p.get("code"))) {
                return json("stat", "success");
            }
            return json("stat", "error", "code", 110120, "error_msg", "wrong code");
        }
        if (!tokens.containsKey(p.get("token"))) {
            return json("stat", "error", "msg", "recharge token unknown");
        }
        if ("config".equals(ac)) {
            return json("stat", "success", "pay_mode", 1, "currency", obj("rate", 10, "name", "Gold"),
                    "pay_channels", obj(
                            "0", channel("Youbi", "1-50000"),
                            "77", channel("Alipay", "1-50000"),
                            "39", channel("QQ Wallet", "1-3000"),
                            "79", channel("SMS", "1-30").put("hint", "10086"),
                            "80", channel("SMS with code", "1-30").put("hint", "10086"),
                            "116", channel("Phone bill", "1-30").put("hint", "10086"),
                            "160", channel("Game card", "10-500")));
        }
        if (unusual) {
            return json("stat", "request_unusual", "msg", "please enter the code");
        }
        for (Order o : orders.values()) {
            if (o.paid && o.uid.equals(uid) && o.mark.equals(p.get("mark"))) {
                return json("stat", "mark_repeat", "msg", "this order mark is paid already");
            }
        }
        String id = String.format("%tY%<tm%<td%010d", new java.util.Date(), orderIds.size() + 1);
        Order order = new Order(uid, String.valueOf(p.get("mark")), p.get("pay_money"), p.get("pay_type"));
        put(id, order);
        if ("exchange".equals(ac)) {
            double money = Double.parseDouble(order.money);
            if (balance(uid) < money) {
                return json("stat", "success", "order_stat", "0", "order", id, "msg", "not enough Youbi");
            }
            balances.put(uid, balance(uid) - money);
            order.paid = true;
            return json("stat", "success", "order_stat", "1", "ordernum", id);
        }
        JSONObject reply = obj("stat", "success", "order", id);
        String type = order.payType;
        if ("77".equals(type)) {
            String params = "out_trade_no=\"" + id + "\"&total_fee=\"" + order.money + "\"&subject=\"" + p.get("subject") + "\"";
            reply.put("params", params).put("sign", OperateEndpoints.md5(params.getBytes()));
        } else if ("39".equals(type)) {
            reply.put("url", "mqqapi://forward/url?src_type=web&order=" + id);
        } else if ("79".equals(type) || "68".equals(type)) {
            reply.put("phone_num", "10690000").put("order_msg", "PAY " + id);
        } else if (type.matches("11[678]")) {
            reply.put("merid", "m" + type).put("appid", "a" + type).put("payid", "p" + order.money).put("codeType", "1");
        } else if ("80".equals(type)) {
            reply.put("code", 200);
        } else {
            reply.put("url", "https://pay.example/web/" + type + "?order=" + id);
        }
        return LocalServer.Reply.json(reply.toString());
    }

    private static void put(String id, Order order) {
        orders.put(id, order);
        orderIds.add(id);
    }

    private static double balance(String uid) {
        Double b = balances.get(uid);
        return b == null ? 0 : b;
    }

    private static JSONObject channel(String name, String range) throws JSONException {
        return obj("name", name, "amount_range", range, "unit", "yuan");
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static LocalServer.Reply json(Object... kv) {
        return LocalServer.Reply.json(obj(kv).toString());
    }
}
