/*
 * Thumbnail for a call-to-action card that shows a static Google map centred on where the action
 * took place. It uses the branch's geo location and falls back to the location where the call to
 * action was created. With neither location, the image view is hidden. The URL is built inside a
 * posted Runnable so the map can be requested at the view's measured size, and then Picasso loads
 * it into the view. setCallToAction must be called before setup.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.parse.ParseGeoPoint;
import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.CallToAction;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.internal.CardThumbnail;

public class CardImageThumbnail extends CardThumbnail {

    private static final String TAG = LogUtils.makeLogTag(CardImageThumbnail.class);
    private CallToAction callToAction;

    public CallToAction getCallToAction() {
        return callToAction;
    }

    public void setCallToAction(CallToAction callToAction) {
        this.callToAction = callToAction;
    }

    public CardImageThumbnail(Context context) {
        super(context);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View viewImage) {
        super.setupInnerViewElements(parent, viewImage);
        final ImageView imageView = (ImageView) viewImage;
        // The view is made visible on every setup, because a view reused from an earlier card may
        // have been hidden by the else branch below.
        imageView.setVisibility(View.VISIBLE);

        ParseGeoPoint geoLocation;

        Branch branch = callToAction.getBranch();
        // A branch that has no geo location falls back to the creation location, the same as
        // having no branch.
        if (branch != null && branch.getGeoLocation() != null) {

            geoLocation = branch.getGeoLocation();

        } else {
            geoLocation = callToAction.getCreatedAtLocation();
        }

        if (geoLocation != null) {

            // Wait for the view to be measured so the map can be sized to it
            imageView.post(new Runnable() {
                @Override
                public void run() {

                    int width = imageView.getMeasuredWidth();
                    int height = imageView.getMeasuredHeight();


                    // Worked example: a point at 51.5, -0.12 in a 300x200 view requests a 300x200
                    // map at zoom 15 with a red marker on the centre, and scale=2 asks for double
                    // resolution. %7C is the URL-encoded "|" that separates the marker style from
                    // its position.
                    String url = "http://maps.google.com/maps/api/staticmap?center="
                            + geoLocation.getLatitude()
                            + ","
                            + geoLocation.getLongitude()
                            + "&maptype=roadmap&zoom=15&markers=color:red%7C"
                            + geoLocation.getLatitude()
                            + ","
                            + geoLocation.getLongitude()
                            + "&size="
                            + width
                            + "x"
                            + height
                            + "&scale=2&sensor=false&key=YOUR_GOOGLE_MAPS_API_KEY";

                    LogUtils.LOGD(TAG, "POS ImageView set to null");
                    Picasso.with(getContext()).load(url).into(imageView);
                    LogUtils.LOGD(TAG, "POS Google Maps url: " + url);
                }
            });

        } else {
            // GONE removes the view from the layout, so the card keeps no space for a map.
            imageView.setVisibility(View.GONE);
        }

    }


}
