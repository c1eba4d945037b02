/*
 * Drives the account tab, login, logout and the account's lists through Robolectric against the
 * API stub set up in AppTestCase. Helpers put a login into the MyPrefs file, open MainActivity on
 * the account tab once the first discount page has loaded, and follow the activity each tap
 * starts. The list tests read tokens back from the ListView's Discount items and check paging
 * through the screens' END and page fields.
 */
package com.selnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolor.activity.DiscountDetailActivity;
import com.selnolor.activity.DiscountListActivity;
import com.selnolor.activity.LoginActivity;
import com.selnolor.activity.MainActivity;
import com.selnolor.activity.MyAccountFragment;
import com.selnolor.bean.Discount;
import com.selnolor.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;

public class AccountTest extends AppTestCase {

    /**
     * Uses the same file name as LoginActivity.MyPREFERENCES, so the tests read exactly what the
     * app writes.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Stores a login the way a successful login would; for example, uid 1 gets the username user1.
     */
    private static void loggedIn(String uid, String nickname) {
        prefs().edit().putString("uid", uid).putString("username", "user" + uid).putString("nickname", nickname).commit();
    }

    /** The launcher activity with the account tab shown. */
    private static MainActivity account(ActivityController<MainActivity> controller) throws InterruptedException {
        // Reuses the discount tab's wait for its 20 rows, then switches to the account tab.
        MainActivity main = DiscountTest.mainWithDiscounts(controller);
        main.findViewById(R.id.tab_account).performClick();
        // Fragment transactions commit asynchronously, so the test waits until the container
        // actually holds MyAccountFragment.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MyAccountFragment);
        return main;
    }

    private static MainActivity account() throws InterruptedException {
        return account(Robolectric.buildActivity(MainActivity.class));
    }

    /**
     * Taps an account entry and checks that the DiscountListActivity it starts shows the expected
     * title.
     */
    private static DiscountListActivity openList(int control, String title) throws InterruptedException {
        MainActivity main = account();
        tap(main.findViewById(control));
        DiscountListActivity list = follow(main, DiscountListActivity.class);
        assertEquals(title, ((TextView) list.findViewById(R.id.nav_titlie)).getText().toString());
        return list;
    }

    /**
     * Reads the token of the Discount at that list position.
     */
    private static String token(Activity screen, int position) {
        return ((Discount) ((ListView) screen.findViewById(R.id.list)).getItemAtPosition(position)).getToken();
    }

    @Test
    public void loginRefusesEmptyAndWrongThenShowsNickname() throws Exception {
        // The controller is kept so that the test can pause and resume the launcher later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = account(controller);
        tap(main.findViewById(R.id.btn_login));
        LoginActivity login = follow(main, LoginActivity.class);
        // Both fields are still empty, so the click is refused locally with the prompt toast.
        tap(login.findViewById(R.id.login));
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.username)).setText("xiaoming");
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        tap(login.findViewById(R.id.login));
        // For a wrong password, the server's message arrives as a toast and the login screen stays
        // open.
        waitForToast("用户名或密码错误");
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        tap(login.findViewById(R.id.login));
        // The correct password finishes the screen with RESULT_OK after uid 1 and the username
        // have been written to MyPrefs.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("1", prefs().getString("uid", ""));
        assertEquals("xiaoming", prefs().getString("username", ""));

        // The account tab shows the stored nickname, with only the logout button visible, after
        // the launcher is paused and resumed.
        controller.pause().resume();
        assertEquals("小明", ((TextView) main.findViewById(R.id.name)).getText().toString());
        assertTrue(main.findViewById(R.id.btn_logout).isShown());
        assertFalse(main.findViewById(R.id.btn_login).isShown());
    }

    @Test
    public void logoutClearsUserAfterConfirming() throws Exception {
        loggedIn("1", "小明");
        MainActivity main = account();
        tap(main.findViewById(R.id.btn_logout));
        // Confirms the logout dialog with its positive button.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // The three values join into an empty string only if each one is stored as empty; a
        // removed key would read null and give nullnullnull.
        assertEquals("", prefs().getString("uid", null) + prefs().getString("username", null) + prefs().getString("nickname", null));
        assertTrue(main.findViewById(R.id.btn_login).isShown());
        assertFalse(main.findViewById(R.id.btn_logout).isShown());
    }

    @Test
    public void favouritesAndCommentsNeedLogin() throws Exception {
        MainActivity main = account();
        tap(main.findViewById(R.id.fav_textview));
        // Without a uid, each entry only shows a login toast and starts no screen.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        // Clears the toast so the second assertion cannot pass on the first one.
        ShadowToast.reset();
        tap(main.findViewById(R.id.comment_textview));
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void myFavouritesListsWhatWasFavourited() throws Exception {
        loggedIn("2", "阿花");
        // Favourites discount d7 from its detail screen as user 2.
        tap(DiscountTest.detail("d7").findViewById(R.id.favor_btn));
        waitForToast("收藏成功");
        DiscountListActivity favourites = openList(R.id.fav_textview, "我的收藏");
        ListView list = favourites.findViewById(R.id.list);
        waitFor(() -> rows(list) == 1);
        assertEquals("d7", token(favourites, 0));

        // more, from another device: a refresh shows a full page, and a page that failed offline loads later
        for (int i = 1; i <= 21; i++) {
            // Records favourites d1 to d21 directly with the API through the same proxy setting
            // the app uses; d7 is among them, and the test expects 21 rows in all.
            URI.create("http://www.selnolor.com/api.php?fun=favorite&uid=2&token=d" + i).toURL().openStream().close();
        }
        // An offline refresh must still stop the spinner; the online refresh after it shows a
        // first page of 20.
        refreshOffline(favourites, favourites);
        favourites.onRefresh();
        waitFor(() -> rows(list) == 20);
        // The request for the second page fails while offline; selecting row 19 again once online
        // retries it and adds the last row.
        scrollOffline(list, 19);
        list.setSelection(19);
        waitFor(() -> rows(list) == 21 && (boolean) ReflectionHelpers.getField(favourites, "END"));
        // After the second page the screen has stopped paging, with its counter at 2.
        assertEquals(2, (int) ReflectionHelpers.getField(favourites, "page"));
    }

    @Test
    public void myCommentsListsCommentedDiscounts() throws Exception {
        loggedIn("1", "小明");
        DiscountListActivity comments = openList(R.id.comment_textview, "我的评论");
        // User 1's comments cover two discounts, listed as d1 and then d3.
        waitFor(() -> rows(comments.findViewById(R.id.list)) == 2);
        assertEquals("d1", token(comments, 0));
        assertEquals("d3", token(comments, 1));
    }

    @Test
    public void historyListsOpenedDiscountsNewestFirstOnce() throws Exception {
        // Opening d1, d2 and then d1 again should list d1 once, at the top, followed by d2.
        for (String token : new String[] {"d1", "d2", "d1"}) {
            DiscountTest.detail(token);
        }
        DiscountListActivity history = openList(R.id.history_textview, "浏览历史");
        assertEquals(2, rows(history.findViewById(R.id.list)));
        assertEquals("d1", token(history, 0));
        assertEquals("d2", token(history, 1));
    }

    @Test
    public void shareAppShowsPanel() throws Exception {
        MainActivity main = account();
        tap(main.findViewById(R.id.write_comment));
        ListView panel = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The first panel item joins the WeChat label, the app name, a slogan and the app's link
        // with newlines.
        assertEquals("微信\n省钱控\n超值网购商品精选,网购必备神器\nhttp://www.shop-host.example", panel.getItemAtPosition(0));
    }

    @Test
    public void rateAppOpensMarket() throws Exception {
        MainActivity main = account();
        tap(main.findViewById(R.id.rate_textview));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Rating opens the market details page for the app's own package.
        assertEquals("market://details?id=com.selnolor", intent.getDataString());
    }

    @Test
    public void weChatCallbackIsRegisteredAndFinishes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The WeChat callback activity must be exported so that an outside app can start it, and
        // it must finish right after setup.
        assertTrue(app.getPackageManager().getActivityInfo(
                new ComponentName(app, "com.selnolor.wxapi.WXEntryActivity"), 0).exported);
        assertTrue(Robolectric.setupActivity(WXEntryActivity.class).isFinishing());
    }
}
