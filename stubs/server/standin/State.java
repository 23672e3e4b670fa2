package standin;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-memory state loaded from data.json: members (by member number), friendships, shops, banners,
 * courses, policy; plus what requests create: tokens, push registrations and packets,
 * bookings, room logins, videos.
 */
public final class State {
    public static final long DAY = 86_400_000L;
    public final JSONObject data, policy;
    public final Map<Long, JSONObject> members = new LinkedHashMap<>();
    /** friendships: member number -> (friend number -> relationship time ms) */
    public final Map<Long, Map<Long, Long>> friends = new HashMap<>();
    /** token -> {member number, expiry ms} */
    final Map<String, long[]> loginTokens = new HashMap<>(), accessTokens = new HashMap<>();
    /** push registrations: uuid (member number) -> device id -> {uuid, device_id, push_type, push_token} */
    public final Map<Long, Map<String, JSONObject>> pushDevices = new HashMap<>();
    /** push packets sent and not yet delivered: {uuid, device_id, push_token, push_type, push_message} */
    public final List<JSONObject> pushQueue = new ArrayList<>();
    /** swing videos: member number -> {video_index, club_type, title, file_name} */
    public final Map<Long, List<JSONObject>> videos = new HashMap<>();
    final StandIn server;
    private final SecureRandom random = new SecureRandom();

    State(File file, StandIn server) throws Exception {
        this.server = server;
        data = new JSONObject(Files.readString(file.toPath()));
        policy = data.getJSONObject("policy");
        JSONArray ms = data.getJSONArray("members");
        for (int i = 0; i < ms.length(); i++) {
            JSONObject m = ms.getJSONObject(i);
            m.put("updated", parseKst(m.optString("update_date", "")));
            members.put(m.getLong("no"), m);
        }
        for (JSONObject v : State.<JSONObject>list(data.getJSONArray("videos")))
            videos.computeIfAbsent(v.getLong("no"), k -> new ArrayList<>()).add(v);
        JSONArray fs = data.getJSONArray("friends");
        for (int i = 0; i < fs.length(); i++) {
            JSONArray f = fs.getJSONArray(i);
            befriend(f.getLong(0), f.getLong(1), parseKst(f.optString(2, "")));
        }
    }

    public JSONObject member(long no) { return members.get(no); }

    public JSONObject memberById(String id) {
        for (JSONObject m : members.values()) if (m.optString("id").equalsIgnoreCase(id)) return m;
        return null;
    }

    public void befriend(long a, long b, long when) {
        friends.computeIfAbsent(a, k -> new LinkedHashMap<>()).putIfAbsent(b, when);
        friends.computeIfAbsent(b, k -> new LinkedHashMap<>()).putIfAbsent(a, when);
    }

    public Map<Long, Long> friendsOf(long no) { return friends.getOrDefault(no, Map.of()); }

    /** Deactivates (or reactivates) a member: token login then answers -204. */
    public synchronized void setActive(long no, boolean active) throws Exception { member(no).put("active", active); }

    /** Takes the queued push packets for a member, as the push service would deliver them. */
    public synchronized List<JSONObject> takePushes(long uuid) {
        List<JSONObject> out = new ArrayList<>();
        pushQueue.removeIf(p -> p.optLong("uuid") == uuid && out.add(p));
        return out;
    }

    String newToken() { return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()); }

    String issue(Map<String, long[]> tokens, long no, long ttlMs) {
        String t = newToken();
        tokens.put(t, new long[]{no, System.currentTimeMillis() + ttlMs});
        return t;
    }

    /** The member the access token belongs to, or null for an unknown or expired token. */
    public JSONObject byAccessToken(String token) {
        long[] t = accessTokens.get(token);
        return t == null || t[1] < System.currentTimeMillis() ? null : member(t[0]);
    }

    JSONObject byAccess(StandIn.Req r) {
        String t = r.header("X-UDR-AccessToken");
        return byAccessToken(t.isEmpty() ? r.p("access_token") : t);
    }

    /** Makes every token of the member expired, as time passing would. */
    public synchronized void expireTokens(long no) {
        for (Map<String, long[]> m : List.of(loginTokens, accessTokens))
            for (long[] t : m.values()) if (t[0] == no) t[1] = 0;
    }

    static long parseKst(String s) {
        try { return kst().parse(s).getTime(); } catch (Exception e) { return System.currentTimeMillis() - DAY; }
    }

    static String kst(long ms) { return kst().format(ms); }

    private static SimpleDateFormat kst() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT+09:00"));
        return f;
    }

    /** Profile image path (relative to the files folder) of a member: an uploaded one first. */
    String profilePath(JSONObject m) throws Exception {
        String id = m.getString("id");
        String up = (id.length() > 2 ? id.substring(0, 2) : "") + "/" + id + ".jpg";
        return new File(server.files, up).isFile() ? up : m.optString("profile", "");
    }

    /** A member as the friend lists carry it. */
    JSONObject friendJson(JSONObject m, Long since) throws Exception {
        JSONObject o = new JSONObject().put("no", m.getLong("no")).put("id", m.getString("id")).put("nick", m.getString("nick"))
                .put("update_date", kst(m.getLong("updated")));
        String p = profilePath(m);
        o.put("profile_path", p.isEmpty() ? "" : "/files/" + p);
        if (since != null) o.put("relationship_date", kst(since));
        return o;
    }

    interface Fn<T> { Object apply(T t) throws Exception; }

    static <T> JSONObject page(List<T> all, int page, int size, Fn<T> f) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = (page - 1) * size; page > 0 && i < Math.min(all.size(), page * size); i++) a.put(f.apply(all.get(i)));
        return new JSONObject().put("result_code", 1).put("total_page", (all.size() + size - 1) / size).put("page", page).put("list", a);
    }

    @SuppressWarnings("unchecked")
    static <T> List<T> list(JSONArray a) throws Exception {
        List<T> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add((T) a.get(i));
        return l;
    }
}
