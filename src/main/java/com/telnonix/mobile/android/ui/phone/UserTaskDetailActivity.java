package com.telnonix.mobile.android.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.telnonix.mobile.android.ui.SimpleSinglePaneActivity;
import com.telnonix.mobile.android.ui.UserTaskDetailFragment;

/**
 * One task (extra "userTaskId") with accept / decline; the task list refreshes on return.
 */
public class UserTaskDetailActivity extends SimpleSinglePaneActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
    }

    @Override
    protected Fragment onCreatePane() {
        return new UserTaskDetailFragment();
    }
}
