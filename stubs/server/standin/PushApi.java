/*
 * Registers push routes over State.pushDevices, which is keyed by member number and then device
 * id. Send delivers nothing to any device: it puts a copy of each matching registration, with the
 * message, in State.pushQueue for State.takePushes to hand out. Logout drops a member's devices
 * and queued packets.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/** The push service: device registration per member (uuid), inquiry, delete, send (queues packets), logout. */
final class PushApi {
    private PushApi() {}

    static void register(StandIn s) throws Exception {
        State st = s.state;
        s.on("url_svc__kakao_v2_push_register", r -> {
            long uuid = r.l("uuid", 0);
            if (st.member(uuid) == null || r.p("device_id").isEmpty() || r.p("push_token").isEmpty())
                return error("invalid uuid, device_id or push_token");
            st.pushDevices.computeIfAbsent(uuid, k -> new LinkedHashMap<>()).put(r.p("device_id"), new JSONObject().put("uuid", String.valueOf(uuid))
                    .put("device_id", r.p("device_id")).put("push_type", r.p("push_type")).put("push_token", r.p("push_token")));
            return String.valueOf(st.policy.getInt("push_expire_days"));
        });
        s.on("url_svc__kakao_v2_push_inquiry", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject d : devices(st, r)) out.put(d);
            return out;
        });
        s.on("url_svc__kakao_v2_push_delete", r -> {
            Map<String, JSONObject> ds = st.pushDevices.getOrDefault(r.l("uuid", 0), Map.of());
            JSONObject d = ds.get(r.p("device_id"));
            if (d != null && d.getString("push_type").equals(r.p("push_type"))) ds.remove(r.p("device_id"));
            return new StandIn.Reply(200, "text/plain", new byte[0]);
        });
        s.on("url_svc__kakao_v2_push_send", r -> {
            String msg = r.p("push_message");
            if (msg.isEmpty()) return error("push_message is empty");
            for (JSONObject d : devices(st, r))
                st.pushQueue.add(new JSONObject(d.toString()).put("uuid", Long.valueOf(d.getString("uuid"))).put("push_message", msg));
            return new StandIn.Reply(200, "text/plain", new byte[0]);
        });
        s.on("url_svc__push_logout", r -> {
            long no = r.l("mb_no", 0);
            st.pushDevices.remove(no);
            st.takePushes(no);
            return new JSONObject().put("result_code", 1);
        });
    }

    /** The devices registered for the request's uuids. */
    private static List<JSONObject> devices(State st, StandIn.Req r) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (Object u : State.list(uuids(r))) out.addAll(st.pushDevices.getOrDefault(Long.valueOf(u.toString()), Map.of()).values());
        return out;
    }

    private static JSONArray uuids(StandIn.Req r) throws Exception {
        return r.p("uuids").startsWith("[") ? new JSONArray(r.p("uuids")) : new JSONArray();
    }

    private static StandIn.Reply error(String msg) throws Exception {
        return StandIn.Reply.text(400, new JSONObject().put("msg", msg).toString());
    }
}
