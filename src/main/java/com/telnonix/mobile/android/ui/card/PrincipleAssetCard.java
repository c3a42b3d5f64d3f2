/*
 * Shows one PrincipleAsset as its name plus an image. For the file types JPEG and PNG, Picasso
 * loads the image from the asset's URL, shows a placeholder drawable until it arrives, and scales
 * the result to a fixed width. Any other file type, or none, gets the static drawable instead.
 * setPrincipleAsset must be called before setupInnerViewElements, which reads the asset without a
 * null check.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.PrincipleAsset;
import com.telnonix.mobile.android.util.ImageUtils;
import com.telnonix.mobile.android.util.LogUtils;

public class PrincipleAssetCard extends BaseCard {
	
	private static final String TAG = LogUtils.makeLogTag(PrincipleAssetCard.class);
	
	
	private PrincipleAsset principleAsset;
	
	protected TextView mPrincipleName;

	protected ImageView mImageView;
	
	/**
	 * Scales to the width in image_principal_asset_size and keeps the aspect ratio; for example, a
	 * width of 200 and an 800x600 bitmap give a ratio of 0.75 and a height of 150. The source is
	 * recycled only when a different bitmap comes back, as Picasso expects.
	 */
	Transformation  transformation =new Transformation() {
		@Override
		public Bitmap transform(Bitmap bitmap) {
		    int desiredWidth = getContext().getResources().getDimensionPixelSize(R.dimen.image_principal_asset_size);
		    double bitMapHeight = bitmap.getHeight();
		    double aspectRatio = bitMapHeight / bitmap.getWidth();
		    int desiredheight = (int) (desiredWidth * aspectRatio);
		    Bitmap newBitmap = ImageUtils.scaleBitmap(bitmap, desiredWidth, desiredheight);
		    if (newBitmap != bitmap) {
		        bitmap.recycle();
		    }
		    
		    return newBitmap;
		}

		@Override
		public String key() {
	        return "transformation" + " desiredWidth";		
	    	}
		};

	public PrincipleAsset getPrincipleAsset() {
		return principleAsset;
	}

	public void setPrincipleAsset(PrincipleAsset principleAsset) {
		this.principleAsset = principleAsset;
	}

	public PrincipleAssetCard(Context context) {
		this(context, R.layout.principle_asset_card_inner_content);
	}

	public PrincipleAssetCard(Context context, int innerLayout) {
		super(context, innerLayout);
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {

		mImageView = (ImageView) parent.findViewById(R.id.image_view);
		mPrincipleName = (TextView) parent.findViewById(R.id.principle_name);
		
		//Setup the drawable depending on the file type
		if (principleAsset.getFileType() != null) {
			// The comparison is case-sensitive, so a type such as "jpeg" falls through to the
			// static drawable.
			if (principleAsset.getFileType().equals("JPEG") || principleAsset.getFileType().equals("PNG")) {
				//Setup the URL
				String fileURL = null;
				// getFileUrl takes precedence; when it is null, getFile() must return a non-null
				// file.
				if (principleAsset.getFileUrl() != null) {
					fileURL = principleAsset.getFileUrl();
				} else {
					fileURL = principleAsset.getFile().getUrl();
				}
				
				LogUtils.LOGD(TAG, "Image url:" + fileURL);

				//Load the image
				Picasso.with(getContext())
			            .load(fileURL)
			            .placeholder(R.drawable.ic_content_copy)
			            .transform(transformation)
			            .into(mImageView);
			} else {
				mImageView.setImageResource(R.drawable.ic_content_copy);
			}
		} else {
			mImageView.setImageResource(R.drawable.ic_content_copy);
		}
		

		// A null name leaves the text view as it already was.
		if (principleAsset.getName() != null) {
			mPrincipleName.setText(principleAsset.getName());
		}
		

	}


}
