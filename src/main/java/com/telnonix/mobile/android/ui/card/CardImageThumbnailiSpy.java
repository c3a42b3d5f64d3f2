/*
 * Thumbnail that shows the first photo of an iSpy item. Each setup first cancels any pending
 * Picasso load for the image view and clears its drawable. This way a reused view does not keep an
 * earlier item's image or receive it later. The photo is then loaded only when the first entry's
 * class is exactly Photo.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.parse.ParseObject;
import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.model.Photo;
import com.telnonix.mobile.android.model.iSpy;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.internal.CardThumbnail;

public class CardImageThumbnailiSpy extends CardThumbnail {

	private static final String TAG = LogUtils.makeLogTag(CardImageThumbnailiSpy.class);
	private iSpy mIspy;
	
	public void setIspy(iSpy ispy){
		mIspy = ispy;
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View viewImage) {

		super.setupInnerViewElements(parent, viewImage);
		final ImageView imageView = (ImageView) viewImage;
		imageView.setVisibility(View.VISIBLE);
		Picasso.with(getContext()).cancelRequest(imageView);
		imageView.setImageDrawable(null);

		ParseObject tempPhoto = null;
		Photo photo = null;
		
		if (mIspy.getPhotos() != null && mIspy.getPhotos().size() > 0) {

			tempPhoto = (ParseObject) mIspy.getPhotos().get(0); 

			// This is an exact class match rather than instanceof, so any other class, subclasses
			// of Photo included, leaves the view empty.
			if(tempPhoto.getClass().equals(Photo.class)){

					photo=(Photo)tempPhoto;
					
					if (photo != null) {
	
						Picasso.with(getContext())
								.load(photo.getLocation().getUrl().toString())
								.fit().centerCrop().into(imageView);
	
					}
			} 

		}

	}

	public CardImageThumbnailiSpy(Context context) {
		super(context);
	}

}
