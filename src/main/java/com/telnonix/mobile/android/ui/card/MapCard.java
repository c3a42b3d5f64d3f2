package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.util.LogUtils;

/**
 * A class to represent a Map card to be displayed in a View
 * 
 */
public class MapCard extends BaseCard{

	private static final String TAG=LogUtils.makeLogTag(MapCard.class);
	
	protected ImageView mMapView;
	private Location location;
	
	/**
	 * Setting a location before setup leaves mMapView null and throws in updateMapLocation.
	 */
	public void setLocation(Location location){
		this.location = location;
		if(location != null){
			LogUtils.LOGD(TAG,"Updating map location");
			updateMapLocation();
		}
		
	}

	public MapCard(Context context) {
		this(context, R.layout.card_map_inner_content);
	}

	public MapCard(Context context, int innerLayout) {
		super(context, innerLayout);
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		mMapView = (ImageView) parent.findViewById(R.id.image_view);
	}
	
	
	/**
	 * Loads a static map image for the current location once the view has been laid out.
	 */
	private void updateMapLocation(){
		
		LogUtils.LOGD(TAG,"Updating map location");
		// The listener removes itself on its first layout pass, so each setLocation call
		// loads the map once.
		mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				
				mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				int width = mMapView.getWidth();
				int height = mMapView.getHeight();
				
				
				// Location is read at layout time, so the latest value set is the one drawn.
				if(location != null){
					
					LogUtils.LOGD(TAG,"Updating map location");
					mMapView.setVisibility(View.VISIBLE);
					
					String url = "http://maps.google.com/maps/api/staticmap?center="
							+ location.getLatitude()
							+ ","
							+ location.getLongitude()
							+ "&maptype=roadmap&zoom=15&markers=color:red%7C"
							+ location.getLatitude()
							+ ","
							+ location.getLongitude()
							+ "&size="
							+ width
							+ "x"
							+ height
							+ "&scale=2&sensor=false&key=YOUR_GOOGLE_MAPS_API_KEY";
					LogUtils.LOGD(TAG, "Location url: " + url);
					Picasso.with(getContext()).load(url)
							.into(mMapView);
				}
			}
		});
	}

}
