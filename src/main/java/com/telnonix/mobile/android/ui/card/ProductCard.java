/*
 * Shows a product's name and image and, on the multi-product screen, a checkbox for picking
 * several products. The image is the product's own thumbnail, scaled by the transformation, or
 * failing that its principle's thumbnail resized to a square. Picks are stored in the static
 * objectIdList, which all ProductCard instances share, as the object id followed by a comma.
 * selectProductClick toggles the checkbox and the list together, and objectIdList must be assigned
 * before it is called.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Product;
import com.telnonix.mobile.android.ui.phone.ProductListActivity;
import com.telnonix.mobile.android.util.ImageUtils;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.List;

public class ProductCard extends BaseCard {
	private static final String TAG = LogUtils.makeLogTag(ProductCard.class);

	private Product product;

	protected TextView mProductName;

	protected CheckBox mCheckMultiProducts;

	/**
	 * Set by selectProductClick and applied to the checkbox the next time setupInnerViewElements
	 * runs.
	 */
	private boolean selected = false;

	private boolean boolMutliProduct = false;

	/**
	 * Static, so one list holds the picks from every card; each entry is an object id plus ",".
	 */
	public static List<String> objectIdList;

	protected ImageView mImageView;

	/**
	 * When true, setUpSelectedProducts ticks the checkbox even if selected is false;
	 * selectProductClick clears it.
	 */
	public boolean productIdContains;

	public void setProductContainsId(boolean bool) {
		this.productIdContains = bool;
	}

	public void setMultiPorducts(boolean multiPorducts) {
		this.boolMutliProduct = multiPorducts;
	}

	/**
	 * Works like the asset card's scaling but uses the width in image_product_size; for example, a
	 * width of 100 and a 400x300 bitmap give a height of 75.
	 */
	Transformation transformation = new Transformation() {
		@Override
		public Bitmap transform(Bitmap bitmap) {
			int desiredWidth = getContext().getResources().getDimensionPixelSize(R.dimen.image_product_size);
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

	public ProductCard(Context context, int innerLayout) {
		super(context, innerLayout);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public ProductCard(Context context) {
		this(context, R.layout.product_card_inner_content);
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {

		mImageView = (ImageView) parent.findViewById(R.id.image_view);
		mProductName = (TextView) parent.findViewById(R.id.product_name);
		mCheckMultiProducts = (CheckBox) parent.findViewById(R.id.product_select);

		// to decide when to show checkbox
		if (ProductListActivity.multiProductScreen) {
			if (!this.boolMutliProduct) {
				mCheckMultiProducts.setVisibility(View.GONE);
			}
		} else {
			mCheckMultiProducts.setVisibility(View.GONE);
		}

		final String productUrl = this.product.getThumbnail();
		// getPrinciple() is read before the thumbnail checks, so the product and its principle
		// must both be non-null even when the product has its own thumbnail.
		String principleUrl = this.product.getPrinciple().getThumbnail();

		// if the products has thumbnail
		if (productUrl != null && productUrl.length() > 0) {
			Picasso.with(getContext()).load(productUrl).transform(transformation).into(mImageView);

			LogUtils.LOGD(TAG, productUrl);
		} else if (principleUrl != null && principleUrl.length() > 0) {
			Picasso.with(getContext()).load(principleUrl).resizeDimen(R.dimen.image_product_size, R.dimen.image_product_size).centerInside().into(mImageView);

			LogUtils.LOGD(TAG, principleUrl);
		}

		if (product.getName() != null) {
			mProductName.setText(product.getName());
		}

		// to check checkbox

		if (selected) {
			mCheckMultiProducts.setChecked(true);
		} else {
			mCheckMultiProducts.setChecked(false);
		}
		// This runs after the selected state is applied, so productIdContains can tick the box but
		// never clear it.
		setUpSelectedProducts();

	}

	public void setUpSelectedProducts() {

		if (productIdContains) {
			mCheckMultiProducts.setChecked(true);
		}

	}

	/**
	 * Toggles on the checkbox's current state: an unchecked box becomes checked and adds "id,"
	 * once, while a checked box becomes unchecked and removes one matching entry.
	 */
	public void selectProductClick() {
		// Cleared so that later bindings follow selected alone.
		productIdContains = false;
		if (!mCheckMultiProducts.isChecked()) {
			selected = true;
			mCheckMultiProducts.setChecked(true);
			// The contains check keeps the same id from being added twice when the card is toggled
			// on again.
			if (!objectIdList.contains(product.getObjectId() + ",")) {
				objectIdList.add(product.getObjectId() + ",");
			}
		} else {
			mCheckMultiProducts.setChecked(false);
			selected = false;
			objectIdList.remove(product.getObjectId() + ",");
		}
	}
}
