/*
 * Drives the purchase flow of DetailActivity under Robolectric against the shared BACKEND, and
 * plays WeChat in two ways: installWeChat puts a fake WeChat package into the shadow package
 * manager, and answer launches WXPayEntryActivity with the extras a pay result carries. The
 * helpers chain in a fixed order: detail opens a document and waits for it to load, buy clicks the
 * first row's buy button, nextStarted takes the intent that follows, and payWithWeChat checks that
 * intent against BACKEND.lastOrder(). A WeChat test must call logIn and installWeChat before
 * paying, and must call answer after payWithWeChat, since the prepay id it sends back comes from
 * that order.
 */
package com.solravex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.solravex.app.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The tests play WeChat: installed or not, it takes the PayReq and answers the app. */
public class PurchaseTest extends AppTest {
    /** The signing certificate the WeChat SDK checks WeChat's package against. */
    private static final String WECHAT_SIGNATURE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";
    /**
     * Sent with every answer as _mmessage_sdkVersion; it is also joined into the checksum string,
     * but the hashed slice ends before it.
     */
    private static final int WECHAT_SDK_VERSION = 638058496;

    private static DetailActivity detail(int id) {
        // Blocks until count(a) is above 1, so the row(a, 0) lookup in buy finds a filled-in first
        // row.
        DetailActivity a = open(DetailActivity.class, new Intent().putExtra("id", id));
        waitFor(() -> count(a) > 1);
        return a;
    }

    private static void buy(DetailActivity a) {
        // The buy button lives in row 0, so every purchase starts there.
        row(a, 0).findViewById(R.id.btnBuy).performClick();
    }

    private static Intent nextStarted(DetailActivity a) {
        // A one-element array lets the lambda both poll and keep the intent, since a lambda can
        // capture only effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // launch rather than the same one twice.
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Robolectric resets the package manager between tests, so WeChat is absent unless a test
     * calls this; payChannelsFollowPayMethods relies on that to get 请先安装微信.
     */
    private static void installWeChat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // The signature is built from this certificate so the package matches what the SDK checks
        // for WeChat.
        wechat.signatures = new Signature[]{new Signature(WECHAT_SIGNATURE)};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /** Buys with WeChat: the order is made on the stand-in, and WeChat gets a PayReq with its fields. */
    private static JSONObject payWithWeChat(int id) throws Exception {
        DetailActivity a = detail(id);
        buy(a);
        Intent req = nextStarted(a);
        // Read only after nextStarted returns, because the PayReq is launched only after the order
        // reply arrives, so lastOrder is the order this purchase made.
        JSONObject order = BACKEND.lastOrder();
        assertEquals("com.tencent.mm", req.getComponent().getPackageName());
        // Ties the PayReq to this order: its prepay id extra must equal the one the backend
        // stored.
        assertEquals(order.getString("prepayid"), req.getStringExtra("_wxapi_payreq_prepayid"));
        assertEquals(id, order.getInt("wen_id"));
        return order;
    }

    /** WeChat's answer to the app, as its pay screen sends it to WXPayEntryActivity. */
    private static void answer(int errCode, String prepayId) throws Exception {
        String content = "weixin://pay/result", pkg = "com.tencent.mm";
        String s = content + WECHAT_SDK_VERSION + pkg + "mMcShCsTr";
        byte[] md5 = MessageDigest.getInstance("MD5").digest(s.substring(1, 9).getBytes(StandardCharsets.US_ASCII));
        // BigInteger with signum 1 reads the digest as unsigned, and %032x pads it to 32 lowercase
        // hex digits, keeping any leading zero bytes.
        String checksum = String.format("%032x", new BigInteger(1, md5));
        Intent in = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_appPackage", pkg)
                .putExtra("_mmessage_sdkVersion", WECHAT_SDK_VERSION)
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_checksum", checksum.getBytes(StandardCharsets.US_ASCII))
                .putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_PAY_BY_WX)
                .putExtra("_wxapi_baseresp_errcode", errCode)
                .putExtra("_wxapi_payresp_prepayid", prepayId);
        // Only create() is driven, so the answer is handled without the activity being started or
        // resumed.
        Robolectric.buildActivity(WXPayEntryActivity.class, in).create();
    }

    @Test
    public void loggedOutBuyerIsSentToLogin() {
        DetailActivity a = detail(5);
        buy(a);
        // Checked right after the click without waiting, so the login check runs before any
        // request is sent.
        assertEquals("请先登录", toast());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Each pay_methods case, and WeChat missing. */
    @Test
    public void payChannelsFollowPayMethods() {
        logIn("demo");
        DetailActivity alipay = detail(8);
        buy(alipay);
        // Document 8 has a web-only pay method, so the purchase opens its pay URL in a browser
        // without showing a dialog.
        Intent web = shadowOf(alipay).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.docs.example/pay/8", web.getDataString());

        DetailActivity both = detail(10);
        buy(both);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, choices.getAdapter().getCount());
        // Position 1 is the second of the two channels offered for document 10, and the assertion
        // below shows it is the web one.
        choices.performItemClick(null, 1, 1);
        assertEquals("https://www.docs.example/pay/10", shadowOf(both).getNextStartedActivity().getDataString());

        buy(detail(14));
        assertEquals("支付功能暂未开放", toast());

        // No installWeChat in this test, so a WeChat-only document stops at the install prompt.
        buy(detail(5));
        assertEquals("请先安装微信", toast());
    }

    /** Success polls order_status; unpaid ends in "confirming", paid in "bought". */
    @Test
    public void weChatSuccessPollsOrderStatus() throws Exception {
        logIn("demo");
        installWeChat();
        JSONObject unpaid = payWithWeChat(5);
        answer(BaseResp.ErrCode.ERR_OK, unpaid.getString("prepayid"));
        // The two toasts must appear in this order: first the success notice, then the result of
        // polling an order whose status is still 0.
        waitToast("支付成功，正在确认…");
        waitToast("支付结果确认中，稍后可到官网查看");
        assertEquals(0, BACKEND.lastOrder().getInt("status"));

        JSONObject paid = payWithWeChat(13);
        // Each purchase creates a new order, so marking the second one paid leaves the first
        // unpaid.
        assertNotEquals(unpaid.getString("out_trade_no"), paid.getString("out_trade_no"));
        // Marked paid before answering, so the first poll already sees status 1 and ends in the
        // bought toast.
        BACKEND.markPaid(paid.getString("out_trade_no"));
        answer(BaseResp.ErrCode.ERR_OK, paid.getString("prepayid"));
        waitToast("购买成功，可到官网下载文档");
    }

    /** An order reply without its wechat block is shown as a failure. */
    @Test
    public void orderWithoutWeChatBlockFails() {
        logIn("demo");
        installWeChat();
        // bareOrders lives on the shared BACKEND, so the finally block resets it; otherwise every
        // later test would get order replies without the wechat block.
        BACKEND.bareOrders = true;
        try {
            buy(detail(5));
            waitToast("下单失败，请稍后再试");
        } finally {
            BACKEND.bareOrders = false;
        }
    }

    /** WeChat's cancel and failure answers. */
    @Test
    public void weChatCancelAndFailure() throws Exception {
        logIn("demo");
        installWeChat();
        // Each answer needs a fresh order, because it must carry that order's prepay id.
        answer(BaseResp.ErrCode.ERR_USER_CANCEL, payWithWeChat(5).getString("prepayid"));
        waitToast("已取消支付");
        answer(BaseResp.ErrCode.ERR_COMM, payWithWeChat(5).getString("prepayid"));
        // The toast shows the raw errCode; ERR_COMM is -1, which the expected text confirms.
        waitToast("支付失败(-1)");
    }
}
