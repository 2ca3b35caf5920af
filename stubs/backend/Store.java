// Stand-in for the app's backend server, which can't be had here.
// Store: the in-memory state (users, cards, comments, chats, reports), seeded from /backend/seed.txt.
// Not thread-safe by itself: BackendServer holds the store's lock while it works on it.
package backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {
    static final int PAGE = 4;
    static final String GUEST = "游客";
    static final long DAY = 24L * 3600L;

    static final class User {
        int id;
        String name, password, city, email, self_desc;
        int sex;                 // 1 male, 0 female
        long reg_time, update_time, ban_until;
        boolean has_head;
        long session_key;        // 0 = offline
        final List<String> unread_info = new ArrayList<String>();
        final List<Integer> liked = new ArrayList<Integer>();   // card ids, latest like first
        final List<Chat> inbox = new ArrayList<Chat>();
    }

    static final class Card {
        int id;
        String author, content, main_area, second_area, third_area;
        long post_time;
        int img_count, viewed, up, down, is_top;
        double lat, lng;
        byte[] img;              // first image, null when none
        final List<Comment> comments = new ArrayList<Comment>();
    }

    static final class Comment {
        int id;
        String commenter, content;
        long post_time;
    }

    static final class Chat {
        String sender, recver, content;
        long send_time;
        boolean fetched;
    }

    static final class Report {
        String user, content;
        int card_id;
        long time;
    }

    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<Integer, Card> cards = new LinkedHashMap<Integer, Card>();
    final List<Report> reports = new ArrayList<Report>();
    int max_post_day = 3;
    int next_card_id = 1;
    int next_comment_id = 1;
    private final SecureRandom rnd = new SecureRandom();

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** Reads the seed (format described at the top of seed.txt); ages and ban days count from start_time. */
    static Store load(InputStream in, long start_time) throws IOException {
        Store st = new Store();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        int line_no = 0;
        while ((line = r.readLine()) != null) {
            line_no++;
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            try {
                if (f[0].equals("set") && f[1].equals("max_post_day")) {
                    st.max_post_day = Integer.parseInt(f[2].trim());
                } else if (f[0].equals("user")) {
                    User u = new User();
                    u.id = st.users.size() + 1;
                    u.name = f[1]; u.password = f[2]; u.sex = Integer.parseInt(f[3].trim());
                    u.city = f[4]; u.email = f[5]; u.self_desc = f[6];
                    u.reg_time = Long.parseLong(f[7].trim());
                    u.has_head = f[8].trim().equals("1");
                    u.update_time = Long.parseLong(f[9].trim());
                    long ban_days = Long.parseLong(f[10].trim());
                    u.ban_until = ban_days > 0 ? start_time + ban_days * DAY : 0;
                    st.users.put(u.name, u);
                } else if (f[0].equals("card")) {
                    Card c = new Card();
                    c.id = Integer.parseInt(f[1].trim());
                    c.author = f[2];
                    c.post_time = start_time - Long.parseLong(f[3].trim());
                    c.main_area = f[4]; c.second_area = f[5]; c.third_area = f[6];
                    c.lat = Double.parseDouble(f[7].trim()); c.lng = Double.parseDouble(f[8].trim());
                    c.viewed = Integer.parseInt(f[9].trim()); c.up = Integer.parseInt(f[10].trim());
                    c.down = Integer.parseInt(f[11].trim()); c.is_top = Integer.parseInt(f[12].trim());
                    c.content = f[13];
                    st.cards.put(c.id, c);
                    st.next_card_id = Math.max(st.next_card_id, c.id + 1);
                } else if (f[0].equals("comment")) {
                    Card c = st.cards.get(Integer.parseInt(f[1].trim()));
                    if (c == null) throw new IllegalArgumentException("no card " + f[1]);
                    st.add_comment(c, f[2], f[4], start_time - Long.parseLong(f[3].trim()));
                } else {
                    throw new IllegalArgumentException("unknown record " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IOException("seed.txt line " + line_no + ": " + e, e);
            }
        }
        return st;
    }

    /** The user whose current session is key_text, or null (no such user, offline, or another key). */
    User session(String name, String key_text) {
        User u = name == null ? null : users.get(name);
        if (u == null || u.session_key == 0 || key_text == null) return null;
        try {
            return Long.parseLong(key_text.trim()) == u.session_key ? u : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A random key in 1 .. 2^53-1, so it survives a JSON number round trip. */
    long new_session_key() {
        long k;
        do {
            k = rnd.nextLong() & ((1L << 53) - 1);
        } while (k == 0);
        return k;
    }

    void add_comment(Card c, String commenter, String content, long time) {
        Comment m = new Comment();
        m.id = next_comment_id++;
        m.commenter = commenter; m.content = content; m.post_time = time;
        c.comments.add(m);
        User author = users.get(c.author);
        if (author != null && !c.author.equals(commenter)) {
            author.unread_info.add(commenter + "评论了你的卡片: " + content);
        }
    }

    /** Cards this author posted on the server's local date of now. */
    int cards_today(String author, long now) {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = Instant.ofEpochSecond(now).atZone(zone).toLocalDate();
        int n = 0;
        for (Card c : cards.values()) {
            if (c.author.equals(author)
                    && Instant.ofEpochSecond(c.post_time).atZone(zone).toLocalDate().equals(today)) n++;
        }
        return n;
    }

    int card_count(String author) {
        int n = 0;
        for (Card c : cards.values()) if (c.author.equals(author)) n++;
        return n;
    }

    /** Whole metres (rounded down) between two points, haversine with earth radius 6371000 m. */
    static int distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return (int) Math.floor(6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    static final Comparator<Card> NEWEST_FIRST = (x, y) ->
            x.post_time != y.post_time ? Long.compare(y.post_time, x.post_time) : Integer.compare(y.id, x.id);

    static <T> List<T> page(List<T> all, int offset) {
        if (offset < 0) offset = 0;
        if (offset >= all.size()) return new ArrayList<T>();
        return new ArrayList<T>(all.subList(offset, Math.min(all.size(), offset + PAGE)));
    }

    /** Non-pinned cards of main_area at least min_dist metres away, nearest first (tie: newer first). */
    List<Card> near_by(String main_area, final double lat, final double lng, long min_dist) {
        List<Card> out = new ArrayList<Card>();
        for (Card c : cards.values()) {
            if (c.is_top == 0 && c.main_area.equals(main_area)
                    && distance(lat, lng, c.lat, c.lng) >= min_dist) out.add(c);
        }
        out.sort((x, y) -> {
            int dx = distance(lat, lng, x.lat, x.lng), dy = distance(lat, lng, y.lat, y.lng);
            return dx != dy ? Integer.compare(dx, dy) : NEWEST_FIRST.compare(x, y);
        });
        return page(out, 0);
    }

    /** Opt=0: all pinned cards (newest first), then one page of non-pinned cards older than before_time. */
    List<Card> ground_by_time(long before_time) {
        List<Card> top = new ArrayList<Card>(), rest = new ArrayList<Card>();
        for (Card c : cards.values()) {
            if (c.is_top != 0) top.add(c);
            else if (c.post_time < before_time) rest.add(c);
        }
        top.sort(NEWEST_FIRST);
        rest.sort(NEWEST_FIRST);
        top.addAll(page(rest, 0));
        return top;
    }

    /** Opt=1: one page of non-pinned cards with up below below_up, most liked first (tie: newer first). */
    List<Card> ground_by_up(long below_up) {
        List<Card> out = new ArrayList<Card>();
        for (Card c : cards.values()) if (c.is_top == 0 && c.up < below_up) out.add(c);
        out.sort((x, y) -> x.up != y.up ? Integer.compare(y.up, x.up) : NEWEST_FIRST.compare(x, y));
        return page(out, 0);
    }

    /** One page of the target's cards (pinned included) older than before_time, newest first. */
    List<Card> posted(String target, long before_time) {
        List<Card> out = new ArrayList<Card>();
        for (Card c : cards.values()) if (c.author.equals(target) && c.post_time < before_time) out.add(c);
        out.sort(NEWEST_FIRST);
        return page(out, 0);
    }

    /** One page of the card's comments newer than after_time, oldest first (tie: lower id first). */
    static List<Comment> comments_after(Card c, long after_time) {
        List<Comment> out = new ArrayList<Comment>();
        for (Comment m : c.comments) if (m.post_time > after_time) out.add(m);
        out.sort((x, y) -> x.post_time != y.post_time ? Long.compare(x.post_time, y.post_time)
                : Integer.compare(x.id, y.id));
        return page(out, 0);
    }

    /** The card whose image the app asks for as /img/<author>/_<post_time>_0 (latest such card with an image). */
    byte[] card_image(String author, long post_time) {
        byte[] img = null;
        for (Card c : cards.values()) {
            if (c.author.equals(author) && c.post_time == post_time && c.img != null) img = c.img;
        }
        return img;
    }
}
