package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.CallToAction;
import com.telnonix.mobile.android.model.Functionality;
import com.telnonix.mobile.android.model.Photo;
import com.telnonix.mobile.android.model.Product;
import com.telnonix.mobile.android.ui.FunctionDB;
import com.telnonix.mobile.android.ui.widget.BezelImageView;
import com.telnonix.mobile.android.ui.widget.ExpandableHeightGridView;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Detail card for a call to action. It shows its fields, the category, red-flag question data and
 * a photo grid. setCallToAction and setContext must both be called before setup runs.
 */
public class TicketRequestInformationCard extends BaseCard {

    protected TextView mTicketMessage;
    protected TextView mDate;
    protected TextView mStoreName;
    protected TextView mProductName;
    protected TextView mCategoryName;
    protected TextView mBranchLabel;
    protected TextView mProductLabel;
    protected TextView mCategoryLabel;
    protected ExpandableHeightGridView mGridView;
    protected TextView mDescription;
    protected CallToAction callToAction;
    protected LinearLayout mImageContainer;

    protected TableRow tblRowQuestionName;
    protected TableRow tblAnswer;
    protected TextView txtQuestionName;
    protected TextView txtAnswer;

    private boolean multiPorducts;

    protected String mNoStoreValue = "";
    protected String mNoPorductValue = "";
    protected String mNoCategory = "";
    protected String mNoDescription = "";
    protected Context mContext;

    private AdapterView.OnItemClickListener mOnItemClickListener;

    public CallToAction getCallToAction() {
        return callToAction;
    }

    public void setCallToAction(CallToAction callToAction) {
        this.callToAction = callToAction;
    }

    /**
     * This stores the context in this class's own field, and displayCategories reads it from
     * there.
     */
    @Override
    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    public void setNoStoreValue(String mNoStoreValue) {
        this.mNoStoreValue = mNoStoreValue;
    }

    public void setNoPorductValue(String mNoPorductValue) {
        this.mNoPorductValue = mNoPorductValue;
    }


    public void setNoCategoryValue(String mNoCategory) {
        this.mNoCategory = mNoCategory;
    }

    public void setNoDescription(String mNoDescription) {
        this.mNoDescription = mNoDescription;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public void setMultiPorducts(boolean multiPorducts) {
        this.multiPorducts = multiPorducts;
    }

    public TicketRequestInformationCard(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        // Recuperamos los textbox
        mTicketMessage = (TextView) parent.findViewById(R.id.ticket_message);
        mDate = (TextView) parent.findViewById(R.id.ticket_date);
        mGridView = (ExpandableHeightGridView) parent.findViewById(R.id.photo_grid);
        mBranchLabel = (TextView) parent.findViewById(R.id.branch_label);
        mProductLabel = (TextView) parent.findViewById(R.id.product_label);
        mCategoryLabel = (TextView) parent.findViewById(R.id.catergory_label);
        mStoreName = (TextView) parent.findViewById(R.id.branch_name);
        mProductName = (TextView) parent.findViewById(R.id.product_name);
        mCategoryName = (TextView) parent.findViewById(R.id.category_name);
        mDescription = (TextView) parent.findViewById(R.id.txtInformation);
        mImageContainer = (LinearLayout) parent.findViewById(R.id.imageContainer);

        //questionNameRow
        tblRowQuestionName = (TableRow) parent.findViewById(R.id.questionNameRow);
        tblAnswer = (TableRow) parent.findViewById(R.id.answerRow);
        txtQuestionName = (TextView) parent.findViewById(R.id.txtQuestionName);
        txtAnswer = (TextView) parent.findViewById(R.id.txtAnswer);

        // Category views are shown only when function code "117" is stored locally. Otherwise the
        // layout's visibility is left as it is.
        if (displayCategories()) {
            mCategoryLabel.setVisibility(View.VISIBLE);
            mCategoryName.setVisibility(View.VISIBLE);
        }

        if (callToAction.getCreatedAt() != null) {
            SimpleDateFormat targetFormat = new SimpleDateFormat("EEE, d MMM yyyy hh:mm aaa");
            String formattedDate = targetFormat.format(callToAction.getCreatedAt());
            mDate.setText(formattedDate);
        }

        if (callToAction.getTitle() != null) {
            // An empty title is shown as "No description". A null title leaves the view's text
            // unchanged.
            mTicketMessage.setText(callToAction.getTitle().equals("") ? "No description" : callToAction.getTitle());
        }

        if (callToAction.getBranch() != null && callToAction.getBranch().getName() != null) {
            mStoreName.setText(callToAction.getBranch().getName());
        } else {
            mStoreName.setText("No " + mNoStoreValue);
        }

        if (!multiPorducts) {
            if (callToAction.getProduct() != null && callToAction.getProduct().getName() != null) {
                mProductName.setText(callToAction.getProduct().getName());
            } else {
                mProductName.setText("No " + mNoPorductValue);
            }
        } else {
            if (callToAction.getProducts() != null) {
                StringBuilder productNames = new StringBuilder();
                for (Product p : callToAction.getProducts()) {
                    if (p.getName() == null) {
                        continue;
                    }
                    if (productNames.toString().equals("")) {
                        productNames.append(p.getName());
                    } else {
                        productNames.append(",").append(p.getName());
                    }
                }

                mProductName.setText(productNames.toString());
            } else {
                mProductName.setText("No " + mNoPorductValue);
            }
        }

        //If is red Flag
        if (callToAction.getIsRedFlagTicket().equals(true)) {

            String txtDescriptionValue = "No Description";
            String txtQuestionNameValue = "No Question";
            String txtAnswerValue = "No Answer";

            tblRowQuestionName.setVisibility(View.VISIBLE);
            tblAnswer.setVisibility(View.VISIBLE);

            // Red-flag information is expected as ';'-separated fields. Missing fields fall back
            // to the placeholders.
            if (callToAction.getInformation() != null && !(callToAction.getInformation().equals(""))) {

                String[] txtValues = callToAction.getInformation().split(";");
                if (txtValues.length > 0) txtDescriptionValue = txtValues[0];
                if (txtValues.length > 1) txtQuestionNameValue = txtValues[1];
                if (txtValues.length > 2) txtAnswerValue = txtValues[2];
                String quesionId = txtValues.length > 4 ? txtValues[4] : null;
            }

            mDescription.setText(txtDescriptionValue);
            txtQuestionName.setText(txtQuestionNameValue);
            txtAnswer.setText(txtAnswerValue);

        } else if (callToAction.getInformation() != null) {
            mDescription.setText(callToAction.getInformation());
        } else {
            mDescription.setText("No " + mNoDescription);
        }

        //Update the category
        if (callToAction.getCallToActionCatergory() != null && callToAction.getCallToActionCatergory().getCategoryName() != null) {
            mCategoryName.setText(callToAction.getCallToActionCatergory().getCategoryName());
        } else {
            mCategoryName.setText("No " + mNoCategory);
        }

        // Add the images
        if (callToAction.getPhotos() != null && callToAction.getPhotos().size() > 0) {
            ImageAdapter imageAdapter = new ImageAdapter(getContext());
            mGridView.setAdapter(imageAdapter);
            mGridView.setOnItemClickListener(mOnItemClickListener);
            mGridView.setExpanded(true);
        } else {
            mImageContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Adapter that reads photos live from the card's call to action. The photo list must not be
     * null while the grid is shown.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            return callToAction.getPhotos().size();
        }

        @Override
        public Object getItem(int i) {
            return callToAction.getPhotos().get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every item reports id 0, so item ids cannot tell photos apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A new view is inflated only when none is recycled. The image is loaded for the
            // current position every time.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.grid_item_photo, null);
            }
            BezelImageView imageView = (BezelImageView) v.findViewById(R.id.photo);

            Picasso.with(getContext())
                    .load(((Photo) getItem(position)).getLocation().getUrl())
                    .resizeDimen(R.dimen.image_feedback_size, R.dimen.image_feedback_size)
                    .centerInside()
                    .into(imageView);

            return v;
        }
    }

    /**
     * Returns true when the local function store holds at least one entry with code "117". This
     * needs mContext to be set, and reads the store on every setup.
     */
    private boolean displayCategories() {
        boolean display = false;

        List<Functionality> functionsList = new FunctionDB(mContext).getAllFunctionsCode("117");
        if (functionsList.size() > 0) {
            display = true;
        }

        return display;
    }
}
