/*
 * Checks the guide tab, the guide detail and guide search through Robolectric, reusing the
 * discount tests' launcher and HTML helpers. mainOnGuides opens the launcher, waits for the
 * discounts, switches to the guide tab and waits for its first 20 guides. loaded waits for a guide
 * detail's HTML. The tests read paging state from the screens' END and page fields.
 */
package com.selnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolor.activity.GuideDetailActivity;
import com.selnolor.activity.GuideListFragment;
import com.selnolor.activity.GuideSearchActivity;
import com.selnolor.activity.MainActivity;
import com.selnolor.bean.Guide;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class GuideTest extends AppTestCase {

    static MainActivity mainOnGuides() throws InterruptedException {
        MainActivity main = DiscountTest.mainWithDiscounts();
        main.findViewById(R.id.tab_guide).performClick();
        // The fragment swap and the guide request are both asynchronous, so the test waits for the
        // fragment type and for the 20 rows.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GuideListFragment
                && rows(main.findViewById(R.id.list)) == 20);
        return main;
    }

    static GuideDetailActivity loaded(GuideDetailActivity detail) throws InterruptedException {
        // A guide detail has no comment list, so only the HTML is awaited.
        waitFor(() -> !DiscountTest.html(detail).isEmpty());
        return detail;
    }

    @Test
    public void browseGuidesLoadsMoreRefreshesAndOpens() throws Exception {
        MainActivity main = mainOnGuides();
        // The title bar switches to the guide heading when this tab is shown.
        assertEquals("攻略", ((TextView) main.findViewById(R.id.nav_titlie)).getText().toString());
        ListView list = main.findViewById(R.id.list);
        // Selecting row 19 loads a second and last page of 2 guides, which sets END.
        list.setSelection(19);
        GuideListFragment fragment = (GuideListFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> rows(list) == 22 && (boolean) ReflectionHelpers.getField(fragment, "END"));
        tapFooter(list);
        assertNull(shadowOf(main).getNextStartedActivity());
        // A refresh resets the list to the first 20 guides.
        fragment.onRefresh();
        waitFor(() -> rows(list) == 20);

        list.performItemClick(null, 1, 1);
        // peek leaves the intent in place, so follow can still start it below.
        Intent intent = shadowOf(main).peekNextStartedActivity();
        // Row 1's guide passes its id, title and token as extras.
        assertEquals("102", intent.getStringExtra("gid"));
        assertEquals("冬季羽绒服选购", intent.getStringExtra("title"));
        assertEquals("g102", intent.getStringExtra("token"));
        loaded(follow(main, GuideDetailActivity.class));
    }

    @Test
    public void guideDetailShowsContentAndShares() throws Exception {
        // Built with Gson from JSON that has no cover_image_url, so null is passed for the cover.
        Guide guide = new com.google.gson.Gson().fromJson("{\"guide_id\":\"103\",\"title\":\"家用咖啡机入门\","
                + "\"intro\":\"家用咖啡机入门的要点\",\"token\":\"g103\"}", Guide.class);
        GuideDetailActivity detail = loaded(Robolectric.buildActivity(GuideDetailActivity.class,
                GuideDetailActivity.GuideViewIntent(RuntimeEnvironment.getApplication(), "guide", guide.getGuide_id(),
                        guide.getTitle(), guide.getIntro(), guide.getCover_image_url(), guide.getToken())).setup().get());
        // The HTML holds the title in h3 and the guide content fetched for token g103, which
        // differs from the intro.
        assertTrue(DiscountTest.html(detail).contains("<h3>家用咖啡机入门</h3><p>家用咖啡机入门：先看预算，再看口碑。</p>"));

        // img_right opens the share panel; item 0 joins WeChat, the title, the intro and the
        // guide's mobile link.
        tap(detail.findViewById(R.id.img_right));
        ListView panel = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("微信\n家用咖啡机入门\n家用咖啡机入门的要点\nhttp://www.deals-site.example/mobile/gdetail.php?token=g103",
                panel.getItemAtPosition(0));
    }

    @Test
    public void searchGuidesByKeywordThenOpen() throws Exception {
        MainActivity main = mainOnGuides();
        GuideSearchActivity search = search(main, GuideSearchActivity.class, "羽绒服");
        ListView list = search.findViewById(R.id.list);
        waitFor(() -> rows(list) == 1);
        // the empty page after the last one ends the loading of more
        waitFor(() -> (boolean) ReflectionHelpers.getField(search, "END"));
        // One page of results and then an empty page that sets END leave the page counter at 2.
        assertEquals(2, (int) ReflectionHelpers.getField(search, "page"));
        assertEquals("冬季羽绒服选购", ((Guide) list.getItemAtPosition(0)).getTitle());
        ((TextView) search.findViewById(R.id.search_edit)).setText("咖啡");
        // A new search from the button replaces the results and opens no screen.
        tap(search.findViewById(R.id.search_button));
        assertNull(shadowOf(search).getNextStartedActivity());
        waitFor(() -> "家用咖啡机入门".equals(((Guide) list.getItemAtPosition(0)).getTitle()));
        // Clicking row 0 opens the detail for the coffee machine guide.
        list.performItemClick(null, 0, 0);
        GuideDetailActivity detail = loaded(follow(search, GuideDetailActivity.class));
        assertTrue(DiscountTest.html(detail).contains("<h3>家用咖啡机入门</h3>"));
    }
}
