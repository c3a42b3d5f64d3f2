/*
 * Lists other POS users of the current user's agency, favourites first, in a RecyclerView and
 * passes a tapped user to a listener. A background query filters by agency and userType, excludes
 * the current user's username, sorts by first and then last name (both descending) and takes at
 * most 100 rows. The callback places the current user's favouritePosUsers ahead of the results,
 * skips results already present, and rebuilds the adapter if the fragment is still attached. The
 * listener is either the host activity, when it implements the interface, or one passed to
 * setCallback.
 */
package com.telnonix.mobile.android.ui;

import static com.telnonix.mobile.android.util.LogUtils.LOGD;
import static com.telnonix.mobile.android.util.LogUtils.makeLogTag;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.adapter.ListUsersAdapter;

import java.util.ArrayList;
import java.util.List;

public class UserListFragment extends BaseFragment implements ListUsersAdapter.UserClickHandler {

	private static final String TAG = makeLogTag(UserListFragment.class);

	/**
	 * Stays null unless the host activity implements the listener or setCallback is called;
	 * onUserClick calls it directly.
	 */
	UserListFragmentListener mCallback;
	
	public void setCallback(UserListFragmentListener mCallback) {
		this.mCallback = mCallback;
	}
	
	public interface UserListFragmentListener {
	
		public void onUserItemClick(ParseUser user);	
	}	
	
	private RecyclerView recyclerView;
	private ArrayList<ParseUser> allUsers;
	
	@Override
	public int getTitleResourceId() {
		return R.string.title_user_list_fragment;
	}	
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // The instanceof check means a host that does not implement the listener is accepted
	    // without setting mCallback.
	    try {
	        if (activity instanceof UserListFragmentListener){
	        	mCallback = (UserListFragmentListener) activity;
	        }
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement UserListFragmentListener");
	    }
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_user_list, container, false);
	    recyclerView = (RecyclerView)root.findViewById(R.id.users_recycler);
	    return root;
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    refreshContent(true);
	}
	
	/**
	 * With clearList the accumulated list is dropped before querying; without it, new results are
	 * merged into the existing list.
	 */
	public void refreshContent(boolean clearList) {
		LOGD(TAG, "Refresh Users");
		if (clearList) allUsers = null;
		queryUsers();
	}
	
	private void queryUsers() {
		ParseQuery<ParseUser> query = ParseQuery.getQuery(ParseUser.class);
		query.whereEqualTo("agency", ParseUser.getCurrentUser().get("agency"));
		query.whereNotEqualTo("username", ParseUser.getCurrentUser().getUsername());
		query.whereEqualTo("userType", "POS-USER");
		query.addDescendingOrder("firstName");
		query.addDescendingOrder("lastName");
		query.setLimit(100);
		query.findInBackground(new FindCallback<ParseUser>() {
			
	  @Override
	  public void done(List<ParseUser> users, ParseException e) {
    	if (e != null) {
    		LOGD(TAG, e.getLocalizedMessage());
    	} else {
    		// An empty result or an error leaves the current list and views unchanged.
    		if(users.size() > 0) {
	    			
    			// allUsers is kept between refreshes unless clearList is set, so such a call adds
    			// to the existing list instead of replacing it.
    			if(allUsers == null) allUsers = new ArrayList<ParseUser>();
    			
		      // Favourites are added first, so they lead the list; a result already present in the
		      // list (for instance as a favourite) is not added again.
		      List<ParseUser> favUsers = (List<ParseUser>) ParseUser.getCurrentUser().get("favouritePosUsers");
		      if (favUsers != null)	{
		      	allUsers.addAll(favUsers);
		      }
		      
		      for (ParseUser user: users) {
		      	if (!allUsers.contains(user)) {
		      		allUsers.add(allUsers.size(), user);
		      	}
		      }
		      
    			// Views are touched only while attached, since the response may arrive after the
    			// fragment is removed.
    			if (isAdded()) {      	
    				mBlankSlateView.setVisibility(View.GONE);
    				initCards(allUsers);
    			}
    		}
    		
    	}		
	  }
	});	
	}	
	
	/**
	 * Each call installs a new layout manager and adapter, replacing any previous ones rather than
	 * updating them.
	 */
	private void initCards(List<ParseUser> users) {
		
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		
		ListUsersAdapter adapter = new ListUsersAdapter(getActivity().getApplicationContext(), this, users);
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onUserClick(ParseUser user) {
		mCallback.onUserItemClick(user);
	}
}
