/*
 * Renders a flat list of document summaries in a RecyclerView and reports row taps through
 * OnDocClickListener with the document's "id". setDocs replaces the backing list and addDocs
 * appends to it. Both funnel through addDocs, which skips a null array and ends with a full
 * refresh.
 */
package com.solravex.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solravex.app.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocAdapter extends RecyclerView.Adapter<DocAdapter.VH> {

    public interface OnDocClickListener {
        void onDocClick(int id);
    }

    private final List<JSONObject> docs = new ArrayList<>();
    private final OnDocClickListener listener;

    public DocAdapter(OnDocClickListener listener) {
        this.listener = listener;
    }

    /** 整列表替换 */
    public void setDocs(JSONArray arr) {
        // Clearing first and then reusing addDocs means a null array empties the list and still
        // refreshes it.
        docs.clear();
        addDocs(arr);
    }

    /** 追加到列表末尾 */
    public void addDocs(JSONArray arr) {
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                docs.add(arr.optJSONObject(i));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_doc, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int pos) {
        JSONObject d = docs.get(pos);
        h.title.setText(d.optString("title"));
        h.tag.setText(d.optString("wen_type_label"));
        h.ext.setText(d.optString("file_ext"));
        h.views.setText(d.optInt("views") + " 阅读");
        ImageLoader.load(h.cover, d.optString("pic"));
        // The bound object is captured, so a tap reports that row's id, or 0 when "id" is missing.
        h.itemView.setOnClickListener(v -> listener.onDocClick(d.optInt("id")));
    }

    @Override
    public int getItemCount() {
        return docs.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title, tag, ext, views;

        VH(View v) {
            super(v);
            cover = v.findViewById(R.id.cover);
            title = v.findViewById(R.id.title);
            tag = v.findViewById(R.id.tag);
            ext = v.findViewById(R.id.ext);
            views = v.findViewById(R.id.views);
        }
    }
}
