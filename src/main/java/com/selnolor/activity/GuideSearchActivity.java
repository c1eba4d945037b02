/*
 * Searches guides by keyword and shows the results in a paged list that grows as the user scrolls.
 * A search starts from the keyboard's search action or the search button. It resets to page 1 and
 * calls getData, which requests that page for the current text and passes the parsed list to show.
 * show replaces the list for page 1 and appends for later pages. onScroll calls loadMore near the
 * bottom, guarded by the shared isLoading and END flags, and onError steps page back so a failed
 * page is requested again.
 */
package com.selnolor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selnolor.R;
import com.selnolor.adapter.GuideAdapter;
import com.selnolor.bean.Guide;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class GuideSearchActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener,
        SwipeRefreshLayout.OnRefreshListener {
    private static final int REFRESH = 0x22;
    /**
     * Backing list handed to the adapter; show changes it in place, so appended pages appear
     * without a new adapter.
     */
    private List<Guide> guideList = new ArrayList<>();
    private GuideAdapter adapter;
    private ListView listView;

    @ViewInject(R.id.search_edit)
    EditText search_edit;

    private String keyword;
    /**
     * Footer spinner, attached by the first search only.
     */
    private ProgressBar progressBar;

    private boolean hidden;

    /**
     * Page number sent in the request URL. loadMore advances it before fetching, and onError
     * undoes that advance.
     */
    int page = 0;

    // 正在加载更多?
    private boolean isLoading = false;

    // 没有更多数据?
    private boolean END = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchdiscount);
        x.view().inject(this);


        progressBar = new ProgressBar(this);

        listView = findViewById(R.id.list);
        adapter = new GuideAdapter(this, 1, guideList);
        listView.setOnScrollListener(this);
        listView.setAdapter(adapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The row position indexes guideList directly, since the list has no header views.
                Guide guide = guideList.get(position);
                Intent intent = GuideDetailActivity.GuideViewIntent(listView.getContext(), "guide", guide.getGuide_id(), guide.getTitle(), guide.getIntro(), guide.getCover_image_url(), guide.getToken());
                startActivity(intent);
            }
        });


        search_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is consumed; other actions return false so
                // their default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    performSearch();
                    handled = true;
                }
                return handled;
            }
        });

        // isLoading starts true, so scrolling cannot call loadMore until the first search's
        // response or error clears it.
        page = 1;
        isLoading = true;
    }

    private void performSearch() {
        MobclickAgent.onEvent(this, "searchGuide");
        page = 1;
        // getFooterViewsCount keeps repeated searches from stacking a second spinner footer.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(progressBar, null, false);
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        getData();

    }


    private void loadMore() {

        // Advances before the request; if it fails, onError decrements page so the next scroll
        // asks for the same page again.
        page = page + 1;
        getData();

    }


    protected void getData() {
        // The keyword is re-read on every request, so later pages use whatever text is in the box
        // now, not the text of the first search.
        keyword = search_edit.getText().toString();
        RequestParams params = new RequestParams("http://www.shop-host.example/api.php?fun=glist&page=" + page);
        params.addQueryStringParameter("keyword", keyword);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                isLoading = false;
                Gson gson = new Gson();
                // The body is expected to be a JSON array of guides; the TypeToken lets Gson build
                // a List<Guide>.
                List<Guide> dataList = gson.fromJson(result, new TypeToken<List<Guide>>() {
                }.getType());

                if (dataList.size() >= 0) {
                    show(dataList);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Clearing isLoading lets a later scroll retry. page is decremented only above 1:
                // a failed page 4 returns page to 3, and the next loadMore requests 4 again.
                isLoading = false;
                if (page > 1) page--;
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
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Loading starts when the last visible position comes within two of the end, counting the
     * footer. With 20 rows and 5 visible from index 13, 13+5=18 >= 20-2, so the next page is
     * fetched.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount == 0 || totalItemCount == 1) {
            // 总数为0或者1时,直接跳出
            return;
        }

        // 下面的代码,都能100%保证totalItemCount>=2
        if ((firstVisibleItem + visibleItemCount >= totalItemCount - 2)
                && !isLoading && !END) {

            // 当滚动到接近底部时,并且没有正在加载数据,并且没有到结尾
            loadMore();

            // Set after loadMore returns, so onScroll calls made while the request is pending skip
            // loading until a callback clears the flag.
            isLoading = true;
        }

    }

    private void show(List<Guide> tempList) {
        // An empty page sets END, which stops scroll loading until a later non-empty result clears
        // it.
        END = tempList.isEmpty();

        if (page > 1) {

            guideList.addAll(tempList);
            adapter.notifyDataSetChanged();
        } else {
            guideList.clear();
            guideList.addAll(tempList);
            adapter.setData(guideList);
            listView.setAdapter(adapter);
        }

    }

    @Event(R.id.search_button)
    private void onSearchClick(View view) {
        performSearch();
    }


    @Override
    public void onClick(View v) {

    }

    @Override
    public void onRefresh() {
        // Resets to page 1 so show replaces the list instead of appending to it.
        page = 1;
        getData();
    }

    /**
     * Both back paths report RESULT_OK to the caller before finishing.
     */
    public void back(View view) {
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
        // Paired with onPause so the analytics SDK records this screen's session.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


}
