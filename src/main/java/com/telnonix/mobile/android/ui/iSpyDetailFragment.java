/*
 * Shows one iSpy, named by the activity's intent data, as a detail card together with its ticket
 * and a map of where its first photo was taken relative to the branch. onActivityCreated finds the
 * views, starts initCard's background load and asks the MapView for its map. The load path
 * (initCard, an optional ticket query, then updateView) and the map path (onMapReady) both end in
 * addMarkersToMap, which draws nothing until both the map and the iSpy exist, so whichever
 * finishes last draws the markers. Loaded objects are re-pinned locally under names built from
 * their ids, and the MapView receives the fragment's lifecycle calls as the Maps library requires.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ScrollView;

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
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Photo;
import com.telnonix.mobile.android.model.Ticket;
import com.telnonix.mobile.android.model.TicketStatusComment;
import com.telnonix.mobile.android.model.iSpy;
import com.telnonix.mobile.android.ui.card.iSpyDetailCard;
import com.telnonix.mobile.android.ui.phone.PhotoViewActivity;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.List;

public class iSpyDetailFragment extends BaseFragment implements OnMapReadyCallback {
	
	private static final String TAG = LogUtils.makeLogTag(iSpyDetailFragment.class);
	
	/**
	 * Host activity; the listener interface declares nothing, but onAttach still requires the host
	 * to implement it.
	 */
	OnISpyDetailFragmentListener mCallback;
	
	protected View mProgressStatus;
	protected ScrollView mScrollView;
	
	/**
	 * The loaded iSpy and, when the iSpy has no ticket of its own, the ticket found by a separate
	 * query; wherever both could apply, mTicket takes precedence.
	 */
	protected iSpy miSpy;
	protected Ticket mTicket;
	
	/**
	 * Set in onMapReady and null until then, which addMarkersToMap checks.
	 */
	private GoogleMap map;
	protected MapView mMapView;
	
	/**
	 * String resource read in onActivityCreated and handed to the detail card.
	 */
	private String mProductLable = "";
	
	public interface OnISpyDetailFragmentListener {
	}
	
	/** The card showing the iSpy details */
    private iSpyDetailCard ispyDetailCard;
	
	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        	// The clicked position is used directly as an index into the iSpy's photo list, and
        	// the photo file's URL becomes the intent data for PhotoViewActivity.
        	Photo photo = miSpy.getPhotos().get(position);
        	Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
    		intent.setData(Uri.parse(photo.getLocation().getUrl()));
    		startActivity(intent);
        }
    };
    
    private final View.OnClickListener mOnTicketClickListener = new View.OnClickListener() {
        @Override
        public void onClick( final View view) {
        	// The status comes from mTicket if a ticket was queried, otherwise from the iSpy's own
        	// ticket; the comments dialog opens only when the status position is above 1, so
        	// position 2 opens it and position 1 does nothing.
        	if ((mTicket != null ? mTicket.getStatus() : miSpy.getTicket().getStatus()).getPosition().intValue() > 1) {
        		showTicketCommentsDialog();
        	}
        }
    };
	
	@Override
	public int getTitleResourceId() {
		return R.string.title_ispy_detail_fragment;
	};
	
	public iSpyDetailFragment() {
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
            mCallback = (OnISpyDetailFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnISpyDetailFragmentListener");
        }
	}
	
	 @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
	        return inflater.inflate(R.layout.fragment_ispy_detail, 
	            container, false);
	 }
	 
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    mProductLable = getString(R.string.product_label);
	    
	    // The progress view comes from the fragment's own layout, while the scroll view and map
	    // view are looked up in the activity's layout.
	    mProgressStatus = getView().findViewById(R.id.progress_status);
	    mScrollView = (ScrollView)getActivity().findViewById(R.id.card_scrollview);

	    mMapView = (MapView) getActivity().findViewById(R.id.map_view);
	    // MapView must receive onCreate with the saved state before getMapAsync and before the
	    // lifecycle calls forwarded below.
	    mMapView.onCreate(savedInstanceState);

	    //If the fragment is already added, lets setup the card
        if (isAdded()) {
        	// initCard starts before getMapAsync, but the two callbacks may arrive in either
        	// order.
        	initCard();
        }
	    
	    mMapView.getMapAsync(this);
	 }
	 
	 @Override
	    public void onResume() {
	        super.onResume();
	        // Each lifecycle method forwards to mMapView, which does not follow the fragment's
	        // lifecycle by itself.
	        mMapView.onResume();
	    }

	    @Override
	    public void onPause() {
	        super.onPause();
	        mMapView.onPause();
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
    
	    private void initCard() {
	    	// The id is derived from the activity's intent data, and the pin name built from it is
	    	// the one updateISpyCache later refreshes.
	    	final String iSpyId = iSpy.getiSpyId(getActivity().getIntent().getData());
			// Query for an iSpy object given the id
	    	final String pinName = "iSpy" + iSpyId; 
	    	iSpy.getInBackground(getActivity(), pinName,iSpyId , new GetCallback<iSpy>() {
				
				@Override
				public void done(iSpy ispy, ParseException e) {
					// On failure only an alert is shown; the card and map are never built.
					if (e != null) {
						LogUtils.LOGD(TAG, e.getLocalizedMessage());
						showAlertDialog(e.getLocalizedMessage(), getActivity());
					} else {
						// A null result without an error is treated as fatal.
						if (ispy ==  null) {
					          throw new RuntimeException("Somehow the iSpy was null.");
					    } else {
					    	miSpy = ispy;
				            
					    	//only update the cache if user is online
							if (AppStatus.getInstance(getActivity()).isOnline()) {
								//update cache
								updateISpyCache(pinName, ispy);
							}	
					    }   	
					
						//Get Ticket
						if (miSpy.getTicket() == null) {
							// Only an iSpy without a linked ticket triggers this query, and its
							// first match becomes mTicket; the ticket pin is refreshed after every
							// successful lookup, online or not, unlike the iSpy pin.
							final String ticketPinName = "ticket" + miSpy.getObjectId();
		    				Ticket.findInBackground(getActivity(),ticketPinName, new FindCallback<Ticket>() {
		    					
		    					@Override
		    					public void done(List<Ticket> tickets, ParseException e) {
		    						if (e != null) {
		    							LogUtils.LOGD(TAG, e.getLocalizedMessage());
		    							showAlertDialog(e.getLocalizedMessage(), getActivity());
		    						} else {
		    							if (tickets.size() > 0) {
		    								mTicket = tickets.get(0);
		    								
		    								//update ticket cache
		    								updateTicketCache(ticketPinName, mTicket);
		    							}

		    							// Runs even when no ticket was found, passing null, so the
		    							// card is still shown.
		    							updateView(mTicket);

		    						}
		    					}
		    				}, miSpy);		
						} else {
						    // mTicket stays null here, so the click listener and the comments
						    // dialog read the iSpy's own ticket.
						    updateView(null);
						}	
					}
				}
			});
	    }
	    
	    /**
	     * Unpins the iSpy from pinName and re-pins it inside the unpin callback, so the new copy
	     * is stored only after the old one is removed; an unpin error is ignored.
	     */
	    private void updateISpyCache(final String pinName, final iSpy ispy){
	        ispy.unpinInBackground(pinName,
		       new DeleteCallback() {
		            public void done(ParseException e) {
		            
		            	ispy.pinInBackground(pinName);
		            }
		       });
		}
	    
	    /**
	     * Same unpin-then-pin sequence as updateISpyCache, for the ticket found by initCard.
	     */
	    private void updateTicketCache(final String pinName, final Ticket ticket){
	        ticket.unpinInBackground(pinName,
		        new DeleteCallback() {
			            public void done(ParseException e) {
			            
			            	ticket.pinInBackground(pinName);
			            }
			    });
			}
	    
	    /**
		 * updateView
		 * 
		 * This method will get called when we have all of the data we need to update the Views.
		 */
		private void updateView(Ticket ticket) {				    
		    //If the getView method returns null then the View is not ready yet. 
			if (getView() != null) {
				//Create the card to show the iSpy details
				ispyDetailCard = new iSpyDetailCard(getActivity());
			    ispyDetailCard.setProductLabel(mProductLable);
			    ispyDetailCard.setOnItemClickListener(mOnItemClickListener);
			    ispyDetailCard.setOnTicketClickListener(mOnTicketClickListener);
			    ispyDetailCard.setiSpy(miSpy);
			    ispyDetailCard.setTicket(ticket);
			    CardViewNative mainCard = (CardViewNative) getActivity().findViewById(R.id.main_card);
			    mainCard.setCard(ispyDetailCard);		    
			    //Hide the progress and show the content
				setActivityVisible(false);
				// Drawn here in case the map became ready before the data; if the map is still
				// missing, onMapReady draws the markers later.
				addMarkersToMap();
			}
		}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Stores the map and draws markers if the iSpy is already loaded;
		// MapsInitializer.initialize prepares the library, including BitmapDescriptorFactory,
		// before markers use it.
		map = googleMap;
		if (map != null) {
			map.getUiSettings().setMyLocationButtonEnabled(false);
			map.getUiSettings().setZoomControlsEnabled(false);
			map.getUiSettings().setAllGesturesEnabled(true);
			MapsInitializer.initialize(this.getActivity());
		}
		
		addMarkersToMap();
	}
	
	private void addMarkersToMap() {

		if (map != null) {
			// Clearing first keeps markers and lines from doubling when both updateView and
			// onMapReady reach this method.
			map.clear();
			// Make user zoom into location of ispy
			if (miSpy != null) {
				// Only the first photo is mapped, and only when it has a geolocation; otherwise
				// the map view's visibility is left unchanged and nothing is drawn.
				if (miSpy.getPhotos().size() > 0) {
					Photo photo = miSpy.getPhotos().get(0);
					if (photo.getGeoLocation() != null) {
						mMapView.setVisibility(View.VISIBLE);
						
						final LatLng userLatLng = new LatLng(photo
								.getGeoLocation().getLatitude(), photo
								.getGeoLocation().getLongitude());
						map.addMarker(new MarkerOptions().position(userLatLng)
								.title("iSpy Location")
								.icon(BitmapDescriptorFactory
										.defaultMarker(BitmapDescriptorFactory.HUE_RED)));

						Branch branch = miSpy.getBranch();
						// add branch location to map
						if (branch != null && branch.getGeoLocation() != null) {
							final LatLng branchLatLng = new LatLng(branch
									.getGeoLocation().getLatitude(), branch
									.getGeoLocation().getLongitude());

							// Location.distanceTo gives the distance in meters between the photo
							// and branch points, used below to decide whether to draw the circle.
							Location userLocation = new Location("userLocation");
							userLocation.setLatitude(userLatLng.latitude);
							userLocation.setLongitude(userLatLng.longitude);
							
							Location branchLocation = new Location("branchLocation");
							branchLocation.setLatitude(branchLatLng.latitude);
							branchLocation.setLongitude(branchLatLng.longitude);
							final float distanceMeters = userLocation.distanceTo(branchLocation);
							
							// Blue branch marker titled with the retailer name and a space before
							// the branch name when a retailer exists, with the address as its
							// snippet.
							map.addMarker(new MarkerOptions().position(branchLatLng)
									.title((branch.getRetailer() != null ? branch.getRetailer().getName() + " " : "") + branch.getName())
									.snippet(branch.getAddress())
									.icon(BitmapDescriptorFactory
											.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
							
							// newLatLngBounds with padding needs the map view to have a size, so
							// the camera move waits for the next global layout, and the listener
							// removes itself so it runs once.
							if (mMapView.getViewTreeObserver().isAlive()) {
							    mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							        @SuppressWarnings("deprecation")
									@Override
							        public void onGlobalLayout() {
							        	LatLngBounds.Builder builder = new LatLngBounds.Builder();
							            builder.include(userLatLng);
							            builder.include(branchLatLng);
							            
							            PolylineOptions polylineOptions = new PolylineOptions();
							            polylineOptions.add(userLatLng);
							            polylineOptions.add(branchLatLng);
							            polylineOptions.color(Color.GRAY);
							            polylineOptions.geodesic(true);
							            polylineOptions.width(5);
							            
							            map.addPolyline(polylineOptions);
							            
							            // A 2000-meter circle around the branch is drawn only when
							            // the photo lies farther away, so 3500 meters draws it and
							            // 1500 does not.
							            if (distanceMeters > 2000) {
							            	CircleOptions circleOptions = new CircleOptions()
							            	.center(branchLatLng)
							            	.radius(2000)
							            	.fillColor(0x595daf14)
							            	.strokeColor(0x00000000);
							            	
							            	map.addCircle(circleOptions);
							            }
							            
							            LatLngBounds bounds = builder.build();	
							            // Fits both points with 50 pixels of padding on each edge.
							            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));					            
							            
							            //remove the listener
							            mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							        }
							    });			        
							}
						} else {
							// Without a located branch, the camera centers on the photo at zoom
							// level 14.
							map.moveCamera(CameraUpdateFactory.newLatLngZoom(
									userLatLng, 14));
						}
					}
				}
			}
		}
	}
	
	/**
	 * setActivityVisible
	 * 
	 * @param isVisible true shows the progress view, false shows the content.
	 */	
	public void setActivityVisible(boolean isVisible) {
		// mProgressStatus and mScrollView are assigned in onActivityCreated, so this must not run
		// before it.
		if (isVisible) {
			mProgressStatus.setVisibility(View.VISIBLE);
			mScrollView.setVisibility(View.GONE);
		} else {
			mProgressStatus.setVisibility(View.GONE);
			mScrollView.setVisibility(View.VISIBLE);
		}
	}
	
	private void showTicketCommentsDialog() {
		List<TicketStatusComment> ticketStatuses;
		
		// Same precedence as the ticket click listener: the queried ticket's comments first,
		// otherwise those of the iSpy's own ticket.
		if (mTicket != null) {
			ticketStatuses = mTicket.getStatusComments();		
		} else {
			ticketStatuses = miSpy.getTicket().getStatusComments();
		}
		
		ListDialogFragment.showListDialog(getActivity(),ticketStatuses);
	}
}
