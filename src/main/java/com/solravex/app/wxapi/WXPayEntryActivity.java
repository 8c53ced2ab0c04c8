/*
 * Receives payment results from the payment SDK, which starts this activity. onCreate and
 * onNewIntent hand the intent to handleIntent, which calls onResp. onResp maps a pay response to
 * the static listener on the main thread and then always finishes the activity.
 */
package com.solravex.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调入口，结果经 onCreate / onNewIntent 中的 Intent 交给 onResp 处理。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    public interface PayResultListener {
        void onPaySuccess();
        void onPayFail(String msg);
    }

    /**
     * One listener for the whole process. It must be set before payment starts and stays until it
     * is replaced.
     */
    private static PayResultListener listener;

    public static void setListener(PayResultListener l) {
        listener = l;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, null);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest delivery after the activity is reused.
        setIntent(intent);
        IWXAPI api = WXAPIFactory.createWXAPI(this, null);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {}

    @Override
    public void onResp(BaseResp resp) {
        Handler main = new Handler(Looper.getMainLooper());
        // Responses of other types are ignored, but the activity still finishes.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // The listener is read when the posted task runs, so a listener that has been
                // swapped or cleared in the meantime is respected, and a null one is skipped.
                main.post(() -> { PayResultListener l = listener; if (l != null) l.onPaySuccess(); });
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                main.post(() -> { PayResultListener l = listener; if (l != null) l.onPayFail("已取消支付"); });
            } else {
                // The raw error code is shown, e.g. errCode -1 gives "支付失败(-1)".
                main.post(() -> { PayResultListener l = listener; if (l != null) l.onPayFail("支付失败(" + resp.errCode + ")"); });
            }
        }
        finish();
    }
}
