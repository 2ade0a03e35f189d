/*
 * Stand-in for the ad SDK's (com.calsator.libs) ad server, tracking hosts and file hosts. Each ad is made
 * from the request: the slot id's words say what the slot serves (video, small, three, noimage, download, apk,
 * deeplink, clickable, endimage, endhtml, endpage, empty, a channel number, "<n>s" for the splash time),
 * the sizes come from the request, and each ad gets a new number. Images are PNGs drawn at the size and
 * colour asked, APKs small zips naming their package, videos a byte stream of the length asked.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class AdEndpoints {
    private static final AtomicInteger ADS = new AtomicInteger();

    static void register(LocalServer s) {
        s.route("/ads/get", new LocalServer.Endpoint() {
            @Override
            public LocalServer.Reply handle(Map<String, String> p, HttpExchange ex) {
                String slot = p.get("slot");
                if (slot == null || slot.isEmpty() || p.get("kind") == null) {
                    return new LocalServer.Reply(400, "application/json", "{\"code\":400,\"msg\":\"kind and slot needed\"}".getBytes(StandardCharsets.UTF_8));
                }
                JsonObject root = new JsonObject();
                root.addProperty("code", 0);
                root.addProperty("msg", "ok");
                JsonArray data = new JsonArray();
                // Words split on _ and -: "video_5s-download" gives video, 5s and download.
                List<String> words = Arrays.asList(slot.split("[_\\-]"));
                // An "empty" slot answers code 0 with no ads and uses no ad number.
                if (!words.contains("empty")) {
                    data.add(ad(base(ex), p, words, ADS.incrementAndGet()));
                }
                root.add("data", data);
                return LocalServer.Reply.json(root.toString());
            }
        });
        s.route("/ads/track", new LocalServer.Endpoint() {
            @Override
            public LocalServer.Reply handle(Map<String, String> p, HttpExchange ex) {
                return new LocalServer.Reply(p.containsKey("ev") ? 204 : 400, "text/plain", new byte[0]);
            }
        });
        s.route("/ads/dlinfo", new LocalServer.Endpoint() {
            @Override
            public LocalServer.Reply handle(Map<String, String> p, HttpExchange ex) {
                String ad = p.get("ad");
                JsonObject info = new JsonObject();
                info.addProperty("url", apk(base(ex), ad));
                info.addProperty("pkg", pkg(ad));
                info.addProperty("name", "App " + ad);
                return ad == null ? new LocalServer.Reply(400, "text/plain", new byte[0]) : LocalServer.Reply.json(info.toString());
            }
        });
        s.route("/ads/img", new LocalServer.Endpoint() {
            @Override
            public LocalServer.Reply handle(Map<String, String> p, HttpExchange ex) throws IOException {
                // Missing or unparsable sizes give 64, capped at 1080 by 1920; c is hex without
                // "#", and a bad one fails the request with 500.
                int w = Math.min(number(p.get("w"), 64), 1080), h = Math.min(number(p.get("h"), 64), 1920);
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = image.getGraphics();
                g.setColor(Color.decode("#" + p.getOrDefault("c", "3366cc")));
                g.fillRect(0, 0, w, h);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                return new LocalServer.Reply(200, "image/png", png.toByteArray());
            }
        });
        s.route("/ads/file/", new LocalServer.Endpoint() {
            @Override
            public LocalServer.Reply handle(Map<String, String> p, HttpExchange ex) throws IOException {
                String name = ex.getRequestURI().getPath().substring("/ads/file/".length());
                if (name.endsWith(".apk")) {
                    ByteArrayOutputStream apk = new ByteArrayOutputStream();
                    try (ZipOutputStream zip = new ZipOutputStream(apk)) {
                        zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                        // The package comes from the name's digits: app_12.apk names
                        // com.example.ad12, as dlinfo does for ad 12.
                        zip.write(("<manifest package=\"" + pkg(name.replaceAll("\\D", "")) + "\"/>").getBytes(StandardCharsets.UTF_8));
                    }
                    return new LocalServer.Reply(200, "application/vnd.android.package-archive", apk.toByteArray());
                }
                if (name.endsWith(".mp4")) {
                    // s KiB of zero bytes, 5 by default: 5120 bytes.
                    return new LocalServer.Reply(200, "video/mp4", new byte[1024 * number(p.get("s"), 5)]);
                }
                return new LocalServer.Reply(404, "text/plain", new byte[0]);
            }
        });
        s.route("/ads/page", new LocalServer.Endpoint() {
            @Override
            public LocalServer.Reply handle(Map<String, String> p, HttpExchange ex) {
                String ad = p.get("ad");
                String html = "<html><body><h1>Ad " + ad + "</h1><a href=\"" + apk(base(ex), ad)
                        + "\">Download</a> <button onclick=\"qys.close()\">Close</button></body></html>";
                return new LocalServer.Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private static JsonObject ad(String base, Map<String, String> p, List<String> words, int n) {
        String img = base + "/ads/img?ad=" + n + "&w=";
        // Absent or non-positive sizes fall back to 640 by 320.
        int w = number(p.get("w"), 0) > 0 ? number(p.get("w"), 0) : 640;
        int h = number(p.get("h"), 0) > 0 ? number(p.get("h"), 0) : 320;
        String page = base + "/ads/page?ad=" + n + "&dx=__DOWN_X__&dy=__DOWN_Y__&w=__WIDTH__&h=__HEIGHT__";
        String apk = apk(base, String.valueOf(n));
        String video = base + "/ads/file/video_" + n + ".mp4?s=5";
        JsonObject ad = new JsonObject();
        ad.addProperty("title", p.get("kind") + " ad " + n);
        ad.addProperty("description", "slot " + p.get("slot"));
        JsonArray trackers = new JsonArray();
        trackers.add(base + "/ads/track?ad=" + n + "&ev=__EVENT__&dx=__DOWN_X__&dy=__DOWN_Y__&ux=__UP_X__&uy=__UP_Y__&w=__WIDTH__&h=__HEIGHT__&ts=__TS__");
        ad.add("trackers", trackers);
        ad.addProperty("packageName", pkg(String.valueOf(n)));
        if (words.contains("deeplink")) {
            ad.addProperty("deepLink", "calsatorad://open?ad=" + n);
        }
        if ("video".equals(p.get("kind"))) {
            ad.addProperty("icon", img + "96&h=96&c=ff9800");
            ad.addProperty("image", img + "720&h=1280&c=009688");
            ad.addProperty("videoUrl", video);
            ad.addProperty("videoDuration", "5");
            // The first four-digit word is the channel, else empty.
            ad.addProperty("channel", words.stream().filter(x -> x.matches("\\d{4}")).findFirst().orElse(""));
            ad.addProperty("isDownLoadType", words.contains("download"));
            ad.addProperty("fileUrl", apk);
            ad.addProperty("landingPageUrl", words.contains("apk") ? apk : page);
            ad.addProperty("isVideoClickable", words.contains("clickable"));
            // End screen by first match: endimage 1, endhtml 2, endpage 3, else 0.
            int end = words.contains("endimage") ? 1 : words.contains("endhtml") ? 2 : words.contains("endpage") ? 3 : 0;
            ad.addProperty("videoEndShowType", end);
            ad.addProperty("videoEndShowValue", end == 1 ? img + "720&h=1280&c=8bc34a" : end == 2 ? "<html><body>Ad " + n + "</body></html>" : end == 3 ? page : null);
            return ad;
        }
        // Same first-match order: video 8, small 7, three 5, else 1.
        ad.addProperty("creativeType", words.contains("video") ? 8 : words.contains("small") ? 7 : words.contains("three") ? 5 : 1);
        // The first "<n>s" word sets it: "3s" gives 3; none gives 0.
        ad.addProperty("showDuration", words.stream().filter(x -> x.matches("\\d+s")).map(x -> number(x.replace("s", ""), 0)).findFirst().orElse(0));
        ad.addProperty("logo", img + "192&h=64&c=9c27b0");
        ad.addProperty("iconUrl", img + "64&h=64&c=ff9800");
        if (words.contains("three")) {
            JsonArray list = new JsonArray();
            for (String c : new String[]{"e91e63", "3f51b5", "4caf50"}) {
                // Each of the three images is a third as wide: 640 gives 213.
                list.add(img + w / 3 + "&h=" + h + "&c=" + c);
            }
            ad.add("imgUrlList", list);
        } else if (!words.contains("noimage")) {
            ad.addProperty("imgUrl", img + w + "&h=" + h);
        }
        if (words.contains("video")) {
            ad.addProperty("videoUrl", video);
            ad.addProperty("videoConverUrl", img + w + "&h=" + h + "&c=009688");
            ad.addProperty("videoDuration", 5);
        }
        ad.addProperty("ldp", words.contains("apk") ? apk : page);
        if (words.contains("download")) {
            ad.addProperty("downUrl", base + "/ads/dlinfo?ad=" + n + "&dx=__DOWN_X__&dy=__DOWN_Y__");
            ad.addProperty("appName", "App " + n);
        }
        return ad;
    }

    /** The APK of ad number n, and the package it names: dlinfo, pages and files agree on both. */
    private static String apk(String base, String n) {
        return base + "/ads/file/app_" + n + ".apk";
    }

    private static String pkg(String n) {
        return "com.example.ad" + n;
    }

    private static String base(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    private static int number(String text, int otherwise) {
        try {
            return Integer.parseInt(text);
        } catch (RuntimeException e) {
            return otherwise;
        }
    }
}
