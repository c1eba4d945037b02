/*
 * Shows one discount item, picked by the "token" extra, as a WebView header holding its HTML
 * content above a list of its comments. onCreate injects the annotated views and click handlers
 * with xUtils, builds the WebView header, then starts two independent requests: getDiscountDetail
 * for the item and getData for page 1 of its comments. When the item arrives it is kept in
 * mDiscount and mallUrl, rendered into the WebView, and written into a browsing-history JSON array
 * in shared preferences under "discountList", the key DiscountListActivity reads for its "history"
 * view. The click handlers open the mall link, the full comment list, a share action, or a
 * favorite request that needs a stored uid.
 */
package com.selnolor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selnolor.R;
import com.selnolor.adapter.CommentAdapter;
import com.selnolor.bean.Comment;
import com.selnolor.bean.Discount;
import com.selnolor.helper.ShareHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class DiscountDetailActivity extends Activity {
    public static final String MyPREFERENCES = "MyPrefs";
    /**
     * Holds the application context captured by DiscountViewIntent, not an activity, so it does
     * not keep a screen alive.
     */
    private static Context mContext;
    SharedPreferences sharedpreferences;
    private Discount mDiscount;
    private String token;
    private String uid;
    private AlertDialog.Builder materialDialog;
    private AlertDialog dialog;
    private WebView webView;
    private String mallUrl;
    int page = 0;
    private List<Comment> commentList = new ArrayList<Comment>();
    @ViewInject(R.id.commentlist)
    ListView listView;
    @ViewInject(R.id.share)
    ImageView share;
    @ViewInject(R.id.favor_btn)
    CheckBox favor_btn;
    @ViewInject(R.id.empty_view)
    TextView emptyView;
    private CommentAdapter adapter;
    private boolean isLoading = false;
    private ProgressBar progressBar;

    /**
     * Blank type or token values are left out of the extras, so onCreate then reads null for them;
     * DiscountListActivity passes the item's token here.
     */
    public static Intent DiscountViewIntent(Context context, String type, String token) {
        mContext = context.getApplicationContext();
        Bundle b = new Bundle();
        if (!TextUtils.isEmpty(type)) {
            b.putString("type", type);
        }
        if (!TextUtils.isEmpty(token)) {
            b.putString("token", token);
        }
        Intent intent = new Intent(context,
                DiscountDetailActivity.class);
        intent.putExtras(b);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discount_detail);
        x.view().inject(this);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            token = bundle.getString("token");
        }
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // The default here is "" rather than "0", because isUserLogin treats an empty uid as
        // logged out.
        uid = sharedpreferences.getString("uid", "");
        webView = new WebView(this);
        // JavaScript is turned on because the item content from the server is shown as HTML in
        // this view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // With a WebViewClient set, links tapped inside the content load in this WebView instead
        // of being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        adapter = new CommentAdapter(this, 1, commentList);
        // The header is added before setAdapter, which older Android versions require for ListView
        // headers.
        listView.addHeaderView(webView);
        listView.setAdapter(adapter);
        // The detail and the comment requests run side by side, and either callback may come
        // first.
        getDiscountDetail();

        page = 1;
        isLoading = true;
        getData();
    }

    public void back(View v) {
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

    /**
     * Does nothing while the activity is finishing, and builds a new ProgressDialog only when none
     * is showing, so repeated calls do not stack dialogs.
     */
    protected void showLoading(String msg) {
        if (this.isFinishing()) return;
        if (materialDialog == null) {
            materialDialog = new AlertDialog.Builder(this);
        }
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

    /**
     * Clears the field only after dismissing a showing dialog, so the next showLoading builds a
     * fresh one.
     */
    protected void dismissLoading() {
        if (dialog != null && !this.isFinishing()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    private void getDiscountDetail() {
        showLoading();
        RequestParams params = new RequestParams("http://www.selnolor.com/api.php?fun=ddetail&token=" + token);
        // addQueryStringParameter appends wd=xUtils to the query already in the URL.
        params.addQueryStringParameter("wd", "xUtils");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                dismissLoading();
                Gson gson = new Gson();
                Discount tempDiscount = gson.fromJson(result, new TypeToken<Discount>() {
                }.getType());
                mDiscount = tempDiscount;
                mallUrl = tempDiscount.getGolink();
                String title = "";
                // Items whose source is "2" get no heading; any other title is HTML-escaped, while
                // the content is inserted as raw HTML.
                if ("2".equals(tempDiscount.getSource())) {
                    title = "";
                } else {
                    title = tempDiscount.getTitle();
                }

                String html = "<head>"+"<meta content=\"width=device-width; initial-scale=1.0,maximum-scale=1.0,user-scalable=no;\" name=\"viewport\" />" + "<link rel=\"stylesheet\" href=\"http://shared.ydstatic.com/fanxian/style/app_deals_detail.css?v=8342\" />"
                        + "</head>"
                        + "<body>"
                        + "<h3>"+TextUtils.htmlEncode(title == null ? "" : title)+"</h3>"
                        + tempDiscount.getContent()
                        + "</body>";
                // With a null base URL, the stylesheet link only works because it is an absolute
                // URL.
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);


                // Browsing history: drop any older copy of this item, then append it at the end
                String jsonSaved = sharedpreferences.getString("discountList", "");
                // jsonArrayProduct holds the saved history, and copyArrayProduct collects the
                // entries kept from it plus the item just opened.
                JSONArray jsonArrayProduct = new JSONArray();
                JSONArray copyArrayProduct = new JSONArray();

                try {
                    if (jsonSaved.length() != 0) {
                        jsonArrayProduct = new JSONArray(jsonSaved);
                    }
                    for (int i = 0; i < jsonArrayProduct.length(); i++) {
                        JSONObject JO = jsonArrayProduct.getJSONObject(i);
                        Discount currentDiscount = gson.fromJson(JO.toString(), Discount.class);
                        // Drops any older entry with the same token so the item appears once, at
                        // the end: with history [A, B, C], opening B gives [A, C, B].
                        if (!currentDiscount.getToken().equals(tempDiscount.getToken())) {
                            copyArrayProduct.put(JO);
                        }
                    }
                    try {
                        // The raw server reply is stored as the entry, so history entries keep the
                        // server's JSON fields rather than a re-serialized Discount.
                        copyArrayProduct.put(new JSONObject(result));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("discountList", copyArrayProduct.toString());
                // commit writes synchronously, so the updated history is on disk before this
                // callback returns.
                editor.commit();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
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

    /**
     * mallUrl stays null until the detail reply arrives, so an early tap opens WebViewActivity
     * without a URL.
     */
    public void onTabClicked(View v) {
        MobclickAgent.onEvent(this, "clickDiscountItemUrl");
        Intent intent = WebViewActivity.WebViewIntent(this, "discount", token);
        intent.putExtra("url", mallUrl);
        startActivity(intent);
    }


    @Event(value=R.id.comments, type=View.OnClickListener.class)
    private void onCommentClick(View view) {
        Intent intent = new Intent(this, CommentListActivity.class);
        intent.putExtra("token",token);
        startActivity(intent);
    }

    @Event(value=R.id.share, type=View.OnClickListener.class)
    private void onShareClick(View view) {
        // Sharing is ignored until the detail reply has filled mDiscount.
        if (mDiscount == null) return;
        String url = "http://www.selnolor.com/mobile/pdetail.php?token="+mDiscount.getToken();
        ShareHelper.weixinShare(this,mDiscount.getTitle(),mDiscount.getPrice(),mDiscount.getImg(),url);
    }

    @Event(value=R.id.favor_btn, type=View.OnClickListener.class)
    private void onFavClick(View view) {
        MobclickAgent.onEvent(this, "favProduct");
        // Without a uid, the checkbox is set back to unchecked and a login prompt is shown, so no
        // request is sent.
        if (!isUserLogin()) {
            favor_btn.setChecked(false);
            Toast.makeText(this, "请先登录", Toast.LENGTH_LONG).show();
            return;
        }
        RequestParams params = new RequestParams("http://www.selnolor.com/api.php?fun=favorite&token=" + token+"&uid="+uid);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {

                try {
                    // The server's "msg" field is shown as a toast; a reply that is not JSON or
                    // lacks "msg" is only printed.
                    JSONObject jsonMessage = new JSONObject(result);
                    String msg = jsonMessage.getString("msg");
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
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



    /**
     * Any non-empty uid counts as logged in, since onCreate defaults it to "".
     */
    boolean isUserLogin() {
        return !"".equals(uid);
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



    /**
     * Same comment request as in CommentListActivity, but this class only ever sets page to 1
     * before calling it, so show takes the replace branch.
     */
    protected void getData() {
        RequestParams params = new RequestParams("http://www.selnolor.com/api.php?fun=commentlist&token=" + token + "&page=" + page);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                isLoading = false;
                listView.removeFooterView(progressBar);
                Gson gson = new Gson();
                List<Comment> tempList = gson.fromJson(result, new TypeToken<List<Comment>>() {
                }.getType());
                if(tempList.size() >=0 )show(tempList);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                isLoading = false;
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void show(List<Comment> tempList) {
        if (page > 1) {
            commentList.addAll(tempList);
            adapter.notifyDataSetChanged();
        } else {
            commentList.clear();
            commentList.addAll(tempList);
            adapter.setData(commentList);
            // The empty view is shown or hidden by hand from the comment count; this class never
            // calls setEmptyView.
            if(commentList.size()==0){
                emptyView.setVisibility(View.VISIBLE);
            }else emptyView.setVisibility(View.GONE);
            // Setting the adapter again keeps the WebView header added in onCreate.
            listView.setAdapter(adapter);
        }
    }

}
