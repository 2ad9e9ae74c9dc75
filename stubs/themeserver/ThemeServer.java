package themeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Stand-in for the theme server: a small HTTP server on loopback that serves, from the data file
 * catalogue.json beside this class, the theme list of an app id page by page, the poster list,
 * and one-colour placeholder images for the previews and posters.
 *
 * GET /themes?appid=A&page=P&num=N  {"themes":[{"pkg","name","preview"}]}, empty past the end
 * GET /posters?appid=A              {"posters":[{"pkg","img"}]}
 * GET /img/NAME.png                 the image; an unknown app id or image answers 404
 */
public class ThemeServer implements HttpHandler {
    private static final int IMG_WIDTH = 160;
    private static final int IMG_HEIGHT = 120;

    private final HttpServer mServer;
    private final JSONObject mCatalogue;
    private final Map<String, String> mImageColors = new HashMap<String, String>();

    /** Starts on the given loopback port, 0 for a free one. */
    public ThemeServer(int port) throws Exception {
        try (InputStream in = ThemeServer.class.getResourceAsStream("catalogue.json")) {
            mCatalogue = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            JSONArray themes = mCatalogue.getJSONObject("apps").optJSONArray(String.valueOf(query.get("appid")));
            if (path.startsWith("/img/") && path.endsWith(".png")) {
                String color = mImageColors.get(path.substring(5, path.length() - 4));
                if (null == color) {
                    send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "image/png", image(color));
                }
            } else if (null == themes || !(path.equals("/themes") || path.equals("/posters"))) {
                send(exchange, 404, "application/json", "{\"error\":\"unknown app id or path\"}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/themes")) {
                int page = Integer.parseInt(query.get("page"));
                int num = Integer.parseInt(query.get("num"));
                JSONArray items = new JSONArray();
                for (int i = Math.max(0, (page - 1) * num); i < Math.min(themes.length(), page * num); i++) {
                    JSONObject theme = themes.getJSONObject(i);
                    items.put(new JSONObject().put("pkg", theme.getString("pkg")).put("name", theme.getString("name"))
                            .put("preview", imageUrl(theme.getString("pkg"), theme.getString("color"))));
                }
                sendJson(exchange, new JSONObject().put("themes", items));
            } else {
                JSONArray posters = mCatalogue.getJSONArray("posters");
                JSONArray items = new JSONArray();
                for (int i = 0; i < posters.length(); i++) {
                    JSONObject poster = posters.getJSONObject(i);
                    items.put(new JSONObject().put("pkg", poster.getString("pkg"))
                            .put("img", imageUrl("poster" + i, poster.getString("color"))));
                }
                sendJson(exchange, new JSONObject().put("posters", items));
            }
        } catch (Exception e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized String imageUrl(String name, String color) {
        mImageColors.put(name, color);
        return getUrl() + "/img/" + name + ".png";
    }

    private static byte[] image(String color) throws IOException {
        BufferedImage img = new BufferedImage(IMG_WIDTH, IMG_HEIGHT, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(color).getRGB();
        for (int y = 0; y < IMG_HEIGHT; y++) {
            for (int x = 0; x < IMG_WIDTH; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : (null == rawQuery) ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void sendJson(HttpExchange exchange, JSONObject body) throws IOException {
        send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
