/*
 * Hosts ChildQuestionFragment as its single pane and acts as the scorecard listener for it. It
 * holds the answer being edited and turns it into an AnsweredScorecardQuestion when addAnswer is
 * called. It also attaches photos to questions: onSubmitPhoto records the question id and offers
 * camera or gallery, then onActivityResult takes the chosen image, samples it to bytes and uploads
 * it as a ParseFile. On a successful upload, a Photo keyed by that question id is handed to the
 * pane. Leaving by back or the home button saves the pane's answers before finishing.
 */
package com.telnonix.mobile.android.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.AnsweredScorecardQuestion;
import com.telnonix.mobile.android.model.CustomCardAnswer;
import com.telnonix.mobile.android.model.Photo;
import com.telnonix.mobile.android.model.ScorecardAnswer;
import com.telnonix.mobile.android.model.ScorecardAnswerType;
import com.telnonix.mobile.android.model.ScorecardQuestion;
import com.telnonix.mobile.android.util.ImageUtils;
import com.telnonix.mobile.android.util.LogUtils;
import com.telnonix.mobile.android.util.OnStateScorecardListenerUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ChildQuestionActivity extends SimpleSinglePaneActivity implements OnStateScorecardListenerUtils {

    private static final String TAG = LogUtils.makeLogTag(ChildQuestionActivity.class);

    /**
     * Created with the activity and returned by onCreatePane, so every call here that forwards to
     * the pane reaches this same instance.
     */
    private ChildQuestionFragment childQuestionFragment = new ChildQuestionFragment();

    /**
     * Set by updateAnswerInfo, then read and cleared by addAnswer.
     */
    private CustomCardAnswer customCardAnswer;
    private String currentAnswerValue;

    // variables to handle image on attachment to a question
    protected Uri mFileUri;
    /**
     * Static, so the last media source (100 for camera, 300 for gallery) is shared by all
     * instances of this activity.
     */
    private static int MEDIA_ACTIVITY_REQUEST_TYPE = 0;
    /**
     * The question that the next uploaded photo is attached to. It is read when the upload
     * finishes, so it holds whatever onSubmitPhoto last set.
     */
    protected String mScorecardQuestionId;
    protected List<Uri> mFileUriList;

    /**
     * Grows by one single-entry map per finished upload, and the whole list is passed to the pane
     * each time.
     */
    private ArrayList<HashMap<String, Photo>> mImagesForAnswers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImagesForAnswers = new ArrayList<>();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera's MediaStore entry was inserted before launch, so a cancelled or failed
        // capture deletes that empty entry.
        if (requestCode == 100 && resultCode != RESULT_OK && mFileUri != null) {
            getContentResolver().delete(mFileUri, null, null);
        }
        // On camera success the image is already at mFileUri. A null URI means the insert in
        // showCameraActivity failed.
        if(resultCode == RESULT_OK && requestCode == 100) {

            if(mFileUri != null){

                // Save to parse the photo and add it to gallery
                MEDIA_ACTIVITY_REQUEST_TYPE = 100;
                addUriToList(mFileUri);

                // Convert for upload to parse
                byte[] convertedImageByte = convertImageToByte(mFileUri);
                // A null sample skips both the upload and the gallery scan, but the URI stays in
                // mFileUriList.
                if(convertedImageByte != null)
                {
                    //Save the parse object and notifies when the upload is complete and on progress
                    saveParseFileObject(convertedImageByte);
                    scanMediaForGallery(mFileUri);
                }

            }else{
                showAlertDialog("Error saving the photo to your device. Please try again", ChildQuestionActivity.this);
            }
        }

        if(resultCode == RESULT_OK && requestCode == 300) {

            // The gallery returns the picked image in the result intent. It replaces mFileUri,
            // which the upload later uses for the file name.
            mFileUri = data.getData();
            if(mFileUri != null){

                // Save to parse the photo and add it to gallery
                MEDIA_ACTIVITY_REQUEST_TYPE = 300;
                addUriToList(mFileUri);

                // Convert for upload to parse
                byte[] convertedImageByte = convertImageToByte(mFileUri);
                if(convertedImageByte != null)
                {
                    //Save the parse object and notifies when the upload is complete and on progress
                    saveParseFileObject(convertedImageByte);
                    scanMediaForGallery(mFileUri);
                }

            }else{
                showAlertDialog("Error getting the image from you gallery. Please try again", ChildQuestionActivity.this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always saves the pane's answers before finishing.
        save();
        finish();
    }

    /**
     * The activity's plain back, without the save: for a subclass whose pane saves itself.
     */
    protected void onBackPressedWithoutSave() {
        super.onBackPressed();
    }

    @Override
    protected Fragment onCreatePane() {
        return childQuestionFragment;
    }

    /**
     * The category-fragment hooks of the listener do nothing here, because answers go to the
     * hosted ChildQuestionFragment.
     */
    @Override
    public void setScorecardByCategoryFragment(ScorecardByCategoryFragment scorecardByCategoryFragment) {

    }

    @Override
    public void updateAnswerInfo(CustomCardAnswer customCardAnswer) {
        this.customCardAnswer = customCardAnswer;
    }

    @Override
    public HashSet getFulFilledQuestions() {
        return this.childQuestionFragment.getFulfilledQuestions();
    }

    @Override
    public void onSubmitPhoto(String scorecardQuestionId) {
        mScorecardQuestionId = scorecardQuestionId;
        showImageOptions();
    }

    @Override
    public HashMap getFulFilledAnswers() {
        return this.childQuestionFragment.getFulfilledAnswers();
    }

    @Override
    public boolean goBack() {
        return false;
    }

    @Override
    public ScorecardByCategoryFragment getScorecardByCategoryFragment() {
        return null;
    }

    @Override
    public void removeAnswer(ScorecardAnswer scorecardAnswer, ScorecardQuestion scorecardQuestion) {
        this.childQuestionFragment.removeAnswer(scorecardAnswer, scorecardQuestion);
    }

    @Override
    public void save() {
        childQuestionFragment.saveAnswers();
    }

    /**
     * Needs a call to updateAnswerInfo since the last addAnswer, because both customCardAnswer and
     * currentAnswerValue are cleared at the end. When the card has no single answer, the first
     * entry of its answer list is used.
     */
    @Override
    public void addAnswer() {

        LogUtils.LOGD(TAG, "current answer is: " + currentAnswerValue);

        ScorecardAnswer scorecardAnswer = this.customCardAnswer.getScorecardAnswer();
        if(scorecardAnswer == null)
            scorecardAnswer = this.customCardAnswer.getScorecardAnswerArrayList().get(0);
        ScorecardQuestion scorecardQuestion = this.customCardAnswer.getScorecardQuestion();
        ScorecardAnswerType answerType = scorecardAnswer.getAnswerType();

        AnsweredScorecardQuestion answeredScorecardQuestion = new AnsweredScorecardQuestion();
        answeredScorecardQuestion.setAnswerType(answerType);
        answeredScorecardQuestion.setScorecardAnswer(scorecardAnswer);
        answeredScorecardQuestion.setScorecardQuestion(scorecardQuestion);
        // The value may be null here, for example after an empty string was passed to
        // updateAnswerValue.
        answeredScorecardQuestion.setValue(currentAnswerValue);
        answeredScorecardQuestion.setIsDirty(true);

        addAnswer(scorecardAnswer.getObjectId(), answeredScorecardQuestion);

        currentAnswerValue = null;
        customCardAnswer = null;
    }

    /**
     * A null argument leaves the stored value as it is, and an empty string clears it to null.
     * Whitespace is kept: for example, "  " is stored, but getAnswerValue reports null for it.
     */
    @Override
    public void updateAnswerValue(String answerValue) {
        if(answerValue != null)
            currentAnswerValue = answerValue.length() > 0 ? answerValue : null;
    }

    @Override
    public void updateFlag(boolean flag, ScorecardQuestion scorecardQuestion,
                           int flagCode, String comment) {
        childQuestionFragment.updateFlagForQuestion(flag, scorecardQuestion,
                flagCode, comment);
    }

    /**
     * Trims only for the check and returns the untrimmed value, so " 5 " comes back as " 5 ".
     */
    @Override
    public String getAnswerValue() {
        return currentAnswerValue != null && currentAnswerValue.trim().length() > 0 ? currentAnswerValue : null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mMenuItem) {

        boolean consumed = false;

        switch (mMenuItem.getItemId()) {
            // The home button behaves like back, saving the answers before finishing.
            case android.R.id.home: {
                onBackPressed();
                consumed = true;
            }
            break;

            default:
                consumed = super.onOptionsItemSelected(mMenuItem);
                break;
        }
        return consumed;
    }

    /**
     * The chosen row index goes to choosePhotoOption, so the order of photo_options_list_array has
     * to match that method's switch.
     */
    private void showImageOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_survey_options)
                .setItems(R.array.photo_options_list_array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        choosePhotoOption(which);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void choosePhotoOption(int choice) {

        // 0 = take a photo, 1 = pick from the gallery
        switch(choice){
            case 0:
                showCameraActivity();
                break;
            case 1:
                showGalleryActivity();
                break;

        }
    }

    /**
     * Creates the list on first use. Each camera or gallery result with a URI adds one entry,
     * duplicates included.
     */
    private void addUriToList(Uri uri)
    {
        if(mFileUriList == null)
        {
            mFileUriList = new ArrayList<Uri>();

        }

        mFileUriList.add(uri);
    }

    private void showCameraActivity()
    {
        Intent mediaCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Without an app to handle the capture intent, a toast is shown and no MediaStore entry is
        // created.
        if (mediaCaptureIntent.resolveActivity(getPackageManager()) != null) {

            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // Inserting first gives the camera app a destination URI through EXTRA_OUTPUT, and the
            // grant flags let it write there. The result then arrives with request code 100.
            mFileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            mediaCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mFileUri);
            mediaCaptureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(mediaCaptureIntent, 100);
        }else{
            Toast.makeText(this, getString(R.string.error_no_camera), Toast.LENGTH_LONG).show();
        }
    }

    private void showGalleryActivity()
    {
        // The result comes back with request code 300 and the picked URI in the result data.
        Intent imagePickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(imagePickerIntent, 300);

    }

    /**
     * Passes 800 by 600 as the target size to ImageUtils.decodeSampledImage. A null return makes
     * the caller skip the upload.
     */
    public byte[] convertImageToByte(Uri path){

        Integer sampledImageWidth = 800;
        Integer sampledImageHeight = 600;

        ContentResolver cr=this.getBaseContext().getContentResolver();
        return ImageUtils.decodeSampledImage(path, cr, this.getBaseContext(), sampledImageWidth, sampledImageHeight);

    }

    private void scanMediaForGallery(Uri fileUri)
    {
        // Asks the media scanner to index the image so that it shows up in gallery apps.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
        sendBroadcast(mediaScanIntent);
    }

    public String getFilenameFromURI(Uri uri ){

        String result = null;
        Cursor cursor = null;
        Context c = getApplicationContext();
        String scheme = uri.getScheme();
        // For file URIs the name is the last path segment. For content URIs it is DISPLAY_NAME
        // from the first row. Otherwise the last path segment is used, which may be null.
        if("file".equals(scheme)) {
            result = uri.getLastPathSegment();
        }
        else if("content".equals(scheme)) {
            String[] proj = { MediaStore.Images.Media.DISPLAY_NAME };
            cursor = c.getContentResolver().query( uri, proj, null, null, null );
            if(cursor != null && cursor.getCount() != 0) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                cursor.moveToFirst();
                result = cursor.getString(columnIndex);
            }
            if(cursor != null) {
                cursor.close();
            }
        }
        if(result == null) {
            result = uri.getLastPathSegment();
        }
        // URLEncoder turns spaces into "+", so these are changed to "%20". A literal plus was
        // already encoded as "%2B" and is unaffected: for example, "my photo+1.jpg" becomes
        // "my%20photo%2B1.jpg".
        try {
            if(result != null)
                result = URLEncoder.encode(result, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    private void createPhotoObject(ParseFile parseFile)
    {
        // Wraps the uploaded ParseFile in a Photo keyed by mScorecardQuestionId as it stands when
        // the upload finishes.
        if(childQuestionFragment != null) {

            Photo photoObject = new Photo();
            photoObject.setLocation(parseFile);

            HashMap<String, Photo> scorecardQuestionIdMap = new HashMap<String, Photo>();

            scorecardQuestionIdMap.put(mScorecardQuestionId, photoObject);

            mImagesForAnswers.add(scorecardQuestionIdMap);
            setImagesForAnswers(mImagesForAnswers);
        }
    }

    /**
     * Where addAnswer and the photo uploads hand their result: the hosted pane. A subclass
     * hosting another pane overrides these.
     */
    protected void addAnswer(String answerId, AnsweredScorecardQuestion answeredScorecardQuestion) {
        childQuestionFragment.addAnswer(answerId, answeredScorecardQuestion);
    }

    protected void setImagesForAnswers(ArrayList<HashMap<String, Photo>> imagesForAnswers) {
        childQuestionFragment.setImagesForAnswers(imagesForAnswers);
    }

    private void saveParseFileObject(byte[] imageByteArray) {

        // The name comes from mFileUri, not from the bytes. The extension check is case-sensitive
        // and matches anywhere in the name: for example, "IMG_1" becomes "IMG_1.jpg" and
        // "photo.JPG" becomes "photo.JPG.jpg".
        String mImageUrlName = getFilenameFromURI(mFileUri);
        if(mImageUrlName.indexOf(".jpg") == -1 && mImageUrlName.indexOf(".jpeg") == -1) {

            mImageUrlName += ".jpg";
        }

        final ParseFile parseFile = new ParseFile(mImageUrlName, imageByteArray);
        // The upload runs in the background. Its error path alerts the user and reports to
        // Crashlytics, its success path attaches the photo, and progress is only logged.
        parseFile.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                if (e != null) {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                    showAlertDialog(getString(R.string.upload_photo_error), ChildQuestionActivity.this);
                    Crashlytics.logException(e);
                } else {
                    LogUtils.LOGD(TAG, "Photo upload complete");
                    createPhotoObject(parseFile);
                }
            }
        }, new ProgressCallback() {
            public void done(Integer percentDone) {
                LogUtils.LOGD(TAG, "Percent uploaded: " + percentDone);
            }
        });

    }
}
