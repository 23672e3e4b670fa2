/*
 * Answers the video requests by access token: registering adds a record indexed one past the
 * highest of any member unless video_max is reached, the info request gives count and limit, and
 * deleting drops the record and its files, then replies with an XOR-hex encoded 1 or 0.
 */
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/** Swing videos: register before the FTP upload, count / limit, delete (encoded reply). */
final class VideoApi {
    private VideoApi() {}

    static void register(StandIn s) throws Exception {
        State st = s.state;
        s.on("url_svc__v2__register_my_video", r -> {
            JSONObject m = st.byAccessToken(r.p("access_token"));
            if (m == null) return "{}";
            long no = m.getLong("no");
            List<JSONObject> vs = st.videos.computeIfAbsent(no, k -> new ArrayList<>());
            if (vs.size() >= st.policy.getInt("video_max")) return new JSONObject().put("result_code", -2);
            long index = 1;
            for (List<JSONObject> l : st.videos.values()) for (JSONObject v : l) index = Math.max(index, v.getLong("video_index") + 1);
            JSONObject v = new JSONObject().put("no", no).put("video_index", index).put("club_type", r.l("club_type", 0))
                    .put("title", r.p("title")).put("file_name", no + "_" + index);
            vs.add(v);
            return new JSONObject(v.toString()).put("result_code", 1).put("path_video", "/videos/" + no).put("path_thumbnail", "/videos/" + no + "/thumb");
        });
        s.on("url_svc__v2__my_video_info", r -> {
            JSONObject m = st.byAccessToken(r.p("access_token"));
            if (m == null) return "{}";
            return new JSONObject().put("count", st.videos.getOrDefault(m.getLong("no"), List.of()).size()).put("max_count", st.policy.getInt("video_max"));
        });
        s.on("url_svc__v2__delete_my_swing_video", r -> {
            JSONObject m = st.byAccessToken(r.p("access_token"));
            List<JSONObject> vs = m == null ? List.of() : st.videos.getOrDefault(m.getLong("no"), List.of());
            JSONObject v = null;
            for (JSONObject o : vs) if (o.getLong("video_index") == r.l("video_index", -1)) v = o;
            if (v != null) {
                String name = v.getString("file_name") + ".";
                vs.remove(v);
                for (String dir : new String[]{"videos/" + m.getLong("no"), "videos/" + m.getLong("no") + "/thumb"}) {
                    File[] fs = new File(s.files, dir).listFiles((d, n) -> n.startsWith(name));
                    if (fs != null) for (File f : fs) f.delete();
                }
            }
            return encode(v != null ? "1" : "0", st.policy.getString("reply_key"));
        });
    }

    /** The reply encoding that StringUtils.decode(text, StringUtils.defaultKey()) reverses. */
    static String encode(String plain, String key) {
        byte[] b = plain.getBytes(StandardCharsets.UTF_8), k = key.getBytes(StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < b.length; i++) out.append(String.format("%02x", (b[i] ^ k[i % k.length]) & 0xff));
        return out.toString();
    }
}
