// Stand-in for the watch server (which can't be had: it commands the watches): HTTP plumbing and the watch's side.
package standin.server;

/*
 * Answers the app's paths (AppPaths) from state in memory (Store); listens on 127.0.0.1 only and stops by itself.
 * Start: java standin.server.WatchServer <port> <seconds to live>; in a test: WatchServer.start(0, 300).address().
 *
 * Envelope: {"ret":1,"msg":"","data":...} on success, {"ret":0,"msg":"<code>"} on failure. Codes (msg):
 *   -1 no session (the client logs in again)  -101 the account has logged in elsewhere  -10 phone already registered
 *   -11 unknown account  -12 wrong password  -13 wrong SMS code  -14 wrong captcha  -20 unknown watch
 *   -21 the watch has a main guardian already  -22 not allowed (not a guardian, or not the main one, of the watch)
 *   -23 missing or unknown parameter or record  -25 already bound, friends or member  -29 the watch is in call mode
 *   -30 the watch is offline  -59 a watch can't be its own friend  -63 no automatic balance query
 *   -104 unknown watch parameter  -50007 the phone has no account yet (the app has it verified, then adds it again)
 * One cookie, JSESSIONID, is set on the first answer to a client without one; account/login.do ties it to the guardian.
 *
 * The watch's side and what a test reads, each as HTTP GET or POST /standin/<name>?<parameters> (the same envelope)
 * and as the Java method beside it:
 *   watch     machineNo                        addWatch(machineNo) -> wristbandId: a watch made, unbound and offline
 *   position  machineNo lat lng type battery   reportPosition(..): a point, type 1 GPS 2 LBS 3 WiFi, battery 0-9;
 *                                              the watch is online; entering or leaving a geofence raises an alarm
 *   voice     machineNo type, body: AMR bytes  watchVoice(machineNo, amr, type) -> voiceId: type 0 family chat,
 *                                              5 one-to-one, 1 monitor, 2 recorded monitor
 *   alarm     machineNo content                watchAlarm(machineNo, content): an alarm at the last position
 *   online    machineNo online                 watchOnline(machineNo, online)
 *   heard     machineNo                        watchHeard(machineNo): the watch played the voices sent to it
 *   function  machineNo code supported         setFunction(machineNo, code, supported): what checkFunctionSupport
 *                                              answers for the watch (each code 1-7 is supported until set)
 *   watchsms  machineNo phone text             watchSms(machineNo, phone, text): an SMS the watch's SIM received
 *   balance   machineNo charge                 setBalance(machineNo, charge): the balance of the watch's SIM
 *   feedback  id text                          replyFeedback(id, text): the service answers a feedback
 *   version   code                             setVersion(code): the app version the server offers
 *   sms       phone                            lastSmsCode(phone): the last code "sent" to that phone
 *   captcha                                    lastCaptcha(): the code of the last captcha picture
 */

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WatchServer {
    interface Handler {
        Object run(Req r) throws Exception;
    }

    /** A failure answer: msg carries the code. */
    static class Fail extends RuntimeException {
        Fail(String code) {
            super(code, null, false, false);
        }
    }

    /** An answer that is not the JSON envelope (pictures, voice, XML). */
    static class Raw {
        final int status;
        final String type;
        final byte[] bytes;

        Raw(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    static class Session {
        final String id;
        Integer guardianId;
        String smsPhone;
        boolean smsChecked;
        String pswPhone;
        String captcha;
        JSONObject simPending;
        Integer payWatch;

        Session(String id) {
            this.id = id;
        }
    }

    final Store st = new Store();
    private final Map<String, Handler> own = new HashMap<>();
    private final Map<String, Handler> app;
    private final Map<String, Session> sessions = new HashMap<>();
    private final HttpServer server;
    private final ExecutorService pool;
    private final Timer timer = new Timer("standin-server-stop", true);

    private WatchServer(int port, int secondsToLive) throws IOException {
        app = new AppPaths(st).paths;
        own.put("watch", r -> addWatch(r.need("machineNo")));
        own.put("position", r -> {
            reportPosition(r.need("machineNo"), r.dbl("lat"), r.dbl("lng"), r.num("type"), r.num("battery"));
            return null;
        });
        own.put("voice", r -> watchVoice(r.need("machineNo"), r.body, r.num("type")));
        own.put("alarm", r -> {
            watchAlarm(r.need("machineNo"), r.need("content"));
            return null;
        });
        own.put("online", r -> {
            watchOnline(r.need("machineNo"), Boolean.parseBoolean(r.need("online")));
            return null;
        });
        own.put("heard", r -> {
            watchHeard(r.need("machineNo"));
            return null;
        });
        own.put("function", r -> {
            setFunction(r.need("machineNo"), r.num("code"), Boolean.parseBoolean(r.need("supported")));
            return null;
        });
        own.put("watchsms", r -> {
            watchSms(r.need("machineNo"), r.need("phone"), r.need("text"));
            return null;
        });
        own.put("balance", r -> {
            setBalance(r.need("machineNo"), Float.parseFloat(r.need("charge")));
            return null;
        });
        own.put("feedback", r -> {
            replyFeedback(r.num("id"), r.need("text"));
            return null;
        });
        own.put("version", r -> {
            setVersion(r.num("code"));
            return null;
        });
        own.put("sms", r -> lastSmsCode(r.need("phone")));
        own.put("captcha", r -> lastCaptcha());
        own.put("ad.png", r -> new Raw(200, "image/png", Store.png(0xE08020)));
        own.put("ad.html", r -> new Raw(200, "text/html;charset=UTF-8",
                "<html><body><p>Welcome</p></body></html>".getBytes(StandardCharsets.UTF_8)));

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "standin-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        server.start();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                stop();
            }
        }, secondsToLive * 1000L);
    }

    public static void main(String[] args) throws IOException {
        WatchServer s = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("stand-in watch server at " + s.address() + " for " + args[1] + " s");
    }

    public static WatchServer start(int port, int secondsToLive) throws IOException {
        return new WatchServer(port, secondsToLive);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String address() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + port() + "/";
    }

    public void stop() {
        timer.cancel();
        server.stop(0);
        pool.shutdownNow();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            boolean standin = path.startsWith("standin/");
            Handler h = standin ? own.get(path.substring(8)) : app.get(path);
            if (h == null) {
                send(ex, new Raw(404, "text/plain;charset=UTF-8", ("no path " + path).getBytes(StandardCharsets.UTF_8)));
                return;
            }
            Req r = new Req(ex, st);
            Object out;
            synchronized (st) {
                if (!standin) {
                    r.session = session(ex);
                }
                try {
                    out = h.run(r);
                    if (!(out instanceof Raw)) {
                        out = Store.o("ret", 1, "msg", "", "data", out);
                    }
                } catch (Fail f) {
                    out = Store.o("ret", 0, "msg", f.getMessage());
                }
            }
            send(ex, out instanceof Raw ? (Raw) out
                    : new Raw(200, "text/plain;charset=UTF-8", JSON.toJSONString(out).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, new Raw(500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8)));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, Raw raw) throws IOException {
        ex.getResponseHeaders().set("Content-Type", raw.type);
        ex.sendResponseHeaders(raw.status, raw.bytes.length == 0 ? -1 : raw.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(raw.bytes);
        }
    }

    /** The session of the JSESSIONID cookie, or a new one whose cookie goes out with this answer. */
    private Session session(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String c : header.split("[;,]")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("JSESSIONID") && sessions.containsKey(kv[1])) {
                    return sessions.get(kv[1]);
                }
            }
        }
        Session s = new Session(UUID.randomUUID().toString().replace("-", "").toUpperCase());
        sessions.put(s.id, s);
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + s.id + "; Path=/");
        return s;
    }

    /** One request: its parameters (query, form or multipart text parts), files and raw body. */
    static class Req {
        final HttpExchange ex;
        final Store st;
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final byte[] body;
        Session session;

        Req(HttpExchange ex, Store st) throws IOException {
            this.ex = ex;
            this.st = st;
            body = ex.getRequestBody().readAllBytes();
            form(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                form(new String(body, StandardCharsets.ISO_8859_1));
            } else if (type != null && type.startsWith("multipart/form-data")) {
                multipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            }
        }

        private void form(String s) {
            if (s == null || s.isEmpty()) {
                return;
            }
            for (String pair : s.split("&")) {
                String[] kv = pair.split("=", 2);
                p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }

        private void multipart(String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            List<Integer> at = new ArrayList<>();
            for (int i = indexOf(body, delim, 0); i >= 0; i = indexOf(body, delim, i + delim.length)) {
                at.add(i);
            }
            for (int k = 0; k + 1 < at.size(); k++) {
                int start = at.get(k) + delim.length + 2, end = at.get(k + 1) - 2;
                int split = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (split < 0 || split > end) {
                    continue;
                }
                String head = new String(body, start, split - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, split + 4, Math.max(split + 4, end));
                String name = attr(head, "name");
                if (head.contains("filename=")) {
                    files.put(name, content);
                } else {
                    p.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
        }

        private static String attr(String head, String key) {
            int i = head.indexOf(" " + key + "=\"");
            if (i < 0) {
                i = head.indexOf(";" + key + "=\"") ;
            }
            int from = i + key.length() + 3;
            return head.substring(from, head.indexOf('"', from));
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = from; i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (hay[i + j] != needle[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        String s(String name) {
            return p.get(name);
        }

        String need(String name) {
            String v = p.get(name);
            if (v == null || v.isEmpty()) {
                throw new Fail("-23");
            }
            return v;
        }

        int num(String name) {
            try {
                return Integer.parseInt(need(name).trim());
            } catch (NumberFormatException e) {
                throw new Fail("-23");
            }
        }

        double dbl(String name) {
            try {
                return Double.parseDouble(need(name).trim());
            } catch (NumberFormatException e) {
                throw new Fail("-23");
            }
        }

        /** The logged-in guardian. */
        JSONObject me() {
            Integer g = session.guardianId;
            if (g == null) {
                throw new Fail("-1");
            }
            if (!session.id.equals(st.activeSession.get(g))) {
                throw new Fail("-101");
            }
            return st.guardians.get(g);
        }

        int myId() {
            return me().getIntValue("guardianId");
        }

        /** A watch the logged-in guardian is bound to. */
        JSONObject watch(int wristbandId) {
            int me = myId();
            if (!st.watches.containsKey(wristbandId)) {
                throw new Fail("-20");
            }
            if (st.bound(wristbandId, me) == null) {
                throw new Fail("-22");
            }
            return st.watches.get(wristbandId);
        }

        JSONObject watch() {
            return watch(num("wristbandId"));
        }

        /** A watch the logged-in guardian is the main guardian of. */
        JSONObject mainWatch(int wristbandId) {
            JSONObject w = watch(wristbandId);
            if (st.bound(wristbandId, myId()).getIntValue("isMain") != 1) {
                throw new Fail("-22");
            }
            return w;
        }

        /** The comma-separated ids of a parameter, kept to the watches the guardian is bound to. */
        List<Integer> myWatches(String name) {
            List<Integer> ids = new ArrayList<>();
            String v = s(name);
            for (String id : v == null ? new String[0] : v.split(",")) {
                if (!id.trim().isEmpty() && st.bound(Integer.parseInt(id.trim()), myId()) != null) {
                    ids.add(Integer.parseInt(id.trim()));
                }
            }
            return ids;
        }

        String host() {
            return "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        }
    }

    // ---- the watch's side ----

    private JSONObject watchOf(String machineNo) {
        JSONObject w = st.watchByNo(machineNo);
        if (w == null) {
            throw new Fail("-20");
        }
        return w;
    }

    public int addWatch(String machineNo) {
        synchronized (st) {
            JSONObject w = st.watchByNo(machineNo);
            if (w != null) {
                return w.getIntValue("wristbandId");
            }
            int id = st.id();
            st.watches.put(id, Store.o("wristbandId", id, "machineNO", machineNo, "simNO", null, "nickname", "",
                    "online", false, "balance", null));
            Map<String, String> defaults = new LinkedHashMap<>();
            for (int i = 0; i < Store.PARAMS.length; i += 2) {
                defaults.put(Store.PARAMS[i], Store.PARAMS[i + 1]);
            }
            st.params.put(id, defaults);
            st.stampAvatar("w" + id);
            return id;
        }
    }

    public void reportPosition(String machineNo, double lat, double lng, int type, int battery) {
        synchronized (st) {
            JSONObject w = watchOf(machineNo);
            int id = w.getIntValue("wristbandId");
            w.put("online", true);
            int b = Math.max(0, Math.min(9, battery));
            int precision = type == 1 ? 10 : type == 3 ? 50 : 500;
            JSONObject before = st.lastPoint(id);
            JSONObject p = Store.o("wristbandId", id, "latitude", lat, "longitude", lng, "pointTime", Store.now(),
                    "pointType", type, "signal", "strGGP=99" + b + b + ",precision=" + precision, "alarm", "");
            st.points.computeIfAbsent(id, k -> new ArrayList<>()).add(p);
            if (before != null) {
                for (JSONObject g : st.geos.values()) {
                    if (g.getIntValue("wristbandId") == id) {
                        boolean was = Store.inFence(g, before.getDoubleValue("longitude"), before.getDoubleValue("latitude"));
                        boolean is = Store.inFence(g, lng, lat);
                        if (!was && is && g.getIntValue("inWarn") == 1) {
                            alarm(w, "in " + g.getString("name"));
                        } else if (was && !is && g.getIntValue("outWarn") == 1) {
                            alarm(w, "out " + g.getString("name"));
                        }
                    }
                }
            }
        }
    }

    public int watchVoice(String machineNo, byte[] amr, int type) {
        synchronized (st) {
            JSONObject w = watchOf(machineNo);
            int wid = w.getIntValue("wristbandId");
            int voiceId = st.id();
            int sender = type == 2 ? -100 : 0;
            String time = Store.now();
            int length = Store.amrSeconds(amr);
            st.voices.put(voiceId, Store.o("voiceId", voiceId, "type", type, "sendId", sender, "sendTime", time,
                    "voiceLength", length, "wristbandId", wid, "heard", true));
            st.voiceBytes.put(voiceId, amr);
            st.deliver(st.inboxVoices, wid, Integer.MIN_VALUE, Store.o("voiceId", voiceId, "guardId", sender,
                    "wristbandId", wid, "time", time, "length", length, "type", type));
            return voiceId;
        }
    }

    public void watchAlarm(String machineNo, String content) {
        synchronized (st) {
            alarm(watchOf(machineNo), content);
        }
    }

    private void alarm(JSONObject w, String content) {
        int wid = w.getIntValue("wristbandId");
        String time = Store.now();
        JSONObject last = st.lastPoint(wid);
        if (last != null) {
            JSONObject p = last.clone();
            p.put("pointTime", time);
            p.put("pointType", 0);
            p.put("alarm", content);
            st.points.get(wid).add(p);
        }
        st.deliver(st.inboxAlarms, wid, Integer.MIN_VALUE, Store.o("wristbandId", wid, "time", time, "content", content));
    }

    public void watchOnline(String machineNo, boolean online) {
        synchronized (st) {
            watchOf(machineNo).put("online", online);
        }
    }

    public void watchHeard(String machineNo) {
        synchronized (st) {
            int wid = watchOf(machineNo).getIntValue("wristbandId");
            for (JSONObject v : st.voices.values()) {
                if (v.getIntValue("wristbandId") == wid) {
                    v.put("heard", true);
                }
            }
        }
    }

    public void setFunction(String machineNo, int code, boolean supported) {
        synchronized (st) {
            watchOf(machineNo).put("function" + code, supported);
        }
    }

    public void watchSms(String machineNo, String phone, String text) {
        synchronized (st) {
            int wid = watchOf(machineNo).getIntValue("wristbandId");
            st.sms.add(Store.o("wristbandId", wid, "smsDt", Store.now(), "status", 1, "send", false, "msg", text,
                    "phone", phone, "imsi", "", "autoSend", false));
        }
    }

    public void setBalance(String machineNo, float charge) {
        synchronized (st) {
            watchOf(machineNo).put("balance", charge);
        }
    }

    public void replyFeedback(int id, String text) {
        synchronized (st) {
            JSONObject f = st.feedbacks.get(id);
            if (f == null) {
                throw new Fail("-23");
            }
            f.put("handleDescribe", text);
            f.put("handleTime", Store.now());
            f.put("isHandle", true);
        }
    }

    public void setVersion(int code) {
        synchronized (st) {
            st.version = code;
        }
    }

    public String lastSmsCode(String phone) {
        synchronized (st) {
            return st.smsCodes.get(phone);
        }
    }

    public String lastCaptcha() {
        synchronized (st) {
            return st.lastCaptcha;
        }
    }
}
