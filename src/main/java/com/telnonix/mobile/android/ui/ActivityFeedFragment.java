/*
 * Shows the current user's activity feed as a paged list. The view is built once and the first
 * page is requested at once. Each time scrolling stops at the last row, the next page is
 * requested, using the number of items already loaded as the offset. Each response appends entries
 * holding a title and a formatted creation time to the list the adapter already holds, then hides
 * the spinner. A blank-slate view appears only when nothing has been loaded.
 */
package com.telnonix.mobile.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.adapter.ActivityFeedAdapter;
import com.telnonix.mobile.android.interfaces.ParseObjectCallbackListener;
import com.telnonix.mobile.android.model.ActivityFeed;
import com.telnonix.mobile.android.service.CloudService;
import com.telnonix.mobile.android.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ActivityFeedFragment extends Fragment {
    private RecyclerView recyclerView;
    private ActivityFeedAdapter activityFeedAdapter;
    /**
     * The same list instance is handed to the adapter, so appending here and calling
     * notifyDataSetChanged is how new rows reach the screen.
     */
    private List<ActivityFeed> activityFeedList = new ArrayList<>();
    private ProgressBar spinner;
    private Context context;
    private LinearLayout linearLayout;
    /**
     * Offset for the next request, kept equal to the number of items loaded so far.
     */
    private int mSkip = 0;
    /**
     * True while a request is outstanding. It makes getActivityFeedData drop overlapping calls,
     * and both the success and error paths clear it.
     */
    private boolean mLoading = false;

    public ActivityFeedFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_activity_feed_tab, container, false);
        spinner = (ProgressBar) rootView.findViewById(R.id.spinner);
        spinner.setVisibility(View.VISIBLE);
        this.context = rootView.getContext();
        linearLayout = (LinearLayout) rootView.findViewById(R.id.blank_slate_view2);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        activityFeedAdapter = new ActivityFeedAdapter(activityFeedList);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(activityFeedAdapter);

        // The first page starts at offset 0, before the scroll listener is attached.
        getActivityFeedData(mSkip);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // For example, with 20 rows loaded and row 19 the last one visible once scrolling
                // stops, 19 >= 19 triggers a request with skip 20. A list of one row or none never
                // triggers paging from here.
                int totalItemCount = linearLayoutManager.getItemCount();
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                // Load the next page once the end of the list is reached
                if (newState == RecyclerView.SCROLL_STATE_IDLE && totalItemCount > 1 && lastVisibleItem >= totalItemCount - 1) {
                    // mSkip is passed by value. A call while a request is in flight is ignored.
                    getActivityFeedData(mSkip);
                }
            }
        });

        return rootView;
    }

    private void getActivityFeedData(final int skip) {
        if (mLoading) return;
        mLoading = true;
        // This request uses only the map and error callbacks, and the others are left empty.
        CloudService.getActivityFeed(new ParseObjectCallbackListener() {
            @Override
            public void onParseAsyncTaskComplete(HashMap<String, List<ParseObject>> objects) {
            }

            @Override
            public void onParseAsyncTaskError(ParseException e) {
                // Clearing mLoading lets a later scroll retry. The blank slate shows only if no
                // earlier page has loaded.
                e.printStackTrace();
                mLoading = false;
                spinner.setVisibility(View.GONE);
                if (activityFeedList.isEmpty()) linearLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onParseAsyncTaskListComplete(List<HashMap<String, Object>> object) {
            }

            @Override
            public void onParseAsyncTaskMapComplete(HashMap<String, List<HashMap<String, Object>>> object) {
                mLoading = false;
                // Each item is read for a title and for a createdAt Date under these keys.
                List<HashMap<String, Object>> mResults = object.get("newsFeedItems");
                for (int i = 0; i < mResults.size(); i++) {
                    ActivityFeed activityFeed = new ActivityFeed();
                    activityFeed.setText(mResults.get(i).get("title").toString());
                    activityFeed.setTime(DateUtils.getFormatDate(((Date) (mResults.get(i).get("createdAt"))).getTime()));
                    activityFeedList.add(activityFeed);
                }
                // Taking the size after appending keeps the offset right even when a page comes
                // back short or empty.
                mSkip = activityFeedList.size();
                activityFeedAdapter.notifyDataSetChanged();
                if (activityFeedList.size() <= 0) linearLayout.setVisibility(View.VISIBLE);
                // The spinner is made visible only when the view is created, so later pages load
                // without it.
                spinner.setVisibility(View.GONE);
            }

            @Override
            public void onParseAsyncTaskBooleanComplete(Boolean object) {
            }
        }, ParseUser.getCurrentUser().getObjectId(), skip);
    }
}
