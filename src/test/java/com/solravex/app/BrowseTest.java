/*
 * Drives the search, category and detail screens against the backend through AppTest helpers. It
 * checks list counts, row text, dialogs and what the backend stored. Counts such as 8 and then 9
 * or 11 reflect a first page plus the next page that the scroll listener requests, so the tests
 * depend on the backend's page size and data. Each test opens its activities with open and waits
 * for replies with waitFor or waitToast.
 */
package com.solravex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BrowseTest extends AppTest {

    /** A keyword with no hit, a keyword's results and their next page (an empty keyword between), a new keyword, the kn extra. */
    @Test
    public void searchFindsAndPages() {
        // An empty Intent carries no keyword extra, so nothing loads until the user searches.
        SearchActivity a = open(SearchActivity.class, new Intent());
        EditText et = a.findViewById(R.id.etSearch);
        et.setText("不存在的词");
        // Searching from the keyboard action takes the same path as the button.
        et.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        waitToast("没有找到相关文档");

        et.setText("学");
        a.findViewById(R.id.btnSearch).performClick();
        // The first page of matching results.
        waitFor(() -> count(a) == 8);
        et.setText("   ");
        a.findViewById(R.id.btnSearch).performClick();
        // Checked without waiting, so a blank keyword is refused without a reply, and the list
        // keeps its rows for the scroll below.
        assertEquals("请输入关键词", toast());
        // A large scroll reaches the end and asks for page two, which adds one row.
        list(a).scrollBy(0, 5000);
        waitFor(() -> count(a) == 9);
        // Every result title contains the keyword.
        for (int i = 0; i < 9; i++) assertTrue(text(row(a, i), R.id.title).contains("学"));

        // A new keyword sent while the old one's next page is loading replaces the list.
        et.setText("学");
        a.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> count(a) == 8);
        // Scrolling up and then down fires the next-page request again, and it is still in flight
        // when the new keyword goes out.
        list(a).scrollBy(0, -5000);
        list(a).scrollBy(0, 5000);
        et.setText("合同");
        a.findViewById(R.id.btnSearch).performClick();
        // Only the new keyword's rows remain; a late page-two reply for the old keyword must not
        // add to them.
        waitFor(() -> count(a) == 3);
        for (int i = 0; i < 3; i++) assertTrue(text(row(a, i), R.id.title).contains("合同"));

        // Opening with a "kn" extra searches at once, without typing.
        SearchActivity b = open(SearchActivity.class, new Intent().putExtra("kn", "合同"));
        waitFor(() -> count(b) == 3);
    }

    /** A category's docs and child chips; a chip switches list and title; "全部" goes back; paging. */
    @Test
    public void categoryChipsSwitchAndPage() {
        // The category's id and name come as extras, as the home chips send them.
        TypeActivity a = open(TypeActivity.class, new Intent().putExtra("id", 1).putExtra("name", "教育资料"));
        LinearLayout chips = a.findViewById(R.id.childChips);
        // Waits for both the first page and the child chips, the first of which is the
        // all-category chip.
        waitFor(() -> count(a) == 8 && chips.getChildCount() == 4);
        assertEquals("教育资料", a.getTitle().toString());
        assertEquals("全部", ((TextView) chips.getChildAt(0)).getText().toString());
        list(a).scrollBy(0, 5000);
        // Page two adds three rows.
        waitFor(() -> count(a) == 11);

        chips.getChildAt(2).performClick();
        // The title changes on tap, before the reply arrives.
        assertEquals("中学", a.getTitle().toString());
        waitFor(() -> count(a) == 4);
        for (int i = 0; i < 4; i++) assertTrue(text(row(a, i), R.id.title).matches(".*(中|高).*"));
        // Switching category leaves the chips row unchanged.
        assertEquals(4, chips.getChildCount());

        chips.getChildAt(0).performClick();
        waitFor(() -> count(a) == 8);
        assertEquals("全部", a.getTitle().toString());

        // A chip tapped while the next page is loading still loads its own category.
        list(a).scrollBy(0, 5000);
        chips.getChildAt(2).performClick();
        waitFor(() -> count(a) == 4);
        for (int i = 0; i < 4; i++) assertTrue(text(row(a, i), R.id.title).matches(".*(中|高).*"));
    }

    /** Header, preview images and related docs of a paid doc; a related doc opens a new detail. */
    @Test
    public void detailShowsHeaderPreviewsAndRelated() {
        // A paid document. One adapter holds a header row, preview rows, a section title and
        // related rows, nine rows in all.
        DetailActivity a = open(DetailActivity.class, new Intent().putExtra("id", 5));
        waitFor(() -> count(a) == 9);
        View header = row(a, 0);
        assertEquals("高中化学方程式汇总", text(header, R.id.detailTitle));
        // The meta line joins paid status, category, format, read count and price.
        assertEquals("付费 · 中学 · docx · 1850 阅读 · ¥5.0", text(header, R.id.detailMeta));
        assertEquals("立即购买 ¥5.0", text(header, R.id.btnBuy));
        assertEquals(View.VISIBLE, header.findViewById(R.id.btnBuy).getVisibility());
        // Row 3 is a preview, and its image arrives from the backend through ImageLoader.
        ImageView preview = row(a, 3).findViewById(R.id.preview);
        waitFor(() -> preview.getDrawable() != null);
        assertEquals("相关文档", text(row(a, 4), R.id.sectionTitle));
        assertEquals("小学数学应用题100道", text(row(a, 5), R.id.relTitle));

        // Clicking a related row starts another detail screen for that document's id, not the
        // current one.
        row(a, 5).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("id", 0));

        DetailActivity free = open(DetailActivity.class, new Intent().putExtra("id", 1));
        waitFor(() -> count(free) > 1);
        // A free document hides the buy button.
        assertEquals(View.GONE, row(free, 0).findViewById(R.id.btnBuy).getVisibility());
    }

    /** An unknown doc id shows the stand-in's message (an HTTP 404 with a msg). */
    @Test
    public void detailOfUnknownDocShowsServerMessage() {
        open(DetailActivity.class, new Intent().putExtra("id", 999));
        // The error body's msg reaches the user instead of a status-only message.
        waitToast("文档不存在或已下架");
    }

    /** Copy link; feedback refused when empty, then sent and stored. */
    @Test
    public void copyLinkAndFeedback() {
        DetailActivity a = open(DetailActivity.class, new Intent().putExtra("id", 12));
        waitFor(() -> count(a) > 1);
        row(a, 0).findViewById(R.id.btnCopy).performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link is the site address with the document id appended.
        assertEquals("https://www.docs.example/wenku/12", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("链接已复制", toast());

        // Backend storage is shared across tests, so the count is taken before and compared after.
        int stored = BACKEND.feedback.size();
        row(a, 0).findViewById(R.id.btnFeedback).performClick();
        AlertDialog empty = (AlertDialog) ShadowDialog.getLatestDialog();
        // Submitting with nothing typed is refused with a toast asking for content.
        empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitToast("请填写建议内容");

        row(a, 0).findViewById(R.id.btnFeedback).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fields come in view-tree order: content first, contact second.
        List<EditText> fields = find(dialog.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("第3页缺字");
        fields.get(1).setText("qq 10001");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitToast("感谢您的反馈，我们会尽快处理");
        assertEquals(stored + 1, BACKEND.feedback.size());
        Map<String, String> sent = BACKEND.feedback.get(stored);
        assertEquals("12", sent.get("wen_id"));
        assertEquals("第3页缺字", sent.get("content"));
        assertEquals("qq 10001", sent.get("contact"));
        // The request carries a token field, which is checked only for presence.
        assertNotNull(sent.get("token"));
    }
}
