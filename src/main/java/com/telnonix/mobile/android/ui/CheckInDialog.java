/*
 * Shows a check-in or check-out confirmation dialog with a map of the user's position and, when
 * one is set, a branch, and reports the user's choice to the host activity. The caller sets the
 * title, location, branch and mode through the setters before the dialog is created, because
 * onCreateDialog and onMapReady read those fields. onCreateDialog builds the view, fills an option
 * spinner from the local array store and starts loading the map asynchronously. When the map is
 * ready, onMapReady adds the markers, puts the distance in the title and frames the camera. Button
 * presses go to the CheckInDialogInterface that the host activity must implement.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.ArrayDB;
import com.telnonix.mobile.android.model.ArrayDataBaseClass;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Functionality;
import com.telnonix.mobile.android.util.LocationUtils;

import java.util.ArrayList;
import java.util.List;

public class CheckInDialog extends DialogFragment implements OnMapReadyCallback{
	
	CheckInDialogInterface mCallback;
	/**
	 * True means check-out. It defaults to false, so the dialog acts as check-in unless
	 * setControls matched the check-out label.
	 */
	private boolean checkOut;
	private String titleText;
	private Spinner mCheckingDropDown;
	private TextView txtErrorMessage;
	private Button btnNo;
	private Button btnYes;
	private Location location;
	private Branch branch;
	private MapView mMapView;
	private GoogleMap mMap;
	/**
	 * Distance text shown in parentheses in the title. It is only set in onMapReady, once both
	 * positions are known.
	 */
	private String formattedDistance;
	
	public void setTitleText(String titleText) {
		this.titleText = titleText;
	}
	
	/**
	 * Picks the mode by comparing value to the two labels. If value matches neither, the mode
	 * stays as it was, and a null value throws NullPointerException.
	 */
	public void setControls(String value, String CheckOut, String checkIn){
		if (value.equals(CheckOut)) {
			this.checkOut = true;
		}else if (value.equals(checkIn)){
			this.checkOut = false;
		}
	}
	
	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
	
	public Branch getBranch() {
		return branch;
	}

	public void setBranch(Branch branch) {
		this.branch = branch;
	}

	public interface CheckInDialogInterface {
	    void onPositiveButtonClick(DialogInterface dialog, String option);
	    void onNegativeButtonClick(DialogInterface dialog);
	}
	
	/**
	 * Binds mCallback to the host activity. A host that does not implement CheckInDialogInterface
	 * gets a clearer ClassCastException, so the dialog fails on attach rather than on the first
	 * button press.
	 */
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);

	    try {
	        mCallback = (CheckInDialogInterface) activity;
	    } catch (ClassCastException e) {
	    	throw new ClassCastException(activity.toString() + " must implement " + CheckInDialogInterface.class.toString());
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Returns true when the FunctionDB lookup for code "115" yields at least one entry. It queries
	 * again on every call, including each Yes press.
	 */
	public boolean checkingType(){
		boolean value = false;
		List<Functionality> functionsList = new FunctionDB(getActivity()).getAllFunctionsCode("115");
		if (functionsList.size() > 0) {
			value = true;
		}
		return value;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LayoutInflater inflater = getActivity().getLayoutInflater();
	    View view = inflater.inflate(R.layout.dialog_checkin, null);
	    
	    mCheckingDropDown = (Spinner) view.findViewById(R.id.checking_type);
	    
	    List<String> itemList = new ArrayList<String>();
	    
	    List<ArrayDataBaseClass> arrayList = new ArrayDB(getActivity()).getArrayValues("checkInOpt");
	    
	    // Placeholder at position 0, so a stored option at list index i sits at spinner position i
	    // + 1. The Yes handler treats position 0 as no choice.
	    itemList.add("Choose Option");
	    
	    for (ArrayDataBaseClass arrayDataBaseClass : arrayList) {			
	    	itemList.add(arrayDataBaseClass.getName());
		}
	    
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_custom_layout, itemList);	    
	    mCheckingDropDown.setAdapter(adapter);
	    
	    txtErrorMessage = (TextView) view.findViewById(R.id.txtErrorMessage);
	    
	    // The check-in option is only offered on check-in when the functionality is enabled
	    if (checkOut == false && checkingType()) {
			mCheckingDropDown.setVisibility(View.VISIBLE);
		} else {
			mCheckingDropDown.setVisibility(View.GONE);
		}
	    
	    btnNo = (Button) view.findViewById(R.id.btn_no);
	    btnYes= (Button) view.findViewById(R.id.btn_yes);
		
		btnYes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A check-out, or a check-in without the option feature, confirms at once with an
				// empty option. A check-in with the feature needs a real spinner choice first.
				if (checkOut == false) {
					if (checkingType()) {
					
						// Position 0 is the placeholder, so the error is shown and the dialog
						// stays open without a callback. Otherwise the spinner position is sent as
						// a string: for example, the second stored option sits at position 2 and
						// sends "2".
						if (mCheckingDropDown.getSelectedItemPosition() == 0) {
							
							txtErrorMessage.setVisibility(View.VISIBLE);
						} else {
							
							// User has chosen an option
							mCallback.onPositiveButtonClick(CheckInDialog.this.getDialog(), String.valueOf(mCheckingDropDown.getSelectedItemPosition()));
						}
					} else {
						mCallback.onPositiveButtonClick(CheckInDialog.this.getDialog(), "");
					}
				} else {
					mCallback.onPositiveButtonClick(CheckInDialog.this.getDialog(), "");
				}
			}
		});
		
		btnNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCallback.onNegativeButtonClick(CheckInDialog.this.getDialog());
			}
		});
		
		mCheckingDropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	        @Override
	        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	        	// Any selection, including a return to the placeholder, hides the error that an
	        	// empty Yes press showed.
	        	if (txtErrorMessage.getVisibility() == View.VISIBLE) {
					
					txtErrorMessage.setVisibility(View.GONE);
				}
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> parentView) {

	        }

	    });
		
		// The MapView must get onCreate here and the later lifecycle calls below. getMapAsync
		// calls onMapReady once the map is available.
		mMapView = (MapView) view.findViewById(R.id.map_view);
		mMapView.onCreate(savedInstanceState);
		mMapView.getMapAsync(this);
		
		formattedDistance = null;
			
		// formattedDistance is null at this point, so the title is titleText alone. onMapReady
		// appends the distance to the live dialog once it has been computed.
		return new AlertDialog.Builder(getActivity()).setTitle(formattedDistance == null ? titleText : titleText + " ("+formattedDistance+")").setView(view).create();
	}

	/**
	 * Without a location, only the map settings are applied. With a location but no branch, the
	 * camera zooms to the user. With a branch that has a geo location, it adds the branch marker,
	 * the distance and a framed camera. A branch without a geo location leaves only the user
	 * marker and the default camera.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		
		if (mMap != null) {
			
			mMap.getUiSettings().setMyLocationButtonEnabled(false);
			mMap.getUiSettings().setTiltGesturesEnabled(true);
			
			MapsInitializer.initialize(getActivity());
			
			if (this.location != null) {
				
				final LatLng userLatLng = new LatLng(location.getLatitude(), location.getLongitude());
				
				mMap.addMarker(new MarkerOptions().position(userLatLng).title("My location").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
				
				if (branch != null) {
					
					if (branch.getGeoLocation() != null) {
						
						final LatLng branchLatLng = new LatLng(branch.getGeoLocation().getLatitude(), branch.getGeoLocation().getLongitude());
						
						// Copies both points into Location objects so that distanceTo can give the
						// straight-line distance in meters.
						Location locationA = new Location("userLocation");
						locationA.setLatitude(userLatLng.latitude);
						locationA.setLongitude(userLatLng.longitude);
						
						Location locationB = new Location("branchLocation");
						locationB.setLatitude(branchLatLng.latitude);
						locationB.setLongitude(branchLatLng.longitude);
						
						final float nonMutableDistance = locationA.distanceTo(locationB);
						formattedDistance = LocationUtils.formatDistance(nonMutableDistance);
						// The dialog may not exist yet, or any more, when the map becomes ready,
						// so the title is only updated when getDialog returns one.
						if (getDialog() != null) {
							getDialog().setTitle(titleText + " ("+formattedDistance+")");
						}
						
						mMap.addMarker(new MarkerOptions().position(branchLatLng).title(branch.getName()).snippet(branch.getAddress()).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
						
						// Framing two points with newLatLngBounds and padding needs the map view
						// to have its size, so the polyline, circle and camera move wait for a
						// global layout pass. The listener removes itself, so they are added only
						// once.
						if (mMapView.getViewTreeObserver().isAlive()) {
							
							mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
								
								@Override
								public void onGlobalLayout() {
									
									LatLngBounds.Builder builder = new LatLngBounds.Builder();
								    builder.include(userLatLng);
								    builder.include(branchLatLng);
								    
								    PolylineOptions polylineOpt = new PolylineOptions();
								    polylineOpt.add(userLatLng);
								    polylineOpt.add(branchLatLng);
								    polylineOpt.color(Color.GRAY);
								    polylineOpt.geodesic(true);
								    
								    mMap.addPolyline(polylineOpt);
								    
								    // The 2000 m circle around the branch is drawn only when the
								    // user is farther away than that. For example, a user 3500 m
								    // away gets the circle and one 1500 m away does not.
								    if (nonMutableDistance > 2000) {
										
										CircleOptions circleOpt = new CircleOptions().center(branchLatLng).radius(2000).fillColor(0x595DAF14).strokeColor(0x00000000);
										
										mMap.addCircle(circleOpt);
									}
								    
								    final LatLngBounds bounds = builder.build();
								    // 100 is the padding in pixels kept around the two points
								    // inside the view.
								    final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 100);
								    mMap.moveCamera(cu);
								    
									mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								}
							});
						}
					}
				} else {
					
					// No branch, so the camera centres on the user at zoom 15.
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, 15));
				}
			}
		}
	}
	
	/**
	 * The MapView does not follow the fragment lifecycle on its own, so resume, destroy and
	 * low-memory events are forwarded to it.
	 */
	@Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }
 
    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }
 
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }
}
