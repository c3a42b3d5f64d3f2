/*
 * Shows one call-to-action record, fetched in the background by the id in the host activity's
 * intent data, as a detail card plus a map. onActivityCreated creates the MapView, starts the
 * fetch, and asks for the map asynchronously. Both the fetch callback and onMapReady end in
 * addMarkersToMap, which draws only once both the map and the record are set. The map shows the
 * first photo's position and, when the record's branch has a location and a retailer, a branch
 * marker, a connecting line, an optional circle and a camera that fits both points. Tapping a
 * photo in the card opens PhotoViewActivity with that photo's URL.
 */
package com.telnonix.mobile.android.ui;

import android.content.Context;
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
import com.parse.GetCallback;
import com.parse.ParseException;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.CallToAction;
import com.telnonix.mobile.android.model.Photo;
import com.telnonix.mobile.android.model.ProductUtility;
import com.telnonix.mobile.android.ui.card.TicketRequestInformationCard;
import com.telnonix.mobile.android.ui.phone.PhotoViewActivity;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.view.CardViewNative;

/**
 * A fragment representing a screen body or contents
 * <p/>
 */
public class TicketRequestInformationFragment extends BaseFragment implements OnMapReadyCallback {

       /**
        * Log tag built from this class for LogUtils calls.
        */
       private static final String TAG = LogUtils.makeLogTag(TicketRequestInformationFragment.class);

       /**
        * The map, scroll view and main card are found in the activity's view hierarchy, not this
        * fragment's, so those ids must be in the activity's layout when onActivityCreated runs.
        */
       protected MapView mMapView;
       protected View mProgressStatus;
       protected ScrollView mScrollView;
       /**
        * Null until the background fetch returns a record; read by the photo click listener and by
        * addMarkersToMap.
        */
       protected CallToAction mCallToAction;

       /**
        * Host activity, cast in onAttach; the interface declares no methods, so the cast only
        * checks the host's type.
        */
       TicketRequestInformationFragmentListener mCallback;
       private ProductUtility productUtility;

       /**
        * Computed once in onActivityCreated and passed to both the fetch and the card.
        */
       private boolean multipleProducts;
       /**
        * Stays null until onMapReady; every map drawing method checks it first.
        */
       private GoogleMap map;

       /**
        * This interface must be implemented by activities that contain this
        * fragment to allow an interaction in this fragment to be communicated
        * to the activity and potentially other fragments contained in that
        * activity.
        */
       public interface TicketRequestInformationFragmentListener {

       }

       @Override
       public int getTitleResourceId() {
              return R.string.title_ticket_options_fragment;
       }

       @Override
       public void onAttach(Context context) {
              super.onAttach(context);
              /*
        * Make sure that container activity implement the callback interface
        * If not, it throws an exception
        */
              try {
                     // A host that does not implement the listener fails here, and the exception
                     // is rethrown with a message naming the context.
                     mCallback = (TicketRequestInformationFragmentListener) context;
              } catch (ClassCastException e) {
                     throw new ClassCastException(context.toString()
                             + " must implement TicketRequestInformationFragmentListener");
              }
       }

       @Override
       public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
              // The view is not attached to the container here because the fragment manager
              // attaches it.
              return inflater.inflate(R.layout.fragment_ticket__request_information, container, false);
       }

       @Override
       public void onActivityCreated(Bundle savedInstanceState) {
              super.onActivityCreated(savedInstanceState);

              productUtility = new ProductUtility();
              // Must run before initCard, which passes this flag to the fetch.
              multipleProducts = productUtility.multipleProducts(getActivity());

              mProgressStatus = getView().findViewById(R.id.progress_status);
              mScrollView = (ScrollView) getActivity().findViewById(R.id.card_scrollview);
              mMapView = (MapView) getActivity().findViewById(R.id.map_view);
              // MapView needs its own onCreate before getMapAsync; the other lifecycle methods
              // below forward to it in the same way.
              mMapView.onCreate(savedInstanceState);
              // Check the fragment is added to its activity before accessing the context
              if (isAdded()) {
                     // Starts the background fetch; the result arrives later through the callback
                     // in initCard.
                     initCard();
              }

              // The map callback and the Parse callback may complete in either order. If the data
              // arrives first, addMarkersToMap sees a null map and draws nothing, so onMapReady
              // adds the markers once the map is set.
              mMapView.getMapAsync(this);

       }

       /**
        * Does nothing until onMapReady has set map. The Maps library is initialized here so that
        * addMarkersToMap can use BitmapDescriptorFactory.
        */
       public void setUpMap() {
              if (map != null) {
                     map.getUiSettings().setMyLocationButtonEnabled(false);
                     map.getUiSettings().setZoomControlsEnabled(false);
                     map.getUiSettings().setAllGesturesEnabled(true);
                     MapsInitializer.initialize(this.getActivity());
              }
       }

       /**
        * The position is used as an index into mCallToAction's photo list, so the card must list
        * photos in that order. mCallToAction is set before the card is built, so it is not null
        * when a photo is tapped.
        */
       private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
              public void onItemClick(AdapterView<?> parent, View view,
                                      int position, long id) {
                     // read the selected photo
                     Photo photo = mCallToAction.getPhotos().get(position);

                     Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                     // The photo's URL goes to the viewer as the intent data.
                     intent.setData(Uri.parse(photo.getLocation().getUrl()));
                     startActivity(intent);
              }
       };

       @Override
       public void onMapReady(GoogleMap googleMap) {
              map = googleMap;
              setUpMap();
              // Covers the case where the record arrived before the map.
              addMarkersToMap();
       }

       @Override
       public void onResume() {
              super.onResume();
              // Forwards the fragment lifecycle to the MapView, which does not follow it on its
              // own.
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

       /**
        * Reads the record id from the activity intent's data URI and loads the record in the
        * background; the result is handled on callback.
        */
       private void initCard() {
              // Read the <CallToAction> Id
              String callToActionId = CallToAction.getCallToActionId(getActivity().getIntent().getData());
              //  Charge CallToActionfrom Parse SDK and retrieve a callback object when finishing
              CallToAction
                      .getInBackground(callToActionId, new GetCallback<CallToAction>() {
                             @Override
                             public void done(CallToAction callToAction, ParseException e) {
                                    // An error is only logged at debug level; the null check below
                                    // decides what the user sees.
                                    if (e != null) {
                                           LogUtils.LOGD(TAG, e.getLocalizedMessage());
                                    }
                                    // If not found show an alert dialog else update the information
                                    if (callToAction == null) {
                                           // The callback can arrive after the fragment is
                                           // detached, and getString and getActivity need an
                                           // attached fragment.
                                           if (isAdded()) {
                                                  showAlertDialog(getString(R.string.error_message_ticket), getActivity());
                                           }
                                    } else {
                                           // Stored before updateView so that addMarkersToMap and
                                           // the photo click listener can read it.
                                           mCallToAction = callToAction;
                                           updateView(callToAction);
                                    }
                             }
                      }, multipleProducts);
       }

       /**
        * Builds the card from the record and swaps the spinner for the content. If the view is
        * already gone, the record stays stored but nothing is shown.
        */
       private void updateView(CallToAction callToAction) {
              // set the controls in the xml file to the values from the CallToAction
              if (getView() != null) {
                     TicketRequestInformationCard ticketRequestInformationCard =
                             new TicketRequestInformationCard(getActivity(),
                                     R.layout.card_ticket_request_information_inner_content);
                     ticketRequestInformationCard.setMultiPorducts(multipleProducts);
                     ticketRequestInformationCard.setCallToAction(callToAction);
                     ticketRequestInformationCard.setContext(getActivity());
                     // These four strings are given to the card as fallback labels for empty
                     // fields.
                     ticketRequestInformationCard.setNoStoreValue(getString(R.string.store_label));
                     ticketRequestInformationCard.setNoPorductValue(getString(R.string.product_label));
                     ticketRequestInformationCard.setNoCategoryValue(getString(R.string.category_label));
                     ticketRequestInformationCard.setNoDescription(getString(R.string.description_label));
                     ticketRequestInformationCard.setOnItemClickListener(mOnItemClickListener);

                     CardViewNative mainCard = (CardViewNative) getActivity().findViewById(R.id.main_card);
                     mainCard.setCard(ticketRequestInformationCard);
                     // hide the progress spinner
                     setActivityVisible(false);
                     // Covers the case where the map was ready before the record.
                     addMarkersToMap();
              }
       }

       /**
        * true shows the spinner and hides the scroll view, and false does the reverse. In this
        * class it is only called with false.
        */
       public void setActivityVisible(boolean progressShown) {
              if (progressShown) {
                     mProgressStatus.setVisibility(View.VISIBLE);
                     mScrollView.setVisibility(View.GONE);
              } else {
                     mProgressStatus.setVisibility(View.GONE);
                     mScrollView.setVisibility(View.VISIBLE);
              }
       }

       /**
        * Draws the photo location and, if possible, the branch onto the map. It returns early
        * while map is null and draws nothing while the record is still missing.
        */
       private void addMarkersToMap() {
              if (map != null) {
                     // Clears what was drawn before, so calls from both callbacks do not leave
                     // duplicate shapes.
                     map.clear();
                     // Only the first photo is used. With no photos or no geolocation, the map
                     // stays cleared and its visibility is not changed.
                     if (mCallToAction != null && mCallToAction.getPhotos().size() > 0) {
                            Photo photo = mCallToAction.getPhotos().get(0);
                            if (photo.getGeoLocation() != null) {
                                   mMapView.setVisibility(View.VISIBLE);
                                   final LatLng userLatLng = new LatLng(photo.getGeoLocation().getLatitude(), photo.getGeoLocation().getLongitude());
                                   map.addMarker(new MarkerOptions()
                                           .position(userLatLng)
                                           .title("iSpy Location")
                                           .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                                   Branch branch = mCallToAction.getBranch();
                                   // The retailer is needed because its name is part of the branch
                                   // marker title.
                                   if (branch != null && branch.getGeoLocation() != null && branch.getRetailer() != null) {
                                          final LatLng branchLatLng = new LatLng(branch.getGeoLocation().getLatitude(), branch.getGeoLocation().getLongitude());
                                          Location userLocation = new Location("userLocation");
                                          userLocation.setLatitude(userLatLng.latitude);
                                          userLocation.setLongitude(userLatLng.longitude);
                                          Location branchLocation = new Location("branchLocation");
                                          branchLocation.setLatitude(branchLatLng.latitude);
                                          branchLocation.setLongitude(branchLatLng.longitude);
                                          // The straight-line distance in meters from the photo to
                                          // the branch; a photo 3 km from the branch gives about
                                          // 3000.
                                          final float nonMutableDistance = userLocation.distanceTo(branchLocation);
                                          map.addMarker(new MarkerOptions()
                                                  .position(branchLatLng)
                                                  .title(branch.getRetailer().getName() + " " + branch.getName())
                                                  .snippet(branch.getAddress())
                                                  .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));

                                          // Fitting bounds with padding needs the MapView to have
                                          // a size, so the camera move waits for a layout pass.
                                          if (mMapView.getViewTreeObserver().isAlive()) {
                                                 mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                                        @Override
                                                        public void onGlobalLayout() {
                                                               LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                                               builder.include(userLatLng);
                                                               builder.include(branchLatLng);
                                                               PolylineOptions options = new PolylineOptions();
                                                               options.add(userLatLng);
                                                               options.add(branchLatLng);
                                                               options.color(Color.GRAY);
                                                               // The line is drawn as a geodesic between the photo
                                                               // and branch points.
                                                               options.geodesic(true);
                                                               options.width(5);
                                                               map.addPolyline(options);
                                                               // The circle is drawn only when the photo is more
                                                               // than 2000 m from the branch. At 3000 m it is
                                                               // drawn; at 1500 m it is not.
                                                               if (nonMutableDistance > 2000) {
                                                                      CircleOptions circleOptions = new CircleOptions()
                                                                              .center(branchLatLng)
                                                                              .radius(2000)
                                                                              .fillColor(1499311892)
                                                                              .strokeColor(Color.TRANSPARENT);

                                                                      map.addCircle(circleOptions);
                                                               }
                                                               LatLngBounds bounds = builder.build();
                                                               // The bounds include both points with 50 px of
                                                               // padding on each side.
                                                               final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 50);
                                                               map.moveCamera(cu);
                                                               // The listener removes itself after its first run,
                                                               // so later layout passes do not reset the camera or
                                                               // add more lines.
                                                               mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                        }
                                                 });
                                          }
                                   } else {
                                          // Without a usable branch, the camera centers on the
                                          // photo at zoom level 14.
                                          map.moveCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, 14));
                                   }
                            }
                     }
              }

       }
}
