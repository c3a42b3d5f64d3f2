/*
 * Shows one service call for editing: its number, its branch name, a map centred on the branch,
 * fields for hotline notes, kilometres travelled and two meter readings, and two part lists that
 * are edited in ServiceCallPartsActivity. mServiceCall must be set through setmServiceCall before
 * the view is created, because onCreateView reads its call number and branch straight away.
 * Tapping check-in sends the current time through CloudService.checkIn and shows that time when
 * the call completes. The done menu action runs isRequiredFieldsValid, which copies the form into
 * fields, and then UpdateServiceCall sends those fields through CloudService.updateServiceCall. On
 * success the fragment goes back and notifies the hosting activity.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.interfaces.ParseObjectArrayCallbackListener;
import com.telnonix.mobile.android.interfaces.ParseObjectCallback;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.ServiceCall;
import com.telnonix.mobile.android.service.CloudService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ServiceCallEditDetailFragment extends BaseFragment implements
        OnMapReadyCallback {

    /**
     * Taken from the root view in onCreateView; checkIn and the update error toast use it.
     */
    Context mContext;
    protected MapView mMapView;
    TextView serviceCall;
    TextView customer;
    TextView checkIn;
    TextView arrivedAt;
    EditText kmTravelled;
    EditText blackWhiteMeterReading;
    EditText colorMeterReading;
    LinearLayout holineLayout;
    EditText hotlineText;
    TextView partsUsedText;
    TextView partsRequestedText;
    LinearLayout partsUsedLayout;
    LinearLayout partsRequestLayout;
    /**
     * These six values are filled only by isRequiredFieldsValid and are read by UpdateServiceCall,
     * so they hold current form data only right after a validation pass.
     */
    String partsRequestString;
    String strHotlineNotes;
    String partsUsedString;
    double kmTraveledValue;
    double blackWhiteMeterReadingValue;
    double colorMeterReadingValue;
    /**
     * Both arrays start empty, not null, so the first launch of the parts screen sends a real
     * array; ServiceCallPartsActivity reads its length at once.
     */
    String[] mPartsRequested = new String[0];
    String[] mPartsUsed = new String[0];
    /**
     * Both parts launches share this request code; the marker extra, not the code, tells the two
     * lists apart.
     */
    public static int REQUEST_PARTS = 6001;
    private ServiceCall mServiceCall;
    private GoogleMap map;
    /**
     * Assigned in onAttach from the hosting activity.
     */
    OnUpdateServiceCallInteractionListener mCallback;

    /**
     * These getters and setters expose the part arrays and their text views to code outside the
     * fragment.
     */
    public String[] getPartsUsed() {
        return mPartsUsed;
    }

    public void setPartsUsed(String[] partsUsed) {
        this.mPartsUsed = partsUsed;
    }
    public String[] getmPartsRequested() {
        return mPartsRequested;
    }

    public void setmPartsRequested(String[] mPartsRequested) {
        this.mPartsRequested = mPartsRequested;
    }
    public TextView getPartsUsedText() {
        return partsUsedText;
    }

    public void setPartsUsedText(TextView partsUsedText) {
        this.partsUsedText = partsUsedText;
    }

    public TextView getPartsRequestedText() {
        return partsRequestedText;
    }

    public void setPartsRequestedText(TextView partsRequestedText) {
        this.partsRequestedText = partsRequestedText;
    }

    @Override
    public int getTitleResourceId() {
        return R.string.servic_title;
    }
    public ServiceCall getmServiceCall() {
        return mServiceCall;
    }

    public void setmServiceCall(ServiceCall mServiceCall) {
        this.mServiceCall = mServiceCall;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.fragment_my_service_edit_call_detail, container, false);
        mContext = root.getContext();
        mMapView = (MapView) root.findViewById(R.id.map_view);
        // MapView needs its lifecycle calls forwarded; this one must come before getMapAsync, and
        // onResume, onPause, onDestroyView and onLowMemory below pass on the rest.
        mMapView.onCreate(savedInstanceState);
        serviceCall = (TextView) root.findViewById(R.id.service_call_value);
        customer = (TextView) root.findViewById(R.id.customer_value);
        checkIn = (TextView) root.findViewById(R.id.arrived_at_check_in);
        arrivedAt = (TextView) root.findViewById(R.id.arrived_at_value);
        kmTravelled = (EditText) root.findViewById(R.id.km_traveled_value);
        colorMeterReading = (EditText) root.findViewById(R.id.colour_meter_reading_value);
        blackWhiteMeterReading = (EditText) root.findViewById(R.id.black_white_meter_reading_value);
        holineLayout = (LinearLayout) root.findViewById(R.id.hotlineLayout);
        hotlineText = (EditText) root.findViewById(R.id.hotline_value);
        partsUsedLayout = (LinearLayout) root.findViewById(R.id.parts_used_layout);
        partsUsedText = (TextView) root.findViewById(R.id.parts_used_value);
        partsRequestLayout = (LinearLayout) root.findViewById(R.id.parts_requested_layout);
        partsRequestedText =  (TextView) root.findViewById(R.id.parts_requested_value);

        // mServiceCall and its branch must be non-null here or this throws; concatenation turns a
        // null branch name into the text "null".
        serviceCall.setText("#" + mServiceCall.getCallNumber());
        customer.setText(""+ mServiceCall.getBranch().getName());
        // Without this, onCreateOptionsMenu is not called and the done action never appears.
        setHasOptionsMenu(true);
        checkIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    checkIn(mServiceCall.getObjectId());
            }
        });
        partsRequestLayout.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                Intent intentPartsRequestActivity = new Intent(getContext(), ServiceCallPartsActivity.class);
                // ServiceCallPartsActivity checks only whether the marker key is present, not its
                // value, and uses it to decide that the list comes back under "partsRequested".
                intentPartsRequestActivity.putExtra("partsRequested",mPartsRequested);
                intentPartsRequestActivity.putExtra("partsRequestLayout","partsRequestLayout");
                // Started from the activity, so the result goes to the activity's onActivityResult
                // and not to this fragment's.
                getActivity().startActivityForResult(intentPartsRequestActivity, REQUEST_PARTS);

            }
        });
        partsUsedLayout.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                Intent intentPartsRequestActivity = new Intent(getContext(), ServiceCallPartsActivity.class);
                // Same flow as the requested list, keyed by "partsUsed"; mPartsUsed is empty until
                // something calls setPartsUsed.
                intentPartsRequestActivity.putExtra("partsUsed",mPartsUsed);
                intentPartsRequestActivity.putExtra("partsUsedLayout","partsUsedLayout");
                getActivity().startActivityForResult(intentPartsRequestActivity,REQUEST_PARTS);
            }
        });
        holineLayout.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {

            }
        });

        // onMapReady later calls getActivity(), so the map is requested only while the fragment is
        // attached.
        if (isAdded()) {
            mMapView.getMapAsync(this);
        }
        return root;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu file is shared with ServiceCallPartsActivity; both screens handle its
        // action_done item.
        inflater.inflate(R.menu.menu_service_call, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the item as consumed. Every other item returns false so that other
        // handlers can take it.
        boolean result = false;// Handle item selection
        switch (item.getItemId()) {
            case R.id.action_done:
                UpdateServiceCall();
                Log.i("menu_click_action_done","clicked");
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept in a field because addMarkersToMap reads the map from here and not from a
        // parameter.
        map = googleMap;
        if (map != null) {
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setAllGesturesEnabled(true);
            addMarkersToMap();
            MapsInitializer.initialize(getActivity());
        }
    }



    /**
     * Clears the map, then adds one blue marker at the branch's geolocation, with the address as
     * its snippet, and moves the camera there at zoom 14. With no branch or no geolocation the map
     * stays empty at its default camera.
     */
    private void addMarkersToMap() {
        if (map != null) {
            map.clear();
            Branch branch = mServiceCall.getBranch();
            Location branchLocation = new Location("branchLocation");
            if (branch != null) {
                if (branch.getGeoLocation() != null) {
                    LatLng latLng =  new LatLng(branch.getGeoLocation().getLatitude(), branch.getGeoLocation().getLongitude());
                    branchLocation.setLatitude(latLng.latitude);
                    branchLocation.setLongitude(latLng.longitude);
                    map.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title("")
                            .snippet(branch.getAddress())
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
                    map.moveCamera(CameraUpdateFactory
                            .newLatLngZoom(latLng, 14));
                }
            }
        }
    }


    /**
     * The time is captured before the request, so the time sent to the server and the time later
     * shown are the same Date: the moment of the tap, not the moment of the reply. On error the
     * arrived-at text is left unchanged.
     */
    public void checkIn(final String serviceCallId) {
        final Date arrivedAtDate = new Date();
        CloudService.checkIn(mContext, new ParseObjectArrayCallbackListener() {
            @Override
            public void onParseAsyncTaskComplete(ArrayList<ParseObject> results) {
                // "hh" is 12-hour time, paired with the "a" marker,
                // e.g. "05/03/2024 02:07:09 PM".
                String pattern = "dd/MM/yyyy hh:mm:ss a";
                // SimpleDateFormat formats in the device's default locale and time zone.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                String formattedDate = simpleDateFormat.format(arrivedAtDate);
                arrivedAt.setText(formattedDate);
            }

            @Override
            public void onParseAsyncTaskError(ParseException e) {

            }
        },serviceCallId,arrivedAtDate);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity that does not implement the listener fails here, at attach time, rather
            // than later when an update completes.
            mCallback = (OnUpdateServiceCallInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPromotionRefreshCompleteListener");
        }
    }



    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroyView() {
        // The MapView belongs to the view hierarchy, so it is destroyed along with the view and
        // before the superclass tears the view down.
        mMapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * The hosting activity receives the edited service call once the server accepts the update.
     */
    public interface OnUpdateServiceCallInteractionListener {
        public void onServiceCallUpdateInteractionListener(ServiceCall serviceCall);
    }



    /**
     * Sends nothing when validation fails; the field errors are shown instead. On success the
     * listener receives mServiceCall as held here, and the server's reply is only logged.
     */
    public void UpdateServiceCall(){
        if (isRequiredFieldsValid()){
            CloudService.updateServiceCall(getContext(), new ParseObjectCallback() {
                @Override
                public void onParseAsyncTaskComplete(ParseObject results) {
                    Log.i("results",results.toString());
                    // A reply arriving after the fragment detaches has no activity to leave.
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                    // This runs after the back press, so the listener is told only after the
                    // fragment has been popped.
                    mCallback.onServiceCallUpdateInteractionListener(mServiceCall);
                }

                @Override
                public void onParseAsyncTaskError(ParseException e) {
                    Log.i("results",e.toString());
                    Toast.makeText(mContext, "Service call could not be updated.", Toast.LENGTH_LONG).show();
                }
            },mServiceCall.getObjectId(),strHotlineNotes,kmTraveledValue,blackWhiteMeterReadingValue,colorMeterReadingValue,partsUsedString,partsRequestString);
        }
    }

    /**
     * Checks every field instead of stopping at the first failure, so all errors show together.
     * The parts strings are always copied and may be empty. For example, "12.5" stores 12.5, an
     * empty field gives "cannot be empty", "12km" gives "must be a number", and "1e3" parses as
     * 1000.0. There is no range check, so -5 passes.
     */
    public boolean isRequiredFieldsValid(){
        boolean isValid = true;
        // The parts are taken from the text views' visible text, not from the part arrays.
        partsRequestString = partsRequestedText.getText().toString();
        partsUsedString = partsUsedText.getText().toString();
        // isEmpty tests length only, so notes made only of spaces pass and are stored as typed.
        if(hotlineText.getText().toString().isEmpty()){
            hotlineText.setError("Hotline notes cannot be empty.");
            isValid = false;

        }else{
            strHotlineNotes = hotlineText.getText().toString();
        }
        if(kmTravelled.getText().toString().isEmpty()){
            kmTravelled.setError("Kilometers Travelled  cannot be empty.");
            isValid = false;

        }else{
            // Text that is not a number is marked as an error.
            try {
                kmTraveledValue = Double.parseDouble(kmTravelled.getText().toString());
            } catch (NumberFormatException e) {
                kmTravelled.setError("Kilometers Travelled must be a number.");
                isValid = false;
            }
        }
        if(blackWhiteMeterReading.getText().toString().isEmpty()){
            blackWhiteMeterReading.setError("Black and white meter reading cannot be empty.");
            isValid = false;

        }else{
            try {
                blackWhiteMeterReadingValue = Double.parseDouble(blackWhiteMeterReading.getText().toString());
            } catch (NumberFormatException e) {
                blackWhiteMeterReading.setError("Black and white meter reading must be a number.");
                isValid = false;
            }
        }
        if(colorMeterReading.getText().toString().isEmpty()){
            colorMeterReading.setError("Colour meter reading cannot be empty.");
            isValid = false;

        }else{
            try {
                colorMeterReadingValue = Double.parseDouble(colorMeterReading.getText().toString());
            } catch (NumberFormatException e) {
                colorMeterReading.setError("Colour meter reading must be a number.");
                isValid = false;
            }
        }

        return isValid;
    }

}
