package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;

import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.interfaces.ParseArrayCallbackListener;
import com.telnonix.mobile.android.interfaces.ParseObjectCallbackListener;
import com.telnonix.mobile.android.model.Application;
import com.telnonix.mobile.android.service.CloudService;
import com.telnonix.mobile.android.ui.card.ApplicationCard;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.extra.staggeredgrid.internal.CardGridStaggeredArrayAdapter;
import it.gmariotti.cardslib.library.internal.Card;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyApplicationFragment extends BaseListFragment {

    private static final String TAG = LogUtils.makeLogTag(MyApplicationFragment.class);
    private static final String STATE_POSITION = "position";
    MyApplicationsFragmentListener mCallback;
    private String storeCode;
    private int currentVisibleItemCount;
    private int currentScrollState;
    private int applicationCounter = 0;
    private int skip = 0;
    private ArrayList<Application> applications = new ArrayList<>();
    private boolean isLoading = false;
    private int mListViewStatePosition;
    public boolean searchRecord = false;
    public String getStoreCode() {
        return storeCode;
    }

    public void setStoreCode(String storeCode) {
        this.storeCode = storeCode;
    }

    public void setApplications(List<Application> applications){
        this.applications.addAll(applications);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (MyApplicationsFragmentListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement MyApplicationFragmentListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_my_application, container, false);
        if (savedInstanceState != null) {
            // Restore last state for checked position.
            mListViewStatePosition = savedInstanceState.getInt(STATE_POSITION, AbsListView.INVALID_POSITION);
        } else {
            mListViewStatePosition = AbsListView.INVALID_POSITION;
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mSwipeRefreshLayout.setRefreshing(false);
        mSwipeRefreshLayout.setEnabled(false);
        init(applications);
    }

    /**
     * Returns the resource ID for the title of this fragment.
     *
     * @return
     */
    @Override
    public int getTitleResourceId() {
        return (this.getTitleResource() > 0) ? this.getTitleResource() : R.string.title_my_application_fragment;
    }


    /**
     * This method is responsible for querying the next page of applications of the store.
     */
    public void queryApplications() {
        String key = "myApplications" + ParseUser.getCurrentUser().getObjectId();

        Log.d("APPLICATION", "TESTING RESULT !!!");

        ParseArrayCallbackListener parseListener =  new ParseArrayCallbackListener() {
            /**
             * This method is responsible for building the applications from the query results.
             */
            @Override
            public void onParseAsyncTaskComplete(HashMap<String, List<HashMap<String, Object>>> results) {

                isLoading = false;
                // Each page is assumed to hold 20 records, so the offset moves by 20 on every
                // successful response, even when fewer came back or none did.
                skip = skip + 20;
                Log.d("APPLICATION", results.toString());

                // A missing "applications" key leaves the list and the view state untouched;
                // the empty view does not change.
                List<HashMap<String, Object>> mResult = results.get("applications");

                if(mResult != null) {
                    List<Application> page = new ArrayList<>();
                    for(int i=0; i < mResult.size(); i++) {
                        Application application = new Application();
                        for (Map.Entry<String,Object> entry : mResult.get(i).entrySet()) {

                            if(entry.getKey().equals("applicationId"))
                                application.setId((String) entry.getValue());

                            // The number arrives as an Integer and is stored as its decimal
                            // string, e.g. 1042 becomes "1042"; any other boxed type would throw a
                            // ClassCastException here.
                            if(entry.getKey().equals("applicationNumber"))
                                application.setApplicationNumber(String.valueOf((int) entry.getValue()));

                            if(entry.getKey().equals("currentStatus"))
                                application.setCurrentStatus((String) entry.getValue());

                            if(entry.getKey().equals("product"))
                                application.setProduct((String) entry.getValue());

                            if(entry.getKey().equals("applicationStart"))
                                application.setApplicationStart((String) entry.getValue());
                        }

                        // New results are appended to the same list that earlier pages filled, so
                        // the list grows across pages instead of being replaced.
                        applications.add(application);
                        page.add(application);
                    }

                    if(applications != null && applications.size() > 0) {
                        applicationCounter = applicationCounter + 1;
                        // Only this page becomes new cards; earlier pages are already shown.
                        useApplications(page);
                    }

                    // The counter only rises when the list is non-empty, so the empty view is
                    // shown only if no load has ever produced data.
                    if(applicationCounter == 0)
                        updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                }

            }

            /**
             * This method is responsible for hiding the progress indicator and displaying
             * an empty view whenever an error is encountered with querying the applications.
             */
            @Override
            public void onParseAsyncTaskError(ParseException e) {
                isLoading = false;
                LogUtils.LOGD(TAG, e.getLocalizedMessage());
                updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
            }
        };

        // The current skip value is sent as the page offset; the callback advances it after the
        // response arrives.
        CloudService.getApplications(getActivity(), parseListener, getStoreCode(), skip);
    }

    /**
     * This method is responsible for initializing the cards
     * from the {@link List <Application>} provided.
     * @param applications
     */
    private void initCards(List<Application> applications) {

        //Init an array of Cards
        ArrayList<Card> cards = new ArrayList<>();
        for (int i = 0; i < applications.size(); i++) {

            // Create objects from the list
            Application application = applications.get(i);
            // Create a Card
            ApplicationCard applicationCard = new ApplicationCard(getActivity());

            // Init the card
            applicationCard.setApplication(application);
            applicationCard.setOnClickListener(mCardListener);
            //Add card
            cards.add(applicationCard);

        }

        // Cards can still be built after detachment, but without an activity the adapter is
        // neither created nor updated.
        if (getActivity() != null) {
            // The first call wraps the adapter in a scale-in animation and attaches it to the
            // list; later calls only add cards and refresh.
            if (mCardArrayAdapter == null){

                // Set the CardArrayAdapter to the ListView
                mCardArrayAdapter = new CardGridStaggeredArrayAdapter(getActivity(),cards);

                // Wrap the adapter so that cards scale in when shown.
                AnimationAdapter animCardArrayAdapter = new ScaleInAnimationAdapter(mCardArrayAdapter);
                animCardArrayAdapter.setAbsListView(mListView);
                mListView.setExternalAdapter(animCardArrayAdapter, mCardArrayAdapter);
            } else {
                mCardArrayAdapter.addAll(cards);
                mCardArrayAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * This method is responsible for implementing the applications from the array list.
     *
     * @param applications
     */
    public void useApplications(List<Application> applications) {
        mProgressStatus.setVisibility(View.GONE);
        // Check that there is data to display
        if (applications.size() > 0) {

            // Iterate to the next skip amount. This is for pagination.
            incrementSkipAmount(1);

            // Hide the empty view, if visible
            mBlankSlateView.setVisibility(View.GONE);

            // Show the list
            mListView.setVisibility(View.VISIBLE);
            // Cards need an attached activity for their context, so they are only built while the
            // fragment is added.
            if (isAdded()) {
                initCards(applications);
            }
        } else {
            // With no data, the empty view appears only if the adapter has no cards; cards from an
            // earlier load stay visible.
            if (mCardArrayAdapter == null) { mBlankSlateView.setVisibility(View.VISIBLE); }
            else if (mCardArrayAdapter.getCount() == 0) { mBlankSlateView.setVisibility(View.VISIBLE); }
        }

        // Notify the activity that loading has finished
        mCallback.onComplete();

        // Turn off the refresh indicator
        mSwipeRefreshLayout.setRefreshing(false);

        // Reset the saved list position
        if (mListViewStatePosition != AbsListView.INVALID_POSITION && isAdded()) {
            // The restored position is used only once and then cleared to INVALID_POSITION, which means "no
            // saved position".
            mListView.setSelection(mListViewStatePosition);
            mListViewStatePosition = AbsListView.INVALID_POSITION;
        }
    }

    /**
     * This is the card click listener
     */
    private final Card.OnCardClickListener mCardListener = new Card.OnCardClickListener() {
        @Override
        public void onClick(Card card, View view) {
            // Pass the selected application to the activity
            mCallback.onApplicationItemClick(((ApplicationCard) card).getApplication());
        }
    };

    /**
     * This method is responsible for handling the scrolling event.
     *
     * @param view
     * @param firstVisibleItem
     * @param visibleItemCount
     * @param totalItemCount
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        currentVisibleItemCount = visibleItemCount;
    }

    /**
     * This method is responsible for handling the update to the scroll state.
     * @param view
     * @param scrollState
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
        // Every state change, including the end of a fling, is checked as a possible point to load
        // the next page.
        currentScrollState = scrollState;
        isScrollCompleted();
    }

    /**
     * This method is responsible for refreshing the contents of the fragment.
     */
    @Override
    public void refreshContent(boolean clearList) {
        super.refreshContent(clearList);

        // If not searching , query for all applications
        if(!searchRecord)
            queryApplications();
    }

    /**
     * This method is responsible for refreshing the fragment with the received
     * results from the search query.
     * @param query
     */
    public void doFinalSearchQuery(String query) {

        Log.d("APPLICATION", "TESTING RESULT !!!");

        // A search replaces the list, so the earlier results, the counter and the adapter's cards
        // are cleared before the request is sent.
        applications.clear();
        applicationCounter = 0;
        updateViewVisibility(View.VISIBLE, View.GONE, View.VISIBLE);

        if (mCardArrayAdapter != null) {
            mCardArrayAdapter.clear();
        }

        ParseObjectCallbackListener objectParseListener = new ParseObjectCallbackListener(){

            /**
             * This method is responsible for building the applications from the search results.
             */
            @Override
            public void onParseAsyncTaskComplete(HashMap<String, List<ParseObject>> results) {

                Log.d("APPLICATION", results.toString());

                // The result is used without a null check, unlike the paged query, so a response
                // without "applications" throws here.
                List<ParseObject> mResult = results.get("applications");
                // Create an Application POJO and begin assigning each attribute from the response

                for(int i=0; i < mResult.size(); i++) {
                    Application application = new Application();
                    ParseObject entry = results.get("applications").get(i);


                    if (entry.has("applicationNumber")) {
                        // The application number also becomes the id, so search results use the
                        // number where paged results use "applicationId".
                        application.setApplicationNumber(String.valueOf((int) entry.get("applicationNumber")));
                        application.setId(String.valueOf((int) entry.get("applicationNumber")));
                    }

                    if (entry.has("currentStatus"))
                        application.setCurrentStatus((String) entry.get("currentStatus"));


                    if (entry.has("product"))
                        application.setProduct((String) entry.get("product"));


                    if (entry.has("applicationStart"))
                        application.setApplicationStart((String) entry.get("applicationStart"));

                    // Add the application to the list
                    applications.add(application);
                }


                if(applications != null && applications.size() > 0) {
                    applicationCounter = applicationCounter + 1;
                    useApplications(applications);
                }

                if(applicationCounter == 0)
                    updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
            }

            /**
             * This method is responsible for hiding the progress indicator and displaying
             * an empty view whenever an error is encountered with querying the applications.
             */
            @Override
            public void onParseAsyncTaskError(ParseException e) {
                LogUtils.LOGD(TAG, e.getLocalizedMessage());
                updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
            }

            /* Unused Callback listeners */
            @Override
            public void onParseAsyncTaskListComplete(List<HashMap<String, Object>> object) {}
            @Override
            public void onParseAsyncTaskBooleanComplete(Boolean object) {}
            @Override
            public void onParseAsyncTaskMapComplete(HashMap<String, List<HashMap<String, Object>>> object) {}

        };

        CloudService.getFilterApplications(getActivity(), objectParseListener, query);
    }

    // Shows the search view and handles clearing and collapsing it
    @Override
    public void onPrepareOptionsMenu(final Menu menu)

    {
        super.onPrepareOptionsMenu(menu);

        // The search view is found by its menu item id; the menu is expected to contain that item.
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setVisibility(View.VISIBLE);

        // Manipulates the status of the search view.
        ImageView closeButton = (ImageView) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText et = (EditText) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
                et.setText("");
                searchView.setQuery("", false);
            }
        });

        menu.findItem(R.id.action_search).setOnActionExpandListener(
                new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return false;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {

                        // Collapsing the search reloads the regular list unless searchRecord is
                        // set.
                        refreshContent(false);
                        return false;
                    }
                });

    }

    /**
     * This method is responsible for pre-fetching the item
     * pending the data is available.
     */
    private void isScrollCompleted() {
        // A new page is requested when the list has stopped scrolling with at least one item
        // showing; scroll position is not checked.
        if (currentVisibleItemCount > 0 && currentScrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                // The flag is set here and cleared when the query completes or fails, so this
                // path issues at most one request at a time.
                isLoading = true;
                queryApplications();
            }

        }
    }

    /**
     * This method is responsible for initializing variables.
     * @param applications is the data to be used.
     */
    private void init(List<Application> applications) {
        searchRecord = false;
        // The list passed in is treated as the first 20-record page, so the next query starts at
        // offset 20.
        skip = skip + 20;
        if(applications != null && applications.size() > 0) {
            applicationCounter = applicationCounter + 1;
        }

        if(applicationCounter == 0)
            updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);

        // With an empty list this shows the empty view; either way it sends onComplete.
        useApplications(applications);
    }


    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    interface MyApplicationsFragmentListener {
        /**
         * Callback for when an item has been selected.
         *
         * @param application The selected application.
         */
        void onApplicationItemClick(Application application);

        /**
         * Called when the fragment has finished loading cards.
         */
        void onComplete();
    }

}
