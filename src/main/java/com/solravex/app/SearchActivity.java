/*
 * Runs keyword searches for documents and shows the hits in a two-column grid, fetching further
 * pages as the user scrolls down. A search starts from the typed text (through the keyboard search
 * action or the button) or from a "kn" intent extra, and each request goes through
 * ApiClient.search with the stored keyword and a page number. The scroll listener and the reply
 * callbacks share page, pages, loadingFlag and calls, which decide when another page may be
 * requested and which reply is still current. Tapping a result opens DetailActivity with that
 * result's id.
 */
package com.solravex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solravex.app.api.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

/** 搜索页 */
public class SearchActivity extends AppCompatActivity {

    private String keyword = "";
    /**
     * page is the last page received and pages is the page count from the server; calls numbers
     * the requests so that each reply can be checked against the newest one.
     */
    private int page = 1, pages = 1, calls;
    private boolean loadingFlag = false;
    private DocAdapter adapter;
    private ProgressBar loading;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_search);
        setTitle("搜索文档");
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        EditText et = findViewById(R.id.etSearch);
        et.setOnEditorActionListener((v, actionId, e) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { doSearch(et.getText().toString()); return true; }
            return false;
        });
        findViewById(R.id.btnSearch).setOnClickListener(v -> doSearch(et.getText().toString()));
        loading = findViewById(R.id.loading);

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
                // With 20 items loaded and cell 18 as the last visible one, 18 + 2 >= 20, so the
                // next page is requested.
                int last = glm.findLastVisibleItemPosition();
                // Prefetch the next page once the last visible cell is within two of the end.
                // Upward scrolls never trigger it.
                if (last + 2 >= adapter.getItemCount() && page < pages && !loadingFlag) search(page + 1);
            }
        });

        keyword = getIntent().getStringExtra("kn");
        // The extra may be absent, so keyword can be null here. A search runs only for a
        // non-blank keyword.
        if (keyword != null && !keyword.trim().isEmpty()) { et.setText(keyword); search(1); }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }

    private void doSearch(String kw) {
        String k = kw == null ? "" : kw.trim();
        if (k.isEmpty()) { Toast.makeText(this, "请输入关键词", Toast.LENGTH_SHORT).show(); return; }
        // Stored so that pages fetched later by scrolling reuse the same keyword.
        keyword = k;
        search(1);
    }

    private void search(int target) {
        // A next page is not asked for while a request is in flight; a fresh search is, and only
        // the newest request's reply is used.
        if (loadingFlag && target > 1) return;
        loadingFlag = true;
        // Each request captures its own number. If search A takes 3 and a fresh search B then
        // takes 4, A's reply sees 3 != 4 and returns at once, leaving loadingFlag, the spinner and
        // the list to B.
        int call = ++calls;
        if (target == 1) loading.setVisibility(View.VISIBLE);
        ApiClient.search(keyword, target, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject json) {
                if (call != calls) return;
                loadingFlag = false; loading.setVisibility(View.GONE);
                // A missing "page" falls back to the requested page, and a missing "pages" falls
                // back to 1, which stops further scroll loads.
                page = json.optInt("page", target); pages = json.optInt("pages", 1);
                JSONArray arr = json.optJSONArray("list");
                // Page 1 replaces the list and later pages append to it; the no-results toast is
                // shown only for page 1.
                if (target == 1) adapter.setDocs(arr); else adapter.addDocs(arr);
                if (target == 1 && (arr == null || arr.length() == 0))
                    Toast.makeText(SearchActivity.this, "没有找到相关文档", Toast.LENGTH_SHORT).show();
            }
            @Override public void onError(String msg) {
                if (call != calls) return;
                loadingFlag = false; loading.setVisibility(View.GONE);
                Toast.makeText(SearchActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
