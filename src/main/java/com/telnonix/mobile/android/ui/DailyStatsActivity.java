/*
 * Builds a daily summary screen for the logged-in Parse user. It shows a welcome line, the
 * last-opened time, the agency logo, the profile photo, and animated counters for yesterday's
 * correspondence, photos, iSpy items, check-ins and the current ranking, plus a line about pending
 * promotion feedback. onCreate starts every background query. Each success callback stores its
 * total, resets the matching counter and posts a Runnable that counts the TextView up to that
 * total. Tapping the photo starts a camera or gallery flow that shares mFileUri through
 * onActivityResult, the confirmation dialog, saveProfilePhoto and updateUserProfilePhoto.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Agency;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Communication;
import com.telnonix.mobile.android.model.Promotion;
import com.telnonix.mobile.android.model.Ranking;
import com.telnonix.mobile.android.util.DateUtils;
import com.telnonix.mobile.android.util.ImageUtils;
import com.telnonix.mobile.android.util.LogUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Each statistic uses the same numbered set of fields: 1 correspondence, 2 photos, 3 iSpy, 4
 * check-ins, 5 ranking.
 */
public class DailyStatsActivity extends Activity {
    private static final String TAG = LogUtils.makeLogTag(DailyStatsActivity.class);
    /**
     * getFeedbackColor compares counts against these limits: 0 to 3 gives the low colour, 4 to 6
     * the medium colour and 7 or more the high colour.
     */
    private static int FEEDBACK_LOW_THRESHOLD = 3;
    private static int FEEDBACK_MEDIUM_THRESHOLD = 6;
    private static int FEEDBACK_HIGH_THRESHOLD = 9;

    /**
     * getOutputMediaFile uses this to pick the Pictures folder instead of the Movies folder.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * onActivityResult uses the two request codes to tell a camera capture apart from a gallery
     * pick.
     */
    public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    public static final int GET_IMAGE_ACTIVITY_REQUEST_CODE = 300;

    private ImageView mImageView;
    private ImageView mLogoImageView;
    private View mHorizontalLine;

    private TextView mWelcomeTextView;
    private TextView mLastOpenedTextView;
    private TextView mFeedbackPromotionsTextView;

    private TextView mCorrespondenceView;
    private TextView mPhotosView;
    private TextView mIspyView;
    private TextView mCheckInsView;
    private TextView mRankingView;

    // Counts of correspondence, photos, ispy etc. shown on screen
    int mCorrespondenceCount = 0;
    /**
     * Each count is written only by its query callback, and it is the last value its count-up
     * Runnable displays.
     */
    int mPhotosCount = 0;
    int mIspyCount = 0;
    int mCheckInsCount = 0;
    int mRankingCount = 0;

    private ProgressDialog mProgressDialog;
    /**
     * Holds the image being worked on. Camera launch sets it to a new MediaStore row and a gallery
     * pick sets it to the chosen Uri. The preview, the confirmation dialog and the upload filename
     * all read it later, so it must stay set until saving.
     */
    private Uri mFileUri;

    // 5 handlers to increment the counters displayed on screen
    long mStartTime1;
    long mStartTime2;
    long mStartTime3;
    long mStartTime4;
    long mStartTime5;
    Handler mIncrementer1;
    Handler mIncrementer2;
    Handler mIncrementer3;
    Handler mIncrementer4;
    Handler mIncrementer5;
    /**
     * The next number each counter will display. Callbacks reset it to 0 so the animation always
     * starts from zero.
     */
    int mCounter1 = 0;
    int mCounter2 = 0;
    int mCounter3 = 0;
    int mCounter4 = 0;
    int mCounter5 = 0;

    /**
     * Shows mCounter1 and then increments it. The reposted time is start + (uptime - start), which
     * is simply the current uptime, so each step runs as soon as the queue allows. For a count of
     * 3 the view shows 0, 1, 2, 3; on the fifth run the counter is 4, and the chain stops by
     * removing itself.
     */
    private Runnable CorrespondenceIncrementText = new Runnable() {
        public void run() {
            long currentTime = mStartTime1;
            long deltaTime = SystemClock.uptimeMillis() - currentTime;

            // Uses <= so the final total is also displayed. With a total of 0 the view still shows
            // "0" once.
            if (mCounter1 <= mCorrespondenceCount) {

                // show and increment
                mCorrespondenceView.setText(Integer.toString(mCounter1));
                mCounter1++;
                mIncrementer1.postAtTime(this, currentTime + deltaTime);
            } else {
                mIncrementer1.removeCallbacks(this);
            }
        }
    };

    /**
     * Works like the correspondence counter, using mCounter2 and mPhotosCount on mPhotosView.
     */
    private Runnable PhotosIncrementText = new Runnable() {
        public void run() {
            long currentTime = mStartTime2;
            long deltaTime = SystemClock.uptimeMillis() - currentTime;

            if (mCounter2 <= mPhotosCount) {

                // show and increment
                mPhotosView.setText(Integer.toString(mCounter2));
                mCounter2++;
                mIncrementer2.postAtTime(this, currentTime + deltaTime);
            } else {
                mIncrementer2.removeCallbacks(this);
            }
        }
    };

    /**
     * Works like the correspondence counter, using mCounter3 and mIspyCount on mIspyView.
     */
    private Runnable IspyIncrementText = new Runnable() {
        public void run() {
            long currentTime = mStartTime3;
            long deltaTime = SystemClock.uptimeMillis() - currentTime;

            if (mCounter3 <= mIspyCount) {

                // show and increment
                mIspyView.setText(Integer.toString(mCounter3));
                mCounter3++;
                mIncrementer3.postAtTime(this, currentTime + deltaTime);
            } else {
                mIncrementer3.removeCallbacks(this);
            }
        }
    };

    /**
     * Works like the correspondence counter, using mCounter4 and mCheckInsCount on mCheckInsView.
     */
    private Runnable CheckInsIncrementText = new Runnable() {
        public void run() {
            long currentTime = mStartTime4;
            long deltaTime = SystemClock.uptimeMillis() - currentTime;

            if (mCounter4 <= mCheckInsCount) {

                // show and increment
                mCheckInsView.setText(Integer.toString(mCounter4));
                mCounter4++;
                mIncrementer4.postAtTime(this, currentTime + deltaTime);
            } else {
                mIncrementer4.removeCallbacks(this);
            }
        }
    };

    /**
     * Works like the correspondence counter, using mCounter5 and mRankingCount on mRankingView.
     * Here the final number is a rank, not a count.
     */
    private Runnable RankingIncrementText = new Runnable() {
        public void run() {
            long currentTime = mStartTime5;
            long deltaTime = SystemClock.uptimeMillis() - currentTime;

            if (mCounter5 <= mRankingCount) {

                // show and increment
                mRankingView.setText(Integer.toString(mCounter5));
                mCounter5++;
                mIncrementer5.postAtTime(this, currentTime + deltaTime);
            } else {
                mIncrementer5.removeCallbacks(this);
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phone -> portrait only and Tablet -> all orientations
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The layout must be set before the findViewById lookups below, or they would all return
        // null.
        setContentView(R.layout.activity_daily_stats);

        mImageView = (ImageView) findViewById(R.id.profile_photo);
        mLogoImageView = (ImageView) findViewById(R.id.agency_logo);
        mHorizontalLine = findViewById(R.id.horizontal_line);

        mCorrespondenceView = (TextView) findViewById(R.id.correspondence_text_view);
        mPhotosView = (TextView) findViewById(R.id.photos_text_view);
        mIspyView = (TextView) findViewById(R.id.ispy_text_view);
        mCheckInsView = (TextView) findViewById(R.id.checkins_text_view);
        mRankingView = (TextView) findViewById(R.id.ranking_text_view);

        mWelcomeTextView = (TextView) findViewById(R.id.welcome_text_view);
        mLastOpenedTextView = (TextView) findViewById(R.id.last_opened_text_view);
        mFeedbackPromotionsTextView = (TextView) findViewById(R.id.feedback_promotions_text_view);

        // A tap opens a list dialog. The index of the chosen item goes to onPhotoOptionClick, so
        // the order of photo_options_list_array must match the cases there.
        mImageView.setClickable(true);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DailyStatsActivity.this);
                builder.setTitle(R.string.title_photo_options).setItems(R.array.photo_options_list_array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onPhotoOptionClick(i);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // The screen expects a logged-in user: currentUser, and later its agency, are dereferenced
        // without null checks.
        ParseUser currentUser = ParseUser.getCurrentUser();
        ParseFile profilePhoto = currentUser.getParseFile("profilePhoto");

        // Get the last shown activity from app preferences, convert to DateTime and display
        SharedPreferences settings = getSharedPreferences("ActivityPREF", 0);
        // If the key was never stored the value is 0, which is the Unix epoch instant, and that is
        // what gets formatted.
        long lastActivityShown = settings.getLong("activity_last_shown", 0);
        DateTime lastOpenedDate = new DateTime(lastActivityShown);
        mWelcomeTextView.setText(getString(R.string.welcome_message, getString(R.string.app_name)) + " " + currentUser.get("firstName"));
        mLastOpenedTextView.setText(getString(R.string.welcome_last_opened_message) + " " + DateUtils.formatDate(lastOpenedDate.toDate()));

        // The photo is only loaded for a non-empty URL. Otherwise the view keeps whatever image
        // the layout gives it.
        if (profilePhoto != null && profilePhoto.getUrl().length() > 0) {
            Picasso.with(DailyStatsActivity.this)
                    .load(profilePhoto.getUrl())
                    .resizeDimen(R.dimen.image_profile_large_size, R.dimen.image_profile_large_size)
                    .placeholder(R.drawable.person_image_empty)
                    .centerCrop()
                    .into(mImageView);
        }

        // Show the agency logo, if exists
        Agency agency = (Agency) currentUser.get("agency");
        // The agency may be only a pointer, so it is fetched first. If the fetch returns no
        // object, or the agency has no logo URL, both the logo and the divider line are hidden
        // together.
        agency.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if(parseObject != null) {
                    ParseFile agencyLogo = parseObject.getParseFile("logo");
                    if (agencyLogo != null && agencyLogo.getUrl().length() > 0) {
                        Picasso.with(DailyStatsActivity.this)
                                .load(agencyLogo.getUrl())
                                .resizeDimen(R.dimen.image_agency_logo_width, R.dimen.image_agency_logo_height)
                                .centerInside()
                                .into(mLogoImageView);
                    } else {
                        mLogoImageView.setVisibility(View.GONE);
                        mHorizontalLine.setVisibility(View.GONE);
                    }
                } else {
                    mLogoImageView.setVisibility(View.GONE);
                    mHorizontalLine.setVisibility(View.GONE);
                }
            }
        });

        // Finishing after starting MainActivity removes this screen from the back stack, so Back
        // does not return to the stats.
        findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainActivityIntent = new Intent(getBaseContext(), MainActivity.class);
                startActivity(mainActivityIntent);

                finish();
            }
        });

        // Both values are local midnights in the default time zone. If it is 10:00 now, the window
        // runs from midnight yesterday to midnight today. The count queries use strict
        // greater/less comparisons, so records stamped exactly at either midnight fall outside.
        Date currentDate = new DateTime().toDateMidnight().toDateTime().toDate();
        Date yesterdayDate = new DateTime().toDateMidnight().toDateTime().minusDays(1).toDate();

        LogUtils.LOGD(TAG, "Midnight today: " + currentDate.toString());
        LogUtils.LOGD(TAG, "Midnight yesterday: " + yesterdayDate.toString());

        // Get all the user stats
        getCorrespondenceCount(yesterdayDate, currentDate);
        getPhotosCount(yesterdayDate, currentDate);
        getIspyCount(yesterdayDate, currentDate);
        getCheckInsCount(yesterdayDate, currentDate);
        // The ranking and feedback requests take no date window; they return the current state.
        getDailyRanking();
        getOutstandingPromotionFeedback();
    }

    /**
     * Both branches end the same way: preview the image at 300x300, then ask whether to keep it.
     * Nothing is uploaded until the user says yes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            // A camera launch inserts a MediaStore row before capturing. When the capture did not
            // succeed, that row is deleted so no empty entry stays behind.
            if (resultCode != RESULT_OK && mFileUri != null) {
                getContentResolver().delete(mFileUri, null, null);
            }
            if (resultCode == RESULT_OK) {
                if (mFileUri != null) {
                    // Show the captured image and ask before saving it to Parse
                    byte[] scaledData = convertImageToByte(mFileUri);
                    Bitmap scaledBitmap = ImageUtils.decodeByteArray(scaledData, 300, 300);
                    mImageView.setImageBitmap(scaledBitmap);
                    showPhotoConfirmationDialog(DailyStatsActivity.this);
                } else {
                    showAlertDialog(
                            "Error saving the photo to your device. Please try again",
                            DailyStatsActivity.this);
                }
            }
        }
        if (requestCode == GET_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {

                // Replaces mFileUri with the picked content Uri, so the confirmation, the upload
                // and the filename lookup all read the gallery image.
                mFileUri = data.getData();
                if (mFileUri != null) {
                    byte[] scaledData = convertImageToByte(mFileUri);
                    Bitmap scaledBitmap = ImageUtils.decodeByteArray(scaledData, 300, 300);
                    mImageView.setImageBitmap(scaledBitmap);
                    showPhotoConfirmationDialog(DailyStatsActivity.this);
                } else {
                    showAlertDialog(
                            "Error getting the image from you gallery. Please try again",
                            DailyStatsActivity.this);
                }
            }
        }
    }

    /**
     * Index 0 is the camera and 1 the gallery. Any other index does nothing.
     */
    private void onPhotoOptionClick(int which) {
        switch (which) {
            case 0:
                showCameraActivity();
                break;
            case 1:
                showGalleryActivity();
                break;
        }
    }

    /**
     * Counts Communication rows created by the current user inside the window, without downloading
     * them. On success it sets the colour, resets the counter and starts the count-up on a new
     * Handler. On failure it only logs, and the view keeps its layout text.
     */
    private void getCorrespondenceCount(Date yesterdayDate, Date currentDate) {
        ParseQuery<ParseObject> queryCorrespondence = ParseQuery.getQuery("Communication");
        queryCorrespondence.whereEqualTo("createdBy", ParseUser.getCurrentUser());
        queryCorrespondence.whereGreaterThan("createdAt", yesterdayDate);
        queryCorrespondence.whereLessThan("createdAt", currentDate);

        queryCorrespondence.countInBackground(new CountCallback() {
            @Override
            public void done(int i, ParseException e) {
                if (e == null) {
                    LogUtils.LOGD(TAG, "Correspondence count: " + i);
                    mCorrespondenceCount = i;
                    mCounter1 = 0;
                    mCorrespondenceView.setTextColor(getFeedbackColor(mCorrespondenceCount));

                    mIncrementer1 = new Handler();
                    mStartTime1 = System.currentTimeMillis();
                    mIncrementer1.removeCallbacks(CorrespondenceIncrementText);
                    mIncrementer1.postDelayed(CorrespondenceIncrementText, 0);
                } else {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Unlike the other counts, this one filters on updatedAt and downloads the matching
     * Communication objects, because the number shown is the total of their photos, not the number
     * of rows. Communication.createQuery builds the base query for the current user, and
     * Communication.findInBackground runs queryPhotos and delivers the list.
     */
    private void getPhotosCount(Date yesterdayDate, Date currentDate) {
        ParseQuery<Communication> queryPhotos = Communication.createQuery(
                ParseUser.getCurrentUser());
        queryPhotos.whereGreaterThan("updatedAt", yesterdayDate);
        queryPhotos.whereLessThan("updatedAt", currentDate);

        Communication.findInBackground(new FindCallback<Communication>() {
            @Override
            public void done(List<Communication> list, ParseException e) {
                if (e == null) {
                    mPhotosCount = getPhotosCountForCommunications(list);
                    mCounter2 = 0;
                    LogUtils.LOGD(TAG, "Photos count: " + mPhotosCount);
                    mPhotosView.setTextColor(getFeedbackColor(mPhotosCount));
                    mIncrementer2 = new Handler();
                    mStartTime2 = System.currentTimeMillis();
                    mIncrementer2.removeCallbacks(PhotosIncrementText);
                    mIncrementer2.postDelayed(PhotosIncrementText, 0);
                } else {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                }
            }
        }, queryPhotos);
    }

    /**
     * Counts the user's iSpy rows created inside the window and starts the third counter. Failures
     * are only logged.
     */
    private void getIspyCount(Date yesterdayDate, Date currentDate) {
        ParseQuery<ParseObject> queryISpy = ParseQuery.getQuery("iSpy");
        queryISpy.whereEqualTo("createdBy", ParseUser.getCurrentUser());
        queryISpy.whereGreaterThan("createdAt", yesterdayDate);
        queryISpy.whereLessThan("createdAt", currentDate);

        queryISpy.countInBackground(new CountCallback() {
            @Override
            public void done(int i, ParseException e) {
                if (e == null) {
                    LogUtils.LOGD(TAG, "iSpy count: " + i);
                    mIspyCount = i;
                    mCounter3 = 0;
                    mIspyView.setTextColor(getFeedbackColor(mIspyCount));
                    mIncrementer3 = new Handler();
                    mStartTime3 = System.currentTimeMillis();
                    mIncrementer3.removeCallbacks(IspyIncrementText);
                    mIncrementer3.postDelayed(IspyIncrementText, 0);
                } else {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Counts the user's Checkin rows created inside the window and starts the fourth counter.
     * Failures are only logged.
     */
    private void getCheckInsCount(Date yesterdayDate, Date currentDate) {
        ParseQuery<ParseObject> queryCheckIns = ParseQuery.getQuery("Checkin");
        queryCheckIns.whereEqualTo("createdBy", ParseUser.getCurrentUser());
        queryCheckIns.whereGreaterThan("createdAt", yesterdayDate);
        queryCheckIns.whereLessThan("createdAt", currentDate);

        queryCheckIns.countInBackground(new CountCallback() {
            @Override
            public void done(int i, ParseException e) {
                if (e == null) {
                    LogUtils.LOGD(TAG, "Check Ins count: " + i);
                    mCheckInsCount = i;
                    mCounter4 = 0;
                    mCheckInsView.setTextColor(getFeedbackColor(mCheckInsCount));
                    mIncrementer4 = new Handler();
                    mStartTime4 = System.currentTimeMillis();
                    mIncrementer4.removeCallbacks(CheckInsIncrementText);
                    mIncrementer4.postDelayed(CheckInsIncrementText, 0);
                } else {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                }
            }
        });

    }

    // Get today's ranking in the background and then update the view
    private void getDailyRanking() {
        // Only the first Ranking in the list is used. An empty or null list, a null entry or a
        // null rank leaves the ranking view as it was. No feedback colour is set here, because a
        // rank is not a count.
        Ranking.findInBackground(new FindCallback<Ranking>() {
            @Override
            public void done(List<Ranking> list, ParseException e) {
                if (e == null) {
                    if (list != null && list.size() > 0) {
                        Ranking ranking = list.get(0);
                        if (ranking != null) {
                            Number rank = ranking.getRank();
                            if (rank != null) {
                                mRankingCount = rank.intValue();
                                mCounter5 = 0;
                                mIncrementer5 = new Handler();
                                mStartTime5 = System.currentTimeMillis();
                                mIncrementer5.removeCallbacks(RankingIncrementText);
                                mIncrementer5.postDelayed(RankingIncrementText, 0);
                            }
                        }
                    }
                } else {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                }
            }
        }, ParseUser.getCurrentUser(), this);

    }

    /**
     * Calls the cloud function with the user's objectId. The result is cast to a HashMap, and
     * feedBackDone and feedBackExpected are unboxed as Integer, so another shape of reply would
     * throw. A null reply with no error changes nothing.
     */
    private void getOutstandingPromotionFeedback() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("user", ParseUser.getCurrentUser().getObjectId());
        ParseCloud.callFunctionInBackground("requestFeedbackAndCompliance", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                if (e != null) {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                } else if (o != null) {
                    int feedbackDone = (Integer)((HashMap)o).get("feedBackDone");
                    int feedbackExpected = (Integer)((HashMap)o).get("feedBackExpected");

                    // If expected is 5 and done is 2, the view shows "3" plus the feedback text in
                    // the low colour. When pending is zero or negative, the no-feedback text is
                    // shown in the high colour.
                    int pendingFeedback = feedbackExpected - feedbackDone;
                    if (pendingFeedback > 0) {
                        mFeedbackPromotionsTextView.setText(pendingFeedback + " " + getString(R.string.daily_stats_feedback));
                        mFeedbackPromotionsTextView.setTextColor(getResources().getColor(R.color.feedback_low));
                    } else {
                        mFeedbackPromotionsTextView.setText(getString(R.string.daily_stats_no_feedback));
                        mFeedbackPromotionsTextView.setTextColor(getResources().getColor(R.color.feedback_high));
                    }
                }
            }
        });
    }

    /**
     * Adds up the sizes of each communication's photo list, counting a null list as 0. For lists
     * of 2, null and 1 the result is 3.
     */
    private int getPhotosCountForCommunications(List<Communication> communications) {
        int photosCount = 0;
        for (Communication communication : communications) {
            photosCount += communication.getPhotos() == null ? 0 : communication.getPhotos().size();
        }

        return photosCount;
    }

    /**
     * Adds the size of the list that Branch.getUserBranchesByUserID returns for each promotion's
     * branches. A promotion whose branch list is null adds nothing, so two promotions giving lists
     * of sizes 2 and 1 produce 3. userBranches is not read.
     */
    private int getAllFeedbackForPromotions(List<Promotion> promotions, List<Branch> userBranches) {
        // Feedback is counted for each of the user's branches that is part of a promotion
        int feedbackCount = 0;
        for (Promotion promotion : promotions) {
            List<Branch> promotionBranches = promotion.getBranches();
            if (promotionBranches != null) {
                List<Branch> commonBranches = Branch.getUserBranchesByUserID(promotionBranches);
                feedbackCount += commonBranches.size();
            }
        }

        return feedbackCount;
    }

    /**
     * Every int falls into one of the three branches: a count of 5 is above 3 and not above 6, so
     * it gets the medium colour. A negative count gets the low colour.
     */
    private int getFeedbackColor(int feedbackCount) {
        int feedbackColor = 0;

        if (feedbackCount <= FEEDBACK_LOW_THRESHOLD) {
            feedbackColor = getResources().getColor(R.color.feedback_low);
        } else if (feedbackCount > FEEDBACK_LOW_THRESHOLD && feedbackCount <= FEEDBACK_MEDIUM_THRESHOLD) {
            feedbackColor = getResources().getColor(R.color.feedback_medium);
        } else if (feedbackCount > FEEDBACK_MEDIUM_THRESHOLD) {
            feedbackColor = getResources().getColor(R.color.feedback_high);
        }

        return feedbackColor;
    }

    /**
     * Shows the spinner first, then builds the upload name from mFileUri. Any name without ".jpg"
     * or ".jpeg" in it gets ".jpg" appended, so "photo.png" becomes "photo.png.jpg". On success
     * the file is then linked to the user. The dismiss here runs right after that save has only
     * been started, so the later dismiss in updateUserProfilePhoto finds no dialog and does
     * nothing.
     */
    private void saveProfilePhoto(byte[] imageData) {
        showProgressDialog("Uploading new profile photo");
        String filename = getFilenameFromURI(mFileUri);
        if (filename.indexOf(".jpg") == -1 && filename.indexOf(".jpeg") == -1) {
            filename = filename + ".jpg";
        }
        final ParseFile photoFile = new ParseFile(filename, imageData);
        photoFile.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                    showAlertDialog("Unable to upload profile photo. Please try again.", DailyStatsActivity.this);
                } else {
                    updateUserProfilePhoto(photoFile);
                }
                dismissProgressDialog();
            }
        }, new ProgressCallback() {
            @Override
            public void done(Integer percentDone) {
                // The progress callback only logs the percentage; the spinner is indeterminate and
                // shows no number.
                LogUtils.LOGD(TAG, "Percent uploaded: " + percentDone);
            }
        });
    }

    /**
     * Stores the already-uploaded ParseFile under profilePhoto and saves the user in the
     * background, showing an alert if that save fails. If there is no current user, nothing is
     * saved and the dismiss call is skipped.
     */
    private void updateUserProfilePhoto(final ParseFile photoFile) {
        // Link the uploaded ParseFile to the current user
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser != null) {
            parseUser.put("profilePhoto", photoFile);
            parseUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        LogUtils.LOGD(TAG, e.getLocalizedMessage());
                        showAlertDialog("Unable to upload profile photo. Please try again.", DailyStatsActivity.this);
                    }
                    dismissProgressDialog();
                }
            });
        }
    }

    /**
     * Uses 800 and 600 as the target size for ImageUtils.decodeSampledImage and returns its bytes.
     * The confirmation handler skips the upload when it gets null back.
     */
    public byte[] convertImageToByte(Uri uri) {
        Integer width = 800, height = 600;
        ContentResolver cr = getBaseContext().getContentResolver();
        return ImageUtils.decodeSampledImage(uri, cr, getBaseContext(), width, height);
    }

    private void showCameraActivity() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returning null means no app can take the picture. Starting the intent
        // anyway would throw, so a toast is shown instead.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Save the fileUri link here and launch the camera app
            ContentValues contentValues = new ContentValues(1);
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            mFileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mFileUri);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(takePictureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        } else {
            Toast.makeText(this, getString(R.string.error_no_camera), Toast.LENGTH_LONG).show();
        }
    }

    private void showGalleryActivity() {
        // Lets the user pick from external MediaStore images. The chosen Uri comes back in the
        // result intent's data.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto, GET_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Create a file Uri for saving an image or video
     */
    private static Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /**
     * Create a File for saving an image or video
     */
    private static File getOutputMediaFile(int type) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "twoway");
        } else {
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "twoway");
        }

        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // Returns null when the directory cannot be created. getOutputMediaFileUri passes that
            // result straight to Uri.fromFile.
            if (!mediaStorageDir.mkdirs()) {
                LogUtils.LOGD(TAG, "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = null;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        }

        return mediaFile;
    }

    /**
     * Gets the original filename from the selected image
     * @param contentUri Uri: contains the full path including filename for the image
     * @return filename from within the Uri
     */
    public String getFilenameFromURI(Uri contentUri) {
        String fileName = null;

        Context context = getApplicationContext();
        String scheme = contentUri.getScheme();
        // A file Uri carries the name in its path. A content Uri needs a DISPLAY_NAME lookup, and
        // when no name is found the last path segment of the Uri is used instead.
        if ("file".equals(scheme)) {
            fileName = contentUri.getLastPathSegment();
        } else if ("content".equals(scheme)) {
            String[] proj = { MediaStore.Images.Media.DISPLAY_NAME };

            // The cursor is only read when it has at least one row, and it is closed whenever it
            // is non-null. A missing or empty result leaves fileName null for the fallback below.
            Cursor mediaCursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if ((mediaCursor != null) && (mediaCursor.getCount() != 0)) {
                int columnIndex = mediaCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                mediaCursor.moveToFirst();
                fileName = mediaCursor.getString(columnIndex);
            }
            if (mediaCursor != null) {
                mediaCursor.close();
            }
        }

        // Also covers schemes other than file and content, whose name is likewise the last path
        // segment.
        if (fileName == null) {
            fileName = contentUri.getLastPathSegment();
        }

        try {
            //Encode the filename as a URL to be used in Java or replace any spaces with '%20'
            fileName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return fileName;
    }

    /**
     * The builder shows an informational dialog straight away. Pressing OK closes it through the
     * default button behaviour.
     */
    public void showAlertDialog(String message, Context context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setTitle("Information");
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing here. Just use the dialog to show the message
            }
        });

        alertDialog.show();
    }

    /**
     * Yes re-decodes mFileUri and uploads the bytes. No undoes the preview by reloading the saved
     * Parse photo, or the empty-person drawable if the user has none, so the screen again matches
     * what is stored.
     */
    public void showPhotoConfirmationDialog(Context context) {
        AlertDialog.Builder confirmAlert = new AlertDialog.Builder(context);
        confirmAlert.setTitle(R.string.title_photo_confirmation);
        confirmAlert.setMessage(R.string.message_photo_confirmation_dialog);
        confirmAlert.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mFileUri != null) {
                            byte[] imageData = convertImageToByte(mFileUri);
                            if (imageData != null) {
                                saveProfilePhoto(imageData);
                            }
                        }
                    }
                });
        confirmAlert.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        // Set the image back to the original Parse image
                        ParseFile profilePhoto = ParseUser.getCurrentUser().getParseFile("profilePhoto");

                        if (profilePhoto != null && profilePhoto.getUrl().length() > 0) {
                            Picasso.with(DailyStatsActivity.this)
                                    .load(profilePhoto.getUrl())
                                    .resizeDimen(R.dimen.image_profile_large_size, R.dimen.image_profile_large_size)
                                    .centerCrop()
                                    .into(mImageView);
                        } else {
                            mImageView.setImageDrawable(getResources().getDrawable(R.drawable.person_image_empty));
                        }
                    }
                });
        confirmAlert.show();
    }

    /**
     * A dialog is only built when none is open. A second call while one is showing keeps the first
     * message.
     */
    protected void showProgressDialog(String message) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(DailyStatsActivity.this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(message);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }
    }

    /**
     * Clearing the field after dismissing makes repeated calls harmless, and lets the next
     * showProgressDialog build a fresh dialog.
     */
    protected void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
