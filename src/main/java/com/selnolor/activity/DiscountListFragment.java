/*
 * Shows a paged list of discounts in a fragment, fetched as JSON over HTTP and extended as the
 * user scrolls. onActivityCreated sets up pull-to-refresh, the list with a progress footer and an
 * item click that opens the detail screen, then requests page 1. getData sends the current page
 * number, and its success callback hands the parsed items to show, which replaces the list for
 * page 1 and appends for later pages. The page, isLoading and END fields are shared by the scroll
 * listener, loadMore and the callbacks, so only one scroll-driven request is open at a time and
 * scrolling stops after an empty page.
 */
package com.selnolor.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selnolor.R;
import com.selnolor.adapter.DiscountAdapter;
import com.selnolor.bean.Discount;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.x;

public class DiscountListFragment extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener,
        SwipeRefreshLayout.OnRefreshListener {

    private DiscountAdapter adapter;
    private ListView listView;
    /**
     * Backing list for the adapter; show changes it in place, so the adapter and the click handler
     * index the same items.
     */
    private List<Discount> discountList = new ArrayList<Discount>();
    private boolean hidden;
    private static final int REFRESH = 0x22;
    /**
     * Page number sent by the next getData call; 1 is the first page, loadMore raises it and
     * onError steps it back.
     */
    int page = 0;
    /**
     * True while a first-load or scroll-driven request is pending; onScroll starts nothing while
     * it is set.
     */
    private boolean isLoading = false;
    /**
     * Set by show when a page came back empty; it blocks further loadMore calls until a non-empty
     * response clears it.
     */
    private boolean END = false;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_discountlist, container, false);
        // Binds the annotated members, such as onSearchClick, to views of the inflated layout.
        x.view().inject(this,view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the saved state carries the isConflict flag, no views are wired and nothing is
        // loaded.
        if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false))
            return;

        progressBar = new ProgressBar(getActivity());

        swipeRefreshLayout = getView().findViewById(R.id.swipe_refresh_layout);
        //SetOnRefreshListener
        swipeRefreshLayout.setOnRefreshListener(this);
        //设置刷新旋转的颜色
        swipeRefreshLayout.setColorSchemeColors(Color.GRAY, Color.GREEN, Color.BLUE, Color.RED, Color.CYAN);
        //设置下拉刷新触发的距离
        swipeRefreshLayout.setDistanceToTriggerSync(20);
        //默认大小的刷新指示器
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);

        listView=getView().findViewById(R.id.list);

        // The check keeps a second spinner from being added if this runs again on the same list
        // view.
        if(listView.getFooterViewsCount()==0){
            // The footer is added as not selectable and is not part of discountList; it sits below
            // the last item while pages load.
            listView.addFooterView(progressBar, null, false);
      }
        adapter = new DiscountAdapter(getActivity(),1,discountList);
        listView.setOnScrollListener(this);
        listView.setAdapter(adapter);

       listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               // Because the footer is not selectable, clicked positions fall within discountList.
               Discount discount = discountList.get(position);
               Intent intent = DiscountDetailActivity.DiscountViewIntent(getActivity(), "discount", discount.getToken());
               getActivity().startActivity(intent);
           }
       });

        // page and isLoading are set before the request so that scroll events during the first
        // load do not start a second fetch.
        page = 1;
        isLoading = true;
        getData();
    }

    /**
     * The page is raised first so that getData asks for the next one; the caller sets isLoading
     * afterwards.
     */
    private void loadMore() {
        page++;
        getData();
    }

    protected void getData() {
        RequestParams params = new RequestParams("http://www.deals-site.example/api.php?fun=dlist&page="+page);
        params.addQueryStringParameter("wd", "xUtils");

        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // A response can arrive after the fragment has left its activity; returning here
                // avoids touching views that are gone.
                if (getActivity() == null || isDetached()){
                    return;
                }
                isLoading = false;
                // Stops the pull-to-refresh spinner whichever path started the request.
                swipeRefreshLayout.setRefreshing(false);
                Gson gson = new Gson();
                // TypeToken keeps the element type, so Gson builds Discount objects rather than
                // generic maps.
                List<Discount > dataList = gson.fromJson(result,new TypeToken<List<Discount>>() {}.getType());
                if (dataList.size() >= 0) {
                    show(dataList);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (getActivity() == null || isDetached()){
                    return;
                }
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                // Undoes loadMore's increment, e.g. a failed page 3 leaves page at 2, so the next
                // scroll to the bottom asks for page 3 again.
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
                // Set after the request is sent, so later scroll events wait for this page's
                // response.
                isLoading = true;
            }
        }
    }


    private void show(List<Discount> tempList) {
        END = tempList.isEmpty();

        // Pages after the first are appended; page 1, from the first load or a refresh, replaces
        // the whole list.
        if (page > 1) {
            discountList.addAll(tempList);
            adapter.notifyDataSetChanged();
        } else {
            discountList.clear();
            discountList.addAll(tempList);
            // The adapter gets the same list again and is re-attached, so the list redraws with
            // the new first page.
            adapter.setData(discountList);
            listView.setAdapter(adapter);
        }

    }

    /**
     * Wired to the nav_right view by the injection in onCreateView; opens the search screen.
     */
    @Event(R.id.nav_right)
    private void onSearchClick(View view){
        Intent intent = new Intent(getActivity(),DiscountSearchActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onRefresh() {
        // A refresh restarts at page 1, so show replaces the list and END is recomputed from the
        // new response.
        page = 1;
        getData();
    }

}
