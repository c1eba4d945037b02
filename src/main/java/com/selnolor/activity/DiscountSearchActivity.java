/*
 * Searches discounts by the keyword typed into the search box and shows the results in a paged
 * list that grows as the user scrolls. Nothing is fetched in onCreate; the keyboard's search
 * action calls performSearch, which resets to page 1, adds the progress footer, hides the keyboard
 * and calls getData. getData reads the box's current text on each call, so later pages use
 * whatever text is in the box at that moment. The page, isLoading and END fields tie the scroll
 * listener, loadMore and the callbacks together, and show either replaces the results for page 1
 * or appends them. Analytics calls mark each search and the activity's resume and pause.
 */
package com.selnolor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import com.selnolor.adapter.DiscountAdapter;
import com.selnolor.bean.Discount;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class DiscountSearchActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener {

    private DiscountAdapter adapter;
    private ListView listView;
    private TextView emptyView;
    /**
     * Backing list for the adapter; emptied and refilled on page 1, appended to on later pages.
     */
    private List<Discount> discountList = new ArrayList<Discount>();
    private boolean hidden;
    private static final int REFRESH = 0x22;
    /**
     * Page sent by the next request; performSearch resets it to 1, loadMore raises it and onError
     * steps it back.
     */
    int page = 0;
    /**
     * Blocks onScroll from starting a request while one is pending.
     */
    private boolean isLoading = false;
    /**
     * True after a page came back empty, which stops further loadMore calls.
     */
    private boolean END = false;

    /**
     * Filled by x.view().inject(this) in onCreate; it is null until that call.
     */
    @ViewInject(R.id.search_edit)
    EditText search_edit;

    private ProgressBar progressBar;


    public static final String MyPREFERENCES = "MyPrefs";
    SharedPreferences sharedpreferences;
    private String keyword;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchdiscount);
        // Must follow setContentView so the injected ids resolve in the inflated layout.
        x.view().inject(this);

        progressBar = new ProgressBar(this);
        emptyView = findViewById(R.id.empty_view);
        listView=findViewById(R.id.list);
        // The adapter starts on an empty list; results appear only after the first search.
        adapter = new DiscountAdapter(this,1,discountList);
        listView.setOnScrollListener(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer is added as not selectable, so clicked positions fall within
                // discountList.
                Discount discount = discountList.get(position);
                Intent intent = DiscountDetailActivity.DiscountViewIntent(listView.getContext(), "discount", discount.getToken());
                startActivity(intent);
            }
        });

        search_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the search action starts a search and returns true to consume it; other
                // actions return false so their default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    performSearch();
                    return true;
                }
                return false;
            }
        });

        // No request is made here, but isLoading stays true, so scrolling loads nothing until the
        // first search's response clears it.
        page = 1;
        isLoading = true;
    }

    private void performSearch(){
        MobclickAgent.onEvent(listView.getContext(), "searchDiscount");

        // 默认的是搜索第一页
        page = 1;
        // The footer is added on the first search only, so no spinner shows before a search and a
        // second one is never added.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(progressBar, null, false);
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard using the window token of the view that has focus.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        getData();
    }

    private void loadMore() {
        page++;
        getData();
    }

    protected void getData() {
        //Get data from search box
        keyword = search_edit.getText().toString();
        RequestParams params = new RequestParams("http://www.deals-site.example/api.php?fun=dlist&page="+page);
        // The typed text is sent as the keyword parameter; an empty box sends an empty keyword.
        params.addQueryStringParameter("keyword", keyword);

        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Cleared first so that the next scroll to the bottom can request another page.
                isLoading = false;

                Gson gson = new Gson();
                List<Discount > dataList = gson.fromJson(result,new TypeToken<List<Discount>>() {}.getType());
                if (dataList.size() >= 0) {
                    show(dataList);
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                isLoading = false;
                // Undoes loadMore's increment, e.g. a failed page 2 sets page back to 1, so
                // scrolling asks for page 2 again.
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

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 判断是否滚动到底部
        if (totalItemCount != 0 && totalItemCount != 1 && firstVisibleItem + visibleItemCount >= totalItemCount - 2) {
            if (!isLoading && !END) {
                loadMore();
                isLoading = true;
            }
        }
    }


    private void show(List<Discount> tempList) {
        // An empty page marks the end, so no further pages are requested until a non-empty
        // response arrives.
        END = tempList.isEmpty();

        // A new search (page 1) replaces the results; later pages are appended and the adapter is
        // notified.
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

    /**
     * Returns RESULT_OK to the caller and closes, the same as the back key.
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
        // Paired with onPause so the analytics agent tracks this screen's visible time.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
