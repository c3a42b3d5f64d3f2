/*
 * Shows the details of one call-to-action record, whose id comes from the host activity's intent
 * data. The record is loaded with a Parse query, from a local pin when the device is offline, and
 * is then rendered as two cards: a detail card and a compliance card with yes/no, capture and sign
 * buttons and a photo list. Button clicks go through this fragment to the host activity via
 * OnPOSDetailFragmentListener, which onAttach enforces. The photo accessors delegate to the
 * compliance card, so they work only after a successful load has built it. A failed or empty load
 * shows an alert, and its OK button finishes the activity.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.CallToAction;
import com.telnonix.mobile.android.model.Photo;
import com.telnonix.mobile.android.model.ProductUtility;
import com.telnonix.mobile.android.ui.card.CardImageThumbnail;
import com.telnonix.mobile.android.ui.card.POSDetailCard;
import com.telnonix.mobile.android.ui.card.POSDetailComplianceCard;
import com.telnonix.mobile.android.ui.phone.POSDetailActivity;
import com.telnonix.mobile.android.ui.phone.PhotoViewActivity;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.view.CardView;

import java.util.Date;
import java.util.List;

public class POSDetailFragment extends BaseFragment implements BaseFragment.OnAlertDialogListener {

    private static final String TAG = LogUtils.makeLogTag(POSDetailFragment.class);

    /**
     * Host activity, cast in onAttach. Every button listener below forwards its click here.
     */
    OnPOSDetailFragmentListener mCallback;

    /**
     * Assigned only when the query returns a record, so getCallToAction returns null until then.
     */
    private CallToAction mCallToAction;

    protected View mProgressStatus;

    private CardView mCardView;

    private CardView mComplianceCard;

    protected ScrollView mScrollView;

    private POSDetailCard posDetailCard;

    private POSDetailComplianceCard posComplianceCard;

    /**
     * The next four listeners are handed to the compliance card in updateView and pass the clicked
     * view straight to the host.
     */
    private final View.OnClickListener mOnClickCaptureListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mCallback.onCaptureClicked(view);
        }
    };

    private final View.OnClickListener mOnClickYesListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mCallback.onYesClicked(view);
        }
    };

    private final View.OnClickListener mOnClickNoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mCallback.onNoClicked(view);
        }
    };

    private final View.OnClickListener mOnClickSignListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCallback.onSignClicked(v);
        }
    };


    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        }
    };

    /**
     * Container Activity must implement this interface
     */
    public interface OnPOSDetailFragmentListener {

        void onCaptureClicked(View view);

        void onYesClicked(View view);

        void onNoClicked(View view);

        /**
         * Receives the list position of a tapped photo, but only while the record has no resolved
         * date.
         */
        void onImageRemoveClick(int position);

        void onSignClicked(View view);

        void updateComments(String comments);
    }

    /**
     * Accesser for external users in getting CallToAction object
     */
    public CallToAction getCallToAction() {
        return mCallToAction;
    }

    /**
     * Null bitmaps are ignored. A caller may use this only after updateView has created
     * posComplianceCard.
     */
    public void setImagePreview(Bitmap imageBitmap) {
        if (imageBitmap != null) {
            posComplianceCard.addPhoto(imageBitmap, true);
        }
    }

    public List<Bitmap> getPhotos() {
        return posComplianceCard.getPhotos();
    }

    public void removePhoto(int selectedItem) {
        posComplianceCard.removePhoto(selectedItem);
    }

    @Override
    public int getTitleResourceId() {
        return R.string.title_pos_detail_fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails at attach time, with the activity
            // named in the message.
            mCallback = (OnPOSDetailFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPOSDetailFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pos_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mProgressStatus = getView().findViewById(R.id.progress_status);
        // The scroll view is looked up in the activity's hierarchy, not the fragment's own view.
        mScrollView = (ScrollView) getActivity().findViewById(R.id.card_scrollview);
        mCardView = (CardView) getView().findViewById(R.id.pos_card_detail);
        mComplianceCard = (CardView) getView().findViewById(R.id.pos_compliance_card_detail);
        // Registers this fragment as the alert listener, so okClicked runs when either
        // load-failure alert is dismissed.
        setCallback(this);
        if (isAdded()) {
            initCard();
        }
    }

    private void initCard() {
        // The record id is parsed from the intent's data URI. The pin name makes a separate cache
        // per record; id "abc" gives "callToActionabc".
        String callToActionID = CallToAction.getCallToActionId(getActivity().getIntent().getData());
        ParseQuery<CallToAction> query = ParseQuery.getQuery(CallToAction.class);
        final String pinName = "callToAction" + callToActionID;
        // Offline, the query reads only the locally pinned copy. Online, it goes to the server.
        if (!AppStatus.getInstance(getActivity()).isOnline()) {
            query.fromPin(pinName);
        }
        query.getInBackground(callToActionID, new GetCallback<CallToAction>() {
            @Override
            public void done(final CallToAction callToAction, ParseException e) {
                // The callback can arrive after the user has left the screen. Touching views or
                // resources then would fail, so the result is dropped.
                if (!isAdded() || getView() == null) {
                    return;
                }
                if (e != null) {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                    showAlertDialog(getString(R.string.alert_not_online), getActivity());
                } else if (callToAction != null && getView() != null) {
                    mCallToAction = callToAction;
                    // The cache is replaced only with a server result, so an offline read never
                    // re-pins its own data.
                    if (AppStatus.getInstance(getActivity()).isOnline()) {
                        updateCache(pinName, callToAction);
                    }
                    updateView(callToAction);
                } else {
                    // Reached when there was no error but no record came back.
                    showAlertDialog("Unable to find the POS detail. Please try again.", getContext());
                }
            }
        });
    }

    private void updateCache(final String pinName, final CallToAction callToAction) {
        // The new pin is written inside the unpin callback, so the unpin cannot remove it. The pin
        // runs whether or not the unpin failed.
        ParseObject.unpinAllInBackground(pinName, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                callToAction.pinInBackground(pinName);
            }
        });
    }

    private void updateView(final CallToAction callToAction) {
        // Hides the progress indicator and reveals the cards.
        setActivityVisible(false);

        CardImageThumbnail thumb = new CardImageThumbnail(getActivity());
        thumb.setExternalUsage(true);
        thumb.setCallToAction(callToAction);
        ProductUtility procU = new ProductUtility();

        posDetailCard = new POSDetailCard(getActivity());
        posDetailCard.setPosType1(getString(R.string.request_type) + ":");
        posDetailCard.setProductLable1(getString(R.string.product_label) + ":");
        posDetailCard.setMultipleProducts1(procU.multipleProducts(getActivity()));
        posDetailCard.setCallToAction(callToAction);
        posDetailCard.addCardThumbnail(thumb);

        posComplianceCard = new POSDetailComplianceCard(getActivity());
        posComplianceCard.setPosQuestionLable(getString(R.string.pos_question));
        posComplianceCard.setCallToAction(callToAction);
        posComplianceCard.setOnClickYesListener(mOnClickYesListener);
        posComplianceCard.setOnClickNoListener(mOnClickNoListener);
        posComplianceCard.setOnClickCaptureListener(mOnClickCaptureListener);
        posComplianceCard.setOnClickSignListener(mOnClickSignListener);
        // The cast requires the host to be a POSDetailActivity specifically, not just any listener
        // implementation.
        posComplianceCard.setMCallback((POSDetailActivity) getActivity());
        posComplianceCard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // A resolved record opens the tapped photo full-screen. An unresolved one asks the
                // host to remove that photo instead. The position indexes the record's photo list.
                Date resolvedDate = callToAction.getResolvedAt();
                if (resolvedDate != null) {
                    Photo photo = callToAction.getPhotos().get(position);
                    Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                    // Without a stored URL, the viewer is still started, with no data URI.
                    if (photo.getLocation() != null && photo.getLocation().getUrl() != null)
                        intent.setData(Uri.parse(photo.getLocation().getUrl()));
                    startActivity(intent);
                } else {
                    mCallback.onImageRemoveClick(position);
                }
            }
        });

        mCardView.setCard(posDetailCard);
        mComplianceCard.setCard(posComplianceCard);

    }

    /**
     * true shows the progress indicator and hides the content. false does the reverse.
     */
    public void setActivityVisible(boolean flag) {
        if (flag) {
            mProgressStatus.setVisibility(View.VISIBLE);
            mScrollView.setVisibility(View.GONE);
        } else {
            mProgressStatus.setVisibility(View.GONE);
            mScrollView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void okClicked(DialogInterface dialogInterface) {
        // Closes the detail screen after either failure alert.
        getActivity().finish();
    }
}
