package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's content server, which can't be had: plain Java on the JDK's HTTP server,
 * on 127.0.0.1, serving the catalogue in a plain data file (catalogue.json beside this file) in
 * the wire format that the app's parsers read. The file is read again for every request.
 * <ul>
 * <li>POST app/list.bb/: channels, categories, countries, app settings and version; "not modified"
 * when the posted last_modified is the catalogue's; Content-Type "1" for a blocked user id.</li>
 * <li>POST app/vods.bb/: the movies. POST app/request.bb/: records c_name, answers {"code":1}.</li>
 * <li>GET token/a, token/b: a token to append; token/c, token/d: a token padded where the app
 * takes characters out; page/NAME: an HTML page holding m3u8 links.</li>
 * </ul>
 */
public class ContentServer {

    private static final int[] OFFSETS_C = {35, 44, 53, 8};
    private static final int[] OFFSETS_D = {37, 48, 59, 18};

    private final File catalogue;
    private final List<String> requestedChannels = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private String host;

    public ContentServer(File catalogue) {
        this.catalogue = catalogue;
    }

    /** Starts on the given port (0 for any free one) and returns the base URL for ApiSettings. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        return host + "/app/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Channel names posted to request.bb/, in order. */
    public List<String> requestedChannels() {
        return new ArrayList<>(requestedChannels);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(exchange);
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8));
            JSONObject tokens = data.getJSONObject("tokens");
            int shift = data.getInt("shift");
            if (path.equals("/app/list.bb/")) {
                if (contains(data.getJSONArray("blocked_users"), form.get("user_id"))) {
                    exchange.getResponseHeaders().set("Content-Type", "1");
                    send(exchange, 200, "{}");
                } else if (String.valueOf(data.getLong("last_modified")).equals(form.get("last_modified"))) {
                    send(exchange, 200, new JSONObject().put("status", "not modified")
                            .put("app_version", appVersion(data)).toString());
                } else {
                    send(exchange, 200, channelList(data).toString());
                }
            } else if (path.equals("/app/vods.bb/")) {
                send(exchange, 200, movieList(data).toString());
            } else if (path.equals("/app/request.bb/")) {
                requestedChannels.add(form.get("c_name"));
                System.out.println("content server: channel requested: " + form.get("c_name"));
                send(exchange, 200, "{\"code\":1}");
            } else if (path.equals("/token/a") || path.equals("/token/b")) {
                send(exchange, 200, tokens.getString(path.substring(7).toUpperCase()));
            } else if (path.equals("/token/c")) {
                send(exchange, 200, pad(tokens.getString("C"), OFFSETS_C, shift));
            } else if (path.equals("/token/d")) {
                send(exchange, 200, pad(tokens.getString("D"), OFFSETS_D, shift));
            } else if (path.startsWith("/page/") && data.getJSONObject("pages").has(path.substring(6))) {
                StringBuilder html = new StringBuilder("<html><body>");
                JSONArray links = data.getJSONObject("pages").getJSONArray(path.substring(6));
                for (int i = 0; i < links.length(); i++) {
                    html.append("<a href=\"").append(url(links.getString(i))).append("\">link</a>\n");
                }
                send(exchange, 200, html.append("</body></html>").toString());
            } else {
                send(exchange, 404, "not found");
            }
        } catch (JSONException e) {
            send(exchange, 500, e.toString());
        }
    }

    private JSONObject channelList(JSONObject data) throws JSONException {
        JSONObject out = new JSONObject();
        JSONArray channels = new JSONArray();
        JSONArray source = data.getJSONArray("channels");
        for (int i = 0; i < source.length(); i++) {
            JSONObject c = source.getJSONObject(i);
            JSONObject category = find(data.getJSONArray("categories"), c.getInt("category"));
            JSONObject country = find(data.getJSONArray("countries"), c.getInt("country"));
            JSONArray streams = new JSONArray();
            JSONArray cs = c.getJSONArray("streams");
            for (int j = 0; j < cs.length(); j++) {
                JSONObject s = cs.getJSONObject(j);
                streams.put(stream(s, String.valueOf(s.getInt("id")), String.valueOf(s.getInt("token"))));
            }
            channels.put(new JSONObject()
                    .put("rY19pZA==", String.valueOf(c.getInt("id")))
                    .put("ZY19uYW1l", c.getString("name"))
                    .put("Xd2l6X25hbWU=", c.optString("secondary_name", ""))
                    .put("abG9nb191cmw=", prefixed(url(c.getString("logo"))))
                    .put("cat_id", category.getInt("id"))
                    .put("cat_name", category.getString("name"))
                    .put("country_id", country.getInt("id"))
                    .put("country_name", country.getString("name"))
                    .put("Qc3RyZWFtX2xpc3Q=", streams));
        }
        out.put("eY2hhbm5lbHNfbGlzdA==", channels);
        out.put("categories_list", categories(data.getJSONArray("categories")));
        JSONArray countries = new JSONArray();
        for (int i = 0; i < data.getJSONArray("countries").length(); i++) {
            JSONObject c = data.getJSONArray("countries").getJSONObject(i);
            countries.put(new JSONObject().put("country_id", c.getInt("id")).put("country_name", c.getString("name")));
        }
        out.put("countries_list", countries);
        out.put("app_settings", new JSONObject()
                .put("Y2FsYWFtb19pa3Mw", prefixed(host + "/token/a"))
                .put("dG9jeW5fYmFpczAw", prefixed(host + "/token/b"))
                .put("ZmFtYW50YXJhbmFfdGF0aTAw", prefixed(host + "/token/c"))
                .put("YmVsZ2lfMzgw", prefixed(host + "/token/d"))
                .put("cmhhbm51X05lZ2Vz", prefixed(data.getString("share_text")))
                .put("TGFzdE1vZGlmaWVk", prefixed(String.valueOf(data.getLong("last_modified")))));
        out.put("app_version", appVersion(data));
        return out;
    }

    private JSONObject movieList(JSONObject data) throws JSONException {
        JSONArray movies = new JSONArray();
        JSONArray source = data.getJSONArray("movies");
        for (int i = 0; i < source.length(); i++) {
            JSONObject m = source.getJSONObject(i);
            JSONObject category = find(data.getJSONArray("movie_categories"), m.getInt("category"));
            JSONArray streams = new JSONArray();
            JSONArray ms = m.getJSONArray("streams");
            for (int j = 0; j < ms.length(); j++) {
                JSONObject s = ms.getJSONObject(j);
                streams.put(stream(s, suffixed(String.valueOf(s.getInt("id"))), suffixed(String.valueOf(s.getInt("token")))));
            }
            movies.put(new JSONObject()
                    .put("rY19pZA==", String.valueOf(m.getInt("id")))
                    .put("ZY19uYW1l", suffixed(m.getString("name")))
                    .put("abG9nb191cmw=", prefixed(url(m.getString("logo"))))
                    .put("cat_id", category.getInt("id"))
                    .put("cat_name", category.getString("name"))
                    .put("Qc3RyZWFtX2xpc3Q=", streams));
        }
        return new JSONObject().put("eY2hhbm5lbHNfbGlzdA==", movies)
                .put("categories_list", categories(data.getJSONArray("movie_categories")));
    }

    private JSONObject stream(JSONObject s, String id, String token) throws JSONException {
        return new JSONObject()
                .put("cc3RyZWFtX2lk", id)
                .put("Bc3RyZWFtX3VybA==", prefixed(url(s.getString("url"))))
                .put("quality", s.optString("quality", "null"))
                .put("AdG9rZW4=", token)
                .put("player_user_agent", s.optString("user_agent", ""))
                .put("player_referer", s.optString("referer", ""));
    }

    private static JSONArray categories(JSONArray source) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject c = source.getJSONObject(i);
            out.put(new JSONObject().put("cat_id", c.getInt("id")).put("cat_name", c.getString("name")));
        }
        return out;
    }

    private JSONObject appVersion(JSONObject data) throws JSONException {
        JSONObject v = data.getJSONObject("app_version");
        return new JSONObject(v.toString()).put("link", url(v.getString("link")))
                .put("last_modified", data.getLong("last_modified"));
    }

    private static JSONObject find(JSONArray items, int id) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt("id") == id) return items.getJSONObject(i);
        }
        throw new JSONException("no entry " + id);
    }

    private static boolean contains(JSONArray items, String value) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getString(i).equals(value)) return true;
        }
        return false;
    }

    /** Paths of this server become absolute URLs; other URLs stay as they are. */
    private String url(String path) {
        return path.startsWith("/") ? host + path : path;
    }

    /** The app drops the first character, then decodes Base64. */
    private static String prefixed(String value) {
        return "x" + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /** The app drops the last character, then decodes Base64. */
    private static String suffixed(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)) + "x";
    }

    /**
     * Inserts a filler where the app takes one out: its k-th removal (k = 1..4) is at
     * (length - 1 - offset[k]) + shift + k of the text as it stands then, so the fillers go in
     * last removal first.
     */
    static String pad(String token, int[] offsets, int shift) {
        StringBuilder text = new StringBuilder(token);
        int last = token.length() + offsets.length - 1;
        for (int k = offsets.length; k >= 1; k--) {
            text.insert(last - offsets[k - 1] + shift + k, 'x');
        }
        return text.toString();
    }

    private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** java contentserver.ContentServer PORT [catalogue.json] */
    public static void main(String[] args) throws IOException {
        ContentServer server = new ContentServer(new File(args.length > 1 ? args[1] : "stubs/contentserver/catalogue.json"));
        System.out.println("content server: " + server.start(Integer.parseInt(args[0])));
    }
}
