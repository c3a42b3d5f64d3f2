/*
 * Maps a CallToAction row of the Parse backend to typed getters and setters, picks a display
 * colour for each status, and builds the queries and background lookups that list and fetch these
 * rows. Every query is scoped to the signed-in user through ParseUser.getCurrentUser(), as creator
 * or as assignee, and keeps only open rows not marked invalid. The fetch helpers hand results to a
 * CallToActionFindCallback subclass, whose done method filters the cache and network passes so the
 * caller's callback sees one data list. Deep links are built by getUri and parsed back by
 * getCallToActionId.
 */
package com.telnonix.mobile.android.model;

import android.net.Uri;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

@ParseClassName("CallToAction")
public class CallToAction extends ParseObject {
	
	private static final String TAG = LogUtils.makeLogTag(CallToAction.class);
	public static final String STATUS_LOGGED = "LOGGED";
	public static final String STATUS_ASSIGNED = "ASSIGNED";
	public static final String STATUS_COMPLETED = "COMPLETED";
	/**
	 * Colours for a completed action; getColorForStatus picks one of the two from its isResolved
	 * flag.
	 */
	public static final String STATUS_COMPLETED_ACCEPTABLE_COLOR = "#0066CC";
	public static final String STATUS_COMPLETED_UNACCEPTABLE_COLOR = "#333333";
	public static final String STATUS_VERIFIED = "VERIFIED";
	public static final String STATUS_FAILED = "FAILED";
	public static final String STATE_OPEN = "OPEN";
	public static final String STATE_CLOSED = "CLOSED";
	public static final String TYPE_TICKET = "TICKET";
	public static final String TYPE_POS = "POS";
	
	public static final String STATUS_LOGGED_COLOR = "#FFFFFF";
	public static final String STATUS_ASSIGNED_COLOR = "#990000";
	public static final String STATUS_VERIFIED_COLOR = "#CC0000";
	
	/**
	 * Calls equals on the argument, so a null status throws NullPointerException. Any value
	 * outside the four known statuses, such as the AUTHORISED written by setStatus(), falls to the
	 * final branch and gets the assigned colour #990000.
	 */
	public static String getColorForStatus(String status, boolean isResolved){
		
		if(status.equals(STATUS_LOGGED)){
		
			return STATUS_LOGGED_COLOR;
		
		}else if(status.equals(STATUS_ASSIGNED)){
		
			return STATUS_ASSIGNED_COLOR;
		
		}else if (status.equals(STATUS_VERIFIED)){
			
			return STATUS_VERIFIED_COLOR;
		
		}else if (status.equals(STATUS_COMPLETED)){
			
			// Only COMPLETED looks at isResolved: COMPLETED with false returns #333333, and with
			// true returns #0066CC.
			if(isResolved)
				return STATUS_COMPLETED_ACCEPTABLE_COLOR;
			else
				return STATUS_COMPLETED_UNACCEPTABLE_COLOR;
			
		}else{
			
			return STATUS_ASSIGNED_COLOR;
			
		}
		
	}
	
   
	/**
	 * getBoolean returns a primitive that is boxed here, so this getter never returns null.
	 */
	public Boolean getIsRedFlagTicket(){
    	return getBoolean("isRedFlagTicket");
    }

	public Branch getBranch(){
		return (Branch)get("branch");
	}
	
	public void setBranch(Branch value){
		put("branch", value);
	}
	
	public void setPrincipal(Principle value){
		put("principal", value);
	}
	
	public void setRetailer(Retailer value){
		put("retailer", value);
	}
	
	public ParseUser getCreatedBy() {
		return (ParseUser) get("createdBy");
	}

	public void setCreatedBy(ParseUser value) {
		put("createdBy",value );
	}
	
	public void setCallToActionCategory(CallToActionCategory value){
		
		put("callToActionCategory", value);
		
	}
   
	public ParseUser getAssignedTo() {
		return (ParseUser) get("assignedTo");
	}

	public void setAssignedTo(ParseUser value) {
		put("assignedTo",value );
	}

	public List<Photo> getPhotos(){
		return (List<Photo>) get("photos");
	}

	/**
	 * Reads the same photos field as getPhotos but casts to ArrayList, so it throws
	 * ClassCastException when the stored list is some other List type.
	 */
	public ArrayList<Photo> getPhotosArray(){
		return (ArrayList<Photo>) get("photos");
	}
	public void setPhotos(List value){
		put("photos", value );
	}
	
	/**
	 * Appends to the photos array field, where setPhotos replaces the whole list.
	 */
	public void addPhoto(Photo value){
		add("photos", value);
	}
	
	public String getState(){
    	return getString("state");
    }
	
	public void setState(String value){
    	put("state", value);
    }
	
	public void setAuthorisedBy(String usersName){
		put("authorisedBy", usersName);
	}
	
	/**
	 * Takes no argument and always writes AUTHORISED, a status that none of the STATUS_ constants
	 * names.
	 */
	public void setStatus(){
   		
      	put("status", "AUTHORISED");
        
   	}
	
	public void setHasPerformedCategoryAction(boolean categoryActionPerformed){

        put("hasPerformedCategoryAction", categoryActionPerformed);

    }
   
	public String getTitle(){
   		return getString("title");
   	}

    public void setTitle(String value){
      	put("title", value);
    }
   
   	public String getType(){
   		return getString("type");
   	}

    public void setType(String value){
      	put("type", value);
    }

    public Product getProduct(){
        return (Product)get("product");
    }

    /**
     * Multi-product rows keep a products list and single-product rows keep one product; the query
     * helpers include whichever field their multiProduct flag selects.
     */
    public List<Product> getProducts(){
        return (List<Product>)get("products");
    }

    public void setProduct(Product product){
        put("product", product);
    }

    public void setProducts(ArrayList<Product> products){
        put("products", products);
    }
   
   	public String getInformation(){
   		return getString("information");
    }

    public CallToActionCategory getCallToActionCatergory(){
        return (CallToActionCategory)get("callToActionCategory");
    }
    
    public void setInformation(String value){
      	put("information", value);
    }
   
    public String getStatus(){
    	return getString("status");
    }

    public void setStatus(String value){
      	put("status", value);
    }
      
    public ParseGeoPoint getCreatedAtLocation(){
		return getParseGeoPoint("createdAtLocation");
	}

	public void setCreatedAtLocation(ParseGeoPoint value){
		put("createdAtLocation", value);
	}
	
    /**
     * getBoolean returns a primitive, so the result is never null.
     */
    public Boolean getIsValid(){
    	return getBoolean("isValid");
    }

    public void setIsValid(Boolean value){
      	put("isValid", value);
    }

    public Boolean getResolvedState(){
        return getBoolean("resolvedState");
    }

    public void setResolvedState(Boolean value){
        put("resolvedState", value);
    }
    
    public Date getDueDate(){
        return getDate("dueDate");
    }

    public void setDueDate(Date dueDate){
      	put("dueDate", dueDate);
    }

    public Date getResolvedAt(){
        return getDate("resolvedAt");
    }

    public void setResolvedAt(Date value){
        put("resolvedAt", value);
    }

    public void setSignature(ParseFile userSignature){

        put("userSignature", userSignature);

    }

    public void setRegion(Region region){

        put("region", region);

    }
    
    /**
     * Lists open POS actions assigned to the current user, newest due date first, with createdAt
     * breaking ties between equal due dates, and caps the result at 10 rows. Branch, creator,
     * photos and either product or products are included so they come back fetched.
     */
    public static ParseQuery<CallToAction> createQuery(boolean multiProduct) {
    	ParseQuery<CallToAction> query = new ParseQuery<CallToAction>(CallToAction.class);
    	query.whereEqualTo("assignedTo", ParseUser.getCurrentUser());
    	query.whereEqualTo("type", TYPE_POS);
    	query.whereEqualTo("state", STATE_OPEN);
    	// The not-equal test keeps rows whose isValid is true or unset and drops only those set to
    	// false.
    	query.whereNotEqualTo("isValid",false);
    	query.include("branch");
    	query.include("createdBy");
    	if(multiProduct) {
            query.include("products");
        } else {
            query.include("product");
        }
    	query.include("photos");
        query.addDescendingOrder("dueDate");
    	query.addDescendingOrder("createdAt");
    	query.setLimit(10);
    	return query;
    }

    /**
     * Same filters and includes as createQuery, but for actions the current user created, ordered
     * by createdAt alone.
     */
    public static ParseQuery<CallToAction> query(boolean multiProduct){
        ParseQuery<CallToAction> query = new ParseQuery<CallToAction>(CallToAction.class);
        query.whereEqualTo("createdBy", ParseUser.getCurrentUser());
        query.whereEqualTo("type", TYPE_POS);
        query.whereEqualTo("state", STATE_OPEN);
        query.whereNotEqualTo("isValid",false);
        query.include("branch");
        query.include("createdBy");
        if(multiProduct) {
            query.include("products");
        } else {
            query.include("product");
        }
        query.include("photos");
        query.addDescendingOrder("createdAt");
        query.setLimit(10);
        return query;

    }
    
	/**
	 * Builds a twoway: URI with path callToAction/<objectId>. On an unsaved object getObjectId()
	 * is null, and string concatenation puts the text null in the path.
	 */
	public Uri getUri(){
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("twoway");
		builder.path("callToAction/" + getObjectId());
		return builder.build();
	}

	/**
	 * Returns null for a null uri. Otherwise the path must be exactly two segments with
	 * callToAction first, or a RuntimeException is thrown; the second segment is returned as the
	 * id.
	 */
	public static String getCallToActionId(Uri uri) {
		String callToActionId=null;
		if(uri!=null){
			List<String> path = uri.getPathSegments();
			if (path.size() != 2 || !"callToAction".equals(path.get(0))) {
				throw new RuntimeException("Invalid URI for callToAction: " + uri);
			}
			callToActionId = path.get(1);

		}
		return callToActionId;
	}
	
	/**
	 * Looks the id up through createCallToActionQuery, so it only finds open, valid TICKET rows
	 * created by the current user. An empty list becomes an OBJECT_NOT_FOUND ParseException, and a
	 * null list passes the received error through.
	 */
	public static void getInBackground(final String callToActionId, final GetCallback<CallToAction> callback, boolean multipleProducts) {
		ParseQuery<CallToAction> query = createCallToActionQuery(multipleProducts);
		query.whereEqualTo("objectId", callToActionId);

		query.findInBackground(new CallToActionFindCallback() {
			@Override
			
			protected void doneOnce(List<CallToAction> callToAction, ParseException e) {
				if (callToAction != null) {
					if (callToAction.size() < 1) {
						callback.done(null, new ParseException(ParseException.OBJECT_NOT_FOUND,"No CallToActoin with id " + callToActionId + " was found."));
					} else {
						callback.done(callToAction.get(0), e);
					}
				} else {
					callback.done(null, e);
				}
			}

			
		});

	}

    /**
     * Pages a caller-supplied query in place: its limit is overwritten with 25 and skip is set to
     * 25 times page, so page 0 reads rows 0 to 24 and page 2 skips 50.
     */
    public static void findInBackground(final FindCallback<CallToAction> callback, int page, ParseQuery<CallToAction> query) {
		query.setLimit(25);
        query.setSkip(query.getLimit() * page);
        query.findInBackground(new CallToActionFindCallback() {
            
            protected void doneOnce(List<CallToAction> callToAction, ParseException e) {
                callback.done(callToAction, e);
            }
        });
    }

    /**
     * Pages the current user's open, valid TICKET rows whose title matches searchText anywhere, 25
     * per page, newest first.
     */
    public static void findInBackground(final FindCallback<CallToAction> callback, int page, String searchText, boolean multiProducts) {
        ParseQuery<CallToAction> query = createCallToActionQuery(multiProducts);
        query.setLimit(25);
        query.setSkip(query.getLimit() * page);
        // Case-insensitive match on the title. searchText is escaped, so regex metacharacters
        // match literally.
        query.whereMatches("title",Pattern.quote(searchText),"i");
        query.findInBackground(new CallToActionFindCallback() {
            
            protected void doneOnce(List<CallToAction> callToActions, ParseException e) {
                callback.done(callToActions, e);
            }
        });
    }

    /**
     * POS variant of the title search. It builds its own query for open, valid POS rows created by
     * the current user, always includes products rather than product, orders by createdAt and
     * pages 25 at a time.
     */
    public static void findInBackgroundPOS(final FindCallback<CallToAction> callback, int page, String searchText) {
        ParseQuery<CallToAction> query = new ParseQuery<CallToAction>(CallToAction.class);
        query.setLimit(25);
        query.setSkip(query.getLimit() * page);
        query.whereMatches("title",Pattern.quote(searchText),"i");
        query.whereEqualTo("createdBy", ParseUser.getCurrentUser());
        query.whereEqualTo("type", TYPE_POS);
        query.whereEqualTo("state", STATE_OPEN);
        query.whereNotEqualTo("isValid", false);
        query.include("branch");
        query.include("createdBy");
        query.include("products");
        query.include("photos");
        query.addDescendingOrder("createdAt");
        query.findInBackground(new CallToActionFindCallback() {
            
            protected void doneOnce(List<CallToAction> callToActions, ParseException e) {
                callback.done(callToActions, e);
            }
        });
    }
	
	/**
	 * Base query for open, valid TICKET rows the current user created, newest first. Including
	 * branch.retailer fetches the branch and its retailer with the result; multiProducts picks
	 * whether products or product is included.
	 */
	public static ParseQuery<CallToAction> createCallToActionQuery(boolean multiProducts) {

		ParseQuery<CallToAction> query = new ParseQuery<CallToAction>(CallToAction.class);
		query.whereEqualTo("createdBy", ParseUser.getCurrentUser());
		query.include("photos");
		query.include("branch.retailer");

        if(multiProducts) {
            query.include("products");
        } else {
            query.include("product");
        }

        query.include("callToActionCategory");
		query.orderByDescending("createdAt");
		query.whereEqualTo("state",STATE_OPEN);
		query.whereEqualTo("type",TYPE_TICKET);
		query.whereNotEqualTo("isValid",false);
		return query;
	}

	// Delivers the first non-null result once; a null result is held back only for a cache miss on the cached pass.
	private static abstract class CallToActionFindCallback implements FindCallback<CallToAction> {
		/**
		 * The first call to done is treated as the cached result. A null there with a cache miss
		 * is swallowed so that the next, network call can still deliver data.
		 */
		private boolean isCachedResult = true;
		/**
		 * Set once a non-null list has been passed on, after which every later done call is
		 * ignored. Forwarding a null does not set it, so a later call can still deliver a list.
		 */
		private boolean calledCallback = false;

		/**
		 * On the first call, a null list with a CACHE_MISS error is dropped, while a null with a
		 * null error or any other error is forwarded. From the second call on, a null is forwarded
		 * whatever its error.
		 */
		public void done(List<CallToAction> callToAction, ParseException e) {
			if (!calledCallback) {
				if (callToAction != null) {
					calledCallback = true;
					doneOnce(callToAction, null);
				} else if (!isCachedResult || e == null || e.getCode() != ParseException.CACHE_MISS) {
					doneOnce(null, e);
				}
			}
			// Cleared after every call, whatever was delivered, so only the very first call counts
			// as the cached pass.
			isCachedResult = false;
		}

		protected abstract void doneOnce(List<CallToAction> callToActions, ParseException e);
	}

	
}
