/*
 * Thumbnail that shows the first photo attached to a ticket request's call to action, scaled to
 * fill the image view and centre-cropped. When there are no photos, or the first entry is null,
 * the view is hidden and the public displayImage flag is set to false, so the owner can tell that
 * no image is shown. setCallToAction must be called before setup.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.parse.ParseObject;
import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.model.CallToAction;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.internal.CardThumbnail;

/**
 * Thumbnail showing the first photo of a ticket request.
 */

public class CardImageThumbnailTicketRequest extends CardThumbnail {
    private static final String TAG = LogUtils.makeLogTag(CardImageThumbnailTicketRequest.class);
    private CallToAction mCallToAction;
    /**
     * Starts true and is only ever set to false; a later setup that finds a photo does not reset
     * it.
     */
    public boolean displayImage = true;

    public CardImageThumbnailTicketRequest(Context context) {
        super(context);
    }

    public void setCallToAction(CallToAction callToAction) {
        mCallToAction = callToAction;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View viewImage) {
        super.setupInnerViewElements(parent, viewImage);
        ImageView imageView = (ImageView) viewImage;
        // Made visible every time, because an earlier setup may have hidden this view.
        imageView.setVisibility(View.VISIBLE);


        if (mCallToAction.getPhotosArray() != null && mCallToAction.getPhotosArray().size() > 0) {

            // Only the first photo is used, and its image file is read from the Parse object's
            // "location" field.
            ParseObject photoObject = (ParseObject) mCallToAction.getPhotosArray().get(0);

            if (photoObject != null) {

                Picasso.with(getContext()).load(photoObject.getParseFile("location").getUrl())
                        .fit().centerCrop().into(imageView);

            } else {

                displayImage = false;
                imageView.setVisibility(View.GONE);
            }

        } else {
            displayImage = false;
            imageView.setVisibility(View.GONE);
        }
    }
}
