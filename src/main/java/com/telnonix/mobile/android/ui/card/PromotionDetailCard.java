/*
 * Extends the promotion card with a yes/no compliance response for one promotion at one branch.
 * After the base binding it shows the single branch name, hides the store count and calls
 * updateResponseState. That method shows the feedback container when a Communication is already
 * set, or when a query on the promotion, current user and branch finds one. Otherwise it shows the
 * yes/no buttons and attaches their listeners. Yes records COMPLIANCE_YES and forwards to the
 * external listener. No records COMPLIANCE_NO, fetches reasons under a spinner, opens a reason
 * dialog and re-pins the reasons locally.
 */
package com.telnonix.mobile.android.ui.card;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Communication;
import com.telnonix.mobile.android.model.Correspondence;
import com.telnonix.mobile.android.model.Reason;
import com.telnonix.mobile.android.ui.MessageDialogFragment;
import com.telnonix.mobile.android.ui.widget.SpringButton;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.List;

public class PromotionDetailCard extends PromotionCard {
    private static final String TAG = LogUtils.makeLogTag(PromotionDetailCard.class);

    /**
     * The external listener runs after the response has been set to COMPLIANCE_YES and receives
     * the clicked view.
     */
    public void setOnClickYesListener(View.OnClickListener onClickYesListener) {
        mOnClickYesListener = onClickYesListener;
    }

    private View.OnClickListener mOnClickYesListener;

    /**
     * Holds the one spinner currently shown; null means none is open.
     */
    private ProgressDialog mProgressDialog;

    public Communication getCommunication() {
        return communication;
    }

    public void setCommunication(Communication communication) {
        this.communication = communication;
    }

    /**
     * When non-null, updateResponseState skips the query; it is filled from the first query
     * result.
     */
    private Communication communication;

    protected SpringButton mYesButton;
    protected SpringButton mNoButton;
    protected View mResponseButtonsContainer;
    protected View mFeedbackContainer;
    /**
     * A Handler created with no arguments binds to the looper of the thread handling the click, so
     * the delayed work runs on that same thread 300 ms later.
     */
    private final View.OnClickListener mYesListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    setResponse(Correspondence.COMPLIANCE_YES);
                    if (mOnClickYesListener != null) {
                        mOnClickYesListener.onClick(v);
                    }
                }
            }, 300);
        }
    };
    /**
     * Null until a button's delayed work runs; reset to null when fetching reasons fails.
     */
    private String response;

    public void setResponse(String response) {
        this.response = response;
    }

    public String getResponse() {
        return this.response;
    }

    private final View.OnClickListener mNoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    setResponse(Correspondence.COMPLIANCE_NO);
                    showCorrespondenceDialog();
                }
            }, 300);
        }
    };

    public PromotionDetailCard(Context context) {
        this(context, R.layout.promotion_card_detail_inner_content);
    }

    public PromotionDetailCard(Context context, int innerLayout) {
        super(context, innerLayout);
        init();
    }

    private void init() {
    }

    /**
     * The base class is bound first so the shared views exist; the branch name then replaces any
     * list of branch names the base wrote. The detail layout must contain feedback_image, since it
     * is used here without a null check.
     */
    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        super.setupInnerViewElements(parent, view);

        mYesButton = (SpringButton) parent.findViewById(R.id.yes_button);
        mNoButton = (SpringButton) parent.findViewById(R.id.no_button);
        mResponseButtonsContainer = parent.findViewById(R.id.response_buttons_container);
        mFeedbackContainer = parent.findViewById(R.id.feedback_container);

        if (getBranch() != null) {
            mRetailBranches.setText(getBranch().getName());
        }
        mPromotionNumStores.setVisibility(View.GONE);
        mFeedbackImage.setVisibility(View.VISIBLE);

        //responses state
        updateResponseState();
    }

    @Override
    public void updateResponseState() {
        if (getCommunication() == null) {
            ParseQuery<Communication> query = Communication.createQueryWithOptions(
                    getPromotion(),
                    ParseUser.getCurrentUser(),
                    getBranch());
            // Query the local datastore when offline
            if (!AppStatus.getInstance(getContext()).isOnline()) {
                query.fromLocalDatastore();
            }

            // On error the result is only logged and both containers keep their layout visibility.
            // A found communication is cached, so later calls skip the query. The buttons get
            // their listeners only when none is found.
            Communication.findInBackgroundWithQuery(new FindCallback<Communication>() {
                @Override
                public void done(List<Communication> communications, ParseException e) {
                    if (e != null) {
                        LogUtils.LOGD(TAG, e.getLocalizedMessage());
                    } else if (communications != null && communications.size() > 0) {
                        setVisibleContainer(View.GONE, View.VISIBLE);
                        updateFeedbackIcon(true);
                        setCommunication(communications.get(0));
                    } else {
                        updateFeedbackIcon(false);
                        setVisibleContainer(View.VISIBLE, View.GONE);
                        mYesButton.setOnClickListener(mYesListener);
                        mNoButton.setOnClickListener(mNoListener);
                    }
                }
            }, query);
        } else {
            // Communication already set
            setVisibleContainer(View.GONE, View.VISIBLE);
            updateFeedbackIcon(true);
        }
    }

    /**
     * The first argument is for the yes/no buttons and the second for the feedback area; callers
     * always pass one VISIBLE and one GONE.
     */
    private void setVisibleContainer(int responseButtonsContainerVisibility, int feedbackContainerVisibility) {
        mResponseButtonsContainer.setVisibility(responseButtonsContainerVisibility);
        mFeedbackContainer.setVisibility(feedbackContainerVisibility);
    }

    /**
     * When offline only an alert is shown and response stays COMPLIANCE_NO. The reason dialog
     * casts the context to Activity, so this card must be built with an Activity context.
     */
    private void showCorrespondenceDialog() {
        if (AppStatus.getInstance(getContext()).isOnline()) {
            showProgressDialogStyleSpinner(getContext().getResources().getString(R.string.message_dialog_progress_dialog_retrieve));
            Reason.findInBackground(getContext(), new FindCallback<Reason>() {
                @Override
                public void done(List<Reason> reasons, ParseException e) {
                    if (e != null) {
                        LogUtils.LOGD(TAG, e.getLocalizedMessage());
                        setResponse(null);
                        showAlertDialog(e.getLocalizedMessage(), getContext());
                    } else {
                        MessageDialogFragment.showCorrespondenceMessage((Activity) getContext(), reasons, true, "Choose a reason");
                        // Only update cache if we are online
                        if (AppStatus.getInstance(getContext()).isOnline()) {
                            updateCache(reasons);
                        }
                    }
                    // Runs on both the error and success paths, so the spinner is always closed
                    // once the fetch reports back.
                    dismissProgressDialog();
                }
            });
        } else {
            showAlertDialog(getContext().getString(R.string.alert_not_online), getContext());
        }
    }

    /**
     * The pin is issued from the unpin callback, so the fresh copies are stored only after the old
     * pinned copies of these reasons are removed.
     */
    private void updateCache(final List<Reason> reasons) {
        // Cache reason table
        // Delete existing cached items
        ParseObject.unpinAllInBackground(reasons, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                // Cache current items
                ParseObject.pinAllInBackground(reasons);
            }
        });
    }

    /**
     * If a spinner is already open, a second call does nothing and the first message stays;
     * touching outside the spinner does not close it.
     */
    private void showProgressDialogStyleSpinner(String message) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setMessage(message);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Clearing the field lets the next showProgressDialogStyleSpinner call create a new
            // dialog.
            mProgressDialog = null;
        }
    }
}
