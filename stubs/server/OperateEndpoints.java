/*
 * Stand-in for the operate SDK's remote servers: the game's SDK config, the update check and its file
 * host (resumable with Range), the crash-log upload, and the temp-user service. Answers come from the
 * request and this class's state: the games' configs (made on first sight of a game key), the versions
 * published with publish(..) (real apks built with aapt; a patch is a bsdiff from the caller's apk when
 * the server knows it by md5), the logs received and the temp-user ids handed out. Login: the login page (a
 * plain form submitting to the verify URL the SDK intercepts), the verify and SSO logins and the session
 * check against the user store (account(..); a test sets an account's ID check, activation and VIP
 * state), and the captcha a session may be marked for (requireCaptcha: SMS code to the user's phone,
 * slider, click). User centre: the home data made for the game (site links,
 * videos, games, circle posts with a red dot until the user opens them), the users' messages (message(..)),
 * personal info, real-name binding (checked ID numbers), activation codes handed out by the activation
 * page, phone binding (a drawn picture code, then an SMS code to the phone's inbox), and the delay
 * coupons and their claiming on the recharge stand-in's coupons.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import io.sigpipe.jbsdiff.Diff;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class OperateEndpoints {
    /** Where the update answers say the files are (the client's setting points it here). */
    private static final String FILE_HOST = "https://dl.operate.example/openapi/update/file/";

    /** A published version of a game's apk. */
    public static class Release {
        public final String gameKey;
        public final String pkg;
        public final int versionCode;
        public final String version;
        public final boolean compel;
        public final String info;
        public final byte[] apk;
        public final String md5;

        Release(String gameKey, String pkg, int versionCode, String version, boolean compel, String info, byte[] apk) {
            this.gameKey = gameKey;
            this.pkg = pkg;
            this.versionCode = versionCode;
            this.version = version;
            this.compel = compel;
            this.info = info;
            this.apk = apk;
            this.md5 = md5(apk);
        }
    }

    /**
     * Game configs by game key, made by config(..) on first request and shared with callers that
     * change them.
     */
    private static final Map<String, JSONObject> configs = new ConcurrentHashMap<String, JSONObject>();
    private static final List<Release> releases = new CopyOnWriteArrayList<Release>();
    /**
     * Downloadable bytes by file name: apks put by publish(..) and patches put by check(..),
     * served by download(..).
     */
    private static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    /**
     * Temp-user ids by "gameKey|device", so a device that asks again gets its first id back.
     */
    private static final Map<String, String> suids = new ConcurrentHashMap<String, String>();
    /** The crash logs received, as "file name: text". */
    public static final List<String> logs = new CopyOnWriteArrayList<String>();

    static void register(LocalServer s) {
        s.route("/openapi/sdk/config", new LocalServer.Endpoint() {
            @Override
            public LocalServer.Reply handle(Map<String, String> p, HttpExchange ex) {
                String key = p.get("game_key");
                if (key == null || key.isEmpty()) {
                    return reply(400, "game_key missing", null);
                }
                return reply(200, "ok", config(key));
            }
        });
        s.route("/openapi/update/check", new LocalServer.Endpoint() {
            @Override
            public LocalServer.Reply handle(Map<String, String> p, HttpExchange ex) throws IOException {
                return check(p);
            }
        });
        s.route("/openapi/update/file/", new LocalServer.Endpoint() {
            @Override
            public LocalServer.Reply handle(Map<String, String> p, HttpExchange ex) {
                return download(ex);
            }
        });
        s.route("/openapi/log/upload", new LocalServer.Endpoint() {
            @Override
            public LocalServer.Reply handle(Map<String, String> p, HttpExchange ex) {
                return upload(ex);
            }
        });
        s.route("/tempuser/fetch", new LocalServer.Endpoint() {
            @Override
            public LocalServer.Reply handle(Map<String, String> p, HttpExchange ex) {
                String device = p.get("game_key") + "|" + p.get("device");
                String suid = suids.get(device);
                if (suid == null) {
                    // Ids count up from the map's size: the first device gets 900001, the second
                    // 900002.
                    suid = String.valueOf(900001 + suids.size());
                    suids.put(device, suid);
                }
                return LocalServer.Reply.json("{\"suid\":\"" + suid + "\",\"block_reason\":\"\"}");
            }
        });
        registerLogin(s);
        registerUserCentre(s);
    }

    /** The config of a game, made with defaults when the key is first seen; callers may change it. */
    public static synchronized JSONObject config(String gameKey) {
        JSONObject c = configs.get(gameKey);
        if (c == null) {
            c = new JSONObject();
            try {
                c.put("game_name", "Game " + gameKey).put("game_union", String.valueOf(Math.abs(gameKey.hashCode())))
                        .put("title", "Game " + gameKey).put("autoupdate", true).put("assistant_enabled", true)
                        .put("ping_address", "0").put("pay_channels", new org.json.JSONArray());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            configs.put(gameKey, c);
        }
        return c;
    }

    /** Publishes a version of a game: builds its apk (aapt) and offers it to older clients. */
    public static Release publish(String gameKey, String pkg, int versionCode, String version, boolean compel, String info)
            throws IOException, InterruptedException {
        File dir = Files.createTempDirectory("release").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + version
                + "\"><application android:label=\"" + version + "\" /></manifest>").getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, "app.apk");
        // Needs aapt on the path and the framework resources at this file; a non-zero exit ends
        // publish with IOException and nothing published.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IOException("aapt failed for " + pkg);
        }
        Release release = new Release(gameKey, pkg, versionCode, version, compel, info, Files.readAllBytes(apk.toPath()));
        releases.add(release);
        // Stored under "pkg-versionCode.apk", the same name check(..) puts at the end of downurl.
        files.put(pkg + "-" + versionCode + ".apk", release.apk);
        return release;
    }

    private static LocalServer.Reply check(Map<String, String> p) throws IOException {
        int clientCode;
        String gameKey;
        try {
            clientCode = Integer.parseInt(p.get("versioncode"));
            gameKey = new JSONObject(p.get("device")).getString("gameKey");
        } catch (RuntimeException | JSONException e) {
            return LocalServer.Reply.json("{\"code\":\"601\",\"message\":\"bad request: " + e.getMessage() + "\"}");
        }
        Release latest = null;
        Release installed = null;
        for (Release r : releases) {
            // Latest is the game's highest versionCode above the client's: client 3 with releases
            // 4 and 6 gets 6.
            if (r.gameKey.equals(gameKey) && r.versionCode > clientCode && (latest == null || r.versionCode > latest.versionCode)) {
                latest = r;
            }
            // The caller's installed apk is found by md5 among all releases, of any game.
            if (r.md5.equals(p.get("md5File"))) {
                installed = r;
            }
        }
        if (latest == null) {
            return reply(10501, "already the latest version", null);
        }
        try {
            JSONObject r = new JSONObject();
            r.put("id", gameKey).put("packag", latest.pkg).put("version", latest.version)
                    .put("versioncode", latest.versionCode).put("dateline", (int) (System.currentTimeMillis() / 1000))
                    .put("is_compel", latest.compel ? 1 : 0).put("update_info", latest.info).put("md5_file", latest.md5)
                    .put("size", (latest.apk.length / 1024 + 1) + " KB").put("size_byte", latest.apk.length)
                    .put("downurl", FILE_HOST + latest.pkg + "-" + latest.versionCode + ".apk").put("patch", "");
            // A patch only comes from an older release of the same package: installed 4, latest 6
            // gives "pkg-4-6.patch".
            if (installed != null && installed.pkg.equals(latest.pkg) && installed.versionCode < latest.versionCode) {
                ByteArrayOutputStream patch = new ByteArrayOutputStream();
                Diff.diff(installed.apk, latest.apk, patch);
                String name = latest.pkg + "-" + installed.versionCode + "-" + latest.versionCode + ".patch";
                files.put(name, patch.toByteArray());
                r.put("patch", FILE_HOST + name).put("patchSize", (patch.size() / 1024 + 1) + " KB")
                        .put("patchMd5", md5(patch.toByteArray()));
            }
            return reply(200, "new version " + latest.version, r);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** A published file; "Range: bytes=N-" gives the rest from N (206), or 416 past the end. */
    private static LocalServer.Reply download(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        byte[] data = files.get(path.substring(path.lastIndexOf('/') + 1));
        if (data == null) {
            return new LocalServer.Reply(404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            return new LocalServer.Reply(200, "application/vnd.android.package-archive", data);
        }
        // Only the start of the range is read: "bytes=100-199" of a 300-byte file answers 206 with
        // bytes 100-299.
        int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
        if (from >= data.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            return new LocalServer.Reply(416, "text/plain", new byte[0]);
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        return new LocalServer.Reply(206, "application/vnd.android.package-archive", Arrays.copyOfRange(data, from, data.length));
    }

    /** Takes the multipart upload's file part and keeps it. */
    private static LocalServer.Reply upload(HttpExchange ex) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        // ISO-8859-1 maps each byte to one char, so string offsets are byte offsets; the text is
        // decoded as UTF-8 when logged.
        String body = new String((byte[]) ex.getAttribute("body"), StandardCharsets.ISO_8859_1);
        int boundaryAt = type == null ? -1 : type.indexOf("boundary=");
        int nameAt = body.indexOf("filename=\"");
        if (boundaryAt < 0 || nameAt < 0) {
            return reply(400, "no file", null);
        }
        String boundary = "--" + type.substring(boundaryAt + 9);
        String name = body.substring(nameAt + 10, body.indexOf('"', nameAt + 10));
        int start = body.indexOf("\r\n\r\n", nameAt) + 4;
        String text = body.substring(start, body.indexOf("\r\n" + boundary, start));
        logs.add(name + ": " + new String(text.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        try {
            return reply(200, "received", new JSONObject().put("name", name).put("size", text.length()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An account of the stand-in's user store. */
    public static class Account {
        public final String uid;
        public final String name;
        final String password;
        final String nick;
        public String phone;
        int captchaType;
        /** The real name and ID number bound (null: no real-name check yet), and the personal info. */
        public String realName;
        public String idCard = "110101199003070011";
        public String birthday = "";
        public String qq = "";
        public boolean activated = true;
        /** The VIP state the user fields send (0: no VIP). */
        public int vipState;

        Account(String uid, String name, String password, String nick, String phone) {
            this.uid = uid;
            this.name = name;
            this.password = password;
            this.nick = nick;
            this.phone = phone;
            this.realName = nick;
        }
    }

    private static final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    private static final Map<String, Account> sessions = new ConcurrentHashMap<String, Account>();
    private static final Map<String, Integer> captchas = new ConcurrentHashMap<String, Integer>();
    private static final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
    private static final Map<String, Account> refreshTokens = new ConcurrentHashMap<String, Account>();
    private static final java.util.Random random = new java.security.SecureRandom();
    /** The SMS codes sent, by phone number: the phones' inboxes. */
    public static final Map<String, String> smsInbox = new ConcurrentHashMap<String, String>();

    /** Adds (or replaces) an account of the user store. */
    public static Account account(String name, String password, String nick) {
        // Uid and phone come from the number of stored names: the first account gets 20000001 and
        // 13800000001.
        Account account = new Account(String.valueOf(20000001 + accounts.size()), name, password, nick,
                "138" + String.format("%08d", accounts.size() + 1));
        accounts.put(name, account);
        return account;
    }

    /** Marks the user's next session for a captcha: 1 SMS, 2 slider, 3 click. */
    public static void requireCaptcha(String name, int type) {
        accounts.get(name).captchaType = type;
    }

    /** A refresh token for the user, as the Game-Box app would get one for the SSO login. */
    public static String refreshToken(String name) {
        String token = Long.toHexString(random.nextLong());
        refreshTokens.put(token, accounts.get(name));
        return token;
    }

    private static void registerLogin(LocalServer s) {
        s.route("/openapi/oauth/login", new LocalServer.Endpoint() {
            @Override
            public LocalServer.Reply handle(Map<String, String> p, HttpExchange ex) {
                String page = "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
                        + "<form method=\"get\" action=\"" + cn.m4399.operate.support.ApiUrls.LOGIN_VERIFY_URL + "\">"
                        + "<p><input name=\"username\" placeholder=\"4399 account\"></p>"
                        + "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>"
                        + "<p><button type=\"submit\">Log in</button></p></form></body></html>";
                return new LocalServer.Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            }
        });
        s.route("/openapi/oauth/verify", new LocalServer.Endpoint() {
            @Override
            public LocalServer.Reply handle(Map<String, String> p, HttpExchange ex) throws IOException {
                Account account = accounts.get(String.valueOf(p.get("username")));
                if (account == null || !account.password.equals(p.get("password"))) {
                    return LocalServer.Reply.json("{\"code\":\"102\",\"message\":\"wrong user name or password\"}");
                }
                try {
                    JSONObject user = session(account).put("code", "100");
                    if (account.captchaType > 0) {
                        // The captcha is tied to the new session's state, and captchaType is
                        // cleared so only this login asks for it.
                        captchas.put(user.getString("state"), account.captchaType);
                        user.put("code", "101").put("validate_type", account.captchaType)
                                .put("validate_url", cn.m4399.operate.support.ApiUrls.baseUrl + "/openapi/captcha/check")
                                .put("validate_key", cn.m4399.operate.support.ApiUrls.LOGIN_URL)
                                .put("validate_extra", cn.m4399.operate.support.ApiUrls.LOGIN_BACKUP_URL);
                        account.captchaType = 0;
                    }
                    return LocalServer.Reply.json(user.toString());
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        });
        s.route("/openapi/oauth/sso", new LocalServer.Endpoint() {
            @Override
            public LocalServer.Reply handle(Map<String, String> p, HttpExchange ex) {
                // Removing the token makes each refresh token good for one SSO login.
                Account account = refreshTokens.remove(String.valueOf(p.get("refresh_token")));
                return account == null ? reply(401, "invalid refresh_token", null) : reply(200, "ok", session(account));
            }
        });
        s.route("/openapi/user/validate", new LocalServer.Endpoint() {
            @Override
            public LocalServer.Reply handle(Map<String, String> p, HttpExchange ex) {
                String state = String.valueOf(p.get("state"));
                return sessions.containsKey(state) ? reply(200, "ok", user(sessions.get(state), state))
                        : reply(401, "session ended", null);
            }
        });
        s.route("/openapi/captcha/sms", new LocalServer.Endpoint() {
            @Override
            public LocalServer.Reply handle(Map<String, String> p, HttpExchange ex) {
                Account account = sessions.get(String.valueOf(p.get("state")));
                if (account == null || !captchas.containsKey(p.get("state"))) {
                    return reply(404, "no check for this session", null);
                }
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(p.get("state"), code);
                smsInbox.put(account.phone, code);
                // Masks the middle: 13800000001 shows as 138****0001.
                return reply(200, "code sent to " + account.phone.substring(0, 3) + "****" + account.phone.substring(7), null);
            }
        });
        s.route("/openapi/captcha/check", new LocalServer.Endpoint() {
            @Override
            public LocalServer.Reply handle(Map<String, String> p, HttpExchange ex) {
                String state = String.valueOf(p.get("state"));
                Integer type = captchas.get(state);
                if (type == null) {
                    return reply(404, "no check for this session", null);
                }
                String answer = String.valueOf(p.get("answer"));
                // Type 1 wants the sent SMS code, type 2 a slider value of 1-4 digits at least 90,
                // type 3 the word "clicked".
                boolean right = type == 1 ? answer.equals(smsCodes.get(state))
                        : type == 2 ? answer.matches("\\d{1,4}") && Integer.parseInt(answer) >= 90 : answer.equals("clicked");
                if (!right) {
                    return reply(403, "wrong answer, try again", null);
                }
                // A solved check is dropped, so checking the same state again answers 404.
                captchas.remove(state);
                smsCodes.remove(state);
                return reply(200, "verified", null);
            }
        });
    }

    /** A new session of the account: the user fields with a fresh state. */
    private static JSONObject session(Account account) {
        String state = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(state, account);
        return user(account, state);
    }

    private static JSONObject user(Account account, String state) {
        try {
            // access_token is a new random md5 on each call; id_checked follows idCard being set.
            return new JSONObject().put("uid", account.uid).put("username", account.name).put("nick", account.nick)
                    .put("state", state).put("bindedphone", account.phone)
                    .put("access_token", md5((account.uid + random.nextLong()).getBytes()))
                    .put("account_type", "4399").put("activated", account.activated)
                    .put("phone_bound", account.phone.isEmpty() ? 0 : 1).put("id_checked", account.idCard != null)
                    .put("id_checked_real", account.idCard != null).put("idcard_state", idcardState(account.idCard))
                    .put("vip_state", account.vipState);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- User centre: home data, messages, personal info, real name, activation, phone bind, delay coupons ----

    /** The messages of the users (by uid): title, content, url, read. */
    private static final Map<String, List<JSONObject>> messages = new ConcurrentHashMap<String, List<JSONObject>>();
    /** The circle posts each user has opened ("uid/tid"). */
    private static final java.util.Set<String> clicks = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** The picture codes drawn, by the binding's key: what the picture shows (in the order drawn). */
    public static final Map<String, String> picCodes = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<String, String>());
    /** The activation codes handed out by the activation page, not used yet. */
    public static final Map<String, String> activationCodes = new ConcurrentHashMap<String, String>();

    /** Sends the user a message; the newest unread one is what the floating ball pops. */
    public static void message(String uid, String title, String content, String url) {
        try {
            messages.computeIfAbsent(uid, k -> new CopyOnWriteArrayList<JSONObject>())
                    .add(new JSONObject().put("title", title).put("content", content).put("url", url).put("read", false));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 0 no check, 1 adult, 2 under 18 (from the birth date in the ID number). */
    static int idcardState(String idCard) {
        if (idCard == null) {
            return 0;
        }
        // Digits 7-14 are the birth date as yyyyMMdd; the state is 2 while the 18th birthday is
        // still ahead of today, else 1.
        java.time.LocalDate born = java.time.LocalDate.parse(idCard.substring(6, 14), java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
        return born.plusYears(18).isAfter(java.time.LocalDate.now()) ? 2 : 1;
    }

    /** An 18-character ID number with a real birth date and the right check character. */
    static boolean validId(String id) {
        if (id == null || !id.matches("\\d{17}[\\dX]")) {
            return false;
        }
        try {
            java.time.LocalDate.parse(id.substring(6, 14), java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
        } catch (RuntimeException e) {
            return false;
        }
        // The weighted sum of the first 17 digits mod 11 picks the check character from the table.
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }

    private interface UserEndpoint {
        LocalServer.Reply handle(Account account, Map<String, String> p) throws JSONException;
    }

    /** An endpoint for the session's user ("state"); no session answers 401. */
    private static void user(LocalServer s, String path, final UserEndpoint endpoint) {
        s.route(path, new LocalServer.Endpoint() {
            @Override
            public LocalServer.Reply handle(Map<String, String> p, HttpExchange ex) throws IOException {
                Account account = sessions.get(String.valueOf(p.get("state")));
                try {
                    // Without a session for "state" the handler is not called.
                    return account == null ? reply(401, "session ended", null) : endpoint.handle(account, p);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        });
    }

    /** The game's home data: links of the game's site, its videos and games, the circle's posts. */
    private static JSONObject home(String gameKey, Account account) throws JSONException {
        String site = "https://www.operate.example/game/" + gameKey;
        JSONObject home = circle(gameKey, account).put("game_assist_website_action", site)
                .put("game_assist_gift_action", site + "/gift").put("game_assist_gift_wap", site + "/gift")
                .put("game_assist_game_circle_action", site + "/circle").put("game_assist_game_circle_wap", site + "/circle")
                .put("game_assist_strategy_action", site + "/guide").put("game_assist_strategy_wap", site + "/guide")
                .put("game_assist_recommend", site + "/games").put("game_assist_vedio", site + "/videos")
                .put("recommend_reason", "Players of " + config(gameKey).optString("game_name") + " also play");
        org.json.JSONArray videos = new org.json.JSONArray();
        org.json.JSONArray games = new org.json.JSONArray();
        for (int i = 1; i <= 4; i++) {
            videos.put(new JSONObject().put("name", "Video " + i).put("url", site + "/videos/" + i).put("picture_url", ""));
            games.put(new JSONObject().put("name", "Game " + (Math.abs(gameKey.hashCode()) % 1000 + i))
                    .put("detail_url", site + "/games/" + i).put("picture_url", ""));
        }
        return home.put("vedio_list", videos).put("recommend_list", games);
    }

    /** The circle's posts; a red dot on each the user has not opened. */
    private static JSONObject circle(String gameKey, Account account) throws JSONException {
        JSONObject circle = new JSONObject();
        for (String list : new String[]{"forums_list", "qa_list"}) {
            org.json.JSONArray posts = new org.json.JSONArray();
            for (int i = 1; i <= 2; i++) {
                // Forum posts get tids 101 and 102, questions 201 and 202; the red dot stays until
                // "uid/tid" is in clicks.
                int tid = (list.startsWith("qa") ? 200 : 100) + i;
                posts.put(new JSONObject().put("subject", (list.startsWith("qa") ? "Question " : "Topic ") + i).put("tid", tid)
                        .put("url", "https://www.operate.example/game/" + gameKey + "/circle/" + tid)
                        .put("reddot", !clicks.contains(account.uid + "/" + tid)));
            }
            circle.put(list, posts);
        }
        return circle;
    }

    private static void registerUserCentre(LocalServer s) {
        user(s, "/openapi/assist/index", (a, p) -> reply(200, "ok", home(String.valueOf(p.get("game_key")), a)));
        user(s, "/openapi/assist/circle", (a, p) -> reply(200, "ok", circle(String.valueOf(p.get("game_key")), a)));
        s.route("/openapi/assist/click", (p, ex) -> {
            clicks.add(p.get("uid") + "/" + p.get("forum_id"));
            return reply(200, "recorded", null);
        });
        user(s, "/openapi/assist/unread", (a, p) -> {
            JSONObject newest = null;
            int unread = 0;
            // Counts unread messages in sending order, so the last unread one is what "pop"
            // returns.
            for (JSONObject m : messages.getOrDefault(a.uid, java.util.Collections.<JSONObject>emptyList())) {
                if (!m.optBoolean("read")) {
                    unread++;
                    newest = m;
                }
            }
            return reply(200, "ok", new JSONObject().put("unread", unread).put("pop", newest == null ? JSONObject.NULL : newest)
                    .put("account_notice", a.phone.isEmpty()));
        });
        s.route("/message", (p, ex) -> {
            Account a = sessions.get(String.valueOf(p.get("state")));
            StringBuilder page = new StringBuilder("<html><body>");
            for (JSONObject m : a == null ? java.util.Collections.<JSONObject>emptyList() : messages.getOrDefault(a.uid,
                    java.util.Collections.<JSONObject>emptyList())) {
                page.append("<p><b>").append(m.optString("title")).append("</b> ").append(m.optString("content")).append("</p>");
                try {
                    m.put("read", true);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
            return new LocalServer.Reply(200, "text/html; charset=utf-8", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
        });
        user(s, "/openapi/user/personal", (a, p) -> reply(200, "ok", new JSONObject().put("personal_realname", a.realName == null ? "" : a.realName)
                .put("personal_birthday", a.birthday).put("personal_qq", a.qq).put("personal_phone", a.phone)));
        user(s, "/openapi/user/personal/save", (a, p) -> {
            String birthday = p.getOrDefault("personal_birthday", "");
            String qq = p.getOrDefault("personal_qq", "");
            String phone = p.getOrDefault("personal_phone", "");
            // && binds tighter than ||: birthday may be empty or yyyy-mm-dd, qq letters, digits,
            // dots and @, phone empty or 11 digits starting with 1.
            if (!birthday.isEmpty() && !birthday.matches("\\d{4}-\\d{2}-\\d{2}") || !qq.matches("[a-zA-Z\\d.@]*")
                    || !phone.matches("(1\\d{10})?")) {
                return reply(400, "invalid personal info", null);
            }
            a.realName = p.getOrDefault("personal_realname", a.realName);
            a.birthday = birthday;
            a.qq = qq;
            return reply(200, "saved", null);
        });
        user(s, "/openapi/user/realname", (a, p) -> {
            String id = String.valueOf(p.get("idcard")).toUpperCase();
            if (String.valueOf(p.get("realname")).trim().isEmpty() || !validId(id)) {
                return reply(400, "the name or the ID number is not valid", null);
            }
            a.realName = p.get("realname");
            a.idCard = id;
            return reply(200, "real name bound", new JSONObject().put("id_checked", true).put("id_checked_real", true)
                    .put("idcard_state", idcardState(id)));
        });
        s.route("/openapi/activation", (p, ex) -> {
            // A random value below 10^9 in base 36, upper-cased; /openapi/user/activate removes it
            // on use, so each code works once.
            String code = Long.toString(Math.abs(random.nextLong()) % 1000000000L, 36).toUpperCase();
            activationCodes.put(code, String.valueOf(p.get("gamekey")));
            String page = "<html><body><p>Your activation code: <b id=\"code\">" + code + "</b></p><script>"
                    + "native_activation_code_callback.onRequestFinished('" + code + "');</script></body></html>";
            return new LocalServer.Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        });
        user(s, "/openapi/user/activate", (a, p) -> {
            if (activationCodes.remove(String.valueOf(p.get("code")).trim().toUpperCase()) == null) {
                return reply(400, "no such activation code", null);
            }
            a.activated = true;
            return reply(200, "account activated", null);
        });
        s.route("/openapi/phone/captcha", (p, ex) -> {
            String code = String.format("%04d", random.nextInt(10000));
            picCodes.put(String.valueOf(p.get("key")), code);
            return picture(code);
        });
        user(s, "/openapi/phone/sms", (a, p) -> {
            String shown = picCodes.get(String.valueOf(p.get("key")));
            if (shown == null || !shown.equals(p.get("captcha"))) {
                return reply(403, "wrong picture code", null);
            }
            if (!String.valueOf(p.get("phone")).matches("1\\d{10}")) {
                return reply(400, "not a phone number", null);
            }
            String code = String.format("%06d", random.nextInt(1000000));
            // The SMS code is keyed by session state and phone, so bind must send the same pair.
            smsCodes.put(p.get("state") + "/" + p.get("phone"), code);
            smsInbox.put(p.get("phone"), code);
            return reply(200, "code sent", null);
        });
        user(s, "/openapi/phone/bind", (a, p) -> {
            String code = smsCodes.get(p.get("state") + "/" + p.get("phone"));
            if (code == null || !code.equals(p.get("sms"))) {
                return reply(403, "wrong SMS code", null);
            }
            smsCodes.remove(p.get("state") + "/" + p.get("phone"));
            a.phone = p.get("phone");
            return reply(200, "phone bound", user(a, p.get("state")));
        });
        user(s, "/openapi/coupon/delay", (a, p) -> {
            org.json.JSONArray delayed = new org.json.JSONArray();
            for (Map.Entry<String, JSONObject> c : RechargeEndpoints.coupons.entrySet()) {
                // Coupons are keyed "uid/cid"; only this user's with delay above 0 and not yet
                // drawn are listed.
                if (c.getKey().startsWith(a.uid + "/") && c.getValue().optInt("delay") > 0 && !c.getValue().optBoolean("drawn")) {
                    delayed.put(c.getValue());
                }
            }
            return LocalServer.Reply.json(new JSONObject().put("code", 200).put("message", delayed.length() + " delayed coupons")
                    .put("result", delayed).toString());
        });
        s.route("/openapi/coupon/draw", (p, ex) -> {
            JSONObject c = RechargeEndpoints.coupons.get(p.get("uid") + "/" + p.get("cid"));
            try {
                if (c == null) {
                    return reply(404, "no such coupon", null);
                }
                if (c.optBoolean("drawn")) {
                    return reply(10709, "already received", null);
                }
                // Setting delay to 0 takes the coupon off the delayed list; a second draw answers
                // 10709.
                c.put("drawn", true).put("delay", 0);
                return reply(200, "received", null);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }

    /**
     * Every JSON answer here has code, message and result, with a JSON null result when none is
     * given.
     */
    private static LocalServer.Reply reply(int code, String message, JSONObject result) {
        try {
            return LocalServer.Reply.json(new JSONObject().put("code", code).put("message", message)
                    .put("result", result == null ? JSONObject.NULL : result).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A PNG picture showing the code, as a picture-code endpoint answers it. */
    static LocalServer.Reply picture(String code) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(80, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 80, 30);
        g.setColor(java.awt.Color.DARK_GRAY);
        g.drawString(code, 20, 20);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return new LocalServer.Reply(200, "image/png", png.toByteArray());
    }

    static String md5(byte[] data) {
        try {
            // %032x keeps leading zeros, so the hash is always 32 hex digits.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
