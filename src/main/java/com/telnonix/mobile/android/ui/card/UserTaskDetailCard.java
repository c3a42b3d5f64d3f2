package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.UserTask;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Detail card where the user accepts or declines a task with a required comment. setUserTask must
 * be called before setup runs, because the click handlers and fields read mUserTask.
 */
public class UserTaskDetailCard extends BaseCard {

    protected TextView mNotificationName;
    protected TextView mNotificationMessage;
    protected TextView mStartDate;
    protected TextView mEndate;
    protected TextView mDocumentCount;
    protected ImageView mTaskCompleteImage;
    protected EditText mDescription;
    protected Button btnAccept;
    protected Button btnDecline;
    protected LinearLayout docLine;
    public LinearLayout lineButtonLayout;
    public LinearLayout lineFeedbackLayout;
    public UserTask mUserTask;
    public Context mContext;

    public void setUserTask(UserTask mUserTask) {
        this.mUserTask = mUserTask;
    }

    public UserTaskDetailCard(Context context, int innerLayout) {
        super(context, innerLayout);
        mContext = context;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        // Recuperamos los textbox
        mNotificationName = (TextView) parent.findViewById(R.id.notification_name);
        mNotificationMessage = (TextView) parent.findViewById(R.id.notification_message);
        mTaskCompleteImage = (ImageView) parent.findViewById(R.id.task_complete_image);
        mDescription = (EditText) parent.findViewById(R.id.editDescription);
        btnAccept = (Button) parent.findViewById(R.id.accept_button);
        btnDecline = (Button) parent.findViewById(R.id.decline_button);
        lineButtonLayout = (LinearLayout) parent.findViewById(R.id.buttons_container);
        lineFeedbackLayout = (LinearLayout) parent.findViewById(R.id.feedback_container);

        mStartDate = (TextView) parent.findViewById(R.id.start_date);
        mEndate = (TextView) parent.findViewById(R.id.endate);
        mDocumentCount = (TextView) parent.findViewById(R.id.documetTitle);
        docLine = (LinearLayout) parent.findViewById(R.id.docContainer);

        docLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or missing file URL makes the tap do nothing. Otherwise it opens any
                // app that can view the URI.
                if (mUserTask.getTaskFile() != null && !mUserTask.getTaskFile().equals("")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(mUserTask.getTaskFile()));
                    mContext.startActivity(i);
                }
            }
        });


        btnAccept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both buttons need a non-empty comment. Whitespace counts as text, since the
                // comment is not trimmed.
                if (!mDescription.getText().toString().equals("")) {
                    accept();
                    mDescription.setError(null);
                } else {
                    mDescription.setError("This field is required");
                }
            }
        });

        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mDescription.getText().toString().equals("")) {
                    decline();
                    mDescription.setError(null);
                } else {
                    mDescription.setError("This field is required");
                }
            }
        });

        if (mUserTask.getTitle() != null && mNotificationName != null) {
            mNotificationName.setText(mUserTask.getTitle());
        }

        if (mUserTask.getDescription() != null && mNotificationMessage != null) {
            mNotificationMessage.setText(mUserTask.getDescription());
        }

        // A file with no name passes getFileName's result, which may be null, straight to setText.
        if (mUserTask.getTaskFile() != null && !mUserTask.getTaskFile().equals("")) {
            mDocumentCount.setText(mUserTask.getFileName());
        } else {
            mDocumentCount.setText("No name");
        }

        /** Set the date */
        SimpleDateFormat targetFormat = new SimpleDateFormat("d MMM yyyy");
        if (mUserTask.getStartDate() != null) {
            String formattedDate = targetFormat.format(mUserTask.getStartDate());
            mStartDate.setText(formattedDate);
        } else {
            mStartDate.setText("No date");
        }

        if (mUserTask.getEndDate() != null) {
            String formattedDate = targetFormat.format(mUserTask.getEndDate());
            mEndate.setText(formattedDate);
        } else {
            mEndate.setText("No date");
        }


        // getResponse also hides the buttons and comment box for a task that already has a
        // response. So it must run after those views are looked up.
        setImage(getResponse());
    }


    public void setImage(boolean response) {
        if (mTaskCompleteImage != null) {
            Drawable resDrawble;
            if (response) {
                resDrawble = ContextCompat.getDrawable(getContext(), R.drawable.feedback_sent);
            } else {
                resDrawble = ContextCompat.getDrawable(getContext(), R.drawable.no_feedback_sent);
            }

            if (mTaskCompleteImage != null) {
                mTaskCompleteImage.setImageDrawable(resDrawble);
            }
        }
    }

    /**
     * Marks the task as ACCEPTED with a response time and the comment, and saves it in the
     * background. The UI switches to the feedback state right away, without waiting for the save.
     */
    public void accept() {

        Date myDate = new Date();

        mUserTask.put("response", "ACCEPTED");
        mUserTask.put("respondedAt", myDate);
        mUserTask.put("respond", true);
        mUserTask.put("comment", mDescription.getText().toString());
        mUserTask.saveInBackground();
        lineButtonLayout.setVisibility(View.GONE);
        lineFeedbackLayout.setVisibility(View.VISIBLE);
        mDescription.setVisibility(View.GONE);
        setImage(true);
    }

    /**
     * Stores "DECLINE" and sets receivedAt, while accept sets respondedAt. Anything reading these
     * fields must expect the different key.
     */
    public void decline() {
        Date myDate = new Date();
        mUserTask.put("response", "DECLINE");
        mUserTask.put("receivedAt", myDate);
        mUserTask.put("respond", true);
        mUserTask.put("comment", mDescription.getText().toString());
        mUserTask.saveInBackground();
        lineButtonLayout.setVisibility(View.GONE);
        lineFeedbackLayout.setVisibility(View.VISIBLE);
        mDescription.setVisibility(View.GONE);
        setImage(true);
    }

    /**
     * Has a side effect: when the task already has a response, the input controls are hidden. The
     * layouts must already be bound before this is called.
     */
    public boolean getResponse() {
        boolean response = false;
        if (mUserTask.getRespond() != null && mUserTask.getRespond()) {
            response = true;
            lineButtonLayout.setVisibility(View.GONE);
            lineFeedbackLayout.setVisibility(View.VISIBLE);
            mDescription.setVisibility(View.GONE);
        }
        return response;
    }
}
