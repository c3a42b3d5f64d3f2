/*
 * Hosts the user's service calls in two tabs, OPEN and CLOSED, each a MyServiceCallsFragment set
 * up by setupViewPager. Tapping a call opens a MyServiceCallDetailFragment for a closed call or a
 * ServiceCallEditDetailFragment for an open one, placed in the content frame on the back stack,
 * and selecting any tab pops that back stack again. Parts lists come back through onActivityResult
 * under REQUEST_PARTS and are written into the current edit fragment, and a reported update
 * detaches and reattaches both list fragments so they reload.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.adapter.TabViewPagerAdapter;
import com.telnonix.mobile.android.model.ServiceCall;

public class ServiceCallActivity extends AppCompatActivity
    implements MyServiceCallsFragment.OnServiceCallInteractionListener,
        ServiceCallEditDetailFragment.OnUpdateServiceCallInteractionListener{

    TabViewPagerAdapter adapter;
    MyServiceCallsFragment myServiceCallsFragmentOpen;
    MyServiceCallsFragment myServiceCallsFragmentClosed;
    public TabLayout tabLayout;
    ViewPager viewPager;
    MyServiceCallDetailFragment mServiceCallDetailFragment;
    ServiceCallEditDetailFragment serviceCallEditDetailFragment;
    String[] partsRequested;
    String[] partsUsed;

    /**
     * The request code that onActivityResult checks for; results under any other code are passed
     * only to the superclass.
     */
    public static int REQUEST_PARTS = 6001;

    public interface UpdateServiceCallListener {
        public void onUpdateClicked();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_call);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle("My Service Calls");

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switching tabs pops the top back stack entry, so a detail or edit fragment
                // opened from the list is closed when the user picks a tab.
                getSupportFragmentManager().popBackStack();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }// end onCreate


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // back button
                onBackPressed();
                // The home button acts as back, and the item is still passed on to the superclass
                // afterwards.
                break;
        }//end switch

        return super.onOptionsItemSelected(item);
    }// end onOptionsItemSelected


    private void setupViewPager(ViewPager viewPager) {
        TabViewPagerAdapter adapter = new TabViewPagerAdapter(getSupportFragmentManager());
        myServiceCallsFragmentClosed = new MyServiceCallsFragment();
        myServiceCallsFragmentClosed.setOpen(false);
        // Both list fragments are kept in fields so refreshFragment can detach and reattach the
        // same instances later; OPEN is added first, so it is the first tab.
        myServiceCallsFragmentOpen = new MyServiceCallsFragment();
        myServiceCallsFragmentOpen.setOpen(true);
        adapter.addFrag(myServiceCallsFragmentOpen, "OPEN");
        adapter.addFrag(myServiceCallsFragmentClosed, "CLOSED");
        viewPager.setAdapter(adapter);
    }// end setupViewPager

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled, and it needs an edit fragment opened earlier by
        // onItemInteractionListener, since both branches write into serviceCallEditDetailFragment.
        if (requestCode == REQUEST_PARTS) {

            switch (resultCode) {
                // ok
                case Activity.RESULT_OK:

                    String t = "";

                    if (data.getExtras() != null) {
                        // The extras key only picks the branch; the list itself is read from a
                        // different key. The parts are joined with a newline before each one, so
                        // ["A", "B"] becomes "\nA\nB".
                        if ( data.getExtras().containsKey("partsRequestLayout") ) {
                            serviceCallEditDetailFragment.getPartsRequestedText().setText(t);
                            partsRequested = data.getStringArrayExtra("partsRequested");
                            for (String aPartsRequested : partsRequested) {
                                t += "\n" + aPartsRequested;
                            }
                            serviceCallEditDetailFragment.getPartsRequestedText().setText(t);
                            serviceCallEditDetailFragment.setmPartsRequested(partsRequested);

                        } else if (data.getExtras().containsKey("partsUsedLayout") ) {

                            partsUsed = data.getStringArrayExtra("partsUsed");

                            for (String aPartsUsed : partsUsed) {
                                t += "\n" + aPartsUsed;
                            }
                            serviceCallEditDetailFragment.getPartsUsedText().setText(t);
                            serviceCallEditDetailFragment.setPartsUsed(partsUsed);
                        }
                    }

                    break;
            }// end switch
        }
    }//end onActivityResult

    @Override
    public void onItemInteractionListener(ServiceCall serviceCall) {
        // Which fragment opens depends only on the call's open flag; either way it replaces the
        // content frame and goes on the back stack, so back returns to the tabs.
        if(!serviceCall.getOpen()){

            mServiceCallDetailFragment = new MyServiceCallDetailFragment();
            mServiceCallDetailFragment.setServiceCall(serviceCall);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, mServiceCallDetailFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
        else {
            serviceCallEditDetailFragment = new ServiceCallEditDetailFragment();
            serviceCallEditDetailFragment.setmServiceCall(serviceCall);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, serviceCallEditDetailFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }//end onItemInteractionListener

    @Override
    public void onServiceCallUpdateInteractionListener(ServiceCall serviceCall) {
        // Any update to a service call reloads both tabs, whatever call it was.
        refreshFragment();

    }

    public void refreshFragment() {
        //there is no function for a simple refresh of the fragment,
        //we are required to detach and then attach
        myServiceCallsFragmentClosed.setOpen(false);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Detaching and then attaching the same fragment in one transaction makes it rebuild its
        // view, which reloads the list; both tabs are done in a single commit.
        ft.detach(myServiceCallsFragmentOpen).attach(myServiceCallsFragmentOpen)
                .detach(myServiceCallsFragmentClosed).attach(myServiceCallsFragmentClosed).commit();
    }
}//end ServiceCallActivity
