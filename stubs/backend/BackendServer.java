// Stand-in for the app's backend server, which can't be had here.
// BackendServer: the HTTP side (com.sun.net.httpserver on 127.0.0.1 only) of the /cgi-bin/here_* calls
// and the /img/ images, answering from the in-memory Store. Every reply to a call is "0" + one JSON object.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public final class BackendServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;

    private BackendServer(HttpServer http, ExecutorService pool, Store store) {
        this.http = http;
        this.pool = pool;
        this.store = store;
    }

    /** Starts a server seeded from /backend/seed.txt on 127.0.0.1:port (0 = any free port). */
    public static BackendServer start(int port) {
        try {
            InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.txt");
            if (in == null) throw new IOException("class-path resource /backend/seed.txt is missing");
            Store store;
            try {
                store = Store.load(in, Store.now());
            } finally {
                in.close();
            }
            InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
            ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "backend-stub");
                t.setDaemon(true);
                return t;
            });
            http.setExecutor(pool);
            final BackendServer server = new BackendServer(http, pool, store);
            http.createContext("/", server::handle);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String dirUrl() {
        return "http://127.0.0.1:" + port() + "/cgi-bin/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.dirUrl());
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = read_all(ex.getRequestBody());
            String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            if (path.startsWith("/cgi-bin/")) {
                Map<String, String> p = new HashMap<String, String>();
                List<Part> files = new ArrayList<Part>();
                parse_form(ex.getRequestURI().getRawQuery(), p);
                String ctype = ex.getRequestHeaders().getFirst("Content-Type");
                if (ctype != null && ctype.toLowerCase().startsWith("multipart/form-data")) {
                    parse_multipart(body, ctype, p, files);
                } else if (body.length > 0) {
                    parse_form(new String(body, StandardCharsets.UTF_8), p);
                }
                String json;
                synchronized (store) {
                    json = call(path.substring("/cgi-bin/".length()), p, files);
                }
                if (json == null) send(ex, 404, "text/plain; charset=UTF-8", bytes("not found"));
                else send(ex, 200, "text/plain; charset=UTF-8", bytes("0" + json));
            } else if (path.startsWith("/img/")) {
                byte[] img = image(path.substring("/img/".length()));
                if (img == null) send(ex, 404, "text/plain; charset=UTF-8", bytes("not found"));
                else send(ex, 200, "image/jpeg", img);
            } else {
                send(ex, 404, "text/plain; charset=UTF-8", bytes("not found"));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=UTF-8", bytes("stub error: " + e));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] read_all(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** URL-decodes (UTF-8, '+' is a space); null for a malformed piece. */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }
    }

    private static void parse_form(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = decode(eq < 0 ? "" : pair.substring(eq + 1));
            if (k != null && v != null) into.put(k, v);
        }
    }

    /** One file part of a multipart body. */
    private static final class Part {
        String name, filename;
        byte[] data;
    }

    /** Splits a multipart/form-data body on its boundary, byte by byte; text parts go to params. */
    private static void parse_multipart(byte[] body, String ctype, Map<String, String> params, List<Part> files) {
        String boundary = header_param(ctype, "boundary");
        if (boundary == null || boundary.isEmpty()) return;
        byte[] delim = bytes("--" + boundary);
        byte[] next_delim = bytes("\r\n--" + boundary);
        int pos = index_of(body, delim, 0);
        while (pos >= 0) {
            pos += delim.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') return;   // closing delimiter
            if (pos + 1 < body.length && body[pos] == '\r' && body[pos + 1] == '\n') pos += 2;
            int head_end = index_of(body, bytes("\r\n\r\n"), pos);
            if (head_end < 0) return;
            int end = index_of(body, next_delim, head_end + 4);
            if (end < 0) return;
            String headers = new String(body, pos, head_end - pos, StandardCharsets.UTF_8);
            String disposition = null;
            for (String h : headers.split("\r\n")) {
                if (h.toLowerCase().startsWith("content-disposition:")) disposition = h;
            }
            byte[] data = new byte[end - (head_end + 4)];
            System.arraycopy(body, head_end + 4, data, 0, data.length);
            if (disposition != null) {
                String name = header_param(disposition, "name");
                String filename = header_param(disposition, "filename");
                if (filename != null) {
                    Part f = new Part();
                    f.name = name; f.filename = filename; f.data = data;
                    files.add(f);
                } else if (name != null) {
                    params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = end + 2;   // at the next "--boundary"
        }
    }

    /** The value of key=value or key="value" in a header such as Content-Type or Content-Disposition. */
    private static String header_param(String header, String key) {
        for (String piece : header.split(";")) {
            String t = piece.trim();
            int eq = t.indexOf('=');
            if (eq > 0 && t.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String v = t.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private static int index_of(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i + needle.length <= hay.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ JSON (written by hand)

    static final class Json {
        private final StringBuilder sb = new StringBuilder("{");

        Json put(String k, long v) {
            key(k).append(v);
            return this;
        }

        Json put(String k, String v) {
            quote(key(k), v == null ? "" : v);
            return this;
        }

        Json put(String k, List<Json> items) {
            StringBuilder b = key(k).append('[');
            for (int i = 0; i < items.size(); i++) b.append(i > 0 ? "," : "").append(items.get(i));
            b.append(']');
            return this;
        }

        private StringBuilder key(String k) {
            if (sb.length() > 1) sb.append(',');
            quote(sb, k);
            return sb.append(':');
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
                        else b.append(c);
                }
            }
            b.append('"');
        }

        @Override
        public String toString() {
            return sb + "}";
        }
    }

    private static Json ok() {
        return new Json().put("status", 0);
    }

    private static Json result(int r) {
        return ok().put("result", r);
    }

    private static Json bad_session() {
        return new Json().put("status", 1);
    }

    private static Json card_json(Store.Card c) {
        return new Json().put("id", c.id).put("author", c.author).put("post_time", c.post_time)
                .put("content", c.content).put("img_count", c.img_count).put("viewed", c.viewed)
                .put("up", c.up).put("down", c.down).put("is_top", c.is_top).put("main_area", c.main_area)
                .put("second_area", c.second_area).put("third_area", c.third_area);
    }

    private static Json card_list(List<Store.Card> cards) {
        List<Json> items = new ArrayList<Json>();
        for (Store.Card c : cards) items.add(card_json(c));
        return ok().put("item_list", items);
    }

    // ------------------------------------------------------------------ parameters

    private static String s(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null ? "" : v;
    }

    private static long n(Map<String, String> p, String k, long def) {
        try {
            return Long.parseLong(s(p, k).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static double d(Map<String, String> p, String k) {
        try {
            return Double.parseDouble(s(p, k).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Store.Card card(Map<String, String> p) {
        long id = n(p, "CardId", -1);
        return id < 0 || id > Integer.MAX_VALUE ? null : store.cards.get((int) id);
    }

    // ------------------------------------------------------------------ the calls

    /** The JSON reply of /cgi-bin/<name>, or null when there is no such call. Runs under the store lock. */
    private String call(String name, Map<String, String> p, List<Part> files) {
        long now = Store.now();
        Store.User me;
        Store.Card c;
        switch (name) {
            case "here_dyn_dir":
                return ok().put("serv_ip", "127.0.0.1:" + port())
                        .put("img_ip", "http://127.0.0.1:" + port() + "/img/").toString();

            case "here_global_set":
                return ok().put("max_post_day", store.max_post_day).toString();

            case "here_login": {
                Store.User u = store.users.get(s(p, "UserName"));
                if (u == null) return result(3).toString();
                if (!u.password.equals(s(p, "Password"))) return result(4).toString();
                if (u.ban_until > now) return result(6).put("ban_time", u.ban_until).toString();
                u.session_key = store.new_session_key();
                return result(1).put("session_key", u.session_key)
                        .put("new_info", u.unread_info.isEmpty() ? 0 : 1).toString();
            }

            case "here_logout":
                me = store.session(s(p, "UserName"), s(p, "SessionKey"));
                if (me == null) return result(2).toString();
                me.session_key = 0;
                return result(1).toString();

            case "here_near_by": {
                final double lat = d(p, "Lat"), lng = d(p, "Lng");
                List<Json> items = new ArrayList<Json>();
                for (Store.Card x : store.near_by(s(p, "MainArea"), lat, lng, n(p, "Distance", 0))) {
                    items.add(card_json(x).put("distance", Store.distance(lat, lng, x.lat, x.lng)));
                }
                return ok().put("item_list", items).toString();
            }

            case "here_get_ground": {
                long value = n(p, "Value", Long.MAX_VALUE);
                return card_list(n(p, "Opt", 0) == 1 ? store.ground_by_up(value) : store.ground_by_time(value))
                        .toString();
            }

            case "here_view_card":
                c = card(p);
                if (c == null) return result(2).toString();
                if (n(p, "IsViewed", 0) == 0) c.viewed++;
                return result(1).put("viewed", c.viewed).put("commented", c.comments.size())
                        .put("up", c.up).toString();

            case "here_opt_card":
                me = store.session(s(p, "UserName"), s(p, "SessionKey"));
                c = card(p);
                if (me == null || c == null || n(p, "Opt", 1) != 1) return result(2).toString();
                if (me.liked.contains(c.id)) return result(3).toString();
                c.up++;
                me.liked.add(0, c.id);
                return result(1).toString();

            case "here_report_card": {
                me = store.session(s(p, "UserName"), s(p, "SessionKey"));
                c = card(p);
                if (me == null || c == null) return result(2).toString();
                Store.Report r = new Store.Report();
                r.user = me.name; r.card_id = c.id; r.content = s(p, "Content"); r.time = now;
                store.reports.add(r);
                return result(1).toString();
            }

            case "here_fetch_comment": {
                c = card(p);
                List<Json> items = new ArrayList<Json>();
                if (c != null) {
                    for (Store.Comment m : Store.comments_after(c, n(p, "LatestTime", 0))) {
                        items.add(new Json().put("id", m.id).put("commenter", m.commenter)
                                .put("post_time", m.post_time).put("content", m.content));
                    }
                }
                return ok().put("item_list", items).toString();
            }

            case "here_do_card_comment": {
                String who = s(p, "UserName");
                c = card(p);
                if (c == null) return result(2).toString();
                if (!Store.GUEST.equals(who) && store.session(who, s(p, "SessionKey")) == null) {
                    return result(2).toString();
                }
                store.add_comment(c, who, s(p, "CommentContent"), now);
                return result(1).toString();
            }

            case "here_send_chat": {
                me = store.session(s(p, "UserName"), s(p, "SessionKey"));
                Store.User to = store.users.get(s(p, "RecverName"));
                if (me == null || to == null) return result(2).toString();
                Store.Chat m = new Store.Chat();
                m.sender = me.name; m.recver = to.name;
                m.content = s(p, "ChatContent"); m.send_time = n(p, "SendTime", now);
                to.inbox.add(m);
                return result(to.session_key != 0 ? 1 : 3).toString();
            }

            case "here_fetch_chat": {
                me = store.session(s(p, "UserName"), s(p, "SessionKey"));
                if (me == null) return bad_session().toString();
                List<Json> items = new ArrayList<Json>();
                for (Store.Chat m : me.inbox) {
                    if (m.fetched) continue;
                    m.fetched = true;
                    items.add(new Json().put("sender", m.sender).put("recver", m.recver)
                            .put("content", m.content).put("send_time", m.send_time));
                }
                return ok().put("has_new_info", me.unread_info.isEmpty() ? 0 : 1).put("item_list", items).toString();
            }

            case "here_get_new_info": {
                me = store.session(s(p, "UserName"), s(p, "SessionKey"));
                if (me == null) return bad_session().toString();
                String text = String.join("\n", me.unread_info);
                me.unread_info.clear();
                return ok().put("result", text).toString();
            }

            case "here_user_info": {
                Store.User u = store.users.get(s(p, "TargetName"));
                if (u == null) return result(2).toString();
                return result(1).put("id", u.id).put("sex", u.sex).put("card_count", store.card_count(u.name))
                        .put("online", u.session_key != 0 ? 1 : 0).put("reg_time", u.reg_time)
                        .put("city", u.city).put("email", u.email).put("self_desc", u.self_desc)
                        .put("update_time", u.update_time).toString();
            }

            case "here_posted_cards":
                return card_list(store.posted(s(p, "TargetName"), n(p, "LatestTime", Long.MAX_VALUE))).toString();

            case "here_opted_card": {
                me = store.session(s(p, "UserName"), s(p, "SessionKey"));
                if (me == null) return bad_session().toString();
                long index = n(p, "Index", 1986);
                int offset = index == 1986 ? 0 : (int) Math.max(0, Math.min(index, Integer.MAX_VALUE - Store.PAGE));
                List<Store.Card> liked = new ArrayList<Store.Card>();
                for (Integer id : Store.page(me.liked, offset)) liked.add(store.cards.get(id));
                int next = offset + Store.PAGE < me.liked.size() ? offset + Store.PAGE : -1;
                return card_list(liked).put("next_index", next).toString();
            }

            case "here_upload_card": {
                me = store.session(s(p, "UserName"), s(p, "SessionKey"));
                if (me == null) return result(2).toString();
                if (store.cards_today(me.name, now) >= store.max_post_day) return result(3).toString();
                Store.Card x = new Store.Card();
                x.id = store.next_card_id++;
                x.author = me.name; x.post_time = now;
                x.content = s(p, "Content"); x.img_count = (int) n(p, "ImgCount", 0);
                x.main_area = s(p, "MainArea"); x.second_area = s(p, "SecondArea"); x.third_area = s(p, "ThirdArea");
                x.lat = d(p, "Lat"); x.lng = d(p, "Lng");
                for (Part f : files) if ("img0".equals(f.name)) x.img = f.data;
                if (x.img == null && !files.isEmpty()) x.img = files.get(0).data;
                store.cards.put(x.id, x);
                return result(1).toString();
            }

            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ images

    /**
     * rest is the path after /img/ (slashes already collapsed): "head/<name>_0" for a user's head image,
     * "<author>/_<post_time>_0" for a card's first image. Null when there is none.
     */
    private byte[] image(String rest) {
        int slash = rest.indexOf('/');
        if (slash < 0 || !rest.endsWith("_0")) return null;
        String first = decode(rest.substring(0, slash));
        String second = decode(rest.substring(slash + 1, rest.length() - 2));
        if (first == null || second == null) return null;
        Store.User head_of = null;
        synchronized (store) {
            if (first.equals("head")) {
                Store.User u = store.users.get(second);
                if (u != null && u.has_head) head_of = u;
            }
            if (head_of == null && second.matches("_[0-9]{1,18}")) {
                byte[] img = store.card_image(first, Long.parseLong(second.substring(1)));
                if (img != null) return img;
            }
        }
        return head_of == null ? null : head_jpeg(head_of.name);
    }

    /** A 48x48 JPEG in one colour picked from the name. */
    private static byte[] head_jpeg(String name) {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.85f));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
