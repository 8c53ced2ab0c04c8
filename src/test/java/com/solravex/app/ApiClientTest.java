/*
 * Checks that ApiClient turns each kind of failure into the message its callback receives: a
 * rejected GET, a rejected POST, a protected call with a bad token and an unknown path.
 */
package com.solravex.app;

import static org.junit.Assert.assertEquals;

import com.solravex.app.api.ApiClient;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;

public class ApiClientTest extends AppTest {

    /** What the callback gets: the error message, or "ok". */
    private static String answer(Consumer<ApiClient.Callback> call) {
        // An array, so the anonymous callback can write a result that the method then reads.
        String[] got = new String[1];
        call.accept(new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject data) { got[0] = "ok"; }
            @Override public void onError(String msg) { got[0] = msg; }
        });
        // The callback may come on the main looper, which waitFor keeps running.
        waitFor(() -> got[0] != null);
        return got[0];
    }

    /** A code != 0 gives its msg (GET and POST); an HTTP error its body's msg, or its status without one. */
    @Test
    public void errorsReachTheCaller() {
        // A blank keyword here is answered with the server's message.
        assertEquals("请输入关键词", answer(cb -> ApiClient.search(" ", 1, cb)));
        assertEquals("验证码错误或已过期", answer(cb -> ApiClient.register("zhou", "zhou@mail.example", "pass-3", "123456", cb)));
        assertEquals("请先登录", answer(cb -> ApiClient.userinfo("no-such-token", cb)));
        // The unknown path has no msg, so the status-based message is expected.
        assertEquals("服务器异常(404)，请稍后再试", answer(cb -> ApiClient.get("/api/none", cb)));
    }
}
