/*
 * Drives MainActivity's home and profile screens: categories and the hot list on start, the free
 * tab with paging and refresh, and the profile's switch between logged-out and logged-in views.
 * The controller is kept so a test can pause and resume the activity, which makes the profile
 * fragment reread Session after a login elsewhere. Started activities are checked through the
 * shadow's next-started intent rather than run.
 */
package com.solravex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTest {

    /**
     * setup runs create through resume, so the home fragment is in place and its first requests
     * are out when a test starts.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity a = controller.get();

    private String title(int i) {
        // Rows come from the home grid's adapter, reached through the activity's views.
        return text(row(a, i), R.id.title);
    }

    private Intent started() {
        // Each call consumes the next recorded intent, so calls match taps in order.
        return shadowOf(a).getNextStartedActivity();
    }

    /** The README's start runs it and prints what the first screen shows. */
    @Test
    public void startShowsCategoriesAndHotDocs() {
        LinearLayout chips = a.findViewById(R.id.chips);
        // Three category chips plus the first page of hot documents.
        waitFor(() -> chips.getChildCount() == 3 && count(a) == 8);
        StringBuilder screen = new StringBuilder(a.getTitle() + "\n分类:");
        for (int i = 0; i < chips.getChildCount(); i++) screen.append(' ').append(((TextView) chips.getChildAt(i)).getText());
        screen.append("\n热门文档:");
        for (int i = 0; i < count(a); i++) screen.append("\n  ").append(title(i));
        // Prints the title, chips and document titles as a readable snapshot of the screen.
        System.out.println(screen);

        assertEquals("房屋租赁合同范本", title(0));
        // The second chip starts TypeActivity with its id and name.
        chips.getChildAt(1).performClick();
        Intent type = started();
        assertEquals(TypeActivity.class.getName(), type.getComponent().getClassName());
        assertEquals(2, type.getIntExtra("id", 0));
        assertEquals("办公文书", type.getStringExtra("name"));
        a.findViewById(R.id.btnSearch).performClick();
        assertEquals(SearchActivity.class.getName(), started().getComponent().getClassName());
    }

    /** The free tab, the next page on scroll, refresh back to page 1, a doc opens its detail. */
    @Test
    public void freeTabPagesRefreshesAndOpensDetail() {
        waitFor(() -> count(a) == 8);
        a.findViewById(R.id.tabFree).performClick();
        // The title check makes sure the free list has replaced the hot one, since both first
        // pages have eight rows.
        waitFor(() -> count(a) == 8 && "小学数学应用题100道".equals(title(0)));
        list(a).scrollBy(0, 5000);
        // Page two of the free list adds five rows.
        waitFor(() -> count(a) == 13);
        a.findViewById(R.id.refresh).performClick();
        // Refresh reloads page 1, replacing the thirteen rows.
        waitFor(() -> count(a) == 8);
        for (int i = 0; i < 8; i++) assertEquals("免费", text(row(a, i), R.id.tag));
        row(a, 0).performClick();
        Intent detail = started();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("id", 0));
    }

    /** Logged out -> login; back logged in -> name and VIP; logout; the site opens. */
    @Test
    public void profileFollowsLoginAndLogout() {
        a.findViewById(R.id.navProfile).performClick();
        // Runs the pending fragment transaction so the profile views exist.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.loginBox).getVisibility());
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());

        // Logs in through a separate LoginActivity, whose saved Session is shared.
        logIn("demo");
        // Pausing and resuming fires ProfileFragment.onResume, which renders the session and asks
        // for user info.
        controller.pause().resume();
        TextView vip = a.findViewById(R.id.tvVip);
        // Waits for the render that follows login.
        waitFor(() -> vip.getText().length() > 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.userBox).getVisibility());
        assertEquals("demo", ((TextView) a.findViewById(R.id.tvUserName)).getText().toString());
        assertEquals("VIP 会员，到期 2027-06-30", vip.getText().toString());
        // The avatar loads from the URL stored in the session.
        waitFor(() -> ((ImageView) a.findViewById(R.id.ivAvatar)).getDrawable() != null);

        a.findViewById(R.id.btnLogout).performClick();
        // Logout renders at once, with no request needed.
        assertEquals(View.VISIBLE, a.findViewById(R.id.loginBox).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.userBox).getVisibility());

        a.findViewById(R.id.btnOpenSite).performClick();
        assertEquals("https://www.docs.example/", started().getDataString());
        // The latest toast is still the one from logging in, because nothing since has shown a
        // toast.
        assertEquals("登录成功", toast());
    }
}
