/*
 * Shows a list of discounts whose source depends on the "type" extra: "history" reads the browsing
 * history stored locally by DiscountDetailActivity, "comment" fetches the items the user commented
 * on, and any other type fetches the user's favorites, both paged by uid. onCreate sets the title
 * from the "title" extra, wires pull-to-refresh, the footer spinner, the scroll listener and row
 * clicks, then loads page 1. onScroll calls loadMore near the bottom and onRefresh reloads page 1,
 * both through getData. show replaces the rows for page 1 and appends later pages, setting END
 * when a page is shorter than PageCount. Tapping a row opens DiscountDetailActivity for that
 * item's token.
 */
package com.selnolor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selnolor.R;
import com.selnolor.adapter.DiscountAdapter;
import com.selnolor.bean.Discount;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class DiscountListActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {
    public static final String MyPREFERENCES = "MyPrefs";
    SharedPreferences sharedpreferences;
    private boolean hidden;
    private String type;
    private String title;
    private ListView listView;
    private DiscountAdapter adapter;
    private ProgressBar progressBar;
    private String uid;
    private TextView emptyView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private static final int REFRESH=0x22;
    private List<Discount> discountList = new ArrayList<Discount>();
    int page = 0;
    /**
     * Page size used to detect the last page: a reply of 20 items keeps END false, while 7 items
     * sets it.
     */
    final int PageCount = 20;
    private AlertDialog.Builder materialDialog;
    private AlertDialog dialog;
    private boolean isLoading = false;
    private boolean END = false;

    @ViewInject(R.id.nav_titlie)
    TextView nav_titlie;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discountlist);
        x.view().inject(this);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            type = bundle.getString("type");
            title = bundle.getString("title");
        }
        nav_titlie.setText(title);
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // Without a stored uid, the request sends uid=0.
        uid = sharedpreferences.getString("uid", "0");
        progressBar = new ProgressBar(this);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(Color.GRAY, Color.GREEN, Color.BLUE, Color.RED, Color.CYAN);
        swipeRefreshLayout.setDistanceToTriggerSync(20);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);

        emptyView = findViewById(R.id.empty_view);
        listView = findViewById(R.id.list);
        if (listView.getFooterViewsCount() == 0) {
            // The footer is added as not selectable, so tapping the spinner does not reach
            // onItemClick.
            listView.addFooterView(progressBar, null, false);
        }
        adapter = new DiscountAdapter(this, 1, this.discountList);

        listView.setOnScrollListener(this);
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MobclickAgent.onEvent(listView.getContext(),"clickDiscountItem");
                // position indexes discountList directly, which works because the list has no
                // header rows.
                Discount discount = discountList.get(position);
                // The item's token travels as the "token" extra that DiscountDetailActivity uses
                // to fetch the detail.
                Intent intent = DiscountDetailActivity.DiscountViewIntent(listView.getContext(), "discount", discount.getToken());
                startActivity(intent);
            }
        });

        page = 1;
        isLoading = true;
        getData();
    }

    private void loadMore() {
        page++;
        getData();
    }

    protected void showLoading() {
        showLoading(null);
    }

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

    protected void dismissLoading() {
        if (dialog != null && !this.isFinishing()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    protected void getData() {
        // Favorites are the default endpoint; only the "comment" type switches it below.
        String fun = "favlist";
        List<Discount> savedDiscountList = new ArrayList<Discount>();
        if(type.equals("history")){
            // History is stored locally, newest entry last; show it newest first
            listView.removeFooterView(progressBar);
            swipeRefreshLayout.setRefreshing(false);
            String jsonSaved = sharedpreferences.getString("discountList", "");
            JSONArray jsonArrayProduct = new JSONArray();
            try {
                if (jsonSaved.length() != 0) {
                    jsonArrayProduct = new JSONArray(jsonSaved);
                }
                // Walks backwards, so stored [A, C, B] is shown as B, C, A.
                for (int i = jsonArrayProduct.length() - 1; i >= 0; i--) {
                    JSONObject JO = jsonArrayProduct.getJSONObject(i);
                    Gson gson = new Gson();
                    savedDiscountList.add(gson.fromJson(JO.toString(), Discount.class));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The whole history arrives in one call to show, so END is true unless it holds at
            // least PageCount items.
            show(savedDiscountList);
        }else {
            // Only the network path shows the blocking dialog; the local history path returns at
            // once.
            showLoading();
            if(type.equals("comment"))fun = "mycommentlist";
            // The query carries the endpoint name, uid and page, e.g.
            // fun=mycommentlist&uid=0&page=2 on the second page for a user with no stored uid.
            RequestParams params = new RequestParams("http://www.selnolor.com/api.php?fun=" + fun + "&uid=" + uid + "&page=" + page);
            x.http().get(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    dismissLoading();
                    isLoading = false;
                    swipeRefreshLayout.setRefreshing(false);
                    listView.removeFooterView(progressBar);
                    Gson gson = new Gson();
                    List<Discount> tempList = gson.fromJson(result, new TypeToken<List<Discount>>() {
                    }.getType());
                    if (tempList.size() >= 0) show(tempList);
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    isLoading = false;
                    dismissLoading();
                    swipeRefreshLayout.setRefreshing(false);
                    // Rolls back the increment made by loadMore, so the next scroll asks for the
                    // same page again; page 1 is never taken below 1.
                    if (page > 1) page--;
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            });
        }
    }



    @Override public void onScrollStateChanged(AbsListView view, int scrollState){

    }
    @Override public void onScroll(AbsListView view, int firstVisibleItem,
                                   int visibleItemCount, int totalItemCount) {
        // totalItemCount includes the footer, so lists with 0 or 1 rows never trigger paging.
        if(totalItemCount==0 || totalItemCount==1)return;
        // Fires within two rows of the end: 20 items plus the footer (21 rows), first visible 13
        // and 6 visible gives 19 >= 19, so page 2 loads.
        if (visibleItemCount+firstVisibleItem >= totalItemCount-2 && !isLoading&&!END) {
            loadMore();
            // getData only queues the network request, so the flag is set before its callback
            // clears it.
            isLoading = true;
        }
    }

    private void show(List<Discount> tempList) {
        // A short page means the server has no more items, so later scrolls stop requesting.
        END = tempList.size() < PageCount;
        // Pages after 1 are appended and the adapter is only notified; page 1 clears the rows and
        // re-attaches the adapter.
        if (page > 1) {
            discountList.addAll(tempList);
            adapter.notifyDataSetChanged();
        } else {
            discountList.clear();
            discountList.addAll(tempList);
            adapter.setData(discountList);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onRefresh() {
        // Resetting to page 1 makes show replace the rows instead of appending to them.
        page = 1;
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
