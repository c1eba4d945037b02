/*
 * Account screen that switches between logged-in and logged-out views using a nickname and uid
 * kept in private preferences. onResume reloads both values and sets the button visibility. The
 * favourites and comments entries need a non-empty uid, while history is open to everyone. Logout,
 * after a confirmation dialog, blanks the stored values and the fields and shows the login button
 * again. Other entries share the app through a helper, open the store page for this package, or
 * start the login screen, and most clicks are logged as analytics events.
 */
package com.selnolor.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnolor.BuildConfig;
import com.selnolor.R;
import com.selnolor.helper.ShareHelper;
import com.umeng.analytics.MobclickAgent;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class MyAccountFragment extends Fragment {

    @ViewInject(R.id.my_favourite)
    LinearLayout my_favourite;

    @ViewInject(R.id.account_bg)
    ImageView account_bg;

    @ViewInject(R.id.fav_textview)
    TextView fav_textview;

    @ViewInject(R.id.btn_login)
    Button btn_login;

    @ViewInject(R.id.btn_logout)
    Button btn_logout;

    @ViewInject(R.id.name)
    TextView name;

    /**
     * Assigned in onResume, and the logout confirm handler writes through it, so it is set only
     * once the fragment has resumed.
     */
    SharedPreferences sharedpreferences;
    public static final String MyPREFERENCES = "MyPrefs";

    /**
     * An empty string means logged out; isUserLogin checks only this value.
     */
    private String uid;
    private String nickname;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_myaccount, container, false);

        // Binds the annotated views and @Event click handlers against the inflated view rather
        // than the activity.
        x.view().inject(this, view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false)) {
        }
    }

    @Event(type = View.OnClickListener.class, value = R.id.fav_textview)
    private void onFavClick(View view) {
        // Uses the uid cached at the last onResume, so a login made on another screen counts once
        // this fragment resumes.
        if (!isUserLogin()) {
            Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
        } else {
            MobclickAgent.onEvent(getContext(), "checkFavList");
            // The three list entries start the same activity and differ only in their type and
            // title extras.
            Intent intent = new Intent(getActivity(), DiscountListActivity.class);
            intent.putExtra("type", "fav");
            intent.putExtra("title", "我的收藏");
            startActivity(intent);
        }

    }

    @Event(type = View.OnClickListener.class, value = R.id.comment_textview)
    private void onCommentClick(View view) {
        if (!isUserLogin()) {
            Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
        } else {
            MobclickAgent.onEvent(getContext(), "checkCommentList");
            Intent intent = new Intent(getActivity(), DiscountListActivity.class);
            intent.putExtra("type", "comment");
            intent.putExtra("title", "我的评论");
            startActivity(intent);
        }
    }

    @Event(type = View.OnClickListener.class, value = R.id.history_textview)
    private void onHistoryClick(View view) {
        // History is opened without a login check.
        MobclickAgent.onEvent(getContext(), "checkHistoryList");
        Intent intent = new Intent(getActivity(), DiscountListActivity.class);
        intent.putExtra("type", "history");
        intent.putExtra("title", "浏览历史");
        startActivity(intent);
    }


    @Event(R.id.write_comment)
    private void shareApp(View view) {
        MobclickAgent.onEvent(getContext(), "shareApp");
        // Shares a fixed title, description, icon and link through the helper.
        ShareHelper.weixinShare(getActivity(),"省钱控","超值网购商品精选,网购必备神器","http://image.shop-host.example/logo_114.png","http://www.shop-host.example");
    }

    @Event(R.id.rate_textview)
    private void rateApp(View view) {
        MobclickAgent.onEvent(getContext(), "gotoAppStore");

        // The package name comes from BuildConfig, so the market link follows the build's
        // application id.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Event(type = View.OnClickListener.class, value = R.id.account_bg)
    private void onImageBgClick(View view) {
    }

    @Event(type = View.OnClickListener.class, value = R.id.btn_login)
    private void onLoginClick(View view) {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    @Event(R.id.btn_logout)
    private void logout(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("确定要退出登录吗?");
        builder.setCancelable(true);
        // Confirm clears the stored uid, username and nickname. commit writes synchronously, so
        // the next onResume reads the blanks.
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("uid", "");
                        editor.putString("username", "");
                        editor.putString("nickname", "");
                        editor.commit();
                        // The fields are blanked too, so isUserLogin turns false straight away
                        // without waiting for onResume.
                        uid = "";
                        nickname = "";

                        btn_login.setVisibility(View.VISIBLE);

                        name.setVisibility(View.GONE);
                        btn_logout.setVisibility(View.GONE);
                    }
                });

        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }

    public void onResume() {
        super.onResume();

        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        nickname = sharedpreferences.getString("nickname", "");
        uid = sharedpreferences.getString("uid", "");


        // The view state is decided by nickname, while isUserLogin uses uid. When nickname is
        // empty, nothing changes, and the views keep the visibility they already have.
        if (!nickname.equals("")) {
            btn_login.setVisibility(View.GONE);
            btn_logout.setVisibility(View.VISIBLE);

            name.setText(nickname);
            name.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Application id taken from the build config rather than from the context.
     */
    private String getPackageName() {
        return BuildConfig.APPLICATION_ID;
    }


    boolean isUserLogin() {
        // Comparing from the literal side avoids a NullPointerException while uid is still null
        // before the first onResume.
        return !"".equals(uid);
    }
}
