/*
 * Shows a paged news feed in a RecyclerView, loading each page through CloudService with a skip
 * offset and appending the parsed items to a list the adapter shares. The first page loads when
 * the view is created, and each later page loads when scrolling stops on the last item; the
 * mLoading flag keeps requests from overlapping. The static mUdate hook lets other screens send
 * comment and like counts to the adapter for a position. Taps on images, videos or items open the
 * matching activity, and the detail screen is started for a result on the host activity.
 */
package com.telnonix.mobile.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.adapter.NewsFeedAdapter;
import com.telnonix.mobile.android.interfaces.ParseObjectCallbackListener;
import com.telnonix.mobile.android.model.Attachement;
import com.telnonix.mobile.android.model.Like;
import com.telnonix.mobile.android.model.NewsFeed;
import com.telnonix.mobile.android.service.CloudService;
import com.telnonix.mobile.android.ui.phone.ImageActivity;
import com.telnonix.mobile.android.ui.phone.NewsFeedDetailActivity;
import com.telnonix.mobile.android.ui.phone.VideoActivity;
import com.telnonix.mobile.android.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewFeedFragment extends Fragment {

    private RecyclerView recyclerView;
    private NewsFeedAdapter newsFeedAdapter;
    /**
     * The adapter is built over this same list instance, so appending to it and calling
     * notifyDataSetChanged refreshes the view without handing the adapter a new list.
     */
    private List<NewsFeed> newsFeedList = new ArrayList<>();
    private ProgressBar spinner;
    private Context context;
    private LinearLayout linearLayout;
    /**
     * Offset sent with each request; after a page it becomes the list size, so once 10 items have
     * loaded the next request asks with skip 10.
     */
    private int mSkip = 0;
    /**
     * Set before a request and cleared in the error and map callbacks, so scroll events that
     * arrive while a page is in flight start no second request.
     */
    private boolean mLoading = false;
    /**
     * Static, and reassigned on every onCreateView, so it always points at the adapter of the most
     * recently created view.
     */
    public static UpdateView mUdate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_feed_tab, container, false);
        spinner = (ProgressBar) view.findViewById(R.id.spinner);
        context = view.getContext();
        linearLayout = (LinearLayout) view.findViewById(R.id.blank_slate_view1);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        // The listener field is set by its initializer when the fragment is constructed, so it is
        // already non-null here.
        newsFeedAdapter = new NewsFeedAdapter(newsFeedList, listner);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(newsFeedAdapter);
        // Uses the current offset, which is 0 the first time the view is created.
        getNewsFeedData(mSkip);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int totalItemCount = linearLayoutManager.getItemCount();
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Paging needs all three conditions: scrolling has stopped, there is more than one
                // item, and the last item is visible. With 10 items and the last visible position
                // at 9, 9 >= 9 starts the next page; an empty or one-item list never pages.
                if(newState == RecyclerView.SCROLL_STATE_IDLE && totalItemCount > 1 && (lastVisibleItem >= totalItemCount-1)){

                    getNewsFeedData(mSkip);
                }

            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });


        mUdate = new UpdateView() {
            @Override
            public void update(int Comments, int likes, int status, int positions) {
                newsFeedAdapter.UpdateView(Comments, likes, status, positions);
            }
        };
        return view;
    }

    /**
     * get news feed data
     */
    public void getNewsFeedData(int skip) {
        // Drops the call while a request is pending, so the skip value passed in is ignored rather
        // than queued.
        if (mLoading) return;
        mLoading = true;
        // Only the error and map callbacks change state; the results arrive in the map form, under
        // the "newsFeedItems" key.
        CloudService.getNewsFeed(new ParseObjectCallbackListener() {
            @Override
            public void onParseAsyncTaskComplete(HashMap<String, List<ParseObject>> object) {
                Log.v("NEW_FEED", object.toString());
            }

            @Override
            public void onParseAsyncTaskError(ParseException error) {
                error.printStackTrace();
                mLoading = false;
                spinner.setVisibility(View.GONE);
                if (newsFeedList.isEmpty()) linearLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onParseAsyncTaskMapComplete(HashMap<String, List<HashMap<String, Object>>> object) {

                mLoading = false;
                Log.v("NEW_FEED", object.toString());
                // Each entry is one feed item as a map; a missing key would make the loop below
                // fail on a null list.
                List<HashMap<String, Object>> mResults = object.get("newsFeedItems");

                for (int i = 0; i < mResults.size(); i++) {

                    NewsFeed newsFeed = new NewsFeed();

                    // The id must be an Integer and createdAt a Date, and type, title and content
                    // must be present, because toString on a null value throws; only response is
                    // optional.
                    newsFeed.setId((Integer) mResults.get(i).get("id"));
                    newsFeed.setType(mResults.get(i).get("type").toString());
                    newsFeed.setTitle(mResults.get(i).get("title").toString());
                    newsFeed.setContent(mResults.get(i).get("content").toString());
                    if (mResults.get(i).get("response") != null)
                        newsFeed.setResponse(mResults.get(i).get("response").toString());
                    newsFeed.setDate(DateUtils.getFormatDate(((Date) mResults.get(i).get("createdAt")).getTime()));

                    List<HashMap<String, Object>> objectList = (List<HashMap<String, Object>>) mResults.get(i).get("attachments");

                    List<Attachement> l = new ArrayList<>();

                    // Like data and the comment count are read from each attachment but written
                    // onto the feed item, so the last attachment's values are kept; with no
                    // attachments neither is set.
                    for (int j = 0; j < objectList.size(); j++) {

                        Attachement attachement = new Attachement();
                        Like like = new Like();

                        HashMap<String, Object> mLikes = (HashMap<String, Object>) objectList.get(j).get("like");

                        // userLiked is copied only when it is 0 or 1; any other value leaves the
                        // Like at its default.
                        for (Map.Entry<String, Object> mlike : mLikes.entrySet()) {
                            if (mlike.getKey().equals("count")) {
                                like.setCount((Integer) mlike.getValue());
                            }
                            if (mlike.getKey().equals("userLiked")) {
                                if ((Integer) mlike.getValue() == 0) {
                                    like.setUserLiked(0);
                                }
                                if ((Integer) mlike.getValue() == 1) {
                                    like.setUserLiked(1);
                                }
                            }

                        }
                        newsFeed.setLikes(like);
                        newsFeed.setCommentCount((Integer) objectList.get(j).get("commentCount"));

                        // An attachment without id or attachmentsType throws here and is logged
                        // and skipped, while url and thumbnailUrl are optional.
                        try {

                            attachement.setId(objectList.get(j).get("id").toString());
                            attachement.setType(objectList.get(j).get("attachmentsType").toString());
                            if (objectList.get(j).containsKey("url")) {
                                attachement.setUrl(objectList.get(j).get("url").toString());
                            }
                            if (objectList.get(j).containsKey("thumbnailUrl")) {
                                attachement.setThumbnaiUrl(objectList.get(j).get("thumbnailUrl").toString());
                            }
                            l.add(attachement);
                        } catch (Exception e) {
                            Log.d("ERROR_NEWSFEED", e.toString());
                        }
                    }


                    newsFeed.setAttachementsList(l);
                    newsFeedList.add(newsFeed);

                }

                // The next offset is the total number of items loaded so far, not the size of this
                // page.
                mSkip = newsFeedList.size();

                // The blank-slate view appears only when nothing has loaded across all pages.
                if (newsFeedList.isEmpty()) {
                    linearLayout.setVisibility(View.VISIBLE);
                }

                spinner.setVisibility(View.GONE);
                newsFeedAdapter.notifyDataSetChanged();
            }

            @Override
            public void onParseAsyncTaskListComplete(List<HashMap<String, Object>> object) {

            }

            @Override
            public void onParseAsyncTaskBooleanComplete(Boolean object) {

            }
        }, ParseUser.getCurrentUser().getObjectId(), skip);
    }

    /**
     * Callback through which mUdate passes comment and like counts, a status and a list position
     * to the adapter.
     */
    interface UpdateView {
         void update(int Comments, int likes, int status, int position);
    }

    /**
     * Only the image, video and item taps act; comment, like and both response taps do nothing
     * here.
     */
    private NewsFeedAdapter.OnItemInteractionListner listner = new NewsFeedAdapter.OnItemInteractionListner() {

        @Override
        public void onClickComment(NewsFeed mObj, int postion) {

        }

        @Override
        public void onClickLike(NewsFeed mNewsFeed, int position) {

        }

        @Override
        public void onClickResponceOk(final NewsFeed mObj, final int position) {


        }

        @Override
        public void onClickResponceKo(final NewsFeed mObj, final int position) {


        }

        @Override
        public void onClickImage(String url) {

            Intent toViewImage = new Intent(getActivity().getApplicationContext(), ImageActivity.class);
            toViewImage.putExtra("URL", url);
            // Brings an existing ImageActivity to the front instead of stacking a new one.
            toViewImage.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            getActivity().startActivity(toViewImage);
        }

        @Override
        public void onClickVideo(String url) {

            Intent toViewVideo = new Intent(getActivity().getApplicationContext(), VideoActivity.class);
            toViewVideo.putExtra("videoUrl", url);
            toViewVideo.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            getActivity().startActivity(toViewVideo);
        }

        @Override
        public void onClickView(NewsFeed mObj, int postion) {

            Intent detailView = new Intent(getActivity().getApplicationContext(), NewsFeedDetailActivity.class);
            // The NewsFeed goes whole into the intent, which Intent.putExtra accepts only for
            // Serializable or Parcelable types.
            detailView.putExtra("NewsFeed", mObj);
            detailView.putExtra("NewsFeedPosition", postion);
            // The result goes to the activity, not to this fragment's
            // onActivityResult.
            getActivity().startActivityForResult(detailView, MainActivity.GET_USER_NEWSFEED_REQUEST_CODE);
            // Called right after the start so the custom enter and exit animations replace the
            // default transition.
            getActivity().overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
        }

    };
}
