/*
 * Shows the stores of one scorecard through a single fragment, titled from the "scorecardName"
 * extra when present, and passes each toolbar search submit to that fragment's final search query.
 * onCreateOptionsMenu keeps the menu in a field, and hideKeyboard reads the search view from it.
 * isSearching is set on a submit and cleared only when the fragment calls onComplete, so submits
 * in between are dropped.
 */
package com.telnonix.mobile.android.ui.phone;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.ui.ScorecardByBranchesFragment;
import com.telnonix.mobile.android.ui.SimpleSinglePaneActivity;
import com.telnonix.mobile.android.util.LogUtils;

/**
 * Hosts a ScorecardByBranchesFragment (the stores of one scorecard) as its single pane; the search
 * action in the toolbar searches those stores.
 */
public class ScorecardByBranchesActivity extends SimpleSinglePaneActivity implements
        ScorecardByBranchesFragment.BranchListFragmentListener {

    private static final String TAG = LogUtils.makeLogTag(ScorecardByBranchesActivity.class);
    /**
     * Set while a search runs, so a second submit is ignored until the fragment calls onComplete.
     */
    private boolean isSearching = false;

    /**
     * Null until onCreateOptionsMenu runs; hideKeyboard depends on it being set.
     */
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title changes only when the extra exists and is non-null; otherwise the default
        // title stays.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("scorecardName") != null) {
            setTitle(getIntent().getExtras().getString("scorecardName"));
        }
    }

    @Override
    protected Fragment onCreatePane() {
        return new ScorecardByBranchesFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scorecard_by_branches, menu);
        this.menu = menu;

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Links the search view to this activity's searchable configuration, taken from the system
        // search service.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchBranches(query);
                // Returning true marks the submit as handled, so the search view runs no default
                // search action of its own.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the default handling; only a submit starts a
                // search.
                return false;
            }
        });
        return true;
    }

    @Override
    public void onComplete() {
        // The fragment's search has ended, so the next submit may run.
        isSearching = false;
    }

    private void searchBranches(String query) {
        // A submit while a search runs is ignored, not queued.
        if (!isSearching) {
            isSearching = true;
            hideKeyboard();
            LogUtils.LOGD(TAG, "Searching stores for: " + query);
            ((ScorecardByBranchesFragment) getFragment()).doFinalSearchQuery(query);
        }
    }

    private void hideKeyboard() {
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard unconditionally, using the search view's window token.
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }
}
