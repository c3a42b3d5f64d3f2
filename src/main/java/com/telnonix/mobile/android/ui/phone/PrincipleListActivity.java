package com.telnonix.mobile.android.ui.phone;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.SearchView;

import com.telnonix.mobile.android.model.Principle;
import com.telnonix.mobile.android.ui.PrincipleListFragment;
import com.telnonix.mobile.android.ui.SimpleSinglePaneActivity;

/**
 * Principle picker for the forms: lists the principles, searches them by name, and returns the
 * chosen one's objectId as the result Intent's data (as BranchListActivity does for branches).
 */
public class PrincipleListActivity extends SimpleSinglePaneActivity implements
        PrincipleListFragment.PrincipleListFragmentListener {

    @Override
    protected Fragment onCreatePane() {
        return new PrincipleListFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SearchView searchView = new SearchView(this);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                ((PrincipleListFragment) getFragment()).doFinalSearchQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        menu.add(android.R.string.search_go).setActionView(searchView).setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onPrincipleItemClick(Principle principle) {
        Intent it = new Intent();
        it.setData(Uri.parse(principle.getObjectId()));
        setResult(RESULT_OK, it);
        finish();
    }
}
