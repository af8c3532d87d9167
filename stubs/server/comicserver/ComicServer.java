/*
 * Stand-in for the comic's servers (archive, strips and their images, quotes, messages, the blog
 * feed and subscriptions), which can't be had here. One server in the test JVM answers on
 * 127.0.0.1, HTTP on port 80 and HTTPS on port 443; the build points the code's host names at this
 * machine and makes the TLS key. Paths count, host names don't; sign-in and subscription pages
 * answer over HTTPS only, as they carry credentials. Every answer is computed from the
 * request and stubs/server/data.json. Sign-in and token redemption are a plain stand-in: they refuse
 * unless a test registered the account or token with addAccount or addToken.
 */
package comicserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ComicServer {

    private static ComicServer sServer;

    private final JSONObject data;
    /** Email to password and expiry, as a test registered them. */
    private final Map<String, Object[]> accounts = Collections.synchronizedMap(new HashMap<>());
    /** Token to expiry. */
    private final Map<String, Long> tokens = Collections.synchronizedMap(new HashMap<>());
    /** The purchase reports received, oldest first. */
    private final List<Map<String, String>> purchases = Collections.synchronizedList(new ArrayList<>());

    private ComicServer(JSONObject data) {
        this.data = data;
    }

    /** Starts the server once per JVM. */
    public static synchronized void start() throws Exception {
        if (sServer != null) {
            return;
        }
        ComicServer server = new ComicServer(new JSONObject(
                new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer each : new HttpServer[] {http, https}) {
            each.createContext("/", server::handle);
            each.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "comic server");
                thread.setDaemon(true);
                return thread;
            }));
            each.start();
        }
        sServer = server;
    }

    /** The key made at build time, which the JVM also trusts. */
    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** Lets sign-in with this email and password succeed, with a subscription ending at expiry. */
    public static void addAccount(String email, String password, long expiryMillis) {
        sServer.accounts.put(email, new Object[] {password, expiryMillis});
    }

    /** Lets this token be redeemed for a subscription ending at expiry. */
    public static void addToken(String token, long expiryMillis) {
        sServer.tokens.put(token, expiryMillis);
    }

    /** The purchase reports that the app has sent, oldest first. */
    public static List<Map<String, String>> purchases() {
        return new ArrayList<>(sServer.purchases);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] body;
        try {
            Map<String, String> params = params(exchange);
            String path = exchange.getRequestURI().getPath();
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            String[] parts = path.split("/");
            if (path.startsWith("/strips/")) {
                JSONObject strip = strip(Integer.parseInt(parts[2]));
                JSONArray images = strip.getJSONArray("images");
                int index = Integer.parseInt(parts[3].replace(".png", ""));
                int top = 0;
                for (int i = 0; i < index; i++) {
                    top += images.getJSONObject(i).getInt("height");
                }
                type = "image/png";
                body = png(images.getJSONObject(index), strip.getJSONArray("cells"), top);
            } else if (path.startsWith("/quotes/")) {
                type = "image/png";
                body = png(find(data.getJSONArray("quotes"), Integer.parseInt(parts[2].replace(".png", ""))), null, 0);
            } else if (path.equals("/feed/blog")) {
                type = "application/rss+xml";
                body = feed(base).getBytes(StandardCharsets.UTF_8);
            } else if (path.contains("subscribe") && !(exchange instanceof HttpsExchange)) {
                throw new IllegalStateException("sign-in and subscriptions need HTTPS");
            } else {
                body = answer(parts[parts.length - 1], params, base).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 404;
            type = "application/json";
            body = ("{\"error\": " + JSONObject.quote(e.toString()) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The query and the form body, URL-decoded. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return params;
    }

    private JSONObject answer(String page, Map<String, String> params, String base) throws Exception {
        switch (page) {
        case "books_json.php":
            return books(Integer.parseInt(params.get("from")));
        case "strip_json.php":
            return stripAnswer(Integer.parseInt(params.get("id")), base);
        case "quote_json.php":
            JSONArray quotes = data.getJSONArray("quotes");
            int day = (int) (System.currentTimeMillis() / 86400000L);
            return new JSONObject().put("image",
                    base + "/quotes/" + quotes.getJSONObject(day % quotes.length()).getInt("id") + ".png");
        case "message_json.php":
            return message(Integer.parseInt(params.get("id")));
        case "subscribe_available_json.php":
            return new JSONObject().put("withholding", data.getInt("withholding"))
                    .put("products", data.getJSONArray("products"));
        case "subscribe_start_json.php":
            return signIn(params.get("email"), params.get("passhash"));
        case "subscribe_token_json.php":
            return redeem(params.get("token"));
        case "subscribe_android.php":
            purchases.add(params);
            return new JSONObject().put("recorded", params.get("productId"));
        default:
            throw new IllegalArgumentException("no page " + page);
        }
    }

    /** Every strip after the given id, inside its chapter, inside its book. */
    private JSONObject books(int from) throws JSONException {
        JSONArray books = new JSONArray();
        JSONArray allBooks = data.getJSONArray("books");
        for (int i = 0; i < allBooks.length(); i++) {
            JSONObject book = allBooks.getJSONObject(i);
            JSONArray chapters = new JSONArray();
            for (int j = 0; j < book.getJSONArray("chapters").length(); j++) {
                JSONObject chapter = book.getJSONArray("chapters").getJSONObject(j);
                JSONArray strips = new JSONArray();
                for (int k = 0; k < chapter.getJSONArray("strips").length(); k++) {
                    JSONObject strip = chapter.getJSONArray("strips").getJSONObject(k);
                    if (strip.getInt("id") > from) {
                        strips.put(new JSONObject().put("id", strip.getInt("id"))
                                .put("date", format("dd MMMM yyyy", strip.getString("date"))));
                    }
                }
                if (strips.length() > 0) {
                    chapters.put(new JSONObject().put("id", chapter.getInt("id")).put("name", chapter.getString("name"))
                            .put("startdate", startDate(chapter)).put("strips", strips));
                }
            }
            if (chapters.length() > 0) {
                books.put(new JSONObject().put("id", book.getInt("id")).put("name", book.getString("name"))
                        .put("startdate", startDate(book.getJSONArray("chapters").getJSONObject(0)))
                        .put("chapters", chapters));
            }
        }
        return new JSONObject().put("books", books);
    }

    private static String startDate(JSONObject chapter) throws JSONException {
        return format("EEEE dd MMMM yyyy", chapter.getJSONArray("strips").getJSONObject(0).getString("date"));
    }

    private JSONObject stripAnswer(int id, String base) throws JSONException {
        JSONObject strip = strip(id);
        JSONObject answer = new JSONObject().put("id", id).put("date", format("dd MMMM yyyy", strip.getString("date")))
                .put("book", strip.getString("book")).put("chapter", strip.getString("chapter"))
                .put("cells", new JSONArray());
        if (strip.has("footnote")) {
            answer.put("footnote", strip.getString("footnote"));
        }
        JSONArray images = new JSONArray();
        for (int i = 0; i < strip.getJSONArray("images").length(); i++) {
            images.put(base + "/strips/" + id + "/" + i + ".png");
        }
        JSONArray cells = strip.getJSONArray("cells");
        for (int i = 0; i < cells.length(); i++) {
            JSONArray cell = cells.getJSONArray(i);
            answer.getJSONArray("cells").put(new JSONObject().put("left", cell.getInt(0)).put("top", cell.getInt(1))
                    .put("width", cell.getInt(2)).put("height", cell.getInt(3)));
        }
        return answer.put("images", images);
    }

    /** The strip with its book's and chapter's names added. */
    private JSONObject strip(int id) throws JSONException {
        JSONArray books = data.getJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            JSONArray chapters = books.getJSONObject(i).getJSONArray("chapters");
            for (int j = 0; j < chapters.length(); j++) {
                JSONObject strip = find(chapters.getJSONObject(j).getJSONArray("strips"), id);
                if (strip != null) {
                    return new JSONObject(strip.toString()).put("book", books.getJSONObject(i).getString("name"))
                            .put("chapter", chapters.getJSONObject(j).getString("name"));
                }
            }
        }
        throw new IllegalArgumentException("no strip " + id);
    }

    private static JSONObject find(JSONArray items, int id) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt("id") == id) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /** The newest message after the given id; without one, an answer with no message. */
    private JSONObject message(int after) throws JSONException {
        JSONObject answer = new JSONObject();
        JSONArray messages = data.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.getInt("id") > Math.max(after, answer.optInt("id"))) {
                answer.put("id", message.getInt("id")).put("message", message.getString("text"));
            }
        }
        return answer;
    }

    private JSONObject signIn(String email, String passhash) throws Exception {
        Object[] account = accounts.get(email);
        if (account == null || !hex((String) account[0]).equals(passhash)) {
            return refusal("The email address or the password is not correct.");
        }
        return subscription(email, (Long) account[1]);
    }

    private JSONObject redeem(String token) throws Exception {
        Long expiry = tokens.get(token);
        return expiry == null ? refusal("This token is not valid.") : subscription(token, expiry);
    }

    private static JSONObject refusal(String error) throws JSONException {
        return new JSONObject().put("error", error).put("retry", false);
    }

    /** Dates in epoch seconds; the id and key are derived from what was registered. */
    private static JSONObject subscription(String holder, long expiryMillis) throws Exception {
        String id = hex(holder).substring(0, 12);
        return new JSONObject().put("id", id).put("auth", hex(id + expiryMillis))
                .put("created", System.currentTimeMillis() / 1000L).put("expiry", expiryMillis / 1000L);
    }

    private static String hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private String feed(String base) throws Exception {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US);
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        List<JSONObject> posts = new ArrayList<>();
        for (int i = 0; i < data.getJSONArray("blog").length(); i++) {
            posts.add(data.getJSONArray("blog").getJSONObject(i));
        }
        posts.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:content=\"http://purl.org/rss/1.0/modules/content/\">\n<channel>\n<title>Blog</title>\n");
        for (JSONObject post : posts) {
            String link = base + "/blog/" + post.getString("slug");
            xml.append("<item>\n<title>").append(escape(post.getString("title"))).append("</title>\n")
                    .append("<link>").append(escape(link)).append("</link>\n")
                    .append("<pubDate>").append(rfc822.format(iso.parse(post.getString("date")))).append("</pubDate>\n")
                    .append("<dc:creator>").append(escape(post.getString("author"))).append("</dc:creator>\n")
                    .append("<description>").append(escape(post.getString("description"))).append("</description>\n")
                    .append("<content:encoded><![CDATA[").append(post.getString("content")).append("]]></content:encoded>\n")
                    .append("<comments>").append(escape(link + "#comments")).append("</comments>\n</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * An image of the size and colour that the data gives, with the strip's panels drawn lighter;
     * panels are placed in the stacked images, so this one starts top pixels down.
     */
    private static byte[] png(JSONObject image, JSONArray cells, int top) throws Exception {
        BufferedImage picture = new BufferedImage(image.getInt("width"), image.getInt("height"),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = picture.createGraphics();
        Color color = Color.decode(image.getString("color"));
        graphics.setColor(color);
        graphics.fillRect(0, 0, picture.getWidth(), picture.getHeight());
        graphics.setColor(color.brighter().brighter());
        for (int i = 0; cells != null && i < cells.length(); i++) {
            JSONArray cell = cells.getJSONArray(i);
            graphics.fillRect(cell.getInt(0) + 8, cell.getInt(1) - top + 8, cell.getInt(2) - 16, cell.getInt(3) - 16);
        }
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        return out.toByteArray();
    }

    private static String format(String pattern, String isoDate) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        return format.format(Date.from(java.time.LocalDate.parse(isoDate).atStartOfDay(java.time.ZoneOffset.UTC).toInstant()));
    }
}
