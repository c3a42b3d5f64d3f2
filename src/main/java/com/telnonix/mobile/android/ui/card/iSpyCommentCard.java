/*
 * Collects a comment and a small set of photo previews for an iSpy. The text comes from an
 * EditText, and the photos are shown in an expanding grid backed by the photos list. While there
 * is room for more photos, index 0 of that list holds an add icon bitmap and addButtonShowing is
 * true. addPhoto and removePhoto keep that slot in step with MAX_PHOTOS and then refresh the grid.
 * setupInnerViewElements must run before photos are added or removed, because it creates the
 * adapter those calls notify.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.ui.widget.BezelImageView;
import com.telnonix.mobile.android.ui.widget.ExpandableHeightGridView;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class iSpyCommentCard extends BaseCard {

    private static final String TAG = LogUtils.makeLogTag(iSpyCommentCard.class);
    // //
    // UI Elements///
    protected EditText mCommentText;
    protected ExpandableHeightGridView mGridView;
    private ImageAdapter imageAdapter;
    /**
     * Grid contents; only the one-argument constructor creates this list, and it also places the
     * add icon at index 0.
     */
    private List<Bitmap> photos;
    private AdapterView.OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(AdapterView.OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    /**
     * Counts list entries including the add icon: [icon, p1, p2] plus p3 reaches 4, so the icon is
     * dropped and three photos remain.
     */
    private static final int MAX_PHOTOS = 4;
    private boolean addButtonShowing = false;

    public boolean isAddButtonShowing() {
        return addButtonShowing;
    }

    public iSpyCommentCard(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    public iSpyCommentCard(Context context) {
        this(context, R.layout.card_ispy_comment_inner_content);
        photos = new ArrayList<Bitmap>();
        addNewButton();

    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        mGridView = (ExpandableHeightGridView) parent.findViewById(R.id.photo_grid);
        mCommentText = (EditText) parent.findViewById(R.id.comment_text);
        imageAdapter = new ImageAdapter(getContext());
        mGridView.setAdapter(imageAdapter);
        // The listener is handed to the grid only here, so setOnItemClickListener must be called
        // before the inner views are bound.
        mGridView.setOnItemClickListener(mOnItemClickListener);
        mGridView.setExpanded(true);
    }

    public String getComment() {
        // Returns an empty string until the inner views have been bound.
        return mCommentText != null ? mCommentText.getText().toString() : "";
    }

    public void addPhoto(Bitmap imagePreview) {
        photos.add(imagePreview);
        checkForNewButton();
    }

    public void removePhoto(int selectedItem) {
        // Removal happens only while more than one entry is present, so the list never becomes
        // empty; the index counts positions as shown, add icon included.
        if (photos != null && photos.size() > 1) {
            photos.remove(selectedItem);
            checkForNewButton();
        }
    }

    private void addNewButton() {
        Bitmap newBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_action_content_new_light);
        photos.add(0, newBitmap);
        addButtonShowing = true;
    }

    private void removeNewButton() {
        photos.remove(0);
        addButtonShowing = false;
    }

    private void checkForNewButton() {
        // Example: from [p1, p2, p3] without the icon, removing p2 leaves size 2, below 4, so the
        // icon returns at index 0 as [icon, p1, p3].
        if (addButtonShowing && photos.size() == MAX_PHOTOS) {
            removeNewButton();
        } else if (!addButtonShowing && photos.size() < MAX_PHOTOS) {
            addNewButton();
        }
        imageAdapter.notifyDataSetChanged();
    }

    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return photos.size();
        }

        public Object getItem(int position) {
            return photos.get(position);
        }

        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            // Both branches bind the bitmap for this position, so a recycled cell never keeps the
            // image it showed before.
            View view;
            if (convertView == null) { // if it's not recycled, initialize some
                // attributes
                view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.grid_item_photo, null);
                LogUtils.LOGD(TAG, "Photo position: " + position);
                BezelImageView imageView = (BezelImageView) view.findViewById(R.id.photo);
                imageView.setImageBitmap((Bitmap) getItem(position));
            } else {
                view = convertView;
                LogUtils.LOGD(TAG, "Photo position: " + position);
                BezelImageView imageView = (BezelImageView) view.findViewById(R.id.photo);
                imageView.setImageBitmap((Bitmap) getItem(position));
            }

            return view;
        }
    }
}
