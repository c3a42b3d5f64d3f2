/*
 * Asks for a store code, fetches the applications filed under it through CloudService, and hands
 * the parsed list to the host activity. onAttach binds the host as the storeCodeFragmentListener,
 * and onCreateView wires the submit button and prefills the last code saved in shared preferences.
 * A click checks the text, swaps the form for the progress view and calls queryApplications. Its
 * async callback either turns each result map into an Application, saves the code and notifies the
 * host, or brings the form back with an error on the field.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseException;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.interfaces.ParseArrayCallbackListener;
import com.telnonix.mobile.android.model.Application;
import com.telnonix.mobile.android.service.CloudService;
import com.telnonix.mobile.android.ui.widget.SpringButton;
import com.telnonix.mobile.android.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreCodeFragment extends BaseFragment {


    private TextView errorLog;

    private EditText input;

    private SpringButton submit;

    private String mStoreCode;

    private LinearLayout progressBar;

    private LinearLayout linearLayoutCode;

    /**
     * One list is reused for every query: it is cleared before each successful fill, and this same
     * instance goes to the host, so a later query empties and refills the list the host already
     * holds.
     */
    private ArrayList<Application> applications = new ArrayList<>();

    storeCodeFragmentListener mCallback;

    public interface storeCodeFragmentListener {
        void onSubmitStorCode(List<Application> applications, String storeCode);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that does not implement the interface fails here, when the fragment is
            // attached, rather than later when results arrive.
            mCallback = (storeCodeFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement storeCodeFragmentListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store_code, container, false);

        input = (EditText) view.findViewById(R.id.store_code_edit);

        submit = (SpringButton) view.findViewById(R.id.submit_button);

        progressBar = (LinearLayout) view.findViewById(R.id.progress_status);

        linearLayoutCode = (LinearLayout) view.findViewById(R.id.lineLayout_code);

        // The prefill check below calls equals on this value, so it must not be null; an empty
        // string means no code has been saved yet.
        mStoreCode = SharedPreferencesUtils.getSoreCode(getActivity().getApplicationContext());


        // Perform action on click
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text must have at least three characters: "ab" or " ab " is rejected
                // and "abc" passes. The untrimmed text is what gets sent to the query.
                if( input.getText() != null && input.getText().toString().trim().length() > 2){
                    progressBar.setVisibility(View.VISIBLE);
                    linearLayoutCode.setVisibility(View.GONE);
                    queryApplications(input.getText().toString());
                }else{
                    input.setError("Please provide a store code");
                }
                // The keyboard is hidden whether or not the input was accepted.
                hideKeyboard();
            }
        });

        if (!mStoreCode.equals("")){

            input.setText(mStoreCode);

        }

        return view;
    }

    @Override
    public int getTitleResourceId() {
        return R.string.title_my_application_fragment;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // These six actions come from the host's menu and are hidden while this screen shows.
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_current_date).setVisible(false);
        menu.findItem(R.id.action_map_list).setVisible(false);
        menu.findItem(R.id.action_date).setVisible(false);
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_filter).setVisible(false);
    }

    private ParseArrayCallbackListener mParseListener;


    public void queryApplications(final String inputString) {

        Log.d("APPLICATION", "TESTING RESULT !!!");


        // Each call replaces the stored listener, so only the latest query's callback is held in
        // the field.
        mParseListener = new ParseArrayCallbackListener(){
            @Override
            public void onParseAsyncTaskComplete(HashMap<String, List<HashMap<String, Object>>> results) {
                Log.d("APPLICATION", results.toString());

                progressBar.setVisibility(View.GONE);

                List<HashMap<String, Object>> mResult;

                // Only the "applications" key is read. A missing key counts as an invalid code,
                // while an empty list still counts as success and gives the host zero
                // applications.
                mResult = results.get("applications");

                if (mResult != null){
                    applications.clear();
                    for (int i=0; i < mResult.size(); i++){
                        Application application = new Application();
                        // Keys are matched by name and any other key is ignored. applicationNumber
                        // must arrive as an Integer and is stored as text, so 42 becomes "42".
                        for (Map.Entry entry : mResult.get(i).entrySet()) {

                            if (entry.getKey().equals("applicationId"))
                                application.setId((String) entry.getValue());

                            if (entry.getKey().equals("applicationNumber"))
                                application.setApplicationNumber(String.valueOf(((Integer) entry.getValue()).intValue()));

                            if (entry.getKey().equals("currentStatus"))
                                application.setCurrentStatus((String) entry.getValue());

                            if (entry.getKey().equals("product"))
                                application.setProduct((String) entry.getValue());

                            if (entry.getKey().equals("applicationStart"))
                                application.setApplicationStart((String) entry.getValue());

                        }

                        applications.add(application);

                    }

                    // If the fragment was detached before the results came back, it stops here, so
                    // it neither saves the code nor calls the host.
                    if (getActivity() == null) return;
                    // The code is saved only after a successful query, so the next prefill shows
                    // the last code that returned applications.
                    SharedPreferencesUtils.saveStoreCode(getActivity().getApplicationContext(),inputString);

                    mCallback.onSubmitStorCode(applications, inputString);
                }else {
                    progressBar.setVisibility(View.GONE);
                    linearLayoutCode.setVisibility(View.VISIBLE);
                    input.setError(inputString + " is not a valid store code !!!");
                }

            }

            @Override
            public void onParseAsyncTaskError(ParseException e) {
                // On a query error the progress view is hidden and the form is shown again, with
                // the same message used for a missing result.
                progressBar.setVisibility(View.GONE);
                linearLayoutCode.setVisibility(View.VISIBLE);
                input.setError(inputString + " is not a valid store code !!!");
            }
        };

        // The query runs asynchronously, and its outcome arrives through one of the two listener
        // methods above.
        CloudService.getApplications(getActivity(), mParseListener, inputString,0);
    }
}
