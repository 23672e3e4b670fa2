/*
 * Registers shop-search, recent-course, room QR-login and UDRK QR-auth routes over the shops and
 * courses arrays of data.json. Search decrypts lat and lng with StandIn.decrypt and gives each hit
 * a great-circle distance in km from km, using a 6371 km earth radius, or -1.00 when no position
 * was sent. It then pages the hits ten to a page. Room logins and UDRK tasks are held only in maps
 * local to register.
 */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/** Shops: shop search, recent courses, QR login to a shop room, UDRK QR auth. */
final class ShopApi {
    private ShopApi() {}

    static void register(StandIn s) throws Exception {
        State st = s.state;
        List<JSONObject> shops = State.list(st.data.getJSONArray("shops"));
        s.on("url_svc__search_shop_list", r -> {
            String k = r.p("keyword").toLowerCase();
            // lat / lng come encrypted; a value that does not decrypt is refused
            String latText = s.decrypt(r.p("lat")), lngText = s.decrypt(r.p("lng"));
            boolean located = latText != null && lngText != null;
            if (!located && !(r.p("lat").isEmpty() && r.p("lng").isEmpty())) return new JSONObject().put("result_code", -1);
            double lat = located ? Double.parseDouble(latText) : 0, lng = located ? Double.parseDouble(lngText) : 0;
            long within = r.l("distance", 0);
            List<JSONObject> hits = new ArrayList<>();
            for (JSONObject shop : shops) {
                double d = located ? km(lat, lng, shop.getDouble("lat"), shop.getDouble("lng")) : -1;
                if (!k.isEmpty() && !(shop.getString("name").toLowerCase().contains(k) || shop.getString("address").toLowerCase().contains(k))) continue;
                if (k.isEmpty() && located && within > 0 && d > within) continue;
                hits.add(new JSONObject(shop.toString()).put("distance", String.format(java.util.Locale.US, "%.2f", d)));
            }
            Comparator<JSONObject> byDistance = Comparator.comparingDouble(o -> Double.parseDouble(o.optString("distance")));
            hits.sort(r.l("sort", 1) == 2 ? Comparator.<JSONObject>comparingInt(o -> -o.optInt("room")).thenComparing(byDistance) : byDistance);
            int page = (int) Math.max(1, r.l("page", 1));
            JSONObject p = State.page(hits, page, 10, o -> o);
            return new JSONObject().put("total_count", hits.size()).put("curr_page", page).put("list", p.get("list"));
        });
        s.on("url_svc__recent_cc_list", r -> {
            List<JSONObject> cc = State.list(st.data.getJSONArray("courses"));
            cc.sort(Comparator.comparingLong(o -> -o.optLong("cc_guid")));
            JSONArray out = new JSONArray();
            long now = System.currentTimeMillis() / 1000;
            for (JSONObject c : cc) {
                JSONObject o = new JSONObject(c.toString()).put("made_date_ts", now - c.getLong("made_days_ago") * 86400);
                o.remove("made_days_ago");
                out.put(o);
            }
            return out;
        });
        Map<String, String> rooms = new HashMap<>(); // "shop:room" -> member id
        s.on("url_svc__qrcode_login_new", r -> {
            JSONObject m = st.memberById(r.p("mb_id"));
            long shopId = r.l("shop_idx", 0), room = r.l("room_idx", 0);
            JSONObject shop = null;
            for (JSONObject o : shops) if (o.getLong("id") == shopId) shop = o;
            int code;
            if (m == null || !m.optBoolean("active", true)) code = -3;
            else if (shop == null || room < 1 || room > shop.getInt("room")) code = -5;
            else if (rooms.containsValue(m.getString("id"))) code = -1;
            else if (rooms.containsKey(shopId + ":" + room)) code = -4;
            else { rooms.put(shopId + ":" + room, m.getString("id")); code = 1; }
            return new JSONObject().put("is_success", code);
        });
        Map<String, Long> udrk = new HashMap<>(); // task id -> member number that used it
        java.util.Set<String> udrkDay = new java.util.HashSet<>(); // "member:task type:day" already authorised
        s.on("url_svc__v2__udrk_qr_auth_request", r -> {
            JSONObject m = st.byAccessToken(r.p("access_token"));
            if (m == null) return "{}";
            String task = r.p("qr_auth_task_id");
            if (task.length() != 32 || r.l("qr_auth_code", 0) <= 0) return new JSONObject().put("result_code", -1);
            if (udrk.containsKey(task)) return new JSONObject().put("result_code", udrk.get(task) == m.getLong("no") ? -111 : -1);
            String day = m.getLong("no") + ":" + r.p("qr_auth_task_type") + ":" + System.currentTimeMillis() / State.DAY;
            if (udrkDay.contains(day)) return new JSONObject().put("result_code", -102);
            udrk.put(task, m.getLong("no"));
            udrkDay.add(day);
            return new JSONObject().put("result_code", 1);
        });
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
