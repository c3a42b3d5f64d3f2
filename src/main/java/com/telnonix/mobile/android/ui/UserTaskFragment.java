/*
 * Shows the current user's tasks as a scrolling list of cards, loaded a page at a time through
 * UserTask queries and optionally narrowed by a completion filter or replaced by a text search.
 * onActivityCreated wires swipe-to-refresh and starts the first load; refreshContent runs
 * queryUserTask unless searchRecord is set, and doFinalSearchQuery sets that flag so refreshes
 * stop reloading the plain list until a swipe clears it. Both query callbacks turn results into
 * cards through initCards, switch between the card list and the view shown on errors or no
 * results, call the host's onComplete and stop the refresh spinner. Plain queries also mirror
 * results into a local pin named per user, which is read instead when the device is offline.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.UserTask;
import com.telnonix.mobile.android.ui.card.UserTaskCard;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.extra.staggeredgrid.internal.CardGridStaggeredArrayAdapter;
import it.gmariotti.cardslib.library.internal.Card;

import java.util.ArrayList;
import java.util.List;

public class UserTaskFragment extends BaseListFragment {
	
	private static final String TAG = LogUtils.makeLogTag(UserTaskFragment.class);
	
	/**
	 * Bundle keys for the scroll position written in onSaveInstanceState and read back in
	 * onCreateView.
	 */
	private static final String STATE_POSITION = "position";
	private static final String STATE_TOP = "top";

	
	/**
	 * Values for filterType: ALL adds no condition, NOT_COMPLETED matches tasks whose respond
	 * field is not true, and COMPLETED matches respond equal to true.
	 */
	private static final int USER_TASK_FILTER_ALL = 0;
	private static final int USER_TASK_FILTER_NOT_COMPLETED = 1;
	private static final int USER_TASK_FILTER_COMPLETED = 2;
	
	/**
	 * Host activity, cast in onAttach; receives the selected task's objectId and an onComplete
	 * call at the end of each query callback.
	 */
	OnUserTaskFragmentListener mCallback;
	
	/**
	 * Adapter position and pixel offset of the first visible row, restored after the next plain
	 * query; INVALID_POSITION means nothing is pending.
	 */
	private int mListViewStatePosition;
	private int mListViewStateTop;

	/**
	 * One of the USER_TASK_FILTER_* values, read each time queryUserTask builds its query, so a
	 * change takes effect on the next refresh.
	 */
	private int filterType;
	
	/**
	 * True while search results are shown, making refreshContent skip queryUserTask; set by
	 * doFinalSearchQuery and cleared by a swipe refresh or by onActivityCreated.
	 */
	public boolean searchRecord;
	
	private boolean calledCacheFirst;
	
	/**
	 * Contract the host activity must implement, or onAttach throws ClassCastException.
	 */
	public interface OnUserTaskFragmentListener {
		public void onUserTaskSelect(String objectId);
		public void onComplete();
	}
	
	@Override
	public int getTitleResourceId() {
		return R.string.title_user_fragment;
	};
	
	public UserTaskFragment() {
		filterType = USER_TASK_FILTER_ALL;
		searchRecord = false;
	}
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public int getFilterType() {
		return filterType;
	}

	public void setFilterType(int filterType) {
		this.filterType = filterType;
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// mListView is read only while added; top is the first child's offset from the list's top
		// edge, zero if no row is shown, so row 5 scrolled up by 30 pixels saves position 5 and
		// top -30.
		if (isAdded()) {
			int position;
			View v;
			v = mListView.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();

			position = mListView.getFirstVisiblePosition();

			// save position of first visible view
			 outState.putInt(STATE_POSITION,position);
			// save y offset
			 outState.putInt(STATE_TOP, top);
		}
		super.onSaveInstanceState(outState);
	}
	
	 @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		 
			ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_user_task_list, container, false);

			//set the custom text
			TextView txtTile = (TextView) root.findViewById(R.id.title_name);
			txtTile.setText("No " + getString(R.string.my_task));
			
			TextView txtDecription = (TextView) root.findViewById(R.id.subtitle_name);
			txtDecription.setText("When you have " + getString(R.string.my_task) + ", you'll see them here");
			
			if (savedInstanceState != null) {
			    // INVALID_POSITION means "no saved scroll position". The query callbacks test for it before
			    // clearing the field.
			    mListViewStatePosition = savedInstanceState.getInt(STATE_POSITION,ListView.INVALID_POSITION);
			    mListViewStateTop = savedInstanceState.getInt(STATE_TOP,0);
			} else {
			    mListViewStatePosition = ListView.INVALID_POSITION;
			    mListViewStateTop = 0;
			}
		    return root;	    
	 }
	 
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
		    
		    //add swipe refresh
		    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// A swipe always returns to the plain list, so the search flag is cleared
					// before refreshing.
					searchRecord = false;
					refreshContent(true);
				}
			});
		    
		    searchRecord = false;
	        refreshContent(true);
	 }
	 
	
	@Override
	public void refreshContent(boolean clearList) {
		super.refreshContent(clearList);	
		
		// While a search result is on screen, super.refreshContent still runs, but no plain query
		// replaces the results.
		if (!searchRecord) {
			queryUserTask();
		}
	}
	
	/**
	 * Replaces the pin's contents by unpinning everything under pinName and pinning the new list
	 * only inside the unpin callback, so the unpin cannot remove the freshly stored tasks; an
	 * unpin error is ignored and pinning still happens.
	 */
	private void updateCache(final List<UserTask> userTasks, final String pinName) {
        
		ParseObject.unpinAllInBackground(pinName,
            new DeleteCallback() {
              public void done(ParseException e) {
                ParseObject.pinAllInBackground(pinName, userTasks);
              }
            });	
	}
	
	
	/**
	 * This method creates an ArrayList of cards.
	 */
	private void initCards(List<UserTask> userTaskList) {
		// One UserTaskCard per task, each holding its UserTask so the click listener can read the
		// objectId back; an empty list yields no cards.
		ArrayList<Card> cards = new ArrayList<Card>();
		for (int i = 0; i < userTaskList.size(); i++) {

			//Create a UserTaskCard
			UserTaskCard userTaskCard = new UserTaskCard(getActivity(),R.layout.user_task_general_inner_content);
			
			//Get the UserTask
			UserTask userTask = userTaskList.get(i);
			
			//Init User Task Card
			userTaskCard.setUserTask(userTask);			
			userTaskCard.setDiscription(userTask.getDescription());
			userTaskCard.setUserTaskName(userTask.getTitle());
	
			//Set card in the cardView
			userTaskCard.setOnClickListener(mCardListener);
			cards.add(userTaskCard);
		}

		// Cards are dropped if the fragment has lost its activity. The first batch creates the
		// adapter and wraps it in a scale-in animation adapter bound to the list; later batches
		// are appended to that adapter, which is how pages accumulate.
		if (getActivity() != null) {
			
			if (mCardArrayAdapter == null) {
				//Set the adapter
				mCardArrayAdapter = new CardGridStaggeredArrayAdapter(getActivity(), cards);
				mCardArrayAdapter.setInnerViewTypeCount(2);
			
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
	 * The cast holds because every card built by initCards is a UserTaskCard.
	 */
	private final Card.OnCardClickListener mCardListener = new Card.OnCardClickListener() {
		
		@Override
		public void onClick(Card card, View view) {
			mCallback.onUserTaskSelect(((UserTaskCard)card).getUserTask().getObjectId());
		}
	};

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
            mCallback = (OnUserTaskFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnUserTaskFragmentListener");
        }
	}
	
	/**
	 * Runs a text search instead of the plain query: it calls the base refreshContent directly so
	 * queryUserTask is not triggered, then sets searchRecord so later refreshes leave the results
	 * alone. Unlike queryUserTask it applies no filter, touches no pin and drops any saved scroll
	 * position without restoring it.
	 */
	public void doFinalSearchQuery(String searchText) {
		super.refreshContent(true);
		searchRecord = true;
		UserTask.findInBackground(new FindCallback<UserTask>() {
			

			@Override
			public void done(List<UserTask> userTaskList, ParseException e) {
				if (e != null) {
					// there was an error show retry screen
					LogUtils.LOGD(TAG, e.getLocalizedMessage());
					updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
					if (mCallback != null) {
						mCallback.onComplete();
					}
					if (mSwipeRefreshLayout.isRefreshing()) {
						mSwipeRefreshLayout.setRefreshing(false);
					}
				} else {
					if (userTaskList.size() > 0) {
						incrementSkipAmount(1);
						// The list is already known to be non-empty here, so the else branch runs
						// only when the fragment is no longer added.
						if (isAdded() && userTaskList.size() > 0) {
							updateViewVisibility(View.GONE, View.GONE, View.VISIBLE);
							initCards(userTaskList);
						} else {
							// need to display the retry view, or no cards available view
							if (mCardArrayAdapter == null) {
								LogUtils.LOGD(TAG, "mCardArrayAdapter == null");
								updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
							} else {
								if (mCardArrayAdapter.getCount() == 0) {
									 LogUtils.LOGD(TAG,
											 "mCardArrayAdapter.getCount() == 0");
									 updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
								}
							}
						}
					} else  {
						// With no results, the error-or-empty view appears only if no cards are
						// listed yet, so an empty later page keeps earlier rows visible.
						if (mCardArrayAdapter == null) {
							updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
						} else {
							//show the empty view if the adapter has no cards
							if (mCardArrayAdapter.getCount() == 0) {
								updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
							}
						}
					} 
					
					if (mCallback != null) {
						mCallback.onComplete();
					}						
					
					if (mSwipeRefreshLayout.isRefreshing()) {
						mSwipeRefreshLayout.setRefreshing(false);
					}						
					
					if (mListViewStatePosition != ListView.INVALID_POSITION) {
						if (isAdded()) {
							mListViewStatePosition = ListView.INVALID_POSITION;
						}
					}
				}
			}
		}, searchText);
	}
	
	/**
	 * Loads the next page of tasks. A current user must exist, since its objectId names the local
	 * pin; when offline, the query reads that pin instead of the server.
	 */
	public void queryUserTask() {
		ParseQuery<UserTask> query = UserTask.createQuery();
		final String pinName = "UserTaskFragment" + ParseUser.getCurrentUser().getObjectId();
		// Captured before the callback, because incrementSkipAmount changes the base value; zero
		// marks the first page.
		final int skipAmount = getSkipAmount();
		
		//read from the local cache when offline
		if (!AppStatus.getInstance(getActivity()).isOnline()) {
			 query.fromPin(pinName);
		 }
				
		if (filterType != USER_TASK_FILTER_ALL) {
			if (filterType == USER_TASK_FILTER_NOT_COMPLETED) {
				query.whereNotEqualTo("respond", true);
			} else if (filterType == USER_TASK_FILTER_COMPLETED) {
				query.whereEqualTo("respond", true);
			}
		}
		
		UserTask.findInBackground(new FindCallback<UserTask>() {
			

			@Override
			public void done(List<UserTask> userTaskList, ParseException e) {
				if (e != null) {
					// there was an error show retry screen
					LogUtils.LOGD(TAG, e.getLocalizedMessage());
					updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
					if (mCallback != null) {
						mCallback.onComplete();
					}
					if (mSwipeRefreshLayout.isRefreshing()) {
						mSwipeRefreshLayout.setRefreshing(false);
					}
				} else {
					LogUtils.LOGD(TAG, "UserTask size: " + userTaskList.size());
					if (userTaskList.size() > 0) {
						
						// Each non-empty page raises the skip amount by one, and the next
						// queryUserTask passes the new value to UserTask.findInBackground.
						incrementSkipAmount(1);
						if (isAdded() && userTaskList.size() > 0) {
							updateViewVisibility(View.GONE, View.GONE, View.VISIBLE);
							initCards(userTaskList);
								
							//only update the cache if user is online
							if (AppStatus.getInstance(getActivity()).isOnline()) {
								//update cache: replace it on the first unfiltered page, otherwise add to it
								if (skipAmount == 0 && filterType == USER_TASK_FILTER_ALL) {
									updateCache(userTaskList, pinName);
								} else {
									ParseObject.pinAllInBackground(pinName, userTaskList);
								}
							}
						}
					} else  {
						if (mCardArrayAdapter == null) {
							updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
						} else {
							//show the empty view if the adapter has no cards
							if (mCardArrayAdapter.getCount() == 0) {
								updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
							}
						}
					} 	
					
					if (mCallback != null) {
						mCallback.onComplete();
					}
					
					if (mSwipeRefreshLayout.isRefreshing()) {
						mSwipeRefreshLayout.setRefreshing(false);
					}	
					
					// The saved scroll position is applied once, after the first query completes
					// without error, then cleared so later pages do not jump back.
					if (mListViewStatePosition != ListView.INVALID_POSITION) {
						if (isAdded()) {
							mListView.setSelectionFromTop(mListViewStatePosition, mListViewStateTop);
							mListViewStatePosition = ListView.INVALID_POSITION;
						}
					}
				}
			}
		}, getSkipAmount(), query);
	}
}
