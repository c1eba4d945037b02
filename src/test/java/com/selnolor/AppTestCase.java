package com.selnolor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import apistub.ApiStub;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the screen tests share: the API stand-in, and the ways a user waits, taps and moves on. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    private static String apiPort;

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStub.start();
        apiPort = System.getProperty("http.proxyPort");
    }

    /** Lets a request that the screen still has in flight come back before the next test. */
    @After
    public void settle() throws InterruptedException {
        network(true);
        letRequestsReturn();
    }

    private static void letRequestsReturn() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(30);
        }
    }

    /** Runs the main looper, where xUtils delivers its answers, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A tap as a user makes it: xUtils drops a click within 300 ms of the one before. */
    protected static void tap(View view) throws InterruptedException {
        Thread.sleep(320);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one asked for, as the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(String.valueOf(intent), intent != null && expected.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Drops the network, so that each request fails as it would offline, or brings it back. */
    protected static void network(boolean up) {
        System.setProperty("http.proxyPort", up ? apiPort : "1");
    }

    /** Scrolls the list to the given row while the network is down, so that the screen's request for more fails. */
    protected static void scrollOffline(ListView list, int position) throws InterruptedException {
        network(false);
        list.setSelection(position);
        letRequestsReturn();
        network(true);
    }

    /** A pull to refresh while the network is down, which ends when the spinner stops. */
    protected static void refreshOffline(Activity screen, SwipeRefreshLayout.OnRefreshListener refreshed) throws InterruptedException {
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_refresh_layout);
        network(false);
        swipe.setRefreshing(true);
        refreshed.onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        network(true);
    }

    /** A finger's tap on the list's footer, which the list would turn into an item click. */
    protected static void tapFooter(ListView list) {
        list.setSelection(list.getCount() - 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View footer = list.getChildAt(list.getChildCount() - 1);
        long now = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = (footer.getTop() + footer.getBottom()) / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The list's rows, without its header and footer views. */
    protected static int rows(View list) {
        ListView listView = (ListView) list;
        return listView.getCount() - listView.getHeaderViewsCount() - listView.getFooterViewsCount();
    }

    /** Opens the search screen with nav_right, types the keyword and sends the IME's search action. */
    protected static <T extends Activity> T search(Activity main, Class<T> screen, String keyword) throws InterruptedException {
        tap(main.findViewById(R.id.nav_right));
        T search = follow(main, screen);
        EditText edit = search.findViewById(R.id.search_edit);
        edit.setText(keyword);
        shadowOf(search).setCurrentFocus(edit);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return search;
    }

    protected static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
