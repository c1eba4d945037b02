/*
 * Shows the paged comment list for the item whose "token" extra started this screen, with
 * pull-to-refresh and load-on-scroll. onCreate wires the refresh layout, the footer spinner and
 * the list, then requests page 1. onScroll calls loadMore near the bottom, which bumps page and
 * calls getData, and onRefresh resets page to 1. getData parses each JSON reply into Comment
 * objects and hands them to show, which replaces the rows for page 1 or appends them for later
 * pages. isLoading and END hold back scroll-triggered requests while one is pending and after an
 * empty page.
 */
package com.selnolor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selnolor.R;
import com.selnolor.adapter.CommentAdapter;
import com.selnolor.bean.Comment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class CommentListActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {
    public static final String MyPREFERENCES = "MyPrefs";
    SharedPreferences sharedpreferences;
    private boolean hidden;
    private String token;
    private ListView listView;
    private CommentAdapter adapter;
    private ProgressBar progressBar;
    private String uid;
    private TextView emptyView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private static final int REFRESH=0x22;
    /**
     * The adapter is built on this same list instance, so show fills it in place rather than
     * handing the adapter a new list.
     */
    private List<Comment> commentList = new ArrayList<Comment>();
    /**
     * Page numbers start at 1; show treats page 1 as a full replace and any higher page as an
     * append.
     */
    int page = 0;

    private boolean isLoading = false;
    /**
     * Set by show when a page comes back empty; once true, onScroll stops asking for more pages.
     */
    private boolean END = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discountlist);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            token = bundle.getString("token");
        }
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        uid = sharedpreferences.getString("uid", "0");

        progressBar = new ProgressBar(this);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(Color.GRAY, Color.GREEN, Color.BLUE, Color.RED, Color.CYAN);
        swipeRefreshLayout.setDistanceToTriggerSync(20);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);

        emptyView = findViewById(R.id.empty_view);
        listView = findViewById(R.id.list);
        // The spinner footer is added only when the list has none, and the first successful reply
        // removes it.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(progressBar);
        }
        adapter = new CommentAdapter(this, 1, this.commentList);

        listView.setOnScrollListener(this);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);


        page = 1;
        isLoading = true;
        getData();

    }
    private void loadMore() {
        page++;
        getData();
    }

    protected void getData() {
        // The query carries the item token and the current page, so after two loadMore calls this
        // asks for page 3.
        RequestParams params = new RequestParams("http://www.selnolor.com/api.php?fun=commentlist&token=" + token + "&page=" + page);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                listView.removeFooterView(progressBar);
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic List<Comment> type, so Gson
                // builds Comment objects rather than plain maps.
                List<Comment> tempList = gson.fromJson(result, new TypeToken<List<Comment>>() {
                }.getType());
                if(tempList.size() >=0 )show(tempList);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                // Rolls back the increment made by loadMore, so the next scroll asks for the same
                // page again; page 1 is never taken below 1.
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



    @Override public void onScrollStateChanged(AbsListView view, int scrollState){

    }
    @Override public void onScroll(AbsListView view, int firstVisibleItem,
                                   int visibleItemCount, int totalItemCount) {
        // totalItemCount includes the footer, so with 0 or 1 rows there is nothing worth paging
        // past.
        if(totalItemCount==0 || totalItemCount==1)return;
        // Fires within two rows of the end: with 20 comments plus the footer (21 rows), first
        // visible 12 and 7 visible gives 19 >= 19, so the next page loads.
        if (visibleItemCount+firstVisibleItem >= totalItemCount-2 && !isLoading&&!END) {
            loadMore();
            // getData only queues the request, so the flag is set before its callback clears it
            // again.
            isLoading = true;
        }
    }

    private void show(List<Comment> tempList) {
        END = tempList.isEmpty();
        // Page 1 (first load or refresh) clears the old rows and re-attaches the adapter; later
        // pages are appended and the adapter is only notified.
        if (page > 1) {
            commentList.addAll(tempList);
            adapter.notifyDataSetChanged();
        } else {
            commentList.clear();
            commentList.addAll(tempList);
            adapter.setData(commentList);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onRefresh() {
        // Resetting to page 1 makes show replace the rows, and show then recomputes END from the
        // new reply.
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
