/*
 * Lists the staff of one branch, which is set through setBranch. onActivityCreated looks up the
 * views, wires row taps and calls loadStaff; onResume calls loadStaff again and shows the progress
 * view first. loadStaff queries Parse, reading from a named local pin when offline and refreshing
 * that pin when results arrive online. Results fill a ListStoreStaffAdapter, or the blank slate
 * shows when there are none. Tapping a row opens StaffDetailsActivity only when online.
 */
package com.telnonix.mobile.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.adapter.ListStoreStaffAdapter;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Staff;
import com.telnonix.mobile.android.ui.phone.StaffDetailsActivity;
import com.telnonix.mobile.android.ui.phone.StoreTabPageActivity;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.List;

public class StaffStoreFragment extends BaseFragment {

    private static final String TAG = LogUtils.makeLogTag(StaffStoreFragment.class);

    public ListView mStaffListView;
    public LinearLayout mLineProgress;
    public LinearLayout mLineNoContent;
    public LinearLayout mLineContent;

    public List<Staff> mStaffList;

    public Context mContext;

    /**
     * Passed to each new ListStoreStaffAdapter that loadStaff builds.
     */
    public StoreTabPageFragment.OnStoreTabClickListener mCallback;

    public void setCallback(StoreTabPageFragment.OnStoreTabClickListener callback) {
        this.mCallback = callback;
    }
    // Branch whose staff list is shown
    public Branch mBranch;

    @Override
    public int getTitleResourceId() {
        return R.string.title_store_view;
    }

    // Sets the Branch
    public void setBranch(Branch branch) {
        mBranch = branch;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_staff_store, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getContext();
        mLineProgress = (LinearLayout) getView().findViewById(R.id.progress_status);
        mLineNoContent = (LinearLayout) getView().findViewById(R.id.blank_slate_view);
        mLineContent = (LinearLayout) getView().findViewById(R.id.mainContent);

        mStaffListView = (ListView) getView().findViewById(R.id.staffList);
        mStaffListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(checkIfOnline(mContext)) {
                    // The position indexes mStaffList, the same list the current adapter was built
                    // from.
                    Staff staff = mStaffList.get(position);

                    // Show content detail screen
                    Intent i = new Intent(getActivity(), StaffDetailsActivity.class);

                    i.putExtra("staffObjectId", staff.getObjectId());
                    i.putExtra("branchId", "");
                    i.putExtra("control", "view");

                    // Started from the activity with its request code, so the result goes to the
                    // activity.
                    getActivity().startActivityForResult(i, StoreTabPageActivity.REQUEST_STAFF);
                }else {
                    showAlertDialog(getString(R.string.offline_message), mContext);
                }
            }
        });

        loadStaff();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The view check keeps loadStaff from touching views that do not exist; the progress view
        // is hidden again in the query callback.
        if (isAdded() && getView() != null) {
            mLineProgress.setVisibility(View.VISIBLE);

            loadStaff();
        }
    }

    public void loadStaff() {

        // Loads the staff of the branch, from the local pin when offline
        if (mBranch != null) {

            ParseQuery<Staff> query = Staff.createStaffQuery(mBranch);
            // Each user and branch pair gets its own cache name; for example, user id "u1" and
            // branch id "b9" give "StaffStoreFragmentu1b9". It requires a logged-in user.
            final String pinName = "StaffStoreFragment" + ParseUser.getCurrentUser().getObjectId() + mBranch.getObjectId();

            // When offline, the query reads only the local pin; when online, it goes to the
            // network.
            if (!AppStatus.getInstance(getActivity()).isOnline()) {
                query.fromPin(pinName);
            }

            Staff.findInBackground(new FindCallback<Staff>() {
                public void done(List<Staff> staffList, ParseException e) {
                    // Hidden on every outcome, whether success, empty or error.
                    mLineProgress.setVisibility(View.GONE);
                    if (e == null) {
                        mStaffList = staffList;
                        if ((mStaffList != null) && (mStaffList.size() > 0)) {
                            // Online status is checked again at callback time. Only network
                            // results refresh the pin, so results read from the pin are not pinned
                            // again.
                            if (AppStatus.getInstance(mContext).isOnline()) {
                                updateStaffCache(pinName, mStaffList);
                            }
                            // The adapter needs a context, so the list is filled only when one is
                            // present.
                            if (mContext != null) {
                                mLineContent.setVisibility(View.VISIBLE);

                                ListStoreStaffAdapter mAdapter = new ListStoreStaffAdapter(mContext, mStaffList);
                                mAdapter.setCallback(mCallback);
                                mAdapter.setBranch(mBranch);
                                mStaffListView.setAdapter(mAdapter);
                                mLineNoContent.setVisibility(View.GONE);
                            }
                        } else {
                            // A null or empty result clears the adapter and shows the blank slate.
                            mLineContent.setVisibility(View.GONE);
                            mStaffListView.setAdapter(null);
                            mLineNoContent.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // The error is logged and shown as an alert, and the previous list and
                        // adapter stay in place.
                        LogUtils.LOGD(TAG, e.getLocalizedMessage());
                        showAlertDialog(e.getLocalizedMessage(), getActivity());
                    }
                }
            }, query);
        }
    }

    /**
     * Unpins everything under the name first, so staff no longer returned do not remain cached,
     * and only then pins the fresh list. The pin runs even if the unpin reported an error.
     */
    private void updateStaffCache(final String pinName, final List<Staff> staffList) {
        ParseObject.unpinAllInBackground(pinName, new DeleteCallback() {

            @Override
            public void done(ParseException e) {
                ParseObject.pinAllInBackground(pinName, staffList);

            }
        });
    }
}
