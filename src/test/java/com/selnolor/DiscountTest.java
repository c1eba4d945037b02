/*
 * Checks the discount screens through Robolectric: the paged list on the launcher, the detail with
 * its comments, favourite, share panel and mall link, and keyword search. The other test classes
 * reuse the static helpers here. mainWithDiscounts waits for the first page of 20, detail builds a
 * detail screen for a token, and loaded waits for that screen's HTML and comments. html reads the
 * last HTML a screen's webView field was given, which is how the content checks see the rendered
 * page.
 */
package com.selnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;


import com.selnolor.activity.CommentListActivity;
import com.selnolor.activity.DiscountDetailActivity;
import com.selnolor.activity.DiscountListFragment;
import com.selnolor.activity.DiscountSearchActivity;
import com.selnolor.activity.MainActivity;
import com.selnolor.activity.WebViewActivity;
import com.selnolor.bean.Discount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class DiscountTest extends AppTestCase {

    static MainActivity mainWithDiscounts() throws InterruptedException {
        return mainWithDiscounts(Robolectric.buildActivity(MainActivity.class));
    }

    /**
     * Sets the activity up and waits until the list exists and holds 20 rows, one full first page.
     */
    static MainActivity mainWithDiscounts(ActivityController<MainActivity> controller) throws InterruptedException {
        MainActivity main = controller.setup().get();
        waitFor(() -> main.findViewById(R.id.list) != null && rows(main.findViewById(R.id.list)) == 20);
        return main;
    }

    static String html(Object activity) {
        WebView webView = ReflectionHelpers.getField(activity, "webView");
        // Returns an empty string until loadDataWithBaseURL has been called, so callers can wait
        // on isEmpty.
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** Waits until the detail's content and its comments, or the empty view, have arrived. */
    static DiscountDetailActivity loaded(DiscountDetailActivity detail) throws InterruptedException {
        // A discount without comments never gets rows, so a visible empty view also counts as
        // arrived.
        waitFor(() -> !html(detail).isEmpty() && (rows(detail.findViewById(R.id.commentlist)) > 0
                || detail.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE));
        return detail;
    }

    static DiscountDetailActivity detail(String token) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        return loaded(Robolectric.buildActivity(DiscountDetailActivity.class,
                DiscountDetailActivity.DiscountViewIntent(app, "discount", token)).setup().get());
    }

    @Test
    public void browseLoadsMoreAndRefreshes() throws Exception {
        MainActivity main = mainWithDiscounts();
        ListView list = main.findViewById(R.id.list);
        assertEquals("Kindle 电子书阅读器", ((Discount) list.getItemAtPosition(0)).getTitle());
        DiscountListFragment fragment = (DiscountListFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // a page that fails offline is asked for again, and the empty page after the last ends the loading
        scrollOffline(list, 19);
        list.setSelection(19);
        waitFor(() -> rows(list) == 25);
        assertEquals("d21", ((Discount) list.getItemAtPosition(20)).getToken());
        // A tap on the loading footer must not open a detail, and the empty page after the last
        // one then sets END.
        tapFooter(list);
        waitFor(() -> (boolean) ReflectionHelpers.getField(fragment, "END"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // The offline refresh stops the spinner, and the online refresh then goes back to a single
        // page of 20.
        refreshOffline(main, fragment);
        fragment.onRefresh();
        waitFor(() -> rows(list) == 20);
    }

    @Test
    public void detailShowsContentCommentsAndJoinsHistory() throws Exception {
        MainActivity main = mainWithDiscounts();
        ((ListView) main.findViewById(R.id.list)).performItemClick(null, 0, 0);
        DiscountDetailActivity detail = loaded(follow(main, DiscountDetailActivity.class));
        // The detail HTML puts the title in h3 and the content in a paragraph.
        assertTrue(html(detail).contains("<h3>Kindle 电子书阅读器</h3><p>Kindle 电子书阅读器 到手价 558 元。</p>"));
        assertEquals(2, rows(detail.findViewById(R.id.commentlist)));
        assertEquals(View.GONE, detail.findViewById(R.id.empty_view).getVisibility());
        // Opening a detail adds it to the JSON history stored under discountList in MyPrefs.
        String history = detail.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("discountList", "");
        assertTrue(history, history.contains("\"token\":\"d1\""));
    }

    @Test
    public void detailWithoutCommentsShowsEmptyView() throws Exception {
        // d4 has no comments, so the empty view is shown instead of rows.
        assertEquals(View.VISIBLE, detail("d4").findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void allCommentsListsAndRefreshes() throws Exception {
        DiscountDetailActivity detail = detail("d1");
        tap(detail.findViewById(R.id.comments));
        CommentListActivity comments = follow(detail, CommentListActivity.class);
        ListView list = comments.findViewById(R.id.list);
        // Both comments fit on one page, so END is set without more paging; an offline refresh
        // must still stop the spinner.
        waitFor(() -> rows(list) == 2 && (boolean) ReflectionHelpers.getField(comments, "END"));
        refreshOffline(comments, comments);
    }

    @Test
    public void goToMallLoadsGolinkOrRendersDetail() throws Exception {
        DiscountDetailActivity detail = detail("d1");
        // d1 has a golink, so the web view loads that URL directly.
        detail.findViewById(R.id.go_mall).performClick();
        WebViewActivity mall = follow(detail, WebViewActivity.class);
        assertEquals("http://mall.example/item/1", shadowOf((WebView) mall.findViewById(R.id.webView1)).getLastLoadedUrl());

        // d2 has no golink, so the web view renders the discount's HTML instead.
        DiscountDetailActivity noLink = detail("d2");
        noLink.findViewById(R.id.go_mall).performClick();
        WebViewActivity rendered = follow(noLink, WebViewActivity.class);
        waitFor(() -> html(rendered).contains("<h3>iPhone 15 手机壳</h3>"));
    }

    @Test
    public void favouriteNeedsLoginThenToastsServerMessage() throws Exception {
        DiscountDetailActivity detail = detail("d6");
        CheckBox favor = detail.findViewById(R.id.favor_btn);
        // Without a uid, the favourite box stays unchecked and only a login toast appears.
        tap(favor);
        assertFalse(favor.isChecked());
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        // The uid is written before a new detail screen is built; the favourite then reaches the
        // server, and the server's message is shown as a toast.
        detail.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("uid", "1").commit();
        DiscountDetailActivity loggedIn = detail("d6");
        tap(loggedIn.findViewById(R.id.favor_btn));
        waitForToast("收藏成功");
    }

    @Test
    public void shareShowsPanelWithDiscount() throws Exception {
        DiscountDetailActivity detail = detail("d1");
        tap(detail.findViewById(R.id.share));
        ListView panel = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The suffix shared by each panel item: title, price with a yen sign, and the mobile
        // detail link for token d1.
        String link = "\nKindle 电子书阅读器\n¥558\nhttp://www.selnolor.com/mobile/pdetail.php?token=d1";
        assertEquals("微信" + link, panel.getItemAtPosition(0));
        assertEquals("朋友圈" + link, panel.getItemAtPosition(1));

        // A detail whose load failed offline must still accept a share tap once its dialog is
        // gone; tap asserts that performClick returned true.
        network(false);
        DiscountDetailActivity failed = Robolectric.buildActivity(DiscountDetailActivity.class,
                DiscountDetailActivity.DiscountViewIntent(detail, "discount", "d1")).setup().get();
        waitFor(() -> ReflectionHelpers.getField(failed, "dialog") == null);
        tap(failed.findViewById(R.id.share));
    }

    @Test
    public void searchByKeywordThenOpenResult() throws Exception {
        MainActivity main = mainWithDiscounts();
        DiscountSearchActivity search = search(main, DiscountSearchActivity.class, "kindle");
        ListView list = search.findViewById(R.id.list);
        // The keyword kindle matches two discounts, both on the first page, so END is set.
        waitFor(() -> rows(list) == 2 && (boolean) ReflectionHelpers.getField(search, "END"));
        assertEquals("Kindle 保护套", ((Discount) list.getItemAtPosition(1)).getTitle());
        tapFooter(list);
        // A footer tap opens nothing, while clicking position 1 opens the second result.
        assertNull(shadowOf(search).getNextStartedActivity());
        list.performItemClick(null, 1, 1);
        DiscountDetailActivity detail = loaded(follow(search, DiscountDetailActivity.class));
        assertTrue(html(detail).contains("<h3>Kindle 保护套</h3>"));
    }
}
