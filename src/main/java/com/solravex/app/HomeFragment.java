/*
 * Builds the home screen: a search button, category chips fetched once from the server, and a
 * two-column grid of documents that switches between a hot list and a free list. Every list
 * request goes through load, which numbers its calls so that only the newest reply touches the
 * grid. A first-page reply replaces the grid and a later-page reply appends to it. The scroll
 * listener asks for page + 1 near the end of the grid, with page, pages and loadingFlag, all set
 * from replies, gating those requests. showTab must run after the adapter and views exist, because
 * it clears the grid and starts page 1.
 */
package com.solravex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solravex.app.api.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

/** 首页：搜索入口、分类标签、热门 / 免费文档列表 */
public class HomeFragment extends Fragment {

    /**
     * free chooses getFree over getHot. loadingFlag is true from the start of a request until its
     * current reply arrives, so the scroll listener doesn't fire a second next-page request.
     */
    private boolean free, loadingFlag;
    /**
     * page and pages come from the last accepted reply. calls counts requests, so each callback
     * can tell whether it is stale.
     */
    private int page = 1, pages = 1, calls;
    private DocAdapter adapter;
    private ProgressBar loading;
    private Button tabHot, tabFree;

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup parent, Bundle s) {
        View v = inf.inflate(R.layout.fragment_home, parent, false);
        v.findViewById(R.id.btnSearch).setOnClickListener(x -> startActivity(new Intent(getActivity(), SearchActivity.class)));
        loading = v.findViewById(R.id.loading);
        tabHot = v.findViewById(R.id.tabHot);
        tabFree = v.findViewById(R.id.tabFree);
        tabHot.setOnClickListener(x -> showTab(false));
        tabFree.setOnClickListener(x -> showTab(true));
        v.findViewById(R.id.refresh).setOnClickListener(x -> load(1));

        RecyclerView rv = v.findViewById(R.id.rv);
        GridLayoutManager glm = new GridLayoutManager(getContext(), 2);
        rv.setLayoutManager(glm);
        // A tapped document opens its detail screen, with its id in the "id" extra.
        adapter = new DocAdapter(id -> {
            Intent in = new Intent(getActivity(), DetailActivity.class);
            in.putExtra("id", id);
            startActivity(in);
        });
        rv.setAdapter(adapter);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView r, int dx, int dy) {
                // Only downward scrolls can need more rows.
                if (dy <= 0) return;
                int last = glm.findLastVisibleItemPosition();
                // Near the end means the last visible position is within two of the item count:
                // with 8 items, position 6 or 7 triggers. There is no request past the last page
                // or while another is running.
                if (last + 2 >= adapter.getItemCount() && page < pages && !loadingFlag) load(page + 1);
            }
        });

        loadTypes(v.findViewById(R.id.chips));
        showTab(false);
        return v;
    }

    private void loadTypes(LinearLayout chips) {
        ApiClient.getTypes(new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject json) {
                JSONArray list = json.optJSONArray("list");
                // A missing list or a detached fragment leaves the chips row unchanged.
                if (list == null || getContext() == null) return;
                for (int i = 0; i < list.length(); i++) {
                    JSONObject t = list.optJSONObject(i);
                    // Entries that are not objects are skipped; a missing name or id becomes "" or
                    // 0 through optString and optInt.
                    if (t != null) chips.addView(makeChip(t.optString("name"), t.optInt("id")));
                }
            }
            @Override public void onError(String msg) { toast(msg); }
        });
    }

    private TextView makeChip(String name, int id) {
        TextView tv = new TextView(getContext());
        tv.setText(name);
        tv.setTextColor(getResources().getColor(R.color.text_main));
        // Converts 8dp to pixels with rounding: at density 2.0, 16.5 truncates to 16.
        int pad = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
        // Horizontal padding is twice the vertical padding.
        tv.setPadding(2 * pad, pad, 2 * pad, pad);
        tv.setOnClickListener(x -> {
            Intent in = new Intent(getActivity(), TypeActivity.class);
            in.putExtra("id", id);
            in.putExtra("name", name);
            startActivity(in);
        });
        return tv;
    }

    private void showTab(boolean f) {
        free = f;
        tabHot.setTextColor(getResources().getColor(f ? R.color.text_sub : R.color.brand));
        tabFree.setTextColor(getResources().getColor(f ? R.color.brand : R.color.text_sub));
        // Clearing first makes the old tab's rows vanish at once, instead of staying until the new
        // reply arrives.
        adapter.setDocs(null);
        load(1);
    }

    private void load(int target) {
        // The captured number lets both callbacks compare it with calls later.
        int call = ++calls;
        loadingFlag = true;
        // Only a first-page load shows the spinner; paging keeps the grid visible.
        if (target == 1) loading.setVisibility(View.VISIBLE);
        ApiClient.Callback cb = new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject json) {
                // A reply to any but the newest request (another tab, a refresh) is dropped.
                if (call != calls) return;
                loadingFlag = false; loading.setVisibility(View.GONE);
                // Falls back to the requested page, and to a single page when the reply has no
                // count, which stops further paging.
                page = json.optInt("page", target); pages = json.optInt("pages", 1);
                JSONArray arr = json.optJSONArray("list");
                // A page-1 reply replaces the rows, so a refresh also resets the list; later pages
                // append.
                if (target == 1) adapter.setDocs(arr); else adapter.addDocs(arr);
            }
            @Override public void onError(String msg) {
                // Same stale check as onSuccess, so a stale error is not toasted either.
                if (call != calls) return;
                loadingFlag = false; loading.setVisibility(View.GONE);
                toast(msg);
            }
        };
        // Hot and free share the same callback and paging.
        if (free) ApiClient.getFree(target, cb); else ApiClient.getHot(target, cb);
    }

    private void toast(String msg) {
        // Replies can arrive after the fragment is detached, when it has no context.
        if (getContext() != null) Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
