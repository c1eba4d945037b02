/*
 * Shows a deal in a WebView, either by loading a given URL or by fetching the deal by token and
 * rendering a built HTML string. onCreate reads token and url from the extras. When url is absent,
 * getDiscountDetail shows a progress dialog and requests the detail, and both success and error
 * close the dialog through dismissLoading. The dialog field is shared by showLoading and
 * dismissLoading, so at most one progress dialog shows at a time.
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selnolor.R;
import com.selnolor.bean.Discount;
import com.umeng.analytics.MobclickAgent;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class WebViewActivity extends Activity {
    private AlertDialog dialog;
    private WebView webView;
    private String token;
    private String url;
    private AlertDialog.Builder materialDialog;

    /**
     * Puts only non-empty type and token extras on the intent and never sets url, so screens
     * started this way fetch the detail by token.
     */
    public static Intent WebViewIntent(Context context, String type, String token) {
        Bundle b = new Bundle();
        if (!TextUtils.isEmpty(type)) {
            b.putString("type", type);
        }

        if (!TextUtils.isEmpty(token)) {
            b.putString("token", token);
        }

        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtras(b);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing extra leaves the field null, which sends onCreate down the fetch path.
            token = bundle.getString("token");
            url = bundle.getString("url");
        }

        webView = findViewById(R.id.webView1);

        // JavaScript is enabled, and a plain WebViewClient keeps link navigation inside this
        // WebView rather than handing it to a browser.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        if (url != null) {
            webView.loadUrl(url);
        } else {
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            getDiscountDetail();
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

    protected void showLoading() {
        showLoading(null);
    }

    protected void showLoading(String msg) {
        if (!isFinishing()) {
            if (materialDialog == null) {
                materialDialog = new AlertDialog.Builder(this);
            }
            // A new dialog is built only when none is showing, so repeated calls don't stack
            // dialogs.
            if (dialog == null || !dialog.isShowing()) {
                dialog = new ProgressDialog(this);
                if (TextUtils.isEmpty(msg)) {
                    dialog.setMessage(getResources().getString(R.string.pls_waiting));
                } else {
                    dialog.setMessage(msg);
                }
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }
    }

    protected void dismissLoading() {

        // The field is cleared only after a real dismiss; while the activity is finishing, the
        // dialog is left untouched.
        if (dialog != null && !isFinishing()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    private void getDiscountDetail() {
        showLoading();
        // The token is appended to the URL, and wd is sent as a fixed extra parameter.
        RequestParams params = new RequestParams("http://www.shop-host.example/api.php?fun=ddetail&token=" + token);
        params.addQueryStringParameter("wd", "xUtils");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                dismissLoading();

                Gson gson = new Gson();
                // The response is a single JSON object mapped to Discount.
                Discount discount = gson.fromJson(result, new TypeToken<Discount>() {
                }.getType());

                // The title is HTML-escaped inside an h3, or left blank when source is "2"; for
                // example, "A & B" becomes "A &amp; B". The content is inserted as markup and
                // rendered as-is.
                String html = "<head><meta content=\"width=device-width; initial-scale=1.0,maximum-scale=1.0,user-scalable=no;\" name=\"viewport\" /><link rel=\"stylesheet\" href=\"http://shared.ydstatic.com/fanxian/style/app_deals_detail.css?v=8342\" /></head>" +
                        "<body><h3>" + ("2".equals(discount.getSource()) ? "" : TextUtils.htmlEncode(String.valueOf(discount.getTitle()))) + "</h3>" + discount.getContent() + "</body>";
                // A null base URL is used; the stylesheet link is absolute, so it loads
                // regardless.
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On failure only the dialog is closed, and nothing is loaded into the WebView.
                dismissLoading();
            }

            @Override
            public void onCancelled(CancelledException cex) {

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

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
