package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.UserTask;

import java.text.SimpleDateFormat;

/**
 * List card for a user task. It shows name, message, document count, start and end dates, and a
 * response icon. setUserTask must be called before setup runs.
 */
public class UserTaskCard extends BaseCard {

    protected TextView mNotificationName;
    protected TextView mNotificationMessage;
    protected TextView mStartDate;
    protected TextView mEndate;
    protected LinearLayout mLinearRoot;
    protected TextView mDocumentCount;
    protected ImageView mTaskCompleteImage;
    protected TextView mMoreInformation;
    private UserTask userTask;
    private String userTaskName;
    private Context mContext;
    private String notificationMessage;

    public UserTask getUserTask() {
        return userTask;
    }

    public UserTaskCard(Context context, int innerLayout) {
        super(context, innerLayout);
        mContext = context;
    }

    public void setUserTaskName(String userTaskName) {
        this.userTaskName = userTaskName;
    }

    public void setDiscription(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }

    public void setUserTask(UserTask userTask) {
        this.userTask = userTask;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        // Recuperamos los textbox
        mNotificationName = (TextView) parent.findViewById(R.id.notification_name);
        mNotificationMessage = (TextView) parent.findViewById(R.id.notification_message);
        mStartDate = (TextView) parent.findViewById(R.id.start_date);
        mEndate = (TextView) parent.findViewById(R.id.endate);
        mDocumentCount = (TextView) parent.findViewById(R.id.documetTitle);
        mTaskCompleteImage = (ImageView) parent.findViewById(R.id.task_complete_image);
        mLinearRoot = (LinearLayout) parent.findViewById(R.id.rootLine);
        mMoreInformation = (TextView) parent.findViewById(R.id.feedback_sent);

        // Name and message are optional. Both are checked against a missing view so layouts
        // without them still work.
        if (userTaskName != null && mNotificationName != null) {
            mNotificationName.setText(userTaskName);
        }

        if (notificationMessage != null && mNotificationMessage != null) {
            mNotificationMessage.setText(notificationMessage);
        }

        // The document count is only ever "1" or "0", depending on whether a task file is set. A
        // present but empty file string counts as 0.
        if (userTask.getTaskFile() != null && !userTask.getTaskFile().equals("")) {
            mDocumentCount.setText("1");
        } else {
            mDocumentCount.setText("0");
        }

        /** Set the date */
        SimpleDateFormat targetFormat = new SimpleDateFormat("d MMM yyyy");
        if (userTask.getStartDate() != null) {
            String formattedDate = targetFormat.format(userTask.getStartDate());
            mStartDate.setText(formattedDate);
        } else {
            mStartDate.setText("No date");
        }

        if (userTask.getEndDate() != null) {
            String formattedDate = targetFormat.format(userTask.getEndDate());
            mEndate.setText(formattedDate);
        } else {
            mEndate.setText("No date");
        }

        updateCompleteTask();
    }

    /**
     * True only when respond is non-null and true, so a null value counts as no response.
     */
    public boolean getResponse() {
        boolean response = false;
        if (userTask.getRespond() != null && userTask.getRespond()) {
            response = true;
        }
        return response;
    }


    /**
     * The icon shows whether feedback was sent. It is skipped when the layout has no icon view.
     */
    protected void updateCompleteTask() {
        if (mTaskCompleteImage != null) {
            Drawable resDrawble;
            if (getResponse()) {
                resDrawble = ContextCompat.getDrawable(getContext(), R.drawable.feedback_sent);
            } else {
                resDrawble = ContextCompat.getDrawable(getContext(), R.drawable.no_feedback_sent);
            }

            if (mTaskCompleteImage != null) {
                mTaskCompleteImage.setImageDrawable(resDrawble);
            }
        }
    }
}
