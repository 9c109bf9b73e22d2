package stubs.server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** In-memory state of the stand-in dispatch server and the answers to every one-shot command (see DispatchServer). */
final class State {
    final Map<String, Object> db;
    private long nextId = 10000;
    private final Map<String, Integer> lastLogin = new HashMap<>();
    private final Map<Integer, Map<Long, String>> pending = new HashMap<>();
    private final Map<Integer, Long> orderNotice = new HashMap<>();

    State(Map<String, Object> db) {
        this.db = db;
        when(db);
        if (!list("freeOrders").isEmpty()) db.put("lastOrder", list("freeOrders").get(0));
        if (db.get("currentOrder") != null) m(list("drivers").get(0)).put("order", db.get("currentOrder"));
    }

    private static final Pattern WHEN = Pattern.compile("([+-]\\d+)([dm])(\\d*) (\\d\\d:\\d\\d)");

    /** Seed dates relative to today: "+1d 06:30" is tomorrow; "-1m12 09:05" the 12th of last month (or its last day), never later than now. */
    private static Object when(Object o) {
        if (o instanceof Map) m(o).replaceAll((k, v) -> when(v));
        if (o instanceof List) l(o).replaceAll(State::when);
        Matcher w = WHEN.matcher(o instanceof String ? (String) o : "");
        if (!w.matches()) return o;
        LocalDateTime now = LocalDateTime.now(), t = now.toLocalDate().atTime(LocalTime.parse(w.group(4)));
        if (w.group(2).equals("d")) t = t.plusDays(Integer.parseInt(w.group(1)));
        else {
            t = t.plusMonths(Integer.parseInt(w.group(1)));
            t = t.withDayOfMonth(Math.min(Integer.parseInt(w.group(3)), t.toLocalDate().lengthOfMonth()));
            if (t.isAfter(now)) t = now;
        }
        return t.format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm"));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> m(Object o) { return (Map<String, Object>) o; }

    @SuppressWarnings("unchecked")
    static List<Object> l(Object o) { return (List<Object>) o; }

    static int i(Object o) { return (int) d(o); }

    static double d(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof Boolean) return (Boolean) o ? 1 : 0;
        if ("true".equals(o)) return 1;
        try { return o == null ? 0 : Double.parseDouble(o.toString().trim()); } catch (NumberFormatException e) { return 0; }
    }

    static String s(Object o) { return o == null ? "" : o instanceof Number ? Json.write(o) : o.toString(); }

    List<Object> list(String k) { return l(db.get(k)); }

    private Map<String, Object> settings() { return m(db.get("settings")); }

    private boolean allowed(String k) { return i(settings().get(k)) == 1; }

    String soundPath() { return s(settings().get("sound_path")); }

    Map<String, Object> driver(int id) {
        for (Object o : list("drivers")) if (i(m(o).get("id")) == id) return m(o);
        return null;
    }

    private static String now(String pattern) { return new SimpleDateFormat(pattern, Locale.US).format(new Date()); }

    private static Date date(Object s) {
        try { return new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).parse(s(s)); } catch (ParseException e) { return new Date(0); }
    }

    private static String arr(Object... rows) { return Json.write(Arrays.asList(rows)); }

    /** Answers one command; the result is the text of the reply's "packet". */
    synchronized String handle(Map<String, Object> r, DispatchServer.Session via) {
        int cmd = i(r.get("cmd"));
        Map<String, Object> me = driver(i(r.get("driverId")));
        if (me == null && lastLogin.containsKey(s(r.get("token")))) me = driver(lastLogin.get(s(r.get("token"))));
        if (me == null && via != null) me = driver(via.driverId);
        List<Object> out = new ArrayList<>();
        switch (cmd) {
            case 1:
                for (Object o : list("drivers")) {
                    Map<String, Object> d = m(o);
                    if (s(d.get("service")).equals(s(r.get("token"))) && s(d.get("callSign")).equals(s(r.get("driverCall")))
                            && s(d.get("password")).equals(s(r.get("password")))) {
                        lastLogin.put(s(r.get("token")), i(d.get("id")));
                        if (via != null) via.driverId = i(d.get("id"));
                        return s(d.get("id"));
                    }
                }
                return "-1";
            case 56:
                for (Object o : list("services")) out.add(Json.fields(m(o).get("name"), m(o).get("code")));
                return Json.write(out);
            case 150: return arr(Json.fields(settings().values().toArray()));
            case 8:
                for (Object o : list("prices")) out.add(Json.fields(l(o).toArray()));
                return Json.write(out);
            case 64:
                for (Object o : list("sectors")) {
                    Map<String, Object> z = m(o), g = new LinkedHashMap<>();
                    g.put("type", "Polygon");
                    g.put("coordinates", Arrays.asList(z.get("polygon")));
                    out.add(Json.fields(z.get("id"), z.get("name"), z.get("color"), z.get("priceAdd"), z.get("type"), z.get("priority"), Json.write(g)));
                }
                return Json.write(out);
            case 65: case 66:
                for (Object o : list(cmd == 65 ? "mandatoryIntervals" : "freeIntervals")) out.add(Json.fields(o));
                return Json.write(out);
            case 67:
                for (Object o : list("priceSteps")) out.add(Json.fields(l(o).toArray()));
                return Json.write(out);
            case 68: return arr(Json.fields(list("additionalPrices").toArray()));
            case 69:
                for (Object o : list("holidays")) out.add(Json.fields(l(o).toArray()));
                return Json.write(out);
            case 78:
                for (Object o : list("cars")) out.add(Json.fields(m(o).get("id"), m(o).get("name")));
                return Json.write(out);
            case 155:
                for (Object o : list("addresses")) {
                    Map<String, Object> a = m(o);
                    if ((s(a.get("street")) + " " + s(a.get("number"))).toLowerCase(Locale.ROOT).contains(s(r.get("pattern")).toLowerCase(Locale.ROOT)))
                        out.add(Json.fields(a.get("street"), a.get("number"), a.get("city"), a.get("area"), a.get("lat"), a.get("lon"), a.get("level")));
                }
                return Json.write(out);
            case 61: case 81: case 24: case 70: case 77: case 63: case 10:
                if (cmd == 10 && me != null) pending(me).remove((long) d(r.get("messageId")));
                if (cmd == 81 && me != null && me.get("order") != null) { me.put("status", 6); statusNotice(me); }
                return "0";
        }
        if (me == null) return "-1";
        Map<String, Object> p = m(me.get("profile")), order = m(me.get("order"));
        String call = s(me.get("callSign"));
        switch (cmd) {
            case 2: {
                List<Object> v = new ArrayList<>(Arrays.asList(p.get("name"), p.get("workPhone"), p.get("mobilePhone"), p.get("carId"),
                        p.get("carModel"), p.get("colorId"), p.get("carNumber"), p.get("checker"), p.get("driverPhoto"), p.get("carPhoto"),
                        me.get("rating"), me.get("ratingCount"), Math.min(-1, i(p.get("licence")))));
                v.addAll(l(p.get("extras")));
                v.add(p.get("autoSector"));
                return arr(Json.fields(v.toArray()));
            }
            case 3: return arr(me.get("balance"));
            case 4: return order == null ? "null" : arr(Json.fields(order.get("client"), order.get("clientPhone")));
            case 5: case 7: return order == null ? "null" : trip(order);
            case 6: case 16:
                for (Object o : list("messages")) {
                    Map<String, Object> g = m(o);
                    String to = s(g.get("to")), from = s(g.get("from"));
                    if (i(g.get("orderId")) == 0 && (to.equals("0") || to.equals(call) || from.equals(call)))
                        out.add(Json.fields(g.get("id"), g.get("time"), from, from.equals(call) ? to : "", g.get("text")));
                }
                return Json.write(out);
            case 11: case 31:
                for (Object o : list("messages"))
                    if (i(m(o).get("id")) == i(r.get("messageId"))) {
                        if (cmd == 31) return arr(Json.fields(m(o).get("id"), m(o).get("time"), m(o).get("from"), m(o).get("to"), m(o).get("text")));
                        list("messages").remove(o);
                        return "0";
                    }
                return "-1";
            case 9: case 18: case 26:
                for (Object o : list("freeOrders")) out.add(change(m(o)));
                return Json.write(out);
            case 12: case 13: {
                Map<String, Object> sec = sector(i(r.get("sectorId")));
                if (sec == null) return "-1";
                leaveQueues(me);
                if (cmd == 12) l(sec.get("queue")).add(me.get("id"));
                queuesChanged();
                statusNotice(me);
                return "0";
            }
            case 14: {
                Map<String, Object> sec = sector(i(r.get("sectorId")));
                if (sec == null) return "null";
                for (Object o : l(sec.get("queue"))) {
                    Map<String, Object> d = anyDriver(i(o));
                    out.add(Json.fields(i(d.get("callSign")), d.get("status"), d == me ? "you" : "#" + s(d.get("callSign")), d == me ? 3 : 0));
                }
                return Json.write(out);
            }
            case 15:
                for (Object o : list("sectors")) {
                    List<Object> q = l(m(o).get("queue"));
                    out.add(Json.fields(m(o).get("id"), q.size(), q.indexOf(me.get("id")) + 1));
                }
                return Json.write(out);
            case 17: case 82:
                leaveQueues(me);
                queuesChanged();
                return "0";
            case 19: return order == null ? "null" : arr(Json.fields(order.get("lat"), order.get("lon"), order.get("toLat"), order.get("toLon")));
            case 20: return arr(Json.fields(l(me.get("history")).size()));
            case 25: {
                Map<String, Object> o = freeOrder(i(r.get("orderId")));
                if (o == null || order != null) return "-1";
                assign(me, o, i(r.get("time")));
                return "0";
            }
            case 83:
                if (me.get("offer") == null) return "-1";
                if (i(r.get("time")) > 0) assign(me, m(me.get("offer")), i(r.get("time")));
                me.remove("offer");
                return "0";
            case 27: case 28: case 29: case 58: {
                String to = cmd == 27 ? s(r.get("driverTo")) : cmd == 28 ? "-1" : cmd == 29 ? "0" : "-3";
                if (!allowed(cmd == 27 ? "can_msg_drivers" : cmd == 29 ? "can_msg_all" : "can_msg_operator") && cmd != 58) return "-2";
                if (cmd == 27 && byCall(to) == null && !to.equals("-1")) return "-1";
                Map<String, Object> g = message(call, to, s(r.get("msg")), cmd == 58 ? i(r.get("orderId")) : 0);
                Map<String, Object> d = cmd == 27 ? byCall(to) : null;
                if (d != null && driver(i(d.get("id"))) != null) chat(i(d.get("id")), g);
                return "0";
            }
            case 43:
                for (Object o : list("messages")) {
                    Map<String, Object> g = m(o);
                    if (i(g.get("orderId")) == i(r.get("orderId")) && i(g.get("orderId")) != 0)
                        out.add(Json.fields(g.get("id"), g.get("time"), g.get("from"), g.get("to"), g.get("text")));
                }
                return Json.write(out);
            case 30: return arr(Json.fields(settings().get("taxi_name"), settings().get("phone_pattern")));
            case 32: return balanceChange(me, r);
            case 33: return arr(Json.fields(me.get("rating"), me.get("ratingCount")));
            case 35: {
                double sum = 0;
                for (Object o : l(me.get("history"))) sum += d(m(o).get("price"));
                return arr(Json.fields(l(me.get("history")).size(), sum));
            }
            case 36: case 73: case 74: return order == null ? "-1" : "0";
            case 72: return order == null ? "-1" : order.get("atAddress") == null ? "-2" : "0";
            case 75:
                if (order == null) return "-1";
                order.put("atAddress", 1);
                me.put("status", 5);
                statusNotice(me);
                return "0";
            case 37: case 38: case 41:
                if (order == null && cmd == 41) order = new LinkedHashMap<>();
                if (order == null) return "-1";
                if (cmd == 41) {
                    double price = d(r.get("price"));
                    Map<String, Object> h = new LinkedHashMap<>(order);
                    h.put("time", now("dd-MM-yyyy HH:mm"));
                    h.put("price", price);
                    h.put("state", 6);
                    h.put("distance", d(r.get("totalKmIn")) + d(r.get("totalKmOut")));
                    l(me.get("history")).add(h);
                    transaction(me, 1, i(order.get("id")), -Math.round(price) / 10.0);
                }
                me.remove("order");
                me.put("status", 1);
                statusNotice(me);
                return "0";
            case 42:
                me.put("lat", r.get("lat"));
                me.put("lon", r.get("lon"));
                return "0";
            case 44: case 52: {
                Date from = date(r.get("dateFrom")), to = date(r.get("dateTo"));
                Map<Integer, double[]> days = new TreeMap<>();
                for (Object o : l(me.get("history"))) {
                    Map<String, Object> h = m(o);
                    Date t = date(h.get("time"));
                    if (t.before(from) || t.after(to)) continue;
                    if (cmd == 44) out.add(Json.fields(h.get("id"), h.get("time"), h.get("price"), h.get("state")));
                    Calendar c = Calendar.getInstance();
                    c.setTime(t);
                    double[] v = days.computeIfAbsent(c.get(Calendar.DAY_OF_MONTH), k -> new double[2]);
                    if (i(h.get("state")) == 6) { v[0]++; v[1] += d(h.get("price")); }
                }
                if (cmd == 52) for (Map.Entry<Integer, double[]> e : days.entrySet())
                    out.add(Json.fields(String.valueOf(e.getKey()), (int) e.getValue()[0], e.getValue()[1]));
                return Json.write(out);
            }
            case 45: case 48: case 49: {
                if (!allowed(cmd == 45 ? "can_change_profile" : cmd == 48 ? "can_change_profile_car" : "can_change_profile_additional")) return "-1";
                String[] keys = cmd == 45 ? new String[]{"workPhone", "mobilePhone", "driverPhoto"}
                        : new String[]{"carId", "colorId", "carModel", "carNum", "checker", "carPhoto"};
                if (cmd == 49) {
                    List<Object> ex = new ArrayList<>();
                    for (String k : new String[]{"isEmptyTrunk", "isLowLanding", "isTinted", "isReceipt", "isConditioner", "isTerminal", "isAnimals", "isChildSeat"})
                        ex.add(i(r.get(k)));
                    p.put("extras", ex);
                } else for (String k : keys) if (r.containsKey(k)) p.put(k.equals("carNum") ? "carNumber" : k, r.get(k));
                return "0";
            }
            case 53: {
                String sec = "", pos = "";
                for (Object o : list("sectors")) {
                    int n = l(m(o).get("queue")).indexOf(me.get("id"));
                    if (n >= 0) { sec = s(m(o).get("name")); pos = String.valueOf(n + 1); }
                }
                return arr(Json.fields(me.get("status"), "#" + call, sec, pos));
            }
            case 55: {
                List<Object> t = l(me.get("transactions"));
                int from = Math.max(0, i(r.get("offset"))), to = Math.min(t.size(), from + Math.max(1, i(r.get("limit"))));
                for (int k = t.size() - 1 - from; k >= t.size() - to; k--) {
                    Map<String, Object> x = m(t.get(k));
                    out.add(Json.fields(x.get("date"), x.get("type"), x.get("orderId"), x.get("amount")));
                }
                return Json.write(out);
            }
            case 57:
                for (Object o : l(me.get("history"))) {
                    Map<String, Object> h = m(o);
                    if (i(h.get("id")) == i(r.get("orderId")))
                        return arr(Json.fields(h.get("id"), carType(h), 0, 0, i(h.get("payType")), settings().get("taxi_name"), h.get("time"),
                                0, 0, 0, 0, 0, 0, 0, 0, "", h.get("distance"), "", h.get("from"), h.get("to"), "", "", "", "", "",
                                h.get("price"), 0, 0, 0, Math.round(d(h.get("price"))) / 10.0, 0, 5.0, 0, 0, 0));
                }
                return "null";
            case 59: {
                Map<String, Object> sec = sector(i(r.get("sectorId")));
                List<Object> q = sec == null ? new ArrayList<>() : l(sec.get("queue"));
                int n = q.indexOf(me.get("id"));
                for (int k = n + 1; n >= 0 && k < q.size(); k++) out.add(Json.fields(i(anyDriver(i(q.get(k))).get("callSign"))));
                return out.isEmpty() ? "null" : Json.write(out);
            }
            case 60: {
                Map<String, Object> sec = sector(i(r.get("sectorId"))), d = byCall(s(r.get("driverTo")));
                if (!allowed("can_give_place")) return "-2";
                if (sec == null || d == null) return "-1";
                List<Object> q = l(sec.get("queue"));
                int a = q.indexOf(me.get("id")), b = q.indexOf(d.get("id"));
                if (a < 0 || b < 0) return "-1";
                q.set(a, d.get("id"));
                q.set(b, me.get("id"));
                queuesChanged();
                return "0";
            }
            case 71:
                for (Object o : all())
                    if (o != me && m(o).get("lat") != null)
                        out.add(Json.fields(i(m(o).get("callSign")), m(o).get("status"), m(o).get("lat"), m(o).get("lon")));
                return Json.write(out);
            case 76:
                if (!allowed("can_pause")) return arr(Json.fields(-1, "0"));
                boolean paused = i(me.get("paused")) == 0;
                me.put("paused", paused ? 1 : 0);
                me.put("status", paused ? 2 : 1);
                statusNotice(me);
                return arr(Json.fields(paused ? 0 : 1, paused ? "30" : "0"));
            case 79: {
                Map<String, int[]> months = new TreeMap<>();
                for (Object o : l(me.get("history"))) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(date(m(o).get("time")));
                    months.put(String.format("%04d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1), new int[]{c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR)});
                }
                for (int[] v : months.values()) out.add(Json.fields(v[0], v[1]));
                return Json.write(out);
            }
            case 80:
                for (Object o : l(me.get("transactions"))) {
                    Map<String, Object> x = m(o);
                    double a = d(x.get("amount"));
                    out.add(0, Json.fields(x.get("date"), i(x.get("orderId")) > 0 ? "Order #" + s(x.get("orderId")) : "Balance change",
                            a >= 0 ? "+" : "-", x.get("type"), "", String.format(Locale.US, "%.2f", a), a >= 0 ? 1 : 0,
                            (int) (date(x.get("date")).getTime() / 1000), 0.0, x.get("orderId"), 6, 1));
                }
                return Json.write(out);
        }
        return "null";
    }

    private String balanceChange(Map<String, Object> me, Map<String, Object> r) {
        Map<String, Object> clients = m(db.get("clients"));
        int sum = i(r.get("balance"));
        boolean plus = i(r.get("isPositive")) == 1;
        String key = s(r.get("clientNum"));
        if (!allowed("can_change_balance")) return arr(Json.fields("not_permitted", "0", String.valueOf(sum), "0"));
        if (!clients.containsKey(key)) return arr(Json.fields("not_allowed", "0", String.valueOf(sum), "0"));
        double old = d(clients.get(key)), now = plus ? old + sum : old - sum;
        String status = plus ? "success_replenishment" : "success_withdrawal";
        if (!plus && sum > i(settings().get("min_balance_value"))) status = "withdrawal_limit";
        else if (plus && sum > i(settings().get("max_balance_value"))) status = "replenishment_limit";
        else if (!plus && sum > old) status = "not_enough";
        if (!status.startsWith("success")) now = old;
        else {
            clients.put(key, now);
            transaction(me, plus ? 0 : 1, i(r.get("orderId")), plus ? -sum : sum);
        }
        return arr(Json.fields(status, Json.write(now), String.valueOf(sum), Json.write(old)));
    }

    private void transaction(Map<String, Object> me, int type, int orderId, double amount) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("date", now("dd-MM-yyyy HH:mm"));
        t.put("type", type);
        t.put("orderId", orderId);
        t.put("amount", amount);
        l(me.get("transactions")).add(t);
        me.put("balance", d(me.get("balance")) + amount);
    }

    private Map<String, Object> message(String from, String to, String text, int orderId) {
        Map<String, Object> g = new LinkedHashMap<>();
        g.put("id", nextId++);
        g.put("time", now("dd-MM-yyyy HH:mm"));
        g.put("from", from);
        g.put("to", to);
        g.put("text", text);
        g.put("orderId", orderId);
        list("messages").add(g);
        return g;
    }

    private List<Object> all() {
        List<Object> a = new ArrayList<>(list("drivers"));
        a.addAll(list("others"));
        return a;
    }

    private Map<String, Object> anyDriver(int id) {
        for (Object o : all()) if (i(m(o).get("id")) == id) return m(o);
        Map<String, Object> d = new HashMap<>();
        d.put("id", id);
        d.put("callSign", id);
        d.put("status", 1);
        return d;
    }

    private Map<String, Object> byCall(String call) {
        for (Object o : all()) if (s(m(o).get("callSign")).equals(call)) return m(o);
        return null;
    }

    private Map<String, Object> sector(int id) {
        for (Object o : list("sectors")) if (i(m(o).get("id")) == id) return m(o);
        return null;
    }

    private String sectorName(Object id) {
        Map<String, Object> s = sector(i(id));
        return s == null ? "" : s(s.get("name"));
    }

    private double sectorAdd(Object id) {
        Map<String, Object> s = sector(i(id));
        return s == null ? 0 : d(s.get("priceAdd"));
    }

    private void leaveQueues(Map<String, Object> me) {
        leaveQueuesOf(me.get("id"));
    }

    private Map<String, Object> freeOrder(int id) {
        for (Object o : list("freeOrders")) if (id == 0 || i(m(o).get("id")) == id) return m(o);
        return null;
    }

    private String carType(Map<String, Object> o) {
        List<Object> t = list("carTypes");
        return s(t.get(Math.max(0, Math.min(t.size() - 1, i(o.get("carType"))))));
    }

    private Map<Long, String> pending(Map<String, Object> d) {
        return pending(i(d.get("id")));
    }

    private Map<Long, String> pending(int driverId) {
        return pending.computeIfAbsent(driverId, k -> new LinkedHashMap<>());
    }

    /** Unacknowledged notices and chat lines of a driver, sent again when the driver's persistent connection logs in. */
    synchronized List<String> pendingLines(int driverId) {
        return new ArrayList<>(pending(driverId).values());
    }

    private void notice(Map<String, Object> d, int type, String params) {
        long id = nextId++;
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("cmd", 1001);
        line.put("packet", arr(Json.fields(id, type, params)));
        if (type >= 1 && type <= 3) pending(d).remove(orderNotice.put(i(d.get("id")), id));
        if (type != 0) pending(d).put(id, Json.write(line));
        DispatchServer.push(i(d.get("id")), Json.write(line));
    }

    private void chat(int driverId, Map<String, Object> g) {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("cmd", 1002);
        line.put("packet", arr(Json.fields(g.get("id"), i(g.get("from")), g.get("text"), g.get("orderId"))));
        pending(driver(driverId)).put((Long) g.get("id"), Json.write(line));
        DispatchServer.push(driverId, Json.write(line));
    }

    private void statusNotice(Map<String, Object> me) {
        String queue = "";
        for (Object o : list("sectors")) {
            int n = l(m(o).get("queue")).indexOf(me.get("id"));
            if (n >= 0) queue = m(o).get("name") + ": " + (n + 1);
        }
        notice(me, 0, arr(Json.fields(i(me.get("status")), now("HH:mm"), "0", queue)));
    }

    private void queuesChanged() { DispatchServer.pushAll("{\"cmd\":1010}"); }

    private void freeOrdersChanged(Map<String, Object> change) { DispatchServer.pushAll(changeLine(change)); }

    private String changeLine(Map<String, Object> change) {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("cmd", 1003);
        line.put("packet", arr(change));
        return Json.write(line);
    }

    /** Each free order as the change line that adds it, sent when a driver's persistent connection logs in. */
    synchronized List<String> freeOrderLines() {
        List<String> out = new ArrayList<>();
        for (Object o : list("freeOrders")) out.add(changeLine(change(m(o))));
        return out;
    }

    private void assign(Map<String, Object> me, Map<String, Object> o, int minutes) {
        if (list("freeOrders").remove(o)) freeOrdersChanged(removal(o));
        db.put("lastOrder", o);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes > 0 ? minutes : i(settings().get("default_interval")));
        o.put("acceptTime", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(c.getTime()));
        o.remove("atAddress");
        me.put("order", o);
        me.put("status", 4);
        leaveQueues(me);
        notice(me, 2, trip(o));
        statusNotice(me);
        queuesChanged();
    }

    private static Map<String, Object> removal(Map<String, Object> o) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("cmd", "-");
        e.put("f1", o.get("id"));
        return e;
    }

    /** ChangesParser "+" entry of a free order. */
    private Map<String, Object> change(Map<String, Object> o) {
        List<Object> v = new ArrayList<>(Arrays.asList(o.get("id"), 0, 0, carType(o), o.get("advance"), 0, o.get("time"), o.get("carType"), o.get("payType"),
                settings().get("taxi_name")));
        v.addAll(l(o.get("extras")));
        v.addAll(Arrays.asList(o.get("from"), o.get("to"), "", "", "", "", o.get("entrance"), o.get("comment"),
                o.get("startSector"), "", o.get("distance"), o.get("client"), o.get("clientRating"), o.get("price"),
                sectorAdd(o.get("startSector")), o.get("endSector"), 0, 0, o.get("price"), o.get("distance"), 0, o.get("lat"), o.get("lon"), 0, 12, 8, "#f1c40f"));
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("cmd", "+");
        e.putAll(Json.fields(v.toArray()));
        return e;
    }

    /** Bare 31-field OrderOfferParser array of an order offer. */
    private String offerText(Map<String, Object> o) {
        List<Object> x = l(o.get("extras"));
        int pay = i(o.get("payType"));
        List<Object> v = new ArrayList<>(Arrays.asList(carType(o), o.get("advance"), 0, o.get("time"), ""));
        v.addAll(x);
        v.addAll(Arrays.asList("", o.get("entrance"), o.get("comment"), "", o.get("from"), o.get("to"), "", "", "", sectorAdd(o.get("startSector")),
                o.get("client"), o.get("clientRating"), o.get("distance"), o.get("price"), settings().get("taxi_name"), o.get("carType"), pay, 30));
        return arr(Json.fields(v.toArray()));
    }

    /** Bare 93-field TripParser array of the current order. */
    private String trip(Map<String, Object> o) {
        List<Object> v = new ArrayList<>(Arrays.asList(carType(o), o.get("advance"), 0, o.get("carType"), o.get("time"), o.get("payType"), settings().get("taxi_name")));
        v.addAll(l(o.get("extras")));
        v.addAll(Arrays.asList(o.get("acceptTime"), o.get("client"), o.get("clientRating"), o.get("price"), sectorAdd(o.get("startSector")),
                o.get("from"), o.get("to"), "", "", "", o.get("entrance"), o.get("comment"),
                o.get("lat"), o.get("lon"), o.get("toLat"), o.get("toLon"), 0, 0, 0, 0, 0, 0,
                sectorName(o.get("startSector")), ""));
        // f40-f59 carry the first price row's values (index k) in the order the app hands them on to its tariff;
        // the weather (f63), extra (f72-f79), holiday (f81), coefficient (f82) and non-cash (f86) multipliers are 1.
        List<Object> tariff = l(list("prices").get(0));
        for (int k : new int[] {2, 3, 4, 6, 7, 8, 9, 10, 11, 13, 14, 16, 12, 25, 17, 21, 26}) v.add(d(tariff.get(k)));
        v.addAll(Arrays.asList(0, 0, d(tariff.get(22)), 0, 0, "", 1));
        for (int k = 0; k < 16; k++) v.add(k < 8 ? 0 : 1);
        v.addAll(Arrays.asList(0, 1, 1, 0, 0, 0, 1, 0));
        v.addAll(Arrays.asList(settings().get("currency"), 0, o.get("clientPhone"), o.get("id"), 0, tariff.get(0)));
        return arr(Json.fields(v.toArray()));
    }

    /** The driver dispatcher events go to: the last one logged in on port 2, else on port 1, else the first of the seed. */
    private Map<String, Object> target() {
        Map<String, Object> d = driver(DispatchServer.lastSessionDriver());
        if (d == null && !lastLogin.isEmpty()) d = driver(lastLogin.values().iterator().next());
        return d != null ? d : m(list("drivers").get(0));
    }

    synchronized String orderAdd() {
        Map<String, Object> base = m(list("freeOrders").isEmpty() ? db.get("lastOrder") : list("freeOrders").get(0));
        if (base == null) return "no order to copy";
        Map<String, Object> o = new LinkedHashMap<>(base);
        int id = (int) nextId++;
        o.put("id", id);
        o.put("lat", d(base.get("lat")) + (id % 7) * 0.002);
        o.put("lon", d(base.get("lon")) - (id % 5) * 0.002);
        o.put("price", d(base.get("price")) + id % 50);
        list("freeOrders").add(o);
        db.put("lastOrder", o);
        freeOrdersChanged(change(o));
        return "free order " + id + " added";
    }

    synchronized String orderRemove(int id) {
        Map<String, Object> o = freeOrder(id);
        if (o == null) return "no free order " + id;
        db.put("lastOrder", o);
        list("freeOrders").remove(o);
        freeOrdersChanged(removal(o));
        return "free order " + id + " removed";
    }

    synchronized String offer(int id) {
        if (freeOrder(id) == null) orderAdd();
        Map<String, Object> o = freeOrder(id), d = target();
        if (o == null) return "no free order " + id;
        d.put("offer", o);
        notice(d, 1, offerText(o));
        return "order " + o.get("id") + " offered to driver " + d.get("id");
    }

    synchronized String assign(int id) {
        Map<String, Object> d = target(), o = id == 0 && d.get("offer") != null ? m(d.get("offer")) : freeOrder(id);
        if (o == null) { orderAdd(); o = freeOrder(id); }
        if (o == null) return "no free order " + id;
        d.remove("offer");
        assign(d, o, 0);
        return "order " + o.get("id") + " assigned to driver " + d.get("id");
    }

    synchronized String cancel() {
        Map<String, Object> d = target();
        if (d.get("order") == null) return "driver " + d.get("id") + " has no order";
        d.remove("order");
        d.put("status", 1);
        notice(d, 3, arr(Json.fields(0, 1)));
        statusNotice(d);
        return "order of driver " + d.get("id") + " cancelled";
    }

    synchronized String message(String text) {
        Map<String, Object> g = message("-1", "0", text, 0);
        for (Object o : list("drivers")) chat(i(m(o).get("id")), g);
        return "message " + g.get("id") + " sent";
    }

    synchronized String notice(String text) {
        Map<String, Object> d = target();
        notice(d, 5, arr(Json.fields(text)));
        return "notice sent to driver " + d.get("id");
    }

    synchronized String queue(int sectorId) {
        Map<String, Object> s = sector(sectorId == 0 ? 1 : sectorId);
        if (s == null) return "no sector " + sectorId;
        List<Object> q = l(s.get("queue"));
        for (Object o : list("others")) {
            Object id = m(o).get("id");
            if (!q.contains(id)) { leaveQueuesOf(id); q.add(id); queuesChanged(); return "driver " + m(o).get("callSign") + " joined " + s.get("name"); }
        }
        if (q.isEmpty()) return "no driver to move";
        Object first = q.get(0);
        q.remove(0);
        queuesChanged();
        return "driver " + anyDriver(i(first)).get("callSign") + " left " + s.get("name");
    }

    private void leaveQueuesOf(Object id) {
        for (Object o : list("sectors")) l(m(o).get("queue")).remove(id);
    }
}
