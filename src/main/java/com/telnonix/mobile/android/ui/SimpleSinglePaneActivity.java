package com.telnonix.mobile.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

/**
 * An activity that shows one fragment (the pane) as its whole content. The pane gets the
 * launching intent's extras, and its data as "_uri", as arguments; it can also read the intent
 * through getActivity().getIntent().
 */
public abstract class SimpleSinglePaneActivity extends BaseActivity {

    private static final String PANE_TAG = "single_pane";

    private Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            mFragment = onCreatePane();
            mFragment.setArguments(intentToFragmentArguments(getIntent()));
            // Added to the window's content frame, so a subclass may still call setContentView
            // after super.onCreate: the pane is placed over that layout.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, mFragment, PANE_TAG)
                    .commit();
        } else {
            mFragment = getSupportFragmentManager().findFragmentByTag(PANE_TAG);
        }
    }

    /**
     * Called in onCreate to let the subclass create the pane fragment.
     *
     * @return the pane fragment.
     */
    protected abstract Fragment onCreatePane();

    public Fragment getFragment() {
        return mFragment;
    }

    /** The Up button of the action bar goes back. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static Bundle intentToFragmentArguments(Intent intent) {
        Bundle arguments = new Bundle();
        if (intent.getData() != null) {
            arguments.putParcelable("_uri", intent.getData());
        }
        if (intent.getExtras() != null) {
            arguments.putAll(intent.getExtras());
        }
        return arguments;
    }
}
