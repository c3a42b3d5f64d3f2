package com.telnonix.mobile.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Application;

import java.util.List;

/**
 * Test host standing where the main screen hosts My Applications (code 128): the store code screen,
 * then the store's applications, whose listener is package-private; a tapped application opens its
 * detail as MainActivity does.
 */
public class MyApplicationsHost extends AppCompatActivity
        implements StoreCodeFragment.storeCodeFragmentListener, MyApplicationFragment.MyApplicationsFragmentListener {

    public MyApplicationFragment applications;
    public int completes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_TwoWay);
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, new StoreCodeFragment()).commitNow();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSubmitStorCode(List<Application> result, String storeCode) {
        MyApplicationFragment fragment = new MyApplicationFragment();
        fragment.setStoreCode(storeCode);
        fragment.setApplications(result);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit();
        applications = fragment;
    }

    @Override
    public void onApplicationItemClick(Application application) {
        Intent intent = new Intent(this, ApplicationDetailActivity.class);
        intent.putExtra("ApplicationId", application.getId());
        startActivity(intent);
    }

    @Override
    public void onComplete() {
        completes++;
    }
}
