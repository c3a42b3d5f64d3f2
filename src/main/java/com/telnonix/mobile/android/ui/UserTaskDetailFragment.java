/*
 * Loads one UserTask by the id in the host activity's "userTaskId" intent extra and shows it in a
 * detail card. onActivityCreated looks up the card view and progress bar before LoadInformation
 * starts the background fetch, because the callback uses both. When the response arrives, the
 * progress bar is hidden either way; the card is filled and made visible only on success, and an
 * error is only logged.
 */
package com.telnonix.mobile.android.ui;

import static com.telnonix.mobile.android.util.LogUtils.LOGD;
import static com.telnonix.mobile.android.util.LogUtils.makeLogTag;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.UserTask;
import com.telnonix.mobile.android.ui.card.UserTaskDetailCard;

import it.gmariotti.cardslib.library.view.CardViewNative;

public class UserTaskDetailFragment extends BaseFragment {

  private static final String TAG = makeLogTag(UserTaskDetailFragment.class);

	Context mContext;
  private CardViewNative mCardView;
  public LinearLayout lineProgress;
	
  ImageView statusImage;
	
  /**
   * Holds the last task fetched successfully; it stays null until then.
   */
  UserTask mUserTask;
  
  @Override
  public int getTitleResourceId() {
      return R.string.title_user_task_details;
  }
      
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.activity_user_task_detail, container, false);
  }

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
			
			// getView() returns the layout inflated in onCreateView, so these lookups succeed from
			// this point on.
			mContext = (Context) this.getActivity();      
		  mCardView = (CardViewNative) getView().findViewById(R.id.notification_card_detail);      

		  lineProgress = (LinearLayout) getView().findViewById(R.id.progress_status);      
		  LoadInformation();
	}
	
  public void LoadInformation() {
  	String userTaskId = this.getActivity().getIntent().getStringExtra("userTaskId");
  	
  	 ParseQuery<UserTask> query = new ParseQuery<UserTask>(UserTask.class);
     query.getInBackground(userTaskId, new GetCallback<UserTask>() {
       public void done(UserTask userTask, ParseException e) {

       	// Hidden before checking the result, so the progress bar never stays visible after a
       	// failed fetch.
       	lineProgress.setVisibility(View.GONE);

         if (e == null) {
        	 mCardView.setVisibility(View.VISIBLE);
        	 mUserTask = userTask;
        	 // A new card is built for each response and replaces the one shown in mCardView.
        	 UserTaskDetailCard userTaskCard = new UserTaskDetailCard(mContext, R.layout.card_user_task_detail);
        	 userTaskCard.setUserTask(mUserTask);
        	 mCardView.setCard(userTaskCard);

         } else {
           LOGD(TAG, e.getLocalizedMessage());
         }

       }
     });
  	
  }
	
}
