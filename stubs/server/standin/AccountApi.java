/*
 * Registers request handlers on the StandIn server for account data, all sharing one State.
 * register first draws a flat-coloured PNG for each banner and member profile image not yet on
 * disk, then maps request names to handlers and adds three fallbacks: /files/ downloads, FTP
 * account info and /page/ views. The handlers form a chain: login decrypts id and password, drops
 * a trailing space and digits, checks member, password and active flag, and issues a login token
 * whose lifetime comes from policy days. Token login turns an unexpired login token into an access
 * token, and the user-info, user-data and FTP handlers then find the member by that access token.
 * userJson builds the user reply, with recent_cc_id as the largest cc_guid among courses. compare
 * orders dotted versions numerically, padding the shorter with zeros, so for a numeric app_ver
 * app_settings answers update 2 below min_version, 1 below latest_version, else 0.
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

/** Login, tokens, user data, banners, app settings, country, APK, files, FTP info, web pages. */
final class AccountApi {
    private AccountApi() {}

    static void register(StandIn s) throws Exception {
        State st = s.state;
        JSONArray banners = st.data.getJSONArray("banners");
        for (int i = 0; i < banners.length(); i++) image(new File(s.files, banners.getJSONObject(i).getString("image")), 320, 120, i);
        for (JSONObject m : st.members.values()) if (!m.optString("profile").isEmpty()) image(new File(s.files, m.getString("profile")), 64, 64, (int) m.getLong("no"));

        s.on("url_svc__v2__login_new", r -> {
            // id and password come encrypted, each as "<value> <millis>"
            String id = s.decrypt(r.p("mb_id")), pw = s.decrypt(r.p("mb_password"));
            JSONObject m = id == null ? null : st.memberById(id.replaceFirst(" \\d+$", ""));
            if (m == null) return new JSONObject().put("result_code", -101);
            if (pw == null || !m.getString("password").equals(pw.replaceFirst(" \\d+$", ""))) return new JSONObject().put("result_code", -102);
            if (!m.optBoolean("active", true)) return new JSONObject().put("result_code", -104);
            long ttl = st.policy.getLong("login_token_days") * State.DAY;
            String token = st.issue(st.loginTokens, m.getLong("no"), ttl);
            return new JSONObject().put("result_code", 1).put("mb_no", m.getLong("no")).put("login_token", token)
                    .put("token_expire_time", st.loginTokens.get(token)[1] / 1000);
        });
        s.on("url_svc__v2__token_login_v3", r -> {
            long[] t = st.loginTokens.get(r.p("login_token"));
            if (t == null) return new JSONObject().put("result_code", -201);
            if (t[1] < System.currentTimeMillis()) return new JSONObject().put("result_code", -202);
            JSONObject m = st.member(t[0]);
            if (!m.optBoolean("active", true)) return new JSONObject().put("result_code", -204);
            String access = st.issue(st.accessTokens, t[0], st.policy.getLong("access_token_minutes") * 60_000L);
            return userJson(s, m).put("access_token", access).put("upload_max", st.policy.getInt("upload_max"));
        });
        s.on("url_svc__v2__get_login_user_info_v2", r -> {
            JSONObject m = st.byAccess(r);
            return m == null ? new JSONObject().put("result_code", -201) : userJson(s, m);
        });
        s.on("url_svc__v2__update_user_data", r -> {
            JSONObject m = st.byAccess(r);
            if (m == null) return new JSONObject().put("result_code", -201);
            if (!r.p("auto_reg_game_friend").isEmpty()) m.put("auto_reg_game_friend", r.l("auto_reg_game_friend", 0) == 1 ? 1 : 0);
            return new JSONObject().put("result_code", 1).put("auto_reg_game_friend", m.getInt("auto_reg_game_friend"));
        });
        s.on("url_svc__event_banner_list", r -> {
            long now = System.currentTimeMillis() / 1000;
            JSONArray out = new JSONArray();
            for (int i = 0; i < banners.length(); i++) {
                JSONObject b = banners.getJSONObject(i);
                File f = new File(s.files, b.getString("image"));
                out.put(new JSONObject().put("id", b.getLong("id")).put("link", b.getString("link"))
                        .put("open_time", now - b.getLong("open_days_ago") * 86400).put("close_time", now + b.getLong("close_days_ahead") * 86400)
                        .put("banner_url", s.httpBase() + "/files/" + b.getString("image")).put("banner_hash", sha1(f)));
            }
            return new JSONObject().put("result_code", 1).put("banner_list", out);
        });
        s.on("url_svc__app_settings", r -> {
            JSONObject p = st.policy;
            JSONObject o = new JSONObject().put("result_code", 1).put("latest_version", p.getString("latest_version"))
                    .put("min_version", p.getString("min_version")).put("min_os_version", p.getInt("min_os_version"))
                    .put("apk_url", s.httpBase() + "/download/app.apk").put("push_host", s.httpBase());
            o.putOpt("popup_push", st.data.optJSONObject("popup_push"));
            String ver = r.p("app_ver");
            if (ver.matches("\\d+(\\.\\d+)*"))
                o.put("update", compare(ver, p.getString("min_version")) < 0 ? 2 : compare(ver, p.getString("latest_version")) < 0 ? 1 : 0);
            return o;
        });
        s.on("url_svc__homepage_install", r -> new StandIn.Reply(200, "application/vnd.android.package-archive",
                zip(Map.of("AndroidManifest.xml", "", "version.txt", st.policy.getString("latest_version")))));
        s.on("url__geo_ip", r -> new JSONObject().put("ip", r.remote).put("country_code", st.data.getJSONObject("geoip").optString(r.remote, "")));

        // files (banner / profile images, uploaded videos): GET /files/<path under the files folder>
        s.fallback(r -> {
            if (!r.path.startsWith("/files/")) return null;
            File f = new File(s.files, r.path.substring(7));
            if (!f.getCanonicalPath().startsWith(s.files.getCanonicalPath()) || !f.isFile()) return StandIn.Reply.text(404, "no file");
            String type = Files.probeContentType(f.toPath());
            return new StandIn.Reply(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
        });
        // FTP account info: the request that carries exactly an access token and an upload code
        s.fallback(r -> {
            if (!r.method.equals("POST") || !r.params.containsKey("access_token") || !r.params.containsKey("code")) return null;
            if (st.byAccessToken(r.p("access_token")) == null) return "{}";
            return new JSONObject().put("ip", "127.0.0.1").put("port", String.valueOf(s.ftpPort)).put("id", s.ftpUser).put("password", s.ftpPassword);
        });
        // web pages: any /page/<name> gives a small page naming it and what it was sent (lat / lng as
        // the app's onGps hands them to a page: encrypted, shown decrypted)
        s.fallback(r -> {
            if (!r.path.startsWith("/page/")) return null;
            String name = r.path.substring(6);
            JSONObject m = st.byAccessToken(r.p("access_token"));
            StringBuilder b = new StringBuilder("<html><head><title>").append(esc(name)).append("</title></head><body><h1>").append(esc(name)).append("</h1>");
            if (m != null) b.append("<p>member: ").append(esc(m.getString("nick"))).append("</p>");
            if (name.endsWith("_purchase")) b.append("<p>payment status: unpaid</p>");
            b.append("<ul>");
            r.params.forEach((k, v) -> b.append("<li>").append(esc(k)).append(": ").append(esc(k.contains("token") ? "***" : k.equals("lat") || k.equals("lng") ? String.valueOf(s.decrypt(v)) : v)).append("</li>"));
            return StandIn.Reply.html(b.append("</ul></body></html>").toString());
        });
    }

    static JSONObject userJson(StandIn s, JSONObject m) throws Exception {
        String p = s.state.profilePath(m);
        File f = new File(s.files, p);
        long ccId = 0;
        JSONArray cc = s.state.data.getJSONArray("courses");
        for (int i = 0; i < cc.length(); i++) ccId = Math.max(ccId, cc.getJSONObject(i).getLong("cc_guid"));
        return new JSONObject().put("result_code", 1).put("mb_no", m.getLong("no")).put("home_nick", m.getString("home_nick"))
                .put("nickname", m.getString("nick")).put("point", m.getInt("points")).put("coin", m.getInt("coins"))
                .put("member_type", m.getInt("member_type")).put("auto_reg_game_friend", m.getInt("auto_reg_game_friend"))
                .put("profile_url", p.isEmpty() ? "" : s.httpBase() + "/files/" + p).put("profile_time", f.lastModified() / 1000)
                .put("shop_udr_manager_type", m.optInt("shop_udr_manager_type")).put("is_lesson_pro", m.optBoolean("is_lesson_pro"))
                .put("recent_cc_id", ccId);
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    /** SHA-1 as FileStore.computeFileHash writes it: 40 lower-case hex digits. */
    static String sha1(File f) throws Exception {
        byte[] d = java.security.MessageDigest.getInstance("SHA1").digest(Files.readAllBytes(f.toPath()));
        return String.format("%40s", new java.math.BigInteger(1, d).toString(16)).replace(' ', '0');
    }

    private static void image(File f, int w, int h, int seed) throws Exception {
        if (f.isFile()) return;
        f.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((seed * 0.13f) % 1f, 0.5f, 0.9f));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ImageIO.write(img, "png", f);
    }

    static byte[] zip(Map<String, String> entries) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(bo)) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                z.putNextEntry(new java.util.zip.ZipEntry(e.getKey()));
                z.write(e.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return bo.toByteArray();
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
}
