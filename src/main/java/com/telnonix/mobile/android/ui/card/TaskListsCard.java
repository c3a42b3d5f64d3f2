/*
 * Shows a branch header and a multi-select checklist of tasks with a comment box, and hands the
 * result to an OnTaskListsClickListener. Callers set the branch, items and listener before
 * setupInnerViewElements binds the views. Each row tap copies its checked state into that Task's
 * selected flag. Accept passes the whole list with the comment text, and Cancel only reports the
 * click.
 */
package com.telnonix.mobile.android.ui.card;

import static com.telnonix.mobile.android.util.LogUtils.LOGD;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Task;
import com.telnonix.mobile.android.ui.widget.SpringButton;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.List;

public class TaskListsCard extends BaseCard {
	
	private static final String TAG = LogUtils.makeLogTag(TaskListsCard.class);

	protected ListView mListView;
	protected EditText mCommentsView;
	protected TextView mBranchName;

	protected SpringButton mAcceptButton;
	protected SpringButton mCancelButton;

	protected ImageView mImageView;

	private Branch branch;
	private List<Task> items;
	private OnTaskListsClickListener onTaskListsClickListener;
	
	public TaskListsCard(Context context, int innerLayout) {
		super(context, innerLayout);
	}

	
	public Branch getBranch() {
		return branch;
	}

	public void setBranch(Branch branch) {
		this.branch = branch;
	}

	public void setTaskListsClickListener(OnTaskListsClickListener listener){
		this.onTaskListsClickListener = listener;
	}
	 
	public List<Task> getItems() {
		return items;
	}

	
	public void setItems(List<Task> items) {
		this.items = items;
		
	}

	 /**
	  * Captured during construction after the BaseCard constructor has run, since field
	  * initializers follow the super call; the list adapter below is built from it.
	  */
	 Context context = getContext(); 
	
	public TaskListsCard(Context context) {
		
		this(context,  R.layout.card_task_lists_inner_content);
	}


	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		
		super.setupInnerViewElements(parent, view);
		
		mListView = (ListView) parent.findViewById(R.id.list_view);
		mImageView = (ImageView) parent.findViewById(R.id.branch_image);
		mCommentsView = (EditText) parent.findViewById(R.id.comments_text);
		mBranchName = (TextView) parent.findViewById(R.id.branch_name);
		
		mAcceptButton = (SpringButton) parent.findViewById(R.id.accept_button);
		mCancelButton = (SpringButton) parent.findViewById(R.id.cancel_button);
		
		if (branch != null) {
			
			// A non-null branch must also have a retailer, because the retailer's name and
			// thumbnail are read without a check.
			mBranchName.setText(getBranch().getName() + " (" + branch.getRetailer().getName() + ")");
			
			if (branch.getRetailer().getThumbnail() != null && branch.getRetailer().getThumbnail().length() > 0) {
				
				
                Picasso.with(getContext()).load(branch.getRetailer().getThumbnail()).resizeDimen(R.dimen.image_branch_size,R.dimen.image_branch_size).centerInside().into(mImageView);
				
			}
		}
		
		mAcceptButton.setOnClickListener(mAcceptListener);
		mCancelButton.setOnClickListener(mCancelListener);
		
		// Without items the list gets no adapter, but the item click listener below is still
		// attached.
		if(items != null && getContext() != null ){
			
			 mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			 // ArrayAdapter fills each row with the Task's toString, using the custom
			 // multiple-choice row layout.
			 ArrayAdapter<Task> adapter = new ArrayAdapter<Task>(context, R.layout.custom_list_item_multiple_choice, items);
			 mListView.setAdapter(adapter);
		 }
		
		 mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	           @Override
	           public void onItemClick(AdapterView<?> parent, View view,
	                                   int position, long id) {

	        	   // In multiple-choice mode the ListView has already toggled the row's checked
	        	   // state when this runs, so isChecked gives the new state. The row layout must
	        	   // contain a CheckedTextView with id text1.
	        	   CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(android.R.id.text1);
	        	   Task selectedItem =(Task) parent.getItemAtPosition(position);
	        	   selectedItem.setSelected(checkedTextView.isChecked());
	        	   LOGD(TAG, checkedTextView.getText() + ":" + !checkedTextView.isChecked());
	           }
	      });

	}

	
	private final View.OnClickListener mAcceptListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onTaskListsClickListener != null) {
                // Every item is passed, not only the checked ones; the receiver reads each Task's
                // selected flag to tell them apart.
                onTaskListsClickListener.onAcceptClick(v, items, mCommentsView.getText().toString());
            }
        }
    };
	    
	private final View.OnClickListener mCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onTaskListsClickListener != null) {
                onTaskListsClickListener.onCancelClick(v);
            }
        }
    };
    
    
    
    public interface OnTaskListsClickListener {

        void onAcceptClick(View v, List<Task> tasks, String comments);
        void onCancelClick(View v);

    }
    
}
