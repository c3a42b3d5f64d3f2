/*
 * Shows the full detail of one iSpy: message, relative creation time, principle, branch with
 * retailer, product, the status of its ticket and a grid of its photos loaded from their URLs.
 * Callers set the iSpy, an optional ticket, an optional product label key and both click
 * listeners. All of these are read once when setupInnerViewElements binds the views, so they must
 * be in place before that call. A ticket set through setTicket takes precedence over the one the
 * iSpy carries. The photo adapter calls ispy.getPhotos() on every request.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.manager.LabelManager;
import com.telnonix.mobile.android.model.Photo;
import com.telnonix.mobile.android.model.Ticket;
import com.telnonix.mobile.android.model.TicketStatus;
import com.telnonix.mobile.android.model.iSpy;
import com.telnonix.mobile.android.ui.widget.BezelImageView;
import com.telnonix.mobile.android.ui.widget.ExpandableHeightGridView;
import com.telnonix.mobile.android.util.LogUtils;

public class iSpyDetailCard extends BaseCard {

    private static final String TAG = LogUtils.makeLogTag(iSpyDetailCard.class);

    // ////
    // Instance variables///
    private iSpy ispy;

    // //
    // UI Elements///
    protected TextView miSpyDate;
    protected TextView miSpyMessage;
    protected ExpandableHeightGridView mGridView;
    protected TextView mPrincipleLabel;
    protected TextView mBranchLabel;
    protected TextView mProductLabel;
    protected TextView mTicketStatusLabel;
    protected TextView mPrincipleName;
    protected TextView mBranchName;
    protected TextView mProductName;
    protected TextView mTicketStatusName;
    protected LinearLayout mTicketStatusNameContainer;
    protected View mTicketStatusCircle;

    // //
    // listener//
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private View.OnClickListener mOnTicketClickListener;
    /**
     * Optional override for the ticket whose status is shown; when null, the iSpy's own ticket is
     * used.
     */
    private Ticket ticket;
    /**
     * Key passed to LabelManager to obtain the product label text; it stays empty unless
     * setProductLabel is called before binding.
     */
    private String mProductLabelString = "";

    public void setProductLabel(String productLabel){
        mProductLabelString = productLabel;
    }

    public iSpy getiSpy() {
        return ispy;
    }

    public void setiSpy(iSpy ispy) {
        this.ispy = ispy;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public void setOnTicketClickListener(View.OnClickListener mOnTicketClickListener) {
        this.mOnTicketClickListener = mOnTicketClickListener;
    }

    public iSpyDetailCard(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    public iSpyDetailCard(Context context) {
        this(context, R.layout.card_ispy_detail_inner_content);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        miSpyMessage = (TextView) parent.findViewById(R.id.ispy_message);
        miSpyDate = (TextView) parent.findViewById(R.id.ispy_date);
        mGridView = (ExpandableHeightGridView) parent.findViewById(R.id.photo_grid);
        mPrincipleLabel = (TextView) parent.findViewById(R.id.principle_label);
        mBranchLabel = (TextView) parent.findViewById(R.id.branch_label);
        mProductLabel = (TextView) parent.findViewById(R.id.product_label);
        mTicketStatusLabel = (TextView) parent.findViewById(R.id.ticket_status_label);
        mPrincipleName = (TextView) parent.findViewById(R.id.principle_name);
        mBranchName = (TextView) parent.findViewById(R.id.branch_name);
        mProductName = (TextView) parent.findViewById(R.id.product_name);
        mTicketStatusName = (TextView) parent.findViewById(R.id.ticket_status_name);
        mTicketStatusNameContainer = (LinearLayout) parent.findViewById(R.id.ticket_status_name_container);
        mTicketStatusCircle = parent.findViewById(R.id.ticket_status_circle);

        // The listener is attached once here, so setOnTicketClickListener must be called before
        // binding to take effect.
        mTicketStatusNameContainer.setOnClickListener(mOnTicketClickListener);

        //SetMessage
        if (ispy.getMessage() != null) {
            // An empty message shows "No description"; a null message leaves the layout's text.
            miSpyMessage.setText(ispy.getMessage().equals("") ? "No description" : ispy.getMessage());
        }

        //Set time
        if (ispy.getCreatedAt() != null) {
            long createdAtTimeMillis = ispy.getCreatedAt().getTime();
            // Abbreviated relative span at one-second resolution, computed against the clock at
            // bind time.
            miSpyDate.setText(DateUtils.getRelativeTimeSpanString(createdAtTimeMillis, System.currentTimeMillis(),
                    DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH));
        }
        // The branch label is looked up with the fixed key "Store", and the product label with
        // whatever key was set through setProductLabel.
        mBranchLabel.setText(LabelManager.getInstance().getLabelByReplaceTarget(
                "Store"));
        mProductLabel.setText(LabelManager.getInstance().getLabelByReplaceTarget(
                mProductLabelString));
        if (ispy.getPrinciple() != null && ispy.getPrinciple().getName() != null) {
            mPrincipleName.setText(ispy.getPrinciple().getName());
        }

        // The branch and its name must be present. The retailer, when present, is joined with a
        // space, for example "Retailer Branch".
        if (ispy.getBranch() != null && ispy.getBranch().getName() != null) {
            mBranchName.setText((ispy.getBranch().getRetailer() != null
                    ? ispy.getBranch().getRetailer().getName() + " " : "") + ispy.getBranch().getName());
        } else {
            // A missing branch or branch name shows a fixed placeholder, and a missing product
            // does the same below.
            mBranchName.setText("No store");
        }
        if (ispy.getProduct() != null && ispy.getProduct().getName() != null) {
            mProductName.setText(ispy.getProduct().getName());
        } else {
            mProductName.setText("No product");
        }

        Ticket tick;
        // Example: if setTicket was never called, tick becomes ispy.getTicket(); if that is also
        // null, the status label and row are hidden below.
        if(ticket == null) {
            tick = ispy.getTicket();
        }else{
            tick =ticket;
        }
        if ( tick != null) {
            TicketStatus tStatus = tick.getStatus();
            if(tStatus != null) {
                // Unlike iSpyCard, the name is set here even when it is empty.
                mTicketStatusName.setText(tStatus.getName());
                //Set color of circle
                GradientDrawable circle = (GradientDrawable) mTicketStatusCircle.getBackground();
                // The status circle's background must be a GradientDrawable or the cast throws;
                // the unboxed status position selects the tint via Ticket.getColorForStatus.
                circle.setColor(Ticket.getColorForStatus(tStatus.getPosition().intValue()));
            }
        }  else {
            // The label and the row are hidden only when there is no ticket at all; a ticket with
            // a null status leaves their visibility unchanged.
            mTicketStatusLabel.setVisibility(View.GONE);
            mTicketStatusNameContainer.setVisibility(View.GONE);
        }

        // The grid gets an adapter and click listener only when there is at least one photo;
        // otherwise it is left without an adapter.
        if (ispy.getPhotos() != null && ispy.getPhotos().size() > 0) {
            ImageAdapter imageAdapter = new ImageAdapter(getContext());
            mGridView.setAdapter(imageAdapter);
            mGridView.setOnItemClickListener(mOnItemClickListener);
            mGridView.setExpanded(true);
        }
    }

    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            // Reads the iSpy's list on every call, so the grid reflects that list as it stands
            // whenever the grid asks.
            return ispy.getPhotos().size();
        }

        public Object getItem(int position) {
            return ispy.getPhotos().get(position);
        }

        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) { // if it's not recycled, initialize some
                // attributes
                view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.grid_item_photo, null);
            } else {
                // A recycled cell is reused as is; the load below replaces its image with the one
                // for this position.
                view = convertView;
            }
            BezelImageView imageView = (BezelImageView) view.findViewById(R.id.photo);
            // Picasso fetches the URL of the photo's location asynchronously. It resizes the image
            // to the image_feedback_size dimension on both sides and scales it with centerInside
            // to fit within that square before placing it in the view.
            Picasso.with(iSpyDetailCard.this.getContext()).load(((Photo) getItem(position)).getLocation().getUrl())
                    .resizeDimen(R.dimen.image_feedback_size, R.dimen.image_feedback_size).centerInside()
                    .into(imageView);

            return view;
        }
    }
}
