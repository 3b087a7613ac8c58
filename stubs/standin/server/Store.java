// Stand-in for the watch server (which can't be had: it commands the watches): its state in memory and shared helpers.
package standin.server;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/** Records are fastjson objects holding the keys the app reads; one id counter numbers them all. */
class Store {
    static final String[] PARAMS = {"TZ", "0", "THMODE", "0", "WMODE", "1", "CALLJT", "0", "AST", "", "QTTN", "",
            "QTTFCL", "0", "QTT", "", "DST", "", "BELLTYPE", "1", "RPTON", "1", "VOLUME", "5", "LANG", "255",
            "CALLDISP", "0", "VIBRATOR", "1", "VIBRATOR_TALK", "1", "VIBRATOR_CALL", "1", "CALLBELLTYPE", "1", "DPSKG", "0"};
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter LOOSE = DateTimeFormatter.ofPattern("y-M-d H:m:s");

    final Map<Integer, JSONObject> guardians = new LinkedHashMap<>();
    final Map<Integer, JSONObject> watches = new LinkedHashMap<>();
    final List<JSONObject> bounds = new ArrayList<>();
    final Map<Integer, List<JSONObject>> points = new HashMap<>();
    final Map<Integer, Map<String, String>> params = new HashMap<>();
    final Map<Integer, JSONObject> geos = new LinkedHashMap<>();
    final Map<Integer, JSONObject> voices = new LinkedHashMap<>();
    final Map<Integer, byte[]> voiceBytes = new HashMap<>();
    final Map<Integer, List<JSONObject>> inboxVoices = new HashMap<>();
    final Map<Integer, List<JSONObject>> inboxAlarms = new HashMap<>();
    final List<JSONObject> friends = new ArrayList<>();
    final Map<Integer, JSONObject> friendApplies = new LinkedHashMap<>();
    final Map<Integer, JSONObject> teams = new LinkedHashMap<>();
    final List<JSONObject> teamBounds = new ArrayList<>();
    final Map<Integer, JSONObject> teamApplies = new LinkedHashMap<>();
    final Map<Integer, JSONObject> feedbacks = new LinkedHashMap<>();
    final Map<Integer, JSONObject> activities = new LinkedHashMap<>();
    final List<JSONObject> activityReads = new ArrayList<>();
    final Map<Integer, JSONObject> contacts = new LinkedHashMap<>();
    final Map<Integer, JSONObject> orders = new LinkedHashMap<>();
    final List<JSONObject> sms = new ArrayList<>();
    final Map<String, byte[]> avatars = new HashMap<>();
    final Map<String, Long> avatarTicks = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<Integer, String> activeSession = new HashMap<>();
    final Random random = new Random();
    final String started = now();
    int lastId;
    long tick;
    int version = 1;
    String lastCaptcha;

    int id() {
        return ++lastId;
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    /** A time as the app sends it (padded or not) in the stored form, so stored times compare as strings. */
    static String time(String s) {
        return s == null || s.isEmpty() ? null : LocalDateTime.parse(s.trim(), LOOSE).format(TIME);
    }

    static JSONObject o(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static JSONObject pick(JSONObject from, String... keys) {
        JSONObject o = new JSONObject(true);
        for (String k : keys) {
            o.put(k, from.get(k));
        }
        return o;
    }

    String code() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    JSONObject guardianByPhone(String phone) {
        for (JSONObject g : guardians.values()) {
            if (g.getString("phone").equals(phone)) {
                return g;
            }
        }
        return null;
    }

    JSONObject watchByNo(String machineNo) {
        for (JSONObject w : watches.values()) {
            if (w.getString("machineNO").equals(machineNo)) {
                return w;
            }
        }
        return null;
    }

    JSONObject bound(int wristbandId, int guardianId) {
        for (JSONObject b : bounds) {
            if (b.getIntValue("wristbandId") == wristbandId && b.getIntValue("guardianId") == guardianId) {
                return b;
            }
        }
        return null;
    }

    List<JSONObject> boundsOf(String key, int id) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject b : bounds) {
            if (b.getIntValue(key) == id) {
                list.add(b);
            }
        }
        return list;
    }

    /** A bound as the app reads it: the watch's number and SIM come from the watch. */
    JSONObject boundOut(JSONObject b) {
        JSONObject w = watches.get(b.getInteger("wristbandId"));
        JSONObject o = b.clone();
        o.put("machineNO", w.get("machineNO"));
        o.put("simNO", w.get("simNO"));
        return o;
    }

    void stampAvatar(String key) {
        avatarTicks.put(key, ++tick);
    }

    /** The guardians of a watch get a message once, through message/getMessage.do. */
    void deliver(Map<Integer, List<JSONObject>> inbox, int wristbandId, int exceptGuardian, JSONObject message) {
        for (JSONObject b : boundsOf("wristbandId", wristbandId)) {
            int g = b.getIntValue("guardianId");
            if (g != exceptGuardian) {
                inbox.computeIfAbsent(g, k -> new ArrayList<>()).add(message);
            }
        }
    }

    JSONObject lastPoint(int wristbandId) {
        List<JSONObject> list = points.get(wristbandId);
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** A track point for the map in use: 0 Baidu (BD-09), otherwise Gaode/Google (GCJ-02). */
    static JSONObject pointOut(JSONObject p, int mapType) {
        JSONObject o = p.clone();
        double[] c = toMap(p.getDoubleValue("longitude"), p.getDoubleValue("latitude"), mapType);
        o.put("clongitude", c[0]);
        o.put("clatitude", c[1]);
        return o;
    }

    static boolean inFence(JSONObject geo, double lng, double lat) {
        String[] c = geo.getString("points").split(",");
        double la1 = Math.toRadians(Double.parseDouble(c[1])), la2 = Math.toRadians(lat);
        double dLng = Math.toRadians(lng - Double.parseDouble(c[0]));
        double cos = Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(dLng);
        return 6371000 * Math.acos(Math.min(1, cos)) <= geo.getDoubleValue("deviant");
    }

    // Coordinates: the watch reports WGS-84; Chinese maps show GCJ-02 (and Baidu BD-09 on top of it).
    static double[] toMap(double lng, double lat, int mapType) {
        double[] g = gcj(lng, lat);
        return mapType == 0 ? bd(g[0], g[1]) : g;
    }

    /** The inverse of toMap, by fixed-point iteration (the offsets change slowly). */
    static double[] fromMap(double lng, double lat, int mapType) {
        double[] o = {lng, lat};
        for (int i = 0; i < 5; i++) {
            double[] m = toMap(o[0], o[1], mapType);
            o = new double[] {o[0] - (m[0] - lng), o[1] - (m[1] - lat)};
        }
        return o;
    }

    private static double[] gcj(double lng, double lat) {
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[] {lng, lat};
        }
        double x = lng - 105, y = lat - 35, pi = Math.PI, a = 6378245.0, ee = 0.00669342162296594323;
        double waves = (20 * Math.sin(6 * x * pi) + 20 * Math.sin(2 * x * pi)) * 2 / 3;
        double dLat = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + waves
                + (20 * Math.sin(y * pi) + 40 * Math.sin(y / 3 * pi)) * 2 / 3
                + (160 * Math.sin(y / 12 * pi) + 320 * Math.sin(y * pi / 30)) * 2 / 3;
        double dLng = 300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + waves
                + (20 * Math.sin(x * pi) + 40 * Math.sin(x / 3 * pi)) * 2 / 3
                + (150 * Math.sin(x / 12 * pi) + 300 * Math.sin(x / 30 * pi)) * 2 / 3;
        double rad = lat / 180 * pi, magic = 1 - ee * Math.sin(rad) * Math.sin(rad), sq = Math.sqrt(magic);
        dLat = dLat * 180 / (a * (1 - ee) / (magic * sq) * pi);
        dLng = dLng * 180 / (a / sq * Math.cos(rad) * pi);
        return new double[] {lng + dLng, lat + dLat};
    }

    private static double[] bd(double lng, double lat) {
        double xPi = Math.PI * 3000 / 180;
        double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * xPi);
        double t = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * xPi);
        return new double[] {z * Math.cos(t) + 0.0065, z * Math.sin(t) + 0.006};
    }

    /** A plain placeholder picture: one solid colour. */
    static byte[] png(int rgb) {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        return write(img);
    }

    /** The captcha picture: its digits drawn as seven-segment figures, dark on light. */
    static byte[] captcha(String digits) {
        int[] segs = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int[][] rects = {{2, 0, 12, 3}, {13, 2, 3, 12}, {13, 15, 3, 12}, {2, 26, 12, 3}, {0, 15, 3, 12}, {0, 2, 3, 12},
                {2, 13, 12, 3}};
        BufferedImage img = new BufferedImage(24 * digits.length() + 8, 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, 0xF0F0F0);
            }
        }
        for (int d = 0; d < digits.length(); d++) {
            int bits = segs[digits.charAt(d) - '0'];
            for (int s = 0; s < 7; s++) {
                if ((bits >> s & 1) == 1) {
                    int[] r = rects[s];
                    for (int y = r[1]; y < r[1] + r[3]; y++) {
                        for (int x = r[0]; x < r[0] + r[2]; x++) {
                            img.setRGB(6 + 24 * d + x, 5 + y, 0x202020);
                        }
                    }
                }
            }
        }
        return write(img);
    }

    private static byte[] write(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Seconds of an AMR-NB recording: one 20 ms frame per table size (plus its header byte). */
    static int amrSeconds(byte[] amr) {
        int[] sizes = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
        int frames = 0;
        for (int i = 6; i < amr.length; i += 1 + sizes[(amr[i] >> 3) & 0x0F]) {
            frames++;
        }
        return Math.max(1, (frames * 20 + 999) / 1000);
    }
}
