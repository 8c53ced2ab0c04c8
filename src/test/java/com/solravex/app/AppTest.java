/*
 * Base class for the app's Robolectric tests. A static block starts the Backend once per test JVM
 * and sets the system property solravex.api to its URL before any subclass test runs. The helpers
 * drive screens as a user does and wait for asynchronous replies by pumping the main looper. Rows
 * are read by binding them through the adapter, so assertions don't depend on what has been laid
 * out.
 */
package com.solravex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solravex.stub.Backend;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starts the backend stand-in once and points ApiClient at it; helpers the screen tests share. */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Shared by all tests, so state stored by one test, such as feedback or registered users,
     * stays for later ones.
     */
    static final Backend BACKEND;

    static {
        try {
            BACKEND = Backend.start();
        } catch (Exception e) {
            // Wraps the checked failure, because a static initializer cannot throw one.
            throw new IllegalStateException(e);
        }
        System.setProperty("solravex.api", BACKEND.url());
    }

    /** Runs the main looper (and its clock) until done holds: replies arrive from other threads. */
    static void waitFor(BooleanSupplier done) {
        // Fifteen seconds of wall time bound the wait.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            // The latest toast usually carries the error message that explains the timeout.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; last toast: " + toast());
            // Advances the looper's clock by 100 ms each round, so posted and delayed tasks run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The short sleep gives other threads time to deliver.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void waitToast(String text) {
        // Passes as soon as the latest toast has that text; a null toast never matches, because
        // text is the receiver.
        waitFor(() -> text.equals(toast()));
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Starts that screen with those extras. */
    static <T extends Activity> T open(Class<T> type, Intent extras) {
        // setClass on the given Intent points it at the activity and keeps its extras; setup runs
        // create, start and resume.
        return Robolectric.buildActivity(type, extras.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /** Logs in through LoginActivity, as a user does. */
    static void logIn(String name) {
        // Uses a separate LoginActivity; the Session it saves is what other screens read
        // afterwards.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        type(root, R.id.lgUname, name);
        // Every login in the tests uses this password.
        type(root, R.id.lgUpass, "secret-pass");
        root.findViewById(R.id.btnDoLogin).performClick();
        // Login finishes the activity only on success, so this waits for the reply.
        waitFor(a::isFinishing);
    }

    static RecyclerView list(Activity a) {
        return a.findViewById(R.id.rv);
    }

    static int count(Activity a) {
        return list(a).getAdapter().getItemCount();
    }

    /** The row at that position as its adapter makes and binds it, laid out or not. */
    static View row(Activity a, int position) {
        // A raw cast so createViewHolder and bindViewHolder accept the holder, hence the
        // class-level unchecked suppression.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list(a).getAdapter();
        // The row is created fresh with the list as parent and is never attached.
        RecyclerView.ViewHolder h = adapter.createViewHolder(list(a), adapter.getItemViewType(position));
        adapter.bindViewHolder(h, position);
        return h.itemView;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
        // Depth-first, parent before children, so the order follows the view tree.
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    static <T extends View> List<T> find(View v, Class<T> type) {
        return find(v, type, new ArrayList<>());
    }
}
