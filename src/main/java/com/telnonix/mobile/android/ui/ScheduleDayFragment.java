/*
 * Shows one day's schedule targets as cards, above a call count and a completion score. Callers
 * set the day with setCurrentDate and may set a location for distances. onResume binds the views
 * and calls queryScheduleTarget, which shows progress and queries the targets for that date in the
 * background. A non-empty result goes to initView, which computes the totals and builds
 * ListScheduleDayAdapter; anything else goes to displayView(false). The adapter gets its location
 * callback from the parent fragment. Each card opens one of two store screens, chosen by a stored
 * function code.
 */
package com.telnonix.mobile.android.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Checkin;
import com.telnonix.mobile.android.model.Checkout;
import com.telnonix.mobile.android.model.Functionality;
import com.telnonix.mobile.android.model.Retailer;
import com.telnonix.mobile.android.model.ScheduleTarget;
import com.telnonix.mobile.android.ui.phone.StoreTabPageActivity;
import com.telnonix.mobile.android.ui.phone.StoresByPromotionActivity;
import com.telnonix.mobile.android.util.LocationUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ScheduleDayFragment extends Fragment {

	private Calendar currentDate;
	private ArrayList<ScheduleTarget> scheduleTargets;
	private View progressBar;
	private View blankSlateView;
	/**
	 * True from the start of a query until its callback runs; a query started while it is true
	 * keeps the list visible instead of swapping in the progress bar.
	 */
	private boolean isDirty;
	RecyclerView recyclerView;
	private TextView numberOfCalls;
	private TextView scorePercentage;
	/**
	 * Read only when initView builds the adapter; null hides every distance label.
	 */
	private Location currentLocation;

	public Calendar getCurrentDate() {
		return currentDate;
	}

	public void setCurrentDate(final Calendar currentDate) {
		this.currentDate = currentDate;
	}

	public void setScheduleTargets(final ArrayList<ScheduleTarget> scheduleTargets) {
		this.scheduleTargets = scheduleTargets;
	}

	public ArrayList<ScheduleTarget> getScheduleTargets() {
		return this.scheduleTargets;
	}

	public boolean isDirty() {
		return this.isDirty;
	}

	public void setIsDirty(boolean isDirty) {
		this.isDirty = isDirty;
	}

	public Location getCurrentLocation() {
		return this.currentLocation;
	}

	public void setCurrentLocation(final Location currentLocation) {
		this.currentLocation = currentLocation;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_schedule_day, container, false);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isAdded() && getView() != null) {
			progressBar = getView().findViewById(R.id.progress_status);
			blankSlateView = getView().findViewById(R.id.blank_slate_view);
			recyclerView = (RecyclerView) getView().findViewById(
					R.id.day_recycler);
			numberOfCalls = (TextView) getView()
					.findViewById(R.id.numberOfCalls);
			scorePercentage = (TextView) getView().findViewById(
					R.id.scorePercentage);
			recyclerView.setHasFixedSize(true);
			RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(
					getActivity());
			recyclerView.setLayoutManager(layoutManager);
			// Cleared so that this query shows the progress bar rather than the stale list.
			setIsDirty(false);
			queryScheduleTarget(null);
		}
	}

	/**
	 * With showData true, shows the list; with false, shows the blank slate and resets the totals
	 * to zero. The views are looked up again if any is null, so this works even when it is called
	 * before onResume has bound them.
	 */
	public void displayView(boolean showData) {
		// configured view for data view.
		if (getView() != null) {
			// Just to make sure that these elements exists.
			if (progressBar == null || blankSlateView == null
					|| recyclerView == null) {
				progressBar = getView().findViewById(R.id.progress_status);
				blankSlateView = getView().findViewById(R.id.blank_slate_view);
				recyclerView = (RecyclerView) getView().findViewById(
						R.id.day_recycler);
			}
			if (showData) {
				progressBar.setVisibility(View.GONE);
				recyclerView.setVisibility(View.VISIBLE);
				blankSlateView.setVisibility(View.GONE);
			} else {
				progressBar.setVisibility(View.GONE);
				recyclerView.setVisibility(View.GONE);
				blankSlateView.setVisibility(View.VISIBLE);
				scorePercentage.setText("0%");
				numberOfCalls.setText("Calls: 0");
			}
		}
	}

	/**
	 * Counts a call as complete when its target has a checkout.
	 */
	public void initView() {
		if (getView() != null) {
			if (scheduleTargets != null) {
				numberOfCalls.setText("Calls: " + scheduleTargets.size());
				int completeCalls = 0;
				for (int i = 0; i < scheduleTargets.size(); i++) {

					ScheduleTarget scheduleTarget = scheduleTargets.get(i);
					if (scheduleTarget.getCheckout() != null) {
						completeCalls = completeCalls + 1;
					}
				}
				// For example, 3 of 4 targets with a checkout give 0.75 × 100 = 75, shown as
				// "Score: 75%"; 2 of 3 give 66.67, which intValue truncates to 66.
				Double percentage = (((double) completeCalls / (double) scheduleTargets
						.size()) * 100);
				scorePercentage.setVisibility(View.VISIBLE);
				scorePercentage.setText("Score: " + percentage.intValue() + "%");
				// The parent fragment is cast to OnGetLocation, so a parent that does not
				// implement it makes this throw a ClassCastException.
				RecyclerView.Adapter<ListScheduleDayAdapter.ViewHolder> adapter = new ListScheduleDayAdapter(
						scheduleTargets, this, getActivity(), currentLocation);
				((ListScheduleDayAdapter) adapter).mCallback = (ListScheduleDayAdapter.OnGetLocation) getParentFragment();
				recyclerView.setAdapter(adapter);
				displayView(true);
			} else {
				displayView(false);
			}
		}
	}

	/**
	 * The optional callback receives the new list before initView renders it; it is not called on
	 * errors or on empty results.
	 */
	public void queryScheduleTarget(final FindCallback<ScheduleTarget> callback) {
		if (getView() != null) {
			if (isDirty) {
				progressBar.setVisibility(View.GONE);
				recyclerView.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.VISIBLE);
				recyclerView.setVisibility(View.GONE);
			}
			blankSlateView.setVisibility(View.GONE);
			// Dropped up front so that getScheduleTargets returns null while the query is pending.
			scheduleTargets = null;
		}
		isDirty = true;

		// Without a date, no query runs and isDirty stays true.
		if (getCurrentDate() != null) {
			ParseQuery query = ScheduleTarget.createQuery(getCurrentDate());
			// The callback is raw, so both done overloads are implemented with the same handling;
			// results are processed whichever one the SDK calls.
			query.findInBackground(new FindCallback() {

				@Override
				public void done(List list, ParseException e) {
					isDirty = false;
					if (e != null) {
						displayView(false);
					} else {
						if (list != null && list.size() > 0) {
							// This cast relies on the SDK returning an ArrayList.
							scheduleTargets = (ArrayList<ScheduleTarget>) list;
							if (callback != null) {
								callback.done(scheduleTargets, e);
							}
							initView();
						} else {
							scheduleTargets = null;
							displayView(false);
						}
					}

				}

				@Override
				public void done(Object o, Throwable t) {
					isDirty = false;
					if (t != null) {
						displayView(false);
					} else {
						if (o != null && ((ArrayList<ScheduleTarget>) o).size() > 0) {
							scheduleTargets = (ArrayList<ScheduleTarget>) o;
							if (callback != null) {
								callback.done(scheduleTargets, null);
							}
							initView();
						} else {
							scheduleTargets = null;
							displayView(false);
						}
					}
				}
			});
		}
	}

	/**
	 * Binds each ScheduleTarget to a card showing the retailer thumbnail, the branch name, the
	 * distance and the check-in state.
	 */
	public static class ListScheduleDayAdapter extends
			RecyclerView.Adapter<ListScheduleDayAdapter.ViewHolder> {

		class ViewHolder extends RecyclerView.ViewHolder {
			private ImageView retailerImage;
			private TextView headerTextView;
			private TextView storeDistance;
			private TextView checkinText;
			private ImageView feedbackImage;

			public ViewHolder(View v) {
				super(v);

				retailerImage = (ImageView) v
						.findViewById(R.id.retailer_image);
				headerTextView = (TextView) v.findViewById(R.id.branch_name);
				storeDistance = (TextView) v
						.findViewById(R.id.store_distance);
				checkinText = (TextView) v.findViewById(R.id.checkin_label);
				feedbackImage = (ImageView) v
						.findViewById(R.id.feedback_image);

			}
		}

		Context context;
		ScheduleDayFragment scheduleDayFragment;
		ArrayList<ScheduleTarget> dataset;
		/**
		 * Location captured when the adapter is built; it is not refreshed afterwards.
		 */
		Location currentLocation;

		// implements to get the location
		public interface OnGetLocation {
			void requestLocation();
		}

		/**
		 * Assigned by initView from the parent fragment.
		 */
		public OnGetLocation mCallback;

		public ListScheduleDayAdapter(ArrayList<ScheduleTarget> myDataSet,
				ScheduleDayFragment scheduleDayFragment, Context context,
				Location location) {
			dataset = myDataSet;
			this.context = context;
			this.scheduleDayFragment = scheduleDayFragment;
			currentLocation = location;

		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int ViewType) {

			View itemLayoutView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.card_item_schedule_day, parent, false);

			ViewHolder viewHolder = new ViewHolder(itemLayoutView);
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder,
				int position) {

			final ScheduleTarget scheduleTarget = dataset.get(position);
			Checkin checkin = scheduleTarget.getCheckin();
			Checkout checkout = scheduleTarget.getCheckout();
			
			Branch branch = scheduleTarget.getBranch();
			// Holders are recycled, so any pending load is cancelled and the image cleared;
			// otherwise an earlier row's thumbnail could land on this card.
			Picasso.with(context).cancelRequest(holder.retailerImage);
			holder.retailerImage.setImageDrawable(null);
			if (branch != null) {
				Retailer retailer = branch.getRetailer();
				if (retailer != null) {
					String imagePath = retailer.getThumbnail();
					if (imagePath != null && imagePath.length() > 0) {
						Picasso.with(context).load(imagePath)
								.resizeDimen(R.dimen.image_profile_medium_size,R.dimen.image_profile_medium_size)
								.centerInside().into(holder.retailerImage);
					}
				}

				holder.headerTextView.setText(scheduleTarget.getBranch()
						.getName());
				// The click listener is only attached when the target has a branch.
				final Uri uri = branch.getUri();
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// When the function code is present, StoreTabPageActivity opens; otherwise
						// StoresByPromotionActivity opens. Both receive the branch URI and the
						// target's object id.
						if(!newStoreInformation(context)){
							Intent intent = new Intent(context, StoresByPromotionActivity.class);
							intent.setData(uri);
							intent.putExtra("scheduleTarget",scheduleTarget.getObjectId());
							context.startActivity(intent);
						}
						else{
							Intent intent = new Intent(context, StoreTabPageActivity.class);
							intent.setData(uri);
							intent.putExtra("scheduleTarget",scheduleTarget.getObjectId());
							context.startActivity(intent);
						}

					}
				});
			}

			// When there is a location but the branch has no geo point, the distance is hidden.
			if (currentLocation != null) {
				ParseGeoPoint geoPoint = branch != null ? branch.getGeoLocation() : null;

				if (geoPoint != null) {
					holder.storeDistance.setVisibility(View.VISIBLE);

					// A Location is built only so that distanceTo can measure from the current
					// position; the provider name is irrelevant here.
					Location branchLocation = new Location("");
					branchLocation.setLatitude(geoPoint.getLatitude());
					branchLocation.setLongitude(geoPoint.getLongitude());
					float distanceInMeters = currentLocation.distanceTo(branchLocation);
					holder.storeDistance.setText(LocationUtils.formatDistance(distanceInMeters) + " away");
				} else {
					holder.storeDistance.setVisibility(View.GONE);
				}

			} else {
				holder.storeDistance.setVisibility(View.GONE);
			}

			// There are three states: no check-in means never visited; a check-in newer than the
			// checkout means currently checked in; otherwise the last checkout is shown as
			// feedback sent.
			if (checkin == null) {
				holder.feedbackImage
						.setImageResource(R.drawable.no_feedback_sent);
				holder.checkinText
						.setText("You have never checked into this store");

			} else if (checkin != null) {
				long lastVisitMillis = checkin.getCreatedAt().getTime();
				String lastCheckinLabel = context.getResources().getString(R.string.title_last_checked_in)
						+ " "
						+ DateUtils.getRelativeTimeSpanString(lastVisitMillis,
						System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);

				if (checkout != null) {
					// For example, a check-in at 10:00 and a checkout at 11:00 take the else
					// branch and show the checkout time; equal times also land there.
					if (checkin.getCreatedAt().getTime() > checkout
							.getCreatedAt().getTime()) {
						holder.feedbackImage.setImageResource(R.drawable.checked_in);
						holder.checkinText.setText(lastCheckinLabel);
					} else {
						lastVisitMillis = checkout.getCreatedAt().getTime();
						lastCheckinLabel = context.getResources().getString(R.string.title_last_checked_out)
								+ " "
								+ DateUtils.getRelativeTimeSpanString(lastVisitMillis,
								System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);

						holder.feedbackImage.setImageResource(R.drawable.feedback_sent);
						holder.checkinText.setText(lastCheckinLabel);

					}
				} else {
					holder.feedbackImage.setImageResource(R.drawable.checked_in);
					holder.checkinText.setText(lastCheckinLabel);
				}
			}
		}

		@Override
		public int getItemCount() {
			return dataset.size();
		}

		/**
		 * Returns true when FunctionDB holds at least one Functionality for the fixed code passed
		 * in.
		 */
		public Boolean newStoreInformation(Context context){
			boolean check = false;
			List<Functionality> functionsList =  new FunctionDB(context).getAllFunctionsCode("123");
			if(functionsList.size() > 0){
				check = true;
			}
			return check;
		}

	}

}
