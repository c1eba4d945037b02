/*
 * Shows one guide in a WebView. It either loads a url passed in the intent or fetches the guide's
 * JSON by gid, takes the first section's HTML and renders it under the escaped title.
 * GuideViewIntent writes the values into intent extras and onCreate reads them back; it never
 * writes "url", so intents it builds always take the fetch path. A progress dialog covers the
 * fetch and is dismissed on success and on error. The share button hands title, intro, image and a
 * link built from the token to ShareHelper.weixinShare.
 */
package com.selnolor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selnolor.R;
import com.selnolor.helper.ShareHelper;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.x;

public class GuideDetailActivity extends Activity {

    private String gid;
    private String url;
    private String title;
    private String intro;
    private String imgUrl;
    private String token;
    /**
     * Starts as an empty string, so if parsing fails the page still renders with just the title.
     */
    private String content = "";

    private WebView webView;

    private AlertDialog dialog;

    private AlertDialog.Builder materialDialog;

    /**
     * Each non-empty value is stored under its own key; null or empty values are left out, so the
     * matching getString in onCreate returns null.
     */
    public static Intent GuideViewIntent(Context context, String type, String gid, String title, String intro, String imgUrl, String token){
        Bundle b = new Bundle();
        if (!TextUtils.isEmpty(type)){
            b.putString("type", type);
        }
        if (!TextUtils.isEmpty(gid)){
            b.putString("gid", gid);
        }
        if (!TextUtils.isEmpty(title)){
            b.putString("title", title);
        }
        if (!TextUtils.isEmpty(intro)){
            b.putString("intro", intro);
        }
        if (!TextUtils.isEmpty(imgUrl)){
            b.putString("imgUrl", imgUrl);
        }
        if (!TextUtils.isEmpty(token)){
            b.putString("token", token);
        }


        Intent intent = new Intent(context, GuideDetailActivity.class);
        intent.putExtras(b);
        return intent;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_detail);
        x.view().inject(this);


        // Extras can be null when the activity is started with none; the fields then stay null and
        // the guide is fetched with gid null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null){

            gid = bundle.getString("gid");
            url = bundle.getString("url");
            title = bundle.getString("title");
            intro = bundle.getString("intro");
            imgUrl = bundle.getString("imgUrl");
            token = bundle.getString("token");

        }

        webView = findViewById(R.id.webView1);

        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes link taps load inside this WebView instead of being passed
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        // A passed url is loaded directly; without one the guide body is fetched and built into
        // HTML here.
        if (url!=null){
            webView.loadUrl(url);
        } else {
            // Set before getGuideDetail loads the built HTML into the view.
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            getGuideDetail();
        }
    }


    public void back(View view) {
        setResult(RESULT_OK);
        finish();

    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Shows the dialog with the default waiting message.
     */
    protected void showLoading() {
        showLoading(null);
    }

    protected void showLoading(String msg) {
        // No dialog is shown once the activity is finishing.
        if (isFinishing())
            return;

        if (materialDialog == null){
            materialDialog = new AlertDialog.Builder(this);
        }

        // A new dialog is created only when none is showing, so repeated calls do not stack
        // dialogs.
        if (dialog == null || !dialog.isShowing()) {
            dialog = new ProgressDialog(this);
            if (TextUtils.isEmpty(msg)) {
                dialog.setMessage(getResources().getString(R.string.pls_waiting));

            } else {
                dialog.setMessage(msg);
            }
            // Touches outside do not close the dialog; only dismissLoading does.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }


    protected void dismissLoading() {

        // Dismisses only a showing dialog on a live activity, then clears the field so the next
        // showLoading makes a fresh one.
        if (dialog != null && !isFinishing() && dialog.isShowing()) {

            dialog.dismiss();
            dialog = null;
        }
    }

    private void getGuideDetail(){
        showLoading();

        RequestParams params = new RequestParams("http://app.huihui.cn/guide/app/" + gid +".json?&with_detail=1&appname=deals_app");

        x.http().get(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                // Dismissed before parsing, so the dialog closes even if the JSON is malformed.
                dismissLoading();

                // A missing key or an empty section_list throws JSONException, leaving content as
                // it was, empty at first, so only the title is shown.
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject data = json.getJSONObject("data");
                    JSONArray sectionList = data.getJSONArray("section_list");

                    // Only the first section's content is used; any other sections are ignored.
                    JSONObject firstSection = sectionList.getJSONObject(0);


                    content = firstSection.getString("content");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The title is escaped with htmlEncode, while content is inserted as HTML as it
                // came from the server.
                String titleHtml = title == null ? "" : TextUtils.htmlEncode(title);
                String html = "<head><meta content=\"width=device-width; initial-scale=1.0,maximum-scale=1.0,user-scalable=no;\" name=\"viewport\" /><link rel=\"stylesheet\" href=\"http://shared.ydstatic.com/fanxian/style/app_deals_detail.css?v=8342\" /></head><body>"+"<h3>" +titleHtml + "</h3>"+ content + "</body>";
                // The built page is loaded as UTF-8 text/html with no base URL.
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On error the dialog is closed and the WebView is left without content.
                dismissLoading();

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Wired to the img_right view by injection; the share link is built from the token passed in
     * the intent.
     */
    @Event(value = R.id.img_right, type = View.OnClickListener.class)
    private void onShareClick(View view){
        String guideUrl = "http://www.deals-site.example/mobile/gdetail.php?token=" + token;
        ShareHelper.weixinShare(this, title, intro, imgUrl, guideUrl);
    }

}
