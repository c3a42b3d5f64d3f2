/*
 * Edits one list of part names. The activity starts with a "partsUsed" or "partsRequested" string
 * array and a marker key naming that list, shows the list through ListPartAdapter, and lets the
 * user add entries. On done it returns the list under the same key and echoes the marker back.
 * partsList is shared by the adapter and addPart, and it is saved across activity recreation.
 */
package com.telnonix.mobile.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.adapter.ListPartAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class ServiceCallPartsActivity extends AppCompatActivity{

    String partValue;
    EditText partEditText;
    ListView partsListView;
    Button addPart;
    ArrayList<String> partsList;
    ListPartAdapter listPartAdapter;
    String[] partsUsed;
    String[] partsRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_call_parts);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("My Service Calls");
        partEditText = (EditText) findViewById(R.id.text_part_value);
        addPart = (Button) findViewById(R.id.btn_add);
        partsListView = (ListView) findViewById(R.id.partsListView);
        // Assumes the intent has extras. If both keys are present, the requested list wins because
        // it is checked second.
        if(getIntent().getExtras().containsKey("partsUsed")){
            partsUsed = getIntent().getStringArrayExtra("partsUsed");
            if(partsUsed.length > 0){
                // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList that
                // addPart can grow.
                partsList = new ArrayList<String>(Arrays.asList(partsUsed));
            }else{
                 partsList= new ArrayList<String>();
            }
        }
        if(getIntent().getExtras().containsKey("partsRequested")){
            partsRequested = getIntent().getStringArrayExtra("partsRequested");
            if(partsRequested.length > 0){
                partsList = new ArrayList<String>(Arrays.asList(partsRequested));
            }else{
                partsList= new ArrayList<String>();
            }
        }
        // A saved list replaces the one from the intent, so parts added before a rotation are
        // kept.
        if(savedInstanceState != null && savedInstanceState.containsKey("partsList")){
            partsList = savedInstanceState.getStringArrayList("partsList");
        }
        listPartAdapter = new ListPartAdapter(getApplicationContext(),partsList);
        partsListView.setAdapter(listPartAdapter);
        addPart.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                partValue = partEditText.getText().toString();
                 // The input is cleared before addPart runs, so the field empties even when
                 // addPart rejects the value.
                 partEditText.setText("");
                addPart(partValue);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            // Up goes back without calling setResult, so the caller gets RESULT_CANCELED and the
            // edits are dropped.
            onBackPressed();
        }
        if (item.getItemId() == R.id.action_done) {
            Intent data = new Intent();
              // The marker key decides which key the list is returned under. With neither marker,
              // RESULT_OK is sent with no list.
              if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("partsRequestLayout")){
                  data.putExtra("partsRequestLayout","partsRequestLayout");
                  partsRequested = partsList.toArray(new String[partsList.size()]);
                  data.putExtra("partsRequested", partsRequested);
              }else if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("partsUsedLayout")){
                  data.putExtra("partsUsedLayout","partsUsedLayout");
                  partsUsed = partsList.toArray(new String[partsList.size()]);
                  data.putExtra("partsUsed", partsUsed);
              }
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate restores from.
        outState.putStringArrayList("partsList", partsList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_service_call, menu);
        return true;
    }


    /**
     * An empty string only sets an error. Anything else is appended, including duplicates and
     * whitespace, and the adapter is told to redraw.
     */
    public void addPart(String part){
        if(part.isEmpty()){
           partEditText.setError("Part Field cannot be empty.");
        }else{
            partsList.add(part);
            listPartAdapter.notifyDataSetChanged();
        }
    }
}
