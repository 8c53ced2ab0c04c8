// Backend stand-in: a small working replacement of the app's backend API (the real one cannot be had),
// serving stubs/data.json on loopback for the tests and the README's start. Not the product's server.
package com.solravex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

public class Backend {
    private static final int PAGE_SIZE = 8;
    private static final String APP_ID = "wx0stub0app0id";
    private static final String MCH_ID = "1900000001";

    private final HttpServer server;
    private final JSONArray types, docs;
    private final Map<Integer, JSONObject> typeById = new HashMap<>();
    private final Map<Integer, Integer> rootOf = new HashMap<>();   // category id -> its root category id
    private final byte[] image;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> users = new HashMap<>();   // by user name
    private final Map<String, String> tokens = new HashMap<>();      // token -> user name
    private final Map<String, String> codes = new HashMap<>();       // "type:email" -> code
    private final Map<String, JSONObject> orders = new HashMap<>();  // out_trade_no -> order
    private String lastOrder;
    /** Set by a test: pay_order then answers with no wechat block, as a faulty server might. */
    public volatile boolean bareOrders;
    /** Every stored feedback, as its form fields. */
    public final List<Map<String, String>> feedback = new ArrayList<>();

    private Backend() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8));
        types = data.getJSONArray("types");
        docs = data.getJSONArray("docs");
        for (int i = 0; i < types.length(); i++) {
            JSONObject root = types.getJSONObject(i);
            JSONArray ch = root.getJSONArray("children");
            for (int j = -1; j < ch.length(); j++) {
                JSONObject t = j < 0 ? root : ch.getJSONObject(j);
                typeById.put(t.getInt("id"), t);
                rootOf.put(t.getInt("id"), root.getInt("id"));
            }
        }
        JSONArray u = data.getJSONArray("users");
        for (int i = 0; i < u.length(); i++) users.put(u.getJSONObject(i).getString("user_name"), u.getJSONObject(i));
        image = Files.readAllBytes(Paths.get("stubs/placeholder.png"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a stand-in on a free loopback port. */
    public static Backend start() throws Exception {
        return new Backend();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The last code sent to that e-mail for that purpose ("reg" or "reset"), as printed to the log. */
    public synchronized String code(String type, String email) {
        return codes.get(type + ":" + email);
    }

    /** The newest order: out_trade_no, user_name, wen_id, prepayid, status. */
    public synchronized JSONObject lastOrder() {
        return orders.get(lastOrder);
    }

    /** Plays the pay service's notice: the order is paid from now on. */
    public synchronized void markPaid(String outTradeNo) throws Exception {
        orders.get(outTradeNo).put("status", 1);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            serve(ex);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serve(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/img/")) {
            send(ex, 200, "image/png", image);
            return;
        }
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        Object data;
        try {
            data = route(path, p);
        } catch (Refusal r) {
            json(ex, r.status, new JSONObject().put("code", r.status == 200 ? 1 : r.status).put("msg", r.getMessage()));
            return;
        }
        if (data == null) {
            send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        } else {
            json(ex, 200, new JSONObject().put("code", 0).put("data", data));
        }
    }

    private Object route(String path, Map<String, String> p) throws Exception {
        int page = Math.max(1, num(p.get("page")));
        switch (path) {
            case "/api/types":
                return new JSONObject().put("list", types);
            case "/api/hot":
                return page(d -> true, page, true);
            case "/api/free":
                return page(d -> "free".equals(d.optString("wen_type")), page, false);
            case "/api/search": {
                String kn = p.getOrDefault("kn", "").trim().toLowerCase();
                if (kn.isEmpty()) throw new Refusal(200, "请输入关键词");
                return page(d -> d.optString("title").toLowerCase().contains(kn), page, false);
            }
            case "/api/type": {
                int id = num(p.get("id"));
                if (!typeById.containsKey(id)) throw new Refusal(404, "分类不存在");
                JSONArray children = typeById.get(id).optJSONArray("children");
                return page(d -> d.optInt("type_id") == id || rootOf.get(d.optInt("type_id")) == id, page, false)
                        .put("children", children == null ? new JSONArray() : children);
            }
            case "/api/detail":
                return detail(num(p.get("id")));
            case "/api/login":
                return login(p);
            case "/api/userinfo":
                return open(user(p.get("token")));
            case "/api/send_code":
                return sendCode(p.getOrDefault("email", "").trim(), p.getOrDefault("type", ""));
            case "/api/reg":
                return register(p);
            case "/api/reset_pass":
                return resetPass(p);
            case "/api/pay_order":
                return payOrder(p);
            case "/api/order_status": {
                JSONObject user = user(p.get("token"));
                JSONObject order = orders.get(p.getOrDefault("out_trade_no", ""));
                if (order == null || !order.getString("user_name").equals(user.getString("user_name")))
                    throw new Refusal(200, "订单不存在");
                return new JSONObject().put("out_trade_no", order.getString("out_trade_no")).put("status", order.getInt("status"));
            }
            case "/api/feedback": {
                if (p.getOrDefault("content", "").trim().isEmpty()) throw new Refusal(200, "请填写建议内容");
                if (doc(num(p.get("wen_id"))) == null) throw new Refusal(200, "文档不存在");
                feedback.add(p);
                return new JSONObject();
            }
            default:
                return null;
        }
    }

    // ===== 文档 =====

    private JSONObject page(Predicate<JSONObject> filter, int page, boolean byViews) throws Exception {
        List<JSONObject> hits = new ArrayList<>();
        for (int i = 0; i < docs.length(); i++) if (filter.test(docs.optJSONObject(i))) hits.add(docs.optJSONObject(i));
        if (byViews) hits.sort((a, b) -> b.optInt("views") - a.optInt("views"));
        int pages = Math.max(1, (hits.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(hits.size(), page * PAGE_SIZE); i++) list.put(card(hits.get(i)));
        return new JSONObject().put("page", page).put("pages", pages).put("list", list);
    }

    /** A doc as the app reads it. */
    private JSONObject card(JSONObject d) throws Exception {
        JSONObject c = new JSONObject();
        for (String k : new String[]{"id", "title", "wen_type", "file_ext", "views", "file_jine"}) c.put(k, d.opt(k));
        return c.put("pic", url() + "/img/cover/" + d.optInt("id") + ".png")
                .put("wen_type_label", "pay".equals(d.optString("wen_type")) ? "付费" : "免费")
                .put("type_name", typeById.get(d.optInt("type_id")).optString("name"));
    }

    private JSONObject detail(int id) throws Exception {
        JSONObject d = doc(id);
        if (d == null) throw new Refusal(404, "文档不存在或已下架");
        JSONArray images = new JSONArray();
        for (int i = 1; i <= d.optInt("pages"); i++) images.put(url() + "/img/preview/" + id + "/" + i + ".png");
        // Related: up to four other docs under the same root category.
        int root = rootOf.get(d.optInt("type_id"));
        JSONArray related = new JSONArray();
        for (int i = 0; i < docs.length() && related.length() < 4; i++) {
            JSONObject o = docs.optJSONObject(i);
            if (o.optInt("id") != id && rootOf.get(o.optInt("type_id")) == root) related.put(card(o));
        }
        JSONObject r = new JSONObject().put("doc", card(d)).put("preview", new JSONObject().put("images", images))
                .put("related", related);
        return d.has("pay_methods") ? r.put("pay_methods", d.get("pay_methods")) : r;
    }

    private JSONObject doc(int id) {
        for (int i = 0; i < docs.length(); i++) if (docs.optJSONObject(i).optInt("id") == id) return docs.optJSONObject(i);
        return null;
    }

    // ===== 用户 =====

    /**
     * No private key is here, so the ciphertext cannot be read: the user must exist and upass must be
     * a well-formed RSA-2048 ciphertext (256 bytes, Base64).
     */
    private JSONObject login(Map<String, String> p) throws Exception {
        JSONObject user = users.get(p.getOrDefault("uname", "").trim());
        byte[] cipher;
        try {
            cipher = Base64.getMimeDecoder().decode(p.getOrDefault("upass", ""));
        } catch (IllegalArgumentException e) {
            cipher = new byte[0];
        }
        if (user == null || cipher.length != 256) throw new Refusal(200, "用户名或密码错误");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.getString("user_name"));
        return new JSONObject().put("token", token).put("user", open(user));
    }

    /** The user without its password. */
    private JSONObject open(JSONObject user) throws Exception {
        JSONObject o = new JSONObject(user.toString());
        o.remove("upass");
        return o.put("user_avatar", url() + "/img/avatar/" + user.getInt("user_id") + ".png");
    }

    private JSONObject user(String token) {
        String name = token == null ? null : tokens.get(token);
        if (name == null) throw new Refusal(401, "请先登录");
        return users.get(name);
    }

    private JSONObject byEmail(String email) {
        for (JSONObject u : users.values()) if (u.optString("email").equalsIgnoreCase(email)) return u;
        return null;
    }

    private JSONObject sendCode(String email, String type) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refusal(200, "邮箱格式不正确");
        if ("reg".equals(type) && byEmail(email) != null) throw new Refusal(200, "该邮箱已注册");
        if ("reset".equals(type) && byEmail(email) == null) throw new Refusal(200, "该邮箱未注册");
        if (!"reg".equals(type) && !"reset".equals(type)) throw new Refusal(200, "参数错误");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(type + ":" + email, code);
        System.out.println("[backend stand-in] " + type + " code for " + email + ": " + code);
        return new JSONObject();
    }

    /** The code must be the last one sent to that e-mail for that purpose; it is used up. */
    private void checkCode(String type, Map<String, String> p) {
        String key = type + ":" + p.getOrDefault("email", "").trim();
        if (!p.getOrDefault("code", "").trim().equals(codes.get(key))) throw new Refusal(200, "验证码错误或已过期");
        codes.remove(key);
    }

    private JSONObject register(Map<String, String> p) throws Exception {
        String uname = p.getOrDefault("uname", "").trim(), upass = p.getOrDefault("upass", "");
        if (uname.isEmpty() || upass.isEmpty()) throw new Refusal(200, "请填写完整信息");
        if (users.containsKey(uname)) throw new Refusal(200, "用户名已存在");
        checkCode("reg", p);
        JSONObject user = new JSONObject().put("user_id", users.size() + 1).put("user_name", uname)
                .put("email", p.get("email").trim()).put("upass", upass).put("vip", 0).put("vip_end_time", "");
        users.put(uname, user);
        return new JSONObject().put("user_id", user.getInt("user_id"));
    }

    private JSONObject resetPass(Map<String, String> p) throws Exception {
        if (p.getOrDefault("upass", "").isEmpty()) throw new Refusal(200, "请填写新密码");
        checkCode("reset", p);
        byEmail(p.get("email").trim()).put("upass", p.get("upass"));
        return new JSONObject();
    }

    // ===== 支付 =====

    private JSONObject payOrder(Map<String, String> p) throws Exception {
        JSONObject user = user(p.get("token"));
        JSONObject d = doc(num(p.get("wen_id")));
        if (d == null) throw new Refusal(200, "文档不存在");
        if (!"pay".equals(d.optString("wen_type"))) throw new Refusal(200, "该文档免费，无需购买");
        if (!"weixin".equals(p.get("type"))) throw new Refusal(200, "不支持的支付方式");
        String no = "SO" + System.currentTimeMillis() + String.format("%04d", orders.size());
        // WeChat Pay hands out the prepayid from its own order call. Here the prepayid is a random
        // value made locally, under a fixed appid and partnerid, so WeChat Pay does not know it,
        // and the order only turns paid through markPaid.
        JSONObject wc = new JSONObject().put("appid", APP_ID).put("partnerid", MCH_ID)
                .put("prepayid", "wx" + UUID.randomUUID().toString().replace("-", ""))
                .put("package", "Sign=WXPay").put("noncestr", Long.toHexString(random.nextLong()))
                .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        orders.put(no, new JSONObject().put("out_trade_no", no).put("user_name", user.getString("user_name"))
                .put("wen_id", d.getInt("id")).put("prepayid", wc.getString("prepayid")).put("status", 0));
        lastOrder = no;
        // Signed like a pay service would: MD5 over the sorted fields.
        StringBuilder s = new StringBuilder();
        for (String k : new String[]{"appid", "noncestr", "package", "partnerid", "prepayid", "timestamp"})
            s.append(k).append('=').append(wc.getString(k)).append('&');
        StringBuilder sign = new StringBuilder();
        // The sign follows WeChat Pay's MD5 rule: the fields sorted by name, joined as key=value
        // with &, then key= and the merchant's secret API key, digested and written as uppercase
        // hex. Here the key is the fixed word "stub" rather than a merchant's key.
        for (byte b : MessageDigest.getInstance("MD5").digest(s.append("key=stub").toString().getBytes(StandardCharsets.UTF_8)))
            sign.append(String.format("%02X", b));
        return new JSONObject().put("appid", APP_ID).put("out_trade_no", no).put("wechat", bareOrders ? null : wc.put("sign", sign.toString()));
    }

    // ===== HTTP =====

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** A refused request: HTTP 200 with code 1, or an HTTP error status, and the message. */
    private static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }
}
