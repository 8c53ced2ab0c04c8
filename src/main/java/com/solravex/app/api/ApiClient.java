/*
 * Wraps the backend's JSON endpoints as static calls that run on a shared worker pool and always
 * answer on the main thread through a Callback. Each endpoint method builds a path or a form map
 * and hands it to get or post. Those open the connection and let request read the body, which
 * turns any HTTP status of 400 or more into an IOException carrying the server's msg. A response
 * whose code is 0 passes its data object to onSuccess; any other code, or any exception mapped
 * through friendlyError, goes to onError, so each call produces one callback.
 */
package com.solravex.app.api;

import android.os.Handler;
import android.os.Looper;

import com.solravex.app.util.RsaUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ApiClient {
    /** 后台地址；JVM 属性 solravex.api 可指向别处（如本机的后台替身） */
    public static final String BASE_URL = System.getProperty("solravex.api", "https://www.app-backend.example");

    /**
     * Both methods run on the main looper, because every result is posted through MAIN.
     */
    public interface Callback {
        void onSuccess(JSONObject data);
        void onError(String msg);
    }

    /**
     * Shared by all requests: at most four run at once and the rest queue; the pool is never shut
     * down.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(4);
    /**
     * Bound to the main looper so callbacks can update the UI directly.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // ===== GET 请求 =====

    public static void getTypes(Callback cb) {
        get("/api/types", cb);
    }

    public static void getHot(int page, Callback cb) {
        get("/api/hot?page=" + page, cb);
    }

    public static void getFree(int page, Callback cb) {
        get("/api/free?page=" + page, cb);
    }

    public static void getType(int typeId, int page, Callback cb) {
        get("/api/type?id=" + typeId + "&page=" + page, cb);
    }

    public static void search(String keyword, int page, Callback cb) {
        // Encoded so spaces and non-ASCII text survive in the query, e.g. "a b" becomes "a+b"; if
        // encoding throws, the raw keyword is sent.
        try { keyword = URLEncoder.encode(keyword, "UTF-8"); } catch (Exception ignore) {}
        get("/api/search?kn=" + keyword + "&page=" + page, cb);
    }

    public static void getDetail(int wenId, Callback cb) {
        get("/api/detail?id=" + wenId, cb);
    }

    // ===== 登录注册 =====

    public static void login(String username, String password, Callback cb) {
        Map<String, String> p = new HashMap<>();
        p.put("uname", username);
        String encrypted = RsaUtil.encrypt(password);
        // A null result means RsaUtil failed, so no request is sent.
        if (encrypted == null) {
            // Posted rather than called directly, so this error also arrives on the main thread,
            // like every other result.
            MAIN.post(() -> cb.onError("密码加密失败，请稍后再试"));
            return;
        }
        p.put("upass", encrypted);
        post("/api/login", p, cb);
    }

    public static void userinfo(String token, Callback cb) {
        get("/api/userinfo?token=" + token, cb);
    }

    public static void sendCode(String email, String type, Callback cb) {
        Map<String, String> p = new HashMap<>();
        p.put("email", email);
        p.put("type", type);
        post("/api/send_code", p, cb);
    }

    public static void register(String uname, String email, String upass, String code, Callback cb) {
        Map<String, String> p = new HashMap<>();
        p.put("uname", uname);
        p.put("email", email);
        p.put("upass", upass);
        p.put("code", code);
        post("/api/reg", p, cb);
    }

    public static void resetPass(String email, String upass, String code, Callback cb) {
        Map<String, String> p = new HashMap<>();
        p.put("email", email);
        p.put("upass", upass);
        p.put("code", code);
        post("/api/reset_pass", p, cb);
    }

    // ===== 支付 =====

    public static void payOrder(String token, int wenId, String type, Callback cb) {
        Map<String, String> p = new HashMap<>();
        p.put("token", token);
        // Form values are strings, so the id is sent in decimal form.
        p.put("wen_id", String.valueOf(wenId));
        p.put("type", type);
        post("/api/pay_order", p, cb);
    }

    public static void orderStatus(String token, String outTradeNo, Callback cb) {
        get("/api/order_status?token=" + token + "&out_trade_no=" + outTradeNo, cb);
    }

    // ===== 反馈 =====

    public static void postFeedback(int wenId, String content, String contact, String token, Callback cb) {
        Map<String, String> p = new HashMap<>();
        p.put("wen_id", String.valueOf(wenId));
        p.put("content", content);
        // Null becomes "" because post URL-encodes every value, and a null value would throw there
        // and surface only as the generic network error.
        p.put("contact", contact == null ? "" : contact);
        p.put("token", token == null ? "" : token);
        post("/api/feedback", p, cb);
    }

    public static void post(String path, Map<String, String> params, Callback cb) {
        IO.execute(() -> {
            try {
                URL url = new URL(BASE_URL + path);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                StringBuilder sb = new StringBuilder();
                // HashMap gives no fixed order, so field order in the body varies. Keys and values
                // are URL-encoded, e.g. uname "a b" is sent as "uname=a+b".
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (sb.length() > 0) sb.append('&');
                    sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
                // The body must be fully written and closed before request calls getResponseCode,
                // which completes the exchange.
                OutputStream os = conn.getOutputStream();
                os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                os.flush();
                os.close();

                JSONObject resp = request(conn);
                // A missing code defaults to -1, so a body without it counts as failure.
                if (resp.optInt("code", -1) == 0) {
                    JSONObject data = resp.optJSONObject("data");
                    // A missing or non-object data becomes an empty object, so onSuccess never
                    // receives null.
                    MAIN.post(() -> cb.onSuccess(data == null ? new JSONObject() : data));
                } else {
                    String msg = resp.optString("msg", "提交失败");
                    MAIN.post(() -> cb.onError(msg));
                }
            } catch (Exception e) {
                // Catches bad URLs, timeouts, HTTP errors raised by request and bodies that are
                // not JSON.
                MAIN.post(() -> cb.onError(friendlyError(e)));
            }
        });
    }

    public static void get(String path, Callback cb) {
        IO.execute(() -> {
            try {
                URL url = new URL(BASE_URL + path);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Connect gives up after 10 s and each read after 15 s; either timeout lands in
                // the catch below.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("GET");
                JSONObject resp = request(conn);
                if (resp.optInt("code", -1) == 0) {
                    JSONObject data = resp.optJSONObject("data");
                    MAIN.post(() -> cb.onSuccess(data == null ? new JSONObject() : data));
                } else {
                    String msg = resp.optString("msg", "请求失败");
                    MAIN.post(() -> cb.onError(msg));
                }
            } catch (Exception e) {
                MAIN.post(() -> cb.onError(friendlyError(e)));
            }
        });
    }

    /** 读取响应：4xx/5xx 走 errorStream，便于取出其中的 msg */
    private static JSONObject request(HttpURLConnection conn) throws Exception {
        // Blocks until the status line arrives, which sends the request if it has not been sent
        // yet.
        int status = conn.getResponseCode();
        // For 400 and above the body is on the error stream, which may be null; null is treated as
        // an empty body.
        InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        String body = is == null ? "" : read(is);
        if (status >= 400) {
            String msg;
            try {
                // A 500 with body {"msg":"busy"} throws IOException("busy"); a body that is not
                // JSON, or one without msg, gives the generic text with the status, e.g.
                // "服务器异常(500)…".
                msg = new JSONObject(body).optString("msg");
            } catch (Exception e) {
                msg = "";
            }
            throw new IOException(msg.isEmpty() ? "服务器异常(" + status + ")，请稍后再试" : msg);
        }
        // For statuses below 400, a body that is not a JSON object throws JSONException. That is
        // not an IOException, so friendlyError shows the generic network message.
        return new JSONObject(body);
    }

    private static String friendlyError(Exception e) {
        // Only IOException messages are shown verbatim, which covers the server msg from request.
        // Null messages, messages starting with "http", and every other exception type fall back
        // to the generic text.
        if (e instanceof IOException && e.getMessage() != null
                && !e.getMessage().startsWith("http")) {
            return e.getMessage();
        }
        return "网络异常，请检查网络后重试";
    }

    private static String read(InputStream is) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Try-with-resources closes the reader and the stream under it. readLine drops line
        // breaks, so the lines are joined with nothing between them.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }
}
