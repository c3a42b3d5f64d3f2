/*
 * Lists the documents of one branch and opens a tapped document's file URL in an external viewer.
 * setBranch must be called before loading, because loadDocuments does nothing while mBranch is
 * null. loadDocuments runs from onActivityCreated and again from every onResume while a view
 * exists. Offline, the query reads from a local pin named per user and branch; online, each
 * non-empty result replaces that pin. The result list is kept in mDocument so the click handler
 * can map a list position back to a document.
 */
package com.telnonix.mobile.android.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.telnonix.mobile.android.adapter.ListStoreDocumentsAdapter;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Document;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.List;

public class DocumentsStoreFragment extends BaseFragment implements AbsListView.OnScrollListener {

    private static final String TAG = LogUtils.makeLogTag(DocumentsStoreFragment.class);

    /**
     * Branch whose documents are listed; while null, loadDocuments does nothing.
     */
    public Branch mBranch;
    public ListView mDocumentList;
    public LinearLayout mLineProgress;
    public LinearLayout mLineNoContent;
    public LinearLayout mLineContent;
    public Context mContext;
    /**
     * Latest query result, which the list adapter is built from; item clicks index into it by
     * position, so its order must match the adapter.
     */
    public List<Document> mDocument;

    @Override
    public int getTitleResourceId() {
        return R.string.title_store_view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_document_store, container, false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public void setBranch(Branch branch) {
        mBranch = branch;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Cached for the query callback and click handler, which run later.
        mContext = getContext();

        mLineProgress = (LinearLayout) getView()
                .findViewById(R.id.progress_status);

        mLineNoContent = (LinearLayout) getView()
                .findViewById(R.id.blank_slate_view);

        mLineContent = (LinearLayout) getView()
                .findViewById(R.id.mainContent);

        mDocumentList = (ListView) getView().findViewById(R.id.documentList);
        // The fragment is its own scroll listener, and both scroll methods do nothing.
        mDocumentList.setOnScrollListener(this);
        mDocumentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Offline taps show the offline message instead of opening anything.
                if (checkIfOnline(mContext)) {
                    // Start Activity to read selected document
                    Document document = mDocument.get(position);

                    // A document without a file is ignored when tapped.
                    if (document.getFile() != null) {
                        // ACTION_VIEW with the file URL lets the system pick an app that can show
                        // it.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(document.getFile()
                                .getUrl()));
                        startActivity(intent);
                    }
                } else {

                    showAlertDialog(getString(R.string.offline_message),
                            mContext);

                }
            }
        });

        loadDocuments();
    }

    /**
     * Queries the branch's documents in the background and switches between content, blank slate
     * and error dialog by the outcome.
     */
    public void loadDocuments() {
        if (mBranch != null) {
            ParseQuery<Document> query = Document.createDocumentQuery(mBranch);
            // Create a cache id.
            final String pinName = "DocumentsStoreFragment"
                    + ParseUser.getCurrentUser().getObjectId()
                    + mBranch.getObjectId();

            // Offline, results come only from the local pin; online, the query goes to the server.
            if (!AppStatus.getInstance(getActivity()).isOnline()) {
                query.fromPin(pinName);
            }

            Document.findInBackground(new FindCallback<Document>() {
                @Override
                public void done(List<Document> mDocuments, ParseException e) {

                    // Progress is hidden in every outcome, including errors.
                    mLineProgress.setVisibility(View.GONE);

                    if (e == null) {

                        mDocument = mDocuments;
                        if (mDocument.size() > 0 && mDocument != null) {
                            // Refresh the local cache with the latest results.
                            if (AppStatus.getInstance(mContext).isOnline()) {
                                updateDocumentCache(pinName, mDocument);
                            }
                            if (mContext != null) {

                                mLineContent.setVisibility(View.VISIBLE);

                                // A new adapter is made on each load, replacing the previous list
                                // contents.
                                ListStoreDocumentsAdapter mAdapter = new ListStoreDocumentsAdapter(
                                        mContext, mDocument);
                                mAdapter.setBranch(mBranch);
                                mDocumentList.setAdapter(mAdapter);
                                mLineNoContent.setVisibility(View.GONE);
                            }
                        } else {
                            // With no documents the list adapter is removed and the blank slate
                            // shown.
                            mLineContent.setVisibility(View.GONE);
                            mDocumentList.setAdapter(null);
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
        // Shows progress and reloads each time the fragment resumes with a view present.
        if (isAdded() && getView() != null) {
            mLineProgress.setVisibility(View.VISIBLE);
            loadDocuments();
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    /**
     * Replaces the cached documents under one pin name: the old pin is cleared first and the new
     * list pinned only in the clear's callback, so the clear cannot remove the new entries;
     * pinning runs even if the clear reported an error.
     */
    private void updateDocumentCache(final String pinName,
                                     final List<Document> document) {
        ParseObject.unpinAllInBackground(pinName, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                ParseObject.pinAllInBackground(pinName, document);
            }
        });
    }
}
