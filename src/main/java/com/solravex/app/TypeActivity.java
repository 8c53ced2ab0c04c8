/*
 * Lists the documents of one category in a two-column grid and offers chips to switch among its
 * subcategories. The category id and title come from the "id" and "name" intent extras. load
 * fetches one page for an id through ApiClient.getType, and the "children" array from a first-page
 * reply is kept in currentChildren and drawn as chips by renderChips. Tapping a chip changes
 * activeId, redraws the chips so the new one is highlighted, clears the grid and loads page 1 of
 * that id, while scrolling down appends further pages of the same id. The scroll listener and the
 * reply callbacks share page, pages, loadingFlag and calls.
 */
package com.solravex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solravex.app.api.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

/** 分类页：点大分类 → 显示该大类下列表 + 子分类快捷切换 */
public class TypeActivity extends AppCompatActivity {

    /**
     * rootId stays the category the screen was opened with and backs the first chip; activeId is
     * the category whose documents are shown.
     */
    private int activeId, rootId;
    private int page = 1, pages = 1, calls;
    private boolean loadingFlag = false;
    private DocAdapter adapter;
    private ProgressBar loading;
    private HorizontalScrollView childScroll;
    private LinearLayout childChips;
    private JSONArray currentChildren;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_type);

        // Without an "id" extra, both ids default to 0.
        rootId = activeId = getIntent().getIntExtra("id", 0);
        String typeName = getIntent().getStringExtra("name");
        setTitle(typeName != null ? typeName : "文档分类");
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loading = findViewById(R.id.loading);
        childScroll = findViewById(R.id.childScroll);
        childChips = findViewById(R.id.childChips);

        RecyclerView rv = findViewById(R.id.rv);
        GridLayoutManager glm = new GridLayoutManager(this, 2);
        rv.setLayoutManager(glm);
        adapter = new DocAdapter(id -> {
            Intent in = new Intent(this, DetailActivity.class);
            in.putExtra("id", id);
            startActivity(in);
        });
        rv.setAdapter(adapter);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView r, int dx, int dy) {
                if (dy <= 0) return;
                int last = glm.findLastVisibleItemPosition();
                // Pages are fetched for activeId, so after a chip switch, scrolling continues
                // within the chosen subcategory.
                if (last + 2 >= adapter.getItemCount() && page < pages && !loadingFlag)
                    load(activeId, page + 1);
            }
        });

        load(activeId, 1);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }

    private void load(int id, int target) {
        // A next page is not asked for while a request is in flight; a chip switch is, and only
        // the newest request's reply is used.
        if (loadingFlag && target > 1) return;
        loadingFlag = true;
        int call = ++calls;
        if (target == 1) loading.setVisibility(View.VISIBLE);
        ApiClient.getType(id, target, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject json) {
                if (call != calls) return;
                loadingFlag = false; loading.setVisibility(View.GONE);
                page = json.optInt("page", target); pages = json.optInt("pages", 1);
                JSONArray ch = json.optJSONArray("children");
                // Chips are rebuilt only from a page-1 reply with a non-empty children array; a
                // reply without children leaves currentChildren and the drawn chips as they were.
                if (target == 1 && ch != null && ch.length() > 0) { currentChildren = ch; renderChips(); }
                JSONArray list = json.optJSONArray("list");
                // A missing "list" leaves the grid unchanged, for page 1 as well as later pages.
                if (list != null) { if (target == 1) adapter.setDocs(list); else adapter.addDocs(list); }
            }
            @Override public void onError(String msg) {
                if (call != calls) return;
                loadingFlag = false; loading.setVisibility(View.GONE);
                Toast.makeText(TypeActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void renderChips() {
        childScroll.setVisibility(View.VISIBLE);
        // The chips are rebuilt from scratch each time so the highlight follows activeId, and the
        // first chip always leads back to rootId.
        childChips.removeAllViews();
        childChips.addView(makeChip("全部", rootId));
        if (currentChildren != null) {
            for (int i = 0; i < currentChildren.length(); i++) {
                JSONObject c = currentChildren.optJSONObject(i);
                if (c != null) childChips.addView(makeChip(c.optString("name"), c.optInt("id")));
            }
        }
    }

    private TextView makeChip(String label, int id) {
        boolean active = (id == activeId);
        TextView tv = new TextView(this);
        tv.setText(label);
        tv.setTextSize(14);
        // The active chip gets white text on a colored background, and the others get gray text on
        // a light background.
        tv.setTextColor(active ? 0xFFFFFFFF : 0xFF555555);
        // dp(14) at density 2.75 gives (int)(38.5 + 0.5) = 39 pixels.
        tv.setPadding(dp(14), dp(8), dp(14), dp(8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(4), dp(4), dp(4), dp(4));
        tv.setLayoutParams(lp);
        tv.setBackgroundColor(active ? 0xFF32CA99 : 0xFFF5F6F7);
        tv.setOnClickListener(v -> {
            // Tapping the chip that is already active does nothing. Otherwise the title becomes
            // the chip's label and the grid is emptied before the new page 1 arrives.
            if (id == activeId) return;
            activeId = id; setTitle(label); renderChips(); adapter.setDocs(null); load(id, 1);
        });
        return tv;
    }

    /** dp to pixels, rounded to nearest. */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
}
