// Stand-in for the watch server (which can't be had: it commands the watches): the paths the app calls.
package standin.server;

import static standin.server.Store.o;
import static standin.server.Store.pick;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.server.WatchServer.Fail;
import standin.server.WatchServer.Handler;
import standin.server.WatchServer.Raw;
import standin.server.WatchServer.Req;

/** Path -> handler. A handler returns the envelope's data (or a Raw answer) and throws Fail with a code. */
class AppPaths {
    final Map<String, Handler> paths = new HashMap<>();
    private final Store st;

    private void p(String path, Handler h) {
        paths.put(path, h);
    }

    private static void check(boolean ok, String code) {
        if (!ok) {
            throw new Fail(code);
        }
    }

    private static <T> T found(T record) {
        check(record != null, "-23");
        return record;
    }

    AppPaths(Store st) {
        this.st = st;
        account();
        watches();
        positions();
        voices();
        settings();
        friends();
        teams();
        charges();
        others();
    }

    private JSONObject newGuardian(String phone, String password, String email) {
        check(st.guardianByPhone(phone) == null, "-10");
        int id = st.id();
        JSONObject g = o("guardianId", id, "phone", phone, "password", password, "name", "", "email",
                email == null ? "" : email, "address", "", "pushMode", true, "pushId", null);
        st.guardians.put(id, g);
        st.stampAvatar("g" + id);
        return g;
    }

    private void account() {
        p("account/login.do", r -> {
            JSONObject g = st.guardianByPhone(r.need("name"));
            check(g != null, "-11");
            check(g.getString("password").equals(r.s("password")), "-12");
            int id = g.getIntValue("guardianId");
            r.session.guardianId = id;
            st.activeSession.put(id, r.session.id);
            return o("guardianId", id);
        });
        p("account/exit.do", r -> {
            if (r.session.guardianId != null && r.session.id.equals(st.activeSession.get(r.session.guardianId))) {
                st.activeSession.remove(r.session.guardianId);
            }
            r.session.guardianId = null;
            return null;
        });
        p("guardian/get.do", r -> pick(r.me(), "guardianId", "phone", "password", "name", "email", "address"));
        p("guardian/edit.do", r -> {
            JSONObject g = r.me();
            check(r.num("guardianId") == r.myId(), "-22");
            g.put("password", r.need("password"));
            for (String k : new String[] {"name", "email", "address"}) {
                g.put(k, r.s(k) == null ? "" : r.s(k));
            }
            return null;
        });
        p("sms/sendAuthCode.do", r -> {
            String phone = r.need("phone");
            check(st.guardianByPhone(phone) == null, "-10");
            st.smsCodes.put(phone, st.code());
            r.session.smsPhone = phone;
            r.session.smsChecked = false;
            return null;
        });
        p("sms/checkRegisterAuthCode.do", r -> {
            String phone = r.session.smsPhone;
            check(phone != null && r.need("authCode").equals(st.smsCodes.get(phone)), "-13");
            r.session.smsChecked = true;
            return null;
        });
        p("guardian/register.do", r -> {
            String phone = r.need("phone"), code = r.s("authCode");
            boolean checked = r.session.smsChecked && phone.equals(r.session.smsPhone);
            check(checked && (code == null || code.isEmpty()) || code != null && code.equals(st.smsCodes.get(phone)), "-13");
            newGuardian(phone, r.need("password"), null);
            st.smsCodes.remove(phone);
            r.session.smsChecked = false;
            return null;
        });
        p("util/getAuthImg.do", r -> {
            String code = String.valueOf(1000 + st.random.nextInt(9000));
            r.session.captcha = code;
            st.lastCaptcha = code;
            return new Raw(200, "image/png", Store.captcha(code));
        });
        p("guardian/abroadRegister.do", r -> {
            check(r.session.captcha != null && r.session.captcha.equals(r.s("authCode")), "-14");
            newGuardian(r.need("phone"), r.need("password"), r.s("email"));
            r.session.captcha = null;
            return null;
        });
        p("sms/findPswAuthCode.do", r -> {
            String phone = r.need("phone");
            check(st.guardianByPhone(phone) != null, "-11");
            st.smsCodes.put(phone, st.code());
            return null;
        });
        p("findPsw/authPhone.do", r -> {
            String phone = r.need("phone");
            check(st.guardianByPhone(phone) != null, "-11");
            check(r.need("authCode").equals(st.smsCodes.get(phone)), "-13");
            st.smsCodes.remove(phone);
            r.session.pswPhone = phone;
            return null;
        });
        p("findPsw/editPsw.do", r -> {
            check(r.session.pswPhone != null, "-13");
            st.guardianByPhone(r.session.pswPhone).put("password", r.need("password"));
            r.session.pswPhone = null;
            return null;
        });
        p("email/findPassword.do", r -> {
            String email = r.need("email");
            for (JSONObject g : st.guardians.values()) {
                if (email.equalsIgnoreCase(g.getString("email"))) {
                    return null;
                }
            }
            throw new Fail("-11");
        });
        p("guardian/setAvatar.do", r -> {
            check(!r.files.isEmpty(), "-23");
            String key = "g" + r.myId();
            st.avatars.put(key, r.files.values().iterator().next());
            st.stampAvatar(key);
            return null;
        });
        p("guardian/getAvatar.do", r -> {
            int id = r.s("guardianId") == null ? r.myId() : r.num("guardianId");
            check(st.guardians.containsKey(id), "-23");
            byte[] png = st.avatars.get("g" + id);
            return new Raw(200, "image/png", png != null ? png : Store.png(0x3070C0));
        });
        p("avatar/getUpdateAvatar.do", r -> {
            long since = Long.parseLong(r.s("lastUpdateTime") == null ? "0" : r.s("lastUpdateTime"));
            int me = r.myId();
            List<String> gs = new ArrayList<>(), ws = new ArrayList<>();
            for (JSONObject mine : st.boundsOf("guardianId", me)) {
                int w = mine.getIntValue("wristbandId");
                if (st.avatarTicks.get("w" + w) > since) {
                    ws.add(String.valueOf(w));
                }
                for (JSONObject b : st.boundsOf("wristbandId", w)) {
                    String g = b.getString("guardianId");
                    if (st.avatarTicks.get("g" + g) > since && !gs.contains(g)) {
                        gs.add(g);
                    }
                }
            }
            if (st.avatarTicks.get("g" + me) > since && !gs.contains(String.valueOf(me))) {
                gs.add(String.valueOf(me));
            }
            return o("guardianIds", gs, "wristbandIds", ws, "lastUpdateTime", String.valueOf(st.tick));
        });
    }

    private void watches() {
        p("wristband/getById.do", r -> pick(r.watch(), "wristbandId", "simNO", "machineNO", "nickname"));
        p("wristband/guardianEdit.do", r -> {
            JSONObject w = r.watch();
            w.put("simNO", r.s("simNO"));
            w.put("nickname", r.s("nickname"));
            return null;
        });
        p("wristband/setAvatar.do", r -> {
            JSONObject w = r.watch();
            check(!r.files.isEmpty(), "-23");
            String key = "w" + w.getIntValue("wristbandId");
            st.avatars.put(key, r.files.values().iterator().next());
            st.stampAvatar(key);
            return null;
        });
        p("wristband/getAvatar.do", r -> {
            JSONObject w = r.watch();
            check(r.s("type") == null || "012".contains(r.s("type")), "-23");
            byte[] png = st.avatars.get("w" + w.getIntValue("wristbandId"));
            return new Raw(200, "image/png", png != null ? png : Store.png(0x30A050));
        });
        p("bound/getByWristbandId.do", r -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject b : st.boundsOf("wristbandId", r.watch().getIntValue("wristbandId"))) {
                list.add(st.boundOut(b));
            }
            return list;
        });
        p("bound/getByGuardianId.do", r -> {
            int me = r.myId();
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject b : st.boundsOf("guardianId", r.num("guardianId"))) {
                if (st.bound(b.getIntValue("wristbandId"), me) != null) {
                    list.add(st.boundOut(b));
                }
            }
            return list;
        });
        p("bound/getBoundWristbandByGuardianId.do", r -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject b : st.boundsOf("guardianId", r.myId())) {
                list.add(st.boundOut(b));
            }
            return list;
        });
        p("bound/addMain.do", r -> {
            int me = r.myId();
            JSONObject w = st.watchByNo(r.need("machineNO"));
            check(w != null, "-20");
            int wid = w.getIntValue("wristbandId");
            check(st.boundsOf("wristbandId", wid).isEmpty(), "-21");
            st.bounds.add(o("guardianId", me, "wristbandId", wid, "isMain", 1, "wristbandRemark", r.s("wristbandRemark"),
                    "guardianRemark", r.s("guardianRemark"), "shortPhone", null, "watchShortPhone", null));
            w.put("nickname", r.s("wristbandRemark"));
            return null;
        });
        p("bound/addAssistant.do", r -> {
            int wid = r.mainWatch(r.num("wristbandId")).getIntValue("wristbandId");
            String phone = r.need("phone");
            JSONObject g = st.guardianByPhone(phone);
            // A phone without an account is added once the app has had it verified by SMS code (sms/checkRegisterAuthCode.do):
            // its account is made then, with a random password that its owner replaces through the forgotten-password path.
            boolean verified = r.session.smsChecked && phone.equals(r.session.smsPhone);
            check(g != null || verified, "-50007");
            if (g == null) {
                g = newGuardian(phone, st.code(), null);
                r.session.smsChecked = false;
            }
            int gid = g.getIntValue("guardianId");
            check(st.bound(wid, gid) == null, "-25");
            st.bounds.add(o("guardianId", gid, "wristbandId", wid, "isMain", 0, "wristbandRemark", r.s("wristbandRemark"),
                    "guardianRemark", r.s("guardianRemark"), "shortPhone", null, "watchShortPhone", null));
            return null;
        });
        p("bound/remove.do", r -> {
            int wid = r.watch().getIntValue("wristbandId"), gid = r.num("guardianId"), me = r.myId();
            JSONObject target = found(st.bound(wid, gid));
            boolean main = st.bound(wid, me).getIntValue("isMain") == 1;
            check(gid == me || main, "-22");
            if (gid == me && main) {
                st.bounds.removeAll(st.boundsOf("wristbandId", wid));
            } else {
                st.bounds.remove(target);
            }
            return null;
        });
        p("bound/modify.do", r -> {
            if (r.s("guardianId") != null && r.s("wristbandRemark") == null) {
                int wid = r.mainWatch(r.num("wristbandId")).getIntValue("wristbandId");
                JSONObject to = found(st.bound(wid, r.num("guardianId")));
                st.bound(wid, r.myId()).put("isMain", 0);
                to.put("isMain", 1);
            } else {
                int wid = r.watch().getIntValue("wristbandId");
                JSONObject b = st.bound(wid, r.myId());
                b.put("wristbandRemark", r.s("wristbandRemark"));
                b.put("guardianRemark", r.s("guardianRemark"));
            }
            return null;
        });
        p("bound/edit_short_phone.do", r -> {
            int wid = r.watch().getIntValue("wristbandId");
            JSONObject b = found(st.bound(wid, r.num("guardianId")));
            b.put("shortPhone", r.s("shortPhone"));
            b.put("watchShortPhone", r.s("watchShortPhone"));
            return null;
        });
        p("wristbandFunction/checkFunctionSupport.do", r -> {
            JSONObject w = r.watch();
            int code = r.num("functionCode");
            return code >= 1 && code <= 7 && !(w.getString("lacksFunctions") + ",").contains("," + code + ",");
        });
        p("simNO/setSimNONotCheck.do", r -> {
            r.watch().put("simNO", r.need("simNO"));
            return null;
        });
        p("simNO/setSimNO.do", r -> {
            int wid = r.watch().getIntValue("wristbandId");
            r.session.simPending = o("wristbandId", wid, "phone", r.need("phone"), "serNO", r.need("serNO"));
            return null;
        });
        p("simNO/check.do", r -> {
            r.me();
            return r.session.simPending != null;
        });
        p("simNO/verify.do", r -> {
            JSONObject pending = r.session.simPending;
            check(pending != null && pending.getString("serNO").equals(r.s("serNO")), "-23");
            r.watch(pending.getIntValue("wristbandId")).put("simNO", pending.getString("phone"));
            r.session.simPending = null;
            return null;
        });
        p("simNO/sendSms.do", r -> {
            JSONObject w = r.watch();
            check(w.getString("simNO") != null && w.getString("simNO").length() > 1, "-30");
            w.put("online", true);
            return null;
        });
    }

    private void positions() {
        p("position/getById.do", r -> {
            int mapType = r.num("mapType");
            List<JSONObject> list = new ArrayList<>();
            for (int wid : r.myWatches("wristbandIds")) {
                JSONObject last = st.lastPoint(wid);
                if (last != null) {
                    list.add(Store.pointOut(last, mapType));
                }
            }
            return list;
        });
        p("online/getByWristbandId.do", r -> {
            List<JSONObject> list = new ArrayList<>();
            for (int wid : r.myWatches("wristbandIds")) {
                list.add(o("wristbandId", wid, "online", st.watches.get(wid).getBooleanValue("online")));
            }
            return list;
        });
        p("history/getHistory.do", r -> {
            int wid = r.watch().getIntValue("wristbandId"), mapType = r.num("mapType");
            String from = Store.time(r.need("startTime")), to = Store.time(r.need("endTime"));
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject p : st.points.getOrDefault(wid, List.of())) {
                String t = p.getString("pointTime");
                if (t.compareTo(from) >= 0 && t.compareTo(to) <= 0) {
                    list.add(Store.pointOut(p, mapType));
                }
            }
            return list;
        });
        p("history/getByWristIdAndTime.do", r -> {
            int wid = r.watch().getIntValue("wristbandId");
            String at = Store.time(r.need("pointTime"));
            JSONObject found = null;
            for (JSONObject p : st.points.getOrDefault(wid, List.of())) {
                if (p.getString("pointTime").compareTo(at) <= 0) {
                    found = p;
                }
            }
            return found == null ? null : Store.pointOut(found, r.num("mapType"));
        });
        p("historyFilter/getSwitch.do", r -> {
            r.watch();
            return true;
        });
        p("map/getLocation.do", r -> {
            r.me();
            return String.format("%.5f, %.5f", r.dbl("latitude"), r.dbl("longitude"));
        });
        // Google's geocoder can't be had either: the coordinates stand for the address, as above.
        p("maps/api/geocode/json", r -> new Raw(200, "application/json;charset=UTF-8", o("status", "OK", "results",
                List.of(o("formatted_address", r.need("latlng")))).toJSONString().getBytes(StandardCharsets.UTF_8)));
        p("wifi/upload.do", r -> {
            r.me();
            return null;
        });
        p("calibrate/original.do", r -> convert(r, false));
        p("calibrate/calibrate.do", r -> convert(r, true));
        p("geo/getByWristbandId.do", r -> {
            int wid = r.watch().getIntValue("wristbandId");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject g : st.geos.values()) {
                if (g.getIntValue("wristbandId") == wid) {
                    list.add(g);
                }
            }
            return list;
        });
        p("geo/add.do", r -> {
            int id = st.id();
            st.geos.put(id, geo(r, o("geoId", id)));
            return null;
        });
        p("geo/edit.do", r -> {
            JSONObject g = found(st.geos.get(r.num("geoId")));
            r.watch(g.getIntValue("wristbandId"));
            geo(r, g);
            return null;
        });
        p("geo/del.do", r -> {
            JSONObject g = found(st.geos.get(r.num("geoId")));
            r.watch(g.getIntValue("wristbandId"));
            st.geos.remove(g.getIntValue("geoId"));
            return null;
        });
    }

    private JSONObject geo(Req r, JSONObject g) {
        g.put("wristbandId", r.watch().getIntValue("wristbandId"));
        g.put("type", r.num("type"));
        g.put("name", r.s("name"));
        g.put("inWarn", r.num("inWarn"));
        g.put("outWarn", r.num("outWarn"));
        g.put("deviant", r.num("deviant"));
        String[] c = r.need("points").split(",");
        check(c.length == 2, "-23");
        g.put("points", r.s("points"));
        return g;
    }

    /** Map coordinates to the watch's (original) ones, or back; x and y may be comma lists. */
    private static List<JSONObject> convert(Req r, boolean toMap) {
        r.me();
        int mapType = r.num("mapType");
        String[] xs = r.need("x").split(","), ys = r.need("y").split(",");
        check(xs.length == ys.length, "-23");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < xs.length; i++) {
            double x = Double.parseDouble(xs[i].trim()), y = Double.parseDouble(ys[i].trim());
            double[] c = toMap ? Store.toMap(x, y, mapType) : Store.fromMap(x, y, mapType);
            list.add(o("x", c[0], "y", c[1]));
        }
        return list;
    }

    private void voices() {
        p("voice/send.do", r -> {
            int me = r.myId();
            JSONObject w = r.watch(r.num("receiveId"));
            int wid = w.getIntValue("wristbandId"), type = r.s("type") == null ? 0 : r.num("type");
            check("0".equals(st.params.get(wid).get("THMODE")), "-29");
            check(!r.files.isEmpty(), "-23");
            int voiceId = st.id();
            String time = Store.now();
            int length = r.num("voiceLength");
            st.voices.put(voiceId, o("voiceId", voiceId, "type", type, "sendId", me, "sendTime", time,
                    "voiceLength", length, "wristbandId", wid, "heard", false));
            st.voiceBytes.put(voiceId, r.files.values().iterator().next());
            if (type == 0) {
                st.deliver(st.inboxVoices, wid, me, o("voiceId", voiceId, "guardId", me, "wristbandId", wid,
                        "time", time, "length", length, "type", type));
            }
            return o("voiceId", voiceId, "sendTime", time);
        });
        p("voice/getById.do", r -> {
            JSONObject v = found(st.voices.get(r.num("voiceId")));
            r.watch(v.getIntValue("wristbandId"));
            return new Raw(200, "audio/amr", st.voiceBytes.get(v.getIntValue("voiceId")));
        });
        p("voice/getVoiceHistory.do", r -> {
            int wid = r.watch().getIntValue("wristbandId"), me = r.myId();
            String from = Store.time(r.need("startTime")), to = Store.time(r.need("endTime"));
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject v : st.voices.values()) {
                String t = v.getString("sendTime");
                if (v.getIntValue("wristbandId") == wid && t.compareTo(from) >= 0 && t.compareTo(to) <= 0
                        && (v.getIntValue("type") != 105 || v.getIntValue("sendId") == me)) {
                    list.add(pick(v, "voiceId", "type", "sendId", "sendTime", "voiceLength"));
                }
            }
            return list;
        });
        p("message/getNotReadVoiceMessage.do", r -> {
            int wid = r.watch().getIntValue("wristbandId");
            List<Integer> ids = new ArrayList<>();
            for (JSONObject v : st.voices.values()) {
                if (v.getIntValue("wristbandId") == wid && !v.getBooleanValue("heard")) {
                    ids.add(v.getIntValue("voiceId"));
                }
            }
            return ids;
        });
        p("message/getMessage.do", r -> {
            int me = r.myId();
            List<JSONObject> voices = st.inboxVoices.remove(me), alarms = st.inboxAlarms.remove(me);
            int applies = 0, friendApplies = 0;
            for (JSONObject a : st.teamApplies.values()) {
                applies += a.getIntValue("state") == 0 && isMain(a.getIntValue("wristbandId"), me) ? 1 : 0;
            }
            for (JSONObject a : st.friendApplies.values()) {
                friendApplies += a.getIntValue("state") == 0 && isMain(a.getIntValue("friendWristbandId"), me) ? 1 : 0;
            }
            return o("voiceMessages", voices == null ? List.of() : voices, "alarmMessages",
                    alarms == null ? List.of() : alarms, "paramMessages", List.of(), "applyMessages", applies,
                    "friendApplyMessages", friendApplies);
        });
    }

    private boolean isMain(int wristbandId, int guardianId) {
        JSONObject b = st.bound(wristbandId, guardianId);
        return b != null && b.getIntValue("isMain") == 1;
    }

    private void settings() {
        p("param/getSyncParam.do", r -> {
            Map<String, String> ps = st.params.get(r.watch().getIntValue("wristbandId"));
            String name = r.need("paramName");
            check(ps.containsKey(name), "-104");
            return ps.get(name);
        });
        p("param/getBatchSyncParam.do", r -> {
            Map<String, String> ps = st.params.get(r.watch().getIntValue("wristbandId"));
            List<JSONObject> list = new ArrayList<>();
            for (String name : r.need("paramNames").split(",")) {
                if (ps.containsKey(name.trim())) {
                    list.add(o("key", name.trim(), "value", ps.get(name.trim())));
                }
            }
            return list;
        });
        p("param/getSyncParamBatch.do", r -> {
            String name = r.need("paramName");
            List<JSONObject> list = new ArrayList<>();
            for (int wid : r.myWatches("wristbandIds")) {
                if (st.params.get(wid).containsKey(name)) {
                    list.add(o("wristbandId", wid, "value", st.params.get(wid).get(name)));
                }
            }
            return list;
        });
        p("param/setSyncParam.do", r -> {
            Map<String, String> ps = st.params.get(r.watch().getIntValue("wristbandId"));
            String name = r.need("paramName");
            check(ps.containsKey(name), "-104");
            ps.put(name, r.s("paramValue") == null ? "" : r.s("paramValue"));
            return null;
        });
        p("param/reset.do", r -> {
            Map<String, String> ps = st.params.get(r.watch().getIntValue("wristbandId"));
            for (int i = 0; i < Store.PARAMS.length; i += 2) {
                ps.put(Store.PARAMS[i], Store.PARAMS[i + 1]);
            }
            return null;
        });
        p("param/remote.do", r -> {
            JSONObject w = r.watch();
            String command = r.need("paramName");
            check("5678".contains(command) && command.length() == 1, "-23");
            check(w.getBooleanValue("online"), "-30");
            if (command.equals("6")) {
                w.put("online", false);
            }
            return null;
        });
        p("watchLanguage/getSupportLanguage.do", r -> {
            r.watch();
            return List.of(o("languageCode", 0, "languageName", "中文"), o("languageCode", 1, "languageName", "English"));
        });
        p("watchContacts/getByWristbandId.do", r -> {
            int wid = r.watch().getIntValue("wristbandId");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject c : st.contacts.values()) {
                if (c.getIntValue("wristbandId") == wid) {
                    list.add(c);
                }
            }
            return list;
        });
        p("watchContacts/add.do", r -> {
            int id = st.id();
            st.contacts.put(id, contact(r, o("contactsId", id)));
            return null;
        });
        p("watchContacts/update.do", r -> {
            JSONObject c = found(st.contacts.get(r.num("contactsId")));
            r.watch(c.getIntValue("wristbandId"));
            contact(r, c);
            return null;
        });
        p("watchContacts/del.do", r -> {
            JSONObject c = found(st.contacts.get(r.num("contactsId")));
            r.watch(c.getIntValue("wristbandId"));
            st.contacts.remove(c.getIntValue("contactsId"));
            return null;
        });
        p("contants/addBatch.do", r -> {
            r.me();
            return null;
        });
    }

    private JSONObject contact(Req r, JSONObject c) {
        c.put("wristbandId", r.watch().getIntValue("wristbandId"));
        c.put("phone", r.need("phone"));
        c.put("shortphone", r.s("shortphone"));
        c.put("nick", r.s("nick"));
        return c;
    }

    private void friends() {
        p("friend/getByWristbandId.do", r -> {
            int wid = r.watch().getIntValue("wristbandId");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject f : st.friends) {
                if (f.getIntValue("wristbandId") == wid) {
                    list.add(f);
                }
            }
            return list;
        });
        p("friend/del.do", r -> {
            int wid = r.watch().getIntValue("wristbandId"), other = r.num("friendWristbandId");
            check(st.friends.removeIf(f -> f.getIntValue("wristbandId") == wid && f.getIntValue("friendWristbandId") == other
                    || f.getIntValue("wristbandId") == other && f.getIntValue("friendWristbandId") == wid), "-23");
            return null;
        });
        p("friend/update.do", r -> {
            int wid = r.watch().getIntValue("wristbandId"), other = r.num("friendWristbandId");
            JSONObject f = found(friend(wid, other));
            f.put("friendNickname", r.s("friendNickname"));
            String phone = r.s("friendShortPhone");
            check(phone == null || phone.matches("\\d{0,18}"), "-23");
            f.put("friendShortPhone", phone == null || phone.isEmpty() ? null : Long.parseLong(phone));
            return null;
        });
        p("friendApply/apply.do", r -> {
            JSONObject w = r.watch();
            int wid = w.getIntValue("wristbandId");
            JSONObject to = st.watchByNo(r.need("machineNO"));
            check(to != null && !st.boundsOf("wristbandId", to.getIntValue("wristbandId")).isEmpty(), "-20");
            int toId = to.getIntValue("wristbandId");
            check(toId != wid, "-59");
            check(friend(wid, toId) == null, "-25");
            int id = st.id();
            st.friendApplies.put(id, o("friendApplyId", id, "wristbandId", wid, "nickname", r.s("nickname"),
                    "friendWristbandId", toId, "friendNickname", r.s("friendNickname"), "state", 0, "result", null,
                    "sendGuardId", r.myId(), "applyTime", Store.now(), "sendMsg", r.s("sendMsg"), "handleTime", null,
                    "handleGuardId", null));
            return null;
        });
        p("friendApply/getByFriendWristbandId.do", r -> {
            int wid = r.watch(r.num("friendWristbandId")).getIntValue("wristbandId"), state = r.num("state");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject a : st.friendApplies.values()) {
                if (a.getIntValue("friendWristbandId") == wid && a.getIntValue("state") == state) {
                    list.add(a);
                }
            }
            return list;
        });
        p("friendApply/getApplyMessage.do", r -> {
            List<Integer> mine = r.myWatches("wristbandIds");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject a : st.friendApplies.values()) {
                if (mine.contains(a.getInteger("friendWristbandId")) && a.getIntValue("state") == 0) {
                    list.add(a);
                }
            }
            return list;
        });
        p("friendApply/handle.do", r -> {
            JSONObject a = found(st.friendApplies.get(r.num("friendApplyId")));
            int to = r.watch(a.getIntValue("friendWristbandId")).getIntValue("wristbandId"), result = r.num("result");
            check(a.getIntValue("state") == 0, "-23");
            a.put("state", 1);
            a.put("result", result);
            a.put("handleTime", Store.now());
            a.put("handleGuardId", r.myId());
            int from = a.getIntValue("wristbandId");
            if (result == 1 && friend(from, to) == null) {
                st.friends.add(o("wristbandId", from, "friendWristbandId", to, "friendNickname", a.get("friendNickname"),
                        "friendShortPhone", null));
                st.friends.add(o("wristbandId", to, "friendWristbandId", from, "friendNickname", a.get("nickname"),
                        "friendShortPhone", null));
            }
            return null;
        });
    }

    private JSONObject friend(int wid, int other) {
        for (JSONObject f : st.friends) {
            if (f.getIntValue("wristbandId") == wid && f.getIntValue("friendWristbandId") == other) {
                return f;
            }
        }
        return null;
    }

    private void teams() {
        p("team/create.do", r -> {
            JSONObject w = r.watch(r.num("createId"));
            int id = st.id(), wid = w.getIntValue("wristbandId");
            st.teams.put(id, o("teamId", id, "teamName", r.need("teamName"), "teamRemark", r.s("teamRemark"), "createId", wid));
            st.teamBounds.add(member(id, w));
            return null;
        });
        p("team/edit.do", r -> {
            JSONObject t = creatorTeam(r);
            t.put("teamName", r.need("teamName"));
            t.put("teamRemark", r.s("teamRemark"));
            return null;
        });
        p("team/del.do", r -> {
            int id = creatorTeam(r).getIntValue("teamId");
            st.teams.remove(id);
            st.teamBounds.removeIf(b -> b.getIntValue("teamId") == id);
            st.teamApplies.values().removeIf(a -> a.getIntValue("teamId") == id);
            return null;
        });
        p("team/getTeamByWristbandId.do", r -> {
            int wid = r.watch().getIntValue("wristbandId");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject b : st.teamBounds) {
                if (b.getIntValue("wristbandId") == wid) {
                    JSONObject t = st.teams.get(b.getInteger("teamId"));
                    t.put("count", st.teamBounds.stream().filter(m -> m.getIntValue("teamId") == t.getIntValue("teamId")).count());
                    list.add(t);
                }
            }
            return list;
        });
        p("team/getWristbandByTeamId.do", r -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject b : members(r, r.num("teamId"))) {
                JSONObject w = st.watches.get(b.getInteger("wristbandId"));
                list.add(o("wristbandId", w.get("wristbandId"), "simNO", w.get("simNO"), "machineNO", w.get("machineNO"),
                        "nickname", b.get("wristbandNick")));
            }
            return list;
        });
        p("team/getTeamMsgUse.do", r -> teamBound(r).getIntValue("used"));
        p("team/getLimitTeamMessage.do", r -> {
            List<Integer> mine = r.myWatches("wristbandIds");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject b : st.teamBounds) {
                int max = b.getIntValue("maxRouteCnt");
                if (mine.contains(b.getInteger("wristbandId")) && max > 0 && b.getIntValue("used") >= max) {
                    list.add(o("teamId", b.get("teamId"), "wristbandId", b.get("wristbandId"), "teamName",
                            st.teams.get(b.getInteger("teamId")).get("teamName"), "maxRouteCnt", max));
                }
            }
            return list;
        });
        p("teamApply/invite.do", r -> {
            int teamId = r.num("teamId");
            members(r, teamId);
            JSONObject w = st.watchByNo(r.need("machineNO"));
            check(w != null && !st.boundsOf("wristbandId", w.getIntValue("wristbandId")).isEmpty(), "-20");
            int wid = w.getIntValue("wristbandId");
            for (JSONObject b : st.teamBounds) {
                check(b.getIntValue("teamId") != teamId || b.getIntValue("wristbandId") != wid, "-25");
            }
            int id = st.id();
            st.teamApplies.put(id, o("teamApplyId", id, "teamId", teamId, "teamName", st.teams.get(teamId).get("teamName"),
                    "wristbandId", wid, "wristbandName", w.get("nickname"), "type", 0, "state", 0, "result", null,
                    "sendGuardId", r.myId(), "sendTime", Store.now(), "sendMsg", r.s("teamRemark"), "handleTime", null,
                    "handleGuardId", null));
            return null;
        });
        p("teamApply/search.do", r -> {
            int me = r.myId(), type = r.num("type"), state = r.num("state");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject a : st.teamApplies.values()) {
                if (a.getIntValue("type") == type && a.getIntValue("state") == state && isMain(a.getIntValue("wristbandId"), me)) {
                    list.add(a);
                }
            }
            return list;
        });
        p("teamApply/handle.do", r -> {
            JSONObject a = found(st.teamApplies.get(r.num("teamApplyId")));
            JSONObject w = r.watch(a.getIntValue("wristbandId"));
            int result = r.num("result");
            check(a.getIntValue("state") == 0 && st.teams.containsKey(a.getInteger("teamId")), "-23");
            a.put("state", 1);
            a.put("result", result);
            a.put("handleTime", Store.now());
            a.put("handleGuardId", r.myId());
            if (result == 1) {
                st.teamBounds.add(member(a.getIntValue("teamId"), w));
            }
            return null;
        });
        p("teamBound/exit.do", r -> {
            int teamId = r.num("teamId"), wid = r.num("wristbandId");
            JSONObject t = found(st.teams.get(teamId));
            check(st.bound(wid, r.myId()) != null || st.bound(t.getIntValue("createId"), r.myId()) != null, "-22");
            check(st.teamBounds.removeIf(b -> b.getIntValue("teamId") == teamId && b.getIntValue("wristbandId") == wid), "-23");
            return null;
        });
        p("teamBound/getByTeamIdAndWristbandId.do", r -> pick(teamBound(r), "wristbandId", "teamId", "wristbandNick",
                "maxRouteCnt", "routeSwitch"));
        p("teamBound/editWristbandNickname.do", r -> {
            teamBound(r).put("wristbandNick", r.s("wristbandNick"));
            return null;
        });
        p("teamBound/setTeamSwitch.do", r -> {
            teamBound(r).put("routeSwitch", Boolean.parseBoolean(r.need("routeSwitch")));
            return null;
        });
        p("teamBound/setMagCount.do", r -> {
            teamBound(r).put("maxRouteCnt", r.num("maxRouteCnt"));
            return null;
        });
    }

    private JSONObject member(int teamId, JSONObject w) {
        return o("teamId", teamId, "wristbandId", w.get("wristbandId"), "wristbandNick", w.get("nickname"),
                "maxRouteCnt", 10, "routeSwitch", true, "used", 0);
    }

    /** The team's members, when the guardian is bound to one of them. */
    private List<JSONObject> members(Req r, int teamId) {
        found(st.teams.get(teamId));
        List<JSONObject> list = new ArrayList<>();
        boolean mine = false;
        for (JSONObject b : st.teamBounds) {
            if (b.getIntValue("teamId") == teamId) {
                list.add(b);
                mine |= st.bound(b.getIntValue("wristbandId"), r.myId()) != null;
            }
        }
        check(mine, "-22");
        return list;
    }

    private JSONObject creatorTeam(Req r) {
        JSONObject t = found(st.teams.get(r.num("teamId")));
        r.watch(t.getIntValue("createId"));
        return t;
    }

    /** The membership of one of the guardian's watches in a team. */
    private JSONObject teamBound(Req r) {
        int wid = r.watch().getIntValue("wristbandId"), teamId = r.num("teamId");
        for (JSONObject b : st.teamBounds) {
            if (b.getIntValue("teamId") == teamId && b.getIntValue("wristbandId") == wid) {
                return b;
            }
        }
        throw new Fail("-23");
    }

    private void charges() {
        p("charge/getCharge.do", r -> {
            List<Integer> ids = new ArrayList<>();
            if (r.s("wristbandIds") != null) {
                ids.add(r.watch(r.num("wristbandIds")).getIntValue("wristbandId"));
            } else {
                for (JSONObject b : st.boundsOf("guardianId", r.myId())) {
                    ids.add(b.getIntValue("wristbandId"));
                }
            }
            List<JSONObject> list = new ArrayList<>();
            for (int wid : ids) {
                Float charge = st.watches.get(wid).getFloat("balance");
                if (charge != null) {
                    list.add(o("wristbandId", wid, "charge", charge));
                }
            }
            return list;
        });
        p("recharge/getRechargeInfo.do", r -> {
            JSONObject w = r.watch();
            r.session.payWatch = w.getIntValue("wristbandId");
            return pick(w, "wristbandId", "nickname", "machineNO", "simNO");
        });
        p("recharge/createOrder.do", r -> {
            check(r.session.payWatch != null, "-23");
            r.watch(r.session.payWatch);
            int id = st.id();
            JSONObject order = o("orderNumber", String.valueOf(id), "money", null, "createTime", Store.now(),
                    "handleTime", null, "state", 0, "wristbandId", r.session.payWatch);
            st.orders.put(id, order);
            return order;
        });
        p("recharge/queryByStateAndWristbandId.do", r -> {
            int wid = r.watch().getIntValue("wristbandId"), state = r.num("state");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject order : st.orders.values()) {
                if (order.getIntValue("wristbandId") == wid && order.getIntValue("state") == state) {
                    list.add(order);
                }
            }
            return list;
        });
        p("smsReceRecord/querySms.do", r -> {
            int wid = r.watch().getIntValue("wristbandId");
            String from = Store.time(r.s("startTime")), to = Store.time(r.s("endTime"));
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject m : st.sms) {
                String t = m.getString("smsDt");
                if (m.getIntValue("wristbandId") == wid && (from == null || t.compareTo(from) >= 0)
                        && (to == null || t.compareTo(to) <= 0)) {
                    list.add(m);
                }
            }
            return list;
        });
        p("smsReceRecord/queryFee.do", r -> {
            int wid = r.watch().getIntValue("wristbandId");
            String phone = r.s("phone"), content = r.s("content");
            check(phone != null && !phone.isEmpty() && content != null && !content.isEmpty(), "-63");
            check(st.watches.get(wid).getBooleanValue("online"), "-30");
            st.sms.add(o("wristbandId", wid, "smsDt", Store.now(), "status", 1, "send", true, "msg", content,
                    "phone", phone, "imsi", "", "autoSend", false));
            return "";
        });
    }

    private void others() {
        p("feedback/add.do", r -> {
            int id = st.id();
            st.feedbacks.put(id, o("id", id, "guardianId", r.myId(), "describe", r.need("describe"), "feedbackTime",
                    Store.now(), "handleDescribe", null, "handleTime", null, "isHandle", false, "phone", r.s("phone"),
                    "submitWay", r.s("submitWay") == null ? 2 : r.num("submitWay")));
            return null;
        });
        p("feedback/getByGuardianId.do", r -> {
            int me = r.myId();
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject f : st.feedbacks.values()) {
                if (f.getIntValue("guardianId") == me) {
                    list.add(f);
                }
            }
            return list;
        });
        p("activity/getActivityMsg.do", r -> {
            int unread = 0;
            for (JSONObject a : activities(r.myId())) {
                unread += activityRead(a.getIntValue("activityId"), r.myId()) ? 0 : 1;
            }
            return String.valueOf(unread);
        });
        p("activity/getActivity.do", r -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject a : activities(r.myId())) {
                JSONObject o = pick(a, "activityId", "activityTitle", "publicTime");
                o.put("isRead", activityRead(a.getIntValue("activityId"), r.myId()));
                list.add(o);
            }
            return list;
        });
        p("activity/read.do", r -> {
            int id = r.num("activityId"), me = r.myId();
            check(activities(me).contains(st.activities.get(id)), "-23");
            if (!activityRead(id, me)) {
                st.activityReads.add(o("activityId", id, "guardianId", me));
            }
            return null;
        });
        p("clientLog/add.do", r -> {
            r.me();
            return null;
        });
        p("push/bound.do", r -> {
            String id = r.s("clientId") != null ? r.s("clientId") : r.need("userId");
            r.me().put("pushId", id);
            return null;
        });
        p("push/linkCheck.do", r -> {
            check(r.need("userId").equals(r.me().getString("pushId")), "-23");
            return null;
        });
        p("push/isOnline.do", r -> r.me().getString("pushId") != null);
        p("push/getAutoPush.do", r -> r.me().getBooleanValue("pushMode"));
        p("push/setPushMode.do", r -> {
            r.me().put("pushMode", Boolean.parseBoolean(r.need("pushMode")));
            return null;
        });
        p("adImage/getAdImage.do", r -> o("adImageId", 1, "createTime", st.started, "startTime", st.started,
                "endTime", java.time.LocalDateTime.now().plusYears(1).format(Store.TIME),
                "imageURL", r.host() + "standin/ad.png", "linkURL", r.host() + "standin/ad.html"));
        p("version/android/child_watch.xml", r -> xml("<update><v>" + st.version + "</v></update>"));
        p("version/android/child_watch_update_explain.xml", r -> xml("<explain><lang value=\"zh-CN\"><item>版本 "
                + st.version + "</item></lang><lang value=\"en\"><item>Version " + st.version + "</item></lang></explain>"));
    }

    /** The activities published to the guardian. */
    private List<JSONObject> activities(int guardianId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : st.activities.values()) {
            if (a.getJSONArray("to").contains(guardianId)) {
                list.add(a);
            }
        }
        return list;
    }

    private boolean activityRead(int activityId, int guardianId) {
        for (JSONObject a : st.activityReads) {
            if (a.getIntValue("activityId") == activityId && a.getIntValue("guardianId") == guardianId) {
                return true;
            }
        }
        return false;
    }

    private static Raw xml(String body) {
        return new Raw(200, "text/xml;charset=UTF-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
    }
}
