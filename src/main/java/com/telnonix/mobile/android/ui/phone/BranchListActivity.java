/*
 * Hosts a BranchListFragment as the only pane and lets the user search, filter and pick a branch.
 * A submitted search query goes through searchBranchList to the fragment's queryBranches, and
 * isSearching blocks further queries until the fragment calls onComplete. The filter action opens
 * a FilterDialogFragment preset from the fragment's location setting, and the chosen position is
 * written back before the list reloads. Tapping a branch ends the activity with RESULT_OK and the
 * branch's object id as the result data.
 */
package com.telnonix.mobile.android.ui.phone;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.ui.BranchListFragment;
import com.telnonix.mobile.android.ui.FilterDialogFragment;
import com.telnonix.mobile.android.ui.SimpleSinglePaneActivity;
import com.telnonix.mobile.android.util.LogUtils;

public class BranchListActivity extends SimpleSinglePaneActivity implements
        BranchListFragment.BranchListFragmentListener, FilterDialogFragment.FilterDialogListener{


    private static final String TAG = LogUtils.makeLogTag(BranchListActivity.class);
    /**
     * Set when a search is submitted and cleared only by onComplete; while it is true, further
     * submitted queries are dropped.
     */
    private boolean isSearching = false;
    /**
     * Kept from onCreateOptionsMenu so hideKeyboard can find the search view, which means the
     * options menu must exist before a search runs.
     */
    private Menu menu;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so the filter and home cases report the item as consumed; any other item
        // takes the superclass's answer.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_filter: /* 右上角筛选 */
                // The dialog lists the options from this array; position 0 means use location and
                // 1 means don't, as read in onDialogFilterItemClick.
                showFilterDialog(R.array.filter_location_options_list_array);
                break;

            case android.R.id.home:
                onBackPressed();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.search, menu);
        this.menu = menu;

        String[] columnNames = {"_id", "text"};
        MatrixCursor cursor = new MatrixCursor(columnNames);

        String[] temp = new String[2];
        temp[0] = Integer.toString(1);
        temp[1] = "test";
        cursor.addRow(temp);

        String[] from = new String[] {"text"};
        int[] to = new int[] { R.id.action_search };
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
                R.layout.branch_card_inner_content,
                cursor,
                from,
                to);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        // Shows the search field expanded instead of as an icon.
        searchView.setIconifiedByDefault(false);
        // Only submitting a query starts a search; returning false from onQueryTextChange leaves
        // typing to the view's default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                searchBranchList(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // Returning true makes the inflated menu visible.
        return true;
    }

    /**
     * 在onCreate方法内被调用, 让子类返回创建Pane的Fragment.
     *
     * @return 创建Pane的Fragment.
     */
    @Override
    protected Fragment onCreatePane() {
        return new BranchListFragment();
    }

    @Override
    public void onComplete() {
        // Called by the fragment when a query finishes, which lets searchBranchList accept the
        // next query.
        isSearching = false;
    }

    @Override
    public void onBranchItemClick(Branch branch) {
        Intent it = new Intent();
        // The caller receives the branch's object id as the data Uri of the result Intent.
        it.setData(Uri.parse(branch.getObjectId()));
        setResult(RESULT_OK, it);
        finish();
    }

    @Override
    public void onDialogFilterItemClick(int position, DialogInterface dialogInterface) {
        // Dismissed first, so the dialog closes even when no fragment is attached.
        dialogInterface.dismiss();

        // refresh the branch list
        BranchListFragment fragment = (BranchListFragment)getFragment();
        if(fragment != null) {
            // Positions match the preset in showFilterDialog: 0 turns location on and 1 turns it
            // off, while any other position keeps the setting but still refreshes the list.
            switch(position) {
                case 0:
                    fragment.setUseLocation(true);

                    break;
                case 1:
                    fragment.setUseLocation(false);
                    break;
            }
            fragment.refreshContent(true);
        }
    }

    /**
     * Search for branch list with specified query string.
     *
     * @param query
     */
    private void searchBranchList(String query) {
        // A query submitted while another is running is ignored, not queued.
        if(!isSearching) {
            isSearching = true;
            hideKeyboard();
            BranchListFragment fragment = (BranchListFragment)getFragment();
            if(fragment != null) {
                fragment.queryBranches(query);
            }
        }
    }

    /**
     * Close the input.
     */
    private void hideKeyboard() {
        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();

        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(),
                0);
    }

    /**
     * Show filter dialog to set the location filter: Use location?
     */
    private void showFilterDialog(int resourceId) {
        FilterDialogFragment newFragment = new FilterDialogFragment();
        BranchListFragment fragment = (BranchListFragment)getFragment();

        if(fragment != null) {
            // Preselects the dialog row that matches the current setting: location in use maps to
            // 0, otherwise 1. With no fragment, the dialog keeps its default row.
            newFragment.setPosition( fragment.isUseLocation() ? 0 : 1);
        }

        newFragment.setResourceId(resourceId);
        // Shown through the framework fragment manager, not the support one, under the tag
        // filterDialog.
        newFragment.show(getFragmentManager(),
                "filterDialog");
    }
}
