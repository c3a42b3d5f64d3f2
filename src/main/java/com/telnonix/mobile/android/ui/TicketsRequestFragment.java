/*
 * Shows the current user's CallToAction records as a staggered grid of cards, either as a paged
 * list or as search results. loadTicketRequest and doFinalSearchQuery both start a background find
 * with the inherited skip amount. Their callbacks turn the records into cards through initCards,
 * switch the inherited views' visibility, stop the swipe spinner and notify the host activity. The
 * searchRecord flag decides whether refreshContent reloads the plain list. While online, loaded
 * records are pinned under a per-user name so an offline load can read them back.
 */
package com.telnonix.mobile.android.ui;

import static com.telnonix.mobile.android.util.LogUtils.LOGD;
import static com.telnonix.mobile.android.util.LogUtils.makeLogTag;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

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
import com.telnonix.mobile.android.model.CallToAction;
import com.telnonix.mobile.android.model.ProductUtility;
import com.telnonix.mobile.android.ui.card.CardImageThumbnailTicketRequest;
import com.telnonix.mobile.android.ui.card.TicketRequestCard;

import it.gmariotti.cardslib.library.extra.staggeredgrid.internal.CardGridStaggeredArrayAdapter;
import it.gmariotti.cardslib.library.internal.Card;

import java.util.ArrayList;
import java.util.List;

public class TicketsRequestFragment extends BaseListFragment {

    private static final String TAG = makeLogTag(TicketsRequestFragment.class);

	private final static String STATE_TOP  = "top";
	private final static String STATE_POSITION  = "position";
	
	/**
	 * Scroll state saved by onSaveInstanceState and applied once after the next load;
	 * INVALID_POSITION means there is nothing to restore.
	 */
	private int mListViewStatePosition;
    private int mListViewStateTop;
    
    private boolean calledCacheFirst;
    /**
     * True while search results are on screen, so that refreshContent does not replace them with
     * the unfiltered list.
     */
    public boolean searchRecord =  false;
    private ProductUtility productUtility;
    /**
     * Computed once per view creation and passed both to the queries and to every card, so they
     * agree on whether several products are shown.
     */
    private boolean multipleProducts;
    
    /**
     * The host activity must implement this; onAttach enforces it by casting.
     */
    public interface OnTicketRequestRefreshCompleteListener {
        public void onComplete();
        public void onTicketRequestClick(CallToAction callToAction);
    }	
    
    OnTicketRequestRefreshCompleteListener mCallback;
	
    @Override
    public int getTitleResourceId() {
        return R.string.title_ticket_request_fragment;
    }
    
    /** Called to create the fragment's view. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.ticket_request_list, container, false);
     
        TextView txtTile = (TextView) root.findViewById(R.id.title_name);
        TextView txtMessage = (TextView) root.findViewById(R.id.message_name);
        
        txtTile.setText("No " + getString(R.string.ticketRequest));
        txtMessage.setText("When you have " + getString(R.string.ticketRequest) + ", you'll see them here");
        
        // Without saved state the restore step in the load callbacks is skipped, because the
        // position stays INVALID_POSITION.
        if (savedInstanceState != null){
        	// A missing key gives INVALID_POSITION.
        	mListViewStatePosition = savedInstanceState.getInt(STATE_POSITION, AbsListView.INVALID_POSITION);
        	mListViewStateTop = savedInstanceState.getInt(STATE_TOP, 0);
		} else {
			mListViewStatePosition = AbsListView.INVALID_POSITION;
			mListViewStateTop = 0;
		}
        productUtility = new ProductUtility();
		
		multipleProducts = productUtility.multipleProducts(getActivity());
        return root;
    }

	@Override
	public void onSaveInstanceState(Bundle outState){
	    int top;
	    // Only writes the keys while attached, since mListView is read here; otherwise
	    // onCreateView falls back to INVALID_POSITION and 0.
	    if(isAdded()){
	        final View firstChild = mListView.getChildAt(0);
	        // The pixel offset of the first visible row lets setSelectionFromTop restore a partly
	        // scrolled row, not just its index.
	        top = (firstChild == null) ? 0 : firstChild.getTop();
	
	        outState.putInt(STATE_POSITION, mListView.getFirstVisiblePosition());
	        outState.putInt(STATE_TOP, top);
	    }
	    super.onSaveInstanceState(outState);
	}
	
    @Override
    public void onDetach() {
        super.onDetach();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	}	
    
    @Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // A host that does not implement the listener fails at attach time with a clearer message,
	    // not later on the first callback.
	    try {
	        mCallback = (OnTicketRequestRefreshCompleteListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement OnTicketRequestRefreshCompleteListener");
	    }
	}    
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // A pull-to-refresh always leaves search mode and reloads the full list from the start.
	    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				searchRecord = false;
				refreshContent(true);
			}
		});

		searchRecord = false;
	    refreshContent(true);	    
	}
	
	/**
	 * The cast holds because initCards attaches this listener only to TicketRequestCard instances.
	 */
	private final Card.OnCardClickListener mCardListener = new Card.OnCardClickListener() {

		@Override
		public void onClick(Card card, View view) {
			mCallback.onTicketRequestClick(((TicketRequestCard)card).getCallToAction());
		}
    };
        
  @Override
  public void refreshContent(boolean clearList) {
  	super.refreshContent(clearList);
  	// During a search the base refresh still runs but no unfiltered load is started.
  	if (!searchRecord) {
	  	loadTicketRequest();
		}
  }
  
  public void loadTicketRequest() {
	  ParseQuery<CallToAction> query = CallToAction.createCallToActionQuery(multipleProducts);

	  // The pin name includes the user's object id, so each signed-in user reads and writes a
	  // separate local cache.
	  final String pinName = "TicketsRequestFragment" + ParseUser.getCurrentUser().getObjectId();
	  // Offline, the same query is answered from the local pin instead of the network.
	  if(!AppStatus.getInstance(getActivity()).isOnline()){
	  	query.fromPin(pinName);
	  }

    CallToAction.findInBackground(new FindCallback<CallToAction>() {
			 public void done(List<CallToAction> callToActionList, ParseException e) {
			   	// On failure the same empty-state visibility is shown, the host is told the load
			   	// finished and the spinner is stopped.
			   	if (e != null) {
	        		LOGD(TAG, e.getLocalizedMessage());
	        		updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
	        		if (mCallback != null) {
	        			mCallback.onComplete();
	        		}
	        		mSwipeRefreshLayout.setRefreshing(false);
	        	} else {
	        		if (callToActionList.size() > 0) {
			        	// The cache is refreshed only from network results, so an offline read
			        	// from the pin never rewrites the pin itself.
			        	if(AppStatus.getInstance(getActivity()).isOnline()){
			        		updateTicketRequestCache(pinName, callToActionList);
			        	}	  
						// Called only for non-empty results, so an empty page leaves the skip
						// amount where it was.
						incrementSkipAmount(1);							
						
       	        // Cards are built only while attached; the following branches run only when
       	        // detached and set the empty state if no cards exist yet.
       	        if (isAdded()) {     
	       	        updateViewVisibility(View.GONE, View.GONE, View.VISIBLE);
	       	        initCards(callToActionList);
       	        } else if(mCardArrayAdapter == null) {
       	        	LOGD(TAG, "mCardArrayAdapter == null");
		       	    updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
       	        } else if(mCardArrayAdapter.getCount() == 0) {
       	        	LOGD(TAG, "mCardArrayAdapter.getCount() == 0");
		       	    updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
       	        } 
			   	} else {
	        		if (mCardArrayAdapter == null) {
	        			updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
	        		} else if(mCardArrayAdapter.getCount() == 0) {
	        			updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
	        		} 	
			   	}
	        			        	
		    	if (mCallback != null) {
		    		mCallback.onComplete();
		    	}    
			    if (mSwipeRefreshLayout.isRefreshing()) {
	            mSwipeRefreshLayout.setRefreshing(false);
		       }
		      // The saved position is applied once and then cleared, so later pages or refreshes
		      // do not jump back to it.
		      if(mListViewStatePosition != AbsListView.INVALID_POSITION && isAdded()) {
		        mListView.setSelectionFromTop(mListViewStatePosition, mListViewStateTop);
		        mListViewStatePosition = AbsListView.INVALID_POSITION;
		      }		    		    	
        }
			 }
			}, getSkipAmount(), query);
  }
  
  /**
   * Builds one card per record in list order, then creates the adapter on the first call and
   * appends to it on later calls (later pages).
   */
  private void initCards(List<CallToAction> callToActionList) {
  	
  	List<Card> cards = new ArrayList<Card>();
		
    for (int i = 0; i < callToActionList.size(); i++) {
    	CallToAction callToAction = callToActionList.get(i);
    	
      // Thumbnail
      CardImageThumbnailTicketRequest thumb = new CardImageThumbnailTicketRequest(getActivity());
      thumb.setExternalUsage(true);
      thumb.setCallToAction(callToAction);

      // Card with custom layout
      TicketRequestCard ticketRequestCard = new TicketRequestCard(getActivity(), R.layout.ticket_request_card_inner_content);
      ticketRequestCard.setMultiPorducts(multipleProducts);
      ticketRequestCard.setCallToAction(callToAction);
      ticketRequestCard.setOnClickListener(mCardListener);
      ticketRequestCard.setNoPorductValue(getString(R.string.product_label));

      // Red-flag records get no thumbnail; the thumbnail built above is then left unused.
      if (callToAction.getIsRedFlagTicket()) {
      	ticketRequestCard.addCardThumbnail(null);
      } else {
      	ticketRequestCard.addCardThumbnail(thumb);
      }
      
      // Add card to your list
      cards.add(ticketRequestCard);
    }

    // When detached, the built cards are dropped and the adapter is left untouched.
    if (getActivity() != null) {
	    if (mCardArrayAdapter == null) {
	      // The staggered adapter is wrapped in a scale-in animation adapter, and both are handed
	      // to the list view.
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
	 * Runs a text search over CallToAction records, showing results through the same card path as
	 * loadTicketRequest.
	 */
	public void doFinalSearchQuery(String enteredText) {
  	// The base refresh is called directly, rather than this class's refreshContent, so the list is
  	// cleared without starting an unfiltered load; searchRecord is then set to block later ones.
  	super.refreshContent(true);
  	searchRecord = true;
		FindCallback<CallToAction> findCallback = new FindCallback<CallToAction>() {
			 public void done(List<CallToAction> callToActionList, ParseException e) {
	   			if (e != null) {
	        		LOGD(TAG, e.getLocalizedMessage());
	        		updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
	        		if (mCallback != null) {
	        			mCallback.onComplete();
	        		}
	        		mSwipeRefreshLayout.setRefreshing(false);
	        	} else {
	        		if (callToActionList.size() > 0) {
								incrementSkipAmount(1);							
								if (isAdded()) {     
	                updateViewVisibility(View.GONE, View.GONE, View.VISIBLE);
                  initCards(callToActionList);
			       	} else if(mCardArrayAdapter == null) {
	        			LOGD(TAG, "mCardArrayAdapter == null");
				       	updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
	        		} else if(mCardArrayAdapter.getCount() == 0) {
		        			LOGD(TAG, "mCardArrayAdapter.getCount() == 0");
				       	updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
							} 	
						} else {
			        	if (mCardArrayAdapter == null) {							
				        	updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
				        } else if(mCardArrayAdapter.getCount() == 0) {
				        	updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
				        } 	
						}
			        
			    	if (mCallback != null) {
			    		mCallback.onComplete();
			    	}    
				    if (mSwipeRefreshLayout.isRefreshing()) {
	              mSwipeRefreshLayout.setRefreshing(false);
			      }
			      if(mListViewStatePosition != AbsListView.INVALID_POSITION && isAdded()) {
			        mListView.setSelectionFromTop(mListViewStatePosition, mListViewStateTop);
			        mListViewStatePosition = AbsListView.INVALID_POSITION;
			      }
	        }
			}
		};	  
	  
	  // Search results are neither read from nor written to the pin cache, whether online or
	  // offline.
	  CallToAction.findInBackground(findCallback, getSkipAmount(), enteredText, multipleProducts);		
	}
  
  /**
   * Pinning starts only inside the unpin callback, so the new records are stored after the old
   * ones under the same name are removed.
   */
  private void updateTicketRequestCache(final String pinName, final List<CallToAction> callToActions) {
    // Cache the results for next time
	ParseObject.unpinAllInBackground(pinName, new DeleteCallback() {
		  public void done(ParseException e) {
			  ParseObject.pinAllInBackground(pinName, callToActions);
		  }
	});
  }
}
