/*
 * Card that shows an image and a label chosen by the caller, used to ask the user to pick an item.
 * Both setters must run before setup, because setupInnerViewElements copies imageResId and label
 * straight into the views with no checks.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonix.mobile.android.R;

/**
 * A class to represent an card to ask the user to select an item.
 *
 * 
 */
public class ItemSelectCard extends BaseCard {

    protected TextView mItemNameView;
    protected ImageView mImageView;

    /**
     * Android drawable resource id, which stays 0 if setImageResId is never called.
     */
    private int imageResId;
    private String label;

    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ItemSelectCard(Context context) {
        this(context, R.layout.card_item_select_inner_content);
    }

    public ItemSelectCard(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        mImageView = (ImageView) parent.findViewById(R.id.image_view);
        mItemNameView = (TextView) parent.findViewById(R.id.item_name);

        mImageView.setImageResource(imageResId);
        mItemNameView.setText(label);
    }
}
