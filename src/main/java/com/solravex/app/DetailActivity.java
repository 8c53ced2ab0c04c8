/*
 * Shows one document's detail screen. loadDetail fetches the record through ApiClient and fills
 * the images and related arrays plus doc and payMethods, then tells the single DetailAdapter to
 * redraw. The adapter flattens that shared state into one list whose positions map to a header,
 * preview images, a section title and related entries, so item type, count and index arithmetic
 * must agree. Header buttons lead to copyUrl, showFeedbackDialog and startPurchase. Buying through
 * "weixin" creates an order, hands a PayReq to the WeChat SDK, and polls the order status once the
 * entry activity reports success.
 */
package com.solravex.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solravex.app.api.ApiClient;
import com.solravex.app.util.ImageLoader;
import com.solravex.app.util.Session;
import com.solravex.app.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文档详情页。将 预览图 + 相关文档 摊平到同一 RecyclerView 的多种 item 里渲染：
 * 位置 0 是头部（标题/元信息/复制/建议/购买），[1..images.size] 是预览图，
 * 末尾一个分组标题 + N 条相关文档。
 */
public class DetailActivity extends AppCompatActivity {

    /**
     * View type constants are returned by getItemViewType and switched on in onCreateViewHolder;
     * any other value falls through to the header holder.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_PREVIEW = 1;
    private static final int TYPE_SECTION = 2;
    private static final int TYPE_RELATED = 3;

    /**
     * Both arrays are only ever appended to, in loadDetail. The adapter reads them directly, so
     * their lengths drive both getItemCount and the position mapping.
     */
    private final JSONArray images = new JSONArray();
    private final JSONArray related = new JSONArray();
    /**
     * Stays null until a successful response contains "doc". Header binding, copyUrl and the
     * feedback dialog each tolerate or check that.
     */
    private JSONObject doc;
    private JSONObject payMethods; // API 下发的支付开关，{"weixin":bool,"alipay":bool}
    private RecyclerView rv;
    private ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // A missing extra yields id 0, which is still sent to getDetail.
        int id = getIntent().getIntExtra("id", 0);
        loading = findViewById(R.id.loading);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        rv = findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is attached before any data arrives, so the first layout has a count of 1
        // (both arrays empty) and shows only an unbound header. loadDetail refreshes it later.
        rv.setAdapter(new DetailAdapter());

        loadDetail(id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled above; it just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the spinner and then works by outcome. On success it copies "preview.images" as
     * strings and "related" entries as-is into the shared arrays, sets the title and payment
     * switches, and refreshes the whole list. On failure it hides the spinner and toasts the
     * server message, leaving the list unchanged.
     */
    private void loadDetail(int id) {
        loading.setVisibility(View.VISIBLE);
        ApiClient.getDetail(id, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                loading.setVisibility(View.GONE);
                doc = response.optJSONObject("doc");
                JSONObject preview = response.optJSONObject("preview");
                if (preview != null) {
                    JSONArray imgs = preview.optJSONArray("images");
                    if (imgs != null) {
                        for (int i = 0; i < imgs.length(); i++) {
                            images.put(imgs.optString(i));
                        }
                    }
                }
                JSONArray rel = response.optJSONArray("related");
                if (rel != null) {
                    for (int i = 0; i < rel.length(); i++) {
                        related.put(rel.opt(i));
                    }
                }
                if (doc != null) {
                    setTitle(doc.optString("title"));
                }
                payMethods = response.optJSONObject("pay_methods");
                // A full refresh is used because header, preview and related rows and their counts
                // can all change at once.
                rv.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onError(String message) {
                loading.setVisibility(View.GONE);
                Toast.makeText(DetailActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** 复制文档链接，复制后 toast 提示。 */
    private void copyUrl() {
        // With no doc the link ends in an empty id segment. Otherwise optInt gives 0 when "id" is
        // missing or not numeric.
        String url = "https://www.docs.example/wenku/" + (doc == null ? "" : doc.optInt("id"));
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("url", url));
        Toast.makeText(this, "链接已复制", Toast.LENGTH_SHORT).show();
    }

    /**
     * Requires a logged-in Session; otherwise it sends the user to LoginActivity and stops. It
     * then builds parallel labels and channels lists, so a dialog index selects the matching
     * channel.
     */
    private void startPurchase(int id) {
        Session session = new Session(this);
        if (!session.isLogin()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        // 按后台返回的可用通道决定展示；未返回时默认仅微信可用
        boolean hasWeixin = payMethods == null || payMethods.optBoolean("weixin");
        // For example {"weixin":false,"alipay":true} leaves only the browser channel, which then
        // opens directly without a dialog.
        boolean hasAlipay = payMethods != null && payMethods.optBoolean("alipay");

        List<String> labels = new ArrayList<>();
        List<String> channels = new ArrayList<>();
        if (hasWeixin) { labels.add("微信支付（推荐）"); channels.add("weixin"); }
        if (hasAlipay) { labels.add("支付宝（浏览器打开）"); channels.add("alipay"); }
        // Reached only when payMethods exists and both switches are false or absent.
        if (labels.isEmpty()) {
            Toast.makeText(this, "支付功能暂未开放", Toast.LENGTH_SHORT).show();
            return;
        }
        if (labels.size() == 1) {
            // 只有一个可用通道，直接走
            if ("weixin".equals(channels.get(0))) payByWechat(session, id);
            else startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.docs.example/pay/" + id)));
            return;
        }
        // With both channels offered, index 0 is "weixin" and index 1 is the browser channel, in
        // the order they were added.
        new AlertDialog.Builder(this)
                .setTitle("选择支付方式")
                .setItems(labels.toArray(new String[0]), (d, which) -> {
                    if ("weixin".equals(channels.get(which))) payByWechat(session, id);
                    else startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.docs.example/pay/" + id)));
                })
                .show();
    }

    // 微信原生支付：后台建单 → 拉起微信收银台 → 轮询订单状态确认到账
    private void payByWechat(Session session, int id) {
        // The SDK handle is created without an app id; registration happens later with the id the
        // server returns.
        IWXAPI wxApi = WXAPIFactory.createWXAPI(this, null);
        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(this, "请先安装微信", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "正在下单…", Toast.LENGTH_SHORT).show();
        ApiClient.payOrder(session.token(), id, "weixin", new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject r) {
                JSONObject wc = r.optJSONObject("wechat");
                // Calls this callback's own onError, so a missing payment object shows the same
                // long toast as a request failure.
                if (wc == null) { onError("下单失败，请稍后再试"); return; }
                String appId = r.optString("appid");
                wxApi.registerApp(appId);
                PayReq req = new PayReq();
                // Prefers the app id inside "wechat" and falls back to the top-level "appid" that
                // was just registered.
                req.appId = wc.optString("appid", appId);
                req.partnerId = wc.optString("partnerid");
                req.prepayId = wc.optString("prepayid");
                req.packageValue = wc.optString("package");
                req.nonceStr = wc.optString("noncestr");
                req.timeStamp = wc.optString("timestamp");
                req.sign = wc.optString("sign");
                final String outTradeNo = r.optString("out_trade_no");
                // The listener is installed before sendReq because WXPayEntryActivity delivers the
                // outcome to it when WeChat returns. A reported success only starts polling; it
                // does not end the purchase.
                WXPayEntryActivity.setListener(
                        new WXPayEntryActivity.PayResultListener() {
                            @Override public void onPaySuccess() {
                                Toast.makeText(DetailActivity.this, "支付成功，正在确认…", Toast.LENGTH_SHORT).show();
                                pollOrderStatus(session.token(), outTradeNo, 0);
                            }
                            @Override public void onPayFail(String msg) {
                                Toast.makeText(DetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                wxApi.sendReq(req);
            }
            @Override
            public void onError(String message) {
                Toast.makeText(DetailActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    // 支付回调后轮询订单状态确认到账：每 2s 查一次，最多 6 次
    private void pollOrderStatus(String token, String outTradeNo, int attempt) {
        // Each call waits 2000 ms on the main looper before querying. Attempts 0 to 5 give six
        // queries over about 12 seconds, and attempt 6 stops with a notice. Errors and any status
        // other than 1 both advance the count, so the loop always ends.
        if (attempt >= 6) {
            Toast.makeText(this, "支付结果确认中，稍后可到官网查看", Toast.LENGTH_LONG).show();
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() ->
                ApiClient.orderStatus(token, outTradeNo, new ApiClient.Callback() {
                    @Override
                    public void onSuccess(JSONObject r) {
                        if (r.optInt("status") == 1) {
                            Toast.makeText(DetailActivity.this, "购买成功，可到官网下载文档", Toast.LENGTH_LONG).show();
                        } else {
                            pollOrderStatus(token, outTradeNo, attempt + 1);
                        }
                    }
                    @Override public void onError(String m) { pollOrderStatus(token, outTradeNo, attempt + 1); }
                }), 2000);
    }

    //问题建议：弹出输入框收集问题/联系方式
    private void showFeedbackDialog() {
        // Without a loaded doc there is no id to attach feedback to, so the button does nothing.
        if (doc == null) return;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // 16dp in pixels, rounded to nearest.
        int pad = (int) (16 * getResources().getDisplayMetrics().density + 0.5f);
        // The top padding is half the side padding. At density 2.75, pad is 44 px (44.5
        // truncated), the top is 22 px, and there is no bottom padding.
        box.setPadding(pad, pad / 2, pad, 0);

        EditText content = new EditText(this);
        content.setHint("请输入您对本文档的问题或建议（500字以内）");
        content.setMinLines(4);
        content.setGravity(Gravity.TOP);
        // LengthFilter caps typed or pasted text at 500 characters, matching the hint; the contact
        // field below is capped at 100.
        content.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        box.addView(content);

        EditText contact = new EditText(this);
        contact.setHint("联系方式（选填）");
        contact.setSingleLine(true);
        contact.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        box.addView(contact);

        new AlertDialog.Builder(this)
                .setTitle("问题建议")
                .setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("提交", (d, w) -> {
                    // Whitespace-only input trims to empty and is rejected with a toast. The
                    // dialog still closes, as a standard positive button dismisses it.
                    String txt = content.getText().toString().trim();
                    if (txt.isEmpty()) {
                        Toast.makeText(this, "请填写建议内容", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Contact is optional and may be sent as an empty string.
                    submitFeedback(doc.optInt("id"), txt, contact.getText().toString().trim());
                })
                .show();
    }

    private void submitFeedback(int docId, String content, String contact) {
        Toast.makeText(this, "提交中…", Toast.LENGTH_SHORT).show();
        // Unlike startPurchase, there is no login check here; the session token is passed whatever
        // its state.
        ApiClient.postFeedback(docId, content, contact, new Session(this).token(),
                new ApiClient.Callback() {
                    @Override public void onSuccess(JSONObject r) {
                        Toast.makeText(DetailActivity.this, "感谢您的反馈，我们会尽快处理", Toast.LENGTH_SHORT).show();
                    }
                    @Override public void onError(String message) {
                        Toast.makeText(DetailActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Maps positions onto the shared arrays. With 3 images and 2 related documents the count is 1
     * + 3 + 1 + 2 = 7: position 0 is the header, 1 to 3 are previews, 4 is the section title and 5
     * to 6 are related rows. With no related documents the count stops at 1 + images, so section
     * and related types are never requested.
     */
    class DetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            if (position == 0) return TYPE_HEADER;
            if (position <= images.length()) return TYPE_PREVIEW;
            if (position == images.length() + 1) return TYPE_SECTION;
            return TYPE_RELATED;
        }

        @Override
        public int getItemCount() {
            // 头 + 预览图 + (相关文档为空则不显示分组标题与条目)
            int count = 1 + images.length();
            if (related.length() > 0) {
                count += 1 + related.length();
            }
            return count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            LayoutInflater inf = LayoutInflater.from(parent.getContext());
            switch (type) {
                case TYPE_PREVIEW:
                    return new PreviewVH(inf.inflate(R.layout.item_preview, parent, false));
                case TYPE_SECTION:
                    return new SectionVH(inf.inflate(R.layout.item_section, parent, false));
                case TYPE_RELATED:
                    return new RelatedVH(inf.inflate(R.layout.item_related, parent, false));
                default:
                    return new HeaderVH(inf.inflate(R.layout.item_detail_header, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The holder type is checked with instanceof rather than by position, since each
            // holder class is created for exactly one view type.
            if (holder instanceof HeaderVH) {
                HeaderVH h = (HeaderVH) holder;
                // Before the detail arrives, the header keeps its layout defaults and gets no
                // click listeners.
                if (doc == null) return;
                h.title.setText(doc.optString("title"));

                StringBuilder meta = new StringBuilder();
                meta.append(doc.optString("wen_type_label"))
                        .append(" · ").append(doc.optString("type_name"))
                        .append(" · ").append(doc.optString("file_ext"))
                        .append(" · ").append(doc.optInt("views")).append(" 阅读");
                // Only a "wen_type" of "pay" adds the price and shows the buy button. The else
                // branch hides the button explicitly, so a rebound header never keeps a stale
                // visible state.
                boolean pay = "pay".equals(doc.optString("wen_type"));
                if (pay) {
                    // append(double) prints a double, so a price of 5 shows as "5.0".
                    meta.append(" · ¥").append(doc.optDouble("file_jine"));
                }
                h.meta.setText(meta.toString());

                h.copy.setOnClickListener(v -> copyUrl());
                h.feedback.setOnClickListener(v -> showFeedbackDialog());

                if (pay) {
                    h.buy.setVisibility(View.VISIBLE);
                    h.buy.setText("立即购买 ¥" + doc.optDouble("file_jine"));
                    // The id is copied into a local so the click lambda uses the value read at
                    // bind time.
                    int id = doc.optInt("id");
                    h.buy.setOnClickListener(v -> startPurchase(id));
                } else {
                    h.buy.setVisibility(View.GONE);
                }
            } else if (holder instanceof PreviewVH) {
                // Position 1 maps to image index 0.
                String url = images.optString(position - 1);
                ImageLoader.load(((PreviewVH) holder).img, url);
            } else if (holder instanceof SectionVH) {
                ((SectionVH) holder).title.setText("相关文档");
            } else if (holder instanceof RelatedVH) {
                // Subtracts the header, the previews and the section row: with 3 images, position
                // 5 gives index 0. A non-object entry yields null and leaves the row unbound.
                JSONObject d = related.optJSONObject(position - images.length() - 2);
                if (d == null) return;
                RelatedVH h = (RelatedVH) holder;
                h.title.setText(d.optString("title"));
                h.views.setText(d.optInt("views") + " 阅读");
                int relId = d.optInt("id");
                // Opens another detail screen stacked on this one rather than reloading the
                // current one.
                h.itemView.setOnClickListener(v -> {
                    Intent it = new Intent(DetailActivity.this, DetailActivity.class);
                    it.putExtra("id", relId);
                    startActivity(it);
                });
            }
        }

        class HeaderVH extends RecyclerView.ViewHolder {
            final TextView title, meta;
            final Button copy, feedback, buy;

            HeaderVH(View v) {
                super(v);
                title = v.findViewById(R.id.detailTitle);
                meta = v.findViewById(R.id.detailMeta);
                copy = v.findViewById(R.id.btnCopy);
                feedback = v.findViewById(R.id.btnFeedback);
                buy = v.findViewById(R.id.btnBuy);
            }
        }

        class PreviewVH extends RecyclerView.ViewHolder {
            final ImageView img;

            PreviewVH(View v) {
                super(v);
                img = v.findViewById(R.id.preview);
            }
        }

        class SectionVH extends RecyclerView.ViewHolder {
            final TextView title;

            SectionVH(View v) {
                super(v);
                title = v.findViewById(R.id.sectionTitle);
            }
        }

        class RelatedVH extends RecyclerView.ViewHolder {
            final TextView title, views;

            RelatedVH(View v) {
                super(v);
                title = v.findViewById(R.id.relTitle);
                views = v.findViewById(R.id.relViews);
            }
        }
    }
}
