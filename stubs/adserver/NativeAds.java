package adserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

/**
 * The native part of the ad-server stand-in: the SDK configuration, the OpenRTB native answer built from the
 * requested assets, and the images it names. The content id picks a faulty answer: "missing-title" leaves the
 * title out, "long-description" sends a description longer than asked, "video" adds a VAST video and
 * "no-media" a VAST without a playable file.
 */
final class NativeAds {

    static final String HOST = "http://wv.adserver.example";
    private static final AtomicInteger SESSIONS = new AtomicInteger();

    private NativeAds() {
    }

    /** The SDK configuration; app id "novideo" gets no video support. */
    static void config(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonObject config = new JsonObject();
        config.addProperty("videoSupported", !"novideo".equals(params.get("aid")));
        config.addProperty("maxListSkips", 2);
        config.addProperty("listPlayDelay", 100);
        config.addProperty("impressionRefreshInterval", 30);
        AdServer.send(exchange, 200, "application/json", config.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void nativeAd(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        String appId = params.get("aid");
        if (AdServer.NO_FILL_APP_ID.equals(appId)) {
            exchange.getResponseHeaders().add("X-IA-Error", "NO_FILL");
            AdServer.send(exchange, 200, "application/json", new byte[0]);
            return;
        }
        if (appId == null) {
            exchange.getResponseHeaders().add("X-IA-Error", "UNKNOWN_APP_ID");
            AdServer.send(exchange, 200, "application/json", new byte[0]);
            return;
        }
        String content = params.get("cid") == null ? "" : params.get("cid");
        String tag = "?aid=" + appId + "&cid=" + content;
        JsonArray assets = new JsonArray();
        for (JsonElement element : request.getAsJsonObject("native").getAsJsonArray("assets")) {
            JsonObject asked = element.getAsJsonObject();
            JsonObject asset = new JsonObject();
            asset.add("id", asked.get("id"));
            if (asked.has("title")) {
                if (content.equals("missing-title")) {
                    continue;
                }
                asset.add("title", text(fit("Stand-in ad " + appId, asked.getAsJsonObject("title").get("len").getAsInt())));
            } else if (asked.has("img")) {
                JsonObject img = asked.getAsJsonObject("img");
                boolean icon = img.get("type").getAsInt() == 1;
                int width = Math.max(icon ? 80 : 1200, img.get("wmin").getAsInt());
                int height = Math.max(icon ? 80 : 627, img.get("hmin").getAsInt());
                JsonObject image = new JsonObject();
                image.addProperty("url", HOST + "/img/" + width + "x" + height + ".png");
                image.addProperty("w", width);
                image.addProperty("h", height);
                asset.add("img", image);
            } else if (asked.has("video")) {
                if (!content.equals("video") && !content.equals("no-media")) {
                    continue;
                }
                JsonObject video = new JsonObject();
                video.addProperty("vasttag", vast(tag, content.equals("no-media"), asked.getAsJsonObject("video")));
                asset.add("video", video);
            } else if (asked.has("data")) {
                JsonObject data = asked.getAsJsonObject("data");
                int len = data.get("len").getAsInt();
                String value = data.get("type").getAsInt() == 12 ? "Install"
                        : content.equals("long-description") ? "x".repeat(len + 1) : fit("A description of the stand-in ad", len);
                JsonObject dataValue = new JsonObject();
                dataValue.addProperty("value", value);
                asset.add("data", dataValue);
            }
            assets.add(asset);
        }
        JsonObject link = new JsonObject();
        link.addProperty("url", HOST + "/landing" + tag);
        JsonArray clickTrackers = new JsonArray();
        clickTrackers.add(HOST + "/track/click" + tag);
        link.add("clicktrackers", clickTrackers);
        JsonArray impTrackers = new JsonArray();
        impTrackers.add(HOST + "/track/impression" + tag);
        JsonObject root = new JsonObject();
        root.addProperty("ver", 1);
        root.add("assets", assets);
        root.add("link", link);
        root.add("imptrackers", impTrackers);
        JsonObject answer = new JsonObject();
        answer.add("native", root);
        exchange.getResponseHeaders().add("X-IA-Session", "session-" + SESSIONS.incrementAndGet());
        AdServer.network(exchange, appId);
        AdServer.send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject text(String value) {
        JsonObject text = new JsonObject();
        text.addProperty("text", value);
        return text;
    }

    private static String fit(String value, int length) {
        return value.length() > length ? value.substring(0, length) : value;
    }

    /**
     * A VAST 2.0 inline ad with its trackers, a click-through and one video file (or only an interactive one), as long
     * as the request's longest duration and of its first type and highest bitrate.
     */
    private static String vast(String tag, boolean noPlayableMedia, JsonObject asked) {
        StringBuilder events = new StringBuilder();
        for (String event : new String[] {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "mute", "unmute"}) {
            events.append("<Tracking event=\"").append(event).append("\">").append(HOST).append("/track/vast/").append(event)
                    .append(tag.replace("&", "&amp;")).append("</Tracking>");
        }
        int maxDuration = asked.get("maxduration").getAsInt();
        String media = noPlayableMedia
                ? "<MediaFile delivery=\"progressive\" type=\"application/javascript\" apiFramework=\"VPAID\" width=\"640\" height=\"360\">"
                        + HOST + "/media/interactive.js</MediaFile>"
                : "<MediaFile delivery=\"progressive\" type=\"" + asked.getAsJsonArray("mimes").get(0).getAsString()
                        + "\" width=\"640\" height=\"360\" bitrate=\"" + asked.get("maxbitrate").getAsInt() + "\">" + HOST
                        + "/media/video.mp4</MediaFile>";
        return "<VAST version=\"2.0\"><Ad id=\"1\"><InLine><AdSystem>stand-in</AdSystem><AdTitle>Video</AdTitle>"
                + "<Impression>" + HOST + "/track/vast/impression" + tag.replace("&", "&amp;") + "</Impression>"
                + "<Creatives><Creative id=\"creative-1\"><Linear><Duration>" + String.format("%02d:%02d:%02d", maxDuration / 3600, maxDuration / 60 % 60, maxDuration % 60)
                + "</Duration><TrackingEvents>" + events
                + "</TrackingEvents><VideoClicks><ClickThrough>" + HOST + "/landing/video</ClickThrough><ClickTracking>" + HOST
                + "/track/vast/click" + tag.replace("&", "&amp;") + "</ClickTracking></VideoClicks><MediaFiles>" + media
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    /** A PNG of the size in the path, /img/WxH.png, in one solid colour. */
    static void image(HttpExchange exchange, String path) throws IOException {
        String[] size = path.substring("/img/".length(), path.length() - ".png".length()).split("x");
        BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(21, 101, 192).getRGB();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        AdServer.send(exchange, 200, "image/png", out.toByteArray());
    }
}
