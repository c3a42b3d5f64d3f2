package com.telnonix.mobile.android.ispy;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Principle;
import com.telnonix.mobile.android.model.iSpy;
import com.telnonix.mobile.android.ui.PrinciplesFragment;
import com.telnonix.mobile.android.ui.iSpyFragment;

/**
 * Stands in for the main screen (which needs every area in the build) as the host of the iSpy and
 * planogram lists: it keeps what the lists hand to their host.
 */
public class ListHost extends AppCompatActivity implements iSpyFragment.OniSpyRefreshCompleteListener,
        PrinciplesFragment.PrinciplesFragmentListener {

    int completed;
    Object clicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_TwoWay);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onComplete() {
        completed++;
    }

    @Override
    public void oniSpyItemClick(iSpy post) {
        clicked = post;
    }

    @Override
    public void onPrincipleItemClick(Principle principle) {
        clicked = principle;
    }
}
