/*
 * Lists a branch's notes, querying the server when online and a per-user, per-branch local pin
 * when offline, and replaces that pin with each non-empty online result. The branch must be set
 * through setBranch before loadData does anything. The list loads from onActivityCreated and again
 * from each onResume, and a tapped note opens NotesDetailActivity read-only, but only while
 * online.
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
import com.telnonix.mobile.android.adapter.ListStoreNotesAdapter;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Notes;
import com.telnonix.mobile.android.ui.phone.NotesDetailActivity;
import com.telnonix.mobile.android.ui.phone.StoreTabPageActivity;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.List;

public class NotesStoreFragment extends BaseFragment {

    private static final String TAG = LogUtils.makeLogTag(NotesStoreFragment.class);

    /**
     * Passed on to each new list adapter; it is set from outside through setCallback.
     */
    StoreTabPageFragment.OnStoreTabClickListener mCallback;
    public ListView mNotesListView;
    public LinearLayout mLineProgress, mLineNoContent, mLineContent;
    public Branch mBranch;
    /**
     * Replaced by each load; item taps index into it, so its order must match the adapter's.
     */
    public List<Notes> mNotesList;
    public Context mContext;

    public void setCallback(
            StoreTabPageFragment.OnStoreTabClickListener callback) {
        this.mCallback = callback;
    }

    @Override
    public int getTitleResourceId() {
        return R.string.title_tab_notes;
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_notes_store, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mContext = getContext();


        // Views are looked up here because onCreateView only inflates the layout.
        mNotesListView = (ListView) getView().findViewById(R.id.notesList);
        mLineProgress = (LinearLayout) getView().findViewById(R.id.progress_status);
        mLineNoContent = (LinearLayout) getView().findViewById(R.id.blank_slate_view);
        mLineContent = (LinearLayout) getView().findViewById(R.id.mainContent);

        mNotesListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The detail screen fetches the note from the server, so taps while offline only
                // show a message.
                if ( checkIfOnline(mContext) ) {
                    Notes note = mNotesList.get(position);

                    Intent intent = new Intent( getActivity(), NotesDetailActivity.class );
                    intent.putExtra( "noteObjectId", note.getObjectId().toString() );
                    // An empty branchId and "view" make the detail fragment load this existing
                    // note read-only.
                    intent.putExtra("branchId", "");
                    intent.putExtra("control", "view");

                    // Started on the activity, so REQUEST_NOTES results arrive at the activity
                    // rather than this fragment.
                    getActivity().startActivityForResult(intent, StoreTabPageActivity.REQUEST_NOTES);

                }
                else {

                    showAlertDialog(getString( R.string.offline_message ), mContext);

                }
            }
        });

        loadData();
    }

    public void setBranch(Branch branch) {
        mBranch = branch;

    }

    public void loadData() {
        // With no branch set nothing is queried, and the progress view is never hidden.
        if (mBranch != null) {

            final ParseQuery<Notes> query = Notes.createNoteQuery(mBranch);

            // Combines the current user id and the branch id so each user and branch has its own
            // cache.
            final String pinName = "NotesStoreFragment" + ParseUser.getCurrentUser().getObjectId() + mBranch.getObjectId();

            // Offline reads come only from the local pin, so the list shows the notes cached by
            // the last online load.
            if(!AppStatus.getInstance(getActivity()).isOnline()) {

                query.fromPin(pinName);
            }

            Notes.findInBackground( new FindCallback<Notes>() {

                @Override
                public void done(List<Notes> result, ParseException e) {

                    mLineProgress.setVisibility(View.GONE);

                    if (e == null) {
                        mNotesList = result;
                        if (mNotesList!=null && mNotesList.size()>0) {

                            // The cache is refreshed only from a non-empty online result; an empty
                            // result leaves the old pin in place.
                            if(AppStatus.getInstance(mContext).isOnline())
                                updateNoteCache(pinName, mNotesList);

                            if (mContext!=null) {
                                mLineContent.setVisibility(View.VISIBLE);
                                ListStoreNotesAdapter mAdapter = new ListStoreNotesAdapter(mContext, mNotesList);
                                mAdapter.setBranch(mBranch);
                                mAdapter.setCallback(mCallback);
                                mNotesListView.setAdapter(mAdapter);
                                mLineNoContent.setVisibility(View.GONE);
                            }
                        } else {
                            // Removing the adapter keeps stale rows from showing under the
                            // empty-state view.
                            mNotesListView.setAdapter(null);
                            mLineContent.setVisibility(View.GONE);
                            mLineNoContent.setVisibility(View.VISIBLE);
                        }
                    } else {
                        LogUtils.LOGD(TAG, e.getLocalizedMessage());
                        showAlertDialog(e.getLocalizedMessage(), getActivity());
                    }
                }
            }, query);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAdded() && getView()!=null) {
            mLineProgress.setVisibility(View.VISIBLE);
            // Also runs when the host activity resumes after the detail screen closes, so edits
            // and deletions appear in the list.
            loadData();
        }
    }

    private void updateNoteCache(final String pinName, final List<Notes> notes) {
        // Unpins everything under the name before pinning the new list, so the cache is replaced
        // rather than merged; pinning runs even when the unpin reports an error.
        ParseObject.unpinAllInBackground(pinName, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                ParseObject.pinAllInBackground(pinName, notes);
            }
        });
    }
}
