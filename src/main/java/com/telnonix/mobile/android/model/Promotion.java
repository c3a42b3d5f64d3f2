/*
 * Maps the Parse class "Promotion" to typed getters and builds the queries that load promotions.
 * The query builders set filters, includes, order and row limits. The findInBackground and
 * getInBackground helpers run a query through a PromotionFindCallback, which passes on at most one
 * successful list and drops a cache miss on the first call; sorting or the single-object lookup
 * then happens in doneOnce. getInBackground reads from the local datastore when AppStatus reports
 * offline, and getUri and getPromotionId convert between a promotion and a twoway URI whose path
 * is promotion/<objectId>.
 */
package com.telnonix.mobile.android.model;

import android.app.Activity;
import android.net.Uri;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@ParseClassName("Promotion")
public class Promotion extends ParseObject {

	/**
	 * Log tag for the debug lines written by PromotionFindCallback.
	 */
	private static final String TAG = LogUtils.makeLogTag(Promotion.class);
	
	public String getName(){
		return getString("name");
	}
	/**
	 * Keys must match exactly, so the capitalized columns (Price, StartDate, EndDate,
	 * SpecificInstruction) stay capitalized while name and branch stay lowercase.
	 */
	public Number getPrice(){
		return getNumber("Price");
	}
	public Date getStartDate(){
		return getDate("StartDate");
	}
	public Date getEndDate(){
		return getDate("EndDate");
	}
	public String getInstruction(){
		return getString("SpecificInstruction");
	}
	
	/**
	 * Branch entries carry their data only when the query included "branch", as createQuery and
	 * createLightQuery do.
	 */
	public List<Branch> getBranches(){
		return getList("branch");
	}
	
	public Retailer getRetailer(){
		return (Retailer)get("retailer");
	}
	
	public Product getProduct(){
		return (Product)get("product");
	}
	
	public PromotionType getPromotionType(){
		return (PromotionType)get("type");
	}
	
	public Agency getAgency(){
		return (Agency)get("agency");
	}
	
	public void setName(String name){
		put("name", name);
	}
	
	/**
	 * getBoolean returns false when "open" is unset, so such promotions count as closed.
	 */
	public boolean isOpen(){
		return getBoolean("open");
	}
	
	public ActivationType getActivationType(){
		
		return(ActivationType) get("activationType");
	}

	/**
	 * Full query: the nested include fetches each product's principle in the same request; rows
	 * come newest createdAt first, at most 3.
	 */
	public static ParseQuery<Promotion> createQuery() {
		ParseQuery<Promotion> query = new ParseQuery<Promotion>(
				Promotion.class);
		query.include("branch");
		query.include("retailer");
		query.include("type");
		query.include("product");
		query.include("product.principle");
		query.include("activationType");
		query.addDescendingOrder("createdAt");
		query.setLimit(3);
		return query;
	}
	
	/**
	 * Requires a current user, whose "agency" value becomes the filter; only branch is included,
	 * so retailer, product and type are not fetched.
	 */
	public static ParseQuery<Promotion> createLightQuery() {
		ParseQuery<Promotion> query = new ParseQuery<Promotion>(
				Promotion.class);
		query.include("branch");
		query.whereEqualTo("agency", ParseUser.getCurrentUser().get("agency"));
		query.addDescendingOrder("createdAt");
		query.setLimit(1000);
		return query;
	}

	public static ParseQuery<Promotion> createQueryByBranch(Branch mBranch){

		ParseQuery<Promotion> query = new ParseQuery<Promotion>(
				Promotion.class);

		// whereContainedIn takes a collection, so the single branch is wrapped in a one-element
		// list.
		ArrayList<Branch> arrList = new ArrayList<Branch>();

		arrList.add(mBranch);

		query.whereContainedIn("branch", arrList);
		query.whereEqualTo("open", true);

		// Open promotions only, soonest EndDate first; no limit is set, so the server default
		// applies.
		query.addAscendingOrder("EndDate");

		return query;
	}
	public static void findInBackground(final FindCallback<Promotion> callback) {
		ParseQuery<Promotion> query = createQuery();

		query.findInBackground(new PromotionFindCallback() {

			@Override
			protected void doneOnce(List<Promotion> promotions, ParseException e) {
				if (promotions != null) {
					// Re-sorts newest first by createdAt; a null list comes with an error and is
					// passed through unsorted.
					Collections.sort(promotions, PromotionComparator.get());
				}
				callback.done(promotions, e);
			}
		});
	}


	public static void findInBackground(final FindCallback<Promotion> callback, int pageCount, ParseQuery<Promotion> query) {

		// Skip is page number times page size: with createQuery's limit of 3, pageCount 2 skips 6
		// rows. This changes the caller's query object.
		query.setSkip(pageCount * query.getLimit());

		query.findInBackground(new PromotionFindCallback() {

			@Override
			protected void doneOnce(List<Promotion> promotions, ParseException e) {
				if (promotions != null) {
					Collections.sort(promotions, PromotionComparator.get());
				}
				callback.done(promotions, e);
			}
		});
	}

	/**
	 * Runs the caller's query as given and does not sort the result.
	 */
	public static void findInBackground(final FindCallback<Promotion> callback, ParseQuery<Promotion> query) {

		query.findInBackground(new PromotionFindCallback() {

			@Override
			protected void doneOnce(List<Promotion> promotions, ParseException e) {
				callback.done(promotions, e);
			}
		});
	}

	public static void getInBackground(Activity activity, final String objectId,
			final GetCallback<Promotion> callback) {
		ParseQuery<Promotion> query = createQuery();
		query.whereEqualTo("objectId", objectId);
		// Offline, the same filters apply, but only to objects held in the local datastore.
		if(!AppStatus.getInstance(activity).isOnline()){

			query.fromLocalDatastore();
		}
		query.findInBackground(new PromotionFindCallback() {

			@Override
			protected void doneOnce(List<Promotion> promotions, ParseException e) {
				if (promotions != null) {
					// An empty list becomes an OBJECT_NOT_FOUND error, so the caller gets either
					// an object or an error.
					if (promotions.size() < 1) {
						callback.done(
								null,
								new ParseException(
										ParseException.OBJECT_NOT_FOUND,
										"No promotion with id " + objectId
												+ " was found."));
					} else {
						// e is null here, because PromotionFindCallback passes null with every
						// non-null list.
						callback.done(promotions.get(0), e);
					}
				} else {
					callback.done(null, e);
				}
			}
		});
	}

	/**
	 * Delivers at most one successful result to doneOnce; a cache miss on the first call is not
	 * passed on, since the first call may come from the cache.
	 */
	private static abstract class PromotionFindCallback implements
	FindCallback<Promotion> {

		/**
		 * True only until the first done call; every call sets it false.
		 */
		private boolean isCachedResult = true;
		/**
		 * Set once a list has been delivered, after which later calls, such as a network refresh,
		 * are ignored.
		 */
		private boolean calledCallback = false;

		public void done(List<Promotion> promotions, ParseException e) {
			if (e != null) {
				LogUtils.LOGD(TAG, "PromotionFindCallback done called with error: "
						+ e.getLocalizedMessage());
			} else {
				LogUtils.LOGD(TAG, "PromotionFindCallback done called with promotions size = "
						+ (promotions != null ? promotions.size() : "null"));
			}
			// Trace: done(null, CACHE_MISS) then done(list, null); the first is dropped because
			// isCachedResult is true and the code is CACHE_MISS, and the second delivers the list.
			// Errors never set calledCallback, so several may reach doneOnce.
			if (!calledCallback) {
				if (promotions != null) {
					calledCallback = true;
					doneOnce(promotions, null);
				} else {
					// Only return an exception if the result is not retrieved from the
					// local datastore.
					if (!isCachedResult
							|| (e != null && e.getCode() != ParseException.CACHE_MISS)) {
						doneOnce(null, e);
					}
				}
			}

			// Future calls to done are not from a cache
			isCachedResult = false;
		}

		protected abstract void doneOnce(List<Promotion> promotions, ParseException e);
	}

	/**
	 * Needs exactly two path segments, the first "promotion": promotion/abc gives "abc", while
	 * promotion/abc/x throws RuntimeException.
	 */
	public static String getPromotionId(Uri promotionUri) {
		List<String> pathSegments = promotionUri.getPathSegments();
		if (pathSegments.size() != 2 || !"promotion".equals(pathSegments.get(0))) {
			throw new RuntimeException("Invalid URI for promotion: " + promotionUri);
		}
		return pathSegments.get(1);
	}

	public Uri getUri() {
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme("twoway");
		uriBuilder.path("promotion/" + getObjectId());
		return uriBuilder.build();
	}

}
