/*
 * Maps the Parse "Branch" class and builds the queries the app uses to fetch branches. Most
 * queries apply a visibility filter: BLACKOPS-USER accounts skip it, users holding the
 * functionality checked by userFilters match on the "users" array, and other users match on the
 * "user" pointer or, without the own filter, on their agency's retailers. The find and get helpers
 * run a query in the background, read local data when AppStatus reports offline, and route results
 * through BranchFindCallback, which forwards at most one non-null list. Branch ids also travel as
 * twoway:branch/<id> URIs.
 */
package com.telnonix.mobile.android.model;

import android.content.Context;
import android.net.Uri;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.ui.FunctionDB;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

@ParseClassName("Branch")
public class Branch extends ParseObject
{
	private static final String TAG = LogUtils.makeLogTag( Branch.class );

	// Users the branch queries are filtered by; filled in by userFilters().
	private static ArrayList<ParseUser> userArrayList;
	
	public Branch()
	{
	}
	
	public String getName()
	{
		return getString( "Name" );
	}
	
	public void setName( String value )
	{
		put( "Name", value );
	}
	
	public String getAddress()
	{
		return getString( "address" );
	}
	
	public Retailer getRetailer()
	{
		return (Retailer)get( "retailer" );
	}
	
	public ParseUser getUser()
	{
		return (ParseUser)get( "user" );
	}
	
	public ParseGeoPoint getGeoLocation()
	{
		return getParseGeoPoint( "geoLocation" );
	}

	public Region getRegion()
	{
		return (Region)get( "region" );
	}
	
	/** Returns true if the user has functionality "114"; the current user is then put in userArrayList. */
	private static boolean userFilters(final Context context){
		boolean check = false;
		// A fresh list is made on each call, so userArrayList holds at most the current user from
		// the latest call. Each query builder that calls this rebuilds the shared list before it
		// reads it.
		userArrayList = new ArrayList<ParseUser>();
		FunctionDB dbFunctions = new FunctionDB(context);

		// A non-empty result makes the callers below filter on the branch's "users" array rather
		// than on its single "user" pointer.
		List<Functionality> allFunctionality = dbFunctions.getAllFunctionsCode("114");
		if (allFunctionality.size() > 0 ) {
			check = true;
			ParseUser currentUser = ParseUser.getCurrentUser();
			userArrayList.add( currentUser );
		}
		return check;
	}
	
	private static ParseQuery<Branch> createQuery( boolean ownTaskFilter, final Context context )
	{
		// With no logged-in user, or a user without an agency, retailerQuery stays unconstrained
		// and the retailer filter below puts no agency limit on the branches.
		ParseQuery<Retailer> retailerQuery = new ParseQuery<Retailer>( Retailer.class );
		if (ParseUser.getCurrentUser() != null) {
			Agency agency = (Agency) ParseUser.getCurrentUser().get("agency");
			if (agency != null){
					retailerQuery.whereEqualTo("agency", agency);			
			}
		}
		
		ParseQuery<Branch> query = new ParseQuery<Branch>( Branch.class );
		// Including the three pointers loads their objects with each branch, so getUser, getRegion
		// and getRetailer return filled objects without another fetch.
		query.include( "user" );
		query.include( "region" );
		query.include( "retailer" );
		
		// isBlackOpsUser reads the current user's userType, so this step needs a logged-in user.
		// BLACKOPS-USER accounts get neither the user filter nor the agency filter.
		if (isBlackOpsUser().equals(false)){
			if( ownTaskFilter )
			{
				// With the own filter, users holding the functionality match branches whose
				// "users" array contains them. Everyone else matches branches whose "user" pointer
				// is them.
				if(userFilters(context)){
					query.whereContainedIn("users", userArrayList);
				}else{
					query.whereEqualTo( "user", ParseUser.getCurrentUser() );
				}			
			}
			else
			{
				// Without the own filter, users holding the functionality get no extra constraint.
				// Everyone else only gets branches whose retailer belongs to their agency.
				if((!userFilters(context))){
					query.whereMatchesQuery("retailer", retailerQuery);	
				}
			}
		}
		// We only want to see the active items.
		query.whereNotEqualTo( "active", false );		
		query.addAscendingOrder( "Name" );
		
		// Callers that page or narrow the result, such as the 25-row pager and the by-id lookups,
		// build on this query and may override the limit.
		query.setLimit( 500 );
		
		return query;
	}
	
	/**
	 * The three OR branches match searchQueryStr as literal, case-insensitive text. The agency
	 * lookup needs a logged-in user.
	 */
	public static ParseQuery<Branch> createSearchQuery( String searchQueryStr, boolean ownBranchFilter, final Context context)
	{
		ParseQuery<Retailer> retailerNameQuery = new ParseQuery<>(Retailer.class);
		// Quoting makes the text literal. For example, "a.b" matches only names containing "a.b",
		// not "axb".
		retailerNameQuery.whereMatches("Name", Pattern.quote( searchQueryStr ), "i");
		
		ParseQuery<Branch> branchNameQuery = new ParseQuery<Branch>( Branch.class );
		branchNameQuery.whereMatches( "Name", Pattern.quote( searchQueryStr ), "i" );
		
		ParseQuery<Branch> branchAddressQuery = new ParseQuery<Branch>( Branch.class );		
		branchAddressQuery.whereMatches( "address", Pattern.quote( searchQueryStr ), "i" );
			
		ParseQuery<Branch> branchRetailerQuery = new ParseQuery<Branch>( Branch.class );		
		branchRetailerQuery.whereMatchesQuery( "retailer", retailerNameQuery );		
		
		List<ParseQuery<Branch>> queries = new ArrayList<ParseQuery<Branch>>();
		queries.add( branchRetailerQuery );
		queries.add( branchNameQuery );
		queries.add( branchAddressQuery );
		
		ParseQuery<Retailer> agencyQuery = new ParseQuery<Retailer>( Retailer.class );
		agencyQuery.whereEqualTo( "agency", ParseUser.getCurrentUser().get( "agency" ) );
		
		// Constraints added after ParseQuery.or apply to the combined query. A branch must
		// therefore match one of the three search fields and also pass the active and visibility
		// filters.
		ParseQuery<Branch> query = ParseQuery.or( queries );

		// Not-equal-to-false also keeps branches whose "active" field is unset.
		query.whereNotEqualTo( "active", false );
		if (isBlackOpsUser().equals(false)){			
			if (ownBranchFilter) {
				if (userFilters(context)) {				
					query.whereContainedIn("users", userArrayList);
				} else {					
					query.whereEqualTo("user", ParseUser.getCurrentUser());
				}
			} else {						
				if ((!userFilters(context))) {				
				query.whereMatchesQuery("retailer", agencyQuery);
				}
			}
		}
		query.addAscendingOrder( "Name" );
		query.include( "retailer" );
		// Search results are capped at 100 rows, fewer than the 500 of createQuery.
		query.setLimit( 100 );
		
		return query;
	}
	
	public static ParseQuery<Branch> createLightSearchQuery( String searchQueryStr, boolean ownBranchFilter )
	{

		return null;
	}
	
	/**
	 * Unlike createQuery, this query has no BLACKOPS-USER bypass and includes no pointers. The
	 * returned branches therefore carry only unfetched user, region and retailer references.
	 */
	public static ParseQuery<Branch> createLightQuery(final Context context)
	{
		ParseQuery<Branch> query = new ParseQuery<Branch>( Branch.class );
		if(userFilters(context) ){						
			query.whereContainedIn("users", userArrayList);
		}else{
			query.whereEqualTo( "user", ParseUser.getCurrentUser() );
		}	
		query.whereNotEqualTo( "active", false );
		query.addAscendingOrder( "Name" );
		query.setLimit( 100 );
		
		return query;
	}
	
	/** Without a result limit. */
	public static void findInBackground( final FindCallback<Branch> callback, final Context context )
	{
		ParseQuery<Branch> query = createQueryNoLimit(context);
		findAllInBackground( query, new ArrayList<Branch>(), callback );
	}
	
	/** Fetches page after page, skipping the rows already found, until a page comes back empty. */
	private static void findAllInBackground( final ParseQuery<Branch> query, final List<Branch> found, final FindCallback<Branch> callback )
	{
		// The skip equals the number of rows gathered so far. For example, after two pages of 100
		// the next request skips 200. No limit is set, so each page has the server's default size.
		query.setSkip( found.size() );
		query.findInBackground( new BranchFindCallback()
		{
			@Override
			protected void doneOnce( List<Branch> branches, ParseException e )
			{
				// An empty page ends the loop and hands over the whole accumulated list. A null
				// page passes null and its error, which drops the rows already found.
				if( branches == null || branches.isEmpty() )
				{
					callback.done( branches == null ? null : found, e );
				}
				else
				{
					found.addAll( branches );
					// The same query object is reused; only its skip changes between rounds.
					findAllInBackground( query, found, callback );
				}
			}
		} );
	}
	
	/**
	 * Applies the own-branch filter of createQuery without a flag and sets no limit, so
	 * findAllInBackground can page through every visible branch.
	 */
	private static ParseQuery<Branch> createQueryNoLimit( final Context context)
	{
		ParseQuery<Retailer> retailerQuery = new ParseQuery<Retailer>( Retailer.class );
		if (ParseUser.getCurrentUser() != null) {
			Agency agency = (Agency) ParseUser.getCurrentUser().get("agency");
			if (agency != null){						
					retailerQuery.whereEqualTo( "agency", agency );				
			}
		}
		
		ParseQuery<Branch> query = new ParseQuery<Branch>( Branch.class );
		query.include( "user" );
		query.include( "region" );
		query.include( "retailer" );		
		if (isBlackOpsUser().equals(false)){
			if(userFilters(context)){
				query.whereContainedIn("users", userArrayList);
			}else{
				query.whereEqualTo( "user", ParseUser.getCurrentUser() );
			}
		}
		query.whereNotEqualTo( "active", false );		
		query.addAscendingOrder( "Name" );
		return query;
	}
	
	public static void findInBackground( final Context context, final String pinName, final FindCallback<Branch> callback )
	{
		// The own filter is always on here. Offline, only objects pinned under pinName are
		// searched.
		ParseQuery<Branch> query = createQuery( true, context );
		// Only return cached results if we can't connect to the Internet.
		if( !AppStatus.getInstance(context).isOnline())
		{
			query.fromPin( pinName );
		}
		query.findInBackground( new BranchFindCallback()
		{
			@Override
			protected void doneOnce( List<Branch> branches, ParseException e )
			{
				callback.done( branches, e );
			}
		} );
	}
	
	public static void findInBackground( final FindCallback<Branch> callback, final ParseQuery<Branch> query )
	{
		query.findInBackground( new BranchFindCallback()
		{
			@Override
			protected void doneOnce( List<Branch> branches, ParseException e )
			{
				callback.done( branches, e );
			}
		} );
	}
	
	public static void findInBackground( final String searchQuery, final boolean performLightSearch, final boolean ownBranchFilter, 
			final FindCallback<Branch> callback, final Context context )
	{
		ParseQuery<Branch> query;
		if( performLightSearch )
		{
			query = createLightSearchQuery( searchQuery, ownBranchFilter );
		}
		else
		{
			query = createSearchQuery( searchQuery, ownBranchFilter, context );
		}
		query.findInBackground( new BranchFindCallback()
		{
			@Override
			protected void doneOnce( List<Branch> branches, ParseException e )
			{
				callback.done( branches, e );
			}
		});
	}
	
	public static void findInBackground( final Context context, final String pinName, final FindCallback<Branch> callback,
			final int pageNumber, final boolean ownBranchFilter, final ParseGeoPoint location )
	{ 

		ParseQuery<Branch> query = createQuery( ownBranchFilter, context );
		// Pages are 25 rows. For example, pageNumber 0 skips 0 rows and pageNumber 2 skips 50.
		query.setLimit( 25 );
		query.setSkip( query.getLimit() * pageNumber );
		
		// Only return cached results if we can't connect to the Internet.
		if( !AppStatus.getInstance(context).isOnline())
		{
			query.fromPin( pinName );
		}
		
		if( location != null )
		{
			// Keeps branches within 5 km of location. A null location leaves distance unfiltered.
			query.whereWithinKilometers( "geoLocation", location, 5 );
		}
		query.findInBackground( new BranchFindCallback()
		{
			@Override
			protected void doneOnce( List<Branch> branches, ParseException e )
			{
				callback.done( branches, e );
			}
		});	
	}
	
	/** Looks the branch up by its store code. */
	public static void getInBackgroundByStoreID( final Context context,
			final String storeID, final boolean ownBranchFilter, final GetCallback<Branch> callback )
	{
		ParseQuery<Branch> query = createQuery( ownBranchFilter, context );
		// storeCode is matched exactly, and only the first match is handed to the callback.
		query.whereEqualTo( "storeCode", storeID );
		// Only return cached results if we can't connect to the Internet.
		if( !AppStatus.getInstance(context).isOnline())
		{
			// fromLocalDatastore searches all locally stored objects, not a single pin.
			query.fromLocalDatastore();
		}
		
		query.findInBackground( new BranchFindCallback()
		{
			@Override
			protected void doneOnce( List<Branch> branches, ParseException e )
			{
				if( branches != null )
				{
					// An empty list becomes OBJECT_NOT_FOUND, so callers get an error rather than
					// a null branch with a null error.
					if( branches.size() < 1 )
					{
						callback.done
						(
							null,
							new ParseException( ParseException.OBJECT_NOT_FOUND, "No branch with id " + storeID + " was found." )
						);
					}
					else
					{
						// e is null here, because BranchFindCallback always sends a null error
						// along with a non-null list.
						callback.done( branches.get( 0 ), e );
					}
				}
				else
				{
					callback.done( null, e );
				}
			}
		});
	}
	
	public static void getInBackground( final Context context,
			final String branchID, final boolean ownBranchFilter, final GetCallback<Branch> callback )
	{ 
		ParseQuery<Branch> query = createQuery( ownBranchFilter, context );
		query.whereEqualTo( "objectId", branchID );
		// Only return cached results if we can't connect to the Internet.
		if( !AppStatus.getInstance(context).isOnline())
		{
			query.fromLocalDatastore();
		}
		query.findInBackground( new BranchFindCallback()
		{
			@Override
			protected void doneOnce( List<Branch> branches, ParseException e )
			{
				if( branches != null )
				{
					if( branches.size() < 1 )
					{
						callback.done
						(
							null,
							new ParseException( ParseException.OBJECT_NOT_FOUND, "No branch with id " + branchID + " was found." )
						);
					}
					else
					{
						callback.done( branches.get( 0 ), e );
					}
				}
				else
				{
					callback.done( null, e );
				}
			}
		});
	}
	
	public static void getInBackground( final String branchID, final GetCallback<Branch> callback )
	{ 
		// No createQuery filters are applied, so the branch is found regardless of user, agency or
		// "active", and its pointers are not included.
		ParseQuery<Branch> query = new ParseQuery<Branch>( Branch.class );
		
		query.whereEqualTo( "objectId", branchID );
		
		query.findInBackground( new BranchFindCallback()
		{
			@Override
			protected void doneOnce( List<Branch> branches, ParseException e )
			{
				if( branches != null )
				{
					if( branches.size() < 1 )
					{
						callback.done
						(
							null,
							new ParseException( ParseException.OBJECT_NOT_FOUND, "No branch with id " + branchID + " was found." )
						);
					}
					else
					{
						callback.done( branches.get( 0 ), e );
					}
				}
				else
				{
					callback.done( null, e );
				}
			}
		});	
	}
	
	public static void getInBackground( final String pinName, final String branchID,
			final boolean ownBranchFilter, final GetCallback<Branch> getCallback, final Context context )
	{
		ParseQuery<Branch> query = createQuery( ownBranchFilter, context );
		query.whereEqualTo( "objectId", branchID );
		// Only objects pinned under pinName are searched. The final else turns a null branch with
		// no error into OBJECT_NOT_FOUND.
		query.fromLocalDatastore();
		query.fromPin( pinName );
		
		query.getFirstInBackground( new GetCallback<Branch>()
		{
			@Override 
			public void done( Branch branch, ParseException e )
			{
				if( e != null )
				{
					getCallback.done( null, e );
				}
				else if( branch != null )
				{
					getCallback.done( branch, null );
				}
				else
				{
					getCallback.done
					(
						null,
						new ParseException( ParseException.OBJECT_NOT_FOUND, "No branch with id " + branchID + " was found." )
					);
				}
			}
		});
	}
	
	/**
	 * Returns null when sharedBranches or the current user is null. Otherwise it returns a new
	 * list of the branches whose user has the current user's objectId, sorted by name ascending.
	 * Branches with no user are skipped.
	 */
	public static List<Branch> getUserBranchesByUserID( List<Branch> sharedBranches )
	{
		List<Branch> branches = null;
		
		if( sharedBranches != null )
		{
			ParseUser currentUser = ParseUser.getCurrentUser();
			if( currentUser != null )
			{
				String userID = currentUser.getObjectId();
				branches = new ArrayList<Branch>();
				for( int i = 0; i < sharedBranches.size(); ++i )
				{
					Branch sharedBranch = sharedBranches.get( i );
					ParseUser user = sharedBranch.getUser();
					if( user != null )
					{
						String branchUserID = user.getObjectId();
						if( branchUserID.equals( userID ) )
						{
							branches.add( sharedBranch );
						}
					}
				}
				
				Collections.sort( branches, BranchComparator.get( BranchComparator.BranchSortParameter.NAME_ASCENDING ) );
			}
		}
		
		return branches;
	}
	
	public Uri getUri()
	{
		// Builds twoway:branch/<objectId>; getBranchId reads the id back from the path segments.
		Uri.Builder builder = new Uri.Builder();
		builder.scheme( "twoway" );
		builder.path( "branch/" + getObjectId() );
		
		return builder.build();
	}
	
	public static String getBranchId( Uri uri )
	{
		String branchId = null;
		if( uri != null )
		{
			List<String> pathSegments = uri.getPathSegments();
			// Only exactly two segments with "branch" first are accepted. For example, branch/abc
			// gives abc, while branch/abc/x throws. A null uri gives null.
			if( pathSegments.size() != 2 || !"branch".equals( pathSegments.get( 0 ) ) )
			{
				throw new RuntimeException( "Invalid URI for branch: " + uri );
			}

			branchId = pathSegments.get( 1 );
		}
		
		return branchId;
	}
	
	/** @return True if "blackOps" access level. */
	@SuppressWarnings( "boxing" )
	public static Boolean isBlackOpsUser()
	{
		Boolean isBlackOpsUser = false;
		
		// Compares the current user's userType as text, so it needs a logged-in user whose
		// userType is set.
		if( ParseUser.getCurrentUser().get( "userType" ).toString().equals( "BLACKOPS-USER" ) )
		{
			isBlackOpsUser = true;
		}
		
		return isBlackOpsUser;
	}
	
	/** Passes the first non-null result on only once; a null cached result is skipped,
	 * a null result after that is passed on with its error. */
	private static abstract class BranchFindCallback implements FindCallback<Branch>
	{
		/**
		 * calledCallback records that a list was forwarded. isCachedResult is true only during the
		 * first done call.
		 */
		private boolean calledCallback = false;
		private boolean isCachedResult = true;
		
		/* Child classes must override this method instead of @done(). */
		protected abstract void doneOnce( List<Branch> branches, ParseException e );
		
		@Override
		public void done( List<Branch> branches, ParseException e )
		{
			if( e != null )
			{
				LogUtils.LOGD( TAG, "BranchFindCallback done called with error: " + e.getLocalizedMessage() );
			}
			else
			{
				LogUtils.LOGD( TAG, "BranchFindCallback done called with branches size = " + ( branches != null ? branches.size() : "null" ) );
			}
			
			// Once a list has gone out, later calls are only logged.
			if( !calledCallback )
			{
				// Example: a cache-miss error followed by a network list drops the first call and
				// forwards the list. A cached list followed by a network list forwards only the
				// cached one. Any error arriving with a list is replaced by null.
				if( branches != null )
				{
					calledCallback = true;
					doneOnce( branches, null );
				}
				else if( !isCachedResult || ( e != null && e.getCode() != ParseException.CACHE_MISS ) )
				{
					// Let the calling method sort out @ParseException e.
					doneOnce( null, e );
				}
			}
			// Set on every call, so only the first call, when it is a cache miss, is ever
			// dropped.
			isCachedResult = false;
		}
	}
}
