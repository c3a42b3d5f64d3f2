/*
 * Renders one branch card with the branch name and retailer, the retailer thumbnail, a last
 * check-in or check-out line, a last task-list line and three action buttons, plus a list of the
 * branch's promotions for users whose userType is not BLACKOPS-USER. Callers set the branch,
 * promotions, latest Checkin and Checkout and the click listeners before setupInnerViewElements
 * runs, because it reads all of them. The status lines are filled by background Parse queries
 * whose callbacks write into the TextViews later. Button clicks go to the listener interfaces with
 * the branch, and promotion-row clicks go with the promotion at the row's index.
 */
package com.telnonix.mobile.android.ui.card;

import static com.telnonix.mobile.android.util.LogUtils.LOGD;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.adapter.ListStoresByPromotionAdapter;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Checkin;
import com.telnonix.mobile.android.model.Checkout;
import com.telnonix.mobile.android.model.Promotion;
import com.telnonix.mobile.android.model.Retailer;
import com.telnonix.mobile.android.model.TaskValueCollection;
import com.telnonix.mobile.android.ui.CustomLinearLayout;
import com.telnonix.mobile.android.ui.widget.SpringButton;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class StoresByPromotionCard extends BaseCard {
	private static final String TAG = LogUtils.makeLogTag(StoresByPromotionCard.class);
	
	protected ImageView mImageView;
	protected SpringButton mCheckInButton;
	protected SpringButton mTaskListsButton;
	protected SpringButton mSurveyButton;

	protected TextView mBranchName;
	protected TextView mLastCheckIn;
	protected TextView mLastTaskList;
	protected View mBlankSlateView;

	protected LinearLayout mLinerlayout;

	private Branch branch;
	private List<Promotion> promotions;
	private Checkin checkin;
	private Checkout checkout;
	/**
	 * Time shown on the task-list line while checkListTimeUpdate is true; updateTaskListWithTime
	 * sets it to the moment it ran.
	 */
	private long createdAtTimeMillis;

    private OnPromotionClickListener promotionClickListener;
    private OnCheckInClickListener checkInClickListener;
    private OnTaskListsClickListener taskListsClickListener;
    private OnSurveyClickListener surveyClickListener;

    /**
     * Once true, updateLastTaskList stops querying Parse and formats createdAtTimeMillis instead;
     * no code in this class sets it back to false.
     */
    private boolean checkListTimeUpdate = false;

	
	public void updateCheclistTimeUpdate(boolean checkListTimeUpdate){
		this.checkListTimeUpdate = checkListTimeUpdate;
		
	}
	
	public void updateCurrentTime(long createdAtTimeMillis){
		this.createdAtTimeMillis = createdAtTimeMillis;
	}
	


	/**
	 * Despite its name, this sets the listener that receives promotion-row clicks through
	 * mListener.
	 */
	public void setBranchClickListener(OnPromotionClickListener listener) {
        this.promotionClickListener = listener;
    }

	public void setCheckInClickListener(OnCheckInClickListener listener) {
        this.checkInClickListener = listener;
    }

	public void setTaskListsClickListener(OnTaskListsClickListener listener) {
        this.taskListsClickListener = listener;
    }

	public void setSurveyClickListener(OnSurveyClickListener listener) {
        this.surveyClickListener = listener;
    }
	
	/**
	 * The latest check-in and check-out for the branch; setupInnerViewElements compares their
	 * creation times to pick the button label and the status line.
	 */
	public void setCheckin(Checkin checkin) {
		this.checkin = checkin;
	}
	
	public void setCheckout(Checkout checkout) {
		this.checkout = checkout;
	}

	public Branch getBranch() {
		return branch;
	}

	public void setBranch(Branch branch) {
		this.branch = branch;
	}

	public List<Promotion> getPromotions() {
		return promotions;
	}

	public void setPromotions(List<Promotion> promotions) {
		this.promotions = promotions;
	}

	public SpringButton getCheckInButton(){
		return mCheckInButton;
	}

	public SpringButton getTaskListButton(){
		return mTaskListsButton;
	}


	public StoresByPromotionCard(Context context) {
		this(context, R.layout.stores_by_promotion_card_inner_detail);
	}

	public StoresByPromotionCard(Context context, int innerLayout) {
		super(context, innerLayout);
		init();
	}

	private void init() {
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		
		// The promotion list is looked up in the inner view, while every other widget is looked up
		// in parent.
		CustomLinearLayout list =  (CustomLinearLayout) view.findViewById(R.id.promotions_main_inner_list);
		mLinerlayout = (LinearLayout) parent.findViewById(R.id.lineTaskLayout);
		// Users whose "userType" is not "BLACKOPS-USER" get the promotion list, and the task row
		// is made visible. For that user type the row is hidden and the list is left untouched.
		if (!isBlackOpsUser().equals(true)){
			
			list.setListener(mListener);
			list.removeAllViews();
			list.setAdapter(null);
			mLinerlayout.setVisibility(View.VISIBLE);
		}
		else{
			mLinerlayout.setVisibility(View.GONE);
		}
		
		mImageView = (ImageView) parent.findViewById(R.id.branch_image);
		mBranchName = (TextView) parent.findViewById(R.id.branch_name);
		mLastCheckIn = (TextView) parent.findViewById(R.id.last_checkin);
        mLastTaskList = (TextView) parent.findViewById(R.id.last_task_list);
		mCheckInButton = (SpringButton) parent.findViewById(R.id.checkin_button);
		mTaskListsButton = (SpringButton) parent.findViewById(R.id.task_list_button);
		mSurveyButton = (SpringButton) parent.findViewById(R.id.surveys_button);
		mBlankSlateView = parent.findViewById(R.id.blank_slate_view);
        // The later event decides the state. A check-in at 10:00 with a checkout at 09:00, or a
        // check-in with no checkout, means checked in, so the button offers check-out and the line
        // shows the last check-in. A checkout that is the same age or newer gives the check-in
        // label and the last checkout line. With no check-in at all, the button keeps its laid-out
        // text and the line comes from the check-in query.
        if (checkin != null) {
            if (checkout != null) {
                if (checkin.getCreatedAt().getTime() > checkout.getCreatedAt().getTime()) {
                    mCheckInButton.setText(getContext().getString(R.string.action_check_out));
                    updateLastCheckIn();
                } else {
                    mCheckInButton.setText(getContext().getString(R.string.check_in));
                    updateLastCheckout();
                }
            } else {
                mCheckInButton.setText(getContext().getString(R.string.action_check_out));
                updateLastCheckIn();
            }
        } else {
            updateLastCheckIn();
        }
		mCheckInButton.setOnClickListener(mCheckInListener);
		mTaskListsButton.setOnClickListener(mTaskListsListener);
        mSurveyButton.setOnClickListener(mSurveyClickListener);

		// branch must be non-null here because it is dereferenced unguarded; the name is written
		// only when the branch has a retailer.
		if (branch.getRetailer() != null) {
			mBranchName.setText(branch.getName() + " (" + branch.getRetailer().getName() + ")");
		}
		

		Retailer retailer = branch.getRetailer();
		if (retailer != null && retailer.getThumbnail() != null && retailer.getThumbnail().length() > 0) {
            // Picasso loads the thumbnail asynchronously and scales it to fit inside a square of
            // image_branch_size.
            Picasso.with(getContext()).load(branch.getRetailer().getThumbnail()).resizeDimen(R.dimen.image_branch_size,R.dimen.image_branch_size).centerInside().into(mImageView);

		}
        // The argument is not read; updateLastTaskList decides by the checkListTimeUpdate field.
        updateLastTaskList(true);

		if (!isBlackOpsUser().equals(true)){
			// A null or empty promotion list shows the blank-slate view instead of an adapter; the
			// list was already cleared above for these users.
			if (promotions != null && promotions.size() > 0) {

				ListStoresByPromotionAdapter mAdapter = new ListStoresByPromotionAdapter(super.getContext(),promotions);
				mAdapter.setBranch(branch);
				list.setAdapter(mAdapter);
				mBlankSlateView.setVisibility(View.GONE);

			}
			else {
				mBlankSlateView.setVisibility(View.VISIBLE);
			}
		}
		
	}

	
	/**
	 * Reads the current Parse user's userType on each call and compares it with BLACKOPS-USER
	 * exactly, case-sensitively; it needs a logged-in user with that field set.
	 */
	public Boolean isBlackOpsUser(){
		Boolean blackOpsUser= false;
		
		if(ParseUser.getCurrentUser().get("userType").toString().equals("BLACKOPS-USER")){
			blackOpsUser= true;
		}
		return blackOpsUser;
	}
	
	private final View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	
            if (promotionClickListener != null) {
            	
            	// The clicked view's tag must hold an Integer index into promotions; for example,
            	// tag 2 forwards promotions.get(2).
            	final int position = (Integer) v.getTag();
                promotionClickListener.onStoreClick(v, promotions.get(position));
            }
        }
    };

    
    private final View.OnClickListener mCheckInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only branch is checked, so checkInClickListener must be registered before any click
            // arrives.
            if (branch != null) {
                checkInClickListener.onCheckInClick(v, branch);
            }
        }
    };

    
    private final View.OnClickListener mTaskListsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (branch != null) {
               
                taskListsClickListener.onTaskListsClick(v, branch);
            }
        }
    };
    
    
    private final View.OnClickListener mSurveyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (branch != null) {
               
                // The survey listener takes no arguments; branch is checked only as a gate, and
                // surveyClickListener must already be set.
                surveyClickListener.onSurveyClick();
            }
        }
    };
    
    /**
     * Runs Checkin.createLightQuery for the branch in the background and shows the first result's
     * creation time relative to now, abbreviated at second resolution. For example, a check-in
     * made 300000 ms ago renders as a five-minute span. An empty result shows the never-checked-in
     * text, and an error is only logged and leaves the label as it was.
     */
    public void updateLastCheckIn () {
        ParseQuery<Checkin> checkinQuery = Checkin.createLightQuery(branch);
        Checkin.findInBackground(new FindCallback<Checkin>() {
            @Override
            public void done(List<Checkin> checkins, ParseException e) {
                if (e != null) {
                    LOGD(TAG, e.getLocalizedMessage());
                    return;
                }
                if (checkins.size() > 0) {
                    Checkin checkin = checkins.get(0);
                    long createdAtTimeMillis = checkin.getCreatedAt().getTime();
                    mLastCheckIn.setText(getContext().getResources().getString(R.string.title_last_checked_in) +
                            " " + DateUtils.getRelativeTimeSpanString(createdAtTimeMillis,
                            System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH));
                } else {
                    mLastCheckIn.setText(getContext().getResources().getString(R.string.title_never_checked_in));
                }
            }
        }, checkinQuery);

    }

    /**
     * Fetches a single checkout with getFirstInBackground and writes it to the same mLastCheckIn
     * label that updateLastCheckIn uses. In setupInnerViewElements, each branch of the state test
     * calls only one of the two. On a query error, nothing is shown or logged.
     */
    public void updateLastCheckout () {
    	
        ParseQuery<Checkout> checkoutQuery = Checkout.createLightQuery(branch);

        checkoutQuery.getFirstInBackground(new GetCallback<Checkout> () {

            @Override
            public void done(Checkout checkout, ParseException e) {
                if (e == null) {
                    if (checkout != null) {

                        long createdAtTimeMillis = checkout.getCreatedAt().getTime();
                        mLastCheckIn.setText(getContext().getResources().getString(R.string.title_last_checked_out) +
                                " " + DateUtils.getRelativeTimeSpanString(createdAtTimeMillis,
                                System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH));
                    } else {
                        mLastCheckIn.setText(getContext().getResources().getString(R.string.title_never_checked_out));
                    }
                }
            }
        });

    }
    
    /**
     * Records that a task list was just sent: it sets the flag and stores the current time. From
     * then on, while the flag stays true, this method and updateLastTaskList show that local time
     * instead of the server's record. Here the relative span is measured against nearly the same
     * instant, so it reads as just now.
     */
    public void updateTaskListWithTime(){
    	updateCheclistTimeUpdate(true);
    	
    	 Calendar cal = Calendar.getInstance(TimeZone.getDefault());
    	 Date d = cal.getTime();

     	long createdAtTimeMillis = d.getTime();
    	updateCurrentTime(createdAtTimeMillis);
    	 mLastTaskList.setText(getContext().getResources().getString(R.string.title_last_task_list) +
                 " " + DateUtils.getRelativeTimeSpanString(createdAtTimeMillis,
                 System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH));
    
    }
    
    public void updateLastTaskList (boolean checkListTimeUpdate) {
    		
        ParseQuery<TaskValueCollection> takListsQuery = TaskValueCollection.createQuery(branch);
	       // Once a task list was sent locally, show that time instead of querying
	       if (!this.checkListTimeUpdate) {


	        TaskValueCollection.findInBackground(new FindCallback<TaskValueCollection>() {
	            @Override
	            public void done(List<TaskValueCollection> taskValueCollections, ParseException e) {
	                if (e != null) {
	                    LOGD(TAG, e.getLocalizedMessage());
	                    return;
	                }
	                // Only the first returned collection is used, so the label follows whatever
	                // order TaskValueCollection.createQuery defines.
	                if (taskValueCollections.size() > 0) {
	                    TaskValueCollection taskValueCollection = taskValueCollections.get(0);
	                    long createdAtTimeMillis = taskValueCollection.getCreatedAt().getTime();
	                    mLastTaskList.setText(getContext().getResources().getString(R.string.title_last_task_list) +
	                            " " + DateUtils.getRelativeTimeSpanString(createdAtTimeMillis,
	                            System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH));
	                } else {
	                    mLastTaskList.setText(getContext().getResources().getString(R.string.title_never_sent_task_list));
	                }
	            }
	        }, takListsQuery);
        }
        else{
        	 mLastTaskList.setText(getContext().getResources().getString(R.string.title_last_task_list) +
                     " " + DateUtils.getRelativeTimeSpanString(createdAtTimeMillis,
                     System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH));
        }

    }
    



	/**
	 * Callbacks for the card's buttons and promotion rows; the owner implements them and registers
	 * each one through its setter.
	 */
	public interface OnPromotionClickListener {

        void onStoreClick(View v, Promotion promotion);
	}
	
	public interface OnCheckInClickListener {

        void onCheckInClick(View v, Branch branch);
    }
	
	
	public interface OnTaskListsClickListener {

        void onTaskListsClick(View v, Branch branch);
        
    }

    public interface OnSurveyClickListener {

        void onSurveyClick();
        
    }
}
