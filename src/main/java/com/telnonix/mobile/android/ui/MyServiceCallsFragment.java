/*
 * Loads the signed-in user's service calls through CloudService and shows them in a list.
 * onCreateView inflates the layout, builds the adapter over the shared mServiceCallsList and
 * starts queryServiceCalls. The asynchronous callback turns each returned Parse object into a
 * ServiceCall, refills that same list in place and notifies the adapter. The host activity must
 * implement OnServiceCallInteractionListener, because taps on rows are forwarded to it.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.adapter.ListServiceCallAdapter;
import com.telnonix.mobile.android.interfaces.ParseObjectArrayCallbackListener;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.ServiceCall;
import com.telnonix.mobile.android.service.CloudService;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyServiceCallsFragment extends BaseFragment{

	private static final String TAG = LogUtils.makeLogTag(MyServiceCallsFragment.class);

	/**
	 * Scratch fields: the callback fills them from one Parse object and then passes them to the
	 * ServiceCall constructor, so after a load they hold the last row's values.
	 */
	private String objectId;
	private ParseUser technician;
	private Branch branch;
	private String callNumber;
	private String debtorId;
	private String addressId;
	private String reportedBy;
	private String reportedFault;
	private String serialNumber;
	private String itemNumber;
	private String technicianId;
	private String hotlineNotes;
	private String purchaseOrderNumber;
	private Date promiseDate;
	private Date arrivedAt;
	private Date completedAt;
	private Integer kmTravelled;
	private Integer siteTime;
	private String hotline;
	private String partsUsed;
	private String partsRequested;
	private Integer blackAndWhiteMeterReading;
	private Integer colorMeterReading;
	private Boolean isClosed;
	/**
	 * Read by isOpen() when queryServiceCalls passes it to CloudService.getServiceCalls, so
	 * setOpen must be called before onCreateView starts the query. Each parsed row also writes its
	 * own isOpen value into this field, so after a load it holds the last row's value.
	 */
	private boolean isOpen;
	private Date createdAt;
	private Date updatedAt;


	public Branch mBranch;
	private ServiceCall serviceCall;

	public ListView mServiceCallListView;
	private ListServiceCallAdapter mServiceCallAdapter;
	private ParseObjectArrayCallbackListener mObjectParseListener;


	public Context mContext;

	// Progress status of the Application
	public LinearLayout mLineNoContent;
	public LinearLayout mLineContent;
	public LinearLayout mLineProgress;

	/**
	 * The adapter and the click handler both use this same instance, so it must be changed in
	 * place with clear and add rather than replaced, or the rows shown and the rows tapped would
	 * differ.
	 */
	public List<ServiceCall> mServiceCallsList = new ArrayList<ServiceCall>();

	OnServiceCallInteractionListener mCallback;

	@Override
	public int getTitleResourceId() {
		return R.string.servic_title;
	}

	public boolean isOpen() {
		return isOpen;
	}

	public void setOpen(boolean open) {
		this.isOpen = open;
	}

	public Boolean getClosed() {
		return isClosed;
	}

	public void setClosed(Boolean closed) {
		this.isClosed = closed;
	}

	public interface OnServiceCallInteractionListener {
		public void onItemInteractionListener(ServiceCall sc);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the activity does not implement OnServiceCallInteractionListener, attaching fails
			// with a ClassCastException instead of failing later on a click.
			mCallback = (OnServiceCallInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnPromotionRefreshCompleteListener");
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_my_service_calls, container, false);

		mContext = root.getContext();

		mLineProgress = (LinearLayout) root.findViewById(R.id.progress_status);
		mLineContent = (LinearLayout) root.findViewById(R.id.mainContent);

		mServiceCallListView = (ListView) root.findViewById(R.id.serviceCallsList);
		mServiceCallAdapter = new ListServiceCallAdapter(mContext, mServiceCallsList);

		queryServiceCalls();

		mServiceCallListView.setAdapter(mServiceCallAdapter);

		mServiceCallListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Positions match list indexes because the adapter is backed by mServiceCallsList,
				// so tapping the third row passes element 2.
				mCallback.onItemInteractionListener(mServiceCallsList.get(position));
			}
		});

		return root;
	}

	public void queryServiceCalls() {

		//Get current user object Id

		String userId = ParseUser.getCurrentUser().getObjectId();

		mObjectParseListener = new ParseObjectArrayCallbackListener() {

			@Override
			public void onParseAsyncTaskComplete(ArrayList<ParseObject> resList) {
				Log.i("SERVICECALLS", resList.toString());
				mLineProgress.setVisibility(View.GONE);
				// Both branches clear the list and show the content area, so an empty result shows
				// an empty list rather than a no-content view.
				if(resList.size() > 0){


					// A new query replaces the rows of the previous one.
					mServiceCallsList.clear();
					for (ParseObject parseObject : resList) {

						objectId = parseObject.getObjectId();
						technician = parseObject.getParseUser("technician");
						branch = (Branch) parseObject.getParseObject("branch");
						callNumber = parseObject.getString("callNumber");
						debtorId = parseObject.getString("debtorId");
						addressId = parseObject.getString("addressId");
						reportedBy = parseObject.getString("reportedBy");
						reportedFault = parseObject.getString("reportedFault");
						serialNumber = parseObject.getString("serialNumber");
						itemNumber = parseObject.getString("itemNumber");
						technicianId = parseObject.getString("technicianId");
						hotlineNotes = parseObject.getString("hotlineNotes");
						purchaseOrderNumber = parseObject.getString("purchaseOrderNumber");
						promiseDate = parseObject.getDate("promiseDate");
						arrivedAt = parseObject.getDate("arrivedAt");
						completedAt = parseObject.getDate("completedAt");
						// ParseObject.getInt returns 0 for a missing key and the value is boxed,
						// so these Integer fields are never null, and an absent reading shows as
						// 0.
						kmTravelled = parseObject.getInt("kmTravelled");
						siteTime = parseObject.getInt("siteTime");
						hotline = parseObject.getString("hotline");
						partsUsed = parseObject.getString("partsUsed");
						partsRequested = parseObject.getString("partsRequested");
						blackAndWhiteMeterReading = parseObject.getInt("blackAndWhiteMeterReading");
						colorMeterReading = parseObject.getInt("colorMeterReading");
						isOpen = parseObject.getBoolean("isOpen");
						// getBoolean returns false for a missing key, so a row with neither flag
						// set counts as neither open nor closed.
						isClosed = parseObject.getBoolean("isClosed");
						createdAt = parseObject.getDate("createdAt");
						updatedAt = parseObject.getDate("updatedAt");


						serviceCall = new ServiceCall(objectId, technician, branch, callNumber, debtorId, addressId, reportedBy,
								reportedFault, serialNumber, itemNumber, technicianId, hotlineNotes, purchaseOrderNumber, promiseDate,
								arrivedAt, completedAt, kmTravelled, siteTime, hotline, partsUsed, partsRequested, blackAndWhiteMeterReading,
								colorMeterReading, isClosed, isOpen, createdAt, updatedAt);


						mServiceCallsList.add(serviceCall);

						Log.i("mServiceCallsList", mServiceCallsList.toString());
					}

					// The adapter is notified once after every row has been added, not once per
					// row.
					mServiceCallAdapter.notifyDataSetChanged();

					mLineContent.setVisibility(View.VISIBLE);


				} else{
					mServiceCallsList.clear();
					mServiceCallAdapter.notifyDataSetChanged();
					mLineContent.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void onParseAsyncTaskError(ParseException e) {
				// On error the progress view is hidden but the list keeps any earlier rows, since
				// nothing is cleared here.
				mLineProgress.setVisibility(View.GONE);
				// mLineNoContent is never assigned in this class, so it is only shown when it is
				// set elsewhere.
				if (mLineNoContent != null) {
					mLineNoContent.setVisibility(View.VISIBLE);
				}
				e.printStackTrace();

			}

		};

		CloudService.getServiceCalls(getActivity(), mObjectParseListener, userId, isOpen(), 0);

	}

}
