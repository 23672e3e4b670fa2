/*
 * Registers the friend-list, recommendation, member-search, add-friend and booking routes,
 * answering from the shared in-memory State. A recommendation is an active friend of a friend who
 * is neither the caller nor already a friend. Bookings sit in a map local to register and are
 * dropped once they are older than the policy's booking_minutes.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

/** Friends: friend list, recommended friends, member search, add friend, booking. */
final class FriendApi {
    private FriendApi() {}

    static void register(StandIn s) throws Exception {
        State st = s.state;
        Map<Long, Long> booked = new HashMap<>(); // member number -> booking time ms
        s.on("url_svc__friends__new_friends_v2", r -> {
            JSONObject me = st.byAccess(r);
            if (me == null) return new JSONObject().put("result_code", -201);
            Map<Long, Long> fs = st.friendsOf(me.getLong("no"));
            List<Long> nos = new ArrayList<>(fs.keySet());
            nos.sort((a, b) -> Long.compare(fs.get(b), fs.get(a)));
            return list(State.page(nos, (int) r.l("req_page", 1), 20, n -> st.friendJson(st.member(n), fs.get(n))))
                    .put("mine", st.friendJson(me, null));
        });
        s.on("url_svc__friends__new_recommend_friends_v2", r -> {
            JSONObject me = st.byAccess(r);
            if (me == null) return new JSONObject().put("result_code", -201);
            long no = me.getLong("no");
            Set<Long> rec = new LinkedHashSet<>();
            for (long f : st.friendsOf(no).keySet()) rec.addAll(st.friendsOf(f).keySet());
            rec.removeIf(n -> n == no || st.friendsOf(no).containsKey(n) || !st.member(n).optBoolean("active", true));
            return list(State.page(new ArrayList<>(rec), (int) r.l("req_page", 1), 20, n -> st.friendJson(st.member(n), null)));
        });
        s.on("url_svc__friends__search_member_v2", r -> {
            JSONObject me = st.byAccess(r);
            if (me == null) return new JSONObject().put("result_code", -201);
            String k = r.p("keyword").toLowerCase();
            if (k.isEmpty()) return new JSONObject().put("result_code", -1);
            List<JSONObject> hits = new ArrayList<>();
            for (JSONObject m : st.members.values())
                if (m != me && m.optBoolean("active", true) && (m.optString("id").toLowerCase().contains(k) || m.optString("nick").toLowerCase().contains(k))) hits.add(m);
            return list(State.page(hits, (int) r.l("req_page", 1), 10, m -> st.friendJson(m, null)));
        });
        s.on("url_svc__friends__add_frirend_relationship_v2", r -> {
            JSONObject me = st.byAccess(r);
            if (me == null) return new JSONObject().put("result_code", -201);
            JSONObject f = st.member(r.l("friend_id", 0));
            if (f == null || f == me || !f.optBoolean("active", true)) return new JSONObject().put("result_code", -1);
            st.befriend(me.getLong("no"), f.getLong("no"), System.currentTimeMillis());
            return st.friendJson(f, st.friendsOf(me.getLong("no")).get(f.getLong("no"))).put("result_code", 1);
        });
        StandIn.Handler booking = r -> {
            long me = r.l("userguid", 0), other = r.l("otheruserguid", 0);
            if (st.member(me) == null || st.member(other) == null || me == other) return "0";
            long since = System.currentTimeMillis() - st.policy.getLong("booking_minutes") * 60_000L;
            booked.values().removeIf(t -> t < since);
            if (booked.containsKey(me)) return "-1";
            if (booked.containsKey(other)) return "-2";
            if (r.path.equals(s.path("url_svc__booking__accept"))) {
                booked.put(me, System.currentTimeMillis());
                booked.put(other, System.currentTimeMillis());
            }
            return "1";
        };
        s.on("url_svc__booking__avaiable", booking);
        s.on("url_svc__booking__accept", booking);
    }

    /** The friend lists name their array friend_list. */
    private static JSONObject list(JSONObject page) throws Exception {
        return page.put("friend_list", page.remove("list"));
    }
}
